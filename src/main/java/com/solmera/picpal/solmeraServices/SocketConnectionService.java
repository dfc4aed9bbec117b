package com.solmera.picpal.solmeraServices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.JoinActivity;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraCommon.solmeraParams;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import de.tavendo.autobahn.secure.WebSocket;
import de.tavendo.autobahn.secure.WebSocketConnection;
import de.tavendo.autobahn.secure.WebSocketConnectionHandler;
import de.tavendo.autobahn.secure.WebSocketOptions;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is touched from the main thread (lifecycle methods and the local broadcast receiver), from
 * webSocketHandler's thread (every connect attempt) and from java.util.Timer threads (ping,
 * response-check and retry tasks). Only startRetryConnectionTimer, its task body, stopRetryTimer
 * and updateNotificationsList lock on the service instance. The other shared fields are plain and
 * unsynchronized, so any new caller needs the same care about which thread it runs on.
 */
public class SocketConnectionService extends Service
{

    private static String TAG = "SocketConnectionService";
    /**
     * Current connection object. It is null until initWAMPConnection builds one, and it becomes
     * null again when onClose decides to reconnect or when stopAllProcess runs. While it is
     * non-null, initWAMPConnection never builds a second object; it only refreshes this object's
     * internet availability flag.
     */
    WebSocketConnection iSocketConnection;
    private static String TEMP_TAG = "tempTag";

    /**
     * A zero initial delay sends the first config request as soon as onSocketConnectionOpen starts
     * the config timer. Later requests follow every CONFIG_REPEAT_PERIOD, which is five minutes,
     * for as long as the timer is not stopped by a close or by stopAllTimer.
     */
    private static final long CONFIG_INIT_DELAY = 0;
    /**
     * Used as both the first delay and the repeat period of the ping response check timer, so that
     * timer first runs 10 s after it starts and then every 10 s until it cancels itself.
     */
    private static final long PING_ATTEMP_DELAY = 10 * 1000;
    /**
     * First step of the retry back-off. The retry task moves from 5 s to the 10 s, 30 s and 1
     * minute periods below when mRetryAttempt reaches 3, 7 and 11.
     */
    private static final long RETRY_FIVE_SECONDS_DELAY = 5 * 1000;
    private static final long CONFIG_REPEAT_PERIOD = 5 * 60 * 1000;
    /**
     * Delay between a pong, or a later open, and the ping it schedules. Because each pong
     * schedules exactly one new ping, pings follow one another at roughly 30 s intervals while
     * pongs keep arriving.
     */
    private static final long SUCCESS_PONG_DELAY = 30 * 1000;
    private static final long RETRY_TEN_SECONDS_DELAY = 10 * 1000;
    private static final long RETRY_THIRTY_SECONDS_DELAY = 30 * 1000;
    private static final long RETRY_ONE_MINUTE_DELAY = 60 * 1000;
    /**
     * Key in the HuddleConfig preferences for the wall-clock milliseconds of the last successful
     * open. The ping task reads it back and drops the connection once more than 300 seconds have
     * passed since that time.
     */
    private static final String LAST_SOCKET_CONNECTION_TIME = "LastTimeConnected";

    /**
     * 2,560,000 bytes, applied as both the maximum message size and the maximum frame size on the
     * shared options. sendImageInfo reads the value back and only logs when an image is larger;
     * the image is still sent.
     */
    private static int SOCKET_PAYLOAD_LIMIT = 2560000;

    /**
     * Starts at 1 and is only ever set to 0 here, by onSocketConnectionOpen and onPongResponse.
     * The ping response task cancels its timer once it reads 0, and the other values only produce
     * log lines.
     */
    private byte mAttempts = 1;
    boolean mIsServiceCreated = false;
    /**
     * Static, so every instance and every caller of getSocketConnectionStatus sees the same value.
     * It is true from onSocketConnectionOpen until onSocketConnectionClose. While it is false,
     * sendHuddleInfo and sendImageInfo drop their message instead of queueing it.
     */
    public static boolean mIsSocketConnected = false;
    /**
     * Single listener set by registerForCallback, so a later registration replaces the earlier
     * one. It receives text payloads the service routes to sendInfoToEngine and every non-null
     * binary frame. When it is null, those payloads are dropped.
     */
    public SocketConnectionCallback mLocalCallback;
    /**
     * Supplies the phone number, access and refresh tokens and user ID for the connection URL,
     * outgoing commands and owner checks. It is read again from the application in onCreate and in
     * every onStartCommand.
     */
    private solmeraProfile mUserProfile;
    /**
     * Same HuddleConfig preferences that saveConfig writes. This handle is used for the
     * last-connection timestamp, which onSocketConnectionOpen writes and the ping task reads.
     */
    SharedPreferences iConfigPreference;
    /**
     * Fetched lazily by checkAndInitHuddleEngine and kept until resetAllEngines clears it, after
     * which the next checkAndInitHuddleEngine call fetches it again.
     */
    private HuddleEngine mHuddleEngine;
    /**
     * Reassigned on every checkAndInitPicpalEngine call, unlike the huddle engine. Code that reads
     * it directly relies on an earlier call having set it.
     */
    private solmeraPicpalEngine iPicpalEngine;

    /**
     * Timer for the back-off retry. startRetryConnectionTimer replaces it and stopRetryTimer
     * cancels it, so at most one retry timer is active at a time.
     */
    private Timer mRetryConnectionTimer;

    /**
     * In-memory notification list. It is rebuilt wholesale by updateNotificationsList and edited
     * by removeNotification and addNotificationItemToList. Copy-on-write means an iteration works
     * on a snapshot and does not fail when another call removes entries at the same time.
     */
    private CopyOnWriteArrayList<solmeraNotify> mNotificationList;
    /**
     * Set true by the first ordinary tick of a retry task and cleared on open and on pong. While
     * it is true, neither the connect-exception path in initWAMPConnection nor
     * onSocketConnectionClose starts another retry timer.
     */
    private boolean mIsRetryTimerLaunched = false;

    /**
     * Background thread on which reconnect runs every initWAMPConnection call, one after another.
     * onDestroy quits it, after which reconnect finds no looper and does nothing.
     */
    private HandlerThread webSocketHandler;

    /**
     * Returned from onBind, so a bound client in the same process can reach this service instance
     * through LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();
    SocketConnectionService myThis = this;

    /**
     * One-shot ping task. initializePingTimer cancels and replaces it on every call after the
     * first, so at most one ping is pending at any time.
     */
    private TimerTask mPingTimerTask;
    /**
     * Timer that runs the single pending ping task. It is recreated on every initializePingTimer
     * call because a cancelled java.util.Timer cannot schedule new work.
     */
    private Timer mPingTimer;

    /**
     * Current retry task. The running task compares itself with this field and returns early when
     * it has been replaced or cleared, which ignores a stale tick.
     */
    private TimerTask mRetryConnectionTimerTask;

    /**
     * Timer for the 10 s response check. It is started only on the very first initializePingTimer
     * call in the process.
     */
    private Timer mPingResponseTimer;
    /**
     * Task run by mPingResponseTimer. stopPingTimer cancels it along with its timer.
     */
    private TimerTask mPingResponseTimerTask;

    /**
     * Set when the config timer is created and cleared when the connection closes, so each open
     * creates one config timer.
     */
    private boolean iIsConfingTimerStarted = false;

    /**
     * Created only by startImmediateRetryTimer, whose callback only writes a log line. It is
     * stopped on every open and in stopAllTimer.
     */
    private solmeraTimer iImmediateRetryTimer;

    /**
     * Guards addIncompletedHuddleFromDatabase so that the database's incomplete picpals are added
     * to the engine only once per service instance. It is set back to false when the fetch returns
     * null or an empty list, so the next current-huddles reply tries again.
     */
    private boolean iIsIncompleteHandlingDone = false;
    /**
     * True from the moment a connect attempt starts until onOpen, onClose or a connect exception
     * clears it. While it is true, initWAMPConnection only logs, because connect returns before
     * the outcome is known.
     */
    private boolean isConnectionInProgress = false;
    /**
     * Static, so the split it controls in initializePingTimer is process-wide. Only the first call
     * in the process starts the response check; every later call, even in a new service instance,
     * schedules a ping.
     */
    private static boolean mIsInitialPingSent = false;
    /**
     * Count of retry ticks that drives the back-off in the retry task. stopRetryTimer resets it to
     * 0, and startRetryConnectionTimer itself does not reset it.
     */
    private byte mRetryAttempt = 0;
    /**
     * Feature switches for friend, like and comment notifications, read in updateNotificationsList
     * and handleSocialNotification. It is set in onCreate.
     */
    private solmeraParams iSolmeraParams;

    /**
     * Set to 0 at the start of addIncompletedHuddleFromDatabase. That method compares it with the
     * incomplete picpal count to detect an empty list.
     */
    private int iNoOfImageDownloads = 0;
    /**
     * Number of incomplete picpals fetched by the latest addIncompletedHuddleFromDatabase run.
     */
    private int iNoOfIncompletePicpals = 0;

    /**
     * Full connection URL including phone number and tokens, rebuilt on every connect attempt that
     * gets past the existing-object checks.
     */
    String mConnectionURL;
    /**
     * Repeating config request timer. It is stopped on close, in stopAllTimer and in onDestroy;
     * only onDestroy also clears this reference.
     */
    private solmeraTimer iConfigTimer;

    /**
     * Listener a bound client registers through registerForCallback. The service delivers text
     * commands it does not handle itself through socketStringCallbackReceived and every non-null
     * binary frame through socketBinaryCallbackReceived.
     */
    public interface SocketConnectionCallback
    {
        public void errorOccured(Exception e);

        public void socketStringCallbackReceived(String aData);

        public void socketBinaryCallbackReceived(byte[] aData);

        public void onConnect();

        public void onDisconnect(String aReason);
    }


    /**
     * Hands out the LocalBinder, through which a bound component in the same process gets this
     * instance and can call registerForCallback, the send methods and the notification accessors.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Order matters here. The handler thread must exist before reconnect asks for its looper, and
     * the profile must be loaded before initWAMPConnection builds the URL from it. The connect
     * itself runs on the handler thread, not inside this method.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Mode 0 is Context.MODE_PRIVATE. The name matches the one saveConfig and
        // handlePendingPicpals use, so all three share the same values.
        iConfigPreference = getSharedPreferences("HuddleConfig", 0);

        mUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();
        createWebsocketHandler();

        // Only posts the first connect attempt to the handler thread; the attempt may run while
        // the rest of onCreate is still executing.
        reconnect();

        Logger.d(TAG, "onCreate is called");
        iSolmeraParams = solmeraParams.getInstance();

        // Registers the receivers last. Until this call, broadcasts such as InternetBroadcast or
        // StopSocketService are not seen.
        registerForLocalBroadcastListener();
    }

    /**
     * Runs on every startService call. It re-reads the profile, makes sure both engines are held
     * and rebuilds the notification list so a fresh count is broadcast. The return value is
     * Service's default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();
        checkAndInitHuddleEngine();
        checkAndInitPicpalEngine();

        updateNotificationsList();
        return super.onStartCommand(intent, flags, startId);
    }

    private void createWebsocketHandler()
    {
        // The looper of a HandlerThread exists only after start. reconnect calls getLooper, which
        // waits until the looper is ready while the thread is alive.
        webSocketHandler = new HandlerThread("com.socketConnectionService");
        webSocketHandler.start();
    }

    /***
     * Initializes connection to websocket server
     * unless a connection already exists or
     * is in progress
     */
    private void initWAMPConnection()
    {
        Logger.d(TAG, "InitWampconnection ++");


        // Only one connect at a time: a call that arrives while an attempt is still waiting for
        // onOpen or onClose just logs and returns.
        if (isConnectionInProgress)
        {
            Logger.d(TAG, "Socket Connection is in progress");
        }
        else
        {
            // An existing connection object is kept, and only its internet availability flag is
            // refreshed. A new object is built only after onClose has set this field to null, and
            // never after a stop (a 403 close or stopAllProcess), which nulls the listener.
            if (iSocketConnection != null)
            {
                Logger.d(TAG, "iSocketConnection is not null. Return ");
                iSocketConnection.setIsInternetAvailable(solmeraNetworkUtils.checkInternetConnection(SocketConnectionService.this));
            }
            else if (iSocketListener != null)
            {
                // Set before any other work and cleared by onOpen, onClose or the catch below.
                // Calls posted in the meantime return at the check above instead of opening a
                // second socket.
                isConnectionInProgress = true;

                Rect lScreenRes = solmeraImageUtils.getScreenRect(getBaseContext());
                Rect lDeviceResolution = new Rect();
                if (lScreenRes != null)
                {
                    lDeviceResolution = lScreenRes;
                }

                String lBuild = Build.VERSION.RELEASE;
                if (lBuild != null)
                {
                    lBuild.replace(" ", "");
                }

                String lModel = Build.MODEL;
                if (lModel != null)
                {
                    lModel.replace(" ", "");
                }

                Logger.d(TAG, "lBuild: " + lBuild + " lModel: " + lModel);

                // Base URL, phone number, both tokens and the app version are concatenated without
                // any encoding at this point. Everything after the last slash is encoded as one
                // piece further down.
                mConnectionURL = FeedConfig.getWebsocketConnectionUrl() + mUserProfile.getPhoneNumber() +
                        "&accessToken=" + mUserProfile.getAccessToken() + "&refreshToken=" + mUserProfile.getRefreshToken()
                        + "&version=" + FeedConfig.getVersionNumber(getBaseContext());

                URI lURI = null;
                try
                {
                    // Parsed only to check that the string is a valid URI. A parse failure ends
                    // this attempt without building a connection object.
                    lURI = new URI(mConnectionURL);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.d(TAG, "URI Exception");
                    return;
                }

                Logger.d(TAG, "Connecting to Socket");

                // A new connection object for each attempt. It is given the application context,
                // not the service, so it does not hold onto the service itself.
                iSocketConnection = new WebSocketConnection();
                iSocketConnection.setAppContext(getApplicationContext());

                // iOptions is one shared instance reused by every connection, so these limits are
                // set again before each connect. sendImageInfo reads the message limit back from
                // it. onClose leaves closes reported as RECONNECT to the library and posts its own
                // reconnect only for other codes.
                iOptions.setMaxMessagePayloadSize(SOCKET_PAYLOAD_LIMIT);
                iOptions.setMaxFramePayloadSize(SOCKET_PAYLOAD_LIMIT);
                iOptions.setReconnectInterval(1000);

                try
                {
                    Logger.d(TAG, "Connecting to socket server");
                    int lLastSlashPosition = mConnectionURL.lastIndexOf('/');
                    lLastSlashPosition += 1;
                    Logger.d(TAG, "LastSlashPosition : " + lLastSlashPosition);
                    URI lConnectionURI =
                            new URI(mConnectionURL.substring(0, lLastSlashPosition) +
                                    URLEncoder.encode(mConnectionURL.substring(lLastSlashPosition), "utf-8"));
                    Logger.d(TAG, "lConnectionURI host: " + lConnectionURI.getHost());
                    // Asynchronous: it returns once the attempt has started. The result arrives
                    // later as onOpen or onClose on iSocketListener, which clear
                    // isConnectionInProgress.
                    iSocketConnection.connect(lConnectionURI, iSocketListener, iOptions);
                }
                catch (Exception e)
                {
                    // A failure thrown right away, from encoding or from connect, clears the
                    // in-progress flag so a later post can try again. It stops any pings and falls
                    // back to the 5 s retry timer unless a retry task has already ticked.
                    Logger.e(TAG, "Some exception occured");
                    isConnectionInProgress = false;
                    e.printStackTrace();
                    stopPingTimer();
                    if (!mIsRetryTimerLaunched)
                    {
                        Logger.d(TAG, "Retry timer not initialized. Initializing");
                        startRetryConnectionTimer(RETRY_FIVE_SECONDS_DELAY);
                    }
                }
                Logger.d(TAG, "InitWampconnection --");
            }
        }
    }

    /**
     * Asks the library to close. iSocketConnection itself is kept, so the resulting onClose
     * decides whether to drop it and reconnect. It is called from onDestroy and by the ping task
     * when the last open is more than 300 seconds old.
     */
    private void deinitWAMPConnection()
    {
        Logger.d(TAG, "deinitWAMPConnection()++");
        if (iSocketConnection != null)
        {
            Logger.d(TAG, "iSocketConnection is not null. disconnecting and destroying");
            iSocketConnection.disconnect();
        }

        Logger.d(TAG, "deinitWAMPConnection()--");
    }

    /**
     * The config timer is stopped and dropped first, then the receivers are unregistered so no
     * broadcast can restart work, then the remaining timers stop, and the socket is asked to close
     * last.
     */
    @Override
    public void onDestroy()
    {
        // Timers, the connection and the handler thread are released here.
        super.onDestroy();
        Logger.d(TAG, "onDestroy is called. Unregistering local broadcast receiver");

        if (iConfigTimer != null)
        {
            Logger.w(TAG, "Destroying configTimer");
            iConfigTimer.stop();
        }
        // Cleared here, unlike in the close path or stopAllTimer. A later open in this instance
        // would build a new timer anyway, because the started flag is cleared on close.
        iConfigTimer = null;

         UnregisterBroadcastReceiver();
        stopAllTimer();
        deinitWAMPConnection();
        // With the listener null, a close that arrives after this starts no retry timer in
        // onSocketConnectionClose, and any reconnect it posts finds the listener missing and
        // builds nothing.
        iSocketListener = null;
        // Once the thread has ended, getLooper returns null, so reconnect calls made after this
        // point return without posting anything.
        webSocketHandler.quit();
    }


    /**
     * Replaces any previous listener. Passing null stops delivery of unhandled text commands and
     * binary frames.
     */
    public void registerForCallback(SocketConnectionCallback callback)
    {
        mLocalCallback = callback;
    }

