package com.solmera.picpal.solmeraModel;

import android.content.Context;
import android.view.View;

/**
 * Class to hold all information about the tips that should be shown.
 */

public class solmeraTipsInfo {

	private View iViewToShow;
	private String iTitle;
	private String iBody;
	private Context iContext;

	/**
	 * Leaves the context null, so the resource-ID setters cannot resolve strings on an instance
	 * built this way.
	 */
	public solmeraTipsInfo(){
		
	}
	/**
	 * @param aContext
	 *            context used to resolve string resources
	 */
	public solmeraTipsInfo(Context aContext) {
		this.iContext = aContext;
	}

	/**
	 * @return the iViewToShow
	 */
	public View getViewToShow() {
		return iViewToShow;
	}

	/**
	 * @param iViewToShow
	 *            the iViewToShow to set
	 */
	public void setViewToShow(View iViewToShow) {
		this.iViewToShow = iViewToShow;
	}

	public String getTitle() {
		return iTitle;
	}
	
	
	public void setTitle(String iTitle) {
		this.iTitle = iTitle;
	}
	
	/**
	 * Any failure, including an unknown resource ID or a null context, leaves the title empty.
	 */
	public void setTitle(int iTitleResource){
		try{
			this.iTitle = iContext.getResources().getString(iTitleResource);
		}catch (Exception e){
			this.iTitle = "";
		}
	}

	public String getBody() {
		return iBody;
	}

	public void setBody(String iBody) {
		this.iBody = iBody;
	}
	
	/**
	 * Unlike setTitle(int), failures here are not caught and reach the caller.
	 */
	public void setBody(int iBodyResource){
		this.iBody = iContext.getResources().getString(iBodyResource);
	}
}
