/*
 * Checks that connectivity coming back reconnects the socket and fetches a friend request missed
 * while offline. setOnline sets the active network in Robolectric's ConnectivityManager shadow,
 * and lastConnected reads LastTimeConnected from the HuddleConfig preferences, giving 0 when it is
 * unset.
 */
package com.solmera.picpal.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendServer;

/** Connectivity back, as the system tells the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeBroadcastReceiverTest {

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

	private static void setOnline(boolean aOnline) {
		ConnectivityManager lManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network info, marked available either way, whose detailed state and state are
		// both connected or both disconnected.
		shadowOf(lManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(aOnline ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, aOnline ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static long lastConnected() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("HuddleConfig", 0).getLong("LastTimeConnected", 0);
	}

	@Test
	public void connectivityBackReconnectsAndFetchesMissedNotifications() throws Exception {
		Harness.signInFacebook("fb1", "Ann");
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		Harness.startSocketService();
		Harness.settle(1500);

		setOnline(false);
		// Going offline and dropping server connections means Bob's request is made while the app
		// has no socket, so no contact exists yet for fb2.
		iServer.dropConnections();
		Harness.post("social/addFriend", "access_token=" + lBob.getString("iAccessToken") + "&friend_id=fb1");
		Harness.settle(2000);
		// This reading taken offline is the baseline that must change once the app reconnects.
		long lLastConnected = lastConnected();
		assertEquals(null, solmeraFacebookContact.getFBContact("fb2"));

		setOnline(true);
		// After this connectivity broadcast the timestamp must change, and the missed request must
		// appear as a pending contact with its notification.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.settle(1500);
		assertNotEquals(lLastConnected, lastConnected());
		assertEquals("pending", solmeraFacebookContact.getFBContact("fb2").getUserStatus());
		assertEquals("Bob wants to be your friend", Harness.notificationText());
	}
}
