// Replacement for the autobahn-secure WebSocketConnection (de.tavendo.autobahn.secure), which can't
// be had here: no reachable registry serves it. Own code, written from the app's calls: a ws:// or
// wss:// client connection that hands on to Java-WebSocket's WebSocketClient (its threads are
// daemons and end with the connection) and delivers every callback on the Android main thread.
package de.tavendo.autobahn.secure;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import de.tavendo.autobahn.secure.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

public class WebSocketConnection implements WebSocket {

    private static final String TAG = "WebSocketConnection";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            // Offline the attempt would fail, so it waits for setIsInternetAvailable(true) instead.
            synchronized (WebSocketConnection.this) {
                if (!mInternetAvailable) {
                    mReconnectPending = false;
                    return;
                }
            }
            reconnect();
        }
    };

    private Context mContext;
    private boolean mInternetAvailable = true;
    private URI mUri;
    private WebSocketConnectionObserver mObserver;
    private WebSocketOptions mOptions;
    /** The client of the last connect or reconnect. Events of older clients are dropped. */
    private Client mClient;
    private boolean mReconnectPending;

    /** The application context of the caller. */
    public void setAppContext(Context aContext) {
        mContext = aContext;
    }

    /**
     * Tells the connection whether the device is online. Going online while a lost connection
     * waits with no reconnect scheduled (it was lost offline) reconnects it at once.
     */
    public void setIsInternetAvailable(boolean aAvailable) {
        boolean lReconnect;
        synchronized (this) {
            mInternetAvailable = aAvailable;
            lReconnect = aAvailable && mClient != null && !mClient.mDisconnecting && mClient.isClosed()
                    && !mReconnectPending && mOptions.getReconnectInterval() > 0;
        }
        if (lReconnect) {
            reconnect();
        }
    }

    /**
     * Starts connecting and returns at once; onOpen or onClose follows. A URI that is not ws or wss
     * and a connection that is still open throw here.
     */
    @Override
    public void connect(URI aUri, WebSocketConnectionObserver aObserver, WebSocketOptions aOptions) {
        String lScheme = aUri.getScheme();
        if (!"ws".equalsIgnoreCase(lScheme) && !"wss".equalsIgnoreCase(lScheme)) {
            throw new IllegalArgumentException("Not a ws or wss URI: " + aUri);
        }
        synchronized (this) {
            if (mClient != null && !mClient.isClosed() && !mClient.mDisconnecting) {
                throw new IllegalStateException("Already connected");
            }
            mUri = aUri;
            mObserver = aObserver;
            mOptions = aOptions;
        }
        reconnect();
    }

    /**
     * Opens the connection again to the last connect's URI, dropping the current one without a
     * callback. Returns false when connect was never called.
     */
    public boolean reconnect() {
        Client lOld;
        Client lNew;
        synchronized (this) {
            mMainHandler.removeCallbacks(mReconnect);
            mReconnectPending = false;
            if (mUri == null) {
                return false;
            }
            lOld = mClient;
            lNew = new Client(mUri, mOptions);
            mClient = lNew;
        }
        if (lOld != null) {
            lOld.mDisconnecting = true;
            lOld.close();
        }
        lNew.connect();
        return true;
    }

    /** Closes the connection; onClose(NORMAL) follows if it was open or opening. No reconnect follows. */
    @Override
    public void disconnect() {
        Client lClient;
        synchronized (this) {
            mMainHandler.removeCallbacks(mReconnect);
            mReconnectPending = false;
            lClient = mClient;
        }
        if (lClient != null) {
            lClient.mDisconnecting = true;
            lClient.close();
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    @Override
    public void sendTextMessage(String aPayload) {
        send("text message", aPayload);
    }

    /** Sends the UTF-8 bytes as a text message. */
    @Override
    public void sendRawTextMessage(byte[] aPayload) {
        send("text message", new String(aPayload, StandardCharsets.UTF_8));
    }

    @Override
    public void sendBinaryMessage(byte[] aPayload) {
        send("binary message", aPayload);
    }

    /** The server's pong arrives as onPongResponse. */
    @Override
    public void sendPing() {
        send("ping", null);
    }

    /** Queues a String, a byte[] or (null) a ping; on a connection that is not open it is dropped with a log line. */
    private void send(String aWhat, Object aPayload) {
        Client lClient = current();
        try {
            if (lClient == null) {
                throw new WebsocketNotConnectedException();
            } else if (aPayload instanceof String) {
                lClient.send((String) aPayload);
            } else if (aPayload instanceof byte[]) {
                lClient.send((byte[]) aPayload);
            } else {
                lClient.sendPing();
            }
        } catch (WebsocketNotConnectedException e) {
            Log.w(TAG, "Not connected, " + aWhat + " dropped");
        }
    }

    private synchronized Client current() {
        return mClient;
    }

    /** Runs aEvent on the main thread unless aClient has been replaced by then. */
    private void deliver(final Client aClient, final Runnable aEvent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (current() == aClient) {
                    aEvent.run();
                }
            }
        });
    }

    /** aByServer: the server closed the connection with a close frame, which is not reconnected. */
    private void onClientClosed(Client aClient, boolean aWasOpen, final String aReason, boolean aByServer) {
        final WebSocketCloseNotification lCode;
        final WebSocketConnectionObserver lObserver;
        synchronized (this) {
            if (aClient != mClient) {
                return;
            }
            lObserver = mObserver;
            int lInterval = mOptions.getReconnectInterval();
            if (aClient.mDisconnecting) {
                lCode = WebSocketCloseNotification.NORMAL;
            } else if (lInterval > 0 && mInternetAvailable && !aByServer) {
                lCode = WebSocketCloseNotification.RECONNECT;
                mReconnectPending = true;
                mMainHandler.postDelayed(mReconnect, lInterval);
            } else {
                lCode = aWasOpen ? WebSocketCloseNotification.CONNECTION_LOST : WebSocketCloseNotification.CANNOT_CONNECT;
                // Closed by the server: going online again does not reopen it either.
                aClient.mDisconnecting |= aByServer;
            }
        }
        deliver(aClient, new Runnable() {
            @Override
            public void run() {
                lObserver.onClose(lCode, aReason);
            }
        });
    }

    /** One Java-WebSocket connection attempt. */
    private final class Client extends org.java_websocket.client.WebSocketClient {

        private final int mMaxMessage;
        private final WebSocketConnectionObserver mHandler;
        volatile boolean mDisconnecting;
        private volatile boolean mWasOpen;
        private volatile String mError;

        Client(URI aUri, WebSocketOptions aOptions) {
            super(aUri, new Draft_6455(Collections.<IExtension>emptyList(), aOptions.getMaxFramePayloadSize()));
            mMaxMessage = aOptions.getMaxMessagePayloadSize();
            mHandler = mObserver;
            // No pings of its own: the app pings through sendPing and reads the pongs.
            setConnectionLostTimeout(0);
            setDaemon(true);
        }

        @Override
        public void onOpen(ServerHandshake aHandshake) {
            if (mDisconnecting) {
                // disconnect() came while the connection was still being opened.
                close();
                return;
            }
            mWasOpen = true;
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    mHandler.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String aMessage) {
            if (tooLarge(aMessage.getBytes(StandardCharsets.UTF_8).length)) {
                return;
            }
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    mHandler.onTextMessage(aMessage);
                }
            });
        }

        @Override
        public void onMessage(ByteBuffer aBytes) {
            final byte[] lPayload = new byte[aBytes.remaining()];
            aBytes.get(lPayload);
            if (tooLarge(lPayload.length)) {
                return;
            }
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    mHandler.onBinaryMessage(lPayload);
                }
            });
        }

        @Override
        public void onWebsocketPong(org.java_websocket.WebSocket aConnection, Framedata aFrame) {
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    mHandler.onPongResponse();
                }
            });
        }

        @Override
        public void onError(Exception aError) {
            mError = aError.toString();
        }

        @Override
        public void onClose(int aCode, String aReason, boolean aRemote) {
            String lReason = (aReason == null || aReason.isEmpty()) ? mError : aReason;
            onClientClosed(this, mWasOpen, lReason, aRemote && aCode >= CloseFrame.NORMAL && aCode != CloseFrame.ABNORMAL_CLOSE);
        }

        private boolean tooLarge(int aLength) {
            if (aLength <= mMaxMessage) {
                return false;
            }
            close(CloseFrame.TOOBIG, "Message of " + aLength + " bytes is over the limit of " + mMaxMessage);
            return true;
        }
    }
}
