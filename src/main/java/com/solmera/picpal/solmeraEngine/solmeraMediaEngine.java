/*
 * Builds HTTP requests for image upload and download on behalf of the current user and runs them
 * through solmeraHttpExecutor. An upload Base64-encodes the image into a nested JSON body and
 * sends the user's tokens as parameters from commonParams. The intermediate-collage download puts
 * the same tokens into its URL instead. Each request's outcome arrives in an overridden
 * onHttpRequestComplete, which forwards either the error or the parsed response to the caller's
 * listener.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.util.Base64;

import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and runs the media HTTP requests. Results go to the callbacks in
 * solmeraMediaEngineCallbacks.
 */
public class solmeraMediaEngine {
	private Context iContext;
	solmeraProfile iUserProfile;

	private static final String TAG = "solmeraMediaEngine";

	/**
	 * Loads the current profile from the context and does not store the aUserProfile argument.
	 * commonParams and downloadIntermediateCollage read their tokens from this profile.
	 */
	public solmeraMediaEngine(Context aContext, solmeraProfile aUserProfile) {
		iContext = aContext;
		iUserProfile = solmeraProfile.getCurrentProfile(aContext);

	}

	public void uploadImageByWebSocket(byte[] aImageData, String aFormat,
			final solmeraMediaEngineCallbacks.OnImageUploadListener aOnImageUploadListener) {

	}

