package com.solmera.picpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import io.branch.referral.Branch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.android.controller.ServiceController;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import javax.imageio.ImageIO;
import backend.BackendServer;

/**
 * Test helper: runs the backend replacement on loopback with the app pointed at it, lets the main
 * looper and the network settle, and follows the activities the app starts.
 */
public class Harness {

	public static BackendServer startBackend() throws Exception {
		BackendServer lServer = BackendServer.start(0);
		System.setProperty("picpal.server", "127.0.0.1:" + lServer.httpPort());
		System.setProperty("picpal.socket", "127.0.0.1:" + lServer.socketPort());
		return lServer;
	}

	/** Runs the main looper for about aMillis of real and virtual time, so replies get handled. */
	public static void settle(long aMillis) {
		for (long lSpent = 0; lSpent < aMillis; lSpent += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Settles until aDone holds (checked every 50 ms), for at most aMaxMillis; returns whether it holds. */
	public static boolean settleUntil(BooleanSupplier aDone, long aMaxMillis) {
		for (long lSpent = 0; !aDone.getAsBoolean(); lSpent += 50) {
			if (lSpent >= aMaxMillis)
				return false;
			settle(50);
		}
		return true;
	}

	/**
	 * Answers the camera that aFrom started for its result as CameraActivity does after a selfie
	 * with a caption: a JPEG in the self temp file and the picpal's IDs, text and users list.
	 */
	public static void answerCamera(Activity aFrom, String aCaption) throws Exception {
		ShadowActivity.IntentForResult lCamera = shadowOf(aFrom).getNextStartedActivityForResult();
		String lPicpalID = lCamera.intent.getStringExtra(CameraActivity.SELFIE_PICPAL_ID);
		String lImagePath = solmeraFileUtils.generatePicpalSelfTempFile(aFrom);
		ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "jpg", new File(lImagePath));
		JSONObject lText = new JSONObject().put("command", "huddletext").put("huddleId", lPicpalID).put("text", aCaption)
				.put("background", new JSONObject().put("color", "#06000D").put("opacity", 1))
				.put("position", new JSONObject().put("x", 0).put("y", 40).put("w", 48).put("h", 12))
				.put("font", new JSONObject().put("name", "HelveticaNeue-Medium").put("opacity", 0).put("style", "normal")
						.put("size", 10).put("color", "#FFFFFF"));
		Intent lResult = new Intent().putExtras(lCamera.intent).putExtra(CameraActivity.SELFIE_IMAGE_PATH, lImagePath)
				.putExtra(CameraActivity.SELFIE_RETAKE_COUNT, 1).putExtra(CameraActivity.SELFIE_TEXT_INFO, lText.toString())
				.putExtra(CameraActivity.SELFIE_PREVIEW_TEXT_INFO, lText.toString());
		shadowOf(aFrom).receiveResult(lCamera.intent, Activity.RESULT_OK, lResult);
	}

	/** The first view of aType under aRoot, depth first, or null. */
	public static <T> T find(View aRoot, Class<T> aType) {
		if (aType.isInstance(aRoot))
			return aType.cast(aRoot);
		for (int k = 0; aRoot instanceof ViewGroup && k < ((ViewGroup) aRoot).getChildCount(); k++) {
			T lFound = find(((ViewGroup) aRoot).getChildAt(k), aType);
			if (lFound != null)
				return lFound;
		}
		return null;
	}

	/** The activity aFrom started last, created and resumed, or null when it started none. */
	public static Activity next(Activity aFrom) throws ClassNotFoundException {
		Intent lIntent = shadowOf(aFrom).getNextStartedActivity();
		if (lIntent == null || lIntent.getComponent() == null)
			return null;
		Class<? extends Activity> lClass = Class.forName(lIntent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(lClass, lIntent).setup().get();
	}

	/** The view in the newest showing dialog that has it, else in the activity. */
	public static View view(Activity aActivity, String aIdName) {
		int lId = aActivity.getResources().getIdentifier(aIdName, "id", aActivity.getPackageName());
		List<Dialog> lDialogs = ShadowDialog.getShownDialogs();
		for (int k = lDialogs.size() - 1; k >= 0; k--) {
			View lView = lDialogs.get(k).isShowing() ? lDialogs.get(k).findViewById(lId) : null;
			if (lView != null)
				return lView;
		}
		return aActivity.findViewById(lId);
	}

	public static void type(Activity aActivity, String aIdName, String aText) {
		((TextView) view(aActivity, aIdName)).setText(aText);
	}

	public static void tap(Activity aActivity, String aIdName) {
		view(aActivity, aIdName).performClick();
	}

	/**
	 * Calls the backend as another user's device would, with aForm as the body: the parsed reply, or
	 * the status code under "status" on failure.
	 */
	public static JSONObject call(String aMethod, String aPathAndQuery, String aForm) throws Exception {
		HttpURLConnection lConnection = (HttpURLConnection) new URL("http://" + System.getProperty("picpal.server") + "/component/" + aPathAndQuery).openConnection();
		lConnection.setRequestMethod(aMethod);
		if (aForm != null) {
			lConnection.setDoOutput(true);
			try (OutputStream lOut = lConnection.getOutputStream()) {
				lOut.write(aForm.getBytes(StandardCharsets.UTF_8));
			}
		}
		int lCode = lConnection.getResponseCode();
		if (lCode >= 300)
			return new JSONObject().put("status", lCode);
		try (InputStream lIn = lConnection.getInputStream()) {
			return new JSONObject(new String(lIn.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers an e-mail user at the backend: iUserId, iAccessToken, iRefreshToken. */
	public static JSONObject register(String aEmail, String aName) throws Exception {
		return call("POST", "register/register/", "email=" + aEmail + "&display_name=" + aName.replace(' ', '+')).getJSONObject("iResult");
	}

	/** How the user of aToken stands with aOtherID at the backend: both, invited, pending or none. */
	public static String relation(String aToken, String aOtherID) throws Exception {
		JSONArray lFriends = call("GET", "social/friends?access_token=" + aToken, null).getJSONArray("iResult");
		for (int i = 0; i < lFriends.length(); i++)
			if (lFriends.getJSONObject(i).getString("iUserID").equals(aOtherID))
				return lFriends.getJSONObject(i).getString("connectionStatus");
		return "none";
	}

	/** The app signed in as a new e-mail user, its profile saved as MailLoginActivity saves it. */
	public static solmeraProfile signIn(String aEmail, String aName) throws Exception {
		JSONObject lUser = register(aEmail, aName);
		solmeraProfile.resetSharedPreference(RuntimeEnvironment.getApplication());
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(RuntimeEnvironment.getApplication());
		lProfile.setName(aName);
		lProfile.setiRegisteredMean("Mail");
		lProfile.setiIsRegistered("true");
		lProfile.setAccessToken(lUser.getString("iAccessToken"));
		lProfile.setRefreshToken(lUser.getString("iRefreshToken"));
		lProfile.setmUserID(lUser.getString("iUserId"));
		lProfile.setPhoneNumber(lUser.getString("iUserId"));
		lProfile.save(RuntimeEnvironment.getApplication());
		return lProfile;
	}

	/** Creates SocketConnectionService and hands it to whoever binds it, as the system would. */
	public static SocketConnectionService bindSocketService() {
		SocketConnectionService lService = Robolectric.buildService(SocketConnectionService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), SocketConnectionService.class), lService.onBind(new Intent()));
		return lService;
	}

	private static final List<ServiceController<FacebookContactService>> sContactServices = new ArrayList<>();

	/** Creates and starts FacebookContactService as the system would; the next reset() stops it. */
	public static FacebookContactService contactService(Intent aIntent) {
		ServiceController<FacebookContactService> lService = Robolectric.buildService(FacebookContactService.class, aIntent).create().startCommand(0, 1);
		sContactServices.add(lService);
		return lService.get();
	}

	/**
	 * Drops the singletons and static maps that the app keeps for its process, which still hold the
	 * previous test's Application and users, and grants the manifest's normal permissions, as a
	 * device does at install.
	 */
	public static void reset() throws Exception {
		for (ServiceController<FacebookContactService> lService : sContactServices)
			lService.destroy();
		sContactServices.clear();
		Object lHuddleEngine = field("com.solmera.picpal.solmeraEngine.HuddleEngine", "iHuddleEngine").get(null);
		if (lHuddleEngine != null)
			((solmeraTimer) field("com.solmera.picpal.solmeraEngine.HuddleEngine", "iTimer").get(lHuddleEngine)).stop();
		String[][] lSingletons = {{"solmeraEngine.solmeraPicpalEngine", "iPicpalEngine"}, {"solmeraEngine.HuddleEngine", "iHuddleEngine"},
				{"solmeraUtils.solmeraVolleySingleton", "iInstance"}, {"solmeraUtils.solmeraHTTPUtils", "iHTTPUtils"},
				{"solmeraModel.solmeraProfile", "sInstanceOfProfile"}, {"solmeraUtils.solmeraDialogUtils", "iDialogUtils"}};
		for (String[] lSingleton : lSingletons)
			field("com.solmera.picpal." + lSingleton[0], lSingleton[1]).set(null, null);
		for (String lMap : new String[]{"mContacts", "mFacebookContacts", "mCollageHashMap", "iNotificationsHashMap"})
			((Map<?, ?>) field("com.solmera.picpal.PicpalApplication", lMap).get(null)).clear();
		field("com.solmera.picpal.PicpalApplication", "isAppInBg").set(null, 0);
		PicpalApplication.mIsDisplayingInvitation = false;
		PicpalApplication.mIsHuddleRunning = false;
		// Branch keeps its instance, settings and request queue for the process too; the app makes
		// them anew as it starts.
		for (String[] lBranch : new String[][]{{"Branch", "branchReferral_"}, {"PrefHelper", "prefHelper_"}, {"ServerRequestQueue", "SharedInstance"}})
			field("io.branch.referral." + lBranch[0], lBranch[1]).set(null, null);
		Branch.getAutoInstance(RuntimeEnvironment.getApplication());
		DeviceContent.sColumns.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE);
	}

	/** The phone's own content providers (media store, address book, SMS inbox), as content() fills them. */
	public static class DeviceContent extends ContentProvider {
		static final Map<String, String[]> sColumns = new HashMap<>();
		static final Map<String, Object[][]> sRows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArguments, String aOrder) {
			for (String lPrefix : sColumns.keySet()) {
				if (aUri.toString().startsWith(lPrefix)) {
					MatrixCursor lCursor = new MatrixCursor(sColumns.get(lPrefix));
					for (Object[] lRow : sRows.get(lPrefix))
						lCursor.addRow(lRow);
					return lCursor;
				}
			}
			return null;
		}

		@Override
		public String getType(Uri aUri) {
			return null;
		}

		@Override
		public Uri insert(Uri aUri, ContentValues aValues) {
			return null;
		}

		@Override
		public int delete(Uri aUri, String aSelection, String[] aArguments) {
			return 0;
		}

		@Override
		public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArguments) {
			return 0;
		}
	}

	/** Makes a query on any content URI that starts with aUriPrefix answer these columns and rows. */
	public static void content(String aUriPrefix, String[] aColumns, Object[]... aRows) {
		DeviceContent.sColumns.put(aUriPrefix, aColumns);
		DeviceContent.sRows.put(aUriPrefix, aRows);
		Robolectric.buildContentProvider(DeviceContent.class).create(Uri.parse(aUriPrefix).getAuthority());
	}

	private static Field field(String aClass, String aName) throws Exception {
		Field lField = Class.forName(aClass).getDeclaredField(aName);
		lField.setAccessible(true);
		return lField;
	}

	/** POSTs aForm to the backend's /component/aPath as another device would; the answer, also on an error status. */
	public static JSONObject post(String aPath, String aForm) throws Exception {
		HttpURLConnection lConnection = (HttpURLConnection) new URL("http://" + System.getProperty("picpal.server") + "/component/" + aPath).openConnection();
		lConnection.setDoOutput(true);
		try (OutputStream lOut = lConnection.getOutputStream()) {
			lOut.write(aForm.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream lIn = lConnection.getResponseCode() < 400 ? lConnection.getInputStream() : lConnection.getErrorStream()) {
			return new JSONObject(new String(lIn.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The user of aToken as the backend holds it (answered by a profile update that changes nothing). */
	public static JSONObject me(String aToken) throws Exception {
		return post("profile/setData", "access_token=" + aToken + "&query={}").getJSONObject("iResult");
	}

	/** GETs the backend's /component/aPathAndQuery as another device would; the answer's text. */
	public static String get(String aPathAndQuery) throws Exception {
		try (InputStream lIn = new URL("http://" + System.getProperty("picpal.server") + "/component/" + aPathAndQuery).openStream()) {
			return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers a Facebook user at the backend: iUserId (aFacebookId), iAccessToken, iRefreshToken. */
	public static JSONObject registerFacebook(String aFacebookId, String aName) throws Exception {
		return post("register/registerSocial", "user_id=" + aFacebookId + "&display_name=" + aName).getJSONObject("iResult");
	}

	/** The app signed in as a new Facebook user, its profile saved as JoinActivity saves it. */
	public static JSONObject signInFacebook(String aFacebookId, String aName) throws Exception {
		JSONObject lUser = registerFacebook(aFacebookId, aName);
		Application lApp = RuntimeEnvironment.getApplication();
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		lProfile.setName(aName);
		lProfile.setiRegisteredMean("Facebook");
		lProfile.setiIsRegistered("true");
		lProfile.setAccessToken(lUser.getString("iAccessToken"));
		lProfile.setRefreshToken(lUser.getString("iRefreshToken"));
		lProfile.setmUserID(lUser.getString("iUserId"));
		lProfile.save(lApp);
		return lUser;
	}

	/** Drops the signed-in profile, the engine singletons and the local receivers that an earlier test left behind. */
	public static void resetStatics() throws Exception {
		reset();
		solmeraProfile.resetSharedPreference(RuntimeEnvironment.getApplication());
		for (Field lField : new Field[]{HuddleEngine.class.getDeclaredField("iHuddleEngine"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
			lField.setAccessible(true);
			lField.set(null, null);
		}
		solmeraPicpalEngine.destroyInstance();
	}

	/** Creates and starts SocketConnectionService, bound to whoever binds it, as the app's screens start it. */
	public static ServiceController<SocketConnectionService> startSocketService() {
		ServiceController<SocketConnectionService> lController = Robolectric.buildService(SocketConnectionService.class).create();
		Application lApp = RuntimeEnvironment.getApplication();
		shadowOf(lApp).setComponentNameAndServiceForBindService(new ComponentName(lApp, SocketConnectionService.class), lController.get().onBind(null));
		return lController.startCommand(0, 1);
	}

	private static SocketConnectionService sHomeService;

	/**
	 * Home for the signed-in user on a later visit (its first-visit help pages seen), with the
	 * socket service it starts and binds, once that is connected; closeHome ends both.
	 */
	public static ActivityController<HomeScreenActivity> openHome() {
		new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").setShouldShowHelpTips(1);
		// The flag is static: an earlier test's service may have left it set.
		SocketConnectionService.mIsSocketConnected = false;
		sHomeService = startSocketService().get();
		ActivityController<HomeScreenActivity> lHome = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		if (!settleUntil(sHomeService::getSocketConnectionStatus, 10000))
			throw new AssertionError("Home's socket not connected");
		return lHome;
	}

	/** Closes Home and stops its socket service, so that nothing of them runs on into the next test. */
	public static void closeHome(ActivityController<HomeScreenActivity> aHome) {
		aHome.pause().stop().destroy();
		sHomeService.stopAllProcess();
	}

	/** The view of that id once it is visible, waiting up to 10 s for the network and the looper. */
	public static View shown(Activity aActivity, String aIdName) {
		View[] lView = new View[1];
		if (!settleUntil(() -> (lView[0] = view(aActivity, aIdName)) != null && lView[0].getVisibility() == View.VISIBLE, 10000))
			throw new AssertionError(aIdName + " not shown");
		return lView[0];
	}

	/** The top of the feed's row for that picpal, or null while it is off screen. */
	public static Integer feedRowTop(Activity aHome, String aPicpalID) {
		ListView lFeed = find(view(aHome, "collage_images_list_refresh"), ListView.class);
		for (int k = 0; k < lFeed.getChildCount(); k++) {
			View lCount = lFeed.getChildAt(k).findViewById(R.id.comment_count);
			if (lCount != null && aPicpalID.equals(((GalleryImageAdapter.ViewDetails) lCount.getTag(R.id.comment_count)).iPicpalID))
				return lFeed.getChildAt(k).getTop();
		}
		return null;
	}

	/** Scrolls the feed to put that picpal at its top, as the user would. */
	public static void scrollFeedTo(Activity aHome, String aPicpalID) {
		ListView lFeed = find(view(aHome, "collage_images_list_refresh"), ListView.class);
		for (int k = 0; k < lFeed.getCount(); k++)
			if (aPicpalID.equals(((solmeraPicpal) lFeed.getItemAtPosition(k)).getmID()))
				lFeed.setSelection(k);
		settle(300);
	}

	/** The text of the app's notification (all of them share one id), or null. */
	public static String notificationText() {
		NotificationManager lManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification lNotification = shadowOf(lManager).getNotification(solmeraNotifyUtils.NOTIFICATION_ID);
		return lNotification == null ? null : String.valueOf(shadowOf(lNotification).getContentText());
	}

	/** Another user's device on the huddle channel. */
	public static WebSocketClient socket(JSONObject aUser) throws Exception {
		WebSocketClient lClient = new WebSocketClient(new URI("ws://" + System.getProperty("picpal.socket") + "/websocket/?accessToken=" + aUser.getString("iAccessToken"))) {
			@Override public void onOpen(ServerHandshake aHandshake) { }
			@Override public void onMessage(String aMessage) { }
			@Override public void onClose(int aCode, String aReason, boolean aRemote) { }
			@Override public void onError(Exception aError) { }
		};
		if (!lClient.connectBlocking())
			throw new IOException("No huddle channel");
		return lClient;
	}

	/**
	 * A finished picpal aId on aOwner's wall, shared there: aOwner starts it with aInvitee, sends a
	 * selfie (a plain image), aInvitee leaves and the backend builds the collage.
	 */
	public static void sharedPicpal(String aId, JSONObject aOwner, JSONObject aInvitee) throws Exception {
		WebSocketClient lOwner = socket(aOwner), lInvitee = socket(aInvitee);
		lOwner.send(new JSONObject().put("command", "starthuddle").put("huddleId", aId).put("type", "memory").put("subject", "Beach")
				.put("userIds", new JSONArray().put(aInvitee.getString("iUserId"))).toString());
		BufferedImage lSelfie = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream lImage = new ByteArrayOutputStream();
		ImageIO.write(lSelfie, "jpg", lImage);
		byte[] lFrame = new byte[512 + lImage.size()];
		Arrays.fill(lFrame, 0, 512, (byte) 'X');
		byte[] lHeader = (aId + "::sha1::{\"text\":\"Hi\"}::").getBytes(StandardCharsets.UTF_8);
		System.arraycopy(lHeader, 0, lFrame, 0, lHeader.length);
		System.arraycopy(lImage.toByteArray(), 0, lFrame, 512, lImage.size());
		Thread.sleep(200);
		lOwner.send(lFrame);
		lInvitee.send(new JSONObject().put("command", "leavehuddle").put("huddleId", aId).toString());
		Thread.sleep(300);
		post("social/share", "access_token=" + aOwner.getString("iAccessToken") + "&share_id=" + aId);
		lOwner.closeBlocking();
		lInvitee.closeBlocking();
	}
}
