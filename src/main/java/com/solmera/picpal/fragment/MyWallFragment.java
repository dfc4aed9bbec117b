/*
 * Shows the user's wall of shared picpals in a list read from the local database. A local
 * "RefreshWall" broadcast starts LoadShareImageAsync, which reloads the list in the background and
 * then attaches a fresh MyWallAdapter on the main thread. Volley responses from the wall-sync and
 * single-share requests go through one parser: "shares" entries are saved to the database, and
 * "unshares" entries are deleted from the database and from the current adapter. A wall sync then
 * stores the time it was received as last_sync in shared preferences. The receiver is registered
 * in onCreate and removed in onDestroy, and resume and pause update the host activity's
 * mIsFragmentShowing flag.
 */
package com.solmera.picpal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.MyWallAdapter;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the solmeraHTTPUtils response callback; Volley requests
 * use separate listener objects built by createMyReqSuccessListener and createMyReqErrorListener.
 */
public class MyWallFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, ViewPager.OnPageChangeListener, View.OnTouchListener,
                                                                    solmeraHTTPUtils.onServerResponse{

    private static final String TAG = "MyWallFragement";

    ListView mImageList;
    TextView emptyView, mCollageTime, mCollageSubject, mCollageDescription, mSend;
    EditText mEditText;
    ImageView mCollageImage;

    public ArrayList<solmeraPicpal> mImageFilesList;
    public boolean mIsActivityInBackground = false;
    /**
     * Set by getImageInfo from the "ImagePosition" fragment argument, or 0 when that key is
     * absent.
     */
    private int mImagePosition;
    public ImageView mHamburger;
    /**
     * Preferences holding "last_sync" in seconds; it is read to build the wall-sync URL and
     * written only after a wall-sync response parses fully.
     */
    private SharedPreferences mUserProfile;
    /**
     * Supplies the access token, refresh token and user id that are appended to every request URL.
     */
    private solmeraProfile mProfile;
    private TextView mEmptyView;

    /**
     * LoadShareImageAsync clears and refills this same instance, and each new adapter is given it.
     */
    public ArrayList<solmeraSharedPicpal> mSharedCollageImagesList = new ArrayList<>(); //contains image objects to be shown in the list
    /**
     * Stays null until the first reload finishes; the unshare parser checks it for null before
     * removing items.
     */
    MyWallAdapter myWallAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here keeps refresh broadcasts arriving for the fragment's whole lifetime,
        // until onDestroy unregisters; getActivity() is already available because onCreate runs
        // after the fragment is attached.
        registerBroadcastReceiver();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Casts the host to HomeScreenActivity, so this fragment must be hosted by that activity
        // or the cast throws.
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).enableHanburgerMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.picpal_item, container, false);
        emptyView = (TextView) mainView.findViewById(R.id.wall_emptyview);
        mCollageImage = (ImageView) mainView.findViewById(R.id.wall_image_item);
        mCollageTime = (TextView) mainView.findViewById(R.id.wall_date_created);
        mCollageDescription = (TextView) mainView.findViewById(R.id.wall_image_description);
        mCollageSubject = (TextView) mainView.findViewById(R.id.share_picpal_subject);
        mEditText = (EditText) mainView.findViewById(R.id.wall_edit_text);
        mSend = (TextView) mainView.findViewById(R.id.text_send);
        mImageList = (ListView) mainView.findViewById(R.id.comment_list);
        // On ACTION_DOWN the list asks its parent not to intercept, so it can scroll inside a
        // scrolling parent; ACTION_UP hands interception back.
        mImageList.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // Returning true consumes the event, but the list has already processed it through
                // onTouchEvent above, so its own scrolling still works.
                return true;
            }
        });
        mSend.setOnClickListener(this);
        return mainView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_menu:
                //pop fragment
                Logger.d(TAG, "Back button clicked");
                // Returns to whatever fragment sits below this one on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.text_send:
                Logger.d(TAG, "Send Button is clicked");
                mEditText.getText().toString();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate so the receiver does not outlive the fragment.
        unregisterReceiver();
    }

    private void getImageInfo() {
        // Needs an arguments Bundle; if getArguments() returned null, this call would throw.
        mImagePosition = getArguments().getInt("ImagePosition", 0); //default is zero
        Logger.d(TAG, "Position is "+mImagePosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Clears the host's mIsFragmentShowing flag, which onResume sets again, so the flag follows
     * this fragment's resumed state.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = true;
    }

    @Override
    public void onResponse(String aError, String aResponse) {
        // A null error means success; the response body is only logged here.
        if(aError == null){
            Logger.d(TAG, "Success response");
            if(aResponse != null) {
                Logger.d(TAG, "Response from server is "+aResponse);

            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Used for both the wall sync and single-share downloads, so both go through the same
     * shares/unshares parsing. Only the wall sync moves last_sync forward.
     */
    public Response.Listener<String> createMyReqSuccessListener(){
        // Passing true makes this the wall-sync variant, which advances last_sync.
        return createMyReqSuccessListener(true);
    }

    /**
     * aUpdateLastSync is captured by the listener and checked only after both arrays parse without
     * an exception.
     */
    private Response.Listener<String> createMyReqSuccessListener(final boolean aUpdateLastSync){
        return  new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Logger.d(TAG, "onResponse called");
                if(response != null){
                    //START PARSING
                    Logger.d(TAG, "response value is "+response);

                    Logger.d(TAG, "Saving current time stamp in sharedPreference");
                    // Integer division gives whole seconds; for example, 1234567 ms becomes 1234
                    // s. The value is taken when the response arrives, not when parsing ends.
                    final long lCurrentTimeStampInSec = System.currentTimeMillis() / 1000;
                    // Saved only after parsing succeeds, so a response that fails to parse is
                    // asked for again on the next sync.

                    Logger.d(TAG, "Starting parsing");
                    // The Handler binds to the thread on which Volley delivers responses, which by
                    // default is the main thread, so parsing runs there in a later message rather
                    // than in the background.
                    Handler lHandler = new Handler();
                    lHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject        lResponseObject   = new JSONObject(response);
                                // getJSONObject throws if this key is missing, which skips all
                                // saving, all deleting and the last_sync update.
                                JSONObject lData = lResponseObject.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
                                Logger.d(TAG, "Parsing shared picpals");
                                JSONArray lSharedData = lData.getJSONArray("shares"); //shares has the info about shared ones
                                Logger.d(TAG, "lSharedData value is "+lData.toString());
                                // Every field is read with a get call that throws when the field
                                // is absent, and items are saved one by one. A bad entry therefore
                                // stops the loop: earlier entries stay saved, but last_sync is not
                                // moved.
                                for(int i=0; i<lSharedData.length(); i++){
                                    JSONObject lWallObject = lSharedData.getJSONObject(i);  //get individual shared note
                                    String lShareID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID);
                                    long lTimeStamp = lWallObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
                                    String lUserID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
                                    String lShareType = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_TYPE);
                                    int lWidth = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_WIDTH);
                                    int lHeight = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_HEIGHT);

                                    solmeraSharedPicpal lNewWallItem = new solmeraSharedPicpal();
                                    lNewWallItem.setiShareID(lShareID);
                                    lNewWallItem.setiUserID(lUserID);
                                    lNewWallItem.setiReceivedDate(lTimeStamp);
                                    lNewWallItem.setiShareType(lShareType);
                                    lNewWallItem.setiImageWidth(lWidth);
                                    lNewWallItem.setiImageHeight(lHeight);

                                    //save the wall item to DB here
                                    if(lShareID != null) {
                                        Logger.d(TAG, "lShareID is not null. Saving");
                                        lNewWallItem.save();
                                    }
                                }

                                Logger.d(TAG, "Parsing unshared picpals");
                                // Also required: if "unshares" is missing, the shares above are
                                // already saved, but last_sync stays unchanged.
                                JSONArray lUnsharedPicpal = lData.getJSONArray("unshares");
                                Logger.d(TAG, "lUnsharedPicpal data is "+lUnsharedPicpal);
                                for(int i=0; i<lUnsharedPicpal.length(); i++){
                                    JSONObject lWallObject = lUnsharedPicpal.getJSONObject(i);  //get individual unshared note
                                    String lShareID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID); //we have the shareID now get the wall item for this broadcast
                                    Logger.d(TAG, "Deleting from database");
                                    // The stored row is removed first, and then the visible list
                                    // is updated in place, so no full reload is needed.
                                    solmeraSharedPicpal.deleteWallByShareID(lShareID);
                                    // Before the first reload there is no adapter; deleting from
                                    // the database is enough, because the next reload reads from
                                    // there.
                                    if (myWallAdapter != null) {
                                        myWallAdapter.unshareFromWall(lShareID);
                                    }
                                }
                                if (aUpdateLastSync) {
                                    // commit() writes synchronously and is reached only when both
                                    // arrays have parsed.
                                    mUserProfile.edit().putLong("last_sync", lCurrentTimeStampInSec).commit();
                                }



                            }catch (JSONException e){
                                // A parse failure is only logged; last_sync keeps its old value,
                                // so the next wall sync asks again from the same point.
                                Logger.e(TAG,"JSONException while parsing data");
                                e.printStackTrace();
                            }catch (Exception e){
                                // Any other exception, such as one from the database calls, ends
                                // the same way, with last_sync left unchanged.
                                Logger.e(TAG, "Exception while parsing");
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        };
    }

    /**
     * Errors are only logged; nothing is retried and last_sync is not touched.
     */
    public Response.ErrorListener createMyReqErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, error.toString());
                Logger.d(TAG, "Response with Error");
            }
        };
    }

    /**
     * Does nothing beyond logging when there is no connection. Otherwise it builds a GET URL that
     * starts with last_sync, which is 0 if none has been saved, so the first sync begins as
     * "?last_sync=0&&access_token=...". The request is queued on the shared Volley queue with the
     * wall-sync listener.
     */
    private void getWallImages(){
        Logger.d(TAG, "getWallImages called");
        if(solmeraNetworkUtils.checkInternetConnection(getActivity())) {
            Logger.d(TAG, "Internet is present. Downloading recent picpals");
            solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(getActivity());
            RequestQueue lQueue = volley.getRequestQueue(); //now we have the volley queue.Create request and add to Q
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    FeedConfig.getCollageImageWallShareUrl() + "?last_sync=" + mUserProfile.getLong("last_sync", 0) + "&&access_token=" + mProfile.getAccessToken() + "&&" +
                            "refresh_token=" + mProfile.getRefreshToken() + "&&user_id=" + mProfile.getmUserID(),
                    createMyReqSuccessListener(),
                    createMyReqErrorListener());
            Logger.d(TAG, "Wall sync request queued");
            lQueue.add(myReq);
        }
        else{
            Logger.e(TAG, "No internet");
        }
    }


    //this just downloads the wall item whose shareID is aSharedID
    private void checkImage(String aSharedID){
        Logger.d(TAG, "checkImage called");
        // A null id is only logged; no request is made.
        if(aSharedID == null){
            Logger.e(TAG, "aSharedID is null. Cannot download");
        }
        else {
            Logger.d(TAG, "downloading shared wall with ID " + aSharedID);
            solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(getActivity());
            RequestQueue lQueue = volley.getRequestQueue(); //now we have the volley queue.Create request and add to Q
            // Unlike getWallImages, this does not check connectivity. The share id is appended
            // directly to the load-share URL, and it passes false so a single download never moves
            // last_sync.
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    FeedConfig.getCollageImageLoadWallShareUrl() + aSharedID + "&&access_token=" + mProfile.getAccessToken() + "&&" +
                            "refresh_token=" + mProfile.getRefreshToken()+ "&&user_id=" + mProfile.getmUserID(),
                    createMyReqSuccessListener(false),
                    createMyReqErrorListener());
            Logger.d(TAG, "Shared wall request queued");
            lQueue.add(myReq);
        }
    }

    private void registerBroadcastReceiver(){
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        IntentFilter filter = new IntentFilter("RefreshWall");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Local broadcast received");
            // The action is checked again, although the filter registers only "RefreshWall".
            if (intent.getAction().equals("RefreshWall")) {
                Logger.d(TAG, "broadcast received to refresh list");
                // A new task is created for each broadcast, because an AsyncTask instance can run
                // only once.
                new LoadShareImageAsync().execute();
            }
        }
    };

    /**
     * doInBackground refills the shared list off the main thread; onPostExecute then runs on the
     * main thread, where views may be touched.
     */
    private class LoadShareImageAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d(TAG, "Loading images into list");
            // The list is cleared first, so a reload replaces its contents rather than appending.
            mSharedCollageImagesList.clear();
            // Reading the database here keeps that query off the main thread.
            mSharedCollageImagesList.addAll(solmeraSharedPicpal.getMyWall());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.d(TAG, "Setting adapter");
            // Each reload replaces the adapter, so myWallAdapter always points at the one the
            // unshare parser should update.
            myWallAdapter = new MyWallAdapter(getActivity(), mSharedCollageImagesList);
            mImageList.setAdapter(myWallAdapter);
        }
    }
}
