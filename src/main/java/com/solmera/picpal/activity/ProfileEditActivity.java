/*
 * Shows the signed-in user's profile picture, display name and username, lets the user change
 * them, and pushes each change to the server before saving it locally. Two text watchers compare
 * the fields against the last saved values in mPreviousDisplayName and iPreviousUserName and show
 * or hide the Save button. Save runs a chain through listener callbacks:
 * checkForDisplayNameChange, then updateDisplayName when the name differs, then
 * checkForUsernameChange, then sendUsernameToServer, so the username is handled only after the
 * display-name result. A new picture comes back from the crop screen, is shrunk and uploaded, and
 * its returned ID is then sent through ContactManager. One progress dialog, mProgress, is shared
 * by every flow and is always shown or dismissed by posting to the main looper.
 */
package com.solmera.picpal.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.ContactManager;
import com.solmera.picpal.solmeraEngine.ImageUploader;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

/**
 * User can modify account information.
 */
public class ProfileEditActivity extends GroupieBaseActivity implements View.OnClickListener, ContactManager.ServerResponseListener {

    private static String TAG = "ProfileEditActivity";
    /**
     * Reference returned by the application's getProfileUser() in onCreate; later code mixes calls
     * on it with calls on fresh getProfileUser() results, for example setName on the latter
     * followed by save on this one.
     */
    solmeraProfile mUserProfile;
    ImageView mProfileImageLayout;
    EditText mProfileDisplayName;
    EditText iUserName;
    /**
     * Last username known to be saved; null when the profile had none, and updated only after a
     * successful server reply in sendUsernameToServer.
     */
    String iPreviousUserName;
    ImageView mBackButton;
    TextView mActionbarTitle;
    private boolean mIsSnoozeEnable = false;
    /**
     * Bitmap decoded from the cropped picture, possibly replaced by a scaled copy; it is shown
     * once the image ID upload succeeds and recycled if that upload fails.
     */
    private Bitmap newBitMap = null;
    Dialog DeleteAccountConfirmationDialog = null;
    Button iProfileSave;
    /**
     * Set to this in onCreate and used only to build analytics event names from the class name.
     */
    ProfileEditActivity myThis;
    SharedPreferences profileFile;

    PicpalApplication globalContext;
    Context aContext;
    /**
     * Last display name known to be saved; stays null when the profile had no name, in which case
     * any typed text counts as a change.
     */
    String mPreviousDisplayName;
    ImageUploader mNetworkUtils;

    solmeraFacebookUtils iFacebookUtil;
    /**
     * Created only inside the runnable posted by showProgressBar, so it may still be null or stale
     * just after that call returns.
     */
    private ProgressDialog mProgress;

    public SocketConnectionService mService;
    SocketConnectionService.LocalBinder mSocketBinder;

    /**
     * Name currently being sent to the server; the success callbacks write it back into the field.
     */
    String mTempName;

    /**
     * At most one error dialog is kept; showError dismisses the old one before building a new one.
     */
    Dialog mErrorDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThis = this;
        // Start Flurry session
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");
        setContentView(R.layout.activity_edit_profile);
        iFacebookUtil = new solmeraFacebookUtils();

        iFacebookUtil.initFacebookSDK(getApplicationContext());
        String[] FB_PERMISSIONS = {"public_profile", "user_friends"};

        globalContext = ((PicpalApplication) this.getApplicationContext());
        // One uploader serves every picture change on this screen; its listener is replaced each
        // time a new picture is chosen.
        mNetworkUtils = new ImageUploader(this, true);

        mProfileImageLayout = (ImageView) findViewById(R.id.profile_photo_change_edit_view);
        mProfileDisplayName = (EditText) findViewById(R.id.profile_name);
        iUserName = (EditText) findViewById(R.id.profile_user_name);
        mBackButton = (ImageView) findViewById(R.id.actionbar_menu);
        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        mBackButton.setImageResource(R.drawable.back);
        mActionbarTitle.setText(R.string.profile_settings);
        mUserProfile = (solmeraProfile) globalContext.getProfileUser();

