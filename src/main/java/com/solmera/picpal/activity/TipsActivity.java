/*
 * Shows a four-page help pager whose dot row marks the current page, and keeps the app's
 * background services running while it is open. On create, if a network connection exists, it
 * starts the socket service and one contact service chosen by the stored registration method. It
 * then binds the socket service and registers a local broadcast receiver. Once bound, a timer asks
 * the service to refresh notifications on a fixed period. The timer stops in onPause and restarts
 * in onResume, and onDestroy unregisters the receiver and unbinds the service.
 */
package com.solmera.picpal.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.TipsPagerAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraServices.ContactsVerifierService;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import java.util.ArrayList;

public class TipsActivity extends GroupieBaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "TipsActivity";

    TipsPagerAdapter mTipsPagerAdapter;
    ViewPager mTipsViewPager;
    public TextView mCount;

    /**
     * Set true in onPause and false in onResume.
     */
    public boolean mIsActivityInBackground = false;

    public ImageView mReminderBell;

    public solmeraPicpalEngine iPicalEngine;

    private String iRegisterMean;

    public SocketConnectionService mConnectionService;

    /**
     * Null until onServiceConnected builds it, so both lifecycle methods that touch it check for
     * null first.
     */
    public solmeraTimer mSolmeraTimer ;

    SocketConnectionService.LocalBinder mSocketBinder;

    ArrayList mAllNotificationItems ;
    solmeraNotify mNotificationItem;

    public solmeraBroadcastUtils mBroadcastUtils;

    private long mTimeDifference;

    /** PICPAL: Preference file holding the user profile.*/
    SharedPreferences mProfileFile;

    public ImageView mActionbarMenu;
    public TextView mActionbarTitle;
    private RelativeLayout iActionBarLayout;
    private View iActionbarDivider;

    View mFirstDot,mSecondDot,mThirdDot,mFourDot;

    private String mInvitationPayload;

    TipsActivity myThis ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThis = this;
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

        // Private preferences file read below for the stored "RegisterMean" value.
        mProfileFile = getSharedPreferences("UserProfile", MODE_PRIVATE);

        iPicalEngine = solmeraPicpalEngine.getInstance(this);
        setContentView(R.layout.activity_tips);

        mActionbarMenu = (ImageView) findViewById(R.id.actionbar_menu);
        mActionbarMenu.setImageResource(R.drawable.back_white);

        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);

        iActionBarLayout = (RelativeLayout) findViewById(R.id.actionbar_layout);
        iActionbarDivider = (View) findViewById(R.id.picpal_actionbar_divider);
        // The divider is hidden and the bar background made transparent, so the action bar has no
        // separate strip of its own on this screen.
        iActionbarDivider.setVisibility(View.INVISIBLE);
        iActionBarLayout.setBackgroundResource(android.R.color.transparent);

        mActionbarTitle.setText("Help");
        mActionbarTitle.setTextColor(getResources().getColor(R.color.White));

        mActionbarMenu.setOnClickListener(this);

        mReminderBell =  (ImageView) findViewById(R.id.tips_actionbar_bell);
        // The bell and its count start hidden; enableReminderBell can show the bell again.
        mReminderBell.setVisibility(View.INVISIBLE);
        mCount = (TextView) findViewById(R.id.tips_notification_count);
        mCount.setVisibility(View.INVISIBLE);

        mFirstDot = findViewById(R.id.tips_dot_one);
        mSecondDot = findViewById(R.id.tips_dot_two);
        mThirdDot = findViewById(R.id.tips_dot_three);
        mFourDot = findViewById(R.id.tips_dot_four);

        mTipsPagerAdapter = new TipsPagerAdapter(this,getSupportFragmentManager());
        ViewPager mTipsViewPager = (ViewPager)super.findViewById(R.id.tips_view);
        mTipsViewPager.setAdapter(mTipsPagerAdapter);
        mTipsViewPager.setOnPageChangeListener(this);
        // Opening on the first page does not fire onPageSelected, so the first dot is lit directly
        // on the next call instead.
        mTipsViewPager.setCurrentItem(0);

        setIndicator(0);

        mReminderBell.setOnClickListener(this);

        mCount.setVisibility(View.GONE);
        // Null when no registration method was ever stored.
        iRegisterMean = mProfileFile.getString("RegisterMean",null);

        /** PICPAL : Start the SocketConnectionService on the main Thread */
        if(solmeraNetworkUtils.checkInternetConnection(this))
        {
            Logger.d(TAG, "Internet is present. Starting services");
            startService(new Intent(this, SocketConnectionService.class));

            // Only the exact string "Mobile" selects the contacts verifier; any other value,
            // including null, starts the Facebook contact service.
            if(iRegisterMean!=null && iRegisterMean.equals("Mobile"))
            {
                Logger.d(TAG, "lRegister mean is mobile. Starting ContactverifierService");
                startService(new Intent(this,ContactsVerifierService.class));
            }
            else
            {
                Logger.d(TAG,"lRegister mean is Facebook. Starting FacebookContactService");
                startService(new Intent(this,FacebookContactService.class));
            }
        }
        else
        {
            Logger.w(TAG,"There is no internet connected");
        }
        // Binding runs even without a network; BIND_AUTO_CREATE creates the socket service if
        // startService was skipped above.
        bindSocketConnectionService();

        registerForLocalBroadcastListener();

    }

    @Override
    public void onClick(View v) {
        // The bell opens the notification screen; the back arrow in the action bar closes this
        // one.
        switch (v.getId())
        {
            case R.id.tips_actionbar_bell:
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Tips : bellIcon pressed");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Tips : bellIcon pressed"),null);
                Logger.d(TAG, "Backbutton pressed. finishing");
                Logger.d(TAG, "Start Notificatiofragement is clicked");
                Intent i = new Intent(this, NotificationActivity.class);
                startActivity(i);
                break;
            case R.id.actionbar_menu :
                Logger.d(TAG, "Tips Back button is clicked");
                this.finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityInBackground = true;
        // onResume starts the timer again.
        if(mSolmeraTimer!=null)
        {
            mSolmeraTimer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Tips : shown");
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Tips : shown"),null);
        mIsActivityInBackground = false;
        // If the service has not connected yet, the timer is still null here and
        // onServiceConnected starts it instead.
        if(mSolmeraTimer!=null)
        {
            Logger.d(TAG,"mMyndbeetimer is not null. Starting afresh");
            mSolmeraTimer.start();
        }
    }

    /**
     * No-op implementation of the base activity's scroll hook.
     */
    @Override
    public void scrollToPicpal(String iCompositeID) {

    }

    @Override
    protected void onDestroy() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
        // Undoes the receiver registration and the binding made in onCreate, before the superclass
        // tears the activity down.
        UnregisterBroadcastReceiver();
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * PICPAL: Function to bind to Socket Connection Service
     */
    public void bindSocketConnectionService(){
        Intent intent = new Intent(this, SocketConnectionService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * PICPAL: Implementation of the Service Connection
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Disconnection is ignored, so mConnectionService keeps its last value and the timer keeps
        // calling it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Logger.d(TAG, "Service connected");
            // The cast holds only when the service returns its LocalBinder, which is the case when
            // it runs in this process.
            mSocketBinder = (SocketConnectionService.LocalBinder) iBinder;
            mConnectionService = mSocketBinder.getService();
            // Each tick makes the bound service refresh its notification list.
            mSolmeraTimer = new solmeraTimer() {
                @Override
                public void onTimerCallback() {
                    Logger.d(TAG, "onTimerCallback() called");
                    mConnectionService.updateNotificationsList();
                }
            };
            // First tick after a delay of 0, then repeats with a period of 10000.
            mSolmeraTimer.scheduleAtFixedRate(0,10000);
            mSolmeraTimer.start();
        }
    };

    private BroadcastReceiver mMessageReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            Logger.d(TAG, "Broadcast message received");
            // Must match the action string in the filter built in
            // registerForLocalBroadcastListener, spelling included, or nothing arrives here.
            if(intent.getAction().equals("com.groupie.notificatoin"))
            {
                Logger.d(TAG, "Broadcast to update Notification");

                int lCount = 0;
                intent.getIntExtra("NotificationCount",lCount);

            }
        }
    };


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dot row in step with swipes and programmatic page changes.
        setIndicator(position);
    }

    /**
     * Positions 0 to 3 light exactly one dot in the button color and turn the other three white;
     * for example, position 2 colors the third dot. Any other position leaves the dots as they
     * were.
     */
    private void setIndicator(int position)
    {
        Logger.d(TAG, "Setting indicator for position " + position);
        switch(position)
        {
            case 0 :
                ActivateView(mFirstDot);
                DeactivateView(mSecondDot);
                DeactivateView(mThirdDot);
                DeactivateView(mFourDot);
                break;
            case 1 :
                DeactivateView(mFirstDot);
                ActivateView(mSecondDot);
                DeactivateView(mThirdDot);
                DeactivateView(mFourDot);
                break;
            case 2 :
                DeactivateView(mFirstDot);
                DeactivateView(mSecondDot);
                ActivateView(mThirdDot);
                DeactivateView(mFourDot);
                break;
            case 3 :
                DeactivateView(mFirstDot);
                DeactivateView(mSecondDot);
                DeactivateView(mThirdDot);
                ActivateView(mFourDot);
                break;
            default :
                break;
        }
    }

    private void ActivateView(View view)
    {
        // The dot's background must be a GradientDrawable shape, or this cast throws
        // ClassCastException.
        GradientDrawable bgShape = (GradientDrawable)view.getBackground();
        bgShape.setColor(getResources().getColor(R.color.picpal_button_color));
    }
    private void DeactivateView(View view)
    {
        GradientDrawable bgShape = (GradientDrawable)view.getBackground();
        // White marks an inactive dot.
        bgShape.setColor(Color.WHITE);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void disableReminderBell()
    {
        Logger.d(TAG, "disableReminderBell");

        // Acts only while the bell is visible; hiding uses GONE, so the bell also stops taking up
        // layout space.
        if(mReminderBell!=null && mReminderBell.getVisibility() == View.VISIBLE)
        {
            Logger.d(TAG, "Disabling reminder bell");
            mReminderBell.setVisibility(View.GONE);
        }
    }
    private void enableReminderBell()
    {
        Logger.d(TAG, "disableReminderBell");

        // Shows the bell whenever the view exists, whatever its current visibility.
        if(mReminderBell!=null)
        {
            Logger.d(TAG, "Disabling reminder bell");
            mReminderBell.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Registered once in onCreate and removed in onDestroy via UnregisterBroadcastReceiver.
     */
    private void registerForLocalBroadcastListener() {
        IntentFilter filter = new IntentFilter("com.groupie.notificatoin");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                filter);
    }
    private void UnregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
