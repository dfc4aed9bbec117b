/*
 * Groups the listener interfaces that HTTP request results are delivered through, one
 * single-method interface per operation. Every method receives aError as its first argument. Most
 * methods add a message string, four report only aError, and two add an ID string as a third
 * argument. Implementers get the whole response as text and must parse it themselves.
 */
package com.solmera.picpal.solmeraEngine;

public class solmeraHttpEngineCallbacks {

	/**
	 * The second argument is named as a user ID rather than a message; it is still delivered as a
	 * plain string.
	 */
	public interface OnMailRegistrationListener {
		public void onMailRegistrationComplete(String aError, String aUserID);
	}

	public interface OnPinVerificationListener {
		public void onPinVerificationComplete(String aError, String aMessage);
	}

	public interface OnPinRequestListener {
		public void onPinRequestComplete(String aError, String aMessage);
	}

	public interface OnUserSearchListener {
		public void onSearchComplete(String aError, String message);
	}

	public interface OnContactsReceivedListener {
		public void onContactReceivedComplete(String aError, String aMessage);
	}

	public interface OnSharedPicpalDownloadListener {
		public void onShareDownloadComplete(String aError, String aMessage);
	}

	public interface OnPicpalMediaShareListener {
		public void onPicpalMediaShared(String aError, String aMessage);
	}

	public interface OnUnshareMediaListener {
		public void onPicpalMediaUnshare(String aError, String aMessage);
	}

	public interface OnRegisterWithFacebookIdListener {
		public void onRegisteredWithFacebookId(String aError, String aMessage);
	}

	/**
	 * Only an error string is delivered here, so no response body reaches the caller. The same
	 * holds for the account-deleted, username and poke-sent listeners.
	 */
	public interface OnProfileImageIDUpdatedListener {
		public void onProfileImageIDUpdated(String aError);
	}

	public interface OnUserAccountDeletedListener {
		public void onUserAccountDeleted(String aError);
	}

	public interface OnUsernameUpdatedListener {
		public void onUsernameUpdated(String aError);
	}

	public interface OnFriendInviteListener {
		public void onFriendInvitationSent(String aError, String aMessage);
	}

	public interface OnPicpalLikeListener {
		public void onPicpalLiked(String aError, String aMessage);
	}

	public interface OnPicpalUnlikeListener {
		public void onPicpalUnLiked(String aError, String aMessage);
	}

	public interface OnPicpalLikersListListener {
		public void onPicpalLikerList(String aError, String aMessage);
	}

	public interface OnAllCommentsAvailableListener {
		public void onAllCommentsAvailable(String aError, String aMessage);
	}

	public interface OnAddCommentListener {
		public void onCommentAdded(String aError, String aMessage);
	}

	public interface OnRemoveCommentListener {
		public void onCommentRemoved(String aError, String aMessage);
	}
	
	/**
	 * One of the two listeners with a third string argument, which carries a status ID next to the
	 * message.
	 */
	public interface OnPicpalStatusListener {
		public void onPicpalStatus(String aError, String aMessage,String iStatusId);
	}
	
	/**
	 * Its method name starts with a capital letter, unlike the other listener methods, so
	 * implementers must match it exactly.
	 */
	public interface OnFriedsFromPicpalListener {
		public void OnFriendsFromPicpalAvailable(String aError, String aMessage);
	}
	
	public interface OnPicpalDeleteListener {
		public void onPicpalDeleteResponse(String aError, String aMessage);
	}
	
	public interface OnFriendRequestListener {
		public void onFriedRequestResponse(String aError, String aMessage);
	}
	
	public interface OnUnFriendResponseListener {
		public void onUnFriendResponse(String aError, String aMessage);
	}
	
	public interface OnPromotionReponseListener {
		public void onPromotionsResponseComplete(String aError, String aMessage);
	}
	
	public interface OnPreviewListener {
		public void onPreviewAvailable(String aError, String aMessage);
	}
	
	//Systemfriends fetch
	public interface OnSystemFriendsListener {
		public void onSystemFriendsResponse(String aError, String aMessage);
	}
	
	//user location send
	public interface OnUserLocationSendListener {
		public void onUserLocationSent(String aError, String aMessage);
	}
	
	//poke sent
	public interface OnPokeSentListener {
		public void onPokeSent(String aError);
	}
	
	//poke received
	public interface OnPokeInfoListener {
		/**
		 * The third argument carries a poke ID next to the message text.
		 */
		public void onPokeInfoAvailable(String aError,String aMessage,String iPokeId);
	}
	
	public interface OnMissedNotificationListener {
		public void onMissedNotificationAvailable( String aError , String aMessage );
	}
	
	//facebook friends list send
	public interface OnFacebookFriendsSendListener {
		public void onFacebookFriendsListSent(String aError, String iMessage);
	}
	
	/**
	 * The second argument holds the friends response as raw text.
	 */
	public interface OnSuggestedFriendsListener {
		public void onSuggestedFriendsAvailable(String aError, String iFriendsResponse);
	}

}
