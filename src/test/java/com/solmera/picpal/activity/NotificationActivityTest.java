/*
 * Tests the notification screen opened from Home's bell, with other users played by Peer objects
 * that act through the backend. One test fills the list with two friend requests plus a like and a
 * comment on a shared picpal, accepts one request and declines the other, checking each
 * relationship on the server, then deletes everything. Another snoozes two picpal invitations in
 * Home, dismisses one from the list so its starter gets a leaveinfo message, and joins the other,
 * handing the result back to Home, which then opens the camera on that picpal. A third reads the
 * days-to-go label of a picpal that locks in three days.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraModel.solmeraNotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** The notification list, from the bell. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	private BackendServer iServer;
	/**
	 * Kept so tearDown can close Home after each test.
	 */
	private ActivityController<HomeScreenActivity> iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		Harness.closeHome(iHome);
		iServer.stop();
	}

	/** Taps Home's bell and gives the notification list it opens time to load. */
	private static Activity openFromBell(Activity aHome) throws Exception {
		Harness.tap(aHome, "actionbar_bell");
		Harness.settle(100);
		// Harness.next returns the activity Home just started, here the notification list; it then
		// gets 500 ms to load.
		Activity lNotifications = Harness.next(aHome);
		Harness.settle(500);
		return lNotifications;
	}

	/** Taps the item with that id: a friend's id, or a picpal's. */
	private static void tapItem(ListView aList, String aID) {
		ListAdapter lItems = aList.getAdapter();
		for (int k = 0; k < lItems.getCount(); k++)
			if (aID.equals(((solmeraNotify) lItems.getItem(k)).getmID())) {
				aList.performItemClick(null, k, 0);
				return;
			}
		// Reached only when no item has that id.
		throw new AssertionError("no item " + aID);
	}

	@Test
	public void friendRequestsAcceptedOrDeclinedAndDeleteAll() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann"), lBob = Peer.register("Bob"),
				lCid = Peer.register("Cid"), lDan = Peer.register("Dan"), lEve = Peer.register("Eve");
		lAnn.befriend(lBob);
		// Bob and Cid finish a picpal together; Ann, Bob's friend, then shares it, so Cid's later
		// like and comment are on a post of Ann's.
		String lPicpal = lBob.connect().finishedPicpal(lCid.connect());
		lAnn.post("social/share", "share_id=" + lPicpal);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		// These four events come after Home opens, and the 1.5 s settle lets them arrive before
		// the bell is tapped.
		Harness.call("PUT", "social/addFriend", lDan.auth() + "&friend_id=" + lAnn.id);
		Harness.call("PUT", "social/addFriend", lEve.auth() + "&friend_id=" + lAnn.id);
		Harness.call("PUT", "social/like", lCid.auth() + "&share_id=" + lPicpal + "&like=1");
		lCid.post("social/comment", "share_id=" + lPicpal + "&comment=Nice");
		Harness.settle(1500);

		Activity lNotifications = openFromBell(lHome);
		ListView lList = (ListView) Harness.view(lNotifications, "notification_List");
		// Four items, one for each event above: two requests, the like and the comment.
		assertEquals(4, lList.getAdapter().getCount());

		tapItem(lList, lDan.id);
		Harness.settle(100);
		Harness.tap(lNotifications, "generic_dialog_yes");
		Harness.settle(1000);
		assertEquals("both", Harness.relation(lAnn.access, lDan.id));
		tapItem(lList, lEve.id);
		Harness.settle(100);
		Harness.tap(lNotifications, "generic_dialog_no");
		Harness.settle(1000);
		assertEquals("none", Harness.relation(lAnn.access, lEve.id));
		// From four items, the two answered friend requests have left the list, leaving two.
		assertEquals(2, lList.getAdapter().getCount());

		Harness.tap(lNotifications, "delete_all_notification");
		// Deleting all asks for confirmation first, given by this button.
		Harness.tap(lNotifications, "collage_post_ok");
		Harness.settle(500);
		assertEquals(0, lList.getAdapter().getCount());
	}

	@Test
	public void snoozedPicpalsJoinedOrDismissed() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		Peer lBob = Peer.register("Bob").connect(), lCid = Peer.register("Cid").connect();
		lAnn.befriend(lBob);
		lAnn.befriend(lCid);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		// Two fixed picpal ids, used to pick each invitation out of the list later.
		String lJoined = "0123456789abcdef0123456789abcdef", lDismissed = "fedcba9876543210fedcba9876543210";
		// With 300 seconds to the lock, the invitation's second button snoozes it into the
		// notification list.
		lBob.startPicpal(lJoined, 300, lAnn);
		Harness.shown(lHome, "invite_huddle_dismiss").performClick();
		lCid.startPicpal(lDismissed, 300, lAnn);
		Harness.shown(lHome, "invite_huddle_dismiss").performClick();
		Harness.settle(500);

		Activity lNotifications = openFromBell(lHome);
		ListView lList = (ListView) Harness.view(lNotifications, "notification_List");
		assertEquals(2, lList.getAdapter().getCount());

		tapItem(lList, lDismissed);
		Harness.tap(lNotifications, "notification_alert_dismiss");
		Harness.settle(1000);
		// Dismissing Cid's invitation sends Cid a leaveinfo message, looked for for up to five
		// seconds.
		assertNotNull(lCid.await("leaveinfo", 5000));
		assertEquals(1, lList.getAdapter().getCount());

		// Home started the notification screen for a result; its intent is taken now so the result
		// can be routed back to Home by hand.
		Intent lStarted = shadowOf(lHome).getNextStartedActivityForResult().intent;
		tapItem(lList, lJoined);
		Harness.tap(lNotifications, "notification_alert_yes");
		assertEquals(Activity.RESULT_OK, shadowOf(lNotifications).getResultCode());
		// Robolectric does not return the result by itself, so the list's result code and intent
		// are passed to Home.
		shadowOf(lHome).receiveResult(lStarted, Activity.RESULT_OK, shadowOf(lNotifications).getResultIntent());
		Harness.settle(100);
		Intent lCamera = shadowOf(lHome).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), lCamera.getComponent().getClassName());
		// Home then starts the camera for a result, carrying the joined picpal's id.
		assertEquals(lJoined, lCamera.getStringExtra(CameraActivity.SELFIE_PICPAL_ID));
	}

	/** A snoozed picpal that locks in three days shows the days it has to go. */
	@Test
	public void snoozedPicpalShowsItsDaysToGo() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		Peer lBob = Peer.register("Bob").connect();
		lAnn.befriend(lBob);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		// 3 × 86400 + 600 = 259800 seconds, three days and ten minutes; the spare minutes keep
		// over three full days left while the test runs, so the label shows 3.
		lBob.startPicpal("0123456789abcdef0123456789abcdef", 3 * 86400 + 600, lAnn);
		Harness.shown(lHome, "invite_huddle_dismiss").performClick();
		Harness.settle(500);

		Activity lNotifications = openFromBell(lHome);
		ListView lList = (ListView) Harness.view(lNotifications, "notification_List");
		assertEquals(1, lList.getAdapter().getCount());
		// Reading the first child needs the list already laid out, which the settle in
		// openFromBell allows.
		assertEquals("3days to go", ((TextView) lList.getChildAt(0).findViewById(R.id.current_time)).getText().toString());
	}
}
