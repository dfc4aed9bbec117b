/*
 * Lets the user take a picture, place it on an invitation card and share that card through
 * Facebook Messenger, the Facebook app or WhatsApp, depending on the "InvitationApplication"
 * extra. While no picture is assigned, a live camera preview runs inside the card's tile; tapping
 * the card launches CameraActivity for a result. The returned image path and text info are kept in
 * fields, and the picture is drawn with its text into the card. Confirming turns the card into a
 * bitmap, either by capturing the card layout or by combining drawable layers, and hands it to a
 * share target. The result of a share deletes the saved file and closes the screen.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.CameraPreview;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraImageFileInfo;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the card, confirm, dismiss and back views. The camera preview
 * it owns is opened in initializePreview and released in stopCameraAndRelease. Those two methods
 * are the only places iPreview changes from set to null.
 */
public class FriendInvitationActivity extends GroupieBaseActivity implements View.OnClickListener {

    private static final String TAG = "FriendInvitationActivity";

    /**
     * Holds the raw extra, which the code compares with "Facebook" and "WhatsApp". Because the
     * field is static, each onCreate overwrites the value any earlier instance stored.
     */
    public static String iInvitationType = null;

    private solmeraProfile iSolmeraUserProfile = null;
    private solmeraPicpalEngine iSolmeraPicpalEngine = null;

    private RelativeLayout iInvitationCardLayout;
    RelativeLayout iPreviewLiveTile;
    private Button iFriendInvitationConfirm;
    private Button iFriendInvitationDismiss;
    private ImageView iUserImageView;
    private TextView iTitleText;
    private ImageView iFriendInviationCard;
    private TextView iUserInviteText;

    /**
     * Path of the picture CameraActivity returned. It stays null until the first RESULT_OK, and
     * confirm refuses to proceed while it is null.
     */
    private String iFinalImagePath = null;
    /**
     * JSON array string wrapping the single text object CameraActivity returned. It is handed to
     * the combining step in the old card layout.
     */
    private String iUserEnteredTextInfo = null;
    /**
     * File written for sharing. The share request codes in onActivityResult delete it before
     * finishing. It is set when the new card is captured, or after the WhatsApp image is saved in
     * the old card branch.
     */
    private String iSavedImagePath = null;

    private ArrayList<Object> iList;

    /**
     * Becomes true once the picture has been drawn into the card, so onResume stops reopening the
     * live preview. It goes back to false when the saved share file is deleted.
     */
    boolean iIsImageAssigned = false;

    /**
     * Live camera preview shown inside the invitation card
     */
    private ResizableCameraPreview iPreview = null;

    ImageView iBackButton;
    TextView iActionbarTitle;

    // Facebook utility
    public solmeraFacebookUtils iFacebookUtil;

    // This instance variable will be used for logging flurry
    FriendInvitationActivity myThis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the analytics calls in onDestroy and inviteWhatsApp can name this class.
        myThis = this;

        setContentView(R.layout.activity_friend_invitation);
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

        // Without this extra the screen cannot pick a share target, so a null or empty value ends
        // the activity at once. The return below keeps the view setup from running on a finishing
        // activity.
        iInvitationType = getIntent().getStringExtra("InvitationApplication");

        if(iInvitationType == null || iInvitationType.isEmpty()) {

            Toast.makeText(this, "Failed to start friend invitation screen", Toast.LENGTH_SHORT).show();
            finish();
            return;

        } else {

            // The Facebook helper is set up here, before any click, because the Facebook share
            // path later checks it only for null.
            iFacebookUtil = new solmeraFacebookUtils();
            iFacebookUtil.initFacebookSDK(getApplicationContext());

            // Get the user's profile instance
            iSolmeraUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();
            // The engine is used later only to parse the camera's text info into solmeraTextInfo
            // objects for drawing.
            iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);

            iInvitationCardLayout = (RelativeLayout) findViewById(R.id.friend_invitation_card_layout);
            iPreviewLiveTile = (RelativeLayout) findViewById(R.id.friend_invitation_user_image_live_tile);
            iFriendInvitationConfirm = (Button) findViewById(R.id.friend_invitation_confirm);
            iFriendInvitationDismiss = (Button) findViewById(R.id.friend_invitation_dismiss);
            iUserImageView = (ImageView) findViewById(R.id.friend_invitation_user_image);
            iTitleText = (TextView) findViewById(R.id.friend_invitation_activity_title);
            iFriendInviationCard = (ImageView) findViewById(R.id.friend_invitation_card_image);
            iUserInviteText = (TextView) findViewById(R.id.friend_invite_user_text);

