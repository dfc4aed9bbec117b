package com.solmera.picpal.solmeraServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import backend.BackendServer;

/**
 * What happened to Ann's picpals while the app was away reaches it when the socket opens
 * (currenthuddles) and the feed shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchUpTest {

	private static final String PICPAL = "0123456789abcdef0123456789abcdef";
	private static final String MISSED = "fedcba9876543210fedcba9876543210";

	private BackendServer iServer;
	private SocketConnectionService iService;
	private Peer iMe, iBob;
	private ActivityController<HomeScreenActivity> iHomeController;
	private HomeScreenActivity iHome;

	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		SocketConnectionService.mIsSocketConnected = false;
		iServer = Harness.startBackend();
		iMe = Peer.register("Ann Lee").signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		iBob = Peer.register("Bob Ray").connect();
		iMe.befriend(iBob);
	}

	@After
	public void tearDown() throws Exception {
		iHomeController.pause().stop().destroy();
		iService.stopAllProcess();
		iBob.close();
		iServer.stop();
	}

	private void startApp() {
		iService = Harness.startSocketService().get();
		iHomeController = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		iHome = iHomeController.get();
	}

	/**
	 * A running invitation comes back as an invitation (joined, with Bob's picture
	 * fetched) and one that ran out meanwhile as a missed notification.
	 */
	@Test
	public void openingCatchesUpOnPicpals() throws Exception {
		iBob.startPicpal(PICPAL, 300, iMe);
		iBob.sendSelfie(PICPAL, "bob here");
		iBob.startPicpal(MISSED, 300, iMe);
		iServer.finish(MISSED);

		startApp();
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_join") != null, 15000));
		assertTrue(Harness.settleUntil(() -> iBob.received.stream().anyMatch(m -> "joininfo".equals(m.optString("command"))
				&& m.optJSONArray("alreadyJoinedMembers").toString().contains(iMe.id)), 3000));
		String lBobsPicture = solmeraFileUtils.generateParticipantMediaFileWithText(iHome, PICPAL, iBob.id);
		assertTrue(Harness.settleUntil(() -> new File(lBobsPicture).exists(), 5000));
		assertEquals(solmeraNotify.MISSED, solmeraNotify.getNotificationByID(MISSED).getmNotificationStatus());
	}

	/** The member line of Home's card for the picpal, or null while the card is off screen. */
	private String cardMembers() {
		ListView lFeed = Harness.find(Harness.view(iHome, "collage_images_list_refresh"), ListView.class);
		for (int k = 0; k < lFeed.getChildCount(); k++) {
			Object lHolder = lFeed.getChildAt(k).getTag();
			if (lHolder instanceof GalleryImageAdapter.ViewHolder && PICPAL.equals(((GalleryImageAdapter.ViewHolder) lHolder).iCollageID))
				return ((TextView) lFeed.getChildAt(k).findViewById(R.id.gallery_member_description)).getText().toString();
		}
		return null;
	}

	/**
	 * Ann answered Bob's picpal with her and Carl, then the app went away; meanwhile Carl
	 * joined and sent his picture. Back, Home shows the card as it was, and once connected, the
	 * card names Carl and shows his picture (drawn with his caption).
	 */
	@Test
	public void progressWhileAwayShowsOnHome() throws Exception {
		Peer lCarl = Peer.register("Carl Day").connect();
		answerThenGoAway(iMe, lCarl);
		lCarl.send("joinhuddle", PICPAL);
		assertNotNull(lCarl.await("joinresult", 5000));
		lCarl.sendSelfie(PICPAL, "carl here");
		assertNotNull(lCarl.await("previewresult", 5000));
		lCarl.close();

		Harness.resetStatics();
		iMe.signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		iServer.setReachable(false);
		startApp();
		assertTrue(Harness.settleUntil(() -> cardMembers() != null && iService.mLocalCallback != null, 10000));
		iServer.setReachable(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		String lCarlsPicture = solmeraFileUtils.generateParticipantMediaFileWithText(iHome, PICPAL, lCarl.id);
		assertTrue(Harness.settleUntil(() -> new File(lCarlsPicture).exists(), 15000));
		assertEquals("beach with Bob Ray, You, Carl", cardMembers());
	}

	/** The result of a picpal Ann sent her picture to arrives with the next opening. */
	@Test
	public void resultMissedWhileAwayArrivesOnOpening() throws Exception {
		answerThenGoAway(iMe);
		iBob.sendSelfie(PICPAL, "bob here");
		assertNotNull(iBob.await("huddleresult", 2000));

		Harness.resetStatics();
		iMe.signInApp(RuntimeEnvironment.getApplication(), "Ann Lee");
		startApp();
		assertTrue(Harness.settleUntil(() -> "ConvoDone".equals(solmeraPicpal.getMediaByMediaID(PICPAL).getmStatus()), 5000));
	}

	/**
	 * Ann answers Bob's picpal with aInvitees; then the app goes away: Home closes, the service
	 * stops and the system destroys it.
	 */
	private void answerThenGoAway(Peer... aInvitees) throws Exception {
		startApp();
		iBob.startPicpal(PICPAL, 300, aInvitees);
		assertTrue(Harness.settleUntil(() -> Harness.view(iHome, "invite_huddle_join") != null, 15000));
		Harness.tap(iHome, "invite_huddle_join");
		Harness.settle(100);
		Harness.answerCamera(iHome, "ann here");
		assertTrue(Harness.settleUntil(() -> iBob.received.stream().anyMatch(m -> iMe.id.equals(m.optString("source"))), 5000));
		iHomeController.pause().stop().destroy();
		iService.stopAllProcess();
		iService.onDestroy();
		Harness.settle(200);
	}
}
