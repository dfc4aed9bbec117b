package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each check and send re-reads the Picpal for mCreatedHuddleUUID from the database instead of
 * keeping a copy.
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener,
										  MediaDownloadEngine.onCollageDownloadListener{
	
	private static String TAG = "IndividualHuddleEngine";

	private String iTempFilePath = null;
	/**
	 * -1 marks "not set". setRetakeCount refuses -1, so the count cannot be reset once assigned.
	 */
	private int iReatakeCount = -1;
	private String mCollageFilePath;
	private Context mContext;
	/**
	 * Static, so the phone number is shared by every instance of this engine.
	 */
	private static String mUserPhoneNumber;
	private SharedPreferences iConfigPreference;
	private solmeraPicpalEngine iPicpalEngine;
	private HuddleTimerEvent iHuddleTimerEvent;
	public enum HuddleType
	{
		HuddleTypeCandid,
		HuddleTypeMemories,
		PicpalTypeConvo
	}

	public HuddleType mHuddleType;
	public String mCreatedHuddleUUID;
	private HuddleEngine mHuddleEngine;

	/*
	* Scales an image, optionally mirrors it horizontally, and saves it as JPEG into aDestinationFile
	*/

	public boolean reverseOrScaleImage(boolean aShouldReverse, boolean a320x240, File aSourceFile, File aDestinationFile)
	{
		Logger.d(TAG,"reverseImage()++");
		
		if((aSourceFile == null)||(aDestinationFile == null))
		{
			Logger.d(TAG,"Either aSourceFile or aDestinationFile is null. Return");
			Logger.d(TAG,"reverseImage()--");
			return false;
		}
		
		Bitmap lImageToReverse = null;
		int lSampleSizeForFile = 0;
		int lCompressQuality = 90;

		// The small output always uses quality 90. The "imageQuality" preference applies only to
		// the larger 480x640 path.
		if(a320x240)
		{
			lSampleSizeForFile = solmeraImageUtils.CalculateSampleSizeToTargetWidthAndHeight(aSourceFile.getAbsolutePath(), 240, 320);
		}
		else
		{
			lCompressQuality = iConfigPreference.getInt("imageQuality", lCompressQuality);
			Logger.d(TAG,"lQuality: "+lCompressQuality);
			lSampleSizeForFile = solmeraImageUtils.CalculateSampleSizeToTargetWidthAndHeight(aSourceFile.getAbsolutePath(), 480, 640);
		}
		
		lImageToReverse = solmeraImageUtils.decodeFileToTargetSampleSize(aSourceFile.getAbsolutePath(), lSampleSizeForFile);
		
		if(lImageToReverse != null)
		{
			Logger.d(TAG,"lImageToReverse is not null. Reversing bitmap");
			
			Matrix lMatrix = new Matrix();
			
			if(aShouldReverse)
				lMatrix.postScale(-1, 1);
			
			Bitmap lReveresedBitmap = Bitmap.createBitmap(lImageToReverse, 0, 0, lImageToReverse.getWidth(), lImageToReverse.getHeight(), lMatrix, true);

			// When no mirroring is applied and the size is unchanged, createBitmap can return the
			// source bitmap itself. Recycling it in that case would leave nothing to compress, so
			// only a separate copy lets the source be recycled.
			if(lReveresedBitmap != lImageToReverse)
			{
				lImageToReverse.recycle();
			}
			
			Logger.d(TAG,"lReveresedBitmap: width: "+lReveresedBitmap.getWidth()+" height: "+lReveresedBitmap.getHeight());
			
			// Stores the size after scaling and mirroring, under this engine's huddle, whatever
			// file was passed in.
			solmeraPicpal.setSentImageSize(mCreatedHuddleUUID,lReveresedBitmap.getWidth(),lReveresedBitmap.getHeight());
		
			try 
			{
				Logger.d(TAG,"Creating reversed file and storing");
				FileOutputStream lFos = new FileOutputStream(aDestinationFile);
				ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
	
				// The bitmap is compressed into memory first and then written to the file, so it
				// can be recycled before any disk writes.
				boolean lResult = lReveresedBitmap.compress(Bitmap.CompressFormat.JPEG,lCompressQuality, lOutputStream);

				lReveresedBitmap.recycle();
				
				Logger.d(TAG,"The compressed result of reversed file is "+lResult);
				
				lOutputStream.writeTo(lFos);
				lFos.flush();
				lOutputStream.close();
				lFos.close();
				
				Logger.d(TAG,"reverseImage()--");
				return true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		Logger.d(TAG,"reverseImage()--");
		return false;
	}

	/*
	 * Check if this Huddle is been dismissed or not.
	 */
	private boolean checkIfDismissed()
	{
		Logger.d(TAG,"checkIfDismissed()++");

		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lPicpal == null)
		{
			Logger.e(TAG,"lPicpal is null. Return true");
			return true;
		}

		String lStatus = lPicpal.getmStatus();

		// A null status is treated the same as dismissed, and so is a missing record.
		if((lStatus != null)&&!lStatus.equals("HuddleDismissed"))
		{
			Logger.d(TAG,"checkIfDismissed()--");
			return false;
		}

		Logger.e(TAG,"lStatus is either null or dismissed. Return true");
		Logger.d(TAG,"checkIfDismissed()--");
		return true;
	}
	
	/*
	 * sets the temporary image path
	 */
	public void setTempImagePath(String aTempImagePath)
	{
		Logger.d(TAG,"setTempImagePath()++");
		
		// Null or empty paths are ignored and the earlier path is kept.
		if((aTempImagePath == null)||aTempImagePath.isEmpty())
		{
			Logger.d(TAG,"aTempImagePath is null or empty. Return");
			Logger.d(TAG,"setTempImagePath()--");
			return;
		}
		
		Logger.d(TAG,"Setting temp image path: "+aTempImagePath);
		iTempFilePath = aTempImagePath;
		
		Logger.d(TAG,"setTempImagePath()--");
	}
	
	/*
	 * sets the retake count, unless it is -1
	 */
	public void setRetakeCount(int aRetakeCount)
	{
		Logger.d(TAG,"setRetakeCount()++");

		if(aRetakeCount == -1)
		{
			Logger.e(TAG,"aRetakeCount is -1. Not assigning");
			Logger.d(TAG,"setRetakeCount()--");
			return;
		}

		Logger.d(TAG,"assinging retake count: "+aRetakeCount);
		iReatakeCount = aRetakeCount;

		Logger.d(TAG,"setRetakeCount()--");
	}
	
	/*
	 * Returns the "alreadySentPicsMembers" array of the payload as a String. This is the list of users from
	 * whom the server already has the Media.
	 */
	private String getImageSentMembers(String aPayload)
	{
		Logger.d(TAG,"getImageSentMembers()++");
		
		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getImageSentMembers()--");
			return null;
		}
		
		Logger.d(TAG,"getImageSentMembers: "+aPayload.toString());
		
		JSONArray lImageSentMembersArray;
		
		try 
		{
			// Returns the array's JSON text, for example ["a","b"]. Invalid JSON or a missing key
			// gives null.
			lImageSentMembersArray = new JSONObject(aPayload).getJSONArray("alreadySentPicsMembers");
			Logger.d(TAG,"lImageSentMembersArray: "+lImageSentMembersArray);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		Logger.d(TAG,"getImageSentMembers()--");
		return lImageSentMembersArray.toString();
	}
	/*
	 * This starts completion process for a Picpal:
	 * a) Checking file resolution and setting it for the Picpal.
	 * b) If the Picpal is no longer in the database, the Picpal is deleted and this engine is cleaned up.
	 * c) Unless it is a PicpalTypeConvo, the Huddle is marked Done, its timer event, temp files and
	 * preview images are removed and a database refresh is broadcast.
	 * d) If aShouldMakeUIUpdate is true, the cached collage is invalidated and the result is broadcast.
	 */
	private void startPicpalCompleteProcedure(String aMediaID, String aSavedPath, boolean aShouldMakeUIUpdate)
	{
		Logger.d(TAG,"startPicpalCompleteProcedure()++");
		if((aMediaID == null)||aMediaID.isEmpty()||(aSavedPath == null)||aSavedPath.isEmpty())
		{
			Logger.e(TAG,"Error in passed parameter. Return");
			return;
		}

		// The resolution is read from the saved file. Null means the file is not there, and the
		// procedure stops.
		Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
		
		if(lFileResolution == null)
		{
			Logger.d(TAG,"File does'n't exists after saving. Return ");
			return;
		}
		
		// The size is stored under mCreatedHuddleUUID, while the lookup below uses aMediaID.
		solmeraPicpal.setImageSize(mCreatedHuddleUUID,lFileResolution);
		
        Logger.d(TAG,"collage downloaded successful for HuddleID "+aMediaID+" saved at path "+aSavedPath);
			
        Logger.d(TAG,"calling collage result listener");
        mCollageFilePath = aSavedPath;
        
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aMediaID);
        
        // If the record is gone from the database, the final image is deleted and the engine
        // cleaned up, with no status update or broadcast.
        if(lPicpal == null)
        {
        	Logger.d(TAG,"lPicpal is null from database. Deleting final image");
        	iPicpalEngine.deletePicpal(mContext, mCreatedHuddleUUID);
        	cleanUpIndividualHuddleEngine();
        	return;
        }
        
        // A Convo stops here. It keeps the image size and mCollageFilePath, but gets no Done
        // status, no timer or temp-file removal and no broadcast.
        if(mHuddleType == HuddleType.PicpalTypeConvo)
		{
			return;
		}

		// Done is saved before the timer, temp files and map entry are removed and before the
		// refresh broadcast, so listeners reading the database see the final status.
		saveHuddleInDatabase("Done");
		solmeraPicpal.setiIsFinalPicpalDownloaded(aMediaID, true);
		setmHuddleStatus("Done");

        mHuddleEngine.removeHuddleTimerEventFromEngine(iHuddleTimerEvent);
        iPicpalEngine.deleteTempFile(mCreatedHuddleUUID);
        iPicpalEngine.deletePreviewImages(mCreatedHuddleUUID);
		
        mHuddleEngine.removeHuddleFromMap(mCreatedHuddleUUID);

		solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, mCreatedHuddleUUID);
        
		if(aShouldMakeUIUpdate)
		{
        	// The collage may be saved under the same path as before. Invalidating Picasso's cache
        	// for that file makes the next load read the new image.
        	Picasso.with(mContext).invalidate(new File(mCollageFilePath));
			sendHuddleResultBroadcast();
        }

        if(lPicpal == null)
        {
			Logger.d(TAG, "CompletionInfo: lPicpal is null. Not showing notification");
        }
        else
        {
	        String lStatus = lPicpal.getmStatus();
	
			Logger.d(TAG,"CompletionInfo: lStatus: "+lStatus+" lPicpal.isCompletionNotified(): "+lPicpal.isCompletionNotified());
			
	        // The completion notice applies only when the record has a status, and that status is
	        // either not Done or not yet notified.
	        if((lStatus != null)&&(!lStatus.equals("Done")||!lPicpal.isCompletionNotified()))
	        {
				Logger.d(TAG,"Showing notification for completion in shared image");
	        }
        }
	}
	
	private String getPreviewSentUser(String aPayload)
	{
		Logger.d(TAG,"getPreviewSentUser()++");
		
		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getPreviewSentUser()--");
			return null;
		}
		
		String lUserID = null;
		
		JSONObject lObject;
		
		try 
		{
			lObject = new JSONObject(aPayload);
			
			// getString throws when the key is absent. The exception is caught, so a missing key
			// returns null.
			lUserID = lObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		Logger.d(TAG,"getPreviewSentUser()--");
		return lUserID;
	}

	private String getAlreadyLeftUsersString(String aPayload)
	{
		Logger.d(TAG,"getAlreadyLeftUsersString()++");

		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getAlreadyLeftUsersString()--");
			return null;
		}

		String lLeftUserIDsString = null;

		JSONObject lObject;

		try
		{
			lObject = new JSONObject(aPayload);

			// A missing key returns null, as does a payload that is not a JSON object.
			lLeftUserIDsString = lObject.getString(HuddleJSONInfo.KEY_ALREADY_LEFT_USERS);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Logger.d(TAG,"getAlreadyLeftUsersString()--");
		return lLeftUserIDsString;
	}

	private String getLeftUserID(String aPayload)
	{
		Logger.d(TAG,"getLeftUserID()++");

		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null");
			Logger.d(TAG,"getLeftUserID()--");
			return null;
		}

		String lLeftUserID = null;

		JSONObject lObject;

		try
		{
			lObject = new JSONObject(aPayload);

			// The leaving user is read from the KEY_SOURCE field. A missing key returns null.
			lLeftUserID = lObject.getString(HuddleJSONInfo.KEY_SOURCE);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Logger.d(TAG,"getLeftUserID()--");
		return lLeftUserID;
	}

	private boolean hasUserSentAllDataToServer(String aPayload)
	{
		Logger.d(TAG,"checkIfImageSentInPayload()++");

		if(aPayload == null)
		{
			Logger.e(TAG,"aPayload is null. Return");
			Logger.d(TAG,"checkIfImageSentInPayload()--");
			return false;
		}

		Logger.d(TAG,"aPayload: "+aPayload);

		String lThisUserID = iPicpalEngine.getProfileUser().getmUserID();
		JSONArray lImageSendersArray;

		try
		{
			lImageSendersArray = new JSONObject(aPayload).getJSONArray("alreadySentPicsMembers");
			Logger.d(TAG,"lImageSendersArray: "+lImageSendersArray.toString());

			if(lImageSendersArray.length() > 0)
			{
				Logger.d(TAG,"Checking if user already sent image. Iterating");
				// The payload must hold an alreadySentPicsMembers array. Without it, getJSONArray
				// throws and the result is false. optString never yields null, so an absent entry
				// compares as "".
				for(int lImageSentPosition = 0; lImageSentPosition < lImageSendersArray.length(); lImageSentPosition++)
				{
					String lUserID = lImageSendersArray.optString(lImageSentPosition);

					if(lUserID != null)
					{
						Logger.d(TAG,"lUserID: "+lUserID+" lThisUserID: "+lThisUserID);

						// True only when the current profile user's ID is among the senders. An
						// empty array gives false.
						if(lUserID.equals(lThisUserID))
						{
							Logger.d(TAG,"this User sent the image and text. Return true");
							return true;
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}

		Logger.d(TAG,"checkIfImageSentInPayload()--");
		return false;
	}

	/**
	 * Synchronized on this engine, so two callers cannot both pass the 10 second check and send
	 * the same image twice.
	 */
	public synchronized void checkAndSendAppropriateData()
	{
		Logger.d(TAG,"checkAndSendAppropriateData()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndSendAppropriateData()--");
			return;
		}

		boolean lCanSendImage = lCurrentPicpal.canSendImage();
		boolean lCanSendText = lCurrentPicpal.canSendText();
		boolean lIsImageSentToServer = lCurrentPicpal.isImageSentToServer();
		boolean lIsTextSentToServer = lCurrentPicpal.isTextSent();
		boolean lHasUserJoined = lCurrentPicpal.hasUserJoined();

		Logger.d(TAG,"lCanSendImage: "+lCanSendImage+" lCanSendText: "+lCanSendText+" lIsImageSentToServer: "+lIsImageSentToServer+
				" lIsTextSentToServer: "+lIsTextSentToServer+" lHasUserJoined: "+lHasUserJoined);

		// Nothing is sent, and no try time is stamped, until the user has joined.
		if(!lHasUserJoined)
		{
			Logger.e(TAG,"user has not joined yet. Return");
			return;
		}

		//If we can send image but media is not sent to server, prepare and send Media
		if(lCanSendImage && !lIsImageSentToServer)
		{
			Logger.d(TAG,"can send image but not sent");

			/*
			 * Sending is retried only if the last try is at least 10 seconds ago.
			 */
			if((System.currentTimeMillis() - lCurrentPicpal.getiLastTimeImageSendTried()) >= 10 * 1000)
			{
				Logger.d(TAG, "saving lastimesendtried and sending image");
				lCurrentPicpal.setiLastTimeImageSendTried(System.currentTimeMillis());
				lCurrentPicpal.save();
				Logger.d(TAG,"Image not sent to server. Sending");
				sendImage();
			}

			// Returns even when throttled. While an image can be sent but has not been, text is
			// never sent; text goes only once the image is sent or cannot be sent.
			return;
		}

		//If Text is not sent to server, send Text
		if(!lIsTextSentToServer)
		{
			Logger.d(TAG,"Text not sent to server. Sending Text");
			sendTextInfoToServer();
		}

		Logger.d(TAG,"checkAndSendAppropriateData()--");
	}

	public synchronized void checkAndSendImageData()
	{
		Logger.d(TAG,"checkAndSendImageData()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndSendImageData()--");
			return;
		}

		boolean lCanSendImageAndText = lCurrentPicpal.canSendImageAndText();
		boolean lIsSentImageAndText = lCurrentPicpal.isImageAndTextSent();
		boolean lHasUserJoined = lCurrentPicpal.hasUserJoined();

		Logger.d(TAG,"lCanSendImageAndText: "+lCanSendImageAndText+" lHasUserJoined: "+lHasUserJoined);

		// The same join rule applies here: no send and no timestamp before joining.
		if(!lHasUserJoined)
		{
			Logger.e(TAG,"user has not joined yet. Return");
			return;
		}

		//If we can send image but media is not sent to server, prepare and send Media
		if(lCanSendImageAndText && !lIsSentImageAndText)
		{
			Logger.d(TAG,"can send image but not sent");

			/*
			 * Sending is retried only if the last try is at least 10 seconds ago.
			 */
			if((System.currentTimeMillis() - lCurrentPicpal.getiLastTimeImageSendTried()) >= 10 * 1000)
			{
				Logger.d(TAG, "saving lastimesendtried and sending image");
				lCurrentPicpal.setiLastTimeImageSendTried(System.currentTimeMillis());
				lCurrentPicpal.save();
				Logger.d(TAG,"Image and text combined not sent to server. Sending");
				sendImageAndText();
			}

			return;
		}

		Logger.d(TAG,"checkAndSendImageData()--");
	}

	public synchronized void checkAndSendFriendRequest()
	{
		Logger.d(TAG,"checkAndSendFriendRequest()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndSendFriendRequest()--");
			return;
		}

		iPicpalEngine.checkAndSendFriendRequest(lCurrentPicpal.getCurrentMembersList());

		Logger.d(TAG,"checkAndSendFriendRequest()--");
	}

	public synchronized void checkAndAcceptFriendRequest()
	{
		Logger.d(TAG,"checkAndAcceptFriendRequest()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"checkAndAcceptFriendRequest: lCurrentPicpal is null. Return");
			Logger.d(TAG,"checkAndAcceptFriendRequest()--");
			return;
		}

		String lOwnerString = lCurrentPicpal.getiOwner();

		Logger.d(TAG,"checkAndAcceptFriendRequest: lOwnerString: "+lOwnerString);

		if((lOwnerString == null)||lOwnerString.isEmpty())
		{
			Logger.e(TAG,"checkAndAcceptFriendRequest: lOwnerString is either null or empty. Return");
			Logger.d(TAG,"checkAndAcceptFriendRequest()--");
			return;
		}

		// An owner string that yields no ID stops here.
		String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);

		Logger.d(TAG,"checkAndAcceptFriendRequest: lOwnerID: "+lOwnerID);

		if((lOwnerID == null)||lOwnerID.isEmpty())
		{
			Logger.e(TAG,"checkAndAcceptFriendRequest: lOwnerID is either null or empty or pending. return");
			Logger.d(TAG,"checkAndAcceptFriendRequest()--");
			return;
		}

		solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);

		if(lContact == null)
		{
			return;
		}

		String lOwnerStatus = lContact.getUserStatus();

		boolean lDoesParticipantImageExists = false;

		// A participant file saved with or without text counts as present.
		if(iPicpalEngine.doesParticipantFileExists(mCreatedHuddleUUID, mUserPhoneNumber))
		{
			lDoesParticipantImageExists = true;
		}
		else if(iPicpalEngine.doesParticipantFileWithTextExist(mCreatedHuddleUUID, mUserPhoneNumber))
		{
			lDoesParticipantImageExists = true;
		}

		Logger.d(TAG,"lOwnerStatus: "+lOwnerStatus+" lDoesParticipantImageExists: "+lDoesParticipantImageExists);

		// A friend request goes to the owner only when the owner's contact status is exactly
		// "pending" and this user's participant file exists.
		if((lOwnerStatus == null)||lOwnerStatus.isEmpty()||!lOwnerStatus.equals("pending")||!lDoesParticipantImageExists)
		{
			Logger.e(TAG,"lOwnerStatus is either null or empty. Return");
			return;
		}

		iPicpalEngine.sendFriendRequest(lOwnerID, null, null);

		Logger.d(TAG,"checkAndAcceptFriendRequest()--");
	}

	public synchronized void directlySendImageData()
	{
		Logger.d(TAG,"directlySendImageData()++");

		solmeraPicpal lCurrentPicpal =  solmeraPicpal.getMediaByMediaID(mCreatedHuddleUUID);

		if(lCurrentPicpal == null)
		{
			Logger.e(TAG,"lCurrentPicpal is null. Return");
			Logger.d(TAG,"directlySendImageData()--");
			return;
		}

		boolean lCanSendImageAndText = lCurrentPicpal.canSendImageAndText();
		boolean lIsSentImageAndText = lCurrentPicpal.isImageAndTextSent();
		boolean lHasUserJoined = lCurrentPicpal.hasUserJoined();

		Logger.d(TAG,"lCanSendImageAndText: "+lCanSendImageAndText+" lHasUserJoined: "+lHasUserJoined);

		if(!lHasUserJoined)
		{
			Logger.e(TAG,"directlySendImageData: user has not joined yet. Return");
			return;
		}

		//If we can send image but media is not sent to server, prepare and send Media
		if(lCanSendImageAndText && !lIsSentImageAndText)
		{
			Logger.d(TAG, "directlySendImageData: saving lastimesendtried and sending image");
			// This path skips the 10 second wait but still stamps the try time, so the throttled
			// paths then wait 10 seconds from here.
			lCurrentPicpal.setiLastTimeImageSendTried(System.currentTimeMillis());
			lCurrentPicpal.save();
			Logger.d(TAG, "directlySendImageData: Image and text combined not sent to server. Sending");
			sendImageAndText();

			return;
		}

		Logger.d(TAG,"directlySendImageData()--");
	}
}
