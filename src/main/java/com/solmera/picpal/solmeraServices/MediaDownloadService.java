/*
 * Downloads collages for a list of media IDs handed in by an intent and reports each outcome to
 * the ResultReceiver that came with that intent. onHandleIntent records every ID as not
 * downloaded, then starts one Timer per ID that retries the download every 5 seconds. The engine's
 * success callback flips the ID's flag, so the next tick cancels that timer; an ID still unset
 * after ten attempts is reported as an error. The flag map and the receiver map are both guarded
 * by locking on the flag map, because timer threads, callbacks and the worker thread all touch
 * them.
 */
package com.solmera.picpal.solmeraServices;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.MediaDownloadEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service to download media collages
 */
public class MediaDownloadService extends IntentService implements MediaDownloadEngine.onCollageDownloadListener {

    private static final String TAG = "MediaDownloadService";
    /**
     * IDs from the most recent intent; downloadIncompleteCollages walks this list, not the map.
     */
    private ArrayList<String> mIncompletedHuddleList;
    /**
     * Media ID to downloaded flag, false until a success callback; also the lock object for both
     * maps.
     */
    private HashMap<String, Boolean> mIncompletedHuddleHashMap = new HashMap<>();
    /**
     * Media ID to the receiver of the intent that listed it, so results reach the right caller
     * even after mReceiver is replaced by a later intent.
     */
    private final HashMap<String, ResultReceiver> mMediaReceivers = new HashMap<>();
    /**
     * Used as both the first delay and the period, in milliseconds.
     */
    private static int DOWNLOAD_MEDIA_DELAY = 5000;
    private ResultReceiver mReceiver;
    /**
     * Result codes passed to ResultReceiver.send, with the media ID in the bundle.
     */
    public static final int DOWNLOAD_FINISH = 1;
    public static final int DOWNLOAD_ERROR = 2;

