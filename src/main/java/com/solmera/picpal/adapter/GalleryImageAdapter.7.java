package com.solmera.picpal.adapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {

    /**
     * Fourteen days in seconds, 14 * 24 * 3600 = 1209600. It is compared with a difference
     * computed from seconds, not milliseconds.
     */
    private static long LAST_TIME_SHOWN_PERIOD      = 1209600L;  //14 days in second
    private static String TAG                        = "GalleryImageAdapter";

    private List<solmeraPicpal> mImageList;
    private Context mContext;
    private ArrayList<solmeraFacebookContact> iPendingContacts;
    private ArrayList<solmeraFacebookContact> iSuggestedFriendsContacts;
    private int iPendingFriendsCount = 0;
    private int iNoneFriendsCount = 0;
    private SharedPreferences iConfigPreference;

    ArrayList<Bitmap> iBitmapsToBeRecycled;

    private void updateVisibilityOnStatus(ViewHolder aViewHolder, String aStatus, solmeraPicpal aPicpal){
        if(aPicpal != null && aViewHolder != null && aStatus != null && !aStatus.isEmpty()){
            aViewHolder.iCollageOptionLayout.setVisibility(View.VISIBLE);
            if(aStatus.equals("Done") || aStatus.equals("ConvoDone")){
                Logger.d(TAG, "mediaItem staus is done. Setting status view to invisible");
                aViewHolder.collageStatus.setVisibility(View.INVISIBLE);
                // The share layout is changed only for the user's own items.
                if(aPicpal.isiIsMine()){
                    alterVisibilityOfShareLayout(aViewHolder, true, false, true);
                }
            }else if(aStatus.equals("Error")){

            }else if(aStatus.equals("Pending")){
                aViewHolder.collageStatus.setVisibility(View.INVISIBLE);

                // For pending items the status view is hidden, and eligibility is checked by ID
                // and received date.
                checkForEligibility(aPicpal.getmID(), aPicpal.getmDateReceived());
            }else{
                Logger.d(TAG, "mediaItem staus is not done. Setting status view to visible");
                aViewHolder.collageStatus.setVisibility(View.INVISIBLE);
            }
        }
        else{
            // A null item, a null holder, or a null or empty status changes no views and only
            // logs.
            Logger.e(TAG, "Error in updateVisibilityOnStatus");
        }
    }

    private void recycleBitmaps(){
        // Locking on the list keeps bitmaps from being added while it is walked and cleared.
        synchronized(iBitmapsToBeRecycled){
            //recycle all collected bitmaps
            if(iBitmapsToBeRecycled.isEmpty()){
                Logger.e(TAG, "iBitmapToRecybled is empty");
            }else{
                for(Bitmap lBitmap : iBitmapsToBeRecycled){
                    try{
                        // Bitmaps already recycled are skipped. The list is cleared afterwards so
                        // no bitmap is recycled twice.
                        if(!lBitmap.isRecycled())
                            lBitmap.recycle();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                iBitmapsToBeRecycled.clear();
            }
        }
    }

    // Our invite Friends/Suggested Friends implementation
    /*
     * Reset all pending/None friends count to zero
     */
    public void resetFriendsNumberCount(){
        Logger.d(TAG, "resetFriendsNumberCount()++");
        iPendingFriendsCount = 0;
        iNoneFriendsCount = 0;
        Logger.d(TAG, "resetFriendsNumberCount()--");
    }

    /*
     * Get all facebook contacts, sort them by name and segregate
     *  them into the pending/None friends list
     */
    public void getAllPendingAndNoneFriendsList(){
        Logger.d(TAG, "getAllPendingAndNoneFriensList()++");
        // The contacts are copied into a new list, so the sort below reorders only this copy and
        // not the collection it came from.
        ArrayList<solmeraFacebookContact> lContacts = new ArrayList<>();
        lContacts.addAll(solmeraFacebookContact.getFacebookContacts());

        // With no contacts, iPendingContacts and both counts keep their earlier values.
        if(lContacts.isEmpty()){
            Logger.e(TAG, "lContact is empty. Return");
            Logger.d(TAG, "getAllPendingAndNoneFriensList()--");
            return;
        }

        //Sort users by name
        SortUsersList(lContacts);

        //segregate users accordingly
        segregateUsers(lContacts);

        Logger.d(TAG, "getAllPendingAndNoneFriensList()++");
    }

    /*
     *   @Method Name: SortUsersList
     *   Sort the lContacts array passed as a parameter
     *   @param aContactsList: ArrayList of contacts that is passed to be sorted by name
     *   @return: void
     */
    private void SortUsersList(ArrayList<solmeraFacebookContact> aContactsList){
        Logger.d(TAG, "SortUsersList()++");
        if(aContactsList.isEmpty()){
            Logger.d(TAG, "aContactList is empty. Return");
            Logger.d(TAG, "SortUsersList()--");
            return;
        }
        // Every display name must be non-null here, or compareToIgnoreCase throws while sorting.
        Collections.sort(aContactsList, new Comparator<solmeraFacebookContact>() {
            @Override
            public int compare(solmeraFacebookContact o1, solmeraFacebookContact o2) {
                String contact1 = o1.getiDisplayName();
                String contact2 = o2.getiDisplayName();

                return contact1.compareToIgnoreCase(contact2);
            }
        });
        Logger.d(TAG, "SortUsersList()--");
    }

    /*
     *   @Method Name: segregateUsers
     *   @param: aContactList - An array containing all friends of current logged in user
     *
     *   Segregate all the users in this order: pending friends, then facebook friends
     */
    private void segregateUsers(ArrayList<solmeraFacebookContact> aContactsList){
        Logger.d(TAG, "segregateUsers()++");
        if(aContactsList.isEmpty()){
            Logger.d(TAG, "aContactList is empty. Return");
            Logger.d(TAG, "segregateUsers()--");
            return;
        }

        //Reset all pending and none friends number
        resetFriendsNumberCount();

        //Setup temporary list for pending friends
        List<solmeraFacebookContact> lPendingFriedsList  = new ArrayList<solmeraFacebookContact>();

        for (solmeraFacebookContact contact : aContactsList) {
            if(contact.getUserID() == null || contact.getUserID().isEmpty())
                continue;

            //Setup basic parameters
            String lStatus = contact.getUserStatus();
            String lDisplayName = contact.getiDisplayName();
            long lLastTimeShown = contact.getLastTimeShown();
            Logger.d(TAG, "lLastTimeShown: " + lLastTimeShown + " from database: " + solmeraFacebookContact.getLastTimeShown(contact.getUserID()));

            // The last-shown time is stored in milliseconds from System.currentTimeMillis(), so
            // dividing by 1000 puts it in the same unit as LAST_TIME_SHOWN_PERIOD. A value of 0
            // means never shown, and the check below lets such contacts through whatever the
            // difference is.
            long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
            Logger.d(TAG, "lUserID: " + contact.getUserID() + "lUserStatus: " + lStatus + " lDisplayName: " + lDisplayName + " last time shown " + lTimeDifference);

            //Segregate here
            if(lStatus != null && lStatus.equals("pending") && lDisplayName != null && !lDisplayName.isEmpty()){
                // A pending contact is held back only if it was marked shown, has a real
                // timestamp, and that timestamp is within the last 14 days. Failing any one of
                // these puts it back in the list.
                if(contact.isContactShown() && (lLastTimeShown != 0) && (lTimeDifference <= LAST_TIME_SHOWN_PERIOD)){
                    continue;
                }else{
                    Logger.d(TAG, "Adding user with display name " + lDisplayName + " to pending list");
                    boolean lShouldAddContact = true;
                    // The same user ID can occur more than once in the source list. Only the first
                    // copy is kept, so the count matches the list size.
                    for(solmeraFacebookContact lContact : lPendingFriedsList){
                        if(lContact.getUserID().equals(contact.getUserID())){
                            Logger.d(TAG, "contact is already in the list. Not adding again.");
                            lShouldAddContact = false;
                            break;
                        }
                    }

                    if(lShouldAddContact){
                        lPendingFriedsList.add(contact);
                        ++iPendingFriendsCount;

                    }
                }
            }
        }
        Logger.d(TAG, "Destroying temp lPendingFriedsList list");

        //Setup temp lists for facebook friends
        List<solmeraFacebookContact> lFacebookFriedsList = new ArrayList<solmeraFacebookContact>();

        for (solmeraFacebookContact contact : aContactsList) {
            if(contact.getUserID() == null || contact.getUserID().isEmpty())
                continue;

            //Setup basic parameters
            String lStatus = contact.getUserStatus();
            String lDisplayName = contact.getiDisplayName();
            long lLastTimeShown = contact.getLastTimeShown();
            Logger.d(TAG, "lLastTimeShown: " + lLastTimeShown + " from database: " + solmeraFacebookContact.getLastTimeShown(contact.getUserID()));

            //Check the time difference from last time shown in seconds
            long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
            Logger.d(TAG, "lUserID: " + contact.getUserID() + "lUserStatus: " + lStatus + " lDisplayName: " + lDisplayName + " last time shown " + lTimeDifference);

            //Segregate here
            if(lStatus != null && lStatus.equals("none") && lDisplayName != null && !lDisplayName.isEmpty()){
                // Unlike the pending pass, this pass ignores isContactShown and goes by the
                // timestamp alone.
                if((lLastTimeShown != 0) && (lTimeDifference <= LAST_TIME_SHOWN_PERIOD)){
                    continue;
                }else{
                    Logger.d(TAG, "Adding user with display name " + lDisplayName + " to FB friends list");
                    boolean lShouldAddContact = true;
                    for(solmeraFacebookContact lContact : lFacebookFriedsList){
                        if(lContact.getUserID().equals(contact.getUserID())){
                            Logger.d(TAG, "contact is already in the list. Not adding again.");
                            lShouldAddContact = false;
                            break;
                        }
                    }

                    if(lShouldAddContact){
                        lFacebookFriedsList.add(contact);
                        ++iNoneFriendsCount;
                    }
                }
            }
        }
        // Pending contacts go first and "none" contacts after, each group in name order.
        // showNextContactInAdapter always takes index 0, so this order decides who is shown next.
        iPendingContacts.clear();
        iPendingContacts.addAll(lPendingFriedsList);
        iPendingContacts.addAll(lFacebookFriedsList);

        Logger.d(TAG, "segregateUsers()--");
    }

    public void showStartPicpalCard(){
        // The list is changed and notifyDataSetChanged() is called inside, so the work is posted
        // to the main thread whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "showStartPicpalCard()++");
                // The flag is true after an insert and false after a removal. Show acts only when
                // it is false and hide only when it is true, so a second call in a row does
                // nothing.
                if(!iConfigPreference.getBoolean("shouldShowStartPicpalCard", true)){
                    insertTheStartPicpalCard();
                    Logger.d(TAG, "showStartPicpalCard()--");
                }
            }
        });
    }

    public void hideStartPicpalCard(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "hideStartPicpalCard()++");
                if(iConfigPreference.getBoolean("shouldShowStartPicpalCard", true)){
                    removeTheStartPicpalCard();
                    Logger.d(TAG, "hideStartPicpalCard()--");
                }
            }
        });
    }

    /**
     * Only one slot is checked: index 1 when a dummy item holds index 0, otherwise index 0.
     * Returns -1 if the card is not in that slot.
     */
    public int getStartPicpalCardPosition(){
        Logger.d(TAG, "getStartPicpalCardPosition()++");
        int lIndex = -1;

        if(doesDummyPicpalExists()){
            if(mImageList != null && mImageList.size() > 1){
                solmeraPicpal lPicpal = mImageList.get(1);
                if(lPicpal.getmID().equals("StartPicpalCard")){
                    lIndex = 1;
                }
            }
        }else{
            if(mImageList != null && mImageList.size() > 0){
                solmeraPicpal lPicpal = mImageList.get(0);
                if(lPicpal.getmID().equals("StartPicpalCard")){
                    lIndex = 0;
                }
            }
        }

        Logger.d(TAG, "getStartPicpalCardPosition()--");
        return lIndex;
    }

    //Add the start PAL card to the carousel
    public void insertTheStartPicpalCard(){
        Logger.d(TAG, "insertTheStartPicpalCard()++");
        // This guard stops a second card from being added while one is already in its slot.
        if(getStartPicpalCardPosition() == -1){
            solmeraPicpal lStartPicpalCard = new solmeraPicpal();
            lStartPicpalCard.setmID("StartPicpalCard");
            lStartPicpalCard.setImageWidth(640);
            lStartPicpalCard.setImageHeight(480);

            //set card where it has to be inserted
            int lIndex = 0;

            //If there's a dummy item at position 0 insert start card at 1
            if(doesDummyPicpalExists()){
                lIndex = 1;
            }

            if(mImageList == null){
                mImageList = new ArrayList<solmeraPicpal>();
            }

            //Do an insertion
            //This is to handle the case where there is no items in the gallery right now.
            if(lIndex > mImageList.size() - 1)
                mImageList.add(lStartPicpalCard);
            else
                mImageList.add(lIndex, lStartPicpalCard);

            // commit() writes the flag before the adapter refreshes, so the show and hide checks
            // see the new state.
            iConfigPreference.edit().putBoolean("shouldShowStartPicpalCard", true).commit();
            notifyDataSetChanged();
            Logger.d(TAG, "insertTheStartPicpalCard()--");
        }
    }

    public void removeTheStartPicpalCard(){
        Logger.d(TAG, "removeTheStartPicpalCard()++");
        int lIndex = getStartPicpalCardPosition();
        if(lIndex != -1){
            // The int overload is used, so this removes by position, not by object.
            mImageList.remove(lIndex);
            iConfigPreference.edit().putBoolean("shouldShowStartPicpalCard", false).commit();
            notifyDataSetChanged();
            Logger.d(TAG, "removeTheStartPicpalCard()--");
        }
    }

    public void showNextContactInAdapter(ContactViewHolder aHolder){
        Logger.d(TAG, "showNextContactInAdapter()++");
        if(aHolder == null || iPendingContacts == null){
            Logger.e(TAG, "Either aHolder or iPendingContacts is null. Return");
            return;
        }

        if(iPendingContacts != null && !iPendingContacts.isEmpty()){
            // The head of the list is the contact on screen now. It is marked shown in storage, on
            // this object and in the application map below, so the next segregation holds it back
            // for 14 days.
            solmeraFacebookContact lContactToMarkAsShown = iPendingContacts.get(0);

            //a. mark it as being shown
            solmeraFacebookContact.setIsContactShown(lContactToMarkAsShown.getUserID(), true);

            //b. set the last time shown
            long lLastTimeShown = System.currentTimeMillis();
            lContactToMarkAsShown.setLastTimeShown(lLastTimeShown);
            solmeraFacebookContact.setLastTimeShown(lContactToMarkAsShown.getUserID(), lLastTimeShown);

            //c. remove it from the array
            iPendingContacts.remove(0);

            //Also mark the contact as shown in the application level contact map,
            //which holds its own set of facebook contacts
            Logger.d(TAG, "Marking user as shown in application level");
            ConcurrentHashMap<String, solmeraFacebookContact> lFBContacts = ((PicpalApplication)mContext.getApplicationContext()).getFacebookContacts();
            solmeraFacebookContact lContactToMark = lFBContacts.get(lContactToMarkAsShown.getUserID());
            if(lContactToMark != null){
                Logger.d(TAG, "setting lContactToMark as shown in Hashmap");
                lContactToMark.setIsContactShown(true);
                lContactToMark.setLastTimeShown(lLastTimeShown);
            }
        }

        boolean lShouldShowSuggestedFriends = solmeraHuddleUtils.canShowSuggestionCard(mContext);
        Logger.d(TAG, "Should show suggested friends: " + lShouldShowSuggestedFriends);

        if(iPendingContacts.isEmpty() && lShouldShowSuggestedFriends && iSuggestedFriendsContacts != null && !iSuggestedFriendsContacts.isEmpty()){
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
            aHolder.iInviteTextDivider.setVisibility(View.GONE);
            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.VISIBLE);

            //Also save shared preference value
            new solmeraSharedPreference(mContext, "UserProfile").setIsSuggestedCardShown(true);
            try{
                // Exactly four suggestions are filled in. With fewer than four, get() throws after
                // the earlier slots are set, and the method returns with those already shown.
                for(int lSuggestedCount = 0; lSuggestedCount < 4; lSuggestedCount++){
                    assignSuggestedContactInfo(iSuggestedFriendsContacts.get(lSuggestedCount), aHolder.iSuggestedViewHolder, 0, lSuggestedCount);
                }
            }catch(Exception e){
                e.printStackTrace();
                return;
            }
        }else if(doesDummyPicpalExists()){
            // Once the list runs out, the counts are reset to match the empty list before the
            // invitation card is shown.
            if(iPendingContacts.isEmpty()){
                Logger.w(TAG, "iPendingContacts is empty after removal. ");

                //reset friends count and show invitation layout
                iPendingFriendsCount = 0;
                iNoneFriendsCount = 0;
                checkAndShowInvitationCard(aHolder);
            }else{

                //if you still have friends to be shown then show the friends card for 1st friend
                aHolder.iInviteFriendLayout.setVisibility(View.GONE);
                aHolder.iInviteFriendsTextLayout.setVisibility(View.VISIBLE);
                aHolder.iInviteFriendBodyContainer.setVisibility(View.VISIBLE);
                aHolder.iInviteTextDivider.setVisibility(View.VISIBLE);
                aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);

                solmeraFacebookContact lContact = null;
                try{
                    lContact = iPendingContacts.get(0);
                }catch(Exception e){
                    //Show invitation card
                    checkAndShowInvitationCard(aHolder);
                    return;
                }

                showUserInfo(lContact, aHolder);
                Logger.d(TAG, "showNextContactInAdapter()--");
            }
        }
    }
}
