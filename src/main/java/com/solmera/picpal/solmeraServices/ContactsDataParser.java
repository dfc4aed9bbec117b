/*
 * Applies a contact-verification reply from the server to the shared in-memory contacts and saves
 * each changed contact. parseData runs the work on an AsyncTask background thread and then calls
 * the subclass's onParseComplete on the main thread with the result. The work has two passes. The
 * first marks every contact that was sent as unregistered. The second walks the reply array and
 * marks each contact it finds as registered, adding its image ID and, for contacts that are not
 * phone contacts, its display name. The hash map passed in links each user-ID hash in the reply
 * back to a user ID, which then keys the contacts map.
 */
package com.solmera.picpal.solmeraServices;

import android.os.AsyncTask;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraContact;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ContactsDataParser {

    /**
     * Written by the background thread and read in onPostExecute; AsyncTask orders those two
     * steps, so the callback sees the finished value.
     */
    private Object iParsedData;
    private JSONArray mContacts;
    /**
     * Maps the SHA-1 hash of each user ID sent to the server back to that user ID; its values are
     * the IDs that were queried.
     */
    private HashMap<String, String> mContactHashMap;
    /**
     * The caller's map keyed by user ID. It is changed in place and also returned as the parsed
     * data.
     */
    private ConcurrentHashMap<String, solmeraContact> mContactsList;

    public ContactsDataParser(JSONArray aJSONString,HashMap<String, String> aContactsHashMap,ConcurrentHashMap<String, solmeraContact> aContacts ) {
        Logger.d("ContactDataParser", "class is getting called");
        mContacts =aJSONString;
        mContactHashMap=aContactsHashMap;
        mContactsList=aContacts;
        iParsedData = null;
    }

    public Object getParsedData()
    {
        return iParsedData;
    }

    /**
     * Uses AsyncTask, so this must be called on the main thread. onParseComplete then runs on that
     * thread after the background pass ends.
     */
    public void parseData()  {
        AsyncTask<Void, Void, Void> lTask = new AsyncTask<Void, Void, Void>() {
            // Set to true only after jsonParseContactData returns normally.
            boolean lSuccess = false;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Logger.d("ContactDataParser", "jsonParsecontactdata is calling");
                    iParsedData = jsonParseContactData();
                    lSuccess = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onParseComplete(lSuccess,iParsedData);
            }
        };

        lTask.execute((Void) null, null, null);
    }

    public abstract void onParseComplete(boolean aSuccess, Object Data);

    private Object jsonParseContactData() throws JSONException {
        Logger.d("ContactDataParser", "jsongparsecontactdata() method is executing");

        // With no hash map there is nothing to match the reply against, so the contacts are
        // returned untouched.
        if (mContactHashMap == null) {
            return mContactsList;

        } else {
            try {
                // Resets every queried contact first, so a contact the server leaves out of the
                // reply ends up saved as unregistered.
                for (String IDHash : mContactHashMap.values()) {
                       Logger.d("ContactDataParser", "getting contacts from hashed contact. " + IDHash);
                    solmeraContact contact = mContactsList.get(IDHash);
                    if(contact == null) {
                        Logger.d("ContactDataParser", "contact is null.");
                    }
                       else {
                        Logger.d("ContactDataParser", "contact is not null. making is register false for " + contact.getContactName());
                        contact.setIsRegistered(false);
                        if(contact.getContactUserID().equals("910000000001")) {
                            Logger.d("ContactDataParser", "TestNumber Contact is not registered");
                        }
                        contact.save();
                    }
                }

                // optString gives "" for a missing key instead of throwing, so an incomplete entry
                // still reaches the lookup below.
                for (int i = 0; i < mContacts.length(); i++) {
                    JSONObject j1 = mContacts.getJSONObject(i);
                    String userIDHash = j1.optString("iUserIDHash");
                    String isRegistered ="true";
                    String iProfileImageID = j1.optString("iProfileImageID");
                    String iName = j1.optString("iDisplayName");
                    // Two-step lookup: reply hash to user ID through the hash map, then user ID to
                    // contact; an entry with no contact is skipped.
                    solmeraContact contact = mContactsList.get(mContactHashMap.get(userIDHash));
                    if (contact != null) {
                        if (isRegistered != null && isRegistered.equals("true"))
                            contact.setIsRegistered(true);
                        else
                            contact.setIsRegistered(false);
                        if(contact.getContactUserID().equals("910000000001")) {
                            Logger.d("ContactDataParser", "TestNumber Contact is not registered");
                        }
                        // An empty image ID or the literal text "null" keeps the current image
                        // URL.
                        if( iProfileImageID != null && !iProfileImageID.equals("null") && !iProfileImageID.equals("")){
                            contact.setContactImageUrl(iProfileImageID);
                        }
                        // NOTE: name will not get updated to avoid affecting phone contacts
                        if( !contact.isPhoneContact())
                        {
                            // Only contacts not taken from the phone book take the server's
                            // display name.
                            contact.setContactName(iName);
                        }
                        contact.save();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned object is the same map instance that was passed in.
            return mContactsList;
        }

    }
}
