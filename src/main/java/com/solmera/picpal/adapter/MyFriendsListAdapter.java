/*
 * Backs a ListView of the application's contacts, grouped by friendship status with a header row
 * above each group and, optionally, one grid row of up to four suggested contacts at the top.
 * reload copies the contacts from the application object, sorts them by name, and calls
 * segregateUsers, which rebuilds two lists: mContacts, which drives the rows, and
 * mOriginalContacts, the search source without the suggested group. Tapping a row opens a
 * confirmation dialog that sends a friend, accept or unfriend request through the engine. Each
 * successful answer writes the new status and calls reload, so the contact moves to its new group.
 * Profile images are looked up through the engine and downloaded once per contact while a flag is
 * set. A caller-supplied listener hears when each download ends, and updateProfileImage redraws a
 * row only if it still shows that user. Most UI work triggered by callbacks is posted to the main
 * looper.
 */
package com.solmera.picpal.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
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
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks.OnFriendRequestListener;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks.OnSuggestedFriendsListener;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks.OnUnFriendRequestListener;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils.OnDialogButtonsWithThreeOptionClickListener;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils.OnScheduleCallback;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter is its own click listener for contact rows and suggested slots, and it always hands
 * out the same ItemFilter for search.
 */
public class MyFriendsListAdapter  extends ArrayAdapter<solmeraFacebookContact>  implements View.OnClickListener, Filterable {

    /**
     * Receives selection-state changes. callAppropriateListener chooses between the first two
     * methods depending on whether mSelectedUsersList has any entries.
     */
    public interface ContactsListAdapterListener{
        public void onSelctedListEmpty();
        public void onSelectedListNotEmpty();
        public void onLimitReched();
    }

    /**
     * Told when a profile image requested by downloadImage finishes. aSavedPath is non-null only
     * on success. On failure aError carries the engine's error, and it is null when the engine
     * reported no error but also returned no path. aImageID is the image ID that was requested.
     */
    public interface OnImageDownloadListener
    {
        public void OnImageDownloadComplete(String aError, String aUserID, String aImageID, String aSavedPath);
    }

    /**
     * Label texts shown in a contact row for each status: FRIENDS for both and system, ACCEPT for
     * pending, ADD for none, CANCEL for invited.
     */
    private static final String FRIEND_FRIEND = "FRIENDS";
    private static final String FRIEND_PENDING = "ACCEPT";
    private static final String FRIEND_INVITE = "ADD";
    private static final String FRIEND_INVITED = "CANCEL";
    /**
     * User ID given to placeholder contacts that pad the suggested group to four slots;
     * assignSuggestedContactInfo hides any slot holding it.
     */
    private static final String FRIEND_DUMMY = "dummy";

    public OnImageDownloadListener iListener;
    /**
     * Backing list for the rows, in display order: the suggested group (header plus four slots),
     * then the system, both, invited, pending and none groups, each headed by a category item.
     * After a search it is replaced by the filter's result list.
     */
    private List<solmeraFacebookContact> mContacts=new ArrayList<solmeraFacebookContact>();
    /**
     * Search source holding the same groups as mContacts but without the suggested group. The
     * category positions recorded in segregateUsers index this list.
     */
    private List<solmeraFacebookContact> mOriginalContacts=new ArrayList<solmeraFacebookContact>();

    /**
     * Maps user ID to contact object; it is filled on each reload and used by network and download
     * callbacks to find a contact by ID. Entries are added but the map is not cleared, so an ID no
     * longer in the application's list still resolves to the object from an earlier load.
     */
    private HashMap<String, solmeraFacebookContact> iContactHashMap = new HashMap<String, solmeraFacebookContact>();

    /**
     * User IDs whose suggested slot shows its selector; read by assignSuggestedContactInfo and
     * callAppropriateListener. getSelectedUsers hands out this same list object.
     */
    private ArrayList<String> mSelectedUsersList=new ArrayList<String>();
    public ContactsListAdapterListener mContactListAdapterListener;
    private static String TAG=MyFriendsListAdapter.class.getSimpleName();
    Context mContext;
    PicpalApplication mGlobalContext;
    ItemFilter mFilter= new ItemFilter();
    public solmeraPicpalEngine iPicpalEngine;

    /**
     * Contacts whose profile image download is under way, keyed by user ID. The download callback
     * removes one entry; disableDownload clears them all and resets each contact's in-progress
     * flag, so a later bind may request the image again.
     */
    private HashMap<String, solmeraFacebookContact> iInProgressContactsHashMap;
    /**
     * Index in mOriginalContacts of the pending and none category headers, or -1 when that group
     * is empty; reset by reload and read by getItemNumberToHighlightCategory.
     */
    private int iPendingCategoryPosition = -1;
    private int iFriendCategoryPosition = -1;
    /**
     * True when segregateUsers built a suggested group. It makes getCount and getView fold the
     * five suggested entries into two rows. publishResults clears it because search results
     * contain no such group.
     */
    private boolean iIsSuggestedFriendsPresent = false;

    /**
     * One reference per confirmation dialog, so that opening the same kind again first dismisses a
     * copy that is still showing.
     */
    Dialog iDeleteFriendConfirmationDialog = null;
    Dialog iCancelSentRequestConfirmationDialog = null;
    Dialog iPendingConfirmationDialog = null;

    private String iClickedUserStatus;

    /**
     * textViewResourceId only reaches the ArrayAdapter superclass; getView inflates its own
     * layouts. reload runs at once, so the application's contact list is read during construction.
     * Its data-set change notice is posted to the main looper rather than sent synchronously.
     */
    public MyFriendsListAdapter(Context context,int textViewResourceId, solmeraPicpalEngine aEngine) {
        super(context, textViewResourceId);
        mContext=context;
        mGlobalContext = (PicpalApplication)context.getApplicationContext();
        iPicpalEngine = aEngine;
        iInProgressContactsHashMap = new HashMap<String, solmeraFacebookContact>();

        reload();
    }

    public void setImageDownloadListener(OnImageDownloadListener aListener)
    {
        iListener = aListener;
    }


    /**
     * With a suggested group, mContacts holds its header plus four slots (dummies included) ahead
     * of the other groups, and those five entries show as a header row and one grid row. Example:
     * 11 entries, 5 of them suggested, give 11 - 3 = 8 rows.
     */
    @Override
    public int getCount() {
        int lGetCount = 0;
        if (mContacts == null)
        {
            lGetCount = 0;
        }
        else
        {
            Logger.d(TAG, "getCount: iIsSuggestedFriendsPresent: " + iIsSuggestedFriendsPresent);
            // the suggested category plus four suggested contacts are shown as two rows
            if (iIsSuggestedFriendsPresent)
                lGetCount = mContacts.size() - (1 + 4 - 2);
            else
                lGetCount = mContacts.size();
        }
        return lGetCount;
    }

    /**
     * Indexes mContacts directly with no suggested-group offset, unlike getView. When a suggested
     * group is shown, rows from 2 on sit three entries further along in mContacts than this index.
     */
    @Override
    public solmeraFacebookContact getItem(int position) {
        return mContacts.get(position);
    }


