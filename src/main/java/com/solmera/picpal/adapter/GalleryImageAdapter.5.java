package com.solmera.picpal.adapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Array adapter for gallery picpals. It renders collages with text overlays, downloads missing
 * final images and keeps iImageHashMap, mImageList and the stored picpal records in step when a
 * download completes.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener,ResizableCameraPreview.onPreviewActionCallback {

	private static String TAG = "GalleryImageAdapter";
	public HashMap<String, solmeraPicpal> iImageHashMap;
	private Context mContext;
	private List<solmeraPicpal> mImageList;
	/**
	 * Picpals whose final image download is running, keyed by getmID. Entries are removed in the
	 * download callback.
	 */
	private HashMap<String, solmeraPicpal> iInProgressPicpalHashMap;
	public solmeraPicpalEngine iPicpalEngine;

	public OnPicpalDownloadListener iListener;

	/**
	 * Per-view state attached to the collage image view as a tag.
	 */
	public class CollageImageDetails {
		public ViewDetails iViewDetails;
		public boolean iIsPositionUpdated;
		public boolean iIsImageAlreadyShown;
		public String iPicpalID;
		public String iUserID;
	}

	private void displayImageAndText(final ViewHolder aHolder, final solmeraPicpal aPicpal, final solmeraImageUtils.OnImgAndTxtRenderCompletionListener aListener, boolean aIsOfPreview, final boolean aShouldDeleteImageWithoutText) {
		Logger.d(TAG, "displayImageAndText called");
		if(aHolder == null || aPicpal == null)
		{
			Logger.e(TAG, "Either aHolder or aPicpal is null. Returning");
			return;
		}

		// The tag is stored under the view's own ID. Without it nothing is displayed.
		CollageImageDetails lDetails = (CollageImageDetails) aHolder.collageImage.getTag(aHolder.collageImage.getId());

		if(lDetails == null)
		{
			Logger.e(TAG, "lDetails is null. Return");
			return;
		}

		final String lFilePathWithText = solmeraFileUtils.generatePicpalPathWithText(mContext, aPicpal.getmID());

		boolean lIsFileWithTextExists = iPicpalEngine.doesPicpalFileWithTextExist(mContext, aPicpal.getmID());
		// Rendering runs only when the text version is neither on disk nor in the Picasso cache.
		// Otherwise the else branch shows the existing text image directly.
		if(!lIsFileWithTextExists && !solmeraImageUtils.doesBitmapExistsInPicassoCache(mContext, new File(lFilePathWithText)))
		{
			String lFilePathWithoutText = iPicpalEngine.doesPicpalFileExist(aPicpal.getmID());

			int lUsersCount = aPicpal.getiUsersCount();
			Logger.d(TAG, "Users count from picpal is " + lUsersCount);

			Logger.d(TAG, "File path is " + lFilePathWithoutText);
			if(lFilePathWithoutText != null)
			{
				ArrayList<solmeraTextInfo> lTextInfoList = iPicpalEngine.getTextInfoList(aPicpal.getmID());
				
				Point lPoint = adjustCollageImageViewSize(aHolder, lFilePathWithoutText, aPicpal);

				solmeraImageUtils.displayImageWithText(mContext, lFilePathWithoutText, lFilePathWithText, lPoint.x, lPoint.y, lTextInfoList, aHolder.collageImage, aPicpal.getiUsersCount(), new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
					@Override
					public void OnImgAndTxtRenderComplete(String error) {
						//Requested image is of a recycled holder. Do not save it to sdcard
						Logger.d(TAG, "Callback from picasso transform received for collage");
						if(error != null)
						{
							if(aListener != null)
							{
								aListener.OnImgAndTxtRenderComplete(error);
							}
						}
						else
						{
							// The holder may have been recycled for another row while rendering
							// ran, so the bitmap is saved only if the holder still shows this
							// picpal's ID. Otherwise the wrong image would be written under this
							// picpal's path, and the listener gets "Mismatch" instead.
							if(aHolder.iCollageID != null && !aHolder.iCollageID.isEmpty() && aHolder.iCollageID.equals(aPicpal.getmID())) {
								// Assumes the rendered drawable is a BitmapDrawable.
								Bitmap lBitmap = ((BitmapDrawable) aHolder.collageImage.getDrawable()).getBitmap();

								try {
									OutputStream os = new FileOutputStream(lFilePathWithText);

									lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
									os.flush();
									os.close();
								} catch (Exception e) {
									Logger.d(TAG, "exception writing the file");

								}

								if (aShouldDeleteImageWithoutText) {
									Logger.d(TAG, "Will delete image without text");
									File lPicpalFile = new File(lFilePathWithoutText);
									if (lPicpalFile.exists()) {
										lPicpalFile.delete();
									}
								}

								if (aListener != null) {
									aListener.OnImgAndTxtRenderComplete(null);
								}
							}
							else
							{
								Logger.d(TAG, "Holder recycled and should not save wrong image");
								if(aListener != null) {
									aListener.OnImgAndTxtRenderComplete("Mismatch");
								}
							}
						}

					}
				}, aIsOfPreview, aShouldDeleteImageWithoutText, false);
				// Runs right after the render is requested, without waiting for its callback.
				releaseCacheForPreviews(aHolder);
			}//if image not present, download the picpal and wait for update from database
			else {
				Logger.e(TAG, "imagePath is either null or empty with users count: " + lUsersCount);
				
				int lPicpalWidth, lPicpalHeight;
				float lHeight = 0;
				// Measured width is 0 before the view is laid out, which makes both width and
				// height 0 below.
				float lWidth = Float.valueOf(aHolder.collageImage.getMeasuredWidth());
				lPicpalWidth = aPicpal.getImageWidth();
				lPicpalHeight = aPicpal.getImageHeight();
				Logger.d(TAG, "from database: lPicpalWidth" + lPicpalWidth + " lPicpalHeight: " + lPicpalHeight);
				if (lPicpalWidth == 0 || lPicpalHeight == 0) {
					Logger.d(TAG, "database values are 0. Getting from default images");
					Point lPoint = null;
					// The drawable's width is kept and its height replaced by a fixed ratio. Two
					// users give 3:2, e.g. x 600 gives y 400. Otherwise it is 3:4, e.g. x 600
					// gives y 800.
					if (lUsersCount == 2) {
						lPoint = solmeraImageUtils.getResourcesDrawableSize(mContext, R.drawable.gallery_default_background_2person);
						lPoint.y = (lPoint.x*2)/3;
					} else {
						lPoint = solmeraImageUtils.getResourcesDrawableSize(mContext, R.drawable.gallery_default_background);
						lPoint.y = (lPoint.x*4)/3;
					}
					if (lPoint != null && lPoint.x!= 0 && lPoint.y != 0) {
						Logger.d(TAG, "lPoint not null. Calculating height according to imagesize");
						// Scales the view to the default ratio, e.g. view width 300 with a 600x400
						// default gives height 200.
						lHeight = (lWidth * lPoint.y) / lPoint.x;
					}
				} else {
					Logger.d(TAG, "lPoint not null. Calculating height according to picpal image size");
					// Keeps the picpal's aspect ratio, e.g. view width 360 with a 1080x1920 image
					// gives height 640.
					lHeight = (lWidth * lPicpalHeight) / lPicpalWidth;
				}
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) aHolder.collageImage.getLayoutParams();
				// The float sizes are truncated, not rounded.
				layoutParams.height = (int) lHeight;
				layoutParams.width = (int) lWidth;
				aHolder.collageImage.setLayoutParams(layoutParams);
				Logger.d(TAG, "for subject: " + aPicpal.getmSubject());
				Logger.d(TAG, "lWidth: " + lWidth + " lHeight: " + lHeight);
				String lPicpalStatus = aPicpal.getmStatus();
				String lPicpalType = aPicpal.getPicpalCollageType();
				Logger.d(TAG, "collageStatus: " + lPicpalStatus + " lPicpalType: " + lPicpalType);
				// Only finished "memory" picpals are fetched. The in-progress flag and the map
				// entry stop a rebind of the same row from starting a second download while one is
				// running.
				if(lPicpalStatus.equals("Done") && !aPicpal.isDownloadInProgress() && lPicpalType != null && lPicpalType.equals("memory")) {
					aPicpal.setDownloadInProgress(true);
					iInProgressPicpalHashMap.put(aPicpal.getmID(), aPicpal);
					Logger.d(TAG, "Status is done.Download image from server");
					boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(mContext, aPicpal.getmID());
					Logger.d(TAG, "lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);
					if (!lDoesPicpalFileWithTextExiss) {
						String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(aPicpal.getmID());
						if (lPicpalImagePath != null) {
							Logger.d(TAG, "Final Picpal image is present. Return");
							Logger.d(TAG, "checkPicpalStatus --");
							// Clears the four preview slots so the holder no longer shows previews
							// once the final image exists.
							for (int lCount = 0; lCount < 4; lCount++) {
								if (aHolder.iPreviewImages[lCount] != null)
									aHolder.iPreviewImages[lCount].setImageBitmap(null);
							}
							return;
						}
						iPicpalEngine.getPicpalImage(aPicpal.getmID(), new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {
							@Override
							public void onMediaDownloadComplete(String aError, String aShareID, String aSavedPath) {
								// The flag and map entry are cleared before the error check, so a
								// failed download can be retried on the next bind.
								aPicpal.setDownloadInProgress(false);
								iInProgressPicpalHashMap.remove(aPicpal.getmID());

								if (aError == null) {
									Logger.d(TAG, "Download complete");

									if (aShareID != null && aSavedPath != null) {
										Logger.d(TAG, "ShareID " + aShareID + " at path " + aSavedPath + ". Saving in map and list");

										Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);

										// If the saved file cannot be read, status, maps and
										// listeners are left untouched.
										if (lFileResolution == null) {
											Logger.d(TAG, "File does'n't exists after saving. Return ");
											return;
										}

										// Stored status is set to "Done" before the in-memory
										// copies are updated.
										solmeraPicpal.updateCollageStatus(aShareID, "Done");

										// iImageHashMap is looked up by share ID here, while
										// iInProgressPicpalHashMap is keyed by getmID.
										solmeraPicpal lUpdatePicpal = iImageHashMap.get(aShareID);

										if (lUpdatePicpal != null) {
											Logger.d(TAG, "updating map");
											lUpdatePicpal.setmPath(aSavedPath);
											lUpdatePicpal.setIsFinalPicpalDownloaded(true);
											lUpdatePicpal.setHasUserJoined(true);
											lUpdatePicpal.setImageWidth(lFileResolution.x);
											lUpdatePicpal.setImageHeight(lFileResolution.y);
										}
										solmeraPicpal.setiIsFinalPicpalDownloaded(aShareID, true);
										solmeraPicpal.setImageSize(aShareID, lFileResolution);

										// Matches on share ID, and only the first matching entry
										// is updated.
										for (solmeraPicpal picpal : mImageList) {
											String ID = picpal.getiShareID();
											if (!ID.equals(aShareID)) {
												continue;
											}
											Logger.d(TAG, "Picpal found. Updating");
											picpal.setmPath(aSavedPath);
											picpal.setIsFinalPicpalDownloaded(true);
											picpal.setImageWidth(lFileResolution.x);
											picpal.setImageHeight(lFileResolution.y);
											break;
										}

										// The listener is told before the preview images are
										// deleted and the preview slots cleared.
										if (iListener != null)
											iListener.OnPicpalDownloadComplete(null, aShareID, aSavedPath);
										iPicpalEngine.deletePreviewImages(aShareID);
										for (int lCount = 0; lCount < 4; lCount++) {
											if (aHolder.iPreviewImages[lCount] != null)
												aHolder.iPreviewImages[lCount].setImageBitmap(null);
										}
									}
									// Runs whenever there is no error, even when the share ID or
									// saved path is null and nothing above was updated.
									solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, aShareID);
									solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
									if (lPicpal == null) {
										Logger.d(TAG, "CompletionInfo: GalleryImageAdapter: lPicpal is null. Not showing notification");
									} else {
										String lStatus = lPicpal.getmStatus();
										Logger.d(TAG, "CompletionInfo: GalleryImageAdapter: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " + lPicpal.isCompletionNotified());
										// This branch only logs.
										if (lStatus != null && (!lStatus.equals("Done") || !lPicpal.isCompletionNotified())) {
											Logger.d(TAG, "CompletionInfo: GalleryImageAdapter: Showing notification for completion in shared image");
										}
									}
								}
							}
						});
					}
				}
			}
		}
		else
		{
			Logger.d(TAG, "Trying to display the image with text for collage");
			adjustCollageImageViewSize(aHolder, lFilePathWithText, aPicpal);
			solmeraImageUtils.displayImage(mContext, lFilePathWithText, R.drawable.loading_gallery, aHolder.collageImage, false);
		}

	}

	/**
	 * Scales each text box from image pixels to the given view size. Example: W 200 on a 1080-wide
	 * image in a 360-wide view gives 66. Integer division truncates.
	 */
	private void presentText(ViewHolder aHolder, solmeraPicpal aPicpal, int aWidthInDP, int aHeightInDP, int aImageViewX, int aImageViewY) {
		String lFilePathWithoutText = iPicpalEngine.doesPicpalFileExist(aPicpal.getmID());

		if(lFilePathWithoutText == null)
		{
			return;
		}

		// The file found by doesPicpalFileExist sets the source size that every position is
		// divided by.
		Point lImageSizeInDip = solmeraImageUtils.getImageSizeFromFile(lFilePathWithoutText);

		Logger.d(TAG, "Image width : " + lImageSizeInDip.x);
        Logger.d(TAG, "Image height : " + lImageSizeInDip.y);

        Logger.d(TAG, "parsing payload");
        JSONArray lTextJsonArray = null;
        try {

            // Any missing required key throws, which stops parsing of this and all later entries.
            lTextJsonArray = new JSONArray(aPicpal.getiTextInfo());
            for(int i=0;i<lTextJsonArray.length();i++)
            {
                JSONObject lTextPositionObject = lTextJsonArray.getJSONObject(i);
                JSONObject lTextPosition = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
                JSONObject lTextFont = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
                int lPositionW,lPositionH,lPositionX,lPositionY;
                // Only entry 1 is offset by the image view's X/Y. Entries past index 3 skip
                // position handling but still read the common fields below.
                switch (i) {
                    case 0:
                        String lText0 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);


                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = (lPositionX*aWidthInDP)/(lImageSizeInDip.x);
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y));
                        Logger.d(TAG,"Position "+ i+"Text is "+ lText0);
                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);


                        break;
                    case 1:
                        String lText1 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = ((lPositionX*aWidthInDP)/(lImageSizeInDip.x))+aImageViewX;
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y))+aImageViewY;

                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);
                        Logger.d(TAG,"Text is "+ lText1);

                        break;
                    case 2:
                        String lText2 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = (lPositionX*aWidthInDP)/(lImageSizeInDip.x);
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y));
                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);
                        Logger.d(TAG,"Text is "+ lText2);

                        break;
                    case 3:
                        String lText3 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = (lPositionX*aWidthInDP)/(lImageSizeInDip.x);
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y));
                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);
                        Logger.d(TAG,"Text is "+ lText3);

                        break;
                }

                String lTextUser = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
                Logger.d(TAG,"User is "+ lTextUser);
                // getInt truncates a fractional value, e.g. 0.5 becomes 0.
                double lTextFontOpacity = lTextFont.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);

                String lTextFontStyle = lTextFont.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE);
                String lTextFontColor = lTextFont.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
                String lTextFontName = lTextFont.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME);
                float lTextSize = lTextFont.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE);
                Logger.d(TAG, "lTextFontOpacity " + lTextFontOpacity +  " lTextFontStyle: " + lTextFontStyle + " lTextFontColor: " + lTextFontColor + " lTextFontName" + lTextFontName + "lTextSize : " + lTextSize);

                JSONObject lTextBackgroundObject = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND);
                double lTextBackgroundOpacity = lTextBackgroundObject.getDouble(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);

                // optString returns an empty string when the key is absent, so the background
                // color is optional, unlike the other fields.
                String lTextBackgroundColor = lTextBackgroundObject.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
            }
        }
        catch (JSONException e) {
            Logger.e(TAG, "JSONException while parsing");
            e.printStackTrace();
        }
        String lHolderCollageID = aHolder.iCollageID;
        // The holder check comes after parsing, so a recycled holder still pays the parsing cost.
        if(lHolderCollageID == null || !(aPicpal.getmID()).equals(lHolderCollageID))
        {
            Logger.e(TAG, "Either Holder ID is null or not equal to picpalID. Return");
            return;
        }
	}

}
