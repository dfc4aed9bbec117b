package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.graphics.Bitmap;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener, MediaDownloadEngine.onCollageDownloadListener {
	private static String mUserPhoneNumber;
	private Context mContext;
	public String mCreatedHuddleUUID;
	
	private static String TAG = "IndividualHuddleEngine";
	
	private String iInviteesJSONString;
	private String iOwnersJSONString;
	
	/**
	 * An enum to indicate the type of intent that was used to trigger the huddle
	 */
	public enum IntentType {
		IntentCreated,
		IntentSocketInvited,
		IntentGCMInvited,
		IntentFriendInvitation,
		IntentShowPreview;
	}
	/**
	 * An enum the hold all type of huddle that are available
	 */
	public enum HuddleType {
		HuddleTypeCandid,
		HuddleTypeMemories,
		PicpalTypeConvo;
	}

	/**
	 * Sets every can-send and sent flag, so the record counts as fully delivered. Does nothing if
	 * no record exists for mCreatedHuddleUUID.
	 */
	private void markImageAndTextSentToServer() {
		Logger.d(TAG, "markInforSentToServer()++");
		solmeraPicpal lPicpalToUpdate = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
		if(lPicpalToUpdate == null) {
			Logger.d(TAG, "lPicpalToUpdate is null. Return");
			return;
		}
		lPicpalToUpdate.setCanSendImage(true);
		lPicpalToUpdate.setCanSendText(true);
		lPicpalToUpdate.setImageSent(true);
		lPicpalToUpdate.setIsTextSent(true);
		lPicpalToUpdate.setCanSendImageAndText(true);
		lPicpalToUpdate.setImageAndTextSent(true);
		lPicpalToUpdate.save();
		Logger.d(TAG, "markInforSentToServer()--");
	}
	
	private String createDescription() {
		Logger.d(TAG, "createDescription()++");
		StringBuilder lDescription = new StringBuilder();
		// Returns an empty string, not null, when either invitee or owner JSON is missing or
		// empty.
		if ((iInviteesJSONString == null) || (iOwnersJSONString == null) || (iInviteesJSONString.isEmpty()) || iOwnersJSONString.isEmpty()) {
			Logger.e(TAG, "either invitees or owner string is either empty or null. Return");
			Logger.d(TAG, "createDescription()--");
			return lDescription.toString();
			
		}
		
		Logger.d(TAG, "createDescription iOwnersJSONString: " + iOwnersJSONString + "\niInviteesJSONString: " + iInviteesJSONString);
		try {
			JSONArray usersArray = new JSONArray(iInviteesJSONString);
			JSONObject ownerObject = new JSONObject(iOwnersJSONString);
			
			//- first show creator user's name
			String creatorID = ownerObject.optString(HuddleJSONInfo.KEY_MOBILE);
			if(creatorID == null || creatorID.isEmpty()) {
				creatorID = ownerObject.optString(HuddleJSONInfo.KEY_USER_ID);
			}
			//- This is a case when we are sending the facebook user id
			if(creatorID == null || creatorID.isEmpty()) {
				creatorID = ownerObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
			}
			String creatorName;
			// mUserPhoneNumber is static, so every instance compares against the same current
			// user.
			if(creatorID.equals(mUserPhoneNumber)) {
				//- If the current user is the creator indicate via "you"
				creatorName = "You";
			} else {
				//- Else show the creators name
				creatorName = ownerObject.getString(HuddleJSONInfo.KEY_NAME);
			}
			Logger.d(TAG, "Creator name is " + creatorName);
			lDescription.append(creatorName);
			
			//- now show all other users except the creator
			for (int i = 0; i < usersArray.length(); i++) {
				JSONObject lUsersJSONObject = usersArray.getJSONObject(i);
				String lInvitedUserID = lUsersJSONObject.optString(HuddleJSONInfo.KEY_MOBILE);
				if(lInvitedUserID == null || lInvitedUserID.isEmpty()) {
	            	lInvitedUserID = lUsersJSONObject.optString(HuddleJSONInfo.KEY_USER_ID);
	            }
				if(lInvitedUserID == null || lInvitedUserID.isEmpty()){
	            	lInvitedUserID = lUsersJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
	            }
				// Invitees are matched against the creator by the same ID fallback order, so the
				// creator is not listed twice.
				if (lInvitedUserID.equals(creatorID)) {
					//- This user is the creator. dont add creators name
					continue;
				}
				String lInvitedUserName;
				if(lInvitedUserID.equals(mUserPhoneNumber)) {
					lInvitedUserName = "You";
				} else {
					lInvitedUserName = lUsersJSONObject.optString(HuddleJSONInfo.KEY_NAME);
					if(lInvitedUserName == null || lInvitedUserName.isEmpty()) {
						lInvitedUserName = lUsersJSONObject.optString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
					}
				}
				// The name is cut to its first word only when the ID is longer than four
				// characters. Otherwise the full name is kept.
				if (lInvitedUserID.length() > 4) { 				
					lInvitedUserName = solmeraGenericUtils.getFirstWord(lInvitedUserName);								
				}
				Logger.d(TAG, "Invited user name " + lInvitedUserName);
				// Element 0 is appended with no separator. Every later element is preceded by ",
				// ", whether it is last or not.
				if (i == 0) {
					lDescription.append(lInvitedUserName);
				} else if (i == usersArray.length() - 1) {
					lDescription.append((", " + lInvitedUserName ));
				} else {
					lDescription.append((", " + lInvitedUserName ));
				}
			}
		} catch (JSONException e) {
			Logger.e(TAG, "JSONException while parsing");
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e(TAG, "Exception occured");
			e.printStackTrace();
		}
		Logger.d(TAG, "createDescription()--");
		return lDescription.toString();
	}
	

	private String getPreviewInfoFromPayload(String aPayload) {
		Logger.d(TAG, "getPreviewInfoFromPayload()++");
		if (aPayload == null) {
			Logger.e(TAG, "aPayload is null");
			Logger.d(TAG, "getPreviewInfoFromPayload()--");
			return null;
		}
		
		String lPreviewInfoString = null;
		try {
			JSONObject lPayloadJSON = new JSONObject(aPayload);
			// "previewInfo" must be a JSON object. It is returned re-serialized, and null is
			// returned when it is absent or not an object.
			lPreviewInfoString = lPayloadJSON.getJSONObject("previewInfo").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		Logger.d(TAG, "getPreviewInfoFromPayload()--");
		return lPreviewInfoString;
	}
	
	private String getConvoPreviewSenderID(String aPayload) {
		Logger.d(TAG, "getConvoPreviewSenderID()++");
		if (aPayload == null) {
			Logger.e(TAG, "aPayload is null");
			Logger.d(TAG, "getConvoPreviewSenderID()--");
			return null;
		}
		
		String lSenderID = null;
		try {
			JSONObject lTempJSONObject = new JSONObject(aPayload);
			// A missing "source" key leaves the result null.
			lSenderID = lTempJSONObject.getString("source");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.d(TAG, "getConvoPreviewSenderID()--");
		return lSenderID;
	}
	
	/**
	 * Method get the type of the payload
	 * @param aPayload is the string which contains either "convo" or "memory"
	 * @return HuddleType
	 */
	private HuddleType getPicpalType(String aPayload) {
		Logger.d(TAG, "getPicpalType()++");
		if (aPayload == null) {
			Logger.e(TAG, "aPayload is null");
			Logger.d(TAG, "getPicpalType()--");
			return HuddleType.PicpalTypeConvo;
		}
		
		try {
			JSONObject lTempJSONObject = new JSONObject(aPayload);
			String lPicpalTypeString = lTempJSONObject.getString("type");
			// Only "convo" and "memory" are recognised. Any other type, a missing key, a parse
			// failure or a null payload all give PicpalTypeConvo, so HuddleTypeCandid is never
			// returned here.
			if (lPicpalTypeString.equals("convo")) {
				return HuddleType.PicpalTypeConvo;
			} else if(lPicpalTypeString.equals("memory")) {
				return HuddleType.HuddleTypeMemories;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return HuddleType.PicpalTypeConvo;
		} catch (Exception e) {
			e.printStackTrace();
			return HuddleType.PicpalTypeConvo;
		}
		Logger.d(TAG, "getConvoPreviewSenderID()--");		
		return HuddleType.PicpalTypeConvo;
	}
	
	/**
	 * Method to adjust the huddle member list. Huddle members can leave the huddle, so the locally stored
	 * left members are brought in line with the ones reported by the server
	 * @param aPayload is the payload on which adjust members is running
	 * @return true if layout should be adjusted
	 */
	private boolean adjustMembers(String aPayload) {
		// Uses the same monitor as adjustForJoinedUser and adjustForLeftUser. Java monitors are
		// reentrant, so calling adjustForLeftUser from inside this block does not block.
		synchronized (this) {
			
		Logger.d(TAG, "adjustMembers()++");
		if (aPayload == null) {
			Logger.e(TAG, "adjustMembers: aPayload is null. Return");
			return false;
		}
		
		Logger.d(TAG, "adjustMembers: aPayload: "+ aPayload);
		
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
		if (lPicpal == null) {
			Logger.e(TAG, "adjustMembers: lPicpal is null");
			return false;
		}

		boolean lShouldAdjustMembers = false;
		String lAlreadyJoinedMembersFromServerString = getAlreadyJoinedJSONString(aPayload);
		String lAlreadyJoinedMembersFromDatabaseString = lPicpal.getiUsersList();
		Logger.d(TAG, "adjustMembers: lAlreadyJoinedMembersFromServerString: " + lAlreadyJoinedMembersFromServerString + " lAlreadyJoinedMembersFromDatabaseString: " + lAlreadyJoinedMembersFromDatabaseString);

		Logger.d(TAG, "adjustMembers: Extracting arraylist from string");
		HashMap<String, solmeraFacebookContact> lContactsFromDatabase = solmeraHuddleUtils.getInvitedMembersContactData(lAlreadyJoinedMembersFromDatabaseString);
		HashMap<String, solmeraFacebookContact> lContactsFromServer = solmeraHuddleUtils.getInvitedMembersContactData(lAlreadyJoinedMembersFromServerString);
		if(lContactsFromDatabase == null || lContactsFromServer == null) {
			Logger.e(TAG, "adjustMembers: lContactsFromDatabase or lContactsFromServer is null");
			return false;
		}
		Logger.e(TAG, "adjustMembers: lContactsFromServer.size(): " + lContactsFromServer.size() + " lContactsFromDatabase.size(): " + lContactsFromDatabase.size());
		
		// The joined lists from the server and the database must have the same number of entries.
		// Otherwise nothing is adjusted and false is returned.
		if (lContactsFromServer.size() != lContactsFromDatabase.size()) {
			Logger.e(TAG, "adjustMembers: This case should not occur for now");
			return false;
		}
		
		HuddleJSONInfo.CommandType lCommandType = getCommand(aPayload);
		String lAlreadyLeftMembersFromServerString = getAlreadyLeftUsersString(aPayload);
		String lAlreadyLeftMembersFromDatabaseString = lPicpal.getAlreadyLeftMembersList();

		Logger.d(TAG, "adjustMembers: lCommandType: " + lCommandType);
		Logger.d(TAG, "adjustMembers: lAlreadyLeftMembersFromDatabaseString: " + lAlreadyLeftMembersFromDatabaseString + " lAlreadyLeftMembersFromDatabaseString: " + lAlreadyLeftMembersFromDatabaseString);
		
		try {
			JSONArray lLeftMembersArrayFromServer = new JSONArray(lAlreadyLeftMembersFromServerString);
			JSONArray lLeftMembersArrayFromDatabase = new JSONArray(lAlreadyLeftMembersFromDatabaseString);
			switch (lCommandType) {
			// Only a huddle result extends the server's left list. For other commands the server's
			// left list is used as received.
			case HuddleCommandHuddleResult:
				Logger.d(TAG, "adjustMembers: command type is huddle result");
				//- Users who neither sent an image nor are already in the left list are
				//- treated as left users
				String lImageSendersString = getImageSentMembers(aPayload);
				Logger.d(TAG, "adjustMembers: lImageSendersString: " + lImageSendersString);
				try {
					JSONArray lImageSenderArray = new JSONArray(lImageSendersString);
					for (String lUserID: lContactsFromServer.keySet()) {
						Logger.d(TAG, "adjustMembers: lUserID: " + lUserID);
						// The array is matched as serialized text against the quoted ID, so "123"
						// matches only a whole string value "123" and not "1234". A match anywhere
						// in the array counts, including a value nested inside an object.
						boolean lIsUserPresentInSendersList = lImageSenderArray.toString().contains("\"" + lUserID + "\"");
						boolean lIsUserPresentInLeftList = lLeftMembersArrayFromServer.toString().contains("\"" + lUserID + "\"");
						
						Logger.d(TAG, "adjustMembers: lIsUserPresentInSendersList: " + lIsUserPresentInSendersList + " lIsUserPresentInLeftList: " + lIsUserPresentInLeftList);
						if(lIsUserPresentInSendersList || lIsUserPresentInLeftList) {
							continue;
						}
						
						solmeraFacebookContact lContact = lContactsFromServer.get(lUserID);
						if(lContact == null) {
							Logger.e(TAG, "adjustMembers: lContact is null for UserID: " + lUserID);
							continue;
						}
						JSONObject lUserObject = new JSONObject();
						// New left entries always use the "mobile" key, even when the ID was read
						// from a user ID or Facebook field.
						lUserObject.put("mobile", lUserID);
						lUserObject.put("name", lContact.getiDisplayName());
						lLeftMembersArrayFromServer.put(lUserObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
			}
			

			Logger.d(TAG, "adjustMembers: lLeftMembersArrayFromDatabase: " + lLeftMembersArrayFromDatabase + " lLeftMembersArrayFromServer: " + lLeftMembersArrayFromServer);
			// Only the counts are compared. When both left lists have the same length, no IDs are
			// looked up and false is returned.
			if(lLeftMembersArrayFromDatabase.length() == lLeftMembersArrayFromServer.length()) {
				Logger.d(TAG, "adjustMembers: left members sizes are same");
				return false;
			}
			
			for(int lLeftMemberPosition = 0;lLeftMemberPosition < lLeftMembersArrayFromServer.length(); lLeftMemberPosition++) {
				
				//- We assume that that left user array is never altered. Entries will remain there
				//- and will never be removed or updated 
				boolean lDatabaseContainUser = false;
				
				//- Get the userID from UserID JSON String
				String lLeftUserID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lLeftMembersArrayFromServer.optString(lLeftMemberPosition));
				if(lLeftUserID == null || lLeftUserID.isEmpty()) {
					Logger.e(TAG, "adjustMembers: lLeftUserID is empty. Continue");
					continue;
				}

				for (int lLeftMemberInDatabasePosition = 0; lLeftMemberInDatabasePosition < lLeftMembersArrayFromDatabase.length(); lLeftMemberInDatabasePosition++) {
					JSONObject lLeftUserObject = lLeftMembersArrayFromDatabase.optJSONObject(lLeftMemberInDatabasePosition);
					if(lLeftUserObject == null) {
						Logger.e(TAG, "adjustMembers: lLeftUserObject is null. Continue");
						continue;
					} else {
						Logger.d(TAG, "adjustMembers: lLeftUserObject: " + lLeftUserObject.toString());
					}
					
					String lLeftUserIDInDatabase = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lLeftUserObject.toString());
					if(lLeftUserIDInDatabase == null || lLeftUserIDInDatabase.isEmpty()) {
						Logger.e(TAG, "adjustMembers: lLeftUserID is empty. Continue");
						continue;
					}
					if(lLeftUserIDInDatabase.equals(lLeftUserID)) {
						Logger.d(TAG, "adjustMembers: lLeftUserID matches with lLeftUserIDInDatabase. Not udating");
						lDatabaseContainUser = true;
						break;
					}
				}
				Logger.d(TAG, "adjustMembers: after calculation lDatabaseContainUser: " + lDatabaseContainUser);
				if(lDatabaseContainUser == false) {
					// The result holds only the outcome of the last removal attempted. An earlier
					// true is overwritten if a later removal returns false.
					lShouldAdjustMembers = adjustForLeftUser(lLeftUserID);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return lShouldAdjustMembers;
		}
	}
	
	private boolean adjustForJoinedUser(String aJoinedUserID) {
		synchronized (this) {
		boolean lAdjusted = false;
		if (aJoinedUserID == null || aJoinedUserID.isEmpty()) {
			return lAdjusted;
		}
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
		long lNumRows = lPicpal.addUserToCurrentUsersList(aJoinedUserID);
		// A return of -1 counts as not adjusted; any other row count counts as adjusted.
		if(lNumRows != -1) {
			lAdjusted = true;
		}
		return lAdjusted;
		}
	}
	
	private boolean adjustForLeftUser(String aLeftUserID) {
		synchronized (this) {
		boolean lAdjusted = false;
		if (aLeftUserID == null || aLeftUserID.isEmpty()) {
			return lAdjusted;
		}
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
		// Only the current users list is changed; the stored left-members list is not touched
		// here.
		long lNumRows = lPicpal.removeUserFromCurrentUsersList(aLeftUserID);
		if(lNumRows != -1) {
			lAdjusted = true;
		}
		return lAdjusted;
		}
	}
	
	/**
	 * Method to check if the layout needs to be changed. 
	 * Some of the active members might have left the huddle, so they are removed
	 * and a layout change is broadcast if anything was adjusted
	 * @param aPayload is the payload against which whose members are being modified
	 */
	private void checkAndBroadcastLayoutChange(String aPayload) {
		Logger.d(TAG, "checkAndBroadcastLayoutChange()++");
		if(aPayload == null) {
			Logger.d(TAG, "checkAndBroadcastLayoutChange()--");
			return;
		}
		HuddleType lPicpalType = getPicpalType(aPayload);
		Logger.d(TAG, "lPicpalType: " + lPicpalType);
		// Other huddle types skip member adjustment and never broadcast.
		if(lPicpalType == HuddleType.PicpalTypeConvo) {
			//- We only care about convo
			boolean lShouldBroadcastLayoutChange = adjustMembers(aPayload);
			Logger.d(TAG, "lShouldBroadcastLayoutChange: " + lShouldBroadcastLayoutChange);
			// A layout change is broadcast only if at least the last left-user removal reported a
			// change.
			if(lShouldBroadcastLayoutChange){
				solmeraBroadcastUtils.broadcastLayoutChange(mContext, mCreatedHuddleUUID);
			}
			Logger.d(TAG, "checkAndBroadcastLayoutChange()--");
		}
	}
	
	private void addIndividualToCurrentUsers(solmeraPicpal aPicpal) {
		Logger.d(TAG, "addIndividualToCurrentUsers()++");
		if(aPicpal == null) {
			Logger.d(TAG, "addIndividualToCurrentUsers(): lPicpal is null");
			Logger.d(TAG, "addIndividualToCurrentUsers()--");
			return;
		}
		
		// Without invitee JSON no users are added.
		if(iInviteesJSONString != null) {

			Logger.d(TAG, "addIndividualToCurrentUsers: extracting userID out of inviteesJSONString");
			ArrayList<String> lUsersIDList = solmeraHuddleUtils.getPicpalInvitedUserIDs(iInviteesJSONString);

			if(lUsersIDList != null) {
				Logger.d(TAG, "StartHuddle: Adding userID to currentUsersOneByOne");
				for (String userID : lUsersIDList) {
					Logger.d(TAG, "StartHuddle: userID: "+ userID);
					// The row count from each add is ignored, so a failed add for one ID does not
					// stop the others.
					aPicpal.addUserToCurrentUsersList(userID);
				}
			}
		}
		Logger.d(TAG, "addIndividualToCurrentUsers()--");
		
		
	}
	
	/**
	 * Interface that must be implemented by the class that wishes to get updates from a huddle
	 *
	 */
	public interface HuddleListener {
		/**
		 * This is called when the image preview has arrived for a huddle which has just been created
		 * @param aDescription is the description of the invitee
		 * @param aBitmap is the preview image
		 */
		public void onPreviewReceived(String aDescription, Bitmap aBitmap);
		/**
		 * This is called when the user has received the request to send the image to the server
		 * @param aImageReceiverUserIDList is the list of user for whom the image needs to be sent
		 * @param aSnapViewHolderPosition is the position in the snapviewholder for which the image needs to be send
		 * @param aStartingIndexInSnapViewHolder is the index of the first user in the aUserIDList in the snapview holder
		 */
		public void onSendImageRequest(ArrayList<String> aImageReceiverUserIDList, int aSnapViewHolderPosition, int aStartingIndexInSnapViewHolder);
		/**
		 * This is cslled when an huddle is started
		 * @param aHuddleID is the unique ID of the huddle that was started
		 */
		public void onStartHuddle(String aHuddleID);
		/**
		 * This is cslled if there is an error from the server
		 * @param aErrorCode is the errorcode sent by the server as an error
		 * @param aErrorMessage is the description of the error sent by the server
		 */
		public void onServerErrorOccured(int aErrorCode, String aErrorMessage);
		/**
		 * This is called when the image that was requested has arrived
		 */
		public void onReceivedImage();
		/**
		 * This is called if there is is some error during processing
		 * @param aErrorMessage is the error that occured during processing
		 */
		public void onProcessErrorOccured(String aErrorMessage);
		/**
		 * This is called once a user joins an huddle with proper userid as well username
		 * @param aJoinedUserIDs is the list of the users who have joined the huddle
		 */
		public void onUserJoin(ArrayList<String> aJoinedUserIDs);
		/**
		 * This is called whenever an image is sent to the server
		 */
		public void sentImageSentToServer();
		/**
		 * This is called whenever a user decides to leave the huddle
		 */
		public void onLeaveHuddle();
		/**
		 * This si called whenver a user joins. So he can get updated number of onlineusers
		 * @param aUserCount is the updated usercount
		 */
		public void onJoinedHuddle(int aUserCount);
	}
	
	
	/**
	 * Timer event that carries a huddle ID and reports a fixed expiry time.
	 */
	public class HuddleTimerEvent implements solmeraEventsTimer.solmeraTimerEvent {

		private long iGraceTime;
		private String iHuddleID;
		public HuddleTimerEvent(String aHuddleID, long aGraceTime) {
			iGraceTime = aGraceTime;
			iHuddleID = aHuddleID;
		}
		@Override
		public long getExpiryTimeInUTC() {
			// aGraceTime is returned unchanged as the expiry time; no current time is added here.
			return iGraceTime;
		}
		public String getHuddleID() {
			return iHuddleID;
		}
	}
}
