/*
 * Coordinates the app's group picture sessions, called huddles: one process-wide engine keeps a
 * map from huddle ID to IndividualHuddleEngine, routes text and binary socket messages to the
 * matching entry, and rebuilds entries from the database when the socket service connects or a
 * message arrives for an unmapped ID. A repeating timer drives periodic work: each tick asks every
 * mapped engine to send pending images and friend requests, and every sixth tick refreshes the
 * shared-picture wall. An event timer fires per huddle to start or skip the final image download.
 * Local broadcasts trigger leaving dismissed huddles, rejecting one huddle, or a wall refresh.
 * Like, comment, share and friend calls build HTTP requests from the stored user profile and
 * report results through single-slot listener interfaces.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives socket callbacks through SocketConnectionCallback once registered in the service
 * connection below; text payloads are routed by huddle ID and binary payloads by their first 32
 * bytes. All huddle state is held in iHuddleMap, so engines built but not added there receive no
 * routed messages and are not visited by the periodic send checks.
 */
public class HuddleEngine implements SocketConnectionService.SocketConnectionCallback {

    private static final String TAG = "HuddleEngine";
    /**
     * Set by getInstance on first use; the constructor is public, so calling it directly builds a
     * second engine with its own receiver, timers and service binding.
     */
    private static HuddleEngine iHuddleEngine;
    /**
     * Stays null until onServiceConnected runs, and every IndividualHuddleEngine built here is
     * handed the value current at that moment, so engines created before the binding completes
     * receive null.
     */
    SocketConnectionService mService;
    SocketConnectionService.LocalBinder mSocketBinder;

    private Context mContext;

    /**
     * Keyed by huddle ID, which is the same value used as the picpal media ID in the database;
     * addHuddle keeps the first engine stored for an ID and ignores later ones.
     */
    private HashMap<String, IndividualHuddleEngine> iHuddleMap = new HashMap<String, IndividualHuddleEngine>();

    /**
     * JSON keys for server responses; RESULT and TIMESTAMP are read by the like, comment and
     * shared-image parsers below, while the remaining keys are only DISPLAY_NAME in use within
     * this file.
     */
    private static final String RESULT = "iResult";
    private static final String USER_ID = "iUserId";
    private static final String DISPLAY_NAME = "iDisplayName";
    private static final String PROFILE_IMAGE_ID = "iProfileImageId";
    private static final String USER_NAME = "iUsername";
    private static final String TIMESTAMP = "timestamp";
    private static final String COMMENT = "comment";

    /**
     * Holds one scheduled event per tracked huddle; built in init(), and its expiry handler
     * decides whether the huddle's final image still has to be downloaded.
     */
    solmeraEventsTimer iSolmeraEventTimer;
    private solmeraTimer iTimer;
    solmeraProfile iUserProfile;
    private solmeraMediaEngine iMediaEngine;

