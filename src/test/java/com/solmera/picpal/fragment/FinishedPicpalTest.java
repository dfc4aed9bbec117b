package com.solmera.picpal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

/**
 * On a finished picpal in Home's feed: Bob invited Ann (the app's
 * user), both sent their selfies, Ann through the invitation and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishedPicpalTest {

	private static final String PICPAL = "0123456789abcdef0123456789abcdef";

	private BackendServer iServer;
	private SocketConnectionService iService;
	private Peer iMe, iBob;
	private ActivityController<HomeScreenActivity> iHomeController;
	private HomeScreenActivity iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
		iMe = Peer.register("Ann Lee").signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		iBob = Peer.register("Bob Ray").connect();
		iMe.befriend(iBob);
		iService = Harness.startSocketService().get();
		iHomeController = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		iHome = iHomeController.get();
		iBob.startPicpal(PICPAL, 300, iMe);
		iBob.sendSelfie(PICPAL, "bob here");
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_join") != null, 5000));
		Harness.tap(iHome, "invite_huddle_join");
		Harness.settle(100);
		Harness.answerCamera(iHome, "ann here");
		assertTrue(Harness.settleUntil(() -> "ConvoDone".equals(solmeraPicpal.getMediaByMediaID(PICPAL).getmStatus())
				&& shown("share_social_icon"), 20000));
	}

	@After
	public void tearDown() throws Exception {
		iHomeController.pause().stop().destroy();
		iService.stopAllProcess();
		iBob.close();
		iServer.stop();
	}

	private boolean inFeed(String aPicpalID) {
		return iHome.mCollageImagesList.stream().anyMatch(p -> aPicpalID.equals(p.getmID()));
	}

	private solmeraPicpal feedPicpal() {
		return iHome.mCollageImagesList.stream().filter(p -> PICPAL.equals(p.getmID())).findFirst().get();
	}

	private boolean shown(String aIdName) {
		View lView = Harness.view(iHome, aIdName);
		return lView != null && lView.isShown();
	}

	/** A participant's picture on the card opens the detail view of that picpal. */
	@Test
	public void pictureOpensDetailView() {
		Harness.tap(iHome, "preview_container_one");
		Harness.settle(300);
		assertTrue(iHome.isShowingDetailView(PICPAL));
		assertTrue(((TextView) Harness.view(iHome, "detail_view_picpal_subject")).getText().toString().startsWith("beach"));
	}

	/** Posting puts the picpal on the walls of Ann's friends, unposting takes it off. */
	@Test
	public void postToAndRemoveFromFriendsWalls() throws Exception {
		Peer lCat = Peer.register("Cat Poe");
		iMe.befriend(lCat);
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_picpal");
		Harness.tap(iHome, "collage_post_ok");
		assertTrue(Harness.settleUntil(() -> onWall(lCat) && feedPicpal().getiIsShared(), 5000));

		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_picpal");
		Harness.tap(iHome, "collage_unpost_ok");
		assertTrue(Harness.settleUntil(() -> !onWall(lCat), 5000));
	}

	/** Whether the picpal is among the shares of aFriend's wall. */
	private static boolean onWall(Peer aFriend) {
		try {
			return new JSONObject(aFriend.get("social/share?last_sync=0")).getJSONObject("iResult").getJSONArray("shares")
					.toString().contains(PICPAL);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The picpal is written to the public pictures folder under the name given. */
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

	/** Deleting removes the picpal here and from the user's view on the server. */
	@Test
	public void deleteRemovesPicpal() throws Exception {
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_delete");
		Harness.tap(iHome, "notification_alert_yes");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(PICPAL) == null, 5000));
		assertFalse(iMe.get("social/share?last_sync=0").contains(PICPAL));
		assertFalse(inFeed(PICPAL));
	}

	/**
	 * A feed row opens the collage viewer on that picpal, once the feed has replaced its
	 * file with the captioned copy; Save writes what the page shows, Delete removes the picpal, and
	 * the list the viewer pages through may change under it (a friend's like brings the picpal,
	 * still on the server, back into the feed).
	 */
	@Test
	public void collageViewerOpensOnRowAndDeletes() throws Exception {
		assertTrue(Harness.settleUntil(() -> !new File(feedPicpal().getmPath()).exists(), 5000));
		ListView lFeed = Harness.find(iHome.getWindow().getDecorView(), ListView.class);
		int lPosition = 0;
		while (!PICPAL.equals(((solmeraPicpal) lFeed.getItemAtPosition(lPosition)).getmID()))
			lPosition++;
		lFeed.performItemClick(lFeed.getChildAt(lPosition - lFeed.getFirstVisiblePosition()), lPosition, lPosition);
		Harness.settle(300);
		ViewPager lPager = Harness.find(iHome.getWindow().getDecorView(), ViewPager.class);
		assertEquals(lPosition, lPager.getCurrentItem());
		assertTrue(Harness.settleUntil(() -> showsImage(lPager), 3000));

		Harness.tap(iHome, "save_to_gallery");
		File[] lSaved = new File(Environment.getExternalStorageDirectory(), "PicPal").listFiles();
		assertTrue(lSaved.length == 1 && lSaved[0].length() > 0);

		Harness.tap(iHome, "gallery_collage_image_delete");
		Harness.tap(iHome, "login_alert_yes");
		assertNull(solmeraPicpal.getMediaByMediaID(PICPAL));
		assertFalse(inFeed(PICPAL));
		Harness.call("PUT", "social/like", iBob.auth() + "&share_id=" + PICPAL + "&like=1");
		assertTrue(Harness.settleUntil(() -> inFeed(PICPAL), 5000));
		int lBack = iHome.mCollageImagesList.indexOf(feedPicpal());
		lPager.setCurrentItem(lBack);
		assertEquals(lBack, lPager.getCurrentItem());
	}

	/** Whether a page of the collage viewer shows its picture. */
	private static boolean showsImage(ViewPager aPager) {
		for (int k = 0; k < aPager.getChildCount(); k++)
			if (((ImageView) aPager.getChildAt(k).findViewById(R.id.gallery_collage_image)).getDrawable() != null)
				return true;
		return false;
	}

	/** Offline: posting and deleting are refused with the no-network toast. */
	@Test
	public void offlinePostAndDeleteAreRefused() throws Exception {
		ConnectivityManager lConnectivity = (ConnectivityManager) iHome.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_picpal");
		Harness.settle(200);
		assertEquals(iHome.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertNull(Harness.view(iHome, "collage_post_ok"));

		ShadowToast.reset();
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "share_delete");
		Harness.settle(200);
		assertEquals(iHome.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertNull(Harness.view(iHome, "notification_alert_yes"));
		assertNotNull(solmeraPicpal.getMediaByMediaID(PICPAL));
		assertTrue(iMe.get("social/share?last_sync=0").contains(PICPAL));
	}

	/** No storage, an empty name and a name in use each save nothing. */
	@Test
	public void saveRefusesMissingStorageEmptyAndTakenNames() throws Exception {
		// Robolectric's external storage starts removed, as on a phone without one.
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "save_to_gallery");
		Harness.settle(100);
		assertEquals("External storage is not accessible", ShadowToast.getTextOfLatestToast());
		assertNull(Harness.view(iHome, "collage_save_ok"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File lFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Picpal");
		lFolder.mkdirs();
		File lTaken = new File(lFolder, "beach day.jpeg");
		Files.write(lTaken.toPath(), new byte[]{1});
		Harness.tap(iHome, "share_social_icon");
		Harness.tap(iHome, "save_to_gallery");
		Harness.type(iHome, "save_edit_text_body", " ");
		Harness.tap(iHome, "collage_save_ok");
		Harness.settle(100);
		assertEquals(iHome.getString(R.string.gallery_save_image_empty_error), ShadowToast.getTextOfLatestToast());
		Harness.type(iHome, "save_edit_text_body", "beach day");
		Harness.tap(iHome, "collage_save_ok");
		Harness.settle(100);
		assertEquals(1, lTaken.length());
		assertEquals(1, lFolder.list().length);
	}

	/** A friend's picpal shared to Ann's wall is hidden from it with the card's hide icon. */
	@Test
	public void hideFriendsPicpal() throws Exception {
		String lFriends = friendsSharedPicpal();
		shownHideIcon().performClick();
		Harness.settle(100);
		Harness.tap(iHome, "generic_dialog_yes");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(lFriends) == null, 5000));
		assertFalse(iMe.get("social/share?last_sync=0").contains(lFriends));
	}

	/** From the detail view: hiding a friend's picpal there removes it here too. */
	@Test
	public void hideFriendsPicpalFromDetailView() throws Exception {
		String lFriends = friendsSharedPicpal();
		iHome.showPicpalDetailView(lFriends);
		Harness.settle(300);
		Harness.tap(iHome, "picpal_detail_hide_picpal_icon");
		Harness.settle(100);
		Harness.tap(iHome, "generic_dialog_yes");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(lFriends) == null, 5000));
		assertFalse(inFeed(lFriends));
		assertFalse(iMe.get("social/share?last_sync=0").contains(lFriends));
	}

	/** A finished picpal of Bob and Cat that Bob shares, once Ann's feed shows it; its ID. */
	private String friendsSharedPicpal() throws Exception {
		String lFriends = "fedcba9876543210fedcba9876543210";
		Peer lCat = Peer.register("Cat Poe").connect();
		iBob.received.clear();
		iBob.startPicpal(lFriends, 300, lCat);
		lCat.send("joinhuddle", lFriends);
		iBob.sendSelfie(lFriends, "bob again");
		lCat.sendSelfie(lFriends, "cat here");
		assertNotNull(iBob.await("huddleresult", 3000));
		lCat.close();
		iBob.post("social/share", "share_id=" + lFriends + "&width=96&height=64");
		assertTrue(Harness.settleUntil(() -> solmeraPicpal.getMediaByMediaID(lFriends) != null && shownHideIcon() != null, 15000));
		return lFriends;
	}

	/** The hide icon on screen: only a friend's picpal offers one. */
	private View shownHideIcon() {
		ListView lFeed = Harness.find(iHome.getWindow().getDecorView(), ListView.class);
		for (int k = 0; k < lFeed.getChildCount(); k++) {
			View lIcon = lFeed.getChildAt(k).findViewById(R.id.hide_picpal_icon);
			if (lIcon != null && lIcon.isShown())
				return lIcon;
		}
		return null;
	}
}
