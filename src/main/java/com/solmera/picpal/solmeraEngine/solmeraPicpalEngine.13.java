package com.solmera.picpal.solmeraEngine;
import android.content.Context;
import android.graphics.Point;
import com.android.volley.VolleyError;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates picpal preview and final-image downloads, missed-notification fetches and
 * preview-file checks on top of the HTTP and huddle engines.
 */
public class solmeraPicpalEngine
{
    /**
     * Callbacks in handlePreviewInfoFromServer reach downloads and deletes through this shared
     * instance, so it must be set before that method runs.
     */
    private static solmeraPicpalEngine  iPicpalEngine        = null;
    private solmeraHttpEngine           iHttpEngine          = null;
    private Context                     iContext             = null;
    private HuddleEngine                iHuddleEngine        = null;

    /**
     * Compares server preview info with local state and starts whatever downloads are needed.
     * Memory picpals get the final image or all previews. Other types re-download each preview
     * whose hash differs from the stored one. Null or empty arguments only log an error.
     */
    public void handlePreviewInfoFromServer(solmeraPicpal aPicpal, JSONObject aPicpalInfo, String aPreviewInfoFromServer)
    {
        if (aPicpal == null || aPicpal.getmID() == null || aPicpal.getmID().isEmpty() || aPicpalInfo == null ||
          aPreviewInfoFromServer == null || aPreviewInfoFromServer.isEmpty())
        {
            Logger.e("solmeraPicpalEngine", "handlePreviewInfoFromServer: aPicpal or preview info from server is null. Return");
        }
        else
        {
            try
            {
                // The server preview info is parsed before the type check. Malformed input aborts
                // both branches, including the memory branch, which does not otherwise read it.
                JSONObject lPreviewInfoFromServerObject = new JSONObject(aPreviewInfoFromServer);

                String   lPicpalType          = aPicpal.getPicpalCollageType();
                String   lPicpalID            = aPicpal.getmID();
                // optBoolean yields false when the key is absent. A missing in-progress flag is
                // therefore handled as a finished picpal.
                boolean  lIsPicpalInProgress  = aPicpalInfo.optBoolean(HuddleJSONInfo.KEY_INPROGRESS);

                Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lPicpalType: " + lPicpalType +
                                                " lPicpalID: " + lPicpalID + "lIsPicpalInProgress: " + lIsPicpalInProgress);

                if (lPicpalType.equals("memory"))
                {
                    boolean lPicpalFileWithTextExists = doesPicpalFileWithTextExist(iContext, lPicpalID);
                    String  lPicpalFile               = doesPicpalFileExist(lPicpalID);

                    Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lPicpalFileWithTextExists: " +
                      lPicpalFileWithTextExists + " lPicpalFile: " + lPicpalFile);

                    // For memory picpals, an existing final file (plain or with text) means
                    // nothing is downloaded or updated.
                    if (lPicpalFileWithTextExists || (lPicpalFile != null && !lPicpalFile.isEmpty()))
                    {
                        Logger.w("solmeraPicpalEngine", "either picpal file or with text exists. Not updating");
                    }
                    else {
                        // While the picpal is in progress, only previews are fetched. Once it is
                        // finished, the final image is fetched instead.
                        if (!lIsPicpalInProgress)
                        {
                            boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(iContext, lPicpalID);
                            Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);
                            if (!lDoesPicpalFileWithTextExiss)
                            {
                                String lPicpalFile1 = iPicpalEngine.doesPicpalFileExist(lPicpalID);
                                // Any non-null path counts as the final image being on disk.
                                if (lPicpalFile1 != null)
                                {
                                    Logger.d("solmeraPicpalEngine", "Final Picpal image is present. Return");
                                    Logger.d("solmeraPicpalEngine", "checkPicpalStatus --");
                                }
                                else
                                {
                                    long lHuddleCompletedEpoch = solmeraPicpal.getPicpalCompletedEpoch(lPicpalID);

                                    if (lHuddleCompletedEpoch == 0)
                                    {
                                        Logger.d("solmeraPicpalEngine", "lHuddleCompletedEpoch is 0. Not downloading from HTTP");

                                        // The completion epoch is recorded before the download
                                        // starts. A second call then takes the time-difference
                                        // branch and is held back until the difference reaches 60.
                                        // This keeps repeated server updates from starting
                                        // duplicate downloads.
                                        solmeraPicpal.setiPicpalCompletedEpoch(lPicpalID, System.currentTimeMillis());

                                        getPicpalImage(lPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {

                                            @Override
                                            public void onMediaDownloadComplete(final String aError, final String aShareID, final String aSavedPath) {

                                                if (aError != null) {
                                                    Logger.e("solmeraPicpalEngine", aError);
                                                    // On a failed first download the picpal itself is
                                                    // deleted. The time-difference branch below only
                                                    // logs the error.
                                                    iPicpalEngine.deletePicpal(iContext, aShareID);
                                                } else {
                                                    Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                                                    // A null resolution means the saved file cannot be
                                                    // read. The record is left unchanged.
                                                    if (lFileResolution == null) {
                                                        Logger.d("solmeraPicpalEngine", "File does'n't exists after saving. Return ");
                                                    } else {
                                                        solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aShareID);

                                                        // Previews and the temp file are removed only when a
                                                        // matching record exists, and before the record is
                                                        // marked done.
                                                        if (lDownloadedPicpal != null) {
                                                            deletePreviewImages(aShareID);
                                                            deleteTempFile(aShareID);

                                                            lDownloadedPicpal.setmStatus("Done");
                                                            lDownloadedPicpal.setmPath(aSavedPath);
                                                            lDownloadedPicpal.setImageWidth(lFileResolution.x);
                                                            lDownloadedPicpal.setImageHeight(lFileResolution.y);
                                                            lDownloadedPicpal.setIsFinalPicpalDownloaded(true);
                                                            lDownloadedPicpal.setHasUserJoined(true);
                                                            lDownloadedPicpal.save();

                                                            String lStatus = lDownloadedPicpal.getmStatus();
                                                            Logger.d("solmeraPicpalEngine", "CompletionInfo: downloadPicpalFromEngine: lStatus: " +
                                                                    lStatus + " lPicpal.isCompletionNotified(): " + lDownloadedPicpal.isCompletionNotified());

                                                            // The status was just set to "Done", so this is true
                                                            // only while isCompletionNotified() is false. A
                                                            // picpal that was already notified is not reported
                                                            // again.
                                                            if (lStatus != null && !(lStatus.equals("Done") && lDownloadedPicpal.isCompletionNotified())) {
                                                                Logger.d("solmeraPicpalEngine", "CompletionInfo: downloadPicpalFromEngine: " +
                                                                        "Showing notification for completion in shared image");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // The stored epoch is in milliseconds (this method writes
                                        // it from System.currentTimeMillis()), so dividing by 1000
                                        // passes seconds. For example, 1,500,000 ms becomes 1,500.
                                        long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lHuddleCompletedEpoch / 1000);

                                        Logger.d("solmeraPicpalEngine", "lTimeDifference for completed Picpal is " + lTimeDifference);

                                        // A difference below 60 skips the download. At 60 or more,
                                        // the epoch is refreshed and the download is tried again.
                                        if (lTimeDifference < 60)
                                        {
                                            Logger.w("solmeraPicpalEngine", "lTimeDifference is less than 5 min. Not downloading");
                                        }
                                        else
                                        {
                                            solmeraPicpal.setiPicpalCompletedEpoch(lPicpalID, System.currentTimeMillis());

                                            iPicpalEngine.getPicpalImage(lPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {

                                                @Override
                                                public void onMediaDownloadComplete(final String aError,
                                                                                    final String aShareID, final String aSavedPath)
                                                {
                                                    if (aError != null) {
                                                        Logger.e("solmeraPicpalEngine", "Error: "  + aError);
                                                        Logger.d("solmeraPicpalEngine", "downloading intermediate collage");
                                                    } else {
                                                        if (aSavedPath != null) {
                                                            Logger.d("solmeraPicpalEngine", "Final image saved at path " + aSavedPath);
                                                            Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                                                            if (lFileResolution == null) {
                                                                Logger.d("solmeraPicpalEngine", "File does'n't exists after saving. Return ");
                                                            } else {
                                                                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
                                                                if (lPicpal != null)
                                                                {
                                                                    lPicpal.setmPath(aSavedPath);
                                                                    lPicpal.setmStatus("Done");
                                                                    lPicpal.setIsFinalPicpalDownloaded(true);
                                                                    lPicpal.setImageHeight(lFileResolution.y);
                                                                    lPicpal.setImageWidth(lFileResolution.x);
                                                                    lPicpal.save();
                                                                }
                                                                // Temp and preview files are deleted, and the huddle
                                                                // is removed from the map, even when no picpal
                                                                // record is found for aShareID.
                                                                iPicpalEngine.deleteTempFile(aShareID);
                                                                iPicpalEngine.deletePreviewImages(aShareID);

                                                                // The huddle engine is fetched lazily on first use
                                                                // and kept for later callbacks.
                                                                if (iHuddleEngine == null)
                                                                {
                                                                    iHuddleEngine = HuddleEngine.getInstance(iContext);
                                                                }
                                                                iHuddleEngine.removeHuddleFromMap(aShareID);

                                                                Logger.d("solmeraPicpalEngine", "CompletionInfo: completion in socketconnectionservice");

                                                                if(lPicpal == null)
                                                                {
                                                                    Logger.d("solmeraPicpalEngine", "CompletionInfo: lPicpal is null. Not showing notification");
                                                                }
                                                                else
                                                                {
                                                                    String lStatus = lPicpal.getmStatus();
                                                                    Logger.d("solmeraPicpalEngine", "CompletionInfo: lStatus: " +
                                                                            lStatus + " lPicpal.isCompletionNotified(): " + lPicpal.isCompletionNotified());
                                                                    if (lStatus != null && !(lStatus.equals("Done") && lPicpal.isCompletionNotified())) {
                                                                        Logger.d("solmeraPicpalEngine", "Showing notification for completion in shared image");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            Logger.d("solmeraPicpalEngine", "downloading all preview images");
                            iPicpalEngine.downloadAllPreviewImages(lPicpalID);
                        }
                    }
                }
                else
                {
                    // optLong returns 0 when the key is absent. Only a positive value overwrites
                    // the stored order-by epoch.
                    long lOrderByEpoch = aPicpalInfo.optLong(HuddleJSONInfo.KEY_ORDER_BY);
                    Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: lOrderByEpoch: " + lOrderByEpoch);
                    if (lOrderByEpoch > 0)
                    {
                        Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: saving lOrderByEpoch ");
                        solmeraPicpal.setPicpalOrderByEpoch(aPicpal.getmID(), lOrderByEpoch);
                    }

                    // The picpal is marked "ConvoDone" only once. The isConvoCompleted() check
                    // avoids saving again on every server update.
                    if (lIsPicpalInProgress == false && aPicpal.isConvoCompleted() == false)
                    {
                        Logger.d("solmeraPicpalEngine", "handlePreviewInfoFromServer: Setting Picpal as convo completed");
                        aPicpal.setmStatus("ConvoDone");
                        aPicpal.save();
                    }

                    String     lPreviewInfoStringFromDatabase = aPicpal.getUsersImageHashesList();
                    JSONObject lPreviewInfoInDatabaseObject ;

                    // With no stored hashes, an empty object is used, so every key from the server
                    // is treated as changed.
                    if (lPreviewInfoStringFromDatabase != null && !lPreviewInfoStringFromDatabase.isEmpty()) {
                        lPreviewInfoInDatabaseObject = new JSONObject(lPreviewInfoStringFromDatabase);
                    } else {
                        lPreviewInfoInDatabaseObject = new JSONObject();
                    }

                    Iterator<String> iter = lPreviewInfoFromServerObject.keys();
                    while (iter.hasNext())
                    {
                        String      key = iter.next();
                        String      lDatabaseValueForKey = lPreviewInfoInDatabaseObject.optString(key);
                        String      lServerValueForKey = lPreviewInfoFromServerObject.getString(key);

                        Logger.d("solmeraPicpalEngine", "enquirePicpal: key: " + key + " lDatabaseValueForKey: " + lDatabaseValueForKey + " lServerValueForKey: " + lServerValueForKey);

                        // optString returns an empty string for a key missing from the stored
                        // hashes. Any key the server has that the database lacks therefore counts
                        // as a mismatch and is downloaded.
                        if (lDatabaseValueForKey.equals(lServerValueForKey))
                        {
                            Logger.d("solmeraPicpalEngine", "enquirePicpal: DatabaseValue matches with server key. no need to download");
                        }
                        else
                        {
                            Logger.d("solmeraPicpalEngine", "Missmatch in preview SHA. Downloading new preview");
                            iPicpalEngine.downloadIntermediateImage(aPicpal.getmID(), key, new solmeraPicpalEngineCallbacks.OnPreviewListener() {

                                @Override
                                public void onPreviewAvailable(String aError, String aPicpalID, String aImageID, String aSavedPath, JSONObject aPreviewDetails) {

                                    solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

                                    if (lDownloadedPicpal == null) {
                                        Logger.e("solmeraPicpalEngine", " onPreviewAvailable: lDownloadedPicpal is null");
                                    } else {
                                        if (aError != null) {
                                            Logger.e("solmeraPicpalEngine", "onPreviewAvailable: onIntermediateCollageDownload: Error " + aError);
                                        } else {
                                            // Refresh and preview broadcasts are sent only when
                                            // the ID, image ID, path and details are all present.
                                            if (aPicpalID != null && aImageID != null && aSavedPath != null && aPreviewDetails != null) {
                                                Logger.d("solmeraPicpalEngine", " onPreviewAvailable: aPreviewDetails: " + aPreviewDetails.toString() + " aSavedPath: " + aSavedPath);

                                                solmeraBroadcastUtils.broadcastRefresFromDatabase(iContext, aPicpalID);
                                                solmeraBroadcastUtils.broadcastPreviewImage(iContext, aPicpalID, aPreviewDetails, false);
                                            } else {
                                                Logger.d("solmeraPicpalEngine", " onIntermediateCollageDownload: Either ID or saved path is null. Return");
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
            catch (JSONException lJSONException)
            {
                // A JSONException anywhere stops the rest of the handling. Keys not yet reached in
                // the hash loop are not compared, and no callback fires.
                lJSONException.printStackTrace();
            }
        }
    }

    /**
     * Fetches missed notifications and reports them through aListener, which may be null. On
     * success the listener gets the "iResult" array with a null error. On a request error it gets
     * that error with a null array. On a parse failure it gets "Exception" with a null array.
     */
    public void getMissedNotifications(final solmeraPicpalEngineCallbacks.OnMissedNotificationListener aListener)
    {
        Logger.d("solmeraPicpalEngine", "getMissedNotifications()++");

        iHttpEngine.getMissedNotifications(new solmeraHttpEngineCallbacks.OnMissedNotificationListener() {
            @Override
            public void onMissedNotificationAvailable(String aError, String aResponse) {

                if (aError != null)
                {
                    Logger.e("solmeraPicpalEngine", "onMissedNotificationAvailable(): aError: " + aError);
                    if (aListener != null) { aListener.onMissedNotificationAvailable(aError, null); }
                }
                else
                {
                    Logger.d("solmeraPicpalEngine", "Parsing notifications");
                    try {
                        JSONObject lResponseJSON = new JSONObject(aResponse);
                        // getJSONArray throws if "iResult" is absent or not an array. That failure
                        // is reported as "Exception".
                        JSONArray  lResultArray  = lResponseJSON.getJSONArray("iResult");
                        if (aListener != null) { aListener.onMissedNotificationAvailable(null, lResultArray); }
                    }
                    catch (JSONException lJSONException)
                    {
                        lJSONException.printStackTrace();
                        if (aListener != null) { aListener.onMissedNotificationAvailable("Exception", null); }
                    }

                    // The raw response is logged after the listener has been called, on both the
                    // success and parse-failure paths.
                    Logger.d("solmeraPicpalEngine", "onMissedNotificationAvailable: aResponse: " + aResponse);
                }
            }
        });

        Logger.d("solmeraPicpalEngine", "getMissedNotifications()--");
    }

    /**
     * Returns the HTTP status code read from the error, or -1 when the input is null or any
     * exception occurs while reading it.
     */
    private int extractVolleyErrorStatus(String aErrorString)
    {
        Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus()++");
        int lErrorStatus = -1;
        if (aErrorString == null)
        {
            Logger.e("solmeraPicpalEngine", "extractVolleyErrorStatus: aErrorString is null");
            Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus()--");
        }
        else
        {
            Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus: aErrorString: " + aErrorString);
            try
            {
                VolleyError lError = new VolleyError(aErrorString);

                // A missing network response throws here. The throw is caught below and leaves the
                // status at -1.
                lErrorStatus = lError.networkResponse.statusCode;
            }
            catch (Exception lException)
            {
                lException.printStackTrace();
                Logger.e("solmeraPicpalEngine", "extractVolleyErrorStatus: exception");
            }

            Logger.d("solmeraPicpalEngine", "extractVolleyErrorStatus()--");
        }

        return lErrorStatus;
    }

    /**
     * Returns true only when every invited user has a participant file, either plain or with text.
     * A null picpal, a null ID, missing members or an empty user list all give false. Synchronized
     * on this engine instance.
     */
    public synchronized boolean doesAllPreviewFileExists(solmeraPicpal aPicpal)
    {
        Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()++");
        boolean lAllPreviewFilesExist = false;

        if (aPicpal == null)
        {
            Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: aPicpal is either null");
            Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
        }
        else
        {
            String lPicpalID = aPicpal.getmID();
            String lCurrentMembersList = aPicpal.getCurrentMembersList();

            if (lPicpalID == null || lCurrentMembersList == null || lCurrentMembersList.isEmpty())
            {
                Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: iCurrentMembersList is either null or empty");
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
            }
            else
            {
                Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: iCurrentMembersList: " + lCurrentMembersList);
                ArrayList<String> lUsersIDList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lCurrentMembersList);
                if (lUsersIDList == null || lUsersIDList.isEmpty())
                {
                    Logger.e("solmeraPicpalEngine", "doesAllPreviewFileExists: lUsersIDList is either null or empty");
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                }
                else
                {
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists: Iterating through all userIDs for images");
                    for (String lUserID : lUsersIDList)
                    {
                        // Stops at the first user with neither file. For example, with three users
                        // where the second has no file, false is returned after checking two.
                        if (!(doesParticipantFileExists(lPicpalID, lUserID) || doesParticipantFileWithTextExist(lPicpalID, lUserID)))
                        {
                            return false;
                        }
                    }

                    // Reached only after every user has passed the check.
                    lAllPreviewFilesExist = true;
                    Logger.d("solmeraPicpalEngine", "doesAllPreviewFileExists()--");
                }
            }
        }

        return lAllPreviewFilesExist;
    }
}
