/*
 * Tests the crop screen on its own and through the two profile photo screens that start it for a
 * result. setUp registers Ann, saves her as the current profile, writes a 400 by 300 PNG to app
 * storage and registers its path as media content. crop() runs the screen: it chooses the gallery,
 * answers the pick with a media Uri and taps Done; cropFor() takes the intent a host screen
 * started, runs crop() on it and relays the result to the host. The server's view of the profile
 * image id, read through serverImageID(), shows whether an upload reached it, and the two paths
 * then differ in where they go next and what they store in the profile.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.solmera.picpal.Harness;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import backend.BackendServer;

/** The crop screen, and the two profile photo screens that use it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

	private BackendServer iServer;
	/**
	 * Ann's access token, used to ask the server for her profile.
	 */
	private String iToken;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		// A signed-up user, and a 400x300 picture in the phone's media store.
		JSONObject lResult = Harness.register("ann@example.com", "Ann Lee");
		iToken = lResult.getString("iAccessToken");
		Context lApp = RuntimeEnvironment.getApplication();
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		lProfile.setAccessToken(iToken);
		lProfile.setmUserID(lResult.getString("iUserId"));
		lProfile.setPhoneNumber(lResult.getString("iUserId"));
		lProfile.setName("Ann Lee");
		lProfile.save(lApp);
		File lPicture = new File(lApp.getFilesDir(), "picked.png");
		try (FileOutputStream lOut = new FileOutputStream(lPicture)) {
			// A blank 400 by 300 bitmap is enough; only its size is checked after cropping.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		Harness.content("content://media/", new String[]{MediaStore.Images.Media.DATA}, new Object[]{lPicture.getPath()});
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	/** Runs the crop screen: picks the picture from the gallery (through the chooser when it shows) and taps Done. */
	private static Activity crop(Intent aStart) {
		Activity lCrop = Robolectric.buildActivity(PhotoCropActivity.class, aStart).setup().get();
		AlertDialog lChooser = ShadowAlertDialog.getLatestAlertDialog();
		if (lChooser != null && lChooser.isShowing())
			shadowOf(lChooser).clickOnItem(Arrays.asList(shadowOf(lChooser).getItems()).indexOf("Choose from Gallery"));
		ShadowActivity.IntentForResult lPick = shadowOf(lCrop).getNextStartedActivityForResult();
		// The screen must have asked for a picture with ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, lPick.intent.getAction());
		shadowOf(lCrop).receiveResult(lPick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Harness.tap(lCrop, "crop_act_done");
		return lCrop;
	}

	/** Runs the crop screen that aHost started for a result and hands the result back; returns the saved photo's path. */
	private static String cropFor(Activity aHost) {
		ShadowActivity.IntentForResult lStarted = shadowOf(aHost).getNextStartedActivityForResult();
		assertEquals(PhotoCropActivity.class.getName(), lStarted.intent.getComponent().getClassName());
		Activity lCrop = crop(lStarted.intent);
		// Whatever the crop screen set as its result is passed to the host as if the system
		// returned it.
		shadowOf(aHost).receiveResult(lStarted.intent, shadowOf(lCrop).getResultCode(), shadowOf(lCrop).getResultIntent());
		// The saved photo's path comes back in the ProfilePic extra.
		return shadowOf(lCrop).getResultIntent().getStringExtra("ProfilePic");
	}

	private String serverImageID() {
		try {
			return Harness.me(iToken).getString("iProfileImageID");
		} catch (Exception e) {
			// Wrapped so the lookup can be called inside the settleUntil lambdas, which cannot
			// throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void cropsPickedPictureAndHandsItBack() throws Exception {
		// Started with a bare intent and no extras, as a standalone crop.
		Activity lCrop = crop(new Intent(RuntimeEnvironment.getApplication(), PhotoCropActivity.class));

		assertEquals(Activity.RESULT_OK, shadowOf(lCrop).getResultCode());
		assertTrue(lCrop.isFinishing());
		Bitmap lSaved = BitmapFactory.decodeFile(shadowOf(lCrop).getResultIntent().getStringExtra("ProfilePic"));
		// The 400 by 300 source comes back 300 by 300, a square as large as its shorter side.
		assertEquals(300, lSaved.getWidth());
		assertEquals(300, lSaved.getHeight());
	}

	@Test
	public void mailPathPhotoIsUploadedAndSet() throws Exception {
		Activity lNew = Robolectric.buildActivity(NewProfilePictureActivity.class).setup().get();
		Harness.tap(lNew, "profile_photo_view");
		Harness.settle(100);
		String lPath = cropFor(lNew);
		// Waits up to ten seconds for the upload to give the server an image id, then another 200
		// ms before the local profile is read.
		Harness.settleUntil(() -> !serverImageID().isEmpty(), 10000);
		Harness.settle(200);

		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lNew);
		assertEquals(lPath, lProfile.getProfilePic());
		// The local profile and the server must name the same image, and the server must be able
		// to return its data.
		assertEquals(lProfile.getProfileImageID(), serverImageID());
		assertTrue(Harness.post("profile/getImage", "access_token=" + iToken + "&image_id=" + serverImageID()).getJSONObject("iResult").has("image"));
		Harness.tap(lNew, "profile_pic_confirm");
		// Confirming on this path goes on to FriendsInvitationActivity.
		assertEquals(FriendsInvitationActivity.class.getName(), shadowOf(lNew).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phonePathPhotoIsUploadedAndProfileCompleted() throws Exception {
		Activity lCreate = Robolectric.buildActivity(ProfilePhotoCreateActivity.class).setup().get();
		Harness.tap(lCreate, "profile_image");
		// The gallery button is what starts the crop screen for a result.
		Harness.tap(lCreate, "profile_gallery_button");
		String lPath = cropFor(lCreate);
		Harness.settleUntil(() -> !serverImageID().isEmpty(), 10000);
		Harness.settle(200);
		assertTrue(!serverImageID().isEmpty());

		// A blank name stays on the screen, unregistered.
		Harness.type(lCreate, "profile_name", "");
		Harness.tap(lCreate, "photo_act_next_button");
		assertEquals(lCreate.getString(R.string.name_blank), ShadowToast.getTextOfLatestToast());
		assertFalse(lCreate.isFinishing());
		assertFalse("true".equals(solmeraProfile.getCurrentProfile(lCreate).isiIsRegistered()));
		Harness.type(lCreate, "profile_name", "Ann Lee");
		Harness.tap(lCreate, "photo_act_next_button");
		// With a name, the screen registers Ann as a mobile user with the cropped photo and moves
		// to RestoreActivity.
		assertEquals(RestoreActivity.class.getName(), shadowOf(lCreate).getNextStartedActivity().getComponent().getClassName());
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lCreate);
		assertEquals("true", lProfile.isiIsRegistered());
		assertEquals("Mobile", lProfile.getiRegisteredMean());
		assertEquals(lPath, lProfile.getProfilePic());
	}

	@Test
	public void doneWithoutPictureUploadsNothing() throws Exception {
		Activity lNew = Robolectric.buildActivity(NewProfilePictureActivity.class).setup().get();
		Harness.tap(lNew, "profile_photo_view");
		Harness.settle(100);
		ShadowActivity.IntentForResult lStarted = shadowOf(lNew).getNextStartedActivityForResult();
		Activity lCrop = Robolectric.buildActivity(PhotoCropActivity.class, lStarted.intent).setup().get();
		// Tapping Done with nothing picked gives RESULT_CANCELED.
		Harness.tap(lCrop, "crop_act_done");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lCrop).getResultCode());

		shadowOf(lNew).receiveResult(lStarted.intent, shadowOf(lCrop).getResultCode(), shadowOf(lCrop).getResultIntent());
		Harness.settle(500);
		// Handed that result, the host shows a toast and uploads nothing, so the server's image id
		// stays empty.
		assertEquals("No images selected", ShadowToast.getTextOfLatestToast());
		assertEquals("", serverImageID());
	}
}
