package com.solmera.picpal.fragment;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.activity.CommentListActivity;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.activity.MyFriendsActivity;
import com.solmera.picpal.activity.ShowLikedMemberActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.receiver.CollageDownloadReceiver;

import java.io.File;

/**
 * Gallery screen fragment. Every card's buttons route to the single onClick below, switched by
 * view id. The picpal or contact a click concerns is carried in the view's tags, which the adapter
 * sets.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
        CollageDownloadReceiver.Receiver,
        GalleryImageAdapter.OnPicpalDownloadListener, GalleryImageAdapter.OnTipsListener,
        GalleryImageAdapter.OnGalleryActionListener, AbsListView.OnScrollListener,
        AbsListView.RecyclerListener,
        GalleryImageAdapter.OnCameraPreviewListener {
    /**
     * Log tag for this fragment.
     */
    private static String TAG = "GalleryActivityFragment";
    /**
     * Preferences key holding the time, in milliseconds, when the invitation card was last hidden.
     */
    public static String LAST_TIME_INVITATION_SHOWN = "LastTimeInvitationShown";
    RelativeLayout iAnimationLayout;
    private SharedPreferences iConfig;
    public solmeraFacebookUtils iGalleryFacebookUtils;
    private solmeraDialogUtils iSolmeraDialogUtil;
    public solmeraPicpalEngine iPicpalEngine;
    public SocketConnectionService iService;
    public int lPostImageID;
    private GalleryImageAdapter mAdapter;
    /**
     * Used inside anonymous classes for analytics names. With this class, events read like
     * "GalleryActivityFragment:Friend Request Sent".
     */
    GalleryActivityFragment myThis = this;
    /**
     * The collage share dialog. Every share, save and delete action closes it first if it is
     * showing.
     */
    Dialog mCollageShareDialog = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_image_container_one:
            case R.id.select_image_container_two:
            case R.id.select_image_container_three:
            case R.id.select_image_container_four:
                if (v.getTag() != null && v.getTag() instanceof GalleryImageAdapter.SuggestedFriendsViewHolder) {
                    GalleryImageAdapter.SuggestedFriendsViewHolder selectedViewHolder = (GalleryImageAdapter.SuggestedFriendsViewHolder) v.getTag();

                    // The four suggestion containers map in order to indexes 0 to 3 of
                    // contactData. -1 means no container matched and nothing is opened.
                    int lPosition = -1;
                    if (v.getId() == R.id.select_image_container_one) {
                        lPosition = 0;
                    } else if (v.getId() == R.id.select_image_container_two) {
                        lPosition = 1;
                    } else if (v.getId() == R.id.select_image_container_three) {
                        lPosition = 2;
                    } else if (v.getId() == R.id.select_image_container_four) {
                        lPosition = 3;
                    }

                    int lPositionToConsider = lPosition;

                    Logger.d(TAG, "lPositionToConsider: " + lPositionToConsider);
                    if (selectedViewHolder != null && lPositionToConsider != -1) {
                        // An empty slot in contactData is null and is ignored.
                        solmeraFacebookContact lSuggestedContact = selectedViewHolder.contactData[lPositionToConsider];

                        if (lSuggestedContact != null) {
                            showSuggestedFriendDialog(lSuggestedContact);
                        }
                    }
                }
                break;

            case R.id.gallery_friend_request_yes:
                Logger.d(TAG, "yes clicked on gallery friends");
                final GalleryImageAdapter.ContactViewHolder lHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.gallery_friend_request_yes);
                if (lHolder == null) {
                    Logger.e(TAG, "lHolder is null. Return");
                    break;
                }
                // Counted as an interaction with the invitation card before the contact is
                // checked, so even a missing contact records it.
                saveShowInvitationCard();
                final solmeraFacebookContact lSelectedContact =
                        lHolder.iContact;
                if (lSelectedContact == null) {
                    Logger.e(TAG, "lSelectedContact is null. Return");
                    // With no contact on the card there is nothing to send, so the card just
                    // advances.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextContactInAdapter(lHolder);
                        }
                    });

                    break;
                }
                // The card stays in place when offline, so the same contact can be retried.
                if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        }
                    });
                    break;
                }
                // The analytics event name carries the class name prefix, while the token lookup
                // uses only ":" and the event text.
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "Friend Request Sent");

                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "Friend Request Sent"), null);

                // The request is sent for every status. The status only selects which analytics
                // event is logged and which counter is reduced.
                iPicpalEngine.sendFriendRequest(lSelectedContact.getUserID(), null, null);

                final String lUserStatus = lSelectedContact.getUserStatus();
                if (lUserStatus != null && lUserStatus.equals("pending")) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery pending request accepted");

                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery pending request accepted"), null);
                } else if (lUserStatus != null && (lUserStatus.equals("none"))) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery friend invitation sent");

                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery friend invitation sent"), null);
                }

                // Runs after the current click has finished dispatching, so the adapter's counters
                // and card change outside this handler. Only "pending" and "none" touch a counter,
                // but the next contact is shown for every status.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (lUserStatus != null && lUserStatus.equals("pending")) {
                            mAdapter.decreasePendingContactCount();
                        } else if (lUserStatus != null && (lUserStatus.equals("none"))) {
                            mAdapter.decreaseNonFriendsCount();
                        }

                        mAdapter.showNextContactInAdapter(lHolder);
                    }
                });
                break;

            case R.id.gallery_friend_request_no:
                final GalleryImageAdapter.ContactViewHolder lSkipHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.gallery_friend_request_no);
                if (lSkipHolder == null) {
                    Logger.e(TAG, "lHolder is null. Return");
                    break;
                }
                // As with accept, skipping counts as an interaction before the contact is checked.
                saveShowInvitationCard();
                solmeraFacebookContact lSkippedSelectedContact =
                        lSkipHolder.iContact;
                if (lSkippedSelectedContact == null) {
                    Logger.e(TAG, "lSelectedContact is null. Return");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextContactInAdapter(lSkipHolder);
                        }
                    });
                    break;
                }
                final String lSkipUserStatus = lSkippedSelectedContact.getUserStatus();
                if (lSkipUserStatus != null && lSkipUserStatus.equals("pending")) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery pending request skipped");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery pending request skipped"), null);
                } else if (lSkipUserStatus != null && (lSkipUserStatus.equals("none"))) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery friend invitation skipped");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery friend invitation skipped"), null);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the "pending" and "none" statuses decrement a counter and advance
                        // the card on skip. Any other status, including null, leaves the current
                        // card in place.
                        if (lSkipUserStatus != null && lSkipUserStatus.equals("pending")) {
                            mAdapter.decreasePendingContactCount();
                            mAdapter.showNextContactInAdapter(lSkipHolder);
                        } else if (lSkipUserStatus != null && (lSkipUserStatus.equals("none"))) {
                            mAdapter.decreaseNonFriendsCount();
                            mAdapter.showNextContactInAdapter(lSkipHolder);
                        }
                    }
                });
                break;

            case R.id.invite_hide:
                Logger.d(TAG, "hide invitation called");

                // commit writes synchronously, so the hide time is stored before the card
                // disappears.
                iConfig.edit().
                        putLong(LAST_TIME_INVITATION_SHOWN, System.currentTimeMillis()).
                        commit();
                saveShowInvitationCard();

                mAdapter.hideInvitation();
                // Posted so the camera is reassigned after the adapter has hidden the invitation.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        assignCameraToVisibleView();
                    }
                });
                break;

            case R.id.gallery_invite_facebook:
            case R.id.invite_facebook:
                Logger.d(TAG, "Invite through facebook from empty view called");
                // When checkAndCloseHamburger returns true, the click only closes the menu and
                // nothing else happens. The same rule holds for every case guarded this way.
                if (!checkAndCloseHamburger()) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Camera-based invitation needs either the Facebook Messenger or the
                            // Facebook app installed. Otherwise the link invitation is used.
                            if (solmeraConfig.getInstance().canShowCameraForInvitation()) {
                                // Set on the activity's static field before the invitation
                                // activity starts, so it can read the type.
                                HomeScreenActivity.iInvitationType = "Facebook";
                                String lFBMessengerPackage = "com.facebook.orca";
                                boolean lIsFBMessengerInstalled = solmeraGenericUtils.appInstalledOrNot(getActivity(), lFBMessengerPackage);
                                boolean lIsFacebookInstalled = solmeraGenericUtils.isFabookappInstalled(getActivity());
                                Logger.d(TAG, "lIsFBMessengerInstalled: " + lIsFBMessengerInstalled + " lIsFacebookInstalled: " + lIsFacebookInstalled);
                                if (!(lIsFBMessengerInstalled || lIsFacebookInstalled)) {
                                    Toast.makeText(getActivity(), R.string.install_facebook, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((HomeScreenActivity) getActivity()).startFriendInvitationActivity(HomeScreenActivity.iInvitationType);
                                }
                            } else {
                                ((HomeScreenActivity) getActivity()).inviteFacebookWithLink();
                            }
                        }
                    });
                }
                break;

            case R.id.gallery_invite_whatsapp:
            case R.id.invite_whatsapp:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Invite through whatsapp from empty view called");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Camera-based invitation when the config allows it, otherwise an
                            // invitation link.
                            if (solmeraConfig.getInstance().canShowCameraForInvitation()) {
                                HomeScreenActivity.iInvitationType = "WhatsApp";
                                ((HomeScreenActivity) getActivity()).startFriendInvitationActivity("WhatsApp");
                            } else {
                                ((HomeScreenActivity) getActivity()).inviteWhatsAppWithLink();
                            }
                        }
                    });
                }
                break;

            case R.id.gallery_invite_message:
            case R.id.invite_message:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Invite through message from empty view called");
                    ((HomeScreenActivity) getActivity()).inviteMessage();
                }
                break;

            case R.id.gallery_start_card_image_container:
                Logger.d(TAG, "start picpal from adapter clicked");
                if (!checkAndCloseHamburger()) {
                    // Blocks repeat taps on the start card for 500 ms while the animation runs.
                    disableClickForView(v, 500L);
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "startcard used");

                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "startcard used"), null);
                    // The gallery's camera preview is released before the picpal flow opens the
                    // camera.
                    stopAndReleaseCameraFromAdapter();
                    // The usage counter starts at 0 when absent and goes up by one per use, for
                    // example 0 becomes 1. commit stores it synchronously.
                    final int lStartUsageCount = iConfig.getInt("startPicpalUsageCount", 0);
                    final View lViewToAnimate = v.findViewById(R.id.start_picpal_card_camera_button);
                    iConfig.edit().putInt("startPicpalUsageCount", lStartUsageCount + 1).commit();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Ripple first, then the black expansion, and only after both does
                            // startPicpal run.
                            if (lViewToAnimate != null) {
                                int[] lPosition = new int[2];
                                lViewToAnimate.getLocationOnScreen(lPosition);
                                int lTopPosition = lPosition[1];
                                int lLeftPosition = lPosition[0];

                                int lBottomPosition = (lTopPosition + lViewToAnimate.getWidth());
                                int lRightPosition = (lLeftPosition + lViewToAnimate.getHeight());

                                Logger.d(TAG, "lTopPosition: " + lTopPosition + " lLeftPosition: " + lLeftPosition);
                                final Rect lViewRectToAnimate = new Rect(lLeftPosition, lTopPosition,
                                        lRightPosition, lBottomPosition);
                                AnimateRipple(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                    @Override
                                    public void onAnimationComplete(View aView) {
                                        AnimateExpandBlack(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                            @Override
                                            public void onAnimationComplete(View aView) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((HomeScreenActivity) getActivity()).startPicpal();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
                break;

            case R.id.gallery_root_view:
            case R.id.gallery_user_info_container_layout:
                checkAndCloseHamburger();
                break;

            case R.id.hide_picpal_icon:
                Logger.d(TAG, "hide picpal clicked");

                // Hiding is only offered online. The return ends onClick just as break would here.
                if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        }
                    });

                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // The tag under the icon's own id holds the card's ViewDetails.
                String lHideImageID = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.hide_picpal_icon)).iPicpalID;
                showPicpalHideDialog(lHideImageID);
                break;

            case R.id.gallery_like_image:
                Logger.d(TAG, "Like Button is Clicked");
                if (!checkAndCloseHamburger()) {
                    if (!iPicpalEngine.isInternetAvailable()) {
                        solmeraNetworkUtils.showNoInternetToast(getActivity());
                        Logger.w(TAG, "There is no internet connected");
                        return;
                    }

                    // Likes need the network and are handled by handleLike with the card's picpal
                    // ID.
                    final String lShareID = ((GalleryImageAdapter.ViewDetails)
                            v.getTag(R.id.gallery_like_image)).iPicpalID;
                    handleLike(lShareID);
                }
                break;
            case R.id.like_count:
                Logger.d(TAG, "Like count is clicked");
                String lPicpalToViewLikers = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.like_count)).iPicpalID;
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // The likers list is opened for the picpal ID stored on the count view.
                Intent iLikerIntent = new Intent(getActivity(), ShowLikedMemberActivity.class);
                iLikerIntent.putExtra("iPicpalId", lPicpalToViewLikers);

                Logger.d(TAG, "PicpalID in Gallery Activity Fragment" + lPicpalToViewLikers);
                startActivity(iLikerIntent);
                break;
            case R.id.comment_button:
                Logger.d(TAG, "Comment Button is Clicked");
                if (!checkAndCloseHamburger()) {
                    if (!iPicpalEngine.isInternetAvailable()) {
                        solmeraNetworkUtils.showNoInternetToast(getActivity());
                        Logger.w(TAG, "There is no internet connected");
                        return;
                    }
                    String lPicpalToCommentOn = ((GalleryImageAdapter.ViewDetails)
                            v.getTag(R.id.comment_button)).iPicpalID;
                    final String lEditMode = "edit";
                    // Opens the comments in "edit" mode without waiting for a result.
                    Intent intentComment = new Intent(getActivity(), CommentListActivity.class);
                    intentComment.putExtra("iPicpalId", lPicpalToCommentOn);
                    intentComment.putExtra("iMode", lEditMode);
                    startActivity(intentComment);
                }
                break;
            case R.id.comment_count:
                Logger.d(TAG, "Comment Count is clicked");
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                String lPicpalToCommentsCount = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.comment_count)).iPicpalID;
                final String lViewMode1 = "view";
                Intent intentCommentCount = new Intent(getActivity(), CommentListActivity.class);
                intentCommentCount.putExtra("iPicpalId", lPicpalToCommentsCount);
                intentCommentCount.putExtra("iMode", lViewMode1);
                // The comment list opens in "view" mode. Its result comes back to onActivityResult
                // with request code 530, the same code the comment links below use.
                startActivityForResult(intentCommentCount, 530);
                break;
            case R.id.comment1_username:
            case R.id.comment2_username:
            case R.id.view_comments:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "View All Comments is Clicked");
                    if (!iPicpalEngine.isInternetAvailable()) {
                        solmeraNetworkUtils.showNoInternetToast(getActivity());
                        Logger.w(TAG, "There is no internet connected");
                        return;
                    }
                    String lPicpalToViewComments = ((GalleryImageAdapter.ViewDetails)
                            v.getTag(v.getId())).iPicpalID;
                    final String lViewMode = "view";
                    final ProgressDialog lProgress = ProgressDialog.show(getActivity(),
                            "", getResources().getString(R.string.waiting), true);
                    Intent intentCommentList = new Intent(getActivity(), CommentListActivity.class);
                    intentCommentList.putExtra("iPicpalId", lPicpalToViewComments);
                    intentCommentList.putExtra("iMode", lViewMode);
                    startActivityForResult(intentCommentList, 530);

                    if (lProgress != null && lProgress.isShowing()) {
                        lProgress.dismiss();
                    }
                }
                break;
            case R.id.intermediate_user_one:
            case R.id.intermediate_user_two:
            case R.id.intermediate_user_three:
            case R.id.intermediate_user_four:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Camera button pressed");
                    // The tag under the view's own id is the picpal ID string.
                    String lCameraPicpalID = (String) ((ImageView) v).getTag(((ImageView) v).getId());

                    if (iService != null) {
                        // The notification for this picpal is removed before its camera opens.
                        // This is skipped when no service is bound.
                        iService.removeNotification(lCameraPicpalID);
                    }
                    startCameraActivity(IndividualHuddleEngine.IntentType.IntentSocketInvited, lCameraPicpalID);
                }
                break;

            case R.id.gallery_camera_icon:
            case R.id.convo_camera_button_one:
            case R.id.convo_camera_button_two:
            case R.id.convo_camera_button_three:
            case R.id.convo_camera_button_four:
            case R.id.user_status_one:
            case R.id.user_status_two:
            case R.id.user_status_three:
            case R.id.user_status_four:
            case R.id.preview_container_one:
            case R.id.preview_container_two:
            case R.id.preview_container_three:
            case R.id.preview_container_four:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Camera icon clicked");
                    GalleryImageAdapter.PreviewImageDetails lDetail =
                            (GalleryImageAdapter.PreviewImageDetails) v.getTag(v.getId());
                    // Both the detail view and the camera need a picpal ID, so a missing tag or ID
                    // ends the click.
                    if (lDetail == null) {
                        Logger.e(TAG, "lDetail is null. Return");
                        break;
                    }

                    final String lPicpalIDToStartCamera = lDetail.iPicpalID;
                    if (lPicpalIDToStartCamera == null) {
                        Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                        break;
                    }
                    int lViewID = v.getId();
                    // Previews and status icons open the detail view, camera buttons open the camera
                    if (lViewID == R.id.preview_container_one
                            || lViewID == R.id.preview_container_two
                            || lViewID == R.id.preview_container_three
                            || lViewID == R.id.preview_container_four
                            || lViewID == R.id.user_status_one
                            || lViewID == R.id.user_status_two
                            || lViewID == R.id.user_status_three
                            || lViewID == R.id.user_status_four) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The detail view is shown only when its image was generated.
                                if (generateDetailViewImage(lPicpalIDToStartCamera, true)) {
                                    Logger.d(TAG, "Showing detailview");
                                    ((HomeScreenActivity) getActivity()).showPicpalDetailView(lPicpalIDToStartCamera);
                                }
                            }
                        });
                    } else {
                        if (iService != null) {
                            // Removing the notification comes before any of the checks below, so
                            // it happens even if the camera then fails to start.
                            iService.removeNotification(lPicpalIDToStartCamera);
                        }
                        // The picpal is looked up in the store, not the adapter. Without it, or
                        // without a non-empty owner and users list, the camera cannot be started.
                        solmeraPicpal lPicpalForSelfie = solmeraPicpal.getMediaByMediaID(lPicpalIDToStartCamera);
                        if (lPicpalForSelfie == null) {
                            Logger.e(TAG, "lPicpalForSelfie is null");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                        final String lOwnerString = lPicpalForSelfie.getiOwner();
                        final String lInviteesString = lPicpalForSelfie.getiUsersList();
                        if (lOwnerString == null || lOwnerString.isEmpty() || lInviteesString == null || lInviteesString.isEmpty()) {
                            Logger.e(TAG, "lOwnerSring or Invitees String is null. Return");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                        Logger.d(TAG, "lOwnerString: " + lOwnerString + "\n lInviteesString: " + lInviteesString);
                        ((HomeScreenActivity) getActivity()).assignUsersList(lOwnerString, lInviteesString);

                        // assignUsersList is expected to fill iUsersListJSONString on the
                        // activity. The value is read back here, and an empty result stops the
                        // camera launch.
                        final String lHomeScreenUsersList = ((HomeScreenActivity) getActivity()).iUsersListJSONString;

                        if (lHomeScreenUsersList == null || lHomeScreenUsersList.isEmpty()) {
                            Logger.e(TAG, "lHomeScreenUsersList is null. Return");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.gallery_failed_to_start_camera, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }

                        Logger.d(TAG, "iReceivedHuddleID: " + lPicpalIDToStartCamera + " iUsersListJSONString: " + lHomeScreenUsersList);

                        // Setting a click listener makes the overlay clickable. Taps during the
                        // animation land on it instead of the cards underneath.
                        iAnimationLayout.setVisibility(View.VISIBLE);
                        iAnimationLayout.setOnClickListener(this);
                        View lViewReference = null;
                        switch (v.getId()) {
                            case R.id.gallery_camera_icon:
                            case R.id.convo_camera_button_one:
                            case R.id.convo_camera_button_two:
                            case R.id.convo_camera_button_three:
                            case R.id.convo_camera_button_four: {
                                lViewReference = v;
                            }
                            break;

                            case R.id.preview_container_one: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_one);
                            }
                            break;

                            case R.id.preview_container_two: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_two);
                            }
                            break;

                            case R.id.preview_container_three: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_three);
                            }
                            break;

                            case R.id.preview_container_four: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_four);
                            }
                            break;
                        }

                        final View lConvoViewToAnimate = lViewReference;
                        // If there is no button to animate from, the camera starts at once with
                        // the same extras and request code as the animated path.
                        if (lConvoViewToAnimate == null) {
                            Intent lReceivedPicpalIntent = new Intent(getActivity(), CameraActivity.class);
                            lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                            lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, lPicpalIDToStartCamera);
                            lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lHomeScreenUsersList);
                            ((HomeScreenActivity) getActivity()).startCameraActivity(lReceivedPicpalIntent, 523);

                            break;
                        }
                        // The view's on-screen position gives the rectangle for the ripple and
                        // expand animations. The camera activity starts with request code 523 once
                        // both have finished.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (lConvoViewToAnimate != null) {
                                    int[] lPosition = new int[2];
                                    lConvoViewToAnimate.getLocationOnScreen(lPosition);
                                    int lTopPosition = lPosition[1];
                                    int lLeftPosition = lPosition[0];
                                    int lBottomPosition = (lTopPosition + lConvoViewToAnimate.getWidth());
                                    int lRightPosition = (lLeftPosition + lConvoViewToAnimate.getHeight());


                                    Logger.d(TAG, "lTopPosition: " + lTopPosition + " lLeftPosition: " + lLeftPosition);
                                    final Rect lViewRectToAnimate = new Rect(lLeftPosition, lTopPosition,
                                            lRightPosition, lBottomPosition);
                                    AnimateRipple(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                        @Override
                                        public void onAnimationComplete(View aView) {
                                            AnimateExpandBlack(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                                @Override
                                                public void onAnimationComplete(View aView) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent lReceivedPicpalIntent = new Intent(getActivity(), CameraActivity.class);
                                                            lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                                                            lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, lPicpalIDToStartCamera);
                                                            lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lHomeScreenUsersList);
                                                            ((HomeScreenActivity) getActivity()).startCameraActivity(lReceivedPicpalIntent, 523);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                break;

            case R.id.users_alert_menu: {
                ((HomeScreenActivity) getActivity()).logAndStartMyFriendsActivity();
            }
            break;

            case R.id.gallery_leave_text: {
                Logger.d(TAG, "Leave picpal clicked");
                // The leave option stores its ViewDetails under the leave text's own id.
                final String lPicpalIDToLeave = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.gallery_leave_text)).iPicpalID;
                if (lPicpalIDToLeave == null) {
                    Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                    break;
                }
                Resources lResouce = getResources();
                // Nothing changes until the user confirms. "No" does nothing.
                iSolmeraDialogUtil.showDialogWithoutTitleAndTwoOptions(
                        getActivity(),
                        lResouce.getString(R.string.leave_picpal_confirm),
                        lResouce.getString(R.string.yes),
                        lResouce.getString(R.string.no),
                        new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                            @Override
                            public void onYesButtonClick() {
                                Logger.d(TAG, "Leave Picpal Yes clicked. Removing");
                                // The reject broadcast goes out first. The adapter's copy is then
                                // removed on the next main-looper turn.
                                solmeraBroadcastUtils.broadcastRejectHuddle(getActivity(), lPicpalIDToLeave);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG, "searching for picpal to delete ");
                                        solmeraPicpal lDeletePicpal = mAdapter.getPicpal(lPicpalIDToLeave);
                                        if (lDeletePicpal != null) {
                                            Logger.d(TAG, "Getting Huddle ID ");
                                            String lHuddleID = lDeletePicpal.getmID();
                                            if (lHuddleID != null) {
                                                mAdapter.deleteHuddle(lHuddleID);
                                                Logger.d(TAG, "deleting file");
                                            }
                                        }
                                    }
                                });
                                // Falls back to the activity's bound service when this fragment
                                // has none.
                                if (iService == null) {
                                    iService = ((HomeScreenActivity) getActivity()).mService;
                                }
                                // Notification removal, the server delete and the list refresh all
                                // need a service. Without one, only the local removal happens.
                                if (iService != null) {
                                    iService.removeNotification(lPicpalIDToLeave);
                                    deleteFromServer(lPicpalIDToLeave);
                                    iService.updateNotificationsList();
                                }
                            }

                            @Override
                            public void onNoButtonClick() {

                            }
                        }
                );
            }
            break;
            case R.id.actionbar_bell:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).setOnReminderBellClick();
                    }
                });
                break;
            case R.id.actionbar_promo:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).logAndStartPromoActivity();
                    }
                });
                break;

            case R.id.share_facebook: {
                Logger.d(TAG, "sharing through facebook clicked");
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // Closing the share dialog comes before the app checks, so it closes even when
                // sharing is then refused.
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }
                // The Facebook app's package must be installed. Its version string is then
                // checked.
                boolean lIsFacebookInstalled = solmeraGenericUtils.appInstalledOrNot(getActivity(), "com.facebook.katana");
                Logger.d(TAG, "lIsFacebookInstalled: " + lIsFacebookInstalled);
                if (!lIsFacebookInstalled) {
                    Toast.makeText(getActivity(), R.string.facebook_not_installed, Toast.LENGTH_SHORT).show();
                    break;
                }
                String lVersionCode = solmeraGenericUtils.getVersionCode(getActivity(), "com.facebook.katana");
                if (lVersionCode == null) {
                    Logger.e(TAG, "lVersionCode is null");
                    break;
                }
                Logger.d(TAG, "lVersionCode string: " + lVersionCode);
                int lVersionCodeValue = 0;
                try {
                    // Major version is the part before the first dot
                    lVersionCodeValue = Integer.parseInt(lVersionCode.substring(0, lVersionCode.indexOf(".")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d(TAG, "lVersionCode long: " + lVersionCodeValue);
                // A version string without a dot makes substring throw, the catch leaves the value
                // at 0, and the app is then treated as too old. For example "7.0.0" parses to 7
                // and passes, while "6.1" parses to 6 and is refused.
                if (lVersionCodeValue < 7) {
                    Toast.makeText(getActivity(), "Facebook version is old. Cannot share. Please update", Toast.LENGTH_LONG).show();
                    break;
                }
                // On share buttons the plain tag is the picpal ID string.
                String clickedPicpalID = (String) v.getTag();

                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(clickedPicpalID);

                if (lPicpal == null) {
                    Logger.w(TAG, "This is an invalid picpal");
                    break;
                }
                // A memories picpal must be complete before it can be shared. A running convo can
                // be shared only when the config allows it.
                if (lPicpal.isOfTypeMemories() && !isPicpalCompleted(clickedPicpalID)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteMemoriesPipcalToast();
                        }
                    });
                    break;
                } else if (!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare() && lPicpal.isOfTypeConvo() && !lPicpal.isConvoCompleted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteConvosPipcalToast();
                        }
                    });
                    break;
                }
                // The progress dialog is shown right away and dismissed on the next main-looper
                // turn, after the share content is built.
                final ProgressDialog lProgress = ProgressDialog.show(getActivity(), "", "Sharing through Facebook", true);
                if (iPicpalEngine != null && clickedPicpalID != null) {
                    String lFacebookSharePath = getActivity().getExternalFilesDir(getActivity().getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "share_image.jpeg";
                    final File lShareFile = new File(lFacebookSharePath);
                    if (lShareFile.exists()) {
                        if (lShareFile.delete()) {
                        }
                    }
                    // The old file is deleted first, so the file at this path always comes from
                    // this call. The Instagram share writes to the same path.
                    final Bitmap lBitmap = generateFileToBeShared(lFacebookSharePath, clickedPicpalID);

                    SharePhoto photo = new SharePhoto.Builder().setBitmap(lBitmap).build();
                    final SharePhotoContent lContent = new SharePhotoContent.Builder().addPhoto(photo).build();


                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lProgress.dismiss();
                        }
                    });

                    // Without the Facebook helper nothing is shared. The dialog is closed and the
                    // bitmap recycled right away.
                    if (iGalleryFacebookUtils != null) {
                        Logger.d(TAG, "Sharing image in Facebook");

                        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "Picpal social share Facebook");

                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "Picpal social share Facebook"), null);
                        iGalleryFacebookUtils.shareImage(getActivity(), lContent, new solmeraFacebookUtils.shareLinkListener() {
                            @Override
                            public void onLinkSharedComplete(String aError, String aResult) {

                                // The bitmap is recycled only once the share call reports back, so
                                // it is not freed while the share is still using it.
                                lBitmap.recycle();
                                Logger.d(TAG, "Error while sharing on Facebook is @2: " + aError);
                                if (aError == null) {
                                    Logger.d(TAG, "Image shared Successfully");
                                } else {
                                    Logger.e(TAG, "Failed to share image " + aError);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        break;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                                mCollageShareDialog.dismiss();
                            }
                        }
                    });

                    lBitmap.recycle();
                    break;
                }
                // Reached only when the engine or the picpal ID is missing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                        Logger.d(TAG, "Dismissing lProgress 1");
                        lProgress.dismiss();
                    }
                });
                break;
            }

            case R.id.share_instagram:
                Logger.d(TAG, "sharing through instagram clicked");

                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }
                // The Instagram package must be installed before anything is generated.
                boolean lIsInstagramInstalled = solmeraGenericUtils.appInstalledOrNot(getActivity(), "com.instagram.android");
                if (!lIsInstagramInstalled) {
                    Toast.makeText(getActivity(), "Instagram is not installed", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    String clickedPicpalID = (String) v.getTag();

                    solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(clickedPicpalID);

                    if (lPicpal == null) {
                        Logger.w(TAG, "This is an invalid picpal");
                        break;
                    }
                    // Same completion rules as the Facebook share.
                    if (lPicpal.isOfTypeMemories() && !lPicpal.isMemoriesCompleted()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showIncompleteMemoriesPipcalToast();
                            }
                        });
                        break;

                    } else if (!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare() && lPicpal.isOfTypeConvo() && !lPicpal.isConvoCompleted()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showIncompleteConvosPipcalToast();
                            }
                        });
                        break;
                    }
                    final ProgressDialog lProgress = ProgressDialog.show(getActivity(), "", "Sharing through Instagram", true);
                    if (iPicpalEngine != null && clickedPicpalID != null) {

                        String lState = Environment.getExternalStorageState();
                        Logger.d(TAG, "lState: " + lState);

                        final String lInstagramSharePath = getActivity().getExternalFilesDir(getActivity().getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "share_image.jpeg";

                        File lShareFile = new File(lInstagramSharePath);

                        if (lShareFile.exists()) {
                            if (lShareFile.delete()) {
                            }
                        }
                        Bitmap lBitmap = generateFileToBeShared(lInstagramSharePath, clickedPicpalID);

                        // Only the file on disk is shared, so the bitmap can be released straight
                        // away.
                        if (lBitmap != null) {
                            lBitmap.recycle();
                        }

                        // Whether the file exists after generation decides between sharing and
                        // showing the failure toast.
                        if (new File(lInstagramSharePath).exists()) {
                            Uri imageUri = Uri.parse("file://" + lInstagramSharePath);
                            shareInstagram(imageUri);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    lProgress.dismiss();
                                }
                            });
                            break;
                        } else {
                            Logger.d(TAG, "Error while sharing on Instagram");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    lProgress.dismiss();
                                    Toast.makeText(getActivity(), R.string.failed_to_share_instagram, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.failed_to_share_instagram, Toast.LENGTH_SHORT).show();
                        lProgress.dismiss();
                        break;
                    }
                }

            case R.id.share_picpal:
            case R.id.share_layout:
                Logger.d(TAG, "Sharing on wall button clicked");
                final String lPostImageID;


                // Posted ahead of the internet check, so the share dialog closes even when the
                // device is offline.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                            mCollageShareDialog.dismiss();
                        }
                    }
                });
                if (!iPicpalEngine.isInternetAvailable()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        }
                    });
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                if (v.getId() == R.id.share_layout) {
                    // share_layout stores ViewDetails under its own id, while share_picpal stores
                    // the ID string as the plain tag.
                    GalleryImageAdapter.ViewDetails lWallDetails = (GalleryImageAdapter.ViewDetails) v.getTag(v.getId());
                    lPostImageID = lWallDetails.iPicpalID;
                } else {
                    lPostImageID = (String) v.getTag();
                }

                // The picpal is taken from the adapter, so one missing from the list fails with a
                // toast.
                solmeraPicpal lPicpalFromAdapter = mAdapter.getPicpal(lPostImageID);
                if (lPicpalFromAdapter == null) {
                    Logger.d(TAG, "Couldn't find picpal for ID " + lPostImageID);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.picpal_failed_share, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                if (lPicpalFromAdapter.getiIsShared()) {
                    // The shared flag picks the dialog: a shared picpal offers to unpost, any
                    // other offers to post.
                    unpostDialogue(lPostImageID);
                } else {
                    postDialogue(lPostImageID);
                }
                break;


            case R.id.save_to_gallery: {

                Logger.d(TAG, "sharing through gallery clicked");
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }
                // The save button's plain tag is the picpal ID string.
                String lSaveImageID = (String) v.getTag();

                if (lSaveImageID == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Failed to save", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }

                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lSaveImageID);

                // Checks run in order: picpal exists, memories complete, convo finished or running
                // shares allowed, external storage writable. Only when all pass is the save dialog
                // shown.
                if (lPicpal == null) {
                    Logger.w(TAG, "This is an invalid picpal");
                    break;
                } else if (lPicpal.isOfTypeMemories() && !lPicpal.isMemoriesCompleted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteMemoriesPipcalToast();
                        }
                    });
                    break;
                } else if (!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare() && lPicpal.isOfTypeConvo() && !lPicpal.isConvoCompleted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteConvosPipcalToast();
                        }
                    });
                    break;
                } else if (!solmeraFileUtils.isExternalStorageWritable()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "External storage is not accessible", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                } else {
                    saveDialogue(lSaveImageID);
                }
                break;
            }

            case R.id.share_delete:
                Logger.d(TAG, "share_delete button clicked");
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }

                // Deleting needs the network. The actual deletion waits for the confirmation
                // dialog.
                if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    break;
                }

                String lDeletePicpalID = (String) v.getTag();
                DeleteConfirmationDialog(lDeletePicpalID);
                break;

            case R.id.share_social_icon:
                Logger.d(TAG, "ImageView is Clicked");
                // The social icon's ViewDetails gives the picpal whose collage options are shown.
                String lPicpalID = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.share_social_icon)).iPicpalID;
                showCollageOption(lPicpalID);
                break;
            case R.id.collage_image_item:
                Logger.d(TAG, "Collage Image is clicked");
                GalleryImageAdapter.CollageImageDetails lCollageDetail =
                        (GalleryImageAdapter.CollageImageDetails) v.getTag(v.getId());
                // A collage item with no detail or ID is ignored.
                if (lCollageDetail == null || lCollageDetail.iPicpalID == null) {
                    break;
                }
                final String lPicpalIDToShow = lCollageDetail.iPicpalID;
                Logger.d(TAG, "Collage image click for ID: " + lPicpalIDToShow);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (generateDetailViewImage(lPicpalIDToShow, true)) {
                            Logger.d(TAG, "Showing detailview");
                            ((HomeScreenActivity) getActivity()).showPicpalDetailView(lPicpalIDToShow);
                        }
                    }
                });
                break;
            case R.id.poke_button:
                Logger.d(TAG, "poke_button is Clicked");
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // Both the picpal ID and the user to poke come from the same PreviewImageDetails
                // under the poke button id.
                String lPokeShareID = ((GalleryImageAdapter.PreviewImageDetails)
                        v.getTag(R.id.poke_button)).iPicpalID;
                String lUserIDToPoke = ((GalleryImageAdapter.PreviewImageDetails)
                        v.getTag(R.id.poke_button)).iUserID;

                // A poke needs both IDs. Otherwise only the failure toast is shown.
                if (lPokeShareID != null && lUserIDToPoke != null) {
                    Logger.d(TAG, "Poking user " + lUserIDToPoke + " for PicpalID: " + lPokeShareID);
                    iPicpalEngine.sendPoke(lPokeShareID, lUserIDToPoke,
                            new solmeraPicpalEngineCallbacks.OnPokeSentListener() {
                                @Override
                                public void onPokeSent(String aError) {
                                    // Posted so the toast is shown from the main thread, whichever
                                    // thread calls back.
                                    if (aError != null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "Couldn't buzz user", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "Buzzed!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Couldn't buzz user", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;

            case R.id.friends_view_all:
                Logger.d(TAG, "view all friends from adapter clicked");
                final GalleryImageAdapter.ContactViewHolder lViewAllHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag(v.getId());

                // The status stays null when the holder or its contact is missing, and is then
                // passed as a null extra.
                String lViewAllUserStatus = null;

                if (lViewAllHolder != null && lViewAllHolder.iContact != null) {
                    lViewAllUserStatus = lViewAllHolder.iContact.getUserStatus();
                }
                Logger.d(TAG, "Viewall: lUserStatus: " + lViewAllUserStatus);

                Intent lMyFriendsIntent = new Intent(getActivity(), MyFriendsActivity.class);
                lMyFriendsIntent.putExtra("UserStatus", lViewAllUserStatus);
                startActivity(lMyFriendsIntent);
                break;

            case R.id.pending_picpal_request_yes:
                if (!checkAndCloseHamburger()) {
                    final GalleryImageAdapter.ContactViewHolder lPicpalCardYesHolder =
                            (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.pending_picpal_request_yes);
                    if (lPicpalCardYesHolder == null) {
                        Logger.e(TAG, "lPicpalCardHolder is null. Return");
                        break;
                    }

                    // A fresh copy is looked up in the store by the card's ID, so a picpal that
                    // has since been removed cannot start the camera.
                    solmeraPicpal lSkippingYesPicpal = solmeraPicpal.getMediaByMediaID(lPicpalCardYesHolder.iPicpal.getmID());
                    if (lSkippingYesPicpal == null) {
                        Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                        Logger.e(TAG, "lPicpalForSelfie is null");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    // The card advances before the owner and users checks below. If the camera
                    // then fails to start, the pending card has still moved on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextPendingPicpal(lPicpalCardYesHolder);
                        }
                    });
                    String lPendingOwnerString = lSkippingYesPicpal.getiOwner();
                    String lPendingInviteesString = lSkippingYesPicpal.getiUsersList();
                    if (lPendingOwnerString == null || lPendingOwnerString.isEmpty() || lPendingInviteesString == null || lPendingInviteesString.isEmpty()) {
                        Logger.e(TAG, "lOwnerSring or Invitees String is null. Return");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    Logger.d(TAG, "lOwnerString: " + lPendingOwnerString + "\n lInviteesString: " + lPendingInviteesString);
                    ((HomeScreenActivity) getActivity()).assignUsersList(lPendingOwnerString, lPendingInviteesString);

                    final String lPendingPicpalUsersList = ((HomeScreenActivity) getActivity()).iUsersListJSONString;

                    if (lPendingPicpalUsersList == null || lPendingPicpalUsersList.isEmpty()) {
                        Logger.e(TAG, "lHomeScreenUsersList is null. Return");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    // The camera is started without animation, using the same extras and request
                    // code as the convo buttons.
                    final String PendingPicpalID = lSkippingYesPicpal.getmID();
                    Logger.d(TAG, "iReceivedHuddleID: " + PendingPicpalID + " iUsersListJSONString: " + lPendingPicpalUsersList);
                    Intent lPendingPicpalIntent = new Intent(getActivity(),
                            CameraActivity.class);
                    lPendingPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                    lPendingPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, PendingPicpalID);
                    lPendingPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lPendingPicpalUsersList);
                    ((HomeScreenActivity) getActivity()).startCameraActivity(lPendingPicpalIntent, 523);
                }
                break;

            case R.id.pending_picpal_request_no:
                if (!checkAndCloseHamburger()) {
                    final GalleryImageAdapter.ContactViewHolder lPicpalCardHolder =
                            (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.pending_picpal_request_no);
                    if (lPicpalCardHolder == null) {
                        Logger.e(TAG, "lPicpalCardHolder is null. Return");
                        break;
                    }
                    // Skipping only advances to the next pending picpal. Nothing is sent.
                    solmeraPicpal lSkippingPicpal = lPicpalCardHolder.iPicpal;
                    if (lSkippingPicpal == null) {
                        Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                        break;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextPendingPicpal(lPicpalCardHolder);
                        }
                    });
                }
                break;

            case R.id.actionbar_menu:
                ((HomeScreenActivity) getActivity()).toggleHamburgerMenu();
                break;
            case R.id.friend_category_close:
                final GalleryImageAdapter.ContactViewHolder lSuggestedHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag();
                if (lSuggestedHolder == null) {
                    Logger.e(TAG, "lHolder is null. Return");
                    break;
                }
                // The close time is stored in the "HuddleConfig" preferences as milliseconds.
                solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "HuddleConfig");
                lPreference.setLastSuggestionCardShown(System.currentTimeMillis());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.markAndCloseSuggestedFriends(lSuggestedHolder);
                    }
                });

                // Messages posted to the same looper run in order. The suggested-friends card is
                // marked and closed before the next contact is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.showNextContactInAdapter(lSuggestedHolder);
                    }
                });
                break;
        }
    }

}
