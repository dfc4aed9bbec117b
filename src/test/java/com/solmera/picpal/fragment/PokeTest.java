/*
 * Checks a waiting member's slot and the poke state of a picpal in progress on the home screen,
 * under Robolectric with a local backend. setUp only resets statics and starts the server; each
 * test registers its own peers, opens Home, and has Bob start a picpal with Ann and others. The
 * first test reads the views in the third user slot; the second feeds poke notifications straight
 * to the activity's service and reads the stored poke info from the model.
 */
package com.solmera.picpal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** Poking a friend who has not answered, which the app turns off. */
@RunWith(RobolectricTestRunner.class)
public class PokeTest {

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
	public void aFriendWhoHasNotAnsweredCannotBePoked() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		Peer lBob = Peer.register("Bob").connect(), lCid = Peer.register("Cid").connect();
		lAnn.befriend(lBob);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		String lPicpal = "0123456789abcdef0123456789abcdef";
		// Bob starts the picpal with Ann and Cid and sends his own selfie; Cid joins only after
		// the starthuddle message reaches him, so his slot exists but holds no selfie.
		lBob.startPicpal(lPicpal, 300, lAnn, lCid);
		lBob.sendSelfie(lPicpal, "hi");
		lCid.await("starthuddle", 10000);
		lCid.send("joinhuddle", lPicpal);
		// Dismissing the invitation overlay exposes the picpal's member slots.
		Harness.shown(lHome, "invite_huddle_dismiss").performClick();

		// Cid joined but sent nothing: his slot waits for him; with poke off its button is neither
		// shown, named nor wired.
		View lWaiting = Harness.shown(lHome, "user_status_three");
		// The third slot is Cid's, and its text confirms the waiting state before the poke button
		// is checked.
		assertEquals("Waiting for Cid ..", ((TextView) lWaiting.findViewById(R.id.status_text)).getText().toString());
		Button lPoke = (Button) lWaiting.findViewById(R.id.poke_button);
		assertEquals(View.GONE, lPoke.getVisibility());
		assertFalse(lPoke.getText().toString().contains("Cid"));
		assertFalse(lPoke.hasOnClickListeners());
	}

	/** Pokes for two members of one picpal, pushed on the socket, are both kept. */
	@Test
	public void pokesForTwoMembersAreBothKept() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		// Cid and Dan are registered but never connected, so only Bob is online.
		Peer lBob = Peer.register("Bob").connect(), lCid = Peer.register("Cid"), lDan = Peer.register("Dan");
		lAnn.befriend(lBob);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		String lPicpal = "0123456789abcdef0123456789abcdef";
		lBob.startPicpal(lPicpal, 300, lAnn, lCid, lDan);
		Harness.shown(lHome, "invite_huddle_dismiss").performClick();
		Harness.settle(500);

		// Each message carries the same shareid and a different poked id, and System.nanoTime
		// gives each its own timestamp; the second must not replace the first in the stored poke
		// info.
		for (Peer lPoked : new Peer[]{lCid, lDan})
			lHome.mService.handleSocialNotification(new JSONObject().put("command", "socialnotification").put("category", "POKE_CATEGORY")
					.put("message", "Bob poked a friend").put("timestamp", System.nanoTime()).put("shareid", lPicpal).put("poked", lPoked.id)
					.put("userid", lBob.id).put("username", "Bob").put("count", "1").toString());
		Harness.settle(500);
		String lPokes = solmeraPicpal.getMediaByMediaID(lPicpal).getiPokeInfo();
		// A substring check, so it holds for any stored format that contains both ids.
		assertTrue(lPokes.contains(lCid.id) && lPokes.contains(lDan.id));
	}
}
