/*
 * Drives the invitation screen shown after sign-up against a fresh backend, with Facebook state
 * set inside the process. The test registers four Facebook users and sets up their requests. It
 * passes a friend list through the facebook.friends system property, cleared in tearDown, and sets
 * the current access token and profile. It then starts the screen, runs the contact service the
 * screen launches, and taps through each offered screen until another activity starts. Finally it
 * checks the button each friend was offered, that Home opens with the gallery flag set, and the
 * resulting relations on the server.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** Find and invite friends after signing up. */
@RunWith(RobolectricTestRunner.class)
public class FriendsInvitationActivityTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		iServer.stop();
		// The property is process-wide, so clearing it keeps this friend list away from later
		// tests.
		System.clearProperty("facebook.friends");
	}

	@Test
	public void showsFriendsAcceptsRequestsSendsInvitesAndUnlocks() throws Exception {
		// Ann has just joined with Facebook. Bob is her friend on picpal, Carol has asked her,
		// and Dave is a Facebook friend on picpal whom she has not asked yet.
		String lAnn = Harness.signInFacebook("10001", "Ann Lee").getString("iAccessToken");
		String lBob = Harness.registerFacebook("10002", "Bob Roe").getString("iAccessToken");
		String lCarol = Harness.registerFacebook("10003", "Carol Poe").getString("iAccessToken");
		Harness.registerFacebook("10004", "Dave Doe");
		// Ann and Bob ask each other, Carol asks Ann only, and Dave has no request.
		Harness.post("social/addFriend", "access_token=" + lAnn + "&friend_id=10002");
		Harness.post("social/addFriend", "access_token=" + lBob + "&friend_id=10001");
		Harness.post("social/addFriend", "access_token=" + lCarol + "&friend_id=10001");
		// Comma-separated id=name pairs for the friends Facebook reports in this test.
		System.setProperty("facebook.friends", "10002=Bob Roe,10003=Carol Poe,10004=Dave Doe");
		Context lApp = RuntimeEnvironment.getApplication();
		FacebookSdk.sdkInitialize(lApp);
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "10001"));
		Profile.setCurrentProfile(new Profile("10001", "Ann", "Lee", "Ann Lee", null));

		Activity lInvite = Robolectric.buildActivity(FriendsInvitationActivity.class).setup().get();
		// Creating the screen starts FacebookContactService; Harness.contactService runs it with
		// that very intent.
		Intent lService = shadowOf(lInvite).getNextStartedService();
		assertEquals(FacebookContactService.class.getName(), lService.getComponent().getClassName());
		Harness.contactService(lService);
		Harness.settle(5000);

		// Steps through the screens as they come: the app reloads them after each answer.
		Map<String, String> lShown = new HashMap<>();
		// Up to 20 rounds, stopping once an activity starts. Each round picks a button by
		// priority: unlock, then friend present, then friend request when a contact name shows.
		// Otherwise the round only waits.
		for (int i = 0; i < 20 && shadowOf(lInvite).peekNextStartedActivity() == null; i++) {
			View lName = Harness.view(lInvite, "contact_name");
			String lFirst = lName == null ? "" : ((TextView) lName).getText().toString();
			String lButton = Harness.view(lInvite, "friend_unlock_yes") != null ? "friend_unlock_yes"
					: Harness.view(lInvite, "invitation_friend_present_yes") != null ? "invitation_friend_present_yes"
					: !lFirst.isEmpty() ? "invitation_friend_request_yes" : null;
			if (lButton != null) {
				// putIfAbsent keeps the first button offered for each shown name; taps made while
				// no contact name shows are recorded under the empty string.
				lShown.putIfAbsent(lFirst, lButton);
				Harness.tap(lInvite, lButton);
			}
			Harness.settle(1000);
		}

		assertEquals("invitation_friend_present_yes", lShown.get("Bob Roe"));
		assertEquals("invitation_friend_request_yes", lShown.get("Carol Poe"));
		assertEquals("invitation_friend_request_yes", lShown.get("Dave Doe"));
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(lInvite).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new solmeraSharedPreference(lApp, "UserProfile").isGalleryShown());
		// Bob and Carol end mutual, Carol because Ann accepted her request; Dave, who had not
		// asked, ends invited.
		assertEquals("both", Harness.relation(lAnn, "10002"));
		assertEquals("both", Harness.relation(lAnn, "10003"));
		assertEquals("invited", Harness.relation(lAnn, "10004"));
	}
}
