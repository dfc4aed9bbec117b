package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraAnimationUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import java.util.ArrayList;

/**
* <P>
* <B>Description</B>
* <P>
*
* This is custom adapter class which is used to display the Picpal data into Gallery screen list.
*/

public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener,
        ResizableCameraPreview.onPreviewActionCallback {

	// Debug TAG
    private static String TAG = "GalleryImageAdapter";

	// Current context reference
    private Context mContext;

	// List of adapter suggested friends contacts
    private ArrayList<solmeraFacebookContact> iSuggestedFriendsContacts;

    /**
     * Click listener attached to the suggested friends close button.
     */
    private View.OnClickListener iParentClickListener;

	// Callback listener used to notify about the finish of scale animation
    private solmeraAnimationCallback.onAnimationCompleteListener iScaleAnimationListener = null;

    /**
     * Holds the views and per-slot data of the suggested friends strip. Every array has four
     * entries, one per slot, filled in by inflateFriendsLayout.
     */
    public class SuggestedFriendsViewHolder {
        LinearLayout iSuggestedFriendsRoot;
        TextView iSuggestedFriendsCategoryStrip;
        ImageView iSuggestedFriendCloseButton;
        TextView iSuggestedTitle;

        public int[] iUserPosition;
        public String[] iUserID;
        public String[] iUserImageID;

        RelativeLayout[] iUserInfoContainer;
        public solmeraFacebookContact[] contactData;
        ImageView[] userSelectButton;
        TextView[] userName;
        ImageView[] userProfileImage;
        RelativeLayout iUserSelectButton1, iUserSelectButton2, iUserSelectButton3, iUserSelectButton4;
    }


    /**
     * Stored as the tag of a preview border view. hideOrShowBorderForView reads iPicpalID and
     * iUserID from it to choose which borders to toggle.
     */
    public class PreviewImageDetails {

		// These flags are used to eliminate the redundant flow
        public boolean iIsImageAlreadyShown;
        public boolean iIsWaitForPreviewShown;

		// Flag to let's know whether the file exists
        public boolean iIsFileExists;

		// Flag to let's know whether the picpal belongs to creator or performer
        public boolean iIsMine;

        public boolean iIsOfCreatorImageView;

		// Flag to represent whether the image is blurred
        public boolean iShouldBlurImage;

		// Flag to represent the current status of image
		public boolean iBluredPreviousImage;

		// Flag to represent whether the image position is updated while sliding
		public boolean iIsPositionUpdated;

		// Holder reference
        public ViewDetails iViewDetails;

		// Picpal ID
        public String iPicpalID;

		// User ID of the picpal
        public String iUserID;

		// Image position in the gallery
        public int iPosition;
    }

    /**
     * Does nothing when either ID is null or getPicpal returns null for the picpal ID. Otherwise
     * it removes the user's preview border ID from that picpal.
     */
    public void removeBorderForUser(String aPicpalID, String aUserID) {
        Logger.d(TAG, "removeBorderForUser()++");
        if (aPicpalID == null || aUserID == null) {
            Logger.e(TAG, "Either aPicpalID or userId is null. Return");
            Logger.d(TAG, "removeBorderForUser()--");
        } else {
            Logger.d(TAG, "removeBorderForUser: aPicpalID: " + aPicpalID + " aUserID: " + aUserID);
            solmeraPicpal lPicpal = getPicpal(aPicpalID);
            if (lPicpal == null) {
                Logger.e(TAG, "lPicpal is null");
                Logger.d(TAG, "removeBorderForUser()--");
            } else {
                Logger.d(TAG, "Removing preview border ID");
                lPicpal.removePreviewBorderUserID(aUserID);
                Logger.d(TAG, "removeBorderForUser()--");
            }
        }
    }

    /**
     * Synchronized on the adapter instance, so two calls never toggle borders at the same time. A
     * null holder, picpal ID or user ID is logged and nothing changes.
     */
    synchronized public void hideOrShowBorderForView(ViewHolder aHolder, String aPicpalID, String aUserID, boolean aShow) {
        Logger.d(TAG, "hideBorderForView()++");
        if (aHolder == null || aPicpalID == null || aUserID == null) {
            Logger.e(TAG, "Either aHolder or Picpal ID or UserID is null. Return");
            Logger.d(TAG, "hideBorderForView()--");
        } else {

            // Walks all four preview border slots. Every slot whose tag is a PreviewImageDetails
            // with the same picpal ID and user ID is toggled, so duplicates are all changed. A
            // slot with no view, no tag or null IDs is skipped. Any other tag type throws
            // ClassCastException.
            for (int lUserPosition = 0; lUserPosition < 4; lUserPosition++) {
                if (aHolder.iPreviewUpdateBorder[lUserPosition] != null && aHolder.iPreviewUpdateBorder[lUserPosition].getTag() != null) {
                    Logger.d(TAG, "Checking previewimagedetail for hiding");
                    PreviewImageDetails lDetail = (PreviewImageDetails) aHolder.iPreviewUpdateBorder[lUserPosition].getTag();
                    String lPicpalID = lDetail.iPicpalID;
                    String lUserID = lDetail.iUserID;

                    Logger.d(TAG, "lPicpalID: " + lPicpalID + " lUserID: " + lUserID);

                    if (lPicpalID != null && lUserID != null) {
                        if (lUserID.equals(aUserID) && lPicpalID.equals(aPicpalID)) {
                            Logger.d(TAG, "Hiding border for position: lUserPosition: " + lUserPosition + " aShow: " + aShow);
                            if (aShow) {
                                aHolder.iPreviewUpdateBorder[lUserPosition].setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE keeps the border's layout space, so showing it again
                                // does not shift neighbouring views. hideOrShowView uses GONE
                                // instead.
                                aHolder.iPreviewUpdateBorder[lUserPosition].setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Logger.w(TAG, "UserID or PicpalID not matching");
                        }
                    } else {
                        Logger.w(TAG, "Either Picpal id or user id is null. COntinue");
                    }
                } else {
                    Logger.w(TAG, "iPreviewUpdateBorder is null or tag is null. Continue");
                }
            }

            Logger.d(TAG, "hideBorderForView()--");
        }
    }

    /**
     * GONE removes the view from layout, so surrounding views move into its space. A null view is
     * logged and ignored.
     */
    private void hideOrShowView(View aView, boolean aShow) {
        Logger.d(TAG, "hideOrShowView()++");
        if (aView == null) {
            Logger.e(TAG, "hideOrShowView: aView is null. Return");
            Logger.d(TAG, "hideOrShowView()--");
        } else {
            Logger.d(TAG, "hideOrShowView: aShow: " + aShow);
            if (aShow) {
                aView.setVisibility(View.VISIBLE);
            } else {
                aView.setVisibility(View.GONE);
            }
            Logger.d(TAG, "hideOrShowView()--");
        }
    }


    /**
     * Replaces any previous listener. Passing null stops completion notifications.
     */
    public void setOnScaleAnimationListener(solmeraAnimationCallback.onAnimationCompleteListener aListener) {
        iScaleAnimationListener = aListener;
    }

    /**
     * Grows the camera ring image to twice its size over aDuration, then notifies
     * iScaleAnimationListener. With a null image the listener is notified at once.
     */
    public void startCameraRippleAnimation(final ImageView aCameraRingImage, final long aDuration) {
        Logger.d(TAG, "startCameraRippleAnimation()++");

        if (aCameraRingImage == null) {
            Logger.e(TAG, "aCameraRingImage is null. Return");
            Logger.d(TAG, "startCameraRippleAnimation()--");

            // The listener is still notified, with a null view, so a caller waiting for completion
            // is not left waiting when there is nothing to animate.
            if (iScaleAnimationListener != null) {
                iScaleAnimationListener.onAnimationComplete(null);
            }

        } else {

            // Posting defers the work until after the view's pending layout pass. Run directly
            // before layout, getWidth and getHeight can return 0 and the animation target would be
            // 0x0.
            aCameraRingImage.post(new Runnable() {
                @Override
                public void run() {
                    int lCameraRingWidth = aCameraRingImage.getWidth();
                    // The target size is double the current one, for example a 60x60 ring grows to
                    // 120x120.
                    int lNewCameraRingWidth = lCameraRingWidth * 2;
                    int lCameraRingHeight = aCameraRingImage.getHeight();
                    int lnewCameraRingHeight = lCameraRingHeight * 2;

                    Logger.d(TAG, "lHolderToAnimate: lCameraRingWidth: " + lCameraRingWidth + " lCameraRingHeight: " + lCameraRingHeight +
                            " lNewCameraRingWidth: " + lNewCameraRingWidth + " lnewCameraRingHeight: " + lnewCameraRingHeight);

                    Animation lRippleAnimation = solmeraAnimationUtils.createChangeSizeAnimation(aCameraRingImage, lNewCameraRingWidth, lnewCameraRingHeight);
                    // Animation durations are in milliseconds.
                    lRippleAnimation.setDuration(aDuration);

                    lRippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");

                            Rect lScreenRect = solmeraImageUtils.getScreenRect(mContext);

                            if (lScreenRect == null) {
                                lScreenRect = new Rect();
                            }

                            if (iScaleAnimationListener != null) {
                                // The listener receives the animated ring view. It runs only when
                                // a listener was set before the animation ended.
                                iScaleAnimationListener.onAnimationComplete(aCameraRingImage);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    aCameraRingImage.startAnimation(lRippleAnimation);
                }
            });

            Logger.d(TAG, "startCameraRippleAnimation()--");
        }
    }

    /**
     * Looks up the friends row views, hides the invite sections and the suggested title, and
     * starts the four suggested slots as INVISIBLE so they keep their space until filled. Each
     * per-slot array has four entries, index 0 to 3 matching the one to four view IDs.
     */
    private ContactViewHolder inflateFriendsLayout(View aReferenceView) {

        ContactViewHolder lHolder = new ContactViewHolder();

        lHolder.iUserInfoContainerLayout = (LinearLayout)aReferenceView.findViewById(R.id.gallery_user_info_container_layout);
        lHolder.iInviteFriendsTextLayout = (RelativeLayout) aReferenceView.findViewById(R.id.gallery_friend_invite_text);
        lHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
        lHolder.iInviteFriendBodyContainer = (RelativeLayout) aReferenceView.findViewById(R.id.gallery_friend_body_container);
        lHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
        lHolder.iInviteTextDivider = aReferenceView.findViewById(R.id.gallery_friend_invite_divider);
        lHolder.iInviteTextDivider.setVisibility(View.GONE);
        lHolder.iFriendsCount = (TextView)aReferenceView.findViewById(R.id.gallery_friends_count);
        lHolder.iViewAll = (TextView)aReferenceView.findViewById(R.id.friends_view_all);
        lHolder.iUserName = (TextView)aReferenceView.findViewById(R.id.gallery_friend_name);
        lHolder.iUserImage = (ImageView)aReferenceView.findViewById(R.id.gallery_contact_profile_image);
        lHolder.iYesButton = (Button)aReferenceView.findViewById(R.id.gallery_friend_request_yes);
        lHolder.iSkipButton = (Button)aReferenceView.findViewById(R.id.gallery_friend_request_no);

        lHolder.iInviteFriendLayout = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_friends_layout);
        lHolder.iInviteFriendLayout.setVisibility(View.GONE);

        lHolder.iInviteFacebookButton = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_facebook);
        lHolder.iInviteWhatsappButton = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_whatsapp);
        lHolder.iInviteMessageButton = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_message);

        lHolder.iInviteFacebookTextview = (TextView)aReferenceView.findViewById(R.id.gallery_invite_facebook_textview);
        lHolder.iInviteWhatsappTextview = (TextView)aReferenceView.findViewById(R.id.gallery_invite_whatsapp_textview);
        lHolder.iInviteMessageTextview = (TextView)aReferenceView.findViewById(R.id.gallery_invite_message_textview);

        lHolder.iInviteFriendTitle = (TextView)aReferenceView.findViewById(R.id.gallery_invite_friend_title);
        lHolder.iCloseInvitation = (ImageView)aReferenceView.findViewById(R.id.invite_hide);

        lHolder.iInviteFriendTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        // Suggested friends holder
        lHolder.iSuggestedViewHolder = new SuggestedFriendsViewHolder();
        lHolder.iSuggestedViewHolder.iSuggestedFriendsRoot = (LinearLayout)aReferenceView.findViewById(R.id.suggested_friends_root);
        lHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setBackgroundResource(android.R.color.white);
        lHolder.iSuggestedViewHolder.iSuggestedFriendsCategoryStrip = (TextView)aReferenceView.findViewById(R.id.suggested_friends_category_strip);
        lHolder.iSuggestedViewHolder.iSuggestedFriendsCategoryStrip.setBackgroundResource(R.color.cyan_light);
        lHolder.iSuggestedViewHolder.iSuggestedFriendCloseButton = (ImageView)aReferenceView.findViewById(R.id.friend_category_close);
        // This captures the value of iParentClickListener at this moment. A later change to the
        // field does not reach views already built here.
        lHolder.iSuggestedViewHolder.iSuggestedFriendCloseButton.setOnClickListener(iParentClickListener);

        lHolder.iSuggestedViewHolder.iUserInfoContainer = new RelativeLayout[4];
        lHolder.iSuggestedViewHolder.iUserInfoContainer[0] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_one);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[0].setVisibility(View.INVISIBLE);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[1] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_two);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[1].setVisibility(View.INVISIBLE);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[2] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_three);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[2].setVisibility(View.INVISIBLE);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[3] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_four);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[3].setVisibility(View.INVISIBLE);

        lHolder.iSuggestedViewHolder.userName = new TextView[4];
        lHolder.iSuggestedViewHolder.userName[0] = (TextView)aReferenceView.findViewById(R.id.contact_name_one);
        lHolder.iSuggestedViewHolder.userName[1] = (TextView)aReferenceView.findViewById(R.id.contact_name_two);
        lHolder.iSuggestedViewHolder.userName[2] = (TextView)aReferenceView.findViewById(R.id.contact_name_three);
        lHolder.iSuggestedViewHolder.userName[3] = (TextView)aReferenceView.findViewById(R.id.contact_name_four);

        lHolder.iSuggestedViewHolder.userSelectButton = new ImageView[4];
        lHolder.iSuggestedViewHolder.userSelectButton[0] = (ImageView)aReferenceView.findViewById(R.id.select_button_one);
        lHolder.iSuggestedViewHolder.userSelectButton[1] = (ImageView)aReferenceView.findViewById(R.id.select_button_two);
        lHolder.iSuggestedViewHolder.userSelectButton[2] = (ImageView)aReferenceView.findViewById(R.id.select_button_three);
        lHolder.iSuggestedViewHolder.userSelectButton[3] = (ImageView)aReferenceView.findViewById(R.id.select_button_four);

        lHolder.iSuggestedViewHolder.iUserSelectButton1 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_one);
        lHolder.iSuggestedViewHolder.iUserSelectButton2 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_two);
        lHolder.iSuggestedViewHolder.iUserSelectButton3 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_three);
        lHolder.iSuggestedViewHolder.iUserSelectButton4 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_four);

        lHolder.iSuggestedViewHolder.userProfileImage = new ImageView[4];
        lHolder.iSuggestedViewHolder.userProfileImage[0] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_one);
        lHolder.iSuggestedViewHolder.userProfileImage[1] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_two);
        lHolder.iSuggestedViewHolder.userProfileImage[2] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_three);
        lHolder.iSuggestedViewHolder.userProfileImage[3] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_four);

        lHolder.iSuggestedViewHolder.iSuggestedTitle = (TextView)aReferenceView.findViewById(R.id.suggested_friends_title);
        lHolder.iSuggestedViewHolder.iSuggestedTitle.setVisibility(View.GONE);

        lHolder.iSuggestedViewHolder.contactData = new solmeraFacebookContact[4];
        lHolder.iSuggestedViewHolder.iUserPosition = new int[4];
        lHolder.iSuggestedViewHolder.iUserID = new String[4];
        lHolder.iSuggestedViewHolder.iUserImageID = new String[4];

        // The holder is stored as a tag on both the row and the close button, so a click handler
        // can recover it from the clicked view.
        aReferenceView.setTag(lHolder);
        lHolder.iSuggestedViewHolder.iSuggestedFriendCloseButton.setTag(lHolder);
        return lHolder;
    }

    /**
     * Rebuilds iSuggestedFriendsContacts from the current Facebook contacts. The old entries are
     * cleared first, so with no contacts or no matches the list ends empty, or stays null if it
     * was never created.
     */
    public void getAllSuggestedFriends() {
        Logger.d(TAG, "getAllSuggestedFriends()++");
        ArrayList<solmeraFacebookContact> lSuggestedFriendsList = new ArrayList<solmeraFacebookContact>();
        ArrayList<solmeraFacebookContact> lFriendsList = new ArrayList<solmeraFacebookContact>();
        // Sorting and filtering act on this local list rather than on the collection returned by
        // getFacebookContacts.
        lFriendsList.addAll(solmeraFacebookContact.getFacebookContacts());
        if (iSuggestedFriendsContacts != null && !iSuggestedFriendsContacts.isEmpty()) {
            Logger.d(TAG, "iSuggestedFriendsContacts is not empty. Clearing");
            iSuggestedFriendsContacts.clear();
        }
        if (lFriendsList.isEmpty()) {
            Logger.e(TAG, "lSuggestedFriendsList is either null or empty. Return");
            Logger.d(TAG, "getAllSuggestedFriends()--");
        } else {
            SortUsersList(lFriendsList);
            for(solmeraFacebookContact contact: lFriendsList) {
                if (contact != null) {
                    String lStatus = contact.getUserStatus();
                    String lShownStatus = contact.getContactShownStatus();
                    Logger.d(TAG, "lStatus: " + lStatus + " lShownStatus: " + lShownStatus);
                    if(lStatus != null && lShownStatus != null) {
                        // A contact is kept only when its status is "suggested" and its shown
                        // status is anything but "never". A null contact or a null status is
                        // skipped. Kept contacts follow the order left by SortUsersList.
                        if (lStatus.equals("suggested") && lShownStatus.equals("never") == false) {
                            lSuggestedFriendsList.add(contact);
                        }
                    }
                }
            }


            if (lSuggestedFriendsList.isEmpty() == false) {
                Logger.d(TAG, "Suggested friends Size: " + lSuggestedFriendsList.size());
                if (iSuggestedFriendsContacts == null) {
                    Logger.d(TAG, "iSuggestedFriendsContacts is null. Creating new instance");
                    iSuggestedFriendsContacts = new ArrayList<solmeraFacebookContact>();
                }
                // The list is created lazily, only when there is at least one match.
                iSuggestedFriendsContacts.addAll(lSuggestedFriendsList);
                if(iSuggestedFriendsContacts.size() > 0) {
                    addExtraDummyData(iSuggestedFriendsContacts, 4);
                }

                Logger.d(TAG, "getAllSuggestedFriends()--");
            }
        }
	}
}
