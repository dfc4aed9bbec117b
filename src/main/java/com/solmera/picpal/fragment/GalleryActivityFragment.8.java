package com.solmera.picpal.fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery screen fragment. It shows picpals in a list, applies collage download results, shares
 * and unshares images, routes touches, and queues one-time camera tooltips.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener
                    , View.OnClickListener, View.OnTouchListener
                    , CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener, GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener, AbsListView.OnScrollListener, AbsListView.RecyclerListener, GalleryImageAdapter.OnCameraPreviewListener{

    //==================================================================================================
    // Members
    //==================================================================================================
    private static String TAG = "GalleryActivityFragment";

    private ListView mGalleryView;
    private GalleryImageAdapter mAdapter;

    int mReceivedTime;
    public HuddleEngine iHuddleEngine;
    private ProgressDialog iProgress;

    public solmeraPicpalEngine iPicpalEngine;
    public ArrayList<solmeraPicpal> mCollageImagesList;

    //tips
    private solmeraTipsTimer iSolmeraTipsTimer;
    private SharedPreferences iConfig;
    private static String IS_GALLERY_CAMERA_TIPS_SHOWN = "IsGalleryCameraTipsShown";
    private View iPendingCameraImage;
    private ToolTipRelativeLayout iToolTipsRelativeLayout;
    private ArrayList<solmeraTipsInfo> iToolsTipsViewList;

    private boolean iIsScrolling = false;

    //==================================================================================================
    // Callbacks
    //==================================================================================================

    /**
     * Receives the result sent from collageDownloadService and act accordingly
     * @param resultCode
     * @param resultData
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Logger.d(TAG, "Result received from collageDownloadService");

        // Result code 1 means a collage was downloaded, and 2 means the download failed. Any other
        // code is ignored.
        if (resultCode == 1) {
            Logger.d(TAG, "Received result to show downloaded collage");
            String huddleID = resultData.getString("mediaID");
            String picPath = resultData.getString("imagePath");

            if (huddleID == null || picPath == null) {
                Logger.e(TAG, "Either huddleID or picPath is null. Returning");
            } else {
                showReceivedCollage(huddleID, picPath);
            }
        } else if (resultCode == 2) {
            Logger.d(TAG, "Received result : DOWNLOAD_ERROR");
            String huddleID = resultData.getString("mediaID");

            if (huddleID == null) {
                Logger.e(TAG, "huddelID to delete is null. Returning");
            } else if (mAdapter != null) {
                Logger.d(TAG, "DOWNLOAD_ERROR: deleting Picpal");
                // A failed download removes the picpal from the adapter. This only happens when
                // the adapter exists.
                mAdapter.deleteHuddle(huddleID);
            }
        }
    }

    /**
     * Shows the received collage downloaded from server only if its in solmeraPicpal list
     * @param aMediaID
     * @param aImagePath
     */
    private void showReceivedCollage(String aMediaID, String aImagePath) {
        Logger.d(TAG, "showReceivedCollage called");

        solmeraPicpal selectedHuddle = getHuddle(aMediaID);
        if (selectedHuddle == null){
            return;
        }
        String mediaPath = selectedHuddle.getmPath();
        // The downloaded path is applied only when the current path is an empty string. A null
        // path or an existing path leaves the picpal unchanged.
        if(mediaPath != null && mediaPath.isEmpty()){
            Logger.d(TAG,"media path is empty");
            selectedHuddle.setmPath(aImagePath);
            // The list refresh is posted to the main looper so the visible rows are redrawn on the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateVisiblePicpals(false);
                }
            });


        }

    }

    /**
     * Updates the picpal with its new collage and status, or deletes it on error
     * @param intent
     * @param status
     */
    private void updateHuddle(Intent intent, String status) {
        // Any status other than exactly "Error", including null, takes the success path.
        if(!"Error".equals(status)) {
            String huddleID = intent.getStringExtra("HuddleID");
            String picPath = intent.getStringExtra("CollagePath");
            // UsersCount defaults to 0 when the intent does not carry it.
            int lUsersCount = intent.getIntExtra("UsersCount", 0);

            if (huddleID == null || picPath == null) {
                Logger.e(TAG, "Either huddleID or picPath is null. Returning");
            } else {
                solmeraPicpal selectedHuddle = getHuddle(huddleID);
                if (selectedHuddle == null){
                    return;
                }
                String mediaPath = selectedHuddle.getmPath();
                // Unlike showReceivedCollage, an empty path still counts here. Only a null path
                // skips the update.
                if(mediaPath != null){
                    Logger.d(TAG,"media path is not null. showing updated image for HuddleID "+huddleID);
                    selectedHuddle.setiUsersCount(lUsersCount);
                    selectedHuddle.setiIsMine(true);

                    View lChangedPicpalView = getViewForPicpal(huddleID);
                    // The status is passed to the adapter even when the row is off screen and the
                    // view is null. The image is reloaded only for a visible row.
                    mAdapter.updateStatus(huddleID, status, lChangedPicpalView);

                    if(lChangedPicpalView != null){
                        mAdapter.loadNewPicpalImage(selectedHuddle, lChangedPicpalView, null);
                    }

                }
            }
        }
        else{
            Logger.e(TAG,"Error in Picpal");
            String huddleID = intent.getStringExtra("HuddleID");
            mAdapter.deleteHuddle(huddleID);

        }
    }

    /**
     * Decides to share or unshare an image
     * @param aPicpalID
     */
    private void handleImageOnWall(String aPicpalID) {
        Logger.d(TAG, "handleImageOnWall called at id " + aPicpalID);

        // Connectivity is checked first, so no progress dialog is shown when offline.
        if(!solmeraNetworkUtils.checkInternetConnection(getActivity())){
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mCollageImagesList != null) {
            Logger.d(TAG, "Getting solmeraPicpal data");
            solmeraPicpal lClickedImagePicpal = mAdapter.getPicpal(aPicpalID);
            if(lClickedImagePicpal != null){
                Logger.d(TAG, "lPicpalID is not null. Checking if already shared");

                // The click toggles sharing: a shared image is unshared, and anything else is
                // shared.
                if(lClickedImagePicpal.getiIsShared()){
                    Logger.d(TAG, "Image already shared. Unsharing");
                    unshareImage(lClickedImagePicpal.getmID(), "image");
                }else{
                    Logger.d(TAG, "Got clicked picpal object. Checking for status");
                    String lStatus = lClickedImagePicpal.getmStatus();
                    // A picpal with a null status is neither shared nor reported. The click does
                    // nothing.
                    if(lStatus != null){
                        Logger.d(TAG, "lStatus is not null. status is " + lStatus);

                        Logger.d(TAG, "Sharing");
                        iProgress = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sharing), true);
                        if(iHuddleEngine != null){
                            iHuddleEngine.shareImage(aPicpalID, new HuddleEngine.onPicpalShareListener() {
                                @Override
                                public void onResponse(final String aError, final String aPicpal, final long aTimeStamp) {
                                    Logger.d(TAG, "onResponse called");
                                    // The share response is handled on the main looper because it
                                    // dismisses the dialog, shows toasts and updates row views.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (iProgress != null && iProgress.isShowing()) {
                                                try {
                                                    iProgress.dismiss();
                                                } catch (IllegalArgumentException e) {
                                                    // If dismissing the dialog throws, the handler
                                                    // returns early. No toast or share-status change
                                                    // follows.
                                                    return;
                                                } catch (Exception e) {
                                                    return;
                                                }
                                            }

                                            if(aError != null){
                                                showFailShareToast();
                                            }else{
                                                Logger.d(TAG, "success for ID " + aPicpalID + " shared at time stamp " + aTimeStamp);
                                                // Success is shown only when the response carries a
                                                // picpal. Otherwise nothing visible happens.
                                                if(aPicpal != null){
                                                    View lView = getViewForPicpal(aPicpalID);
                                                    mAdapter.changeShareStatus(aPicpalID, true, lView);
                                                    showSuccessShareToast();
                                                }
                                            }
                                        }
                                    });

                                }
                            });
                        }else{
                            Logger.e(TAG, "Engine is null. Cannot share");
                            showFailShareToast();
                        }
                    }
                }
            }

        }

    }



    /**
     * Listens to events on pic-pals item views
     * @param v
     * @param event
     * @return
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.d(TAG, "onTouch ++");

        // This is an estimate of the scroll offset, used only for logging. For example, first
        // visible position 3, row height 200 and top -50 give 50 + 600 = 650.
        int lScrollPosition  = -v.getTop() + (mGalleryView.getFirstVisiblePosition() *  v.getHeight());
        Logger.d(TAG, "Check First Visible Position OnTouch :" + +lScrollPosition);

        // This switch only logs. What the touch does depends on the view id in the next switch.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE:
            {
                Logger.d(TAG, "Image item clicked");
                break;
            }
            case R.id.collage_images_list:
            {
                Logger.d(TAG, "On Touch is called");
                break;
            }

        }

        switch (v.getId()){
            case R.id.collage_images_list:{
               // Touches on the list itself are forwarded to gesture.
               gesture.onTouchEvent(event);
            }
            break;
            case R.id.gallery_screen_cover:{
                // Closing the hamburger menu is posted to the main looper and casts the host to
                // HomeScreenActivity.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity)getActivity()).closeHamburgerMenu();
                    }
                });
            }
            break;
            case R.id.gallery_item:
            {
                Logger.d(TAG, "On touch: Gallery item");

                // Gallery rows carry their ViewDetails as a tag under the R.id.gallery_item key.
                GalleryImageAdapter.ViewDetails lViewDetails = (GalleryImageAdapter.ViewDetails) v.getTag(R.id.gallery_item);
                solmeraPicpal lPicpal = lViewDetails.iSolmeraPicpal;

                if(lPicpal == null){
                    Logger.e(TAG, "lPicpal is null. Return");
                    return true;
                }
                String lMemberDescription = lPicpal.getmDescription();

                long mReceivedTime = 0;
                mReceivedTime = lPicpal.getmDateReceived();
                solmeraGenericUtils.getTimeDifference(mReceivedTime);

                Logger.d(TAG, "MemberDetails of visible position" + lMemberDescription);


                String lOwnerID = null;
                JSONObject lOwnerObject;
                try {
                    // The owner is stored as a JSON string. A parse error or a missing
                    // "iProfileImageID" leaves lOwnerID null, and the touch ends below.
                    lOwnerObject = new JSONObject(lPicpal.getiOwner());
                    Logger.d(TAG, "Owner string is " +lOwnerObject);

                    lOwnerID = lOwnerObject.getString("iProfileImageID");
                    Logger.d(TAG, "Sharer user ID is " + lOwnerID);
                } catch (JSONException e) {
                    Logger.d(TAG, "JSONException while getting sharers String");
                    e.printStackTrace();
                }

                if(lOwnerID == null){
                    Logger.d(TAG, "Owner ID is null. Return");
                    return true;
                }

                // A null result means the owner's profile image is not available locally, and the
                // touch ends here.
                String lOwnerImagePath = iPicpalEngine.doesProfileImageExist(lOwnerID);
                if(lOwnerImagePath == null){
                    Logger.d(TAG, "Owner Image is null. Downloading");
                    return true;
                }



                break;
            }


            default: break;
        }
        Logger.d(TAG, "onTouch --");

        // Returning true consumes every event, so the touched view's own touch handling never
        // receives it.
        return true;
    }

    @Override
    public void OnPicpalDownloadComplete(String aError, String aPicpalID, String aSavedPath) {
        Logger.d(TAG, "OnPicpalDownloadComplete()++");
        if(aError != null){
            Logger.e(TAG, "Error: " + aError);
            Logger.d(TAG, "OnPicpalDownloadComplete()--");
        }else if(aPicpalID == null || aSavedPath == null){
            Logger.e(TAG, "Either ID or SavedPath is null. Return");
            Logger.d(TAG, "OnPicpalDownloadComplete()--");
        }else{
            Logger.d(TAG, "image saved for ID " + aPicpalID + " at path " + aSavedPath);

            final View lView = getViewForPicpal(aPicpalID);
            if(lView == null){
                Logger.d(TAG, "lView is null. Return");
                Logger.d(TAG, "OnPicpalDownloadComplete()--");
                return;
            }

            // The picpal is looked up through solmeraPicpal.getMediaByMediaID, not through
            // mCollageImagesList.
            final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
            if(lPicpal == null){
                Logger.e(TAG, "lPicpal is null. Return");
                Logger.d(TAG, "OnPicpalDownloadComplete()--");
                return;
            }

            Logger.d(TAG, "Updating image in adapter for new image");
            // The image reload is posted to the main looper because it changes a row view.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(mAdapter != null){
                        mAdapter.loadNewPicpalImage(lPicpal, lView, null);
                    }
                }
            });
            Logger.d(TAG, "OnPicpalDownloadComplete()--");

        }
    }

    @Override
    public void OnUserProfileDownloadComplete(String aError, String aUserID) {
        // A finished profile download only refreshes the suggested view holder. The error and user
        // id are not checked.
        updateSuggestedViewHolder();
    }

    @Override
    public void OnCameraTipsAvailable(View aView) {
        Logger.d(TAG, "OnCameraTipsAvailable()++");
        // The camera tip is shown at most once. The flag is kept in iConfig.
        if(iConfig.getBoolean(IS_GALLERY_CAMERA_TIPS_SHOWN, false)){
            Logger.w(TAG, "CameraTips already shown. Return");
            return;
        }

        Logger.d(TAG, "Showing camera tips");

        // A null view is logged but does not return. The posted runnable then finds nothing
        // pending and does nothing.
        if(aView == null){
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "OnCameraTipsAvailable()--");
        }

        iPendingCameraImage = aView;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The tip is not shown while the list is scrolling. In that case
                // iPendingCameraImage stays set and is not cleared here.
                if(iPendingCameraImage != null && !iIsScrolling){
                    checkAndShowPendingCameraTips(iPendingCameraImage);
                    iPendingCameraImage = null;
                }
            }
        });


        Logger.d(TAG, "OnCameraTipsAvailable()--");
    }

    /**
     * Queues a camera tooltip for aView and starts it if the timer is idle. The work is posted
     * again to the main looper, so it runs after the current layout pass.
     */
    private void checkAndShowPendingCameraTips(final View aView){
        final View lViewToShowTip = aView;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The tip is dropped if the target view is no longer visible.
                if (lViewToShowTip == null || lViewToShowTip.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The tip duration comes from the "lTipsDuration" setting and defaults to 5.
                final int lDuration = iConfig.getInt("lTipsDuration", 5);
                Logger.d(TAG, "Showing tips for duration: " + lDuration);

                solmeraTipsInfo lTipsInfo = createNewTipsInfo(
                        lViewToShowTip, R.string.camera_tips_shutter_click_title, R.string.camera_tips_shutter_click_body);

                // The shown flag is committed before the tip is displayed. If showing fails, the
                // tip still counts as shown and is never retried.
                iConfig.edit().putBoolean(IS_GALLERY_CAMERA_TIPS_SHOWN, true).commit();
                iToolsTipsViewList.add(lTipsInfo);
                // The timer is created once and reused. Its completion callback removes the
                // finished tooltip and then shows the next queued tip, if any.
                if (iSolmeraTipsTimer == null) {
                    Logger.d(TAG, "iSolmeraTipsTimer is null. Creating new one");
                    iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(), iToolTipsRelativeLayout) {
                        @Override
                        public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
                            Logger.d(TAG, "onTipsShownCompleteForView()++");

                            Logger.d(TAG, "aTipsView not null. Removing target view");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The tooltip is detached from its parent only if it is still
                                    // attached.
                                    if (aTipsView != null && (ViewGroup) aTipsView.getParent() != null) {
                                        ((ViewGroup) aTipsView.getParent()).removeView(aTipsView);
                                    }
                                }
                            });

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The next tip is taken from the queue only when the timer is
                                    // not already showing one.
                                    if (iToolsTipsViewList != null &&
                                            !iToolsTipsViewList.isEmpty()
                                            && !iSolmeraTipsTimer.isShowingTips()) {

                                        Logger.d(TAG, "tipsviewlist not null or empty. Showing next tips");
                                        try {
                                            iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0), 0, lDuration);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            iToolTipsRelativeLayout.setVisibility(View.GONE);
                                        }
                                        // The entry is removed even when showing it threw, so a
                                        // failing tip is not retried.
                                        iToolsTipsViewList.remove(0);
                                    }
                                }
                            });

                            Logger.d(TAG, "onTipsShownCompleteForView()--");
                        }
                    };
                }

                // The tip starts immediately only if it is the only queued entry and the timer is
                // idle. Otherwise the completion callback shows it in turn.
                if (iToolsTipsViewList.size() == 1 && !iSolmeraTipsTimer.isShowingTips()) {
                    Logger.d(TAG, "iSolmeraTipsTimer is not showing any tips. Showing invitation tips");
                    try {
                        iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0), 0, lDuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iToolTipsRelativeLayout.setVisibility(View.GONE);
                    }
                    iToolsTipsViewList.remove(0);
                }

            }
        });
    }

}
