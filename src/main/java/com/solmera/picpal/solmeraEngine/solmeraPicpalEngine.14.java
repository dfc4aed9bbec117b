package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps iHttpEngine calls and turns their (error, response string) callbacks into typed listener
 * callbacks. Every listener argument may be null, and each result is then dropped.
 */
public class solmeraPicpalEngine {
    private solmeraHttpEngine iHttpEngine;
    private solmeraProfile iUserProfile;
    private Context iContext;

    /**
     * Check whether all parttipants preview files exists. If any of the files does not exist
     * return false
     *
     * @param aPicpalID: PicpalID for which files existence needs to be checked
     * @return true if all the particpants file media exists else false
     */
    public boolean doesAllPreviewFileExists(String aPicpalID) {
        // Serializes calls to this check on the same engine instance, so concurrent callers see
        // the member list and files one at a time.
        synchronized (this) {
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()++");
            // Starts false, so every early return below means "not all present". A null or empty
            // ID, an unknown picpal, an empty member list or no parsed user IDs all count as
            // missing files.
            boolean doesAllPreviewFileExists = false;
            if (aPicpalID == null || aPicpalID.isEmpty()) {
                Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: aPicpal is either null");
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                return doesAllPreviewFileExists;
            }
            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
            if (lPicpal == null) {
                Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: aPicpal is either null");
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                return doesAllPreviewFileExists;
            }
            // The ID stored on the loaded record is used for the file checks, not the caller's
            // argument.
            String lPicpalID = lPicpal.getmID();
            //Get the current members list from the picpal
            String iCurrentMembersList = lPicpal.getCurrentMembersList();
            if (null == lPicpalID || null == iCurrentMembersList || iCurrentMembersList.isEmpty()) {
                Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: iCurrentMembersList is either null or empty");
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                return doesAllPreviewFileExists;
            }
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: iCurrentMembersList: " + iCurrentMembersList);
            ArrayList<String> lUsersIDList = solmeraHuddleUtils.getPicpalInvitedUserIDs(iCurrentMembersList);
            if (lUsersIDList == null || lUsersIDList.isEmpty()) {
                Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: lUsersIDList is either null or empty");
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                return doesAllPreviewFileExists;
            }
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: Iterating through all userIDs for images");
            for (String lUserID : lUsersIDList) {
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: Checking for file with userID: " + lUserID);
                boolean lDoesParticipantFileExists = doesParticipantFileExists(lPicpalID, lUserID);
                boolean lDoesParticipantFileWithTextExists = doesParticipantFileWithTextExist(lPicpalID, lUserID);
                Logger.d("solmeraPicpalEngine", "lDoesParticipantFileExists: " + lDoesParticipantFileExists + " lDoesParticipantFileWithTextExists: " + lDoesParticipantFileWithTextExists);
                // A participant counts as present if either the plain file or the file with text
                // exists. The first participant with neither ends the loop with false, and later
                // participants are not checked.
                if (lDoesParticipantFileExists || lDoesParticipantFileWithTextExists) {
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: image file exists for userID: " + lUserID + " continue");
                } else {
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: user image does not exists");
                    return doesAllPreviewFileExists;
                }
            }
            // Reached only when the user list was non-empty and every participant had at least one
            // file.
            doesAllPreviewFileExists = true;
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
            return doesAllPreviewFileExists;
        }
    }

