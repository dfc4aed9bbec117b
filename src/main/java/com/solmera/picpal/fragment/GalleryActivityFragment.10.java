package com.solmera.picpal.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;
import com.solmera.picpal.receiver.CollageDownloadReceiver;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that shows the picpal gallery in a ListView and acts as the listener for list, scroll,
 * touch and recycle events, for collage download results and for the adapter's download, tips,
 * action and camera preview callbacks.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements
        AdapterView.OnItemClickListener,
        View.OnClickListener, AbsListView.OnScrollListener,
        View.OnTouchListener, CollageDownloadReceiver.Receiver,
        GalleryImageAdapter.OnPicpalDownloadListener, GalleryImageAdapter.OnTipsListener,
        GalleryImageAdapter.OnGalleryActionListener, AbsListView.RecyclerListener,
        GalleryImageAdapter.OnCameraPreviewListener {
    private static String TAG = "GalleryActivityFragment";
    public solmeraPicpalEngine iPicpalEngine;
    private SharedPreferences mProfile;
    private ListView mGalleryView;
    private GalleryImageAdapter mAdapter;
    public ArrayList<solmeraPicpal> mCollageImagesList;
    private ProgressDialog iProgress;

    /**
     * Cancels an existing shared picpal in the server and removes it from the database
     *
     * @param aPicpalID ID of the picpal to be removed
     */
    private void unshareImage(final String aPicpalID, final String aShareType) {

        // The dialog is shown before any check, so every early return below has to dismiss it, or
        // it stays on screen.
        iProgress = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.unshare), true);
        Logger.d(TAG, "unshareImage called");

        if (aPicpalID == null) {
            Logger.e(TAG, "aShareID is null. Return");
            iProgress.dismiss();
            return;
        }
        Logger.d(TAG, "getting picpal of clicked Image ");

        if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            iProgress.dismiss();
            return;
        }

        // The adapter resolves the ID to its picpal; an ID the adapter does not hold yields null
        // and ends the unshare with no request sent.
        final solmeraPicpal lClickedImagePicpal = mAdapter.getPicpal(aPicpalID);

        if (lClickedImagePicpal == null) {
            Logger.d(TAG, "Couldn't find picpal for ID " + aPicpalID);
            iProgress.dismiss();
            return;
        }

        // Each missing profile value is read as null, and string concatenation then puts the text
        // "null" into the request URL.
        String lAccessToken = mProfile.getString("AccessToken", null);
        String lRefreshToken = mProfile.getString("RefreshToken", null);
        String lUserID = mProfile.getString("PhoneNumber", null);
        Logger.d(TAG, "unsharing image with ID " + lClickedImagePicpal.getiShareID());

        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(getActivity());
        RequestQueue lQueue = volley.getRequestQueue();

        // The unshare call is a GET, and the user, tokens, share type and share ID all go in the
        // query string.
        StringRequest myReq = new StringRequest(Request.Method.GET, FeedConfig.getCollageImageWallUnshareUrl()
                + "user_id=" + lUserID + "&&access_token="
                + lAccessToken + "&&refresh_token=" + lRefreshToken + "&&"
                + HuddleJSONInfo.KEY_WALL_ITEM_SHARE_TYPE + "=" + aShareType + "&&"
                + HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID + "=" + lClickedImagePicpal.getiShareID(),
                new Response.Listener<String>() {
                    // Volley delivers responses on the main thread, so the dialog and the list can
                    // be touched here directly.
                    @Override
                    public void onResponse(String response) {
                        Logger.d(TAG, response.toString());
                        // Checked again because the dialog may already be gone by the time the
                        // response arrives.
                        if (iProgress != null && iProgress.isShowing()) {
                            Logger.d(TAG, "Dismissing iProgress");
                            iProgress.dismiss();
                        }
                        Logger.d(TAG, "updating Database of picpal");
                        lClickedImagePicpal.setiIsShared(false);
                        lClickedImagePicpal.setiShareID(aPicpalID);
                        lClickedImagePicpal.save();
                        Logger.d(TAG, "Deleting file");
                        // The shared-wall record is looked up here, before deleteWallByPicpalID
                        // removes it below, so its image path can still be read.
                        solmeraSharedPicpal lUnsharePicpal = solmeraSharedPicpal.getWallByShareID(lClickedImagePicpal.getiShareID());
                        if (lUnsharePicpal != null) {
                            Logger.d(TAG, "Getting imagepath from lUnsharePicpal");
                            String lImagePath = lUnsharePicpal.getiSharedImagePath();

                            if (lImagePath != null && !lImagePath.isEmpty()) {
                                Logger.d(TAG, "Deleting image at path " + lImagePath);
                                deleteFile(lImagePath);
                            }
                        }

                        // The adapter row is refreshed before the wall record is deleted.
                        updatePicpal(lClickedImagePicpal.getmID(), null);
                        Logger.d(TAG, "Deleting from database");
                        solmeraSharedPicpal.deleteWallByPicpalID(lClickedImagePicpal.getiShareID());
                    }

                }, new Response.ErrorListener() {

            // On failure no local state is changed; the user only sees a toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, "Response with Error");
                if (iProgress != null && iProgress.isShowing()) {
                    Logger.d(TAG, "Dismissing iProgress");
                    iProgress.dismiss();
                }
                Toast.makeText(getActivity(), R.string.wall_unshare_failed, Toast.LENGTH_SHORT).show();
            }
        });

        Logger.d(TAG, "Adding unshare request to queue");

        lQueue.add(myReq);
    }

    /**
     * Deletes shared file from the location
     *
     * @param aMediaID Path of the file to be deleted
     */
    private void deleteFile(String aMediaID) {

        Logger.d(TAG, "deleteFile called");
        // A null path is ignored, and so is a path with no file behind it.
        if (aMediaID == null) {
            Logger.d(TAG, "aMediaID is null. Returning");
            return;
        }

        Logger.d(TAG, "Deleting with aMediaID " + aMediaID);
        File lUnsharedPicpalFile = new File(aMediaID);
        if (lUnsharedPicpalFile.exists()) {
            Logger.d(TAG, "File exists. Deleting");
            lUnsharedPicpalFile.delete();
        }
    }

    /**
     * Toggles the like state of one picpal: a liked picpal gets unliked, any other gets liked.
     */
    private void handleLike(final String aShareID) {
        final solmeraPicpal lLikedPicpal = mAdapter.getPicpal(aShareID);
        // The in-progress flag is set and pushed to the adapter before the request is sent; only
        // the success branches below clear it.
        lLikedPicpal.setiIsLikeUpdateInProgress(true);

        mAdapter.updatePicpal(lLikedPicpal);

        if (iPicpalEngine != null) {
            // This is null when the row is scrolled off screen; then only the data is updated, not
            // the view.
            final View lClickedLikeView = getViewForPicpal(aShareID);

            Logger.d(TAG, "lLiked: " + lLikedPicpal.iIsLiked());

            if (!lLikedPicpal.iIsLiked()) {
                Logger.d(TAG, "Liking pic");
                if (lClickedLikeView != null) {
                    Logger.e(TAG, "lLikedView is not null");
                    // The heart is flipped at once, before the server answers.
                    mAdapter.handleLike(lClickedLikeView, lLikedPicpal, true);
                }

                iPicpalEngine.likePicpal(aShareID, new solmeraPicpalEngineCallbacks.onPicpalLikeListener() {
                    @Override
                    public void onResponse(String aError, long aTimeStamp, int aLikeCount, int aCommentCount) {
                        if (aError != null) {
                            Logger.d(TAG, "Error response is not null");
                        } else {
                            // Seconds, not milliseconds: 12_345_678 ms becomes 12_345 s. The same
                            // value serves as both like time and last-update time.
                            long l = (System.currentTimeMillis()) / 1000;
                            Logger.d("LikesTest:" + TAG, "Likes " + aLikeCount);
                            Logger.d(TAG, "success for liked at time stamp " + l);
                            // The stored like time is what unlikePicpal is given later, when this
                            // picpal is unliked.
                            lLikedPicpal.setiLikedTimeStamp(l);
                            lLikedPicpal.setiLikesCount(aLikeCount);
                            lLikedPicpal.setiCommentCount(aCommentCount);
                            lLikedPicpal.setiLastUpdated(l);
                            lLikedPicpal.setiIsLiked(true);

                            lLikedPicpal.save();

                            // update view after like service correct response

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    // The view is looked up again here because the row may have
                                    // scrolled or been recycled since the request started.
                                    View lClickedLikeView = getViewForPicpal(aShareID);
                                    if (lClickedLikeView != null) {
                                        Logger.e(TAG, "lLikedView is not null");
                                        mAdapter.handleLike(lClickedLikeView, lLikedPicpal, lLikedPicpal.isiIsLiked());
                                    }
                                }
                            });

                            //update likes and comment count after like service

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    View lVisibleView = getViewForPicpal(aShareID);
                                    Logger.d("LikesCountTest: " + TAG, "Updating likes and comments 4");
                                    mAdapter.updateLikeAndCommentCount(aShareID, lVisibleView);
                                    lLikedPicpal.setiIsLikeUpdateInProgress(false);
                                }
                            });

                        }
                    }
                });
            } else {
                if (lClickedLikeView != null) {
                    mAdapter.handleLike(lClickedLikeView, lLikedPicpal, false);
                }

                // The like time saved at like time is sent back to the server with the unlike.
                iPicpalEngine.unlikePicpal(aShareID, lLikedPicpal.getiLikedTimeStamp(), new solmeraPicpalEngineCallbacks.OnPicpalUnLikedListener() {
                    @Override
                    public void onResponse(String aError, int aLikeCount, int aCommentCount) {
                        if (aError != null) {
                            Logger.d(TAG, "Error response is null" + aError);
                        } else {
                            Logger.d("LikesTest:" + TAG, "Likes " + aLikeCount);
                            lLikedPicpal.setiLastUpdated((System.currentTimeMillis()) / 1000);
                            lLikedPicpal.setiLikesCount(aLikeCount);
                            lLikedPicpal.setiCommentCount(aCommentCount);
                            lLikedPicpal.setiIsLiked(false);

                            lLikedPicpal.save();

                            // Updating view in adapter after response from unlike service

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    View lClickedLikeView = getViewForPicpal(aShareID);
                                    if (lClickedLikeView != null) {
                                        Logger.e(TAG, "lLikedView is null");
                                        mAdapter.handleLike(lClickedLikeView, lLikedPicpal, lLikedPicpal.isiIsLiked());
                                    }
                                }
                            });


                            // update likes and comment count after unlike service

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    View lVisibleView = getViewForPicpal(aShareID);
                                    Logger.d("LikesCountTest: " + TAG, "Updating likes and comments 3");
                                    mAdapter.updateLikeAndCommentCount(aShareID, lVisibleView);
                                    lLikedPicpal.setiIsLikeUpdateInProgress(false);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * The cast throws ClassCastException when the fragment is hosted by any activity other than
     * HomeScreenActivity.
     */
    private void handleBellcount() {

        HomeScreenActivity lParent = (HomeScreenActivity) (getActivity());
        lParent.updateNotificationCount();

    }

    /**
     * Asks the adapter to refresh the given picpal
     *
     * @param aPicpalID collageID or shareID of the updated picpal
     */
    private void updateGalleryContent(String aPicpalID) {

        Logger.d(TAG, "updateGalleryContent() ++");

        // A null ID does nothing, and so does a missing adapter.
        if (aPicpalID != null) {
            if (mAdapter != null) {
                mAdapter.enquirePicpal(aPicpalID);
            }

            Logger.d(TAG, "updateGalleryContent() --");
        }
    }

    /**
     * Returns the on-screen row whose holder carries this collage ID, or null when that row is not
     * visible.
     */
    View getViewForPicpal(String aPicpalID) {
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        // getChildAt counts from the first visible row, not from the adapter start. With visible
        // positions 5 to 8 the children are 0 to 3, so the bound is lEnd - lStart inclusive.
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            Logger.d(TAG, "Getting child for list at position: " + lCount);
            View child = mGalleryView.getChildAt(lCount);

            if (child == null) {
                Logger.d(TAG, "child at position is null");
            } else {
                // Contact and start-card rows hold other holder types; they are skipped so that
                // the ViewHolder cast below cannot fail on them.
                if (child.getTag() instanceof GalleryImageAdapter.ContactViewHolder || child.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
                    Logger.d(TAG, "getTag() is an instance of contactviewholder");
                } else {
                    GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) child.getTag();

                    if (lHolder != null) {
                        if (lHolder.iCollageID != null && lHolder.iCollageID.equals(aPicpalID)) {
                            Logger.d(TAG, "lHolder for ID " + aPicpalID + " found returning");
                            return child;
                        }
                    }
                }
            }
        }

        Logger.d(TAG, "couldn't find holder for id " + aPicpalID + " Returning null");
        return null;
    }

    /**
     * Returns the start card only while it is on screen; there is at most one, so the first match
     * is returned.
     */
    private View getViewForStartPicpal() {
        Logger.d(TAG, "getViewForStartPicpal()++");
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            Logger.d(TAG, "getViewForStartPicpal: Getting child for list at position: " + lCount);
            View child = mGalleryView.getChildAt(lCount);

            if (child == null) {
                Logger.d(TAG, "getViewForStartPicpal: child at position is null");
            } else {
                if (child.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
                    Logger.d(TAG, "getViewForStartPicpal: getTag() is an instance of StartPicpalViewHolder");
                    return child;
                }
            }
        }

        Logger.e(TAG, "Failed to get start picpal view card");
        return null;
    }

    /**
     * This is false when the start card is off screen, when its camera button is missing, or when
     * the button lies outside the screen.
     */
    private boolean isStartPicpalCardCameraVisible() {
        Logger.d(TAG, "isStartPicpalCardCameraVisible()++");
        boolean lReturnValue = false;

        View lView = getViewForStartPicpal();
        if (lView != null && lView.getTag() != null) {
            // This cast is safe because getViewForStartPicpal only returns views tagged with
            // StartPicpalViewHolder.
            GalleryImageAdapter.StartPicpalViewHolder lHolder = (GalleryImageAdapter.StartPicpalViewHolder) lView.getTag();

            ImageView lCameraView = lHolder.iStartCardCameraButton;

            if (lCameraView == null) {
                Logger.e(TAG, "lCameraView is null");
                Logger.d(TAG, "isStartPicpalCardCameraVisible()++");

                return lReturnValue;
            }

            lReturnValue = isViewInsideScreen(lCameraView);
        } else {
            Logger.e(TAG, "lView is null");
            Logger.d(TAG, "isStartPicpalCardCameraVisible()++");
        }

        return lReturnValue;
    }

    private void updateTimeStampsOfVisibleViews() {
        Logger.d(TAG, "updateTimeStampsOfVisibleViews()++");
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        // Only attached children are touched, and null children are skipped rather than ending the
        // loop.
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            View lView = mGalleryView.getChildAt(lCount);

            if (lView == null) {
                Logger.d(TAG, "child at position is null");
                continue;
            }

            mAdapter.updateTimeStamp(lView);
        }

        Logger.d(TAG, "updateTimeStampsOfVisibleViews()--");
    }

    /**
     * Returns the attached rows in display order; the list is empty when none are attached.
     */
    private ArrayList<View> getAllVisibleView() {
        Logger.d(TAG, "getAllVisibleView()++");
        ArrayList<View> lVisibleViewsList = new ArrayList<View>();
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            View lView = mGalleryView.getChildAt(lCount);

            if (lView == null) {
                Logger.d(TAG, "child at position is null");
                continue;
            }

            lVisibleViewsList.add(lView);
        }

        Logger.d(TAG, "getAllVisibleView()--");
        return lVisibleViewsList;
    }

    private void updateVisiblePicpals(boolean aShouldUpdateImage) {
        Logger.d(TAG, "updateTimeStampsOfVisibleViews()++");
        Logger.d(TAG, "aShouldUpdateImage: " + aShouldUpdateImage);
        //traversing through each view and updating likes and comment count
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        int lSize = lEnd - lStart;
        for (int lCount = 0; lCount <= lSize; lCount++) {
            View lView = mGalleryView.getChildAt(lCount);

            if (lView == null) {
                Logger.d(TAG, "child at position is null");
                continue;
            }

            mAdapter.updateTimeStamp(lView);
            // aShouldUpdateImage is passed on as it is; the adapter decides what the image refresh
            // involves.
            mAdapter.updateVisibleView(lView, aShouldUpdateImage);
            // Only picpal rows carry a collage ID, so the counts are refreshed just for
            // ViewHolder-tagged rows.
            if (lView.getTag() != null && lView.getTag() instanceof GalleryImageAdapter.ViewHolder) {
                Logger.d("LikesCountTest: " + TAG, "Updating likes and comments 2");
                mAdapter.updateLikeAndCommentCount(((GalleryImageAdapter.ViewHolder) lView.getTag()).iCollageID, lView);
            }
        }

        Logger.d(TAG, "updateTimeStampsOfVisibleViews()--");
    }

    /**
     * Clears the download-in-progress flag on every picpal in the list; a null or empty list does
     * nothing.
     */
    private void disableDownload() {
        Logger.d(TAG, "disableDownload()++");
        if (mCollageImagesList == null || mCollageImagesList.isEmpty()) {
            Logger.d(TAG, "disableDownload()--");
            return;
        }

        for (solmeraPicpal picpal : mCollageImagesList) {
            picpal.setDownloadInProgress(false);
        }

        Logger.d(TAG, "disableDownload()--");
    }

    private void HideKeyBoard() {
        Logger.d(TAG, "HideKeyBoard called");
        // Any exception here is logged and swallowed, so hiding the keyboard never breaks the
        // caller.
        try {
            // This changes the window's soft input mode to hidden with adjust-resize for as long
            // as the activity lives, not just for this one call.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (getActivity() == null) {
                Logger.e(TAG, "getActivity is null");
                return;
            }

            if (getActivity().getWindow() == null) {
                Logger.e(TAG, "getWindow is null. Return");
                return;
            }

            if (getActivity().getWindow().getDecorView() == null) {
                Logger.e(TAG, "getDecorView is null");
                return;
            }

            // The window token is null until the decor view is attached, and
            // hideSoftInputFromWindow needs a valid token.
            IBinder lBinder = getActivity().getWindow().getDecorView().getWindowToken();
            if (lManager != null && lBinder != null) {
                Logger.d(TAG, "lManager is not ");
                lManager.hideSoftInputFromWindow(lBinder, 0);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception in hidekeyboard()");
            e.printStackTrace();
        }
    }

    private void hideKeyboardImplicit() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // This toggles the soft keyboard rather than forcing it hidden, so the result depends on
        // whether it is showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    // Opens the camera screen, optionally for the given huddle
    private void startCameraActivity(IndividualHuddleEngine.IntentType aIntentType, String aPicpalID) {
        // Starts CameraActivity with the given intent type, plus a huddle ID when one is passed.
        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        String huddleID = aPicpalID;
        // The HuddleID extra is only set when an ID is given, so the receiver must cope with it
        // being absent.
        if (huddleID != null) {
            cameraIntent.putExtra("HuddleID", huddleID);
        }
        cameraIntent.putExtra("IntentType", aIntentType);
        startActivity(cameraIntent);

    }


}
