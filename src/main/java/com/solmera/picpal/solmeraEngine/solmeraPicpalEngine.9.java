package com.solmera.picpal.solmeraEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;
import com.facebook.share.model.ShareLinkContent;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine for user search, invitations, preview-image cleanup, the app-rating prompt and system
 * friends. Results reach callers through the listener they pass in.
 */
public class solmeraPicpalEngine {

    private solmeraHttpExecutor iSearchExecutor = null;
    private SharedPreferences iSharedPreferences;
    private Context iContext;
    private solmeraFacebookUtils iFacebookUtil;
    private solmeraHttpEngine iHttpEngine;

    public void searchUser(final String aUserName,
                           final solmeraPicpalEngineCallbacks.OnUserSearchListener aListener) {
        Logger.d("solmeraPicpalEngine", "searchUser()++");

        if (null == aUserName) {
            Logger.d("solmeraPicpalEngine", "aUserName is null.Return");
            Logger.d("solmeraPicpalEngine", "searchUser()--");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Searching user for aUsername " + aUserName);

        // Any search still running is cancelled first, so only the latest query reports back. The
        // lock is shared with the completion callback, which also clears this field.
        synchronized (this) {
            if (iSearchExecutor != null) {
                iSearchExecutor.cancelExecutor(iContext);
                iSearchExecutor = null;
            }
        }

        final solmeraPicpalEngine engine = this;
        iSearchExecutor = iHttpEngine.searchUser(aUserName, new solmeraHttpEngineCallbacks.OnUserSearchListener() {
            @Override
            public void onSearchComplete(String aError, String aResponse) {
                // Clears the executor under the same lock that cancel uses, so a search that has
                // already finished is not cancelled again later.
                synchronized (engine) {
                    iSearchExecutor = null;
                }
                Logger.d("solmeraPicpalEngine", "onSearchComplete()++");
                // On error the listener gets the error and a null list, never a partial list.
                if (null != aError) {
                    Logger.e("solmeraPicpalEngine", "error: " + aError);
                    if (null != aListener) {
                        aListener.onUserSearchComplete(aError,
                                null);
                    }
                    Logger.d("solmeraPicpalEngine", "onSearchComplete()--");
                    return;
                }

                try {
                    ArrayList<solmeraFacebookContact> lContactsList = new ArrayList();
                    // lReply contains the server response
                    JSONObject lReply = new JSONObject(aResponse);
                    // lUsersList contains the contacts list
                    JSONArray lUsersList = lReply.getJSONArray("iResult");
                    //If lUsersList is empty
                    if (0 == lUsersList.length()) {
                        Logger.w("solmeraPicpalEngine", "No users found");
                        if (null != aListener) {
                            aListener.onUserSearchComplete(null,
                                    lContactsList);
                        }
                    }

                    for (int lUsersCount = 0; lUsersCount < lUsersList.length(); lUsersCount++) {
                        JSONObject lUserInfo = lUsersList.getJSONObject(lUsersCount);
                        String lUserID = lUserInfo.getString("iUserID");
                        if(null == lUserID) {
                            Logger.e("solmeraPicpalEngine", "aUserID null. Continue");
                            continue;
                        }

                        String lUsername = lUserInfo.getString("iUsername");
                        String lProfileImageID = lUserInfo.getString("iProfileImageID");
                        String lDisplayName = lUserInfo.getString("iDisplayName");
                        String lVersion = lUserInfo.getString("version");
                        String lConnectionStatus = lUserInfo.getString("connectionStatus");

                        //Construct Facebook contact object
                        solmeraFacebookContact lUserContact = new solmeraFacebookContact();

                        lUserContact.setUserID(lUserID);
                        lUserContact.setUserName(lUsername);
                        lUserContact.setUserImageID(lProfileImageID);
                        lUserContact.setiDisplayName(lDisplayName);
                        lUserContact.setiUserVersion(lVersion);
                        // A JSON null read through getString comes back as the string "null". Both
                        // that and Java null become "none", so every contact always carries a
                        // status.
                        if(null == lConnectionStatus ||
                                lConnectionStatus.equals("null")) {
                            Logger.d("solmeraPicpalEngine", "lConnection status is null. assigning none");
                            lConnectionStatus = "none";
                        }

                        Logger.d("solmeraPicpalEngine", "lUserID: " + lUserID
                        + " lUsername: " + lUsername
                        + " lProfileImageID: " + lProfileImageID
                        + " lDisplayName: " + lDisplayName
                        + " lVersion: " + lVersion);

                        lUserContact.setUserStatus(lConnectionStatus);

                        lContactsList.add(lUserContact);
                    }

                    if(null != aListener) {
                        aListener.onUserSearchComplete(null,
                                lContactsList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("solmeraPicpalEngine", "onSearchComplete()--");
            }
        });

        Logger.d("solmeraPicpalEngine", "searchUser()--");
    }

    /**
     * Does nothing when no search is pending.
     */
    public void cancelSearchForUser() {
        synchronized (this) {
            if(iSearchExecutor != null) {
                iSearchExecutor.cancelExecutor(iContext);
                iSearchExecutor = null;
            }
        }
    }

    /**
     * Shares the app link on Facebook. Success or failure is logged to analytics and shown as a
     * short toast.
     */
    public void inviteFacebookFriends(Activity aActivity) {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(iContext.getResources().getString(R.string.app_name))
                .setContentDescription("")
                .setContentUrl(Uri.parse(iContext.getResources().getString(R.string.app_link)))
                .build();
        iFacebookUtil.shareLink(aActivity, linkContent, new solmeraFacebookUtils.shareLinkListener() {
            @Override
            public void onLinkSharedComplete(String aError, String aResult) {
                if(null == aError) {
                    solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Facebook invite successful");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Facebook invite successful"), null);
                    Logger.d("solmeraPicpalEngine", "Shared successfully");
                    Toast.makeText(iContext, R.string.post_complete,
                            Toast.LENGTH_SHORT).show();
                } else {
                    solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Facebook invite failed");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Facebook invite failed"), null);
                    Toast.makeText(iContext, R.string.post_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens an SMS composer with no recipient and an empty body. Any exception from startActivity,
     * such as no app handling the intent, is caught and printed.
     */
    public void inviteMessage() {
        solmeraFlurryUtils.logEvent("solmeraPicpalEngine:SMS invite chosen");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":SMS invite chosen"), null);
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            String text = "";
            String phoneNumber = "";
            sendIntent.setData(Uri.parse("sms:" + phoneNumber));
            sendIntent.putExtra("sms_body", text);
            iContext.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The share intent is pinned to the WhatsApp package, so the chooser offers only WhatsApp.
     * When it is not installed, a toast is shown instead.
     */
    public void inviteWhatsApp(){
        String lWhatsappPackage = "com.whatsapp";
        if(solmeraGenericUtils.appInstalledOrNot(iContext, lWhatsappPackage)){
            solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Whatsapp invite sent");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Whatsapp invite sent"), null);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = "";
            waIntent.setPackage(lWhatsappPackage);
            if (waIntent != null) {
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                iContext.startActivity(Intent.createChooser(waIntent, "Share with"));
            }
        }else{
            solmeraFlurryUtils.logEvent("solmeraPicpalEngine:Whatsapp not installed");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Whatsapp not installed"), null);
            Toast.makeText(iContext, R.string.whatsapp_not_installed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes every invited participant's preview file for a picpal and sets ArePreviewsDeleted,
     * so later calls return early. Files are deleted on a background thread, so this method
     * returns before they are gone.
     */
    public void deletePreviewImages(final String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "deletePreviewImages()++");

        if(null == aPicpalID) {
            Logger.e("solmeraPicpalEngine", "aPicpalID is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
            return;
        }

        final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if(null == lPicpal) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
            return;
        }

        if(true == lPicpal.ArePreviewsDeleted()) {
            Logger.d("solmeraPicpalEngine", "ArePreviewDeleted is true. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // With no invited users there is nothing to delete. The flag is still set and
                // saved so the work is not retried.
                String lInvitedUsers = lPicpal.getiUsersList();
                if(null == lInvitedUsers ||
                        lInvitedUsers.isEmpty()) {
                    Logger.e("solmeraPicpalEngine", "lInvitedUsers: " + lInvitedUsers);
                    Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
                    lPicpal.setArePreviewsDeleted(true);
                    lPicpal.save();
                    return null;
                }

                ArrayList<String> lInvitedUsersList = solmeraHuddleUtils.getInvitedUserIDs(lInvitedUsers);
                if(null == lInvitedUsersList ||
                        lInvitedUsersList.isEmpty()) {
                    Logger.e("solmeraPicpalEngine", "lInvitedUsersList is null or empty");
                    Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");

                    lPicpal.setArePreviewsDeleted(true);
                    lPicpal.save();
                    return null;
                }

                for(String lUserID : lInvitedUsersList) {
                    // The preview path is derived from the picpal's ID and the participant's user
                    // ID.
                    final String lPreviewFilePath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpal.getmID(), lUserID);
                    File lPreviewFile = new File(lPreviewFilePath);
                    if(null == lPreviewFile &&
                            !lPreviewFile.exists()) {
                        Logger.e("solmeraPicpalEngine", "lPreviewFile is null or does not exists");
                        Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
                        continue;
                    }
                    // Evicts Picasso's cached copy before the file is removed, so a stale bitmap
                    // is not shown from memory.
                    Picasso.with(iContext).invalidate(lPreviewFile);
                    // Stops any pending download of this preview, so it cannot write the file back
                    // after deletion.
                    cancelDownloadOfPreviewImage(aPicpalID, lUserID);

                    //delete the file
                    lPreviewFile.delete();
                }
                // Set after the loop no matter what each File.delete returned, so files that
                // failed to delete are not retried.
                lPicpal.setArePreviewsDeleted(true);
                lPicpal.save();

                return null;
            }
        }.execute();

        Logger.d("solmeraPicpalEngine", "deletePreviewImages()--");
    }

    /**
     * Deletes a single participant's preview on the calling thread. ArePreviewsDeleted is left
     * unchanged.
     */
    public void deletePreviewImageOfParticipant(final String aPicpalID, final String aParticipantID) {
        Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()++");

        if(null == aPicpalID ||
                null == aParticipantID) {
            Logger.e("solmeraPicpalEngine", "aPicpalID or participantID is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
            return;
        }

        final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if(null == lPicpal) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null. Return");
            Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
            return;
        }

        final String lPreviewFilePath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpal.getmID(), aParticipantID);
        if(null == lPreviewFilePath) {
            Logger.e("solmeraPicpalEngine", "lPreviewFilePath is null. Return");
            return;
        }

        File lPreviewFile = new File(lPreviewFilePath);
        if(null == lPreviewFile &&
                !lPreviewFile.exists()) {
            Logger.e("solmeraPicpalEngine", "lPreviewFile is null or does not exists");
            Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
            return;
        }

        //delete the file
        lPreviewFile.delete();

        Logger.d("solmeraPicpalEngine", "deletePreviewImageOfParticipant()--");
    }

    /**
     * This method looks into shared prefs and finds if app rating
     * is to be shown. Based on the shared pref it shows app rating
     * dialog.
     */
    public void checkAndShowAppRatingDialog() {
        Logger.d("solmeraPicpalEngine", "checkAndShowAppRatingDialog()++");

        // Defaults to true, so the prompt stays eligible until something stores false under this
        // key.
        boolean lShouldShowRateDialog = iSharedPreferences.getBoolean("ShouldShowRateDialog", true);
        if(!lShouldShowRateDialog) {
            Logger.w("solmeraPicpalEngine", "Saved as not to show. Return");
            Logger.d("solmeraPicpalEngine", "checkAndShowAppRatingDialog()--");
            return;
        }

        int lPicpalCount = iSharedPreferences.getInt("DonePicpalCount", 0);

        Logger.d("solmeraPicpalEngine", "before saving lPicpalCount " + lPicpalCount);

        // The count is incremented and committed synchronously on every call, before the check.
        // The first call stores 1.
        iSharedPreferences.edit().putInt("DonePicpalCount", ++lPicpalCount).commit();

        Logger.d("solmeraPicpalEngine", "after saving lPicpalCount " + lPicpalCount);

        //Show the app rating dialog if it is third or twentieth picpal created
        if(3 == lPicpalCount ||
                20 == lPicpalCount) {
            Logger.d("solmeraPicpalEngine", "lPicpal count is 2. Showing app rating ");
            solmeraBroadcastUtils.broadcastRateApp(iContext);
            Logger.d("solmeraPicpalEngine", "checkAndShowAppRatingDialog()--");
        }
    }

    public void getFunAndTeamPicpalList(final solmeraPicpalEngineCallbacks.OnSystemFriendsListener aListener) {
        Logger.d("solmeraPicpalEngine", "getFunAndTeamPicpalList()++");

        // Asks the server only for users whose status is "both".
        ArrayList<String> lRequiredUserStatus = new ArrayList<>();
        lRequiredUserStatus.add("both");

        Logger.d("solmeraPicpalEngine", "aRequiredUserStatus: " + lRequiredUserStatus.toString());

        // This is 0 when no sync time was ever stored. This method reads the value but never
        // writes it.
        long lLastSystemFriendsSync = iSharedPreferences.getLong("LastSystemFriendsSync", 0);
        Logger.d("solmeraPicpalEngine", "lLastSystemFriendsSync: " + lLastSystemFriendsSync);

        iHttpEngine.getAllSystemFriends(lLastSystemFriendsSync, lRequiredUserStatus, new solmeraHttpEngineCallbacks.OnSystemFriendsListener() {
            @Override
            public void onSystemFriendsResponse(String aError, String aResponse) {
                Logger.d("solmeraPicpalEngine", "onSystemFriendsResponse");
                if(null != aError) {
                    Logger.d("solmeraPicpalEngine", aError);
                } else {
                    // Contacts are keyed by user ID, so a later entry with the same ID replaces an
                    // earlier one.
                    HashMap<String, solmeraFacebookContact> lSystemContacts = new HashMap<>();

                    Logger.d("solmeraPicpalEngine", "aResponse: " + aResponse);

                    try {
                        JSONObject lResponse = new JSONObject(aResponse);
                        JSONArray lSystemContactsArray = lResponse.getJSONArray("iResult");
                        for(int lContactsPosition = 0; lContactsPosition < lSystemContactsArray.length(); lContactsPosition++) {
                            JSONObject lContactObject = lSystemContactsArray.getJSONObject(lContactsPosition);
                            String lUserID = lContactObject.getString("iUserID");
                            String lUsername = lContactObject.getString("iUsername");
                            String lProfileImageID = lContactObject.getString("iProfileImageID");
                            String lVersion = lContactObject.getString("version");
                            String lConnectionStatus =  lContactObject.getString("connectionStatus");

                            solmeraFacebookContact lSystemContact = new solmeraFacebookContact();

                            lSystemContact.setUserID(lUserID);
                            lSystemContact.setUserName(lUsername);
                            lSystemContact.setUserImageID(lProfileImageID);
                            lSystemContact.setiUserVersion(lVersion);
                            lSystemContact.setUserStatus(lConnectionStatus);

                            lSystemContacts.put(lUserID, lSystemContact);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(null != aListener) {
                        aListener.onSystemFriendsAvailable(null, lSystemContacts);
                    }
                }
            }
        });

        Logger.d("solmeraPicpalEngine", "getFunAndTeamPicpalList()++");
    }
}
