/*
 * Lets the user pick a new profile picture, send it to the server, and then continue to the
 * invitation list. Tapping the photo opens the crop screen with request code 250. The returned
 * file path is decoded, shrunk to 200 by 200 when larger, and handed to the image uploader. When
 * the upload returns an image ID, the ID is stored on the profile and sent again through the
 * contact manager. Only that second success shows the bitmap, records the file path on the profile
 * and broadcasts the hamburger update. Dialog and toast calls are posted to the main looper, so
 * they run on the main thread whichever thread calls them.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.ContactManager;
import com.solmera.picpal.solmeraEngine.ImageUploader;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

/**
 * Registers itself as the click listener for both the photo view and the confirm button, so every
 * tap arrives in onClick and is told apart by view ID.
 */
public class NewProfilePictureActivity extends GroupieBaseActivity implements View.OnClickListener {

    private static final String TAG = "NewProfilePictureActivity";

    private ImageView iProfileImage;
    private Button iConfirmButton;
    /**
     * Assigned inside a runnable posted to the main looper, so it can still be null for a moment
     * after showProgressBar returns.
     */
    private ProgressDialog mProgress;
    /**
     * Holds the decoded, possibly scaled bitmap between onActivityResult and the upload callbacks.
     * It stays alive on success because the ImageView shows it, and it is recycled and nulled when
     * the ID step fails.
     */
    private Bitmap newBitMap = null;
    PicpalApplication globalContext;
    solmeraProfile mUserProfile;
    /**
     * Built once and reused; each new crop result replaces its listener before the next upload
     * starts.
     */
    ImageUploader mNetworkUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_profile_picture);

        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(this.getClass().getSimpleName() + ":started");

        globalContext = (PicpalApplication) getApplicationContext();

        iProfileImage = (ImageView) findViewById(R.id.profile_photo_view);
        iConfirmButton = (Button) findViewById(R.id.profile_pic_confirm);
        iProfileImage.setOnClickListener(this);
        iConfirmButton.setOnClickListener(this);

        // Cached once at creation. The upload callbacks save through this reference.
        mUserProfile = globalContext.getProfileUser();

        mNetworkUtils = new ImageUploader(this, true);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
        return;
    }

    @Override
    protected void onDestroy() {
        // Dismisses directly instead of posting, because a posted dismiss could run only after the
        // activity is already gone.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();

        solmeraFlurryUtils.endSession(this);
        solmeraFlurryUtils.logEvent(this.getClass().getSimpleName() + ":ended");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 250: {
                // A cancelled crop only shows a toast; the profile and the current picture stay
                // unchanged.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), "No images selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Connectivity is checked before any decoding, so offline picks end with a toast
                // and no bitmap work.
                boolean lInternetAvailable = solmeraNetworkUtils.checkInternetConnection(this);
                if (lInternetAvailable) {

                    String lPicPath = data.getStringExtra("ProfilePic");

                    if(lPicPath != null) {
                        showProgressBar("Updating");

                        // decodeFile returns null when the file is missing or not an image, which
                        // leads to the else branch below.
                        newBitMap = BitmapFactory.decodeFile(lPicPath);

                        if (newBitMap != null) {
                            Bitmap lScaledBitmap =  null;
                            // Scales to exactly 200 by 200 whenever either side is over 200,
                            // without keeping the proportions. For example, 800x600 becomes
                            // 200x200 and 150x300 becomes 200x200, while 150x150 is kept as
                            // decoded.
                            if(newBitMap.getHeight() > 200 || newBitMap.getWidth() > 200) {
                                lScaledBitmap = Bitmap.createScaledBitmap(newBitMap, 200, 200, true);
                            }
                            // createScaledBitmap can hand back its source, so the original is
                            // recycled only when a separate bitmap was produced; otherwise the
                            // bitmap about to be uploaded would be recycled.
                            if (lScaledBitmap != null && lScaledBitmap != newBitMap) {
                                newBitMap.recycle();
                                newBitMap = null;
                                newBitMap = lScaledBitmap;
                            }
                            // Final copy for the nested callbacks. The file path, not the scaled
                            // bitmap, is what gets stored on the profile later.
                            final String lFinalPicPath = lPicPath;
                            mNetworkUtils.setListener(new ImageUploader.serverResponseListener() {
                                @Override
                                public void onSuccess(String aUploadedImageId) {
                                    Logger.d("ProfileEditActivity",
                                            "Update success");

                                    final ContactManager profileManager = new ContactManager(getApplicationContext());

                                    // The image ID is saved locally before the contact manager
                                    // call, so it stays on the profile even if that second step
                                    // fails.
                                    mUserProfile.setProfileImageID(aUploadedImageId);
                                    mUserProfile.save(globalContext);

                                    profileManager.uploadProfileImageIDToServer(aUploadedImageId,
                                            null, null);

                                    profileManager.setListener(new ContactManager.ServerResponseListener() {
                                        @Override
                                        public void onSuccess() {
                                            cancelProgressBar();
                                            try {
                                                // If the view holds a drawable that is not a
                                                // BitmapDrawable, the cast throws and the catch
                                                // below skips recycling.
                                                BitmapDrawable lBitmapDrawable = ((BitmapDrawable) iProfileImage.getDrawable());
                                                if (lBitmapDrawable != null) {
                                                    Logger.d(TAG, "Bitmapdrawable of imageview is not null. Getting bitmap");
                                                    Bitmap lBitmap = lBitmapDrawable.getBitmap();
                                                    if (lBitmap != null) {
                                                        Logger.d(TAG, "profileImageBitmap is not null. Recycling");
                                                        lBitmap.recycle();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // The old bitmap was recycled just above, so the view
                                            // has to get the new one straight away rather than
                                            // draw a recycled bitmap.
                                            iProfileImage.setImageBitmap(newBitMap);

                                            // Recording the path here is what the confirm button
                                            // later checks to decide whether a picture was chosen.
                                            globalContext.getProfileUser().setProfilePic(lFinalPicPath);
                                            mUserProfile.save(globalContext);

                                            solmeraBroadcastUtils.broadcastHamburgerUpdateData(NewProfilePictureActivity.this);
                                            Logger.i("ImageUploader", "Image ID uploaded Successfully");
                                        }

                                        @Override
                                        public void onFailure() {
                                            cancelProgressBar();
                                            showUpdateFailureToast();
                                            Logger.e("ImageUploader", "Image ID upload failed");

                                            // Only the new bitmap is released, so the ImageView
                                            // keeps showing the previous picture after a failed ID
                                            // update.
                                            if (newBitMap != null) {
                                                try {
                                                    newBitMap.recycle();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                newBitMap = null;
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    // If image was not uploaded correctly
                                    Logger.e("ProfileEdit", "Failed to load image to server");
                                    showUpdateFailureToast();
                                    cancelProgressBar();
                                }
                            });
                            // The picture path is saved only on success, from the captured path.
                            mNetworkUtils.uploadProfileImage(newBitMap);
                        } else {
                            Logger.e("ProfileEditActivity", "Couldn't load the bitmap from picpath");
                        }

                    } else {
                        Logger.e("Edit Profile", "Couldn't get the image");
                    }
                } else {
                    solmeraNetworkUtils.showNoInternetToast(this);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_photo_view: {
                // Blocks repeat taps for 500 ms so a quick double tap cannot start the crop screen
                // twice.
                disableClickForView(v, 500);
                // Call PhotoCropActivity after giving View onClick() a chance to complete
                Handler lHandler = new Handler(Looper.getMainLooper());
                // Posting delays the launch until the current click handling has returned.
                lHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPhotoCropActivity();
                    }
                });

                break;
            }
            case R.id.profile_pic_confirm: {
                // Reads the path saved after a successful upload. The toast does not stop
                // navigation, and the invitation list opens either way.
                String lProfileImagePath = globalContext.getProfileUser().getProfilePic();
                // Null and empty both count as no picture, which only shows the toast.
                if (lProfileImagePath == null || lProfileImagePath.isEmpty()){
                    Toast.makeText(this, R.string.registration_profile_no_images_selected , Toast.LENGTH_SHORT).show();
                }
                startInvitationListActivity();
                break;
            }
        }
    }

    /**
     * Disables the view now and re-enables it after the given delay through a main-looper post. A
     * null view is logged and ignored.
     */
    private void disableClickForView(final View aView, final long aDurationInMillis) {
        Logger.d(TAG, "disableClickForView()++");
        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "disableClickForView()--");
            return;
        } else {
            Logger.d(TAG, "Disabling click for view for duration: " + aDurationInMillis);
        }
        aView.setEnabled(false);
        final View lViewToModify = aView;
        Handler lHandler = new Handler(Looper.getMainLooper());
        // The re-enable runs on the main thread even if this method were called from elsewhere,
        // because the handler is bound to the main looper.
        lHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lViewToModify.setEnabled(true);
            }
        }, aDurationInMillis);
        Logger.d(TAG, "disableClickForView()--");
    }

    private void startPhotoCropActivity() {
        Intent photoIntent = new Intent(this, PhotoCropActivity.class);
        // REORDER_TO_FRONT brings an existing crop activity in the task forward instead of
        // stacking a second one.
        photoIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 250 must match the case handled in onActivityResult, or the result is
        // dropped by the default branch.
        startActivityForResult(photoIntent, 250);
    }

    private void showProgressBar(String aTitle) {
        // The dismiss is posted before the show, and the main looper runs them in that order, so
        // an older dialog is closed before the new one appears.
        cancelProgressBar();
        final String lTitleToUpdate = aTitle;
        // Update progressbar in main thread
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                // Show progress dialog
                mProgress = ProgressDialog.show(
                        NewProfilePictureActivity.this,
                        lTitleToUpdate, "Please wait...");
            }
        });
    }

    private void cancelProgressBar() {
        // Dismiss progress bar
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the posted runnable because mProgress may only be set once
                // the show runnable has executed.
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
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast can still show if the activity is
                // finishing when the runnable runs.
                Toast.makeText(getApplicationContext(), R.string.failed_update_server,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startInvitationListActivity() {
        // Opens the invitation list without finishing this screen, so it stays on the back stack.
        Intent lInvitationIntent = new Intent(this, FriendsInvitationActivity.class);
        startActivity(lInvitationIntent);
    }
}
