/*
 * Builds and sends the app's account, sharing, comment, like, friend, location, notification and
 * mail requests to the backend, with one public method per request. Each method checks the
 * arguments it needs and builds a URL from a FeedConfig endpoint. For most requests that URL also
 * carries the current profile's user ID, access token and refresh token as query fields. Each
 * method then fills a map of body fields, from commonParams or by hand, and starts an anonymous
 * solmeraHttpExecutor. Its onHttpRequestComplete override turns the outcome into one listener
 * call: the error plus a null payload on failure, or a null error plus the raw response on
 * success. The only shared state is the context and the profile captured at construction, and no
 * method here parses a response string.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.Intent;

import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraModel.solmeraComment;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.ContactsVerifierService;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state. Every public method builds a fresh parameter map and a fresh
 * executor, so the fields of one request never carry over into the next one.
 */
public class solmeraHttpEngine
{
	/**
	 * Log tag used by most Logger calls in this class; several success branches log under the
	 * separate literal tag "ContactManager" instead.
	 */
	private static final String	TAG					= "solmeraHTTPEngine";

	private static solmeraHttpEngine iSolmeraHttpEngine	= null;

	private Context					iContext;
	/**
	 * Source of the user ID, access token, refresh token and phone number. Every builder reads
	 * these through getters at the moment it builds a request and does not copy them into fields
	 * of its own.
	 */
	private solmeraProfile				iUserProfile;

	/**
	 * Keeps the context, which every executor and Intent below is built from. The profile is taken
	 * from solmeraProfile.getCurrentProfile for that same context, so aContext must be non-null
	 * for the executor and stopService calls that come later.
	 */
	public solmeraHttpEngine(Context	aContext,
							solmeraProfile aUserProfile)
	{
		iContext = aContext;
		iUserProfile = solmeraProfile.getCurrentProfile(aContext);
	}

	/**
	 * Sends a JSON object as the query body field next to the common credentials. For example, aId
	 * "img7", userDisplayName "name1" and accountName null give a query with keys iUserID,
	 * iProfileImageID and iDisplayName. A null or empty aId leaves its key out. A null display
	 * name or account also leaves its key out, but an empty display name is still sent. The
	 * request goes to FeedConfig.getGcmIdUploadUrl with 2 as the executor's second argument.
	 */
	public void updateProfileImageID(String aId, String userDisplayName, String accountName,
									 final solmeraHttpEngineCallbacks.OnProfileImageIDUpdatedListener aOnProfileImageIDUpdatedListener)
	{
		// Starts from the credential map, so the tokens and the phone-based user_id travel in the
		// body next to the JSON query.
		HashMap<String, String> lParams = commonParams();

		JSONObject userID = new JSONObject();
		try{
			userID.put("iUserID", iUserProfile.getPhoneNumber());
			//check for image id/displayname/google email id
			if(aId != null && !aId.isEmpty()){
				userID.put("iProfileImageID", aId);
			}
			if(userDisplayName != null){
				userID.put("iDisplayName", userDisplayName);
			}
			if(accountName != null) {
				userID.put("iGoogleID", accountName);
			}
			lParams.put("query", userID.toString());

		} catch (JSONException e) {
			// A JSONException is only printed here and the request still goes out. Because the put
			// into lParams is the last statement of the try block, a failure leaves the body
			// without any query field.
			e.printStackTrace();
		}



		solmeraHttpExecutor lExecutor = new solmeraHttpExecutor(iContext,
																2,
																FeedConfig.getGcmIdUploadUrl(),
																lParams,
																null)
		{
			@Override
			public void onHttpRequestComplete(String		aError,
											  String		aResporseString)
			{
				// Only aError decides the outcome; the response text is never inspected. A reply
				// that reports a failure inside its body therefore reaches the listener as a
				// success.
				if(aError != null)
				{
					Logger.d(TAG, aError);
					// Every callback in this class checks its listener for null, so a caller may
					// pass null when it does not need the result.
					if(aOnProfileImageIDUpdatedListener != null)
					{
						aOnProfileImageIDUpdatedListener.onProfileImageIDUpdated(aError);
					}
				} else
				{
					if(aOnProfileImageIDUpdatedListener != null)
					{
						aOnProfileImageIDUpdatedListener.onProfileImageIDUpdated(null);
					}
				}
			}
		};

		lExecutor.execute();
	}

