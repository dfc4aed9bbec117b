/*
 * Drives the friends screen end to end against a local backend: users are registered and friend
 * requests are made directly through the server's social/addFriend call, then Home is opened and
 * its friends icon tapped so the list shows the resulting groups. Each row is read back as text
 * through the list's adapter and compared with an expected string. Row taps followed by dialog
 * buttons change relationships, which are checked both in the list and on the server through
 * Harness.relation. A second test stops the shared Volley request queue while the screen binds a
 * row that has a profile picture, then restarts it and resumes the screen, checking that the
 * picture still reaches the engine.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.solmera.picpal.Harness;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The friends list from Home's friends icon, grouped, with its row actions. */
@RunWith(RobolectricTestRunner.class)
public class MyFriendsActivityTest {

	/**
	 * Started fresh in setUp and stopped in tearDown, so each test begins with a backend of its
	 * own.
	 */
	private BackendServer iServer;
	/**
	 * Ann, the signed-in app user; her access token and user id are used on both ends of the
	 * friend requests.
	 */
	private solmeraProfile iAnn;
	/**
	 * Set once the friends screen is open; rows() and tap() both read it, so neither may run
	 * before then.
	 */
	private ListView iList;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void groupsAndEveryAction() throws Exception {
		JSONObject lBob = Harness.register("bob@example.com", "Bob Smith");
		JSONObject lCat = Harness.register("cat@example.com", "Cat Jones");
		JSONObject lDan = Harness.register("dan@example.com", "Dan Brown");
		JSONObject lFay = Harness.register("fay@example.com", "Fay Green");
		iAnn = Harness.signIn("ann@example.com", "Ann Lee");
		// Ann asks Bob and Bob asks back, making them friends; Ann asks Cat alone (a sent request,
		// CANCEL); Dan and Fay ask Ann (requests to her, ACCEPT), which gives the expected
		// grouping below.
		ask(iAnn.getAccessToken(), lBob.getString("iUserId"));
		ask(lBob.getString("iAccessToken"), iAnn.getmUserID());
		ask(iAnn.getAccessToken(), lCat.getString("iUserId"));
		ask(lDan.getString("iAccessToken"), iAnn.getmUserID());
		ask(lFay.getString("iAccessToken"), iAnn.getmUserID());
		Harness.bindSocketService();
		// JoinActivity is launched as from the launcher, and the activity it starts next is the
		// Home screen used below.
		Activity lHome = Harness.next(Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_MAIN)).create().get());
		// Home started the contact sync service; the system creates it.
		Harness.contactService(null);
		Harness.tap(lHome, "users_alert_menu");
		Harness.settle(100);
		// The activity Home started from the friends icon holds the list.
		iList = (ListView) Harness.next(lHome).findViewById(R.id.my_friends_list);
		String lGroups = "[Friends, Bob Smith FRIENDS, Requests sent, Cat Jones CANCEL, Friend requests, Dan Brown ACCEPT, Fay Green ACCEPT]";
		// The list reloads when the service's sync ends.
		for (int lWait = 0; lWait < 50 && !rows().toString().equals(lGroups); lWait++)
			Harness.settle(200);
		// The loop above allows up to 50 rounds of 200 ms, about ten seconds, and stops early on a
		// match; if the list never matches, this assertion reports what it last held.
		assertEquals(lGroups, rows().toString());
		// A friend's row hides its button, and its name keeps the row's width.
		for (int i = 0; i < iList.getChildCount(); i++) {
			View lName = iList.getChildAt(i).findViewById(R.id.contact_name);
			// Group title rows have no contact_name view, so a null name passes.
			assertTrue(lName == null || lName.getWidth() > 100);
		}

		// Accepting Dan moves him under Friends; the other button on Fay's request declines it,
		// and confirming on Cat's sent request withdraws it, so Fay and Cat both drop to People
		// you may know with ADD.
		tap("Dan Brown", "login_alert_yes");
		tap("Fay Green", "login_alert_change");
		tap("Cat Jones", "login_alert_yes");
		assertEquals("[Friends, Bob Smith FRIENDS, Dan Brown FRIENDS, People you may know, Cat Jones ADD, Fay Green ADD]", rows().toString());
		assertEquals("both", Harness.relation(lDan.getString("iAccessToken"), iAnn.getmUserID()));
		assertEquals("none", Harness.relation(lFay.getString("iAccessToken"), iAnn.getmUserID()));
		assertEquals("none", Harness.relation(lCat.getString("iAccessToken"), iAnn.getmUserID()));

		// Confirming on Cat's ADD row sends a new request, so she is back under Requests sent and
		// the server reports pending; confirming on Bob's FRIENDS row ends that friendship,
		// leaving none.
		tap("Cat Jones", "generic_dialog_yes");
		tap("Bob Smith", "generic_dialog_yes");
		assertEquals("[Friends, Dan Brown FRIENDS, Requests sent, Cat Jones CANCEL, People you may know, Bob Smith ADD, Fay Green ADD]", rows().toString());
		assertEquals("pending", Harness.relation(lCat.getString("iAccessToken"), iAnn.getmUserID()));
		assertEquals("none", Harness.relation(lBob.getString("iAccessToken"), iAnn.getmUserID()));
	}

	@Test
	public void comingBackLoadsThePictureThatLeavingStopped() throws Exception {
		JSONObject lBob = Harness.register("bob@example.com", "Bob Smith");
		String lToken = lBob.getString("iAccessToken");
		// Uploads a four-byte image as Bob and keeps the id the server returns, which the next
		// call makes his profile picture.
		String lImage = Harness.post("profile/setImage", "access_token=" + lToken + "&query={\"iData\":\"AAECAw==\"}").getJSONObject("iResult").getString("iImageID");
		Harness.post("profile/setData", "access_token=" + lToken + "&query={\"iProfileImageID\":\"" + lImage + "\"}");
		iAnn = Harness.signIn("ann@example.com", "Ann Lee");
		ask(iAnn.getAccessToken(), lBob.getString("iUserId"));
		ask(lToken, iAnn.getmUserID());
		Harness.bindSocketService();
		Activity lHome = Harness.next(Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_MAIN)).create().get());
		Harness.contactService(null);
		// Waits up to ten seconds for the synced contacts to carry Bob with that image id, so his
		// row will ask for the picture.
		assertTrue(Harness.settleUntil(() -> PicpalApplication.getiFacebookContacts().stream().anyMatch(c -> lImage.equals(c.getUserImageID())), 10000));
		Harness.settle(2000);
		Harness.tap(lHome, "users_alert_menu");
		// The list binds Bob's row and asks for his picture, and the user leaves before it comes.
		RequestQueue lNetwork = solmeraVolleySingleton.getInstance(lHome).getRequestQueue();
		// With the queue stopped, the picture request made while the row is bound is held rather
		// than sent.
		lNetwork.stop();
		// The friends screen is built from the intent Home just started, brought up, then paused
		// while the request is still held.
		ActivityController<MyFriendsActivity> lFriends = Robolectric.buildActivity(MyFriendsActivity.class, shadowOf(lHome).getNextStartedActivity()).setup().pause();
		lNetwork.start();
		lFriends.resume();
		// After the queue restarts and the screen resumes, the picture must be in the engine
		// within five seconds.
		assertTrue(Harness.settleUntil(() -> solmeraPicpalEngine.getInstance(lHome).doesProfileImageExist(lImage) != null, 5000));
	}

	/**
	 * Sends a friend request from the holder of aToken to aFriendID.
	 */
	private static void ask(String aToken, String aFriendID) throws Exception {
		Harness.call("PUT", "social/addFriend", "access_token=" + aToken + "&friend_id=" + aFriendID);
	}

	/** Each row: a group's title, or a contact's name and status. */
	private List<String> rows() {
		List<String> lRows = new ArrayList<>();
		for (int i = 0; i < iList.getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row, so every position is
			// read, not only those laid out on screen.
			View lRow = iList.getAdapter().getView(i, null, iList);
			TextView lName = lRow.findViewById(R.id.contact_name);
			// A row with no contact name is a group header and is read from its category text
			// instead.
			lRows.add(lName == null ? ((TextView) lRow.findViewById(R.id.friends_category_textview)).getText().toString()
					: lName.getText() + " " + ((TextView) lRow.findViewById(R.id.user_status)).getText());
		}
		return lRows;
	}

	/** Taps the contact's row, then the dialog's button. */
	private void tap(String aName, String aButton) {
		for (int i = 0; i < iList.getCount(); i++) {
			View lRow = iList.getAdapter().getView(i, null, iList);
			TextView lName = lRow.findViewById(R.id.contact_name);
			if (lName != null && lName.getText().toString().equals(aName)) {
				// The click goes to the row's main_layout in the freshly built row, then the
				// dialog gets 100 ms to show.
				lRow.findViewById(R.id.main_layout).performClick();
				Harness.settle(100);
				// The dialog button is looked up in the activity that owns the list.
				Harness.tap((Activity) iList.getContext(), aButton);
				Harness.settle(1000);
				return;
			}
		}
		// Reached only when no row carries that exact name.
		throw new AssertionError("No row for " + aName);
	}
}
