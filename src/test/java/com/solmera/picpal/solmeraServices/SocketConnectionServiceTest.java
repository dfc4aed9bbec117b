/*
 * Checks SocketConnectionService against a local backend. The first test has Bob start a huddle
 * over his own socket before the service runs; on connecting, the service stores the accept period
 * and the picpal and shows the invitation. The backend then drops its connections, and a friend
 * request reaches the service after it reconnects. A StopSocketService broadcast stops the
 * service, and LastTimeConnected then stays the same. A refused token stops the service without
 * another connect, and two snoozed invitations whose lock time has passed are both marked missed
 * when the service starts.
 */
package com.solmera.picpal.solmeraServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;

/** The huddle channel as SocketConnectionService holds it. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionServiceTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		iServer = Harness.startBackend();
		Harness.resetStatics();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	/** Written at every open of the connection. */
	static long lastConnected() {
		// Returns 0 if no connection was ever opened; two reads with a wait between them show
		// whether a new connection was opened in that time.
		return RuntimeEnvironment.getApplication().getSharedPreferences("HuddleConfig", 0).getLong("LastTimeConnected", 0);
	}

	@Test
	public void connectsSortsPicpalsHandsOnPushesReconnectsAndStops() throws Exception {
		Harness.signInFacebook("fb1", "Ann");
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		WebSocketClient lBobSocket = Harness.socket(lBob);
		// Bob's own socket sends a starthuddle command with the huddle id, type, subject and
		// invited user ids.
		lBobSocket.send(new JSONObject().put("command", "starthuddle").put("huddleId", "p1").put("type", "memory")
				.put("subject", "Beach").put("userIds", new JSONArray().put("fb1")).toString());
		// Gives the backend time to record the invitation before the service connects.
		Thread.sleep(300);

		ServiceController<SocketConnectionService> lController = Harness.startSocketService();
		Harness.settle(2000);
		// The default of 0 makes the check fail unless the service stored the value.
		assertEquals(300, RuntimeEnvironment.getApplication().getSharedPreferences("HuddleConfig", 0).getInt("realtimeInviteAcceptPeriod", 0));
		assertNotNull(solmeraPicpal.getMediaByMediaID("p1"));
		assertEquals("Bob invited you to a picpal: Beach", Harness.notificationText());

		// The friend request is sent only after a wait, so it reaches the service only over a new
		// connection.
		iServer.dropConnections();
		Harness.settle(2000);
		// Without mode=auto the request stays pending, and the contact is stored as pending.
		Harness.post("social/addFriend", "access_token=" + lBob.getString("iAccessToken") + "&friend_id=fb1");
		Harness.settle(1000);
		assertEquals("pending", solmeraFacebookContact.getFBContact("fb2").getUserStatus());
		assertEquals("Bob wants to be your friend", Harness.notificationText());

		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("StopSocketService"));
		Harness.settle(200);
		// Read after the stop has run; an unchanged value after a further two seconds shows there
		// was no new connection.
		long lLastConnected = lastConnected();
		Harness.settle(2000);
		// isStoppedBySelf shows the service ended itself by calling stopSelf.
		assertTrue(shadowOf(lController.get()).isStoppedBySelf());
		assertFalse(lController.get().getSocketConnectionStatus());
		assertEquals(lLastConnected, lastConnected());
		lBobSocket.close();
	}

	@Test
	public void aRefusedTokenStopsTheServiceWithoutReconnecting() throws Exception {
		Harness.signInFacebook("fb1", "Ann");
		// The backend refuses this token when the service connects.
		solmeraProfile.getCurrentProfile(RuntimeEnvironment.getApplication()).setAccessToken("stale");
		ServiceController<SocketConnectionService> lController = Harness.startSocketService();
		Harness.settle(1000);
		long lLastConnected = lastConnected();
		Harness.settle(2500);
		assertTrue(shadowOf(lController.get()).isStoppedBySelf());
		assertEquals(lLastConnected, lastConnected());
	}

	/** Two snoozed invitations whose lock has passed are both marked missed when the service starts again. */
	@Test
	public void snoozedInvitationsPastTheirLockAreAllMissed() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		Peer lBob = Peer.register("Bob").connect(), lCid = Peer.register("Cid").connect();
		lAnn.befriend(lBob);
		lAnn.befriend(lCid);
		ActivityController<HomeScreenActivity> lHome = Harness.openHome();
		String lFirst = "0123456789abcdef0123456789abcdef", lSecond = "fedcba9876543210fedcba9876543210";
		lBob.startPicpal(lFirst, 300, lAnn);
		// Dismissing the invitation leaves it stored as a snoozed notification rather than
		// answered.
		Harness.shown(lHome.get(), "invite_huddle_dismiss").performClick();
		lCid.startPicpal(lSecond, 300, lAnn);
		Harness.shown(lHome.get(), "invite_huddle_dismiss").performClick();
		Harness.settle(500);
		Harness.closeHome(lHome);

		// Ann comes back after both locks have passed.
		for (String lID : new String[]{lFirst, lSecond}) {
			solmeraNotify lInvitation = solmeraNotify.getNotificationByID(lID);
			// The lock epoch is in seconds; setting it one second before now puts the lock in the
			// past.
			lInvitation.setmRoomLockEpoch(System.currentTimeMillis() / 1000 - 1);
			lInvitation.save();
		}
		// The checks follow the start with no wait, so both invitations are marked missed during
		// the start itself.
		SocketConnectionService lService = Harness.startSocketService().get();
		assertEquals(solmeraNotify.MISSED, solmeraNotify.getNotificationByID(lFirst).getmNotificationStatus());
		assertEquals(solmeraNotify.MISSED, solmeraNotify.getNotificationByID(lSecond).getmNotificationStatus());

		lService.stopAllProcess();
		// The reminder timers outlive the test otherwise.
		solmeraPicpalEngine.getInstance(RuntimeEnvironment.getApplication()).cancelReminder(lFirst);
		solmeraPicpalEngine.getInstance(RuntimeEnvironment.getApplication()).cancelReminder(lSecond);
		lBob.close();
		lCid.close();
	}
}