    /**
     * Turns a row number into an mContacts index, then binds one of three layouts chosen by
     * getItemViewType: a category header, a single contact row, or a grid of four suggested
     * contacts. A recycled view is reused only when its tag holds the matching holder type;
     * otherwise a new layout is inflated and its holder stored as the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView; // re-use an existing view, if one is supplied
        // Rows 0 and 1 map straight to the suggested header and the first slot. From row 2 on,
        // three is added to skip the other three slots, which the grid row already shows. Example:
        // row 2 becomes index 5, the header of the next group.
        if (position > 1 && iIsSuggestedFriendsPresent)
            position += (1 + 4 - 2);

        Logger.d(TAG, "position: " + position);
        solmeraFacebookContact contactData = mContacts.get(position);
        // getItemViewType is given the adjusted index here, so the type matches the entry that was
        // actually read.
        int lViewType = getItemViewType(position);
        if (lViewType == 0)
        {
            Logger.d(TAG, "lViewType is of Category");
            CategoryViewHolder lHolder;
            if (view != null && view.getTag() != null && view.getTag() instanceof CategoryViewHolder)
            {
                lHolder = (CategoryViewHolder) view.getTag();
            }
            else
            {
                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.myfriends_category_item, parent, false);
                lHolder = new CategoryViewHolder();
                lHolder.iCategoryContainer = (RelativeLayout) view.findViewById(R.id.category_container);
                lHolder.iCategoryName = (TextView) view.findViewById(R.id.friends_category_textview);
                lHolder.iCategorySubtitle = (TextView) view.findViewById(R.id.friends_category_subtitle);
                view.setTag(lHolder);
            }
            // Hidden first so that only a system header shows the subtitle, even when the view was
            // recycled from one.
            lHolder.iCategorySubtitle.setVisibility(View.INVISIBLE);
            String lCategory = contactData.getUserStatus();
            // A header's user status names its group. A status outside these branches sets no
            // text, so the recycled view keeps whatever text it had.
            if (lCategory == null || lCategory.isEmpty())
            {
                lCategory = "";
                lHolder.iCategoryName.setText("");
            }
            else if (lCategory.equals("system"))
            {
                lHolder.iCategorySubtitle.setVisibility(View.VISIBLE);
                lHolder.iCategoryName.setText(R.string.friend_category_system);
            }
            else if (lCategory.equals("both"))
            {
                lHolder.iCategoryName.setText(R.string.friend_category_both);
            }
            else if (lCategory.equals("pending"))
            {
                lHolder.iCategoryName.setText(R.string.friend_category_pending);
            }
            else if (lCategory.equals("invited"))
            {
                lHolder.iCategoryName.setText(R.string.friend_category_invited);
            }
            else if (lCategory.equals("none"))
            {
                lHolder.iCategoryName.setText(R.string.friend_category_none);
            }
            else if (lCategory.equals("suggested"))
            {
                lHolder.iCategoryName.setText(R.string.friend_category_suggested);
            }

            if (lCategory.equals("suggested"))
            {
                lHolder.iCategoryName.setText(R.string.friend_category_suggested);
            }


        }
        else if (lViewType == 1)
        {
            Logger.d(TAG, "lViewType is of contact");
            ViewHolder myViewHolder = null;
            if (view != null && view.getTag() != null && view.getTag() instanceof ViewHolder ) {
                myViewHolder = (ViewHolder) view.getTag();
            } else {
                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.myfriends_list_item, parent, false);

                myViewHolder = new ViewHolder();
                myViewHolder.userName = (TextView) view.findViewById(R.id.contact_name);
                myViewHolder.userUserName = (TextView) view.findViewById(R.id.contact_username);
                myViewHolder.userStatus = (TextView) view.findViewById(R.id.user_status);
                myViewHolder.userProfileImage = (ImageView) view.findViewById(R.id.contact_profile_image);
                myViewHolder.userSelectButton = (ImageView) view.findViewById(R.id.select_button);
                myViewHolder.mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
                myViewHolder.iStatusContainer = (LinearLayout) view.findViewById(R.id.select_button_container);
                myViewHolder.iStatusTickDivider = view.findViewById(R.id.status_tick_divider);
                myViewHolder.iUserStatusProgress = (ProgressBar) view.findViewById(R.id.user_status_progress);


                myViewHolder.mainLayout.setTag(myViewHolder);
                myViewHolder.userStatus.setTag(myViewHolder);
                myViewHolder.userProfileImage.setTag(myViewHolder);
                myViewHolder.userSelectButton.setTag(myViewHolder);
                myViewHolder.userName.setTag(myViewHolder);

                view.setTag(myViewHolder);
            }

            // Every bind resets what earlier binds may have changed on a recycled row: the
            // username view, the layout disabled during a request, the spinner, the status
            // container, and any Picasso load still aimed at this image view, which could
            // otherwise put a previous user's picture here.
            myViewHolder.userUserName.setVisibility(View.INVISIBLE);
            myViewHolder.mainLayout.setEnabled(true);
            myViewHolder.iUserStatusProgress.setVisibility(View.INVISIBLE);
            myViewHolder.iStatusContainer.setVisibility(View.VISIBLE);
            solmeraPicasso.with(mContext).cancelRequest(myViewHolder.userProfileImage);

            // Recording the bound user's IDs lets updateProfileImage and the posted
            // switchStatusAndProgress work tell whether the row still shows this user after
            // recycling.
            myViewHolder.iUserID = contactData.getUserID();
            myViewHolder.iUserImageID = contactData.getUserImageID();
            myViewHolder.userName.setText(contactData.getiDisplayName());

            // Entries reaching a contact row come from groups built from a non-null status, so the
            // equals calls have a value to work on. A status outside these branches shows its raw
            // text as the label.
            String lStatus = contactData.getUserStatus();
            // Friends, system ones included, show FRIENDS and have their status container GONE.
            // sendUnfriendRequestToServer skips the spinner toggle for these statuses.
            if (lStatus.equals("both")||lStatus.equals("system")) {
                Logger.d(TAG, "user status is both. Making him as friend");
                myViewHolder.userStatus.setVisibility(View.VISIBLE);
                lStatus = FRIEND_FRIEND;
                myViewHolder.iStatusContainer.setVisibility(View.GONE);
                myViewHolder.userSelectButton.setImageResource(R.drawable.friend2_45x45);
            }
            else if (lStatus.equals("none")) {
                Logger.d(TAG, "User status is none. Making invite");
                myViewHolder.userStatus.setVisibility(View.VISIBLE);
                lStatus = FRIEND_INVITE;
                myViewHolder.userSelectButton.setImageResource(R.drawable.new_friend_add_selector);
            }
            else if (lStatus.equals("pending")) {
                myViewHolder.userStatus.setVisibility(View.VISIBLE);
                lStatus = FRIEND_PENDING;
                myViewHolder.userSelectButton.setImageResource(R.drawable.new_friend_accept_selector);
            }
            else if (lStatus.equals("system"))
            {
                myViewHolder.iStatusContainer.setVisibility(View.INVISIBLE);
            }
            else if (lStatus.equals("invited"))
            {
                myViewHolder.userStatus.setVisibility(View.VISIBLE);
                lStatus = FRIEND_INVITED;
                myViewHolder.userSelectButton.setImageResource(R.drawable.new_friend_cancel_selector);
            }
            myViewHolder.userStatus.setText(lStatus);

            myViewHolder.contactData = contactData;
            // A request started before this row was recycled or rebuilt is still running, so the
            // spinner is restored. The toggle is posted and runs after this bind; where the bind
            // left the container visible, it swaps the container for the spinner.
            if (contactData.isSendingInfoInProgress())
            {
                switchStatusAndProgress(myViewHolder, contactData.getUserID());
            }

            // Only the main layout gets the click listener; onClick reads the ViewHolder from its
            // tag.
            myViewHolder.mainLayout.setOnClickListener(this);
            Logger.d(TAG, "Contact imageID to download is " + contactData.getUserImageID() + " and display name is " + contactData.getiDisplayName());
            // An image ID that is null, empty or the literal text null counts as having no
            // picture.
            if (contactData.getUserImageID() == null || contactData.getUserImageID().isEmpty() || contactData.getUserImageID().equals("null")) {
                Logger.w(TAG, "imageID is null for display name " + contactData.getiDisplayName());
                myViewHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
            }
            else if (iPicpalEngine != null)
            {
                solmeraFacebookContact lContactData = contactData;
                Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
                // The engine returns a local file path when the image is already stored, or null
                // when it still has to be downloaded.
                String iFilepath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
                if (iFilepath == null)
                {
                    Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());
                    myViewHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
                    // The per-contact flag keeps repeated binds during scrolling from starting a
                    // second download for the same contact. downloadImage's callback or
                    // disableDownload clears it.
                    if (contactData.isDownloadInProgress() == false)
                    {
                        Logger.d(TAG, "isDownloadInProgress: " + contactData.isDownloadInProgress());
                        contactData.setDownloadInProgress(true);
                        iInProgressContactsHashMap.put(contactData.getUserID(), contactData);
                        downloadImage(myViewHolder.iUserImageID, myViewHolder.iUserID);
                    }
                }
                else
                {
                    Logger.d(TAG, "ImageFile exists for username " + contactData.getiDisplayName());
                    String lUserImageID = myViewHolder.iUserImageID;
                    // The stored file is drawn as a 40 by 40 circular thumbnail, with Picasso or
                    // Glide as solmeraConfig selects.
                    if (lUserImageID != null && lUserImageID.equals(contactData.getUserImageID()))
                    {
                        Logger.d(TAG, "circular image for username " + contactData.getiDisplayName());
                        if (solmeraConfig.getInstance().isPicassoEnabled())
                            solmeraImageUtils.displayPicassoCircularThumbnail(mContext, iFilepath, 40, 40, myViewHolder.userProfileImage);
                        else
                            solmeraImageUtils.displayGlideCircularThumbnail(mContext, iFilepath, 40, 40, myViewHolder.userProfileImage);
                    }
                    else
                    {
                        Logger.d(TAG, "defualt for username " + contactData.getiDisplayName());
                        myViewHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
                    }
                }
            }

        }
        else if (lViewType == 2)
        {
            // The grid shows the entry at this index and the next three. segregateUsers pads the
            // suggested group to four, so index + 3 stays inside the group.
            myFriendsSuggestedFriendsViewHolder lSuggestedFriendHolder;
            int lPosition = position;
            final solmeraFacebookContact lContactDataOne = mContacts.get(lPosition);
            final solmeraFacebookContact lContactDataTwo = mContacts.get(lPosition + 1);
            final solmeraFacebookContact lContactDataThree = mContacts.get(lPosition + 2);
            final solmeraFacebookContact lContactDataFour = mContacts.get(lPosition + 3);

            if (view != null && view.getTag() != null && view.getTag() instanceof myFriendsSuggestedFriendsViewHolder ) {
                lSuggestedFriendHolder = (myFriendsSuggestedFriendsViewHolder) view.getTag();
            }
            else
            {
                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.suggested_friends_grid_item, parent, false);

                TextView lSuggestedFriendsTitle = (TextView) view.findViewById(R.id.suggested_friends_title);
                // The grid layout's own title and category strip are hidden because the suggested
                // header row above already names the group.
                lSuggestedFriendsTitle.setVisibility(View.GONE);

                lSuggestedFriendHolder = new myFriendsSuggestedFriendsViewHolder();
                // Every per-slot array has four elements, and slot i of each array refers to the
                // same suggested contact.
                lSuggestedFriendHolder.iUserInfoContainer = new RelativeLayout[4];
                lSuggestedFriendHolder.iUserInfoContainer[0] = (RelativeLayout) view.findViewById(R.id.select_image_container_one);
                lSuggestedFriendHolder.iUserInfoContainer[1] = (RelativeLayout) view.findViewById(R.id.select_image_container_two);
                lSuggestedFriendHolder.iUserInfoContainer[2] = (RelativeLayout) view.findViewById(R.id.select_image_container_three);
                lSuggestedFriendHolder.iUserInfoContainer[3] = (RelativeLayout) view.findViewById(R.id.select_image_container_four);

                lSuggestedFriendHolder.userName = new TextView[4];
                lSuggestedFriendHolder.userName[0] = (TextView) view.findViewById(R.id.contact_name_one);
                lSuggestedFriendHolder.userName[1] = (TextView) view.findViewById(R.id.contact_name_two);
                lSuggestedFriendHolder.userName[2] = (TextView) view.findViewById(R.id.contact_name_three);
                lSuggestedFriendHolder.userName[3] = (TextView) view.findViewById(R.id.contact_name_four);

                lSuggestedFriendHolder.userSelectButton = new ImageView[4];
                lSuggestedFriendHolder.userSelectButton[0] = (ImageView) view.findViewById(R.id.select_button_one);
                lSuggestedFriendHolder.userSelectButton[1] = (ImageView) view.findViewById(R.id.select_button_two);
                lSuggestedFriendHolder.userSelectButton[2] = (ImageView) view.findViewById(R.id.select_button_three);
                lSuggestedFriendHolder.userSelectButton[3] = (ImageView) view.findViewById(R.id.select_button_four);

                lSuggestedFriendHolder.iUserSelectButton1 = (RelativeLayout) view.findViewById(R.id.select_button_container_one);
                lSuggestedFriendHolder.iUserSelectButton2 = (RelativeLayout) view.findViewById(R.id.select_button_container_two);
                lSuggestedFriendHolder.iUserSelectButton3 = (RelativeLayout) view.findViewById(R.id.select_button_container_three);
                lSuggestedFriendHolder.iUserSelectButton4 = (RelativeLayout) view.findViewById(R.id.select_button_container_four);

                lSuggestedFriendHolder.userProfileImage = new ImageView[4];
                lSuggestedFriendHolder.userProfileImage[0] = (ImageView) view.findViewById(R.id.contact_profile_image_one);
                lSuggestedFriendHolder.userProfileImage[1] = (ImageView) view.findViewById(R.id.contact_profile_image_two);
                lSuggestedFriendHolder.userProfileImage[2] = (ImageView) view.findViewById(R.id.contact_profile_image_three);
                lSuggestedFriendHolder.userProfileImage[3] = (ImageView) view.findViewById(R.id.contact_profile_image_four);

                lSuggestedFriendHolder.iSuggestedFriendsCategory = (TextView) view.findViewById(R.id.suggested_friends_category_strip);
                lSuggestedFriendHolder.iSuggestedFriendsCategoryStrip = (RelativeLayout) view.findViewById(R.id.suggested_category_container);
                lSuggestedFriendHolder.iSuggestedFriendsCategoryStrip.setVisibility(View.GONE);

                lSuggestedFriendHolder.contactData = new solmeraFacebookContact[4];
                lSuggestedFriendHolder.iUserPosition = new int[4];
                lSuggestedFriendHolder.iUserID = new String[4];
                lSuggestedFriendHolder.iUserImageID = new String[4];

                view.setTag(lSuggestedFriendHolder);
            }

            // Before slots are reassigned, pending Picasso loads are cancelled and names cleared,
            // so a recycled grid cannot show the previous contacts' pictures or text in slots that
            // are now empty.
            for (int i = 0; i < 4 ; i++)
            {
                if (lSuggestedFriendHolder.userProfileImage[i] != null)
                    solmeraPicasso.with(mContext).cancelRequest(lSuggestedFriendHolder.userProfileImage[i]);
                if (lSuggestedFriendHolder.userName[i] != null)
                    lSuggestedFriendHolder.userName[i].setText("");
                switch (i)
                {
                    case 0:
                        lSuggestedFriendHolder.contactData[i] = lContactDataOne;
                        break;

                    case 1:
                        lSuggestedFriendHolder.contactData[i] = lContactDataTwo;
                        break;

                    case 2:
                        lSuggestedFriendHolder.contactData[i] = lContactDataThree;
                        break;

                    case 3:
                        lSuggestedFriendHolder.contactData[i] = lContactDataFour;
                        break;
                }
            }

            // aPositionX receives the grid's mContacts index and aPositionY the slot number; dummy
            // slots are hidden inside assignSuggestedContactInfo.
            assignSuggestedContactInfo(lContactDataOne, lSuggestedFriendHolder, position, 0);
            assignSuggestedContactInfo(lContactDataTwo, lSuggestedFriendHolder, position, 1);
            assignSuggestedContactInfo(lContactDataThree, lSuggestedFriendHolder, position, 2);
            assignSuggestedContactInfo(lContactDataFour, lSuggestedFriendHolder, position, 3);
            ArrayList<solmeraFacebookContact> lContactToUpdate = new ArrayList<solmeraFacebookContact>();
            lContactToUpdate.add(lContactDataOne);
            lContactToUpdate.add(lContactDataTwo);
            lContactToUpdate.add(lContactDataThree);
            lContactToUpdate.add(lContactDataFour);
            // All four entries, padding included, are sent to the engine with true on every bind
            // of the grid, and the response is ignored.
            iPicpalEngine.setSuggestedFriendsStatus(lContactToUpdate, true, new OnSuggestedFriendsListener() {
                @Override
                public void onSuggestedFriendsAvailable(String aError, String aResponse) {

                }
            });

        }
        return view;

    }


    /**
     * Sorts by display name ignoring case; a missing display name sorts as an empty one. The loop
     * after sorting only logs.
     */
    private void SortUsersList() {
        // Sorts mContacts in place. reload sorts before segregateUsers, so each group keeps name
        // order. publishResults sorts the search result, which has no headers, into one
        // name-ordered list.
        Collections.sort(mContacts, new Comparator<solmeraFacebookContact>() {
            @Override
            public int compare(solmeraFacebookContact o1, solmeraFacebookContact o2) {
                String s1 = o1.getiDisplayName();
                String s2 = o2.getiDisplayName();
                if (s1 == null)
                    s1 = "";
                if (s2 == null)
                    s2 = "";

                return s1.compareToIgnoreCase(s2);
            }
        });

        Logger.d(TAG, "Sorted users list is \n");
        for (solmeraFacebookContact Username: mContacts)
        {

            Logger.d(TAG, Username.getiDisplayName());

        }
    }

