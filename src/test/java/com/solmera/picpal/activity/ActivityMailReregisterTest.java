/*
 * Robolectric tests of signing back in by e-mail PIN, against a backend started fresh for each
 * test and stopped after it, so a test sees only the accounts it registers. requestPin drives the
 * mail screen up to one of two outcomes: an error dialog or the PIN entry. The first test enters a
 * wrong PIN, then the right one, and checks the profile the app stored. The second test uses an
 * unknown address and dismisses the failure dialog.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

/** Signing back in to an e-mail account with a PIN. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMailReregisterTest {

	/**
	 * Set in setUp and stopped in tearDown; it is also asked for the PIN it issued to an address.
	 */
	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		// Runs before the backend starts, so each test begins from reset harness state.
		Harness.reset();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	/**
	 * Builds the reregister screen, types aMail and taps next, then waits up to 10000 ms until the
	 * generic dialog exists or the verification container is visible. It does not assert which one
	 * appeared, so each caller checks the branch it expects.
	 */
	private static Activity requestPin(String aMail) {
		Activity lReregister = Robolectric.buildActivity(ActivityMailReregister.class).setup().get();
		Harness.type(lReregister, "reregister_mail_box", aMail);
		Harness.tap(lReregister, "mail_reregister_next_button");
		Harness.settleUntil(() -> Harness.view(lReregister, "generic_dialog_body") != null
				|| Harness.view(lReregister, "verfication_layout_container").getVisibility() == View.VISIBLE, 10000);
		return lReregister;
	}

	@Test
	public void wrongPinIsRefusedRightPinSignsInWithProfileImage() throws Exception {
		// Ann is registered straight on the backend, given a four-byte uploaded image as her
		// profile image, so signing back in has a name and a picture to fetch; the last assertion
		// reads the same bytes back from the saved file.
		String lToken = Harness.register("ann@example.com", "Ann Lee").getString("iAccessToken");
		String lImage = Harness.post("profile/setImage", "access_token=" + lToken + "&query={\"iData\":\"AAECAw==\"}").getJSONObject("iResult").getString("iImageID");
		Harness.post("profile/setData", "access_token=" + lToken + "&query={\"iProfileImageID\":\"" + lImage + "\"}");

		Activity lReregister = requestPin("ann@example.com");
		assertEquals(View.VISIBLE, Harness.view(lReregister, "verfication_layout_container").getVisibility());
		assertEquals(View.GONE, Harness.view(lReregister, "entering_mail_id_container").getVisibility());
		String lPin = iServer.pinFor("ann@example.com");
		// The wrong PIN always differs from the issued one: 1111, or 2222 when the issued PIN is
		// 1111.
		Harness.type(lReregister, "verification_box_one", lPin.equals("1111") ? "2222" : "1111");
		Harness.settleUntil(() -> Harness.view(lReregister, "incorrect_verification").getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, Harness.view(lReregister, "incorrect_verification").getVisibility());
		// A wrong PIN must start no activity.
		assertNull(shadowOf(lReregister).getNextStartedActivity());

		Harness.type(lReregister, "verification_box_one", lPin);
		// peek leaves the started intent queued, so getNextStartedActivity below can still read
		// it.
		Harness.settleUntil(() -> shadowOf(lReregister).peekNextStartedActivity() != null, 10000);
		assertEquals(FriendsInvitationActivity.class.getName(), shadowOf(lReregister).getNextStartedActivity().getComponent().getClassName());
		// The profile saved on sign-in must carry the mail registration mean, the server's name
		// and image ID, and a local picture file holding the uploaded bytes.
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lReregister);
		assertEquals("Mail", lProfile.getiRegisteredMean());
		assertEquals("Ann Lee", lProfile.getName());
		assertEquals(lImage, lProfile.getProfileImageID());
		assertArrayEquals(new byte[]{0, 1, 2, 3}, Files.readAllBytes(Paths.get(lProfile.getProfilePic())));
	}

	@Test
	public void unknownMailShowsDialogThatCloses() throws Exception {
		// Never registered, so requestPin stops at the dialog branch and the mail entry stays
		// visible.
		Activity lReregister = requestPin("nobody@example.com");
		assertEquals(lReregister.getString(R.string.reregister_failed_text_info), ((TextView) Harness.view(lReregister, "generic_dialog_body")).getText().toString());
		assertEquals(View.VISIBLE, Harness.view(lReregister, "entering_mail_id_container").getVisibility());

		// Confirming the failure dialog finishes the reregister screen.
		Harness.tap(lReregister, "generic_dialog_yes");
		Harness.settle(100);
		assertTrue(lReregister.isFinishing());
	}
}
