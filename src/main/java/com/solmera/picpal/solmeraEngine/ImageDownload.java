/*
 * Shows an image in a MediaDisplayView, reusing a cached file when one exists and otherwise
 * downloading and saving it first. downloadMedia builds the name "groupie_<id>" with ".jpg" for
 * IMAGE_JPG or ".png" for IMAGE_PNG, and looks in "Profiles" for PNG and "Media" otherwise. On a
 * miss it calls the base class's mediaDownload, which reports back through mediaDownloadComplete.
 * That method rebuilds the same name, saves the bytes asynchronously and then displays the saved
 * path.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;

import com.solmera.picpal.customview.MediaDisplayView;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import java.io.File;

public class ImageDownload extends MediaDownloader {

	private static String TAG = "ImageDownload";
	
	public ImageDownload(Context aContext, MediaDisplayView aView,
			String aMediaID, SupportedDownloadMediaTypes aMediaType) {
		super(aContext, aView, aMediaID, aMediaType);
	}

	@Override
	public void downloadMedia() {

		String fileName = "groupie_" + mMediaID;
		boolean isProfile = false;
		if (mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_JPG)) {
			fileName = fileName + ".jpg";
		} else if (mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_PNG)) {
			fileName = fileName + ".png";
			isProfile = true;
		}
		File mypath = new File(solmeraGenericUtils.getDefaultFilePath(mContext,
				isProfile ? "Profiles" : "Media"), fileName);

		if (mypath.exists()) {
			Logger.d(TAG, "Image already exist. Just displaying");
			displayImage(mypath.getAbsolutePath());
		} else {
			Logger.d(TAG, "Image doesn't exist. Downloading");
			mediaDownload(FeedConfig.getPhotoDownloadUrl());
		}
	}

	@Override
	protected void mediaDownloadComplete(byte[] data, String mediaId,
			String aJSONResponse) {
		// A failed download (null data) writes no file, so the next downloadMedia tries again.
		if (data == null) {
			return;
		}
		boolean isProfile = false;
		if (mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_PNG)) {
			isProfile = true;
		}
		// This name must match the one downloadMedia checks, or later calls will miss the cached
		// file; any other media type gets no extension.
		String fileName = "groupie_" + mediaId
				+ (mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_JPG) ? ".jpg" : isProfile ? ".png" : "");

		solmeraFileUtils.saveFileAsync(new solmeraFileUtils.FileWriteAsyncListener() {
			
			@Override
			public void onWriteComplete(boolean aSuccess, String aSavedFilePath) {
				// Display is attempted whatever aSuccess reports.
				displayImage(aSavedFilePath);
				
			}
		}, mContext, data, fileName, isProfile);

	}

	@Override
	protected void picpalMediaDownloadComplete(String aError,
			String aJSONResponse) {

	}
	
}
