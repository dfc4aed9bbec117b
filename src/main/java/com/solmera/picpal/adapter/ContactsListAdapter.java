/*
 * Backs a selectable, searchable contact list. Contacts come from the application's registered
 * users, the current user is dropped, and only registered phone contacts go into an unfiltered
 * master list. A sorted working copy of that list feeds the rows. Tapping a row toggles its
 * contact's user ID in a selection capped at three, and each change is reported to one registered
 * listener. The filter searches the master list by name and swaps its matches in as the working
 * list that getCount, getView and the rows' clicks use.
 */
package com.solmera.picpal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ImageDisplayView;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.ImageDownload;
import com.solmera.picpal.solmeraEngine.MediaDownloader;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsListAdapter extends ArrayAdapter<String> implements android.view.View.OnClickListener, Filterable {

	private static String TAG = "ContactsListAdapter";
	/**
	 * Working list behind the rows; a filter result replaces it and it is sorted by name.
	 */
	private List<solmeraContact> mContacts = new ArrayList<solmeraContact>();
	/**
	 * Unfiltered master list the filter searches, so narrowing the view never loses contacts; it
	 * stays in load order.
	 */
	private List<solmeraContact> mOriginalContacts = new ArrayList<solmeraContact>();
	Context mContext;
	/**
	 * User IDs of tapped contacts, at most three; a row shows its checkmark when its contact's ID
	 * is in here.
	 */
	private ArrayList<String> mSelectedUsersList = new ArrayList<String>();
	public ContactsListAdapterListener mContactListAdapterListener;
	PicpalApplication mGlobalContext;
	
	public ContactsListAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
		mGlobalContext = (PicpalApplication) mContext.getApplicationContext();
		// Runs after mGlobalContext is assigned, because loading reads the registered users and
		// the profile from it.
		getInContacts();
	}

	
	@Override
	public int getCount() {
		return (mContacts == null) ? 0 : mContacts.size();
	}

	@Override
	public String getItem(int position) {
		return mContacts.get(position).getContactName();
	}
	
	
	/**
	 * One row's views plus the contact bound to it; it is set as the tag of both the row and its
	 * main layout, so a click can reach the contact.
	 */
	public class ViewHolder {
		TextView userName;
		ImageView userProfileImage,userSelectButton;
		solmeraContact contactData;
		RelativeLayout mainLayout;
		View userSelectBackground;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View lView = convertView;
		ViewHolder holder;
		LayoutInflater lInflator = null;		
		solmeraContact contactData = mContacts.get(position);
		if (lView == null) {
			lInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lView = lInflator.inflate(R.layout.phonebook_contacts_list_item, null);
			holder = new ViewHolder();
			holder.userName = (TextView) lView.findViewById(R.id.contact_name);
			holder.userSelectButton = (ImageView) lView.findViewById(R.id.select_button);
			holder.userProfileImage = (ImageView) lView.findViewById(R.id.contact_profile_image);
			holder.mainLayout = (RelativeLayout) lView.findViewById(R.id.main_layout);
			holder.userSelectBackground = (View) lView.findViewById(R.id.contactlist_select_background);
			holder.mainLayout.setTag(holder);
			holder.mainLayout.setOnClickListener(this);
			lView.setTag(holder);
		} else {
			holder = (ViewHolder) lView.getTag();
		}
		// Selection visuals are reset first because a recycled row may still carry the previous
		// contact's checkmark; only a contact whose ID is selected gets it back.
		holder.userProfileImage.setBackgroundResource(R.drawable.contactlit_profile_background);
		holder.userSelectButton.setImageBitmap(null);
		holder.userSelectBackground.setVisibility(View.INVISIBLE);
		if (!mSelectedUsersList.isEmpty() && mSelectedUsersList.contains(contactData.getContactUserID())) {
			holder.userSelectButton.setImageResource(R.drawable.marck_12x20);
			holder.userSelectBackground.setVisibility(View.VISIBLE);
		}
		holder.userName.setText(contactData.getContactName());
		holder.contactData = contactData;
		// The text "null" counts the same as an empty URL, and either one shows the bundled
		// default picture instead of a download.
		if (!contactData.getContactImageUrl().equals("null") && !contactData.getContactImageUrl().isEmpty()) {
			Logger.d(TAG, "User image url is not null for " + contactData.getContactName()
					+ ". Assigning id " + contactData.getContactImageUrl()
					+ " to imageview "
					+ holder.userProfileImage);
			if ( contactData.getContactName().equals("Jordan")) {
				Logger.d(TAG, "Assinging image to first view at position " + position);
			}
			downloadImage(contactData.getContactImageUrl(), holder.userProfileImage);
		} else {
			displayResourceImage(R.drawable.default_profile_pic, holder.userProfileImage);
		}
		
		return lView;
	}

	/**
	 * Orders the working list by name, ignoring case, so "apple" comes before "Banana", then logs
	 * each name in order.
	 */
	private void SortUsersList() {		
		Collections.sort(mContacts, new Comparator<solmeraContact>() {
			public int compare(solmeraContact o1, solmeraContact o2) {
				String contact1 = o1.getContactName();
				String contact2 = o2.getContactName();
				return contact1.compareToIgnoreCase(contact2);
			}
		});
		Logger.d("ContactListAdapter", "Sorted users list is \n");
		for (solmeraContact contact : mContacts) {
			Logger.d("ContactsListAdapter", contact.getContactName());
		}
	
	}


	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {
			case R.id.main_layout: {
				Logger.d("ContactListAdapter", "Main layout is clicked");
				ViewHolder selectedViewHolder = (ViewHolder) aView.getTag();
				if (selectedViewHolder != null) {
					String selecteContactUserID = selectedViewHolder.contactData.getContactUserID();
					if (selecteContactUserID != null) {
						if (!mSelectedUsersList.isEmpty()) {
							if (mSelectedUsersList.contains(selecteContactUserID)) {
								Logger.d("ContactListAdapter", "Unselecting and removing to selected list user " + selecteContactUserID);
								selectedViewHolder.userSelectButton.setImageBitmap(null);
								selectedViewHolder.userSelectBackground.setVisibility(View.INVISIBLE);
								mSelectedUsersList.remove(selecteContactUserID);
								callAppropriateListener();
							} else if (mSelectedUsersList.size() < 3){
								Logger.d("ContactListAdapter", "Selecting and adding to selected list user " + selecteContactUserID);
								mSelectedUsersList.add(selecteContactUserID);
								selectedViewHolder.userSelectButton.setImageResource(R.drawable.marck_12x20);
								selectedViewHolder.userSelectBackground.setVisibility(View.VISIBLE);
								callAppropriateListener();
							} else {
								if (mContactListAdapterListener != null) {
									mContactListAdapterListener.onLimitReched();
								}
							}
						} else {
							if (mSelectedUsersList.size() < 3) {
								mSelectedUsersList.add(selecteContactUserID);
								selectedViewHolder.userSelectButton.setImageResource(R.drawable.marck_12x20);
								selectedViewHolder.userSelectBackground.setVisibility(View.VISIBLE);
								callAppropriateListener();
							} else {
								if (mContactListAdapterListener != null) {
									mContactListAdapterListener.onLimitReched();
								}
							}
						}
					}
				}
			} break;
			default: {
			}
		}
	}


	/**
	 * Rebuilds both lists from the application's registered users; both are cleared first, so a
	 * second call replaces the contents rather than appending to them.
	 */
	public void getInContacts() {
		List<solmeraContact> lIncotacts = mGlobalContext.getRegisteredUsers();
		if (lIncotacts.size() > 0) {
			Logger.d(TAG, "users list size is " + lIncotacts.size());
		} else {
			Logger.d(TAG, "users list is empty ");
		}
        
        // Removing the current user from the Contact List.
        removeUserContact(lIncotacts);
        
		mContacts.clear();
		mOriginalContacts.clear();
		for (solmeraContact lPhonebookContact : lIncotacts) {
			// Only contacts that are both registered and phone contacts enter the master list.
			if (lPhonebookContact.isRegistered() && lPhonebookContact.isPhoneContact()) {
				mOriginalContacts.add(lPhonebookContact);				
			}
		}
		
		// The working list starts as a full copy of the master list; sorting it leaves the master
		// order untouched.
		if (!mOriginalContacts.isEmpty()) {
			Logger.d(TAG, "Copying original contacts to filtarable contacts");
			for (solmeraContact lPhonebookContact : mOriginalContacts) {
				mContacts.add(lPhonebookContact);
			}
		}		
		
		SortUsersList();
	}


    /**
     * Edits the passed list in place, dropping entries whose contact user ID equals the profile
     * user's phone number.
     */
    private void removeUserContact(List<solmeraContact> aContacts) {
        String lUserPhoneNumber = mGlobalContext.getProfileUser().getPhoneNumber();
        for(int i=0; i< aContacts.size(); i++) {
            String lUserID = aContacts.get(i).getContactUserID();
            if(lUserID.equals(lUserPhoneNumber)) {
                aContacts.remove(i);
            }
        }
    }
	
	/**
	 * Empties the selection and redraws the rows so their checkmarks disappear; it makes no
	 * listener callback and does nothing when the selection is already empty.
	 */
	public void clearSelectedUsersList() {
		if (!mSelectedUsersList.isEmpty()) {
			Logger.d(TAG, "selected users list is not empty. Clearing");
			mSelectedUsersList.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so changes the caller makes alter the selection.
	 */
	public ArrayList<String> getSelectedUsers() {
		return mSelectedUsersList;
	}
	
	ItemFilter mFilter = new ItemFilter();

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	 private class ItemFilter extends Filter {
		 @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            
	            // Matching is a lowercase substring test on the name only: "an" matches "Grant",
	            // and an empty query matches every contact, which brings back the full list.
	            String filterString = constraint.toString().toLowerCase();

	            FilterResults results = new FilterResults();

	            // Every query searches the master list, so it starts from all contacts rather than
	            // narrowing the previous result.
	            final List<solmeraContact> list = mOriginalContacts;

	            int count = list.size();
	            final ArrayList<solmeraContact> nlist = new ArrayList<solmeraContact>(count);

	            String filterableStringName ;
	            String filterableStringNumber;

	            for (int i = 0; i < count; i++) {
	                filterableStringName = list.get(i).getContactName();
	                filterableStringNumber  = list.get(i).getContactUserID(); 
	                if (filterableStringName.toLowerCase().contains(filterString)) {	                	
	                	solmeraContact filteredContact = list.get(i);	                	
	                    nlist.add(filteredContact);
	                }
	            }

	            results.values = nlist;
	            results.count = nlist.size();
	            Logger.d(TAG, "Size after filter is " + nlist.size());

	            return results;
	        }

	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            Logger.d(TAG, "PublishResult is called");
	            // With no match the working list is emptied; the master list is kept apart, so a
	            // later query can bring contacts back.
	            if(results.count == 0){
	            	mContacts.clear();
	                notifyDataSetChanged();
	            }else{
	                // The matches become the working list and are sorted before the rows are
	                // redrawn.
	                mContacts = (ArrayList<solmeraContact>)results.values;
	                if (mContacts.isEmpty()) {
	                    Logger.w(TAG, "Filtered contact list is empty");
	                    clear();
	                }else {
	                    Logger.w(TAG, "Filtered contact list is not empty." + mContacts.toString());
	                    SortUsersList();
	                    notifyDataSetChanged();
	                }
	            }
	        }
	    }
	 
	/**
	 * Tags the image view with the URL, wraps the view in an ImageDisplayView and starts a PNG
	 * download for it; a null URL or null view does nothing.
	 */
	private void downloadImage(String aID, ImageView userImage) {
    	if (aID != null && userImage != null) {
            userImage.setTag(aID);
            ImageDisplayView imageView = new ImageDisplayView(mContext, userImage, aID);
            ImageDownload downloadMedia = new ImageDownload(mContext, imageView, aID, MediaDownloader.SupportedDownloadMediaTypes.IMAGE_PNG);
            downloadMedia.downloadMedia();
		}
    }
	
	/**
	 * onLimitReched fires when a selection past three is refused. The other two fire after each
	 * add or remove and report whether any contact is selected.
	 */
	public  interface  ContactsListAdapterListener {
		public void onLimitReched();
		public void onSelctedListEmpty();
		public void onSelectedListNotEmpty();
	}
	
	/**
	 * Only one listener is kept; registering again replaces it, and null stops callbacks.
	 */
	public void registerForContactSizeListener(ContactsListAdapterListener aContactSizeListener) {
		mContactListAdapterListener = aContactSizeListener;
	}
	
	public void callAppropriateListener() {
		if (mContactListAdapterListener != null) {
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
	 * A positive resource ID is drawn into the view at 200 by 200 through the image utility;
	 * otherwise the view's bitmap is cleared.
	 */
	private void displayResourceImage(int aResourceId, ImageView usrImage){
        if(aResourceId > 0 && usrImage != null){
            solmeraImageUtils.displayImage(mContext, aResourceId, 200, 200, usrImage);
        }else{
            // Set NULL
            if(usrImage != null){
                usrImage.setImageBitmap(null);
            }
        }
    }
	
}
