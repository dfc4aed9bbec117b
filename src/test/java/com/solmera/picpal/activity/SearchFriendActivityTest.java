/*
 * Drives the friend search screen against a local backend, with Bob registered and Ann signed in
 * as the app's user. setUp opens Home through JoinActivity with a MAIN intent, clicks the second
 * entry of the hamburger menu, and keeps the screen that click starts as iSearch. status() and
 * tapRow() read and act on the first result row only, so every search in the tests must leave the
 * wanted user at the top. After each step, the relation between the two users is read back from
 * the backend to confirm what the app sent.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Search users from Home's "My friends" and add, cancel, accept or unfriend them. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {

	private BackendServer iServer;
	private JSONObject iBob;
	private solmeraProfile iAnn;
	private Activity iSearch;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		// Holds the registration response, whose iAccessToken is used below to query the backend
		// as Bob.
		iBob = Harness.register("bob@example.com", "Bob Smith");
		iAnn = Harness.signIn("ann@example.com", "Ann Lee");
		Harness.bindSocketService();
		// Home is taken as the next activity Join starts once a profile is signed in, and its menu
		// is used below.
		Activity lHome = Harness.next(Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_MAIN)).create().get());
		Harness.settle(500);
		((ListView) Harness.view(lHome, "hamburger_menu_list")).performItemClick(null, 1, 1);
		Harness.settle(100);
		iSearch = Harness.next(lHome);
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void addCancelAcceptAndUnfriend() throws Exception {
		Harness.type(iSearch, "search_username_edittext", "bob");
		Harness.settle(1000);
		// Typing three or more characters searches without a button tap; the 1000 ms wait lets the
		// result row appear.
		assertEquals("ADD", status());

		tapRow("generic_dialog_yes");
		// The relation is read with Bob's token towards Ann's user ID, and Ann's request shows
		// there as pending.
		assertEquals("pending", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));
		assertEquals("CANCEL", status());

		tapRow("login_alert_yes");
		assertEquals("none", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));

		// Bob sends Ann a request directly on the backend, so the app's next search offers it as
		// one to accept.
		Harness.call("PUT", "social/addFriend", "access_token=" + iBob.getString("iAccessToken") + "&friend_id=" + iAnn.getmUserID());
		// Searching "smith" must again put Bob in the first row, so that status() and tapRow() act
		// on him.
		Harness.type(iSearch, "search_username_edittext", "smith");
		Harness.settle(1000);
		assertEquals("ACCEPT", status());
		tapRow("login_alert_yes");
		assertEquals("both", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));
		assertEquals("FRIENDS", status());

		tapRow("generic_dialog_yes");
		assertEquals("none", Harness.relation(iBob.getString("iAccessToken"), iAnn.getmUserID()));
		assertEquals("ADD", status());
	}

	/**
	 * The signed-in user's own entry is dropped, leaving the empty message; under 3 characters
	 * shows neither; blank text is refused; a failed search says so.
	 */
	@Test
	public void ownNameShortTextBlankAndFailure() {
		View lList = iSearch.findViewById(R.id.search_friend_list);
		View lEmpty = iSearch.findViewById(R.id.empty_list_message_text);
		Harness.type(iSearch, "search_username_edittext", "ann");
		Harness.settle(1000);
		// Ann's own entry is the only match and is dropped, so the list stays hidden and the empty
		// message shows.
		assertEquals(View.INVISIBLE, lList.getVisibility());
		assertEquals(View.VISIBLE, lEmpty.getVisibility());

		Harness.type(iSearch, "search_username_edittext", "an");
		Harness.settle(100);
		assertEquals(View.INVISIBLE, lList.getVisibility());
		assertEquals(View.INVISIBLE, lEmpty.getVisibility());

		Harness.type(iSearch, "search_username_edittext", "  ");
		Harness.tap(iSearch, "search_friend_button");
		Harness.settle(100);
		assertEquals("Please enter a name to search", ShadowToast.getTextOfLatestToast());

		// With the backend stopped, the search fails and the generic dialog body carries the error
		// text.
		iServer.stop();
		Harness.type(iSearch, "search_username_edittext", "bob");
		Harness.settle(1000);
		assertEquals("Error in searching. Try again later.", ((TextView) Harness.view(iSearch, "generic_dialog_body")).getText().toString());
	}

	/**
	 * Reads the status label of the first visible row, and throws if the list has no children.
	 */
	private String status() {
		ListView lList = (ListView) iSearch.findViewById(R.id.search_friend_list);
		return ((TextView) lList.getChildAt(0).findViewById(R.id.user_status)).getText().toString();
	}

	/** Taps the first result, then the dialog's button. */
	private void tapRow(String aButton) {
		ListView lList = (ListView) iSearch.findViewById(R.id.search_friend_list);
		// The click is made on the row's main_layout view, not through the ListView's item click.
		lList.getChildAt(0).findViewById(R.id.main_layout).performClick();
		Harness.settle(100);
		Harness.tap(iSearch, aButton);
		// The 1000 ms wait lets the request sent by the dialog button finish before callers check
		// the relation.
		Harness.settle(1000);
	}
}
