/*
 * Abstract base class that sends authenticated GET requests through Volley for two kinds of media.
 * mediaDownload fetches an image by mMediaID, expects JSON holding iResult.image in Base64, and
 * passes the decoded bytes to mediaDownloadComplete. downloadPicpalMedia fetches by huddle id and
 * passes the raw response string to picpalMediaDownloadComplete, leaving decoding to the subclass.
 * Both build the URL from the stored profile's tokens and phone number and record it in mUri.
 * mIsRequestForPicpal is set by whichever download started last and is read by mediaDownload's
 * listener when its reply arrives, which decides where that reply goes.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.customview.MediaDisplayView;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import org.json.JSONObject;

/**
 * Base class for downloading images from HTTP interface;
 * subclasses handle the downloaded data
 */
public abstract class MediaDownloader {

    private static final String TAG = "MediaDownloader";
    /**
     * Optional target view; displayImage does nothing while it is null.
     */
    protected MediaDisplayView mView;
    protected Context mContext;
    /**
     * Holds the full URL of the most recent request, tokens included.
     */
    protected String mUri;
    /**
     * Sent as image_id by mediaDownload and passed back in callbacks; subclasses overwrite it for
     * each download.
     */
    protected String mMediaID;
    protected SupportedDownloadMediaTypes mMediaType;
    /**
     * Selects the branch in createResponseListener. It is true after downloadPicpalMedia and false
     * after mediaDownload.
     */
    private boolean mIsRequestForPicpal = false;

    public MediaDownloader(Context  aContext,
                           MediaDisplayView aView,
                           String aMediaID,
                           SupportedDownloadMediaTypes aMediaType){
        mContext = aContext;
        mView = aView;
        mMediaID = aMediaID;
        mMediaType = aMediaType;
    }

    /**
     * Contract: called with (null, body) for a non-empty success body, and with (error text, null)
     * on a Volley error.
     */
    protected abstract void picpalMediaDownloadComplete(String aError, String aJSONResponse);

    protected void displayImage(String aFilePath){
        if(mView != null){
            mView.RenderThumbnail(aFilePath);
        }
    }
    /**
     * Downloads the image from HTTP server via Volley library.
     * @param aMediaUrl : base url of the media to download
     */
    protected void mediaDownload(String aMediaUrl){
        mIsRequestForPicpal = false;    // This is not a request for Picpal . It is for user image
        solmeraProfile profile = solmeraGenericUtils.getUserProfile(mContext);
        String lUrl = aMediaUrl + "?access_token=" + profile.getAccessToken()
                + "&refresh_token="+profile.getRefreshToken()+"&user_id="+ profile.getPhoneNumber()
                + "&image_id="+ mMediaID;

        mUri = lUrl;

        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
        RequestQueue lQue = volley.getRequestQueue();
        StringRequest lReq = new StringRequest(Request.Method.GET, lUrl, createResponseListener(), createErrorListener());
        lQue.add(lReq);
    }


    /**
     * Errors from mediaDownload are logged and reported to the subclass with null data.
     */
    private Response.ErrorListener createErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("ImageDownload", error.toString());
                mediaDownloadComplete(null, mMediaID, null);
            }
        };
    }

    private Response.Listener<String> createResponseListener(){
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String aJsonString) {
                Logger.d(TAG, "Sucess Response received for media download");
                // The flag is read when the reply arrives, so a downloadPicpalMedia call made in
                // between sends this reply down the else branch.
                if(!mIsRequestForPicpal) {
                    if (aJsonString != null)
                        Logger.d(TAG, "Response from server for user image is " + aJsonString);
                    try {
                        JSONObject jObj = new JSONObject(aJsonString);                 // The main JSON Object
                        JSONObject iResult = jObj.optJSONObject("iResult");         // The Inner JSON Object
                        if (iResult != null) {
                            // optString returns an empty string rather than null when "image" is
                            // absent, so such a reply still reaches the decode step.
                            String data = iResult.optString("image");

                            if (data != null) {
                                byte[] imgdata = solmeraGenericUtils.decodeBase64String(data);
                                mediaDownloadComplete(imgdata, mMediaID, aJsonString);
                            }
                        }
                    } catch (Exception e) {
                    e.printStackTrace();
                    }
                }else{
                    if(aJsonString != null){
                        Logger.d(TAG, "Success with response " + aJsonString);
                        // Passes the raw body on without the empty-string check that
                        // downloadResponseListener applies.
                        picpalMediaDownloadComplete(null, aJsonString);
                    }
                }
            }
        };
    }

    protected void downloadPicpalMedia(String aMediaUrl, String aHuddleID){
        // The flag is set before the null check, so even a call that is rejected still switches
        // how a pending mediaDownload reply is routed.
        mIsRequestForPicpal = true; // Indicates that the request is for Picpal

        solmeraProfile profile = solmeraGenericUtils.getUserProfile(mContext);

        if(aHuddleID == null){
            Logger.e(TAG, "aHuddleID is null. Returning");
        }else {
            // The huddle id is appended directly after the base URL, followed by the query string
            // and the app version from FeedConfig.
            String lUrl = aMediaUrl + aHuddleID + "?access_token=" + profile.getAccessToken()
                    + "&refresh_token=" + profile.getRefreshToken() + "&user_id=" + profile.getPhoneNumber()
                    + "&version=" + FeedConfig.getVersionNumber(mContext);

            mUri = lUrl;

            solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
            StringRequest lReq = new StringRequest(Request.Method.GET, lUrl,
                    downloadResponseListener(), downloadErrorListener());
            volley.getRequestQueue().add(lReq);
            // The log omits the token parameters.
            Logger.d(TAG, "Requesting image from url " + aMediaUrl + aHuddleID);
        }
    }

    private Response.ErrorListener downloadErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "Error occured while retrieving Picpal " + error.toString());
                // The response is passed as null, which subclasses treat as the failure case.
                picpalMediaDownloadComplete(error.toString(), null);
            }
        };
    }

    private Response.Listener<String> downloadResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String aJsonString) {
                // Null or empty bodies are dropped without calling the subclass, so it hears
                // nothing about them.
                if(aJsonString != null ){
                    Logger.d(TAG, "Success response is not null ");
                    if(aJsonString.isEmpty()){
                        Logger.e(TAG, "response is empty. Returing");
                    }else{
                        picpalMediaDownloadComplete(null, aJsonString);
                    }
                }
            }
        };
    }

    /**
     * data is null when the Volley request fails, and aJSONResponse is then null as well.
     */
    protected abstract void mediaDownloadComplete(byte[] data, String aMediaId, String aJSONResponse);

    public abstract void downloadMedia();

    /**
     * The subclasses shown here pass only IMAGE_JPG.
     */
    public enum SupportedDownloadMediaTypes{IMAGE_PNG, IMAGE_JPG};
}
