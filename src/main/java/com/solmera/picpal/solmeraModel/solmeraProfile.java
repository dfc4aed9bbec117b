/*
 * Holds the signed-in user's profile as one in-memory instance, filled from the "UserProfile"
 * shared-preferences file on first use. getCurrentProfile builds and caches that instance. Setters
 * change only memory until save writes the fields back. resetSharedPreference deletes stored keys
 * and drops the cache, so the next getCurrentProfile rebuilds the profile from whatever keys
 * remain. The registration flag and the registration mean are kept as strings, not booleans.
 */
package com.solmera.picpal.solmeraModel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User profile, kept as a singleton and persisted in shared preferences.
 */

public class solmeraProfile {

	// Private variable which holds reference to a singleton instance
	private static solmeraProfile sInstanceOfProfile = null;

	// solmeraProfile Name
	private String mUserName;
	// solmeraProfile ID.
	private String mUserID;
	// solmeraProfile display name.
	private String mDisplayName;
	// Phone number.
	private String mPhoneNumber;
	// Access token.
	private String mAccessToken;
	// Refresh token.
	private String mRefreshToken;
	// Profile picture.
	private String mProfilePic;
	// Country code.
	private String mCountryCode;
	// Is user registered already.
	private String iIsRegistered;
	// User registered mean;
	private String iRegisteredMean;

	public String getiRegisteredMean() {
		return iRegisteredMean;
	}

	public void setiRegisteredMean(String aRegisteredMean) {
		this.iRegisteredMean = aRegisteredMean;
	}

	/**
	 * Returns the stored string, which is "false" on a fresh profile, so callers compare text
	 * rather than test a boolean.
	 */
	public String isiIsRegistered() {
		return iIsRegistered;
	}

