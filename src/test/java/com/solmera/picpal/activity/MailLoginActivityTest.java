/*
 * Covers joining with an e-mail address. submit fills first name, last name and address in a fresh
 * MailLoginActivity and taps continue. The tests then check which screen opens, the saved profile
 * and what the server stored. Invalid fields are refused with a toast that is read right after the
 * tap, without waiting. An address already registered on the server brings up a prompt, and
 * tapping it opens the re-register screen.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Joining with an e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class MailLoginActivityTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	/**
	 * Builds a new activity on each call, so every submission starts from empty fields.
	 */
	private static Activity submit(String aFirst, String aLast, String aMail) {
		Activity lMail = Robolectric.buildActivity(MailLoginActivity.class).setup().get();
		Harness.type(lMail, "username_first_text_box", aFirst);
		Harness.type(lMail, "username_second_text_box", aLast);
		Harness.type(lMail, "email_text_box", aMail);
		Harness.tap(lMail, "mail_login_continue_button");
		return lMail;
	}

	@Test
	public void registersAndGoesOnToProfilePhoto() throws Exception {
		Activity lMail = submit("Ann", "Lee", "ann@example.com");
		// Waits up to 10 seconds for registration to start the next screen.
		Harness.settleUntil(() -> shadowOf(lMail).peekNextStartedActivity() != null, 10000);

		assertEquals(NewProfilePictureActivity.class.getName(), shadowOf(lMail).getNextStartedActivity().getComponent().getClassName());
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lMail);
		assertEquals("Mail", lProfile.getiRegisteredMean());
		assertEquals("true", lProfile.isiIsRegistered());
		JSONObject lMe = Harness.me(lProfile.getAccessToken());
		assertEquals(lProfile.getmUserID(), lMe.getString("iUserID"));
		// The display name is first and last name joined by a space.
		assertEquals("Ann Lee", lMe.getString("iDisplayName"));
	}

	@Test
	public void emptyOrInvalidFieldsAreRefused() throws Exception {
		// A single space counts as an empty first name.
		Activity lMail = submit(" ", "Lee", "ann@example.com");
		assertEquals(lMail.getString(R.string.first_name_empty), ShadowToast.getTextOfLatestToast());
		lMail = submit("Ann", "", "ann@example.com");
		assertEquals(lMail.getString(R.string.last_name_empty), ShadowToast.getTextOfLatestToast());
		// A trailing space makes the address invalid; it is not trimmed.
		lMail = submit("Ann", "Lee", "ann@example.com ");
		assertEquals(lMail.getString(R.string.invalid_mail), ShadowToast.getTextOfLatestToast());

		Harness.settle(500);
		// Only the last submission's activity is checked for a started screen.
		assertNull(shadowOf(lMail).getNextStartedActivity());
		assertEquals("false", solmeraProfile.getCurrentProfile(lMail).isiIsRegistered());
	}

	@Test
	public void takenMailLeadsToReregister() throws Exception {
		// Registering the same address first makes it taken.
		Harness.register("ann@example.com", "Ann");
		Activity lMail = submit("Ann", "Lee", "ann@example.com");
		// The taken address brings up a prompt view instead of starting a screen.
		Harness.settleUntil(() -> Harness.view(lMail, "login_failed_account_exists") != null, 10000);
		assertNull(shadowOf(lMail).getNextStartedActivity());

		Harness.tap(lMail, "login_failed_account_exists");
		Harness.settle(100);
		assertEquals(ActivityMailReregister.class.getName(), shadowOf(lMail).getNextStartedActivity().getComponent().getClassName());
	}
}
