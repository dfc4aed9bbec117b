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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.SelfieCamera;
import com.solmera.picpal.TwoFriends;
import com.solmera.picpal.adapter.FacebookContactsListAdapter;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Home and the picpal jobs that start from it, against the backend replacement: Alice uses the
 * app, her friend Bob plays his side over the socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfieCamera.class)
public class HomePicpalsTest {

	private TwoFriends friends;
	private ActivityController<HomeScreenActivity> home;

	@Before
	public void setUp() throws Exception {
		friends = new TwoFriends();
		SelfieCamera.install();
	}

	@After
	public void tearDown() throws Exception {
		if (home != null && !home.get().isDestroyed()) {
			home.pause().stop().destroy();
		}
		friends.stop();
	}

	private HomeScreenActivity openHome(Intent aIntent) {
		if (friends.service == null) {
			friends.startService();
		}
		home = Robolectric.buildActivity(HomeScreenActivity.class, aIntent).setup();
		Harness.settle(1500);
		return home.get();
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

	private static boolean hasStatus(solmeraPicpal aPicpal, String aStatus) {
		return aPicpal != null && aStatus.equals(aPicpal.getmStatus());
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
		home.pause();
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
		home.resume();
	}

	/** The friend's slot in the visible rows of the friends grid. */
	private static View friendSlot(ViewGroup aList, String aUserId) {
		for (int i = 0; i < aList.getChildCount(); i++) {
			if (aList.getChildAt(i).getTag() instanceof FacebookContactsListAdapter.ViewHolder) {
				FacebookContactsListAdapter.ViewHolder lRow = (FacebookContactsListAdapter.ViewHolder) aList.getChildAt(i).getTag();
				int[] lSlots = {R.id.select_image_container_one, R.id.select_image_container_two, R.id.select_image_container_three};
				for (int lSlot = 0; lSlot < 3; lSlot++) {
					if (aUserId.equals(lRow.iUserID[lSlot])) {
						return aList.getChildAt(i).findViewById(lSlots[lSlot]);
					}
				}
			}
		}
		return null;
	}

	// Job 13: the feed lists the finished picpal the wall sync brings and the running one the app
	// joined when the socket told it of the invitation, shows the help on the first visit only,
	// and on the next visit lists both from the database at once.
	@Test
	public void feedListsPicpalsFromSyncThenFromDatabase() throws Exception {
		TwoFriends.Peer lBob = friends.bob(), lAlice = friends.connect(TwoFriends.ALICE);
		String lDone = lBob.start("Zoo", TwoFriends.ALICE);
		assertNotNull(lAlice.await("starthuddle"));
		lBob.command("joinhuddle", lDone);
		lAlice.command("joinhuddle", lDone);
		assertNotNull(lAlice.await("joinresult"));
		lAlice.selfie(lDone, "Lion", SelfieCamera.jpeg());
		lBob.selfie(lDone, "Bear", SelfieCamera.jpeg());
		assertNotNull(lAlice.await("huddleresult"));
		String lWaiting = lBob.start("Park", TwoFriends.ALICE);
		assertNotNull(lAlice.await("starthuddle"));
		lAlice.closeBlocking();

		HomeScreenActivity lHome = openHome(new Intent());
		assertTrue(TwoFriends.until(() -> hasStatus(inFeed(lHome, lDone), solmeraPicpal.HUDDLE_STATUS_CONVO_DONE)
				&& inFeed(lHome, lWaiting) != null));
		Fragment lFeed = lHome.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
		assertTrue(TwoFriends.until(() -> lFeed.getChildFragmentManager().findFragmentByTag("fragment_gallery_help") != null));
		home.pause().stop().destroy();

		home = Robolectric.buildActivity(HomeScreenActivity.class).create();
		HomeScreenActivity lAgain = home.get();
		assertEquals(solmeraPicpal.HUDDLE_START_PICPAL_CARD, lAgain.mCollageImagesList.get(0).getmID());
		assertNotNull(inFeed(lAgain, lDone));
		assertEquals(lWaiting, lAgain.iPendingPicpalList.get(0).getmID());
		home.start().resume();
		Harness.settle(4000);
		Fragment lFeedAgain = lAgain.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
		assertNull(lFeedAgain.getChildFragmentManager().findFragmentByTag("fragment_gallery_help"));
	}

	/** Home's start button, Bob chosen among the friends, then a selfie with aCaption. */
	private void startPicpalWithBob(HomeScreenActivity aHome, String aCaption) throws Exception {
		Harness.tap(aHome, "start_huddle_button");
		Intent lChoose = shadowOf(aHome).peekNextStartedActivityForResult().intent;
		ActivityController<FacebookContactsListActivity> lChooser = Robolectric.buildActivity(FacebookContactsListActivity.class, lChoose).setup();
		Harness.settle(500);
		friendSlot((ViewGroup) Harness.view(lChooser.get(), "select_friends_list"), TwoFriends.BOB).performClick();
		Harness.tap(lChooser.get(), "select_friends_next");
		shadowOf(aHome).receiveResult(shadowOf(aHome).getNextStartedActivityForResult().intent,
				shadowOf(lChooser.get()).getResultCode(), shadowOf(lChooser.get()).getResultIntent());
		lChooser.pause().stop().destroy();
		Harness.settle(200);
		takeSelfie(aHome, aCaption);
	}

	/** Home with the friends service run, once Bob is among Alice's friends. */
	private HomeScreenActivity openHomeWithFriends() {
		HomeScreenActivity lHome = openHome(new Intent());
		friends.runFriendsService();
		assertTrue(TwoFriends.until(() -> PicpalApplication.getiFacebookContacts().stream().anyMatch(c -> TwoFriends.BOB.equals(c.getUserID()))));
		return lHome;
	}

	// Job 14: Home's start button, Bob chosen among Alice's friends, a selfie and caption: the new
	// picpal reaches the backend, which invites Bob.
	@Test
	public void startButtonStartsPicpalWithChosenFriend() throws Exception {
		HomeScreenActivity lHome = openHomeWithFriends();
		TwoFriends.Peer lBob = friends.bob();
		startPicpalWithBob(lHome, "Who is in?");

		JSONObject lInvitation = lBob.await("starthuddle");
		assertEquals(TwoFriends.ALICE, lInvitation.getJSONObject("owner").getString("mobile"));
		assertEquals(TwoFriends.BOB, lInvitation.getJSONArray("userIds").getJSONObject(0).getString("mobile"));
		assertNotNull(solmeraPicpal.getMediaByMediaID(lInvitation.getString("huddleId")));
	}

	// Started without a connection, a picpal waits as "Pending" and goes out when the socket is
	// back, unless it waited longer than the offline period (12 h), then it is dropped.
	@Test
	public void offlinePicpalWaitsPendingAndIsSentOnReconnectUnlessTooOld() throws Exception {
		HomeScreenActivity lHome = openHomeWithFriends();
		friends.backend.setReachable(false);
		assertTrue(TwoFriends.until(() -> !SocketConnectionService.mIsSocketConnected));
		startPicpalWithBob(lHome, "Old");
		solmeraPicpal lOld = solmeraPicpal.getPendingPicpals().get(0);
		startPicpalWithBob(lHome, "New");
		List<solmeraPicpal> lPending = solmeraPicpal.getPendingPicpals();
		assertEquals(2, lPending.size());
		solmeraPicpal lNew = lPending.get(lPending.get(0).getmID().equals(lOld.getmID()) ? 1 : 0);
		// Started 12 hours ago.
		lOld.setmDateReceived(System.currentTimeMillis() / 1000 - 43200);
		lOld.save();

		friends.backend.setReachable(true);
		TwoFriends.Peer lBob = friends.bob();
		JSONObject lInvitation = lBob.await("starthuddle");
		assertEquals(lNew.getmID(), lInvitation.getString("huddleId"));
		assertNull(solmeraPicpal.getMediaByMediaID(lOld.getmID()));
	}

	// Job 15: Bob's invitation reaches Alice as the join dialog while Home is in front, and as a
	// notification that opens Home with the invitation while it is not.
	@Test
	public void invitationShowsDialogInFrontAndNotificationBehind() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		friends.bob().start("Beach", TwoFriends.ALICE);
		Harness.settle(1500);
		assertEquals("Bob B invited you to a picpal: Beach", dialogText(R.id.invitation_message));
		pressBack(R.id.invitation_message);

		home.pause();
		String lSecond = friends.bob().start("Park", TwoFriends.ALICE);
		Harness.settle(1500);
		NotificationManager lManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification lNotification = shadowOf(lManager).getAllNotifications().get(0);
		assertEquals("Bob B invited you to a picpal: Park", shadowOf(lNotification).getContentText().toString());
		Intent lOpen = shadowOf(lNotification.contentIntent).getSavedIntent();
		home.stop().destroy();
		lHome = openHome(lOpen);
		assertEquals("Join Bob's Picpal collage \"Park\" with you", dialogText(R.id.generic_dialog_body));
		assertEquals(lSecond, solmeraPicpal.getMediaByMediaID(lSecond).getmID());
	}

