/*
 * Account screen whose one action is deleting the user's account and then returning the app to its
 * login screen. The delete button opens a two-option confirmation; on confirmation, if a network
 * is available, it shows a progress dialog and asks the inherited engine to delete the account. On
 * success the teardown runs on the main thread: it binds SocketConnectionService, logs out of
 * Branch, clears notifications and removes two stored ids. When the binding connects, mConnection
 * stops the service's timers, resets its engines and stops it, and startLoginActivity unbinds and
 * opens JoinActivity in a new task. mProgress is shared by the delete callback, the
 * ServerResponseListener methods and onDestroy.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.ContactManager;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import io.branch.referral.Branch;

public class AccountActivity extends GroupieBaseActivity implements View.OnClickListener, ContactManager.ServerResponseListener {

    private static final String TAG = "AccountActivity";
    AccountActivity myThis;
    /**
     * Null until a deletion starts; the engine callback sets it back to null after dismissing,
     * while onSuccess, onFailure and onDestroy only dismiss it.
     */
    private ProgressDialog mProgress;
    ImageView mBackButton;
    RelativeLayout mActionbarLayout;
    TextView mActionbarTitle;
    Button mDeleteProfileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited field is set here and again in onResume, so it holds this screen's name
        // after each return to it, not only after creation.
        iChildName = "AccountActivity";
        myThis = this;

        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"started");
        setContentView(R.layout.activity_account);

        mDeleteProfileButton = (Button) findViewById(R.id.profile_delete);
        mBackButton = (ImageView) findViewById(R.id.actionbar_menu);
        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_layout);

        mActionbarTitle.setText(R.string.account_activity);
        mBackButton.setImageResource(R.drawable.back);
        mDeleteProfileButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Logger.d(TAG,"backgroundcheck: Onresume of accountactivity called");
        iChildName = "AccountActivity";
    }

    @Override
    protected void onPause(){
        super.onPause();
        Logger.d(TAG,"backgroundcheck: Onpause of accountactivity called");
    }

    @Override
    protected void onDestroy()
    {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed before the rest of the teardown.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"ended");
        solmeraFlurryUtils.endSession(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.profile_delete:
            {
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"ProfileDelete");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":ProfileDelete"), null);
                // The click itself changes nothing; the account is only deleted if the user
                // confirms in the dialog.
                showDeleteAccountDialogue();
            }
            break;
            case R.id.actionbar_menu:
            {
                Logger.d(TAG,"Backbutton clicked. finishing activity");
                finish();
            }
            break;
        }
    }

    private void showDeleteAccountDialogue() {
        solmeraDialogUtils lDeleteDialog = solmeraDialogUtils.getInstance();
        // The arguments give the title, the warning text, the confirming label, the declining
        // label and a boolean flag, then the listener for the two buttons.
        lDeleteDialog.showDialogWithTitleAndTwoOptions(this, R.string.delete_account_warning_title, R.string.delete_account_warning,
                R.string.delete_account_warning_delete, R.string.delete_account_do_not_delete, true,
                new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        // Without a connection only a toast appears: no progress dialog is shown
                        // and the engine is not called.
                        if (!solmeraNetworkUtils.checkInternetConnection(AccountActivity.this)) {
                            showNoInternetToast();
                        }
                        else {
                            showProgressBar("Deleting");
                            // The engine is an inherited field; the delete request is sent only
                            // when it is present.
                            if (iSolmeraPicpalEngine != null)
                            {
                                iSolmeraPicpalEngine.deleteAccount(new solmeraPicpalEngineCallbacks.OnUserAccountDeletedListener() {
                                    @Override
                                    public void onUserAccountDeleted(String aError) {
                                        // Dismissing and then nulling the dialog means the later
                                        // null checks in onSuccess, onFailure and onDestroy find
                                        // nothing left to close.
                                        if (mProgress != null && mProgress.isShowing())
                                        {
                                            mProgress.dismiss();
                                            mProgress = null;
                                        }
                                        // A non-null error string means the deletion failed: it is
                                        // logged, a toast is shown and no local state is cleared.
                                        if (aError != null) {
                                            Logger.e(TAG,aError);
                                            Toast.makeText(AccountActivity.this,"Failed to delete account", Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            // The teardown is posted to the main looper so the
                                            // binding, notification and preference calls run on
                                            // the UI thread whichever thread delivers this
                                            // callback.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Binding is asynchronous. The timers and engines
                                                    // are stopped later, in
                                                    // mConnection.onServiceConnected, which then opens
                                                    // the login screen.
                                                    bindSocketConnectionService();
                                                    // These steps run before onServiceConnected can
                                                    // fire, because that callback is also delivered on
                                                    // the main thread and must wait for this run method
                                                    // to return.
                                                    Branch.getInstance(getApplicationContext()).logout();
                                                    solmeraNotifyUtils.clearAllNotifications(AccountActivity.this);
                                                    // Both removals act on the "UserProfile"
                                                    // preferences, the same name under which these ids
                                                    // are read elsewhere through
                                                    // solmeraSharedPreference.
                                                    solmeraSharedPreference lPreference = new solmeraSharedPreference(AccountActivity.this, "UserProfile");
                                                    lPreference.removeAppVersionID();
                                                    lPreference.removeGCMID();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onNoButtonClick() {

                    }
                });
    }

    private void showNoInternetToast() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    private void showProgressBar(String aTitle) {
        mProgress = ProgressDialog.show(this, aTitle , "Please wait...");
    }

    @Override
    public void onSuccess() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"ProfileDelete Success");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":ProfileDelete Success"),null);
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }
    }

    @Override
    public void onFailure() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"ProfileDelete Failure");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":ProfileDelete Failure"),null);
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }
        // Unlike the engine callback's inline message, this failure text comes from a string
        // resource.
        Toast.makeText(this, R.string.delete_account_failed,Toast.LENGTH_SHORT).show();
    }

    /**
     * Used only for teardown after an account is deleted. On connect it stops the service's
     * timers, resets its engines, stops the service itself and then opens the login screen.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {

        // These fields belong to this connection object, not to the activity, and are only filled
        // once onServiceConnected runs.
        public SocketConnectionService mService;
        SocketConnectionService.LocalBinder mSocketBinder;

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "Service connected");
            mSocketBinder = (SocketConnectionService.LocalBinder)service;
            mService = mSocketBinder.getService();
            // Timers are stopped and engines reset through the binder while the service is still
            // reachable, before stopService is requested.
            mService.stopAllTimer();
            mService.resetAllEngines();

            Logger.d(TAG, "Stopping socket connection service");
            stopService(new Intent(AccountActivity.this, SocketConnectionService.class));
            // startLoginActivity unbinds this same connection, so it must be called only after the
            // service calls above have finished.
            startLoginActivity();
        }
    };

    private void startLoginActivity() {

        // A service bound with BIND_AUTO_CREATE keeps running while any binding remains, so
        // unbinding lets the earlier stopService actually end it.
        unbindService(mConnection);
        Logger.d(TAG,"Stopping Socket connection service");

        Intent loginIntent = new Intent(this,JoinActivity.class);
        // NEW_TASK with CLEAR_TASK, together with finishAffinity, removes the existing screens so
        // back cannot return to views of the deleted account.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finishAffinity();
        finish();
        startActivity(loginIntent);

    }
    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }


    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action Bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // navigate up one level in the application structure.
                Intent upIntent = new Intent(this, FacebookContactsListActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    finish();
                    return true;
                }
                NavUtils.navigateUpTo(this, upIntent);
                return true;
        }
        // Any other menu item is reported as handled and never reaches the superclass.
        return true;
    }

    public void bindSocketConnectionService(){
        Intent intent = new Intent(this,SocketConnectionService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, so onServiceConnected still
        // arrives and the teardown still completes.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
}