	public void setiIsRegistered(String aIsRegistered) {
		this.iIsRegistered = aIsRegistered;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmUserID() {
		return mUserID;
	}

	public void setmUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getName() {
		return mDisplayName;
	}

	public void setName(String name) {
		this.mDisplayName = name;
	}

	/**
	 * Returns the cached profile. Only the first call, or the first call after a reset, reads
	 * preferences, so values that other code writes to the file are not seen until the cache is
	 * dropped.
	 */
	public static solmeraProfile getCurrentProfile(Context aContext) {
		if (sInstanceOfProfile == null) {
			sInstanceOfProfile = new solmeraProfile();

			// Load the stored profile preferences
			SharedPreferences lUserProfileFile = aContext
					.getSharedPreferences("UserProfile", 0);

			// Missing keys fall back to defaults. On a fresh install this gives UserID "", display
			// name "No Name", Registered "false" and RegisterMean null.
			sInstanceOfProfile.setmUserID(lUserProfileFile.getString("UserID",
					""));
			sInstanceOfProfile.setName(lUserProfileFile.getString(
					"ProfileName", "No Name"));
			sInstanceOfProfile.setPhoneNumber(lUserProfileFile.getString(
					"PhoneNumber", ""));
			sInstanceOfProfile.setProfilePic(lUserProfileFile.getString(
					"ProfilePic", ""));
			// The profile image ID is read from "UserProfileImageID", a key separate from the
			// "ProfilePic" value set just above.
			sInstanceOfProfile.setProfileImageID(lUserProfileFile.getString(
					"UserProfileImageID", ""));
			sInstanceOfProfile.setAccessToken(lUserProfileFile.getString(
					"AccessToken", ""));
			sInstanceOfProfile.setRefreshToken(lUserProfileFile.getString(
					"RefreshToken", ""));
			sInstanceOfProfile.setCountryCode(lUserProfileFile.getString(
					"CountryCode", ""));
			sInstanceOfProfile.setmUserName(lUserProfileFile.getString(
					"UserName", ""));
			sInstanceOfProfile.setiIsRegistered(lUserProfileFile.getString(
					"Registered", "false"));
			// Because the default is null, a missing RegisterMean reaches callers as null, unlike
			// the empty-string defaults of the other keys.
			sInstanceOfProfile.setiRegisteredMean(lUserProfileFile.getString(
					"RegisterMean", null));
		}
		return sInstanceOfProfile;
	}

	/**
	 * Writes the in-memory fields to "UserProfile" through a single editor. None of the puts reach
	 * storage until commit, which writes synchronously on the calling thread.
	 */
	public void save(Context aContext) {
		SharedPreferences lUserProfileFile = aContext
				.getSharedPreferences("UserProfile", 0);

		SharedPreferences.Editor lProfileEditor = lUserProfileFile.edit();

		lProfileEditor.putString("ProfileName", this.getName());
		lProfileEditor.putString("ProfilePic", this.getProfilePic());
		lProfileEditor.putString("UserProfileImageID",
				this.getProfileImageID());
		lProfileEditor.putString("Registered", this.isiIsRegistered());
		// Android's Editor treats a null value like remove, so a null registration mean deletes
		// the key and later reloads as null.
		lProfileEditor.putString("RegisterMean", this.getiRegisteredMean());
		lProfileEditor.putString("AccessToken", this.getAccessToken());
		lProfileEditor.putString("RefreshToken", this.getRefreshToken());
		lProfileEditor.putString("UserID", this.getmUserID());
		lProfileEditor.putString("PhoneNumber", this.getPhoneNumber());
		lProfileEditor.putString("UserName", this.getmUserName());

		// Persists every put above in one step; if this line is dropped, the edits are discarded.
		lProfileEditor.commit();
	}

	/**
	 * Removes the login-related keys from "UserProfile", empties the whole "HuddleConfig" file,
	 * then clears the cached instance. PhoneNumber, UserProfileImageID, RegisterMean and
	 * CountryCode stay stored, so the next getCurrentProfile reloads them. The removed keys come
	 * back as their defaults, for example display name "No Name" and Registered "false".
	 */
	public static void resetSharedPreference(Context aContext) {

		// Reset login information.
		SharedPreferences lUserProfileFile = aContext
				.getSharedPreferences("UserProfile", 0);

		SharedPreferences.Editor lProfileEditor = lUserProfileFile.edit();

		lProfileEditor.remove("ProfileName");
		lProfileEditor.remove("UserID");
		lProfileEditor.remove("ProfilePic");
		lProfileEditor.remove("AccessToken");
		lProfileEditor.remove("RefreshToken");
		lProfileEditor.remove("UserName");
		lProfileEditor.remove("Registered");

		lProfileEditor.commit();

		// Reset Huddle config
		SharedPreferences lHuddleConfig = aContext.getSharedPreferences(
				"HuddleConfig", 0);

		SharedPreferences.Editor lConfigPreference = lHuddleConfig.edit();

		// Drops every key in this file, not only known ones, and takes effect at the commit below.
		lConfigPreference.clear();
		lConfigPreference.commit();

		// Reset user profile instance.
		sInstanceOfProfile = null;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.mRefreshToken = refreshToken;
	}

	public String getProfilePic() {
		return mProfilePic;
	}

	public void setProfilePic(String profilePic) {
		this.mProfilePic = profilePic;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		this.mCountryCode = countryCode;
	}

	/**
	 * Neither loaded from nor saved to preferences, so it is false on every freshly built
	 * instance.
	 */
	private boolean iIsRegisteredWithMobile;

	public boolean getiIsRegisteredWithMobile() {
		return iIsRegisteredWithMobile;
	}

	public void setiIsRegisteredWithMobile(boolean aIsRegisteredWithMobile) {
		iIsRegisteredWithMobile = aIsRegisteredWithMobile;
	}

	/**
	 * Backs the profile image ID accessors below; it is loaded from and saved under
	 * "UserProfileImageID".
	 */
	private String iProfileID;

	public String getProfileImageID() {
		return iProfileID;
	}

	public void setProfileImageID(String aProfileID) {

		iProfileID = aProfileID;
	}

}