	/**
	 * Sends the new username with the common credentials to
	 * FeedConfig.getProfileUsernameUploadUrl. If aId or aUsername is null, it logs and returns
	 * without calling the listener, so a caller cannot count on a callback in that case. On
	 * success the listener gets null, and the response is only logged.
	 */
	public void updateUsername(String aId, String aUsername, final solmeraHttpEngineCallbacks.OnUsernameUpdatedListener aOnUsernameUpdatedListener)
	{
		Logger.d(TAG, "uploadProfileUsenameToServer called");

		if(null == aId || null == aUsername)
		{
			Logger.e(TAG, "Either aID or aUsername is null. Return");
			return;
		}

		HashMap<String, String> lParams = commonParams();

		lParams.put("username", aUsername);

		solmeraHttpExecutor lExecutor = new solmeraHttpExecutor(iContext,
												2,
												FeedConfig.getProfileUsernameUploadUrl(),
												lParams,
												null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnUsernameUpdatedListener != null)
					{
						aOnUsernameUpdatedListener.onUsernameUpdated(aError);
					}
				} else
				{
					Logger.i("ContactManager", "Response string " + aResporseString);
					if(aOnUsernameUpdatedListener != null)
					{
						aOnUsernameUpdatedListener.onUsernameUpdated(null);
					}
				}
			}
		};

		lExecutor.execute();
	}

	/**
	 * Posts the given username, together with the common credentials, to the add-friend invite
	 * URL. aUserName goes into the map as it is, null included, because no check is made. On
	 * success the listener gets the raw response as its second argument; on failure it gets the
	 * error and null.
	 */
	public void inviteFacebookFriend(String aUserName, solmeraHttpEngineCallbacks.OnFriendInviteListener aOnFriendInviteListener)
	{
		HashMap<String, String> lParams = commonParams();
		lParams.put("username", aUserName);
		solmeraHttpExecutor lExecutor =
				new solmeraHttpExecutor(iContext,2,
										FeedConfig.getInviteFacebookAddFriendUrl(),
										lParams,
										null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString) {

				if (aError != null) {
					Logger.d(TAG, aError);
					if(aOnFriendInviteListener != null) {
                        aOnFriendInviteListener.onFriendInvitationSent(aError, null);
                    }
				} else {if(aOnFriendInviteListener != null)
					{
                        aOnFriendInviteListener.onFriendInvitationSent(null, aResporseString);
                    }
				}
			}
		};
		lExecutor.execute();
	}

	/**
	 * Asks the server to delete the account. Access token, refresh token and user ID travel in the
	 * query string, and the common credentials travel in the body as well. On success,
	 * ContactsVerifierService is stopped before the listener is called, so the service is already
	 * stopped when the listener runs. On failure the service is left alone.
	 */
	public void deleteUserAccount(final solmeraHttpEngineCallbacks.OnUserAccountDeletedListener aOnUserAccountDeletedListener)
	{
		HashMap<String, String> lParams = commonParams();

		solmeraHttpExecutor lExecutor =
				new solmeraHttpExecutor(iContext,
										1,
										FeedConfig.getDeleteAccountUrl() + "?access_token=" +
										iUserProfile.getAccessToken() + "&refresh_token=" +
										iUserProfile.getRefreshToken() + "&user_id=" + iUserProfile.getmUserID(),
										lParams,
										null)
		{
			@Override
			public void onHttpRequestComplete(String aError,
					String aResporseString) {

				if (aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnUserAccountDeletedListener  != null)
					{
						aOnUserAccountDeletedListener.onUserAccountDeleted(aError);
					}
				} else
				{
					Logger.i("ContactManager", "Response string "
							+ aResporseString);
					// The Intent names the service class directly. Android's stopService returns
					// false when that service is not running, so this step also works when the
					// verifier was never started.
					Intent contactserviceIntent = new Intent(iContext, ContactsVerifierService.class);
					iContext.stopService(contactserviceIntent);
					if(aOnUserAccountDeletedListener  != null)
					{
						aOnUserAccountDeletedListener.onUserAccountDeleted(null);;
					}
				}
			}

		};
		lExecutor.execute();
	}

	/**
	 * Registers with only the Facebook user ID and access token as body fields and sends no stored
	 * credentials. Unlike most methods here, the error branch also passes the response string to
	 * the listener, so a server error body can reach the caller together with the error. On
	 * success the contacts verifier service is stopped before the listener is called, in the same
	 * way as deleteUserAccount.
	 */
	public void registerWithFacebookId(String				aFacebookUserID,
								String				aFacebookAccessToken,
								solmeraHttpEngineCallbacks.OnRegisterWithFacebookIdListener	aOnRegisterWithFacebookIdListener)
	{

		// A plain map rather than commonParams, so no stored token or phone number is added to
		// this request.
		HashMap<String, String> lParams = new HashMap<>();
		lParams.put("user_id", aFacebookUserID);
		lParams.put("access_token", aFacebookAccessToken);

		solmeraHttpExecutor lExecutor = new solmeraHttpExecutor(iContext,
									1,
									FeedConfig.getRegisterFacebookUrl(),
									lParams,
									null)
		{
			@Override
			public void onHttpRequestComplete(String aError,
					String aResporseString) {

				if (aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnRegisterWithFacebookIdListener != null)
					{
						aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId(aError, aResporseString);
					}
				} else
				{
					Logger.i("ContactManager", "Response string " + aResporseString);
					Intent contactserviceIntent = new Intent(iContext, ContactsVerifierService.class);
					iContext.stopService(contactserviceIntent);
					if(aOnRegisterWithFacebookIdListener != null)
					{
						aOnRegisterWithFacebookIdListener.onRegisteredWithFacebookId(null, aResporseString);;
					}
				}
			}
		};
		lExecutor.execute();
	}

	/**
	 * Fetches who liked a share. Credentials and share_id go in the query string, and share_id is
	 * also placed in the body map. For example, share s1 gives a URL ending in share_id=s1. A null
	 * ID makes it return with no request and no callback.
	 */
	public void likersOfPicpal(String aPicpalID, final solmeraHttpEngineCallbacks.OnPicpalLikersListListener aOnPicpalLikersListListener)
	{
		Logger.d(TAG, "likePicpal called");

		if(null == aPicpalID )
		{
			Logger.e(TAG, "Either ID or Type is null. Return");
			return;
		}

		HashMap<String, String> lParams = new HashMap<>();
		lParams.put("share_id", aPicpalID);

		Logger.d(TAG, "params for like is " + lParams.toString());

		String lURL = FeedConfig.getCollageGetLikesUrl() +
						"?user_id=" + iUserProfile.getmUserID() + "&" +
						"access_token=" + iUserProfile.getAccessToken() + "&" +
						"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
						"share_id=" + aPicpalID;

		solmeraHttpExecutor lLikerListExecutor = new solmeraHttpExecutor(iContext,
																	0,
																	lURL,
																	lParams,
																	null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnPicpalLikersListListener != null)
					{
						aOnPicpalLikersListListener.onPicpalLikerList(aError, null);
					}
				} else
				{
					if(aOnPicpalLikersListListener != null)
					{
						aOnPicpalLikersListListener.onPicpalLikerList(null, aResporseString);
					}
				}
			}
		};

		lLikerListExecutor.execute();
	}

	/**
	 * Records a like by sending like=1, the share ID and the credentials in the query string, with
	 * an empty body. unlikePicpal uses the same URL with like=0 plus a timestamp, so that flag is
	 * the only thing that tells the two requests apart. A null ID makes it return without a
	 * callback.
	 */
	public void likePicpal(String aPicpalID, final solmeraHttpEngineCallbacks.OnPicpalLikeListener aOnPicpalLikeListener)
	{
		Logger.d(TAG, "likePicpal called");

		if(null == aPicpalID)
		{
			Logger.e(TAG, "Either ID or Type is null. Return");
			return;
		}

		String lURL = FeedConfig.getCollageLikeUnlikeUrl() +
				"?user_id=" + iUserProfile.getmUserID() + "&" +
				"access_token=" + iUserProfile.getAccessToken() + "&" +
				"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
				"share_id=" + aPicpalID + "&" +
				"like=1";

		// The body map is empty because every field of this request travels in the URL.
		solmeraHttpExecutor lLikeExecutor = new solmeraHttpExecutor(iContext,
																	2,
																	lURL,
																	new HashMap<String, String>(),
																	null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnPicpalLikeListener != null)
					{
						aOnPicpalLikeListener.onPicpalLiked(aError, null);
					}
				} else
				{
					if(aOnPicpalLikeListener != null)
					{
						aOnPicpalLikeListener.onPicpalLiked(null, aResporseString);
					}
				}
			}
		};

		lLikeExecutor.execute();
	}

	/**
	 * Lists the comments on a share through the comment URL, with the credentials and share_id in
	 * the query string and an empty body. A null ID makes it return without a request or a
	 * callback.
	 */
	public void getAllComments(String aPicpalID, final solmeraHttpEngineCallbacks.OnAllCommentsAvailableListener aOnAllCommentsAvailableListener)
	{
		Logger.d(TAG, "likePicpal called");

		if(null == aPicpalID)
		{
			Logger.e(TAG, "Either ID or Type is null for all comments. Return");
			return;
		}

		String lURL = FeedConfig.getCollageCommentUrl() +
				"?user_id=" + iUserProfile.getmUserID() + "&" +
				"access_token=" + iUserProfile.getAccessToken() + "&" +
				"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
				"share_id=" + aPicpalID;

		solmeraHttpExecutor lAllCommentsExecutor = new solmeraHttpExecutor(iContext,
				0,
				lURL,
				new HashMap<String, String>(),
				null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnAllCommentsAvailableListener != null)
					{
						aOnAllCommentsAvailableListener.onAllCommentsAvailable(aError, null);
					}
				} else
				{
					if(aOnAllCommentsAvailableListener != null)
					{
						aOnAllCommentsAvailableListener.onAllCommentsAvailable(null, aResporseString);
					}
				}
			}
		};

		lAllCommentsExecutor.execute();
	}



	/**
	 * Shares a collage to the image wall. share_id, width and height go in the body next to the
	 * common credentials, with the ints turned into decimal text, so 640 and 480 become "640" and
	 * "480". getAllSharedImages reads from this same URL, but with 0 as the second argument and
	 * its fields in the query string instead. A null ID makes it return without a callback.
	 */
	public void sharePicpalMedia(String aPicpalID,
								 int		width,
								 int		height,
								 final solmeraHttpEngineCallbacks.OnPicpalMediaShareListener aPicpalMediaShareListener)
	{
		Logger.d(TAG, "sharePicpalMedia called");

		if(null == aPicpalID)
		{
			Logger.e(TAG, "Either ID or Type is null. Return");
			return;
		}

		HashMap<String, String> lParams = commonParams();

		lParams.put("share_id", aPicpalID);

		lParams.put("width", String.valueOf(width));

		lParams.put("height", String.valueOf(height));

		Logger.d(TAG, "params for share is " + lParams.toString());

		solmeraHttpExecutor lExecutor = new solmeraHttpExecutor( iContext,
									1,
									FeedConfig.getCollageImageWallShareUrl(),
									lParams,
									null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aPicpalMediaShareListener != null)
					{
						aPicpalMediaShareListener.onPicpalMediaShared(aError, null);
					}
				} else
				{
					if(aPicpalMediaShareListener != null)
					{
						aPicpalMediaShareListener.onPicpalMediaShared(null, aResporseString);
					}
				}
			}
		};

		lExecutor.execute();
	}

	/**
	 * Posts a comment by putting its UTF-8 URL-encoded text in the query string, so "nice shot!"
	 * becomes "nice+shot%21". The body carries only share_id. A null ID makes it return without a
	 * callback.
	 */
	public void addCommentToPicpal(String				aPicpalID,
								   final solmeraComment	aComment,
								   final solmeraHttpEngineCallbacks.OnAddCommentListener	aOnAddCommentListener)
	{
		Logger.d(TAG, "likePicpal called");

		if(null == aPicpalID)
		{
			Logger.e(TAG, "Either ID or Type is null. Return");
			return;
		}

		HashMap<String, String> lParams = new HashMap<String, String>();
		lParams.put("share_id", aPicpalID);

		Logger.d(TAG, "params for cpmment is " + lParams.toString());
		String lComment = "";
		// Any exception while encoding stops the method before a URL is built and reports "Comment
		// exception" to the listener. That includes the NullPointerException thrown when aComment
		// or its text is null.
		try
		{
			lComment = URLEncoder.encode(aComment.commentText(), "UTF-8");
		} catch(Exception e)
		{
			Logger.e(TAG, "Exception while encoding");
			e.printStackTrace();
			if(aOnAddCommentListener != null)
			{
				aOnAddCommentListener.onCommentAdded("Comment exception", null);
			}
			return;
		}

		String urlStr = FeedConfig.getCollageAddCommentUrl() +
				"?user_id=" + iUserProfile.getmUserID() + "&" +
				"access_token=" + iUserProfile.getAccessToken() + "&" +
				"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
				"share_id=" + aPicpalID + "&" +
				"comment=" + lComment;

		solmeraHttpExecutor lAddCommentExecutor = new solmeraHttpExecutor(iContext,
																		1,
																		urlStr,
																		lParams,
																		null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnAddCommentListener != null)
					{
						aOnAddCommentListener.onCommentAdded(aError, null);
					}
				} else
				{
					if(aOnAddCommentListener != null)
					{
						aOnAddCommentListener.onCommentAdded(null, aResporseString);
					}
				}
			}
		};

		lAddCommentExecutor.execute();
	}

	/**
	 * Deletes a comment, identified by the share ID plus the comment's timeStamp value in the
	 * query string. aComment is read with no null check, so it must be non-null whenever aPicpalID
	 * is. A null aPicpalID makes it return with no request and no callback.
	 */
	public void removeCommentFromPicpal(String				aPicpalID,
										solmeraComment		aComment,
									final solmeraHttpEngineCallbacks.OnRemoveCommentListener   aOnRemoveCommentListener)
	{
		Logger.d(TAG, "RemovePicpal called");

		if(aPicpalID  == null )
		{
			Logger.e(TAG, "Either ID or Type is null. Return");
			return;
		}

		HashMap<String, String> lParams = new HashMap<>();
		lParams.put("share_id", aPicpalID);

		Logger.d(TAG, "params for like is " + lParams.toString());

		String lURL = FeedConfig.getCollageDeleteCommentUrl() +
						"?user_id=" + iUserProfile.getmUserID() + "&" +
						"access_token=" + iUserProfile.getAccessToken() + "&" +
						"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
						"share_id=" + aPicpalID + "&" +
						"timestamp=" + aComment.timeStamp();

		Logger.d(TAG, "Sending TimeStamp" + aComment.timeStamp());

		solmeraHttpExecutor lDeleteCommentExecutor = new solmeraHttpExecutor(iContext,
																		1,
																		lURL,
																		lParams,
																		null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				if(aError != null)
				{
					Logger.d(TAG, aError);
					if(aOnRemoveCommentListener != null)
					{
						aOnRemoveCommentListener.onCommentRemoved(aError, null);
					}
				} else
				{
					if(aOnRemoveCommentListener != null)
					{
						aOnRemoveCommentListener.onCommentRemoved(null, aResporseString);
					}
				}
			}
		};

		lDeleteCommentExecutor.execute();
	}

	/**
	 * Removes a share from the wall. The credentials, followed by the share ID under the key
	 * HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID, are appended directly after the text from
	 * getCollageImageWallUnshareUrl, and no separator is added here. The body is empty. A null ID
	 * makes it return without a callback.
	 */
	public void unsharePicpalMedia(String aPicpalID, final solmeraHttpEngineCallbacks.OnUnshareMediaListener			aPicpalMediaUnshareListener)
	{
		Logger.d(TAG, "unsharePicpalMedia called");

		if(aPicpalID == null )
		{
			Logger.e(TAG, "Either ID or Type is null. Return");
			return;
		}

		String lSharedImagesRequestString = FeedConfig.getCollageImageWallUnshareUrl() +
											"user_id=" + iUserProfile.getmUserID() + "&" +
											"access_token=" + iUserProfile.getAccessToken() + "&" +
											"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
											HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID + "=" +
											aPicpalID;

		Logger.d(TAG, "unshare URL is " + lSharedImagesRequestString);

		solmeraHttpExecutor lExecutor =
				new solmeraHttpExecutor(iContext,
										0,
										lSharedImagesRequestString,
										new HashMap<String, String>(),
										null)
				{
					@Override
					public void onHttpRequestComplete(String	aError,
													  String	aResporseString)
					{
						if(aError != null)
						{
							Logger.d(TAG, aError);
							if(aPicpalMediaUnshareListener != null)
							{
								aPicpalMediaUnshareListener.onPicpalMediaUnshare(aError, null);
							}
						} else
						{
							if(aPicpalMediaUnshareListener != null)
							{
								aPicpalMediaUnshareListener.onPicpalMediaUnshare(null, aResporseString);
							}
						}
					}
		};

		lExecutor.execute();
	}

	/**
	 * Requests wall items for aLastSyncTime, which is sent in decimal as the last_sync query
	 * field; 0 gives last_sync=0. The credentials follow, and the body is empty. The listener
	 * receives the raw response string and parses it itself. No argument is checked, so a request
	 * always goes out.
	 */
	public void getAllSharedImages(long aLastSyncTime, final solmeraHttpEngineCallbacks.OnSharedPicpalDownloadListener aListener)
	{
		String lSharedImagesRequestString = FeedConfig.getCollageImageWallShareUrl() + "?" +
											"last_sync=" + aLastSyncTime +
											"&" +
											"access_token=" + iUserProfile.getAccessToken() + "&" +
											"refresh_token=" + iUserProfile.getRefreshToken() + "&" +
											"user_id=" + iUserProfile.getmUserID();

		Logger.d(TAG, "Wall sync request created");

		solmeraHttpExecutor lHTTPExecutor =
				new solmeraHttpExecutor(iContext,
										0,
										lSharedImagesRequestString,
										new HashMap<String, String>(),
										null)
				{
					@Override
					public void onHttpRequestComplete(String	aError,
													  String	aResporseString)
					{
						if(aError != null)
						{
							Logger.e(TAG, "Error " + aError);
							if(aListener != null)
							{
								aListener.onShareDownloadComplete(aError, null);
							}
						} else
						{
							Logger.d(TAG, "Response " + aResporseString);
							if(aListener != null)
							{
								aListener.onShareDownloadComplete(null, aResporseString);
							}
						}
					}
				};

		lHTTPExecutor.execute();
	}

	/**
	 * Uploads the contact list as the query body field, in its JSONArray text form. solmeraConfig
	 * chooses the layout. With the new user format, the version and credentials are put in the URL
	 * after "/?" and the body holds only query. Otherwise the URL is used as it is, and the body
	 * also carries the common credentials. A null list makes it return with no callback.
	 */
	public void sendContactsInfoToServer(JSONArray aContactsList, final solmeraHttpEngineCallbacks.OnContactsReceivedListener aListener)
	{
        Logger.d(TAG, "sendContactsInfoToServer called");

        if(aContactsList == null )
        {
            Logger.d(TAG, "List is null. Return");
            return;
        }

        Logger.d(TAG, aContactsList.toString());


        String lVerificationUrl;
        HashMap<String, String> lParams;
        if(true == solmeraConfig.getInstance().shouldConsiderNewUserFormat())
        {
            lVerificationUrl = FeedConfig.getFacebookContactVerifyUrl() + "/?" +
            "version=" + FeedConfig.getVersionNumber(iContext) +
            "&" + "access_token=" +
            iUserProfile.getAccessToken() + "&" + "refresh_token=" +
            iUserProfile.getRefreshToken() + "&" +
            "user_id=" + iUserProfile.getmUserID();

            // An empty map keeps the credentials out of the body in this layout, because they
            // already travel in the URL.
            lParams = new HashMap<>();
        }
        else
        {
            lVerificationUrl = FeedConfig.getFacebookContactVerifyUrl();
            lParams = commonParams();
        }

        // Put in after the branch so that both layouts carry the same query field. An empty
        // JSONArray is still sent, as [].
        lParams.put("query", aContactsList.toString());

        Logger.d(TAG, "sendContactsInfoToServer: lVerificationUrl: " + lVerificationUrl);
        Logger.d(TAG, "sendContactsInfoToServer: body: " + lParams.toString());

        solmeraHttpExecutor lContactExecutor = new solmeraHttpExecutor( iContext,
                														1,
                														lVerificationUrl,
                														lParams,
                														null)
        {
            @Override
            public void onHttpRequestComplete(String aError,
                                              String aResporseString)
            {
                if(aError != null)
                {
                    Logger.e(TAG, "sendContactsInfoToServer: aError: " + aError);
                    if(aListener != null)
                    {
                        aListener.onContactReceivedComplete(aError, null);
                    }
                } else
                {
                    Logger.d(TAG, "sendContactsInfoToServer: aResponse: " + aResporseString);
                    if(aListener != null)
                    {
                        aListener.onContactReceivedComplete(null, aResporseString);
                    }
                }
            }
        };

        lContactExecutor.execute();
	}

    /**
     * Percent-encodes one query value as UTF-8 form data, so "a b&c" becomes "a+b%26c". Every Java
     * platform must support UTF-8, so the checked exception cannot occur in practice and is
     * rethrown as an unchecked one. A null value makes URLEncoder throw a NullPointerException.
     */
    private static String encodeQueryValue(String aValue)
	{
		try
		{
			return URLEncoder.encode(aValue, "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

    /**
     * Builds a fresh map of the credential body fields used by the body-based requests. Null
     * profile values are left out rather than sent, and the phone number fills both mobile and
     * user_id. For example, tokens A and R with phone P give access_token=A, refresh_token=R,
     * mobile=P and user_id=P; a null phone gives only the two tokens. user_id here is the phone
     * number, while the requests that build URLs send getmUserID() under the same key.
     */
    private HashMap<String, String> commonParams()
	{
		HashMap<String, String> lParams = new HashMap<String, String>();

		Logger.d(TAG, "commonParams called");

		if(iUserProfile.getAccessToken() != null)
		{
			Logger.d(TAG, "AccessToken is set");
			lParams.put("access_token", iUserProfile.getAccessToken());
		}

		if(iUserProfile.getRefreshToken() != null)
		{
			Logger.d(TAG,"RefreshToken is set");
			lParams.put("refresh_token", iUserProfile.getRefreshToken());
		}

		Logger.d(TAG, "iUser phone number: " + iUserProfile.getPhoneNumber());
		if(iUserProfile.getPhoneNumber() != null)
		{
			lParams.put("mobile", iUserProfile.getPhoneNumber());
			lParams.put("user_id", iUserProfile.getPhoneNumber());
		}

		return lParams;
	}

    /**
     * Common parameters with every value wrapped in double quotes.
     *
     * @return set of the stringified common parameters
     */
    private HashMap<String, String> stringifiedCommonParams()
    {
        // Uses the same inclusion rules as commonParams and only the values differ. Token A is
        // stored as "A" with the quote marks included, a string three characters long.
        HashMap<String, String> lParams = new HashMap<String, String>();

        Logger.d(TAG, "commonParams called");

        if(iUserProfile.getAccessToken() != null)
        {
            Logger.d(TAG, "AccessToken is set");
            lParams.put("access_token", "\"" + iUserProfile.getAccessToken() + "\"");
        }

        if(iUserProfile.getRefreshToken() != null)
        {
            Logger.d(TAG,"RefreshToken is set");
            lParams.put("refresh_token", "\"" + iUserProfile.getRefreshToken() + "\"");
        }

        Logger.d(TAG, "iUser phone number: " + iUserProfile.getPhoneNumber());
        if(iUserProfile.getPhoneNumber() != null)
        {
            lParams.put("mobile", "\"" + iUserProfile.getPhoneNumber() + "\"");
            lParams.put("user_id", "\"" + iUserProfile.getPhoneNumber() + "\"");
        }

        return lParams;
    }

    /**
     * Withdraws a like on the same URL as likePicpal, sending like=0 and aTimeStamp in the query
     * string. Share s1 with timestamp 42 gives a URL ending in share_id=s1&like=0&timestamp=42. A
     * null ID makes it return with no request and no callback.
     */
    public void unlikePicpal(String aPicpalID, long aTimeStamp, final solmeraHttpEngineCallbacks.OnPicpalUnlikeListener onPicpalUnLikeListener)
    {
        Logger.d(TAG, "likePicpal called");

        if(aPicpalID  == null  )
        {
            Logger.e(TAG, "Either ID or Type is null. Return");
            return;
        }

        String lURL = FeedConfig.getCollageLikeUnlikeUrl() +
                "?user_id=" + iUserProfile.getmUserID() + "&" +
                "access_token=" + iUserProfile.getAccessToken() + "&" +
                "refresh_token=" + iUserProfile.getRefreshToken() + "&" +
                "share_id=" + aPicpalID + "&" +
                "like=0" + "&" +
                "timestamp=" + aTimeStamp;

        solmeraHttpExecutor lLikeExecutor = new solmeraHttpExecutor(iContext,
                2,
                lURL,
                new HashMap<String, String>(),
                null)
        {
            @Override
            public void onHttpRequestComplete(String	aError,
                                              String	aResporseString)
            {
                if(aError != null)
                {
                    Logger.d(TAG, aError);
                    if(onPicpalUnLikeListener != null)
                    {
                        onPicpalUnLikeListener.onPicpalUnLiked(aError, null);
                    }
                } else
                {
                    if(onPicpalUnLikeListener != null)
                    {
                        onPicpalUnLikeListener.onPicpalUnLiked(null, aResporseString);
                    }
                }
            }
        };

        lLikeExecutor.execute();
    }

	/**
	 * Fetches a share's status, with the ID added as a path segment: ID s1 gives the status URL
	 * followed by s1?user_id=... Unlike the earlier share methods, a null ID is reported to the
	 * listener as "ID is null" rather than dropped silently. The ID is passed back in every
	 * callback, so one listener serving several requests can match each reply to its share.
	 */
	public void getPicpalStatus(final String aPicpalID, final solmeraHttpEngineCallbacks.OnPicpalStatusListener aListener)
	{
		Logger.d(TAG, "getPicpalStatus ++");

		if(aPicpalID == null)
		{
			Logger.e(TAG, "ID is null");
			if(aListener != null)
			{
				aListener.onPicpalStatus("ID is null", aPicpalID, null);
			}
			return;
		}

		Logger.d(TAG, "get status of Picpal with ID " + aPicpalID);

		String lPicpalStatusRequestString = FeedConfig.getCollageStatusUrl() +
				aPicpalID + "?" +
				"user_id=" + iUserProfile.getmUserID() + "&" +
				"access_token=" + iUserProfile.getAccessToken() + "&" +
				"refresh_token=" + iUserProfile.getRefreshToken();

		Logger.d(TAG, "URL is " + lPicpalStatusRequestString);

		solmeraHttpExecutor lHTTPExecutor =
				new solmeraHttpExecutor(iContext,
				0,
				lPicpalStatusRequestString,
				new HashMap<String, String>(),
				null)
				{
					@Override
					public void onHttpRequestComplete(String	aError,
													  String	aResporseString)
					{
						Logger.d(TAG, "getPicpalstaus response ++");
						if(aError != null)
						{
							Logger.e(TAG, "Error " + aError);
							if(aListener != null)
							{
								aListener.onPicpalStatus(aError, aPicpalID, null);
							}
						} else
						{
							Logger.d(TAG, "Response " + aResporseString);
							if(aListener != null)
							{
								aListener.onPicpalStatus(null, aPicpalID, aResporseString);
							}
							Logger.d(TAG, "getPicpalstaus response --");
						}
					}
				};

		lHTTPExecutor.execute();

		Logger.d(TAG, "getPicpalStatus --");
	}

    /**
     * Requests the user's friend list with only the credential query fields and an empty body. It
     * takes no argument to validate, so a request always goes out.
     */
    public void getAllFriendsFromPicpalServer(final solmeraHttpEngineCallbacks.OnFriedsFromPicpalListener aListener)
    {
        Logger.d(TAG, "getAllFriendsFromPicpalServer()++");

        String lPicpalAllFriendsRequestString = FeedConfig.getAllFriends() +
                "?" + "user_id=" + iUserProfile.getmUserID() + "&" +
                "access_token=" + iUserProfile.getAccessToken() + "&" +
                "refresh_token=" + iUserProfile.getRefreshToken();

        Logger.d(TAG, "URL is " + lPicpalAllFriendsRequestString);

        solmeraHttpExecutor lHTTPExecutor =
                new solmeraHttpExecutor(iContext,
                        0,
                        lPicpalAllFriendsRequestString,
                        new HashMap<String, String>(),
                        null)
                {
                    @Override
                    public void onHttpRequestComplete(String	aError,
                                                      String	aResporseString)
                    {
                        Logger.d(TAG, "onHttpRequestComplete of getAllFriendsFromPicpalServer response ++");
                        if(aError != null)
                        {
                            Logger.e(TAG, "Error " + aError);
                            if(aListener != null)
                            {
                                aListener.OnFriendsFromPicpalAvailable(aError, null);
                            }
                        } else
                        {
                            Logger.d(TAG, "Response " + aResporseString);
                            if(aListener != null)
                            {
                                aListener.OnFriendsFromPicpalAvailable(null, aResporseString);
                            }
                            Logger.d(TAG, "onHttpRequestComplete of getAllFriendsFromPicpalServer response --");
                        }
                    }
                };

        lHTTPExecutor.execute();

        Logger.d(TAG, "getAllFriendsFromPicpalServer()--");

    }

    /**
     * Deletes a share by appending its ID directly to the delete URL and sending the common
     * credentials in the body; ID s1 gives that URL followed by s1. A null ID is reported as "ID
     * is null", and no request is made.
     */
    public void deletePicpalFromServer(final String aPicpalID, final solmeraHttpEngineCallbacks.OnPicpalDeleteListener aListener)
	{
		Logger.d(TAG, "deletePicpalFromServer(ID, Listener)++");

		if(aPicpalID == null)
		{
			Logger.d(TAG, "ID is null");
			if(aListener != null)
			{
				aListener.onPicpalDeleteResponse("ID is null", null);
			}
			return;
		}

        HashMap<String, String> lParams = commonParams();

        Logger.d(TAG, lParams.toString());

		String lDeletePicpalRequestString = FeedConfig.getDeletePicpalUrl() + aPicpalID;

		Logger.d(TAG, "URL is " + lDeletePicpalRequestString);

		solmeraHttpExecutor lHTTPExecutor =
				new solmeraHttpExecutor(iContext,
										1,
										lDeletePicpalRequestString,
                                        lParams,
										null)
		{
			@Override
			public void onHttpRequestComplete(String	aError,
											  String	aResporseString)
			{
				Logger.d(TAG, "deletePicpalFromServer response ++");
				if(aError != null)
				{
					Logger.e(TAG, "Error " + aError);
					if(aListener != null)
					{
						aListener.onPicpalDeleteResponse(aError, null);
					}
				} else
				{
					Logger.d(TAG, "Response " + aResporseString);
					if(aListener != null)
					{
						aListener.onPicpalDeleteResponse(null, aResporseString);
					}
					Logger.d(TAG, "deletePicpalFromServer response --");
				}
			}
		};

		lHTTPExecutor.execute();

		Logger.d(TAG, "deletePicpalFromServer(ID, Listener)--");
	}

	/**
     * This function does an HTTP request to the backend to
     * send a 'Friend-Request' to the user with ID = aUserID
     * @param aUserID ID of the user to whom we are sending request
     * @param aListener --> Listener for response
     */
    public void sendFriendRequest(final String aUserID, String aMode, final solmeraHttpEngineCallbacks.OnFriendRequestListener aListener)
    {
        Logger.d(TAG, "sendFriendRequest of HTTP()++");

        // The null branch reports "ID is null" and sends nothing. The if/else takes the place of
        // an early return, so the closing log line runs on both paths.
        if(aUserID == null)
        {
            Logger.e(TAG, "aUserID is null");
            if(aListener != null)
            {
                aListener.onFriedRequestResponse("ID is null", null);
            }
            Logger.d(TAG, "sendFriendRequest of HTTP()--");
        } else
        {
            HashMap<String, String> lParams = commonParams();

            lParams.put("friend_id", aUserID);

			Logger.d(TAG, "aMode: " + aMode);

			// mode goes into the body only when it is non-null and non-empty.
			if(null != aMode && !aMode.isEmpty())
			{
				lParams.put("mode", aMode);
			}
            Logger.d(TAG, lParams.toString());

			// The URL test differs from the body test: any non-null mode is appended as ?&mode=.
			// An empty string therefore gives a URL ending in ?&mode= while the body has no mode
			// field. A null mode adds nothing to either.
			String lFriendRequestURL = FeedConfig.getInviteFacebookAddFriendUrl() +
										((null != aMode) ? ("?&" + "mode" + "=" + aMode) : "");

            //Create the HTTP Request and send over network
			solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
					2,
                    lFriendRequestURL,
                    lParams,
					null)
            {
                @Override
                public void onHttpRequestComplete(String aError,
                                                  String aResporseString)
                {
                    Logger.d(TAG, "deletePicpalFromServer response ++");
                    if (aError != null)
                    {
                        Logger.e(TAG, "Error " + aError);
                        if (aListener != null)
                        {
                            aListener.onFriedRequestResponse(aError, null);
                        }
                    }
                    else
                    {
                        Logger.d(TAG, "Response " + aResporseString);
                        if (aListener != null)
                        {
                            aListener.onFriedRequestResponse(null, aResporseString);
                        }
                        Logger.d(TAG, "deletePicpalFromServer response --");
                    }
                }
            };

            lHTTPExecutor.execute();

            Logger.d(TAG, "sendFriendRequest of HTTP()--");
        }
    }

	/**
	 * Removes a friend by posting friend_id with the common credentials to the delete-friend URL.
	 * A null ID is reported as "ID is null", and nothing is sent.
	 */
	public void sendUnFriendRequest(final String aUserID, final solmeraHttpEngineCallbacks.OnUnFriendResponseListener aListener)
	{
		Logger.d(TAG, "sendUnFriendRequest of HTTP()++");

		if(aUserID == null)
		{
			Logger.e(TAG, "aUserID is null");
			if(aListener != null)
			{
				aListener.onUnFriendResponse("ID is null", null);
			}
			Logger.d(TAG, "sendUnFriendRequest of HTTP()--");
		} else
		{
            HashMap<String, String> lParams = commonParams();

            lParams.put("friend_id", aUserID);

            Logger.d(TAG, lParams.toString());

			String lFriendRequestURL = FeedConfig.getInviteFacebookDeleteFriendUrl();

			solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
					2,
                    lFriendRequestURL,
                    lParams,
					null)
			{
                @Override
                public void onHttpRequestComplete(String aError,
                                                  String aResporseString)
                {
                    Logger.d(TAG, "sendUnFriendRequest response ++");
                    if (aError != null)
                    {
                        Logger.e(TAG, "Error " + aError);
                        if (aListener != null)
                        {
                            aListener.onUnFriendResponse(aError, null);
                        }
                    } else
                    {
                        Logger.d(TAG, "Response " + aResporseString);
                        if (aListener != null)
                        {
                            aListener.onUnFriendResponse(null, aResporseString);
                        }
                        Logger.d(TAG, "sendUnFriendRequest response --");
                    }
                }
            };

			lHTTPExecutor.execute();

			Logger.d(TAG, "sendUnFriendRequest of HTTP()--");
		}
	}

	/**
	 * Asks whether a promotion is available, with only the credentials in the query string. That
	 * string starts with ?&, so the first field follows an empty pair. The body is empty and
	 * nothing is checked beforehand.
	 */
	public void checkForPromotion(final solmeraHttpEngineCallbacks.OnPromotionReponseListener aListener)
	{
		Logger.d(TAG, "checkForPromotion()++");
		String lFriendRequestURL = FeedConfig.getPromotionAvailable() + "?&" +
						"user_id=" + iUserProfile.getmUserID() + "&" +
						"access_token=" + iUserProfile.getAccessToken() + "&" +
						"refresh_token=" + iUserProfile.getRefreshToken();

		solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
				0,
				lFriendRequestURL,
				new HashMap<String, String>(),
				null)
		{
			@Override
			public void onHttpRequestComplete(String aError,
											  String aResporseString)
			{
				Logger.d(TAG, "onHttpRequestComplete response ++");
				if (aError != null)
				{
					Logger.e(TAG, "Error " + aError);
					if (aListener != null)
					{
						aListener.onPromotionsResponseComplete(aError, null);
					}
				} else
				{
					Logger.d(TAG, "Response " + aResporseString);
					if (aListener != null)
					{
						aListener.onPromotionsResponseComplete(null, aResporseString);
					}
					Logger.d(TAG, "onHttpRequestComplete response --");
				}
			}
		};

		lHTTPExecutor.execute();

		Logger.d(TAG, "checkForPromotion()--");
	}

	/**
	 * @param aPicpalID
	 * @param aParticipantID
	 * @param aListener
	 * @return the started executor, or null if aPicpalID is null
	 */
	public solmeraHttpExecutor getPreviewImage(String aPicpalID,
											   String aParticipantID,
											   final solmeraHttpEngineCallbacks.OnPreviewListener aListener)
	{
		solmeraHttpExecutor lHTTPExecutor = null;

		// A null ID sends nothing and does not call the listener; the method then returns null.
		if(aPicpalID == null)
		{
			Logger.d(TAG, "Picpal ID is null");
		} else
		{
			Logger.d(TAG, "getPreviewImage()++");

			// The ID becomes a path segment followed by "/?&", then the credentials, then the app
			// version from FeedConfig.getVersionNumber.
			String lPicpalPreviewURL = FeedConfig.getPreviewUrl() + aPicpalID + "/" + "?&"
					+ "user_id=" + iUserProfile.getmUserID() + "&"
					+ "access_token=" + iUserProfile.getAccessToken() + "&"
					+ "refresh_token=" + iUserProfile.getRefreshToken() + "&"
					+ "version=" + FeedConfig.getVersionNumber(iContext);

			// The participant ID is wrapped in double quotes inside a one-item list, so
			// ArrayList.toString gives JSON-style array text. p1 becomes ["p1"], and a null ID
			// becomes ["null"].
			ArrayList<String> lParticipantIDList = new ArrayList<String>();
			lParticipantIDList.add("\"" + aParticipantID + "\"");
			HashMap<String, String> lUsersIDList = new HashMap<String, String>();
			lUsersIDList.put("query", lParticipantIDList.toString());

			Logger.d(TAG, "lUsersIDList: " + lUsersIDList.toString());

			lHTTPExecutor =
					new solmeraHttpExecutor(iContext,
											1,
											lPicpalPreviewURL,
											lUsersIDList,
											null)
					{
						@Override
						public void onHttpRequestComplete(String aError,
														  String aResporseString)
						{
							Logger.d(TAG, "onHttpRequestComplete response ++");
							if (aError != null)
							{
								Logger.e(TAG, "Error " + aError);
								if (aListener != null)
								{
									aListener.onPreviewAvailable(aError, null);
								}
							} else
							{
								Logger.d(TAG, "getPreviewImage: Response " + aResporseString);
								if (aListener != null)
								{
									aListener.onPreviewAvailable(null, aResporseString);
								}
								Logger.d(TAG, "onHttpRequestComplete response --");
							}
						}
					};

			lHTTPExecutor.execute();

			Logger.d(TAG, "getPreviewImage()--");
		}

		// Returning the executor gives the caller a handle on the request that was just started.
		return lHTTPExecutor;
	}

	/**
	 * Searches users by name. The name is URL-encoded through encodeQueryValue into the filter
	 * field, so "ab cd" becomes filter=ab+cd, and the credentials follow. A null name returns null
	 * with no request and no callback. Otherwise the started executor is returned.
	 */
	public solmeraHttpExecutor searchUser(final String aUserName, final solmeraHttpEngineCallbacks.OnUserSearchListener aListener)
	{
		solmeraHttpExecutor lHTTPExecutor = null;

		Logger.d(TAG, "searchUser()++");

		if(aUserName == null)
		{
			Logger.d(TAG, "aUserName is null.Return");
			Logger.d(TAG, "searchUser()--");
		} else
		{
			Logger.d(TAG, "Searching user for aUsername " + aUserName);

			String lUserSearchURL = FeedConfig.getUserSearchUrl() + "?" + "filter" + "="
					+ encodeQueryValue(aUserName) + "&" + "user_id=" + iUserProfile.getmUserID() + "&"
					+ "access_token=" + iUserProfile.getAccessToken() + "&"
					+ "refresh_token=" + iUserProfile.getRefreshToken();

			Logger.d(TAG, "lUserSearchURL: " + lUserSearchURL);

			HashMap<String, String> lHashMap = new HashMap<String, String>();

			lHTTPExecutor = new solmeraHttpExecutor(iContext,
					0, lUserSearchURL,
					lHashMap, null)
			{
				@Override
				public void onHttpRequestComplete(String aError,
												  String aResporseString)
				{
					Logger.d(TAG, "onHttpRequestComplete response ++");
					if (aError != null)
					{
						Logger.e(TAG, "Error " + aError);
						if (aListener != null)
						{
							aListener.onSearchComplete(aError, null);
						}
					} else
					{
						Logger.d(TAG, "Response " + aResporseString);
						if(aListener != null)
						{
							aListener.onSearchComplete(null, aResporseString);
						}
						Logger.d(TAG, "onHttpRequestComplete response --");
					}
				}
			};

			lHTTPExecutor.execute();

			Logger.d(TAG, "searchUser()--");
		}

		return lHTTPExecutor;
	}

	/**
	 * Fetches friends for aLastSyncTime, with the credentials and last_sync in the query string.
	 * The wanted statuses go in the status body field as ArrayList.toString text, unquoted: a list
	 * of x and y becomes "[x, y]", and an empty list becomes "[]". A null list is reported to the
	 * listener, and nothing is sent.
	 */
	public void getAllSystemFriends(long aLastSyncTime,
									ArrayList<String> aRequiredUsersStatus,
									final solmeraHttpEngineCallbacks.OnSystemFriendsListener aListener)
	{
		if(aRequiredUsersStatus == null)
		{
			Logger.e(TAG, "aRequiredUserStatus is null. Cannot proceed");
			if(aListener != null)
			{
				aListener.onSystemFriendsResponse("aRequiredUserStatus is null", null);
			}
			Logger.d(TAG, "getFunAndTeamPicpalList()--");
		} else
		{
			Logger.d(TAG, "getAllSystemFriends()++");

			String lSystemFriendsURL = FeedConfig.getSystemFriendsUrl() + "?"
					+ "user_id=" + iUserProfile.getmUserID() + "&"
					+ "access_token=" + iUserProfile.getAccessToken() + "&"
					+ "refresh_token=" + iUserProfile.getRefreshToken() + "&"
					+ "last_sync=" + aLastSyncTime;

			Logger.d(TAG, "lUserSearchURL: " + lSystemFriendsURL);
			Logger.d(TAG, "aRequiredUsersStatus: " + aRequiredUsersStatus.toString());

			HashMap<String, String> lHashMap = new HashMap<String, String>();
			// The status text is built by ArrayList.toString, not by a JSON writer, so values
			// containing commas or brackets cannot be told apart once they are joined.
			lHashMap.put("status", aRequiredUsersStatus.toString());
			solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
					1,
					lSystemFriendsURL,
					lHashMap,
					null)
			{
				@Override
				public void onHttpRequestComplete(String aError,
												  String aResporseString)
				{
					Logger.d(TAG, "onHttpRequestComplete response ++");
					if (aError != null)
					{
						Logger.e(TAG, "Error " + aError);
						if(aListener != null)
						{
							aListener.onSystemFriendsResponse(aError, null);
						}
					} else
					{
						Logger.d(TAG, "Response " + aResporseString);
						if(aListener != null)
						{
							aListener.onSystemFriendsResponse(null, aResporseString);
						}
						Logger.d(TAG, "onHttpRequestComplete response --");
					}
				}
			};

			lHTTPExecutor.execute();

			Logger.d(TAG, "getAllSystemFriends()--");
		}
	}

