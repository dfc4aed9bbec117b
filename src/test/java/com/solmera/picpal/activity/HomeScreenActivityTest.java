/*
 * Exercises the home screen end to end against a local backend. A second account sends the
 * signed-in user a friend request straight to the server. The test waits for the notification that
 * follows, opens HomeScreenActivity with that notification's saved intent, taps a dialog button,
 * then asks the server what relation now holds. The invitation tests reach the home screen through
 * JoinActivity instead, open the side menu's first entry, pick a channel and check the started
 * intent or the toast. setUp resets state, starts the backend, registers the requester, signs the
 * receiver in and binds the socket service last.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * On the main screen: a pending friend request's dialog, opened from its
 * notification, and "Tell a friend".
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

	/**
	 * Started fresh for each test and stopped in tearDown.
	 */
	private BackendServer iServer;
	/**
	 * Requester's registration reply; its iAccessToken authenticates both the friend request and
	 * the relation query.
	 */
	private JSONObject iBob;
	/**
	 * Signed-in receiver of the request; its mUserID is the friend_id sent to the server.
	 */
	private solmeraProfile iAnn;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		iBob = Harness.register("bob@example.com", "Bob Smith");
		iAnn = Harness.signIn("ann@example.com", "Ann Lee");
		// Bound only after both accounts exist.
		Harness.bindSocketService();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void requestAcceptedFromItsNotification() throws Exception {
		Notification lNotification = requestNotification();
		// A sound is present by default; the switch test checks that it is absent once Settings
		// turns it off.
		assertNotNull(lNotification.sound);
		tap(lNotification, "generic_dialog_yes");
		// Accepting makes the relation mutual, which reads as "both" from the requester's side.
		assertEquals("both", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));
	}

	@Test
	public void requestDeclinedFromItsNotification() throws Exception {
		tap(requestNotification(), "generic_dialog_no");
		// Declining leaves no relation at all, not even the pending request.
		assertEquals("none", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));
	}

	/** Settings' sound switch, turned off, silences the notification, which still vibrates. */
	@Test
	public void soundSwitchOffSilencesTheNotification() throws Exception {
		ActivityController<SettingsActivity> lSettings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// A single click turns the switch off from its state after Harness.reset.
		lSettings.get().findViewById(R.id.toggle_button).performClick();
		// Settings is torn down completely before the request is sent.
		lSettings.pause().stop().destroy();
		Notification lNotification = requestNotification();
		assertNull(lNotification.sound);
		// DEFAULT_VIBRATE is one bit of the defaults field, so it is tested with a mask rather
		// than with equality.
		assertTrue((lNotification.defaults & Notification.DEFAULT_VIBRATE) != 0);
	}

	/**
	 * Branch can't reach its server here, so it answers with its long link and an error; the
	 * invitation goes out with that link: to the SMS screen, to WhatsApp through the chooser, and to
	 * the Facebook share, which fails without the Facebook app.
	 */
	@Test
	public void tellAFriendHandsTheInvitationOn() throws Exception {
		PackageInfo lWhatsApp = new PackageInfo();
		lWhatsApp.packageName = "com.whatsapp";
		// Registering a package named com.whatsapp makes the app see WhatsApp as installed;
		// whatsAppInviteNeedsWhatsApp leaves this out and gets the not-installed toast instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(lWhatsApp);
		Activity lHome = home();
		String lInvite = lHome.getString(R.string.invite_msg);
		tellAFriend(lHome, "invite_message_layout");
		// The SMS body is the invite text, a newline, then a link starting with http; the rest of
		// the link is not checked.
		assertTrue(shadowOf(lHome).getNextStartedActivity().getStringExtra("sms_body").startsWith(lInvite + "\nhttp"));
		tellAFriend(lHome, "invite_whatsapp_layout");
		// The WhatsApp share is wrapped in a chooser, so the real intent is read from the
		// chooser's EXTRA_INTENT.
		Intent lChosen = shadowOf(lHome).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", lChosen.getPackage());
		assertTrue(lChosen.getStringExtra(Intent.EXTRA_TEXT).startsWith(lInvite + "\nhttp"));
		tellAFriend(lHome, "invite_facebook_layout");
		// No activity starts for this channel; the failure shows only as a toast.
		assertEquals(lHome.getString(R.string.post_failed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the side menu's first entry, which shows the channels, taps aChannel, then waits up to
	 * 20 seconds for either a started activity or a toast.
	 */
	private static void tellAFriend(Activity aHome, String aChannel) {
		((ListView) Harness.view(aHome, "hamburger_menu_list")).performItemClick(null, 0, 0);
		Harness.settle(100);
		// Clears earlier toasts so the wait below reacts only to a toast raised by this tap.
		ShadowToast.reset();
		Harness.tap(aHome, aChannel);
		// peekNextStartedActivity leaves the intent queued, so the caller can still take it with
		// getNextStartedActivity.
		Harness.settleUntil(() -> shadowOf(aHome).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null, 20000);
	}

	@Test
	public void whatsAppInviteNeedsWhatsApp() throws Exception {
		Activity lHome = home();
		((ListView) Harness.view(lHome, "hamburger_menu_list")).performItemClick(null, 0, 0);
		Harness.settle(100);
		Harness.tap(lHome, "invite_whatsapp_layout");
		assertEquals(lHome.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
	}

	private static Activity home() throws Exception {
		// JoinActivity is only created, never resumed; Harness.next yields the activity it goes on
		// to, and that activity is used as the home screen.
		Activity lHome = Harness.next(Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_MAIN)).create().get());
		Harness.settle(500);
		return lHome;
	}

	/** Bob asks while the app is in the background: the notification it shows. */
	private Notification requestNotification() throws Exception {
		// Lets the app settle before the request is sent directly to the server with the
		// requester's token.
		Harness.settle(1500);
		Harness.call("PUT", "social/addFriend", "access_token=" + iBob.getString("iAccessToken") + "&friend_id=" + iAnn.getmUserID());
		NotificationManager lManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls at most 50 times, 200 ms apart (about 10 seconds), and stops as soon as any
		// notification exists; if none appears, get(0) throws and fails the test.
		for (int lWait = 0; lWait < 50 && shadowOf(lManager).getAllNotifications().isEmpty(); lWait++)
			Harness.settle(200);
		return shadowOf(lManager).getAllNotifications().get(0);
	}

	/** Opens Home from the notification, then taps the request dialog's button. */
	private void tap(Notification aNotification, String aButton) throws Exception {
		// The saved intent carries the notification's extras, so Home opens as it would from a tap
		// on the notification.
		Intent lIntent = shadowOf(aNotification.contentIntent).getSavedIntent();
		Activity lHome = Robolectric.buildActivity(HomeScreenActivity.class, lIntent).setup().get();
		Harness.settle(300);
		Harness.tap(lHome, aButton);
		// Gives the answer time to reach the server before the caller queries the relation.
		Harness.settle(1000);
	}
}
