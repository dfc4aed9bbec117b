/*
 * Turns local broadcasts, launch payloads and queued records into on-screen prompts that the app's
 * screens share: an invitation dialog, a rate prompt, a dropdown notice and a join prompt.
 * onCreate registers the receiver and onDestroy unregisters it, while onPause and onResume set
 * both this activity's and the application's background flag, which the prompt paths read before
 * showing anything. The invitation fields iReceivedHuddleID, iNotificationMessage, iTimeDifference
 * and iUsersListJSONString are shared state: each source fills them, showInviteDialogue reads
 * them, and the join action passes them to CameraActivity. The camera result comes back through
 * onActivityResult into extractDataAndSend, which moves the captured image into place, updates the
 * stored record and hands it to the engine to send.
 */
package com.solmera.picpal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract because subclasses must supply scrollToPicpal, which checkForPicpalInvitation calls
 * before it builds the join prompt.
 */
public abstract class GroupieBaseFragmentActivity extends FragmentActivity {
    private static final String TAG = "GroupieBaseFragmentActivity";
    /**
     * Recomputed from iTimeDifference on every showInviteDialogue call. When true, the dismiss
     * button snoozes the invitation; when false, it rejects it.
     */
    public boolean iIsSnoozeEnable = false;
    /**
     * Engine singleton fetched in onCreate. extractDataAndSend also uses it as a lock object.
     */
    protected solmeraPicpalEngine iSolmeraPicpalEngine;
    /**
     * Identifier and text of the invitation that is shown or about to be shown. Every socket
     * broadcast, reminder, showNextActivePicpal callback and launch payload overwrites them, so a
     * later arrival replaces an earlier one even if no dialog is shown for it.
     */
    protected String iReceivedHuddleID, iNotificationMessage;
    /**
     * Remaining time passed to playInvitationSound and compared with 60 to choose snooze. Socket
     * start messages read it from the payload, reminders fix it at 30, and queued records derive
     * it from their room lock epoch.
     */
    protected long iTimeDifference;
    protected String iInvitationPayload;
    /**
     * Owner-first users list built by assignUsersList and put into the camera intent when the user
     * joins. It is null after a failed parse and keeps its old value when the inputs are empty.
     */
    public String iUsersListJSONString;
    private final static String TAG1 = "AppRate";
    /**
     * Preferences file where the rate prompt stores ShouldShowRateDialog as false once the user
     * answers rate-now or no-thanks.
     */
    private SharedPreferences iSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before the receiver is registered, because showInviteDialogue, which the
        // receiver can reach, dereferences the engine.
        iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);
        iSharedPreferences = getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
        // Pairs with the unregister in onDestroy, so the receiver stays live while the activity is
        // paused. The background flags, not registration, decide whether anything is shown.
        registerForLocalBroadcastListener();
        // Runs after super.onCreate, so getWindow is available.
        changeStatusBarColor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnregisterBroadcastReceiver();
        // An invitation dialog still open at destroy time is dismissed so it does not outlive the
        // activity's window.
        if (iInviteHuddleConfirmationDialog != null && iInviteHuddleConfirmationDialog.isShowing()) {
            iInviteHuddleConfirmationDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        solmeraFacebookUtils.deactivateApp(this);
        // Both flags are raised. The activity flag covers this instance and the application flag
        // covers the app as a whole; the socket and reminder paths require both to be false before
        // showing a dialog.
        iIsActivityInBackground = true;
        PicpalApplication app = (PicpalApplication) getApplicationContext();
        app.setIsAppInBackground(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        solmeraFacebookUtils.activateApp(this);
        iIsActivityInBackground = false;
        PicpalApplication app = (PicpalApplication) getApplicationContext();
        app.setIsAppInBackground(false);
        // Resuming asks the engine for a queued invitation, then checks the launch intent for a
        // payload. checkForPicpalInvitation removes the payload extra, so a later resume with the
        // same intent does not prompt again.
        showNextActivePicpal();
        checkForPicpalInvitation(null);
    }


    /**
     * Starts false, so a broadcast that arrives between onCreate and the first onPause is treated
     * as foreground.
     */
    protected boolean iIsActivityInBackground = false;

    /**
     * The filter's first action is set in the constructor and three more are added, giving the
     * four actions that iMessageReceiver dispatches on. LocalBroadcastManager delivers only
     * broadcasts sent inside this process.
     */
    private void registerForLocalBroadcastListener() {
        // Registering LocalBroadcastManager
        IntentFilter lIntentFilter = new IntentFilter("com.groupie.socket");
        lIntentFilter.addAction("PicpalReminder");
        lIntentFilter.addAction("DropdownNotification");
        lIntentFilter.addAction("RateApp");
        LocalBroadcastManager.getInstance(this).registerReceiver(iMessageReceiver, lIntentFilter);
    }

    /**
     * Must run once for each registerForLocalBroadcastListener call. onDestroy is the only caller.
     */
    private void UnregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(iMessageReceiver);
    }

    /**
     * Dispatches on the intent action. Socket messages and reminders fill the invitation fields
     * and may show the dialog, RateApp shows a three-option rate prompt, and DropdownNotification
     * shows a dropdown banner. A null action returns at once, and any other action matches no
     * branch and does nothing.
     */
    protected BroadcastReceiver iMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Broadcast message received");
            String lAction = intent.getAction();
            if (lAction == null) {
                Logger.e(TAG, "action is null. return");
                return;
            }
            if (lAction.equals("com.groupie.socket")) {
                String message = intent.getStringExtra("message");
                // A socket intent without a message extra is ignored entirely, including the users
                // list refresh below.
                if (message != null) {
                    Logger.d(TAG, "Received message is " + message.toString());
                    // Holds the newest raw socket message before it is parsed.
                    iInvitationPayload = message;

                    HuddleJSONInfo.CommandType command = solmeraHuddleUtils.getCommand(message);

                    // Command types other than start and reminder match no case and show nothing,
                    // but execution still reaches the users list extraction after the switch.
                    switch (command) {

                        case HuddleCommandStart: {
                            // For a start command, the remaining time comes from the payload's
                            // room lock data. This later decides the snooze label and sound
                            // length.
                            iTimeDifference = solmeraHuddleUtils.getRoomLockRemaingTime(message);
                            Logger.d(TAG, "iTimeDifference is " + iTimeDifference);
                            iReceivedHuddleID = solmeraHuddleUtils.getPayloadHuddleID(message);
                            iNotificationMessage = solmeraHuddleUtils.getNotificationMessage(message);

                            PicpalApplication app = (PicpalApplication) getApplicationContext();
                            boolean lIsApplicationInBackground = app.isAppInBackground();
                            Logger.d(TAG, "lIsApplicationInBackground: " + lIsApplicationInBackground + " iIsActivityInBackground: " + iIsActivityInBackground);
                            // The dialog appears only when both the application and this activity
                            // are in the foreground. Otherwise only the shared fields change.
                            if (!lIsApplicationInBackground && !iIsActivityInBackground) {
                                Logger.d(TAG, "Huddle start received. Showing dialog");
                                // Marked read before showing, as on the queued-record path. The
                                // reminder path below instead flags the reminder as shown.
                                solmeraPicpal.markAsRead(iReceivedHuddleID);
                                showInviteDialogue();
                            }
                            break;
                        }
                        case HuddleCommandReminder: {
                            Logger.d(TAG, "switch: HuddleCommandReminder ++");
                            // Reminders always use 30. Because 30 is at or below 60, a reminder
                            // dialog shows the cancel label, and dismissing it sends a reject
                            // rather than a snooze.
                            iTimeDifference = 30;
                            Logger.d(TAG, "iTimeDifference for reminder is " + iTimeDifference);
                            iReceivedHuddleID = solmeraHuddleUtils.getPayloadHuddleID(message);
                            iNotificationMessage = solmeraHuddleUtils.getNotificationMessage(message);
                            if (!((PicpalApplication) getApplicationContext()).isAppInBackground() && !iIsActivityInBackground) {
                                Logger.d(TAG, "Huddle start received with payload. Showing dialog");
                                solmeraPicpal.setReminderShown(iReceivedHuddleID, true);
                                showInviteDialogue();
                            }
                            Logger.d(TAG, "switch: HuddleCommandReminder --");
                            break;
                        }
                    }

                    // Runs after any dialog for this message has been built. The join button reads
                    // iUsersListJSONString only when clicked, so it still receives this message's
                    // list.
                    extractUsersListFromPayload(message);
                }
            } else if (lAction.equals("PicpalReminder")) {
                Logger.d(TAG, "Broadcast received to show Reminder");
                // In-app reminders carry the id and text as plain extras rather than a socket
                // payload. No users list is extracted here, so iUsersListJSONString keeps whatever
                // an earlier path set.
                iReceivedHuddleID = intent.getStringExtra("HuddleID");
                iNotificationMessage = intent.getStringExtra("Message");
                iTimeDifference = 30;

                // A reminder with a missing id or message is dropped without touching the dialog.
                if (iReceivedHuddleID == null || iNotificationMessage == null || iTimeDifference == 0) {
                    Logger.d(TAG, "Reminder parameter missing. Not showing notification");
                } else {
                    if (!((PicpalApplication) getApplicationContext()).isAppInBackground() && !iIsActivityInBackground) {
                        Logger.d(TAG, "Showing for ID " + iReceivedHuddleID + " with message " + iNotificationMessage + "For reminaing time " + iTimeDifference);
                        solmeraPicpal.setReminderShown(iReceivedHuddleID, true);
                        showInviteDialogue();
                    }
                }
            }
            else if (lAction.equals("RateApp")){
                Logger.d(TAG + " " + TAG1, "Broadcast received for showing rate app");
                // Unlike the invitation branches, only the activity flag is checked here, not the
                // application's.
                if(iIsActivityInBackground){
                    Logger.d(TAG + " " + TAG1, "Activity is in background. Not showing app rate dialog");
                    return;
                }
                // Posting to the main looper keeps dialog creation on the UI thread. The
                // IsRatingDialogueShowing check stops a repeated broadcast from stacking a second
                // prompt.
                final Handler lHandler = new Handler(Looper.getMainLooper());
                lHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final solmeraDialogUtils lDialogUtil = solmeraDialogUtils.getInstance();
                        if (!lDialogUtil.IsRatingDialogueShowing()) {
                            lDialogUtil.showDialogWithTitleAndThreeOptions(GroupieBaseFragmentActivity.this, "Rate Picpal",
                                    "If you enjoy using Picpal, would you mind taking a moment to rate it? Thanks for your support!",
                                    "Rate It Now", "Remind Me Later", "No, Thanks",
                                    new solmeraDialogUtils.OnDialogButtonsWithThreeOptionClickListener() {
                                        @Override
                                        public void onYesButtonClick() {
                                            Logger.d(TAG + " " + TAG1, "Rate now clicked. Marking not to show it again");
                                            // commit writes synchronously before the store is
                                            // opened. Rate-now and no-thanks both store false;
                                            // remind-later writes nothing, so the stored value
                                            // stays as it was.
                                            iSharedPreferences.edit().putBoolean("ShouldShowRateDialog", false).commit();
                                            rateApplication();
                                        }

                                        @Override
                                        public void onNoButtonClick() {
                                            Logger.d(TAG + " " + TAG1, "No Thanks clicked. Marking not to show it again");
                                            iSharedPreferences.edit().putBoolean("ShouldShowRateDialog", false).commit();
                                        }

                                        @Override
                                        public void onNotNowButtonClick() {

                                        }
                                    });
                        }
                    }
                });

            }
            else if(lAction.equals("DropdownNotification")){
                Logger.d(TAG, "Broadcast for dropdown notification");
                // Reads shareid, message and category from the NotificationInfo bundle. A missing
                // bundle ends handling.
                Bundle lInfoBundle = intent.getBundleExtra("NotificationInfo");
                if(lInfoBundle == null){
                    Logger.e(TAG, "lInfoBundle is null. Return");
                    return;
                }else{
                    Logger.d(TAG, "lInfoBundle: " + lInfoBundle.toString());
                    final String lPicpalID = lInfoBundle.getString("shareid");
                    final String lMessage = lInfoBundle.getString("message");
                    final String lCategory = lInfoBundle.getString("category");
                    Logger.d(TAG, "lPicpalID: " + lPicpalID + " lMessage: " + lMessage);
                    // Only the message is required. A null shareid still passes and reaches the
                    // delete and scroll calls below.
                    if(lMessage == null || lMessage.isEmpty()){
                        Logger.e(TAG, "Either PicpalID or lMessage is null or empty. Not showing");
                        return;
                    }
                    // Only this activity's flag is checked, so the banner can show while the
                    // application flag says background.
                    if(!isActivityInBackground()) {
                        Logger.d(TAG, "Activity is on foreground. Showing dialog");
                        final solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();

                        Handler lHandler = new Handler(Looper.getMainLooper());
                        lHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The banner's click handler is what performs deletion and
                                // navigation. Nothing happens if the banner is never tapped.
                                lDialog.showDropdownNotification(GroupieBaseFragmentActivity.this, lMessage, true, lCategory, new solmeraDialogUtils.OnDropdownClickListener() {
                                    @Override
                                    public void onDialogClick() {
                                        Handler lHandler = new Handler(Looper.getMainLooper());
                                        lHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null category skips deletion, navigation and the
                                                // list-update broadcast. Comment and like categories
                                                // delete their stored notice and open
                                                // HomeScreenActivity. Any other non-null category
                                                // only sends the list-update broadcast.
                                                if(lCategory != null) {
                                                    if (lCategory.equals("COMMENT_CATEGORY")) {
                                                        solmeraNotify.deleteCommentNotification(lPicpalID);
                                                        startHomescreen();
                                                    } else if (lCategory.equals("LIKE_CATEGORY")) {
                                                        solmeraNotify.deleteLikeNotification(lPicpalID);
                                                        startHomescreen();
                                                    }
                                                    solmeraBroadcastUtils.broadcastUpdateNotificationList(GroupieBaseFragmentActivity.this);
                                                }
                                            }
                                        });
                                        // Both blocks are posted to the same main looper, and this
                                        // one runs 500 ms later, after the block above. The scroll
                                        // broadcast goes out whatever the category, even null.
                                        Handler lInnerHandler = new Handler(Looper.getMainLooper());
                                        lInnerHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                solmeraBroadcastUtils.broadcastScrollToPicpal(GroupieBaseFragmentActivity.this, lPicpalID);
                                            }
                                        }, 500);
                                    }
                                });
                            }
                        });


                    }
                }
            }
        }
    };

    public void rateApplication() {
        Logger.d(TAG, "rateApplication()++");
        // Opens the store page for this package through a store-scheme URI. If no app handles that
        // scheme, the ActivityNotFoundException is caught and the same page is opened through a
        // web URI.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task rather than on top of this one.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        Logger.d(TAG, "rateApplication()--");
    }

    /**
     * Requires iTimeDifference, iReceivedHuddleID and iNotificationMessage to be set by the caller
     * first. Snooze is on for more than 60 and off otherwise, including exactly 60 and zero or
     * less. For example, 30 gives the cancel label and 120 gives the later label.
     */
    private void showInviteDialogue() {
        // Snooze is recomputed on every call, so a value from an earlier dialog never carries
        // over.
        if (iTimeDifference <= 60)
            iIsSnoozeEnable = false;
        else if (iTimeDifference > 60)
            iIsSnoozeEnable = true;

        // A dialog still on screen from an earlier invitation is cancelled and replaced. The sound
        // callback and the auto-close timer compare against the new field value, so work scheduled
        // for the old dialog is dropped.
        if (iInviteHuddleConfirmationDialog != null && iInviteHuddleConfirmationDialog.isShowing()) {
            iInviteHuddleConfirmationDialog.cancel();
        }
        iInviteHuddleConfirmationDialog = new Dialog(this, R.style.DialogSlideDownAnimation);
        // Back closes the dialog like the dismiss button, but sends no reject or snooze broadcast.
        // It marks the invitation read, clears the application's displaying flag and asks for the
        // next queued invitation.
        iInviteHuddleConfirmationDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Key-up and other non-down events are consumed with no action, so one press
                    // is handled once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    iInviteHuddleConfirmationDialog.cancel();
                    solmeraPicpal.markAsRead(iReceivedHuddleID);
                    PicpalApplication app = (PicpalApplication) getApplicationContext();
                    Logger.d(TAG, "onBackpressed: isDisplayingInvitation : " + app.mIsDisplayingInvitation);
                    if (app.mIsDisplayingInvitation) {
                        app.mIsDisplayingInvitation = false;
                    }
                    GroupieBaseFragmentActivity.this.showNextActivePicpal();
                    return true;
                }
                return false;
            }
        });
        // requestWindowFeature must come before setContentView; calling it afterwards throws.
        iInviteHuddleConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iInviteHuddleConfirmationDialog.setContentView(R.layout.huddle_invite_dialog);

        Button joinButton = (Button) iInviteHuddleConfirmationDialog.findViewById(R.id.invite_huddle_join);
        final Button dismissButton = (Button) iInviteHuddleConfirmationDialog.findViewById(R.id.invite_huddle_dismiss);
        TextView notificationMessage = (TextView) iInviteHuddleConfirmationDialog.findViewById(R.id.invitation_message);
        // When the message is null, the text defined in the layout stays.
        if (iNotificationMessage != null)
            notificationMessage.setText(iNotificationMessage);

        // Join marks the invitation read, closes the dialog and starts CameraActivity for a result
        // carrying the current id and users list. The result returns through onActivityResult
        // under JOIN_PICPAL_REQUEST_CODE.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solmeraFlurryUtils.logEvent(TAG + ":Picpal user pressed join");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal user pressed join"), null);

                solmeraPicpal.markAsRead(iReceivedHuddleID);
                if (iInviteHuddleConfirmationDialog != null) {
                    iInviteHuddleConfirmationDialog.dismiss();
                    PicpalApplication app = (PicpalApplication) getApplicationContext();
                    app.mIsDisplayingInvitation = false;
                }

                Logger.d(TAG, "iReceivedHuddleID: " + iReceivedHuddleID + " iUsersListJSONString: " + iUsersListJSONString);
                Intent lReceivedPicpalIntent = new Intent(GroupieBaseFragmentActivity.this, CameraActivity.class);
                lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, iReceivedHuddleID);
                lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, iUsersListJSONString);
                startCameraActivity(lReceivedPicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
            }
        });

        // The label follows the snooze flag: 120 gives the later string and 30 gives the cancel
        // string.
        if (iIsSnoozeEnable)
            dismissButton.setText(getResources().getString(R.string.huddle_invite_later));
        else
            dismissButton.setText(getResources().getString(R.string.huddle_invite_cancel));

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is chosen by comparing the button's text with the literal
                // Snooze. The action taken below is chosen by iIsSnoozeEnable.
                if (dismissButton.getText().toString().equals("Snooze")) {

                    solmeraFlurryUtils.logEvent(TAG + ":Snoozed");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Snoozed"), null);

                } else {
                    solmeraFlurryUtils.logEvent(TAG + ":Dismissed");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Dismissed"), null);
                }
                solmeraPicpal.markAsRead(iReceivedHuddleID);
                if (iInviteHuddleConfirmationDialog != null) {
                    iInviteHuddleConfirmationDialog.dismiss();
                    PicpalApplication app = (PicpalApplication) getApplicationContext();
                    app.mIsDisplayingInvitation = false;
                }
                // With snooze on, the record is marked snoozed and a snooze broadcast is sent;
                // otherwise a reject broadcast is sent. Both branches then ask for the next queued
                // invitation, so closing one dialog can lead straight into the next.
                if (iIsSnoozeEnable) {
                    Logger.d(TAG, "Snoozing picpal. Showing next");
                    solmeraPicpal.markAsSnoozed(iReceivedHuddleID);
                    solmeraBroadcastUtils.broadcastHuddleSnooze(GroupieBaseFragmentActivity.this, iReceivedHuddleID);
                    showNextActivePicpal();
                } else {
                    solmeraBroadcastUtils.broadcastRejectHuddle(GroupieBaseFragmentActivity.this, iReceivedHuddleID);
                    showNextActivePicpal();
                }
            }
        });

        // A ColorDrawable of 0 is fully transparent, so only the inflated layout draws.
        iInviteHuddleConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // With sound on, the auto-close timer starts when playback ends: delay 0 on success, 7000
        // ms on a sound error. With sound off it starts at once with 7000 ms. lShownDialog
        // captures this dialog, so a late callback for a replaced dialog does nothing.
        if (iSolmeraPicpalEngine.isNotificationSoundEnabled()) {
            final Dialog lShownDialog = iInviteHuddleConfirmationDialog;
            solmeraGenericUtils.playInvitationSound(this, iTimeDifference, new solmeraGenericUtils.OnSoundPlayComplete() {

                @Override
                public void onSoundPlayComplete(String aError) {
                    if (lShownDialog != iInviteHuddleConfirmationDialog) {
                        return;
                    }
                    if (aError != null) {
                        Logger.e(TAG, aError);
                        startHandler(7000);
                    } else {
                        Logger.d(TAG, "Play complete. starting handle");
                        startHandler(0);
                    }
                }
            });
        } else {
            startHandler(7000);
        }
        iInviteHuddleConfirmationDialog.show();
        // The existing window attributes are copied first, so only width and height change, both
        // set to MATCH_PARENT after the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = iInviteHuddleConfirmationDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        PicpalApplication app = (PicpalApplication) getApplicationContext();
        // Set last. The timer acts only while this flag is true, and back, join and dismiss each
        // clear it.
        app.mIsDisplayingInvitation = true;
    }

    /**
     * Closes the dialog that is current at call time after aRemainingTime ms. It acts only if that
     * dialog is still current and the application still marks an invitation as displayed. It then
     * dismisses the dialog, snoozes if iTimeDifference is over 60, and asks for the next queued
     * invitation. For example, 120 snoozes the timed-out invitation, while 30 just closes it with
     * no broadcast.
     */
    private void startHandler(long aRemainingTime) {
        Logger.d(TAG, "Starting handler for remaining time " + aRemainingTime);
        // The no-argument Handler binds to the calling thread's looper, so this method must be
        // called on a thread that has one.
        Handler handler = new Handler();
        final Dialog lTimedDialog = iInviteHuddleConfirmationDialog;
        handler.postDelayed(new Runnable() {
            public void run() {
                // The identity check drops a timer that belongs to a dialog since replaced by a
                // newer invitation.
                if (lTimedDialog != iInviteHuddleConfirmationDialog) {
                    return;
                }

                PicpalApplication app = (PicpalApplication) getApplicationContext();
                if (app.mIsDisplayingInvitation) {
                    app.mIsDisplayingInvitation = false;
                    if (iInviteHuddleConfirmationDialog != null && iInviteHuddleConfirmationDialog.isShowing()) {
                        Logger.d(TAG, "invite huddle is not null. dismissing");
                        iInviteHuddleConfirmationDialog.dismiss();
                        Logger.d(TAG, "Broadcasting snooze");
                        // iTimeDifference and iReceivedHuddleID are read when the timer fires, not
                        // when it was scheduled. A background broadcast that changed them in
                        // between, without showing a dialog, changes what gets snoozed.
                        if (iTimeDifference > 60) {
                            solmeraPicpal.markAsSnoozed(iReceivedHuddleID);
                            solmeraBroadcastUtils.broadcastHuddleSnooze(GroupieBaseFragmentActivity.this, iReceivedHuddleID);
                        }
                        showNextActivePicpal();
                    }
                }
            }
        }, aRemainingTime);
    }

    /**
     * Asks the engine for the next active record. The callback copies its id, message and users
     * into the shared fields. If the id is non-empty, it derives iTimeDifference from the room
     * lock epoch and shows the dialog when the application, not necessarily this activity, is in
     * the foreground. A null record changes nothing.
     */
    private void showNextActivePicpal() {
        iSolmeraPicpalEngine.getNextActivePicpal(new solmeraPicpalEngineCallbacks.OnNewPicpalAvailable() {

            @Override
            public void onNewPicpalAvailable(solmeraPicpal aNewPicpal) {
                if (aNewPicpal != null) {
                    Logger.d(TAG, "New picpal Received");
                    iReceivedHuddleID = aNewPicpal.getmID();
                    iNotificationMessage = aNewPicpal.getiNotificationMessage();
                    Logger.d(TAG, "mReceivedID " + iReceivedHuddleID + " roomlockepoc: " + aNewPicpal.getiRoomLockEpoc() + " Notificationmessage" + iNotificationMessage);

                    String lOwnerString = aNewPicpal.getiOwner();
                    String lInviteesString = aNewPicpal.getiUsersList();

                    Logger.d(TAG, "IsAPpinbackground " + ((PicpalApplication) getApplicationContext()).isAppInBackground());
                    // Called before the id check, so the users list is refreshed even when no
                    // dialog follows. Empty owner or invitee strings leave the previous list.
                    assignUsersList(lOwnerString, lInviteesString);
                    if (iReceivedHuddleID != null && !iReceivedHuddleID.isEmpty()) {
                        // Recomputed from the record's epoch rather than carried over, so snooze
                        // and sound length reflect this record's own remaining lock time.
                        iTimeDifference = solmeraHuddleUtils.getRoomLockPeriod(aNewPicpal.getiRoomLockEpoc());
                        iNotificationMessage = aNewPicpal.getiNotificationMessage();
                        if (!((PicpalApplication) getApplicationContext()).isAppInBackground()) {
                            Logger.d(TAG, "Huddle start received. Showing dialog");
                            solmeraPicpal.markAsRead(iReceivedHuddleID);
                            showInviteDialogue();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts CameraActivity without a result, using the extra keys HuddleID and IntentType rather
     * than the CameraActivity constants that the join paths use.
     */
    private void startCameraActivity() {
        Intent cameraIntent = new Intent(this, CameraActivity.class);
        cameraIntent.putExtra("HuddleID", iReceivedHuddleID);
        cameraIntent.putExtra("IntentType", IndividualHuddleEngine.IntentType.IntentSocketInvited);
        startActivity(cameraIntent);
    }

    // Dialog object
    Dialog iInviteHuddleConfirmationDialog = null;

    public boolean isActivityInBackground() {
        return iIsActivityInBackground;
    }

    /**
     * Overrides the flag that onPause and onResume also write; the next lifecycle call overwrites
     * it again.
     */
    public void setActivityInBackground(boolean iIsActivityInBackground) {
        this.iIsActivityInBackground = iIsActivityInBackground;
    }

    /**
     * NewApi lint is suppressed because the calls below run only behind the version check.
     */
    @SuppressLint("NewApi")
    private void changeStatusBarColor() {
        Logger.d(TAG, "changeStatusBarColor()++");
        // Status bar colouring exists from API 21. Older versions skip it and keep the theme's
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Logger.d(TAG, "android version is greater than Lo");
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window
                    .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window
                    .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(android.R.color.black));
        }
        Logger.d(TAG, "changeStatusBarColor()--");
    }

    /**
     * Posts startActivityForResult to the main looper, so callers on any thread can use it. The
     * launch happens on a later loop pass, after this method has returned. A null intent is logged
     * and ignored.
     */
    public void startCameraActivity(final Intent aIntent, final int aRequestCode) {
        Logger.d(TAG, "startCameraActivity()++");
        if (aIntent == null) {
            Logger.e(TAG, "aIntent is null. Return");
            Logger.d(TAG, "startCameraActivity()--");
            return;
        }
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(aIntent, aRequestCode);
            }
        });
        Logger.d(TAG, "startCameraActivity()--");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityresult()++");
        // Only JOIN_PICPAL_REQUEST_CODE is handled. RESULT_OK goes to extractDataAndSend, any of
        // the listed error codes shows one generic toast, and any other result code is ignored.
        switch (requestCode) {
            case Constants.JOIN_PICPAL_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(TAG, "Result OK for join picpal request");
                    extractDataAndSend(data);
                } else if (resultCode == Constants.CAMERA_FINAL_DATA_RESULT_ERRROR
                        || resultCode == Constants.CAMERA_IMAGE_SAVE_ERRROR
                        || resultCode == Constants.TEXT_INFO_GENERATION_ERRROR
                        || resultCode == Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR
                        || resultCode == Constants.EDIT_IMAGE_SAVE_FAILED
                        || resultCode == Constants.CAMERA_LAUNCH_ERRROR
                        || resultCode == Constants.CAMERA_TIME_OVER_ERRROR
                        || resultCode == Constants.EDIT_COPY_FILE_ERRROR
                        || resultCode == Constants.CAMERA_PICPAL_ID_ERRROR
                        || resultCode == Constants.CAMERA_USERS_LIST_NULL_ERRROR) {
                    Logger.d(TAG, "START_PICPAL_REQUEST_CODE: resultCode: " + resultCode);
                    Toast.makeText(this, "Error occured while taking selfie", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Pulls the creator and user id JSON out of a raw socket message and passes them to
     * assignUsersList. A null or empty payload leaves iUsersListJSONString untouched.
     */
    protected void extractUsersListFromPayload(String aPayload) {
        Logger.d(TAG, "extractUsersListFromPayload()++");
        if (aPayload == null || aPayload.isEmpty()) {
            Logger.e(TAG, "aPayload is either null or empty. Return");
            Logger.d(TAG, "extractUsersListFromPayload()--");
            return;
        }
        Logger.d(TAG, "aPayload: " + aPayload);

        String lOwnersJSONString = solmeraHuddleUtils.getCreatorJSONString(aPayload);
        String lInviteesJSONString = solmeraHuddleUtils.getUserIDsJSONString(aPayload);
        Logger.d(TAG, "onreceive: iOwnersJSONString: " + lOwnersJSONString + " iInviteesJSONString: " + lInviteesJSONString);
        assignUsersList(lOwnersJSONString, lInviteesJSONString);
        Logger.d(TAG, "extractUsersListFromPayload()--");
    }

    /**
     * Builds the list used as USERS_LIST_JSON: the owner object first, then every invitee except
     * the owner. For example, owner A with invitees [A, B, C] gives [A, B, C] with A only once, at
     * the front. If either string is empty, iUsersListJSONString keeps its previous value; if any
     * parse step throws, it is left null.
     */
    public void assignUsersList(String aOwnerString, String aInviteesString) {
        Logger.d(TAG, "assignUsersList()++");
        if (aOwnerString == null || aOwnerString.isEmpty() || aInviteesString == null || aInviteesString.isEmpty()) {
            Logger.e(TAG, "any of the passed prarameter has error.Return");
            Logger.d(TAG, "assignUsersList()--");
            return;
        }
        Logger.d(TAG, "aOwnerString: " + aOwnerString + " aInviteesString: " + aInviteesString);
        // The owner id is extracted separately so the loop below can recognise the owner among the
        // invitees.
        String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(aOwnerString);

        try {
            // Cleared before parsing, so a parse failure leaves null rather than a list from an
            // earlier invitation.
            iUsersListJSONString = null;
            JSONArray lUsersJSONArray = new JSONArray();

            JSONObject lOwnerObject = new JSONObject(aOwnerString);
            lUsersJSONArray.put(lOwnerObject);

            JSONArray lInviteeArray = new JSONArray(aInviteesString);

            for (int lInviteesCount = 0; lInviteesCount < lInviteeArray.length(); lInviteesCount++) {
                JSONObject lInviteeObject = lInviteeArray.getJSONObject(lInviteesCount);
                // optString returns an empty string for a missing key, which is why emptiness is
                // tested. Mobile is tried first, then user id, then the last key. The first
                // non-empty value is the one compared with the owner id.
                String lUserID = lInviteeObject.optString(HuddleJSONInfo.KEY_MOBILE);
                if (lUserID == null || lUserID.isEmpty()) {
                    lUserID = lInviteeObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }
                if (lUserID == null || lUserID.isEmpty()) {
                    // getString throws when the Facebook key is also missing. The whole list is
                    // then dropped and the field left cleared.
                    lUserID = lInviteeObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }

                // Matching is by exact string. If lOwnerID is null, equals is always false and the
                // owner's invitee entry is kept, so the owner can then appear twice.
                if (lUserID != null && lUserID.equals(lOwnerID)) {
                    Logger.d(TAG, "lUserID equals to ownerID. Continue");
                    continue;
                }
                lUsersJSONArray.put(lInviteeObject);
            }
            // Assigned only after the whole loop succeeds. An exception on any invitee discards
            // the entire list.
            iUsersListJSONString = lUsersJSONArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Logger.d(TAG, "assignUsersList()--");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d(TAG, "GroupieBaseFragmentActivity: onNewIntent()++");
        super.onNewIntent(intent);
        // getIntent still returns the original launch intent here, because setIntent is not
        // called. The new intent is passed in explicitly so its payload is the one read.
        checkForPicpalInvitation(intent);
        Logger.d(TAG, "GroupieBaseFragmentActivity: onNewIntent()--");
    }

    /**
     * Reads a payload extra and removes it, so the same intent does not prompt twice. It then
     * scrolls the subclass view to the collage, rebuilds the users list and posts a join-or-later
     * dialog naming the owner's first name and the user count. Each failed step returns with
     * nothing shown.
     */
    private void checkForPicpalInvitation(Intent aIntent) {
        Logger.d(TAG, "checkForPicpalInvitation()++");
        String lPayload;
        if (aIntent != null) {
            Logger.d(TAG, "aIntent not null. Checking for payload");
            lPayload = aIntent.getStringExtra("payload");
            aIntent.removeExtra("payload");
        } else {
            Logger.d(TAG, "aIntent is null. directly checking from getIntent");
            lPayload = getIntent().getStringExtra("payload");
            getIntent().removeExtra("payload");
        }
        if (lPayload == null || lPayload.isEmpty()) {
            Logger.e(TAG, "lPayload is either null or empty. Nothing to show");
            Logger.d(TAG, "checkForPicpalInvitation()--");
            return;
        }
        Logger.d(TAG, "lPayload: " + lPayload);

        final String lPicpalID = solmeraHuddleUtils.getPayloadHuddleID(lPayload);
        // A payload without a collage id stops here, before any scrolling.
        if (lPicpalID == null) {
            Logger.e(TAG, "lPicpalID is null. Return");
            Logger.d(TAG, "checkForPicpalInvitation()--");
            return;
        }

        // The scroll happens before the owner and users strings are validated, so it still occurs
        // when no dialog follows.
        scrollToPicpal(lPicpalID);

        String lOwnerString = solmeraHuddleUtils.getCreatorJSONString(lPayload);
        String lUsersString = solmeraHuddleUtils.getUserIDsJSONString(lPayload);

        if (lOwnerString == null || lOwnerString.isEmpty() || lUsersString == null || lUsersString.isEmpty()) {
            Logger.e(TAG, "lOwner or usersString is null or empty. Return");
            Logger.d(TAG, "checkForPicpalInvitation()--");

            return;
        }
        Logger.d(TAG, "lOwnerString: " + lOwnerString + " lUsersString: " + lUsersString);
        assignUsersList(lOwnerString, lUsersString);

        String lOwnerFirstName = null;
        int lOtherUsersCount = 0;
        try {
            JSONObject lOwnerObject = new JSONObject(lOwnerString);
            // getString throws when the name key is missing. That JSONException returns without a
            // dialog.
            String userName = lOwnerObject.getString(HuddleJSONInfo.KEY_NAME);
            Logger.d(TAG, "userName: " + userName);
            // The name is cut at the first space only if that space is at index 2 or later. For
            // example, Ann Lee gives Ann, while A Lee (space at index 1) keeps the whole string.
            if (userName.contains(" ") && userName.indexOf(" ") > 1) {
                Logger.d(TAG, "userName contain space. Extracting first name");
                lOwnerFirstName = userName.substring(0, userName.indexOf(" "));
            } else {
                Logger.w(TAG, "userName doesn't contain space adding whole name");
                lOwnerFirstName = userName;
            }

            JSONArray lUsersList = new JSONArray(lUsersString);
            // The count is the raw length of the users array. It is not filtered against the owner
            // the way assignUsersList filters it.
            lOtherUsersCount = lUsersList.length();

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "lOwnerFirstName: " + lOwnerFirstName + " lOtherUsersCount: " + lOtherUsersCount);
        // An empty users array gives 0 and suppresses the dialog, as does a failed name parse.
        if (lOwnerFirstName == null || lOtherUsersCount == 0) {
            Logger.e(TAG, "Problem in parsed parameters. Return");
            return;
        }

        final String lSubject = solmeraHuddleUtils.getSubject(lPayload);
        final String lOwnersFirstNmame = lOwnerFirstName;
        final int lOtherCount = lOtherUsersCount;
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();

                String lTitle = "";
                lTitle += "Join ";
                lTitle += lOwnersFirstNmame + "'s Picpal collage ";
                lTitle += "\"";
                lTitle += (lSubject != null && !lSubject.isEmpty()) ? lSubject : "";
                lTitle += "\"" + " with ";
                // The count picks the wording: 1 gives "with you" and 3 gives "with 3 others". A
                // missing subject leaves an empty pair of quotes in the title.
                lTitle += (lOtherCount == 1) ? "you" : (lOtherCount + " others");
                lDialog.showDialogWithoutTitleAndTwoOptions(GroupieBaseFragmentActivity.this, lTitle, "Snag a Selfie!",
                        getResources().getString(R.string.huddle_invite_later), new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {

                            @Override
                            public void onYesButtonClick() {

                                Handler lHandler = new Handler(Looper.getMainLooper());
                                lHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent lCreatePicpalIntent = new Intent(GroupieBaseFragmentActivity.this, CameraActivity.class);
                                        lCreatePicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                                        lCreatePicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, lPicpalID);
                                        // iUsersListJSONString is read when the button is tapped.
                                        // Any path that rebuilt it after this dialog opened
                                        // supplies its newer list instead.
                                        lCreatePicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, iUsersListJSONString);
                                        startCameraActivity(lCreatePicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
                                    }
                                });


                            }

                            @Override
                            public void onNoButtonClick() {
                                Logger.e(TAG, "No is clicked. Not taking any action");
                                // Later marks the record snoozed, broadcasts the snooze and then
                                // asks for the next queued invitation, following the same order as
                                // the dialog's snooze path.
                                solmeraPicpal.markAsSnoozed(lPicpalID);
                                solmeraBroadcastUtils.broadcastHuddleSnooze(GroupieBaseFragmentActivity.this, lPicpalID);
                                showNextActivePicpal();
                            }
                        });
            }
        });
        Logger.d(TAG, "checkForPicpalInvitation()--");
    }

    /**
     * Handles RESULT_OK from the join camera flow. It validates the returned extras, loads the
     * stored record by id, replaces the profile user's participant image with the camera's temp
     * file, resets the record's text and send flags, saves it, and hands the data to the engine to
     * send. It then broadcasts a preview update. Failed checks before the file copy show a toast
     * and leave the record unchanged.
     */
    private synchronized void extractDataAndSend(Intent aData) {
        // Besides the method's own lock on this activity, holding the engine's monitor serializes
        // this block with any other code that synchronizes on the same engine object.
        synchronized (iSolmeraPicpalEngine) {
            if (aData == null) {
                Toast.makeText(this, "Error capturing Picture. Please retry", Toast.LENGTH_LONG).show();
                return;
            }
            String lMediaPath = aData.getStringExtra(CameraActivity.SELFIE_IMAGE_PATH);
            String lPicpalID = aData.getStringExtra(CameraActivity.SELFIE_PICPAL_ID);
            IndividualHuddleEngine.IntentType lIntentType = (IndividualHuddleEngine.IntentType) aData.getSerializableExtra(CameraActivity.INTENT_TYPE);
            String lTextInfoString = aData.getStringExtra(CameraActivity.SELFIE_TEXT_INFO);
            String lPreviewTextInfoString = aData.getStringExtra(CameraActivity.SELFIE_PREVIEW_TEXT_INFO);
            aData.getStringExtra(CameraActivity.PICPAL_SUBJECT);
            String lUsersJSONInfo = aData.getStringExtra(CameraActivity.USERS_LIST_JSON);
            int lCount = aData.getIntExtra(CameraActivity.SELFIE_RETAKE_COUNT, 0);
            solmeraHuddleUtils.getInvitedUserIDsFromString(lUsersJSONInfo);

            // Id, media path and both text extras are required. A null intent type is not checked
            // and is passed through only to the log.
            if (lPicpalID == null || lPicpalID.isEmpty() || lMediaPath == null || lMediaPath.isEmpty() || lTextInfoString == null || lPreviewTextInfoString == null) {
                Toast.makeText(this, "Error in capturing picpal collage data. Please retry", Toast.LENGTH_LONG).show();
                return;
            }

            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);

            if (lPicpal == null) {
                Logger.d(TAG, "lPicpal is null");
                Toast.makeText(this, "Accessing Invalid picpal collage", Toast.LENGTH_LONG).show();
                return;
            }
            JSONArray lTextInfoArray = new JSONArray();
            JSONObject lUserTextInfoObject = null;
            try {
                // A malformed text info string leaves the object null, which the check below turns
                // into a toast and an early return.
                lUserTextInfoObject = new JSONObject(lTextInfoString);
                Logger.d(TAG, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (lUserTextInfoObject == null) {
                Toast.makeText(this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
                return;
            }
            Logger.d(TAG, "lMediaPath: " + lMediaPath + "\n lIntentType: " + lIntentType + "\n lTextInfoString: " + lUserTextInfoObject.toString() + "\n lTextInfoArray: " + lTextInfoArray.toString() + " \n retake count " + lCount);

            // The image copied into place comes from the temp file path that solmeraFileUtils
            // generates, not from lMediaPath. lMediaPath goes only to the engine.
            String lTempFilePath = solmeraFileUtils.generatePicpalSelfTempFile(this);
            File lTempFile = new File(lTempFilePath);
            if (!lTempFile.exists()) {
                Toast.makeText(this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
                return;
            }
            String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPath(this, lPicpalID, iSolmeraPicpalEngine.getProfileUser().getmUserID());
            if (lParticipantFilePath != null) {
                File lParticipantFile = new File(lParticipantFilePath);
                if (lParticipantFile.exists()) {
                    Logger.d(TAG, "sendeditedcollage: lParticipantFile exists. Deleting");
                    // The image cache entry is invalidated before the delete, so a bitmap cached
                    // for this path is not shown in place of the new image.
                    solmeraPicasso.with(this).invalidate(lParticipantFile);
                    lParticipantFile.delete();
                }
            }
            try {
                Logger.e(TAG, "copying from self temp file to participant file and deleting self temp file");
                // The old participant image is already deleted at this point, so a copy failure
                // returns with neither the old nor the new image in place.
                solmeraFileUtils.copyCollageImage(lTempFile, new File(lParticipantFilePath));
                Logger.d(TAG, "Deleting self temp file after copying");
                // The temp file is deleted only after a successful copy, so after a failure it
                // remains for inspection or a retry.
                lTempFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
                return;
            }

            lPicpal.updateTextInfo(iSolmeraPicpalEngine.getProfileUser().getmUserID(), null);
            lPicpal.setUserEnteredTextInfo("");
            lPicpal.setUserEnteredTextInfo(lTextInfoString);
            lPicpal.setPreviewTextInfo(lPreviewTextInfoString);
            Logger.d(TAG, "Deleting participant file with text");
            // The composite image with text is deleted because the text info has just changed. It
            // must be regenerated from the new image and text.
            String lParticipantImageWithText = solmeraFileUtils.generateParticipantMediaFileWithText(this, lPicpalID, iSolmeraPicpalEngine.getProfileUser().getmUserID());
            if (lParticipantImageWithText != null) {
                File lParticipantFileWithText = new File(lParticipantImageWithText);
                if (lParticipantFileWithText.exists()) {
                    Logger.d(TAG, "sendeditedcollage: lParticipantFileWithtext exists. Deleting and removing cache");
                    solmeraPicasso.with(this).invalidate(lParticipantFileWithText);
                    lParticipantFileWithText.delete();
                }
            }
            lPicpal.setCanSendImage(true);
            lPicpal.setCanSendText(true);
            // The image SHA is advanced on every send, so each retake carries a new value.
            lPicpal.setImageSHA(lPicpal.incrementSHA());
            lPicpal.setIShouldRespond(false);
            lPicpal.setCanSendImageAndText(true);
            lPicpal.setImageAndTextSent(false);
            // -1 leaves the stored retake count alone. A missing extra defaults to 0 and is
            // written as 0.
            if (lCount != -1) {
                Logger.d(TAG, "Setting retake count to: " + lCount);
                lPicpal.setRetakeCount(lCount);
            }
            // The record is saved before the engine calls below, which take the collage id and
            // read the rest themselves.
            lPicpal.save();
            iSolmeraPicpalEngine.setReceivedDataToIndividualHuddleEngine(lPicpalID, lMediaPath, lUserTextInfoObject, lCount);

            iSolmeraPicpalEngine.sendImageAndTextInfoToServer(lPicpalID);
            HuddleEngine lHuddleEngine = HuddleEngine.getInstance(this);
            if (lHuddleEngine != null) {
                // Both the engine instance and the per-collage engine are null-checked. If either
                // is missing, the friend-request check is skipped and the preview broadcast still
                // follows.
                IndividualHuddleEngine lEngine = lHuddleEngine.getHuddle(lPicpalID);
                if(lEngine != null){
                    lEngine.checkAndAcceptFriendRequest();
                }
            }

            String lUserID = iSolmeraPicpalEngine.getProfileUser().getmUserID();
            // The preview details carry the collage id, the profile user's id as friend_id, and
            // zero width, height and position.
            JSONObject lPreviewDetails = new JSONObject();
            try {
                lPreviewDetails.put("picpal_id", lPicpalID);
                lPreviewDetails.put("friend_id", lUserID);
                lPreviewDetails.put("width", 0);
                lPreviewDetails.put("height", 0);
                lPreviewDetails.put("x", 0);
                lPreviewDetails.put("y", 0);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            solmeraBroadcastUtils.broadcastPreviewImage(this, lPicpalID, lPreviewDetails, false);
        }
    }

    // Methods which needs to be implemented by child classes.
    public abstract void scrollToPicpal(final String aPicpalID);

    /**
     * Starts HomeScreenActivity with a plain intent; no flags are added here.
     */
    private void startHomescreen() {
        Intent lStartGalleryIntent = new Intent(this, HomeScreenActivity.class);
        startActivity(lStartGalleryIntent);
    }

    /**
     * Shows accept, decline and later options for a pending friend request from aUserID. A null id
     * does nothing. Accept sends a friend request and decline sends an unfriend request, each only
     * when a connection is available; otherwise a no-connection toast is shown and nothing is
     * sent. Later does nothing.
     */
    protected void pendingInvitation(final String aUserDisplayName, final String aUserID) {
        Logger.d(TAG, "deleteInvitation called");
        if (aUserID == null) {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }
        Logger.d(TAG, "aUserID is " + aUserID);
        final solmeraDialogUtils lDiloag = solmeraDialogUtils.getInstance();
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                lDiloag.showDialogWithTitleAndThreeOptions(GroupieBaseFragmentActivity.this,
                        getResources().getString(R.string.pending),
                        getResources().getString(R.string.friend_pending_body_one) + " " + aUserDisplayName + " " + getResources().getString(R.string.friend_pending_body_two),
                        getResources().getString(R.string.friend_request_accept),
                        getResources().getString(R.string.decline),
                        getResources().getString(R.string.later),
                        new solmeraDialogUtils.OnDialogButtonsWithThreeOptionClickListener() {

                            @Override
                            public void onYesButtonClick() {
                                solmeraFlurryUtils.logEvent(TAG + ":Accept friend");
                                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Accept friend"), null);

                                // Connectivity is checked when the button is tapped, not when the
                                // dialog opens.
                                if (solmeraNetworkUtils.checkInternetConnection(GroupieBaseFragmentActivity.this)) {

                                    Logger.d(TAG, "Clicked Yes. Sending invitation to server");
                                    solmeraFlurryUtils.logEvent(GroupieBaseFragmentActivity.this.getClass().getSimpleName() + ":Friend Request Accepted");
                                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Accepted"), null);

                                    iSolmeraPicpalEngine.sendFriendRequest(aUserID, null, new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {

                                        @Override
                                        public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails) {
                                            // An error from the friend request is only logged. No
                                            // message reaches the user and nothing is retried.
                                            if (aError != null) {
                                                Logger.e(TAG, "onFriendResponse() aError " + aError);
                                                return;
                                            }
                                        }
                                    });
                                } else {
                                    solmeraNetworkUtils.showNoInternetToast(GroupieBaseFragmentActivity.this);
                                }
                            }

                            @Override
                            public void onNoButtonClick() {
                                solmeraFlurryUtils.logEvent(TAG + ":Decline friend");
                                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Decline friend"), null);
                                if (solmeraNetworkUtils.checkInternetConnection(GroupieBaseFragmentActivity.this)) {
                                    Logger.d(TAG, "Clicked Yes. Sending invitation to server");
                                    // The unfriend response is received but not acted on, so
                                    // failures produce no feedback.
                                    iSolmeraPicpalEngine.sendUnfriendRequest(aUserID, new solmeraPicpalEngineCallbacks.OnUnFriendRequestListener() {

                                        @Override
                                        public void onUnFriendResponse(String aError, String aUserID) {

                                        }
                                    });
                                } else {
                                    solmeraNetworkUtils.showNoInternetToast(GroupieBaseFragmentActivity.this);
                                }
                            }

                            @Override
                            public void onNotNowButtonClick() {


                            }
                        });
            }
        });


    }
}
