/*
 * Checks GCM push handling under Robolectric with a local backend: a push is broadcast to the
 * app's receiver, the service it starts is run by hand, and results are read from the model, the
 * notification tray, local broadcasts and the backend. setUp starts the backend before resetting
 * statics, signs Ann in through Facebook and starts the socket service, so pushes arrive for a
 * registered user. All three tests go through push(); registration state lives in the UserProfile
 * preferences, which the tests read and overwrite.
 */
package com.solmera.picpal.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Manifest;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Push messages through GcmBroadcastReceiver and GcmIntentService, and the registration id. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		iServer = Harness.startBackend();
		Harness.resetStatics();
		Harness.signInFacebook("fb1", "Ann");
		Harness.startSocketService();
		Harness.settle(500);
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	/**
	 * Broadcasts a GCM message as Play services would (only apps holding the package's C2D_MESSAGE
	 * permission receive it), then runs the service the receiver started.
	 */
	static void push(String... aExtras) {
		// Extras come as key, value pairs: push("a", "1", "b", "2") puts a=1 and b=2, and an odd
		// count makes aExtras[k + 1] throw ArrayIndexOutOfBoundsException.
		Application lApp = RuntimeEnvironment.getApplication();
		Intent lMessage = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(lApp.getPackageName());
		for (int k = 0; k < aExtras.length; k += 2)
			lMessage.putExtra(aExtras[k], aExtras[k + 1]);
		// Started services are cleared first so getNextStartedService returns only what this
		// broadcast started, not one left by an earlier push.
		shadowOf(lApp).clearStartedServices();
		lApp.sendBroadcast(lMessage, Manifest.permission.C2D_MESSAGE);
		Harness.settle(100);
		Intent lStarted = shadowOf(lApp).getNextStartedService();
		// If the receiver started nothing, as when the app is not registered, no service runs and
		// the push ends here.
		if (lStarted != null) {
			// startCommand with flags 0 and start id 1 hands the message to the service as a real
			// start would, and the longer settle lets its work finish.
			Robolectric.buildService(GcmIntentService.class, lStarted).create().startCommand(0, 1);
			Harness.settle(700);
		}
	}

	@Test
	public void aPushUpdatesTheAppAndShowsItsNotificationOnceAndTheIdIsSent() throws Exception {
		push("category", "INVITE_CATEGORY", "message", "Bob wants to be your friend", "timestamp", "100",
				"newuserid", "fb2", "newusername", "Bob");
		// The invite push must create Bob's contact as pending and a Friend notification keyed by
		// his id.
		assertEquals("pending", solmeraFacebookContact.getFBContact("fb2").getUserStatus());
		assertEquals("Friend", solmeraNotify.getNotificationByID("fb2").getCategory());
		assertEquals("Bob wants to be your friend", Harness.notificationText());

		// A second push with the same timestamp 100 must leave the tray still showing Bob's
		// invite.
		push("category", "CUSTOM_CATEGORY", "message", "Sent twice", "timestamp", "100");
		assertEquals("Bob wants to be your friend", Harness.notificationText());

		// With a null callback, the engine sends the registration id; the value stored under
		// registration_id must match what the backend holds for fb1.
		solmeraPicpalEngine.getInstance(RuntimeEnvironment.getApplication()).checkAndSendGCMRegistration(null);
		Harness.settle(1000);
		String lId = RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).getString("registration_id", null);
		assertNotNull(lId);
		assertEquals(lId, iServer.gcmFor("fb1"));
	}

	@Test
	public void aPushBeforeRegistrationIsDropped() throws Exception {
		// With Registered set to false no service may start, which peek checks without taking it
		// from the queue.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit().putString("Registered", "false").commit();
		push("category", "CUSTOM_CATEGORY", "message", "Hello", "timestamp", "200");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertNull(Harness.notificationText());
	}

	@Test
	public void inFrontAPushShowsABannerInsteadOfANotification() throws Exception {
		List<Intent> lBanners = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				lBanners.add(aIntent);
			}
		}, new IntentFilter(solmeraBroadcastUtils.BROADCAST_DROP_DOWN_NOTIFICATION));
		PicpalApplication lApp = (PicpalApplication) RuntimeEnvironment.getApplication();
		// The background flag is set only for this push and restored in finally even if push
		// throws.
		lApp.setIsAppInBackground(true);
		try {
			push("category", "LIKE_CATEGORY", "message", "Bob liked a picpal", "timestamp", "300", "shareid", "p9");
		} finally {
			lApp.setIsAppInBackground(false);
		}
		// The notification is stored under the share id plus _Like, p9_Like here; exactly one
		// drop-down banner carries the message in its NotificationInfo bundle, and the tray stays
		// empty.
		assertEquals("Like", solmeraNotify.getNotificationByID("p9_Like").getCategory());
		assertEquals(1, lBanners.size());
		assertEquals("Bob liked a picpal", lBanners.get(0).getBundleExtra("NotificationInfo").getString("message"));
		assertNull(Harness.notificationText());
	}
}
