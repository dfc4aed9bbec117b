/*
 * Settings screen that uses this activity as the one click and checked-change listener for three
 * text buttons, a back image and a notification-sound switch, branching on view id. The switch
 * reads and writes the key "isNotificationEnabled" in a private SharedPreferences file. onCreate
 * opens an analytics session and onDestroy closes it, so every event logged in between falls
 * inside one session. Profile and account taps start other activities. The about tap builds a
 * versioned page address and opens it in an external browser, after briefly disabling the button.
 */
package com.solmera.picpal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;

import java.util.ArrayList;

public class SettingsActivity extends GroupieBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = "SettingsActivity";
	Context aContext;
	TextView mProfileButton;
	TextView mAccountButton;
	TextView mAboutButton;
	ImageView mBackButton;
	Switch mNotificationSoundButton;
	TextView mActionbarTitle;
	public ArrayList<solmeraNotify> mAllNotificationsItemsList;


	/**
	 * Holds this activity; the analytics event names are built from its class's simple name.
	 */
	SettingsActivity myThis;



	RelativeLayout mActionbarLayout;

	/**
	 * Assigned in onCreate before the switch gets its first value; onCheckedChanged writes through
	 * it and needs it set.
	 */
	SharedPreferences mPreferences ;




	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		iChildName = "settingsActivity";
		myThis = this;
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

		setContentView(R.layout.activity_settings);


		mProfileButton = (TextView) findViewById(R.id.profile_setting);
		mAccountButton = (TextView) findViewById(R.id.account_setting);
		mAboutButton = (TextView) findViewById(R.id.about_button);
		mNotificationSoundButton = (Switch) findViewById(R.id.toggle_button);
		mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		mActionbarLayout = (RelativeLayout)findViewById(R.id.actionbar_layout);
		mBackButton = (ImageView) findViewById(R.id.actionbar_menu);



		mActionbarTitle.setText(R.string.action_settings);
		mBackButton.setImageResource(R.drawable.back);
		// set listeners for buttons and toggle button

		mProfileButton.setOnClickListener(this);
		mAccountButton.setOnClickListener(this);
		mAboutButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		// The listener is attached before the stored value is applied, so a stored true makes
		// setChecked(true) fire onCheckedChanged, which commits the same true back; a stored false
		// leaves the unchecked switch unchanged and fires nothing.
		mNotificationSoundButton.setOnCheckedChangeListener(this);

		// get preferences and set initial values for toggle button

		mPreferences = getSharedPreferences(getResources().getString(R.string.preference_notification_sound),Context.MODE_PRIVATE);

		// With nothing stored yet, the default of true shows the switch on.
		boolean isNotificationSoundEnabled = mPreferences.getBoolean("isNotificationEnabled", true);
		mNotificationSoundButton.setChecked(isNotificationSoundEnabled);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled, but every item returns true and is reported as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, FacebookContactsListActivity.class);
			// When up-navigation would need a new task, this activity just finishes; otherwise it
			// navigates up to FacebookContactsListActivity in the current task.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				finish();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			break;
		}
		return true;
	}


	/**
	 * The ended event is logged before endSession so that it still belongs to the open session.
	 */
	protected void onDestroy() {
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
		solmeraFlurryUtils.endSession(this);
		super.onDestroy();
	};


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch(buttonView.getId())
		{
			case R.id.toggle_button:
				Logger.d(TAG, "Notification sound enabled is " + isChecked);
				// commit writes the value synchronously on the main thread; its boolean result is
				// ignored.
				mPreferences.edit().putBoolean("isNotificationEnabled", isChecked).commit();
				break;
		}

	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.profile_setting:
				solmeraFlurryUtils.logEvent("SettingsActivity" + ":Select profile settings");
                // The Adjust token is looked up by the same suffix that names the Flurry event, so
                // both trackers record the tap under one label.
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Select profile settings"), null);
		    	Logger.d(TAG,"clicked profile settings. Starting activity");
		    	startProfileActivity();
				break;
			case R.id.account_setting:
				solmeraFlurryUtils.logEvent("SettingsActivity" + ":Select account settings");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Select account settings"), null);
		    	Logger.d(TAG,"Clicked account settings. Starting activity");
		    	startAccountActivity();
				break;
			case R.id.about_button:
				solmeraFlurryUtils.logEvent("SettingsActivity" + ":Select about");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Select about"), null);
		    	Logger.d(TAG,"Clicked about button. Starting activity");
                // Keeps the button disabled for 500 ms so that a quick double tap cannot open the
                // page twice.
                disableClickForView(mAboutButton, 500);
				// The page name joins "about_" with the value from
				// FeedConfig.getAboutVersionNumber, so a value of 3 gives a page ending in
				// about_3.html.
				String lUrlLink = "http://app.example/about/android/" + "about_" + FeedConfig.getAboutVersionNumber(this)+".html";
                openLinkInExternalBrowser(lUrlLink);

		    	break;
			case R.id.actionbar_menu:
				Logger.d(TAG, "Backbutton clicked. finishing activity");
				// The back image finishes this activity, returning to whatever activity lies below
				// it in the stack.
				finish();
			    break;

		}
		
	
	}
	
	private void startProfileActivity()
	{
		Intent profileIntent = new Intent(this, ProfileEditActivity.class);
		startActivity(profileIntent);
	}
	
	private void startAccountActivity()
	{
		Intent profileIntent = new Intent(this, AccountActivity.class);
		startActivity(profileIntent);
	}
	
	private void startAboutActivity()
	{
		Intent profileIntent = new Intent(this, AboutUsActivity.class);
		startActivity(profileIntent);
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Logger.d(TAG, "backgroundcheck: OnPause of settingsactivity called");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.d(TAG, "backgroundcheck: Onresume of settingsactivity called");
		 // Set again on each resume, not only in onCreate, so the value is restored whenever this
		 // screen returns to the foreground.
		 iChildName = "settingsActivity";
	}

	private void setupActionBar()
	{
		// getActionBar is available only from Honeycomb on, so older API levels skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{

				getActionBar().setDisplayHomeAsUpEnabled(true);

		}
	     
	}
	
    private void openLinkInExternalBrowser(String aUrlLink)
    {
        Logger.d(TAG, "openLinkInExternalBrowser()++");
        // A null or empty address is logged and nothing is started.
        if(aUrlLink == null || aUrlLink.isEmpty())
        {
            Logger.e(TAG, "aUrlLink is either null or empty");
            Logger.d(TAG,"openLinkInExternalBrowser()--");
            return;
        }
        Logger.d(TAG,"Opening link in browser: aUrlLink: " + aUrlLink);
        try
        {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrlLink));
                startActivity(browserIntent);
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            anfe.printStackTrace();
        }
        Logger.d(TAG,"openLinkInExternalBrowser()--");

    }

    private void disableClickForView(final View aView, long aDurationInMillis)
    {
        Logger.d(TAG, "disableClickForView()++");

        if(aView == null)
        {
            Logger.e(TAG,"aView is null. Return");
            Logger.d(TAG,"disableClickForView()--");
            return;
        }
        Logger.d(TAG,"Disabling click for view for duration: "+ aDurationInMillis);

        // Disabling the view blocks its clicks. The delayed runnable runs on the main looper, so
        // setEnabled(true) is called on the UI thread after aDurationInMillis.
        aView.setEnabled(false);
        final View lViewToModify = aView;
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                lViewToModify.setEnabled(true);
            }
        }, aDurationInMillis);
        Logger.d(TAG,"disableClickForView()--");
    }

}
