package com.solmera.picpal.fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivityFragment extends GroupieBaseFragment
		implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener,
		GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener, AbsListView.OnScrollListener,
		AbsListView.RecyclerListener, GalleryImageAdapter.OnCameraPreviewListener {

	private static String TAG = "GalleryActivityFragment";
	public List<solmeraPicpal> iPendingPicpalsList;
	public HuddleEngine iHuddleEngine;

    private SharedPreferences mProfile;
	private ProgressDialog iProgress;
	
	public solmeraPicpalEngine iPicpalEngine;
	

    /**
     * Scans the pending list and removes picpals the user has not answered yet whose owner contact
     * is gone or has status "none". Null entries, completed ones, and ones with an unreadable
     * owner are skipped. A null aUserID returns before any scanning.
     */
    private void checkAndRemovePendingPicpal(String aUserID) {
        Logger.d(TAG, "checkAndRemovePendingPicpal()++");
        if (aUserID == null) {
            Logger.e(TAG, "checkAndRemovePendingPicpal: aUserID is null. Return");
            Logger.d(TAG, "checkAndRemovePendingPicpal()--");
            return;
        }
        Logger.d(TAG, "checkAndRemovePendingPicpal: Chekcking pending picpal initiated by userID: " + aUserID);
        for (solmeraPicpal lPicpalToCheck: iPendingPicpalsList){
            if (lPicpalToCheck == null) {
                Logger.w(TAG, "checkAndRemovePendingPicpal: lPicpalToCheck is null. continue");
                continue;
            }
            if (lPicpalToCheck.isConvoCompleted()) {
                Logger.w(TAG, "checkAndRemovePendingPicpal: lPicpalToCheck is complete. continue");
                continue;
            }
            String lOwnerString = lPicpalToCheck.getiOwner();
            Logger.d(TAG,"checkAndRemovePendingPicpal: lOwnerString: " + lOwnerString);
            if (lOwnerString == null) {
                Logger.w(TAG, "checkAndRemovePendingPicpal: lOwnerString is null. Continue");
                continue;
            }

            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
            Logger.d(TAG, "checkAndRemovePendingPicpal: lOwnerID: "+ lOwnerID);
            if (lOwnerID == null){
                Logger.w(TAG, "checkAndRemovePendingPicpal: lownerId is null. Continue");
                continue;
            }

            // Both existence checks use the profile user's ID, not the owner's. Either file means
            // the user already responded.
            boolean lDoesParticipantFileWithTextExists = iPicpalEngine.doesParticipantFileWithTextExist(lPicpalToCheck.getmID(),
                    iPicpalEngine.getProfileUser().getmUserID());
            boolean lDoesParticipantFileExists = iPicpalEngine.doesParticipantFileExists(lPicpalToCheck.getmID(),
                    iPicpalEngine.getProfileUser().getmUserID());
            Logger.d(TAG, "checkAndRemovePendingPicpal: lDoesParticipantFileWithTextExists: "
                    + lDoesParticipantFileWithTextExists + " lDoesParticipantFileExists: "+ lDoesParticipantFileExists);

            if (!lDoesParticipantFileWithTextExists && !lDoesParticipantFileExists) {
                boolean lShouldDeletePicpal = false;
                solmeraFacebookContact lOwnerContact = solmeraFacebookContact.getFBContact(lOwnerID);
                // A missing contact and a status of null or "none" lead to the same deletion.
                if (lOwnerContact == null) { //contact doesn't exist anymore
                    Logger.w(TAG, "checkAndRemovePendingPicpal: lOwnerContact is null. Deleting");
                    lShouldDeletePicpal = true;
                }else {
                    String lUserStatus = lOwnerContact.getUserStatus();
                    Logger.d(TAG, "checkAndRemovePendingPicpal: lUserStatus: "+ lUserStatus);
                    if ((lUserStatus == null) || lUserStatus.equals("none")) {
                        Logger.w(TAG, "checkAndRemovePendingPicpal: lUserStatus is either null or NONE. Deleting");
                        lShouldDeletePicpal = true;
                    }
                }

                Logger.d(TAG, "checkAndRemovePendingPicpal: lShouldDeletePicpal: " +lShouldDeletePicpal);
                if (!lShouldDeletePicpal) {
                    Logger.d(TAG, "checkAndRemovePendingPicpal: Not deleting Picpal. Continue");
                    continue;
                }
                Logger.d(TAG, "checkAndRemovePendingPicpal: Getting Individual Huddle engine");
                IndividualHuddleEngine lEngineToLeave = iHuddleEngine.getHuddle(lPicpalToCheck.getmID());
                // A huddle not held in memory is rebuilt from the database so it can be left
                // properly.
                if (lEngineToLeave == null){
                    Logger.d(TAG, "checkAndRemovePendingPicpal: creating Individual Huddle engine from database");
                    lEngineToLeave = iHuddleEngine.createHuddleFromDatabase(lPicpalToCheck.getmID());
                }
                // If no huddle can be found, leaving is skipped but the media item is still
                // deleted and the removal broadcast.
                if (lEngineToLeave != null) {
                    Logger.e(TAG, "checkAndRemovePendingPicpal: Leaving Picpal");
                    lEngineToLeave.leaveHuddle();
                }
                Logger.d(TAG, "checkAndRemovePendingPicpal: Deleting Picpal from database and from gallery");
                // The database row is deleted before the broadcast so receivers refreshing the
                // gallery no longer find it.
                solmeraPicpal.deleteMediaItem(lPicpalToCheck.getmID());
                solmeraBroadcastUtils.broadcastRemoveShare(getActivity(), lPicpalToCheck.getmID());
            }else {
                Logger.w(TAG, "checkAndRemovePendingPicpal: User has already clicked the image. Not removing. Continue");
            }
        }
        Logger.d(TAG, "checkAndRemovePendingPicpal()--");
    }

    /**
     * On success aErrorCode is null and the share ID and type are set. On failure the code is
     * "Failed" and both are null.
     */
    private interface ShareImageAsyncInterface {
        void onImageShareComplete(String aErrorCode, String aShareID, String aShareType);
    }

    /**
     * Returns false for an empty or null ID, an unknown picpal, an empty or unparsable owner.
     * Otherwise it is true only when the owner ID equals the profile user's ID.
     */
    private boolean isPicpalCreatedByUser(String aPicpalID) {
        Logger.d(TAG, "isPicpalCreatedByUser()++");
        boolean lIsCreatedByUser = false;
        Logger.d(TAG, "isPicpalCreatedByUser: aPicpalID: "+ aPicpalID);
        if ((aPicpalID == null) || aPicpalID.isEmpty()) {
            Logger.e(TAG, "isPicpalCreatedByUser: aPicpalID is either null or empty. Return");
            Logger.d(TAG, "isPicpalCreatedByUser()--");
            return lIsCreatedByUser;
        } else {
            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
            if (lPicpal == null) {
                Logger.e(TAG, "isPicpalCreatedByUser: lPicpal is null. Return");
                Logger.d(TAG, "isPicpalCreatedByUser()--");
                return lIsCreatedByUser;
            }
            String lOwnerString = lPicpal.getiOwner();
            Logger.d(TAG,"isPicpalCreatedByUser: lOwnerString: " + lOwnerString);

            if ((lOwnerString == null) || lOwnerString.isEmpty()) {
                Logger.e(TAG, "isPicpalCreatedByUser: lOwnerString is either null or empty. Return");
                return lIsCreatedByUser;
            }
            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
            Logger.d(TAG, "isPicpalCreatedByUser: lOwnerID: " +lOwnerID);
            if (lOwnerID == null) {
                Logger.e(TAG, "isPicpalCreatedByUser: lOwnerID is null");
                return lIsCreatedByUser;
            }
            lIsCreatedByUser = lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID());
            Logger.d(TAG, "isPicpalCreatedByUser()--");
            return lIsCreatedByUser;
        }
    }

    /**
     * Shows the gallery help at most once, driven by a count stored in the "UserProfile"
     * preferences.
     */
    public void showHelpPager(){
        solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "UserProfile");
        int lShownCount = lPreference.shouldShowGalleryTips();
        Logger.d(TAG, "showHelpPager: lShownCount: "+ lShownCount);
        // Any positive count means the help was already shown.
        if (lShownCount >0) {
            //already shown
            Logger.d(TAG,"lShownCount is greater than 0. Not showing again");
            return;
        }
        Logger.d(TAG, "showHelpPager: Showing help dialog");
        // The flag is set before showing, so an exception from show() still stops later attempts.
        lPreference.setShouldShowHelpTips(1);
        try {
            FragmentManager fm = this.getChildFragmentManager();
            FragmentGalleryHelp lFragmentHelp = new FragmentGalleryHelp();
            lFragmentHelp.show(fm, "fragment_gallery_help");
        }catch (Exception e) {
            Logger.e(TAG, "showHelpPager: Exception while showing helper dialog");
            e.printStackTrace();
            return;
        }

    }

    /**
     * Sends a share request for a picpal collage. The request runs on the Volley queue, so the
     * background thread only builds and queues it.
     */
    class shareImageAsync extends AsyncTask<Void, Void, Boolean> {

	        private String iPicpalID;
            private ShareImageAsyncInterface iShareImageAsyncInterface;

	        public shareImageAsync(String aPicpalCollageID, ShareImageAsyncInterface aShareImageAsync){
	        	iPicpalID = aPicpalCollageID;
                iShareImageAsyncInterface = aShareImageAsync;
	        }
	        
	        
	        
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	
	        	// A null ID returns false, which leads onPostExecute to the failure path.
	        	if (iPicpalID == null) {
	        		Logger.e(TAG, "iPicpalID is null. Not processing");
	        		return false;
	        	}
	        	
	        	Logger.d(TAG, "Getting picpal with id "+iPicpalID);
	        	
	        	Logger.d(TAG, "Getting resolution of file");
	        	try {
	       	
	        	solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(getActivity());
			    RequestQueue lQueue = volley.getRequestQueue();
	        	
	        	
	        	// Inside the anonymous listeners below, "this" is the listener, so the task is
	        	// captured here to reach its callback.
	        	final shareImageAsync async = this;
				StringRequest myReq = new StringRequest(Request.Method.POST,
			    		 FeedConfig.getCollageImageWallShareUrl(),  
			     	                    new Response.Listener<String>() {
			     	                        @Override
			     	                        public void onResponse(String response) {
			     	                 		   Logger.d(TAG, response.toString());
                                               // The success toast is shown for any server response
                                               // before it is parsed, so it still appears when
                                               // parsing below throws.
                                               showSuccessShareToast();
			     	                 		   try {
			     	                 			    JSONObject lResponseObject = new JSONObject(response);
			     	                 			    JSONObject lWallObject = lResponseObject.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
			     	                 			    
			     	                 			   String lShareID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID);
			     	                 			   long lTimeStamp = lWallObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
			     	                 			   String lUserID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
			     	                 			   String lShareType = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_TYPE);
			     	                 			   int lWidth = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_WIDTH);
			     	                 			   int lHeight = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_HEIGHT);
			     	                 			   // The users field is read as a string and parsed as
			     	                 			   // a second JSON array. With users A, B and C the
			     	                 			   // description becomes "A with B, C". With only A it
			     	                 			   // is "A with ".
			     	                 			   JSONArray lUsersArray = new JSONArray(lWallObject.getString("users"));
			     	                 			   
			     	                 			   StringBuilder lPicpalUsersDescription = new StringBuilder();
			     	                 			  
			     	                 			  for (int i=0 ; i< lUsersArray.length(); i++) {
			     	                 				 String Username = lUsersArray.getJSONObject(i).getString("username");
			     	                 				 if (i==0) {
			     	                 					Logger.d(TAG, "i is 0");
			     	                 					lPicpalUsersDescription.append(Username + " with ");
			     	                 				}else if (i==1)
			     	                 					lPicpalUsersDescription.append(Username);
			     	                 				else
			     	                 					lPicpalUsersDescription.append(", "+ Username);
			     	                 			 }
			     	                 			  
			     	                 			  String lPicpalString = lPicpalUsersDescription.toString();
			     	                 			  // optString gives an empty string when subject is
			     	                 			  // absent, while the getters above throw
			     	                 			  // JSONException on a missing key.
			     	                 			  String lSubject = lWallObject.optString("subject");
			     	                 			  
			     	                 			  Logger.d(TAG, "lPicpalUsers description is "+ lPicpalUsersDescription);
			     	                 			  
			     	                 			  solmeraSharedPicpal lNewWallItem= new solmeraSharedPicpal();
		     	                 				 
			     	                 			  lNewWallItem.setiShareID(lShareID);
			     	                 			  lNewWallItem.setiUserID(lUserID);
			     	                 			  lNewWallItem.setiReceivedDate(lTimeStamp);
			     	                 			  lNewWallItem.setiShareType(lShareType);
			     	                 			  lNewWallItem.setiImageWidth(lWidth);
			     	                 			  lNewWallItem.setiImageHeight(lHeight);
			     	                 			  lNewWallItem.setiWallDescription(lPicpalString);
			     	                 			  lNewWallItem.setiSubject(lSubject);
			     	                 			 
			     	                 			 
			     	                 			  // Saves the wall item, tells listeners to refresh
			     	                 			  // the wall, then reports success with a null error
			     	                 			  // code.
			     	                 			  if (lShareID != null) {
			     	                 				  //create new wall item
			     	                 				 
			     	                 				 Logger.d(TAG, "lShareID is not null. Saving for share ID "+ lShareID);
			     	                 				 
	     	                 					     lNewWallItem.save();
	     	                 					     
	     	                 					     solmeraBroadcastUtils.broadcastRefreshWall(getActivity(), lShareID, lShareType);
	     	                 					     if (async.iShareImageAsyncInterface != null) {
                                                         async.iShareImageAsyncInterface.onImageShareComplete(null, lShareID, lShareType);
                                                     }
			     	                 			  }
			     	                 		   } catch (JSONException e) {
			     	                 			Logger.e(TAG, "JSONException while parsing data");
			     	                 			e.printStackTrace();
			     	                 		   } catch (Exception e1) {
			     	                 			   Logger.e(TAG,"Exception while parsing");
			     	                 			   e1.printStackTrace();
			     	                 		   }
			     	                        }
			     	                    },
			     	                    new Response.ErrorListener() {
			     	                        @Override
			     	                        public void onErrorResponse(VolleyError error) {
			     	                        	// A network or server error reports "Failed" with
			     	                        	// null share ID and type.
			     	                        	if (async.iShareImageAsyncInterface != null) {
		     	                        		   async.iShareImageAsyncInterface.onImageShareComplete("Failed", null, null);
		     	                        	   }
			     	                        }
			     	                    }){
	   	            
	            
		     	            @Override
		     	            public Map<String, String> getParams() throws AuthFailureError {
		     	            	
		     	                Map<String, String> params = new HashMap<String, String>();
		     	                String lAccessToken = null, lRefreshToken = null, lUserID =  null;
		     	                
		     	                lAccessToken = mProfile.getString("AccessToken", null);
		     	                lRefreshToken  = mProfile.getString("RefreshToken", null);
		     	                lUserID = mProfile.getString("PhoneNumber", null);
		     	                
		     	                
		     	               // Tokens and user ID are sent only when stored in the profile. The
		     	               // stored phone number is sent as user_id.
		     	               if (lAccessToken != null)
		     	                params.put("access_token", lAccessToken);
		     	               if (lRefreshToken != null)
		     	                params.put("refresh_token", lRefreshToken);
		     	              	if (lUserID != null)
		     	                params.put("user_id", lUserID );
		     	              	
		     	              	// iPicpalID is non-null here because doInBackground returns before
		     	              	// queuing when it is null.
		     	              	params.put("share_id", iPicpalID);
		     	                
		     	                // only the parameter names are logged, the values hold tokens
		     	                Logger.d(TAG, "My param format is " + params.keySet().toString());
		     	                return params;
		     	            }
		     	        };
		     	        
		     	        Logger.d(TAG, "My request format is "+ myReq.toString());
		     	        lQueue.add(myReq);
	        	}catch (Exception e1) {
	        		// Any exception while building or queuing the request makes the task report
	        		// false.
	        		Logger.e(TAG, "Exception while getting base 64 data");
	        		return false;
	        	}

	            // True only means the request was queued. The server reply arrives later in the
	            // Volley listeners, not through onPostExecute.
	            return true;
	        }
	 
	        @Override
	        protected void onPostExecute(Boolean result) {
	            super.onPostExecute(result);
	            if (result) {
	            	Logger.d(TAG, "Image created and Sent");

	            }else {
	                Logger.e(TAG, "Image creation failed");
                    // The failure toast appears only while the progress dialog is showing. A false
                    // result happens only for a null ID or an exception before queuing.
                    if (iProgress != null && iProgress.isShowing()) {
                        showFailShareToast();

                    }
	            }
	        }
	 
	 }

}
