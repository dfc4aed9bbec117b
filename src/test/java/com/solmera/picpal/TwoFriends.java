package com.solmera.picpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Test helper: two friends registered at the backend replacement, Alice ("111") signed in to the
 * app and Bob ("222") played by the test over plain WebSocket. The app's SocketConnectionService is
 * created and handed to every bindService, as Android would. stop() ends the services, the engines'
 * timers and the backend, and clears the state the app keeps in statics for the next test.
 */
public class TwoFriends {

	public static final String ALICE = "111", BOB = "222";

	public final BackendServer backend;
	public final JSONObject alice, bob;
	public ServiceController<SocketConnectionService> service;
	private FacebookContactService friendsService;
	private Peer peer;
	private final List<Peer> peers = new ArrayList<>();

	public TwoFriends() throws Exception {
		backend = Harness.startBackend();
		alice = register(ALICE, "Alice%20A");
		bob = register(BOB, "Bob%20B");
		http("PUT", "social/addFriend", "friend_id=" + BOB + "&access_token=" + alice.getString("iAccessToken"));
		http("PUT", "social/addFriend", "friend_id=" + ALICE + "&access_token=" + bob.getString("iAccessToken"));
		Application lApp = RuntimeEnvironment.getApplication();
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		lProfile.setmUserID(ALICE);
		lProfile.setPhoneNumber(ALICE);
		lProfile.setName("Alice A");
		lProfile.setAccessToken(alice.getString("iAccessToken"));
		lProfile.setRefreshToken(alice.getString("iRefreshToken"));
		lProfile.setiIsRegistered("true");
		lProfile.setiRegisteredMean("Facebook");
		lProfile.save(lApp);
		// Signed in at Facebook too, with Bob among her Facebook friends.
		FacebookSdk.sdkInitialize(lApp);
		AccessToken.setCurrentAccessToken(new AccessToken("fb", ALICE));
		System.setProperty("facebook.friends", BOB + "=Bob B");
	}

	/** Runs the app until aCondition holds, at most 10 s; whether it came to hold. */
	public static boolean until(BooleanSupplier aCondition) {
		for (int lWait = 0; lWait < 100 && !aCondition.getAsBoolean(); lWait++) {
			Harness.settle(100);
		}
		return aCondition.getAsBoolean();
	}

