/*
 * Keeps one Autobahn secure WebSocket alive and forwards its traffic to a
 * solmeraSocketConnectionListener. initConnection must run before connect: it stores the URL,
 * Context and listener and registers a local receiver for the "InternetBroadcast" action. connect
 * builds the socket once, URL-encodes the last path segment, and wires open, close, text and
 * binary events through to the listener. Pong replies drive the ping timers and cancel retries. A
 * generic failure in connect starts a retry timer that calls reconnect with growing intervals.
 * Timer tasks run on java.util.Timer threads, so the retry start and stop methods synchronize on
 * this instance, and close releases the timers and the receiver.
 */
package com.solmera.picpal.solmeraInternetConnectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import de.tavendo.autobahn.secure.WebSocket;
import de.tavendo.autobahn.secure.WebSocketConnection;
import de.tavendo.autobahn.secure.WebSocketConnectionHandler;
import de.tavendo.autobahn.secure.WebSocketOptions;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public abstract class solmeraSocketConnection {
    private static String TAG = "solmeraSocketConnection";
    /**
     * The retry schedule starts at five seconds and moves to ten seconds, thirty seconds and
     * finally one minute, as the retry task counts attempts.
     */
    private static long RETRY_FIVE_SECONDS_DELAY = 5000;
    private static long RETRY_TEN_SECONDS_DELAY = 10000;
    private static long RETRY_THIRTY_SECONDS_DELAY = 30000;
    private static long RETRY_ONE_MINUTE_DELAY = 1000 * 60;
    /**
     * Used both as the first delay and as the repeat period of the ping-response check timer.
     */
    private static long PING_ATTEMP_DELAY = 10000;
    /**
     * The delay before the one-shot ping that is scheduled after each later pong.
     */
    private static long SUCCESS_PONG_DELAY = 1000 * 30;
    private solmeraSocketConnectionListener iListener;
    private Context iContext;
    private WebSocketConnection iSocketConnection;
    private boolean iIsInProgress;
    private String iConnectionURL;
    private WebSocketOptions iOptions;
    private boolean iIsConnected;
    /**
     * Reset to 0 on every pong. The ping-response task reads it: 0 cancels that timer, 1 or 2 only
     * logs, and any other value calls reconnect.
     */
    private int iAttempts;
    private Timer iRetryConnectionTimer;
    private TimerTask mRetryConnectionTimerTask;
    private Timer mPingTimer, mPingResponseTimer;
    private TimerTask mPingTimerTask, mPingResponseTimerTask;
    private boolean iIsInitialPingSent;
    /**
     * Set by each retry tick and cleared only by onPongResponse. While it is true, a failing
     * connect does not start another retry timer.
     */
    private boolean iIsRetryTimerLaunched;
    private BroadcastReceiver iInternetReceiver;

    /**
     * Applied to both the message and the frame payload limits: 2,560,000 bytes, which is 2500
     * KiB.
     */
    private static int SOCKET_PAYLOAD_LIMIT = 2560000;

    /**
     * A byte is enough here because the retry task stops counting at 12. Only stopRetryTimer
     * resets it to 0.
     */
    private byte mRetryAttempt = 0;

    private HandlerThread iWebSocketHandler;

    public solmeraSocketConnection() {
        iIsRetryTimerLaunched = false;
        iOptions = new WebSocketOptions();
        iIsInProgress = false;
        iIsConnected = false;
        iIsInitialPingSent = false;
        iAttempts = 0;
    }

    /**
     * Resets the progress and connected flags but keeps any existing iSocketConnection, so connect
     * after a second initConnection still returns early if a socket was already built.
     */
    public void initConnection(String aURL, Context aContext, solmeraSocketConnectionListener aListener) {
        iConnectionURL = aURL;
        iContext = aContext;
        iIsInProgress = false;
        iIsConnected = false;
        iListener = aListener;
        registerForInternetConnectivity();
    }

    private void registerForInternetConnectivity() {
        IntentFilter filter = new IntentFilter("InternetBroadcast");
        BroadcastReceiver lReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("InternetBroadcast")) {
                    onInternetUp();
                }
            }
        };

        // The previous receiver is unregistered before the new one goes in, so repeated
        // initConnection calls do not leave several receivers that each fire on the same
        // broadcast.
        if (iInternetReceiver != null) {
            LocalBroadcastManager.getInstance(iContext).unregisterReceiver(iInternetReceiver);
        }
        iInternetReceiver = lReceiver;
        // LocalBroadcastManager delivers only broadcasts sent inside this process with the
        // "InternetBroadcast" action.
        LocalBroadcastManager.getInstance(iContext).registerReceiver(lReceiver, filter);
    }

    private void onInternetUp() {
        // An internet-up broadcast only cancels the retry timer and resets its counter to 0. It
        // does not start a new connection.
        stopRetryTimer();
    }

    private void onInternetDown() {

    }

    private void onConnectionUp() {
    }

    private void onConnectionDown() {

    }

    /**
     * Guards run in order: connect already in progress, no internet, then any existing socket.
     * iSocketConnection is cleared only when the URL cannot be used, so otherwise a socket object
     * is built at most once per instance;
     * later recovery goes through reconnect().
     */
    public void connect() {
        Logger.d(TAG, "InitWampconnection ++");
        if (iIsInProgress) {
            Logger.d(TAG, "Socket Connection is in progress");
            return;
        }
        if (!solmeraNetworkUtils.checkInternetConnection(iContext)) {
            Logger.d(TAG, "Internet is not present. Return");
            return;
        }
        if (iSocketConnection != null) {
            if (iIsConnected) {
                Logger.d(TAG, "iSocketconnection not null and mIsConnected: true");
                return;
            }
        }
        if (iSocketConnection != null) {
            Logger.d(TAG, "isSocketConnection is not connected. Reconnecting");
            return;
        }
        // iIsInProgress is cleared only in the catch blocks below and by initConnection, so after
        // a connect call that reaches the library without throwing, later connect calls return at
        // the first guard.
        iIsInProgress = true;

        Logger.d(TAG, "Connecting to Socket with URL " + iConnectionURL);

        iSocketConnection = new WebSocketConnection();
        iSocketConnection.setAppContext(iContext);

        iOptions.setMaxMessagePayloadSize(SOCKET_PAYLOAD_LIMIT);
        iOptions.setMaxFramePayloadSize(SOCKET_PAYLOAD_LIMIT);

        try {
            Logger.d(TAG, "Connecting to " + iConnectionURL);
            // lastIndexOf returns -1 when there is no slash, so adding 1 gives 0 and the whole URL
            // is encoded.
            int lLastSlashPosition = iConnectionURL.lastIndexOf('/');
            lLastSlashPosition += 1;

            Logger.d(TAG, "LastSlashPosition : " + lLastSlashPosition);

            // Only the text after the last slash is encoded. For "a/b/x y" the prefix "a/b/" is
            // kept and "x y" becomes "x+y", since URLEncoder uses form encoding.
            URI lConnectionURI = new URI(iConnectionURL.substring(0, lLastSlashPosition) + URLEncoder.encode(iConnectionURL.substring(lLastSlashPosition), "utf-8"));
            Logger.d(TAG, "lConnectionURI: " + lConnectionURI.toString());

            WebSocketConnectionHandler lSocketListener = new WebSocketConnectionHandler() {
                @Override
                public void onBinaryMessage(byte[] payload) {
                    super.onBinaryMessage(payload);
                    iListener.onBinaryMessage(payload);
                }

                @Override
                public void onTextMessage(String payload) {
                    super.onTextMessage(payload);
                    Logger.d(TAG, "Autobahn connection text messgae received " + payload);
                    iListener.onTextMessage(payload);
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                    super.onRawTextMessage(payload);
                    // Raw text frames are only logged with their size; the listener never receives
                    // them.
                    Logger.d(TAG, "Autobahn connection raw message received with size " + payload.length);
                }

                @Override
                public void onPongResponse() {
                    super.onPongResponse();
                    Logger.d(TAG, "onPongResponse() ++");
                    // A pong proves the link is alive, so the attempt counter is reset, the ping
                    // cycle moves on, and any pending retry timer is cancelled.
                    iAttempts = 0;
                    initializePingTimer();
                    iIsRetryTimerLaunched = false;
                    stopRetryTimer();
                }

                @Override
                public void onOpen() {
                    super.onOpen();
                    // iIsConnected must be true before the send methods and disconnect will act.
                    iIsConnected = true;
                    iListener.onOpen();
                    onConnectionUp();
                }

                @Override
                public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
                    super.onClose(code, reason);
                    if (reason != null) {
                        Logger.e(TAG, "reason is " + reason);
                    }
                    // iIsConnected is left as it is here. Only close sets it to false.
                    iListener.onClose();
                    onConnectionDown();
                }
            };

            iSocketConnection.connect(lConnectionURI, lSocketListener, iOptions);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            iIsInProgress = false;
            iSocketConnection = null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            iIsInProgress = false;
            iSocketConnection = null;
        } catch (Exception e) {
            // On any other failure the half-built socket is kept, so later connect calls return at
            // the existing-socket guard and recovery relies on the retry timer calling reconnect.
            Logger.e(TAG, "Some exception occured");
            iIsInProgress = false;
            e.printStackTrace();
            stopPingTimer();
            if (!iIsRetryTimerLaunched) {
                Logger.d(TAG, "Retry timer not initialized. Initializing");
                startRetryConnectionTimer(RETRY_FIVE_SECONDS_DELAY);
            }
        }
    }

    /*===================================================================================
                    Connection send methods
     ===================================================================================*/

    private boolean sendPing() {
        if (iSocketConnection != null) {
            if (iIsConnected) {
                if (iSocketConnection.isConnected()) {
                    iSocketConnection.sendPing();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean sendText(String aString) {
        // Each send method needs a socket object, the local iIsConnected flag and the library's
        // own isConnected. If any check fails, it returns false without sending or queueing, and
        // the caller has to retry.
        if (iSocketConnection != null) {
            if (iIsConnected) {
                if (iSocketConnection.isConnected()) {
                    iSocketConnection.sendTextMessage(aString);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean sendBinary(byte[] aData) {
        if (iSocketConnection != null) {
            if (iIsConnected) {
                if (iSocketConnection.isConnected()) {
                    iSocketConnection.sendBinaryMessage(aData);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean sendRawText(byte[] aRawText) {
        if (iSocketConnection != null) {
            if (iIsConnected) {
                if (iSocketConnection.isConnected()) {
                    iSocketConnection.sendRawTextMessage(aRawText);
                    return true;
                }
            }
        }
        return false;
    }

    /*=========================================================================================
                            Connection Management Methods
     =========================================================================================*/

    public void disconnect() {
        // Unlike close, this leaves the timers, the receiver and iIsConnected untouched.
        if (iSocketConnection != null) {
            if (iIsConnected) {
                if (iSocketConnection.isConnected()) {
                    iSocketConnection.disconnect();
                }
            }
        }
    }

    public void reconnect() {
        // With no socket this does nothing, so retry ticks after a URL failure cannot recover.
        // Otherwise it re-marks iIsConnected when the library reports a live link, then asks the
        // library to reconnect either way.
        if (iSocketConnection != null) {
            if (iSocketConnection.isConnected()) {
                iIsConnected = true;
            }
            iSocketConnection.reconnect();
        }
    }

    public void close() {
        // Releases the timers and the receiver first so no task fires after shutdown. The socket
        // object stays non-null, so a later connect returns early.
        stopRetryTimer();
        stopPingTimer();
        if (iInternetReceiver != null) {
            LocalBroadcastManager.getInstance(iContext).unregisterReceiver(iInternetReceiver);
            iInternetReceiver = null;
        }
        if (iSocketConnection != null) {
            if (iSocketConnection.isConnected()) {
                iSocketConnection.disconnect();
            }
            iIsConnected = false;
        }
    }

    /*===========================================================================================
                            Ping Timers
     ===========================================================================================*/

    private void initializePingTimer() {
        // On the first pong this only starts the 10-second response checker. Each later pong
        // replaces the ping task and timer with a one-shot ping 30 seconds ahead.
        if (iIsInitialPingSent == true) {
            if (mPingTimerTask != null) {
                Logger.d(TAG, "mPingTimerTask is not null. Destroying");

                mPingTimerTask.cancel();
                mPingTimerTask = null;
            }
            mPingTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.d(TAG, "Sending ping to server");
                    // This calls the library directly rather than the guarded sendPing, so it
                    // skips the connection checks.
                    iSocketConnection.sendPing();
                }
            };
            if (mPingTimer != null) {
                Logger.d(TAG, "mPingTimer is not null. Destroying");

                mPingTimer.cancel();
                mPingTimer = null;
            }

            Logger.d(TAG, "Creating new pingTimer and scheduling for next 30 sec");

            mPingTimer = new Timer();

            Logger.d(TAG, "Scheduling mPingTimer for next 30sec");

            try {
                mPingTimer.schedule(mPingTimerTask, SUCCESS_PONG_DELAY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // iIsInitialPingSent is never reset, even by close or stopPingTimer, so the response
            // checker is started at most once per instance.
            iIsInitialPingSent = true;
            startPingResponseTimer();
        }
    }

    private void startPingResponseTimer() {
        // The first check runs 10 seconds after the first pong and repeats every 10 seconds until
        // iAttempts is found to be 0.
        long iInitalPingDelay = PING_ATTEMP_DELAY;
        if (mPingResponseTimer != null) {
            Logger.d(TAG, "mPingResponseTimer is not null. Distroying");

            mPingResponseTimer.cancel();
            mPingResponseTimer = null;
        }
        mPingResponseTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (iAttempts == 0) {
                    Logger.d(TAG, "mAttemp is 0. Successfull pong. Cancelling this timer");
                    mPingResponseTimer.cancel();
                } else if (iAttempts > 0 && iAttempts < 3) {
                    Logger.d(TAG, "Attemp count is " + iAttempts + ".Pinging server again");
                } else {
                    // This branch also covers negative counts, not just 3 or more.
                    Logger.d(TAG, "mAttempt is more than 3. Reconnecting to server");
                    reconnect();
                }
            }
        };

        if (mPingResponseTimer != null) {
            mPingResponseTimer.cancel();
            mPingResponseTimer = null;
        }

        mPingResponseTimer = new Timer();

        Logger.d(TAG, "Scheduling mPingResponseTimer");

        try {
            mPingResponseTimer.scheduleAtFixedRate(mPingResponseTimerTask, iInitalPingDelay, PING_ATTEMP_DELAY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*===========================================================================================
                            Retry Connection timer
     ===========================================================================================*/
    private synchronized void startRetryConnectionTimer(long aDelay) {
        // Called only from connect's generic catch and from the retry task itself. Each call
        // replaces the current timer and task and schedules the new task with no initial delay, so
        // the first tick of a new period runs immediately.
        Logger.d(TAG, "Starting retry socket connection");
        if (iRetryConnectionTimer != null) {
            Logger.d(TAG, "iRetryConnectionTimer is not null. Destroying");

            iRetryConnectionTimer.cancel();
            iRetryConnectionTimer = null;
        }

        if (mRetryConnectionTimerTask != null) {
            Logger.d(TAG, "mRetryConnectionTimerTask is not null. Destroying");

            mRetryConnectionTimerTask.cancel();
            mRetryConnectionTimerTask = null;
        }

        mRetryConnectionTimerTask = new TimerTask() {
            @Override
            public void run() {

                synchronized (solmeraSocketConnection.this) {
                    // Cancelling a TimerTask does not stop a run that is already waiting for this
                    // lock, so a task that has been replaced or stopped checks this and returns
                    // without acting.
                    if (mRetryConnectionTimerTask != this) {
                        return;
                    }
                    // Trace from 0 with a 5-second start: reconnects at 0, 5 and 10 s. At 15 s
                    // attempt 3 switches to 10 s, and the new timer reconnects at once at 15 s,
                    // then at 25 and 35 s. At 45 s attempt 7 switches to 30 s, giving reconnects
                    // at 45, 75 and 105 s. At 135 s attempt 11 switches to one minute and
                    // reconnects every 60 s after that.
                    switch (mRetryAttempt) {
                        case 7:
                            Logger.d(TAG, "Attempt number is more than 5. Rescheduling to 30 sec");
                            mRetryAttempt++;
                            // This runs inside the synchronized block, so the nested synchronized
                            // call re-enters the same monitor. The new timer's first run waits
                            // until this one finishes.
                            startRetryConnectionTimer(RETRY_THIRTY_SECONDS_DELAY);
                            break;
                        case 11:
                            Logger.d(TAG, "Attempt number is more than 5. Rescheduling to 1 min");
                            mRetryAttempt++;
                            startRetryConnectionTimer(RETRY_ONE_MINUTE_DELAY);
                            break;
                        case 3:
                            Logger.d(TAG, "Attempt number is more than 3. Rescheduling to 10 sec");
                            mRetryAttempt++;
                            startRetryConnectionTimer(RETRY_TEN_SECONDS_DELAY);
                            break;
                        default:
                            // Once the count reaches 12 it stays there, and every later tick
                            // reconnects without incrementing.
                            if (mRetryAttempt <= 11) {
                                Logger.d(TAG, "mRetryAttempt is " + ++mRetryAttempt);
                            } else {
                                Logger.d(TAG, "mRetryAttempt stopped and last attemp increased number is " + mRetryAttempt);
                            }
                            reconnect();
                            iIsRetryTimerLaunched = true;
                            break;
                    }
                }
            }
        };


        Logger.d(TAG, "Scheduling iRetryConnectionTimer");

        iRetryConnectionTimer = new Timer();

        try {
            iRetryConnectionTimer.scheduleAtFixedRate(mRetryConnectionTimerTask, 0, aDelay);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception occured while scheduling iRetryConnectionTimer");
        }
    }

    /*=====================================================================================
                                Stop timer functions
     ======================================================================================*/
    private void stopPingTimer() {
        Logger.d(TAG, "Stopping ping timer");
        // Clears both ping timers and their tasks, but not iAttempts or iIsInitialPingSent.
        if (mPingResponseTimer != null) {
            mPingResponseTimer.cancel();
            mPingResponseTimer = null;
        }
        if (mPingResponseTimerTask != null) {
            mPingResponseTimerTask.cancel();
            mPingResponseTimerTask = null;
        }
        if (mPingTimer != null) {
            mPingTimer.cancel();
            mPingTimer = null;
        }
        if (mPingTimerTask != null) {
            mPingTimerTask.cancel();
            mPingTimerTask = null;
        }
    }

    private synchronized void stopRetryTimer() {
        // Resetting the counter means the next retry sequence starts again at the 5-second stage.
        mRetryAttempt = 0;
        if (iRetryConnectionTimer != null) {
            Logger.d(TAG, "Retry is not null. Destroying");
            iRetryConnectionTimer.cancel();
            iRetryConnectionTimer = null;
        }
        if (mRetryConnectionTimerTask != null) {
            mRetryConnectionTimerTask.cancel();
            mRetryConnectionTimerTask = null;
        }
    }
}
