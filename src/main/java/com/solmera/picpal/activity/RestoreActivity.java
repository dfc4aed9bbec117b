/*
 * Runs the first-time restore: it shows a blocking progress dialog while the contacts verifier,
 * socket and GCM registration start. A local broadcast from ContactsVerifierService tells it how
 * verification ended. On success it copies in-app contacts from the database into the
 * application's contact map, sets the restoration flag, refreshes the application database and
 * replaces the task with the home screen. On error it shows a Retry/Cancel dialog. Retry registers
 * the receiver again and restarts the verifier, while Cancel finishes the activity.
 */
package com.solmera.picpal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.gcm.GCMManager;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraServices.ContactsVerifierService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RestoreActivity extends FragmentActivity {

    private final static String _TAG = "RestoreActivity";

    private ProgressDialog mProgress;

    @SuppressWarnings("unused")
    private boolean mRefreshFragment = false;

    /**
     * Taken from the application in onCreate and filled by loadContactsFromDatabase, keyed by
     * contact user ID.
     */
    private ConcurrentHashMap<String, solmeraContact> mContacts = null;

    /**
     * Reads the boolean "Error" extra, which defaults to false, so a broadcast without it counts
     * as success; both branches post their work to the main thread.
     */
    BroadcastReceiver mContactsVerifierBReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean errorOccured = intent.getBooleanExtra("Error", false);
            if (errorOccured) {

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The receiver is unregistered before the dialog appears; Retry registers
                        // it again through startContactService, so each attempt holds a single
                        // registration.
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactsVerifierBReceiver);
                        showRetryDialog();
                    }
                });
            } else {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The order matters: the map and the restoration flag are set before the
                        // database refresh and before the home screen starts, and the receiver
                        // goes last.
                        loadContactsFromDatabase();
                        solmeraGenericUtils.setRestorationFlag(true, RestoreActivity.this);
                        ((PicpalApplication) getApplicationContext()).refreshDatabase();
                        LaunchContactsScreen();

                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactsVerifierBReceiver);
                    }
                });
            }
        }
    };
    AlertDialog mRetryDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restore);

        // mContacts must be set before any broadcast arrives, because loadContactsFromDatabase
        // writes into it.
        mContacts = ((PicpalApplication) getApplicationContext()).getContactsList();
        showProgressbar();
        /**
         * Register with GCM Messaging service
         */
        registerGCM();
        startContactService();
        startWAMPService();
    }

    private void startContactService() {
        Logger.d(_TAG, "Starting Contact verifier service");
        IntentFilter contactsVerifierBReceiverFilter = new IntentFilter("com.groupie.contactsVerifierService");
        // The receiver is registered before startService, so a result the service broadcasts
        // straight away is still received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mContactsVerifierBReceiver, contactsVerifierBReceiverFilter);

        Intent intent = new Intent(this, ContactsVerifierService.class);
        startService(intent);
    }


    void LaunchContactsScreen() {
        HideProgressbar();
        Intent i = new Intent(RestoreActivity.this, HomeScreenActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and anything below it, so Back from the
        // home screen does not return to the restore screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }


    private void showRetryDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.network_error)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    // Retry dismisses the dialog and runs the whole verifier step again; the
                    // progress dialog is not shown again.
                    public void onClick(DialogInterface dialog, int id) {
                        mRetryDialog.dismiss();
                        startContactService();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves the restore unfinished, and the restoration flag stays unset.
                    public void onClick(DialogInterface dialog, int id) {
                        mRetryDialog.dismiss();
                        finish();
                        // User cancelled the dialog
                    }
                });

        // 3. Get the AlertDialog from create()
        mRetryDialog = builder.create();

        mRetryDialog.show();
    }

    private void showProgressbar() {
        // Creates the dialog only when none exists, so repeated calls do not stack dialogs.
        if (null == mProgress)
            mProgress = ProgressDialog.show(this, getString(R.string.restoring_title), getString(R.string.please_wait));
    }

    private void HideProgressbar() {
        if (null != mProgress)
            mProgress.dismiss();
        // Clearing the field lets a later showProgressbar create a new dialog, and calling this
        // twice, as LaunchContactsScreen and onDestroy both do, is harmless.
        mProgress = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Covers an exit while verification is still pending; after success or error the receiver
        // may already be unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactsVerifierBReceiver);
        HideProgressbar();
        super.onDestroy();
    }

    private void loadContactsFromDatabase() {
        List<solmeraContact> contacts = solmeraContact.getInContacts();
        ActiveAndroid.beginTransaction();
        for (solmeraContact contact : contacts) {
            // A duplicate user ID overwrites the earlier entry, and ConcurrentHashMap throws
            // NullPointerException if a contact's user ID is null.
            mContacts.put(contact.getContactUserID(), contact);
        }
        Logger.d(_TAG, "Final users list " + mContacts.toString());

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

    }

    private void startWAMPService() {
        Logger.d(_TAG, "Starting WAMPSocket Service");

        // Started right after the contact verifier; this activity does not wait for the socket
        // service's result.
        Intent intent = new Intent(this, SocketConnectionService.class);
        startService(intent);
    }

    private void registerGCM() {
        GCMManager gcmMgr = new GCMManager(this);
        gcmMgr.register();
    }
}
