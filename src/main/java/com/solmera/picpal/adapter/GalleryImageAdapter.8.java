package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for picpals that also drives the contacts card. The pending and non-friend counts
 * are changed only through the increase and decrease methods and decide which card text is shown.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal>
        implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {
    private static String TAG = "GalleryImageAdapter";
    private static String TAG1 = "GIAFilter : ";
    private View.OnClickListener iParentClickListener;
    private Context mContext;

    private int iPendingFriendsCount = 0;
    private int iNoneFriendsCount = 0;

    public class ViewDetails {
        public String iPicpalID;
        public int iPosition;
        public solmeraPicpal iSolmeraPicpal;
    }

    /**
     * Tag payload for a collage image. It records the picpal, the current user and the view it
     * belongs to.
     */
    public class CollageImageDetails {
        public boolean iIsImageAlreadyShown;
        public ViewDetails iViewDetails;
        public String iPicpalID;
        public String iUserID;
        public boolean iIsPositionUpdated;
    }

    /**
     * Tag payload for one member's preview slot. It records who the slot belongs to, whether it is
     * the current user's or the creator's, and the blur state now and before.
     */
    public class PreviewImageDetails {
        public boolean iIsImageAlreadyShown;
        public ViewDetails iViewDetails;
        public String iPicpalID;
        public String iUserID;
        public int iPosition;
        public boolean iIsPositionUpdated;
        public boolean iIsFileExists;
        public boolean iIsMine;
        public boolean iShouldBlurImage;
        public boolean iIsOfCreatorImageView;
        public boolean iBluredPreviousImage;
        public boolean iIsWaitForPreviewShown;
    }

    public solmeraPicpalEngine iPicpalEngine;

    private ArrayList<solmeraFacebookContact> iPendingContacts;
    private ArrayList<solmeraFacebookContact> iSuggestedFriendsContacts;

    public void showAndUpdateContactsCard(final ContactViewHolder aHolder) {
        Logger.d(TAG, "showAndUpdateContactsCard()++");

        if (aHolder == null) {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "showAndUpdateContactsCard()--");
            return;
        }

        Logger.d(TAG, "Updating contacts card");

        aHolder.iCloseInvitation.setOnClickListener(iParentClickListener);

        // Falls back to the invitation card only when there is nothing to ask about: no pending or
        // non-friend count (or an empty pending list) and no suggestions that may be shown.
        if (((iPendingFriendsCount == 0) && (iNoneFriendsCount == 0)) || (iPendingContacts.size() == 0)) {
            if (!(solmeraHuddleUtils.canShowSuggestionCard(mContext)) || (iSuggestedFriendsContacts == null)
                    || (iSuggestedFriendsContacts.size() == 0)) {
                Logger.d(TAG, "empty list. Taking appropriate action");
                checkAndShowInvitationCard(aHolder);
                return;
            }
        }

        boolean lShouldShowSuggestedFriends = false;
        lShouldShowSuggestedFriends = solmeraHuddleUtils.canShowSuggestionCard(mContext);

        // Suggestions are shown only while the pending list is empty. Any other case reaches the
        // else branch, which reads the first pending contact.
        if (lShouldShowSuggestedFriends && (iPendingContacts.size() == 0) && (iSuggestedFriendsContacts != null) && (iSuggestedFriendsContacts.size() > 0)) {
            //Show suggested friends layout
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
            aHolder.iInviteTextDivider.setVisibility(View.GONE);

            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.VISIBLE);

            int lSuggestedCount = 0;


            // Fills at most four suggestion slots and stops at the first exception. With two
            // suggestions, slots 0 and 1 are filled, then get(2) throws and ends the loop, so the
            // remaining slots keep whatever they showed before.
            while (lSuggestedCount < 4) {
                solmeraFacebookContact lSuggestedContact = null;
                try {
                    lSuggestedContact = iSuggestedFriendsContacts.get(lSuggestedCount);
                    assignSuggestedContactInfo(lSuggestedContact, aHolder.iSuggestedViewHolder, 0, lSuggestedCount);
                    lSuggestedCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendsTextLayout.setVisibility(View.VISIBLE);
            aHolder.iInviteFriendBodyContainer.setVisibility(View.VISIBLE);
            aHolder.iInviteTextDivider.setVisibility(View.VISIBLE);

            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);
            aHolder.iUserInfoContainerLayout.setVisibility(View.VISIBLE);
            aHolder.iYesButton.setVisibility(View.VISIBLE);
            aHolder.iSkipButton.setVisibility(View.VISIBLE);
            aHolder.iUserName.setVisibility(View.VISIBLE);
            // Reset to the default picture first, since the thumbnail below is loaded only when an
            // image exists and nothing else clears a photo left from an earlier contact.
            aHolder.iUserImage.setImageResource(R.drawable.default_profile_pic);


            solmeraFacebookContact lContact = iPendingContacts.get(0);


            // show name in bold
            String lUserName = lContact.getFirstNameToDisplay() + "?";
            SpannableString lSpannableUsername = new SpannableString(lUserName);
            // Bold and black cover everything but the trailing "?". For "Anna?" (length 5) the
            // spans run over 0..4, leaving "?" in the plain style.
            lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length() - 1, 0);
            lSpannableUsername.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUsername.length() - 1, 0);

            // Pending friend requests take precedence over non-friend invitations when both counts
            // are nonzero.
            if (iPendingFriendsCount != 0) {
                aHolder.iYesButton.setText(R.string.gallery_friend_request_accept);
                if (iPendingFriendsCount == 1) {
                    // show \you have a friend request\ for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_single_one));
                } else {
                    // show \You have 2 friends request \ for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_one) +
                            " " + iPendingFriendsCount + " " + mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_two));
                }

                // The trailing space keeps the description apart from the name when the two are
                // concatenated.
                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_request_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            } else {

                // show the invite count text for a single or several non-friends
                if (iNoneFriendsCount == 1) {
                    // The count goes between two resource strings, with singular and plural
                    // wording chosen by the count.
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_single));
                } else {
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_multiple));
                }

                aHolder.iYesButton.setText(R.string.yes);

                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_invitation_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            }

            // show user image
            String lUserImage = null;
            // A null or empty result means no stored image, so the default picture set above
            // remains.
            lUserImage = iPicpalEngine.doesProfileImageExist(lContact.getUserImageID());
            if ((lUserImage != null) && (lUserImage.isEmpty() == false)) {
                solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lUserImage, 40, 40, aHolder.iUserImage);
            }

            aHolder.iContact = lContact;
            aHolder.iViewAll.setOnClickListener(iParentClickListener);
            // Views are tagged under their own resource keys so the shared parent listener can
            // find the holder of the clicked card.
            aHolder.iViewAll.setTag(R.id.friends_view_all, aHolder);

            aHolder.iYesButton.setOnClickListener(iParentClickListener);
            aHolder.iYesButton.setTag(R.id.gallery_friend_request_yes, aHolder);

            aHolder.iSkipButton.setOnClickListener(iParentClickListener);
            aHolder.iSkipButton.setTag(R.id.gallery_friend_request_no, aHolder);

            Logger.d(TAG, "showAndUpdateContactsCard()--");
        }

    }

    /**
     * Shows the invitation card when the contact or its user ID is missing. It shows the friend
     * invitation card when both counts are zero, and otherwise shows the request or invite prompt.
     */
    private void showUserInfo(solmeraFacebookContact aContact, final ContactViewHolder aHolder) {
        Logger.d(TAG, "showUserInfo()++");
        if ((aContact == null) || (aHolder == null)) {
            Logger.e(TAG, "Either aContact or holder is null. Return");
            if (aHolder != null) {
                checkAndShowInvitationCard(aHolder);
            }
            return;
        }

        if ((aContact.getUserID() == null) || (aContact.getUserID().isEmpty() == true)) {
            checkAndShowInvitationCard(aHolder);
            return;
        }

        if ((iPendingFriendsCount == 0) && (iNoneFriendsCount == 0)) {
            Logger.w(TAG, "Both iPending and None friends list count is 0. Nothing to show");
            showFriendInvitationCard(aHolder);
        } else {
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);

            aHolder.iUserInfoContainerLayout.setVisibility(View.VISIBLE);
            aHolder.iYesButton.setVisibility(View.VISIBLE);
            aHolder.iSkipButton.setVisibility(View.VISIBLE);
            aHolder.iUserName.setVisibility(View.VISIBLE);


            // The name text comes from the first pending contact, while the image and the button
            // tags below use aContact.
            solmeraFacebookContact lContact = iPendingContacts.get(0);

            // show name in bold
            String lUserName = lContact.getFirstNameToDisplay() + "?";
            SpannableString lSpannableUsername = new SpannableString(lUserName);
            lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length() - 1, 0);
            lSpannableUsername.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUsername.length() - 1, 0);

            if (iPendingFriendsCount != 0) {
                aHolder.iYesButton.setText(R.string.gallery_friend_request_accept);
                if (iPendingFriendsCount == 1) {
                    // show "you have a friend request" for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_single_one));
                } else {
                    // show \You have 2 friends request \ for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_one) +
                            " " + iPendingFriendsCount + " " + mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_two));
                }

                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_request_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            } else {
                // show the invite count text for a single or several non-friends
                if (iNoneFriendsCount == 1) {
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_single));
                } else {
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_multiple));
                }

                aHolder.iYesButton.setText(R.string.yes);

                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_invitation_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            }

            // show user image
            String lUserImage = null;
            lUserImage = iPicpalEngine.doesProfileImageExist(aContact.getUserImageID());
            if ((lUserImage != null) && (lUserImage.isEmpty() == false)) {
                solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lUserImage, 40, 40, aHolder.iUserImage);
            } else {
                aHolder.iUserImage.setImageResource(R.drawable.default_profile_pic);
            }

            aHolder.iViewAll.setOnClickListener(iParentClickListener);
            aHolder.iViewAll.setTag(R.id.friends_view_all, aHolder);

            aHolder.iYesButton.setOnClickListener(iParentClickListener);
            // Yes and Skip are tagged here with the contact under friends_view_all.
            // showAndUpdateContactsCard tags the holder under separate keys, so the click listener
            // must read the key that matches the card that set it.
            aHolder.iYesButton.setTag(R.id.friends_view_all, aContact);

            aHolder.iSkipButton.setOnClickListener(iParentClickListener);
            aHolder.iSkipButton.setTag(R.id.friends_view_all, aContact);

            aHolder.iContact = aContact;
            Logger.d(TAG, "showUserInfo()--");
        }
    }

    /**
     * Floored at zero; the matching increase has no upper bound.
     */
    public void decreasePendingContactCount() {
        if (iPendingFriendsCount > 0) {
            iPendingFriendsCount--;
        }
    }

    public void increasePendingContactCount() {
        iPendingFriendsCount++;
    }

    /**
     * Floored at zero, like the pending count.
     */
    public void decreaseNonFriendsCount() {
        if (iNoneFriendsCount > 0) {
            iNoneFriendsCount--;
        }
    }

    public void increaseNonFriendsCount() {
        iNoneFriendsCount++;
    }

    private void assignCollageImageTag(ViewHolder aHolder, solmeraPicpal aPicpal, ViewDetails aViewDetails) {

        ImageView lImageView = aHolder.collageImage;
        if (lImageView != null) {

            CollageImageDetails lDetails = new CollageImageDetails();

            lDetails.iIsImageAlreadyShown = false;
            lDetails.iViewDetails = aViewDetails;
            lDetails.iPicpalID = aPicpal.getmID();
            // The current profile user's ID, not the picpal owner's.
            lDetails.iUserID = iPicpalEngine.getProfileUser().getmUserID();
            lDetails.iIsPositionUpdated = false;
            aHolder.collageImage.setTag(R.id.collage_image_item, lDetails);
        }
    }


    /**
     * Builds one ID per entry of a JSON array. It prefers "mobile", then the user ID key, then the
     * Facebook user ID. optString gives "" for a missing key, so the fallbacks run. getString
     * throws when the Facebook key is also missing, which ends parsing and returns only the
     * entries read so far. A null payload returns null; a payload that is not an array returns an
     * empty list.
     */
    private ArrayList<String> getInvitedUserIDs(String aPayload) {
        Logger.d(TAG, "getInvitedUserIDs()++");

        ArrayList<String> lInvitedUsersIDsList = null;
        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. return");
            Logger.d(TAG, "getInvitedUserIDs()--");
            return lInvitedUsersIDsList;
        }
        Logger.d(TAG, "aPayload: " + aPayload);

        lInvitedUsersIDsList = new ArrayList<String>();

        try {
            JSONArray payload = new JSONArray(aPayload);

            for (int usersCount = 0; usersCount < payload.length(); usersCount++) {
                JSONObject lIndividualUserObject = payload.getJSONObject(usersCount);

                Logger.d(TAG, "Getting mobile from shared user details");

                String lUserID = lIndividualUserObject.optString("mobile");
                if ((lUserID == null) || (lUserID.isEmpty() == true)) {
                    Logger.d(TAG, "getInvitedUserIDs: lUserID is either null or empty");
                    lUserID = lIndividualUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }

                if ((lUserID == null) || (lUserID.isEmpty() == true)) {
                    Logger.d(TAG, "getInvitedUserIDs: lUserID is either null or empty");
                    lUserID = lIndividualUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }
                lInvitedUsersIDsList.add(lUserID);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Logger.d(TAG, "lInvitedUsersIDsList: " + lInvitedUsersIDsList.toString());
        Logger.d(TAG, "getInvitedUserIDs()--");
        return lInvitedUsersIDsList;
    }

    /**
     * Attaches a PreviewImageDetails to each member slot of the holder, in member-list order. It
     * returns without tagging when the holder, picpal or member list is missing.
     */
    public void assignIntermediateImageTag(ViewHolder aHolder, solmeraPicpal aPicpal, ViewDetails aViewDetails) {
        Logger.d(TAG, TAG1 + "assignIntermediateImageTag()++");
        if (aHolder == null || (aPicpal == null)) {
            Logger.d(TAG, TAG1 + "Either aHolder or picpal is null. Return");
            Logger.d(TAG, TAG1 + "assignIntermediateImageTag()--");
            return;
        }
        String lInvitedUsers = null;

        // Current members are used only when the config flag is set and the picpal is not of the
        // memories type; otherwise the invited list is used.
        if ((solmeraConfig.getInstance().isConsiderCurrentUsers() == true) && (aPicpal.isOfTypeMemories() == false)) {
            Logger.d(TAG, "assignIntermediateImageTag: getting Current members");
            lInvitedUsers = aPicpal.getCurrentMembersList();
        } else {
            Logger.d(TAG, "assignIntermediateImageTag: getting invited members");
            lInvitedUsers = aPicpal.getiUsersList();
        }

        if ((lInvitedUsers == null) || (lInvitedUsers.isEmpty())) {
            Logger.e(TAG, TAG1 + "lInvitedUsers: " + lInvitedUsers);
            Logger.d(TAG, TAG1 + "assignIntermediateImageTag()--");
            return;
        }
        Logger.d(TAG, "current Members: " + lInvitedUsers.toString());

        ArrayList<String> lInvitedUsersList = null;

        lInvitedUsersList = getInvitedUserIDs(lInvitedUsers);

        String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(aPicpal.getiOwner());

        ArrayList<String> lReassignedUsersList = lInvitedUsersList;

        int lCount = 0;
        // Can still be empty when the payload failed to parse, so nothing is tagged.
        if ((lInvitedUsersList == null) || (lInvitedUsersList.isEmpty())) {
            Logger.e(TAG, TAG1 + "lInvitedUsersList is null. Return");
            return;
        }

        // Holder arrays are indexed by the member's position in the list, so each array must be at
        // least as long as the member list.
        while (lCount < lReassignedUsersList.size()) {
            ImageView lImageView = aHolder.iPreviewImages[lCount];
            View lPreviewBorder = aHolder.iPreviewUpdateBorder[lCount];
            RelativeLayout lWaitingLayout = aHolder.iWaitingLayout[lCount];

            if (lImageView != null) {

                Logger.d(TAG, TAG1 + "lPreviewImageCount: " + lCount);

                PreviewImageDetails lDetails = new PreviewImageDetails();

                lDetails.iIsImageAlreadyShown = false;
                lDetails.iPicpalID = aPicpal.getmID();
                lDetails.iUserID = lReassignedUsersList.get(lCount);
                lDetails.iViewDetails = aViewDetails;
                lDetails.iPosition = lCount;
                lDetails.iIsPositionUpdated = false;
                lDetails.iIsFileExists = false;
                lDetails.iShouldBlurImage = false;
                lDetails.iIsOfCreatorImageView = false;

                // Any plain tag already on the image view is assumed to be a PreviewImageDetails.
                // Its blur flag is carried over so the new details record whether the slot was
                // blurred before.
                PreviewImageDetails lOldDetail = (PreviewImageDetails) lImageView.getTag();
                if (lOldDetail != null) {
                    lDetails.iBluredPreviousImage = lOldDetail.iShouldBlurImage;
                }

                // Marks the slot that belongs to the signed-in profile user.
                if ((iPicpalEngine.getProfileUser().getmUserID()).equals(lReassignedUsersList.get(lCount))) {
                    Logger.d(TAG, "myUserID matched at position " + lCount +
                            " ID is " + lReassignedUsersList.get(lCount));
                    lDetails.iIsMine = true;
                } else {
                    lDetails.iIsMine = false;
                }

                String lUserID = lReassignedUsersList.get(lCount);
                // lOwnerID must be non-null here, or equals throws.
                if ((lOwnerID.equals(lUserID))) {
                    Logger.d(TAG, "ImageView is of owner ID. Making true for position: " + lCount);
                    lDetails.iIsOfCreatorImageView = true;
                }

                // Blurring is decided only for the owner's slot, and only when the owner is not
                // the current user and the ID has at least four characters. It blurs when the
                // owner's contact status is not "both" and the picpal expects a response. In all
                // other cases it stays false, as set above.
                if ((lUserID != null) && !(iPicpalEngine.getProfileUser().getmUserID()).equals(lUserID)
                        && (lUserID.equals(lOwnerID)
                        && (lUserID.length() >= 4))) {
                    solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);
                    if ((lContact != null) && (lContact.getUserStatus() != null) && (lContact.getUserStatus().equals("both") == false) && (aPicpal.shouldRespond() == true)) {
                        lDetails.iShouldBlurImage = true;
                    } else {
                        lDetails.iShouldBlurImage = false;
                    }
                }

                lImageView.setTag(lDetails);

                if (lWaitingLayout != null) {
                    // The waiting layout is tagged under its own ID, while the image view and the
                    // border take the plain tag.
                    lWaitingLayout.setTag(lWaitingLayout.getId(), lDetails);
                }

                if (lPreviewBorder != null) {
                    lPreviewBorder.setTag(lDetails);
                }

                Logger.d(TAG, "lReassignedUsersList: ID " + lReassignedUsersList.get(lCount) +
                        " mobile user ID: " + iPicpalEngine.getProfileUser().getmUserID());
            }
            lCount++;


        }


        Logger.d(TAG, TAG1 + "assignIntermediateImageTag()--");

    }

}
