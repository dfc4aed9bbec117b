// Replacement for the autobahn-secure WebSocket interface (de.tavendo.autobahn.secure), which can't
// be had here: no reachable registry serves it. Own code, written from the app's calls: the
// operations of a connection (WebSocketConnection) and the callbacks it delivers to its observer.
package de.tavendo.autobahn.secure;

import java.net.URI;

public interface WebSocket {

    /** Receives a connection's events, always on the Android main thread. */
    interface WebSocketConnectionObserver {

        /** Why onClose was called. */
        enum WebSocketCloseNotification {
            /** disconnect() was called. */
            NORMAL,
            /** The connection could not be opened, and no reconnect is scheduled. */
            CANNOT_CONNECT,
            /** An open connection was lost or closed by the server, and no reconnect is scheduled. */
            CONNECTION_LOST,
            /** The connection failed or was lost (not closed by the server), and it reconnects by itself after the reconnect interval. */
            RECONNECT
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        /** A text message as UTF-8 bytes. Text messages are all delivered to onTextMessage here. */
        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);

        /** The server answered a ping sent by sendPing(). */
        void onPongResponse();
    }

    void connect(URI wsUri, WebSocketConnectionObserver wsHandler, WebSocketOptions options);

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);

    void sendRawTextMessage(byte[] payload);

    void sendBinaryMessage(byte[] payload);

    void sendPing();
}
