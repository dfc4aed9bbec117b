/*
 * Opens a WebSocket to the server for one huddle and either uploads one image or downloads the
 * collage, depending on CollageEngineProcess. The constructor builds a URL from the current user's
 * profile and starts connecting at once. The handler's callbacks then drive the rest: on open, an
 * upload resizes mData and sends it, while a download waits for a binary message, saves it to a
 * file, and reports the path through onWriteComplete. The shared mFinished flag records that an
 * outcome was reached, so a close or text message after that reports no error. Each path ends by
 * disconnecting and nulling mSocketConnection.
 */
package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import de.tavendo.autobahn.secure.WebSocket;
import de.tavendo.autobahn.secure.WebSocketConnection;
import de.tavendo.autobahn.secure.WebSocketConnectionHandler;
import de.tavendo.autobahn.secure.WebSocketOptions;

import java.net.URI;

public class SocketImageLoader implements solmeraFileUtils.FileWriteAsyncListener
{
	private static final String TAG = "SocketCollageEngine";
	
	String 							mConnectionURL;
	private CollageEngineProcess 	mProcess;
	byte[] 							mData;
	solmeraProfile 					mUserProfile;
	private Context 				mContext;
	public onSocketEngineListener 	mListener;
	private String 					mHuddleID;
	private WebSocketConnection 	mSocketConnection;
	/**
	 * Set once an upload is sent, a binary or text message arrives, the socket closes, or
	 * finishWithError runs. onClose and onTextMessage call mListener.onError only while it is
	 * false, so a close that follows a finished transfer stays silent.
	 */
	private boolean 				mFinished;
	/**
	 * Used for both the frame and the message payload limits; 1048576 bytes is 1024 × 1024, so
	 * that is the largest single message the options allow.
	 */
	private static int 				SOCKET_PAYLOAD_LIMIT 	= 1048576;
	
	WebSocketOptions options = new WebSocketOptions();
	
	public interface onSocketEngineListener
	{
		void onError( String aError );
		void onCollageDownloadSuccess( String aHuddleId , String aFilePath );
		void onImageSentToServer( String aHuddleId );
	}
	
	public enum CollageEngineProcess
	{	
		processDownload,
		processUpload		
	}
	
	/**
	 * Download form: nothing is sent when the socket opens, and the collage is expected as a
	 * binary message.
	 */
	public SocketImageLoader( Context aContext , String aHuddleID , CollageEngineProcess aProcess )
	{
		mContext = aContext;
		mHuddleID = aHuddleID;
		// Must run before initWAMPConnection, which reads the phone number and tokens from
		// mUserProfile to build the URL.
		getUserProfile(aContext);
		mProcess = aProcess;
		initWAMPConnection();
	}
	/**
	 * Upload form: aData is the raw image that onOpen resizes and sends. With processDownload the
	 * bytes are kept but never sent.
	 */
	public SocketImageLoader( Context aContext , String aHuddleID , CollageEngineProcess aProcess , byte[] aData )
	{
		mContext = aContext;
		mHuddleID = aHuddleID;
		getUserProfile(aContext);
		mProcess = aProcess;
		initWAMPConnection();
		mData = aData;
	}
	
