/*
 * Builds server endpoint URLs and reads the app version string. Every URL getter except
 * getWebsocketConnectionUrl passes a fixed path to formAndGetUrl, which prefixes
 * solmeraConfig.getInstance().serverUrlAddress(). getWebsocketConnectionUrl goes through
 * formAndGetConnectionUrl, which prefixes serverConnectionAddress() instead. The class has no
 * fields and fetches the base on every call, so a change to the configured address shows up on the
 * next call, and solmeraConfig has to be usable before any URL getter runs. The two version
 * getters read R.string.app_version from the resources of the Context passed in.
 */
package com.solmera.picpal.solmeraCommon;

import android.content.Context;

import com.solmera.picpal.R;

public class FeedConfig {
	
	/**
	 * Returns the resource string unchanged, with dots kept.
	 */
	public static String getVersionNumber(Context aContext) {
		
		return aContext.getResources().getString(R.string.app_version);
	}
	
	public static String getAboutVersionNumber(Context aContext) {
		
		// String.replace(CharSequence, CharSequence) removes every literal dot rather than a regex
		// match, so "1.2.3" becomes "123". Note that "1.10" and "11.0" both become "110".
		return aContext.getResources().getString(R.string.app_version).replace(".", "");
	}	
	
	/**
	 * Plain concatenation with no separator. Every path passed in starts with '/', so a base
	 * ending in '/' would produce '//'.
	 */
	private static String formAndGetUrl(String aPathString) {

		return solmeraConfig.getInstance().serverUrlAddress() + aPathString;
	}
	
	public static String getContactsVerifyUrl() {

		return formAndGetUrl("/component/contacts/verifyContacts");
	}
	
	public static String getPromotionListUrl() {
		
		// Some paths end in '/' and others do not; the string is returned as is, so any id or
		// segment after it has to be appended by the caller.
		return formAndGetUrl("/component/promotion/list/");
	}

	public static String getPromotionUrl() {
		
		return formAndGetUrl("/component/promotion/");
	}
	
	public static String getPromotionAvailable() {
		
		return formAndGetUrl("/component/promotion/available/");
	}	
	
	public static String getFacebookContactVerifyUrl() {

		return formAndGetUrl("/component/contacts/verifySocialContacts");
	}	
	
	public static String getRegisterFacebookUrl() {

		return formAndGetUrl("/component/register/registerSocial");
	}		
	
	public static  String getLoginUrl() {

		return formAndGetUrl("/component/register/authenticatebySms");
	}

	public static String getVerificationUrl() {

		return formAndGetUrl("/component/register/verifySmsCode");
	}	

//Profile uploads
	public static  String getPhotoUploadUrl() {

		return formAndGetUrl("/component/profile/setImage");
	}
	
	public static  String getPhotoDownloadUrl() {

		return formAndGetUrl("/component/profile/getImage");
	}
	
	public static  String getGcmIdUploadUrl() {

		// The path is the generic profile setData endpoint, not a GCM-specific one.
		return formAndGetUrl("/component/profile/setData");
	}	

	public static  String getProfileUsernameUploadUrl() {

		return formAndGetUrl("/component/profile/setUsername");
	}	
	
	public static String getDeleteAccountUrl() {
		
		return formAndGetUrl("/component/profile/deleteaccount/");
	}
	
// Collage images at server	
	public static  String getCollageIntermediateImageUrl() {

		return formAndGetUrl("/component/huddle/intermediate/");
	}
	
	public static  String getCollageImageUrl() {

		return formAndGetUrl("/component/huddle/image/");
	}	

	public static  String getInviteFacebookAddFriendUrl() {

		return formAndGetUrl("/component/social/addFriend");
	}
	
	public static  String getInviteFacebookDeleteFriendUrl() {

		return formAndGetUrl("/component/social/deleteFriend");
	}	

	public static  String getCollageImageWallShareUrl() {

		return formAndGetUrl("/component/social/share");
	}
	
