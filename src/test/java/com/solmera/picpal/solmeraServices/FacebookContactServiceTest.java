/*
 * Checks the contact sync that Harness.contactService runs against a local backend while a
 * Facebook sign-in is in place. signInWithFriends signs Ann in as fb1, registers Bob, Dan and Eve,
 * has Eve add Ann as a friend, installs a current Facebook token and profile, and lists Ann's
 * Facebook friends in a system property. The tests check stored suggestions, friendship status,
 * the Facebook-friend flag, the count in didLetFriendsKnow and the notice Bob receives. A mail
 * user without Facebook is checked too, as is a sync time stamped at the current moment.
 */
package com.solmera.picpal.solmeraServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Suggestions, friends and Facebook friends kept by FacebookContactService. */
@RunWith(RobolectricTestRunner.class)
public class FacebookContactServiceTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		iServer = Harness.startBackend();
		Harness.resetStatics();
	}

	@After
	public void tearDown() {
		iServer.stop();
		// The Facebook token, the profile and the system property are process-wide, so each is
		// reset here to keep them out of later tests.
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
		System.clearProperty("facebook.friends");
	}

	/** Ann signed in with Facebook; Bob and Cy are her Facebook friends, Bob registered; Eve is her friend; Dan a stranger. */
	private static JSONObject signInWithFriends() throws Exception {
		Harness.signInFacebook("fb1", "Ann");
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		Harness.registerFacebook("fb4", "Dan");
		JSONObject lEve = Harness.registerFacebook("fb5", "Eve");
		// Eve adds Ann with mode=auto; the later sync stores Eve's status as both.
		Harness.post("social/addFriend", "access_token=" + lEve.getString("iAccessToken") + "&friend_id=fb1&mode=auto");
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", "fb1"));
		Profile.setCurrentProfile(new Profile("fb1", "Ann", "", "Ann", null));
		// Entries are id=name pairs separated by commas; Cy (fb3) is never registered at the
		// backend, and no entry is stored for him.
		System.setProperty("facebook.friends", "fb2=Bob Lee,fb3=Cy Dee");
		return lBob;
	}

	@Test
	public void suggestsSyncsFriendsAndVerifiesAndTellsFacebookFriends() throws Exception {
		JSONObject lBob = signInWithFriends();
		Harness.contactService(null);
		Harness.settle(2500);
		assertNotNull(solmeraFacebookContact.getFBContact("fb4"));
		assertEquals("both", solmeraFacebookContact.getFBContact("fb5").getUserStatus());
		assertTrue(solmeraFacebookContact.getFBContact("fb2").isiIsFacebookFriend());
		// The stored name is the backend's "Bob", not the Facebook list's "Bob Lee".
		assertEquals("Bob", solmeraFacebookContact.getFBContact("fb2").getiDisplayName());
		assertNull(solmeraFacebookContact.getFBContact("fb3"));
		// One notice was sent, and Bob receives it as "Ann joined picpal".
		assertEquals(1, new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").didLetFriendsKnow());
		JSONArray lTold = Harness.post("social/missingNotifications", "access_token=" + lBob.getString("iAccessToken")).getJSONArray("iResult");
		assertEquals("Ann joined picpal", lTold.getJSONObject(0).getString("message"));
	}

	@Test
	public void mailUserTellsItsStoredContacts() throws Exception {
		// Ann signs in by mail, so no Facebook token is set here; Bob's friend request gives her a
		// stored contact to tell.
		String lAnn = Harness.signIn("ann@example.com", "Ann Lee").getmUserID();
		JSONObject lBob = Harness.register("bob@example.com", "Bob Ray");
		Harness.post("social/addFriend", "access_token=" + lBob.getString("iAccessToken") + "&friend_id=" + lAnn + "&mode=auto");
		Harness.contactService(null);
		Harness.settle(2500);
		assertEquals(1, new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").didLetFriendsKnow());
		JSONArray lTold = Harness.post("social/missingNotifications", "access_token=" + lBob.getString("iAccessToken")).getJSONArray("iResult");
		assertTrue(lTold.toString(), lTold.toString().contains("Ann Lee joined picpal"));
	}

	@Test
	public void aSyncWithinTheLastMinuteIsNotRepeated() throws Exception {
		signInWithFriends();
		// With lastContactSyncPeriod set to now, Dan is still stored but Eve is not stored and no
		// notice is sent.
		RuntimeEnvironment.getApplication().getSharedPreferences("HuddleConfig", 0).edit()
				.putLong("lastContactSyncPeriod", System.currentTimeMillis()).commit();
		Harness.contactService(null);
		Harness.settle(2500);
		assertNotNull(solmeraFacebookContact.getFBContact("fb4"));
		assertNull(solmeraFacebookContact.getFBContact("fb5"));
		assertEquals(0, new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").didLetFriendsKnow());
	}
}
