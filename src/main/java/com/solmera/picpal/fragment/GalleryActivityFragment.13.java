package com.solmera.picpal.fragment;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.customview.solmeraTextView;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import java.util.ArrayList;
import java.util.List;

/**
 * Every runnable in this fragment is posted to the main looper, so adapter and view changes run on
 * the UI thread whatever thread calls in.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        View.OnTouchListener,
        CollageDownloadReceiver.Receiver,
        GalleryImageAdapter.OnPicpalDownloadListener,
        GalleryImageAdapter.OnTipsListener,
        GalleryImageAdapter.OnGalleryActionListener,
        AbsListView.OnScrollListener, AbsListView.RecyclerListener,
        GalleryImageAdapter.OnCameraPreviewListener {

    private static String TAG = "GalleryActivityFragment";

    RelativeLayout iActionbar;
    solmeraTextView iCount;
    Animator iCurrentAnimator;
    public ImageView iPromotionIcon;
    RelativeLayout iStartPicpalButtonContainer;

    private ListView mGalleryView;
    private SharedPreferences mProfile;

    private GalleryImageAdapter mAdapter;

    /**
     * Scroll the list to the given picpal if it is present in the adapter
     * and then update the camera icon
     *
     * @param aPicpalID
     */
    public void scrollToPendingPicpal(String aPicpalID) {

        Logger.d(TAG, "scrollToPicpal()++");
        if (aPicpalID == null || aPicpalID.isEmpty()) {
            Logger.e(TAG, "aPicpalID is either null or empty. Return");
            Logger.d(TAG, "scrollToPicpal()--");
            return;
        }

        // Ensure that mAdapter and mGallery view is not null
        if (mAdapter == null || mGalleryView == null) {
            Logger.e(TAG, "mAdapter or mGalleryView is null. Return");
            Logger.d(TAG, "scrollToPicpal()--");
            return;
        }

        // Get the index of the picpal in the adapter
        final int lIndex = mAdapter.getIndexOfPicpal(aPicpalID);

        // -1 means the picpal is not in the adapter; neither the scroll nor the camera icon update
        // happens then.
        if (lIndex == -1) {
            Logger.d(TAG, "index is -1. Cannot show");
            Logger.d(TAG, "scrollToPicpal()--");
            return;
        }

        Logger.d(TAG, "lIndex: " + lIndex);
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the picpal based on index
                int lPositionFromTop = iActionbar.getHeight();
                Logger.d(TAG, "setSelectionFromTop: lPositionFromTop: " + lPositionFromTop);
                mGalleryView.setSelection(lIndex);
            }
        });

        // Both runnables go to the same main looper, so the camera icon check runs only after
        // setSelection has been called.
        Handler lHandlerTwo = new Handler(Looper.getMainLooper());
        lHandlerTwo.post(new Runnable() {
            @Override
            public void run() {
                showHideCameraIcon();
            }
        });

        Logger.d(TAG, "scrollToPicpal()--");
    }

    /**
     * Computes the start bounds for zooming the given camera view
     * @param aViewToZoom
     */
    private void scaleCameraAnimation(View aViewToZoom) {

        Logger.d(TAG, "scaleCameraAnimation()++");
        // Any running zoom animation is cancelled so two zooms never overlap.
        if (iCurrentAnimator != null) {
            iCurrentAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the view being zoomed
        aViewToZoom.getGlobalVisibleRect(startBounds);

        // Set the offset to zero
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // The start bounds are widened along one axis to match the aspect ratio of the final
        // bounds. For example, a 100x100 start and a 200x100 final give a startScale of 1, a
        // startWidth of 200, and 50 added on each side.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {

            startScale = (float) startBounds.height() / finalBounds.height();

            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();

            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
    }


    /**
     * Checks whether the invitation card can be shown.
     * The card is not shown if the shown count in the shared preference is greater than zero.
     * On the first call the user's start time is saved and the card is not shown.
     * Otherwise the card can be shown if it has already been shown once or if the user
     * has spent more than 2 minutes since the start time.
     * @return boolean - true for can show
     *                   false for don't show
     */
    private boolean canShowInvitationCard() {

        Logger.d(TAG, "canShowInvitationCard()++");
        if (mProfile == null) {
            // The preferences are loaded lazily on first use; mode 0 is MODE_PRIVATE.
            mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        }
        int lShownCount = mProfile.getInt("CardShownCount", 0);
        long lUserSpentTime = mProfile.getLong("UserStartedTime", 0);
        Logger.d(TAG, "lShownCount: " + lShownCount + " lUserSpentTime: " + lUserSpentTime);


        // If the count is greater than 0 then the card has already been shown
        // Return false in this case
        if (lShownCount > 0) {
            Logger.d(TAG, "Usercard already shown");

            return false;
        }

        // See if the user's started time is zero
        // This means user just started using the app
        // Set the current time in millisecond
        // No need to check the options to show card or not
        // Return false
        if (lUserSpentTime == 0) {
            Logger.d(TAG, "User just started");
            // commit writes synchronously. The first call only records the start time and returns
            // false, so the card can appear at the earliest on a later call.
            mProfile.edit().putLong("UserStartedTime", System.currentTimeMillis()).commit();
            Logger.d(TAG, "canShowInvitationCard()--");
            return false;
        }

        // Get the flag which would be set when invitation card is shown for the first time
        // If the value is true then we can show the card as the initial conditions have already been meet
        // Return true
        boolean lIsInvitationCardShown = mProfile.getBoolean("isInvitationCardShown", false);
        Logger.d(TAG, "lUserSpentTime: " + lUserSpentTime + " lIsInvitationCardShown: " + lIsInvitationCardShown);
        // This flag is read only after the shown count check, so a positive count still hides the
        // card even when the flag is true.
        if (lIsInvitationCardShown) {
            Logger.d(TAG, "Invitationcard already shown. can show");
            return true;
        }

        // If value of the above flag is false, which means we have to check for other factors to decide about showing
        // invitation card

        // Check if the user has spent more than 2 minutes using the app
        long lUserSpentTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lUserSpentTime / 1000);
        Logger.d(TAG, "lUserSpentTimeDifference: " + lUserSpentTimeDifference);
        if (lUserSpentTimeDifference > 120L) {
            Logger.d(TAG, "User spent more than 2 min. Can show");
            Logger.d(TAG, "canShowInvitationCard()--");
            return true;
        }

        Logger.d(TAG, "canShowInvitationCard()--");
        return false;
    }

    /**
     * check if card can be shown and request adapter for friends card
     * check if dummy views are in right possition
     * wait and show
     */
    public void checkAndShowInvitationCard() {

        if (mProfile == null) {
            mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        }
        boolean lIsInvitationCardShown = mProfile.getBoolean("isInvitationCardShown", false);
        if (!lIsInvitationCardShown) {
            // The flag is committed before the delayed update is scheduled, so a second call
            // within the 500 ms sees it set and schedules nothing.
            saveShowInvitationCard();
            // The adapter is checked again when the runnable runs, because it may have been
            // cleared during the 500 ms delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        // With no dummy view, the friends layout is inserted and the list is
                        // refreshed only if the adapter reports a change. With a dummy view
                        // present, the list is just refreshed.
                        if (!mAdapter.isDummyViewPresent()) {
                            boolean lIsUpdated = mAdapter.setFriendsInvitationLayout(true);
                            if (lIsUpdated) {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }, 500);

        }
    }

    /**
     * store information about invitation card
     */
    private void saveShowInvitationCard(){

        if (mProfile == null) {
            mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        }
        mProfile.edit().putBoolean("isInvitationCardShown", true).commit();
        // Each edit is committed on its own, so the flag and the count are two separate writes.
        mProfile.edit().putInt("InitialShownCount", 1).commit();
    }
    /**
     * Releases the camera held by the adapter and starts a new picpal
     */
    public void checkAndStartCameraActivity() {

        Logger.d(TAG, "checkAndStartCameraActivity()++");
        // The release is posted to the main looper before the runnable below, so the adapter's
        // camera is stopped before startPicpal runs.
        stopAndReleaseCameraFromAdapter();

        Handler lAnimationHandler = new Handler(Looper.getMainLooper());
        lAnimationHandler.post(new Runnable() {
            @Override
            public void run() {

                View lView = getViewForStartPicpal();
                // Without a start card view holder the picpal is started straight away, without
                // the animation.
                if (lView == null || lView.getTag() == null
                        || !(lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder)) {
                    Logger.e(TAG, "Problem with lView not showing animation");
                    ((HomeScreenActivity) getActivity()).startPicpal();
                    return;
                }

                GalleryImageAdapter.StartPicpalViewHolder lViewHolder =
                        (GalleryImageAdapter.StartPicpalViewHolder) lView.getTag();
                if (lViewHolder.iUserImageOne == null) {
                    ((HomeScreenActivity) getActivity()).startPicpal();
                } else {
                    ((HomeScreenActivity) getActivity()).startPicpal();
                }
            }
        });
        Logger.d(TAG, "checkAndStartCameraActivity()--");
    }

    /**
     * stop all camera and release
     */
    public void stopAndReleaseCameraFromAdapter() {
        // Posting to the main looper lets this be called from any thread; the adapter is
        // null-checked only when the runnable runs.
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.stopCameraAndRelease();
                }
            }
        });
    }

    /**
     * Show and hide the camera icon
     */
    public void showHideCameraIcon() {

        // iIsFragmentInBackground is inherited; while it is set, neither the start view nor the
        // camera is touched.
        if (iIsFragmentInBackground) {
            return;
        }

        boolean lIsStartPicpalCameraVisible = isStartPicpalCardCameraVisible();
        if (lIsStartPicpalCameraVisible) {

            // Hide the start button and start the camera preview
            Logger.d(TAG, "showHideCameraIcon  : Hiding the start view button");
            ((HomeScreenActivity) getActivity()).hideStartView(iStartPicpalButtonContainer);

            // Camera assignment and preview setup are deferred to a later main-thread turn, after
            // the start button has been hidden.
            Handler lHandler = new Handler(Looper.getMainLooper());
            lHandler.post(new Runnable() {
                @Override
                public void run() {
                    assignCameraToVisibleView();
                    mAdapter.initializePreview(null);
                }
            });
        } else {
            ((HomeScreenActivity) getActivity()).showStartView(iStartPicpalButtonContainer);
            // When the start card camera is not visible, the camera is released so the adapter
            // does not keep it open.
            stopAndReleaseCameraFromAdapter();
        }
    }

    /**
     * Check and update user's status
     * @param aContact : contact for which updates to be performed
     */
    private void checkAndUpdateAdapterForUser(solmeraFacebookContact aContact) {

        Logger.d(TAG, "checkAndUpdateAdapterForUser()++");
        if (aContact == null) {
            Logger.e(TAG, "aUserID or status is null.. Return");
            Logger.d(TAG, "checkAndUpdateAdapterForUser()--");
            return;
        }

        String lUserID = aContact.getUserID();
        String lStatus = aContact.getUserStatus();

        if (lUserID == null || lStatus == null) {
            Logger.e(TAG, "aUserID or status is null.. Return");
            Logger.d(TAG, "checkAndUpdateAdapterForUser()--");
            return;
        }

        Logger.d(TAG, "userID: "  + lUserID + " Status: " + lStatus);

        // Check if status is both or invited
        if (lStatus.equals("both") || lStatus.equals("invited")) {

            Logger.d(TAG, "Removing from List if present");
            // Contacts with status "both" or "invited" are removed from the list. Status strings
            // are compared case-sensitively, and any other status changes nothing.
            mAdapter.removeContactFromList(lUserID, lStatus);
        } else if (lStatus.equals("pending")) {

            // Contact card is added only if the isContactShown flag is false
            if (!aContact.isContactShown()) {
                Logger.d(TAG, "Status is pending. Adding to top");
                // A pending contact already in the list is removed first, so adding it again does
                // not leave a duplicate.
                solmeraFacebookContact lContact = mAdapter.doesUserPresentInList(lUserID);
                if (lContact != null) {
                    Logger.d(TAG, "Found user in None friends list. Changing");
                    mAdapter.removeContactFromList(lUserID, lStatus);
                }

                mAdapter.addContactsToList(aContact);
            }

        } else if (lStatus.equals("none") && !aContact.isContactShown()) {
            // A "none" contact is added only if it is absent, and an existing entry is kept as it
            // is.
            solmeraFacebookContact lContact = mAdapter.doesUserPresentInList(lUserID);
            if (lContact == null) {
                mAdapter.addContactsToList(aContact);
            }
        }

        Logger.d(TAG, "checking if user present or not");
        Logger.d(TAG, "checkAndUpdateAdapterForUser()--");
    }

    /**
     * Set the adapter into the listView
     */
    private void setAdapterForList() {

        // The adapter is set on the main thread, and both fields are checked at the time the
        // runnable runs, not at the time of the call.
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null && mGalleryView != null) {
                    mGalleryView.setAdapter(mAdapter);
                }
            }
        });
    }

    /**
     * Release all the bitmap used in background and null it
     * @param view : View which needs to be cleared
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Clearing the callback detaches the drawable from the view, so the drawable no longer
            // refers back to it.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Recursion goes depth-first through every descendant; ImageViews are leaves here and
            // are cleared, not recursed into.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Used to clear the bitmap from image view as soon as the view is not needed
     * This would mainly be used in onscroll of the list where if the view is not shown then clear
     * the bitmap from various background imageview
     * @param aView
     */
    private void clearBitmapFromImageView(View aView) {
        Logger.d(TAG, "clearBitmapFromImageVIew()++");
        if (aView == null) {
            Logger.e(TAG, "aView is null");
            Logger.d(TAG, "clearBitmapFromImageVIew()--");
            return;
        }
        if (aView.getTag() == null || !(aView.getTag() instanceof GalleryImageAdapter.ViewHolder)) {
            Logger.e(TAG, "getTag is either null or notinstanceof Viewholder");
            Logger.d(TAG, "clearBitmapFromImageVIew()--");
            return;
        }
        GalleryImageAdapter.ViewHolder aViewHolder = (GalleryImageAdapter.ViewHolder) aView.getTag();

        if (aViewHolder.collageImage != null) {
            Logger.d(TAG, "assigning null to collage image");
            aViewHolder.collageImage.setImageBitmap(null);
        }
        // Assumes iPreviewImages has at least four entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int lPreviewCount = 0; lPreviewCount < 4; lPreviewCount++) {
            if (aViewHolder.iPreviewImages[lPreviewCount] != null) {
                aViewHolder.iPreviewImages[lPreviewCount].setImageBitmap(null);
            }
        }
        Logger.d(TAG, "clearBitmapFromImageVIew()--");
    }

    /**
     * Goes through the all the visible view and removes the cached collage bitmap
     * for cleanup
     */
    private void releaseVisibleViewsImage() {

        Logger.d(TAG, "releaseVisibleViewsImage()++");
        List<View> lVisibleViews = getAllVisibleView();
        if (lVisibleViews.isEmpty()) {
            Logger.e(TAG, "lVisibleViews are empty. Nothing to release()");
            Logger.d(TAG, "releaseVisibleViewsImage()--");
            return;
        }

        Logger.d(TAG, "iterating throught visibleview to release bitmap");
        for (final View lView : lVisibleViews) {

            if (lView.getTag() == null || !(lView.getTag() instanceof GalleryImageAdapter.ViewHolder)) {
                Logger.d(TAG, "getTag is either null or not instance of ViewHolder. Continue");
                continue;
            }

            Logger.d(TAG, "Releasing cache for viewholder");
            final GalleryImageAdapter.ViewHolder lHolder =
                    (GalleryImageAdapter.ViewHolder) lView.getTag();
            // Each holder gets its own posted release, and the adapter is checked again when that
            // runnable runs.
            Handler lHandler = new Handler(Looper.getMainLooper());
            lHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.releaseCacheForCollage(lHolder);
                        mAdapter.releaseCacheForPreviews(lHolder);
                    }
                }
            });
        }

    }

    /**
     * Generates the file to be shared
     * @param aFilePath: file path where the generated file to be saved
     * @param aPicpalID: picpal id for which the file needs to be generated
     * @return: the saved bitmap, or null if nothing could be saved
     */
    private Bitmap generateFileToBeShared(String aFilePath, String aPicpalID) {

        View lView = getViewForPicpal(aPicpalID);
        if (lView == null) {
            return null;
        } else {

            Bitmap aBitmap = null;
            // The tag of the view returned for a picpal must be a ViewHolder; a null or other tag
            // makes this line or the next one throw.
            GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) lView.getTag();
            if (lHolder.iPreviewLayout != null && lHolder.iPreviewLayout.getVisibility() == View.VISIBLE) {
                // Buttons one to four are checked in order and the last visible one wins, so only
                // one camera button is hidden even if several are visible.
                View lCameraButton = null;
                View lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_one);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE)
                        lCameraButton = lPossibleCameraButton;
                }
                lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_two);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE) {
                        lCameraButton = lPossibleCameraButton;
                    }
                }
                lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_three);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE) {
                        lCameraButton = lPossibleCameraButton;
                    }
                }
                lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_four);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE) {
                        lCameraButton = lPossibleCameraButton;
                    }
                }

                if (lCameraButton != null) {
                    // The visible camera button is hidden only for the capture below and is made
                    // visible again right after it, so it does not appear in the saved image.
                    lCameraButton.setVisibility(View.INVISIBLE);
                }

                if (lHolder.iPreviewUpdateBorder != null) {
                    for (int i = 0 ; i < lHolder.iPreviewUpdateBorder.length; i++) {
                        if (lHolder.iPreviewUpdateBorder[i] != null) {
                            if (lHolder.iPreviewUpdateBorder[i].getVisibility() == View.VISIBLE) {
                                // Visible update borders are set INVISIBLE for the capture; only
                                // the camera button and the camera layout are restored after it.
                                lHolder.iPreviewUpdateBorder[i].setVisibility(View.INVISIBLE);
                            }

                            if (lHolder.iCameraLayout[i] != null && lHolder.iCameraLayout[i].getVisibility() != View.INVISIBLE) {
                                if (lHolder.iCameraLayout[i].getVisibility() == View.GONE) {

                                } else {

                                }
                            }
                        }
                    }
                }

                View lPossibleCameraLayout = null;
                // Only the first camera layout that is neither INVISIBLE nor GONE is hidden and
                // later restored.
                for (int i = 0; i < lHolder.iCameraLayout.length; i++) {
                    if (lHolder.iCameraLayout[i] != null) {
                        if (lHolder.iCameraLayout[i].getVisibility() != View.INVISIBLE
                                && lHolder.iCameraLayout[i].getVisibility() != View.GONE) {
                            lPossibleCameraLayout = lHolder.iCameraLayout[i];
                            break;
                        }
                    }
                }
                if (lPossibleCameraLayout != null) {
                    lPossibleCameraLayout.setVisibility(View.INVISIBLE);
                }

                // The overlays were hidden with INVISIBLE rather than GONE, so the container keeps
                // its layout and the captured image has the same size and arrangement as on
                // screen.
                aBitmap = solmeraImageUtils.saveBitmapFromView(getActivity().getApplicationContext(), aFilePath, lHolder.iImageViewContainer);

                if (lCameraButton != null)
                    lCameraButton.setVisibility(View.VISIBLE);

                if (lPossibleCameraLayout != null) {
                    lPossibleCameraLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a visible preview layout, the collage image is captured only when it is
                // visible; otherwise the method returns null.
                if (lHolder.collageImage != null && lHolder.collageImage.getVisibility()  == View.VISIBLE) {
                    aBitmap = solmeraImageUtils.saveBitmapFromView(getActivity().getApplicationContext(), aFilePath, lHolder.collageImage);
                }

            }
            return aBitmap;
        }

    }


    /**
     * Update preview border based on the check for each user
     */
    private void UpdatePreviewBorderForVisibleView() {

        Logger.d(TAG, "UpdatePreviewBorderForVisibleView()++");
        ArrayList<View> lVisibleViewsList = getAllVisibleView();
        for (View lView : lVisibleViewsList) {

            // Contact and start card holders carry no preview borders and are skipped; any other
            // non-null tag is cast to ViewHolder.
            if (lView.getTag() == null
                    || lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder
                    || lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
                Logger.w(TAG, "UpdatePreviewBorderForVisibleView: lView.getTag is either null or an instace of contactviewholder");
                continue;
            }

            GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) lView.getTag();
            if (lHolder != null) {
                String lPicpalID = lHolder.iCollageID;

                solmeraPicpal lPicpal = mAdapter.getPicpal(lPicpalID);
                if (lPicpal == null) {
                    continue;
                }

                // Picpals of the memories type keep their borders unchanged.
                if (lPicpal.isOfTypeMemories()) {
                    Logger.w(TAG, "UpdatePreviewBorderForVisibleView: Picpal if of type memories");
                    continue;
                }



                // Assumes iPreviewUpdateBorder has at least four entries, the same as the preview
                // images.
                for (int lPreviewPosition = 0; lPreviewPosition < 4; lPreviewPosition++) {
                    if (lHolder.iPreviewUpdateBorder[lPreviewPosition] != null) {
                        if (lHolder.iPreviewUpdateBorder[lPreviewPosition].getTag() != null) {
                            GalleryImageAdapter.PreviewImageDetails aDetail =
                                    (GalleryImageAdapter.PreviewImageDetails) lHolder.iPreviewUpdateBorder[lPreviewPosition].getTag();
                            // Each preview border is shown or hidden for its own user according to
                            // the picpal's rule for that user ID.
                            if (lPicpal.shouldShowPreviewBorderUserID(aDetail.iUserID) == true) {
                                Logger.d(TAG, "UpdatePreviewBorderForVisibleView: Showing Preview border for user");
                                mAdapter.hideOrShowBorderForView(lHolder, aDetail.iPicpalID, aDetail.iUserID, true);
                            } else {
                                Logger.d(TAG, "UpdatePreviewBorderForVisibleView: Showing Preview border for user");
                                mAdapter.hideOrShowBorderForView(lHolder, aDetail.iPicpalID, aDetail.iUserID, false);

                            }
                        }
                    }
                }
            }
        }
        Logger.d(TAG, "UpdatePreviewBorderForVisibleView()--");
    }


    /**
     * Change the notification count
     * @param aNotificationCount
     */
    private void changeNotification(int aNotificationCount) {
        Logger.d(TAG, "changeNotification()++");
        Logger.d(TAG, "changeNotification: aNotificationCount: " + aNotificationCount);
        // A zero or negative count hides the badge.
        if (aNotificationCount > 0) {
            iCount.setVisibility(View.VISIBLE);
            // The count is turned into a String on purpose, because setText with an int would be
            // read as a string resource ID.
            iCount.setText("" + aNotificationCount);
        } else {
            iCount.setVisibility(View.GONE);
        }
        Logger.d(TAG, "changeNotification()--");
    }


    /**
     * Shows or hides the promotion icon and sets its click listener
     * @param aIsPromoAvailable
     */
    public void changePromoStatus(boolean aIsPromoAvailable) {
        Logger.d(TAG, "changePromoStatus()++");
        if (iPromotionIcon != null) {
            if (aIsPromoAvailable) {
                iPromotionIcon.setVisibility(View.VISIBLE);
                // The listener is attached only while the icon is visible and removed when it is
                // hidden. With a null icon nothing changes.
                iPromotionIcon.setOnClickListener(this);
            } else {
                iPromotionIcon.setOnClickListener(null);
                iPromotionIcon.setVisibility(View.GONE);
            }
            Logger.d(TAG, "changePromoStatus()--");
        }

    }

    /**
     * Returns true only when the menu was open and has now been closed. Assumes the host activity
     * is a HomeScreenActivity.
     */
    public boolean checkAndCloseHamburger() {
        boolean lIsClosed  = false;
        if (((HomeScreenActivity)getActivity()).isHamburgerMenuOpened() ) {
            ((HomeScreenActivity)getActivity()).closeHamburgerMenu();
            lIsClosed = true;
        }
        return lIsClosed;
    }

}
