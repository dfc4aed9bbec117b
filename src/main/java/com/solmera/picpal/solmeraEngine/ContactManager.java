/*
 * Sends the signed-in user's profile-image, username and account-deletion requests to the server
 * through the shared Volley request queue. Each request reads tokens and phone number from the
 * application's current profile. Profile-image and delete outcomes go to the
 * ServerResponseListener set with setListener, and username outcomes go to the
 * ServerUserNameListener set with setUserNameListener. Responses arrive later, and each callback
 * checks its listener field only at that moment. A confirmed delete also stops the Facebook
 * contact service and wipes local tables, images and two preference files.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraModel.solmeraUserProfile;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {
	
	/**
	 * Gets onSuccess or onFailure for the profile-image upload and the account delete; when null,
	 * outcomes are only logged.
	 */
	ServerResponseListener mListener;
	/**
	 * Gets username results as (errorCode, response), where exactly one argument is non-null in
	 * each call made.
	 */
	ServerUserNameListener mServerUserNameListener;
	Context mContext;

	/**
	 * The cast throws ClassCastException in the constructor if the application context is not a
	 * PicpalApplication.
	 */
	PicpalApplication globalContext;

	public static final String TAG = "ContactManager";
	public static final String TYPE_INCLUDE = "include";
    public static final String TYPE_EXCLUDE = "exclude";
    public static final String TYPE_INVITE = "invite";
    /**
     * Error code handed to the username listener when the server answers HTTP 403.
     */
    public static final String USERNAME_UPDATE_ERROR_ALREADY_EXISTS = "NameAlreadyExists";
    public static final String TYPE_IMITATION="impersonate";

	public interface ServerResponseListener {
		public void onSuccess();

		public void onFailure();
	}
	
	public interface ServerUserNameListener
	{
		public void serverResponse(String aErrorCode, String aResponse);
	}

	public ContactManager(Context aContext) {
		this.mContext = aContext;
		globalContext = (PicpalApplication) aContext.getApplicationContext();
	}

	/**
	 * Builds a listener that only logs the response and calls no registered listener.
	 */
	private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
	            @Override
	            public void onResponse(String response) {
	            	Logger.d(TAG, response.toString());
	            	Logger.d(TAG, "Response with No Error");
	            }
	        };
	 }
 
	private Response.ErrorListener createMyReqErrorListener() {
	        return new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	Logger.d(TAG, error.toString());
	            	Logger.d(TAG, "Response with Error");
	              }
	        };
	}
	
	 /**
	  * Sends a PUT to the GCM-id upload URL. Its body parameters come from getParams, which Volley
	  * calls while sending, so the profile is read at send time rather than when this method is
	  * called.
	  */
	 public void uploadProfileImageIDToServer(final String aId, final String userDisplayName, final String accountName) {
     	solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
        // The trailing "?" adds no query pairs; every value travels in the body map from
        // getParams.
        String lUrl = FeedConfig.getGcmIdUploadUrl() + "?";
        StringRequest req = new StringRequest(Request.Method.PUT,
                lUrl, successListener(aId),
                errorListener()) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
            	solmeraProfile userProfile = globalContext.getProfileUser();
            	Map<String, String> params = new HashMap<String, String>();
            	JSONObject userID = new JSONObject();
            	// If a JSON put throws, the "query" entry is left out entirely, but the tokens and
            	// ids below are still sent.
            	try
            	{
            		userID.put("iUserID", userProfile.getPhoneNumber());
            		// An empty image id is treated like null and omitted, while display name and
            		// account name are skipped only when null, so empty strings are sent for them.
            		if (aId != null && !aId.isEmpty())
            			userID.put("iProfileImageID", aId);
	            	if (userDisplayName != null)
	            		userID.put("iDisplayName", userDisplayName);
                    
	            	if (accountName != null)
	            		userID.put("iGoogleID", accountName);
            		params.put("query", userID.toString());
            	}
            	catch(JSONException e)
            	{
            		e.printStackTrace();
            	}
            	// Each token is added only when non-null; a missing token is simply absent from
            	// the body.
            	if (userProfile.getAccessToken() != null)	
            		params.put("access_token", userProfile.getAccessToken());
            	if (userProfile.getRefreshToken() != null)
            		params.put("refresh_token", userProfile.getRefreshToken());
            	// The phone number is sent twice, under both "mobile" and "user_id".
            	if (userProfile.getPhoneNumber() != null) {
            		params.put("mobile", userProfile.getPhoneNumber());
            		params.put("user_id", userProfile.getPhoneNumber());
            	}

            	return params;
            }
        };       
        volley.getRequestQueue().add(req);
	 }

        /**
         * Calls onSuccess after logging, without parsing the response body.
         */
        private Response.Listener<String> successListener(final String aImageId) {
        return new Response.Listener<String>() {
                @Override
                public void onResponse(String responseString) {
                	Logger.i(TAG, "Response string " + responseString);

                	if (mListener != null) {
                		mListener.onSuccess();
                	}
                }
            };
    }

    /**
     * Any Volley error, including timeouts and non-2xx statuses, becomes onFailure.
     */
    private Response.ErrorListener errorListener() {
         return new Response.ErrorListener() {
                 @Override
                 public void onErrorResponse(VolleyError error) {
                     Logger.e("", error.toString());
                     
                     if (mListener != null) {
                    	 mListener.onFailure();
                     }
                 }
             };
       }
    
    
    public void setListener(ServerResponseListener listener) {
        mListener = listener;
    }
    
    /**
     * Posts the delete request with the credentials in the URL query string rather than a body.
     * Here the profile is read when the method is called, and a null token is concatenated as the
     * text "null".
     */
    public void deleteAccount() {
    	solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
    	solmeraProfile userProfile = globalContext.getProfileUser();
    	String lUrl = FeedConfig.getDeleteAccountUrl() + "?access_token=" + userProfile.getAccessToken() + "&refresh_token=" + userProfile.getRefreshToken() +
    			"&user_id=" + userProfile.getPhoneNumber();
    	// Log only the base URL, the full one carries the tokens
    	Logger.d(TAG, FeedConfig.getDeleteAccountUrl());
    	StringRequest req = new StringRequest(Request.Method.POST, lUrl, deleteSuccessListener(), deleteErrorListener());
    	volley.getRequestQueue().add(req);
    }
    
    /**
     * Runs only after the server succeeds; if the request fails, deleteErrorListener leaves all
     * local data in place.
     */
    private Response.Listener<String> deleteSuccessListener() {
        return new Response.Listener<String>() {
                @Override
                public void onResponse(String responseString) {
                	Logger.i(TAG, "Response string " + responseString);
                	Logger.d(TAG, "Stopping FacebookContactService");
                	Intent contactserviceIntent = new Intent(mContext, FacebookContactService.class);
                	mContext.stopService(contactserviceIntent);
                	// Removes all rows of the six local model tables, then the saved image files
                	// and preferences.
                	solmeraContact.deleteAll();
                	solmeraFacebookContact.deleteAll();
                	solmeraNotify.deleteAll();
                	solmeraPicpal.deleteAll();
                	solmeraSharedPicpal.deleteAll();
                	solmeraUserProfile.deleteAll();
                	solmeraFileUtils.deleteAllImages(mContext);
                	deleteSharedPreference(mContext);
                	// The listener is told last, so when onSuccess runs the local data has already
                	// been cleared.
                	if (mListener != null) {
                		mListener.onSuccess();
                	}
                }
            };
    }

    private Response.ErrorListener deleteErrorListener() {
         return new Response.ErrorListener() {
                 @Override
                 public void onErrorResponse(VolleyError error) {
                     Logger.e("", error.toString());
                     
                     if (mListener != null) {
                    	 mListener.onFailure();
                     }
                 }
             };
       }
    
    /**
     * Empties the "UserProfile" and "HuddleConfig" preference files in private mode; commit writes
     * synchronously, so both are cleared before deleteSuccessListener calls onSuccess.
     */
    private void deleteSharedPreference(Context aContext) {
    	Logger.d(TAG, "Deleting all shared preference");
        // Deleting User's Shared preference
    	SharedPreferences sharedPreference = aContext.getSharedPreferences("UserProfile", 0);
    	SharedPreferences.Editor editor = sharedPreference.edit();
    	editor.clear();
    	editor.commit();
    	
    	// Deleting config Shared preference
    	SharedPreferences ConfigSharedPreference = aContext.getSharedPreferences("HuddleConfig", 0);
    	SharedPreferences.Editor editorConfig = ConfigSharedPreference.edit();
    	editorConfig.clear();
    	editorConfig.commit();
        
    }

    /**
     * Method to upload user name updated in the application to the server
     * @param aId
     * @param aUsername
     */
    public void uploadProfileUsenameToServer(final String aId, final String aUsername) {
    	Logger.d(TAG, "uploadProfileUsenameToServer called");
    	// The labeled block lets break check skip the request; when either argument is null, no
    	// listener is called at all.
    	check:
    	{
	    	if (aId == null || aUsername == null)
	    	{
	    		Logger.e(TAG, "Either aID or aUsername is null. Return");
	    		break check;
	    	}
	     	solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
	        String lUrl = FeedConfig.getProfileUsernameUploadUrl();
	        StringRequest req = new StringRequest(Request.Method.PUT,
	                lUrl, usernameSuccessListener(),
	                usernameErrorListener()) {
	
	            @Override
	            public Map<String, String> getParams() throws AuthFailureError {
	            	solmeraProfile userProfile = globalContext.getProfileUser();
	            	Map<String, String> params = new HashMap<String, String>();
	            	if (userProfile.getAccessToken() != null)	
	            		params.put("access_token", userProfile.getAccessToken());
	            	if (userProfile.getRefreshToken() != null)
	            		params.put("refresh_token", userProfile.getRefreshToken());
	            	if (userProfile.getPhoneNumber() != null)
	            		params.put("user_id", userProfile.getPhoneNumber());
	            	if (aUsername != null) 
	            		params.put("username",aUsername);

	            	return params;
	            }
	        };       
	        volley.getRequestQueue().add(req);
    	}

	 }

        /**
         * Success Listener for user name upload
         */
        private Response.Listener<String> usernameSuccessListener() {
        // Success is reported as (null, responseString).
        return new Response.Listener<String>() {
                @Override
                public void onResponse(String responseString) {
                	Logger.i(TAG, "Response string " + responseString);

                	if (mServerUserNameListener != null) {
                		mServerUserNameListener.serverResponse(null, responseString);
                	}
                }
            };
    }

    /**
     * Error Listener for user name upload
     */
    private Response.ErrorListener usernameErrorListener() {
         // Maps failures: a 403 status gives (USERNAME_UPDATE_ERROR_ALREADY_EXISTS, null), and any
         // other failure gives (error.toString(), null).
         return new Response.ErrorListener() {
                 @Override
                 public void onErrorResponse(VolleyError error) {
                     Logger.e("", error.toString());
                     NetworkResponse lNetworkResponse = error.networkResponse;
                     if (lNetworkResponse != null)
                     {
                     	Logger.d(TAG, "lNetworkResponse not null. Getting status");
                     	int lStatus = lNetworkResponse.statusCode;
                     	Logger.d(TAG, "Status code is "+lStatus);
                     	// On a 403 with no listener set, control falls through to the generic
                     	// branch, whose null check then also does nothing.
                     	if (lStatus == 403)
                     	{
                     		Logger.d(TAG, "Status is forbidden");
                         	if (mServerUserNameListener != null) {
                         		mServerUserNameListener.serverResponse(ContactManager.USERNAME_UPDATE_ERROR_ALREADY_EXISTS, null);
                         		return;
                         	}	
                     	}
                     }
                     // Also reached when a network response existed but its status was not 403, so
                     // this log line does not only mean a missing response.
                     Logger.d(TAG, "Couldn't get networkResponse");
                     if (mServerUserNameListener != null) {
                    	 mServerUserNameListener.serverResponse(error.toString(), null);
                     }
                 }
             };
       }
    
    /**
     * Must be set before the username response arrives, because callbacks read the field only when
     * they fire.
     */
    public void setUserNameListener(ServerUserNameListener aUsernameListener)
    {
    	mServerUserNameListener = aUsernameListener;
    }
}
