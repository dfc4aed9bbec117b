/*
 * Drives a single huddle through its life on the client. It sends start, join, leave, reject and
 * text commands and framed image uploads through SocketConnectionService, and turns the server's
 * JSON and binary payloads for that huddle into record updates, files, listener callbacks and
 * local broadcasts. Incoming JSON arrives through onMessageReceived and parsePayload, which drops
 * any payload with a different huddle ID and then dispatches on the command string. Binary images
 * arrive through saveImageByteArray or saveConvoImageByteArray, which strip a fixed-size header
 * before writing the file. The image send paths depend on flags kept on the stored record, so the
 * parsePayload cases that set those flags decide whether a later checkAndSendImageData or
 * checkAndSendAppropriateData call resends or stops. A constructor registers a local receiver for
 * the internet broadcast, and cleanUpIndividualHuddleEngine unregisters it and clears the stored
 * IDs.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.squareup.picasso.Picasso;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one participant's captured image, and optionally its text info, for the huddle in
 * mCreatedHuddleUUID through SocketConnectionService.
 *
 * Parses server JSON into contacts, user IDs, timing values and command types,
 * and notifies registered huddle listeners.
 *
 * Holds the state of one huddle, handles socket and collage download callbacks for it, and writes
 * that state into the solmeraPicpal record keyed by mCreatedHuddleUUID.
 *
 * Tracks one huddle, identified by mCreatedHuddleUUID, and turns the socket payloads for it into
 * database updates, uploads and broadcasts. Status strings written to the database include
 * "Pending", "Started", "Joined", "ImageSent", "Downloading", "ConvoDone" and "Done".
 *
 * Handles one huddle: stores preview, final collage and conversation images received over the
 * socket, updates the stored picpal, and sends leave and reject commands.
 *
 * Holds the per-huddle state for one picpal, keyed by mCreatedHuddleUUID: timers, text info, image
 * buffers and temp file paths.
 *
 * Each check and send re-reads the Picpal for mCreatedHuddleUUID from the database instead of
 * keeping a copy.
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener, MediaDownloadEngine.onCollageDownloadListener{

	/**
	 * Timer entry that ties one huddle ID to its expiry.
	 *
	 * Couples a huddle ID to the moment its timer event expires. The expiry is given in
	 * milliseconds.
	 *
	 * Timer event that carries a huddle ID and reports a fixed expiry time.
	 */
	public class HuddleTimerEvent implements solmeraEventsTimer.solmeraTimerEvent
	{
		/**
		 * Holds the value passed in by createHuddleTimerEvent, which is the grace epoch in seconds
		 * multiplied by 1000. A grace epoch of 5000 seconds becomes 5000000, and a grace epoch of
		 * 0 gives an expiry of 0.
		 */
		private long iGraceTime;
		/**
		 * Copied from mCreatedHuddleUUID when the event is built, and only read back through
		 * getHuddleID.
		 */
		private String iHuddleID;

		public HuddleTimerEvent(String aHuddleID, long aGraceTime)
		{
			iGraceTime = aGraceTime;
			iHuddleID = aHuddleID;
		}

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

	/**
	 * Holds the same text that onCollageDownloadFailed and startHTTPRetry look for with contains
	 * on a literal. If that error text changes, both the literal checks and this constant must be
	 * changed together.
	 */
	private static final String ATTEMPT_ERROR_SERVER = "volley.ServerError";
	/**
	 * 10*1000 is 10000 milliseconds. This is the delay the retry timers pass to scheduleAtOnce as
	 * the literal 10000L, and the wait the check-and-send methods enforce between image attempts.
	 */
	private static final long ATTEMPT_PERIOD = 10*1000;
	/**
	 * Kept as a byte. isEligibleToRetry decides from the grace epoch and elapsed seconds, not from
	 * this count.
	 */
	private static final byte MAX_RETRY_ATTEMPT = 3;
	/**
	 * 2*60 is 120 seconds, the same window isEligibleToRetry checks with the literal 120 after the
	 * grace epoch.
	 */
	private static final long MAX_TIME_DIFFERENCE = 2*60;
	/**
	 * Passed to onProcessErrorOccured when a start or join command cannot be built as JSON.
	 */
	public static final String FAILED_TO_CONNECT = "Failed to connect to server";
	public static final String ERROR_HUDDLE_LOCKED = "Huddle is already locked";
	/**
	 * Static, so the last getUserInfo call sets these for every instance.
	 *
	 * Static, so these values are shared by every huddle engine instance.
	 */
	private static String mAccessToken;
	/**
	 * Sent beside mAccessToken in the start, join, text, leave and reject commands. Like the
	 * access token, getUserInfo overwrites it for all instances.
	 */
	private static String mRefreshToken;
	/**
	 * This is static, so every engine instance matches user positions against the same number.
	 *
	 * Static, so every instance compares against the same number.
	 *
	 * Static, so these values are shared by every huddle engine instance.
	 *
	 * Static, so the phone number is shared by every instance of this engine.
	 */
	private static String mUserPhoneNumber;
	private static String TAG = "IndividualHuddleEngine";
	/**
	 * One-shot timer that reruns startHTTPRetry 10 seconds after a server error. Any pending
	 * instance is stopped and dropped before a new one is made, so at most one retry waits at a
	 * time. cleanUpIndividualHuddleEngine also stops it.
	 */
	private solmeraTimer imynbeeTimer;
	/**
	 * Set to true by a JoinInfo payload once mMemebersUserIDList holds at least one ID, and never
	 * reset within an instance.
	 */
	private boolean mIsUsersListParsingDone = false;
	/**
	 * Guards sendImageRequest, so listeners get onSendImageRequest at most once per engine
	 * instance however many send-image commands arrive.
	 */
	private boolean mIsSendImageCommandReceived = false;

	private boolean iIsCollageEditTextTopMarginSet;
	/**
	 * The previewInfo object from the latest JoinInfo or SendImage payload, as JSON text.
	 * saveHuddleInDatabase stores it as the users' image hash list.
	 */
	private String iPreviewInfoString;
	/**
	 * Path of the last collage file written by saveImageByteArray or reported by a download.
	 * saveHuddleInDatabase writes it as the record's path, but a non-empty iTempFilePath is
	 * written after it and takes its place.
	 */
	private String mCollageFilePath;

	/**
	 * Chosen from the stored collage type or from the payload's type field. It decides whether a
	 * final result ends as Done through a download (memories) or as ConvoDone.
	 */
	public HuddleType mHuddleType;

	/**
	 * Seconds since the epoch, with 0 meaning not yet known. saveHuddleInDatabase skips every
	 * epoch field that is 0, so an earlier stored value is kept.
	 */
	private long mDateReceived = 0;
	private long iLastUpdatedEpoch = 0;
	private long iOrderByEpoch = 0;
	private long mEndEpoch = 0;
	private long mGraceEpoch = 0;
	private long iRoomLockEpoch = 0;
	/**
	 * In-memory status. Some values, such as HuddleResultStart and HuddleResultEnd, are only set
	 * here and never written to the record, so this can differ from the stored status.
	 */
	private String mHuddleStatus = "Pending";
	/**
	 * Set by the stored-record constructor, by startHuddle when the start command is sent, and by
	 * setIsCreatedByUser.
	 */
	private boolean isCreatedByUser = false;
	/**
	 * An enum the hold all type of huddle that are available
	 */
	public enum HuddleType{
		/**
		 * No constructor or payload parser in this class selects this value, and
		 * saveHuddleInDatabase has no case that writes a collage type for it.
		 */
		HuddleTypeCandid,
		HuddleTypeMemories,
		PicpalTypeConvo
	}

	/**
	 * Written to the record through setDownloadAttempt on each server-error retry. This class
	 * changes it only through setiAttempt.
	 */
	private byte iAttempt = 0;
	private String mHuddleSubject;
	private  String iPicpalDescription;
	/**
	 * JSON array text of the users the server lists under alreadySentPicsMembers. JoinInfo,
	 * HuddleResult, TextInfo and PreviewInfo payloads refresh it.
	 */
	private String iImageSentMembersString;

	private String iImageStatus = "NotReady";

	private Context mContext;
	/**
	 * A copy-on-write list, so listeners can be added or removed while callbacks are being
	 * iterated.
	 *
	 * Copy-on-write lets listeners be registered from another thread while a dispatch loop walks
	 * the list.
	 */
	private CopyOnWriteArrayList<HuddleListener> mHuddleCallback = new CopyOnWriteArrayList<HuddleListener>();
	/**
	 * The huddle texts array taken from a HuddleResult or TextInfo payload. Each new array
	 * replaces the old one whole, and getTextInfo requires it to be set.
	 */
	private JSONArray iHuddleTextInfo;
	private String iCollageScreenText;
	/**
	 * The edit input and output paths are kept for the caller's image edit step; this class only
	 * stores and returns them.
	 */
	private String iEditImageInputFilePath = null;
	private String iEditImageOutputFilePath = null;
	/**
	 * Owner object as JSON text. Start and Reminder payloads refresh it, and the HuddleResult case
	 * sets it to null once the description has been built.
	 */
	private String iOwnersJSONString;
	private byte[] iFinalImageData;
	/**
	 * JSON array text of members who left. The HuddleResult case may append joined members who
	 * sent no image before this is saved.
	 */
	private String iAlreadyLeftMembersString;
	/**
	 * Set to true by most server payloads for this huddle and written to the record on every save.
	 * The check-and-send methods refuse to send until the record reports it as true.
	 */
	private boolean iHasUserJoined = false;


	/**
	 * Stays at 1 until a Start payload supplies the position.
	 *
	 * Positions start at 1 unless setUserPosition changes them.
	 */
	private int iUserPosition = 1;
	/**
	 * Notification text from the Start or Reminder payload; null when the payload lacks the key.
	 */
	private String iHuddleNotificationMessage;
	/**
	 * Rebuilt by every joinHuddle call, and public so other code can read the last join command
	 * built.
	 */
	public JSONObject mJoinHuddleParameter;
	public JSONObject mStartHuddleParameter;
	/**
	 * Built from mGraceEpoch on a Start payload and handed to HuddleEngine. The completion paths
	 * remove it from HuddleEngine, and cleanup only drops this reference.
	 */
	private HuddleTimerEvent iHuddleTimerEvent;
	/**
	 * Replaced by Start, JoinInfo and Reminder payloads; Start and Reminder also append the owner.
	 * getMembersSize and the fallback in getUserName need it to be set before they run.
	 */
	private ArrayList<solmeraFacebookContact> iMembersFacebookContactList;
	/**
	 * Status texts of the last payload that carried them, joined with newlines by parseStatusText.
	 */
	private String iServerStatusMessage;
	/**
	 * Raw capture bytes. They are cleared when the socket reports the image sent, by
	 * destroyCameraData and by cleanup, and reloaded from a file by handleRetake and
	 * handleImageEdit.
	 */
	private byte[] mCameraImageData;
	/**
	 * User-entered text as the text command JSON. setTextInfo assigns it only while it is null,
	 * but sendMessage always replaces it.
	 */
	private JSONObject iTextInfo = null;
	private JSONObject iPreviewTextInfo = null;
	/**
	 * Set to the participant media path for this user the first time it is needed. The send
	 * methods recompute it and fall back to the temp file path when that file is absent.
	 */
	private String iTempFilePath = null;
	/**
	 * -1 means not set. setRetakeCount refuses -1, and startHuddle writes this value into the new
	 * record.
	 */
	private int iReatakeCount = -1;
	int iCollageEditTextPosition = 0;

	// Listens for the internet presence broadcast and checks whether the grace period has passed
	private BroadcastReceiver iMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Broadcast message received");
			if(intent.getAction().equals("InternetBroadcast"))
			{
				Logger.d(TAG, "Broadcast received for internet presence");
				long presentEpoch = getPresentTimeEpochInSec();
				// A grace epoch of 0 means none is known, and the check is skipped. With a grace
				// epoch of 100 and a present epoch of 150 the branch is entered, and it only logs.
				if(mGraceEpoch != 0 && presentEpoch > mGraceEpoch)
				{
					Logger.d(TAG, "presentEpoch is greater than mGraceEpoch. Starting HTTP download");
				}
			}
		}
	};

	SocketConnectionService mService;
	/**
	 * UUID of the Picpal that was created
	 */
	public String mCreatedHuddleUUID;
	private HuddleEngine mHuddleEngine;
	private solmeraPicpalEngine iPicpalEngine;
	private String iInviteesJSONString;
	private ArrayList<String> mMemebersUserIDList;
	private SharedPreferences iConfigPreference;
	private int iUsersCount;

	/**
	 * Rebuilds an engine for a huddle already saved on the device. ID, grace epoch, status,
	 * members, owner and text info all come from the stored record.
	 */
	public IndividualHuddleEngine(Context aContext, solmeraPicpal aPicpal, SocketConnectionService aService)
	{
		Logger.d(TAG, "IndividualHuddleEngine(Context aContext, solmeraPicpal aPicpal, SocketConnectionService aService)");
		// On a null record or service the object keeps a null context, ID and engines, and no
		// receiver is registered. Callers must not use such an instance.
		if(aPicpal == null || aService == null)
		{
			Logger.e(TAG, "aPicpal or aService is null. return");
			return;
		}
		mContext = aContext;
		// Reloads the static phone number and tokens from the application profile, so every other
		// instance sees the new values too.
		getUserInfo(aContext);
		String lPicpalType = aPicpal.getPicpalCollageType();
		Logger.d(TAG, "IndividualHuddleEngine(Context , solmeraPicpal, SocketConnectionService ): lPicpalType: "+lPicpalType);
		// Only the stored type "memory" selects memories. Null, empty and every other value select
		// the convo type.
		if(lPicpalType != null && !lPicpalType.isEmpty() && lPicpalType.equals("memory"))
		{
			mHuddleType = HuddleType.HuddleTypeMemories;
		}
		else
		{
			mHuddleType = HuddleType.PicpalTypeConvo;
		}
		mService = aService;
		mCreatedHuddleUUID = aPicpal.getmID();
		setmGraceEpoch(aPicpal.getmGraceEpoch());
		mHuddleStatus = aPicpal.getmStatus();
		mHuddleEngine = aService.getHuddleEngine();
		iPicpalEngine = solmeraPicpalEngine.getInstance(aContext);
		iInviteesJSONString = aPicpal.getiUsersList();
		Logger.d(TAG, "iInviteesJSONString: "+iInviteesJSONString);
		setiOwnersJSONString(aPicpal.getiOwner());
		Logger.d(TAG, "OwnerString: "+iOwnersJSONString);
		Logger.d(TAG, "Picpal saved userIDs string : "+aPicpal.getiUsersList());
		// Member IDs come from the stored users list. The loop below then makes sure this user's
		// own number is among them.
		mMemebersUserIDList = solmeraHuddleUtils.getInvitedUserIDs(aPicpal.getiUsersList());
		Logger.d(TAG, "mMemebersUserIDList: "+mMemebersUserIDList);
		boolean lDoesUserExists = false;
		// Scans the whole list for the phone number. For a list [A, B] and own number C the result
		// is [A, B, C]; for [A, C] nothing is added.
		for(int lUserPosition = 0; lUserPosition < mMemebersUserIDList.size(); lUserPosition++)
		{
			String lUserID = mMemebersUserIDList.get(lUserPosition);
			if(lUserID.equals(mUserPhoneNumber))
			{
				Logger.d(TAG, "this user ID exists. Not adding");
				lDoesUserExists = true;
			}
		}
		if(!lDoesUserExists)
		{
			mMemebersUserIDList.add(mUserPhoneNumber);
		}
		isCreatedByUser = aPicpal.isiIsMine();
		mHuddleSubject = aPicpal.getmSubject();
		try {
			// A stored text that is not a JSON object leaves iTextInfo null, because both
			// exception handlers catch the failure and continue.
			iTextInfo = new JSONObject(aPicpal.getUserEnteredTextInfo());
			Logger.d(TAG, "iTextinfo at constructor, length "+iTextInfo.toString().length());
		} catch (JSONException e) {
			Logger.e(TAG, "JSONException while parsing textinfo");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Mode 0 is Context.MODE_PRIVATE. The same preference file supplies the offline waiting
		// period in startHuddle and the image quality in reverseOrScaleImage.
		iConfigPreference = aContext.getSharedPreferences("HuddleConfig", 0);
		registerLocalBroadcastListener(aContext);
	}

	/**
	 * Builds an engine for a huddle known only by its ID. Members, text info and epochs stay empty
	 * until payloads fill them.
	 */
	public IndividualHuddleEngine(Context context, SocketConnectionService service, String receivedHuddleID, HuddleType huddleType)
	{
		Logger.d(TAG, "Huddle(context, arraylist) constructor called");
		mContext = context;
		mHuddleType = huddleType;
		mService = service;
		mCreatedHuddleUUID = receivedHuddleID;
		getUserInfo(context);
		// This constructor takes HuddleEngine from its singleton, while the other two ask the
		// service for it.
		mHuddleEngine = HuddleEngine.getInstance(context);
		iPicpalEngine = solmeraPicpalEngine.getInstance(context);
		iConfigPreference = context.getSharedPreferences("HuddleConfig", 0);
		registerLocalBroadcastListener(context);
	}

	/**
	 * Builds an engine for a new huddle the user is creating with the given member IDs. The list
	 * object is kept by reference, so later changes the caller makes to it show here.
	 */
	public IndividualHuddleEngine(Context context, ArrayList<String> usersID, SocketConnectionService service, HuddleType huddleType, String huddleSubject)
	{
		Logger.d(TAG, "Huddle(context, arraylist, Service, HuddleType, HuddleSubject) constructor called");
		mContext = context;
		mMemebersUserIDList = usersID;
		mService = service;
		mHuddleType = huddleType;
		mHuddleSubject = huddleSubject;
		getUserInfo(context);
		mHuddleEngine = service.getHuddleEngine();
		iPicpalEngine = solmeraPicpalEngine.getInstance(context);
		// Counts only the given IDs; startHuddle later recomputes the count from the same list.
		iUsersCount = usersID.size();
		// The field has no initial value, so in this constructor the test always passes and a
		// fresh ID is made. That ID is a 36-character UUID with its four dashes removed, which
		// leaves 32 hex characters.
		if(mCreatedHuddleUUID == null)
		{
			Logger.d(TAG, "mCreateHuddleUUID is null. Creating new one");
			mCreatedHuddleUUID = UUID.randomUUID().toString().replace("-", "");
		}
		iConfigPreference = context.getSharedPreferences("HuddleConfig", 0);
		registerLocalBroadcastListener(context);
	}

	/**
	 * Interface that must be implemented by the class that wishes to get updates from a huddle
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
	 * The contains check keeps a listener from being added twice, so each dispatch loop reaches it
	 * once.
	 */
	public void registerCallback(HuddleListener pListener)
	{
		Logger.d(TAG," registerCallback");
		if(!mHuddleCallback.contains(pListener))
		{
			mHuddleCallback.add(pListener);
		}
	}

	public void unregisterCallback(HuddleListener pListener)
	{
		if(mHuddleCallback.contains(pListener))
		{
			mHuddleCallback.remove(pListener);
		}
	}

	/**
	 * Registers a new huddle with the server and creates its local record. It returns true in
	 * every case, whether or not the socket was connected.
	 */
	public boolean startHuddle(int aHuddleTime)
	{

		Logger.d(TAG,"startHuddle(time)++");
		// A new parameter object is made on every call and replaces the one from an earlier start.
		mStartHuddleParameter = new JSONObject();

		if(mCreatedHuddleUUID == null)
		{
			Logger.d(TAG,"mCreateHuddleUUID is null. Creating new one");
			mCreatedHuddleUUID = UUID.randomUUID().toString().replace("-", "");
		}
		try {
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE);
			// The type sent is always convo, whatever mHuddleType holds.
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_TYPE, "convo");
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
			if(mHuddleSubject != null && !mHuddleSubject.isEmpty())
			{
				mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_SUBJECT, mHuddleSubject);
			}
			//If members is not null and not empty
			if(mMemebersUserIDList != null && !mMemebersUserIDList.isEmpty())
			{
				// The user's own number is left out of the invite list, so members [A, me, B]
				// become [A, B].
				JSONArray userIDList = new JSONArray();
				for(String userId :mMemebersUserIDList)
				{
					if(!userId.equals(mUserPhoneNumber))
					{
						userIDList.put(userId);
					}
				}
				mStartHuddleParameter.put(HuddleJSONInfo.KEY_USER_IDS, userIDList);
			}
			// aHuddleTime is sent as given; no unit conversion happens here.
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_DURATION, aHuddleTime);

		} catch (JSONException e) {
			// A JSON failure only reports the error. The code below still saves and sends, so the
			// start parameters may be incomplete.
			e.printStackTrace();
			sendProcessError(FAILED_TO_CONNECT);
		}

		 mDateReceived = System.currentTimeMillis()/1000;

		// The grace epoch is now plus the OfflinePicpalWaitingPeriod preference, which defaults to
		// 43200 seconds (12 hours). A start at 1000 gives a grace epoch of 44200.
		mGraceEpoch = mDateReceived + iConfigPreference.getLong("OfflinePicpalWaitingPeriod", 43200L);
		iLastUpdatedEpoch = mDateReceived;
		iOrderByEpoch = mDateReceived;
		// The member list must be non-null here, so only an engine built with a member list can
		// start a huddle.
		iUsersCount = mMemebersUserIDList.size();
		iPicpalDescription = createDescription();

		solmeraPicpal.setIsMine(mCreatedHuddleUUID,true);
		solmeraPicpal.markAsRead(mCreatedHuddleUUID );

		// Reads the service's static connection flag directly, while sendImage asks
		// getSocketConnectionStatus instead.
		if(mService.mIsSocketConnected)
		{
			Logger.d(TAG,"Connected to server. Sending information");
			// The engine is added to HuddleEngine only on this connected path, before the record
			// is saved and the command goes out.
			mHuddleEngine.addHuddle(IndividualHuddleEngine.this);
			saveHuddleInDatabase("Pending");
			mHuddleStatus = "Pending";
			mService.sendHuddleInfo(mStartHuddleParameter);
			isCreatedByUser = true;
			Logger.d(TAG,"startHuddle(time)--");
		}
		else
		{
			// Without a socket only a reconnect is requested; this call does not queue the start
			// command for later.
			mService.reconnect();
		}
		Logger.d(TAG,"Not connected to socket. Saving current image data");
		Logger.d(TAG,"iUsersCount: "+iUsersCount);
		// Runs on both paths, so a huddle started offline still gets a local record saved as
		// Pending.
		mHuddleStatus = "Pending";
		saveHuddleInDatabase(mHuddleStatus);

		solmeraPicpal lPendingPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lPendingPicpal != null)
		{
			lPendingPicpal.setiIsMine(true);

			// Sets fresh send flags on the record: nothing is sent yet and every kind of send is
			// allowed, so the send paths start from scratch for this huddle.
			lPendingPicpal.setIsTextSent(false);
			lPendingPicpal.setImageSent(false);
			lPendingPicpal.setCanSendText(true);
			lPendingPicpal.setCanSendImage(true);
			lPendingPicpal.setCanSendImageAndText(true);

			lPendingPicpal.setImageAndTextSent(false);
			lPendingPicpal.setIShouldRespond(false);
			Logger.d(TAG, "Initial retake count: "+iReatakeCount);
			// Still -1 unless setRetakeCount was called before starting.
			lPendingPicpal.setRetakeCount(iReatakeCount);
			long currentTimeInSec = System.currentTimeMillis()/1000;
			lPendingPicpal.setPicpalOrderByEpoch(currentTimeInSec);
			lPendingPicpal.setPicpalEntryCreatedEpoch(currentTimeInSec);			
			Logger.d(TAG, "StartHuddle: invitedMembers: "+iInviteesJSONString);
			lPendingPicpal.setiUsersList(iInviteesJSONString);
			if(iPreviewTextInfo != null){
				lPendingPicpal.setPreviewTextInfo(iPreviewTextInfo.toString());
			}
			// Adds each invitee ID to the record's current users before the record is saved.
			addIndividualToCurrentUsers(lPendingPicpal);
			lPendingPicpal.save();

		}
		solmeraBroadcastUtils.broadcastIncompleteHuddle(mContext, this);
		// The header for this user's preview is generated with all four numeric arguments set to
		// zero, and it is broadcast only when it was built.
		JSONObject lPreviewObject = solmeraHuddleUtils.generatePreviewHeader(mCreatedHuddleUUID, iPicpalEngine.getProfileUser().getmUserID(), 0, 0, 0, 0);
		if(lPreviewObject != null){
			solmeraBroadcastUtils.broadcastPreviewImage(mContext, mCreatedHuddleUUID, lPreviewObject, false);
		}
		// Camera bytes are set by storeImageByteData, so a start without an earlier capture skips
		// the file write.
		if(mCameraImageData == null){
			Logger.e(TAG, "mCameraImageData for saving pending is null");
		}
		else{
			Logger.d(TAG, "mCameraImageData for saving pending length is "+mCameraImageData.length);
			iPicpalEngine.getFinalImageData(false, mCreatedHuddleUUID, mCameraImageData,false, new solmeraPicpalEngineCallbacks.OnFinalImageByteDataListener() {

				@Override
				public void OnFinalImageByteDataAvailable(String aError, String aPicpalID, byte[] aFinalData) {
					Logger.d(TAG, "OnFinalImageByteDataAvailable()++");
					// The ID check drops a result meant for another huddle, or one that arrives
					// after mCreatedHuddleUUID has changed.
					if(aError == null && aFinalData != null && aPicpalID.equals(mCreatedHuddleUUID)){
						Logger.d(TAG, "final image data received. Saving into temp file");
						Logger.d(TAG, "final Image byte array length is "+aFinalData.length);
						if(iTempFilePath==null)
							iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
						Point lFinalImageResolution = solmeraFileUtils.getFileResolution(iTempFilePath);
						Logger.d(TAG, "lFinalImageResolution: x: "+lFinalImageResolution.x+" y: "+lFinalImageResolution.y);
						iPicpalEngine.saveImageToFilePath(aFinalData, iTempFilePath, new solmeraPicpalEngineCallbacks.OnSaveFileListener() {

							@Override
							public void onFileCreated(String aError, String aTempImagePath) {
								Logger.d(TAG, "onTempFileCreated(error, path)++");
								if(aError==null && aTempImagePath != null && !aTempImagePath.isEmpty()){
									Logger.d(TAG, "File saved successfully at temp path "+aTempImagePath);
									// Stores the written path as the record's collage image, then
									// asks the service to reconnect.
									solmeraPicpal.saveCollageImage(mCreatedHuddleUUID,aTempImagePath);
									mService.reconnect();
									Logger.d(TAG, "onTempFileCreated(error, path)++");
								}
								else 
									Logger.d(TAG, "Some problem in temp file created result");

							}
						});
					}
					Logger.d(TAG, "OnFinalImageByteDataAvailable()--");
				}
			});
		}
		Logger.d(TAG,"startHuddle(time)--");
		return true;
	}

	/**
	 * Sends the join command for mCreatedHuddleUUID, and does nothing when that ID is null.
	 */
	public void joinHuddle()
	{
		if(mCreatedHuddleUUID == null)
		{
			Logger.e(TAG, "Huddle id is null");
			return;
		}
		mJoinHuddleParameter = new JSONObject();
		try {
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_JOIN_HUDDLE);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_ID, mCreatedHuddleUUID);


			// Without a connection only a reconnect is requested; the command is not kept for
			// resending.
			if(mService.mIsSocketConnected)
			{
				Logger.d(TAG,"Service connected. Joining huddle");
				mService.sendHuddleInfo(mJoinHuddleParameter);
			}

			else
			{
				Logger.w(TAG,"Not connected to ");
				mService.reconnect();

			}
		} catch (JSONException e) {
			// A JSON failure reports the error and drops this huddle from HuddleEngine's map.
			Logger.e(TAG,"Couldn't create join JSON ");
			e.printStackTrace();
			sendProcessError(FAILED_TO_CONNECT);
			alertEngineToRemove(mCreatedHuddleUUID);
			return;
		}

	}

	/**
	 * Joins the huddle named by the argument. The dismissed test and the removal on failure both
	 * use mCreatedHuddleUUID, so the two IDs are expected to match.
	 */
	public void joinHuddle(String aHuddleID){

		if(aHuddleID == null)
		{
			Logger.e(TAG, "Huddle id is null");
			return;
		}

		mJoinHuddleParameter = new JSONObject();
		try {
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_JOIN_HUDDLE);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserPhoneNumber);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mAccessToken);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mRefreshToken);
			mJoinHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_ID, aHuddleID);

			if(mService.getSocketConnectionStatus())
			{
				Logger.d(TAG,"Service connected. Joining huddle");
				// checkIfDismissed also returns true when the record is missing, so a huddle with
				// no local record is not joined.
				if(!checkIfDismissed())
					mService.sendHuddleInfo(mJoinHuddleParameter);
			}
			else
			{
				Logger.e(TAG,"Failed to connect to server. Retrying");
				mService.reconnect();
			}
		} catch (JSONException e) {
			Logger.e(TAG,"Couldn't create join JSON ");
			e.printStackTrace();
			sendProcessError(FAILED_TO_CONNECT);
			alertEngineToRemove(mCreatedHuddleUUID);
			return;
		}

	}


	
	/**
	 * Keeps the raw capture, then asynchronously turns it into final image bytes and writes them
	 * to iTempFilePath. aCallBack runs only when both steps succeed with a non-empty path; on any
	 * error it is never called.
	 */
	public void storeImageByteData(byte[] aData,final IndividualHuddleEngineCallbacks.OnCapturedImageFileWriteCompleteListener aCallBack) {
		
		mCameraImageData = aData;
		iPicpalEngine.getFinalImageData(false, mCreatedHuddleUUID, aData, false, 
				new solmeraPicpalEngineCallbacks.OnFinalImageByteDataListener() {
					
					@Override
					public void OnFinalImageByteDataAvailable(String aError,String aPicpalID, byte[] aFinalData) {
						
						if(aError==null){
							// Any earlier in-memory final image is dropped, so a later send reads
							// from the written file.
							iFinalImageData = null;
							
							if (iTempFilePath == null)
								iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,mCreatedHuddleUUID, iPicpalEngine.getProfileUser().getmUserID());
							iPicpalEngine.saveImageToFilePath(aFinalData, iTempFilePath,new solmeraPicpalEngineCallbacks.OnSaveFileListener() {
								
								@Override
								public void onFileCreated(String aError, String aTempImagePath) {
									if (aError == null) {
										if (aTempImagePath != null && !aTempImagePath.isEmpty()) {
											Logger.d(TAG, "Captured image immediately saved at path "+aTempImagePath);
											aCallBack.onCapturedImageFileWriteComplete(aError, mCreatedHuddleUUID); 
										}
									}
								}
							});
							
						}
					}
				});
	
	}
	
	public byte[] getmCameraImageData() {
		return mCameraImageData;
	}
	

	/**
	 * Sends image info to server.
	 */
	public synchronized void sendImage() {

		Logger.d(TAG, "sendImage()++");

		// Upload path for the image alone, framed as huddle ID, then retake string, then image.
		// The method is synchronized, but the file read below finishes on a callback outside the
		// lock.
		if (mCreatedHuddleUUID == null) {
			Logger.d(TAG, "ID is null. Return");
			Logger.d(TAG, "sendImage()--");
			return;
		}
		// A dismissed or missing record sends leavehuddle instead of the image.
		if(checkIfDismissed()){
			Logger.d(TAG, "sendImage() already dismissed");
			leaveHuddle();
			return;
		}

		// The preview broadcast goes out before the connection check, so it happens even when
		// nothing is sent.
		JSONObject lPreviewObject = solmeraHuddleUtils.generatePreviewHeader(mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID(),0, 0, 0, 0);
		if (lPreviewObject != null) {
			solmeraBroadcastUtils.broadcastPreviewImage(mContext,mCreatedHuddleUUID, lPreviewObject, false);
		}

		// Check if the socket is connected
		if(!mService.getSocketConnectionStatus()){
			// With no socket only a reconnect is requested; a later call to this method has to
			// retry the send.
			Logger.e(TAG, "Not connected to socket. Return");
			mService.reconnect();
		} else {

			solmeraPicpal lPicpal = solmeraPicpal
					.getMediaByMediaID(mCreatedHuddleUUID);
			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Cannot proceed");
				return;
			} else {
				lPicpal.getmStatus();
				// The record's flags decide the path. Not allowed stops; already sent only pushes
				// pending text; otherwise an in-memory final image or the file on disk is sent.
				if(!lPicpal.canSendImage()){
					
					Logger.w(TAG,"cansendimage is false. cannot proceed");
					return;
				}else if(lPicpal.isImageSentToServer()){
					
					Logger.w(TAG,"Image sent to server. return");
					// Text goes out only after the image is on the server, and only while the
					// record's text-sent flag is false.
					if(iTextInfo!=null && !solmeraPicpal.isTextSent(mCreatedHuddleUUID)){
						
						mService.sendHuddleInfo(iTextInfo);
					}
					Logger.d(TAG, "sendImage()--");
					return;
				}else if (iFinalImageData != null) {
					Logger.d(TAG,"iFinalImageData before sending to server is "+iFinalImageData);
					if (mService.sendImageInfo(iFinalImageData)) {
						sendOnImageSent();
						iFinalImageData = null;
					} else {
						mService.reconnect();
						solmeraPicpal.setImageSent(mCreatedHuddleUUID, false);
					}
					Logger.d(TAG, "sendImage()--");
					return;
				}
				
				// Fall back to the image saved on disk
				else if(iPicpalEngine.doesTempFileExists(mCreatedHuddleUUID)){
					Logger.w(TAG,"Temp file exists. Getting byte array to send");
					// Prefers this user's participant media file and falls back to the temp file
					// path when that file does not exist.
					iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,
							mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
					File lImageFile=null;
					if ( iTempFilePath!= null ){
						Logger.d(TAG, "generateParticipantMediaPath for temp: "+iTempFilePath);
						lImageFile = new File(iTempFilePath);
					}
					if(lImageFile==null || !lImageFile.exists()){
						Logger.w(TAG, "lImageFile either null or empty for participant media path. Getting from temp file");
						iTempFilePath = solmeraFileUtils.generateTempFileMediaPath(mContext, mCreatedHuddleUUID);
					}
					if (iTempFilePath != null) {
						Logger.e(TAG, "lTempFilePath is "+ iTempFilePath);
						// Scaled or mirrored bytes go to a .send sibling file so the stored image
						// stays untouched; the sibling is deleted after reading.
						final File lSendFile = new File(iTempFilePath + ".send");
						boolean lIsScaled;
						if (solmeraConfig.getInstance().shouldReverseImage())
						{
							// The result is written to a separate file, so the stored image keeps
							// its orientation and quality and every attempt starts from it. Only
							// the first flag depends on the config; scaling is always requested.
							lIsScaled = reverseOrScaleImage(true, true, new File(iTempFilePath), lSendFile);
						}
						else
						{
							lIsScaled = reverseOrScaleImage(false, true, new File(iTempFilePath), lSendFile);
						}
						// When scaling fails, the unscaled source file is sent instead.
						String lSendPath = lIsScaled ? lSendFile.getAbsolutePath() : iTempFilePath;
						Point lReversedFileResolution = solmeraFileUtils.getFileResolution(lSendPath);
						Logger.d(TAG, "lReversedFileResolution: width "+lReversedFileResolution.x+" height: "+lReversedFileResolution.y);
						iPicpalEngine.readByteArrayFromFile(lSendPath,new solmeraPicpalEngineCallbacks.OnByteArrayReadListener() {
							
							@Override
							public void onBytesArrayReadFromFile(String aError,byte[] aData) {

								
								if (aError != null) {
									Logger.e(TAG,"Failed to read file");
									return;
								} 
								else {
									byte[] lCompleteData = null; 

									// Deleted as soon as the bytes are in memory. This also runs
									// when the unscaled path was read and the sibling was never
									// created.
									lSendFile.delete();
									// Layout: huddle ID, retake count string, image data
									byte[] lHuddleInfoBytes = mCreatedHuddleUUID.getBytes();
									// The retake count is read from the record at send time, so it
									// reflects the record as it is when this callback runs.
									int iReatakeCount = solmeraPicpal.getRetakeCount(mCreatedHuddleUUID);
									Logger.d(TAG,"iReatakeCount before sendnig image: "+iReatakeCount);
									String lRetakeString = solmeraGenericUtils.intTo32ByteString(iReatakeCount);
									byte[] lRetakeByte = lRetakeString.getBytes();
									Logger.d(TAG,"lRetakeString: "+lRetakeString);
									Logger.d(TAG,"iFinalImageData from temp file length is "+aData.length);
									int lRetakeByteLength = lRetakeByte.length;
									int lHuddleInfoBytesLength = lHuddleInfoBytes.length;
									Logger.d(TAG,"lRetakeByteLength: "+lRetakeByteLength+" lHuddleInfoBytesLength: "+lHuddleInfoBytesLength);
									lCompleteData = new byte[lHuddleInfoBytes.length + lRetakeByte.length + aData.length];

									// The ID sits at offset 0, the retake string right after it,
									// and the image after both. With a 32-byte ID, a 32-byte
									// retake string and a 1000-byte image, the image starts at 64
									// and the frame is 1064 bytes.
									System.arraycopy(lHuddleInfoBytes, 0, lCompleteData, 0, lHuddleInfoBytesLength);
									System.arraycopy(lRetakeByte, 0, lCompleteData, lHuddleInfoBytesLength, lRetakeByteLength);
									System.arraycopy(aData, 0, lCompleteData, lHuddleInfoBytesLength + lRetakeByteLength, aData.length);
									Logger.d(TAG,"lImageByteArray length after decoding from temp file is "+lCompleteData.length);
									Logger.d(TAG,"Sending image info to server");
									// A failed send only triggers a reconnect. The record's flags
									// are untouched, so the check-and-send methods can try again.
									if(!mService.sendImageInfo(lCompleteData)){
										mService.reconnect();
									}
									Logger.d(TAG, "sendImage()--");
									return;
								} 
							}
						});
					}

				}

				// Reached after the temp-file branch has started its read, or when no temp file
				// exists. Either way nothing is sent from the raw camera bytes here.
				if (mCameraImageData == null) {
					Logger.e(TAG,"Data is null ");
					Logger.d(TAG, "sendImage()--");
					return;
				}
				Logger.w(TAG,"mCamera data is not null. Returning in sendimage()");

			}

		}

		
	}
	
	/**
	 * Uploads image and text in one frame: a 512-byte header holding the ID, image SHA and text,
	 * followed by the image. The record's combined image-and-text flags gate it.
	 */
	public synchronized void sendImageAndText() {

		Logger.d(TAG, "sendImageAndText()++");

		if (mCreatedHuddleUUID == null) {
			Logger.d(TAG, "ID is null. Return");
			Logger.d(TAG, "sendImageAndText()--");
			return;
		}
		if(checkIfDismissed()){
			Logger.d(TAG, "sendImageAndText() already dismissed");
			leaveHuddle();
			return;
		}

		// Check if the socket is connected
		if(!mService.getSocketConnectionStatus()){
			Logger.e(TAG, "Not connected to socket. Return");
			mService.reconnect();
		} else {

			solmeraPicpal lPicpal = solmeraPicpal
					.getMediaByMediaID(mCreatedHuddleUUID);
			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Cannot proceed");
				return;
			} else {
				
				// Uses the combined flags, not the separate image and text flags that sendImage
				// checks.
				if(!lPicpal.canSendImageAndText()){
					
					Logger.w(TAG,"cansendimage is false. cannot proceed");
					return;
				}else if(lPicpal.isImageAndTextSent()){
					
					Logger.w(TAG,"Image and text sent to server. return");
					Logger.d(TAG, "sendImageAndText()--");
					return;
				}
				// The text comes from the stored record rather than from iTextInfo, so sendMessage
				// must have saved it first.
				String lUserEnteredTextInfo = lPicpal.getUserEnteredTextInfo();
				if(lUserEnteredTextInfo==null || lUserEnteredTextInfo.isEmpty()){
					Logger.w(TAG, "sendImageAndText: lUserEnteredTextInfo is either null or empty. Generating empty text info");
					solmeraProfile lUserProfile = iPicpalEngine.getProfileUser();
					// With no stored text, an empty text object is built for this user with zero
					// geometry and size and two fixed colour values. This way the frame always
					// carries a text part.
					JSONObject lEmptyTextObject = solmeraHuddleUtils.generateTextInfoJSONObject("", 
							0, 0, 0, 0, 0.0F,
							String.format("#%06X", 393229),
							String.format("#%06X", 393228), 
							mCreatedHuddleUUID, lUserProfile.getmUserID(), 
							lUserProfile.getAccessToken(), lUserProfile.getRefreshToken());
					if(lEmptyTextObject==null){
						Logger.e(TAG, "lEmptyTextObject is null. Return");
						return;
					}else{
						lUserEnteredTextInfo = lEmptyTextObject.toString();
					}
				}
				// The text info may carry the user's tokens, so only its length is logged
				Logger.d(TAG, "lUserEnteredTextInfo length: "+lUserEnteredTextInfo.length());
				final String lUserText = lUserEnteredTextInfo;
				// Only a file on disk can be sent here. Without one the method falls through to
				// the log lines below.
				if(iPicpalEngine.doesTempFileExists(mCreatedHuddleUUID)){
					Logger.w(TAG,"Temp file exists. Getting byte array to send");
					iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,
							mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
					File lImageFile=null;
					if ( iTempFilePath!= null ){
						Logger.d(TAG, "generateParticipantMediaPath for temp: "+iTempFilePath);
						lImageFile = new File(iTempFilePath);
					}
					if(lImageFile==null || !lImageFile.exists()){
						Logger.w(TAG, "lImageFile either null or empty for participant media path. Getting from temp file");
						iTempFilePath = solmeraFileUtils.generateTempFileMediaPath(mContext, mCreatedHuddleUUID);
					}
					if (iTempFilePath != null) {
						Logger.e(TAG, "lTempFilePath is "+ iTempFilePath);
						final File lSendFile = new File(iTempFilePath + ".send");
						boolean lIsScaled;
						if (solmeraConfig.getInstance().shouldReverseImage())
						{
							// The result is written to a separate file, so the stored image keeps
							// its orientation and quality and every attempt starts from it.
							lIsScaled = reverseOrScaleImage(true, true, new File(iTempFilePath), lSendFile);
						}
						else
						{
							lIsScaled = reverseOrScaleImage(false, true, new File(iTempFilePath), lSendFile);
						}
						String lSendPath = lIsScaled ? lSendFile.getAbsolutePath() : iTempFilePath;
						Point lReversedFileResolution = solmeraFileUtils.getFileResolution(lSendPath);
						Logger.d(TAG, "lReversedFileResolution: width "+lReversedFileResolution.x+" height: "+lReversedFileResolution.y);
						iPicpalEngine.readByteArrayFromFile(lSendPath,new solmeraPicpalEngineCallbacks.OnByteArrayReadListener() {

							@Override
							public void onBytesArrayReadFromFile(String aError,byte[] aData) {

								// Deleted before the error check, so a failed read also removes
								// the scaled copy.
								lSendFile.delete();

								if (aError != null) {
									Logger.e(TAG,"Failed to read file");
								} else {

									// 512-byte header padded with 'X': ID::SHA::text:: followed by image data
									String lSeperator = "::";
									// The separator, ID and text bytes use the platform default
									// charset, so non-ASCII text takes more bytes than it has
									// characters.
									byte[] lSeperatorByte = lSeperator.getBytes();
									byte[] lPicpalIDBytes = mCreatedHuddleUUID.getBytes();
									byte[] lTextBytes = lUserText.getBytes();

									int iReatakeCount = solmeraPicpal.getRetakeCount(mCreatedHuddleUUID);
									Logger.d(TAG,"iReatakeCount before sendnig image: "+iReatakeCount);
									// The retake count is only logged.
									String lImageSHA = solmeraPicpal.getImageSHA(mCreatedHuddleUUID);
									byte[] lImageSHAByte = lImageSHA.getBytes();
									Logger.d(TAG,"lImageSHA: "+lImageSHA);
									Logger.d(TAG,"iFinalImageData from temp file length is "+aData.length);
									int lImageSHAByteLength = lImageSHAByte.length;
									int lHuddleIDBytesLength = lPicpalIDBytes.length;
									int lTextInfoBytesLength = lTextBytes.length;
									int lSeperatorLength = lSeperatorByte.length;
									Logger.d(TAG,"lImageSHAByteLength: "+lImageSHAByteLength+" lHuddleInfoBytesLength: "+lHuddleIDBytesLength);

									// ID, SHA, text and three separators must fit in these 512
									// bytes, so a header that would not fit is not sent.
									// With a 36-byte ID and a 40-byte SHA, the separators take 6
									// bytes and the text may use at most 430. Bytes left unused
									// stay 'X'.
									if ((lSeperatorLength*3)+lHuddleIDBytesLength+lImageSHAByteLength+lTextInfoBytesLength > 512) {
										Logger.e(TAG,"Text info does not fit in the image header. Not sending");
										return;
									}
									byte[] lPreviewInfoByteArray = new byte[512];
									Arrays.fill(lPreviewInfoByteArray, "X".getBytes()[0]);

									// With a 32-byte ID, a 40-byte SHA and a 100-byte text: the ID
									// is at 0 to 31, "::" at 32 to 33, the SHA at 34 to 73, "::"
									// at 74 to 75, the text at 76 to 175, "::" at 176 to 177, and
									// 'X' fills 178 to 511.
									System.arraycopy(lPicpalIDBytes, 0, lPreviewInfoByteArray, 0, lHuddleIDBytesLength);
									System.arraycopy(lSeperatorByte, 0, lPreviewInfoByteArray, lHuddleIDBytesLength, lSeperatorLength);
									System.arraycopy(lImageSHAByte, 0, lPreviewInfoByteArray, lHuddleIDBytesLength+lSeperatorLength, lImageSHAByteLength);
									System.arraycopy(lSeperatorByte, 0, lPreviewInfoByteArray, lHuddleIDBytesLength+lSeperatorLength+lImageSHAByteLength, lSeperatorLength);
									System.arraycopy(lTextBytes, 0, lPreviewInfoByteArray, (lSeperatorLength*2)+lHuddleIDBytesLength+lImageSHAByteLength, lTextInfoBytesLength);
									System.arraycopy(lSeperatorByte, 0, lPreviewInfoByteArray, (lSeperatorLength*2)+lHuddleIDBytesLength+lImageSHAByteLength+lTextInfoBytesLength, lSeperatorLength);
									
									try {
										// Decoded only so its length can be logged.
										String lTempString = new String(lPreviewInfoByteArray,"UTF-8");
										Logger.d(TAG,"byte to string length: "+lTempString.length());
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									int lPreviewInfoByteLength = lPreviewInfoByteArray.length;
									int lImageByteLength = aData.length;
									// The frame length is 512 plus the image. A 2048-byte image
									// gives 2560 bytes, with the image starting at offset 512.
									byte[] lCompleteData = new byte[lPreviewInfoByteLength + lImageByteLength]; 

									Logger.d(TAG,"lPreviewInfoByteLength: "+lPreviewInfoByteLength+" lImageByteLength: "+lImageByteLength);
									System.arraycopy(lPreviewInfoByteArray, 0, lCompleteData, 0, lPreviewInfoByteArray.length);
									System.arraycopy(aData, 0, lCompleteData, lPreviewInfoByteArray.length, aData.length);
									Logger.d(TAG,"lImageByteArray length after combining is "+lCompleteData.length);

									Logger.d(TAG,"Sending image info to server");
									// A failed send only asks for a reconnect. The next
									// checkAndSendImageData call can retry once its 10-second wait
									// has passed.
									if(!mService.sendImageInfo(lCompleteData)){
										mService.reconnect();
									}
									Logger.d(TAG, "sendImageAndText()--");
									return;
								} 
							}
						});
					}
				}

				if (mCameraImageData == null) {
					Logger.e(TAG,"Data is null ");
					Logger.d(TAG, "sendImage()--");
					return;
				}
				Logger.w(TAG,"mCamera data is not null. Returning in sendimage()");

			}

		}

	}



	/**
	 * Copies the profile's user ID and tokens into the static fields. The application context must
	 * be a PicpalApplication, or the cast fails.
	 */
	private void getUserInfo(Context iContext) {
		
		mUserPhoneNumber = ((PicpalApplication) iContext
				.getApplicationContext()).getProfileUser().getmUserID();
		mAccessToken = ((PicpalApplication) iContext.getApplicationContext())
				.getProfileUser().getAccessToken();
		mRefreshToken = ((PicpalApplication) iContext.getApplicationContext())
				.getProfileUser().getRefreshToken();
	}

	/**
	 * Maps the payload's command string onto a CommandType. A payload that is not JSON, lacks the
	 * key or carries an unknown command yields HuddleCommandNone, and parsePayload has no case for
	 * that value.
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

		// Some branches compare against KEY_ constants rather than VALUE_ ones; either way the
		// match is on the string value.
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
			} else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_REMINDER)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandReminder;
			} else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_REJECT)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandReject;
			} else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_TEXT_RESULT)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandTextResult;
			} else if (command.equals(HuddleJSONInfo.VALUE_PICPAL_PREVIEW_INFO)) {
				commandType = HuddleJSONInfo.CommandType.PicpalCommandPreviewInfo;
			} else if (command.equals(HuddleJSONInfo.VALUE_PICPAL_PREVIEW_RESULT)) {
				commandType = HuddleJSONInfo.CommandType.PicpalCommandPreviewResult;
			}
		}
		return commandType;
	}

	/**
	 * Reads the invited members array into contacts. An exception part way through keeps the
	 * entries parsed so far.
	 */
	private ArrayList<solmeraFacebookContact> getInvitedUsersContactData(
			String result) {
		ArrayList<solmeraFacebookContact> usersList = new ArrayList<solmeraFacebookContact>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);
			for (int i = 0; i < usersListString.length(); i++) {
				solmeraFacebookContact inviteeData = new solmeraFacebookContact();
				JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				// The ID lookup falls back from mobile to user ID to Facebook user ID. optString
				// returns an empty string for a missing key, so {name, userid: "u1"} yields "u1".
				// An entry with none of the three keys throws on the last getString, which ends
				// the loop.
				String lUserID = inviteeJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				inviteeData.setUserID(lUserID);
				Logger.d(TAG, "Invitee user name is "
						+ inviteeData.getiDisplayName() + " and ID is "
						+ inviteeData.getUserID());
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
	 * Same parsing as getInvitedUsersContactData, but from the payload's user IDs array. The Start
	 * and Reminder cases use it.
	 */
	private ArrayList<solmeraFacebookContact> getInvitedFacebookUsersContactData(
			String result) {
		ArrayList<solmeraFacebookContact> usersList = new ArrayList<solmeraFacebookContact>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);
			for (int i = 0; i < usersListString.length(); i++) {
				solmeraFacebookContact inviteeData = new solmeraFacebookContact();
				JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				String lUserID = inviteeJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				inviteeData.setUserID(lUserID);
				Logger.d(TAG, "Invitee user name is "
						+ inviteeData.getiDisplayName() + " and ID is "
						+ inviteeData.getUserID());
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
	 * Same ID fallback as the invitee parsers, but this builds solmeraContact objects from
	 * KEY_USER_IDS. A failure part way through returns the entries parsed so far.
	 */
	private ArrayList<solmeraContact> getInvitedUsersContactDataOnStartHuddle(
			String result) {
		ArrayList<solmeraContact> usersList = new ArrayList<solmeraContact>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);
			for (int i = 0; i < usersListString.length(); i++) {
				solmeraContact inviteeData = new solmeraContact();
				JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
				inviteeData.setContactName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				String lUserID = inviteeJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				inviteeData.setContactUserID(lUserID);
				Logger.d(TAG, "Invitee user name is "
						+ inviteeData.getContactName() + " and ID is "
						+ inviteeData.getContactUserID());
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
	 * Builds the owner contact with the same three-key ID fallback. Any missing key or parse error
	 * returns null rather than a half-filled contact.
	 */
	private solmeraFacebookContact getCreatorID(String result) {
		solmeraFacebookContact ownerContactData = new solmeraFacebookContact();
		try {
			JSONObject object = new JSONObject(result);
			JSONObject ownerObject = object
					.getJSONObject(HuddleJSONInfo.KEY_OWNER);
			String creatorID = ownerObject
					.optString(HuddleJSONInfo.KEY_MOBILE);
			if (creatorID == null || (creatorID.isEmpty())) {
				creatorID = ownerObject.optString(HuddleJSONInfo.KEY_USER_ID);
			}
			if (creatorID == null || (creatorID.isEmpty())) {
				creatorID = ownerObject
						.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
			}
			String creatorName = ownerObject.getString(HuddleJSONInfo.KEY_NAME);
			ownerContactData.setiDisplayName(creatorName);
			ownerContactData.setUserID(creatorID);
		} catch (Exception e) {
			Logger.e(TAG, "Error while getting users list");
			e.printStackTrace();
			ownerContactData = null;
		}
		return ownerContactData;
	}

	/**
	 * Returns only the IDs from the joined members array, in payload order. This list is passed to
	 * onUserJoin and onSendImageRequest.
	 */
	private ArrayList<String> getFinalMembers(String result) {
		ArrayList<String> usersList = new ArrayList<String>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
			Logger.d(TAG, "Users list string is " + usersListString.toString());
			for (int i = 0; i < usersListString.length(); i++) {
				JSONObject joinedJsonObject = usersListString.getJSONObject(i);
				String joinedUserID = joinedJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (joinedUserID == null || joinedUserID.isEmpty()) {
					joinedUserID = joinedJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (joinedUserID == null || joinedUserID.isEmpty()) {
					joinedUserID = joinedJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				Logger.d(TAG, "Joined user ID is " + joinedUserID);
				usersList.add(joinedUserID);
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error while getting users list");
			e.printStackTrace();
		}
		return usersList;
	}

	// Returns the 1-based position of this user among the invitees, or 0 if not found.
	private int getUserPosition(String result) {
		// The argument is only checked for null; the position comes from iInviteesJSONString. The
		// Start case rebuilds that string with the owner first, so the owner is position 1 and
		// invitees [O, A, me] put this user at 3.
		int userPosition = 0;
		if (result == null) {
			Logger.e(TAG, "result is null");
		} else {
			ArrayList<String> usersIDList = new ArrayList<String>();

			// The owner ID is only logged; the list is not extended with it.
			String lOwnerID = solmeraHuddleUtils
					.getOwnerIDFromString(iOwnersJSONString);
			Logger.d(TAG, "lOwnerID :" + lOwnerID);
			usersIDList.addAll(solmeraHuddleUtils
					.getInvitedUserIDsFromString(iInviteesJSONString));
			Logger.d(TAG, "getUserPosition before adding owner: usersIDList: "
					+ usersIDList);

			Logger.d(TAG, "getUserPosition after adding owner: usersIDList: "
					+ usersIDList);

			if (!usersIDList.isEmpty()) {
				Logger.d(TAG, "getUserPosition: mUserPhoneNumber: "
						+ mUserPhoneNumber);
				for (int i = 0; i < usersIDList.size(); i++) {
					String userID = usersIDList.get(i);
					if (userID != null && userID.equals(mUserPhoneNumber)) {
						Logger.d(TAG, "Found user number at position " + i);
						userPosition = i + 1;
						break;
					}
				}
				if (userPosition == 0) {
					Logger.d(TAG, "Couldn't find user position");
				}
			} else {
				Logger.e(TAG, "members list is empty");
			}
		}
		return userPosition;
	}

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
	 * Returns the seconds left: the payload's timeout epoch minus its present epoch, so 1300 and
	 * 1200 give 100. If either value is missing or 0, the result is 0.
	 */
	private int getTimeDifference(String jsonObject) {
		int remainedTime = 0;
		if (jsonObject == null) {
			Logger.d(TAG, "time out jsonObject is null");
		} else {
			long presentEpoch = getCurrentEpoch(jsonObject);
			long timeoutEpoch = getTimeOutEpoch(jsonObject);
			if (!(presentEpoch == 0) && !(timeoutEpoch == 0)) {
				remainedTime = (int) (timeoutEpoch - presentEpoch);
			}
		}
		return remainedTime;
	}

	/**
	 * getString turns a numeric JSON value into text before parsing, so both "1200" and 1200
	 * parse. Any failure leaves 0.
	 */
	private long getTimeOutEpoch(String jsonObject) {
		long receivedTimeout = 0;
		try {
			JSONObject json = new JSONObject(jsonObject);
			receivedTimeout = Long.parseLong(json
					.getString(HuddleJSONInfo.KEY_EPOCH_TIMEOUT));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e(TAG, "Exception other than json parsing");
			e.printStackTrace();
		}
		return receivedTimeout;
	}

	/**
	 * Parses the grace epoch key the same way as getTimeOutEpoch, returning 0 on any failure.
	 */
	private long getGraceEpoch(String jsonObject) {
		long graceEpoch = 0;
		try {
			JSONObject json = new JSONObject(jsonObject);
			graceEpoch = Long.parseLong(json
					.getString(HuddleJSONInfo.KEY_GRACE_EPOCH));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e(TAG, "Exception other than json parsing");
			e.printStackTrace();
		}
		return graceEpoch;
	}

	/**
	 * Parses the present epoch key the same way, returning 0 on any failure. Several cases use it
	 * as the server's clock.
	 */
	private long getCurrentEpoch(String jsonObject) {
		long receivedTimeout = 0;
		try {
			JSONObject json = new JSONObject(jsonObject);
			receivedTimeout = Long.parseLong(json
					.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH));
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
	 * Returns the room lock epoch minus the present epoch from the same payload, cast to int. 500
	 * and 450 give 50, and any failure gives 0. The result is passed to onJoinedHuddle.
	 */
	private int getRoomLockRemaingTime(String jsonString) {
		int roomLockTimeRemaining = 0;
		try {
			JSONObject json = new JSONObject(jsonString);
			String presentEpoch = json
					.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH);
			String roomLockEpoch = json
					.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH);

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
	 * The status becomes Started before listeners run, and each listener receives the whole
	 * payload as its argument.
	 */
	private void sendStartHuddleRequest(String payload) {
		setmHuddleStatus("Started");
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onStartHuddle(payload);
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
	 * The third argument fills onSendImageRequest's third parameter; parsePayload supplies the
	 * remaining seconds there.
	 */
	private void sendImageRequest(ArrayList<String> usersList, int position,
			int remainedTime) {
		if (mIsSendImageCommandReceived == false) {
			Logger.d(TAG, "Send image command received for first time");
			for (int i = 0; i < mHuddleCallback.size(); i++) {
				mHuddleCallback.get(i).onSendImageRequest(usersList, position,
						remainedTime);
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

	private void sendOnImageSent() {
		Logger.d(TAG, "Sending image sent to server info callback");
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).sentImageSentToServer();
		}
	}

	public String getHuddleID() {
		return mCreatedHuddleUUID;
	}

	private ArrayList<solmeraContact> getHuddleMembersContactDataList(
			String JSONResult) {
		ArrayList<solmeraContact> membersContactDataList = null;
		if (JSONResult == null) {
			Logger.e(TAG, "Json result is null");
		}
		return membersContactDataList;
	}

	/**
	 * Collects each contact's user ID in order. A null or empty input gives an empty list, never
	 * null.
	 */
	private ArrayList<String> getHuddleMemebersUserIDList(
			ArrayList<solmeraFacebookContact> aMembersContactDataList) {
		ArrayList<String> huddleMembersUserIDlist = new ArrayList<String>();

		if (aMembersContactDataList == null) {
			Logger.e(TAG, "aMembers list is null");
		} else {
			if (aMembersContactDataList.isEmpty()) {
				Logger.e(TAG, "aMembers list is empty");
			} else {
				for (solmeraFacebookContact contactData : aMembersContactDataList) {
					huddleMembersUserIDlist.add(contactData.getUserID());
				}
			}
		}

		return huddleMembersUserIDlist;
	}

	/**
	 * Adds one to the members count from a push payload, so "4" gives 5. The result is a byte, so
	 * "127" wraps to -128. Byte.parseByte throws NumberFormatException for non-numeric text, and
	 * only JSONException is handled here.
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

	public ArrayList<String> getMembersUserIDList() {
		return mMemebersUserIDList;
	}

	/**
	 * Seconds from now until endEpoch; the value turns negative once the end has passed.
	 */
	private int getTimeRemained(long endEpoch) throws Exception {
		long systemTime = System.currentTimeMillis() / 1000;
		long epochTime = (long) (endEpoch);
		int remainedTime = (int) (epochTime - systemTime);
		return remainedTime;
	}

	/**
	 * Message text from the nested error object; null when either level is missing.
	 */
	private String getErrorMessage(String payload) {
		String message = null;
		try {
			JSONObject object = new JSONObject(payload);
			JSONObject errorMessage = object
					.getJSONObject(HuddleJSONInfo.KEY_ERROR);
			message = errorMessage.getString(HuddleJSONInfo.KEY_MESSAGE);
		} catch (JSONException e) {
			Logger.e(TAG, "JSONexception while parsing");
			e.printStackTrace();
		}
		return message;
	}

    /**
     * Error number from the same nested object. It is 0 on null input or a parse failure, and 0
     * matches no case in the error switch.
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
     * Subject text, or null when the key is missing. The Start case stores this over the in-memory
     * subject, but saveHuddleInDatabase never writes a null subject.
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
        // Loads the record by ID or creates a new one. Each field below is written only when set
        // (non-null, non-empty, not the text "null", above 0), so any field this engine has not
        // learned keeps its stored value.
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
        // The lookup above runs first, but nothing is saved without an ID.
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
            // The literal text "null" is treated like a missing value.
            if(iInviteesJSONString != null && !iInviteesJSONString.equals("null") && !iInviteesJSONString.equals(""))        {
                Logger.d(TAG, "Huddle invitees string is not null. Adding to database "+iInviteesJSONString);

                lPicpal.setiUsersList(iInviteesJSONString);

            }
            if(iOwnersJSONString != null && !iOwnersJSONString.equals("null") && !iOwnersJSONString.equals("")){
                Logger.d(TAG, "Huddle owner string is not null. Adding to database");
                lPicpal.setiCreator(iOwnersJSONString);
                lPicpal.setiOwner(iOwnersJSONString);
            }
            if(iHuddleTextInfo != null && !iHuddleTextInfo.toString().equals("null") && !iHuddleTextInfo.toString().equals("")){
                Logger.d(TAG, "Huddle text info is not null. Adding to database "+iHuddleTextInfo.toString());
                lPicpal.setiTextInfo(iHuddleTextInfo.toString());
            }
            if(iTextInfo != null){
                Logger.d(TAG, "iTextInfo is not null. Adding to database, length "+iTextInfo.toString().length());

                lPicpal.setUserEnteredTextInfo(iTextInfo.toString());
            }
            if(iPreviewTextInfo != null){
                Logger.d(TAG, "iPreviewTextInfo is not null. Adding to database "+iPreviewTextInfo.toString());

                lPicpal.setPreviewTextInfo(iPreviewTextInfo.toString());
            }
            // A null or empty status keeps the stored status. parsePayload passes null for updates
            // that should not change it.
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
            // Written after mCollageFilePath, so when both are set the stored path is the temp
            // file.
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
            if(iAlreadyLeftMembersString != null){
                Logger.d(TAG, "iAlreadyLeftMembersString: " + iAlreadyLeftMembersString);
                lPicpal.setAlreadyLeftMembersList(iAlreadyLeftMembersString);
            }
            // Unlike the fields above, the joined flag and position are written on every save. A
            // fresh engine writes false and 1 until payloads change them.
            lPicpal.setHasUserJoined(iHasUserJoined);
            Logger.d(TAG, "iUserPosition: " + iUserPosition);
            lPicpal.setUserPosition(iUserPosition);
            if(iPreviewInfoString != null ){
                Logger.d(TAG, "iPreviewInfoString: " + iPreviewInfoString);
                lPicpal.setUsersImageHashesList(iPreviewInfoString);
            }
            Logger.d(TAG, "mHuddleType: " + mHuddleType);
            // The collage type follows mHuddleType: memories writes memory, convo writes convo,
            // and the candid value writes nothing.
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
    /**
     * Download callback. It records the path and, for any stored type other than convo, finishes
     * the huddle. If the record was deleted meanwhile, the engine deletes the files and cleans
     * itself up.
     */
    @Override
    public void onCollageDownloadSuccess(String aMediaID, String aSavedPath) {
        Logger.d(TAG, "onCollageDownloadSuccess is called");
        if(aMediaID != null && aSavedPath != null && !aSavedPath.isEmpty()){
            Logger.d(TAG, "collage downloaded successful for HuddleID " +aMediaID +" saved at path " + aSavedPath);
            Logger.d(TAG, "calling collage result listener");
            mCollageFilePath = aSavedPath;

            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aMediaID);
            if(lPicpal == null){ //item might be deleted from the database by other events.
                Logger.d(TAG, "lPicpal is null from database. Deleting final image");
                iPicpalEngine.deletePicpal(mContext, aMediaID);
                cleanUpIndividualHuddleEngine();/* cleanup the engine */
            }
            else{
                String lPicpalType = lPicpal.getPicpalCollageType();
                Logger.d(TAG, "onCollageDownloadSuccess: lPicpalType: " + lPicpalType);
                // A null type finishes nothing, the same as convo; only the path is kept.
                if(lPicpalType != null){
                    if(!lPicpalType.equals("convo") ){ /* Finish the huddle only for non-convo collages */
                        // The image cache entry for this path is dropped so the new file is shown
                        // rather than a cached copy.
                        Picasso.with(mContext).invalidate(new File(mCollageFilePath));

                        saveHuddleInDatabase("Done");
                        solmeraPicpal.setiIsFinalPicpalDownloaded(aMediaID, true); /* set that Final Picpal has also been downloaded*/
                        setmHuddleStatus("Done");
                        // Completion order: the record is marked Done and downloaded, the timer
                        // entry is removed, temp and preview files are deleted, the engine leaves
                        // HuddleEngine's map, and then the refresh and result broadcasts go out.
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

    /**
     * Only errors whose text contains volley.ServerError are retried. Other failures are logged
     * and nothing else happens.
     */
    @Override
    public void onCollageDownloadFailed(String aMediaID, String aError) {
        if(aError != null && aError.contains("volley.ServerError") ){
            Logger.d(TAG, "Error is of type server error end");
            // Retries continue while no more than 120 seconds have passed since the grace epoch.
            // After that the local picpal is deleted and the error is broadcast.
            if(isEligibleToRetry()){
                Logger.d(TAG, "Eligible to retry. Retrying");
                solmeraPicpal.setDownloadAttempt(mCreatedHuddleUUID, iAttempt);
                if(imynbeeTimer != null){
                    Logger.w(TAG, "imyndbeeTimer is not null. Destroying");
                    imynbeeTimer.stop();
                    imynbeeTimer = null;
                }
                // Any older timer was stopped above, so at most one retry is pending. It fires
                // startHTTPRetry after 10000 ms.
                imynbeeTimer = new solmeraTimer(){
                    @Override
                    public void onTimerCallback() {
                        Logger.d(TAG, "onTimerCallback is called for imyndbeeTimer");
                        startHTTPRetry();
                    }
                };
                Logger.d(TAG, "Scheduling once for next 10 sec");
                imynbeeTimer.scheduleAtOnce(10000L);
                imynbeeTimer.start();
            }
            else{
                Logger.d(TAG, "iAttemp is more than 3. Stopping retry");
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

    /**
     * Socket upload confirmation. The raw capture is no longer needed, so it is freed, and the
     * status is set to ImageSent in memory only.
     */
    @Override
    public void onImageSentToServer(String aMediaID) {
        Logger.d(TAG, "onImageSentToServer called from socketCollageEngine");
        if(aMediaID != null){
            Logger.d(TAG, "For Huddle " +aMediaID);
        }
        mCameraImageData = null; /*Socket was successful, image data no more required*/
        setmHuddleStatus("ImageSent");
        sendOnImageSent();/* notify the UI */
    }

    /**
     * Only logs; the huddle state is left as it was.
     */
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

    /**
     * Sets only the in-memory status; nothing is saved.
     */
    public void setmHuddleStatus(String mHuddleStatus) {
        this.mHuddleStatus = mHuddleStatus;
    }
    /**
     * Entry point for every socket payload forwarded by HuddleEngine. Payloads for other huddles
     * are filtered out in parsePayload.
     */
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

    /**
     * Dispatches one JSON payload on its command. It ignores the payload when it is null, when
     * this engine has no ID, or when the huddle ID differs. Each case then updates fields, the
     * record and broadcasts, and some also send data.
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
                // Chained assignment: the last-update, order-by and received epochs all take the
                // server's present epoch from this payload.
                iLastUpdatedEpoch = iOrderByEpoch = mDateReceived = getCurrentEpoch(aPayload);
                Logger.d(TAG , "mDateReceived is " + mDateReceived);
                mEndEpoch = getTimeOutEpoch(aPayload);
                mGraceEpoch = getGraceEpoch(aPayload);
                iRoomLockEpoch = getHuddleLockTime(aPayload);
                iHuddleNotificationMessage = getNotificationMessage(aPayload);
                Logger.d(TAG , "GraceEpoch is " + mGraceEpoch);
                iOwnersJSONString = getCreatorJSONString(aPayload);
                // Invitees start as the user IDs array and are rebuilt below with the owner first,
                // so owner O and users [A, B] become [O, A, B]. If the arrays do not parse as
                // JSON, the unmodified text stays.
                iInviteesJSONString = getUserIDsJSONString(aPayload);
                try {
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
                // A new start resets the record's image-sent and text-sent flags.
                solmeraPicpal.setImageSent(mCreatedHuddleUUID , false);
                solmeraPicpal.setIsTextSent(mCreatedHuddleUUID , false);
                iPicpalDescription = createDescription();
                Logger.d(TAG , "iOwnerJSONString :" + iOwnersJSONString);
                Logger.d(TAG , "iInviteesJSONString is " + iInviteesJSONString);
                // Built after the grace epoch was read from this payload, so the timer entry
                // follows the server's grace time.
                createHuddleTimerEvent();
                mHuddleEngine.addHuddleTimerEventToEngine(iHuddleTimerEvent);
                solmeraFacebookContact ownerID = getCreatorID(aPayload);
                if ( ownerID != null ) {
                    Logger.d(TAG, "Adding owner contact data");
                    iMembersFacebookContactList.add(ownerID);
                }
                // The type now comes from the payload, replacing whatever the constructor chose.
                mHuddleType = getPicpalType(aPayload);
                Logger.d(TAG, "Huddle is created by user. Joining huddle with ID " + mCreatedHuddleUUID);
                // Joins right away, before listeners hear of the start.
                joinHuddle();
                sendStartHuddleRequest(aPayload);

                mHuddleStatus = "Started";
                iServerStatusMessage = parseStatusText(aPayload);
                // Saved as Started here. The count and position are computed afterwards and
                // written by their own calls below.
                saveHuddleInDatabase(mHuddleStatus);
                iUsersCount = getUsersCount(aPayload);
                // Uses the rebuilt invitees string, so the owner counts as position 1.
                iUserPosition = getUserPosition(aPayload);
                Logger.d(TAG , "iUserPosition is " + iUserPosition);
                solmeraPicpal.setUserPosition(mCreatedHuddleUUID , iUserPosition);
                Logger.d(TAG, "iUsersCount: " + iUsersCount);
                saveUsersCountInDatabase(iUsersCount);
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                // Marks the record as this user's only when the payload's owner is this phone
                // number. ownerID is null when the owner object could not be parsed.
                if ( ownerID != null && ownerID.getUserID().equals(mUserPhoneNumber)) {
                    Logger.d(TAG, "Picpal is of user. Marking as read");
                    if ( lPicpal != null ) {
                        Logger.d(TAG, "Marking Huddle as read");
                        lPicpal.setiIsMine(true);
                        lPicpal.save();
                    }
                }

                addIndividualToCurrentUsers(lPicpal);
                // The subject is read after the save above, so it reaches the record only on a
                // later save.
                mHuddleSubject = getSubject(aPayload);
                solmeraBroadcastUtils.broadcastIncompleteHuddle(mContext , this);

                Logger.d(TAG , "HuddleCommandStart --");
                break;
            // JoinResult marks the user as joined. Saving this flag is what lets the
            // check-and-send methods proceed for this huddle.
            case HuddleCommandJoinResult:
                iHasUserJoined = true;
                // Listeners get the seconds left until the room lock, computed from this payload's
                // two epochs.
                sendHuddleJoinResult(getRoomLockRemaingTime(aPayload));
                mDateReceived = getCurrentEpoch(aPayload);

                mHuddleStatus = "Joined";
                saveHuddleInDatabase(mHuddleStatus);
                solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                break;
            // JoinInfo refreshes members, senders, owner, description and left members. It then
            // either marks everything sent or tries a send, and saves without changing the stored
            // status.
            case HuddleCommandJoinInfo:
                iHasUserJoined = true;

                getCurrentEpoch(aPayload);
                    iMembersFacebookContactList = getInvitedUsersContactData(aPayload);
                    iImageSentMembersString = getImageSentMembers(aPayload);
                    mHuddleStatus = "Joined";

                    if ( !mIsUsersListParsingDone) {
                        Logger.d(TAG , "Not parsed for members list. Parsing now");
                        if ( mMemebersUserIDList != null && !mMemebersUserIDList.isEmpty() ) {
                            mIsUsersListParsingDone = true;
                        }
                    }

                iOwnersJSONString = getCreatorJSONString(aPayload);
                // Invitees are replaced here with the joined members array, not the invited one.
                iInviteesJSONString = getAlreadyJoinedJSONString(aPayload);

                sendUserJoinResult(getFinalMembers(aPayload));
                solmeraPicpal.setIsMine(mCreatedHuddleUUID , true);

                iServerStatusMessage = parseStatusText(aPayload);
                iPicpalDescription = createDescription();
                Logger.d(TAG , "Saving picpal Description in database: " + iPicpalDescription);
                iAlreadyLeftMembersString = getAlreadyLeftUsersString(aPayload);

                // If the server already lists this user among the senders, every send flag is set
                // and no resend happens. Otherwise checkAndSendImageData tries a send, subject to
                // its 10-second wait.
                if (hasUserSentAllDataToServer(aPayload)){
                    markImageAndTextSentToServer();
                }else{
                    checkAndSendImageData();
                }

                    iPreviewInfoString = getPreviewInfoFromPayload(aPayload);
                    // A null status keeps the stored status, even though mHuddleStatus is now
                    // Joined in memory.
                    saveHuddleInDatabase(null);
                solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext , mCreatedHuddleUUID);
                checkAndBroadcastLayoutChange(aPayload);
                break;
            // SendImage asks listeners once for the image, passing the joined members, this user's
            // position and the seconds left. The rest mirrors JoinInfo's send check and save.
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
                // The check runs later on the main thread, so the payload is captured in a final
                // local.
                final String lPayload = aPayload;
                // Checked on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                        int lRetakeCount = solmeraPicpal.getRetakeCount(mCreatedHuddleUUID);
                        // The server's imageId is compared with the retake count as rendered by
                        // intTo32ByteString. For a retake count of 2, the imageId must equal that
                        // rendering of 2.
                        String lRetakeCountString = solmeraGenericUtils.intTo32ByteString(lRetakeCount);
                        Logger.d(TAG , "lRetakeCountString3: " + lRetakeCountString);
                        String lResponseCountFromServer = getImageIDFromPayload(lPayload);
                        Logger.d(TAG , "lRetakeCountString: " + lRetakeCountString + " lResponseCountFromServer: " + lResponseCountFromServer);
                        // On a match the image is confirmed, the temp file deleted and the text
                        // sent if still pending. A missing or different imageId triggers a resend
                        // through checkAndSendImageData.
                        if ( ( lResponseCountFromServer != null ) && lResponseCountFromServer.equals(lRetakeCountString)){
                            Logger.d(TAG , "Received imageID matches. Deleting temp file");
                            mHuddleStatus = "ImageSent";
                            saveHuddleInDatabase(mHuddleStatus);
                            iFinalImageData = null;
                            solmeraPicpal.setImageSent(mCreatedHuddleUUID , true);
                            iPicpalEngine.checkAndShowAppRatingDialog();
                            iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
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

            // TextResult only marks the text as sent on the record.
            case HuddleCommandTextResult:
                Logger.d(TAG, "Result for sending text received. Updating in database");
                solmeraPicpal.setIsTextSent(mCreatedHuddleUUID , true);
                break;

            // HuddleResult means the final result has arrived. It records completion time and
            // texts, fills in the left list and updates counts and size. It then finishes at once,
            // waits for a download, or, for a convo, leaves when this user sent nothing.
            case HuddleCommandHuddleResult:
                Logger.d(TAG , "Final collage image received");
                iHasUserJoined = true;

                if (mHuddleType == HuddleType.PicpalTypeConvo) {
                    checkAndBroadcastLayoutChange(aPayload);
                }

                // The completion epoch is the server's present epoch from this payload, or 0 if
                // missing.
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

                // Reuses the lPicpal local declared in the Start case, because all cases of a
                // switch share one scope.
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

                // Joined members who neither sent an image nor are already listed as left are
                // appended as left: joined [A, B, C], senders [A] and left [B] add C. A left list
                // that is null or not a JSON array lands in the exception handlers, and this step
                // is skipped.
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
                        iAlreadyLeftMembersString = lLeftUsersArray.toString();
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                try {
                    JSONArray lImageSentMembersArray = new JSONArray(iImageSentMembersString);
                    // This size comparison only chooses which line to log.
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
                        // For a memories record, the final texts and the left list are refreshed
                        // on the record.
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
                // The owner and invitee strings are cleared after the description is built, so
                // later saves keep the stored values.
                iInviteesJSONString = null;
                iOwnersJSONString = null;
                // The final count is the length of the joined members array with no plus one for
                // the owner, unlike getUsersCount.
                iUsersCount = getFinalUsersCount(aPayload);
                Logger.d(TAG , "Final Uses count is " + iUsersCount);

                //Updating image size in Database
                Point  lImageSize = getCollageSizeFromPayload(aPayload);
                solmeraPicpal.setImageSize(mCreatedHuddleUUID , lImageSize);

                saveUsersCountInDatabase(iUsersCount);
                iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
                setImageAndTextSentAsTrue();

                if ( !solmeraPicpal.isPreviewReceived(mCreatedHuddleUUID) ) {
                    Logger.d(TAG , "Updating as preview received for this user");
                    solmeraPicpal.setIsPreviewReceived(mCreatedHuddleUUID , true);
                }

                // If a rendered file with text is already on disk, processing ends here, before
                // any status change.
                if (iPicpalEngine.doesPicpalFileWithTextExist(mContext , mCreatedHuddleUUID)){
                    Logger.w(TAG , "huddle result Picpal File with text exists. Not downloading again");
                    return;
                }
                String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(mCreatedHuddleUUID);
                // For memories, an existing final file completes the huddle without a download.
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
                String lPreviewInfoString = getPreviewInfoFromPayload(aPayload);
                if ( lPreviewInfoString != null ) {
                    Logger.d(TAG , "HuddleResult: lPreviewInfoString: " + lPreviewInfoString);
                    solmeraPicpal.setUsersImageHashesList(mCreatedHuddleUUID , lPreviewInfoString);
                }

                // Memories wait for the file and are marked Downloading. Convos are marked
                // ConvoDone and the result is broadcast immediately.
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
                      // Nothing more happens when the owner is unknown or is this user.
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
                      // The user leaves only when they sent no image and the owner contact is not
                      // in the both status. The record is then set to HuddleDismissed and a remove
                      // broadcast is sent.
                      if ( ( lContact == null || lContact.getUserStatus() == null ||
                              !lContact.getUserStatus().equals("both") ) && !lHasUserSentImage ) {
                          Logger.d(TAG , "HuddleCommandHuddleResult: User didn't send picture. Deleting");
                          leaveHuddle();
                          mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);
                          lPicpalToUpdate.setmStatus("HuddleDismissed");
                          lPicpalToUpdate.save();
                          solmeraBroadcastUtils .broadcastRemoveShare(mContext , mCreatedHuddleUUID);
                          return;
                      }
                    }
                  }
                // new Handler() binds to the current thread's Looper, so this branch needs
                // parsePayload to run on a Looper thread. After 10000 ms the huddle is completed
                // if the file is present; otherwise an HTTP download starts.
                if ( mHuddleType == HuddleType.HuddleTypeMemories ) {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Logger.d(TAG, "coming after 10 second");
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
            // HuddleError picks its action from the error number; the message is used only in the
            // broadcast.
            case HuddleError:
                Logger.e(TAG , "Error occured in Huddle");
                Logger.w(TAG, "Some error occured in Current Huddle with huddleID " + mCreatedHuddleUUID);
                String errorMessage = getErrorMessage(aPayload);
                Logger.e(TAG, "Error message : " + errorMessage);
                int errorNumber = getErrorNumber(aPayload);
                Logger.e(TAG , "Error number :" + errorNumber);
                switch(errorNumber){
                    // These codes delete the local picpal, drop the engine from HuddleEngine and
                    // broadcast the server's message with the user count.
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
                    // These codes trigger a resend through checkAndSendImageData.
                    case 9001:
                    case 25002:
                        Logger.d(TAG, "Error code is 9001 or 25002. Resending image");
                        checkAndSendImageData();
                        break;
                    // For a non-convo huddle, the final image is fetched over HTTP and the same
                    // completion steps as a successful download run. For a convo, the method
                    // returns at once.
                    case 10001:
                        Logger.w(TAG, "Picpal is done. But failed to get from server. Downloading from HTTP");
                        if ( mHuddleType != HuddleType.PicpalTypeConvo ) {
                            iPicpalEngine.getPicpalImage(mCreatedHuddleUUID, new solmeraPicpalEngineCallbacks
                                    .OnMediaDownloadListener() {
                                @Override
                                public void onMediaDownloadComplete(String aError, String aShareID,
                                                                    String aSavedPath) {
                                    // Completion needs no error, the matching ID and a non-empty
                                    // path; otherwise the callback does nothing.
                                    if ( aError == null && aShareID.equals(mCreatedHuddleUUID) && ( aSavedPath != null && !aSavedPath.isEmpty() ) ) {

                                        Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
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

            // ResultStart changes the status in memory only, and broadcasts two update messages in
            // this order.
            case HuddleCommandResultStart:

                Logger.d(TAG , "command received about process start");
                mHuddleStatus = "HuddleResultStart";

                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext , mCreatedHuddleUUID ,
                        mContext.getResources().getString(R.string.processing_picpal_start));
                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext , mCreatedHuddleUUID ,
                        mContext.getResources().getString(R.string.picpal_in_progress));

                break;

            case HuddleCommandResultEnd:

                Logger.d(TAG , "command received about process end");

                mHuddleStatus = "HuddleResultEnd";

                solmeraBroadcastUtils.broadcastHuddleUpdateMessage(mContext, mCreatedHuddleUUID,
                        mContext.getResources().getString(R.string.processing_picpal_end));

                break;

            // TextInfo marks this user's text as sent if it appears in the texts array, saves the
            // array and runs the send check. It then stores the status and sender lists, and
            // broadcasts the status and the texts.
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
                            // Only the first matching entry matters, so the loop stops there.
                            if ( lUserID != null && lUserID.equals(mUserPhoneNumber) ) {
                                Logger.d(TAG , "User Text is present in text info. Marking as sent");
                                solmeraPicpal.setIsTextSent(mCreatedHuddleUUID , true);
                                break;
                            }
                        }
                        // Save text info
                        solmeraPicpal.setTextInfo(mCreatedHuddleUUID , lHuddleTextInfo.toString());

                        // The send check runs only when the texts array parsed; a payload without
                        // texts skips it.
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
                if ( lHuddleTextInfo != null ) {
                    solmeraBroadcastUtils.broadcastTextInfo(mContext ,mCreatedHuddleUUID , lHuddleTextInfo.toString());
                }
                Logger.d(TAG , "Destroying lHuddleTextInfo");
                break;
            // Dismiss means another member left. It refreshes the order-by epoch and left list,
            // broadcasts status, layout and the leaver's name, then runs the send check.
            case HuddleCommandDismissHuddle:
                iHasUserJoined = true;
                Logger.d(TAG , "Message about user dismiss");
                String statusText = parseStatusText(aPayload);
                long lDate = getCurrentEpoch(aPayload);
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
                    // The leaver's ID comes from the payload's source key, and the name is looked
                    // up in the saved left list. No broadcast is sent when either is missing.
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
            // Reminder refreshes timing, owner, invitees and counts like Start. It differs in
            // taking invitees from the invited members key and in neither joining nor creating a
            // timer entry.
            case HuddleCommandReminder:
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
                // ownerID is the local declared in the Start case. The contact list was replaced
                // above, so the owner is appended only once.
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

            // Reject only stores and broadcasts the status text.
            case HuddleCommandReject:
                iServerStatusMessage = parseStatusText(aPayload);
                if (iServerStatusMessage != null) {
                    Logger.d(TAG, "Server message " + iServerStatusMessage);
                    solmeraBroadcastUtils.broadcastStatusTextMessage(mContext, mCreatedHuddleUUID, iServerStatusMessage);
                    solmeraPicpal.setServerStatusMessage(mCreatedHuddleUUID , iServerStatusMessage);
                }
                break;
            // PreviewInfo stores image hashes and sender lists, saves, and checks the convo
            // layout. The source ID is only logged.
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
            // Preview sets the preview-received flag only when the preview is this user's own.
            case HuddleCommandPreview:
                iHasUserJoined = true;
                String lUserID = getPreviewSentUser(aPayload);
                if ( lUserID != null && lUserID.equals(iPicpalEngine.getProfileUser().getmUserID()) ) {
                    if (!solmeraPicpal.isPreviewReceived(mCreatedHuddleUUID)){
                        Logger.d(TAG , "Updating as preview received for this user");
                        solmeraPicpal.setIsPreviewReceived(mCreatedHuddleUUID , true);
                    }

                }
                break;
            // PreviewResult compares the payload's hash with the record's image SHA that went in
            // the frame header. A match marks image and text sent, and sets ImageSent unless the
            // convo is completed.
            case PicpalCommandPreviewResult:
                Logger.d(TAG , "command received about preview result");
                lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                if ( lPicpal == null ) {
                    Logger.e(TAG , "PicpalCommandPreviewResult: lPicpal null. Return");
                    return;
                }
                String lRetakeCountString = lPicpal.getImageSHA();
                Logger.d(TAG , "lRetakeCountString3: " + lRetakeCountString);
                String lResponseCountFromServer = getSentImageHashFromPayload(aPayload);
                Logger.d(TAG , "lRetakeCountString: " + lRetakeCountString + " lResponseCountFromServer: " + lResponseCountFromServer);
                if ( ( lResponseCountFromServer != null ) && lResponseCountFromServer.equals
                        (lRetakeCountString)){


                    Logger.d(TAG , "Received imageID matches. Saving image and text sent to true");
                    // The toast is posted to the main thread, because Toast needs a Looper thread.
                    if (solmeraConfig.getInstance().iShouldShowDebugToast()){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext , R.string.debug_toast_connection_image_response , Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    lPicpal.setImageAndTextSent(true);
                    lPicpal.setIShouldRespond(false);
                    lPicpal.save();
                    iPicpalEngine.checkAndShowAppRatingDialog();
                    if ( !lPicpal.isConvoCompleted() ){
                        mHuddleStatus = "ImageSent";
                        saveHuddleInDatabase(mHuddleStatus);
                    }
                }else{
                    // A missing or different hash starts a resend through checkAndSendImageData.
                    Logger.e(TAG , "Either lResponsecount is null or not matching. Return");
                    checkAndSendImageData();
                    return;
                }
                break;
        }
        Logger.d(TAG, "parsePayload() --");
    }

    /**
     * Cast to byte, so 130 contacts would give -126. iMembersFacebookContactList must already be
     * set by a Start, JoinInfo or Reminder payload.
     */
    public byte getMembersSize()
    {
        return (byte) iMembersFacebookContactList.size();
    }

    private void updateCollageImage()
    {

    }


    /**
     * Base64 flag 0 is DEFAULT. Null input or any failure returns null.
     */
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
            decodedData = Base64.decode(jObject.getString(HuddleJSONInfo.KEY_IMAGE), 0);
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
        solmeraBroadcastUtils.broadcastCollageDownloadMessage(mContext, mCreatedHuddleUUID, mCollageFilePath, aIntermediateImageDetail);
    }


    /**
     * Sends the current collage path and user count; this class always passes null as the first
     * argument.
     */
    private void sendHuddleResultBroadcast()
    {
        Logger.d(TAG, "Broadcasting final collage complete information and userscount is "+iUsersCount);
        solmeraBroadcastUtils.sendHuddleResultBroadcast(null,mContext, mCreatedHuddleUUID, mCollageFilePath, iUsersCount);
    }

    /**
     * The loader is not kept. Registering this engine is the only link, and results come back
     * through the listener methods this class implements.
     */
    private void downloadCollage()
    {
        SocketImageLoader downloadEngine = new SocketImageLoader(mContext, mCreatedHuddleUUID,  SocketImageLoader.CollageEngineProcess.processDownload);
        downloadEngine.registerForListener(this);
    }

    /**
     * Notification text; null when the key is missing.
     */
    private String getNotificationMessage(String aPayload)
    {
        String notificationMessage = null;
        try
        {
            JSONObject lJsonObject = new JSONObject(aPayload);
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

    /**
     * Parses the room lock epoch like the other epochs, returning 0 on failure.
     */
    private long getHuddleLockTime(String aPayload)
    {
        long receivedTimeout = 0;
        try
        {
            JSONObject json = new JSONObject(aPayload);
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
     * The phone number and both tokens are static and shared with every other instance of this
     * class, so they are kept here.
     */
    private void removeStoredInfo()
    {
        Logger.d(TAG, "Assinging stored info to null.");
        // With the ID null, parsePayload ignores every later payload and the image send methods
        // return early.
        mCreatedHuddleUUID = null;
        mHuddleSubject = null;
        iHuddleNotificationMessage = null;
        mMemebersUserIDList = null;
        mStartHuddleParameter = null;
        mJoinHuddleParameter  = null;
        mCollageFilePath = null;
        mCameraImageData = null;
    }


    /**
     * Owner object as JSON text; null when the key is missing or not an object.
     */
    private String getCreatorJSONString(String aPayload)
    {
        Logger.d(TAG, "getCreatorJSONString is called");
        String lOwnerJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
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

    /**
     * Invited members array as text. optJSONArray returns null when the key is missing or not an
     * array.
     */
    private String getInviteesJSONString(String aPayload)
    {
        Logger.d(TAG, "getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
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

    /**
     * Joined members array as text, or null when absent. JoinInfo and HuddleResult use it as the
     * invitees string.
     */
    private String getAlreadyJoinedJSONString(String aPayload)
    {
        Logger.d(TAG, "getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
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

    /**
     * User IDs array as text, or null when absent. The Start case rebuilds it with the owner
     * first.
     */
    private String getUserIDsJSONString(String aPayload)
    {
        Logger.d(TAG, "getUserIDsJSONString called");
        String lInviteesJSONString = null;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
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
    /**
     * Counts the user IDs plus one for the owner, so three IDs give 4. A missing array gives 0,
     * which saveUsersCountInDatabase ignores.
     */
    private int getUsersCount(String aPayload)
    {
        int lUsersCount = 0;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_USER_IDS);
            if(lUsersListJSONArray!=null)
            {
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

    /**
     * Counts the joined members array with nothing added; a missing array gives 0.
     */
    private int getFinalUsersCount(String aPayload)
    {
        int lUsersCount = 0;
        try
        {
            JSONObject lHuddleObject = new JSONObject(aPayload);
            JSONArray lUsersListJSONArray = lHuddleObject.optJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
            if(lUsersListJSONArray!=null)
            {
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

    /**
     * Converts the grace epoch from seconds to milliseconds for the timer entry. It must run after
     * mGraceEpoch is set, as the Start case does.
     */
    public void createHuddleTimerEvent()
    {
        Logger.d(TAG, "Creating a new HuddleTimerEvent");
        Logger.d(TAG,"mGraceEpoch is "+mGraceEpoch);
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

    /**
     * Changing the ID redirects every later record lookup, payload filter and file path to the new
     * huddle.
     */
    public void setmCreatedHuddleUUID(String mCreatedHuddleUUID)
    {
        this.mCreatedHuddleUUID = mCreatedHuddleUUID;
    }


    public void DownloadHuddleCollage(String aHuddleID)
    {

    }


    /**
     * HTTP fallback for the final image. It stops when offline, when the record is gone, when the
     * status is ConvoDone, or when a final file already exists. Otherwise it downloads, and on
     * success runs the completion procedure with a UI update.
     */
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
        // Any non-null path counts as present here, while the HuddleResult case also requires it
        // to be non-empty.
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
                // Server errors retry under the same 120-second rule as onCollageDownloadFailed.
                // Other errors end here, and only a null error completes the huddle.
                if(aError!=null && aError.contains("volley.ServerError"))
                {
                    Logger.d(TAG,"Error is of type server error end");
                    if(isEligibleToRetry())
                    {
                        Logger.d(TAG,"Eligible to retry. Retrying");
                        solmeraPicpal.setDownloadAttempt(mCreatedHuddleUUID, iAttempt);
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

    /**
     * Broadcasts the failure with a user count of 0, while the error case in parsePayload passes
     * iUsersCount.
     */
    public void endHTTPRetry(String aError)
    {
        Logger.d(TAG, "endHTTPRetry is called");
        mHuddleEngine.broadcastHuddleDownloadMessage(aError, mCreatedHuddleUUID, null, 0);
    }

    /**
     * ID of the joining user from the join source key; null if absent.
     */
    private String getJoinedUser(String aPayload)
    {
        String lJoinedUserID = null;
        Logger.d(TAG,"getJoinedUser called");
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

    /**
     * Returns "You" for this user, otherwise the name from the application's contacts, otherwise
     * the name from iMembersFacebookContactList. That list must be set when the last fallback is
     * reached; null if nothing matches.
     */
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
            if (mUserPhoneNumber.equals(aUserID))
            {
                Logger.d(TAG, "Joined user is phone user");
                lUserName = "You";
            }
            else
            {
                Logger.d(TAG, "Searching contact database for name");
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
    /**
     * Searches only the server member list. It returns null for a null ID, an unset list or no
     * match.
     */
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

    /**
     * Builds the text command from the entered text, its position, size and colours. It saves the
     * command on the record as not yet sent and in iTextInfo, and sends it now only if the image
     * has already reached the server.
     */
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
                // Background opacity is fixed at 1, while the font object carries the same opacity
                // key with 0.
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
                // The font name and style are fixed; only size and colour come from the caller.
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME,"HelveticaNeue-Medium");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY, 0);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE,"normal");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE,aEditTextSize);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR,aEditTextColorHex);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT,lFontObject);

                lTextObject.put(HuddleJSONInfo.KEY_FACEBOOK_USER_VERSION, FeedConfig.getVersionNumber(mContext));

                Logger.d(TAG, "Saving text info in database");
                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
                // With no record, the text is kept only in memory.
                if (lPicpal != null)
                {
                    lPicpal.setIsTextSent(false);
                    lPicpal.setUserEnteredTextInfo(lTextObject.toString());
                    lPicpal.save();
                }
                iTextInfo = lTextObject;

                // When offline, the text stays stored and a reconnect is requested. The
                // status-confirmation case sends it once the image is confirmed.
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

                // Text waits for the image: it goes out here only when the image is on the server
                // and the text flag is still false.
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


    /**
     * Writes an image frame from the server to disk. The first 128 bytes are tried as a preview
     * header. If they parse, the image after them is a participant preview; otherwise 32 bytes are
     * skipped and the rest is the final collage.
     */
    public void saveImageByteArray(byte[] aServerImageByte) {

        Logger.d(TAG, "Decoding byte array for Image for HuddleID " + mCreatedHuddleUUID);

        final int SERVER_HUDDLE_ID_INDEX = 32;
        int bytesToSkip = 128;
        JSONObject headerDetails;
        boolean lIsThisPreviewPicture = false;
        // copyOfRange pads with zeros when the frame is shorter than 128 bytes, so even a short
        // frame yields a header string.
        byte[] headerBytes = Arrays.copyOfRange(aServerImageByte, 0, bytesToSkip);
        String headerBytesInfo = new String(headerBytes);
        Logger.d(TAG, "PreviewHeader : The hudde id : " + headerBytesInfo);
        headerDetails = solmeraHuddleUtils.getPreviewHeader(headerBytesInfo);
        if (headerDetails == null || headerDetails.length() == 0) {
            // Non-preview frames skip only the 32-byte huddle ID, so a 10000-byte frame writes
            // 9968 bytes starting at offset 32.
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
                // A preview with no friend ID is filed under the name unknown.
                lFriendId = "unknown";
            }
            if(!isSinglePathComponent(lFriendId)){
                Logger.e(TAG, "friend id is not a plain file name. Not storing");
                return;
            }
            String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, mCreatedHuddleUUID, lFriendId);
            Logger.d(TAG, "Path for the preview picpal ID " + mCreatedHuddleUUID + " friend id " + lFriendId + " is " + lPath);
            lCollageFile = new File(lPath);
            if(lCollageFile != null){
                // If a preview file for this friend already exists, it is kept and the new frame
                // is dropped.
                if (lCollageFile.exists()) {
                    Logger.d(TAG, "File exists. returning");
                    return;
                }
            }

        }else{
            // The final collage always replaces any existing file of the same name in the Media
            // folder.
            String collageDirectory = solmeraGenericUtils.getDefaultFilePath(mContext, "Media");
            lCollageFile = new File(collageDirectory, mCreatedHuddleUUID + ".jpg");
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

        FileOutputStream fOut = null;
        try {
            Logger.d(TAG, "Writing byte array to file");
            fOut = new FileOutputStream(lCollageFile);
            // Writes everything after the header, so a 5000-byte preview frame writes 4872 bytes
            // starting at offset 128.
            fOut.write(aServerImageByte, bytesToSkip, aServerImageByte.length-bytesToSkip);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            solmeraGenericUtils.closeQuietly(fOut);
        }

        Point lFileResolution = solmeraFileUtils.getFileResolution(lCollageFile.getAbsolutePath());
        Logger.d(TAG,"lFileResolution: width: " + lFileResolution.x + " height: " +lFileResolution.y);

       mCollageFilePath = lCollageFile.getAbsolutePath();
        if (mCollageFilePath != null) {
            long lCurrentTimeEpoch = System.currentTimeMillis()/1000;
            iLastUpdatedEpoch = lCurrentTimeEpoch;
            iOrderByEpoch = lCurrentTimeEpoch;
            Logger.d(TAG, "Image saved successfully at " + mCollageFilePath);
            Logger.d(TAG,"Huddle status is " + mHuddleStatus);
            Picasso.with(mContext).invalidate(new File(mCollageFilePath));

            // A preview never downgrades a Done record. Otherwise the record is saved as
            // Intermediate and the preview is broadcast.
            if (lIsThisPreviewPicture){
                Logger.d(TAG, "Saving huddle update into database");

                solmeraPicpal lPicpalToCheck = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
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
                // For the final collage, the completion order is the same as for a successful
                // download, and the sent flags are also forced true.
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

            // Convo frames carry a 512-byte header parsed by getConvoPreviewHeader. friend_id,
            // user_textinfo and image_sha come from that header, and the image follows it.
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

                // A frame without a friend ID cannot be filed, so it is dropped.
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
                    // The wall timestamp in the text info raises the record's last selfie time
                    // only when it is newer; a missing value counts as now.
                    long lLastSelfieUpdatedTimeStampInSec = 0l;
                    try {
                        JSONObject lTextInfoObject = new JSONObject(lServerTextInfo);
                        lLastSelfieUpdatedTimeStampInSec = lTextInfoObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.d(TAG,"lLastSelfieUpdatedTimeStampInSec: "+lLastSelfieUpdatedTimeStampInSec);
                    long lSavedSelfieUpdatedTimeStamp = lPicpal.getLastSelfieUpdatedTimestamp();
                    if(lLastSelfieUpdatedTimeStampInSec == 0){
                        lLastSelfieUpdatedTimeStampInSec = System.currentTimeMillis()/1000;
                    }
                    if(lLastSelfieUpdatedTimeStampInSec > lSavedSelfieUpdatedTimeStamp){
                        lPicpal.setLastSelfieUpdatedTimestamp(lLastSelfieUpdatedTimeStampInSec);
                        lPicpal.save();
                    }

                    solmeraProfile lUserProfile = iPicpalEngine.getProfileUser();
                    // For this user's own image: while the combined send is allowed but not yet
                    // confirmed, nothing is updated. If the combined send was not allowed, this
                    // first receipt marks everything as sent.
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

                    // Clears the friend's text entry first, then sets it to the server's text.
                    lPicpal.updateTextInfo(lFriendId,null);
                    Logger.d(TAG,"saveConvoImageByteArray: Iterating throught text info for user info");
                    lPicpal.updateTextInfo(lFriendId,lServerTextInfo);

                    // When checkAndUpdateImageHash returns false and either file already exists,
                    // nothing is rewritten. Otherwise the image is written again.
                    if(!lPicpal.checkAndUpdateImageHash(lFriendId,lImageSha)) {
                        //Returning if file without text exists or with text exists. Handles both the cases anyways

                        String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(mContext, mCreatedHuddleUUID, lFriendId);

                        String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, mCreatedHuddleUUID, lFriendId);
                        if((lPathWithText != null && (new File(lPathWithText)).exists()) || (new File(lPath)).exists()){

                            Logger.d(TAG, "saveConvoImageByteArray: Image hash is already present");
                            //no need to update the image again
                            return;
                        }else{
                            Logger.d(TAG, "saveConvoImageByteArray: Image hash not present: updating the image");
                        }
                    }
                    // When the frame is this user's own, the locally kept preview and entered
                    // texts are cleared on the record.
                    if(lFriendId !=null && lFriendId.equals(mUserPhoneNumber)){
                        Logger.d(TAG, "saveConvoImageByteArray: Received text is of this user. Removing preview textinfo from database");
                        lPicpal.setPreviewTextInfo("");
                        lPicpal.setUserEnteredTextInfo("");
                        lPicpal.save();
                    }
                    Logger.d(TAG, "saveConvoImageByteArray: Deleting participant file with text");
                    // Any copy with text for this friend is deleted before the new image is
                    // written.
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


                    FileOutputStream fOut = null;
                    try {
                        Logger.d(TAG, "saveConvoImageByteArray: Writing byte array to file");
                        fOut = new FileOutputStream(lCollageFile);
                        // Writes everything after the 512-byte header, so a 5000-byte frame writes
                        // 4488 bytes.
                        fOut.write(aServerImageByte, bytesToSkip, aServerImageByte.length - bytesToSkip);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        Logger.d(TAG, "saveConvoImageByteArray: File not found");
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        Logger.d(TAG, "saveConvoImageByteArray: Exception");
                        e.printStackTrace();
                        return;
                    } finally {
                        solmeraGenericUtils.closeQuietly(fOut);
                    }
                    Point lFileResolution = solmeraFileUtils.getFileResolution(lCollageFile.getAbsolutePath());
                    Logger.d(TAG, "saveConvoImageByteArray: lFileResolution: width: " + lFileResolution.x + " height: " + lFileResolution.y);
                    final solmeraPicpal lPicpalToUpdate = lPicpal;
                    // The save runs later on the main thread, and is skipped for a convo that is
                    // already ConvoDone.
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
                    // The last flag is true for images from other members and false for this
                    // user's own.
                    solmeraBroadcastUtils.broadcastPreviewImage(mContext, mCreatedHuddleUUID,headerDetails,!lIsOfUser);
                }
            }
        }
    }


    //true if the name cannot leave the folder it is placed in
    private static boolean isSinglePathComponent(String aName) {
        // getName keeps only the last path component, so "a/b" gives "b" and is rejected while
        // "x.jpg" passes. "." and ".." are refused explicitly because getName returns them
        // unchanged.
        return aName != null && !aName.equals(".") && !aName.equals("..")
                && new File(aName).getName().equals(aName);
    }


    /**
     * Registers iMessageReceiver for the InternetBroadcast action. Each constructor call that gets
     * this far registers once, and cleanUpIndividualHuddleEngine unregisters it.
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


    public long getPresentTimeEpochInSec(){
        long currTimeEpoch = System.currentTimeMillis()/1000;
        return currTimeEpoch;

    }

    /**
     * A retry is eligible while present minus grace is at most 120 seconds. Grace 1000 with now
     * 1100 gives 100 and retries; now 1200 gives 200 and stops. A time before the grace epoch
     * gives a negative difference and also retries, while a grace of 0 makes the difference the
     * whole epoch and stops.
     */
    private boolean isEligibleToRetry(){
        boolean lIsEligibleToRetry = false;
        long presentEpoch = getPresentTimeEpochInSec();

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

        // Sent without any connection check, so the outcome depends on what the service does when
        // offline.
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
     * Removes the given ID from HuddleEngine's map; a null ID or a null engine does nothing.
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


    /**
     * Sends the rejecthuddle command with the stored credentials. It changes neither the record
     * nor the engine map.
     */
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
     * Requires iHuddleTextInfo to have been set by a HuddleResult or TextInfo payload.
     */
    public String getTextInfo(){
        return iHuddleTextInfo.toString();
    }

    /**
     * Joins the statusTexts array with newlines, so ["a", "b"] gives "a\nb". An empty array gives
     * an empty string, and a missing key or null payload gives null.
     */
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
    /**
     * A count of 0 means unknown and leaves the stored count as it is.
     */
    private void saveUsersCountInDatabase(int aUsersCount) {
        Logger.d(TAG,"saveUsersCountInDatabase called");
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

    /**
     * Frees the buffers, stops the retry timer, unregisters the receiver and clears the stored
     * IDs. The timer entry is only dropped here, not removed from HuddleEngine.
     */
    public void cleanUpIndividualHuddleEngine() {
        Logger.d(TAG,"cleanUpIndividualHuddleEngine called");

        mCameraImageData = null;

        // Remove the timer class
        iHuddleTimerEvent = null;

        if (imynbeeTimer != null){
            imynbeeTimer.stop();
        }
        imynbeeTimer = null;

        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(iMessageReceiver);
        }

        // Delete stored info
        removeStoredInfo();
    }

    public String getPicpalDescription() {
        return iPicpalDescription;
    }

    /**
     * Drops the engine from HuddleEngine's map, deletes the local picpal and broadcasts the
     * message. A null message does nothing.
     */
    private void sendPicpalInformation(String aErrorMessage) {
        Logger.d(TAG, "deletePicpalInformation ++");

        if (aErrorMessage == null) {
            Logger.e(TAG, "Message is null");
            Logger.d(TAG, "deletePicpalInformation --");
            return;
        }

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

    /**
     * Reads the service's static flag, the same one that sendMessage and startHuddle check.
     */
    public boolean isConnectedToSocket() {
        Logger.d(TAG, "isConnectedToSocket()++");
        Logger.d(TAG, "isConnectedToSocket()--");

        return SocketConnectionService.mIsSocketConnected;
    }

    public String getWrittenTextInfoString() {
        String lResult;

        Logger.d(TAG, "getWrittenTextInfoString()++");

        if (iTextInfo == null) {
            Logger.d(TAG, "iTextInfo is null");
            Logger.d(TAG, "getWrittenTextInfoString()--");
            lResult = null;
        } else {
            Logger.d(TAG, "iTextInfo length: " + iTextInfo.toString().length());
            Logger.d(TAG, "getWrittenTextInfoString()--");

            lResult = iTextInfo.toString();
        }

        return lResult;
    }

    /**
     * Dismissed huddles send nothing. With no text, an empty text object is sent, but only once
     * the image is on the server.
     */
    public void sendTextInfoToServer() {
        Logger.d(TAG, "sendTextInfoServer() ++");

        if (checkIfDismissed()) {
            Logger.d(TAG, "sendTextInfoToServer() already dismissed");
            return;
        }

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

    /**
     * The first non-null value wins; once iTextInfo is set, later calls are ignored.
     */
    public void setTextInfo(JSONObject aTextJSONObject) {
        Logger.d(TAG, "setTextInfo()++");

        if (iTextInfo != null) {
            Logger.w(TAG, "iTextInfo not null. Not assigning");
            return;
        }

        if (aTextJSONObject == null) {
            Logger.w(TAG, "aTextJSONObject is null. Not assigning");
            return;
        }

        Logger.d(TAG, "aTextJsonObject length: " + aTextJSONObject.toString().length());
        iTextInfo = aTextJSONObject;

        Logger.d(TAG, "setTextInfo()--");
    }

    public void setPreviewTextInfo(JSONObject aTextJSONObject) {
        Logger.d(TAG, "setPreviewTextInfo()++");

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

    /**
     * The listener is called only on success and never on a save error.
     */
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

    /**
     * Reads width and height. If either is missing both stay 0, because the exception comes before
     * any assignment.
     */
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

            lImageSize.x = lImageWidth;
            lImageSize.y = lImageHeight;
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException while parsing");
            e.printStackTrace();
        }

        Logger.d(TAG, "getCollageSizeFromPayload()--");

        return lImageSize;
    }

    /**
     * Stores the capture, then on the main thread raises the record's retake count, marks the
     * image unsent and calls aCallBack. A missing record is created with the members list.
     */
    public void processCapturedImage(byte[] aImageData, final
    IndividualHuddleEngineCallbacks.OnProcessCapturedImageCompletionListener aCallBack) {

        storeImageByteData(aImageData, new IndividualHuddleEngineCallbacks.OnCapturedImageFileWriteCompleteListener() {
            @Override
            public void onCapturedImageFileWriteComplete(String aError, String aPicpalID) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

                        if (lPicpal == null) {
                            lPicpal = new solmeraPicpal();
                            lPicpal.setmID(mCreatedHuddleUUID);
                            if(mMemebersUserIDList!=null){
                                Logger.d(TAG,"mMembersUserIDList : "+mMemebersUserIDList.toString());
                                // The list is stored with ArrayList.toString, which gives text
                                // like [A, B] rather than a JSON array.
                                lPicpal.setiUsersList(mMemebersUserIDList.toString());
                            }
                        }

                        // Each capture raises the retake count by one, so the next image frame
                        // carries a new value for the status check to match.
                        int lRetakeCount = lPicpal.getRetakeCount() + 1;

                        Logger.d(TAG, "lRetakeCount of processCapturedImage: " + lRetakeCount);

                        lPicpal.setRetakeCount(lRetakeCount);
                        lPicpal.setImageSent(false);

                        lPicpal.save();
                        aCallBack.OnProcessCapturedImageComplete(aError, aPicpalID);
                    } // Method end
                }); // Runnable end
            } // Method end
        }); // Listener end
    }

    /**
     * Value of the imageId key; null when it is missing or cannot be parsed.
     */
    private String getImageIDFromPayload(String aPayload) {
        Logger.d(TAG, "getImageIDFromPayload()++");

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. Return");
            Logger.d(TAG, "getImageIDFromPayload()--");

            return null;
        }

        try {
            JSONObject lPayloadJSONObject = new JSONObject(aPayload);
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

    /**
     * Value of the hash key, which the PreviewResult case compares with the stored image SHA.
     */
    private String getSentImageHashFromPayload(String aPayload) {
        Logger.d(TAG, "getSentImageHashFromPayload()++");

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. Return");
            Logger.d(TAG, "getSentImageHashFromPayload()--");

            return null;
        }

        try {
            JSONObject lPayloadJSONObject = new JSONObject(aPayload);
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

    /**
     * Copies the given file over iTempFilePath, generating that path first if it is unset. A
     * missing source file or an IO error returns quietly.
     */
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

        if (iTempFilePath == null) {
            Logger.e(TAG, "lTmepImagePath is null. Return");

            iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext, mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
        }

        File lTempImageFile = new File(iTempFilePath);

        if (lTempImageFile == null) {
            Logger.d(TAG, "lTmepImageFile is null. Return");
            return;
        }

        try {
            solmeraFileUtils.copyCollageImage(lSourceFile, lTempImageFile);
        } catch (IOException e) {
            Logger.e(TAG, "IOexception while copying file");
            return;
        }

        Logger.d(TAG, "copyFileDataToTempFile()--");
    }

    /**
     * Reloads mCameraImageData from iTempFilePath. The listener gets the read error, or null on
     * success.
     */
    public void handleRetake(final IndividualHuddleEngineCallbacks.OnRetakeCompletionListener aListener) {
        Logger.e(TAG, "increaseRetakeCount()++");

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
    /**
     * Loads the edited file into mCameraImageData. The listener gets the error text, or null on
     * success.
     */
    public void handleImageEdit(String aFilePathToCopy,final IndividualHuddleEngineCallbacks.OnEditImageCompletionListener aListener){
        Logger.e(TAG, "handleImageEdit()++");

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
     * Unlike processCapturedImage, this also resets the text-sent flag.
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

	/*
	* Scales an image, optionally mirrors it horizontally, and saves it as JPEG into aDestinationFile
	*/

	public boolean reverseOrScaleImage(boolean aShouldReverse, boolean a320x240, File aSourceFile, File aDestinationFile)
	{
		Logger.d(TAG,"reverseImage()++");
		
		// Returns true only when a file was written. A null argument, a failed decode or an IO
		// error returns false.
		if((aSourceFile == null)||(aDestinationFile == null))
		{
			Logger.d(TAG,"Either aSourceFile or aDestinationFile is null. Return");
			Logger.d(TAG,"reverseImage()--");
			return false;
		}
		
		Bitmap lImageToReverse = null;
		FileOutputStream lFos = null;
		int lSampleSizeForFile = 0;
		int lCompressQuality = 90;

		// The small path targets 240 by 320 at quality 90. The other path reads quality from the
		// imageQuality preference, defaulting to 90, and targets 480 by 640.
		if(a320x240)
		{
			lSampleSizeForFile = solmeraImageUtils.CalculateSampleSizeToTargetWidthAndHeight(aSourceFile.getAbsolutePath(), 240, 320);
		}
		else
		{
			lCompressQuality = iConfigPreference.getInt("imageQuality", lCompressQuality);
			Logger.d(TAG,"lQuality: "+lCompressQuality);
			lSampleSizeForFile = solmeraImageUtils.CalculateSampleSizeToTargetWidthAndHeight(aSourceFile.getAbsolutePath(), 480, 640);
		}
		
		lImageToReverse = solmeraImageUtils.decodeFileToTargetSampleSize(aSourceFile.getAbsolutePath(), lSampleSizeForFile);
		
		if(lImageToReverse != null)
		{
			Logger.d(TAG,"lImageToReverse is not null. Reversing bitmap");
			
			Matrix lMatrix = new Matrix();
			
			// postScale(-1, 1) mirrors the image left to right. Without it the matrix is the
			// identity, and createBitmap may return the same bitmap.
			if(aShouldReverse)
				lMatrix.postScale(-1, 1);
			
			Bitmap lReveresedBitmap = Bitmap.createBitmap(lImageToReverse, 0, 0, lImageToReverse.getWidth(), lImageToReverse.getHeight(), lMatrix, true);

			// The source is recycled only when createBitmap returned a new bitmap, because
			// recycling a shared one would also destroy the copy.
			if(lReveresedBitmap != lImageToReverse)
			{
				lImageToReverse.recycle();
			}
			
			Logger.d(TAG,"lReveresedBitmap: width: "+lReveresedBitmap.getWidth()+" height: "+lReveresedBitmap.getHeight());
			
			// The sent size stored on the record is the size of the scaled bitmap.
			solmeraPicpal.setSentImageSize(mCreatedHuddleUUID,lReveresedBitmap.getWidth(),lReveresedBitmap.getHeight());
		
			try 
			{
				Logger.d(TAG,"Creating reversed file and storing");
				lFos = new FileOutputStream(aDestinationFile);
				ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
	
				// The image is compressed into memory first and then copied to the file.
				boolean lResult = lReveresedBitmap.compress(Bitmap.CompressFormat.JPEG,lCompressQuality, lOutputStream);

				lReveresedBitmap.recycle();
				
				Logger.d(TAG,"The compressed result of reversed file is "+lResult);
				
				lOutputStream.writeTo(lFos);
				lFos.flush();
				lOutputStream.close();
				lFos.close();
				
				Logger.d(TAG,"reverseImage()--");
				return true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		solmeraGenericUtils.closeQuietly(lFos);
		Logger.d(TAG,"reverseImage()--");
		return false;
	}

	/*
	 * Check if this Huddle is been dismissed or not.
	 */
	private boolean checkIfDismissed()
	{
		Logger.d(TAG,"checkIfDismissed()++");

		// A missing record or a null status counts as dismissed, as does the HuddleDismissed
		// status.
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lPicpal == null)
		{
			Logger.e(TAG,"lPicpal is null. Return true");
			return true;
		}

		String lStatus = lPicpal.getmStatus();

		if((lStatus != null)&&!lStatus.equals("HuddleDismissed"))
		{
			Logger.d(TAG,"checkIfDismissed()--");
			return false;
		}

		Logger.e(TAG,"lStatus is either null or dismissed. Return true");
		Logger.d(TAG,"checkIfDismissed()--");
		return true;
	}
	
	/*
	 * sets the temporary image path
	 */
	public void setTempImagePath(String aTempImagePath)
	{
		Logger.d(TAG,"setTempImagePath()++");
		
		if((aTempImagePath == null)||aTempImagePath.isEmpty())
		{
			Logger.d(TAG,"aTempImagePath is null or empty. Return");
			Logger.d(TAG,"setTempImagePath()--");
			return;
		}
		
		Logger.d(TAG,"Setting temp image path: "+aTempImagePath);
		iTempFilePath = aTempImagePath;
		
		Logger.d(TAG,"setTempImagePath()--");
	}
	
	/*
	 * sets the retake count, unless it is -1
	 */
	public void setRetakeCount(int aRetakeCount)
	{
		Logger.d(TAG,"setRetakeCount()++");

		if(aRetakeCount == -1)
		{
			Logger.e(TAG,"aRetakeCount is -1. Not assigning");
			Logger.d(TAG,"setRetakeCount()--");
			return;
		}

		Logger.d(TAG,"assinging retake count: "+aRetakeCount);
		iReatakeCount = aRetakeCount;

		Logger.d(TAG,"setRetakeCount()--");
	}
	
	/*
	 * Returns the "alreadySentPicsMembers" array of the payload as a String. This is the list of users from
	 * whom the server already has the Media.
	 */
	private String getImageSentMembers(String aPayload)
	{
		Logger.d(TAG,"getImageSentMembers()++");
		
		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getImageSentMembers()--");
			return null;
		}
		
		Logger.d(TAG,"getImageSentMembers: "+aPayload.toString());
		
		JSONArray lImageSentMembersArray;
		
		try 
		{
			lImageSentMembersArray = new JSONObject(aPayload).getJSONArray("alreadySentPicsMembers");
			Logger.d(TAG,"lImageSentMembersArray: "+lImageSentMembersArray);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		Logger.d(TAG,"getImageSentMembers()--");
		return lImageSentMembersArray.toString();
	}
	/*
	 * This starts completion process for a Picpal:
	 * a) Checking file resolution and setting it for the Picpal.
	 * b) If the Picpal is no longer in the database, the Picpal is deleted and this engine is cleaned up.
	 * c) Unless it is a PicpalTypeConvo, the Huddle is marked Done, its timer event, temp files and
	 * preview images are removed and a database refresh is broadcast.
	 * d) If aShouldMakeUIUpdate is true, the cached collage is invalidated and the result is broadcast.
	 */
	private void startPicpalCompleteProcedure(String aMediaID, String aSavedPath, boolean aShouldMakeUIUpdate)
	{
		Logger.d(TAG,"startPicpalCompleteProcedure()++");
		if((aMediaID == null)||aMediaID.isEmpty()||(aSavedPath == null)||aSavedPath.isEmpty())
		{
			Logger.e(TAG,"Error in passed parameter. Return");
			return;
		}

		Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
		
		if(lFileResolution == null)
		{
			Logger.d(TAG,"File does'n't exists after saving. Return ");
			return;
		}
		
		solmeraPicpal.setImageSize(mCreatedHuddleUUID,lFileResolution);
		
        Logger.d(TAG,"collage downloaded successful for HuddleID "+aMediaID+" saved at path "+aSavedPath);
			
        Logger.d(TAG,"calling collage result listener");
        mCollageFilePath = aSavedPath;
        
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aMediaID);
        
        if(lPicpal == null)
        {
        	Logger.d(TAG,"lPicpal is null from database. Deleting final image");
        	// Deletes by mCreatedHuddleUUID, not by aMediaID, before cleaning up.
        	iPicpalEngine.deletePicpal(mContext, mCreatedHuddleUUID);
        	cleanUpIndividualHuddleEngine();
        	return;
        }
        
        // Convo huddles stop here, after the size and path are stored.
        if(mHuddleType == HuddleType.PicpalTypeConvo)
		{
			return;
		}

		saveHuddleInDatabase("Done");
		solmeraPicpal.setiIsFinalPicpalDownloaded(aMediaID, true);
		setmHuddleStatus("Done");

        mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);
        iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
        iPicpalEngine.deletePreviewImages(mCreatedHuddleUUID);
		
        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);

		solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, mCreatedHuddleUUID);
        
		if(aShouldMakeUIUpdate)
		{
        	Picasso.with(mContext).invalidate(new File(mCollageFilePath));
			sendHuddleResultBroadcast();
        }

        if(lPicpal == null)
        {
			Logger.d(TAG, "CompletionInfo: lPicpal is null. Not showing notification");
        }
        else
        {
	        String lStatus = lPicpal.getmStatus();
	
			Logger.d(TAG,"CompletionInfo: lStatus: "+lStatus+" lPicpal.isCompletionNotified(): "+lPicpal.isCompletionNotified());
			
	        if((lStatus != null)&&(!lStatus.equals("Done")||!lPicpal.isCompletionNotified()))
	        {
				Logger.d(TAG,"Showing notification for completion in shared image");
	        }
        }
	}
	
	private String getPreviewSentUser(String aPayload)
	{
		Logger.d(TAG,"getPreviewSentUser()++");
		
		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getPreviewSentUser()--");
			return null;
		}
		
		String lUserID = null;
		
		JSONObject lObject;
		
		try 
		{
			lObject = new JSONObject(aPayload);
			
			// Reads the text-user key to learn whose preview this is.
			lUserID = lObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		Logger.d(TAG,"getPreviewSentUser()--");
		return lUserID;
	}

	private String getAlreadyLeftUsersString(String aPayload)
	{
		Logger.d(TAG,"getAlreadyLeftUsersString()++");

		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getAlreadyLeftUsersString()--");
			return null;
		}

		String lLeftUserIDsString = null;

		JSONObject lObject;

		try
		{
			lObject = new JSONObject(aPayload);

			// getString returns the left-users array as JSON text, or null when it is missing.
			lLeftUserIDsString = lObject.getString(HuddleJSONInfo.KEY_ALREADY_LEFT_USERS);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Logger.d(TAG,"getAlreadyLeftUsersString()--");
		return lLeftUserIDsString;
	}

	private String getLeftUserID(String aPayload)
	{
		Logger.d(TAG,"getLeftUserID()++");

		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getLeftUserID()--");
			return null;
		}

		String lLeftUserID = null;

		JSONObject lObject;

		try
		{
			lObject = new JSONObject(aPayload);

			// The payload's source key, naming the member who left.
			lLeftUserID = lObject.getString(HuddleJSONInfo.KEY_SOURCE);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Logger.d(TAG,"getLeftUserID()--");
		return lLeftUserID;
	}

	/**
	 * True only when alreadySentPicsMembers contains this user's ID. A missing array or a null
	 * payload gives false.
	 */
	private boolean hasUserSentAllDataToServer(String aPayload)
	{
		Logger.d(TAG,"checkIfImageSentInPayload()++");

		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null. Return");
			Logger.d(TAG,"checkIfImageSentInPayload()--");
			return false;
		}

		Logger.d(TAG,"aPayload: "+aPayload);

		String lThisUserID = iPicpalEngine.getProfileUser().getmUserID();
		JSONArray lImageSendersArray;

		try
		{
			lImageSendersArray = new JSONObject(aPayload).getJSONArray("alreadySentPicsMembers");
			Logger.d(TAG,"lImageSendersArray: "+lImageSendersArray.toString());

			if(lImageSendersArray.length() > 0)
			{
				Logger.d(TAG,"Checking if user already sent image. Iterating");
				for(int lImageSentPosition = 0; lImageSentPosition < lImageSendersArray.length(); lImageSentPosition++)
				{
					String lUserID = lImageSendersArray.optString(lImageSentPosition);

					if(lUserID != null)
					{
						Logger.d(TAG,"lUserID: "+lUserID+" lThisUserID: "+lThisUserID);

						if(lUserID.equals(lThisUserID))
						{
							Logger.d(TAG,"this User sent the image and text. Return true");
							return true;
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}

		Logger.d(TAG,"checkIfImageSentInPayload()--");
		return false;
	}

	/**
	 * Separate image and text path. After the join gate, an unsent image that is allowed is sent
	 * at most once per 10 seconds, and the text goes out only once the image is on the server.
	 */
	public synchronized void checkAndSendAppropriateData()
	{
		Logger.d(TAG,"checkAndSendAppropriateData()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndSendAppropriateData()--");
			return;
		}

		boolean lCanSendImage = lCurrentPicpal.canSendImage();
		boolean lCanSendText = lCurrentPicpal.canSendText();
		boolean lIsImageSentToServer = lCurrentPicpal.isImageSentToServer();
		boolean lIsTextSentToServer = lCurrentPicpal.isTextSent();
		boolean lHasUserJoined = lCurrentPicpal.hasUserJoined();

		Logger.d(TAG,"lCanSendImage: "+lCanSendImage+" lCanSendText: "+lCanSendText+" lIsImageSentToServer: "+lIsImageSentToServer+
				" lIsTextSentToServer: "+lIsTextSentToServer+" lHasUserJoined: "+lHasUserJoined);

		if(!lHasUserJoined)
		{
			Logger.e(TAG,"user has not joined yet. Return");
			return;
		}

		//If we can send image but media is not sent to server, prepare and send Media
		if(lCanSendImage && !lIsImageSentToServer)
		{
			Logger.d(TAG,"can send image but not sent");

			/*
			 * Sending is retried only if the last try is at least 10 seconds ago.
			 */
			if((System.currentTimeMillis() - lCurrentPicpal.getiLastTimeImageSendTried()) >= 10 * 1000)
			{
				// The attempt time is saved before sending, so even a failed send blocks the next
				// try for 10 seconds; a last try at 5000 ms blocks until 15000 ms.
				Logger.d(TAG, "saving lastimesendtried and sending image");
				lCurrentPicpal.setiLastTimeImageSendTried(System.currentTimeMillis());
				lCurrentPicpal.save();
				Logger.d(TAG,"Image not sent to server. Sending");
				sendImage();
			}

			return;
		}

		//If Text is not sent to server, send Text
		if(!lIsTextSentToServer)
		{
			// Reached when the image is already sent or not allowed. sendTextInfoToServer sends an
			// empty text only if the image is on the server.
			Logger.d(TAG,"Text not sent to server. Sending Text");
			sendTextInfoToServer();
		}

		Logger.d(TAG,"checkAndSendAppropriateData()--");
	}

	/**
	 * Combined-frame counterpart used by parsePayload. It applies the same join gate and 10-second
	 * wait, then calls sendImageAndText.
	 */
	public synchronized void checkAndSendImageData()
	{
		Logger.d(TAG,"checkAndSendImageData()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndSendImageData()--");
			return;
		}

		boolean lCanSendImageAndText = lCurrentPicpal.canSendImageAndText();
		boolean lIsSentImageAndText = lCurrentPicpal.isImageAndTextSent();
		boolean lHasUserJoined = lCurrentPicpal.hasUserJoined();

		Logger.d(TAG,"lCanSendImageAndText: "+lCanSendImageAndText+" lHasUserJoined: "+lHasUserJoined);

		if(!lHasUserJoined)
		{
			Logger.e(TAG,"user has not joined yet. Return");
			return;
		}

		//If we can send image but media is not sent to server, prepare and send Media
		if(lCanSendImageAndText && !lIsSentImageAndText)
		{
			Logger.d(TAG,"can send image but not sent");

			/*
			 * Sending is retried only if the last try is at least 10 seconds ago.
			 */
			if((System.currentTimeMillis() - lCurrentPicpal.getiLastTimeImageSendTried()) >= 10 * 1000)
			{
				Logger.d(TAG, "saving lastimesendtried and sending image");
				lCurrentPicpal.setiLastTimeImageSendTried(System.currentTimeMillis());
				lCurrentPicpal.save();
				Logger.d(TAG,"Image and text combined not sent to server. Sending");
				sendImageAndText();
			}

			return;
		}

		Logger.d(TAG,"checkAndSendImageData()--");
	}

	/**
	 * Passes the record's current members to the picpal engine's friend-request check.
	 */
	public synchronized void checkAndSendFriendRequest()
	{
		Logger.d(TAG,"checkAndSendFriendRequest()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndSendFriendRequest()--");
			return;
		}

		iPicpalEngine.checkAndSendFriendRequest(lCurrentPicpal.getCurrentMembersList());

		Logger.d(TAG,"checkAndSendFriendRequest()--");
	}

	/**
	 * Sends a friend request to the owner only when the owner contact's status is pending and this
	 * user's participant image exists, with or without text.
	 */
	public synchronized void checkAndAcceptFriendRequest()
	{
		Logger.d(TAG,"checkAndAcceptFriendRequest()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"checkAndAcceptFriendRequest: lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndAcceptFriendRequest()--");
			return;
		}

		String lOwnerString = lCurrentPicpal.getiOwner();

		Logger.d(TAG,"checkAndAcceptFriendRequest: lOwnerString: "+lOwnerString);

		if((lOwnerString == null)||lOwnerString.isEmpty())
		{
			Logger.e(TAG,"checkAndAcceptFriendRequest: lOwnerString is either null or empty. Return");
			Logger.d(TAG,"checkAndAcceptFriendRequest()--");
			return;
		}

		String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);

		Logger.d(TAG,"checkAndAcceptFriendRequest: lOwnerID: "+lOwnerID);

		if((lOwnerID == null)||lOwnerID.isEmpty())
		{
			Logger.e(TAG,"checkAndAcceptFriendRequest: lOwnerID is either null or empty or pending. return");
			Logger.d(TAG,"checkAndAcceptFriendRequest()--");
			return;
		}

		solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);

		if(lContact == null)
		{
			return;
		}

		String lOwnerStatus = lContact.getUserStatus();

		boolean lDoesParticipantImageExists = false;

		if(iPicpalEngine.doesParticipantFileExists(mCreatedHuddleUUID, mUserPhoneNumber))
		{
			lDoesParticipantImageExists = true;
		}
		else if(iPicpalEngine.doesParticipantFileWithTextExist(mCreatedHuddleUUID, mUserPhoneNumber))
		{
			lDoesParticipantImageExists = true;
		}

		Logger.d(TAG,"lOwnerStatus: "+lOwnerStatus+" lDoesParticipantImageExists: "+lDoesParticipantImageExists);

		if((lOwnerStatus == null)||lOwnerStatus.isEmpty()||!lOwnerStatus.equals("pending")||!lDoesParticipantImageExists)
		{
			Logger.e(TAG,"lOwnerStatus is either null or empty. Return");
			return;
		}

		iPicpalEngine.sendFriendRequest(lOwnerID, null, null);

		Logger.d(TAG,"checkAndAcceptFriendRequest()--");
	}

	/**
	 * Like checkAndSendImageData but without the 10-second wait. It still stamps the try time, so
	 * the next throttled call waits from now.
	 */
	public synchronized void directlySendImageData()
	{
		Logger.d(TAG,"directlySendImageData()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"directlySendImageData()--");
			return;
		}

		boolean lCanSendImageAndText = lCurrentPicpal.canSendImageAndText();
		boolean lIsSentImageAndText = lCurrentPicpal.isImageAndTextSent();
		boolean lHasUserJoined = lCurrentPicpal.hasUserJoined();

		Logger.d(TAG,"lCanSendImageAndText: "+lCanSendImageAndText+" lHasUserJoined: "+lHasUserJoined);

		if(!lHasUserJoined)
		{
			Logger.e(TAG,"directlySendImageData: user has not joined yet. Return");
			return;
		}

		//If we can send image but media is not sent to server, prepare and send Media
		if(lCanSendImageAndText && !lIsSentImageAndText)
		{
			Logger.d(TAG, "directlySendImageData: saving lastimesendtried and sending image");
			lCurrentPicpal.setiLastTimeImageSendTried(System.currentTimeMillis());
			lCurrentPicpal.save();
			Logger.d(TAG, "directlySendImageData: Image and text combined not sent to server. Sending");
			sendImageAndText();

			return;
		}

		Logger.d(TAG,"directlySendImageData()--");
	}

	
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
	 * Sets all six send flags to true in one save, so no send path retries for this huddle.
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
	
	/**
	 * Builds the member line: the owner first ("You" when it is this user), then each other
	 * invitee, separated by ", ". An owner named X and an invitee named "First Last" with an ID
	 * longer than four characters give "X, First".
	 */
	private String createDescription() {
		Logger.d(TAG, "createDescription()++");
		StringBuilder lDescription = new StringBuilder();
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
				// Names are cut to their first word when the ID is longer than four characters; a
				// short ID keeps the full name.
				if (lInvitedUserID.length() > 4) { 				
					lInvitedUserName = solmeraGenericUtils.getFirstWord(lInvitedUserName);								
				}
				Logger.d(TAG, "Invited user name " + lInvitedUserName);
				// Every element follows the creator's name, so each one is preceded by ", ",
				// whether it is first, last or neither.
				if (i == 0) {
					lDescription.append((", " + lInvitedUserName ));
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
			// previewInfo must be an object; any other form returns null.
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
		// Only the type "memory" gives memories. "convo", any other value, a missing key or a null
		// payload all give convo.
		Logger.d(TAG, "getPicpalType()++");
		if (aPayload == null) {
			Logger.e(TAG, "aPayload is null");
			Logger.d(TAG, "getPicpalType()--");
			return HuddleType.PicpalTypeConvo;
		}
		
		try {
			JSONObject lTempJSONObject = new JSONObject(aPayload);
			String lPicpalTypeString = lTempJSONObject.getString("type");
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
		// Locks on this instance, the same lock the synchronized send methods hold.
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

		// Compares the server's and the stored left lists. Every server left member absent from
		// the stored list is removed from current users, and the value returned is that of the
		// last removal.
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
		
		// Differing joined counts return false without touching either list.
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
						// Membership is a substring test on the array text: ID 12 matches "12" in
						// ["12","34"] but not "123".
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
			// Equal lengths are taken to mean nothing new and return false, which relies on
			// entries only ever being added.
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
	
	/**
	 * Adds the ID to the record's current users and returns true unless the record reports -1. The
	 * record must exist.
	 */
	private boolean adjustForJoinedUser(String aJoinedUserID) {
		synchronized (this) {
		boolean lAdjusted = false;
		if (aJoinedUserID == null || aJoinedUserID.isEmpty()) {
			return lAdjusted;
		}
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
		long lNumRows = lPicpal.addUserToCurrentUsersList(aJoinedUserID);
		if(lNumRows != -1) {
			lAdjusted = true;
		}
		return lAdjusted;
		}
	}
	
	/**
	 * Removes the ID from current users and returns true unless -1 is returned. The record must
	 * exist.
	 */
	private boolean adjustForLeftUser(String aLeftUserID) {
		synchronized (this) {
		boolean lAdjusted = false;
		if (aLeftUserID == null || aLeftUserID.isEmpty()) {
			return lAdjusted;
		}
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);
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
		// Only convo payloads adjust members and may broadcast a layout change; the type comes
		// from the payload's type field rather than mHuddleType.
		Logger.d(TAG, "checkAndBroadcastLayoutChange()++");
		if(aPayload == null) {
			Logger.d(TAG, "checkAndBroadcastLayoutChange()--");
			return;
		}
		HuddleType lPicpalType = getPicpalType(aPayload);
		Logger.d(TAG, "lPicpalType: " + lPicpalType);
		if(lPicpalType == HuddleType.PicpalTypeConvo) {
			//- We only care about convo
			boolean lShouldBroadcastLayoutChange = adjustMembers(aPayload);
			Logger.d(TAG, "lShouldBroadcastLayoutChange: " + lShouldBroadcastLayoutChange);
			if(lShouldBroadcastLayoutChange){
				solmeraBroadcastUtils.broadcastLayoutChange(mContext, mCreatedHuddleUUID);
			}
			Logger.d(TAG, "checkAndBroadcastLayoutChange()--");
		}
	}
	
	/**
	 * Adds every invitee ID from iInviteesJSONString to the record's current users; a null record
	 * or null string does nothing.
	 */
	private void addIndividualToCurrentUsers(solmeraPicpal aPicpal) {
		Logger.d(TAG, "addIndividualToCurrentUsers()++");
		if(aPicpal == null) {
			Logger.d(TAG, "addIndividualToCurrentUsers(): lPicpal is null");
			Logger.d(TAG, "addIndividualToCurrentUsers()--");
			return;
		}
		
		if(iInviteesJSONString != null) {

			Logger.d(TAG, "addIndividualToCurrentUsers: extracting userID out of inviteesJSONString");
			ArrayList<String> lUsersIDList = solmeraHuddleUtils.getPicpalInvitedUserIDs(iInviteesJSONString);

			if(lUsersIDList != null) {
				Logger.d(TAG, "StartHuddle: Adding userID to currentUsersOneByOne");
				for (String userID : lUsersIDList) {
					Logger.d(TAG, "StartHuddle: userID: "+ userID);
					aPicpal.addUserToCurrentUsersList(userID);
				}
			}
		}
		Logger.d(TAG, "addIndividualToCurrentUsers()--");
		
		
	}
}
