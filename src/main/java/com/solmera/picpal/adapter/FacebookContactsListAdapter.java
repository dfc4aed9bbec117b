/*
 * Shows the app's Facebook contacts as a list whose rows each hold several contact cells, grouped
 * under header rows, and lets the user select up to three contacts. reload() copies the contacts
 * held by the application on the main thread, sorts them by name, and has segregateUsers rebuild
 * mContacts into status groups with header items and placeholder padding. getView reads each row's
 * entries from that flat list, picks one of four layouts from the row's first entry, and binds the
 * cells through assignContactInfo or assignSuggestedContactInfo. Those methods start profile image
 * downloads whose results go to OnImageDownloadListener, so the host can call updateProfileImage.
 * Cell clicks update mSelectedUsersList and report to ContactsListAdapterListener, and the dialog
 * methods send friend requests whose replies feed updateStatus and reload.
 */
package com.solmera.picpal.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is the click listener for every visible cell container: assign* methods register it
 * and store the row's holder in the container's tag, and onClick uses the container id to find the
 * cell index within that holder.
 */
public class FacebookContactsListAdapter extends ArrayAdapter<solmeraFacebookContact> implements
		View.OnClickListener, Filterable {

	/**
	 * Callbacks fired from onClick through callAppropriateListener after each change to the
	 * selection, plus onLimitReached when a new contact is tapped while three are already
	 * selected.
	 */
	public static interface ContactsListAdapterListener {
		/**
		 * aSelectedCount is the selection size after the change; aUsereID and aUserPosition come
		 * from the holder's per-cell arrays for the tapped cell.
		 */
		public void onSelectedListNotEmpty(int aSelectedCount, String aUsereID, int aUserPosition);

		public void onSelctedListEmpty();

		public void onLimitReached();
	}

	/**
	 * Fired from the engine callback in downloadImage; aFilePath is non-null only on success, and
	 * on failure aError may be null too (saved path missing), so callers should test the path
	 * rather than the error.
	 */
	public static interface OnImageDownloadListener {
		void OnImageDownloadComplete(String aError, String iUserID, String iImageID, String aFilePath);
	}

	/**
	 * Holder for header rows; iUserID is copied from the header item, which segregateUsers creates
	 * without setting an id.
	 */
	public class FriendsCategoryViewHolder {
		TextView iCategoryName;
		RelativeLayout iCategoryContainer;
		public String iUserID;
		TextView iCategorySubTitle;
	}

	/**
	 * Holder for the four-cell suggested row; every array is indexed by cell 0..3, and the same
	 * index is used by onClick, updateProfileImage and changeSuggestedSelectorVisibilty.
	 */
	public class SuggestedFriendsViewHolder {
		RelativeLayout mainLayout;

		TextView userName[];

		ImageView userSelectButton[];

		/**
		 * Containers of the per-cell selected marks, shown or hidden by
		 * changeSuggestedSelectorVisibilty.
		 */
		RelativeLayout iUserSelectButton1;
		RelativeLayout iUserSelectButton2;
		RelativeLayout iUserSelectButton3;
		RelativeLayout iUserSelectButton4;

		ImageView userProfileImage[];

		/**
		 * Contacts bound to each cell by getView; onClick reads the tapped contact from here.
		 */
		solmeraFacebookContact contactData[];

		/**
		 * Id and image id per cell, written by assignSuggestedContactInfo and compared in
		 * updateProfileImage so a finished download only paints the cell still showing that
		 * contact.
		 */
		public String iUserID[];

		public int iUserPosition[];

		public String iUserImageID[];

		RelativeLayout[] iUserInfoContainer;
	}

	/**
	 * Holder for the "may know" title row; getView inflates the layout but binds no data to it.
	 */
	public class FriendsMayKnowViewHolder {
		TextView iCategoryTitle;
	}

	/**
	 * Holder for an ordinary three-cell contact row; array indexes 0..2 match the ids
	 * select_image_container_one to _three checked in onClick.
	 */
	public class ViewHolder {
		RelativeLayout mainLayout;

		TextView userName[];

		ImageView userSelectButton[];

		RelativeLayout iUserSelectButton1;
		RelativeLayout iUserSelectButton2;
		RelativeLayout iUserSelectButton3;

		ImageView userProfileImage[];

		solmeraFacebookContact contactData[];

		public String iUserID[];

		public int iUserPosition[];

		public String iUserImageID[];

		RelativeLayout[] iUserInfoContainer;
	}

	private static String TAG = "FacebookContactListAdapter";
	PicpalApplication mGlobalContext;
	public solmeraPicpalEngine iPicpalEngine;

	/**
	 * The list actually displayed: after segregateUsers, row r reads entries 3r, 3r+1 and 3r+2.
	 * The filter replaces this reference with its own result list.
	 */
	private List<solmeraFacebookContact> mContacts = new ArrayList<solmeraFacebookContact>();

	/**
	 * Unsegregated copy of the application's contacts, without headers or placeholders; the filter
	 * searches this list.
	 */
	private List<solmeraFacebookContact> mOriginalContacts = new ArrayList<solmeraFacebookContact>();

	/**
	 * Lookup by user id for updateStatus and the download callback; reload adds to it and nothing
	 * here removes entries, so a later put with the same id replaces the old contact.
	 */
	private HashMap<String, solmeraFacebookContact> iContactHashMap = new HashMap<String, solmeraFacebookContact>();

	/**
	 * Contacts whose image download flag was set by an assign* method; entries leave when the
	 * download callback runs or when disableDownload clears them.
	 */
	private HashMap<String, solmeraFacebookContact> iInProgressContactsHashMap;

	/**
	 * Ids of selected contacts in selection order; onClick adds a new id only while it holds fewer
	 * than three.
	 */
	private ArrayList<String> mSelectedUsersList = new ArrayList<String>();

	public ContactsListAdapterListener mContactListAdapterListener;

	ItemFilter mFilter = new ItemFilter();

	/**
	 * One field per dialog kind, so opening a new dialog of that kind first dismisses the one
	 * still showing.
	 */
	Dialog iSendPipalInvitationConfirmationDialog = null;
	Dialog iDeleteFriendConfirmationDialog = null;
	Dialog iCancelSentRequestConfirmationDialog = null;
	Dialog iPendingConfirmationDialog = null;

	private static final String FRIEND_PENDING = "confirm";
	private static final String FRIEND_FRIEND = "unfriend";
	private static final String FRIEND_INVITE = "invite";
	/**
	 * User id given to padding entries by addExtraDummyData; the assign* methods hide any cell
	 * whose contact has this id.
	 */
	private static final String FRIEND_DUMMY = "dummy";

	/**
	 * reload only posts its work to the main looper, so both lists are empty until that runnable
	 * runs and getCount returns 0 in the meantime.
	 */
	public FacebookContactsListAdapter(Context aContext, int textViewResourceId, solmeraPicpalEngine aEngine) {
		super(aContext, textViewResourceId);
		// mContext must be set before reload, because the posted runnable reads it to reach the
		// application.
		mContext = aContext;
		mGlobalContext = (PicpalApplication) aContext.getApplicationContext();
		iPicpalEngine = aEngine;
		iInProgressContactsHashMap = new HashMap<String, solmeraFacebookContact>();
		reload();
	}

	Context mContext;

	/**
	 * Receives download results; set through setImageDownloadListener and null-checked before each
	 * call.
	 */
	public OnImageDownloadListener iListener;

	public void setImageDownloadListener(OnImageDownloadListener aListener) {
		iListener = aListener;
	}

	// Each row shows three contacts
	@Override
	public int getCount() {
		// Integer division drops entries that do not fill a whole row, e.g. 10 entries give 3 rows
		// and the tenth entry is never shown.
		return mContacts == null ? 0 : mContacts.size() / 3;
	}

	@Override
	public solmeraFacebookContact getItem(int position) {
		// Indexes the flat contact list directly, so the argument is an entry index rather than a
		// row number.
		return mContacts.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Types 0 header, 1 ordinary contacts, 2 suggested contacts, 3 "may know" title, matching
		// the values getItemViewType returns and the cases in getView.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// The type comes from the row's first entry only; segregateUsers puts header items three
		// times in a row so a header row is uniform. Any exception, such as a row past the list
		// end, is swallowed and leaves the default 1.
		int lRetval = 1;

		try {
			// Row 2, for example, is classified by mContacts entry 6.
			solmeraFacebookContact lContact = mContacts.get(position * 3);
			String lItemType = lContact.getItemType();
			if (lItemType == null) {
				Logger.w(TAG, "lItemType is null");
			} else {
				Logger.d(TAG, "lItemType: " + lItemType);

				if (lItemType.equals("Category")) {
					lRetval = 0;
				} else if (lItemType.equals("CategoryMayKnow")) {
					lRetval = 3;
				} else {
					String lStatus = lContact.getUserStatus();
					Logger.d(TAG, "lStatus: " + lStatus);
					// A contact entry is a suggested row only when its status is "suggested"; any
					// other status, or none, stays type 1.
					if (lStatus != null && lStatus.equals("suggested")) {
						lRetval = 2;
					}
				}
			}
		} catch (Exception e) {

		}

		return lRetval;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnedView = convertView;
		// Index of the row's first entry: row r starts at 3r.
		int lPositionToConsider = position * 3;

		// Each get throws if the index is past the end; since getCount gives size/3 rows, the
		// largest index read here, 3*(size/3)-1, is always inside the list.
		solmeraFacebookContact lContactDataOne = mContacts.get(lPositionToConsider);
		solmeraFacebookContact lContactDataTwo = mContacts.get(lPositionToConsider + 1);
		solmeraFacebookContact lContactDataThree = mContacts.get(lPositionToConsider + 2);
		solmeraFacebookContact lContactDataFour = null;

		// Chosen from the same first entry, so the three contacts above are read before the layout
		// is known; header and "may know" rows ignore the second and third.
		int lViewType = getItemViewType(position);

		if (lViewType == 0) {
			Logger.d(TAG, "lViewType is of Category");
			FriendsCategoryViewHolder lHolder = null;

			// ListView hands back views from the same view type, so a tag that is neither null nor
			// a ViewHolder is taken as this header holder and reused.
			if (returnedView == null || returnedView.getTag() == null
					|| (returnedView.getTag() instanceof ViewHolder)) {
				LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				returnedView = infalInflater.inflate(R.layout.friend_selection_category_item, parent, false);
				lHolder = new FriendsCategoryViewHolder();

				lHolder.iCategoryContainer = (RelativeLayout) returnedView.findViewById(R.id.category_container);
				lHolder.iCategoryName = (TextView) returnedView.findViewById(R.id.friends_category_textview);
				lHolder.iCategorySubTitle = (TextView) returnedView.findViewById(R.id.friends_category_subtitle);

				returnedView.setTag(lHolder);
			} else {
				lHolder = (FriendsCategoryViewHolder) returnedView.getTag();
			}

			// Hidden on every bind because views are recycled; only the "system" header turns it
			// back on below.
			lHolder.iCategorySubTitle.setVisibility(View.INVISIBLE);

			// The name is centred for the suggested header and left-aligned for the others by
			// adding a rule to its existing layout params.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lHolder.iCategoryName.getLayoutParams();
			// Header items carry their group name in the status field, set by segregateUsers.
			String lCategory = lContactDataOne.getUserStatus();
			if (lCategory.equals("suggested")) {
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}

			lHolder.iCategoryName.setLayoutParams(params);

			// Maps the group name to a string resource; an unknown value leaves whatever text the
			// recycled view already had.
			if (lCategory == null || lCategory.isEmpty()) {
				lHolder.iCategoryName.setText("");
			} else if (lCategory.equals("system")) {
				lHolder.iCategoryName.setText(R.string.friend_category_system);
				lHolder.iCategorySubTitle.setVisibility(View.VISIBLE);
			} else if (lCategory.equals("both")) {
				lHolder.iCategoryName.setText(R.string.friend_category_both);
			} else if (lCategory.equals("pending")) {
				lHolder.iCategoryName.setText(R.string.friend_category_pending);
			} else if (lCategory.equals("invited")) {
				lHolder.iCategoryName.setText(R.string.friend_category_invited);
			} else if (lCategory.equals("none")) {
				lHolder.iCategoryName.setText(R.string.friend_category_none);
			} else if (lCategory.equals("suggested")) {
				lHolder.iCategoryName.setText(R.string.friend_category_suggested);
				lHolder.iCategoryName.setGravity(Gravity.CENTER);
			}

			lHolder.iCategoryContainer.setBackgroundResource(R.color.hamburger_menu_item_background_1_1_3);
			// Copies the header item's id into the holder; the header cells register no click
			// handler.
			lHolder.iUserID = lContactDataOne.getUserID();
		} else {

			Logger.d(TAG, "lViewType is of contact");

			switch (lViewType) {
			case 2: {
				try {
					// Suggested rows take a fourth entry; reading past the end is caught, leaving
					// lContactDataFour null so assignSuggestedContactInfo hides that cell.
					lContactDataFour = mContacts.get(lPositionToConsider + 3);
				} catch (Exception e) {
					e.printStackTrace();
				}

				SuggestedFriendsViewHolder lSuggestedFriendHolder = null;
				// A new layout is inflated when the recycled view carries any other holder type.
				if (returnedView == null
						|| returnedView.getTag() == null
						|| (returnedView.getTag() instanceof SuggestedFriendsViewHolder == false)) {

					LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					returnedView = infalInflater.inflate(R.layout.suggested_friends_grid_item, parent, false);
					lSuggestedFriendHolder = new SuggestedFriendsViewHolder();

					// All four cells are looked up once per inflated view and kept in parallel
					// arrays indexed by cell.
					lSuggestedFriendHolder.iUserInfoContainer = new RelativeLayout[4];
					lSuggestedFriendHolder.iUserInfoContainer[0] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_one);
					lSuggestedFriendHolder.iUserInfoContainer[1] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_two);
					lSuggestedFriendHolder.iUserInfoContainer[2] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_three);
					lSuggestedFriendHolder.iUserInfoContainer[3] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_four);

					lSuggestedFriendHolder.userName = new TextView[4];
					lSuggestedFriendHolder.userName[0] = (TextView) returnedView.findViewById(R.id.contact_name_one);
					lSuggestedFriendHolder.userName[1] = (TextView) returnedView.findViewById(R.id.contact_name_two);
					lSuggestedFriendHolder.userName[2] = (TextView) returnedView.findViewById(R.id.contact_name_three);
					lSuggestedFriendHolder.userName[3] = (TextView) returnedView.findViewById(R.id.contact_name_four);

					lSuggestedFriendHolder.userSelectButton = new ImageView[4];
					lSuggestedFriendHolder.userSelectButton[0] = (ImageView) returnedView.findViewById(R.id.select_button_one);
					lSuggestedFriendHolder.userSelectButton[1] = (ImageView) returnedView.findViewById(R.id.select_button_two);
					lSuggestedFriendHolder.userSelectButton[2] = (ImageView) returnedView.findViewById(R.id.select_button_three);
					lSuggestedFriendHolder.userSelectButton[3] = (ImageView) returnedView.findViewById(R.id.select_button_four);

					lSuggestedFriendHolder.iUserSelectButton1 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_one);
					lSuggestedFriendHolder.iUserSelectButton2 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_two);
					lSuggestedFriendHolder.iUserSelectButton3 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_three);
					lSuggestedFriendHolder.iUserSelectButton4 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_four);

					lSuggestedFriendHolder.userProfileImage = new ImageView[4];
					lSuggestedFriendHolder.userProfileImage[0] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_one);
					lSuggestedFriendHolder.userProfileImage[1] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_two);
					lSuggestedFriendHolder.userProfileImage[2] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_three);
					lSuggestedFriendHolder.userProfileImage[3] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_four);

					// Per-cell data arrays are allocated with the holder and overwritten on each
					// bind, not cleared.
					lSuggestedFriendHolder.contactData = new solmeraFacebookContact[4];
					lSuggestedFriendHolder.iUserPosition = new int[4];
					lSuggestedFriendHolder.iUserID = new String[4];
					lSuggestedFriendHolder.iUserImageID = new String[4];

					returnedView.setTag(lSuggestedFriendHolder);
				} else {
					lSuggestedFriendHolder = (SuggestedFriendsViewHolder) returnedView.getTag();
				}

				// For a recycled view, pending Picasso loads are cancelled so a slow load for the
				// previous contact cannot land in the reused image view, and stale names are
				// blanked before rebinding.
				for (int i = 0; i < 4; i++) {
					if (lSuggestedFriendHolder.userProfileImage[i] != null) {
						solmeraPicasso.with(mContext).cancelRequest(lSuggestedFriendHolder.userProfileImage[i]);
					}

					if (lSuggestedFriendHolder.userName[i] != null) {
						lSuggestedFriendHolder.userName[i].setText("");
					}

					// Stores each cell's contact so onClick can read the tapped contact straight
					// from the holder.
					switch (i) {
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
					default:
						break;
					}
				}

				// The last argument is the cell index 0..3 that selects which views and array
				// slots are filled.
				assignSuggestedContactInfo(lContactDataOne, lSuggestedFriendHolder, lPositionToConsider, 0);
				assignSuggestedContactInfo(lContactDataTwo, lSuggestedFriendHolder, lPositionToConsider, 1);
				assignSuggestedContactInfo(lContactDataThree, lSuggestedFriendHolder, lPositionToConsider, 2);
				assignSuggestedContactInfo(lContactDataFour, lSuggestedFriendHolder, lPositionToConsider, 3);
			}
				break;

			case 1: {
				ViewHolder viewHolder = null;
				// Inflates the three-cell layout whenever the recycled view carries a different
				// holder type.
				if (returnedView == null || returnedView.getTag() == null || returnedView.getTag() instanceof ViewHolder == false) {

					LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					returnedView = infalInflater.inflate(R.layout.friends_grid_item, parent, false);
					viewHolder = new ViewHolder();

					// Same lookup as the suggested layout, with three cells instead of four.
					viewHolder.iUserInfoContainer = new RelativeLayout[3];
					viewHolder.iUserInfoContainer[0] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_one);
					viewHolder.iUserInfoContainer[1] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_two);
					viewHolder.iUserInfoContainer[2] = (RelativeLayout) returnedView.findViewById(R.id.select_image_container_three);

					viewHolder.userName = new TextView[3];
					viewHolder.userName[0] = (TextView) returnedView.findViewById(R.id.contact_name_one);
					viewHolder.userName[1] = (TextView) returnedView.findViewById(R.id.contact_name_two);
					viewHolder.userName[2] = (TextView) returnedView.findViewById(R.id.contact_name_three);

					viewHolder.userSelectButton = new ImageView[3];
					viewHolder.userSelectButton[0] = (ImageView) returnedView.findViewById(R.id.select_button_one);
					viewHolder.userSelectButton[1] = (ImageView) returnedView.findViewById(R.id.select_button_two);
					viewHolder.userSelectButton[2] = (ImageView) returnedView.findViewById(R.id.select_button_three);

					viewHolder.iUserSelectButton1 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_one);
					viewHolder.iUserSelectButton2 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_two);
					viewHolder.iUserSelectButton3 = (RelativeLayout) returnedView.findViewById(R.id.select_button_container_three);

					viewHolder.userProfileImage = new ImageView[3];
					viewHolder.userProfileImage[0] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_one);
					viewHolder.userProfileImage[1] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_two);
					viewHolder.userProfileImage[2] = (ImageView) returnedView.findViewById(R.id.contact_profile_image_three);

					viewHolder.contactData = new solmeraFacebookContact[3];
					viewHolder.iUserPosition = new int[3];
					viewHolder.iUserID = new String[3];
					viewHolder.iUserImageID = new String[3];

					returnedView.setTag(viewHolder);

				} else {
					viewHolder = (ViewHolder) returnedView.getTag();
				}

				String lStatus = lContactDataOne.getUserStatus();
				Logger.d(TAG, "lStatus: " + lStatus);

				// Same recycling cleanup as the suggested branch: cancel old image loads, blank
				// names, record the contacts per cell.
				for (int i = 0; i < 3; i++) {
					if (viewHolder.userProfileImage[i] != null) {
						solmeraPicasso.with(mContext).cancelRequest(viewHolder.userProfileImage[i]);
					}

					if (viewHolder.userName[i] != null) {
						viewHolder.userName[i].setText("");
					}

					switch (i) {
					case 0:
						viewHolder.contactData[i] = lContactDataOne;
						break;
					case 1:
						viewHolder.contactData[i] = lContactDataTwo;
						break;
					case 2:
						viewHolder.contactData[i] = lContactDataThree;
						break;
					default:
						break;
					}
				}

				// A null or placeholder contact leaves its cell invisible but still occupying
				// space, so the other cells keep their positions.
				assignContactInfo(lContactDataOne, viewHolder, lPositionToConsider, 0);
				assignContactInfo(lContactDataTwo, viewHolder, lPositionToConsider, 1);
				assignContactInfo(lContactDataThree, viewHolder, lPositionToConsider, 2);
			}
				break;

			// The title row's text comes from its layout; nothing per row is bound.
			case 3:
				FriendsMayKnowViewHolder lHolder = null;

				if (returnedView == null
						|| returnedView.getTag() == null
						|| (returnedView.getTag() instanceof FriendsMayKnowViewHolder == false)) {
					lHolder = new FriendsMayKnowViewHolder();
					LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					returnedView = infalInflater.inflate(R.layout.friend_layout_category_may_know, parent, false);

					lHolder.iCategoryTitle = (TextView) returnedView.findViewById(R.id.facebook_friends_title);
					returnedView.setTag(lHolder);

				} else {
					lHolder = (FriendsMayKnowViewHolder) returnedView.getTag();
				}

				break;
			default:
				break;
			}
		}

		return returnedView;
	}

	/**
	 * Called by reload before grouping, so each group keeps alphabetical order, and by the filter
	 * on its results. Collections.sort is stable, so contacts with equal names keep their previous
	 * order.
	 */
	private void SortUsersList() {
		// Orders contacts by display name, ignoring case; a missing name sorts as an empty one.
		Collections.sort(mContacts, new Comparator<solmeraFacebookContact>() {
			public int compare(solmeraFacebookContact o1, solmeraFacebookContact o2) {
				String contact1 = o1.getiDisplayName();
				String contact2 = o2.getiDisplayName();
				if (contact1 == null)
					contact1 = "";
				if (contact2 == null)
					contact2 = "";

				return contact1.compareToIgnoreCase(contact2);
			}
		});

		Logger.d(TAG, "Sorted users list is \n");
		for (solmeraFacebookContact Username : mContacts) {
			Logger.d(TAG, Username.getiDisplayName());
		}
	}

	/**
	 * Toggles selection for a tapped cell. Rules: with nothing selected the contact is added; a
	 * selected contact is removed; otherwise it is added only if fewer than three are selected,
	 * else onLimitReached fires. Example: with A, B and C selected, tapping D fires
	 * onLimitReached, while tapping B removes it and reports a count of 2.
	 */
	@Override
	public void onClick(View v) {
		Logger.d(TAG, "onClick() of facebook contactlist adapted()++");

		// Locks on the adapter so the selection list is read and changed by one click handler at a
		// time.
		synchronized (this) {

			switch (v.getId()) {
			case R.id.select_image_container_one:
			case R.id.select_image_container_two:
			case R.id.select_image_container_three:
			case R.id.select_image_container_four: {
				// The holder in the container's tag tells which row layout was tapped; a
				// three-cell row cannot have container four, so that id leaves -1 and nothing
				// happens.
				if (v.getTag() instanceof ViewHolder) {
					ViewHolder selectedViewHolder = (ViewHolder) v.getTag();
					int lPositionToConsider = -1;
					if (v.getId() == R.id.select_image_container_one) {
						lPositionToConsider = 0;
					} else if (v.getId() == R.id.select_image_container_two) {
						lPositionToConsider = 1;
					} else if (v.getId() == R.id.select_image_container_three) {
						lPositionToConsider = 2;
					}

					Logger.d(TAG, "lPositionToConsider: " + lPositionToConsider);

					// A missing holder or unknown cell index ends the click silently.
					if (selectedViewHolder == null || lPositionToConsider == -1) {

					} else {
						solmeraFacebookContact lSelectedContact = selectedViewHolder.contactData[lPositionToConsider];
						// No contact recorded for the cell means nothing to select.
						if (lSelectedContact == null) {

						} else {
							String lSelectedContactUserStatus = lSelectedContact.getUserStatus();
							String lSelectedContactUserID = selectedViewHolder.contactData[lPositionToConsider].getUserID();
							String lSelectedUserDisplayName = lSelectedContact.getiDisplayName();

							if (lSelectedUserDisplayName != null) {
								Logger.d(TAG, "Selected user name is " + lSelectedUserDisplayName);
							}

							if (lSelectedContactUserID == null) {
								Logger.e(TAG, "lSelecteContactUserID is null. Return");
							} else {

								String lUserStatus = lSelectedContact.getUserStatus();
								// The status only has to be non-empty; its value does not limit
								// which contacts may be selected.
								if (lUserStatus == null || lUserStatus.isEmpty()) {
									Logger.e(TAG, "lUserStatus is either null or empty. Return ");
								} else {
									Logger.d(TAG, "user status is both");

									if (mSelectedUsersList.isEmpty()) {
										// The cell's mark is updated before the list changes; the
										// listener is then told the new size, 1 in this case.
										changeSelectorVisibilty(selectedViewHolder, lPositionToConsider, true);
										Logger.d(TAG, "selectedHolder: lPositionToConsider: 3 " + lPositionToConsider);

										mSelectedUsersList.add(lSelectedContactUserID);
										// Passes the id and index kept in the holder for that
										// cell, not values read from the contact.
										callAppropriateListener(selectedViewHolder.iUserID[lPositionToConsider],
												selectedViewHolder.iUserPosition[lPositionToConsider]);
									} else {
										Logger.d(TAG, "selected users list is not empty");

										// Membership is by user id, so the same contact appearing
										// in two rows toggles as one selection.
										if (mSelectedUsersList.contains(lSelectedContactUserID)) {
											Logger.d(TAG, "Unselecting and removing to selected list user "
													+ lSelectedContactUserID);
											Logger.d(TAG, "selectedHolder: lPositionToConsider: 1 " + lPositionToConsider);
											changeSelectorVisibilty(selectedViewHolder, lPositionToConsider, false);
											mSelectedUsersList.remove(lSelectedContactUserID);
											callAppropriateListener(selectedViewHolder.iUserID[lPositionToConsider],
													selectedViewHolder.iUserPosition[lPositionToConsider]);
										} else {
											// The limit check happens before adding, which keeps
											// the list at three ids at most.
											if (mSelectedUsersList.size() < 3) {
												Logger.d(TAG, "Selecting and adding to selected list user "
														+ lSelectedContactUserID);
												mSelectedUsersList.add(lSelectedContactUserID);
												Logger.d(TAG, "selectedHolder: lPositionToConsider: 2 " + lPositionToConsider);
												changeSelectorVisibilty(selectedViewHolder, lPositionToConsider, true);
												callAppropriateListener(selectedViewHolder.iUserID[lPositionToConsider],
														selectedViewHolder.iUserPosition[lPositionToConsider]);
											} else {
												if (mContactListAdapterListener != null) {
													mContactListAdapterListener.onLimitReached();
												}
											}
										}
									}
								}
							}
						}
					}

				} else if (v.getTag() instanceof SuggestedFriendsViewHolder) {
					// Same toggle rules for four-cell suggested rows, using the suggested-row mark
					// method.
					SuggestedFriendsViewHolder selectedViewHolder = (SuggestedFriendsViewHolder) v.getTag();
					int lPositionToConsider = -1;
					if (v.getId() == R.id.select_image_container_one) {
						lPositionToConsider = 0;
					} else if (v.getId() == R.id.select_image_container_two) {
						lPositionToConsider = 1;
					} else if (v.getId() == R.id.select_image_container_three) {
						lPositionToConsider = 2;
					} else if (v.getId() == R.id.select_image_container_four) {
						lPositionToConsider = 3;
					}

					Logger.d(TAG, "lPositionToConsider: " + lPositionToConsider);

					// No holder or an unknown container id ends the click without a change.
					if (selectedViewHolder == null || lPositionToConsider == -1) {

					} else {
						solmeraFacebookContact lSelectedContact = selectedViewHolder.contactData[lPositionToConsider];
						if (lSelectedContact == null) {

						} else {
							String lSelectedContactUserStatus = lSelectedContact.getUserStatus();
							String lSelectedContactUserID = selectedViewHolder.contactData[lPositionToConsider].getUserID();
							String lSelectedUserDisplayName = lSelectedContact.getiDisplayName();

							if (lSelectedUserDisplayName != null) {
								Logger.d(TAG, "Selected user name is " + lSelectedUserDisplayName);
							}

							if (lSelectedContactUserID == null) {
								Logger.e(TAG, "lSelecteContactUserID is null. Return");
							} else {

								String lUserStatus = lSelectedContact.getUserStatus();
								if (lUserStatus == null || lUserStatus.isEmpty()) {
									Logger.e(TAG, "lUserStatus is either null or empty. Return ");
								} else {
									Logger.d(TAG, "user status is both");

									if (mSelectedUsersList.isEmpty()) {
										changeSuggestedSelectorVisibilty(selectedViewHolder, lPositionToConsider, true);
										Logger.d(TAG, "selectedHolder: lPositionToConsider: 3 " + lPositionToConsider);

										mSelectedUsersList.add(lSelectedContactUserID);
										callAppropriateListener(selectedViewHolder.iUserID[lPositionToConsider],
												selectedViewHolder.iUserPosition[lPositionToConsider]);
									} else {
										Logger.d(TAG, "selected users list is not empty");

										if (mSelectedUsersList.contains(lSelectedContactUserID)) {
											Logger.d(TAG, "Unselecting and removing to selected list user "
													+ lSelectedContactUserID);
											Logger.d(TAG, "selectedHolder: lPositionToConsider: 1 " + lPositionToConsider);
											changeSuggestedSelectorVisibilty(selectedViewHolder, lPositionToConsider, false);
											mSelectedUsersList.remove(lSelectedContactUserID);
											callAppropriateListener(selectedViewHolder.iUserID[lPositionToConsider],
													selectedViewHolder.iUserPosition[lPositionToConsider]);
										} else {
											if (mSelectedUsersList.size() < 3) {
												Logger.d(TAG, "Selecting and adding to selected list user "
														+ lSelectedContactUserID);
												mSelectedUsersList.add(lSelectedContactUserID);
												Logger.d(TAG, "selectedHolder: lPositionToConsider: 2 " + lPositionToConsider);
												changeSuggestedSelectorVisibilty(selectedViewHolder, lPositionToConsider, true);
												callAppropriateListener(selectedViewHolder.iUserID[lPositionToConsider],
														selectedViewHolder.iUserPosition[lPositionToConsider]);
											} else {
												if (mContactListAdapterListener != null) {
													mContactListAdapterListener.onLimitReached();
												}
											}
										}
									}
								}
							}
						}
					}

				}

			}
				break;

			// Taps on these ids are only logged; selection works through the cell containers.
			case R.id.contact_name:
			case R.id.contact_profile_image:
			case R.id.select_button: {
				Logger.d(TAG, "Main layout is clicked");

			}
				break;
			}
		}
	}

	/**
	 * Drops from the given list every contact whose contact user id equals the signed-in profile's
	 * phone number, comparing the strings exactly.
	 */
	private void removeUserContact(List<solmeraContact> contactsList) {

		String userNumber = mGlobalContext.getProfileUser().getPhoneNumber();

		for (int i = 0; i < contactsList.size(); i++) {
			String contactID = contactsList.get(i).getContactUserID();

			if (contactID.equals(userNumber)) {
				contactsList.remove(i);
			}
		}
	}

	/**
	 * The redraw makes the assign* methods repaint every cell as unselected; nothing happens if
	 * the list is already empty, and no selection listener is called.
	 */
	public void clearSelectedUsersList() {
		if (!mSelectedUsersList.isEmpty()) {
			Logger.d(TAG, "selected users list is not empty. Clearing");
			mSelectedUsersList.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the live list, so changes made by the caller change the adapter's selection too.
	 */
	public ArrayList<String> getSelectedUsers() {
		return mSelectedUsersList;
	}

	/**
	 * Filters the unsegregated list and shows the matches sorted by name, without headers or
	 * padding, so rows are simply consecutive matches in groups of three.
	 */
	private class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// This is a case-insensitive substring match, so "an" matches "Anna" and "Dan". The
			// constraint must be non-null; contacts without a display name are skipped.
			String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			// Reads mOriginalContacts, which reload and segregateUsers refill from the
			// application, so a filter always searches all contacts rather than the previous
			// result.
			final List<solmeraFacebookContact> list = mOriginalContacts;

			int count = list.size();
			final ArrayList<solmeraFacebookContact> nlist = new ArrayList<solmeraFacebookContact>(
					count);

			String filterableStringName;
			String userId;

			for (int i = 0; i < count; i++) {
				filterableStringName = list.get(i).getiDisplayName();
				userId = list.get(i).getUserID();

				// Both sides are lower-cased with the default locale before the substring test.
				if (filterableStringName != null && filterableStringName.toLowerCase().contains(filterString)) {
					solmeraFacebookContact filteredContact = list.get(i);
					nlist.add(filteredContact);
				}
			}

			results.values = nlist;
			results.count = nlist.size();

			Logger.d(TAG, "Size after filter is " + nlist.size());

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			Logger.d(TAG, "PublishResult is called");
			// No matches empties the displayed list; the redraw is posted to the main looper so
			// the list views update on the UI thread.
			if (results.count == 0) {
				mContacts.clear();

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			} else {

				// The displayed list becomes the filter's own result list; a later reload clears
				// and refills that list.
				mContacts = (ArrayList<solmeraFacebookContact>) results.values;

				if (mContacts.isEmpty()) {
					Logger.w(TAG, "Filtered contact list is empty");
					FacebookContactsListAdapter.this.clear();
				} else {
					Logger.w(TAG, "Filtered contact list is not empty." + mContacts.toString());
					// Matches are sorted by name before the posted redraw.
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

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	/**
	 * Asks the engine for a profile image by user id and image id. Nothing happens if either id or
	 * the engine is null. The callback clears the contact's in-progress flag and forwards the
	 * result to iListener.
	 */
	private void downloadImage(final String aID, final String aUserID) {
		Logger.d(TAG, "downloadImage()++");
		if (aID != null && aUserID != null) {
			if (iPicpalEngine != null) {
				iPicpalEngine
						.getProfileImagePath(
								aUserID,
								aID,
								new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {

									@Override
									public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
										// Uses the id given by the callback, which shadows the
										// method's parameter of the same name, to clear the flag
										// on the cached contact so a later bind may request the
										// image again.
										solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
										if (lContact != null) {
											lContact.setDownloadInProgress(false);
											iInProgressContactsHashMap.remove(aUserID);
										}

										// Error and missing-path cases both report a null path;
										// only a saved path is forwarded as success, with a null
										// error.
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
	}

	/**
	 * Holds a single listener; a later registration replaces the earlier one.
	 */
	public void registerForContactSizeListener(
			ContactsListAdapterListener aContactSizeListener) {
		mContactListAdapterListener = aContactSizeListener;
	}

	/**
	 * Picks the callback from the selection size after a change: any selection reports count, id
	 * and cell index, while an empty list reports only that it is empty.
	 */
	public void callAppropriateListener(String aUserID, int aUserPosition) {
		if (mContactListAdapterListener != null) {
			if (!mSelectedUsersList.isEmpty()) {
				Logger.d(TAG, "Selected users list is not empty. Calling listener");
				mContactListAdapterListener.onSelectedListNotEmpty(mSelectedUsersList.size(), aUserID, aUserPosition);
			} else {
				Logger.d(TAG, "Selected users list is empty. Calling listener");
				mContactListAdapterListener.onSelctedListEmpty();
			}
		}
	}

	/**
	 * A non-positive resource id, or a null view, clears the view instead of loading; otherwise
	 * the resource is loaded at 200 by 200.
	 */
	private void displayResourceImage(int aResourceId, ImageView usrImage) {
		if (aResourceId <= 0 || usrImage == null) {
			if (usrImage != null) {
				usrImage.setImageBitmap(null);
			}
		} else {
			solmeraImageUtils.displayImage(mContext, aResourceId, 200, 200, usrImage);
		}
	}

	/**
	 * Shows a confirmation dialog built from the shared dialog layout with relabelled title and
	 * buttons. On confirm it posts an add-friend request, and on a reply it stores the status the
	 * server returns in the database, on the application-level contact and, through updateStatus
	 * on the main thread, in this adapter.
	 */
	private void sendInvitation(String aUserDisplayName, final String aUserID, String aUserStatus) {
		Logger.d(TAG, "sendInvitation called");
		if (aUserID == null) {
			Logger.e(TAG, "aUserID is null. Returning");
		} else {
			Logger.d(TAG, "aUserID is " + aUserID);

			// A dialog of this kind still on screen is dismissed before a new one replaces the
			// field.
			if (iSendPipalInvitationConfirmationDialog != null && iSendPipalInvitationConfirmationDialog.isShowing()) {
				Logger.w(TAG, "iSendPipalInvitationConfirmationDialog is not null");
				iSendPipalInvitationConfirmationDialog.dismiss();
			}

			iSendPipalInvitationConfirmationDialog = new Dialog(mContext);

			iSendPipalInvitationConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			iSendPipalInvitationConfirmationDialog.setContentView(R.layout.delete_account_dialog);

			TextView dialogTitle = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.delete_account_title);
			dialogTitle.setText(R.string.invite_to_picpal_title);

			TextView contentText = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.invite_all_friends_body);

			if (aUserDisplayName != null) {
				Logger.d(TAG, "UserDisplay name is available");
				// Falls back to the raw user id when the contact has no display name.
				contentText.setText("Invite " + aUserDisplayName + " to become friend on Picpal");
			} else {
				contentText.setText("Invite " + aUserID + " to become friend on Picpal");
			}

			TextView btnNo = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.login_alert_change);
			btnNo.setText("CANCEL");
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					iSendPipalInvitationConfirmationDialog.cancel();

				}
			});

			TextView btnYes = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.login_alert_yes);
			btnYes.setText("INVITE");
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the dialog before the network check, so it is gone whether or not the
					// request is sent.
					iSendPipalInvitationConfirmationDialog.cancel();

					if (solmeraNetworkUtils.checkInternetConnection(mContext)) {
						Logger.d(TAG, "Clicked Yes. Sending invitation to server");

						Logger.d(TAG, "Clicked Yes. Sending invitation to server");
						// A new HTTP helper per request; the listener must be registered before
						// sendInfoToServer so the reply is delivered.
						solmeraHTTPUtils inviteHttpUtil = new solmeraHTTPUtils(mContext);
						inviteHttpUtil
								.registerForListener(new solmeraHTTPUtils.onServerResponse() {

									@Override
									public void onResponse(String aError, String aResponse) {
										// A reply with an error, or with no body, leaves every
										// stored status as it was.
										if (aError == null) {
											Logger.d(TAG, "aError is null. Sent succesfully");

											if (aResponse != null) {
												Logger.d(TAG, "aResponse is "
														+ aResponse);

												try {
													// getJSONObject and getString throw JSONException
													// when a key is missing, which is caught below, so a
													// malformed reply updates nothing.
													JSONObject lResponseJSON = new JSONObject(
															aResponse);
													JSONObject lResultJSON = lResponseJSON
															.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);

													final String lResultUserID = lResultJSON
															.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
													final String lResultUserStatus = lResultJSON
															.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);

													Logger.d(TAG,
															"updating database");

													// Writes the returned status to the database before
													// updating the in-memory copies.
													solmeraFacebookContact
															.updateUserStatus(
																	lResultUserID,
																	lResultUserStatus);

													if (lResultUserID != null) {
														Logger.d(TAG,
																"Updating in application level about user status");

														// The application keeps contacts in a map keyed by
														// user id; a missing entry is skipped.
														solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(lResultUserID);
														if (lApplicationLevelUser != null) {
															Logger.d(
																	TAG,
																	"lApplicationUserLevel is not null. updating status");

															lApplicationLevelUser.setUserStatus(lResultUserStatus);
														}
													}

													Logger.d(TAG,
															"Updating adapter");

													// The reply may arrive off the main thread, so
													// updateStatus, which calls notifyDataSetChanged, is
													// scheduled on the main looper; the callback copies
													// the final locals into fields.
													solmeraGenericUtils
															.scheduleOn(
																	new Handler(
																			Looper.getMainLooper()),
																	new solmeraGenericUtils.OnScheduleCallback() {

																		String iResultUserID = lResultUserID;
																		String iResultUserStatus = lResultUserStatus;

																		@Override
																		public void scheduleCallback() {
																			updateStatus(
																					iResultUserID,
																					iResultUserStatus);

																		}
																	});

												} catch (JSONException e) {
													Logger.e(
															TAG,
															"JSONException while parsing");

													e.printStackTrace();
												} catch (Exception e) {
													Logger.e(
															TAG,
															"Exception");
													e.printStackTrace();
												}
											}
										}
									}
								});

						// The request carries the contact's user id under the friend_id key.
						inviteHttpUtil.setData(
								2,
								FeedConfig.getInviteFacebookAddFriendUrl(),
								"friend_id", aUserID);
						inviteHttpUtil.sendInfoToServer();

						// The toast is shown as soon as the request is sent, before any reply.
						Toast.makeText(mContext, "Friend request sent", Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(mContext, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// A transparent window background lets the dialog layout's own shape show.
			iSendPipalInvitationConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			iSendPipalInvitationConfirmationDialog.show();
		}
	}

	/**
	 * Applies a status to the adapter's cached contact, then reload regroups the lists so the
	 * contact moves to its new section. Ids unknown to iContactHashMap, or a null id or status,
	 * change nothing.
	 */
	private void updateStatus(String aUserID, String aUserStatus) {
		Logger.d(TAG, "updateStatus is called");

		if (aUserID == null || aUserStatus == null) {
			Logger.e(TAG, "Either aUserID or aUserStatus is null. Returing");
		} else {
			Logger.d(TAG, "Updating user with id " + aUserID + " and status " + aUserStatus);

			solmeraFacebookContact lContact = iContactHashMap.get(aUserID);
			if (lContact == null) {

			} else {
				lContact.setUserStatus(aUserStatus);

				// reload only posts its work, so this notify redraws the old lists and the posted
				// runnable redraws again once regrouped.
				reload();

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Confirmation dialog for removing a friend. On a reply without error, the user's status
	 * becomes "none" in the database, on the application-level contact and, through the scheduled
	 * updateStatus, in this adapter; the reply body is not parsed.
	 */
	private void deleteInvitation(String aUserDisplayName, final String aUserID) {
		Logger.d(TAG, "deleteInvitation called");
		if (aUserID == null) {
			Logger.e(TAG, "aUserID is null. Returning");
		} else {
			Logger.d(TAG, "aUserID is " + aUserID);

			if (iDeleteFriendConfirmationDialog != null && iDeleteFriendConfirmationDialog.isShowing()) {
				Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
				iDeleteFriendConfirmationDialog.dismiss();
			}

			iDeleteFriendConfirmationDialog = new Dialog(mContext);

			iDeleteFriendConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			iDeleteFriendConfirmationDialog.setContentView(R.layout.delete_account_dialog);

			TextView dialogTitle = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.delete_account_title);
			dialogTitle.setText(R.string.delete_friend);

			TextView contentText = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.invite_all_friends_body);

			if (aUserDisplayName != null) {
				Logger.d(TAG, "UserDisplay name is available");
				contentText.setText("Are you sure you want to unfriend " + aUserDisplayName + " in Picpal?");
			} else {
				contentText.setText("Are you sure you want to unfriend " + aUserID + " in Picpal");
			}

			TextView btnNo = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.login_alert_change);
			btnNo.setText("CANCEL");
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					iDeleteFriendConfirmationDialog.cancel();

				}
			});

			TextView btnYes = (TextView) iDeleteFriendConfirmationDialog.findViewById(R.id.login_alert_yes);
			btnYes.setText("UNFRIEND");
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes first; without a network connection only a toast is shown.
					iDeleteFriendConfirmationDialog.cancel();

					if (solmeraNetworkUtils.checkInternetConnection(mContext)) {
						Logger.d(TAG, "Clicked Yes. Sending invitation to server");

						solmeraHTTPUtils deleteHttpUtil = new solmeraHTTPUtils(mContext);
						deleteHttpUtil.registerForListener(new solmeraHTTPUtils.onServerResponse() {

							@Override
							public void onResponse(String aError, String aResponse) {
								if (aError == null) {
									Logger.d(TAG, "aError is null. Sent succesfully");

									if (aResponse != null) {
										Logger.d(TAG, "aResponse is " + aResponse);

										Logger.d(TAG, "updating database");

										// Uses the id captured from the dialog call, since this
										// reply is not parsed.
										solmeraFacebookContact.updateUserStatus(aUserID, "none");

										if (aUserID != null) {
											Logger.d(TAG, "Updating in application level about user status");

											solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
											if (lApplicationLevelUser != null) {
												Logger.d(TAG, "lApplicationUserLevel is not null. updating status");

												lApplicationLevelUser.setUserStatus("none");

												// Regroups at once when the application-level
												// contact exists; the scheduled updateStatus below
												// triggers another reload.
												reload();
											}
										}

										Logger.d(TAG, "Updating adapter");

										solmeraGenericUtils
												.scheduleOn(
														new Handler(
																Looper.getMainLooper()),
														new solmeraGenericUtils.OnScheduleCallback() {

															String iResultUserID = aUserID;
															String iResultUserStatus = "none";

															@Override
															public void scheduleCallback() {
																updateStatus(iResultUserID, iResultUserStatus);

															}
														});

									}
								}
							}
						});

						// Sent to the delete-friend URL with the contact's id under friend_id.
						deleteHttpUtil.setData( 2, FeedConfig.getInviteFacebookDeleteFriendUrl(),
								"friend_id", aUserID);
						deleteHttpUtil.sendInfoToServer();

					} else {
						Toast.makeText(mContext, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			iDeleteFriendConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			iDeleteFriendConfirmationDialog.show();
		}
	}

	/**
	 * Confirmation dialog for withdrawing a sent request; on confirm it sends the same
	 * delete-friend request as deleteInvitation and resets the status to "none" the same way.
	 */
	private void cancelSentRequestConfirm(String aUserDisplayName, final String aUserID) {
		Logger.d(TAG, "deleteInvitation called");
		if (aUserID == null) {
			Logger.e(TAG, "aUserID is null. Returning");
		} else {
			Logger.d(TAG, "aUserID is " + aUserID);

			if (iCancelSentRequestConfirmationDialog != null && iCancelSentRequestConfirmationDialog.isShowing()) {
				Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
				iCancelSentRequestConfirmationDialog.dismiss();
			}

			iCancelSentRequestConfirmationDialog = new Dialog(mContext);

			iCancelSentRequestConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			iCancelSentRequestConfirmationDialog.setContentView(R.layout.delete_account_dialog);

			TextView dialogTitle = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.delete_account_title);
			dialogTitle.setText("Cancel friend invite");

			TextView contentText = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.invite_all_friends_body);

			if (aUserDisplayName != null) {
				Logger.d(TAG, "UserDisplay name is available");
				contentText.setText("Cancel Picpal friend invite to " + aUserDisplayName);
			} else {
				contentText.setText("Cancel Picpal friend invite to " + aUserID);
			}

			TextView btnNo = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.login_alert_change);
			btnNo.setText("NO");
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					iCancelSentRequestConfirmationDialog.cancel();

				}
			});

			TextView btnYes = (TextView) iCancelSentRequestConfirmationDialog.findViewById(R.id.login_alert_yes);
			btnYes.setText("YES");
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancelling the dialog first means a repeated tap cannot send a second
					// request from this dialog.
					iCancelSentRequestConfirmationDialog.cancel();

					if (solmeraNetworkUtils.checkInternetConnection(mContext)) {
						Logger.d(TAG, "Clicked Yes. Sending invitation to server");

						solmeraHTTPUtils deleteHttpUtil = new solmeraHTTPUtils(mContext);
						deleteHttpUtil.registerForListener(new solmeraHTTPUtils.onServerResponse() {

							@Override
							public void onResponse(String aError,
									String aResponse) {
								if (aError == null) {
									Logger.d(TAG, "aError is null. Sent succesfully");

									if (aResponse != null) {
										Logger.d(TAG, "aResponse is " + aResponse);

										Logger.d(TAG, "updating database");

										// The local status is reset only after a reply with no
										// error and a non-null body.
										solmeraFacebookContact.updateUserStatus(aUserID, "none");

										if (aUserID != null) {
											Logger.d(TAG, "Updating in application level about user status");

											solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
											if (lApplicationLevelUser != null) {
												Logger.d(TAG, "lApplicationUserLevel is not null. updating status");

												lApplicationLevelUser.setUserStatus("none");

												reload();
											}
										}

										Logger.d(TAG, "Updating adapter");

										solmeraGenericUtils.scheduleOn(
												new Handler(
														Looper.getMainLooper()),
												new solmeraGenericUtils.OnScheduleCallback() {

													String iResultUserID = aUserID;
													String iResultUserStatus = "none";

													@Override
													public void scheduleCallback() {
														updateStatus(
																iResultUserID,
																iResultUserStatus);

													}
												});

									}
								}
							}
						});

						// Same URL and payload as the unfriend request.
						deleteHttpUtil.setData(
								2,
								FeedConfig.getInviteFacebookDeleteFriendUrl(),
								"friend_id", aUserID);
						deleteHttpUtil.sendInfoToServer();

					} else {
						Toast.makeText(mContext, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			iCancelSentRequestConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			iCancelSentRequestConfirmationDialog.show();
		}
	}

	/**
	 * Dialog for an incoming request with two actions: the decline button posts a delete-friend
	 * request and sets the status to "none", while the accept button posts an add-friend request
	 * and applies the status returned by the server. Without a display name the body keeps the
	 * layout's default text.
	 */
	private void pendingInvitation(String aUserDisplayName, final String aUserID) {
		Logger.d(TAG, "deleteInvitation called");
		if (aUserID == null) {
			Logger.e(TAG, "aUserID is null. Returning");
		} else {
			Logger.d(TAG, "aUserID is " + aUserID);

			if (iPendingConfirmationDialog != null && iPendingConfirmationDialog.isShowing()) {
				Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
				iPendingConfirmationDialog.dismiss();
			}

			iPendingConfirmationDialog = new Dialog(mContext);

			iPendingConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			iPendingConfirmationDialog.setContentView(R.layout.delete_account_dialog);

			TextView dialogTitle = (TextView) iPendingConfirmationDialog.findViewById(R.id.delete_account_title);
			dialogTitle.setText(R.string.pending);

			TextView contentText = (TextView) iPendingConfirmationDialog.findViewById(R.id.invite_all_friends_body);

			if (aUserDisplayName != null) {
				Logger.d(TAG, "UserDisplay name is available");
				contentText.setText( mContext.getResources().getString(R.string.pending_body) + " " + aUserDisplayName );
			}

			TextView btnNo = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_change);
			btnNo.setText(R.string.decline);
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Decline path: the dialog closes, then the delete request is sent if the
					// network is available.
					iPendingConfirmationDialog.cancel();

					if (solmeraNetworkUtils.checkInternetConnection(mContext)) {
						Logger.d(TAG, "Clicked Yes. Sending invitation to server");

						solmeraHTTPUtils deleteHttpUtil = new solmeraHTTPUtils(mContext);
						deleteHttpUtil.registerForListener(new solmeraHTTPUtils.onServerResponse() {

							@Override
							public void onResponse(String aError,
									String aResponse) {
								if (aError == null) {
									Logger.d(TAG, "aError is null. Sent succesfully");

									if (aResponse != null) {
										Logger.d(TAG, "aResponse is " + aResponse);

										Logger.d(TAG, "updating database");

										// Decline does not parse the reply; any reply without
										// error sets "none".
										solmeraFacebookContact.updateUserStatus(aUserID, "none");

										if (aUserID != null) {
											Logger.d(TAG, "Updating in application level about user status");

											solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(aUserID);
											if (lApplicationLevelUser != null) {
												Logger.d(TAG, "lApplicationUserLevel is not null. updating status");

												// Unlike the other "none" updates, no immediate
												// reload here; the scheduled updateStatus does the
												// regrouping.
												lApplicationLevelUser.setUserStatus("none");
											}
										}

										Logger.d(TAG, "Updating adapter");

										solmeraGenericUtils.scheduleOn(
												new Handler(
														Looper.getMainLooper()),
												new solmeraGenericUtils.OnScheduleCallback() {

													String iResultUserID = aUserID;
													String iResultUserStatus = "none";

													@Override
													public void scheduleCallback() {
														updateStatus(
																iResultUserID,
																iResultUserStatus);

													}
												});

									}
								}
							}
						});

						deleteHttpUtil.setData(
								2,
								FeedConfig.getInviteFacebookDeleteFriendUrl(),
								"friend_id", aUserID);
						deleteHttpUtil.sendInfoToServer();

						Toast.makeText(mContext, "Declining invitation", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			TextView btnYes = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_yes);
			btnYes.setText("ACCEPT");
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accept path: the status comes from the server reply, parsed as in
					// sendInvitation.
					iPendingConfirmationDialog.cancel();

					if (solmeraNetworkUtils.checkInternetConnection(mContext)) {
						Logger.d(TAG, "Clicked Yes. Sending invitation to server");

						// Shown before the request is sent, so it does not confirm success.
						Toast.makeText(mContext, "Being accepted", Toast.LENGTH_SHORT).show();

						solmeraHTTPUtils inviteHttpUtil = new solmeraHTTPUtils(mContext);
						inviteHttpUtil.registerForListener(new solmeraHTTPUtils.onServerResponse() {

							@Override
							public void onResponse(String aError,
									String aResponse) {
								if (aError == null) {
									Logger.d(TAG, "aError is null. Sent succesfully");

									if (aResponse != null) {
										Logger.d(TAG, "aResponse is "
												+ aResponse);

										try {
											JSONObject lResponseJSON = new JSONObject(
													aResponse);
											JSONObject lResultJSON = lResponseJSON
													.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);

											final String lResultUserID = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
											final String lResultUserStatus = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);

											Logger.d(TAG, "updating database");

											// A missing result key throws JSONException before
											// this line, so nothing is stored for a malformed
											// reply.
											solmeraFacebookContact.updateUserStatus(lResultUserID, lResultUserStatus);

											if (lResultUserID != null) {
												Logger.d(TAG, "Updating in application level about user status");

												solmeraFacebookContact lApplicationLevelUser = ( (PicpalApplication) mContext.getApplicationContext()).getFacebookContacts().get(lResultUserID);
												if (lApplicationLevelUser != null) {
													Logger.d(TAG, "lApplicationUserLevel is not null. updating status");

													lApplicationLevelUser.setUserStatus(lResultUserStatus);
												}
											}

											Logger.d(TAG, "Updating adapter");

											solmeraGenericUtils
													.scheduleOn(new Handler(
															Looper.getMainLooper()),
															new solmeraGenericUtils.OnScheduleCallback() {

																String iResultUserID = lResultUserID;
																String iResultUserStatus = lResultUserStatus;

																@Override
																public void scheduleCallback() {
																	updateStatus(
																			iResultUserID,
																			iResultUserStatus);

																}
															});

										} catch (JSONException e) {
											Logger.e(TAG, "JSONException while parsing");

											e.printStackTrace();
										} catch (Exception e) {
											Logger.e( TAG, "Exception");
											e.printStackTrace();
										}
									}
								}
							}
						});

						// Accepting uses the same add-friend URL and payload as sending an
						// invitation.
						inviteHttpUtil.setData( 2, FeedConfig.getInviteFacebookAddFriendUrl(),
								"friend_id", aUserID);
						inviteHttpUtil.sendInfoToServer();

					} else {
						Toast.makeText(mContext, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			iPendingConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			iPendingConfirmationDialog.show();
		}
	}

	/**
	 * Rebuilds both lists from the application on the main looper, so they change on the UI thread
	 * rather than during a getView call. Order matters: sorting before segregateUsers makes every
	 * group alphabetical, because grouping keeps the list order.
	 */
	public void reload() {

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// Both lists are cleared first so a repeated reload does not duplicate contacts.
				mOriginalContacts.clear();
				mContacts.clear();

				mOriginalContacts.addAll(((PicpalApplication) mContext.getApplicationContext()).getiFacebookContacts());
				mContacts.addAll(((PicpalApplication) mContext.getApplicationContext()).getiFacebookContacts());

				for (solmeraFacebookContact contact : mOriginalContacts) {
					// Indexes every contact by user id; a duplicate id keeps the later contact.
					iContactHashMap.put(contact.getUserID(), contact);
				}

				// Sorting acts on mContacts only; mOriginalContacts keeps the application's order.
				SortUsersList();
				segregateUsers();

				notifyDataSetChanged();
			}
		});

	}

	/**
	 * Rebuilds mContacts as four groups in order: "both", "system" with header, "none" with header
	 * and "may know" title, and at most four suggested contacts; each group is padded with
	 * placeholders. Contacts with other statuses are left out. Example: 2 "both" and 4 "system"
	 * give 2+1 placeholder, then 3 headers+4+2 placeholders, 12 entries or 4 rows.
	 */
	private void segregateUsers() {
		Logger.d(TAG, "Segregating friends");

		// With no contacts the lists are left as reload filled them, ungrouped.
		if (mOriginalContacts.isEmpty() || mContacts.isEmpty()) {
			Logger.w(TAG, "no contacts. Not segregating");
		} else {

			List<solmeraFacebookContact> lFriedsList;
			List<solmeraFacebookContact> lSuggestedFriedsList;
			List<solmeraFacebookContact> lFacebookFriedsList;
			List<solmeraFacebookContact> lsystemFriendsList;
			boolean lIsFriendsWithStatusSystemPresent = false;
			boolean lIsFriendsWithStatusNonePresent = false;

			lsystemFriendsList = new ArrayList<solmeraFacebookContact>();

			for (solmeraFacebookContact contact : mContacts) {
				String lStatus = contact.getUserStatus();
				if (lStatus == null) {

				} else if (lStatus.equals("system")) {
					lsystemFriendsList.add(contact);
					lIsFriendsWithStatusSystemPresent = true;
				}
			}

			if (lIsFriendsWithStatusSystemPresent) {
				Logger.d(TAG, "Friend with category both present. Adding myFriends category");
				solmeraFacebookContact lCategoryBoth = new solmeraFacebookContact();
				lCategoryBoth.setItemType("Category");
				lCategoryBoth.setUserStatus("system");

				// The same header object is inserted three times so its row is entirely header and
				// getItemViewType sees it at the row's first index.
				lsystemFriendsList.add(0, lCategoryBoth);
				lsystemFriendsList.add(0, lCategoryBoth);
				lsystemFriendsList.add(0, lCategoryBoth);
			}

			lFriedsList = new ArrayList<solmeraFacebookContact>();

			for (solmeraFacebookContact contact : mContacts) {
				String lStatus = contact.getUserStatus();
				if (lStatus == null) {

				} else if (lStatus.equals("both")) {
					lFriedsList.add(contact);
				}
			}

			Logger.d(TAG, "Destroying temp friends list");
			Logger.d(TAG, "Destroying temp invited friends list");
			Logger.d(TAG, "Destroying temp lPendingFriedsList list");

			lFacebookFriedsList = new ArrayList<solmeraFacebookContact>();

			for (solmeraFacebookContact lTempContact : mContacts) {
				String lStatus = lTempContact.getUserStatus();
				String lDisplayName = lTempContact.getiDisplayName();
				// Contacts with no status or no display name are skipped; an empty name is
				// excluded too, below.
				if (lStatus == null || lDisplayName == null) {

				} else if (lStatus.equals("none")) {
					if (!lDisplayName.isEmpty()) {
						lFacebookFriedsList.add(lTempContact);
						lIsFriendsWithStatusNonePresent = true;
					}
				}
			}

			if (lIsFriendsWithStatusNonePresent) {
				Logger.d(TAG, "Friend with category both present. Adding myFriends category");
				solmeraFacebookContact lCategoryNone = new solmeraFacebookContact();
				lCategoryNone.setItemType("Category");
				lCategoryNone.setUserStatus("none");

				solmeraFacebookContact lCategoryYouMayKnow = new solmeraFacebookContact();
				lCategoryYouMayKnow.setItemType("CategoryMayKnow");

				// Inserting at the front in reverse leaves three "none" headers followed by three
				// "may know" items, giving a header row then a title row above the contacts.
				lFacebookFriedsList.add(0, lCategoryYouMayKnow);
				lFacebookFriedsList.add(0, lCategoryYouMayKnow);
				lFacebookFriedsList.add(0, lCategoryYouMayKnow);

				lFacebookFriedsList.add(0, lCategoryNone);
				lFacebookFriedsList.add(0, lCategoryNone);
				lFacebookFriedsList.add(0, lCategoryNone);
			}

			lSuggestedFriedsList = new ArrayList<solmeraFacebookContact>();
			int lSuggestedFriendCount = 0;

			for (solmeraFacebookContact lTempContact : mContacts) {
				String lStatus = lTempContact.getUserStatus();
				String lDisplayName = lTempContact.getiDisplayName();
				String lShownStatus = lTempContact.getContactShownStatus();

				Logger.d(TAG, "Suggested lStatus: " + lStatus + " lDisplayName: " + lDisplayName);

				if (lStatus == null) {

				} else if (lStatus.equals("suggested")) {

					// Only suggestions with a shown status other than "never" qualify, and the
					// counter stops after four, taken in sorted order.
					if (lShownStatus != null && !lShownStatus.equals("never")) {
						if (lSuggestedFriendCount < 4) {
							lSuggestedFriedsList.add(lTempContact);
							lSuggestedFriendCount++;
						}
					}
				}
			}

			// Clearing is safe because every group is held in its own list; mOriginalContacts is
			// refilled from the application so the filter sees contacts without headers or
			// placeholders.
			mContacts.clear();
			mOriginalContacts.clear();
			mOriginalContacts.addAll(((PicpalApplication) mContext.getApplicationContext()).getiFacebookContacts());

			mContacts.addAll(lFriedsList);
			// Each addExtraDummyData call appends to mContacts, so it must follow the addAll of
			// its group to pad that group.
			addExtraDummyData(lFriedsList, 3);
			mContacts.addAll(lsystemFriendsList);
			addExtraDummyData(lsystemFriendsList, 3);
			mContacts.addAll(lFacebookFriedsList);
			addExtraDummyData(lFacebookFriedsList, 3);

			mContacts.addAll(lSuggestedFriedsList);
			// The suggested group is padded to a multiple of four, matching its four-cell row
			// layout.
			addExtraDummyData(lSuggestedFriedsList, 4);

			Logger.d(TAG, "Friends list after segregation is " + mOriginalContacts.toString());

			Logger.d(TAG, "Destroying temp lFacebookFriedsList list");
		}
	}

	/**
	 * Paints a downloaded image into the row view passed in, but only in the cell whose stored
	 * image id and user id both match, so a recycled view now showing another contact keeps its
	 * picture.
	 */
	public void updateProfileImage(String aUserID, String aImageID, String aImagePath, View aView) {

		// Any missing id, path or view ends the call with only a log entry.
		if (aImageID == null || aImagePath == null || aImagePath.isEmpty() || aView == null || aUserID == null || aUserID.isEmpty()) {
			Logger.e(TAG, "Error updating");
		} else {
			Logger.d(TAG, "updating image for image ID " + aImageID);

			if (aView.getTag() instanceof ViewHolder) {
				ViewHolder lViewHolder = (ViewHolder) aView.getTag();

				if (lViewHolder == null) {
					Logger.w(TAG, "lViewHolder is null. Continue");

				} else {
					for (int i = 0; i < 3; i++) {
						if (lViewHolder.iUserImageID[i] != null && lViewHolder.iUserImageID[i].equals(aImageID)) {
							if (lViewHolder.iUserID[i] != null && lViewHolder.iUserID[i].equals(aUserID)) {
								Logger.d(TAG, "Image ID matches with visible imageID");

								// The global config chooses Picasso or Glide; both draw a circular
								// 40 by 40 thumbnail.
								if (solmeraConfig.getInstance().isPicassoEnabled()) {
									solmeraImageUtils.displayPicassoCircularThumbnail(mContext, aImagePath, 40, 40,
											lViewHolder.userProfileImage[i]);
								} else {
									solmeraImageUtils.displayGlideCircularThumbnail(mContext, aImagePath, 40, 40,
											lViewHolder.userProfileImage[i]);
								}
							}
						}
					}
				}

			} else if (aView.getTag() instanceof SuggestedFriendsViewHolder) {
				SuggestedFriendsViewHolder lViewHolder = (SuggestedFriendsViewHolder) aView.getTag();

				if (lViewHolder == null) {
					Logger.w(TAG, "lViewHolder is null. Continue");

				} else {
					// Checks all four suggested cells, since the same contact could be in any
					// cell.
					for (int i = 0; i < 4; i++) {
						if (lViewHolder.iUserImageID[i] != null && lViewHolder.iUserImageID[i].equals(aImageID)) {
							if (lViewHolder.iUserID[i] != null && lViewHolder.iUserID[i].equals(aUserID)) {
								Logger.d(TAG, "Image ID matches with visible imageID");

								if (solmeraConfig.getInstance().isPicassoEnabled()) {
									solmeraImageUtils.displayPicassoCircularThumbnail(mContext, aImagePath, 40, 40,
											lViewHolder.userProfileImage[i]);
								} else {
									solmeraImageUtils.displayGlideCircularThumbnail(mContext, aImagePath, 40, 40,
											lViewHolder.userProfileImage[i]);
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Clears every in-progress flag so the next bind may start those downloads again; requests
	 * already started are not stopped here, and their callbacks still arrive.
	 */
	public void disableDownload() {
		Logger.d(TAG, "disableDownload()++");

		if (iInProgressContactsHashMap == null || iInProgressContactsHashMap.isEmpty()) {
			Logger.e(TAG, "mOriginalContacts is either empty or null");
			Logger.d(TAG, "disableDownload()--");
		} else {
			for (solmeraFacebookContact lContact : iInProgressContactsHashMap.values()) {
				lContact.setDownloadInProgress(false);
			}

			iInProgressContactsHashMap.clear();

			Logger.d(TAG, "disableDownload()--");
		}
	}

	/**
	 * Binds one cell of a three-cell row. A null contact, or an id that is empty or the
	 * placeholder id, makes the cell invisible and unclickable; otherwise it shows the name,
	 * restores the selection mark and shows the cached image, the default picture, or starts a
	 * download.
	 */
	private void assignContactInfo(solmeraFacebookContact aContact,
			ViewHolder aHolder, int aPositionX, int aPositionY) {
		Logger.d(TAG, "assignContactInfo()++");

		if (aContact == null || aHolder == null) {
			Logger.e(TAG, "Either aContact or holder is null. Return");

			// Only the holder is checked; the cell's container may still be null in a layout
			// missing it.
			if (aHolder != null) {
				if (aHolder.iUserInfoContainer[aPositionY] != null) {
					aHolder.iUserInfoContainer[aPositionY].setVisibility(View.INVISIBLE);
					aHolder.iUserInfoContainer[aPositionY].setOnClickListener(null);
				}
			}

			Logger.d(TAG, "assignContactInfo()--");
		} else {
			String lUserID = aContact.getUserID();
			Logger.d(TAG, "lUserID: " + lUserID);

			// Placeholder cells use INVISIBLE so they keep their width in the row.
			if (lUserID == null || lUserID.isEmpty() || lUserID.equals(FRIEND_DUMMY)) {
				aHolder.iUserInfoContainer[aPositionY].setVisibility(View.INVISIBLE);
				aHolder.iUserInfoContainer[aPositionY].setOnClickListener(null);
			} else {
				aHolder.iUserInfoContainer[aPositionY].setVisibility(View.VISIBLE);
				aHolder.iUserInfoContainer[aPositionY].setOnClickListener(this);
				// The holder in the tag lets onClick find the row's per-cell arrays.
				aHolder.iUserInfoContainer[aPositionY].setTag(aHolder);
				aHolder.userProfileImage[aPositionY].setTag(aPositionY);

				aHolder.userName[aPositionY].setText(aContact.getiDisplayName());

				aHolder.iUserID[aPositionY] = lUserID;
				aHolder.iUserImageID[aPositionY] = aContact.getUserImageID();

				Logger.d(TAG, "Contact imageID to download is " + aContact.getUserImageID() + " and display name is "
						+ aContact.getiDisplayName());

				// Recycled views carry the previous contact's mark, so the mark is set from the
				// selection list on every bind.
				if (mSelectedUsersList.contains(lUserID)) {
					changeSelectorVisibilty(aHolder, aPositionY, true);
				} else {
					changeSelectorVisibilty(aHolder, aPositionY, false);
				}

				// The literal text "null" is treated like a missing image id.
				if (aContact.getUserImageID() == null || aContact.getUserImageID().isEmpty() || aContact.getUserImageID().equals("null")) {
					Logger.w(TAG, "imageID is null for display name " + aContact.getiDisplayName());
					aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
				} else if (iPicpalEngine != null) {
					final solmeraFacebookContact lContactData = aContact;

					Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
					// The engine returns the cached file path for the image id, or null when no
					// file exists.
					String lFilePath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
					if (lFilePath == null) {
						Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());
						aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
						// The contact's flag keeps repeated binds while scrolling from starting
						// the same download twice; it is set and recorded before the request
						// starts.
						if (lContactData.isDownloadInProgress()) {

						} else {
							Logger.d(TAG, "isDownloadInProgress: " + lContactData.isDownloadInProgress());
							lContactData.setDownloadInProgress(true);
							iInProgressContactsHashMap.put(lContactData.getUserID(), lContactData);
							downloadImage(aHolder.iUserImageID[aPositionY], aHolder.iUserID[aPositionY]);
						}
					} else {
						Logger.d(TAG, "ImageFile exists for username " + lContactData.getiDisplayName());
						String lUserImageID = aHolder.iUserImageID[aPositionY];
						if (lUserImageID != null && lUserImageID.equals(lContactData.getUserImageID())) {
							Logger.d(TAG, "circular image for username " + lContactData.getiDisplayName());

							// Draws the cached file as a 40 by 40 circular thumbnail with the
							// configured loader.
							if (solmeraConfig.getInstance().isPicassoEnabled())
								solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lFilePath, 40, 40,
										aHolder.userProfileImage[aPositionY]);
							else {
								solmeraImageUtils.displayGlideCircularThumbnail(mContext, lFilePath, 40, 40,
										aHolder.userProfileImage[aPositionY]);

							}
						} else {
							Logger.d(TAG, "defualt for username " + aContact.getiDisplayName());
							aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
						}
					}
				}
				Logger.d(TAG, "assignContactInfo()--");
			}
		}
	}

	/**
	 * Same binding as assignContactInfo for the four-cell suggested row, except that placeholder
	 * or missing contacts are set GONE, so the cell takes no space.
	 */
	private void assignSuggestedContactInfo(solmeraFacebookContact aContact,
			SuggestedFriendsViewHolder aHolder, int aPositionX, int aPositionY) {
		Logger.d(TAG, "assignContactInfo()++");

		if (aContact == null || aHolder == null) {
			Logger.e(TAG, "Either aContact or holder is null. Return");

			if (aHolder != null) {
				if (aHolder.iUserInfoContainer[aPositionY] != null) {
					aHolder.iUserInfoContainer[aPositionY].setVisibility(View.INVISIBLE);
					aHolder.iUserInfoContainer[aPositionY].setOnClickListener(null);
				}
			}

			Logger.d(TAG, "assignContactInfo()--");
		} else {
			String lUserID = aContact.getUserID();
			Logger.d(TAG, "lUserID: " + lUserID);

			if (lUserID == null || lUserID.isEmpty() || lUserID.equals(FRIEND_DUMMY)) {
				// GONE collapses the cell, unlike the INVISIBLE used for ordinary rows.
				aHolder.iUserInfoContainer[aPositionY].setVisibility(View.GONE);
				aHolder.iUserInfoContainer[aPositionY].setOnClickListener(null);
			} else {
				aHolder.iUserInfoContainer[aPositionY].setVisibility(View.VISIBLE);
				aHolder.iUserInfoContainer[aPositionY].setOnClickListener(this);
				aHolder.iUserInfoContainer[aPositionY].setTag(aHolder);
				aHolder.userProfileImage[aPositionY].setTag(aPositionY);

				aHolder.userName[aPositionY].setText(aContact.getiDisplayName());

				aHolder.iUserID[aPositionY] = lUserID;
				aHolder.iUserImageID[aPositionY] = aContact.getUserImageID();

				Logger.d(TAG, "Contact imageID to download is " + aContact.getUserImageID() + " and display name is "
						+ aContact.getiDisplayName());

				// The suggested mark method hides unselected marks with GONE rather than
				// INVISIBLE.
				if (mSelectedUsersList.contains(lUserID)) {
					changeSuggestedSelectorVisibilty(aHolder, aPositionY, true);
				} else {
					changeSuggestedSelectorVisibilty(aHolder, aPositionY, false);
				}

				if (aContact.getUserImageID() == null || aContact.getUserImageID().isEmpty() || aContact.getUserImageID().equals("null")) {
					Logger.w(TAG, "imageID is null for display name " + aContact.getiDisplayName());
					aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
				} else if (iPicpalEngine != null) {
					final solmeraFacebookContact lContactData = aContact;

					Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
					// Same cache lookup and download logic as ordinary rows, sharing the
					// in-progress flag on the contact.
					String lFilePath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
					if (lFilePath == null) {
						Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());
						aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
						if (lContactData.isDownloadInProgress()) {

						} else {
							Logger.d(TAG, "isDownloadInProgress: " + lContactData.isDownloadInProgress());
							lContactData.setDownloadInProgress(true);
							iInProgressContactsHashMap.put(lContactData.getUserID(), lContactData);
							downloadImage(aHolder.iUserImageID[aPositionY], aHolder.iUserID[aPositionY]);
						}
					} else {
						Logger.d(TAG, "ImageFile exists for username " + lContactData.getiDisplayName());
						String lUserImageID = aHolder.iUserImageID[aPositionY];
						if (lUserImageID != null && lUserImageID.equals(lContactData.getUserImageID())) {
							Logger.d(TAG, "circular image for username " + lContactData.getiDisplayName());

							if (solmeraConfig.getInstance().isPicassoEnabled())
								solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lFilePath, 40, 40,
										aHolder.userProfileImage[aPositionY]);
							else {
								solmeraImageUtils.displayGlideCircularThumbnail(mContext, lFilePath, 40, 40,
										aHolder.userProfileImage[aPositionY]);

							}
						} else {
							Logger.d(TAG, "defualt for username " + aContact.getiDisplayName());
							aHolder.userProfileImage[aPositionY].setImageResource(R.drawable.default_profile_pic);
						}
					}
				}
				Logger.d(TAG, "assignContactInfo()--");
			}
		}
	}

	/**
	 * Sets a 3dp stroke in the given color resource on the view's background, which must be a
	 * GradientDrawable or the cast throws.
	 */
	private void changeStokeColor(View aView, int aColor) {
		Logger.d(TAG, "changeStokeColor()++");

		if (aView == null) {
			Logger.e(TAG, "aView is null. Return");
		} else {
			GradientDrawable lDrawable = (GradientDrawable) aView.getBackground();

			if (lDrawable == null) {
				Logger.e(TAG, "lDrawable is null");
			} else {
				lDrawable.setStroke((int) solmeraGenericUtils.convertDpToPixel(3, mContext), mContext.getResources().getColor(aColor));

				Logger.d(TAG, "changeStokeColor()--");
			}
		}
	}

	/**
	 * Selected cells get the selected background and a visible mark; unselected cells get the
	 * plain circle and an INVISIBLE mark, which keeps its space. An index outside 0..2 changes
	 * only the background.
	 */
	private void changeSelectorVisibilty(ViewHolder aHolder, int aPosition,
			boolean aShouldShow) {
		Logger.d(TAG, "changeSelectorVisibilty()++");

		// -1 is the onClick value for an unknown cell and leaves everything unchanged.
		if (aPosition == -1 || aHolder == null) {

		} else {
			int lVisibility = View.GONE;
			if (aShouldShow) {
				lVisibility = View.VISIBLE;
				aHolder.userProfileImage[aPosition].setBackgroundResource(R.drawable.new_select_friend_selected_background);
			} else {
				lVisibility = View.INVISIBLE;
				aHolder.userProfileImage[aPosition].setBackgroundResource(R.drawable.new_circular_background);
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

			default:
				break;
			}

			Logger.d(TAG, "changeSelectorVisibilty()--");
		}
	}

	/**
	 * Four-cell version of changeSelectorVisibilty; unselected marks become GONE.
	 */
	private void changeSuggestedSelectorVisibilty(SuggestedFriendsViewHolder aHolder, int aPosition, boolean aShouldShow) {
		Logger.d(TAG, "changeSelectorVisibilty()++");

		if (aPosition == -1 || aHolder == null) {

		} else {
			int lVisibility = View.GONE;
			if (aShouldShow) {
				lVisibility = View.VISIBLE;
				aHolder.userProfileImage[aPosition].setBackgroundResource(R.drawable.new_select_friend_selected_background);
			} else {
				lVisibility = View.GONE;
				aHolder.userProfileImage[aPosition].setBackgroundResource(R.drawable.new_circular_background);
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

			default:
				break;
			}

			Logger.d(TAG, "changeSelectorVisibilty()--");
		}
	}

	// Pads the group with placeholder contacts so it fills complete rows
	private void addExtraDummyData(List<solmeraFacebookContact> aContact, int aMaxSize) {
		Logger.d(TAG, "addExtraDummyData()++");

		if (aContact == null) {
			Logger.d(TAG, "addExtraDummyData()--");
		} else {
			// Example with a group size of 3: 4 contacts give 4%3=1, so 3-1=2 placeholders and 6
			// entries; 6 contacts give 0; an empty group gets none.
			int lContactSize = aContact.size();
			Logger.d(TAG, "addExtraDummyData: lContactSize: " + lContactSize);
			// When the size already divides evenly the remainder is replaced by aMaxSize, making
			// the fill 0 instead of a whole extra row.
			int lListSizeToFill = aMaxSize - (lContactSize % aMaxSize == 0 ? aMaxSize : (lContactSize % aMaxSize));
			Logger.d(TAG, "addExtraDummyData: lListSizeToFill: " + lListSizeToFill);

			for (int i = 0; i < lListSizeToFill; i++) {
				solmeraFacebookContact lDummyContact = new solmeraFacebookContact();
				lDummyContact.setUserID(FRIEND_DUMMY);

				// Placeholders are appended to mContacts, not to aContact, so the caller must add
				// the group to mContacts just before this call.
				mContacts.add(lDummyContact);
			}

			Logger.d(TAG, "addExtraDummyData()--");
		}
	}
}
