/*
 * Searches other users by name, shows the matches in a list, and keeps each row's picture and
 * status current. Typing three or more characters or tapping the search button calls searchUser,
 * which checks connectivity, URL-encodes the text and asks the engine singleton to search. The
 * result is posted to the main thread, where filterUsersAndUpdate drops entries without an ID and
 * the logged-in user before loading the adapter. Finished picture downloads and "RefreshContact"
 * local broadcasts both find the visible row for a user ID with getViewOfVisibleContacts and
 * redraw only that row.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.MyFriendsListAdapter;
import com.solmera.picpal.adapter.SearchUserAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchFriendActivity extends GroupieBaseActivity implements View.OnClickListener, SearchUserAdapter.OnImageDownloadListener, TextWatcher
{
	/**
	 * Reassigned in onCreate and used only to get the class name for the analytics event strings.
	 */
	SearchFriendActivity myThis = this;

	private static final String TAG = "SearchFriendActivity";

	private EditText iEnteredName;

	private solmeraDialogUtils iDialogUtils;
	private ArrayList<solmeraFacebookContact> iSearchedContacts;
	private ListView iSearchedUsersList;
	private solmeraPicpalEngine iSolmeraPicpalEngine;
	private SearchUserAdapter iAdapter;
	RelativeLayout iSearchButton;
	RelativeLayout iActionbar;
	TextView iActionbarTitle;
	ImageView iActionbarMenu;
	private ProgressDialog iProgressDialog;
	private ImageView iSearchIcon;
	private TextView iEmptyTextView;
	private ProgressBar iProgress;
	/**
	 * Length of the text at the last text change; filterUsersAndUpdate uses it to choose between
	 * showing the empty message (3 or more) and hiding both list and message. The search-button
	 * path does not update it.
	 */
	private int iCharacterCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myThis = this;
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":started");		
		setContentView(R.layout.activity_search_friend);
		iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);

		iDialogUtils = new solmeraDialogUtils();

		iSearchedContacts = new ArrayList<solmeraFacebookContact>();
		iSearchIcon = (ImageView) findViewById(R.id.search_icon_button);
		iProgress = (ProgressBar)findViewById(R.id.searching_progress);	
		iEnteredName = (EditText) findViewById(R.id.search_username_edittext);
		// The activity is its own TextWatcher, so every edit runs afterTextChanged and may start a
		// search.
		iEnteredName.addTextChangedListener(this);
		iEmptyTextView = (TextView)findViewById(R.id.empty_list_message_text);
		// Hidden until a search of at least three characters yields no usable contacts.
		iEmptyTextView.setVisibility(View.INVISIBLE);
		iSearchedUsersList = (ListView) findViewById(R.id.search_friend_list);
		iSearchButton = (RelativeLayout) findViewById(R.id.search_friend_button);
		iActionbar = (RelativeLayout) findViewById(R.id.actionbar_layout);
		iActionbar.setBackgroundResource(android.R.color.transparent);
		iActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		iActionbarTitle.setTextColor(getResources().getColor(android.R.color.black));
		iActionbarTitle.setText(R.string.search_friend_activity_title);
		iActionbarMenu = (ImageView) findViewById(R.id.actionbar_menu);
		iActionbarMenu.setImageResource(R.drawable.action_cancel);		
		iActionbarMenu.setOnClickListener(this);



		iSearchButton.setOnClickListener(this);
		// The adapter reports finished picture downloads back through OnImageDownloadComplete,
		// which is registered on the next lines.
		iAdapter = new SearchUserAdapter(this, R.layout.myfriends_category_item, iSearchedContacts);
		iSearchedUsersList.setAdapter(iAdapter);
		iAdapter.setImageDownloadListener(this);	
		// Paired with UnregisterBroadcastReceiver in onDestroy; the receiver stays active for the
		// whole life of the activity, including while paused.
		registerForLocalBroadcastListener();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":ended");
		solmeraFlurryUtils.endSession(this);
		UnregisterBroadcastReceiver();
		// Walks the whole view tree from the root so that drawables and bitmaps stop referencing
		// their views once the activity is gone.
		unbindDrawables(findViewById(R.id.search_root_view));
		System.gc();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.search_friend_button:
			{
				Logger.d(TAG, "search button clicked");
				// Disables the button for 500 ms so quick repeated taps do not start overlapping
				// searches.
				disableClickForView(v, 500);
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":search friend button pressed");	
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":search friend button pressed"), null);
				searchUser();
			}
			break;
			case R.id.actionbar_menu:
			{
				Logger.d(TAG, "close button clicked");
				// Cancels the engine's pending search before closing, so its callback does not go
				// on to update this finishing screen.
				iSolmeraPicpalEngine.cancelSearchForUser();
				// Both runnables are posted to the same main-thread queue, so the keyboard is
				// hidden before finish runs.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{		
					@Override
					public void run()
					{
						HideKeyBoard();
					}
				});
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{		
					@Override
					public void run()
					{
						finish();
					}
				});
			}	
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Binding the rows again starts the picture downloads that onPause stopped.
		iAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops new picture downloads and clears the engine's queued requests while the screen is
		// hidden; onResume rebinds the rows to start them again.
		iAdapter.disableDownload();
		iSolmeraPicpalEngine.clearAllPictureRequests();
	}

	/**
	 * Two paths: an empty list means no results, otherwise the list is filtered. For empty input
	 * with aCharacterCount 2, the list and the message are both hidden and the adapter keeps its
	 * old data. With aCharacterCount 5, the message shows and the adapter gets an empty list.
	 */
	private void filterUsersAndUpdate(ArrayList<solmeraFacebookContact> aSearchedContactsList, int aCharacterCount)
	{
		Logger.d(TAG, "filterUsers()++");
		if(aSearchedContactsList == null)
		{
			Logger.e(TAG, "aSearchedContactslist is null. Return");
			Logger.d(TAG, "filterUsers()--");
			return;
		}

		Logger.d(TAG, "aSearchedContactsList size is "+aSearchedContactsList.size());

		ArrayList<solmeraFacebookContact> lNewContact = new ArrayList<solmeraFacebookContact>();
		if(aSearchedContactsList.isEmpty())
		{
			if(aCharacterCount >= 3)
			{
				Logger.d(TAG, "aSearchedContactsList is empty");
				lNewContact.addAll(aSearchedContactsList);
				iSearchedUsersList.setVisibility(View.INVISIBLE);
				iEmptyTextView.setVisibility(View.VISIBLE);
				iAdapter.loadNewData(lNewContact);
			}
			else
			{
				iSearchedUsersList.setVisibility(View.INVISIBLE);
				iEmptyTextView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			// Skips contacts with no user ID and the logged-in user, so people never see
			// themselves in the results.
			for(solmeraFacebookContact lContact : aSearchedContactsList)
			{
				String lUserID = lContact.getUserID();
				if(lUserID == null)
				{
					continue;
				}

				if(lUserID.equals(iSolmeraPicpalEngine.getProfileUser().getmUserID()))
				{
					continue;
				}
				lNewContact.add(lContact);
			}
			// If every result was removed, for example when the only match was the logged-in user,
			// the empty message is shown instead of a blank list.
			if(lNewContact.isEmpty())
			{
				iSearchedUsersList.setVisibility(View.INVISIBLE);
				iEmptyTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				iSearchedUsersList.setVisibility(View.VISIBLE);
				iEmptyTextView.setVisibility(View.INVISIBLE);
			}
			iAdapter.loadNewData(lNewContact);

			Logger.d(TAG, "After filtering out. Searched contacts size is "+lNewContact.size());
			Logger.d(TAG, "filterUsers()--");
		}

	}

	@Override
	public void OnImageDownloadComplete(String aError, String aUserID, final String aProfileImageID, final String lImagePath)
	{
		Logger.d(TAG, "OnImageDownloadComplete()++");
		if(aError != null)
		{
			Logger.e(TAG, aError);
		}
		else
		{
			// Update Adapter with new image
			final View lVisibleItem = getViewOfVisibleContacts(aUserID);
			if(lVisibleItem == null)
			{
				Logger.e(TAG, "lVisibleListItems is empty");
			}
			else
			{
				Logger.d(TAG, "lVisibleITem found");
				final String aUserIDClone = aUserID;
				// Posted to the main looper so that the row view is only touched on the UI thread,
				// whichever thread the download reports on.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						iAdapter.updateProfileImage(aUserIDClone, aProfileImageID, lImagePath, lVisibleItem);
					}
				});
				Logger.d(TAG, "OnImageDownloadComplete()--");
			}
		}
	}

	/**
	 * Returns the on-screen row whose view holder carries the given user ID, or null. Child
	 * indices are relative to the first visible position: with first 10 and last 14, children 0 to
	 * 4 are checked.
	 */
	View getViewOfVisibleContacts(String aPicpalUserID)
	{
		if (aPicpalUserID == null) {
			Logger.d(TAG, "ID is null. Return");
			return null;
		}

		Logger.d(TAG, "getViewOfVisibleContacts()++");

		int lStart = iSearchedUsersList.getFirstVisiblePosition();
		int lEnd = iSearchedUsersList.getLastVisiblePosition();

		Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);

		for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
			View lView = iSearchedUsersList.getChildAt(lCount);
			if (lView == null) {
				Logger.d(TAG, "lView is null. Getting view holder");
			} else {
				// Rows tagged with a category holder are header rows, not user rows, so they are
				// skipped.
				if (lView.getTag() instanceof MyFriendsListAdapter.CategoryViewHolder) {
					continue;
				}

				// Any other tag is cast to the search adapter's holder; a row with no tag is
				// logged and skipped.
				SearchUserAdapter.ViewHolder lHolder = (SearchUserAdapter.ViewHolder) lView.getTag();
				if (lHolder == null) {
					Logger.d(TAG, "lHolder is null. continue");
				} else {
					String lUserID = lHolder.iUserID;
					if (lUserID == null) {
						continue;
					}
					if (lUserID.equals(aPicpalUserID)) {
						Logger.d(TAG, "match found. Returning view");
						return lView;
					}
				}
			}
		}
		Logger.d(TAG, "getViewOfVisibleContacts()++");
		return null;
	}


	private void registerForLocalBroadcastListener()
	{
		IntentFilter lFilter = new IntentFilter("RefreshContact");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, lFilter);
	}

	/**
	 * Handles "RefreshContact" broadcasts that carry "UserID" and "UserStatus" extras; if either
	 * extra is missing, nothing is updated.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{		
			Logger.d(TAG, "Broadcast message received");
			String lAction = aIntent.getAction();
			if(lAction != null && lAction.equals("RefreshContact"))
			{
				Logger.d(TAG, "Broadcast to refresh contact");
				final String lUserID = aIntent.getStringExtra("UserID");
				final String lUserStatus = aIntent.getStringExtra("UserStatus");
				if(iAdapter == null || lUserID == null || lUserStatus == null)
				{
					Logger.e(TAG, "Any of received parameter is null. Cannot proceed");
				}
				else
				{
					// Updates the stored data first, so that rows bound later show the new status;
					// the three-argument call then redraws the row already on screen.
					iAdapter.updateUserStatus(lUserID, lUserStatus);
					View lVisibleItem = getViewOfVisibleContacts(lUserID);
					if(lVisibleItem == null)
					{
						Logger.e(TAG, "lVisibleListItems is empty");
					}
					else
					{
						Logger.d(TAG, "lVisibleITem found");
						iAdapter.updateUserStatus(lUserID, lUserStatus, lVisibleItem);
					}
				}
			}
		}
	};

	private void UnregisterBroadcastReceiver()
	{
		Logger.d(TAG, "Unregistering local broadcast receiver");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Example: "ab" sets the count to 2 and passes an empty list, which hides the list and the
	 * message. "abc" sets the count to 3 and starts a search. Each further character starts
	 * another search.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		if (s == null)
		{
			Logger.d(TAG, "s is null. Return");
			return;
		}
		
		String lEnteredString = s.toString();
		if (lEnteredString != null && lEnteredString.length() >= 3)
		{
			Logger.d(TAG, "searching for user " + lEnteredString);
			iCharacterCount = lEnteredString.length();
			searchUser();
		}
		else
		{
			Logger.w(TAG, "lEntered text is either null or length is less than 3. Return");
			if(lEnteredString != null)
			{
				iCharacterCount = lEnteredString.length();
				ArrayList<solmeraFacebookContact> lList = new ArrayList<solmeraFacebookContact>();
				filterUsersAndUpdate(lList, iCharacterCount);
			}
		}
	}

	/**
	 * Synchronized because both the text watcher and the button call it. Every outcome that needs
	 * UI work is posted to the main looper.
	 */
	private synchronized void searchUser()
	{
		Logger.d(TAG, "searchUser()++");

		if (!solmeraNetworkUtils.checkInternetConnection(this))
		{
			solmeraNetworkUtils.showNoInternetToast(this);
			Logger.d(TAG, "searchUser()--");
			return;
		}

		String lContactName;
		lContactName = iEnteredName.getText().toString();
		if (lContactName == null)
		{
			Logger.e(TAG, "lEntered Name is null. Return");
			Logger.d(TAG, "searchUser()--");
			return;
		}

		Logger.d(TAG, "searching for contactname " + lContactName);

		// Checked before the length test, so "   " (three spaces) gets the "enter a name" toast
		// rather than a search.
		if (lContactName.replace(" ", "").isEmpty())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{		
				@Override
				public void run()
				{
					Toast.makeText(SearchFriendActivity.this, "Please enter a name to search", Toast.LENGTH_LONG).show();
				}
			});
			Logger.d(TAG, "searchUser()--");			
		}
		else if(lContactName.length() < 3)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{		
				@Override
				public void run()
				{
					Toast.makeText(SearchFriendActivity.this, "Minimum 3 charecters required to search", Toast.LENGTH_LONG).show();
				}
			});
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{		
				@Override
				public void run()
				{
					iProgress.setVisibility(View.VISIBLE);
					iSearchIcon.setVisibility(View.INVISIBLE);
				}
			});
			try
			{
				// Encoded so that spaces and other special characters survive being placed in the
				// request, e.g. "ann lee" becomes "ann+lee".
				lContactName = URLEncoder.encode(lContactName, "UTF-8");
			}
			catch (Exception aException)
			{
				Logger.e(TAG, "Exception while encoding");
				aException.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{		
					@Override
					public void run()
					{
						Toast.makeText(SearchFriendActivity.this, "Error while processing. Please try again.", Toast.LENGTH_LONG).show();
						iProgress.setVisibility(View.INVISIBLE);
						iSearchIcon.setVisibility(View.VISIBLE);
					}
				});
				Logger.d(TAG, "searchUser()--");
				return;
			}
			// Stops downloads and clears queued picture requests for the old results before the
			// new search replaces them.
			iAdapter.disableDownload();
			iSolmeraPicpalEngine.clearAllPictureRequests();
			iSolmeraPicpalEngine.searchUser(lContactName, new solmeraPicpalEngineCallbacks.OnUserSearchListener()
			{

				@Override
				public void onUserSearchComplete(String aError, ArrayList<solmeraFacebookContact> aSearchResult)
				{
					Logger.d(TAG, "onUserSearchComplete()++");	
					// The spinner is hidden and the search icon restored on every outcome, error
					// or not.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{		
						@Override
						public void run()
						{
							iProgress.setVisibility(View.INVISIBLE);
							iSearchIcon.setVisibility(View.VISIBLE);
						}
					});
					if (aError != null)
					{
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{		
							@Override
							public void run()
							{
								// There was an error search for contact
								iDialogUtils.showDialogWithoutTitleAndOneOption(SearchFriendActivity.this,
										"Error in searching. Try again later.", "OK", false, new solmeraDialogUtils.OnDialogButtonsWithOneOptionClickListener()
										{
											@Override
											public void onYesButtonClick()
											{
												iDialogUtils.dismiss();
											}
										});
							}
						});
					}
					else
					{
						// A null result only shows the empty message; the list and the adapter
						// keep their previous contents.
						if (aSearchResult == null)
						{
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{		
								@Override
								public void run()
								{
									iEmptyTextView.setVisibility(View.VISIBLE);
								}
							});
						}
						else
						{
							// Init hands the result list into the anonymous runnable, which keeps
							// it only until run completes.
							new Handler(Looper.getMainLooper()).post(new Runnable()								
							{	
								ArrayList<solmeraFacebookContact> iList = null;
								Runnable Init(ArrayList<solmeraFacebookContact> aList)
								{
									iList = aList;
									return this;
								}
								
								@Override
								public void run()
								{
									// Reads iCharacterCount when the runnable runs, so a later
									// edit can change how an empty result is shown.
									filterUsersAndUpdate(iList, iCharacterCount);
									iList = null;
								}
							}.Init(aSearchResult));
						}
					}
				}
			});
		}
	}

	/**
	 * Clears background callbacks and image bitmaps depth-first, then removes children from each
	 * non-list container.
	 */
	private void unbindDrawables(View view)
	{

		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView)
		{
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(null);
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++)
			{
				unbindDrawables(viewGroup.getChildAt(i));
			}

			// AdapterView does not support removeAllViews and throws if it is called, so list
			// views keep their children.
			if (!(view instanceof AdapterView))
			{
				viewGroup.removeAllViews();
			}

		}
	}

	@SuppressWarnings("deprecation")
	private void HideKeyBoard()
	{
		Logger.d(TAG, "HideKeyBoard called");
		try
		{
			if (getWindow() == null)
			{
				Logger.e(TAG, "getWindow is null. Return");
				return;
			}
			if(getWindow().getDecorView() == null)
			{
				Logger.e(TAG, "getDecorView is null");
			}
			else
			{
				// Sets the window to keep the soft keyboard hidden, then asks the input method
				// manager to hide it using the decor view's window token.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				InputMethodManager lManager = (InputMethodManager) (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder lBinder = getWindow().getDecorView().getWindowToken();
				if (lManager != null && lBinder != null)
				{
					Logger.d(TAG, "lManager is not ");
					lManager.hideSoftInputFromWindow(lBinder, 0);
				}
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Exception in hidekeyboard()");
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses and clears the dialog field, so a second call does nothing.
	 */
	private void resetProgressDialog()
	{
		Logger.d(TAG, "resetProgressDialog()++");
		if (iProgressDialog != null)
		{
			Logger.d(TAG, "resetProgressDialog: iProgressDialog is not null. Dismissing");
			iProgressDialog.dismiss();
			iProgressDialog = null;
		}
		Logger.d(TAG, "resetProgressDialog()--");
	}
	
	/**
	 * Example: with 500 ms the view ignores clicks until the delayed runnable re-enables it half a
	 * second later. A null view is logged and ignored.
	 */
	private void disableClickForView(View aView, long aDurationInMillis)
	{
		Logger.d(TAG, "disableClickForView()++");
		if(aView == null)
		{
			Logger.e(TAG, "aView is null. Return");
			Logger.d(TAG, "disableClickForView()--");
			return;
		}
		Logger.d(TAG, "Disabling click for view for duration: "+aDurationInMillis);
		aView.setEnabled(false);
		// Re-enable after specified duration
		final View lViewToModify = aView;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				lViewToModify.setEnabled(true);			
			}
		}, aDurationInMillis);
		Logger.d(TAG, "disableClickForView()--");
	}

}
