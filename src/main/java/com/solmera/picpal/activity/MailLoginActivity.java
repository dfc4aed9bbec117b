/*
 * Registers an email account from a three-field form and then hands off to the profile photo
 * screen. onCreate wires the first-name, last-name and email fields, the continue button and the
 * account-present text to this activity as click and focus listener. A continue click runs
 * checkAndRegister, which validates the input, hides the keyboard, shows a progress dialog and
 * calls registerMailAccount on the engine with the email and a "first last" display name. Its
 * callback either reports the error or parses tokens and the user id, saves them into the current
 * profile and the application object, and replaces this screen. iProgress is the shared state that
 * onDestroy and the callback both clear.
 */
package com.solmera.picpal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.IntentCompat;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.fragment.FragmentMailRegistrationFailed;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects first name, last name and email, registers a mail account through iSolmeraPicpalEngine,
 * and on success stores the returned tokens in the current profile and moves on to the profile
 * photo screen.
 */
public class MailLoginActivity extends GroupieBaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "MailLoginActivity";


    private EditText iFirstName;
    private EditText iLastName;
    private EditText iEmailID;
    private Button iContinueButton;
    private TextView iLoginInfoText;
    private TextView iAccountAlreadyPresent;
    /**
     * Holds at most one dialog at a time and is null while none is shown; showProgress and
     * dismissProgress are the only places that change it.
     */
    private ProgressDialog iProgress;


    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so a registration still in flight does not leave
        // its dialog attached to a destroyed activity.
        dismissProgress();
        super.onDestroy();
        // Closes the Flurry session opened in onCreate; the two calls are paired per activity
        // instance.
        solmeraFlurryUtils.endSession(this);
        solmeraFlurryUtils.logEvent(this.getClass().getSimpleName()+":ended");
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_login);
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(this.getClass().getSimpleName()+":started");
        iFirstName = (EditText) findViewById(R.id.username_first_text_box);
        iLastName = (EditText) findViewById(R.id.username_second_text_box);
        iEmailID= (EditText) findViewById(R.id.email_text_box);
        iContinueButton = (Button) findViewById(R.id.mail_login_continue_button);
        iLoginInfoText = (TextView) findViewById(R.id.mail_login_info_display_text);
        iAccountAlreadyPresent = (TextView) findViewById(R.id.account_present);
        // The continue button starts out visible.
        changeContinueButton(iContinueButton,true);

        // One listener serves all three fields; onFocusChange picks the hint text by view id.
        iFirstName.setOnFocusChangeListener(this);
        iLastName.setOnFocusChangeListener(this);
        iEmailID.setOnFocusChangeListener(this);
        iFirstName.setOnClickListener(this);
        iLastName.setOnClickListener(this);
        iEmailID.setOnClickListener(this);
        // The continue button and the account-present text are the only clicks that do work;
        // onClick tells them apart by id.
        iContinueButton.setOnClickListener(this);
        iAccountAlreadyPresent.setOnClickListener(this);
    }

    @Override
    public void scrollToPicpal(String aPicpalID) {

    }

    /**
     * Shows or hides iContinueButton; aView is only checked for null, and the visibility is always
     * applied to iContinueButton itself.
     */
    private void changeContinueButton(View aView, boolean aShouldShowButton) {

        Logger.d(TAG, "changeContinueButton()++");
        if(aView==null){
            Logger.e(TAG, "changeContinueButton: aView is null. Cannot update return");
        }
        else{
            Logger.d(TAG, "changeContinueButton: aShouldShowButton: "+aShouldShowButton);
            int lYPos;
            // The value 0 is View.VISIBLE. Passing false gives View.GONE, so the button also gives
            // up its layout space.
            if(aShouldShowButton == true) {
                lYPos = 0;
            }
            else{
                lYPos = View.GONE;
            }
            iContinueButton.setVisibility(lYPos);

            Logger.d(TAG, "changeContinueButton()--");
        }
    }


    @Override
    public void onClick(View v) {
        // Clicks on the three text fields only log; focus handling is done in onFocusChange.
        switch (v.getId()){
            case R.id.username_first_text_box:
                Logger.d(TAG,"First button clicked");
                break;
            case R.id.username_second_text_box:
                Logger.d(TAG, "Last button clicked.");
                break;
            case R.id.email_text_box:
                Logger.d(TAG, "email button clicked");
                break;
            case R.id.mail_login_continue_button:
                Logger.d(TAG,"Login button clicked. Checking if for field emptyness");
                checkAndRegister();
                break;
            case R.id.account_present:
                Logger.d(TAG, "account present button clicked");
                launchReregisterActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: first name, last name, email pattern, then connectivity. The first
     * failure shows its toast and stops, so at most one message appears per click. Only when all
     * pass does registration start.
     */
    private void checkAndRegister() {
        Logger.d(TAG, "checkAndRegister()++");
        String lFirstName = iFirstName.getText().toString();
        String lLastName = iLastName.getText().toString();
        String lMailID = iEmailID.getText().toString();
        Logger.d(TAG, "checkAndRegister: lFirstName: "+lFirstName+" lLastName: " +lLastName+" lMailID: "+lMailID);
        // Names are tested trimmed, so "   " counts as empty, but the untrimmed text goes into the
        // display name.
        if(lFirstName.trim().isEmpty()){
            Toast.makeText(this, R.string.first_name_empty, Toast.LENGTH_SHORT).show();
        }
        else if(lLastName.trim().isEmpty()){
            Toast.makeText(this, R.string.last_name_empty, Toast.LENGTH_SHORT).show();
        }
        else{
            // The email is matched as typed, without trimming, and matches() requires the whole
            // string to fit Patterns.EMAIL_ADDRESS.
            boolean lIsValidMailID = Patterns.EMAIL_ADDRESS.matcher(lMailID).matches();
            Logger.d(TAG, "checkAndRegister: lIsValidMailID: "+lIsValidMailID);
            if(!lIsValidMailID) {
                Toast.makeText(this, R.string.invalid_mail, Toast.LENGTH_SHORT).show();
            }
            else {
                if(!solmeraNetworkUtils.checkInternetConnection(this)){
                    solmeraNetworkUtils.showNoInternetToast(this);
                }
                else {//mail ID is valid let us register for the same
                    solmeraFlurryUtils.logEvent(this.getClass().getSimpleName()+":EMail Register Button Clicked");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":EMail Register Button Clicked"), null);
                    // The keyboard hide and the progress dialog are posted to the main looper
                    // rather than run inline, so they run after the current click handling
                    // finishes.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            HideKeyBoard();
                            showProgress(MailLoginActivity.this.getResources().getString(R.string.registering),
                                    MailLoginActivity.this.getResources().getString(R.string.wait_till_read));
                        }
                    });

                    // For "Ann" and "Lee" this gives "Ann Lee". It is final because the callback
                    // captures it and saves it as the profile name.
                    final String lDisplayName = lFirstName + " "+lLastName;
                    iSolmeraPicpalEngine.registerMailAccount(lMailID, lDisplayName, new solmeraPicpalEngineCallbacks.OnMailRegistrationListener() {
                        @Override
                        public void onMailRegistrationComplete(String aError, JSONObject aUserInfo) {
                            // The dismiss is posted before the error check, so the dialog is
                            // cleared on the success, error and parse-failure paths alike.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                            if(aError!=null){
                                Logger.d(TAG, "checkAndRegister: aError: "+aError+" aErrorStatus: "+aError);
                                solmeraFlurryUtils.logEvent(MailLoginActivity.this.getClass().getSimpleName()+":Email Registration Fail");
                                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Registration Fail"),null);
                                // Only the exact error string "501" opens the failure dialog; any
                                // other non-null error gets the generic toast.
                                if(aError.equals("501")){
                                    //show error custom dialog here
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRegistrationFailedDialog();
                                        }
                                    });


                                }
                                else {
                                    Toast.makeText(MailLoginActivity.this, R.string.registration_failed, Toast.LENGTH_SHORT).show();
                                }

                            }
                            else{
                                solmeraFlurryUtils.logEvent(MailLoginActivity.this.getClass().getSimpleName()+":Email Registration Successful");
                                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Registration Successful"),null);
                                try {
                                    // getJSONObject and getString throw JSONException when a key
                                    // is missing. Because these reads come before any profile
                                    // setter, a missing token or id leaves the stored profile
                                    // unchanged.
                                    JSONObject lResultJSONObject = aUserInfo.getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
                                    String lAccessToken = lResultJSONObject.getString(HuddleJSONInfo.KEY_REGISTER_ACCESS_TOKEN);
                                    String lRefreshToken = lResultJSONObject.getString(HuddleJSONInfo.KEY_REGISTER_REFRESH_TOKEN);
                                    final String lUserID= lResultJSONObject.getString("iUserId");
                                    // optString does not throw; a missing user name yields an
                                    // empty string, so registration still succeeds.
                                    String lUserName = lResultJSONObject.optString(HuddleJSONInfo.KEY_FACEBOOK_USERNAME);
                                    Logger.d(TAG, "checkAndRegister: UserID: " + lUserID + " lUserName is "+lUserName);

                                    Logger.d(TAG,"Saving in sharedpreference");
                                    // The profile is filled and saved before it is handed to the
                                    // application object and before the next screen starts, so
                                    // that screen sees the stored values.
                                    solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(MailLoginActivity.this);
                                    lUserProfile.setName(lDisplayName);
                                    lUserProfile.setiRegisteredMean("Mail");
                                    lUserProfile.setiIsRegistered("true");
                                    lUserProfile.setAccessToken(lAccessToken);
                                    lUserProfile.setRefreshToken(lRefreshToken);
                                    lUserProfile.setmUserID(lUserID);
                                    //Setting userID as phonenumber
                                    lUserProfile.setPhoneNumber(lUserID);
                                    lUserProfile.setmUserName(lUserName);
                                    lUserProfile.save(MailLoginActivity.this);

                                    Logger.d(TAG, "checkAndRegister: Updating user info in application level");
                                    // Ties the Branch referral identity to the server user id.
                                    Branch branch = Branch.getInstance(getApplicationContext());
                                    branch.setIdentity(lUserID);
                                    ((PicpalApplication) getApplicationContext()).setProfileUser(lUserProfile);

                                    // launchProfilePhotoActivity finishes this activity, and the
                                    // engine's checkAndBecomeFriend call is still made afterwards.
                                    launchProfilePhotoActivity();
                                    iSolmeraPicpalEngine.checkAndBecomeFriend(null);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MailLoginActivity.this, R.string.registration_save_failed, Toast.LENGTH_SHORT).show();
                                }

                            }

                        }
                    });
                    Logger.d(TAG, "checkAndRegister()--");
                }

            }


        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Logger.d(TAG, "hasFocus: "+hasFocus);
        // Only gaining focus changes the text, so the hint stays as set by the last focused field.
        // Both name fields share one hint.
        switch (v.getId()){
            case R.id.username_first_text_box:
                Logger.d(TAG,"First button clicked");
                if(hasFocus){
                    iLoginInfoText.setText(R.string.mail_username_login_info);
                }
                break;
            case R.id.username_second_text_box:
                Logger.d(TAG, "Last button clicked.");
                if(hasFocus){
                    iLoginInfoText.setText(R.string.mail_username_login_info);
                }
                break;
            case R.id.email_text_box:
                Logger.d(TAG, "email button clicked");
                if(hasFocus){
                    iLoginInfoText.setText(R.string.mail_email_login_info);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Shows FragmentMailRegistrationFailed under a fixed tag. Any exception while creating or
     * showing it is printed and swallowed, leaving the form as it is.
     */
    public void showRegistrationFailedDialog() {
        Logger.d(TAG, "showRegistrationFailedDialog()++");
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentMailRegistrationFailed myPicpalDetail = new FragmentMailRegistrationFailed();
            myPicpalDetail.show(fm, "fragment_picpal_detail_view");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "showRegistrationFailedDialog()--");
    }

    /**
     * Logs the analytics event, opens ActivityMailReregister and finishes this activity, so back
     * does not return to the form.
     */
    public void launchReregisterActivity(){

        Logger.d(TAG, "launchReregisterActivity()++");
        solmeraFlurryUtils.logEvent(this.getClass().getSimpleName()+":Email Reregistration Clicked");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Email Reregistration Clicked"), null);

        Intent lReregisterActivity = new Intent(this, ActivityMailReregister.class);
        startActivity(lReregisterActivity);
        finish();

        Logger.d(TAG, "launchReregisterActivity()--");
    }

    /**
     * Finishes after starting the next screen, so back from the photo screen does not return to
     * registration.
     */
    private void launchProfilePhotoActivity() {

        Logger.d(TAG, "launchProfilePhotoActivity()++");
        Intent lReregisterActivity = new Intent(this, NewProfilePictureActivity.class);
        startActivity(lReregisterActivity);
        finish();

        Logger.d(TAG, "launchProfilePhotoActivity()--");
    }

    /**
     * When both arguments are null nothing is shown. If only one is null, an empty string takes
     * its place; for example, (null, "Wait") gives a dialog with an empty title.
     */
    private void showProgress(String aTitle, String aBody) {
        Logger.d(TAG,"showProgress()++");
        Logger.d(TAG,"aTitle: "+aTitle+" aBody: "+aBody);
        if(aTitle == null && aBody == null) {
            Logger.d(TAG, "showProgress()--");
            return;
        }
        // The current dialog is dismissed first, so its reference is not overwritten while it is
        // still on screen.
        dismissProgress();
        iProgress = ProgressDialog.show(this, (aTitle == null ? "" : aTitle), (aBody == null ? "" : aBody));
        Logger.d(TAG,"showProgress()--");
    }

    /**
     * Nulling the field after dismissing makes repeated calls no-ops, which matters because both
     * onDestroy and the registration callback call this method.
     */
    private void dismissProgress() {
        if(iProgress != null) {
            iProgress.dismiss();
            iProgress = null;
        }
    }

    /**
     * Hides the soft keyboard in two ways: it sets the window's soft-input mode and asks
     * InputMethodManager to hide input for the decor view's window token. It returns early without
     * a window or decor view, and any exception is logged and swallowed.
     */
    private void HideKeyBoard(){
        Logger.d(TAG, "HideKeyBoard called");

        try {
            if(getWindow()==null){
                Logger.e(TAG, "getWindow is null. Return");
                return;
            }
            if(getWindow().getDecorView()==null){
                Logger.e(TAG, "getDecorView is null");
                return;
            }
            // STATE_HIDDEN keeps the keyboard from reopening on its own, and ADJUST_RESIZE lets
            // the layout resize when the keyboard is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            InputMethodManager lManager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
            IBinder lBinder = getWindow().getDecorView().getWindowToken();
            // Without a window token there is nothing to hide the keyboard from, so the call is
            // skipped.
            if(lManager!=null&&lBinder!=null) {
                Logger.d(TAG, "lManager is not ");
                lManager.hideSoftInputFromWindow(lBinder, 0);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception in hidekeyboard()");
            e.printStackTrace();
        }

    }
    /**
     * makeRestartActivityTask builds an intent that starts JoinActivity as the root of a fresh
     * task and clears the activities already in that task.
     */
    private void startLauncherActivity() {
        Intent lJoinIntent = new Intent(this, JoinActivity.class);
        ComponentName lCn = lJoinIntent.getComponent();
        Intent lNewInetent = IntentCompat.makeRestartActivityTask(lCn);
        startActivity(lNewInetent);

    }
}
