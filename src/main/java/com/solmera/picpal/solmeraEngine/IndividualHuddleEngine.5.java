package com.solmera.picpal.solmeraEngine;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one huddle, identified by mCreatedHuddleUUID, and turns the socket payloads for it into
 * database updates, uploads and broadcasts. Status strings written to the database include
 * "Pending", "Started", "Joined", "ImageSent", "Downloading", "ConvoDone" and "Done".
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener, MediaDownloadEngine
        .onCollageDownloadListener {

    private static String TAG = "IndividualHuddleEngine";
    public static enum HuddleType{
        HuddleTypeCandid,
        HuddleTypeMemories,
        PicpalTypeConvo,
    };
    private Context mContext;
    public String mCreatedHuddleUUID;
    public HuddleType mHuddleType;
    private HuddleEngine mHuddleEngine;
    /**
     * Static, so every instance compares against the same number.
     */
    private static String mUserPhoneNumber;
    private solmeraPicpalEngine iPicpalEngine;
    private int  iUsersCount;
    private HuddleTimerEvent iHuddleTimerEvent;
    private ArrayList<String> mMemebersUserIDList;
    private boolean mIsUsersListParsingDone = false;
    private ArrayList<solmeraFacebookContact> iMembersFacebookContactList;
    private long mDateReceived = 0;
    private long iLastUpdatedEpoch = 0;
    private long iOrderByEpoch = 0;
    private long mEndEpoch = 0;
    private long mGraceEpoch = 0;
    private String iOwnersJSONString;
    private String iInviteesJSONString;
    private long iRoomLockEpoch = 0;
    private String iHuddleNotificationMessage;
    /**
     * Stays "Pending" until a Start or Join command sets another status.
     */
    private String mHuddleStatus = "Pending";
    private byte[] iFinalImageData;
    private JSONObject iTextInfo = null;
    private JSONArray iHuddleTextInfo;
    private String mHuddleSubject;
    /**
     * Stays at 1 until a Start payload supplies the position.
     */
    private int iUserPosition = 1;
    private String iServerStatusMessage;
    private String iPicpalDescription;
    private String iImageSentMembersString = null;
    private String iAlreadyLeftMembersString;
    private boolean iHasUserJoined = false;
    private String iPreviewInfoString = null;
    SocketConnectionService mService;

    /**
     * Entry point for every socket payload. Nothing happens if the payload is null, if no huddle
     * ID is set yet, or if the payload's huddle ID differs from mCreatedHuddleUUID. A few branches
     * return early and so skip the closing log line.
     */
    private void parsePayload(String aPayload){
        Logger.d(TAG, "parsePayload() ++");
        if ( aPayload == null) {
            Logger.e(TAG, "String callback is null");
            return;
        }
        if (mCreatedHuddleUUID == null){
            Logger.e(TAG , "mCreatedHuddleID is null. Return");
            return;
        }

        String receivedHuddleID = getPayloadHuddleID(aPayload);

        // The ID check is an exact, case-sensitive string match. Payloads for other huddles are
        // dropped without logging an error, because every instance receives every payload.
        if (receivedHuddleID == null || !mCreatedHuddleUUID.equals(receivedHuddleID)) {
            Logger.d(TAG, "parsePayload() --");
            return;
        }
        Logger.d(TAG, "Received huddle ID is equal to current running huddle ID");

        HuddleJSONInfo.CommandType command = getCommand(aPayload);
        Logger.d(TAG, "socketStringCallbackReceived() called with command " + command);
        switch (command) {
            case HuddleCommandStart:
                Logger.d(TAG , "HuddleCommandStart ++");
                iMembersFacebookContactList = getInvitedFacebookUsersContactData(aPayload);
                // All three epochs start from the same server time. Later commands move them
                // apart: JoinResult and Reminder change only mDateReceived, and Dismiss changes
                // only iOrderByEpoch.
                iLastUpdatedEpoch = iOrderByEpoch = mDateReceived = getCurrentEpoch(aPayload);
                Logger.d(TAG , "mDateReceived is " + mDateReceived);
                mEndEpoch = getTimeOutEpoch(aPayload);
                mGraceEpoch = getGraceEpoch(aPayload);
                iRoomLockEpoch = getHuddleLockTime(aPayload);
                iHuddleNotificationMessage = getNotificationMessage(aPayload);
                Logger.d(TAG , "GraceEpoch is " + mGraceEpoch);
                iOwnersJSONString = getCreatorJSONString(aPayload);
                iInviteesJSONString = getUserIDsJSONString(aPayload);
                try {
                    // Rebuilds the invitee JSON with the owner at index 0, followed by the
                    // invitees in server order. If parsing fails, iInviteesJSONString keeps the
                    // raw server string, because the assignment below is never reached.
                    JSONArray lAlreadyJoinedUserArray = new JSONArray();
                    JSONArray lUserIDsArray = new JSONArray(iInviteesJSONString);
                    JSONObject lOwnerObject = new JSONObject(iOwnersJSONString);
                    lAlreadyJoinedUserArray.put(lOwnerObject);
                    for ( int lInvitedMembersPosition = 0 ; lInvitedMembersPosition < lUserIDsArray.length() ; lInvitedMembersPosition++ ) {
                        JSONObject lInvitedMemberObject = lUserIDsArray.getJSONObject(lInvitedMembersPosition);
                        lAlreadyJoinedUserArray.put(lInvitedMemberObject);
                    }
                    iInviteesJSONString = lAlreadyJoinedUserArray.toString();
                    Logger.d(TAG, "lUserIDsArray of command start: " + iInviteesJSONString.toString());
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                // Clears both sent flags, so the checks that follow treat the image and text as
                // not yet delivered for this huddle.
                solmeraPicpal.setImageSent(mCreatedHuddleUUID , false);
                solmeraPicpal.setIsTextSent(mCreatedHuddleUUID , false);
                iPicpalDescription = createDescription();
                Logger.d(TAG , "iOwnerJSONString :" + iOwnersJSONString);
                Logger.d(TAG , "iInviteesJSONString is " + iInviteesJSONString);
                // The timer event has to exist before it is handed to the engine.
                createHuddleTimerEvent();
                mHuddleEngine.addHuddleTimerEventToEngine(iHuddleTimerEvent);
                solmeraFacebookContact ownerID = getCreatorID(aPayload);
                if ( ownerID != null ) {
                    Logger.d(TAG, "Adding owner contact data");
                    // The owner goes at the end of the contact list here, while it is first in the
                    // invitee JSON above.
                    iMembersFacebookContactList.add(ownerID);
                }
                mHuddleType = getPicpalType(aPayload);
                Logger.d(TAG, "Huddle is created by user. Joining huddle with ID " + mCreatedHuddleUUID);
                joinHuddle();
                sendStartHuddleRequest(aPayload);

                mHuddleStatus = "Started";
                iServerStatusMessage = parseStatusText(aPayload);
                saveHuddleInDatabase(mHuddleStatus);
                iUsersCount = getUsersCount(aPayload);
                iUserPosition = getUserPosition(aPayload);
                Logger.d(TAG , "iUserPosition is " + iUserPosition);
                solmeraPicpal.setUserPosition(mCreatedHuddleUUID , iUserPosition);
                Logger.d(TAG, "iUsersCount: " + iUsersCount);
                saveUsersCountInDatabase(iUsersCount);
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                if ( ownerID.getUserID().equals(mUserPhoneNumber)) {
                    Logger.d(TAG, "Picpal is of user. Marking as read");
                    if ( lPicpal != null ) {
                        Logger.d(TAG, "Marking Huddle as read");
                        lPicpal.setiIsMine(true);
                        lPicpal.save();
                    }
                }

                addIndividualToCurrentUsers(lPicpal);
                mHuddleSubject = getSubject(aPayload);
                solmeraBroadcastUtils.broadcastIncompleteHuddle(mContext , this);

                Logger.d(TAG , "HuddleCommandStart --");
                break;
            case HuddleCommandJoinResult:
                iHasUserJoined = true;
                // The join result is sent before mDateReceived is refreshed from this payload.
                sendHuddleJoinResult(getRoomLockRemaingTime(aPayload));
                mDateReceived = getCurrentEpoch(aPayload);

                mHuddleStatus = "Joined";
                saveHuddleInDatabase(mHuddleStatus);
                solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                break;
            case HuddleCommandJoinInfo:
                iHasUserJoined = true;

                getCurrentEpoch(aPayload);
                    iMembersFacebookContactList = getInvitedUsersContactData(aPayload);
                    iImageSentMembersString = getImageSentMembers(aPayload);
                    mHuddleStatus = "Joined";

                    // The flag turns true only once mMemebersUserIDList is non-empty. A null or
                    // empty list leaves it false, so this check runs again on the next JoinInfo.
                    if ( !mIsUsersListParsingDone) {
                        Logger.d(TAG , "Not parsed for members list. Parsing now");
                        if ( mMemebersUserIDList != null && !mMemebersUserIDList.isEmpty() ) {
                            mIsUsersListParsingDone = true;
                        }
                    }

                iOwnersJSONString = getCreatorJSONString(aPayload);
                // Replaces the owner-first invitee string built at Start with the server's
                // already-joined list.
                iInviteesJSONString = getAlreadyJoinedJSONString(aPayload);

                sendUserJoinResult(getFinalMembers(aPayload));
                solmeraPicpal.setIsMine(mCreatedHuddleUUID , true);

                iServerStatusMessage = parseStatusText(aPayload);
                iPicpalDescription = createDescription();
                Logger.d(TAG , "Saving picpal Description in database: " + iPicpalDescription);
                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);

                // If the server reports that everything arrived, both items are marked sent.
                // Otherwise whatever is still pending is resent. The same rule is applied after
                // SendImage, TextInfo and Dismiss.
                if (hasUserSentAllDataToServer(aPayload)){
                    markImageAndTextSentToServer();
                }else{
                    checkAndSendImageData();
                }

                    iPreviewInfoString = getPreviewInfoFromPayload(aPayload);
                    saveHuddleInDatabase(null);
                solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                checkAndBroadcastLayoutChange(aPayload);
                break;
            case HuddleCommandSendImage:
                getCurrentEpoch(aPayload);

                mHuddleSubject = getSubject(aPayload);
                sendImageRequest(getFinalMembers(aPayload) , getUserPosition(aPayload) , (getTimeDifference(aPayload)));

                iServerStatusMessage = parseStatusText(aPayload);

                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);
                    iPreviewInfoString = getPreviewInfoFromPayload(aPayload);
                    saveHuddleInDatabase(null);
                    Logger.d(TAG , "Checking if image sent or not");
                    if (hasUserSentAllDataToServer(aPayload)){
                        markImageAndTextSentToServer();
                    }else{
                        checkAndSendImageData();
                    }

                checkAndBroadcastLayoutChange(aPayload);
                break;
            case HuddleCommandStatus:
                final String lPayload = aPayload;
                // Checked on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                        int lRetakeCount = solmeraPicpal.getRetakeCount(mCreatedHuddleUUID);
                        // The server echoes an image ID. The upload only counts as accepted when
                        // that ID equals the local retake count in the same string form. A null or
                        // different ID leads to a resend through checkAndSendImageData.
                        String lRetakeCountString = solmeraGenericUtils.intTo32ByteString(lRetakeCount);
                        Logger.d(TAG , "lRetakeCountString3: " + lRetakeCountString);
                        String lResponseCountFromServer = getImageIDFromPayload(lPayload);
                        Logger.d(TAG , "lRetakeCountString: " + lRetakeCountString + " lResponseCountFromServer: " + lResponseCountFromServer);
                        if ( ( lResponseCountFromServer != null ) && lResponseCountFromServer.equals(lRetakeCountString)){
                            Logger.d(TAG , "Received imageID matches. Deleting temp file");
                            mHuddleStatus = "ImageSent";
                            saveHuddleInDatabase(mHuddleStatus);
                            // The image bytes are released once the server has acknowledged them.
                            iFinalImageData = null;
                            solmeraPicpal.setImageSent(mCreatedHuddleUUID , true);
                            iPicpalEngine.checkAndShowAppRatingDialog();
                            iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
                            // Text is sent only after the image is accepted, only while the huddle
                            // is not dismissed, and only if text is waiting and not yet marked
                            // sent. This keeps the image ahead of the text.
                            if ( !checkIfDismissed() && iTextInfo != null && !solmeraPicpal.isTextSent(mCreatedHuddleUUID) ){
                                mService.sendHuddleInfo(iTextInfo);
                            }
                            solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                        }else{
                            Logger.e(TAG , "Either lResponsecount is null or not matching. Return");
                            checkAndSendImageData();
                        }
                    }
                });
                break;

            case HuddleCommandTextResult:
                Logger.d(TAG, "Result for sending text received. Updating in database");
                solmeraPicpal.setIsTextSent(mCreatedHuddleUUID , true);
                break;

            case HuddleCommandHuddleResult:
                Logger.d(TAG , "Final collage image received");
                iHasUserJoined = true;

                // On a result, only a convo broadcasts a layout change.
                if (mHuddleType == HuddleType.PicpalTypeConvo) {
                    checkAndBroadcastLayoutChange(aPayload);
                }

                solmeraPicpal.setiPicpalCompletedEpoch(mCreatedHuddleUUID, getCurrentEpoch(aPayload));
                // Get text info from final result
                JSONArray lHuddleTextInfo = getTextArray(aPayload);
                if ( lHuddleTextInfo != null ) {
                    Logger.d(TAG , "lHuddleTextInfo is not null. Adding to main Text info " + lHuddleTextInfo);
                    if ( iHuddleTextInfo != null ) {
                        Logger.d(TAG , "iHuddleTextInfo is not null. Destroying");
                        iHuddleTextInfo = null;
                    }
                    iHuddleTextInfo = lHuddleTextInfo;
                    Logger.d(TAG , "iHuddleTextInfo is " + iHuddleTextInfo);
                }

                lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                iInviteesJSONString = getAlreadyJoinedJSONString(aPayload);
                iImageSentMembersString = getImageSentMembers(aPayload);
                Logger.d(TAG , "HuddleCommandHuddleResult: iImageSentMembersString: " + iImageSentMembersString);
                ArrayList<String>
                        lImageSentMembersUserIDsList = solmeraHuddleUtils.convertJSONArrayToArrayList(iImageSentMembersString);
                Logger.d(TAG , "HuddleCommandHuddleResult: iInviteesJSONString: " + iInviteesJSONString);
                ArrayList
                        <String> lAlreadyJoinedMembersUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(iInviteesJSONString);
                LinkedHashMap<String , solmeraFacebookContact>
                        lAlreadyJoinedMembersDataList = solmeraHuddleUtils.getOrderedInvitedMembersContactData(iInviteesJSONString);

                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);
                Logger.d(TAG , "HuddleCommandHuddleResult: iAlreadyLeftMembersString: " + iAlreadyLeftMembersString);
                ArrayList
                        <String> lAlreadyLeftMembersUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(iAlreadyLeftMembersString);

                // Joined members who sent no image and are not already in the left list are
                // appended to it as {KEY_MOBILE, KEY_NAME}. Example: joined [A, B, C], image sent
                // [A], left [B] gives C appended. This runs only when both the joined and the
                // image-sent lists are non-empty.
                if ( lAlreadyJoinedMembersUserIDsList != null && !lAlreadyJoinedMembersUserIDsList.isEmpty() &&
                        lImageSentMembersUserIDsList != null && !lImageSentMembersUserIDsList.isEmpty() ) {
                    try {
                        Logger.d(TAG , "HuddleCommandHuddleResult: Trying to insert not image sent users to left members");
                        JSONArray lLeftUsersArray = new JSONArray(iAlreadyLeftMembersString);
                        for ( String lUserID : lAlreadyJoinedMembersUserIDsList ) {
                            if ( !lImageSentMembersUserIDsList.contains(lUserID) &&
                                    !lAlreadyLeftMembersUserIDsList.contains(lUserID) ) {
                                Logger.d(TAG , "HuddleCommandHuddleResult: User did not send image " +
                                        "and not included in left users, adding");
                                solmeraFacebookContact lContactToAdd = lAlreadyJoinedMembersDataList.get(lUserID);
                                if ( lContactToAdd != null ) {
                                    Logger.d(TAG , "HuddleCommandHuddleResult: Adding user " + lContactToAdd
                                            .getiDisplayName() + " to left users list");
                                    JSONObject lObjectToAdd = new JSONObject();
                                    lObjectToAdd.put(HuddleJSONInfo.KEY_MOBILE , lContactToAdd.getUserID());
                                    lObjectToAdd.put(HuddleJSONInfo.KEY_NAME , lContactToAdd.getiDisplayName());
                                    lLeftUsersArray.put(lObjectToAdd);
                                }
                            }
                        }
                        // Reached only if the whole loop succeeds. On any exception,
                        // iAlreadyLeftMembersString keeps the payload's value.
                        iAlreadyLeftMembersString = lLeftUsersArray.toString();
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                try {
                    JSONArray lImageSentMembersArray = new JSONArray(iImageSentMembersString);
                    if ( lAlreadyJoinedMembersUserIDsList.size() == lImageSentMembersArray.length() ) {
                        Logger.d(TAG , "All users sent there picture. No need to check for left members");
                    } else {
                        // Not all users send there picture before completion
                        Logger.d(TAG , "Checking for left user position");
                    }
                } catch ( JSONException e ) {
                    Logger.d(TAG , "JSONException while ");
                    e.printStackTrace();
                } catch( Exception e ) {
                    e.printStackTrace();
                }

                if (lPicpal != null){
                    if ( lHuddleTextInfo != null ) {
                        if ( lPicpal.isOfTypeMemories() ) {
                            Logger.d(TAG , "lPicpal is not null. Getting user text info");
                            solmeraPicpal.setTextInfo(mCreatedHuddleUUID , lHuddleTextInfo.toString());
                            iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);
                        }
                    }
                }
                Logger.d(TAG , "Saving description of collage");
                StringBuilder lDescriptionBuilder = new StringBuilder();
                iPicpalDescription = createDescription();
                Logger.d(TAG , "Saving picpal Description in database: " + iPicpalDescription);
                solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                Logger.d(TAG , "Destroying invitees string and owner string since not required");
                // Cleared only after every use above in this case. Reminder or Start fill them
                // again.
                iInviteesJSONString = null;
                iOwnersJSONString = null;
                // The final count from the result replaces the count saved at Start or Reminder.
                iUsersCount = getFinalUsersCount(aPayload);
                Logger.d(TAG , "Final Uses count is " + iUsersCount);

                //Updating image size in Database
                Point  lImageSize = getCollageSizeFromPayload(aPayload);
                solmeraPicpal.setImageSize(mCreatedHuddleUUID , lImageSize);

                saveUsersCountInDatabase(iUsersCount);
                iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
                // Once the result has arrived, nothing is left to upload.
                setImageAndTextSentAsTrue();

                if ( !solmeraPicpal.isPreviewReceived(mCreatedHuddleUUID) ) {
                    Logger.d(TAG , "Updating as preview received for this user");
                    solmeraPicpal.setIsPreviewReceived(mCreatedHuddleUUID , true);
                }

                // This is a return, not a break. When the file with text already exists,
                // everything below is skipped, including the status change and the preview hashes.
                if (iPicpalEngine.doesPicpalFileWithTextExist(mContext , mCreatedHuddleUUID)){
                    Logger.w(TAG , "huddle result Picpal File with text exists. Not downloading again");
                    return;
                }
                String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(mCreatedHuddleUUID);
                // A memories huddle whose image file already exists is completed here without a
                // download. The timer event is removed before the huddle leaves the engine's map,
                // which is the last step.
                if ( lPicpalImagePath != null && !lPicpalImagePath.isEmpty() &&
                        mHuddleType == HuddleType.HuddleTypeMemories ) {
                    Logger.w(TAG , "lPicpalImagePath exists. Return");
                    Logger.w(TAG , "lPicpalImagePath: " + lPicpalImagePath);
                    saveHuddleInDatabase("Done");
                    solmeraPicpal.setiIsFinalPicpalDownloaded(mCreatedHuddleUUID , true);
                    setImageAndTextSentAsTrue();
                    iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
                    mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);
                    solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                    iPicpalEngine.deletePreviewImages(mCreatedHuddleUUID);
                    mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);
                    return;
                }
                // The preview hashes are stored before the status changes, so memories and convos
                // both get them.
                String lPreviewInfoString = getPreviewInfoFromPayload(aPayload);
                if ( lPreviewInfoString != null ) {
                    Logger.d(TAG , "HuddleResult: lPreviewInfoString: " + lPreviewInfoString);
                    solmeraPicpal.setUsersImageHashesList(mCreatedHuddleUUID , lPreviewInfoString);
                }

                // A memories huddle waits for its download, which the delayed check below handles.
                // Any other type is finished at once and broadcast.
                if (mHuddleType == HuddleType.HuddleTypeMemories) {
                    mHuddleStatus = "Downloading";
                    saveHuddleInDatabase(mHuddleStatus);
                }else{
                    mHuddleStatus = "ConvoDone";
                    saveHuddleInDatabase(mHuddleStatus);
                    sendHuddleResultBroadcast();
                    solmeraPicpal lPicpalToUpdate = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                    // Convo of another owner: leave it if this user sent no picture
                    if ( lPicpalToUpdate != null && lPicpalToUpdate.isOfTypeConvo() &&
                            lImageSentMembersUserIDsList != null) {
                      String lOwnerString = lPicpalToUpdate.getiOwner();
                      Logger.d(TAG , "HuddleCommandHuddleResult: lOwnerString: " + lOwnerString);
                      if ( lOwnerString == null ) {
                          Logger.e(TAG , "HuddleCommandHuddleResult: lOwnerString is null. Return");
                          return;
                      }
                      String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
                      Logger.d(TAG , "HuddleCommandHuddleResult: lOwnerID: " + lOwnerID);
                      if ( lOwnerID == null ||
                              lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                          Logger.e(TAG , "HuddleCommandHuddleResult: lOwnerID is null or of this " +
                                  "user. Return");
                          return;
                      }
                      solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);
                      Logger.d(TAG , "HuddleCommandHuddleResult: lContact: " + lContact);
                      boolean lHasUserSentImage = lImageSentMembersUserIDsList.contains(iPicpalEngine.getProfileUser().getmUserID());
                      Logger.d(TAG , "HuddleCommandHuddleResult: lHasUserSentImage: " + lHasUserSentImage);
                      if ( ( lContact == null || lContact.getUserStatus() == null ||
                              !lContact.getUserStatus().equals("both") ) && !lHasUserSentImage ) {
                          Logger.d(TAG , "HuddleCommandHuddleResult: User didn't send picture. Deleting");
                          leaveHuddle();
                          mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);
                          lPicpalToUpdate.setmStatus("HuddleDismissed");
                          solmeraBroadcastUtils .broadcastRemoveShare(mContext , mCreatedHuddleUUID);
                          return;
                      }
                    }
                  }
                if ( mHuddleType == HuddleType.HuddleTypeMemories ) {
                    // The no-argument Handler binds to the calling thread's Looper and throws if
                    // that thread has none. 10000 ms is the 10-second wait before checking for the
                    // downloaded file.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Logger.d(TAG, "coming after 10 second");
                                    // The ID is read when the Runnable runs, not when it is
                                    // posted, so it is checked again here. If the file is present,
                                    // completion starts; otherwise the HTTP retry starts.
                                    if (mCreatedHuddleUUID != null){
                                        Logger.d(TAG , "PicpalID is not null. checking if File exists");
                                        String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(mCreatedHuddleUUID);
                                        if ( lPicpalImagePath != null && !lPicpalImagePath.isEmpty()){
                                            Logger.d(TAG , "lPicpalImage exists. Return");
                                            startPicpalCompleteProcedure(mCreatedHuddleUUID, lPicpalImagePath , false);
                                        }else{
                                            startHTTPRetry();
                                        }
                                    }

                                }
                            },
                            10000);
                }

                break;
            case HuddleError:
                Logger.e(TAG , "Error occured in Huddle");
                Logger.w(TAG, "Some error occured in Current Huddle with huddleID " + mCreatedHuddleUUID);
                String errorMessage = getErrorMessage(aPayload);
                Logger.e(TAG, "Error message : " + errorMessage);
                int errorNumber = getErrorNumber(aPayload);
                Logger.e(TAG , "Error number :" + errorNumber);
                // Error numbers are grouped by action. The first group drops the huddle, deletes
                // its picpal and broadcasts the server message. The second group resends the
                // image. 10001 falls back to an HTTP download. Any other number is only logged.
                switch(errorNumber){
                    case 7001:
                    case 7002:
                    case 10010:
                    case 10020:
                    case 25001:
                    case 25003:
                        Logger.d(TAG , "Alerting engine to remove from list and delete file");
                        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);
                        iPicpalEngine.deletePicpal(mContext ,mCreatedHuddleUUID);
                        Logger.d(TAG , "Broadcasting server error");
                        mHuddleEngine.broadcastHuddleDownloadMessage(errorMessage, mCreatedHuddleUUID , null , iUsersCount);
                        break;
                    case 9001:
                    case 25002:
                        Logger.d(TAG, "Error code is 9001 or 25002. Resending image");
                        checkAndSendImageData();
                        break;
                    case 10001:
                        Logger.w(TAG, "Picpal is done. But failed to get from server. Downloading from HTTP");
                        // A convo skips the HTTP download and returns straight out of
                        // parsePayload. Other types break out of the inner switch.
                        if ( mHuddleType != HuddleType.PicpalTypeConvo ) {
                            iPicpalEngine.getPicpalImage(mCreatedHuddleUUID, new solmeraPicpalEngineCallbacks
                                    .OnMediaDownloadListener() {
                                @Override
                                public void onMediaDownloadComplete(String aError, String aShareID,
                                                                    String aSavedPath) {
                                    // The callback acts only when there is no error, the share ID
                                    // is this huddle's, and a non-empty path was saved.
                                    if ( aError == null && aShareID.equals(mCreatedHuddleUUID) && ( aSavedPath != null && !aSavedPath.isEmpty() ) ) {

                                        Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                                        // A null resolution is taken to mean the file is not on
                                        // disk. In that case nothing is marked done.
                                        if ( lFileResolution == null ) {
                                            Logger.d(TAG , "File does'n't exists after saving. Return ");
                                            return;
                                        }
                                        solmeraPicpal.setImageSize(mCreatedHuddleUUID, lFileResolution);

                                        saveHuddleInDatabase("Done");
                                        solmeraPicpal.setiIsFinalPicpalDownloaded(mCreatedHuddleUUID, true);
                                        iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
                                        setImageAndTextSentAsTrue();

                                        sendHuddleResultBroadcast();
                                        mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);
                                        solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, mCreatedHuddleUUID);
                                        iPicpalEngine.deletePreviewImages(mCreatedHuddleUUID);
                                        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);
                                        Logger.d(TAG, "CompletionInfo: completion in IndividualHuddle engine");
                                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                                        if (lPicpal == null) {
                                            Logger.d(TAG, "CompletionInfo: lPicpal is null. Not showing notification");
                                            return;
                                        }
                                        String lStatus = lPicpal.getmStatus();
                                        Logger.d(TAG, "CompletionInfo: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " + lPicpal.isCompletionNotified());
                                        // Stops when the status is missing, or when the status is
                                        // "Done" and completion was already notified.
                                        if (lStatus == null || (lStatus.equals("Done") && lPicpal.isCompletionNotified())) {
                                            return;
                                        }
                                        Logger.d(TAG, "Showing notification for completion in shared image");
                                        }
                                    }
                                });
                            break;
                        }
                        return;
                    default:
                        break;
                }
                break;


            case HuddleCommandUpdate:

                Logger.d(TAG , "command received about update collage");

                break;

            case HuddleCommandResultStart:

                Logger.d(TAG , "command received about process start");
                // Set only in memory. The database status does not change here. The two messages
                // are broadcast in this order.
                mHuddleStatus = "HuddleResultStart";

                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext , mCreatedHuddleUUID ,
                        mContext.getResources().getString(R.string.processing_picpal_start));
                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext , mCreatedHuddleUUID ,
                        mContext.getResources().getString(R.string.picpal_in_progress));

                break;

            case HuddleCommandResultEnd:

                Logger.d(TAG , "command received about process end");

                // Set only in memory, as for HuddleResultStart.
                mHuddleStatus = "HuddleResultEnd";

                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID,
                        mContext.getResources().getString(R.string.processing_picpal_end));

                break;

            case HuddleCommandTextInfo:
                iHasUserJoined = true;
                Logger.d(TAG , "command received about text info");
                Logger.d(TAG , "getting texts from payload");
                lHuddleTextInfo = getTextArray(aPayload);
                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);
                if ( lHuddleTextInfo != null ) {
                    Logger.d(TAG , "Iterating throught text info for user info");
                    try {
                        // Check if logged in user has a text in object
                        for ( int lTextInfoPosition = 0 ; lTextInfoPosition <
                                lHuddleTextInfo.length() ; lTextInfoPosition++ ) {
                            JSONObject lTextObject = lHuddleTextInfo.getJSONObject
                                    (lTextInfoPosition);
                            String lUserID = lTextObject.getString(HuddleJSONInfo
                                    .KEY_HUDDLE_TEXT_USER);
                            if ( lUserID != null && lUserID.equals(mUserPhoneNumber) ) {
                                Logger.d(TAG , "User Text is present in text info. Marking as sent");
                                solmeraPicpal.setIsTextSent(mCreatedHuddleUUID , true);
                                break;
                            }
                        }
                        // Save text info
                        solmeraPicpal.setTextInfo(mCreatedHuddleUUID , lHuddleTextInfo.toString());

                        if (hasUserSentAllDataToServer(aPayload)){
                            markImageAndTextSentToServer();
                        }else{
                            checkAndSendImageData();
                        }

                    } catch ( JSONException e ) {
                        Logger.e(TAG , "JSONException while iterating through text");
                        e.printStackTrace();
                    } catch( Exception e ) {
                        Logger.e(TAG, "Generic exception occured");
                        e.printStackTrace();
                    }
                    Logger.d(TAG , "lHuddleTextInfo is not null. Adding to main Text info " + lHuddleTextInfo);
                    if ( iHuddleTextInfo != null ) {
                        Logger.d(TAG , "iHuddleTextInfo is not null. Destroying");
                        iHuddleTextInfo = null;
                    }
                    iHuddleTextInfo = lHuddleTextInfo;
                    Logger.d(TAG , "iHuddleTextInfo is " + iHuddleTextInfo);
                }
                iServerStatusMessage = parseStatusText(aPayload);
                iImageSentMembersString = getImageSentMembers(aPayload);
                if ( iServerStatusMessage != null ) {
                    Logger.d(TAG , "Server message " + iServerStatusMessage);
                    solmeraBroadcastUtils.broadcastStatusTextMessage(mContext , mCreatedHuddleUUID ,
                            iServerStatusMessage);
                }
                    saveHuddleInDatabase(null);
                solmeraBroadcastUtils.broadcastTextInfo(mContext ,mCreatedHuddleUUID , lHuddleTextInfo.toString());
                Logger.d(TAG , "Destroying lHuddleTextInfo");
                break;
            case HuddleCommandDismissHuddle:
                iHasUserJoined = true;
                Logger.d(TAG , "Message about user dismiss");
                String statusText = parseStatusText(aPayload);
                long lDate = getCurrentEpoch(aPayload);
                    // A dismiss moves only the ordering epoch. mDateReceived and the end epochs
                    // stay as they were.
                    iOrderByEpoch = lDate;
                    iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);
                    if ( statusText != null ) {
                        Logger.d(TAG , "Server message " + statusText);
                        solmeraBroadcastUtils.broadcastStatusTextMessage(mContext , mCreatedHuddleUUID ,
                                statusText);
                    }
                    checkAndBroadcastLayoutChange(aPayload);

                    saveHuddleInDatabase(null);
                    HashMap<String , solmeraFacebookContact>
                            lAlreadyLeftUsersList = solmeraHuddleUtils.getInvitedMembersContactData(iAlreadyLeftMembersString);
                    String lLeftUserID = getLeftUserID(aPayload);
                    if ( lLeftUserID != null && lAlreadyLeftUsersList != null && !lAlreadyLeftUsersList
                            .isEmpty() ) {
                        Logger.d(TAG , "Getting user ID to update left status");
                        solmeraFacebookContact lContactToUpdate = lAlreadyLeftUsersList.get(lLeftUserID);
                        if ( lContactToUpdate != null ) {
                            String lDisplayName = lContactToUpdate.getiDisplayName();
                            Logger.d(TAG , "User found to update left status with display name: " +
                                    lDisplayName);
                            solmeraBroadcastUtils.broadcastUserLeft(mContext , mCreatedHuddleUUID , lLeftUserID ,
                                    lDisplayName);
                        }
                    }
                    if (hasUserSentAllDataToServer(aPayload)){
                        markImageAndTextSentToServer();
                    }else{
                        checkAndSendImageData();
                    }
                break;
            case HuddleCommandReminder:
                // Refreshes the same fields as Start, but it keeps the invitee string exactly as
                // the server sent it. It does not create a timer, does not join and does not reset
                // the sent flags.
                iMembersFacebookContactList = getInvitedFacebookUsersContactData(aPayload);

                lDate = getCurrentEpoch(aPayload);
                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);

                mDateReceived = lDate;
                Logger.d(TAG , "mDateReceived is " + mDateReceived);
                mEndEpoch = getTimeOutEpoch(aPayload);
                mGraceEpoch = getGraceEpoch(aPayload);
                iRoomLockEpoch = getHuddleLockTime(aPayload);
                iHuddleNotificationMessage = getNotificationMessage(aPayload);
                Logger.d(TAG , "GraceEpoch is " + mGraceEpoch);
                iOwnersJSONString = getCreatorJSONString(aPayload);
                iInviteesJSONString = getInviteesJSONString(aPayload);
                Logger.d(TAG , "iInviteesJSONString is " + iInviteesJSONString);
                ownerID = getCreatorID(aPayload);
                if ( ownerID != null ) {
                    Logger.d(TAG, "Adding owner contact data");
                    iMembersFacebookContactList.add(ownerID);
                }

                iUsersCount = getUsersCount(aPayload);
                Logger.d(TAG , "iUsersCount: " + iUsersCount);
                saveUsersCountInDatabase(iUsersCount);
                saveHuddleInDatabase(null);
                break;

            case HuddleCommandReject:
                // The message is broadcast and stored only when the payload has one. Otherwise the
                // earlier message stays.
                iServerStatusMessage = parseStatusText(aPayload);
                if (iServerStatusMessage != null) {
                    Logger.d(TAG, "Server message " + iServerStatusMessage);
                    solmeraBroadcastUtils.broadcastStatusTextMessage(mContext, mCreatedHuddleUUID, iServerStatusMessage);
                    solmeraPicpal.setServerStatusMessage(mCreatedHuddleUUID , iServerStatusMessage);
                }
                break;
            case PicpalCommandPreviewInfo:
                Logger.d(TAG , "command recevied about preview info");
                iHasUserJoined = true;
                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);
                iImageSentMembersString = getImageSentMembers(aPayload);
                String lPreviewInfo = getPreviewInfoFromPayload(aPayload);
                if ( lPreviewInfo != null ) {
                    Logger.d(TAG , "PicpalCommandPreviewInfo: saving lPreviewInfo: " + lPreviewInfo);
                    solmeraPicpal.setUsersImageHashesList(mCreatedHuddleUUID , lPreviewInfo);
                }
                String lPreviewSource = getConvoPreviewSenderID(aPayload);
                if ( lPreviewSource != null) {
                    Logger.d(TAG , "PicpalCommandPreviewInfo: lPreviewSource: " + lPreviewSource);
                }
                saveHuddleInDatabase(null);
                checkAndBroadcastLayoutChange(aPayload);
                break;
            case HuddleCommandPreview:
                iHasUserJoined = true;
                String lUserID = getPreviewSentUser(aPayload);
                // Preview receipt is matched against the profile user's ID. The text check above
                // matches against mUserPhoneNumber instead.
                if ( lUserID != null && lUserID.equals(iPicpalEngine.getProfileUser().getmUserID()) ) {
                    if (!solmeraPicpal.isPreviewReceived(mCreatedHuddleUUID)){
                        Logger.d(TAG , "Updating as preview received for this user");
                        solmeraPicpal.setIsPreviewReceived(mCreatedHuddleUUID , true);
                    }

                }
                break;
            case PicpalCommandPreviewResult:
                Logger.d(TAG , "command received about preview result");
                lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                if ( lPicpal == null ) {
                    Logger.e(TAG , "PicpalCommandPreviewResult: lPicpal null. Return");
                    return;
                }
                // The stored image SHA is compared with the hash the server reports for the sent
                // image. A missing or different hash triggers a resend and an early return.
                String lRetakeCountString = lPicpal.getImageSHA();
                Logger.d(TAG , "lRetakeCountString3: " + lRetakeCountString);
                String lResponseCountFromServer = getSentImageHashFromPayload(aPayload);
                Logger.d(TAG , "lRetakeCountString: " + lRetakeCountString + " lResponseCountFromServer: " + lResponseCountFromServer);
                if ( ( lResponseCountFromServer != null ) && lResponseCountFromServer.equals
                        (lRetakeCountString)){


                    Logger.d(TAG , "Received imageID matches. Saving image and text sent to true");
                    // Posted to the main looper because a Toast needs a thread with a Looper. The
                    // payload may arrive on another thread.
                    if (solmeraConfig.getInstance().iShouldShowDebugToast()){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext , R.string.debug_toast_connection_image_response , Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Both flags are set first and then saved with a single save() call.
                    lPicpal.setImageAndTextSent(true);
                    lPicpal.setIShouldRespond(false);
                    lPicpal.save();
                    iPicpalEngine.checkAndShowAppRatingDialog();
                    // A completed convo keeps its current status instead of dropping back to
                    // "ImageSent".
                    if ( !lPicpal.isConvoCompleted() ){
                        mHuddleStatus = "ImageSent";
                        saveHuddleInDatabase(mHuddleStatus);
                    }
                }else{
                    Logger.e(TAG , "Either lResponsecount is null or not matching. Return");
                    checkAndSendImageData();
                    return;
                }
                break;
        }
        Logger.d(TAG, "parsePayload() --");
    }
}
