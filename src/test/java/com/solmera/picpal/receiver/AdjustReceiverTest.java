/*
 * Checks what the app does with an install referrer broadcast: the inviter's id in it is
 * befriended at once or saved until sign-up. installReferrer sends the broadcast, statusWith reads
 * a friendship from the backend as the inviter sees it, and savedInviters reads the ids kept in
 * the UserProfile preferences.
 */
package com.solmera.picpal.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Set;

import backend.BackendServer;

/** The install referrer, as the Play Store broadcasts it after an install from an invitation. */
@RunWith(RobolectricTestRunner.class)
public class AdjustReceiverTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		iServer = Harness.startBackend();
		Harness.resetStatics();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	private static void installReferrer(String aReferrer) {
		// The referrer is a plain string extra; the settle gives the receiver time to act before
		// the checks.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", aReferrer));
		Harness.settle(1000);
	}

	/**
	 * Scans the user's friend list from the backend for aFriendId and returns its
	 * connectionStatus, or none when no entry matches.
	 */
	private static String statusWith(JSONObject aUser, String aFriendId) throws Exception {
		JSONArray lFriends = Harness.post("social/friends", "access_token=" + aUser.getString("iAccessToken")).getJSONArray("iResult");
		for (int k = 0; k < lFriends.length(); k++)
			if (lFriends.getJSONObject(k).getString("iUserID").equals(aFriendId))
				return lFriends.getJSONObject(k).getString("connectionStatus");
		return "none";
	}

	private static Set<String> savedInviters() {
		return new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").getUserIDsToSend();
	}

	@Test
	public void theInvitingUserIsSavedAndBefriendedAtOnceWhenRegistered() throws Exception {
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		Harness.signInFacebook("fb1", "Ann");
		// Ann is signed in first, so the referrer's userid fb2 is befriended at once and nothing
		// stays saved.
		installReferrer("utm_source=picpal&utm_campaign=invite&userid=fb2");
		assertEquals("both", statusWith(lBob, "fb1"));
		assertTrue(savedInviters().isEmpty());
	}

	@Test
	public void beforeRegistrationTheInviterWaitsUntilTheAppBefriendsAfterSignUp() throws Exception {
		JSONObject lBob = Harness.registerFacebook("fb2", "Bob");
		// With no one signed in, fb2 is only saved and no friendship exists yet.
		installReferrer("utm_source=picpal&utm_campaign=invite&userid=fb2");
		assertEquals(Collections.singleton("fb2"), savedInviters());
		assertEquals("none", statusWith(lBob, "fb1"));

		Harness.signInFacebook("fb1", "Ann");
		// After sign-in, this engine call with a null callback befriends the saved inviter and
		// empties the saved set.
		solmeraPicpalEngine.getInstance(RuntimeEnvironment.getApplication()).checkAndBecomeFriend(null);
		Harness.settle(1000);
		assertEquals("both", statusWith(lBob, "fb1"));
		assertTrue(savedInviters().isEmpty());
	}

	/** A campaign with a plain '%' in it is taken without an error and saves no inviter. */
	@Test
	public void aPercentSignInTheCampaignIsTaken() throws Exception {
		// The referrer has no userid, so nothing is saved; the test passes only if the bare '%'
		// raises no error.
		installReferrer("utm_source=picpal&utm_campaign=50%off");
		assertTrue(savedInviters().isEmpty());
	}
}
