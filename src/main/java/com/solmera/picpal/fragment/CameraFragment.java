/*
 * Runs the camera step of a picture flow hosted by CameraActivity: it picks a layout from the
 * activity's intent type, opens a ResizableCameraPreview and turns a captured picture into a saved
 * image before the activity starts its collage fragment. onCreate reads the intent type and, for
 * socket-invited sessions, the remaining time, position and participant list from the arguments.
 * onCreateView inflates the layout, onActivityCreated fills the participant avatars and shows a
 * one-time tip, onResume starts the countdown and posts preview creation, and onPause and onStop
 * tear the preview down. The error, timeout, camera-failure and cancel paths all end through
 * setResultAndFinish on the activity.
 */
package com.solmera.picpal.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.customview.CameraPreview;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.solmeraUtils.solmeraToolTipsUtils;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the preview's ready callback and the click listener; onClick dispatches on view
 * ID for the cancel, shutter, switch-camera and flash views.
 */
public class CameraFragment extends Fragment implements CameraPreview.PreviewReadyCallback, View.OnClickListener {
    private static String TAG = "CameraScreen";
    /**
     * Session countdown built by startCountDownTimer; it is cancelled before each restart and in
     * onPause for any intent other than a friend invitation.
     */
    CountDownTimer countdownTimer;
    View mMainView;
    TextView mTimeLeftIndicator;
    RelativeLayout mCameraLayout;
    private ImageView mOverlayImageView;
    /**
     * Layout chosen by inflateAppropriateLayout for socket-invited sessions; 0 means no overlay
     * matched the participant count and position, and no view was inflated.
     */
    private int mCurrentLayoutID = 0;
    /**
     * Set through setCameraFragmentListener; sendImage is the only caller, and it skips the call
     * while this is null.
     */
    private CameraFragmentListener mCameraListener;
    /**
     * Created only on the first camera screen for which the "CameraTips" preference is still
     * false.
     */
    private solmeraTipsTimer iSolmeraTipsTimer;
    /**
     * IntentType for the intent.
     */
    public IndividualHuddleEngine.IntentType mHuddeIntentType;
    /**
     * Users selected by user phone numbers.
     */
    public ArrayList<String> mSelectedUsersList;
    /**
     * Huddle engine for the collage.
     */
    public HuddleEngine mCollageHuddleEngine;
    /**
     * Huddle for current intent.
     */
    public IndividualHuddleEngine mHuddle;

    private ImageView mCancel;
    /**
     * Camera preview class.
     */
    private ResizableCameraPreview mPreview;
    /**
     * Set in createCameraPreview from the activity's camera number, where 1 counts as the front
     * camera.
     */
    private boolean mIsFrontCameraPresent = false;
    /**
     * Decides which way switchCamera flips, and is passed to getFinalImageData with every captured
     * picture.
     */
    private boolean mIsShowingFrontCamera = false;
    /**
     * Shutter button for the camera layout.
     */
    ImageView mShutterCameraButton;
    /**
     * Remaining time.
     */
    private int mRemainingTime;

    /**
     * Root view for main activity
     */
    RelativeLayout mRootView;
    /**
     * Remaining time indicator.
     */
    TextView mRemainingTimeIndicator;
    /**
     * Root view for snooze layout.
     */
    RelativeLayout mSnoozeLayout;
    /**
     * Copied from the activity's iCameraAnimationShown in onCreate; when true, onCreateView hides
     * the avatar views right after lookup.
     */
    private boolean mIsScaleAnimationShown = false;

    /**
     * Resource id for first other user large profile pic.
     */
    ImageView mFinalMemberImageViewOne;
    /**
     * Resource id for second other user large profile pic.
     */
    ImageView mFinalMemberImageViewTwo;
    /**
     * Resource id for third other user large profile pic.
     */
    ImageView mFinalMemberImageViewThree;
    /**
     * Resource id for first other user profile name.
     */
    TextView mFinalMemberTextViewOne;
    /**
     * Resource id for second other user profile name.
     */
    TextView mFinalMemberTextViewTwo;
    /**
     * Resource id for third other user profile name.
     */
    TextView mFinalMemberTextViewThree;
    /**
     * Reference view for all the camera layouts for animation when screen appears
     */
    View mZoomReferenceView;
    /**
     * Switch camera button.
     */
    ImageView mSwitchCameraButton;
    /**
     * Indicates if switch camera button click is being handled
     */
    private boolean iIsClickBeingHandled;
    /**
     * If the blinking animation is started for camera fragment
     */
    private boolean iIsBlinkAnimationStarted;
    /**
     * Used by the click and timer handlers to get the class's simple name for analytics event
     * names.
     */
    CameraFragment myThis = this;
    /**
     * Flash toggle; it is hidden for the front camera and shown, with its icon from the stored
     * preference, for the back camera.
     */
    ImageView iCameraFlash;
    /**
     * Shared engine instance fetched in onCreate; it builds the final image data, saves files and
     * downloads profile images.
     */
    private solmeraPicpalEngine iSolmeraPicpalEngine;
    /**
     * Created in onCreateView only when the intent is not a friend invitation.
     */
    private solmeraToolTipsUtils iSolmeraToolTip;

    /**
     * Callback through which sendImage hands on the final users list once a picture arrives
     * through onPictureTaken.
     */
    public interface CameraFragmentListener {
        void onImagesent(ArrayList<String> usersList);
    }

