/*
 * Tests the settings screen and the two screens it opens, against a local backend where Bob is
 * registered and Ann is signed in. setUp reaches settings through the third entry of Home's menu,
 * and open() taps a settings row and returns the activity that row starts. The app's changes are
 * checked from outside. seenByBob searches for Ann with Bob's token, and deletion is checked by
 * calling the backend with Ann's old token. The photo test walks the camera and crop screens by
 * hand, passing each started intent and each result along, since Robolectric only records activity
 * starts.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import backend.BackendServer;

/** Settings from Home's menu, editing the profile, deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private BackendServer iServer;
	private JSONObject iBob;
	private solmeraProfile iAnn;
	private Activity iSettings;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		iBob = Harness.register("bob@example.com", "Bob Smith");
		iAnn = Harness.signIn("ann@example.com", "Ann Lee");
		Harness.bindSocketService();
		Activity lHome = Harness.next(Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_MAIN)).create().get());
		Harness.settle(500);
		((ListView) Harness.view(lHome, "hamburger_menu_list")).performItemClick(null, 2, 2);
		Harness.settle(100);
		iSettings = Harness.next(lHome);
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void soundSwitchProfileAccountAndAbout() throws Exception {
		((Switch) iSettings.findViewById(R.id.toggle_button)).performClick();
		// Reading with a default of true means the false result can only come from a value the
		// click wrote.
		assertFalse(iSettings.getSharedPreferences(iSettings.getString(R.string.preference_notification_sound), Context.MODE_PRIVATE)
				.getBoolean("isNotificationEnabled", true));
		Harness.tap(iSettings, "profile_setting");
		// getNextStartedActivity consumes the recorded intent, so each later check sees only what
		// its own tap started.
		assertEquals(ProfileEditActivity.class.getName(), shadowOf(iSettings).getNextStartedActivity().getComponent().getClassName());
		Harness.tap(iSettings, "account_setting");
		assertEquals(AccountActivity.class.getName(), shadowOf(iSettings).getNextStartedActivity().getComponent().getClassName());
		Harness.tap(iSettings, "about_button");
		assertEquals("http://app.example/about/android/about_100.html", shadowOf(iSettings).getNextStartedActivity().getDataString());
	}

	@Test
	public void editPhotoNameAndUsername() throws Exception {
		Activity lEdit = open("profile_setting");
		Harness.type(lEdit, "profile_name", "Ann Smith");
		Harness.type(lEdit, "profile_user_name", "annie");
		Harness.tap(lEdit, "profile_save");
		// The 1500 ms wait lets the save requests finish before Bob searches.
		Harness.settle(1500);
		JSONObject lAnn = seenByBob();
		assertEquals("Ann Smith", lAnn.getString("iDisplayName"));
		assertEquals("annie", lAnn.getString("iUsername"));

		// The photo comes from the crop screen, which takes it from the camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Harness.tap(lEdit, "profile_photo_change_edit_view");
		// The edit screen's start is only recorded, so its intent is used to build the crop
		// activity directly.
		Intent lCropIntent = shadowOf(lEdit).getNextStartedActivityForResult().intent;
		Activity lCrop = Robolectric.buildActivity(PhotoCropActivity.class, lCropIntent).setup().get();
		// Picks the first entry of the dialog the crop screen shows; the next intent it starts is
		// then taken as the camera request.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent lCamera = shadowOf(lCrop).getNextStartedActivityForResult().intent;
		Bitmap lPhoto = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		lPhoto.eraseColor(Color.RED);
		// Writes a red 400 by 400 JPEG at quality 90 to the path the camera intent names in
		// EXTRA_OUTPUT, before the result is delivered.
		try (FileOutputStream lOut = new FileOutputStream(((Uri) lCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			lPhoto.compress(Bitmap.CompressFormat.JPEG, 90, lOut);
		}
		// Delivers RESULT_OK with no data, so the crop screen has to read the picture from the
		// file written above.
		shadowOf(lCrop).receiveResult(lCamera, Activity.RESULT_OK, null);
		Harness.tap(lCrop, "crop_act_done");
		// The crop screen's own result code and intent are handed back to the edit screen as the
		// answer to its crop request.
		shadowOf(lEdit).receiveResult(lCropIntent, shadowOf(lCrop).getResultCode(), shadowOf(lCrop).getResultIntent());
		Harness.settle(2000);
		String lImageID = seenByBob().getString("iProfileImageID");
		assertFalse(lImageID.isEmpty());
		// The new image ID must be non-empty and equal in Bob's search result and in Ann's stored
		// profile.
		assertEquals(lImageID, iAnn.getProfileImageID());
	}

	/** Without a username, a new display name alone is saved. */
	@Test
	public void displayNameAloneIsSaved() throws Exception {
		Activity lEdit = open("profile_setting");
		Harness.type(lEdit, "profile_name", "Ann Smith");
		Harness.tap(lEdit, "profile_save");
		Harness.settle(1500);
		assertEquals("Ann Smith", seenByBob().getString("iDisplayName"));
		// No error view appears, so an empty username does not block saving the name.
		assertNull(Harness.view(lEdit, "huddle_error_message"));
	}

	/** A username someone has (403) is refused with its toast; a blank name is refused here. */
	@Test
	public void takenUsernameAndBlankNameAreRefused() throws Exception {
		// Bob claims "bobby" first, so Ann's attempt gets the 403 refusal.
		Harness.call("PUT", "profile/setUsername", "access_token=" + iBob.getString("iAccessToken") + "&username=bobby");
		Activity lEdit = open("profile_setting");
		Harness.type(lEdit, "profile_user_name", "bobby");
		Harness.tap(lEdit, "profile_save");
		Harness.settle(1000);
		assertEquals(lEdit.getString(R.string.username_exists), ShadowToast.getTextOfLatestToast());
		// Ann's username on the backend stays empty after the refusal.
		assertEquals("", seenByBob().getString("iUsername"));

		Harness.type(lEdit, "profile_name", " ");
		Harness.tap(lEdit, "profile_save");
		// A single space counts as blank; the error is checked with no wait, and the field goes
		// back to the saved "Ann Lee".
		assertEquals(lEdit.getString(R.string.name_blank), ((TextView) Harness.view(lEdit, "huddle_error_message")).getText().toString());
		assertEquals("Ann Lee", ((TextView) lEdit.findViewById(R.id.profile_name)).getText().toString());
	}

	@Test
	public void deleteAccount() throws Exception {
		Activity lAccount = open("account_setting");
		Harness.tap(lAccount, "profile_delete");
		Harness.settle(100);
		Harness.tap(lAccount, "generic_dialog_yes");
		Harness.settle(1500);
		// After deletion, Ann's old token gets status 401 from the friends endpoint.
		assertEquals(401, Harness.call("GET", "social/friends?access_token=" + iAnn.getAccessToken(), null).getInt("status"));
		assertEquals("false", solmeraProfile.getCurrentProfile(lAccount).isiIsRegistered());
		assertFalse(lAccount.getSharedPreferences("UserProfile", Context.MODE_PRIVATE).contains("AccessToken"));
		Intent lNext = shadowOf(lAccount).getNextStartedActivity();
		assertEquals(JoinActivity.class.getName(), lNext.getComponent().getClassName());
		// Join built from that intent stays open and shows its sign-up views instead of forwarding
		// elsewhere.
		Activity lJoin = Robolectric.buildActivity(JoinActivity.class, lNext).setup().get();
		assertFalse(lJoin.isFinishing());
		assertNotNull(lJoin.findViewById(R.id.no_facebook_post_text));
	}

	@Test
	public void failedDeletionKeepsTheAccount() throws Exception {
		Activity lAccount = open("account_setting");
		// The server is stopped after the account screen opens, so only the delete request fails.
		iServer.stop();
		Harness.tap(lAccount, "profile_delete");
		Harness.settle(100);
		Harness.tap(lAccount, "generic_dialog_yes");
		Harness.settle(1500);
		assertEquals("Failed to delete account", ShadowToast.getTextOfLatestToast());
		assertEquals("true", solmeraProfile.getCurrentProfile(lAccount).isiIsRegistered());
		assertNull(shadowOf(lAccount).getNextStartedActivity());
	}

	/** Ann as Bob finds her. */
	private JSONObject seenByBob() throws Exception {
		// Searches "ann" with Bob's token and takes the first result, which the tests expect to be
		// Ann.
		return Harness.call("GET", "profile/search/?filter=ann&access_token=" + iBob.getString("iAccessToken"), null)
				.getJSONArray("iResult").getJSONObject(0);
	}

	/**
	 * Taps the named settings row and returns the activity that tap started.
	 */
	private Activity open(String aSetting) throws Exception {
		Harness.tap(iSettings, aSetting);
		return Harness.next(iSettings);
	}
}
