package com.solmera.picpal.solmeraEngine;
import android.content.Context;
import android.util.Base64;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener,MediaDownloadEngine.onCollageDownloadListener
{
    private Context                                     mContext;
    private static String TAG = "IndividualHuddleEngine";
    public JSONObject mStartHuddleParameter;
    public JSONObject mJoinHuddleParameter;
    private ArrayList<String> mMemebersUserIDList;
    private HuddleEngine                                mHuddleEngine;
    private solmeraPicpalEngine                         iPicpalEngine;
    private HuddleTimerEvent                            iHuddleTimerEvent;
    private String iHuddleNotificationMessage;
    private String mHuddleSubject;

    private long                                        mGraceEpoch                 = 0;
    private int                                        iUsersCount;
    public String mCreatedHuddleUUID;
    private ArrayList<solmeraFacebookContact>            iMembersFacebookContactList;
    private byte                                        iAttempt                    = 0;
    private solmeraTimer                                imynbeeTimer;
    private JSONObject                                  iTextInfo                   = null;
    private byte[]                                      mCameraImageData;
    private String                                          mCollageFilePath;

     private static String                               mUserPhoneNumber;
     private static String                               mAccessToken;
     private static String                               mRefreshToken;

    SocketConnectionService                             mService;

    /**
     * Couples a huddle ID to the moment its timer event expires. The expiry is given in
     * milliseconds.
     */
    public class HuddleTimerEvent implements solmeraEventsTimer.solmeraTimerEvent
    {

        private long iGraceTime;
        private String iHuddleID;
        public HuddleTimerEvent(String aHuddleID, long aGraceTime)
        {
            iGraceTime = aGraceTime;
            iHuddleID = aHuddleID;
        }

        /**
         * Returns the value exactly as passed in. createHuddleTimerEvent supplies it already
         * scaled to milliseconds.
         */
        @Override
        public long getExpiryTimeInUTC()
        {
            return iGraceTime;
        }

        public String getHuddleID()
        {
            return iHuddleID;
        }
    }

    public byte getMembersSize()
    {
        // The size is narrowed to a byte. Counts above 127 wrap, so 128 would read as -128.
        return (byte) iMembersFacebookContactList.size();
    }

    private void updateCollageImage()
    {

    }


    private byte[] getDecodeBaseData(String JSONresult)
    {
        byte[] decodedData = null;
        if (JSONresult == null)
        {
            Logger.e(TAG,"JSONResult is null. Returning");
            return decodedData;
        }
        JSONObject jObject;
        try
        {
            jObject = new JSONObject(JSONresult);
            // Flag 0 is Base64.DEFAULT. Malformed Base64 or a missing image key is caught, and the
            // method then returns null.
            decodedData = Base64.decode(jObject.getString(HuddleJSONInfo.KEY_IMAGE), 0);
            // The parsed object holding the encoded image is released, and a collection is
            // requested before the decoded bytes are returned.
            jObject = null;
            System.gc();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception while decoding data");
            e.printStackTrace();
        }
        return decodedData;
    }
    private void sendBroadcast(JSONObject aIntermediateImageDetail)
    {
        Logger.d(TAG, "Broadcasting information");
        // The broadcast uses the current mCreatedHuddleUUID and mCollageFilePath. It therefore has
        // to run before removeStoredInfo clears them.
        solmeraBroadcastUtils.broadcastCollageDownloadMessage(mContext, mCreatedHuddleUUID, mCollageFilePath, aIntermediateImageDetail);
    }


    private void sendHuddleResultBroadcast()
    {
        Logger.d(TAG, "Broadcasting final collage complete information and userscount is "+iUsersCount);
        // The broadcast carries the current value of iUsersCount, so that value must be set before
        // this call.
        solmeraBroadcastUtils.sendHuddleResultBroadcast(null,mContext, mCreatedHuddleUUID, mCollageFilePath, iUsersCount);
    }

    private void downloadCollage()
    {
        // The loader is created for the current mCreatedHuddleUUID in download mode. This object
        // registers as its listener to receive the results.
        SocketImageLoader downloadEngine = new SocketImageLoader(mContext, mCreatedHuddleUUID,  SocketImageLoader.CollageEngineProcess.processDownload);
        downloadEngine.registerForListener(this);
    }

    private String getNotificationMessage(String aPayload)
    {
        String notificationMessage = null;
        try
        {
            JSONObject lJsonObject = new JSONObject(aPayload);
            // A missing key or bad payload is caught, and the method returns null.
            notificationMessage = lJsonObject.getString(HuddleJSONInfo.KEY_HUDDLE_NOTIFICATION_MESSAGE);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Exception while getting ");
        }
        return notificationMessage;
    }

    public String getiHuddleNotificationMessage(){
        return iHuddleNotificationMessage;
    }

    private long getHuddleLockTime(String aPayload)
    {
        long receivedTimeout = 0;
        try
        {
            JSONObject json = new JSONObject(aPayload);
            // The value is read as a string and then parsed, so any content that parses as a long
            // is accepted. A missing key or non-numeric text is caught and gives 0. Callers cannot
            // tell 0 apart from a failure.
            receivedTimeout = Long.parseLong(json.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.e(TAG,"Exception other than json parsing");
            e.printStackTrace();
        }
        return receivedTimeout;
    }

    /**
     * The phone number and both tokens are static, so clearing them here also clears them for
     * every other instance of this class.
     */
    private void removeStoredInfo()
    {
        Logger.d(TAG, "Assinging stored info to null.");
        mCreatedHuddleUUID = null;
        mHuddleSubject = null;
        iHuddleNotificationMessage = null;
        mMemebersUserIDList = null;
        mStartHuddleParameter = null;
        mJoinHuddleParameter  = null;
        mUserPhoneNumber = null;
        mAccessToken = null;
        mRefreshToken = null;
        mCollageFilePath = null;
        mCameraImageData = null;
    }


    private String getCreatorJSONString(String aPayload)
    {
        Logger.d(TAG, "getCreatorJSONString is called");
        String lOwnerJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            // getJSONObject throws when the owner key is missing or is not an object. That case is
            // caught, and null is returned.
            JSONObject lOwnerObject = lHuddleObject.getJSONObject(HuddleJSONInfo.KEY_OWNER);
            lOwnerJSONString = lOwnerObject.toString();

        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }
        return lOwnerJSONString;
    }

    private String getInviteesJSONString(String aPayload)
    {
        Logger.d(TAG, "getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            // A missing key returns null, not an empty array string. A payload that cannot be
            // parsed also returns null.
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);
            if (lUsersListJSONArray != null)
            {
                lInviteesJSONString = lUsersListJSONArray.toString();
            }
            Logger.d(TAG, "Users list string is " + lInviteesJSONString);
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }
        return lInviteesJSONString;
    }

    private String getAlreadyJoinedJSONString(String aPayload)
    {
        Logger.d(TAG, "getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            // This has the same contract as getInviteesJSONString but reads the joined-members
            // key. A missing array or bad payload gives null.
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
            if (lUsersListJSONArray != null)
            {
                lInviteesJSONString = lUsersListJSONArray.toString();
            }
            Logger.d(TAG, "Users list string is " + lInviteesJSONString);
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }
        return lInviteesJSONString;
    }

    private String getUserIDsJSONString(String aPayload)
    {
        Logger.d(TAG, "getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            // This reads the user-ID array. A missing array or bad payload gives null.
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_USER_IDS);
            if(lUsersListJSONArray!=null)
            {
                lInviteesJSONString = lUsersListJSONArray.toString();
            }
            Logger.d(TAG,"Users list string is "+lInviteesJSONString);
        }
        catch(Exception e)
        {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }
        return lInviteesJSONString;
    }
    private int getUsersCount(String aPayload)
    {
        int lUsersCount = 0;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_USER_IDS);
            if(lUsersListJSONArray!=null)
            {
               // The result is one more than the number of listed IDs, so 3 IDs give 4. A missing
               // array or a bad payload gives 0, not 1.
               lUsersCount = lUsersListJSONArray.length() + 1;
            }
            Logger.d(TAG,"Users list count is "+lUsersCount);
        }
        catch(Exception e)
        {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }
        return lUsersCount;
    }

    private int getFinalUsersCount(String aPayload)
    {
        int lUsersCount = 0;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
            if(lUsersListJSONArray!=null)
            {
                // Unlike getUsersCount, joined members are counted as listed, with nothing added.
                // A missing array or a bad payload gives 0.
                lUsersCount = lUsersListJSONArray.length();
            }
            Logger.d(TAG,"final Users list count is "+lUsersCount);
        }
        catch(Exception e)
        {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }
        return lUsersCount;
    }

    public long getmGraceEpoch()
    {
        return mGraceEpoch;
    }

    public void setmGraceEpoch(long mGraceEpoch)
    {
        this.mGraceEpoch = mGraceEpoch;
    }

    public void createHuddleTimerEvent()
    {
        Logger.d(TAG, "Creating a new HuddleTimerEvent");
        Logger.d(TAG,"mGraceEpoch is "+mGraceEpoch);
        // mGraceEpoch is held in seconds and the timer expects milliseconds, so it is scaled here.
        // For example, 1700000000 becomes 1700000000000. The product is a long, so it does not
        // overflow. Setting mCreatedHuddleUUID and mGraceEpoch first is required, because the
        // event copies both values at this moment.
        iHuddleTimerEvent = new HuddleTimerEvent(mCreatedHuddleUUID, mGraceEpoch*1000);
    }

    public HuddleTimerEvent getHuddleTimerEvent()
    {
        return iHuddleTimerEvent;
    }

    public String getmCreatedHuddleUUID()
    {
        return mCreatedHuddleUUID;
    }

    public void setmCreatedHuddleUUID(String mCreatedHuddleUUID)
    {
        this.mCreatedHuddleUUID = mCreatedHuddleUUID;
    }


    public void DownloadHuddleCollage(String aHuddleID)
    {

    }


    public void  startHTTPRetry()
    {
        Logger.d(TAG, "startHTTPRetry called");
        if(solmeraNetworkUtils.checkInternetConnection(mContext))
        {
            Logger.d(TAG, "Internet is present. Attempting retry");
        }
        else
        {
            Logger.w(TAG, "No internet connection. Not retrying");
            return;
        }
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
        if (lPicpal == null)
        {
            Logger.e(TAG,"lPicpal is null. Return");
            return;
        }
        String lStatus = lPicpal.getmStatus();
        Logger.d(TAG, "StartHTTPREtry lStatus: " + lStatus);
        // The checks run in order and each one exits early: no network, no stored record, status
        // "ConvoDone", a text-overlaid file already on disk, or a final image already on disk. A
        // download is requested only if none of them applies.
        if(lStatus != null && lStatus.equals("ConvoDone"))
        {
            Logger.w(TAG, "lStatus is convo done. return");
            return;
        }

        boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(mContext, mCreatedHuddleUUID);
        Logger.d(TAG, "lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);
        if(lDoesPicpalFileWithTextExiss)
        {
            return;
        }

        String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(mCreatedHuddleUUID);
        if(lPicpalImagePath != null)
        {
            Logger.d(TAG,"Final Picpal image is present. Return");
            Logger.d(TAG, "startHTTPRetry()--");
            return;
        }

        iPicpalEngine.getPicpalImage(mCreatedHuddleUUID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener()
        {
            @Override
            public void onMediaDownloadComplete(String aError, String aShareID, String aSavedPath)
            {
                // Only errors whose text contains "volley.ServerError" are retried. Any other
                // non-null error ends here with no retry and no broadcast. A null error is treated
                // as success.
                if(aError!=null && aError.contains("volley.ServerError"))
                {
                    Logger.d(TAG,"Error is of type server error end");
                    if(isEligibleToRetry())
                    {
                        Logger.d(TAG,"Eligible to retry. Retrying");
                        // The attempt count is stored with the record before the next try is
                        // scheduled, so it is already persisted when the timer fires.
                        solmeraPicpal.setDownloadAttempt(mCreatedHuddleUUID, iAttempt);
                        // Any pending timer is stopped before a new one is made, so at most one
                        // retry is waiting at a time. Each retry re-enters startHTTPRetry and
                        // repeats every early-exit check.
                        if(imynbeeTimer!=null)
                        {
                            Logger.w(TAG,"imyndbeeTimer is not null. Destroying");
                            imynbeeTimer.stop();
                            imynbeeTimer = null;
                        }
                        imynbeeTimer = new solmeraTimer()
                        {
                            @Override
                            public void onTimerCallback()
                            {
                                Logger.d(TAG,"onTimerCallback is called for imyndbeeTimer");
                                startHTTPRetry();
                            }
                        };
                        Logger.d(TAG,"Scheduling once for next 10 sec");
                        imynbeeTimer.scheduleAtOnce(10000L);
                        imynbeeTimer.start();
                    }
                    else
                    {
                        // When retries are used up, the stored picpal is deleted before the error
                        // is broadcast.
                        Logger.d(TAG,"iAttemp is more than 3. Stopping retry");
                        if(iPicpalEngine != null)
                        {
                            iPicpalEngine.deletePicpal(mContext,mCreatedHuddleUUID);
                        }
                        endHTTPRetry(aError);
                    }

                }
                else
                {
                    Logger.e(TAG,"Error is type other than server error");
                    if(aError == null)
                    {
                        Logger.d(TAG,"aError is null. calling PicpalCompleteProcedure");
                        startPicpalCompleteProcedure(aShareID, aSavedPath, true);
                    }
                }
            }
        });
    }

    public void endHTTPRetry(String aError)
    {
        Logger.d(TAG, "endHTTPRetry is called");
        mHuddleEngine.broadcastHuddleDownloadMessage(aError, mCreatedHuddleUUID, null, 0);
    }

    private String getJoinedUser(String aPayload)
    {
        String lJoinedUserID = null;
        Logger.d(TAG,"getJoinedUser called");
        // A null payload returns null without parsing. A missing join-source key also returns
        // null.
        if(aPayload == null)
        {
            Logger.d(TAG,"aPayload is null. Returning");
        }
        else
        {
            Logger.d(TAG,"Parsing payload");
            try
            {
                JSONObject lHuddleObject = new JSONObject(aPayload);
                lJoinedUserID = lHuddleObject.getString(HuddleJSONInfo.KEY_HUDDLE_JOIN_SOURCE);
            }
            catch (JSONException e)
            {
                Logger.d(TAG,"JSONException while parsing");
                e.printStackTrace();
            }
        }

        return lJoinedUserID;
    }

    private String  getUserName(String aUserID)
    {
        String lUserName = null;
        Logger.d(TAG,"getUserName is called");
        if(aUserID == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
        }
        else
        {
            // mUserPhoneNumber must be set before a non-null ID is passed. Matching the local
            // user's number yields "You" instead of a looked-up name.
            if (mUserPhoneNumber.equals(aUserID))
            {
                Logger.d(TAG, "Joined user is phone user");
                lUserName = "You";
            }
            else
            {
                Logger.d(TAG, "Searching contact database for name");
                // Names are looked up first in the application-wide contact map. Only if that
                // fails is iMembersFacebookContactList searched, and that list must be non-null on
                // this path. If neither finds the ID, null is returned.
                solmeraFacebookContact lFacebookContact = ((PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
                if (lFacebookContact == null)
                {
                    Logger.d(TAG, "Searching in server info for name");
                    for (solmeraFacebookContact contact : iMembersFacebookContactList)
                    {
                        String lContactID = contact.getUserID();
                        if (aUserID.equals(lContactID))
                        {
                            Logger.d(TAG, "User found");
                            lUserName = contact.getiDisplayName();
                            break;
                        }
                    }
                }
                else
                {
                    Logger.d(TAG, "user found in Facebook contact database");
                    lUserName = lFacebookContact.getiDisplayName();
                }
            }
        }
        return lUserName;
    }
    public solmeraFacebookContact getUserData(String aUserID){

        solmeraFacebookContact lUserData = null;
        Logger.d(TAG,"getUserData called");
        if(aUserID == null)
        {
            Logger.e(TAG,"aUserID is null. Return");
        }
        else {
            Logger.d(TAG, "getUserName is called");
            if (aUserID == null) {
                Logger.e(TAG, "aUserID is null. Returning");
            } else {
                Logger.d(TAG, "Searching contact database for name");
                // A null member list or an unknown ID returns null. The first contact with a
                // matching ID wins.
                if (iMembersFacebookContactList != null) {
                    for (solmeraFacebookContact contact : iMembersFacebookContactList) {
                        String lContactID = contact.getUserID();
                        if (aUserID.equals(lContactID)) {
                            Logger.d(TAG, "User found");
                            lUserData = contact;
                            break;
                        }
                    }
                }
            }
        }
        return lUserData;
    }

    public void sendMessage(String aMessage, int aEditTextWidth, int aEditTextHeight, int aEditTextX, int aEditTextY, float aEditTextSize,
                            String aEditTextBackgroundHex, String aEditTextColorHex)
    {
        Logger.d(TAG,"sendMessage called");
        if(aMessage == null)
        {
            Logger.e(TAG,"aMessage is null. Return");
        }
        else
        {
            Logger.d(TAG,"Sending entered text message to server");
            try
            {
                JSONObject lTextObject = new JSONObject();
                lTextObject.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.KEY_HUDDLE_TEXT_COMMAND);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);
                lTextObject.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
                lTextObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN,mAccessToken);
                lTextObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN,mRefreshToken);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT, aMessage);

                Logger.d(TAG, "Creating text background object");
                JSONObject lTextBackgroundObject = new JSONObject();
                lTextBackgroundObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR, aEditTextBackgroundHex);
                // Background opacity is always sent as 1, whatever the caller chose.
                lTextBackgroundObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY, 1);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND, lTextBackgroundObject);

                Logger.d(TAG,"Creating position object");
                JSONObject lPositionObject = new JSONObject();
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y,aEditTextY);
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W,aEditTextWidth);
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X,aEditTextX);
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H,aEditTextHeight);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION,lPositionObject);

                Logger.d(TAG,"Creating font object");
                JSONObject lFontObject = new JSONObject();
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME,"HelveticaNeue-Medium");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY, 0);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE,"normal");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE,aEditTextSize);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR,aEditTextColorHex);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT,lFontObject);

                // The version number is attached so the receiving side gets it with every text
                // message.
                lTextObject.put(HuddleJSONInfo.KEY_FACEBOOK_USER_VERSION, FeedConfig.getVersionNumber(mContext));

                // The text is saved with isTextSent false before any socket or dismissal check.
                // Even if the method returns early below, the entered text stays in the database
                // to be sent later. If no record exists for mCreatedHuddleUUID, nothing is saved
                // and nothing is sent.
                Logger.d(TAG, "Saving text info in database");
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                if (lPicpal != null)
                {
                    lPicpal.setIsTextSent(false);
                    lPicpal.setUserEnteredTextInfo(lTextObject.toString());
                    lPicpal.save();
                }
                iTextInfo = lTextObject;

                // While the socket is down, this only asks for a reconnect and returns. The text
                // is not queued here beyond the saved record and iTextInfo.
                if(!SocketConnectionService.mIsSocketConnected)
                {
                    Logger.d(TAG, "Reconnecting to socket");
                    mService.reconnect();
                    return;
                }

                if(checkIfDismissed())
                {
                    return;
                }

                // The text goes out only after the image has reached the server and only if it has
                // not been sent already. Otherwise it waits in the saved record.
                boolean isImageSentToServer = lPicpal != null && lPicpal.isImageSentToServer();
                if(isImageSentToServer && !lPicpal.isTextSent())
                {
                    Logger.d(TAG,"already joined or image sent. Sending text info");
                    mService.sendHuddleInfo(iTextInfo);
                }

            }
            catch (JSONException e)
            {
                Logger.e(TAG,"JSONException in creating Text object");
                e.printStackTrace();
            }

        }
    }

}
