package com.solmera.picpal.solmeraEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import com.facebook.Profile;
import com.google.android.gms.common.api.GoogleApiClient;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class solmeraPicpalEngine {

	private static final String TAG = "solmeraPicpalEngine";

	private static final String RESULT = "iResult";

	private static final String TIMESTAMP = "timestamp";

	private static solmeraPicpalEngine iPicpalEngine;

	private static String FILE_FORMAT_PROFILE = ".png";

	private static String FILE_FORMAT_MEDIA = ".jpeg";

	private final solmeraPicpalEngine myThis = this;

	private SharedPreferences iSharedPreferences;

	private SharedPreferences iConfigPreference;

	private solmeraProfile iUserProfile;

	private HashMap<String, solmeraSinglePicpalEngine> iHuddleMap = new HashMap<String, solmeraSinglePicpalEngine>();

	private HashMap<String, PicpalTimerEvent> iReminderEventMap;

	private HashMap<String, solmeraHttpExecutor> iInDownloadPictureHashMap = new HashMap<String, solmeraHttpExecutor>();

	private solmeraFacebookUtils iFacebookUtil;

	private HuddleEngine iHuddleEngine;

	private solmeraMediaEngine iMediaEngine;

	private Context iContext;

	private onPicpalFriendResponseListener iOnPicpalFriendResponseListener;

	private solmeraHttpEngine iHttpEngine;

	private ArrayList<Object> iList;

	private Location iLocation;

	private GoogleApiClient iGoogleClient;

	private solmeraEventsTimer iSolmeraEventTimer;

	private MediaScannerConnection iMediaScannerConnection;

	private solmeraHttpExecutor iSearchExecutor = null;

	// For the timer set to show notification of HuddleSnoozed
	public class PicpalTimerEvent implements solmeraEventsTimer.solmeraTimerEvent {

		private long iRoomLockEpoc;

		private String iHuddleID;

		public PicpalTimerEvent(String aHuddleID, long aRoomLockEpoc) {
			iRoomLockEpoc = aRoomLockEpoc;
			iHuddleID = aHuddleID;
		}

		@Override
		public long getExpiryTimeInUTC() {
			return iRoomLockEpoc;
		}

		public String getHuddleID() {
			return iHuddleID;
		}
	}

	private SocketConnectionService iService;

	private SocketConnectionService.LocalBinder iSocketBinder;

	private int iDeepLinkUsersCount = 0;

	public interface onPicpalFriendResponseListener {
		public void onResponse(String aFriendID, String aResponse);
	}

	public solmeraPicpalEngine(Context aContext) {
		iContext = aContext;
		// Setup runs before the receiver is registered so that fields read by broadcast handling
		// are already assigned.
		initializePicpalEngine();

		registerBroadcastReceiver();
	}

	/**
	 * Lazily creates the one shared engine; only the first caller's context is kept and later
	 * contexts are ignored. Synchronized so that two first callers cannot each build an engine.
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
	 * Clearing the instance makes the next getInstance build a fresh engine, which rereads the
	 * stored profile and rebuilds everything that depends on it.
	 */
	public static void destroyInstance() {
		iPicpalEngine = null;
	}

	public Context getContext() {
		return iContext;
	}

	/**
	 * Null huddles and null or empty IDs are rejected. The first huddle added for an ID wins;
	 * later ones with the same ID are ignored.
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
	 * Returns null both for a null ID and for an ID that is not in the map.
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

	private void initializePicpalEngine() {
		iReminderEventMap = new HashMap<String, PicpalTimerEvent>();
		iSharedPreferences = iContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
		iConfigPreference = iContext.getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);
		readUserProfile();

		// Without a stored profile the media engine, HTTP engine and reminder timer are never
		// created, and no Facebook setup or snoozed-picpal loading happens.
		if (iUserProfile != null) {
			Logger.d(TAG, "UserID " + iUserProfile.getmUserID());
			iMediaEngine = new solmeraMediaEngine(iContext, iUserProfile);
			iHttpEngine = new solmeraHttpEngine(iContext, iUserProfile);

			iSolmeraEventTimer = new solmeraEventsTimer() {

				@Override
				protected void onTimerExpiredForEvent(solmeraEventsTimer.solmeraTimerEvent aEvent) {
					Logger.d(TAG, "onTimerExpiredForEvent is called");

					// Check if timed out picpal is present.

					if (null != aEvent) {

						Logger.d(TAG, "Checking for Picpal to remind");
						solmeraPicpal lReminderPicpal;
						String lPicpalID = ((PicpalTimerEvent) aEvent).getHuddleID();

						if (null != iReminderEventMap) {

							Logger.d(TAG, "Removing from solmeraReminderTimer with ID " + lPicpalID);
							// The event is dropped from the reminder map before anything else, so
							// an expired ID never stays registered even when the picpal is gone or
							// no reminder is shown.
							iReminderEventMap.remove(lPicpalID);
						}

						if (lPicpalID != null) {
							Logger.d(TAG, "getting info from database for picpal ID " + lPicpalID);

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
									// The flag is set on the loaded picpal before notifying, so a
									// second expiry for the same picpal shows nothing.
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

			// The result is ignored; the call is made for its side effects, which create
			// iFacebookUtil and prepare the Facebook login.
			getFacebookProfile(new solmeraPicpalEngineCallbacks.OnFacebookProfileListener() {
				@Override
				public void onFacebookProfileAvailable(String aError) {
					// Nothing to do here.
				}
			});

			loadSnoozedPicpal();
		}
	}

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
	 * False when there is no profile; otherwise follows the profile's mobile flag.
	 */
	public boolean isRegisteredWithMobile() {
		// Here we can decide if we are registered via mobile or facebook
		// This is completely in memory operation.

		return (iUserProfile != null) && (iUserProfile.getiIsRegisteredWithMobile());
	}

	/**
	 * Any stored profile not registered with mobile counts as Facebook; false when there is no
	 * profile.
	 */
	public boolean isRegisteredWithFacebook() {
		// Here we can decide if we are registered via mobile or facebook
		// This is completely in memory operation.

		return (iUserProfile != null) && (!iUserProfile.getiIsRegisteredWithMobile());
	}

	/**
	 * Replaces iFacebookUtil on every call. The listener gets null on success or an error text
	 * when login, profile reading or the current profile fails.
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
	 * Needs getFacebookProfile to have run first, since iFacebookUtil is only assigned there. The
	 * listener gets null on success and an error text otherwise.
	 */
	public void registerWithFacebookId(
			final solmeraPicpalEngineCallbacks.OnRegisterWithFacebookIdListener aOnRegisterWithFacebookIdListener) {

		Profile lProfile = iFacebookUtil.currentProfile();

		if (lProfile == null) {

			if (aOnRegisterWithFacebookIdListener != null) {
				aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId("Profile is null");
			}

		} else {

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

								JSONObject lResultJson = lResponseJson.getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
								final String lAccessToken = lResultJson.getString(HuddleJSONInfo.KEY_REGISTER_ACCESS_TOKEN);
								final String lRefreshToken = lResultJson.getString(HuddleJSONInfo.KEY_REGISTER_REFRESH_TOKEN);
								Logger.d(TAG, "Received access token and refresh token");

								Logger.d(TAG, "Saving in sharedpreference");

								// commit() writes synchronously, so the getString reads below
								// return these saved values and their defaults apply only if a key
								// is missing.
								SharedPreferences.Editor lProfileEditor = iSharedPreferences.edit();
								lProfileEditor.putString("ProfileName", tempProfile.getName());
								lProfileEditor.putString("Registered", "true");
								lProfileEditor.putString("RegisterMean", "Facebook");
								lProfileEditor.putString("AccessToken", lAccessToken);
								lProfileEditor.putString("RefreshToken", lRefreshToken);
								lProfileEditor.putString("UserID", tempProfile.getId());
								// For a Facebook registration the phone number field holds the
								// Facebook ID.
								lProfileEditor.putString("PhoneNumber", tempProfile.getId());

								lProfileEditor.commit();

								Logger.d(TAG, "Saving in Application memory");
								iUserProfile = new solmeraProfile();
								iUserProfile.setName(iSharedPreferences.getString("ProfileName",
										tempProfile.getFirstName() + " " + tempProfile.getLastName()));
								iUserProfile.setAccessToken(iSharedPreferences.getString("AccessToken", ""));
								iUserProfile.setRefreshToken(iSharedPreferences.getString("RefreshToken", ""));
								iUserProfile.setmUserID(iSharedPreferences.getString("UserID", ""));
								iUserProfile.setPhoneNumber(iSharedPreferences.getString("PhoneNumber", ""));

								// The same 300 dp value is converted for both width and height, so
								// a square picture is requested.
								final Uri lImageUri = tempProfile.getProfilePictureUri(

								(int) solmeraGenericUtils.convertDpToPixel(300, iContext),
										(int) solmeraGenericUtils.convertDpToPixel(300, iContext));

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
									// Returning here skips the success callback at the end of the
									// try block, so only the error text is delivered.
									return;

								} else {

									Logger.d(TAG, "imageUri is not null. photo image data is " + lImageUri.toString());

									// The picture is fetched over the network, so decoding runs
									// off the main thread. On this path the listener gets null
									// both from the end of the try block and again from
									// onPostExecute.
									AsyncTask<Void, Void, Void> lTask = new AsyncTask<Void, Void, Void>() {

										@Override
										protected Void doInBackground(Void... params) {

											Logger.d(TAG, "Imagepath is " + lImageUri.toString());

											try {
												URL lImageURL = null;
												lImageURL = new URL(lImageUri.toString());

												Bitmap lImage;

												// If decoding yields null, the calls below throw and
												// the catch only logs it, so onPostExecute still
												// reports success.
												lImage = BitmapFactory.decodeStream(lImageURL.openConnection()
														.getInputStream());
												Bitmap lCroppedImage = solmeraImageUtils.getCroppedBitmap(lImage);

												Logger.d(TAG, "Sending image to server");
												Logger.i(TAG, "Internet present. Uploading image to server");

												// Both bitmaps are recycled once used; neither is
												// kept.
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

		// Relies on iFacebookUtil, which exists only after getFacebookProfile has been called.
		iFacebookUtil.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Returns true only when a new huddle was created and stored. A null or empty ID, or one
	 * already present, gives false and leaves the existing huddle untouched.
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

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

			Logger.d(TAG, "Local broadcast received");

			String lAction = aIntent.getAction();
			// Intents without an action are ignored before any action string is compared.
			if (lAction == null) {
				Logger.e(TAG, "Action is null. returning");
				return;
			}

			if (lAction.equals("InternetBroadcast")) {

				Logger.d(TAG, "Broadcast received about internet presence. Getting shared images");

			}
		}
	};
}
