/*
 * Downloads collage images, saves each one as "<id>.jpg" through solmeraFileUtils, and reports the
 * result to an onCollageDownloadListener. downloadCollage goes through the base class's
 * downloadPicpalMedia, whose reply arrives in picpalMediaDownloadComplete, where the whole
 * response body is Base64-decoded. downloadSharedImage sends its own GET and takes the Base64
 * image from a field inside the JSON reply. Both paths set mMediaID before requesting and end in
 * storeToDisk, whose async write callback reports success with the saved path or failure with
 * ERROR_SAVING. mMediaID is shared instance state, so it is read when replies and writes complete
 * and names the most recently started download.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is used to download collage images from HTTP interface
 * and store them into Local disk.
 */
public class MediaDownloadEngine extends MediaDownloader {

    /**
     * Message sent to onCollageDownloadFailed when the file write reports failure or returns no
     * path.
     */
    public static final String ERROR_SAVING = "Error while saving image";
    private static final String TAG = "MediaEngine";
    /**
     * Assigned either directly or through registerForCollageDownloadListener; while it is null,
     * every outcome is only logged.
     */
    public onCollageDownloadListener mListener;
    /**
     * Hides the base class's mContext; the constructor sets both fields to the same context.
     */
    private Context mContext;

    public MediaDownloadEngine(Context aContext){
        // No view and no media id are passed in; the id is set later by each download call.
        // IMAGE_JPG is the one type that storeToDisk writes, so this choice is what lets saves
        // happen.
        super(aContext, null, null,
                MediaDownloader.SupportedDownloadMediaTypes.IMAGE_JPG);
        mContext = aContext;
    }

    @Override
    protected void picpalMediaDownloadComplete(String aError, String aResponse) {
        Logger.d(TAG, "picpalMediaDownloadComplete called");
        if (aResponse != null && !aResponse.isEmpty()) {

            Logger.d(TAG, "Received info is " + aResponse);
            try {
                byte[] imgdata = solmeraGenericUtils.decodeBase64String(aResponse);
                storeToDisk(imgdata);
            } catch (Exception e) {
                e.printStackTrace();
                if(mListener != null){
                    mListener.onCollageDownloadFailed(mMediaID, e.toString());
                }
            }
        }else{
            // Reached on the error path, where aError holds the Volley error text passed on to the
            // listener.
            Logger.e(TAG, "Error downloading PicpaFromHTTP");
            if(mListener != null){
                Logger.d(TAG, "Calling onDownloadFailed listener");
                mListener.onCollageDownloadFailed(mMediaID, aError);
            }
        }
    }

    /**
     * Delegates to the static model list; it has no connection to downloads made by this instance.
     */
    public List<solmeraPicpal> getMediaList(){
        return solmeraPicpal.getMediaList();
    }

    @Override
    protected void mediaDownloadComplete(byte[] data, String mediaId, String aJSONResponse) {

    }

    /**
     * Downloads image of a given collage id
     *
     * @param aHuddleID : Unique huddle id associated with the collage for download
     */
    public void downloadCollage(String aHuddleID) {
        // A null id is only logged; no request is made and the listener is not called.
        if (aHuddleID == null) {
            Logger.d(TAG, "aHuddleID is null. Cannot process. Returning");
        } else {
            Logger.d(TAG, "Downloading collage from HTTP server");
            // Set before the request so the later file name and callbacks carry this id.
            mMediaID = aHuddleID;
            downloadMedia(aHuddleID);
        }
    }
    @Override
    public void downloadMedia() {

    }

    /**
     * Writes only when mMediaType is IMAGE_JPG, and does nothing otherwise. The name is taken from
     * mMediaID at this moment; for example, id "h42" is saved as "h42.jpg".
     */
    private void storeToDisk(byte[] imageData) {

        if(mMediaType.equals(SupportedDownloadMediaTypes.IMAGE_JPG)) {
            Logger.d(TAG,"storing image");
            final String fileName = mMediaID + ".jpg";
            solmeraFileUtils.saveFileAsync(new solmeraFileUtils.FileWriteAsyncListener() {
                @Override
                public void onWriteComplete(boolean aSuccess, final String aSavedFilePath) {
                    // Success needs both the flag and a non-null path; if either is missing, the
                    // failure branch runs.
                    if (aSuccess && aSavedFilePath != null) {
                        Logger.d(TAG, "Collage saved successfully");
                        if (mListener != null) {
                            Logger.d(TAG, "calling onCollageDownloadSuccess listener");
                            mListener.onCollageDownloadSuccess(mMediaID, aSavedFilePath);
                        }
                    } else {
                        Logger.e(TAG, "Failed to save image");
                        if(mListener != null){
                            Logger.d(TAG, "Calling onDownloadFailed listener");
                            mListener.onCollageDownloadFailed(mMediaID, ERROR_SAVING);
                        }
                    }
                }
            }, mContext, imageData, fileName, false);
        }
    }

