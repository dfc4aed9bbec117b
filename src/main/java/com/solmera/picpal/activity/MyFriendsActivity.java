/*
 * Shows the friends list through MyFriendsListAdapter, which is given the shared
 * solmeraPicpalEngine and reports finished profile picture downloads back to this activity.
 * onCreate builds the back button, the list and the adapter, and registers a local receiver. The
 * receiver reloads the adapter on either of two broadcasts until onDestroy unregisters it. onPause
 * stops downloads and onResume rebinds the rows. A finished download is posted to the main thread,
 * matched to a visible row by user id and handed to the adapter to draw.
 */
package com.solmera.picpal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.MyFriendsListAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;

import java.util.Arrays;

/**
 * The friends list, grouped by MyFriendsListAdapter (suggested, system, friends, invited, pending,
 * none), whose rows add, accept, decline, cancel and unfriend. The optional "UserStatus" extra
 * names the group to scroll to. The list reloads when a contact changes.
 */
public class MyFriendsActivity extends GroupieBaseActivity implements View.OnClickListener, MyFriendsListAdapter.OnImageDownloadListener
{
	MyFriendsActivity myThis;

	private static final String TAG = "MyFriendsActivity";

	private solmeraPicpalEngine iSolmeraPicpalEngine;
	private MyFriendsListAdapter iAdapter;
	private ListView iFriendsList;
	ImageView iActionbarMenu;
	TextView iActionbarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myThis = this;
		// The Flurry session opened here is closed in onDestroy; the event name is the class's
		// simple name plus a suffix, e.g. "MyFriendsActivity:started".
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");
		setContentView(R.layout.activity_my_friends);
		iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);

		iActionbarMenu = (ImageView) findViewById(R.id.actionbar_menu);
		iActionbarMenu.setImageResource(R.drawable.back);
		iActionbarMenu.setOnClickListener(this);
		iActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		iActionbarTitle.setText(R.string.homescreen_hambuger_menu_my_friends);

		iFriendsList = (ListView) findViewById(R.id.my_friends_list);
		iAdapter = new MyFriendsListAdapter(this, R.layout.myfriends_list_item, iSolmeraPicpalEngine);
		// Finished downloads started by the adapter come back through OnImageDownloadComplete
		// below.
		iAdapter.setImageDownloadListener(this);
		iFriendsList.setAdapter(iAdapter);

		// The adapter groups the contacts in its constructor, so the group's position is known now.
		int lPosition = iAdapter.getItemNumberToHighlightCategory(getIntent().getStringExtra("UserStatus"));
		// -1 from the adapter leaves the list at its first row.
		if (lPosition != -1)
		{
			iFriendsList.setSelection(lPosition);
		}

		// Both the contact refresh and the user update actions lead to the same reload.
		IntentFilter lFilter = new IntentFilter(solmeraBroadcastUtils.BROADCAST_REFRESH_CONTACT);
		lFilter.addAction(solmeraBroadcastUtils.BROADCAST_USER_UPDATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, lFilter);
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
		// Stops new downloads and drops the engine's queued picture requests while the screen is
		// hidden.
		iAdapter.disableDownload();
		iSolmeraPicpalEngine.clearAllPictureRequests();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
		solmeraFlurryUtils.endSession(this);
		// The receiver reloads this activity's adapter, so it must not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onClick(View v)
	{
		// Only the back arrow is given this listener.
		if (v.getId() == R.id.actionbar_menu)
		{
			finish();
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			Logger.d(TAG, "Broadcast to refresh contacts: " + aIntent.getAction());
			iAdapter.reload();
		}
	};

	@Override
	public void OnImageDownloadComplete(String aError, final String aUserID, final String aImageID, final String aSavedPath)
	{
		// A failed download is only logged; the row keeps its current picture.
		if (aError != null)
		{
			Logger.e(TAG, aError);
			return;
		}
		// Posting to the main looper makes the row lookup and image update run on the UI thread,
		// whichever thread reported the download.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				View lVisibleItem = getViewOfVisibleContacts(aUserID);
				// A user whose row is not on screen gets no update here.
				if (lVisibleItem != null)
				{
					iAdapter.updateProfileImage(aUserID, aImageID, aSavedPath, lVisibleItem);
				}
			}
		});
	}

	/**
	 * The visible row that shows this user, either as a contact row or in the suggestion grid.
	 */
	View getViewOfVisibleContacts(String aUserID)
	{
		// A null id can match no row.
		if (aUserID == null)
		{
			return null;
		}
		// Only the ListView's attached children, the rows now on screen, are searched, so a user
		// scrolled out of view is not found.
		for (int lCount = 0; lCount < iFriendsList.getChildCount(); lCount++)
		{
			View lView = iFriendsList.getChildAt(lCount);
			Object lTag = lView.getTag();
			if (lTag instanceof MyFriendsListAdapter.ViewHolder
					&& aUserID.equals(((MyFriendsListAdapter.ViewHolder) lTag).iUserID))
			{
				return lView;
			}
			// A suggestion row matches when aUserID equals one of the ids in its holder's iUserID.
			if (lTag instanceof MyFriendsListAdapter.myFriendsSuggestedFriendsViewHolder
					&& ((MyFriendsListAdapter.myFriendsSuggestedFriendsViewHolder) lTag).iUserID != null
					&& Arrays.asList(((MyFriendsListAdapter.myFriendsSuggestedFriendsViewHolder) lTag).iUserID).contains(aUserID))
			{
				return lView;
			}
		}
		// No visible row shows this user.
		return null;
	}
}
