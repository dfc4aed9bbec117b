/*
 * Covers phone sign-up from start to finish. LoginActivity collects country, number, name and
 * consent to the terms, asks the server for an SMS code and opens VerificationActivity. That
 * screen checks the code, stores the tokens and moves on to the profile photo screen. Rows for the
 * SMS inbox URI are supplied through Harness.content, so the automatic code reading is fed
 * prepared messages or none. Real codes are read back from the backend with codeFor, so a test can
 * type the right code or a wrong one. Other cases cover missing consent, the countdown after the
 * screen is left, and the bundled country list when the server is down.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

/** The phone sign-up (LoginActivity) and the SMS code (VerificationActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		// The phone path starts after an account is deleted, which drops the saved profile.
		solmeraProfile.resetSharedPreference(RuntimeEnvironment.getApplication());
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		if (iServer != null)
			iServer.stop();
	}

	/** Opens the country list and picks the entry that starts with aCountry. */
	private static void pickCountry(Activity aLogin, String aCountry) {
		// The country list exists only after country_code is tapped.
		Harness.tap(aLogin, "country_code");
		ListView lList = (ListView) Harness.view(aLogin, "login_countries_list");
		// Every matching entry is clicked and the last one wins, so aCountry should match only one
		// country.
		for (int i = 0; i < lList.getAdapter().getCount(); i++)
			if (lList.getAdapter().getItem(i).toString().startsWith(aCountry))
				shadowOf(lList).performItemClick(i);
	}

	@Test
	public void numberNameAndTermsSendTheCodeAndOpenVerification() throws Exception {
		Activity lLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Harness.settle(500);
		pickCountry(lLogin, "India");
		// The label joins the country name with its dialing code in parentheses.
		assertEquals("India(+91)", ((TextView) Harness.view(lLogin, "country_code")).getText().toString());
		// The space is dropped and the code prefixed: with India this becomes 919876543210, as
		// checked below.
		Harness.type(lLogin, "phone_number", "98765 43210");
		Harness.type(lLogin, "login_profile_name", "Ravi");
		((CheckBox) Harness.view(lLogin, "agree_check")).setChecked(true);
		Harness.tap(lLogin, "continue_button");
		// Confirms the number in the alert that continue opens.
		Harness.tap(lLogin, "login_alert_yes");
		Harness.settleUntil(() -> shadowOf(lLogin).peekNextStartedActivity() != null, 10000);

		Intent lNext = shadowOf(lLogin).getNextStartedActivity();
		assertEquals(VerificationActivity.class.getName(), lNext.getComponent().getClassName());
		assertEquals("919876543210", lNext.getStringExtra("phoneNumber"));
		assertNotNull(iServer.codeFor("919876543210"));
		// The profile preferences file is opened in private mode (0) to read what sign-up saved.
		SharedPreferences lStored = lLogin.getSharedPreferences("UserProfile", 0);
		assertEquals("Ravi", lStored.getString("ProfileName", null));
		assertEquals("91", lStored.getString("CountryCode", null));
	}

	@Test
	public void wrongCodeIsRefusedTypedCodeStoresTokens() throws Exception {
		// An inbox with columns but no rows gives automatic reading nothing to find, so the code
		// must be typed.
		Harness.content("content://sms/inbox", new String[]{"address", "date", "body"});
		// Requests the code directly from the server, so this test never goes through
		// LoginActivity.
		Harness.post("register/authenticatebySms", "mobile=919876543210");
		String lCode = iServer.codeFor("919876543210");
		Intent lStart = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class).putExtra("phoneNumber", "919876543210");
		Activity lVerify = Robolectric.buildActivity(VerificationActivity.class, lStart).setup().get();
		// Picks a code that surely differs from the real one: 22222 if the real code is 11111,
		// otherwise 11111.
		Harness.type(lVerify, "code", lCode.equals("11111") ? "22222" : "11111");
		Harness.tap(lVerify, "send_button");
		Harness.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(lVerify.getString(R.string.problem_in_verification), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(lVerify).getNextStartedActivity());

		// After a refusal, the same screen accepts the right code.
		Harness.type(lVerify, "code", lCode);
		Harness.tap(lVerify, "send_button");
		Harness.settleUntil(() -> shadowOf(lVerify).peekNextStartedActivity() != null, 10000);
		assertEquals(ProfilePhotoCreateActivity.class.getName(), shadowOf(lVerify).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences lStored = lVerify.getSharedPreferences("UserProfile", 0);
		assertEquals("919876543210", lStored.getString("PhoneNumber", null));
		JSONObject lMe = Harness.me(lStored.getString("AccessToken", ""));
		// The server's user id for a phone account is the full number with its country code.
		assertEquals("919876543210", lMe.getString("iUserID"));
	}

	@Test
	public void newSmsTooShortForACodeLeavesTheCodeToType() throws Exception {
		// One message from SWITCH, dated a minute ahead so it counts as new, whose body 123 is too
		// short to hold a code.
		Harness.content("content://sms/inbox", new String[]{"address", "date", "body"},
				new Object[]{"SWITCH", String.valueOf(System.currentTimeMillis() + 60000), "123"});
		Intent lStart = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class).putExtra("phoneNumber", "919876543210");
		Activity lVerify = Robolectric.buildActivity(VerificationActivity.class, lStart).setup().get();
		// settleUntil returns whether its condition held before 5 seconds passed.
		assertTrue(Harness.settleUntil(() -> ShadowToast.showedToast(lVerify.getString(R.string.enter_before_proceed)), 5000));
		assertTrue(ShadowToast.showedToast(lVerify.getString(R.string.sms_retrive_failed)));
	}

	@Test
	public void leavingVerificationStopsItsCountdown() throws Exception {
		Harness.content("content://sms/inbox", new String[]{"address", "date", "body"});
		Intent lStart = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class).putExtra("phoneNumber", "919876543210");
		ActivityController<VerificationActivity> lVerify = Robolectric.buildActivity(VerificationActivity.class, lStart).setup();
		lVerify.pause().stop().destroy();
		// Six minutes of main-looper time pass after the screen is destroyed; nothing may be
		// started in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertNull(shadowOf(lVerify.get()).getNextStartedActivity());
	}

	@Test
	public void untickedTermsAreRefused() throws Exception {
		Activity lLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Harness.settle(500);
		pickCountry(lLogin, "India");
		Harness.type(lLogin, "phone_number", "9876543210");
		Harness.type(lLogin, "login_profile_name", "Ravi");
		Harness.tap(lLogin, "continue_button");

		assertEquals(lLogin.getString(R.string.agreement_accept), ShadowToast.getTextOfLatestToast());
		// Without consent the confirmation alert never appears.
		assertNull(Harness.view(lLogin, "login_alert_yes"));
	}

	@Test
	public void serverDownGivesTheBundledCountryList() throws Exception {
		iServer.stop();
		iServer = null;
		Activity lLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Harness.settle(1000);
		Harness.tap(lLogin, "country_code");
		ListView lList = (ListView) Harness.view(lLogin, "login_countries_list");
		// With the server down, the list has exactly as many entries as the bundled countries
		// array, more than 100.
		assertEquals(lLogin.getResources().getStringArray(R.array.countries).length, lList.getAdapter().getCount());
		assertTrue(lList.getAdapter().getCount() > 100);
	}
}