    /**
     * Handles taps from contact rows and suggested slots, dispatched by view ID. Contact rows
     * carry a ViewHolder tag and suggested slots a grid holder tag. A missing tag or contact ends
     * the handling without any message.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.main_layout:
            case R.id.contact_profile_image:
            case R.id.select_button:
            case R.id.contact_name:
            case R.id.user_status:
                Logger.d(TAG, "Main layout is clicked");
                ViewHolder selectedViewHolder = (ViewHolder) v.getTag();
                if (selectedViewHolder == null)
                {
                    break;
                }
                solmeraFacebookContact lSelectedContact = selectedViewHolder.contactData;
                if (lSelectedContact == null)
                {
                    break;
                }
                String lUserStatusString = lSelectedContact.getUserStatus();
                // A contact who is not yet a friend gets the invite dialog. The status passed is
                // pending, which makes sendFriendRequestToServer require this holder and show the
                // row's spinner while the request runs.
                if(lUserStatusString.equals("none"))
                {
                    Logger.d(TAG, "user status is none");
                    sendInvitation(selectedViewHolder, lSelectedContact.getiDisplayName(), lSelectedContact.getUserID(), "pending");
                    break;
                }
                String lSelecteContactUserID = selectedViewHolder.contactData.getUserID();
                String lSelectedUserDisplayName = lSelectedContact.getiDisplayName();
                if (lSelectedUserDisplayName != null)
                    Logger.d(TAG, "Selected user name is " +lSelectedUserDisplayName);
                if (lSelecteContactUserID == null)
                {
                    Logger.e(TAG, "lSelecteContactUserID is null. Return");
                    break;
                }
                String lUserStatus = lSelectedContact.getUserStatus();
                if (lUserStatus == null || lUserStatus.isEmpty())
                {
                    Logger.e(TAG, "lUserStatus is either null or empty. Return ");
                    break;
                }
                else
                {
                    // Each status maps to one dialog: friends get the profile dialog with
                    // Unfriend, incoming requests the accept-or-decline dialog, and sent
                    // invitations the cancel dialog. Any other status does nothing.
                    if (lUserStatus.equals("both") || lUserStatus.equals("system"))
                    {
                        Logger.d(TAG, "user status is both");
                        deleteInvitation(selectedViewHolder);
                    }
                    else if (lUserStatusString.equals("pending"))
                    {
                        Logger.d(TAG, "user status is pending");
                        pendingInvitation(selectedViewHolder, lSelectedUserDisplayName, lSelecteContactUserID);
                    }
                    else if(lUserStatusString.equals("invited"))
                    {
                        Logger.d(TAG, "user status is Invited");
                        cancelSentRequestConfirm(selectedViewHolder, lSelectedUserDisplayName, lSelecteContactUserID);
                    }

                }
                break;

            case R.id.select_image_container_one:
            case R.id.select_image_container_two:
            case R.id.select_image_container_three:
            case R.id.select_image_container_four:
                myFriendsSuggestedFriendsViewHolder lSuggestedViewHolder = (myFriendsSuggestedFriendsViewHolder) v.getTag();
                int lPosition = -1;
                // The tapped container's ID gives the slot number, which selects the contact from
                // the holder's per-slot array.
                if (v.getId() == R.id.select_image_container_one)
                    lPosition = 0;
                else if (v.getId() == R.id.select_image_container_two)
                    lPosition = 1;
                else if (v.getId() == R.id.select_image_container_three)
                    lPosition = 2;
                else if (v.getId() == R.id.select_image_container_four)
                    lPosition = 3;
                int lPositionToConsider = lPosition;
                Logger.d(TAG, "lPositionToConsider: " + lPositionToConsider);
                if (lSuggestedViewHolder == null || lPositionToConsider == -1)
                {
                    return;
                }

                lSelectedContact = lSuggestedViewHolder.contactData[lPositionToConsider];
                if (lSelectedContact == null)
                {
                    Logger.d(TAG, "lSelected contact is null. Return");
                    break;
                }

                showSuggestedFriendDialog(lSelectedContact);
                break;
        }

    }

    /**
     * Removes from the given list, in place, entries whose contact user ID equals the application
     * profile user's phone number. Each entry must have a non-null contact user ID, or the equals
     * call fails.
     */
    private void removeUserContact(List<solmeraContact> contactsList)
    {
        String userNumber = mGlobalContext.getProfileUser().getPhoneNumber();
        for (int i=0;i < contactsList.size() ; i++)
        {
            String contactID = contactsList.get(i).getContactUserID();
            if (contactID.equals(userNumber))
            {
                contactsList.remove(i);
            }
        }
    }

    /**
     * Views and bound user of one contact row. The holder is stored as the tag of the row and of
     * several child views, so any of them leads back to the row's contact.
     */
    public class ViewHolder{
        TextView userName;
        TextView userUserName;
        ImageView userProfileImage;
        TextView userStatus;
        ImageView userSelectButton;
        RelativeLayout mainLayout;
        solmeraFacebookContact contactData;
        LinearLayout iStatusContainer;
        View iStatusTickDivider;

        /**
         * IDs of the user this row was last bound to; callback work compares them against its own
         * IDs to skip rows recycled for someone else.
         */
        public String iUserID;
        public String iUserImageID;

        ProgressBar iUserStatusProgress;

    }

    /**
     * Holder for a four-slot suggested grid row. Its arrays are indexed by slot 0 to 3, and
     * iUserSelectButton1 to 4 are the per-slot selector containers toggled by
     * changeSuggestedSelectorVisibilty.
     */
    public class myFriendsSuggestedFriendsViewHolder{

        RelativeLayout mainLayout;
        TextView[] userName;

        RelativeLayout iUserSelectButton1;
        RelativeLayout iUserSelectButton2;
        RelativeLayout iUserSelectButton3;
        RelativeLayout iUserSelectButton4;

        ImageView[] userSelectButton;
        ImageView[] userProfileImage;
        RelativeLayout[] iUserInfoContainer;

        TextView iSuggestedFriendsCategory;
        RelativeLayout iSuggestedFriendsCategoryStrip;

        /**
         * Contact, user ID and image ID shown in each slot; updateProfileImage matches a finished
         * download against iUserID and iUserImageID.
         */
        solmeraFacebookContact[] contactData;
        public int[] iUserPosition;
        public String[] iUserID;
        public String[] iUserImageID;

    }

