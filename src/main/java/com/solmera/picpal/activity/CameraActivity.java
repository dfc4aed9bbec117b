/*
 * Hosts a full-screen flow that swaps a CameraFragment or a CollageFragment into
 * R.id.fragment_container, choosing the path in onCreate from the IntentType extra. Socket
 * invitations first turn the member JSON extra into an ordered map and a list of user IDs, and
 * then pass the member list, the user's 1-based position and the remaining time to the camera. The
 * preview path loads the image file into iSelfieByteData and the caption text before showing the
 * collage. retakeThePicture goes back to the camera, and editPreviewedImage opens the external
 * editor with request code 1; onActivityResult then reloads iSelfieByteData and shows the collage
 * again. Every launch failure shows a toast and ends through setResultAndFinish with an error code
 * from Constants.
 */
package com.solmera.picpal.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.AviaryIntent.Builder;
import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory.Tools;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.fragment.CameraFragment;
import com.solmera.picpal.fragment.CollageFragment;
import com.solmera.picpal.fragment.HuddleWaitingFragment;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine.HuddleType;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine.IntentType;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends FragmentActivity implements
        View.OnClickListener {

    private static String TAG = "CameraActivity";

    /**
     * Intent extra keys shared with whoever builds the launching Intent. They are public,
     * non-final statics, so both sides must keep the same values for the extras to be found.
     */
    public static String SELFIE_IMAGE_PATH = "SelfieImagePath";
    public static String INTENT_TYPE = "IntentType";
    public static String SELFIE_TEXT_INFO = "TextInfo";
    public static String SELFIE_PREVIEW_TEXT_INFO = "PreviewTextInfo";
    public static String SELFIE_RETAKE_COUNT = "RetakeCount";
    public static String SELFIE_PICPAL_ID = "PicpalID";
    public static String USERS_LIST_JSON = "lUsersListJSONString";
    public static String PICPAL_SUBJECT = "PicpalSubject";

    /**
     * Set first in onCreate. Used as the Context for temp file paths and to prefix analytics
     * events with the simple class name, e.g. "CameraActivity:started".
     */
    CameraActivity myThis;

    /**
     * Each start method replaces these references with a new fragment. The old fragment leaves the
     * container through the replace transaction, not through the null assignment.
     */
    CollageFragment mCollageFragment;
    CameraFragment mCameraFragment;
    HuddleWaitingFragment mHuddleInfoFragment;

    /**
     * Filled from the SELFIE_PICPAL_ID extra, or from KEY_HUDDLE_ID on the GCM path. onBackPressed
     * sends it to analytics and uses it to delete this user's preview image.
     */
    public String iReceivedPicpalID;
    /**
     * Read by onInvitationImageEditorDone when the editor reports a change (output path) or no
     * change (input path). This class only reads them, so they must hold real file paths before
     * the editor result arrives.
     */
    public String iEditImageInputFilePath;
    public String iEditImageOutputFilePath;

    /**
     * Caption for the collage screen, set by extractTextFromJSON. It stays null when the text
     * extra is missing or cannot be parsed.
     */
    public String iCollageScreenText;

    /**
     * Read from the "type" extra. startCameraFragment overwrites it with HuddleTypeMemories for
     * socket invitations.
     */
    public IndividualHuddleEngine.HuddleType iIsMemoryOrCandidType;

    /**
     * Read from the "RemainingTimeToClose" extra, or -1 when that extra is absent. Socket
     * invitations forward it to the camera as "remainingTime".
     */
    public int iRemaningTime;

    /*
     * Other members
     */
    private solmeraPicpalEngine iSolmeraPicpalEngine;
    /**
     * Set to true only on the preview path, just before the collage is shown without going through
     * the camera first.
     */
    public boolean iCameraAnimationShown = false;

    /**
     * Raw member JSON from the USERS_LIST_JSON extra. It is kept after getUsersHashMapFromIntent
     * parses it.
     */
    public String iUsersJSONString;

    /**
     * List containing the users of this multicandid
     */
    public ArrayList<String> iPicpalMembersUsersIDsList;

    /**
     * Keyed by user ID. Its iteration order defines the order of iPicpalMembersUsersIDsList and
     * therefore the positions returned by getUserPosition.
     */
    public LinkedHashMap<String, solmeraFacebookContact> iPicpalMembersHashMap;

    public String iPicpalSubject;
    /**
     * Waiting layout in the activity's own layout. It is hidden whenever the camera fragment
     * starts.
     */
    LinearLayout joinWaitingLayout;

    /**
     * Selects the onCreate branch, the back-press analytics event and the file target after an
     * edit. It is null when the launching Intent has no INTENT_TYPE extra.
     */
    public IndividualHuddleEngine.IntentType mIntentType;

    /**
     * Maximum number of members in this multicandid
     */
    public byte iPicpalMembersSize = 0;

    /**
     * Camera number to be used in this huddle
     */
    public byte mCameraNumber = 0;

    /**
     * Time count for camera preview capture
     */
    public int iPhotoClickPeriod = -1;

    /**
     * Number of times the picture was retaken
     */
    public int iRetakeCount = -1;

    /**
     * byte array to store the camera bytes
     */
    public byte[] iSelfieByteData = null;

    public int iEditTextTopMargin = 0;

    // This member holds the image post its captured
    public byte[] mCapturedImage;

    /**
     * Order matters here. The editor service is started and the saved camera is read before
     * super.onCreate. The layout is set before the switch, because startCameraFragment needs
     * joinWaitingLayout. finish() does not leave onCreate, so every error path relies on if/else
     * nesting to skip the rest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myThis = this;
        // Starts the editor SDK's initialisation service as a started service, so it runs before
        // any editor is launched from this screen.
        Intent intent = AviaryIntent.createCdsInitIntent(getBaseContext());
        startService(intent);

        // The saved camera position is narrowed to a byte, which keeps only its low 8 bits.
        mCameraNumber = (byte) solmeraGenericUtils
                .getSavedCameraPosition(this);

        super.onCreate(savedInstanceState);

        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                + ":started");

        setContentView(R.layout.activity_camera);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        joinWaitingLayout = (LinearLayout) findViewById(R.id.join_huddl_waiting);

        iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);
        // A missing serializable extra yields null for the huddle and intent types. A missing time
        // extra yields -1.
        iIsMemoryOrCandidType = getHuddleType();
        iRemaningTime = getRemainingTimeToCloseCameraFromIntent();
        mIntentType = getIntentType();

        // Without an intent type no branch can be chosen. The activity finishes with
        // CAMERA_LAUNCH_ERRROR and no fragment is ever added.
        if (mIntentType == null) {
            Logger.e(TAG, "Either mIntentType is null");
            showCameraOpenFailedToast();
            setResultAndFinish(Constants.CAMERA_LAUNCH_ERRROR,
                    null);
        } else {
            iReceivedPicpalID = getPicpalID();
            // The retake count is looked up by the ID taken from the SELFIE_PICPAL_ID extra,
            // before the switch. On the GCM path the ID is replaced later by the bundle value.
            iRetakeCount = solmeraPicpal.getRetakeCount(iReceivedPicpalID);

            Logger.d(TAG, "mIntentType: " + mIntentType
                    + " iReceivedPicpalID: " + iReceivedPicpalID);

            switch (mIntentType) {
                case IntentSocketInvited:
                    Logger.d(TAG, "Huddle is created");
                    iPicpalSubject = getPicpalSubject();
                    // A socket invitation needs a non-empty ID. Otherwise it finishes with
                    // CAMERA_PICPAL_ID_ERRROR before the member extra is read.
                    if (iReceivedPicpalID == null
                            || iReceivedPicpalID.isEmpty()) {
                        Logger.e(TAG, "mReceived is either null or emtpry");
                        showCameraOpenFailedToast();
                        setResultAndFinish(Constants.CAMERA_PICPAL_ID_ERRROR, null);
                    } else {
                        Logger.d(TAG, "oncreate: iReceivedPicpalID: "
                                + iReceivedPicpalID);

                        // Null here means the member extra was missing or empty, and the
                        // invitation cannot go on. The map may also be empty after parsing.
                        iPicpalMembersHashMap = getUsersHashMapFromIntent();
                        if (iPicpalMembersHashMap == null
                                || iPicpalMembersHashMap.isEmpty()) {
                            Logger
                                    .e(TAG,
                                            "iPicpalMembersHashMap is either null or empty. Cannot proceed");
                            showCameraOpenFailedToast();
                            setResultAndFinish(
                                    Constants.CAMERA_LAUNCH_ERRROR, null);
                        } else {
                            // The list copies the map keys in map order. For example, members A, B
                            // and C give the list [A, B, C] and a size of 3.
                            iPicpalMembersUsersIDsList = new ArrayList<String>();
                            iPicpalMembersUsersIDsList.addAll(iPicpalMembersHashMap
                                    .keySet());
                            Logger.d(TAG,
                                    "iPicpalMembersUsersIDsList: "
                                            + iPicpalMembersUsersIDsList);
                            // The cast to byte keeps the low 8 bits, so a list of 200 members
                            // would store -56.
                            iPicpalMembersSize = (byte) iPicpalMembersUsersIDsList
                                    .size();

                            if (iPicpalMembersUsersIDsList == null
                                    || iPicpalMembersUsersIDsList.isEmpty()) {
                                Logger
                                        .e(TAG,
                                                "Failed to load data from start huddle");
                                showCameraOpenFailedToast();
                                setResultAndFinish(
                                        Constants.CAMERA_LAUNCH_ERRROR,
                                        null);
                            } else {
                                Logger
                                        .d(TAG,
                                                "IntentCreated: iPicpalMembersUsersIDsList: "
                                                        + iPicpalMembersUsersIDsList
                                                                .toString());
                                // This must follow the list setup, because startCameraFragment
                                // reads iPicpalMembersUsersIDsList for socket invitations.
                                startCameraFragment();
                            }
                        }
                    }

                    break;
                // The GCM path fills only the ID and the member count from the extras bundle. No
                // fragment is started in this branch.
                case IntentGCMInvited:
                    Logger.d(TAG, "Huddle is invited from GCM");
                    Bundle intentBundle = getIntent().getExtras();
                    parseBundle(intentBundle);
                    break;
                // IntentCreated falls through to IntentFriendInvitation. Both open the camera with
                // no arguments bundle.
                case IntentCreated:

                case IntentFriendInvitation:
                    startCameraFragment();
                    break;
                // The preview path needs both an image path and a picpal ID. Each missing value
                // ends the activity with its own error code.
                case IntentShowPreview:
                    iCameraAnimationShown = true;
                    String lPreviewPath = getIntent().getStringExtra(
                            SELFIE_IMAGE_PATH);
                    if (lPreviewPath == null || lPreviewPath.isEmpty()) {
                        showCameraOpenFailedToast();
                        setResultAndFinish(
                                Constants.CAMERA_IMAGE_PATH_NULL_ERRROR,
                                null);
                    } else {
                        iReceivedPicpalID = getIntent().getStringExtra(
                                SELFIE_PICPAL_ID);
                        if (iReceivedPicpalID == null
                                || iReceivedPicpalID.isEmpty()) {
                            Logger.e(TAG, "mReceived is either null or emtpry");
                            showCameraOpenFailedToast();
                            setResultAndFinish(Constants.CAMERA_PICPAL_ID_ERRROR, null);
                        } else {
                            // The whole image file is read into memory as iSelfieByteData, which
                            // the collage screen is then started with.
                            try {
                                iSelfieByteData = solmeraFileUtils
                                        .getFileBytes(new File(lPreviewPath));
                            } catch (IOException e) {
                                showCameraOpenFailedToast();
                                setResultAndFinish(
                                        Constants.CAMERA_FINAL_DATA_RESULT_ERRROR,
                                        null);
                                // break leaves the switch from inside the catch, so text
                                // extraction and the collage are skipped after a read failure.
                                break;
                            }

                            // The caption must be extracted before the collage fragment is
                            // created, so that iCollageScreenText is already set.
                            extractTextFromJSON(getIntent().getStringExtra(
                                    SELFIE_TEXT_INFO));
                            startCollageFragment();
                        }
                    }
                    break;
                // Any other IntentType leaves the activity showing its layout with no fragment in
                // the container.
                default:
                    break;
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "on resume is called");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.d(TAG, "on pause is called");
    }

    /*
     * Camera Fragment operations starts here
     */

    public void startCameraFragment() {
        // Builds a new CameraFragment every time it is called, from onCreate or from
        // retakeThePicture. Only socket invitations receive an arguments bundle.
        Logger.d(TAG, "startCameraFragment()++");
        if (joinWaitingLayout.getVisibility() == View.VISIBLE) {
            joinWaitingLayout.setVisibility(View.GONE);
        }
        // Dropping the reference does not detach the old fragment. The replace transaction below
        // takes it out of the container.
        if (mCameraFragment != null) {
            Logger.d(TAG, "Camera fragment is not null. Removing");
            mCameraFragment = null;
        }
        mCameraFragment = new CameraFragment();

        // For socket invitations the huddle type is forced to memories. The fragment gets the
        // member list, this user's 1-based position and the remaining seconds under the keys
        // "finalUsers", "userPosition" and "remainingTime".
        if (mIntentType == IntentType.IntentSocketInvited) {
            iIsMemoryOrCandidType = HuddleType.HuddleTypeMemories;

            Logger.d(TAG,
                    "iPicpalMembersUsersIDsList: "
                            + iPicpalMembersUsersIDsList.toString());
            int lUserPosition = getUserPosition();

            // A user who is not in the member list cannot be placed. The activity finishes before
            // any transaction runs, and the return skips the commit below.
            if (lUserPosition == -1) {
                Logger.e(TAG, "lUserPosition is -1. Cannot proceed.");
                showCameraOpenFailedToast();
                setResultAndFinish(Constants.CAMERA_LAUNCH_ERRROR,
                        null);
                return;
            } else {
                Logger.d(TAG, "UserPosition :" + lUserPosition);
                Bundle infoBundle = new Bundle();

                // A new list is built, so the Bundle holds a separate list object from
                // iPicpalMembersUsersIDsList.
                ArrayList<String> lFinalUserIDsList = new ArrayList<String>();
                lFinalUserIDsList.addAll(iPicpalMembersUsersIDsList);
                infoBundle.putStringArrayList("finalUsers", lFinalUserIDsList);

                infoBundle.putInt("userPosition", lUserPosition);
                infoBundle.putInt("remainingTime", iRemaningTime);

                mCameraFragment.setArguments(infoBundle);
            }

        }

        // Replace Camera fragment
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Logger.d(TAG, "Starting camera fragment");
        // replace removes whatever fragment is in the container. addToBackStack records the swap
        // on the framework fragment manager's back stack.
        transaction.replace(R.id.fragment_container, mCameraFragment);
        transaction.addToBackStack(null);
        // commit() throws IllegalStateException if it runs after the activity state has been
        // saved. The collage start below uses commitAllowingStateLoss, which does not throw in
        // that case.
        transaction.commit();
        Logger.d(TAG, "startCameraFragment()--");
    }

    /*
     * Collage Fragment operations starts here
     */
    public void startCollageFragment() {
        // Builds a fresh CollageFragment with an empty arguments bundle. The image and caption
        // come from this activity's public fields.
        if (mCollageFragment != null) {
            Logger.d(TAG, "Collage fragment is not null. Removing");
            mCollageFragment = null;
        }
        Logger.d(TAG,
                "Assinging new COllage fragment to mCollageFragment reference");
        mCollageFragment = new CollageFragment();
        Bundle infoBundle = new Bundle();
        mCollageFragment.setArguments(infoBundle);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, mCollageFragment);
        transaction.addToBackStack(null);
        // This may run from the Runnable posted after the editor returns, where the state may
        // already be saved. The state-loss commit tolerates that.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Each call adds one to iRetakeCount and logs the retake to both analytics helpers. It then
     * reopens the camera through startCameraFragment.
     */
    public void retakeThePicture() {
        // Check if collage fragment is in memory and remove it from memory
        if (mCollageFragment != null) {
            Logger.d(TAG, "Collage fragment is not null. Removing for retake");
            mCollageFragment = null;
        }
        iRetakeCount++;
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                + ":Retake started");
        solmeraAdjustUtils
                .addEvent(
                        solmeraAdjustUtils
                                .getEventToken(":Retake started"),
                        null);
        startCameraFragment();
    }

    // -----------------------------------------------------------------------------------------------------

    public void editPreviewedImage(Uri aInputFileUri, Uri aOutputFileUri) {
        // Clears the collage reference and hands both URIs to the editor. The result comes back
        // through onActivityResult with request code 1.
        Logger.d(TAG, "editPreviewedImage()++");
        // Check if collage fragment is in memory and remove it from memory
        if (mCollageFragment != null) {
            Logger.d(TAG, "Collage fragment is not null. Removing for retake");
            mCollageFragment = null;
        }

        launchTheImageEditor(aInputFileUri, aOutputFileUri);

        Logger.d(TAG, "editPreviewedImage()--");
    }

    // ***************************************************UTILITY
    // MEHTODs************************************************************************************************************//
    private LinkedHashMap<String, solmeraFacebookContact> getUsersHashMapFromIntent() {
        // Returns null when the USERS_LIST_JSON extra is absent or empty. Otherwise it returns the
        // ordered map built by getOrderedInvitedMembersContactData. Either way the raw string is
        // stored in iUsersJSONString as a side effect.
        Logger.d(TAG, "getUsersListFromIntent()++");
        iUsersJSONString = getIntent().getStringExtra(USERS_LIST_JSON);
        LinkedHashMap<String, solmeraFacebookContact> lUsersList = null;

        if (iUsersJSONString == null || iUsersJSONString.isEmpty()) {
            Logger.d(TAG, "lUsersListString is either null or empty. Return");
        } else {
            Logger.d(TAG, "getUsersListFromIntent: lUsersListJSONString: "
                    + iUsersJSONString);
            lUsersList = solmeraHuddleUtils.getOrderedInvitedMembersContactData(
                    iUsersJSONString);
        }
        Logger.d(TAG, "getUsersListFromIntent()--");
        return lUsersList;
    }

    /**
     * The extra is cast to IntentType. A value of another serializable type would throw
     * ClassCastException here.
     */
    private IntentType getIntentType() {
        Logger.d(TAG, "Getting Intent type");
        IntentType lIntentTYpe = (IntentType) getIntent().getSerializableExtra(
                INTENT_TYPE);
        Logger.d(TAG, "Intent type is " + lIntentTYpe);
        return lIntentTYpe;
    }

    private int getRemainingTimeToCloseCameraFromIntent() {
        return getIntent().getIntExtra(
                "RemainingTimeToClose", -1);
    }

    private HuddleType getHuddleType() {
        Logger.d(TAG, "getHuddleType()++");
        HuddleType lTYpe = (HuddleType) getIntent().getSerializableExtra(
                "type");
        Logger.d(TAG, "getHuddleType()--");
        return lTYpe;
    }

    @SuppressWarnings("unused")
    private String getPayload() {
        return getIntent().getStringExtra(
                "payload");
    }

    // END--UTILITY METHODS

    @Override
    protected void onDestroy() {
        // Marks the static PicpalApplication.mIsHuddleRunning flag false and ends the analytics
        // session. It then strips drawables from the view tree, drops the image bytes and huddle
        // data, and asks for a garbage collection.
        super.onDestroy();

        final PicpalApplication myAppContext = (PicpalApplication) this
                .getApplicationContext();
        PicpalApplication.mIsHuddleRunning = false;

        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                + ":ended");
        solmeraFlurryUtils.endSession(this);

        // Starts from R.id.root_view, so the layout set in onCreate must contain that ID, or the
        // recursion gets a null view.
        unbindDrawables(findViewById(R.id.root_view));

        iSelfieByteData = null;

        iCollageScreenText = null;
        iPicpalMembersHashMap = null;
        iPicpalMembersUsersIDsList = null;
        iReceivedPicpalID = null;
        iPicpalSubject = null;
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        byte aFragmentNumber = savedInstanceState
                .getByte("FragmentNumber");
    }

    /**
     * finish() without setResult, so the caller receives the default RESULT_CANCELED.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * A null bundle or a missing member count closes the activity. The member count arrives as a
     * string and is stored one higher than sent.
     */
    private void parseBundle(Bundle bundle) {
        if (bundle == null) {
            Logger.d(TAG, "GCM invitation bundle is null. Closing");
            closeActivity();
        } else {
            iReceivedPicpalID = bundle.getString(HuddleJSONInfo.KEY_HUDDLE_ID);
            String huddleMemberSize = bundle
                    .getString(HuddleJSONInfo.KEY_GCM_MEMBERS);
            if (huddleMemberSize != null) {
                Logger.d(TAG, "Members size from GCM invitation is "
                        + huddleMemberSize);
                try {
                    // parseByte accepts only -128 to 127; for example "3" becomes 3 and then 4
                    // after the increment. Text outside that range, or text that is not a number,
                    // throws NumberFormatException and closes the activity.
                    iPicpalMembersSize = Byte.parseByte(huddleMemberSize);
                    iPicpalMembersSize++;

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Logger.e(TAG, "Error occured while getting byte");
                    closeActivity();
                }
            } else {
                closeActivity();
            }

        }
    }

    /**
     * Logs a cancel event that depends on the intent type, with the picpal id as a parameter. It
     * then deletes this user's preview image for the picpal before the default Back handling runs.
     */
    @Override
    public void onBackPressed() {
        HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
        lParams.put("id", iReceivedPicpalID);
        if (mIntentType == IntentType.IntentSocketInvited) {

            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                    + ":PictureCancel at preview",
                    lParams, true);
            JSONArray lEventArray = solmeraGenericUtils
                    .generateJSONArrayFromHashmap(lParams);
            Logger.d(TAG, "lEventArray: " + lEventArray.toString());
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":PictureCancel at preview"),
                            lEventArray);

        }

        if (mIntentType == IntentType.IntentCreated) {

            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                    + ":PicpalCancel at", lParams, true);
            JSONArray lEventArray = solmeraGenericUtils
                    .generateJSONArrayFromHashmap(lParams);
            Logger.d(TAG, "lEventArray: " + lEventArray.toString());
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":PicpalCancel at"),
                            lEventArray);

        }

        // Runs for every intent type and needs a non-null profile user from the engine.
        iSolmeraPicpalEngine.deletePreviewImageOfParticipant(iReceivedPicpalID,
                iSolmeraPicpalEngine.getProfileUser().getmUserID());

        super.onBackPressed();
    }

    /**
     * The home screen is started before this activity finishes, so the user lands there instead of
     * on the previous screen.
     */
    public void startHomescreenActivity() {
        Intent homescreenIntent = new Intent(this, HomeScreenActivity.class);
        startActivity(homescreenIntent);
        finish();
    }

    private String getPicpalID() {
        return getIntent().getStringExtra(SELFIE_PICPAL_ID);
    }

    private String getPicpalSubject() {
        return getIntent().getStringExtra(PICPAL_SUBJECT);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * Builds the editor Intent with 13 tools. The preview size is 8 * 1024 * 1024 = 8388608, and
     * the output is JPEG at quality 100 at the Mp30 size. It starts with request code 1, which
     * onActivityResult matches.
     */
    void launchTheImageEditor(Uri aInputFileUri, Uri aOutputFileUri) {

        Tools[] lToolsOption = { Tools.CROP, Tools.EFFECTS, Tools.SHARPNESS,
                Tools.REDEYE, Tools.WHITEN, Tools.DRAW, Tools.BLEMISH,
                Tools.ORIENTATION, Tools.FOCUS, Tools.BLUR, Tools.VIGNETTE,
                Tools.LIGHTING, Tools.COLOR };

        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                + ":ImageEditing started");
        solmeraAdjustUtils
                .addEvent(
                        solmeraAdjustUtils
                                .getEventToken(":ImageEditing started"),
                        null);
        Intent newIntent = new Builder(this).setData(aInputFileUri)
                .withOutput(aOutputFileUri).withToolList(lToolsOption)
                .withPreviewSize(8 * 1024 * 1024).withOutputQuality(100)
                .withOutputFormat(CompressFormat.JPEG)
                .withOutputSize(MegaPixels.Mp30).build();
        startActivityForResult(newIntent, 1);
    }

    /**
     * Logs the edit outcome to both analytics helpers and counts a changed image as one more
     * retake. It does not touch iSelfieByteData or the fragments.
     */
    void onImageEditorDone(Uri aResultImageUri, boolean aChanged) {
        Logger.d(TAG, "onImageEditorDone()++");
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                + ":ImageEditing finished" + " with change "
                + aChanged);
        if (aChanged) {
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":ImageEditing finished"
                                            + " with change yes"), null);
        } else {
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":ImageEditing finished"
                                            + " with change no"), null);
        }

        Logger.d(TAG, "aChanged: " + aChanged);

        if (aChanged) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                    + ":ImageEditing image changed");
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":ImageEditing image changed"),
                            null);
            Logger.d(TAG, "Copying output file to temp");

            iRetakeCount++;

        } else {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                    + ":ImageEditing image not changed");
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":ImageEditing image not changed"),
                            null);

            Logger.d(TAG, "Copying input file to temp");

        }
        Logger.d(TAG, "calling handleImageEdit()");
    }

    /**
     * Loads iSelfieByteData from the output file when the image changed, or from the input file
     * when it did not. A changed image is also copied to an invitation path for friend
     * invitations, and to a temp file otherwise. On a read or copy failure it finishes with
     * EDIT_IMAGE_NOT_FOUNT_ERRROR and returns before the collage is started.
     */
    void onInvitationImageEditorDone(Uri aResultImageUri, boolean aChanged) {
        Logger.d(TAG, "onInvitationImageEditorDone()++");
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                + ":onInvitationImageEditorDone finished"
                + " with change " + aChanged);
        if (aChanged) {
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":onInvitationImageEditorDone finished"
                                            + " with change yes"), null);
        } else {
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":onInvitationImageEditorDone finished"
                                            + " with change no"), null);
        }

        Logger.d(TAG, "aChanged: " + aChanged);

        if (aChanged) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                    + ":ImageEditing image changed");
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":ImageEditing image changed"),
                            null);
            Logger.d(TAG, "Copying output file to temp");

            try {
                File lSourceFile = new File(iEditImageOutputFilePath);
                iSelfieByteData = solmeraFileUtils.getFileBytes(lSourceFile);

                String lFilePath = iEditImageOutputFilePath;
                if (mIntentType == IntentType.IntentFriendInvitation) {
                    Logger
                            .d(TAG,
                                    "intent type is friend invitation. assigning invitation path ");
                    lFilePath = iSolmeraPicpalEngine
                            .generateInvitationFilePath();
                } else {
                    Logger
                            .d(TAG,
                                    "intent type is friend invitation. assigning temp path ");
                    lFilePath = solmeraFileUtils
                            .generatePicpalSelfTempFile(myThis);
                }
                // copyCollageImage writes the edited output to the path chosen above. The source
                // file stays where it is.
                solmeraFileUtils.copyCollageImage(lSourceFile, new File(
                        lFilePath));
            } catch (IOException e) {
                e.printStackTrace();
                setResultAndFinish(Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR, null);
                return;
            }

        } else {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
                    + ":ImageEditing image not changed");
            solmeraAdjustUtils
                    .addEvent(
                            solmeraAdjustUtils
                                    .getEventToken(":ImageEditing image not changed"),
                            null);

            Logger.d(TAG, "Copying input file to temp");
            try {
                iSelfieByteData = solmeraFileUtils.getFileBytes(new File(
                        iEditImageInputFilePath));
            } catch (IOException e) {
                e.printStackTrace();
                setResultAndFinish(Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR, null);
                return;
            }
        }
        Logger.d(TAG, "calling handleImageEdit()");

        // Posting to the main looper runs startCollageFragment after the current main-thread
        // message, usually onActivityResult, has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                startCollageFragment();
            }
        });

        Logger.d(TAG, "onInvitationImageEditorDone()--");
    }

    /**
     * Handles only request code 1. OK reads the "bitmap-changed" extra, which defaults to false,
     * and expects a non-null result Intent. Cancel is treated as no change, so the input image is
     * reloaded and the collage shown again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 1: {
                    // data.getData() would throw NullPointerException if the editor returned
                    // RESULT_OK with no Intent.
                    final Uri lImageUri = data.getData();
                    boolean lChanged = false;
                    Bundle extra = data.getExtras();
                    if (null != extra) {
                        Logger.d(TAG, "extra: " + extra);
                        lChanged = extra
                                .getBoolean("bitmap-changed");

                    }
                    if (mIntentType != IntentType.IntentFriendInvitation) {
                        onInvitationImageEditorDone(lImageUri, lChanged);
                    } else {

                        onInvitationImageEditorDone(lImageUri, lChanged);
                    }

                    break;
                }
            }
        }
        // A separate if rather than else. A resultCode other than OK or CANCELED falls through
        // both blocks and changes nothing.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 1: {
                    solmeraFlurryUtils.logEvent(myThis.getClass()
                            .getSimpleName() + ":ImageEditing cancelled");
                    solmeraAdjustUtils
                            .addEvent(
                                    solmeraAdjustUtils
                                            .getEventToken(":ImageEditing cancelled"),
                                    null);
                    boolean lChanged = false;
                    if (mIntentType != IntentType.IntentFriendInvitation) {
                        onInvitationImageEditorDone(null, lChanged);
                    } else {

                        onInvitationImageEditorDone(null, lChanged);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Walks the view tree depth-first. It detaches background callbacks, clears ImageView bitmaps
     * and removes the children of each group once they have been visited.
     */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are left in place.
            if (!(view instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }
        }
    }

    /**
     * Drops the image bytes, sets the result code and optional Intent, and finishes. finish() does
     * not return from the caller, so callers must return or branch around later work themselves.
     */
    public void setResultAndFinish(int aResult, Intent aIntent) {
        Logger.d(TAG, "setResultAndFinish()++");

        Logger.d(TAG, "aResult: " + aResult);

        if (iSelfieByteData != null) {
            Logger.d(TAG, "Destroying byte array of camera");
            iSelfieByteData = null;
        }
        setResult(aResult, aIntent);
        finish();
        Logger.d(TAG, "setResultAndFinish()--");
    }

    /**
     * Returns the 1-based index of the profile user's ID in the member list. For example, [A, B,
     * C] with profile user B gives 2. It returns -1 when the ID is absent. Null entries are
     * skipped.
     */
    private int getUserPosition() {
        Logger.d(TAG, "getUserPosition()++");
        for (int lUserPosition = 0; lUserPosition < iPicpalMembersUsersIDsList
                .size(); lUserPosition++) {

            String lUserID = iPicpalMembersUsersIDsList.get(lUserPosition);

            if (lUserID != null
                    && lUserID.equals(iSolmeraPicpalEngine.getProfileUser()
                            .getmUserID())) {
                Logger.d(TAG, "getUserPosition: user position found at "
                        + lUserPosition);
                // One is added so positions start at 1, which keeps -1 free to mean not found.
                return lUserPosition + 1;
            }
        }
        Logger.d(TAG, "getUserPosition()--");
        return -1;
    }

    /**
     * Short toast shown on every launch failure, before setResultAndFinish.
     */
    public void showCameraOpenFailedToast() {
        Toast.makeText(this, R.string.camera_opening_failed, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Parses the text extra as a JSON object and copies its KEY_HUDDLE_TEXT string into
     * iCollageScreenText. A null or empty input, malformed JSON or a missing key (getString throws
     * JSONException) leaves the field unchanged.
     */
    public void extractTextFromJSON(String aTextJSONString) {
        Logger.d(TAG, "extractTextFromJSON()++");
        if (aTextJSONString == null || aTextJSONString.isEmpty()) {
            Logger.d(TAG, "extractTextFromJSON()--");
            return;
        }

        else {
            Logger
                    .d(TAG, "aTextJSONString: " + aTextJSONString.toString());
            JSONObject lTextObject;
            try {
                lTextObject = new JSONObject(aTextJSONString);
                iCollageScreenText = lTextObject
                        .getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.d(TAG, "extractTextFromJSON()--");

        }

    }
}
