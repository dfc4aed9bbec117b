/*
 * Robolectric tests of CommentListActivity with three peers on a fresh backend: Ann is signed into
 * the app, Bob is her friend, and Cid finishes picpals with Bob. The main test opens the comments
 * from a feed row's comment count for a result and adds and deletes comments. Each change is
 * checked in the list and on the server through Bob's connection. The test then returns with
 * result code 531, hands that result back to Home, and checks where Home scrolls the picpal. The
 * other tests cover server refusals after an unshare, and a comment broadcast while the screen is
 * opened by ID alone.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;

import org.json.JSONArray;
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

import java.util.List;

import backend.BackendServer;

/** The comments of a picpal, from the feed and back to it. */
@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {

	private BackendServer iServer;
	/**
	 * Null unless a test opened Home; tearDown closes it only then.
	 */
	private ActivityController<HomeScreenActivity> iHome;
	private Peer iAnn, iBob, iCid;

	/** Ann is the app's user; her friend Bob finishes picpals with Cid. */
	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
		iAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		iBob = Peer.register("Bob").connect();
		iCid = Peer.register("Cid").connect();
		// Ann befriends only Bob, so the picpals her feed shows come through him.
		iAnn.befriend(iBob);
	}

	@After
	public void tearDown() {
		if (iHome != null)
			Harness.closeHome(iHome);
		iServer.stop();
	}

	/**
	 * The server's comments for a picpal, read through Bob's connection, independent of what the
	 * app lists.
	 */
	private JSONArray comments(String aPicpalID) throws Exception {
		return new JSONObject(iBob.get("social/comment?share_id=" + aPicpalID)).getJSONObject("iResult").getJSONArray("comments");
	}

	/** Opens the comments of that picpal from its comment count in the feed, for a result. */
	private Activity openComments(String aPicpalID) throws Exception {
		// Waits for the picpal's row, then clicks comment_count in each visible child whose top
		// equals that row's top, since feed children carry no picpal ID to match on.
		HomeScreenActivity lHome = iHome.get();
		Harness.shown(lHome, "comment_count");
		assertTrue(Harness.settleUntil(() -> Harness.feedRowTop(lHome, aPicpalID) != null, 5000));
		ListView lFeed = Harness.find(Harness.view(lHome, "collage_images_list_refresh"), ListView.class);
		for (int k = 0; k < lFeed.getChildCount(); k++)
			if (lFeed.getChildAt(k).getTop() == Harness.feedRowTop(lHome, aPicpalID))
				lFeed.getChildAt(k).findViewById(R.id.comment_count).performClick();
		// Harness.next yields the activity Home started; the settle lets it load its comments.
		Activity lComments = Harness.next(lHome);
		Harness.settle(1000);
		return lComments;
	}

	@Test
	public void listAddDeleteOwnAndBackToThePicpalInTheFeed() throws Exception {
		String lPicpal = iBob.finishedPicpal(iCid);
		iCid.post("social/comment", "share_id=" + lPicpal + "&comment=Nice");
		String lOther = iBob.finishedPicpal(iCid);
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		Activity lComments = openComments(lPicpal);
		// Kept so the result can be replayed against this intent later; reading it as a for-result
		// start also confirms that Home expects a result.
		Intent lStarted = shadowOf(lHome).getNextStartedActivityForResult().intent;
		ListView lList = (ListView) Harness.view(lComments, "comments_list");
		assertEquals(1, lList.getAdapter().getCount());

		// Three spaces count as empty: a toast, and the server still holds one comment.
		Harness.type(lComments, "comment_edit_text", "   ");
		Harness.tap(lComments, "button_send");
		Harness.settle(500);
		assertEquals("please enter comment", ShadowToast.getTextOfLatestToast());
		assertEquals(1, comments(lPicpal).length());

		Harness.type(lComments, "comment_edit_text", "Lovely");
		Harness.tap(lComments, "button_send");
		Harness.settle(1000);
		// The new comment is the second on the server, after Cid's Nice, and the list grows to two
		// rows.
		assertEquals("Lovely", comments(lPicpal).getJSONObject(1).getString("comment"));
		assertEquals(2, lList.getAdapter().getCount());

		// Row 1 is Ann's own comment, so its delete button works and the server drops back to one.
		lList.getChildAt(1).findViewById(R.id.button_delete_comment).performClick();
		Harness.settle(1000);
		assertEquals(1, comments(lPicpal).length());

		// Meanwhile the feed behind shows the other picpal at its top.
		Harness.scrollFeedTo(lHome, lOther);
		// Accepted tops: 0 when the picpal heads the feed, otherwise a quarter of the screen
		// height; on an 800 px tall display that is 0 or 200.
		List<Integer> lAtTop = List.of(0, lHome.getResources().getDisplayMetrics().heightPixels / 4);
		// The picpal must start off screen or away from both accepted tops, so the final assertion
		// proves that Home moved it.
		assertTrue(Harness.feedRowTop(lHome, lPicpal) == null || !lAtTop.contains(Harness.feedRowTop(lHome, lPicpal)));

		Harness.tap(lComments, "actionbar_menu");
		Harness.settle(200);
		// The action bar button finishes with code 531; receiveResult delivers that code and its
		// intent to Home by hand.
		assertEquals(531, shadowOf(lComments).getResultCode());
		shadowOf(lHome).receiveResult(lStarted, shadowOf(lComments).getResultCode(), shadowOf(lComments).getResultIntent());
		Harness.settle(500);
		// At a quarter of the screen from the top, or at the top when it heads the feed.
		assertTrue(lAtTop.contains(Harness.feedRowTop(lHome, lPicpal)));
	}

	@Test
	public void refusedByTheServerOnceThePicpalLeftTheWall() throws Exception {
		String lPicpal = iBob.finishedPicpal(iCid);
		// Ann's own comment gives row 0 a delete button to try.
		iAnn.post("social/comment", "share_id=" + lPicpal + "&comment=Mine");
		iHome = Harness.openHome();
		Activity lComments = openComments(lPicpal);
		// Bob unshares after the screen is open, so both the add and the delete below reach a
		// server that refuses them.
		iBob.get("social/unshare?share_id=" + lPicpal);

		Harness.type(lComments, "comment_edit_text", "Too late");
		Harness.tap(lComments, "button_send");
		Harness.settle(1000);
		assertEquals("Error in Adding Comment", ShadowToast.getTextOfLatestToast());
		((ListView) Harness.view(lComments, "comments_list")).getChildAt(0).findViewById(R.id.button_delete_comment).performClick();
		Harness.settle(1000);
		assertEquals("Error in Deleting Comment", ShadowToast.getTextOfLatestToast());
	}

	/** A new comment on a picpal the app has not stored yet leaves its open comments screen running. */
	@Test
	public void newCommentOnAPicpalNotStoredYet() throws Exception {
		String lPicpal = iBob.finishedPicpal(iCid);
		iCid.post("social/comment", "share_id=" + lPicpal + "&comment=Nice");
		// Opened straight from intent extras in view mode, without Home, so the app has stored
		// nothing for this picpal.
		Activity lComments = Robolectric.buildActivity(CommentListActivity.class,
				new Intent().putExtra("iPicpalId", lPicpal).putExtra("iMode", "view")).setup().get();
		// A new-comment broadcast for this picpal must not finish the screen.
		solmeraBroadcastUtils.broadcastCommentMessage(lComments, lPicpal);
		Harness.settle(1000);
		assertFalse(lComments.isFinishing());
	}
}
