/*
 * Process-wide engine, reached through getInstance, that sits between the screens and the HTTP,
 * media and huddle engines. It turns their (error, response string) callbacks into parsed model
 * objects, database writes, saved files, broadcasts and listener calls. Construction reads the
 * stored profile and builds iHttpEngine, iMediaEngine and the reminder timer only when a profile
 * exists, so most methods assume the user registered first. Running downloads are tracked in
 * iInDownloadPictureHashMap under the engine monitor so a new request cancels the old one.
 * Reminders pair iReminderEventMap with the event timer, and contact status changes go to the
 * database, the application map and list, and then a broadcast.
 */
package com.solmera.picpal.solmeraEngine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.Profile;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.gcm.GCMManager;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraComment;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;
import com.squareup.picasso.Picasso;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one single-huddle engine per huddle ID and wraps like, unlike, likers, wall and upload
 * calls, turning server JSON into model objects and listener callbacks.
 *
 * Engine for picpal operations: parsing text overlays, building share images, unfriending,
 * removing own and shared picpals, status enquiries and intermediate collage downloads.
 *
 * Keeps a contact's status consistent across the database, the application-level map and list, and
 * the broadcast. It also does file and image work for a picpal. iContext's application context
 * must be a PicpalApplication, or the casts below throw.
 *
 * Delegates server calls to iHttpEngine and keeps the local database and the PicpalApplication
 * contact structures in sync. Results go to listener callbacks, and every listener argument may be
 * null. The methods need iHttpEngine and iContext to be non-null.
 *
 * Engine for user search, invitations, preview-image cleanup, the app-rating prompt and system
 * friends. Results reach callers through the listener they pass in.
 *
 * Engine for picpal files and picpal status checks. It uses its own iContext for paths and
 * broadcasts, and fetches the HuddleEngine only when a huddle must be left.
 *
 * Engine that turns picpal events into user notifications and reconciles member lists between a
 * server payload and the local database.
 *
 * Coordinates picpal preview and final-image downloads, missed-notification fetches and
 * preview-file checks on top of the HTTP and huddle engines.
 *
 * Wraps iHttpEngine calls and turns their (error, response string) callbacks into typed listener
 * callbacks. Every listener argument may be null, and each result is then dropped.
 */
public class solmeraPicpalEngine {

	private static final String TAG = "solmeraPicpalEngine";

	private static final String RESULT = "iResult";

	private static final String TIMESTAMP = "timestamp";

	/**
	 * The single instance handed out by getInstance. destroyInstance and clearAllData set it to
	 * null, so the next getInstance builds a fresh engine that rereads the stored profile.
	 */
	private static solmeraPicpalEngine iPicpalEngine;

	/**
	 * Extension that doesProfileImageExist appends to a profile image ID to form the file name it
	 * looks for in the Profiles directory.
	 */
	private static String FILE_FORMAT_PROFILE = ".png";

	/**
	 * Extension that doesPicpalFileExist appends to a picpal ID to form the file name it looks for
	 * in the Media directory.
	 */
	private static String FILE_FORMAT_MEDIA = ".jpeg";

	/**
	 * Inside the anonymous listeners `this` is the listener, so this field lets them lock the same
	 * monitor that the engine methods lock with synchronized (this).
	 *
	 * Lock object for iInDownloadPictureHashMap. It is the same object as this, so
	 * synchronized(myThis) and synchronized(this) share one monitor.
	 *
	 * Lets the anonymous callbacks below call methods of this instance.
	 */
	private final solmeraPicpalEngine myThis = this;

	/**
	 * The "UserProfile" preferences. Facebook registration writes the name, tokens and IDs here,
	 * and the wall refresh period, rating-prompt counter and system-friends sync time are read
	 * from it.
	 */
	private SharedPreferences iSharedPreferences;

	/**
	 * The "HuddleConfig" preferences, read for the offline waiting period and the snooze-period
	 * set. deleteSharedPreference clears this file completely.
	 */
	private SharedPreferences iConfigPreference;

	/**
	 * Profile read at construction or rebuilt after Facebook registration. Null means
	 * unregistered, and in that case iHttpEngine, iMediaEngine and the event timer are never
	 * created.
	 */
	private solmeraProfile iUserProfile;

	/**
	 * Single-huddle engines keyed by huddle ID. addHuddle and createNewHuddle keep the first
	 * engine stored for an ID and ignore later ones until removeHuddleFromMap drops it.
	 */
	private HashMap<String, solmeraSinglePicpalEngine> iHuddleMap = new HashMap<String, solmeraSinglePicpalEngine>();

	/**
	 * Reminder events keyed by picpal ID, so cancelReminder can hand the timer the exact event
	 * object it scheduled. The timer callback removes an entry when its event fires.
	 */
	private HashMap<String, PicpalTimerEvent> iReminderEventMap;

	/**
	 * Holds at most one in-flight download per ID: share IDs for collages and profile image IDs
	 * for avatars share this map. Read and write it only while holding the engine's monitor.
	 *
	 * Maps a picpal ID to its running intermediate-collage download. At most one executor is
	 * tracked per ID, and access is guarded by this instance's monitor.
	 */
	private HashMap<String, solmeraHttpExecutor> iInDownloadPictureHashMap = new HashMap<String, solmeraHttpExecutor>();

	/**
	 * Created anew by each getFacebookProfile call. registerWithFacebookId, onActivityResult,
	 * clearAllData and inviteFacebookFriends all use the most recent instance, so
	 * getFacebookProfile has to run before them.
	 */
	private solmeraFacebookUtils iFacebookUtil;

	/**
	 * Fetched from HuddleEngine.getInstance the first time a huddle must be fed data, sent, left
	 * or removed, then reused.
	 */
	private HuddleEngine iHuddleEngine;

	/**
	 * Performs uploads and image downloads for this engine. It is built with the profile that
	 * existed at construction.
	 */
	private solmeraMediaEngine iMediaEngine;

	private Context iContext;

	private onPicpalFriendResponseListener iOnPicpalFriendResponseListener;

	/**
	 * Issues every server request whose reply this engine parses. Null when construction found no
	 * stored profile.
	 */
	private solmeraHttpEngine iHttpEngine;

	/**
	 * List returned by solmeraImageUtils.getImageToShare. It is kept until that call's share
	 * callback runs, which clears it and sets the field back to null.
	 */
	private ArrayList<Object> iList;

	private Location iLocation;

	/**
	 * Location client that disconnectLocation disconnects when it is non-null.
	 */
	private GoogleApiClient iGoogleClient;

	/**
	 * Shared timer for reminder events and huddle grace events. The override in
	 * initializePicpalEngine turns fired reminder events into notifications or broadcasts.
	 */
	private solmeraEventsTimer iSolmeraEventTimer;

	/**
	 * Connection of the most recent media scan. Each startMediaScanningForFile call replaces it,
	 * and it is disconnected when its scan completes.
	 */
	private MediaScannerConnection iMediaScannerConnection;

	/**
	 * Executor of the user search in flight. A new search cancels it, and the search's own
	 * completion clears it, both while holding the engine monitor.
	 */
	private solmeraHttpExecutor iSearchExecutor = null;

	// For the timer set to show notification of HuddleSnoozed
	public class PicpalTimerEvent implements solmeraEventsTimer.solmeraTimerEvent{

        /**
         * Expiry in epoch milliseconds. addNewReminder passes the room-lock epoch in seconds,
         * minus 30, multiplied by 1000.
         */
        private long iRoomLockEpoc;
        private String iHuddleID;

        public PicpalTimerEvent(String aHuddleID, long aRoomLockEpoc){
            iRoomLockEpoc = aRoomLockEpoc;
            iHuddleID = aHuddleID;
        }

        /**
         * Read by the event timer to decide when onTimerExpiredForEvent runs for this reminder.
         */
        @Override
        public long getExpiryTimeInUTC() {
            return iRoomLockEpoc;
        }

        /**
         * Key used to remove the event from iReminderEventMap and to load the picpal from the
         * database when the timer fires.
         */
        public String getHuddleID(){
            return iHuddleID;
        }
    }

	/**
	 * Socket connection service handed to every single-huddle engine this class constructs.
	 */
	private SocketConnectionService iService;

	private SocketConnectionService.LocalBinder iSocketBinder;

	/**
	 * Reset to zero at the start of each checkAndBecomeFriend call.
	 */
	private int iDeepLinkUsersCount = 0;

	/**
	 * Callback form for friend responses: an error string, or null on success, followed by the raw
	 * response text.
	 */
	public interface onPicpalFriendResponseListener{
        void onResponse(String aError, String aResponse);
    }

	/**
	 * Initialization runs before the receiver is registered, so by the time a local broadcast can
	 * arrive the profile and sub-engines are already either built or left null.
	 */
	public solmeraPicpalEngine(Context aContext) {
		iContext = aContext;
		initializePicpalEngine();

		registerBroadcastReceiver();
	}

	/**
	 * Synchronized lazy creation. The context from the first call is kept for the engine's whole
	 * life, and contexts passed later are ignored until destroyInstance clears the instance.
	 */
	public static synchronized solmeraPicpalEngine getInstance(Context aContext) {
		Logger.d(TAG, "Picpalengine getInstance()++");
		if (null == iPicpalEngine) {
			Logger.d(TAG, "Picpalengine is null. Creating new one");
			iPicpalEngine = new solmeraPicpalEngine(aContext);
		}
		Logger.d(TAG, "Picpalengine getInstance()--");
		return iPicpalEngine;
	}

	/**
	 * Only clears the static reference. The next getInstance then constructs a new engine that
	 * rereads the profile and registers its own receiver.
	 */
	public static void destroyInstance() {
		iPicpalEngine = null;
	}

	public Context getContext() {
		return iContext;
	}

	/**
	 * Ignores null engines, null or empty huddle IDs and IDs already mapped, so the first engine
	 * registered for an ID stays in place until removeHuddleFromMap removes it.
	 */
	public void addHuddle(solmeraSinglePicpalEngine aHuddle) {
		if (aHuddle == null) {
			Logger.e(TAG, "aHuddle is null. Cannot add to map. Returing");
			return;
		}

		String huddleID = aHuddle.getHuddleID();
		if (huddleID == null || huddleID.isEmpty()) {
			Logger.e(TAG, "huddleID is either null or empty. Returning");
			return;
		}
		if (iHuddleMap.containsKey(huddleID) == false) {
			Logger.d(TAG, "Adding huddle to iHuddleMap");
			iHuddleMap.put(huddleID, aHuddle);
		}
	}

	/**
	 * A null ID gives null. Otherwise the mapped engine is returned, or null when the ID was never
	 * added or has been removed.
	 */
	public solmeraSinglePicpalEngine getHuddle(String aHuddleID) {

		if (aHuddleID == null) {
			Logger.e(TAG, "aHuddleID is null");
			return null;
		} else {
			Logger.d(TAG, "returning Huddle with HuddleID " + aHuddleID);
			return iHuddleMap.get(aHuddleID);
		}
	}

	/**
	 * Opens both preference files and reads the profile. The sub-engines, the reminder timer, the
	 * Facebook session and the snoozed reminders are set up only when a profile exists. The
	 * reminder map is created first, so cancelReminder and the timer callback can use it in both
	 * cases.
	 */
	private void initializePicpalEngine() {
		iReminderEventMap = new HashMap<String, PicpalTimerEvent>();
		iSharedPreferences = iContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
		iConfigPreference = iContext.getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);
		// Has to run before the null check below, because whether a profile was found decides
		// whether the rest of setup happens.
		readUserProfile();

		if (iUserProfile != null) {
			Logger.d(TAG, "UserID " + iUserProfile.getmUserID());
			iMediaEngine = new solmeraMediaEngine(iContext, iUserProfile);
			iHttpEngine = new solmeraHttpEngine(iContext, iUserProfile);

			// The timer callback handles fired reminders. It drops the event from
			// iReminderEventMap, reloads the picpal, and notifies only when the picpal is still
			// snoozed and its reminder has not yet been shown.
			iSolmeraEventTimer = new solmeraEventsTimer() {

				@Override
				protected void onTimerExpiredForEvent(solmeraEventsTimer.solmeraTimerEvent aEvent) {
					Logger.d(TAG, "onTimerExpiredForEvent is called");

					// Check if timed out picpal is present.

					if (null != aEvent) {

						Logger.d(TAG, "Checking for Picpal to remind");
						solmeraPicpal lReminderPicpal;
						// The fired event is read as a PicpalTimerEvent to recover the picpal ID
						// it was scheduled for.
						String lPicpalID = ((PicpalTimerEvent) aEvent).getHuddleID();

						if (null != iReminderEventMap) {

							Logger.d(TAG, "Removing from solmeraReminderTimer with ID " + lPicpalID);
							// Removed before anything else, so a later cancelReminder for this ID
							// finds no entry and returns quietly.
							iReminderEventMap.remove(lPicpalID);
						}

						if (lPicpalID != null) {
							Logger.d(TAG, "getting info from database for picpal ID " + lPicpalID);

							// A fresh database read, so a snooze that ended or a reminder already
							// shown since scheduling is seen here.
							lReminderPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);

							if (null != lReminderPicpal) {

								Logger.d(TAG, "ID :" + lPicpalID + " roomlockepoc: "
										+ lReminderPicpal.getiRoomLockEpoc() + "Status : " + lReminderPicpal.getmStatus()
										+ "ReminderShown: " + lReminderPicpal.IsReminderShown());

								// Show reminder notification only if the Huddle is
								// snoozed and the reminder was not shown yet.

								if (null != lReminderPicpal
										&& lReminderPicpal.getmStatus().equals("HuddleSnooze")
										&& !lReminderPicpal.IsReminderShown()) {
									// The shown flag is set on the loaded object before either
									// notice goes out.
									lReminderPicpal.setIsReminderShown(true);

									// check if the application is in background.

									if (((PicpalApplication) iContext.getApplicationContext()).isAppInBackground()) {
										Logger.d(TAG, "App is in background. Showing reminder notification");
										solmeraNotifyUtils.showReminderMessage(iContext,
												lReminderPicpal.getiNotificationMessage(), lReminderPicpal.getmID(),
												lReminderPicpal.getiRoomLockEpoc());
									} else {
										Logger.d(TAG, "App is not in background. broadcasting invitation");
										solmeraBroadcastUtils.broadcastReminder(iContext, lReminderPicpal.getmID(),
												lReminderPicpal.getiNotificationMessage(),
												lReminderPicpal.getiRoomLockEpoc());
									}
								}
							}
						}
					}
				}
			};

			// Starts the Facebook SDK session at startup so iFacebookUtil exists for later
			// registration and sharing. The outcome is not used here.
			getFacebookProfile(new solmeraPicpalEngineCallbacks.OnFacebookProfileListener() {
				@Override
				public void onFacebookProfileAvailable(String aError) {
					// Nothing to do here.
				}
			});