        iProfileSave = (Button) findViewById(R.id.profile_save);

        String profilePicPath = mUserProfile.getProfilePic();

        // The image view is set only for a non-empty path, so a profile without a picture keeps
        // whatever the layout provides.
        if (profilePicPath != null && (!profilePicPath.isEmpty())) {
            Logger.d(TAG, "user profile pic is not null or empty. Displaying. Path is " + profilePicPath);
            mProfileImageLayout.setImageURI(Uri.parse(profilePicPath));

        }

        // With a null name, mPreviousDisplayName stays null; equals(null) is then false, so the
        // first keystroke shows Save.
        if(mUserProfile.getName() != null) {
            mProfileDisplayName.setText(mUserProfile.getName());
            mPreviousDisplayName = mUserProfile.getName();
        }

        // With a null username, iPreviousUserName stays null and both watchers compare the field
        // against "" instead.
        if(mUserProfile.getmUserName() != null) {
            Logger.d(TAG, "username is not null. Displaying");
            iUserName.setText(mUserProfile.getmUserName());
            iPreviousUserName = mUserProfile.getmUserName();
        }

        mProfileImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the view for 500 ms stops a quick double tap from launching the crop
                // screen twice.
                disableClickForView(v, 500);
                Intent iTemp = new Intent(ProfileEditActivity.this, PhotoCropActivity.class);
                iTemp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 250 is the only case handled in onActivityResult.
                startActivityForResult(iTemp, 250);
            }
        });

        // The back arrow is routed through this activity's onClick, which finishes the screen.
        mBackButton.setOnClickListener(this);

        mProfileDisplayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Don't care
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Don't care
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: saved name "Ann" and username "ann1" with the username untouched;
                // typing "Anna" shows Save, and deleting the last "a" hides it again.
                if(s != null) {
                    String lNewName = s.toString();
                    if(lNewName != null) {
                        Logger.d(TAG, "New entered name is " + lNewName);
                        // Save is hidden only when both fields equal their last saved values.
                        if(lNewName.equals(mPreviousDisplayName)
                                && iUserName.getText().toString().equals(iPreviousUserName != null ? iPreviousUserName : "")) {
                            Logger.d(TAG, "lNewName same as previous name");
                            // Hide 'save' button
                            hideSave();
                        } else {
                            Logger.d(TAG, "lNewName different than previous name");
                            showSave();
                        }
                    }
                }
            }
        });

        // Mirrors the display-name watcher, so either field can bring Save back while the other
        // still matches.
        iUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Don't care
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Don't care
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s != null) {
                    String lNewUserName = s.toString();
                    if(lNewUserName != null) {
                        Logger.d(TAG, "New entered user name is " + lNewUserName);
                        // Comparing against "" when no username was saved means an empty field
                        // counts as unchanged rather than as an edit.
                        if(lNewUserName.equals(iPreviousUserName != null ? iPreviousUserName : "")
                                && mProfileDisplayName.getText().toString().equals(mPreviousDisplayName)) {
                            Logger.d(TAG, "lNewUserName same as previous name");
                            // Hide 'save' button
                            hideSave();
                        } else {
                            Logger.d(TAG, "lNewUserName different than previous name");
                            showSave();
                        }
                    }
                }
            }
        });
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Keeps getActionBar off API levels older than Honeycomb, where the action bar API does
        // not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 250:
                // A result code of 0 is Activity.RESULT_CANCELED, which is treated as no picture
                // chosen.
                if (resultCode == 0) {
                    Toast.makeText(getApplicationContext(), "No images selected", Toast.LENGTH_SHORT).show();
                } else {
                    // Check for Internet connectivity
                    if(solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
                        // The crop screen returns a file path under the "ProfilePic" extra rather
                        // than image data.
                        final String profilePicPath = data.getStringExtra("ProfilePic");
                        // The old path is captured so that either failure callback can put it back
                        // after the new path is stored before the upload.
                        final String lOldPicPath = mUserProfile.getProfilePic();

                        if (profilePicPath != null) {

                            // The progress dialog opens before decoding. If decoding fails below,
                            // the else branch dismisses it.
                            showProgressBar("Updating");
                            // decodeFile returns null for an unreadable or non-image file, which
                            // leads to the else branch.
                            newBitMap = BitmapFactory.decodeFile(profilePicPath);
                            if (newBitMap != null) {
                                Bitmap lScaledBitmap = null;
                                // If either side exceeds 200 the result is exactly 200x200
                                // whatever the aspect ratio; for example 800x600 becomes 200x200,
                                // while 150x120 is left as it is.
                                if (newBitMap.getHeight() > 200
                                        || newBitMap.getWidth() > 200) {
                                    lScaledBitmap = Bitmap.createScaledBitmap(newBitMap, 200, 200, true);

                                // Do additional steps if lScaledBitmap is not null
                                }

                                // createScaledBitmap can hand back the same bitmap, so the source
                                // is recycled only when a separate copy was made.
                                if(lScaledBitmap != null && lScaledBitmap != newBitMap) {
                                    newBitMap.recycle();
                                    newBitMap = null;
                                    newBitMap = lScaledBitmap;
                                }

                                // Registered before uploadProfileImage is called, so the
                                // uploader's callback reaches this listener.
                                mNetworkUtils.setListener(new ImageUploader.serverResponseListener() {
                                    @Override
                                    public void onSuccess(final String aUploadedImageId) {

                                        Logger.d("ProfileEditActivity", "Update success");

                                        // Second stage: the ID returned by the uploader is stored
                                        // on the profile and then sent to the server as the
                                        // profile image ID.
                                        ContactManager profileManager = new ContactManager(getApplicationContext());
                                        // The image ID is saved locally before the server confirms
                                        // it, and it is not rolled back in onFailure.
                                        mUserProfile.setProfileImageID(aUploadedImageId);
                                        mUserProfile.save(globalContext);
                                        profileManager.uploadProfileImageIDToServer(aUploadedImageId, null, null);
                                        profileManager.setListener(new ContactManager.ServerResponseListener() {
                                            @Override
                                            public void onSuccess() {
                                                cancelProgressBar();
                                                    // The bitmap currently shown is recycled before the
                                                    // new one replaces it; any exception from recycling
                                                    // is only printed.
                                                    BitmapDrawable profileImageDrawable = (BitmapDrawable)mProfileImageLayout.getDrawable();

                                                    if(profileImageDrawable != null) {
                                                        Logger.d(TAG, "Bitmapdrawable of imageview is not null. Getting bitmap");
                                                        Bitmap profileImageBitmap = profileImageDrawable.getBitmap();
                                                        if(profileImageBitmap != null) {
                                                            Logger.d(TAG, "profileImageBitmap is not null. Recycling");
                                                            try {
                                                                profileImageBitmap.recycle();
                                                            } catch(Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                mProfileImageLayout.setImageBitmap(newBitMap);
                                                // The path stored on the profile is the local
                                                // cropped file path, not a server address.
                                                globalContext.getProfileUser().setProfilePic(profilePicPath);
                                                mUserProfile.save(globalContext);
                                                // The same update broadcast follows every saved
                                                // change on this screen: picture, display name and
                                                // username.
                                                solmeraBroadcastUtils.broadcastHamburgerUpdateData(ProfileEditActivity.this);
                                                Logger.i("ImageUploader", "Image ID uploaded Successfully");
                                            }

                                            @Override
                                            public void onFailure() {
                                                cancelProgressBar();
                                                showUpdateFailureToast();
                                                Logger.e("ImageUploader", "Image ID upload failed");
                                                // Undoes the early path write made just before the
                                                // upload, so the profile points back at the previous
                                                // picture.
                                                mUserProfile.setProfilePic(lOldPicPath);
                                                mUserProfile.save(globalContext);

                                                // The decoded bitmap is recycled and the field
                                                // cleared, since it will not be displayed.
                                                if(newBitMap != null) {
                                                    try {
                                                        newBitMap.recycle();
                                                    } catch(Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    newBitMap = null;
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        // The picture never reached the server, so the stored path
                                        // is restored and no image ID was saved.
                                        Logger.e("ProfileEdit", "Failed to load image to server");
                                        mUserProfile.setProfilePic(lOldPicPath);
                                        mUserProfile.save(globalContext);
                                        showUpdateFailureToast();
                                        cancelProgressBar();
                                    }
                                });
                                // The local path is stored just before the upload starts, before
                                // the server result is known.
                                mUserProfile.setProfilePic(profilePicPath);
                                mUserProfile.save(globalContext);
                                // Upload of the possibly scaled bitmap; the result arrives through
                                // the listener set above.
                                mNetworkUtils.uploadProfileImage(newBitMap);
                            } else {
                                // The progress dialog was opened before decoding, so it must be
                                // closed here when decoding fails.
                                cancelProgressBar();
                                Logger.e("ProfileEditActivity", "Couldn't load the bitmap from picpath");
                            }
                        } else {
                            // No progress dialog has been shown on this path, so logging is all
                            // that is needed.
                            Logger.e("Edit Profile", "Couldn't get the image");
                        }
                    } else {
                        solmeraNetworkUtils.showNoInternetToast(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a name-edit prompt with OK and Cancel buttons; OK checks connectivity and a non-empty
     * value, then sends only the name to the server.
     */
    private void showDialog(String name) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.profile_name_edit_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        /**
         * Set the prompt layout to alertDialog builder
         */
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.profile_name_input);
        userInput.setText(name);
        /**
         * Set the dialog's ok and cancel buttons
         */
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /**
                         * check for internet connection
                         */
                        if(solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
                            final String title = userInput.getText().toString();
                            if (title != null) {
                                if (title.isEmpty()) {
                                    Toast.makeText(getApplicationContext(), R.string.name_blank, Toast.LENGTH_SHORT).show();
                                } else {
                                    showProgressBar("Updating");
                                    mTempName = title;
                                    ContactManager updateManager = new ContactManager(getApplicationContext());
                                    // Only the name argument is filled; the image ID and
                                    // previous-name arguments are passed as null.
                                    updateManager.uploadProfileImageIDToServer(null, mTempName, null);
                                    updateManager.setListener(new ContactManager.ServerResponseListener() {
                                        @Override
                                        public void onSuccess() {
                                            // The name is set on the application's profile and
                                            // then saved through mUserProfile.
                                            globalContext.getProfileUser().setName(title);
                                            mUserProfile.save(globalContext);
                                            mProfileDisplayName.setText(mTempName);
                                            cancelProgressBar();
                                        }

                                        @Override
                                        public void onFailure() {
                                            cancelProgressBar();
                                            showUpdateFailureToast();
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "This field shouldn't be blank", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "There is no intenet connection. Please try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item returns true; only Home acts, recreating the task or navigating up to the
        // settings screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = new Intent(this, SettingsActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
        }

        return true;
    }

    private void showProgressBar(String aTitle) {
        // Both this cancel and the show below are posted to the main looper and run in order, so
        // the old dialog is dismissed before mProgress is replaced.
        cancelProgressBar();

        final String lTitleToUpdate = aTitle;
        // Posting lets network callbacks on other threads call this method safely.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mProgress = ProgressDialog.show(ProfileEditActivity.this, lTitleToUpdate, "Please wait...");
            }
        });
    }

    private void cancelProgressBar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // mProgress is checked when the runnable runs, not when the call is made, and
                // dismiss errors are only printed.
                if (mProgress != null && mProgress.isShowing()) {
                    try {
                        mProgress.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showUpdateFailureToast() {
        Toast.makeText(getApplicationContext(), R.string.failed_update_server, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Routes the delete, Save and back-arrow views; any other view id is ignored.
        switch (v.getId()) {
            case R.id.profile_delete:
                showDeleteAccountDialogue();
                break;
            case R.id.profile_save:
                Logger.d(TAG, "Save button is clicked");
                checkForDisplayNameChange();
                break;
            case R.id.actionbar_menu:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Show delete user account confirmation dialog.
     * On click of "Yes" button, account will be deleted.
     */
    private void showDeleteAccountDialogue() {
        // A new dialog is built each time; both buttons cancel it, and Yes first starts the delete
        // when online.
        DeleteAccountConfirmationDialog = new Dialog(this);
        DeleteAccountConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeleteAccountConfirmationDialog.setContentView(R.layout.delete_account_dialog);
        TextView btnNo = (TextView) DeleteAccountConfirmationDialog.findViewById(R.id.login_alert_change);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeleteAccountConfirmationDialog.cancel();
            }
        });
        TextView btnYes = (TextView) DeleteAccountConfirmationDialog.findViewById(R.id.login_alert_yes);

        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!solmeraNetworkUtils.checkInternetConnection(ProfileEditActivity.this)) {
                    // Offline: no request is sent and the dialog still closes below.
                    showNoInternetToast();
                } else {
                    ContactManager manager = new ContactManager(ProfileEditActivity.this);
                    showProgressBar("Deleting");
                    manager.deleteAccount();
                    // This activity receives the delete result: onSuccess opens login, and
                    // onFailure closes the progress dialog and shows a message.
                    manager.setListener(ProfileEditActivity.this);
                }

                // Runs on both branches, so the confirmation closes whether or not the delete was
                // started.
                DeleteAccountConfirmationDialog.cancel();
            }
        });

        DeleteAccountConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DeleteAccountConfirmationDialog.show();
    }

    private void showNoInternetToast() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    /**
     * This activity is registered as a ContactManager listener only in the delete-account flow, so
     * this is the delete-success path.
     */
    @Override
    public void onSuccess() {
        Logger.d(TAG, "Account deleted successfully");
        startLoginActivity();
    }

    @Override
    public void onFailure() {
        Logger.e(TAG, "Failed to delete account");
        // Failure leaves the user on this screen with the progress dialog closed.
        cancelProgressBar();
        showUpdateFailureToast();
    }

    private void startLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the current task, so Back from login cannot
        // return to screens of the deleted account.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // On destroying the activity, end the Flurry session
    @Override
    protected void onDestroy() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
        // The progress dialog is dismissed before the activity's window goes away.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    private void updateDisplayName() {
        Logger.d(TAG, "updateDisplayName called");

        // Check for Internet connectivity
        if(solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
            // The field is read once into a final copy so the success callback stores exactly what
            // was sent, even if the text changes meanwhile.
            final String title = mProfileDisplayName.getText().toString();
            showProgressBar("Updating");
            mTempName = title;
            ContactManager updateManager = new ContactManager(getApplicationContext());
            // Sends the new name together with the profile's current name; the image ID argument
            // is null.
            updateManager.uploadProfileImageIDToServer(null, mTempName, mUserProfile.getName());
            updateManager.setListener(new ContactManager.ServerResponseListener() {
                @Override
                public void onSuccess() {
                    // Log this event
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Profile upload success");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Profile upload success"), null);
                    // The application profile, mPreviousDisplayName and the field are all updated,
                    // so the watchers now treat the new name as saved.
                    globalContext.getProfileUser().setName(title);
                    mUserProfile.save(globalContext);
                    solmeraBroadcastUtils.broadcastHamburgerUpdateData(ProfileEditActivity.this);
                    // If update display name succeeds, make display name to be the new name.
                    // Update new name to mPreviousDisplayName variable
                    mProfileDisplayName.setText(mTempName);
                    mPreviousDisplayName = mTempName;

                    // After updating display name, hide save button
                    hideSave();

                    // The progress dialog is left open here; checkForUsernameChange closes it or
                    // sendUsernameToServer replaces it.
                    checkForUsernameChange();
                }

                @Override
                public void onFailure() {
                    // Log this event
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Profile upload failed");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Profile upload failed"), null);

                    // Restoring the text fires the watcher, which hides Save when the username is
                    // unchanged too. The username check still runs after a failed name update.
                    mProfileDisplayName.setText(mPreviousDisplayName);
                    showUpdateFailureToast();
                    // The progress dialog is not closed in this callback; the username check that
                    // follows closes or replaces it.
                    checkForUsernameChange();
                }
            });
        } else {
            // No progress dialog was opened on this path, so nothing needs closing.
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void showError(int stringResource) {
        // Replaces any visible error dialog so that two never stack.
        if(mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        mErrorDialog = new Dialog(this);
        mErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mErrorDialog.setContentView(R.layout.huddle_error_dialog);
        // Not cancelable, so only the OK button closes it.
        mErrorDialog.setCancelable(false);
        TextView huddleErrorMessage = (TextView) mErrorDialog.findViewById(R.id.huddle_error_message);
        huddleErrorMessage.setText(stringResource);
        TextView btnOk = (TextView) mErrorDialog.findViewById(R.id.huddle_error_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mErrorDialog.cancel();
            }
        });

        mErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mErrorDialog.show();
    }

    // Method to check if the display string value is different (changed) from the current one
    private void checkForDisplayNameChange() {

        // Get value from edittext and save it in a string
        String newDisplayName = mProfileDisplayName.getText().toString();
        // The username is checked here too, so a blank username stops the whole save before any
        // request is made.
        String lNewUserName = iUserName.getText().toString();
        Logger.d(TAG, "new display name " + newDisplayName + " previous " + mPreviousDisplayName);

        // If the display name, or a username the profile already has, is blank, restore the
        // previous names and show an error.
        // Are newDisplayName and previous display name the same? If yes, check the user name. If no, update display name
        if(newDisplayName.isEmpty() || newDisplayName.trim().isEmpty() || (iPreviousUserName != null && !iPreviousUserName.isEmpty() && (lNewUserName.isEmpty() || lNewUserName.trim().isEmpty()))) {
            // Example: display name "   " trims to empty, so both fields go back to their saved
            // values; a blank username triggers this only when the profile already had a non-empty
            // one, such as "ann1".
            mProfileDisplayName.setText(mPreviousDisplayName);
            iUserName.setText(iPreviousUserName);
            showError(R.string.name_blank);
        } else if(newDisplayName.equals(mPreviousDisplayName)) {
            Logger.d(TAG, "new display name is same as previous. No need to update");
            // No progress dialog was opened on this branch, so the cancel in
            // checkForUsernameChange has nothing to close.
            checkForUsernameChange();
        } else {
            updateDisplayName();
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes, without the up-navigation logic of onOptionsItemSelected.
        finish();
    }

    private void showSave() {
        // The click listener is attached only while Save is visible and removed when it is hidden,
        // so an invisible button does nothing.
        if(iProfileSave.getVisibility() == View.INVISIBLE) {
            iProfileSave.setVisibility(View.VISIBLE);
            iProfileSave.setOnClickListener(this);
        }
    }

    private void hideSave() {
        if(iProfileSave.getVisibility() == View.VISIBLE) {
            iProfileSave.setVisibility(View.INVISIBLE);
            iProfileSave.setOnClickListener(null);
        }
    }

    private void checkForUsernameChange() {
        Logger.d(TAG, "checkforusernamechange called");

        // When the profile had no username (null, or empty with nothing typed), nothing is sent
        // from here and the progress dialog is closed.
        if(iUserName != null && iPreviousUserName != null
                && !(iPreviousUserName.isEmpty() && iUserName.getText().toString().trim().isEmpty())) {
            // Example: saved username "" and field "bob" passes the guard above and is sent; saved
            // null skips the username entirely.
            String newUserName = iUserName.getText().toString();
            // A blank field restores the saved username and shows the error dialog.
            if(newUserName.isEmpty() || newUserName.trim().isEmpty()) {
                showError(R.string.name_blank);
                iUserName.setText(iPreviousUserName);
            } else if(newUserName.equals(iPreviousUserName)) {
                Logger.d(TAG, "new user name is same as previous. No need to update. closing");
                // Nothing changed, so only the progress dialog left by the display-name step needs
                // closing.
                cancelProgressBar();
            } else {
                sendUsernameToServer(newUserName);
            }
        } else {
            cancelProgressBar();
        }
    }

    private void sendUsernameToServer(final String aUsername) {
        Logger.d(TAG, "sendUsernametoserver called");

        // A null argument gets a toast and no request.
        if(aUsername == null) {
            Logger.e(TAG, "aUsername is null. Cannot send to server");
            Toast.makeText(this, R.string.name_blank, Toast.LENGTH_SHORT).show();
        } else {
            Logger.d(TAG, "sending username to server with user name " + aUsername);
            // This replaces any progress dialog left open by the display-name step.
            showProgressBar("Updating");
            ContactManager lContactManager = new ContactManager(this);
            // The request carries the profile's user ID along with the new name.
            lContactManager.uploadProfileUsenameToServer(mUserProfile.getmUserID(), aUsername);
            lContactManager.setUserNameListener(new ContactManager.ServerUserNameListener() {
                @Override
                public void serverResponse(String aError, String aResponse) {
                    Logger.d(TAG, "server response from username called");
                    cancelProgressBar();
                    // A null error means success, but local state changes only when the response
                    // is also non-null; otherwise Save stays visible.
                    if (aError == null) {
                        Logger.d(TAG, "Username updated successfully");
                        if(aResponse != null) {
                            Logger.d(TAG, "server response is " + aResponse + ". String in shared preference");
                            // Preferences file "UserProfile" in mode 0 (MODE_PRIVATE); commit
                            // writes synchronously on the calling thread.
                            SharedPreferences userProfile = getSharedPreferences("UserProfile", 0);
                            userProfile.edit().putString("UserName", aUsername).commit();
                            Logger.d(TAG, "Storing in user profile");
                            solmeraBroadcastUtils.broadcastHamburgerUpdateData(ProfileEditActivity.this);

                            // The username is stored in preferences and set on the in-memory
                            // profile; profile.save is not called here.
                            solmeraProfile lUserProfile = ((PicpalApplication)getApplicationContext()).getProfileUser();
                            lUserProfile.setmUserName(aUsername);
                            // Updating the saved value makes the watchers treat the new username
                            // as unchanged.
                            iPreviousUserName = aUsername;
                            hideSave();
                        }
                    } else {
                        Logger.e(TAG, "error from server. " + aError);
                        // The error string is matched exactly; only "NameAlreadyExists" gets its
                        // own message, and every other error gets the generic failure text.
                        if (aError.equals("NameAlreadyExists")) {
                            Toast.makeText(ProfileEditActivity.this, R.string.username_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ProfileEditActivity.this, R.string.failed_update_name, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void disableClickForView(View aView, long aDurationInMillis) {
        Logger.d(TAG, "disableClickForView()++");

        // A null view is only logged and nothing is disabled.
        if(aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "disableClickForView()--");
        } else {
            Logger.d(TAG, "Disabling click for view for duration: " + aDurationInMillis);
            aView.setEnabled(false);
            final View lViewToModify = aView;
            // Re-enabling is posted to the main looper after the given delay in milliseconds.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    lViewToModify.setEnabled(true);
                }
            }, aDurationInMillis);
            Logger.d(TAG, "disableClickForView()--");
        }
    }

    private void HideKeyBoard() {

        Logger.d(TAG, "HideKeyBoard called");
        try {
            // Each missing window piece is logged and skipped instead of throwing; any other
            // exception is caught below.
            if (getWindow() == null) {
                Logger.e(TAG, "getWindow is null. Return");
            } else if (getWindow().getDecorView() == null) {
                Logger.e(TAG, "getDecorView is null");
            } else {
                // Marks the soft keyboard hidden with resize behaviour, then hides it directly
                // using the decor view's window token.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                IBinder lBinder = getWindow().getDecorView().getWindowToken();
                if (lManager != null && lBinder != null) {
                    Logger.d(TAG, "lManager is not ");
                    lManager.hideSoftInputFromWindow(lBinder, 0);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in hidekeyboard()");
            e.printStackTrace();
        }
    }
}
