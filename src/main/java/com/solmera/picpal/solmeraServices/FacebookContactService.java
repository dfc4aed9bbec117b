/*
 * Keeps the user's friend list in step with the app server and mirrors the server's answers into
 * the ActiveAndroid contact table and the application's shared contact map and list. From
 * onCreate, a Timer ticks every 60 seconds. Each tick requests suggested friends and, when online
 * and more than a minute has passed since the last recorded sync, runs getAllFriendsFromServer.
 * That method parses the server's friends, then branches on how the user registered: stored
 * contacts for "Mail", otherwise Facebook friends. Both branches build an id-to-JSON map for
 * checkForRegisteredUsers, which saves the entries, sends the ids to the server and parses the
 * reply with a refresh broadcast. Local broadcasts "UserUpdate", "UpdateSuggestion" and
 * "ContactSync" start the same paths on demand.
 */
package com.solmera.picpal.solmeraServices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.activity.JoinActivity;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraHttpEngine;
import com.solmera.picpal.solmeraEngine.solmeraHttpEngineCallbacks;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements solmeraHTTPUtils.onServerResponse, but every request shown here reports back through
 * solmeraHttpEngine or solmeraPicpalEngine callbacks instead.
 */
public class FacebookContactService extends Service implements solmeraHTTPUtils.onServerResponse {

