/*
 * Runs one huddle session on the client: it builds the start, join, leave, reject and text
 * commands and the image upload, and sends them through SocketConnectionService. Server JSON
 * enters through onMessageReceived, and parsePayload keeps only payloads carrying this instance's
 * huddle ID. For those payloads it updates the epochs, members, texts and status string, merges
 * them into the stored solmeraPicpal record with saveHuddleInDatabase, and tells registered
 * HuddleListeners or local broadcast receivers. Collage bytes arrive through saveImageByteArray,
 * onWriteComplete or the HTTP download callbacks; failed HTTP downloads are retried by a timer or
 * on a connectivity broadcast, but only within a window after the grace epoch. The phone number
 * and tokens are static fields, so each new instance overwrites them for all instances, and
 * mCreatedHuddleUUID must be set before any payload arrives.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for SocketImageLoader, file writes and MediaDownloadEngine. The
 * download and retry paths register this instance on each new loader or engine, so results come
 * back into the callbacks below.
 */
public class solmeraSinglePicpalEngine implements SocketImageLoader.onSocketEngineListener, solmeraFileUtils.FileWriteAsyncListener,MediaDownloadEngine.onCollageDownloadListener {


    /**
     * Used as the process-error text when a start or join command cannot be built as JSON.
     */
    public static final String FAILED_TO_CONNECT = "Failed to connect to server";
    public static final String ERROR_HUDDLE_LOCKED = "Huddle is already locked";

    /**
     * Length in seconds of the window after mGraceEpoch in which a server-error download failure
     * may still be retried; isEligibleToRetry compares it with the present time in seconds.
     */
    private static final long MAX_TIME_DIFFERENCE = 120;
    private static final byte MAX_RETRY_ATTEMPT = 3;
    /**
     * A download failure is treated as retryable only when its error text contains this substring;
     * every other error is just logged.
     */
    private static final String ATTEMPT_ERROR_SERVER = "volley.ServerError";
    /**
     * Delay handed to solmeraTimer.scheduleAtOnce before the next HTTP download attempt is
     * started.
     */
    private static final long ATTEMPT_PERIOD = 10000;

    public enum IntentType {
        IntentCreated,
        IntentSocketInvited,
        IntentGCMInvited
    }

    /**
     * Chooses the huddle type value put into the start command. The type is read back from the
     * start reply, and any value other than the candid one becomes HuddleTypeMemories.
     */
    public enum HuddleType {
        HuddleTypeCandid,
        HuddleTypeMemories
    }


    private static String TAG = "solmeraSinglePicpalEngine";

    /**
     * Timer event handed to the shared solmeraPicpalEngine. It carries this huddle's ID and an
     * expiry value, and is added or removed from the engine as the huddle starts and finishes.
     */
    public class HuddleEventTimer implements solmeraEventsTimer.solmeraTimerEvent {

        private long iGraceTime = 0;
        private String iHuddleID = null;

        public HuddleEventTimer(String aHuddleID,long aGraceTime)
        {
            iGraceTime = aGraceTime;
            iHuddleID = aHuddleID;
        }

        /**
         * Returns the raw value given to the constructor. createHuddleTimerEvent passes the grace
         * epoch in seconds times 1000, so a grace epoch of 1500 gives 1500000, a millisecond
         * value.
         */
        @Override
        public long getExpiryTimeInUTC() {
            return iGraceTime;
        }


        public String getHuddleID()
        {
            return  iHuddleID;
        }

    }


    /**
     * Carries every outgoing command. Start, join and image sending check its connection status
     * first and ask it to reconnect when it is down.
     */
    SocketConnectionService mService;
    /**
     * The ID that parsePayload compares against each incoming payload; payloads for any other ID
     * are ignored, so this field must be set before the server replies.
     */
    public String mCreatedHuddleUUID;
    private Context mContext;

    /**
     * Contacts parsed from the server: invitees plus owner on start, or invited members on join
     * info.
     */
    private ArrayList<solmeraContact> mMembersContactDataList;
    private ArrayList<solmeraFacebookContact> iMembersFacebookContactList;
    /**
     * User IDs to invite when starting; refilled from the join info payload on the receiving side.
     */
    private ArrayList<String> mMemebersUserIDList;
    public JSONObject mStartHuddleParameter;
    public JSONObject mJoinHuddleParameter;
    /**
     * Set once a join info payload yields a non-empty member list, so later join info messages
     * skip the member parsing.
     */
    private boolean mIsUsersListParsingDone = false;
    private String mHuddleSubject;
    public HuddleType mHuddleType;
    /**
     * Raw camera image kept until it has been handed to the service; cleared after a successful
     * send or once the socket loader reports it uploaded.
     */
    private byte[] mCameraImageData;
    /**
     * Static, so shared by every instance; getUserInfo overwrites it, together with both tokens,
     * in each constructor.
     */
    private static String mUserPhoneNumber;
    private static String mAccessToken;
    private static String mRefreshToken;
    /**
     * Guards sendImageRequest so listeners hear about the send-image command only once per
     * instance.
     */
    private boolean mIsSendImageCommandReceived = false;
    private String mCollageFilePath;
    /**
     * Server present epoch in seconds from the start or join reply; 0 means not received, and
     * saveHuddleInDatabase stores it only when above 0.
     */
    private long mDateReceived = 0;
    /**
     * Epoch values come from the start reply in seconds; 0 means unknown. mGraceEpoch also decides
     * whether download retries are allowed.
     */
    private long mEndEpoch = 0;
    private long mGraceEpoch = 0;
    private long iRoomLockEpoch = 0;
    /**
     * Progress string such as Started, Joined, ImageSent, HuddleResultStart, HuddleResultEnd or
     * ImageReceived; saveImageByteArray and onWriteComplete choose between final and partial
     * saving by comparing against it.
     */
    private String mHuddleStatus;
    /**
     * Set only when this instance actually sent the start command; the start reply then makes this
     * instance join its own huddle.
     */
    private boolean isCreatedByUser = false;
    /**
     * Written to the stored record through solmeraPicpal.setDownloadAttempt on each permitted
     * retry and exposed through the accessor pair.
     */
    private byte iAttempt = 0;
    /**
     * Shared engine obtained through getInstance; used to register this huddle, manage its timer
     * event, remove it from the map and broadcast download outcomes.
     */
    private solmeraPicpalEngine mHuddleEngine;
    private String iHuddleNotificationMessage;
    /**
     * Latest texts array from the server; each new array replaces the old one wholesale and is
     * stored as a string.
     */
    private JSONArray iHuddleTextInfo;
    private int iUsersCount = 0;
    /**
     * Created on the start reply from mGraceEpoch; removed from the engine once the final collage
     * is saved.
     */
    private HuddleEventTimer iHuddleTimerEvent;
    /**
     * Text of the form "creator with invitee, invitee", built when the huddle result arrives.
     */
    private String iPicpalDescription;
    /**
     * Raw JSON of the start reply's invitees and owner, kept only until the description is built
     * and then set to null.
     */
    private String iInviteesJSONString;
    private String iOwnersJSONString;

    /**
     * Pending retry timer; onCollageDownloadFailed stops any existing one before creating another,
     * so at most one is held here.
     */
    private solmeraTimer imynbeeTimer;

