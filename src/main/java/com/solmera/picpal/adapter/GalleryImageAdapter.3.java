package com.solmera.picpal.adapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * @brief
 * Class is responsible for rendering the picpal wall. The wall is displayed as a photo gallery and thus images are stored in array list where
 * the index signifies the image ordering.
 */

public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {

    private static String TAG = "GalleryImageAdapter";

    /**
     * Backs the adapter; the index is the display order on the wall.
     */
    private List<solmeraPicpal> mImageList;
    private Context mContext;
    private OnPicpalUpdateListener iOnPicpalUpdateListener;
    public List<String> iSharedImagesList;
    /**
     * Picpals keyed by their ID; delete and remove drop entries here along with the list.
     */
    public HashMap<String, solmeraPicpal> iImageHashMap;
    public List<solmeraPicpal> iPendingPicpalsList;
    public solmeraPicpalEngine iPicpalEngine;
    private OnGalleryActionListener iGalleryActionListener;
    /**
     * Picpals whose work is still running, keyed by ID; cleared for an ID on delete and on
     * removeSharedImage.
     */
    private HashMap<String, solmeraPicpal> iInProgressPicpalHashMap;
    public OnPicpalDownloadListener iListener;

    /**
     * Attached to a collage image view as a tag under that view's own id.
     */
    public class CollageImageDetails {
        public boolean iIsImageAlreadyShown;
        public String iPicpalID;
        public String iUserID;
        public ViewDetails iViewDetails;
        public boolean iIsPositionUpdated;
    }

    public interface OnPicpalDownloadListener {
        void OnPicpalDownloadComplete(String aUserID, String aPicpalID, String aFileName);

        void OnUserProfileDownloadComplete(String aUserID, String aFileName);
    }

    public void setCollageDownloadListener(OnPicpalDownloadListener aListener) {
        iListener = aListener;
    }

    public void deleteHuddle(final String aHuddleID) {
        final GalleryImageAdapter adapter = this;
        // All list changes here run on the main thread, locked on the adapter.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            public void run() {
                // The null check sits inside the posted runnable, so a null ID is only logged
                // later on the main thread.
                synchronized (adapter) {
                    Logger.d(TAG, "deleteHuddle called");
                    if (aHuddleID == null) {
                        Logger.e(TAG, "aHuddleID is null. Returning");
                        return;
                    }

                    boolean lIsPicpalDeleted = false;
                    if (!mImageList.isEmpty()) {
                        Logger.d(TAG, "mCollageImagesList is not empty. Searching for Huddle to delete");
                        // The map entry is dropped before the list is searched, so it goes even
                        // when the ID is not in mImageList.
                        iImageHashMap.remove(aHuddleID);
                        for (int i = 0; i < mImageList.size(); i++) {
                            solmeraPicpal item = mImageList.get(i);
                            String HuddleID = item.getmID();
                            if (HuddleID != null && HuddleID.equals(aHuddleID)) {
                                Logger.d(TAG, "Huddle found deleting");
                                // Only the first item with a matching ID is removed; the loop
                                // stops right after.
                                mImageList.remove(i);
                                int lIndexInPendingPicpals = getPicpalIndex(iPendingPicpalsList, aHuddleID);
                                if (lIndexInPendingPicpals != -1) {
                                    iPendingPicpalsList.remove(lIndexInPendingPicpals);
                                }
                                lIsPicpalDeleted = true;
                                break;
                            }
                        }
                    }

                    if (lIsPicpalDeleted) {
                        iInProgressPicpalHashMap.remove(aHuddleID);

                        // A single remaining item with a null or empty ID is treated as the dummy
                        // entry, which means every real picpal is gone.
                        if (!mImageList.isEmpty() && (mImageList.size() == 1)) {
                            Logger.d(TAG, "ImageList is empty and size is 1. Checking for dummy picpal");
                            solmeraPicpal lPicpal = mImageList.get(0);
                            if (lPicpal.getmID() == null || lPicpal.getmID().isEmpty()) {
                                Logger.d(TAG, "picpal at index 0 after deletion is dummy. Calling listener");
                                if (iGalleryActionListener != null) {
                                    iGalleryActionListener.OnAllPicpalsDeleted();
                                }
                            }
                        }

                        // The adapter is refreshed only when an item was actually removed.
                        notifyDataSetChanged();
                    }
                }
            }
        };

        mainHandler.post(runnable);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_picpal_image:
                Logger.d(TAG, "Share picpal with Friend is Clicked");
                break;

            case R.id.gallery_like_image:
                Logger.d(TAG, "Like b utton clicked");
                break;

            case R.id.start_picpal_card_hide:
                Logger.d(TAG, "Hide button start picpal card button clicked");
                // The card is hidden on the main thread. The other buttons only log.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        hideStartPicpalCard();
                    }
                };
                mainHandler.post(runnable);
                break;
        }
    }

    public void invalidateImagePath(String aImagePath) {
        if (aImagePath != null && !aImagePath.isEmpty()) {
            Logger.d(TAG, "invalidationg imagePath at " + aImagePath);
            // The Picasso cache entry is dropped only while Picasso is enabled; otherwise this is
            // a no-op.
            if (solmeraConfig.getInstance().isPicassoEnabled()) {
                solmeraPicasso.with(mContext).invalidate(new File(aImagePath));
            }
        } else {
            Logger.e(TAG, "aImagePath is either null or empty. Cannot invalidate");
        }
    }

    /**
     * \brief Loads the new picpal image into the given view.
     * If aPreviewDetails is not null the preview images are displayed, otherwise the final image is displayed
     * and the removal of preview picpals is accompolished via listeners.
     */

    public void loadNewPicpalImage(solmeraPicpal aPicpal, View aPicpalView, JSONObject aPreviewDetails) {
        final String TAG1 = "loadNewPicpalImage()";
        Logger.d(TAG, TAG1 + "++");

        // A picpal without a path, or a missing view, ends the call before anything is shown.
        if (aPicpal == null || aPicpal.getmPath() == null || aPicpalView == null) {
            Logger.e(TAG, "Picpal or PicpalView is null. REturn");
            Logger.d(TAG, TAG1 + "--");
            return;
        }

        ViewHolder lHolder = (ViewHolder) aPicpalView.getTag();

        if (null != aPreviewDetails) {
            Logger.d(TAG, "aPreviewDetail is NOT null. Displaying Preview images");
            if (lHolder.iPreviewLayout != null) {
                lHolder.iPreviewLayout.setVisibility(View.VISIBLE);
            }

            String lCollageID = lHolder.iCollageID;
            // optString yields "" when the user ID key is absent.
            String lUserID = aPreviewDetails.optString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
            displayIntermediateImage(lHolder, lCollageID, lUserID, false);
        } else {
            // Only acts when the view still shows this picpal; a view whose holder carries another
            // ID is left untouched.
            if (null != lHolder && lHolder.iCollageID.equals(aPicpal.getmID())) {
                Logger.d(TAG, "aPreviewDetail is NULL. Displaying final image");
                if (lHolder.collageImage != null) {
                    lHolder.collageImage.setVisibility(View.VISIBLE);
                }

                lHolder.iCompleteShareLayout.setVisibility(View.GONE);
                lHolder.iGalleryItemLayout.setBackgroundResource(R.color.gallery_card_grey);

                CollageImageDetails lDetails = null;
                if (lHolder.collageImage != null) {
                    // CollageImageDetails is stored as a tag keyed by the image view's own id;
                    // without it nothing further is drawn.
                    lDetails = (CollageImageDetails) lHolder.collageImage.getTag(lHolder.collageImage.getId());
                }

                if (lDetails != null) {
                    boolean lIsFileWithTextExists = false;
                    String lPicpalImageWithText = solmeraFileUtils.generatePicpalPathWithText(mContext, lHolder.iCollageID);
                    if (lPicpalImageWithText != null && !lPicpalImageWithText.isEmpty()) {
                        File lFileWithText = new File(lPicpalImageWithText);
                        if (lFileWithText.exists()) {
                            Logger.d(TAG, "File with text for collage exists");
                            lIsFileWithTextExists = true;
                        }
                    }

                    // The raw picpal file is rendered only when no text version exists on disk or
                    // in the Picasso cache and the conversation is not completed; otherwise the
                    // text version is shown directly.
                    if (!lIsFileWithTextExists && (!solmeraImageUtils.doesBitmapExistsInPicassoCache(mContext, new File(lPicpalImageWithText))) && !aPicpal.isConvoCompleted()) {

                        String lPicpalImagePath = iPicpalEngine
                                .doesPicpalFileExist(aPicpal.getmID());
                        if (null == lPicpalImagePath) {
                            Logger.e(TAG, "lPicpalImagePath is empty. Return");
                            return;
                        }

                        File file = new File(lPicpalImagePath);
                        if (!file.exists()) {
                            Logger.d(TAG, "Return due to non availability of the file");
                            return;
                        }

                        Point lFileResolution = solmeraFileUtils.getFileResolution(lPicpalImagePath);
                        if (lFileResolution != null) {
                            Logger.d(TAG, "getview lPicpalImagePath lFileResolution: x " + lFileResolution.x + " y: " + lFileResolution.y);
                            // A zero or negative resolution means the file cannot be decoded, so
                            // it is deleted and the saved path and size are reset to "" and (0, 0)
                            // before returning.
                            if (lFileResolution.x <= 0 || lFileResolution.y <= 0) {
                                solmeraFileUtils.deleteFileFromPath(lPicpalImagePath);
                                solmeraPicpal.saveCollageImage(aPicpal.getmID(), "");
                                solmeraPicpal.setImageSize(aPicpal.getmID(), new Point(0, 0));
                                return;
                            }
                        }

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable runnable = new Runnable() {
                            String iPicpalID = null;

                            // Init hands the picpal ID to the runnable, so the completion callback
                            // reports the ID this load was started for.
                            public Runnable Init(String aPicpalID) {
                                iPicpalID = aPicpalID;
                                return this;
                            }

                            @Override
                            public void run() {
                                adjustCollageImageViewSize(lHolder.collageImage, aPicpal, null);
                                alterVisibilityOfShareLayout(lHolder, true, false, true);
                                lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);

                                handleImageAndText(lHolder, aPicpal, true, new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
                                    @Override
                                    public void OnImgAndTxtRenderComplete(String aMessage) {
                                        Logger.d(TAG, "OnImgAndTxtRenderComplete()++");
                                        // "removepreviews" asks the listener to drop the preview
                                        // picpals once the final image and text are drawn.
                                        iOnPicpalUpdateListener.OnPicpalUpdated(iPicpalID, "removepreviews");
                                        Logger.d(TAG, "OnImgAndTxtRenderComplete()--");
                                    }
                                });
                            }
                        }.Init(aPicpal.getmID());
                        mainHandler.post(runnable);
                    } else {
                        Logger.d(TAG, "loadNewPicpalImage: Trying to display the image with text for collage");
                        alterVisibilityOfShareLayout(lHolder, true, false, true);
                        lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                        adjustCollageImageViewSize(lHolder, lPicpalImageWithText, aPicpal);
                        solmeraImageUtils.displayImage(mContext, lPicpalImageWithText, R.drawable.loading_gallery, lHolder.collageImage, false);
                    }
                }
            }
        }
    }

    public void removeSharedImage(String aSharedPicpalID) {
        Logger.d(TAG, "removedShareImage called");
        if (iSharedImagesList == null || aSharedPicpalID == null) {
            Logger.e(TAG, "Either iSharedImagesList  or aSharedPicpalID is null. Returning");
            return;
        }
        Logger.d(TAG, "Searching list to remove");
        boolean lIsRemoved = false;
        // The map entry and the in-progress entry are removed even when the ID is not in
        // iSharedImagesList.
        iImageHashMap.remove(aSharedPicpalID);
        for (int i = 0; i < iSharedImagesList.size(); i++) {
            String picpalID = iSharedImagesList.get(i);
            if (picpalID != null && aSharedPicpalID.equals(picpalID)) {
                Logger.d(TAG, "Image found. removing from list");
                iSharedImagesList.remove(i);
                lIsRemoved = true;
                break;
            }
        }

        iInProgressPicpalHashMap.remove(aSharedPicpalID);

        Logger.d(TAG, "notifyDataSetChanged() -4444");
        // The refresh is posted to the main thread and happens only when a list entry was removed.
        if (lIsRemoved) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            mainHandler.post(runnable);
        }
    }

    public void addSharedImage(String aSharedPicpalID) {
        Logger.d(TAG, "addSharedImage is called");
        if (iSharedImagesList == null || aSharedPicpalID == null) {
            Logger.e(TAG, "Either iSharedImagesList  or aSharedPicpalID is null. Returning");
            return;
        }

        // Only the flag on the matching picpal in mImageList changes. iSharedImagesList is checked
        // for null but not modified.
        solmeraPicpal lSharedPicpal = getPicpal(aSharedPicpalID);
        if (lSharedPicpal != null) {
            Logger.d(TAG, "Picpal found. Updating to shared");
            lSharedPicpal.setiIsShared(true);
        }

        Logger.d(TAG, "notifyDataSetChanged() -5555");
        // This runs on the calling thread, unlike the posted refresh in removeSharedImage, so call
        // it from the main thread.
        notifyDataSetChanged();
    }

    public void updateStatus(String aHuddleID, String aHuddleStatus, View aView) {
        Logger.d(TAG, "updateStatus called");
        if (aHuddleID == null || aHuddleStatus == null) {
            Logger.e(TAG, "Either aHuddleID or aHuddleStatus is null. Return");
            return;
        }

        Logger.d(TAG, "Searching for huddle to update");
        solmeraPicpal lSelectedPicpal = getPicpal(aHuddleID);
        if (lSelectedPicpal == null) {
            Logger.e(TAG, "lSelectedPicpal is null. Return");
            return;
        }

        Logger.d(TAG, "Updating status of picpal to " + aHuddleStatus);
        lSelectedPicpal.setmStatus(aHuddleStatus);

        ViewHolder lHolder;
        if (aView != null) {
            if (null != (lHolder = (ViewHolder) aView.getTag())) {
                // The background changes only for status "Done" on the view that shows this
                // picpal. Other statuses leave the background as it is.
                if (lHolder.iCollageID.equals(aHuddleID) && aHuddleStatus.equals("Done")) {
                    lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                }
            }
        }
    }

    public solmeraPicpal getPicpal(String huddleID) {
        if (!mImageList.isEmpty()) {
            Logger.d(TAG, "Collage list is not empty. Searching for particular huddle");
            for (solmeraPicpal item : mImageList) {
                Logger.d(TAG, "getPicpal: huddleID: " + huddleID + " itemID: " + item.getmID());
                if (item.getmID() != null && !item.getmID().isEmpty()) {
                    // huddleID must be non-null once any item has a non-empty ID. Items with null
                    // or empty IDs are skipped, and the first match wins.
                    if (huddleID.equals(item.getmID())) {
                        Logger.d(TAG, "Huddle found");
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public static int getPicpalIndex(List<solmeraPicpal> aList, String aPicpalID) {
        int lIndex = -1;
        if (!aList.isEmpty()) {
            Logger.d(TAG, "Collage list is not empty. Searching for particular huddle");
            for (solmeraPicpal item : aList) {
                Logger.d(TAG, "getPicpal: huddleID: " + aPicpalID + " itemID: " + item.getmID());
                if (item.getmID() != null && !item.getmID().isEmpty()) {
                    // aPicpalID must be non-null once any item has a non-empty ID. Returns -1 for
                    // an empty list or no match.
                    if (aPicpalID.equals(item.getmID())) {
                        Logger.d(TAG, "Huddle found");
                        // indexOf returns the first element that equals this item, found through
                        // the list's equals comparison.
                        lIndex = aList.indexOf(item);
                        break;
                    }
                }
            }
        }

        return lIndex;
    }

    public void changeShareStatus(String aPicpalID, boolean aIsShared, View aVisibleView) {
        Logger.d(TAG, "changeShareStatus callled");
        if (aPicpalID == null) {
            Logger.e(TAG, "ID is null");
            return;
        }

        Logger.d(TAG, "updating sharestatus of ID " + aPicpalID + " to " + aIsShared);
        solmeraPicpal lPicpal = getPicpal(aPicpalID);
        if (lPicpal != null) {
            Logger.d(TAG, "updating share status and putting to top");
            lPicpal.setiIsShared(aIsShared);
            // The picpal goes to the top whether it is being shared or unshared.
            moveToTop(aPicpalID, lPicpal);
        }

        if (aVisibleView == null) {
            Logger.e(TAG, "aVisible is null");
            return;
        }


        ViewHolder lHolder = (ViewHolder) aVisibleView.getTag();
        // The share button and text update only when the visible view shows this picpal.
        if (lHolder != null && lPicpal != null && lHolder.iCollageID.equals(lPicpal.getmID())) {
            Logger.d(TAG, "updating like and comment count");
            if (aIsShared) {
                Logger.d(TAG, "Image is shared. Changing bottom background");
                lHolder.sharePicpal.setImageResource(R.drawable.shared_without_text_selector);
                lHolder.iSharePicpalText.setText(R.string.shared);
            } else {
                Logger.d(TAG, "image is not shared");
                lHolder.sharePicpal.setImageResource(R.drawable.share_without_text_selector);
                lHolder.iSharePicpalText.setText(R.string.share_with_picpal_friends);
            }
        }
    }

    public void updatePicpal(String aShareID, long aReceivedTime, long aLikeCount, long aCommentCount, long aLatestTimestamp,
                             String aLastComment, String aDescription, int aUsersCount, String aSubject, String aStatus, boolean aIsMine,
                             String aInvitedUserJSONString) {

        Logger.d(TAG, "updatePicpal called");
        if (aShareID == null) {
            Logger.d(TAG, "ID null. Return");
            return;
        }

        Logger.d(TAG, "ID is " + aShareID);
        solmeraPicpal lPicpal = getPicpal(aShareID);
        if (lPicpal != null) {
            Logger.d(TAG, "Picpal found. Updating");
            if (aReceivedTime > 0) {
                lPicpal.setmDateReceived(aReceivedTime);
            }

            // -1 means "leave unchanged" for the like count, the comment count and the timestamp.
            // aReceivedTime is applied only when it is above 0.
            if (aLikeCount != -1) {
                lPicpal.setiLikesCount(aLikeCount);
            }

            if (aCommentCount != -1) {
                lPicpal.setiCommentCount(aCommentCount);
            }

            if (aLastComment != null) {
                lPicpal.setiLastComments(aLastComment);
            }

            if (aLatestTimestamp != -1) {
                lPicpal.setiLastUpdated(aLatestTimestamp);
            }
            if (aDescription != null) {
                lPicpal.setmDescription(aDescription);
            }

            if (aInvitedUserJSONString != null) {
                lPicpal.setiUsersList(aInvitedUserJSONString);
            }

            // aIsMine is always applied. For an existing picpal, aSubject, aStatus and aUsersCount
            // are ignored.
            lPicpal.setiIsMine(aIsMine);

            // An updated picpal is moved to the top of the wall.
            moveToTop(aShareID, lPicpal);
        } else {
            solmeraPicpal lPicpal1 = new solmeraPicpal();

            // A new picpal uses the same ID for its ID and its share ID.
            lPicpal1.setmID(aShareID);
            lPicpal1.setiShareID(aShareID);

            if (aLikeCount != -1) {
                lPicpal1.setiLikesCount(aLikeCount);
            }

            if (aCommentCount != -1) {
                lPicpal1.setiCommentCount(aCommentCount);
            }

            if (aLastComment != null) {
                lPicpal1.setiLastComments(aLastComment);
            }

            if (aLatestTimestamp != -1) {
                // A new picpal takes its received date from aLatestTimestamp, not aReceivedTime.
                lPicpal1.setmDateReceived(aLatestTimestamp);
                lPicpal1.setiLastUpdated(aLatestTimestamp);
            }
            if (aDescription != null) {
                lPicpal1.setmDescription(aDescription);
            }
            if (aSubject != null) {
                lPicpal1.setmSubject(aSubject);
            }

            if (aInvitedUserJSONString != null) {
                lPicpal1.setiUsersList(aInvitedUserJSONString);
            }
            // New entries start out marked as read.
            lPicpal1.setRead(true);
            lPicpal1.setiIsMine(aIsMine);
            if (aStatus != null) {
                lPicpal1.setmStatus(aStatus);
            }
            lPicpal1.setiUsersCount(aUsersCount);
            addNewPicpal(lPicpal1);
        }
    }

    private void addTextView(TextView aTextView, String text, int aWidth, int aHeight, int aPositionX, int aPositionY,
                             String aTextFontColor, float aTextSize, String aTextBackgroundColor) {
        Logger.d(TAG, "addTextView is called");
        if (text == null) {
            // A null text is only logged; the method still goes on and sets it on the view.
            Logger.e(TAG, "Either text or Relative layout is null. return");
        }

        Logger.d(TAG, "Displaying text : " + text);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.width = aWidth;
        lparams.height = aHeight;


        // The position is in pixels relative to the parent layout.
        aTextView.setX(aPositionX);
        aTextView.setY(aPositionY);
        aTextView.setLayoutParams(lparams);
        aTextView.setText(text);

        int lTextSize = solmeraGenericUtils.convertSPToPixels(mContext, aTextSize);
        if (lTextSize != 0) {
            Logger.d(TAG, "lTextSize is " + lTextSize);
            aTextView.setTextSize(lTextSize);
        }

        if (aTextFontColor != null && !aTextFontColor.isEmpty()) {
            Logger.d(TAG, "iTextFontColor is " + aTextFontColor + ". Setting color");
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the color must be a valid color string.
            aTextView.setTextColor(Color.parseColor(aTextFontColor));
        }

        // When aTextSize is non-zero, this call replaces the size set just above.
        if (aTextSize != 0) {
            Logger.d(TAG, "iTextSize is " + aTextSize);
            aTextView.setTextSize(solmeraGenericUtils.pixelsToSp(mContext, aTextSize));
        }

        aTextView.setVisibility(View.VISIBLE);
    }

}
