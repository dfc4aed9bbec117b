package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.graphics.Bitmap;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.squareup.picasso.Picasso;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one huddle, handles socket and collage download callbacks for it, and writes
 * that state into the solmeraPicpal record keyed by mCreatedHuddleUUID.
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener,
        MediaDownloadEngine.onCollageDownloadListener{
    private static String TAG = "IndividualHuddleEngine";
    private String iServerStatusMessage;
    private String mCollageFilePath;

    private long mDateReceived = 0;
    private long mEndEpoch = 0;
    private long mGraceEpoch = 0;
    private long iRoomLockEpoch = 0;

    private String mHuddleStatus = "Pending";

    private String mHuddleSubject;
    private String iHuddleNotificationMessage;
    private String iInviteesJSONString;
    private String iOwnersJSONString;
    private String iAlreadyLeftMembersString;/* List of members who have left */
    private String iPicpalDescription;
    private HuddleTimerEvent iHuddleTimerEvent;
    private JSONArray iHuddleTextInfo; /* Huddle text info . All text information of the huddle */
    private long iLastUpdatedEpoch = 0;
    private solmeraTimer imynbeeTimer;
    private byte iAttempt = 0;
    private String iImageSentMembersString;
    private int iUsersCount;
    private long iOrderByEpoch = 0;
    private JSONObject iTextInfo = null; /* Text info of the current user. What user has entered. */
    private JSONObject iPreviewTextInfo = null; /* The text info of the Preview member*/
    private boolean iHasUserJoined;
    private int iUserPosition = 1;
    private String iTempFilePath = null;
    private solmeraPicpalEngine iPicpalEngine;
    private String iPreviewInfoString = null;

    /* Capture */
    private byte[] mCameraImageData;
    private Context mContext;
    private HuddleEngine mHuddleEngine;


    /* Huddle generation and creation */
    public String mCreatedHuddleUUID;
    public HuddleType mHuddleType;

    /**
     * Returns 0 when the input is null, cannot be parsed, or has no error object or number, so 0
     * also means "no error number found".
     */
    private int getErrorNumber(String JSONString){
        int errorNumber = 0;
        if(JSONString == null){
            Logger.e(TAG, "JSONString is null. Returning");
        }
        else{
            try{
                JSONObject jsonObject = new JSONObject(JSONString);
                JSONObject errorObject = jsonObject.getJSONObject(HuddleJSONInfo.KEY_ERROR);
                errorNumber = errorObject.getInt(HuddleJSONInfo.KEY_ERROR_NUMBER);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return errorNumber;
    }
    /**
     * Returns null when the input is null, cannot be parsed, or has no preview user key.
     */
    private String getPreviewUserID(String JSONString){
        String userID = null;
        if(JSONString == null){
            Logger.e(TAG, "JSONString is null. Returning");
        }else{
            try{
                JSONObject jsonObject = new JSONObject(JSONString);
                userID = jsonObject.getString(HuddleJSONInfo.KEY_HUDDLE_PREVIEW_USER);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return userID;
    }

    public String getHuddleSubject() {
        return mHuddleSubject;
    }
    /**
     * This returns the bitmap from the base64 image data in the JSON result.
     * */
    public Bitmap getImageBitmap(String JSONResult){
        Bitmap imageBitmap = null;
        try{
            JSONObject jsonObject = new JSONObject(JSONResult);
            String imageDataBase64 = jsonObject.getString(HuddleJSONInfo.KEY_IMAGE);
            Logger.d(TAG, "Image data base 64 value is " + imageDataBase64);
            imageBitmap = solmeraImageUtils.getBitmapFromData(imageDataBase64);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return imageBitmap;
    }


    /**
     * Returns null when the response is null, cannot be parsed, or has no subject key.
     */
    private String getSubject(String aJSONResponse){
        String subject = null;
        if(aJSONResponse == null){
            Logger.e(TAG, "aJSONResponse is null. Returning");
        }else{
            try{
                Logger.d(TAG, "Parsing aJSONResponse");
                JSONObject jsonObject = new JSONObject(aJSONResponse);
                subject = jsonObject.getString(HuddleJSONInfo.KEY_HUDDLE_SUBJECT);
            }catch (JSONException e){
                e.printStackTrace();
                Logger.e(TAG, "Exception while parsing");
            }
        }


        return subject;
    }
    /**
     * This saves the huddle parameters that are set in database.  */
    public void saveHuddleInDatabase(String aStatus){
        Logger.d(TAG, "Saving Huddle information into database");
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
        // A null or empty ID returns before save(), so nothing is created or updated.
        if(mCreatedHuddleUUID == null || mCreatedHuddleUUID.isEmpty()){
            Logger.e(TAG, "Huddle ID is null. Cannot add data. Return");
            return;
        }
        else{
            Logger.d(TAG, "Huddle ID is not null. checking for database presence");
            if(lPicpal == null){
                Logger.d(TAG, "Couldn't get Huddle from database. Creating new one " + mCreatedHuddleUUID);
                lPicpal = new solmeraPicpal();
                Logger.d(TAG, "HuddleID is not null. Adding to database");
                lPicpal.setmID(mCreatedHuddleUUID);
            }
            if(mCollageFilePath != null){
                Logger.d(TAG, "Imagepath is not null. Adding to database");
                lPicpal.setmPath(mCollageFilePath);
            }
            if(mDateReceived > 0){
                Logger.d(TAG, "Date received is not 0. Adding to database");
                lPicpal.setmDateReceived(mDateReceived);
            }
            if(iRoomLockEpoch > 0){
                Logger.d(TAG, "Room rock epoc is not 0. Adding to database");
                lPicpal.setiRoomLockEpoc(iRoomLockEpoch);
            }
            if(iLastUpdatedEpoch > 0){
                Logger.d(TAG, "iLastUpdatedEpoch is not 0. Adding to database");
                lPicpal.setiLastUpdated(iLastUpdatedEpoch);
            }
            if(mEndEpoch > 0){
                Logger.d(TAG, "endEpoch is not 0. Adding to database");
                lPicpal.setmEndEpoch(mEndEpoch);
            }
            if(mGraceEpoch > 0){
                Logger.d(TAG, "graceEpoch is not 0. Adding to database");
                lPicpal.setmGraceEpoch(mGraceEpoch);
            }
            if(mHuddleSubject != null && !mHuddleSubject.isEmpty()){
                Logger.d(TAG, "Huddle subject is not null. Adding to database");
                lPicpal.setmSubject(mHuddleSubject);
            }
            if(iHuddleNotificationMessage != null && !iHuddleNotificationMessage.isEmpty()){
                Logger.d(TAG, "HuddleNotification message is not null. Adding to database");
                lPicpal.setiNotificationMessage(iHuddleNotificationMessage);
            }
            // The literal text "null" is treated as absent, the same as null and empty.
            if(iInviteesJSONString != null && !iInviteesJSONString.equals("null") && !iInviteesJSONString.equals(""))        {
                Logger.d(TAG, "Huddle invitees string is not null. Adding to database "+iInviteesJSONString);

                lPicpal.setiUsersList(iInviteesJSONString);

            }
            // The owners string is stored as both creator and owner.
            if(iOwnersJSONString != null && !iOwnersJSONString.equals("null") && !iOwnersJSONString.equals("")){
                Logger.d(TAG, "Huddle owner string is not null. Adding to database");
                lPicpal.setiCreator(iOwnersJSONString);
                lPicpal.setiOwner(iOwnersJSONString);
            }
            if(iHuddleTextInfo != null && !iHuddleTextInfo.toString().equals("null") && !iHuddleTextInfo.toString().equals("")){
                Logger.d(TAG, "Huddle text info is not null. Adding to database "+iHuddleTextInfo.toString());
                lPicpal.setiTextInfo(iHuddleTextInfo.toString());
            }
            // Written whenever non-null, including an empty object.
            if(iTextInfo != null){
                Logger.d(TAG, "iTextInfo is not null. Adding to database "+iTextInfo.toString());

                lPicpal.setUserEnteredTextInfo(iTextInfo.toString());
            }
            if(iPreviewTextInfo != null){
                Logger.d(TAG, "iPreviewTextInfo is not null. Adding to database "+iPreviewTextInfo.toString());

                lPicpal.setPreviewTextInfo(iPreviewTextInfo.toString());
            }
            // A null, empty or "null" status leaves the stored status unchanged.
            if(aStatus != null && !aStatus.equals("") && !aStatus.equals("null")){
                Logger.d(TAG, "Saving huddle in database with status " + aStatus);
                lPicpal.setmStatus(aStatus);
            }
            if(iPicpalDescription != null && !iPicpalDescription.isEmpty() && !iPicpalDescription.equals("null")){
                Logger.d(TAG, "Saving description in database ");

                lPicpal.setmDescription(iPicpalDescription);
            }
            if(iServerStatusMessage != null && !iServerStatusMessage.isEmpty() && !iServerStatusMessage.equals("null")){
                Logger.d(TAG, "iServerStatusMessage not null. Saving in database");
                lPicpal.setiServerStatusMessage(iServerStatusMessage);
            }
            if(iImageSentMembersString != null && ! iImageSentMembersString.isEmpty()){
                Logger.d(TAG, "iImageSentMembersString: " + iImageSentMembersString);
                lPicpal.setiImageSentMembersList(iImageSentMembersString);
            }
            // This runs after the collage path check, so when both are set the temp file path is
            // the one stored as the record's path.
            if(iTempFilePath != null && !iTempFilePath.isEmpty()){
                Logger.d(TAG, "iTempFilePath: " + iTempFilePath);
                lPicpal.setmPath(iTempFilePath);
            }
            if(iUsersCount > 0){
                Logger.d(TAG, "iUsersCount: " + iUsersCount);
                lPicpal.setiUsersCount(iUsersCount);
            }
            if(iOrderByEpoch > 0){
                Logger.d(TAG, "iOrderbyCount: " + iOrderByEpoch);
                lPicpal.setPicpalOrderByEpoch(iOrderByEpoch);
            }
            // Any non-null value is written, so an empty string replaces a stored list.
            if(iAlreadyLeftMembersString != null){
                Logger.d(TAG, "iAlreadyLeftMembersString: " + iAlreadyLeftMembersString);
                lPicpal.setAlreadyLeftMembersList(iAlreadyLeftMembersString);
            }
            // These two are written on every save, so the defaults (false and 1) overwrite stored
            // values.
            lPicpal.setHasUserJoined(iHasUserJoined);
            Logger.d(TAG, "iUserPosition: " + iUserPosition);
            lPicpal.setUserPosition(iUserPosition);
            if(iPreviewInfoString != null ){
                Logger.d(TAG, "iPreviewInfoString: " + iPreviewInfoString);
                lPicpal.setUsersImageHashesList(iPreviewInfoString);
            }
            Logger.d(TAG, "mHuddleType: " + mHuddleType);
            // Only the memories and convo types set a collage type; any other type leaves the
            // stored type unchanged.
            switch (mHuddleType){
                case HuddleTypeMemories:
                    lPicpal.setPicpalCollageType("memory");
                    break;
                case PicpalTypeConvo:
                    lPicpal.setPicpalCollageType("convo");
                    break;
            }
            lPicpal.save();
        }
    }
    public String getCollageImagePath(){
        return mCollageFilePath;
    }
    public long getReceivedDate(){
        return mDateReceived;
    }
    @Override
    public void onCollageDownloadSuccess(String aMediaID, String aSavedPath) {
        Logger.d(TAG, "onCollageDownloadSuccess is called");
        if(aMediaID != null && aSavedPath != null && !aSavedPath.isEmpty()){
            Logger.d(TAG, "collage downloaded successful for HuddleID " +aMediaID +" saved at path " + aSavedPath);
            Logger.d(TAG, "calling collage result listener");
            mCollageFilePath = aSavedPath;

            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aMediaID);
            // A record missing from the database is not recreated; the picpal is deleted and the
            // engine cleaned up.
            if(lPicpal == null){ //item might be deleted from the database by other events.
                Logger.d(TAG, "lPicpal is null from database. Deleting final image");
                iPicpalEngine.deletePicpal(mContext, aMediaID);
                cleanUpIndividualHuddleEngine();/* cleanup the engine */
            }
            else{
                String lPicpalType = lPicpal.getPicpalCollageType();
                Logger.d(TAG, "onCollageDownloadSuccess: lPicpalType: " + lPicpalType);
                // A null collage type and "convo" both leave the huddle unfinished; only other
                // types finish it.
                if(lPicpalType != null){
                    if(!lPicpalType.equals("convo") ){ /* Finish the huddle only for non-convo collages */
                        // Clears Picasso's cache for this file, so the new collage saved at the
                        // same path is loaded instead of a cached bitmap.
                        Picasso.with(mContext).invalidate(new File(mCollageFilePath));

                        // Status "Done" is saved before the cleanup and broadcasts, so a refresh
                        // from the database sees the finished huddle.
                        saveHuddleInDatabase("Done");
                        solmeraPicpal.setiIsFinalPicpalDownloaded(aMediaID, true); /* set that Final Picpal has also been downloaded*/
                        setmHuddleStatus("Done");
                        mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);
                        iPicpalEngine.deleteTempFile(mCreatedHuddleUUID); /* remove temp file */
                        iPicpalEngine.deletePreviewImages(mCreatedHuddleUUID); /* remove preview images */
                        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);
                        solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, mCreatedHuddleUUID); /* Broadcast a refresh from database event */
                        sendHuddleResultBroadcast();
                    }
                }
            }


        }
    }

    @Override
    public void onCollageDownloadFailed(String aMediaID, String aError) {
        if(aError != null && aError.contains("volley.ServerError") ){
            Logger.d(TAG, "Error is of type server error end");
            if(isEligibleToRetry()){
                Logger.d(TAG, "Eligible to retry. Retrying");
                // Stores the current attempt count on the huddle's record before the retry is
                // scheduled.
                solmeraPicpal.setDownloadAttempt(mCreatedHuddleUUID, iAttempt);
                // Stops a pending timer so that only one retry is scheduled at a time.
                if(imynbeeTimer != null){
                    Logger.w(TAG, "imyndbeeTimer is not null. Destroying");
                    imynbeeTimer.stop();
                    imynbeeTimer = null;
                }
                imynbeeTimer = new solmeraTimer(){
                    @Override
                    public void onTimerCallback() {
                        Logger.d(TAG, "onTimerCallback is called for imyndbeeTimer");
                        startHTTPRetry();
                    }
                };
                Logger.d(TAG, "Scheduling once for next 10 sec");
                // One-shot delay of 10000 ms (10 s) before startHTTPRetry runs.
                imynbeeTimer.scheduleAtOnce(10000L);
                imynbeeTimer.start();
            }
            else{
                Logger.d(TAG, "iAttemp is more than 3. Stopping retry");
                // The picpal is deleted before endHTTPRetry receives the error.
                if(iPicpalEngine != null){
                    iPicpalEngine.deletePicpal(mContext, mCreatedHuddleUUID);
                }
               endHTTPRetry(aError);
            }
        }
        else{
            Logger.e(TAG, "Error is type other than server error");
        }
    }

    @Override
    public void onImageSentToServer(String aMediaID) {
        Logger.d(TAG, "onImageSentToServer called from socketCollageEngine");
        if(aMediaID != null){
            Logger.d(TAG, "For Huddle " +aMediaID);
        }
        // The image bytes are no longer needed once the socket send has succeeded.
        mCameraImageData = null; /*Socket was successful, image data no more required*/
        setmHuddleStatus("ImageSent");
        sendOnImageSent();/* notify the UI */
    }

    @Override
    public void onError(String aMediaID) {
        Logger.e(TAG, "onError called from socketCollageEngine");
        if(aMediaID != null){
            Logger.e(TAG, "For HuddleID " +aMediaID);
        }
    }

    public String getmHuddleStatus() {
        return mHuddleStatus;
    }

    public void setmHuddleStatus(String mHuddleStatus) {
        this.mHuddleStatus = mHuddleStatus;
    }
    public void onMessageReceived(String aPayload){
        Logger.d(TAG, "MessageReceived from HuddleEngine");
        parsePayload(aPayload);
    }
    public long getmEndEpoch() {
        return mEndEpoch;
    }
    public long getiRoomLockEpoch() {
        return iRoomLockEpoch;
    }

    public String getiOwnersJSONString() {
        return iOwnersJSONString;
    }
    public String getUsersJSONString(){
        return iInviteesJSONString;
    }
}