    /**
     * Api to send the list of facebook friends.
     *
     * @param aContactsList: ArrayList Of Facebook friends
     * @param aListener:     listener of type solmeraPicpalEngineCallbacks.OnFacebookFriendsSendListener
     */
    public void sendFacebookFriends(ArrayList<String> aContactsList, final solmeraPicpalEngineCallbacks.OnFacebookFriendsSendListener aListener) {
        Logger.d("solmeraPicpalEngine", "sendFacebookFriends()++");
        // An empty or null list sends nothing, and the listener is never called.
        if (aContactsList == null || aContactsList.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "sendFacebookFriends: aContactLIst is either null or empty. Return");
        } else {
            iHttpEngine.sendFacebookFriends(aContactsList, new solmeraHttpEngineCallbacks.OnFacebookFriendsSendListener() {
                @Override
                public void onFacebookFriendsListSent(String aError, String aResponse) {
                    // The server response is only logged. Success is reported as (null, true)
                    // regardless of its content.
                    if (aError != null) {
                        if (aListener != null) {
                            aListener.onFacebookFriendsListSent(aError, false);
                        }
                    } else {
                        Logger.d("solmeraPicpalEngine", "sendFacebookFriends: aResponse: " + aResponse);
                        if (aListener != null) {
                            aListener.onFacebookFriendsListSent(null, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Api to check for the invited users and send friend requests
     *
     * @param aInvitedUserArrayString: Invited user array in string
     */
    public void checkAndSendFriendRequest(String aInvitedUserArrayString) {
        Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest()++");
        if (aInvitedUserArrayString == null || aInvitedUserArrayString.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "aInvitedUserArrayString is either null or empty. Return");
            Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest()--");
            return;
        }
        // When offline this returns silently, without the exit log and with no requests sent.
        if (!solmeraNetworkUtils.checkInternetConnection(iContext)) {
            return;
        }
        ConcurrentHashMap<String, solmeraFacebookContact> lContacts = ((PicpalApplication) iContext.getApplicationContext()).getFacebookContacts();
        Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: aInvitedUserArrayString: " + aInvitedUserArrayString);
        try {
            JSONArray lUsersArray = new JSONArray(aInvitedUserArrayString);
            for (int lUsersPosition = 0; lUsersPosition < lUsersArray.length(); lUsersPosition++) {
                // optJSONObject yields null for entries that are not objects, so those entries are
                // skipped and do not abort the loop.
                JSONObject lUserObject = lUsersArray.optJSONObject(lUsersPosition);
                if (lUserObject == null) {
                    Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserObject is null for position: " + lUsersPosition + ". Continue");
                } else {
                    String lUserID = lUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserID: " + lUserID);
                    // optString returns an empty string when the key is absent, so the isEmpty
                    // test also catches entries without a user ID. The user's own ID is skipped so
                    // no request goes to oneself.
                    if (lUserID == null || lUserID.isEmpty() ||
                            lUserID.equals(iUserProfile.getmUserID())) {
                        Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserID is either null or empty or matches with this userID for position: " + lUsersPosition + ". Continue");
                    } else {
                        // Only users already in the application's Facebook contact map can get a
                        // request. Unknown IDs are logged and skipped.
                        solmeraFacebookContact lContact = lContacts.get(lUserID);
                        if (lContact == null) {
                            Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lContact is null");
                        } else {
                            String lUserStatus = lContact.getUserStatus();
                            Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserStatus: " + lUserStatus);
                            // A request is sent only when the cached status is exactly "invited"
                            // or "none". Any other value, or a null or empty one, skips the user.
                            if (lUserStatus == null || lUserStatus.isEmpty() ||
                                    !(lUserStatus.equals("invited")
                                            || lUserStatus.equals("none"))) {
                                Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserStatus is null or empty or other user status");
                            } else {
                                Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: Sending request for user with display name: " + lContact.getiDisplayName());
                                // No listener is passed, so the outcome of each request is
                                // ignored. A user ID listed twice with a qualifying status gets
                                // two requests.
                                sendFriendRequest(lUserID, null, null);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest()--");
    }

    /**
     * Api to get suggested friends
     *
     * @param aShouldStartSession: boolean whether to start a session
     * @param aListener
     */
    public void getSuggestedFriends(boolean aShouldStartSession, final solmeraPicpalEngineCallbacks.OnSuggestedFriendsListener aListener) {
        Logger.d("solmeraPicpalEngine", "getSuggestedFriends()++");
        iHttpEngine.getSuggestedFriends(4,
                1,
                aShouldStartSession,
                new solmeraHttpEngineCallbacks.OnSuggestedFriendsListener() {
                    @Override
                    public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                        // The response string is passed through unparsed. Parsing is left to the
                        // listener.
                        if (aError != null) {
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(aError, null);
                            }
                        } else {
                            Logger.d("solmeraPicpalEngine", "aResponse: " + aResponse);
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(null, aResponse);
                            }
                        }
                    }
                });
        Logger.d("solmeraPicpalEngine", "getSuggestedFriends()--");
    }

    /**
     * Api to set suggested friends status
     *
     * @param aUsersList
     * @param aShouldCheckForSentStatus
     * @param aListener
     */

    public void setSuggestedFriendsStatus(ArrayList<solmeraFacebookContact> aUsersList, final boolean aShouldCheckForSentStatus,
                                          final solmeraPicpalEngineCallbacks.OnSuggestedFriendsListener aListener) {
        Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus()++");
        Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus");
        // An empty or null list is reported through the listener as an error, unlike
        // sendFacebookFriends, which stays silent.
        if (aUsersList == null || aUsersList.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "setSuggestedFriendsStatus: Error in passed parameter");
            Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus()--");
            if (aListener != null) {
                aListener.onSuggestedFriendsAvailable("aUserlist null or empty", null);
            }
            return;

        }
        final ArrayList<solmeraFacebookContact> lFinalContactToSend = new ArrayList<>();
        // With the check on, only contacts with a non-null status other than "Sent" are kept. Null
        // contacts and contacts with a null status are dropped. If all are filtered out, the
        // request still goes out with an empty list.
        if (aShouldCheckForSentStatus) {
            for (int lUserPosition = 0; lUserPosition < aUsersList.size(); lUserPosition++) {
                solmeraFacebookContact lContact = aUsersList.get(lUserPosition);
                if (lContact == null) {
                    Logger.w("solmeraPicpalEngine", "lContact is null. continue");
                } else {
                    String lServerSentStatus = lContact.getContactShownSentStatus();
                    Logger.d("solmeraPicpalEngine", "lServerSentStatus: " + lServerSentStatus + " for user " + lContact.getiDisplayName());
                    if (lServerSentStatus != null && !lServerSentStatus.equals("Sent")) {
                        Logger.d("solmeraPicpalEngine", "Adding contact with display name " + lContact.getiDisplayName() + " to lFinalContactToSend");
                        lFinalContactToSend.add(lContact);
                    }
                }
            }
        }
        // With the check off, the caller's list is sent unchanged, including any null entries.
        iHttpEngine.setSuggestedFriendsStatus(aShouldCheckForSentStatus ? lFinalContactToSend : aUsersList,
                new solmeraHttpEngineCallbacks.OnSuggestedFriendsListener() {
                    @Override
                    public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                        if (aError != null) {
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(aError, null);
                            }
                        } else {
                            // Contacts are marked "Sent" and saved only after a successful
                            // response. A failed call leaves them unmarked, so a later call with
                            // the check on sends them again. With the check off nothing is marked.
                            if (aShouldCheckForSentStatus) {
                                for (solmeraFacebookContact lContact : lFinalContactToSend) {
                                    lContact.setContactShownSentStatus("Sent");
                                    lContact.save();
                                }
                            }
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(null, aResponse);
                            }
                            Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus: aResponse: " + aResponse);
                        }
                    }
                });
        Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus()--");

    }

    /**
     * Api to register mail account
     *
     * @param aEmail Email id of the user
     * @param aListener
     */
    public void registerMailAccount(String aEmail, String aDisplayName, final solmeraPicpalEngineCallbacks.OnMailRegistrationListener aListener) {
        Logger.d("solmeraPicpalEngine", "registerMailAccount()++");
        Logger.d("solmeraPicpalEngine", "aEmail: " + aEmail + " aDisplayName: " + aDisplayName);
        // Both arguments must be non-empty. Otherwise the listener gets "Argument is null" and no
        // request is made.
        if (aEmail == null || aDisplayName == null || aEmail.isEmpty() ||
                aDisplayName.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "aEmail or aDisplayName is either null or empty. Return");
            if (aListener != null) {
                aListener.onMailRegistrationComplete("Argument is null", null);
            }
            Logger.d("solmeraPicpalEngine", "registerMailAccount()--");
            return;
        }
        iHttpEngine.registerMailAccount(aEmail, aDisplayName,
                new solmeraHttpEngineCallbacks.OnMailRegistrationListener() {
                    @Override
                    public void onMailRegistrationComplete(String e, String aResponse) {
                        if (e != null) {
                            Logger.d("solmeraPicpalEngine", "aError: " + e);
                            if (aListener != null) {
                                aListener.onMailRegistrationComplete(e, null);
                            }
                        } else {
                            Logger.d("solmeraPicpalEngine", "aResponse: " + aResponse);
                            try {
                                // The response must be a JSON object. A body that fails to parse
                                // is reported to the listener as the error "JSONException" with a
                                // null object, never as a success.
                                JSONObject lResposeObject = new JSONObject(aResponse);
                                if (aListener != null) {
                                    aListener.onMailRegistrationComplete(null, lResposeObject);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                if (aListener != null) {
                                    aListener.onMailRegistrationComplete("JSONException", null);
                                }
                            }

                        }
                    }
                });
        Logger.d("solmeraPicpalEngine", "registerMailAccount()--");
    }

    /**
     * Api to request for mail pin
     *
     * @param aEmail    Email id of the user to which PIN need to be sent
     * @param aListener
     */
    public void requestRegisterPin(String aEmail, final solmeraPicpalEngineCallbacks.OnPinRequestListener aListener) {
        Logger.d("solmeraPicpalEngine", "requestRegisterPin()++");
        Logger.d("solmeraPicpalEngine", "requestRegisterPin: aEmail: " + aEmail);
        if (aEmail == null || aEmail.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "requestRegisterPin: aEmail is either null or empty. Return");
            if (aListener != null) {
                aListener.onPinRequestComplete("Argument is null", null);
            }
            Logger.d("solmeraPicpalEngine", "requestRegisterPin()--");
            return;
        }
        iHttpEngine.requestMailPin(aEmail, new solmeraHttpEngineCallbacks.OnPinRequestListener() {
            @Override
            public void onPinRequestComplete(String e, String aResponse) {
                if (e != null) {
                    Logger.d("solmeraPicpalEngine", "requestRegisterPin: aError: " + e);
                    if (aListener != null) {
                        aListener.onPinRequestComplete(e, null);
                    }
                } else {
                    Logger.d("solmeraPicpalEngine", "requestRegisterPin: aResponse: " + aResponse);
                    try {
                        // The same parse rule as registerMailAccount applies: a non-object body is
                        // reported as "JSONException".
                        JSONObject lResposeObject = new JSONObject(aResponse);
                        if (aListener != null) {
                            aListener.onPinRequestComplete(null, lResposeObject);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        if (aListener != null) {
                            aListener.onPinRequestComplete("JSONException", null);
                        }
                    }

                }

            }
        });
        Logger.d("solmeraPicpalEngine", "requestRegisterPin()--");
    }

    /**
     * Api to verify pin pin
     *
     * @param aUserID   User id of the user
     * @param aPin      pin to verify
     * @param aListener
     */
    public void verifyPin(String aUserID, String aPin, final solmeraPicpalEngineCallbacks.OnPinVerificationListener aListener) {
        Logger.d("solmeraPicpalEngine", "verifyPin()++");
        Logger.d("solmeraPicpalEngine", "verifyPin: aUserID: " + aUserID);
        // The user ID and the PIN must both be non-empty. The PIN is never written to the log,
        // only the user ID.
        if (aUserID == null || aUserID.isEmpty() || aPin == null || aPin.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "verifyPin: aUserID or aPin is either null or empty. Return");
            if (aListener != null) {
                aListener.onPinVerificationComplete("Argument is null", null);
            }
            Logger.d("solmeraPicpalEngine", "verifyPin()--");
            return;
        }
        iHttpEngine.verifyMailPin(aUserID, aPin, new solmeraHttpEngineCallbacks.OnPinVerificationListener() {
            @Override
            public void onPinVerificationComplete(String e, String aResponse) {
                if (e != null) {
                    Logger.d("solmeraPicpalEngine", "verifyPin: aError: " + e);
                    if (aListener != null) {
                        aListener.onPinVerificationComplete(e, null);
                    }
                } else {
                    Logger.d("solmeraPicpalEngine", "verifyPin: aResponse: " + aResponse);
                    try {
                        // Parse failures are reported as "JSONException" with a null object, so
                        // callers can tell them apart from server errors by the error string.
                        JSONObject lResposeObject = new JSONObject(aResponse);
                        if (aListener != null) {
                            aListener.onPinVerificationComplete(null, lResposeObject);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        if (aListener != null) {
                            aListener.onPinVerificationComplete("JSONException", null);
                        }
                    }

                }

            }
        });
        Logger.d("solmeraPicpalEngine", "verifyPin()--");
    }

}
