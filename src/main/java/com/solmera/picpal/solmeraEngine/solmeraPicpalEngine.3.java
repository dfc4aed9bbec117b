package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraComment;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class solmeraPicpalEngine {

	/**
	 * Inside the anonymous listeners `this` is the listener, so this field lets them lock the same
	 * monitor that the engine methods lock with synchronized (this).
	 */
	private final solmeraPicpalEngine myThis = this;
	private Context iContext;
	private solmeraMediaEngine iMediaEngine;
	private solmeraEventsTimer iSolmeraEventTimer;
	private solmeraFacebookUtils iFacebookUtil;
	private solmeraHttpEngine iHttpEngine;
	private solmeraProfile iUserProfile;
	private static String FILE_FORMAT_PROFILE = ".png";
	private static String FILE_FORMAT_MEDIA = ".jpeg";

	/**
	 * Holds at most one in-flight download per ID: share IDs for collages and profile image IDs
	 * for avatars share this map. Read and write it only while holding the engine's monitor.
	 */
	private HashMap<String, solmeraHttpExecutor> iInDownloadPictureHashMap = new HashMap<String, solmeraHttpExecutor>();

	/**
	 * On failure the error is passed through and local data is left untouched. On success the
	 * contact service is stopped before local data is wiped, and the listener gets a null error.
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
	 * destroyInstance() runs last, after every step that still needs iContext and iFacebookUtil.
	 * The contacts are cleared through both the instance getter and the static getter.
	 */
	public void clearAllData() {
		solmeraProfile.resetSharedPreference(iContext);
		PicpalApplication lApplication = ((PicpalApplication) iContext
				.getApplicationContext());
		lApplication.getFacebookContacts().clear();
		lApplication = ((PicpalApplication) iContext.getApplicationContext());
		PicpalApplication.getiFacebookContacts().clear();
		solmeraFileUtils.deleteAllImages(iContext);
		iFacebookUtil.logout();
		destroyInstance();

	}

	/**
	 * Only the listed keys are removed from "UserProfile", so any other key there survives.
	 * "HuddleConfig" is emptied completely. commit() writes synchronously before returning.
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
	 * Downloads the collage for a share and stores it as "<shareID>.jpeg". For example, ID "42" is
	 * saved as "42.jpeg". A null, empty or literal "null" ID returns at once without calling the
	 * listener.
	 */
	public void getPicpalImage(final String aShareID,
			final solmeraPicpalEngineCallbacks.OnMediaDownloadListener aListener) {
		// 1. Get Collage from networking Engine
		// 2. If Successful, Save the image
		solmeraHttpExecutor lExecutor = null;
		Logger.d("solmeraPicpalEngine", "getPicpalImage called");
		if (aShareID == null || aShareID.isEmpty() || aShareID.equals("null")) {
			Logger.e("solmeraPicpalEngine", "ID is null. Return");
			return;
		}

		synchronized (this) {
			lExecutor = iInDownloadPictureHashMap.get(aShareID);
		}
		// A second request for the same ID cancels the earlier download, so only the newest
		// request reports back.
		if (lExecutor != null) {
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
						synchronized (myThis) {
							// The entry is dropped before any result is reported, so a later
							// request for this ID starts a fresh download.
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
								// On success the JSON body arrives in aFormat, not aImageData. The
								// image is the base64 string at iResult.media.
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
													// A null resolution means the file could not be read
													// back after the write. In that case the listener is
													// not called.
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
		// The executor is registered only after downloadImageByHttp returns it. A null executor
		// leaves nothing to cancel later.
		if (lExecutor != null) {
			synchronized (this) {
				iInDownloadPictureHashMap.put(aShareID, lExecutor);
			}
		}
	}

	/**
	 * Returns the absolute path of "<id>.png" in the "Profiles" directory. It returns null when
	 * the ID is null or the file is absent. For example, "abc" maps to Profiles/abc.png.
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
	 * Unlike getPicpalImage, an invalid image ID or a null user ID is reported to the listener as
	 * "ID is null". aUserID is only echoed back in every callback so the caller can match results.
	 */
	public void getProfileImagePath(final String aUserID, final String aProfileImageID,
			final solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener aListener) {
		solmeraHttpExecutor lExecutor = null;

		Logger.d("solmeraPicpalEngine", "getProfileImagePath called");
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
		// Credentials and the image ID are sent as query parameters on the photo download URL.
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
								// The avatar is the base64 string at iResult.image and is saved as
								// "<imageID>.png". A missing iResult ends silently without a
								// callback. Any exception reports "Couldn't save".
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
	 * Same lookup as doesProfileImageExist, but for "<id>.jpeg" in the "Media" directory.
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
	 * On error the listener gets the error and a null list. The status code is extracted only for
	 * logging.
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
									// Every field is read with get*, so one missing field throws
									// and ends the loop. The listener still gets the comments
									// parsed before it, with a null error.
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
	 * The listener gets timestamp 0 on error or when the response cannot be parsed. The error
	 * stays null in the parse case.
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
								// Counts of zero are treated as absent and do not overwrite the
								// stored values. The cached Picpal is updated and saved only if it
								// exists locally.
								long lLikeCount = lResultObject
										.getInt("likeCount");
								long lCommentCount = lResultObject
										.getInt("commentCount");

								solmeraPicpal lPicpal = solmeraPicpal
										.getMediaByMediaID(aPicpaId);
								if (lPicpal != null) {
									if (lLikeCount != 0) {
										lPicpal.setiLikesCount(lLikeCount);
									}
									if (lCommentCount != 0) {
										lPicpal.setiCommentCount(lCommentCount);
									}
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
	 * The original comment object is handed back in both outcomes so the caller can find it in its
	 * list.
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
	 * The stored grace time is returned unchanged as the expiry, so the value passed in must
	 * already be the expiry instant that the timer expects.
	 */
	public class HuddleEventTimer implements solmeraEventsTimer.solmeraTimerEvent {
		private long iGraceTime;
		private String iHuddleID;
		public HuddleEventTimer(final String aHuddleID,final long aGraceTime) {
			iGraceTime = aGraceTime;
			iHuddleID = aHuddleID;
		}
		@Override
		public long getExpiryTimeInUTC() {
			return iGraceTime;
		}
		public String getHuddleID() {
			return iHuddleID;
		}
	}
	


	/**
	 * A null event is ignored.
	 */
	public void removeHuddleTimerEventFromEngine(HuddleEventTimer aHuddleTimerEvent) {
		Logger.d("solmeraPicpalEngine", "removeHuddleTimerEventFromEngine is called");
		if(aHuddleTimerEvent != null) {
			Logger.d("solmeraPicpalEngine", "CancellingTimer event");
			iSolmeraEventTimer.cancelTimerEvent(aHuddleTimerEvent);
		}
	}

}
