/*
 * Sends in-app notifications as local broadcasts. Each public static method builds an Intent whose
 * action is one of the string constants below, attaches its arguments as named extras, and passes
 * it to the private broadcast helper. That helper posts the Intent through LocalBroadcastManager,
 * so only receivers registered with that manager in this process get it. Most methods first check
 * their required arguments; if one is null they only log and return, so nothing is sent. Nothing
 * is shared between calls except the constants, so the methods can be called in any order.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

import org.json.JSONObject;

public class solmeraBroadcastUtils {

	/**
	 * Log tag passed to every Logger call below, so all messages from these helpers can be
	 * filtered together.
	 */
	private static final String TAG = "BroadcastUtils";

	/**
	 * Intent action strings. A receiver matches on the string value, not the constant name, so
	 * changing a value here without changing the matching IntentFilter silently stops delivery.
	 */
	public static final String REFRESH_ACTION = "com.solmera.groupie.MediaEngine";
	public static final String HUDDLE_COMPLETE_RESULT_ACTION = "com.solmera.huddlecomplete";
	public static final String HUDDLE_INCOMPLETE_ACTION = "com.solmera.groupie.huddle";
	public static final String HUDDL_DISMISS_BROADCAST_ACTION = "com.goupie.huddl";

	/**
	 * More action strings, each sent by one of the methods below. Receivers register for the same
	 * values through LocalBroadcastManager.
	 */
	public static final String BROADCAST_HUDDLE_UPDATE = "HuddleUpdate";
	public static final String BROADCAST_PREVIEW = "PicpalPreview";
	public static final String BROADCAST_RESET_CONTACT_SYNC_TIME = "ResetContactSyncTime";
	public static final String BROADCAST_INTERNET_PRESENCE = "InternetBroadcast";
	public static final String BROADCAST_STATUS_TEXT_MESSAGE = "StatusTextMessage";
	public static final String BROADCAST_TEXT_INFO = "TextInfo";
	public static final String BROADCAST_PICPAL_REMINDER = "PicpalReminder";
	public static final String BROADCAST_UPDATE_INDIVIDUAL_PICPAL = "UpdateIndividualPicpal";
	public static final String BROADCAST_NEW_COMMENT = "PicpalNewComment";
	public static final String BROADCAST_PROMOTION = "Picpalpromotion";
	public static final String BROADCAST_RATE = "RateApp";
	public static final String BROADCAST_USER_UPDATE = "UserUpdate";
	public static final String BROADCAST_SOCKET_CONNECTION_OPEN = "ConnectionOpen";
	public static final String BROADCAST_GCM_SHARE = "GCMShare";
	public static final String BROADCAST_SELFIE_TAKEN = "SelfieTaken";
	public static final String BROADCAST_POKE_INFO = "PokeInfo";
	public static final String BROADCAST_UPDATE_PICPAL = "UpdatePicpal";
	public static final String BROADCAST_SHOW_SOCIAL_SHARE = "ShowSocialShare";
	public static final String BROADCAST_REFRESH_WALL = "RefreshWall";
	public static final String BROADCAST_USER_LEFT = "UserLeft";
	public static final String BROADCAST_INVITATION = "com.groupie.socket";
	public static final String BROADCAST_NOTIFICATION_DELETE = "NotificationDelete";
	public static final String BROADCAST_LAYOUT_CHANGE = "LayoutChange";
	public static final String BROADCAST_REMOVE_MASK = "RemoveMask";
	public static final String BROADCAST_NOTIFICATION_UPDATE_ACTION = "com.groupie.notificatoin";
	public static final String BROADCAST_STOP_SOCKET_SERVICE = "StopSocketService";
	public static final String BROADCAST_SCROLL_TO_PICPAL = "ScrollToPicpal";
	public static final String BROADCAST_UPDATE_NOTIFICATION_LIST = "UpdateNotificationList";
	public static final String BROADCAST_DROP_DOWN_NOTIFICATION = "DropdownNotification";
	public static final String BROADCAST_REMOVE_SHARED_PICPAL = "RemoveSharedPicpal";
	public static final String BROADCAST_UPDATE_SUGGESTION = "UpdateSuggestion";
	public static final String BROADCAST_HAMBURGER_UPDATE_DATA = "HamburgerUpdateData";
	public static final String BROADCAST_CONTACT_SYNC = "ContactSync";
	public static final String BROADCAST_REFRESH_CONTACT = "RefreshContact";

	public static final String BROADCAST_NEW_SHARE = "PicpalNewShare";
	public static final String BROADCAST_REFRESH_FROM_DATABASE = "RefreshFromDatabase";

	public static final String BROADCAST_INSTALL_REFERRER = "InstallReferrer";

	public static final String BROADCAST_RENDER_COMPLETION = "RenderCompletion";
	public static final String BROADCAST_REJECT_HUDDLE = "HuddleReject";
	public static final String BROADCAST_HUDDLE_ERROR = "HuddleError";
	public static final String BROADCAST_HUDDLE_SNOOZE = "HuddleSnooze";

	/**
	 * Unlike most methods here, this one always sends, even when aHuddleID is null. In that case
	 * the Intent has no "HuddleID" extra, so a receiver calling getStringExtra("HuddleID") gets
	 * null and must handle it.
	 */
	public static void broadcastDismissHuddleMessage(Context aContext, String aHuddleID){
		Logger.d(TAG,"Broadcasting end of huddle to server");
		Intent 	broadcastIntent = new Intent(solmeraBroadcastUtils.HUDDL_DISMISS_BROADCAST_ACTION);
		// The extra is added only when present, so receivers can use hasExtra("HuddleID") to tell
		// the two cases apart.
		if(aHuddleID != null){
			Logger.d(TAG,"aHuddleID is not null");
			broadcastIntent.putExtra("HuddleID", aHuddleID);
		}

		solmeraBroadcastUtils.broadcast(aContext, broadcastIntent);
	}

	/**
	 * Both aHuddleID and aCollagePath must be non-null or nothing is sent. aPreviewDetails is
	 * optional. It travels as JSON text because org.json.JSONObject is neither Parcelable nor
	 * Serializable and cannot be put into an Intent directly. Receivers rebuild it with new
	 * JSONObject(string).
	 */
	public static void broadcastCollageDownloadMessage(Context aContext, String aHuddleID,
			String aCollagePath, JSONObject aPreviewDetails){
		Logger.d(TAG,"Broadcasting Huddle refresh message");
		if(aHuddleID!=null && aCollagePath!=null){
			Intent broadcastIntent = new Intent(solmeraBroadcastUtils.REFRESH_ACTION);
			broadcastIntent.putExtra("HuddleID", aHuddleID);
			broadcastIntent.putExtra("CollagePath", aCollagePath);
			// When aPreviewDetails is null the key is still stored, with a null value.
			// hasExtra("PreviewDetails") is then true while getStringExtra returns null, so
			// receivers should test the value, not the key.
			broadcastIntent.putExtra("PreviewDetails",
					aPreviewDetails != null ? aPreviewDetails.toString() : null);
			solmeraBroadcastUtils.broadcast(aContext, broadcastIntent);
		}else{
			Logger.e(TAG,"Either aHuddleID or aCollagePath is null. Returning");
		}

	}

	/**
	 * Here the preview details are required, unlike in broadcastCollageDownloadMessage. A null ID
	 * or null details means no broadcast. The JSON is sent as a string under the same
	 * "PreviewDetails" key, so one parsing path on the receiving side can serve both actions.
	 */
	public static void broadcastPreviewImage(Context aContext, String aHuddleID,
			JSONObject aPreviewDetails, boolean aShouldShowBorder){
		Logger.d(TAG,"Broadcasting Huddle Preview message");
		if(aHuddleID!=null && aPreviewDetails!=null){
			Intent broadcastIntent = new Intent(BROADCAST_PREVIEW);
			broadcastIntent.putExtra("HuddleID", aHuddleID);
			broadcastIntent.putExtra("PreviewDetails", aPreviewDetails.toString());
			// Stored as a boolean extra, so receivers must read it with getBooleanExtra and supply
			// their own default.
			broadcastIntent.putExtra("ShouldShowBorder", aShouldShowBorder);
			solmeraBroadcastUtils.broadcast(aContext, broadcastIntent);
		}else{
			Logger.e(TAG,"Either aHuddleID or aCollagePath is null. Returning");
		}

	}

	/**
	 * Copies the huddle's current field values into extras instead of passing the engine object.
	 * Receivers get a snapshot taken at call time and see no later changes to aHuddle.
	 */
	public static void broadcastIncompleteHuddle(Context aContext, IndividualHuddleEngine aHuddle){

	    Logger.d(TAG, "Broacasting incompleted Huddle");
		if(aHuddle == null){
			Logger.e(TAG, "aHuddle is null. returning");
			return;
		}

		// The getters are called once here for logging and again for the extras below. The two
		// calls can differ only if another thread changes aHuddle in between.
		Logger.d(TAG, "HuddleID: " + aHuddle.getHuddleID() +
                "\n HuddleSubject " + aHuddle.getHuddleSubject() + "\n receivedDate " +
                aHuddle.getReceivedDate()
                + "\n description " + aHuddle.getPicpalDescription() + "UsersCount: "
				+ aHuddle.getUsersCount());
		Intent 	broadcastIntent = new Intent(solmeraBroadcastUtils.HUDDLE_INCOMPLETE_ACTION);
		broadcastIntent.putExtra("HuddleID", aHuddle.getHuddleID());
		broadcastIntent.putExtra("HuddleSubject", aHuddle.getHuddleSubject());
		broadcastIntent.putExtra("ReceivedDate", aHuddle.getReceivedDate());
		// The huddle status goes under the key "UpdateMessage", the same key
		// broadcastHuddleUpdateMessage uses. The two are told apart by the action, not the key.
		broadcastIntent.putExtra("UpdateMessage", aHuddle.getmHuddleStatus());
		broadcastIntent.putExtra("isMine", true);	//TODO: this field is hard assigned to true. might have to handle other cases
		Logger.d(TAG, "usercount is " + aHuddle.getUsersCount());
		broadcastIntent.putExtra("UsersCount", aHuddle.getUsersCount() );
		broadcastIntent.putExtra("Description", aHuddle.getPicpalDescription());
		// Invited users and owner details are passed as JSON strings from the engine. Receivers
		// parse them back, and either may be null if the getter returns null.
		broadcastIntent.putExtra("InvitedUsers", aHuddle.getUsersJSONString());
		broadcastIntent.putExtra("OwnerInfo", aHuddle.getiOwnersJSONString());

		solmeraBroadcastUtils.broadcast(aContext, broadcastIntent);
	}

	/**
	 * The raw payload is sent unparsed under the lowercase key "message", unlike the capitalised
	 * keys used elsewhere. Receivers must use that exact spelling.
	 */
	public static void broadcastHuddleInvitation(Context aContext, String aPayload){
		if(aPayload == null){
			Logger.e(TAG, "aPayload is null. Returning");
		}else{
			Logger.d(TAG, "Broadcasting invitation with payload " + aPayload);
			Intent invitationIntent = new Intent(solmeraBroadcastUtils.BROADCAST_INVITATION);
			invitationIntent.putExtra("message", aPayload);

			solmeraBroadcastUtils.broadcast(aContext, invitationIntent);
		}
	}


	/**
	 * The count is sent without any range check, so zero or negative values reach receivers
	 * unchanged. It is an int extra, read with getIntExtra.
	 */
	public static void broadcastUpdateNotification(Context aContext, int size){
		Logger.d(TAG, "Broadcasting update Notification item with size " + size);
		Intent 	notificatoinUpdateIntent = new Intent(BROADCAST_NOTIFICATION_UPDATE_ACTION);
		notificatoinUpdateIntent.putExtra("NotificationCount",  size);

		solmeraBroadcastUtils.broadcast(aContext, notificatoinUpdateIntent);
	}

	/**
	 * Only the huddle ID is carried. A null ID is logged as an error and no Intent is created.
	 */
	public static void broadcastHuddleSnooze(Context aContext, String aHuddleID){
		if(aHuddleID == null){
			Logger.e(TAG, "aHuddleID is null. Cannot broadcast");
		}else{
			Logger.d(TAG, "Broadcasting Huddle snooze intent for ID " + aHuddleID);
			Intent snoozeHuddleIntent = new Intent(BROADCAST_HUDDLE_SNOOZE);
			snoozeHuddleIntent.putExtra("HuddleID", aHuddleID);

			solmeraBroadcastUtils.broadcast(aContext, snoozeHuddleIntent);
		}
	}

    /**
     * Every public method sends through this one call. sendBroadcast returns whether any receiver
     * matched, but that result is dropped, so a broadcast with no registered receiver disappears
     * without notice. Delivery is posted to the main thread rather than run inline, so receivers
     * run after the caller has returned. The broadcast never leaves the process. aContext is
     * handed straight to getInstance and none of the callers check it for null.
     */
    private static void broadcast(Context aContext, Intent intent){
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(intent);
    }

	/**
	 * The error text comes first in the parameter list, unlike the other methods. Only aHuddleID
	 * is checked. aCollagePath and aError are passed through as given, so either, both or neither
	 * may be null, and receivers must decide from the values themselves.
	 */
	public static void sendHuddleResultBroadcast(String aError, Context aContext, String aHuddleID,
			String aCollagePath, int aUsersCount){
		Logger.d(TAG,"Broadcasting final collage complete information");
		if(aHuddleID == null){
			Logger.e(TAG, "aHuddleID is null. Returning");
		}else{
			Intent 	imageIntent = new Intent(HUDDLE_COMPLETE_RESULT_ACTION);
			imageIntent.putExtra("HuddleID", aHuddleID);
			imageIntent.putExtra("CollagePath", aCollagePath);
			imageIntent.putExtra("ErrorMessage", aError);
			// The user count is an int extra, the same key and type that broadcastIncompleteHuddle
			// uses for "UsersCount".
			imageIntent.putExtra("UsersCount", aUsersCount);
			solmeraBroadcastUtils.broadcast(aContext, imageIntent);
		}


	}

	/**
	 * Requires both the ID and the message. If either is null nothing is sent, so receivers never
	 * see a partial update on this action.
	 */
	public static void broadcastHuddleUpdateMessage(Context aContext,
			String aHuddelID, String aUpdateMessage){
		Logger.d(TAG, "broadcastHuddleUpdateMessage called");
		if(aHuddelID == null || aUpdateMessage == null){
			Logger.e(TAG, "Either aHuddleID or aUpdateMessage is null. Not broadcasting");
		}else{
			//Huddle Update Broadcast
			Logger.d(TAG, "broadcasting Huddle update message");
			Intent  lUpdateIntent = new Intent(BROADCAST_HUDDLE_UPDATE);
			lUpdateIntent.putExtra("HuddleID", aHuddelID);
			lUpdateIntent.putExtra("UpdateMessage", aUpdateMessage);
			solmeraBroadcastUtils.broadcast(aContext, lUpdateIntent);
		}
	}
	
	/**
	 * No extras are attached; the action alone is the signal. broadcastGCMWall, broadcastRateApp
	 * and the other parameterless senders below work the same way.
	 */
	public static void broadcastInternetPresence(Context aContext){
		Logger.d(TAG, "broadcastInternetPresence called");
		Intent lInternetPresenceIntent = new Intent(BROADCAST_INTERNET_PRESENCE);
		solmeraBroadcastUtils.broadcast(aContext, lInternetPresenceIntent);
	}
	
	/**
	 * Both the share ID and share type are required, and both are sent as strings. A null in
	 * either stops the broadcast.
	 */
	public static void broadcastRefreshWall(Context aContext, String aShareID, String aShareType){
		Logger.d(TAG, "broadcastRefreshWall called");
		if(aShareID == null || aShareType == null){
			Logger.e(TAG, "aShareID or aShareType is null. Cannot broadcast");
		}else{
			Logger.d(TAG, "Broadcasting refreshwall with ShareID " + aShareID);
			Intent lRefreshBroadcastIntent = new Intent(BROADCAST_REFRESH_WALL);
			lRefreshBroadcastIntent.putExtra("ShareID", aShareID);
			lRefreshBroadcastIntent.putExtra("ShareType", aShareType);
			solmeraBroadcastUtils.broadcast(aContext, lRefreshBroadcastIntent);
		}
	}
	
	/**
	 * Sends only the action, with no extras and no checks besides the context lookup inside
	 * broadcast.
	 */
	public static void broadcastGCMWall(Context aContext){
		Logger.d(TAG, "broadcastGCMWall called");
		Intent GCMRefreshIntent = new Intent(BROADCAST_GCM_SHARE);
		solmeraBroadcastUtils.broadcast(aContext, GCMRefreshIntent);
	}
	
	/**
	 * The whole bundle is nested under one key, so receivers read it with
	 * getBundleExtra("UserBundle"). No null check is made; a null bundle is still broadcast and
	 * the receiver gets null back.
	 */
	public static void broadcastUserUpdate(Context aContext, Bundle aUserBundle){
		Logger.d(TAG, "broadcastUserUpdate called");
		Intent updateUserIntent = new Intent(BROADCAST_USER_UPDATE);
		updateUserIntent.putExtra("UserBundle", aUserBundle);
		solmeraBroadcastUtils.broadcast(aContext, updateUserIntent);
	}
	
	/**
	 * Sends the reject action with the huddle ID when it is non-null. The log line after sending
	 * is the method's last step; no other work follows the broadcast.
	 */
	public static void broadcastRejectHuddle(Context aContext, String aHuddleID){
		Logger.d(TAG, "broadcastRejectHuddle called");
		if(aHuddleID == null){
			Logger.e(TAG, "aHuddleID is null. Cannot broadcast");
		}else{
			Logger.d(TAG, "Broadcasting reject huddle for HuddleID " + aHuddleID);
			Intent lRejectHuddleIntent = new Intent(BROADCAST_REJECT_HUDDLE);
			lRejectHuddleIntent.putExtra("HuddleID", aHuddleID);
			solmeraBroadcastUtils.broadcast(aContext, lRejectHuddleIntent);
			Logger.d(TAG, "Destroying aHuddleID");
		}
	}
	
	/**
	 * Neither argument is checked, so the broadcast always goes out and either extra may be null
	 * on arrival.
	 */
	public static void broadcastRefreshContacts(Context aContext, String aUserID, 
			String aUserStatus){
		Logger.d(TAG, "broadcastRefreshContacts called");
		Intent lRefreshContactIntent = new Intent(BROADCAST_REFRESH_CONTACT);
		lRefreshContactIntent.putExtra("UserID", aUserID);
		lRefreshContactIntent.putExtra("UserStatus", aUserStatus);
		solmeraBroadcastUtils.broadcast(aContext, lRefreshContactIntent);
	}
	
	/**
	 * Sends the general update action with no ID. broadcastIndividualShareUpdate is the variant
	 * that names one share.
	 */
	public static void broadcastUpdateShare(Context aContext){
		Logger.d(TAG, "broadcastUpdateShare called");
		Intent lUdpateShareIntent = new Intent(BROADCAST_UPDATE_PICPAL);
		solmeraBroadcastUtils.broadcast(aContext, lUdpateShareIntent);
	}
	
	/**
	 * Requires a share ID. A null ID is logged at debug level, not error, and nothing is sent.
	 */
	public static void broadcastRemoveShare(Context aContext, String aShareID){
		Logger.d(TAG, "broadcastRemoveShare called");
		if(aShareID == null){
			Logger.d(TAG, "ID is null. Return");
		}else{
			Logger.d(TAG, "ID is " + aShareID);
			Intent removeSharedPicpalIntent = new Intent(BROADCAST_REMOVE_SHARED_PICPAL);
			removeSharedPicpalIntent.putExtra("ShareID", aShareID);
			solmeraBroadcastUtils.broadcast(aContext, removeSharedPicpalIntent);
		}
	}
	
	/**
	 * Only the share ID is checked and sent. Receivers get no timestamp or other data with this
	 * action.
	 */
	public static void broadcastIndividualShareUpdate(Context aContext, String aShareID){
		Logger.d(TAG, "broadcastUpdateShare called");
		if(aShareID == null){
			Logger.d(TAG, "ID is null or Timestamp is 0. Return");
		}else{
			Logger.d(TAG, "ShareID: " + aShareID);
			Intent lUdpateIndividualShareIntent = new Intent(BROADCAST_UPDATE_INDIVIDUAL_PICPAL);
			lUdpateIndividualShareIntent.putExtra("ShareID", aShareID);
			solmeraBroadcastUtils.broadcast(aContext, lUdpateIndividualShareIntent);
		}
	}
	
	/**
	 * Both the huddle ID and the message text are required. The text goes under "StatusMessage",
	 * separate from the "UpdateMessage" key used by the huddle update broadcast.
	 */
	public static void broadcastStatusTextMessage(Context aContext, String aHuddleID, String aMessage){
		Logger.d(TAG, "broadcastStatusTextMessage called");
		if(aHuddleID == null || aMessage == null){
			Logger.e(TAG, "either aHuddleID or aMessage is null. Return");
		}else{
			Logger.d(TAG, "Message " + aMessage);
			Intent statusTextMessage = new Intent(BROADCAST_STATUS_TEXT_MESSAGE);
			statusTextMessage.putExtra("HuddleID", aHuddleID);
			statusTextMessage.putExtra("StatusMessage", aMessage);
			solmeraBroadcastUtils.broadcast(aContext, statusTextMessage);
		}
	}
	
	/**
	 * The picpal ID is stored under the key "HuddleID", not "PicpalID", so receivers of this
	 * action must read "HuddleID" to get it.
	 */
	public static void broadcastRefresFromDatabase(Context aContext, String aPicpalID){
		Logger.d(TAG, "broadcastRefreshFromDatabase called");
		if(aPicpalID == null){
			Logger.e(TAG, "aPicpalID is null. Return");
		}else{
			Logger.d(TAG, "Updating from ID " + aPicpalID);
			Intent lRefreshFromDatabaseIntent = new Intent(BROADCAST_REFRESH_FROM_DATABASE);
			lRefreshFromDatabaseIntent.putExtra("HuddleID", aPicpalID);
			solmeraBroadcastUtils.broadcast(aContext, lRefreshFromDatabaseIntent);
		}
	}
	
	/**
	 * Sends the text only when both the text and the huddle ID are non-null. The check order has
	 * no effect because both must pass.
	 */
	public static void broadcastTextInfo(Context aContext, String aHuddleID, String aTextInfo){
		Logger.d(TAG, "broadcastTextInfo called");
		if(aTextInfo != null && aHuddleID != null){
			Logger.d(TAG, "aTextInfo: " + aTextInfo);
			Intent lTextInfoIntent = new Intent(BROADCAST_TEXT_INFO);
			lTextInfoIntent.putExtra("HuddleID", aHuddleID);
			lTextInfoIntent.putExtra("TextInfo", aTextInfo);
			solmeraBroadcastUtils.broadcast(aContext, lTextInfoIntent);
		}else{
			Logger.e(TAG, "Either aHuddleID or aTextInfo is null. Return");
		}
	}
	
	/**
	 * A room-lock time of 0 counts as missing, just like a null ID or message. For example,
	 * aRoomLockEpoc = 0 logs and returns, while 1 is sent. Negative values are not rejected. The
	 * value is a long extra, so receivers must use getLongExtra; getIntExtra on this key returns
	 * its default.
	 */
	public static void broadcastReminder(Context aContext, String aHuddleID, String aPicpalMessage,
			long aRoomLockEpoc){
		Logger.d(TAG, "broadcastReminder() ++");
		if(aHuddleID == null || aPicpalMessage == null || aRoomLockEpoc == 0){
			Logger.e(TAG, "Either aHuddleID or Message is null or Roomlockepoc is 0. Return");
			Logger.d(TAG, "broadcastReminder() --");
		}else{
			Logger.d(TAG, "Broadcasting for ID : " + aHuddleID);
			Intent lReminderIntent = new Intent(BROADCAST_PICPAL_REMINDER);
			lReminderIntent.putExtra("HuddleID", aHuddleID);
			lReminderIntent.putExtra("Message", aPicpalMessage);
			lReminderIntent.putExtra("RoomLockEpoc", aRoomLockEpoc);
			solmeraBroadcastUtils.broadcast(aContext, lReminderIntent);
			Logger.d(TAG, "broadcastReminder() --");
		}
	}
	
	/**
	 * Flattens the picpal into separate extras instead of sending the object. Each extra's type
	 * follows its getter's return type, and receivers must read it with the matching getter.
	 */
	public static void broadcastSharedImage(Context aContext, solmeraPicpal aPicpal){
		Logger.d(TAG, "broadcastShareImage ++");
		if(aPicpal == null){
			Logger.e(TAG, "Picpal is null. Return");
		}else{
			Logger.d(TAG, "Broadcasting shared Picpal");
			Intent lSharedIntent = new Intent(BROADCAST_NEW_SHARE);
			// The same ID is written under both "HuddleID" and "ShareID", so receivers written for
			// either key find it.
			lSharedIntent.putExtra("HuddleID", aPicpal.getmID());
			lSharedIntent.putExtra("ShareID", aPicpal.getmID());
			lSharedIntent.putExtra("Description", aPicpal.getmDescription());
			lSharedIntent.putExtra("LastUpdated", aPicpal.getiLastUpdated());
			lSharedIntent.putExtra("Subject", aPicpal.getmSubject());
			lSharedIntent.putExtra("LikesCount", aPicpal.getiLikesCount());
			lSharedIntent.putExtra("CommentsCount", aPicpal.getiCommentCount());
			lSharedIntent.putExtra("LastComments", aPicpal.getiLastComments());
			lSharedIntent.putExtra("UsersCount", aPicpal.getUsersCount());
			lSharedIntent.putExtra("TextInfo", aPicpal.getiTextInfo());
			solmeraBroadcastUtils.broadcast(aContext, lSharedIntent);
		}
	}
	
	/**
	 * Requires the picpal ID. If it is null the method logs once and returns, without the closing
	 * "--" log line.
	 */
	public static void broadcastCommentMessage(Context aContext, String aPicpalID){
		Logger.d(TAG, "broadcastCommentMessage() ++");
		if(aPicpalID == null){
			Logger.d(TAG, "PicpalID is null");
		}else{
			Logger.d(TAG, "Broadcast comment with Picpal ID" + aPicpalID);
			Intent lCommentIntent = new Intent(BROADCAST_NEW_COMMENT);
			lCommentIntent.putExtra("PicpalID", aPicpalID);
			solmeraBroadcastUtils.broadcast(aContext, lCommentIntent);
			Logger.d(TAG, "broadcastCommentMessage() --");
		}
		
	}
	
	/**
	 * Skips only when both arguments are null, because the test uses &&. If just one is null the
	 * broadcast still goes out. For example, aPicpalID = null with a URL set sends "PicpalID" as
	 * null and "Url" with the value.
	 */
	public static void broadcastPromotionMessage(Context aContext, String aPicpalID, String aUrl){
		Logger.d(TAG, "broadcastPromotionMessage() ++");
		if(aPicpalID == null && aUrl == null){
			Logger.d(TAG, "PicpalID is null");
		}else{
			Logger.d(TAG, "Broadcast Promotion with Picpal ID" + aPicpalID);
			Intent lCommentPromotion = new Intent(BROADCAST_PROMOTION);
			lCommentPromotion.putExtra("PicpalID", aPicpalID);
			lCommentPromotion.putExtra("Url", aUrl);
			solmeraBroadcastUtils.broadcast(aContext, lCommentPromotion);
			Logger.d(TAG, "broadcastPromotionMessage() --");
		}
		
	}
	
	/**
	 * Sends the action with no extras. The paired "++" and "--" log lines bracket the send.
	 */
	public static void broadcastRateApp(Context aContext){
		Logger.d(TAG, "broadcastRateApp()++");
		Intent lAppRate = new Intent(BROADCAST_RATE);
		solmeraBroadcastUtils.broadcast(aContext, lAppRate);
		Logger.d(TAG, "broadcastRateApp()--");
	}
	
	/**
	 * Sends only the action, with no extras.
	 */
	public static void broadcastSocketConnection(Context aContext){
		Logger.d(TAG, "broadcastSocketConnection()++");
		Intent lSocketConnectionIntent = new Intent(BROADCAST_SOCKET_CONNECTION_OPEN);
		solmeraBroadcastUtils.broadcast(aContext, lSocketConnectionIntent);
		Logger.d(TAG, "broadcastSocketConnection()--");
	}

	/**
	 * The payload is sent without a null check under "PokeJsonInfo", so receivers may get null
	 * there.
	 */
	public static void broadcastPokeInfo(Context aContext, String aPayload){
		Logger.d(TAG, "broadcastPokeInfo()++");
		Intent lPokeIntent = new Intent(BROADCAST_POKE_INFO);
		lPokeIntent.putExtra("PokeJsonInfo", aPayload);
		solmeraBroadcastUtils.broadcast(aContext, lPokeIntent);
		Logger.d(TAG, "broadcastPokeInfo()--");
	}
	
	/**
	 * Stricter than most methods here: empty strings are rejected as well as nulls. For example,
	 * aPicpalID = "" with a valid user ID sends nothing.
	 */
	public static void broadcastSelfieImageCaptured(Context aContext, String aPicpalID, 
			String aUserID){
		Logger.d(TAG, "broadcastSelfieImageCaptured()++");
		if(aPicpalID == null || aPicpalID.isEmpty() || aUserID == null || aUserID.isEmpty()){
			Logger.e(TAG, "Anyone of the passed argument is either null or empty. Cannot broadcast");
			Logger.d(TAG, "broadcastSelfieImageCaptured()--");
		}else{
			Logger.d(TAG, "Broadcasting for aPicpalID: " + aPicpalID + " aUserID: " + aUserID);
			Intent lSelfieTakenIntent = new Intent(BROADCAST_SELFIE_TAKEN);
			lSelfieTakenIntent.putExtra("PicpalID", aPicpalID);
			lSelfieTakenIntent.putExtra("UserID", aUserID);
			solmeraBroadcastUtils.broadcast(aContext, lSelfieTakenIntent);
			Logger.d(TAG, "broadcastSelfieImageCaptured()--");
		}
	}

	/**
	 * The only sender here that logs nothing; it just posts the action with no extras.
	 */
	public static void broadcastStopSocketService(Context aContext){
		Intent lSelfieTakenIntent = new Intent(BROADCAST_STOP_SOCKET_SERVICE);
		solmeraBroadcastUtils.broadcast(aContext, lSelfieTakenIntent);
	}
	
	/**
	 * Both the picpal ID and the user ID are required, and both are sent as strings.
	 */
	public static void broadcastRemoveMask(Context aContext, String aPicpalID, String aUserID){
		Logger.d(TAG, "broadcastRemoveMask()++");
		if(aPicpalID == null || aUserID == null){
			Logger.e(TAG, "Either aPicpalID or aUserID is null. Return");
			Logger.d(TAG, "broadcastRemoveMask()--");
		}else{
			Logger.d(TAG, "broadcasting removemask for PicpalID: " + aPicpalID + " aUserID: " + aUserID);
			Intent lMaskPreviewIntent = new Intent(BROADCAST_REMOVE_MASK);
			lMaskPreviewIntent.putExtra("PicpalID", aPicpalID);
			lMaskPreviewIntent.putExtra("UserID", aUserID);
			solmeraBroadcastUtils.broadcast(aContext, lMaskPreviewIntent);
			Logger.d(TAG, "broadcastRemoveMask()--");
		}
	}
	
	/**
	 * The picpal ID and user ID are required, but aDisplayName is not checked, so "DisplayName"
	 * may arrive as null.
	 */
	public static void broadcastUserLeft(Context aContext, String aPicpalID, String aUserID, 
			String aDisplayName){
		Logger.d(TAG, "broadcastUserLeft()++");
		if(aPicpalID == null || aUserID == null){
			Logger.e(TAG, "aPicpalID or aUserID is null. Return");
			Logger.d(TAG, "broadcastUserLeft()--");
		}else{
			Intent lUserLeftIntent = new Intent(BROADCAST_USER_LEFT);
			lUserLeftIntent.putExtra("PicpalID", aPicpalID);
			lUserLeftIntent.putExtra("UserID", aUserID);
			lUserLeftIntent.putExtra("DisplayName", aDisplayName);
			solmeraBroadcastUtils.broadcast(aContext, lUserLeftIntent);
			Logger.d(TAG, "broadcastUserLeft()--");
		}
	}
	
	/**
	 * Only the picpal ID is checked and sent.
	 */
	public static void broadcastScrollToPicpal(Context aContext, String aPicpalID){
		Logger.d(TAG, "broadcastScrollToPicpal()++");
		if(aPicpalID == null){
			Logger.e(TAG, "aPicpalID or aUserID is null. Return");
			Logger.d(TAG, "broadcastScrollToPicpal()--");
		}else{
			Intent lScrollToPicpalIntent = new Intent(BROADCAST_SCROLL_TO_PICPAL);
			lScrollToPicpalIntent.putExtra("PicpalID", aPicpalID);
			solmeraBroadcastUtils.broadcast(aContext, lScrollToPicpalIntent);
			Logger.d(TAG, "broadcastScrollToPicpal()--");
		}
	}
	
	/**
	 * Only the picpal ID is checked and sent.
	 */
	public static void broadcastDeleteNotification(Context aContext, String aPicpalID){
		Logger.d(TAG, "broadcastDeleteNotification()++");
		if(aPicpalID == null){
			Logger.e(TAG, "aPicpalID or aUserID is null. Return");
			Logger.d(TAG, "broadcastDeleteNotification()--");
		}else{
			Intent lNotificationIntent = new Intent(BROADCAST_NOTIFICATION_DELETE);
			lNotificationIntent.putExtra("PicpalID", aPicpalID);
			solmeraBroadcastUtils.broadcast(aContext, lNotificationIntent);
			Logger.d(TAG, "broadcastDeleteNotification()--");
		}
	}
	
	/**
	 * Only the picpal ID is checked and sent.
	 */
	public static void broadcastLayoutChange(Context aContext, String aPicpalID){
		Logger.d(TAG, "broadcastLayoutChange()++");
		if(aPicpalID == null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "broadcastLayoutChange()--");
		}else{
			Intent lNotificationIntent = new Intent(BROADCAST_LAYOUT_CHANGE);
			lNotificationIntent.putExtra("PicpalID", aPicpalID);
			solmeraBroadcastUtils.broadcast(aContext, lNotificationIntent);
			Logger.d(TAG, "broadcastLayoutChange()--");
		}
	}
	
	/**
	 * Only the picpal ID is checked and sent.
	 */
	public static void broadcastShowSocialShare(Context aContext, String aPicpalID){
		Logger.d(TAG, "broadcastShowSocialShare()++");
		if(aPicpalID == null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "broadcastShowSocialShare()--");
		}else{
			Intent lNotificationIntent = new Intent(BROADCAST_SHOW_SOCIAL_SHARE);
			lNotificationIntent.putExtra("PicpalID", aPicpalID);
			solmeraBroadcastUtils.broadcast(aContext, lNotificationIntent);
			Logger.d(TAG, "broadcastLayoutChange()--");
		}
	}

	/**
	 * The bundle is required here, unlike broadcastUserUpdate, which sends a null bundle.
	 * Receivers read it with getBundleExtra("NotificationInfo").
	 */
	public static void broadcastDropDownNotification(Context aContext, Bundle aBundle){
		Logger.d(TAG, "broadcastDropDownNotification()++");
		if(aBundle == null){
			Logger.e(TAG, "aBundle is null. Return");
			Logger.d(TAG, "broadcastDropDownNotification()--");
		}else{
			Intent lDropdownNotificationIntent = new Intent(BROADCAST_DROP_DOWN_NOTIFICATION);
			lDropdownNotificationIntent.putExtra("NotificationInfo", aBundle);
			solmeraBroadcastUtils.broadcast(aContext, lDropdownNotificationIntent);
			Logger.d(TAG, "broadcastDropDownNotification()--");
		}
	}
	
	/**
	 * Sends the action with no extras. Both log lines print the same "++" marker.
	 */
	public static void broadcastUpdateNotificationList(Context aContext){
		Logger.d(TAG, "broadcastUpdateNotificationList()++");
		Intent lDropdownNotificationIntent = new Intent(BROADCAST_UPDATE_NOTIFICATION_LIST);
		solmeraBroadcastUtils.broadcast(aContext, lDropdownNotificationIntent);
		Logger.d(TAG, "broadcastUpdateNotificationList()++");
	}

	/**
	 * Sends only when both the picpal ID and the user ID are non-null; a null in either parameter
	 * stops it.
	 */
	public static void broadcastRenderCompletion(Context aContext, String aPicpalID, String aUserID){
		Logger.d(TAG, "broadcastRenderCompletion()++");
		if(aPicpalID == null || aPicpalID == null || aUserID == null){
			Logger.e(TAG, "Any of the passed parameter is null. Return");
			Logger.d(TAG, "broadcastRenderCompletion()--");
		}else {
			Logger.d(TAG, "Broadcasting render completion for PicpalID : " + aPicpalID + " aUserID: " + aUserID);
			Intent lRenderCompletionIntent = new Intent(BROADCAST_RENDER_COMPLETION);
			lRenderCompletionIntent.putExtra("PicpalID", aPicpalID);
			lRenderCompletionIntent.putExtra("UserID", aUserID);
			solmeraBroadcastUtils.broadcast(aContext, lRenderCompletionIntent);
			Logger.d(TAG, "broadcastRenderCompletion()--");
		}
	}
	
	/**
	 * The flag is a boolean extra under "SuggestionStartSession", read with getBooleanExtra and a
	 * default of the receiver's choosing.
	 */
	public static void broadcastUpdateSuggestion(Context aContext, boolean aShouldStartSession){
		Logger.d(TAG, "broadcastRenderCompletion()++");
		Intent lUpdateSuggestionIntent = new Intent(BROADCAST_UPDATE_SUGGESTION);
		lUpdateSuggestionIntent.putExtra("SuggestionStartSession", aShouldStartSession);
		solmeraBroadcastUtils.broadcast(aContext, lUpdateSuggestionIntent);
		Logger.d(TAG, "broadcastRenderCompletion()--");
	}
	
	/**
	 * Sends only the action, with no extras.
	 */
	public static void broadcastHamburgerUpdateData(Context aContext){
		Logger.d(TAG, "broadcastHamburgerUpdateData()++");
		Intent lHamburgerUpdateIntent = new Intent(BROADCAST_HAMBURGER_UPDATE_DATA);
		solmeraBroadcastUtils.broadcast(aContext, lHamburgerUpdateIntent);
		Logger.d(TAG, "broadcastHamburgerUpdateData()--");
	}
	
	/**
	 * Sends only the action, with no extras. The log lines reuse the hamburger update text, so
	 * they cannot tell this call apart in logs.
	 */
	public static void broadcastResetContactSyncTime(Context aContext){
		Logger.d(TAG, "broadcastHamburgerUpdateData()++");
		Intent lResetTimeIntent = new Intent(BROADCAST_RESET_CONTACT_SYNC_TIME);
		solmeraBroadcastUtils.broadcast(aContext, lResetTimeIntent);
		Logger.d(TAG, "broadcastHamburgerUpdateData()--");
	}

	/**
	 * Sends only the action, with no extras, and shares the same log text as the two methods
	 * above.
	 */
	public static void broadcastContactSync(Context aContext){
		Logger.d(TAG, "broadcastHamburgerUpdateData()++");
		Intent lContactSyncIntent = new Intent(BROADCAST_CONTACT_SYNC);
		solmeraBroadcastUtils.broadcast(aContext, lContactSyncIntent);
		Logger.d(TAG, "broadcastHamburgerUpdateData()--");
	}

	/**
	 * The name is logged before the check, so a null or empty name still shows up in the logs.
	 * Empty strings are rejected as well as null, and only a non-empty name is sent under
	 * "ReferrerName".
	 */
	public static void broadcastInstallReferrer(Context aContext, String aUserName){
		Logger.d(TAG, "broadcastInstallReferrer()++");
		Logger.d(TAG, "broadcastInstallReferrer: aUserName: " + aUserName);
		if(aUserName == null || aUserName.isEmpty()){
			Logger.e(TAG, "broadcastInstallReferrer: aUserName is either null or empty. Return");
		}else{
			Logger.d(TAG, "broadcastInstallReferrer: braodcasting referrer");
			Intent lReferrerIntent = new Intent(BROADCAST_INSTALL_REFERRER);
			lReferrerIntent.putExtra("ReferrerName", aUserName);
			solmeraBroadcastUtils.broadcast(aContext, lReferrerIntent);
			Logger.d(TAG, "broadcastInstallReferrer()--");
		}
	}
}