	public void uploadImageByHttp(byte[] aImageData, String aFormat,
			String aURL, final solmeraMediaEngineCallbacks.OnImageUploadListener aOnImageUploadListener) {
		// Base64.DEFAULT inserts line breaks, so iLength, taken from this text, differs from
		// aImageData.length. For example, 3 bytes become four Base64 characters plus a newline,
		// giving 5.
		String lImageInBase64 = Base64.encodeToString(aImageData,
				Base64.DEFAULT);

		HashMap<String, String> lParams = commonParams();

		JSONObject lQueryParam = new JSONObject();
		JSONObject lQuery = new JSONObject();
		try {
			lQueryParam.put("iLength", lImageInBase64.length());
			lQueryParam.put("iFormat", aFormat);
			lQueryParam.put("iData", lImageInBase64);

			if (lQueryParam.toString() != null) {
				// The inner object is stored as a string, so the request body is JSON whose query
				// field holds escaped JSON text, not a nested object.
				lQuery.put("query", lQueryParam.toString());
			}
		} catch (JSONException e) {
			// A JSONException is only logged; the request is still sent with whatever fields were
			// set.
			e.printStackTrace();
		}
		Logger.d("Json String", lQuery.toString());

		solmeraHttpExecutor lExecutor = new solmeraHttpExecutor(iContext,
				1, aURL, lParams,
				lQuery.toString()) {

			@Override
			public void onHttpRequestComplete(String aError, String aResponse) {
				// On error the listener receives the message and a null image ID.
				if (aError != null) {
					Logger.d(TAG, aError);
					if (aOnImageUploadListener != null) {
						aOnImageUploadListener.onImageUploaded(aError, null);
					}
				} else {
					Logger.d(TAG, aResponse.toString());

					try {
						JSONObject res = new JSONObject(aResponse)
								.optJSONObject("iResult");
						// With no iResult object the listener is never called.
						if (res != null) {
							// optString yields an empty string when iImageID is absent, so a
							// success callback can carry an empty ID.
							String lImageID = res.optString("iImageID");
							if (aOnImageUploadListener != null) {
								aOnImageUploadListener.onImageUploaded(null,
										lImageID);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (aOnImageUploadListener != null) {
							// A response that cannot be parsed is reported as an error, using the
							// exception message as the text.
							aOnImageUploadListener.onImageUploaded(e.getMessage(), null);
						}
					}
				}

			}
		};

		lExecutor.execute();

	}

	public void uploadImageByWebSocket(String aFilePath, String aFormat,
			String aURL, final solmeraMediaEngineCallbacks.OnImageUploadListener aOnImageUploadListener) {

	}

	public void uploadImageByHttp(String aFilePath, String aFormat,
			String aURL, final solmeraMediaEngineCallbacks.OnImageUploadListener aOnImageUploadListener) {

		File lFile = new File(aFilePath);
		try {
			FileInputStream lFileStream = new FileInputStream(lFile);
			try {
				// Reads the whole file into one array whose size is the file length cast to int,
				// then uploads it through the byte-array overload.
				byte[] lImage = new byte[(int) lFile.length()];
				lFileStream.read(lImage);

				uploadImageByHttp(lImage, aFormat, aURL, aOnImageUploadListener);
			} finally {
				lFileStream.close();
			}
		} catch (FileNotFoundException e) {
			// A missing or unreadable file is only logged; the listener is never called.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void downloadImageByWebSocket(
			String aMediaID,
			String aURL,
			final solmeraMediaEngineCallbacks.OnImageDownloadListener aOnImageDownloadListener) {

	}

	public solmeraHttpExecutor downloadImageByHttp(String aMediaID, String aURL,
			final solmeraMediaEngineCallbacks.OnImageDownloadListener aOnImageDownloadListener) 
	{
		Logger.d( TAG , "downloadImageByHttp called" );
		solmeraHttpExecutor lSharedMediaDownloadExecutor = null;
		// A null aMediaID starts no request, calls no listener, and returns null. Otherwise
		// aMediaID goes unused and aURL is requested as given.
		if (aMediaID == null)
		{
			Logger.e(TAG, "ID is null. Return"  );
		}
		else 
		{
			Logger.d( TAG , aURL );
			lSharedMediaDownloadExecutor = new solmeraHttpExecutor(
					iContext,
					0,
					aURL,
					new HashMap<String, String>(),
					null)
			{
				@Override
				public void onHttpRequestComplete(String aError, String aResponse) 
				{
					Logger.d( TAG , "onHttpRequestComplete called" );
					if (aError != null) {
						Logger.e(TAG, "error " + aError);
						if (aOnImageDownloadListener != null) {
							aOnImageDownloadListener.onImageDownloaded(aError,
									null,null);
						}
					} else {
						Logger.d(TAG, aResponse);
						if (aOnImageDownloadListener != null) {
							// The response body goes in the third, string argument; the byte[]
							// argument is null on both the error and success paths.
							aOnImageDownloadListener.onImageDownloaded(null,
									null,aResponse);
						}
					}

				}
			};

			lSharedMediaDownloadExecutor.execute();

		}
		// Returns the running executor, or null when aMediaID was null.
		return lSharedMediaDownloadExecutor;
	}

	public void downloadImageByWebSocket(
			String aMediaID,
			String aFileName,
			String aURL,
			final solmeraMediaEngineCallbacks.OnImageDownloadToFileListener aOnImageDownloadToFileListener) {
	}

	public void downloadImageByHttp(
			String aMediaID,
			String aFileName,
			String aURL,
			final solmeraMediaEngineCallbacks.OnImageDownloadToFileListener aOnImageDownloadToFileListener) {

	}

	/**
	 * Only non-null profile values are added. The phone number is added under both mobile and
	 * user_id.
	 */
	private HashMap<String, String> commonParams() {
		HashMap<String, String> lParams = new HashMap<String, String>();

		if (iUserProfile.getAccessToken() != null) {
			lParams.put("access_token", iUserProfile.getAccessToken());
		}

		if (iUserProfile.getRefreshToken() != null) {
			lParams.put("refresh_token", iUserProfile.getRefreshToken());
		}

		if (iUserProfile.getPhoneNumber() != null) {
			lParams.put("mobile", iUserProfile.getPhoneNumber());
			lParams.put("user_id", iUserProfile.getPhoneNumber());
		}
		return lParams;
	}

	public solmeraHttpExecutor downloadIntermediateCollage(
			final String aPicpalID, final solmeraMediaEngineCallbacks.OnIntermediateDownloadListener aListener)
	{
		solmeraHttpExecutor lCollageExecutor = null;
		Logger.d( TAG , "downloadIntermediateCollage ++");
		
		// A null aPicpalID starts nothing, never calls aListener, and the method returns null.
		if( aPicpalID == null )
		{
			Logger.e( TAG , "ID is null");
		}
		else
		{
			Logger.d( TAG , "Downloading intermediate collage for ID " + aPicpalID );
			
			//Construct the intermediate url to download intermediate collage for this picpal
			String lIntermediateCollageUrl = FeedConfig.getCollageIntermediateImageUrl() + 
					aPicpalID + "?access_token=" + iUserProfile.getAccessToken() +
					"&refresh_token=" + iUserProfile.getRefreshToken() +
					"&user_id=" + iUserProfile.getPhoneNumber() +
					"&version=" + FeedConfig.getVersionNumber( iContext );
			
			// The tokens travel in the URL query here, so the parameter map is empty. The URL is
			// FeedConfig's intermediate base plus the ID, then access_token, refresh_token,
			// user_id and version.
			lCollageExecutor = new solmeraHttpExecutor(
					iContext, 
					0, 
					lIntermediateCollageUrl, 
					new HashMap<String, String>(), 
					null)
			{
				
				@Override
				public void onHttpRequestComplete(String aError, String aResponse) 
				{
					if( aError != null )
					{
						Logger.d( TAG , "Intermeidate collage download: " + aError );
						
						if( aListener != null )
						{
							// aPicpalID is passed back on both paths, which lets a listener shared
							// by several downloads match each result to its ID.
							aListener.onIntermediateCollageDownload(aError, aPicpalID, null);
						}
						
						Logger.d( TAG , "downloadIntermediateCollage --");
					}//end of error
					else
					{
						Logger.d( TAG , "Intermediate collage response " + aResponse );
						if( aListener != null )
						{
							aListener.onIntermediateCollageDownload(null, aPicpalID, aResponse);
						}
					}
					
				}//end of on download complete
			};
			
			lCollageExecutor.execute();
			Logger.d( TAG , "downloadIntermediateCollage --");
		}
		
		return lCollageExecutor;
	}//end of function
}
