package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.graphics.Point;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import org.json.JSONObject;

/**
 * Sends one participant's captured image, and optionally its text info, for the huddle in
 * mCreatedHuddleUUID through SocketConnectionService.
 */
public class IndividualHuddleEngine implements
		SocketImageLoader.onSocketEngineListener,
		MediaDownloadEngine.onCollageDownloadListener{
	
	private static String TAG = "IndividualHuddleEngine";
	private solmeraPicpalEngine iPicpalEngine;
	
	/**
	 * Static, so the last getUserInfo call sets these for every instance.
	 */
	private static String mAccessToken;
	private static String mRefreshToken;
	private static String mUserPhoneNumber;

	private byte[] mCameraImageData; // Data from camera
	private byte[] iFinalImageData; // Final image data to send to server
	SocketConnectionService mService;
	public String mCreatedHuddleUUID;
	private JSONObject iTextInfo = null;
	private Context mContext;
	private String iTempFilePath = null;

	
	/**
	 * The final image data is only written to disk here, so a later sendImage or sendImageAndText
	 * picks it up through the temp-file branch. aCallBack fires only when the save succeeds with a
	 * non-empty path; on any error the caller gets no callback.
	 */
	public void storeImageByteData(byte[] aData,final IndividualHuddleEngineCallbacks.OnCapturedImageFileWriteCompleteListener aCallBack) {
		
		mCameraImageData = aData;
		iPicpalEngine.getFinalImageData(false, mCreatedHuddleUUID, aData, false, 
				new solmeraPicpalEngineCallbacks.OnFinalImageByteDataListener() {
					
					@Override
					public void OnFinalImageByteDataAvailable(String aError,String aPicpalID, byte[] aFinalData) {
						
						if(aError==null){
							// Cleared so sendImage does not take the in-memory branch with stale
							// bytes; the file on disk is the current copy.
							iFinalImageData = null;
							
							// The path is built once and reused, so a retake overwrites the same
							// file.
							if (iTempFilePath == null)
								iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,mCreatedHuddleUUID, iPicpalEngine.getProfileUser().getmUserID());
							iPicpalEngine.saveImageToFilePath(aFinalData, iTempFilePath,new solmeraPicpalEngineCallbacks.OnSaveFileListener() {
								
								@Override
								public void onFileCreated(String aError, String aTempImagePath) {
									if (aError == null) {
										if (aTempImagePath != null && !aTempImagePath.isEmpty()) {
											Logger.d(TAG, "Captured image immediately saved at path "+aTempImagePath);
											aCallBack.onCapturedImageFileWriteComplete(aError, mCreatedHuddleUUID); 
										}
									}
								}
							});
							
						}
					}
				});
	
	}
	
	public byte[] getmCameraImageData() {
		return mCameraImageData;
	}
	

	/**
	 * Sends image info to server.
	 */
	public synchronized void sendImage() {

		Logger.d(TAG, "sendImage()++");

		if (mCreatedHuddleUUID == null) {
			Logger.d(TAG, "ID is null. Return");
			Logger.d(TAG, "sendImage()--");
			return;
		}
		if(checkIfDismissed()){
			Logger.d(TAG, "sendImage() already dismissed");
			leaveHuddle();
			return;
		}

		// The preview is broadcast before the connection check, so it goes out even when the
		// socket is down.
		JSONObject lPreviewObject = solmeraHuddleUtils.generatePreviewHeader(mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID(),0, 0, 0, 0);
		if (lPreviewObject != null) {
			solmeraBroadcastUtils.broadcastPreviewImage(mContext,mCreatedHuddleUUID, lPreviewObject, false);
		}

		// Check if the socket is connected
		if(!mService.getSocketConnectionStatus()){
			Logger.e(TAG, "Not connected to socket. Return");
			mService.reconnect();
		} else {

			solmeraPicpal lPicpal = solmeraPicpal
					.getMediaByMediaID(mCreatedHuddleUUID);
			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Cannot proceed");
				return;
			} else {
				lPicpal.getmStatus();
				if(!lPicpal.canSendImage()){
					
					Logger.w(TAG,"cansendimage is false. cannot proceed");
					return;
				}else if(lPicpal.isImageSentToServer()){
					
					Logger.w(TAG,"Image sent to server. return");
					if(iTextInfo!=null && !solmeraPicpal.isTextSent(mCreatedHuddleUUID)){
						
						mService.sendHuddleInfo(iTextInfo);
					}
					Logger.d(TAG, "sendImage()--");
					return;
				}else if (iFinalImageData != null) {
					Logger.d(TAG,"iFinalImageData before sending to server is "+iFinalImageData);
					// On success the buffer is cleared so the same bytes are not sent twice. On
					// failure the image is marked unsent so the next call tries again.
					if (mService.sendImageInfo(iFinalImageData)) {
						sendOnImageSent();
						iFinalImageData = null;
					} else {
						mService.reconnect();
						solmeraPicpal.setImageSent(mCreatedHuddleUUID, false);
					}
					Logger.d(TAG, "sendImage()--");
					return;
				}
				
				// Fall back to the image saved on disk
				else if(iPicpalEngine.doesTempFileExists(mCreatedHuddleUUID)){
					Logger.w(TAG,"Temp file exists. Getting byte array to send");
					iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,
							mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
					File lImageFile=null;
					if ( iTempFilePath!= null ){
						Logger.d(TAG, "generateParticipantMediaPath for temp: "+iTempFilePath);
						lImageFile = new File(iTempFilePath);
					}
					if(lImageFile==null || !lImageFile.exists()){
						Logger.w(TAG, "lImageFile either null or empty for participant media path. Getting from temp file");
						iTempFilePath = solmeraFileUtils.generateTempFileMediaPath(mContext, mCreatedHuddleUUID);
					}
					if (iTempFilePath != null) {
						Logger.e(TAG, "lTempFilePath is "+ iTempFilePath);
						if (solmeraConfig.getInstance().shouldReverseImage())
						{
							// Input and output are the same file, so the image on disk is
							// rewritten in place before it is read back. Only the first flag
							// depends on the config; scaling is always requested.
							reverseOrScaleImage(true, true, new File(iTempFilePath), new File(iTempFilePath));
							Point lReversedFileResolution = solmeraFileUtils.getFileResolution(iTempFilePath);
							Logger.d(TAG, "lReversedFileResolution: width "+lReversedFileResolution.x+" height: "+lReversedFileResolution.y);
						}
						else
						{
							reverseOrScaleImage(false, true, new File(iTempFilePath), new File(iTempFilePath));
							Point lReversedFileResolution = solmeraFileUtils.getFileResolution(iTempFilePath);
							Logger.d(TAG, "lReversedFileResolution: width "+lReversedFileResolution.x+" height: "+lReversedFileResolution.y);
						}
						iPicpalEngine.readByteArrayFromFile(iTempFilePath,new solmeraPicpalEngineCallbacks.OnByteArrayReadListener() {
							
							@Override
							public void onBytesArrayReadFromFile(String aError,byte[] aData) {

								
								if (aError != null) {
									Logger.e(TAG,"Failed to read file");
									return;
								} 
								else {
									byte[] lCompleteData = null; 

									// Layout: huddle ID, retake count string, image data
									byte[] lHuddleInfoBytes = mCreatedHuddleUUID.getBytes();
									int iReatakeCount = solmeraPicpal.getRetakeCount(mCreatedHuddleUUID);
									Logger.d(TAG,"iReatakeCount before sendnig image: "+iReatakeCount);
									String lRetakeString = solmeraGenericUtils.intTo32ByteString(iReatakeCount);
									byte[] lRetakeByte = lRetakeString.getBytes();
									Logger.d(TAG,"lRetakeString: "+lRetakeString);
									Logger.d(TAG,"iFinalImageData from temp file length is "+aData.length);
									int lRetakeByteLength = lRetakeByte.length;
									int lHuddleInfoBytesLength = lHuddleInfoBytes.length;
									Logger.d(TAG,"lRetakeByteLength: "+lRetakeByteLength+" lHuddleInfoBytesLength: "+lHuddleInfoBytesLength);
									lCompleteData = new byte[lHuddleInfoBytes.length + lRetakeByte.length + aData.length];

									System.arraycopy(lHuddleInfoBytes, 0, lCompleteData, 0, lHuddleInfoBytesLength);
									System.arraycopy(lRetakeByte, 0, lCompleteData, lHuddleInfoBytesLength, lRetakeByteLength);
									System.arraycopy(aData, 0, lCompleteData, lHuddleInfoBytesLength + lRetakeByteLength, aData.length);
									Logger.d(TAG,"lImageByteArray length after decoding from temp file is "+lCompleteData.length);
									Logger.d(TAG,"Sending image info to server");
									if(!mService.sendImageInfo(lCompleteData)){
										mService.reconnect();
									}
									Logger.d(TAG, "sendImage()--");
									return;
								} 
							}
						});
					}

				}

				// This check is also reached after the temp-file read has been started. It only
				// logs; mCameraImageData is never sent from here.
				if (mCameraImageData == null) {
					Logger.e(TAG,"Data is null ");
					Logger.d(TAG, "sendImage()--");
					return;
				}
				Logger.w(TAG,"mCamera data is not null. Returning in sendimage()");

			}

		}

		
	}
	
	public synchronized void sendImageAndText() {

		Logger.d(TAG, "sendImageAndText()++");

		if (mCreatedHuddleUUID == null) {
			Logger.d(TAG, "ID is null. Return");
			Logger.d(TAG, "sendImageAndText()--");
			return;
		}
		if(checkIfDismissed()){
			Logger.d(TAG, "sendImageAndText() already dismissed");
			leaveHuddle();
			return;
		}

		// Check if the socket is connected
		if(!mService.getSocketConnectionStatus()){
			Logger.e(TAG, "Not connected to socket. Return");
			mService.reconnect();
		} else {

			solmeraPicpal lPicpal = solmeraPicpal
					.getMediaByMediaID(mCreatedHuddleUUID);
			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Cannot proceed");
				return;
			} else {
				
				if(!lPicpal.canSendImageAndText()){
					
					Logger.w(TAG,"cansendimage is false. cannot proceed");
					return;
				}else if(lPicpal.isImageAndTextSent()){
					
					Logger.w(TAG,"Image and text sent to server. return");
					Logger.d(TAG, "sendImageAndText()--");
					return;
				}
				String lUserEnteredTextInfo = lPicpal.getUserEnteredTextInfo();
				// A blank text object is built so the header always carries a text field.
				if(lUserEnteredTextInfo==null || lUserEnteredTextInfo.isEmpty()){
					Logger.w(TAG, "sendImageAndText: lUserEnteredTextInfo is either null or empty. Generating empty text info");
					solmeraProfile lUserProfile = iPicpalEngine.getProfileUser();
					JSONObject lEmptyTextObject = solmeraHuddleUtils.generateTextInfoJSONObject("", 
							0, 0, 0, 0, 0.0F,
							String.format("#%06X", 393229),
							String.format("#%06X", 393228), 
							mCreatedHuddleUUID, lUserProfile.getmUserID(), 
							lUserProfile.getAccessToken(), lUserProfile.getRefreshToken());
					if(lEmptyTextObject==null){
						Logger.e(TAG, "lEmptyTextObject is null. Return");
						return;
					}else{
						lUserEnteredTextInfo = lEmptyTextObject.toString();
					}
				}
				// The text info may carry the user's tokens, so only its length is logged
				Logger.d(TAG, "lUserEnteredTextInfo length: "+lUserEnteredTextInfo.length());
				// Copied into a final local so the read callback can use it.
				final String lUserText = lUserEnteredTextInfo;
				if(iPicpalEngine.doesTempFileExists(mCreatedHuddleUUID)){
					Logger.w(TAG,"Temp file exists. Getting byte array to send");
					iTempFilePath = solmeraFileUtils.generateParticipantMediaPath(mContext,
							mCreatedHuddleUUID,iPicpalEngine.getProfileUser().getmUserID());
					File lImageFile=null;
					if ( iTempFilePath!= null ){
						Logger.d(TAG, "generateParticipantMediaPath for temp: "+iTempFilePath);
						lImageFile = new File(iTempFilePath);
					}
					if(lImageFile==null || !lImageFile.exists()){
						Logger.w(TAG, "lImageFile either null or empty for participant media path. Getting from temp file");
						iTempFilePath = solmeraFileUtils.generateTempFileMediaPath(mContext, mCreatedHuddleUUID);
					}
					if (iTempFilePath != null) {
						Logger.e(TAG, "lTempFilePath is "+ iTempFilePath);
						if (solmeraConfig.getInstance().shouldReverseImage())
						{
							reverseOrScaleImage(true, true, new File(iTempFilePath), new File(iTempFilePath));
							Point lReversedFileResolution = solmeraFileUtils.getFileResolution(iTempFilePath);
							Logger.d(TAG, "lReversedFileResolution: width "+lReversedFileResolution.x+" height: "+lReversedFileResolution.y);
						}
						else
						{
							reverseOrScaleImage(false, true, new File(iTempFilePath), new File(iTempFilePath));
							Point lReversedFileResolution = solmeraFileUtils.getFileResolution(iTempFilePath);
							Logger.d(TAG, "lReversedFileResolution: width "+lReversedFileResolution.x+" height: "+lReversedFileResolution.y);
						}
						iPicpalEngine.readByteArrayFromFile(iTempFilePath,new solmeraPicpalEngineCallbacks.OnByteArrayReadListener() {

							@Override
							public void onBytesArrayReadFromFile(String aError,byte[] aData) {


								if (aError != null) {
									Logger.e(TAG,"Failed to read file");
								} else {

									// 512-byte header padded with 'X': ID::SHA::text:: followed by image data
									String lSeperator = "::";
									byte[] lSeperatorByte = lSeperator.getBytes();
									byte[] lPicpalIDBytes = mCreatedHuddleUUID.getBytes();
									byte[] lTextBytes = lUserText.getBytes();

									int iReatakeCount = solmeraPicpal.getRetakeCount(mCreatedHuddleUUID);
									Logger.d(TAG,"iReatakeCount before sendnig image: "+iReatakeCount);
									// Despite its name, lRetakeString holds the image SHA here.
									// The retake count is only logged.
									String lRetakeString = solmeraPicpal.getImageSHA(mCreatedHuddleUUID);
									byte[] lRetakeByte = lRetakeString.getBytes();
									Logger.d(TAG,"lRetakeString: "+lRetakeString);
									Logger.d(TAG,"iFinalImageData from temp file length is "+aData.length);
									int lRetakeByteLength = lRetakeByte.length;
									int lHuddleIDBytesLength = lPicpalIDBytes.length;
									int lTextInfoBytesLength = lTextBytes.length;
									int lSeperatorLength = lSeperatorByte.length;
									Logger.d(TAG,"lRetakeByteLength: "+lRetakeByteLength+" lHuddleInfoBytesLength: "+lHuddleIDBytesLength);

									// ID, SHA, text and three separators must fit in these 512
									// bytes, or System.arraycopy throws IndexOutOfBoundsException.
									// With a 36-byte ID and a 40-byte SHA, the separators take 6
									// bytes and the text may use at most 430. Bytes left unused
									// stay 'X'.
									byte[] lPreviewInfoByteArray = new byte[512];
									Arrays.fill(lPreviewInfoByteArray, "X".getBytes()[0]);

									System.arraycopy(lPicpalIDBytes, 0, lPreviewInfoByteArray, 0, lHuddleIDBytesLength);
									System.arraycopy(lSeperatorByte, 0, lPreviewInfoByteArray, lHuddleIDBytesLength, lSeperatorLength);
									System.arraycopy(lRetakeByte, 0, lPreviewInfoByteArray, lHuddleIDBytesLength+lSeperatorLength, lRetakeByteLength);
									System.arraycopy(lSeperatorByte, 0, lPreviewInfoByteArray, lHuddleIDBytesLength+lSeperatorLength+lRetakeByteLength, lSeperatorLength);
									System.arraycopy(lTextBytes, 0, lPreviewInfoByteArray, (lSeperatorLength*2)+lHuddleIDBytesLength+lRetakeByteLength, lTextInfoBytesLength);
									System.arraycopy(lSeperatorByte, 0, lPreviewInfoByteArray, (lSeperatorLength*2)+lHuddleIDBytesLength+lRetakeByteLength+lTextInfoBytesLength, lSeperatorLength);
									
									try {
										// Decoded only to log a length. The header is always 512
										// bytes, whatever the string length comes out as.
										String lTempString = new String(lPreviewInfoByteArray,"UTF-8");
										Logger.d(TAG,"byte to string length: "+lTempString.length());
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									int lPreviewInfoByteLength = lPreviewInfoByteArray.length;
									int lImageByteLength = aData.length;
									// The image starts at byte offset 512, whatever the header
									// holds.
									byte[] lCompleteData = new byte[lPreviewInfoByteLength + lImageByteLength]; 

									Logger.d(TAG,"lPreviewInfoByteLength: "+lPreviewInfoByteLength+" lImageByteLength: "+lImageByteLength);
									System.arraycopy(lPreviewInfoByteArray, 0, lCompleteData, 0, lPreviewInfoByteArray.length);
									System.arraycopy(aData, 0, lCompleteData, lPreviewInfoByteArray.length, aData.length);
									Logger.d(TAG,"lImageByteArray length after combining is "+lCompleteData.length);

									Logger.d(TAG,"Sending image info to server");
									// On failure the socket reconnects, but nothing here resends
									// the data.
									if(!mService.sendImageInfo(lCompleteData)){
										mService.reconnect();
									}
									Logger.d(TAG, "sendImageAndText()--");
									return;
								} 
							}
						});
					}
				}

				if (mCameraImageData == null) {
					Logger.e(TAG,"Data is null ");
					Logger.d(TAG, "sendImage()--");
					return;
				}
				Logger.w(TAG,"mCamera data is not null. Returning in sendimage()");

			}

		}

	}



	private void getUserInfo(Context iContext) {
		
		// Assumes the application context is a PicpalApplication; any other type throws
		// ClassCastException.
		mUserPhoneNumber = ((PicpalApplication) iContext
				.getApplicationContext()).getProfileUser().getmUserID();
		mAccessToken = ((PicpalApplication) iContext.getApplicationContext())
				.getProfileUser().getAccessToken();
		mRefreshToken = ((PicpalApplication) iContext.getApplicationContext())
				.getProfileUser().getRefreshToken();
	}

	
}
