package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a contact's status consistent across the database, the application-level map and list, and
 * the broadcast. It also does file and image work for a picpal. iContext's application context
 * must be a PicpalApplication, or the casts below throw.
 */
public class solmeraPicpalEngine {

	private SharedPreferences iConfigPreference;
	private Context iContext;
	private solmeraProfile iUserProfile;

	public void changeUserStatus(String aUserID, String aUserStatus) {
		Logger.d("solmeraPicpalEngine", "changeUserStatus ++");
		if (null == aUserID || null == aUserStatus) {
			Logger.d("solmeraPicpalEngine", "Eithr aID or status is null. Return");
			return;
		}

		Logger.d("solmeraPicpalEngine", "Changing user status to " + aUserStatus
				+ " for user ID " + aUserID);
		// If no stored contact matches, nothing is updated and nothing is broadcast.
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
			// The entry is keyed by the stored contact's own ID, not by aUserID.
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
		// The list is searched separately from the map. Both can hold the contact, and each copy
		// must get the new status. Entries with a null ID are skipped.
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
			// The stored contact itself is added, so the list and the database share the updated
			// object.
			lApplicationUsersContactList.add(lUserContact);
		}

		Logger.d("solmeraPicpalEngine", "Getting contact from database");

		Logger.d("solmeraPicpalEngine", "Broadcasting to udate in contact list activity");
		// The broadcast comes last so receivers see the status already written to all three
		// places.
		solmeraBroadcastUtils.broadcastRefreshContacts(iContext,
				lUserContact.getUserID(), lUserContact.getUserStatus());