	/** Creates the socket service (it connects at once) and hands it to every bindService. */
	public SocketConnectionService startService() {
		Application lApp = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SocketConnectionService.class).create();
		shadowOf(lApp).setComponentNameAndServiceForBindService(new ComponentName(lApp, SocketConnectionService.class),
				service.get().onBind(null));
		service.startCommand(0, 1);
		return service.get();
	}

	/** Runs the friends service once the app has started it, as Android would. */
	public void runFriendsService() {
		Intent lStarted;
		do {
			lStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!lStarted.getComponent().getClassName().equals(FacebookContactService.class.getName()));
		friendsService = Robolectric.buildService(FacebookContactService.class, lStarted).create().startCommand(0, 1).get();
	}

	/** Bob, connected to the huddle channel. */
	public Peer bob() throws Exception {
		if (peer == null) {
			peer = connect(BOB);
		}
		return peer;
	}

	/** A new connection of Alice or Bob to the huddle channel, closed by stop(). */
	public Peer connect(String aId) throws Exception {
		Peer lPeer = new Peer(aId, (aId.equals(ALICE) ? alice : bob).getString("iAccessToken"));
		peers.add(lPeer);
		return lPeer;
	}

	public static String http(String aMethod, String aPath, String aForm) throws Exception {
		HttpURLConnection lConnection = (HttpURLConnection) new URL("http://" + System.getProperty("picpal.server")
				+ "/component/" + aPath).openConnection();
		lConnection.setRequestMethod(aMethod);
		lConnection.setDoOutput(true);
		try (OutputStream lOut = lConnection.getOutputStream()) {
			lOut.write(aForm.getBytes(StandardCharsets.UTF_8));
		}
		return new String(lConnection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static JSONObject register(String aId, String aName) throws Exception {
		return new JSONObject(http("POST", "register/registerSocial", "user_id=" + aId + "&access_token=fb&display_name=" + aName))
				.getJSONObject("iResult");
	}

	/**
	 * Ends what the test started without running the main looper again: the engines' timer and
	 * singletons, the socket service, Bob, the backend. The process-wide state the app keeps in
	 * statics (local broadcast receivers, friends map, foreground count, invitation flag) is cleared.
	 */
	public void stop() throws Exception {
		HuddleEngine lEngine = (HuddleEngine) setStatic(HuddleEngine.class, "iHuddleEngine", null);
		if (lEngine != null) {
			Field lTimer = HuddleEngine.class.getDeclaredField("iTimer");
			lTimer.setAccessible(true);
			((solmeraTimer) lTimer.get(lEngine)).stop();
		}
		solmeraPicpalEngine.destroyInstance();
		if (friendsService != null) {
			Field lTimer = FacebookContactService.class.getDeclaredField("mTimer");
			lTimer.setAccessible(true);
			((Timer) lTimer.get(friendsService)).cancel();
		}
		if (service != null) {
			service.get().stopAllProcess();
			service.get().onDestroy();
		}
		for (Peer lPeer : peers) {
			lPeer.closeBlocking();
		}
		backend.stop();
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		((PicpalApplication) RuntimeEnvironment.getApplication()).getFacebookContacts().clear();
		setStatic(PicpalApplication.class, "isAppInBg", 0);
		PicpalApplication.mIsDisplayingInvitation = false;
		SocketConnectionService.mIsSocketConnected = false;
		AccessToken.setCurrentAccessToken(null);
		System.clearProperty("facebook.friends");
	}

	/** Sets a static field and returns its old value. */
	private static Object setStatic(Class<?> aClass, String aField, Object aValue) throws Exception {
		Field lField = aClass.getDeclaredField(aField);
		lField.setAccessible(true);
		Object lOld = lField.get(null);
		lField.set(null, aValue);
		return lOld;
	}

	/** A user of the huddle channel played by the test: each message it gets waits in a queue. */
	public static class Peer extends WebSocketClient {
		final String id, token;
		final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		final LinkedBlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();

		Peer(String aId, String aToken) throws Exception {
			super(new URI("ws://" + System.getProperty("picpal.socket") + "/websocket/?mobile=" + aId + "&accessToken=" + aToken));
			id = aId;
			token = aToken;
			connectBlocking();
		}

		@Override public void onOpen(ServerHandshake aHandshake) { }
		@Override public void onMessage(String aMessage) { received.add(aMessage); }
		@Override public void onMessage(ByteBuffer aMessage) { frames.add(aMessage); }
		@Override public void onClose(int aCode, String aReason, boolean aRemote) { }
		@Override public void onError(Exception aError) { }

		public void command(String aCommand, String aPicpalId, Object... aKeysAndValues) throws Exception {
			JSONObject lMessage = new JSONObject().put("command", aCommand).put("huddleId", aPicpalId)
					.put("mobile", id).put("accessToken", token);
			for (int i = 0; i < aKeysAndValues.length; i += 2) {
				lMessage.put((String) aKeysAndValues[i], aKeysAndValues[i + 1]);
			}
			send(lMessage.toString());
		}

		/** Starts a picpal with the given friends, open to join for 5 minutes, and returns its id. */
		public String start(String aSubject, String... aFriends) throws Exception {
			return start(300, aSubject, aFriends);
		}

		public String start(int aSeconds, String aSubject, String... aFriends) throws Exception {
			String lId = UUID.randomUUID().toString().replace("-", "");
			command("starthuddle", lId, "type", "convo", "subject", aSubject, "userIds", new JSONArray(Arrays.asList(aFriends)),
					"huddleDuration", aSeconds);
			return lId;
		}

		/** Sends a selfie and caption the way the app does: a 512-byte header, then the JPEG. */
		public void selfie(String aPicpalId, String aCaption, byte[] aJpeg) {
			byte[] lHeader = new byte[512];
			Arrays.fill(lHeader, (byte) 'X');
			String lText = "{\"user\":\"" + id + "\",\"text\":\"" + aCaption + "\",\"background\":{\"color\":\"#000000\",\"opacity\":1},"
					+ "\"position\":{\"y\":0,\"w\":40,\"x\":0,\"h\":30},\"font\":{\"name\":\"HelveticaNeue-Medium\",\"opacity\":0,"
					+ "\"style\":\"normal\",\"size\":18,\"color\":\"#FFFFFF\"}}";
			byte[] lStart = (aPicpalId + "::00000000000000000000000000000001::" + lText + "::").getBytes(StandardCharsets.UTF_8);
			System.arraycopy(lStart, 0, lHeader, 0, lStart.length);
			byte[] lFrame = Arrays.copyOf(lHeader, 512 + aJpeg.length);
			System.arraycopy(aJpeg, 0, lFrame, 512, aJpeg.length);
			send(lFrame);
		}

		/** The next text message with this command, waiting up to 10 s while the app runs; null if none. */
		public JSONObject await(String aCommand) throws Exception {
			for (int lWait = 0; lWait < 100; lWait++) {
				String lMessage;
				while ((lMessage = received.poll()) != null) {
					if (aCommand.equals(new JSONObject(lMessage).optString("command"))) {
						return new JSONObject(lMessage);
					}
				}
				Harness.settle(100);
			}
			return null;
		}

		/** The next binary frame, waiting up to 25 s while the app runs (its resends come every 10 s); null if none. */
		public ByteBuffer awaitFrame() throws Exception {
			for (int lWait = 0; lWait < 250; lWait++) {
				if (!frames.isEmpty()) {
					return frames.poll();
				}
				Harness.settle(100);
			}
			return null;
		}
	}
}
