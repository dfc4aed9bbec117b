package com.solmera.picpal.solmeraServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.Harness;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The phone book checked at the backend by ContactsVerifierService. */
@RunWith(RobolectricTestRunner.class)
public class ContactsVerifierServiceTest {

	/** The phone's contacts: each row is id, name, number. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static so the provider instance that Robolectric creates sees the rows the test adds;
		 * setUp clears it, so rows from an earlier test do not carry over.
		 */
		static final List<String[]> sPeople = new ArrayList<>();

		@Override
		public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArguments, String aOrder) {
			// Any URI that does not start with the phone data URI is answered as the contact list,
			// so the URI decides which columns and rows come back.
			boolean lPhones = aUri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
			// Phone queries get number and type columns; contact-list queries get id and
			// display_name.
			MatrixCursor lCursor = new MatrixCursor(lPhones ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}
					: new String[]{ContactsContract.Contacts._ID, "display_name"});
			for (String[] lPerson : sPeople) {
				// Contact-list queries get one row per person; phone queries get only the person
				// whose id equals the first selection argument, so a phone query needs a non-null
				// argument array with the contact id first. For arguments {"2"} the cursor holds
				// the single row "+44 7700 900456" with TYPE_MOBILE as a string.
				if (!lPhones)
					lCursor.addRow(new Object[]{lPerson[0], lPerson[1]});
				else if (lPerson[0].equals(aArguments[0]))
					lCursor.addRow(new Object[]{lPerson[2], String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)});
			}
			// Projection, selection text and sort order are ignored.
			return lCursor;
		}

		/**
		 * The write methods do nothing and report null or zero changes.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri aUri) { return null; }
		@Override public Uri insert(Uri aUri, ContentValues aValues) { return null; }
		@Override public int delete(Uri aUri, String aSelection, String[] aArguments) { return 0; }
		@Override public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArguments) { return 0; }
	}

	private BackendServer iServer;
	/**
	 * A test instance is created for each test, so this list starts empty in each test.
	 */
	private final List<Intent> iResults = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		iServer = Harness.startBackend();
		Harness.resetStatics();
		((PicpalApplication) RuntimeEnvironment.getApplication()).getContactsList().clear();
		// Registering under the contacts authority sends the service's contacts queries to
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.sPeople.clear();
		// Numbers are stored with a plus sign and spaces, while the assertions look contacts up as
		// 447700900123, so the saved key holds digits only.
		PhoneBook.sPeople.add(new String[]{"1", "Carl", "+44 7700 900123"});
		PhoneBook.sPeople.add(new String[]{"2", "Dora", "+44 7700 900456"});
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				// Every verifier broadcast is kept in order, so iResults.size() counts finished
				// runs.
				iResults.add(aIntent);
			}
		}, new IntentFilter("com.groupie.contactsVerifierService"));
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	/** A phone user registered at the backend by the SMS code. */
	private JSONObject registerMobile(String aMobile) throws Exception {
		// Asks for an SMS code, then verifies it with the code the backend holds for that number;
		// the iResult object carries the new user's tokens.
		Harness.post("register/authenticatebySms", "mobile=" + aMobile);
		return Harness.post("register/verifySmsCode", "mobile=" + aMobile + "&sms_code=" + iServer.codeFor(aMobile)).getJSONObject("iResult");
	}

	/** Signs the app in as a phone user and registers Carl, who is in the phone book. */
	private solmeraProfile signInWithCarlRegistered() throws Exception {
		// Carl is registered before the service runs so the backend knows his number as a user.
		registerMobile("447700900123");
		JSONObject lAnn = registerMobile("447700900999");
		Application lApp = RuntimeEnvironment.getApplication();
		solmeraProfile lProfile = solmeraProfile.getCurrentProfile(lApp);
		lProfile.setAccessToken(lAnn.getString("iAccessToken"));
		lProfile.setRefreshToken(lAnn.getString("iRefreshToken"));
		lProfile.setPhoneNumber("447700900999");
		// The profile is saved before any service start in the tests.
		lProfile.save(lApp);
		return lProfile;
	}

	@Test
	public void phoneContactsAreHashedVerifiedSavedAndTold() throws Exception {
		signInWithCarlRegistered();
		Robolectric.buildService(ContactsVerifierService.class).create().startCommand(0, 1);
		Harness.settle(1500);
		assertEquals(1, iResults.size());
		// The default of true makes a missing Error extra fail the assertion.
		assertFalse(iResults.get(0).getBooleanExtra("Error", true));
		assertTrue(solmeraContact.getContact("447700900123").isRegistered());
		assertEquals("Carl", solmeraContact.getContact("447700900123").getContactName());
		// Dora has an entry, but her number was never registered at the backend.
		assertFalse(solmeraContact.getContact("447700900456").isRegistered());
	}

	@Test
	public void aFailedCheckIsToldAndTheNextStartRetriesAtOnce() throws Exception {
		solmeraProfile lProfile = signInWithCarlRegistered();
		String lToken = lProfile.getAccessToken();
		// The backend refuses this token, so the first run reports an error and marks no one
		// registered.
		lProfile.setAccessToken("stale");
		ServiceController<ContactsVerifierService> lController = Robolectric.buildService(ContactsVerifierService.class).create().startCommand(0, 1);
		Harness.settle(1500);
		assertEquals(1, iResults.size());
		// The default of false makes a missing Error extra fail here.
		assertTrue(iResults.get(0).getBooleanExtra("Error", false));
		assertFalse(solmeraContact.getContact("447700900123").isRegistered());

		lProfile.setAccessToken(lToken);
		// A second start command on the same service instance, with start id 2, runs the check
		// again without a new service.
		lController.startCommand(0, 2);
		Harness.settle(1500);
		assertEquals(2, iResults.size());
		assertFalse(iResults.get(1).getBooleanExtra("Error", true));
		assertTrue(solmeraContact.getContact("447700900123").isRegistered());
	}
}
