package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one single-huddle engine per huddle ID and wraps like, unlike, likers, wall and upload
 * calls, turning server JSON into model objects and listener callbacks.
 */
public class solmeraPicpalEngine {

	public interface onPicpalFriendResponseListener {
		void onResponse(String aError, String aFriendList);
	};

	/**
	 * Keyed by huddle ID. Incoming payloads are routed through this map.
	 */
	private HashMap<String, solmeraSinglePicpalEngine> iHuddleMap = new HashMap<String, solmeraSinglePicpalEngine>();
	private solmeraHttpEngine iHttpEngine;
	private Context iContext;
	private solmeraEventsTimer iSolmeraEventTimer;
	private solmeraMediaEngine iMediaEngine;
	private solmeraProfile iUserProfile;
	private SocketConnectionService iService;
	private onPicpalFriendResponseListener iOnPicpalFriendResponseListener;

	/**
	 * Listener results: an error and a null list on a reported error, otherwise the parsed likers.
	 * A null aPicpalID returns without calling the listener.
	 */
	public void likersOfPicpal(final String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpalLikersListener aOnPicpalLikersListener) {

		if (aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "Either aPicpalID or Type is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Likers list  with picpal ID " + aPicpalID);
		iHttpEngine.likersOfPicpal(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalLikersListListener() {

			@Override
			public void onPicpalLikerList(String aError, String aResponse) {
				Logger.d("solmeraPicpalEngine", "onPicpalLiked called");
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

				try {
					JSONObject lListofLikersResponseObject = new JSONObject(aResponse);
					JSONObject lResultObject = lListofLikersResponseObject.getJSONObject("iResult");
					JSONArray lLikesArray = lResultObject.getJSONArray("likes");
					for (int lCount = 0; lCount < lLikesArray.length(); lCount++) {

						JSONObject childJSONObject = lLikesArray.getJSONObject(lCount);
						// The value is discarded, but getString throws if it is missing, so a like
						// entry without a timestamp ends parsing of the whole list.
						childJSONObject.getString("timestamp");
						lUserID = childJSONObject.getString("iUserID");
						lUserName = childJSONObject.getString("iUsername");
						lProfileImageID = childJSONObject.getString("iProfileImageID");
						lDisplayName = childJSONObject.getString("iDisplayName");

						Logger.d("solmeraPicpalEngine", "LIst" + lUserName);
						// An existing contact is reused and its fields are overwritten with the
						// server values. A new contact is only built here; this method does not
						// save it.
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
	 * A null aPicpalID returns without calling the listener.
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
						// A timestamp of 0 and counts of -1 mark a failed like. The JSON error
						// path below uses the same values.
						aListener.onResponse(aError, 0, -1, -1);
						return;
					}
				}

				Logger.d("solmeraPicpalEngine", aResponse.toString());
				try {
					JSONObject lLikeResponseObject = new JSONObject(aResponse);
					// timestamp, likeCount and commentCount must all be present inside iResult, or
					// the listener gets the exception text instead.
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
	 * A null aPicpalID returns without calling the listener. aTimeStamp is passed to the HTTP
	 * engine unchanged.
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
						// Counts of -1 mark a failed unlike.
						aOnPicpalUnLikedListener.onResponse(aError, -1, -1);
						return;
					}
				}

				Logger.d("solmeraPicpalEngine", aResponse.toString());
				if (aOnPicpalUnLikedListener != null) {
					try {
						JSONObject lLikeResponseObject = new JSONObject(aResponse);
						// iResult is read only so that a missing or non-boolean value throws.
						// Unlike the like response, the counts here sit at the top level, not
						// inside iResult.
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

	public void removeHuddleFromMap(String aHuddleID) {
		if (aHuddleID == null) {
			Logger.e("solmeraPicpalEngine", "aHuddleID is null. Cannot remove. Returning");
			return;
		}

		// leaveHuddle is sent while the engine is still reachable, before its map entry goes. The
		// remove runs even when no huddle was found.
		solmeraSinglePicpalEngine lLeaveHuddle = getHuddle(aHuddleID);
		if (lLeaveHuddle != null) {
			Logger.d("solmeraPicpalEngine", "Huddle found. Sending Leave huddle");
			lLeaveHuddle.leaveHuddle();
		}
		Logger.d("solmeraPicpalEngine", "Removing huddle with ID " + aHuddleID);
		iHuddleMap.remove(aHuddleID);
	}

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
			// Payloads for huddle IDs not in the map are dropped without notice.
			if (iHuddleMap.containsKey(huddleID)) {
				Logger.d("solmeraPicpalEngine", "Huddle found. Passing payload to Huddle");
				final solmeraSinglePicpalEngine huddle;
				huddle = iHuddleMap.get(huddleID);
				huddle.onMessageReceived(aPayload);
			}
		}
	}

	/**
	 * Rebuilds engines and timer events for huddles stored as incomplete, so they resume after the
	 * engine is recreated.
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
				// Incomplete huddles with no status are not restored.
				if (lHuddleStatus != null) {

					Logger.d("solmeraPicpalEngine", "Adding Huddle to Hashmap");
					// The owner is added first to the user list. If the creator JSON fails to
					// parse, the huddle is still restored, just without its owner.
					try {
						String OwnerString = picpal.getiCreator();
						Logger.d("solmeraPicpalEngine", "OwnerString is " + OwnerString);
						JSONObject ownerJSON = new JSONObject(OwnerString);
						String ownerID = ownerJSON.getString(HuddleJSONInfo.KEY_MOBILE);
						lUsersIDList.add(ownerID);
					} catch (JSONException e) {
						Logger.e("solmeraPicpalEngine", "Exception while parsing JSON");
						e.printStackTrace();
					}

					// If the users list fails to parse, no engine is created and this huddle is
					// not restored.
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
						// Restored huddles always use HuddleTypeMemories.
						solmeraSinglePicpalEngine lIncompleteHuddleEngine = new solmeraSinglePicpalEngine(iContext, lUsersIDList, iService,
								solmeraSinglePicpalEngine.HuddleType.HuddleTypeMemories, picpal.getmSubject());

						// The stored UUID and grace epoch are set before the timer event is
						// created from them.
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

	public void addHuddleTimerEventToEngine(solmeraSinglePicpalEngine.HuddleEventTimer aHuddleTimerEvent) {
		Logger.d("solmeraPicpalEngine", "addHuddleTimeEventToEngine is called");
		iSolmeraEventTimer.scheduleTimerEvent(aHuddleTimerEvent);
	}

	public void removeHuddleTimerEventFromEngine(solmeraSinglePicpalEngine.HuddleEventTimer aHuddleTimerEvent) {
		Logger.d("solmeraPicpalEngine", "removeHuddleTimerEventFromEngine is called");

		// A null event is ignored.
		if (aHuddleTimerEvent != null) {
			Logger.d("solmeraPicpalEngine", "CancellingTimer event");
			iSolmeraEventTimer.cancelTimerEvent(aHuddleTimerEvent);
		}

	}

	public void broadcastHuddleDownloadMessage(String aError, String aHuddleID, String aPicPath, int aCount) {

		// Only aHuddleID is required. aPicPath and aError go on to the broadcast as they are, null
		// included.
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
	 * A new listener is built for each request. It stores the sync time, then saves each wall item
	 * on a later pass of the Looper.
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

					// Stored in seconds, not milliseconds (1,700,000,000,123 ms becomes
					// 1,700,000,000). It is saved before parsing, so the next request asks only
					// for items after this response, even if parsing below fails.
					long lCurrentTimeStampInSec = System.currentTimeMillis() / 1000;
					mUserProfile.edit().putLong("last_sync", lCurrentTimeStampInSec).commit();

					Logger.d("solmeraPicpalEngine", "Starting parsing");
					// The Handler binds to the Looper of the thread delivering this response, so
					// parsing runs later on that thread, after onResponse has returned.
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

								// Sent once after the loop, even when the list is empty. It is not
								// sent if parsing throws partway, though items saved before the
								// throw stay saved.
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
	 * Errors are only logged. last_sync is left unchanged, so the next wall request asks again
	 * from the same point.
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

	private void getWallImages() {

		Logger.d("solmeraPicpalEngine", "getWallImages called");
		SharedPreferences lTimePreference = iContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);

		boolean lIsInternetPresent = solmeraNetworkUtils.checkInternetConnection(iContext);
		if (lIsInternetPresent) {

			Logger.d("solmeraPicpalEngine", "Internet is present. Downloading recent picpals");

			solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(iContext);
			RequestQueue lQueue = volley.getRequestQueue();
			// last_sync defaults to 0 when no sync has been stored yet.
			StringRequest myReq = new StringRequest(Request.Method.GET, FeedConfig.getCollageImageWallShareUrl() + "?last_sync=" + lTimePreference.getLong("last_sync", 0) + "&&access_token="
					+ iUserProfile.getAccessToken() + "&&refresh_token=" + iUserProfile.getRefreshToken() + "&&user_id=" + iUserProfile.getmUserID(), createMyReqSuccessListener(), createMyReqErrorListener());

			// The request URL carries the tokens, so it is not logged
			Logger.d("solmeraPicpalEngine", "Queueing wall images request");
			lQueue.add(myReq);
		} else {
			Logger.e("solmeraPicpalEngine", "No internet");
		}

	}

	private void registerBroadcastReceiver() {
		// Registered with LocalBroadcastManager, so it receives only in-process broadcasts with
		// this action.
		IntentFilter iFilter = new IntentFilter("InternetBroadcast");
		LocalBroadcastManager.getInstance(iContext).registerReceiver(mReceiver, iFilter);
	}

	public void setOnPicpalFriendResponseListener(onPicpalFriendResponseListener aListener) {
		Logger.d("solmeraPicpalEngine", "setOnPicpalFriendResponseListener called");
		iOnPicpalFriendResponseListener = aListener;
	}

	/**
	 * Reads the current profile on each call rather than returning the stored iUserProfile field.
	 */
	public solmeraProfile getProfileUser() {
		return solmeraProfile.getCurrentProfile(iContext);
	}

	/**
	 * Uploads from a file path. The listener may be null, in which case the result is dropped.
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
	 * Same as the file-path overload but uploads bytes already in memory, to the same upload URL.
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

}