    /***
     * All messages related to creating a huddle, start a huddle, accepting a huddle
     * are sent through this method.
     */
    public void sendHuddleInfo(JSONObject huddle)
    {
        if (huddle == null)
        {
            Logger.e(TAG, "Huddle is null");
            iSocketConnection.sendTextMessage("");
        }
        else
        {
            Logger.d(TAG, "sending huddle with information.");
            // Messages are dropped, not queued, while disconnected. The current-huddles request is
            // sent again on the next open, and the config request on the next timer tick or open.
            if (mIsSocketConnected)
            {
                Logger.d(TAG, "Socket connected. Sending information");
                try
                {
                    // Send errors are only printed, and the caller gets no signal that the message
                    // did not go out.
                    iSocketConnection.sendTextMessage(huddle.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Logger.d(TAG, "Not connected to socket");
            }
        }
    }

    /***
     * This method sends the camera clicked image as a byte
     * array to the server
     */
    public boolean sendImageInfo(byte[] aImageInfo)
    {
        // The result is true only when sendBinaryMessage returned without throwing. A null array
        // or a socket that is not connected returns false.
        boolean isSent = false;
        if (aImageInfo == null)
        {
            Logger.e(TAG, "Huddle is null");
        }
        else
        {
            if (mIsSocketConnected)
            {
                Logger.d(TAG, "Socket connected. Sending image information");

                // Read back from the shared options, so it equals SOCKET_PAYLOAD_LIMIT once any
                // connect attempt has set it.
                int socketPayloadsize = iOptions.getMaxMessagePayloadSize();
                Logger.d(TAG, "sending image info size is " + aImageInfo.length + " and max socket payload size is " +
                        iOptions.getMaxMessagePayloadSize());
                // Oversized images are logged, not refused, and the send below still goes ahead.
                if (aImageInfo.length > socketPayloadsize)
                {
                    Logger.d(TAG, "Image payload is more than max socket payload");
                }

                try
                {
                    Logger.d(TAG, "Sending binary message to server");
                    iSocketConnection.sendBinaryMessage(aImageInfo);
                    // The debug toast is posted to the main looper because this method can be
                    // called from any thread, and a Toast must be shown from a thread that has a
                    // looper.
                    if (solmeraConfig.getInstance().iShouldShowDebugToast())
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(SocketConnectionService.this,
                                        R.string.debug_toast_connection_image_sent, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    isSent = true;
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception while sending binary data");
                    e.printStackTrace();
                }
            }
            else
            {
                Logger.d(TAG, "Not connected to socket");
            }
        }
        return isSent;
    }


    /***
     * All the commands coming from server
     * is caught here and broadcasted to
     * corresponding receiver depending on
     * server command
     */
    private void onStringMessageReceived(String aPayload)
    {
        Logger.d(TAG, "onStringMessageReceived() ++");
        // A null payload only logs. Every other payload is logged in full before its command is
        // read.
        if (aPayload == null)
        {
            Logger.e(TAG, "aPayload is null. Return");
        }
        else
        {
            Logger.d(TAG, "payload is " + aPayload.toString());
            // getCommand reads the payload's command field into a CommandType. When it returns
            // null the switch is skipped and only the heap size is logged.
            HuddleJSONInfo.CommandType command = solmeraHuddleUtils.getCommand(aPayload);

            if (command != null)
            {
                switch (command)
                {
                    // Start commands go through handleHuddleStart, which records the receive time,
                    // may add the huddle to the engine and may show an invitation.
                    case HuddleCommandStart:
                        Logger.d(TAG, "command type is to start a huddle");
                        handleHuddleStart(aPayload);
                        break;

                    // The current-huddles reply is split by segregateHuddles into active, pending,
                    // expired and completed groups.
                    case HuddleCommandCurrentHuddle:
                        Logger.d(TAG, "command is of current huddles. segregating Huddles");
                        segregateHuddles(aPayload);
                        break;

                    // Connection errors (error number 5001, 5002, 5003, or no readable number) are
                    // only logged and never reach mLocalCallback. Any other error payload is
                    // passed to the callback like a normal command.
                    case HuddleError:
                        Logger.d(TAG, "HuddleError ++");
                        if (isSocketConnectionError(aPayload))
                        {
                            Logger.e(TAG, "Error in connecting to server");
                        }
                        else
                        {
                            sendInfoToEngine(aPayload);
                            Logger.d(TAG, "HuddleError --");
                        }
                        break;

                    // Config values from the server are written to HuddleConfig by saveConfig. A
                    // reply that misses a required key writes nothing.
                    case HuddleCommandConfigResult:
                        Logger.d(TAG, "Command is huddleConfig");
                        saveConfig(aPayload);
                        break;

                    case HuddleCommandSocialNotification:
                        handleSocialNotification(aPayload);
                        break;

                    case HuddleCommandReminder:
                        Logger.d(TAG, "Command about command Reminder");
                        // A reminder is acted on only when its picpal exists locally, its reminder
                        // has not been shown, its status is HuddleSnooze or Started, it is owned
                        // by another user, and no huddle is running or invitation showing.
                        String lPicpalID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);
                        if (lPicpalID != null)
                        {
                            Logger.d(TAG, "Reminder received for ID " + lPicpalID);
                            solmeraPicpal lReminderPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
                            if (lReminderPicpal != null && !lReminderPicpal.IsReminderShown())
                            {
                                String lStatus = lReminderPicpal.getmStatus();
                                if (lStatus.equals("HuddleSnooze") || lStatus.equals("Started"))
                                {
                                    String lOwnerID = solmeraHuddleUtils.getOwnerUserIDFromPayload(aPayload);
                                    if (lOwnerID != null && !lOwnerID.equals(mUserProfile.getmUserID()))
                                    {

                                        boolean isHuddleRunning = ((PicpalApplication) getApplicationContext()).
                                                mIsHuddleRunning;
                                        boolean isShowingInvitation = ((PicpalApplication) getApplicationContext()).
                                                mIsDisplayingInvitation;

                                        Logger.d(TAG, "Huddle running status is " + isHuddleRunning + ". Is showing invitation status is " +
                                                isShowingInvitation);
                                        if (!isHuddleRunning && !isShowingInvitation)
                                        {
                                            Logger.d(TAG, "There is no Huddl running. broadcasting invitation");
                                            // In the background, the shown flag is set and saved
                                            // before the notification, so a repeated reminder for
                                            // the same picpal is skipped. In the foreground the
                                            // flag is left unset and broadcastInvitation runs
                                            // instead.
                                            if (((PicpalApplication) getApplicationContext()).isAppInBackground())
                                            {
                                                Logger.d(TAG, "App is in background. Showing reminder notification");
                                                lReminderPicpal.setIsReminderShown(true);
                                                lReminderPicpal.save();
                                                solmeraNotifyUtils.showReminderMessage(getBaseContext(), lReminderPicpal.getiNotificationMessage(),
                                                        lReminderPicpal.getmID(), lReminderPicpal.getiRoomLockEpoc());
                                            }
                                            else
                                            {
                                                Logger.d(TAG, "App is not in background. broadcasting invitation");
                                                broadcastInvitation(aPayload);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                        break;

                    // A leave result removes the huddle from the engine map and deletes its
                    // picpal. A null ID in the payload skips both steps.
                    case HuddleCommandLeaveResult:
                        String lHuddleID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);
                        Logger.d(TAG, "Leave result got for HuddleID " + lHuddleID);

                        if (lHuddleID != null)
                        {
                            checkAndInitHuddleEngine();
                            mHuddleEngine.removeHuddleFromMap(lHuddleID);
                            checkAndInitPicpalEngine();
                            iPicpalEngine.deletePicpal(getBaseContext(), lHuddleID);
                        }
                        break;

                    // Every other command, including results this service does not interpret, goes
                    // to mLocalCallback unchanged.
                    default:
                        Logger.d(TAG, "command is not of current huddles. Sending to engine");
                        sendInfoToEngine(aPayload);
                        break;
                }
            }
            printHeapSize();
            Logger.d(TAG, "onStringMessageReceived() --");
        }
    }

    /***
     * If there is any binary data
     * from socket, its handled
     * here
     */
    private void onSocketBinaryMessage(byte[] aData)
    {
        Logger.d(TAG, "byte message received with size " + aData.length);
        if (aData == null)
        {
            Logger.e(TAG, "Byte array is null");
        }
        else
        {
            Logger.d(TAG, "Binary data payload is " + aData.toString());
            // Binary frames are not interpreted here. Without a registered callback they are
            // discarded.
            if (mLocalCallback != null)
            {
                mLocalCallback.socketBinaryCallbackReceived(aData);
            }
            printHeapSize();
        }
    }

    /***
     * Webscoket connection callback for successfull
     * socket connection
     */
    private void onSocketConnectionOpen()
    {
        // Written with commit, which is synchronous, so the ping task reads this time right away.
        // The 300 second limit in initializePingTimer is measured from this value.
        iConfigPreference.edit().putLong(LAST_SOCKET_CONNECTION_TIME,
                System.currentTimeMillis()).commit();
        mIsSocketConnected = true;
        isConnectionInProgress =false;
        Logger.d(TAG, "connection is open");
        // Runs before mAttempts is set to 0 below. On the first call in the process this starts
        // the 10 s response check, which by its first tick reads the 0 set here.
        initializePingTimer();

        // Any immediate-retry and back-off timers stop here. stopRetryTimer also zeroes
        // mRetryAttempt, so the next failure starts again from the 5 s steps.
        stopImmediateRetryTimer();
        stopRetryTimer();
        mAttempts = 0;
        mIsRetryTimerLaunched = false;

        // These three run on every open, reconnects included. getCurrentHuddles must come after
        // mIsSocketConnected is set to true above, or sendHuddleInfo would drop its request.
        getCurrentHuddles();
        handlePendingPicpals();
        sendRemainingTextInfo();

        printHeapSize();

        solmeraBroadcastUtils.broadcastSocketConnection(this);
        // The flag is cleared when the connection closes, so the config timer is created again on
        // the next open.
        if (!iIsConfingTimerStarted)
        {
            Logger.d(TAG, "Starting Config timer");
            iConfigTimer = new solmeraTimer()
            {
                @Override
                public void onTimerCallback()
                {
                    Logger.d(TAG, "solmeraTimer callback received");
                    getConfig();
                }
            };
            // The first request goes out at once (delay 0), then again every five minutes until
            // the close path or stopAllTimer stops the timer.
            iConfigTimer.scheduleAtFixedRate(CONFIG_INIT_DELAY, CONFIG_REPEAT_PERIOD);
            iConfigTimer.start();
            iIsConfingTimerStarted = true;
        }
    }

    /***
     * Webscoket connection callback for
     * socket connection close
     */
    private void onSocketConnectionClose()
    {
        Logger.e(TAG, "Socket connection is closed.");
        // Both flags are cleared before anything else, so sends are dropped from now on and a
        // posted reconnect is not blocked by a stale in-progress flag.
        isConnectionInProgress = false;
        mIsSocketConnected = false;
        // Pings stop so the ping task cannot act on a closed socket. They restart on the next
        // open.
        stopPingTimer();
        // Stopped but not cleared. The flag reset below makes the next open build a new config
        // timer.
        if (iConfigTimer != null)
        {
            iConfigTimer.stop();
        }
        iIsConfingTimerStarted = false;

        if (iSocketConnection != null)
        {
            // iSocketConnection may already be null here, because onClose drops it before calling
            // this method when it reconnects.
            iSocketConnection.setIsInternetAvailable(solmeraNetworkUtils.checkInternetConnection(getBaseContext()));
        }

        // With internet present, no retry timer starts here, because onClose has already queued a
        // new connection for codes other than RECONNECT. Without internet, a 5 s retry timer
        // starts unless one has already ticked or the service is stopping, and the InternetBroadcast
        // action reconnects later.
        if (solmeraNetworkUtils.checkInternetConnection(getBaseContext()))
        {
            Logger.d(TAG, "Internet connection is present");
        }
        else
        {
            if (!mIsRetryTimerLaunched && iSocketListener != null)
            {
                Logger.d(TAG, "Retry timer not initialized. Initializing");
                startRetryConnectionTimer(RETRY_FIVE_SECONDS_DELAY);
            }
        }

        printHeapSize();
    }

    /***
     * Shows the incoming invitation as a notification
     * when the app is in background, otherwise
     * broadcasts it
     */
    private void broadcastInvitation(String aPayload)
    {
        Logger.d(TAG, "Broad casting invitation");
        if (aPayload == null)
        {
            Logger.e(TAG, "Payload is null");
        }
        else
        {
            // This branch decides how an invitation is shown. The reminder path only calls this
            // method when the app was not in the background, while handleHuddleStart calls it in
            // either state.
            if (isAppInBackground())
            {
                Logger.d(TAG, "Creator is not this user and App is in background. Sending Notification");
                solmeraNotifyUtils.sendNotification(this, aPayload);
            }
            else
            {
                Logger.d(TAG, "App is not in background. broadcasting invitation");
                solmeraBroadcastUtils.broadcastHuddleInvitation(this, aPayload);
            }
        }
    }

    private boolean isAppInBackground()
    {
        return ((PicpalApplication) getApplicationContext()).isAppInBackground();
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this process, on the main thread.
     * One filter carries all seven actions, and the receiver dispatches on the action string.
     */
    private void registerForLocalBroadcastListener()
    {
        IntentFilter filter = new IntentFilter("com.goupie.huddl");
        filter.addAction("com.solmera.huddlecomplete");
        filter.addAction("HuddleSnooze");
        filter.addAction("InternetBroadcast");
        filter.addAction("StopSocketService");
        filter.addAction("NotificationDelete");
        filter.addAction("UpdateNotificationList");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    private void UnregisterBroadcastReceiver()
    {
        // unregisterReceiver removes every filter registered for this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Dispatches each local broadcast on its action string. The branches are exclusive, and an
     * action not listed in the filter cannot arrive here.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.d(TAG, "Broadcast message received");
            String action = intent.getAction();
            // End of a huddle. The ID comes in the HuddleID extra, and a missing extra does
            // nothing.
            if (action.equals("com.goupie.huddl"))
            {
                Logger.d(TAG, "message received about the end of huddle ");
                String lReceivedHuddleID = intent.getStringExtra("HuddleID");
                if (lReceivedHuddleID != null)
                {
                    Logger.d(TAG, "End of Huddle received for HuddleID " + lReceivedHuddleID);
                    Logger.d(TAG, "Removing huddle from HuddleHashMap and database");
                    // The end of a huddle removes it from the engine and from the notification
                    // list and database, and deletes the picpal before the count is rebuilt. A
                    // dismissed picpal leaves only the feed: its row stays until its leaveresult,
                    // so the leave can go out again once the connection is back.
                    checkAndInitHuddleEngine();
                    mHuddleEngine.removeHuddleFromMap(lReceivedHuddleID);
                    // Removes the notification from the in-memory list and the database together;
                    // an ID not in the list leaves the database row in place.
                    removeNotification(lReceivedHuddleID);

                    checkAndInitPicpalEngine();
                    solmeraPicpal lEndedPicpal = solmeraPicpal.getMediaByMediaID(lReceivedHuddleID);
                    if (lEndedPicpal != null && solmeraPicpal.HUDDLE_STATUS_DISMISSED.equals(lEndedPicpal.getmStatus()))
                    {
                        solmeraBroadcastUtils.broadcastRemoveShare(getBaseContext(), lReceivedHuddleID);
                    }
                    else
                    {
                        iPicpalEngine.deletePicpal(getBaseContext(), lReceivedHuddleID);
                    }
                    // Rebuilt last, so the broadcast count already reflects the removed
                    // notification and picpal.
                    updateNotificationsList();
                }

            }
            else
            if(action.equals("com.solmera.huddlecomplete")) {
                Logger.d(TAG, "message received to remove huddle from engine");
                String huddleID = intent.getStringExtra("HuddleID");

                checkAndInitHuddleEngine();

                if ((huddleID != null) && mHuddleEngine != null) {
                    Logger.d(TAG, "huddleID and mHuddleEngine are not null. Removing huddle with ID " + huddleID);
                    mHuddleEngine.removeHuddleFromMap(huddleID);
                }
            }
            else if (action.equals("HuddleSnooze"))
            {
                Logger.d(TAG, "message received to snooze huddle");
                String huddleID = intent.getStringExtra("HuddleID");
                if (huddleID == null)
                {
                    Logger.e(TAG, "huddleID is null. Returning");
                }
                else
                {
                    Logger.d(TAG, "creating notification item for huddleID " + huddleID);
                    checkAndInitHuddleEngine();

                    IndividualHuddleEngine mHuddle = mHuddleEngine.getHuddle(huddleID);
                    if (mHuddle == null)
                    {
                        Logger.d(TAG, "mHuddle is null. Trying to create from database");
                        mHuddle = mHuddleEngine.createHuddleFromDatabase(huddleID);
                    }

                    if (mHuddle == null)
                    {
                        Logger.e(TAG, "There is no huddle in map. Returning");
                    }
                    else
                    {
                        String HuddleNotificationMessage = mHuddle.getiHuddleNotificationMessage();
                        long receivedEpoch = mHuddle.getReceivedDate();
                        long endEpoch = mHuddle.getiRoomLockEpoch();

                        if ((HuddleNotificationMessage == null) || (receivedEpoch == 0) || (endEpoch == 0))
                        {
                            Logger.e(TAG, "Huddle notification is not complete. Returning");
                        }
                        else
                        {
                            checkAndInitPicpalEngine();
                            String lParticipantImagePath = solmeraFileUtils.generateParticipantMediaPath(getBaseContext(), huddleID,
                                    iPicpalEngine.getProfileUser().getmUserID());
                            // When this user's participant image already exists, no notification
                            // is created. The return leaves the whole receiver, so the reminder
                            // below is not registered either.
                            if (lParticipantImagePath != null)
                            {
                                Logger.d(TAG, "generateNotificaiton: lParticipantImagePath " + lParticipantImagePath);
                                File lImageFileToCheck = new File(lParticipantImagePath);
                                if (lImageFileToCheck != null && lImageFileToCheck.exists())
                                {
                                    Logger.w(TAG, "lImageFileTocheck exists. Not creating Notification");
                                    return;
                                }
                            }

                            Logger.d(TAG, "Adding notification info to list and saving in NotificationItem database iwth ID " + huddleID);
                            // createNewNotificationItem returns the stored row when one exists, so
                            // a repeated snooze reuses it. It returns null only for a null ID or a
                            // received time of 0, which the checks above have already ruled out.
                            solmeraNotify newNotificationItem = createNewNotificationItem(huddleID, receivedEpoch, endEpoch,
                                    HuddleNotificationMessage, "Pending");
                            newNotificationItem.save();

                            // addNotificationItemToList returns false when the ID is already
                            // listed. In that case no new count is broadcast.
                            boolean lIsNewNotificationAdded = addNotificationItemToList(newNotificationItem);
                            if (lIsNewNotificationAdded)
                            {
                                Logger.d(TAG, "Broadcasting newly added NotificationItem");
                                updateNotificationsList();
                            }
                            // The reminder is registered even when the notification was already
                            // listed, using the lock epoch as its time.
                            iPicpalEngine.addNewReminder(huddleID, mHuddle.getiRoomLockEpoch());

                            intent.removeExtra("HuddleID");
                        }
                    }
                }

            }

            else if (action.equals("InternetBroadcast"))
            {
                Logger.d(TAG, "Broadcast received to check internet presence");
                if (solmeraNetworkUtils.checkInternetConnection(SocketConnectionService.this))
                {
                    stopRetryTimer();
                    reconnect();
                    checkAndInitPicpalEngine();
                    iPicpalEngine.getMissedNotifications(new solmeraPicpalEngineCallbacks.OnMissedNotificationListener()
                    {
                        @Override
                        public void onMissedNotificationAvailable(String aError, JSONArray aNotificationsPayloadList)
                        {
                            // An error, or an empty or null list, ends the replay without touching
                            // anything.
                            if (aError != null)
                            {
                                Logger.e(TAG, "aError: " + aError);
                            }
                            else
                            if ((aNotificationsPayloadList == null) || (aNotificationsPayloadList.length() == 0))
                            {
                                Logger.w(TAG, "aNotificationsPayloadList is null or empty. Return");
                            }
                            else
                            {
                                // Each entry is handled on its own, so one malformed item is
                                // skipped without stopping the rest. handleSocialNotification
                                // applies its timestamp duplicate check to every replayed item.
                                for (int lNotificationsPosition = 0; lNotificationsPosition < aNotificationsPayloadList.length();
                                     lNotificationsPosition++)
                                {
                                    try
                                    {
                                        String lObjectString = aNotificationsPayloadList.getString(lNotificationsPosition);
                                        Logger.d(TAG, "lObjectString: " + lObjectString);
                                        handleSocialNotification(lObjectString);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }
            else
            if (action.equals("StopSocketService"))
            {
                // Stops every timer, requests the service stop, and drops both the socket and its
                // listener, so no later close can reconnect.
                Logger.d(TAG, "Broadcast received to check internet presence");
                stopAllProcess();
            }
            else
            if (action.equals("NotificationDelete"))
            {
                Logger.d(TAG, "Broadcast received delete Notification");
                // The ID comes in the PicpalID extra. Removal drops it from the list and the
                // database only when it is in the in-memory list.
                String lNotificationIDToDelete = intent.getStringExtra("PicpalID");
                if (lNotificationIDToDelete == null)
                {
                    Logger.d(TAG, "NotificationID is null. Return");
                }
                else
                {
                    Logger.d(TAG, "Removing notification for ID: " + lNotificationIDToDelete);
                    removeNotification(lNotificationIDToDelete);
                }
            }
            else
            if (action.equals("UpdateNotificationList"))
            {
                Logger.d(TAG, "Broadcast received update notification");
                // Rebuilds the list from the database and broadcasts the new count.
                updateNotificationsList();
            }
        }
    };


    /**
     * This field is set to null on a 403 close, in onDestroy and in stopAllProcess. A null
     * listener tells initWAMPConnection not to build a connection and onSocketConnectionClose not
     * to start a retry timer.
     */
    WebSocketConnectionHandler iSocketListener = new WebSocketConnectionHandler()
    {
        @Override
        public void onOpen()
        {
            super.onOpen();
            // Flags, timers and the pending work that follows a connection are all set up in
            // onSocketConnectionOpen.
            onSocketConnectionOpen();

            if (solmeraConfig.getInstance().iShouldShowDebugToast())
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(SocketConnectionService.this,
                                R.string.debug_toast_connection_open, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason)
        {
            super.onClose(code, reason);
            // A close reason containing "403" drops the listener, stops all timers and asks the
            // service to stop. The rest of this callback still runs, and any reconnect it posts
            // finds the listener null and builds nothing.
            if (reason != null)
            {
                Logger.e(TAG, "reason is " + reason);
                if (reason.contains("403"))
                {
                    iSocketListener = null;
                    stopAllTimer();
                    stopSelf();
                }
            }

            Logger.d(TAG, "code: " + code);
            // For any close code other than RECONNECT while internet is present, the old object is
            // dropped and a fresh connect is posted. A RECONNECT close keeps the existing object
            // in place.
            if (code != WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.RECONNECT)
            {
                if (solmeraNetworkUtils.checkInternetConnection(getBaseContext()))
                {
                    Logger.d(TAG, "onclose code is not reconnection and internet is present. Detryoing and reconnecting");
                    iSocketConnection = null;

                    reconnect();
                }
            }
            // Runs after the reconnect above has been posted. It clears the connection flags and
            // starts a 5 s retry only when there is no internet.
            onSocketConnectionClose();

            if (solmeraConfig.getInstance().iShouldShowDebugToast())
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(SocketConnectionService.this,
                                R.string.debug_toast_connection_close, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onTextMessage(String payload)
        {
            super.onTextMessage(payload);
            Logger.d(TAG, "Autobahn connection text messgae received " + payload);
            // Every decoded text frame goes through onStringMessageReceived for command routing.
            onStringMessageReceived(payload);
        }

        @Override
        public void onRawTextMessage(byte[] payload)
        {
            super.onRawTextMessage(payload);
            // Raw text payloads are only logged and never routed as commands.
            Logger.d(TAG, "Autobahn connection raw message received with size " + payload.length);

            printHeapSize();
        }

        @Override
        public void onBinaryMessage(byte[] payload)
        {
            super.onBinaryMessage(payload);
            // Passed on unchanged to the registered callback, if any.
            onSocketBinaryMessage(payload);
        }

        @Override
        public void onPongResponse()
        {
            super.onPongResponse();
            Logger.d(TAG, "onPongResponse() ++");

            // A pong shows the link is alive. The attempt counter goes to 0 so the response check
            // cancels itself, the next ping is scheduled 30 s out, and any retry timer stops with
            // its counter reset.
            mAttempts = 0;
            initializePingTimer();
            mIsRetryTimerLaunched = false;
            stopRetryTimer();

            printHeapSize();
        }
    };

    /**
     * One options object shared by every connection object. initWAMPConnection sets its payload
     * limits and reconnect interval before each connect.
     */
    WebSocketOptions iOptions = new WebSocketOptions();


    /***
     * This reconnects the websocket connection to server
     */
    public void reconnect()
    {
        Logger.d(TAG, "reconnect() ++");
        Logger.d(TAG, "Reconnecting to socket");
        // All connect attempts run one after another on webSocketHandler's thread. onCreate
        // creates that thread before its first call to this method, and onDestroy ends it.
        Looper lLooper = webSocketHandler.getLooper();
        if (lLooper == null)
        {
            Logger.d(TAG, "Handler thread has ended. Not reconnecting");
            return;
        }
        // Posting instead of calling directly makes triggers from timers, broadcasts and onClose
        // run initWAMPConnection one at a time, in the order they were posted.
        new Handler(lLooper).post(new Runnable()
        {
            @Override
            public void run()
            {
                initWAMPConnection();
            }
        });
        Logger.d(TAG, "reconnect() --");
    }

    /***
     * After the first call this schedules a one-shot timer that
     * pings the server after 30 seconds, or drops the connection
     * when the last successful connect is older than 5 minutes.
     * The first call starts the ping response timer instead.
     */
    private void initializePingTimer()
    {
        // The static flag makes this split process-wide, so the very first open in the process
        // schedules no ping. Each later call schedules one ping, and only a pong calls back here,
        // so without a pong the ping chain stops until the next open.
        if (mIsInitialPingSent)
        {
            // The previous task is cancelled first, so at most one ping is pending at any time.
            if (mPingTimerTask != null)
            {
                Logger.d(TAG, "mPingTimerTask is not null. Destroying");
                mPingTimerTask.cancel();
                mPingTimerTask = null;
            }

            mPingTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // A missing key defaults to 1000 ms, which is epoch second 1. The difference
                    // is then far above 300, so the connection is dropped and the close path
                    // reconnects.
                    long lLastTimeConnectedInMillis = iConfigPreference.getLong(LAST_SOCKET_CONNECTION_TIME, 1000);
                    // Milliseconds are divided by 1000 because the helper takes epoch seconds. The
                    // result is compared as seconds elapsed since that time, the same way as the
                    // 60 s check for completed picpals.
                    long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeConnectedInMillis / 1000);

                    Logger.d(TAG, "lLastTimeConnectedInMillis: " + lLastTimeConnectedInMillis + " lTimeDifference: " +
                            lTimeDifference);
                    // Example: last open at t = 0 s and this task at t = 310 s gives 310 > 300, so
                    // the socket is closed, onClose reconnects and the new open stores a fresh
                    // time. At t = 290 s a ping is sent instead.
                    if (lTimeDifference > 5 * 60)
                    {
                        Logger.d(TAG, "last time connected is more than 5 min");
                        // This only closes the socket. Reconnecting is left to onClose.
                        deinitWAMPConnection();
                    }
                    else
                    {
                        Logger.d(TAG, "Sending ping to server");
                        // The socket may already be gone if onClose has dropped it.
                        if (iSocketConnection != null)
                        {
                            iSocketConnection.sendPing();
                        }
                    }
                }
            };

            // A cancelled java.util.Timer cannot schedule again, so the old one is cancelled and a
            // new one is created on every call.
            if (mPingTimer != null)
            {
                Logger.d(TAG, "mPingTimer is not null. Destroying");
                mPingTimer.cancel();
                mPingTimer = null;
            }

            Logger.d(TAG, "Creating new pingTimer and scheduling for next 30 sec");
            mPingTimer = new Timer();
            Logger.d(TAG, "Scheduling mPingTimer for next 30sec");
            try
            {
                // A one-shot run after 30 s. The task does not repeat by itself.
                mPingTimer.schedule(mPingTimerTask, SUCCESS_PONG_DELAY);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            mIsInitialPingSent = true;
            startPingResponseTimer();
        }
    }

    /***
     * This timer runs every 10 seconds and checks
     * the ping attempt count. It cancels itself once
     * a pong has been received, otherwise it only logs.
     */
    private void startPingResponseTimer()
    {
        long lDelay = PING_ATTEMP_DELAY;
        if (mPingResponseTimer != null)
        {
            Logger.d(TAG, "mPingResponseTimer is not null. Distroying");
            mPingResponseTimer.cancel();
            mPingResponseTimer = null;
        }

        mPingResponseTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // By the first tick, 10 s after start, onSocketConnectionOpen has already set
                // mAttempts to 0, so the timer cancels itself then. Any other value only produces
                // a log line.
                if (mAttempts == 0)
                {
                    Logger.d(TAG, "mAttemp is 0. Successfull pong. Cancelling this timer");
                    mPingResponseTimer.cancel();
                }
                else
                if ((mAttempts > 0) && (mAttempts < 3))
                {
                    Logger.d(TAG, "Attemp count is " + mAttempts + ".Pinging server again");
                }
                else
                {
                    Logger.d(TAG, "mAttempt is more than 3. Reconnecting to server");
                }
            }
        };

        if (mPingResponseTimer != null)
        {
            mPingResponseTimer.cancel();
            mPingResponseTimer = null;
        }

        mPingResponseTimer = new Timer();
        Logger.d(TAG, "Scheduling mPingResponseTimer");
        try
        {
            // First run after 10 s and then every 10 s, until the timer cancels itself or
            // stopPingTimer cancels it.
            mPingResponseTimer.scheduleAtFixedRate(mPingResponseTimerTask, lDelay, PING_ATTEMP_DELAY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /***
     * Retry connection timer
     * to connect to socket after initially
     * closing it, network change, or
     * first time connection
     *
     * @param aDelay period between retries in milliseconds
     */

    private synchronized void startRetryConnectionTimer(long aDelay)
    {
        // Synchronized with the task body and stopRetryTimer, so replacing the timer and a tick
        // that reads the current task cannot interleave. A tick that calls this method already
        // holds the same lock, which is reentrant.
        Logger.d(TAG, "Starting retry socket connection");

        // The old timer and task are cancelled first, so only one retry schedule exists at a time.
        if (mRetryConnectionTimer != null)
        {
            Logger.d(TAG, "mRetryConnectionTimer is not null. Destroying");
            mRetryConnectionTimer.cancel();
            mRetryConnectionTimer = null;
        }

        if (mRetryConnectionTimerTask != null)
        {
            Logger.d(TAG, "mRetryConnectionTimerTask is not null. Destroying");
            mRetryConnectionTimerTask.cancel();
            mRetryConnectionTimerTask = null;
        }
        mRetryConnectionTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (SocketConnectionService.this)
                {
                    // A tick from a task that has been replaced or stopped returns here.
                    // Cancelling does not stop a run that has already begun and may be waiting on
                    // this lock.
                    if (mRetryConnectionTimerTask != this)
                    {
                        return;
                    }
                    // Trace from 0 at a 5 s period: ticks at 0, 5 and 10 s count 0→3 and connect.
                    // At 15 s, case 3 moves to a 10 s timer whose immediate tick connects (4→5).
                    // Later switches happen at 7 (30 s) and 11 (1 min). From 12 onward the task
                    // connects every minute without counting further.
                    switch (mRetryAttempt)
                    {
                        case 3:
                            Logger.d(TAG, "Attempt number is more than 3. Rescheduling to 10 sec");
                            mRetryAttempt++;
                            startRetryConnectionTimer(RETRY_TEN_SECONDS_DELAY);
                            break;


                        case 7:
                            Logger.d(TAG, "Attempt number is more than 5. Rescheduling to 30 sec");
                            mRetryAttempt++;
                            startRetryConnectionTimer(RETRY_THIRTY_SECONDS_DELAY);
                            break;

                        case 11:
                            Logger.d(TAG, "Attempt number is more than 5. Rescheduling to 1 min");
                            mRetryAttempt++;
                            startRetryConnectionTimer(RETRY_ONE_MINUTE_DELAY);
                            break;

                        default:
                            if (mRetryAttempt <= 11)
                            {
                                mRetryAttempt++;
                                Logger.d(TAG, "mRetryAttempt is " + mRetryAttempt);
                            }
                            else
                            {
                                Logger.d(TAG, "mRetryAttempt stopped and last attemp increased number is " + mRetryAttempt);
                            }

                            // Without internet a tick only counts. The schedule keeps running
                            // until an open, a pong, InternetBroadcast, stopAllTimer or
                            // startImmediateRetryTimer stops it.
                            boolean lIsInternetPresent = solmeraNetworkUtils.checkInternetConnection(getBaseContext());
                            Logger.d(TAG, "retrytimer: lIsInternetPresent: " + lIsInternetPresent);
                            if (lIsInternetPresent)
                            {
                                Logger.d(TAG, "retry timer. onTimerCallback. Internet is present. Reconnecting");
                                reconnect();
                            }
                            // Set on the first ordinary tick, so the connect-failure path and
                            // onSocketConnectionClose leave this schedule alone instead of
                            // starting another.
                            mIsRetryTimerLaunched = true;
                            break;
                    }
                }
            }
        };

        Logger.d(TAG, "Scheduling mRetryConnectionTimer");
        mRetryConnectionTimer = new Timer();
        try
        {
            // Delay 0 means the first tick runs at once, then every aDelay ms. A fixed-rate Timer
            // runs missed ticks in quick succession when its thread falls behind.
            mRetryConnectionTimer.scheduleAtFixedRate(mRetryConnectionTimerTask, 0, aDelay);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e(TAG, "Exception occured while scheduling mRetryConnectionTimer");
        }
    }

    /**
     * Cancels both the response check and the pending ping and clears all four references. The
     * next open or pong builds them again through initializePingTimer.
     */
    private void stopPingTimer()
    {
        Logger.d(TAG, "Stopping ping timer");
        if (mPingResponseTimer != null)
        {
            mPingResponseTimer.cancel();
            mPingResponseTimer = null;
        }

        if (mPingResponseTimerTask != null)
        {
            mPingResponseTimerTask.cancel();
            mPingResponseTimerTask = null;
        }

        if (mPingTimer != null)
        {
            mPingTimer.cancel();
            mPingTimer = null;
        }

        if (mPingTimerTask != null)
        {
            mPingTimerTask.cancel();
            mPingTimerTask = null;
        }

    }

    /**
     * Also resets the back-off counter, so the next retry schedule starts from 5 s steps. A tick
     * already waiting for the lock then sees a null task and returns.
     */
    private synchronized void stopRetryTimer()
    {
        mRetryAttempt = 0;
        if (mRetryConnectionTimer != null)
        {
            Logger.d(TAG, "Retry is not null. Destroying");
            mRetryConnectionTimer.cancel();
            mRetryConnectionTimer = null;
        }

        if (mRetryConnectionTimerTask != null)
        {
            mRetryConnectionTimerTask.cancel();
            mRetryConnectionTimerTask = null;
        }
    }

    public boolean getSocketConnectionStatus()
    {
        // Reads the static flag, which is true from an open until the following close.
        return mIsSocketConnected;
    }

    /**
     * True for a payload whose error number is 0 (missing or unparsable), 5001, 5002 or 5003. Any
     * other number is false, and so is a null payload.
     */
    private boolean isSocketConnectionError(String JSONString)
    {
        boolean isConnectionError = false;

        if (JSONString == null)
        {
            Logger.e(TAG, "JSONString is null");
        }
        else
        {
            int errorNumber = getErrorNumber(JSONString);
            Logger.d(TAG, "error number is " + errorNumber);

            switch (errorNumber)
            {
                case 0:
                    Logger.e(TAG, "Failed to get error number");
                    isConnectionError = true;
                    break;

                case 5001:
                    Logger.e(TAG, "Unregistered Mobile Number");
                    isConnectionError = true;
                    break;

                case 5002:
                    Logger.e(TAG, "Incorrect Access token");
                    isConnectionError = true;
                    break;

                case 5003:
                    Logger.e(TAG, "Incorrect Refresh token");
                    isConnectionError = true;
                    break;

                default:
                    break;
            }
        }

        return isConnectionError;
    }

    /**
     * Stops the ping, retry (with its counter) and immediate-retry timers. It is called from
     * onDestroy, on a 403 close and from stopAllProcess.
     */
    public void stopAllTimer()
    {
        Logger.d(TAG, "Stopping all timer");
        stopPingTimer();
        stopRetryTimer();
        stopImmediateRetryTimer();

        // The config timer reference and its started flag are kept here; the flag is cleared when
        // the connection closes. The socket itself is not touched here.
        if (iConfigTimer != null)
        {
            iConfigTimer.stop();
        }
    }

    /**
     * Only drops the references. The huddle engine is fetched again by the next
     * checkAndInitHuddleEngine, and the picpal engine by the next checkAndInitPicpalEngine.
     */
    public void resetAllEngines()
    {
        iPicpalEngine = null;
        mHuddleEngine = null;
    }

    /**
     * Reads the number inside the payload's error object. Invalid JSON, or a missing object or
     * key, leaves 0, which isSocketConnectionError treats as a connection error.
     */
    private int getErrorNumber(String JSONString)
    {
        JSONObject object = null;
        int errorNumber = 0;
        if (JSONString == null)
        {
            Logger.e(TAG, "JSONString is null. Returning");
        }
        else
        {
            try
            {
                object = new JSONObject(JSONString);
                JSONObject errorObject = object.getJSONObject(HuddleJSONInfo.KEY_ERROR);
                errorNumber = errorObject.getInt(HuddleJSONInfo.KEY_ERROR_NUMBER);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return errorNumber;
    }

    public HuddleEngine getHuddleEngine()
    {
        // May be null before any checkAndInitHuddleEngine call or after resetAllEngines.
        return mHuddleEngine;
    }

    /***
     * Requests all huddles belonging
     * to current user.
     * Both async and realtime
     */
    private void getCurrentHuddles()
    {
        // A JSONException leaves the failing field and any after it out, and the partly filled
        // object is still sent when connected.
        JSONObject PedingHuddleParameter = new JSONObject();
        try
        {
            PedingHuddleParameter.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.KEY_CURRENT_HUDDLE);
            PedingHuddleParameter.put(HuddleJSONInfo.KEY_MOBILE, mUserProfile.getPhoneNumber());
            PedingHuddleParameter.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mUserProfile.getAccessToken());
            PedingHuddleParameter.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mUserProfile.getRefreshToken());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Checked here as well as in sendHuddleInfo, so a request made while disconnected is only
        // logged.
        if (iSocketConnection != null && mIsSocketConnected)
        {
            Logger.d(TAG, "Connected to server. Sending information");
            sendHuddleInfo(PedingHuddleParameter);
        }
        else
        {
            Logger.e(TAG, "Not connected to server");
        }
    }

    /***
     * Handy method to seperate active,
     * expired, pending and completed
     * huddles from the current huddles response
     */
    private void segregateHuddles(String aJSONResponse)
    {
        // Each group is read in its own try, so a missing array for one group does not stop the
        // others. If the payload does not parse, object stays null and every getter returns an
        // empty list.
        JSONObject object = null;

        try
        {
            object = new JSONObject(aJSONResponse);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "JSONException while processing JSON");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception while processing");
            e.printStackTrace();
        }

        try
        {
            // Active huddles go straight to mLocalCallback one by one, in server order.
            ArrayList<String> activeHuddlesList = getActiveHuddles(object);
            if (!activeHuddlesList.isEmpty())
            {
                Logger.d(TAG, "Active huddle is not empty. Calling listener");
                for (String activeHuddleInfo : activeHuddlesList)
                {
                    sendInfoToEngine(activeHuddleInfo);
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Exception while processing active huddles");
        }

        try
        {
            Logger.d(TAG, "Getting pending huddles");
            ArrayList<String> pendingHuddles = getPendingHuddles(object);
            // Pending huddles may rejoin engine entries and are restarted through
            // handleHuddleStart.
            handlePendingHuddles(pendingHuddles);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "JSONException while processing active huddles");
        }

        try
        {
            Logger.d(TAG, "Getting expired huddles");
            ArrayList<String> expiredHuddles = getExpiredHuddles(object);
            // Expired huddles are saved as picpals with Missed notification rows.
            saveExpiredHuddle(expiredHuddles);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "JSONException while processing expired huddles");
            e.printStackTrace();
        }

        try
        {
            Logger.d(TAG, "Getting completed huddles");
            ArrayList<String> completedHuddles = getCompletedHuddles(object);
            // Completed IDs may trigger a final image download and a result message to the engine.
            sendHuddleCompleteMessage(completedHuddles);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "JSONException while processing active huddles");
        }

        // Runs after the four groups, and it adds database incomplete picpals to the engine only
        // once per service instance.
        addIncompletedHuddleFromDatabase();

    }

    /**
     * Each element is turned back into a string so it can be passed on as a payload. getJSONArray
     * throws when the key is absent, and segregateHuddles catches that.
     */
    private ArrayList<String> getActiveHuddles(JSONObject aJSONObject) throws JSONException
    {
        ArrayList<String> activeHuddleList = new ArrayList<String>();

        Logger.d(TAG, "Getting the list of Active Huddles");
        if (aJSONObject == null)
        {
            Logger.e(TAG, "aJSONObject is null. Returning");
        }
        else
        {
            JSONArray lActiveHuddles = aJSONObject.getJSONArray(HuddleJSONInfo.KEY_CURRENT_HUDDLE_RESULT_ACTIVE);
            if (lActiveHuddles.length() == 0)
            {
                Logger.w(TAG, "Active Huddle length is 0. Returning");
            }
            else
            {
                Logger.d(TAG, "Getting information from ActiveHuddles JSONArray");
                for (int i = 0; i < lActiveHuddles.length(); i++)
                {
                    JSONObject huddleObject = lActiveHuddles.getJSONObject(i);
                    activeHuddleList.add(huddleObject.toString());
                }

                Logger.d(TAG, "activeHuddleList info is " + activeHuddleList.toString());
            }
        }
        return activeHuddleList;
    }

    /**
     * Same shape as getActiveHuddles, for the expired key. Each object is returned as its JSON
     * string.
     */
    private ArrayList<String> getExpiredHuddles(JSONObject aJSONObject) throws JSONException
    {
        ArrayList<String> expiredHuddleList = new ArrayList<String>();

        Logger.d(TAG, "Getting the list of expired Huddles");
        if (aJSONObject == null)
        {
            Logger.e(TAG, "aJSONObject is null. Returning");
        }
        else
        {
            JSONArray lExpiredHuddles = aJSONObject.getJSONArray(HuddleJSONInfo.KEY_CURRENT_HUDDLE_RESULT_EXPIRED);
            if (lExpiredHuddles.length() == 0)
            {
                Logger.w(TAG, "Active Huddle length if 0. Returning");
            }
            else
            {
                Logger.d(TAG, "Getting information from ExpiredHuddles JSONArray");
                for (int i = 0; i < lExpiredHuddles.length(); i++)
                {
                    JSONObject huddleObject = lExpiredHuddles.getJSONObject(i);
                    expiredHuddleList.add(huddleObject.toString());
                }

                Logger.d(TAG, "activeHuddleList info is " + expiredHuddleList.toString());
            }
        }
        return expiredHuddleList;
    }

    /**
     * Returns each pending huddle object as a JSON string. An absent key throws to the caller.
     */
    private ArrayList<String> getPendingHuddles(JSONObject aJSONObject) throws JSONException
    {
        ArrayList<String> pendingHuddleList = new ArrayList<String>();

        if (aJSONObject == null)
        {
            Logger.e(TAG, "aJSONObject of pending huddle is null");
        }
        else
        {
            JSONArray PendingHuddles = aJSONObject.getJSONArray(HuddleJSONInfo.KEY_CURRENT_HUDDLE_RESULT_PENDING);
            if (PendingHuddles.length() == 0)
            {
                Logger.w(TAG, "Active Huddle length if 0. Returning");
            }
            else
            {
                Logger.d(TAG, "Getting information from PendingHuddles JSONArray");
                for (int i = 0; i < PendingHuddles.length(); i++)
                {
                    JSONObject huddleObject = PendingHuddles.getJSONObject(i);
                    pendingHuddleList.add(huddleObject.toString());
                }
            }
        }

        return pendingHuddleList;
    }

    /**
     * Elements are read with getString rather than as objects, and sendHuddleCompleteMessage
     * treats each one as a huddle ID.
     */
    private ArrayList<String> getCompletedHuddles(JSONObject aJSONObject) throws JSONException
    {
        ArrayList<String> completedHuddleList = new ArrayList<String>();
        if (aJSONObject == null)
        {
            Logger.e(TAG, "aJSONObject of completed huddle is null");
        }
        else
        {
            JSONArray lCompletedHuddles = aJSONObject.getJSONArray(HuddleJSONInfo.KEY_CURRENT_HUDDLE_RESULT_COMPLETED);
            if (lCompletedHuddles.length() == 0)
            {
                Logger.w(TAG, "Active Huddle length if 0. Returning");
            }
            else
            {
                Logger.d(TAG, "Getting information from PendingHuddles JSONArray");
                for (int i = 0; i < lCompletedHuddles.length(); i++)
                {
                    String compeltedHuddle = lCompletedHuddles.getString(i);
                    completedHuddleList.add(compeltedHuddle);
                }

                Logger.d(TAG, "Completed Huddle list from ");
            }
        }

        return completedHuddleList;
    }

    /**
     * Returns false for an empty payload or a dismissed picpal, with nothing else done, and true
     * for a snoozed one without touching the engine. Otherwise it returns createNewHuddle's
     * result, and the payload is forwarded and the order epoch set even when that result is false.
     */
    private boolean addNewHuddleToEngine(String aPayload)
    {
        boolean isHuddleCreated = false;
        Logger.d(TAG, "addNewHuddleToEngine() ++");
        if ((aPayload == null) || aPayload.isEmpty())
        {
            Logger.e(TAG, "aPayload is either null or empty. Returning");
        }
        else
        {
            Logger.d(TAG, "Parsing data and creating new Huddle");

            String lHuddleID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);

            if (lHuddleID != null)
            {

                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lHuddleID);
                if (lPicpal != null)
                {
                    if (lPicpal.getmStatus().equals("HuddleDismissed"))
                    {
                        Logger.e(TAG, "Picpal is dismissed");
                        Logger.d(TAG, "addNewHuddleToEngine() --");
                        return false;
                    }
                    else
                    if (lPicpal.getmStatus().equals("HuddleSnooze"))
                    {
                        Logger.d(TAG, "Picpal is snoozed");
                        Logger.d(TAG, "addNewHuddleToEngine() --");
                        return true;
                    }
                }
            }

            IndividualHuddleEngine.HuddleType lHuddleType = solmeraHuddleUtils.getPicpalType(aPayload);

            checkAndInitHuddleEngine();
            isHuddleCreated = mHuddleEngine.createNewHuddle(lHuddleID, lHuddleType);

            if (isHuddleCreated)
            {
                Logger.d(TAG, "Huddle created. Adding a reminder event");
            }
            sendInfoToEngine(aPayload);
            // The order epoch is stored in seconds.
            solmeraPicpal.setPicpalOrderByEpoch(lHuddleID, System.currentTimeMillis() / 1000);
        }
        return isHuddleCreated;
    }

    /***
     * Handy method to pass a server payload
     * to the registered engine callback
     */
    private void sendInfoToEngine(String aPayload)
    {
        Logger.d(TAG, "sending info to engine");

        // Without a registered callback, the payload is dropped.
        if (mLocalCallback != null)
        {
            Logger.d(TAG, "Listener for engine is not null. Calling");
            mLocalCallback.socketStringCallbackReceived(aPayload);
        }
    }

    /***
     * Create all huddles which are expired
     * and save them to the database
     */
    private void saveExpiredHuddle(ArrayList<String> aExpiredHuddlesList)
    {
        // An empty list only logs.
        if (aExpiredHuddlesList.size() == 0)
        {
            Logger.e(TAG, "ExpiredHuddles list size is 0. Returning");
        }
        else
        {
            Logger.d(TAG, "Creating expired huddle and saving into database");
            for (String payload : aExpiredHuddlesList)
            {
                String huddleID = solmeraHuddleUtils.getPayloadHuddleID(payload);
                String huddleSubject = solmeraHuddleUtils.getSubject(payload);
                long huddleCreatedDate = solmeraHuddleUtils.getCreatedDate(payload);
                long huddleRoomLockEpoch = solmeraHuddleUtils.getHuddleLockTime(payload);
                String huddleNotificationMesage = solmeraHuddleUtils.getNotificationMessage(payload);

                // Both an ID and a created date are required; the subject and the notification
                // message are optional.
                if ((huddleID == null) || (huddleCreatedDate == 0))
                {
                    Logger.d(TAG, "Either huddleID is null or createdDate is 0. Cannot save");
                }
                else
                {

                    Logger.d(TAG, "Saving expired huddle into database");
                    solmeraPicpal expiredMedia = new solmeraPicpal();
                    expiredMedia.setmID(huddleID);
                    expiredMedia.setmDateReceived(huddleCreatedDate);
                    if (huddleSubject != null)
                    {
                        Logger.d(TAG, "huddle subject is not null. Adding to database");
                        expiredMedia.setmSubject(huddleSubject);
                    }
                    if (huddleNotificationMesage != null)
                    {
                        Logger.d(TAG, "Huddle notification message is not null. Adding to database");
                        expiredMedia.setmDescription(huddleNotificationMesage);
                    }

                    Logger.d(TAG, "Saving expiredMedia and notificationItem in database");
                    expiredMedia.save();

                    // createNewNotificationItem returns a stored row unchanged when one exists, so
                    // an earlier Pending row keeps its status here and is saved again as it is.
                    solmeraNotify expiredNotificationItem = createNewNotificationItem(huddleID, huddleCreatedDate,
                            huddleRoomLockEpoch, huddleNotificationMesage, "Missed");
                    expiredNotificationItem.save();
                }

            }
        }
    }

    /***
     * Downloads the final images of completed huddles
     * and passes the completion result to the engine
     */
    private void sendHuddleCompleteMessage(ArrayList<String> aCompletedHuddleIDsList)
    {
        // An empty list only logs.
        if (!aCompletedHuddleIDsList.isEmpty())
        {
            Logger.d(TAG, "Sending huddleIDs list to huddle");
            for (String huddleID : aCompletedHuddleIDsList)
            {
                try
                {
                    JSONObject completedHuddle = new JSONObject();
                    completedHuddle.put(HuddleJSONInfo.KEY_HUDDLE_ID, huddleID);
                    completedHuddle.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_HUDDLE_RESULT);

                    Logger.d(TAG, "Downloading image from http");
                    
                    // The completion time is stored in ms and divided by 1000 before the
                    // difference is taken. A first sighting, with value 0, only records now.
                    // Example: recorded at t, a reply at t + 30 s is skipped, and a reply at t +
                    // 90 s downloads and notifies the engine.
                    long lHuddleCompletedEpoch = solmeraPicpal.getPicpalCompletedEpoch(huddleID);

                    if (lHuddleCompletedEpoch == 0)
                    {
                        Logger.d(TAG, "lHuddleCompletedEpoch is 0. Not downloading from HTTP");
                        solmeraPicpal.setiPicpalCompletedEpoch(huddleID, System.currentTimeMillis());

                        continue;
                    }

                    long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lHuddleCompletedEpoch / 1000);
                    Logger.d(TAG, "lTimeDifference for completed Picpal is " + lTimeDifference);
                    if (lTimeDifference < 60)
                    {
                        Logger.w(TAG, "lTimeDifference is less than 1 min. Not downloading");
                        continue;
                    }
                    else
                    {
                        // Reset before the download starts, so a reply within the next minute does
                        // not start a second download.
                        solmeraPicpal.setiPicpalCompletedEpoch(huddleID, System.currentTimeMillis());
                        downloadPicpalImageFromServer(huddleID);
                        Logger.d(TAG, "Its been more than 1 min since Picpal completed. Downloading");

                    }

                    Logger.d(TAG, "Sending info of huddle " + completedHuddle.toString());
                    // The engine only gets the result message on the download path; both continue
                    // branches skip it.
                    sendInfoToEngine(completedHuddle.toString());
                }
                catch (JSONException e)
                {
                    Logger.e(TAG, "Exception while building completed huddle JSON");
                    e.printStackTrace();
                }

            }
        }
        else
        {
            Logger.e(TAG, "aCompletedHuddleIDsList is empty. Return");
        }
    }

    /**
     * Dismissed, snoozed, and this user's own picpals are skipped. Other owned picpals rejoin
     * their engine entry and stop there. A picpal with a temp file rejoins and then still falls
     * through. Everything not skipped, including IDs with no stored picpal, is rewritten as a
     * start command and sent through handleHuddleStart.
     */
    private void handlePendingHuddles(ArrayList<String> aPendingHuddleList)
    {
        Logger.d(TAG, "handlePendingHuddles(ArrayList<String> aPendingHuddleList)++");
        if (aPendingHuddleList.isEmpty())
        {
            Logger.e(TAG, "pending huddle is empty. Return");
            Logger.d(TAG, "handlePendingHuddles(ArrayList<String> aPendingHuddleList)--");
        }
        else
        {
            // The picpal engine is needed below for the temp file check.
            checkAndInitPicpalEngine();

            for (String pendingHuddle : aPendingHuddleList)
            {
                try
                {
                    String lHuddleID = solmeraHuddleUtils.getPayloadHuddleID(pendingHuddle);
                    if (lHuddleID != null)
                    {
                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lHuddleID);

                        if (lPicpal != null)
                        {
                            if (lPicpal.getmStatus().equals("HuddleDismissed"))
                            {
                                Logger.e(TAG, "Picpal is dismissed");
                                Logger.d(TAG, "handlePendingHuddles(ArrayList<String> aPendingHuddleList)--");
                                continue;
                            }
                            if (lPicpal.isiIsMine())
                            {
                                String lOwnerJSONString = lPicpal.getiOwner();
                                Logger.d(TAG, "lOwnerJSONString for pending :" + lOwnerJSONString);
                                String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerJSONString);
                                if ((lOwnerID != null) && lOwnerID.equals(mUserProfile.getmUserID()))
                                {
                                    Logger.d(TAG, "Picpal is of user. No action taken");
                                    Logger.d(TAG, "handlePendingHuddles(ArrayList<String> aPendingHuddleList)--");
                                    continue;
                                }
                                else
                                {
                                    checkAndInitHuddleEngine();
                                    IndividualHuddleEngine lHuddle = mHuddleEngine.getHuddle(lHuddleID);

                                    if (lHuddle == null)
                                    {
                                        Logger.d(TAG, "mHuddle is null. Trying to create from database");
                                        lHuddle = mHuddleEngine.createHuddleFromDatabase(lHuddleID);
                                        mHuddleEngine.addHuddle(lHuddle);
                                    }

                                    if (lHuddle != null)
                                    {
                                        lHuddle.joinHuddle();
                                    }
                                    continue;
                                }
                            }
                            else
                            if (lPicpal.getmStatus().equals("HuddleSnooze"))
                            {
                                Logger.d(TAG, "Picpal is snoozed");
                                Logger.d(TAG, "handlePendingHuddles(ArrayList<String> aPendingHuddleList)--");
                                continue;
                            }
                            else
                            if (iPicpalEngine.doesTempFileExists(lHuddleID))
                            {
                                Logger.d(TAG, "Temp file exists for pending Picpal");
                                checkAndInitHuddleEngine();
                                IndividualHuddleEngine lPendingPicpal = mHuddleEngine.getHuddle(lHuddleID);
                                if (lPendingPicpal == null)
                                {
                                    Logger.d(TAG, "mHuddle is null. Trying to create from database");
                                    lPendingPicpal = mHuddleEngine.createHuddleFromDatabase(lHuddleID);
                                    mHuddleEngine.addHuddle(lPendingPicpal);
                                }

                                if (lPendingPicpal != null)
                                {
                                    lPendingPicpal.joinHuddle();
                                }
                            }
                        }
                    }

                    Logger.d(TAG, "Starting new Huddle for pending Huddle");

                    ArrayList<solmeraContact> invitedMembers = solmeraHuddleUtils.getInvitedUsersContactData(pendingHuddle);
                    solmeraContact ownerID = solmeraHuddleUtils.getCreatorID(pendingHuddle);
                    if (ownerID != null)
                    {
                        Logger.d(TAG, "Owner id is " + ownerID.getContactUserID());
                    }

                    // The original payload is parsed again and its command replaced, so
                    // handleHuddleStart treats it as a fresh start.
                    JSONObject pendingObject = new JSONObject(pendingHuddle);
                    pendingObject.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE);

                    JSONArray invitedUsers = new JSONArray();
                    for (solmeraContact data : invitedMembers)
                    {
                        String userID = data.getContactUserID();
                        String userName = data.getContactName();
                        Logger.d(TAG, "InviteduserID from pending is " + userID);
                        // Invitees without an ID or a name are dropped, and so is every invitee
                        // when no creator was found. The creator is left out by user ID.
                        if ((ownerID != null) && (userName != null) && (userID != null))
                        {
                            Logger.d(TAG, "ownerID, UserID not null " + ownerID + " " + userID);
                            if (!userID.equals(ownerID.getContactUserID()))
                            {
                                Logger.d(TAG, "Invited userID not equal to owner adding");
                                JSONObject userData = new JSONObject();
                                userData.put(HuddleJSONInfo.KEY_MOBILE, userID);
                                userData.put(HuddleJSONInfo.KEY_NAME, userName);
                                invitedUsers.put(userData);
                            }
                        }
                    }

                    // The payload's invitee list is replaced by the filtered objects, each holding
                    // the mobile and name keys.
                    pendingObject.put(HuddleJSONInfo.KEY_USER_IDS, invitedUsers);
                    Logger.d(TAG, "Modified value of pending huddle is " + pendingObject.toString());
                    pendingHuddle = pendingObject.toString();

                    handleHuddleStart(pendingHuddle);
                    solmeraPicpal.setPicpalOrderByEpoch(lHuddleID,
                            System.currentTimeMillis() / 1000);
                }
                catch (JSONException e)
                {
                    Logger.d(TAG, "Exception while creating new Huddle with pending Huddle information");
                }
            }
        }
    }

    /**
     * Records the receive time as the entry-created epoch and adds the huddle through
     * addNewHuddleToEngine. An invitation is shown only for a newly created huddle owned by
     * another user while no huddle is running and no invitation is displayed. The event array
     * built from the common parameters is only logged.
     */
    private void handleHuddleStart(String aPayload)
    {
        String lPicpalID = solmeraHuddleUtils.getPayloadHuddleID(aPayload);
        long lReceivedEpochInSec = System.currentTimeMillis() / 1000;

        if (lPicpalID != null)
        {
            solmeraPicpal.setPicpalEntryCreatedEpoch(lPicpalID, lReceivedEpochInSec);
            HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
            lParams.put("id", lPicpalID);
            JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
            Logger.d(TAG, "lEventArray: " + lEventArray.toString());
        }

        boolean lIsNewHuddleCreated = addNewHuddleToEngine(aPayload);

        if (!lIsNewHuddleCreated)
        {
            Logger.d(TAG, "No new Huddle created. Returning");
        }
        else
        {
            Logger.d(TAG, "Checking for lOwnerID to broadcast");
            String lOwnerID = solmeraHuddleUtils.getOwnerUserIDFromPayload(aPayload);
            if (lOwnerID != null && !lOwnerID.equals(mUserProfile.getmUserID()))
            {
                boolean isHuddleRunning = ((PicpalApplication) getApplicationContext()).
                        mIsHuddleRunning;
                boolean isShowingInvitation = ((PicpalApplication) getApplicationContext()).
                        mIsDisplayingInvitation;

                Logger.d(TAG, "Huddle running status is " + isHuddleRunning + ". Is showing invitation status is " +
                        isShowingInvitation);
                if (!isHuddleRunning && !isShowingInvitation)
                {
                    Logger.d(TAG, "There is no Huddl running. broadcasting invitation");
                    broadcastInvitation(aPayload);
                }
            }
        }
    }

    /***
     * Rebuilds the notification list from the pending, missed,
     * friend, like and comment notifications in the database
     * and broadcasts the resulting count
     */
    public synchronized void updateNotificationsList()
    {
        // The list is created on first use. It is replaced further down anyway.
        if (mNotificationList == null)
        {
            mNotificationList = new CopyOnWriteArrayList<solmeraNotify>();
        }

        CopyOnWriteArrayList<solmeraNotify> lPendingHuddles = new CopyOnWriteArrayList<solmeraNotify>();
        // Working copy of the pending rows. Changes to it do not touch the database, except where
        // checkForExpiredHuddle saves status changes.
        lPendingHuddles.addAll(solmeraNotify.getAllPendingNotifications());

        if (!lPendingHuddles.isEmpty())
        {
            // Pending entries whose picpal no longer needs a response are dropped from this copy
            // only, and the index steps back after each removal so no entry is skipped. Entries
            // with no stored picpal are kept.
            for (int lPendingPosition = 0; lPendingPosition < lPendingHuddles.size(); lPendingPosition++)
            {
                solmeraNotify lNotification = lPendingHuddles.get(lPendingPosition);
                String lNotificationID = lNotification.getmID();
                if (lNotificationID != null)
                {
                    Logger.d(TAG, "UpdateNotification : lNotificationID: " + lNotificationID);
                    solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lNotificationID);
                    if (lPicpal != null)
                    {
                        boolean lShouldRespond = lPicpal.shouldRespond();
                        Logger.d(TAG, "lShouldRespond: " + lShouldRespond);
                        if (!lShouldRespond)
                        {
                            lPendingHuddles.remove(lPendingPosition);
                            lPendingPosition--;
                        }
                    }
                }
            }
        }
        //Get all missed notifications from notification database

        CopyOnWriteArrayList<solmeraNotify> lExpiredHuddles = new CopyOnWriteArrayList<solmeraNotify>();
        // Missed rows from the database. Pending rows that have reached their lock time are moved
        // into this list next.
        lExpiredHuddles.addAll(solmeraNotify.getAllExpiredNotificatoins());

        // Update missed and pending notifications state
        checkForExpiredHuddle(lPendingHuddles, lExpiredHuddles);

        // Remove notifications that are no longer recent
        checkForExpiredNotificationToDelete(lExpiredHuddles);

        if (mNotificationList != null)
        {
            // Empty current notification list
            mNotificationList = null;
            mNotificationList = new CopyOnWriteArrayList<solmeraNotify>();
        }

        // Add pending and missed notifications
        mNotificationList.addAll(lPendingHuddles);
        mNotificationList.addAll(lExpiredHuddles);

        // Friend rows are read, filtered and listed only while the friend switch is on.
        if (iSolmeraParams.isFriendNotificationsEnabled())
        {
            CopyOnWriteArrayList<solmeraNotify> lFriendsNotificationsList = new CopyOnWriteArrayList<solmeraNotify>();
            List<solmeraNotify> lFriendsNotifications = solmeraNotify.getAllFriendsNotifications();
            if (lFriendsNotifications != null)
            {
                Logger.d(TAG, "lFriendsNotifications not null. Adding to notificationsList");

                // Add all notification present in database
                lFriendsNotificationsList.addAll(lFriendsNotifications);

                // Remove notifications that are no longer recent
                checkForExpiredNotificationToDelete(lFriendsNotificationsList);

                mNotificationList.addAll(lFriendsNotificationsList);
            }
        }

        // One query serves both like and comment rows, so either switch enables both kinds.
        if (iSolmeraParams.isCommentNotificationsEnabled() ||
                iSolmeraParams.isLikeNotificationsEnabled())
        {
            CopyOnWriteArrayList<solmeraNotify> lLikesAndCommentsList = new CopyOnWriteArrayList<solmeraNotify>();
            List<solmeraNotify> lCommentAndLikeNotifications = solmeraNotify.getAllCommentAndLikeNotifications();
            if (lCommentAndLikeNotifications != null)
            {
                Logger.d(TAG, "lFriendsNotifications not null. Adding to notificationsList");

                // Add all notification present in database
                lLikesAndCommentsList.addAll(lCommentAndLikeNotifications);

                // Remove notifications that are no longer recent
                checkForExpiredNotificationToDelete(lLikesAndCommentsList);

                mNotificationList.addAll(lLikesAndCommentsList);
            }
        }


        // Shown friend, like and comment rows are collected only for their count, which is
        // subtracted from the list size. Example: 3 pending, 2 missed and 5 social rows listed,
        // with 2 shown, gives 10 − 2 = 8.
        CopyOnWriteArrayList<solmeraNotify> lShownFriendsLikesAndCommentsList = null;
        if (iSolmeraParams.isCommentNotificationsEnabled() ||
                iSolmeraParams.isLikeNotificationsEnabled() ||
                iSolmeraParams.isFriendNotificationsEnabled())
        {
            lShownFriendsLikesAndCommentsList = new CopyOnWriteArrayList<>();
            List<solmeraNotify> lCommentAndLikeNotifications = solmeraNotify.getAllShownFriendCommentAndLikeNotifications();

            if (lCommentAndLikeNotifications != null)
            {
                Logger.d(TAG, "lCommentAndLikeNotifications not null. Adding to notificationsList");

                // Add all notification present in database
                lShownFriendsLikesAndCommentsList.addAll(lCommentAndLikeNotifications);

                // Remove notifications that are no longer recent
                checkForExpiredNotificationToDelete(lShownFriendsLikesAndCommentsList);
            }
        }

        int shownNotificationSize = 0;
        if (lShownFriendsLikesAndCommentsList != null)
        {
            Logger.d(TAG, "lShownFriendsLikesAndCommentsList not null. Getting size");
            shownNotificationSize = lShownFriendsLikesAndCommentsList.size();
        }

        Logger.d(TAG, "mNotificationListsize:  " + mNotificationList.size() + " shownNotificationSize: " + shownNotificationSize);
        int finalCount = mNotificationList.size() - shownNotificationSize;

        // Broadcast on every rebuild, even when the count did not change.
        solmeraBroadcastUtils.broadcastUpdateNotification(this, finalCount);
    }

    /***
     * This methods gets the count of all notification
     * which includes pending and missed
     */
    public int getNotificationCount()
    {
        Logger.d(TAG, "Returning Notification size");
        // Returns the full list size, which still includes shown social rows that the broadcast
        // count subtracts.
        return mNotificationList == null ? 0 : mNotificationList.size();
    }

    /***
     * This method returns a copy of all notification items
     */
    public ArrayList<solmeraNotify> getAllNotifications()
    {
        Logger.d(TAG, "Returning list of all notifications");
        ArrayList<solmeraNotify> notificationItems = new ArrayList<solmeraNotify>();
        // A shallow copy: callers may change their list, but the items are shared with the
        // service.
        notificationItems.addAll(mNotificationList);
        return notificationItems;
    }

    /***
     * Remove a notification item from
     * the notification list and the database based on ID
     *
     * @return true if the notification was found and removed
     */
    public boolean removeNotification(String NotificationID)
    {
        // Only the first entry with a matching ID is removed, and only then is the database row
        // deleted. An ID that is not in the in-memory list leaves the database untouched and
        // returns false.
        boolean isRemoved = false;

        if (NotificationID != null)
        {
            Logger.d(TAG, "Removing notification with ID " + NotificationID);
            for (int i = 0; i < mNotificationList.size(); i++)
            {
                solmeraNotify item = mNotificationList.get(i);
                String notificationID = item.getmID();
                if (notificationID.equals(NotificationID))
                {
                    Logger.d(TAG, "Notification found. Removing");
                    mNotificationList.remove(i);

                    Logger.d(TAG, "Removing from Database");
                    solmeraNotify.deleteNotification(NotificationID);
                    return true;
                }
            }
        }
        else
        {
            Logger.e(TAG, "NotificationID is null. Cannot remove");
        }

        return isRemoved;
    }

    /***
     * Removes notifications without a received time, or whose
     * age is no longer shown in minutes or hours, from the given
     * list, the notification list and the database
     */
    private boolean checkForExpiredNotificationToDelete(CopyOnWriteArrayList<solmeraNotify> aExpiredNotificationsItems)
    {
        // An item with no received time is removed from the picpal table, the notification list
        // and the database, but stays in the given list. Any other item is kept only while its age
        // text contains "Now", "h" or "m"; otherwise it is removed from all of them.
        boolean isRemoved = false;
        if (aExpiredNotificationsItems.isEmpty())
        {
            return isRemoved;
        }

        // Removing from a CopyOnWriteArrayList while looping over it is allowed, because the loop
        // reads a snapshot.
        for (solmeraNotify items : aExpiredNotificationsItems)
        {
            long receivedTime = items.getmDateReceived();
            String notificationID = items.getmID();

            if ((receivedTime == 0) && (notificationID != null))
            {
                isRemoved = removeNotification(notificationID);
                solmeraPicpal.deleteMediaItem(notificationID);
                continue;
            }

            String receivedTimeString = solmeraGenericUtils.getTimeDifference(receivedTime);

            if ((!receivedTimeString.contains("Now")) && (!receivedTimeString.contains("h")) &&
                    (!receivedTimeString.contains("h")) && (!receivedTimeString.contains("m")) &&
                    (!receivedTimeString.contains("m")))
            {
                isRemoved = aExpiredNotificationsItems.remove(items);
                solmeraPicpal.deleteMediaItem(items.getmID());
                removeNotification(items.getmID());

            }
        }

        return isRemoved;
    }

    /***
     * This method adds a notification item to the list
     * based on room lock time of the received item
     */
    private boolean addNotificationItemToList(solmeraNotify aNotificationItem)
    {
        // A null item is refused. An empty list takes the item directly, and a list that already
        // holds the ID refuses it.
        boolean isAdded = false;
        if (aNotificationItem == null)
        {
            Logger.e(TAG, "aNotificationItem is null. Returning");
        }
        else
        {
            Logger.d(TAG, "Notification info is ");
            Logger.d(TAG, "ID " + aNotificationItem.getmID());

            if (mNotificationList == null)
            {
                Logger.d(TAG, "mNotificationList is null.Creating new object");
                mNotificationList = new CopyOnWriteArrayList<solmeraNotify>();
            }

            if (mNotificationList.isEmpty())
            {
                Logger.d(TAG, "mNotificationlist is empty. Adding directly");
                mNotificationList.add(aNotificationItem);
                aNotificationItem.save();
                isAdded = true;
            }
            else
            {
                if (!isNotificationPresent(aNotificationItem.getmID()))
                {
                    Logger.d(TAG, "NotificationItem is not in list. Checking position to add");
                    long notificationRoomLockEpoch = aNotificationItem.getmRoomLockEpoch();

                    Logger.d(TAG, "mNotificationList size is " + mNotificationList.size());

                    // Only the first non-null entry is compared. When the new lock epoch is later
                    // and that entry is not at index 0, the item goes in at i − 1; otherwise it
                    // goes to the front.
                    for (int i = 0; i < mNotificationList.size(); i++)
                    {
                        solmeraNotify notificationItem = mNotificationList.get(i);
                        if (notificationItem != null)
                        {
                            long roomLockEpoch = notificationItem.getmRoomLockEpoch();
                            if ((notificationRoomLockEpoch > roomLockEpoch) && (i != 0))
                            {
                                Logger.d(TAG, "Adding at " + i);
                                mNotificationList.add(i - 1, aNotificationItem);
                            }
                            else
                            {
                                mNotificationList.add(0, aNotificationItem);
                            }
                            break;
                        }
                    }

                    // Saved even when it was already stored, so the database keeps the latest
                    // values.
                    aNotificationItem.save();

                    isAdded = true;
                }
            }
        }

        return isAdded;
    }

    /***
     * Returns the stored notification item for the huddle,
     * or creates a new one from the given values
     */
    private solmeraNotify createNewNotificationItem(String aHuddleID, long aReceivedTimeEpoch,
                                                                   long aRoomEndEpoch, String aHuddleNotificationMessage,
                                                                   String aNotificationStatus)
    {
        Logger.d(TAG, "Creating new NotificationItem");
        solmeraNotify lNotificationItem = null;

        // Returns null for a null ID or a received time of 0. Otherwise a stored row with this ID
        // comes back unchanged, or a new row is built without being saved, so callers must call
        // save themselves.
        if ((aHuddleID == null) || (aReceivedTimeEpoch == 0) || (aReceivedTimeEpoch == 0))
        {
            Logger.e(TAG, "Error in Huddle");
        }
        else
        {
            lNotificationItem = solmeraNotify.getNotificationByID(aHuddleID);
            if (lNotificationItem == null)
            {
                Logger.w(TAG, "lNotificationItem is null. Creating new");
                lNotificationItem = new solmeraNotify();
                lNotificationItem.setmID(aHuddleID);
                lNotificationItem.setmDateReceived(aReceivedTimeEpoch);
                lNotificationItem.setmRoomLockEpoch(aRoomEndEpoch);
                if (aHuddleNotificationMessage != null)
                {
                    lNotificationItem.setmNotificationMessage(aHuddleNotificationMessage);
                }

                if (aNotificationStatus != null)
                {
                    lNotificationItem.setmNotificationStatus(aNotificationStatus);
                }
            }
        }

        return lNotificationItem;
    }

    /**
     * A null ID counts as present, so addNotificationItemToList refuses it.
     */
    private boolean isNotificationPresent(String aNotificationID)
    {
        boolean isNotificationPresent = false;

        if (aNotificationID != null)
        {
            Logger.d(TAG, "Checking for notification presence in mNotificationList. Notification size is  " + mNotificationList.size());
            for (solmeraNotify item : mNotificationList)
            {
                String notificationID = item.getmID();
                if ((notificationID != null) && (notificationID.equals(aNotificationID)))
                {
                    Logger.d(TAG, "Notification found");
                    isNotificationPresent = true;
                    break;
                }
            }
        }
        else
        {
            Logger.d(TAG, "aNotificationID is null");
            return true;
        }

        return isNotificationPresent;
    }

    /**
     * Moves pending items whose lock time, in epoch seconds, has been reached to the front of the
     * missed list and saves them as Missed. Example: with now = 1000, a lock of 990 is moved and a
     * lock of 1010 stays pending. Returns whether anything changed.
     */
    private boolean checkForExpiredHuddle(CopyOnWriteArrayList<solmeraNotify> aPendingNotificationsItemsList,
                                          CopyOnWriteArrayList<solmeraNotify> aExpiredNotificationsList)
    {
        boolean lIsNotificationListChanged = false;

        if (aPendingNotificationsItemsList.isEmpty())
        {
            return lIsNotificationListChanged;
        }

        long presentTimeStamp = System.currentTimeMillis() / 1000;
        Logger.d(TAG, "Present timestamp is " + presentTimeStamp);

        for (int i = 0; i < aPendingNotificationsItemsList.size(); i++)
        {
            solmeraNotify notificationItem = aPendingNotificationsItemsList.get(i);
            long roomLockTimeStamp = notificationItem.getmRoomLockEpoch();

            if (roomLockTimeStamp == 0)
            {
                String notificationID = notificationItem.getmID();
                boolean isNotificationDeleted = removeNotification(notificationID);
                if (isNotificationDeleted)
                {
                    lIsNotificationListChanged = true;
                }
            }

            if (roomLockTimeStamp <= presentTimeStamp)
            {
                notificationItem.setmNotificationStatus("Missed");
                notificationItem.save();
                // The index steps back after each removal. Each moved item goes to index 0, so the
                // last one moved ends up first.
                aPendingNotificationsItemsList.remove(i);
                i--;
                aExpiredNotificationsList.add(0, notificationItem);
                lIsNotificationListChanged = true;
            }
        }

        return lIsNotificationListChanged;
    }

    /**
     * Logs the VM's maximum heap size from maxMemory, not the memory currently in use.
     */
    private void printHeapSize()
    {

        Runtime rt = Runtime.getRuntime();

        long maxMemory = rt.maxMemory();

        Logger.d(TAG, "Heap memory is :" + Long.toString(maxMemory));
    }

    /**
     * Works only for binding within the same process: getService hands out the service object
     * itself.
     */
    public class LocalBinder extends Binder
    {
        public SocketConnectionService getService()
        {
            return SocketConnectionService.this;
        }
    }

    /**
     * Sends a string command to the server to fetch configurations.
     * The server replies with the configuration, which saveConfig stores in shared preferences
     */
    private void getConfig()
    {
        Logger.d(TAG, "Getting config file from server. Creating JSON object");
        // Carries the same phone number and tokens as the connection request.
        JSONObject configObject = new JSONObject();
        try
        {
            configObject.put(HuddleJSONInfo.KEY_COMMAND, HuddleJSONInfo.VALUE_HUDDLE_CONFIG);
            configObject.put(HuddleJSONInfo.KEY_ACCESS_TOKEN, mUserProfile.getAccessToken());
            configObject.put(HuddleJSONInfo.KEY_REFRESH_TOKEN, mUserProfile.getRefreshToken());
            configObject.put(HuddleJSONInfo.KEY_MOBILE, mUserProfile.getPhoneNumber());

            // Sent only if the socket is connected when the timer fires. A missed tick waits for
            // the next one or for the next open.
            sendHuddleInfo(configObject);
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Exception while creating config JSON");
        }
        finally
        {
            Logger.d(TAG, "Destroying config object");
        }
    }

    /**
     * This method saves the configuration attributes to sharedpreference
     */
    private void saveConfig(String aJSONResult)
    {
        JSONObject lConfigJSON = null;
        JSONArray lAsyncAcceptPeriod;
        int lRealTimeInvitationAcceptPeriod;
        Set<String> snoozeList;
        int lUploadGracePeriod;
        int lPhotoClickedPeriod;
        int lTextEnteredPeriod;
        int lTextCountdownPeriod;
        double lImageQuality;
        String lMaxAbsoleteVersion, lMaxDeprecated;
        SharedPreferences configPreference;
        SharedPreferences.Editor configEditor;
        boolean lShowCameraPermissionDialog, lShowContactPermissionDialog, lShowNotificationPermissionDialog;

        if (aJSONResult == null)
        {
            Logger.e(TAG, "JSONResult is null. Returning");
        }
        Logger.d(TAG, "Parsing config JSON string");
        // Required keys are read with get*, so one missing or mistyped key throws and nothing is
        // saved. The opt* keys (user location, tip count, duration and interval, card interval)
        // fall back to an empty string or 0.
        try
        {
            Logger.d(TAG, "Creating JSONObject from result");
            lConfigJSON = new JSONObject(aJSONResult);

            Logger.d(TAG, "Getting realTimeInvitationPeriod");
            lRealTimeInvitationAcceptPeriod = lConfigJSON.getInt(HuddleJSONInfo.KEY_REALTIME_INVITE_ACCEPT_PERIOD);

            Logger.d(TAG, "Getting asyncAcceptPeriod");
            lAsyncAcceptPeriod = lConfigJSON.getJSONArray(HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD);

            Logger.d(TAG, "getting uploadgrace period");
            lUploadGracePeriod = lConfigJSON.getInt(HuddleJSONInfo.KEY_UPLOAD_GRACE_PERIOD);
            lPhotoClickedPeriod = lConfigJSON.getInt(HuddleJSONInfo.KEY_PHOTO_CLICK_PERIOD);
            lTextEnteredPeriod = lConfigJSON.getInt(HuddleJSONInfo.KEY_TEXT_ENTER_PERIOD);
            lTextCountdownPeriod = lConfigJSON.getInt(HuddleJSONInfo.KEY_TEXT_COUNTDOWN_PERIOD);
            lMaxAbsoleteVersion = lConfigJSON.getString(HuddleJSONInfo.KEY_MAX_OBSELETE_VERSION);
            lMaxDeprecated = lConfigJSON.getString(HuddleJSONInfo.KEY_MAX_DEPRECATED_VERSION);
            lShowCameraPermissionDialog = lConfigJSON.getBoolean("showCameraPermissionDialog");
            lShowContactPermissionDialog = lConfigJSON.getBoolean("showContactPermissionDialog");
            lShowNotificationPermissionDialog = lConfigJSON.getBoolean("showNotificationPermissionDialog");
            String lGetUserPosition = lConfigJSON.optString(HuddleJSONInfo.KEY_GET_USER_LOCATION);
            lImageQuality = lConfigJSON.getDouble("imageQuality");

            int lWallRefreshPeriod = lConfigJSON.getInt("wallRefreshPeriod");
            int lTipsDisplayCount = lConfigJSON.optInt("howManyTimesTip");
            int lTipsDuration = lConfigJSON.optInt("howLongToShowTip");
            int lTipsInterval = lConfigJSON.optInt("intervalBetweenTip");

            long lGalleryCardInterval = lConfigJSON.optLong(HuddleJSONInfo.KEY_CONFIG_INVITATION_CARD_INTERVAL);

            int lSnoozePeriod;

            Logger.d(TAG, "getting async periods from array");
            // A string set read back from SharedPreferences carries no order promise, and its
            // readers take its last element as the snooze time, so the set keeps only the server's
            // last period.
            snoozeList = new LinkedHashSet<String>();
            // Example: a server array [300, 900, 3600] leaves the set {"3600"}. An empty array
            // stores an empty set, which handlePendingPicpals reads as a snooze time of 0.
            for (int i = 0; i < lAsyncAcceptPeriod.length(); i++)
            {
                lSnoozePeriod = lAsyncAcceptPeriod.getInt(i);
                snoozeList.clear();
                snoozeList.add(String.valueOf(lSnoozePeriod));
            }

            Logger.d(TAG, "Storing info in sharedpreference");
            Logger.d(TAG, HuddleJSONInfo.KEY_REALTIME_INVITE_ACCEPT_PERIOD + " " + lRealTimeInvitationAcceptPeriod);
            Logger.d(TAG, HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD + " " + snoozeList.toString());
            Logger.d(TAG, HuddleJSONInfo.KEY_UPLOAD_GRACE_PERIOD + " " + lUploadGracePeriod);

            // Same preferences as iConfigPreference. commit is synchronous, so later readers such
            // as handlePendingPicpals see the new values right away.
            configPreference = getSharedPreferences("HuddleConfig", 0);
            configEditor = configPreference.edit();

            configEditor.putInt(HuddleJSONInfo.KEY_REALTIME_INVITE_ACCEPT_PERIOD, lRealTimeInvitationAcceptPeriod);
            configEditor.putStringSet(HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD, snoozeList);
            configEditor.putInt(HuddleJSONInfo.KEY_UPLOAD_GRACE_PERIOD, lUploadGracePeriod);
            configEditor.putInt(HuddleJSONInfo.KEY_TEXT_ENTER_PERIOD, lTextEnteredPeriod);
            configEditor.putInt(HuddleJSONInfo.KEY_PHOTO_CLICK_PERIOD, lPhotoClickedPeriod);
            configEditor.putInt(HuddleJSONInfo.KEY_TEXT_COUNTDOWN_PERIOD, lTextCountdownPeriod);
            configEditor.putString(HuddleJSONInfo.KEY_MAX_OBSELETE_VERSION, lMaxAbsoleteVersion);
            configEditor.putString(HuddleJSONInfo.KEY_MAX_DEPRECATED_VERSION, lMaxDeprecated);
            configEditor.putBoolean("showCameraPermissionDialog", lShowCameraPermissionDialog);
            configEditor.putBoolean("showContactPermissionDialog", lShowContactPermissionDialog);
            configEditor.putBoolean("showNotificationPermissionDialog", lShowNotificationPermissionDialog);
            // Stored as a whole percentage. Example: 0.85 becomes (int)(0.85f × 100) = 85.
            configEditor.putInt("imageQuality", (int) ((float) lImageQuality * 100.0F));
            configEditor.putInt("wallRefreshPeriod", lWallRefreshPeriod);
            // The tip values are stored under keys that differ from their JSON names, so readers
            // must use these keys.
            configEditor.putInt("lTipsDisplayCount", lTipsDisplayCount);
            configEditor.putInt("lTipsDuration", lTipsDuration);
            configEditor.putInt("lTipsInterval", lTipsInterval);
            configEditor.putString(HuddleJSONInfo.KEY_GET_USER_LOCATION, lGetUserPosition);
            configEditor.putLong(HuddleJSONInfo.KEY_CONFIG_INVITATION_CARD_INTERVAL, lGalleryCardInterval);

            configEditor.commit();

            Logger.d(TAG, "Info saved in SharedPreference");
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "JSONException while parsing config JSON");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception while parsing config JSON");
            e.printStackTrace();
        }
    }

    /**
     * Adds the incomplete huddles stored in the database to the
     * huddle engine once, and updates those whose grace period
     * has passed
     */
    private void addIncompletedHuddleFromDatabase()
    {
        Logger.d(TAG, "addIncompletedHuddleFromDatabase is called");

        // The flag is set before the fetch, so a second call while this one is running does
        // nothing.
        if (!iIsIncompleteHandlingDone)
        {
            iIsIncompleteHandlingDone = true;
            List<solmeraPicpal> lIncompletePicpal = solmeraPicpal.fetchIncompleteMediaList();

            if (lIncompletePicpal == null)
            {
                iIsIncompleteHandlingDone = false;
                return;
            }

            iNoOfImageDownloads = 0;
            iNoOfIncompletePicpals = lIncompletePicpal.size();

            // iNoOfImageDownloads was just set to 0, so this matches an empty list. The flag is
            // cleared so a later current-huddles reply tries again.
            if (iNoOfIncompletePicpals == iNoOfImageDownloads)
            {
                iIsIncompleteHandlingDone = false;
                return;
            }

            if (lIncompletePicpal == null || lIncompletePicpal.isEmpty())
            {
                return;
            }
            Logger.d(TAG, "Adding individual incomplete huddle to engine");
            for (solmeraPicpal lIncompleteHuddle : lIncompletePicpal)
            {
                // Each incomplete picpal gets a new engine object, and its timer event is created
                // before both are handed to the huddle engine.
                IndividualHuddleEngine incompleteHuddle = new IndividualHuddleEngine(SocketConnectionService.this, lIncompleteHuddle, SocketConnectionService.this);

                incompleteHuddle.createHuddleTimerEvent();
                checkAndInitHuddleEngine();
                mHuddleEngine.addHuddle(incompleteHuddle);
                mHuddleEngine.addHuddleTimerEventToEngine(incompleteHuddle.getHuddleTimerEvent());


                long lGraceEpoch = incompleteHuddle.getmGraceEpoch();
                long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lGraceEpoch);

                // A negative difference means the grace epoch is later than now, going by the same
                // now-minus-epoch reading as the 60 s and 300 s checks. Those picpals are passed
                // to checkAndUpdatePicpal.
                if (lTimeDifference < 0)
                {
                    checkAndInitPicpalEngine();
                    iPicpalEngine.checkAndUpdatePicpal(lIncompleteHuddle.getmID());
                }
            }

        }
    }

    public boolean isConnectedToSocket()
    {
        Logger.d(TAG, "isConnectedToSocket called");
        return true;
    }


    /**
     * Method to handle different social notifications coming from server
     */

    public void handleSocialNotification(String aPayload)
    {
        // A null payload only logs. Every other payload is parsed once, and any JSON or other
        // error is caught at the end, which stops handling that payload.
        Logger.d(TAG, "handleSocialNotification called");
        if (aPayload == null)
        {
            Logger.e(TAG, "aPayload null. Not parsing");
        }
        else
        {
            Logger.d(TAG, "aPayload: " + aPayload);
            checkAndInitPicpalEngine();

            try
            {

                JSONObject lPayloadObject = new JSONObject(aPayload);
                // The timestamp is a duplicate key shared with the application. The first arrival
                // records it and goes on. A second arrival with the same value removes it and
                // returns, so a third would be handled again. A missing timestamp skips the check.
                String lID = lPayloadObject.optString("timestamp");
                if (lID != null && !lID.isEmpty())
                {
                    if (((PicpalApplication) getApplicationContext()) != null)
                    {
                        Logger.d(TAG, "checking if Notification is already present with ID: " + lID);
                        if (((PicpalApplication) getApplicationContext()).isNotificationPresent(lID))
                        {
                            Logger.d(TAG, "Notification with ID already present. Not showing it again.");
                            ((PicpalApplication) getApplicationContext()).removeNotificatiFromToHashMap(lID);
                            return;
                        }
                        else
                        {
                            ((PicpalApplication) getApplicationContext()).addNotificationToHashMap(lID);
                        }
                    }
                }
                // category is required, and getString throws without it. message and shareid fall
                // back to empty strings.
                String lCategory = lPayloadObject.getString("category");
                String lMessage = lPayloadObject.optString("message");
                String lPicpalID = lPayloadObject.optString("shareid");
                Logger.d(TAG, "Received social category is " + lCategory);

                // A new share refreshes the feed and shows a notification, or a drop-down when the
                // app is in the foreground.
                if (lCategory.equals("SHARE_CATEGORY"))
                {
                    Logger.d(TAG, "Category is Shared image");
                    solmeraBroadcastUtils.broadcastUpdateShare(this);
                    showAppropriateNotification(lPicpalID, lCategory, lMessage, null, null);

                }
                else if (lCategory.equals("UNSHARE_CATEGORY"))
                {
                    Logger.d(TAG, "UNSHARE_CATEGORY");
                    if (iPicpalEngine != null)
                    {
                        // Deletion uses the whole payload, not just the share ID.
                        iPicpalEngine.deleteSharedPicpal(aPayload);
                    }
                }
                else if (lCategory.equals("INVITE_CATEGORY"))
                {
                    // Saved as a Friend notification keyed by the new user's ID when friend
                    // notifications are on. A contact already pending is left alone; otherwise the
                    // contact is added and set to pending, updates are broadcast, and the
                    // notification carries the friend's ID and name.
                    Logger.d(TAG, "Category INVITE");
                    String lInvitedUserID = lPayloadObject.getString("newuserid");
                    String lNewUserDisplayName = lPayloadObject.getString("newusername");

                    if (iSolmeraParams.isFriendNotificationsEnabled())
                    {
                        iPicpalEngine.saveNotification(lInvitedUserID, "Friend", lMessage);
                        updateNotificationsList();
                    }

                    if (lInvitedUserID != null)
                    {
                        Logger.d(TAG, "invited userID is " + lInvitedUserID);
                        solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lInvitedUserID);

                        if (lContact != null && lContact.getUserStatus().equals("pending"))
                        {
                            Logger.w(TAG, "lContact is present and status is pending");
                        }
                        else
                        {
                            solmeraFacebookContact.addNewFriend(lInvitedUserID, lNewUserDisplayName);
                            iPicpalEngine.changeUserStatus(lInvitedUserID, "pending");

                            Bundle lUserBundle = new Bundle();
                            lUserBundle.putString("newuserid", lInvitedUserID);
                            lUserBundle.putString("newusername", lNewUserDisplayName);

                            solmeraBroadcastUtils.broadcastUserUpdate(this, lUserBundle);
                            solmeraBroadcastUtils.broadcastResetContactSyncTime(getBaseContext());
                            showAppropriateNotification(lPicpalID, lCategory, lMessage, lInvitedUserID, lNewUserDisplayName);
                        }
                    }
                }
                else if (lCategory.equals("INVITE_ACCEPT_CATEGORY"))
                {
                    // The notification is shown before the contact check. A contact already at
                    // "both" returns early and skips the share-update broadcast at the end.
                    Logger.d(TAG, "Category is to accept ");
                    String lInvitedUserID = lPayloadObject.getString("newuserid");
                    String lNewUserName = lPayloadObject.getString("newusername");

                    if (iSolmeraParams.isFriendNotificationsEnabled())
                    {
                        iPicpalEngine.saveNotification(lInvitedUserID, "Friend", lMessage);
                        updateNotificationsList();
                    }

                    showAppropriateNotification(lPicpalID, lCategory, lMessage, null, null);

                    if (lInvitedUserID != null)
                    {
                        Logger.d(TAG, "invited userID is " + lInvitedUserID);

                        solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lInvitedUserID);

                        if (lContact != null && lContact.getUserStatus().equals("both"))
                        {
                            Logger.w(TAG, "lContact is present and status is both");
                            return;
                        }
                        else
                        {
                            iPicpalEngine.changeUserStatus(lInvitedUserID, "both");

                            Bundle lUserBundle = new Bundle();
                            lUserBundle.putString("newuserid", lInvitedUserID);
                            lUserBundle.putString("newusername", lNewUserName);

                            solmeraBroadcastUtils.broadcastUserUpdate(this, lUserBundle);
                            solmeraBroadcastUtils.broadcastResetContactSyncTime(getBaseContext());
                        }
                    }
                    solmeraBroadcastUtils.broadcastUpdateShare(getBaseContext());
                }
                else if (lCategory.equals("NEW_USER_CATEGORY"))
                {
                    // Only an unknown contact causes a user-update broadcast and a notification.
                    // Nothing is saved for this category.
                    String lInvitedUserID = lPayloadObject.getString("newuserid");
                    String lNewUserName = lPayloadObject.getString("newusername");

                    if (lInvitedUserID != null)
                    {
                        Logger.d(TAG, "invited userID is " + lInvitedUserID);

                        solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lInvitedUserID);

                        if (lContact != null)
                        {
                            Logger.w(TAG, "lContact is present. Return");
                        }
                        else
                        {
                            Bundle lUserBundle = new Bundle();
                            lUserBundle.putString("newuserid", lInvitedUserID);
                            lUserBundle.putString("newusername", lNewUserName);

                            solmeraBroadcastUtils.broadcastUserUpdate(this, lUserBundle);
                            showAppropriateNotification(lPicpalID, lCategory, lMessage, null, null);
                        }
                    }
                }
                else if (lCategory.equals("LIKE_CATEGORY"))
                {
                    // The notification ID is the share ID with "_Like" appended, so like and
                    // comment rows for one share have distinct IDs.
                    String aShareID = lPayloadObject.getString("shareid");

                    if (iSolmeraParams.isLikeNotificationsEnabled())
                    {
                        iPicpalEngine.saveNotification(aShareID + "_Like", "Like", lMessage);
                        updateNotificationsList();
                    }

                    solmeraBroadcastUtils.broadcastUpdateShare(this);
                    showAppropriateNotification(lPicpalID, lCategory, lMessage, null, null);

                }
                else if (lCategory.equals("UNCOMMENT_CATEGORY"))
                {
                    // Removing a comment refreshes the feed and the comment view of the share.
                    solmeraBroadcastUtils.broadcastUpdateShare(this);
                    if (lPicpalID == null)
                    {
                        Logger.e(TAG, "ShareID is null. Return");
                    }
                    else
                    {
                        Logger.d(TAG, "Broadcasting new comment for ShareID " + lPicpalID);
                        solmeraBroadcastUtils.broadcastCommentMessage(getBaseContext(), lPicpalID);
                    }
                }
                else if (lCategory.equals("UNLIKE_CATEGORY"))
                {
                    // Removing a like only refreshes the feed.
                    solmeraBroadcastUtils.broadcastUpdateShare(this);
                }
                else if (lCategory.equals("COMMENT_CATEGORY"))
                {
                    Logger.d(TAG, "New comment from Socket");
                    // The share ID, user ID, name, comment and timestamp are all required, so a
                    // missing one throws before anything is changed.
                    String lShareID = lPayloadObject.getString("shareid");

                    String lUserID = lPayloadObject.getString("userid");
                    String lUserName = lPayloadObject.getString("username");
                    String lUserComment = lPayloadObject.getString("comment");
                    long lTimestamp = lPayloadObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);

                    if(lShareID == null)
                    {
                        Logger.e(TAG, "ShareID is null. Return");

                    }
                    else
                    {
                        Logger.d(TAG, "lUserID: " + lUserID + " lUserName: " + lUserName +
                                " lUserComment: " + lUserComment + " lTimestamp: " + lTimestamp);
                        // The latest comment is stored only when all fields are non-empty, the
                        // timestamp is positive, and both the contact and the share are known
                        // locally. The notification row, broadcasts and drop-down below happen
                        // either way.
                        if(lUserID != null && !lUserID.isEmpty() && lUserName != null &&
                                !lUserName.isEmpty() && lUserComment != null && !lUserComment.isEmpty()
                                && lTimestamp > 0)
                        {
                            //Update latest friend comment in database
                            Logger.d(TAG, "Updating latest comment in database");

                            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
                            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lShareID);
                            if(lContact != null && lPicpal != null)
                            {
                                try
                                {
                                    JSONObject lNewCommentObject = new JSONObject();
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_USERID, lUserID);
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_USERNAME, lContact.getUserName());
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME, lContact.getiDisplayName());
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID, lContact.getUserImageID());
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP, lTimestamp);

                                    Logger.d(TAG, "lNewCommentObject: " + lNewCommentObject.toString());

                                    lPicpal.updateComment(lNewCommentObject.toString());
                                    solmeraBroadcastUtils.broadcastRefresFromDatabase(getBaseContext(), lShareID);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                            }

                        }

                        if (iSolmeraParams.isCommentNotificationsEnabled())
                        {
                            // Keyed by share ID with "_Comment" appended, kept apart from the like
                            // row for the same share.
                            iPicpalEngine.saveNotification(lShareID + "_Comment", "Comment", lMessage);
                            updateNotificationsList();
                        }

                        solmeraBroadcastUtils.broadcastUpdateShare(this);
                        Logger.d(TAG, "Getting shareID from payload");

                        Logger.d(TAG, "Broadcasting new comment for ShareID " + lShareID);
                        solmeraBroadcastUtils.broadcastCommentMessage(getBaseContext(), lShareID);

                        showAppropriateNotification(lPicpalID, lCategory, lMessage, null, null);
                    }
                }
                else if (lCategory.equals("PROMOTION_CATEGORY"))
                {
                    Logger.d(TAG, "promotion from Socket");
                    // Shown as a system notification before promotionid is read, so the message
                    // appears even if that key is missing and the read then throws.
                    solmeraNotifyUtils.showNotificationMessage(this, lMessage, lCategory, null);

                    Logger.d(TAG, "Getting spromotionID from payload");
                    String lPromotionID = lPayloadObject.getString("promotionid");

                    if(lPromotionID == null)
                    {
                        Logger.e(TAG, "PromotionID is null. Return");

                    }
                    else
                    {
                        Logger.d(TAG, "Broadcasting new promotion for PromotionID " + lPromotionID);
                        solmeraBroadcastUtils.broadcastPromotionMessage(getBaseContext(), lPromotionID, "");
                    }
                }
                else if (lCategory.equals("SNOOZE_CATEGORY")
                        || lCategory.equals("JOIN_CATEGORY"))
                {
                    // Shown as system notifications whatever the foreground state, unlike the
                    // categories that go through showAppropriateNotification.
                    solmeraNotifyUtils.showNotificationMessage(this, lMessage, lCategory, null);
                }
                else if (lCategory.equals("COMPLETION_CATEGORY"))
                {
                    showAppropriateNotification(lPicpalID, lCategory, lMessage, null, null);
                }
                else
                {
                    // Categories not matched here and not listed below fall through without any
                    // effect.
                    if (lCategory.equals("DELETE_FRIEND_CATEGORY"))
                    {
                        Logger.d(TAG, "Category is delete friend");
                        String lUserID = lPayloadObject.optString("friend_id");
                        if (lUserID == null)
                        {
                            Logger.e(TAG, "Friend ID is null");
                        }
                        else
                        {
                            iPicpalEngine.unFriend(lUserID);
                        }
                    }
                    else if (lCategory.equals("POKE_CATEGORY"))
                    {
                        Logger.d(TAG, "Category is Poke a friend");
                        // Poke payloads are broadcast whole for the UI to read.
                        solmeraBroadcastUtils.broadcastPokeInfo(getBaseContext(), aPayload);
                    }
                }

            }
            catch (JSONException e)
            {
                Logger.e(TAG, "JSONException while parsing");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Generic exception ");
                e.printStackTrace();
            }
        }
    }


    private void handleReminder(String aPayload)
    {
        Logger.d(TAG, "handleReminder");
    }

    /***
     * Start immediate retry timer that executes every 2s
     * until it is stopped
     */
    private void startImmediateRetryTimer()
    {
        // Stops the back-off retry first, so the two retry schedules never run together. The 2 s
        // callback below only writes a log line.
        Logger.d(TAG, "startImmediateRetryTimer()++");

        Logger.d(TAG, "Stopping retry timer before starting immediate retry timer");
        stopRetryTimer();
        stopImmediateRetryTimer();

        Logger.d(TAG, "Scheduling iImmediateRetryTimer");

        iImmediateRetryTimer = new solmeraTimer()
        {
            @Override
            public void onTimerCallback()
            {
                Logger.d(TAG, "immediate retry timer task called");
            }
        };
        // Repeats every 2 s from delay 0 until stopImmediateRetryTimer is called.
        iImmediateRetryTimer.scheduleAtFixedRate(0, 2 * 1000);
        iImmediateRetryTimer.start();
        Logger.d(TAG, "startImmediateRetryTimer()--");
    }

    private void stopImmediateRetryTimer()
    {
        Logger.d(TAG, "stopImmediateRetryTimer()++");

        // Safe to call when no timer exists, and the reference is cleared after stopping.
        if (iImmediateRetryTimer != null)
        {
            Logger.d(TAG, "iImmediateRetryTimer is not null. Destroying");
            iImmediateRetryTimer.stop();
            iImmediateRetryTimer = null;
        }
        Logger.d(TAG, "stopImmediateRetryTimer()--");
    }

    /**
     * Restarts the picpals saved as pending before the connection
     * and removes the ones that can no longer start or whose
     * participant image is missing
     */
    private void handlePendingPicpals()
    {
        Logger.d(TAG, "handlePendingPicpals()++");
        // Runs on every open. An empty or null list returns at once.
        List<solmeraPicpal> lPendingPicpalsList = solmeraPicpal.getPendingPicpals();
        if (lPendingPicpalsList == null || lPendingPicpalsList.isEmpty())
        {
            Logger.d(TAG, "lPendingPicpalsList is either null or empty. Return");
            Logger.d(TAG, "handlePendingPicpals()--");
            return;
        }

        Logger.d(TAG, "Pending Picpals list size is " + lPendingPicpalsList.size());

        SharedPreferences lConfigPrefs = getSharedPreferences("HuddleConfig", 0);
        long lTextEnterPeriodMillis = lConfigPrefs.getInt("textEnterPeriod", 40) * 1000;
        Set<String> lSnoozeTimeList = lConfigPrefs.getStringSet(HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD,
                new HashSet<String>());
        Logger.d(TAG, "Snooze String set" + lSnoozeTimeList.toString());
        // An empty set gives a snooze time of 0. Otherwise the last element is used, and
        // saveConfig stores only one.
        Object[] lStringArray = lSnoozeTimeList.toArray();
        int lSnoozeTime;
        if (lStringArray.length == 0)
        {
            lSnoozeTime = 0;
        }
        else
        {
            // saveConfig stores the server's last period alone. An entry that is not an integer
            // throws NumberFormatException.
            lSnoozeTime = Integer.parseInt(lStringArray[lStringArray.length - 1].toString());
        }
        Logger.d(TAG, "lSnoozeTime is " + lSnoozeTime);

        checkAndInitPicpalEngine();
        for (solmeraPicpal picpal : lPendingPicpalsList)
        {
            String lPicpalID = picpal.getmID();
            long lStartedEpoch = picpal.getmDateReceived();

            Logger.d(TAG, "lStartedEpoch: " + lStartedEpoch);

            // Picpals with no start time, not eligible to start, with no participant path, or with
            // a missing participant image are deleted and their removal is broadcast to the feed.
            if ((lStartedEpoch == 0) || (!iPicpalEngine.isPicpalEligibleToStart(lStartedEpoch)))
            {
                Logger.d(TAG, "Either lPicpalID is null or lStartEpoch is 0 or not eligible to start. Removing");
                removePendingPicpal(lPicpalID);

                continue;
            }
            else
            {
                Logger.d(TAG, "Starting individual Huddle engine");
                String lUserIDsListString = picpal.getiUsersList();
                Logger.d(TAG, "lUserIDsListString :" + lUserIDsListString);
                String lParticipantImageFilePath = solmeraFileUtils.generateParticipantMediaPath(getBaseContext(),
                        lPicpalID, iPicpalEngine.getProfileUser().getmUserID());
                if ((lParticipantImageFilePath == null) || (lParticipantImageFilePath.isEmpty()))
                {
                    Logger.d(TAG, "generateParticipantMediaPath is either null or empty ");
                    removePendingPicpal(lPicpalID);
                    continue;
                }

                File lImageFile = new File(lParticipantImageFilePath);
                if (lImageFile == null || !lImageFile.exists())
                {
                    Logger.d(TAG, "lImageFile doesn't exists ");
                    removePendingPicpal(lPicpalID);
                    continue;
                }

                checkAndInitHuddleEngine();
                // An existing engine entry is reused. Otherwise one is built from the stored
                // picpal and added, and then it is started with the snooze time read above.
                IndividualHuddleEngine lPendingPicpal = mHuddleEngine.getHuddle(lPicpalID);
                if (lPendingPicpal == null)
                {
                    Logger.d(TAG, "lPending picpal in not in Huddle engine. Creating new one");
                    lPendingPicpal = new IndividualHuddleEngine(this, picpal, this);
                    Logger.d(TAG, "adding to engine and starting pending picpal with ID " + picpal.getmID());
                    mHuddleEngine.addHuddle(lPendingPicpal);
                }

                lPendingPicpal.startHuddle(lSnoozeTime);
            }
        }

        Logger.d(TAG, "handlePendingPicpals()--");
    }

    /**
     * For picpals whose personal text was not sent yet and whose
     * grace period is still running, send the text to the server
     * when the image was already sent. Others are marked as sent.
     */
    private void sendRemainingTextInfo()
    {
        Logger.d(TAG, "sendRemainingTextInfo() ++");
        // Runs on every open, after the pending picpals are handled.
        List<solmeraPicpal> lUnsuccessfulTextPicpalsList = solmeraPicpal.getUnsuccesfulTextPicpals();

        if (lUnsuccessfulTextPicpalsList == null || lUnsuccessfulTextPicpalsList.isEmpty())
        {
            Logger.d(TAG, "lUnsuccessfulTextPicpalsList is either null or empty. Return");
            Logger.d(TAG, "sendRemainingTextInfo()--");
            return;
        }

        Logger.d(TAG, "lUnsuccessfulTextPicpalsList size is " + lUnsuccessfulTextPicpalsList.size());

        for (solmeraPicpal picpal : lUnsuccessfulTextPicpalsList)
        {
            String lPicpalID = picpal.getmID();
            long lGraceEpoch = picpal.getmGraceEpoch();
            long lRemainingTime = solmeraGenericUtils.getTimeDifferenceFromEpoch(lGraceEpoch);
            String lPicpalStatus = picpal.getmStatus();
            // Marked as sent and skipped when the ID or status is missing, no grace epoch is set,
            // or the grace epoch has already passed. Example: a grace end 20 s ahead gives −20 and
            // the text is sent; one that ended 5 s ago gives +5 and the picpal is marked sent.
            if (lPicpalID == null || (lGraceEpoch == 0) || (lRemainingTime >= 0) || lPicpalStatus == null
                    || lPicpalStatus.isEmpty())
            {
                Logger.d(TAG, "Either lPicpalID is null or lRemaining is 0 or expired. Marking as sent");
                solmeraPicpal.setIsTextSent(lPicpalID, true);
                continue;
            }

            checkAndInitHuddleEngine();

            IndividualHuddleEngine lUnsuccesfulTextHuddleEngine = mHuddleEngine.getHuddle(lPicpalID);
            if (lUnsuccesfulTextHuddleEngine == null)
            {
                lUnsuccesfulTextHuddleEngine = new IndividualHuddleEngine(this, picpal, this);

                Logger.d(TAG, "adding to engine unsuccesfulTextPicpal with ID " + lPicpalID);
                mHuddleEngine.addHuddle(lUnsuccesfulTextHuddleEngine);
            }
            // Picpals whose image has not reached the server are added to the engine, but nothing
            // is sent, so they stay unsent until a later open.
            if(picpal.isImageSentToServer())
            {
                lUnsuccesfulTextHuddleEngine.sendTextInfoToServer();
            }
        }
        Logger.d(TAG, "sendRemainingTextInfo() --");
    }

    /**
     * When this method is called, delete the entry from database
     * and remove local temp file
     */
    private void removePendingPicpal(String aPicpalID)
    {
        Logger.d(TAG, "removePendingPicpal(String aPicpalID)++");
        // A null ID only logs.
        if (aPicpalID == null)
        {
            Logger.d(TAG, "aPicpalID is null. Return");

        }
        else
        {
            Logger.d(TAG, "Removing pending picpal from database. Removing temp file and broadcasting remove from adapter");
            // Relies on iPicpalEngine having been set by the caller, which handlePendingPicpals
            // does before its loop.
            iPicpalEngine.deletePicpal(getBaseContext(), aPicpalID);
            solmeraBroadcastUtils.broadcastRemoveShare(getBaseContext(), aPicpalID);
            Logger.d(TAG, "removePendingPicpal(String aPicpalID)--");
        }
    }

    /**
     * For each invited user of an active picpal, downloads the intermediate image unless a text
     * version or a plain participant file already exists. The callback then merges that sender's
     * text into the stored text list.
     */
    private void downloadPreviewImage(String aActivePicpalJSONString)
    {
        Logger.d(TAG, "downloadPreviewImage()++");
        if (aActivePicpalJSONString == null)
        {
            Logger.e(TAG, "aPicpalJSONString is null. Return");
        }
        else
        {
            Logger.d(TAG, "aActivePicpalJSONString: " + aActivePicpalJSONString);
            String lInvitedMembersJSONString = solmeraHuddleUtils.getPicpalInviteesJSONString(aActivePicpalJSONString);

            if (lInvitedMembersJSONString == null)
            {
                Logger.e(TAG, "aInvitedMembersJSONString is null. Return");
            }
            else
            {
                Logger.d(TAG, "aInvitedMembersJSONString: " + lInvitedMembersJSONString);
                String lPicpalID = solmeraHuddleUtils.getPayloadHuddleID(aActivePicpalJSONString);
                if (lPicpalID == null)
                {
                    Logger.e(TAG, "lPicpalID is null");
                }
                else
                {
                    Logger.d(TAG, "lPicpalID: " + lPicpalID);
                    ArrayList<String> lInvitedUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lInvitedMembersJSONString);
                    if (lInvitedUserIDsList == null)
                    {
                        Logger.e(TAG, "lInvitedUserIDsList is null");
                    }
                    else
                    {
                        Logger.d(TAG, "lInvitedUserIDsList: " + lInvitedUserIDsList);
                        // Download the preview image of every invited user
                        for (String userID : lInvitedUserIDsList)
                        {
                            // A participant file with text already present means the image is not
                            // downloaded again.
                            boolean lParticipantFileExists = iPicpalEngine.doesParticipantFileWithTextExist(lPicpalID, userID);
                            if (lParticipantFileExists)
                            {
                                Logger.w(TAG, "ParticipantFileWithTextexists. Not downloading again");
                                continue;
                            }
                            String lPreviewImagePath = solmeraFileUtils.generateParticipantMediaPath(getBaseContext(), lPicpalID, userID);
                            File lPreviewFile = new File(lPreviewImagePath);
                            if (lPreviewFile != null && lPreviewFile.exists())
                            {
                                Logger.w(TAG, "Preview File exists");
                                continue;
                            }
                            iPicpalEngine.downloadIntermediateImage(lPicpalID, userID,
                                    new solmeraPicpalEngineCallbacks.OnPreviewListener()
                                    {
                                        @Override
                                        public void onPreviewAvailable(String aError, String aPicpalID, String aImageID,
                                                                       String aSavedPath, JSONObject aPreviewDetails)
                                        {
                                            // The callback goes on only when the final picpal file
                                            // exists for this ID. A memories picpal then has its
                                            // previews and temp file deleted and is saved as Done
                                            // with the new path, and returns.
                                            if ((aPicpalID != null && !aPicpalID.isEmpty())
                                                    && (iPicpalEngine.doesPicpalFileExist(aPicpalID) != null &&
                                                    !iPicpalEngine.doesPicpalFileExist(aPicpalID).isEmpty()))
                                            {
                                                Logger.d(TAG, "Final images are downloaded. No need to check for Pending image");

                                                solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
                                                if (lDownloadedPicpal == null)
                                                {
                                                    Logger.e(TAG, " onPreviewAvailable: lDownloadedPicpal is null");
                                                }
                                                else
                                                {
                                                    if (lDownloadedPicpal.isOfTypeMemories())
                                                    {
                                                        Logger.d(TAG, " onPreviewAvailable: onIntermediateCollageDownload: Pical is of type Memories");
                                                        if ((iPicpalEngine.doesPicpalFileExist(aPicpalID) != null &&
                                                                !iPicpalEngine.doesPicpalFileExist(aPicpalID).isEmpty()))
                                                        {
                                                            Logger.d(TAG, "Final images are downloaded. No need to check for Pending image");
                                                            iPicpalEngine.deletePreviewImages(aPicpalID);
                                                            iPicpalEngine.deleteTempFile(aPicpalID);

                                                            lDownloadedPicpal.setmStatus("Done");
                                                            lDownloadedPicpal.setmPath(aSavedPath);
                                                            lDownloadedPicpal.setIsFinalPicpalDownloaded(true);
                                                            lDownloadedPicpal.setHasUserJoined(true);
                                                            lDownloadedPicpal.save();

                                                            return;
                                                        }
                                                    }

                                                    if (aError != null)
                                                    {
                                                        Logger.e(TAG, "onPreviewAvailable: onIntermediateCollageDownload: Error " + aError);
                                                    }
                                                    else
                                                    if ((aPicpalID != null) && (aImageID != null) && (aSavedPath != null) && (aPreviewDetails != null))
                                                    {

                                                        Logger.d(TAG, " onPreviewAvailable: aPreviewDetails: " + aPreviewDetails.toString() +
                                                        " aSavedPath: " + aSavedPath);

                                                        // Stored text info is a JSON array with one object
                                                        // per sender. Example: with stored [A, B], text from
                                                        // B replaces B's slot and text from C is appended.
                                                        // When the sender is this user, the preview text is
                                                        // cleared.
                                                        if (lDownloadedPicpal.isOfTypeConvo())
                                                        {
                                                            Logger.d(TAG, " onIntermediateCollageDownload: lDownloaded Picpal is of type convo");
                                                            try
                                                            {
                                                                Logger.d(TAG, " onIntermediateCollageDownload: getting userTextInfo and userID from preview detail");
                                                                String lUserTextInfoString = aPreviewDetails.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                                                                String lServerUserInfoString = aPreviewDetails.getString(HuddleJSONInfo.KEY_FRIEND_ID);
                                                                String lUserTextInfoInDatabase = lDownloadedPicpal.getiTextInfo();
                                                                boolean lIsTextAvailable = false;

                                                                Logger.d(TAG, " onPreviewAvailable: lUserTextInfoString: " + lUserTextInfoString +
                                                                "lServerUserInfoString: " + lServerUserInfoString);

                                                                JSONObject lTextInfoObject = new JSONObject(lUserTextInfoString);

                                                                if (lUserTextInfoInDatabase == null ||
                                                                        lUserTextInfoInDatabase.isEmpty())
                                                                {
                                                                    Logger.e(TAG, "onPreviewAvailable: " +
                                                                            " Either textinfo string null or empty. directly saving");
                                                                    JSONArray lTextInfoArray = new JSONArray();
                                                                    lTextInfoArray.put(lTextInfoObject);
                                                                    lDownloadedPicpal.setiTextInfo(lTextInfoArray.toString());
                                                                    lDownloadedPicpal.save();
                                                                }
                                                                else
                                                                {
                                                                    Logger.d(TAG, " onPreviewAvailable: " +
                                                                            " lUserTextInfoInDatabase: " + lUserTextInfoInDatabase);
                                                                    JSONArray lDatabaseTextInfoArray = new JSONArray(lUserTextInfoInDatabase);
                                                                    for (int lTextInfoPosition = 0; lTextInfoPosition < lDatabaseTextInfoArray.length(); lTextInfoPosition++)
                                                                    {
                                                                        JSONObject lTextInfoInDatabaseObject = lDatabaseTextInfoArray.getJSONObject(lTextInfoPosition);
                                                                        String lSenderID = lTextInfoInDatabaseObject.optString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
                                                                        if (lSenderID != null && !lSenderID.isEmpty())
                                                                        {

                                                                            Logger.d(TAG, " onPreviewAvailable: " +
                                                                                    "lSenderID: " + lSenderID + " lServerUserInfoString: " + lServerUserInfoString);
                                                                            if (lSenderID.equals(lServerUserInfoString))
                                                                            {
                                                                                Logger.d(TAG, " onIntermediateCollageDownload: copying new value of textinfo");
                                                                                lIsTextAvailable = true;
                                                                                // put with an index replaces the element in place,
                                                                                // so the sender keeps its position in the array.
                                                                                lDatabaseTextInfoArray.put(lTextInfoPosition, lTextInfoObject);
                                                                                if (lSenderID != null && lSenderID.equals(iPicpalEngine.getProfileUser().getmUserID()))
                                                                                {
                                                                                    Logger.d(TAG, " onPreviewAvailable: Received text is of this user. Removing preview textinfo from database");
                                                                                    lDownloadedPicpal.setPreviewTextInfo("");
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    Logger.d(TAG, " onPreviewAvailable: " + "lHasUserDataUpdate: " + lIsTextAvailable);

                                                                    if (!lIsTextAvailable)
                                                                    {
                                                                        Logger.d(TAG, " onPreviewAvailable: saving in database");
                                                                        lDatabaseTextInfoArray.put(lTextInfoObject);
                                                                    }

                                                                    lDownloadedPicpal.setiTextInfo(lDatabaseTextInfoArray.toString());
                                                                    lDownloadedPicpal.save();
                                                                }

                                                            } catch (JSONException e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        //Set Preview received in solmeraMedia database
                                                        if ((aImageID != null) && (aImageID.equals(iPicpalEngine.getProfileUser().getmUserID())))
                                                        {
                                                            if (lDownloadedPicpal.isOfTypeMemories()) {
                                                                Logger.d(TAG, " onPreviewAvailable: download image is of users. Marking preview as received");
                                                                solmeraPicpal.setIsPreviewReceived(aPicpalID, true);
                                                            }
                                                        }

                                                        Logger.d(TAG, " PicpalID: " + aPicpalID + " aSavedPath: " + aSavedPath);

                                                        Logger.d(TAG, " onPreviewAvailable: Deleting participant file with text");
                                                        // This participant's text overlay file is deleted
                                                        // and evicted from the image cache, so the new
                                                        // preview is shown in its place.
                                                        String lParticipantImageWithText = solmeraFileUtils.generateParticipantMediaFileWithText(getBaseContext(), aPicpalID, aImageID);
                                                        if (lParticipantImageWithText != null)
                                                        {
                                                            File lParticipantFileWithText = new File(lParticipantImageWithText);
                                                            if (lParticipantFileWithText.exists())
                                                            {
                                                                Logger.d(TAG, " onPreviewAvailable: lParticipantFileWithtext exists. Deleting and removing cache");
                                                                solmeraPicasso.with(getBaseContext()).invalidate(lParticipantFileWithText);
                                                                lParticipantFileWithText.delete();
                                                            }
                                                        }
                                                        // The final false is passed as is; the receiver
                                                        // decides what it means.
                                                        solmeraBroadcastUtils.broadcastPreviewImage(getBaseContext(), aPicpalID, aPreviewDetails, false);
                                                    }
                                                    else
                                                    {
                                                        Logger.d(TAG, " onIntermediateCollageDownload: Either ID or saved path is null. Return");
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                        Logger.d(TAG, "downloadPreviewImage()--");
                    }
                }
            }
        }
    }

    /**
     * Downloads the final image only for picpals with a collage type other than convo. It stops
     * early when a text version or the final file already exists or no picpal engine is held.
     */
    private void downloadPicpalImageFromServer(String aPicpalID)
    {
        Logger.d(TAG, "downloadPicpalImageFromServer()++");
        if ((aPicpalID == null) || (aPicpalID.isEmpty()))
        {
            Logger.e(TAG, "aPicpalID is either null or empty");
            Logger.d(TAG, "downloadPicpalImageFromServer()--");
            return;
        }

        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal != null) {
            if (lPicpal.getPicpalCollageType() != null &&
                    (!lPicpal.getPicpalCollageType().equals("convo"))) {

                Logger.d(TAG, "Downloading Picpal image for ID: " + aPicpalID);

                if (iPicpalEngine != null) {
                    boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(getBaseContext(), aPicpalID);
                    Logger.d(TAG, "lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);
                    if (lDoesPicpalFileWithTextExiss) {
                        return;
                    }
                    String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(aPicpalID);
                    if (lPicpalImagePath != null) {
                        Logger.d(TAG, "Final Picpal image is present. Return");
                        Logger.d(TAG, "checkPicpalStatus --");
                        return;
                    }

                    iPicpalEngine.getPicpalImage(aPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {
                        @Override
                        public void onMediaDownloadComplete(String aError, String aShareID, String aSavedPath)
                        {
                            if (aError == null && aSavedPath != null) {
                                // A saved file whose resolution cannot be read counts as failed,
                                // and nothing is updated.
                                Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                                if (lFileResolution == null) {
                                    Logger.d(TAG, "File does'n't exists after saving. Return ");
                                } else {
                                    Logger.d(TAG, "Image downloaded successfully " + aSavedPath);

                                    // The picpal is read again here, so the values saved are
                                    // applied to the latest stored row.
                                    solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
                                    if (lPicpal != null) {
                                        lPicpal.setmPath(aSavedPath);
                                        lPicpal.setmStatus("Done");
                                        lPicpal.setIsFinalPicpalDownloaded(true);
                                        lPicpal.setImageHeight(lFileResolution.y);
                                        lPicpal.setImageWidth(lFileResolution.x);

                                        lPicpal.save();
                                    }
                                    // Temp and preview files are removed only after the final
                                    // image is confirmed.
                                    iPicpalEngine.deleteTempFile(aShareID);
                                    iPicpalEngine.deletePreviewImages(aShareID);

                                    checkAndInitHuddleEngine();
                                    mHuddleEngine.removeHuddleFromMap(aShareID);


                                    Logger.d(TAG, "CompletionInfo: completion in socketconnectionservice downloadPicpalImageFromServer");
                                    // Image and text are both marked as sent, so
                                    // sendRemainingTextInfo skips this picpal on later opens.
                                    solmeraPicpal.setImageSent(aShareID, true);
                                    solmeraPicpal.setIsTextSent(aShareID, true);

                                    mHuddleEngine.removeHuddleFromMap(aShareID);

                                    if (lPicpal == null) {
                                        Logger.d(TAG, "CompletionInfo: lPicpal is null. Not showing notification");
                                    } else {
                                        String lStatus = lPicpal.getmStatus();
                                        Logger.d(TAG, "CompletionInfo: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " +
                                                lPicpal.isCompletionNotified());
                                        if (lStatus != null &&
                                                (!lStatus.equals("Done") || !lPicpal.isCompletionNotified())) {
                                            Logger.d(TAG, "Showing notification for completion in shared image");
                                        }
                                    }
                                }
                            }
                        }
                    });

                }

                Logger.d(TAG, "downloadPicpalImageFromServer()--");
            }
        }
    }

    /**
     * Opens the join activity in a new task
     */
    private void startLoginActivity()
    {
        Logger.d(TAG, "Stopping Socket connection service");
        Intent loginIntent = new Intent(this, JoinActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK clears
        // the existing task so the join screen is its only activity.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }


    /**
     * Clears all data from the database, opens
     * the join activity and stops this service
     */
    private void deleteAccount()
    {
        if (iPicpalEngine == null)
        {
            // Fetched here if it is still unset, because clearAllData needs the engine.
            iPicpalEngine = solmeraPicpalEngine.getInstance(getBaseContext());
        }
        iPicpalEngine.clearAllData();
        startLoginActivity();

        // Runs after the activity start, and it only requests the stop; onDestroy follows later.
        stopSelf();
    }

    public void stopAllProcess()
    {
        // Unlike deinitWAMPConnection, this also drops the socket and the listener, so a later
        // close neither reconnects nor starts a retry. stopSelf only requests the stop, so
        // onDestroy runs later and finds both already null.
        stopAllTimer();
        stopSelf();
        if (iSocketConnection != null)
        {
            Logger.d(TAG, "stopAllProcess: disconnect");
            iSocketConnection.disconnect();
        }
        iSocketConnection = null;
        iSocketListener = null;
    }

    /**
     * Shows the social notification as a system notification
     * when the app is in background, otherwise as a drop down
     */
    public void showAppropriateNotification(String aID, String aCategory, String aMessage, String aFriendID,
                                            String aFriendName)
    {
        Logger.d(TAG, "showApproriateNotification()++");
        // Without a category or message, nothing is shown.
        if ((aCategory == null) || (aMessage == null))
        {
            Logger.e(TAG, "aCategory or aMessage is null. Return");
            Logger.d(TAG, "showApproriateNotification()--");
            return;
        }

        Bundle lNotificationBundle = new Bundle();

        lNotificationBundle.putString("shareid", aID);
        lNotificationBundle.putString("category", aCategory);
        lNotificationBundle.putString("message", aMessage);

        // The friend fields are added only when both are given, which among this class's calls
        // happens only in the INVITE branch.
        if (aFriendID != null && aFriendName != null)
        {
            lNotificationBundle.putString("newuserid", aFriendID);
            lNotificationBundle.putString("newusername", aFriendName);
        }

        Logger.d(TAG, "showApproriateNotification: aCategory: " + aCategory + " aMessage: " + aMessage);

        // In the background a system notification is posted; in the foreground the bundle goes out
        // as a drop-down broadcast.
        if (((PicpalApplication) getApplicationContext()).isAppInBackground())
        {
            solmeraNotifyUtils.showNotificationMessage(this, aMessage, aCategory, lNotificationBundle);
        }
        else
        {
            solmeraBroadcastUtils.broadcastDropDownNotification(getBaseContext(), lNotificationBundle);
        }
    }

    /**
     * Calls HuddleEngine.getInstance only while the field is null, and keeps the result until
     * resetAllEngines clears it.
     */
    private void checkAndInitHuddleEngine()
    {
        if (mHuddleEngine == null)
        {
            mHuddleEngine = HuddleEngine.getInstance(getBaseContext());
        }
    }

    /**
     * Unlike the huddle engine, this reassigns the field on every call, so it always holds what
     * getInstance returns at that moment.
     */
    private void checkAndInitPicpalEngine()
    {
        iPicpalEngine = solmeraPicpalEngine.getInstance(getBaseContext());
    }

}
