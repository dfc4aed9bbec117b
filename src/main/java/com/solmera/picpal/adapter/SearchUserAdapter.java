/*
 * Backs a searchable list of users in which each row shows a contact's name, username, round
 * profile picture and a friend-status button, and turns taps on a row into friend actions.
 * Contacts come in through loadNewData, which fills both the shown list and a map keyed by user
 * ID. Later status, progress and download updates find their contact through that map, so user IDs
 * that were never loaded are ignored. Tapping a row opens a dialog chosen by the contact's status,
 * and confirming sends a friend or unfriend request through the engine; while it runs, the row's
 * badge is swapped for a spinner and the contact is marked busy. Replies update the contact and
 * redraw the list, and missing profile pictures are downloaded once per contact and reported
 * through OnImageDownloadListener.
 */
package com.solmera.picpal.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SearchUserAdapter extends ArrayAdapter<solmeraFacebookContact> implements OnClickListener {

    /**
     * Log tag for every Logger call in this adapter.
     */
    private static String TAG = "SearchUserAdapter";
    /**
     * Rows the list shows; getCount, getItem and getView read this list and not the ArrayAdapter's
     * own storage, which the constructor leaves empty.
     */
    private List<solmeraFacebookContact> mContacts = new ArrayList<solmeraFacebookContact>();
    private List<solmeraFacebookContact> mOriginalContacts = new ArrayList<>();
    /**
     * Same contacts as mContacts, keyed by user ID and rebuilt by loadNewData; status, progress
     * and download callbacks look their contact up here.
     */
    private HashMap<String, solmeraFacebookContact> iContactHashMap = new HashMap<>();
    private ArrayList<String> mSelectedUsersList = new ArrayList<String>();
    /**
     * Kept so anonymous listeners can log events with this adapter's class name; inside those
     * inner classes plain this would name the anonymous class instead.
     */
    SearchUserAdapter myThis = this;
    Context mContext;
    PicpalApplication mGlobalContext;
    /**
     * Contacts whose picture download was started and not yet reported back, keyed by user ID;
     * disableDownload walks it to reset their in-progress flags.
     */
    private HashMap<String, solmeraFacebookContact> iInProgressContactsHashMap;
    Dialog iSendPipalInvitationConfirmationDialog = null;
    /**
     * Held in fields so a later tap can dismiss a dialog that is still showing before a new one
     * replaces it.
     */
    Dialog iCancelSentRequestConfirmationDialog = null;
    Dialog iPendingConfirmationDialog = null;
    /**
     * Shared engine that finds stored pictures, downloads missing ones and sends friend and
     * unfriend requests.
     */
    public solmeraPicpalEngine iPicpalEngine;
    /**
     * Labels for the status text: ADD for "none", CANCEL for a request this user sent, ACCEPT for
     * "pending", FRIENDS for "both" or "system".
     */
    private static final String FRIEND_INVITE = "ADD";
    private static final String FRIEND_INVITED = "CANCEL";
    private static final String FRIEND_PENDING = "ACCEPT";
    private static final String FRIEND_FRIEND = "FRIENDS";
    /**
     * Told when a picture download finishes, with the saved path or an error.
     */
    public OnImageDownloadListener iListener;
    public OnFriendStatusListener iFriendStatusListener;

    public void setImageDownloadListener(OnImageDownloadListener aListener){
        iListener = aListener;
    }

    public void setFriendStatusListener(OnFriendStatusListener aListener){
        iFriendStatusListener = aListener;
    }

    /**
     * The passed list is not kept; rows appear only after loadNewData. The engine singleton
     * fetched here is used for picture lookups and friend requests.
     */
    public SearchUserAdapter(Context context, int resource, ArrayList<solmeraFacebookContact> aConactsList) {
        super(context, resource);
        mContext = context;
        mGlobalContext = (PicpalApplication) context.getApplicationContext();
        iInProgressContactsHashMap = new HashMap<>();
        iPicpalEngine = solmeraPicpalEngine.getInstance(context);
     }

    @Override
    public int getCount() {

        // A null list counts as zero rows, so the list draws empty.
        return (mContacts == null) ? 0 : mContacts.size();
    }

    @Override
    public solmeraFacebookContact getItem(int position) {

        // Throws for a position outside mContacts; valid positions are bounded by getCount.
        return mContacts.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // When the ListView passes a recycled row, its ViewHolder comes back from the tag instead
        // of looking up every view again.
        View view = convertView;
        solmeraFacebookContact contactData = null;
        contactData = mContacts.get(position);

        Logger.d(TAG, "lViewType is of contact");

        ViewHolder viewHolder;

        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, so the inflater does not apply layout params from the
            // layout's root element.
            view = inflater.inflate(R.layout.search_friend_list_item, null);

            viewHolder = new ViewHolder();

            viewHolder.userName = (TextView) view.findViewById(R.id.contact_name);
            viewHolder.userUserName = (TextView) view.findViewById(R.id.contact_username);
            viewHolder.userSelectButton = (ImageView) view.findViewById(R.id.select_button);
            viewHolder.userProfileImage = (ImageView) view.findViewById(R.id.contact_profile_image);
            viewHolder.mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
            viewHolder.mainLayout.setOnClickListener(this);
            viewHolder.userStatus = (TextView) view.findViewById(R.id.user_status);
            viewHolder.iStatusContainer = (LinearLayout) view.findViewById(R.id.select_button_container);
            viewHolder.iStatusTickDivider = (View) view.findViewById(R.id.status_tick_divider);
            viewHolder.iUserStatusProgress = (ProgressBar) view.findViewById(R.id.user_status_progress);
            // The holder is set as tag on the row and on the clickable layout, image and name, so
            // a handler given any of these views can reach the bound contact; onClick reads it
            // from mainLayout.
            viewHolder.mainLayout.setTag(viewHolder);
            viewHolder.userProfileImage.setTag(viewHolder);
            viewHolder.userName.setTag(viewHolder);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A recycled row may still have a picture load running for the contact it showed before;
        // cancelling it stops that old picture from landing on this row.
        Picasso.with(mContext).cancelRequest(viewHolder.userProfileImage);

        // Every recycled field is reset here: the row is enabled, bound to this contact's user and
        // image IDs, and shows the badge with the spinner hidden.
        viewHolder.mainLayout.setEnabled(true);
        viewHolder.iUserID = contactData.getUserID();
        viewHolder.iUserImageID = contactData.getUserImageID();
        viewHolder.iStatusContainer.setVisibility(View.VISIBLE);
        viewHolder.iUserStatusProgress.setVisibility(View.INVISIBLE);
        // The row shows getNameToDisplay, while logs and dialogs use getiDisplayName.
        viewHolder.userName.setText(contactData.getNameToDisplay());
        viewHolder.userUserName.setText(contactData.getUserName());

        String lStatus = contactData.getUserStatus();


        // While a request is running for this contact the badge is swapped for the spinner;
        // because the lines above just made the badge visible, the toggle in
        // switchStatusAndProgress lands on the spinner. In this case the label and button icon are
        // not rewritten.
        if(contactData.isSendingInfoInProgress()){
            switchStatusAndProgress(viewHolder, contactData.getUserID());
        }else{
            // Maps the server status to a label and icon: "both" or "system" gives FRIENDS, "none"
            // gives ADD, "pending" gives ACCEPT, and any other value, such as "invited", gives
            // CANCEL.
            if (lStatus.equals("both")|| lStatus.equals("system")) {
                Logger.d(TAG, "user status is both. Making him as friend");
                lStatus = FRIEND_FRIEND;
                viewHolder.userSelectButton.setImageResource(R.drawable.friends);
            }  else {
                // Evaluate none
                if (lStatus.equals("none")) {
                    Logger.d(TAG, "User status is none. Making invite");
                    lStatus = FRIEND_INVITE;
                    viewHolder.userSelectButton.setImageResource(R.drawable.new_add_45x45);

                } else {
                    // Evaluate pending
                    if (lStatus.equals("pending")) {
                        lStatus = FRIEND_PENDING;
                        viewHolder.userSelectButton.setImageResource(R.drawable.new_accept_45x45);
                    } else {
                        lStatus = FRIEND_INVITED;
                        viewHolder.userSelectButton.setImageResource(R.drawable.new_cancel_45x45);
                    }

                }


            }
            viewHolder.userStatus.setText(lStatus);
        }

        // Friends get grey text, border and divider, every other status gets the status color;
        // this reads the raw status, so it also runs while the spinner is showing.
        if(contactData.getUserStatus().equals("both") || contactData.getUserStatus().equals("system")) {
            viewHolder.userStatus.setTextColor(mContext.getResources().getColor(R.color.new_friend_grey));
            changeStokeColor(viewHolder.iStatusContainer, R.color.new_friend_grey);
            viewHolder.iStatusTickDivider.setBackgroundResource(R.color.new_friend_grey);
        }else {
            viewHolder.userStatus.setTextColor(mContext.getResources().getColor(R.color.myfriend_status_both));
            changeStokeColor(viewHolder.iStatusContainer, R.color.myfriend_status_both);
            viewHolder.iStatusTickDivider.setBackgroundResource(R.color.myfriend_status_both);
        }

        // Stored so onClick can act on the contact of the tapped row.
        viewHolder.contactData = contactData;

        viewHolder.mainLayout.setOnClickListener(this);

        Logger.d(TAG, "Contact imageID to download is " + contactData.getUserImageID() + " and display name is " + contactData.getiDisplayName());
        // A missing picture ID, an empty one or the literal text "null" all fall back to the
        // default picture with no download.
        if (contactData.getUserImageID() == null || contactData.getUserImageID().isEmpty()|| contactData.getUserImageID().equals("null")) {
            Logger.w(TAG, "imageID is null for display name " + contactData.getiDisplayName());
            viewHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
        } else {
            if(iPicpalEngine != null) {
                final solmeraFacebookContact lContactData = contactData;
                Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
                // Returns a local file path when the picture is already stored, or null when it
                // still has to be fetched.
                String lFilePath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
                if(lFilePath == null) {
                    Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());
                    viewHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);

                    // The per-contact flag makes sure a picture is requested once even though
                    // getView runs many times while scrolling; the download callback or
                    // disableDownload clears it.
                    if(!contactData.isDownloadInProgress()) {
                        Logger.d(TAG, "isDownloadInProgress: " + contactData.isDownloadInProgress());
                        contactData.setDownloadInProgress(true);
                        iInProgressContactsHashMap.put(contactData.getUserID(), contactData);
                        // Uses the holder's IDs, which were just set from this contact.
                        downloadImage(viewHolder.iUserImageID, viewHolder.iUserID);
                    }

                } else{
                    Logger.d(TAG, "ImageFile exists for username "+ contactData.getiDisplayName());
                    if(viewHolder.iUserImageID != null && viewHolder.iUserImageID.equals(contactData.getUserImageID())) {
                        Logger.d(TAG, "circular image for username "+ contactData.getiDisplayName());
                        // A config switch picks Picasso or Glide to draw the stored file as a 40
                        // by 40 round thumbnail.
                        if(solmeraConfig.getInstance().isPicassoEnabled()) {
                            solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lFilePath, 40, 40, viewHolder.userProfileImage);
                        }else{
                            solmeraImageUtils.displayGlideCircularThumbnail(mContext, lFilePath, 40, 40, viewHolder.userProfileImage);
                        }

                    } else{
                        Logger.d(TAG, "defualt for username "+ contactData.getiDisplayName());
                        viewHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
                    }
                }
            }

        }
        return view;

    }

    /**
     * Orders mContacts by display name ignoring case, for example "adam" before "Bob", then logs
     * the new order. A null display name on either side throws in compareToIgnoreCase.
     */
    private void SortUsersList() {

        Collections.sort(mContacts, new Comparator<solmeraFacebookContact>() {

            @Override
            public int compare(final solmeraFacebookContact object1, final solmeraFacebookContact object2) {
                String contact1 = object1.getiDisplayName();
                String contact2 = object2.getiDisplayName();
                return contact1.compareToIgnoreCase(contact2);
            }
        });

        Logger.d(TAG, "Sorted users list is \n");
        for (solmeraFacebookContact Username : mContacts) {
            Logger.d(TAG, Username.getiDisplayName());
        }
    }

    @Override
    public void onClick(View v) {

        // Only the row layout registers this adapter as click listener, so main_layout is the one
        // case handled.
        switch (v.getId()) {
            case R.id.main_layout: {
                Logger.d(TAG, "Main layout is clicked");
                // The holder was stored as this view's tag in getView.
                ViewHolder selectedViewHolder = (ViewHolder) v.getTag();
                if(selectedViewHolder != null) {
                    solmeraFacebookContact lSelectedContact = selectedViewHolder.contactData;
                    if(lSelectedContact == null ){
                        return;
                    }

                   // A tap while a request for this contact is still running is ignored, so the
                   // same request is not sent twice.
                   if (lSelectedContact.isSendingInfoInProgress()) {
                       return;
                    }
                    String lUserStatusString = lSelectedContact.getUserStatus();
                    // "none" means the users are not connected, so the tap offers to send a friend
                    // request.
                    if(lUserStatusString.equals("none")) {
                        Logger.d(TAG, "user status is none");
                        sendInvitation(selectedViewHolder, lSelectedContact.getNameToDisplay(), lSelectedContact.getUserID(), "pending");
                        return;
                    }
                    String lSelecteContactUserID = selectedViewHolder.contactData.getUserID();
                    String lSelectedUserDisplayName = lSelectedContact.getiDisplayName();
                    if(lSelectedUserDisplayName != null){
                        Logger.d(TAG, "Selected user name is " + lSelectedUserDisplayName);
                    }

                    if(lSelecteContactUserID == null){
                        Logger.e(TAG, "lSelecteContactUserID is null. Return");
                        return;
                    }
                    String lUserStatus = lSelectedContact.getUserStatus();
                    if(lUserStatus == null || lUserStatus.isEmpty()){
                        Logger.e(TAG, "lUserStatus is either null or empty. Return ");
                        return;
                    }
                    // Friends get a profile dialog that offers to unfriend.
                    if(lUserStatus.equals("both")){
                        Logger.d(TAG, "user status is both");
                        deleteInvitation(selectedViewHolder);
                        return;
                    }

                    // "pending" means the other user asked, so the tap offers accept or decline.
                    if(lUserStatusString.equals("pending")) {
                        Logger.d(TAG, "user status is pending");
                        pendingInvitation(selectedViewHolder, lSelectedUserDisplayName, lSelecteContactUserID);
                        return;
                    }

                    // "invited" means this user asked, so the tap offers to withdraw. Any status
                    // not matched above, such as "system", makes the tap do nothing.
                    if(lUserStatusString.equals("invited")) {
                        Logger.d(TAG, "user status is Invited");

                        cancelSentRequestConfirm(selectedViewHolder, lSelectedUserDisplayName, lSelecteContactUserID);
                        return;
                    }
                }
                break;

            }

            default:
                break;
        }
    }

    public ArrayList<String> getSelectedUsers() {
        return mSelectedUsersList;
    }

    /**
     * Starts an engine download of one profile picture and needs both IDs. The result reaches a
     * row only through iListener; the adapter does not redraw here.
     */
    private void downloadImage(String aID, String aUserID){
        Logger.d(TAG, "downloadImage()++");
        if(aID == null ||aUserID == null){
            return;
        }

        if(iPicpalEngine != null) {
            iPicpalEngine.getProfileImagePath(aUserID, aID, new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {
                @Override
                public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
                    // Finds the contact by the ID the engine returns and clears its in-progress
                    // flag, so a later getView can try again if no file was saved.
                    solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
                    if (lContact != null) {
                        lContact.setDownloadInProgress(false);
                        iInProgressContactsHashMap.remove(aUserID);
                    }
                    // An error and a missing saved path both report a null path; only a successful
                    // save passes the path on.
                    if (aError != null) {
                        Logger.d(TAG, "Error download image " + aError);
                        if (iListener != null) {
                            iListener.OnImageDownloadComplete(aError, aUserID, aID, null);
                        }
                    } else if (aSavedPath == null) {
                        Logger.e(TAG, "saved path is null");
                        if (iListener != null) {
                            iListener.OnImageDownloadComplete(aError, aUserID, aID, null);
                        }
                    } else {
                        if (iListener != null) {
                            iListener.OnImageDownloadComplete(null, aUserID, aID, aSavedPath);
                        }
                    }
                }
            });
        }
        Logger.d(TAG, "downloadImage()--");
    }

    /**
     * Draws a drawable resource at 200 by 200 when its ID is positive; a zero or negative ID
     * clears the image instead, and a null view is skipped.
     */
    private void displayResourceImage(int aResourceId, ImageView usrImage) {
        if ((aResourceId > 0) && (usrImage != null)) {
            solmeraImageUtils.displayImage(mContext, aResourceId, 200, 200, usrImage);
        } else {
            if (usrImage != null) {
                usrImage.setImageBitmap(null);
            }
        }
    }

    /**
     * Builds the invite text from two string resources around the display name, falling back to
     * the user ID when no name is known, then shows a yes/no dialog. Only Yes sends the request;
     * No does nothing.
     */
    private void sendInvitation(final ViewHolder aHolder, String aUserDisplayName, final String aUserID, final String aUserStatus) {
        Logger.d(TAG, "sendInvitation called");

        if(aUserID == null || aHolder == null) {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }

        Logger.d(TAG, "aUserID is " + aUserID);

        final String lNameToDisplay = mContext.getResources().getString(R.string.friend_invite_body_one) + " "
                + ((aUserDisplayName == null) ? aUserID : aUserDisplayName) + " " + mContext.getResources().getString(R.string.friend_invite_body_two);

        // Posted to the main looper so the dialog is built on the UI thread whichever thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                solmeraDialogUtils lDilog = solmeraDialogUtils.getInstance();
                lDilog.showDialogWithTitleAndTwoOptions(mContext, mContext.getResources().getString(R.string.invite_to_picpal_title),
                        lNameToDisplay, mContext.getResources().getString(R.string.yes), mContext.getResources().getString(R.string.no), true, new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                            @Override
                            public void onYesButtonClick() {
                                sendFriendRequestToServer(aUserID, aHolder);
                            }

                            @Override
                            public void onNoButtonClick() {

                            }
                        });
            }
        });
    }

    /**
     * Writes the new status into the model found through iContactHashMap and redraws the list, so
     * getView picks the new label, icon and colors. Unknown IDs are ignored.
     */
    private void updateStatus(String aUserID, String aUserStatus){
        Logger.d(TAG, "updateStatus is called");
        if(aUserID == null || aUserStatus == null){
            Logger.e(TAG, "Either aUserID or aUserStatus is null. Returing");
            return;
        }

        Logger.d(TAG, "Updating user with id " + aUserID + " and status " + aUserStatus);
        solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
        if(lContact == null){
            return;
        }

        lContact.setUserStatus(aUserStatus);
        notifyDataSetChanged();
    }

    /**
     * Shows the contact's profile in a dialog with Unfriend and Cancel; Unfriend logs analytics
     * events and sends the unfriend request.
     */
    private void deleteInvitation(final ViewHolder aHolder) {
        Logger.d(TAG, "deleteInvitation called");
  
        if(aHolder == null || aHolder.contactData == null) {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
                lDialog.showUserProfileDialog(mContext, aHolder.contactData, R.string.unfriend, R.string.cancel, false, new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Search friend unfriended");
                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Search friend unfriended"), null);

                        sendUnfriendRequestToServer(aHolder.contactData.getUserID(), aHolder);
                    }

                    @Override
                    public void onNoButtonClick() {

                    }
                });
            }
        });
    }

    /**
     * Confirms withdrawing a sent invite with the shared two-button layout; the message ends with
     * the display name, or with the user ID when no name is known.
     */
    private void cancelSentRequestConfirm(final ViewHolder aHolder, String aUserDisplayName, final String aUserID) {
        Logger.d(TAG, "deleteInvitation called");
  
        if(aUserID == null || aHolder == null) {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }

        Logger.d(TAG, "aUserID is " + aUserID);

        // Only one of these dialogs is kept in the field, so one still showing is dismissed before
        // the field is replaced.
        if (iCancelSentRequestConfirmationDialog != null && iCancelSentRequestConfirmationDialog.isShowing()) {
            Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
            iCancelSentRequestConfirmationDialog.dismiss();
        }

        iCancelSentRequestConfirmationDialog = new Dialog(mContext);



        iCancelSentRequestConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iCancelSentRequestConfirmationDialog.setContentView(R.layout.delete_account_dialog);

        TextView titleText = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.delete_account_title);
        titleText.setText("Cancel friend invite");
        TextView contentText = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.invite_all_friends_body);
        if (aUserDisplayName != null) {
            Logger.d(TAG, "UserDisplay name is available");
            contentText.setText(mContext.getResources().getString(R.string.cancel_friend_invitation_body)+ " " + aUserDisplayName + "?");
        } else {
            contentText.setText(mContext.getResources().getString(R.string.cancel_friend_invitation_body)+ " " + aUserID + "?");
        }

        TextView btnNo = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.login_alert_change);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // No just closes the dialog and sends nothing.
                iCancelSentRequestConfirmationDialog.cancel();
            }
        });

        TextView btnYes = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.login_alert_yes);
        btnYes.setText(R.string.yes);
        btnYes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed first, then analytics are logged and the same unfriend
                // request used for friends withdraws the invite.
                iCancelSentRequestConfirmationDialog.cancel();
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":SSearch friend sent invitation cancelled");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Search friend sent invitation cancelled"), null);

                sendUnfriendRequestToServer(aUserID, aHolder);
            }
        });


        iCancelSentRequestConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iCancelSentRequestConfirmationDialog.show();

    }

    /**
     * Lets the user answer an incoming request: the left button declines through the unfriend
     * request and the right one accepts through the friend request. The message is set only when a
     * display name is known; otherwise the layout's own text stays.
     */
    private void pendingInvitation(final ViewHolder aHolder, String aUserDisplayName, final String aUserID) {
        Logger.d(TAG, "deleteInvitation called");
  
        if(aUserID == null) {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }

        Logger.d(TAG, "aUserID is " + aUserID);

        // An earlier pending dialog that is still showing is closed before the field points to a
        // new one.
        if (iPendingConfirmationDialog != null && iPendingConfirmationDialog.isShowing()) {
            Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
            iPendingConfirmationDialog.dismiss();
        }

        iPendingConfirmationDialog = new Dialog(mContext);



        iPendingConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iPendingConfirmationDialog.setContentView(R.layout.delete_account_dialog);

        TextView titleText = (TextView) iPendingConfirmationDialog.findViewById(R.id.delete_account_title);
        titleText.setText(R.string.pending);

        TextView contentText = (TextView) iPendingConfirmationDialog.findViewById(R.id.invite_all_friends_body);
        if (aUserDisplayName != null) {
            Logger.d(TAG, "UserDisplay name is available");
            // Add user name here
            contentText.setText(mContext.getResources().getString(R.string.pending_friend_request_text_one) + " " + aUserDisplayName + " "
                    + mContext.getResources().getString(R.string.pending_friend_request_text_two));

        }

        TextView btnNo = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_change);
        btnNo.setText(R.string.friend_decline);
        btnNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                iPendingConfirmationDialog.cancel();
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Search friend pending request rejected");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Search friend pending request rejected"), null);

                sendUnfriendRequestToServer(aUserID, aHolder);
            }
        });

        TextView btnYes = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_yes);
        btnYes.setText(R.string.gallery_friend_request_accept);
        btnYes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                iPendingConfirmationDialog.cancel();
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Search friend pending request accepted");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Search friend pending request accepted"), null);

                sendFriendRequestToServer(aUserID, aHolder);
            }
        });


        iPendingConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iPendingConfirmationDialog.show();

    }

    /**
     * Applies a downloaded picture to a row only if that row still shows the same user and image.
     * All arguments must be non-null, and the path and user ID non-empty.
     */
    public void updateProfileImage(String aUserID, String aImageID, String aImagePath, View aView){
        if(aImageID == null || aImagePath == null || aImagePath.isEmpty() || aView == null || aUserID == null || aUserID.isEmpty()){
            Logger.e(TAG, "Error updating");
            return;
        }
        Logger.d(TAG, "updating image for image ID " + aImageID);
        ViewHolder lViewHolder = (ViewHolder) aView.getTag();
        if(lViewHolder == null){
            Logger.w(TAG, "lViewHolder is null. Continue");
            return;
        }
        // Rows are recycled: if the row was reused from user A to user B, its holder carries B's
        // IDs, so A's late picture is dropped.
        if(aImageID.equals(lViewHolder.iUserImageID) && aUserID.equals(lViewHolder.iUserID)) {
            Logger.d(TAG, "Image ID matches with visible imageID");
            if(solmeraConfig.getInstance().isPicassoEnabled()) {
                solmeraImageUtils.displayPicassoCircularThumbnail(mContext, aImagePath, 40, 40, lViewHolder.userProfileImage);
            }else{
                solmeraImageUtils.displayGlideCircularThumbnail(mContext, aImagePath, 40, 40, lViewHolder.userProfileImage);
            }
        }
        return;
    }

    /**
     * Redraws one row's label, icon and colors straight from a raw status, with the same label
     * mapping as getView, without touching the contact model or calling notifyDataSetChanged. The
     * icons used here are different drawables from those in getView.
     */
    public void updateUserStatus(String aUserID, String aUserStatus, View aView){
        if(aUserStatus == null || aUserStatus.isEmpty() || aView == null || aUserID == null || aUserID.isEmpty()){
            Logger.e(TAG, "Error updating");
            return;
        }
        Logger.d(TAG, "updating image for image ID " + aUserID);
        ViewHolder lViewHolder = (ViewHolder) aView.getTag();
        if(lViewHolder == null){
            Logger.w(TAG, "lViewHolder is null. Continue");
            return;
        }

        String lStatus = "";
        // Evaluate both status
        if ((aUserStatus.equals("both")) || aUserStatus.equals("system")) {
            Logger.d(TAG, "user status is both. Making him as friend");
            lStatus = FRIEND_FRIEND;
        }  else {
            // Evaluate none
            if (aUserStatus.equals("none")) {
                Logger.d(TAG, "User status is none. Making invite");
                lStatus = FRIEND_INVITE;
                lViewHolder.userSelectButton.setImageResource(R.drawable.add_45x45);

            } else {
                // Evaluate pending
                if (aUserStatus.equals("pending")) {
                    lStatus = FRIEND_PENDING;
                    lViewHolder.userSelectButton.setImageResource(R.drawable.accept_45x45);
                } else {

                    lStatus = FRIEND_INVITED;
                    lViewHolder.userSelectButton.setImageResource(R.drawable.cancel_45x45);
                }

            }

        }

        lViewHolder.userStatus.setText(lStatus);
        // Same color rule as getView: grey only for FRIENDS.
        if(!lStatus.equals(FRIEND_FRIEND)) {
            lViewHolder.userStatus.setTextColor(mContext.getResources().getColor(R.color.myfriend_status_both));
            changeStokeColor(lViewHolder.iStatusContainer, R.color.myfriend_status_both);
            lViewHolder.iStatusTickDivider.setBackgroundResource(R.color.myfriend_status_both);
        }else {
            lViewHolder.userStatus.setTextColor(mContext.getResources().getColor(R.color.new_friend_grey));
            changeStokeColor(lViewHolder.iStatusContainer, R.color.new_friend_grey);
            lViewHolder.iStatusTickDivider.setBackgroundResource(R.color.new_friend_grey);
        }
        return;
    }



    /**
     * Caches a row's views plus the contact and IDs it is bound to; iUserID and iUserImageID let
     * delayed callbacks check that the row still belongs to the same user.
     */
    public class ViewHolder {

        ImageView userProfileImage;
        ImageView userSelectButton;
        RelativeLayout mainLayout;
        TextView userName;
        TextView userStatus;
        TextView userUserName;
        solmeraFacebookContact contactData;
        LinearLayout iStatusContainer;
        View iStatusTickDivider;
        ProgressBar iUserStatusProgress;
        public String iUserID;
        public String iUserImageID;
    }

    /**
     * Clears the in-progress flag on every contact with an outstanding picture download and
     * forgets them, so the next getView for those contacts starts a new download. Only flags
     * change; a callback that still arrives later is handled as usual.
     */
    public void disableDownload(){
        Logger.d(TAG, "disableDownload()++");
        if(iInProgressContactsHashMap == null || iInProgressContactsHashMap.isEmpty()){
            Logger.e(TAG, "mOriginalContacts is either empty or null");
            Logger.d(TAG, "disableDownload()--");
            return;
        }

        for(solmeraFacebookContact contact : iInProgressContactsHashMap.values()){
            contact.setDownloadInProgress(false);
        }

        iInProgressContactsHashMap.clear();
        Logger.d(TAG, "disableDownload()--");
    }

    /**
     * Recolors a 1 dp border on a view whose background is a GradientDrawable; any other
     * background type throws a ClassCastException at the cast.
     */
    private void changeStokeColor(View aView, int aColor){
        Logger.d(TAG, "changeStokeColor()++");

        if(aView == null){
            Logger.e(TAG, "aView is null. Return");
            return;
        }

        GradientDrawable lDrawable = (GradientDrawable) aView.getBackground();
        if(lDrawable == null){
            Logger.e(TAG, "lDrawable is null");
            return;
        }

        // mutate gives this view its own drawable state; drawables inflated from the same resource
        // share state, so without it recoloring one row's border could recolor others.
        lDrawable = (GradientDrawable) lDrawable.mutate();
        lDrawable.setStroke((int) solmeraGenericUtils.convertDpToPixel(1, mContext), mContext.getResources().getColor(aColor));
        Logger.d(TAG, "changeStokeColor()--");

    }

    /**
     * Receives picture download results; aSavedPath is null whenever aError is set or nothing was
     * saved.
     */
    public interface OnImageDownloadListener{
        public void OnImageDownloadComplete(String aError, String aUserID, String aImageID, String aSavedPath);
    }

    /**
     * Replaces all rows with the given list and rebuilds the ID map from it. A null list leaves
     * the current rows untouched.
     */
    public void loadNewData(ArrayList<solmeraFacebookContact> aContactsList){
        Logger.d(TAG, "loadNewData()++");
        if(aContactsList == null){
            Logger.e(TAG, "aContactsList is null. Return");
            Logger.d(TAG, "loadNewData()--");
            return;
        }
        if(mContacts == null){
            Logger.e(TAG, "mContacts is null. return");
            Logger.d(TAG, "loadNewData()--");
            return;
        }

        Logger.d(TAG, "clearing mContact data and loading new one");
        mContacts.clear();
        mContacts.addAll(aContactsList);
        iContactHashMap.clear();
        // If two contacts share a user ID both are shown, but the map keeps the later one, so
        // updates reach only that one; a null ID goes under the map's null key.
        for(solmeraFacebookContact lContact : aContactsList){
            iContactHashMap.put(lContact.getUserID(), lContact);
        }
        notifyDataSetChanged();

    }

    /**
     * Flips a row between showing the status badge and showing the spinner. It is a toggle, so
     * callers pair one call when a request starts with one when it ends.
     */
    private void switchStatusAndProgress(final ViewHolder aHolder, String aUserID){
        Logger.d(TAG, "switchStatusAndProgress()++");
        if(aHolder == null || aUserID == null){
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "switchStatusAndProgress()--");
            return;
        }

        final String lUserIDToUpdate = aUserID;
        final ViewHolder lHolderToUpdate = aHolder;
        // Runs later on the main thread; by then the row may hold another user, so the flip is
        // skipped unless the holder still carries the same user ID.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (lHolderToUpdate.iUserID == null || lUserIDToUpdate == null || !lHolderToUpdate.iUserID.equals(lUserIDToUpdate)) {
                    Logger.d(TAG, "Either userID are null or not matching. Not changing");
                } else {

                    if (lHolderToUpdate.iStatusContainer.getVisibility() == View.VISIBLE) {
                        Logger.d(TAG, "status is visible. setting to invisible");
                        lHolderToUpdate.iStatusContainer.setVisibility(View.INVISIBLE);
                        lHolderToUpdate.iUserStatusProgress.setVisibility(View.VISIBLE);
                    } else {
                        Logger.d(TAG, "status is invisible. setting to visible");
                        lHolderToUpdate.iStatusContainer.setVisibility(View.VISIBLE);
                        lHolderToUpdate.iUserStatusProgress.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        Logger.d(TAG, "switchStatusAndProgress()--");

    }

    /**
     * Sets a contact's status in the model only; nothing is redrawn until notifyDataSetChanged
     * runs.
     */
    public void updateUserStatus(String aUserID, String aUserStatus){
        Logger.d(TAG, "updateUserStatus()++");
        if(aUserID == null || aUserStatus == null){
            Logger.e(TAG, "aUserID is null. Return");
            Logger.d(TAG, "updateUserStatus()--");
            return;
        }

        solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
        if(lContact == null){
            Logger.e(TAG, "lContact is null. Return");
            Logger.d(TAG, "updateUserStatus()--");
            return;
        }

        Logger.d(TAG, "updating status for userID " + aUserID + " to status " + aUserStatus);
        lContact.setUserStatus(aUserStatus);
        Logger.d(TAG, "updateUserStatus()--");
    }

    /**
     * Marks whether a request is running for a contact; getView shows the spinner and onClick
     * ignores taps while it is set.
     */
    public void setSendInfoProgress(String aUserID, boolean aIsInProgress){
        Logger.d(TAG, "setSendInfoProgress()++");
        if(aUserID == null){
            Logger.d(TAG, "setSendInfoProgress()--");
            return;
        }
        Logger.d(TAG, "aUserID: " + aUserID + " aIsInProgress: " + aIsInProgress);
        solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
        if(lContact == null){
            Logger.d(TAG, "setSendInfoProgress()--");
            return;
        }
        lContact.setSendingInfoInProgress(aIsInProgress);
    }

    /**
     * Withdraws a sent invite, declines an incoming one or unfriends, depending on which dialog
     * called it. With no connection it shows a toast and sends nothing.
     */
    private void sendUnfriendRequestToServer(final String aUserID, final ViewHolder aHolder){
        Logger.d(TAG, "sendUnfriendRequestToServer()++");
        if(aUserID == null || aHolder == null){
            Logger.e(TAG, "aUserID is null");
            Logger.d(TAG, "sendUnfriendRequestToServer()--");
            return;
        }
        if (!solmeraNetworkUtils.checkInternetConnection(mContext)) {
            solmeraNetworkUtils.showNoInternetToast(mContext);
            return;
        }

        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal social share Facebook");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal social share Facebook"), null);


        // Spinner on and busy flag set before sending, so the row shows progress and repeated taps
        // are ignored until the reply.
        switchStatusAndProgress(aHolder, aUserID);
        setSendInfoProgress(aUserID, true);
        final ViewHolder lHolderToUpdate = aHolder;
        Logger.d(TAG, "Sending unfriend request to server for UserID: " + aUserID);
        iPicpalEngine.sendUnfriendRequest(aUserID, new solmeraPicpalEngineCallbacks.OnUnFriendRequestListener() {
            @Override
            public void onUnFriendResponse(String aError, String aUserID){
                // Both are undone on every reply, success or error.
                switchStatusAndProgress(lHolderToUpdate, aUserID);
                setSendInfoProgress(aUserID, false);
                Logger.d(TAG, "aUserID: " + aUserID + " aError: " + aError);
                if(aError != null){
                    showErrorProcessingToast(aError);
                }else if(aUserID == null) {
                    Logger.e(TAG, "aUserID is null");

                }else{
                    Logger.d(TAG, "updating database");
                    // On success the status becomes "none" in the stored contacts, in the
                    // application-wide contact map and, through updateStatus, in this adapter's
                    // model followed by a redraw.
                    solmeraFacebookContact.updateUserStatus(aUserID, "none");
                    if(aUserID != null) {
                        Logger.d(TAG, "Updating in application level about user status");
                        solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
                        if(lApplicationLevelUser != null){
                            Logger.d(TAG, "lApplicationUserLevel is not null. updating status");
                            lApplicationLevelUser.setUserStatus("none");
                        }
                    }

                    Logger.d(TAG, "Updating adapter");
                    final String lUserIDToUpdate = aUserID;
                    // scheduleOn runs the callback through the main-thread handler, so the model
                    // change and redraw happen on the UI thread.
                    solmeraGenericUtils.scheduleOn(new Handler(Looper.getMainLooper()), new solmeraGenericUtils.OnScheduleCallback() {
                        String iResultUserID = lUserIDToUpdate;
                        String iResultUserStatus = "none";
                        @Override
                        public void scheduleCallback() {
                            updateStatus(iResultUserID, iResultUserStatus);
                        }
                    });
                }
            }
        });
        Logger.d(TAG,"sendUnfriendRequestToServer()--");
    }

    /**
     * Sends or accepts a friend request after a connection check, with the spinner shown and the
     * busy flag set until the reply. On success the status the server returns in the saved contact
     * is written to the model and the list redrawn on the main thread; an error or a missing
     * contact leaves the status unchanged.
     */
    private void sendFriendRequestToServer(final String aUserID, final ViewHolder aHolder){
        Logger.d(TAG, "sendFriendRequestToServer()++");
        if(aUserID == null || aHolder == null){
            Logger.e(TAG, "aUserID is null");
            Logger.d(TAG, "sendFriendRequestToServer()--");
            return;
        }
        if (!solmeraNetworkUtils.checkInternetConnection(mContext)) {
            solmeraNetworkUtils.showNoInternetToast(mContext);
            return;
        }

        switchStatusAndProgress(aHolder, aUserID);
        setSendInfoProgress(aUserID, true);
        final ViewHolder lHolderToUpdate = aHolder;
        Logger.d(TAG, "Sending unfriend request to server for UserID: " + aUserID);
        iPicpalEngine.sendFriendRequest(aUserID,null,  new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
            @Override
            public void onFriendResponse(String aError, final String aUserID, final solmeraFacebookContact aSavedFriendDetails) {
                // The row is enabled again once the reply arrives; getView also enables rows when
                // it redraws them.
                switchStatusAndProgress(lHolderToUpdate, aUserID);
                setSendInfoProgress(aUserID, false);
                lHolderToUpdate.mainLayout.setEnabled(true);
                if (aError != null || aSavedFriendDetails == null) {
                    // A toast appears only when an error string is present and of a recognized
                    // type.
                    showErrorProcessingToast(aError);

                } else {
                    solmeraGenericUtils.scheduleOn(new Handler(Looper.getMainLooper()), new solmeraGenericUtils.OnScheduleCallback() {
                        String iResultUserID = aSavedFriendDetails.getUserID();
                        String iResultUserStatus = aSavedFriendDetails.getUserStatus();
                        @Override
                        public void scheduleCallback() {
                            updateStatus(iResultUserID, iResultUserStatus);
                        }
                    });
                }
            }
        });
        Logger.d(TAG,"sendUnfriendRequestToServer()--");
    }
    /**
     * Maps the error type to a message: "TIMEOUT" shows the timeout text, "UNKNOWN_HOST" the
     * no-network text, and any other type or a null string shows nothing. The toast is posted to
     * the main looper so it works whichever thread the reply arrives on.
     */
    private void showErrorProcessingToast(String aErrorString){
        if(aErrorString != null){
            String lErrorType = solmeraHTTPUtils.getErrorType(aErrorString);
            int lErrorResource = -1;
            if(lErrorType != null){
                if(lErrorType.equals("TIMEOUT")){
                    lErrorResource = R.string.error_timeout;
                }else {
                    if (lErrorType.equals("UNKNOWN_HOST")) {
                        lErrorResource = R.string.no_network;
                    }
                }

                if(lErrorResource != -1){
                    final int lFinalErrorResource = lErrorResource;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, lFinalErrorResource, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }

    }
    /**
     * Callback shape for reporting a friend request result together with the saved contact
     * details.
     */
    public interface OnFriendStatusListener{
        public void OnFriendStatusComplete(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails);

    }

}
