package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.SelfieCamera;
import com.solmera.picpal.adapter.FacebookContactsListAdapter;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer;

/**
 * From Home, against the backend replacement: the feed, a new picpal, an invitation
 * and its answer. Ann uses the app; her friend Bob plays his side over plain socket calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfieCamera.class)
public class HomePicpalsTest {

	private BackendServer iServer;
	private Peer iMe, iBob;
	private ServiceController<SocketConnectionService> iService;
	private ServiceController<FacebookContactService> iFriendsService;
	private ActivityController<HomeScreenActivity> iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		SocketConnectionService.mIsSocketConnected = false;
		iServer = Harness.startBackend();
		iMe = Peer.register("Ann Lee").signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		iBob = Peer.register("Bob Ray").connect();
		iMe.befriend(iBob);
		SelfieCamera.install();
	}

	@After
	public void tearDown() throws Exception {
		if (iHome != null && !iHome.get().isDestroyed()) {
			iHome.pause().stop().destroy();
		}
		if (iFriendsService != null) {
			iFriendsService.destroy();
		}
		if (iService != null) {
			iService.get().stopAllProcess();
		}
		iMe.close();
		iBob.close();
		iServer.stop();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Home with the socket service it binds, as the launcher opens it. */
	private HomeScreenActivity openHome(Intent aIntent) {
		if (iService == null) {
			iService = Harness.startSocketService();
		}
		iHome = Robolectric.buildActivity(HomeScreenActivity.class, aIntent).setup();
		Harness.settle(1500);
		return iHome.get();
	}

	/** Home, once the friends service it starts has brought Bob among Ann's friends. */
	private HomeScreenActivity openHomeWithFriends() {
		HomeScreenActivity lHome = openHome(new Intent());
		Intent lStarted;
		do {
			lStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!lStarted.getComponent().getClassName().equals(FacebookContactService.class.getName()));
		iFriendsService = Robolectric.buildService(FacebookContactService.class, lStarted).create().startCommand(0, 1);
		assertTrue(Harness.settleUntil(() -> PicpalApplication.getiFacebookContacts().stream().anyMatch(c -> iBob.id.equals(c.getUserID())), 10000));
		return lHome;
	}

	/** The next message with aCommand that aPeer gets while the app runs (up to 10 s), or null. */
	private static JSONObject next(Peer aPeer, String aCommand) throws Exception {
		Harness.settleUntil(() -> aPeer.received.stream().anyMatch(m -> aCommand.equals(m.optString("command"))), 10000);
		return aPeer.await(aCommand, 1);
	}

	/** The feed's entry for the picpal aId, or null. */
	private static solmeraPicpal inFeed(HomeScreenActivity aHome, String aId) {
		for (solmeraPicpal lPicpal : aHome.mCollageImagesList) {
			if (aId.equals(lPicpal.getmID())) {
				return lPicpal;
			}
		}
		return null;
	}

	/** The view aId in the showing dialog that has one, or null. */
	private static View inDialog(int aId) {
		for (Dialog lDialog : ShadowDialog.getShownDialogs()) {
			if (lDialog.isShowing() && lDialog.findViewById(aId) != null) {
				return lDialog.findViewById(aId);
			}
		}
		return null;
	}

	private static String dialogText(int aId) {
		assertTrue(Harness.settleUntil(() -> inDialog(aId) != null, 5000));
		return ((TextView) inDialog(aId)).getText().toString();
	}

	/** The back key on the showing dialog that has the view aId. */
	private static void pressBack(int aId) {
		inDialog(aId).getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The camera Home started, used as the user would: shutter, caption, send; its result goes back to Home. */
	private void takeSelfie(HomeScreenActivity aHome, String aCaption) throws Exception {
		ShadowActivity.IntentForResult lStarted = shadowOf(aHome).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), lStarted.intent.getComponent().getClassName());
		iHome.pause();
		ActivityController<CameraActivity> lController = Robolectric.buildActivity(CameraActivity.class, lStarted.intent).setup();
		Activity lCamera = lController.get();
		Harness.settle(500);
		Harness.tap(lCamera, "shutter_camera_button");
		Harness.settle(1000);
		Harness.tap(lCamera, "text_alphabet_imageview");
		Harness.settle(200);
		Harness.type(lCamera, "editText", aCaption);
		Harness.settle(200);
		Harness.tap(lCamera, "send_edited_collage");
		Harness.settle(200);
		assertTrue(lCamera.isFinishing());
		lController.pause().stop().destroy();
		shadowOf(aHome).receiveResult(lStarted.intent, shadowOf(lCamera).getResultCode(), shadowOf(lCamera).getResultIntent());
		iHome.resume();
	}

	/** Home's start button, Bob chosen among the friends, then a selfie with aCaption. */
	private void startPicpalWithBob(HomeScreenActivity aHome, String aCaption) throws Exception {
		Harness.tap(aHome, "start_huddle_button");
		Intent lChoose = shadowOf(aHome).peekNextStartedActivityForResult().intent;
		ActivityController<FacebookContactsListActivity> lChooser = Robolectric.buildActivity(FacebookContactsListActivity.class, lChoose).setup();
		Harness.settle(500);
		ViewGroup lGrid = (ViewGroup) Harness.view(lChooser.get(), "select_friends_list");
		int[] lSlots = {R.id.select_image_container_one, R.id.select_image_container_two, R.id.select_image_container_three};
		for (int i = 0; i < lGrid.getChildCount(); i++) {
			if (lGrid.getChildAt(i).getTag() instanceof FacebookContactsListAdapter.ViewHolder) {
				String[] lRow = ((FacebookContactsListAdapter.ViewHolder) lGrid.getChildAt(i).getTag()).iUserID;
				for (int lSlot = 0; lSlot < 3; lSlot++) {
					if (iBob.id.equals(lRow[lSlot])) {
						lGrid.getChildAt(i).findViewById(lSlots[lSlot]).performClick();
					}
				}
			}
		}
		Harness.tap(lChooser.get(), "select_friends_next");
		shadowOf(aHome).receiveResult(shadowOf(aHome).getNextStartedActivityForResult().intent,
				shadowOf(lChooser.get()).getResultCode(), shadowOf(lChooser.get()).getResultIntent());
		lChooser.pause().stop().destroy();
		Harness.settle(200);
		takeSelfie(aHome, aCaption);
	}

	// The feed lists the finished picpal the wall sync brings and the running one the app
	// joins as the socket brings its invitation, shows the help on the first visit only, and on
	// the next visit lists both from the database at once.
	@Test
	public void feedListsPicpalsFromSyncThenFromDatabase() throws Exception {
		String lDone = newId(), lWaiting = newId();
		iMe.connect();
		iBob.startPicpal(lDone, 300, iMe);
		assertNotNull(iMe.await("starthuddle", 5000));
		iMe.send("joinhuddle", lDone);
		assertNotNull(iMe.await("joinresult", 5000));
		iMe.sendSelfie(lDone, "Lion");
		iBob.sendSelfie(lDone, "Bear");
		assertNotNull(iMe.await("huddleresult", 5000));
		iMe.close();

		HomeScreenActivity lHome = openHome(new Intent());
		iBob.startPicpal(lWaiting, 300, iMe);
		assertTrue(Harness.settleUntil(() -> inFeed(lHome, lDone) != null && inFeed(lHome, lWaiting) != null
				&& solmeraPicpal.HUDDLE_STATUS_CONVO_DONE.equals(inFeed(lHome, lDone).getmStatus()), 10000));
		Fragment lFeed = lHome.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
		assertTrue(Harness.settleUntil(() -> lFeed.getChildFragmentManager().findFragmentByTag("fragment_gallery_help") != null, 5000));
		iHome.pause().stop().destroy();

		iHome = Robolectric.buildActivity(HomeScreenActivity.class).create();
		HomeScreenActivity lAgain = iHome.get();
		assertEquals(solmeraPicpal.HUDDLE_START_PICPAL_CARD, lAgain.mCollageImagesList.get(0).getmID());
		assertNotNull(inFeed(lAgain, lDone));
		assertEquals(lWaiting, lAgain.iPendingPicpalList.get(0).getmID());
		iHome.start().resume();
		Harness.settle(4000);
		Fragment lFeedAgain = lAgain.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
		assertNull(lFeedAgain.getChildFragmentManager().findFragmentByTag("fragment_gallery_help"));
	}

	// Home recreated, as on a rotation, lists the feed's picpals from the database at once.
	@Test
	public void recreatedHomeListsPicpalsFromDatabase() throws Exception {
		iMe.connect();
		String lDone = iBob.finishedPicpal(iMe);
		iMe.close();
		HomeScreenActivity lHome = openHome(new Intent());
		assertTrue(Harness.settleUntil(() -> inFeed(lHome, lDone) != null, 10000));

		iHome.recreate();
		assertNotNull(inFeed(iHome.get(), lDone));
	}

	// Home's start button, Bob chosen among Ann's friends, a selfie and caption: the new
	// picpal reaches the backend, which invites Bob. Bob joins before Ann's app has: the title
	// still names the owner first.
	@Test
	public void startButtonStartsPicpalWithChosenFriend() throws Exception {
		HomeScreenActivity lHome = openHomeWithFriends();
		startPicpalWithBob(lHome, "Who is in?");

		JSONObject lInvitation = iBob.await("starthuddle", 10000);
		assertEquals(iMe.id, lInvitation.getJSONObject("owner").getString("mobile"));
		assertEquals(iBob.id, lInvitation.getJSONArray("userIds").getJSONObject(0).getString("mobile"));
		String lId = lInvitation.getString("huddleId");
		iBob.send("joinhuddle", lId);
		assertNotNull(iBob.await("joinresult", 5000));
		// Ann's selfie goes out once her app has the joined members.
		assertTrue(Harness.settleUntil(() -> !iBob.frames.isEmpty(), 10000));
		assertEquals("You, Bob", solmeraPicpal.getMediaByMediaID(lId).getmDescription());
	}

	// Started without a connection, a picpal waits as "Pending" and goes out when the socket is
	// back, unless it waited longer than the offline period (12 h), then it is dropped.
	@Test
	public void offlinePicpalWaitsPendingAndIsSentOnReconnectUnlessTooOld() throws Exception {
		HomeScreenActivity lHome = openHomeWithFriends();
		iServer.setReachable(false);
		iServer.dropConnections();
		assertTrue(Harness.settleUntil(() -> !SocketConnectionService.mIsSocketConnected, 5000));
		startPicpalWithBob(lHome, "Old");
		solmeraPicpal lOld = solmeraPicpal.getPendingPicpals().get(0);
		startPicpalWithBob(lHome, "New");
		List<solmeraPicpal> lPending = solmeraPicpal.getPendingPicpals();
		assertEquals(2, lPending.size());
		solmeraPicpal lNew = lPending.get(lPending.get(0).getmID().equals(lOld.getmID()) ? 1 : 0);
		// Started 12 hours ago.
		lOld.setmDateReceived(System.currentTimeMillis() / 1000 - 43200);
		lOld.save();

		iServer.setReachable(true);
		iBob.connect();
		assertEquals(lNew.getmID(), next(iBob, "starthuddle").getString("huddleId"));
		assertNull(solmeraPicpal.getMediaByMediaID(lOld.getmID()));
	}

	// Bob's invitation reaches Ann as the join dialog while Home is in front, and as a
	// notification that opens Home with the invitation while it is not.
	@Test
	public void invitationShowsDialogInFrontAndNotificationBehind() throws Exception {
		openHome(new Intent());
		iBob.startPicpal(newId(), 300, iMe);
		assertEquals("Bob Ray invited you to a picpal: beach", dialogText(R.id.invitation_message));
		pressBack(R.id.invitation_message);

		iHome.pause();
		String lSecond = newId();
		iBob.startPicpal(lSecond, 300, iMe);
		NotificationManager lManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Harness.settleUntil(() -> shadowOf(lManager).size() > 0, 5000));
		Notification lNotification = shadowOf(lManager).getAllNotifications().get(0);
		assertEquals("Bob Ray invited you to a picpal: beach", shadowOf(lNotification).getContentText().toString());
		Intent lOpen = shadowOf(lNotification.contentIntent).getSavedIntent();
		iHome.stop().destroy();
		openHome(lOpen);
		assertEquals("Join Bob's Picpal collage \"beach\" with you", dialogText(R.id.generic_dialog_body));
		assertNotNull(solmeraPicpal.getMediaByMediaID(lSecond));
	}

	// An invitation cancelled while the connection is lost is left at the backend once the
	// network is back, and stays off the feed meanwhile.
	@Test
	public void invitationCancelledOfflineIsLeftWhenNetworkIsBack() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		String lId = newId();
		iBob.startPicpal(lId, 30, iMe);
		assertTrue(Harness.settleUntil(() -> inDialog(R.id.invite_huddle_dismiss) != null && iBob.has("joininfo", lId), 5000));
		iServer.setReachable(false);
		iServer.dropConnections();
		assertTrue(Harness.settleUntil(() -> !SocketConnectionService.mIsSocketConnected, 5000));
		inDialog(R.id.invite_huddle_dismiss).performClick();
		Harness.settle(500);
		assertNull(inFeed(lHome, lId));
		iHome.pause().stop().destroy();
		assertNull(inFeed(openHome(new Intent()), lId));

		iServer.setReachable(true);
		iBob.connect();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Harness.settleUntil(() -> iBob.has("leaveinfo", lId), 15000));
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(lId) == null, 5000));
	}

	// The invitation's notification goes when the picpal locks.
	@Test
	public void invitationNotificationGoesAtTheLock() throws Exception {
		openHome(new Intent());
		iHome.pause();
		iBob.startPicpal(newId(), 30, iMe);
		NotificationManager lManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Harness.settleUntil(() -> shadowOf(lManager).size() == 1, 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, shadowOf(lManager).size());
	}

	// Ann joins Bob's picpal from the dialog, sends her selfie and caption, gets Bob's,
	// and the finished picpal is in her feed.
	@Test
	public void answerSendsSelfieAndBuildsCollageInFeed() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		String lId = newId();
		iBob.startPicpal(lId, 300, iMe);
		assertTrue(Harness.settleUntil(() -> inDialog(R.id.invite_huddle_join) != null, 5000));
		inDialog(R.id.invite_huddle_join).performClick();
		Harness.settle(200);
		takeSelfie(lHome, "Sunny day");

		assertEquals("Sunny day", next(iBob, "huddletextinfo").getJSONArray("texts").getJSONObject(0).getString("text"));
		assertTrue(Harness.settleUntil(() -> !iBob.frames.isEmpty(), 5000));
		iBob.sendSelfie(lId, "Hi");
		// The feed may release its previews (as it does once a collage is drawn) while Bob's selfie
		// is still being drawn with its caption.
		Field lTargets = Picasso.class.getDeclaredField("targetToAction");
		lTargets.setAccessible(true);
		Map<?, ?> lDrawing = (Map<?, ?>) lTargets.get(solmeraPicasso.with(lHome));
		View[] lBobs = new View[1];
		assertTrue(Harness.settleUntil(() -> (lBobs[0] = (View) lDrawing.keySet().stream().filter(v -> ((View) v).getTag() instanceof GalleryImageAdapter.PreviewImageDetails
				&& iBob.id.equals(((GalleryImageAdapter.PreviewImageDetails) ((View) v).getTag()).iUserID)).findFirst().orElse(null)) != null, 5000));
		View lRow = lBobs[0];
		while (!(lRow.getTag() instanceof GalleryImageAdapter.ViewHolder))
			lRow = (View) lRow.getParent();
		((GalleryImageAdapter) ((ListView) lRow.getParent()).getAdapter()).releaseCacheForPreviews((GalleryImageAdapter.ViewHolder) lRow.getTag());
		assertNotNull(next(iBob, "huddleresult"));

		// The feed renders each participant's selfie with its caption.
		File lMedia = RuntimeEnvironment.getApplication().getDir("Media", 0);
		assertTrue(Harness.settleUntil(() -> new File(lMedia, lId + "_" + iMe.id + "_withText.jpg").exists()
				&& new File(lMedia, lId + "_" + iBob.id + "_withText.jpg").exists(), 10000));
		assertEquals(solmeraPicpal.HUDDLE_STATUS_CONVO_DONE, solmeraPicpal.getMediaByMediaID(lId).getmStatus());
		assertEquals(solmeraPicpal.HUDDLE_STATUS_CONVO_DONE, inFeed(lHome, lId).getmStatus());
	}

	// A selfie sent while the connection is lost is kept and sent again, at most every 10 s, once
	// the connection is back, until the backend acknowledges it.
	@Test
	public void answerSentOfflineGoesOutOnReconnect() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		String lId = newId();
		iBob.startPicpal(lId, 300, iMe);
		assertTrue(Harness.settleUntil(() -> inDialog(R.id.invite_huddle_join) != null, 5000));
		inDialog(R.id.invite_huddle_join).performClick();
		Harness.settle(200);
		iServer.setReachable(false);
		iServer.dropConnections();
		assertTrue(Harness.settleUntil(() -> !SocketConnectionService.mIsSocketConnected, 5000));
		takeSelfie(lHome, "Late");
		Harness.settle(500);
		assertFalse(solmeraPicpal.getMediaByMediaID(lId).isImageAndTextSent());

		iServer.setReachable(true);
		iBob.connect();
		assertTrue(Harness.settleUntil(() -> !iBob.frames.isEmpty(), 25000));
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(lId).isImageAndTextSent(), 5000));
	}

	// A picpal whose collage download gave up is stored as failed, and the feed leaves it out.
	@Test
	public void failedPicpalIsLeftOffTheFeed() throws Exception {
		String lId = newId();
		solmeraPicpal lPicpal = new solmeraPicpal();
		lPicpal.setmID(lId);
		lPicpal.setPicpalCollageType(solmeraPicpal.PICPAL_COLLAGE_TYPE_MEMORY);
		lPicpal.setmStatus(solmeraPicpal.HUDDLE_STATUS_ERROR);
		lPicpal.setmPath("");
		lPicpal.save();
		assertNull(inFeed(openHome(new Intent()), lId));
	}
}
