/*
 * Tests friend requests by username from AddFriendActivity. setUp registers Bob with the username
 * bobby on a fresh backend, signs Ann in on the app side with the local username ann, and opens
 * the screen; tearDown stops the backend. One test checks that a request lands on the server as
 * pending. The other checks the three refusals and their toasts.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** A friend request by username. Nothing in the app opens this screen, so the test does. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {

	private BackendServer iServer;
	private JSONObject iBob;
	private solmeraProfile iAnn;
	private Activity iAdd;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		iBob = Harness.register("bob@example.com", "Bob Smith");
		// Bob's username is set with a PUT before the screen opens, so the search below can find
		// him.
		Harness.call("PUT", "profile/setUsername", "access_token=" + iBob.getString("iAccessToken") + "&username=bobby");
		iAnn = Harness.signIn("ann@example.com", "Ann Lee");
		// Set on the local profile only; typing ann later must count as inviting herself.
		iAnn.setmUserName("ann");
		iAdd = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void requestByUsername() throws Exception {
		// Typed with a space, yet the test expects the request to reach bobby.
		Harness.type(iAdd, "username_edittext", "bob by");
		Harness.tap(iAdd, "add_friend_button");
		// The sent toast shows right after the tap; the server side is checked only after
		// settling.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_request_sent), ShadowToast.getTextOfLatestToast());
		Harness.settle(1000);
		// Read with Bob's token against Ann's user ID, so pending is Ann's request as Bob's
		// account sees it.
		assertEquals("pending", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));
	}

	/** An empty name and one's own are refused here; an unknown one is refused by the server. */
	@Test
	public void emptyOwnAndUnknownNamesAreRefused() {
		// Tapped with the box still empty.
		Harness.tap(iAdd, "add_friend_button");
		assertEquals("Add username to proceed", ShadowToast.getTextOfLatestToast());
		Harness.type(iAdd, "username_edittext", "ann");
		Harness.tap(iAdd, "add_friend_button");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_invite_self), ShadowToast.getTextOfLatestToast());
		Harness.type(iAdd, "username_edittext", "nobody");
		Harness.tap(iAdd, "add_friend_button");
		// Only the unknown name needs to settle, because its refusal comes back from the server.
		Harness.settle(1000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.faied_to_find), ShadowToast.getTextOfLatestToast());
	}
}
