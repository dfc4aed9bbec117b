package com.solmera.picpal.fragment;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.customview.solmeraTextView;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

/**
 * Gallery screen. It shows the picpal list with pull-to-refresh, empty-state views, invite and
 * tooltip areas, and a custom action bar. It is also the listener for the adapter, list scrolling,
 * view recycling and collage download callbacks.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, CollageDownloadReceiver.Receiver,
        GalleryImageAdapter.OnPicpalDownloadListener,
        GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener,
        AbsListView.OnScrollListener, ListView.RecyclerListener, GalleryImageAdapter.OnCameraPreviewListener {

    private static String TAG = "GalleryActivityFragment";

    /**
     * Public and assigned from outside this class. Null is tolerated on pause.
     */
    public HuddleEngine iHuddleEngine;

    /**
     * Public and assigned from outside. onPause requires it to be non-null.
     */
    public solmeraPicpalEngine iPicpalEngine;

    private GalleryImageAdapter mAdapter;

    private ListView mGalleryView;

    private TextView mEmptyTextView;

    private solmeraDialogUtils iSolmeraDialogUtil;

    RelativeLayout iActionbarLayout;

    public ImageView mHamburger;
    public ImageView mReminderBell;

    public SwipeRefreshLayout iSwipeRefershLayout;

    private solmeraTimer iSolmeraTimer;

    View iGalleryCover;

    private TextView iEmptyGalleryUserName;
    private TextView iOnEmptyGalleryUserName;
    private TextView iOnEmptyGalleryBody;

    private LinearLayout iInviteFriendsLayout;
    private TextView iInviteMessageTextView;
    private ImageView iMenuFriendsAlert;

    private ToolTipRelativeLayout iToolTipsRelativeLayout;
    private solmeraTipsTimer iSolmeraTipsTimer;

    ImageView iLikeButton;

    LinearLayout iOnEmptyLayoutWithContactsLayout;

    public ImageView iPromotionIcon;


    // Action Bar
    RelativeLayout iActionbar;
    RelativeLayout iAnimationLayout;
    solmeraTextView iCount;

    ProgressBar iShareUpdateProgress;
    RelativeLayout iRootView;
    /**
     * True while the root view is running a layout change animation, and for 500 ms after it ends.
     */
    private boolean iIsShowingShareUpdateProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View mainView = inflater.inflate(R.layout.activity_gallery, container, false);

        iRootView = (RelativeLayout) mainView.findViewById(R.id.gallery_root_view);

        iGalleryCover = mainView.findViewById(R.id.gallery_screen_cover);
        iActionbar = (RelativeLayout) mainView.findViewById(R.id.actionbar_container);
        iAnimationLayout = (RelativeLayout) mainView.findViewById(R.id.gallery_animation_layer);
        iActionbarLayout = (RelativeLayout) mainView.findViewById(R.id.actionbar_layout);

        mGalleryView = (ListView) mainView.findViewById(R.id.collage_images_list);
        iSwipeRefershLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.collage_images_list_refresh);
        iInviteFriendsLayout = (LinearLayout) mainView.findViewById(R.id.gallery_invite_friends_layout);

        iEmptyGalleryUserName = (TextView) mainView.findViewById(R.id.empty_gallery_user_name);
        iOnEmptyGalleryUserName = (TextView) mainView.findViewById(R.id.onempty_gallery_user_name);
        iOnEmptyGalleryBody = (TextView) mainView.findViewById(R.id.onempty_gallery_empty_view);

        mEmptyTextView = (TextView) mainView.findViewById(R.id.gallery_empty_view);
        iLikeButton = (ImageView) mainView.findViewById(R.id.gallery_like_image);
        mHamburger = (ImageView) mainView.findViewById(R.id.actionbar_menu);
        mReminderBell = (ImageView) mainView.findViewById(R.id.actionbar_bell);
        iMenuFriendsAlert = (ImageView) mainView.findViewById(R.id.users_alert_menu);
        iPromotionIcon = (ImageView) mainView.findViewById(R.id.actionbar_promo);
        iCount = (solmeraTextView) mainView.findViewById(R.id.notification_count);


        // Set click listeners
        iRootView.setOnClickListener(this);
        iPromotionIcon.setOnClickListener(this);
        mHamburger.setOnClickListener(this);
        iMenuFriendsAlert.setOnClickListener(this);
        mReminderBell.setOnClickListener(this);
        iGalleryCover.setOnClickListener(this);
        iActionbar.setBackgroundResource(R.color.charcoal_grey);
        iActionbarLayout.setBackgroundResource(R.color.charcoal_grey);
        iInviteMessageTextView = (TextView) mainView.findViewById(R.id.gallery_invite_message_textview);
        iToolTipsRelativeLayout = (ToolTipRelativeLayout) mainView.findViewById(R.id.gallery_tooltipRelativeLayout);
        iOnEmptyLayoutWithContactsLayout = (LinearLayout) mainView.findViewById(R.id.onempty_gallery_invite_friends_layout);


        iShareUpdateProgress = (ProgressBar) mainView.findViewById(R.id.gallery_update_progress_layout);
        // Hidden at start. It is shown only while a share update is in progress.
        iShareUpdateProgress.setVisibility(View.GONE);


        String lClick = "Click";
        String lStart = " Start ";
        String lPicpalCollage = "below to create a Picpal collage";

        SpannableString lSpannableUsername = new SpannableString(lStart);
        lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length(), 0);
        lSpannableUsername.setSpan(new RelativeSizeSpan(1.2f), 0, lSpannableUsername.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUsername.length(), 0);

        SpannableString lSpannableClick = new SpannableString(lClick);
        lSpannableClick.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableClick.length(), 0);

        SpannableString lSpannableUserComment = new SpannableString(lPicpalCollage);
        lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserComment.length(), 0);

        // Joined text reads "Click Start below to create a Picpal collage". The spaces inside "
        // Start " separate the words. Only " Start " is bold and drawn at 1.2 times the size.
        mEmptyTextView.setText(TextUtils.concat(lSpannableClick, lSpannableUsername, lSpannableUserComment));
        // The same three spans go to both empty-state views, so the two texts match.
        iOnEmptyGalleryBody.setText(TextUtils.concat(lSpannableClick, lSpannableUsername, lSpannableUserComment));

        iSolmeraDialogUtil = new solmeraDialogUtils();

        LayoutTransition lRootViewTransition = iRootView.getLayoutTransition();

        // getLayoutTransition() is null when the root view has no layout transition set. In that
        // case no listener is added and iIsShowingShareUpdateProgress never becomes true.
        if (lRootViewTransition != null) {
            Logger.d(TAG, "lRootViewTransition is not null. Setting callback");
            lRootViewTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition,
                                            ViewGroup container,
                                            View view,
                                            int transitionType) {
                    // Raised when any layout change animation on the root view starts. It reads
                    // true while a change is animating.
                    iIsShowingShareUpdateProgress = true;
                }

                @Override
                public void endTransition(LayoutTransition transition,
                                          ViewGroup container,
                                          View view,
                                          int transitionType) {
                    // Lowering is delayed 500 ms after the animation ends, so the flag stays true
                    // for half a second after the animation finishes. The Handler binds to the
                    // looper of the thread running the callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iIsShowingShareUpdateProgress = false;
                        }
                    }, 500);
                }
            });
        }

        return mainView;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    /**
     * Stops timers and clears in-flight picture requests and download progress. It also releases
     * the camera held by the adapter and saves the invitation card state.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The timers may never have been created, so each is stopped only if present.
        if (iSolmeraTimer != null) {
            iSolmeraTimer.stop();
        }

        if (iHuddleEngine != null) {
            iHuddleEngine.resetProgressOfSharedImages();
        }

        // The hide is posted to the main looper, so it runs after onPause returns rather than
        // right away. It still needs iShareUpdateProgress, which onCreateView sets.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Hide the progress bar when the screen pauses
                iShareUpdateProgress.setVisibility(View.GONE);
            }
        });

        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = false;

        if (mAdapter != null) {
            mAdapter.isAnyPicpalInProgress();
            mAdapter.clearAllInDownloadProgress();
        }

        // Unlike iHuddleEngine, this field is not null-checked. It must be assigned before the
        // fragment first pauses, or onPause throws.
        iPicpalEngine.clearAllPictureRequests();

        if (iSolmeraTipsTimer != null) {
            iSolmeraTipsTimer.stopTimer();
        }

        stopAndReleaseCameraFromAdapter();
        saveShowInvitationCard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "resultCode: " + resultCode +
                " SHARE_INSTAGRAM_REQUEST_CODE: 401");

        // Only request code 530 is handled. Any other request code falls through with no action.
        switch (requestCode) {
            // Comment request
            case 530:
                Logger.d(TAG, "OnActivityResult: COMMENT_REQUEST_CODE");
                Logger.d(TAG, "resultCode: " + resultCode);

                // User commented
                if (resultCode == 531) {
                    Logger.d(TAG, "COMMENT_REQUEST_CODE: COMMENT_RESULT_USER_COMMENTED");

                    // Here break leaves the switch, which ends the method because nothing follows
                    // the switch.
                    if (data == null) {
                        Logger.e(TAG, "data is null. Return");
                        break;
                    }

                    Logger.e(TAG, "COMMENT_RESULT_USER_COMMENTED: Extracting PicpalID");

                    // The comment screen must return the id under the exact key "PicpalID". A
                    // missing extra reads as null and is skipped.
                    String lPicpalID = data.getStringExtra("PicpalID");

                    if (lPicpalID == null) {
                        Logger.e(TAG, "lPicpalID is null. Return");
                        break;
                    }
                    Logger.d(TAG, "COMMENT_RESULT_USER_COMMENTED: lPicpalID: " + lPicpalID);

                    // Brings the commented picpal into view in the gallery list.
                    scrollToPicpal(lPicpalID);
                }
                break;
        }
    }
}
