/*
 * Sends one binary payload over a secure Autobahn WebSocket and hands the outcome to subclass
 * callbacks. The constructor stores the URL and data and builds the connection with 1 MiB frame
 * and message limits; execute then attaches a handler and connects, but only if the socket is not
 * already connected and solmeraNetworkUtils reports a network. When the socket opens, the data is
 * sent, onUploadedData fires and the connection is dropped; a null payload goes to onError
 * instead. Any text, binary or raw message received is passed to its callback and the connection
 * is then closed.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import com.solmera.picpal.solmeraCommon.Logger;

import de.tavendo.autobahn.secure.WebSocket;
import de.tavendo.autobahn.secure.WebSocketConnection;
import de.tavendo.autobahn.secure.WebSocketConnectionHandler;
import de.tavendo.autobahn.secure.WebSocketOptions;

import java.net.URI;

/**
 * Socket connection to upload data to the server.
 *
 * Uses Autobahn websocket java library
 */
public abstract class solmeraSocketExecutor {


    private static final String          TAG                 = "solmeraSocketExecutor";
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes, applied to both a single frame and a whole message.
     */
    private static       int             SOCKET_PAYLOAD_LIMIT  = 1 * 1024 * 1024;

    private WebSocketConnection iSocketConnection;
    private WebSocketConnectionHandler iSocketListener;
    private WebSocketOptions      iSocketOptions;

    private Context iContext;
    /**
     * Payload sent once the socket opens; cleared after sending.
     */
    byte[]              iData;
    String              iURL;

    public solmeraSocketExecutor(Context aContext, String aUrl, byte[] aData){

        iContext   = aContext;
        iURL       = aUrl;
        iData      = aData;
        iSocketOptions = new WebSocketOptions();

        initWAMPConnection();
    }

    /**
     * Replaces any earlier connection object and sets the payload limits on iSocketOptions, which
     * execute later passes to connect.
     */
    private void initWAMPConnection(){

        if(iSocketConnection != null){
            Logger.w(TAG, "Socket is not null. Destroying");
            iSocketConnection = null;
        }

        iSocketConnection = new WebSocketConnection();
        iSocketOptions.setMaxFramePayloadSize(SOCKET_PAYLOAD_LIMIT);
        iSocketOptions.setMaxMessagePayloadSize(SOCKET_PAYLOAD_LIMIT);
    }

    public void execute(){

        // Reference the anonymous handler uses to reach the subclass callbacks.
        final solmeraSocketExecutor executor = this;

        iSocketListener = new WebSocketConnectionHandler(){

            @Override
            public void onOpen(){

                super.onOpen();

                Logger.d(TAG, "Socket connection is open");

                // With no payload, onError is the only callback fired and the socket is closed
                // without sending anything.
                if(iData == null){
                    Logger.e(TAG, "Error occured ");
                    executor.onError("Error uploading");

                    if(iSocketConnection != null){
                        iSocketConnection.disconnect();
                        iSocketConnection = null;
                    }
                }
                else{
                    //start sending data
                    Logger.d(TAG, "sending binary images to server " + iData.length);
                    // onUploadedData is called right after sendBinaryMessage returns, so it means
                    // the send call returned, not that the server confirmed receipt.
                    iSocketConnection.sendBinaryMessage(iData);
                    //Uploaded img data
                    executor.onUploadedData();
                    // Clearing iData means a second onOpen on this object would take the
                    // null-payload error path.
                    iData = null;

                    if(iSocketConnection != null){
                        iSocketConnection.disconnect();
                        iSocketConnection = null;
                    }

                }

            }

            // Each incoming message, text here and binary or raw below, goes to its callback once
            // and then the connection is closed, so one reply ends the exchange.
            @Override
            public void onTextMessage(String aPayload){

                super.onTextMessage(aPayload);

                Logger.d(TAG, "Autobahn connection text message received with payload " + aPayload);
                Logger.d(TAG, "ontextmessage payload size is " + aPayload.length());

                executor.onTextData(aPayload);

                if(iSocketConnection != null){
                    iSocketConnection.disconnect();
                    iSocketConnection = null;
                }
            }

            @Override
            public void onBinaryMessage(byte[] aPayload){

                super.onBinaryMessage(aPayload);

                Logger.d(TAG, "Autobahn connection binary message received " );
                Logger.d(TAG, "onBinaryMessage payload size is " + aPayload.length);


                executor.onDownloadedData(aPayload);

                if(iSocketConnection != null){
                    iSocketConnection.disconnect();
                    iSocketConnection = null;
                }

            }

            @Override
            public void onRawTextMessage(byte[] aPayload){

                super.onRawTextMessage(aPayload);

                Logger.d(TAG, "Autobahn connection raw message received and size is " + aPayload.length);
                executor.onRawData(aPayload);

                if(iSocketConnection != null){
                    iSocketConnection.disconnect();
                    iSocketConnection = null;
                }

            }

            // Only drops the connection reference; no subclass callback is made on close.
            @Override
            public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason){

                super.onClose(code, reason);

                Logger.e(TAG, "Autobahn connection is closed. Destroying socket connection");
                iSocketConnection = null;
            }


        };

        // If already connected nothing happens; with no network the call just logs and returns
        // without any callback.
        if(!iSocketConnection.isConnected()){

            if(solmeraNetworkUtils.checkInternetConnection(iContext)){

                URI lConnectionURI;

                try{

                    Logger.d(TAG, "Connecting to " + iURL);
                    lConnectionURI = new URI(iURL);
                    iSocketConnection.connect(lConnectionURI,
                                              iSocketListener,
                                              iSocketOptions);

                }
                catch(Exception e){
                    // A malformed URL or a failed connect is only logged; onError is not called.
                    Logger.e(TAG, "Some exception occured");
                    e.printStackTrace();
                }

            }
            else{
                Logger.d(TAG, "No internet connection");
            }

        }
    }

    /**
     * onRawData receives the bytes of a raw text message; of these five callbacks, onError is
     * reached only from the null-payload case in onOpen.
     */
    public abstract void onRawData(byte[] bytes);

    //Callbacks

    public abstract void onDownloadedData(byte[] bytes);

    public abstract void onTextData(String s);

    public abstract void onError(String s);

    public abstract void onUploadedData();


}
