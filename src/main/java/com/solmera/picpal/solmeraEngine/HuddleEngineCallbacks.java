package com.solmera.picpal.solmeraEngine;

/**
 * Class which holds interface of the all the callbacks used in Huddle Engine
 *
 */
public class HuddleEngineCallbacks {

	
	/**
	 * Reports whether updating shares for the picpal identified by aPicpalId succeeded.
	 */
	public interface OnPicpalSharesCompleteListener {
		public void onSharesUpdateComplete(String aPicpalId, boolean aIsSuccess);
	}
}