	// The time left until the lock decides the invitation: with more than a minute the dialog
	// offers Later, with less only Cancel; the notification goes when the lock passes.
	@Test
	public void invitationFollowsTimeLeftUntilLock() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		friends.bob().start(300, "Beach", TwoFriends.ALICE);
		Harness.settle(1500);
		assertEquals("Later", dialogText(R.id.invite_huddle_dismiss));
		pressBack(R.id.invite_huddle_dismiss);
		friends.bob().start(30, "Park", TwoFriends.ALICE);
		Harness.settle(1500);
		assertEquals("Cancel", dialogText(R.id.invite_huddle_dismiss));
		pressBack(R.id.invite_huddle_dismiss);

		home.pause();
		friends.bob().start(30, "Lake", TwoFriends.ALICE);
		Harness.settle(1500);
		NotificationManager lManager = (NotificationManager) lHome.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(lManager).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, shadowOf(lManager).size());
	}

	// A selfie sent while the connection is lost is kept and sent again, at most every 10 s, once
	// the connection is back, until the backend acknowledges it.
	@Test
	public void answerSentOfflineGoesOutOnReconnect() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		TwoFriends.Peer lBob = friends.bob();
		String lId = lBob.start("Beach", TwoFriends.ALICE);
		lBob.command("joinhuddle", lId);
		Harness.settle(1500);
		inDialog(R.id.invite_huddle_join).performClick();
		Harness.settle(200);
		friends.backend.setReachable(false);
		assertTrue(TwoFriends.until(() -> !SocketConnectionService.mIsSocketConnected));
		takeSelfie(lHome, "Late");
		Harness.settle(500);
		assertFalse(solmeraPicpal.getMediaByMediaID(lId).isImageAndTextSent());

		friends.backend.setReachable(true);
		lBob = friends.connect(TwoFriends.BOB);
		assertNotNull(lBob.awaitFrame());
		assertTrue(TwoFriends.until(() -> solmeraPicpal.getMediaByMediaID(lId).isImageAndTextSent()));
	}

	// Job 16: Alice joins Bob's picpal from the dialog, sends her selfie and caption, gets Bob's,
	// and the finished picpal is in her feed.
	@Test
	public void answerSendsSelfieAndBuildsCollageInFeed() throws Exception {
		HomeScreenActivity lHome = openHome(new Intent());
		TwoFriends.Peer lBob = friends.bob();
		String lId = lBob.start("Beach", TwoFriends.ALICE);
		lBob.command("joinhuddle", lId);
		Harness.settle(1500);
		inDialog(R.id.invite_huddle_join).performClick();
		Harness.settle(200);
		takeSelfie(lHome, "Sunny day");

		JSONObject lTexts = lBob.await("huddletextinfo");
		assertEquals("Sunny day", lTexts.getJSONArray("texts").getJSONObject(0).getString("text"));
		assertNotNull(lBob.awaitFrame());
		lBob.selfie(lId, "Hi", SelfieCamera.jpeg());
		assertNotNull(lBob.await("huddleresult"));

		// The feed renders each participant's selfie with its caption.
		File lMedia = RuntimeEnvironment.getApplication().getDir("Media", 0);
		assertTrue(TwoFriends.until(() -> new File(lMedia, lId + "_" + TwoFriends.ALICE + "_withText.jpg").exists()
				&& new File(lMedia, lId + "_" + TwoFriends.BOB + "_withText.jpg").exists()));
		assertEquals(solmeraPicpal.HUDDLE_STATUS_CONVO_DONE, solmeraPicpal.getMediaByMediaID(lId).getmStatus());
		assertEquals(solmeraPicpal.HUDDLE_STATUS_CONVO_DONE, inFeed(lHome, lId).getmStatus());
	}
}
