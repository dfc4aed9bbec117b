/*
 * Holds app-wide on/off switches for friend, like, comment and picpal notifications in one lazily
 * created shared instance. It also has static accessors that return fixed Flurry and Adjust key
 * strings. Each switch starts false and changes only through its enable method, which callers read
 * back through the matching is method.
 */
package com.solmera.picpal.solmeraCommon;

public class solmeraParams {

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	static solmeraParams smyndbeeParams =  null;
	
	private boolean iIsFriendNotificationsEnabled = false;

	private boolean iIsLikeNotificationsEnabled = false;

	private boolean iIsCommentNotificationsEnabled = false;

	private boolean iIsPicpalNotificationsEnabled = false; 
	

	/**
	 * Returns a singleton instance of this class
	 */
	public static solmeraParams getInstance()
	{
		if (smyndbeeParams == null)
			smyndbeeParams = new solmeraParams();
		return smyndbeeParams;
	}
	
	/**
	 * Static, so callers need no instance; the caller picks the dev or prod accessor itself.
	 */
	public static String flurryDevAPIKey() { return "YOUR_FLURRY_DEV_API_KEY"; }

	public static String flurryProdAPIKey() { return "YOUR_FLURRY_PROD_API_KEY"; }

	public static String adjustAppToken() { return "YOUR_ADJUST_APP_TOKEN"; }
	
	
	public boolean isFriendNotificationsEnabled() {
		return this.iIsFriendNotificationsEnabled;
	}

	public boolean isLikeNotificationsEnabled() {
		return this.iIsLikeNotificationsEnabled;
	}

	public boolean isCommentNotificationsEnabled() {
		return this.iIsCommentNotificationsEnabled;
	}

	public boolean isPicpalNotificationsEnabled() {
		return this.iIsPicpalNotificationsEnabled;
	}
	

	public void enableFriendNotifications(boolean aEnable) {
		this.iIsFriendNotificationsEnabled = aEnable;
	}

	public void enableLikeNotifications(boolean aEnable) {
		this.iIsLikeNotificationsEnabled = aEnable;
	}

	public void enableCommentNotifications(boolean aEnable) {
		this.iIsCommentNotificationsEnabled = aEnable;
	}

	public void enablePicpalNotifications(boolean aEnable) {
		this.iIsPicpalNotificationsEnabled = aEnable;
	}

}
