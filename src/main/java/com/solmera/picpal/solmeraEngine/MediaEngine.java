/*
 * Downloads a collage after a delay, in milliseconds, taken from the schedule_collage_download
 * integer resource. A one-shot Timer calls downloadPicpalMedia on the timer's thread, and the base
 * class returns the body to picpalMediaDownloadComplete. That method Base64-decodes the whole body
 * and writes "<id>.jpg" asynchronously. After a successful write, the path and a "Done" status are
 * saved through solmeraPicpal and a collage-download broadcast is sent. Failures are only logged,
 * and mMediaID is shared state that is read when replies and writes complete.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.os.Handler;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class downloads collage images after a scheduled delay,
 * stores them on disk and updates the collage record
 */

public class MediaEngine extends MediaDownloader {

    private static final String TAG = "MediaEngine";
    /**
     * Hides the base class's mContext; the constructor sets both fields to the same context.
     */
    private Context mContext;

    public MediaEngine(Context aContext){
        super(aContext, null, null,
                MediaDownloader.SupportedDownloadMediaTypes.IMAGE_JPG);
        mContext = aContext;
    }

    @Override
    protected void picpalMediaDownloadComplete(String aError, String aJSONResponse) {
        Logger.d(TAG, "picpalMediaDownloadComplete called");
        if (aJSONResponse != null && !aJSONResponse.isEmpty()) {

            Logger.d(TAG, "Received info is " + aJSONResponse);
            try {
                byte[] imgdata = solmeraGenericUtils.decodeBase64String(aJSONResponse);
                storeToDisk(imgdata);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to the static model list; it does not depend on this instance.
     */
    public List<solmeraPicpal> getMediaList(){
        return solmeraPicpal.getMediaList();
    }

    @Override
    protected void mediaDownloadComplete(byte[] data, String mediaId, String aJSONResponse) {

    }

    /**
     * Schedules the collage download
     * @param aHuddleID : Unique huddle id associated with the collage
     *                  for which the download has to be scheduled
     */
    public void scheduleDownload(String aHuddleID) {
        if(aHuddleID == null){
            Logger.d(TAG, "aHuddleID is null. Cannot process. Returning");
        }else {
            Logger.d(TAG, "Scheduling to download collage from server after "
                    + mContext.getResources().getInteger(R.integer.schedule_collage_download)
                    + "miliseconds");
            // Set when the download is scheduled, before the timer fires. A later scheduleDownload
            // replaces it before an earlier reply is saved.
            mMediaID = aHuddleID;
            scheduleTimer(aHuddleID);
        }
    }

    @Override
    public void downloadMedia() {

    }

    /**
     * Sends the same request as the timer task, but at once.
     */
    private void downloadNow(String aHuddleID) {
        if(aHuddleID == null){
            Logger.e(TAG, "aHuddleID is null. Returning");
        }else {
            Logger.d(TAG, "Downloading collage image");
            downloadPicpalMedia(FeedConfig.getCollageImageUrl(), aHuddleID);
        }
    }

    private void storeMedia(IndividualHuddleEngine aHuddle, byte[] imageData) {

        if(mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_JPG)) {
            storeToDisk(imageData);
        }
    }

    private void storeToDisk(byte[] imageData) {

        if(mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_JPG)) {
            Logger.d(TAG,"storing image");
            // The name is read from mMediaID now; for example, id "h7" is saved as "h7.jpg".
            final String fileName = mMediaID + ".jpg";
            solmeraFileUtils.saveFileAsync(new solmeraFileUtils.FileWriteAsyncListener() {
                @Override
                public void onWriteComplete(boolean aSuccess, final String aSavedFilePath) {
                    if (aSuccess && aSavedFilePath != null) {
                        Logger.d(TAG, "Saved to disk successfully at path " + aSavedFilePath);
                        // A Handler created without arguments binds to the Looper of the thread
                        // running this callback, so the record update runs on that thread after
                        // onWriteComplete returns.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, "Updating imagepath in database");
                                // The path and the "Done" status are stored before the broadcast
                                // is sent, so both are already saved when it goes out.
                                solmeraPicpal.saveCollageImage(mMediaID, aSavedFilePath);
                                solmeraPicpal.updateCollageStatus(mMediaID, "Done");
                                solmeraBroadcastUtils.broadcastCollageDownloadMessage(mContext,mMediaID, aSavedFilePath, null);
                            }
                        });
                    }else{
                        Logger.e(TAG, "Failed to save image");
                    }
                }
            }, mContext, imageData, fileName , false);
        }
    }

    /**
     * Each call creates its own Timer and thread. With a resource value of 5000, for example, the
     * request goes out about five seconds later.
     */
    private void scheduleTimer(final String aHuddleID) {
        final Timer downloadTimer = new Timer();

        TimerTask downloadTimerTask = new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG,"Downloading image from server");
                downloadPicpalMedia(FeedConfig.getCollageImageUrl(), aHuddleID);
                // Cancelling inside the task lets the current run finish, then stops this Timer so
                // its thread can end.
                downloadTimer.cancel();
            }
        };

        downloadTimer.schedule(downloadTimerTask,
                mContext.getResources().getInteger(R.integer.schedule_collage_download));
    }
}
