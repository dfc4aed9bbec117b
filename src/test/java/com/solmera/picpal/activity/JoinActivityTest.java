/*
 * Checks where the launcher activity JoinActivity sends each kind of profile, and runs its
 * Facebook sign-up against a local backend. The Facebook login data comes from system properties:
 * token, user id and name, plus a picture URI set per test. tearDown clears all of them so no test
 * inherits another's values. routeOf writes a registered profile, the restoration flag and the
 * gallery-shown preference, launches JoinActivity, and returns the class of the activity it
 * started. The sign-up tests tap the login button, then wait for either an invitation screen or a
 * server error toast.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solmera.picpal.Harness;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The launcher's routing and the Facebook sign-up. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		// Uses resetStatics rather than the reset used elsewhere; the new-install test expects no
		// registered profile at first launch.
		Harness.resetStatics();
		iServer = Harness.startBackend();
		System.setProperty("facebook.token", "fb-token");
		System.setProperty("facebook.user.id", "1234567");
		System.setProperty("facebook.user.name", "Ann Lee");
	}

	@After
	public void tearDown() {
		// iServer is null when a test has already stopped the server itself.
		if (iServer != null)
			iServer.stop();
		// facebook.user.picture is set by only some tests, but it is cleared every time.
		for (String lKey : new String[]{"facebook.token", "facebook.user.id", "facebook.user.name", "facebook.user.picture"})
			System.clearProperty(lKey);
	}

	/** Starts the launcher as Android does: an activity that finishes in onCreate goes no further. */
	private static Activity launch() {
		Intent lLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<JoinActivity> lController = Robolectric.buildActivity(JoinActivity.class, lLaunch).create();
		// An activity that finishes in onCreate is destroyed at once and gets no start or resume.
		if (lController.get().isFinishing())
			return lController.destroy().get();
		// Otherwise the full lifecycle runs up to a visible, resumed activity.
		return lController.start().postCreate(null).resume().visible().get();
	}

	/** The screen the launcher opens for a profile registered by aMean. */
	private static Class<?> routeOf(String aMean, boolean aRestored, boolean aGalleryShown) throws Exception {
		Context lApp = RuntimeEnvironment.getApplication();
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		// The registered state is stored as the string "true", and the mean is a label such as
		// "Facebook", "Mobile" or "Mail".
		lProfile.setiIsRegistered("true");
		lProfile.setiRegisteredMean(aMean);
		lProfile.save(lApp);
		solmeraGenericUtils.setRestorationFlag(aRestored, lApp);
		new solmeraSharedPreference(lApp, "UserProfile").setIsGalleryShown(aGalleryShown);
		Activity lJoin = launch();
		// The launcher must finish itself whenever it routes a registered profile elsewhere.
		assertTrue(lJoin.isFinishing());
		// Loads the target class from the started intent's component, so callers can compare
		// classes directly.
		return Class.forName(shadowOf(lJoin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newInstallShowsJoinScreenAndProfileGoesOn() throws Exception {
		Activity lJoin = launch();
		assertNotNull(Harness.view(lJoin, "fb_login_button"));
		assertNotNull(Harness.view(lJoin, "no_facebook_post_text"));
		// On a new install the launcher stays on screen and starts nothing.
		assertNull(shadowOf(lJoin).getNextStartedActivity());

		// In the same test, once the profile is registered by Facebook (restored, gallery not
		// shown), the launcher routes to the invitations.
		assertEquals(FriendsInvitationActivity.class, routeOf("Facebook", true, false));
	}

	@Test
	public void registeredProfilesAreRoutedByMeanRestoreAndGallery() throws Exception {
		// Cases traced: Mobile without restore goes to RestoreActivity, Mobile restored goes Home,
		// and Mail goes Home even with the first case's restore and gallery values.
		assertEquals(RestoreActivity.class, routeOf("Mobile", false, true));
		assertEquals(HomeScreenActivity.class, routeOf("Mobile", true, false));
		assertEquals(HomeScreenActivity.class, routeOf("Mail", false, true));
	}

	@Test
	public void facebookJoinRegistersUploadsPictureAndOpensInvitations() throws Exception {
		File lPicture = File.createTempFile("face", ".png");
		lPicture.deleteOnExit();
		// A blank 400 by 300 PNG is written to a temp file, and its file URI becomes the Facebook
		// picture.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", lPicture);
		System.setProperty("facebook.user.picture", lPicture.toURI().toString());

		Activity lJoin = launch();
		Harness.tap(lJoin, "fb_login_button");
		// Waits up to 15 seconds for the sign-up chain to start the next screen.
		Harness.settleUntil(() -> shadowOf(lJoin).peekNextStartedActivity() != null, 15000);

		assertEquals(FriendsInvitationActivity.class.getName(), shadowOf(lJoin).getNextStartedActivity().getComponent().getClassName());
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lJoin);
		assertEquals("Facebook", lProfile.getiRegisteredMean());
		assertEquals("1234567", lProfile.getmUserID());
		// The fetched picture must be saved locally as a file whose path the profile keeps.
		assertTrue(new File(lProfile.getProfilePic()).isFile());
		JSONObject lMe = Harness.me(lProfile.getAccessToken());
		assertEquals("Ann Lee", lMe.getString("iDisplayName"));
		assertEquals("lee.ann", lMe.getString("iUsername"));
		assertEquals(lProfile.getProfileImageID(), lMe.getString("iProfileImageID"));
		// The server must hold an image under the same id the profile saved.
		assertTrue(Harness.post("profile/getImage", "access_token=" + lProfile.getAccessToken() + "&image_id=" + lMe.getString("iProfileImageID")).getJSONObject("iResult").has("image"));
	}

	/** A Facebook picture that cannot be fetched still lets the sign-up go on to the invitations. */
	@Test
	public void facebookJoinWithMissingPictureStillOpensInvitations() throws Exception {
		// A file URI to a path that does not exist, so the picture fetch fails.
		System.setProperty("facebook.user.picture", new File("/no/such/face.png").toURI().toString());
		Activity lJoin = launch();
		Harness.tap(lJoin, "fb_login_button");
		Harness.settleUntil(() -> shadowOf(lJoin).peekNextStartedActivity() != null, 15000);

		assertEquals(FriendsInvitationActivity.class.getName(), shadowOf(lJoin).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Facebook", solmeraProfile.getCurrentProfile(lJoin).getiRegisteredMean());
	}

	@Test
	public void facebookJoinWithServerDownStaysOnJoinScreen() throws Exception {
		// With the server stopped and the field nulled, tearDown skips it and the sign-up cannot
		// reach the backend.
		iServer.stop();
		iServer = null;
		Activity lJoin = launch();
		Harness.tap(lJoin, "fb_login_button");
		Harness.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);

		assertEquals(lJoin.getString(R.string.unable_to_reach_server), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(lJoin).getNextStartedActivity());
		// The profile stays unregistered, stored as the string "false".
		assertEquals("false", solmeraProfile.getCurrentProfile(lJoin).isiIsRegistered());
	}
}
