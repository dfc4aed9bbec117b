/*
 * Tests the in-app banner shown when a comment arrives while Home is in front. Ann shares the
 * first of two finished picpals between Bob and Cid. Once Home shows the feed, Cid's comment must
 * raise the banner and store a notification keyed by the picpal ID plus _Comment (for ID abc,
 * abc_Comment). The feed is then scrolled to the other picpal. Tapping the banner must clear that
 * notification, start Home again, and bring the commented picpal to an accepted top.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.solmeraModel.solmeraNotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import backend.BackendServer;

/** The banner for a notification while the app is in front. */
@RunWith(RobolectricTestRunner.class)
public class DropdownBannerTest {

	private BackendServer iServer;
	/**
	 * tearDown closes it without a null check, so every test must open Home.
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

	@Test
	public void aCommentBannerOpensHomeAtThatPicpal() throws Exception {
		Peer lAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		Peer lBob = Peer.register("Bob").connect(), lCid = Peer.register("Cid").connect();
		lAnn.befriend(lBob);
		String lPicpal = lBob.finishedPicpal(lCid), lOther = lBob.finishedPicpal(lCid);
		lAnn.post("social/share", "share_id=" + lPicpal);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		Harness.shown(lHome, "comment_count");

		lCid.post("social/comment", "share_id=" + lPicpal + "&comment=Nice");
		assertTrue(Harness.settleUntil(() -> Harness.view(lHome, "drop_down_notification_root") != null, 3000));
		// The notification ID is the picpal ID followed by _Comment.
		assertNotNull(solmeraNotify.getNotificationByID(lPicpal + "_Comment"));
		List<Integer> lAtTop = List.of(0, lHome.getResources().getDisplayMetrics().heightPixels / 4);
		// The rows take their height once their pictures are in; the feed then scrolls away.
		assertTrue(Harness.settleUntil(() -> {
			// Scrolls again on every poll, for up to 15000 ms, until the commented picpal is off
			// screen or away from both accepted tops.
			Harness.scrollFeedTo(lHome, lOther);
			return Harness.feedRowTop(lHome, lPicpal) == null || !lAtTop.contains(Harness.feedRowTop(lHome, lPicpal));
		}, 15000));

		Harness.tap(lHome, "drop_down_notification_root");
		Harness.settle(1000);
		// Tapping the banner removes its stored notification.
		assertNull(solmeraNotify.getNotificationByID(lPicpal + "_Comment"));
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(lHome).getNextStartedActivity().getComponent().getClassName());
		// At a quarter of the screen from the top, or at the top when it heads the feed.
		assertTrue(lAtTop.contains(Harness.feedRowTop(lHome, lPicpal)));
	}
}
