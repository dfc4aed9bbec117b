/*
 * Checks sharing a picpal from the home screen to Instagram and Facebook under Robolectric. setUp
 * has Bob finish a picpal with Ann before Ann signs into the app, then opens Home and waits for
 * the share icon, so each test starts with a card that can be shared. Installed apps are faked
 * through install(); with none installed both targets are refused, and a Facebook with an older
 * version is refused too. Any started share intent is read from the activity's shadow.
 */
package com.solmera.picpal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.solmera.picpal.Harness;
import com.solmera.picpal.Peer;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;

/** A picpal shared outside the app, rendered to a file first. */
@RunWith(RobolectricTestRunner.class)
public class ShareOutsideTest {

	private BackendServer iServer;
	private ActivityController<HomeScreenActivity> iHome;

	/**
	 * Only a picpal the user took part in may be shared outside: Bob finished one with Ann, her
	 * selfie sent from her other device.
	 */
	@Before
	public void setUp() throws Exception {
		Harness.resetStatics();
		iServer = Harness.startBackend();
		// Ann connects as a peer first so her selfie comes from that connection; the app sign-in
		// on her account follows.
		Peer lAnn = Peer.register("Ann").connect();
		Peer.register("Bob").connect().finishedPicpal(lAnn);
		lAnn.signInApp(RuntimeEnvironment.getApplication(), "Ann");
		iHome = Harness.openHome();
		Harness.shown(iHome.get(), "share_social_icon");
	}

	@After
	public void tearDown() {
		Harness.closeHome(iHome);
		iServer.stop();
	}

	/**
	 * Registers a package with the given name and versionName in Robolectric's package manager
	 * only, so the app finds it when it looks the package up.
	 */
	private static void install(String aPackage, String aVersion) {
		PackageInfo lPackage = new PackageInfo();
		lPackage.packageName = aPackage;
		lPackage.versionName = aVersion;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(lPackage);
	}

	@Test
	public void toInstagramAndFacebook() throws Exception {
		HomeScreenActivity lHome = iHome.get();
		install("com.instagram.android", "10.0");
		install("com.facebook.katana", "7.0");
		// The card rendered for sharing has Ann's tile, with its camera button, beside Bob's.
		Harness.shown(lHome, "convo_camera_button_two");
		Harness.settle(100);
		int[] lBobs = new int[2], lAnns = new int[2];
		Harness.view(lHome, "intermediate_user_one").getLocationInWindow(lBobs);
		Harness.view(lHome, "intermediate_user_two").getLocationInWindow(lAnns);
		// Ann's tile must start exactly where Bob's ends: Bob's x plus his width, so Bob at x 0
		// with width 120 puts Ann at x 120.
		assertEquals(lBobs[0] + Harness.view(lHome, "intermediate_user_one").getWidth(), lAnns[0]);

		Harness.tap(lHome, "share_social_icon");
		Harness.tap(lHome, "share_instagram");
		Harness.settle(200);
		// The Instagram share is started for a result and aimed at the Instagram package; its
		// EXTRA_STREAM URI must point at a non-empty rendered file.
		Intent lShare = shadowOf(lHome).getNextStartedActivityForResult().intent;
		assertEquals("com.instagram.android", lShare.getPackage());
		File lFile = new File(((Uri) lShare.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(lFile.length() > 0);

		// The Facebook share goes to its stand-in, which answers that there is no Facebook app.
		Harness.tap(lHome, "share_social_icon");
		Harness.tap(lHome, "share_facebook");
		Harness.settle(500);
		// The Facebook path ends in the failed_to_share toast.
		assertEquals(lHome.getString(R.string.failed_to_share), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedWithoutTheAppOrWithAnOldFacebook() throws Exception {
		HomeScreenActivity lHome = iHome.get();
		Harness.tap(lHome, "share_social_icon");
		Harness.tap(lHome, "share_instagram");
		// With nothing installed, each target shows its own not-installed toast.
		assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
		Harness.tap(lHome, "share_social_icon");
		Harness.tap(lHome, "share_facebook");
		assertEquals(lHome.getString(R.string.facebook_not_installed), ShadowToast.getTextOfLatestToast());
		// Version 6.9 leads to the old-version refusal, while 7.0 in the first test was accepted.
		install("com.facebook.katana", "6.9");
		Harness.tap(lHome, "share_social_icon");
		Harness.tap(lHome, "share_facebook");
		assertEquals("Facebook version is old. Cannot share. Please update", ShadowToast.getTextOfLatestToast());
		// None of the refusals may start an activity.
		assertNull(shadowOf(lHome).getNextStartedActivityForResult());
	}
}