/**
 * Reports the location through query fields, with an empty body and no argument check. Java string
 * concatenation turns each float into text, so 12.5f gives latitude=12.5. Magnitudes below 0.001
 * come out in exponent form, so 0.0001f gives 1.0E-4.
 */
public void sendUserPosition(float aLatitude,
						  float aLongitude,
							solmeraHttpEngineCallbacks.OnUserLocationSendListener aListener)
	{
		Logger.d(TAG, "sendUserPosition()++");

		String lUserLocationURL = FeedConfig.getUserLocationUrl() + "?"
		 				+ "user_id=" + iUserProfile.getmUserID() + "&"
						+ "access_token=" + iUserProfile.getAccessToken() + "&"
						+ "refresh_token=" + iUserProfile.getRefreshToken() + "&"
						+ "latitude=" + aLatitude + "&"
						+ "longitude=" + aLongitude;

		Logger.d(TAG, "lUserLocationURL: " + lUserLocationURL);



		HashMap<String, String> lHashMap = new HashMap<String, String>();
		solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
				2,
				lUserLocationURL,
				lHashMap,
				null)
		{
			@Override
			public void onHttpRequestComplete(String aError,
											  String aResporseString)
			{
				Logger.d(TAG, "sendUserPosition: onHttpRequestComplete response ++");
				if (aError != null)
				{
					Logger.e(TAG, "Error " + aError);
					if(aListener != null)
					{
						aListener.onUserLocationSent(aError, null);
					}
				} else
				{
					Logger.d(TAG, "sendUserPosition: Response " + aResporseString);
					if(aListener != null)
					{
						aListener.onUserLocationSent(null, aResporseString);
					}
					Logger.d(TAG, "sendUserPosition: onHttpRequestComplete response --");
				}
			}
		};

		lHTTPExecutor.execute();

		Logger.d(TAG, "sendUserPosition()--");
	}


	/**
	 * Pokes a user on a share, with share_id and poked in the query string. The listener receives
	 * only the error, or null on success; the response is logged and then dropped. The IDs are not
	 * checked, and string concatenation turns a null one into the text null.
	 */
	public void sendPoke(String aPicpalID,
						 String aUserIDPoked,
						 solmeraHttpEngineCallbacks.OnPokeSentListener aListener)
	{
		Logger.d(TAG, "sendPoke()++");

		//Setting respective parameters
		String lPokeURL = FeedConfig.getCollagePokeUserUrl()+ "?"
									+ "user_id=" + iUserProfile.getmUserID() + "&"
									+ "access_token=" + iUserProfile.getAccessToken() + "&"
									+ "refresh_token=" + iUserProfile.getRefreshToken() + "&"
									+ "share_id=" + aPicpalID + "&"
									+ "poked=" + aUserIDPoked;

		Logger.d(TAG, "lPokeURL: " + lPokeURL);

		HashMap<String, String> lHashMap = new HashMap<String, String>();
		solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
				1,
				lPokeURL,
				lHashMap,
				null)
		{
			@Override
			public void onHttpRequestComplete(String aError,
											  String aResporseString)
			{
				Logger.d(TAG, "sendPoke: onHttpRequestComplete response ++");
				if (aError != null)
				{
					Logger.e(TAG, "Error " + aError);
					if(aListener != null)
					{
						aListener.onPokeSent(aError);
					}
				} else
				{
					Logger.d(TAG, "sendPoke: Response " + aResporseString);
					if(aListener != null)
					{
						aListener.onPokeSent(null);
					}
					Logger.d(TAG, "sendPoke: onHttpRequestComplete response --");
				}
			}
		};

		lHTTPExecutor.execute();
	}

	/**
	 * Fetches poke details for a share and passes aPicpalID back in each callback, as
	 * getPicpalStatus does, so replies can be matched to shares. No argument is checked.
	 */
	public void requestPokeInfo(final String aPicpalID,
						 		solmeraHttpEngineCallbacks.OnPokeInfoListener aListener)
	{
		Logger.d(TAG, "sendPoke()++");

		//Setting respective parameters
		String lPokeURL = FeedConfig.getCollagePokeInfoUrl() + "?"
						+ "user_id=" + iUserProfile.getmUserID() + "&"
						+ "access_token=" + iUserProfile.getAccessToken() + "&"
						+ "refresh_token=" + iUserProfile.getRefreshToken() + "&"
						+ "share_id=" + aPicpalID;

		Logger.d(TAG, "lPokeURL: " + lPokeURL);

		HashMap<String, String> lHashMap = new HashMap<String, String>();
		solmeraHttpExecutor lHTTPExecutor = new solmeraHttpExecutor(iContext,
				2,
				lPokeURL,
				lHashMap,
				null)
		{
			@Override
			public void onHttpRequestComplete(String aError,
											  String aResporseString)
			{
				Logger.d(TAG, "requestPokeInfo: onHttpRequestComplete response ++");
				if (aError != null)
				{
					Logger.e(TAG, "Error " + aError);
					if(aListener != null)
					{
						aListener.onPokeInfoAvailable(aError, aPicpalID, null);
					}
				} else
				{
					Logger.d(TAG, "requestPokeInfo: Response " + aResporseString);
					if(aListener != null)
					{
						aListener.onPokeInfoAvailable(null, aPicpalID, aResporseString);
					}
					Logger.d(TAG, "requestPokeInfo: onHttpRequestComplete response --");
				}
			}
		};

		lHTTPExecutor.execute();
	}
	
	/**
	 * Fetches missed notifications with only the credential query fields and an empty body, then
	 * passes the raw response on to the listener.
	 */
	public void getMissedNotifications(final solmeraHttpEngineCallbacks.OnMissedNotificationListener aListener)
	{
        Logger.d(TAG, "sendPoke()++");

        String lMissedNotificationsURL =
                FeedConfig.getMissedNotificationUrl() + "?"
                        + "user_id=" + iUserProfile.getmUserID() + "&"
                        + "access_token=" + iUserProfile.getAccessToken() + "&"
                        + "refresh_token=" + iUserProfile.getRefreshToken();

        solmeraHttpExecutor lMissedNotificationsExecutor =
                new solmeraHttpExecutor(iContext,
                        0,
                        lMissedNotificationsURL,
                        new HashMap<String, String>(),
                        null) {
                    @Override
                    public void onHttpRequestComplete(String aError,
                                                      String aResporseString) {
                        if (aError != null) {
                            Logger.d(TAG, aError);
                            if (aListener != null) {
                                aListener.onMissedNotificationAvailable(aError, null);
                            }
                        } else {
                            if (aListener != null) {
                                aListener.onMissedNotificationAvailable(null, aResporseString);
                            }
                        }
                    }
                };

        lMissedNotificationsExecutor.execute();
	}


	/**
     * @param aContactsList
     * @param aListener
     */
    public void sendFacebookFriends(ArrayList<String> aContactsList,
                                    final solmeraHttpEngineCallbacks.OnFacebookFriendsSendListener aListener)
    {
        Logger.d(TAG, "sendFacebookFriends()++");

        // A null list and an empty list are reported with the same message, and nothing is sent.
        if(aContactsList == null || aContactsList.isEmpty())
        {
            Logger.e(TAG, "aContactsList is either null or empty. Return");
            if(aListener != null)
            {
                aListener.onFacebookFriendsListSent("aContactList is null or empty", null);
            }
            return;
        }

        String lFacebookFriendsUrl = FeedConfig.getLetFriendsKnowUrl();

        Logger.d(TAG, "sendFacebookFriends: lFacebookFriendsUrl: " + lFacebookFriendsUrl);

        HashMap<String, String> lParams = commonParams();
        // The list is sent as ArrayList.toString text next to the common credentials in the body,
        // so IDs a and b give [a, b].
        lParams.put("query", aContactsList.toString());

        Logger.d(TAG, "lParams: " + lParams.toString());

        solmeraHttpExecutor lFriendListExecutor =
                new solmeraHttpExecutor(iContext,1,
                lFacebookFriendsUrl,
                lParams,
                null)
                {
                    @Override
                    public void onHttpRequestComplete(String aError,
                                                      String aResporseString)
                    {
                        if(aError != null)
                        {
                            if(aListener != null)
                            {
                                aListener.onFacebookFriendsListSent(aError, null);
                            }
                        } else
                        {
                            if(aListener != null)
                            {
                                aListener.onFacebookFriendsListSent(null, aResporseString);
                            }
                        }
                    }
				};
        lFriendListExecutor.execute();

        Logger.d(TAG, "sendFacebookFriends()--");
    }

    /**
     * Pages through suggested friends. page_size and page_number are sent as decimal query fields,
     * and session=start is added only when aShouldStartSession is true. For example, 20, 2 and
     * true give a URL ending in page_size=20&page_number=2&session=start. No range check is made
     * on the page values.
     */
    public void getSuggestedFriends(int aPageSize,
                                    int aPageNumber,
                                    boolean aShouldStartSession,
                                    final solmeraHttpEngineCallbacks.OnSuggestedFriendsListener aListener)
    {
        Logger.d(TAG, "getSuggestedFriends()++");

        //Sending the request
        Logger.d(TAG, "getSuggestedFriends: aShouldStartSession: " + aShouldStartSession);

        String lSuggestedFriendsUrl = FeedConfig.getSuggestFriendsUrl() + "?"
                + "user_id=" + iUserProfile.getmUserID() + "&"
                + "access_token=" + iUserProfile.getAccessToken() + "&"
                + "refresh_token=" + iUserProfile.getRefreshToken() + "&"
                + "page_size=" + aPageSize + "&"
                + "page_number=" + aPageNumber
				+ ((aShouldStartSession == true)
                ? "&" + "session=start"
                : "");

        solmeraHttpExecutor lSuggestedFriendsExecutor =
                new solmeraHttpExecutor(iContext, 0,
                        lSuggestedFriendsUrl,
                        new HashMap<String, String>(),
                        null)
                {
                    @Override
                    public void onHttpRequestComplete(String aError,
                                                      String aResporseString)
                    {
                        if(aError != null)
                        {
                            Logger.d(TAG, "getSuggestedFriends: aError: " + aError);
                            if(aListener != null)
                            {
                                aListener.onSuggestedFriendsAvailable(aError, null);
                            }
                        } else
                        {
                            Logger.d(TAG, "getSuggestedFriends: aResponse: " + aResporseString);
                            if(aListener != null)
                            {
                                aListener.onSuggestedFriendsAvailable(null, aResporseString);
                            }
                        }
                    }
				};
        lSuggestedFriendsExecutor.execute();

        Logger.d(TAG, "getSuggestedFriends()--");
    }

    /**
     * Reports how each suggestion was shown by posting a JSON object that maps each contact's user
     * ID to its shown status. Users u1 and u2 with statuses s and h give query
     * {"u1":"s","u2":"h"}. It posts to the same URL that getSuggestedFriends reads, and the reply
     * comes back through that method's listener type. A null or empty list is reported to the
     * listener, and nothing is sent.
     */
    public void setSuggestedFriendsStatus(ArrayList<solmeraFacebookContact> aUsersList,
                                          final solmeraHttpEngineCallbacks.OnSuggestedFriendsListener aListener)
    {
        Logger.d(TAG, "setSuggestedFriendsStatus()++");

        Logger.d(TAG, "setSuggestedFriendsStatus: aShownStatus: " + aUsersList);

        if(aUsersList == null  || aUsersList.isEmpty())
        {
            Logger.e(TAG, "setSuggestedFriendsStatus: Error in passed parameter");
            if(aListener != null)
            {
                aListener.onSuggestedFriendsAvailable("aUsersList is null or empty", null);
            }
            Logger.d(TAG, "setSuggestedFriendsStatus()--");
            return;
        }

        //Sending the request
        String lSuggestedFriendUrl = FeedConfig.getSuggestFriendsUrl() + "?"
									+ "user_id=" + iUserProfile.getmUserID() + "&"
									+ "access_token=" + iUserProfile.getAccessToken() + "&"
									+ "refresh_token=" + iUserProfile.getRefreshToken();

        JSONObject lStatusObject = new JSONObject();
        try
        {
            for(solmeraFacebookContact lContact: aUsersList)
            {
                // A null element ends the whole method with no request and no callback, even when
                // earlier contacts were already collected.
                if(lContact == null)
                {
                    Logger.e(TAG, "setSuggestedFriendsStatus: lContact is null. Return");
                    return;
                }

                String lUserID = lContact.getUserID();
                String lUserShownStatus = lContact.getContactShownStatus();

                Logger.d(TAG, "setSuggestedFriendsStatus: lUserID: " + lUserID + " lUserShownStatus: " + lUserShownStatus);

                // Contacts with a null or empty user ID are skipped rather than failing the batch.
                // A later contact with the same ID overwrites the earlier status in the object.
                if(lUserID != null && lUserID.isEmpty() == false)
                {
                    lStatusObject.put(lUserID, lUserShownStatus);
                }
            }
        } catch (JSONException e)
        {
            // Both catch blocks pass the exception text to the listener and send nothing. The
            // second one catches anything else thrown while the contacts are read.
            e.printStackTrace();
            if(aListener != null)
            {
                aListener.onSuggestedFriendsAvailable(e.toString(), null);
            }
            return;
        }catch (Exception e)
        {
            e.printStackTrace();
            if(aListener != null)
            {
                aListener.onSuggestedFriendsAvailable(e.toString(), null);
            }
            return;
        }

        Logger.d(TAG, "setSuggestedFriendsStatus: lStatusObject: " + lStatusObject.toString());

        HashMap<String, String> lQuery = new HashMap<>();
        lQuery.put("query", lStatusObject.toString());

        Logger.d(TAG, "setSuggestedFriendsStatus: lQuery: " + lQuery.toString());

        solmeraHttpExecutor lSuggestedFriendsExecutor =
                new solmeraHttpExecutor(iContext,
                        2,
                        lSuggestedFriendUrl,
                        lQuery,
                        null)
			{
                    @Override
                    public void onHttpRequestComplete(String aError,
                                                      String aResporseString) {
                        if (aError != null) {
                            Logger.d(TAG, "getSuggestedFriends: aError: " + aError);
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(aError, null);
                            }
                        } else {
                            Logger.d(TAG, "getSuggestedFriends: aResponse: " + aResporseString);
                            if (aListener != null) {
                                aListener.onSuggestedFriendsAvailable(null, aResporseString);
                            }
                        }
                    }
				};
        lSuggestedFriendsExecutor.execute();

        Logger.d(TAG, "setSuggestedFriendsStatus()--");
    }

    /**
     * Registers an email account, with email and display_name as the only body fields and no
     * stored credentials. A null or empty value in either argument is reported as "Argument is
     * null", the same message for both cases, and nothing is sent.
     */
    public void registerMailAccount(String aEmail, String aDisplayName, final solmeraHttpEngineCallbacks.OnMailRegistrationListener aListener)
    {
        Logger.d(TAG, "registerMailAccount()++");

        Logger.d(TAG, "registerMailAccount: aEmail: " + aEmail + " aDisplayName: " + aDisplayName);

        if(aEmail == null || aDisplayName == null || aEmail.isEmpty() || aDisplayName.isEmpty())
        {
            Logger.d(TAG, "registerMailAccount: aEmail or aDisplayName is either null or empty. Return");
            if(aListener != null)
            {
                aListener.onMailRegistrationComplete("Argument is null", null);
            }
            Logger.d(TAG, "registerMailAccount()--");
            return;
        }

        String lMailRegistrationUrl = FeedConfig.getMailRegistrationUrl();

        Logger.d(TAG, "registerMailAccount: lMailRegistrationUrl: " + lMailRegistrationUrl);

        HashMap<String, String> lQuery = new HashMap<String, String>();
		lQuery.put("email", aEmail);
		lQuery.put("display_name", aDisplayName);

        solmeraHttpExecutor lSuggestedFriendsExecutor =
                new solmeraHttpExecutor(iContext,
                        1,
								lMailRegistrationUrl,
                        lQuery,
                        null)
				{
					@Override
					public void onHttpRequestComplete(String aError,
													  String aResporseString) {
						if (aError != null) {
							Logger.d(TAG, "registerMailAccount: aError: " + aError);
							if (aListener != null) {
								aListener.onMailRegistrationComplete(aError, null);
							}
						} else {
							Logger.d(TAG, "registerMailAccount: aResponse: " + aResporseString);
							if (aListener != null) {
								aListener.onMailRegistrationComplete(null, aResporseString);
							}
						}
					}
				};
        lSuggestedFriendsExecutor.execute();

        Logger.d(TAG, "registerMailAccount()--");
    }

    /**
     * Asks for a PIN for an email address, which is URL-encoded into the email query field, so
     * "a+b c" becomes email=a%2Bb+c. The request goes to FeedConfig.getVerifyPinUrl, while the PIN
     * check in verifyMailPin goes to getRegisterPinUrl. A null or empty address is reported as
     * "Argument is null".
     */
    public void requestMailPin(String aEmail, final solmeraHttpEngineCallbacks.OnPinRequestListener aListener)
    {
        Logger.d(TAG, "requestMailPin()++");

        Logger.d(TAG, "requestMailPin: aEmail: " + aEmail);

        if(aEmail == null || aEmail.isEmpty())
        {
            Logger.d(TAG, "requestMailPin: aEmail or aDisplayName is either null or empty. Return");
            if(aListener != null)
            {
                aListener.onPinRequestComplete("Argument is null", null);
            }
            Logger.d(TAG, "requestMailPin()--");
            return;
        }

        //Creating the URL and sending the request
        String lPinRequestUrl = FeedConfig.getVerifyPinUrl() + "?"
								+ "email=" + encodeQueryValue(aEmail);

        Logger.d(TAG, "requestMailPin: lMailRegistrationUrl: " + lPinRequestUrl);

        solmeraHttpExecutor lSuggestedFriendsExecutor =
                new solmeraHttpExecutor(iContext,
                        0,
                        lPinRequestUrl,
                        new HashMap<String, String>(),
								null)
				{
					@Override
					public void onHttpRequestComplete(String aError,
													  String aResporseString) {
						if (aError != null) {
							Logger.d(TAG, "requestMailPin: aError: " + aError);
							if (aListener != null) {
								aListener.onPinRequestComplete(aError, null);
							}
						} else {
							Logger.d(TAG, "requestMailPin: aResponse: " + aResporseString);
							if (aListener != null) {
								aListener.onPinRequestComplete(null, aResporseString);
							}
						}
					}
				};
        lSuggestedFriendsExecutor.execute();

        Logger.d(TAG, "registerMailAccount()--");
    }

    /**
     * Checks a PIN by posting pin and user_id as body fields, with no stored credentials. A null
     * or empty value in either argument is reported as "Argument is null", and nothing is sent.
     */
    public void verifyMailPin(String aUserID, String aPin, final solmeraHttpEngineCallbacks.OnPinVerificationListener aListener)
    {
        Logger.d(TAG, "verifyMailPin()++");

        Logger.d(TAG, "verifyMailPin: aUserID: " + aUserID);

        if(aUserID == null || aPin == null || aUserID.isEmpty() || aPin.isEmpty())
        {
            Logger.d(TAG, "verifyMailPin: aUserID or aPin is either null or empty. Return");
            if(aListener != null)
            {
                aListener.onPinVerificationComplete("Argument is null", null);
            }
            Logger.d(TAG, "requestMailPin()--");
            return;
        }


        String lVerifyPinUrl = FeedConfig.getRegisterPinUrl();

        Logger.d(TAG, "verifyMailPin: lMailRegistrationUrl: " + lVerifyPinUrl);

        HashMap<String, String> lQuery = new HashMap<String, String>();
        lQuery.put("pin", aPin);

		lQuery.put("user_id", aUserID);

        solmeraHttpExecutor lSuggestedFriendsExecutor =
                new solmeraHttpExecutor(iContext,
                        1,
                        lVerifyPinUrl,
                        lQuery,
                        null)
				{
					@Override
					public void onHttpRequestComplete(String aError,
													  String aResporseString) {
						if (aError != null) {
							Logger.d(TAG, "verifyMailPin: aError: " + aError);
							if (aListener != null) {
								aListener.onPinVerificationComplete(aError, null);
							}
						} else {
							Logger.d(TAG, "verifyMailPin: aResponse: " + aResporseString);
							if (aListener != null) {
								aListener.onPinVerificationComplete(null, aResporseString);
							}
						}
					}
				};
        lSuggestedFriendsExecutor.execute();

        Logger.d(TAG, "verifyMailPin()--");
    }

}
