/*
 * Tests the cards at the head of Home's feed: pending friend requests, the SMS invite card shown
 * once none are left, and friend suggestions. Each test first registers peers and sets up their
 * relations on the backend. openHome then signs Ann in, runs the contacts service for one round
 * and opens Home, so the cards show what that round fetched. Results are checked on the backend
 * through Harness.relation and through Ann's suggestion list.
 */
package com.solmera.picpal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.activity.MyFriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import backend.BackendServer;

/** The friends card at the head of the feed, its suggestions and its invitations. */
@RunWith(RobolectricTestRunner.class)
public class FeedCardsTest {

	private BackendServer iServer;
	private ActivityController<HomeScreenActivity> iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() throws Exception {
		// Home is closed first, while the server still answers.
		Harness.closeHome(iHome);
		iServer.stop();
	}

	/**
	 * Signs in aUser, lets the contacts service, which Home starts, have its first round, and opens
	 * Home; when aJustSynced, friends were synced a moment ago, so that round only asks for
	 * suggestions.
	 */
	private HomeScreenActivity openHome(Peer aUser, boolean aJustSynced) {
		aUser.signInApp(RuntimeEnvironment.getApplication(), "Ann");
		// The time is committed before the service runs, so its first round already sees it.
		if (aJustSynced)
			RuntimeEnvironment.getApplication().getSharedPreferences("HuddleConfig", 0).edit()
					.putLong("lastContactSyncPeriod", System.currentTimeMillis()).commit();
		// Runs the contacts service with a null intent, then waits 2000 ms for its first round to
		// finish.
		Harness.contactService(null);
		Harness.settle(2000);
		iHome = Harness.openHome();
		return iHome.get();
	}

	@Test
	public void friendRequestsAcceptedOrSkippedThenTheInviteCard() throws Exception {
		Peer lAnn = Peer.register("Ann"), lDan = Peer.register("Dan"), lEve = Peer.register("Eve");
		Harness.call("PUT", "social/addFriend", lDan.auth() + "&friend_id=" + lAnn.id);
		// Dan and Eve each send Ann a request, so she has two to answer, Dan's first.
		Harness.call("PUT", "social/addFriend", lEve.auth() + "&friend_id=" + lAnn.id);
		HomeScreenActivity lHome = openHome(lAnn, false);

		Harness.shown(lHome, "friends_view_all").performClick();
		Intent lAll = shadowOf(lHome).getNextStartedActivity();
		assertEquals(MyFriendsActivity.class.getName(), lAll.getComponent().getClassName());
		// The view-all link opens the friends list with UserStatus set to pending.
		assertEquals("pending", lAll.getStringExtra("UserStatus"));

		assertEquals("Accept Dan?", ((TextView) Harness.view(lHome, "gallery_friend_name")).getText().toString());
		Harness.tap(lHome, "gallery_friend_request_yes");
		Harness.settle(1000);
		assertEquals("both", Harness.relation(lAnn.access, lDan.id));
		// Skipping Eve's request leaves it pending on the backend.
		Harness.tap(lHome, "gallery_friend_request_no");
		Harness.settle(500);
		assertEquals("pending", Harness.relation(lAnn.access, lEve.id));

		// No one left to answer: the card invites by SMS, with the link Branch makes.
		Harness.shown(lHome, "gallery_invite_message").performClick();
		// The SMS intent is started only after the link is ready, so the test waits up to 5000 ms
		// instead of reading it at once.
		assertTrue(Harness.settleUntil(() -> shadowOf(lHome).peekNextStartedActivity() != null, 5000));
		Intent lSms = shadowOf(lHome).getNextStartedActivity();
		assertEquals("sms:", lSms.getDataString());
		assertTrue(lSms.getStringExtra("sms_body").contains("http"));
	}

	@Test
	public void suggestionsAnsweredYesOrNo() throws Exception {
		Peer lAnn = Peer.register("Ann"), lBob = Peer.register("Bob"), lFay = Peer.register("Fay"), lGus = Peer.register("Gus"), lHal = Peer.register("Hal");
		// Ann's friend Bob has three other friends, Fay, Gus and Hal, and Fay is expected as the
		// first suggestion.
		lAnn.befriend(lBob);
		lBob.befriend(lFay);
		lBob.befriend(lGus);
		lBob.befriend(lHal);
		HomeScreenActivity lHome = openHome(lAnn, true);

		assertEquals("Fay", ((TextView) Harness.shown(lHome, "contact_name_one")).getText().toString());
		Harness.tap(lHome, "select_image_container_one");
		Harness.settle(100);
		Harness.tap(lHome, "generic_dialog_yes");
		Harness.settle(1000);
		assertEquals("Gus", ((TextView) Harness.view(lHome, "contact_name_one")).getText().toString());
		Harness.tap(lHome, "select_image_container_one");
		Harness.settle(100);
		Harness.tap(lHome, "generic_dialog_no");
		Harness.settle(1000);
		// Yes invited Fay, while no removed Gus from the first suggestion page of size 4.
		assertEquals("invited", Harness.relation(lAnn.access, lFay.id));
		assertFalse(lAnn.get("contacts/suggestion/?page_size=4&page_number=1").contains(lGus.id));

		// One tap on the close button closes the card, with Hal still suggested.
		assertEquals("Hal", ((TextView) Harness.view(lHome, "contact_name_one")).getText().toString());
		Harness.tap(lHome, "friend_category_close");
		Harness.settle(500);
		View lCard = Harness.view(lHome, "suggested_friends_root");
		// The card counts as closed if its view is gone or no longer shown.
		assertTrue(lCard == null || !lCard.isShown());
	}
}
