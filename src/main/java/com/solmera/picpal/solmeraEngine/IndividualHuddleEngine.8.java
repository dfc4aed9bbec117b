package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-huddle state for one picpal, keyed by mCreatedHuddleUUID: timers, text info, image
 * buffers and temp file paths.
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener, MediaDownloadEngine.onCollageDownloadListener {

    private static String TAG = "IndividualHuddleEngine";

    //Reference to Service
    SocketConnectionService mService;

    // Keep references to various engine
    private solmeraPicpalEngine iPicpalEngine;
    private solmeraTimer imynbeeTimer;
    private HuddleTimerEvent iHuddleTimerEvent;
    private HuddleEngine mHuddleEngine;

    /**
     * UUID of the Picpal that was created
     */
    public String mCreatedHuddleUUID;

    private String iOwnersJSONString;
    private String iInviteesJSONString;
    private long iLastUpdatedEpoch = 0;
    private long mEndEpoch = 0;
    private long iRoomLockEpoch = 0;
    private boolean isCreatedByUser = false;
    private int iUsersCount;

    // Final image data
    private byte[] iFinalImageData;

    // Text written in the collage
    private JSONObject iTextInfo = null;
    private JSONObject iPreviewTextInfo = null;
    private String iCollageScreenText;
    private int iCollageEditTextPosition;
    private boolean iIsCollageEditTextTopMarginSet;
    /**
     * Positions start at 1 unless setUserPosition changes them.
     */
    private int iUserPosition = 1;

    // To store the temp image path
    private String iTempFilePath = null;
    private String iEditImageInputFilePath = null;
    private String iEditImageOutputFilePath = null;

    private String iPicpalDescription;

    private ArrayList<solmeraFacebookContact> iMembersFacebookContactList;

    private ArrayList<String> mMemebersUserIDList;

    private byte[] mCameraImageData;

    private Context mContext;

    private String parseStatusText(String aPayload) {
        String lStatusMessage = null;

        Logger.d(TAG, "parseStatusText called");

        if (aPayload == null) {
            Logger.e(TAG, "payload null");
            return lStatusMessage;
        }

        Logger.d(TAG, aPayload);

        try {
            JSONArray lStatusTextArray = new JSONObject(aPayload).getJSONArray("statusTexts");
            StringBuilder lStatusString = new StringBuilder();

            // Join the status texts line by line
            for (int i = 0; i < lStatusTextArray.length(); i++) {
                String lStatus = lStatusTextArray.getString(i);
                Logger.d(TAG, lStatus);

                // Entries are joined with newlines, so ["a", "b"] becomes "a\nb". An empty array
                // gives "", while a null or malformed payload gives null.
                if (i == 0) {
                    lStatusString.append(lStatus);
                } else {
                    lStatusString.append("\n" + lStatus);
                }
            }

            lStatusMessage = lStatusString.toString();
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException while parsing");
        }

        return lStatusMessage;
    }

    public ArrayList<solmeraFacebookContact> getMembersFacebookContactList() {
        return iMembersFacebookContactList;
    }

    public String getiInviteesJSONString() {
        return iInviteesJSONString;
    }
    private void saveUsersCountInDatabase(int aUsersCount) {
        Logger.d(TAG,"saveUsersCountInDatabase called");
        // A zero count is ignored so that it never overwrites a stored count. Only an existing
        // record is updated; none is created here.
        if (aUsersCount == 0) {
            return;
        }
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
        if (lPicpal != null) {
            Logger.d(TAG,"Saving in database with count " + aUsersCount);

            lPicpal.setiUsersCount(aUsersCount);
            lPicpal.save();
        }
    }

    public int getUsersCount() {
        return iUsersCount;
    }

    public void setiLastUpdatedEpoch(long aLastUpdatedEpoch) {
        this.iLastUpdatedEpoch = aLastUpdatedEpoch;
    }

    public void setmEndEpoch(long aEndEpoch) {
        this.mEndEpoch = aEndEpoch;
    }

    public void setiRoomLockEpoch(long aRoomLockEpoch) {
        this.iRoomLockEpoch = aRoomLockEpoch;
    }

    public void setiOwnersJSONString(String aOwnersJSONString) {
        this.iOwnersJSONString = aOwnersJSONString;
    }

    public void setiInviteesJSONString(String aInviteesJSONString) {
        this.iInviteesJSONString = aInviteesJSONString;
    }

    public void cleanUpIndividualHuddleEngine() {
        Logger.d(TAG,"cleanUpIndividualHuddleEngine called");

        mCameraImageData = null;

        // Remove the timer class
        iHuddleTimerEvent = null;

        // The timer is stopped before its reference is dropped. Setting the field to null alone
        // would leave a running timer unreachable from here.
        if (imynbeeTimer != null){
            imynbeeTimer.stop();
        }
        imynbeeTimer = null;

        // Delete stored info
        removeStoredInfo();
    }

    public String getPicpalDescription() {
        return iPicpalDescription;
    }

    private void sendPicpalInformation(String aErrorMessage) {
        Logger.d(TAG, "deletePicpalInformation ++");

        if (aErrorMessage == null) {
            Logger.e(TAG, "Message is null");
            Logger.d(TAG, "deletePicpalInformation --");
            return;
        }

        // The huddle is removed from the map and its picpal deleted before the error is broadcast.
        // A null message returns earlier and leaves all of this untouched.
        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);

        iPicpalEngine.deletePicpal(mContext, mCreatedHuddleUUID);

        // Broadcast it
        Logger.d(TAG, "Broadcasting server error");

        mHuddleEngine.broadcastHuddleDownloadMessage(aErrorMessage, mCreatedHuddleUUID, null, iUsersCount);
        Logger.d(TAG, "deletePicpalInformation --");
    }

    public void setIsCreatedByUser(boolean aIsCreatedByUser) {
        Logger.d(TAG, "setIsCreatedByUser()++");

        isCreatedByUser = aIsCreatedByUser;

        Logger.d(TAG, "setIsCreatedByUser()--");
    }

    public boolean isConnectedToSocket() {
        Logger.d(TAG, "isConnectedToSocket()++");
        Logger.d(TAG, "isConnectedToSocket()--");

        // This reads the service's static flag, so it reports the shared socket state rather than
        // anything held by this engine.
        return SocketConnectionService.mIsSocketConnected;
    }

    public String getWrittenTextInfoString() {
        String lResult;

        Logger.d(TAG, "getWrittenTextInfoString()++");

        // Returns null when no text has been set. Callers must check for null before using the
        // result.
        if (iTextInfo == null) {
            Logger.d(TAG, "iTextInfo is null");
            Logger.d(TAG, "getWrittenTextInfoString()--");
            lResult = null;
        } else {
            Logger.d(TAG, "iTextInfo: " + iTextInfo.toString());
            Logger.d(TAG, "getWrittenTextInfoString()--");

            lResult = iTextInfo.toString();
        }

        return lResult;
    }

    public void sendTextInfoToServer() {
        Logger.d(TAG, "sendTextInfoServer() ++");

        if (checkIfDismissed()) {
            Logger.d(TAG, "sendTextInfoToServer() already dismissed");
            return;
        }

        // With no written text, a placeholder text object is sent only once the image is marked as
        // sent. If the image has not been sent, nothing goes to the server.
        if (iTextInfo == null || iTextInfo.length() == 0) {
            Logger.w(TAG,"iTextInfo is either null or empty and image sent to server. Sending empty text");

            if(solmeraPicpal.isImageSentToServer(mCreatedHuddleUUID)){
                Logger.d(TAG, "iTextInfo image sent to server and iTextinfo is null. Sending empty one");
                solmeraProfile lUserProfile = iPicpalEngine.getProfileUser();
                JSONObject lTextInfo = solmeraHuddleUtils.generateTextInfoJSONObject("",
                        0, 0, 0, 0, 0f,
                        String.format("#%06X", Integer.valueOf(393229)),
                        String.format("#%06X", Integer.valueOf(393228)),
                        mCreatedHuddleUUID, lUserProfile.getmUserID(), lUserProfile.getAccessToken(), lUserProfile.getRefreshToken());

                Logger.d(TAG, "lTextInfo: " + lTextInfo);
                mService.sendHuddleInfo(lTextInfo);
            }
        } else {
            mService.sendHuddleInfo(iTextInfo);
            Logger.d(TAG, "sendTextInfoServer() --");
        }
    }

    public void setTextInfo(JSONObject aTextJSONObject) {
        Logger.d(TAG, "setTextInfo()++");

        // Only the first non-null object is kept. Later calls are ignored while a value is held,
        // so a newer text cannot replace it here.
        if (iTextInfo != null) {
            Logger.w(TAG, "iTextInfo not null. Not assigning");
            return;
        }

        if (aTextJSONObject == null) {
            Logger.w(TAG, "aTextJSONObject is null. Not assigning");
            return;
        }

        Logger.d(TAG, "aTextJsonObject: " + aTextJSONObject.toString());
        iTextInfo = aTextJSONObject;

        Logger.d(TAG, "setTextInfo()--");
    }

    public void setPreviewTextInfo(JSONObject aTextJSONObject) {
        Logger.d(TAG, "setPreviewTextInfo()++");

        // Same rule as setTextInfo: the first non-null preview object is kept and later ones are
        // ignored.
        if (iPreviewTextInfo != null) {
            Logger.w(TAG, "iTextInfo not null. Not assigning");
            return;
        }

        if (aTextJSONObject == null) {
            Logger.w(TAG, "aTextJSONObject is null. Not assigning");
            return;
        }

        Logger.d(TAG, "aTextJsonObject: " + aTextJSONObject.toString());
        iPreviewTextInfo = aTextJSONObject;

        Logger.d(TAG, "setPreviewTextInfo()--");
    }

    private void saveImageInFilePath(String aFilePath,byte[] aData,final solmeraPicpalEngineCallbacks.OnImageInFilePathListener aListener){
        Logger.d(TAG, "saveImageInTempFile()++");

        if (aData == null) {
            Logger.d(TAG, "aData is null. Cannot save");
            Logger.d(TAG, "saveImageInTempFile()--");
            return;
        }

        // Save the image at the given path
        iPicpalEngine.saveImageToFilePath(aData,aFilePath, new solmeraPicpalEngineCallbacks.OnSaveFileListener() {
            @Override
            public void onFileCreated(String aError, String aTempImagePath) {
                // The listener is called only on success, with a null error. A failed save, or
                // null aData above, never calls it, so a caller waiting on it gets no reply.
                if (aError == null && aTempImagePath != null &&
                        !aTempImagePath.isEmpty()) {
                    Logger.d(TAG, "File saved successfully at temp path " + aTempImagePath + " Saving in database");

                    if (aListener != null) {
                        aListener.onImageSaveComplete(null, aTempImagePath);
                    }

                    Logger.d(TAG, "saveImageInTempFile()--");
                } else {
                    Logger.d(TAG, "saveImageInTempFile()--");
                }
            }
        });
    }

    private void setImageAndTextSentAsTrue(){

        solmeraPicpal.markImageAndTextAsSent(mCreatedHuddleUUID);
    }

    public int getUserPosition() {
        Logger.d(TAG, "getUserPosition()++");
        Logger.d(TAG, "getUserPosition()--");

        return iUserPosition;
    }

    public void setUserPosition(int aPosition) {
        Logger.d(TAG, "setUserPosition(pos)++");

        Logger.d(TAG, "aPosition: " + aPosition);
        iUserPosition = aPosition;

        Logger.d(TAG, "setUserPosition(pos)--");
    }

    public Point getCollageSizeFromPayload(String aPayload) {
        Logger.d(TAG, "getCollageSizeFromPayload()++");

        Point lImageSize = new Point(0, 0);

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null");
            Logger.d(TAG, "getCollageSizeFromPayload()--");

            return lImageSize;
        }

        try {
            JSONObject lPayloadObject = new JSONObject(aPayload);
            // Read width and height
            int lImageWidth = lPayloadObject.getInt("width");
            int lImageHeight = lPayloadObject.getInt("height");

            // Both values are assigned only after both keys parse. A payload missing either key
            // returns (0, 0), never a half-filled point.
            lImageSize.x = lImageWidth;
            lImageSize.y = lImageHeight;
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException while parsing");
            e.printStackTrace();
        }

        Logger.d(TAG, "getCollageSizeFromPayload()--");

        return lImageSize;
    }

    public void processCapturedImage(byte[] aImageData, final
    IndividualHuddleEngineCallbacks.OnProcessCapturedImageCompletionListener aCallBack) {

        storeImageByteData(aImageData, new IndividualHuddleEngineCallbacks.OnCapturedImageFileWriteCompleteListener() {
            @Override
            public void onCapturedImageFileWriteComplete(String aError, String aPicpalID) {

                // The record update and the callback are posted to the main looper, so both run on
                // the main thread whatever thread reports the file write. The callback runs even
                // when aError is set, after the record has been updated.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

                        if (lPicpal == null) {
                            lPicpal = new solmeraPicpal();
                            lPicpal.setmID(mCreatedHuddleUUID);
                            if(mMemebersUserIDList!=null){
                                Logger.d(TAG,"mMembersUserIDList : "+mMemebersUserIDList.toString());
                                // The list is stored in ArrayList.toString() form, so members "a"
                                // and "b" are saved as "[a, b]". This happens only when a new
                                // record is created.
                                lPicpal.setiUsersList(mMemebersUserIDList.toString());
                            }
                        }

                        // Each capture adds one to the stored retake count. A record that stores 2
                        // ends up with 3, and the image is flagged as unsent so the new capture
                        // has to be sent again.
                        int lRetakeCount = lPicpal.getRetakeCount() + 1;

                        Logger.d(TAG, "lRetakeCount of processCapturedImage: " + lRetakeCount);

                        // The retake count is saved together with the unsent flag in one save()
                        // call.
                        lPicpal.setRetakeCount(lRetakeCount);
                        lPicpal.setImageSent(false);

                        lPicpal.save();
                        aCallBack.OnProcessCapturedImageComplete(aError, aPicpalID);
                    } // Method end
                }); // Runnable end
            } // Method end
        }); // Listener end
    }

    private String getImageIDFromPayload(String aPayload) {
        Logger.d(TAG, "getImageIDFromPayload()++");

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. Return");
            Logger.d(TAG, "getImageIDFromPayload()--");

            return null;
        }

        try {
            JSONObject lPayloadJSONObject = new JSONObject(aPayload);
            // A missing "imageId" key throws inside the try, so a null return means either a null
            // payload or a payload without the key.
            String lImageID = lPayloadJSONObject.getString("imageId");

            Logger.d(TAG, "getImageIDFromPayload()--");

            return lImageID;
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException: ");
            e.printStackTrace();
        }
        Logger.d(TAG, "getImageIDFromPayload()--");

        return null;
    }

    private String getSentImageHashFromPayload(String aPayload) {
        Logger.d(TAG, "getSentImageHashFromPayload()++");

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. Return");
            Logger.d(TAG, "getSentImageHashFromPayload()--");

            return null;
        }

        try {
            JSONObject lPayloadJSONObject = new JSONObject(aPayload);
            // As with the image ID, a null return covers both a null payload and a missing "hash"
            // key.
            String lSentImageHash = lPayloadJSONObject.getString("hash");

            Logger.d(TAG, "getSentImageHashFromPayload()--");

            return lSentImageHash;
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException: ");
            e.printStackTrace();
        }
        Logger.d(TAG, "getSentImageHashFromPayload()--");

        return null;
    }


    public void destroyCameraData() {
        Logger.d(TAG, "destroyCameraData()++");

        // Clears both the final and the camera buffers. A later send needs handleRetake or
        // handleImageEdit to load data again.
        iFinalImageData = null;
        mCameraImageData = null;

        Logger.d(TAG, "destroyCameraData()--");
    }

    public void removeTempFile() {
        iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
    }

    public String getEditImageInputFilePath() {
        return iEditImageInputFilePath;
    }

    public void setEditImageInputFilePath(String iEditImageInputFilePath) {
        this.iEditImageInputFilePath = iEditImageInputFilePath;
    }

    public String getEditImageOutputFilePath() {
        return iEditImageOutputFilePath;
    }

    public void setEditImageOutputFilePath(String iEditImageOutputFilePath) {
        this.iEditImageOutputFilePath = iEditImageOutputFilePath;
    }

    public void copyFileDataToTempFile(String aFilePath) {
        Logger.d(TAG, "copyFileDataToTempFile()++");

        if (aFilePath == null) {
            Logger.e(TAG, "aFilePath is null. Return");
            Logger.d(TAG, "copyFileDataToTempFile()--");
            return;
        }

        File lSourceFile = new File(aFilePath);

        if (lSourceFile == null || (!lSourceFile.exists())) {
            Logger.e(TAG, "lSourceFile is null or doesn't exists. Return");
            return;
        }

        // The temp path is created lazily on first use from the huddle UUID and the current user's
        // ID, and is reused after that.
        if (iTempFilePath == null) {
            Logger.e(TAG, "lTmepImagePath is null. Return");

            iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext, mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
        }

        File lTempImageFile = new File(iTempFilePath);

        if (lTempImageFile == null) {
            Logger.d(TAG, "lTmepImageFile is null. Return");
            return;
        }

        // An IO failure is only logged, so the caller cannot tell whether the copy happened.
        try {
            solmeraFileUtils.copyCollageImage(lSourceFile, lTempImageFile);
        } catch (IOException e) {
            Logger.e(TAG, "IOexception while copying file");
            return;
        }

        Logger.d(TAG, "copyFileDataToTempFile()--");
    }

    public void handleRetake(final IndividualHuddleEngineCallbacks.OnRetakeCompletionListener aListener) {
        Logger.e(TAG, "increaseRetakeCount()++");

        // The read is asynchronous. The closing log line below can run before this callback, and
        // mCameraImageData is replaced only when the read succeeds.
        iPicpalEngine.readByteArrayFromFile(iTempFilePath, new solmeraPicpalEngineCallbacks.OnByteArrayReadListener() {
            @Override
            public void onBytesArrayReadFromFile(String aError, byte[] aData) {
                Logger.d(TAG, "onBytesArrayReadFromFile()++");

                if (aError != null) {
                    Logger.d(TAG, aError);
                    Logger.d(TAG, "onBytesArrayReadFromFile()--");

                    if (aListener != null){
                        aListener.OnRetakeComplete(aError);
                    }
                } else {
                    Logger.d(TAG, "assigning aData to cameraImageData");
                    mCameraImageData = aData;

                    if (aListener != null){
                        aListener.OnRetakeComplete(null);
                    }

                    Logger.d(TAG, "increaseRetakeCount()--");
                }
            }
        });
        Logger.e(TAG, "increaseRetakeCount()--");
    }
    public void handleImageEdit(String aFilePathToCopy,final IndividualHuddleEngineCallbacks.OnEditImageCompletionListener aListener){
        Logger.e(TAG, "handleImageEdit()++");

        // Same flow as handleRetake, but it reads from the given path instead of the stored temp
        // path.
        iPicpalEngine.readByteArrayFromFile(aFilePathToCopy, new solmeraPicpalEngineCallbacks.OnByteArrayReadListener() {
            @Override
            public void onBytesArrayReadFromFile(String aError, byte[] aData) {
                Logger.d(TAG, "onBytesArrayReadFromFile()++");

                if (aError != null) {
                    Logger.d(TAG, aError);

                    if (aListener != null){
                        aListener.OnImageEditComplete(aError);
                    }

                    Logger.d(TAG, "onBytesArrayReadFromFile()--");
                } else {
                    Logger.d(TAG, "assigning aData to cameraImageData");
                    mCameraImageData = aData;

                    if (aListener != null){
                        aListener.OnImageEditComplete(null);
                    }

                    Logger.d(TAG, "onBytesArrayReadFromFile()--");
                }
            }
        } );
        Logger.e(TAG, "handleImageEdit()--");
    }

    /**
     * Unlike processCapturedImage, this does nothing when no record exists, and it also clears the
     * text-sent flag so both image and text are sent again.
     */
    public void incrementRetakeCount() {

        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

        if (lPicpal == null) {
            Logger.d(TAG, "lPicpal is null. Return");
            return;
        }

        int lRetakeCount = lPicpal.getRetakeCount();
        lRetakeCount++;

        lPicpal.setRetakeCount(lRetakeCount);
        // Both flags are cleared in the same save so the record never shows the image as sent with
        // a stale retake count.
        lPicpal.setImageSent(false);
        lPicpal.setIsTextSent(false);

        lPicpal.save();
    }

    public void deleteEditedImages() {
        Logger.d(TAG, "deleteEditedImages()++");

        Logger.d(TAG, "deleteEditedImages()--");
    }

    public String getCollageScreenText() {
        return iCollageScreenText;
    }

    public void setCollageScreenText(String iCollageScreenText) {
        this.iCollageScreenText = iCollageScreenText;
    }

    public int getiCollageEditTextPosition() {
        return iCollageEditTextPosition;
    }

    public void setiCollageEditTextPosition(int iCollageEditTextPosition) {
        this.iCollageEditTextPosition = iCollageEditTextPosition;
    }

    public boolean IsCollageEditTextTopMarginSet() {
        return iIsCollageEditTextTopMarginSet;
    }

    public void setIsCollageEditTextTopMarginSet(boolean iIsTopMarginSet) {
        this.iIsCollageEditTextTopMarginSet = iIsTopMarginSet;
    }
}
