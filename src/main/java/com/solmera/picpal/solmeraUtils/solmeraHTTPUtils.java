/*
 * Sends form-encoded requests through a shared Volley queue and reports each reply to one of two
 * listeners. setData stores the URL, HTTP method and an optional single payload on the shared
 * instance, and sendInfoToServer queues the request. When Volley builds the request body,
 * getParams adds the access token, refresh token and user id from the application's profile. The
 * no-argument send reports to the onServerResponse listener, and the HashMap send reports to the
 * onGenericServerReponse listener. Two static helpers turn a Volley error into a coarse type or an
 * HTTP status.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import java.util.HashMap;
import java.util.Map;

public class solmeraHTTPUtils {

    /**
     * Only one listener of each kind is held, and registering again replaces it. The listener is
     * read when Volley delivers the reply, not when the request is sent, so replacing it while a
     * request is pending sends that reply to the new listener.
     */
    private onServerResponse iResponse;
    private onGenericServerReponse iGenericResponse;
    private String iURL;
    private String iPayload;
    private String iRequestType;
    private int iRequestMethod;
    private solmeraProfile iUserProfile;
    private Context iContext;
    /**
     * URL, method and payload live on this shared instance. A caller's setData and send must
     * therefore run before another caller's setData, or the second caller's values are sent.
     */
    private static solmeraHTTPUtils iHTTPUtils;

    private static final String  TAG = "solmeraHTTPEngine";

    public static final String  QUERY_TYPE_GET_REGISTER_USERS = "query";
    public static final String  QUERY_TYPE_INVITE_PICPAL_FRIEND = "friend_name";
    public static final String  QUERY_TYPE_INVITE_FACEBOOK_FRIEND = "friend_id";
    public static final String QUERY_TYPE_ADD_PICPAL_USER = "friend_name";
    public static final String QUERY_TYPE_INVITE_MODE = "mode";
    public static final String QUERY_TYPE_INVITE_MODE_AUTO = "auto";
    public static final String QUERY_LAST_SYNC = "last_sync";

    public static final String ERROR_RESPONSE_TYPE_TIMEOUT = "TIMEOUT";
    public static final String ERROR_RESPONSE_TYPE_UNKNOWN_HOST = "UNKNOWN_HOST";

    /**
     * Only the Context given on the first call is kept. Contexts passed on later calls are
     * ignored.
     */
    public static solmeraHTTPUtils getInstance(Context aContext) {
        if (iHTTPUtils == null) {
            iHTTPUtils = new solmeraHTTPUtils(aContext);
        }
        return iHTTPUtils;
    }

    public solmeraHTTPUtils(Context aContext) {
        iContext = aContext;
        // The cast throws ClassCastException unless the application object is a PicpalApplication.
        // The profile reference is read once here, so every request from this instance reads
        // tokens from that same object.
        PicpalApplication application = (PicpalApplication)aContext.getApplicationContext();
        iUserProfile = application.getProfileUser();
    }

    public void setData(int aRequestMethod, String aURL, String aRequestType, String aPayload) {
        iURL = aURL;
        iPayload = aPayload;
        iRequestMethod = aRequestMethod;
        iRequestType = aRequestType;
    }

    /**
     * This overload leaves iPayload and iRequestType as an earlier four-argument call left them,
     * so the no-argument sendInfoToServer still sends that old payload.
     */
    public void setData(int aRequestMethod, String aURL) {
        iURL = aURL;
        iRequestMethod = aRequestMethod;
    }

    public void registerForListener (onServerResponse aServerResponse) {
        iResponse = aServerResponse;
    }

    public void registerForGenericListener (onGenericServerReponse aGenericServerResponse) {
        Logger.d(TAG, "registerForGenericListener callled");
        iGenericResponse = aGenericServerResponse;
    }

    public void sendInfoToServer() {

        // When the URL is null or empty, nothing is queued and neither listener is called, so a
        // caller waiting for a callback gets none.
        if ((iURL == null) || iURL.isEmpty()) {
            Logger.e(TAG, "iURL is either null or empty. Return");
            return;
        }

        Logger.d(TAG, "Sending info to server");

        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(iContext);
        RequestQueue lQueue = volley.getRequestQueue();

        final String lPayload = iPayload;
        final String lRequestType = iRequestType;

        StringRequest myReq = new StringRequest(iRequestMethod, iURL, createMyReqSuccessListener(),
                createMyReqErrorListener()){
            // Volley calls this when it builds the body, after the request has been queued. The
            // payload and request type are copied when sendInfoToServer runs. Volley puts these
            // params in the body for methods such as POST.
            public Map<String, String> getParams() throws AuthFailureError {
                Logger.d(TAG, "getParams called");
                Map<String, String>  params = new HashMap<String, String>();
                // With no profile, the map stays empty and the request is still sent, carrying
                // neither the payload nor any tokens.
                if (iUserProfile == null)  {
                    Logger.e(TAG, "iUserProfile is null");
                } else {
                    if (lPayload != null) {
                        Logger.d(TAG, "iPayload is not null. payload is " + lPayload);
                        // The request type becomes the form key and the payload its value. For
                        // example, type QUERY_TYPE_GET_REGISTER_USERS with payload "ann" gives
                        // {query=ann}. The token and user id puts come later, so they replace a
                        // payload whose key matches theirs.
                        params.put(lRequestType, lPayload);
                    }
                    if (iUserProfile.getAccessToken() != null) {
                        params.put("access_token", iUserProfile.getAccessToken());
                    }
                    if (iUserProfile.getRefreshToken() != null) {
                        params.put("refresh_token", iUserProfile.getRefreshToken());
                    }
                    if (iUserProfile.getmUserID() != null) {
                        params.put("user_id", iUserProfile.getmUserID());
                    }
                    // Only the keys are logged so the tokens stay out of the log
                    Logger.d(TAG, "My param format is " + params.keySet().toString());
                }
                return params;
            };
        };

        Logger.d(TAG, "My request format is " + myReq.toString());
        lQueue.add(myReq);
    }

    public Response.Listener<String> createMyReqSuccessListener() {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // On success the body goes to the onServerResponse listener, with a null error
                // string.
                Logger.d(TAG, response.toString());
                if (iResponse != null) {
                    iResponse.onResponse(null, response);
                }
            }
        };
    }


    public Response.ErrorListener createMyReqErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                Logger.d(TAG, error.toString());
                Logger.d(TAG, "Response with Error");

                if (iResponse != null) {
                    // The error string is the VolleyError's toString(), which is the form
                    // getErrorType expects. The response argument is null.
                    iResponse.onResponse(error.toString(), null);
                }
            }
        };
    }

    public void sendInfoToServer(final HashMap<String,String> aParams) {

        if ((iURL == null) || iURL.isEmpty()) {
            Logger.e(TAG, "iURL is either null or empty. Return");
            return;
        }

        Logger.d(TAG, "Sending info to server");

        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(iContext);
        RequestQueue lQueue = volley.getRequestQueue();

        StringRequest myReq = new StringRequest(iRequestMethod, iURL, ReqSuccessListener(),
                ReqErrorListener()){
            public Map<String, String> getParams() throws AuthFailureError {
                Logger.d(TAG, "getParams called");
                Map<String, String>  params = new HashMap<String, String>();
                // Unlike the payload overload, a null profile or a null aParams here sends an
                // empty map. aParams is read only when Volley builds the body, so changes the
                // caller makes to the map before then are sent. The token and user_id puts come
                // after putAll, so they replace caller entries with those keys.
                if ((iUserProfile != null) && (aParams != null)) {
                    params.putAll(aParams);
                    if (iUserProfile.getAccessToken() != null) {
                        params.put("access_token", iUserProfile.getAccessToken());
                    }
                    if (iUserProfile.getRefreshToken() != null) {
                            params.put("refresh_token", iUserProfile.getRefreshToken());
                    }
                    if (iUserProfile.getmUserID() != null) {
                        params.put("user_id", iUserProfile.getmUserID());
                    }
                    // Only the keys are logged so the tokens stay out of the log
                     Logger.d(TAG, "My param format is " + params.keySet().toString());
                } else {
                    Logger.e(TAG, "Either iUserProfile or aParams is null");
                }

                return params;
            };
        };

        Logger.d(TAG, "My request format is " + myReq.toString());
        lQueue.add(myReq);
    }

    /**
     * These listeners serve only the HashMap overload of sendInfoToServer. A caller registered
     * through registerForListener alone gets no callback for those requests.
     */
    public Response.Listener<String> ReqSuccessListener() {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d(TAG, response.toString());
                if (iGenericResponse != null) {
                    iGenericResponse.onResponse(null, response);
                }
            }
        };
    }


    public Response.ErrorListener ReqErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                Logger.d(TAG, error.toString());
                Logger.d(TAG, "Response with Error");

                if (iGenericResponse != null) {
                    Logger.d(TAG, "Calling iGenericResponse listener");
                    iGenericResponse.onResponse(error.toString(), null);
                }
            }
        };
    }

    /**
     * Exactly one argument is non-null: the error string on failure, or the body on success.
     */
    public interface onServerResponse {
        public void onResponse(String aErrorString, String aResponse);
    }

    public interface onGenericServerReponse {
        public void onResponse(String aErrorString, String aResponse);
    }


    /**
     * The match ignores case and checks for a timeout first. For example,
     * "com.android.volley.TimeoutError" gives TIMEOUT, and any text containing
     * "java.net.UnknownHostException" gives UNKNOWN_HOST. Any other text, or null, gives null.
     */
    public  static String getErrorType(String aErrorString) {
        if (aErrorString == null) {
            return null;
        }
        String lErrorInLowerCase = aErrorString.toLowerCase();
        String lErrorType = null;

        if (lErrorInLowerCase.contains("timeout")) {
            lErrorType = ERROR_RESPONSE_TYPE_TIMEOUT;
        } else if(lErrorInLowerCase.contains("unknownhost")) {
            lErrorType = ERROR_RESPONSE_TYPE_UNKNOWN_HOST;
        }

        return lErrorType;
    }

    /**
     * Returns the HTTP status of the failed reply, for example 404. It returns -1 when there is no
     * error or when no HTTP response was received, as with a timeout.
     */
    public  static int getErrorStatus(VolleyError aVolleyError) {
        Logger.d(TAG, "aErrorString()++ ");
        if (aVolleyError == null) {
            Logger.e(TAG, "aErrorString is nul. Return");
            return -1;
        }

        NetworkResponse lErrorResponse = aVolleyError.networkResponse;

        if (lErrorResponse == null) {
            Logger.e(TAG, "lErrorResponse is nul. Return");
            return -1;
        }

        int lErrorStatus = lErrorResponse.statusCode;

       Logger.d(TAG, "lErrorStatus: " + lErrorStatus);
       return lErrorStatus;
    }
}
