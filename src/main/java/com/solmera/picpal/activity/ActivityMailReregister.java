/*
 * Runs a two-step re-registration by email: the user enters an address, the engine is asked to
 * send a pin, and a 4-character code typed into the verification box is then sent for checking.
 * Success in the first step stores iUserID and swaps the mail container for the verification
 * container. Success in the second step saves tokens and identity into the current solmeraProfile,
 * then downloads the profile image. It then moves on to FriendsInvitationActivity. UI changes from
 * engine callbacks are posted to the main looper, and iProgress holds the single progress dialog
 * shared by both requests and the image download.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActivityMailReregister
 * This Activity is used to reregister using mail Address
 */
public class ActivityMailReregister extends GroupieBaseFragmentActivity implements View.OnClickListener, TextWatcher {

    /**
     * Tag passed to every Logger call in this activity.
     */
    private static final String TAG = "ActivityMailReregister";

    EditText iMailIDBox;
    /**
     * Watched by this activity as a TextWatcher, so each edit reaches afterTextChanged, which
     * verifies the code once it reaches 4 characters.
     */
    EditText iVerificationBox;
    Button iNextButton;
    /**
     * Shown during the mail step and hidden once a pin request returns a user id; onBackPressed
     * brings it back.
     */
    RelativeLayout iEnteringMailContainer;
    /**
     * Shown only after a successful pin request; its visibility is how afterTextChanged and
     * onBackPressed tell which step is active.
     */
    RelativeLayout iVerficationContainer;
    /**
     * Made visible together with the verification container and hidden again when going back to
     * the mail step.
     */
    TextView iResendOTPButton;
    /**
     * Holds at most one dialog; showProgress replaces it and dismissProgress clears it to null.
     */
    private ProgressDialog iProgress;
    /**
     * Null until a pin request returns a non-empty "iUserId", so a code typed before then is
     * dropped by checkAndSendPin's null guard.
     */
    String iUserID;
    /**
     * Shown when verification returns "403" and hidden again on the next edit of the verification
     * box.
     */
    TextView iIncorrectText;
    TextView iNewUser;

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog before the activity is torn down, so it is not left
        // attached to a destroyed window.
        dismissProgress();
        super.onDestroy();
        solmeraFlurryUtils.logEvent(getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_reregister);

        // Starts the analytics session that onDestroy ends, and logs a ":started" event named
        // after this class.
        solmeraFlurryUtils.startSession(this);

        solmeraFlurryUtils.logEvent(getClass().getSimpleName() + ":started");

