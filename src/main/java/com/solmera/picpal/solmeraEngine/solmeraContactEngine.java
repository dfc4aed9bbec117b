/*
 * Stores a context and the current user profile, and offers no operations on them.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;

import com.solmera.picpal.solmeraModel.solmeraProfile;

public class solmeraContactEngine {
	
	public static final String TAG="solmeraContactEngine";
	solmeraProfile iUserProfile;
	Context iContext;
	
	/**
	 * The profile comes from solmeraProfile.getCurrentProfile; the aUserProfile argument is not
	 * stored.
	 */
	public solmeraContactEngine( Context aContext , solmeraProfile aUserProfile )
	{
		iContext = aContext;
		iUserProfile = solmeraProfile.getCurrentProfile(aContext);
	}

}