			// Reschedules reminders for snoozed picpals saved before this process started. It
			// relies on iSolmeraEventTimer, which is created just above.
			loadSnoozedPicpal();
		}
	}

	/**
	 * Replaces iUserProfile with the stored profile. A null result makes isRegistered and both
	 * registration checks return false.
	 */
	public void readUserProfile() {
		// Here call solmeraProfile's singleton instance to get the
		// current profile.
		iUserProfile = solmeraProfile.getCurrentProfile(iContext);
	}

	public boolean isRegistered() {
		// Here call solmeraProfile's singleton instance to find if we
		// have profile or not.
		return iUserProfile != null;
	}

	/**
	 * Both checks return false when there is no profile. Any registered profile not flagged as
	 * mobile counts as Facebook-registered.
	 */
	public boolean isRegisteredWithMobile() {
		// Here we can decide if we are registered via mobile or facebook
		// This is completely in memory operation.

		return (iUserProfile != null) && (iUserProfile.getiIsRegisteredWithMobile());
	}

	public boolean isRegisteredWithFacebook() {
		// Here we can decide if we are registered via mobile or facebook
		// This is completely in memory operation.

		return (iUserProfile != null) && (!iUserProfile.getiIsRegisteredWithMobile());
	}

	/**
	 * Chains three checks: the login must succeed, the profile read must return data, and the SDK
	 * must then report a current profile. The listener gets the first error met, or null when all
	 * three pass, and each path reports at most once.
	 */
	public void getFacebookProfile(final solmeraPicpalEngineCallbacks.OnFacebookProfileListener aOnFacebookProfileListener) {
		iFacebookUtil = new solmeraFacebookUtils();
		iFacebookUtil.initFacebookSDK(iContext);

		iFacebookUtil.prepareForLogin(null, new solmeraFacebookUtils.LoginListener() {

			@Override
			public void onLoginComplete(String aError) {

				Logger.d(TAG, "onLoginComplete is called");
				if (aError != null) {
					Logger.d(TAG, "Facebook login unsuccessful due to error : " + aError);
					if (aOnFacebookProfileListener != null) {
						aOnFacebookProfileListener.onFacebookProfileAvailable(aError);
					}
				}

				else {
					Logger.d(TAG, "Login success");
					iFacebookUtil.readProfile(new solmeraFacebookUtils.ProfileListener() {

						@Override
						public void onProfileReadComplete(String aError, String aProfile) {
							if (aError != null) {
								Logger.d(TAG, "Facebook login unsuccessful due to error : " + aError);
								if (aOnFacebookProfileListener != null) {
									aOnFacebookProfileListener.onFacebookProfileAvailable(aError);
								}
							} else if (aProfile == null) {
								Logger.d(TAG, "Facebook login unsuccessful due to null profile");
								if (aOnFacebookProfileListener != null) {
									aOnFacebookProfileListener.onFacebookProfileAvailable("No profile available");
								}
							} else {
								Logger.d(TAG, "onProfileReadComplete Successfully with aProfile " + aProfile);
								Logger.d(TAG, "aProfile is " + aProfile);
								// The string from readProfile is only tested for null. The SDK's
								// current profile is what decides success.
								Profile lProfile = iFacebookUtil.currentProfile();
								if (lProfile == null) {
									Logger.d(TAG, "lCurrent profile is null");
									if (aOnFacebookProfileListener != null) {
										aOnFacebookProfileListener.onFacebookProfileAvailable("No profile available");
									}
								} else {
									Logger.d(TAG, "Got profile. Getting information");
									if (aOnFacebookProfileListener != null) {
										aOnFacebookProfileListener.onFacebookProfileAvailable(null);
									}
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Needs the Facebook profile set up by an earlier getFacebookProfile. Sends the Facebook ID
	 * and access token, stores the returned tokens in the UserProfile preferences, rebuilds
	 * iUserProfile from them and fetches the profile picture in the background.
	 */
	public void registerWithFacebookId(
			final solmeraPicpalEngineCallbacks.OnRegisterWithFacebookIdListener aOnRegisterWithFacebookIdListener) {

		Profile lProfile = iFacebookUtil.currentProfile();

		if (lProfile == null) {

			if (aOnRegisterWithFacebookIdListener != null) {
				aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId("Profile is null");
			}

		} else {

			// Final copy so the server callback can still read the name and ID after this method
			// has returned.
			final Profile tempProfile = lProfile;

			final String lUserID = lProfile.getId();

			final String lAccessToken = iFacebookUtil.getAccessToken();

			Logger.d(TAG, "registerFacebook is called");
			Logger.d(TAG, "Internet connection is present. Sending info to server");
			Logger.d(TAG, "UserID is " + lUserID);

			iHttpEngine.registerWithFacebookId(lUserID, lAccessToken,
					new solmeraHttpEngineCallbacks.OnRegisterWithFacebookIdListener() {

				@Override
				public void onRegisteredWithFacebookId(String aError, String aResponse) {

					if (aError != null) {

						if (aOnRegisterWithFacebookIdListener != null) {
							aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId(aError);
						}
					} else {

						if (aResponse == null) {

							if (aOnRegisterWithFacebookIdListener != null) {
								aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId("Empty response from server");
							}
						} else {

							try {

								JSONObject lResponseJson = new JSONObject(aResponse);

								// The reply must hold a result object with access and refresh
								// tokens. A missing key throws into the catch below, which reports
								// a parse error to the listener.
								JSONObject lResultJson = lResponseJson.getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
								final String lAccessToken = lResultJson.getString(HuddleJSONInfo.KEY_REGISTER_ACCESS_TOKEN);
								final String lRefreshToken = lResultJson.getString(HuddleJSONInfo.KEY_REGISTER_REFRESH_TOKEN);
								Logger.d(TAG, "Received access token and refresh token");

								Logger.d(TAG, "Saving in sharedpreference");

								SharedPreferences.Editor lProfileEditor = iSharedPreferences.edit();
								lProfileEditor.putString("ProfileName", tempProfile.getName());
								lProfileEditor.putString("Registered", "true");
								lProfileEditor.putString("RegisterMean", "Facebook");
								lProfileEditor.putString("AccessToken", lAccessToken);
								lProfileEditor.putString("RefreshToken", lRefreshToken);
								lProfileEditor.putString("UserID", tempProfile.getId());
								// The Facebook ID is stored under both UserID and PhoneNumber, so
								// later reads of PhoneNumber return that ID.
								lProfileEditor.putString("PhoneNumber", tempProfile.getId());

								// commit writes synchronously, so the reads just below see the
								// values written here.
								lProfileEditor.commit();

								Logger.d(TAG, "Saving in Application memory");
								iUserProfile = new solmeraProfile();
								// Values are read back from the preferences just committed. The
								// first-and-last-name default applies only if ProfileName were
								// absent.
								iUserProfile.setName(iSharedPreferences.getString("ProfileName",
										tempProfile.getFirstName() + " " + tempProfile.getLastName()));
								iUserProfile.setAccessToken(iSharedPreferences.getString("AccessToken", ""));
								iUserProfile.setRefreshToken(iSharedPreferences.getString("RefreshToken", ""));
								iUserProfile.setmUserID(iSharedPreferences.getString("UserID", ""));
								iUserProfile.setPhoneNumber(iSharedPreferences.getString("PhoneNumber", ""));

								// Requests a 300 dp square picture, with the size converted to
								// pixels for this screen's density.
								final Uri lImageUri = tempProfile.getProfilePictureUri(

								(int) solmeraGenericUtils.convertDpToPixel(300, iContext),
										(int) solmeraGenericUtils.convertDpToPixel(300, iContext));

								// Without a picture URI, ProfilePic is set to empty in both the
								// preferences and the profile. The listener then gets an error
								// string, and the return skips the final null callback.
								if (null == lImageUri) {

									// There is no image available. So set the
									// shared preference to "".
									Logger.d(TAG, "Saving in shared preference about default pic");
									iSharedPreferences
											.edit()
											.putString("ProfilePic", "")
											.commit();

									Logger.d(TAG, "Saving in global context");
									iUserProfile.setProfilePic("");
									if (aOnRegisterWithFacebookIdListener != null) {
										aOnRegisterWithFacebookIdListener
												.onRegisteredWithFacebookId("Exception parsing the response");
									}
									return;

								} else {

									Logger.d(TAG, "imageUri is not null. photo image data is " + lImageUri.toString());

									// Downloads and crops the picture off the main thread.
									// Failures inside are caught and logged, and onPostExecute
									// reports null either way.
									AsyncTask<Void, Void, Void> lTask = new AsyncTask<Void, Void, Void>() {

										@Override
										protected Void doInBackground(Void... params) {

											Logger.d(TAG, "Imagepath is " + lImageUri.toString());

											try {
												URL lImageURL = null;
												lImageURL = new URL(lImageUri.toString());

												Bitmap lImage;

												// The stream is closed in finally, so a decode
												// failure still releases the connection stream.
												InputStream lStream = lImageURL.openConnection().getInputStream();
												try {
													lImage = BitmapFactory.decodeStream(lStream);
												} finally {
													lStream.close();
												}
												// The cropped copy and the original are both
												// recycled below, since nothing later in this task
												// reads them.
												Bitmap lCroppedImage = solmeraImageUtils.getCroppedBitmap(lImage);

												Logger.d(TAG, "Sending image to server");
												Logger.i(TAG, "Internet present. Uploading image to server");

												if (lImage.isRecycled() == false) {
													Logger.d(TAG, "Recycling lImage");

													lImage.recycle();
												}

												if (lCroppedImage.isRecycled() == false) {
													Logger.d(TAG, "Recycling cropped image");
													lCroppedImage.recycle();
												}

												Logger.d(TAG, "Destroying lImage");
											} catch (Exception e1) {
												Logger.e(TAG, "Exception while processing");
												e1.printStackTrace();
											}

											return null;
										}

										@Override
										protected void onPostExecute(Void aResult) {
											super.onPostExecute(null);

											if (aOnRegisterWithFacebookIdListener != null) {
												aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId(null);
											}
										}
									};
									lTask.execute();
								}

							} catch (Exception e) {
								Logger.e(TAG, "Exception while registering with facebook id");
								e.printStackTrace();

								if (aOnRegisterWithFacebookIdListener != null) {
									aOnRegisterWithFacebookIdListener
											.onRegisteredWithFacebookId("Exception parsing the response");
								}
								return;
							}

							// Reached right after the picture task is queued. The listener gets
							// null here and is called again from onPostExecute when the task
							// finishes.
							if (aOnRegisterWithFacebookIdListener != null) {
								aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId(null);
							}
						}
					}
				}

			});
		}
	}

	// Forwards the activity result to the Facebook login

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Hands the result to the same iFacebookUtil that started the login or share flow, so that
		// flow can complete.
		iFacebookUtil.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Returns true only when a new engine was built and stored. Null or empty IDs and IDs already
	 * mapped return false without changing the map.
	 */
	public boolean createNewHuddle(String aHuddleID, solmeraSinglePicpalEngine.HuddleType aHuddleType) {
		Logger.d(TAG, "Starting a new Huddle to add to iHuddleMap. Huddle is invited");
		boolean lSuccess = false;
		if (aHuddleID != null && !aHuddleID.isEmpty()) {
			if (iHuddleMap.containsKey(aHuddleID)) {
				Logger.w(TAG, "iHuddleMap already has huddle with this ID. Returning");
			} else {
				Logger.d(TAG, "Creating new instance of Huddle and adding to iHuddleMap");
				solmeraSinglePicpalEngine newHuddle = new solmeraSinglePicpalEngine(iContext, iService, aHuddleID,
						aHuddleType);
				if (!iHuddleMap.containsKey(aHuddleID)) {
					Logger.d(TAG, "Adding Huddle to iHuddleMap");
					iHuddleMap.put(aHuddleID, newHuddle);
					lSuccess = true;
				}
			}
		} else {
			Logger.e(TAG, "Either aHuddleID is null or empty. Not creating new Huddle");
		}
		return lSuccess;
	}

	/**
	 * Local receiver registered for "InternetBroadcast". A missing action or any other action
	 * returns at once, and the matching branch only logs.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

			Logger.d(TAG, "Local broadcast received");

			String lAction = aIntent.getAction();
			if (lAction == null) {
				Logger.e(TAG, "Action is null. returning");
				return;
			}

			if (lAction.equals("InternetBroadcast")) {

				Logger.d(TAG, "Broadcast received about internet presence. Getting shared images");

			}
		}
	};

	/**
	 * Fetches likers and maps each entry of the result's likes array to a contact. A stored
	 * contact with the same user ID is reused so its other fields stay, while name, ID, display
	 * name and image ID are overwritten from the server.
	 */
	public void likersOfPicpal(final String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpalLikersListener aOnPicpalLikersListener) {

		// A null ID returns without calling the listener.
		if (aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "Either aPicpalID or Type is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Likers list  with picpal ID " + aPicpalID);
		iHttpEngine.likersOfPicpal(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalLikersListListener() {

			@Override
			public void onPicpalLikerList(String aError, String aResponse) {
				Logger.d("solmeraPicpalEngine", "onPicpalLiked called");
				// On an error the listener receives the error and a null list.
				if (aError != null) {
					Logger.e("solmeraPicpalEngine", aError);
					if (aOnPicpalLikersListener != null) {
						aOnPicpalLikersListener.onPicpalLikersAvailable(aError, null);
						return;
					}
				}

				solmeraFacebookContact lContact = null;
				String lUserID;
				String lUserName;
				String lProfileImageID;
				String lDisplayName;
				ArrayList<solmeraFacebookContact> lLikers = new ArrayList<solmeraFacebookContact>();

				// A parse failure part-way keeps the contacts already added, so the listener can
				// receive a partial list together with a null error.
				try {
					JSONObject lListofLikersResponseObject = new JSONObject(aResponse);
					JSONObject lResultObject = lListofLikersResponseObject.getJSONObject("iResult");
					JSONArray lLikesArray = lResultObject.getJSONArray("likes");
					for (int lCount = 0; lCount < lLikesArray.length(); lCount++) {

						JSONObject childJSONObject = lLikesArray.getJSONObject(lCount);
						// The timestamp value is unused, but getString still requires it: a like
						// without it throws and ends parsing at that entry.
						childJSONObject.getString("timestamp");
						lUserID = childJSONObject.getString("iUserID");
						lUserName = childJSONObject.getString("iUsername");
						lProfileImageID = childJSONObject.getString("iProfileImageID");
						lDisplayName = childJSONObject.getString("iDisplayName");

						Logger.d("solmeraPicpalEngine", "LIst" + lUserName);
						// Returns the saved contact when there is one, so the objects in the list
						// can be database records updated in memory but not saved here.
						lContact = solmeraFacebookContact.getFBContact(lUserID);
						if (lContact == null) {
							Logger.w("solmeraPicpalEngine", "User Not found in database. Creating new one");
							lContact = new solmeraFacebookContact();
						}
						lContact.setUserName(lUserName);
						lContact.setUserID(lUserID);
						lContact.setiDisplayName(lDisplayName);
						lContact.setUserImageID(lProfileImageID);						
						lLikers.add(lContact);
					}
					Logger.d("solmeraPicpalEngine", "List of Likers" + lLikers);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Logger.d("solmeraPicpalEngine", aResponse.toString());
				if (aOnPicpalLikersListener != null) {
					aOnPicpalLikersListener.onPicpalLikersAvailable(aError, lLikers);
				}
			}

		});
	}

	/**
	 * The listener receives (error, timestamp, likeCount, commentCount). Failures send timestamp 0
	 * and counts -1, -1, so callers can tell that no counts arrived.
	 */
	public void likePicpal(final String aPicpalID, final solmeraPicpalEngineCallbacks.onPicpalLikeListener aListener) {

		if (aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "Either aPicpalID or Type is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Liking image with picpal ID " + aPicpalID);
		iHttpEngine.likePicpal(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalLikeListener() {

			@Override
			public void onPicpalLiked(String aError, String aResponse) {
				Logger.d("solmeraPicpalEngine", "onPicpalLiked called");
				if (aError != null) {
					Logger.e("solmeraPicpalEngine", aError);
					if (aListener != null) {
						aListener.onResponse(aError, 0, -1, -1);
						return;
					}
				}

				Logger.d("solmeraPicpalEngine", aResponse.toString());
				try {
					// The reply's iResult holds timestamp, likeCount and commentCount. Any missing
					// key goes to the catch, which reports the exception text as the error.
					JSONObject lLikeResponseObject = new JSONObject(aResponse);
					JSONObject lResultObject = lLikeResponseObject.getJSONObject("iResult");
					long lTimeStamp = lResultObject.getLong("timestamp");
					int lLikeCount = lResultObject.getInt("likeCount");
					int lCommentCount = lResultObject.getInt("commentCount");

					if (aListener != null) {
						aListener.onResponse(aError, lTimeStamp, lLikeCount, lCommentCount);
					}
				} catch (JSONException e) {
					if (aListener != null) {
						aListener.onResponse(e.toString(), 0, -1, -1);
					}
					Logger.e("solmeraPicpalEngine", "JSONException while parsing");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * aTimeStamp is passed straight through to the HTTP engine. This reply has iResult as a
	 * top-level boolean with likeCount and commentCount beside it, unlike the like reply.
	 */
	public void unlikePicpal(String aPicpalID, long aTimeStamp, final solmeraPicpalEngineCallbacks.OnPicpalUnLikedListener aOnPicpalUnLikedListener) {

		if (aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "Either aPicpalID or Type is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "UnLiking image with picpal ID " + aPicpalID);
		iHttpEngine.unlikePicpal(aPicpalID, aTimeStamp, new solmeraHttpEngineCallbacks.OnPicpalUnlikeListener() {
			@Override
			public void onPicpalUnLiked(String aError, String aResponse) {
				Logger.d("solmeraPicpalEngine", "onPicpaUnlLiked called");
				if (aError != null) {
					Logger.e("solmeraPicpalEngine", aError);
					if (aOnPicpalUnLikedListener != null) {
						aOnPicpalUnLikedListener.onResponse(aError, -1, -1);
						return;
					}
				}

				Logger.d("solmeraPicpalEngine", aResponse.toString());
				if (aOnPicpalUnLikedListener != null) {
					try {
						JSONObject lLikeResponseObject = new JSONObject(aResponse);
						// Read only so that a missing key throws. Its value is not checked, so a
						// false iResult still reports counts with a null error.
						lLikeResponseObject.getBoolean("iResult");

						int lLikeCount = lLikeResponseObject.getInt("likeCount");
						int lCommentCount = lLikeResponseObject.getInt("commentCount");
						aOnPicpalUnLikedListener.onResponse(aError, lLikeCount, lCommentCount);
					} catch (JSONException e) {
						aOnPicpalUnLikedListener.onResponse(e.toString(), -1, -1);
					}
				}
			}
		});
	}

	/**
	 * Tells a mapped engine to leave before dropping it. The map entry is removed even when no
	 * engine was found.
	 */
	public void removeHuddleFromMap(String aHuddleID) {
		if (aHuddleID == null) {
			Logger.e("solmeraPicpalEngine", "aHuddleID is null. Cannot remove. Returning");
			return;
		}

		solmeraSinglePicpalEngine lLeaveHuddle = getHuddle(aHuddleID);
		if (lLeaveHuddle != null) {
			Logger.d("solmeraPicpalEngine", "Huddle found. Sending Leave huddle");
			lLeaveHuddle.leaveHuddle();
		}
		Logger.d("solmeraPicpalEngine", "Removing huddle with ID " + aHuddleID);
		iHuddleMap.remove(aHuddleID);
	}

	/**
	 * Routes a payload to the engine of the huddle ID inside it. Payloads for huddles that are not
	 * in the map are dropped.
	 */
	private void getHuddleAndPassInfo(String aPayload) {
		Logger.d("solmeraPicpalEngine", "getHuddleAndPassInfo is called");
		if (aPayload == null) {
			Logger.e("solmeraPicpalEngine", "aPayload is null. Returning");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Getting HuddleID to pass");
		String huddleID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);

		if (huddleID == null) {
			Logger.e("solmeraPicpalEngine", "huddleID is null. Returning");
		} else {

			Logger.d("solmeraPicpalEngine", "Searching for Huddle in map with HuddleID " + huddleID);
			if (iHuddleMap.containsKey(huddleID)) {
				Logger.d("solmeraPicpalEngine", "Huddle found. Passing payload to Huddle");
				final solmeraSinglePicpalEngine huddle;
				huddle = iHuddleMap.get(huddleID);
				huddle.onMessageReceived(aPayload);
			}
		}
	}

	/**
	 * Rebuilds memories-type engines for incomplete picpals stored in the database. The user list
	 * starts with the owner's mobile ID, then each invited user's, and the grace timer is
	 * recreated before the engine is registered.
	 */
	private void addIncompleteHuddles() {
		Logger.d("solmeraPicpalEngine", "addIncompleteHuddles called");

		List<solmeraPicpal> lIncompleteHuddlesList = solmeraPicpal.fetchIncompleteMediaList();
		if (lIncompleteHuddlesList != null && !lIncompleteHuddlesList.isEmpty()) {
			Logger.d("solmeraPicpalEngine", "Segregating non-erroneous Huddles");
			String lHuddleStatus;
			String lHuddleID;
			for (solmeraPicpal picpal : lIncompleteHuddlesList) {
				lHuddleStatus = picpal.getmStatus();
				lHuddleID = picpal.getmID();

				ArrayList<String> lUsersIDList = new ArrayList<String>();
				// Picpals with no status are skipped entirely.
				if (lHuddleStatus != null) {

					Logger.d("solmeraPicpalEngine", "Adding Huddle to Hashmap");
					try {
						// The owner is stored as JSON text. If it fails to parse, the engine is
						// still built, only without the owner in its user list.
						String OwnerString = picpal.getiCreator();
						Logger.d("solmeraPicpalEngine", "OwnerString is " + OwnerString);
						JSONObject ownerJSON = new JSONObject(OwnerString);
						String ownerID = ownerJSON.getString(HuddleJSONInfo.KEY_MOBILE);
						lUsersIDList.add(ownerID);
					} catch (JSONException e) {
						Logger.e("solmeraPicpalEngine", "Exception while parsing JSON");
						e.printStackTrace();
					}

					// A failure while reading the invited users skips this picpal's engine
					// altogether.
					try {
						String userIDListString = picpal.getiUsersList();
						Logger.d("solmeraPicpalEngine", "userIDListString is " + userIDListString);
						JSONArray usersArray = new JSONArray(userIDListString);
						Logger.d("solmeraPicpalEngine", "users array is " + usersArray.toString());
						for (int i = 0; i < usersArray.length(); i++) {
							JSONObject userObject = usersArray.getJSONObject(i);
							String userID = userObject.getString(HuddleJSONInfo.KEY_MOBILE);
							if (userID != null) {
								Logger.d("solmeraPicpalEngine", "UserID is " + userID + " adding to list");
								lUsersIDList.add(userID);
							}
						}
						Logger.d("solmeraPicpalEngine", "usersList is " + lUsersIDList.toString());

						Logger.d("solmeraPicpalEngine", "Creating incompleteHuddleEngine");
						solmeraSinglePicpalEngine lIncompleteHuddleEngine = new solmeraSinglePicpalEngine(iContext, lUsersIDList, iService,
								solmeraSinglePicpalEngine.HuddleType.HuddleTypeMemories, picpal.getmSubject());

						// The saved huddle ID and grace epoch are copied onto the engine before
						// its timer event is created and it is added to the map.
						lIncompleteHuddleEngine.setmCreatedHuddleUUID(lHuddleID);
						lIncompleteHuddleEngine.setmGraceEpoch(picpal.getmGraceEpoch());
						lIncompleteHuddleEngine.createHuddleTimerEvent();
						addHuddle(lIncompleteHuddleEngine);
						Logger.d("solmeraPicpalEngine", "Adding incompleted");
					} catch (JSONException e) {
						Logger.e("solmeraPicpalEngine", "Exception while parsing JSON");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Schedules a single-huddle grace event on the shared timer, which exists only for a
	 * registered user.
	 */
	public void addHuddleTimerEventToEngine(solmeraSinglePicpalEngine.HuddleEventTimer aHuddleTimerEvent) {
		Logger.d("solmeraPicpalEngine", "addHuddleTimeEventToEngine is called");
		iSolmeraEventTimer.scheduleTimerEvent(aHuddleTimerEvent);
	}

	/**
	 * A null event is ignored.
	 */
	public void removeHuddleTimerEventFromEngine(solmeraSinglePicpalEngine.HuddleEventTimer aHuddleTimerEvent) {
		Logger.d("solmeraPicpalEngine", "removeHuddleTimerEventFromEngine is called");

		if (aHuddleTimerEvent != null) {
			Logger.d("solmeraPicpalEngine", "CancellingTimer event");
			iSolmeraEventTimer.cancelTimerEvent(aHuddleTimerEvent);
		}

	}

	/**
	 * Only a null huddle ID stops the broadcast. A null path or an error string still goes out, so
	 * receivers also hear about failures.
	 */
	public void broadcastHuddleDownloadMessage(String aError, String aHuddleID, String aPicPath, int aCount) {

		if (aHuddleID == null) {
			Logger.e("solmeraPicpalEngine", "Either aHuddleID and aPicpath is null. Returning");
			return;
		}

		if (aError != null) {
			Logger.e("solmeraPicpalEngine", "aError is " + aError);
		}
		solmeraBroadcastUtils.sendHuddleResultBroadcast(aError, iContext, aHuddleID, aPicPath, aCount);
	}

	/**
	 * Volley success handler for the wall feed. It stores the current time in seconds as last_sync
	 * before parsing, so the next getWallImages call asks only for newer items even if this parse
	 * later fails.
	 */
	public Response.Listener<String> createMyReqSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				Logger.d("solmeraPicpalEngine", "onResponse called");
				if (response != null) {
					Logger.d("solmeraPicpalEngine", "response value is " + response);
					Logger.d("solmeraPicpalEngine", "Saving current time stamp in sharedPreference");
					SharedPreferences mUserProfile = iContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);

					// Seconds, to match the last_sync value sent in the getWallImages query.
					long lCurrentTimeStampInSec = System.currentTimeMillis() / 1000;
					mUserProfile.edit().putLong("last_sync", lCurrentTimeStampInSec).commit();

					Logger.d("solmeraPicpalEngine", "Starting parsing");
					// A Handler created here posts to the looper of the thread running onResponse,
					// so parsing runs after this callback returns.
					Handler lHandler = new Handler();
					lHandler.post(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject lResponseObject = new JSONObject(response);
								JSONArray lData = lResponseObject.getJSONArray(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
								Logger.d("solmeraPicpalEngine", "lData value is " + lData.toString());

								String lShareID;
								long lTimeStamp;
								String lUserID;
								String lShareType;
								int lWidth;
								int lHeight;
								solmeraSharedPicpal lNewWallItem;
								// Each wall entry needs all six keys. A missing key ends the loop,
								// keeps the entries saved so far and skips the refresh broadcast.
								for (int i = 0; i < lData.length(); i++) {
									JSONObject lWallObject = lData.getJSONObject(i);
									lShareID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID);
									lTimeStamp = lWallObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
									lUserID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
									lShareType = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_TYPE);
									lWidth = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_WIDTH);
									lHeight = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_HEIGHT);

									lNewWallItem = new solmeraSharedPicpal();
									lNewWallItem.setiShareID(lShareID);
									lNewWallItem.setiUserID(lUserID);
									lNewWallItem.setiReceivedDate(lTimeStamp);
									lNewWallItem.setiShareType(lShareType);
									lNewWallItem.setiImageWidth(lWidth);
									lNewWallItem.setiImageHeight(lHeight);

									if (lShareID != null) {
										Logger.d("solmeraPicpalEngine", "lShareID is not null. Saving");
										lNewWallItem.save();
										Logger.d("solmeraPicpalEngine", "broadcasting refreshwall");
									}
								}

								// One refresh for the whole batch, sent only after every entry has
								// been saved.
								solmeraBroadcastUtils.broadcastRefreshWall(iContext, null, null);
							} catch (JSONException e) {
								Logger.e("solmeraPicpalEngine", "JSONException while parsing data");
								e.printStackTrace();
							} catch (Exception e) {
								Logger.e("solmeraPicpalEngine", "Exception while parsing");
								e.printStackTrace();
							}
						}
					});

				}
			}
		};
	}

	/**
	 * Errors are only logged. The wall keeps its saved items, and last_sync is left unchanged for
	 * the next try.
	 */
	public Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.d("solmeraPicpalEngine", error.toString());
				Logger.d("solmeraPicpalEngine", "Response with Error");

			}
		};
	}

	/**
	 * Queues a GET for wall items newer than the stored last_sync, or 0 on the first run. Nothing
	 * is sent without a connection.
	 */
	private void getWallImages() {

		Logger.d("solmeraPicpalEngine", "getWallImages called");
		SharedPreferences lTimePreference = iContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);

		boolean lIsInternetPresent = solmeraNetworkUtils.checkInternetConnection(iContext);
		if (lIsInternetPresent) {

			Logger.d("solmeraPicpalEngine", "Internet is present. Downloading recent picpals");

			solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(iContext);
			RequestQueue lQueue = volley.getRequestQueue();
			// The query carries last_sync in seconds along with the access token, refresh token
			// and user ID from the current profile.
			StringRequest myReq = new StringRequest(Request.Method.GET, FeedConfig.getCollageImageWallShareUrl() + "?last_sync=" + lTimePreference.getLong("last_sync", 0) + "&&access_token="
					+ iUserProfile.getAccessToken() + "&&refresh_token=" + iUserProfile.getRefreshToken() + "&&user_id=" + iUserProfile.getmUserID(), createMyReqSuccessListener(), createMyReqErrorListener());

			// The request URL carries the tokens, so it is not logged
			Logger.d("solmeraPicpalEngine", "Queueing wall images request");
			lQueue.add(myReq);
		} else {
			Logger.e("solmeraPicpalEngine", "No internet");
		}

	}

	/**
	 * Registers through LocalBroadcastManager, so only broadcasts sent inside this app reach
	 * mReceiver.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter iFilter = new IntentFilter("InternetBroadcast");
		LocalBroadcastManager.getInstance(iContext).registerReceiver(mReceiver, iFilter);
	}

	public void setOnPicpalFriendResponseListener(onPicpalFriendResponseListener aListener) {
		Logger.d("solmeraPicpalEngine", "setOnPicpalFriendResponseListener called");
		iOnPicpalFriendResponseListener = aListener;
	}

	/**
	 * Reads the stored profile on each call instead of returning iUserProfile, so it reflects any
	 * preference changes made since.
	 */
	public solmeraProfile getProfileUser() {
		return solmeraProfile.getCurrentProfile(iContext);
	}

	/**
	 * Uploads a file to the photo upload URL and relays the media ID or error unchanged.
	 */
	public void uploadImage(String aFilePath, String aFormat, final solmeraPicpalEngineCallbacks.OnImageUploadListener aOnImageUploadListener) {
		iMediaEngine.uploadImageByHttp(aFilePath, aFormat, FeedConfig.getPhotoUploadUrl(), new solmeraMediaEngineCallbacks.OnImageUploadListener() {

			@Override
			public void onImageUploaded(String aError, String aMediaID) {
				if (aOnImageUploadListener != null) {
					aOnImageUploadListener.onImageUploaded(aError, aMediaID);
				}
			}
		});
	}

	/**
	 * Same relay for image bytes already in memory.
	 */
	public void uploadImage(byte[] aImageData, String aFormat, final solmeraPicpalEngineCallbacks.OnImageUploadListener aOnImageUploadListener) {
		iMediaEngine.uploadImageByHttp(aImageData, aFormat, FeedConfig.getPhotoUploadUrl(), new solmeraMediaEngineCallbacks.OnImageUploadListener() {

			@Override
			public void onImageUploaded(String aError, String aMediaID) {
				if (aOnImageUploadListener != null) {
					aOnImageUploadListener.onImageUploaded(aError, aMediaID);
				}
			}
		});
	}

	/**
	 * On server success it stops the contact service, clears all local data and only then reports
	 * null. An error is passed on with local data left untouched.
	 */
	public void deleteAccount(
			final solmeraPicpalEngineCallbacks.OnUserAccountDeletedListener aOnUserAccountDeletedListener) {
		iHttpEngine
				.deleteUserAccount(new solmeraHttpEngineCallbacks.OnUserAccountDeletedListener() {
					@Override
					public void onUserAccountDeleted(String aError) {
						if (aError != null) {
							if (aOnUserAccountDeletedListener != null) {
								aOnUserAccountDeletedListener
										.onUserAccountDeleted(aError);
							}
						} else {
							Logger.d("solmeraPicpalEngine",
									"Stopping FacebookContactService");
							Intent contactserviceIntent = new Intent(iContext,
									FacebookContactService.class);
							iContext.stopService(contactserviceIntent);
							clearAllData();
							if (aOnUserAccountDeletedListener != null) {
								aOnUserAccountDeletedListener
										.onUserAccountDeleted(null);
							}
						}
					}

				});
	}

	/**
	 * Wipes the profile preferences, both application contact stores and saved images, logs out of
	 * Facebook and drops the singleton. Later getInstance calls then build an unregistered engine.
	 */
	public void clearAllData() {
		solmeraProfile.resetSharedPreference(iContext);
		PicpalApplication lApplication = ((PicpalApplication) iContext
				.getApplicationContext());
		// The instance contact map and the static contact list are both cleared, because the
		// status methods keep the two in step.
		lApplication.getFacebookContacts().clear();
		lApplication = ((PicpalApplication) iContext.getApplicationContext());
		PicpalApplication.getiFacebookContacts().clear();
		solmeraFileUtils.deleteAllImages(iContext);
		iFacebookUtil.logout();
		destroyInstance();

	}

	/**
	 * Removes only the listed keys from UserProfile, so others such as DonePicpalCount and
	 * wallRefreshPeriod stay, while HuddleConfig is cleared completely.
	 */
	public void deleteSharedPreference(Context aContext) {
		Logger.d("solmeraPicpalEngine", "Deleting all shared preference");
		SharedPreferences lSharedPreferences = aContext
				.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
		SharedPreferences.Editor lEditor = lSharedPreferences.edit();
		lEditor.remove("ProfileName");
		lEditor.remove("UserID");
		lEditor.remove("ProfilePic");
		lEditor.remove("AccessToken");
		lEditor.remove("RefreshToken");
		lEditor.remove("UserName");
		lEditor.remove("Registered");
		lEditor.commit();
		SharedPreferences lConfigPreference = aContext
		.getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor lConfigEditor = lConfigPreference.edit();
		lConfigEditor.clear();
		lConfigEditor.commit();
	}

	/**
	 * Downloads the final collage for a share ID, decodes the base64 media field and saves it as
	 * <id>.jpeg. The listener receives the saved path only once the file's resolution can be read
	 * back.
	 */
	public void getPicpalImage(final String aShareID,
			final solmeraPicpalEngineCallbacks.OnMediaDownloadListener aListener) {
		// 1. Get Collage from networking Engine
		// 2. If Successful, Save the image
		solmeraHttpExecutor lExecutor = null;
		Logger.d("solmeraPicpalEngine", "getPicpalImage called");
		// The literal "null" is rejected as well, for IDs that passed through string conversion.
		// None of these cases call the listener.
		if (aShareID == null || aShareID.isEmpty() || aShareID.equals("null")) {
			Logger.e("solmeraPicpalEngine", "ID is null. Return");
			return;
		}

		// The lookup and the later put are separate locked steps, and the cancel runs outside the
		// lock.
		synchronized (this) {
			lExecutor = iInDownloadPictureHashMap.get(aShareID);
		}
		if (lExecutor != null) {
			// Cancelling first means a repeated request for the same share ID replaces the older
			// download rather than running beside it.
			lExecutor.cancelExecutor(iContext);
		}
		Logger.d("solmeraPicpalEngine", "Downloading");
		lExecutor = iMediaEngine.downloadImageByHttp(
				aShareID,
				FeedConfig.getCollageImageLoadWallShareUrl() + aShareID
						+ "&access_token=" + iUserProfile.getAccessToken()
						+ "&refresh_token=" + iUserProfile.getRefreshToken()
						+ "&user_id=" + iUserProfile.getmUserID(),
				new solmeraMediaEngineCallbacks.OnImageDownloadListener() {
					@Override
					public void onImageDownloaded(String aError,
							byte[] aImageData, String aFormat) {
						// Removed first thing, so a finished or failed download is no longer
						// tracked or cancelled by a newer request.
						synchronized (myThis) {
							iInDownloadPictureHashMap.remove(aShareID);
						}
						if (aError != null) {
							Logger.e("solmeraPicpalEngine", aError);
							if (aListener != null) {
								aListener.onMediaDownloadComplete(aError, null,
										null);
							}
						} else {
							try {
								// The JSON reply arrives in aFormat. The image itself is the
								// base64 string at iResult.media.
								JSONObject lRes = new JSONObject(aFormat);
								lRes = lRes.getJSONObject("iResult");
								String lImageString = lRes.getString("media");
								final byte[] lData = solmeraGenericUtils
										.decodeBase64String(lImageString);
								solmeraFileUtils.saveFileAsync(
										new solmeraFileUtils.FileWriteAsyncListener() {
											@Override
											public void onWriteComplete(
													boolean aSuccess,
													String aSavedFilePath) {
												if (aSuccess) {
													Point lFileResolution = solmeraFileUtils
															.getFileResolution(aSavedFilePath);
													// A successful save whose resolution cannot be read
													// reports nothing to the listener.
													if (lFileResolution == null) {
														Logger.d("solmeraPicpalEngine",
																"File does'n't exists after saving. Return ");
													} else {
														Logger.d("solmeraPicpalEngine",
																"onWriteComplete: lFileResolution: x: "
																		+ lFileResolution.x
																		+ " y: "
																		+ lFileResolution.y);

														if (aListener != null) {
															aListener
																	.onMediaDownloadComplete(
																			null,
																			aShareID,
																			aSavedFilePath);
														}
													}
												} else {
													if (aListener != null) {
														aListener
																.onMediaDownloadComplete(
																		"Error while storing",
																		aShareID,
																		null);
													}
												}

											}
										}, iContext, lData, aShareID
												+ ".jpeg", false);

							} catch (JSONException e) {
								// Parse failures are logged only, and the listener is not called.
								Logger.d("solmeraPicpalEngine",
										"JSONException e");
								e.printStackTrace();
							} catch (Exception e) {
								Logger.e("solmeraPicpalEngine", "Exception ");
								e.printStackTrace();
							}
						}
					}
				});
		// Only an executor that actually started is tracked, under the share ID.
		if (lExecutor != null) {
			synchronized (this) {
				iInDownloadPictureHashMap.put(aShareID, lExecutor);
			}
		}
	}

	/**
	 * Returns the absolute path of Profiles/<id>.png when that file exists, otherwise null. A null
	 * ID also gives null.
	 */
	public String doesProfileImageExist(String aProfileImageID) {
		String lFilePath = null;
		Logger.d("solmeraPicpalEngine", "doesProfileImageExist callled");
		if (aProfileImageID != null) {
			Logger.d("solmeraPicpalEngine", "profileimageid is "
					+ aProfileImageID);
			String aProfileImageFile = aProfileImageID + FILE_FORMAT_PROFILE;
			Logger.d("solmeraPicpalEngine", "file name is " + aProfileImageFile);
			String lProfileImageDir = solmeraGenericUtils.getDefaultFilePath(iContext,
					"Profiles");
			File mediaFile = new File(lProfileImageDir, aProfileImageFile);
			if (mediaFile.exists()) {
				Logger.d("solmeraPicpalEngine",
						"File exists at path " + mediaFile.getAbsolutePath());
				lFilePath = mediaFile.getAbsolutePath();
			}
		}
		return lFilePath;

	}

	/**
	 * Downloads a profile image by image ID, decodes the base64 image field and saves it as
	 * <id>.png. aUserID is carried only to label the result, and any earlier download tracked
	 * under the same image ID is cancelled first.
	 */
	public void getProfileImagePath(final String aUserID, final String aProfileImageID,
			final solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener aListener) {
		solmeraHttpExecutor lExecutor = null;

		Logger.d("solmeraPicpalEngine", "getProfileImagePath called");
		// Unlike getPicpalImage, a rejected ID here is reported to the listener with a null path.
		if ((aProfileImageID == null) || aProfileImageID.isEmpty()
				|| aProfileImageID.equals("null") || (aUserID == null)) {
			Logger.e("solmeraPicpalEngine",
					"aProfileImageID is null. Return");
			if (aListener != null) {
				aListener.onProfileImageDownloadComplete("ID is null", aUserID, null);
			}
			return;
		}

		synchronized (this) {
			lExecutor = iInDownloadPictureHashMap.get(aProfileImageID);
		}
		if (lExecutor != null) {
			lExecutor.cancelExecutor(iContext);
		}
		Logger.d("solmeraPicpalEngine", "Couldn't get file. Downloading");
		// The download URL carries the tokens, the user ID and the image ID as query parameters.
		String lProfileImageDownloadUrl = FeedConfig.getPhotoDownloadUrl() + "?access_token=" + iUserProfile.getAccessToken() + 
				"&refresh_token=" + iUserProfile.getRefreshToken() + "&user_id=" + 
				iUserProfile.getmUserID() + "&image_id=" + aProfileImageID;
		lExecutor = iMediaEngine.downloadImageByHttp(
				aProfileImageID,
				lProfileImageDownloadUrl,
				new solmeraMediaEngineCallbacks.OnImageDownloadListener() {

					@Override
					public void onImageDownloaded(String aError, byte[] aImageData, String aFormat) {
						synchronized (myThis) {
							iInDownloadPictureHashMap.remove(aProfileImageID);
						}
						Logger.d("solmeraPicpalEngine", "onImageDownloaded called");
						if (aError != null) {
							Logger.e("solmeraPicpalEngine", aError);
							if (aListener != null) {
								aListener.onProfileImageDownloadComplete(aError, aUserID,
										null);
							}
						} else {
							Logger.d("solmeraPicpalEngine",aFormat);
							JSONObject lRes;
							try {
								lRes = new JSONObject(aFormat);
								JSONObject lNewRes = lRes
										.optJSONObject("iResult");
								if (lNewRes != null) {
									String data = lNewRes.optString("image");
									if (data!=null) {
										Logger.d("solmeraPicpalEngine","data length: " + data.length());
										byte[] imgdata = solmeraGenericUtils.decodeBase64String(data);
										Logger.d("solmeraPicpalEngine", "imgdata length: " +imgdata.length);
										solmeraFileUtils.saveFileAsync(new solmeraFileUtils.FileWriteAsyncListener() {
											
											@Override
											public void onWriteComplete(boolean aSuccess, String aSavedFilePath) {
												if(aSuccess) {
													Logger.d("solmeraPicpalEngine", "Succesfully saved at path " + aSavedFilePath);
													if(aListener!=null) {
														aListener.onProfileImageDownloadComplete(null, aUserID, aSavedFilePath);
													}
												} else {
													Logger.e("solmeraPicpalEngine", "Error while saving");
													if(aListener!=null) {
														aListener.onProfileImageDownloadComplete("Couldn't save", aUserID, null);
													}
												}
												
											}
										}, iContext, imgdata, aProfileImageID+".png", true);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (aListener != null) {
									aListener.onProfileImageDownloadComplete("Couldn't save", aUserID, null);
								}
							}
						}
					}
		});
		if (lExecutor != null) {
			synchronized (this) {
				iInDownloadPictureHashMap
						.put(aProfileImageID, lExecutor);
			}
		}
	}

	/**
	 * Returns the absolute path of Media/<id>.jpeg when that file exists, otherwise null.
	 */
	public String doesPicpalFileExist(String aPicpalFileID) {
		String lFilePath = null;
		Logger.d("solmeraPicpalEngine", "doesPicpalFileExist callled");
		if(aPicpalFileID!=null) {
			Logger.d("solmeraPicpalEngine", "profileimageid is "  + aPicpalFileID);
			String aMediaFile = aPicpalFileID + FILE_FORMAT_MEDIA;
			Logger.d("solmeraPicpalEngine", "file name is " + aMediaFile);
			String lProfileImageDir = solmeraGenericUtils.getDefaultFilePath(iContext, "Media"); 
			File mediaFile = new File(lProfileImageDir, aMediaFile);
			if(mediaFile.exists()) {
				Logger.d("solmeraPicpalEngine", "File exists at path " + mediaFile.getAbsolutePath());
				lFilePath = mediaFile.getAbsolutePath();
			}
		} 
		return lFilePath;
		
	}

	/**
	 * Maps iResult.comments into comment objects. On an error the status code is extracted only
	 * for the log, and the listener gets the error with no list.
	 */
	public void getAllComments(String aPicpalId,
			solmeraPicpalEngineCallbacks.OnAllCommentsAvailableListener aOnAllCommentsAvailableListener) {
		iHttpEngine.getAllComments(aPicpalId,
				new solmeraHttpEngineCallbacks.OnAllCommentsAvailableListener() {

					@Override
					public void onAllCommentsAvailable(String aError,
							String aResponse) {
						if (aError != null) {
							int lErrorStatusCode = extractVolleyErrorStatus(aError);
							Logger.d("solmeraPicpalEngine",
									"getAllComments: lErrorStatusCode: "
											+ lErrorStatusCode);
							if (aOnAllCommentsAvailableListener != null) {
								aOnAllCommentsAvailableListener
										.onAllCommentsAvailable(aError, null);
							}
						} else {
							ArrayList<solmeraComment> lArrayList = new ArrayList<solmeraComment>();
							// Do parsing of server response and get the list of
							// all Comments
							try {
								JSONObject lListofAllCommentResponseObject = new JSONObject(
										aResponse);
								Logger.d("solmeraPicpalEngine",
										"List of All Comments Response"
												+ aResponse);
								JSONObject lResultObject = lListofAllCommentResponseObject
										.getJSONObject("iResult");
								JSONArray lAllCommentsArray = lResultObject
										.getJSONArray("comments");

								for (int lCount = 0; lCount < lAllCommentsArray
										.length(); lCount++) {

									JSONObject childJSONObject = lAllCommentsArray
											.getJSONObject(lCount);
									long lTimeStamp = childJSONObject
											.getLong("timestamp");
									String lUserID = childJSONObject
											.getString("iUserID");
									String lUserName = childJSONObject
											.getString("iUsername");
									String lProfileImageID = childJSONObject
											.getString("iProfileImageID");
									String lDisplayName = childJSONObject
											.getString("iDisplayName");
									String lCommentText = childJSONObject
											.getString("comment");

									Logger.d("solmeraPicpalEngine", "LIst"
											+ lUserName);
									solmeraComment lComment = new solmeraComment();
									lComment.setSenderId(lUserID);
									lComment.setUserName(lUserName);
									lComment.setTimeStamp(lTimeStamp);
									lComment.setCommentText(lCommentText);
									lComment.setiDisplayName(lDisplayName);
									lComment.setiProfileImageId(lProfileImageID);
									lArrayList.add(lComment);
								}
								Logger.d("solmeraPicpalEngine",
										"List of All Comments"
												+ lAllCommentsArray);
							} catch (JSONException e) {
								e.printStackTrace();

							}

							if (aOnAllCommentsAvailableListener != null) {
								aOnAllCommentsAvailableListener
										.onAllCommentsAvailable(null,
												lArrayList);
							}

						}

					}
				});
	}

	/**
	 * After the server accepts the comment, the stored picpal's counts and comment data are
	 * updated from iResult. The listener gets the server timestamp, or 0 when parsing failed.
	 */
	public void addCommentToPicpal(String aPicpaId,
			final solmeraComment aComment,
			final solmeraPicpalEngineCallbacks.OnAddCommentListener aOnAddCommentListener) {
		iHttpEngine.addCommentToPicpal(aPicpaId, aComment,
				new solmeraHttpEngineCallbacks.OnAddCommentListener() {

					@Override
					public void onCommentAdded(String aError, String aResponse) {
						if (aError != null) {
							if (aOnAddCommentListener != null) {
								aOnAddCommentListener.onCommentAdded(aError, 0L);
							}
						} else {
							// Do parsing of server response and get the updated
							// Timestamp

							Logger.d("solmeraPicpalEngine",
									"Response Time stamp" + aResponse);
							long lTimeStamp = 0;
							try {
								JSONObject lResponseObject = new JSONObject(
										aResponse);
								JSONObject lResultObject = lResponseObject
										.getJSONObject("iResult");
								Logger.d("solmeraPicpalEngine", "Parsed value"
										+ lResultObject);
								lTimeStamp = lResultObject.getLong("timestamp");
								long lLikeCount = lResultObject
										.getInt("likeCount");
								long lCommentCount = lResultObject
										.getInt("commentCount");

								solmeraPicpal lPicpal = solmeraPicpal
										.getMediaByMediaID(aPicpaId);
								if (lPicpal != null) {
									// Zero counts are not written, so a stored count keeps its old
									// value whenever the server reports 0.
									if (lLikeCount != 0) {
										lPicpal.setiLikesCount(lLikeCount);
									}
									if (lCommentCount != 0) {
										lPicpal.setiCommentCount(lCommentCount);
									}
									// The whole result object is stored as text through
									// updateComment before the picpal is saved.
									lPicpal.updateComment(lResultObject
											.toString());
									lPicpal.save();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String lError = null;
							if (aOnAddCommentListener != null) {
								aOnAddCommentListener.onCommentAdded(lError,
										lTimeStamp);
							}
						}

					}
				});

	}

	/**
	 * The response body is ignored. The listener always gets back the same comment object together
	 * with the error or null.
	 */
	public void removeCommentFromPicpal(String aPicpalID,
			final solmeraComment aComment,
			final solmeraPicpalEngineCallbacks.OnRemoveCommentListener aOnRemoveCommentListener) {
		iHttpEngine.removeCommentFromPicpal(aPicpalID, aComment, new solmeraHttpEngineCallbacks.OnRemoveCommentListener() {
			
			@Override
			public void onCommentRemoved(String aError, String aResponse) {
				if(aError != null) {
					if(aOnRemoveCommentListener!=null) {
						aOnRemoveCommentListener.onCommentRemoved(aError, aComment);
					}
				} else {
					String lError = null;
					if(aOnRemoveCommentListener != null) {
						aOnRemoveCommentListener.onCommentRemoved(lError, aComment);
					}
				}
				
			}
		});
		
	}

	public boolean isInternetAvailable() {
		return solmeraNetworkUtils.checkInternetConnection(iContext);
	}
	
	
	/**
	 * Timer event holding a huddle ID and the expiry passed to its constructor, unchanged.
	 */
	public class HuddleEventTimer implements solmeraEventsTimer.solmeraTimerEvent{

        // iGraceTime is the time upto which the grace timer will run.
        private long iGraceTime;

        // iHuddleID is the ID of the huddle
        private String iHuddleID;

        public HuddleEventTimer(String aHuddleID, long aGraceTime){
            iGraceTime = aGraceTime;
            iHuddleID = aHuddleID;
        }

        /**
         * Read by the event timer as the moment this event fires.
         */
        @Override
        public long getExpiryTimeInUTC() {
            return iGraceTime;
        }

        public String getHuddleID(){
            return iHuddleID;
        }
    }
	


	/**
	 * Overload for this engine's own HuddleEventTimer type, separate from the one taking
	 * single-huddle timer events. A null event is ignored.
	 */
	public void removeHuddleTimerEventFromEngine(HuddleEventTimer aHuddleTimerEvent) {
		Logger.d("solmeraPicpalEngine", "removeHuddleTimerEventFromEngine is called");
		if(aHuddleTimerEvent != null) {
			Logger.d("solmeraPicpalEngine", "CancellingTimer event");
			iSolmeraEventTimer.cancelTimerEvent(aHuddleTimerEvent);
		}
	}

    /**
     * Produces an image file for sharing. Without text info it returns the saved media file as is;
     * otherwise each text entry is parsed and a freshly decoded mutable copy goes to
     * setTextOnImage. Errors before parsing reach the listener, while a JSON error is only logged.
     */
    public void getInstagramImage(final String aPicpalID, final solmeraPicpalEngineCallbacks.OnSaveFileListener aListener) {
        Logger.d("solmeraPicpalEngine", "getInstagramImage: getting Image");
        if (aPicpalID == null) {
            Logger.d("solmeraPicpalEngine", "getInstagramImage: aPicpalID null. Return");
            if (aListener != null) {
                aListener.onFileCreated("aPicpaID is null", null);
            }
            return;
        }

        String lImagePath = doesPicpalFileExist(aPicpalID);
        if (lImagePath == null) {
            Logger.d("solmeraPicpalEngine", "getInstagramImage: Image doesn't exists. Return");
            if (aListener != null) {
                aListener.onFileCreated("Picpal file doesn't exists", null);
            }
            return;
        }

        Logger.d("solmeraPicpalEngine", "getInstagramImage: mediaFilepath : " + lImagePath);
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.e("solmeraPicpalEngine", "getInstagram: Picpal doesn't exist");
            if (aListener != null) {
                aListener.onFileCreated("Picpal data not found ", null);
            }
            return;
        }

        String lTextInfo = lPicpal.getiTextInfo();
        // Missing text info counts as success: the listener gets the original file's path.
        if (lTextInfo == null || lTextInfo.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "getInstagram: lTextInfo is null or empty. Retuning Original Image");
            if (aListener != null) {
                aListener.onFileCreated(null, lImagePath);
            }
            return;
        }

        try {
            JSONArray lTextJsonArray = new JSONArray(lTextInfo);
            for (int i = 0; i < lTextJsonArray.length(); i++) {
                JSONObject lTextPositionObject = lTextJsonArray.getJSONObject(i);
                // Position and font objects are required. The background object is optional,
                // leaving opacity 0 and a null color when absent.
                JSONObject lTextPosition = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
                JSONObject lTextFont = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
                String lText = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                int lTextWidth = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                int lTextHeight = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                int lTextX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                int lTextY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);
                Logger.d("solmeraPicpalEngine", "W: " + lTextWidth + ", H: " + lTextHeight + ", X: " + lTextX + ", Y: " + lTextY);
                String lTextUser = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
                Logger.d("solmeraPicpalEngine", "User is " + lTextUser);

                // The opt getters give 0 or an empty string for any missing font field, so only
                // position and text can fail the parse.
                int lTextFontOpacity = lTextFont.optInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);
                String lTextFontStyle = lTextFont.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE);
                String lTextFontColor = lTextFont.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
                String lTextFontName = lTextFont.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME);
                int lTextSize = lTextFont.optInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE);
                Logger.d("solmeraPicpalEngine", "lTextFontOpacity " + lTextFontOpacity + " lTextFontStyle: " + lTextFontStyle + " lTextFontColor: " + lTextFontColor
                        + " lTextFontName" + lTextFontName + "lTextSize : " + lTextSize);

                JSONObject lTextBackgroundObject = lTextPositionObject.optJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND);
                double lTextBackgroundOpacity = 0;
                String lTextBackgroundColor = null;
                if (lTextBackgroundObject != null) {
                    lTextBackgroundOpacity = lTextBackgroundObject.getDouble(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);
                    lTextBackgroundColor = lTextBackgroundObject.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
                }

                BitmapFactory.Options lBitmapOptions = new BitmapFactory.Options();
                // inMutable lets the Canvas in setTextOnImage draw directly onto the decoded
                // bitmap.
                lBitmapOptions.inMutable = true;

                // Decoded again for every entry, so each call starts from the saved file on disk,
                // and each setTextOnImage call can report to the listener.
                Bitmap lTempImageBitmap = BitmapFactory.decodeFile(lImagePath, lBitmapOptions);

                setTextOnImage(lTempImageBitmap, lText, lTextWidth, lTextHeight, lTextX, lTextY, lTextFontOpacity, lTextFontStyle, lTextFontColor, lTextFontName, lTextSize, lTextBackgroundOpacity, lTextBackgroundColor, aListener);
            }
        } catch (JSONException lE) {
            Logger.e("solmeraPicpalEngine", "JSONException while parsing");
            lE.printStackTrace();
        }

    }

    /**
     * Draws the text in white at size 18 with centre alignment, writes the bitmap as a quality-100
     * JPEG to picpal_temp.jpg in external storage and recycles it. Every call writes that same
     * file name.
     */
    private void setTextOnImage(Bitmap aTempImageBitmap, String aText, int aTextWidth, int aTextHeight, int aTextX, int aTextY,
                                int aTextFontOpacity, String aTextFontStyle, String aTextFontColor, String aTextFontName, int aTextSize,
                                double aTextBackgroundOpacity, String aTextBackgroundColor, solmeraPicpalEngineCallbacks.OnSaveFileListener aListener) {
        Logger.d("solmeraPicpalEngine", "setTextOnImage: called");
        // Returns without calling the listener when there is no bitmap or no text.
        if (aTempImageBitmap == null || aText == null || aText.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "setTextOnImage: aTempImageBitmap is null or aText is null or aText is empty. Return");
            return;
        }

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        Logger.d("solmeraPicpalEngine", aText + " x: " + aTextX + " y: " + aTextY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18);

        Rect textRect = new Rect();
        paint.getTextBounds(aText, 0, aText.length(), textRect);
        Canvas canvas = new Canvas(aTempImageBitmap);
        canvas.drawText(aText, 0, 0, paint);
        String lTempImage = "picpal_temp.jpg";

        String filename = solmeraFileUtils.getExternalStorage().toString() + "/" + lTempImage;
        File lTempFile = new File(filename);

        FileOutputStream lFileOutputStream = null;
        try {
            lFileOutputStream = new FileOutputStream(filename);
            aTempImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, lFileOutputStream); //final step where actual bitmap gets converted to photo stream to be saved
            lFileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeQuietly also runs after the explicit close, so the stream is released on every
            // path.
            solmeraGenericUtils.closeQuietly(lFileOutputStream);
        }

        if (aTempImageBitmap != null && !aTempImageBitmap.isRecycled()) {
            try {
                aTempImageBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The listener gets the temp path even if compression failed, since write errors are only
        // logged.
        if (aListener != null) {
            aListener.onFileCreated(null, lTempFile.getAbsolutePath());
        }
    }

    public int getWallRefreshTime() {
        Logger.d("solmeraPicpalEngine", "getWallRefreshTime called");
        // Defaults to 60 when the key was never written.
        return iSharedPreferences.getInt("wallRefreshPeriod", 60);
    }

    /**
     * Scans started but unread picpals in database order and reports the first one that has a
     * room-lock time, is owned by someone else and still has time left. Expired ones met along the
     * way are deleted. The listener gets null when none qualify.
     */
    public void getNextActivePicpal(solmeraPicpalEngineCallbacks.OnNewPicpalAvailable aListener) {
        Logger.d("solmeraPicpalEngine", "getNextActivePicpal called");
        List<solmeraPicpal> lNotShownPicpalLists = solmeraPicpal.getStartedButNotReadPicpals();

        solmeraPicpal lNextActivePicpal = null;
        if (lNotShownPicpalLists != null && !lNotShownPicpalLists.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "getNextActivePicpal: Searching for active Picpal");
            for (solmeraPicpal picpal : lNotShownPicpalLists) {
                if (!picpal.isRead()) {
                    long lRoomLockEpoc = picpal.getiRoomLockEpoc();
                    if (lRoomLockEpoc == 0) {
                        continue;
                    }

                    String lOwnerString = picpal.getiOwner();
                    if (lOwnerString == null || lOwnerString.isEmpty()) {
                        Logger.w("solmeraPicpalEngine", "lOwnerString is either null or empty. Return");
                        continue;
                    } else {
                        Logger.d("solmeraPicpalEngine", "lOwnerString: " + lOwnerString);
                    }

                    String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
                    if (lOwnerID == null || lOwnerID.isEmpty()) {
                        Logger.w("solmeraPicpalEngine", "lOwnerID is null or empty. continue");
                        continue;
                    } else {
                        Logger.d("solmeraPicpalEngine", "lOwnerID: " + lOwnerID);
                    }

                    // Picpals this user owns are skipped, so only others' picpals can be returned.
                    if (lOwnerID.equals(iUserProfile.getmUserID())) {
                        Logger.w("solmeraPicpalEngine", "lOwner is this user not showing");
                        continue;
                    }

                    Logger.d("solmeraPicpalEngine", "Picpal is expired. Removing");
                    // Room-lock epochs are in seconds, so current milliseconds are divided by
                    // 1000. Example: lock 1000 at 990000 ms leaves 10 seconds; at 1000000 ms it
                    // leaves 0 and the picpal is deleted.
                    long lRemainingTime = (lRoomLockEpoc - (System.currentTimeMillis() / 1000));
                    if (lRemainingTime <= 0) {
                        //Remove DB if Picpal is not read and was already expired
                        deletePicpal(iContext, picpal.getmID());
                        continue;
                    }

                    Logger.d("solmeraPicpalEngine", "getNextActivePicpal: Active Picpal found. Break and sending. RemaningTime: " + lRemainingTime);
                    lNextActivePicpal = picpal;
                    break;
                }
            }
        }

        if (aListener != null) {
            aListener.onNewPicpalAvailable(lNextActivePicpal);
        }
    }

    /**
     * Deletes Media/<id>.jpeg when doesPicpalFileExist finds it. A null ID or a missing file does
     * nothing.
     */
    public void deleteMediaFromFile(String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "deleteMediaFromFile called");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Deleting media file");

        String lMediaPath = doesPicpalFileExist(aPicpalID);
        if (lMediaPath != null) {
            Logger.d("solmeraPicpalEngine", "File exists deleting");
            File lRemovalFile = new File(lMediaPath);
            if (lRemovalFile.exists()) {
                Logger.d("solmeraPicpalEngine", "Deleting file");
                lRemovalFile.delete();
            }
        }
    }

    /**
     * Deletes a contact's profile image file unless the contact is marked as a Facebook friend.
     * Contacts not in the database are left alone.
     */
    public void deleteFriendMediaFromFile(String aUserID) {
        Logger.d("solmeraPicpalEngine", "deleteMediaFromFile called");
        if (aUserID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            return;
        }

        solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(aUserID);
        if (lContact == null) {
            return;
        }

        Logger.d("solmeraPicpalEngine", "Checking if user is Facebook Friend");
        if (lContact.isiIsFacebookFriend()) {
            Logger.w("solmeraPicpalEngine", "user is Facebook friend. Not deleting file");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Deleting media file");

        String lMediaPath = doesProfileImageExist(lContact.getUserImageID());
        if (lMediaPath != null) {
            Logger.d("solmeraPicpalEngine", "File exists deleting");
            File lRemovalFile = new File(lMediaPath);
            if (lRemovalFile.exists()) {
                Logger.d("solmeraPicpalEngine", "Deleting file");
                lRemovalFile.delete();
            }
        }
    }

    /**
     * The sound preference lives in a file named by a string resource and is on unless it was
     * explicitly turned off.
     */
    public boolean isNotificationSoundEnabled() {
        SharedPreferences lPref = iContext.getSharedPreferences(iContext.getResources().getString(
                R.string.preference_notification_sound), Context.MODE_PRIVATE);
        boolean isNotificationSoundEnabled = lPref.getBoolean("isNotificationEnabled", true);
        Logger.d("solmeraPicpalEngine", "isNotificationsound: " + isNotificationSoundEnabled);
        return isNotificationSoundEnabled;
    }

    /**
     * Schedules a reminder 30 seconds before the room lock and records it for cancellation.
     * Example: lock epoch 1700 becomes an event at 1670 s, stored as 1670000 ms. A second call for
     * the same ID replaces the map entry with the new event.
     */
    public void addNewReminder(String aPicpalID, long aRoomLockTime) {
        Logger.d("solmeraPicpalEngine", "addNewReminder(String aPicpalID, String aRoomLockTime) ++");
        if (aPicpalID == null || aRoomLockTime == 0) {
            Logger.d("solmeraPicpalEngine", "Either ID is null or RoomLocktime is 0. Return");
            return;
        }

        // Reminder fires 30 seconds before the room lock
        long lDifferenceTimeEpoc = aRoomLockTime - 30;

        // Computed only for the log line below.
        int lTimeDifference = solmeraGenericUtils.getLockRemainingTime(lDifferenceTimeEpoc);

        Logger.d("solmeraPicpalEngine", "Adding ID " + aPicpalID + " with roomlockTIme " + aRoomLockTime + " to event timer" +
                "Remaining time is " + lTimeDifference);

        Logger.d("solmeraPicpalEngine", "lDifferenceTimeEpoc is " + lDifferenceTimeEpoc);

        PicpalTimerEvent lNewTimerEvent = new PicpalTimerEvent(aPicpalID, (1000 * lDifferenceTimeEpoc));
        iSolmeraEventTimer.scheduleTimerEvent(lNewTimerEvent);
        iReminderEventMap.put(aPicpalID, lNewTimerEvent);

    }

    /**
     * Runs at construction. Snoozed picpals whose lock period has run out are deleted, and each
     * remaining one with an ID and lock time gets a reminder.
     */
    private void loadSnoozedPicpal() {
        Logger.d("solmeraPicpalEngine", "loadSnoozedPicpal ++");
        List<solmeraPicpal> lSnoozedPicpals = solmeraPicpal.getAllSnoozedPicpal();
        if (lSnoozedPicpals == null || lSnoozedPicpals.isEmpty()) {
            Logger.w("solmeraPicpalEngine", "There is no snoozed Picpal ");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Loading snoozed picpals into Huddle Event timer");
        for (solmeraPicpal lSnoozedPicpal : lSnoozedPicpals) {
            String lPicpalID = lSnoozedPicpal.getmID();
            long lRoomLockEpoch = lSnoozedPicpal.getiRoomLockEpoc();

            long lRoomLockPeriod = solmeraHuddleUtils.getRoomLockPeriod(lRoomLockEpoch);
            Logger.d("solmeraPicpalEngine", "lRoomLockPeriod : " + lRoomLockPeriod);
            // Expiry is checked before the ID check, so an expired picpal with a null ID goes to
            // deletePicpal, which ignores a null ID.
            if (lRoomLockPeriod <= 0) {
                //Remove from DB if period is expired
                deletePicpal(iContext, lPicpalID);
                continue;
            }

            if (lPicpalID == null || lRoomLockEpoch == 0) {
                continue;
            }

            Logger.d("solmeraPicpalEngine", "adding Picpal with ID " + lPicpalID + " and roomlockepoc " + lRoomLockEpoch + " to event timer");
            addNewReminder(lPicpalID, lRoomLockEpoch);
        }
        Logger.d("solmeraPicpalEngine", "loadSnoozedPicpal --");
    }

    /**
     * Cancels the exact event object stored for the ID. IDs with no stored event, including
     * reminders that already fired, return quietly.
     */
    public void cancelReminder(String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "cancelReminder ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Removing for ID " + aPicpalID);
        if (iSolmeraEventTimer != null && iReminderEventMap != null) {
            PicpalTimerEvent lRemovableTimer = iReminderEventMap.get(aPicpalID);
            if (lRemovableTimer == null) {
                Logger.e("solmeraPicpalEngine", "lRemovableTimer is null. Return");
                return;
            }

            Logger.d("solmeraPicpalEngine", "Removing from EventTimer and HashMap");
            iSolmeraEventTimer.cancelTimerEvent(lRemovableTimer);
            iReminderEventMap.remove(aPicpalID);
        }
    }

    /**
     * Always returns a list, empty when the ID, the picpal or its text info is missing.
     */
    public ArrayList<solmeraTextInfo> getTextInfoList(String aPicpalID) {
        ArrayList<solmeraTextInfo> lTextInfoList = new ArrayList<>();
        Logger.d("solmeraPicpalEngine", "getTextInfoList ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "CollageID is null. Return");
            return lTextInfoList;
        }

        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null. Return");
            return lTextInfoList;
        }

        String lTextInfo = lPicpal.getiTextInfo();
        if (lTextInfo == null || lTextInfo.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "lTextInfo is null. Return");
            return lTextInfoList;
        }

        Logger.d("solmeraPicpalEngine", "parsing textInfo " + lTextInfo);
        lTextInfoList = parseTextInfo(lTextInfo);

        return lTextInfoList;
    }

    /**
     * Builds text info from a JSON array using the position's w, h, x and y and the font size.
     * Unlike getInstagramImage, the font size is required here. A bad entry stops parsing and the
     * entries before it are returned.
     */
    public ArrayList<solmeraTextInfo> parseTextInfo(String aTextInfoString) {
        Logger.d("solmeraPicpalEngine", "parseTextInfo()++");
        ArrayList<solmeraTextInfo> lTextInfoList = new ArrayList<solmeraTextInfo>();
        if (aTextInfoString == null || aTextInfoString.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "aText");
        } else {
            try {
                Logger.d("solmeraPicpalEngine", "lTextInfo is JSON Array");
                JSONArray lTextJsonArray = new JSONArray(aTextInfoString);
                for (int i = 0; i < lTextJsonArray.length(); i++) {
                    JSONObject lTextPositionObject = lTextJsonArray.getJSONObject(i);
                    JSONObject lTextPosition = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
                    JSONObject lTextFont = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
                    solmeraTextInfo lNewTextInfo = new solmeraTextInfo();
                    lNewTextInfo.setText(lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT));
                    lNewTextInfo.setTextWidth(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W));
                    lNewTextInfo.setTextHeight(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H));
                    lNewTextInfo.setTextX(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X));
                    lNewTextInfo.setTextY(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y));
                    lNewTextInfo.setTextSize(lTextFont.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE));
                    Logger.d("solmeraPicpalEngine", "lNewTextInfo: ");
                    lTextInfoList.add(lNewTextInfo);
                }
            } catch (JSONException e) {
                Logger.e("solmeraPicpalEngine", "JSONException while parsing");
                e.printStackTrace();
                return lTextInfoList;
            }
            Logger.d("solmeraPicpalEngine", "parseTextInfo()--");
        }
        return lTextInfoList;
    }

    /**
     * Chooses the source image: the with-text picpal file when present, otherwise the plain media
     * file. The image utility then composes the share image with the text list, destination and
     * flags. Only a missing collage is reported here directly.
     */
    public void getImageToShare(String aPicpalID, String aDestinationPath, boolean aOverWrite, boolean aIsImageWithText, final solmeraPicpalEngineCallbacks.OnCollageWithTextCreateListener aListener) {
        Logger.d("solmeraPicpalEngine", "getImageToShare() ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            if (aListener != null) {
                aListener.onCollageWithTextCreated("ID is null", null, null);
            }
        } else {
            String lCollagePath = null;
            ArrayList<solmeraTextInfo> lTextInfo = getTextInfoList(aPicpalID);
            Logger.d("solmeraPicpalEngine", "TextInfo list " + lTextInfo.toString());
            if (doesPicpalFileWithTextExist(iContext, aPicpalID)) {
                Logger.d("solmeraPicpalEngine", "getImageToShare: Picpal file with text exists. Giving that path");
                lCollagePath = solmeraFileUtils.generatePicpalPathWithText(iContext, aPicpalID);
                Logger.d("solmeraPicpalEngine", "lCollagePath: " + lCollagePath);
            }
            if (lCollagePath == null || lCollagePath.isEmpty()) {
                Logger.d("solmeraPicpalEngine", "getImageToShare: collage file without text");
                lCollagePath = doesPicpalFileExist(aPicpalID);
            }
            if (lCollagePath == null) {
                if (aListener != null) {
                    aListener.onCollageWithTextCreated("Collage Not found", null, null);
                }
            } else {
                // The returned list stays in iList until this call's callback clears it.
                iList = solmeraImageUtils.getImageToShare(iContext, lCollagePath, lTextInfo, new solmeraImageUtils.OnShareImageAvailable() {
                    @Override
                    public void onShareImageAvailable(String aError, String aImagePath, Bitmap aBitmap) {
                        Logger.d("solmeraPicpalEngine", "onShareImageAvailable()++");
                        if (iList != null) {
                            iList.clear();
                            iList = null;
                        }
                        if (aError != null) {
                            Logger.e("solmeraPicpalEngine", aError);
                            if (aListener != null) {
                                aListener.onCollageWithTextCreated(aError, null, null);
                            }
                        } else {
                            Logger.d("solmeraPicpalEngine", "SharedImagePath is " + aImagePath);
                            if (aListener != null) {
                                aListener.onCollageWithTextCreated(null, aImagePath, aBitmap);
                            }
                            Logger.d("solmeraPicpalEngine", "onShareImageAvailable()--");
                        }
                    }
                }, aDestinationPath, aOverWrite, aIsImageWithText);
                Logger.d("solmeraPicpalEngine", "getImageToShare() --");
            }
        }
    }

    /**
     * Sets status "none" on the database record, the application map entry and the matching list
     * entry, then broadcasts the new status. IDs with no stored contact only log.
     */
    public void unFriend(String aFriendID) {
        if (aFriendID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null");
        } else {
            Logger.d("solmeraPicpalEngine", "Deleting friend with ID " + aFriendID);
            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(aFriendID);
            if (lContact == null) Logger.e("solmeraPicpalEngine", "lContact is null. Return");
            else {
                Logger.d("solmeraPicpalEngine", "Unfriending User with Name: " + lContact.getiDisplayName());
                lContact.setUserStatus("none");
                lContact.save();
                solmeraFacebookContact lFacebookContact = (solmeraFacebookContact) ((PicpalApplication) iContext.getApplicationContext())
                        .getFacebookContacts().get(aFriendID);
                solmeraFacebookContact lApplicationFacebookFromList = getFacebookContactFromApplicationList(aFriendID);
                if (lApplicationFacebookFromList != null)
                    lApplicationFacebookFromList.setUserStatus("none");
                if (lFacebookContact != null)
                    lFacebookContact.setUserStatus("none");
                solmeraBroadcastUtils.broadcastRefreshContacts(iContext, lContact.getUserID(), lContact.getUserStatus());
            }
        }
    }

    /**
     * Linear search of the static contact list. Entries without a user ID are skipped and the
     * first match wins.
     */
    private solmeraFacebookContact getFacebookContactFromApplicationList(String aFriendUserID) {
        Logger.d("solmeraPicpalEngine", "getFacebookContactFromApplicationList");
        PicpalApplication applicationContext = (PicpalApplication) iContext.getApplicationContext();
        List<solmeraFacebookContact> lContacts = PicpalApplication.getiFacebookContacts();
        for (solmeraFacebookContact lContact : lContacts) {
            String aUserID = lContact.getUserID();
            if (aUserID != null) {
                if (aUserID.equals(aFriendUserID)) {
                    return lContact;
                }
            }
        }
        return null;
    }

    /**
     * Handles an unshare payload with share_id and user_id by removing that user from the picpal's
     * sharers. The new list is saved only when a remaining sharer is a mutual ("both") contact;
     * otherwise a picpal this user does not own has its file and record deleted and a removal
     * broadcast sent.
     */
    public void deleteSharedPicpal(String aPayload) {
        Logger.d("solmeraPicpalEngine", "deleteSharedPical ++");
        if (aPayload == null) {
            Logger.e("solmeraPicpalEngine", "aPayload null. Return");
        } else {
            try {
                JSONObject lUnSharedObject = new JSONObject(aPayload);
                String lShareID = lUnSharedObject.getString("share_id");
                String lUserID = lUnSharedObject.getString("user_id");
                Logger.d("solmeraPicpalEngine", "Unshared pipal ID is " + lShareID + ". UserID " + lUserID);
                solmeraPicpal lSharedPicpal = solmeraPicpal.getMediaByShareID(lShareID);
                if (lSharedPicpal == null) {
                    Logger.e("solmeraPicpalEngine", "lSharedPicpal is null. Return");
                    return;
                } else {
                    Logger.d("solmeraPicpalEngine", "Picpal is present is in sharers list. Removing particular user");
                    String lSharersListString = lSharedPicpal.getiSharersList();
                    Logger.d("solmeraPicpalEngine", lSharersListString);
                    JSONArray lSharersArrayList = new JSONArray(lSharersListString);
                    JSONArray lNewSharersArrayList = new JSONArray();
                    for (int lSharersCount = 0; lSharersCount < lSharersArrayList.length(); lSharersCount++) {
                        JSONObject sharerObject = lSharersArrayList.getJSONObject(lSharersCount);
                        String lSharerUserID = sharerObject.getString("iUserID");
                        Logger.d("solmeraPicpalEngine", "Sharer user ID is " + lSharerUserID);
                        if (lSharerUserID != null && lSharerUserID.equals(lUserID)) {
                            //remove friend here. Not to be added in new list
                            Logger.w("solmeraPicpalEngine", "User is removed. Not adding to new list");
                        } else {
                            // Rebuilt entries keep only the four fields read here, so any other
                            // sharer fields are dropped.
                            JSONObject lRemainingUserObject = new JSONObject();
                            lRemainingUserObject.put("iUsername", sharerObject.getString("iUsername"));
                            lRemainingUserObject.put("iProfileImageID", sharerObject.getString("iProfileImageID"));
                            lRemainingUserObject.put("iDisplayName", sharerObject.getString("iDisplayName"));
                            lRemainingUserObject.put("iUserID", lSharerUserID);
                            lNewSharersArrayList.put(lRemainingUserObject);
                        }
                    }
                    Logger.d("solmeraPicpalEngine", "Remaining users detail : " + lNewSharersArrayList.toString());
                    //now check if more sharers present, but enure my friends present
                    boolean lIsAnyFriendRemaining = false;
                    for (int RemainingUsersCount = 0; RemainingUsersCount < lNewSharersArrayList.length(); RemainingUsersCount++) {
                        String lSharerUserID = lNewSharersArrayList.getJSONObject(RemainingUsersCount).getString("iUserID");
                        Logger.d("solmeraPicpalEngine", "Sharer user ID is " + lSharerUserID);
                        solmeraFacebookContact lFBContact = solmeraFacebookContact.getFBContact(lSharerUserID);
                        if (lFBContact != null && lFBContact.getUserStatus().equals("both")) {
                            Logger.d("solmeraPicpalEngine", "Friend present and my friend. Not removing");
                            lIsAnyFriendRemaining = true;
                            Logger.d("solmeraPicpalEngine", "Saving remaining users in database");
                            // Saved once, at the first mutual contact found, and the loop stops
                            // there.
                            lSharedPicpal.setiSharersList(lNewSharersArrayList.toString());
                            lSharedPicpal.save();
                            break;
                        }
                    }
                    // Example: sharers A and B, the payload removes A, and B's status is not
                    // "both": no mutual contact remains, so a picpal not marked mine is deleted.
                    // Had B been "both", the list [B] would have been saved instead.
                    if (!lIsAnyFriendRemaining && !lSharedPicpal.isiIsMine()) {
                        Logger.d("solmeraPicpalEngine", "Getting file to delete");
                        File lRemovableFile = new File(lSharedPicpal.getmPath());
                        if (lRemovableFile.exists()) {
                            Logger.d("solmeraPicpalEngine", "file exists. Deleting");
                            lRemovableFile.delete();
                        }
                        solmeraPicpal.removeByShareID(lShareID);
                        iPicpalEngine.deleteMediaFromFile(lShareID);
                        solmeraBroadcastUtils.broadcastRemoveShare(iContext, lShareID);
                    }
                }
            } catch (JSONException e) {
                Logger.e("solmeraPicpalEngine", "JSONException while removing");
                e.printStackTrace();
            }
            Logger.d("solmeraPicpalEngine", "deleteSharedPical --");
        }
    }

    /**
     * Removes the database record, then the temp file, preview images, media file and with-text
     * file, and broadcasts the removal. A null ID does nothing.
     */
    public void deletePicpal(Context aContext, String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "deletePicpal ++");
        if (aPicpalID == null) {
            Logger.d("solmeraPicpalEngine", "ID Is null");

        } else {
            Logger.d("solmeraPicpalEngine", "deleting with ID " + aPicpalID);
            solmeraPicpal.deleteMediaItem(aPicpalID);
            deleteTempFile(aPicpalID);
            deletePreviewImages(aPicpalID);
            deleteMediaFromFile(aPicpalID);
            deletePicpalFileWithText(aContext, aPicpalID);
            solmeraBroadcastUtils.broadcastRemoveShare(iContext, aPicpalID);
        }
    }

    /**
     * Asks the server for a picpal's status and passes the iResponse object to the listener only
     * when its huddleId equals the ID in the callback. Errors, mismatches and parse failures are
     * logged without a callback.
     */
    public void checkPicpalStatus(String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpalEnquireListener aListener) {
        Logger.d("solmeraPicpalEngine", "checkPicpalStatus() ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null");
            aListener.onPicpalEnquireComplete("ID is null", aPicpalID, null);
        }
        Logger.d("solmeraPicpalEngine", "checkPicpalStatus Getting status of ID " + aPicpalID);

        iHttpEngine.getPicpalStatus(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalStatusListener() {
            @Override
            public void onPicpalStatus(String aError, String aPicpalID, String aResponse) {
                if (aError != null) {
                    Logger.d("solmeraPicpalEngine", "Error: " + aError);
                } else {
                    Logger.d("solmeraPicpalEngine", "checkPicpalStatus: Response: " + aResponse);
                    try {
                        JSONObject lFullObject = new JSONObject(aResponse);
                        JSONObject lResponseObject = lFullObject.getJSONObject("iResponse");
                        String lPicpalID = lResponseObject.getString("huddleId");
                        if (!lPicpalID.equals(aPicpalID)) {
                            Logger.e("solmeraPicpalEngine", "checkPicpalStatus ID not equal");
                        } else {
                            Logger.d("solmeraPicpalEngine", "checkPicpalStatus: Response for same picpal ID ");
                            if (aListener != null)
                                aListener.onPicpalEnquireComplete(null, aPicpalID, lResponseObject);
                        }
                    } catch (JSONException e) {
                        Logger.e("solmeraPicpalEngine", "JSONException while parsing");
                        e.printStackTrace();
                    }
                }
            }
        });
        Logger.d("solmeraPicpalEngine", "checkPicpalStatus() --");
    }

    /**
     * Cancels any download tracked under the ID, asks the media engine for the intermediate
     * collage, decodes the base64 reply and saves it as <id>.jpeg. An empty reply ends without a
     * callback.
     */
    public void downloadIntermediateCollage(String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpaIntermediateCollageListener aListener) {
        Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null");
            Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage --");
        } else {
            solmeraHttpExecutor lExecutor;
            synchronized (myThis) {
                lExecutor = iInDownloadPictureHashMap.get(aPicpalID);

            }
            // a download already running for this ID is cancelled before starting a new one
            if (lExecutor != null)
                lExecutor.cancelExecutor(iContext);
            Logger.d("solmeraPicpalEngine", "Downlaoding for ID " + aPicpalID);
            lExecutor = iMediaEngine.downloadIntermediateCollage(aPicpalID, new solmeraMediaEngineCallbacks.OnIntermediateDownloadListener() {
                @Override
                public void onIntermediateCollageDownload(String aError, String PicpalID, String aResponse) {
                    synchronized (myThis) {
                        // Removed before handling the result, so the finished download no longer
                        // counts as running.
                        iInDownloadPictureHashMap.remove(aPicpalID);
                    }
                    if (aError != null) {
                        Logger.e("solmeraPicpalEngine", "downloadIntermediateCollage of Picpal engine " + aError);
                        if (aListener != null)
                            aListener.onPicpalIntermediateCollageComplete(aError, aPicpalID, null);
                    } else {
                        Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage of Picpal engine: " + aResponse);
                        if (aResponse != null && !aResponse.isEmpty()) {
                            try {
                                byte[] lData = solmeraGenericUtils.decodeBase64String(aResponse);
                                solmeraFileUtils.saveFileAsync(new solmeraFileUtils.FileWriteAsyncListener() {
                                    @Override
                                    public void onWriteComplete(boolean aSuccess, String aSavedFilePath) {
                                        if (aSuccess) {
                                            if (aListener != null)
                                                aListener.onPicpalIntermediateCollageComplete(null, aPicpalID, aSavedFilePath);
                                        } else {
                                            if (aListener != null)
                                                aListener.onPicpalIntermediateCollageComplete("Error in saving", aPicpalID, aSavedFilePath);
                                        }
                                    }
                                }, iContext, lData, aPicpalID + ".jpeg", false);
                            } catch (Exception e) {
                                Logger.e("solmeraPicpalEngine", "Exception in saving intermediate collage");
                                if (aListener != null)
                                    aListener.onPicpalIntermediateCollageComplete("Exception in saving", aPicpalID, null);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            if (lExecutor != null) {
                synchronized (this) {
                    iInDownloadPictureHashMap.put(aPicpalID, lExecutor);
                }
            }
            Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage --");
        }
    }

	/**
	 * Applies a status to the stored contact, then to the application map and list, adding the
	 * contact to either when absent, then broadcasts. A contact missing from the database changes
	 * nothing.
	 */
	public void changeUserStatus(String aUserID, String aUserStatus) {
		Logger.d("solmeraPicpalEngine", "changeUserStatus ++");
		if (null == aUserID || null == aUserStatus) {
			Logger.d("solmeraPicpalEngine", "Eithr aID or status is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Changing user status to " + aUserStatus
				+ " for user ID " + aUserID);
		solmeraFacebookContact lUserContact = solmeraFacebookContact
				.getFBContact(aUserID);
		if (null == lUserContact) {
			Logger.e("solmeraPicpalEngine", "lUserContact is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "lUserContact Found. Updating");
		lUserContact.setUserStatus(aUserStatus);
		lUserContact.save();

		Logger.d("solmeraPicpalEngine", "Updating in Application contact list");
		ConcurrentHashMap<String, solmeraFacebookContact> lApplicationContactsHaspMap = ((PicpalApplication) iContext
				.getApplicationContext()).getFacebookContacts();

		solmeraFacebookContact lApplicationLevelUserContact = lApplicationContactsHaspMap
				.get(aUserID);
		if (null == lApplicationLevelUserContact) {
			Logger.w("solmeraPicpalEngine", "User data is not in hashmap. Adding new");
			lApplicationContactsHaspMap.put(lUserContact.getUserID(),
					lUserContact);

		} else {
			Logger.d("solmeraPicpalEngine", "User data is present in application level. Changing");
			lApplicationLevelUserContact.setUserStatus(aUserStatus);
		}

		PicpalApplication applicationContext = ((PicpalApplication) iContext
				.getApplicationContext());

		List<solmeraFacebookContact> lApplicationUsersContactList = PicpalApplication
				.getiFacebookContacts();

		boolean lIsUserUpdated = false;
		for (solmeraFacebookContact lContact : lApplicationUsersContactList) {
			String lUserID = lContact.getUserID();
			if (null != lUserID && lUserID.equals(aUserID)) {
				Logger.d("solmeraPicpalEngine", "user found. Updating status in list");
				lContact.setUserStatus(aUserStatus);
				lIsUserUpdated = true;
				break;
			}
		}

		if (!lIsUserUpdated) {
			Logger.d("solmeraPicpalEngine",
					"User is not updated in Arraylist of application. Adding new one");
			lApplicationUsersContactList.add(lUserContact);
		}

		Logger.d("solmeraPicpalEngine", "Getting contact from database");

		Logger.d("solmeraPicpalEngine", "Broadcasting to udate in contact list activity");
		solmeraBroadcastUtils.broadcastRefreshContacts(iContext,
				lUserContact.getUserID(), lUserContact.getUserStatus());

		Logger.d("solmeraPicpalEngine", "changeUserStatus --");
	}

	/**
	 * True while fewer seconds than OfflinePicpalWaitingPeriod, default 43200 or twelve hours,
	 * have passed since aStartEpoch. Example: a start 40000 seconds ago is eligible, one 43200
	 * seconds ago is not. A non-positive epoch is never eligible.
	 */
	public boolean isPicpalEligibleToStart(long aStartEpoch) {
		Logger.d("solmeraPicpalEngine", "isPicpalEligibleToStart()++");
		if (aStartEpoch <= 0) {
			Logger.e("solmeraPicpalEngine",
					"aStartEpoch is less than or equal to 0. Not eligible to start");
			Logger.d("solmeraPicpalEngine", "isPicpalEligibleToStart()--");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "Getting the time elapase for epoch " + aStartEpoch);

		long lCurrentEpochInSec = System.currentTimeMillis() / 1000;
		Logger.d("solmeraPicpalEngine", "Current time : " + lCurrentEpochInSec
				+ " . Created epoch : " + aStartEpoch);

		long lElapsedTime = lCurrentEpochInSec - aStartEpoch;
		Logger.d("solmeraPicpalEngine", "lElapsedTime : " + lElapsedTime);

		if (lElapsedTime >= iConfigPreference.getLong(
				"OfflinePicpalWaitingPeriod", 43200)) {
			Logger.e("solmeraPicpalEngine",
					"Elapsed time greater than 180. Cannot start");

			Logger.d("solmeraPicpalEngine", "isPicpalEligibleToStart()--");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "isPicpalEligibleToStart()--");
		return true;

	}

	/** Saves the image data to local file */
	public void savePicpalImageToTempFile(byte[] aImageBytes, String aPicpalID,
			final solmeraPicpalEngineCallbacks.OnSaveFileListener aCallback) {
		Logger.d("solmeraPicpalEngine", "savePicpalImageToTempFile()++");
		if (aImageBytes == null) {
			Logger.d("solmeraPicpalEngine", "mCameraImageData is null. Cannot save");
			Logger.d("solmeraPicpalEngine", "saveToTempFile()--");
		} else {
			Logger.d("solmeraPicpalEngine", "Saving in to temp file");
			// Writes to pendingMedia/temp_<id>.jpg in app-private storage, the same path
			// deleteTempFile and doesTempFileExists build. Null bytes return without a callback.
			ContextWrapper cw = new ContextWrapper(iContext);
			final File directory = cw.getDir("pendingMedia",
					Context.MODE_PRIVATE);

			final String lPicPath = directory.getAbsolutePath() + "/temp_"
					+ aPicpalID + ".jpg";
			Logger.d("solmeraPicpalEngine", "Saving at path " + lPicPath);

			solmeraFileUtils.FileWriteIntoPathAsync lFileIntoPathAsync = new solmeraFileUtils.FileWriteIntoPathAsync(
					iContext, aImageBytes, lPicPath,
					new solmeraFileUtils.FileWriteIntoPathListener() {

						@Override
						public void onWriteIntoPathComplete(boolean aSuccess,
								String aSavedFilePath) {
							// The callback error is "Error" on failure and null on success, with
							// whatever path the writer reports.
							if (aCallback != null) {
								aCallback.onFileCreated(aSuccess ? null
										: "Error", aSavedFilePath);
							}
						}
					});
			lFileIntoPathAsync.execute();
		}
	}

	/** Saves the image data to local file */
	public void saveImageToFilePath(final byte[] aImageBytes,
			final String aFilePath,
			final solmeraPicpalEngineCallbacks.OnSaveFileListener aCallback) {
		Logger.d("solmeraPicpalEngine", "savePicpalImageToTempFile()++");
		if (null == aImageBytes || null == aFilePath) {
			Logger.d("solmeraPicpalEngine", "mCameraImageData is null. Cannot save");
			Logger.d("solmeraPicpalEngine", "saveToTempFile()--");
		} else {
			Logger.d("solmeraPicpalEngine", "Saving in to temp file");
			Logger.d("solmeraPicpalEngine", "Saving at path " + aFilePath);
			// The caller chooses the path, and the write runs in an AsyncTask. The callback gets
			// the path saveToDisk returned, or "Error" when it returned null.
			new AsyncTask<Void, Void, Void>() {

				String iSavedPath = null;

				@Override
				protected Void doInBackground(Void... params) {
					// The lock is the interned path, so calls for the same path are serialized.
					synchronized (aFilePath.intern()) {
						iSavedPath = solmeraGenericUtils.saveToDisk(
								aFilePath, aImageBytes, iContext);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					if (aCallback != null) {
						aCallback
								.onFileCreated(iSavedPath == null ? "Error"
										: null, iSavedPath);
					}
				}
			}.execute();
		}
	}

	/** Saves the image data to EXTERNAL local file */
	public void savePicpalImageToExternalFile(byte[] aImageBytes,
			String aPicpalID,
			final solmeraPicpalEngineCallbacks.OnSaveFileListener aCallback) {
		Logger.d("solmeraPicpalEngine", "savePicpalImageToTempFile()++");
		if (aImageBytes == null) {
			Logger.d("solmeraPicpalEngine", "mCameraImageData is null. Cannot save");
			Logger.d("solmeraPicpalEngine", "saveToTempFile()--");
		} else {
			Logger.d("solmeraPicpalEngine", "Saving in to temp file");

			// Saves to the root of external storage as decoded_<id>.jpg, outside the app's private
			// directories.
			final String lPicPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/decoded_" + aPicpalID + ".jpg";
			Logger.d("solmeraPicpalEngine", "Saving at path " + lPicPath);

			solmeraFileUtils.FileWriteIntoPathAsync lFileIntoPathAsync = new solmeraFileUtils.FileWriteIntoPathAsync(
					iContext, aImageBytes, lPicPath,
					new solmeraFileUtils.FileWriteIntoPathListener() {

						@Override
						public void onWriteIntoPathComplete(boolean aSuccess,
								String aSavedFilePath) {
							if (aCallback != null) {
								aCallback.onFileCreated(aSuccess ? null
										: "Error", aSavedFilePath);
							}
						}
					});
			lFileIntoPathAsync.execute();
		}
	}

	/** Checks if temp image file exists or not */
	public boolean doesTempFileExists(String aPicpalID) {
		// Checks this user's participant media file first, then falls back to
		// pendingMedia/temp_<id>.jpg. Returns true when either exists.
		Logger.d("solmeraPicpalEngine", "doesTempFileExists()++");
		if (aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "aPicpalID is null");
			Logger.d("solmeraPicpalEngine", "doesTempFileExists()--");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "checking temp file for ID " + aPicpalID);
		ContextWrapper cw = new ContextWrapper(iContext);
		final File directory = cw.getDir("pendingMedia", Context.MODE_PRIVATE);

		File lTempFile = null;

		Logger.d("solmeraPicpalEngine", "Checking for participant media path");
		final String lPicPath = solmeraFileUtils.generateParticipantMediaPath(
				iContext, aPicpalID, iUserProfile.getmUserID());

		if (lPicPath != null) {
			Logger.d("solmeraPicpalEngine", "lPicPath: " + lPicPath + " checking if file exists"
					+ " or not");
			lTempFile = new File(lPicPath);
		}
		if (lTempFile == null || !lTempFile.exists()) {
			Logger.w("solmeraPicpalEngine", "Participant media file doesn't exists. "
					+ "Checking for temp file");
			final String lPicPath1 = directory.getAbsolutePath() + "/temp_"
					+ aPicpalID + ".jpg";
			lTempFile = new File(lPicPath1);
		}
		Logger.d("solmeraPicpalEngine", "doesTempFileExists()--");
		return lTempFile.exists();
	}

	/** Deletes temp image file */
	public void deleteTempFile(String aPicpalID) {
		Logger.d("solmeraPicpalEngine", "deleteTempFile()++");
		if (aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "aPicpalID is null");
			return;
		}

		// Only the pendingMedia temp file is removed. The participant media file that
		// doesTempFileExists also accepts stays.
		Logger.d("solmeraPicpalEngine", "Deleting temp file for ID " + aPicpalID);
		ContextWrapper cw = new ContextWrapper(iContext);
		final File directory = cw.getDir("pendingMedia", Context.MODE_PRIVATE);

		final String lPicPath = directory.getAbsolutePath() + "/temp_"
				+ aPicpalID + ".jpg";
		File lTempFile = new File(lPicPath);
		if (lTempFile.exists()) {
			Logger.d("solmeraPicpalEngine", "lTempFile exists. Deleting");
			lTempFile.delete();
		}
		Logger.d("solmeraPicpalEngine", "deleteTempFile()--");
	}

	/** Checks if participant image file exists or not */
	public boolean doesParticipantFileExists(String aPicpalID,
			String aParticipantID) {
		// Checks Media/<picpal>_<participant>.jpg in app-private storage. A null ID gives false.
		Logger.d("solmeraPicpalEngine", "doesParticipantFileExists()++");
		if (null == aPicpalID || null == aParticipantID) {
			Logger.e("solmeraPicpalEngine", "aPicpalID or aParticipant ID is null");
			Logger.d("solmeraPicpalEngine", "doesParticipantFileExists()--");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "checking temp file for ID " + aPicpalID);
		ContextWrapper cw = new ContextWrapper(iContext);
		final File directory = cw.getDir("Media", Context.MODE_PRIVATE);

		final String lPicPath = directory.getAbsolutePath() + "/" + aPicpalID
				+ "_" + aParticipantID + ".jpg";
		File lParticipantFile = new File(lPicPath);

		Logger.d("solmeraPicpalEngine", "doesParticipantFileExists()--");
		return lParticipantFile.exists();
	}

	/** Deletes participant image file */
	public void deleteParticipantFile(String aPicpalID, String aParticipantID) {
		// Deletes that same Media/<picpal>_<participant>.jpg file when it exists.
		Logger.d("solmeraPicpalEngine", "deleteParticipantFile()++");
		if (null == aPicpalID || null == aParticipantID) {
			Logger.e("solmeraPicpalEngine", "aPicpalID or aParticipantID is null");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Deleting participant file for ID " + aPicpalID
				+ " with participant" + aParticipantID);
		ContextWrapper cw = new ContextWrapper(iContext);
		final File directory = cw.getDir("Media", Context.MODE_PRIVATE);

		final String lPicPath = directory.getAbsolutePath() + "/" + aPicpalID
				+ "_" + aParticipantID + ".jpg";
		File lParticpantFile = new File(lPicPath);
		if (lParticpantFile.exists()) {
			Logger.d("solmeraPicpalEngine", "lTempFile exists. Deleting");
			lParticpantFile.delete();
		}
		Logger.d("solmeraPicpalEngine", "deleteParticipantFile()--");
	}

	/** Resizes the image data to desired resolution or whatever needed */
	public void getFinalImageData(final boolean aIsImageFromFrontCamera,
			final String aPicpalID, final byte[] aOriginalData,
			final boolean aIsOfFriendRequest,
			final solmeraPicpalEngineCallbacks.OnFinalImageByteDataListener aListener) {
		// In the background: crops to 3:4 (4:3 before rotation for turned captures), subsamples by
		// powers of two, rotates and mirrors, scales and encodes as JPEG. The listener gets the
		// bytes in onPostExecute.
		Logger.d("solmeraPicpalEngine", "getFinalImageData()++");
		if (aOriginalData == null || aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "aOriginalData or aPicpalID is null");
			Logger.d("solmeraPicpalEngine", "getFinalImageData()--");
			if (aListener != null) {
				aListener.OnFinalImageByteDataAvailable("Error in argument",
						null, null);
			}
			return;
		}
		new AsyncTask<Void, Void, Void>() {

			byte[] iFinalByteArray = null;

			@Override
			protected Void doInBackground(Void... params) {
				Boolean lIs3To4 = true;
				int lOrientation;

				// The orientation read from the data decides the crop ratio: 3:4 for 0 or 180
				// degrees, 4:3 otherwise.
				lOrientation = solmeraImageUtils
						.getOrientation(aOriginalData);
				Logger.d("solmeraPicpalEngine", "Get Orientation " + lOrientation);

				final BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(aOriginalData, 0,
						aOriginalData.length, options);
				Logger.d("solmeraPicpalEngine", "aOriginalData: options: width: "
						+ options.outWidth + " height: " + options.outHeight
						+ " aIsOfFriendRequest:" + aIsOfFriendRequest);

				/* Calculate the X and Y ratio */
				int lRatioX, lRatioY;
				Rect lCroppedRect;
				if ((0 == lOrientation) || (180 == lOrientation)) {
					lIs3To4 = Boolean.valueOf(true);
					lRatioX = 3;
					lRatioY = 4;
				} else {
					lIs3To4 = Boolean.valueOf(false);
					lRatioX = 4;
					lRatioY = 3;
				}
				// Cross-multiplication tests the ratio without division. Example: 3000x4000
				// against 3:4 gives 12000 on both sides, so the whole image is kept.
				if (options.outWidth * lRatioY != options.outHeight * lRatioX) {
					lCroppedRect = solmeraImageUtils.calculateCropRect(
							options.outWidth, options.outHeight, lRatioX,
							lRatioY);
				} else {
					lCroppedRect = new Rect(0, 0, options.outWidth,
							options.outHeight);
				}
				Logger.d("solmeraPicpalEngine", "Initial lCroppedRect: width: "
						+ lCroppedRect.width() + " height: "
						+ lCroppedRect.height());

				/*
				 * Based on the orientation, send the RequiredWidth and Height
				 * accordingly
				 */
				int lReqWidth, lReqHeight;
				// For rotated captures the crop height becomes the required width, because the
				// bitmap is turned a quarter turn later.
				if (lIs3To4) {
					lReqWidth = lCroppedRect.width();
					lReqHeight = lCroppedRect.height();
				} else {
					lReqHeight = lCroppedRect.width();
					lReqWidth = lCroppedRect.height();
				}

				/* Set the InSampleSize Factor */
				int inSampleSize = 1;
				// Halves until the width is at most 960. Example: a required width of 3000 becomes
				// 1500 and then 750, so inSampleSize is 4.
				while (lReqWidth > 960) {
					inSampleSize <<= 1;
					lReqWidth >>= 1;
					lReqHeight >>= 1;
				}

				/* Recalculate the crop rect according to the inSampleSize */
				final BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inJustDecodeBounds = true;
				options2.inSampleSize = inSampleSize;
				BitmapFactory.decodeByteArray(aOriginalData, 0,
						aOriginalData.length, options2);
				Rect lResultantCroppedRect;
				if (options2.outWidth * lRatioY != options2.outHeight
						* lRatioX) {
					lResultantCroppedRect = solmeraImageUtils.calculateCropRect(
							options2.outWidth, options2.outHeight, lRatioX,
							lRatioY);
				} else {
					lResultantCroppedRect = new Rect(0, 0, options2.outWidth,
							options2.outHeight);
				}

				Logger.d("solmeraPicpalEngine", "CroppedRect width: " + lResultantCroppedRect.width()
						+ " height: " + lResultantCroppedRect.height());
				Logger.d("solmeraPicpalEngine", "CroppedRect X: " + lResultantCroppedRect.left + " Y: "
						+ lResultantCroppedRect.top);
				options2.inJustDecodeBounds = false;
				options2.inSampleSize = inSampleSize;
				Bitmap lOriginalBitmap = BitmapFactory.decodeByteArray(
						aOriginalData, 0, aOriginalData.length, options2);
				Bitmap lCroppedBitmap = null;
				if (lOriginalBitmap != null) {
					Logger.d("solmeraPicpalEngine", "Width is " + lOriginalBitmap.getWidth()
							+ ". Height is " + lOriginalBitmap.getHeight());
					// Rotate by the image orientation and mirror front camera images.
					Matrix lMatrix = new Matrix();
					// The rotation is applied first. postScale(-1, 1) then mirrors horizontally
					// for front-camera images.
					if (lOrientation != 0) {
						lMatrix.preRotate(lOrientation);
					}

					if (aIsImageFromFrontCamera) {
						lMatrix.postScale(-1, 1);
					}
					/* crop the bitmap */
					Logger.d("solmeraPicpalEngine", "lCroppedRect.left: " + lResultantCroppedRect.left
							+ " lCroppedRect.top: " + lResultantCroppedRect.top
							+ " lCroppedRect.width(): "
							+ lResultantCroppedRect.width()
							+ " lCroppedRect.height(): "
							+ lResultantCroppedRect.height() + "Bitmap width: "
							+ lOriginalBitmap.getWidth() + " height: "
							+ lOriginalBitmap.getHeight());
					// Crops and applies the matrix in one step. The result may be the source
					// bitmap itself, hence the identity check before recycling.
					lCroppedBitmap = Bitmap.createBitmap(lOriginalBitmap,
							lResultantCroppedRect.left, lResultantCroppedRect.top,
							lResultantCroppedRect.width(), lResultantCroppedRect.height(),
							lMatrix, true);

					if (lCroppedBitmap != lOriginalBitmap) {
						lOriginalBitmap.recycle();
					}

					Bitmap lResizedBitmap = lCroppedBitmap;

					// Friend-request images are always scaled to exactly 480x640.
					if (aIsOfFriendRequest) {
						Logger.d("solmeraPicpalEngine", "Resizing to resolution 480 X 640");
						lResizedBitmap = Bitmap.createScaledBitmap(
								lCroppedBitmap, 480, 640, false);
						if (lResizedBitmap != lCroppedBitmap) {
							lCroppedBitmap.recycle();
						}
					} else {
						// The decision uses the first-pass crop at full resolution. Example: a
						// 3000x4000 crop exceeds 960, so the subsampled 750x1000 bitmap is scaled
						// up to 960x1280.
						if (lCroppedRect.width() > 960
								|| lCroppedRect.height() > 1280) {
							final Matrix lMatrix1 = new Matrix();
							lResizedBitmap = Bitmap.createScaledBitmap(
									lCroppedBitmap, 960, 1280, false);
							if (lResizedBitmap != lCroppedBitmap) {
								lCroppedBitmap.recycle();
							}
						}
					}

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Quality-100 JPEG. The resized bitmap is recycled right after encoding.
					boolean lResult = lResizedBitmap.compress(
							Bitmap.CompressFormat.JPEG, 100,
							byteArrayOutputStream);
					lResizedBitmap.recycle();
					Logger.d("solmeraPicpalEngine", "The compressed result is " + lResult);
					iFinalByteArray = byteArrayOutputStream.toByteArray();
					try {
						byteArrayOutputStream.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Null means nothing was decoded, reported as "error in resize".
				if (iFinalByteArray == null) {
					if (aListener != null) {
						aListener.OnFinalImageByteDataAvailable(
								"error in resize", aPicpalID, null);
					}
				} else if (aListener != null) {
					aListener.OnFinalImageByteDataAvailable(null, aPicpalID,
							iFinalByteArray);
				}
			}

		}.execute();
		Logger.d("solmeraPicpalEngine", "getFinalImageData()--");
	}

	/**
	 * This method is used to get all the friends with Picpal from the server
	 *
	 * @param aListner
	 */
	public void getAllFriendsFromPicpalServer(final solmeraPicpalEngineCallbacks.OnFriedsFromPicpalListener aListner)
	{
		Logger.d("solmeraPicpalEngine", "getAllFriendsFromPicpalServer()++");
		// Relays the raw server reply or the error without parsing it.
		iHttpEngine.getAllFriendsFromPicpalServer(new solmeraHttpEngineCallbacks.OnFriedsFromPicpalListener()
		{
			public void OnFriendsFromPicpalAvailable(String aError, String aResponse)
			{
				Logger.e("solmeraPicpalEngine", "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer ++");
				if (aError != null)
				{
					Logger.e("solmeraPicpalEngine", aError);
					if (aListner != null)
					{
						aListner.OnFriendsFromPicpalAvailable(aError, null);
					}
					Logger.e("solmeraPicpalEngine", "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer --");
				}
				else
				{
					Logger.d("solmeraPicpalEngine", "Response for OnFriendsFromPicpalAvailable: " + aResponse);
					if (aListner != null)
					{
						aListner.OnFriendsFromPicpalAvailable(null, aResponse);
					}
					Logger.e("solmeraPicpalEngine", "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer --");
				}
			}
		});
		Logger.d("solmeraPicpalEngine", "getAllFriendsFromPicpalServer()--");
	}

	public void deletePicpalFromServer(String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpalDeleteFromServerListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "deletePicpalFromServer(ID, Listener)++");
		if (aPicpalID == null)
		{
			Logger.e("solmeraPicpalEngine", "aPicpalID is null");
			if (aListener != null)
			{
				aListener.onPicpalDeletedFromServer("ID is null", false);
			}
			Logger.d("solmeraPicpalEngine", "deletePicpalFromServer(ID, Listener)--");
		}
		else
		{
			// The listener gets iResult as the success flag. An HTTP error or a parse error
			// reports false with an error string.
			iHttpEngine.deletePicpalFromServer(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalDeleteListener()
			{
				public void onPicpalDeleteResponse(String aError, String aResponse)
				{
					if (aError != null)
					{
						Logger.e("solmeraPicpalEngine", "error in deleting Picpal " + aError);
						if (aListener != null)
						{
							aListener.onPicpalDeletedFromServer(aError, false);
						}
						return;
					}
					Logger.d("solmeraPicpalEngine", "response: " + aResponse);
					try
					{
						JSONObject lResponseJSON = new JSONObject(aResponse);
						boolean lResult = lResponseJSON.getBoolean("iResult");
						if (aListener != null)
						{
							aListener.onPicpalDeletedFromServer(null, lResult);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();

						if (aListener != null)
						{
							aListener.onPicpalDeletedFromServer("Exception", false);
						}
					}
				}
			});
			Logger.d("solmeraPicpalEngine", "deletePicpalFromServer(ID, Listener)--");
		}
	}

	/**
	 * This method reads the byte array from the file
	 * @param aFilePath
	 * @param  aListener
	 */
	public void readByteArrayFromFile(final String aFilePath, final solmeraPicpalEngineCallbacks.OnByteArrayReadListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)++");
		if (aFilePath == null)
		{
			Logger.e("solmeraPicpalEngine", "aFilePath is null. Return");
			if (aListener != null)
			{
				aListener.onBytesArrayReadFromFile("Filepath null", null);
			}
			Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
		}
		else
		{
			// A missing file is reported synchronously before any task starts. A read failure is
			// reported later as "File null" from onPostExecute.
			Logger.d("solmeraPicpalEngine", "Reading byte array from file path " + aFilePath);
			final File lFileToRead;
			// The lock is the interned path. doInBackground and saveImageToFilePath lock it too,
			// so the existence check, the background read and a save to the same path do not overlap.
			synchronized (aFilePath.intern())
			{
				lFileToRead = new File(aFilePath);
				if (lFileToRead == null || !lFileToRead.exists())
				{
					Logger.e("solmeraPicpalEngine", "Either lFileToRead is null or doesn't exists");
					//Notify listener
					if (aListener != null)
					{
						aListener.onBytesArrayReadFromFile("File error", null);
					}
					Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
					return;
				}
			}

			new AsyncTask<Void, Void, Void>()
			{
				byte[] iFileByteArray = null;

				@Override
				protected Void doInBackground(Void... params)
				{
					synchronized (aFilePath.intern())
					{
						try
						{
							iFileByteArray = solmeraFileUtils.getFileBytes(lFileToRead);
						}
						catch (IOException e)
						{
							Logger.e("solmeraPicpalEngine", "IOException while reading");
							e.printStackTrace();
						}
						return null;
					}
				}

				@Override
				protected void onPostExecute(Void aVoid)
				{
					super.onPostExecute(aVoid);
					if (iFileByteArray == null)
					{
						Logger.e("solmeraPicpalEngine", "iFileByteArray is null");
						if (aListener != null)
						{
							aListener.onBytesArrayReadFromFile("File null", null);
						}
						Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
					}
					else
					{
						if (aListener != null)
						{
							aListener.onBytesArrayReadFromFile(null, iFileByteArray);
						}
					}
				}
			}.execute();
			Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
		}
	}

	/**
	 * This method sends a friend request to the server with the specified mode. On success the
	 * returned user is saved in the local database and updated at application level
	 *
	 * @param aUserID   - ID of the user
	 * @param aMode     - request mode
	 * @param aListener - Listener to get callback on
	 */
	public void sendFriendRequest(final String aUserID, String aMode, final solmeraPicpalEngineCallbacks.OnFriendRequestListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "sendFriendRequest()++");
		if (aUserID == null)
		{
			Logger.e("solmeraPicpalEngine", "aUserID is null");
			if (aListener != null)
			{
				aListener.onFriendResponse("ID is null", aUserID, null);
			}
			Logger.d("solmeraPicpalEngine", "sendFriendRequest()--");
		}
		else if (solmeraNetworkUtils.checkInternetConnection(iContext))
		{
			// This branch runs only with a connection. Offline calls return without any callback.
			Logger.d("solmeraPicpalEngine", "Sending request for UserID " + aUserID);
			final String lUserIDForFriendRequest = aUserID;
			iHttpEngine.sendFriendRequest(aUserID, aMode, new solmeraHttpEngineCallbacks.OnFriendRequestListener()
			{
				public void onFriedRequestResponse(String aError, String aResponse)
				{
					if (aError != null)
					{
						Logger.e("solmeraPicpalEngine", "aError: " + aError);

						//Just inform the requester
						if (aListener != null)
						{
							aListener.onFriendResponse(aError, lUserIDForFriendRequest, null);
						}
					}
					else
					{
						Logger.d("solmeraPicpalEngine", "aError is null. Sent succesfully");
						if (aResponse != null)
						{
							Logger.d("solmeraPicpalEngine", "aResponse is " + aResponse);
							try
							{
								JSONObject lResponseJSON = new JSONObject(aResponse);

								//Try getting result in the KEY_FACEBOOK_RESULT value
								JSONObject lResultJSON = lResponseJSON.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
								String lUserID = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
								String lUserNAME = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USERNAME);
								String lUserImageID = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID);
								String lUserDisplayName = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
								// All six fields are required; a missing one skips the save and
								// the listener call.
								String lUserVersion = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USER_VERSION);
								String lUserStatus = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);

								//Save into the database
								Logger.d("solmeraPicpalEngine", "Saving in database");
								solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
								if (lContact == null)
								{
									Logger.d("solmeraPicpalEngine", "lContact is null. Creating new user");
									lContact = new solmeraFacebookContact();
									lContact.setUserID(lUserID);
								}
								lContact.setUserName(lUserNAME);
								lContact.setUserImageID(lUserImageID);
								lContact.setiDisplayName(lUserDisplayName);
								lContact.setiUserVersion(lUserVersion);
								lContact.setUserStatus(lUserStatus);
								// The current status and the server-exchanged status are both set
								// to the server's value.
								lContact.setServerExchangedStatus(lUserStatus);
								lContact.save();

								//Update the hashmap and the list, and notify the adapter
								Logger.d("solmeraPicpalEngine", "Updating in application level about user status. Updating hashmap");
								updateUserDataInApplicationLevel(lContact);

								//No error. Just send the response message
								if (aListener != null)
								{
									aListener.onFriendResponse(null, lUserID, lContact);
								}
							}
							catch (JSONException e)
							{
								Logger.e("solmeraPicpalEngine", "JSONException while parsing");
								e.printStackTrace();
							}
							catch (Exception e)
							{
								Logger.e("solmeraPicpalEngine", "Exception");
								e.printStackTrace();
							}
						}
					}
				}
			});
			Logger.d("solmeraPicpalEngine", "sendFriendRequest()--");
		}
	}

	public void sendUnfriendRequest(final String aUserID, final solmeraPicpalEngineCallbacks.OnUnFriendRequestListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "sendUnfriendRequest()++");
		if (aUserID == null)
		{
			Logger.e("solmeraPicpalEngine", "aUserID is null");
			if (aListener != null)
			{
				aListener.onUnFriendResponse("ID is null", null);
			}
			Logger.d("solmeraPicpalEngine", "sendUnfriendRequest()--");
		}
		else
		{
			Logger.d("solmeraPicpalEngine", "Sending request for UserID " + aUserID);
			// Local unfriending happens only after the server accepts; the listener then gets null
			// with the user ID.
			iHttpEngine.sendUnFriendRequest(aUserID, new solmeraHttpEngineCallbacks.OnUnFriendResponseListener()
			{
				public void onUnFriendResponse(String aError, String aResponse)
				{
					if (aError != null)
					{
						Logger.d("solmeraPicpalEngine", "onUnFriendResponse: Error " + aError);
						if (aListener != null)
						{
							aListener.onUnFriendResponse(aError, aUserID);
						}
					}
					else
					{
						//Reached here. No error. Successfully unfriended
						//Unfriend him locally
						unFriend(aUserID);
						if (aListener != null)
						{
							aListener.onUnFriendResponse(null, aUserID);
						}
					}
				}
			});
			Logger.d("solmeraPicpalEngine", "sendUnfriendRequest()--");
		}
	}

	/**
	 * Keeps the application map and list in step with a saved contact. The map entry only gets the
	 * new status, while the list entry gets name, image, display name, version and status. A
	 * missing entry is added as the given object.
	 */
	public void updateUserDataInApplicationLevel(solmeraFacebookContact aUserData)
	{
		Logger.d("solmeraPicpalEngine", "updateUserDataInApplicationLevel()++");
		if (aUserData != null)
		{
			String lUserID = aUserData.getUserID();
			ConcurrentHashMap<String, solmeraFacebookContact> lContactsHashmap = ((PicpalApplication) iContext.getApplicationContext()).getFacebookContacts();
			solmeraFacebookContact lApplicationLevelUser = lContactsHashmap.get(lUserID);
			if (lApplicationLevelUser != null)
			{
				Logger.d("solmeraPicpalEngine", "lApplicationUserLevel is not null. updating status");
				//User exists in the hashmap. Just change the status with new one
				lApplicationLevelUser.setUserStatus(aUserData.getUserStatus());
			}
			else
			{
				Logger.d("solmeraPicpalEngine", "lApplicationUserLevel User is not in hashmap adding");
				//The user is not there in the hashmap. Just add him
				lContactsHashmap.put(lUserID, aUserData);
			}

			//Now also check in the list also
			Logger.d("solmeraPicpalEngine", "Updating list");
			PicpalApplication lApplication = (PicpalApplication) iContext.getApplicationContext();
			List<solmeraFacebookContact> lFBContactsList = lApplication.getiFacebookContacts();
			Logger.d("solmeraPicpalEngine", "lApplicationUserLevel Searching in lFBContactList for contact presence");
			boolean lIsContactUpdated = false;
			for (solmeraFacebookContact contact : lFBContactsList)
			{
				String userID = contact.getUserID();
				if (userID.equals(lUserID))
				{
					Logger.d("solmeraPicpalEngine", "lApplicationUserLevel Contact found updating for user " + aUserData.getiDisplayName());
					//Contact found. Update its details
					contact.setUserName(aUserData.getUserName());
					contact.setUserImageID(aUserData.getUserImageID());
					contact.setiDisplayName(aUserData.getiDisplayName());
					contact.setiUserVersion(aUserData.getiUserVersion());
					contact.setUserStatus(aUserData.getUserStatus());
					lIsContactUpdated = true;
					break;
				}
			}

			if (!lIsContactUpdated)
			{
				Logger.d("solmeraPicpalEngine", "lIsContactUpdated not");
				lFBContactsList.add(aUserData);
			}
			Logger.d("solmeraPicpalEngine", "Updating adapter");
			solmeraBroadcastUtils.broadcastRefreshContacts(iContext, aUserData.getUserID(), aUserData.getUserStatus());
			Logger.d("solmeraPicpalEngine", "updateUserDataInApplicationLevel()--");
		}
		else
		{
			Logger.e("solmeraPicpalEngine", "aUserData is null");
			Logger.d("solmeraPicpalEngine", "updateUserDataInApplicationLevel()--");
		}
	}

	/**
	 * This methods saves the notification to the database
	 *
	 * @param aID
	 * @param aCategory
	 * @param aNotificationMessage
	 */
	public void saveNotification(String aID, String aCategory, String aNotificationMessage)
	{
		// Upserts by ID. An existing notification is overwritten with the new category and
		// message, a fresh received time in seconds and an unshown flag.
		Logger.d("solmeraPicpalEngine", "saveNotification(ID, Category, Message)++");
		if (aID == null || aCategory == null || aNotificationMessage == null)
		{
			Logger.e("solmeraPicpalEngine", "any argument is null. Return");
			Logger.d("solmeraPicpalEngine", "saveNotification(ID, Category, Message)--");
		}
		else
		{
			Logger.d("solmeraPicpalEngine", "aID: " + aID + " aCategory: " + aCategory + " aNotificationMessage: " + aNotificationMessage);
			//Get the notification with the following ID
			solmeraNotify lNotification = solmeraNotify.getNotificationByID(aID);
			if (lNotification == null)
			{
				Logger.w("solmeraPicpalEngine", "lNotification is null. Creating new one");
				//No notification found. Just create a new one
				lNotification = new solmeraNotify();
				lNotification.setmID(aID);
			}
			lNotification.setmDateReceived(System.currentTimeMillis() / 1000);
			lNotification.setCategory(aCategory);
			lNotification.setmNotificationMessage(aNotificationMessage);
			lNotification.setIsShown(false);

			//Once notification is filled completely, store it in the database
			Logger.d("solmeraPicpalEngine", "Saving notification in database");
			lNotification.save();
			Logger.d("solmeraPicpalEngine", "saveNotification(ID, Category, Message)--");
		}
	}

	public void getAllNotificationsOfCategory(final String aCategory, final solmeraPicpalEngineCallbacks.OnNotificationsLoadListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()++");
		if (aCategory == null)
		{
			Logger.d("solmeraPicpalEngine", "ACategory is null");
			if (aListener != null)
			{
				aListener.onNotificationsLoadComplete("aCategory is null", null);
			}
			Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()--");
		}
		else
		{
			// The database query and the listener call both run inside doInBackground, so the
			// listener is called on the background thread.
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					List<solmeraNotify> lLikeNotificationsList = solmeraNotify.getAllNotificationsOfCategory(aCategory);
					if (lLikeNotificationsList == null)
					{
						if (aListener != null)
						{
							aListener.onNotificationsLoadComplete("Null", null);
						}
						Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()--");
					}
					else
					{
						Logger.d("solmeraPicpalEngine", "aCategory: " + aCategory + " size: " + lLikeNotificationsList.size());
						if (aListener != null)
						{
							aListener.onNotificationsLoadComplete(null, lLikeNotificationsList);
						}
						Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()--");
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * This method gets the facebook friends belonging to a category
	 *
	 * @param aCategory
	 * @param aListener
	 */
	public void getFriendsOfCategory(final String aCategory, final solmeraPicpalEngineCallbacks.OnFriendsOfCategoryListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "getFriendsOfCategory()++");
		if (aCategory == null)
		{
			Logger.e("solmeraPicpalEngine", "aCategory is null. Return");
			if (aListener != null)
			{
				aListener.onFriendsOfCategoryLoadComplete("category is null", null);
				return;
			}
		}
		Logger.d("solmeraPicpalEngine", "Getting friends with Cateogry " + aCategory);
		// As with notifications, the query and the listener call both run on the background
		// thread.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				List<solmeraFacebookContact> lFriendsList = solmeraFacebookContact.getFriendsListOfCategory(aCategory);
				if (lFriendsList == null)
				{
					Logger.d("solmeraPicpalEngine", "lFriendsList is null. Return");
					if (aListener != null)
					{
						aListener.onFriendsOfCategoryLoadComplete("list is null", null);
						return null;
					}
				}
				if (aListener != null)
				{
					aListener.onFriendsOfCategoryLoadComplete(null, lFriendsList);
				}
				return null;
			}
		}.execute();
		Logger.d("solmeraPicpalEngine", "getFriendsOfCategory()--");
	}

	/**
	 * This method gets all the facebook friends except that of the category mentioned here
	 *
	 * @param aCategory
	 * @param aListener
	 */
	public void getAllFriendsExcludingCategory(final String aCategory, final solmeraPicpalEngineCallbacks.OnFriendsOfCategoryListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "getAllFriendsExcludingCategory()++");
		if (aCategory == null)
		{
			Logger.e("solmeraPicpalEngine", "aCategory is null. Return");
			if (aListener != null)
			{
				aListener.onFriendsOfCategoryLoadComplete("category is null", null);
				return;
			}
		}
		Logger.d("solmeraPicpalEngine", "Getting friends excluding Cateogry " + aCategory);
		// Same pattern for every friend outside the category. The query's result is passed through
		// as is.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				List<solmeraFacebookContact> lFriendsList = solmeraFacebookContact.getFriendsExcludingCategory(aCategory);
				if (aListener != null)
				{
					aListener.onFriendsOfCategoryLoadComplete(null, lFriendsList);
				}
				return null;
			}
		}.execute();
		Logger.d("solmeraPicpalEngine", "getAllFriendsExcludingCategory()--");
	}

	/**
	 * This method checks if any promotion is available or not
	 */
	public void checkForPromotion(final solmeraPicpalEngineCallbacks.OnPromotionListListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "checkForPromotion()++");
		// The listener gets the error with false, or the reply's available flag. A parse failure
		// keeps the default false with a null error.
		iHttpEngine.checkForPromotion(new solmeraHttpEngineCallbacks.OnPromotionReponseListener()
		{
			public void onPromotionsResponseComplete(String aError, String aResponse)
			{
				Logger.d("solmeraPicpalEngine", "onPromotionsResponseComplete()++");
				if (aError != null)
				{
					Logger.e("solmeraPicpalEngine", aError);
					if (aListener != null)
					{
						aListener.onPromotionsLoadComplete(aError, false);
					}
					Logger.d("solmeraPicpalEngine", "onPromotionsResponseComplete()--");
				}
				else
				{
					//Reached here means successfully check, or else error would have occured. Parse now.
					Logger.d("solmeraPicpalEngine", aResponse);
					//Parse it. Set to false by default, so that even if there is a exception, its not turned on for no reason
					boolean lIsAvailable = false;
					try
					{
						JSONObject lResponseJSON = new JSONObject(aResponse);
						lIsAvailable = lResponseJSON.getBoolean("available");
					}
					catch (JSONException e)
					{
						Logger.e("solmeraPicpalEngine", "JSONException");
						e.printStackTrace();
					}
					Logger.d("solmeraPicpalEngine", "lIsAvailable: " + lIsAvailable);
					//Now notify whether the promotion is available or not on picpal
					if (aListener != null)
					{
						aListener.onPromotionsLoadComplete(null, lIsAvailable);
					}
					Logger.d("solmeraPicpalEngine", "onPromotionsResponseComplete()--");
				}
			}
		});
		Logger.d("solmeraPicpalEngine", "checkForPromotion()--");
	}

	public void disableVolleyRequestQueue() {
		// Delegates to the HTTP executor's clearAllRequests with this engine's context.
		solmeraHttpExecutor.clearAllRequests(iContext);
	}

	/**
	 * Cancels every tracked download, whether keyed by share ID, image ID or picpal_participant,
	 * then empties the map, all under the engine monitor.
	 */
	public void clearAllPictureRequests() {
		synchronized (this) {
			if (iInDownloadPictureHashMap.size() > 0) {
				Iterator<String> lIter = iInDownloadPictureHashMap.keySet().iterator();
				while (lIter.hasNext()) {
					String lPicpalID = lIter.next();
					solmeraHttpExecutor lExecutor = iInDownloadPictureHashMap.get(lPicpalID);
					lExecutor.cancelExecutor(iContext);
				}
				iInDownloadPictureHashMap.clear();
			}
		}
	}

	public File getExternalGalleryStorageDir(Context aContext, String aDirectoryName) {
		Logger.d(TAG, "getExternalGalleryStorageDir()++");
		// Get the directory for the user's public pictures directory.
		File lDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), aDirectoryName);
		// mkdirs returns false both on failure and when the folder already exists, so the log line
		// alone does not mean failure. The directory is returned either way.
		if (!lDirectory.mkdirs()) {
			Logger.d(TAG, "Failed to create lDirectory");
		}
		Logger.d(TAG, "lDirectory.isDirectory(): " + lDirectory.isDirectory());
		Logger.d(TAG, "getExternalGalleryStorageDir()--");
		return lDirectory;
	}

	public void startMediaScanningForFile(final File aFile) {
		Logger.d(TAG, "startMediaScanningForFile()++");
		if( aFile == null || !aFile.exists()) {
			Logger.d(TAG, "aFile is null or doesn't exists. Cannot start scan");
			return;
		}
		if( iMediaScannerConnection != null) {
			Logger.w(TAG, "iMediaScannerConnection is not null. Destroying");
		}
		// Connects a scanner, scans the file once connected and disconnects when the scan
		// completes. The callbacks read the field, so they act on whichever connection it holds
		// when they run.
		iMediaScannerConnection = new MediaScannerConnection(iContext, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				Logger.d(TAG, "onMediaScannerConnected()++");
				if( iMediaScannerConnection != null) {
					Logger.d(TAG, "iMediaScanner connected. Searching for file");
					iMediaScannerConnection.scanFile(aFile.getAbsolutePath(), null);
				}
				Logger.d(TAG, "onMediaScannerConnected()--");
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				Logger.d(TAG, "onScanCompleted()++");
				if( path != null) {
					Logger.d(TAG, "Scan complete for file at path " + path);
				}
				if( iMediaScannerConnection != null) {
					Logger.d(TAG, "iMediaScanner is not null. Disconnecting");
					iMediaScannerConnection.disconnect();
 				}
				Logger.d(TAG, "onScanCompleted()--");
			}
		});
		iMediaScannerConnection.connect();
		Logger.d(TAG, "startMediaScanningForFile()--");
	}

	/**
	 * Fetches preview images for one participant of a picpal, tracked under
	 * "<picpal>_<participant>". Each preview entry passes convo and hash checks, has its text info
	 * and timestamp recorded, replaces old files, and is written asynchronously, with each saved
	 * file reported to the listener.
	 */
	public void downloadIntermediateImage(final String aPicpalID, final String aParticipantID, final solmeraPicpalEngineCallbacks.OnPreviewListener aListener) {
		Logger.d(TAG, "downloadIntermediateImage()++");
		if ((aParticipantID == null) || (aPicpalID == null)) {
			Logger.e(TAG, "aMediaID is null");
			Logger.d(TAG, "downloadIntermediateImage()--");
			if (aListener != null) {
				aListener.onPreviewAvailable("PicpalID is null", null, null, null, null);
			}
			return;
		}
		solmeraHttpExecutor lExecutor;
		synchronized (this) {
			// Example key: picpal "p1" and participant "u2" give "p1_u2", the same key
			// cancelDownloadOfPreviewImage builds.
			lExecutor = iInDownloadPictureHashMap.get(aPicpalID + "_" + aParticipantID);
		}

		if (lExecutor != null) {
			lExecutor.cancelExecutor(iContext);
		}
		lExecutor = iHttpEngine.getPreviewImage(aPicpalID, aParticipantID, new solmeraHttpEngineCallbacks.OnPreviewListener() {

			String iPicpalID = null;
			String iParticipantID = null;
			solmeraPicpalEngineCallbacks.OnPreviewListener iListener = null;

			// Keeps the request identifiers and the caller's listener for use in the callback.
			public solmeraHttpEngineCallbacks.OnPreviewListener Init(String aPPID, String aPartID, solmeraPicpalEngineCallbacks.OnPreviewListener aPicpalEngineListener) {
				iPicpalID = aPPID;
				iParticipantID = aPartID;
				iListener = aPicpalEngineListener;
				return this;
			}

			@Override
			public void onPreviewAvailable(String aError, String aResponse) {
				Logger.d(TAG, "onPreviewAvailable()++");
				// The whole callback holds the class lock, and the save callback below takes the
				// same lock, so preview handling and saving for different downloads do not
				// interleave.
				synchronized (solmeraPicpalEngine.class) {
					iInDownloadPictureHashMap.remove(iPicpalID + "_" + iParticipantID);
					if (aError != null) {
						Logger.e(TAG, "onPreviewAvailable: " + aError);
						if( iListener != null) {
							iListener.onPreviewAvailable(aError, aPicpalID, iParticipantID, null,null);
						}
						Logger.d(TAG, "onPreviewAvailable()--");
						return;
					}
					solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(iPicpalID);
					if (lPicpal == null) {
						Logger.e(TAG, "onPreviewAvailable: lPicpal is null. Not updating");
						Logger.d(TAG, "onPreviewAvailable()--");
						return;
					}
					// For memories, an existing final collage makes previews unnecessary: they are
					// deleted, the picpal is marked done and joined, and the listener is told
					// "File already present".
					if (lPicpal.isOfTypeMemories()) {
						Logger.d(TAG, " onPreviewAvailable: onIntermediateCollageDownload: Pical is of type Memories");
						if ((iPicpalEngine.doesPicpalFileExist(iPicpalID) != null) && (!iPicpalEngine.doesPicpalFileExist(iPicpalID).isEmpty())) {
							Logger.d(TAG, "Final images are downloaded. No need to check for Pending image");
							iPicpalEngine.deletePreviewImages(iPicpalID);
							iPicpalEngine.deleteTempFile(iPicpalID);
							lPicpal.setmStatus("Done");
							lPicpal.setIsFinalPicpalDownloaded(true);
							lPicpal.setHasUserJoined(true);
							lPicpal.save();
							if (iListener != null) {
								iListener.onPreviewAvailable("File already present", aPicpalID, iParticipantID, null,null);
							}
							return;
						}
					}
					Logger.d(TAG, "onPreviewAvailable() response: " + aResponse);
					try {
						// The reply is an array of previews, each with huddle_id, a user ID, a
						// base64 image, an optional hash, a position object and optional text
						// JSON.
						JSONArray lResponseJSONArray = new JSONArray(aResponse);
						for (int lPreviewPosition = 0; lPreviewPosition < lResponseJSONArray.length(); lPreviewPosition++) {
							JSONObject lPreviewObject = lResponseJSONArray.getJSONObject(lPreviewPosition);
							String lPicpalID = lPreviewObject.getString("huddle_id");
							String lUserID = lPreviewObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
							String lImageInfo = lPreviewObject.getString("image");
							String lImageHash = lPreviewObject.optString("hash");
							JSONObject lPosition = lPreviewObject.getJSONObject("position");
							String lTextString = lPreviewObject.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
							Logger.d(TAG, "onPreviewAvailable: lPicpalID: "+lPicpalID + " lUserID: "+lUserID+ " lTextString: "+ lTextString);
							solmeraProfile lUserProfile = iPicpalEngine.getProfileUser();
							Logger.d(TAG, "onPreviewAvailable: lPicpal.canSendImageAndText(): "+lPicpal.canSendImageAndText() + " lPicpal.isImageAndTextSent(): "+ lPicpal.isImageAndTextSent());
							// For this user's own convo image: while the user can still send and
							// has not yet sent, nothing is saved and the loop stops. If the user
							// cannot send, the server copy marks the image as sent and no response
							// as expected.
							if (lPicpal.isOfTypeConvo() && lUserProfile.getmUserID().equals(lUserID)) {
								if (lPicpal.canSendImageAndText() && !lPicpal.isImageAndTextSent()) {
									Logger.d(TAG, "Preview image should not be saved: as we are yet to send my own file");
									if (iListener != null) {
										iListener.onPreviewAvailable("selfie sending in progress", aPicpalID, aParticipantID, null,null);
									}
									break;
								} else if (!lPicpal.canSendImageAndText()) {
									Logger.d(TAG,"onPreviewAvailable: lPicpalID: "+ lPicpalID+" Since image is coming from the server, marking shouldsent to false");
									lPicpal.setCanSendImageAndText(true);
									lPicpal.setImageAndTextSent(true);
									lPicpal.setIShouldRespond(false);
									lPicpal.save();
								}
							}

							// When checkAndUpdateImageHash returns false and a participant file
							// already exists, the loop stops with "Image has unchanged". With no
							// file on disk the preview is saved regardless.
							if (!lPicpal.checkAndUpdateImageHash(lUserID, lImageHash)) {
								Logger.d(TAG, "Image hash doesn't match");
								String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(iContext, lPicpalID, lUserID);
								String lPath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpalID, lUserID);
								if ((new File(lPathWithText).exists()) || (new File(lPath).exists())) {
									if (iListener != null) {
										iListener.onPreviewAvailable("Image has unchanged", aPicpalID, iParticipantID, null,null);
									}
									Logger.d(TAG, "Returning as one of the preview file exists");
									// break ends the whole loop, so later entries in the reply are
									// not processed.
									break;
								}
							}

							JSONObject lPreviewDetails = new JSONObject();
							try {
								lPreviewDetails.put("picpal_id", lPicpalID);
								lPreviewDetails.put(HuddleJSONInfo.KEY_FRIEND_ID, lUserID);
								lPreviewDetails.put("image_hash", lImageHash);
								lPreviewDetails.put("width", lPosition.getString("w"));
								lPreviewDetails.put("height", lPosition.getString("h"));
								lPreviewDetails.put("x", lPosition.getString("x"));
								lPreviewDetails.put("y", lPosition.getString("y"));
								lPreviewDetails.put(HuddleJSONInfo.KEY_HUDDLE_TEXT, lTextString);
								// The text string must itself be JSON. A missing or invalid one
								// sends the listener an error and stops the loop.
								JSONObject lTextObject = new JSONObject(lTextString);
								long lLastSelfieUpdatedTimeStamp =  lTextObject.optLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
								long lSavedSelfieUpdatedTimeStamp = lPicpal.getLastSelfieUpdatedTimestamp();
								// A zero or missing timestamp becomes now in seconds, and the
								// stored value only moves forward. Example: stored 500, server 0
								// and now 900 stores 900.
								if (lLastSelfieUpdatedTimeStamp==0) {
									lLastSelfieUpdatedTimeStamp = System.currentTimeMillis()/1000;
								}
								if( lLastSelfieUpdatedTimeStamp > lSavedSelfieUpdatedTimeStamp ) {
									solmeraPicpal.setLastSelfieUpdatedTimestamp(lPicpalID,lLastSelfieUpdatedTimeStamp);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (iListener != null) {
									iListener.onPreviewAvailable("Exception in previewdetail creation", aPicpalID, iParticipantID, null,null);
								}
								break;
							}

							Logger.d(TAG, " onIntermediateImageDownload: lDownloaded Picpal is of type convo");
							try {
								Logger.d(TAG, " onIntermediateImageDownload: getting userTextInfo and userID from preview detail");
								String lUserTextInfoString = lPreviewDetails.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
								String lServerUserInfoString = lPreviewDetails.getString(HuddleJSONInfo.KEY_FRIEND_ID);
								Logger.d(TAG, "Text got from the server is : " + lUserTextInfoString + "for user id " + lServerUserInfoString);
								// Text info is recorded per user. For this user's own entry, the
								// pending preview text and entered text are cleared as well.
								lPicpal.updateTextInfo(lServerUserInfoString, lUserTextInfoString);
								if (lServerUserInfoString != null && (lServerUserInfoString.equals(myThis.getProfileUser().getmUserID()))) {
									Logger.d(TAG, " onPreviewAvailable: Received text is of this user. Removing preview textinfo from database");
									lPicpal.setPreviewTextInfo("");
									lPicpal.setUserEnteredTextInfo("");
									lPicpal.save();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Logger.d(TAG, " onPreviewAvailable: Exception while processing texts");
								if (iListener != null) {
									iListener.onPreviewAvailable("Exception in textinfo comparison", aPicpalID, iParticipantID, null,null);
								}
								break;
							}

							// A memories preview of this user's own image marks the picpal as
							// having received its preview.
							if (aParticipantID != null) {
								if (aParticipantID.equals(myThis.getProfileUser().getmUserID()) && lPicpal.isOfTypeMemories()) {
									Logger.d(TAG, " onPreviewAvailable: download image is of users. Marking preview as received");
									solmeraPicpal.setIsPreviewReceived(aPicpalID, true);
								}
							}
							Logger.d(TAG, " PicpalID: " + aPicpalID);
							Logger.d(TAG, "onPreviewAvailable preview details " + lPreviewDetails.toString());
							byte[] lData;
							lData = solmeraGenericUtils.decodeBase64String(lImageInfo);
							String lPath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpalID, lUserID);
							String lParticipantImageWithText = solmeraFileUtils.generateParticipantMediaFileWithText(myThis.getContext(), lPicpalID, lUserID);
							// Both old files for this participant, with and without text, are
							// deleted before the new plain image is written.
							if (lParticipantImageWithText != null) {
								File lParticipantFileWithText = new File(lParticipantImageWithText);
								if (lParticipantFileWithText.exists()) {
									Logger.d(TAG, " onPreviewAvailable: lParticipantFileWithtext exists. Deleting and removing cache");
									lParticipantFileWithText.delete();
								}
							}
							if (lPath != null) {
								File lUserImageFile = new File(lPath);
								if ((lUserImageFile != null) && (lUserImageFile.exists())) {
									Logger.d(TAG, "Preview image of user already exists. Not saving again");
									lUserImageFile.delete();
								}
							}

							solmeraFileUtils.FileWriteIntoPathAsync lFileIntoPathAsync = new solmeraFileUtils.FileWriteIntoPathAsync(iContext, lData, lPath, new solmeraFileUtils.FileWriteIntoPathListener() {
								@Override
								public void onWriteIntoPathComplete(boolean aSuccess, String aSavedFilePath) {
									synchronized (solmeraPicpalEngine.class) {
										if (!aSuccess) {
											Logger.e(TAG, "onPreviewAvailable: getPreview failed to save image");
											if (iListener != null) {
												iListener.onPreviewAvailable("Failed to save", iPicpalID, iParticipantID, null,null);
											}
										} else {
											Logger.d(TAG, "onPreviewAvailable: preview saved at path " + aSavedFilePath);
											Logger.d(TAG, " onPreviewAvailable: Deleting participant file with text");
											solmeraFileUtils.generateParticipantMediaFileWithText(myThis.getContext(), lPicpalID, lUserID);
											solmeraPicpal lMyPicpal = solmeraPicpal.getMediaByMediaID(iPicpalID);
											if (lMyPicpal != null) {
												Logger.d(TAG, "The text for the user id : " + iParticipantID + " is : " + lMyPicpal.getiTextInfo());
											}
											if (iListener != null) {
												// Success reports the entry's own picpal and user
												// IDs with the saved path and the details object
												// built above.
												iListener.onPreviewAvailable(null, lPicpalID, lUserID, aSavedFilePath,lPreviewDetails);
											}
										}
									}
								}
							});
							// Each preview entry starts its own write task.
							lFileIntoPathAsync.execute(null, null, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (iListener != null) {
							iListener.onPreviewAvailable("Exception handling response", iPicpalID, iParticipantID, null,null);
						}
					}
				}
			}
			}.Init(aPicpalID, aParticipantID, aListener));

			// Tracked only after the request is issued. The callback removes the same key.
			if (lExecutor != null) {
				synchronized (this) {
					iInDownloadPictureHashMap.put(aPicpalID + "_" + aParticipantID, lExecutor);
				}
			}
			Logger.d(TAG, "downloadIntermediateImage()--");
		}

	/**
	 * Cancels and forgets the tracked preview download for this pair. Nothing happens when none is
	 * tracked.
	 */
	public void cancelDownloadOfPreviewImage(String aPicpalID, String aParticipantID) {
		synchronized (this) {
			solmeraHttpExecutor lExecutor = iInDownloadPictureHashMap.get(aPicpalID + "_" + aParticipantID);

			if (lExecutor != null) {
				lExecutor.cancelExecutor(iContext);
				iInDownloadPictureHashMap.remove(aPicpalID + "_" + aParticipantID);
			}
		}
	}

    /**
     * Runs one search at a time by cancelling a running search first. Results become contacts
     * whose status comes from connectionStatus, with a null or "null" value turned into "none".
     */
    public void searchUser(final String aUserName,
                           final solmeraPicpalEngineCallbacks.OnUserSearchListener aListener) {
        Logger.d("solmeraPicpalEngine", "searchUser()++");

        if (null == aUserName) {
            Logger.d("solmeraPicpalEngine", "aUserName is null.Return");
            Logger.d("solmeraPicpalEngine", "searchUser()--");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Searching user for aUsername " + aUserName);

        synchronized (this) {
            if (iSearchExecutor != null) {
                iSearchExecutor.cancelExecutor(iContext);
                iSearchExecutor = null;
            }
        }

        // The callback locks this captured engine, which is the same monitor the cancel above
        // holds.
        final solmeraPicpalEngine engine = this;
        iSearchExecutor = iHttpEngine.searchUser(aUserName, new solmeraHttpEngineCallbacks.OnUserSearchListener() {
            @Override
            public void onSearchComplete(String aError, String aResponse) {
                synchronized (engine) {
                    // Cleared first, so cancelSearchForUser no longer targets a search that has
                    // finished.
                    iSearchExecutor = null;
                }
                Logger.d("solmeraPicpalEngine", "onSearchComplete()++");
                if (null != aError) {
                    Logger.e("solmeraPicpalEngine", "error: " + aError);
                    if (null != aListener) {
                        aListener.onUserSearchComplete(aError,
                                null);
                    }
                    Logger.d("solmeraPicpalEngine", "onSearchComplete()--");
                    return;
                }

                try {
                    ArrayList<solmeraFacebookContact> lContactsList = new ArrayList();
                    // lReply contains the server response
                    JSONObject lReply = new JSONObject(aResponse);
                    // lUsersList contains the contacts list
                    JSONArray lUsersList = lReply.getJSONArray("iResult");
                    //If lUsersList is empty
                    if (0 == lUsersList.length()) {
                        Logger.w("solmeraPicpalEngine", "No users found");
                        if (null != aListener) {
                            aListener.onUserSearchComplete(null,
                                    lContactsList);
                        }
                    }

                    for (int lUsersCount = 0; lUsersCount < lUsersList.length(); lUsersCount++) {
                        JSONObject lUserInfo = lUsersList.getJSONObject(lUsersCount);
                        String lUserID = lUserInfo.getString("iUserID");
                        if(null == lUserID) {
                            Logger.e("solmeraPicpalEngine", "aUserID null. Continue");
                            continue;
                        }

                        String lUsername = lUserInfo.getString("iUsername");
                        String lProfileImageID = lUserInfo.getString("iProfileImageID");
                        String lDisplayName = lUserInfo.getString("iDisplayName");
                        String lVersion = lUserInfo.getString("version");
                        String lConnectionStatus = lUserInfo.getString("connectionStatus");

                        //Construct Facebook contact object
                        solmeraFacebookContact lUserContact = new solmeraFacebookContact();

                        lUserContact.setUserID(lUserID);
                        lUserContact.setUserName(lUsername);
                        lUserContact.setUserImageID(lProfileImageID);
                        lUserContact.setiDisplayName(lDisplayName);
                        lUserContact.setiUserVersion(lVersion);
                        if(null == lConnectionStatus ||
                                lConnectionStatus.equals("null")) {
                            Logger.d("solmeraPicpalEngine", "lConnection status is null. assigning none");
                            lConnectionStatus = "none";
                        }

                        Logger.d("solmeraPicpalEngine", "lUserID: " + lUserID
                        + " lUsername: " + lUsername
                        + " lProfileImageID: " + lProfileImageID
                        + " lDisplayName: " + lDisplayName
                        + " lVersion: " + lVersion);

                        lUserContact.setUserStatus(lConnectionStatus);

                        lContactsList.add(lUserContact);
                    }

                    if(null != aListener) {
                        aListener.onUserSearchComplete(null,
                                lContactsList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("solmeraPicpalEngine", "onSearchComplete()--");
            }
        });

        Logger.d("solmeraPicpalEngine", "searchUser()--");
    }

    /**
     * Cancels and clears the running search, if there is one, under the engine monitor.
     */
    public void cancelSearchForUser() {
        synchronized (this) {
            if(iSearchExecutor != null) {
                iSearchExecutor.cancelExecutor(iContext);
                iSearchExecutor = null;
            }
        }
    }

    public void inviteFacebookFriends(Activity aActivity) {
        // Shares the app link through the Facebook share dialog. The outcome is logged to
        // analytics and shown as a toast, with no callback to the caller.
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(iContext.getResources().getString(R.string.app_name))
                .setContentDescription("")
                .setContentUrl(Uri.parse(iContext.getResources().getString(R.string.app_link)))
                .build();
        iFacebookUtil.shareLink(aActivity, linkContent, new solmeraFacebookUtils.shareLinkListener() {
            @Override
            public void onLinkSharedComplete(String aError, String aResult) {
                if(null == aError) {
                    solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Facebook invite successful");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Facebook invite successful"), null);
                    Logger.d("solmeraPicpalEngine", "Shared successfully");
                    Toast.makeText(iContext, R.string.post_complete,
                            Toast.LENGTH_SHORT).show();
                } else {
                    solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Facebook invite failed");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Facebook invite failed"), null);
                    Toast.makeText(iContext, R.string.post_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens the SMS composer with an empty recipient and body. A failure to start it is caught and
     * logged.
     */
    public void inviteMessage() {
        solmeraFlurryUtils.logEvent("solmeraPicpalEngine:SMS invite chosen");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":SMS invite chosen"), null);
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            String text = "";
            String phoneNumber = "";
            sendIntent.setData(Uri.parse("sms:" + phoneNumber));
            sendIntent.putExtra("sms_body", text);
            iContext.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inviteWhatsApp(){
        String lWhatsappPackage = "com.whatsapp";
        // When the package is installed, the text goes through a chooser limited to that package;
        // otherwise a toast says it is not installed.
        if(solmeraGenericUtils.appInstalledOrNot(iContext, lWhatsappPackage)){
            solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Whatsapp invite sent");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Whatsapp invite sent"), null);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = "";
            waIntent.setPackage(lWhatsappPackage);
            if (waIntent != null) {
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                iContext.startActivity(Intent.createChooser(waIntent, "Share with"));
            }
        }else{
            solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Whatsapp not installed");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Whatsapp not installed"), null);
            Toast.makeText(iContext, R.string.whatsapp_not_installed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes every invited user's preview file in the background, clearing the image cache entry
     * and cancelling any pending preview download for each, then marks the picpal so later calls
     * return early. Empty or unreadable user lists just set the flag.
     */
    public void deletePreviewImages(final String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "deletePreviewImages()++");

        if(null == aPicpalID) {
            Logger.e("solmeraPicpalEngine", "aPicpalID is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
            return;
        }

        final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if(null == lPicpal) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
            return;
        }

        if(true == lPicpal.ArePreviewsDeleted()) {
            Logger.d("solmeraPicpalEngine", "ArePreviewDeleted is true. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String lInvitedUsers = lPicpal.getiUsersList();
                if(null == lInvitedUsers ||
                        lInvitedUsers.isEmpty()) {
                    Logger.e("solmeraPicpalEngine", "lInvitedUsers: " + lInvitedUsers);
                    Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
                    lPicpal.setArePreviewsDeleted(true);
                    lPicpal.save();
                    return null;
                }

                ArrayList<String> lInvitedUsersList = solmeraHuddleUtils.getInvitedUserIDs(lInvitedUsers);
                if(null == lInvitedUsersList ||
                        lInvitedUsersList.isEmpty()) {
                    Logger.e("solmeraPicpalEngine", "lInvitedUsersList is null or empty");
                    Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");

                    lPicpal.setArePreviewsDeleted(true);
                    lPicpal.save();
                    return null;
                }

                for(String lUserID : lInvitedUsersList) {
                    final String lPreviewFilePath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpal.getmID(), lUserID);
                    File lPreviewFile = new File(lPreviewFilePath);
                    if(null == lPreviewFile &&
                            !lPreviewFile.exists()) {
                        Logger.e("solmeraPicpalEngine", "lPreviewFile is null or does not exists");
                        Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
                        continue;
                    }
                    // Invalidated before deletion so Picasso does not keep serving the cached
                    // bitmap for this path.
                    Picasso.with(iContext).invalidate(lPreviewFile);
                    cancelDownloadOfPreviewImage(aPicpalID, lUserID);

                    //delete the file
                    lPreviewFile.delete();
                }
                lPicpal.setArePreviewsDeleted(true);
                lPicpal.save();

                return null;
            }
        }.execute();

        Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
    }

    /**
     * Synchronous single-participant version. It neither cancels downloads nor sets the
     * previews-deleted flag.
     */
    public void deletePreviewImageOfParticipant(final String aPicpalID, final String aParticipantID) {
        Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()++");

        if(null == aPicpalID ||
                null == aParticipantID) {
            Logger.e("solmeraPicpalEngine", "aPicpalID or participantID is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
            return;
        }

        final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if(null == lPicpal) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
            return;
        }

        final String lPreviewFilePath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpal.getmID(), aParticipantID);
        if(null == lPreviewFilePath) {
            Logger.e("solmeraPicpalEngine", "lPreviewFilePath is null. Return");
            return;
        }

        File lPreviewFile = new File(lPreviewFilePath);
        if(null == lPreviewFile &&
                !lPreviewFile.exists()) {
            Logger.e("solmeraPicpalEngine", "lPreviewFile is null or does not exists");
            Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
            return;
        }

        //delete the file
        lPreviewFile.delete();

        Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
    }

    /**
     * This method looks into shared prefs and finds if app rating
     * is to be shown. Based on the shared pref it shows app rating
     * dialog.
     */
    public void checkAndShowAppRatingDialog() {
        // While the prompt is enabled, each call increments DonePicpalCount and broadcasts the
        // rating request when the new count is 3 or 20. Example: stored 2 becomes 3 and triggers
        // it, while 3 becomes 4 and does not.
        Logger.d("solmeraPicpalEngine", "checkAndShowAppRatingDialog()++");

        boolean lShouldShowRateDialog = iSharedPreferences.getBoolean("ShouldShowRateDialog", true);
        if(!lShouldShowRateDialog) {
            Logger.w("solmeraPicpalEngine", "Saved as not to show. Return");
            Logger.d("solmeraPicpalEngine", "checkAndShowAppRatingDialog()--");
            return;
        }

        int lPicpalCount = iSharedPreferences.getInt("DonePicpalCount", 0);

        Logger.d("solmeraPicpalEngine", "before saving lPicpalCount " + lPicpalCount);

        // The pre-increment stores and compares the new count.
        iSharedPreferences.edit().putInt("DonePicpalCount", ++lPicpalCount).commit();

        Logger.d("solmeraPicpalEngine", "after saving lPicpalCount " + lPicpalCount);

        //Show the app rating dialog if it is third or twentieth picpal created
        if(3 == lPicpalCount ||
                20 == lPicpalCount) {
            Logger.d("solmeraPicpalEngine", "lPicpal count is 2. Showing app rating ");
            solmeraBroadcastUtils.broadcastRateApp(iContext);
            Logger.d("solmeraPicpalEngine", "checkAndShowAppRatingDialog()--");
        }
    }

    /**
     * Requests system friends with status "both" since LastSystemFriendsSync and returns them
     * keyed by user ID. Errors are logged only, without a callback, and a parse error delivers
     * whatever was read.
     */
    public void getFunAndTeamPicpalList(final solmeraPicpalEngineCallbacks.OnSystemFriendsListener aListener) {
        Logger.d("solmeraPicpalEngine", "getFunAndTeamPicpalList()++");

        ArrayList<String> lRequiredUserStatus = new ArrayList<>();
        lRequiredUserStatus.add("both");

        Logger.d("solmeraPicpalEngine", "aRequiredUserStatus: " + lRequiredUserStatus.toString());

        long lLastSystemFriendsSync = iSharedPreferences.getLong("LastSystemFriendsSync", 0);
        Logger.d("solmeraPicpalEngine", "lLastSystemFriendsSync: " + lLastSystemFriendsSync);

        iHttpEngine.getAllSystemFriends(lLastSystemFriendsSync, lRequiredUserStatus, new solmeraHttpEngineCallbacks.OnSystemFriendsListener() {
            @Override
            public void onSystemFriendsResponse(String aError, String aResponse) {
                Logger.d("solmeraPicpalEngine", "onSystemFriendsResponse");
                if(null != aError) {
                    Logger.d("solmeraPicpalEngine", aError);
                } else {
                    HashMap<String, solmeraFacebookContact> lSystemContacts = new HashMap<>();

                    Logger.d("solmeraPicpalEngine", "aResponse: " + aResponse);

                    try {
                        JSONObject lResponse = new JSONObject(aResponse);
                        JSONArray lSystemContactsArray = lResponse.getJSONArray("iResult");
                        for(int lContactsPosition = 0; lContactsPosition < lSystemContactsArray.length(); lContactsPosition++) {
                            JSONObject lContactObject = lSystemContactsArray.getJSONObject(lContactsPosition);
                            String lUserID = lContactObject.getString("iUserID");
                            String lUsername = lContactObject.getString("iUsername");
                            String lProfileImageID = lContactObject.getString("iProfileImageID");
                            String lVersion = lContactObject.getString("version");
                            String lConnectionStatus =  lContactObject.getString("connectionStatus");

                            solmeraFacebookContact lSystemContact = new solmeraFacebookContact();

                            lSystemContact.setUserID(lUserID);
                            lSystemContact.setUserName(lUsername);
                            lSystemContact.setUserImageID(lProfileImageID);
                            lSystemContact.setiUserVersion(lVersion);
                            lSystemContact.setUserStatus(lConnectionStatus);

                            // A later entry with the same user ID replaces an earlier one.
                            lSystemContacts.put(lUserID, lSystemContact);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(null != aListener) {
                        aListener.onSystemFriendsAvailable(null, lSystemContacts);
                    }
                }
            }
        });

        Logger.d("solmeraPicpalEngine", "getFunAndTeamPicpalList()++");
    }


  /**
   * For each invited user, downloads the preview unless a with-text or plain participant file
   * already exists. Each saved preview triggers a database refresh and a preview broadcast.
   */
  public void downloadAllPreviewImages(final String aPicpalID)
  {
    Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()++");

    if(aPicpalID == null)
    {
      Logger.e("solmeraPicpalEngine", "aPicpalUsersArrayString is null");
      Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()--");
    }

    final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
    if(lPicpal == null)
    {
      Logger.e("solmeraPicpalEngine", "lPicpal is null. Cannot proceed");
      Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()--");
    }
    else
    {
      String lUsersArrayString = lPicpal.getiUsersList();
      if(lUsersArrayString != null && !lUsersArrayString.isEmpty())
      {
        Logger.d("solmeraPicpalEngine", "aPicpalUsersArrayString: " + lUsersArrayString.toString());

        try
        {
          //Create a Json Array from the passed string
          JSONArray lUsersIDArray = new JSONArray(lUsersArrayString);

          for (int lUserPosition = 0; lUserPosition < lUsersIDArray.length(); lUserPosition++)
          {
            JSONObject lUserObject = lUsersIDArray.getJSONObject(lUserPosition);

            //Get the UserID from the user-object
            String lUserID = lUserObject.optString(HuddleJSONInfo.KEY_MOBILE);

            // The user ID comes from the mobile key, then the user ID key, then the Facebook user
            // ID key, and only the last is required.
            if(lUserID == null || lUserID.isEmpty())
            {
              lUserID = lUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
            }

            if(lUserID == null || lUserID.isEmpty())
            {
              lUserID = lUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
            }

            Logger.d("solmeraPicpalEngine", "Checking if preview image is there or not for UserID " + lUserID);

            //Check if file already exists
            if(doesParticipantFileWithTextExist(aPicpalID, lUserID))
            {
              Logger.w("solmeraPicpalEngine", "ParticipantFileWithTextexists. Not downloading again");
            }
            else
            {
              String lPreviewImagePath = solmeraFileUtils.generateParticipantMediaPath(iContext, aPicpalID, lUserID);
              File lPreviewFile = new File(lPreviewImagePath);

              if(lPreviewFile == null || !lPreviewFile.exists())
              {
                //Download the preview image
                myThis.downloadIntermediateImage(aPicpalID, lUserID, new solmeraPicpalEngineCallbacks.OnPreviewListener()
                {
                  @Override
                  public void onPreviewAvailable(String aError, String aPicpalID, String aImageID,
                                                 String aSavedPath, JSONObject aPreviewDetails)
                  {
                    if(aError != null)
                    {
                      Logger.e("solmeraPicpalEngine", "onIntermediateCollageDownload: Error " + aError);
                    }
                    else
                    {
                      //Valid path means file successfully downloaded. Create and broadcast preview image url.
                      if(aPicpalID == null ||
                          aImageID == null ||
                          aSavedPath == null ||
                          aPreviewDetails == null)
                      {
                        //Log it
                        Logger.d("solmeraPicpalEngine", "Either ID or saved path is null. Return");
                      }
                      else
                      {
                        Logger.d("solmeraPicpalEngine", "PicpalID: " + aPicpalID + " aSavedPath: " + aSavedPath);
                        //Broadcast it back
                      solmeraBroadcastUtils.broadcastRefresFromDatabase(iContext, aPicpalID);

                        solmeraBroadcastUtils.broadcastPreviewImage(
                            iContext, aPicpalID, aPreviewDetails, false);
                      }
                    }
                  }
                });
              }
              else
              {
                Logger.w("solmeraPicpalEngine", "Preview File exists. Not downloading");
              }
            }
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }

        Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()--");
      }
      else
      {
        Logger.e("solmeraPicpalEngine", "lUsersArrayString is either null or empty");
      }
    }
  }


  public void getUserLocation(final Activity aActivity,
                              final boolean aShouldGetFromNetworkProvider,
                              final solmeraPicpalEngineCallbacks.OnUserLocationListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "getUserLocation()++");

    // A null activity reports "Activity null" with both coordinates 0.
    if(aActivity == null)
    {
      Logger.e("solmeraPicpalEngine", "aActivity is null");

      if(aListener != null)
      {
        aListener.onUserLocationAvailable("Activity null", 0 , 0);
      }

      Logger.d("solmeraPicpalEngine", "getUserLocation()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "getUserLocation()--");
    }
  }

  /**
   * Disconnects the location client when one is held.
   */
  public void disconnectLocation()
  {
    Logger.d("solmeraPicpalEngine", "disconnectLocation()++");
    if(iGoogleClient == null)
    {
      Logger.d("solmeraPicpalEngine", "disconnectLocation: iGoogleClient is null. Return");
      Logger.d("solmeraPicpalEngine", "disconnectLocation()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "disconnecting Location service");
      iGoogleClient.disconnect();
      Logger.d("solmeraPicpalEngine", "disconnectLocation()--");
    }
  }

  public void sendUserPosition(float aLatitude, float aLongitude,
                               solmeraPicpalEngineCallbacks.OnUserLocationSendListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "sendUserPosition()++");
    // The result is only logged; the listener argument is not used.
    iHttpEngine.sendUserPosition(aLatitude, aLongitude,
                                 new solmeraHttpEngineCallbacks.OnUserLocationSendListener()
                                 {
                                   @Override
                                   public void onUserLocationSent(String aError,
                                                                  String aResponse)
                                   {
                                     if(aError != null)
                                     {
                                       Logger.e("solmeraPicpalEngine", "sendUserPosition: " + aError);
                                     }
                                     else
                                     {
                                       Logger.d("solmeraPicpalEngine", "sendUserPosition: aResponse: " + aResponse);
                                     }
                                   }
                                 });
    Logger.d("solmeraPicpalEngine", "sendUserPosition()--");
  }

  /**
   * Returns Media/selfie_invite.jpg in the default file directory. The name is fixed, so each new
   * invitation image replaces the previous one.
   */
  public String generateInvitationFilePath()
  {
    Logger.d("solmeraPicpalEngine", "generateInvitationFilePath()++");
    String lFilePath = null;
    String lMediaDir = solmeraGenericUtils.getDefaultFilePath(iContext, "Media");
    Logger.d("solmeraPicpalEngine", "Saving friend invitation image in directory: " + lMediaDir);
    lMediaDir = lMediaDir + "/selfie_invite.jpg";
    Logger.d("solmeraPicpalEngine", "Saving friend invitation image at path: " + lMediaDir);
    lFilePath = lMediaDir;

    Logger.d("solmeraPicpalEngine", "generateInvitationFilePath()--");
    return lFilePath;
  }

  public void sendPoke(final String aPicpalID, final String aUserIDPoked,
                       final solmeraPicpalEngineCallbacks.OnPokeSentListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "sendPoke()++");
    // Logs the outcome and relays only the error, null on success.
    iHttpEngine.sendPoke(aPicpalID, aUserIDPoked,
                         new solmeraHttpEngineCallbacks.OnPokeSentListener()
                         {
                           @Override
                           public void onPokeSent(String aError)
                           {
                             if(aError != null)
                             {
                               Logger.d("solmeraPicpalEngine", "sendPoke() : To Picpal " + aPicpalID +
                                             " User " + aUserIDPoked  +" Failed with Error " + aError);
                             }
                             else
                             {
                               Logger.d("solmeraPicpalEngine", "sendPoke() : To Picpal " + aPicpalID +
                                             " User " + aUserIDPoked  +" Successful");
                             }

                             if(aListener != null)
                             {
                               aListener.onPokeSent(aError);
                             }
                           }
                         });
    Logger.d("solmeraPicpalEngine", "sendPoke()--");
  }

  public void requestPokeInfo(final String aPicpalID,
                              final solmeraPicpalEngineCallbacks.OnPokeInfoListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "requestPokeInfo()++");
    // Relays error, picpal ID and raw response unchanged.
    iHttpEngine.requestPokeInfo(aPicpalID,
                                new solmeraHttpEngineCallbacks.OnPokeInfoListener()
                                {
                                  @Override
                                  public void onPokeInfoAvailable(String aError,
                                                                        String aPicpalID,
                                                                        String aResponse)
                                  {
                                    if(aError != null)
                                    {
                                      Logger.d("solmeraPicpalEngine", "requestPokeInfo() : To Picpal " + aPicpalID +
                                                    " Failed with Error " + aError);
                                    }
                                    else
                                    {
                                      Logger.d("solmeraPicpalEngine", "requestPokeInfo() : To Picpal " + aPicpalID +
                                                    " Successful");
                                    }

                                    if(aListener != null)
                                    {
                                      aListener.onPokeInfoAvailable(aError, aPicpalID, aResponse);
                                    }
                                  }
                                });
    Logger.d("solmeraPicpalEngine", "requestPokeInfo()--");

  }

  /**
   * Reads the snooze-period set from HuddleConfig, turns it into one integer and starts the huddle
   * with it. The listener gets the huddle UUID and whether the start succeeded; a null engine
   * reports no ID and false.
   */
  public void startPicpal(IndividualHuddleEngine aIndividualHuddleEngine,
                          final solmeraPicpalEngineCallbacks.OnPicpalStartListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "startPicpal()++");

    if(aIndividualHuddleEngine == null)
    {
      Logger.d("solmeraPicpalEngine", "aIndividualHuddleEngine is null. Return");
      Logger.d("solmeraPicpalEngine", "startPicpal()--");

      if(aListener != null)
      {
        aListener.onPicpalStarted(null, false);
      }
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "Starting Picpal for ID " + aIndividualHuddleEngine.mCreatedHuddleUUID);

      //Get the snoozetime from shared preferences and set it to individual huddler engine
      Set < String > lSnoozeTimeList = iConfigPreference.getStringSet(HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD, new HashSet<String>());
      Logger.d("solmeraPicpalEngine", "Snooze String set" + lSnoozeTimeList.toString());

      int lSnoozeTime = 0;

      Object[] lStringArray = lSnoozeTimeList.toArray();

      if(lStringArray.length == 0)
      {
        lSnoozeTime = 0;
      }

      //The last entry of the set wins
      for (int lCount = 0; lCount < lStringArray.length; lCount++)
      {
        // Example: {"30"} gives 30, and an empty set keeps 0. Every entry must parse as an integer
        // or parseInt throws.
        lSnoozeTime = Integer.parseInt(lStringArray[lCount].toString()) ;

      }

      Logger.d("solmeraPicpalEngine", "Snooze String set value" + lSnoozeTime);
      final boolean lIsPicpalStarted = aIndividualHuddleEngine.startHuddle(lSnoozeTime);

      Logger.d("solmeraPicpalEngine", "lIsPicpalStarted: " + lIsPicpalStarted);

      if(aListener != null)
      {
        aListener.onPicpalStarted(aIndividualHuddleEngine.mCreatedHuddleUUID, lIsPicpalStarted);
      }

      Logger.d("solmeraPicpalEngine", "startPicpal()--");
    }
  }

  /**
   * Hands a captured image path, text info and retake count to the huddle's engine, rebuilding
   * that engine from the database after a restart. Invalid input or an unknown huddle only logs.
   */
  public void setReceivedDataToIndividualHuddleEngine
      (String aPicpalID, String aImagePath, JSONObject aTextInfoObject, int aRetakeCount)
  {
    Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()++");

    //Check if parameters are valid
    if(aPicpalID == null || aPicpalID.isEmpty() ||
        aImagePath == null || aImagePath.isEmpty() ||
        aTextInfoObject == null)
    {
      Logger.e("solmeraPicpalEngine", "passed parameters are either null or empty");
      Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID + " aImagePath: " + aImagePath +
                    " aTextInfoObject: " + aTextInfoObject.toString() +
                    " aRetakeCount:" + aRetakeCount);

      //Retrieve the individual huddle engine and call the function
      if(iHuddleEngine == null)
      {
        iHuddleEngine = HuddleEngine.getInstance(iContext);
      }

      IndividualHuddleEngine lReceivedIndividualHuddleEngine = iHuddleEngine.getHuddle(aPicpalID);

      //After an application restart, we will not have any array of individual huddle engine
      //Hence, create it from database
      if(lReceivedIndividualHuddleEngine == null)
      {
        lReceivedIndividualHuddleEngine = iHuddleEngine.createHuddleFromDatabase(aPicpalID);
      }

      if(lReceivedIndividualHuddleEngine == null)
      {
        Logger.e("solmeraPicpalEngine", "lReceivedIndividualHuddleEngine is null from database. Retuirn");
        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
      else
      {
        //set retake count
        lReceivedIndividualHuddleEngine.setRetakeCount(aRetakeCount);

        //set image
        lReceivedIndividualHuddleEngine.setTempImagePath(aImagePath);

        //Set textinfo
        lReceivedIndividualHuddleEngine.setTextInfo(aTextInfoObject);

        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
    }
  }

  /**
   * Same engine lookup, then asks the engine to send its image data directly.
   */
  public void sendImageAndTextInfoToServer(String aPicpalID)
  {
    Logger.d("solmeraPicpalEngine", "sendImageAndTextInfoToServer()++");

    //Check if parameters are valid
    if((aPicpalID == null) || (aPicpalID.isEmpty()))
    {
      Logger.e("solmeraPicpalEngine", "passed parameters are either null or empty");
      Logger.d("solmeraPicpalEngine", "sendImageAndTextInfoToServer()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID);
      //Retrieve the individual huddle engine and call the function
      if(iHuddleEngine == null)
      {
        iHuddleEngine = HuddleEngine.getInstance(iContext);
      }

      IndividualHuddleEngine lReceivedIndividualHuddleEngine = iHuddleEngine.getHuddle(aPicpalID);

      //After an application restart, we will not have any array of individual huddle engine
      //Hence, create it from database
      if(lReceivedIndividualHuddleEngine == null)
      {
        lReceivedIndividualHuddleEngine = iHuddleEngine.createHuddleFromDatabase(aPicpalID);
      }

      if(lReceivedIndividualHuddleEngine == null)
      {
        Logger.e("solmeraPicpalEngine", "lReceivedIndividualHuddleEngine is null from database. Retuirn");
        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
      else
      {
        lReceivedIndividualHuddleEngine.directlySendImageData();

        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
    }
  }

  /**
   * Synchronized and flag-guarded so each picpal's completion is announced once; the stored flag
   * is set before the notice is sent. Background apps get a system notification, foreground apps a
   * drop-down broadcast that also carries the ID as shareid.
   */
  synchronized public void checkAndShowCompletionNotification(String aPicpalID, String aSubject)
  {
    Logger.d("solmeraPicpalEngine", "CompletionInfo: checkAndShowCompletionNotification()++");

    //Check if ID is valid and handle it
    if((aPicpalID == null) || (aSubject == null))
    {
      Logger.e("solmeraPicpalEngine", "aPicpalID is null");
      Logger.d("solmeraPicpalEngine", "checkAndShowCompletionNotification()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "CompletionInfo: checking if notificaiton is already shown for ID: "
                    + aPicpalID + " aMessage: " + aSubject);

      boolean lIsCompletionNotificationShown = solmeraPicpal.isCompletionNotified(aPicpalID);
      Logger.d("solmeraPicpalEngine", "CompletionInfo: lIsCompletionNotificationShown: "
                    + lIsCompletionNotificationShown);

      if(lIsCompletionNotificationShown)
      {
        Logger.w("solmeraPicpalEngine", "Notification is already shown. Not showing again");
        Logger.d("solmeraPicpalEngine", "checkAndShowCompletionNotification()--");
      }
      else
      {
        Logger.d("solmeraPicpalEngine", "CompletionInfo: Showing notification");

        //Mark the field as true for completion shown
        solmeraPicpal.setCompletionNotified(aPicpalID, true);

        //Else show the notification now
        Bundle lInfoBundle = new Bundle();
        lInfoBundle.putString("category", "COMPLETION_CATEGORY");
        String lAppendingMessage = iContext.getResources().getString(R.string.picpal_completion_message);
        String lMessage = null;

        if(aSubject.isEmpty())
        {
          lMessage = lAppendingMessage;
        }
        else
        {
          // Example: subject Trip gives "Trip" in quotes followed by the completion text; an empty
          // subject gives the text alone.
          lMessage = "" + '"' + aSubject + '"' + " " + lAppendingMessage;
        }
        Logger.d("solmeraPicpalEngine", "CompletionInfo: lMessage: " + lMessage);
        lInfoBundle.putString("message", lMessage);
        lInfoBundle.putString("huddleId", aPicpalID);

        if(((PicpalApplication)iContext.getApplicationContext()).isAppInBackground())
        {
          Logger.d("solmeraPicpalEngine", "App is in background. Showing notification");
          solmeraNotifyUtils.sendNotification(iContext, lInfoBundle);
        }
        else
        {
          Logger.d("solmeraPicpalEngine", "App is on foreground. Showing dropdown notification");
          //Instead of a system notification, send it to the dropdown
          lInfoBundle.putString("shareid", aPicpalID);
          solmeraBroadcastUtils.broadcastDropDownNotification(iContext, lInfoBundle);
        }

        Logger.d("solmeraPicpalEngine", "CompletionInfo: checkAndShowCompletionNotification()--");
      }
    }
  }

  /**
   * Deletes the with-text participant file at the path the file utility builds. A missing file or
   * path only logs.
   */
  public void deleteParticipantFileWithText(Context aContext, String aPicpalID, String aParticipantID)
  {
    Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()++");

    //Parameters check
    if((aPicpalID == null) || (aParticipantID == null))
    {
      Logger.e("solmeraPicpalEngine", "Either ID or ParticipantID is null. Return");
      Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID + " aParticipantID: " + aParticipantID);

      String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPathWithText(
          aContext, aPicpalID, aParticipantID);

      if((lParticipantFilePath != null) && (lParticipantFilePath.isEmpty() == false))
      {
        Logger.d("solmeraPicpalEngine", "lParticipantFilePath: " + lParticipantFilePath);
        File aFileToDelete = new File(lParticipantFilePath);
        if((aFileToDelete != null) && (aFileToDelete.exists()))
        {
          Logger.d("solmeraPicpalEngine", "deleting file with text");
          aFileToDelete.delete();
          Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
        }
        else
        {
          Logger.e("solmeraPicpalEngine", "aFileToDelete is null");
          Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
        }
      }
      else
      {
        Logger.e("solmeraPicpalEngine", "lParticipantFilePath is null. Return");
        Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
      }
    }
  }

  /**
   * Same for the picpal's own with-text file.
   */
  public void deletePicpalFileWithText(Context aContext, String aPicpalID)
  {
    Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()++");

    //Parameters check
    if(aPicpalID == null)
    {
      Logger.e("solmeraPicpalEngine", "Either ID is null. Return");
      Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID);

      String lPicpalFilePath = solmeraFileUtils.generatePicpalPathWithText(aContext, aPicpalID);

      if((lPicpalFilePath != null) && (lPicpalFilePath.isEmpty() == false))
      {
        Logger.d("solmeraPicpalEngine", "lPicpalFilePath: " + lPicpalFilePath);
        File aFileToDelete = new File(lPicpalFilePath);
        if((aFileToDelete != null) && (aFileToDelete.exists()))
        {
          Logger.d("solmeraPicpalEngine", "deleting file with text");
          aFileToDelete.delete();
          Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
        }
        else
        {
          Logger.e("solmeraPicpalEngine", "aFileToDelete is null or exists");
          Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
        }
      }
      else
      {
        Logger.e("solmeraPicpalEngine", "lPicpalFilePath is null. Return");
        Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
      }
    }
  }

	/**
	 * Deletes the picpal's with-text file first, then one with-text file per invited user ID.
	 * Returns early when the picpal or its user list is gone.
	 */
	public void deleteAllFileWithText(Context aContext, String aPicpalID)
	{
		Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()++");

		if(aPicpalID == null)
		{
			Logger.d("solmeraPicpalEngine", "aPicpalID is null");
			Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");

			return;
		}

		Logger.d("solmeraPicpalEngine", "deleting all Picpal and participant file with text for ID: " + aPicpalID);
		deletePicpalFileWithText(aContext, aPicpalID);

		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

		if(lPicpal == null)
		{
			Logger.e("solmeraPicpalEngine", "lPicpal is null. return");
			Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");

			return;
		}

		String aParticipantString =  lPicpal.getiUsersList();

		if(aParticipantString == null || aParticipantString.isEmpty())
		{
			Logger.e("solmeraPicpalEngine", "aParticipantString is either null or empty");

			return;
		}

		Logger.d("solmeraPicpalEngine", "aParticipantString: " +  aParticipantString);

		ArrayList<String> lContactsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(aParticipantString);

		if(lContactsList == null || lContactsList.isEmpty())
		{
			Logger.d("solmeraPicpalEngine", "lContacts list is either null or empty Return");
			Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");

			return;
		}

		for(String lContact : lContactsList)
		{
			deleteParticipantFileWithText(aContext, aPicpalID, lContact);
		}

		Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");
	}

	/**
	 * Returns true when either ID is null, so a caller such as downloadAllPreviewImages skips the
	 * download. Returns false when no path can be built.
	 */
	public boolean doesParticipantFileWithTextExist(String aPicpalID, String aParticipantID)
	{
		Logger.d("solmeraPicpalEngine", "doesParticipantFileWithTextExist()++");

		if(aParticipantID == null || aPicpalID == null)
		{
			Logger.e("solmeraPicpalEngine", "Either PicpalID or participant ID is null. Return");
			Logger.d("solmeraPicpalEngine", "doesParticipantFileWithTextExist()--");
			return true;
		}

		String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPathWithText(iContext, aPicpalID, aParticipantID);

		if(lParticipantFilePath == null)
		{
			Logger.e("solmeraPicpalEngine", "lParticipantFilePath is null. Return");

			return false;
		}

		File lFile = new File(lParticipantFilePath);

		if(lFile == null)
		{
			Logger.e("solmeraPicpalEngine", "lFile null");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "doesParticipantFileWithTextExist()--");

		return lFile.exists();
	}

	/**
	 * Same rule: a null ID returns true, a missing path false, otherwise whether the file exists.
	 */
	public boolean doesPicpalFileWithTextExist(Context aContext, String aPicpalID)
	{
		Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()++");

		if(aPicpalID == null)
		{
			Logger.e("solmeraPicpalEngine", "Either PicpalID or participant ID is null. Return");
			Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");
			return true;
		}

		String lPicpalFilePath = solmeraFileUtils.generatePicpalPathWithText(aContext, aPicpalID);

		if(lPicpalFilePath == null)
		{
			Logger.e("solmeraPicpalEngine", "lParticipantFilePath is null. Return");
			Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");
			return false;
		}

		File lFile = new File(lPicpalFilePath);

		if(lFile == null)
		{
			Logger.e("solmeraPicpalEngine", "lFile null");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");
		Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");

		return lFile.exists();
	}

	/**
	 * Computes the SHA-1 of a participant's plain image, or of the with-text image when the plain
	 * one is missing, in the background. The stored hash list must be non-empty for any hashing,
	 * and every failure reports a null hash.
	 */
	public void getParticipantImageSHA(String aPicpalID, String aParticipantID, solmeraPicpalEngineCallbacks.OnByteSHAListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "getParticipantImageSHA()++");

		if(aPicpalID == null || aParticipantID == null)
		{
			Logger.e("solmeraPicpalEngine", "getParticipantImageSHA()--");

			aListener.onByteSHAAvailable(aPicpalID, aParticipantID, null);

			return;
		}

		final String lPicpalID = aPicpalID;
		final String lParticipantID = aParticipantID;
		final solmeraPicpalEngineCallbacks.OnByteSHAListener lListener = aListener;

		new AsyncTask<Void, Void, Void>()
		{
			String lSHA = null;

			@Override
			protected Void doInBackground(Void... params)
			{
				Logger.d("solmeraPicpalEngine", "aPicpalID: " + lPicpalID + " aParticipantID: " + lParticipantID);

				solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);

				if (lPicpal == null)
				{
					Logger.e("solmeraPicpalEngine", "lPicpal is null");
				} else
				{
					String lPreviewInfo = lPicpal.getUsersImageHashesList();

					if (lPreviewInfo == null || lPreviewInfo.isEmpty())
					{
						Logger.e("solmeraPicpalEngine", "lPreviewInfo is null");
					} else
					{
						Logger.d("solmeraPicpalEngine", "lPreviewInfo: " +  lPreviewInfo);

						//The participant file may exist without text or with text; check both

						//Get byte array

						Logger.d("solmeraPicpalEngine", "checking for participant file existance");
						String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpalID, lParticipantID);

						File lParticipantFile = new File(lParticipantFilePath);

						if (lParticipantFile.exists() == false)
						{
							Logger.w("solmeraPicpalEngine", "lParticiapntFile without text doesn't exists");

							lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPathWithText(iContext, lPicpalID, lParticipantID);
							lParticipantFile = new File(lParticipantFilePath);

							if (lParticipantFile.exists() == false)
							{
								Logger.e("solmeraPicpalEngine", "participant file with text also doesn't exist");

								return null;
							}
						}

						byte[] lFileBytes = null;

						try
						{
							lFileBytes = solmeraFileUtils.getFileBytes(lParticipantFile);
						} catch (IOException e)
						{
							e.printStackTrace();

							return null;
						}

						lSHA = solmeraGenericUtils.sha1Hash(lFileBytes);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);

				Logger.d("solmeraPicpalEngine", "onPostExecute of getParticipantImageSHA");

				if(lSHA == null)
				{
					Logger.e("solmeraPicpalEngine", "lSHA is null.");

					if(lListener != null)
					{
						lListener.onByteSHAAvailable(lPicpalID, lParticipantID, null);
					}
				}
				else
				{
					Logger.d("solmeraPicpalEngine", "lSHA: " + lSHA);

					if(lListener != null)
					{
						lListener.onByteSHAAvailable(lPicpalID, lParticipantID, lSHA);
					}
				}
			}
		}.execute();

		Logger.d("solmeraPicpalEngine", "checkForHashChange()--");
	}

	/**
	 * Online-only refresh of one picpal from the server status. In order: convo members are
	 * reconciled, frozen members who sent nothing join the left list, a frozen convo becomes
	 * ConvoDone, a user who sent nothing to someone else's frozen convo leaves it, and preview
	 * info goes to handlePreviewInfoFromServer.
	 */
	public void checkAndUpdatePicpal(String aPicpalID)
	{
		Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal()++");
		if(aPicpalID == null  || aPicpalID.isEmpty() )
		{
			Logger.d("solmeraPicpalEngine", "Any of the passed parameter is either null or empty. Return");
			Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal()--");
			return;
		}

		if(solmeraNetworkUtils.checkInternetConnection(iContext) == false)
		{
			return;
		}

		checkPicpalStatus(aPicpalID, new solmeraPicpalEngineCallbacks.OnPicpalEnquireListener()
		{
			@Override
			public void onPicpalEnquireComplete(String aError, String aPicpalID, JSONObject lPicpalResponseInfo)
			{
				//Here we will be check for the new picpal and check if any of the member has sent the picture

				if(aError != null)
				{
					Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: Error: " + aError);
					return;
				}
				else if(lPicpalResponseInfo == null)
				{
					Logger.d("solmeraPicpalEngine","checkAndUpdatePicpal: lPicpalInfo is null ");

					return;
				}

				solmeraPicpal lPicpalToUpdate = solmeraPicpal.getMediaByMediaID(aPicpalID);

				if(lPicpalToUpdate == null)
				{
					Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lPicpalToUpdate is null. Return");
					return;
				}

				String lAlreadyJoinedMembers = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_JOINED_MEMBERS);
				String lLeftMembers = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_ALREADY_LEFT_USERS);
				String lSentPicMembers = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_SENT_PICS_MEMBERS);
				// The senders list is parsed once and reused for the left-list step and the leave
				// check below.
				ArrayList<String> lImageSentMembersUserIDsList = solmeraHuddleUtils.convertJSONArrayToArrayList(lSentPicMembers);
				boolean lAreMembersFrozen =  lPicpalResponseInfo.optBoolean(HuddleJSONInfo.KEY_MEMBERS_FROZEN);

				String lPicpalResponseString = lPicpalResponseInfo.toString();
				Logger.d("solmeraPicpalEngine","checkAndUpdatePicpal: aResponse: " + lPicpalResponseString + " Adjust");

				if(lPicpalToUpdate.isOfTypeConvo())
				{
					Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: Adjusting members");
					myThis.adjustMembers(lPicpalResponseString);
				}

				if (lAreMembersFrozen)
				{
					Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: iInviteesJSONString: " +  lAlreadyJoinedMembers);

					ArrayList<String> lAlreadyJoinedMembersUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lAlreadyJoinedMembers);
					LinkedHashMap<String, solmeraFacebookContact> lAlreadyJoinedMembersDataList = solmeraHuddleUtils.getOrderedInvitedMembersContactData(lAlreadyJoinedMembers);

					Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: iAlreadyLeftMembersString: " +  lLeftMembers);
					ArrayList<String> lAlreadyLeftMembersUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lLeftMembers);

					// Example: joined [A, B, C], senders [A], left [B]: only C is appended to the
					// stored left list.
					if (lAlreadyJoinedMembersUserIDsList != null && !lAlreadyJoinedMembersUserIDsList.isEmpty() && lImageSentMembersUserIDsList != null && !lImageSentMembersUserIDsList.isEmpty())
					{
						try
						{
							Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: Trying to insert not image sent users to left members");
							JSONArray lLeftUsersArray = new JSONArray(lLeftMembers);

							//Here inserting users that didn't send me any image and also the ones that are not included in already left users list
							for (String lUserID : lAlreadyJoinedMembersUserIDsList)
							{

								if (lImageSentMembersUserIDsList.contains(lUserID) == false && lAlreadyLeftMembersUserIDsList.contains(lUserID) == false)
								{
									Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: User did not send image and not included in left users, adding");
									solmeraFacebookContact lContactToAdd = lAlreadyJoinedMembersDataList.get(lUserID);

									if (lContactToAdd != null)
									{
										Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: Adding user " + lContactToAdd.getiDisplayName() + " to left users list");
										JSONObject lObjectToAdd = new JSONObject();
										lObjectToAdd.put(HuddleJSONInfo.KEY_MOBILE, lContactToAdd.getUserID());
										lObjectToAdd.put(HuddleJSONInfo.KEY_NAME, lContactToAdd.getiDisplayName());
										lLeftUsersArray.put(lObjectToAdd);
									}
								}
							}

							//Store the updated left users list
							solmeraPicpal.setAlreadyLeftMembersList(lPicpalToUpdate.getmID(), lLeftUsersArray.toString());
						} catch (JSONException e)
						{
							e.printStackTrace();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				//If the convo is complete and we didn't get the payload. Change to convo done

				if (lAreMembersFrozen && lPicpalToUpdate.isOfTypeConvo() && lPicpalToUpdate.isConvoCompleted() == false)
				{
					// Skipped when already complete, so the refresh broadcast fires once, when the
					// status changes.
					lPicpalToUpdate.setmStatus("ConvoDone");
					lPicpalToUpdate.save();
					solmeraBroadcastUtils.broadcastRefresFromDatabase(iContext, lPicpalToUpdate.getmID());
				}

				//If members are frozen and this user sent no image to a convo owned by someone else, leave and remove the picpal
				if (lPicpalToUpdate.isOfTypeConvo() && lImageSentMembersUserIDsList != null )
				{
					//Get owner
					String lOwnerString = lPicpalToUpdate.getiOwner();
					Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerString: " + lOwnerString);

					if (lOwnerString == null)
					{
						Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerString is null. Return");
						return;
					} else
					{
						String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
						Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerID: " + lOwnerID);

						if (lOwnerID == null || lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID()))
						{
							Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerID is null or of this user. Return");
							return;
						} else
						{
							//Find the owner's contact to check for fb status both
							solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);

							Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lContact: " + lContact);

							boolean lHasUserSentImage = lImageSentMembersUserIDsList.contains(iPicpalEngine.getProfileUser().getmUserID());

							Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lHasUserSentImage: " + lHasUserSentImage + " lAreMembersFrozen: " + lAreMembersFrozen);

							// Leaves only when members are frozen, the owner is not a mutual
							// contact and this user sent nothing. The record is kept with status
							// HuddleDismissed.
							if (lAreMembersFrozen && (lContact == null || lContact.getUserStatus() == null || lContact.getUserStatus().equals("both") == false) && lHasUserSentImage == false)
							{

								Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: User didn't send picture. Deleting");

								if (iHuddleEngine == null)
								{
									iHuddleEngine = HuddleEngine.getInstance(iContext);
								}

								IndividualHuddleEngine lIndividualEngine = iHuddleEngine.getHuddle(aPicpalID);

								if (lIndividualEngine == null)
								{
									lIndividualEngine = iHuddleEngine.createHuddleFromDatabase(aPicpalID);
								}

								if (lIndividualEngine != null)
								{
									lIndividualEngine.leaveHuddle();
								}


								iHuddleEngine.removeHuddleFromMap(aPicpalID);

								lPicpalToUpdate.setmStatus("HuddleDismissed");
								lPicpalToUpdate.save();

								solmeraBroadcastUtils.broadcastRemoveShare(iContext, aPicpalID);
								return;
							}
						}
					}
				}

				String lPreviewInfoString = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_PREVIEWINFO);


				// optString gives "" for a missing key, so a reply without preview info ends the
				// update here.
				if(lPreviewInfoString.isEmpty())
				{
					Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lPreviewInfoString is empty");

					return ;
				}

				// The connection is checked again, since the status reply arrives some time after
				// the first check.
				if(solmeraNetworkUtils.checkInternetConnection(iContext) == false)
				{
					return;
				}

				handlePreviewInfoFromServer(lPicpalToUpdate, lPicpalResponseInfo, lPreviewInfoString);
			}
		});

		Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal()--");
	}

	
	/**
	 * Announces a new preview from another member, naming them by first name. The user's own
	 * images and participants not in the invited list produce nothing.
	 */
	public void showPreviewNewImageNotification(String aPicpalID, String aParticipantID) {
		Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()++");
		
        if (aPicpalID == null || aParticipantID == null) {
            Logger.e("solmeraPicpalEngine", "lInvitedUsersList is null or empty. Return");
            Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
            return;
        }
    	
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
		
		solmeraFacebookContact lContact = lUsersList.get(aParticipantID);
		if (lContact == null) {
			Logger.e("solmeraPicpalEngine", "lContact is null");
			Logger.d("solmeraPicpalEngine", "showPreviewNewImageNotification()--");
			return;
		}
		
		String lMessage = null;
		String lSubject = lPicpal.getmSubject();
		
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

		// In the background the ID goes under huddleId with a system notification; in the
		// foreground it goes under shareid with a drop-down broadcast.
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
	 * Compares the payload's left members with the stored ones and removes newly left users from
	 * the picpal's current users. Runs under the engine monitor and returns the result of the last
	 * removal attempted, or false when none ran.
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
            // Joined-member lists of different sizes end here with false.
            if (lContactsFromServer.size() != lContactsFromDatabase.size()) {
                Logger.e("solmeraPicpalEngine", "adjustMembers: This case should not occur for now");
                return lShouldAdjustMembers;
            }

            HuddleJSONInfo.CommandType lCommandType = solmeraHuddleUtils.getCommand(aPayload);
            boolean lDoesContainProgressKey = solmeraHuddleUtils.doesPayloadContainKey(aPayload, HuddleJSONInfo.KEY_INPROGRESS);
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
                        JSONArray lImageSenderArray = new JSONArray(lImageSendersString);
                        for (String lUserID : lContactsFromServer.keySet()) {
                            Logger.d("solmeraPicpalEngine", "adjustMembers: lUserID: " + lUserID);
                            // Membership is tested on the JSON text with the ID in quotes.
                            // Example: senders ["12","34"] contain "\"12\"", so user 12 counts as
                            // a sender, while "1" would not match.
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
                // Runs only when the counts differ; each server entry not found in the stored list
                // is removed from the current users.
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
                            // Overwritten for each user, so the returned value reflects the last
                            // removal.
                            lShouldAdjustMembers = adjustForLeftUser(lPicpalID, lLeftUserID);
                        }
                    }
                } else {
                    Logger.d("solmeraPicpalEngine", "adjustMembers: left members sizes are same");
                }
            } catch (JSONException e) {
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
     * A removal result of -1 means failure; any other value counts as removed. A null or empty ID
     * gives false.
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
     * Adds every invited user ID to the picpal's current-users list, one call per ID.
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

    /**
     * For memory picpals with no final file: while in progress all previews are fetched, otherwise
     * the final collage is downloaded, throttled by the completed epoch. For other types it stores
     * the order-by epoch, marks a finished convo done and downloads each preview whose server hash
     * differs from the stored one.
     */
    public void handlePreviewInfoFromServer(solmeraPicpal aPicpal, JSONObject aPicpalInfo, String aPreviewInfoFromServer)
    {
        if (aPicpal == null || aPicpal.getmID() == null || aPicpal.getmID().isEmpty() || aPicpalInfo == null ||
          aPreviewInfoFromServer == null || aPreviewInfoFromServer.isEmpty())
        {
            Logger.e("solmeraPicpalEngine", "handlePreviewInfoFromServer: aPicpal or preview info from server is null. Return");
        }
        else
        {
            try
            {
                JSONObject lPreviewInfoFromServerObject = new JSONObject(aPreviewInfoFromServer);

                String   lPicpalType          = aPicpal.getPicpalCollageType();
                String   lPicpalID            = aPicpal.getmID();
                boolean  lIsPicpalInProgress  = aPicpalInfo.optBoolean(HuddleJSONInfo.KEY_INPROGRESS);

                Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lPicpalType: " + lPicpalType +
                                                " lPicpalID: " + lPicpalID + "lIsPicpalInProgress: " + lIsPicpalInProgress);

                if (lPicpalType.equals("memory"))
                {
                    boolean lPicpalFileWithTextExists = doesPicpalFileWithTextExist(iContext, lPicpalID);
                    String  lPicpalFile               = doesPicpalFileExist(lPicpalID);

                    Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lPicpalFileWithTextExists: " +
                      lPicpalFileWithTextExists + " lPicpalFile: " + lPicpalFile);

                    if (lPicpalFileWithTextExists || (lPicpalFile != null && !lPicpalFile.isEmpty()))
                    {
                        Logger.w("solmeraPicpalEngine", "either picpal file or with text exists. Not updating");
                    }
                    else {
                        if (!lIsPicpalInProgress)
                        {
                            boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(iContext, lPicpalID);
                            Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);
                            if (!lDoesPicpalFileWithTextExiss)
                            {
                                String lPicpalFile1 = iPicpalEngine.doesPicpalFileExist(lPicpalID);
                                if (lPicpalFile1 != null)
                                {
                                    Logger.d("solmeraPicpalEngine", "Final Picpal image is present. Return");
                                    Logger.d("solmeraPicpalEngine", "checkPicpalStatus --");
                                }
                                else
                                {
                                    // The completed epoch is stored in milliseconds, and 0 means
                                    // no final download was tried yet.
                                    long lHuddleCompletedEpoch = solmeraPicpal.getPicpalCompletedEpoch(lPicpalID);

                                    if (lHuddleCompletedEpoch == 0)
                                    {
                                        Logger.d("solmeraPicpalEngine", "lHuddleCompletedEpoch is 0. Not downloading from HTTP");

                                        // Recorded before the download, so a repeat call soon
                                        // after takes the throttled branch below.
                                        solmeraPicpal.setiPicpalCompletedEpoch(lPicpalID, System.currentTimeMillis());

                                        getPicpalImage(lPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {

                                            @Override
                                            public void onMediaDownloadComplete(final String aError, final String aShareID, final String aSavedPath) {

                                                if (aError != null) {
                                                    Logger.e("solmeraPicpalEngine", aError);
                                                    // On this first attempt a failed download deletes
                                                    // the picpal locally.
                                                    iPicpalEngine.deletePicpal(iContext, aShareID);
                                                } else {
                                                    Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                                                    if (lFileResolution == null) {
                                                        Logger.d("solmeraPicpalEngine", "File does'n't exists after saving. Return ");
                                                    } else {
                                                        solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aShareID);

                                                        if (lDownloadedPicpal != null) {
                                                            deletePreviewImages(aShareID);
                                                            deleteTempFile(aShareID);

                                                            lDownloadedPicpal.setmStatus("Done");
                                                            lDownloadedPicpal.setmPath(aSavedPath);
                                                            lDownloadedPicpal.setImageWidth(lFileResolution.x);
                                                            lDownloadedPicpal.setImageHeight(lFileResolution.y);
                                                            lDownloadedPicpal.setIsFinalPicpalDownloaded(true);
                                                            lDownloadedPicpal.setHasUserJoined(true);
                                                            lDownloadedPicpal.save();

                                                            String lStatus = lDownloadedPicpal.getmStatus();
                                                            Logger.d("solmeraPicpalEngine", "CompletionInfo: downloadPicpalFromEngine: lStatus: " +
                                                                    lStatus + " lPicpal.isCompletionNotified(): " + lDownloadedPicpal.isCompletionNotified());

                                                            if (lStatus != null && !(lStatus.equals("Done") && lDownloadedPicpal.isCompletionNotified())) {
                                                                Logger.d("solmeraPicpalEngine", "CompletionInfo: downloadPicpalFromEngine: " +
                                                                        "Showing notification for completion in shared image");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // Divided by 1000 because the epoch was stored in
                                        // milliseconds. A retry happens only when the difference
                                        // is at least 60.
                                        long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lHuddleCompletedEpoch / 1000);

                                        Logger.d("solmeraPicpalEngine", "lTimeDifference for completed Picpal is " + lTimeDifference);

                                        if (lTimeDifference < 60)
                                        {
                                            Logger.w("solmeraPicpalEngine", "lTimeDifference is less than 5 min. Not downloading");
                                        }
                                        else
                                        {
                                            solmeraPicpal.setiPicpalCompletedEpoch(lPicpalID, System.currentTimeMillis());

                                            iPicpalEngine.getPicpalImage(lPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {

                                                @Override
                                                public void onMediaDownloadComplete(final String aError,
                                                                                    final String aShareID, final String aSavedPath)
                                                {
                                                    if (aError != null) {
                                                        Logger.e("solmeraPicpalEngine", "Error: "  + aError);
                                                        Logger.d("solmeraPicpalEngine", "downloading intermediate collage");
                                                    } else {
                                                        if (aSavedPath != null) {
                                                            Logger.d("solmeraPicpalEngine", "Final image saved at path " + aSavedPath);
                                                            Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                                                            if (lFileResolution == null) {
                                                                Logger.d("solmeraPicpalEngine", "File does'n't exists after saving. Return ");
                                                            } else {
                                                                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
                                                                if (lPicpal != null)
                                                                {
                                                                    lPicpal.setmPath(aSavedPath);
                                                                    lPicpal.setmStatus("Done");
                                                                    lPicpal.setIsFinalPicpalDownloaded(true);
                                                                    lPicpal.setImageHeight(lFileResolution.y);
                                                                    lPicpal.setImageWidth(lFileResolution.x);
                                                                    lPicpal.save();
                                                                }
                                                                iPicpalEngine.deleteTempFile(aShareID);
                                                                iPicpalEngine.deletePreviewImages(aShareID);

                                                                if (iHuddleEngine == null)
                                                                {
                                                                    iHuddleEngine = HuddleEngine.getInstance(iContext);
                                                                }
                                                                iHuddleEngine.removeHuddleFromMap(aShareID);

                                                                Logger.d("solmeraPicpalEngine", "CompletionInfo: completion in socketconnectionservice");

                                                                if(lPicpal == null)
                                                                {
                                                                    Logger.d("solmeraPicpalEngine", "CompletionInfo: lPicpal is null. Not showing notification");
                                                                }
                                                                else
                                                                {
                                                                    String lStatus = lPicpal.getmStatus();
                                                                    Logger.d("solmeraPicpalEngine", "CompletionInfo: lStatus: " +
                                                                            lStatus + " lPicpal.isCompletionNotified(): " + lPicpal.isCompletionNotified());
                                                                    if (lStatus != null && !(lStatus.equals("Done") && lPicpal.isCompletionNotified())) {
                                                                        Logger.d("solmeraPicpalEngine", "Showing notification for completion in shared image");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            Logger.d("solmeraPicpalEngine", "downloading all preview images");
                            iPicpalEngine.downloadAllPreviewImages(lPicpalID);
                        }
                    }
                }
                else
                {
                    long lOrderByEpoch = aPicpalInfo.optLong(HuddleJSONInfo.KEY_ORDER_BY);
                    Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lOrderByEpoch: " + lOrderByEpoch);
                    if (lOrderByEpoch > 0)
                    {
                        Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: saving lOrderByEpoch ");
                        solmeraPicpal.setPicpalOrderByEpoch(aPicpal.getmID(), lOrderByEpoch);
                    }

                    if (lIsPicpalInProgress == false && aPicpal.isConvoCompleted() == false)
                    {
                        Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: Setting Picpal as convo completed");
                        aPicpal.setmStatus("ConvoDone");
                        aPicpal.save();
                    }

                    String     lPreviewInfoStringFromDatabase = aPicpal.getUsersImageHashesList();
                    JSONObject lPreviewInfoInDatabaseObject ;

                    if (lPreviewInfoStringFromDatabase != null && !lPreviewInfoStringFromDatabase.isEmpty()) {
                        lPreviewInfoInDatabaseObject = new JSONObject(lPreviewInfoStringFromDatabase);
                    } else {
                        lPreviewInfoInDatabaseObject = new JSONObject();
                    }

                    Iterator<String> iter = lPreviewInfoFromServerObject.keys();
                    while (iter.hasNext())
                    {
                        String      key = iter.next();
                        // optString gives "" for a participant not stored locally, so new
                        // participants always differ and are downloaded.
                        String      lDatabaseValueForKey = lPreviewInfoInDatabaseObject.optString(key);
                        String      lServerValueForKey = lPreviewInfoFromServerObject.getString(key);

                        Logger.d("solmeraPicpalEngine", "enquirePicpal: key: " + key + " lDatabaseValueForKey: " + lDatabaseValueForKey + " lServerValueForKey: " + lServerValueForKey);

                        // Example: stored {u1: "aa"} and server {u1: "aa", u2: "bb"}: only u2's
                        // preview is downloaded.
                        if (lDatabaseValueForKey.equals(lServerValueForKey))
                        {
                            Logger.d("solmeraPicpalEngine", "enquirePicpal: DatabaseValue matches with server key. no need to download");
                        }
                        else
                        {
                            Logger.d("solmeraPicpalEngine", "Missmatch in preview SHA. Downloading new preview");
                            iPicpalEngine.downloadIntermediateImage(aPicpal.getmID(), key, new solmeraPicpalEngineCallbacks.OnPreviewListener() {

                                @Override
                                public void onPreviewAvailable(String aError, String aPicpalID, String aImageID, String aSavedPath, JSONObject aPreviewDetails) {

                                    solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

                                    if (lDownloadedPicpal == null) {
                                        Logger.e("solmeraPicpalEngine", " onPreviewAvailable: lDownloadedPicpal is null");
                                    } else {
                                        if (aError != null) {
                                            Logger.e("solmeraPicpalEngine", "onPreviewAvailable: onIntermediateCollageDownload: Error " + aError);
                                        } else {
                                            if (aPicpalID != null && aImageID != null && aSavedPath != null && aPreviewDetails != null) {
                                                Logger.d("solmeraPicpalEngine", " onPreviewAvailable: aPreviewDetails: " + aPreviewDetails.toString() + " aSavedPath: " + aSavedPath);

                                                solmeraBroadcastUtils.broadcastRefresFromDatabase(iContext, aPicpalID);
                                                solmeraBroadcastUtils.broadcastPreviewImage(iContext, aPicpalID, aPreviewDetails, false);
                                            } else {
                                                Logger.d("solmeraPicpalEngine", " onIntermediateCollageDownload: Either ID or saved path is null. Return");
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
            catch (JSONException lJSONException)
            {
                lJSONException.printStackTrace();
            }
        }
    }

    public void getMissedNotifications(final solmeraPicpalEngineCallbacks.OnMissedNotificationListener aListener)
    {
        Logger.d("solmeraPicpalEngine", "getMissedNotifications()++");

        // Passes iResult to the listener as a JSON array. A parse error reports "Exception".
        iHttpEngine.getMissedNotifications(new solmeraHttpEngineCallbacks.OnMissedNotificationListener() {
            @Override
            public void onMissedNotificationAvailable(String aError, String aResponse) {

                if (aError != null)
                {
                    Logger.e("solmeraPicpalEngine", "onMissedNotificationAvailable(): aError: " + aError);
                    if (aListener != null) { aListener.onMissedNotificationAvailable(aError, null); }
                }
                else
                {
                    Logger.d("solmeraPicpalEngine", "Parsing notifications");
                    try {
                        JSONObject lResponseJSON = new JSONObject(aResponse);
                        JSONArray  lResultArray  = lResponseJSON.getJSONArray("iResult");
                        if (aListener != null) { aListener.onMissedNotificationAvailable(null, lResultArray); }
                    }
                    catch (JSONException lJSONException)
                    {
                        lJSONException.printStackTrace();
                        if (aListener != null) { aListener.onMissedNotificationAvailable("Exception", null); }
                    }

                    Logger.d("solmeraPicpalEngine", "onMissedNotificationAvailable: aResponse: " + aResponse);
                }
            }
        });

        Logger.d("solmeraPicpalEngine", "getMissedNotifications()--");
    }

    /**
     * Returns -1 unless a status code can be read. Any exception, including a missing network
     * response, leaves -1.
     */
    private int extractVolleyErrorStatus(String aErrorString)
    {
        Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus()++");
        int lErrorStatus = -1;
        if (aErrorString == null)
        {
            Logger.e("solmeraPicpalEngine", "extractVolleyErrorStatus: aErrorString is null");
            Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus()--");
        }
        else
        {
            Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus: aErrorString: " + aErrorString);
            try
            {
                VolleyError lError = new VolleyError(aErrorString);

                lErrorStatus = lError.networkResponse.statusCode;
            }
            catch (Exception lException)
            {
                lException.printStackTrace();
                Logger.e("solmeraPicpalEngine", "extractVolleyErrorStatus: exception");
            }

            Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus()--");
        }

        return lErrorStatus;
    }

    /**
     * True only when every ID in the current members list has a plain or with-text participant
     * file; the first missing one returns false. Empty or unreadable member lists give false.
     */
    public synchronized boolean doesAllPreviewFileExists(solmeraPicpal aPicpal)
    {
        Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()++");
        boolean lAllPreviewFilesExist = false;

        if (aPicpal == null)
        {
            Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: aPicpal is either null");
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
        }
        else
        {
            String lPicpalID = aPicpal.getmID();
            String lCurrentMembersList = aPicpal.getCurrentMembersList();

            if (lPicpalID == null || lCurrentMembersList == null || lCurrentMembersList.isEmpty())
            {
                Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: iCurrentMembersList is either null or empty");
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
            }
            else
            {
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: iCurrentMembersList: " + lCurrentMembersList);
                ArrayList<String> lUsersIDList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lCurrentMembersList);
                if (lUsersIDList == null || lUsersIDList.isEmpty())
                {
                    Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: lUsersIDList is either null or empty");
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                }
                else
                {
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: Iterating through all userIDs for images");
                    for (String lUserID : lUsersIDList)
                    {
                        if (!(doesParticipantFileExists(lPicpalID, lUserID) || doesParticipantFileWithTextExist(lPicpalID, lUserID)))
                        {
                            return false;
                        }
                    }

                    lAllPreviewFilesExist = true;
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                }
            }
        }

        return lAllPreviewFilesExist;
    }

    /**
     * Check whether all parttipants preview files exists. If any of the files does not exist
     * return false
     *
     * @param aPicpalID: PicpalID for which files existence needs to be checked
     * @return true if all the particpants file media exists else false
     */
    public boolean doesAllPreviewFileExists(String aPicpalID) {
        // Same check after loading the picpal by ID. Both overloads hold the engine monitor.
        synchronized (this) {
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()++");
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
                if (lDoesParticipantFileExists || lDoesParticipantFileWithTextExists) {
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: image file exists for userID: " + lUserID + " continue");
                } else {
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: user image does not exists");
                    return doesAllPreviewFileExists;
                }
            }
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
        // An empty list sends nothing and calls no listener. Otherwise success is reported as true
        // with a null error.
        Logger.d("solmeraPicpalEngine", "sendFacebookFriends()++");
        if (aContactsList == null || aContactsList.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "sendFacebookFriends: aContactLIst is either null or empty. Return");
        } else {
            iHttpEngine.sendFacebookFriends(aContactsList, new solmeraHttpEngineCallbacks.OnFacebookFriendsSendListener() {
                @Override
                public void onFacebookFriendsListSent(String aError, String aResponse) {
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
        // Online only: for each invited user other than this one who is a known contact with
        // status "invited" or "none", sends a friend request with no mode and no listener.
        Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest()++");
        if (aInvitedUserArrayString == null || aInvitedUserArrayString.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "aInvitedUserArrayString is either null or empty. Return");
            Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest()--");
            return;
        }
        if (!solmeraNetworkUtils.checkInternetConnection(iContext)) {
            return;
        }
        ConcurrentHashMap<String, solmeraFacebookContact> lContacts = ((PicpalApplication) iContext.getApplicationContext()).getFacebookContacts();
        Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: aInvitedUserArrayString: " + aInvitedUserArrayString);
        try {
            JSONArray lUsersArray = new JSONArray(aInvitedUserArrayString);
            for (int lUsersPosition = 0; lUsersPosition < lUsersArray.length(); lUsersPosition++) {
                JSONObject lUserObject = lUsersArray.optJSONObject(lUsersPosition);
                if (lUserObject == null) {
                    Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserObject is null for position: " + lUsersPosition + ". Continue");
                } else {
                    String lUserID = lUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserID: " + lUserID);
                    if (lUserID == null || lUserID.isEmpty() ||
                            lUserID.equals(iUserProfile.getmUserID())) {
                        Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserID is either null or empty or matches with this userID for position: " + lUsersPosition + ". Continue");
                    } else {
                        solmeraFacebookContact lContact = lContacts.get(lUserID);
                        if (lContact == null) {
                            Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lContact is null");
                        } else {
                            String lUserStatus = lContact.getUserStatus();
                            Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserStatus: " + lUserStatus);
                            if (lUserStatus == null || lUserStatus.isEmpty() ||
                                    !(lUserStatus.equals("invited")
                                            || lUserStatus.equals("none"))) {
                                Logger.e("solmeraPicpalEngine", "checkAndSendFriendRequest: lUserStatus is null or empty or other user status");
                            } else {
                                Logger.d("solmeraPicpalEngine", "checkAndSendFriendRequest: Sending request for user with display name: " + lContact.getiDisplayName());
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
        // With the sent check on, only contacts whose shown-sent status is present and not "Sent"
        // go out, and they are marked "Sent" after success. With it off the whole list goes out.
        // Example: statuses null, "Sent" and "New" send only the third.
        Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus()++");
        Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus");
        if (aUsersList == null || aUsersList.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "setSuggestedFriendsStatus: Error in passed parameter");
            Logger.d("solmeraPicpalEngine", "setSuggestedFriendsStatus()--");
            if (aListener != null) {
                aListener.onSuggestedFriendsAvailable("aUserlist null or empty", null);
            }
            return;

        }
        final ArrayList<solmeraFacebookContact> lFinalContactToSend = new ArrayList<>();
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
        iHttpEngine.setSuggestedFriendsStatus(aShouldCheckForSentStatus ? lFinalContactToSend : aUsersList,
                new solmeraHttpEngineCallbacks.OnSuggestedFriendsListener() {
                    @Override
                    public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                        if (aError != null) {
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(aError, null);
                            }
                        } else {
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
        // Rejects a null or empty email or name; otherwise parses the reply into a JSON object for
        // the listener.
        Logger.d("solmeraPicpalEngine", "registerMailAccount()++");
        Logger.d("solmeraPicpalEngine", "aEmail: " + aEmail + " aDisplayName: " + aDisplayName);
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
        // Same pattern for requesting a PIN by email.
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
        // Same pattern for checking a PIN against a user ID.
        Logger.d("solmeraPicpalEngine", "verifyPin()++");
        Logger.d("solmeraPicpalEngine", "verifyPin: aUserID: " + aUserID);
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




    /**
     * This method checks if the user (logged in user) has any cached deep link userIDs. If present,
     * it will send a friend request automatically to these userIDs. This is useful for the scenario
     * where a user is anonymous, clicks on deepLink and is not logged in. Later when the user registers,
     * we will allow him to send a request to the deep linked user. This way, the user will not have to manually send
     * friend request.
     *
     * @param aListener - The listener which will be called by the engine with the result of each request.
     */
    synchronized public void checkAndBecomeFriend(solmeraPicpalEngineCallbacks.OnAutoFriendListener aListener){
        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend()++");

        // Reset iDeepLinkUsersCount since we do not know the number of deep link users yet.
        iDeepLinkUsersCount = 0;

        solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(iContext);
        // The stored flag is a string, and only the exact text "true" counts as registered.
        String lRegistered = lUserProfile.isiIsRegistered();

        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: lRegistered: " + lRegistered );

        if(!lRegistered.equals("true")){
            Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: lRegistered is not true. Return");
            if(aListener != null)
                aListener.onAutoFriendComplete("Not Registered", null);
            return;
        }

        // Check if the network connection is present or not
        Boolean lIsNetworkPresent = solmeraNetworkUtils.checkInternetConnection(iContext);

        if(lIsNetworkPresent == false) {
            // ToDo : Put this error in strings.xml
            Logger.e("solmeraPicpalEngine", "Internet is not present. Return");
            if (aListener != null) {
                aListener.onAutoFriendComplete("No Internet connection", null);
            }
            return;
        }

        // Get the sharedPreference with name as UserProfile
        solmeraSharedPreference lPreference = new solmeraSharedPreference(iContext, "UserProfile");

        // Get the userIDs from the sharedPreference.
        final Set<String> lUserIDsList = lPreference.getUserIDsToSend();

        if(lUserIDsList == null || lUserIDsList.isEmpty()){
            Logger.e("solmeraPicpalEngine", "checkAndBecomeFriend: lUserIDsList is empty. Return");

            if(aListener != null) {
                aListener.onAutoFriendComplete("List is empty", null);
            }
            return;
        }

        // User IDs are present in the list. Send a friend request for each of the userIDs.
        for(String lUserID : lUserIDsList) {
            Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: Making friend with userID: " + lUserID );

            // Check if lUserID == this userID
            if(lUserID.equals(iUserProfile.getmUserID())){
                Logger.w("solmeraPicpalEngine", "checkAndBecomeFriend: lUserID belongs to this userID. Continue");
                if(aListener != null)
                    aListener.onAutoFriendComplete( "Same user", null);

                continue;
            }

            // Each request goes through sendFriendRequest in "auto" mode. If the connection is
            // gone by then, that ID gets no callback.
            sendFriendRequest(lUserID, "auto", new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
                @Override
                public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails) {

                    if(aError != null) {
                        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: onFriendResponse: aError: " + aError);
                        if(aListener != null)
                            aListener.onAutoFriendComplete(aError, null);
                    }
                    else {

                        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: Removing user from sharedPreference with userID: " + aUserID);

                        // Now that we have received the data, remove the userID from the sharedPreference
                        lPreference.removeUserID(aUserID);

                        if(aListener != null)
                            aListener.onAutoFriendComplete(null, aSavedFriendDetails);
                    }
                }
            });
        }

        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend()--");
    }

    synchronized public void checkAndSendGCMRegistration(final solmeraPicpalEngineCallbacks.OnGCMListener aListener){
        Logger.d("solmeraPicpalEngine", "checkAndSendGCMRegistration()++");

        // A new manager is created on every call, and its registration result is relayed to the
        // listener unchanged.
        GCMManager lGCMManager = new GCMManager(iContext);

        lGCMManager.setGCMListener(new GCMManager.GCMRegistrationListener() {
            @Override
            public void onGCMRegistrationComplete(String aError, String aResult) {
                Logger.d("solmeraPicpalEngine", "onGCMRegistrationComplete: aError: "+ aError + " aResult: "+ aResult);
                if(aListener!=null) {
                    Logger.d("solmeraPicpalEngine", "aListener is not null. Calling listener");
                    aListener.onGCMComplete(aError, aResult);
                }
            }
        });

        lGCMManager.register();

        Logger.d("solmeraPicpalEngine", "checkAndSendGCMRegistration()--");
    }
}
