/*
 * Checks two HuddleEngine behaviours against a local backend: the periodic shares sync and
 * rejecting an invitation. The first test takes the engine's timer by reflection, stops it and
 * drives its callback by hand so ticks are counted exactly. The second sends a starthuddle from
 * Bob's socket, then a HuddleReject local broadcast, and reads the huddle's state back from the
 * backend.
 */
package com.solmera.picpal.solmeraEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import backend.BackendServer;

/** The shares sync that HuddleEngine's 10 s timer runs about once a minute. */
@RunWith(RobolectricTestRunner.class)
public class HuddleEngineTest {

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

	@Test
	public void theFifthTickSyncsTheSharesOnTheWall() throws Exception {
		Harness.signInFacebook("fb1", "Ann");
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		JSONObject lCy = Harness.registerFacebook("fb3", "Cy");
		// Bob befriends Ann with mode=auto and shares p2 with Cy, so p2 exists at the backend but
		// not yet in the app's model.
		Harness.post("social/addFriend", "access_token=" + lBob.getString("iAccessToken") + "&friend_id=fb1&mode=auto");
		Harness.sharedPicpal("p2", lBob, lCy);

		Harness.startSocketService();
		Harness.settle(500);
		HuddleEngine lEngine = HuddleEngine.getInstance(RuntimeEnvironment.getApplication());
		Field lField = HuddleEngine.class.getDeclaredField("iTimer");
		lField.setAccessible(true);
		solmeraTimer lTimer = (solmeraTimer) lField.get(lEngine);
		// Stopping the timer keeps real ticks from changing iCount while the test drives it.
		lTimer.stop();
		Field lTicks = lTimer.getClass().getDeclaredField("iCount");
		lTicks.setAccessible(true);
		// Ticks are driven until iCount reaches 4 and none may bring p2 in; the next call, the
		// fifth, must sync it.
		while (lTicks.getInt(lTimer) < 4)
			lTimer.onTimerCallback();
		Harness.settle(500);
		assertNull(solmeraPicpal.getMediaByMediaID("p2"));
		lTimer.onTimerCallback();
		Harness.settle(1000);
		assertNotNull(solmeraPicpal.getMediaByMediaID("p2"));
	}

	@Test
	public void aRejectedInvitationIsLeftAtTheBackend() throws Exception {
		Harness.signInFacebook("fb1", "Ann");
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		WebSocketClient lBobSocket = Harness.socket(lBob);
		// Bob starts huddle p1 with Ann before her socket service starts, so the invitation
		// already exists when her service connects.
		lBobSocket.send(new JSONObject().put("command", "starthuddle").put("huddleId", "p1").put("type", "memory")
				.put("subject", "Beach").put("userIds", new JSONArray().put("fb1")).toString());
		Harness.startSocketService();
		Harness.settle(1500);
		assertNotNull(solmeraPicpal.getMediaByMediaID("p1"));

		// The reject carries only the huddle id; afterwards the backend must list fb1 among
		// alreadyLeftMembers and the model must drop p1.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("HuddleReject").putExtra("HuddleID", "p1"));
		Harness.settle(1000);
		JSONObject lState = new JSONObject(Harness.get("huddle/data/p1?access_token=" + lBob.getString("iAccessToken"))).getJSONObject("iResponse");
		assertEquals("fb1", lState.getJSONArray("alreadyLeftMembers").getJSONObject(0).getString("iUserID"));
		assertNull(solmeraPicpal.getMediaByMediaID("p1"));
		// Bob's socket is closed here since tearDown only stops the server.
		lBobSocket.close();
	}
}
