package com.solmera.picpal.solmeraEngine;
import android.content.Context;
import android.os.Bundle;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine that turns picpal events into user notifications and reconciles member lists between a
 * server payload and the local database.
 */
public class solmeraPicpalEngine {
	private Context iContext;
	private solmeraProfile iUserProfile;
	
	/**
	 * Notifies the user that another participant added a preview image to a picpal. It returns
	 * without notifying if any ID is null, the participant is the current user, the picpal is not
	 * stored locally, or the participant is not in the picpal's user list.
	 */
	public void showPreviewNewImageNotification(String aPicpalID, String aParticipantID) {
		Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()++");
		
        if (aPicpalID == null || aParticipantID == null) {
            Logger.e("solmeraPicpalEngine", "lInvitedUsersList is null or empty. Return");
            Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
            return;
        }
    	
        // The user's own uploads never produce a notification.
        if(aParticipantID.equals(iUserProfile.getmUserID())) {
        	return;
        }
        
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null or empty. Return");
            Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
            return;
        }
        
		String lInvitedUsersList = lPicpal.getiUsersList();
        if (lInvitedUsersList == null || lInvitedUsersList.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "lInvitedUsersList is null or empty. Return");
            Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
            return;
        }
    	
    	Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID + " lInvitedUsersListString: " + lInvitedUsersList);

		HashMap<String, solmeraFacebookContact> lUsersList = solmeraHuddleUtils.getInvitedMembersContactData(lInvitedUsersList);
		if (null == lUsersList || true == lUsersList.isEmpty()) {
			Logger.e("solmeraPicpalEngine", "lUserList is either null. Return");
	        Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
	        return;
		}
		
		// Only participants present in the picpal's stored user list can be named in the message.
		solmeraFacebookContact lContact = lUsersList.get(aParticipantID);
		if (lContact == null) {
			Logger.e("solmeraPicpalEngine", "lContact is null");
			Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
			return;
		}
		
		String lMessage = null;
		String lSubject = lPicpal.getmSubject();
		
		// The subject only decides which string resource is used. Its text never appears in the
		// message.
		if(null == lSubject || lSubject.isEmpty()) {
			lMessage = lContact.getFirstNameToDisplay() + " " + 
				iContext.getResources().getString(R.string.gallery_new_preview_no_title_text);		
		}
		else {
			lMessage = lContact.getFirstNameToDisplay() + " " + iContext.getString(R.string.gallery_new_preview_with_title_text_one) 
					+ " " + iContext.getString(R.string.picpal);
		}		

		Logger.d("solmeraPicpalEngine", "lMessage: " + lMessage);
		
		Bundle lNotificationBundle = new Bundle();
		lNotificationBundle.putString("category", "INTERMEDIATE_CATEGORY");
		lNotificationBundle.putString("message", lMessage);

		// In the background a system notification is sent with the ID under "huddleId". In the
		// foreground a drop-down broadcast carries it under "shareid". Each receiver reads its own
		// key, so the two keys are not interchangeable.
		if (((PicpalApplication) iContext.getApplicationContext()).isAppInBackground() == true) {
			lNotificationBundle.putString("huddleId", aPicpalID);
			solmeraNotifyUtils.sendNotification(iContext, lNotificationBundle);
		} else {
			lNotificationBundle.putString("shareid", aPicpalID);
			solmeraBroadcastUtils.broadcastDropDownNotification(iContext, lNotificationBundle);
		}
		
        Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
	}
	
	/**
	 * Reconciles the picpal's current users with the left-members list from a server payload. It
	 * returns true only when the last removal attempted succeeded, because each call to
	 * adjustForLeftUser overwrites the result. Null inputs, a missing picpal or unparsable contact
	 * lists return false.
	 */
	public boolean adjustMembers(String aPayload) {
		synchronized (this) {
			Logger.d("solmeraPicpalEngine", "adjustMembers()++");
			boolean lShouldAdjustMembers = false;

            //Get picpal id from aPayload
	        if(aPayload == null) {
	            Logger.e("solmeraPicpalEngine", "adjustMembers: aPayload is null. Return");
	            return lShouldAdjustMembers;
	        }

            String lPicpalID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);
            if (lPicpalID == null) {
                Logger.e("solmeraPicpalEngine", "lPicpalID is null");
                return lShouldAdjustMembers;
            }

            Logger.d("solmeraPicpalEngine", "adjustMembers: aPayload: " + aPayload);

            //GET THE PICPAL FROM THE DATABASE
            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
            if (lPicpal == null) {
                Logger.e("solmeraPicpalEngine", "adjustMembers: lPicpal is null");
                return lShouldAdjustMembers;
            }

            //GET JOINED USERS FROM THE PAYLOAD AND THE DATABASE
            String lAlreadyJoinedMembersFromServerString = solmeraHuddleUtils.getAlreadyJoinedJSONString(aPayload);
            String lAlreadyJoinedMembersFromDatabaseString = lPicpal.getiUsersList();

            Logger.d("solmeraPicpalEngine", "adjustMembers: lAlreadyJoinedMembersFromServerString: " + lAlreadyJoinedMembersFromServerString +
                    " lAlreadyJoinedMembersFromDatabaseString: " + lAlreadyJoinedMembersFromDatabaseString);

            Logger.d("solmeraPicpalEngine", "adjustMembers: Extracting arraylist from string");
            HashMap<String, solmeraFacebookContact> lContactsFromDatabase = solmeraHuddleUtils.getInvitedMembersContactData(lAlreadyJoinedMembersFromDatabaseString);
            HashMap<String, solmeraFacebookContact> lContactsFromServer = solmeraHuddleUtils.getInvitedMembersContactData(lAlreadyJoinedMembersFromServerString);
            if (lContactsFromDatabase == null || lContactsFromServer == null) {
                Logger.e("solmeraPicpalEngine", "adjustMembers: lContactsFromDatabase or lContactsFromServer is null");
                return lShouldAdjustMembers;
            }

            //Only equal sized member lists are handled
            Logger.e("solmeraPicpalEngine", "adjustMembers: lContactsFromServer.size(): " + lContactsFromServer.size() + " lContactsFromDatabase.size(): " + lContactsFromDatabase.size());
            // Reconciliation proceeds only when the server and database joined lists have the same
            // number of members. Any difference returns false.
            if (lContactsFromServer.size() != lContactsFromDatabase.size()) {
                Logger.e("solmeraPicpalEngine", "adjustMembers: This case should not occur for now");
                return lShouldAdjustMembers;
            }

            HuddleJSONInfo.CommandType lCommandType = solmeraHuddleUtils.getCommand(aPayload);
            boolean lDoesContainProgressKey = solmeraHuddleUtils.doesPayloadContainKey(aPayload, HuddleJSONInfo.KEY_INPROGRESS);
            // -1 means the payload had no progress key. Only an explicit 0 (not in progress)
            // triggers the left-list expansion below.
            int lIsPicpalInProgress = -1;
            if (lDoesContainProgressKey) {
                Logger.d("solmeraPicpalEngine", "adjustMembers: Checking if Picpal in progress.");
                lIsPicpalInProgress = solmeraHuddleUtils.isPicpalInProgress(aPayload);
            }

            Logger.d("solmeraPicpalEngine", "adjustMembers: lDoesContainProgressKey: " + lDoesContainProgressKey + " lIsPicpalInProgress: " + lIsPicpalInProgress);

            String lAlreadyLeftMembersFromServerString = solmeraHuddleUtils.getAlreadyLeftUsersString(aPayload);
            String lAlreadyLeftMembersFromDatabaseString = lPicpal.getAlreadyLeftMembersList();

            Logger.d("solmeraPicpalEngine", "adjustMembers: lCommandType: " + lCommandType);
            Logger.d("solmeraPicpalEngine", "adjustMembers: lAlreadyLeftMembersFromDatabaseString: " + lAlreadyLeftMembersFromDatabaseString +
                    " lAlreadyLeftMembersFromDatabaseString: " + lAlreadyLeftMembersFromDatabaseString);

            try {
                JSONArray lLeftMembersArrayFromServer = null;
                // A null or empty left list from either side is treated as an empty array, so the
                // length comparison below still works.
                if (null == lAlreadyLeftMembersFromServerString || lAlreadyLeftMembersFromServerString.isEmpty()) {
                    lLeftMembersArrayFromServer = new JSONArray();
                } else {
                    lLeftMembersArrayFromServer = new JSONArray(lAlreadyLeftMembersFromServerString);
                }

                JSONArray lLeftMembersArrayFromDatabase = null;
                if (null == lAlreadyLeftMembersFromDatabaseString || lAlreadyLeftMembersFromDatabaseString.isEmpty()) {
                    lLeftMembersArrayFromDatabase = new JSONArray();
                } else {
                    lLeftMembersArrayFromDatabase = new JSONArray(lAlreadyLeftMembersFromDatabaseString);
                }

                //WORK IF COMMAND TYPE OF PAYLOAD IS HUDDLE_RESULT or THE PROGRESS KEY IS PRESENT AND PICPAL IS NOT IN PROGRESS
                //Members who neither sent an image nor are in the left list are added to the left members list
                if (lCommandType == HuddleJSONInfo.CommandType.HuddleCommandHuddleResult || (lDoesContainProgressKey && lIsPicpalInProgress == 0)) {
                    Logger.d("solmeraPicpalEngine", "adjustMembers: command type is huddle result");
                    String lImageSendersString = solmeraHuddleUtils.getImageSentMembers(aPayload);
                    Logger.d("solmeraPicpalEngine", "adjustMembers: lImageSendersString: " + lImageSendersString);

                    try {
                        // A parse failure here is caught just below, so the left list stays as
                        // received and processing continues.
                        JSONArray lImageSenderArray = new JSONArray(lImageSendersString);
                        for (String lUserID : lContactsFromServer.keySet()) {
                            Logger.d("solmeraPicpalEngine", "adjustMembers: lUserID: " + lUserID);
                            // Presence is tested by searching the array's JSON text for the quoted
                            // ID. Any string value equal to the ID counts as a match.
                            boolean lIsUserPresentInSendersList = lImageSenderArray.toString().contains("\"" + lUserID + "\"");
                            boolean lIsUserPresentInLeftList = lLeftMembersArrayFromServer.toString().contains("\"" + lUserID + "\"");
                            Logger.d("solmeraPicpalEngine", "adjustMembers: lIsUserPresentInSendersList: " + lIsUserPresentInSendersList +
                                    " lIsUserPresentInLeftList: " + lIsUserPresentInLeftList);
                            if (!(lIsUserPresentInSendersList || lIsUserPresentInLeftList)) {
                                solmeraFacebookContact lContact = lContactsFromServer.get(lUserID);
                                if (null == lContact) {
                                    Logger.e("solmeraPicpalEngine", "adjustMembers: lContact is null for UserID: " + lUserID);
                                    continue;
                                } else {
                                    JSONObject lUserObject = new JSONObject();
                                    // New entries use the same "mobile"/"name" shape that
                                    // getOwnerIDFromOwnerJSONString reads back below.
                                    lUserObject.put("mobile", lUserID);
                                    lUserObject.put("name", lContact.getiDisplayName());
                                    lLeftMembersArrayFromServer.put(lUserObject);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Logger.d("solmeraPicpalEngine", "adjustMembers: lLeftMembersArrayFromDatabase: " + lLeftMembersArrayFromDatabase + " lLeftMembersArrayFromServer: " + lLeftMembersArrayFromServer);
                // Only a difference in counts triggers removal. Equal counts skip the step even if
                // the members differ. With 2 left in the database and 3 from the server, the one
                // server entry not found in the database is removed from the current users.
                if (lLeftMembersArrayFromDatabase.length() != lLeftMembersArrayFromServer.length()) {
                    for (int lLeftMemberPosition = 0; lLeftMemberPosition < lLeftMembersArrayFromServer.length(); lLeftMemberPosition++) {
                        //GET THE OBJECT AN READ DATA OUT OF IT
                        String lOwnerString = lLeftMembersArrayFromServer.optString(lLeftMemberPosition);

                        //GET USERID FROM THE OWNERSTRING
                        String lLeftUserID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
                        if (null == lLeftUserID || lLeftUserID.isEmpty()) {
                            Logger.e("solmeraPicpalEngine", "adjustMembers: lLeftUserID is empty. Continue");
                            continue;
                        }

                        boolean lDatabaseContainUser = false;
                        // Linear scan of the database left list for each server entry. Entries
                        // with no owner ID are skipped and never match.
                        for (int lLeftMemberInDatabasePosition = 0; lLeftMemberInDatabasePosition < lLeftMembersArrayFromDatabase.length(); lLeftMemberInDatabasePosition++) {
                            lOwnerString = lLeftMembersArrayFromDatabase.optString(lLeftMemberInDatabasePosition);
                            String lLeftUserIDInDatabase = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
                            if (lLeftUserIDInDatabase == null || lLeftUserIDInDatabase.isEmpty()) {
                                Logger.e("solmeraPicpalEngine", "adjustMembers: lLeftUserID is empty. Continue");
                                continue;
                            }

                            if (lLeftUserIDInDatabase.equals(lLeftUserID) == true) {
                                Logger.d("solmeraPicpalEngine", "adjustMembers: lLeftUserID matches with lLeftUserIDInDatabase. Not udating");
                                lDatabaseContainUser = true;
                                break;
                            }
                        }

                        Logger.d("solmeraPicpalEngine", "adjustMembers: after calculation lDatabaseContainUser: " + lDatabaseContainUser);
                        if (false == lDatabaseContainUser) {
                            // Result is overwritten on every removal, not accumulated.
                            lShouldAdjustMembers = adjustForLeftUser(lPicpalID, lLeftUserID);
                        }
                    }
                } else {
                    Logger.d("solmeraPicpalEngine", "adjustMembers: left members sizes are same");
                }
            } catch (JSONException e) {
                // Any JSON error returns the value reached so far, which can be true if a removal
                // already succeeded.
                e.printStackTrace();
                return lShouldAdjustMembers;
            } catch (Exception e) {
                e.printStackTrace();
                return lShouldAdjustMembers;
            }

            return lShouldAdjustMembers;
        }
    }

    /**
     * Removes one user from the picpal's current users and returns true unless the removal reports
     * -1. It is called inside adjustMembers' lock on the same monitor, and Java monitors are
     * reentrant.
     */
    private boolean adjustForLeftUser(String aPicpalID, String aLeftUserID) {
        synchronized (this) {
            boolean lIsLeftUserRemoved = false;
            if(aPicpalID != null && aLeftUserID != null && !aLeftUserID.isEmpty()) {
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
                int lDeleteResult = lPicpal.removeUserFromCurrentUsersList(aLeftUserID);
                if (lDeleteResult != -1) {
                    lIsLeftUserRemoved = true;
                }
            }

            return lIsLeftUserRemoved;
        }
    }
    
    /**
     * Copies each invited user ID from the picpal's user list into its current-users list, one
     * call per ID. A null picpal, user list or ID list leaves it unchanged.
     */
    public void addIndividualToCurrentUsers(solmeraPicpal aPicpal) {
    	Logger.d("solmeraPicpalEngine", "addIndividualToCurrentUsers()++");
    	
    	if (aPicpal == null) {
			Logger.d("solmeraPicpalEngine", "addIndividualToCurrentUsers(): lPicpal is null");
			Logger.d("solmeraPicpalEngine", "addIndividualToCurrentUsers()--");
			return;
		}
		
		String inviteesJSONString = aPicpal.getiUsersList();
		if (inviteesJSONString != null) {
			Logger.d("solmeraPicpalEngine", "addIndividualToCurrentUsers: extracting userID out of inviteesJSONString");
			ArrayList<String> usersIDList = solmeraHuddleUtils.getPicpalInvitedUserIDs(inviteesJSONString);
			if (usersIDList != null) {
				Logger.d("solmeraPicpalEngine", "StartHuddle: Adding userID to currentUsersOneByOne");
				for (String userID : usersIDList) {
					Logger.d("solmeraPicpalEngine", "StartHuddle: userID: " + userID);
					aPicpal.addUserToCurrentUsersList(userID);
				}
			}
		}
		
		Logger.d("solmeraPicpalEngine", "addIndividualToCurrentUsers()--");
    }
}