    public MediaDownloadService() {
        // IntentService uses this name for its worker thread.
        super(MediaDownloadService.class.getName());
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate is called");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy is called");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "Simple");
        Logger.d(TAG, "onHandleIntent called");

        // Save the Receiver into a variable
        mReceiver = intent.getParcelableExtra("receiver");

        // Get the incompleted huddles list
        mIncompletedHuddleList = intent.getStringArrayListExtra("incompletedList");
        if (mIncompletedHuddleList != null) {
            // Convert ArrayList into HashMap
            Logger.d(TAG, "Received mediaIDs list to download is " + mIncompletedHuddleList.toString());
            // Loading must come first: the download loop and the timers read each ID's flag and
            // unbox it.
            loadIncompletedHuddles(mIncompletedHuddleList);
            downloadIncompleteCollages();
        }

    }

    /**
     * @param aMediaID
     * Starts a timer that periodically tries to download the collage for the media ID,
     * giving up after 10 attempts
     */
    private void startDownloadTimer(final String aMediaID) {

        if (aMediaID == null) {
            Logger.e(TAG, "aMediaID is null. Returning");
            return;
        }

        Logger.d(TAG, "Starting download timer for mediaID " + aMediaID);

        final Timer downloadTimer = new Timer();
        TimerTask timer = new TimerTask() {

            // Per-task counter, so each media ID gets its own ten attempts.
            byte count = 0;

            @Override
            public void run() {
                Logger.d(TAG, "Downloading image from HTTP server");
                boolean isCollageDownloaded;
                synchronized (mIncompletedHuddleHashMap) {
                    isCollageDownloaded = mIncompletedHuddleHashMap.get(aMediaID);
                }
                // After the tenth attempt (at about 50 s), the next tick (at about 55 s) cancels
                // and reports failure unless the collage was downloaded.
                if (count == 10 && !isCollageDownloaded) {
                    Logger.e(TAG, "count is 10. Cancelling timer");
                    downloadTimer.cancel();
                    sendFailureMessage(aMediaID);
                } else if (isCollageDownloaded) {
                    Logger.d(TAG, "Collage is already downloaded or attemp is 10 for mediaID " + aMediaID + ". Cancelling Timer");
                    downloadTimer.cancel();
                } else {
                    Logger.d(TAG, "Collage is not downloaded. Downloading from server");
                    // A fresh engine per attempt, registered with this service so success lands in
                    // onCollageDownloadSuccess.
                    MediaDownloadEngine engine = new MediaDownloadEngine(MediaDownloadService.this.getBaseContext());
                    engine.registerForCollageDownloadListener(MediaDownloadService.this);
                    engine.downloadCollage(aMediaID);
                    count++;
                }
            }
        };
        // First attempt 5 s after start, then every 5 s; each ID runs on its own Timer thread.
        downloadTimer.schedule(timer, DOWNLOAD_MEDIA_DELAY, DOWNLOAD_MEDIA_DELAY);
    }

    /**
     * @param list
     * Load incomplete huddles
     */
    private void loadIncompletedHuddles(ArrayList<String> list) {
        Logger.d(TAG, "Loading incomplete HuddleIDs into hashmap");
        synchronized (mIncompletedHuddleHashMap) {
            for (String mediaID : list) {
                // Repeating an ID resets it to not downloaded and points it at the newest
                // receiver.
                mIncompletedHuddleHashMap.put(mediaID, false);
                mMediaReceivers.put(mediaID, mReceiver);
            }

            Logger.d(TAG, "mIncompleteHuddleHashMap is " + mIncompletedHuddleHashMap.toString());
        }
    }

    /**
     * Starts download timers for the collages that are not downloaded yet
     */
    private void downloadIncompleteCollages() {
        Logger.d(TAG, "Downloading incomplete huddles from server");
        // An empty list starts no timers and sends no result.
        if (mIncompletedHuddleList.isEmpty()) {
            Logger.d(TAG, "ArrayList is empty. Cannot proceed to download");
        } else {
            for (int i = 0; i < mIncompletedHuddleList.size(); i++) {
                String mediaID = mIncompletedHuddleList.get(i);
                boolean isDownloadComplete;
                synchronized (mIncompletedHuddleHashMap) {
                    isDownloadComplete = mIncompletedHuddleHashMap.get(mediaID);
                }
                // Only IDs still marked false get a timer; a duplicate ID in the list gets one
                // timer per occurrence while it stays false.
                if (!isDownloadComplete) {
                    // start the download timer
                    startDownloadTimer(mediaID);
                }
            }
        }
    }

    /**
     * A saved collage stops its timer and is reported; a failed attempt waits for the next tick.
     */
    @Override
    public void onCollageDownloadSuccess(String aMediaID, String aSavedCollagePath) {
        synchronized (mIncompletedHuddleHashMap) {
            // Setting the flag is what stops the retries: that ID's next tick takes the cancel
            // branch.
            mIncompletedHuddleHashMap.put(aMediaID, true);
        }
        sendSuccessMessage(aMediaID, aSavedCollagePath);
    }

    @Override
    public void onCollageDownloadFailed(String aMediaID, String aErrMessage) {
        Logger.e(TAG, "Collage download failed for mediaID " + aMediaID + ": " + aErrMessage);
    }

    private void sendSuccessMessage(String aMediaID, String aSavedImagePath) {

        Logger.d(TAG, "sendSuccessMessage called");
        // The path is stored and sent, so a missing one sends nothing.
        if (aMediaID == null || aSavedImagePath == null) {
            Logger.e(TAG, "Either aMediaID or aSavedImagePath is null. Cannot send result. Returning");
            return;
        }

        ResultReceiver receiver;
        synchronized (mIncompletedHuddleHashMap) {
            // With no receiver registered for the ID, the image is neither recorded nor reported.
            receiver = mMediaReceivers.get(aMediaID);
        }
        if (receiver != null) {
            Logger.d(TAG, "Sending success result");
            // Recorded in the model before the caller is notified.
            solmeraPicpal.saveCollageImage(aMediaID, aSavedImagePath);
            Bundle infoBundle = new Bundle();
            infoBundle.putString("mediaID", aMediaID);
            infoBundle.putString("imagePath", aSavedImagePath);
            receiver.send(DOWNLOAD_FINISH, infoBundle);
        }
    }

    private void sendFailureMessage(String aMediaID) {

        Logger.d(TAG, "sendFailureMessage is called");
        if (aMediaID == null) {
            Logger.e(TAG, "aMediaID is null. Cannot send result. Returning");
            return;
        }

        ResultReceiver receiver;
        synchronized (mIncompletedHuddleHashMap) {
            receiver = mMediaReceivers.get(aMediaID);
        }
        if (receiver != null) {
            Logger.d(TAG, "Sending failed result");
            Bundle infoBundle = new Bundle();
            infoBundle.putString("mediaID", aMediaID);
            // The error bundle carries only the media ID, not a path or message.
            receiver.send(DOWNLOAD_ERROR, infoBundle);
            solmeraPicpal.updateCollageStatus(aMediaID, "Error");
        }
    }
}
