/*
 * Checks the rate-app prompt end to end against a local backend. Ann signs into the app and Bob
 * connects as a peer who invites her to a picpal. The stored count of finished picpals is seeded
 * at 2, so finishing this one makes it the third. Each test starts from Harness.resetStatics and a
 * fresh backend, and tearDown closes Home before stopping the server.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** The rate-the-app prompt once the user's third picpal is done. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	private BackendServer iServer;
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

	@Test
	public void promptAfterTheThirdPicpalOpensTheStore() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann"), lBob = Peer.register("Bob").connect();
		lAnn.befriend(lBob);
		// Two picpals done before this one.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit().putInt("DonePicpalCount", 2).commit();
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		lBob.startPicpal("0123456789abcdef0123456789abcdef", 300, lAnn);

		Harness.shown(lHome, "invite_huddle_join").performClick();
		Harness.settle(200);
		Harness.answerCamera(lHome, "Third!");
		// Waits up to 5000 ms for the dialog's yes button to exist, and the test fails if it never
		// appears.
		assertTrue(Harness.settleUntil(() -> Harness.view(lHome, "generic_dialog_yes") != null, 5000));
		Harness.tap(lHome, "generic_dialog_yes");
		// The yes button must start a view intent whose data string is the app's store page URI.
		assertEquals("market://details?id=com.solmera.picpal", shadowOf(lHome).getNextStartedActivity().getDataString());
	}
}
