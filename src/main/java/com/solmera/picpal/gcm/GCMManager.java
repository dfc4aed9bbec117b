/*
 * Obtains a Google Cloud Messaging registration ID for the device and uploads it, with the user's
 * profile, to a server. It caches the ID in the "UserProfile" shared preferences along with the
 * app version code. register() checks for Play Services, then reuses a cached ID if it was stored
 * under the current version code; otherwise it registers on a background AsyncTask, which then
 * sends a Volley PUT. The ID is stored only after the server answers successfully, so a failed
 * upload leads to a fresh registration next time. Outcomes go to the optional
 * GCMRegistrationListener, with a null errorMessage meaning success.
 */
package com.solmera.picpal.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMManager {
    GoogleCloudMessaging gcm;
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String TAG = "GCM Manager";

    public static final String EXTRA_MESSAGE = "message";
    /**
     * register() and the background task both write this field, and the request parameters and the
     * success listener read it later.
     */
    String regid;

    Context context;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000; // for GooglePlayServices

    /**
     * The profile is fetched once, in the constructor. The upload reads its fields when Volley
     * builds the request, not at construction.
     */
    solmeraProfile userProf;

    private GCMRegistrationListener iListener;

    public GCMManager(Context aContext){
        context = aContext;
        userProf = ((PicpalApplication) context.getApplicationContext()).getProfileUser();
    }

    /**
     * Set the listener before calling register(). A cached ID is reported synchronously inside
     * register(), so a listener set later would miss it.
     */
    public void setGCMListener(GCMRegistrationListener aListener){
        iListener =  aListener;
    }

    public void register(){
        Logger.d(TAG,"register()++");
        // The lock covers only the check and the launch of the task; the network registration runs
        // after this block has exited.
        synchronized (this){
            Logger.d(TAG,"register: checking play service");
            if (checkPlayServices()) {
                Logger.d(TAG,"register: play service present. getting instance");
                gcm = GoogleCloudMessaging.getInstance(context);
                regid = getRegistrationId(context);
                Logger.d(TAG,"register: regid: "+regid);
                // getRegistrationId returns "" both when no ID is stored and when the app version
                // changed, so either case triggers a new registration.
                if (regid.isEmpty()) {
                    Logger.d(TAG,"register: regID is empty. Registering");
                    registerInBackground();
                }
                else {
                    Logger.w(TAG, "register: regid is not empty " + regid);
                    if(iListener != null){
                        // A cached ID is reported with a null error and is not uploaded again.
                        iListener.onGCMRegistrationComplete(null, regid);
                    }
                }
            } else {
                Logger.i(TAG, "register: No valid Google Play Services APK found.");
                if(iListener != null){
                    iListener.onGCMRegistrationComplete("No valid Google Play Services APK found",null);
                }

            }
        }
    }

    /**
     * Returns false for any result code other than SUCCESS, whether recoverable or not; only
     * unrecoverable codes are logged, and no resolution dialog is shown.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isGooglePlayServicesAvailable = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.i(TAG, "This device is not supported.");
            }
            isGooglePlayServicesAvailable = false;
        }
        return isGooglePlayServicesAvailable;
    }

    /**
     * Saving the version code with the ID lets a later app update invalidate it; commit() writes
     * synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Logger.i(TAG, "Saving regId on app version " + appVersion + " and ID is " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Logger.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        Logger.d(TAG,"registerInBackground()++");
        // doInBackground runs off the main thread, because gcm.register performs a blocking
        // network call.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Logger.d(TAG,"registerInBackground: doInBackground");
                String msg = "";
                try {
                    if (gcm == null) {
                        Logger.d(TAG,"registerInBackground: getting instance of google cloud");
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    Logger.d(TAG,"registerInBackground: SENDER_ID: "+SENDER_ID);
                    // Overwrites the shared field; the upload and the later storage both use this
                    // value.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server.
                    sendRegistrationIdToBackend();

                } catch (IOException ex) {
                    // After an IOException nothing is uploaded, and the listener is called from
                    // the background thread.
                    msg = "registerInBackground: Error :" + ex.getMessage();
                    if(iListener != null){
                        iListener.onGCMRegistrationComplete("Exception",null);
                    }
                }
                return msg;
            }

            // This only logs; the listener hears the result from Volley or from the catch block.
            @Override
            protected void onPostExecute(String msg) {
                Logger.d(TAG,"registerInBackground: onPostExecute: "+msg);
            }
        }.execute(null, null, null);
        Logger.d(TAG,"registerInBackground()--");
    }

    /**
     * Reads versionCode from the PackageManager. A NameNotFoundException for the app's own package
     * is rethrown unchecked.
     */
    private  static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The keys "registration_id" and "appVersion" share the "UserProfile" file with other profile
     * data.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences("UserProfile",
                Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
        Logger.d(TAG,"sendRegistrationIdToBackend()++");
        uploadRegisterIDToServer();
        Logger.d(TAG,"sendRegistrationIdToBackend()--");
    }

    private Response.ErrorListener errorListener() {
        Logger.d(TAG,"errorListener()++");
        Logger.d(TAG,"errorListener()--");
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a Volley failure the listener gets the error text, and the ID is not stored.
                Logger.e(TAG,"errorListener: onErrorResponse: "+error.toString());
                if(iListener!=null){
                    iListener.onGCMRegistrationComplete(error.toString(),null);
                }
            }
        };
    }

    private void uploadRegisterIDToServer(){
        Logger.d(TAG, "uploadRegisterIDToserver is called");


        solmeraVolleySingleton volley = solmeraVolleySingleton
                .getInstance(context);

        // The URL carries no query values; the data travels as form parameters in the PUT body
        // supplied by getParams.
        String lUrl = FeedConfig.getGcmIdUploadUrl()+ "?";
        Logger.d(TAG,"uploadRegisterIDToServer: lUrl: "+lUrl);
        StringRequest req = new StringRequest(Request.Method.PUT,
                lUrl, successListener(),
                errorListener()) {

            @Override
            public Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject userID = new JSONObject();

                try{
                    // Example: phone "123", name "Ann" and regid "abc" give query
                    // {"iUserID":"123","iDisplayName":"Ann","iGCMRegistrationID":"abc"}. An empty
                    // or null phone or name is simply omitted.
                    if((userProf.getPhoneNumber()!=null) && !userProf.getPhoneNumber().isEmpty()){
                        userID.put("iUserID",userProf.getPhoneNumber());
                    }
                    if((userProf.getName()!=null) && !userProf.getName().isEmpty()){
                        userID.put("iDisplayName",userProf.getName());
                    }
                    userID.put("iGCMRegistrationID", regid);

                    params.put("query",userID.toString());
                }
                catch (JSONException e) {
                    // If JSON building fails, "query" is left out, but the token and phone
                    // parameters below are still sent.
                    e.printStackTrace();
                }

                //Fill other fields
                if((userProf.getAccessToken()!=null) && !userProf.getAccessToken().isEmpty()) {
                    params.put("access_token", userProf.getAccessToken());
                }
                if((userProf.getRefreshToken()!=null) && !userProf.getRefreshToken().isEmpty()) {
                    params.put("refresh_token", userProf.getRefreshToken());
                }
                // The same phone number is sent under both "mobile" and "user_id".
                if((userProf.getPhoneNumber()!=null) && !userProf.getPhoneNumber().isEmpty()) {
                    params.put("mobile",userProf.getPhoneNumber());
                    // Also use it as user_id
                    params.put("user_id",userProf.getPhoneNumber());

                }
                // Only the parameter names are logged, not the tokens.
                Logger.d(TAG, "params to register in server is " + params.keySet().toString());
                return params;
            }

        };

        volley.getRequestQueue().add(req);
    }

    private Response.Listener<String> successListener(){
        Logger.d(TAG,"successListener()++");
        Logger.d(TAG,"successListener()--");
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString){
                Logger.i(TAG,"successListener: onResponse: "+responseString);
                // The ID is persisted only once the server has acknowledged it. The listener
                // receives the server's response string, not regid, as its second argument.
                storeRegistrationId(context,regid);
                if(iListener != null){
                    iListener.onGCMRegistrationComplete(null,responseString);
                }
            }
        };
    }

    /**
     * On failure errorMessage is non-null and registryID is null. On success errorMessage is null,
     * and registryID holds either the cached ID or the server's response text.
     */
    public interface GCMRegistrationListener{
        void onGCMRegistrationComplete(String errorMessage,String registryID);
    }


}