		Logger.d("solmeraPicpalEngine", "changeUserStatus --");
	}

	public boolean isPicpalEligibleToStart(long aStartEpoch) {
		Logger.d("solmeraPicpalEngine", "isPicpalEligibleToStart()++");
		if (aStartEpoch <= 0) {
			Logger.e("solmeraPicpalEngine",
					"aStartEpoch is less than or equal to 0. Not eligible to start");
			Logger.d("solmeraPicpalEngine", "isPicpalEligibleToStart()--");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "Getting the time elapase for epoch " + aStartEpoch);

		// aStartEpoch is compared in seconds, so the current milliseconds are divided by 1000.
		long lCurrentEpochInSec = System.currentTimeMillis() / 1000;
		Logger.d("solmeraPicpalEngine", "Current time : " + lCurrentEpochInSec
				+ " . Created epoch : " + aStartEpoch);

		// A start time in the future gives a negative elapsed time, which counts as eligible.
		long lElapsedTime = lCurrentEpochInSec - aStartEpoch;
		Logger.d("solmeraPicpalEngine", "lElapsedTime : " + lElapsedTime);

		// The default waiting period is 43200 s. Example: start 1000, now 44200 gives elapsed
		// 43200, so it is not eligible. One second earlier it is eligible.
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
		// With null bytes the callback is never invoked, so callers must not wait on it.
		if (aImageBytes == null) {
			Logger.d("solmeraPicpalEngine", "mCameraImageData is null. Cannot save");
			Logger.d("solmeraPicpalEngine", "saveToTempFile()--");
		} else {
			Logger.d("solmeraPicpalEngine", "Saving in to temp file");
			ContextWrapper cw = new ContextWrapper(iContext);
			final File directory = cw.getDir("pendingMedia",
					Context.MODE_PRIVATE);

			// Same name that doesTempFileExists and deleteTempFile rebuild. A null aPicpalID
			// becomes "temp_null.jpg".
			final String lPicPath = directory.getAbsolutePath() + "/temp_"
					+ aPicpalID + ".jpg";
			Logger.d("solmeraPicpalEngine", "Saving at path " + lPicPath);

			solmeraFileUtils.FileWriteIntoPathAsync lFileIntoPathAsync = new solmeraFileUtils.FileWriteIntoPathAsync(
					iContext, aImageBytes, lPicPath,
					new solmeraFileUtils.FileWriteIntoPathListener() {

						@Override
						public void onWriteIntoPathComplete(boolean aSuccess,
								String aSavedFilePath) {
							if (aCallback != null) {
								// The callback reports a null error on success and "Error" on
								// failure.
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
		// With null bytes or path the callback is never invoked.
		if (null == aImageBytes || null == aFilePath) {
			Logger.d("solmeraPicpalEngine", "mCameraImageData is null. Cannot save");
			Logger.d("solmeraPicpalEngine", "saveToTempFile()--");
		} else {
			Logger.d("solmeraPicpalEngine", "Saving in to temp file");
			Logger.d("solmeraPicpalEngine", "Saving at path " + aFilePath);
			new AsyncTask<Void, Void, Void>() {

				String iSavedPath = null;

				@Override
				protected Void doInBackground(Void... params) {
					// The lock is this String instance, so only calls passing the same object are
					// serialized.
					synchronized (aFilePath) {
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

			// Written at the external storage root as decoded_<id>.jpg, not under the app's
			// private directory.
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
		// The participant media path is tried first; the pendingMedia temp file is the fallback.
		// iUserProfile must be set.
		final String lPicPath = solmeraFileUtils.generateParticipantMediaPath(
				iContext, aPicpalID, iUserProfile.getmUserID());

		if (lPicPath != null) {
			Logger.d("solmeraPicpalEngine", "lPicPath: " + lPicPath + " checking if file exists"
					+ " or not");
			lTempFile = new File(lPicPath);
		}
		// Falls back when no path was generated or the file at it is absent.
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

		Logger.d("solmeraPicpalEngine", "Deleting temp file for ID " + aPicpalID);
		ContextWrapper cw = new ContextWrapper(iContext);
		final File directory = cw.getDir("pendingMedia", Context.MODE_PRIVATE);

		// Only the pendingMedia temp file is removed, never the participant media path checked by
		// doesTempFileExists.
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
		Logger.d("solmeraPicpalEngine", "doesParticipantFileExists()++");
		if (null == aPicpalID || null == aParticipantID) {
			Logger.e("solmeraPicpalEngine", "aPicpalID or aParticipant ID is null");
			Logger.d("solmeraPicpalEngine", "doesParticipantFileExists()--");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "checking temp file for ID " + aPicpalID);
		ContextWrapper cw = new ContextWrapper(iContext);
		// The "Media" directory and the <picpal>_<participant>.jpg name must match
		// deleteParticipantFile.
		final File directory = cw.getDir("Media", Context.MODE_PRIVATE);

		final String lPicPath = directory.getAbsolutePath() + "/" + aPicpalID
				+ "_" + aParticipantID + ".jpg";
		File lParticipantFile = new File(lPicPath);

		Logger.d("solmeraPicpalEngine", "doesParticipantFileExists()--");
		return lParticipantFile.exists();
	}

	/** Deletes participant image file */
	public void deleteParticipantFile(String aPicpalID, String aParticipantID) {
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
		Logger.d("solmeraPicpalEngine", "getFinalImageData()++");
		// Argument errors are reported synchronously, with a null picpal ID, before any background
		// work starts.
		if (aOriginalData == null || aPicpalID == null) {
			Logger.e("solmeraPicpalEngine", "aOriginalData or aPicpalID is null");
			Logger.d("solmeraPicpalEngine", "getFinalImageData()--");
			if (aListener != null) {
				aListener.OnFinalImageByteDataAvailable("Error in argument",
						null, null);
			}
			return;
		}
		// Output is always portrait 3:4. A landscape crop is 4:3 and the later 90 or 270 degree
		// rotation turns it upright. That is why fixed 480x640 and 960x1280 sizes keep the aspect
		// ratio.
		new AsyncTask<Void, Void, Void>() {

			byte[] iFinalByteArray = null;

			@Override
			protected Void doInBackground(Void... params) {
				Boolean lIs3To4 = true;
				int lOrientation;

				lOrientation = solmeraImageUtils
						.getOrientation(aOriginalData);
				Logger.d("solmeraPicpalEngine", "Get Orientation " + lOrientation);

				final BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the dimensions, with no pixel memory allocated.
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
				// Cross-multiplying tests the ratio without floating point. Example: 4000x3000 at
				// 4:3 gives 12000 == 12000, so no crop is needed.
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
				// lReqWidth is the width after rotation. For a landscape crop that is the crop's
				// height.
				if (lIs3To4) {
					lReqWidth = lCroppedRect.width();
					lReqHeight = lCroppedRect.height();
				} else {
					lReqHeight = lCroppedRect.width();
					lReqWidth = lCroppedRect.height();
				}

				/* Set the InSampleSize Factor */
				int inSampleSize = 1;
				// Halves until the output width is at most 960. Example: 3024 becomes 1512, then
				// 756, so inSampleSize is 4.
				while (lReqWidth > 960) {
					inSampleSize <<= 1;
					lReqWidth >>= 1;
					lReqHeight >>= 1;
				}

				/* Recalculate the crop rect according to the inSampleSize */
				final BitmapFactory.Options options2 = new BitmapFactory.Options();
				// Decodes the bounds again with the sample size, because the sampled dimensions
				// may round. The crop must be computed on them, or it can fall outside the decoded
				// bitmap.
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
					// Rotation is applied first. The mirror is added after it, so front camera
					// images flip on the final horizontal axis.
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
					lCroppedBitmap = Bitmap.createBitmap(lOriginalBitmap,
							lResultantCroppedRect.left, lResultantCroppedRect.top,
							lResultantCroppedRect.width(), lResultantCroppedRect.height(),
							lMatrix, true);

					// createBitmap can return the same object. Recycling it then would destroy the
					// result.
					if (lCroppedBitmap != lOriginalBitmap) {
						lOriginalBitmap.recycle();
					}

					Bitmap lResizedBitmap = lCroppedBitmap;

					// Friend request images are always forced to 480x640, even if they are
					// smaller.
					if (aIsOfFriendRequest) {
						Logger.d("solmeraPicpalEngine", "Resizing to resolution 480 X 640");
						lResizedBitmap = Bitmap.createScaledBitmap(
								lCroppedBitmap, 480, 640, false);
						if (lResizedBitmap != lCroppedBitmap) {
							lCroppedBitmap.recycle();
						}
					} else {
						// The check uses the crop measured before sampling. Any source crop larger
						// than 960x1280 ends up at exactly 960x1280.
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
					// Quality 100 is used. The bitmap is recycled right after, so it must not be
					// used past this point.
					boolean lResult = lResizedBitmap.compress(
							Bitmap.CompressFormat.JPEG, 100,
							byteArrayOutputStream);
					lResizedBitmap.recycle();
					Logger.d("solmeraPicpalEngine", "The compressed result is " + lResult);
					// This stays null when decoding failed, which onPostExecute reports as "error
					// in resize".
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
}
