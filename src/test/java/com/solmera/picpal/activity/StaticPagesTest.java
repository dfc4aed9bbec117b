/*
 * Checks which address each static page loads, against a local backend. Tapping the terms on Join
 * opens a browser intent with the same address the terms screen's WebView loads. The about screen
 * loads a fixed address. Feedback needs a saved profile, so a user is registered and its ID and
 * token are stored before that screen is built. Its URL must point at the test server and carry
 * the token, and the page it names is fetched to check its form.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/** The terms, about and feedback pages. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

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
	 * Returns the last URL the named WebView was asked to load, read from Robolectric's WebView
	 * shadow, which fetches nothing.
	 */
	private static String loaded(Activity aPage, String aWebViewId) {
		return shadowOf((WebView) Harness.view(aPage, aWebViewId)).getLastLoadedUrl();
	}

	@Test
	public void termsAboutAndFeedbackOpenTheirAddresses() throws Exception {
		Activity lJoin = Robolectric.buildActivity(JoinActivity.class).setup().get();
		Harness.tap(lJoin, "termsTextView");
		Intent lBrowser = shadowOf(lJoin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lBrowser.getAction());
		// The browser intent's data must equal TnCActivity.term_url, the same address the terms
		// screen loads.
		assertEquals(Uri.parse(TnCActivity.term_url), lBrowser.getData());
		assertEquals(TnCActivity.term_url, loaded(Robolectric.buildActivity(TnCActivity.class).setup().get(), "terms_view"));

		assertEquals("https://photo-app.example/about/android/about_100.html", loaded(Robolectric.buildActivity(AboutUsActivity.class).setup().get(), "about_view"));

		Context lApp = RuntimeEnvironment.getApplication();
		JSONObject lUser = Harness.register("ann@example.com", "Ann");
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		lProfile.setmUserID(lUser.getString("iUserId"));
		lProfile.setAccessToken(lUser.getString("iAccessToken"));
		lProfile.save(lApp);
		String lFeedback = loaded(Robolectric.buildActivity(FeedbackActivity.class).setup().get(), "feedback_view");
		// The server host comes from the picpal.server system property.
		assertTrue(lFeedback, lFeedback.startsWith("http://" + System.getProperty("picpal.server") + "/component/feedback/?"));
		assertTrue(lFeedback, lFeedback.contains("access_token=" + lUser.getString("iAccessToken")));
		// The feedback URL is fetched from the local backend, and the returned page must contain
		// the feedback text area.
		try (InputStream lPage = new URL(lFeedback).openStream()) {
			assertTrue(new String(lPage.readAllBytes(), StandardCharsets.UTF_8).contains("<textarea name=\"feedback\""));
		}
	}
}