	public static  String getCollageImageWallUnshareUrl() {

		// Ends in '?', so a query string can be appended directly.
		return formAndGetUrl("/component/social/unshare?");
	}		
	
	public static  String getCollageImageLoadWallShareUrl() {

		// Ends in "share_id=", so the URL is incomplete until a share id is appended.
		return formAndGetUrl("/component/social/sharedMedia?share_id="); 
	}	
	
	public static  String getCountriesCodeListUrl() {

		return formAndGetUrl("/component/register/countrycodes");
	}		

	public static  String getCollageLikeUnlikeUrl() {

		// Same path as getCollageGetLikesUrl; the two methods return equal strings.
		return formAndGetUrl("/component/social/like");
	}		

	public static  String getCollageGetLikesUrl() {

		return formAndGetUrl("/component/social/like");
	}		
	
	public static  String getCollageCommentUrl() {

		// Equal to getCollageAddCommentUrl's result as well.
		return formAndGetUrl("/component/social/comment");
	}			

	public static  String getCollageAddCommentUrl() {

		return formAndGetUrl("/component/social/comment");
	}				

	public static  String getCollageDeleteCommentUrl() {

		return formAndGetUrl("/component/social/uncomment");
	}				
	
	public static  String getCollagePokeUserUrl() {

		return formAndGetUrl("/component/social/poke");
	}	
	
	public static  String getCollagePokeInfoUrl() {

		return formAndGetUrl("/component/social/pokeinfo");
	}		

	public static String getAllFriends() {

		return formAndGetUrl("/component/social/friends");
	}			
	
	public static  String getCollageStatusUrl() {

		return formAndGetUrl("/component/huddle/data/");	
	}	
	
	public static String getDeletePicpalUrl() {
		
		return formAndGetUrl("/component/huddle/delete/");
	}
	
	/**
	 * Same concatenation as formAndGetUrl, but on serverConnectionAddress(), a separate base from
	 * the one the REST paths use.
	 */
	private static String formAndGetConnectionUrl(String aPathString) {

		return solmeraConfig.getInstance().serverConnectionAddress() + aPathString;
	}	
	
	public static String getWebsocketConnectionUrl() {
		
		// The query parameters are fixed text and the string stops at "mobile=", so that
		// parameter's value has to be appended by the caller.
		return formAndGetConnectionUrl("/websocket/?_primuscb=1409155332561-0&EIO=2&transport=websocket&mobile=");
	}
	
	public static  String getFeedbackUrl() {

		return formAndGetUrl("/component/feedback/");
	}	
	
	public static String getPreviewUrl() {
		
		return formAndGetUrl("/component/huddle/preview/");
	}
	
	public static String getUserSearchUrl() {
		
		return formAndGetUrl("/component/profile/search/");
	}	
	
	public static String getSystemFriendsUrl() {
		
		return formAndGetUrl("/component/contacts/verifyInternalContacts/");
	}	
	
	public static String getUserLocationUrl() { 
		
		return formAndGetUrl("/component/profile/setLocation/");
	}	
	
	public static String getMissedNotificationUrl() {
		
		return formAndGetUrl("/component/social/missingNotifications/");
	}	
	
	public static String getLetFriendsKnowUrl() {
		
		return formAndGetUrl("/component/contacts/letFriendsKnow/");
	}	
	
	public static String getSuggestFriendsUrl() {
		
		return formAndGetUrl("/component/contacts/suggestion/");
	}	
	
	public static String getMailRegistrationUrl() {
		
		return formAndGetUrl("/component/register/register/");
	}	 
	
	public static String getRegisterPinUrl() {
		
		// getLoginUrl and getRegisterPinUrl point at different paths: authenticatebySms and login.
		return formAndGetUrl("/component/register/login/");
	}	
	

	public static String getVerifyPinUrl() {
		
		return formAndGetUrl("/component/register/pin/");
	}
}
