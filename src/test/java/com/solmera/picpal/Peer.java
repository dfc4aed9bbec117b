package com.solmera.picpal;

import android.content.Context;

import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Test helper: a user of the backend replacement registered by e-mail, who either becomes the
 * app's signed-in user (signInApp) or acts as a friend through plain HTTP and WebSocket calls.
 */
public class Peer {

	public final String id, access, refresh;
	/** Text frames (JSON) the friend's socket received, oldest first. */
	public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	/** Binary frames (other members' selfies) the friend's socket received, oldest first. */
	public final BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
	private WebSocketClient iSocket;

	private Peer(JSONObject aTokens) {
		id = aTokens.optString("iUserId");
		access = aTokens.optString("iAccessToken");
		refresh = aTokens.optString("iRefreshToken");
	}

	public static Peer register(String aName) throws Exception {
		return new Peer(Harness.register(aName.toLowerCase().replace(' ', '.') + "@example.org", aName));
	}

	/** Stores this user as the app's registered e-mail user, as MailLoginActivity does. */
	public Peer signInApp(Context aContext, String aName) {
		solmeraProfile.resetSharedPreference(aContext);
		aContext.getSharedPreferences("UserProfile", 0).edit().putString("UserID", id).putString("PhoneNumber", id)
				.putString("AccessToken", access).putString("RefreshToken", refresh).putString("ProfileName", aName)
				.putString("Registered", "true").putString("RegisterMean", "Mail").commit();
		return this;
	}

	/** Both users ask each other, so they are friends. */
	public void befriend(Peer aOther) throws Exception {
		Harness.call("PUT", "social/addFriend", auth() + "&friend_id=" + aOther.id);
		Harness.call("PUT", "social/addFriend", aOther.auth() + "&friend_id=" + id);
	}

	public String auth() {
		return "user_id=" + id + "&mobile=" + id + "&access_token=" + access + "&refresh_token=" + refresh;
	}

	/** The answer to GET /component/aPath with this user's tokens added to the query. */
	public String get(String aPath) throws Exception {
		return Harness.get(aPath + (aPath.contains("?") ? "&" : "?") + auth());
	}

	/** POSTs aForm and this user's tokens to /component/aPath. */
	public JSONObject post(String aPath, String aForm) throws Exception {
		return Harness.post(aPath, auth() + "&" + aForm);
	}

	public Peer connect() throws Exception {
		String lPort = System.getProperty("picpal.socket").replaceAll(".*:", "");
		iSocket = new WebSocketClient(new URI("ws://127.0.0.1:" + lPort + "/websocket/?mobile=" + id + "&accessToken=" + access)) {
			@Override public void onOpen(ServerHandshake aHandshake) { }
			@Override public void onMessage(String aMessage) {
				try {
					received.add(new JSONObject(aMessage));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			@Override public void onMessage(ByteBuffer aBytes) { frames.add(aBytes); }
			@Override public void onClose(int aCode, String aReason, boolean aRemote) { }
			@Override public void onError(Exception aError) { }
		};
		if (!iSocket.connectBlocking(5, TimeUnit.SECONDS))
			throw new IllegalStateException("no socket");
		return this;
	}

	public void send(String aCommand, String aHuddleID, Object... aKeysAndValues) throws Exception {
		JSONObject lMessage = new JSONObject().put("command", aCommand).put("huddleId", aHuddleID).put("mobile", id)
				.put("accessToken", access).put("refreshToken", refresh);
		for (int k = 0; k + 1 < aKeysAndValues.length; k += 2)
			lMessage.put((String) aKeysAndValues[k], aKeysAndValues[k + 1]);
		iSocket.send(lMessage.toString());
	}

	/** Starts a convo picpal with aInvitees, locking in aSeconds, and joins it, as the owner's app does. */
	public void startPicpal(String aHuddleID, int aSeconds, Peer... aInvitees) throws Exception {
		JSONArray lInvitees = new JSONArray();
		for (Peer lInvitee : aInvitees)
			lInvitees.put(lInvitee.id);
		send("starthuddle", aHuddleID, "type", "convo", "subject", "beach", "userIds", lInvitees, "huddleDuration", aSeconds);
		send("joinhuddle", aHuddleID);
		for (long lEnd = System.currentTimeMillis() + 10000; !has("joinresult", aHuddleID); Thread.sleep(20))
			if (System.currentTimeMillis() > lEnd)
				throw new IllegalStateException("Picpal not started");
	}

	/**
	 * A picpal this user starts with aMember, both send a selfie, and this user shares it to the
	 * walls of friends; both users must be connected. Returns its id.
	 */
	public String finishedPicpal(Peer aMember) throws Exception {
		String lID = UUID.randomUUID().toString().replace("-", "");
		startPicpal(lID, 300, aMember);
		aMember.await("starthuddle", 10000);
		aMember.send("joinhuddle", lID);
		aMember.await("joinresult", 10000);
		sendSelfie(lID, "hi");
		aMember.sendSelfie(lID, "hello");
		if (await("huddleresult", 10000) == null)
			throw new IllegalStateException("Picpal not finished");
		post("social/share", "share_id=" + lID);
		return lID;
	}

	/** Whether the friend's socket has received a message with this command for the picpal. */
	public boolean has(String aCommand, String aHuddleID) {
		return received.stream().anyMatch(m -> aCommand.equals(m.optString("command")) && aHuddleID.equals(m.optString("huddleId")));
	}

	/** Sends this friend's selfie for the picpal: the 512-byte header, then a small JPEG. */
	public void sendSelfie(String aHuddleID, String aCaption) throws Exception {
		BufferedImage lImage = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream lJpeg = new ByteArrayOutputStream();
		ImageIO.write(lImage, "jpg", lJpeg);
		byte[] lFrame = new byte[512 + lJpeg.size()];
		Arrays.fill(lFrame, 0, 512, (byte) 'X');
		byte[] lHeader = (aHuddleID + "::00000000000000000000000000000001::" + new JSONObject().put("user", id).put("text", aCaption)
				.put("background", new JSONObject().put("color", "#06000D").put("opacity", 1))
				.put("position", new JSONObject().put("x", 0).put("y", 40).put("w", 48).put("h", 12))
				.put("font", new JSONObject().put("name", "HelveticaNeue-Medium").put("opacity", 0).put("style", "normal").put("size", 10).put("color", "#FFFFFF")) + "::")
				.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(lHeader, 0, lFrame, 0, lHeader.length);
		System.arraycopy(lJpeg.toByteArray(), 0, lFrame, 512, lJpeg.size());
		iSocket.send(lFrame);
	}

	/** The next message with this command that the friend's socket receives, or null after aMillis; the ones before it are dropped. */
	public JSONObject await(String aCommand, long aMillis) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + aMillis;
		for (JSONObject lMessage; (lMessage = received.poll(Math.max(1, lEnd - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; )
			if (aCommand.equals(lMessage.optString("command")))
				return lMessage;
		return null;
	}

	public void close() throws InterruptedException {
		if (iSocket != null)
			iSocket.closeBlocking();
	}
}
