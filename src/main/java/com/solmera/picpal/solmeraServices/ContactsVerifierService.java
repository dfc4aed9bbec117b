/*
 * Runs as a started Android service that keeps the app-wide contacts map in step with the phone
 * book and the server. onCreate takes the shared contacts map and user profile from the
 * application and builds country-code lookups. It then starts a Timer that fires at once and then
 * every 300 seconds. Each tick reloads contacts from the database if the map is empty and merges
 * phone-book numbers into the map. It then posts the SHA-1 hashes of all user IDs to the verify
 * URL. A ContactsDataParser applies the reply, and sendLocalBroadcast reports the outcome on the
 * main thread. An error recorded there makes the next onStartCommand restart the timer.
 */
package com.solmera.picpal.solmeraServices;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsVerifierService extends Service {
    private static final String TAG = "ContactListActivity";
    /**
     * Period between timer runs, in seconds; 300 s is five minutes.
     */
    private static final int TIMER_DELAY = 300;
    /**
     * Zero seconds, so the first run starts as soon as the timer is scheduled.
     */
    private static final int INITIAL_TIMER_DELAY = 0;

    private ConcurrentHashMap<String,solmeraContact> mContacts;
    private solmeraProfile mUserProfile = null;
    private Timer mTimer = null;
    /**
     * Rebuilt in each request's getParams and read by the parser to turn reply hashes back into
     * user IDs; cleared once parsing completes.
     */
    private HashMap<String, String> lHashToContactsMap = null;
    /**
     * Set on the main thread by sendLocalBroadcast and read and reset in onStartCommand.
     */
    private boolean mErrorOccured = false;
    /**
     * Country calling code to the supported-country entry that contains it.
     */
    private HashMap<String, String> mCountryCodeList;
    private HashMap<String, String> mIsoCodeMap;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d("ContactVerifierService", "Service created");
        mContacts = ((PicpalApplication)getApplicationContext()).getContactsList();
        mUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();

        mCountryCodeList = new HashMap<>();
        mIsoCodeMap = solmeraGenericUtils.getCountryCodeToIsoList(this);
        ArrayList<String> list = solmeraGenericUtils.getSupportedCountriesList(this);
        for (String iso : list) {
            // Takes the text from two characters after "(" up to ")". For example, an entry shaped
            // like "Name (+44)" gives "44".
            String code = iso.substring(iso.indexOf("(") + 2, iso.indexOf(")"));
            mCountryCodeList.put(code, iso);
        }

        // Timer runs its tasks on its own background thread, so the phone-book queries and map
        // updates below stay off the main thread.
        mTimer = new Timer();
        startTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the previous verification failed, restart the timer so the
        // verification runs again right away instead of waiting for the next period
        if( mErrorOccured ) {
            // A cancelled Timer cannot be scheduled again, which is why a new Timer is created
            // before startTimer.
            cancelTimer();

            mTimer = new Timer();
            startTimer();
        }
        // Cleared on every start so only a failure after this command triggers another restart.
        mErrorOccured = false;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops future runs; a run already in progress finishes.
        cancelTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    private void startTimer()
    {
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // When the in-memory map is empty, the status flag is stored as false and the
                // saved contacts are loaded. A broadcast then goes out at once if any exist, so
                // listeners can show cached contacts before the server answers.
                if(mContacts.size() == 0 ){
                    solmeraGenericUtils.storeContactsVerificationStatusFlag(getApplicationContext(), false);
                    loadContactsFromDatabase();
                    if(mContacts.size() > 0 ) {
                        sendLocalBroadcast(true); /* just sending intent bc. of the previous contact details */
                    }
                }
                // The phone-book merge runs first so the request below includes numbers just
                // found.
                fetchPhoneContacts();
                checkForRegisteredUsers();
            }
        };

        // Timer.schedule with a period uses fixed delay, so a slow run pushes the next one back.
        mTimer.schedule(t, TimeUnit.SECONDS.toMillis(INITIAL_TIMER_DELAY), TimeUnit.SECONDS.toMillis(TIMER_DELAY));

    }

    private void cancelTimer() {
        if( mTimer != null )
        {
            mTimer.cancel();
        }
    }

    /**
     * Keys by user ID, so a database contact replaces any in-memory entry with the same ID.
     */
    private void loadContactsFromDatabase()
    {
        List<solmeraContact> contacts = solmeraContact.getContacts();
        for (solmeraContact contact : contacts) {
            mContacts.put(contact.getContactUserID(), contact);
        }

    }


    /**
     * Volley calls getParams when it builds the POST body, so the hashes reflect the map at send
     * time rather than at enqueue time.
     */
    private void checkForRegisteredUsers() {
        solmeraVolleySingleton instance = solmeraVolleySingleton.getInstance(getApplicationContext());
        RequestQueue lQueue = instance.getRequestQueue();

        StringRequest myReq = new StringRequest(Request.Method.POST,
                FeedConfig.getContactsVerifyUrl(),
                createMyReqSuccessListener(),
                createMyReqErrorListener()) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // A fresh map for each request; the parser for that reply reads whichever map this
                // field holds when the reply arrives.
                lHashToContactsMap = new HashMap<>();

                JSONArray jsonArray = new JSONArray();

                Iterable<solmeraContact> contacts = mContacts.values();
                for (solmeraContact contact : contacts) {
                    // Contacts whose hash comes back null are left out of both the query and the
                    // hash map.
                    String lHashOfUserID = solmeraGenericUtils.sha1Hash(contact.getContactUserID());
                    if(lHashOfUserID != null) {
                        lHashToContactsMap.put(lHashOfUserID, contact.getContactUserID());
                        jsonArray.put(lHashOfUserID);
                    }
                }
                Logger.d("ContactVerifierService", "Size of contacts list is " +jsonArray.length());
                // Without a profile the POST is sent with no parameters at all.
                if( mUserProfile != null ) {
                    if (jsonArray.toString() != null) {
                        params.put("query", jsonArray.toString());
                    }
                    if (mUserProfile.getAccessToken() != null) {
                        params.put("access_token", mUserProfile.getAccessToken());
                    }
                    if (mUserProfile.getRefreshToken() != null) {
                        params.put("refresh_token", mUserProfile.getRefreshToken());
                    }
                    if (mUserProfile.getPhoneNumber() != null) {
                        // The user's phone number is sent under both "mobile" and "user_id".
                        params.put("mobile", mUserProfile.getPhoneNumber());
                        params.put("user_id", mUserProfile.getPhoneNumber());
                    }
                    Logger.d("ContactInformation", "My param format is " + params.keySet().toString());
                }
                return params;
            }
        };
        Logger.d("ContactInformation", "My request format is " + myReq.toString());
        // 20-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 20 seconds.
        myReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        lQueue.add(myReq);
    }

    public Response.Listener<String> createMyReqSuccessListener()
    {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d("Response", response.toString());
                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply without an "iResult" array throws JSONException, which is caught
                    // below and still broadcasts success.
                    JSONArray tokenObject = obj.getJSONArray("iResult");
                    Logger.d("ContactInformation", obj.toString());
                    // The parser updates the shared mContacts map in place, using the hash map
                    // built for this request.
                    ContactsDataParser parser = new ContactsDataParser(tokenObject, lHashToContactsMap,mContacts) {
                        @Override
                        public void onParseComplete(boolean aSuccess, Object aParsedData) {

                            try {
                                lHashToContactsMap.clear();
                            } catch (Exception e) {
                                Logger.e(TAG, "Exception Occured.");
                            }
                            // Broadcasts success whatever aSuccess the parser reported.
                            sendLocalBroadcast(true);

                        }
                    };
                    parser.parseData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendLocalBroadcast(true);
                }
            }
        };
    }

    public Response.ErrorListener createMyReqErrorListener()
    {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The false result sets mErrorOccured, so the next onStartCommand restarts the
                // timer instead of waiting up to five minutes.
                sendLocalBroadcast(false);
                Logger.d("Error.Response", error.toString());
                Logger.d(TAG, "Response with Error");
            }
        };
    }

    /**
     * Posting to the main looper runs the flag update, database refresh and broadcast on the main
     * thread whichever thread called this.
     */
    private void sendLocalBroadcast(final boolean aSuccess ) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                LocalBroadcastManager locMang = LocalBroadcastManager.getInstance(getApplicationContext());
                // Receivers must register for this exact action string to hear the outcome.
                Intent intent = new Intent("com.groupie.contactsVerifierService");
                // The extra is the inverse of aSuccess: true means the request failed.
                intent.putExtra("Error", !aSuccess );
                mErrorOccured = !aSuccess;
                ((PicpalApplication) getApplicationContext()).refreshDatabase();
                // Stored as true after both success and failure, marking that a verification round
                // has finished.
                solmeraGenericUtils.storeContactsVerificationStatusFlag(getApplicationContext(), true);
                locMang.sendBroadcast(intent);
            }
        });
    }

    /**
     * Saves each contact one by one; a null iterable saves nothing.
     */
    private void StorePhoneContacts(Iterable<solmeraContact> contacts ) {
        if(contacts != null) {
            for (solmeraContact contact : contacts) {
                contact.save();
            }
        }
    }

    /**
     * Snapshots the contacts currently marked as phone contacts and removes each number seen again
     * in the phone book. The leftovers are numbers no longer in the phone book: they lose the
     * phone-contact flag, and unregistered ones are deleted from both the database and the map.
     */
    private void fetchPhoneContacts()
    {
        HashMap<String, solmeraContact> currentPhoneContacts = new HashMap<>();
        Iterator<solmeraContact> iterator = mContacts.values().iterator();
        while(iterator.hasNext())
        {
            solmeraContact cntData = iterator.next();
            if(cntData.isPhoneContact())
            {
                currentPhoneContacts.put(cntData.getContactUserID(), cntData);
            }
        }

        ContentResolver cr = getContentResolver();
        // The HAS_PHONE_NUMBER column serves as the whole selection, so only contacts with at
        // least one number are returned.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, ContactsContract.Contacts.HAS_PHONE_NUMBER, null, null);

        if ((cur != null ? cur.getCount() : 0) > 0) {
            String countryCode;
            solmeraProfile userProf = ((PicpalApplication)getApplication()).getProfileUser();
            if (userProf != null) {
                countryCode = userProf.getCountryCode();
            } else {
                // Country code "1" is used when there is no profile.
                countryCode = "1";
            }

            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                // One query per contact for its phone rows; a contact with several numbers yields
                // several entries, all with the same name.
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);

                while (pCur.moveToNext()) {
                    String name = cur.getString(cur.getColumnIndex("display_name"));
                    String phone = pCur.getString(pCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String tag = "";

                    // getPhoneType returns null for types it does not list, in which case the tag
                    // stays "".
                    if( getPhoneType(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) != null )
                    {
                        tag = getPhoneType(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                    }

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // The ISO region comes from the profile's country code, or from the
                        // device's current country when that code is not in the map.
                        String iso = mIsoCodeMap.get(countryCode);
                        if (iso == null)
                            iso = solmeraGenericUtils.getCurrentCountryIso(getApplicationContext());
                        Phonenumber.PhoneNumber phoneNum = phoneUtil.parse(phone, iso);
                        // Normalises to country code plus national number. For example, "(555)
                        // 010-2030" parsed with country code 1 becomes "15550102030". If parsing
                        // fails, the raw text is kept and only stripped of non-digits below.
                        phone = ""+phoneNum.getCountryCode()+phoneNum.getNationalNumber();
                    } catch (NumberParseException e) {
                        Logger.w(tag, "Invalid number: " + phone);
                        e.printStackTrace();
                    }

                    // Removes every non-digit, so the stored ID is digits only.
                    Pattern pattern = Pattern.compile("[^\\d]");
                    Matcher m = pattern.matcher(phone);
                    phone = m.replaceAll("");

                    // Results shorter than three digits are skipped.
                    if( phone.length() >= 3 ) {
                        String temName = "";
                        if( name != null )
                        {
                            temName = name.toString();
                        }

                        solmeraContact contact;

                        // An existing contact takes the phone-book name; a new one is created and
                        // added to the shared map under the digit string.
                        if( mContacts.containsKey(phone.toString()) ) {
                            contact = mContacts.get(phone.toString());
                            contact.setContactName(temName);
                        } else {
                            contact = new solmeraContact();
                            contact.setContactUserID(phone.toString());
                            mContacts.put(contact.getContactUserID(), contact);
                            contact.setContactName(temName);
                        }
                        contact.setIsPhoneContact(true);
                        // Removing the number from the snapshot marks it as still present in the
                        // phone book.
                        currentPhoneContacts.remove(phone.toString());
                        contact.setTag(tag);
                        contact.save();
                    }
                }
                pCur.close();
            }
            if( cur != null ) {
                cur.close();
            }

            iterator = currentPhoneContacts.values().iterator();
            while(iterator.hasNext()) {
                solmeraContact cntData = iterator.next();
                // Registered contacts stay in the map with the phone-contact flag cleared; only
                // unregistered ones are removed below.
                cntData.setIsPhoneContact(false);

                if(cntData.isRegistered() == false) {
                    solmeraContact.removeContact(cntData.getContactUserID());
                    mContacts.remove(cntData.getContactUserID());
                }
            }

            currentPhoneContacts.clear();
        } else if (cur != null) {
            cur.close();
        }
    }

    /**
     * Adds ten contacts with IDs "5550000000" to "5550000009" inside one transaction, skipping IDs
     * already in the map.
     */
    void tempContacts( )
    {
        ActiveAndroid.beginTransaction();
        for( int i=0; i<10; i++ )
        {
            solmeraContact lContact = new solmeraContact();
            lContact.setContactUserID("555000000"+i);
            lContact.setContactName("TestContact" +i);

            if( !mContacts.containsKey(lContact.getContactUserID()))
            {
                mContacts.put(lContact.getContactUserID(), lContact);
                lContact.save();
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Turns the Phone.TYPE column text into a label. Types not listed return null, and text that
     * is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    private String getPhoneType(String typeInt){
        String phoneTag = null;
        switch (Integer.valueOf(typeInt)) {

            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                phoneTag = "Assistant";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                phoneTag = "Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                phoneTag = "Home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                phoneTag = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                phoneTag = "Car";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                phoneTag = "MMS";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                phoneTag = "Fax Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                phoneTag = "Work Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                phoneTag = "Work Pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                phoneTag = "Other Fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                phoneTag = "Other";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                phoneTag = "Main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                phoneTag = "ISDN";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                phoneTag = "Fax Home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                phoneTag = "Callback";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                phoneTag = "Company Main";
                break;
            default:
                break;
        }
        return phoneTag;
    }
}