    // retries the collage download over HTTP once internet is back and the grace epoch has passed
    private BroadcastReceiver iMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Broadcast message received");
            // Only the InternetBroadcast action matters; the receiver is registered solely for
            // that action, and only by the constructor that takes a member list.
            if (intent.getAction().equals("InternetBroadcast")) {
                Logger.d(TAG, "Broadcast received for internet presence");
                long presentEpoch = getPresentTimeEpochInSec();
                // A zero grace epoch means no start reply has been parsed, and a present time at
                // or before it means the server is not yet finished, so no download is attempted
                // in either case.
                if (mGraceEpoch != 0 && presentEpoch > mGraceEpoch) {
                    Logger.d(TAG, "presentEpoch is greater than mGraceEpoch. Starting HTTP download");
                    startHTTPRetry();
                }
            }
        }
    };



    /**
     * Callbacks for UI-side code; each one is fired by a private send helper that loops over every
     * registered listener in registration order.
     */
    public interface HuddleListener {
        void onStartHuddle(String aPayload);

        void onJoinedHuddle(int aHuddleStartTime);

        void onUserJoin(ArrayList<String> aMembersList);

        void onSendImageRequest(ArrayList<String> aMembersList, int aPosition, int aRemainingTime);

        void onReceivedImage();

        void onLeaveHuddle();

        void onServerErrorOccured(int aErrorNumber, String aErrorMessage);

        void onPreviewReceived(String aUserID, Bitmap aImageBitmap);

        void onProcessErrorOccured(String ErrorMessage);

        void sentImageSentToServer();

    }

    /**
     * Copy-on-write list of listeners; each send helper reads it by index at the moment of
     * dispatch.
     */
    private CopyOnWriteArrayList<HuddleListener> mHuddleCallback = new CopyOnWriteArrayList<HuddleListener>();


    /**
     * A listener already present is not added again, so each listener gets one call per event.
     */
    public void registerCallback(HuddleListener callback) {
        Logger.d(TAG, " registerCallback");
        if (!mHuddleCallback.contains(callback)) {
            mHuddleCallback.add(callback);
        }
    }

    public void unregisterCallback(HuddleListener callback) {
        if (mHuddleCallback.contains(callback)) {
            mHuddleCallback.remove(callback);
        }
    }

    /**
     * Builds an instance for an already known huddle ID. No connectivity receiver is registered
     * here, so connectivity-driven download retries do not start for instances built this way.
     */
    public solmeraSinglePicpalEngine(Context aContext, SocketConnectionService aService, String aCreatedHuddleUUID, HuddleType aHuddleType) {
        Logger.d(TAG, "Huddle(context, arraylist) constructor called");
        mContext = aContext;
        mHuddleType = aHuddleType;
        mService = aService;
        mCreatedHuddleUUID = aCreatedHuddleUUID;
        mHuddleEngine = solmeraPicpalEngine.getInstance(aContext);
        // Refreshes the static phone number and tokens from the application's profile user; the
        // cast requires the application context to be PicpalApplication.
        getUserInfo(aContext);

    }

    /**
     * Builds an instance for a new huddle that this user will start; the ID is assigned later by
     * startHuddle, and the connectivity receiver is registered here.
     */
    public solmeraSinglePicpalEngine(Context aContext, ArrayList<String> aMemberList, SocketConnectionService aService, HuddleType aHuddleType, String aHuddleSubject) {
        Logger.d(TAG, "Huddle(context, arraylist, Service, HuddleType, HuddleSubject) constructor called");
        mContext = aContext;
        mMemebersUserIDList = aMemberList;
        mService = aService;
        mHuddleType = aHuddleType;
        mHuddleSubject = aHuddleSubject;
        mHuddleEngine = solmeraPicpalEngine.getInstance(aContext);
        getUserInfo(aContext);
        registerLocalBroadcastListener(aContext);



    }





    /**
     * Builds the start command and sends it if the socket is connected. aHuddleTime goes into the
     * duration field unchanged.
     */
    public void startHuddle(int aHuddleTime) {
        Logger.d(TAG, "Starting new huddle");
        mStartHuddleParameter = new JSONObject();
        // A random UUID with its dashes removed gives 32 hex characters, which becomes this
        // huddle's ID and the filter key for replies.
        mCreatedHuddleUUID = UUID.randomUUID().toString().replace("-", "");
        try {
            mStartHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE);
            // Only candid maps to the candid value; any other type, including null, sends the
            // memory value.
            if (mHuddleType == HuddleType.HuddleTypeCandid) {
                mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_TYPE, HuddleJSONInfo.VALUE_HUDDLE_CANDID);
            } else {
                mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_TYPE, HuddleJSONInfo.VALUE_HUDDLE_MEMORY);
            }
            mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);
            mStartHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
            mStartHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
            mStartHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
            // The subject field is left out entirely when the subject is null or empty.
            if (mHuddleSubject != null && !mHuddleSubject.isEmpty()) {
                mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_SUBJECT, mHuddleSubject);
            }
            if (mMemebersUserIDList != null && !mMemebersUserIDList.isEmpty()) {
                JSONArray inviteesList = new JSONArray();
                // The user's own number is filtered out of the invitees, so a list of self, A and
                // B sends only A and B.
                for (String invitee : mMemebersUserIDList) {
                    if (!invitee.equals(mUserPhoneNumber)) {
                        inviteesList.put(invitee);
                    }
                }
                mStartHuddleParameter.put(HuddleJSONInfo.KEY_USER_IDS, inviteesList);

            }
            mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_DURATION, aHuddleTime);

        } catch (JSONException e) {
            e.printStackTrace();
            // Listeners are told through onProcessErrorOccured with FAILED_TO_CONNECT.
            sendProcessError(FAILED_TO_CONNECT);
        }


        // When connected, the huddle is registered with the shared engine before the command goes
        // out, and isCreatedByUser makes the start reply trigger joinHuddle. When disconnected,
        // only a reconnect is requested: nothing is registered or sent, and isCreatedByUser stays
        // false.
        if (mService.getSocketConnectionStatus()) {
            Logger.d(TAG, "Connected to server. Sending information");
            mHuddleEngine.addHuddle(this);
            mService.sendHuddleInfo(mStartHuddleParameter);
            isCreatedByUser = true;

        } else {

            mService.reconnect();


        }

    }


    /**
     * Joins the huddle this instance already holds by ID; called from the start reply when this
     * user created the huddle.
     */
    private void joinHuddle() {
        if (mCreatedHuddleUUID == null) {
            Logger.e(TAG, "Huddle id is null");
        } else {

            mJoinHuddleParameter = new JSONObject();
            try {
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_JOIN_HUDDLE);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);


                // When disconnected the join command is built but not queued; only a reconnect is
                // requested.
                if (mService.getSocketConnectionStatus()) {
                    Logger.d(TAG, "Service connected. Joining huddle");
                    mService.sendHuddleInfo(mJoinHuddleParameter);

                } else {

                    Logger.w(TAG, "Not connected to ");
                    mService.reconnect();
                }

            } catch (JSONException e) {
                Logger.e(TAG, "Couldn't create join JSON ");
                e.printStackTrace();
                sendProcessError(FAILED_TO_CONNECT);
                // After a build failure the shared engine is asked to drop this huddle from its
                // map.
                alertEngineToRemove(mCreatedHuddleUUID);
            }
        }
    }

    /**
     * Joins by an explicit ID. aHuddleID only goes into the request; mCreatedHuddleUUID stays
     * unchanged, and replies are still matched against that field.
     */
    public void joinHuddle(String aHuddleID) {
        if (aHuddleID == null) {
            Logger.e(TAG, "Huddle id is null");
        } else {

            mJoinHuddleParameter = new JSONObject();
            try {
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_JOIN_HUDDLE);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
                mJoinHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_ID, aHuddleID);


                if (mService.getSocketConnectionStatus()) {
                    Logger.d(TAG, "Service connected. Joining huddle");
                    mService.sendHuddleInfo(mJoinHuddleParameter);
                } else {
                    Logger.e(TAG, "Failed to connect to server. Retrying");
                    mService.reconnect();
                }

            } catch (JSONException e) {
                Logger.e(TAG, "Couldn't create join JSON ");
                e.printStackTrace();
                sendProcessError(FAILED_TO_CONNECT);
                alertEngineToRemove(mCreatedHuddleUUID);
            }
        }
    }


    public void setImageByteData(byte[] aData) {
        mCameraImageData = aData;
    }


    public byte[] getmCameraImageData() {
        return mCameraImageData;
    }

    /**
     * Uploads the held camera image prefixed with the huddle ID bytes. Nothing happens when no
     * image is set.
     */
    public void sendImage() {

        if (mCameraImageData == null) {
            Logger.e(TAG, "Data is null ");
        } else {

            Logger.d(TAG, "Sending image data to server");
            // For IDs made by startHuddle the prefix is 32 bytes, since the 32 hex characters are
            // single-byte in any common charset, and the image bytes follow directly after it.
            byte[] lHuddleInfoBytes = mCreatedHuddleUUID.getBytes();
            byte[] lImageByteArray = new byte[lHuddleInfoBytes.length + mCameraImageData.length];
            System.arraycopy(lHuddleInfoBytes, 0, lImageByteArray, 0, lHuddleInfoBytes.length);
            System.arraycopy(mCameraImageData, 0, lImageByteArray, lHuddleInfoBytes.length, mCameraImageData.length);
            Logger.d(TAG, "Image byte array is " + lImageByteArray.toString());

            // On a connected send, the held image is cleared, the stored record and the status
            // become ImageSent, and listeners get sentImageSentToServer. When disconnected the
            // image is kept and a reconnect is requested, so the caller has to call sendImage
            // again.
            if (mService.getSocketConnectionStatus()) {
                Logger.d(TAG, "Connected to server. Sending info to server");
                mService.sendImageInfo(lImageByteArray);
                mCameraImageData = null;

                //save into database
                solmeraPicpal.updateCollageStatus(mCreatedHuddleUUID, "ImageSent");
                setmHuddleStatus("ImageSent");
                sendOnImageSent();

            } else {
                Logger.w(TAG, "Not connected to server. Reconnecting");
                mService.reconnect();
            }

        }

    }


    /**
     * Writes the static credential fields from the application's profile user; every later command
     * reads these three fields.
     */
    private void getUserInfo(Context aContext) {
        mUserPhoneNumber = ((PicpalApplication) aContext.getApplicationContext()).getProfileUser().getPhoneNumber();
        mAccessToken = ((PicpalApplication) aContext.getApplicationContext()).getProfileUser().getAccessToken();
        mRefreshToken = ((PicpalApplication) aContext.getApplicationContext()).getProfileUser().getRefreshToken();
    }


    /**
     * Maps the payload's command string to a CommandType. Unparseable JSON, a missing command or
     * an unknown value all yield HuddleCommandNone, which matches no case in parsePayload, so the
     * payload is dropped.
     */
    private HuddleJSONInfo.CommandType getCommand(String jsonReturn) {
        String command = null;
        HuddleJSONInfo.CommandType commandType = HuddleJSONInfo.CommandType.HuddleCommandNone;
        try {
            JSONObject JsonReturn = new JSONObject(jsonReturn);
            command = JsonReturn.getString(HuddleJSONInfo.KEY_COMMAND);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (command != null) {
            if (command.equals(HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandStart;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_JOIN_RESULT)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandJoinResult;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_JOIN_INFO)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandJoinInfo;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_RESULT_IMAGE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandReceivedCollage;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_SEND_IMAGE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandSendImage;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_HUDDLE_STATUS)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandStatus;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_HUDDLE_RESULT)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandHuddleResult;
            } else if (command.equals(HuddleJSONInfo.VALUE_ERROR)) {
                commandType = HuddleJSONInfo.CommandType.HuddleError;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_PREVIEW)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandPreview;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_UPDATE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandUpdate;
            } else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_RESULT_START)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandResultStart;
            } else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_RESULT_END)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandResultEnd;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_TEXT_INFO)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandTextInfo;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMEND_LEAVE_INFO)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandDismissHuddle;
            }
        }
        return commandType;
    }


    /**
     * Reads invited members as name and mobile pairs. Any parsing exception is caught, so the
     * entries parsed before a bad one are still returned, and the result is empty rather than null
     * when nothing parses.
     */
    private ArrayList<solmeraContact> getInvitedUsersContactData(String result) {
        ArrayList<solmeraContact> usersList = new ArrayList<solmeraContact>();
        try {
            JSONObject object = new JSONObject(result);
            JSONArray usersListString = object.getJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);
            for (int i = 0; i < usersListString.length(); i++) {
                solmeraContact inviteeData = new solmeraContact();
                JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
                inviteeData.setContactName(inviteeJsonObject.getString(HuddleJSONInfo.KEY_NAME));
                inviteeData.setContactUserID(inviteeJsonObject.getString(HuddleJSONInfo.KEY_MOBILE));
                Logger.d(TAG, "Invitee user name is " + inviteeData.getContactName() + " and ID is " + inviteeData.getContactUserID());
                usersList.add(inviteeData);
            }
            Logger.d(TAG, "Users list string is " + usersListString.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }
        return usersList;
    }

    /**
     * Same parsing as getInvitedUsersContactData, but fills solmeraFacebookContact objects;
     * getUserName searches this list for display names.
     */
    private ArrayList<solmeraFacebookContact> getInvitedFacebookUsersContactData(String result) {
        ArrayList<solmeraFacebookContact> usersList = new ArrayList<solmeraFacebookContact>();
        try {
            JSONObject object = new JSONObject(result);
            JSONArray usersListString = object.getJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);
            for (int i = 0; i < usersListString.length(); i++) {
                solmeraFacebookContact inviteeData = new solmeraFacebookContact();
                JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
                inviteeData.setiDisplayName(inviteeJsonObject.getString(HuddleJSONInfo.KEY_NAME));
                inviteeData.setUserID(inviteeJsonObject.getString(HuddleJSONInfo.KEY_MOBILE));
                Logger.d(TAG, "Invitee user name is " + inviteeData.getiDisplayName() + " and ID is " + inviteeData.getUserID());
                usersList.add(inviteeData);
            }
            Logger.d(TAG, "Users list string is " + usersListString.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }
        return usersList;
    }


    /**
     * Same as getInvitedUsersContactData, except that the array is read from the user IDs key that
     * the start reply uses.
     */
    private ArrayList<solmeraContact> getInvitedUsersContactDataOnStartHuddle(String result) {
        ArrayList<solmeraContact> usersList = new ArrayList<solmeraContact>();
        try {
            JSONObject object = new JSONObject(result);
            JSONArray usersListString = object.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);
            for (int i = 0; i < usersListString.length(); i++) {
                solmeraContact inviteeData = new solmeraContact();
                JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
                inviteeData.setContactName(inviteeJsonObject.getString(HuddleJSONInfo.KEY_NAME));
                inviteeData.setContactUserID(inviteeJsonObject.getString(HuddleJSONInfo.KEY_MOBILE));
                Logger.d(TAG, "Invitee user name is " + inviteeData.getContactName() + " and ID is " + inviteeData.getContactUserID());
                usersList.add(inviteeData);
            }
            Logger.d(TAG, "Users list string is " + usersListString.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }
        return usersList;
    }


    /**
     * Unlike the list parsers, this returns null on any failure, so callers must check before use.
     */
    private solmeraContact getCreatorID(String result) {
        solmeraContact ownerContactData = new solmeraContact();
        try {
            JSONObject object = new JSONObject(result);
            JSONObject ownerObject = object.getJSONObject(HuddleJSONInfo.KEY_OWNER);
            String creatorID = ownerObject.getString(HuddleJSONInfo.KEY_MOBILE);
            String creatorName = ownerObject.getString(HuddleJSONInfo.KEY_NAME);
            ownerContactData.setContactName(creatorName);
            ownerContactData.setContactUserID(creatorID);

        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
            ownerContactData = null;
        }
        return ownerContactData;
    }

    /**
     * Returns joined member IDs in payload order; getUserPosition derives this user's slot from
     * that order.
     */
    private ArrayList<String> getFinalMembers(String result) {
        ArrayList<String> usersList = new ArrayList<String>();
        try {
            JSONObject object = new JSONObject(result);
            JSONArray usersListString = object.getJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
            Logger.d(TAG, "Users list string is " + usersListString.toString());
            for (int i = 0; i < usersListString.length(); i++) {
                JSONObject joinedJsonObject = usersListString.getJSONObject(i);
                String joinedUserID = joinedJsonObject.getString(HuddleJSONInfo.KEY_MOBILE);
                Logger.d(TAG, "Joined user ID is " + joinedUserID);
                usersList.add(joinedUserID);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }
        return usersList;
    }


    /**
     * Gives this user's 1-based position among the joined members, or 0 when absent. Joined IDs
     * 111, 222 and 333 with this user as 222 give 2.
     */
    private int getUserPosition(String result) {
        int userPosition = 0;
        if (result == null) {
            Logger.e(TAG, "result is null");
        } else {
            ArrayList<String> usersIDList = getFinalMembers(result);
            if (!usersIDList.isEmpty()) {
                for (int i = 0; i < usersIDList.size(); i++) {
                    String userID = usersIDList.get(i);
                    if (userID.equals(mUserPhoneNumber)) {
                        Logger.d(TAG, "Found user number at position " + i);
                        userPosition = i + 1;
                        return userPosition;
                    }
                }
                Logger.d(TAG, "Couldn't find user position");
            } else {
                Logger.e(TAG, "members list is empty");
            }
        }
        return userPosition;
    }


    /**
     * Null when the payload has no huddle ID or is not JSON, which makes parsePayload ignore it.
     */
    private String getPayloadHuddleID(String JSONResult) {
        String huddleID = null;
        try {
            JSONObject object = new JSONObject(JSONResult);
            huddleID = object.getString(HuddleJSONInfo.KEY_HUDDLE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return huddleID;
    }


    /**
     * Remaining seconds by the server's clock: a present epoch of 1000 and a timeout of 1045 give
     * 45. If either value is missing or 0, the result is 0.
     */
    private int getTimeDifference(String jsonObject) {
        int remainedTime = 0;
        if (jsonObject == null) {
            Logger.d(TAG, "time out jsonObject is null");
        } else {
            long presentEpoch = getCurrentEpoch(jsonObject);
            long timeoutEpoch = getTimeOutEpoch(jsonObject);
            if (presentEpoch != 0 && timeoutEpoch != 0) {
                remainedTime = (int) (timeoutEpoch - presentEpoch);
            }
        }
        return remainedTime;
    }

    /**
     * Epoch values arrive as strings and are parsed as longs. A missing key or a non-numeric value
     * is caught and yields 0, which callers treat as unknown.
     */
    private long getTimeOutEpoch(String jsonObject) {
        long receivedTimeout = 0;
        try {
            JSONObject json = new JSONObject(jsonObject);
            receivedTimeout = Long.parseLong(json.getString(HuddleJSONInfo.KEY_EPOCH_TIMEOUT));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }
        return receivedTimeout;
    }

    /**
     * Same parsing as getTimeOutEpoch, for the grace epoch; the result drives the retry window and
     * the timer event.
     */
    private long getGraceEpoch(String jsonObject) {
        long graceEpoch = 0;
        try {
            JSONObject json = new JSONObject(jsonObject);
            graceEpoch = Long.parseLong(json.getString(HuddleJSONInfo.KEY_GRACE_EPOCH));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }
        return graceEpoch;
    }


    /**
     * The server's present epoch, used as the received date and as the base for the remaining-time
     * values.
     */
    private long getCurrentEpoch(String jsonObject) {
        long receivedTimeout = 0;
        try {
            JSONObject json = new JSONObject(jsonObject);
            receivedTimeout = Long.parseLong(json.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }
        return receivedTimeout;
    }


    public HuddleType getHuddleType() {
        return mHuddleType;
    }

    /**
     * Room lock time left by the server clock: a lock epoch of 1090 and a present epoch of 1000
     * give 90. If either key is missing or not numeric, the result is 0.
     */
    private int getRoomLockRemaingTime(String jsonString) {
        int roomLockTimeRemaining = 0;
        try {
            JSONObject json = new JSONObject(jsonString);
            String presentEpoch = json.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH);
            String roomLockEpoch = json.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH);
            long presentEpochTime = Long.parseLong(presentEpoch);
            long roomLockEpochTime = Long.parseLong(roomLockEpoch);
            roomLockTimeRemaining = (int) (roomLockEpochTime - presentEpochTime);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roomLockTimeRemaining;
    }


    /**
     * Sets the status to Started before telling listeners, so a listener that reads the status
     * sees the new value.
     */
    private void sendStartHuddleRequest(String aPayload) {
        setmHuddleStatus("Started");
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onStartHuddle(aPayload);
        }
    }

    private void sendHuddleJoinResult(int remainingTime) {
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onJoinedHuddle(remainingTime);
        }
    }

    private void sendUserJoinResult(ArrayList<String> joinedUsers) {
        setmHuddleStatus("Joined");
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onUserJoin(joinedUsers);
        }
    }

    /**
     * Only the first send-image command reaches listeners; later ones are dropped by the flag,
     * which this class does not reset.
     */
    private void sendImageRequest(ArrayList<String> usersList, int position, int remainedTime) {
        if (!mIsSendImageCommandReceived) {
            Logger.d(TAG, "Send image command received for first time");
            for (int i = 0; i < mHuddleCallback.size(); i++) {
                mHuddleCallback.get(i).onSendImageRequest(usersList, position, remainedTime);
            }
            mIsSendImageCommandReceived = true;
        }
    }

    private void sendCollageImageResult() {
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onReceivedImage();
        }
    }

    private void sendServerError(int errorNumber, String error) {
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onServerErrorOccured(errorNumber, error);
        }
    }

    private void sendProcessError(String error) {
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onProcessErrorOccured(error);
        }
    }

    private void sendPreviewImage(String userID, Bitmap previewBitmap) {
        Logger.d(TAG, "Sending preview received callback");
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).onPreviewReceived(userID, previewBitmap);
        }

    }

    private void sendOnImageSent(){

        Logger.d(TAG,"Sending image sent to server info callback");
        for (int i = 0; i < mHuddleCallback.size(); i++) {
            mHuddleCallback.get(i).sentImageSentToServer();
        }

    }


    public String getHuddleID() {
        return mCreatedHuddleUUID;
    }


    /**
     * Returns null for a null payload; getHuddleMemebersUserIDList turns that into an empty list.
     */
    private ArrayList<solmeraContact> getHuddleMembersContactDataList(String JSONResult) {
        ArrayList<solmeraContact> membersContactDataList = null;
        if (JSONResult == null) {
            Logger.e(TAG, "Json result is null");
        } else {
            membersContactDataList = getInvitedUsersContactData(JSONResult);
        }
        return membersContactDataList;
    }


    /**
     * Extracts user IDs in order; a null or empty input gives an empty list, never null.
     */
    private ArrayList<String> getHuddleMemebersUserIDList(ArrayList<solmeraContact> aMembersContactDataList) {
        ArrayList<String> huddleMembersUserIDlist = new ArrayList<String>();
        if (aMembersContactDataList == null) {
            Logger.e(TAG, "aMembers list is null");
        } else if (aMembersContactDataList.isEmpty()) {
            Logger.e(TAG, "aMembers list is empty");
        } else {
            for (solmeraContact contactData : aMembersContactDataList) {
                huddleMembersUserIDlist.add(contactData.getContactUserID());
            }
        }
        return huddleMembersUserIDlist;
    }

    /**
     * Returns the payload's member count plus one, so "4" gives 5; a null payload or a JSON error
     * gives 0.
     */
    public static byte getMembersSizeFromGCM(String jsonObject) {
        byte membersSize = 0;
        if (jsonObject == null) {
            Logger.e(TAG, "jsonObject is null");
        } else {
            try {
                JSONObject object = new JSONObject(jsonObject);
                String size = object.getString(HuddleJSONInfo.KEY_GCM_MEMBERS);
                membersSize = (byte) (Byte.parseByte(size) + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.d(TAG, "members size from GCM is " + membersSize);
        }
        return membersSize;
    }


    public ArrayList<solmeraContact> getMembersContactDataList() {
        return mMembersContactDataList;
    }


    public ArrayList<String> getMembersUserIDList() {
        return mMemebersUserIDList;
    }


    private int getTimeRemained(long endEpoch) throws Exception {
        long systemTime = System.currentTimeMillis() / 1000;
        long epochTime = 0;
        epochTime = endEpoch;
        return (int) (epochTime - systemTime);

    }

    /**
     * Null when the error object or its message is absent; the error branch of parsePayload then
     * falls back to the text Error.
     */
    private String getErrorMessage(String payload) {
        String message = null;
        try {
            JSONObject object = new JSONObject(payload);
            JSONObject errorMessage = object.getJSONObject(HuddleJSONInfo.KEY_ERROR);
            message = errorMessage.getString(HuddleJSONInfo.KEY_MESSAGE);
        } catch (JSONException e) {
            Logger.e(TAG, "JSONexception while parsing");
            e.printStackTrace();
        }
        return message;
    }


    /**
     * 0 when the error object or number is absent; the error branch treats 0 the same as a missing
     * message.
     */
    private int getErrorNumber(String JSONString) {
        int errorNumber = 0;
        if (JSONString == null) {
            Logger.e(TAG, "JSONString is null. Returning");
        } else {
            try {
                JSONObject object = new JSONObject(JSONString);
                JSONObject errorObject = object.getJSONObject(HuddleJSONInfo.KEY_ERROR);
                errorNumber = errorObject.getInt(HuddleJSONInfo.KEY_ERROR_NUMBER);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorNumber;
    }

    private String getPreviewUserID(String JSONString) {
        String userID = null;
        if (JSONString == null) {
            Logger.e(TAG, "JSONString is null. Returning");
        } else {
            try {
                JSONObject object = new JSONObject(JSONString);
                userID = object.getString(HuddleJSONInfo.KEY_HUDDLE_PREVIEW_USER);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userID;
    }

    public String getHuddleSubject() {
        return mHuddleSubject;
    }

    /**
     * Decodes the image field through solmeraImageUtils; a JSON failure yields null.
     */
    public Bitmap getImageBitmap(String JSONResult) {
        Bitmap imageBitmap = null;
        try {
            JSONObject object = new JSONObject(JSONResult);
            String imageDataBase64 = object.getString(HuddleJSONInfo.KEY_IMAGE);
            Logger.d(TAG, "Image data base 64 value is " + imageDataBase64);
            imageBitmap = solmeraImageUtils.getBitmapFromData(imageDataBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageBitmap;
    }


    /**
     * Null for a missing subject; the send-image branch assigns the result directly, so an absent
     * subject clears mHuddleSubject.
     */
    private String getSubject(String aJSONResponse) {
        String subject = null;
        if (aJSONResponse == null) {
            Logger.e(TAG, "aJSONResponse is null. Returning");
        } else {
            try {
                Logger.d(TAG, "Parsing aJSONResponse");
                JSONObject jsonObject = new JSONObject(aJSONResponse);
                subject = jsonObject.getString(HuddleJSONInfo.KEY_HUDDLE_SUBJECT);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e(TAG, "Exception while parsing");
            }
        }

        return subject;
    }


    /**
     * Merges this instance's state into the stored record for the huddle ID. An existing record is
     * reused, and only fields that are non-null or above 0 overwrite stored values, so repeated
     * calls build the record up. A null aStatus keeps the stored status.
     */
    public void saveHuddleInDatabase(String aStatus) {
        Logger.d(TAG, "Saving Huddle information into database");
        solmeraPicpal huddleItem = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

        // No record is created or saved when the huddle ID is null.
        if (mCreatedHuddleUUID != null) {
            Logger.d(TAG, "Huddle ID is not null. checking for database presence");
            if (huddleItem == null) {
                Logger.d(TAG, "Couldn't get Huddle from database. Creating new one");
                huddleItem = new solmeraPicpal();
            }

            if (mCreatedHuddleUUID != null && !mCreatedHuddleUUID.isEmpty()) {
                Logger.d(TAG, "HuddleID is not null. Adding to database");
                huddleItem.setmID(mCreatedHuddleUUID);
            }

            if (mCollageFilePath != null) {
                Logger.d(TAG, "Imagepath is not null. Adding to database");
                huddleItem.setmPath(mCollageFilePath);
            }


            if (mDateReceived > 0) {
                Logger.d(TAG, "Date received is not 0. Adding to database");
                huddleItem.setmDateReceived(mDateReceived);
            }
            if (mEndEpoch > 0) {
                Logger.d(TAG, "endEpoch is not 0. Adding to database");
                huddleItem.setmEndEpoch(mEndEpoch);
            }

            if (mGraceEpoch > 0) {
                Logger.d(TAG, "graceEpoch is not 0. Adding to database");
                huddleItem.setmGraceEpoch(mGraceEpoch);
            }

            if (mHuddleSubject != null) {
                Logger.d(TAG, "Huddle subject is not null. Adding to database");
                huddleItem.setmSubject(mHuddleSubject);
            }

            if(iInviteesJSONString != null){
                Logger.d(TAG,"Huddle invitees string is not null. Adding to database");
                huddleItem.setiUsersList(iInviteesJSONString);
            }

            if(iOwnersJSONString != null){
                Logger.d(TAG,"Huddle owner string is not null. Adding to database");
                huddleItem.setiCreator(iOwnersJSONString);
            }

            if (iHuddleTextInfo != null) {
                Logger.d(TAG, "Huddle text info is not null. Adding to database");
                huddleItem.setiTextInfo(iHuddleTextInfo.toString());
            }

            if (aStatus != null) {
                Logger.d(TAG, "Saving huddle in database with status " + aStatus);
                huddleItem.setmStatus(aStatus);
            }

            if(iPicpalDescription != null){
                Logger.d(TAG,"Saving description in database ");
                huddleItem.setmDescription(iPicpalDescription);
            }

            // Persists the merged record; each call writes all fields set so far, not just the
            // changed ones.
            huddleItem.save();

        } else {
            Logger.e(TAG, "Huddle ID is null. Cannot add data. Return");
        }
    }

    public String getCollageImagePath() {
        return mCollageFilePath;
    }


    public long getReceivedDate() {
        return mDateReceived;
    }


    /**
     * Accepts only a non-null ID and a non-empty saved path; otherwise the call is ignored and any
     * retry state is left as it was.
     */
    @Override
    public void onCollageDownloadSuccess(String aMediaID, String aSavedPath) {
        Logger.d(TAG,"onCollageDownloadSuccess is called");
        if (aMediaID != null && aSavedPath != null && !aSavedPath.isEmpty()) {
            Logger.d(TAG,"collage downloaded successful for HuddleID " + aMediaID + " saved at path " + aSavedPath);
            Logger.d(TAG,"calling collage result listener");
            mCollageFilePath = aSavedPath;
            // The record is stored as Done while the in-memory status becomes ImageReceived, which
            // is the value onWriteComplete checks for.
            saveHuddleInDatabase("Done");
            setmHuddleStatus("ImageReceived");
            // Unregistering stops further connectivity-triggered retries once the collage is
            // present.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(iMessageReceiver);
            mHuddleEngine.broadcastHuddleDownloadMessage(null,mCreatedHuddleUUID,mCollageFilePath,iUsersCount);

        }

    }

    @Override
    public void onCollageDownloadFailed(String aMediaID, String aError) {
        // Only errors containing ATTEMPT_ERROR_SERVER enter the retry logic.
        if(aError != null && aError.contains(ATTEMPT_ERROR_SERVER))
        {
            Logger.d(TAG,"Error is of type server error end");
            if(isEligibleToRetry())
            {
                Logger.d(TAG,"Eligible to retry. Retrying");
                // save attempt count
                solmeraPicpal.setDownloadAttempt(mCreatedHuddleUUID,iAttempt);
                // Any pending timer is stopped first, so overlapping failures leave only one
                // scheduled retry.
                if(imynbeeTimer != null)
                {
                    Logger.w(TAG,"imyndbeeTimer is not null. Destroying");
                    imynbeeTimer.stop();
                    imynbeeTimer = null;
                }
                // create Timer
                imynbeeTimer = new solmeraTimer() {
                    @Override
                    public void onTimerCallback() {
                        Logger.d(TAG,"onTimerCallback is called for imyndbeeTimer");
                        startHTTPRetry();
                    }
                };
                Logger.d(TAG,"Scheduling once for next 10 sec");
                // schedule timer once
                imynbeeTimer.scheduleAtOnce(ATTEMPT_PERIOD);
                imynbeeTimer.start();


            } else {
                // Reached when the grace epoch is 0, has not yet passed, or passed more than
                // MAX_TIME_DIFFERENCE seconds ago; the huddle is then marked Error in memory and
                // in storage, and the failure is broadcast.
                Logger.d(TAG,"iAttemp is more than 3. Stopping retry");
                setmHuddleStatus("Error");
                // save into database since it failed
                solmeraPicpal.updateCollageStatus(mCreatedHuddleUUID,"Error");
                endHTTPRetry(aError);

            }
        } else {
            // Other failures change no status and schedule no retry.
            Logger.e(TAG,"Error is type other than server error");
        }

    }



    /**
     * Upload success reported by the socket loader; it clears the held image and notifies
     * listeners as sendImage does, but does not update the stored record.
     */
    @Override
    public void onImageSentToServer(String aMediaID) {

        Logger.d(TAG,"onImageSentToServer called from socketCollageEngine");
        if(aMediaID != null)
        {
            Logger.d(TAG,"For Huddle " + aMediaID);
        }
        mCameraImageData = null;
        setmHuddleStatus("ImageSent");
        sendOnImageSent();
    }

    /**
     * Socket loader errors are only logged; no status, listener or record changes.
     */
    @Override
    public void onError(String aMediaID) {
        Logger.e(TAG,"onError called from socketCollageEngine");
        if(aMediaID != null)
        {
            Logger.e(TAG,"For HuddleID " + aMediaID);
        }
    }



    public String getmHuddleStatus() {
        return mHuddleStatus;
    }

    public void setmHuddleStatus(String mHuddleStatus) {
        this.mHuddleStatus = mHuddleStatus;
    }

    /**
     * Entry point for server messages routed to this huddle; all handling happens in parsePayload.
     */
    public void onMessageReceived(String aPayload) {
        Logger.d(TAG,"MessageReceived from HuddleEngine");
        parsePayload(aPayload);
    }



    public long getmEndEpoch() {
        return mEndEpoch;
    }

    public long getiRoomLockEpoch() {
        return iRoomLockEpoch;
    }

    /**
     * Filters a payload by huddle ID and dispatches on its command; each case updates fields,
     * storage, listeners or broadcasts.
     */
    private void parsePayload(String aPayload) {

        if (aPayload == null) {
            Logger.e(TAG, "String callback is null");
        } else {
            String receivedHuddleID = getPayloadHuddleID(aPayload);
            // Requires mCreatedHuddleUUID to be non-null, because equals is called on it.
            if (receivedHuddleID != null && mCreatedHuddleUUID.equals(receivedHuddleID)) {

                Logger.d(TAG, "Received huddle ID is equal to current running huddle ID");

                HuddleJSONInfo.CommandType command = getCommand(aPayload);
                Logger.d(TAG, "socketStringCallbackReceived() called with command " + command);

                // HuddleCommandNone has no case, so unknown commands fall through with no effect.
                switch (command) {
                    case HuddleCommandStart:
                        mMembersContactDataList = getInvitedUsersContactDataOnStartHuddle(aPayload);
                        mDateReceived = getCurrentEpoch(aPayload);
                        Logger.d(TAG,"mDateReceived is " + mDateReceived);
                        mEndEpoch = getTimeOutEpoch(aPayload);
                        mGraceEpoch = getGraceEpoch(aPayload);
                        // All epochs are taken from this reply; 0 stays for any that are missing.
                        iRoomLockEpoch = getHuddleLockTime(aPayload);
                        iHuddleNotificationMessage = getNotificationMessage(aPayload);
                        Logger.d(TAG,"GraceEpoch is " + mGraceEpoch);
                        iOwnersJSONString = getCreatorJSONString(aPayload);
                        iInviteesJSONString = getInviteesJSONString(aPayload);
                        Logger.d(TAG,"iInviteesJSONString is " + iInviteesJSONString);
                        // Saving comes before createHuddleTimerEvent, and both follow the grace
                        // epoch read above, because the timer event's expiry is derived from
                        // mGraceEpoch.
                        saveHuddleInDatabase("Started");
                        createHuddleTimerEvent();
                        mHuddleEngine.addHuddleTimerEventToEngine(iHuddleTimerEvent);
                        solmeraContact ownerID = getCreatorID(aPayload);
                        if (ownerID != null) {
                            Logger.d(TAG,"Adding owner contact data");
                            // The owner is appended after the invitees, so the list holds invitees
                            // then owner; a failed owner parse leaves just the invitees.
                            mMembersContactDataList.add(ownerID);
                        }
                        mHuddleType = getHuddleType(aPayload);
                        // Only the instance that sent the start command joins here; invited users
                        // join through the public joinHuddle.
                        if (isCreatedByUser) {
                            Logger.d(TAG, "Huddle is created by user. Joining huddle with ID " + mCreatedHuddleUUID);
                            joinHuddle();
                        }
                        sendStartHuddleRequest(aPayload);
                        // Repeats the status set inside sendStartHuddleRequest, so listeners and
                        // later readers both see Started.
                        mHuddleStatus = "Started";
                        break;
                    case HuddleCommandJoinResult:
                        // Listeners get the seconds until the room locks, then the received date
                        // is updated and the record saved as Joined.
                        int roomLockRemainingTime = getRoomLockRemaingTime(aPayload);
                        sendHuddleJoinResult(roomLockRemainingTime);
                        mDateReceived = getCurrentEpoch(aPayload);
                        saveHuddleInDatabase("Joined");
                        break;
                    case HuddleCommandJoinInfo:
                        mHuddleStatus = "Joined";
                        // Member parsing repeats on each join info until it yields at least one
                        // user ID, because the flag is set only for a non-empty list.
                        if (!mIsUsersListParsingDone) {
                            Logger.d(TAG, "Not parsed for members list. Parsing now");
                            mMembersContactDataList = getHuddleMembersContactDataList(aPayload);
                            mMemebersUserIDList = getHuddleMemebersUserIDList(mMembersContactDataList);
                            // get facebook contact data list
                            iMembersFacebookContactList = getInvitedFacebookUsersContactData(aPayload);
                            if (!mMemebersUserIDList.isEmpty()) {
                                mIsUsersListParsingDone = true;
                            }
                        }

                        String lJoinedUserID;
                        // find newly joined user
                        Logger.d(TAG,"Getting newly joined user");
                        // The joining user's ID comes from the join source key; when it is absent,
                        // no join message is broadcast or saved.
                        lJoinedUserID = getJoinedUser(aPayload);
                        if(lJoinedUserID != null)
                        {
                            Logger.d(TAG,"Recently joined user is " + lJoinedUserID);
                            Logger.d(TAG,"Getting display name");
                            String lUserDisplayName = getUserName(lJoinedUserID);
                            if(lUserDisplayName != null)
                            {
                                Logger.d(TAG,"Joined user name is " + lUserDisplayName);
                                Logger.d(TAG,"Broadcasting info");
                                // The message reads "<name> Joined", with You for this user;
                                // without a known name the raw ID is used. It is broadcast, stored
                                // as the record status and held as mHuddleStatus.
                                String joinedUser = lUserDisplayName + " Joined";
                                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID, joinedUser);
                                saveHuddleInDatabase(joinedUser);
                                mHuddleStatus = joinedUser;

                            } else  {
                                Logger.w(TAG,"Failed to find user name. Broadcasting ID");
                                String joinedUser = lJoinedUserID + " Joined";
                                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID, joinedUser);
                                saveHuddleInDatabase(joinedUser);
                                mHuddleStatus = joinedUser;

                            }
                        }

                        // Listeners always receive the full joined list from this payload, even
                        // when no new user was identified.
                        sendUserJoinResult(getFinalMembers(aPayload));
                        break;

                    case HuddleCommandSendImage:
                        // The subject is refreshed from this payload before listeners get the
                        // joined list, this user's 1-based position and the seconds left.
                        mHuddleSubject = getSubject(aPayload);
                        sendImageRequest(getFinalMembers(aPayload), getUserPosition(aPayload), getTimeDifference(aPayload));
                        break;
                    case HuddleCommandStatus:
                        // A status command only marks the record ImageSent.
                        saveHuddleInDatabase("ImageSent");
                        break;
                    case HuddleCommandHuddleResult: {
                        Logger.d(TAG, "Final collage image received");
                        // The record is saved as Done first; when texts are present they replace
                        // the stored texts and the record is saved again.
                        saveHuddleInDatabase("Done");
                        JSONArray lHuddleTextInfo = getTextArray(aPayload);
                        if (lHuddleTextInfo != null) {
                            Logger.d(TAG, "lHuddleTextInfo is not null. Adding to main Text info " + lHuddleTextInfo);
                            if (iHuddleTextInfo != null) {
                                Logger.d(TAG, "iHuddleTextInfo is not null. Destroying");
                                iHuddleTextInfo = null;
                            }
                            iHuddleTextInfo = lHuddleTextInfo;
                            Logger.d(TAG, "iHuddleTextInfo is " + iHuddleTextInfo);
                            saveHuddleInDatabase("Done");
                        }

                        // create description
                        Logger.d(TAG,"Saving description of collage");
                        // Builds "<creator> with <invitee1>, <invitee2>" from the JSON kept from
                        // the start reply, with You in place of this user. A creator of self and
                        // invitees A and B give "You with A, B".
                        StringBuilder lDescription = new StringBuilder();
                        try{
                            Logger.d(TAG,"userslist string is " + iInviteesJSONString);
                            JSONArray usersArray = new JSONArray(iInviteesJSONString);
                            JSONObject ownerObject = new JSONObject(iOwnersJSONString);
                            String creatorID = ownerObject.getString(HuddleJSONInfo.KEY_MOBILE);
                            String creatorName;
                            if(creatorID.equals(mUserPhoneNumber)){
                                creatorName = "You";
                            } else {
                                creatorName = ownerObject.getString(HuddleJSONInfo.KEY_NAME);
                            }
                            Logger.d(TAG,"Creator name is " + creatorName);
                            lDescription.append(creatorName + " with ");
                            for(int i = 0; i < usersArray.length();i++) {
                                JSONObject lUsersJSONObject = usersArray.getJSONObject(i);
                                String lInvitedUserID = lUsersJSONObject.getString(HuddleJSONInfo.KEY_MOBILE);
                                String lInvitedUserName;
                                if(lInvitedUserID.equals(mUserPhoneNumber)){
                                    lInvitedUserName = "You";
                                }
                                else{
                                    lInvitedUserName = lUsersJSONObject.getString(HuddleJSONInfo.KEY_NAME);
                                }
                                Logger.d(TAG,"Invited user name " + lInvitedUserName);
                                if(i == 0){
                                    lDescription.append(lInvitedUserName);
                                }
                                else{
                                    lDescription.append(", " + lInvitedUserName);
                                }
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG,"JSONException while parsing");
                            e.printStackTrace();
                        } catch (Exception e){
                            Logger.e(TAG,"Exception occured");
                            e.printStackTrace();
                        }
                        // If parsing throws partway, the text built so far is kept; an early
                        // failure leaves an empty string.
                        iPicpalDescription = lDescription.toString();
                        Logger.d(TAG,"Saving picpal Description in database: " + iPicpalDescription);
                        Logger.d(TAG,"Destroying invitees string and owner string since not required");
                        // The save carries a null status, so the stored status stays Done.
                        // Clearing the two strings afterwards leaves the stored values alone,
                        // because saveHuddleInDatabase skips null fields.
                        saveHuddleInDatabase(null);
                        iInviteesJSONString = null;
                        iOwnersJSONString = null;
                        break;
                    }
                    case HuddleError:
                        Logger.e(TAG, "Error occured in Huddle");
                        String huddleID = getPayloadHuddleID(aPayload);
                        if (huddleID.equals(mCreatedHuddleUUID)) {
                            Logger.w(TAG, "Some error occured in Current Huddle with huddleID " + mCreatedHuddleUUID);
                            String errorMessage = getErrorMessage(aPayload);
                            int errorNumber = getErrorNumber(aPayload);
                            // A message and a non-zero number are both needed for the server text
                            // to go out; otherwise listeners and the broadcast get the generic
                            // Error.
                            if (errorMessage != null && errorNumber != 0) {

                                Logger.e(TAG, "Error message is " + errorMessage);
                                sendServerError(errorNumber, errorMessage);
                                Logger.d(TAG,"Broadcasting server error");
                                mHuddleEngine.broadcastHuddleDownloadMessage(errorMessage, mCreatedHuddleUUID, null,iUsersCount);

                            } else {
                                sendServerError(errorNumber, "Error");
                                Logger.d(TAG,"Broadcasting server error");
                                mHuddleEngine.broadcastHuddleDownloadMessage("Error", mCreatedHuddleUUID, null,iUsersCount);

                            }

                            Logger.d(TAG, "Saving huddle error in database");

                        }
                        // Whatever the error, the stored record is deleted and the shared engine
                        // drops this huddle from its map.
                        solmeraPicpal.deleteMediaItem(mCreatedHuddleUUID);
                        Logger.d(TAG,"Error occured. Alerting engine to remove from list");
                        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);

                        break;
                    case HuddleCommandPreview:
                        break;
                    case HuddleCommandUpdate:
                        Logger.d(TAG, "command received about update collage");
                        break;
                    case HuddleCommandResultStart:
                        Logger.d(TAG, "command received about process start");
                        // Two progress messages are broadcast in order, processing start and then
                        // in progress.
                        mHuddleStatus = "HuddleResultStart";
                        solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID, mContext.getResources().getString(R.string.processing_picpal_start));
                        solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID, mContext.getResources().getString(R.string.picpal_in_progress));
                        break;

                    case HuddleCommandResultEnd:
                        Logger.d(TAG, "command received about process end");
                        // HuddleResultEnd is what saveImageByteArray checks to treat the next
                        // collage bytes as final.
                        mHuddleStatus = "HuddleResultEnd";
                        solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID, mContext.getResources().getString(R.string.processing_picpal_end));
                        break;

                    case HuddleCommandTextInfo: {
                        Logger.d(TAG, "command received about text info");
                        Logger.d(TAG, "getting texts from payload");
                        // The texts array replaces any earlier one and the record is saved as
                        // ImageSent; a payload without texts changes nothing.
                        JSONArray lHuddleTextInfo = getTextArray(aPayload);
                        if (lHuddleTextInfo != null) {
                            Logger.d(TAG, "lHuddleTextInfo is not null. Adding to main Text info " + lHuddleTextInfo);
                            if (iHuddleTextInfo != null) {
                                Logger.d(TAG, "iHuddleTextInfo is not null. Destroying");
                                iHuddleTextInfo = null;
                            }
                            iHuddleTextInfo = lHuddleTextInfo;
                            Logger.d(TAG, "iHuddleTextInfo is " + iHuddleTextInfo);
                            saveHuddleInDatabase("ImageSent");
                        }
                        Logger.d(TAG, "Destroying lHuddleTextInfo");
                        break;
                    }

                    case HuddleCommandDismissHuddle:
                        // get ID
                        Logger.d(TAG,"Message about user dismiss");
                        try{
                            JSONObject lPayloadObject = new JSONObject(aPayload);
                            // The leaving user's ID is looked up in the alreadyLeftMembers array
                            // to find a name, and each match broadcasts "<name> dismissed"; no
                            // match means no broadcast.
                            String lDismissSource = lPayloadObject.getString(HuddleJSONInfo.KEY_HUDDLE_JOIN_SOURCE);
                            if(lDismissSource != null)
                            {
                                Logger.d(TAG,"Dismissed userID is " + lDismissSource);
                                // get dismissed name
                                JSONArray lDismissedUsersArray = lPayloadObject.getJSONArray("alreadyLeftMembers");
                                for(int i = 0; i < lDismissedUsersArray.length(); i++)
                                {
                                    JSONObject lLeftUser = lDismissedUsersArray.getJSONObject(i);
                                    String lLeftUserID = lLeftUser.getString(HuddleJSONInfo.KEY_MOBILE);
                                    if (lLeftUserID.equals(lDismissSource)){
                                        String lLeftUserName = lLeftUser.getString(HuddleJSONInfo.KEY_NAME);
                                        Logger.d(TAG,"Dismissed user name is " + lLeftUserName);
                                        solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext,mCreatedHuddleUUID,lLeftUserName + " dismissed");
                                    }
                                }

                            }

                        } catch (JSONException e){
                            Logger.e(TAG,"JSONException while parsing");
                            e.printStackTrace();
                        }
                        catch (Exception e){
                            Logger.e(TAG,"Exception while parsing");
                            e.printStackTrace();
                        }

                        break;
                }
            }

        }


    }


    /**
     * Defaults to memories when the payload is null, the type is missing or it is not the candid
     * value.
     */
    private HuddleType getHuddleType(String aPayload) {
        Logger.d(TAG, "Getting the huddleType of payload");
        HuddleType huddleType = HuddleType.HuddleTypeMemories;
        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null");
        } else {
            try {
                JSONObject object = new JSONObject(aPayload);
                String type = object.getString(HuddleJSONInfo.KEY_HUDDLE_TYPE);
                if (type.equals(HuddleJSONInfo.VALUE_HUDDLE_CANDID)) {
                    Logger.d(TAG, "Huddle type is candid");
                    huddleType = HuddleType.HuddleTypeCandid;
                } else {
                    huddleType = HuddleType.HuddleTypeMemories;
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Exception while processing JSON");
                e.printStackTrace();
            }
        }
        return huddleType;
    }

    /**
     * Requires mMembersContactDataList to be set; the size is narrowed to a byte.
     */
    public byte getMembersSize() {
        return (byte) mMembersContactDataList.size();
    }


    private void updateCollageImage() {

    }


    private byte[] getDecodeBaseData(String JSONresult) {
        byte[] decodedData = null;
        if (JSONresult == null) {
            Logger.e(TAG, "JSONResult is null. Returning");
        } else {

            try {
                JSONObject object = new JSONObject(JSONresult);
                decodedData = Base64.decode(object.getString(HuddleJSONInfo.KEY_IMAGE), Base64.DEFAULT);
                System.gc();

            } catch (Exception e) {
                Logger.e(TAG, "Exception while decoding data");
                e.printStackTrace();
            }
        }
        return decodedData;
    }


    /**
     * File write result for a collage. On success the path is stored, Picasso's cache for that
     * file is cleared so the new image loads, and a broadcast is sent. The huddle is finished only
     * when the status is ImageReceived; otherwise the record is saved as Downloading.
     */
    @Override
    public void onWriteComplete(boolean aSuccess, String aSavedFilePath) {
        if (aSuccess && aSavedFilePath != null) {
            Logger.d(TAG, "Image saved succesfully at path " + aSavedFilePath + ".Invalidating path");
            mCollageFilePath = aSavedFilePath;
            Picasso.with(mContext).invalidate(new File(aSavedFilePath));
            sendBroadcast();
            if ("ImageReceived".equals(mHuddleStatus)) {
                Logger.d(TAG,"Saving collage result into database");
                saveHuddleInDatabase("Done");
                mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);

            } else {
                Logger.d(TAG,"Saving huddle update into database");
                saveHuddleInDatabase("Downloading");
            }

        } else {
            Logger.e(TAG, "Couldn't save image");
        }

    }

    /**
     * Local broadcast carrying the huddle ID and the current collage path.
     */
    private void sendBroadcast() {
        Logger.d(TAG, "Broadcasting information");
        Intent imageIntent = new Intent("com.solmera.groupie.MediaEngine");
        imageIntent.putExtra("HuddleID", mCreatedHuddleUUID);
        imageIntent.putExtra("CollagePath", mCollageFilePath);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(imageIntent);
    }

    /**
     * Final-result broadcast with no error text, the collage path and iUsersCount.
     */
    private void sendHuddleResultBroadcast() {
        Logger.d(TAG, "Broadcasting final collage complete information");
        solmeraBroadcastUtils.sendHuddleResultBroadcast(null,mContext, mCreatedHuddleUUID, mCollageFilePath,iUsersCount);
    }

    /**
     * Creates a socket download loader for this huddle and registers this instance for its upload
     * and error callbacks.
     */
    private void downloadCollage() {
        SocketImageLoader downloadEngine = new SocketImageLoader(mContext, mCreatedHuddleUUID, SocketImageLoader.CollageEngineProcess.processDownload);
        downloadEngine.registerForListener(this);

    }


    /**
     * Null when the payload lacks a notification message.
     */
    private String getNotificationMessage(String aPayload) {
        String notificationMessage = null;
        try {
            JSONObject object = new JSONObject(aPayload);
            notificationMessage = object.getString(HuddleJSONInfo.KEY_HUDDLE_NOTIFICATION_MESSAGE);
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while getting ");
        }
        return notificationMessage;
    }

    public String getiHuddleNotificationMessage() {
        return iHuddleNotificationMessage;
    }



    /**
     * The room lock epoch in seconds; 0 when missing or not numeric.
     */
    private long getHuddleLockTime(String aPayload) {
        long receivedTimeout = 0;
        try {
            JSONObject json = new JSONObject(aPayload);
            receivedTimeout = Long.parseLong(json.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }
        return receivedTimeout;
    }


    private void removeStoredInfo() {
        Logger.d(TAG, "Assinging stored info to null.");
        mCreatedHuddleUUID = null;
        mHuddleSubject = null;
        iHuddleNotificationMessage = null;
        mMemebersUserIDList = null;
        mMembersContactDataList = null;
        mStartHuddleParameter = null;
        mJoinHuddleParameter = null;
        mUserPhoneNumber = null;
        mAccessToken = null;
        mRefreshToken = null;
        mCollageFilePath = null;
        mCameraImageData = null;
    }


    /**
     * Keeps the owner object as raw JSON text; the huddle result branch later reads its mobile and
     * name fields.
     */
    private String getCreatorJSONString(String aPayload){
        Logger.d(TAG,"getCreatorJSONString is called");
        String lOwnerJSONString = null;
        try {
            JSONObject object = new JSONObject(aPayload);
            JSONObject ownerObject = object.getJSONObject(HuddleJSONInfo.KEY_OWNER);
            lOwnerJSONString = ownerObject.toString();
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }
        return lOwnerJSONString;
    }

    /**
     * Keeps the user IDs array as raw JSON text for the description; null on failure, and the
     * description then stays empty.
     */
    private String getInviteesJSONString(String aPayload){
        Logger.d(TAG,"getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try {
            JSONObject object = new JSONObject(aPayload);
            JSONArray usersListJSONArray = object.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);
            lInviteesJSONString = usersListJSONArray.toString();
            Logger.d(TAG, "Users list string is " + lInviteesJSONString);
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }
        return lInviteesJSONString;
    }

    public long getmGraceEpoch(){
        return mGraceEpoch;
    }

    public void setmGraceEpoch(long aGraceTime){
        mGraceEpoch = aGraceTime;
    }



    /**
     * Must run after mGraceEpoch is set; the multiplication turns seconds into milliseconds, and a
     * zero grace epoch gives an expiry of 0.
     */
    public void createHuddleTimerEvent(){
        Logger.d(TAG,"Creating a new HuddleTimerEvent");
        Logger.d(TAG,"mGraceEpoch is " + mGraceEpoch);
        iHuddleTimerEvent = new HuddleEventTimer(mCreatedHuddleUUID,mGraceEpoch * 1000);

    }


    public HuddleEventTimer getHuddleTimerEvent(){
        return iHuddleTimerEvent;
    }

    public String getmCreatedHuddleUUID() {
        return mCreatedHuddleUUID;
    }

    public void setmCreatedHuddleUUID(String mCreatedHuddleUUID) {
        this.mCreatedHuddleUUID = mCreatedHuddleUUID;
    }

    public void DownloadHuddleCollage(String aHuddleID)
    {

    }

    /**
     * Each call builds a new MediaDownloadEngine with this instance as listener; without internet
     * nothing is attempted, and the connectivity receiver can start another try later.
     */
    public void startHTTPRetry(){
        Logger.d(TAG,"startHTTPRetry called");
        if(solmeraNetworkUtils.checkInternetConnection(mContext))
        {
            Logger.d(TAG,"Internet is present. Attempting retry");
            MediaDownloadEngine engine = new MediaDownloadEngine(mContext);
            engine.registerForCollageDownloadListener(this);
            engine.downloadCollage(mCreatedHuddleUUID);
        }else{
            Logger.w(TAG,"No internet connection. Not retrying");
        }


    }

    /**
     * Broadcasts the failure through the shared engine with a null collage path.
     */
    public void endHTTPRetry(String aError) {
        Logger.d(TAG,"endHTTPRetry is called");
        mHuddleEngine.broadcastHuddleDownloadMessage(aError, mCreatedHuddleUUID, null,iUsersCount);
    }



    /**
     * The join source ID; null for a null payload or a missing key.
     */
    private String getJoinedUser(String aPayload) {
        String  lJoinedUserID = null;
        Logger.d(TAG,"getJoinedUser called");
        if(aPayload == null)
        {
            Logger.d(TAG,"aPayload is null. Returning");
        } else {
            Logger.d(TAG,"Parsing payload");
            try {
                JSONObject lHuddleObject = new JSONObject(aPayload);
                lJoinedUserID = lHuddleObject.getString(HuddleJSONInfo.KEY_HUDDLE_JOIN_SOURCE);
            } catch (JSONException e) {
                Logger.d(TAG,"JSONException while parsing");
                e.printStackTrace();
            }

        }
        return lJoinedUserID;
    }

    /**
     * Resolves a display name: You for this user, then the application's contact map, then the
     * member list parsed from join info. Returns null when no source matches, and requires
     * mUserPhoneNumber to be set.
     */
    private String getUserName(String aUserID) {
        Logger.d(TAG,"getUserName is called");
        String lUserName = null;
        if(aUserID == null)
        {
            Logger.e(TAG,"aUserID is null. Returning");
        } else {

            if(mUserPhoneNumber.equals(aUserID))
            {
                Logger.d(TAG,"Joined user is phone user");
                lUserName = "You";
            } else {
                Logger.d(TAG,"Searching contact database for name");
                solmeraFacebookContact lFacebookContact = ((PicpalApplication)mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
                if(lFacebookContact == null)
                {
                    Logger.d(TAG,"Searching in server info for name");
                    // The server list is searched in order and the first matching ID wins.
                    for (solmeraFacebookContact contact : iMembersFacebookContactList) {
                        String lContactID = contact.getUserID();
                        if(aUserID.equals(lContactID))
                        {
                            Logger.d(TAG,"User found");
                            lUserName = contact.getiDisplayName();
                            break;

                        }
                    }

                } else {
                    Logger.d(TAG,"user found in Facebook contact database");
                    lUserName = lFacebookContact.getiDisplayName();
                }

            }

        }
        return lUserName;
    }


    /**
     * Sends a text overlay command with the position, size, colours and app version. The
     * background opacity is fixed at 1 and the font object uses opacity 0 with a fixed font name
     * and style. A null message sends nothing.
     */
    public void sendMessage(String aMessage,int aEditTextWidth,int aEditTextHeight,int aEditTextX , int aEditTextY,float aEditTextSize,String aEditTextBackgroundHex, String aEditTextColorHex) {
        Logger.d(TAG,"sendMessage called");
        if(aMessage == null)
        {
            Logger.e(TAG,"aMessage is null. Return");
        } else {
            Logger.d(TAG,"Sending entered text message to server");
            try {
                JSONObject lTextObject = new JSONObject();
                lTextObject.put(HuddleJSONInfo.KEY_COMMAND,HuddleJSONInfo.KEY_HUDDLE_TEXT_COMMAND);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_ID,mCreatedHuddleUUID);
                lTextObject.put(HuddleJSONInfo.KEY_MOBILE,mUserPhoneNumber);
                lTextObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN,mAccessToken);
                lTextObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN,mRefreshToken);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT,aMessage);
                Logger.d(TAG,"Creating text background object");
                JSONObject lTextBackgroundObject = new JSONObject();
                lTextBackgroundObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR,aEditTextBackgroundHex);
                lTextBackgroundObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY,1);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND,lTextBackgroundObject);
                // add text position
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
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY,0);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE,"normal");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE,aEditTextSize);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR,aEditTextColorHex);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT,lFontObject);
                lTextObject.put(HuddleJSONInfo.KEY_FACEBOOK_USER_VERSION,FeedConfig.getVersionNumber(mContext));

                mService.sendHuddleInfo(lTextObject);
            } catch (JSONException e) {
                Logger.e(TAG,"JSONException in creating Text object");
                e.printStackTrace();
            }
        }
    }


    /**
     * Null when the texts key is absent, which callers treat as no update.
     */
    private JSONArray getTextArray(String aPayload) {
        JSONArray lTextArray = null;
        Logger.d(TAG,"getTextArray is calle");
        try {
            JSONObject lJSONObject = new JSONObject(aPayload);
            lTextArray = lJSONObject.getJSONArray(HuddleJSONInfo.KEY_HUDDLE_TEXTS);
        } catch (JSONException e) {
            Logger.e(TAG,"JSONException while parsing");
            e.printStackTrace();
        }
        return lTextArray;
    }


    /**
     * Writes server collage bytes to <huddleID>.jpeg in the Media directory, replacing any
     * existing file, and either finishes the huddle or records progress depending on
     * mHuddleStatus.
     */
    public void saveImageByteArray(byte[] aServerImageByte) {
        Logger.d(TAG, "Decoding byte array for Image for HuddleID " + mCreatedHuddleUUID);
        String dir = solmeraGenericUtils.getDefaultFilePath(mContext, "Media");
        File lFile = new File(dir, mCreatedHuddleUUID + ".jpeg");
        // An existing file is deleted first, so each payload fully replaces the previous image.
        if (lFile.exists()) {
            Logger.d(TAG, "File exists. deleting");
            lFile.delete();
            lFile = new File(dir, mCreatedHuddleUUID + ".jpeg");
        }
        FileOutputStream fOut = null;
        try {
            Logger.d(TAG, "Writing byte array to file");
            fOut = new FileOutputStream(lFile);
            // the first 32 bytes precede the image data
            fOut.write(aServerImageByte, 32, aServerImageByte.length - 32);
            fOut.flush();
            mCollageFilePath = lFile.getAbsolutePath();
            fOut.close();
            if (mCollageFilePath != null) {
                Logger.d(TAG, "Image saved successfully at " + mCollageFilePath);
                Logger.d(TAG, "Huddle status is " + mHuddleStatus);
                // Clearing Picasso's cache for the path makes views reload the overwritten file
                // rather than showing the old bitmap.
                Picasso.with(mContext).invalidate(new File(mCollageFilePath));
                // When processing has ended, the record is saved as Done, the result is broadcast,
                // the timer event is removed and a leave command is sent; earlier payloads save
                // Downloading and send the progress broadcast instead.
                if (mHuddleStatus.equals("HuddleResultEnd")) {
                    // save into database
                    Logger.d(TAG,"Saving final collage result into database");
                    saveHuddleInDatabase("Done");

                    sendHuddleResultBroadcast();
                    mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);
                    // send leaveHuddle
                    Logger.d(TAG,"Leaving Sending leave huddle");
                    leaveHuddle();

                } else {
                    Logger.d(TAG,"Saving huddle update into database");
                    saveHuddleInDatabase("Downloading");
                    sendBroadcast();

                }

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here whether writing succeeded or threw.
            solmeraGenericUtils.closeQuietly(fOut);
        }

    }


    /**
     * Listens only for the InternetBroadcast action; onCollageDownloadSuccess and leaveHuddle
     * unregister it.
     */
    private void registerLocalBroadcastListener(Context aContext) {
        IntentFilter lFilter = new IntentFilter("InternetBroadcast");
        LocalBroadcastManager.getInstance(aContext).registerReceiver(iMessageReceiver, lFilter);
    }



    public byte getiAttempt() {
        return iAttempt;
    }

    public void setiAttempt(byte iAttempt) {
        this.iAttempt = iAttempt;
    }


    /**
     * Device clock in whole seconds, which is the unit of the server epochs it is compared with.
     */
    public long getPresentTimeEpochInSec(){
        long currentTime = System.currentTimeMillis() / 1000;
        return currentTime;
    }

    /**
     * True only when a grace epoch exists, has passed and lies at most MAX_TIME_DIFFERENCE seconds
     * back: with a grace epoch of 1000, a present time of 1100 gives true, while 1130 or 900 give
     * false.
     */
    private boolean isEligibleToRetry(){
        boolean lIsEligibleToRetry = false;
        long presentEpoch = getPresentTimeEpochInSec();
        if(mGraceEpoch != 0 && presentEpoch > mGraceEpoch)
        {
            Logger.d(TAG,"presentEpoch is greater than mGraceEpoch. Checking time difference");
            long timeDifference = presentEpoch - mGraceEpoch;
            Logger.d(TAG,"timeDifference is " + timeDifference);
            if(timeDifference <= MAX_TIME_DIFFERENCE)
            {
                Logger.d(TAG,"Time difference is less than or equal to " + MAX_TIME_DIFFERENCE);
                lIsEligibleToRetry = true;

            }
        } else {
            Logger.e(TAG,"mGraceEpoch is 0. Marking error");
        }
        return lIsEligibleToRetry;
    }

    /**
     * The receiver is unregistered first so no retries start after leaving; the leave command then
     * goes out with the ID, the tokens and the mobile number.
     */
    public void leaveHuddle(){
        Logger.d(TAG,"leaveHuddle is called");
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(iMessageReceiver);
        JSONObject lLeaveHuddleObject = new JSONObject();
        try{
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_COMMAND,"leavehuddle");
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_HUDDLE_ID,mCreatedHuddleUUID);
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN,mAccessToken);
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN,mRefreshToken);
            lLeaveHuddleObject.put(HuddleJSONInfo.KEY_MOBILE,mUserPhoneNumber);
            // send to socket service
            Logger.d(TAG,"sending Huddle leave info to server");
            mService.sendHuddleInfo(lLeaveHuddleObject);

        } catch (JSONException e){
            Logger.d(TAG,"JSONException while creating LeaveHuddle");
        }

    }

    /**
     * Does nothing for a null ID or when no shared engine is held.
     */
    private void alertEngineToRemove(String aHuddleID)
    {
        Logger.d(TAG,"alertEngineToRemove called");
        if(aHuddleID == null)
        {
            Logger.e(TAG,"aHuddleID is null. Return");
        } else {
            if(mHuddleEngine != null)
            {
                Logger.d(TAG,"alerting Huddle to remove from map");
                mHuddleEngine.removeHuddleFromMap(aHuddleID);
            }

        }

    }


    /**
     * Sends a reject command with the ID and tokens only; the mobile number is not included.
     */
    public void rejectHuddle(){
        Logger.d(TAG,"rejectHuddle called");
        try{
            JSONObject rejectHuddleObject = new JSONObject();
            rejectHuddleObject.put(HuddleJSONInfo.KEY_COMMAND,"rejecthuddle");
            rejectHuddleObject.put(HuddleJSONInfo.KEY_HUDDLE_ID,mCreatedHuddleUUID);
            rejectHuddleObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN,mAccessToken);
            rejectHuddleObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN,mRefreshToken);
            mService.sendHuddleInfo(rejectHuddleObject);
        } catch (JSONException e) {
            Logger.e(TAG,"JSONException while composing");
        }
    }

}
