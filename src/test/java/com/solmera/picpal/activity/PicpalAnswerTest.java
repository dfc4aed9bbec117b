package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * In Home: Bob (plain socket calls) invites Ann, the app's user, who snoozes,
 * cancels or leaves, and is reminded of a snoozed picpal.
 */
@RunWith(RobolectricTestRunner.class)
public class PicpalAnswerTest {

	private static final String PICPAL = "0123456789abcdef0123456789abcdef";

	private BackendServer iServer;
	private SocketConnectionService iService;
	private Peer iMe, iBob;
	private ActivityController<HomeScreenActivity> iHomeController;
	private HomeScreenActivity iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
		iMe = Peer.register("Ann Lee").signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		iBob = Peer.register("Bob Ray").connect();
		iMe.befriend(iBob);
		iService = Harness.startSocketService().get();
		iHomeController = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		iHome = iHomeController.get();
		Harness.settle(300);
	}

	@After
	public void tearDown() throws Exception {
		// The reminder timer outlives the test otherwise.
		solmeraPicpalEngine.getInstance(iHome).cancelReminder(PICPAL);
		iHomeController.pause().stop().destroy();
		iService.stopAllProcess();
		iBob.close();
		iServer.stop();
	}

	/** Bob's invitation, locking in aSeconds, shown in Home; the label of its second button. */
	private String invite(int aSeconds) throws Exception {
		iBob.startPicpal(PICPAL, aSeconds, iMe);
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_dismiss") != null, 5000));
		return ((TextView) Harness.view(iHome, "invite_huddle_dismiss")).getText().toString();
	}

	/** With over a minute left the invitation is snoozed into the notification list. */
	@Test
	public void laterSnoozesInvitation() throws Exception {
		assertEquals("Later", invite(300));
		Harness.tap(iHome, "invite_huddle_dismiss");
		Harness.settle(300);
		assertEquals("HuddleSnooze", solmeraPicpal.getMediaByMediaID(PICPAL).getmStatus());
		assertEquals(solmeraNotify.PENDING, solmeraNotify.getNotificationByID(PICPAL).getmNotificationStatus());
	}

	/** With the sound on, an invitation whose sound cannot play closes by itself and is snoozed. */
	@Test
	public void invitationWhoseSoundFailsClosesAndIsSnoozed() throws Exception {
		invite(300);
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_dismiss") == null, 10000));
		assertEquals("HuddleSnooze", solmeraPicpal.getMediaByMediaID(PICPAL).getmStatus());
	}

	/** With under a minute left the choice is Cancel, which leaves the picpal. */
	@Test
	public void cancelLeavesPicpal() throws Exception {
		assertEquals("Cancel", invite(40));
		Harness.tap(iHome, "invite_huddle_dismiss");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(PICPAL) == null, 3000));
		assertEquals(iMe.id, iBob.await("leaveinfo", 1000).getString("source"));
	}

	/** Leave on the feed card leaves the picpal and takes it off the feed. */
	@Test
	public void feedLeaveLeavesPicpal() throws Exception {
		invite(300);
		Harness.tap(iHome, "invite_huddle_join");
		Harness.settle(300);
		// Ann's slot, after the owner's, offers the camera or leaving.
		Harness.view(iHome, "camera_layout_two").findViewById(R.id.gallery_leave_text).performClick();
		Harness.settle(100);
		Harness.tap(iHome, "generic_dialog_yes");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(PICPAL) == null, 3000));
		assertEquals(iMe.id, iBob.await("leaveinfo", 1000).getString("source"));
		assertTrue(iHome.mCollageImagesList.stream().noneMatch(p -> PICPAL.equals(p.getmID())));
	}

	/** The reminder notification opens Home on the reminder, whose choice is Cancel. */
	@Test
	public void reminderNotificationShowsReminder() throws Exception {
		invite(300);
		Harness.tap(iHome, "invite_huddle_dismiss");
		Harness.settle(300);
		solmeraPicpal lSnoozed = solmeraPicpal.getMediaByMediaID(PICPAL);
		// The intent solmeraNotifyUtils.showReminderMessage's notification opens.
		iHome.onNewIntent(new Intent(iHome, HomeScreenActivity.class).putExtra("HuddleID", PICPAL)
				.putExtra("Message", lSnoozed.getiNotificationMessage()).putExtra("RoomLockEpoc", lSnoozed.getiRoomLockEpoc()));
		Harness.settle(300);
		assertEquals("Cancel", ((TextView) Harness.view(iHome, "invite_huddle_dismiss")).getText().toString());
		assertEquals(lSnoozed.getiNotificationMessage(), ((TextView) Harness.view(iHome, "invitation_message")).getText().toString());
	}

	/** The server's reminder, a minute before the lock, brings a snoozed picpal back up; the owner gets none. */
	@Test
	public void serverRemindsSnoozedPicpal() throws Exception {
		assertEquals("Later", invite(68));
		Harness.tap(iHome, "invite_huddle_dismiss");
		Harness.settle(300);
		assertEquals("HuddleSnooze", solmeraPicpal.getMediaByMediaID(PICPAL).getmStatus());
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_dismiss") != null, 12000));
		assertEquals("Cancel", ((TextView) Harness.view(iHome, "invite_huddle_dismiss")).getText().toString());
		assertTrue(solmeraPicpal.getMediaByMediaID(PICPAL).IsReminderShown());
		assertFalse(iBob.has("huddleReminder", PICPAL));
	}

	/** The timer reminds of a snoozed picpal 30 s before the lock it is given, once. */
	@Test
	public void timerRemindsSnoozedPicpalOnce() throws Exception {
		invite(300);
		Harness.tap(iHome, "invite_huddle_dismiss");
		Harness.settle(300);
		solmeraPicpalEngine lEngine = solmeraPicpalEngine.getInstance(iHome);
		lEngine.addNewReminder(PICPAL, System.currentTimeMillis() / 1000 + 31);
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_dismiss") != null, 4000));
		ShadowDialog.getLatestDialog().dismiss();
		lEngine.addNewReminder(PICPAL, System.currentTimeMillis() / 1000 + 31);
		Harness.settle(2000);
		assertNull(Harness.view(iHome, "invite_huddle_dismiss"));
	}

	/** In the background the reminder is a notification that opens Home on the picpal. */
	@Test
	public void timerRemindsInBackgroundByNotification() throws Exception {
		invite(300);
		Harness.tap(iHome, "invite_huddle_dismiss");
		Harness.settle(300);
		iHomeController.pause();
		solmeraPicpalEngine.getInstance(iHome).addNewReminder(PICPAL, System.currentTimeMillis() / 1000 + 31);
		NotificationManager lNotifications = (NotificationManager) iHome.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Harness.settleUntil(() -> shadowOf(lNotifications).size() > 0, 4000));
		Intent lOpens = shadowOf(shadowOf(lNotifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(HomeScreenActivity.class.getName(), lOpens.getComponent().getClassName());
		assertEquals(PICPAL, lOpens.getStringExtra("HuddleID"));
		iHomeController.resume();
	}

	/**
	 * When the engine starts again (a new process), a snoozed picpal gets its reminder
	 * back, and one whose lock passed meanwhile is dropped.
	 */
	@Test
	public void engineStartRestoresReminderOrDropsExpiredSnooze() throws Exception {
		invite(300);
		Harness.tap(iHome, "invite_huddle_dismiss");
		Harness.settle(300);
		solmeraPicpal lSnoozed = solmeraPicpal.getMediaByMediaID(PICPAL);
		lSnoozed.setiRoomLockEpoc(System.currentTimeMillis() / 1000 + 31);
		lSnoozed.save();
		solmeraPicpalEngine.getInstance(iHome).cancelReminder(PICPAL);
		solmeraPicpalEngine.destroyInstance();
		solmeraPicpalEngine.getInstance(iHome);
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_dismiss") != null, 4000));

		lSnoozed = solmeraPicpal.getMediaByMediaID(PICPAL);
		lSnoozed.setiRoomLockEpoc(System.currentTimeMillis() / 1000 - 1);
		lSnoozed.save();
		solmeraPicpalEngine.destroyInstance();
		solmeraPicpalEngine.getInstance(iHome);
		assertNull(solmeraPicpal.getMediaByMediaID(PICPAL));
	}
}
