/*
 * Tests that an invite link opened in DeepLinkAutoFriendActivity saves its sender, and that
 * registering then befriends him. openLinkAndAnswer delivers the same link twice: at creation, and
 * again through newIntent. It answers the invitation dialog and returns the intent for
 * JoinActivity. The first test builds JoinActivity from that intent and registers Ann by mail. The
 * second only declines. The pending IDs live in the UserProfile shared preference, which both
 * tests read.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solmera.picpal.Harness;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * An invite link names its sender, who is saved and befriended once the user registers.
 * Branch can't reach its server here, so a first open gets no data from it; a link that arrives
 * while the screen is open (it is singleTask) is read from the link itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAutoFriendActivityTest {

	private BackendServer iServer;
	/**
	 * Bob is the link's sender: his user ID goes into the link, and his token reads the relation
	 * afterwards.
	 */
	private JSONObject iBob;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		iBob = Harness.register("bob@example.com", "Bob Smith");
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void linkSenderBefriendedOnceRegistered() throws Exception {
		// Accepting saves Bob's ID as the only one waiting to be sent, compared in its list string
		// form.
		Activity lJoin = Robolectric.buildActivity(JoinActivity.class, openLinkAndAnswer("generic_dialog_yes")).setup().get();
		Harness.settle(4000);
		assertEquals("[" + iBob.getString("iUserId") + "]",
				new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").getUserIDsToSend().toString());

		// Skips Facebook to reach the mail form.
		Harness.tap(lJoin, "no_facebook_post_text");
		Activity lMail = Harness.next(lJoin);
		Harness.type(lMail, "username_first_text_box", "Ann");
		Harness.type(lMail, "username_second_text_box", "Lee");
		Harness.type(lMail, "email_text_box", "ann@example.com");
		Harness.tap(lMail, "mail_login_continue_button");
		Harness.settle(2000);
		// both means mutual as seen from Bob, and the waiting IDs are cleared once they are sent.
		assertEquals("both", Harness.relation(iBob.getString("iAccessToken"), solmeraProfile.getCurrentProfile(lMail).getmUserID()));
		assertTrue(new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").getUserIDsToSend().isEmpty());
	}

	@Test
	public void linkDeclinedSavesNobody() throws Exception {
		// Declining still leads to JoinActivity, but nothing is saved.
		openLinkAndAnswer("generic_dialog_no");
		assertTrue(new solmeraSharedPreference(RuntimeEnvironment.getApplication(), "UserProfile").getUserIDsToSend().isEmpty());
	}

	/** Opens the link, answers the invitation and returns the join screen's intent it leads to. */
	private Intent openLinkAndAnswer(String aButton) throws Exception {
		// The sender travels in the link's userid and username query parameters, alongside
		// link_click_id.
		Intent lLink = new Intent(Intent.ACTION_VIEW, Uri.parse("picpal://open?link_click_id=1&userid=" + iBob.getString("iUserId") + "&username=Bob"));
		ActivityController<DeepLinkAutoFriendActivity> lController = Robolectric.buildActivity(DeepLinkAutoFriendActivity.class, new Intent(lLink)).setup();
		Harness.settle(500);
		// Checked before newIntent, so the dialog tapped below can only come from the second
		// delivery.
		assertNull(ShadowDialog.getLatestDialog());
		lController.newIntent(new Intent(lLink));
		Harness.settle(300);
		Harness.tap(lController.get(), aButton);
		Harness.settle(1000);
		// Yes and no both must lead to the join screen.
		Intent lNext = shadowOf(lController.get()).getNextStartedActivity();
		assertEquals(JoinActivity.class.getName(), lNext.getComponent().getClassName());
		return lNext;
	}
}
