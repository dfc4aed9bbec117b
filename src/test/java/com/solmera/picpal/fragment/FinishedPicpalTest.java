package com.solmera.picpal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import backend.BackendServer;

/**
 * Jobs 20, 24, 26, 27 and 34 on a finished picpal in Home's feed: Bob invited Ann (the app's
 * user), both sent their selfies, Ann through the invitation and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishedPicpalTest {

	private static final String PICPAL = "0123456789abcdef0123456789abcdef";

	private BackendServer iServer;
	private SocketConnectionService iService;
	private Peer iMe, iBob;
	private HomeScreenActivity iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
		iMe = Peer.register("Ann Lee").signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		iBob = Peer.register("Bob Ray").connect();
		iMe.befriend(iBob);
		iService = Harness.startSocketService().get();
		iHome = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		iBob.startPicpal(PICPAL, 300, iMe);
		iBob.sendSelfie(PICPAL, "bob here");
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_join") != null, 5000));
		Harness.tap(iHome, "invite_huddle_join");
		Harness.settle(100);
		Harness.answerCamera(iHome, "ann here");
		assertTrue(Harness.settleUntil(() -> shown("share_social_icon"), 20000));
	}

	@After
	public void tearDown() throws Exception {
		iService.stopAllProcess();
		iBob.close();
		iServer.stop();
		Harness.resetStatics();
	}

	private boolean shown(String aIdName) {
		View lView = Harness.view(iHome, aIdName);
		return lView != null && lView.isShown();
	}

	/** Job 20: a participant's picture on the card opens the detail view of that picpal. */
	@Test
	public void pictureOpensDetailView() {
		Harness.tap(iHome, "preview_container_one");
		Harness.settle(300);
		assertTrue(iHome.isShowingDetailView(PICPAL));
		assertTrue(((TextView) Harness.view(iHome, "detail_view_picpal_subject")).getText().toString().startsWith("beach"));
	}

	/** Job 24: posting puts the picpal on the friends' walls, unposting takes it off. */
	@Test
	public void postToAndRemoveFromFriendsWalls() throws Exception {
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_picpal");
		Harness.tap(iHome, "collage_post_ok");
		Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(PICPAL).getiIsShared(), 5000);
		JSONObject lShared = iBob.await("SHARE_CATEGORY", 100);
		assertEquals(PICPAL, lShared.getString("shareid"));

		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_picpal");
		Harness.tap(iHome, "collage_unpost_ok");
		Harness.settleUntil(() -> !solmeraPicpal.getMediaByMediaID(PICPAL).getiIsShared(), 5000);
		JSONObject lUnshared = iBob.await("UNSHARE_CATEGORY", 100);
		assertEquals(iMe.id, lUnshared.getString("user_id"));
	}

	/** Job 26: the picpal is written to the public pictures folder under the name given. */
	@Test
	public void saveToGallery() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "save_to_gallery");
		Harness.type(iHome, "save_edit_text_body", "beach day");
		Harness.tap(iHome, "collage_save_ok");
		Harness.settle(300);
		File lSaved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Picpal/beach day.jpeg");
		assertTrue(lSaved.length() > 0);
	}

	/** Job 27: deleting removes the picpal here and from the user's view on the server. */
	@Test
	public void deleteRemovesPicpal() throws Exception {
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_delete");
		Harness.tap(iHome, "notification_alert_yes");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(PICPAL) == null, 5000));
		assertFalse(iMe.get("/component/social/share?last_sync=0").contains(PICPAL));
		assertFalse(iHome.mCollageImagesList.contains(null));
	}

	/** Job 34: a feed row opens the collage viewer on that picpal, whose Delete removes it. */
	@Test
	public void collageViewerOpensOnRowAndDeletes() {
		ListView lFeed = Harness.find(iHome.getWindow().getDecorView(), ListView.class);
		int lPosition = 0;
		while (!PICPAL.equals(((solmeraPicpal) lFeed.getItemAtPosition(lPosition)).getmID()))
			lPosition++;
		lFeed.performItemClick(lFeed.getChildAt(lPosition - lFeed.getFirstVisiblePosition()), lPosition, lPosition);
		Harness.settle(300);
		assertEquals(lPosition, Harness.find(iHome.getWindow().getDecorView(), ViewPager.class).getCurrentItem());

		Harness.tap(iHome, "gallery_collage_image_delete");
		Harness.tap(iHome, "login_alert_yes");
		assertNull(solmeraPicpal.getMediaByMediaID(PICPAL));
		assertEquals(-1, iHome.mCollageImagesList.indexOf(null));
	}
}
