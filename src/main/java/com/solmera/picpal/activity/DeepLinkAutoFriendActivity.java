/*
 * Handles an incoming deep link that invites the user to befriend another user, and ends by
 * opening JoinActivity and finishing. onCreate starts a Branch session; when it finishes, the
 * two-argument checkAndHandleIntent reads userid and username from the latest Branch referring
 * params. onNewIntent uses the one-argument overload instead, which cuts the user ID out of the
 * raw intent URI. Both overloads show a Yes/Cancel dialog on the main thread. Yes stores the ID,
 * fires events and calls solmeraPicpalEngine.checkAndBecomeFriend, and Cancel goes straight to
 * login. iProgressDialog is shared by all these steps and is cleared before each new step and in
 * onDestroy.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeepLinkAutoFriendActivity extends GroupieBaseActivity
{
    private static final String TAG = "DeepLinkAutoFriendActivity";
    /**
     * Spinner shown while work runs. It is created on the main thread before parsing or a friend
     * request, and it is set back to null whenever it is dismissed, so a second dismiss does
     * nothing.
     */
    private ProgressDialog iProgressDialog;
    /**
     * Loaded from solmeraProfile.getCurrentProfile the first time a handler or
     * checkAndStartAppropriateActivity needs it, then reused for the rest of the activity's life.
     */
    private solmeraProfile iUserProfile;

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so later getIntent calls see the newest link, then parses it
        // directly without starting a Branch session.
        super.setIntent(intent);
        checkAndHandleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()++");

        Logger.d(TAG, "Checking adjust intent");
        // Kept final so the Branch listener below can pass this exact intent to the handler.
        final Intent lIntent = getIntent();
        Logger.d(TAG, "Checking adjust intent: " + lIntent);

        if(lIntent != null)
        {
            // The session is initialised with this activity's intent data URI, and the listener
            // runs once Branch has resolved the link.
            Branch branch = Branch.getAutoInstance(this.getApplicationContext());
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    // On success the two-argument handler decides the flow; on any BranchError the
                    // spinner is closed and JoinActivity is opened through the main looper.
                    if (error == null) {
                        checkAndHandleIntent(lIntent, referringParams);
                    } else {
                        Logger.d(TAG, error.getMessage());
                        dismissProgressAndStartLoginOnUIThread();
                    }
                }
            }, this.getIntent().getData(), this);
        }
        else
        {
            // With no intent, no session starts and nothing navigates away from this activity.
            Logger.d(TAG, "onCreate()--");
        }
    }

    @Override
    protected void onDestroy()
    {
        // Closes any spinner still showing before the activity's window goes away.
        dismissProgress();
        super.onDestroy();
    }


    /**
     * Handles a link delivered through onNewIntent by parsing the raw URI. It is synchronized on
     * the activity, so it cannot run at the same time as the two-argument overload. Each handled
     * path either shows the invite dialog or leads to JoinActivity and finish.
     */
    private synchronized void checkAndHandleIntent(Intent aData)
    {
        // Drops any spinner left over from an earlier link before starting again.
        if (iProgressDialog != null)
        {
            iProgressDialog.dismiss();
            iProgressDialog = null;
        }

        Logger.d(TAG, "checkAndHandleIntent()++");
        if(aData == null)
        {
            Logger.e(TAG, "checkAndHandleIntent: aData is null. Return");
            startLoginActivityAndFinish();
        }
        else
        {
            //retrieve the action and the extras
            String lAction = aData.getAction();
            Bundle lExtras = aData.getExtras();

            Logger.d(TAG, "lAction: " + lAction);
            // A missing action or no internet connection both end at JoinActivity without any
            // parsing.
            if(lAction == null)
            {
                Logger.e(TAG, "checkAndShowCustomNotificationDialog: lAction is null. Return");
                startLoginActivityAndFinish();
            }
            else if(!solmeraNetworkUtils.checkInternetConnection(this))
            {
                solmeraNetworkUtils.showNoInternetToast(this);
                startLoginActivityAndFinish();
            }
            else
            {
                // Only ACTION_VIEW has a case, so any other action falls through the switch and
                // the activity stays open.
                switch(lAction)
                {
                    case Intent.ACTION_VIEW:
                        Logger.d(TAG, "checkAndShowCustomNotificationDialog: action is to view. Making friend");

                        // Indeterminate, non-cancelable spinner with an empty title and message,
                        // shown while the URI is decoded and parsed.
                        iProgressDialog = ProgressDialog.show(this, "", "", true, false);

                        if (iUserProfile == null)
                        {
                            iUserProfile = solmeraProfile.getCurrentProfile(this);
                        }

                        Logger.d(TAG, "iUserProfile is registered: " + iUserProfile.isiIsRegistered());

                        // This placeholder is kept if decoding throws, including when getData is
                        // null. It contains no '=', so the split below gives one token, and
                        // reading index 2 fails into the last catch.
                        String lData = "malformed";
                        try
                        {
                            lData = URLDecoder.decode(aData.getData().toString(), "UTF-8");
                        }
                        catch (UnsupportedEncodingException e)
                        {

                        }
                        catch (Exception e)
                        {

                        }
                        Logger.d(TAG, "checkAndShowCustomNotificationDialog: referrer: " + lData);
                        try
                        {
                            String[] lToken = lData.split("=");

                            for(int i = 0; i < lToken.length; i++)
                            {
                                Logger.d(TAG, "checkAndShowCustomNotificationDialog: lToken for position: " + i + " : " + lToken[i]);
                            }

                            //Get position 2 and then cut it at the first &
                            String lUserIDToken = lToken[2];
                            Logger.d(TAG, "checkAndShowCustomNotificationDialog: lUserIDToken: " + lUserIDToken);

                            final String lUserID = lUserIDToken.substring(0, lUserIDToken.indexOf("&"));
                            Logger.d(TAG, "checkAndShowCustomNotificationDialog: lUserID: " + lUserID);

                            // The spinner closes before the dialog appears, because the dialog
                            // then waits for the user.
                            dismissProgress();

                            //Ask the user whether to accept the invite
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();

                                    // The message is the raw ID followed by the invite text, with
                                    // Yes and Cancel buttons.
                                    lDialog.showDialogWithoutTitleAndTwoOptions(DeepLinkAutoFriendActivity.this, lUserID + " " + getResources().getString(R.string.deeplink_activity_deeplink_invite_text),
                                            getResources().getString(R.string.yes), getResources().getString(R.string.cancel),
                                            new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                                                @Override
                                                public void onYesButtonClick() {
                                                    // Yes shows a fresh spinner and sends the request.
                                                    // The work is posted to the main looper, so it runs
                                                    // after the dialog's click handling returns.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            iProgressDialog = ProgressDialog.show(DeepLinkAutoFriendActivity.this, "", "", true, false);
                                                            saveUserIDAndSendRequest(lUserID);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onNoButtonClick() {
                                                    // Cancel drops the invite and replaces this activity
                                                    // with JoinActivity.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            startLoginActivityAndFinish();
                                                        }
                                                    });
                                                }
                                            });
                                }
                            });
                        }
                        catch(NullPointerException e)
                        {
                            e.printStackTrace();
                            // Every parse failure is handled the same way: through the main
                            // looper, the spinner is closed and JoinActivity replaces this
                            // activity.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressAndStartLogin();
                                }
                            });
                            Logger.e(TAG, "checkAndShowCustomNotificationDialog: NullPointerException while splitting");
                        }
                        catch(PatternSyntaxException e)
                        {
                            e.printStackTrace();
                            Logger.e(TAG, "checkAndShowCustomNotificationDialog: PatternSyntaxException while splitting");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressAndStartLogin();
                                }
                            });

                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Logger.e(TAG, "checkAndShowCustomNotificationDialog: Exception while splitting");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressAndStartLogin();
                                }
                            });
                        }
                        break;
                }
            }
        }
    }

    /**
     * Handles the link after the Branch session resolves. The user data comes from Branch's latest
     * referring params rather than from the intent URI. No internet check is made here, and no
     * spinner appears until the user accepts.
     */
    private synchronized void checkAndHandleIntent(Intent aData, JSONObject aParams)
    {
        if (iProgressDialog != null)
        {
            iProgressDialog.dismiss();
            iProgressDialog = null;
        }

        Logger.d(TAG, "checkAndHandleIntent()++");
        if(aData == null)
        {
            Logger.e(TAG, "checkAndHandleIntent: aData is null. Return");
            startLoginActivityAndFinish();
        }
        else
        {

            // Referring params are taken from the Branch instance's latest session.
            Branch branch = Branch.getInstance(this.getApplicationContext());
            JSONObject referringParams = branch.getLatestReferringParams();

            //retrieve the action and the extras
            String lAction = aData.getAction();
            Bundle lExtras = aData.getExtras();

            Logger.d(TAG, "lAction: " + lAction);
            if(lAction == null)
            {
                Logger.e(TAG, "checkAndShowCustomNotificationDialog: lAction is null. Return");
                startLoginActivityAndFinish();
            }
            else
            {
                switch(lAction)
                {
                    case Intent.ACTION_VIEW:
                        Logger.d(TAG, "checkAndShowCustomNotificationDialog: action is to view. Making friend");

                        if (iUserProfile == null)
                        {
                            iUserProfile = solmeraProfile.getCurrentProfile(this);
                        }

                        Logger.d(TAG, "iUserProfile is registered: " + iUserProfile.isiIsRegistered());

                        Logger.d(TAG, "aParams: " + referringParams);

                        // Null params mean there is no link data, so the activity goes straight to
                        // JoinActivity.
                        if(referringParams == null)
                        {
                            Logger.e(TAG, "aParams is null. Return");
                            startLoginActivityAndFinish();
                            return;
                        }

                        Logger.d(TAG, "aParams to string: " + referringParams.toString());

                        // optString returns an empty string for a missing key, so the isEmpty
                        // checks below are what reject absent fields. For example, params
                        // {"userid":"7"} with no username fail and lead to login.
                        final String lUserID = referringParams.optString("userid");
                        final String lUserName = referringParams.optString("username");

                        Logger.d(TAG, "lUserID: " + lUserID + " lUserName: " + lUserName);

                        // Both fields must be non-empty. username only appears in the dialog text,
                        // while userid is what gets saved and sent.
                        if(lUserID != null && !lUserID.isEmpty() && lUserName != null && !lUserName.isEmpty())
                        {
                            //Ask the user whether to accept the invite
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();

                                    lDialog.showDialogWithoutTitleAndTwoOptions(DeepLinkAutoFriendActivity.this, lUserName + " " + getResources().getString(R.string.deeplink_activity_deeplink_invite_text),
                                            getResources().getString(R.string.yes), getResources().getString(R.string.cancel),
                                            new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                                                @Override
                                                public void onYesButtonClick() {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            iProgressDialog = ProgressDialog.show(DeepLinkAutoFriendActivity.this, "", "", true, false);
                                                            saveUserIDAndSendRequest(lUserID);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onNoButtonClick() {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            startLoginActivityAndFinish();
                                                        }
                                                    });


                                                }
                                            });
                                }
                            });
                        }
                        else
                        {
                            Logger.e(TAG, "lUserId is either null oempty. Return");
                            // Closes any spinner and opens JoinActivity through the main looper.
                            dismissProgressAndStartLoginOnUIThread();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sends an unregistered user to JoinActivity and finishes; a registered user stays here.
     * isiIsRegistered returns a String, so only the exact text "true" counts as registered.
     */
    private void checkAndStartAppropriateActivity()
    {
        if (iUserProfile == null)
        {
            iUserProfile = solmeraProfile.getCurrentProfile(this);
        }

        if(!iUserProfile.isiIsRegistered().equals("true"))
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startLoginActivity();
                    finish();
                }
            });
        }
    }

    /**
     * Opens JoinActivity without finishing, so this activity stays underneath until finish is
     * called.
     */
    private void startLoginActivity()
    {
        Intent lLoginIntent = new Intent(this, JoinActivity.class);
        startActivity(lLoginIntent);
    }

    private void startLoginActivityAndFinish()
    {
        startLoginActivity();
        finish();
    }

    /**
     * Opens FriendsInvitationActivity on top, without finishing this one.
     */
    private void startFriendsInvitationActivity()
    {
        Intent lFriendsInvitationIntent = new Intent(this, FriendsInvitationActivity.class);
        startActivity(lFriendsInvitationIntent);
    }

    /**
     * Safe to call repeatedly: the field is nulled after dismiss, so later calls such as the one
     * in onDestroy do nothing.
     */
    private void dismissProgress()
    {
        if(iProgressDialog != null)
        {
            iProgressDialog.dismiss();
            iProgressDialog = null;
        }
    }
    private void dismissProgressAndStartLogin()
    {
        dismissProgress();
        startLoginActivityAndFinish();
    }
    /**
     * Posts dismissProgressAndStartLogin to the main looper, so callers on any thread can use it.
     */
    private void dismissProgressAndStartLoginOnUIThread()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissProgressAndStartLogin();
            }
        });
    }

    /**
     * Runs on the main thread after the user taps Yes, with the spinner already showing. The ID is
     * saved first, so it is stored even when the network check then fails. Each path closes the
     * spinner and opens JoinActivity.
     */
    private void saveUserIDAndSendRequest(String aUserID)
    {
        Logger.d(TAG, "saveUserIDAndSendRequest()++");
        Logger.d(TAG, "saveUserIDAndSendRequest: aUserID: " + aUserID);

        //Save profile here.
        solmeraSharedPreference lPreference = new solmeraSharedPreference(this, "UserProfile");
        lPreference.saveUserID(aUserID);

        if(!solmeraNetworkUtils.checkInternetConnection(this))
        {
            solmeraNetworkUtils.showNoInternetToast(this);
            dismissProgressAndStartLoginOnUIThread();
        }
        else
        {
            //Send flurry event
            HashMap<String, String> lPicaplParams = new HashMap<>();
            lPicaplParams.put("lUserID", aUserID);

            // The event name is the class's simple name plus ":lUserID", for example
            // DeepLinkAutoFriendActivity:lUserID.
            solmeraFlurryUtils.logEvent(getClass().getSimpleName() + ":lUserID", lPicaplParams);

            JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lPicaplParams);
            Logger.d(TAG, "checkAndShowCustomNotificationDialog: lEventArray: " + lEventArray.toString());

            //Add this event to adjust
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":OnReceive Of Referrer"), lEventArray);

            solmeraPicpalEngine lEngine = solmeraPicpalEngine.getInstance(this);
            lEngine.checkAndBecomeFriend(new solmeraPicpalEngineCallbacks.OnAutoFriendListener()
            {
                // aError and aUserInfo are not inspected. Whatever the result, the listener closes
                // the spinner and moves to JoinActivity through the main looper.
                @Override
                public void onAutoFriendComplete(String aError, solmeraFacebookContact aUserInfo)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressAndStartLoginOnUIThread();
                        }
                    });
                }
            });
        }
    }

}
