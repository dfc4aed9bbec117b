/*
 * Shows the waiting screen for a huddle hosted by CameraActivity. onCreate copies the member count
 * from that activity, and onCreateView inflates the layout and reads the user profile from
 * PicpalApplication. onActivityCreated takes the contact map and intent type, registers this
 * fragment as the listener of mInfoHuddle and joins the huddle that mInfoHuddle reports.
 * mInfoHuddle is never assigned in this class, so the host must set it before onActivityCreated,
 * and onDestroy unregisters from it. Of the listener callbacks, only the server-error handler
 * acts, closing the activity through a finish() posted to the main thread.
 */
package com.solmera.picpal.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.customview.HourGlass;
import com.solmera.picpal.customview.ImageDisplayView;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.ImageDownload;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.MediaDownloader;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HuddleWaitingFragment extends Fragment implements View.OnClickListener,
        IndividualHuddleEngine.HuddleListener {

    private static String TAG = "HuddleInformationFragment";
    /**
     * Member count copied from CameraActivity in onCreate; here it is only logged.
     */
    private byte mUsersNumber;
    public HuddleEngine mHuddleEngine;
    private View mMainView;
    ConcurrentHashMap<String, solmeraContact> mContactList;
    private String mHuddleSubject;
    solmeraProfile mUserProfile;
    private CountDownTimer mTimer;
    public IndividualHuddleEngine.IntentType mIntentType;
    public IndividualHuddleEngine mInfoHuddle;
    private List<String> mInviteeList;
    public List<solmeraFacebookContact> mHuddleMembersList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView is called");
        mMainView = inflater.inflate(R.layout.fragment_huddle_waiting_two, container, false);
        // A null inflation result posts a finish of the host activity. The method still fetches
        // the profile and returns, because the finish only runs later from the queue.
        if (mMainView == null) {
            Logger.e(TAG, "Failed to load appropriate layout. finishing and users number is "
                    + mUsersNumber);
            closeActivity();
        }
        mUserProfile = ((PicpalApplication) getActivity().getApplicationContext()).getProfileUser();
        return mMainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated is called");
        mContactList = ((PicpalApplication) getActivity().getApplicationContext()).getContactsList();
        mIntentType = ((CameraActivity) getActivity()).mIntentType;
        // Requires a CameraActivity host. The listener is registered before joinHuddle, so any
        // callback fired during the join reaches this fragment.
        mInfoHuddle.registerCallback(this);
        mInfoHuddle.joinHuddle(mInfoHuddle.getHuddleID());
    }

    @Override
    public void onClick(View v) {

        v.getId();
    }

    private void assignUsers() {
    }

    private void downloadImage(String aID, ImageView userImage) {
        // Does nothing if either argument is null. Otherwise the download goes to ImageDownload,
        // with an ImageDisplayView that wraps the target view and the ID.
        if (aID != null && userImage != null) {
            userImage.setTag(aID);
            ImageDisplayView imageView = new ImageDisplayView(getActivity(), userImage, aID);
            ImageDownload downloadData = new ImageDownload(getActivity(), imageView, aID,
                    MediaDownloader.SupportedDownloadMediaTypes.IMAGE_PNG);
            downloadData.downloadMedia();

        }
    }

    private void displayResourceImage(int aResourceId, ImageView usrImage) {

        // A resource ID of zero or below clears the image instead of loading anything.
        if (aResourceId > 0 && usrImage != null) {
            solmeraImageUtils.displayImage(getActivity(), aResourceId, 200, 200, usrImage);
        } else {
            if (usrImage != null) {
                usrImage.setImageBitmap(null);
            }
        }
    }

    private void assignOtherUserData(ImageView aUserImageView, TextView aUserTextView, HourGlass mUserHourGlass,
            solmeraContact aUserContactData) {
        // aUserContactData must be non-null, and mUserHourGlass must be non-null whenever both
        // views are. A null image ID leaves whatever the view already shows.
        if (aUserImageView != null && aUserTextView != null) {
            String contactImageID = aUserContactData.getContactImageUrl();
            String contactName = aUserContactData.getContactName();
            if (contactImageID != null) {
                downloadImage(contactImageID, aUserImageView);
            } else {
                Logger.e(TAG, "Contact image data is null. Displaying default image");
            }
            if (contactName != null) {
                aUserTextView.setText(contactName);
            } else {
                // A contact without a name is shown by its user ID instead.
                aUserTextView.setText(aUserContactData.getContactUserID());
            }
            // Assigning the user ID to the hour glass

            Logger.d(TAG, "Assiging tag to Hour glass");
            // The hourglass carries the user ID so that removeHourGlass can later match it to a
            // joining user.
            mUserHourGlass.setTag(aUserContactData.getContactUserID());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate is called");
        mUsersNumber = ((CameraActivity) getActivity()).iPicpalMembersSize;
        Logger.d(TAG, "Users number in waiting fragment is " + mUsersNumber);

    }

    private void rotateUserContainerView(RelativeLayout aProfileContainer, float aRotationalAngle) {
        if (aProfileContainer != null) {
            Logger.d(TAG, "Rotating image container");
            // A zero duration with fillAfter applies the rotation at once and keeps it. The pivot
            // is the container's centre, at 0.5 of its own width and height.
            RotateAnimation animRotate = new RotateAnimation(0.0f, aRotationalAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animRotate.setDuration(0);
            animRotate.setFillAfter(true);
            aProfileContainer.setAnimation(animRotate);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the engine from calling into a destroyed fragment, so mInfoHuddle
        // must still be set at this point.
        mInfoHuddle.unregisterCallback(this);

    }

    @Override
    public void onJoinedHuddle(int remainingTime) {
    }

    @Override
    public void onLeaveHuddle() {
    }

    @Override
    public void onSendImageRequest(ArrayList<String> usersList, int position, int remainedTime) {
    }

    @Override
    public void sentImageSentToServer() {
    }

    @Override
    public void onReceivedImage() {
    }

    @Override
    public void onUserJoin(ArrayList<String> joinedUsersID) {
    }

    @Override
    public void onStartHuddle(String payload) {
    }

    private void refreshJoinedUsersList(ArrayList<String> joinedUserIDs) {
    }

    private void removeHourGlass(HourGlass hourglassView, String userID) {
        Logger.d(TAG, "Removing Hour glass of user ");
        if (hourglassView == null) {
            Logger.e(TAG, "Hour glass is null");
            return;
        }
        String assignedUserID = (String) hourglassView.getTag();
        // userID must be non-null. Only a visible hourglass whose tag matches is hidden, and
        // INVISIBLE keeps its layout space so neighbouring views do not shift.
        if (assignedUserID != null && userID.equals(assignedUserID)) {
            if (hourglassView.getVisibility() == View.VISIBLE) {
                hourglassView.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onServerErrorOccured(int errorNumber, String message) {
        // Only this exact message acts, and any other server error is ignored. message must be
        // non-null.
        if(message.equals("Huddle is already locked")) {
            Toast.makeText(getActivity(), R.string.room_already_locked, Toast.LENGTH_SHORT).show();
            closeActivity();
        }

    }

    private void closeActivity() {
        // Posting defers finish() to the main thread's message queue, so the current
        // callback completes first.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The fragment may already be detached when the posted task runs, in which case
                // getActivity() returns null and nothing is finished.
                CameraActivity activity = (CameraActivity) getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onProcessErrorOccured(String reason) {
    }

    @Override
    public void onPreviewReceived(String userID, Bitmap previewImage) {
    }

}
