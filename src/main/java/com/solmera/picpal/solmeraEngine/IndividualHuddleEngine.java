package com.solmera.picpal.solmeraEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener, MediaDownloadEngine.onCollageDownloadListener{

	/**
	 * Timer entry that ties one huddle ID to its expiry.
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
		 * The grace time is returned unchanged, so the constructor must receive the absolute
		 * expiry the timer compares against, not a duration.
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

	private static final String ATTEMPT_ERROR_SERVER = "volley.ServerError";
	/**
	 * 10 * 1000 ms = 10 seconds.
	 */
	private static final long ATTEMPT_PERIOD = 10*1000;
	private static final byte MAX_RETRY_ATTEMPT = 3;
	private static final long MAX_TIME_DIFFERENCE = 2*60;
	public static final String FAILED_TO_CONNECT = "Failed to connect to server";
	public static final String ERROR_HUDDLE_LOCKED = "Huddle is already locked";
	private static String mAccessToken;
	private static String mRefreshToken;
	private static String mUserPhoneNumber;
	private static String TAG = "IndividualHuddleEngine";
	private solmeraTimer imynbeeTimer;
	private boolean mIsUsersListParsingDone = false;
	private boolean mIsSendImageCommandReceived = false;

	private boolean iIsCollageEditTextTopMarginSet;
	private String iPreviewInfoString;
	private String mCollageFilePath;

	public HuddleType mHuddleType;

	private long mDateReceived = 0;
	private long iLastUpdatedEpoch = 0;
	private long iOrderByEpoch = 0;
	private long mEndEpoch = 0;
	private long mGraceEpoch = 0;
	private long iRoomLockEpoch = 0;
	private String mHuddleStatus = "Pending";
	private boolean isCreatedByUser = false;
	public enum HuddleType{
		HuddleTypeCandid,
		HuddleTypeMemories,
		PicpalTypeConvo
	}

	private byte iAttempt = 0;
	private String mHuddleSubject;
	private  String iPicpalDescription;
	private String iImageSentMembersString;

	private String iImageStatus = "NotReady";

	private Context mContext;
	/**
	 * A copy-on-write list, so listeners can be added or removed while callbacks are being
	 * iterated.
	 */
	private CopyOnWriteArrayList<HuddleListener> mHuddleCallback = new CopyOnWriteArrayList<HuddleListener>();
	private JSONArray iHuddleTextInfo;
	private String iCollageScreenText;
	private String iEditImageInputFilePath = null;
	private String iEditImageOutputFilePath = null;
	private String iOwnersJSONString;
	private byte[] iFinalImageData;
	private String iAlreadyLeftMembersString;
	private boolean iHasUserJoined = false;


	private int iUserPosition = 1;
	private String iHuddleNotificationMessage;
	public JSONObject mJoinHuddleParameter;
	public JSONObject mStartHuddleParameter;
	private HuddleTimerEvent iHuddleTimerEvent;
	private ArrayList<solmeraFacebookContact> iMembersFacebookContactList;
	private String iServerStatusMessage;
	private byte[] mCameraImageData;
	private JSONObject iTextInfo = null;
	private JSONObject iPreviewTextInfo = null;
	private String iTempFilePath = null;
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
				// A grace epoch of 0 means none has been set. Both values are epoch seconds.
				if(mGraceEpoch != 0 && presentEpoch > mGraceEpoch)
				{
					Logger.d(TAG, "presentEpoch is greater than mGraceEpoch. Starting HTTP download");
				}
			}
		}
	};

	SocketConnectionService mService;
	public String mCreatedHuddleUUID;
	private HuddleEngine mHuddleEngine;
	private solmeraPicpalEngine iPicpalEngine;
	private String iInviteesJSONString;
	private ArrayList<String> mMemebersUserIDList;
	private SharedPreferences iConfigPreference;
	private int iUsersCount;

	public IndividualHuddleEngine(Context aContext, solmeraPicpal aPicpal, SocketConnectionService aService)
	{
		Logger.d(TAG, "IndividualHuddleEngine(Context aContext, solmeraPicpal aPicpal, SocketConnectionService aService)");
		// Returning here leaves the engine half-built: mContext, the service, the ID and the
		// preferences stay null, and no broadcast receiver is registered.
		if(aPicpal == null || aService == null)
		{
			Logger.e(TAG, "aPicpal or aService is null. return");
			return;
		}
		mContext = aContext;
		getUserInfo(aContext);
		String lPicpalType = aPicpal.getPicpalCollageType();
		Logger.d(TAG, "IndividualHuddleEngine(Context , solmeraPicpal, SocketConnectionService ): lPicpalType: "+lPicpalType);
		// Only the exact type "memory" selects Memories. Null, empty or any other value falls back
		// to PicpalTypeConvo.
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
		mMemebersUserIDList = solmeraHuddleUtils.getInvitedUserIDs(aPicpal.getiUsersList());
		Logger.d(TAG, "mMemebersUserIDList: "+mMemebersUserIDList);
		boolean lDoesUserExists = false;
		// Makes sure the user's own number is in the member list. It is appended once if absent.
		// Duplicates already in the list are left as they are.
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
		// If the stored text info cannot be parsed, iTextInfo stays null.
		try {
			iTextInfo = new JSONObject(aPicpal.getUserEnteredTextInfo());
			Logger.d(TAG, "iTextinfo at constructor is :"+iTextInfo);
		} catch (JSONException e) {
			Logger.e(TAG, "JSONException while parsing textinfo");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Mode 0 is Context.MODE_PRIVATE. All three constructors read the same "HuddleConfig"
		// file.
		iConfigPreference = aContext.getSharedPreferences("HuddleConfig", 0);
		registerLocalBroadcastListener(aContext);
	}

	public IndividualHuddleEngine(Context context, SocketConnectionService service, String receivedHuddleID, HuddleType huddleType)
	{
		Logger.d(TAG, "Huddle(context, arraylist) constructor called");
		mContext = context;
		mHuddleType = huddleType;
		mService = service;
		mCreatedHuddleUUID = receivedHuddleID;
		getUserInfo(context);
		mHuddleEngine = HuddleEngine.getInstance(context);
		iPicpalEngine = solmeraPicpalEngine.getInstance(context);
		iConfigPreference = context.getSharedPreferences("HuddleConfig", 0);
		registerLocalBroadcastListener(context);
	}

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
		iUsersCount = usersID.size();
		// mCreatedHuddleUUID has no initializer, so this constructor always creates a fresh ID.
		if(mCreatedHuddleUUID == null)
		{
			Logger.d(TAG, "mCreateHuddleUUID is null. Creating new one");
			// A random UUID with dashes removed gives a 32-character hex ID.
			mCreatedHuddleUUID = UUID.randomUUID().toString().replace("-", "");
		}
		iConfigPreference = context.getSharedPreferences("HuddleConfig", 0);
		registerLocalBroadcastListener(context);
	}

	public interface HuddleListener{
		public void onReceivedImage();

		public void onLeaveHuddle();

		public void onPreviewReceived(String aHuddleID,Bitmap aPreviewBitmap);

		public void onStartHuddle(String status);

		public void  onSendImageRequest(ArrayList<String> aUserIDs, int aPicpalPosition, int aSceneNumber);

		public void onUserJoin(ArrayList<String> aUserIDs);

		public void onJoinedHuddle(int aUserNumber);

		public void onProcessErrorOccured(String errorString);

		public void onServerErrorOccured(int statusCode,String aRawResponse);

		public void sentImageSentToServer();
	}

	public void registerCallback(HuddleListener pListener)
	{
		Logger.d(TAG," registerCallback");
		// Registering the same listener twice has no effect.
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

	public boolean startHuddle(int aHuddleTime)
	{

		Logger.d(TAG,"startHuddle(time)++");
		mStartHuddleParameter = new JSONObject();

		// An ID set by a constructor is kept. A new one is made only when none exists.
		if(mCreatedHuddleUUID == null)
		{
			Logger.d(TAG,"mCreateHuddleUUID is null. Creating new one");
			mCreatedHuddleUUID = UUID.randomUUID().toString().replace("-", "");
		}
		try {
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE);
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
				JSONArray userIDList = new JSONArray();
				for(String userId :mMemebersUserIDList)
				{
					// The own number travels as KEY_MOBILE, so it is left out of the invitee IDs.
					if(!userId.equals(mUserPhoneNumber))
					{
						userIDList.put(userId);
					}
				}
				mStartHuddleParameter.put(HuddleJSONInfo.KEY_USER_IDS, userIDList);
			}
			mStartHuddleParameter.put(HuddleJSONInfo.KEY_HUDDLE_DURATION, aHuddleTime);

		} catch (JSONException e) {
			e.printStackTrace();
			sendProcessError(FAILED_TO_CONNECT);
		}

		 // Whole seconds since the epoch. The last-updated and order-by epochs share this value.
		 mDateReceived = System.currentTimeMillis()/1000;

		// Seconds, like mDateReceived. The wait comes from the "OfflinePicpalWaitingPeriod"
		// setting and defaults to 43200 s (12 h). For example, a start at epoch 1,000,000 gives a
		// grace epoch of 1,043,200.
		mGraceEpoch = mDateReceived + iConfigPreference.getLong("OfflinePicpalWaitingPeriod", 43200L);
		iLastUpdatedEpoch = mDateReceived;
		iOrderByEpoch = mDateReceived;
		// Needs mMemebersUserIDList to be set, as the list-based constructors do. This count
		// includes the user's own ID whenever it is in the list.
		iUsersCount = mMemebersUserIDList.size();
		iPicpalDescription = createDescription();

		solmeraPicpal.setIsMine(mCreatedHuddleUUID,true);
		solmeraPicpal.markAsRead(mCreatedHuddleUUID );

		// Offline, the start command is not sent here; only a reconnect is requested. On both
		// paths the huddle ends up saved with status "Pending" below.
		if(mService.mIsSocketConnected)
		{
			Logger.d(TAG,"Connected to server. Sending information");
			mHuddleEngine.addHuddle(IndividualHuddleEngine.this);
			saveHuddleInDatabase("Pending");
			mHuddleStatus = "Pending";
			mService.sendHuddleInfo(mStartHuddleParameter);
			isCreatedByUser = true;
			Logger.d(TAG,"startHuddle(time)--");
		}
		else
		{
			mService.reconnect();
		}
		Logger.d(TAG,"Not connected to socket. Saving current image data");
		Logger.d(TAG,"iUsersCount: "+iUsersCount);
		mHuddleStatus = "Pending";
		saveHuddleInDatabase(mHuddleStatus);

		solmeraPicpal lPendingPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lPendingPicpal != null)
		{
			lPendingPicpal.setiIsMine(true);

			lPendingPicpal.setIsTextSent(false);
			lPendingPicpal.setImageSent(false);
			lPendingPicpal.setCanSendText(true);
			lPendingPicpal.setCanSendImage(true);
			lPendingPicpal.setCanSendImageAndText(true);

			lPendingPicpal.setImageAndTextSent(false);
			lPendingPicpal.setIShouldRespond(false);
			Logger.d(TAG, "Initial retake count: "+iReatakeCount);
			lPendingPicpal.setRetakeCount(iReatakeCount);
			long currentTimeInSec = System.currentTimeMillis()/1000;
			lPendingPicpal.setPicpalOrderByEpoch(currentTimeInSec);
			lPendingPicpal.setPicpalEntryCreatedEpoch(currentTimeInSec);			
			Logger.d(TAG, "StartHuddle: invitedMembers: "+iInviteesJSONString);
			lPendingPicpal.setiUsersList(iInviteesJSONString);
			if(iPreviewTextInfo != null){
				lPendingPicpal.setPreviewTextInfo(iPreviewTextInfo.toString());
			}
			addIndividualToCurrentUsers(lPendingPicpal);
			lPendingPicpal.save();

		}
		solmeraBroadcastUtils.broadcastIncompleteHuddle(mContext, this);
		JSONObject lPreviewObject = solmeraHuddleUtils.generatePreviewHeader(mCreatedHuddleUUID, iPicpalEngine.getProfileUser().getmUserID(), 0, 0, 0, 0);
		if(lPreviewObject != null){
			solmeraBroadcastUtils.broadcastPreviewImage(mContext, mCreatedHuddleUUID, lPreviewObject, false);
		}
		if(mCameraImageData == null){
			Logger.e(TAG, "mCameraImageData for saving pending is null");
		}
		else{
			Logger.d(TAG, "mCameraImageData for saving pending length is "+mCameraImageData.length);
			iPicpalEngine.getFinalImageData(false, mCreatedHuddleUUID, mCameraImageData,false, new solmeraPicpalEngineCallbacks.OnFinalImageByteDataListener() {

				@Override
				public void OnFinalImageByteDataAvailable(String aError, String aPicpalID, byte[] aFinalData) {
					Logger.d(TAG, "OnFinalImageByteDataAvailable()++");
					// Results for another picpal, or with an error or no data, are ignored.
					if(aError == null && aFinalData != null && aPicpalID.equals(mCreatedHuddleUUID)){
						Logger.d(TAG, "final image data received. Saving into temp file");
						Logger.d(TAG, "final Image byte array length is "+aFinalData.length);
						// The participant media path is generated once and reused on later calls.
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
									// After the image is stored locally, a reconnect is requested
									// so the pending huddle can go out once the socket is up.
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
			Logger.e(TAG,"Couldn't create join JSON ");
			e.printStackTrace();
			sendProcessError(FAILED_TO_CONNECT);
			alertEngineToRemove(mCreatedHuddleUUID);
			return;
		}

	}

	public void joinHuddle(String aHuddleID){

		// This overload joins the given ID rather than mCreatedHuddleUUID.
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
				// When checkIfDismissed() returns true, the join is dropped without an error.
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

}