    /**
     * The refresh is posted to the main looper, so the selection can be cleared from any thread.
     * Nothing happens when the list is already empty.
     */
    public void clearSelectedUsersList()
    {
        if (!mSelectedUsersList.isEmpty()) {
            Logger.d(TAG, "selected users list is not empty. Clearing");
            mSelectedUsersList.clear();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in later binds and in
     * callAppropriateListener.
     */
    public ArrayList<String> getSelectedUsers(){
        return mSelectedUsersList;
    }

    @Override
    public Filter getFilter() {
        return  mFilter ;
    }

    /**
     * Asks the engine for the stored path of image aID belonging to aUserID, downloading it when
     * needed. If either ID or the engine is null, nothing is requested and the in-progress flag
     * set by the caller stays set.
     */
    private void downloadImage(String aID, String aUserID)
    {
        Logger.d(TAG, "downloadImage()++");
        if (aID != null && aUserID != null)
        {
            if (iPicpalEngine != null)
            {
                iPicpalEngine.getProfileImagePath(aUserID, aID, new OnProfileImageDownloadListener() {
                    @Override
                    public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
                        // The callback finds the contact through iContactHashMap, clears its
                        // in-progress flag and drops it from iInProgressContactsHashMap, then
                        // reports to iListener with the requested image ID.
                        solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
                        if (lContact != null)
                        {
                            lContact.setDownloadInProgress(false);
                            iInProgressContactsHashMap.remove(aUserID);
                        }

                        if (aError != null)
                        {
                            Logger.d(TAG, "Error download image " + aError);
                            if (iListener != null)
                            {
                                iListener.OnImageDownloadComplete(aError, aUserID, aID, null);
                            }
                        }
                        else if (aSavedPath == null)
                        {
                            Logger.e(TAG, "saved path is null");
                            if (iListener != null)
                            {
                                iListener.OnImageDownloadComplete(aError, aUserID, aID, null);
                            }
                        }
                        else
                        {
                            if (iListener != null)
                            {
                                iListener.OnImageDownloadComplete(null, aUserID, aID, aSavedPath);
                            }
                        }
                    }
                });
            }
            Logger.d(TAG, "downloadImage()--");
        }

    }

    public void registerForContactSizeListener(ContactsListAdapterListener aContactSizeListener){
        this.mContactListAdapterListener=aContactSizeListener;
    }
    /**
     * Reports the current selection state: onSelectedListNotEmpty when any user is selected,
     * onSelctedListEmpty otherwise. Nothing happens without a registered listener.
     */
    public void callAppropriateListener(){
        if(mContactListAdapterListener != null) {
            if (!mSelectedUsersList.isEmpty()) {
                Logger.d(TAG, "Selected users list is not empty. Calling listener");
                mContactListAdapterListener.onSelectedListNotEmpty();
            } else {
                Logger.d(TAG, "Selected users list is empty. Calling listener");
                mContactListAdapterListener.onSelctedListEmpty();
            }
        }
    }

    /**
     * A positive resource ID is drawn at 200 by 200; zero or a negative ID clears the image
     * instead. A null view is ignored.
     */
    private void displayResourceImage(int aResourceId, ImageView userImage) {
        if (aResourceId > 0 && userImage != null) {
            solmeraImageUtils.displayImage(mContext, aResourceId, 200, 200, userImage);
        } else if (userImage != null) {
            //drawable null
            userImage.setImageBitmap(null);
        }
    }

    /**
     * Asks the user to confirm an invite and, on Yes, sends the friend request with the given
     * status and row holder. The body is two string resources around the display name, or around
     * the user ID when there is no name. The dialog is posted to the main looper.
     */
    private void sendInvitation(final ViewHolder aHolder, String aUserDisplayName, final String aUserID, final String aUserStatus)
    {
        Logger.d(TAG, "sendInvitation called");
        if (aUserID == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }
        else
        {
            Logger.d(TAG, "aUserID is " + aUserID);
        }
        String lBody = mContext.getResources().getString(R.string.friend_invite_body_one) + " " + (aUserDisplayName == null ? aUserID : aUserDisplayName ) + " " +mContext.getResources().getString(R.string.friend_invite_body_two);
        final String lNameToDisplay = lBody;
        Logger.d(TAG, "lBody: " + lBody + " lNameToDisplay: " + lNameToDisplay);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                solmeraDialogUtils lDilog = solmeraDialogUtils.getInstance();
                lDilog.showDialogWithTitleAndTwoOptions(mContext, mContext.getResources().getString(R.string.invite_to_picpal_title), lNameToDisplay, mContext.getResources().getString(R.string.yes), mContext.getResources().getString(R.string.no), true, new OnDialogButtonsWithTwoOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        sendFriendRequestToServer(aUserID,aHolder, aUserStatus);

                    }

                    @Override
                    public void onNoButtonClick() {

                    }
                });
            }
        });
    }

    /**
     * Three-option invite for a suggested contact. Yes sends the friend request without a row
     * holder, so a pending status would make sendFriendRequestToServer return early. No marks the
     * stored contact never to be shown and tells the engine; on success it saves the contact and
     * broadcasts a suggestion update. Not now does nothing. Yes and No check the connection first
     * and only show a toast when offline.
     */
    private void sendSuggestInvitation(String aUserDisplayName, final String aUserID, final String aUserStatus)
    {
        Logger.d(TAG, "sendInvitation called");
        if (aUserID == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }
        else
        {
            Logger.d(TAG, "aUserID is " + aUserID);
        }

        String lBody = mContext.getResources().getString(R.string.friend_invite_body_one) + " " + (aUserDisplayName != null ? aUserDisplayName : aUserID) + " " + mContext.getResources().getString(R.string.friend_invite_body_two);
        final String lNameToDisplay = lBody;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                solmeraDialogUtils lDilog = solmeraDialogUtils.getInstance();
                lDilog.showDialogWithTitleAndThreeOptions(mContext, mContext.getResources().getString(R.string.invite_to_picpal_title),
                        lNameToDisplay, mContext.getResources().getString(R.string.yes),
                        mContext.getResources().getString(R.string.no), mContext.getResources().getString(R.string.not_now), new OnDialogButtonsWithThreeOptionClickListener() {
                            @Override
                            public void onYesButtonClick() {
                                if (!solmeraNetworkUtils.checkInternetConnection(mContext))
                                {
                                    solmeraNetworkUtils.showNoInternetToast(mContext);
                                }
                                else
                                {
                                    sendFriendRequestToServer(aUserID, null, aUserStatus);
                                }
                            }

                            @Override
                            public void onNoButtonClick() {
                                final solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(aUserID);
                                if (lContact != null)
                                {
                                    if (!solmeraNetworkUtils.checkInternetConnection(mContext))
                                    {
                                        solmeraNetworkUtils.showNoInternetToast(mContext);
                                    }
                                    else
                                    {
                                        lContact.setSuggestedContactShownStatus("never");
                                        ArrayList<solmeraFacebookContact> lContactToUpdate = new ArrayList<solmeraFacebookContact>();
                                        lContactToUpdate.add(lContact);
                                        iPicpalEngine.setSuggestedFriendsStatus(lContactToUpdate, false, new OnSuggestedFriendsListener() {
                                            @Override
                                            public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                                                // The connection is checked again when the engine
                                                // answers; without one, the local save and broadcast
                                                // are skipped even on success.
                                                if (aError == null && solmeraNetworkUtils.checkInternetConnection(mContext))
                                                {
                                                    lContact.save();
                                                    solmeraBroadcastUtils.broadcastUpdateSuggestion(mContext, true);
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onNotNowButtonClick() {

                            }
                        });
            }
        });

    }

    /**
     * Writes the new status into the contact held in iContactHashMap, as both user status and
     * server-exchanged status, then calls reload to regroup the whole list. Nothing happens when
     * either argument is null or the ID is not in the map.
     */
    private void updateStatus(final String aUserID, String aUserStatus)
    {
        Logger.d(TAG, "updateStatus is called");
        if (aUserID == null || aUserStatus == null)
        {
            Logger.e(TAG, "Either aUserID or aUserStatus is null. Returing");
            return;
        }
        Logger.d(TAG, "Updating user with id " + aUserID + " and status " + aUserStatus);
        solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
        if (lContact != null)
        {
            lContact.setUserStatus(aUserStatus);
            lContact.setServerExchangedStatus(aUserStatus);
            reload();
        }
    }

    /**
     * Shows the contact's name as title and body with Remove friend and Cancel. Remove goes
     * through deleteInvitation, which shows a second dialog before any request is sent.
     */
    private void showUserStatusDialog(final ViewHolder aHolder)
    {
        Logger.d(TAG, "showUserStatusDialog()++");
        if (aHolder == null || aHolder.contactData == null)
        {
            Logger.e(TAG, "aContact is null");
            Logger.d(TAG, "showUserStatusDialog()--");
            return;
        }
        solmeraFacebookContact lContact = aHolder.contactData;
        solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
        lDialog.showDialogWithTitleAndTwoOptions(mContext, lContact.getiDisplayName(), lContact.getiDisplayName(), mContext.getResources().getString(R.string.remove_friend), mContext.getResources().getString(R.string.cancel), true, new OnDialogButtonsWithTwoOptionClickListener(){

            @Override
            public void onYesButtonClick() {
                deleteInvitation(aHolder);
            }

            @Override
            public void onNoButtonClick() {

            }
        });

        Logger.d(TAG, "showUserStatusDialog()--");
    }

    /**
     * Posts the user profile dialog to the main looper; choosing Unfriend sends the unfriend
     * request for the holder's contact, and Cancel does nothing.
     */
    private void deleteInvitation(final ViewHolder aHolder)
    {
        Logger.d(TAG, "deleteInvitation called");
        if (aHolder == null || aHolder.contactData == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
                lDialog.showUserProfileDialog(mContext, aHolder.contactData, R.string.unfriend, R.string.cancel, false, new OnDialogButtonsWithTwoOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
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
     * Builds a custom confirmation dialog from the delete_account_dialog layout for removing a
     * friend. Remove friend sends the unfriend request; Cancel only closes the dialog. The body
     * ends with the display name, or with the user ID when there is no name.
     */
    private void deleteInvitation(final ViewHolder aHolder, String aUserDisplayName, final String aUserID)
    {
        Logger.d(TAG, "deleteInvitation called");
        if (aUserID == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }
        else
        {
            Logger.d(TAG, "aUserID is " + aUserID);
        }
        // Only one such dialog exists at a time: a copy still on screen is dismissed before the
        // field is replaced, so it is not left open without a reference.
        if(iDeleteFriendConfirmationDialog != null && iDeleteFriendConfirmationDialog.isShowing())
        {
            Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
            iDeleteFriendConfirmationDialog.dismiss();
        }

        iDeleteFriendConfirmationDialog = new Dialog(mContext);
        iDeleteFriendConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iDeleteFriendConfirmationDialog.setContentView(R.layout.delete_account_dialog);

        TextView lTitleTextView = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.delete_account_title);
        lTitleTextView.setText(R.string.delete_friend);

        TextView contentText = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.invite_all_friends_body);
        if (aUserDisplayName != null)
        {
            Logger.d(TAG, "UserDisplay name is available");
            contentText.setText(mContext.getResources().getString(R.string.remove_friend_confirmation_text_one) + " " + aUserDisplayName + "?");
        }
        else
            contentText.setText(mContext.getResources().getString(R.string.remove_friend_confirmation_text_one) + " " + aUserID + "?");

        TextView btnNo = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.login_alert_change);
        btnNo.setText(R.string.cancel);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iDeleteFriendConfirmationDialog.cancel();
            }
        });

        TextView btnYes = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.login_alert_yes);
        btnYes.setText(R.string.remove_friend);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iDeleteFriendConfirmationDialog.cancel();
                sendUnfriendRequestToServer(aUserID, aHolder);
            }
        });

        // With a transparent window background, only the layout's own background is visible around
        // the content.
        iDeleteFriendConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iDeleteFriendConfirmationDialog.show();
    }

    /**
     * Accept-or-decline dialog for an incoming request. Decline sends the unfriend request. Accept
     * sends a friend request with status pending, which shows the row spinner. Without a display
     * name, the body keeps the layout's default text.
     */
    private void pendingInvitation(final ViewHolder aHolder, String aUserDisplayName, final String aUserID)
    {
        Logger.d(TAG, "deleteInvitation called");
        if (aUserID == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }
        else
        {
            Logger.d(TAG, "aUserID is " + aUserID);
        }
        if(iPendingConfirmationDialog != null && iPendingConfirmationDialog.isShowing())
        {
            Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
            iPendingConfirmationDialog.dismiss();
        }

        iPendingConfirmationDialog = new Dialog(mContext);
        iPendingConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iPendingConfirmationDialog.setContentView(R.layout.delete_account_dialog);

        TextView lTitleTextView = (TextView) iPendingConfirmationDialog.findViewById(R.id.delete_account_title);
        lTitleTextView.setText(R.string.pending);

        TextView contentText = (TextView) iPendingConfirmationDialog.findViewById(R.id.invite_all_friends_body);
        if (aUserDisplayName != null)
        {
            Logger.d(TAG, "UserDisplay name is available");
            contentText.setText(mContext.getResources().getString(R.string.pending_friend_request_text_one) + " " + aUserDisplayName + " " + mContext.getResources().getString(R.string.pending_friend_request_text_two));
        }

        TextView btnNo = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_change);
        btnNo.setText(R.string.friend_decline);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iPendingConfirmationDialog.cancel();
                sendUnfriendRequestToServer(aUserID, aHolder);
            }
        });

        TextView btnYes = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_yes);
        btnYes.setText(R.string.gallery_friend_request_accept);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iPendingConfirmationDialog.cancel();
                sendFriendRequestToServer(aUserID, aHolder, "pending");
            }
        });

        iPendingConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iPendingConfirmationDialog.show();
    }

    /**
     * Confirms withdrawing a sent invitation. Yes sends the unfriend request for the user; No only
     * closes the dialog. The title is fixed text, not a string resource.
     */
    private void cancelSentRequestConfirm(final ViewHolder aHolder, String aUserDisplayName, final String aUserID)
    {
        Logger.d(TAG, "deleteInvitation called");
        if (aUserID == null)
        {
            Logger.e(TAG, "aUserID is null. Returning");
            return;
        }
        else
        {
            Logger.d(TAG, "aUserID is " + aUserID);
        }
        if(iCancelSentRequestConfirmationDialog != null && iCancelSentRequestConfirmationDialog.isShowing())
        {
            Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
            iCancelSentRequestConfirmationDialog.dismiss();
        }

        iCancelSentRequestConfirmationDialog = new Dialog(mContext);
        iCancelSentRequestConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iCancelSentRequestConfirmationDialog.setContentView(R.layout.delete_account_dialog);

        TextView lTitleTextView = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.delete_account_title);
        lTitleTextView.setText("Cancel friend invite");

        TextView contentText = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.invite_all_friends_body);
        if (aUserDisplayName != null)
        {
            Logger.d(TAG, "UserDisplay name is available");
            contentText.setText(mContext.getResources().getString(R.string.cancel_friend_invitation_body) + " " + aUserDisplayName+ "?");
        }
        else
            contentText.setText(mContext.getResources().getString(R.string.cancel_friend_invitation_body) + " " + aUserID+ "?");

        TextView btnNo = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.login_alert_change);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iCancelSentRequestConfirmationDialog.cancel();
            }
        });

        TextView btnYes = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.login_alert_yes);
        btnYes.setText(R.string.yes);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iCancelSentRequestConfirmationDialog.cancel();
                sendUnfriendRequestToServer(aUserID, aHolder);
            }
        });

        iCancelSentRequestConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iCancelSentRequestConfirmationDialog.show();

    }

    /**
     * Rebuilds both lists from the application's contacts in this order: clear them, reset the
     * suggested flag and category positions, copy, index by user ID, sort by name, then segregate
     * into groups. Sorting must come before segregateUsers so each group is in name order. The
     * method shares its lock with the filter's copy of mOriginalContacts, and the change notice is
     * posted to the main looper.
     */
    public synchronized void reload()
    {
        mOriginalContacts.clear();
        mContacts.clear();
        iIsSuggestedFriendsPresent = false;
        iPendingCategoryPosition = -1;
        iFriendCategoryPosition = -1;

        // Both lists start with the same contacts; segregateUsers then replaces their contents.
        mOriginalContacts.addAll(((PicpalApplication)mContext.getApplicationContext()).getiFacebookContacts());
        mContacts.addAll(((PicpalApplication)mContext.getApplicationContext()).getiFacebookContacts());

        for (solmeraFacebookContact lContact : mOriginalContacts)
        {
            iContactHashMap.put(lContact.getUserID(), lContact);
        }
        SortUsersList();


        segregateUsers();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });


    }

    /**
     * Splits mContacts into groups by status and rebuilds both lists. Contacts with any other
     * status, with status none but no display name, or past the suggested limit are left out.
     * Example: sorted Ann (both), Bob (none), Cy (suggested, shown seen) and Dee (pending) give
     * mContacts = suggested header, Cy, three dummies, both header, Ann, pending header, Dee, none
     * header, Bob (11 entries, 8 rows). mOriginalContacts becomes both header, Ann, pending
     * header, Dee, none header, Bob, with pending position 2 and none position 4.
     */
    private void segregateUsers()
    {
        Logger.d(TAG, "segregateUsers: Segregating friends");
        // With no contacts, both lists stay empty, the category positions stay -1 and no suggested
        // group is built.
        if (mOriginalContacts.isEmpty() || mContacts.isEmpty())
        {
            Logger.w(TAG, "segregateUsers: no contacts. Not segregating");
            return;
        }
        else
            Logger.d(TAG, "segregateUsers: mOriginalContacts not empty. Segregating");

        List<solmeraFacebookContact> lSystemFriedsList = new ArrayList<solmeraFacebookContact>();
        boolean lIsFriendsWithStatusSystemPresent = false;
        for (solmeraFacebookContact mContact : mContacts)
        {
            String lStatus = mContact.getUserStatus();
            if (lStatus != null && lStatus.equals("system"))
            {
                Logger.d(TAG, "segregateUsers: Adding user to system friend");
                lSystemFriedsList.add(mContact);
                lIsFriendsWithStatusSystemPresent = true;
            }
        }
        // Each group gets a header item whose item type is Category and whose user status names
        // the group; getItemViewType and getView rely on these two fields.
        if (lIsFriendsWithStatusSystemPresent)
        {
            Logger.d(TAG, "segregateUsers: Friend with category both present. Adding myFriends category");
            solmeraFacebookContact lCategoryBoth = new solmeraFacebookContact();
            lCategoryBoth.setItemType("Category");
            lCategoryBoth.setUserStatus("system");
            lSystemFriedsList.add(0, lCategoryBoth);
        }

        List<solmeraFacebookContact> lFriedsList = new ArrayList<solmeraFacebookContact>();
        boolean lIsFriendsWithStatusBothPresent = false;
        for (solmeraFacebookContact mContact : mContacts)
        {
            String lStatus = mContact.getUserStatus();
            if (lStatus != null && lStatus.equals("both"))
            {
                Logger.d(TAG, "segregateUsers: Adding user to friends");
                lFriedsList.add(mContact);
                lIsFriendsWithStatusBothPresent = true;
            }
        }
        if (lIsFriendsWithStatusBothPresent)
        {
            Logger.d(TAG, "segregateUsers: Friend with category both present. Adding myFriends category");
            solmeraFacebookContact lCategoryBoth = new solmeraFacebookContact();
            lCategoryBoth.setItemType("Category");
            lCategoryBoth.setUserStatus("both");
            lFriedsList.add(0, lCategoryBoth);
        }
        Logger.d(TAG, "segregateUsers: Destroying temp friends list");

        List<solmeraFacebookContact> lInvitedFriedsList = new ArrayList<solmeraFacebookContact>();
        boolean lIsFriendsWithStatusInvitedPresent = false;
        for (solmeraFacebookContact mContact : mContacts)
        {
            String lStatus = mContact.getUserStatus();
            if (lStatus != null && lStatus.equals("invited"))
            {
                Logger.d(TAG, "segregateUsers: Adding user to invited friends");
                lInvitedFriedsList.add(mContact);
                lIsFriendsWithStatusInvitedPresent = true;
            }
        }
        if (lIsFriendsWithStatusInvitedPresent)
        {
            Logger.d(TAG, "segregateUsers: Friend with category both present. Adding myFriends category");
            solmeraFacebookContact lCategoryInvite = new solmeraFacebookContact();
            lCategoryInvite.setItemType("Category");
            lCategoryInvite.setUserStatus("invited");
            lInvitedFriedsList.add(0, lCategoryInvite);
        }
        Logger.d(TAG, "segregateUsers: Destroying temp invited friends list");

        List<solmeraFacebookContact> lPendingFriedsList = new ArrayList<solmeraFacebookContact>();
        boolean lIsFriendsWithStatusPendingPresent = false;
        for (solmeraFacebookContact mContact : mContacts)
        {
            String lStatus = mContact.getUserStatus();
            if (lStatus != null && lStatus.equals("pending"))
            {
                Logger.d(TAG, "segregateUsers: Adding user to pending friends");
                lPendingFriedsList.add(mContact);
                lIsFriendsWithStatusPendingPresent = true;
            }
        }
        if (lIsFriendsWithStatusPendingPresent)
        {
            Logger.d(TAG, "segregateUsers: Friend with category both present. Adding myFriends category");
            solmeraFacebookContact lCategoryPending = new solmeraFacebookContact();
            lCategoryPending.setItemType("Category");
            lCategoryPending.setUserStatus("pending");
            lPendingFriedsList.add(0, lCategoryPending);
        }
        Logger.d(TAG, "segregateUsers: Destroying temp lPendingFriedsList list");

        List<solmeraFacebookContact> lFacebookFriedsList = new ArrayList<solmeraFacebookContact>();
        boolean lIsFriendsWithStatusNonePresent = false;
        for (solmeraFacebookContact mContact : mContacts)
        {
            String lStatus = mContact.getUserStatus();
            String lDisplayName = mContact.getiDisplayName();
            // Contacts with status none appear only when they have a non-empty display name.
            if (lStatus != null && lStatus.equals("none") && lDisplayName != null && !lDisplayName.isEmpty())
            {
                Logger.d(TAG, "segregateUsers: Adding user to not friends");
                lFacebookFriedsList.add(mContact);
                lIsFriendsWithStatusNonePresent = true;
            }
        }
        if (lIsFriendsWithStatusNonePresent)
        {
            Logger.d(TAG, "segregateUsers: Friend with category both present. Adding myFriends category");
            solmeraFacebookContact lCategoryNone = new solmeraFacebookContact();
            lCategoryNone.setItemType("Category");
            lCategoryNone.setUserStatus("none");
            lFacebookFriedsList.add(0, lCategoryNone);
        }

        List<solmeraFacebookContact> lSuggestedFriedsList = new ArrayList<solmeraFacebookContact>();
        int lSuggestedContactCount = 0;
        for (solmeraFacebookContact mContact : mContacts)
        {
            String lStatus = mContact.getUserStatus();
            String lDisplayName = mContact.getiDisplayName();
            String lShownStatus = mContact.getContactShownStatus();
            Logger.d(TAG, "Suggested lStatus: " + lStatus + " lDisplayName: " + lDisplayName );
            // At most four suggested contacts are taken, and only those whose shown status is set
            // and is not never; a null shown status also excludes a contact.
            if (lStatus != null && lStatus.equals("suggested") && lShownStatus != null && !lShownStatus.equals("never") && lSuggestedContactCount < 4)
            {
                lSuggestedFriedsList.add(mContact);
                iIsSuggestedFriendsPresent = true;
                lSuggestedContactCount ++;
            }
        }
        // Pads the suggested list to four slots with dummies. An empty list stays empty, so no
        // suggested header is added either.
        addExtraDummyData(lSuggestedFriedsList, 4);
        if (iIsSuggestedFriendsPresent)
        {
            Logger.d(TAG, "segregateUsers: Friend with category both present. Adding myFriends category");
            solmeraFacebookContact lSuggestedCategory = new solmeraFacebookContact();
            lSuggestedCategory.setItemType("Category");
            lSuggestedCategory.setUserStatus("suggested");
            lSuggestedFriedsList.add(0, lSuggestedCategory);
        }

        mContacts.clear();
        mOriginalContacts.clear();

        // Display order is suggested, system, both, invited, pending, none. mOriginalContacts gets
        // the same groups without the suggested one, so searches never see the dummies.
        mContacts.addAll(lSuggestedFriedsList);
        mContacts.addAll(lSystemFriedsList);
        mContacts.addAll(lFriedsList);
        mContacts.addAll(lInvitedFriedsList);
        mContacts.addAll(lPendingFriedsList);
        mContacts.addAll(lFacebookFriedsList);

        mOriginalContacts.addAll(lSystemFriedsList);
        mOriginalContacts.addAll(lFriedsList);
        mOriginalContacts.addAll(lInvitedFriedsList);
        // Each position is taken before its group is appended, so it points at that group's header
        // in mOriginalContacts.
        if (!lPendingFriedsList.isEmpty())
        {
            iPendingCategoryPosition = mOriginalContacts.size();
            Logger.d(TAG, "segregateUsers: iPendingCategoryPosition: " + iPendingCategoryPosition);
        }
        mOriginalContacts.addAll(lPendingFriedsList);
        if (!lFacebookFriedsList.isEmpty())
        {
            iFriendCategoryPosition = mOriginalContacts.size();
            Logger.d(TAG, "segregateUsers: iFriendCategoryPosition: " + iFriendCategoryPosition);
        }
        mOriginalContacts.addAll(lFacebookFriedsList);

        Logger.d(TAG, "segregateUsers: Friends list after segregation is " + mOriginalContacts.toString());
        Logger.d(TAG, "segregateUsers: Destroying temp lFacebookFriedsList list");

    }

    /**
     * Searches mOriginalContacts by display name. performFiltering runs on the Filter's worker
     * thread and reads only a copy; publishResults runs on the UI thread and swaps mContacts.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The constraint must be non-null. Matching is a case-insensitive substring test on
            // the display name, so an empty constraint matches everything. Entries without a
            // display name, such as category headers, are skipped.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<solmeraFacebookContact> list;
            // The copy is made under the adapter's lock, the same one reload holds, so it is not
            // taken while reload is rebuilding the list.
            synchronized (MyFriendsListAdapter.this) {
                list = new ArrayList<solmeraFacebookContact>(mOriginalContacts);
            }

            int count = list.size();
            final ArrayList<solmeraFacebookContact> nlist = new ArrayList<solmeraFacebookContact>(count);

            String filterableStringName;
            String filterableStringUserName;

            for (int i = 0; i < count; i++) {
                filterableStringName = list.get(i).getiDisplayName();
                filterableStringUserName = list.get(i).getUserID();

                if (filterableStringName != null && filterableStringName.toLowerCase().contains(filterString)) {
                    solmeraFacebookContact filteredContact = list.get(i);
                    nlist.add(filteredContact);

                }
            }

            results.values = nlist;
            results.count = nlist.size();
            Logger.d(TAG, "Size after filter is "+nlist.size());
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            Logger.d(TAG, "PublishResult is called");
            // Search results never contain the suggested group, so no row offsets apply.
            iIsSuggestedFriendsPresent = false;
            // An empty result clears the row list, so nothing is shown until the next reload or a
            // wider search.
            if (results.count == 0) {
                mContacts.clear();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
            else {

                // mContacts becomes the filter's own result list. It has no headers, so every row
                // is a plain contact, and sorting merges all statuses into one name order. A later
                // reload clears and refills this same list object.
                mContacts = ((ArrayList<solmeraFacebookContact>) results.values);
                if (mContacts.isEmpty()) {
                    Logger.w(TAG, "Filtered contact list is empty");
                    clear();
                } else {
                    Logger.w(TAG, "Filtered contact list is not empty." + mContacts.toString());
                    SortUsersList();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Redraws the profile picture in a visible row once a download has finished. The row view's
     * tag decides the holder type, and the picture is drawn only where the holder's recorded user
     * ID and image ID both match, so a row recycled for another user is left alone. Missing IDs,
     * an empty path or a null view end the call.
     */
    public void updateProfileImage(String aUserID, String aImageID, String aImagePath, View aView)
    {
        if (aImageID == null || aImagePath == null || aImagePath.isEmpty() || aView == null || aUserID == null || aUserID.isEmpty())
        {
            Logger.e(TAG, "Error updating");
            return;
        }
        Logger.d(TAG, "updating image for image ID " + aImageID);
        if (aView.getTag() instanceof myFriendsSuggestedFriendsViewHolder)
        {
            myFriendsSuggestedFriendsViewHolder lViewHolder = (myFriendsSuggestedFriendsViewHolder) aView.getTag();
            int lPositionToConsider = -1;
            if (lViewHolder == null)
            {
                Logger.w(TAG, "lViewHolder is null. Continue");
                return;
            }

            // All four slots are checked, and each slot whose IDs both match is drawn as a 40 by
            // 40 circle.
            for (int i = 0; i < 4 ; i++)
            {
                if (lViewHolder.iUserImageID[i] != null && lViewHolder.iUserImageID[i].equals(aImageID) && lViewHolder.iUserID[i] != null && lViewHolder.iUserID[i].equals(aUserID))
                {
                    lPositionToConsider = i;
                    Logger.d(TAG, "Image ID matches with visible imageID");
                    if (solmeraConfig.getInstance().isPicassoEnabled())
                        solmeraImageUtils.displayPicassoCircularThumbnail(mContext, aImagePath, 40, 40, lViewHolder.userProfileImage[lPositionToConsider]);
                    else
                        solmeraImageUtils.displayGlideCircularThumbnail(mContext, aImagePath, 40, 40, lViewHolder.userProfileImage[lPositionToConsider]);
                }
            }
        }
        else if (aView.getTag() instanceof ViewHolder)
        {
            ViewHolder lViewHolder = (ViewHolder) aView.getTag();
            if (lViewHolder == null)
            {
                Logger.w(TAG, "lViewHolder is null. Continue");
                return;
            }
            if (aImageID.equals(lViewHolder.iUserImageID) && aUserID.equals(lViewHolder.iUserID))
            {
                Logger.d(TAG, "Image ID matches with visible imageID");
                if (solmeraConfig.getInstance().isPicassoEnabled())
                    solmeraImageUtils.displayPicassoCircularThumbnail(mContext, aImagePath, 40, 40, lViewHolder.userProfileImage);
                else
                    solmeraImageUtils.displayGlideCircularThumbnail(mContext, aImagePath, 40, 40, lViewHolder.userProfileImage);
            }
        }

    }

    /**
     * Resets the in-progress flag of every contact with an outstanding download and empties the
     * map, so the next bind of such a contact starts a new request. Nothing here cancels the
     * engine requests already made.
     */
    public void disableDownload()
    {
        Logger.d(TAG, "disableDownload()++");
        if (iInProgressContactsHashMap == null || iInProgressContactsHashMap.isEmpty())
        {
            Logger.e(TAG, "mOriginalContacts is either empty or null");
            Logger.d(TAG, "disableDownload()--");
            return;
        }

        for (solmeraFacebookContact lContact : iInProgressContactsHashMap.values())
        {
            lContact.setDownloadInProgress(false);
        }
        iInProgressContactsHashMap.clear();

        Logger.d(TAG, "disableDownload()--");
    }

    /**
     * Three layouts: 0 for a category header, 1 for a contact row, 2 for the suggested grid.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * A null item type gives a contact row and Category gives a header; otherwise a suggested
     * status gives the grid. The index is used as given, with no suggested-group offset.
     */
    @Override
    public int getItemViewType(int position) {
        solmeraFacebookContact lPicpal = mContacts.get(position);
        String lItemType = lPicpal.getItemType();
        if (lItemType == null)
        {
            Logger.w(TAG, "lItemType is null");
            return 1;
        }
        Logger.d(TAG, "lItemType: " + lItemType);
        if (lItemType.equals("Category"))
        {
            return 0;
        }
        String lStatus = lPicpal.getUserStatus();
        Logger.d(TAG, "lStatus: " + lStatus);
        if (lStatus != null && lStatus.equals("suggested"))
        {
            return 2;
        }
        return 1;
    }

    /**
     * Sets a 1 dp outline in the given color resource on a view whose background is a
     * GradientDrawable; any other background type fails the cast. aColor is a resource ID, not a
     * color value.
     */
    private void changeStokeColor(View aView, int aColor)
    {
        Logger.d(TAG, "changeStokeColor()++");
        if (aView == null)
        {
            Logger.e(TAG, "aView is null. Return");
            return;
        }
        GradientDrawable lDrawable = (GradientDrawable) aView.getBackground();
        if (lDrawable == null)
        {
            Logger.e(TAG, "lDrawable is null");
            return;
        }
        lDrawable.setStroke((int)solmeraGenericUtils.convertDpToPixel(1.0f, mContext), mContext.getResources().getColor(aColor));
        Logger.d(TAG, "changeStokeColor()--");
    }

    /**
     * Swaps which of the status container and the progress spinner is visible. Because it is a
     * toggle, calls come in pairs: one when a request starts and one when its answer arrives. The
     * swap is posted to the main looper and skipped when the holder has since been bound to a
     * different user.
     */
    private void switchStatusAndProgress(final ViewHolder aHolder, final String aUserID)
    {
        Logger.d(TAG, "switchStatusAndProgress()++");
        if (aHolder != null && aUserID != null)
        {
            final String lUserIDToUpdate = aUserID;
            final ViewHolder lHolderToUpdate = aHolder;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // the holder may have been recycled for another user meanwhile
                    if (lHolderToUpdate.iUserID == null || lUserIDToUpdate == null || !lHolderToUpdate.iUserID.equals(lUserIDToUpdate))
                    {
                        Logger.d(TAG, "Either userID are null or not matching. Not changing");
                        return;
                    }
                    if (lHolderToUpdate.iStatusContainer.getVisibility() == View.VISIBLE)
                    {
                        Logger.d(TAG, "status is visible. setting to invisible");
                        lHolderToUpdate.iStatusContainer.setVisibility(View.INVISIBLE);
                        lHolderToUpdate.iUserStatusProgress.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Logger.d(TAG, "status is invisible. setting to visible");
                        lHolderToUpdate.iStatusContainer.setVisibility(View.VISIBLE);
                        lHolderToUpdate.iUserStatusProgress.setVisibility(View.INVISIBLE);
                    }
                }
            });

            Logger.d(TAG, "switchStatusAndProgress()--");
        }
        else
        {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "switchStatusAndProgress()--");
            return;
        }
    }

    /**
     * Sends an unfriend request, used for unfriending, declining and cancelling a sent invite.
     * Offline, only a toast is shown. On success the status becomes none in the database and in
     * the application's contact map, and then, through a posted updateStatus, in this adapter,
     * which reloads.
     */
    private void sendUnfriendRequestToServer(final String aUserID, final ViewHolder aHolder)
    {
        Logger.d(TAG, "sendUnfriendRequestToServer()++");
        if (aUserID == null || aHolder == null)
        {
            Logger.e(TAG, "aUserID is null");
            Logger.d(TAG, "sendUnfriendRequestToServer()--");
            return;
        }

        if (!solmeraNetworkUtils.checkInternetConnection(mContext))
        {
            solmeraNetworkUtils.showNoInternetToast(mContext);
            return;
        }

        final solmeraFacebookContact lContact = aHolder.contactData;
        // Friends' rows have no visible status container, so the spinner toggle is applied only to
        // other statuses. The same test decides the undoing toggle when an error arrives.
        if (lContact == null || lContact.getUserStatus() == null || !(lContact.getUserStatus().equals("both") || lContact.getUserStatus().equals("system")))
            switchStatusAndProgress(aHolder, aUserID);
        // Set before the request so that a rebind while it runs restores the spinner; the response
        // clears it first.
        setSendInfoProgress(aUserID, true);
        final ViewHolder lHolderToUpdate = aHolder;
        Logger.d(TAG, "Sending unfriend request to server for UserID: " + aUserID);
        // The row is disabled so a second tap cannot start another request for it before the
        // answer arrives; every bind in getView enables it again.
        lHolderToUpdate.mainLayout.setEnabled(false);
        iPicpalEngine.sendUnfriendRequest(aUserID, new OnUnFriendRequestListener() {
            @Override
            public void onUnFriendResponse(String aError, String aUserID) {
                // The response's own user ID shadows the argument, so the flag, the toggle and the
                // status update all use the ID the engine returns.
                setSendInfoProgress(aUserID, false);
                lHolderToUpdate.mainLayout.setEnabled(true);
                Logger.d(TAG, "aUserID: " + aUserID + " aError: " + aError);
                if (aError != null )
                {
                    if (lContact == null || lContact.getUserStatus() == null || !(lContact.getUserStatus().equals("both") || lContact.getUserStatus().equals("system")))
                        switchStatusAndProgress(lHolderToUpdate, aUserID);
                    showErrorProcessingToast(aError);
                }
                else
                {
                    if (aUserID == null)
                    {
                        Logger.e(TAG, "aUserID is null");
                        return;
                    }

                    Logger.d(TAG, "updating database");
                    solmeraFacebookContact.updateUserStatus(aUserID, "none");
                    solmeraFacebookContact.setServerExchangedStatus(aUserID, "none");

                    if (aUserID != null)
                    {
                        Logger.d(TAG, "Updating in application level about user status");
                        solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication)mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
                        if (lApplicationLevelUser != null)
                        {
                            Logger.d(TAG, "lApplicationUserLevel is not null. updating status");
                            lApplicationLevelUser.setUserStatus("none");
                            lApplicationLevelUser.setServerExchangedStatus("none");
                        }

                    }
                    Logger.d(TAG, "Updating adapter");
                    String lUserIDToUpdate = aUserID;
                    // updateStatus reloads the list and posts a change notice, so it is scheduled
                    // on the main looper.
                    solmeraGenericUtils.scheduleOn(new Handler(Looper.getMainLooper()),new OnScheduleCallback()
                    {
                        String iResultUserID =lUserIDToUpdate;
                        String iResultUserStatus = "none";

                        public void scheduleCallback()
                        {
                            updateStatus(iResultUserID, iResultUserStatus);
                        }
                    });

                }
            }
        });

        Logger.d(TAG, "sendUnfriendRequestToServer()--");
    }

    /**
     * Sends a friend request for aUserID, with aUserStatus saying why. pending, used for invites
     * and for accepting, requires a row holder and shows the spinner while the request runs.
     * suggested adds a suggestion broadcast on success. A successful answer schedules updateStatus
     * on the main looper with the saved user's ID and status.
     */
    private void sendFriendRequestToServer(final String aUserID, final ViewHolder aHolder, final String aUserStatus)
    {
        Logger.d(TAG, "sendFriendRequestToServer()++");
        if (aUserID == null || aUserStatus == null || aUserStatus.isEmpty())
        {
            Logger.e(TAG, "aUserID is null");
            Logger.d(TAG, "sendFriendRequestToServer()--");
            return;
        }
        Logger.d(TAG, "aUserStatus: " + aUserStatus);

        if (!solmeraNetworkUtils.checkInternetConnection(mContext))
        {
            solmeraNetworkUtils.showNoInternetToast(mContext);
            return;
        }

        // Without a holder there is no row to toggle, so a pending request is not sent at all.
        if (aUserStatus.equals("pending") && aHolder == null)
        {
            Logger.e(TAG, "aStatus is pending and aholder is null. Return");
            return;
        }

        if (aUserStatus.equals("pending"))
            switchStatusAndProgress(aHolder, aUserID);

        // Set before the request so a rebind restores the spinner; the response clears it and
        // re-enables the row.
        setSendInfoProgress(aUserID, true);
        final ViewHolder lHolderToUpdate = aHolder;
        Logger.d(TAG, "Sending unfriend request to server for UserID: " + aUserID);
        if (lHolderToUpdate != null)
            lHolderToUpdate.mainLayout.setEnabled(false);
        iPicpalEngine.sendFriendRequest(aUserID, null,new OnFriendRequestListener() {
            @Override
            public void onFriendResponse(String aError, final String aUserID, solmeraFacebookContact aSavedFriendDetails) {
                if (aUserStatus.equals("pending"))
                    switchStatusAndProgress(lHolderToUpdate, aUserID);
                setSendInfoProgress(aUserID, false);
                if (lHolderToUpdate != null)
                    lHolderToUpdate.mainLayout.setEnabled(true);
                // An answer with no error but no saved details goes to the else branch with a null
                // error, which shows no toast.
                if (aError == null && aSavedFriendDetails != null)
                {
                    String lUserIDToUpdate = aSavedFriendDetails.getUserID();
                    solmeraGenericUtils.scheduleOn(new Handler(Looper.getMainLooper()),new OnScheduleCallback()
                    {
                        String iResultUserID =lUserIDToUpdate;
                        String iResultUserStatus = aSavedFriendDetails.getUserStatus();

                        public void scheduleCallback()
                        {
                            updateStatus(iResultUserID, iResultUserStatus);
                        }
                    });

                    if (aUserStatus.equals("suggested"))
                    {
                        Logger.e(TAG, "aStatus is suggested. Broadcasting update");
                        solmeraBroadcastUtils.broadcastUpdateSuggestion(mContext, true);
                    }


                }
                else
                    showErrorProcessingToast(aError);
            }
        });

        Logger.d(TAG, "sendUnfriendRequestToServer()--");
    }

    /**
     * Flags the contact found by ID in iContactHashMap as having a request under way; getView
     * reads the flag to restore the spinner when the row is bound again. A null ID or one not in
     * the map is ignored.
     */
    public void setSendInfoProgress(String aUserID, boolean aIsInProgress)
    {
        Logger.d(TAG, "setSendInfoProgress()++");
        if (aUserID == null)
        {
            Logger.d(TAG, "setSendInfoProgress()--");
            return;
        }
        Logger.d(TAG, "aUserID: " + aUserID + " aIsInProgress: " + aIsInProgress);

        solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
        if (lContact == null)
        {
            Logger.d(TAG, "setSendInfoProgress()--");
            return;
        }

        lContact.setSendingInfoInProgress(aIsInProgress);
    }

    /**
     * Only two error types produce a toast: TIMEOUT and UNKNOWN_HOST, each with its own message.
     * Any other type, a null type or a null error string shows nothing. The toast is posted to the
     * main looper.
     */
    private void showErrorProcessingToast(String aErrorString)
    {
        if (aErrorString == null)
        {
            return;
        }
        String lErrorType = solmeraHTTPUtils.getErrorType(aErrorString);
        int lErrorResource = -1;
        if (lErrorType != null)
        {
            if (lErrorType.equals("TIMEOUT"))
            {
                lErrorResource = R.string.error_timeout;
            }
            else if (lErrorType.equals("UNKNOWN_HOST"))
            {
                lErrorResource = R.string.no_network;
            }
            if (lErrorResource != -1)
            {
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

    /**
     * Returns the header index of the pending or none group, or -1 for any other status, for null,
     * or when that group is empty. The value indexes mOriginalContacts, which has no suggested
     * group; when that group is shown, the header's list row is the value plus two. Example:
     * pending at 2 is row 4, which getView maps to mContacts index 7.
     */
    public int getItemNumberToHighlightCategory(String aCategoryStatusToHighlight)
    {
        int lPosition = -1;
        Logger.d(TAG, "highlightCategory()++");
        if (aCategoryStatusToHighlight == null)
        {
            Logger.e(TAG, "getItemNumberToHighlightCategory: aCategoryStatusToHighlight is null. Not highlighting");
            Logger.d(TAG, "highlightCategory()--");
            return lPosition;
        }

        Logger.d(TAG, "aCategoryStatusToHighlight: " +aCategoryStatusToHighlight);
        if (aCategoryStatusToHighlight.equals("pending"))
        {
            lPosition = iPendingCategoryPosition;
            return lPosition;
        }
        else if (aCategoryStatusToHighlight.equals("none"))
        {
            lPosition = iFriendCategoryPosition;
            return lPosition;
        }
        Logger.d(TAG, "highlightCategory()--");
        return lPosition;
    }

    /**
     * Puts a contact's picture into any image view by the same rules as getView: the default
     * picture when there is no image ID, the stored file drawn as a 40 by 40 circle, or the
     * default picture plus a one-time download when the file is missing.
     */
    private void assignProfileImage(ImageView aProfileImageView, solmeraFacebookContact aContact)
    {
        Logger.d(TAG, "assignProfileImage()++");
        if (aProfileImageView == null || aContact == null)
        {
            Logger.e(TAG, "either profileimageview or contact is null. return");
            Logger.d(TAG, "assignProfileImage()--");
            return;
        }
        if (aContact.getUserImageID() == null || aContact.getUserImageID().isEmpty() || aContact.getUserImageID().equals("null")) {
            Logger.w(TAG, "imageID is null for display name " + aContact.getiDisplayName());
            aProfileImageView.setImageResource(R.drawable.default_profile_pic);
        }
        else if (iPicpalEngine != null)
        {
            solmeraFacebookContact lContactData = aContact;
            Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
            String iFilepath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
            if (iFilepath == null)
            {
                Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());
                aProfileImageView.setImageResource(R.drawable.default_profile_pic);
                if (aContact.isDownloadInProgress() == false)
                {
                    Logger.d(TAG, "isDownloadInProgress: " + aContact.isDownloadInProgress());
                    aContact.setDownloadInProgress(true);
                    iInProgressContactsHashMap.put(aContact.getUserID(), aContact);
                    downloadImage(lContactData.getUserImageID(), lContactData.getUserID());
                }
            }
            else
            {
                Logger.d(TAG, "ImageFile exists for username " + aContact.getiDisplayName());
                String lUserImageID = lContactData.getUserImageID();
                if (lUserImageID != null && lUserImageID.equals(aContact.getUserImageID()))
                {
                    Logger.d(TAG, "circular image for username " + aContact.getiDisplayName());
                    if (solmeraConfig.getInstance().isPicassoEnabled())
                        solmeraImageUtils.displayPicassoCircularThumbnail(mContext, iFilepath, 40, 40, aProfileImageView);
                    else
                        solmeraImageUtils.displayGlideCircularThumbnail(mContext, iFilepath, 40, 40, aProfileImageView);
                }
                else
                {
                    Logger.d(TAG, "defualt for username " + aContact.getiDisplayName());
                    aProfileImageView.setImageResource(R.drawable.default_profile_pic);
                }
            }
        }
        Logger.d(TAG, "assignProfileImage()--");
    }

    /**
     * Appends dummy contacts until the list size is a multiple of aMaxSize. When the size already
     * is a multiple, the literal 4 is subtracted, which equals aMaxSize as called here and gives
     * zero dummies. Examples: 1 entry gets 3 dummies, 3 entries get 1, and 0 or 4 entries get
     * none.
     */
    private void addExtraDummyData(List<solmeraFacebookContact> aContact, int aMaxSize)
    {
        Logger.d(TAG, "addExtraDummyData()++");
        if (aContact == null)
        {
            Logger.d(TAG, "addExtraDummyData()--");
            return;
        }
        int lContactSize = aContact.size();
        Logger.d(TAG, "addExtraDummyData: lContactSize: " + lContactSize );
        int lListSizeToFill = aMaxSize - ((lContactSize % aMaxSize == 0) ? 4 : (lContactSize % aMaxSize));
        Logger.d(TAG, "addExtraDummyData: lListSizeToFill: " + lListSizeToFill);
        for (int i = 0; i < lListSizeToFill ; i++)
        {
            solmeraFacebookContact lDummyContact = new solmeraFacebookContact();
            lDummyContact.setUserID(FRIEND_DUMMY);
            aContact.add(lDummyContact);
        }
        Logger.d(TAG, "addExtraDummyData()--");
    }

    /**
     * Fills one grid slot from a contact. A dummy or ID-less contact makes the slot GONE with no
     * click listener. A real one makes it visible and clickable through this adapter, and tags it
     * with the holder so onClick can find the contact. The selector follows mSelectedUsersList,
     * the picture follows getView's rules, and the shown status is set to seen and saved on every
     * bind.
     */
    private void assignSuggestedContactInfo(solmeraFacebookContact aContact, myFriendsSuggestedFriendsViewHolder aHolder, int aPositionX, int aPositionY)
    {
        Logger.d(TAG, "assignContactInfo()++");
        if (aContact == null || aHolder == null)
        {
            Logger.e(TAG, "Either aContact or holder is null. Return");
            // With a null contact but a holder, the slot is made invisible, keeping its space,
            // rather than GONE.
            if (aHolder != null && aHolder.iUserInfoContainer[aPositionY] != null)
            {
                aHolder.iUserInfoContainer[aPositionY].setVisibility(View.INVISIBLE);
                aHolder.iUserInfoContainer[aPositionY].setOnClickListener(null);
            }

            Logger.d(TAG, "assignContactInfo()--");
            return;
        }
        String lUserID = aContact.getUserID();
        Logger.d(TAG, "lUserID: " + lUserID);
        if (lUserID == null || lUserID.isEmpty() || lUserID.equals(FRIEND_DUMMY))
        {
            aHolder.iUserInfoContainer[aPositionY].setVisibility(View.GONE);
            aHolder.iUserInfoContainer[aPositionY].setOnClickListener(null);
            return;
        }
        aHolder.iUserInfoContainer[aPositionY].setVisibility(View.VISIBLE);
        aHolder.iUserInfoContainer[aPositionY].setOnClickListener(this);
        aHolder.iUserInfoContainer[aPositionY].setTag(aHolder);
        // The profile image's tag is the slot index, not the holder, so updateProfileImage must be
        // given the grid row view itself for a match.
        aHolder.userProfileImage[aPositionY].setTag(aPositionY);

        aHolder.userName[aPositionY].setText(aContact.getiDisplayName());
        aHolder.iUserID[aPositionY] = lUserID;
        aHolder.iUserImageID[aPositionY] = aContact.getUserImageID();

        aHolder.userProfileImage[aPositionY].setTag(aPositionY);
        aHolder.userProfileImage[aPositionY].setBackgroundResource(android.R.color.transparent);

        Logger.d(TAG, "Contact imageID to download is " + aContact.getUserImageID() + " and display name is " + aContact.getiDisplayName());
        if (mSelectedUsersList.contains(lUserID))
        {
            changeSuggestedSelectorVisibilty(aHolder, aPositionY, true);

        }
        else
        {
            changeSuggestedSelectorVisibilty(aHolder, aPositionY, false);
        }
        if (aContact.getUserImageID() == null || aContact.getUserImageID().isEmpty() || aContact.getUserImageID().equals("null")) {
            Logger.w(TAG, "imageID is null for display name " + aContact.getiDisplayName());
            aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
        }
        else if (iPicpalEngine != null)
        {
            solmeraFacebookContact lContactData = aContact;
            Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
            String iFilepath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
            if (iFilepath == null)
            {
                Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());
                aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
                if (lContactData.isDownloadInProgress() == false)
                {
                    Logger.d(TAG, "isDownloadInProgress: " + lContactData.isDownloadInProgress());
                    lContactData.setDownloadInProgress(true);
                    iInProgressContactsHashMap.put(lContactData.getUserID(), lContactData);
                    downloadImage(aHolder.iUserImageID[aPositionY], aHolder.iUserID[aPositionY]);
                }
            }
            else
            {
                Logger.d(TAG, "ImageFile exists for username " + lContactData.getiDisplayName());
                String lUserImageID = aHolder.iUserImageID[aPositionY];
                if (lUserImageID != null && lUserImageID.equals(lContactData.getUserImageID()))
                {
                    Logger.d(TAG, "circular image for username " + lContactData.getiDisplayName());
                    if (solmeraConfig.getInstance().isPicassoEnabled())
                        solmeraImageUtils.displayPicassoCircularThumbnail(mContext, iFilepath, 40, 40, aHolder.userProfileImage[aPositionY]);
                    else
                        solmeraImageUtils.displayGlideCircularThumbnail(mContext, iFilepath, 40, 40, aHolder.userProfileImage[aPositionY]);
                }
                else
                {
                    Logger.d(TAG, "defualt for username " + aContact.getiDisplayName());
                    aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
                }
            }
        }
        // Saving marks the suggestion as shown. segregateUsers still includes seen contacts; only
        // never excludes them.
        aContact.setSuggestedContactShownStatus("seen");
        aContact.save();
        Logger.d(TAG, "assignContactInfo()--");
    }

    /**
     * Slots 0 to 3 choose the container; -1, a null holder or any other number does nothing.
     * Hidden selectors use INVISIBLE, so the slot keeps its layout.
     */
    private void changeSuggestedSelectorVisibilty(myFriendsSuggestedFriendsViewHolder aHolder, int aPosition, boolean aShouldShow) {
        Logger.d(TAG, "changeSelectorVisibilty()++");
        if (aPosition == -1 || aHolder == null)
            return;
        int lVisibility = -1;
        if (aShouldShow)
        {
            lVisibility = View.VISIBLE;
        }
        else
        {
            lVisibility = View.INVISIBLE;
        }
        switch (aPosition) {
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
     * Three-option dialog for a tapped suggested slot. Yes sends a friend request and on success
     * broadcasts a suggestion update, without changing this adapter's lists. No stores never as
     * the shown status and tells the engine. On success it deletes the contact locally, refreshes
     * the application's contacts, reloads this adapter on the main looper, and broadcasts refresh
     * and suggestion updates. Not now does nothing, and offline both Yes and No only show a toast.
     */
    private void showSuggestedFriendDialog(final solmeraFacebookContact aContact)
    {
        Logger.d(TAG, "showSuggestedFriendDialog()++");
        if (aContact == null)
        {
            Logger.d(TAG, "showSuggestedFriendDialog()--");
            return;
        }

        Logger.d(TAG, "Showing dialog for user: " + aContact.getiDisplayName());
        solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
        lDialog.showDialogWithoutTitleAndThreeOptions(mContext, mContext.getResources().getString(R.string.suggested_friend_invitation_dialog_body_one) + " " + aContact.getiDisplayName() + " " + mContext.getResources().getString(R.string.suggested_friend_invitation_dialog_body_two),
                mContext.getResources().getString(R.string.yes),
                mContext.getResources().getString(R.string.no),
                mContext.getResources().getString(R.string.not_now),
                new OnDialogButtonsWithThreeOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        if(!solmeraNetworkUtils.checkInternetConnection(mContext))
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    solmeraNetworkUtils.showNoInternetToast(mContext);
                                }
                            });
                        }
                        else
                        {
                            iPicpalEngine.sendFriendRequest(aContact.getUserID(), null, new OnFriendRequestListener() {
                                @Override
                                public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails) {
                                    if (aError == null)
                                    {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                        solmeraBroadcastUtils.broadcastUpdateSuggestion(mContext, true);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNoButtonClick() {
                        if(!solmeraNetworkUtils.checkInternetConnection(mContext))
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    solmeraNetworkUtils.showNoInternetToast(mContext);
                                }
                            });
                        }
                        else
                        {
                            aContact.setSuggestedContactShownStatus("never");
                            ArrayList<solmeraFacebookContact> lContactList = new ArrayList<solmeraFacebookContact>();
                            lContactList.add(aContact);
                            iPicpalEngine.setSuggestedFriendsStatus(lContactList, false, new OnSuggestedFriendsListener() {
                                @Override
                                public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                                    if (aError == null)
                                    {
                                        solmeraFacebookContact.removeContact(aContact.getUserID());
                                        ((PicpalApplication)mContext.getApplicationContext()).refreshFacebookContact();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // reload already posts its own change notice, so the
                                                // list is notified twice.
                                                reload();
                                                notifyDataSetChanged();

                                            }
                                        });
                                        solmeraBroadcastUtils.broadcastRefreshContacts(mContext, null, null);
                                        solmeraBroadcastUtils.broadcastUpdateSuggestion(mContext, true);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNotNowButtonClick() {

                    }
                });

        Logger.d(TAG, "showSuggestedFriendDialog()--");
    }

    /**
     * Views of a header row, reused whenever a recycled view's tag is a CategoryViewHolder.
     */
    public class CategoryViewHolder
    {
        TextView iCategoryName;
        TextView iCategorySubtitle;
        RelativeLayout iCategoryContainer;
    }
}
