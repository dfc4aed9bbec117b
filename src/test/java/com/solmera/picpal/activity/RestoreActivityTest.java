/*
 * Tests the restore screen and its first contact sync against a local backend. setUp signs up two
 * users through the SMS endpoints, fakes an address-book contact whose number matches one of them,
 * and saves a registered profile for the other. restore() launches the screen and checks that it
 * starts the contacts verifier and then the socket service, in that order. It then runs the
 * verifier by hand, since Robolectric records started services without running them. The tests
 * check either the synced contact and the move to Home, or the network-error dialog shown when the
 * backend was stopped first.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.solmera.picpal.Harness;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.ContactsVerifierService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.BackendServer;

/** Restore and first sync. */
@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
		// Bob is on picpal and in the phone's address book.
		smsUser("447700900123");
		Harness.content("content://com.android.contacts/contacts", new String[]{"_id", "display_name"}, new Object[]{"1", "Bob Roe"});
		// The address book holds the local form 07700 900123 while the backend stores
		// 447700900123, and verifiesContactsAndGoesHome expects the two to be matched.
		Harness.content("content://com.android.contacts/data/phones", new String[]{"data1", "data2"}, new Object[]{"07700 900123", "2"});
		Context lApp = RuntimeEnvironment.getApplication();
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		lProfile.setiIsRegistered("true");
		lProfile.setiRegisteredMean("Mobile");
		// The profile's access token comes from signing up the profile's own mobile.
		lProfile.setAccessToken(smsUser("447700900456"));
		lProfile.setPhoneNumber("447700900456");
		lProfile.setCountryCode("44");
		lProfile.save(lApp);
	}

	@After
	public void tearDown() {
		if (iServer != null)
			iServer.stop();
	}

	/**
	 * Registers aMobile in two steps: it requests an SMS code, then verifies it with the code the
	 * test backend reports through codeFor, and returns iAccessToken from the verify response's
	 * iResult object.
	 */
	private String smsUser(String aMobile) throws Exception {
		Harness.post("register/authenticatebySms", "mobile=" + aMobile);
		return Harness.post("register/verifySmsCode", "mobile=" + aMobile + "&sms_code=" + iServer.codeFor(aMobile)).getJSONObject("iResult").getString("iAccessToken");
	}

	/** Opens the restore screen and runs the contacts service it starts; returns the screen. */
	private static Activity restore() {
		Activity lRestore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		// getNextStartedService pops recorded intents in start order, so the first must be the
		// verifier and the second the socket service; if the screen starts them in the other
		// order, the asserts fail.
		Intent lVerifier = shadowOf(lRestore).getNextStartedService();
		assertEquals(ContactsVerifierService.class.getName(), lVerifier.getComponent().getClassName());
		assertEquals(SocketConnectionService.class.getName(), shadowOf(lRestore).getNextStartedService().getComponent().getClassName());
		// Runs the verifier on the very intent the screen sent, with start id 1.
		Robolectric.buildService(ContactsVerifierService.class, lVerifier).create().startCommand(0, 1);
		// Waits up to 10000 ms until the screen is finishing or the latest dialog is no longer a
		// ProgressDialog; the result is not asserted, so each test checks the outcome itself.
		Harness.settleUntil(() -> lRestore.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return lRestore;
	}

	@Test
	public void verifiesContactsAndGoesHome() throws Exception {
		Activity lRestore = restore();

		List<solmeraContact> lOnPicpal = solmeraContact.getInContacts();
		assertEquals(1, lOnPicpal.size());
		assertEquals("447700900123", lOnPicpal.get(0).getContactUserID());
		assertEquals("Bob Roe", lOnPicpal.get(0).getContactName());
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(lRestore).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lRestore.isFinishing());
	}

	@Test
	public void serverDownOffersRetry() throws Exception {
		iServer.stop();
		// Set to null so that tearDown does not stop the server a second time.
		iServer = null;
		Activity lRestore = restore();

		AlertDialog lRetry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lRetry.isShowing());
		assertEquals(lRestore.getString(R.string.network_error), shadowOf(lRetry).getMessage().toString());
		// No activity is started, so the user stays on the restore screen with the retry dialog.
		assertNull(shadowOf(lRestore).getNextStartedActivity());
	}
}