    /**
     * Overloads the no-argument downloadMedia. It re-checks for null and targets the collage URL
     * from FeedConfig.
     */
    private void downloadMedia(String aHuddleID) {
        if (aHuddleID == null) {
            Logger.d(TAG, "aHuddleID is null. Returning");
        } else {
            downloadPicpalMedia(FeedConfig.getCollageImageUrl(), aHuddleID);
        }
    }

    /**
     * Replaces any previously registered listener.
     */
    public void registerForCollageDownloadListener( onCollageDownloadListener aListener){
        mListener = aListener;
    }

    /**
     * Downloads a shared Picpal and stores it to disk
     * @param aSharedID : id of the shared item
     * @param aShareType : type of the share
     */
    public void downloadSharedImage(final String aSharedID, final String aShareType) {
        // If either argument is null, the call is logged and dropped without any listener
        // callback.
        if(null == aSharedID || null == aShareType){
            Logger.e(TAG,"Either aSharedID or aShareType is null. Cannot download");
        }else {
            Logger.d(TAG, "downloading shared wall with ID " + aSharedID);
            mMediaID = aSharedID;

            // Here the profile comes from the application object rather than from
            // solmeraGenericUtils.
            solmeraProfile lUserProfile =
                    ((PicpalApplication)mContext.getApplicationContext()).getProfileUser();
            solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
            RequestQueue lQueue = volley.getRequestQueue();

            // The id is appended directly after the share URL, and the remaining parameters are
            // joined with "&". Here user_id comes from getmUserID, whereas the base class sends
            // the phone number.
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    FeedConfig.getCollageImageLoadWallShareUrl() + aSharedID
                            + "&access_token="
                            + lUserProfile.getAccessToken()
                            + "&refresh_token="
                            + lUserProfile.getRefreshToken()
                            + "&user_id="
                            + lUserProfile.getmUserID()
                            + "&share_type="
                            + aShareType,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Logger.d(TAG, "onResponse called");
                            if (response != null) {
                                Logger.d(TAG, "response value is " + response);
                            }
                            try {
                                JSONObject lResponseObject = new JSONObject(response);                 // The main JSON Object
                                // getJSONObject and getString throw when a key is missing. That is
                                // caught, logged and reported to the listener.
                                JSONObject lResultObject = lResponseObject.getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
                                String lImageData = lResultObject.getString(HuddleJSONInfo.KEY_SERVER_MEDIA);
                                byte[] imgdata = solmeraGenericUtils.decodeBase64String(lImageData);
                                storeToDisk(imgdata);
                            } catch (JSONException e) {
                                Logger.e(TAG, "JSONException while parsing");
                                e.printStackTrace();
                                if (mListener != null) {
                                    mListener.onCollageDownloadFailed(mMediaID, e.toString());
                                }
                            }catch (Exception e) {
                                Logger.e(TAG, "Exception while parsing");
                                e.printStackTrace();
                                if (mListener != null) {
                                    mListener.onCollageDownloadFailed(mMediaID, e.toString());
                                }
                            }
                        }
                    }, createMyReqErrorListener());
            // The logged URL stops at the id, so the token parameters never appear in the log.
            Logger.d(TAG, "Requesting shared image from url "
                    + FeedConfig.getCollageImageLoadWallShareUrl() + aSharedID);
            lQueue.add(myReq);
        }
    }

    /**
     * Errors on shared downloads are logged and reported through onCollageDownloadFailed.
     */
    public Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, error.toString());
                Logger.d(TAG, "Response with Error");
                if (mListener != null) {
                    // mMediaID is read when the error arrives, so it names the most recent
                    // download started on this instance.
                    mListener.onCollageDownloadFailed(mMediaID, error.toString());
                }
            }
        };
    }

    /**
     * Both callbacks receive mMediaID as their first argument. The failure message is exception
     * text, Volley error text, ERROR_SAVING or the aError value passed in.
     */
    public interface onCollageDownloadListener{
        void onCollageDownloadSuccess(String aUniqueCollageID, String aSavedCollagePath);
        void onCollageDownloadFailed(String aUniqueCollagePath, String aErrMessage);
    }
}
