/*
 * Checks both ways a promotion page opens: from Home's promo icon and from a push notification.
 * The icon starts hidden; once the backend holds a promotion it shows, and tapping it opens a list
 * screen whose WebView URL is fetched directly to find the promotion's title. A push in the
 * promotion category is then broadcast to GcmBroadcastReceiver, the GcmIntentService it starts is
 * run by hand, and the intent of the notification it posts opens IndividualPromoActivity, whose
 * page must hold the promotion's text.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.gcm.GcmBroadcastReceiver;
import com.solmera.picpal.gcm.GcmIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.BackendServer;

/** The promo icon and a promotion notification open their pages. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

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

	private static String page(String aUrl) throws Exception {
		// Fetches a page straight from its URL and reads the whole body as UTF-8, since the
		// WebView only records the URL it was asked to load.
		return new String(new URL(aUrl).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void promoIconOpensTheListAndAPromotionNotificationItsPage() throws Exception {
		Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		assertEquals(View.GONE, Harness.view(lHome, "actionbar_promo").getVisibility());

		// Home asks once whether a promotion is available; that answer (none) is let in first.
		Harness.settle(1500);
		// Added only after Home's first check, so the icon can only be shown by a later check.
		iServer.addPromotion("summer", "Summer deal", "Two picpals for one");
		Harness.shown(lHome, "actionbar_promo").performClick();
		Harness.settle(100);
		Activity lList = Harness.next(lHome);
		String lListUrl = shadowOf((WebView) Harness.view(lList, "promo_view")).getLastLoadedUrl();
		assertTrue(page(lListUrl).contains("Summer deal"));

		Application lApp = RuntimeEnvironment.getApplication();
		// The push is aimed at the receiver explicitly and carries the promotion category, its id
		// and its message.
		Intent lPush = new Intent("com.google.android.c2dm.intent.RECEIVE").setComponent(new ComponentName(lApp, GcmBroadcastReceiver.class))
				.putExtra("category", "PROMOTION_CATEGORY").putExtra("promotion_id", "summer").putExtra("message", "Summer deal");
		lApp.sendBroadcast(lPush);
		Harness.settle(100);
		Intent lStarted;
		// Other services may have been started earlier; started services are taken in order until
		// the one for GcmIntentService.
		while (!(lStarted = shadowOf(lApp).getNextStartedService()).getComponent().getClassName().equals(GcmIntentService.class.getName()))
			;
		// Robolectric does not run the service by itself, so it is built from that intent and
		// handles it on this thread.
		Robolectric.buildIntentService(GcmIntentService.class, lStarted).create().handleIntent();
		List<Notification> lShown = shadowOf((NotificationManager) lApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The most recently posted notification is the promotion's; its content intent is what a
		// tap would open.
		Intent lOpen = shadowOf(lShown.get(lShown.size() - 1).contentIntent).getSavedIntent();
		Activity lPage = Robolectric.buildActivity(IndividualPromoActivity.class, lOpen).setup().get();
		String lPageUrl = shadowOf((WebView) Harness.view(lPage, "promo_view")).getLastLoadedUrl();
		assertTrue(page(lPageUrl).contains("Two picpals for one"));
	}
}