    private static final String TAG = "FacebookContactService";
    /**
     * Read from the application in onCreate. It is passed to the HTTP engine, its phone number
     * filters out the user's own id in UserUpdate broadcasts, and its registration mean picks the
     * sync branch.
     */
    private solmeraProfile mUserProfile = null;
    private solmeraFacebookUtils iFacebookUtil;
    private static final int TIMER_DELAY = 60;
    /**
     * With INITIAL_TIMER_DELAY 0 and TIMER_PERIOD 60, startTimer converts both to milliseconds:
     * the first tick runs at once and later ones follow 60000 ms apart.
     */
    private static final int INITIAL_TIMER_DELAY = 0;
    private static final int TIMER_PERIOD  = 60;
    /**
     * Created in onCreate and cancelled in onDestroy. Its tasks run on the Timer's own background
     * thread, not on the main thread.
     */
    private Timer mTimer = null;
    /**
     * Written on the main thread by sendLocalBroadcast as the inverse of its success argument.
     */
    private boolean mErrorOccured = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * False until the first timer tick, so only that first getSuggestedFriends call passes true.
     */
    private boolean iIsServiceStarted = false;
    /**
     * The map object owned by PicpalApplication, not a copy. parseFBContactsAsync fetches the same
     * map and edits it in place, and handleFacebookFriends checks its size before broadcasting
     * success.
     */
    private ConcurrentHashMap<String, solmeraFacebookContact> iFacebookContacts;
    private solmeraPicpalEngine iSolmeraPicpalEngine;
    private static final String TAG1 = "Reset time 0";
    /**
     * Set in the Facebook friend-list callback and read by the AsyncTask that callback starts.
     * After assignment there it is never null, because a null list is replaced by an empty array.
     */
    JSONArray iFacebookFriendsArray;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate is called");
        mUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();
        iFacebookContacts = ((PicpalApplication) getApplicationContext()).getFacebookContacts();
        // The engine is a process-wide instance, so calls made here share its state with the rest
        // of the app.
        iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(getBaseContext());
        iFacebookUtil = new solmeraFacebookUtils();
        iFacebookUtil.initFacebookSDK(getApplicationContext());
        iFacebookUtil = new solmeraFacebookUtils();
        // The Timer must exist before startTimer schedules on it, and before onDestroy cancels it.
        mTimer = new Timer();
        // Registered before the first tick, so broadcast-driven syncs work from the start.
        registerForLocalBroadcastListener();
        startTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand is called");
        // Adds nothing to start requests; the service's lifetime comes from Service's default
        // return value and any bound clients.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks. A tick that is already running still finishes, along with any
        // callbacks it started.
        mTimer.cancel();
        // Unregisters the receiver so later local broadcasts no longer reach a destroyed service.
        UnregisterBroadcastReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process cast the binder to LocalBinder and call getService to reach
        // public methods such as getAllFriendsFromServer.
        return mBinder;
    }

    private void startTimer() {
        Logger.d(TAG, "startTimer is called");
        TimerTask task = new TimerTask() {
            public void run() {
                Logger.d(TAG, "timer callback for checking registered users");
                // the first run asks the server to start a new suggestion session
                getSuggestedFriends(!iIsServiceStarted);
                // Only ever moves the flag from false to true. Example: tick 1 passes true, then
                // the flag becomes true, so ticks 2, 3 and onward pass false.
                if(!iIsServiceStarted) {iIsServiceStarted = (iIsServiceStarted)?false:true;}
                PicpalApplication lApp = (PicpalApplication)getApplicationContext();
                // The application's notification map is cleared on every tick, whether or not the
                // device is online.
                lApp.clearNotificationHashMap();
                if (solmeraNetworkUtils.checkInternetConnection(FacebookContactService.this)) {
                    Logger.d(TAG, "Internet is present. Updating users list");
                    SharedPreferences lSharedPreference = getSharedPreferences("HuddleConfig", MODE_PRIVATE);
                    // The default of 0 makes the first check pass, since the current time minus 0
                    // is far above 60000 ms.
                    long lLastTimeContactsSynched = lSharedPreference.getLong("lastContactSyncPeriod", 0);
                    Logger.d(TAG, "lLastTimeContactsSynched: " + lLastTimeContactsSynched );
                    // Example: last recorded sync at T. A tick at T+45 s skips the exchange, and a
                    // tick at T+61 s runs it. The time is only written after a batch of two or
                    // more contacts, in checkForRegisteredUsers.
                    if(System.currentTimeMillis() - lLastTimeContactsSynched > 60*1000){
                        Logger.d(TAG, "Exchanging contacts with server");
                        getAllFriendsFromServer();
                    }
                    // Runs on every online tick, even when the contact exchange was skipped.
                    iSolmeraPicpalEngine.checkAndBecomeFriend(null);
                }
            }
        };
        // Timer.schedule with a period uses fixed-delay execution, so a slow tick pushes the
        // following ones back rather than bunching them up.
        mTimer.schedule(task, TimeUnit.SECONDS.toMillis(INITIAL_TIMER_DELAY), TimeUnit.SECONDS.toMillis(TIMER_PERIOD));
    }

    /**
     * Saves every entry of the id-keyed map in one database transaction, sends the ids to the
     * server, and on reply records the sync time for batches and parses the answer. Called by
     * addIndividualUser with one entry, and by handleFacebookFriends and
     * getContactsFromDatabaseAndVerify with full lists.
     */
    private void checkForRegisteredUsers(final HashMap<String, JSONObject> aContactMap){
        Logger.d(TAG, "checkForRegisteredUsers called");
        // A null or empty map returns before any database or server work, so no sync time is
        // recorded.
        if (aContactMap == null || aContactMap.size() == 0) {
            Logger.e(TAG, "aFriendsList is either null or empty. Not parsing");
            return;
        }
        // One entry counts as an individual update; anything larger is a batch. Example: a map of
        // 1 gives false, a map of 5 gives true. A full list that happens to hold one friend is
        // also treated as individual.
        final boolean lIsBunchOfUsers = (aContactMap.size() == 1) ? false : true;
        JSONArray lFacebookUserIDsList = new JSONArray();
        Logger.d(TAG, "Parsing aFriendsList JSONArray");
        // Groups all saves into one transaction; endTransaction in finally always closes it.
        ActiveAndroid.beginTransaction();
        try {
                // The values come out in HashMap order, not the order the list was built in.
                Object[] lUserArray = aContactMap.values().toArray();
                for(int i = 0; i < lUserArray.length; ++i){
                    JSONObject lUserObject = (JSONObject)lUserArray[i];
                    // getString throws JSONException when a key is missing. That exits the loop
                    // before the send and before setTransactionSuccessful, so endTransaction rolls
                    // back the saves already made.
                    String lUserFBID = lUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_ID);
                    String lUserName  = lUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_NAME);
                    Logger.d(TAG, "Parsed userID is " + lUserFBID + ". lDisplay is " + lUserName);
                    // In the new format each entry is an object holding the id and its source;
                    // otherwise it is just the id string. optString gives an empty string when an
                    // entry has no "Source" key.
                    if( solmeraConfig.getInstance().shouldConsiderNewUserFormat()){
                        Logger.d(TAG, "newUserFormat: considering new user format");
                        JSONObject lUserInfoObject = new JSONObject();
                        lUserInfoObject.put(HuddleJSONInfo.KEY_FACEBOOK_NEW_USERID, lUserFBID);
                        String lSource = lUserObject.optString("Source");
                        Logger.d(TAG, "newUserFormat: lSource: " + lSource + " lUserName: " + lUserName);
                        lUserInfoObject.put(HuddleJSONInfo.KEY_FACEBOOK_SOURCE,lSource);
                        lFacebookUserIDsList.put(lUserInfoObject);
                    } else {
                        lFacebookUserIDsList.put(lUserFBID);
                    }
                    // Each entry is stored locally before the server answers, and is marked not
                    // server-updated by saveFacebookFriendInDatabase.
                    saveFacebookFriendInDatabase(lUserFBID, lUserName);
                }
            Logger.d(TAG, "FacebookUserIDs JSONArray is " + lFacebookUserIDsList.toString());
            // Marked successful before the network call, so the local saves commit even if the
            // server request later fails.
            ActiveAndroid.setTransactionSuccessful();
            Logger.d(TAG, "Sending users list to server");
            solmeraHttpEngine lVerifierEngine = new solmeraHttpEngine(this, mUserProfile);
            final boolean z = lIsBunchOfUsers;
                lVerifierEngine.sendContactsInfoToServer(lFacebookUserIDsList, new solmeraHttpEngineCallbacks.OnContactsReceivedListener() {
                    @Override
                    public void onContactReceivedComplete(String aError, String aResponse) {
                        Logger.d(TAG, "Last contact exchange time noted. lIsBunchOfUsers: " + z);
                        // The time is recorded before the error check, so a failed batch still
                        // holds off the next timer-driven exchange for a minute.
                        if(z){
                            Logger.d(TAG, "updating lastContactSyncPeriod for registered users for current time " + System.currentTimeMillis());
                            SharedPreferences lPreference = getSharedPreferences("HuddleConfig", MODE_PRIVATE);
                            SharedPreferences.Editor lEditor = lPreference.edit();
                            lEditor.putLong("lastContactSyncPeriod", System.currentTimeMillis());
                            lEditor.commit();
                        }
                        Logger.d(TAG, "onContactReceivedComplete called");
                        if (aError == null) {
                            Logger.d(TAG, "No error from server");
                            if (aResponse != null) {
                                Logger.d(TAG, "Response from server is " + aResponse);
                                // For batches, every contact not marked "suggested" is reset to
                                // unavailable first. Parsing the reply then restores only those
                                // the server returned.
                                if (z == true) {
                                    resetFacebookFriendAndUpdatedFlag();}
                                // Parsed with broadcasting on and no listener, so the UI refresh
                                // comes from parseFBContactsAsync.
                                new parseFBContactsAsync(aResponse, true, null).execute();
                            }
                        } else {
                            Logger.e(TAG, "error from server " + aError);
                            if (aError.contains("AuthFailureError")) {
                            }
                            // On a server error the UI is still told to refresh, from whatever the
                            // database already holds.
                            solmeraBroadcastUtils.broadcastRefreshContacts(FacebookContactService.this.getBaseContext(), null, null);
                        }
                    }
                });
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while parsing");
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Posts to the main looper, then sends "com.groupie.contactsVerifierService" with Error set to
     * !aSuccess and stores the verification flag as true. This undoes the false that
     * handleFacebookFriends stores at its start.
     */
    private void sendLocalBroadcast(final boolean aSuccess){
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager locMang = LocalBroadcastManager.getInstance(FacebookContactService.this.getApplicationContext());
                Intent intent = new Intent("com.groupie.contactsVerifierService");
                intent.putExtra("Error", !aSuccess);
                FacebookContactService.this.mErrorOccured = !aSuccess;
                solmeraGenericUtils.storeContactsVerificationStatusFlag(FacebookContactService.this.getApplicationContext(), true);
                locMang.sendBroadcast(intent);
            }
        });
    }

    /**
     * Replaces the Facebook helper that handleFacebookFriends uses for the login check and the
     * friend-list request.
     */
    public void setFacebook(solmeraFacebookUtils f) {
        Logger.d(TAG, "setFacebook is called");
        iFacebookUtil = f;
    }

    /**
     * Required by solmeraHTTPUtils.onServerResponse. Responses that reach this method are ignored.
     */
    @Override
    public void onResponse(final String aError, final String aResponse) {
        return;
    }

    /**
     * Looks up the contact by id or creates one. It fills in the display name only when it is
     * empty, marks the row not server-updated, and saves it. A null id or name saves nothing.
     */
    private void saveFacebookFriendInDatabase(String aUserID, String aFacebookName){
        Logger.d(TAG, "saveFacebookFriendInDatabase called");
        if(aUserID!=null && aFacebookName != null) {
            Logger.d(TAG, "Saving FB friend in database with userID " + aUserID + " and name " + aFacebookName);
            // A null result means no row with this id exists yet.
            solmeraFacebookContact lNewFacebookFriend = solmeraFacebookContact.getFBContact(aUserID);
            if(lNewFacebookFriend == null)
            {
                //create new friend
                Logger.d(TAG,"Couldn't find FB friend in database. Creating new one");
                lNewFacebookFriend = new solmeraFacebookContact();
                lNewFacebookFriend.setUserID(aUserID);
                lNewFacebookFriend.setiDisplayName(aFacebookName);
            }
            Logger.d(TAG, TAG1+"saveFacebookFriendInDatabase: before lNewFacebookFriend loop: DisplayName: " +
                    lNewFacebookFriend.getNameToDisplay()+ " last time updated "+
                    lNewFacebookFriend.getLastTimeShown());
            Logger.d(TAG,"Updating as facebook friend");
                // An existing display name, for example one the server set earlier, is kept.
                // aFacebookName only fills a gap.
                if(lNewFacebookFriend.getiDisplayName() == null || lNewFacebookFriend.getiDisplayName().isEmpty())
                {
                    lNewFacebookFriend.setiDisplayName(aFacebookName);
                }
                // False marks the row as waiting for server confirmation. parseFBContactsAsync
                // sets it back to true for ids in the server's result.
                lNewFacebookFriend.setServerUpdated(false);
                lNewFacebookFriend.save();
            Logger.d(TAG, TAG1+"saveFacebookFriendInDatabase: after lNewFacebookFriend loop: DisplayName: " +
                    lNewFacebookFriend.getNameToDisplay()+ " last time updated "+
                    lNewFacebookFriend.getLastTimeShown());

        } else {
            Logger.e(TAG, "Either aUserID or aFacebookName is null. Cannot save");
        }
    }

    /**
     * Wraps one id and name as an entry keyed by the id and passes it to checkForRegisteredUsers
     * as a single-entry map. That call does not record the sync time or reset flags.
     */
    private void addIndividualUser(String aUserID, String aUserName){
        Logger.d(TAG, "addIndividualUser called");
        if(aUserID == null){
            Logger.e(TAG, "aUserID is null. Return");
            return;
        }
        JSONArray newUserJSON = new JSONArray();
        try {
            JSONObject userObject = new JSONObject();
            userObject.put(HuddleJSONInfo.KEY_FACEBOOK_ID,aUserID);
            userObject.put(HuddleJSONInfo.KEY_FACEBOOK_NAME,aUserName);
            newUserJSON.put(userObject);
            HashMap<String,JSONObject> lNewUserMap = new HashMap<>();
            lNewUserMap.put(aUserID,userObject);
            checkForRegisteredUsers(lNewUserMap);
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException while forming");
            e.printStackTrace();
        }
    }

    /**
     * A single filter covers three actions, all handled by mMessageReceiver. LocalBroadcastManager
     * delivers them on the main thread.
     */
    private void registerForLocalBroadcastListener(){
        IntentFilter filter = new IntentFilter("UserUpdate");
        filter.addAction("UpdateSuggestion");
        filter.addAction("ContactSync");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    private void UnregisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * "UserUpdate" adds one user, "UpdateSuggestion" asks for suggestions, and "ContactSync" runs
     * a full sync. A full sync started this way skips the one-minute check in startTimer.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG,"Broadcast message received");
            String lAction = intent.getAction();
            if (lAction.equals("UserUpdate")) {
                Logger.d(TAG, "Intent about update user. Getting bundle");
                Bundle lUserBundle = intent.getBundleExtra("UserBundle");
                if (lUserBundle != null) {
                    Logger.d(TAG, "lUserBundle info is " + lUserBundle.toString());
                    String lNewUserID = lUserBundle.getString("newuserid");
                    String lNewUserName = lUserBundle.getString("newusername");
                    // Ids equal to the user's own phone number are skipped, so the user never
                    // checks themselves as a contact.
                    if (lNewUserID != null && !lNewUserID.equals(mUserProfile.getPhoneNumber())) {
                        Logger.d(TAG, "lNewUserID is " + lNewUserID);
                        addIndividualUser(lNewUserID, lNewUserName);
                    }
                }
            } else if(lAction.equals("UpdateSuggestion")){
                // A missing extra defaults to false, which asks for no new suggestion session.
                boolean lShouldStartSession = intent.getBooleanExtra("SuggestionStartSession", false);
                getSuggestedFriends(lShouldStartSession);
            } else if(lAction.equals("ContactSync")){
                getAllFriendsFromServer();
            }
        }
    };

    /**
     * Clears the Facebook-friend flag and sets status "none" on every stored contact inside one
     * transaction. Because the transaction is marked successful in finally, rows saved before an
     * exception are committed.
     */
    private void resetFacebookFlag(){
        Logger.d(TAG, "resetFacebookFlag called");
        try {
            ActiveAndroid.beginTransaction();
            List<solmeraFacebookContact> lAllContacts = solmeraFacebookContact.getFacebookContacts();
            if(lAllContacts != null){
                Logger.d(TAG, "Resetting flags");
                for(solmeraFacebookContact contact : lAllContacts){
                    contact.setiIsFacebookFriend(false);
                    contact.setUserStatus("none");
                    contact.save();
                }
            }
        } catch (Exception e){
            Logger.e(TAG, "Exception while resetting");
            e.printStackTrace();
        } finally {
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Before a batch reply is parsed, marks every contact as not a Facebook friend, not
     * server-updated and "unavailable". Contacts whose server status is "suggested" are left
     * alone, so pending suggestions outlive the reset.
     */
    private void resetFacebookFriendAndUpdatedFlag(){
        Logger.d(TAG, "resetFacebookFlag called");
        try {
            ActiveAndroid.beginTransaction();
            List<solmeraFacebookContact> lAllContacts = solmeraFacebookContact.getFacebookContacts();
            if(lAllContacts != null){
                Logger.d(TAG, "Resetting flags");
                for(solmeraFacebookContact contact : lAllContacts){
                    Logger.d(TAG, TAG1+"resetFacebookFriendAndUpdatedFlag: before reset: DisplayName: " +
                            contact.getNameToDisplay()+ " last time updated "+ contact.getLastTimeShown());

                    String lServerExchangeStatus = contact.getServerExchangedStatus();
                    Logger.d(TAG, "lServerExchangeStatus: " + lServerExchangeStatus);
                    // A null status does not count as suggested, so such a contact is reset too.
                    if(lServerExchangeStatus != null &&  lServerExchangeStatus.equals("suggested")){
                        Logger.d(TAG, "Server status is suggested not changing");
                        continue;
                    }
                    contact.setiIsFacebookFriend(false);
                    contact.setServerUpdated(false);
                    contact.setServerExchangedStatus("unavailable");

                    contact.save();
                    Logger.d(TAG, TAG1+"resetFacebookFriendAndUpdatedFlag: after reset: DisplayName: " +
                            contact.getNameToDisplay()+ " last time updated "+ contact.getLastTimeShown());
                }
            }
        } catch (Exception e){
            Logger.e(TAG, "Exception while resetting");
            e.printStackTrace();
        } finally {
            // The inner try keeps a failure while closing the transaction from escaping into the
            // HTTP callback that called this method.
            try{
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();} catch (Exception ex1){
                ex1.printStackTrace();
            }
        }
        // Re-reads the table only to log each contact after the reset.
        List<solmeraFacebookContact> lAllContacts_afterReset = solmeraFacebookContact.getFacebookContacts();
        if(lAllContacts_afterReset != null){
            Logger.d(TAG, "After Resetting flags");
            for(solmeraFacebookContact contact : lAllContacts_afterReset){
                Logger.d(TAG, TAG1+" After resetFacebookFriendAndUpdatedFlag: before reset: DisplayName: " +
                        contact.getNameToDisplay()+ " last time updated "+ contact.getLastTimeShown());

            }
        }
    }

    /**
     * If a Facebook helper is set, clears the verification flag and, when logged in, requests the
     * friend list on the main thread. The callback hands the list to an AsyncTask that saves each
     * friend, may send the ids once, merges in stored contacts, and calls checkForRegisteredUsers.
     */
    private void handleFacebookFriends(){
                if (iFacebookUtil != null) {
                    Logger.d(TAG, "iFacebookUtil is not null. Starting contacts");
                    solmeraGenericUtils.storeContactsVerificationStatusFlag(getApplicationContext(),false);
                    boolean lIsLoggedIn = iFacebookUtil.isLoggedIn();
                    if (lIsLoggedIn) {
                        Logger.d(TAG, "User is loggedIn");
                        // The friend-list request is started from the main looper rather than from
                        // the thread that called this method, which may be the Timer or an
                        // AsyncTask thread.
                        Handler lFBPalsHandler = new Handler(Looper.getMainLooper());
                        lFBPalsHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                iFacebookUtil.friendsList(new solmeraFacebookUtils.FriendListListener() {
                                    @Override
                                    public void onFriendListAvailable(final String aError, JSONArray aFriendList) {
                                        Logger.d(TAG, "onFriendListAvailable is called");
                                        if (aError == null) {
                                            Logger.d(TAG, "No error in response");
                                            // Replacing null with an empty array makes the friend
                                            // loop run zero times. Stored contacts are still
                                            // merged and checked.
                                            iFacebookFriendsArray = aFriendList;
                                            if (iFacebookFriendsArray == null) {
                                                Logger.w(TAG, "iFacebookArray is null. Assigning new JSONArray");
                                                iFacebookFriendsArray = new JSONArray();
                                            }
                                            // Parsing and database writes run on an AsyncTask
                                            // background thread, off the main thread.
                                            AsyncTask<Void, Void, Void> lAsync = new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    HashMap<String, JSONObject> lFriendsList = new HashMap<String, JSONObject>();
                                                    if (iFacebookFriendsArray != null) {
                                                        for (int lCount = 0; lCount < iFacebookFriendsArray.length(); lCount++) {
                                                            try {
                                                                // An entry without an id throws JSONException. The
                                                                // empty catch skips only that entry, and the loop
                                                                // goes on.
                                                                JSONObject lFacebookFriend = iFacebookFriendsArray.getJSONObject(lCount);
                                                                Logger.d(TAG, "lFacebookFriend: " + lFacebookFriend.toString());
                                                                String lFacebookID = lFacebookFriend.getString(HuddleJSONInfo.KEY_FACEBOOK_ID);
                                                                if(solmeraConfig.getInstance().shouldConsiderNewUserFormat()){
                                                                    // The source is added to the same object that
                                                                    // becomes the map value, so checkForRegisteredUsers
                                                                    // later reads "FaceBook" from it.
                                                                    lFacebookFriend.put("Source", "FaceBook");
                                                                 }
                                                                // A repeated id replaces the earlier entry, so each
                                                                // id appears once in the map.
                                                                lFriendsList.put(lFacebookID, lFacebookFriend);
                                                                solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lFacebookID);
                                                                if(lContact == null)
                                                                {
                                                                    Logger.d(TAG, TAG1+"lContact is null. Constructing new lContact");
                                                                    lContact = new solmeraFacebookContact();
                                                                    lContact.setUserID(lFacebookID);
                                                                }
                                                                Logger.d(TAG, TAG1+"handleFacebookFriends: before parse FBarray: DisplayName: " +
                                                                        lContact.getNameToDisplay() + " last time updated "+ lContact.getLastTimeShown());
                                                                // Every friend on the list is marked a Facebook
                                                                // friend, whether the row is new or existing.
                                                                lContact.setiIsFacebookFriend(true);
                                                                if(solmeraConfig.getInstance().shouldConsiderNewUserFormat()){
                                                                    lContact.setUserSource("FaceBook");
                                                                }
                                                                lContact.save();
                                                                Logger.d(TAG, TAG1+"handleFacebookFriends: after parse FBarray: DisplayName: " +
                                                                        lContact.getNameToDisplay() + " last time updated "+ lContact.getLastTimeShown());
                                                            } catch (JSONException e) {
                                                        }
                                                        }
                                                        final solmeraSharedPreference lPreference = new solmeraSharedPreference(getBaseContext(), "UserProfile");
                                                        // A count of 0 or less means the ids have not been
                                                        // sent yet. It becomes 1 only after a successful
                                                        // send, so a failed send is retried on the next run.
                                                        int lSentCount = lPreference.didLetFriendsKnow();
                                                        Logger.d(TAG, "lSentCount: " + lSentCount);
                                                        if (lSentCount <= 0) {
                                                            Logger.d(TAG, "lSentCount is 0. Sending facebook friends to let know");
                                                            ArrayList<String> lContactsToSend = new ArrayList<>();
                                                            // Only Facebook ids are sent here, because stored
                                                            // contacts are merged into the map later.
                                                            for (String lUserID : lFriendsList.keySet()) {
                                                                lContactsToSend.add("" + lUserID + "");
                                                            }
                                                            iSolmeraPicpalEngine.sendFacebookFriends(lContactsToSend, new solmeraPicpalEngineCallbacks.OnFacebookFriendsSendListener() {
                                                                @Override
                                                                public void onFacebookFriendsListSent(String aError, boolean aIsFacebookFriendsListSent) {
                                                                    if (aError != null) {
                                                                        Logger.d(TAG, "aError: " + aError);
                                                                    } else {
                                                                        lPreference.setFriendsLetKnow(1);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        if (iFacebookFriendsArray != null) {
                                                            Logger.d(TAG, "aFriendsList is " + iFacebookFriendsArray);
                                                            Logger.d(TAG, "resetting flag");
                                                            List<solmeraFacebookContact> facebookContacts = solmeraFacebookContact.getFacebookContacts();
                                                            try {
                                                                List<solmeraFacebookContact> lAllcontacts = facebookContacts;
                                                                for (solmeraFacebookContact lIndividualContacts : lAllcontacts) {
                                                                    JSONObject lUserObject = new JSONObject();
                                                                    Logger.d(TAG, TAG1+"handleFacebookFriends: before lIndividualContacts loop: DisplayName: " +
                                                                            lIndividualContacts.getNameToDisplay()+ " last time updated "+
                                                                            lIndividualContacts.getLastTimeShown());
                                                                    // Stored contacts that are not Facebook friends are
                                                                    // added with their id and stored name, so the server
                                                                    // checks them too. Example: Facebook gives A and B
                                                                    // and the table holds A, B and C, so the map holds
                                                                    // the Facebook objects for A and B plus a
                                                                    // stored-data object for C.
                                                                    if (!lFriendsList.containsKey(lIndividualContacts.getUserID())) {
                                                                        lUserObject.put(HuddleJSONInfo.KEY_FACEBOOK_ID, lIndividualContacts.getUserID());
                                                                        lUserObject.put(HuddleJSONInfo.KEY_FACEBOOK_NAME, lIndividualContacts.getUserName());
                                                                        lFriendsList.put(lIndividualContacts.getUserID(), lUserObject);
                                                                    }
                                                                }
                                                                Logger.d(TAG, "all freids " + iFacebookFriendsArray.toString());
                                                            } catch (JSONException e) {
                                                                Logger.d(TAG, "JSONException while adding");
                                                            }
                                                            // The merged map goes to the server. With two or
                                                            // more entries it counts as a batch and resets
                                                            // flags.
                                                            checkForRegisteredUsers(lFriendsList);
                                                        }
                                                    }
                                                    return null;
                                                }
                                            };
                                            lAsync.execute();
                                        } else {
                                            Logger.e(TAG, "Error in facebook friends " + aError);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        Logger.e(TAG, "User is not logged in");
                    }

                    // Success is broadcast as soon as the application map has any entry. It does
                    // not wait for the friend-list request or its background task.
                    if(iFacebookContacts.size() > 0) {
                        sendLocalBroadcast(true);
                    }
                }
            }

    /**
     * Asks the server for the user's friends. On success it parses them without broadcasting, then
     * runs the registration-specific step from the parse listener. On error it runs that step at
     * once. Public so bound clients and the "ContactSync" broadcast can trigger a full sync.
     */
    public void getAllFriendsFromServer(){
                Logger.d(TAG, "getAllFriedsFromServer()++");
                iSolmeraPicpalEngine.getAllFriendsFromPicpalServer(new solmeraPicpalEngineCallbacks.OnFriedsFromPicpalListener() {
                    @Override
                    public void OnFriendsFromPicpalAvailable(String aError, String aResponse) {
                        Logger.d(TAG, "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer ++");
                        // "Mail" sends the flow to stored contacts. Any other value, including
                        // null, sends it to Facebook friends.
                        final String lRegisterMean = mUserProfile.getiRegisteredMean();
                        Logger.d(TAG, "OnFriendsFromPicpalAvailable: lRegisterMean: " + lRegisterMean);
                        if(aError != null ){
                            Logger.e(TAG, "Error in getting friends");
                            if(lRegisterMean != null && lRegisterMean.equals("Mail")){
                                getContactsFromDatabaseAndVerify();
                            } else {
                                handleFacebookFriends();
                            }
                            Logger.d(TAG, "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer --");
                        } else {
                            Logger.d(TAG, "Response to parse is : " + aResponse);
                            // Broadcasting is off here because checkForRegisteredUsers parses its
                            // own reply later with broadcasting on. If parsing throws, the
                            // listener is never called and this run stops after the parse.
                            parseFBContactsAsync parseFriendsAsync = new parseFBContactsAsync(aResponse, false, new iUserParseListener() {
                                @Override
                                public void onUserParseComplete(String aError) {
                                    if(lRegisterMean != null && lRegisterMean.equals("Mail")){
                                        getContactsFromDatabaseAndVerify();
                                    } else {
                                        handleFacebookFriends();
                                    }
                                }
                            });
                            parseFriendsAsync.execute();
                        }
                    }
                });
                Logger.d(TAG, "getAllFriedsFromServer()--");
    }


    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself, so callers share its state.
         */
        public FacebookContactService getService() {
            Logger.d(TAG, "getService of FacebookContactService is called");
            return FacebookContactService.this;
        }
    }

    /**
     * Parses a server reply holding a result array. Each user is inserted or updated and marked
     * server-updated. When broadcasting is on, the task rebuilds the application's contact map and
     * list from the table, drops the user's own entry, unavailable non-friends and unnamed
     * contacts, then broadcasts a refresh.
     */
    class parseFBContactsAsync extends AsyncTask<Void,Void,Void>{
        private String iResponseJSONString = null;
        private boolean iShouldBroadcast = false;
        private iUserParseListener iListener;

        public parseFBContactsAsync(String aResponse, boolean aShouldBroadcast, iUserParseListener aListener) {
            iResponseJSONString = aResponse;
            iShouldBroadcast = aShouldBroadcast;
            iListener = aListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d(TAG, "doInBackground of parseFBContactsAsync is called");
            // A null response only reports "iResponse is null" to the listener; no database work
            // is done.
            if(iResponseJSONString == null){
                Logger.e(TAG, "doInBackground: iResponseJSONString is null. cannot parse");
                if(iListener != null){
                    iListener.onUserParseComplete("iResponse is null");
                }
                return null;
            }
            Logger.d(TAG, "doInBackground: Parsing iResponseJSONString");
            try{
                Logger.d(TAG, "doInBackground: beginningTransaction");
                // All writes share one transaction. The finally block marks it successful and ends
                // it, even after an exception.
                ActiveAndroid.beginTransaction();
                JSONObject lResponseJSONObject = new JSONObject(iResponseJSONString);
                JSONArray lResultArray = lResponseJSONObject.getJSONArray(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
                // Both collections belong to PicpalApplication and are edited in place, so other
                // components see the changes.
                ConcurrentHashMap<String ,solmeraFacebookContact> lFBContacts = ((PicpalApplication)getApplicationContext()).getFacebookContacts();
                List<solmeraFacebookContact> lFBContactsList = PicpalApplication.getiFacebookContacts();
                Logger.d(TAG, "doInBackground: Clearing list ");
                solmeraFacebookContact lContact = null;
                for(int i = 0; i < lResultArray.length(); i++){
                    JSONObject lUserJSONObject = lResultArray.getJSONObject(i);
                    // Every field is read with getString, so an entry missing any of them throws.
                    // The rest of the array is abandoned, while rows saved earlier still commit in
                    // finally.
                    String lUserID = lUserJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    String lUserNAME = lUserJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERNAME);
                    String lUserImageID = lUserJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID);
                    String lUserDisplayName = lUserJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
                    String lUserVersion = lUserJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USER_VERSION);
                    String lUserStatus = lUserJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);
                    Logger.d(TAG, "doInBackground: lUserDisplayName: " + lUserDisplayName +
                            " lUserID: " + lUserID + " lUserNAME: " + lUserNAME + " lUserVersion: " + lUserVersion +
                            " lUserStatus: "+ lUserStatus);
                    lContact = solmeraFacebookContact.getFBContact(lUserID);
                    if(lContact == null){
                        Logger.d(TAG, "doInBackground: Couldn't find contact. Creating new one for lUserDisplayName: " + lUserDisplayName);
                        lContact = new solmeraFacebookContact();
                        lContact.setUserID(lUserID);
                    }
                    Logger.d(TAG, "doInBackground: lContact is not null. Updating ");
                    if(lUserNAME != null){
                        Logger.d(TAG, "doInBackground: lUserName is " + lUserNAME + ". Adding to database");
                        lContact.setUserName(lUserNAME);
                    }
                    // An empty display name from the server keeps the name already stored.
                    if(lUserDisplayName != null && !lUserDisplayName.isEmpty() ){
                        Logger.d(TAG, "doInBackground: lUserDisplayName is " + lUserDisplayName + ". Adding to database");
                        lContact.setiDisplayName(lUserDisplayName);
                    }
                    if(lUserImageID != null){
                        Logger.d(TAG, "doInBackground: lUserImageID is " + lUserImageID + ". Adding to database");
                        lContact.setUserImageID(lUserImageID);}
                    if(lUserVersion != null) {
                        Logger.d(TAG, "doInBackground: lUserVersion is " + lUserVersion + ". Adding to database");
                        lContact.setiUserVersion(lUserVersion);}
                    if(lUserStatus != null) {
                        Logger.d(TAG, "doInBackground: lUserStatus is " + lUserStatus + ". Adding to database");
                        lContact.setServerExchangedStatus(lUserStatus);
                        // Status "both" also marks the contact as shown. Other statuses leave that
                        // flag unchanged.
                        if(lUserStatus.equals("both")){
                            lContact.setIsContactShown(true);
                        }
                    }
                    if(lUserID != null){
                        Logger.d(TAG, "doInBackground: lUserID is not null. Saving in database and application level");
                        // Rows named by the server become server-updated, reversing the false set
                        // by saveFacebookFriendInDatabase and the batch reset.
                        lContact.setServerUpdated(true);
                        lContact.save();
                        Logger.d(TAG, TAG1+"parseFBContactsAsync: after lContact loop: DisplayName: " +
                                lContact.getNameToDisplay()+ " last time updated "+ lContact.getLastTimeShown());
                    } else {
                        Logger.w(TAG, "lUserID is null. Destroying");
                    }
                }
                // The listener runs on this background thread while the transaction is still open,
                // so the next step of getAllFriendsFromServer starts from here.
                if(iListener != null){
                    iListener.onUserParseComplete(null);
                }

                if(iShouldBroadcast){
                    List<solmeraFacebookContact> lContactsListBeforeStatus = solmeraFacebookContact.getFacebookContacts();
                    Logger.d(TAG, "doInBackground: lContactsListBeforeModification size: " + lContactsListBeforeStatus.size());
                    // The list is read again after each of these two calls. The loop below
                    // therefore sees only rows that remain after deleteUnregisteredUsers.
                    solmeraFacebookContact.copyStatusFromServerToContact();
                    List<solmeraFacebookContact> lContactsListBeforeModification = solmeraFacebookContact.getFacebookContacts();
                    Logger.d(TAG, "doInBackground: lContactsListBeforeModification size: " + lContactsListBeforeModification.size());
                    solmeraFacebookContact.deleteUnregisteredUsers();
                    List<solmeraFacebookContact> lContactsList = solmeraFacebookContact.getFacebookContacts();
                    Logger.d(TAG, "doInBackground: lContactsList size: " + lContactsList.size());
                    for(int lContactsPosition = 0; lContactsPosition < lContactsList.size(); lContactsPosition++){
                        lContact = lContactsList.get(lContactsPosition);
                        boolean lIsContactUpdated = false;
                        // The map is keyed by user id, so the fresh database object replaces any
                        // older object for the same id.
                        lFBContacts.put(lContact.getUserID(),lContact);
                        Logger.d(TAG, "doInBackground: Searching in lFBContactList for contact presence");
                        // A linear search by id. When a match is found, only its status is copied
                        // onto the existing list object, which keeps its other fields.
                        for(solmeraFacebookContact lIndividualContact : lFBContactsList) {
                            String userID = lIndividualContact.getUserID();
                            if (userID.equals(lContact.getUserID())) {
                                Logger.d(TAG, "doInBackground: Contact found updating");
                                lIndividualContact.setUserStatus(lContact.getUserStatus());
                                lIsContactUpdated = true;
                                break;
                            }
                        }

                        // Contacts not yet in the application list are appended.
                        if(!lIsContactUpdated) {
                            Logger.d(TAG, "doInBackground: lIsContactUpdated not");
                            lFBContactsList.add(lContact);
                        }
                    }
                    Logger.d(TAG, "doInBackground: Removing own user ID from hashmap");
                    // The user's own id is removed from the map here and from the table next. An
                    // SQLiteException from the table removal is logged and ignored.
                    lFBContacts.remove(iSolmeraPicpalEngine.getProfileUser().getmUserID());
                    try {
                        solmeraFacebookContact.removeContact(iSolmeraPicpalEngine.getProfileUser().getmUserID());
                    } catch (SQLiteException ex){
                        ex.printStackTrace();
                    }

                    // A ConcurrentHashMap's values can be iterated while entries are removed
                    // without a ConcurrentModificationException. An entry is dropped if it is
                    // "unavailable" and not a Facebook friend, or if it has no display name.
                    for(solmeraFacebookContact lContact1 : lFBContacts.values()){
                        String lStatus = lContact1.getUserStatus();
                        Logger.d(TAG, "lFBContacts: DisplayName: " +
                                lContact1.getiDisplayName()+ " lStatus: "+ lStatus
                                + " isiIsFacebookFriend: " +lContact1.isiIsFacebookFriend());
                        if( lStatus!= null && lStatus.equals("unavailable") && !lContact1.isiIsFacebookFriend()  ){
                            lFBContacts.remove(lContact1.getUserID());
                        } else {
                            String lDisplayname = lContact1.getiDisplayName();
                            if(lDisplayname == null || lDisplayname.isEmpty()){
                                lFBContacts.remove(lContact1.getUserID());
                            }
                        }
                    }


                    // After each removal the index is stepped back so the element that shifts down
                    // is not skipped. Example: in [A, B, C], removing A at 0 sets the index to -1,
                    // and the increment brings it back to 0, which now holds B.
                    for(int lUserPosition = 0; lUserPosition < lFBContactsList.size(); lUserPosition++){
                        solmeraFacebookContact lContact1 = lFBContactsList.get(lUserPosition);
                        String lStatus = lContact1.getUserStatus();
                        Logger.d(TAG, "doInBackground: lFBContactsList: DisplayName: " +
                                lContact1.getiDisplayName()+ " lStatus: "+ lStatus
                                + " isiIsFacebookFriend: " +lContact1.isiIsFacebookFriend());
                        // Applies the same drop rule as the map, plus an own-id check, since the
                        // list search above matched by id only.
                        if( lStatus!= null && lStatus.equals("unavailable") && !lContact1.isiIsFacebookFriend()){
                            lFBContactsList.remove(lUserPosition);
                            lUserPosition--;
                        } else {
                            String lUserID = lContact1.getUserID();
                            if( lUserID != null &&
                                    lUserID.equals(iSolmeraPicpalEngine.getProfileUser().getmUserID())){
                                Logger.d(TAG, "doInBackground: ID is of own user. Removing");
                                lFBContactsList.remove(lUserPosition);
                                lUserPosition--;
                            } else {
                                String lDisplayname = lContact1.getiDisplayName();
                                if(lDisplayname == null || lDisplayname.isEmpty()){
                                    lFBContactsList.remove(lUserPosition);
                                    lUserPosition--;
                                }
                            }
                        }

                    }
                }
                // The refresh broadcast is sent after the map and list are rebuilt, so receivers
                // see the updated collections.
                if(iShouldBroadcast){
                    Logger.d(TAG, "doInBackground: Broadcasting contacts parsing result");
                    solmeraBroadcastUtils.broadcastRefreshContacts(FacebookContactService.this.getBaseContext(),null,null);
                }


            } catch (JSONException e) {
                Logger.e(TAG, "Exception while parsing");
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            finally {
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
            }
            return null;
        }
    }

    /**
     * A null argument means parsing finished. A non-null one is sent only when the response was
     * null.
     */
    public interface iUserParseListener {
        void onUserParseComplete(String aError);
    }

    private void startLoginActivity() {
        Logger.d(TAG, "Stopping Socket connection service");
        Intent loginIntent = new Intent(this, JoinActivity.class);
        // Opens JoinActivity in a new task and clears the existing task stack, which a Service
        // needs in order to start an activity.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }
    /**
     * Gets the engine if it is missing, stops the socket service, clears all engine data, opens
     * the join screen, then stops this service.
     */
    private void deleteAccount(){
        if(iSolmeraPicpalEngine == null){
            iSolmeraPicpalEngine  = solmeraPicpalEngine.getInstance(getBaseContext());
        }
        solmeraBroadcastUtils.broadcastStopSocketService(getBaseContext());
        iSolmeraPicpalEngine.clearAllData();
        startLoginActivity();
        FacebookContactService.this.stopSelf();
    }

    /**
     * On success, deletes stored suggested users, sets the show-suggestions preference, and parses
     * the new response with broadcasting. On error, the existing suggestions stay untouched.
     */
    private void getSuggestedFriends(boolean aShouldStartSession) {
        Logger.d(TAG, "getSuggestedFriends()++");
        Logger.d(TAG, "getSuggestedFriends(): " + aShouldStartSession);
        iSolmeraPicpalEngine.getSuggestedFriends(aShouldStartSession, new solmeraPicpalEngineCallbacks.OnSuggestedFriendsListener() {
            @Override
            public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                Logger.d(TAG, "onSuggestedFriendsAvailable: ");
                if(aError != null){
                    Logger.e(TAG, "aError: " + aError);
                } else {
                    solmeraFacebookContact.deleteSuggestedUsers();
                    Logger.d(TAG, "onSuggestedFriendsAvailable: aResponse: " + aResponse);
                    solmeraSharedPreference lPreference = new solmeraSharedPreference(getBaseContext(), "UserProfile");
                    lPreference.setShouldShowSuggestedFriends(true);
                    new parseFBContactsAsync(aResponse, true, null).execute();
                }
            }
        });
    }

    /**
     * The branch for users registered by "Mail". In the background it builds the id map from every
     * stored contact, sends the ids once if not yet sent, and passes the map to
     * checkForRegisteredUsers.
     */
    private void getContactsFromDatabaseAndVerify(){
        Logger.d(TAG, "getContactsFromDatabaseAndVerify()++");
        AsyncTask<Void, Void,Void> lAsync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, JSONObject> lFriendsList = new HashMap<String, JSONObject>();
                List<solmeraFacebookContact> facebookContacts = solmeraFacebookContact.getFacebookContacts();
                try {
                    List<solmeraFacebookContact> lAllcontacts = facebookContacts;
                    Logger.d(TAG, "getContactsFromDatabaseAndVerify:  allcontactsSize: " + lAllcontacts.size());
                    for (solmeraFacebookContact lIndividualContacts : lAllcontacts) {
                        JSONObject lUserObject = new JSONObject();
                        Logger.d(TAG, TAG1+"getContactsFromDatabaseAndVerify: handleFacebookFriends: before lIndividualContacts loop: DisplayName: " +
                                lIndividualContacts.getNameToDisplay()+ " last time updated "+
                                lIndividualContacts.getLastTimeShown());
                        // If the table holds the same id twice, the first row's data is kept.
                        if (!lFriendsList.containsKey(lIndividualContacts.getUserID())) {
                            lUserObject.put(HuddleJSONInfo.KEY_FACEBOOK_ID, lIndividualContacts.getUserID());
                            lUserObject.put(HuddleJSONInfo.KEY_FACEBOOK_NAME, lIndividualContacts.getUserName());
                            lFriendsList.put(lIndividualContacts.getUserID(), lUserObject);
                        }
                    }
                    Logger.d(TAG, "getContactsFromDatabaseAndVerify: all freids " + lFriendsList.toString());
                } catch (JSONException e) {
                    Logger.d(TAG, "JSONException while adding");
                } catch (Exception e){
                    // Any other exception ends map building early. The entries collected so far
                    // are still sent and checked.
                    e.printStackTrace();
                }
                final solmeraSharedPreference lPreference = new solmeraSharedPreference(getBaseContext(), "UserProfile");
                int lSentCount = lPreference.didLetFriendsKnow();
                Logger.d(TAG, "getContactsFromDatabaseAndVerify: lSentCount: " + lSentCount);
                if(lSentCount <= 0){
                    Logger.d(TAG, "getContactsFromDatabaseAndVerify: lSentCount is 0. Sending facebook friends to let know");
                    ArrayList<String> lContactsToSend = new ArrayList<>();
                    for(String lUserID : lFriendsList.keySet()){
                        lContactsToSend.add("" + lUserID +"");
                    }
                    iSolmeraPicpalEngine.sendFacebookFriends(lContactsToSend, new solmeraPicpalEngineCallbacks.OnFacebookFriendsSendListener() {
                        @Override
                        public void onFacebookFriendsListSent(String aError, boolean aIsFacebookFriendsListSent) {
                            if(aError != null) {
                                Logger.d(TAG, "aError: " + aError);
                            } else {
                                lPreference.setFriendsLetKnow(1);
                            }
                        }
                    });
                }
                // checkForRegisteredUsers and its transaction run on this AsyncTask thread. A map
                // with two or more entries counts as a batch.
                checkForRegisteredUsers(lFriendsList);
                return null;
            }
        };
        lAsync.execute();
        Logger.d(TAG, "getContactsFromDatabaseAndVerify()--");
    }

}