        iMailIDBox = (EditText) findViewById(R.id.reregister_mail_box);
        iVerificationBox = (EditText) findViewById(R.id.verification_box_one);
        iNextButton = (Button) findViewById(R.id.mail_reregister_next_button);
        iEnteringMailContainer = (RelativeLayout)findViewById(R.id.entering_mail_id_container);
        iVerficationContainer = (RelativeLayout)findViewById(R.id.verfication_layout_container);
        iResendOTPButton = (TextView) findViewById(R.id.resend_otp_button);
        iIncorrectText = (TextView) findViewById(R.id.incorrect_verification);
        iNewUser = (TextView) findViewById(R.id.reregister_new_user);
        // One listener, this activity, serves all three clickable views; onClick tells them apart
        // by view id.
        iNextButton.setOnClickListener(this);
        iResendOTPButton.setOnClickListener(this);
        iNewUser.setOnClickListener(this);
        iVerificationBox.addTextChangedListener(this);

    }

    @Override
    public void onClick(View v) {
        // Next and resend share one path: resend re-reads the mail box, which keeps its text while
        // hidden, and requests a new pin for the same address.
        switch(v.getId()){
            case R.id.mail_reregister_next_button:
                Logger.d(TAG,"next button is clicked");
                checkAndRequestForPin();
                break;
            case R.id.resend_otp_button:
                Logger.d(TAG,"Resend OTP button clicked");
                checkAndRequestForPin();
                break;
            case R.id.reregister_new_user:
                // Hides the keyboard and opens MailLoginActivity without finishing this activity,
                // so back from there returns here.
                new Handler(
                        Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        HideKeyBoard();
                        startMailLoginActivity();
                    }
                });
                break;
        }
    }

    /**
     * Validates the typed address, checks connectivity, then asks the engine to send a pin.
     * Invalid input or no connection shows a toast and sends no request; the outcome arrives in
     * onPinRequestComplete.
     */
    private void checkAndRequestForPin() {
        String lEnteredMailID = iMailIDBox.getText().toString();
        Logger.d(TAG,"aEnteredMailID: " + lEnteredMailID);
        boolean lIsValidMailID = Patterns.EMAIL_ADDRESS.matcher(lEnteredMailID).matches();
        Logger.d(TAG,"checkAndRegister: lIsValidMailID: "+lIsValidMailID);
        if(!lIsValidMailID)
        {
            Toast.makeText(this, R.string.invalid_mail, Toast.LENGTH_SHORT).show();
        }
        else if(!solmeraNetworkUtils.checkInternetConnection(this)) {
            solmeraNetworkUtils.showNoInternetToast(this);
        }else
        {
            // Keyboard hiding and the progress dialog are posted to the main looper; the request
            // below is started without waiting for them.
            new Handler(
                    Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HideKeyBoard();
                    showProgress(getResources().getString(R.string.reregister_requesting_otp), getResources().getString(R.string.wait_till_read));
                }
            });
            solmeraFlurryUtils.logEvent(getClass().getSimpleName() + ":Email Pin Request Clicked");
            // Each pin request outcome is recorded twice, as an analytics event and as an
            // attribution event looked up by the same label.
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Pin Request Clicked"), null);
            iSolmeraPicpalEngine.requestRegisterPin(lEnteredMailID, new solmeraPicpalEngineCallbacks.OnPinRequestListener() {
                @Override
                public void onPinRequestComplete(String aError, JSONObject aUserInfo) {
                    // The progress dialog is dismissed on every outcome before the error or result
                    // is examined.
                    new Handler(
                            Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    if(aError != null)
                    {
                        solmeraFlurryUtils.logEvent(ActivityMailReregister.this.getClass().getSimpleName() + ":Email Pin Request Fail");
                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Pin Request Fail"), null);
                        // Error "500" opens a dialog whose OK button closes this activity; any
                        // other non-null error only shows a short toast and leaves the mail step
                        // in place.
                        if (aError.equals("500")) {
                            showReregistrationFailedDialog();
                        }else {
                            Toast.makeText(ActivityMailReregister.this, R.string.reregister_failed_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Logger.d(TAG,"aUserInfo: "+aUserInfo);
                        solmeraFlurryUtils.logEvent(ActivityMailReregister.this.getClass().getSimpleName() + ":Email Pin Request Successful");
                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Pin Request Successful"), null);
                        // optJSONObject yields null when the result key is missing or is not an
                        // object, which is treated as a failed pin request.
                        JSONObject lResultObject = aUserInfo.optJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
                        if(lResultObject == null)
                        {
                            Toast.makeText(ActivityMailReregister.this, R.string.reregister_otp_request_fail, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // optString returns "" for a missing key, so the isEmpty test below
                            // rejects a result with no "iUserId" and keeps the user on the mail
                            // step.
                            iUserID = lResultObject.optString("iUserId");
                            Logger.d(TAG,"iUserID: "+iUserID);
                            if (iUserID != null && !iUserID.isEmpty()) {
                                Toast.makeText(ActivityMailReregister.this, R.string.reregister_sent_verification_code, Toast.LENGTH_SHORT).show();
                                // Switching to the verification step: the verification box and
                                // resend link appear and the mail container is hidden, each change
                                // posted through setVisibility.
                                setVisibility(iVerficationContainer,View.VISIBLE);
                                setVisibility(iResendOTPButton,View.VISIBLE);
                                setVisibility(iEnteringMailContainer,View.GONE);
                                Logger.d(TAG, "requestRegisterPin: Reregistration success. aUserInfo: " + aUserInfo.toString());
                            } else {
                                Toast.makeText(ActivityMailReregister.this, R.string.reregister_otp_request_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a one-button dialog with the re-registration failure text; pressing OK finishes this
     * activity. Building the dialog is posted to the main looper.
     */
    public void showReregistrationFailedDialog() {
        Logger.d(TAG, "showRegistrationFailedDialog()++");
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                solmeraDialogUtils lDialog = new solmeraDialogUtils();
                lDialog.showDialogWithoutTitleAndOneOption(ActivityMailReregister.this, getResources().getString(R.string.reregister_failed_text_info), getResources().getString(R.string.ok), false, new solmeraDialogUtils.OnDialogButtonsWithOneOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        new Handler(
                                Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                });
            }
        });
        // Logged right after posting, before the dialog is actually shown.
        Logger.d(TAG, "showRegistrationFailedDialog()--");
    }

    /**
     * No-op in this activity.
     */
    @Override
    public void scrollToPicpal(String aPicpalID) {

    }

    /**
     * Posts the visibility change to the main looper; a null view is logged and skipped. Runnables
     * posted to the same looper run in posting order, so successive calls apply in the order they
     * were made.
     */
    private void setVisibility(final View aView, final int aVisibility) {
        new Handler(
                Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "setVisibility()++");
                if (aView == null) {
                    Logger.e(TAG, "aView is null. Return");
                    Logger.d(TAG, "setVisibility()--");
                    return;
                }
                Logger.d(TAG, "aVisibility: " + aVisibility);
                aView.setVisibility(aVisibility);
                Logger.d(TAG, "setVisibility()--");
            }
        });
    }

    /**
     * Unused; only afterTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * On each edit of the verification box, hides the incorrect-code text while that step is
     * shown, and sends the code once it is exactly 4 characters long. Typing "1", "12", "123" only
     * logs; "1234" triggers verification. Deleting one character and retyping it sends the code
     * again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        new Handler(
                Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The visibility check runs inside a posted runnable, and setVisibility posts once
                // more, so the label is hidden two main-loop turns later.
                if (iVerficationContainer.getVisibility() == View.VISIBLE) {
                    setVisibility(iIncorrectText, View.INVISIBLE);
                }
            }
        });
        String lInput = s.toString();
        if(lInput.length() == 4) {
            new Handler(
                    Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HideKeyBoard();
                }
            });
            // Uses the id from the last successful pin request; before any request iUserID is null
            // and nothing is sent.
            checkAndSendPin(iUserID,lInput);
        } else {
            Logger.d(TAG, "afterTextChanged: lInput: " + lInput);
        }
    }

    /**
     * Sends the user id and typed code to the engine for verification. On success it saves the
     * returned account data into the profile and continues to the image download; error codes map
     * to a toast, the incorrect-code label, or nothing visible.
     */
    private void checkAndSendPin(final String aUserID, final String aVerificationPin) {
        Logger.d(TAG,"checkAndSendPin()++");
        Logger.d(TAG, "aVerificationPin: " + aVerificationPin);
        // Returns early without a network call; from afterTextChanged the code is always 4
        // characters, so in practice this catches a null user id.
        if (aUserID == null || aVerificationPin == null || aVerificationPin.isEmpty()) {
            Logger.e(TAG, "aVerificationPin is null or empty. Return");
            Logger.d(TAG,"checkAndSendPin()--");
            return;
        }
        if(!solmeraNetworkUtils.checkInternetConnection(this)) {
            solmeraNetworkUtils.showNoInternetToast(this);
        }else {
            new Handler(
                    Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showProgress(getResources().getString(R.string.reregister_otp_progress_verify),
                            getResources().getString(R.string.wait_till_read));
                }
            });
            iSolmeraPicpalEngine.verifyPin(aUserID, aVerificationPin, new solmeraPicpalEngineCallbacks.OnPinVerificationListener() {
                @Override
                public void onPinVerificationComplete(String aError, JSONObject aUserInfo) {
                    new Handler(
                            Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    if (aError != null) {
                        Logger.e(TAG, "aError: " + aError);
                        solmeraFlurryUtils.logEvent(ActivityMailReregister.this.getClass().getSimpleName() + ":Email Pin Verification Fail");
                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Pin Verification Fail"), null);
                        // "500" shows the resent-code toast and "403" shows the incorrect-code
                        // label. Any other error is only logged and counted, leaving the user on
                        // the verification step with the progress dialog dismissed.
                        if (aError.equals("500")) {
                            new Handler(
                                    Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityMailReregister.this, R.string.reregister_resent_otp, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else if (aError.equals("403")) {
                            new Handler(
                                    Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // setVisibility posts again, so this change reaches the view
                                    // one main-loop turn after this runnable.
                                    setVisibility(iIncorrectText, View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        Logger.d(TAG, "aUserInfo: " + aUserInfo.toString());
                        solmeraFlurryUtils.logEvent(ActivityMailReregister.this.getClass().getSimpleName() + ":Email Pin Verification Successful");
                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Pin Verification Successful"), null);
                        try {
                            // getJSONObject and getString throw JSONException when the result,
                            // either token or "iUserId" is missing. The catch below only prints
                            // the trace, so nothing is saved and no navigation happens.
                            JSONObject lResultJSONObject = aUserInfo.getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
                            String lAccessToken = lResultJSONObject.getString(HuddleJSONInfo.KEY_REGISTER_ACCESS_TOKEN);
                            String lRefreshToken = lResultJSONObject.getString(HuddleJSONInfo.KEY_REGISTER_REFRESH_TOKEN);
                            String lUserID = lResultJSONObject.getString("iUserId");
                            // Name, display name and image id are optional and default to "" when
                            // absent.
                            String lUserName = lResultJSONObject.optString(HuddleJSONInfo.KEY_FACEBOOK_USERNAME);
                            String lDisplayName = lResultJSONObject.optString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
                            String lImageID = lResultJSONObject.optString(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID);
                            Logger.d(TAG, "verifyPin: UserID: " + lUserID + " lUserName is " + lUserName + " lDisplayName: " + lDisplayName + " lImageID: " + lImageID + " ");
                            Logger.d(TAG, "Saving in sharedpreference");
                            // The returned user id is stored both as the user id and as the phone
                            // number, and the profile is marked registered by "Mail". It is saved
                            // before the download because downloadUserProfileImage reads the id
                            // and image id back from the stored profile.
                            solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(ActivityMailReregister.this);
                            lUserProfile.setName(lDisplayName);
                            lUserProfile.setiRegisteredMean("Mail");
                            lUserProfile.setiIsRegistered("true");
                            lUserProfile.setAccessToken(lAccessToken);
                            lUserProfile.setRefreshToken(lRefreshToken);
                            lUserProfile.setmUserID(lUserID);
                            lUserProfile.setPhoneNumber(lUserID);
                            lUserProfile.setmUserName(lUserName);
                            lUserProfile.setProfileImageID(lImageID);
                            lUserProfile.save(ActivityMailReregister.this);
                            Logger.d(TAG, "checkAndRegister: Updating user info in application level");
                            // Links the Branch identity to the re-registered user id, then hands
                            // the same profile object to the application.
                            Branch branch = Branch.getInstance(getApplicationContext());
                            branch.setIdentity(lUserID);
                            ((PicpalApplication) getApplicationContext()).setProfileUser(lUserProfile);
                            downloadUserProfileImage();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Logged as soon as the request is issued, before onPinVerificationComplete runs.
            Logger.d(TAG, "Sending verification code to server");
            Logger.d(TAG,"checkAndSendPin()--");
        }
    }

    /**
     * Shows a non-cancelable-by-code progress dialog with the given title and body; if both are
     * null nothing is shown. One null part is replaced by "".
     */
    private void showProgress(String aTitle, String aBody) {
        Logger.d(TAG, "showProgress()++");
        Logger.d(TAG, "aTitle: " + aTitle + " aBody: " + aBody);
        if (aTitle == null && aBody == null) {
            Logger.d(TAG, "showProgress()--");
            return;
        }
        // Dismissing first keeps a single dialog: without it the earlier dialog's reference would
        // be overwritten and it could never be dismissed.
        dismissProgress();
        iProgress = ProgressDialog.show(this, aTitle == null ? "" : aTitle, aBody == null ? "" : aBody);
        Logger.d(TAG, "showProgress()--");
    }

    /**
     * Safe to call repeatedly: clearing the field makes a second call a no-op.
     */
    private void dismissProgress() {
        if (iProgress != null) {
            iProgress.dismiss();
            iProgress = null;
        }
    }

    /**
     * Fetches the profile image through the engine, copies it into a private app directory and
     * records its path in the profile. Each handled outcome, whether no connection, download
     * error, copy failure or success, ends by opening FriendsInvitationActivity.
     */
    private void downloadUserProfileImage() {
        if (!solmeraNetworkUtils.checkInternetConnection(this)) {
            solmeraNetworkUtils.showNoInternetToast(this);
            startInvitationListActivity();
        } else {
            new Handler(
                    Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showProgress(getResources().getString(R.string.reregister_getting_image),
                            getResources().getString(R.string.wait_till_read));
                }
            });
            solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(this);
            iSolmeraPicpalEngine.getProfileImagePath(lUserProfile.getmUserID(), lUserProfile.getProfileImageID(), new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {
                @Override
                public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
                    new Handler(
                            Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });

                    if (aError != null) {
                        Toast.makeText(ActivityMailReregister.this, R.string.reregister_image_process_error, Toast.LENGTH_SHORT).show();
                        startInvitationListActivity();
                    } else {
                        // The destination directory is the private "Profile" directory under the
                        // application's data, created by getDir if needed.
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        Logger.d("Profile Pics Storage", "saveToInternalSorage Storage Directory: " + cw.getFilesDir().getPath());
                        File directory = cw.getDir("Profile", Context.MODE_PRIVATE);
                        Logger.d(TAG, "saveToInternalSorage Stored Directory: " + directory);
                        // The random int gives each copy a new name, e.g.
                        // "profile_pic-1234567.png", since nextInt can be negative.
                        Random rand = new Random();
                        File mypath = new File(directory, "profile_pic" + rand.nextInt() + ".png");
                        File lImageSavedPath = new File(aSavedPath);
                        try {
                            // The profile pic path is saved only after the copy succeeds; on
                            // IOException the profile keeps its previous picture and a toast is
                            // shown.
                            solmeraFileUtils.copyCollageImage(lImageSavedPath, mypath);
                            solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(ActivityMailReregister.this);
                            lUserProfile.setProfilePic(mypath.getAbsolutePath());
                            lUserProfile.save(ActivityMailReregister.this);
                            startInvitationListActivity();
                        } catch (IOException e) {
                            Toast.makeText(ActivityMailReregister.this, R.string.reregister_image_process_error, Toast.LENGTH_SHORT).show();
                            startInvitationListActivity();
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the invitation list without finishing this activity.
     */
    private void startInvitationListActivity() {
        Intent lInvitationIntent = new Intent(this, FriendsInvitationActivity.class);
        startActivity(lInvitationIntent);
    }

    /**
     * In the verification step, back returns to the mail step by hiding the code views and showing
     * the mail container. Otherwise it opens MailLoginActivity and finishes this one. The default
     * back handling is not called in either case.
     */
    @Override
    public void onBackPressed() {
        if (iVerficationContainer.getVisibility() == View.VISIBLE) {
            new Handler(
                    Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(iVerficationContainer,View.GONE);
                    setVisibility(iIncorrectText,View.GONE);
                    setVisibility(iResendOTPButton,View.GONE);
                    setVisibility(iEnteringMailContainer,View.VISIBLE);
                }
            });
        } else {
            startMailLoginActivity();
           finish();
        }
    }

    /**
     * Sets the window's soft input to always hidden with resize, then hides the keyboard for the
     * decor view's window token. A missing window, decor view, manager or token returns quietly,
     * and any exception is logged.
     */
    private void HideKeyBoard() {
        Logger.d(TAG, "HideKeyBoard called");
        try {
            if (getWindow() == null) {
                Logger.e(TAG, "getWindow is null. Return");
                return;
            }
            if (getWindow().getDecorView() == null) {
                Logger.e(TAG, "getDecorView is null");
                return;
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = getWindow().getDecorView().getWindowToken();
            // The window token is null while the decor view is not attached, in which case the
            // keyboard is left as is.
            if (mgr == null || binder == null) {
                return;
            }
            Logger.d(TAG, "lManager is not ");
            mgr.hideSoftInputFromWindow(binder, 0);
        } catch (Exception aExp) {
            Logger.e(TAG, "Exception in hidekeyboard()");
            aExp.printStackTrace();
        }
    }

    /**
     * Opens JoinActivity without finishing this activity.
     */
    private void startJoinActivity() {
        Intent lInvitationIntent = new Intent(this, JoinActivity.class);
        startActivity(lInvitationIntent);
    }

    /**
     * Used by the new-user link and by back from the mail step; it only starts MailLoginActivity,
     * and finishing is left to the caller.
     */
    private void startMailLoginActivity() {
        Intent lInvitationIntent = new Intent(this, MailLoginActivity.class);
        startActivity(lInvitationIntent);
    }
}
