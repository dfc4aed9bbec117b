package com.solmera.picpal.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import com.solmera.picpal.receiver.CollageDownloadReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivityFragment extends GroupieBaseFragment implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        View.OnTouchListener,
        CollageDownloadReceiver.Receiver,
        GalleryImageAdapter.OnPicpalDownloadListener,
        GalleryImageAdapter.OnTipsListener,
        GalleryImageAdapter.OnGalleryActionListener,
        AbsListView.OnScrollListener,
        AbsListView.RecyclerListener,

        GalleryImageAdapter.OnCameraPreviewListener {
    private static String TAG = "GalleryActivityFragment";

    private GalleryImageAdapter mAdapter;

    /**
     * checkAndRemoveOwnerCache iterates this list directly. Null entries are skipped, but the list
     * itself must be set.
     */
    public List<solmeraPicpal> iPendingPicpalsList;

    public solmeraPicpalEngine iPicpalEngine;

    View iGalleryCover;

    RelativeLayout iAnimationLayout;

    GalleryActivityFragment myThis = this;

    /**
     * Builds the detail-view image file for a picpal. Returns false for a null ID, when no path
     * can be made, or when no bitmap is produced. The optional progress dialog is dismissed on
     * every return path, so any new exit must dismiss it too.
     */
    private boolean generateDetailViewImage(String aPicpalID, boolean aShowRemainingTaskDialog) {
        if (aPicpalID == null) {
            return false;
        }

        ProgressDialog lDialog = null;
        if (aShowRemainingTaskDialog) {
            lDialog = ProgressDialog.show(getActivity(), "", "", true);
        }

        String lDetailViewFilePath = solmeraFileUtils.generatePicpalDetailViewFile(getActivity(), aPicpalID);
        if (lDetailViewFilePath == null) {
            if (lDialog != null) {
                lDialog.dismiss();
            }
            return false;
        }

        File lDetailViewFile = new File(lDetailViewFilePath);
        // A file left from an earlier run is deleted before generating, so it is not left in place
        // of the new output.
        if (lDetailViewFile.exists()) {
            Logger.d(TAG, "lDetailViewFile exists. Deleting");
            lDetailViewFile.delete();
            lDetailViewFile = new File(lDetailViewFilePath);
        }

        Bitmap lBitmap = generateFileToBeShared(lDetailViewFilePath, aPicpalID);

        if (lBitmap == null) {
            Logger.e(TAG, "lBitmap is null. Return");
            if (lDialog != null) {
                lDialog.dismiss();
            }
            return false;
        }

        // Only the file written from this bitmap is needed, and the caller gets just a boolean, so
        // its pixel memory is freed at once. Nothing may use lBitmap after this line.
        lBitmap.recycle();

        if (lDialog != null) {
            lDialog.dismiss();
        }

        return true;
    }

    private void setActionbarBottom(int aNewBottomCoOrdinate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        } ) ;
    }

    /**
     * The touch listener is tied to visibility: it is set only while the cover is shown and
     * cleared when it is hidden.
     */
    public void setGalleryCoverVisibility(boolean aVisibility) {
        if (aVisibility == true) {
            iGalleryCover.setVisibility(View.VISIBLE);
            iGalleryCover.setOnTouchListener(this);
        } else {
            iGalleryCover.setVisibility(View.GONE);
            iGalleryCover.setOnTouchListener(null);
        }
    }

    /**
     * Draws a ring over the given rect, in iAnimationLayout coordinates, and scales and fades it.
     * The ring is removed when the animation ends, but iAnimationLayout stays visible. With a null
     * rect it only logs, and aListener is never called.
     */
    public void AnimateRipple(Rect aViewCoOrdinate, solmeraAnimationCallback.onAnimationCompleteListener aListener) {
        Logger.d(TAG, "AnimateRipple()++");

        if (aViewCoOrdinate == null) {
            Logger.e(TAG, "aViewCoOrdinate is null. return");
        } else {
            iAnimationLayout.setVisibility(View.VISIBLE);
            final ImageView lAnimationDot = new ImageView(getActivity());
            lAnimationDot.setBackgroundResource(R.drawable.ripple_ring);

            int lViewLeft = aViewCoOrdinate.left;
            int lViewTop = aViewCoOrdinate.top;
            Logger.d(TAG, "lViewTop: " + lViewTop + " lViewTop: " + lViewTop);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aViewCoOrdinate.width(), aViewCoOrdinate.height());
            params.leftMargin = lViewLeft;
            params.topMargin=  lViewTop;

            iAnimationLayout.addView(lAnimationDot, params);

            // The animation is started from a post so the ring is first placed at the given
            // margins.
            lAnimationDot.post(new Runnable() {
                @Override
                public void run() {
                    Rect lGlobalRect = solmeraImageUtils.getScreenRect(getActivity());
                    if (lGlobalRect == null) {
                        lGlobalRect = new Rect();
                    }

                    Animation lRippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scalewithalpha_around_center_anim);
                    lRippleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    lRippleAnimation.setFillAfter(false);
                    lRippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");
                            iAnimationLayout.removeView(lAnimationDot);
                            if (aListener != null) {
                                aListener.onAnimationComplete(null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    lAnimationDot.startAnimation(lRippleAnimation);
                }
            });

            Logger.d(TAG, "AnimateRipple()--");
        }
    }

    /**
     * Like AnimateRipple, but the black circle keeps its final scale (fillAfter true) and is never
     * removed, so it keeps covering the area after the listener is called. With a null rect
     * aListener is never called.
     */
    public void AnimateExpandBlack(Rect aViewCoOrdinate, solmeraAnimationCallback.onAnimationCompleteListener aListener) {
        Logger.d(TAG, "AnimateExpandBlack()++");

        if (aViewCoOrdinate == null) {
            Logger.e(TAG, "aViewCoOrdinate is null. return");
        } else {
            iAnimationLayout.setVisibility(View.VISIBLE);
            final ImageView lAnimationDot = new ImageView(getActivity());
            lAnimationDot.setBackgroundResource(R.drawable.black_circular_view);

            int lViewLeft = aViewCoOrdinate.left;
            int lViewTop = aViewCoOrdinate.top;
            Logger.d(TAG, "lViewTop: " + lViewTop + " lViewTop: " + lViewTop);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aViewCoOrdinate.width(), aViewCoOrdinate.height());
            params.leftMargin = lViewLeft;
            params.topMargin=  lViewTop;

            iAnimationLayout.addView(lAnimationDot, params);

            lAnimationDot.post(new Runnable() {
                @Override
                public void run() {
                    Rect lGlobalRect = solmeraImageUtils.getScreenRect(getActivity());
                    if (lGlobalRect == null) {
                        lGlobalRect = new Rect();
                    }

                    Animation lBlackAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_around_centre_anim);
                    lBlackAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    lBlackAnimation.setFillAfter(true);
                    lBlackAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");
                            if (aListener != null) {
                                aListener.onAnimationComplete(null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    lAnimationDot.startAnimation(lBlackAnimation);
                }
            });

            Logger.d(TAG, "AnimateExpandBlack()--");
        }
    }

    /**
     * Disables the view and re-enables it on the main looper after aDurationInMillis. Each call
     * posts its own re-enable, so an earlier call's timer can enable the view while a later call's
     * period is still running.
     */
    private void disableClickForView(final View aView, long aDurationInMillis) {
        Logger.d(TAG, "disableClickForView()++");
        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "disableClickForView()--");
            return;
        }

        Logger.d(TAG, "Disabling click for view for duration: " + aDurationInMillis);
        aView.setEnabled(false);
        final View myView = aView;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                myView.setEnabled(true);
            }
        }, aDurationInMillis);
        Logger.d(TAG, "disableClickForView()--");
    }

    /**
     * Asks whether to send a friend request to the suggested contact. Yes sends it, No hides the
     * suggestion for good, and Not now does nothing. Both Yes and No first check the network and
     * only show a toast when it is down.
     */
    private void showSuggestedFriendDialog(final solmeraFacebookContact aContact) {
        Logger.d(TAG, "showSuggestedFriendDialog()++");
        if (aContact == null) {
            Logger.d(TAG, "showSuggestedFriendDialog()--");
            return;
        }

        Logger.d(TAG, "Showing dialog for user: " + aContact.getiDisplayName());
        solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
        lDialog.showDialogWithoutTitleAndThreeOptions(
                getActivity(),
                getActivity().getResources().getString(R.string.suggested_friend_invitation_dialog_body_one) + " "
                        + aContact.getiDisplayName() + " "
                        + getActivity().getResources().getString(R.string.suggested_friend_invitation_dialog_body_two),
                getActivity().getResources().getString(R.string.yes),
                getActivity().getResources().getString(R.string.no),
                getActivity().getResources().getString(R.string.not_now),
                new solmeraDialogUtils.OnDialogButtonsWithThreeOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                                }
                            });
                        } else {
                            // myThis is used because inside the anonymous listener "this" is the
                            // listener. The event name therefore starts with the fragment's class
                            // name.
                            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Friend Request Sent");
                            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Sent"), null);
                            iPicpalEngine.sendFriendRequest(aContact.getUserID(), null, new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
                                @Override
                                public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails) {
                                    // The suggestion list is rebroadcast only when the request
                                    // succeeds. A failed request leaves things as they were.
                                    if (aError == null) {
                                        solmeraBroadcastUtils.broadcastUpdateSuggestion(getActivity(), true);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNoButtonClick() {
                        if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        } else {
                            // Marks the contact so it is not suggested again. The engine takes a
                            // list, so a one-item list is built.
                            aContact.setSuggestedContactShownStatus("never");
                            ArrayList<solmeraFacebookContact> lContactList = new ArrayList<solmeraFacebookContact>();
                            lContactList.add(aContact);

                            iPicpalEngine.setSuggestedFriendsStatus(lContactList, false, new solmeraPicpalEngineCallbacks.OnSuggestedFriendsListener() {
                                @Override
                                public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                                    if (aError == null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                solmeraFacebookContact.removeContact(aContact.getUserID());
                                            }
                                        });

                                        // Messages posted to the main looper with no delay run in
                                        // posting order. The contact is removed before the
                                        // contacts are refreshed and the suggestions reloaded.
                                        // updateSuggestedViewHolder posts next, so the card is
                                        // redrawn only after both of these have run.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((PicpalApplication) getActivity().getApplicationContext()).refreshFacebookContact();
                                                mAdapter.getAllSuggestedFriends();
                                            }
                                        });
                                        updateSuggestedViewHolder();

                                        solmeraBroadcastUtils.broadcastUpdateSuggestion(getActivity(), true);
                                    }
                                }
                            });
                        }
                    }

                    // Choosing "not now" changes nothing, so the same contact can be offered
                    // again.
                    @Override
                    public void onNotNowButtonClick() {

                    }
                });
        Logger.d(TAG, "showSuggestedFriendDialog()--");
    }

    /**
     * Returns the first visible row tagged with a ContactViewHolder, or null when no contact card
     * is on screen.
     */
    private View getContactViewHolder() {
        View lContactView = null;
        ArrayList<View> lVisibleViews = getAllVisibleView();
        for (View lView : lVisibleViews) {
            if (lView == null) {
                continue;
            }
            if (lView.getTag() == null) {
                continue;
            }
            if (!(lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder)) {
                continue;
            }

            lContactView = lView;
            break;
        }

        return lContactView;
    }

    private void updateSuggestedViewHolder() {
        Logger.d(TAG, "updateSuggestedViewHolder()++");

        // Runs on the main looper because the engine callbacks that reach this method are not
        // shown to be on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "updateSuggestedViewHolder(): getting viewholder");
                View lViewToUpdate = getContactViewHolder();
                if (lViewToUpdate == null) {
                    Logger.e(TAG, "updateSuggestedViewHolder(): lViewToUpdate is null. Return");
                    return;
                }

                Logger.d(TAG, "updateSuggestedViewHolder(): updating viewholder");
                // Any failure while redrawing the card is caught and printed, so it cannot end the
                // posted runnable with an exception.
                try {
                    mAdapter.showAndUpdateContactsCard((GalleryImageAdapter.ContactViewHolder)lViewToUpdate.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For each pending picpal owned by another user whose contact status is "both", this refreshes
     * the visible row's image tag and drops Picasso's cached copies of both participant media
     * files. aUserID is only checked for null, and every pending picpal is examined.
     * iPendingPicpalsList, iPicpalEngine and its profile user must be non-null.
     */
    private void checkAndRemoveOwnerCache(String aUserID) {
        Logger.d(TAG, "checkAndRemoveOwnerCache()++");
        if (aUserID == null) {
            Logger.e(TAG, "checkAndRemoveOwnerCache: aUserID is null");
            Logger.d(TAG, "checkAndRemoveOwnerCache()--");
            return;
        }

        for (solmeraPicpal lPicpalToCheck : iPendingPicpalsList) {
            if (lPicpalToCheck == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lPicpalToCheck is null");
                continue;
            }

            String lOwerString = lPicpalToCheck.getiOwner();
            Logger.d(TAG, "checkAndRemoveOwnerCache: lOwerString: " + lOwerString);
            if (lOwerString == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lOwnerString is null");
                continue;
            }

            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwerString);
            Logger.d(TAG, "checkAndRemoveOwnerCache: lOwnerID: " + lOwnerID);

            if (lOwnerID == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lOwnerID is null");
                continue;
            }

            // Picpals owned by the current user are skipped.
            if (lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lOwnerID matches with this user is null");
                continue;
            }

            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);
            if (lContact == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lContact is null");
                continue;
            }

            String lUserStatus = lContact.getUserStatus();
            Logger.d(TAG, "checkAndRemoveOwnerCache: lUserStatus: " + lUserStatus);

            // Only the exact status "both" triggers a refresh. A null or any other status is only
            // logged.
            if (lUserStatus != null && lUserStatus.equals("both")) {
                View lViewToUpdate = getViewForPicpal(lPicpalToCheck.getmID());
                if (lViewToUpdate != null
                        && lViewToUpdate.getTag() != null
                        && lViewToUpdate.getTag() instanceof GalleryImageAdapter.ViewHolder) {
                    Logger.e(TAG, "checkAndRemoveOwnerCache: checking view detail");
                    // The row is refreshed only when its item layout holds ViewDetails under
                    // R.id.gallery_item. Rows that are off screen or recycled are skipped, and
                    // their files are still invalidated below.
                    if (((GalleryImageAdapter.ViewHolder)lViewToUpdate.getTag()).iGalleryItemLayout.getTag(R.id.gallery_item) != null
                            && ((GalleryImageAdapter.ViewHolder)lViewToUpdate.getTag()).iGalleryItemLayout.getTag(R.id.gallery_item) instanceof GalleryImageAdapter.ViewDetails) {
                        Logger.e(TAG, "checkAndRemoveOwnerCache: refreshing viewdetail");
                        GalleryImageAdapter.ViewDetails lDetail = (GalleryImageAdapter.ViewDetails) ((GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag()).iGalleryItemLayout.getTag(R.id.gallery_item);
                        mAdapter.assignIntermediateImageTag(((GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag()), lPicpalToCheck, lDetail);
                    }
                }

                String lPathWithoutText = solmeraFileUtils.generateParticipantMediaFile(getActivity(), lPicpalToCheck.getmID(), lContact.getUserID());
                String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(getActivity(), lPicpalToCheck.getmID(),lContact.getUserID());
                Logger.d(TAG, "checkAndRemoveOwnerCache: lPathWithoutText: " + lPathWithoutText + " lPathWithText: " + lPathWithText);
                // Invalidating makes Picasso reload each file from disk on the next request. A
                // null path is skipped on its own, without affecting the other.
                if (lPathWithoutText != null) {
                    solmeraPicasso.with(getActivity()).invalidate(new File(lPathWithoutText));
                }
                if (lPathWithText != null) {
                    solmeraPicasso.with(getActivity()).invalidate(new File(lPathWithText));
                }
            } else {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lUserStatus is either null or not both");
            }
        }

        Logger.d(TAG, "checkAndRemoveOwnerCache()--");
    }
}