	/**
	 * Creates a new connection and starts connecting only when the device reports internet access.
	 * With no network, nothing connects, no handler callback follows and the listener is never
	 * told.
	 */
	private void initWAMPConnection()
	{	
		if( mSocketConnection != null )
		{
			Logger.w( TAG , "Socket is not null. Destroying" );
			mSocketConnection = null;
		}
		
		mSocketConnection = new WebSocketConnection();
		
		options.setMaxFramePayloadSize( SOCKET_PAYLOAD_LIMIT );
		options.setMaxMessagePayloadSize( SOCKET_PAYLOAD_LIMIT );
		options.getMaxFramePayloadSize();
		
		if( !mSocketConnection.isConnected() )
		{
			if( solmeraNetworkUtils.checkInternetConnection( mContext ) )
			{
				mConnectionURL = FeedConfig.getWebsocketConnectionUrl() + mUserProfile.getPhoneNumber() + 
						"&accessToken=" + mUserProfile.getAccessToken() + 
						"&refreshToken=" + mUserProfile.getRefreshToken() +
						"&version=" + FeedConfig.getVersionNumber( mContext ) +
						"&huddleId=" + mHuddleID;
				
				// The command appended depends on mProcess: for huddle h1, a download URL ends
				// "...&huddleId=h1&command=sendcollage" and an upload URL ends
				// "...&huddleId=h1&command=receivephoto".
				if( mProcess == CollageEngineProcess.processDownload )
				{
					Logger.d( TAG , "Connecting to socket to download image");
					mConnectionURL += "&command=sendcollage";
				}
				else if( mProcess == CollageEngineProcess.processUpload )
				{
					Logger.d( TAG , "Connecting to socket to upload image" );
					mConnectionURL += "&command=receivephoto";
				}
				
				try 
				{
					URI lConnectionURI = new URI( mConnectionURL );
					
					// The full URL carries the access tokens, so only the host is logged
					Logger.d( TAG , "Connecting to " + lConnectionURI.getHost() );
					mSocketConnection.connect( lConnectionURI, mSocketListener  , options );
				} 
				catch ( Exception e ) 
				{
					// URI syntax and connect failures are only logged; mListener is not told.
					Logger.e( TAG , "Some exception occured");
					e.printStackTrace();
				}	
			}//end if isconnectedtointernet
			else
			{
				Logger.d( TAG , "No internet connection");
			}
			
		}//end if !isconnected
	}
	
	
	private void getUserProfile( Context aContext )
	{
		Logger.d(TAG , "Getting user profile" );
		// Casts the application context, so the app must run as PicpalApplication or this throws
		// ClassCastException.
		mUserProfile = ( (PicpalApplication) aContext.getApplicationContext() ).getProfileUser();
	}
	
	/**
	 * Receives every socket event. Each ending path disconnects and nulls mSocketConnection, so
	 * later events and onWriteComplete skip a second disconnect.
	 */
	WebSocketConnectionHandler mSocketListener = new WebSocketConnectionHandler()
	{
		@Override
		public void onBinaryMessage( byte[] payload )
		{
			super.onBinaryMessage( payload );
			
			Logger.d( TAG , "Autobahn connection binary message received ");
			Logger.d( TAG , "onBinaryMessage payload size is " + payload.length );
			// Any binary frame is taken as the finished collage. Marking finished before
			// disconnecting keeps the onClose that follows from reporting an error.
			mFinished = true;
			
			// Saved as <huddleId>.jpeg. Success is reported later from onWriteComplete, not here,
			// because the save runs asynchronously with this object as its listener.
			solmeraFileUtils.saveFileAsync(SocketImageLoader.this, mContext, payload, mHuddleID + ".jpeg" , false );
			
			if( mSocketConnection != null )
			{
				mSocketConnection.disconnect();
				mSocketConnection = null;
			}
			
			printHeapSize();
		}
		@Override
		public void onClose( WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) 
		{
			super.onClose(code, reason);
			Logger.e( TAG , "Autobahn connection is closed. Destroying socket connection");
			// A close before any outcome passes the close reason to mListener as the error text.
			if( !mFinished && mListener != null )
			{
				mListener.onError( reason );
			}
			mFinished = true;
						
			mSocketConnection = null;
			printHeapSize();
		}
		@Override
		public void onOpen() 
		{
			super.onOpen();
			Logger.d( TAG , "Socket connection is open" );
						
			// A download sends nothing on open and waits for the server's binary message. An
			// upload whose mData is null also sends nothing.
			if( mProcess == CollageEngineProcess.processUpload && mData != null )
			{
				Logger.d( TAG , "sending binary images to server " + mData.length );
				solmeraImageUtils.resizeDataNew(mData, new solmeraImageUtils.onByteDataResized() 
				{
					@Override
					public void onNewByteData( String aError , byte[] aNewByteData) 
					{
						if( aError == null )
						{
							Logger.d( TAG , "No error occured. Sending image to server and byte size is " + aNewByteData.length);
							// The resized bytes, not the original mData, are what the server
							// receives.
							mSocketConnection.sendBinaryMessage( aNewByteData );
							// Set before disconnecting so the close that follows reports no error.
							// onImageSentToServer fires right after the send call, without waiting
							// for any server reply.
							mFinished = true;
							if( mListener != null )
							{
								Logger.d(TAG , "calling onImageSentToServer of listener");
								mListener.onImageSentToServer( mHuddleID );
							}
							
							//call close
							mData = null;
							if( mSocketConnection != null )
							{
								mSocketConnection.disconnect();
								mSocketConnection = null;
							}
						}
						else
						{
							Logger.e(TAG , "Error occured " + aError );
							finishWithError( aError );
						}
					}
				});
			}
			printHeapSize();
		}
		@Override
		public void onRawTextMessage( byte[] payload )
		{
			super.onRawTextMessage(payload);
			Logger.d( TAG , "Autobahn connection raw message received and size is " + payload.length);
			// Raw text frames only close the socket and leave mFinished unchanged, so the onClose
			// that follows still reports its reason if nothing finished earlier.
			if( mSocketConnection != null )
			{
				mSocketConnection.disconnect();
				mSocketConnection = null;
			}
			printHeapSize();
		}
		@Override
		public void onTextMessage( String payload )
		{
			super.onTextMessage( payload );
			Logger.d( TAG , "Autobahn connection text message received with payload " + payload );
			Logger.d(TAG, "ontextmessage payload size is " + payload.length() );
			// Any text frame is treated as a server error message; it is passed to mListener
			// unless an outcome was already reached.
			if( !mFinished && mListener != null )
			{
				mListener.onError( payload );
			}
			mFinished = true;
			if( mSocketConnection != null )
			{
				mSocketConnection.disconnect();
				mSocketConnection = null;
			}
			printHeapSize();
		}
		
	};//END OF SOCKET HANDLER

