/*
 * Runs the profile-setup screen where a user picks a display name and an optional profile photo,
 * then marks the local profile as registered and moves on to RestoreActivity. A tap on the photo
 * opens a bottom dialog; its camera or gallery button starts PhotoCropActivity with request code
 * 250, and onActivityResult takes the returned path into updateImageToServer. That method uploads
 * the bitmap through ImageUploader, then sends the returned image ID through ContactManager, and
 * only on that second success sets profilePicPath and shows the image. The Next button then saves
 * the profile through complete(), which uses a bundled default picture when no file exists at
 * profilePicPath. A changed name is also pushed to the server in updateUserName.
 */
package com.solmera.picpal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.ContactManager;
import com.solmera.picpal.solmeraEngine.ImageUploader;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ProfilePhotoCreateActivity extends Activity implements OnClickListener, TextWatcher {
    /**
     * Log tag taken from the class's simple name.
     */
    private static String TAG = ProfilePhotoCreateActivity.class.getSimpleName();
    FileOutputStream fos;
    PicpalApplication globalContext;
    solmeraProfile mProfile;
    String mAccessToken;
    String mRefreshToken;
    String mPhoneNumber;
    int mImageLength;
    EditText mProfileName;
    Button mDownload;
    NetworkImageView mNwI;
    ImageView profileImageView;
    ProgressBar progress;
    /**
     * Sent to PhotoCropActivity as the "optionToLaunch" extra to pick the camera; START_GALLERY
     * below picks the gallery. Neither is a request code, because every crop launch uses 250.
     */
    int START_CAMERA = 200;
    int START_GALLERY = 2;
    /**
     * Set only after both the image upload and the image-ID upload succeed. complete() checks
     * whether a file exists at this path to choose between the chosen photo and the default one.
     */
    String profilePicPath = "";
    ImageUploader mImageUploader;
    private ProgressDialog mProgress;
    private ImageView mNextButton;
    /**
     * Set by afterTextChanged when the typed name differs from mPreviousDisplayName. It makes
     * complete() also call updateUserName.
     */
    private boolean mIsDisplayNameChanged = false;
    /**
     * Name loaded from the stored profile in onCreate, used to detect edits and restored into the
     * field if the name update fails.
     */
    private String mPreviousDisplayName;
    boolean isPhotoSelected = false;
    /**
     * Bitmap decoded from the cropped file. It is kept in a field so the nested success callback
     * can show it once the server accepts the image ID.
     */
    private Bitmap newBitMap = null;

    /**
     * The photo-source dialog currently open, kept so onClick can dismiss it after any of its
     * buttons is pressed.
     */
    Dialog mProfilePhotoDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo_create);

        // The application object holds the shared profile user that every save in this screen goes
        // through.
        globalContext = (PicpalApplication) getApplicationContext();
        // The second argument is passed to ImageUploader as given. What it controls is decided
        // inside ImageUploader.
        mImageUploader = new ImageUploader(this, true);
        profileImageView = (ImageView) findViewById(R.id.profile_image);
        mProfileName = (EditText) findViewById(R.id.profile_name);
        // The activity itself listens to name edits, and afterTextChanged keeps
        // mIsDisplayNameChanged current.
        mProfileName.addTextChangedListener(this);

        profileImageView.setOnClickListener(this);
        progress = (ProgressBar) findViewById(R.id.act_photo_progress);

        // This listener replaces the activity-level one set just above, so taps on the photo open
        // the source dialog directly.
        profileImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog();
            }
        });

        mNextButton = (ImageView) findViewById(R.id.photo_act_next_button);
        mNextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Stores whatever path is current, possibly the initial one, before any network
                // check. The local profile is updated even when the device is offline.
                globalContext.getProfileUser().setProfilePic(profilePicPath);
                globalContext.getProfileUser().save(globalContext);

                if (solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
                    ProfilePhotoCreateActivity.this.complete();
                    // complete() registers the profile only with a name; without one it stays here.
                    if (!mProfileName.getText().toString().isEmpty()) {
                        Intent nextIntent = new Intent(ProfilePhotoCreateActivity.this,RestoreActivity.class);
                        ProfilePhotoCreateActivity.this.startActivity(nextIntent);
                        ProfilePhotoCreateActivity.this.finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Load the saved profile and prefill the name. Text set before mPreviousDisplayName is
        // assigned passes through afterTextChanged while the previous name is still null, so it
        // does not count as an edit.
        mProfile = getProfile();
        mProfileName.setText(mProfile.getName());
        mPreviousDisplayName = mProfile.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_photo_create, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the Facebook utilities that the app is active; onPause sends the matching
        // deactivate call.
        solmeraFacebookUtils.activateApp(this);
    }

    @Override
    protected void onPause() {
        // Flag on the application object that marks this screen as sent to the background.
        // onDestroy resets it to false.
        globalContext.setPhotoCreateActivityInBack(true);
        super.onPause();
        solmeraFacebookUtils.deactivateApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 250 is the request code used by startPhotoCropActivity, so only crop results are
            // handled here.
            case 250:
                // On a cancelled crop, data may carry no path, so the code warns and stops before
                // reading the extra.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), R.string.no_images_selected, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The crop screen returns the file path of the cropped image in the "ProfilePic"
                // extra.
                String picturePath = data.getStringExtra("ProfilePic");
                Logger.i(TAG, "Profile path is " + picturePath);

                if (solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
                    Logger.i(TAG, "Internet present. Uploading image to server");
                    updateImageToServer(picturePath);
                } else {
                    Logger.i(TAG, "Internet not present. Cannot upload to server");
                    showNoInternetToast();

                }
                break;
        }
    }

    /**
     * Decodes in two passes. The first pass reads only the width and height, and the second
     * decodes pixels with a power of subsampling chosen from them, so a large photo is never fully
     * loaded just to be shrunk.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth,
                                                     int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize

        int inSampleSize = calculateInSampleSize1(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * Returns 1 when the image already fits. Otherwise it returns the smaller of the rounded
     * height and width ratios. For example, a 4000x3000 image with a 1000x1000 request gives
     * widthRatio 4 and heightRatio 3, so inSampleSize is 3. BitmapFactory may round this down to a
     * power of two when it decodes.
     */
    private static int calculateInSampleSize1(BitmapFactory.Options options,
                                              int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Reads the current profile through solmeraProfile using this activity as the context.
     */
    public solmeraProfile getProfile() {
        return solmeraProfile.getCurrentProfile(this);
    }

    /**
     * Does nothing but warn when the name is blank. Otherwise it marks the shared profile as
     * registered by "Mobile" with the typed name, either with the chosen picture or, when no file
     * exists at profilePicPath, with the default picture written by copyDrawableToFolder.
     */
    private void complete() {
        String changedName = mProfileName.getText().toString();
        if (changedName.isEmpty()) {
            Toast.makeText(this, R.string.name_blank, Toast.LENGTH_SHORT).show();
        } else {
            // The progress bar is shown but is not hidden again anywhere in this class. The caller
            // moves to RestoreActivity right after.
            progress.setVisibility(View.VISIBLE);
            File f = new File(profilePicPath);
            // A file exists here only after a successful upload set profilePicPath to the cropped
            // image. Otherwise the default branch runs.
            if (f.exists()) {
                mProfile = globalContext.getProfileUser();
                mProfile.setiIsRegistered("true");
                mProfile.setProfilePic(profilePicPath);
                mProfile.setName(changedName);
                mProfile.setiRegisteredMean("Mobile");
                mProfile.save(globalContext);
                Logger.i("ProfileInfo", mProfile.getPhoneNumber() + "\n" + mProfile.getProfilePic());
            } else {
                mProfile = globalContext.getProfileUser();
                mProfile.setiIsRegistered("true");
                mProfile.setName(changedName);
                mProfile.setiRegisteredMean("Mobile");
                mProfile.save(globalContext);
                // Must run after the save above, because it saves the profile again with the
                // default picture's path.
                copyDrawableToFolder();

                Toast.makeText(getApplicationContext(), R.string.no_images_selected, Toast.LENGTH_LONG).show();
                solmeraProfile profile = globalContext.getProfileUser();
                Logger.i("ProfileInfo", profile.getPhoneNumber() + "\n" + profile.getProfilePic());
            }
            // The name is sent to the server only when the user edited a name that was already
            // stored. updateUserName finishes the activity on success.
            if (mIsDisplayNameChanged) {
                updateUserName();
            }
        }
    }

    /*
     * Called in new user registration. When no profile photo is selected, this
     * default profile photo will be saved in local storage.
     */
    private void copyDrawableToFolder() {
        // Decodes the bundled default picture, writes it to private storage, and points the
        // profile at the written file. If the write fails, the path saved is the empty string
        // returned by saveToInternalSorage.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_profile_pic);
        String savedPath = saveToInternalSorage(bitmap);
        globalContext.getProfileUser().setProfilePic(savedPath);
        globalContext.getProfileUser().save(globalContext);
    }

    /**
     * Returns true only when external storage is mounted for both reading and writing. A read-only
     * mount or any other state gives false.
     */
    private boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
            Logger.e("PhotoStorage", "SD card not found");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
            Logger.e("PhotoStorage", "SD card found, but not for writing");
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
            Logger.e("PhotoStorage", "Terrible Problem in storage");
        }

        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Writes the bitmap as PNG to default.png in the app-private "ProfilePic" directory and
     * returns its absolute path. On any exception it returns the empty string. PNG is lossless, so
     * the quality value of 100 has no effect.
     */
    private String saveToInternalSorage(Bitmap bitmapImage) {
        String picPath = "";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("ProfilePic", Context.MODE_PRIVATE);

        File mypath = new File(directory, "default.png");

        // This local stream shadows the fos field. The finally block closes it quietly even after
        // the explicit close, so a failed compress never leaves the file open.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            picPath = mypath.getAbsolutePath().toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            solmeraGenericUtils.closeQuietly(fos);
        }
        return picPath;
    }

    /**
     * Becomes true only after a photo upload has fully succeeded.
     */
    public boolean isPhotoSelected() {
        return isPhotoSelected;
    }

    public void setPhotoSelected(boolean isPhotoSelected) {
        this.isPhotoSelected = isPhotoSelected;
    }

    /**
     * Shows a modal progress dialog, then runs two server steps in a chain: ImageUploader sends
     * the bitmap and returns an image ID, then ContactManager registers that ID with the profile
     * name. Any failure, including a file that cannot be decoded, dismisses the dialog and shows
     * the failure toast.
     */
    private void updateImageToServer(final String picPath) {
        Logger.i(TAG, "Uploading image to server");

        showProgressDialog();

        // Decodes the file at full size. A null result means the path could not be read as an
        // image.
        newBitMap = BitmapFactory.decodeFile(picPath);
        if (newBitMap != null) {
            mImageUploader.uploadProfileImage(newBitMap);
            mImageUploader.setListener(new ImageUploader.serverResponseListener() {
                @Override
                public void onSuccess(String aUploadedImageId) {
                    Logger.d("ProfileEditActivity", "Update success");
                    ContactManager profileManager = new ContactManager(getApplicationContext());
                    // An empty stored name is sent as null, so only the image ID is registered.
                    profileManager.uploadProfileImageIDToServer(aUploadedImageId, globalContext.getProfileUser().getName().isEmpty() ? null : globalContext.getProfileUser().getName(), null);
                    profileManager.setListener(new ContactManager.ServerResponseListener() {
                        @Override
                        public void onSuccess() {
                            ProfilePhotoCreateActivity.this.dismissProgressDialog();
                            Logger.i("ImageUploader", "Image ID uploaded Successfully");
                            // The path is recorded only now, so complete() sees the new photo only
                            // after the server has accepted it.
                            profilePicPath = picPath;
                            BitmapDrawable profileImageDrawable = (BitmapDrawable) profileImageView.getDrawable();
                            if (profileImageDrawable != null) {
                                Logger.d(TAG, "Bitmapdrawable of imageview is not null. Getting bitmap");
                                Bitmap profileImageBitmap = profileImageDrawable.getBitmap();
                                if (profileImageBitmap != null) {
                                    Logger.d(TAG, "profileImageBitmap is not null. Recycling");
                                    try {
                                        // The previous bitmap is recycled before the new one is
                                        // set, which frees its pixel memory. Nothing else may
                                        // still draw it after this point.
                                        profileImageBitmap.recycle();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            profileImageView.setImageBitmap(newBitMap);
                            setPhotoSelected(true);
                        }

                        @Override
                        public void onFailure() {
                            Logger.e("ImageUploader", "Image ID upload failed");
                            ProfilePhotoCreateActivity.this.dismissProgressDialog();
                            ProfilePhotoCreateActivity.this.showUpdateFailureToast();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    ProfilePhotoCreateActivity.this.showUpdateFailureToast();
                    ProfilePhotoCreateActivity.this.dismissProgressDialog();
                }
            });
        } else {
            dismissProgressDialog();
            showUpdateFailureToast();
        }
    }

    /**
     * Replaces the reference in mProgress, the same field showProgressBar uses, so only the latest
     * dialog can be dismissed.
     */
    private void showProgressDialog() {
        mProgress = ProgressDialog.show(this, "Uploading", "Please wait.");
    }

    /**
     * Safe to call when no dialog was ever shown or it is already closed.
     */
    private void dismissProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void showUpdateFailureToast() {
        Toast.makeText(getApplicationContext(), R.string.failed_update_server, Toast.LENGTH_SHORT).show();
    }

    private void showNoInternetToast() {
        Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open upload dialog before the window goes away.
        dismissProgressDialog();
        super.onDestroy();
        globalContext.setPhotoCreateActivityInBack(false);
    }

    /**
     * Left empty so the back button cannot leave setup without completing it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Handles the three buttons of the photo-source dialog. The profile_image case is reached only
     * through a listener that is later replaced in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_image:
                showImageDialog();
                break;
            case R.id.profile_photo_alert_cancel:
                if (mProfilePhotoDialog != null) {
                    mProfilePhotoDialog.dismiss();
                }

                break;
            case R.id.profile_camera_button: {
                // The dialog is dismissed after the crop activity is started. Its result comes
                // back through onActivityResult with code 250.
                startPhotoCropActivity(START_CAMERA);

                if (mProfilePhotoDialog != null) {
                    mProfilePhotoDialog.dismiss();
                }
            }
            break;
            case R.id.profile_gallery_button: {
                startPhotoCropActivity(START_GALLERY);

                if (mProfilePhotoDialog != null) {
                    mProfilePhotoDialog.dismiss();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Launches the crop screen for a result. REORDER_TO_FRONT brings an existing instance forward
     * instead of stacking a new one.
     */
    private void startPhotoCropActivity(int optionToLaunch) {
        Intent photoIntent = new Intent(this,
                PhotoCropActivity.class);
        photoIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        photoIntent.putExtra("optionToLaunch", optionToLaunch);
        startActivityForResult(photoIntent, 250);

    }

    /**
     * Builds a fresh untitled dialog with a transparent background each time it is opened and
     * wires its buttons to this activity's onClick.
     */
    private void showImageDialog() {

        Logger.d(TAG, "Image options dialog is showing");

        mProfilePhotoDialog = new Dialog(this, R.style.DialogSlideUpAnimation);
        mProfilePhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProfilePhotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mProfilePhotoDialog.setContentView(R.layout.profile_photo_menu_dialog);

        Button cameraButton = (Button) mProfilePhotoDialog.findViewById(R.id.profile_camera_button);
        cameraButton.setOnClickListener(this);

        Button galleryButton = (Button) mProfilePhotoDialog.findViewById(R.id.profile_gallery_button);
        galleryButton.setOnClickListener(this);

        Button cancelButton = (Button) mProfilePhotoDialog.findViewById(R.id.profile_photo_alert_cancel);
        cancelButton.setOnClickListener(this);

        // Gravity is set before show(). The full-width layout below is applied after show(), once
        // the window exists, so the sheet spans the screen width at the bottom.
        putDialogAtBottom(mProfilePhotoDialog);
        mProfilePhotoDialog.show();

        LayoutParams lp = new LayoutParams();
        Window window = mProfilePhotoDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Anchors the dialog to the bottom edge. Clearing FLAG_DIM_BEHIND leaves the screen behind it
     * undimmed.
     */
    private void putDialogAtBottom(Dialog dlg) {
        Window window = dlg.getWindow();
        LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(wlp);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Compares the edited text with the stored name only when one exists. For a new user with no
     * stored name, mIsDisplayNameChanged stays false, and complete() then saves the name locally
     * without updateUserName. Typing back the original name sets the flag to false again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String PresentName;
        if (mPreviousDisplayName != null && !mPreviousDisplayName.isEmpty()) {
            Logger.d(TAG, "PreviousDiplayName is not empty " + mPreviousDisplayName);
            PresentName = s.toString();
            if (PresentName == null) {
                Logger.d(TAG, "Present name is null");
            } else {
                Logger.d(TAG, "Present name is " + PresentName);
                mIsDisplayNameChanged = !mPreviousDisplayName.equals(PresentName);
                if (mIsDisplayNameChanged) {
                    Logger.d(TAG, "Display name changed");
                }
            }
        }
    }

    /**
     * Same as showProgressDialog but with a caller-chosen title. It shares mProgress, which
     * cancelProgressBar dismisses.
     */
    private void showProgressBar(String aTitle) {
        mProgress = ProgressDialog.show(this, aTitle, "Please wait...");
    }

    /**
     * Sends only the new name, with a null image ID, through ContactManager. On success it saves
     * the name locally and finishes the activity. On failure it restores the previous name in the
     * field. With no network it only shows a toast, and the locally saved name from complete()
     * stays in place.
     */
    private void updateUserName() {
        Logger.d(TAG, "Updating user DisplayName");
        if (solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
            showProgressBar("Updating");
            final String ChangedName = mProfileName.getText().toString();
            ContactManager updateManager = new ContactManager(this);
            updateManager.uploadProfileImageIDToServer(null, ChangedName, null);
            updateManager.setListener(new ContactManager.ServerResponseListener() {

                @Override
                public void onSuccess() {
                    Logger.d(TAG, "Contact name succesfully updated in server");
                    globalContext.getProfileUser().setName(ChangedName);
                    globalContext.getProfileUser().save(globalContext);
                    mProfileName.setText(ChangedName);
                    cancelProgressBar();
                    finish();
                }

                @Override
                public void onFailure() {
                    cancelProgressBar();
                    mProfileName.setText(mPreviousDisplayName);
                    showUpdateFailureToast();
                }
            });
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like dismissProgressDialog, but it also catches exceptions thrown by dismiss itself.
     */
    private void cancelProgressBar() {
        if (mProgress != null) {
            if (mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
