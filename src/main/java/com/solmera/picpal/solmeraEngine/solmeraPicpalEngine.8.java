package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class solmeraPicpalEngine {
	private static final String TAG = "solmeraPicpalEngine";

	private static solmeraPicpalEngine iPicpalEngine;
	private Context iContext;
	private solmeraHttpEngine iHttpEngine;
	private MediaScannerConnection iMediaScannerConnection;
	final private solmeraPicpalEngine myThis = this;
	private HashMap<String, solmeraHttpExecutor> iInDownloadPictureHashMap = new HashMap<String, solmeraHttpExecutor>();

	public void disableVolleyRequestQueue() {
		solmeraHttpExecutor.clearAllRequests(iContext);
	}

	/**
	 * Every tracked request is cancelled before the map is emptied. Cancel and clear happen under
	 * one lock, so no entry is added in between.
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
		// mkdirs also returns false when the directory already exists, so this log does not always
		// mean failure. The path is returned either way.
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
		// connect is asynchronous. The scan is requested only once the service reports it is
		// connected.
		iMediaScannerConnection = new MediaScannerConnection(iContext, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				Logger.d(TAG, "onMediaScannerConnected()++");
				if( iMediaScannerConnection != null) {
					Logger.d(TAG, "iMediaScanner connected. Searching for file");
					// A null MIME type lets the scanner infer the type from the file extension.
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
				// Each connection serves a single file and is released as soon as its scan
				// completes.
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

	public void downloadIntermediateImage(final String aPicpalID, final String aParticipantID, final solmeraPicpalEngineCallbacks.OnPreviewListener aListener) {
		Logger.d(TAG, "downloadIntermediateImage()++");
		// Both IDs are required. The listener is told of the failure with all other arguments
		// null.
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
			// Keys are picpal ID and participant ID joined by an underscore, e.g. "p1" and "u7"
			// give "p1_u7". Every map access must build the key the same way.
			lExecutor = iInDownloadPictureHashMap.get(aPicpalID + "_" + aParticipantID);
		}

		// Only one request per picpal and participant is kept: the older one is cancelled, and its
		// entry is replaced below.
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
				// Completion removes this request's key, so a later call for the same pair starts
				// fresh. This block locks the class, while the other map accesses lock the
				// instance.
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
					if (lPicpal.isOfTypeMemories()) {
						Logger.d(TAG, " onPreviewAvailable: onIntermediateCollageDownload: Pical is of type Memories");
						// For a Memories picpal whose final file already exists, previews and the
						// temp file are removed and the picpal is marked done. The response is
						// then ignored.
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
						JSONArray lResponseJSONArray = new JSONArray(aResponse);
						// A break in any step ends processing of all remaining entries, not just
						// the current one.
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
							if (lPicpal.isOfTypeConvo() && lUserProfile.getmUserID().equals(lUserID)) {
								// The user's own preview in a Convo is not saved while their own
								// image and text are still waiting to be sent. Any remaining
								// entries are skipped too.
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

							// When the hash check returns false and a file for this user already
							// exists, the loop stops without rewriting it.
							if (!lPicpal.checkAndUpdateImageHash(lUserID, lImageHash)) {
								Logger.d(TAG, "Image hash doesn't match");
								String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(iContext, lPicpalID, lUserID);
								String lPath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpalID, lUserID);
								if ((new File(lPathWithText).exists()) || (new File(lPath).exists())) {
									if (iListener != null) {
										iListener.onPreviewAvailable("Image has unchanged", aPicpalID, iParticipantID, null,null);
									}
									Logger.d(TAG, "Returning as one of the preview file exists");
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
								// The text field must itself be a JSON object. Otherwise the catch
								// below reports an error and stops the loop.
								JSONObject lTextObject = new JSONObject(lTextString);
								long lLastSelfieUpdatedTimeStamp =  lTextObject.optLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
								long lSavedSelfieUpdatedTimeStamp = lPicpal.getLastSelfieUpdatedTimestamp();
								// A zero or missing timestamp falls back to the current time in
								// seconds, e.g. 1700000000123 ms gives 1700000000.
								if (lLastSelfieUpdatedTimeStamp==0) {
									lLastSelfieUpdatedTimeStamp = System.currentTimeMillis()/1000;
								}
								// The stored timestamp only moves forward. An older or equal value
								// leaves it unchanged.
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
								lPicpal.updateTextInfo(lServerUserInfoString, lUserTextInfoString);
								// Once the server returns this user's own text, the locally held
								// preview and typed text are cleared.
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
							// Both existing files are deleted first, so the newly decoded image is
							// the only copy left for this participant.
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

							// Each array entry starts its own write. The listener can therefore be
							// called once per entry, and writes finish asynchronously.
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
												iListener.onPreviewAvailable(null, lPicpalID, lUserID, aSavedFilePath,lPreviewDetails);
											}
										}
									}
								}
							});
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

			// A null executor is not tracked, so it cannot be cancelled later through this map.
			if (lExecutor != null) {
				synchronized (this) {
					iInDownloadPictureHashMap.put(aPicpalID + "_" + aParticipantID, lExecutor);
				}
			}
			Logger.d(TAG, "downloadIntermediateImage()--");
		}

	public void cancelDownloadOfPreviewImage(String aPicpalID, String aParticipantID) {
		synchronized (this) {
			solmeraHttpExecutor lExecutor = iInDownloadPictureHashMap.get(aPicpalID + "_" + aParticipantID);

			if (lExecutor != null) {
				lExecutor.cancelExecutor(iContext);
				iInDownloadPictureHashMap.remove(aPicpalID + "_" + aParticipantID);
			}
		}
	}

}