    /**
     * Listener for the camera preview countdown, layout changes and picture results.
     */
    private CameraPreview.countDownTimeListener mCountdownListener = new CameraPreview.countDownTimeListener() {
        // Left empty: the session time limit is enforced by the fragment's own countdownTimer
        // rather than by this callback.
        @Override
        public void onfinish() {
        }

        // Left empty; the fragment's own CountDownTimer updates the time label in its onTick.
        @Override
        public void ontick(int seconds) {

        }

        @Override
        public void onProgress() {

        }

        // Resizes the fragment's root to the preview's reported size, with size[0] as the width
        // and size[1] as the height, and makes the root visible.
        @Override
        public void onLayoutChange(int[] size) {

            Logger.d("CameraPreview", "changing layout size");
            ViewGroup.LayoutParams params = mRootView.getLayoutParams();
            params.width = size[0];
            params.height = size[1];

            Logger.d(TAG, "Loaded layout is of friend invitation. no animation");
            mRootView.setVisibility(View.VISIBLE);
            mRootView.setLayoutParams(params);
        }

        // Main capture path. The raw bytes go to the engine, which returns final data
        // asynchronously; on success those bytes are stored on the activity, written to a file,
        // and the activity moves to its collage fragment. Any failure finishes the activity with
        // an error result.
        @Override
        public void pictureResult(byte[] imageData) {

                Logger.d(TAG, "Got picture. Saving image");


                // Friend invitations save under the literal ID "invite"; every other intent uses
                // the picpal ID the activity received.
                String lSavingImageID;
                if (mHuddeIntentType != IndividualHuddleEngine.IntentType.IntentFriendInvitation) {
                    Logger.d(TAG, "intent type is not of friend invitation assigning Picpal ID");
                    lSavingImageID = ((CameraActivity) getActivity()).iReceivedPicpalID;
                } else {
                    Logger.d(TAG, "intent type is of friend invitation assigning invite as ID");
                    lSavingImageID = "invite";
                }
                Logger.d(TAG, "mCountdownListener: lSavingImageID: " + lSavingImageID);
                // The engine is told whether the front camera was showing and whether this is a
                // friend invitation; its result arrives later in the callback below.
                iSolmeraPicpalEngine.getFinalImageData(mIsShowingFrontCamera, lSavingImageID, imageData, mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentFriendInvitation, new solmeraPicpalEngineCallbacks.OnFinalImageByteDataListener() {
                    @Override
                    public void OnFinalImageByteDataAvailable(String aError, String aPicpalID, byte[] aFinalData) {
                        if (aError != null) {
                            Logger.d(TAG, "friend invitation: OnFinalImageByteDataAvailable: Error: " + aError);

                            // For non-invitation intents the error result carries the picpal ID
                            // and intent type, so the receiver can tell which session failed;
                            // invitations send no extras.
                            if (mHuddeIntentType != IndividualHuddleEngine.IntentType.IntentFriendInvitation) {


                                Logger.d(TAG, "OnFinalImageByteDataAvailable: error: intent is not of friend invitation ");
                                Intent lImageSaveFailedIntent = new Intent();
                                lImageSaveFailedIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, ((CameraActivity) getActivity()).iReceivedPicpalID);
                                lImageSaveFailedIntent.putExtra(CameraActivity.INTENT_TYPE, ((CameraActivity) getActivity()).mIntentType);
                                ((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_FINAL_DATA_RESULT_ERRROR, lImageSaveFailedIntent);

                            } else {
                                Logger.d(TAG, "OnFinalImageByteDataAvailable: error: intent is of friend invitation ");
                                ((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_FINAL_DATA_RESULT_ERRROR, null);
                            }

                        } else {

                            // Non-invitation images go to a self temp file generated from the
                            // activity; invitation images go to the path the engine generates for
                            // invitations.
                            String lMediaDir;


                            if (mHuddeIntentType != IndividualHuddleEngine.IntentType.IntentFriendInvitation) {
                                Logger.d(TAG, "OnFinalImageByteDataAvailable: response: intent is not of friend invitation:  ");

                                lMediaDir = solmeraFileUtils.generatePicpalSelfTempFile(getActivity());
                                Logger.d(TAG, "after lMediaDir: " + lMediaDir);
                            } else {
                                lMediaDir = iSolmeraPicpalEngine.generateInvitationFilePath();
                            }

                            Logger.d(TAG, "Saving friend invitation image at path: " + lMediaDir);
                            // The activity keeps only one selfie buffer, and the new final data
                            // replaces any earlier one.
                            if (((CameraActivity) getActivity()).iSelfieByteData != null) {
                                Logger.d(TAG, "((CameraActivity)getActivity()).iSelfieByteData not null. Destroying");
                                ((CameraActivity) getActivity()).iSelfieByteData = null;
                            }
                            Logger.d(TAG, "saving aFinalData into iSelfieByteData of Camera activity");
                            ((CameraActivity) getActivity()).iSelfieByteData = aFinalData;

                            // Any existing file at the target path is deleted first, so the save
                            // below starts with no file at that path.
                            File lSelfieFile = new File(lMediaDir);
                            if (lSelfieFile != null && lSelfieFile.exists()) {
                                Logger.w(TAG, "lMediaDir is not null and exists. Deleting");
                                lSelfieFile.delete();
                                lSelfieFile = new File(lMediaDir);
                            }

                            // The file save is asynchronous too: an error finishes with
                            // CAMERA_IMAGE_SAVE_ERRROR, and success starts the collage fragment,
                            // which presumably reads the saved image.
                            iSolmeraPicpalEngine.saveImageToFilePath(aFinalData, lMediaDir, new solmeraPicpalEngineCallbacks.OnSaveFileListener() {
                                @Override
                                public void onFileCreated(String aError, String aTempImagePath) {
                                    if (aError != null) {
                                        ((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_IMAGE_SAVE_ERRROR, null);
                                    } else {
                                        Logger.d(TAG, "onFileCreated: image saved at path: " + aTempImagePath);

                                        ((CameraActivity) getActivity()).startCollageFragment();
                                    }
                                }
                            });
                        }
                    }
                });

        }

    };
    /**
     * Profile user's phone number; onActivityCreated removes it from the final users list, so only
     * the other participants fill the avatar slots.
     */
    private String mUserPhoneNumber;
    /**
     * Position of the user in the session, from the "userPosition" argument; together with the
     * list size it selects the overlay layout, and 0 is treated as an error in onActivityCreated.
     */
    private int mUserPosition;
    /**
     * Participant IDs from the "finalUsers" argument. The list still holds the profile user when
     * the layout is chosen, and loses it before the avatars are assigned.
     */
    private ArrayList<String> mFinalUsersList;

    /**
     * Currently running zoom animation of the camera layout.
     */
    Animator iCurrentAnimator;
    /**
     * Listener when picture is taken with the camera.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        // Forwards the bytes to sendImage, which notifies mCameraListener; the file-saving path
        // goes through pictureResult on mCountdownListener instead.
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
                Logger.d(TAG, "Picture callback is called");
                Log.d(TAG, data.toString());
                sendImage(data);

        }
    };

    /**
     * onCreate must have run first so that the intent type and the users list are set. When no
     * layout can be chosen, the user sees a toast, the activity is finished and null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myThis = this;
        // inflateAppropriateLayout assigns mMainView itself; the value passed in as an argument is
        // not read there.
        inflateAppropriateLayout(mMainView, inflater, container);

        if (mMainView == null) {
            Logger.e(TAG, "mMainView is null. Closing activity");
            Toast.makeText(getActivity(), R.string.error_in_camera, Toast.LENGTH_SHORT).show();
            closeActivity();
            return mMainView;

        }

        // These lookups depend on the inflated layout, so views missing from a layout stay null;
        // the avatar helpers check for null before using them.
        mTimeLeftIndicator = (TextView) mMainView.findViewById(R.id.camera_time_left);
        mCameraLayout = (RelativeLayout) mMainView.findViewById(R.id.root_view);
        mOverlayImageView = (ImageView) mMainView.findViewById(R.id.overlay);
        mRootView = (RelativeLayout) mMainView.findViewById(R.id.camera_fragment_root);
        mCancel = (ImageView) mMainView.findViewById(R.id.collage_camera_cancel);
        mFinalMemberImageViewOne = (ImageView) mMainView.findViewById(R.id.camera_overlay_user_one);
        mFinalMemberImageViewTwo = (ImageView) mMainView.findViewById(R.id.camera_overlay_user_two);
        mFinalMemberImageViewThree = (ImageView) mMainView.findViewById(R.id.camera_overlay_user_three);
        mFinalMemberTextViewOne = (TextView) mMainView.findViewById(R.id.camera_overlay_user_one_textview);
        mFinalMemberTextViewTwo = (TextView) mMainView.findViewById(R.id.camera_overlay_user_two_textview);
        mFinalMemberTextViewThree = (TextView) mMainView.findViewById(R.id.camera_overlay_user_three_textview);
        mZoomReferenceView = mMainView.findViewById(R.id.camera_reference_view);

        mSwitchCameraButton = (ImageView) mMainView.findViewById(R.id.switch_camera_button);
        mShutterCameraButton = (ImageView) mMainView.findViewById(R.id.shutter_camera_button);
        iCameraFlash = (ImageView) mMainView.findViewById(R.id.camera_flash);
        iCameraFlash.setOnClickListener(this);


        mCancel.setOnClickListener(this);

        //create tooltips unless this is a friend invitation
        if (mHuddeIntentType != IndividualHuddleEngine.IntentType.IntentFriendInvitation) {
            Logger.d(TAG, "Intent type is friend invitation. Adding tooltips");
            iSolmeraToolTip = new solmeraToolTipsUtils(getActivity(), (View) mMainView.findViewById(R.id.camera_tooltipRelativeLayout));
        }

        // Once the activity reports that the zoom animation has already run, the avatars are
        // hidden at once, because no animation will hide them later.
        if (mIsScaleAnimationShown) {
            hideUserImages();
        }
        return mMainView;
    }


    /**
     * Runs before onCreateView and sets the intent type that decides which layout gets inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHuddeIntentType = ((CameraActivity) getActivity()).mIntentType;
        mIsScaleAnimationShown = ((CameraActivity) getActivity()).iCameraAnimationShown;

        iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(getActivity());
        // Only socket-invited sessions read arguments; for other intents mRemainingTime stays 0
        // and no countdown is started.
        if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentSocketInvited) {
            Logger.d(TAG, "Intent is not of friend invitation. Getting arguments");
            mRemainingTime = getArguments().getInt("remainingTime");
            mUserPosition = getArguments().getInt("userPosition");
            mFinalUsersList = getArguments().getStringArrayList("finalUsers");
            mUserPhoneNumber = ((PicpalApplication) getActivity().getApplicationContext()).getProfileUser().getPhoneNumber();
            // A null list also makes onCreateView inflate nothing, so the camera screen closes
            // instead of showing.
            if (mFinalUsersList == null) {
                Logger.e(TAG, "Couldn't get final users list. null. Closing activity");
                Toast.makeText(getActivity(), R.string.error_in_camera, Toast.LENGTH_SHORT).show();
                closeActivity();
                return;
            }
            Logger.d(TAG, "Final users list size is " + mFinalUsersList.size() + " with userID " + mFinalUsersList.toString());
        }
    }

    /**
     * Skips everything when no view was inflated, so no camera is opened for a screen that is
     * already finishing.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mMainView == null) {
            Logger.e(TAG, "onActivityCreated mMainView is null. Return");
            return;
        }

        if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentSocketInvited) {

            Logger.d(TAG, "onResume > mRemainingTime: " + mRemainingTime);
            // Hiding the keyboard is posted so it runs after this method returns, when the root
            // view has more chance of holding a window token.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HideKeyBoard();
                }
            });
            // -1 means no time limit was given, and startCountDownTimer turns it into 150. Any
            // value below 3, for example 2, ends the session at once with CAMERA_TIME_OVER_ERRROR.
            if (mRemainingTime != -1 && mRemainingTime < 3) {
                Intent lTimeOverIntent = new Intent();
                lTimeOverIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, ((CameraActivity) getActivity()).iReceivedPicpalID);
                lTimeOverIntent.putExtra(CameraActivity.INTENT_TYPE, ((CameraActivity) getActivity()).mIntentType);

                ((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_TIME_OVER_ERRROR, lTimeOverIntent);
                return;
            }
            startCountDownTimer(mRemainingTime);

        }
        // Preview creation is posted to the main looper, so it runs after onResume returns; it
        // uses mRemainingTime as it stands at that moment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                createCameraPreview(mRemainingTime);
            }
        });

    }

    /**
     * Stopping the preview is posted and so runs after this method returns, while the countdown is
     * cancelled right away, so no tick runs after the pause.
     */
    @Override
    public void onPause() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPreview != null) {
                    mPreview.stop();
                    mPreview.stopCountDownTimer();
                }
            }
        });

        // Friend invitations never start a countdown, so only the other intents need this cancel.
        if (mHuddeIntentType != IndividualHuddleEngine.IntentType.IntentFriendInvitation) {
            if (countdownTimer != null) {
                Logger.d(TAG, "countdown timer is not null. Destroying");
                countdownTimer.cancel();
            }
        }
        super.onPause();
    }


    /**
     * Removes and drops the preview so that the next onResume opens a fresh one through
     * createCameraPreview.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mPreview != null) {
            mPreview.stop();
            mCameraLayout.removeView(mPreview);
        }
        mPreview = null;
    }

    /**
     * The camera number is read from the activity, which switchCamera updates, so a resume reopens
     * the camera that was last shown. Any old preview is removed before a new one is added.
     */
    private void createCameraPreview(int remainedTimeInSeconds) {

        byte cameraNumber = ((CameraActivity) getActivity()).mCameraNumber;
        mShutterCameraButton.setVisibility(View.VISIBLE);
        mShutterCameraButton.setOnClickListener(this);
        Logger.d(TAG, "Starting camera fragment with time difference " + remainedTimeInSeconds);
        if (mPreview != null) {
            mCameraLayout.removeView(mPreview);
        }
        instantiateCamera(cameraNumber, remainedTimeInSeconds, true);
        mPreview.setCountdownListener(mCountdownListener);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout
                .LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                .LayoutParams.WRAP_CONTENT);
        // Index 0 puts the preview below the layout's other children, so the buttons and the
        // overlay are drawn on top of it.
        mCameraLayout.addView(mPreview, 0, previewLayoutParams);
        // Front camera (1): flash is hidden, its clicks are dropped and flash is turned off. Any
        // other number shows the flash toggle and restores the stored flash setting.
        if (cameraNumber == 1) {
            Logger.d(TAG, "Front camera is present");
            mIsFrontCameraPresent = true;
            mIsShowingFrontCamera = true;
            mSwitchCameraButton.setVisibility(View.VISIBLE);
            mSwitchCameraButton.setOnClickListener(this);
            iCameraFlash.setVisibility(View.INVISIBLE);
            iCameraFlash.setOnClickListener(null);
            mPreview.disableFlash();

        } else {
            Logger.d(TAG, "Front camera is not present");
            mIsFrontCameraPresent = false;
            mSwitchCameraButton.setVisibility(View.VISIBLE);
            mSwitchCameraButton.setOnClickListener(this);
            iCameraFlash.setVisibility(View.VISIBLE);
            iCameraFlash.setOnClickListener(this);
            checkAndSetFlash();
        }
        // If the new preview holds no Camera object, a dialog is shown that closes the activity.
        checkCameraAvailabilityAndShowDialog();

    }

    /**
     * Anchors the dialog to the bottom of the screen and clears the FLAG_DIM_BEHIND bit with a
     * mask, so the screen behind it is not dimmed.
     */
    private void putDialogAtBottom(Dialog dlg) {
        Window window = dlg.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }

    /**
     * Returns early when no view was inflated. For socket-invited sessions it checks the
     * arguments, then fills the avatars; for every intent it may show the shutter tip once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mMainView == null) {
            Logger.e(TAG, "onActivityCreated mMainView is null. Return");
            return;
        }

        //hide all users profile pic so that it can zoom in
        hideUserImages();


        if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentSocketInvited) {
            Logger.d(TAG, "intent is not if Friend invitation. onActivitycreated()");
            // Position 0 cannot select a valid overlay layout, so it is treated the same as a
            // missing list: a toast is shown and the activity finishes with
            // CAMERA_USERS_LIST_NULL_ERRROR.
            if (mFinalUsersList == null || mUserPosition == 0) {
                Logger.e(TAG, "Couldn't get final users list or user position is 0. User position is " + mUserPosition);
                ((CameraActivity) getActivity()).showCameraOpenFailedToast();
                ((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_USERS_LIST_NULL_ERRROR, null);
                return;
            }

            int finalMembersSize = mFinalUsersList.size();
            Logger.d(TAG, "final users list size is " + finalMembersSize + " and user position iCouldn't get final users list or user position is 0s " + mUserPosition);

            // Removing the profile user leaves only the other participants, who map in order to
            // the three avatar slots; with four members, three remain.
            if (mUserPhoneNumber != null && mFinalUsersList.contains(mUserPhoneNumber)) {
                Logger.d(TAG, "Final members list contain profile userID, Removing");
                mFinalUsersList.remove(mUserPhoneNumber);
            }
            assignUsers();
        }

        //Code to show tips
        SharedPreferences lSharedPreference = getActivity().getSharedPreferences("UserProfile", 0);
        // The flag lives in the "UserProfile" preferences and is written as true before the tip
        // appears, so the tip shows at most once even if this screen closes mid-tip.
        boolean lIsCameraTipsShown = lSharedPreference.getBoolean("CameraTips", false);
        getActivity().getSharedPreferences("HuddleConfig", 0);
        Logger.d(TAG, "lIsCameraTipsShown: " + lIsCameraTipsShown);
        if (!lIsCameraTipsShown) {
            // commit writes synchronously, so the flag is stored before the tip starts.
            lSharedPreference.edit().putBoolean("CameraTips", true).commit();
            // When a tip is done, its view is removed from its parent on the main thread, provided
            // it still has one.
            iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(), (ToolTipRelativeLayout) mMainView.findViewById(R.id.camera_tooltipRelativeLayout)) {
                @Override
                public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
                    Logger.d(TAG, "onTipsShownCompleteForView()++");
                    Logger.d(TAG, "aTipsView not null. Removing target view");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (aTipsView != null && (ViewGroup) aTipsView.getParent() != null) {
                                (((ViewGroup) aTipsView.getParent())).removeView(aTipsView);
                            }
                        }
                    });
                    Logger.d(TAG, "onTipsShownCompleteForView()--");
                }
            };
            solmeraTipsInfo lTipsInfo = new solmeraTipsInfo(getActivity());
            lTipsInfo.setViewToShow(mShutterCameraButton);
            lTipsInfo.setTitle(R.string.camera_tips_shutter_click_title);
            lTipsInfo.setBody(R.string.camera_tips_shutter_click_body);
            // The tip is anchored on the shutter button, with the title and body strings set
            // above.
            iSolmeraTipsTimer.showTipForView(lTipsInfo, 0, 5);
        }
    }

    /**
     * Inflates the overlay chosen for the member count and position and adds it to the given
     * layout; a result of 0 adds nothing.
     */
    private void getUsersOverlay(RelativeLayout aMainView, int aFinalMemebersSize, int userPosition) {
        if (mMainView == null) {
            Logger.e(TAG, "Root view is null. Cannot add overlay");
        } else {

            int resourceID = getUsersOverlay(aFinalMemebersSize, userPosition);
            if (resourceID != 0) {
                Logger.d(TAG, "Got users overlay");
                aMainView.addView(LayoutInflater.from(getActivity()).inflate(resourceID, null));
            }
        }
    }

    /**
     * Maps the member count and the user's position to an overlay layout. Only counts 2, 3 and 4
     * are handled, and any other count returns 0. Positions above the listed ones fall to the last
     * branch; for example, 3 members at position 5 give camera_3_3_user_overlay. For 4 members,
     * position 1 gives camera_4_2 and position 2 gives camera_4_1.
     */
    private int getUsersOverlay(int finalMemebersSize, int userPosition) {
        int overlayResourceID = 0;

        Logger.d(TAG, "Final members size is " + finalMemebersSize + "and users position is " + userPosition);
        switch (finalMemebersSize) {
            case 2:
                Logger.d(TAG, "Number of users are 2");
                if (userPosition == 1) {
                    Logger.d(TAG, "user's position  is 1");
                    overlayResourceID = R.layout.camera_2_1_overlay;
                } else {
                    Logger.d(TAG, "user's position  is 2");
                    overlayResourceID = R.layout.camera_2_2_overlay;
                }
                break;
            case 3:
                Logger.d(TAG, "Number of users are 3");
                if (userPosition == 1) {
                    Logger.d(TAG, "user's position  is 1");
                    overlayResourceID = R.layout.camera_3_1_user_overlay;
                } else if (userPosition == 2) {
                    Logger.d(TAG, "user's position  is 2");
                    overlayResourceID = R.layout.camera_3_2_user_overlay;
                } else {
                    Logger.d(TAG, "user's position  is 3");
                    overlayResourceID = R.layout.camera_3_3_user_overlay;
                }
                break;
            case 4:
                Logger.d(TAG, "Number of users are 4");
                if (userPosition == 1) {
                    Logger.d(TAG, "user's position  is 1");
                    overlayResourceID = R.layout.camera_4_2_user_overlay;
                } else if (userPosition == 2) {
                    Logger.d(TAG, "user's position  is 2");
                    overlayResourceID = R.layout.camera_4_1_user_overlay;
                } else if (userPosition == 3) {
                    Logger.d(TAG, "user's position  is 3");
                    overlayResourceID = R.layout.camera_4_3_user_overlay;
                } else {
                    Logger.d(TAG, "user's position  is 4");
                    overlayResourceID = R.layout.camera_4_4_user_overlay;
                }
                break;
        }

        return overlayResourceID;
    }

    /**
     * Slot i of the list maps to avatar slot i, and entries past the third get no slot. The
     * contact is looked up first in the application's Facebook contacts map, keyed by the list
     * entry, then from mHuddle when it is set; if both lookups find nothing, assignData receives
     * null and skips that slot.
     */
    private void assignUsers() {
        Logger.d(TAG, "mFinalUsersList size is " + mFinalUsersList.size());
        solmeraFacebookContact contactData;
        for (int i = 0; i < mFinalUsersList.size(); i++) {
            String userData = mFinalUsersList.get(i);
            contactData = ((PicpalApplication) getActivity().getApplicationContext()).getFacebookContacts().get(userData);
            if (contactData == null) {
                Logger.w(TAG, "contact is not in database. Extracting from server information");
                if (mHuddle != null) {
                    contactData = mHuddle.getUserData(userData);
                }


            }
            switch (i) {
                case 0:
                    if (mFinalMemberImageViewOne != null & mFinalMemberTextViewOne != null) {
                        Logger.d(TAG, "Assigning to first user");
                        assignData(mFinalMemberImageViewOne, mFinalMemberTextViewOne, contactData);

                    }
                    break;
                case 1:
                    if (mFinalMemberImageViewTwo != null & mFinalMemberTextViewTwo != null) {
                        Logger.d(TAG, "Assigning to second user");
                        assignData(mFinalMemberImageViewTwo, mFinalMemberTextViewTwo, contactData);
                    }
                    break;
                case 2:
                    if (mFinalMemberImageViewThree != null & mFinalMemberTextViewThree != null) {
                        Logger.d(TAG, "Assigning to third user");
                        assignData(mFinalMemberImageViewThree, mFinalMemberTextViewThree, contactData);

                    }
                    break;
            }
        }
    }

    /**
     * A null contact leaves the slot untouched. The name is set whenever it is present; the image
     * is attempted when either ID is present, but assignImage needs both the image ID and the user
     * ID to do anything.
     */
    private void assignData(ImageView aImageView, TextView aTextView, solmeraFacebookContact aUserData) {
        String imageID, userName, userID;
        if (aUserData == null) {
            Logger.e(TAG, "aUserData is null");
            return;
        }

        imageID = aUserData.getUserImageID();
        userName = aUserData.getiDisplayName();
        userID = aUserData.getUserID();
        if (imageID != null || userID != null) {
            Logger.d(TAG, "Assinging image to imageview with ID " + imageID);
            assignImage(userID, imageID, aImageView);
        }
        if (userName != null) {
            Logger.d(TAG, "Assigning name to textview with name" + userName);
            aTextView.setText(userName);
        }
    }

    /**
     * The view is tagged with the image ID so that a download finishing later can tell whether the
     * view still wants that image. A cached file is shown as a 100 by 100 circular thumbnail
     * through Picasso or Glide, following the config; otherwise a default picture is shown while
     * the image downloads.
     */
    private void assignImage(final String aUserID, final String aID, final ImageView userImage) {
        if (aID == null || userImage == null || aUserID == null) {
            return;
        }

        userImage.setTag(aID);
        String lFilePath;
        if (iSolmeraPicpalEngine != null) {
            lFilePath = iSolmeraPicpalEngine.doesProfileImageExist(aID);
            if (lFilePath == null) {
                userImage.setImageResource(R.drawable.default_profile_pic);
                downloadImage(aID, aUserID, userImage);
            } else {
                if (solmeraConfig.getInstance().isPicassoEnabled()) {
                    solmeraImageUtils.displayPicassoCircularThumbnail(getActivity(), lFilePath, 100, 100, userImage);
                } else {
                    solmeraImageUtils.displayGlideCircularThumbnail(getActivity(), lFilePath, 100, 100, userImage);
                }
            }
        }

    }

    /**
     * After a successful download, the file is loaded only if the view's tag still equals the
     * requested image ID. A view that was retagged for another user meanwhile keeps its newer
     * image.
     */
    private void downloadImage(final String aID, String aUserID, final ImageView userImage) {
        if (aID != null && userImage != null && iSolmeraPicpalEngine != null) {
            iSolmeraPicpalEngine.getProfileImagePath(aUserID, aID, new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {

                @Override
                public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
                    if (aError != null) {
                        Logger.d(TAG, "Error download image " + aError);
                    } else {
                        if (aSavedPath != null) {
                            String lTag = (String) userImage.getTag();
                            if (lTag.equals(aID)) {
                                Picasso.with(getActivity())
                                        .load(new File(aSavedPath))
                                        .into(userImage);
                            }
                        } else {
                            Logger.e(TAG, "saved path is null");
                        }
                    }
                }
            });
        }
    }

    public void setCameraFragmentListener(CameraFragmentListener cameraListener) {
        mCameraListener = cameraListener;
    }

    /**
     * Each case matches one view ID registered in onCreateView or createCameraPreview; other IDs
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Cancel logs a Flurry and Adjust event named for the session type (socket-invited or
            // created only), deletes this participant's preview image for the picpal, then
            // finishes with result 0 and no data.
            case R.id.collage_camera_cancel:

                //log the flurry and adjust event of user image canceled at preview
                HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                lParams.put("id", ((CameraActivity) getActivity()).iReceivedPicpalID);

                if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentSocketInvited) {

                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":PictureCancel at preview", lParams, true);
                    JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);

                    Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":PictureCancel at preview"), lEventArray);
                }
                if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentCreated) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":PicpalCancel at", lParams, true);

                    JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                    Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":PicpalCancel at"), lEventArray);
                }

                iSolmeraPicpalEngine.deletePreviewImageOfParticipant(((CameraActivity) getActivity()).iReceivedPicpalID, iSolmeraPicpalEngine.getProfileUser().getmUserID());
                ((CameraActivity) getActivity()).setResultAndFinish(0, null);
                break;
            case R.id.shutter_camera_button:
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Image Capture pressed");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Image Capture pressed"), null);
                Logger.d(TAG, "Shutter button is clicked");
                // Capture is asynchronous; the bytes come back through pictureResult on
                // mCountdownListener.
                mPreview.captureImage();

                break;
            case R.id.switch_camera_button:
                Logger.d(TAG, "Switch camera button clicked");
                Logger.d(TAG, "iIsClickBeingHandled: "+iIsClickBeingHandled);
                // The flag drops repeated taps until the posted switchCamera has run, because
                // switchCamera clears it at its end.
                if (!iIsClickBeingHandled) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Switch camera pressed");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Switch camera pressed"), null);
                    iIsClickBeingHandled = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            switchCamera();
                        }
                    });

                }
                break;
            // The new flash state is stored in the "HuddleConfig" preferences, so checkAndSetFlash
            // restores it on later previews and after switching back to the rear camera.
            case R.id.camera_flash:
                Logger.d(TAG, "Camera flash clicked");
                if (mPreview != null && mPreview.isCameraFlashPresent()) {
                    if (mPreview.isFlashEnabled()) {
                        Logger.d(TAG, "Disabling flash");
                        solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "HuddleConfig");
                        lPreference.setCameraFlashStatus(false);
                        mPreview.disableFlash();
                        iCameraFlash.setImageResource(R.drawable.flash_off_selector);
                    } else {
                        Logger.d(TAG, "Enabling flash");
                        solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "HuddleConfig");
                        lPreference.setCameraFlashStatus(true);
                        mPreview.enableFlash();
                        iCameraFlash.setImageResource(R.drawable.flash_on_selector);

                    }
                }
                break;
        }
    }

    /**
     * Creates a temp file reference for the taken image; no rotation is applied and null is returned.
     *
     * @param takenImage
     */
    private byte[] rotateImage(byte[] takenImage) {
        byte[] rotatedImageData = null;


        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
        // getDir opens or creates the private app directory "tempImage", and a random long in the
        // name keeps file names apart; no bytes are written to the file here.
        File directory = cw.getDir("tempImage", Context.MODE_PRIVATE);
        Random random = new Random();
        File myImageFile = new File(directory, "temp_image" + random.nextLong() + ".jpg");


        return rotatedImageData;
    }

    /**
     * Nothing is needed when the preview is ready; the camera is opened in instantiateCamera.
     */
    @Override
    public void onPreviewReady() {

    }


    /**
     * Layout size changes are handled through onLayoutChange on mCountdownListener instead.
     */
    @Override
    public void onSurfaceLayoutChanged(int[] size) {
    }

    /**
     * Returns the timeout epoch minus the present epoch, both read as strings from the JSON, for
     * example "1000" and "880" give 120. Null input, invalid JSON, a missing key or an unparsable
     * number gives 0; the long difference is cast to int.
     */
    private int getTimeDifference(String receivedJson) {
        if (receivedJson == null) {
            Logger.d(TAG, "Received jsonObject is null");
            return 0;
        }

        int remainedTime = 0;

        JSONObject object = null;

        try {
            object = new JSONObject(receivedJson);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (object == null) {
            Logger.d(TAG, "JSON object is null");
            return 0;
        }
        try {
            String timeoutEpoch = object.getString(HuddleJSONInfo.KEY_EPOCH_TIMEOUT);
            String presentEpoch = object.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH);
            remainedTime = (int) (Long.parseLong(timeoutEpoch) - Long.parseLong(presentEpoch));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Error accured");
        }
        Logger.d(TAG, "time difference is " + remainedTime);
        return remainedTime;
    }

    /**
     * Finishes the host activity without setting a result.
     */
    private void closeActivity() {
        ((CameraActivity) getActivity()).finish();
    }

    /**
     * Inflate appropriate layout based on the intent type that started camera.
     *
     * @param aMainView Main View.
     * @param inflater  Inflater for the view.
     * @param container Container of the view.
     */
    private void inflateAppropriateLayout(View aMainView, LayoutInflater inflater, ViewGroup container) {
        // Socket-invited sessions get an overlay sized by participants; created and preview
        // intents get the start layout; every other intent gets the invite-friend layout.
        if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentSocketInvited) {
            Logger.d(TAG, "Inflating other user layout for camera");
            // The list here still includes the profile user, because onActivityCreated removes it
            // later; for example, 3 members with position 2 inflate camera_3_2_user_overlay.
            mCurrentLayoutID = mFinalUsersList == null ? 0 : getUsersOverlay(mFinalUsersList.size(), mUserPosition);
            if (mCurrentLayoutID == 0) {
                mMainView = null;
            } else {

                mMainView = inflater.inflate(mCurrentLayoutID, container, false);
            }
        } else {
            Logger.d(TAG, "Inflating invite friend layout");
            if (mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentCreated || mHuddeIntentType == IndividualHuddleEngine.IntentType.IntentShowPreview) {
                Logger.d(TAG, "Inflating other user layout for camera");
                mMainView = inflater.inflate(R.layout.start_picpal_camera_layou, container, false);
            } else {
                mMainView = inflater.inflate(R.layout.camera_invite_friend, container, false);
            }
        }
    }

    /**
     * Zoom camera layout from one point to another.
     *
     * @param aViewToZoom View to zoom on.
     */
    private void scaleCameraAnimation(View aViewToZoom) {
        Logger.d(TAG, "scaleCameraAnimation()++");
        // A running zoom is cancelled first; its cancel listener clears iCurrentAnimator before
        // the new set replaces it.
        if (iCurrentAnimator != null) {
            iCurrentAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles are moved into the same coordinate space by subtracting the root's
        // global offset.
        aViewToZoom.getGlobalVisibleRect(startBounds);
        mRootView.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        float startScale;

        // The start bounds are widened along one axis to match the final aspect ratio, so the zoom
        // scales both axes evenly. For a 200x200 start and a 1080x1920 final, the else branch
        // gives startScale of about 0.185, startHeight of about 356, and grows top and bottom by
        // about 78 each.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left = (int) (startBounds.left - deltaWidth);
            startBounds.right = (int) (startBounds.right + deltaWidth);
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top = (int) (startBounds.top - deltaHeight);
            startBounds.bottom = (int) (startBounds.bottom + deltaHeight);
        }

        mRootView.setVisibility(View.VISIBLE);
        // A pivot at the top-left corner makes scaling line up with the X and Y animation, which
        // also moves the top-left corner.
        mRootView.setPivotX(0f);
        mRootView.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();

        set.play(ObjectAnimator.ofFloat(mRootView,
                View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(mRootView,
                        View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(mRootView,
                        View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(mRootView,
                        View.SCALE_Y, startScale, 1f));
        // The four animators run together for 500 ms and slow down toward the end.
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a completed zoom hides the avatars; a cancelled one just clears the
                // reference.
                iCurrentAnimator = null;
                hideUserImages();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                iCurrentAnimator = null;
            }
        });
        set.start();
        // Kept so that a later call can cancel this zoom before starting another.
        iCurrentAnimator = set;
    }

    /**
     * Hide other users images
     */
    private void hideUserImages() {
        // INVISIBLE keeps each slot's space in the layout, so the overlay's arrangement does not
        // shift. A slot is skipped unless both its views exist.
        Logger.d(TAG, "Hiding user images");

        if (mFinalMemberImageViewOne != null && mFinalMemberTextViewOne != null) {
            Logger.d(TAG, "Hiding first other user profile container");
            mFinalMemberImageViewOne.setVisibility(View.INVISIBLE);
            mFinalMemberTextViewOne.setVisibility(View.INVISIBLE);
        }

        if (mFinalMemberImageViewTwo != null && mFinalMemberTextViewTwo != null) {
            Logger.d(TAG, "Hiding second other user profile container");
            mFinalMemberImageViewTwo.setVisibility(View.INVISIBLE);
            mFinalMemberTextViewTwo.setVisibility(View.INVISIBLE);
        }

        if (mFinalMemberImageViewThree != null && mFinalMemberTextViewThree != null) {
            Logger.d(TAG, "Hiding third other user profile container");
            mFinalMemberImageViewThree.setVisibility(View.INVISIBLE);
            mFinalMemberTextViewThree.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start blink animation if the time left is less.
     */
    private void startBlinkAnimation() {
        // The guard starts the blink only once per fragment, even though every tick at 10 seconds
        // or less calls this method.
        if (!iIsBlinkAnimationStarted) {
            TextView timeLeftTextView = (TextView) mMainView.findViewById(R.id.camera_time_left);
            if (timeLeftTextView != null) {
                Logger.d(TAG, "Starting blink animation");
                try {
                    Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);
                    timeLeftTextView.startAnimation(blinkAnimation);
                    iIsBlinkAnimationStarted = true;
                } catch (Exception e) {
                    Logger.e(TAG, "Exception in loadAnimation");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Switch between back and front camera
     */
    private void switchCamera() {
        // The switch happens only when a front camera is reported; either way the click guard is
        // cleared and camera availability is checked. The activity's camera number is updated so a
        // later resume reopens the same camera, and the new preview gets the current
        // mRemainingTime.
        Logger.d(TAG, "switchCamera()++");
        if (solmeraGenericUtils.checkForFrontCamera()) {
            Logger.d(TAG, "Front camera is present");
            RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout
                    .LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                    .LayoutParams.WRAP_CONTENT);

            // Front to back: the flash toggle is shown and the stored flash setting is restored.
            // Back to front: flash is turned off and the toggle is set to GONE.
            if (mIsShowingFrontCamera) {
                Logger.d(TAG, "Switching from front camera to back camera");
                mCameraLayout.removeView(mPreview);
                ((CameraActivity) getActivity()).mCameraNumber = 0;
                instantiateCamera((byte) 0, mRemainingTime, true);
                mPreview.setCountdownListener(mCountdownListener);
                mIsShowingFrontCamera = false;
                mCameraLayout.addView(mPreview, 0, previewLayoutParams);
                iCameraFlash.setVisibility(View.VISIBLE);
                iCameraFlash.setOnClickListener(this);
                checkAndSetFlash();
            } else {
                Logger.d(TAG, "Switching from back camera to front camera");
                mPreview.disableFlash();
                mCameraLayout.removeView(mPreview);
                ((CameraActivity) getActivity()).mCameraNumber = 1;
                instantiateCamera((byte) 1, mRemainingTime, true);
                mIsShowingFrontCamera = true;
                mCameraLayout.addView(mPreview, 0, previewLayoutParams);
                mPreview.setCountdownListener(mCountdownListener);
                iCameraFlash.setVisibility(View.GONE);
            }

        }
        iIsClickBeingHandled = false;
        checkCameraAvailabilityAndShowDialog();
        Logger.d(TAG, "switchCamera()--");
    }

    /**
     * Start the countdown timer that starts when camera opened
     */
    private void startCountDownTimer(int timeDifference) {
        // An earlier timer is cancelled first, so only one countdown ever finishes the activity.
        if (countdownTimer != null) {
            Logger.d(TAG, "Cancelling countdown timer");
            countdownTimer.cancel();
        }

        // -1 means no deadline was given; it becomes 150, a 120-second countdown once the 30 held
        // back is removed.
        if (timeDifference == -1) {
            Logger.d(TAG, "time difference is -1. Not starting timer");
            timeDifference = 150;
        }
        Logger.d(TAG, "Starting count down timer for " + timeDifference + " seconds");
        // On the first start, any value under 40 is raised to 50, so the timer runs at least 20
        // seconds. For example, 35 becomes 50, which gives a 20000 ms countdown. The preview still
        // receives the unclamped mRemainingTime.
        if (countdownTimer == null && timeDifference < 40) {
            timeDifference = 50;
        }
        // The timer runs for the value minus 30 seconds; for example 90 gives 60000 ms.
        int mCountDown = (timeDifference - 30) * 1000;
        countdownTimer = new CountDownTimer(mCountDown, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is cast to int before dividing, so the seconds are rounded
                // down; 9500 ms shows as 9.
                int seconds = ((int) millisUntilFinished / 1000);
                Logger.d(TAG, "onTick of timer called");
                // mRemainingTime is overwritten with the seconds shown by this timer plus the 30
                // it holds back. After a pause, onResume feeds this value back into the < 3 check
                // and into startCountDownTimer, which subtracts the 30 again.
                mRemainingTime = seconds + 30;
                mTimeLeftIndicator.setText("Picpal collage closes in " + seconds + " sec");


                // From 10 seconds down, the label is shown and blinks. From 3 seconds down, the
                // switch and flash buttons are set to GONE.
                if (seconds <= 10) {
                    Logger.d(TAG, "Time left is less than 10 and indicator is invisible");
                    mTimeLeftIndicator.setVisibility(View.VISIBLE);
                    startBlinkAnimation();
                    if (seconds <= 3) {
                        if (mSwitchCameraButton != null) {

                            mSwitchCameraButton.setVisibility(View.GONE);
                        }

                        if (iCameraFlash != null) {
                            iCameraFlash.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mTimeLeftIndicator.setVisibility(View.INVISIBLE);
                }
            }

            // Logs a timer-expiry event, then ends with CAMERA_TIME_OVER_ERRROR carrying the
            // picpal ID and intent type.
            @Override
            public void onFinish() {

                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal closed due to timer expiry");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal closed due to timer expiry"), null);
                Logger.d(TAG, "onFinish() of timer is called");
                Intent lTimeOverIntent = new Intent();
                lTimeOverIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, ((CameraActivity) getActivity()).iReceivedPicpalID);
                lTimeOverIntent.putExtra(CameraActivity.INTENT_TYPE, ((CameraActivity) getActivity()).mIntentType);
                ((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_TIME_OVER_ERRROR, lTimeOverIntent);
            }
        }.start();
    }

    /**
     * Null data is only logged. Otherwise the listener, when set, receives the final users list,
     * not the image bytes.
     */
    private void sendImage(final byte[] data) {

        if (data == null) {
            Logger.e(TAG, "Image data is null. Returning");
        } else {

            if (mCameraListener != null) {
                Logger.d(TAG, "Got picture. Going to collage fragment");
                if (mCameraListener != null)
                    mCameraListener.onImagesent(mFinalUsersList);
            }
        }
    }


    /**
     * Clears drawable callbacks and bitmaps under the overlay_main view, then asks the VM for a
     * garbage collection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMainView != null) {
            unbindDrawables(mMainView.findViewById(R.id.overlay_main));
        }
        System.gc();

    }

    /**
     * Tears down the session in mHuddle. It leaves the huddle, drops it from the engine's map,
     * deletes its media item, temp file, collage file if one exists and notification, broadcasts
     * the removal, cleans the engine and finishes the activity. mHuddle must be set before this is
     * called.
     */
    private void dismissPicpal() {
        mHuddle.leaveHuddle();
        iSolmeraPicpalEngine.removeHuddleFromMap(mHuddle.mCreatedHuddleUUID);
        solmeraPicpal.deleteMediaItem(mHuddle.mCreatedHuddleUUID);
        iSolmeraPicpalEngine.deleteTempFile(mHuddle.mCreatedHuddleUUID);

        String lPicpalCollageFile = iSolmeraPicpalEngine.doesPicpalFileExist(mHuddle.mCreatedHuddleUUID);

        if (lPicpalCollageFile != null) {
            iSolmeraPicpalEngine.deleteMediaFromFile(mHuddle.mCreatedHuddleUUID);
        }
        solmeraNotify.deleteNotification(mHuddle.mCreatedHuddleUUID);
        solmeraBroadcastUtils.broadcastRemoveShare(getActivity(), mHuddle.mCreatedHuddleUUID);
        mHuddle.cleanUpIndividualHuddleEngine();
        getActivity().finish();

    }

    /**
     * Keeps the soft keyboard hidden for this window and hides any open one through the root's
     * window token. When the token is null nothing is hidden, and exceptions are swallowed.
     */
    private void HideKeyBoard() {
        Logger.d(TAG, "HideKeyBoard called");
        try {


            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            InputMethodManager lManager = (InputMethodManager) (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder lBinder = mRootView.getWindowToken();
            if (lManager != null && lBinder != null) {
                Logger.d(TAG, "lManager is not ");
                lManager.hideSoftInputFromWindow(lBinder, 0);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in hidekeyboard()");
        }
    }

    /**
     * Replaces mPreview with a new preview for the given camera, opens it, sets autofocus and
     * loads the supported sizes. Flash is switched off when present, and callers then restore or
     * disable it. The caller must remove the old preview from the layout.
     */
    private void instantiateCamera(byte aCameraNumber, int aRemainingTimeInSeconds, boolean aShouldReleaseCamera) {
        Logger.d(TAG, "instantiateCamera()++");
        Logger.d(TAG, "aCameraNumber: " + aCameraNumber + " aRemainingTimeInSeconds: " + aRemainingTimeInSeconds + " aShouldReleaseCamera: " + aShouldReleaseCamera);

        mPreview = new ResizableCameraPreview(getActivity(), aCameraNumber, aRemainingTimeInSeconds, true, 0);
        mPreview.openCamera();
        mPreview.setAutofocus();
        mPreview.extractSupportedPreviewAndCameraSizesList();
        if (mPreview.isFlashPresent()) {
            mPreview.turnOffFlash();
        }
    }

    /**
     * Recursively clears background callbacks and image bitmaps. Child views are removed
     * afterwards, except from an AdapterView, whose removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                unbindDrawables(viewGroup.getChildAt(i));
            if (!(view instanceof AdapterView))
                viewGroup.removeAllViews();
        }


    }

    /**
     * Applies the stored "HuddleConfig" flash preference to the preview and the toggle icon;
     * without a preview, neither the preview nor the icon changes.
     */
    private void checkAndSetFlash() {
        solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "HuddleConfig");
        boolean lIsFlashEnabled = lPreference.isCameraFlashEnabled();
        if (mPreview != null) {
            if (lIsFlashEnabled) {
                mPreview.enableFlash();
                iCameraFlash.setImageResource(R.drawable.flash_on_selector);
            } else {
                mPreview.disableFlash();
                iCameraFlash.setImageResource(R.drawable.flash_off_selector);
            }
        }
    }

    /**
     * A preview without a Camera object means the camera could not be opened. The dialog is posted
     * to the main thread, and its only button finishes with result 0, carrying the picpal ID and
     * intent type.
     */
    private void checkCameraAvailabilityAndShowDialog() {
        Logger.d(TAG, "checkCameraAvailabilityAndShowDialog()++");

        if (mPreview == null) {
            Logger.e(TAG, "checkCameraAvailabilityAndShowDialog: mPreview is null. Return");
            return;
        }
        Camera lCameraInstance = mPreview.getCamera();
        if (lCameraInstance != null) {
            Logger.w(TAG, "checkCameraAvailabilityAndShowDialog: lCmaeraInstance is not null. Not showing dialog");
            return;
        }
        //show dialog that the camera could not be opened
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
                lDialog.showDialogWithoutTitleAndOneOption(getActivity(), getString(R.string.failed_to_open_camera), getString(R.string.ok), false, new solmeraDialogUtils.OnDialogButtonsWithOneOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        Logger.d(TAG, "checkCameraAvailabilityAndShowDialog: Yes button clicked");
                        Intent lTimeOverIntent = new Intent();
                        lTimeOverIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, ((CameraActivity) getActivity()).iReceivedPicpalID);
                        lTimeOverIntent.putExtra(CameraActivity.INTENT_TYPE, ((CameraActivity) getActivity()).mIntentType);
                        ((CameraActivity) getActivity()).setResultAndFinish(0, lTimeOverIntent);
                    }
                });
            }
        });
        Logger.d(TAG, "checkCameraAvailabilityAndShowDialog()--");
    }
}
