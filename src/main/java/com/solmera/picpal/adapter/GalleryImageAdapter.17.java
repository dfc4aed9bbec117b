package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for picpals that also binds the suggested-friends, invitation and pending-cover
 * cards. It acts as a click listener and as the camera preview's action callback.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements
        View.OnClickListener,
        ResizableCameraPreview.onPreviewActionCallback
{
    private static String TAG = GalleryImageAdapter.class.getSimpleName();
    private Context mContext;
    private OnTipsListener iCameraTipsListener;
    public solmeraPicpalEngine iPicpalEngine;
    private View.OnClickListener iParentClickListener;
    public OnPicpalDownloadListener iListener;
    /**
     * Contacts shown in the suggested-friends card. Entries 0 to 3 fill its four slots, so the
     * list needs at least four entries, padded with "dummy" contacts when short.
     */
    private ArrayList<solmeraFacebookContact> iSuggestedFriendsContacts;

    /**
     * Per-preview state. It is stored as a tag on a preview container, keyed by that container's
     * own id, and read back that way in checkAndDisplayPendingInvitation.
     */
    public class PreviewImageDetails
    {
        public boolean iIsOfCreatorImageView;
        public boolean iIsImageAlreadyShown;
        public boolean iShouldBlurImage;
        public boolean iBluredPreviousImage;
        public boolean iIsMine;
        public ViewDetails iViewDetails;
        public boolean iIsPositionUpdated;
        public boolean iIsWaitForPreviewShown;
        public String iPicpalID;
        public boolean iIsFileExists;
        public String iUserID;
        public int iPosition;
    }

    public class ViewDetails
    {
        public solmeraPicpal iSolmeraPicpal;
        public String iPicpalID;
        public int iPosition;
    }

    /**
     * Row holder for the contact and invitation cards. The suggested-friends card has its own
     * holder nested in it.
     */
    public class ContactViewHolder
    {
        RelativeLayout iInviteFacebookButton;
        TextView iInviteFacebookTextview;
        RelativeLayout iInviteWhatsappButton;
        TextView iInviteWhatsappTextview;
        RelativeLayout iInviteMessageButton;
        TextView iInviteMessageTextview;
        ImageView iCloseInvitation;
        RelativeLayout iInviteFriendsTextLayout;
        View iInviteTextDivider;
        RelativeLayout iInviteFriendBodyContainer;
        TextView iInviteFriendTitle;
        RelativeLayout iInviteFriendLayout;
        LinearLayout iUserInfoContainerLayout;
        TextView iUserName;
        ImageView iUserImage;
        TextView iViewAll;
        Button iYesButton;
        Button iSkipButton;
        public SuggestedFriendsViewHolder iSuggestedViewHolder;
        LinearLayout iPendingPicpalCardLayout;
        TextView iFriendsCount;
        public solmeraFacebookContact iContact;
        TextView iPendingPicpalCardDescription;
        public solmeraPicpal iPicpal;
        public String iFriendType;
    }

    /**
     * The arrays are parallel and indexed by slot position 0 to 3. iUserSelectButton1 to 4 match
     * positions 0 to 3 in changeSuggestedSelectorVisibilty.
     */
    public class SuggestedFriendsViewHolder
    {
        LinearLayout iSuggestedFriendsRoot;
        RelativeLayout mainLayout;
        TextView iSuggestedTitle;
        TextView iSuggestedFriendsCategoryStrip;
        ImageView iSuggestedFriendCloseButton;
        RelativeLayout iUserInfoContainer[];
        RelativeLayout iUserSelectButton1;
        RelativeLayout iUserSelectButton2;
        RelativeLayout iUserSelectButton3;
        RelativeLayout iUserSelectButton4;
        ImageView userProfileImage[];
        TextView userName[];
        ImageView userSelectButton[];
        public String iUserID[];
        public int iUserPosition[];
        public String iUserImageID[];
        public solmeraFacebookContact[] contactData;
    }

    /**
     * Assigns the contact's name and profile image to the suggested friend view at the given position
     * @param aContact
     * @param aHolder
     * @param aRowPosition
     * @param aViewPosition
     */
    public void assignSuggestedContactInfo(solmeraFacebookContact aContact, SuggestedFriendsViewHolder aHolder, int aRowPosition, int aViewPosition)
    {
        Logger.d(TAG, "assignContactInfo()++");
        // A recycled slot with no contact is hidden and loses its click listener, so it can't show
        // or act on the last contact bound to it.
        if(aContact == null || aHolder == null)
        {
            Logger.e(TAG, "Either aContact or holder is null. Return");
            // aViewPosition must be a valid index into the holder arrays. An out-of-range value
            // throws here before anything is hidden.
            if(aHolder != null && aHolder.iUserInfoContainer[aViewPosition] != null)
            {
                aHolder.iUserInfoContainer[aViewPosition].setVisibility(View.GONE);
                aHolder.iUserInfoContainer[aViewPosition].setOnClickListener(null);
            }
            Logger.d(TAG, "assignContactInfo()--");
            return;
        }

        String lUserID = aContact.getUserID();
        Logger.d(TAG, "lUserID: " + lUserID);
        // "dummy" IDs come from addExtraDummyData padding. Those slots are hidden rather than
        // drawn empty.
        if(lUserID == null || lUserID.isEmpty() || lUserID.equals("dummy"))
        {
            aHolder.iUserInfoContainer[aViewPosition].setVisibility(View.GONE);
            aHolder.iUserInfoContainer[aViewPosition].setOnClickListener(null);
            return;
        }

        // The holder goes in the slot's tag so the shared parent click listener can find the
        // slot's data arrays.
        aHolder.iUserInfoContainer[aViewPosition].setVisibility(View.VISIBLE);
        aHolder.iUserInfoContainer[aViewPosition].setOnClickListener(iParentClickListener);
        aHolder.iUserInfoContainer[aViewPosition].setTag(aHolder);
        aHolder.userProfileImage[aViewPosition].setTag(aViewPosition);
        aHolder.userProfileImage[aViewPosition].setBackgroundResource(android.R.color.transparent);
        aHolder.userName[aViewPosition].setText(aContact.getiDisplayName());
        // All per-slot arrays are overwritten together. A partial update would leave a recycled
        // slot mixing two contacts.
        aHolder.iUserID[aViewPosition] = lUserID;
        aHolder.iUserImageID[aViewPosition] = aContact.getUserImageID();
        aHolder.contactData[aViewPosition] = aContact;

        Logger.d(TAG, "Contact imageID to download is " + aContact.getUserImageID() + " and display name is " + aContact.getiDisplayName());

        if(iSuggestedFriendsContacts.contains(lUserID))
        {
            changeSuggestedSelectorVisibilty(aHolder, aViewPosition, true);
        }
        else
        {
            changeSuggestedSelectorVisibilty(aHolder, aViewPosition, false);
        }

        // A missing ID, an empty one or the literal text "null" all count as no image and get the
        // default picture.
        if(aContact.getUserImageID() != null && !aContact.getUserImageID().isEmpty() && !aContact.getUserImageID().equals("null"))
        {
            if (iPicpalEngine != null)
            {
                solmeraFacebookContact lContactData = aContact;
                Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
                // Returns the local file path, or null when the image has not been downloaded.
                String lFilePath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
                if (lFilePath == null)
                {
                    Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());

                    // The default picture shows until the file exists. A later bind after the
                    // download listener fires picks up the file.
                    aHolder.userProfileImage[aViewPosition].setImageResource(R.drawable.default_profile_pic);

                    // The flag is set on the contact before the download starts. Rebinding the
                    // same contact while scrolling then doesn't start a second download.
                    if (!lContactData.isDownloadInProgress())
                    {
                        Logger.d(TAG, "isDownloadInProgress: " + lContactData.isDownloadInProgress());

                        lContactData.setDownloadInProgress(true);
                        downloadImage(aHolder.iUserImageID[aViewPosition], aHolder.iUserID[aViewPosition]);
                    }
                }
                else
                {
                    Logger.d(TAG, "ImageFile exists for username " + lContactData.getiDisplayName());

                    String lUserImageID = aHolder.iUserImageID[aViewPosition];
                    if (lUserImageID != null && lUserImageID.equals(lContactData.getUserImageID()))
                    {
                        Logger.d(TAG, "circular image for username " + lContactData.getiDisplayName());
                        if (solmeraConfig.getInstance().isPicassoEnabled())
                        {
                            // Both branches draw a 40x40 circular thumbnail. The config chooses
                            // the image library.
                            solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lFilePath, 40, 40, aHolder.userProfileImage[aViewPosition]);
                        }
                        else
                        {
                            solmeraImageUtils.displayGlideCircularThumbnail(mContext, lFilePath, 40, 40, aHolder.userProfileImage[aViewPosition]);
                        }
                    }
                    else
                    {
                        Logger.d(TAG, "defualt for username " + aContact.getiDisplayName());
                        aHolder.userProfileImage[aViewPosition].setImageResource(R.drawable.default_profile_pic);
                    }
                }
            }
        }
        else
        {
            Logger.w(TAG, "imageID is null for display name " + aContact.getiDisplayName());
            aHolder.userProfileImage[aViewPosition].setImageResource(R.drawable.default_profile_pic);
        }

        Logger.d(TAG, "assignContactInfo()--");
    }

    public void refreshSuggestedUsers(SuggestedFriendsViewHolder aSuggestedViewHolder)
    {
        Logger.d(TAG, "refreshSuggestedUsers()++");
        if(aSuggestedViewHolder == null)
        {
            Logger.d(TAG, "refreshSuggestedUsers: aSuggestedViewHolder is null. Return");
            Logger.d(TAG, "refreshSuggestedUsers()--");
            return;
        }

        Logger.d(TAG, "refreshSuggestedUsers: assigning images to user");

        // Always binds exactly four slots, reading entries 0 to 3. A list with fewer than four
        // entries throws IndexOutOfBoundsException.
        for (int lUserPosition = 0; lUserPosition < 4; lUserPosition++)
        {
            assignSuggestedContactInfo(iSuggestedFriendsContacts.get(lUserPosition), aSuggestedViewHolder, 0, lUserPosition);
        }
    }

    /**
     * Change the visibility of the selector at the top right of the image view
     * @param aHolder
     * @param position
     * @param shouldShow
     */
    private void changeSuggestedSelectorVisibilty(SuggestedFriendsViewHolder aHolder, int position, boolean shouldShow)
    {
        Logger.d(TAG, "changeSelectorVisibilty()++");
        // -1 means no slot. Positions other than 0 to 3 fall through the switch and change
        // nothing.
        if(position == -1 || aHolder == null)
        {
            return;
        }
        int lVisibility;
        if(shouldShow)
        {
            lVisibility = View.VISIBLE;
        }
        else
        {
            // INVISIBLE rather than GONE keeps the selector's space, so the slot layout doesn't
            // shift when the selection changes.
            lVisibility = View.INVISIBLE;
        }
        switch (position)
        {
            case 0:
                aHolder.iUserSelectButton1.setVisibility(lVisibility);
                break;
            case 1:
                aHolder.iUserSelectButton2.setVisibility(lVisibility);
                break;
            case 2:
                aHolder.iUserSelectButton3.setVisibility(lVisibility);
                break;
            case 3:
                aHolder.iUserSelectButton4.setVisibility(lVisibility);
                break;
        }
        Logger.d(TAG, "changeSelectorVisibilty()--");
    }

    /**
     * Starts the download of the user's profile image and notifies the listener when done
     * @param aID
     * @param aUserID
     */
    private void downloadImage(String aID, String aUserID)
    {
        Logger.d(TAG, "downloadImage()++");

        if(aID == null || aUserID == null)
        {
            //Invalid parameter

            return;
        }

        if(iPicpalEngine != null)
        {
            // The listener is called whether or not error is set, and always with null as its
            // first argument. It cannot rely on the download having succeeded.
            iPicpalEngine.getProfileImagePath(aUserID, aID, new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener()
            {
                @Override
                public void onProfileImageDownloadComplete(
                        String error, String userID, String savedLocation)
                {
                    if (iListener != null)
                    {
                        iListener.OnUserProfileDownloadComplete(null, userID);
                    }
                }
            });
        }

        Logger.d(TAG, "downloadImage()--");
    }

    /**
     * Sets the pending request cover of the first preview and its text
     * when the previewed picpal is owned by another user.
     *
     * @param aHolder
     * @param aUserID
     */
    private void checkAndDisplayPendingInvitation(ViewHolder aHolder, String aUserID)
    {
        Logger.d(TAG, "checkAndDisplayPendingInvitation()++");
        // An empty user ID is treated like a missing one.
        if(aHolder == null || aUserID == null || aUserID.isEmpty())
        {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "checkAndDisplayPendingInvitation()--");
            return;
        }

        // Only the first preview, index 0, gets a pending cover.
        RelativeLayout lUserInfo = aHolder.iPreviewContainer[0];
        if(lUserInfo == null)
        {
            Logger.e(TAG, "checkAndDisplayPendingInvitation: lUserInfo is null for position: " + 0);
            return;
        }

        if(aHolder.iPendingCoverRoot[0] == null && aHolder.iPendingCoverRoot[0].getVisibility() != View.VISIBLE)
        {
            return;
        }

        try
        {
            PreviewImageDetails lUserPreviewDetail = (PreviewImageDetails) aHolder.iPreviewContainer[0].getTag(aHolder.iPreviewContainer[0].getId());
            if(lUserPreviewDetail == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lUserPreviewDetail is null. Continue");
                return;
            }
            if(aHolder.iPendingCoverRoot[0] == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lPendingCover is null. Continue");
                return;
            }
            String lUserID = lUserPreviewDetail.iUserID;
            ViewDetails lPicpalViewDetail = lUserPreviewDetail.iViewDetails;
            Logger.d(TAG, "checkAndDisplayPendingInvitation: lUserID: " + lUserID + " lPicpalViewDetail: " + lPicpalViewDetail);
            // No cover is set for the profile user's own previews, or when the preview has no user
            // or picpal details.
            if(lUserID == null || lPicpalViewDetail == null || lUserID.equals(iPicpalEngine.getProfileUser().getmUserID()))
            {
                return;
            }

            solmeraPicpal lPicpal = lPicpalViewDetail.iSolmeraPicpal;
            if(lPicpal == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lPicpal is null. Return");
                return;
            }
            String lOwnerString = lPicpal.getiOwner();
            Logger.d(TAG, "checkAndDisplayPendingInvitation: lOwnerString: " + lOwnerString);
            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
            Logger.d(TAG, "checkAndDisplayPendingInvitation: getting contact for userID: " + lUserID);
            if(lOwnerID == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lOwnerID is null. Continue");
                return;
            }
            // The cover only applies when the previewed user is the picpal's owner, as parsed from
            // the owner string.
            if(!lUserID.equals(lOwnerID))
            {
                Logger.w(TAG, "checkAndDisplayPendingInvitation: lUserID does not match with owner ID. Continue");
                return;
            }
            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
            // The cover stays wanted unless a known contact has status "both". An unknown contact
            // keeps it.
            boolean lShouldShowCover = true;
            if(lContact == null)
            {
                Logger.d(TAG, "checkAndDisplayPendingInvitation: lContact is null. Showing cover");
            }
            else
            {
                String lStatus = lContact.getUserStatus();
                if(!lStatus.equals("both"))
                {
                    Logger.d(TAG, "checkAndDisplayPendingInvitation: status is not both. Hiding");
                }
                else
                {
                    lShouldShowCover = false;
                }
            }

            Logger.d(TAG, "checkAndDisplayPendingInvitation: lShouldShowCover: " + lShouldShowCover + " for position: " + 0);
            int lVisibilty = (lShouldShowCover?View.VISIBLE:View.VISIBLE);
            aHolder.iPendingCoverRoot[0].setVisibility(lVisibilty);

            if(aHolder.iPreviewImages[0] != null)
            {
                Logger.d(TAG, "checkAndDisplayPendingInvitation: visibility of preview image is :" + aHolder.iPreviewImages[0].getVisibility());
            }
            if(aHolder.iPreviewContainer[0] != null)
            {
                Logger.d(TAG, "checkAndDisplayPendingInvitation: visibility of preview container is :" + aHolder.iPreviewContainer[0].getVisibility());
            }

            if (aHolder.iBlurredImageText[0] != null)
            {
                String lContactName = lContact.getiDisplayName();

                // The contact name is set in bold white and placed between the two cover texts.
                SpannableString lSpannableName = new SpannableString(lContactName);
                lSpannableName.setSpan(new StyleSpan(Typeface.BOLD), 0, lContactName.length(), 0);
                lSpannableName.setSpan(new TypefaceSpan("sans-serif-thin"), lContactName.length(), lSpannableName.length(), 0);
                lSpannableName.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableName.length(), 0);

                // The trailing and leading spaces keep the name apart from the surrounding texts.
                SpannableString lSpannableUserDescriptionOne = new SpannableString(mContext.getResources().getString(R.string.suggested_picpal_cover_text_one) + " ");
                SpannableString lSpannableUserDescriptionTwo = new SpannableString(" " + mContext.getResources().getString(R.string.suggested_picpal_cover_text_two));

                // TextUtils.concat keeps the spans of each part in the joined text.
                aHolder.iBlurredImageText[0].setText(TextUtils.concat(lSpannableUserDescriptionOne, lSpannableName, lSpannableUserDescriptionTwo));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Logger.d(TAG, "checkAndDisplayPendingInvitation()--");
    }

    /**
     * Pads the contact list with dummy contacts so that the last page is filled
     *
     */
    private void addExtraDummyData(List<solmeraFacebookContact> aContact, int aMaxSize)
    {
        Logger.d(TAG, "addExtraDummyData()++");
        if(aContact == null)
        {
            Logger.d(TAG, "addExtraDummyData()--");
            return;
        }
        int lContactSize = aContact.size();
        Logger.d(TAG, "addExtraDummyData: lContactSize: " + lContactSize);
        // aMaxSize must not be zero, or the modulo throws ArithmeticException. With aMaxSize 4, 6
        // contacts get 4 - 2 = 2 dummies, making 8. 8 contacts get 4 - 4 = 0.
        int lListSizeToFill = aMaxSize - (lContactSize%aMaxSize == 0?4:lContactSize%aMaxSize);
        Logger.d(TAG, "addExtraDummyData: lListSizeToFill: " + lListSizeToFill);

        for (int i = 0; i < lListSizeToFill; i++)
        {
            // Each dummy has only its user ID set to "dummy", which assignSuggestedContactInfo
            // hides.
            solmeraFacebookContact lDummyContact = new solmeraFacebookContact();
            lDummyContact.setUserID("dummy");
            aContact.add(lDummyContact);
        }

        Logger.d(TAG, "addExtraDummyData()--");
    }

    /**
     * Stores in the preferences that the suggested friends layout is closed
     * Also hides the view
     * @param aHolder
     */
    public void markAndCloseSuggestedFriends(ContactViewHolder aHolder)
    {
        Logger.d(TAG, "markAndCloseSuggestedFriends()++");
        if(aHolder != null && aHolder.iSuggestedViewHolder != null)
        {
            Logger.d(TAG, "Hiding suggested friends card");
            // The flag is written to the "UserProfile" preferences, so the card stays closed after
            // the adapter is rebuilt.
            solmeraSharedPreference lPreference = new solmeraSharedPreference(mContext, "UserProfile");
            lPreference.setShouldShowSuggestedFriends(false);
            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);
            Logger.d(TAG, "markAndCloseSuggestedFriends()--");
            return;
        }
        else
        {
            Logger.d(TAG, "Either holder or isuggestedViewHolder is null. Return");
        }
        Logger.d(TAG, "markAndCloseSuggestedFriends()--");
    }

    /**
     * Shows the invitation card with its invite options, or hides the invitation layout
     * when the card may not be shown
     */
    private void checkAndShowInvitationCard(ContactViewHolder aHolder)
    {
        if (aHolder != null)
        {
            // When the card may not be shown, the data set is refreshed only if
            // setFriendsInvitationLayout returns true. Calling notifyDataSetChanged on every bind
            // would rebind the rows again.
            boolean lShouldShowCard = solmeraHuddleUtils.canShowInvitationCard(mContext);
            Logger.d(TAG, "lShouldShowCard: " + lShouldShowCard);
            if (!lShouldShowCard)
            {
                Logger.d(TAG, "canshowInvitationCard is false. Hiding");
                if (setFriendsInvitationLayout(false)) {
                    notifyDataSetChanged();
                }
            }
            else
            {
                Logger.w(TAG, "Both iPending and None friends list count is 0. Nothing to show");
                if(solmeraConfig.getInstance().canShowPendingPicpalOnCard())
                {
                    Logger.d(TAG, "Showing Pending picpal layout");
                    showPendingPicpals(aHolder);
                }
                else
                {
                    Logger.d(TAG, "Hiding Pending picpal layout");
                }

                // Only the invite buttons area is shown. The text, body, divider and
                // suggested-friends card are hidden.
                aHolder.iInviteFriendLayout.setVisibility(View.VISIBLE);
                aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
                aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
                aHolder.iInviteTextDivider.setVisibility(View.GONE);
                aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);

                SpannableStringBuilder lFacebookSpannableString = getInviteTextsStyle(R.string.invite_on_facebook);
                SpannableStringBuilder lWhatsappSpannableString = getInviteTextsStyle(R.string.invite_on_whatsapp);
                SpannableStringBuilder lSMSSpannableString = getInviteTextsStyle(R.string.invite_on_message);

                aHolder.iInviteFacebookTextview.setText(lFacebookSpannableString);
                aHolder.iInviteWhatsappTextview.setText(lWhatsappSpannableString);
                aHolder.iInviteMessageTextview.setText(lSMSSpannableString);
                // The message button is always shown and clickable. The WhatsApp button is shown
                // only when WhatsApp is installed.
                if (solmeraGenericUtils.isWhatsAppInstalled(mContext))
                {
                    Logger.d(TAG, "Whatsapp installed. Hiding message");
                    aHolder.iInviteWhatsappButton.setVisibility(View.VISIBLE);
                    aHolder.iInviteWhatsappButton.setOnClickListener(iParentClickListener);
                    aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
                    aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
                }
                else
                {
                    Logger.d(TAG, "Whatsapp not installed. Hiding whatsapp");
                    aHolder.iInviteWhatsappButton.setVisibility(View.GONE);
                    aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
                    aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
                }

                // The Facebook invite button is hidden in both cases.
                aHolder.iInviteFacebookButton.setVisibility(View.GONE);

                // The listener receives the invite layout view that was just made visible.
                if(iCameraTipsListener != null)
                {
                    Logger.d(TAG, "iCameraTipsListener not null. Calling OnInviteFriendsShown");
                    iCameraTipsListener.OnInviteFriendsShown(aHolder.iInviteFriendLayout);
                }
            }
        }
    }
}
