// Replacement for the autobahn-secure WebSocketOptions (de.tavendo.autobahn.secure), which can't be
// had here: no reachable registry serves it. Own code: the limits and the reconnect interval that
// WebSocketConnection applies to a connection.
package de.tavendo.autobahn.secure;

public class WebSocketOptions {

    private int mMaxFramePayloadSize = 128 * 1024;
    private int mMaxMessagePayloadSize = 128 * 1024;
    private int mReconnectInterval = 0;

    /** Largest frame payload accepted from the server, in bytes. A larger frame closes the connection. */
    public void setMaxFramePayloadSize(int aSize) {
        mMaxFramePayloadSize = aSize;
    }

    public int getMaxFramePayloadSize() {
        return mMaxFramePayloadSize;
    }

    /** Largest message accepted from the server, in bytes. A larger message closes the connection. */
    public void setMaxMessagePayloadSize(int aSize) {
        mMaxMessagePayloadSize = aSize;
    }

    public int getMaxMessagePayloadSize() {
        return mMaxMessagePayloadSize;
    }

    /** Milliseconds to wait before reconnecting after a failure or loss; 0 (the default) never reconnects. */
    public void setReconnectInterval(int aInterval) {
        mReconnectInterval = aInterval;
    }

    int getReconnectInterval() {
        return mReconnectInterval;
    }
}
