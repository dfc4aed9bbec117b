package com.solmera.picpal.solmeraEngine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.gms.common.api.GoogleApiClient;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class solmeraPicpalEngine
{
  /*
   * Context related stuff
   */
  private Context iContext;

  /*
   * Private variables
   */

  //Location info related
  private GoogleApiClient iGoogleClient = null;

  //Config preferences (holds the snooze time)
  private SharedPreferences iConfigPreference;

  //Huddle engine related stuff
  private HuddleEngine iHuddleEngine = null;

  //HTTP Engine related stuff
  private solmeraHttpEngine iHttpEngine = null;

  //For internal threads
  private final solmeraPicpalEngine myThis = this;


  /**
   * Downloads a preview image for each participant listed on the stored picpal. Participants that
   * already have a preview file on disk are skipped.
   */
  public void downloadAllPreviewImages(final String aPicpalID)
  {
    Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()++");

    if(aPicpalID == null)
    {
      Logger.e("solmeraPicpalEngine", "aPicpalUsersArrayString is null");
      Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()--");
    }

    final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
    if(lPicpal == null)
    {
      Logger.e("solmeraPicpalEngine", "lPicpal is null. Cannot proceed");
      Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()--");
    }
    else
    {
      String lUsersArrayString = lPicpal.getiUsersList();
      if(lUsersArrayString != null && !lUsersArrayString.isEmpty())
      {
        Logger.d("solmeraPicpalEngine", "aPicpalUsersArrayString: " + lUsersArrayString.toString());

        try
        {
          //Create a Json Array from the passed string
          JSONArray lUsersIDArray = new JSONArray(lUsersArrayString);

          for (int lUserPosition = 0; lUserPosition < lUsersIDArray.length(); lUserPosition++)
          {
            // The user ID comes from the first non-empty key, in this order: mobile, then user ID,
            // then Facebook user ID. optString gives "" for a missing key, so the empty checks are
            // what move on to the next key. The last lookup uses getString, which throws
            // JSONException when that key is also missing. The catch below then ends the whole
            // loop, and users after that entry are not checked.
            JSONObject lUserObject = lUsersIDArray.getJSONObject(lUserPosition);

            //Get the UserID from the user-object
            String lUserID = lUserObject.optString(HuddleJSONInfo.KEY_MOBILE);

            if(lUserID == null || lUserID.isEmpty())
            {
              lUserID = lUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
            }

            if(lUserID == null || lUserID.isEmpty())
            {
              lUserID = lUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
            }

            Logger.d("solmeraPicpalEngine", "Checking if preview image is there or not for UserID " + lUserID);

            //Check if file already exists
            if(doesParticipantFileWithTextExist(aPicpalID, lUserID))
            {
              Logger.w("solmeraPicpalEngine", "ParticipantFileWithTextexists. Not downloading again");
            }
            else
            {
              String lPreviewImagePath = solmeraFileUtils.generateParticipantMediaPath(iContext, aPicpalID, lUserID);
              File lPreviewFile = new File(lPreviewImagePath);

              if(lPreviewFile == null || !lPreviewFile.exists())
              {
                //Download the preview image
                myThis.downloadIntermediateImage(aPicpalID, lUserID, new solmeraPicpalEngineCallbacks.OnPreviewListener()
                {
                  @Override
                  public void onPreviewAvailable(String aError, String aPicpalID, String aImageID,
                                                 String aSavedPath, JSONObject aPreviewDetails)
                  {
                    if(aError != null)
                    {
                      Logger.e("solmeraPicpalEngine", "onIntermediateCollageDownload: Error " + aError);
                    }
                    else
                    {
                      //Valid path means file successfully downloaded. Create and broadcast preview image url.
                      if(aPicpalID == null ||
                          aImageID == null ||
                          aSavedPath == null ||
                          aPreviewDetails == null)
                      {
                        //Log it
                        Logger.d("solmeraPicpalEngine", "Either ID or saved path is null. Return");
                      }
                      else
                      {
                        Logger.d("solmeraPicpalEngine", "PicpalID: " + aPicpalID + " aSavedPath: " + aSavedPath);
                        //Broadcast it back
                      solmeraBroadcastUtils.broadcastRefresFromDatabase(iContext, aPicpalID);

                        solmeraBroadcastUtils.broadcastPreviewImage(
                            iContext, aPicpalID, aPreviewDetails, false);
                      }
                    }
                  }
                });
              }
              else
              {
                Logger.w("solmeraPicpalEngine", "Preview File exists. Not downloading");
              }
            }
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }

        Logger.d("solmeraPicpalEngine", "downloadAllPreviewImages()--");
      }
      else
      {
        Logger.e("solmeraPicpalEngine", "lUsersArrayString is either null or empty");
      }
    }
  }


  public void getUserLocation(final Activity aActivity,
                              final boolean aShouldGetFromNetworkProvider,
                              final solmeraPicpalEngineCallbacks.OnUserLocationListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "getUserLocation()++");

    // Only a null activity is answered through the listener: it gets the error "Activity null"
    // with coordinates 0, 0.
    if(aActivity == null)
    {
      Logger.e("solmeraPicpalEngine", "aActivity is null");

      if(aListener != null)
      {
        aListener.onUserLocationAvailable("Activity null", 0 , 0);
      }

      Logger.d("solmeraPicpalEngine", "getUserLocation()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "getUserLocation()--");
    }
  }

  public void disconnectLocation()
  {
    Logger.d("solmeraPicpalEngine", "disconnectLocation()++");
    // Calling this with no client, or calling it again, is a no-op apart from logging.
    if(iGoogleClient == null)
    {
      Logger.d("solmeraPicpalEngine", "disconnectLocation: iGoogleClient is null. Return");
      Logger.d("solmeraPicpalEngine", "disconnectLocation()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "disconnecting Location service");
      iGoogleClient.disconnect();
      Logger.d("solmeraPicpalEngine", "disconnectLocation()--");
    }
  }

  /**
   * The outcome is only logged, and aListener is not called from here.
   */
  public void sendUserPosition(float aLatitude, float aLongitude,
                               solmeraPicpalEngineCallbacks.OnUserLocationSendListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "sendUserPosition()++");
    iHttpEngine.sendUserPosition(aLatitude, aLongitude,
                                 new solmeraHttpEngineCallbacks.OnUserLocationSendListener()
                                 {
                                   @Override
                                   public void onUserLocationSent(String aError,
                                                                  String aResponse)
                                   {
                                     if(aError != null)
                                     {
                                       Logger.e("solmeraPicpalEngine", "sendUserPosition: " + aError);
                                     }
                                     else
                                     {
                                       Logger.d("solmeraPicpalEngine", "sendUserPosition: aResponse: " + aResponse);
                                     }
                                   }
                                 });
    Logger.d("solmeraPicpalEngine", "sendUserPosition()--");
  }

  public String generateInvitationFilePath()
  {
    Logger.d("solmeraPicpalEngine", "generateInvitationFilePath()++");
    String lFilePath = null;
    String lMediaDir = solmeraGenericUtils.getDefaultFilePath(iContext, "Media");
    Logger.d("solmeraPicpalEngine", "Saving friend invitation image in directory: " + lMediaDir);
    // Example: a Media directory of /x/Media gives /x/Media/selfie_invite.jpg. The file name is
    // fixed, so every invitation uses the same path and replaces the last one.
    lMediaDir = lMediaDir + "/selfie_invite.jpg";
    Logger.d("solmeraPicpalEngine", "Saving friend invitation image at path: " + lMediaDir);
    lFilePath = lMediaDir;

    Logger.d("solmeraPicpalEngine", "generateInvitationFilePath()--");
    return lFilePath;
  }

  public void sendPoke(final String aPicpalID, final String aUserIDPoked,
                       final solmeraPicpalEngineCallbacks.OnPokeSentListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "sendPoke()++");
    iHttpEngine.sendPoke(aPicpalID, aUserIDPoked,
                         new solmeraHttpEngineCallbacks.OnPokeSentListener()
                         {
                           @Override
                           public void onPokeSent(String aError)
                           {
                             // A null aError means success. The listener gets the same aError
                             // either way, and a null listener is allowed.
                             if(aError != null)
                             {
                               Logger.d("solmeraPicpalEngine", "sendPoke() : To Picpal " + aPicpalID +
                                             " User " + aUserIDPoked  +" Failed with Error " + aError);
                             }
                             else
                             {
                               Logger.d("solmeraPicpalEngine", "sendPoke() : To Picpal " + aPicpalID +
                                             " User " + aUserIDPoked  +" Successful");
                             }

                             if(aListener != null)
                             {
                               aListener.onPokeSent(aError);
                             }
                           }
                         });
    Logger.d("solmeraPicpalEngine", "sendPoke()--");
  }

  public void requestPokeInfo(final String aPicpalID,
                              final solmeraPicpalEngineCallbacks.OnPokeInfoListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "requestPokeInfo()++");
    iHttpEngine.requestPokeInfo(aPicpalID,
                                new solmeraHttpEngineCallbacks.OnPokeInfoListener()
                                {
                                  @Override
                                  public void onPokeInfoAvailable(String aError,
                                                                        String aPicpalID,
                                                                        String aResponse)
                                  {
                                    // A null aError means success. The listener receives the
                                    // error, ID and raw response unchanged, and a null listener is
                                    // allowed.
                                    if(aError != null)
                                    {
                                      Logger.d("solmeraPicpalEngine", "requestPokeInfo() : To Picpal " + aPicpalID +
                                                    " Failed with Error " + aError);
                                    }
                                    else
                                    {
                                      Logger.d("solmeraPicpalEngine", "requestPokeInfo() : To Picpal " + aPicpalID +
                                                    " Successful");
                                    }

                                    if(aListener != null)
                                    {
                                      aListener.onPokeInfoAvailable(aError, aPicpalID, aResponse);
                                    }
                                  }
                                });
    Logger.d("solmeraPicpalEngine", "requestPokeInfo()--");

  }

  public void startPicpal(IndividualHuddleEngine aIndividualHuddleEngine,
                          final solmeraPicpalEngineCallbacks.OnPicpalStartListener aListener)
  {
    Logger.d("solmeraPicpalEngine", "startPicpal()++");

    // With no engine, the listener is still called, with a null ID and false, so callers always
    // get an answer.
    if(aIndividualHuddleEngine == null)
    {
      Logger.d("solmeraPicpalEngine", "aIndividualHuddleEngine is null. Return");
      Logger.d("solmeraPicpalEngine", "startPicpal()--");

      if(aListener != null)
      {
        aListener.onPicpalStarted(null, false);
      }
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "Starting Picpal for ID " + aIndividualHuddleEngine.mCreatedHuddleUUID);

      //Get the snoozetime from shared preferences and set it to individual huddler engine
      Set < String > lSnoozeTimeList = iConfigPreference.getStringSet(HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD, new HashSet<String>());
      Logger.d("solmeraPicpalEngine", "Snooze String set" + lSnoozeTimeList.toString());

      int lSnoozeTime = 0;

      // The stored value is a string set. With an empty or missing set the snooze time stays 0.
      Object[] lStringArray = lSnoozeTimeList.toArray();

      if(lStringArray.length == 0)
      {
        lSnoozeTime = 0;
      }

      //The last entry of the set wins
      for (int lCount = 0; lCount < lStringArray.length; lCount++)
      {
        lSnoozeTime = Integer.parseInt(lStringArray[lCount].toString()) ;

      }

      Logger.d("solmeraPicpalEngine", "Snooze String set value" + lSnoozeTime);
      final boolean lIsPicpalStarted = aIndividualHuddleEngine.startHuddle(lSnoozeTime);

      Logger.d("solmeraPicpalEngine", "lIsPicpalStarted: " + lIsPicpalStarted);

      if(aListener != null)
      {
        aListener.onPicpalStarted(aIndividualHuddleEngine.mCreatedHuddleUUID, lIsPicpalStarted);
      }

      Logger.d("solmeraPicpalEngine", "startPicpal()--");
    }
  }

  public void setReceivedDataToIndividualHuddleEngine
      (String aPicpalID, String aImagePath, JSONObject aTextInfoObject, int aRetakeCount)
  {
    Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()++");

    //Check if parameters are valid
    if(aPicpalID == null || aPicpalID.isEmpty() ||
        aImagePath == null || aImagePath.isEmpty() ||
        aTextInfoObject == null)
    {
      Logger.e("solmeraPicpalEngine", "passed parameters are either null or empty");
      Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID + " aImagePath: " + aImagePath +
                    " aTextInfoObject: " + aTextInfoObject.toString() +
                    " aRetakeCount:" + aRetakeCount);

      //Retrieve the individual huddle engine and call the function
      if(iHuddleEngine == null)
      {
        iHuddleEngine = HuddleEngine.getInstance(iContext);
      }

      IndividualHuddleEngine lReceivedIndividualHuddleEngine = iHuddleEngine.getHuddle(aPicpalID);

      //After an application restart, we will not have any array of individual huddle engine
      //Hence, create it from database
      if(lReceivedIndividualHuddleEngine == null)
      {
        lReceivedIndividualHuddleEngine = iHuddleEngine.createHuddleFromDatabase(aPicpalID);
      }

      if(lReceivedIndividualHuddleEngine == null)
      {
        Logger.e("solmeraPicpalEngine", "lReceivedIndividualHuddleEngine is null from database. Retuirn");
        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
      else
      {
        //set retake count
        lReceivedIndividualHuddleEngine.setRetakeCount(aRetakeCount);

        //set image
        lReceivedIndividualHuddleEngine.setTempImagePath(aImagePath);

        //Set textinfo
        lReceivedIndividualHuddleEngine.setTextInfo(aTextInfoObject);

        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
    }
  }

  /**
   * Looks up the individual engine the same way as setReceivedDataToIndividualHuddleEngine, in
   * memory first and then from the database. It then asks that engine to send its image data
   * directly.
   */
  public void sendImageAndTextInfoToServer(String aPicpalID)
  {
    Logger.d("solmeraPicpalEngine", "sendImageAndTextInfoToServer()++");

    //Check if parameters are valid
    if((aPicpalID == null) || (aPicpalID.isEmpty()))
    {
      Logger.e("solmeraPicpalEngine", "passed parameters are either null or empty");
      Logger.d("solmeraPicpalEngine", "sendImageAndTextInfoToServer()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID);
      //Retrieve the individual huddle engine and call the function
      if(iHuddleEngine == null)
      {
        iHuddleEngine = HuddleEngine.getInstance(iContext);
      }

      IndividualHuddleEngine lReceivedIndividualHuddleEngine = iHuddleEngine.getHuddle(aPicpalID);

      //After an application restart, we will not have any array of individual huddle engine
      //Hence, create it from database
      if(lReceivedIndividualHuddleEngine == null)
      {
        lReceivedIndividualHuddleEngine = iHuddleEngine.createHuddleFromDatabase(aPicpalID);
      }

      if(lReceivedIndividualHuddleEngine == null)
      {
        Logger.e("solmeraPicpalEngine", "lReceivedIndividualHuddleEngine is null from database. Retuirn");
        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
      else
      {
        lReceivedIndividualHuddleEngine.directlySendImageData();

        Logger.d("solmeraPicpalEngine", "setDataForIndividualHuddleEngine()--");
      }
    }
  }

  /**
   * Synchronized so the read of the completion flag and its update happen as one step on this
   * engine. Two calls for the same ID then produce only one notification.
   */
  synchronized public void checkAndShowCompletionNotification(String aPicpalID, String aSubject)
  {
    Logger.d("solmeraPicpalEngine", "CompletionInfo: checkAndShowCompletionNotification()++");

    //Check if ID is valid and handle it
    if((aPicpalID == null) || (aSubject == null))
    {
      Logger.e("solmeraPicpalEngine", "aPicpalID is null");
      Logger.d("solmeraPicpalEngine", "checkAndShowCompletionNotification()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "CompletionInfo: checking if notificaiton is already shown for ID: "
                    + aPicpalID + " aMessage: " + aSubject);

      boolean lIsCompletionNotificationShown = solmeraPicpal.isCompletionNotified(aPicpalID);
      Logger.d("solmeraPicpalEngine", "CompletionInfo: lIsCompletionNotificationShown: "
                    + lIsCompletionNotificationShown);

      if(lIsCompletionNotificationShown)
      {
        Logger.w("solmeraPicpalEngine", "Notification is already shown. Not showing again");
        Logger.d("solmeraPicpalEngine", "checkAndShowCompletionNotification()--");
      }
      else
      {
        Logger.d("solmeraPicpalEngine", "CompletionInfo: Showing notification");

        //Mark the field as true for completion shown
        solmeraPicpal.setCompletionNotified(aPicpalID, true);

        //Else show the notification now
        Bundle lInfoBundle = new Bundle();
        lInfoBundle.putString("category", "COMPLETION_CATEGORY");
        String lAppendingMessage = iContext.getResources().getString(R.string.picpal_completion_message);
        String lMessage = null;

        if(aSubject.isEmpty())
        {
          lMessage = lAppendingMessage;
        }
        else
        {
          // Example: with subject Party the message reads "Party" followed by a space and the
          // completion text. With an empty subject only the completion text is used.
          lMessage = "" + '"' + aSubject + '"' + " " + lAppendingMessage;
        }
        Logger.d("solmeraPicpalEngine", "CompletionInfo: lMessage: " + lMessage);
        lInfoBundle.putString("message", lMessage);
        lInfoBundle.putString("huddleId", aPicpalID);

        // This assumes the application context is a PicpalApplication. Any other Application type
        // throws ClassCastException here.
        if(((PicpalApplication)iContext.getApplicationContext()).isAppInBackground())
        {
          Logger.d("solmeraPicpalEngine", "App is in background. Showing notification");
          solmeraNotifyUtils.sendNotification(iContext, lInfoBundle);
        }
        else
        {
          Logger.d("solmeraPicpalEngine", "App is on foreground. Showing dropdown notification");
          //Instead of a system notification, send it to the dropdown
          lInfoBundle.putString("shareid", aPicpalID);
          solmeraBroadcastUtils.broadcastDropDownNotification(iContext, lInfoBundle);
        }

        Logger.d("solmeraPicpalEngine", "CompletionInfo: checkAndShowCompletionNotification()--");
      }
    }
  }

  /**
   * Removes only the participant file that has text, at the path
   * generateParticipantMediaPathWithText gives for this ID and participant. A missing file or an
   * empty path is logged and otherwise ignored.
   */
  public void deleteParticipantFileWithText(Context aContext, String aPicpalID, String aParticipantID)
  {
    Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()++");

    //Parameters check
    if((aPicpalID == null) || (aParticipantID == null))
    {
      Logger.e("solmeraPicpalEngine", "Either ID or ParticipantID is null. Return");
      Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID + " aParticipantID: " + aParticipantID);

      String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPathWithText(
          aContext, aPicpalID, aParticipantID);

      if((lParticipantFilePath != null) && (lParticipantFilePath.isEmpty() == false))
      {
        Logger.d("solmeraPicpalEngine", "lParticipantFilePath: " + lParticipantFilePath);
        File aFileToDelete = new File(lParticipantFilePath);
        if((aFileToDelete != null) && (aFileToDelete.exists()))
        {
          Logger.d("solmeraPicpalEngine", "deleting file with text");
          aFileToDelete.delete();
          Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
        }
        else
        {
          Logger.e("solmeraPicpalEngine", "aFileToDelete is null");
          Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
        }
      }
      else
      {
        Logger.e("solmeraPicpalEngine", "lParticipantFilePath is null. Return");
        Logger.d("solmeraPicpalEngine", "deleteParticipantFileWithText()--");
      }
    }
  }

  /**
   * Removes only the picpal file that has text for this ID. A missing file or an empty path is
   * logged and otherwise ignored.
   */
  public void deletePicpalFileWithText(Context aContext, String aPicpalID)
  {
    Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()++");

    //Parameters check
    if(aPicpalID == null)
    {
      Logger.e("solmeraPicpalEngine", "Either ID is null. Return");
      Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
    }
    else
    {
      Logger.d("solmeraPicpalEngine", "aPicpalID: " + aPicpalID);

      String lPicpalFilePath = solmeraFileUtils.generatePicpalPathWithText(aContext, aPicpalID);

      if((lPicpalFilePath != null) && (lPicpalFilePath.isEmpty() == false))
      {
        Logger.d("solmeraPicpalEngine", "lPicpalFilePath: " + lPicpalFilePath);
        File aFileToDelete = new File(lPicpalFilePath);
        if((aFileToDelete != null) && (aFileToDelete.exists()))
        {
          Logger.d("solmeraPicpalEngine", "deleting file with text");
          aFileToDelete.delete();
          Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
        }
        else
        {
          Logger.e("solmeraPicpalEngine", "aFileToDelete is null or exists");
          Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
        }
      }
      else
      {
        Logger.e("solmeraPicpalEngine", "lPicpalFilePath is null. Return");
        Logger.d("solmeraPicpalEngine", "deletePicpalFileWithText()--");
      }
    }
  }

}
