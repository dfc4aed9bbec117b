package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Array adapter of picpals that prepares each participant's preview slot and routes its clicks to
 * the parent listener.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {
    private static String TAG = "GalleryImageAdapter";
    private static String TAG1 = "GIAFilter : ";
    private View.OnClickListener iParentClickListener = null;
    public solmeraPicpalEngine iPicpalEngine = null;
    private Context mContext = null;
    private OnTipsListener iCameraTipsListener = null;
    private ResizableCameraPreview iPreview = null;

    /**
     * Per-slot state kept as the preview image view's tag. This adapter reads and updates it
     * across calls, so the flags persist while the view keeps the same tag.
     */
    public class PreviewImageDetails {
        public boolean iBluredPreviousImage;
        public boolean iIsFileExists;
        public boolean iIsImageAlreadyShown;
        public boolean iIsMine;
        public boolean iIsOfCreatorImageView;
        public boolean iIsPositionUpdated;
        public boolean iIsWaitForPreviewShown;
        public String iPicpalID;
        public int iPosition;
        public boolean iShouldBlurImage;
        public String iUserID;
        public ViewDetails iViewDetails;
    }

    /**
     * Sizes one participant slot of a gallery item. On the UI thread it then shows either the
     * camera or the waiting or left-member state for that slot. The holder arrays are indexed by
     * the slot position taken from the image view's tag.
     */
    public void preparePreviewImageViewForDisplay(final ViewHolder aHolder,ImageView aImageView, boolean aDoInitialize)
    {
        Logger.d(TAG, TAG1 + "preparePreviewImageViewForDisplay()++");
        if(aImageView == null)
        {
            Logger.d(TAG, TAG1 + "ImageView is null");
            Logger.d(TAG, TAG1 + "preparePreviewImageViewForDisplay()--");
            return;
        }

        // The tag must be a PreviewImageDetails. With no tag, nothing is prepared.
        PreviewImageDetails lDetails = (PreviewImageDetails) aImageView.getTag();
        if(lDetails == null)
        {
            Logger.d(TAG, TAG1 + "ImageView Tag is null");
            Logger.d(TAG, TAG1 + "Cannot have Image tag as NULL: NOT PREPARING");
            Logger.d(TAG, TAG1 + "preparePreviewImageViewForDisplay()--");
            return;
        }
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(((PreviewImageDetails)aImageView.getTag()).iPicpalID);

        Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);

        Logger.d(TAG, TAG1 + "lScreen width: "+lScreenSize.x+" height: "+lScreenSize.y);

        // Without a stored picpal or a known screen size, neither the image view nor the border is
        // touched.
        if(lPicpal == null || lScreenSize.x == 0 || lScreenSize.y == 0) {
            Logger.e(TAG, TAG1 + "Screen size is 0 . Cannot proceed");
            return;
        }
        int lDividerStripWidth = 0;
        Logger.d(TAG, TAG1 + "lDividerStripWidth: " + lDividerStripWidth);
        // The default slot is half the screen width at 3:4, so a 1080 wide screen gives 540 x 720.
        // The divider width is 0 and does not change the result.
        int lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
        int lIndividualImageHeight = lIndividualImageWidth * 4 / 3;
        // The participant image with text is preferred.
        String lInvitedUsersPreviewImagePath = solmeraFileUtils.generateParticipantMediaFileWithText(mContext, lDetails.iPicpalID, lDetails.iUserID);

        // Fall back to the plain participant image when no image with text exists
        File lCheckFile = new File(lInvitedUsersPreviewImagePath);
        if(!lCheckFile.exists())
        {
            lInvitedUsersPreviewImagePath = solmeraFileUtils.generateParticipantMediaFile(mContext, lDetails.iPicpalID,lDetails.iUserID);
        }
        Logger.d(TAG, TAG1 + "lInvitedUsersPreviewImagePath: for userID "+lDetails.iUserID +" is " + lInvitedUsersPreviewImagePath);
        File lIntermiediateImageFile = new File(lInvitedUsersPreviewImagePath);
        if(lIntermiediateImageFile != null && lIntermiediateImageFile.exists())
        {
            Logger.d(TAG, TAG1 + "lIntermediateImageiFile exists. Getting file resolution");
            Point lResolution = solmeraFileUtils.getFileResolution(lInvitedUsersPreviewImagePath);
            lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
            // The height follows the file's aspect ratio. A 540 wide slot with a 1200 x 1600 file
            // gives 540 * 1600 / 1200 = 720.
            lIndividualImageHeight = lIndividualImageWidth * lResolution.y / lResolution.x;
            // Clearing iIsPositionUpdated the first time a file shows up makes the posted runnable
            // resize the view once more, using the file's aspect ratio instead of the default 3:4.
            if(!lDetails.iIsFileExists)
                lDetails.iIsPositionUpdated = false;
            lDetails.iIsFileExists = true;
        }
        else
        {
            Logger.d(TAG, "lIntermediateImageiFile is either null or doesn't exists");
        }

        // The top slot of a three-person collage overrides the size computed above. A landscape
        // file spans the full screen width at 2:3, so a 1080 wide screen gives 1080 x 720. A
        // portrait or square file, or no file, gets half the width at 3:4.
        if(lPicpal.getUsersCount() == 3 && lDetails.iPosition == 0)
        {
            Logger.d(TAG, "User count is 3 and user position 0");
            if(lIntermiediateImageFile != null && lIntermiediateImageFile.exists())
            {
                Point lResolution = solmeraFileUtils.getFileResolution(lInvitedUsersPreviewImagePath);
                Logger.d(TAG, TAG1+" 3personTOP lResolution.x: "+lResolution.x+ " lResolution.y: "+lResolution.y);
                if(lResolution.x > lResolution.y) {
                    Logger.d(TAG, TAG1+" 3personTOP image is of 2:3 resolution");
                    lIndividualImageWidth = lScreenSize.x;
                    lIndividualImageHeight = lIndividualImageWidth * 2 / 3;
                }
                else
                {
                    Logger.d(TAG, TAG1+" 3personTOP image is of 3:4 resolution");
                    lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
                    lIndividualImageHeight = lIndividualImageWidth * 4 / 3;

                }

                if(!lDetails.iIsFileExists)
                    lDetails.iIsPositionUpdated = false;
                lDetails.iIsFileExists = true;
            }
            else
            {
                lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
                lIndividualImageHeight = lIndividualImageWidth * 4 / 3 ;
                Logger.d(TAG, TAG1+ " 3personTOP lIntermediate image file null. lIndividualImageWidth: " + lIndividualImageWidth + " lIndividualImageHeight: " + lIndividualImageHeight);
            }
        }
        Logger.d(TAG, TAG1+ "lIndividualImageWidth: " + lIndividualImageWidth + " lIndividualImageHeight: " + lIndividualImageHeight);

        // Uses the current members only when the config asks for them and the picpal is not of
        // type memories; otherwise it uses the full users list.
        final HashMap<String, solmeraFacebookContact> lInvitedUsersData = solmeraHuddleUtils.getInvitedMembersContactData(solmeraConfig.getInstance().isConsiderCurrentUsers()&& !lPicpal.isOfTypeMemories() ? lPicpal.getCurrentMembersList() : lPicpal.getiUsersList());
        // This runs before the camera flag passed to Init below is evaluated, so marking the
        // picpal as sent here already hides the camera for this call. The flags are changed and
        // saved only while isImageSentToServer() reports false.
        ArrayList<String> lImageSentUsersList = solmeraGenericUtils.getArrayListFromString(lPicpal.getiImageSentMembersList());
        if(lImageSentUsersList !=  null && !lImageSentUsersList.isEmpty())
        {
            Logger.d(TAG, TAG1+ " Iterating through lImageSentUsersList: "+lImageSentUsersList.toString() + "iPicpalEngine.getProfileUser().getmUserID(): "+iPicpalEngine.getProfileUser().getmUserID());
            for(String lUserID : lImageSentUsersList)
            {
                Logger.d(TAG, TAG1+ " lUserID: "+lUserID);
                if(lUserID != null && lUserID.equals(iPicpalEngine.getProfileUser().getmUserID()))
                {
                    Logger.d(TAG, TAG1+ " Image sent list contain this user. Not showing Camera");
                    if(!lPicpal.isImageSentToServer())
                    {
                        Logger.d(TAG, "preparePreviewImageViewForDisplay: setting image sent to server to true and saving in database");
                        lPicpal.setCanSendImage(true);
                        lPicpal.setImageSent(true);
                        lPicpal.setCanSendText(true);
                        lPicpal.setIsTextSent(true);
                        lPicpal.save();
                    }
                }
            }
        }
        Logger.d(TAG, TAG1+ " Assigning already left members");
        final HashMap<String, solmeraFacebookContact> lAlreadyLeftUsersList = solmeraHuddleUtils.getInvitedMembersContactData(lPicpal.getAlreadyLeftMembersList());
        Logger.d(TAG, TAG1+" preparePreviewImageViewForDisplay:  Subject:  "+lPicpal.getmSubject()+" isiIsMine(): "+lPicpal.isiIsMine()+" isImageSentToServer: "+lPicpal.isImageSentToServer()+" cansendImage: "+lPicpal.canSendImage());

        if(aImageView != null)
            aImageView.post(new Runnable() {
                int iPosition = 0;
                ImageView iImageView = null;
                boolean iCanShowCameraIcon = false;
                int iWidth = 0;
                int iHeight = 0;
                boolean iDoInitialize = false;

                // Values are captured now because the runnable runs later on the UI thread.
                // iPosition is fixed from the tag at post time, while run() reads the picpal and
                // user ID from whatever tag the view holds at that point.
                public Runnable Init(ImageView aImageView, boolean aCanShowCameraIcon, int aWidth, int aHeight, boolean aDoInitialize) {
                    Logger.d(TAG, TAG1 + " Preview image init: aCanShowCameraIcon: " + aCanShowCameraIcon + " aWidth: " + aWidth + " aHeight: " + aHeight);
                    iImageView = aImageView;
                    iCanShowCameraIcon = aCanShowCameraIcon;
                    iPosition = ((PreviewImageDetails) aImageView.getTag()).iPosition;
                    iWidth = aWidth;
                    iHeight = aHeight;
                    iDoInitialize = aDoInitialize;
                    return this;
                }

                public void run() {

                    // Locks on the engine so this UI update does not interleave with other code
                    // synchronized on the same engine. A null engine throws here.
                    synchronized (iPicpalEngine) {
                        if(iImageView.getTag() == null)
                        {
                            Logger.e(TAG, TAG1+" iImageView.getTag() is null. Return");
                            return;
                        }

                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(((PreviewImageDetails) iImageView.getTag()).iPicpalID);

                        // Once the final collage has been downloaded, the slot is neither resized
                        // nor relabeled.
                        if (lPicpal == null || lPicpal.isiIsFinalPicpalDownloaded())
                        {
                            Logger.w(TAG, TAG1+" lPicpal is null or isiIsFinalPicpalDownloaded is true. Return");
                            return;
                        }

                        // The size is applied on every run until a file has existed. After one run
                        // with iIsFileExists set, later runs keep the current size.
                        if(!((PreviewImageDetails) iImageView.getTag()).iIsPositionUpdated) {
                            Logger.d(TAG, TAG1+ " iIsPositionUpdated is false. Setting previewimageiviewsize");
                            setPreviewImageViewSize(iImageView,iWidth, iHeight);
                            if(((PreviewImageDetails)iImageView.getTag()).iIsFileExists)
                            {
                                Logger.d(TAG, TAG1 +" iIsFileExists is true. Updating position updated to true");
                                ((PreviewImageDetails) iImageView.getTag()).iIsPositionUpdated = true;
                            }
                        }

                        if(lPicpal.getUsersCount() == 3 && iPosition == 0) {
                            iImageView.setImageResource(R.color.gallery_preview_background_grey);
                        }
                        else
                        {
                            iImageView.setImageResource(R.color.gallery_preview_background_grey);
                        }
                        // The camera is offered only for the user's own slot, and only while the
                        // picpal cannot send an image yet and has not sent one to the server.
                        if (iCanShowCameraIcon)
                        {
                            Logger.d(TAG, TAG1+" Showing camera at for user at position: "+iPosition);
                            if(aHolder.iWaitingLayout[iPosition] != null)
                            {
                                Logger.d(TAG, TAG1+ " Hiding waiting layout ");
                                aHolder.iWaitingLayout[iPosition].setVisibility(View.GONE);
                            }
                            if(aHolder.iWaitingText[iPosition] != null)
                            {
                                Logger.d(TAG, TAG1+ " Hiding waiting text ");
                                aHolder.iWaitingText[iPosition].setVisibility(View.GONE);
                            }
                            if (aHolder.iCameraLayout[iPosition] != null) {
                                getViewCoOrdinates(aHolder.iCameraLayout[iPosition]);
                                if(aHolder.iLiveCameraLayout[iPosition] != null)
                                {
                                    Logger.d(TAG, TAG1+ " Hiding live camera layout ");
                                    // INVISIBLE keeps the live camera's space in the layout while
                                    // the static camera layout is shown.
                                    aHolder.iLiveCameraLayout[iPosition].setVisibility(View.INVISIBLE);
                                }
                                Logger.d(TAG, TAG1+ " Showing camera layout ");
                                aHolder.iCameraLayout[iPosition].setVisibility(View.VISIBLE);

                                // The holder's shared camera and leave fields are overwritten with
                                // this slot's views, so they point at the last slot that showed
                                // the camera.
                                aHolder.iUserCamera = (ImageView) aHolder.iCameraLayout[iPosition].findViewById(R.id.gallery_camera_icon);
                                aHolder.iLeavePicpal = (TextView) aHolder.iCameraLayout[iPosition].findViewById(R.id.gallery_leave_text);

                                if(solmeraConfig.getInstance().canShowPoke()) {
                                    aHolder.iCameraPokeText = (TextView) aHolder.iCameraLayout[iPosition].findViewById(R.id.poke_text);
                                    // The text is cleared first so a recycled view shows no
                                    // earlier poke. When several entries target this user, the
                                    // last one wins, and a parse failure leaves the text empty.
                                    aHolder.iCameraPokeText.setText("");
                                    String lPoke = lPicpal.getiPokeInfo();
                                    if (lPoke != null && !lPoke.isEmpty()) {
                                        try {
                                            JSONArray lPokeInfoJSONArray = new JSONArray(lPoke);
                                            for (int lPokerCount = 0; lPokerCount < lPokeInfoJSONArray.length(); lPokerCount++) {
                                                JSONObject lIndividualPokeObject = lPokeInfoJSONArray.getJSONObject(lPokerCount);
                                                String lPokedUser = lIndividualPokeObject.optString("poked");
                                                if (lPokedUser != null && ((PreviewImageDetails) iImageView.getTag()).iUserID != null && lPokedUser.equals(((PreviewImageDetails) iImageView.getTag()).iUserID))
                                                {
                                                    lPoke = lIndividualPokeObject.optString("message");
                                                    if(lPoke != null)
                                                        aHolder.iCameraPokeText.setText(lPoke);
                                                }
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            aHolder.iCameraPokeText.setText("");
                                        } catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                            aHolder.iCameraPokeText.setText("");
                                        }
                                    }
                                }
                                if (aHolder.iUserCamera != null) {
                                    Logger.d(TAG, TAG + " Setting onclick listener for Camera");
                                    aHolder.iUserCamera.setOnClickListener(iParentClickListener);
                                    // Tags are keyed by view id so the parent click listener can
                                    // read this slot's details back from the clicked view.
                                    aHolder.iUserCamera.setTag(R.id.gallery_camera_icon, (PreviewImageDetails) iImageView.getTag());
                                    if(iCameraTipsListener != null)
                                    {
                                        Logger.d(TAG, TAG+" calling iCameraTipsListener");
                                        iCameraTipsListener.OnCameraTipsAvailable(aHolder.iUserCamera);
                                    }
                                }

                                if(aHolder.iLeavePicpal != null)
                                {
                                    Logger.d(TAG, TAG+" Setting onclick listener for Camera");
                                    aHolder.iLeavePicpal.setOnClickListener(iParentClickListener);
                                    aHolder.iLeavePicpal.setTag(R.id.gallery_leave_text, ((PreviewImageDetails) iImageView.getTag()).iViewDetails);
                                    SpannableString lSpannableSubject = new SpannableString("Or do you want to\nleave the Picpal collage?");

                                    lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableSubject.length(), 0);
                                    lSpannableSubject.setSpan(new ForegroundColorSpan(0xFF000000), 0, lSpannableSubject.length(), 0);

                                    SpannableString lSpannableUserDescription = new SpannableString("\n\nLeave collage");
                                    lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
                                    lSpannableUserDescription.setSpan(new ForegroundColorSpan(0xFF000000), 0, lSpannableUserDescription.length(), 0);

                                    aHolder.iLeavePicpal.setText(TextUtils.concat(lSpannableSubject, lSpannableUserDescription));
                                }
                            }
                        }
                        else
                        {
                            if (aHolder.iCameraLayout[iPosition] != null)
                            {
                                Logger.e(TAG, TAG+" Hiding iCameralayout for position "+iPosition);
                                // Detaches the camera preview if it sits in this slot. A failure
                                // is only printed, and hiding continues.
                                try{ aHolder.iCameraLayout[iPosition].removeView(iPreview);} catch (Exception ex) {ex.printStackTrace();}
                                aHolder.iCameraLayout[iPosition].setVisibility(View.GONE);
                            }
                            if (lInvitedUsersData == null) {
                                Logger.e(TAG, "lInvitedUsersData is null");
                                // Returning here also skips the waiting and left-member text for
                                // this slot.
                                return;
                            }

                            solmeraFacebookContact aUserData = lInvitedUsersData.get(((PreviewImageDetails) iImageView.getTag()).iUserID);
                            if(solmeraConfig.getInstance().canShowPoke())
                            {
                                Logger.d(TAG, "Poke is enabled. Showing poke");
                                // Buzz is offered only for other users, never for the profile
                                // user's own slot.
                                if(aUserData != null && aHolder.iWaitingLayout[iPosition] != null && !aUserData.getUserID().equals(iPicpalEngine.getProfileUser().getmUserID()))
                                {
                                    aHolder.iWaitingLayout[iPosition].setVisibility(View.VISIBLE);
                                    Button iBuzzButton = (Button) aHolder.iWaitingLayout[iPosition].findViewById(R.id.poke_button);
                                    if(iBuzzButton != null)
                                    {
                                        iBuzzButton.setText("Buzz "+aUserData.getFirstNameToDisplay());
                                        iBuzzButton.setOnClickListener(iParentClickListener);
                                        iBuzzButton.setTag(R.id.poke_button, iImageView.getTag());
                                    }
                                }
                            }

                            if (aUserData != null)
                            {
                                if(aHolder.iWaitingText[iPosition] != null)
                                {
                                    aHolder.iWaitingLayout[iPosition].setVisibility(View.VISIBLE);

                                    // A member who has left gets "You" or their first name
                                    // followed by the left-picpal string, in place of the preview.
                                    // This happens only when the slot has a preview image view.
                                    if(lAlreadyLeftUsersList != null && lAlreadyLeftUsersList.get(aUserData.getUserID()) != null)
                                    {

                                        boolean iSelfPicpal = (iPicpalEngine.getProfileUser().getmUserID().equals(aUserData.getUserID())) ? true : false;
                                        String lUserStatusToDisplay = (iSelfPicpal ? "You" : aUserData.getFirstNameToDisplay())+" "+ mContext.getResources().getString(R.string.user_left_picpal);
                                        if(aHolder.iPreviewImages[iPosition] != null) {
                                            aHolder.iWaitingText[iPosition].setVisibility(View.INVISIBLE);
                                            aHolder.iPreviewImages[iPosition].setVisibility(View.INVISIBLE);
                                            if (aHolder.iMissedUserRoot[iPosition] != null)
                                                aHolder.iMissedUserRoot[iPosition].setVisibility(View.VISIBLE);
                                            if (aHolder.iMissedUserText[iPosition] != null) {
                                                aHolder.iMissedUserText[iPosition].setVisibility(View.VISIBLE);
                                                aHolder.iMissedUserText[iPosition].setText(lUserStatusToDisplay);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        aHolder.iWaitingText[iPosition].setVisibility(View.VISIBLE);
                                        if (aHolder.iMissedUserRoot[iPosition] != null)
                                            aHolder.iMissedUserRoot[iPosition].setVisibility(View.GONE);
                                        if (aHolder.iMissedUserText[iPosition] != null)
                                            aHolder.iMissedUserText[iPosition].setVisibility(View.GONE);

                                        SpannableString lSpannableUsername = new SpannableString(aUserData.getFirstNameToDisplay() + " ");
                                        lSpannableUsername.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lSpannableUsername.length(), 0);
                                        lSpannableUsername.setSpan(new ForegroundColorSpan(0xFF000000), 0, lSpannableUsername.length(), 0);

                                        // Shows "Waiting for " followed by the first name in bold
                                        // black, then "..".
                                        aHolder.iWaitingText[iPosition].setText(TextUtils.concat("Waiting for ", lSpannableUsername, ".."));
                                    }
                                    aHolder.iWaitingLayout[iPosition].setOnClickListener(iParentClickListener);
                                    aHolder.iWaitingText[iPosition].setGravity(Gravity.CENTER);
                                }
                            }
                        }
                    }

                }
            }.Init(aImageView, (lDetails.iIsMine && !((solmeraPicpal) lPicpal).canSendImage() && !((solmeraPicpal) lPicpal).isImageSentToServer()), lIndividualImageWidth, lIndividualImageHeight, aDoInitialize));
        // The border is sized in its own post with the same width and height. This runs outside
        // the engine lock and without the final-download check. Its tag must also be a
        // PreviewImageDetails.
        View lView = aHolder.iPreviewUpdateBorder[lDetails.iPosition];
        if(lView != null)
            lView.post(new Runnable() {
                int iPosition = 0;
                View iView = null;
                int iWidth = 0;
                int iHeight = 0;
                public Runnable Init(View aView, int aWidth, int aHeight) {
                    Logger.d(TAG, "Preview border init: "+" aWidth: " + aWidth + " aHeight: " + aHeight);
                    iView = aView;
                    iPosition = ((PreviewImageDetails) aView.getTag()).iPosition;
                    iWidth = aWidth;
                    iHeight = aHeight;
                    return this;
                }

                public void run() {
                    setPreviewImageBorderSize(iView,iWidth,iHeight);
                }
            }.Init(lView, lIndividualImageWidth, lIndividualImageHeight));

    }
}
