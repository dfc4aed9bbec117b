/*
 * Drives the home screen under Robolectric against a local backend and checks likes on a shared
 * picpal as the server counts them. Every test starts from the same setUp: statics reset, backend
 * started, Ann signed into the app and befriended with Bob, and a picpal Bob finished with Cid,
 * whose share id is kept in iPicpal. Server-side likes are read back through Bob with likes(),
 * while the app's own state is read from solmeraPicpal and from the views. tearDown closes the
 * home screen before it stops the server.
 */
package com.solmera.picpal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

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

/** Likes from the feed and the detail view, and who liked. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

	/**
	 * setUp rebuilds these before each test; iHome is set only once a test opens Home, and
	 * tearDown closes what it holds.
	 */
	private BackendServer iServer;
	private ActivityController<HomeScreenActivity> iHome;
	private Peer iAnn, iBob, iCid;
	private String iPicpal;

	/** Ann is the app's user; her friend Bob shared a picpal he finished with Cid. */
	@Before
	public void setUp() throws Exception {
		// Statics are reset first so model state from an earlier test in the same run does not
		// leak into this one.
		Harness.resetStatics();
		iServer = Harness.startBackend();
		// Only Ann is signed into the app; Bob and Cid act through their own connections to the
		// backend.
		iAnn = Peer.register("Ann").signInApp(RuntimeEnvironment.getApplication(), "Ann");
		iBob = Peer.register("Bob").connect();
		iCid = Peer.register("Cid").connect();
		iAnn.befriend(iBob);
		// The returned share id is the key that likes(), the model lookups and the detail-view
		// calls all use.
		iPicpal = iBob.finishedPicpal(iCid);
	}

	@After
	public void tearDown() {
		Harness.closeHome(iHome);
		iServer.stop();
	}

	/**
	 * Counts likes as the server reports them, asked through Bob; one like from Ann gives a likes
	 * array of length 1. A response without iResult makes getJSONObject throw a JSONException
	 * rather than return 0.
	 */
	private int likes() throws Exception {
		return new JSONObject(iBob.get("social/like?share_id=" + iPicpal)).getJSONObject("iResult").getJSONArray("likes").length();
	}

	@Test
	public void likeAndUnlikeFromTheFeedAndTheDetailView() throws Exception {
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();

		// The second tap on the same heart toggles the like off, so the server count goes from 1
		// to 0.
		Harness.shown(lHome, "gallery_like_image").performClick();
		Harness.settle(1000);
		assertEquals(1, likes());
		Harness.tap(lHome, "gallery_like_image");
		Harness.settle(1000);
		assertEquals(0, likes());

		// Liking from the detail view of the first preview card must reach the same share, which
		// brings the count back to 1 after the feed's unlike.
		Harness.tap(lHome, "preview_container_one");
		Harness.settle(500);
		Harness.tap(lHome, "picpal_detail_like_image");
		Harness.settle(1000);
		assertEquals(1, likes());
	}

	@Test
	public void whoLikedAndAFriendRequestFromThere() throws Exception {
		// Cid's like is put straight to the server before Home opens, so the liker list holds
		// exactly one entry.
		Harness.call("PUT", "social/like", iCid.auth() + "&share_id=" + iPicpal + "&like=1");
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();

		Harness.shown(lHome, "like_count").performClick();
		// next() takes the activity Home started from the count tap, and the settle lets its list
		// load before the adapter is counted.
		Activity lLikers = Harness.next(lHome);
		Harness.settle(1000);
		ListView lList = (ListView) Harness.view(lLikers, "liker_list");
		assertEquals(1, lList.getAdapter().getCount());
		// Clicking Cid's row and confirming the dialog sends Ann's request; the server must then
		// record Ann's relation to Cid as invited.
		lList.performItemClick(lList.getChildAt(0), 0, 0);
		Harness.tap(lLikers, "login_alert_yes");
		Harness.settle(1000);
		assertEquals("invited", Harness.relation(iAnn.access, iCid.id));
	}

	/** A like the server never gets leaves the heart empty and the picpal unliked. */
	@Test
	public void likeFailingAtTheServerLeavesThePicpalUnliked() throws Exception {
		iHome = Harness.openHome();
		HomeScreenActivity lHome = iHome.get();
		Harness.shown(lHome, "gallery_like_image");
		// The server stops only after the heart is shown, so the feed has loaded but the like
		// request cannot reach the backend.
		iServer.stop();

		Harness.tap(lHome, "gallery_like_image");
		// The model's liked flag must turn false within 5000 ms, and the heart must show the empty
		// like_33x31 drawable again.
		assertTrue(Harness.settleUntil(() -> !solmeraPicpal.getMediaByMediaID(iPicpal).iIsLiked(), 5000));
		assertEquals(R.drawable.like_33x31, shadowOf(((ImageView) Harness.view(lHome, "gallery_like_image")).getDrawable()).getCreatedFromResId());
	}

	/** The detail view asked for a picpal unshared meanwhile does not open, and Home goes on. */
	@Test
	public void detailViewOfAPicpalUnsharedMeanwhileDoesNotOpen() throws Exception {
		iHome = Harness.openHome();
		Harness.shown(iHome.get(), "preview_container_one");
		// Bob unshares after the card is shown, and the test waits up to 5000 ms for the model to
		// drop the picpal, so the call below names an id the app no longer holds.
		iBob.post("social/unshare", "share_id=" + iPicpal);
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(iPicpal) == null, 5000));

		// As a tap on its card a moment before asks for it.
		iHome.get().showPicpalDetailView(iPicpal);
		Harness.settle(300);
		// The request must be ignored: no detail view opens for the id and Home does not finish.
		assertFalse(iHome.get().isShowingDetailView(iPicpal));
		assertFalse(iHome.get().isFinishing());
	}
}
