// Replacement for the autobahn-secure WebSocketConnectionHandler (de.tavendo.autobahn.secure), which
// can't be had here: no reachable registry serves it. Own code: an observer whose callbacks do
// nothing, for the app to override the ones it needs.
package de.tavendo.autobahn.secure;

public class WebSocketConnectionHandler implements WebSocket.WebSocketConnectionObserver {

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose(WebSocketCloseNotification code, String reason) {
    }

    @Override
    public void onTextMessage(String payload) {
    }

    @Override
    public void onRawTextMessage(byte[] payload) {
    }

    @Override
    public void onBinaryMessage(byte[] payload) {
    }

    @Override
    public void onPongResponse() {
    }
}
