package com.solmera.picpal.adapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// Adapter that manages the cards shown in the gallery (picpal cards, start card, contact card).
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {
    private static String TAG = "GalleryImageAdapter";
    /**
     * Keyed by share ID, as used in the download callback.
     */
    public HashMap<String, solmeraPicpal> iImageHashMap;
    public OnPicpalDownloadListener iListener;
    /**
     * The entry at index 0 is the one shown on the contact card. showNextPendingPicpal removes it.
     */
    public List<solmeraPicpal> iPendingPicpalsList;
    private List<solmeraPicpal> mImageList;
    private Context mContext;
    private ResizableCameraPreview iPreview;
    private OnPicpalUpdateListener iOnPicpalUpdateListener;
    private View.OnClickListener iParentClickListener;
    private OnTipsListener iCameraTipsListener;
    public solmeraPicpalEngine iPicpalEngine;

    /*
    Function description: Downloads final picpal image from engine and updates stored and listed picpals
    */
    private void downloadPicpalFromEngine(final String aPicpalID) {
        Logger.d(TAG, "downloadPicpalFromEngine()++");
        if (aPicpalID == null) {
            Logger.e(TAG, "aPicpalID is null. Return");
            Logger.d(TAG, "downloadPicpalFromEngine()--");
            return;
        }

        // Returns if picpal is null
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.d(TAG, "lPicpal is null. Return");
            return;
        }

        // Returns if picpal status is null or picpal is in ConvoDone state
        String lPicpalStatus = lPicpal.getmStatus();
        Logger.d(TAG, "lPicpalStatus: " + lPicpalStatus);
        // Null status and "ConvoDone" both end the method before any engine call.
        if (lPicpalStatus == null || lPicpalStatus.equals("ConvoDone")) {
            Logger.e(TAG, "lPicpal status is either null or convo done. Return");
            return;
        }

        // A picpal that already has a text-overlaid file is never downloaded again.
        boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(mContext, aPicpalID);
        Logger.d(TAG, "lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);

        // Return if a picpal file with text already exists
        if (lDoesPicpalFileWithTextExiss) {
            return;
        }

        // Gets final picpal image path if available
        String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(aPicpalID);
        if (lPicpalImagePath != null) {
            Logger.d(TAG, "Final Picpal image is present. Return");
            Logger.d(TAG, "checkPicpalStatus --");
            return;
        }
        // Requests engine to download final picpal image
        iPicpalEngine.getPicpalImage(aPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {
            @Override
            public void onMediaDownloadComplete(String aError, final String aShareID, String aSavedPath) {
                Logger.d(TAG, "checkPicpalStatus: onMediaDownloadComplete: ");
                if (aError != null) {
                    Logger.e(TAG, aError);
                    // Deletes picpal if download fails
                    iPicpalEngine.deletePicpal(mContext, aShareID);
                }
                else {

                    // Notifies update listener to remove previews
                    if (iOnPicpalUpdateListener != null) {
                        // The update listener hears "removepreviews" before the saved file is
                        // checked, so it fires even when the resolution lookup below fails and the
                        // method returns early.
                        iOnPicpalUpdateListener.OnPicpalUpdated(aShareID, "removepreviews");
                    }

                    // Gets resolution of downloaded picpal
                    Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                    // A null resolution is taken to mean the saved file is missing. Returning here
                    // leaves the stored record's status, path and preview images untouched.
                    if (lFileResolution == null) {
                        Logger.d(TAG, "File does'n't exists after saving. Return ");
                        return;
                    }

                    // Retrieves picpal matching aShareID
                    solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
                    if (lDownloadedPicpal != null) {

                        // Deletes corresponding preview images and temp file
                        iPicpalEngine.deletePreviewImages(aShareID);
                        iPicpalEngine.deleteTempFile(aShareID);

                        // Assigns information to retrieved picpal
                        lDownloadedPicpal.setmStatus("Done");
                        lDownloadedPicpal.setmPath(aSavedPath);
                        lDownloadedPicpal.setImageWidth(lFileResolution.x);
                        lDownloadedPicpal.setImageHeight(lFileResolution.y);
                        lDownloadedPicpal.setIsFinalPicpalDownloaded(true);
                        lDownloadedPicpal.setHasUserJoined(true);
                        //Saves the picpal
                        lDownloadedPicpal.save();

                        solmeraPicpal lUpdatePicpal = iImageHashMap.get(aShareID);
                        if (lUpdatePicpal != null) {
                            Logger.d(TAG, "updating map");
                            lUpdatePicpal.setmPath(aSavedPath);
                            lUpdatePicpal.setIsFinalPicpalDownloaded(true);
                            // This also records the final-download flag by share ID, in addition
                            // to the in-memory map entry.
                            solmeraPicpal.setiIsFinalPicpalDownloaded(aShareID, true);
                            lUpdatePicpal.setImageWidth(lFileResolution.x);
                            lUpdatePicpal.setImageHeight(lFileResolution.y);
                        }

                        // Finds matching picpal in image list and updates its path and size
                        for (solmeraPicpal picpal : mImageList) {
                            String ID = picpal.getiShareID();
                            // Every entry in mImageList must have a non-null share ID, or this
                            // equals call throws.
                            if (ID.equals(aShareID)) {
                                Logger.d(TAG, "Picpal found. Updating");
                                if (picpal != null) {
                                    picpal.setmPath(aSavedPath);
                                    picpal.setIsFinalPicpalDownloaded(true);
                                    picpal.setImageWidth(lFileResolution.x);
                                    picpal.setImageHeight(lFileResolution.y);
                                }
                            }
                        }

                        // Logs completion notification info
                        if (lDownloadedPicpal == null) {
                            Logger.d(TAG, "CompletionInfo: downloadPicpalFromEngine: lPicpal is null. Not showing notification");
                        }
                        else {
                            String lStatus = lDownloadedPicpal.getmStatus();
                            Logger.d(TAG, "CompletionInfo: downloadPicpalFromEngine: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " + lDownloadedPicpal.isCompletionNotified());
                            if ((lStatus == null) || (lStatus.equals("Done") && lDownloadedPicpal.isCompletionNotified())) {
                            }
                            else {
                                Logger.d(TAG, "CompletionInfo: downloadPicpalFromEngine: Showing notification for completion in shared image");
                            }

                            // Calls back picpal download
                            if (iListener != null) {
                                // The listener is called only after a successful download whose
                                // file resolution was read and whose stored record was found. The
                                // error argument is always null here.
                                iListener.OnPicpalDownloadComplete(null, aShareID, aSavedPath);
                            }
                        }
                    }
                }
            }
        });
        Logger.d(TAG, "downloadPicpalFromEngine()--");
    }

    /*
    Function description: Adjusts text co ordinates as per number of participants in picpal
    */
    private void adjustTextCoOrdinatesForPreviewImages(solmeraTextInfo aTextInfo, int aPosition, int aNumberOfUsers) {
        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages()++");

        // Returns if text info is null or number of users is 0
        if ((aTextInfo == null) || (aNumberOfUsers == 0)) {
            Logger.e(TAG, "adjustTextCoOrdinatesForPreviewImages: Either aTextinfo is null or aNumberOfUsers is 0. Return");
            return;
        }
        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages: aNumberOfUsers: " + aNumberOfUsers + " aPosition: " + aPosition);

        // Returns if position is 0
        if (aPosition == 0) {
            return;
        }

        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages: before calculation text: " + aTextInfo.getText() + " XPosition: " +
                aTextInfo.getTextX() + " YPosition" + aTextInfo.getTextY());

        // Adjusting texts as per  number of images and their position.
        int lXOffset = 0, lYOffset = 0;
        if (aNumberOfUsers == 2 && aPosition == 1) {
            if ((aTextInfo.getTextX() >= 480))
                lXOffset = -480;
            if ((aTextInfo.getTextY() >= 640))
                lYOffset = -640;
        }
        if (aNumberOfUsers == 3) {
            if (aPosition == 1) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
            if (aPosition == 2) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
        }
        if (aNumberOfUsers == 4) {
            if (aPosition == 1) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
            if (aPosition == 2) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
            if (aPosition == 3) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
        }
        // Worked example with 2 users at position 1: text at (600, 700) becomes (120, 60), and
        // text at (300, 700) becomes (300, 60). The shift is applied once, so an X of 1000 ends at
        // 520.
        aTextInfo.setTextX(aTextInfo.getTextX() + lXOffset);
        aTextInfo.setTextY(aTextInfo.getTextY() + lYOffset);

        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages: after calculation text: " + aTextInfo.getText() + " XPosition: " +
                aTextInfo.getTextX() + " YPosition" + aTextInfo.getTextY());
        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages()--");
    }

    /*
    Function description: Adds style to texts displayed on contact card
    */
    private SpannableStringBuilder getInviteTextsStyle(int aResource) {
        SpannableStringBuilder lSpannableString = new SpannableStringBuilder(mContext.getString(aResource));

        // Nine trailing spaces are appended only to the message label. The spans below are applied
        // afterwards, so they cover the padding too.
        if (aResource == R.string.invite_on_message) {
            Logger.d(TAG, "Adding spaces for message");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
            lSpannableString.append(" ");
        }

        // Both spans run from 0 to the full length, including any padding, with no span flags.
        lSpannableString.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableString.length(), 0);

        lSpannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableString.length(), 0);
        return lSpannableString;
    }

    /*
    Function description: Sorts the picpal list as per date received
    */
    private void sortPicpalList(ArrayList<solmeraPicpal> aPicpalList) {
        Logger.d(TAG, "SortPicpalList()++");
        if (aPicpalList == null || aPicpalList.isEmpty()) {
            Logger.e(TAG, "aPicpalList is either null or empty. Return");
            return;
        }

        // Ascending by date received, so the oldest is first. Collections.sort is stable, so equal
        // dates keep their prior order. Long compareTo avoids the overflow that subtracting two
        // longs could cause. The list is sorted in place.
        Collections.sort(aPicpalList, new Comparator<solmeraPicpal>() {
            @Override
            public int compare(solmeraPicpal o1, solmeraPicpal o2) {
                long picpal1 = o1.getmDateReceived();
                long picpal2 = o2.getmDateReceived();

                return Long.valueOf(picpal1).compareTo(picpal2);
            }
        });

        Logger.d(TAG, "Sorted pending picpal list is \n");
        for (solmeraPicpal lPicpal : aPicpalList) {
            Logger.d(TAG, "date received: " + lPicpal.getmDateReceived());
        }
    }

    /*
    Function description: Removes the first pending picpal and refreshes the contact card
    */
    public void showNextPendingPicpal(ContactViewHolder aHolder) {
        Logger.d(TAG, "showNextPendingPicpal()++");
        if (aHolder == null || iPendingPicpalsList == null || iPendingPicpalsList.isEmpty()) {
            Logger.e(TAG, "iPendingPicpalsList is either null or empty");
            return;
        }
        // Removes the first pending picpal from the list and refreshes the contact card
        iPendingPicpalsList.remove(0);
        showAndUpdateContactsCard(aHolder);
        Logger.d(TAG, "showNextPendingPicpal()--");
    }

    /*
    Function description: Prepares the first pending picpal info for the contact card
    */
    private void showPendingPicpals(ContactViewHolder aHolder) {
        Logger.d(TAG, "showPendingPicpals()++");
        if (aHolder == null) {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "showPendingPicpals()--");
            return;
        }
        // With no pending picpals the close button is shown. Otherwise only the head of the list
        // (index 0) is used.
        if (iPendingPicpalsList == null || iPendingPicpalsList.isEmpty()) {
            // Shows close button when no pending picpals exist
            aHolder.iCloseInvitation.setVisibility(View.VISIBLE);
            return;
        }
        aHolder.iCloseInvitation.setVisibility(View.GONE);

        solmeraPicpal lPendingPicpalToShow = iPendingPicpalsList.get(0);
        Logger.w(TAG, "lPendingPicpalToShow is not null. Showing pending picpal card layout");

        // Hides close button on contact card
        aHolder.iCloseInvitation.setVisibility(View.GONE);

        // Builds styled subject and description of the pending picpal
        String collageSubject = lPendingPicpalToShow.getmSubject();
        String lCollageDescription = lPendingPicpalToShow.getmDescription();
        Logger.d(TAG, "Gallery COllage description is " + collageSubject);
        if (collageSubject == null)
            collageSubject = "";

        // The length is taken before " with " is appended, so the bold span covers only the
        // subject. For "Trip", bold covers 0 to 4 and the thin typeface covers 4 to the end. An
        // empty subject stays empty and gets zero-length spans.
        int lSubjectLength = collageSubject.length();
        if (!collageSubject.isEmpty())
            collageSubject = collageSubject + " " + mContext.getResources().getString(R.string.with) + " ";
        SpannableString lSpannableSubject = new SpannableString(collageSubject);

        lSpannableSubject.setSpan(new StyleSpan(Typeface.BOLD), 0, lSubjectLength, 0);
        lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), lSubjectLength, lSpannableSubject.length(), 0);
        lSpannableSubject.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableSubject.length(), 0);

        if (lCollageDescription == null)
            lCollageDescription = "";
        SpannableString lSpannableUserDescription = new SpannableString(lCollageDescription);

        lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
        lSpannableUserDescription.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUserDescription.length(), 0);

        Logger.d(TAG, "showAndUpdateContactsCard: lSpannableSubject: " + lSpannableSubject + " lSpannableUserDescription: " + lSpannableUserDescription);
    }

    /*
    Function description: Marks the picpal with the given ID as able to send an image
    */
    public void updateImageTakenStatus(String aPicpalID) {
        Logger.d(TAG, "updateImageTakenStatus()++");
        if (aPicpalID == null || aPicpalID.isEmpty()) {
            Logger.e(TAG, "aPicpalID is either null or empty. Cannot update");
            Logger.d(TAG, "updateImageTakenStatus()--");
        }
        Logger.d(TAG, "updating image taken status for ID: " + aPicpalID);
        solmeraPicpal lPicpalToUpdate = getPicpal(aPicpalID);
        if (lPicpalToUpdate == null) {
            Logger.d(TAG, "lPicpalToUpdate is null. return");
            Logger.d(TAG, "updateImageTakenStatus()--");
            return;
        }
        Logger.d(TAG, "Updating image taken status to Picpal");
        // Only the picpal returned by getPicpal is flagged. Nothing in this method saves it.
        lPicpalToUpdate.setCanSendImage(true);
        Logger.d(TAG, "updateImageTakenStatus()--");
    }

    /*
    Function description: Shows the invitation card on the contact card holder
    */
    private void showFriendInvitationCard(ContactViewHolder aHolder) {
        Logger.d(TAG, "showFriendInvitationCard()++");

        if (aHolder == null) {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "showFriendInvitationCard()--");
            return;
        }

        Logger.d(TAG, "Showing Invitation card");
        // Changes contact card to invitation card for invitation
        aHolder.iInviteFriendLayout.setVisibility(View.VISIBLE);
        aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
        aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
        aHolder.iInviteTextDivider.setVisibility(View.GONE);

        // Shows pending picpal info if available
        if (solmeraConfig.getInstance().canShowPendingPicpalOnCard())
            showPendingPicpals(aHolder);
        else
            Logger.d(TAG, "Hiding Pending picpal layout");

        // Sets string values to textview on buttons
        SpannableStringBuilder lFacebookSpannableString = getInviteTextsStyle(R.string.invite_on_facebook);
        SpannableStringBuilder lWhatsappSpannableString = getInviteTextsStyle(R.string.invite_on_whatsapp);
        SpannableStringBuilder lSMSSpannableString = getInviteTextsStyle(R.string.invite_on_message);
        aHolder.iInviteFacebookTextview.setText(lFacebookSpannableString);
        aHolder.iInviteWhatsappTextview.setText(lWhatsappSpannableString);
        aHolder.iInviteMessageTextview.setText(lSMSSpannableString);

        // Hides whatsapp button if whatsapp is not installed on device
        if (solmeraGenericUtils.isWhatsAppInstalled(mContext)) {
            Logger.d(TAG, "Whatsapp installed. Hiding message");
            aHolder.iInviteWhatsappButton.setVisibility(View.VISIBLE);
            aHolder.iInviteWhatsappButton.setOnClickListener(iParentClickListener);
            aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
            aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
        } else {
            Logger.d(TAG, "Whatsapp not installed. Hiding whatsapp");
            aHolder.iInviteWhatsappButton.setVisibility(View.GONE);
            aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
            aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
        }

        // Hides facebook button
        aHolder.iInviteFacebookButton.setVisibility(View.GONE);

        // Notifies tips listener that the invitation layout is shown
        if (iCameraTipsListener != null) {
            Logger.d(TAG, "iCameraTipsListener not null. Calling OnInviteFriendsShown");
            iCameraTipsListener.OnInviteFriendsShown(aHolder.iInviteFriendLayout);
        }
        Logger.d(TAG, "showFriendInvitationCard()--");
    }

    /*
    Function description: Stops and detaches the camera preview from the tagged start card or picpal card view
    */
    public void detachCameraPreviewForView(View aView) {
        Logger.d(TAG, "detachCameraPreviewForView()++");

        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "detachCameraPreviewForView()--");
            return;
        }

        if (aView.getTag() == null) {
            Logger.e(TAG, "getTag is null. Return");
            Logger.d(TAG, "detachCameraPreviewForView()--");
            return;
        }

        // Checks corresponding tagged start card
        if (aView.getTag() instanceof StartPicpalViewHolder) {
            Logger.d(TAG, "getTag is an instance of startPicpalViewHolder");
            StartPicpalViewHolder lHolder = (StartPicpalViewHolder) aView.getTag();
            // A non-zero integer tag on iUserImageOne marks that the preview is attached there.
            // The tag must be an Integer for this cast.
            if ((lHolder != null) && lHolder.iUserImageOne != null && lHolder.iUserImageOne.getTag() != null && (int) (lHolder.iUserImageOne.getTag()) != 0) {
                Logger.d(TAG, "Stopping previous preview and assigning new preview to startPicpalViewHolder");

                if (iPreview == null) {
                    Logger.e(TAG, "iPreview is null. Continue");
                } else {
                    Logger.d(TAG, "Stopping camera preview");
                    // The parent must be a RelativeLayout for this cast. On the start card the
                    // view is removed before the preview is stopped.
                    if (iPreview.getParent() != null) {
                        ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
                    }
                    iPreview.stopCameraPreview();
                    Logger.d(TAG, "Assigning tag 0 to userImageOne");
                    // Resetting the tag to 0 makes later calls skip this holder. When iPreview is
                    // null the tag is left as it was.
                    lHolder.iUserImageOne.setTag(0);
                }
            } else {
                Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
            }
        } else if (aView.getTag() instanceof ViewHolder) {
            Logger.d(TAG, "getTag is an instance of ViewHolder");
            // Checks corresponding tagged ViewHolder
            ViewHolder lHolder = (ViewHolder) aView.getTag();

            if (lHolder == null) {
                Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
                Logger.d(TAG, "detachCameraPreviewForView()--");
                return;
            } else {
                // All four live-camera slots are checked, so iLiveCameraLayout needs at least four
                // entries. The same iPreview serves every slot. Once it has been removed, later
                // marked slots only stop it again and reset their tags.
                for (int lCount = 0; lCount < 4; lCount++) {

                    // A non-zero integer tag means the preview is attached to this slot. Null or 0
                    // skips the slot.
                    if ((lHolder.iLiveCameraLayout[lCount] != null) && (lHolder.iLiveCameraLayout[lCount].getTag() != null) && ((int) (lHolder.iLiveCameraLayout[lCount].getTag()) != 0)) {
                        if (iPreview == null) {
                            Logger.e(TAG, "iPreview is null. Continue");
                        } else {
                            Logger.d(TAG, "Stopping camerapreview for view holder at position " + lCount);
                            iPreview.stopCameraPreview();
                            if (iPreview.getParent() != null) {
                                ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
                            }
                            Logger.d(TAG, "Assigning tag 0 to livecameralayout at position " + lCount);
                            lHolder.iLiveCameraLayout[lCount].setTag(0);
                        }
                    } else {
                        Logger.d(TAG, "lHolder.iLiveCameraLayout[lCount] is null. Continue");
                    }
                }
            }
        }
    }

    /**
     * Stored as a view tag. iUserImageOne carries an integer tag, where non-zero means the camera
     * preview is attached to it.
     */
    public class StartPicpalViewHolder {
        public ImageView iStartCardHideButton, iStartCardCameraButton;
        ImageView iUserImageTwo;
        public RelativeLayout iUserImageOne;
        RelativeLayout iRootView;
        RelativeLayout iUserImageContainer;
    }

}