    private onPicpalFriendResponseListener iOnPicpalFriendResponseListener;
    private onCollageLikeListener iOnCollageLikeListener;
    private onCommentListener iOnCommentListener;
    private solmeraPicpalEngine iPicpalEngine;
    private solmeraHttpEngine imyndbeeHttpEngine;
    /**
     * Guards updateSharedImages against overlapping runs; set before the HTTP call and cleared at
     * the start of its callback, or externally through resetProgressOfSharedImages.
     */
    private boolean iUpdateStatus = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder and service, then registers this engine for socket callbacks
            // before rebuilding incomplete huddles, so those rebuilt engines are constructed with
            // a non-null service.
            Logger.d(TAG, "Service connected");
            mSocketBinder = (SocketConnectionService.LocalBinder) service;
            mService = mSocketBinder.getService();
            mService.registerForCallback(HuddleEngine.this);
            // Runs on every connection, including reconnects; addHuddle skips IDs already in the
            // map, so existing engines are kept rather than replaced.
            addIncompleteHuddles();
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Local broadcast received");
            String action = intent.getAction();
            // Intents without an action are logged and ignored; the three actions accepted here
            // match the filter built in registerBroadcastReceiver.
            if (action == null) {
                Logger.e(TAG, "Action is null. returning");
            } else {
                if (action.equals(solmeraBroadcastUtils.BROADCAST_SOCKET_CONNECTION_OPEN)) {
                    Logger.d(TAG, "Broadcast received about the socket connection. Leaving dismissed picpals");

                    // Whenever the socket opens (after connectivity is back, for one), leave is
                    // sent again for every picpal stored as dismissed. Engines built here are not
                    // added to the map.
                    List<solmeraPicpal> lDismissedPicpal = solmeraPicpal.getDismissedPicpals();
                    // An empty or missing dismissed list ends the handler early, which is fine
                    // here because this branch is the last work for this action.
                    if (lDismissedPicpal == null || lDismissedPicpal.isEmpty()) {
                        Logger.e(TAG, "Either lDismissedPicpal is null or emtpy. Return");
                        return;
                    }

                    Logger.d(TAG, "leaving dismissed Picpals");

                    for (solmeraPicpal lPicpal : lDismissedPicpal) {
                        // createHuddleFromDatabase returns the mapped engine when one exists,
                        // otherwise a fresh engine that is not stored, so leaving a dismissed
                        // huddle does not bring it back into the map.
                        IndividualHuddleEngine lHuddleEngine = createHuddleFromDatabase(lPicpal.getmID());
                        if (lHuddleEngine == null) {
                            Logger.e(TAG, "lHuddleEngine is null. Continue");
                            continue;
                        } else {
                            lHuddleEngine.leaveHuddle();
                            continue;
                        }
                    }

                } else if (action.equals("HuddleReject")) {

                    Logger.d(TAG, "broadcast received to reject Huddle");
                    // The reject intent must carry the huddle ID under the extra key "HuddleID";
                    // without it nothing is updated or broadcast.
                    String lHuddleID = intent.getStringExtra("HuddleID");
                    if (lHuddleID == null) {
                        Logger.e(TAG, "HuddleID is null. Cannot send reject");
                        return;
                    }
                    Logger.d(TAG, "Checking Huddle to reject with HuddleID " + lHuddleID);
                    // The row is marked HuddleDismissed before leaving, and getHuddleAndPassInfo
                    // drops any later socket payload for a picpal in that status, so messages
                    // arriving after the reject are not routed into an engine.
                    solmeraPicpal.updateCollageStatus(lHuddleID, "HuddleDismissed");
                    // Prefers the live engine; if the huddle is not mapped, a temporary one is
                    // built from the database just to send the leave command.
                    IndividualHuddleEngine lHuddle = getHuddle(lHuddleID);
                    if (lHuddle == null) {
                        Logger.d(TAG, "mHuddle is null. Trying to create from database");
                        lHuddle = createHuddleFromDatabase(lHuddleID);
                    }

                    if (lHuddle != null) {
                        Logger.d(TAG, "Sending reject command");
                        lHuddle.leaveHuddle();
                    }
                    // The map entry and dismiss broadcast are handled even when no engine could be
                    // found or built, so listeners learn of the dismissal regardless.
                    iHuddleMap.remove(lHuddleID);
                    solmeraBroadcastUtils.broadcastDismissHuddleMessage(mContext, lHuddleID);
                } else if (action.equals("UpdatePicpal")) {
                    Logger.d(TAG, "broadcast received to update share");
                    // Passing null means no caller is notified of success or of an update already
                    // being in progress.
                    updateSharedImages(null);
                }
            }

        }
    };

    /*
     * Constructor; use getInstance() to obtain the shared instance.
     */
    public HuddleEngine(Context aContext) {
        // The context is kept for the engine's whole life and used for preferences, broadcasts,
        // HTTP helpers and service binding.
        mContext = aContext;
        // bindService only starts the connection; onServiceConnected arrives later, after init()
        // below has already built the event timer that addIncompleteHuddles schedules into.
        bindSocketConnectionService();
        if (iPicpalEngine == null) {
            iPicpalEngine = solmeraPicpalEngine.getInstance(mContext);
        }
        init();
        // The profile is read once here and reused for user IDs, tokens and phone-number
        // comparisons in every request and parse below.
        iUserProfile = ((PicpalApplication) aContext.getApplicationContext()).getProfileUser();
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this app reach mReceiver.
        registerBroadcastReceiver();

        iMediaEngine = new solmeraMediaEngine(aContext, iUserProfile);
        imyndbeeHttpEngine = new solmeraHttpEngine(aContext, iUserProfile);

        iTimer = new solmeraTimer() {
            // Counts callbacks on this timer instance only; it is never reset, so the modulo test
            // below keeps working as it grows.
            int iCount = 0;

            @Override
            public void onTimerCallback() {
                iCount++;
                // The test is true on callbacks 5, 11, 17 and so on: every sixth tick, starting
                // with the fifth, refreshes shared images, while the two checks below run on every
                // tick.
                if (iCount % 6 == 5) {
                    /*
                     * After fixed time, get all shared images
                     */
                    updateSharedImages(null);
                }
                /*
                 * Everytime at a time interval, perform two checks: 1) For any pending images that should be send for
                 * writeonce and group picpals 2) For any pending friend requests to send or accept
                 */
                checkAndSendPendingImages();
                checkAndSendFriendRequest();
            }
        };

        // Passes a start value of 0 and a repeat value of 10 * 1000 = 10000 to the timer; the
        // timer starts from the constructor, so periodic checks begin as soon as the singleton
        // exists.
        iTimer.scheduleAtFixedRate(0, 10 * 1000);
        iTimer.start();

    }

    /**
     * mthod to obtain singleton instance of HuddleEngine
     * 
     * @param aContext Context of caller
     * @return instance of Huddle engine
     */
    public synchronized static HuddleEngine getInstance(Context aContext) {
        // Synchronized on the class, so concurrent first calls still create only one engine; the
        // context from the first caller is the one kept.
        Logger.d(TAG, "getInstance()++");
        if (iHuddleEngine == null) {
            Logger.d(TAG, "iHuddleEngine is null. Creating new one");
            iHuddleEngine = new HuddleEngine(aContext);
        }
        Logger.d(TAG, "getInstance()--");
        return iHuddleEngine;
    }

    public void addHuddle(IndividualHuddleEngine aHuddle) {
        // Null engines and engines with a null or empty ID are rejected, and an ID already present
        // keeps its existing engine, so the first engine added for a huddle wins.
        if (aHuddle == null) {
            Logger.e(TAG, "aHuddle is null. Cannot add to map. Returing");
            return;
        }

        String huddleID = aHuddle.getHuddleID();
        if (huddleID == null || huddleID.isEmpty()) {
            Logger.e(TAG, "huddleID is either null or empty. Returning");
            return;
        }

        if (iHuddleMap.containsKey(huddleID)) {
            return;
        } else {
            Logger.d(TAG, "Adding huddle to iHuddleMap");
            iHuddleMap.put(huddleID, aHuddle);
        }

    }

    public IndividualHuddleEngine getHuddle(String aHuddleID) {
        // The value returned comes from iHuddleMap alone; null is returned for a null ID and for
        // an ID with no mapped engine.
        IndividualHuddleEngine lPicpal = null;

        if (aHuddleID == null) {
            Logger.e(TAG, "aHuddleID is null");
            return lPicpal;
        }

        Logger.d(TAG, "returning Huddle with HuddleID " + aHuddleID);
        lPicpal = iHuddleMap.get(aHuddleID);
        if (lPicpal != null) {
            Logger.d(TAG, "Huddle not null. Returning IndividualHuddleEngine");
        } else {
            Logger.d(TAG, "Huddle is not null. Looking in database");
            solmeraPicpal lSelectedPicpal = solmeraPicpal.getMediaByMediaID(aHuddleID);
            if (lSelectedPicpal == null) {
                Logger.e(TAG, "Huddle in even in database. Returning");
                return lPicpal;
            }
        }
        return lPicpal;
    }

    private void init() {
        // Expiry handling relies on every scheduled event being an
        // IndividualHuddleEngine.HuddleTimerEvent, which addHuddleTimerEventToEngine enforces
        // through its parameter type; any other event type would fail the cast below.
        iSolmeraEventTimer = new solmeraEventsTimer() {
            @Override
            protected void onTimerExpiredForEvent(solmeraTimerEvent aEvent) {
                Logger.d(TAG, "onTimerExpiredForEvent is called");
                if (aEvent == null) {
                    return;
                }
                Logger.d(TAG, "Downloading image from HTTP");
                String lHuddleID = ((IndividualHuddleEngine.HuddleTimerEvent) aEvent).getHuddleID();
                // Looked up before the database checks; if no engine is mapped for the ID, picpals
                // of other types fall through the checks below without any action.
                IndividualHuddleEngine individualHuddleEngine = iHuddleMap.get(lHuddleID);

                solmeraPicpal lEventPicpal = solmeraPicpal.getMediaByMediaID(lHuddleID);
                // Missing rows, rows without a collage type and convo rows are handed to the
                // picpal engine's own update check, and the image-download logic below is skipped
                // for them.
                if (lEventPicpal == null || lEventPicpal.getPicpalCollageType() == null
                        || lEventPicpal.getPicpalCollageType().equals("convo")) {

                    if (iPicpalEngine == null) {
                        iPicpalEngine = solmeraPicpalEngine.getInstance(mContext);
                    }
                    iPicpalEngine.checkAndUpdatePicpal(lHuddleID);
                    return;
                }
                if (individualHuddleEngine != null) {
                    iPicpalEngine = solmeraPicpalEngine.getInstance(mContext);
                    // A saved file that already carries text means the final picture is complete,
                    // so nothing is downloaded again.
                    if (iPicpalEngine.doesPicpalFileWithTextExist(mContext, lHuddleID)) {
                        Logger.w(TAG, "iSolmeraEventTimer: Picpal File with text exists. "
                                + "Not downloading again");
                    } else {
                        String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(lHuddleID);
                        // With no saved image, the status moves to Downloading both in the engine
                        // and in the database row before the HTTP retry starts, so other readers
                        // of the row see the same state.
                        if (lPicpalImagePath == null || lPicpalImagePath.isEmpty()) {
                            Logger.d(TAG, "lPicpalImagePath is null or empty. Initiating httpdownload");
                            individualHuddleEngine.setmHuddleStatus("Downloading");
                            solmeraPicpal.updateCollageStatus(lHuddleID, "Downloading");
                            individualHuddleEngine.startHTTPRetry();
                        } else {
                            Logger.w(TAG, "lPicpalImagePath exists. Return");
                            Logger.w(TAG, "lPicpalImagePath: " + lPicpalImagePath);
                            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lHuddleID);
                            if (lPicpal == null) {
                                Logger.e(TAG, "lPicpal is null. Return");
                                return;
                            }
                            // With the image already saved, the loaded row's flags are set to the
                            // finished state, the temporary and preview files are deleted, and the
                            // huddle's timer event and map entry are removed so it stops being
                            // tracked.
                            lPicpal.setmStatus("Done");
                            lPicpal.setIsFinalPicpalDownloaded(true);
                            lPicpal.setImageSent(true);
                            lPicpal.setCanSendText(true);
                            lPicpal.setHasUserJoined(true);
                            iPicpalEngine.deleteTempFile(lHuddleID);
                            // The event is cancelled before the engine leaves the map, while
                            // getHuddleTimerEvent can still be reached through the engine held
                            // here.
                            removeHuddleTimerEventFromEngine(individualHuddleEngine.getHuddleTimerEvent());
                            iPicpalEngine.deletePreviewImages(lHuddleID);
                            removeHuddleFromMap(lHuddleID);
                        }
                    }
                }
            }
        };
    }

    /**
     * Method to create new Huddle in case of invitation
     * 
     * @param aHuddleID huddleID to set for new invited Huddle
     * @return true if successfully created
     */
    public boolean createNewHuddle(String aHuddleID, IndividualHuddleEngine.HuddleType aHuddleType) {
        Logger.d(TAG, "Starting a new Huddle to add to iHuddleMap. Huddle is invited");
        IndividualHuddleEngine newHuddle = null;

        /*
         * Step 1: Create Huddle
         */
        if (aHuddleID == null || aHuddleID.isEmpty()) {
            // Null or empty IDs are refused with false, so callers can tell creation failed.
            Logger.e(TAG, "Either aHuddleID is null or empty. Not creating new Huddle");
            return false;
        }

        // An existing entry is left untouched and false is returned, so an invitation for a huddle
        // already being tracked does not replace its engine.
        if (iHuddleMap.containsKey(aHuddleID)) {
            Logger.w(TAG, "iHuddleMap already has huddle with this ID. Returning");
            return false;
        } else {
            Logger.d(TAG, "Creating new instance of Huddle and adding to iHuddleMap");
            // The new engine receives mService as it stands now, which is null if the socket
            // service has not connected yet.
            newHuddle = new IndividualHuddleEngine(mContext, mService, aHuddleID, aHuddleType);
        }

        /*
         * Step 2: Add it to map
         */
        if (!iHuddleMap.containsKey(aHuddleID)) {
            Logger.d(TAG, "Adding Huddle to iHuddleMap");
            iHuddleMap.put(aHuddleID, newHuddle);
            return true;
        }
        return false;
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect(String result) {
    }

    @Override
    public void socketStringCallbackReceived(String result) {
        // Text payloads carry their huddle ID inside the message, which getHuddleAndPassInfo
        // extracts for routing.
        Logger.e(TAG, "socketStringCallbackReceived() called");
        getHuddleAndPassInfo(result);
    }

    @Override
    public void socketBinaryCallbackReceived(byte[] result) {
        Logger.d(TAG, "socketBinaryCallbackReceived called");

        // Binary payloads start with the huddle ID in their first 32 bytes, decoded with the
        // platform default charset; a payload shorter than 32 bytes is padded with zero bytes by
        // copyOfRange, and the whole array, header included, is passed to the engine.
        if (result == null) {
            Logger.d(TAG, "result is null. Return");
            return;
        }

        Logger.d(TAG, "Getting subarray of byte and convert it to string");

        byte[] lHuddleIDBytes = Arrays.copyOfRange(result, 0, 32);
        String lHuddleID = new String(lHuddleIDBytes);
        if (lHuddleID != null) {
            Logger.d(TAG, "Received binary message huddle ID is " + lHuddleID);
            // Only mapped engines receive binary data; when getHuddle returns null the bytes are
            // dropped after logging.
            IndividualHuddleEngine lHuddle = getHuddle(lHuddleID);
            if (lHuddle != null) {
                Logger.d(TAG, "Huddle found. Sending image byte to particular Huddle");
                lHuddle.saveConvoImageByteArray(result);
            } else {
                Logger.e(TAG, "Huddle not found");
            }
        }

    }

    @Override
    public void errorOccured(Exception e) {
    }

    /**
     * Destructor of this class
     */
    @Override
    protected void finalize() throws Throwable {
        Logger.d(TAG, "Huddle engine: finalize()++");
        try {
            Logger.d(TAG, "Unbinding service");
            // Unbinding uses the same ServiceConnection passed to bindService; any failure is
            // logged and swallowed so super.finalize still runs in the finally block.
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "exception while unbinding");
        } finally {
            Logger.d(TAG, "finally getting called");
            super.finalize();
        }

        Logger.d(TAG, "Huddle engine: finalize()--");
    }

    /**
     * Method to bind to Socket connection service
     */
    public void bindSocketConnectionService() {
        Intent intent = new Intent(mContext, SocketConnectionService.class);
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; failures are only logged,
            // leaving mService null and the socket callbacks unregistered.
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to bind service in Huddle Engine");
            e.printStackTrace();
        }
    }

    /**
     * Method to remove IndividualHuddleEngine instance on completion of Huddle
     * 
     * @param aHuddleID HuddleID for which IndividualHuddleEngine needs to be removed
     */
    public void removeHuddleFromMap(String aHuddleID) {
        if (aHuddleID == null) {
            Logger.e(TAG, "aHuddleID is null. Cannot remove. Returning");
            return;
        }
        Logger.d(TAG, "Removing huddle with ID " + aHuddleID);
        // Removing an ID that is not mapped is harmless, since HashMap.remove simply returns null.
        iHuddleMap.remove(aHuddleID);
    }

    /**
     * Method to get appropriate Huddle instance from payload and pass this info through appropriate Huddle engine
     * 
     * @param aPayload message received from server
     */
    private void getHuddleAndPassInfo(String aPayload) {
        Logger.d(TAG, "getHuddleAndPassInfo is called");
        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. Returning");
            return;
        }

        Logger.d(TAG, "Getting HuddleID to pass");
        // The huddle ID is taken from the raw payload text by the utility; a payload without one
        // is dropped here.
        String huddleID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);
        if (huddleID == null) {
            Logger.e(TAG, "huddleID is null. Returning");
            return;
        }

        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(huddleID);
        // Payloads for a picpal stored as HuddleDismissed are discarded before routing, so a
        // rejected huddle is not revived by late server messages.
        if (lPicpal != null && lPicpal.getmStatus() != null && lPicpal.getmStatus().equals("HuddleDismissed")) {
            Logger.e(TAG, "lPicpal is either null or dismissed. Not passing into Individual Huddle engine");
            return;
        }

        Logger.d(TAG, "Searching for Huddle in map with HuddleID " + huddleID);

        // Mapped engines receive the payload directly; only unmapped IDs fall through to the
        // database rebuild below.
        if (iHuddleMap.containsKey(huddleID)) {
            Logger.d(TAG, "Huddle found. Passing payload to Huddle");
            IndividualHuddleEngine lHuddle = iHuddleMap.get(huddleID);
            lHuddle.onMessageReceived(aPayload);
        } else {
            Logger.d(TAG, "Huddle not in map. Getting from database");
            solmeraPicpal lIncompletePicpal = solmeraPicpal.getMediaByMediaID(huddleID);
            if (lIncompletePicpal == null) {
                Logger.e(TAG, "Picpal is not in database. Return");
                return;
            }

            String lHuddleStatus = lIncompletePicpal.getmStatus();
            if (lHuddleStatus != null) {
                Logger.d(TAG, "Creating incompleteHuddleEngine");
                // lPicpal and lIncompletePicpal come from the same media ID lookup, so the engine
                // is built from that same stored row.
                IndividualHuddleEngine lIncompleteHuddleEngine = new IndividualHuddleEngine(mContext, lPicpal, mService);
                lIncompleteHuddleEngine.createHuddleTimerEvent();
                if (lIncompletePicpal.getmStatus() != null && lIncompletePicpal.getmStatus().equals("HuddleDismissed")) {
                    Logger.d(TAG, "Huddle left. Sending info to server");
                    lIncompleteHuddleEngine.leaveHuddle();
                } else {
                    // The engine is mapped and its timer event scheduled before the payload is
                    // handed over, so it is already tracked when it processes the message.
                    addHuddle(lIncompleteHuddleEngine);
                    addHuddleTimerEventToEngine(lIncompleteHuddleEngine.getHuddleTimerEvent());
                    lIncompleteHuddleEngine.onMessageReceived(aPayload);
                    Logger.d(TAG, "Adding incompleted");
                }
            }
        }
    }

    /**
     * Method to parse incomplete Huddles and add to map
     */
    private void addIncompleteHuddles() {
        Logger.d(TAG, "addIncompleteHuddles called");

        // First check for incomplete Huddles and add to the map
        List<solmeraPicpal> lIncompleteHuddlesList = solmeraPicpal.fetchIncompleteMediaList();

        // Nothing is rebuilt when the database has no incomplete picpals.
        if (lIncompleteHuddlesList == null || lIncompleteHuddlesList.isEmpty()) {
            return;
        }

        // Segregate non-erroneous Huddles
        Logger.d(TAG, "Segregating non-erroneous Huddles");
        for (solmeraPicpal picpal : lIncompleteHuddlesList) {
            String lHuddleStatus = picpal.getmStatus();
            // Rows without a status are skipped; each remaining row gets an engine, a timer event,
            // a map entry and a scheduled event in that order, since the event must exist before
            // it can be scheduled.
            if (lHuddleStatus != null) {
                Logger.d(TAG, "Adding Huddle to Hashmap");
                Logger.d(TAG, "Creating incompleteHuddleEngine");
                IndividualHuddleEngine lIncompleteHuddleEngine = new IndividualHuddleEngine(mContext, picpal, mService);
                lIncompleteHuddleEngine.createHuddleTimerEvent();
                addHuddle(lIncompleteHuddleEngine);
                addHuddleTimerEventToEngine(lIncompleteHuddleEngine.getHuddleTimerEvent());
                Logger.d(TAG, "Adding incompleted");
            }
        }
    }

    /**
     * Method to add timer event to the Engine
     * 
     * @param aHuddleTimerEvent Timer event to be added
     */
    public void addHuddleTimerEventToEngine(IndividualHuddleEngine.HuddleTimerEvent aHuddleTimerEvent) {
        Logger.d(TAG, "addHuddleTimeEventToEngine is called");
        // Scheduling is passed straight to the event timer; this is the only place in this file
        // that events are scheduled.
        iSolmeraEventTimer.scheduleTimerEvent(aHuddleTimerEvent);
    }

    /**
     * Method to remove timer event from engine
     * 
     * @param aHuddleTimerEvent Timer event to be removed
     */
    public void removeHuddleTimerEventFromEngine(IndividualHuddleEngine.HuddleTimerEvent aHuddleTimerEvent) {
        Logger.d(TAG, "removeHuddleTimerEventFromEngine is called");
        // A null event is ignored, so callers can pass an engine's event without checking whether
        // it was ever created.
        if (aHuddleTimerEvent != null) {
            Logger.d(TAG, "CancellingTimer event");
            iSolmeraEventTimer.cancelTimerEvent(aHuddleTimerEvent);
        }
    }

    /**
     * Method to send broadcast on completion of Huddle invocation
     * 
     * @param aError error occurred in Huddle invocation
     * @param aHuddleID HuddleID of created Huddle
     * @param aPicPath Picpath of created Huddle
     */
    public void broadcastHuddleDownloadMessage(String aError, String aHuddleID, String aPicPath, int aUsersCount) {
        // Only the huddle ID is required; the error is logged and passed on as given, and the
        // picture path may be null, so receivers of the broadcast must handle both.
        if (aHuddleID == null) {
            Logger.e(TAG, "Either aHuddleID and aPicpath is null. Returning");
            return;
        }

        if (aError != null) {
            Logger.e(TAG, "aError is " + aError);
        }
        solmeraBroadcastUtils.sendHuddleResultBroadcast(aError, mContext, aHuddleID, aPicPath, aUsersCount);
    }

    /**
     * Method to make Huddles download images
     */
    public void downloadIncompleteHuddlesImage() {
        Logger.d(TAG, "downloadIncompleteHuddles called");

        // Iterates the live map values rather than a copy, unlike the two periodic check methods,
        // and asks each mapped engine to retry its HTTP download.
        for (IndividualHuddleEngine individualHuddleEngine : iHuddleMap.values()) {
            individualHuddleEngine.startHTTPRetry();
        }
    }

    public Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d(TAG, "onResponse called");
                if (response != null) {

                    Logger.d(TAG, "response value is " + response);
                    Logger.d(TAG, "Saving current time stamp in sharedPreference");
                    // last_sync is stored as whole seconds, for example 1700000123456 ms becomes
                    // 1700000123, and it is written before parsing, so a response that later fails
                    // to parse still moves the sync point forward.
                    SharedPreferences mUserProfile = mContext.getSharedPreferences("UserProfile",
                            Context.MODE_PRIVATE);

                    long lCurrentTimeStampInSec = System.currentTimeMillis() / 1000;
                    mUserProfile.edit().putLong("last_sync", lCurrentTimeStampInSec).commit();

                    Logger.d(TAG, "Starting parsing");

                    // The Handler binds to the looper of the thread delivering the Volley
                    // response, so parsing and database saves run as a separate message on that
                    // same thread after this callback returns.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject lResponseObject = new JSONObject(response);
                                // Each wall item must carry share ID, timestamp, user ID, share
                                // type, width and height; a missing key throws, the catch stops
                                // the loop, and the refresh broadcast below is skipped for the
                                // whole response.
                                JSONArray lData = lResponseObject.getJSONArray(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
                                Logger.d(TAG, "lData value is " + lData.toString());

                                for (int i = 0; i < lData.length(); i++) {
                                    JSONObject lWallObject = lData.getJSONObject(i);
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

                                    if (lShareID != null) {
                                        Logger.d(TAG, "lShareID is not null. Saving");
                                        lNewWallItem.save();

                                        Logger.d(TAG, "broadcasting refreshwall");
                                    }
                                }
                                // Sent once after all items are saved, with no ID or extra data,
                                // so the wall reloads from the database as a whole.
                                solmeraBroadcastUtils.broadcastRefreshWall(mContext, null, null);
                            } catch (JSONException e) {
                                Logger.e(TAG, "JSONException while parsing data");
                                e.printStackTrace();
                            } catch (Exception e) {
                                Logger.e(TAG, "Exception while parsing");
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        };
    }

    public Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors are only logged; no listener is told that the wall request failed.
                Logger.d(TAG, error.toString());
                Logger.d(TAG, "Response with Error");
            }
        };
    }

    /**
     * get wall images from servers and update to database
     */
    private void getWallImages() {
        Logger.d(TAG, "getWallImages called");
        ((PicpalApplication) mContext.getApplicationContext()).getProfileUser();

        SharedPreferences lTimePreference = mContext.getSharedPreferences("UserProfile",
                Context.MODE_PRIVATE);
        // Without a connection no request is queued and nothing retries it; the request is built
        // only when the network check passes.
        if (solmeraNetworkUtils.checkInternetConnection(mContext)) {
            Logger.d(TAG, "Internet is present. Downloading recent picpals");
            solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(mContext);
            RequestQueue lQueue = volley.getRequestQueue();
            // The query carries the last sync time in seconds, defaulting to 0 when none is
            // stored, plus the profile's access token, refresh token and user ID.
            StringRequest myReq = new StringRequest(Request.Method.GET,
              FeedConfig.getCollageImageWallShareUrl()     + "?last_sync=" + lTimePreference.getLong("last_sync", 0) + "&&access_token=" + iUserProfile.getAccessToken() + "&&" + "refresh_token=" + iUserProfile.getRefreshToken() + "&&" + "user_id=" + iUserProfile.getmUserID(),
                    createMyReqSuccessListener(), createMyReqErrorListener());

            Logger.d(TAG, "Wall images request created");
            lQueue.add(myReq);
        } else {
            Logger.e(TAG, "No internet");
        }
    }

    private void registerBroadcastReceiver() {
        // One receiver handles all three actions, matching the branches in mReceiver.onReceive.
        IntentFilter filter = new IntentFilter(solmeraBroadcastUtils.BROADCAST_SOCKET_CONNECTION_OPEN);
        filter.addAction("HuddleReject");
        filter.addAction("UpdatePicpal");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    /**
     * Method to add picpal friend on Facebook
     * 
     * @param aContext Context of caller
     * @param aUserName username of person to be added
     */
    public void addPicpalFriend(Context aContext, String aUserName) {
        Logger.d(TAG, "Clicked Yes. Sending invitation to server");
        solmeraHTTPUtils inviteHttpUtil = new solmeraHTTPUtils(aContext);
        inviteHttpUtil.registerForListener(new solmeraHTTPUtils.onServerResponse() {

            @Override
            public void onResponse(String aError, String aResponse) {
                // A null error with a null response ends quietly without notifying the listener;
                // only a non-null response is parsed.
                if (aError == null) {
                    Logger.d(TAG, "aError is null. Sent succesfully");
                    if (aResponse != null) {
                        Logger.d(TAG, "aResponse is " + aResponse);
                        try {
                            Logger.d(TAG, "Parsing and adding to database");
                            JSONObject lResponseJSON = new JSONObject(aResponse);
                            // The result object and its user ID and status fields are read only to
                            // confirm they exist; if any is missing a JSONException is caught and
                            // the listener is not called, otherwise it receives the raw response
                            // text.
                            JSONObject lResultJSON = lResponseJSON
                                    .getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
                            lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                            lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);

                            if (iOnPicpalFriendResponseListener != null) {
                                iOnPicpalFriendResponseListener.onResponse(null, aResponse);
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException while parsing");
                            e.printStackTrace();
                        } catch (Exception e) {
                            Logger.e(TAG, "Exception");
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.d(TAG, "Error occurred " + aError);
                    if (iOnPicpalFriendResponseListener != null) {
                        iOnPicpalFriendResponseListener.onResponse(aError, null);
                    }
                }
            }
        });
        // The friend's name is sent under the parameter name friend_name with request code 2, and
        // the result arrives through the listener registered above.
        inviteHttpUtil.setData(2, FeedConfig.getInviteFacebookAddFriendUrl(), "friend_name", aUserName);
        inviteHttpUtil.sendInfoToServer();
    }

    /**
     * Each listener type has a single slot; setting a new one replaces the old, and null turns
     * notifications off.
     */
    public void setOnPicpalFriendResponseListener(onPicpalFriendResponseListener aListener) {
        Logger.d(TAG, "setOnPicpalFriendResponseListener called");
        iOnPicpalFriendResponseListener = aListener;
    }

    public void setOnPicpalLikeListener(onCollageLikeListener aListener) {
        Logger.d(TAG, "setOnPicpalLikeListener called");
        iOnCollageLikeListener = aListener;
    }

    public void setOnCommentListener(onCommentListener aListener) {
        iOnCommentListener = aListener;
    }

    public void sendLike(String aShareID, boolean aIsLike, long aTimeStamp) {
        Logger.d(TAG, "sendLike called");

        // Both a share ID and a loaded profile are required; without either, nothing is sent and
        // no listener is called.
        if (aShareID == null) {
            Logger.e(TAG, "aShareID is null. Return");
            return;
        }
        Logger.d(TAG, "Sending like to with ShareID " + aShareID);

        if (iUserProfile == null) {
            return;
        }
        Logger.d(TAG, "iUserProfile not null. Setting data");

        solmeraHTTPUtils lSendLikeHTTP = new solmeraHTTPUtils(mContext);
        // The user ID follows the base URL directly, then tokens, share ID and the like flag as
        // true or false.
        String lFeedConfig = FeedConfig.getCollageLikeUnlikeUrl()
                + iUserProfile.getmUserID() + "&access_token=" + iUserProfile.getAccessToken()
                + "&refresh_token=" + iUserProfile.getRefreshToken() + "&share_id=" + aShareID
                + "&like=" + aIsLike;

        // Only unlike requests carry the timestamp, for example
        // share_id=abc&like=false&timestamp=1500.
        if (!aIsLike) {
            Logger.d(TAG, "aIsLike is false. Attaching time stamp");
            lFeedConfig = lFeedConfig + "&timestamp=" + aTimeStamp;
        }
        Logger.d(TAG, "lFeedConfig prepared for share ID " + aShareID);
        lSendLikeHTTP.setData(2, lFeedConfig);
        Logger.d(TAG, "sending info to server");
        lSendLikeHTTP.registerForGenericListener(new solmeraHTTPUtils.onGenericServerReponse() {
            @Override
            public void onResponse(String aError, String aResponse) {
                Logger.d(TAG, "onResponse called");

                if (aError == null) {
                    Logger.d(TAG, "Response successful for like. Parsing");
                    // A like reply must hold a RESULT object and a top-level TIMESTAMP; the
                    // listener gets the long overload with that timestamp, while a parse failure
                    // is logged and the listener hears nothing.
                    if (aIsLike) {
                        Logger.d(TAG, "aIsLike is true. Parsing for timestamp");
                        try {
                            JSONObject lLikeResponseObject = new JSONObject(aResponse);
                            lLikeResponseObject.getJSONObject(RESULT);
                            long lTimeStamp = lLikeResponseObject.getLong(TIMESTAMP);
                            if (iOnCollageLikeListener != null) {
                                iOnCollageLikeListener.onResponse(null, lTimeStamp);
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException while parsing");
                            e.printStackTrace();
                        }

                    } else {
                        Logger.d(TAG, "aIsLike is false. Parsing for boolean ");
                        try {
                            JSONObject lUnlikeResponseObject = new JSONObject(aResponse);
                            // An unlike reply carries a boolean under RESULT, delivered through
                            // the boolean overload of the listener.
                            boolean lResultBoolean = lUnlikeResponseObject.getBoolean(RESULT);

                            if (iOnCollageLikeListener != null) {
                                iOnCollageLikeListener.onResponse(null, lResultBoolean);
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException while parsing");
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.e(TAG, "Response error for like");
                    // Errors still use the overload matching the request: like failures report 0L,
                    // unlike failures report false.
                    if (aIsLike && iOnCollageLikeListener != null) {
                        iOnCollageLikeListener.onResponse(aError, 0L);
                    } else if (iOnCollageLikeListener != null) {
                        iOnCollageLikeListener.onResponse(aError, false);
                    }

                }
            }
        });

        // The generic listener registered above receives the response; null is passed as the send
        // argument.
        lSendLikeHTTP.sendInfoToServer(null);
    }

    /**
     * Adding needs a non-null comment, while deleting needs only the share ID. The encoded comment
     * text, or for deletion the timestamp, is sent as its own query parameter.
     */
    public void addOrDeleteComment(String aShareID, String aComment, boolean aToAddComment, long aTimeStamp) {
        Logger.d(TAG, "addComment called");
        int lRequestMethod;

        if (aShareID == null) {
            Logger.e(TAG, "Either aShareID or aComment is null. Returning");
            return;
        }

        // Deleting passes this check with a null comment; adding needs both the share ID and
        // comment text.
        if (aToAddComment && aComment == null) {
            Logger.e(TAG, "aToAddComment is true, but aComment is null. Return");
            return;
        }
        Logger.d(TAG, "aToAddComment is false. Getting timestamp");
        if (iUserProfile == null) {
            return;
        }
        // Request code 3 is used for both adding and deleting; the two are told apart by the
        // comment or timestamp parameter.
        lRequestMethod = 3;

        Logger.d(TAG, "iUserProfile not null. Setting data");

        solmeraHTTPUtils lSendCommentHTTP = new solmeraHTTPUtils(mContext);
        String feedConfigURL = FeedConfig.getCollageCommentUrl() + iUserProfile.getmUserID()
                + "&access_token=" + iUserProfile.getAccessToken() + "&refresh_token="
                + iUserProfile.getRefreshToken() + "&share_id=" + aShareID;

        if (aToAddComment) {
            Logger.d(TAG, "adding comment");
            // Uri.encode escapes the text for the query string, so for example "hi there" is sent
            // as hi%20there.
            feedConfigURL += "&comment=" + Uri.encode(aComment);
        } else {
            Logger.d(TAG, "adding timestamp");
            feedConfigURL += "&timestamp=" + String.valueOf(aTimeStamp);
        }

        Logger.d(TAG, "feedConfig URL prepared for share ID " + aShareID);
        lSendCommentHTTP.setData(lRequestMethod, feedConfigURL);
        Logger.d(TAG, "sending info to server");
        lSendCommentHTTP.registerForListener(new solmeraHTTPUtils.onServerResponse() {
            @Override
            public void onResponse(String aError, String aResponse) {
                Logger.d(TAG, "onResponse of comment called");

                if (aError == null) {
                    Logger.d(TAG, "Response successful for like. Parsing");
                    // Parsing follows the same shape as sendLike: added comments return a RESULT
                    // object plus a top-level timestamp, deletions return a boolean RESULT, and
                    // failures report 0L or false to the matching overload.
                    if (aToAddComment) {
                        Logger.d(TAG, "aToAddComment is true. Parsing for timestamp");
                        try {
                            JSONObject lLikeResponseObject = new JSONObject(aResponse);
                            lLikeResponseObject.getJSONObject(RESULT);
                            long lTimeStamp = lLikeResponseObject.getLong(TIMESTAMP);

                            if (iOnCommentListener != null) {
                                iOnCommentListener.onResponse(null, lTimeStamp);
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException while parsing");
                            e.printStackTrace();
                        }

                    } else {
                        Logger.d(TAG, "aToAddComment is false. Parsing for boolean ");
                        try {
                            JSONObject lUnlikeResponseObject = new JSONObject(aResponse);
                            boolean lResultBoolean = lUnlikeResponseObject.getBoolean(RESULT);

                            if (iOnCommentListener != null) {
                                iOnCommentListener.onResponse(null, lResultBoolean);
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException while parsing");
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.e(TAG, "Response error for like");
                    if (aToAddComment && iOnCommentListener != null) {
                        iOnCommentListener.onResponse(aError, 0L);
                    } else if (iOnCommentListener != null) {
                        iOnCommentListener.onResponse(aError, false);
                    }

                }
            }
        });

        lSendCommentHTTP.sendInfoToServer(null);
    }

    public void shareImage(String aPicpalID, final onPicpalShareListener aListener) {

        // A null ID, a missing database row or a row without an image path all end the call
        // silently, so the listener is not called in those cases.
        if (aPicpalID == null) {
            Logger.e(TAG, "Either aPicpalID or Type is null. Return");
            return;
        }
        Logger.d(TAG, "Sharing image with picpal ID " + aPicpalID);

        solmeraPicpal lPicpalToShare = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpalToShare == null) {
            Logger.d(TAG, "lPicpalToShare is null");
            return;
        }

        String lImagePath = lPicpalToShare.getmPath();

        if (lImagePath != null) {
            Logger.d(TAG, "imagepath " + lImagePath);
            // inJustDecodeBounds reads only the image header, filling outWidth and outHeight
            // without allocating pixels; an unreadable file leaves both at -1, and those values
            // are sent as they are.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(lImagePath, options);

            int lWidth = options.outWidth;
            int lHeight = options.outHeight;
            Logger.d(TAG, "width " + lWidth + " height " + lHeight);

            // The media dimensions travel with the share request so the server has the image size
            // alongside the share.
            imyndbeeHttpEngine.sharePicpalMedia(aPicpalID, lWidth, lHeight,
                    new solmeraHttpEngineCallbacks.OnPicpalMediaShareListener() {

                        @Override
                        public void onPicpalMediaShared(String aError, String aResponse) {
                            Logger.d(TAG, "onPicpalMediaShared called");
                            if (aError != null) {
                                Logger.e(TAG, aError);

                                if (aListener != null) {
                                    // With a listener present, an error is reported with a null ID
                                    // and 0L timestamp and parsing stops.
                                    aListener.onResponse(aError, null, 0L);
                                    return;
                                }

                            }
                            Logger.d(TAG, aResponse);
                            try {
                                JSONObject lResponseObject = new JSONObject(aResponse);
                                JSONObject lResultObject = lResponseObject
                                        .getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
                                long lSharedTimeStamp = lResultObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
                                String lSharedPicpalID = lResultObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID);
                                Logger.d(TAG, "Image shared for ID " + lSharedPicpalID + " at time stamp "
                                        + lSharedTimeStamp + ". Saving in database");
                                // The server's share timestamp becomes both the shared time and
                                // the last update time, and the row is flagged as shared, before
                                // the listener is told.
                                solmeraPicpal.setSharedTimeStamp(lSharedPicpalID,
                                        lSharedTimeStamp); // Set shared time stamp
                                solmeraPicpal.updateLastUpdateTime(lSharedPicpalID,
                                        lSharedTimeStamp); // Set last time stamp
                                solmeraPicpal.setShared(lSharedPicpalID, true);

                                if (aListener != null) {
                                    aListener.onResponse(null, lSharedPicpalID, lSharedTimeStamp);
                                }

                            } catch (JSONException e) {
                                Logger.e(TAG, "JSONException while parsing");
                                e.printStackTrace();
                            } catch (Exception e) {
                                Logger.e(TAG, "Exception while parsing");
                                e.printStackTrace();
                            }

                        }
                    });

        }

    }

    /**
     * Unsharing needs only the picpal ID; local rows change only after the server confirms.
     */
    public void unShareImage(final String aPicpalID, final onPicpalUnShareListener aListener) {

        if (aPicpalID == null) {
            Logger.e(TAG, "Either aPicpalID or Type is null. Return");
            return;
        }
        Logger.d(TAG, "UnSharing image with picpal ID " + aPicpalID);

        imyndbeeHttpEngine.unsharePicpalMedia(aPicpalID, new solmeraHttpEngineCallbacks.OnUnshareMediaListener() {

            @Override
            public void onPicpalMediaUnshare(String aError, String aResponse) {
                if (aError != null) {
                    Logger.e(TAG, "unShareImage" + aError);
                    if (aListener != null) {
                        aListener.onResponse(aError, null);
                    }
                    return;
                }
                Logger.d(TAG, "unShareImage" + aResponse);
                // The listener is notified before the local update below, so a listener reading
                // the database right away may still see the row as shared.
                if (aListener != null) {
                    aListener.onResponse(null, aResponse);
                }

                // Mark as unshared and set the last update time to now
                solmeraPicpal.updateShare(aPicpalID, false);
                // The last update time is the current time in whole seconds, matching the seconds
                // used for last_sync and server timestamps.
                solmeraPicpal.updateLastUpdateTime(aPicpalID,
                        System.currentTimeMillis() / 1000);
            }
        });

    }

    /**
     * Fetches every share and unshare since last_sync, merges them into picpal rows inside one
     * ActiveAndroid transaction, removes rows that should no longer be shown, then advances
     * last_sync and broadcasts updates; overlapping calls are refused while one is in flight.
     */
    public void updateSharedImages(final HuddleEngineCallbacks.OnPicpalSharesCompleteListener aListener) {
        Logger.d(TAG, "updateSharedImages called");

        // A second call while a fetch is pending returns at once and reports "already in progress"
        // with false to its own listener.
        if (iUpdateStatus) {
            Logger.d(TAG, " updateSharedImages : Already in progress");
            if (aListener != null) {
                aListener.onSharesUpdateComplete("already in progress", false);
            }

            return;
        }
        iUpdateStatus = true;

        final SharedPreferences configPreference = mContext.getSharedPreferences("UserProfile",
                Context.MODE_PRIVATE);
        // Defaults to 0 when no sync has been stored, so the first fetch asks for everything.
        long lLastSyncTime = configPreference.getLong("last_sync", 0);

        imyndbeeHttpEngine.getAllSharedImages(lLastSyncTime,
                new solmeraHttpEngineCallbacks.OnSharedPicpalDownloadListener() {

                    @Override
                    public void onShareDownloadComplete(String aError, String aResponse) {
                        // Cleared first, before any error handling or parsing, so a failure or
                        // exception in the parse does not block later refreshes.
                        iUpdateStatus = false;
                        Logger.d(TAG, "onShareDownloadComplete called");
                        if (aError != null) {
                            Logger.e(TAG, aError);
                            if (aListener != null) {
                                aListener.onSharesUpdateComplete(aError, false);
                            }

                            return;
                        }

                        Logger.d(TAG, aResponse);
                        // Success is reported before the response is parsed and saved, so the
                        // listener cannot rely on the database having been updated yet.
                        if (aListener != null) {
                            aListener.onSharesUpdateComplete(null, true);
                        }

                        solmeraPicpalEngine lEngine =  solmeraPicpalEngine.getInstance(mContext);
                        try {
                            // Every save in the parse below shares this transaction; the finally
                            // block marks it successful in every case, so saves made before an
                            // exception are still committed.
                            ActiveAndroid.beginTransaction();
                            JSONObject lResponseObject = new JSONObject(aResponse);
                            JSONObject lResultObject = lResponseObject.getJSONObject(RESULT);
                            // The server's currentTimestamp is kept aside and written as last_sync
                            // only after both shares and unshares are processed.
                            long lTimeStamp = lResultObject.getLong("currentTimestamp");

                            HashMap<String, solmeraPicpal> lSharersMap = new HashMap<String, solmeraPicpal>();
                            JSONArray lSharesArray = lResultObject.getJSONArray("shares");
                            Logger.d(TAG, "Shares array " + lSharesArray.toString());
                            // Each entry updates or creates one picpal row keyed by its share ID,
                            // and the resulting object is collected in lSharersMap for the unshare
                            // pass and the final save loop.
                            for (int i = 0; i < lSharesArray.length(); i++) {
                                // get info;

                                boolean lDoesPicpalAlreadyExists = true;
                                JSONObject lSharedObject = lSharesArray.getJSONObject(i);
                                Logger.d(TAG, "lSharedObject: " + lSharedObject.toString());
                                // optLong, optInt and optBoolean give 0 or false when a key is
                                // absent, but share_id, share_type and type are read with
                                // getString, so an entry missing any of them throws and ends the
                                // whole batch in the outer catch.
                                long lShareTimeStamp = lSharedObject.optLong("timestamp");
                                long lBeginEpoch = lSharedObject.optLong("beginEpoch");
                                long lEndEpoch = lSharedObject.optLong("endEpoch");
                                long lOrderByEpoch = lSharedObject.optLong("orderBy");
                                String lShareID = lSharedObject.getString("share_id");
                                String lShareType = lSharedObject.getString("share_type");
                                String lPicpalType = lSharedObject.getString("type");
                                JSONObject lOwnersObject = lSharedObject.optJSONObject("owner");
                                String lSubject = lSharedObject.optString("subject");
                                JSONArray lUsersArray = lSharedObject.optJSONArray("users");

                                // The count is the number of entries in the users array, or 0 when
                                // the array is absent.
                                final int lUsersCount;
                                if (lUsersArray != null) {
                                    lUsersCount = lUsersArray.length();
                                } else {
                                    lUsersCount = 0;
                                }
                                JSONArray lTextInfoArray = lSharedObject.optJSONArray("texts");
                                JSONArray lSharersArray = lSharedObject.optJSONArray("sharers");

                                long lLikersCount = lSharedObject.optLong("likerCount");
                                JSONArray lLikersArray = lSharedObject.optJSONArray("likes");

                                long lCommentsCount = lSharedObject.optLong("commentCount");
                                JSONArray lCommentsArray = lSharedObject.optJSONArray("comments");

                                boolean lIsSelfLiked = lSharedObject.optBoolean("selfDidLike");
                                int lSelfColumnCount = lSharedObject.optInt("selfDidComment");
                                int lImageWidth = lSharedObject.optInt("width");
                                int lImageHeight = lSharedObject.optInt("height");
                                boolean lIsInProgress = lSharedObject.optBoolean("inProgress");
                                String lImageSentMembersString = lSharedObject
                                        .optString("alreadySentPicsMembers");

                                String lLeftMembersString = lSharedObject
                                        .optString("alreadyLeftMembers");

                                lSharedObject.optString("hash");

                                JSONObject lPreviewInfoObject = lSharedObject.optJSONObject(("previewInfo"));
                                Logger.d(TAG, "Getting picpal from database to update");
                                solmeraPicpal lSharedPicpal = solmeraPicpal.getMediaByMediaID(lShareID);
                                boolean lIsUserCoOwner = false;
                                StringBuilder lDescription = new StringBuilder();
                                // Errors while reading users are caught here, so a bad user entry
                                // stops the description at the names read so far while the rest of
                                // the share is still processed.
                                if (lUsersArray != null) {
                                    try {
                                        Logger.d(TAG, "userslist string is " + lUsersArray);
                                        for (int j = 0; j < lUsersArray.length(); j++) {
                                            JSONObject lUsersJSONObject = lUsersArray.getJSONObject(j);
                                            String lInvitedUserID = lUsersJSONObject
                                                    .getString("iUserID");
                                            String lInvitedUserName;
                                            // The current user is matched by phone number, shown
                                            // as "You", and marks the user as a co-owner of this
                                            // share.
                                            if (lInvitedUserID.equals(iUserProfile.getPhoneNumber())) {
                                                lIsUserCoOwner = true;
                                                lInvitedUserName = "You";
                                            } else {
                                                lInvitedUserName = lUsersJSONObject
                                                        .getString(DISPLAY_NAME);
                                                // Display names are cut to their first word only
                                                // when the user ID is longer than 4 characters, for
                                                // example "First Last" becomes "First"; shorter IDs
                                                // keep the full name.
                                                if (lInvitedUserID.length() > 4) {
                                                    lInvitedUserName = solmeraGenericUtils
                                                            .getFirstWord(lInvitedUserName);
                                                }
                                            }

                                            Logger.d(TAG, "Invited user name " + lInvitedUserName);
                                            // Names are joined with commas and a final "and":
                                            // three users A, B, C give "A, B and C", two give "A
                                            // and B", and one gives "A".
                                            if (j == 0) {
                                                lDescription.append(lInvitedUserName);
                                            } else if (j == lUsersArray.length() - 1) {
                                                lDescription.append(" and " + lInvitedUserName);
                                            } else {
                                                lDescription.append(", " + lInvitedUserName);
                                            }
                                        }
                                        Logger.d(TAG, "Description : " + lDescription.toString());
                                    } catch (JSONException e) {
                                        Logger.e(TAG, "JSONException while parsing");
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        Logger.e(TAG, "Exception occured");
                                        e.printStackTrace();
                                    }
                                }

                                // Shares with no local row get a new one dated from beginEpoch;
                                // later code treats lDoesPicpalAlreadyExists false as a first
                                // sighting.
                                if (lSharedPicpal == null) {
                                    lDoesPicpalAlreadyExists = false;
                                    Logger.w(TAG, "No picpal found in database. Creating new");
                                    lSharedPicpal = new solmeraPicpal();
                                    lSharedPicpal.setmID(lShareID);
                                    lSharedPicpal.setmDateReceived(lBeginEpoch);
                                    // Grace time = begin epoch + 24 hours in seconds
                                    long lGraceEpoch = lBeginEpoch + (24 * 60 * 60);
                                    Logger.d(TAG, "updateShared images: lBeginEpoch: " + lBeginEpoch
                                            + " lGraceEpoch: " + lGraceEpoch);
                                    // The grace epoch is beginEpoch plus 86400 seconds, for
                                    // example 1000 becomes 87400.
                                    lSharedPicpal.setmGraceEpoch(lGraceEpoch);
                                    lSharedPicpal.setiSharedTimeStamp(lBeginEpoch);
                                    lSharedPicpal.setmEndEpoch(lEndEpoch);
                                    lSharedPicpal.setPicpalCollageType(lPicpalType);
                                    // New convo picpals store their users list and are added to
                                    // the picpal engine's current users straight away.
                                    if (lPicpalType.equals("convo")) {
                                        Logger.d(TAG, "Type is convos. creating currentUsers list");
                                        if (lUsersArray != null) {
                                            lSharedPicpal.setiUsersList(lUsersArray.toString());
                                        }
                                        lEngine.addIndividualToCurrentUsers(lSharedPicpal);
                                    }
                                }

                                long lPreviousOrderByEpoch = lSharedPicpal.getPicpalOrderByEpoch();
                                Logger.d(TAG, "lGroupByEpoch: " + lOrderByEpoch + " lOrderByEpoch: "
                                        + lPreviousOrderByEpoch);
                                // The order-by epoch only moves forward: a stored 700 stays when
                                // the server sends 500, and becomes 900 if the server sends 900.
                                if (lOrderByEpoch > lPreviousOrderByEpoch) {
                                    lSharedPicpal.setPicpalOrderByEpoch(lOrderByEpoch);
                                }

                                // Description, last update time, share ID and type are overwritten
                                // on every sync, whether the row is new or existing.
                                lSharedPicpal.setmDescription(lDescription.toString());
                                lSharedPicpal.setiLastUpdated(lShareTimeStamp);
                                lSharedPicpal.setiShareID(lShareID);
                                lSharedPicpal.setiShareType(lShareType);
                                // The same owner JSON is stored as both owner and creator.
                                if (lOwnersObject != null) {
                                    lSharedPicpal.setiOwner(lOwnersObject.toString());
                                    lSharedPicpal.setiCreator(lOwnersObject.toString());
                                }
                                if (lSubject != null) {
                                    lSharedPicpal.setmSubject(lSubject);
                                }
                                if (lUsersArray != null) {
                                    lSharedPicpal.setiUsersList(lUsersArray.toString());
                                }
                                // Text info is stored only for memory picpals; for other types it
                                // is read but not kept on the row.
                                if (lTextInfoArray != null && lPicpalType.equals("memory")) {
                                    Logger.d(TAG, "Picpal type is memories. Considering text info");
                                    lSharedPicpal.setiTextInfo(lTextInfoArray.toString());
                                }
                                if (lSharersArray != null) {
                                    lSharedPicpal.setiSharersList(lSharersArray.toString());
                                }
                                lSharedPicpal.setiLikesCount(lLikersCount);
                                if (lLikersArray != null) {
                                    lSharedPicpal.setiLastLikes(lLikersArray.toString());
                                }
                                lSharedPicpal.setiCommentCount(lCommentsCount);
                                if (lCommentsArray != null) {
                                    lSharedPicpal.setiLastComments(lCommentsArray.toString());
                                }

                                // Walks each text entry's timestamp; the saved selfie timestamp is
                                // raised only when it is already nonzero and the entry is newer,
                                // so a stored 0 stays 0 here.
                                for (int lTextInfoPosition = 0; lTextInfoArray != null && lTextInfoPosition < lTextInfoArray
                                        .length(); lTextInfoPosition++) {
                                    JSONObject lObject = lTextInfoArray.optJSONObject(lTextInfoPosition);
                                    if (lObject != null) {
                                        long lLastSelfieUpdateTimeStamp = lObject
                                                .optLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
                                        if (lLastSelfieUpdateTimeStamp != 0) {
                                            long lSavedSelfieUpdatedTimeStamp = lSharedPicpal
                                                    .getLastSelfieUpdatedTimestamp();
                                            if ((lSavedSelfieUpdatedTimeStamp != 0)
                                                    && (lLastSelfieUpdateTimeStamp > lSavedSelfieUpdatedTimeStamp)) {
                                                lSharedPicpal
                                                        .setLastSelfieUpdatedTimestamp(lLastSelfieUpdateTimeStamp);
                                            }
                                        }
                                    }
                                }

                                if ((lPreviewInfoObject != null) && (lPreviewInfoObject.length() > 0)) {
                                    String lPreviewObjectString = lPreviewInfoObject.toString();
                                    Logger.d(TAG, "Getsharedimages: lPreviewInfoObject: " + lPreviewObjectString);
                                    String lDatabasePreviewInfo = lSharedPicpal.getUsersImageHashesList();
                                    if ((lDatabasePreviewInfo == null) || lDatabasePreviewInfo.isEmpty()) {
                                        Logger.w(TAG, "lDatabasePreviewInfo is either null or empty. "
                                                + "Directly adding and downloading all images");
                                        JSONObject lServerPreviewInfoObject = new JSONObject(lPreviewObjectString);
                                        Iterator<?> iter = lServerPreviewInfoObject.keys();
                                        while (iter.hasNext()) {
                                            String key = (String) iter.next();
                                            String lServerValue = lServerPreviewInfoObject.optString(key);
                                            Logger.d(TAG, "lServerValue: " + lServerValue);
                                        }
                                    } else {
                                        Logger.d(TAG, "lDatabasePreviewInfo: " + lDatabasePreviewInfo);
                                        Logger.d(TAG, "Comparing preview info from database");
                                        try {
                                            JSONObject lDatabasePreviewInfoObject =
                                                    new JSONObject(lDatabasePreviewInfo);
                                            JSONObject lServerPreviewInfoObject =
                                                    new JSONObject(lPreviewObjectString);
                                            Iterator<?> iter = lServerPreviewInfoObject.keys();
                                            while (iter.hasNext()) {
                                                String key = (String) iter.next();
                                                String lServerValue = lServerPreviewInfoObject.optString(key);
                                                String lDatabaseValue = lDatabasePreviewInfoObject.optString(key);
                                                Logger.d(TAG, "lServerValue: " + lServerValue + " lDatabaseValue: "
                                                        + lDatabaseValue);

                                                if (iUserProfile.getmUserID().equals(key)
                                                        && (lSharedPicpal.canSendImageAndText())
                                                        && (!lSharedPicpal
                                                                .isImageAndTextSent())) {
                                                    Logger.d(TAG,
                                                            "Image is in prgoress for user "
                                                                    + "not downloading");
                                                } else if ((lDatabaseValue.isEmpty())
                                                        || (!lDatabaseValue.equals(lServerValue))) {
                                                    Logger.d(TAG, "lDatabaseValue is either empty "
                                                            + "or doesn't match with current one. Downloading");
                                                }

                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Every share received in a sync is marked read.
                                lSharedPicpal.setRead(true);

                                if (lIsInProgress) {
                                    if ((lSharedPicpal.getmStatus() != null)
                                            && (!lSharedPicpal.getmStatus()
                                                    .equals("Done") || (!lSharedPicpal
                                                    .getmStatus().equals("ConvoDone")))) {
                                        lSharedPicpal.setmStatus("Intermediate");
                                    }
                                } else {
                                    // if status is not done, mark as done or convodone depending upon type
                                    Logger.d(TAG, "CompletionInfo: marking as true at the place of share for ID: "
                                            + lShareID);
                                    // A completed share seen for the first time is marked Done for
                                    // memory picpals and ConvoDone for any other type, with
                                    // completion already flagged as notified.
                                    if (lDoesPicpalAlreadyExists == false) {
                                        Logger.d(TAG,
                                                "CompletionInfo: marking as true as Picpal doesn't exits in database"
                                                + " lPicpalType: " + lPicpalType);
                                        if (lPicpalType.equals("memory")) {
                                            lSharedPicpal.setmStatus("Done");
                                        } else {
                                            lSharedPicpal.setmStatus("ConvoDone");
                                        }
                                        lSharedPicpal.setCompletionNotified(true);
                                    } else {
                                        Logger.d(TAG, "Picpal exists. Checking its status: ");
                                        String lStatus = lSharedPicpal.getmStatus();
                                        boolean lIsMine = lSharedPicpal.isiIsMine();
                                        boolean lIsNotified = lSharedPicpal.isCompletionNotified();
                                        Logger.d(TAG, "lStatus: " + lStatus + " isiIsMine: " + lIsMine
                                                + " lIsNotified: " + lIsNotified);
                                        if ((lStatus != null)
                                                && ((lStatus.equals("Done") == false) || (lStatus
                                                        .equals("ConvoDone") == false)
                                                || (lIsNotified == false)) && lIsMine) {
                                            Logger.d(TAG,
                                                    "Showing notification for completion in shared image");
                                            lSharedPicpal.save();
                                        }
                                    }
                                }
                                // The server's self-like flag fills both like fields, and the self
                                // comment count comes from selfDidComment.
                                lSharedPicpal.setiSelfLiked(lIsSelfLiked);
                                lSharedPicpal.setiIsLiked(lIsSelfLiked);
                                lSharedPicpal.setSelfCommentCount(lSelfColumnCount);
                                lSharedPicpal.setiUsersCount(lUsersCount);
                                // The image-sent member list is replaced only when the server
                                // sends a non-empty string, so an empty value leaves the stored
                                // list alone.
                                if ((lImageSentMembersString != null) && !lImageSentMembersString.isEmpty()) {
                                    lSharedPicpal.setiImageSentMembersList(lImageSentMembersString);
                                }

                                // Check if user was in shares
                                if (lSharersArray != null && lSharersArray.length() > 0) {
                                    Logger.d(TAG, "Checking if user shared this picpal");
                                    for (int lSharersNumber = 0; lSharersNumber < lSharersArray
                                            .length(); lSharersNumber++) {
                                        try {
                                            JSONObject lSharerObject = lSharersArray
                                                    .getJSONObject(lSharersNumber);
                                            String lUserID = lSharerObject.getString("iUserID");
                                            if ((lUserID != null) && (iUserProfile != null)
                                                    && lUserID.equals(iUserProfile.getmUserID())) {
                                                Logger.d(TAG, "user shared this Picpal. Marking as shared");
                                                lSharedPicpal.setiIsShared(true);
                                                break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }

                                // Width and height are saved only once the share is no longer in
                                // progress.
                                if (lIsInProgress == false) {
                                    // if status is done, mark the following values as true
                                    Logger.d(TAG, "Shared one is not in progress. Saving width and height");
                                    lSharedPicpal.setImageWidth(lImageWidth);
                                    lSharedPicpal.setImageHeight(lImageHeight);
                                }
                                // Co-owners are marked as owning and having joined; for completed
                                // shares every send flag is set, and first sightings also drop the
                                // prompt to respond and mark image and text as sent.
                                if (lIsUserCoOwner) {
                                    lSharedPicpal.setiIsMine(true);
                                    lSharedPicpal.setHasUserJoined(true);
                                    if (lIsInProgress == false) {
                                        Logger.d(TAG, "Picpal is not in progress. Setting values as true");
                                        lSharedPicpal.setCanSendImage(true);
                                        lSharedPicpal.setCanSendText(true);
                                        lSharedPicpal.setImageSent(true);
                                        lSharedPicpal.setIsTextSent(true);
                                        if (lDoesPicpalAlreadyExists == false) {
                                            lSharedPicpal.setIShouldRespond(false);
                                            lSharedPicpal.setImageAndTextSent(true);
                                            lSharedPicpal.setCanSendImageAndText(true);
                                        }
                                    } else {
                                        Logger.d(TAG, "Picpal is still in progress. Checking if user sent image");
                                        // While in progress, the send flags are set only if the
                                        // user's ID is in the image-sent members list.
                                        ArrayList<String> lImageSentUsersList = solmeraGenericUtils
                                                .getArrayListFromString(lImageSentMembersString);
                                        if ((lImageSentUsersList != null) && !lImageSentUsersList.isEmpty()) {
                                            Logger.d(TAG,
                                                    "lImageSentUsersList: " + lImageSentUsersList.toString());
                                            for (String lUserID : lImageSentUsersList) {
                                                if ((lUserID != null)
                                                        && lUserID.equals(iUserProfile.getmUserID())) {
                                                    Logger.d(TAG,
                                                            "user already sent image. Updating database");
                                                    lSharedPicpal.setCanSendImage(true);
                                                    lSharedPicpal.setCanSendText(true);
                                                    lSharedPicpal.setImageSent(true);
                                                    lSharedPicpal.setIsTextSent(true);
                                                    lSharedPicpal.setIShouldRespond(false);
                                                }
                                            }
                                        }
                                    }

                                } else {
                                    // Users not listed among the share's users get all send flags
                                    // set and no prompt to respond.
                                    lSharedPicpal.setCanSendImage(true);
                                    lSharedPicpal.setCanSendText(true);
                                    lSharedPicpal.setImageSent(true);
                                    lSharedPicpal.setIsTextSent(true);
                                    lSharedPicpal.setIShouldRespond(false);
                                }

                                Logger.d(TAG,
                                        "Parsed data is lShareTimeStamp: " + lShareTimeStamp + " lShareID: "
                                                + lShareID + " lShareType: " + lShareType + " lLikersCount: "
                                                + lLikersCount + " lLikersCount: " + lLikersCount
                                                + " lCommentsCount: " + lCommentsCount + " lIsSelfLiked: "
                                                + lIsSelfLiked + " lSelfColumnCount: " + lSelfColumnCount
                                                + " lUsersCount: " + lUsersCount + " lOrderByEpoch: "
                                                + lOrderByEpoch);
                                if (lTextInfoArray != null) {
                                    Logger.d(TAG, "lTextInfoArray.toString(): " + lTextInfoArray.toString());
                                }
                                if (lOwnersObject != null) {
                                    Logger.d(TAG, " lOwnersObject.toString(): "
                                            + lOwnersObject.toString());
                                }
                                if (lSubject != null) {
                                    Logger.d(TAG, " lSubject: " + lSubject);
                                }
                                Logger.d(TAG,
                                        "Adding to map ID: " + lSharedPicpal.getiShareID() + "LastComment:"
                                                + lSharedPicpal.getiLastComments() + "Comment count: "
                                                + lSharedPicpal.getiCommentCount() + "likes count"
                                                + lSharedPicpal.getiLikesCount());
                                // Completed shares are saved first so adjustMembers can work on
                                // the stored row, given this share's JSON tagged with the
                                // huddle-result command.
                                if (lIsInProgress == false) {
                                    lSharedPicpal.save();
                                    lSharedObject.put(HuddleJSONInfo.KEY_COMMAND,
                                            HuddleJSONInfo.VALUE_COMMAND_HUDDLE_RESULT);
                                    // When adjustMembers reports a change, layout and current
                                    // members are copied from the reloaded row onto this object,
                                    // which is saved again further down.
                                    if (lEngine.adjustMembers(lSharedObject.toString())) {
                                        solmeraPicpal lPicpalToUpdate = solmeraPicpal.getMediaByMediaID(lShareID);
                                        if (lPicpalToUpdate != null) {
                                            Logger.d(TAG, "updating viewtype");
                                            lSharedPicpal.setiPicpalLayout(lPicpalToUpdate
                                                    .getiPicpalLayout());
                                            lSharedPicpal.setCurrentMembersList(lPicpalToUpdate
                                                    .getCurrentMembersList());
                                        }
                                    }
                                }

                                // For a completed share, any user who joined but neither sent an
                                // image nor appears in the left list is appended to the left list;
                                // for example joined a, b, c, sent a, left c adds b.
                                if (lIsInProgress == false && lUsersArray != null) {
                                    // Try to correct left member list issue
                                    ArrayList<String> lImageSentMembersUserIDsList = solmeraHuddleUtils
                                            .convertJSONArrayToArrayList(lImageSentMembersString);
                                    Logger.d(TAG,
                                            "HuddleCommandHuddleResult: iInviteesJSONString: "
                                                    + lUsersArray.toString());
                                    ArrayList<String> lAlreadyJoinedMembersUserIDsList = solmeraHuddleUtils
                                            .getPicpalInvitedUserIDs(lUsersArray.toString());
                                    LinkedHashMap<String, solmeraFacebookContact> lAlreadyJoinedMembersDataList = solmeraHuddleUtils
                                            .getOrderedInvitedMembersContactData(lUsersArray.toString());
                                    Logger.d(TAG, "HuddleCommandHuddleResult: iAlreadyLeftMembersString: ");
                                    ArrayList<String> lAlreadyLeftMembersUserIDsList = solmeraHuddleUtils
                                            .getPicpalInvitedUserIDs(lLeftMembersString);
                                    if (lAlreadyJoinedMembersUserIDsList != null
                                            && !lAlreadyJoinedMembersUserIDsList.isEmpty()
                                            && lImageSentMembersUserIDsList != null
                                            && !lImageSentMembersUserIDsList.isEmpty()) {
                                        try {
                                            Logger.d(TAG,
                                                    "HuddleCommandHuddleResult: Trying to insert not image sent users to left members");
                                            // The server's left-members string is the starting
                                            // array, so existing entries keep their order and new
                                            // ones are appended after them.
                                            JSONArray lLeftUsersArray = new JSONArray(lLeftMembersString);
                                            for (String lUserID : lAlreadyJoinedMembersUserIDsList) {
                                                if (!lImageSentMembersUserIDsList.contains(lUserID)
                                                        && !lAlreadyLeftMembersUserIDsList.contains(lUserID)) {
                                                    Logger.d(TAG,
                                                            "HuddleCommandHuddleResult: User did not send image "
                                                                    + "and not included in left users, adding");
                                                    solmeraFacebookContact lContactToAdd = lAlreadyJoinedMembersDataList
                                                            .get(lUserID);
                                                    if (lContactToAdd != null) {
                                                        Logger.d(TAG,
                                                                "HuddleCommandHuddleResult: Adding user "
                                                                        + lContactToAdd.getiDisplayName()
                                                                        + " to left users list");
                                                        // Each added entry holds the user ID under
                                                        // KEY_MOBILE and the display name under KEY_NAME;
                                                        // users with no contact data in the ordered map are
                                                        // not added.
                                                        JSONObject lObjectToAdd = new JSONObject();
                                                        lObjectToAdd.put(HuddleJSONInfo.KEY_MOBILE,
                                                                lContactToAdd.getUserID());
                                                        lObjectToAdd.put(HuddleJSONInfo.KEY_NAME,
                                                                lContactToAdd.getiDisplayName());

                                                        lLeftUsersArray.put(lObjectToAdd);
                                                    }
                                                }
                                            }
                                            lLeftMembersString = lLeftUsersArray.toString();
                                            Logger.d(TAG, "lLeftMembersString: " + lLeftMembersString);
                                            lSharedPicpal.setAlreadyLeftMembersList(lLeftMembersString);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Every share is saved here whatever its state and placed in
                                // lSharersMap under its share ID, which the unshare pass below
                                // looks up.
                                lSharedPicpal.save();

                                lSharersMap.put(lShareID, lSharedPicpal);

                            }

                            Logger.d(TAG, "lSharersMap size is " + lSharersMap.size());
                            // The unshares array is read with getJSONArray, so a response without
                            // it throws and skips the unshare pass, the last_sync update and the
                            // final save and broadcast loop.
                            JSONArray lUnSharesArray = lResultObject.getJSONArray("unshares");
                            for (int i = 0; i < lUnSharesArray.length(); i++) {
                                JSONObject lUnSharedObject = lUnSharesArray.getJSONObject(i);
                                String lShareID = lUnSharedObject.getString("share_id");
                                String lUserID = lUnSharedObject.getString("user_id");
                                Logger.d(TAG, "Unshared pipal ID is " + lShareID + ". UserID " + lUserID
                                        + ". Checking in hashmap to update");

                                // Shares updated in this same batch are handled from lSharersMap;
                                // other share IDs are looked up in the database instead.
                                solmeraPicpal lSharedPicpal = lSharersMap.get(lShareID);
                                if (lSharedPicpal != null) {
                                    Logger.d(TAG,
                                            "Picpal is present is in sharers list. Removing particular user");
                                    String lSharersListString = lSharedPicpal.getiSharersList();
                                    Logger.d(TAG, lSharersListString);
                                    JSONArray lSharersArrayList = new JSONArray(lSharersListString);
                                    boolean lIsAnyFriendRemaining = false;
                                    // The picpal stays if any remaining sharer is a contact whose
                                    // status is "both"; the loop stops at the first such sharer.
                                    for (int k = 0; k < lSharersArrayList.length(); k++) {
                                        String lSharerUserID = lSharersArrayList.getJSONObject(k).getString(
                                                "iUserID");
                                        Logger.d(TAG, "Sharer user ID is " + lSharerUserID);
                                        solmeraFacebookContact lFBContact = solmeraFacebookContact
                                                .getFBContact(lSharerUserID);
                                        if (lFBContact != null) {
                                            if (lFBContact.getUserStatus().equals("both")) {
                                                Logger.d(TAG, "Friend present and my friend. Not removing");
                                                lIsAnyFriendRemaining = true;
                                                break;
                                            }
                                        }
                                    }
                                    // With no such sharer left, a picpal that is not the user's
                                    // own loses its image file, its map entry and its database
                                    // rows; the user's own picpals are kept.
                                    if (!lIsAnyFriendRemaining) {
                                        if (!lSharedPicpal.isiIsMine()) {
                                            Logger.d(TAG, "Getting file to delete");
                                            String lRemovablePath = lSharedPicpal.getmPath();
                                            File lRemovableFile = lRemovablePath != null ? new File(lRemovablePath) : null;
                                            if (lRemovableFile != null && lRemovableFile.exists()) {
                                                Logger.d(TAG, "file exists. Deleting");
                                                lRemovableFile.delete();
                                            }

                                            Logger.w(TAG,
                                                    "No friends in sharers list left. Removing from map");
                                            lSharersMap.remove(lShareID);
                                            solmeraPicpal.deleteMediaItem(lShareID);
                                            Logger.d(TAG, "Removing from database if not this user's");
                                            if (lSharedPicpal.isiIsMine() == false) {
                                                solmeraPicpal.removeByShareID(lShareID);
                                            }
                                        }

                                    }
                                } else {
                                    Logger.e(TAG, "Picpal not in map. Removing if is of not this user's");
                                    // Outside this batch, unshared picpals are removed only if
                                    // found by share ID and not the user's own, and a remove
                                    // broadcast is sent for those.
                                    solmeraPicpal lPicpalToRemove = solmeraPicpal.getMediaByShareID(lShareID);
                                    if (lPicpalToRemove == null) {
                                        continue;
                                    }
                                    if (lPicpalToRemove.isiIsMine()) {
                                        continue;
                                    }
                                    Logger.d(TAG, "this user is not part of picpal.Removing");
                                    solmeraPicpal.deleteMediaItem(lShareID);
                                    solmeraPicpal.removeByShareID(lShareID);
                                    solmeraBroadcastUtils.broadcastRemoveShare(mContext, lShareID);
                                }
                            }
                            // Update timestamp once shares and unshares are parsed
                            configPreference.edit().putLong("last_sync", lTimeStamp).commit();
                            Logger.d(TAG, "lSharersMap size after unshare parsing is " + lSharersMap.size());
                            Logger.d(TAG, "Saving remaining picpals if it contains any");
                            // Shares still in the map are saved once more and each gets an
                            // individual update broadcast with its share ID.
                            for (solmeraPicpal remainedPicpal : lSharersMap.values()) {
                                Logger.d(TAG, "remained pricpal. ShareID " + remainedPicpal.getiShareID()
                                        + "mID: " + remainedPicpal.getmID() + "LastComment:"
                                        + remainedPicpal.getiLastComments() + "Comment count: "
                                        + remainedPicpal.getiCommentCount() + "likes count"
                                        + remainedPicpal.getiLikesCount());
                                Logger.d(TAG, "Saving remined Picpal in database ShareID "
                                        + remainedPicpal.getiShareID() + "mID: " + remainedPicpal.getmID()
                                        + "LastComment:" + remainedPicpal.getiLastComments()
                                        + "Comment count: " + remainedPicpal.getiCommentCount()
                                        + "likes count" + remainedPicpal.getiLikesCount() + "last timestamp :"
                                        + remainedPicpal.getiLastUpdated());
                                remainedPicpal.save();
                                Logger.d(TAG,
                                        "Already existing picpal info after saving" + "ShareID "
                                                + remainedPicpal.getiShareID() + "mID: "
                                                + remainedPicpal.getmID() + "LastComment:"
                                                + remainedPicpal.getiLastComments() + "Comment count: "
                                                + remainedPicpal.getiCommentCount() + "likes count"
                                                + remainedPicpal.getiLikesCount() + "last timestamp :"
                                                + remainedPicpal.getiLastUpdated());

                                solmeraBroadcastUtils.broadcastIndividualShareUpdate(mContext,
                                        remainedPicpal.getiShareID());
                                if (remainedPicpal.getmStatus() != null
                                        && remainedPicpal.getmStatus().equals("Intermediate")) {
                                }
                            }

                            // Only when at least one share survived is IsCollagePresent set to
                            // true and the general update broadcast sent.
                            if (lSharersMap.size() > 0) {
                                Logger.d(TAG, "save IsCollagePresent to true ");
                                configPreference.edit().putBoolean("IsCollagePresent", true)
                                        .commit();
                                solmeraBroadcastUtils.broadcastUpdateShare(mContext);
                            }

                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException");
                            e.printStackTrace();
                        } catch (Exception e) {
                            Logger.e(TAG, "Exception");
                            e.printStackTrace();
                        } finally {
                            // Runs after success or any caught exception, committing whatever was
                            // saved; an error while ending the transaction is only logged.
                            try {
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

    }

    /**
     * Method to create individual Huddle engine form database using PicpalID
     * 
     * @param aPicpalID PicpalID to update individual Huddle engine
     * @return IndividualHuddleEngine created for the Picpal
     */
    public IndividualHuddleEngine createHuddleFromDatabase(String aPicpalID) {
        // Returns the mapped engine if one exists, otherwise a new engine built from the stored
        // row without adding it to the map, or null when the ID is null or no row exists.
        IndividualHuddleEngine lIndividualPicpalEngine = null;
        Logger.d(TAG, "createHuddleFromDatabase()++");
        if (aPicpalID == null) {
            Logger.e(TAG, "ID is null. Return");
            return lIndividualPicpalEngine;
        }

        Logger.d(TAG, "Creating new Huddle for ID " + aPicpalID);
        if (iHuddleMap.containsKey(aPicpalID)) {
            Logger.d(TAG, "Hudde is in Hashmap. Returning");
            Logger.d(TAG, "createHuddleFromDatabase()--");
            return iHuddleMap.get(aPicpalID);
        }

        Logger.d(TAG, "Getting new Huddle from database");
        solmeraPicpal lPicpalFromDatabase = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpalFromDatabase == null) {
            Logger.e(TAG, "lPicpalFromDatabase is null");
            Logger.d(TAG, "createHuddleFromDatabase()--");
            return lIndividualPicpalEngine;
        } else {
            lIndividualPicpalEngine = new IndividualHuddleEngine(mContext, lPicpalFromDatabase, mService);
            Logger.d(TAG, "createHuddleFromDatabase()--");
            return lIndividualPicpalEngine;
        }
    }

    /**
     * The long overload carries the server timestamp after a like, and the boolean overload
     * carries the result of an unlike; errors use the same overload as the request.
     */
    public interface onCollageLikeListener {
        public void onResponse(String aError, boolean aResult);

        public void onResponse(String aError, long aTimeStamp);
    }

    /**
     * As with likes, the long overload returns an added comment's timestamp and the boolean
     * overload returns a deletion's result.
     */
    public interface onCommentListener {
        public void onResponse(String aError, boolean aResult);

        public void onResponse(String aError, long aTimeStamp);
    }

    /**
     * Receives either an error with a null response, or null with the raw server response text.
     */
    public interface onPicpalFriendResponseListener {
        public void onResponse(String aError, String aResponse);
    }

    /**
     * On success gets the shared picpal ID and its server timestamp; on error gets the error, a
     * null ID and 0L.
     */
    public interface onPicpalShareListener {
        public void onResponse(String aError, String aID, long aTimeStamp);
    }

    /**
     * Gets either the error with a null ID, or null with the raw server response.
     */
    public interface onPicpalUnShareListener {
        public void onResponse(String aError, String aID);
    }

    /**
     * Clears the in-progress flag so the next updateSharedImages call sends a new request even if
     * an earlier one never completed.
     */
    public void resetProgressOfSharedImages() {
        iUpdateStatus = false;
    }

    /**
     * Checks and sends pending images in each Individual engines.
     */
    public void checkAndSendPendingImages() {
        // Runs from the repeating timer on each tick; the values are copied into a list first, so
        // changes to the map made during the engine calls do not disturb this iteration.
        synchronized (this) {
            // Get array list from hash map
            Logger.d(TAG, "checkAndSendPendingImages()++");
            Logger.d(TAG, "Getting copy of values of hashmap");
            ArrayList<IndividualHuddleEngine> lEnginesList = new ArrayList<IndividualHuddleEngine>(
                    iHuddleMap.values());
            Logger.d(TAG, "Iterating through arraylist to send appropriate data");
            int lEnginePosition = 0;
            IndividualHuddleEngine lEngine = null;
            for (lEnginePosition = 0; lEnginePosition < lEnginesList.size(); lEnginePosition++) {
                lEngine = lEnginesList.get(lEnginePosition);
                lEngine.checkAndSendImageData();
            }
            Logger.d(TAG, "checkAndSendPendingImages()--");
        }
    }

    /**
     * Checks and sends or accepts pending friend requests in each Individual engine.
     */

    public void checkAndSendFriendRequest() {
        // Uses the same copied-list pattern as checkAndSendPendingImages; for each engine, sending
        // pending requests comes before accepting incoming ones.
        synchronized (this) {
            // Get array list from hash map
            Logger.d(TAG, "checkAndSendFriendRequest()++");
            Logger.d(TAG, "checkAndSendFriendRequest: Getting copy of values of hashmap");
            ArrayList<IndividualHuddleEngine> lEnginesList = new ArrayList<IndividualHuddleEngine>(
                    iHuddleMap.values());
            Logger.d(TAG, "checkAndSendFriendRequest: Iterating through arraylist to send appropriate data");
            int lEnginePosition = 0;
            IndividualHuddleEngine lEngine = null;
            for (lEnginePosition = 0; lEnginePosition < lEnginesList.size(); lEnginePosition++) {
                lEngine = lEnginesList.get(lEnginePosition);
                lEngine.checkAndSendFriendRequest();
                lEngine.checkAndAcceptFriendRequest();
            }
            Logger.d(TAG, "checkAndSendFriendRequest()--");
        }
    }

    /*** Private methods ***********************************************************************************************************************************************************************/
    private void downloadPreviewImage(String aPicpalID, String aParticipantID, String aSHA) {
        Logger.d(TAG, "downloadPreviewImage()++");
        // All three inputs must be non-null and non-empty; otherwise nothing is downloaded.
        if (aPicpalID == null || aPicpalID.isEmpty() || aParticipantID == null || aParticipantID.isEmpty() || aSHA == null
                || aSHA.isEmpty()) {
            Logger.e(TAG, "any one of the passed parameter is null or empty. Not proceeding");
            Logger.d(TAG, "downloadPreviewImage()--");
            return;
        }

        Logger.d(TAG, "aPicpalID: " + aPicpalID + " aParticipantID: " + aParticipantID + " aSHA: " + aSHA);
        if (iPicpalEngine == null) {
            iPicpalEngine = solmeraPicpalEngine.getInstance(mContext);
        }

        // Call download image
        Logger.d(TAG, "Dowloading intermediate image");

        // The callback reloads the picpal by the ID it is given and stops if the row is gone; a
        // preview broadcast goes out only when there is no error and the ID, image ID, saved path
        // and details are all present.
        iPicpalEngine.downloadIntermediateImage(aPicpalID, aParticipantID, new solmeraPicpalEngineCallbacks.OnPreviewListener() {

            @Override
            public void onPreviewAvailable(String aError, String aPicpalID, String aImageID,
                    String aSavedPath, JSONObject aPreviewDetails) {

                solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

                if (lDownloadedPicpal == null) {
                    Logger.e(TAG, " onPreviewAvailable: lDownloadedPicpal is null");
                    return;
                }

                // Broadcast message to update adapters
                if (aError != null) {
                    Logger.e(TAG, "onPreviewAvailable: onIntermediateCollageDownload: Error " + aError);
                } else if (aPicpalID == null || aImageID == null || aSavedPath == null || aPreviewDetails == null) {
                    Logger.d(TAG, " onIntermediateCollageDownload: Either ID or saved path is null. Return");
                } else {
                    Logger.d(TAG, " onPreviewAvailable: aPreviewDetails: " + aPreviewDetails.toString() + " aSavedPath: " + aSavedPath);
                    solmeraBroadcastUtils.broadcastPreviewImage(mContext, aPicpalID, aPreviewDetails, false);
                }
            }
        });

        Logger.d(TAG, "downloadPreviewImage()--");
    }

}