            // The config flag picks between two card designs, and the confirm handler checks the
            // same flag again. The new design shows a text view over an empty card and is shared
            // by capturing the layout. The old design hides the text and builds the card from
            // drawables.
            if(solmeraConfig.getInstance().shouldShowNewInvitationCard()) {

                iFriendInviationCard.setImageResource(R.drawable.friend_invitation_empty_card);
                iUserInviteText.setVisibility(View.VISIBLE);

                Resources lResource = getResources();
                // Set the text for the invitation image
                String lUserInviteTextOne = lResource.getString(R.string.friend_invitation_text_first_line);

                // Get the username
                String lUserInviteUserName = iSolmeraUserProfile.getName();
                // Second line of the invitation text
                String lUserInviteTextTwo = lResource.getString(R.string.friend_invitation_text_second_line);

                // The second line is black throughout, and its last six characters are bold. For a
                // 20-character string, the bold span covers indices 14 to 20.
                SpannableString lSpannableUsername = new SpannableString(lUserInviteTextTwo);
                lSpannableUsername.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUsername.length(), 0);
                lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), lSpannableUsername.length() - 6, lSpannableUsername.length(), 0);

                // The text reads: the first-line string, a line break, the profile name, a line
                // break, then the styled second line joined on by TextUtils.concat so that both
                // spans survive.
                SpannableString lSpannablePicpalText = new SpannableString(lUserInviteTextOne + "\n" + lUserInviteUserName + "\n");
                lSpannablePicpalText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannablePicpalText.length(), 0);
                iUserInviteText.setText(TextUtils.concat(lSpannablePicpalText, lSpannableUsername));

            } else {

                iUserInviteText.setVisibility(View.INVISIBLE);
                iFriendInviationCard.setImageResource(R.drawable.friend_invitation_empty_card_old);
            }

            // Initializing the action bar
            iBackButton = (ImageView) findViewById(R.id.actionbar_menu);
            iBackButton.setImageResource(R.drawable.back);
            iActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
            iActionbarTitle.setText(R.string.invite_friend_title);


            // The card layout, the confirm and dismiss buttons, and the back icon all route to
            // onClick, which tells them apart by view id.
            iInvitationCardLayout.setOnClickListener(this);
            iFriendInvitationConfirm.setOnClickListener(this);
            iFriendInvitationDismiss.setOnClickListener(this);
            iBackButton.setOnClickListener(this);

            // Only these two values set a title. Any other non-empty extra keeps whatever title
            // the layout defines.
            if (iInvitationType.equals("Facebook")) {
                iTitleText.setText("Facebook invite");
            }  else if (iInvitationType.equals("WhatsApp")) {
                iTitleText.setText("WhatsApp invite");
            }
        }
    }

    /**
     * Each return to the screen reopens the camera preview until a picture is assigned. This pairs
     * with onPause, which releases the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!iIsImageAssigned) {
            initializePreview();
        }
    }

    /**
     * Handles two kinds of results. One is the camera result carrying the invitation picture. The
     * others are share results, which all end the screen after cleaning up the saved file.
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        super.onActivityResult(aRequestCode, aResultCode, aIntent);

        switch (aRequestCode) {

            case Constants.FRIEND_INVITATION_REQUEST_CODE: {

                switch (aResultCode) {

                    case RESULT_OK: {

                        Logger.d(TAG, "result OK for friend request.");

                        // Get the media path and intent
                        final String lMediaPath = aIntent.getStringExtra(CameraActivity.SELFIE_IMAGE_PATH);
                        // The intent type is read only to be logged below.
                        IndividualHuddleEngine.IntentType lIntentType = (IndividualHuddleEngine.IntentType) aIntent.getSerializableExtra(CameraActivity.INTENT_TYPE);
                        final String lTextInfoString = aIntent.getStringExtra(CameraActivity.SELFIE_TEXT_INFO);
                        // A missing path or text-info extra leaves the live preview running and
                        // the previous picture in place. Only a toast is shown.
                        if (lMediaPath == null || lMediaPath.isEmpty() || (lTextInfoString == null)) {

                            Toast.makeText(this, "Failed to generate image for invitation", Toast.LENGTH_LONG).show();
                            break;
                        }

                        // We are done. Stop the live camera preview, and release the camera
                        stopCameraAndRelease();

                        // The tile is hidden here, before drawing starts. The posted task below
                        // sets it to INVISIBLE, which keeps its space in the layout.
                        iPreviewLiveTile.setVisibility(View.GONE);

                        // The engine's parser takes an array, so the single object is wrapped in
                        // one. If parsing fails, the array stays empty ("[]"), and that empty
                        // array is still stored and drawn.
                        JSONArray lTextInfoArray = new JSONArray();
                        try {
                            // Convert the string into JSONObject
                            JSONObject lObject = new JSONObject(lTextInfoString);

                            // Create a JSONArray to be sent to Engine
                            lTextInfoArray.put(lObject);

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Logger.e(TAG, "Exception occured while adding testinfostring to array");
                        }

                        Logger.d(TAG, "lMediaPath: " + lMediaPath + " lIntentType: " + lIntentType + " lTextInfoString: " + lTextInfoString + " lTextInfoArray: " + lTextInfoArray.toString());

                        // Remove the older file path if available
                        if(iFinalImagePath != null) {

                            // Only the cached bitmap for the earlier file is dropped. The earlier
                            // file itself is not deleted here.
                            solmeraImageUtils.releaseBitmapFromPicassoCache(this, new File(iFinalImagePath));
                        }

                        // Save the path
                        iFinalImagePath = lMediaPath;
                        // Stored in its array form so that confirm can pass it to the combining
                        // step unchanged.
                        iUserEnteredTextInfo = lTextInfoArray.toString();

                        // Parse the text info to be drawn over the image
                        final ArrayList<solmeraTextInfo> lUserTextInfo = iSolmeraPicpalEngine.parseTextInfo(lTextInfoArray.toString());

                        // Invalidate the original picture from Picasso cache to update the image container view with latest image.
                        solmeraPicasso.with(this).invalidate(new File(lMediaPath));

                        // Posting to the main looper defers drawing until the current message
                        // finishes. The view's measured width and height are then read when the
                        // task runs.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                solmeraImageUtils.displayImageWithText(FriendInvitationActivity.this, lMediaPath, null, iUserImageView.getMeasuredWidth(),
                                        iUserImageView.getMeasuredHeight(), lUserTextInfo, iUserImageView, 2, null, true, false, false);
                            }
                        });

                        // Runs after the previous posted task, because both go to the same looper.
                        // It swaps the live tile for the image view and draws the picture again.
                        // The call to stopCameraAndRelease does nothing if iPreview is already
                        // null.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                iPreviewLiveTile.setVisibility(View.INVISIBLE);
                                iUserImageView.setVisibility(View.VISIBLE);

                                Picasso.with(FriendInvitationActivity.this).invalidate(new File(lMediaPath));

                                // Since we have succuessfully assigned the image to Invitation card, release the camera
                                stopCameraAndRelease();

                                // Assign the image to the image view
                                solmeraImageUtils.displayImageWithText(FriendInvitationActivity.this, lMediaPath, null, iUserImageView.getMeasuredWidth(),
                                        iUserImageView.getMeasuredHeight(), lUserTextInfo, iUserImageView, 2, null, true, false, false);

                                // Set last, after the picture is drawn, so later resumes skip
                                // initializePreview.
                                iIsImageAssigned = true;
                            }
                        });

                        break;
                    }

                    // All of these camera and edit failure codes share one handling path: a toast,
                    // then a fresh live preview so the user can try again.
                    case Constants.CAMERA_FINAL_DATA_RESULT_ERRROR:
                    case Constants.CAMERA_IMAGE_SAVE_ERRROR:
                    case Constants.TEXT_INFO_GENERATION_ERRROR:
                    case Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR:
                    case Constants.EDIT_IMAGE_SAVE_FAILED:
                    case Constants.CAMERA_LAUNCH_ERRROR:
                    case Constants.CAMERA_TIME_OVER_ERRROR:
                    case Constants.EDIT_COPY_FILE_ERRROR:
                    case Constants.CAMERA_PICPAL_ID_ERRROR:
                    case Constants.CAMERA_USERS_LIST_NULL_ERRROR: {

                        Logger.d(TAG, "START_PICPAL_REQUEST_CODE: resultCode: " + aResultCode);
                        Toast.makeText(this, "Error occured while taking picture", Toast.LENGTH_LONG).show();
                        // Re-initialize the preview
                        initializePreview();
                        break;
                    }

                    // Any other result code leaves the preview, the fields and the card unchanged.
                    default: {

                        break;
                    }
                }

                break;
            }

            // The screen ends after a WhatsApp share whatever the result code. The saved image is
            // deleted first if a path was recorded.
            case Constants.FRIEND_INVITATION_WHATSAPP_REQUEST_CODE: {

                if (iSavedImagePath != null && !iSavedImagePath.isEmpty()) {

                    Logger.d(TAG, "Deleting image saved at path " + iSavedImagePath);
                    solmeraFileUtils.deleteFileFromPath(iSavedImagePath);
                    iIsImageAssigned = false;
                }

                finishActivity();

                break;
            }


            // Handled like the other share request codes: delete the saved share image if one is
            // recorded, clear iIsImageAssigned, then finish.
            case 64206: {

                if (iSavedImagePath != null && !iSavedImagePath.isEmpty()) {

                    Logger.d(TAG, "Deleting image saved at path " + iSavedImagePath);
                    solmeraFileUtils.deleteFileFromPath(iSavedImagePath);
                    iIsImageAssigned = false;
                }

                finishActivity();
                break;
            }

            // The same handling as above: delete the recorded share image, clear the flag and
            // finish.
            case 64207: {

                if (iSavedImagePath != null && !iSavedImagePath.isEmpty()) {

                    Logger.d(TAG, "Deleting image saved at path " + iSavedImagePath);
                    solmeraFileUtils.deleteFileFromPath(iSavedImagePath);
                    iIsImageAssigned = false;
                }

                finishActivity();
                break;
            }

            // This code is the one inviteFacebookMessenger passes to
            // MessengerUtils.shareToMessenger. Its result gets the same delete-then-finish
            // handling.
            case Constants.FRIEND_INVITATION_FACEBOOK_REQUEST_CODE: {

                if (iSavedImagePath != null && !iSavedImagePath.isEmpty()) {

                    Logger.d(TAG, "Deleting image saved at path " + iSavedImagePath);
                    solmeraFileUtils.deleteFileFromPath(iSavedImagePath);
                    iIsImageAssigned = false;
                }

                finishActivity();

                break;
            }

            default: {

                break;
            }
        }
    }

    /**
     * Back is left to the default behaviour. Unlike the dismiss button path, it does not log.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

     @Override
    public void onClick(View aView) {

        // Dispatches on view id among the card, the back icon, dismiss and confirm. Other ids fall
        // to the empty default.
        switch (aView.getId()) {

            case R.id.friend_invitation_card_layout: {

                Logger.d(TAG, "Friend invitation card clicked. Starting camera");

                // Check the preview, if its null then re-initialize
                if (iPreview == null) {

                    // iPreview is null after stopCameraAndRelease, for example after a picture was
                    // assigned or after onPause. In that case a new preview is opened here before
                    // the camera screen is launched.
                    initializePreview();
                }

                startFriendInvitation();
                break;
            }

            // The back icon and the dismiss button both close the screen without sharing. Neither
            // deletes any file.
            case R.id.actionbar_menu:
            case R.id.friend_invitation_dismiss: {

                Logger.w(TAG, "Friend Invitation dismissed");

                finish();
                break;
            }

            case R.id.friend_invitation_confirm: {

                Logger.d(TAG, "Friend invitation confirmed");

                // Both values are set together on a successful camera result. If either is null,
                // no picture has been taken yet.
                if (iFinalImagePath == null || iUserEnteredTextInfo == null) {

                    Toast.makeText(this, R.string.friend_invite_take_pic, Toast.LENGTH_SHORT).show();
                    break;
                }

                // In the new card design, the visible card layout itself is captured as the share
                // image. It is written to a random-named file under the app's external files
                // directory.
                if(solmeraConfig.getInstance().shouldShowNewInvitationCard()) {

                    Random lRandom = new Random();
                    // The name is "friend_invitation" plus a random int plus ".jpg". For example,
                    // nextInt() returning 42 gives ".../friend_invitation42.jpg". A negative int
                    // adds a minus sign.
                    iSavedImagePath = getExternalFilesDir(getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "friend_invitation" + lRandom.nextInt() + ".jpg";
                    Logger.d(TAG, "iSavedImagePath: " + iSavedImagePath);

                    // This both writes the file at iSavedImagePath and returns the bitmap. A null
                    // return means the capture failed, and nothing is shared.
                    Bitmap lInvitationBitmap = generateFileToBeShared(iSavedImagePath);
                    if(lInvitationBitmap == null) {

                        Toast.makeText(this, R.string.friend_invitation_fail_toast, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (iInvitationType.equals("Facebook")) {

                        String lFBMessengerPackage = "com.facebook.orca";

                        // Check if FB messenger is installed on the device or not
                        boolean isFbMessengerInstalled = solmeraGenericUtils.appInstalledOrNot(this, lFBMessengerPackage);
                        // Messenger receives the saved file by path. When Messenger is missing,
                        // the Facebook app is tried with the in-memory bitmap instead.
                        if (isFbMessengerInstalled) {

                            Logger.d(TAG, "FBMessenger is present. Saving in external folder to share");

                            // The share call is posted, so it runs after the click handling
                            // returns.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    inviteFacebookMessenger(iSavedImagePath);
                                }
                            });

                            Logger.d(TAG, "Facebook messenger is installed. Inviting throught Facebook messenger");

                        } else {

                            // Check if Facebook is installed in the device or not
                            boolean lIsFaceBookInstalled = solmeraGenericUtils.isFabookappInstalled(this);
                            if(lIsFaceBookInstalled) {

                                Logger.d(TAG, "FBMessenger not present. Sharing through Facebook ");

                                // First prepare the sharing content
                                final SharePhoto photo = new SharePhoto.Builder()
                                        .setBitmap(lInvitationBitmap)
                                        .setCaption(getResources().getString(R.string.invite_msg))
                                        .build();

                                // A share content holding the single captioned photo. The caption
                                // is the same invite_msg string used for the other targets.
                                final SharePhotoContent lContent = new SharePhotoContent.Builder().addPhoto(photo).build();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (iFacebookUtil != null) {

                                            Logger.d(TAG, "Sharing image in Facebook");
                                            // The listener reports a null error on success. Only a
                                            // failure reaches the user, as a toast.
                                            iFacebookUtil.shareImage(FriendInvitationActivity.this, lContent, new solmeraFacebookUtils.shareLinkListener() {

                                                @Override
                                                public void onLinkSharedComplete(String aError, String aResult) {

                                                    Logger.d(TAG, "Error while sharing on Facebook is @2: " + aError);

                                                    if (aError == null) {

                                                        // Success
                                                        Logger.d(TAG, "Image shared Successfully");

                                                    } else {

                                                        // Failed to share
                                                        Logger.e(TAG, "Failed to share image " + aError);

                                                        // Tell the user that sharing failed
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                            // Posting keeps the toast on the main thread,
                                                            // whichever thread delivers the share callback.
                                                            @Override
                                                            public void run() {

                                                                Toast.makeText(FriendInvitationActivity.this, R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }

                    } else if (iInvitationType.equals("WhatsApp")) {

                        Logger.d(TAG, "inviting through WhatsApp");

                        // The WhatsApp share uses the file just written at iSavedImagePath. Its
                        // result returns under FRIEND_INVITATION_WHATSAPP_REQUEST_CODE and deletes
                        // that file.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                inviteWhatsApp(iSavedImagePath);
                            }
                        });
                    }

                } else {

                    // Final image size should be this
                    Point lFinalCardSize = solmeraGenericUtils.generateSizeOrPosition(960, 640);
                    // Position of user's image in image card
                    Point lUserImageStartPosition = solmeraGenericUtils.generateSizeOrPosition(0, 0);
                    // The old card is built on a 960 by 640 canvas. The user's picture fills the
                    // left half, from (0, 0) to (480, 640). The card drawable spans the whole
                    // canvas.
                    Point lUserImageEndPosition = solmeraGenericUtils.generateSizeOrPosition(480, 640);
                    // Position of logo image in image in card
                    Point lLogoImageStartPosition = solmeraGenericUtils.generateSizeOrPosition(372, 295);
                    // The logo box runs from (372, 295) to (587, 508), 215 by 213 units. It
                    // straddles the x = 480 edge of the user's picture.
                    Point lLogoImageEndPosition = solmeraGenericUtils.generateSizeOrPosition(587,508);

                    ArrayList<solmeraImageFileInfo> lImageInfoList = new ArrayList<solmeraImageFileInfo>();

                    // Prepare the image info for all the images
                    solmeraImageFileInfo lCardImageInfo = new solmeraImageFileInfo(this, R.drawable.picpal_invitation_burn_card, lUserImageStartPosition, lFinalCardSize);
                    solmeraImageFileInfo lLogoInfo = new solmeraImageFileInfo(this, R.drawable.picpal_invitation_logo, lLogoImageStartPosition, lLogoImageEndPosition);
                    // The user layer carries the stored text-info JSON, so the combining step can
                    // draw the text over the picture.
                    solmeraImageFileInfo lUserImageInfo = new solmeraImageFileInfo(iFinalImagePath, lUserImageStartPosition, lUserImageEndPosition);
                    lUserImageInfo.setUserTextInfo(iUserEnteredTextInfo);

                    // Add them all into an output list
                    lImageInfoList.add(lCardImageInfo);
                    // The list goes to combineImages in the order card, user picture, logo.
                    lImageInfoList.add(lUserImageInfo);
                    lImageInfoList.add(lLogoInfo);
                    solmeraImageUtils.combineImages(this, lFinalCardSize, lImageInfoList, new solmeraImageUtils.onImageCombineListener() {

                        @Override
                        public void onImageCombineComplete(String aError, final Bitmap aCombinedBitmap) {

                            // If the combined bitmap is null, the click ends without sharing. The
                            // aError value is not checked here.
                            if(aCombinedBitmap != null) {

                                if (iInvitationType.equals("Facebook")) {

                                    String lFBMessengerPackage = "com.facebook.orca";

                                    // Check if FB messenger is installed on the device or not
                                    boolean isFbMessengerInstalled = solmeraGenericUtils.appInstalledOrNot(FriendInvitationActivity.this, lFBMessengerPackage);
                                    if (isFbMessengerInstalled) {

                                        Logger.d(TAG, "FBMessenger is present. Saving in external folder to share");

                                        // The combined bitmap exists only in memory, so Messenger
                                        // gets its own random-named JPEG file, saved first.
                                        Random lRandom = new Random();
                                        final String lInvitationImagePath = getExternalFilesDir(getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "friend_invitation" + lRandom.nextInt() + ".jpg";
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {

                                                // The progress dialog covers the bitmap save. It is
                                                // dismissed first thing in the save callback, on
                                                // both success and failure.
                                                final ProgressDialog lProgressDialog = ProgressDialog.show(FriendInvitationActivity.this, "", "Processing invitation");

                                                // Show a progress dialog, and convert bitmap to image file
                                                solmeraImageUtils.saveBitmap("jpg", lInvitationImagePath, aCombinedBitmap, new solmeraImageUtils.onBitmapSaveListener() {

                                                    @Override
                                                    public void onBitmapSaveComplete(String aError, boolean aSuccessfullySaved, String aSavedPath) {

                                                        lProgressDialog.dismiss();

                                                        if (aError != null) {

                                                            Toast.makeText(FriendInvitationActivity.this, R.string.error_while_processing_invitation, Toast.LENGTH_LONG).show();

                                                        } else {

                                                            Logger.d(TAG, "Bitmap Saved successfully at path " + aSavedPath);
                                                            // Messenger is launched only after the file reports
                                                            // a successful save, using the path the save step
                                                            // returned.
                                                            inviteFacebookMessenger(aSavedPath);
                                                        }
                                                    }
                                                });
                                            }
                                        });

                                        Logger.d(TAG, "Facebook messenger is installed. Inviting throught Facebook messenger");

                                    } else {

                                        // Check if Facebook is installed in the device or not
                                        boolean lIsFaceBookInstalled = solmeraGenericUtils.isFabookappInstalled(FriendInvitationActivity.this);
                                        if(lIsFaceBookInstalled) {

                                            Logger.d(TAG, "FBMessenger not present. Sharing through Facebook ");

                                            // First prepare the sharing content
                                            final SharePhoto photo = new SharePhoto.Builder()
                                                    .setBitmap(aCombinedBitmap)
                                                    .setCaption(getResources().getString(R.string.invite_msg))
                                                    .build();

                                            // Unlike the Messenger path, the Facebook app receives
                                            // the combined bitmap directly, so no file is written.
                                            final SharePhotoContent lContent = new SharePhotoContent.Builder().addPhoto(photo).build();

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                @Override
                                                public void run() {

                                                    if (iFacebookUtil != null) {

                                                        Logger.d(TAG, "Sharing image in Facebook");
                                                        iFacebookUtil.shareImage(FriendInvitationActivity.this, lContent, new solmeraFacebookUtils.shareLinkListener() {

                                                            @Override
                                                            public void onLinkSharedComplete(String aError, String aResult) {

                                                                Logger.d(TAG, "Error while sharing on Facebook is @2: " + aError);

                                                                if (aError == null) {

                                                                    // Success
                                                                    Logger.d(TAG, "Image shared Successfully");

                                                                } else {

                                                                    // Failed to share
                                                                    Logger.e(TAG, "Failed to share image " + aError);

                                                                    // Tell the user that sharing failed
                                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                                        @Override
                                                                        public void run() {

                                                                            Toast.makeText(FriendInvitationActivity.this, R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }

                                } else if (iInvitationType.equals("WhatsApp")) {

                                    Logger.d(TAG, "inviting through WhatsApp");

                                    Random lRandom = new Random();
                                    // The file name follows the same pattern as the other saved
                                    // share images: "friend_invitation" plus a random int.
                                    final String lInvitationImagePath = getExternalFilesDir(getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "friend_invitation" + lRandom.nextInt() + ".jpg";
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                        @Override
                                        public void run() {

                                            final ProgressDialog lProgressDialog = ProgressDialog.show(FriendInvitationActivity.this, "", "Processing invitation");

                                            // Show a progress dialog, and convert bitmap to image file
                                            solmeraImageUtils.saveBitmap("jpg", lInvitationImagePath, aCombinedBitmap, new solmeraImageUtils.onBitmapSaveListener() {

                                                @Override
                                                public void onBitmapSaveComplete(String aError, boolean aSuccessfullySaved, String aSavedPath) {

                                                    lProgressDialog.dismiss();

                                                    if (aError != null) {

                                                        Toast.makeText(FriendInvitationActivity.this, R.string.error_while_processing_invitation, Toast.LENGTH_LONG).show();

                                                    } else {

                                                        Logger.d(TAG, "Bitmap Saved successfully at path " + aSavedPath);
                                                        // The path is recorded only after a successful save,
                                                        // so the WhatsApp result handler deletes this file
                                                        // before finishing.
                                                        iSavedImagePath = lInvitationImagePath;
                                                        inviteWhatsApp(lInvitationImagePath);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    });
                }

                break;
            }

            default: {

                break;
            }
        }
    }

    /**
     * Public entry that launches the camera screen for the invitation picture. Its result comes
     * back under FRIEND_INVITATION_REQUEST_CODE. The launch is posted, so it runs after the
     * current click handling.
     */
    public void startFriendInvitation() {

        Logger.d(TAG, "startFriendInvitation()++");

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                startCameraActivity(IndividualHuddleEngine.IntentType.IntentFriendInvitation, Constants.FRIEND_INVITATION_REQUEST_CODE);
            }
        });
        Logger.d(TAG, "startFriendInvitation()--");
    }

    /**
     * The intent type travels under the key "IntentType". The request code decides which
     * onActivityResult branch handles the reply.
     */
    private void startCameraActivity(IndividualHuddleEngine.IntentType aIntentType, int aRequestCode) {

        Intent cameraIntent = new Intent(this, CameraActivity.class);
        cameraIntent.putExtra("IntentType", aIntentType);
        startActivityForResult(cameraIntent, aRequestCode);
    }

    /**
     * Ends the analytics session that onCreate started. It drops the cached bitmap of the last
     * picture, but leaves the file on disk.
     */
    @Override
    protected void onDestroy() {

        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);

        // Need to remove the images from Picasso cache
        if(iFinalImagePath != null) {

            // Only the most recent picture path is held, so only that file's bitmap is released
            // here. Earlier ones were released as each new picture arrived.
            solmeraImageUtils.releaseBitmapFromPicassoCache(this, new File(iFinalImagePath));
        }

        super.onDestroy();
    }

    /**
     * Shares an image file to Messenger with a small JSON metadata string. The Messenger result
     * later arrives in onActivityResult under FRIEND_INVITATION_FACEBOOK_REQUEST_CODE.
     */
    private void inviteFacebookMessenger(String aImagePath) {

        Logger.d(TAG, "inviteFacebookMessenger()++");
        if (aImagePath == null || aImagePath.isEmpty()) {

            Logger.e(TAG, "aImagePath is either null or empty. Cannot proceed");
            Logger.d(TAG, "inviteFacebookMessenger()--");

        } else {

            // Make some JSON Object
            String lDownloadLink = getResources().getString(R.string.invite_msg);
            // The metadata is built by string concatenation. It is an object whose "image" key
            // holds the invite message text.
            String metadata = "{ \"image\" : \"" + lDownloadLink + "\" }";
            Logger.d(TAG, "metadata: " + metadata);

            Logger.d(TAG, "Facebook messenger ");
            // The file URI is built with Uri.fromFile and typed as "image/jpeg", matching the .jpg
            // files this activity writes.
            ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(Uri.fromFile(new File(aImagePath)), "image/jpeg").setMetaData(metadata).build();
            MessengerUtils.shareToMessenger(this, Constants.FRIEND_INVITATION_FACEBOOK_REQUEST_CODE, shareToMessengerParams);

            Logger.d(TAG, "inviteFacebookMessenger()--");
        }
    }

    /**
     * Sends the image and invite text straight to the WhatsApp package. The started activity's
     * result returns under FRIEND_INVITATION_WHATSAPP_REQUEST_CODE.
     */
    public void inviteWhatsApp(String aImageFilePath) {

        // A null or empty path returns quietly, with no toast. The file's existence is not
        // checked.
        if (aImageFilePath == null || aImageFilePath.isEmpty()) {

            Logger.e(TAG, "aImageFile is either null or doesn't exists. Return");
            return;
        }

        String lWhatsappPackage = "com.whatsapp";
        boolean isWhatsappInstalled = solmeraGenericUtils.appInstalledOrNot(this, lWhatsappPackage);

        if (isWhatsappInstalled) {

            String text = getString(R.string.invite_msg);
            Uri imageUri = Uri.parse(aImageFilePath);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Setting the package skips the app chooser, so the intent goes only to WhatsApp. The
            // installed check above guards this.
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(shareIntent, Constants.FRIEND_INVITATION_WHATSAPP_REQUEST_CODE);

        } else {

            // When WhatsApp is absent, the event goes to both analytics helpers and the user sees
            // a toast. The activity stays open.
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Whatsapp not installed");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Whatsapp not installed"),null);
            Toast.makeText(this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The release is posted, so it runs on the main looper after onPause returns. onResume
        // opens a new preview unless a picture is already assigned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                stopCameraAndRelease();
            }
        });
    }

    /**
     * Method to initialize the preview
     */
    public void initializePreview() {

        // Replaces any current preview with a new one. It opens the camera at the saved camera
        // position, turns flash off if present, and attaches the preview as the tile's first
        // child. The tile is then made visible.
        Logger.d(TAG, "initializePreview()++");

        // Any existing preview is removed and its camera released here. The camera is opened again below on a new preview
        // instance.
        if(iPreview != null) {

            Logger.d(TAG, "Stopping camera");
            // Releasing first ensures only one preview holds the camera, and removes the old view
            // from the tile.
            stopCameraAndRelease();
        }

        // Create the camera preview
        iPreview = new ResizableCameraPreview(this, solmeraGenericUtils.getSavedCameraPosition(this), 0,
                false, 1);

        // Initialize the camera instance
        iPreview.openCamera();
        // The next call depends on an open camera, so the order openCamera, setAutofocus,
        // extractSupportedPreviewAndCameraSizesList is kept.
        iPreview.setAutofocus();
        iPreview.extractSupportedPreviewAndCameraSizesList();

        // Check if flash is present in the device
        if (iPreview.isFlashPresent()) {

            // Turn off the flash
            iPreview.turnOffFlash();
        }

        RelativeLayout.LayoutParams lPreViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the preview beneath any other children of the tile, and MATCH_PARENT makes
        // it fill the tile.
        iPreviewLiveTile.addView(iPreview, 0, lPreViewParams);
        iPreviewLiveTile.setVisibility(View.VISIBLE);

        // Now set the preview ready callback to get notification for preview availablity
        iPreview.setOnPreviewReady(new CameraPreview.PreviewReadyCallback() {

            // The layout-change callback is left empty; only readiness is logged.
            @Override
            public void onSurfaceLayoutChanged(int[] size) {
            }

            @Override
            public void onPreviewReady() {

                Logger.d(TAG, "onPreviewReady");
            }

        });
        Logger.d(TAG, "initializePreview()--");
    }

    /**
     * Calling this again after a release is harmless: it logs and returns when iPreview is null.
     * Otherwise it detaches the view, drops the holder callback, stops the preview and releases
     * the camera, in that order.
     */
    public void stopCameraAndRelease() {

        Logger.d(TAG, "stopCameraAndRelease()++");

        // Nothing to release if there is no preview
        if (iPreview == null) {

            Logger.e(TAG, "iPreview is null. Return");
            Logger.d(TAG, "releaseCamera()--");

        } else {

            // Check if iPreview contains any view if yes then remove from it.
            if (iPreview.getParent() != null) {

                // The cast assumes the parent is a RelativeLayout. initializePreview adds the
                // preview only to iPreviewLiveTile.
                Logger.d(TAG, "Removing iPreview from its parent");
                ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
            }

            // Remove the preview call back callback
            if (iPreview.getHolder() != null) {

                // Removing the callback stops further surface events from reaching a preview whose
                // camera is about to be released.
                iPreview.getHolder().removeCallback(iPreview);
            }

            // Stop the preview and release the camera
            iPreview.stopCameraPreview();
            iPreview.releaseCamera();
            // Clearing the field marks the camera as released. onClick and initializePreview check
            // this field.
            iPreview = null;

            Logger.d(TAG, "stopCameraAndRelease()--");
        }
    }

    /** Finishes the current activity in UI Thread */
    private void finishActivity() {

        // Share-result branches call this from onActivityResult. Posting lets that callback return
        // before the activity starts finishing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                finish();
            }
        });
    }

    /**
     * Helper method which will save the current state of invitation card as a bitmap
     */
    private Bitmap generateFileToBeShared(String aFilePath) {

        // Captures iInvitationCardLayout as it is shown, including the drawn picture and the
        // invite text. The bitmap is written to aFilePath and also returned.
        return solmeraImageUtils.saveBitmapFromView(this, aFilePath, iInvitationCardLayout);
    }

}
