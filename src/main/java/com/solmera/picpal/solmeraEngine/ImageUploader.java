/*
 * Reads image bytes, either from a file or by compressing a Bitmap to PNG, then Base64-encodes
 * them and POSTs them to the photo upload URL through the Volley queue. The payload travels as a
 * JSON string in the "query" form field, alongside the profile's tokens and phone number. The
 * success listener pulls iResult.iImageID out of the reply and passes it to the registered
 * serverResponseListener. Network errors and unparsable replies call onFailure instead. The
 * isProfile flag is fixed at construction and only decides the iFormat label that is sent.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class uploads an image (from a file or a bitmap) to the server
 * as a Base64 encoded payload and reports the resulting image id.
 */
public class ImageUploader {

    private static final String TAG = "ImageUploader";
    Context    mContext;
    /**
     * Read when a reply arrives, not when the upload starts; while it is null, outcomes are only
     * logged or dropped.
     */
    serverResponseListener mListener;
    /**
     * Only selects the iFormat value ("png" or "jpg") in the JSON; it has no effect on how the
     * bytes are produced or encoded.
     */
    boolean isProfile;

    public ImageUploader(Context aContext, boolean isProfile){
        mContext = aContext;
        this.isProfile = isProfile;
    }

    /**
     * Reads the file into one array sized by File.length() and hands it to uploadToServer. A
     * missing or unreadable file only prints a stack trace, sends nothing and never notifies the
     * listener.
     */
    public void uploadImage(File aFile){
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(aFile);
            try {
                byte fileContent[] = new byte[(int)aFile.length()];
                fin.read(fileContent);
                uploadToServer(fileContent);
            } finally {
                // The finally block closes the stream whether reading or queuing the request
                // succeeded or threw.
                fin.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void uploadProfileImage(Bitmap aImageBitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 90 here.
        aImageBitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        uploadToServer(imageBytes);
    }

    /**
     * Queues one POST and returns at once; the outcome reaches mListener later through the two
     * listeners built below. The profile object fetched here is captured by the request, and its
     * tokens are read when Volley asks for the parameters.
     */
    private void uploadToServer(final byte[] imageBytes){
        solmeraProfile mProfile = solmeraGenericUtils.getUserProfile(mContext);
        // Flag 0 is Base64.DEFAULT, which wraps the output into lines. The length taken next is
        // therefore of the encoded text, line breaks included; for example, 300 bytes give 400
        // Base64 characters before any line breaks.
        String img_str = Base64.encodeToString(imageBytes, 0);
        String lUpImg = img_str;
        final int mImageLength = img_str.length();
        System.out.println("Length of base 64"+mImageLength);

        final String lMobile = mProfile.getPhoneNumber();
        // Both values come from getPhoneNumber, so the mobile and user_id fields carry the same
        // value.
        final String lUserID = mProfile.getPhoneNumber();
        // Create a request queue

        RequestQueue lQueue = solmeraVolleySingleton.getInstance(mContext).getRequestQueue();

        Logger.d("Compose", "Just forming a request");
        StringRequest myReq = new StringRequest(Request.Method.POST,
                FeedConfig.getPhotoUploadUrl(), createMyReqSuccessListener(), createMyReqErrorListener()){
            /** Passing the POST parameters */
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject jObj = new JSONObject();

                try {
                    // iLength is the encoded string length, not the raw byte count. A
                    // JSONException is only printed, and whatever keys were already put are still
                    // sent.
                    jObj.put("iLength", (int)mImageLength);
                    if (isProfile) {
                        jObj.put("iFormat", "png");
                    }else{
                        jObj.put("iFormat", "jpg");
                    }
                    jObj.put("iData", lUpImg);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                Logger.d("Json String", jObj.toString());
                if (jObj.toString() != null) {
                    params.put("query", jObj.toString());
                }

                if (mProfile.getAccessToken() != null){
                    params.put("access_token", mProfile.getAccessToken());
                }

                if (mProfile.getRefreshToken() != null){
                    params.put("refresh_token", mProfile.getRefreshToken());
                }
                if ( lMobile != null){
                    params.put("mobile", lMobile);
                }
                if (lUserID != null){
                    params.put("user_id", lUserID);
                }

                return params;
            }
        };

        Logger.d("Compose", "Adding the request to Verifyqueue");

        // Each attempt waits 20000 ms before timing out. Volley's default retry count and backoff
        // multiplier apply, and every retry re-sends the whole payload.
        myReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                       DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                       DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        lQueue.add(myReq);
    }

    private Response.Listener<String> createMyReqSuccessListener(){
        // Runs for any successful HTTP status, so the server's verdict is read only from the body.
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d("Response", response.toString());
                try {
                    Logger.d(TAG, "Response with No Error");
                    // onSuccess fires only when the reply has an iResult object. A missing iResult
                    // produces no callback; malformed JSON reports onFailure. optString yields an
                    // empty id when iImageID is absent.
                    JSONObject jObj = new JSONObject(response);                 // The main JSON Object
                    JSONObject iResult = jObj.optJSONObject("iResult");         // The Inner JSON Object
                    if (iResult != null) {
                        String iImageID = iResult.optString("iImageID");
                        if(mListener != null)
                            mListener.onSuccess(iImageID);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    if(mListener != null)
                        mListener.onFailure();
                }
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener(){
        // Receives Volley failures such as timeouts after the retries or error statuses. The
        // listener gets onFailure with no detail, and the error text is only logged.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(mListener != null){
                    Logger.d(TAG, "Listener is called");
                        mListener.onFailure();
                }
                Logger.d("Error.Response", error.toString());
                Logger.d("Compose", "Response with Error");
            }
        };
    }
    /**
     * Replaces any earlier listener. Whichever listener is set when a reply arrives is the one
     * notified.
     */
    public void setListener(serverResponseListener mListener) {
        this.mListener = mListener;
    }

    /**
     * onSuccess receives the server's image id, which can be an empty string; onFailure carries no
     * reason.
     */
    public interface serverResponseListener{
        void onSuccess(String message);
        void onFailure();
    }
 }
