/*
 * Lets the user pick friends in a list whose rows can each show several users, and shows the Next
 * button only while the adapter reports a non-empty selection. The adapter calls back here for
 * selection changes, the selection limit and finished profile-picture downloads. Each finished
 * picture is applied on the main thread to whichever row on screen shows that user. onPause stops
 * the adapter's downloads and drops the engine's queued picture requests, and onResume rebinds the
 * rows to start them again.
 */
package com.solmera.picpal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.FacebookContactsListAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Chooses up to three friends for a new picpal from FacebookContactsListAdapter's grid. Next
 * returns RESULT_OK with the chosen user IDs under SELECTED_USER_IDS.
 */
public class FacebookContactsListActivity extends GroupieBaseActivity implements View.OnClickListener,
		FacebookContactsListAdapter.ContactsListAdapterListener, FacebookContactsListAdapter.OnImageDownloadListener
{
	/**
	 * Key of the result extra; HomeScreenActivity reads the chosen IDs under it.
	 */
	public static String SELECTED_USER_IDS = "SelectedUserIDs";

	/**
	 * Read only to build the Flurry event names in onCreate and onDestroy.
	 */
	FacebookContactsListActivity myThis;

	private static final String TAG = "FacebookContactsListActivity";

	private solmeraPicpalEngine iSolmeraPicpalEngine;
	private FacebookContactsListAdapter iAdapter;
	private ListView iContactsList;
	private Button iNextButton;
	ImageView iActionbarMenu;
	TextView iActionbarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myThis = this;
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");
		setContentView(R.layout.activity_facebook_contacts_list);
		iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);

		iActionbarMenu = (ImageView) findViewById(R.id.actionbar_menu);
		// The action bar's menu icon becomes a cancel icon, and tapping it goes through the
		// actionbar_menu case in onClick.
		iActionbarMenu.setImageResource(R.drawable.action_cancel);
		iActionbarMenu.setOnClickListener(this);
		iActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		iActionbarTitle.setText(R.string.select_friends_title);

		// Shown once at least one friend is chosen.
		iNextButton = (Button) findViewById(R.id.select_friends_next);
		iNextButton.setVisibility(View.GONE);
		iNextButton.setOnClickListener(this);

		iContactsList = (ListView) findViewById(R.id.select_friends_list);
		iAdapter = new FacebookContactsListAdapter(this, R.layout.friends_grid_item, iSolmeraPicpalEngine);
		// Registers for the selection callbacks onSelectedListNotEmpty, onSelctedListEmpty and
		// onLimitReached.
		iAdapter.registerForContactSizeListener(this);
		iAdapter.setImageDownloadListener(this);
		iContactsList.setAdapter(iAdapter);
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
		// Downloads stay off until onResume rebinds the rows, so no picture work runs while the
		// screen is hidden.
		iAdapter.disableDownload();
		iSolmeraPicpalEngine.clearAllPictureRequests();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
		solmeraFlurryUtils.endSession(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.select_friends_next:
			{
				Intent lResultIntent = new Intent();
				// putStringArrayListExtra needs an ArrayList, so the adapter's selection is copied
				// into a new one.
				lResultIntent.putStringArrayListExtra(SELECTED_USER_IDS, new ArrayList<String>(iAdapter.getSelectedUsers()));
				setResult(RESULT_OK, lResultIntent);
				finish();
			}
			break;
			case R.id.actionbar_menu:
				// Cancel returns no data, so the caller gets RESULT_CANCELED and starts no camera.
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	public void onSelectedListNotEmpty(int aSelectedCount, String aUsereID, int aUserPosition)
	{
		iNextButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSelctedListEmpty()
	{
		iNextButton.setVisibility(View.GONE);
	}

	@Override
	public void onLimitReached()
	{
		Toast.makeText(this, R.string.select_friends_limit_reached, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnImageDownloadComplete(String aError, final String aUserID, final String aImageID, final String aFilePath)
	{
		if (aError != null)
		{
			Logger.e(TAG, aError);
			return;
		}
		// Looking up and changing row views must happen on the main thread, so the update is
		// posted there whatever thread reports the download.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				View lVisibleItem = getViewOfVisibleContacts(aUserID);
				// A null view means the user's row is not on screen when the post runs, and the
				// file is not applied to any row.
				if (lVisibleItem != null)
				{
					iAdapter.updateProfileImage(aUserID, aImageID, aFilePath, lVisibleItem);
				}
			}
		});
	}

	/**
	 * The visible row that shows this user in one of its slots.
	 */
	View getViewOfVisibleContacts(String aUserID)
	{
		if (aUserID == null)
		{
			return null;
		}
		// getChildCount counts only the rows currently laid out, so a user scrolled off screen is
		// not found. Each row's holder lists every user ID in its slots, so one row can match
		// several users.
		for (int lCount = 0; lCount < iContactsList.getChildCount(); lCount++)
		{
			View lView = iContactsList.getChildAt(lCount);
			String[] lUserIDs = null;
			// Only the two holder types are checked; a row with any other tag leaves lUserIDs null
			// and is skipped.
			if (lView.getTag() instanceof FacebookContactsListAdapter.ViewHolder)
			{
				lUserIDs = ((FacebookContactsListAdapter.ViewHolder) lView.getTag()).iUserID;
			}
			else if (lView.getTag() instanceof FacebookContactsListAdapter.SuggestedFriendsViewHolder)
			{
				lUserIDs = ((FacebookContactsListAdapter.SuggestedFriendsViewHolder) lView.getTag()).iUserID;
			}
			if (lUserIDs != null && Arrays.asList(lUserIDs).contains(aUserID))
			{
				return lView;
			}
		}
		return null;
	}
}
