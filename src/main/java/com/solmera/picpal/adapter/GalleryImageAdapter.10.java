package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Adapter for Gallery Listing.
 */

public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements
        View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {
    private static String TAG = GalleryImageAdapter.class.getSimpleName();
    private static String TAG1 = "GIAFilter : ";
    private Context mContext;
    private OnTipsListener iCameraTipsListener;
    private View.OnClickListener iParentClickListener;
    public solmeraPicpalEngine iPicpalEngine = null;

    /**
     * Details stored as the tag of each preview ImageView. The lookup below matches a slot by
     * iUserID, and iPosition indexes the holder's per-slot arrays (waiting layout, waiting text,
     * container, camera button).
     */
    public class PreviewImageDetails {
        public String iUserID;
        public String iPicpalID;
        public int iPosition;
        public boolean iBluredPreviousImage;
        public boolean iIsOfCreatorImageView;
        public boolean iIsPositionUpdated;
        public boolean iIsImageAlreadyShown;
        public boolean iIsFileExists;
        public boolean iShouldBlurImage;
        public boolean iIsWaitForPreviewShown;
        public boolean iIsMine;
        public ViewDetails iViewDetails = null;
    }

    /**
     * Shows one participant's intermediate preview in the slot tagged with aUserID. If a local
     * file exists, with or without text, it is shown and the method returns. Otherwise a download
     * is requested. Null or empty ids or a null holder return at once, and nothing is downloaded.
     */
    public void displayIntermediateImage(final ViewHolder aHolder, final String aPicpalID, final String aUserID,
                                         final boolean aDoInitialize) {
        // The same class lock is taken again by every runnable posted below, because they run
        // later and outside this block. Monitors are reentrant, so a nested call on the same
        // thread does not block.
        synchronized (solmeraPicpalEngine.class) {
            Logger.d(TAG, TAG1 + "displayIntermediateImage()++");
            if (aHolder == null || aPicpalID == null || aPicpalID.isEmpty() || aUserID == null || aUserID.isEmpty()) {
                Logger.d(TAG, TAG1 + "Either aHolder or picpal is null. Return");
                Logger.d(TAG, TAG1 + "displayIntermediateImage()--");
                return;
            }

            ImageView lImageView = null;

            // Only the first four preview slots are scanned, so aHolder.iPreviewImages must hold
            // at least four entries. Slots without a tag are skipped, and the first slot whose tag
            // user equals aUserID wins.
            for (int lCount = 0; lCount < 4; lCount++) {
                ImageView lTempView = aHolder.iPreviewImages[lCount];
                if (lTempView != null && lTempView.getTag() != null) {
                    PreviewImageDetails lDetails = (PreviewImageDetails) lTempView.getTag();
                    if (lDetails != null) {
                        String lUserID = ((PreviewImageDetails) lTempView.getTag()).iUserID;
                        Logger.d(TAG, TAG1 + "lUserID " + lUserID + " aUserID: " + aUserID);
                        if (lUserID != null && lUserID.equals(aUserID)) {
                            lImageView = lTempView;
                            break;
                        }
                    }
                }
            }

            // No slot is assigned to this user, so nothing is shown and no download is started.
            if (lImageView == null) {
                Logger.e(TAG, TAG1 + "lImageView is null. Return");
                return;
            }

            // The view is prepared before the picpal lookup, so it is reset even when one of the
            // checks below returns early.
            preparePreviewImageViewForDisplay(aHolder, lImageView, aDoInitialize);
            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

            if (lPicpal == null) {
                Logger.e(TAG, TAG1 + " lPicpal is null");
                return;
            }

            // A memories picpal whose final image is already downloaded no longer shows
            // intermediate previews.
            if (lPicpal.isiIsFinalPicpalDownloaded() && lPicpal.isOfTypeMemories()) {
                Logger.e(TAG, TAG1 + " lPicpal is null");
                return;
            }

            // The tag is checked again after preparation because the runnable's Init casts it. A
            // null tag there would throw.
            if (lImageView.getTag() == null) {
                Logger.e(TAG, TAG1 + " lPicpal is null");
                return;
            }

            // Every participant has two files: the plain preview and a copy with the text already
            // drawn on it. Either one is enough to display without downloading.
            final String lInvitedUsersPreviewImagePath =
                    solmeraFileUtils.generateParticipantMediaFile(mContext, aPicpalID, aUserID);

            final String lInvitedUsersPreviewImagePathWithText =
                    solmeraFileUtils.generateParticipantMediaFileWithText(mContext, aPicpalID, aUserID);
            boolean lIsFileWithTextExists =
                    iPicpalEngine.doesParticipantFileWithTextExist(aPicpalID, aUserID);

            Logger.d(TAG, "lIsFileWithTextExists: " + lIsFileWithTextExists);

            Logger.d(TAG, TAG1 + " lInvitedUsersPreviewImagePath: for userID " + aUserID + " is " + lInvitedUsersPreviewImagePath);

            final File lIntermiediateImageFile = new File(lInvitedUsersPreviewImagePath);
            File lIndermediateImageFileWithText = new File(lInvitedUsersPreviewImagePathWithText);

            // If either variant is on disk, it is displayed locally and the method returns. Only
            // when both are missing does control fall through to the download.
            if ((lIntermiediateImageFile != null && lIntermiediateImageFile.exists())
                    || (lIndermediateImageFileWithText != null && lIndermediateImageFileWithText.exists())) {
                // When the user's own preview exists in a memories picpal, the user is allowed to
                // send both image and text. The flags are saved right away.
                if (aUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                    Logger.d(TAG, TAG1 + " aUserID equals to this user");
                    if (lPicpal.isOfTypeMemories()) {
                        Logger.d(TAG, TAG1 + " Preview belong to user updating can send image and text to true");
                        lPicpal.setCanSendImage(true);
                        lPicpal.setCanSendText(true);
                        lPicpal.save();
                    }

                    if (lPicpal.isOfTypeConvo()) {

                    }
                }

                // This is posted to the view so it runs after layout, when getMeasuredWidth and
                // getMeasuredHeight are meaningful for rendering.
                lImageView.post(
                        new Runnable() {
                            ImageView iImageView = null;
                            int iPosition = 0;
                            String iUserID = null;
                            String iPicpalID = null;
                            int iWidth = 0;
                            int iHeight = 0;

                            // Init copies position, user and picpal id from the tag at post time.
                            // A later re-tag of a recycled view does not change which slot and
                            // files this run works on. lIsMine and lDetail, by contrast, are read
                            // from the tag at run time.
                            public Runnable Init(ImageView aImageView) {
                                iImageView = aImageView;
                                iPosition = ((PreviewImageDetails) aImageView.getTag()).iPosition;
                                iUserID = ((PreviewImageDetails) aImageView.getTag()).iUserID;
                                iPicpalID = ((PreviewImageDetails) aImageView.getTag()).iPicpalID;
                                return this;
                            }

                            @Override
                            public void run() {
                                // The lock is taken again because this runs later on the UI
                                // thread, after the outer block has released it.
                                synchronized (solmeraPicpalEngine.class) {
                                    String lPathWithoutText = solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID);
                                    String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID);

                                    // The tag can be cleared between post and run, for example
                                    // when the view is reused. In that case this run does nothing.
                                    if (iImageView.getTag() == null) {
                                        Logger.e(TAG, TAG1 + "displayIntermediateImage:  iImageview getTag  is null. Return");
                                        return;
                                    }

                                    boolean lIsMine = false;
                                    int lUsersCount = 0;

                                    {
                                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(iPicpalID);

                                        // A final picpal that arrived while this run was queued
                                        // makes the intermediate preview obsolete.
                                        if (iPicpalID != null && !iPicpalID.isEmpty()) {
                                            if (lPicpal == null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage: lPicpal is null. Return");
                                                return;
                                            }
                                            lUsersCount = lPicpal.getiUsersCount();

                                            if (lPicpal.isiIsFinalPicpalDownloaded()) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage: final picpal downloaded. Return");
                                                return;
                                            }
                                        }
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage lPreviewImageCount: " + iPosition);
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: user ID matches with imageview tag. Assiging image");
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: For " + iPosition + " aHolder.iPreviewImage1.getWidth(): " + iImageView.getMeasuredWidth()
                                                + " aHolder.iPreviewImage1.getHeight(): " + iImageView.getMeasuredHeight());
                                        // iPosition comes from the tag and must be a valid index
                                        // into every holder array used below.
                                        if (aHolder.iWaitingLayout[iPosition] != null) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  hiding iWaitingLayout");
                                            aHolder.iWaitingLayout[iPosition].setVisibility(View.GONE);
                                        }

                                        if (aHolder.iWaitingText[iPosition] != null) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Hiding user text ");
                                            aHolder.iWaitingText[iPosition].setVisibility(View.GONE);
                                        }

                                        Point lResolution = null;

                                        // The resolution is read from the plain image first and
                                        // from the with-text image only if the plain one is
                                        // missing. If neither exists, lResolution stays null.
                                        if (iPicpalEngine.doesParticipantFileExists(iPicpalID, iUserID)) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  getting resolution of imagefile without text");
                                            lResolution = solmeraFileUtils.getFileResolution(lPathWithoutText);
                                        } else if (iPicpalEngine.doesParticipantFileWithTextExist(iPicpalID, iUserID)) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  getting resolution of imagefile with text");
                                            lResolution = solmeraFileUtils.getFileResolution(lPathWithText);
                                        }

                                        if (lResolution != null) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Before sending participant image for showing: lResolution: X: " + lResolution.x
                                                    + " y: " + lResolution.y);
                                        }
                                        String lPicpalSubject = lPicpal.getmSubject();
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage:  finding textinfo for userID " + iUserID + " for subject: " + lPicpalSubject);
                                        lIsMine = ((PreviewImageDetails) iImageView.getTag()).iIsMine;
                                        ArrayList<solmeraTextInfo> lTextInfos = null;
                                        Logger.d(TAG, "displayIntermediate image lIsMine: " + lIsMine);
                                        // For the user's own slot, the text entered for the
                                        // preview is used first. Only its first entry is adjusted
                                        // to the image resolution.
                                        if (iUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage: userEnteredPreviewTextInfoObject12 for user at position: " + iPosition);
                                            lTextInfos = solmeraPicpal.getUserEnteredPreviewTextInfoObject(iPicpalID);
                                            if (lTextInfos != null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  userEnteredPreviewTextInfoObject12: lTextInfos is not null");
                                                solmeraTextInfo lTextInfo = lTextInfos.get(0);
                                                if (lTextInfo != null) {
                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage:  Orginal Image width for preview: width" + lTextInfo.getOriginalImageWidth()
                                                            + " Height: " + lTextInfo.getOriginalImageHeight());
                                                    adjustPreviewTextInfo(lTextInfo, lResolution);
                                                }
                                            }
                                        }

                                        // The participant's stored text is the fallback. Its
                                        // coordinates are scaled per slot, based on this slot's
                                        // position and the picpal's user count.
                                        if (lTextInfos == null || lTextInfos.isEmpty()) {
                                            lTextInfos = solmeraPicpal.getTextInfoForParticipant(iPicpalID,
                                                    iUserID, lIsMine);
                                            if (lTextInfos != null) {
                                                Logger.d(TAG, TAG1 + " lTextInfos for preview images: " + lTextInfos.toString() + " for UserID: " + iUserID);
                                                for (solmeraTextInfo lTextInfo : lTextInfos) {
                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage:  The text is : " + lTextInfo.getText() + " Position is " + iPosition + " User Count " + lUsersCount);
                                                    adjustTextCoOrdinatesForPreviewImages(lTextInfo, iPosition, lUsersCount);
                                                }
                                            }

                                        }

                                        // The last fallback for the user's own slot is the text
                                        // entered in the main editor.
                                        if (iUserID.equals(iPicpalEngine.getProfileUser().getmUserID()) &&
                                                (lTextInfos == null || lTextInfos.isEmpty())) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Getting user entered text info");
                                            lTextInfos = solmeraPicpal.getUserEnteredSolmeraTextInfoObject(iPicpalID);
                                        }

                                        // The details are taken from the current tag, not from the
                                        // snapshot made in Init.
                                        final PreviewImageDetails lDetail = (PreviewImageDetails) iImageView.getTag();
                                        aHolder.iPreviewContainer[iPosition].setVisibility(View.VISIBLE);
                                        // The camera button appears only on the user's own slot of
                                        // a convo picpal. The container is made clickable in both
                                        // branches. Details are stored under each view's id so the
                                        // parent click listener can fetch them with getTag(id).
                                        if (aHolder.iConvoCameraButton[iPosition] != null) {
                                            if (lIsMine && lPicpal.isOfTypeConvo()) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  showing convo camea button for user");
                                                aHolder.iConvoCameraButton[iPosition].setVisibility(View.VISIBLE);
                                                aHolder.iConvoCameraButton[iPosition].setTag(aHolder.iConvoCameraButton[iPosition].getId(), lDetail);
                                                aHolder.iConvoCameraButton[iPosition].setOnClickListener(iParentClickListener);
                                                aHolder.iPreviewContainer[iPosition].setTag(aHolder.iPreviewContainer[iPosition].getId(), lDetail);
                                                aHolder.iPreviewContainer[iPosition].setOnClickListener(iParentClickListener);
                                                if (iCameraTipsListener != null)
                                                    iCameraTipsListener.OnConvoImageAvailable(aHolder.iConvoCameraButton[iPosition]);
                                            } else {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  hiding convo camea button for user");
                                                aHolder.iConvoCameraButton[iPosition].setVisibility(View.GONE);
                                                aHolder.iPreviewContainer[iPosition].setTag(aHolder.iPreviewContainer[iPosition].getId(), lDetail);
                                                aHolder.iPreviewContainer[iPosition].setOnClickListener(iParentClickListener);
                                            }
                                        }

                                        // The waiting views are hidden again at the tag's current
                                        // position. This can differ from the snapshot position if
                                        // the view was re-tagged.
                                        if (lDetail != null) {
                                            int lPosition = lDetail.iPosition;
                                            Logger.d(TAG, TAG1 + " displayintermediate: imagewith text: " + lPosition);
                                            if (aHolder.iWaitingLayout[lPosition] != null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  hiding iWaitingLayout");
                                                aHolder.iWaitingLayout[lPosition].setVisibility(View.GONE);
                                            }
                                            if (aHolder.iWaitingText[lPosition] != null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  Hiding user text ");
                                                aHolder.iWaitingText[lPosition].setVisibility(View.GONE);
                                            }
                                        }

                                        // A rendered bitmap still held in the Picasso cache counts
                                        // the same as a with-text file on disk.
                                        boolean lDoesBitmapExistsInPicassoCache =
                                                solmeraImageUtils.doesBitmapExistsInPicassoCache(mContext, new File(lInvitedUsersPreviewImagePathWithText));

                                        // The plain image can be dropped for other users at any
                                        // time. For the user's own slot it is kept until both
                                        // image and text have been sent, because it is still the
                                        // source for re-rendering the text.
                                        boolean lShouldDeleteImageWithoutText = false;
                                        if ((lIsMine && lPicpal.canSendImageAndText() && lPicpal.isImageAndTextSent()) || !lIsMine) {
                                            lShouldDeleteImageWithoutText = true;
                                        }

                                        Logger.d(TAG, TAG1 + "displayIntermediateImage:  lIsFileWithTextExists: "
                                                + iPicpalEngine.doesParticipantFileWithTextExist(iPicpalID, iUserID) +
                                                " lDoesBitmapExistsInPicassoCache: " + lDoesBitmapExistsInPicassoCache + " for Position: " + lDetail.iPosition);
                                        Logger.d(TAG, "Visiblity of preview image at position: " + iPosition + " is : " + iImageView.getVisibility());
                                        // If a rendered image is available, it is shown directly
                                        // and nothing is re-rendered.
                                        if (iPicpalEngine.doesParticipantFileWithTextExist(iPicpalID, iUserID) || lDoesBitmapExistsInPicassoCache) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Trying to display the image wih text for preview");
                                            solmeraImageUtils.displayImage(mContext, lPathWithText, R.drawable.loading_gallery, iImageView, lDetail.iShouldBlurImage);
                                            // A blurred first slot also triggers the
                                            // pending-invitation check.
                                            if (lDetail.iShouldBlurImage && lDetail.iPosition == 0) {
                                                checkAndDisplayPendingInvitation(aHolder, iUserID);
                                            }
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage: lShouldDeleteImageWithoutText: " + lShouldDeleteImageWithoutText);
                                            {
                                                // The plain file is deleted only if the with-text
                                                // file also exists. At least one copy of the preview
                                                // always stays on disk.
                                                new Handler(Looper.getMainLooper())
                                                        .post(new Runnable() {
                                                            String iImagePath;
                                                            String iImageWithTextPath;

                                                            public Runnable Init(String aImagePath, String aImageWithTextPath) {
                                                                iImagePath = aImagePath;
                                                                iImageWithTextPath = aImageWithTextPath;
                                                                return this;
                                                            }

                                                            @Override
                                                            public void run() {
                                                                synchronized (solmeraPicpalEngine.class) {
                                                                    Logger.d(TAG, TAG1 + " Will delete image without text");
                                                                    File lPreviewFile = new File(iImagePath);
                                                                    File lPreviewFileWithText = new File(iImageWithTextPath);
                                                                    if (lPreviewFile != null && lPreviewFile.exists() && lPreviewFileWithText != null && lPreviewFileWithText.exists()) {
                                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: file without text exist. Deleting");
                                                                        lPreviewFile.delete();
                                                                    }
                                                                }
                                                            }
                                                        }.Init(lInvitedUsersPreviewImagePath, lPathWithText));
                                            }

                                        } else {
                                            // With no text and no rendered image, both files are
                                            // removed. The next call then finds neither file and
                                            // downloads the preview again.
                                            if (lTextInfos == null || lTextInfos.isEmpty()) {
                                                Logger.w(TAG, TAG1 + " displayIntermediateImage:  lTextInfo is empty. Deleting image");

                                                String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID);
                                                Logger.d(TAG, " Path for the preview picpal ID " + iPicpalID + " friend id " + iUserID + " is " + lPath);
                                                File lFile = new File(lPath);
                                                if (lFile != null) {
                                                    if (lFile.exists()) {
                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: File exists. deleting and creating new one");
                                                        lFile.delete();
                                                    }
                                                }

                                                String lParticipantImageWithText =
                                                        solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID);

                                                if (lParticipantImageWithText != null) {
                                                    File lParticipantFileWithText = new File(lParticipantImageWithText);
                                                    if (lParticipantFileWithText != null && lParticipantFileWithText.exists()) {
                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: lParticipantFileWithtext exists. Deleting");
                                                        lParticipantFileWithText.delete();
                                                    }
                                                }
                                            } else {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage: Trying to display preview file without text");
                                                for (solmeraTextInfo lTextInfo : lTextInfos) {
                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage: 2 The text is : " + lTextInfo.getText() + " Position is " + iPosition + " User Count " + lUsersCount);
                                                }
                                                // Both URIs are evicted from the Picasso cache so
                                                // the new render is not replaced by a stale bitmap.
                                                String lUriString = Uri.fromFile(new File(solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID))).toString();
                                                solmeraPicasso.with(mContext).invalidate(lUriString);
                                                lUriString = Uri.fromFile(new File(solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID))).toString();
                                                solmeraPicasso.with(mContext).invalidate(lUriString);
                                                Logger.d(TAG, "Visiblity of preview image at position: " + iPosition + " is : " + iImageView.getVisibility());
                                                final boolean lShouldDeleteWithoutText = lShouldDeleteImageWithoutText;


                                                // The text is drawn over the plain image at the
                                                // view's measured size. When the callback succeeds,
                                                // the result is written to the with-text path.
                                                solmeraImageUtils.displayImageWithText(mContext,
                                                        solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID),
                                                        solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID),
                                                        iImageView.getMeasuredWidth(),
                                                        iImageView.getMeasuredHeight(),
                                                        lTextInfos,
                                                        iImageView,
                                                        2,
                                                        new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
                                                            @Override
                                                            public void OnImgAndTxtRenderComplete(String aError) {
                                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  Callback from picasso transform received for preview");
                                                                if (aError != null) {
                                                                    Logger.e(TAG, TAG1 + aError);
                                                                } else {
                                                                    // The result is saved only while the holder still
                                                                    // shows this picpal. After recycling, the bitmap in
                                                                    // the view belongs to another row and must not
                                                                    // overwrite this file.
                                                                    if (aHolder.iCollageID != null && !aHolder.iCollageID.isEmpty() && aHolder.iCollageID.equals(lPicpal.getmID())) {
                                                                        solmeraBroadcastUtils.broadcastRenderCompletion(mContext, iPicpalID, iUserID);
                                                                        // This cast assumes the renderer left a
                                                                        // BitmapDrawable in the view.
                                                                        final Bitmap lBitmap = ((BitmapDrawable) iImageView.getDrawable()).getBitmap();
                                                                        try {
                                                                            Logger.d(TAG, TAG1 + " displayIntermediateImage: Writing imagewith text into file");
                                                                            // The image is written as a JPEG at quality 100 to
                                                                            // the with-text path. A failure is only logged, and
                                                                            // the plain image is kept because the delete below
                                                                            // requires the with-text file to exist.
                                                                            OutputStream os = new FileOutputStream(lInvitedUsersPreviewImagePathWithText);
                                                                            lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                                                            os.flush();
                                                                            os.close();
                                                                        } catch (Exception e) {
                                                                            Logger.d(TAG, "displayIntermediateImage: exception writing the file");
                                                                        }
                                                                        // For another user's blurred first slot, the saved
                                                                        // file is shown blurred. The invitation check is
                                                                        // posted so it runs after the view updates.
                                                                        if (((PreviewImageDetails) iImageView.getTag()).iShouldBlurImage && ((PreviewImageDetails) iImageView.getTag()).iPosition == 0) {
                                                                            if (iUserID != null && !iUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                                                                                solmeraImageUtils.displayImage(mContext, solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID),
                                                                                        R.drawable.loading_gallery, iImageView, ((PreviewImageDetails) iImageView.getTag()).iShouldBlurImage);
                                                                                iImageView.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        checkAndDisplayPendingInvitation(aHolder, iUserID);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }

                                                                        // The plain file is deleted only after the with-text
                                                                        // file has been written, and only when both exist.
                                                                        if (lShouldDeleteWithoutText) {
                                                                            new Handler(Looper.getMainLooper())
                                                                                    .post(new Runnable() {
                                                                                        String iImagePath;
                                                                                        String iImageWithTextPath;

                                                                                        public Runnable Init(String aImagePath, String aImageWithTextPath) {
                                                                                            iImagePath = aImagePath;
                                                                                            iImageWithTextPath = aImageWithTextPath;
                                                                                            return this;
                                                                                        }

                                                                                        @Override
                                                                                        public void run() {
                                                                                            synchronized (solmeraPicpalEngine.class) {
                                                                                                Logger.d(TAG, TAG1 + " Will delete image without text");
                                                                                                File lPreviewFile = new File(iImagePath);
                                                                                                File lPreviewFileWithText = new File(iImageWithTextPath);

                                                                                                if (lPreviewFile != null && lPreviewFile.exists() && lPreviewFileWithText != null && lPreviewFileWithText.exists()) {
                                                                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage: file without text exist. Deleting");
                                                                                                    lPreviewFile.delete();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }.Init(lInvitedUsersPreviewImagePath, lPathWithText));
                                                                        }

                                                                        // The view reference is dropped after use so this
                                                                        // listener no longer holds it.
                                                                        iImageView = null;
                                                                    } else {
                                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: Holder recycled and should not save wrong image");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        , true
                                                        , lShouldDeleteImageWithoutText
                                                        , lDetail.iShouldBlurImage
                                                );
                                            }
                                        }
                                    }

                                }
                            }
                        }.Init(lImageView)
                );


                // The border is shown or hidden based on the picpal's state at call time. The
                // change is posted to the main looper.
                if (lPicpal.shouldShowPreviewBorderUserID(aUserID)) {
                    Logger.d(TAG, TAG1 + "displayIntermediateImage: Showing border for preview image");
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    hideOrShowBorderForView(aHolder, aPicpalID, aUserID, true);
                                }
                            });
                } else {
                    Logger.d(TAG, TAG1 + "displayIntermediateImage: hiding border for preview image");
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    hideOrShowBorderForView(aHolder, aPicpalID, aUserID, false);
                                }
                            });
                }

                Logger.d(TAG, TAG1 + "displayIntermediateImage()--");
                // This returns here so a preview already on disk never starts a download.
                return;
            } else {
                Logger.e(TAG, TAG1 + "lIntermediateImageFile is either null or doesn't exists. Downloading");
            }

            // The download result is only broadcast. A broadcast happens only when the picpal
            // exists locally, there is no error, and every id, the path and the details are
            // non-null.
            iPicpalEngine.downloadIntermediateImage(aPicpalID, aUserID, new solmeraPicpalEngineCallbacks.OnPreviewListener() {
                @Override
                public void onPreviewAvailable(String aError, String aPicpalID, String aImageID, String aSavedPath, JSONObject aPreviewDetails) {
                    solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

                    if (lDownloadedPicpal == null) {
                        Logger.e(TAG, TAG1 + " onPreviewAvailable: lDownloadedPicpal is null");
                    } else if (aError != null) {
                        Logger.e(TAG, "onPreviewAvailable: onIntermediateCollageDownload: Error " + aError);
                    } else if (aPicpalID == null || aImageID == null || aSavedPath == null || aPreviewDetails == null) {
                        Logger.d(TAG, TAG1 + " onIntermediateCollageDownload: Either ID or saved path is null. Return");
                    } else {
                        Logger.d(TAG, TAG1 + " onPreviewAvailable: aPreviewDetails: " + aPreviewDetails.toString() + " aSavedPath: " + aSavedPath);
                        solmeraBroadcastUtils.broadcastPreviewImage(mContext, aPicpalID, aPreviewDetails, false);
                    }
                }
            });
        }
    }
}