	@Override
	public void onWriteComplete( boolean aSuccess , String aSavedFilePath) 
	{
		// A failed save reaches no listener method. mFinished was already set in onBinaryMessage,
		// so the close is silent too.
		if( aSuccess )
		{
			Logger.d( TAG , "CollageSaved succesfully");
			if( aSavedFilePath != null && !aSavedFilePath.isEmpty() && mListener != null )
			{
				Logger.d( TAG , "Calling success listener" );
				mListener.onCollageDownloadSuccess( mHuddleID , aSavedFilePath );
			}
		}
		
		// Usually already null because onBinaryMessage disconnected; in that case the check skips
		// the call.
		if( mSocketConnection != null )
		{
			mSocketConnection.disconnect();
			mSocketConnection = null;
		}
		
		printHeapSize();
	}
	
	/**
	 * Every callback checks mListener for null, so events that arrive before registration are
	 * dropped, not queued.
	 */
	public void registerForListener( onSocketEngineListener aListener )
	{
		mListener = aListener;
	}
	
	private void printHeapSize() 
	{
		// Bytes allocated on the native heap; logged for diagnostics only.
		double heapSize = Debug.getNativeHeapAllocatedSize();
		Logger.d(TAG , "Heap memory is :" + Long.toString((long) heapSize));
	}
	
	/**
	 * Sends mData through the same resize-and-send path as onOpen, but on a background thread.
	 * mSocketConnection must already be open, because the send is called without a null check.
	 */
	public class UploadImageAsync extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground( Void... param) 
		{
			if( mData != null )
			{
				Logger.d( TAG , "Sending data to server" );
				Logger.d(TAG	, "Resizing mData");
				//resize byte array and send data 
				solmeraImageUtils.resizeDataNew(mData, new solmeraImageUtils.onByteDataResized() 
				{
					@Override
					public void onNewByteData( String aError , byte[] aNewByteData) 
					{
						if( aError == null )
						{
							Logger.d( TAG , "No error occured. Sending image to server");
							mSocketConnection.sendBinaryMessage( aNewByteData );
							mFinished = true;
							if( mListener != null )
							{
								Logger.d(TAG , "calling onImageSentToServer of listener");
								mListener.onImageSentToServer( mHuddleID );
							}
							
							//call close
							mData = null;
							if( mSocketConnection != null )
							{
								mSocketConnection.disconnect();
								mSocketConnection = null;
							}
						}
						else
						{
							Logger.e(TAG , "Error occured " + aError );
							finishWithError( aError );
						}
					}
				});
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result ) 
		{
			printHeapSize();
		}
	}
	
	/**
	 * Reports aError to the listener and closes the socket; the close that follows reports
	 * nothing more.
	 */
	private void finishWithError( String aError )
	{
		mFinished = true;
		if( mListener != null )
		{
			mListener.onError( aError );
		}
		if( mSocketConnection != null )
		{
			mSocketConnection.disconnect();
			mSocketConnection = null;
		}
	}
}
