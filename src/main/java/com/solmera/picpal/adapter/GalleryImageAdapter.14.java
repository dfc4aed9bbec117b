package com.solmera.picpal.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.CameraPreview;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import java.io.File;
import java.util.List;

/**
 * Adapter for the picpal list that also owns the single live camera preview shown inside rows.
 */
public class GalleryImageAdapter extends
                                 ArrayAdapter<solmeraPicpal>
                                 implements
                                 View.OnClickListener,
                                 ResizableCameraPreview.onPreviewActionCallback
{

    private static String                   TAG                            = "GalleryImageAdapter";

    private Context                         mContext;

    private Activity                        iActivity;

    private List<solmeraPicpal>             mImageList;

    private OnCameraPreviewListener         iPreviewListener               = null;

    /**
     * One preview shared by every row; assignCamera moves it between containers instead of making
     * one per row.
     */
    private ResizableCameraPreview          iPreview;

    public solmeraPicpalEngine              iPicpalEngine;

    /**
     * Defaults to showing progress; it is only stored here and read by no method in this class.
     */
    private boolean                         iShouldShowPicpalProgress      = true;

    /**
     * Stored as a row view's tag. A tag of Integer 1 on iUserImageOne means the preview was
     * already started for that tile.
     */
    public class StartPicpalViewHolder
    {
        RelativeLayout iRootView;
        public RelativeLayout iUserImageOne;
        ImageView      iUserImageTwo;
        public ImageView      iStartCardCameraButton;
        RelativeLayout iUserImageContainer;
        public ImageView      iStartCardHideButton;
    }

    /**
     * Stored as the tag of preview image views and waiting layouts, which attachPreviewForView and
     * updateLeftUserInfo read back by casting.
     */
    public class PreviewImageDetails
    {
        public String  iPicpalID;
        public String  iUserID;
        public ViewDetails iViewDetails;
        public boolean iShouldBlurImage;
        public boolean iIsMine;
        public boolean iIsOfCreatorImageView;
        public boolean iIsWaitForPreviewShown;
        public boolean iIsImageAlreadyShown;
        public boolean iIsPositionUpdated;
        public int     iPosition;
        public boolean iBluredPreviousImage;
        public boolean iIsFileExists;

    }

    public interface OnCameraPreviewListener
    {
        public void OnPreviewComplete( String aPath,ResizableCameraPreview aResizableCameraPreview );

        public void onPreviewFrameAvailable( byte[] aData );

    }

    /**
     * Creates and opens the camera preview if none exists yet
     * @param aListener : notified when the preview is ready
     */
    public void initializePreview(final OnCameraPreviewListener aListener)
    {
        Logger.d(TAG, "initializePreview()++");

        // When a preview already exists, nothing is reopened and aListener is not registered, so
        // that caller gets no OnPreviewComplete.
        if (iPreview != null)
        {
            Logger.d(TAG, "Stopping camera");
        }
        else
        {
            // Open the saved camera
            iPreview = new ResizableCameraPreview(iActivity,
                                                  solmeraGenericUtils.getSavedCameraPosition(mContext),
                                                  0,
                                                  false,
                                                  1);
            iPreview.openCamera();
            iPreview.setAutofocus();
            iPreview.extractSupportedPreviewAndCameraSizesList();

            // Flash is forced off on open, whatever mode the camera starts in.
            if (iPreview.isFlashPresent()) iPreview.turnOffFlash();

            // The preview is passed back as the second argument; the path is always null here.
            iPreview.setOnPreviewReady(new CameraPreview.PreviewReadyCallback()
            {

                @Override
                public void onSurfaceLayoutChanged( final int[] aSurfaceDimensions )
                {

                }

                @Override
                public void onPreviewReady( )
                {
                    Logger.d(TAG, "onPreviewReady");
                    if (aListener != null) aListener.OnPreviewComplete(null, iPreview);

                }
            });

            Logger.d(TAG, "initializePreview()--");

        }
    }

    /**
     * Synchronized with stopPreview so start and stop never interleave. Does nothing when no
     * preview exists, and failures are only logged, so callers cannot tell whether the preview
     * started.
     */
    public synchronized void startPreview( )
    {
        Logger.d(TAG, "startPreview()++");

        if (iPreview == null)
        {
            Logger.e(TAG, "iPreview is null. Cannot do");
            Logger.d(TAG, "startPreview()--");
            return;
        }

        Logger.d(TAG, "calling preview.stop");
        try
        {
            iPreview.startPreview();
        }
        catch (Exception ex)
        {
            Logger.e(TAG, "exception while starting preview");
            ex.printStackTrace();
        }
        Logger.d(TAG, "startPreview()--");
    }

    /**
     * Same rules as startPreview: no-op without a preview, exceptions only printed.
     */
    public synchronized void stopPreview( )
    {
        Logger.d(TAG, "stopPreview()++");

        if (iPreview == null)
        {
            Logger.e(TAG, "iPreview is null. Cannot do");
            Logger.d(TAG, "stopPreview()--");
            return;
        }

        Logger.d(TAG, "calling preview.stop preview");
        try
        {
            iPreview.stopCameraPreview();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        Logger.d(TAG, "stopPreview()--");
    }

    /**
     * releases the camera from preview
     */
    public void stopCameraAndRelease( )
    {
        Logger.d(TAG, "stopCameraAndRelease()++");

        if (iPreview == null)
        {
            Logger.e(TAG, "iPreview is null. Return");
            Logger.d(TAG, "releaseCamera()--");
            return;
        }

        // Resets the old container's tag to 0 so a later assignCamera on it is not skipped as
        // already attached.
        if (iPreview.getParent() != null)
        {
            Logger.d(TAG, "Removing iPreview from its parent and setting Tag to 0");
            ((RelativeLayout) iPreview.getParent()).setTag(0);
            ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
        }

        // Removes the preview's own surface callback so surface events that arrive later are not
        // handled by a preview whose camera is released.
        if (iPreview.getHolder() != null)
        {
            Logger.d(TAG, "iPreview removing callback");
            iPreview.getHolder().removeCallback(iPreview);
        }

        Logger.d(TAG, "Stopping preview and releasing camera");
        // Preview must stop before the camera is released.
        iPreview.stopCameraPreview();
        iPreview.releaseCamera();
        // Clearing the field lets the next initializePreview or assignCamera build a fresh
        // preview.
        iPreview = null;

        Logger.d(TAG, "stopCameraAndRelease()--");

    }

    /**
     * finds the on-screen position of the view
     * @param aView : View to locate
     * @return the top-left point of the view, or null if aView is null
     */
    private Point getViewCoOrdinates(final View aView)
    {
        Logger.d(TAG, "getViewCoOrdinates()++");

        if (aView == null)
        {
            Logger.e(TAG, "aView is null");
            Logger.d(TAG, "getViewCoOrdinates()--");
            return null;
        }

        Logger.d(TAG, "Finding top and left of view");
        Point lViewCoOrdinates = new Point();
        int[] lCoOrdinates = new int[2];
        // Coordinates are absolute on the screen in pixels, not relative to the parent, and are
        // only valid after layout.
        aView.getLocationOnScreen(lCoOrdinates);

        Logger.d(TAG, "assinging to point");
        lViewCoOrdinates.x = lCoOrdinates[0];
        lViewCoOrdinates.y = lCoOrdinates[1];

        Logger.d(TAG, "x: " + lCoOrdinates[0] + " y: " + lCoOrdinates[1]);
        Logger.d(TAG, "getViewCoOrdinates()--");
        return lViewCoOrdinates;
    }

    public void setPreviewListener(OnCameraPreviewListener aListener)
    {
        Logger.d(TAG, "setPreviewListener()++");
        iPreviewListener = aListener;

        // The listener is kept even with no preview, but the frame callback is only wired here, so
        // this must be called again after a preview is created.
        if (iPreview == null)
        {
            Logger.e(TAG, "setPreviewListener: ipreview is null. Return");
            return;
        }

        if (aListener != null)
        {
            Logger.d(TAG, "setPreviewListener: aListener is not null. setting preview callback");
            iPreview.setOnPreviewActionCallback(this);
        }
        else
        {
            Logger.d(TAG, "setPreviewListener: aListener is null.  removing preview callback");
            iPreview.setOnPreviewActionCallback(null);
        }

        Logger.d(TAG, "setPreviewListener()--");

    }

    /* (non-Javadoc)
     * @see com.solmera.picpal.customview.ResizableCameraPreview.onPreviewActionCallback#onPreviewFrameAvailable(byte[], android.hardware.Camera)
     */
    @Override
    public void onPreviewFrameAvailable( byte[] aData,
                                         Camera aCamera )
    {
        // The Camera argument is dropped; the listener receives only the raw frame bytes.
        if (iPreviewListener != null) iPreviewListener.onPreviewFrameAvailable(aData);
    }

    /**
     * attaches the camera preview to aView, filling it
     * @param aView
     */
    public void assignCamera(final RelativeLayout aView)
    {
        Logger.d(TAG, "assignCamera()++");

        if (aView == null)
        {
            Logger.d(TAG, "aView is null");
            return;
        }

        // View-hierarchy changes must run on the main thread, so the attach is posted to the main
        // looper; this method can return before the preview is actually added.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run( )
            {
                Logger.d(TAG, "Tag is " + (aView.getTag() != null ? aView.getTag().toString() : "empty"));

                // A container tag of Integer 1 marks a container that already holds the preview,
                // so repeated calls for the same container add nothing.
                if (aView.getTag() == null || (int) aView.getTag() != 1)
                    try
                    {
                        if (iPreview != null)
                        {
                            Logger.w(TAG, "iPreview not null. Destroying previous camera");

                            // The single shared preview can only have one parent, so it is
                            // detached from its old container first; that container's tag goes
                            // back to 0 so it can take the preview again later.
                            if (iPreview.getParent() != null)
                            {
                                Logger.d(TAG, "Removing iPreview from its parent");
                                ((RelativeLayout) iPreview.getParent()).setTag(0);
                                ((RelativeLayout) iPreview.getParent()).removeView(iPreview);

                            }
                        }

                        // An existing preview is moved as is and not recreated; a new one is built
                        // only after stopCameraAndRelease has cleared it.
                        if (iPreview == null)
                        {
                            Logger.d(TAG, "Creating new resizable camera preview to assign");
                            iPreview = ResizableCameraPreview.getInstance(iActivity,
                                                                          solmeraGenericUtils.checkForFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK,
                                                                          0,
                                                                          false,
                                                                          1);
                        }

                        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                        // Index 0 puts the preview under the container's other children, so
                        // overlays added later are drawn on top of the camera.
                        aView.addView(iPreview, 0, lLayoutParams);
                        Logger.d(TAG, "setting tag1 to view");
                        // Set only after addView succeeds; if adding throws, the tag stays unset
                        // and the next call tries again.
                        aView.setTag(1);

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

            }
        });

        Logger.d(TAG, "assignCamera()--");
    }

    /**
     * attaches the preview for view
     */
    public void attachPreviewForView(final View aView) {
        Logger.d(TAG, "attachPreviewForView()++");

        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "attachPreviewForView()--");
            return;
        }

        if (aView.getTag() == null) {
            Logger.e(TAG, "getTag is null. Return");
            Logger.d(TAG, "attachPreviewForView()--");
            return;
        }
        else {

            if (aView.getTag() instanceof StartPicpalViewHolder) {
                Logger.d(TAG, "getTag is an instance of startPicpalViewHolder");
                final StartPicpalViewHolder lHolder = (StartPicpalViewHolder) aView.getTag();

                // Skips when the tile is already marked as started with tag 1.
                if (lHolder == null || lHolder.iUserImageOne == null || (lHolder.iUserImageOne.getTag() != null && ((int) lHolder.iUserImageOne.getTag() == 1))) {
                    Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
                    return;
                }

                // Posting to the view delays the start until the view has been laid out.
                lHolder.iUserImageOne.post(new Runnable() {

                    @Override
                    public void run() {
                        getViewCoOrdinates(lHolder.iUserImageOne);

                        Logger.d(TAG, "Creating new surfaceHolder");
                        Logger.d(TAG, "getting holder from surfaceholder");

                        Logger.d(TAG, "Starting preview");
                        try {
                            iPreview.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The tile is marked started even if startPreview threw, so it is not
                        // retried on later calls.
                        lHolder.iUserImageOne.setTag(1);

                    }
                });

            }
            else
                if (aView.getTag() instanceof ViewHolder) {
                    Logger.d(TAG, "getTag is an instance of ViewHolder");
                    ViewHolder lHolder = (ViewHolder) aView.getTag();

                    if (lHolder == null) {
                        Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
                        return;
                    }

                    // A row holds four preview slots; iPreviewImages must have at least four
                    // entries.
                    for (int lCount = 0; lCount < 4; lCount++) {

                        ImageView lImageView = lHolder.iPreviewImages[lCount];

                        if (lImageView == null || lImageView.getTag() == null) {
                            Logger.w(TAG, "lImageView or its tag is null for position " + lCount);
                            continue;
                        }

                        PreviewImageDetails lUserDetail = null;

                        // Slots whose tag is some other type are skipped rather than failing the
                        // whole row.
                        try {
                            Logger.d(TAG, "Getting previewimagedetail from tag");
                            lUserDetail = (PreviewImageDetails) lImageView.getTag();
                        } catch (ClassCastException ex) {
                            ex.printStackTrace();
                            continue;
                        }

                        if (lUserDetail == null) {
                            Logger.e(TAG, "luserDetail is null");
                            continue;
                        }
                        else {
                            Logger.d(TAG, "lUserDetail.iUserID: " + lUserDetail.iUserID + "iPicpalEngine.getProfileUser().getmUserID(): " + iPicpalEngine.getProfileUser().getmUserID());

                            // Only the slot belonging to the profile user can show the live
                            // camera.
                            if (!lUserDetail.iUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                                Logger.d(TAG, "not of user");
                                continue;
                            }

                            final int lFinalCount = lCount;
                            lHolder.iPreviewImages[lCount].post(new Runnable() {
                                @Override
                                public void run() {
                                    getViewCoOrdinates(lHolder.iPreviewImages[lFinalCount]);
                                }
                            });

                            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lUserDetail.iPicpalID);

                            if (lPicpal == null) {
                                Logger.e(TAG, "lPicpal is null. Return");
                                continue;
                            }

                            Logger.d(TAG, "lPicpal.isiIsMine(): " + lPicpal.isiIsMine() + " lPicpal.isImageSentToServer(): " + lPicpal.isImageSentToServer());
                            // Continues unless the picpal is mine and its image has not yet been
                            // sent to the server.
                            if (!(lPicpal.isiIsMine() && !lPicpal.isImageSentToServer())) {
                                Logger.w(TAG, "Picpal is eiher not of user or already image sent to sever. Return");
                                continue;
                            }

                            //checking if get user file exists
                            String lUserImagePath = solmeraFileUtils.generateParticipantMediaPath(mContext, lUserDetail.iUserID, lUserDetail.iPicpalID);
                            Logger.d(TAG, "UserFile exists: lUserImagePath: " + lUserImagePath);
                            // A media file already on disk for this user and picpal means the
                            // photo was taken, so no camera is shown on the tile.
                            if (lUserImagePath != null) {
                                File lUserImageFile = new File (lUserImagePath);
                                if (lUserImageFile != null && lUserImageFile.exists()) {
                                    //file exists, no need to show the camera on this tile
                                    Logger.w(TAG, "lUserImageFile exists. Not showing live camera. Return");
                                    continue;
                                }
                            }
                            Logger.d(TAG, "Checking condition to show live camera layout for position " + lCount);
                            if (lHolder.iLiveCameraLayout[lCount] != null) {
                                Logger.d(TAG, "File doesn't exists. Showing live camera tile");

                                Logger.d(TAG, "lFinalCount: " + lFinalCount);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG, "Stopping previous preview and assigning new preview to startPicpalViewHolder");
                                    }
                                });

                            }


                        }
                    }

                }
        }

        Logger.d(TAG, "attachPreviewForView()--");
    }

    /**
     * finds the index of Picpal in the lisdt with the passed Picpal ID
     * @param aPicpalID
     * @return
     */
    public int getIndexOfPicpal(String aPicpalID)
    {
        Logger.d(TAG, "getIndexOfPicpal()++");

        // Returns -1 for a null or empty ID and when no entry matches.
        if (aPicpalID == null || aPicpalID.isEmpty())
        {
            Logger.e(TAG, "aPicpalID is either null or empty. Return");
            Logger.d(TAG, "getIndexOfPicpal()--");
            return -1;
        }

        Logger.d(TAG, "Looking for Picpal with ID " + aPicpalID);
        for (int lPicpalIndex = 0; lPicpalIndex < mImageList.size(); lPicpalIndex++)
        {
            solmeraPicpal lPicpal = mImageList.get(lPicpalIndex);

            if (lPicpal == null)
            {
                Logger.e(TAG, "lPicpal is null. Continue");
                continue;
            }

            String lPicpalID = lPicpal.getmID();

            if (lPicpalID == null || lPicpalID.isEmpty())
            {
                Logger.w(TAG, "lPicpalID is either null or empty. Continue");
                continue;
            }

            Logger.d(TAG, "lPicpalID: " + lPicpalID + " aPicpalID: " + aPicpalID);
            // The first matching index wins if the list holds duplicate IDs; null entries and
            // entries with empty IDs are never matched.
            if (lPicpalID.equals(aPicpalID))
            {
                Logger.d(TAG, "match found at index: " + lPicpalIndex);
                return lPicpalIndex;
            }
        }

        Logger.d(TAG, "Could not find the match");
        Logger.d(TAG, "getIndexOfPicpal()--");
        return -1;
    }

    public void updatePreviewReceived(String aPicpalID, String aUserID)
    {
        Logger.d(TAG, "removePreviewMask()++");
        if (aPicpalID == null || aPicpalID.isEmpty() || aUserID == null || aUserID.isEmpty())
        {
            Logger.e(TAG, "either aViewHolder, aPicpalID and aUserID is null or empty. Return");
            Logger.d(TAG, "removePreviewMask()--");
            return;
        }

        Logger.d(TAG, "updating and removing mask for PicpalID: " + aPicpalID);

        solmeraPicpal lPicpalToUpdate = getPicpal(aPicpalID);

        if (lPicpalToUpdate == null)
        {
            Logger.e(TAG, "lPicpalToUpdate is null. Return");
            return;
        }

        Logger.d(TAG, "updating preview received");

        // Only the model flag changes; notifyDataSetChanged is not called, so visible rows show it
        // only when next rebound.
        lPicpalToUpdate.setIsPreviewReceived(true);

        Logger.d(TAG, "removePreviewMask()--");
    }

    public void updatePicpalUpdateProgress( boolean aShouldShowPicpalProgress )
    {
        Logger.d(TAG, "showIndividualPicpalUpdateProgress()++");

        // Only the flag is stored; no views are refreshed here.
        iShouldShowPicpalProgress = aShouldShowPicpalProgress;

        Logger.d(TAG, "showIndividualPicpalUpdateProgress()--");
    }

    public void updateProgressbarForViewHolder( ViewHolder aHolder,
                                                boolean aShouldShow )
    {
        Logger.d(TAG, "updateProgressbarForViewHolder()++");

        if (aHolder == null)
        {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "updateProgressbarForViewHolder()--");
            return;
        }

        if (aHolder.iPicpalUpdateProgress == null)
        {
            Logger.e(TAG, "iPicpalUpdateProgress is null. Return");
            Logger.d(TAG, "updateProgressbarForViewHolder()--");
            return;
        }

        Logger.d(TAG, "aShouldShow: " + aShouldShow);
        if (aShouldShow)
        {
            aHolder.iPicpalUpdateProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift
            // when progress toggles.
            aHolder.iPicpalUpdateProgress.setVisibility(View.INVISIBLE);
        }

        Logger.d(TAG, "updateProgressbarForViewHolder()--");

    }

    /**
     * updates the status text of waiting for user
     * @param aHolder
     * @param aPicpalID
     * @param aLeftUserID
     * @param aUserDisplayName
     */
    public void updateLeftUserInfo( ViewHolder aHolder,
                                    String aPicpalID,
                                    String aLeftUserID,
                                    String aUserDisplayName )
    {
        Logger.d(TAG, "updateLeftUserInfo()++");

        if (aHolder == null || aPicpalID == null || aLeftUserID == null || aUserDisplayName == null)
        {
            Logger.e(TAG, "aHolder is null");
            Logger.d(TAG, "updateLeftUserInfo()--");
            return;
        }

        Logger.d(TAG, "Updating left for user ID: " + aLeftUserID + " aPicpalID: " + aPicpalID + ". Iterating");

        // Checks all four waiting slots and updates every one whose user matches; there is no
        // break after a match.
        for (int lWaitingUsersCount = 0; lWaitingUsersCount < 4; lWaitingUsersCount++)
        {
            RelativeLayout lWaitingLayout = aHolder.iWaitingLayout[lWaitingUsersCount];

            if (lWaitingLayout == null)
            {
                Logger.w(TAG, "lWaitingLayout is null for position: " + lWaitingUsersCount);
                continue;
            }

            PreviewImageDetails lDetail = (PreviewImageDetails) lWaitingLayout.getTag();

            if (lDetail == null)
            {
                Logger.w(TAG, "lDetail is null for positoin " + lWaitingUsersCount);
                continue;
            }

            Logger.d(TAG, "checking if userID matches");

            String lUserID = lDetail.iUserID;
            if (lUserID == null)
            {
                Logger.w(TAG, "lUserID is null");
                continue;
            }

            Logger.d(TAG, "lUserID: " + lUserID + " aLeftUserID: " + aLeftUserID);
            if (lUserID.equals(aLeftUserID))
            {

                TextView lTextView = (TextView) lWaitingLayout.findViewById(R.id.status_text);

                if (lTextView == null)
                {
                    Logger.e(TAG, "lTextView is null. Cannot update");
                    // A matching slot without a status_text view ends the loop, so later slots are
                    // not updated.
                    break;
                }

                Logger.d(TAG, "Updating left text for displayname: " + aUserDisplayName);

                // When the leaving user is the profile user the text starts with "You", otherwise
                // with aUserDisplayName, followed by a space and the user_left_picpal string.
                String lTextToUpdate = (iPicpalEngine.getProfileUser().getmUserID().equals(aLeftUserID) ? "You" : aUserDisplayName) + " " + mContext.getResources().getString(R.string.user_left_picpal);

                updateWaitingTextForUser(lTextView, lTextToUpdate);
            }

        }

        Logger.d(TAG, "updateLeftUserInfo()--");
    }

    /**
     * updates the textView for waiting text
     * @param aTextView
     * @param aTextToUpdate
     */
    private void updateWaitingTextForUser( final TextView aTextView,
                                           final String aTextToUpdate )
    {
        Logger.d(TAG, "updateWaitingTextForUser()++");

        if (aTextView == null || aTextToUpdate == null)
        {
            Logger.e(TAG, "Either aTextView or aTextToUpdate is null. Return");
            Logger.d(TAG, "updateWaitingTextForUser()--");
            return;
        }

        Logger.d(TAG, "aTextToUpdate: " + aTextToUpdate);

        aTextView.setText(aTextToUpdate);

        Logger.d(TAG, "updateWaitingTextForUser()--");
    }

}
