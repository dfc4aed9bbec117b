package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one huddle: stores preview, final collage and conversation images received over the
 * socket, updates the stored picpal, and sends leave and reject commands.
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener,MediaDownloadEngine.onCollageDownloadListener{

    private static String TAG = IndividualHuddleEngine.class.getSimpleName();

    private long iLastUpdatedEpoch = 0;
    private long iOrderByEpoch = 0;
    private long mGraceEpoch = 0;
    private String mHuddleStatus = "Pending";


    private HuddleEngine mHuddleEngine;

    private HuddleTimerEvent iHuddleTimerEvent;

    private byte iAttempt = 0;

    private String mCollageFilePath;

    private Context mContext;

    /**
     * Static, so these values are shared by every huddle engine instance.
     */
    private static String mUserPhoneNumber, mAccessToken, mRefreshToken;

    SocketConnectionService mService;

    public String mCreatedHuddleUUID;

    private JSONArray iHuddleTextInfo;

    private solmeraPicpalEngine iPicpalEngine;


    //returns the huddle texts array of the payload, or null if it cannot be parsed
    private JSONArray getTextArray(String aPayload) {
        JSONArray lTextArray = null;
        Logger.d(TAG, "getTextArray is calle");
        try {
            JSONObject lJSONObject = new JSONObject(aPayload);
            lTextArray = lJSONObject.getJSONArray(HuddleJSONInfo.KEY_HUDDLE_TEXTS);
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException while parsing");
            e.printStackTrace();
        }
        return lTextArray;
    }


    public void saveImageByteArray(byte[] aServerImageByte) {

        Logger.d(TAG, "Decoding byte array for Image for HuddleID " + mCreatedHuddleUUID);

        final int SERVER_HUDDLE_ID_INDEX = 32;
        int bytesToSkip = 128;
        JSONObject headerDetails;
        boolean lIsThisPreviewPicture = false;
        // The first 128 bytes are read as a text header; an array shorter than that is padded with
        // zero bytes by copyOfRange rather than failing here.
        byte[] headerBytes = Arrays.copyOfRange(aServerImageByte, 0, bytesToSkip);
        String headerBytesInfo = new String(headerBytes);
        Logger.d(TAG, "PreviewHeader : The hudde id : " + headerBytesInfo);
        headerDetails = solmeraHuddleUtils.getPreviewHeader(headerBytesInfo);
        // Without a parsable preview header the payload is a final collage whose image data starts
        // at byte 32; with one, the image starts after the full 128-byte header.
        if (headerDetails == null || headerDetails.length() == 0) {
            bytesToSkip = SERVER_HUDDLE_ID_INDEX;
        } else {
            lIsThisPreviewPicture = true;
        }
        File lCollageFile = null;

        if(lIsThisPreviewPicture){
            String lFriendId = null;
            try {
                lFriendId = headerDetails.getString("friend_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(lFriendId == null || lFriendId.isEmpty()){
                lFriendId = "unknown";
            }
            // The friend id becomes a file name, so anything that could point outside the huddle's
            // media folder is dropped before any path is built.
            if(!isSinglePathComponent(lFriendId)){
                Logger.e(TAG, "friend id is not a plain file name. Not storing");
                return;
            }
            String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, mCreatedHuddleUUID, lFriendId);
            Logger.d(TAG, "Path for the preview picpal ID " + mCreatedHuddleUUID + " friend id " + lFriendId + " is " + lPath);
            lCollageFile = new File(lPath);
            if(lCollageFile != null){
                // A preview file already on disk for this friend is kept, so only the first
                // preview per friend is stored.
                if (lCollageFile.exists()) {
                    Logger.d(TAG, "File exists. returning");
                    return;
                }
            }

        }else{
            String collageDirectory = solmeraGenericUtils.getDefaultFilePath(mContext, "Media");
            lCollageFile = new File(collageDirectory, mCreatedHuddleUUID + ".jpg");
            // The final collage always replaces any earlier file of the same name.
            if (lCollageFile != null && lCollageFile.exists()) {
                Logger.d(TAG, "File exists. deleting");
                lCollageFile.delete();
                lCollageFile = new File(collageDirectory, mCreatedHuddleUUID + ".jpg");
            }
        }

        if(!lIsThisPreviewPicture) {
            Logger.d(TAG, "Image Byte is not of preview. Checking Picpal image validity");
            byte[] lImageBytesToSave = Arrays.copyOfRange(aServerImageByte, bytesToSkip, aServerImageByte.length-bytesToSkip);

            Logger.d(TAG, "Destroying lImageBytesToSave");
        }

        try {
            Logger.d(TAG, "Writing byte array to file");
            FileOutputStream fOut = new FileOutputStream(lCollageFile);
            fOut.write(aServerImageByte, bytesToSkip, aServerImageByte.length-bytesToSkip);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Point lFileResolution = solmeraFileUtils.getFileResolution(lCollageFile.getAbsolutePath());
        Logger.d(TAG,"lFileResolution: width: " + lFileResolution.x + " height: " +lFileResolution.y);

       mCollageFilePath = lCollageFile.getAbsolutePath();
        if (mCollageFilePath != null) {
            // Both timestamps are in seconds since the epoch, not milliseconds.
            long lCurrentTimeEpoch = System.currentTimeMillis()/1000;
            iLastUpdatedEpoch = lCurrentTimeEpoch;
            iOrderByEpoch = lCurrentTimeEpoch;
            Logger.d(TAG, "Image saved successfully at " + mCollageFilePath);
            Logger.d(TAG,"Huddle status is " + mHuddleStatus);
            // Picasso caches by path and the file name is reused, so the cached bitmap is dropped
            // to make the new image show.
            Picasso.with(mContext).invalidate(new File(mCollageFilePath));

            if (lIsThisPreviewPicture){
                Logger.d(TAG, "Saving huddle update into database");

                solmeraPicpal lPicpalToCheck = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                // A huddle already marked Done is not set back to Intermediate by a late preview.
                if(lPicpalToCheck != null && lPicpalToCheck.getmStatus() != null &&
                        lPicpalToCheck.getmStatus().equals("Done")){
                    Logger.w(TAG,"Picpal is already done. Not saving in database as intermediate");
                }
                else {
                    saveHuddleInDatabase("Intermediate");
                    solmeraBroadcastUtils.broadcastPreviewImage(mContext, mCreatedHuddleUUID,headerDetails,false);
                }
            } else {
                Logger.d(TAG, "Saving final collage result into database");
                // Order matters here: the Done status and the final-download flag are stored
                // before the result broadcast, and the timer, temp files, previews and map entry
                // are cleared only after that.
                saveHuddleInDatabase("Done");
                Picasso.with(mContext).invalidate(new File(mCollageFilePath));
                solmeraPicpal.setiIsFinalPicpalDownloaded(mCreatedHuddleUUID, true);

                sendHuddleResultBroadcast();
                setImageAndTextSentAsTrue();

                iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
                mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);

                solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext,mCreatedHuddleUUID);
                iPicpalEngine.deletePreviewImages(mCreatedHuddleUUID);
                mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);

                Logger.d(TAG,"CompletionInfo: completion in IndividualHuddle engine saveBytearray");
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                if(lPicpal == null){
                    Logger.d(TAG,"CompletionInfo: lPicpal is null. Not showing notification");
                }else{
                    String lStatus = lPicpal.getmStatus();
                    Logger.d(TAG,"CompletionInfo: lStatus: "+lStatus+" lPicpal.isCompletionNotified(): "+lPicpal.isCompletionNotified());
                    if(lStatus != null && (!lStatus.equals("Done") || (!lPicpal.isCompletionNotified()))){
                        Logger.d(TAG,"Showing notification for completion in shared image");
                    }
                    Logger.d(TAG, "Leaving Sending leave huddle");
                }
            }
        }
    }

    //saves a participant's conversation image and its text info received from the server
    public void saveConvoImageByteArray(byte[] aServerImageByte) {
        // Locks on the solmeraPicpalEngine class rather than this instance, so conversation images
        // for every huddle are handled one at a time and share the lock with any other code that
        // synchronizes on that class.
        synchronized (solmeraPicpalEngine.class){
            Logger.d(TAG, "saveConvoImageByteArray()++");
            Logger.d(TAG, "saveConvoImageByteArray: Decoding byte array for Image for HuddleID " + mCreatedHuddleUUID);

            // Conversation images carry a 512-byte header, larger than the 128-byte preview
            // header.
            int bytesToSkip = 512;
            JSONObject headerDetails;
            byte[] headerBytes = Arrays.copyOfRange(aServerImageByte, 0, bytesToSkip);
            String headerBytesInfo = new String(headerBytes);
            Logger.d(TAG, "saveConvoImageByteArray: PreviewHeader : The hudde id : " + headerBytesInfo);
            headerDetails = solmeraHuddleUtils.getConvoPreviewHeader(headerBytesInfo);

            if (headerDetails == null || headerDetails.length() == 0) {
                Logger.e(TAG,"saveConvoImageByteArray: no details for convo image. Not storing");
            } else {
                Logger.d(TAG,"saveConvoImageByteArray: lHeaderDetails: "+headerDetails.toString());

                String lFriendId = headerDetails.optString("friend_id");
                String lServerTextInfo = headerDetails.optString("user_textinfo");
                String lImageSha = headerDetails.optString("image_sha");

                Logger.d(TAG,"saveConvoImageByteArray: lServerTextInfo: "+lServerTextInfo);

                // Unlike previews, a conversation image with no friend id is dropped instead of
                // being stored as unknown.
                if(lFriendId == null || lFriendId.isEmpty()){
                    Logger.e(TAG,"saveConvoImageByteArray: lFriendID is either null or empty. Return");
                    return;
                }
                if(!isSinglePathComponent(lFriendId)){
                    Logger.e(TAG,"saveConvoImageByteArray: lFriendID is not a plain file name. Return");
                    return;
                }
                Logger.d(TAG,"saveConvoImageByteArray: lFriendId "+lFriendId +" lImageSha: "+lImageSha);
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                if(lPicpal == null){
                    Logger.e(TAG,"saveConvoImageByteArray: lPicpal is null. Return");
                }else {
                    long lLastSelfieUpdatedTimeStampInSec = 0l;
                    try {
                        JSONObject lTextInfoObject = new JSONObject(lServerTextInfo);
                        // A missing or unparsable timestamp stays 0 and is replaced by the current
                        // time just below.
                        lLastSelfieUpdatedTimeStampInSec = lTextInfoObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.d(TAG,"lLastSelfieUpdatedTimeStampInSec: "+lLastSelfieUpdatedTimeStampInSec);
                    long lSavedSelfieUpdatedTimeStamp = lPicpal.getLastSelfieUpdatedTimestamp();
                    if(lLastSelfieUpdatedTimeStampInSec == 0){
                        lLastSelfieUpdatedTimeStampInSec = System.currentTimeMillis()/1000;
                    }
                    // The stored selfie timestamp only moves forward; an older or equal value is
                    // ignored.
                    if(lLastSelfieUpdatedTimeStampInSec > lSavedSelfieUpdatedTimeStamp){
                        lPicpal.setLastSelfieUpdatedTimestamp(lLastSelfieUpdatedTimeStampInSec);
                        lPicpal.save();
                    }

                    solmeraProfile lUserProfile = iPicpalEngine.getProfileUser();
                    // For the user's own image: if sending is enabled but nothing was sent yet,
                    // nothing is overwritten; the first own image received sets all send flags and
                    // the timestamp at once.
                    if(lUserProfile.getmUserID().equals(lFriendId)){
                        if(lPicpal.canSendImageAndText()){
                            if(!lPicpal.isImageAndTextSent()){
                                Logger.d(TAG,"saveConvoImageByteArray: Not updating as image not sent yet");
                                return;
                            }
                        }else{
                            /*
                            * Upon first receiving own image, set the flags as below
                             */
                            lPicpal.setCanSendImageAndText(true);
                            lPicpal.setImageAndTextSent(true);
                            lPicpal.setIShouldRespond(false);
                            lPicpal.setLastSelfieUpdatedTimestamp(lLastSelfieUpdatedTimeStampInSec);
                            lPicpal.save();
                        }
                    }

                    Logger.d(TAG,"saveConvoImageByteArray: lServerTextInfo: "+lServerTextInfo);

                    // The friend's text entry is cleared before the server's text is stored for
                    // that friend.
                    lPicpal.updateTextInfo(lFriendId,null);
                    Logger.d(TAG,"saveConvoImageByteArray: Iterating throught text info for user info");
                    lPicpal.updateTextInfo(lFriendId,lServerTextInfo);

                    // When the hash check returns false and a file for this friend already exists,
                    // the image is not written again.
                    if(!lPicpal.checkAndUpdateImageHash(lFriendId,lImageSha)) {
                        //Returning if file without text exists or with text exists. Handles both the cases anyways

                        String lPathWithText = solmeraFileUtils.generateParticipantMediaFile(mContext, mCreatedHuddleUUID, lFriendId);

                        String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, mCreatedHuddleUUID, lFriendId);
                        if((new File(lPathWithText)).exists() || (new File(lPath)).exists()){

                            Logger.d(TAG, "saveConvoImageByteArray: Image hash is already present");
                            //no need to update the image again
                            return;
                        }else{
                            Logger.d(TAG, "saveConvoImageByteArray: Image hash not present: updating the image");
                        }
                    }
                    if(lFriendId !=null && lFriendId.equals(mUserPhoneNumber)){
                        Logger.d(TAG, "saveConvoImageByteArray: Received text is of this user. Removing preview textinfo from database");
                        lPicpal.setPreviewTextInfo("");
                        lPicpal.setUserEnteredTextInfo("");
                        lPicpal.save();
                    }
                    Logger.d(TAG, "saveConvoImageByteArray: Deleting participant file with text");
                    // Any earlier image with text for this friend is removed so it is not shown
                    // instead of the new plain image.
                    String lParticipantImageWithText =  solmeraFileUtils.generateParticipantMediaFileWithText(mContext, mCreatedHuddleUUID, lFriendId);
                    if(lParticipantImageWithText != null) {
                        File lParticipantFileWithText = new File(lParticipantImageWithText);
                        if (lParticipantFileWithText != null && lParticipantFileWithText.exists()) {
                            Logger.d(TAG, "saveConvoImageByteArray: sendeditedcollage: lParticipantFileWithtext exists. Deleting and removing cache");
                            lParticipantFileWithText.delete();
                        }
                    }

                    String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, mCreatedHuddleUUID, lFriendId);
                    Logger.d(TAG, "saveConvoImageByteArray: Path for the preview picpal ID " + mCreatedHuddleUUID + " friend id " + lFriendId + " is " + lPath);
                    File lCollageFile = new File(lPath);

                    if (lCollageFile.exists()) {
                        Logger.d(TAG, "saveConvoImageByteArray: File exists. deleting and creating new one");
                        lCollageFile.delete();
                        lCollageFile = new File(lPath);
                    }


                    try {
                        Logger.d(TAG, "saveConvoImageByteArray: Writing byte array to file");
                        FileOutputStream fOut = new FileOutputStream(lCollageFile);
                        fOut.write(aServerImageByte, bytesToSkip, aServerImageByte.length - bytesToSkip);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        Logger.d(TAG, "saveConvoImageByteArray: File not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.d(TAG, "saveConvoImageByteArray: Exception");
                        e.printStackTrace();
                        return;
                    }
                    Point lFileResolution = solmeraFileUtils.getFileResolution(lCollageFile.getAbsolutePath());
                    Logger.d(TAG, "saveConvoImageByteArray: lFileResolution: width: " + lFileResolution.x + " height: " + lFileResolution.y);
                    final solmeraPicpal lPicpalToUpdate = lPicpal;
                    // The status update runs later on the main thread, outside the class lock, and
                    // reads mHuddleStatus at that time; a Convo huddle already in ConvoDone is not
                    // set back to Intermediate, while Memories huddles always are.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if((lPicpalToUpdate.isOfTypeConvo() && !mHuddleStatus.equals("ConvoDone")) || lPicpalToUpdate.isOfTypeMemories()) {
                                saveHuddleInDatabase("Intermediate");
                            }
                        }
                    });

                    Logger.d(TAG, "saveConvoImageByteArray: invalidating image for participant ");
                    String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext, mCreatedHuddleUUID, lFriendId);
                    if(lParticipantFilePath != null) {
                        File lParticipantFile = new File(lParticipantFilePath);
                        if (lParticipantFile != null && lParticipantFile.exists()) {
                            Logger.d(TAG, "saveConvoImageByteArray: sendeditedcollage: lParticipantFile exists. Deleting");
                        }
                    }


                    iPicpalEngine.showPreviewNewImageNotification(mCreatedHuddleUUID,lFriendId);
                    boolean lIsOfUser = lUserProfile.getmUserID().equals(lFriendId);
                    Logger.d(TAG,"saveConvoImageByteArray: lIsOfUser: "+lIsOfUser);

                    solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, mCreatedHuddleUUID);
                    // The last flag is true only when the image belongs to another participant.
                    solmeraBroadcastUtils.broadcastPreviewImage(mContext, mCreatedHuddleUUID,headerDetails,!lIsOfUser);
                }
            }
        }
    }


    //true if the name cannot leave the folder it is placed in
    private static boolean isSinglePathComponent(String aName) {
        return aName != null && !aName.equals(".") && !aName.equals("..")
                && new File(aName).getName().equals(aName);
    }


    /**
     * Receives only local broadcasts with the InternetBroadcast action.
     */
    private void registerLocalBroadcastListener(Context aContext) {
        IntentFilter filter = new IntentFilter("InternetBroadcast");
        LocalBroadcastManager.getInstance(aContext).registerReceiver(iMessageReceiver, filter);
    }


    public byte getiAttempt() {
        return iAttempt;
    }

    public void setiAttempt(byte iAttempt) {
        this.iAttempt = iAttempt;
    }


    /**
     * Seconds since the epoch, matching the stored huddle timestamps.
     */
    public long getPresentTimeEpochInSec(){
        long currTimeEpoch = System.currentTimeMillis()/1000;
        return currTimeEpoch;

    }

    private boolean isEligibleToRetry(){
        boolean lIsEligibleToRetry = false;
        long presentEpoch = getPresentTimeEpochInSec();

        // A grace time of 0 is only logged; the difference then equals the whole current epoch,
        // far above 120, so no retry is allowed.
        if(mGraceEpoch == 0){
            Logger.e(TAG,"mGraceEpoch is 0. Marking error");
        }

        Logger.d(TAG,"mGraceEpoch : "+mGraceEpoch +". Present epoch: "+presentEpoch);
        Logger.d(TAG,"presentEpoch is greater than mGraceEpoch. Checking time difference");
        long timeDifference = presentEpoch - mGraceEpoch;

        Logger.d(TAG,"timeDifference is "+timeDifference);
        if(timeDifference <= 120) {
            Logger.d(TAG,"Time difference is less than or equal to 120");
            lIsEligibleToRetry = true;
        }


        return lIsEligibleToRetry;
    }


    /*
    * Send leavehuddle command to server
     */
    public void leaveHuddle() {
        Logger.d(TAG, "leaveHuddle is called");

        JSONObject lLeaveHuddleObject = new JSONObject();
        try {
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_COMMAND, "leavehuddle");
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
            Logger.d(TAG, "sending Huddle leave info to server");
            mService.sendHuddleInfo(lLeaveHuddleObject);
        } catch (JSONException aE) {
            Logger.d(TAG, "JSONException while creating LeaveHuddle");
        }
    }


    /**
     * A null id or a missing engine leaves the map unchanged.
     */
    private void alertEngineToRemove(String aHuddleID) {

        Logger.d(TAG,"alertEngineToRemove called");
        if (aHuddleID == null) {
            Logger.e(TAG,"aHuddleID is null. Return");
            return;
        }

        if (mHuddleEngine != null) {
            Logger.d(TAG, "alerting Huddle to remove from map");
            mHuddleEngine.removeHuddleFromMap(aHuddleID);
        }
    }


    public void rejectHuddle() {

        Logger.d(TAG,"rejectHuddle called");
        try {
            JSONObject rejectHuddleObject = new JSONObject();
            rejectHuddleObject.put(HuddleJSONInfo.KEY_COMMAND, "rejecthuddle");
            rejectHuddleObject.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);
            rejectHuddleObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
            rejectHuddleObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
            rejectHuddleObject.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
            mService.sendHuddleInfo(rejectHuddleObject);

        } catch (JSONException aE) {
            Logger.e(TAG, "JSONException while composing");
        }
    }

    /**
     * iHuddleTextInfo must be set before this is called.
     */
    public String getTextInfo(){
        return iHuddleTextInfo.toString();
    }


}
