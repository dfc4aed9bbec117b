/*
 * Listener interfaces that solmeraMediaEngine reports results through. In the shown calls, aError
 * is null on success and the response values are null on failure. Image downloads arrive as a
 * string, never as bytes.
 */
package com.solmera.picpal.solmeraEngine;

public class solmeraMediaEngineCallbacks {
	public interface OnImageUploadListener {
		public void onImageUploaded(String aError, String aImageID);
	}

	public interface OnImageDownloadListener {
		public void onImageDownloaded(String aError, byte[] aImage,
				String imageData);
	}

	public interface OnImageDownloadToFileListener {
		public void onImageDownloadedToFile(String aError, String aImageID,
				String aFileLocation);
	}

	public interface OnIntermediateDownloadListener
	{
		void onIntermediateCollageDownload( String aError , String iHuddleID , String aResponse );
	}
}
