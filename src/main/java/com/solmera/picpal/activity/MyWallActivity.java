/*
 * Runs the wall screen: a navigation drawer, a start-huddle button, a bound
 * SocketConnectionService, and a full-screen huddle invitation dialog. The dialog appears when a
 * start command arrives, either in the "payload" extra of the launching intent or as a local
 * broadcast to mMessageReceiver. onCreate wires the views, binds the service, reads the
 * notification payload and then registers the receiver; onDestroy undoes the receiver, the binding
 * and the timer. The invitation fields (time, huddle ID, message) are shared by the notification
 * check, the receiver, the dialog, its timeout and onClick, and each new start command overwrites
 * them. PicpalApplication.mIsDisplayingInvitation is set while an invitation is shown; join,
 * dismiss or the timeout clear it.
 */
package com.solmera.picpal.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.adapter.MyWallAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

/**
 * A single onClick serves the activity's own buttons and the buttons inside both dialogs, told
 * apart by view ID, while onItemClick serves the drawer rows by position.
 */
public class MyWallActivity extends GroupieBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final java.lang.String TAG = "MyWallActivity";
    Context aContext;
    TextView emptyView;
    public android.widget.ImageView mActionbarMenu;
    public android.widget.TextView mActionbarTitle;
    private solmeraBroadcastUtils mBroadcastUtils;

    android.widget.ListView mWallListView;
    MyWallAdapter myWallAdapter;
    private android.support.v4.widget.DrawerLayout mDrawerLayout;
    private android.widget.ListView mDrawerList;
    public android.widget.ImageView mHamburger;

    public boolean mIsActivityInBackground = false;
    /**
     * Set in checkForNotificationInvitation and read once in onCreate, which skips the startup
     * dismiss broadcast when it is true.
     */
    public boolean mShowInvitationFromNotification = false;
    /**
     * Chosen in showInviteDialogue from mTimeDifference and read again on dismiss to decide
     * whether a snooze broadcast goes out too. It is not reset between invitations, so an
     * unchanged case keeps the previous value.
     */
    public boolean mIsSnoozeEnable = false;

    /**
     * Last raw payload string seen, taken from the launching intent or from a socket broadcast
     * message.
     */
    private java.lang.String mInvitationPayload;
    public java.util.ArrayList<solmeraPicpal> mCollageImagesList;
    public android.widget.RelativeLayout mStartHuddleLayout;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wall);
        mWallListView = (android.widget.ListView)findViewById(R.id.wall_list_view);
        mActionbarMenu = (android.widget.ImageView)findViewById(R.id.actionbar_menu);
        mStartHuddlButton = (android.widget.ImageView)findViewById(R.id.start_huddle_button);
        mStartHuddleContainer = (android.widget.RelativeLayout)findViewById(R.id.start_huddle_container);
        mActionbarTitle = (android.widget.TextView)findViewById(R.id.actionbar_title);
        mStartHuddleLayout = (android.widget.RelativeLayout)findViewById(R.id.tips_root);
        mActionbarTitle = (android.widget.TextView)findViewById(R.id.actionbar_title);
        mActionbarTitle.setTextColor(getResources().getColor(R.color.LoginCheckBackground));
        mActionbarMenu.setOnClickListener(this);
        mDrawerLayout = (android.support.v4.widget.DrawerLayout)findViewById(R.id.wall_drawer_layout);
        mDrawerList = (android.widget.ListView)findViewById(R.id.wall_drawer_list);
        // Drawer row clicks go to onItemClick, where the row position picks the action.
        mDrawerList.setOnItemClickListener(this);

        emptyView = (android.widget.TextView) findViewById(R.id.wall_emptyview);

        if (mCollageImagesList == null)
        {
            mStartHuddlButton.setOnClickListener(this);
            mActionbarMenu.setOnClickListener(this);
            // Binding is asynchronous: mService stays null until onServiceConnected runs.
            bindSocketConnectionService();
            // The payload check runs before the receiver is registered, so a notification
            // invitation is shown from the intent alone, without any broadcast.
            checkForNotificationInvitation();

            // The filter is built from mIsCollagePresent as it stands now. Changing the flag later
            // does not add or remove the huddle action.
            registerForLocalBroadcastListener();
            ShowStartHuddleLayout();
            //Check invitation from notification

            if(mShowInvitationFromNotification == false)
            {
                com.solmera.picpal.solmeraCommon.Logger.d(TAG,"Didn't come from notification. Checking for new Huddles");
                // When the launch carried no payload, a dismiss message with a null huddle ID is
                // broadcast through solmeraBroadcastUtils.
                solmeraBroadcastUtils.broadcastDismissHuddleMessage(this,null);
            }

        }
    }

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent inside this process reach
     * mMessageReceiver. The registration must be paired with UnregisterBroadcastReceiver, which
     * onDestroy calls.
     */
    private void registerForLocalBroadcastListener()
    {
        // Register to receive messages.
        android.content.IntentFilter lFilter = new android.content.IntentFilter("com.groupie.socket");
        // The huddle action is added only while the flag is false. The socket and notification
        // actions are always added.
        if (mIsCollagePresent == false)
        {
            Logger.d(TAG, "Collages are present. Not registering for incomplete huddle action");
            lFilter.addAction("com.solmera.groupie.huddle");
        }

        lFilter.addAction("com.groupie.notificatoin");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, lFilter);
    }

    public boolean mIsCollagePresent = false;
    android.widget.ImageView mStartHuddlButton;
    android.widget.RelativeLayout mStartHuddleContainer;

    /**
     * Only a GONE container is made visible; INVISIBLE or VISIBLE are left as they are, and a
     * missing view is skipped.
     */
    public void ShowStartHuddleLayout()
    {
        if(mStartHuddleContainer != null &&  mStartHuddleContainer.getVisibility() == android.view.View.GONE)
        {
            mStartHuddleContainer.setVisibility(android.view.View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering first stops broadcasts from opening a new invitation dialog on a destroyed
        // activity.
        UnregisterBroadcastReceiver();
        unbindService(mConnection);
        // Stopping the timer ends the periodic updateNotificationsList calls on the service.
        if (mSolmeraTimer != null) {
            mSolmeraTimer.stop();
        }
    }


    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
    {
        // Rows 0 to 2 close the drawer and then open their screen or dialog. Any other position
        // does nothing.
        switch(position)
        {
            case 0 : //Home
                toggleDrawer();
                startHomeScreenActivity();
                break;
            case 1 : //Invite Friends
                toggleDrawer();
                showInviteFriendDialogue();
                break;
            case 2 : //Settings
                toggleDrawer();
                startSettingsActivity();
                break;
        }
    }

    private void startSettingsActivity()
    {
        android.content.Intent settingIntent = new android.content.Intent(this,SettingsActivity.class);
        startActivity(settingIntent);
    }

    private void startHomeScreenActivity()
    {
        android.content.Intent settingIntent = new android.content.Intent(this,HomeScreenActivity.class);
        startActivity(settingIntent);
    }

    /**
     * Shows the invitation dialog from the stored fields and schedules its automatic close.
     */
    private void showInviteDialogue()
    {
        // mTimeDifference from 1 to 39 gives a Dismiss button, and above 40 gives Snooze. Exactly
        // 40, zero or a negative value leave mIsSnoozeEnable as it was. Example: 25 shows Dismiss
        // and 55 shows Snooze.
        if(mTimeDifference > 0 && mTimeDifference < 40)
        {
            mIsSnoozeEnable = false;
        }
        else if(mTimeDifference > 40)
        {
            mIsSnoozeEnable = true;
        }

        // Only one invitation is visible at a time. Replacing the field also means an older
        // pending timeout no longer matches and leaves the new dialog alone.
        if(mInviteHuddleConfirmationDialog != null && mInviteHuddleConfirmationDialog.isShowing())
        {
            mInviteHuddleConfirmationDialog.cancel();
        }
        mInviteHuddleConfirmationDialog = new android.app.Dialog(this,R.style.DialogSlideDownAnimation);
        mInviteHuddleConfirmationDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        mInviteHuddleConfirmationDialog.setContentView(R.layout.huddle_invite_dialog);
        android.widget.Button joinButton = (android.widget.Button) mInviteHuddleConfirmationDialog.findViewById(R.id.invite_huddle_join);
        android.widget.Button dismissButton = (android.widget.Button)mInviteHuddleConfirmationDialog.findViewById(R.id.invite_huddle_dismiss);
        android.widget.TextView notificationMessage = (android.widget.TextView) mInviteHuddleConfirmationDialog.findViewById(R.id.invitation_message) ;

        // With no stored message, the text from the layout stays.
        if (mNotificationMessage != null)
        {
            notificationMessage.setText(mNotificationMessage);
        }
        // Join and dismiss both go to this activity's onClick, matched by view ID.
        joinButton.setOnClickListener(this);

        if(mIsSnoozeEnable)
        {
            dismissButton.setText("Snooze");
        }
        else
        {
            dismissButton.setText("Dismiss");
        }

        dismissButton.setOnClickListener(this);
        // The background is made transparent before show(). After show(), the window's current
        // attributes are copied and widened to fill the screen.
        mInviteHuddleConfirmationDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)); android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        mInviteHuddleConfirmationDialog.show();
        android.view.Window window = mInviteHuddleConfirmationDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        PicpalApplication lPicpalApplication = (PicpalApplication)getApplicationContext();
        // This static flag tells the timeout in startHandler that the invitation is still open.
        PicpalApplication.mIsDisplayingInvitation = true;

        startHandler();
    }

    /**
     * Closes the invitation after mTimeDifference seconds, for example 30 gives a 30000 ms delay.
     * The delay is fixed when this is posted. The Handler uses the calling thread's looper, here
     * the main thread.
     */
    private void startHandler()
    {
        Logger.d(TAG, "Starting handler to dismiss invitation after time " + mTimeDifference);
        // Captures the dialog shown now so that this timeout can only ever close that one, never a
        // later invitation stored in the same field.
        final Dialog lDialog = mInviteHuddleConfirmationDialog;
        android.os.Handler handler1 = new android.os.Handler();
        handler1.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                PicpalApplication lPicpalApplication = (PicpalApplication)getApplicationContext();

                // If the user already joined or dismissed, the flag is false and this does
                // nothing. Otherwise it closes the dialog it was started for, if the field still
                // holds that dialog when the delay ends.
                if (PicpalApplication.mIsDisplayingInvitation == true && mInviteHuddleConfirmationDialog != null && mInviteHuddleConfirmationDialog == lDialog)
                {
                    Logger.d(TAG, "invite huddle is not null. dismissing");
                    mInviteHuddleConfirmationDialog.dismiss();
                    PicpalApplication lSolmeraApplication = (PicpalApplication)getApplicationContext();
                    PicpalApplication.mIsDisplayingInvitation = false;
                }
            }
        },mTimeDifference*1000);
    }

    private void UnregisterBroadcastReceiver()
    {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private void startCameraActivity()
    {
        Intent cameraIntent = new Intent(this,CameraActivity.class);
        // mReceivedHuddleID is the ID stored from the last start command, by the notification
        // check or the receiver. The HuddleID extra is added only if an ID was stored.
        String huddleID = mReceivedHuddleID;
        if(huddleID != null)
        {
            cameraIntent.putExtra("HuddleID",huddleID);
        }
        // The IntentType extra is always added, whether or not a huddle ID was attached.
        cameraIntent.putExtra("IntentType", IndividualHuddleEngine.IntentType.IntentSocketInvited);
        startActivity(cameraIntent);
    }
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_wall, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Seconds left on the room lock, parsed from a start payload. It drives both the snooze choice
     * and the timeout delay.
     */
    private long mTimeDifference;
    private java.lang.String mNotificationMessage;
    /**
     * Kept after a join and cleared after a dismiss, so a later join without a new start command
     * sends no HuddleID extra.
     */
    private java.lang.String mReceivedHuddleID;

    /**
     * View IDs from the activity layout and both dialog layouts share this switch, so they must
     * stay distinct.
     */
    @Override
    public void onClick(android.view.View v)
    {
        switch(v.getId())
        {
            case R.id.invite_huddle_join :

                // Without a connection, a toast is shown and the dialog and the display flag stay
                // as they are until the timeout or a dismiss.
                if(solmeraNetworkUtils.checkInternetConnection(this))
                {
                    // The camera screen is started before the dialog is closed and the display
                    // flag cleared.
                    startCameraActivity();

                    if(mInviteHuddleConfirmationDialog != null)
                    {
                        mInviteHuddleConfirmationDialog.dismiss();
                        PicpalApplication lSolmeraApplication = (PicpalApplication)getApplicationContext();
                        PicpalApplication.mIsDisplayingInvitation = false;
                    }
                }
                else
                {
                    solmeraNetworkUtils.showNoInternetToast(this);
                }
                break;

            case R.id.invite_huddle_dismiss :

                if(mInviteHuddleConfirmationDialog != null)
                {
                    mInviteHuddleConfirmationDialog.dismiss();
                    PicpalApplication lSolmeraApplication = (PicpalApplication)getApplicationContext();
                    PicpalApplication.mIsDisplayingInvitation = false;
                }
                // The snooze broadcast, when enabled, goes out before the dismiss broadcast, and
                // both carry the same stored ID.
                if (mIsSnoozeEnable)
                {
                    com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils.broadcastHuddleSnooze(this, mReceivedHuddleID);
                }
                com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils.broadcastDismissHuddleMessage(this, mReceivedHuddleID);
                // Cleared only after both broadcasts have used the ID.
                mReceivedHuddleID = null;
                break;

            case R.id.invite_facebook_layout :
                Logger.d(TAG,"Starting invite through Facebook");
                if(solmeraGenericUtils.isFabookappInstalled(this))
                    inviteFacebook();
                // Each share row closes the invite-friends dialog after its share attempt,
                // whatever the result.
                if(mInviteFriendsDialog != null)
                {
                    mInviteFriendsDialog.dismiss();
                }
                break;

            case R.id.invite_whatsapp_layout:
                Logger.d(TAG,"Starting invite through Whatsapp");
                inviteWhatsApp();
                if(mInviteFriendsDialog != null)
                {
                    mInviteFriendsDialog.dismiss();
                }
                break;

            case R.id.invite_message_layout:
                Logger.d(TAG,"Starting invite through Message");
                inviteMessage();
                if(mInviteFriendsDialog != null)
                {
                    mInviteFriendsDialog.dismiss();
                }
                break;

            case R.id.actionbar_menu :
                Logger.d(TAG,"Hamburger menu icon clicked");
                // Opens or closes the drawer depending on its current state.
                toggleDrawer();
                break;

            case R.id.start_huddle_button :
                Logger.d(TAG,"Start huddl button is clicked");
                startContactListActivity();
                break;

        }
    }

    /**
     * This stores the invitation fields. mShowInvitationFromNotification becomes true for any
     * non-null payload, while time, ID and message are filled, and the dialog shown, only for
     * HuddleCommandStart.
     */
    private void checkForNotificationInvitation()
    {
        Logger.d(TAG,"checking for Notification information");
        // Only the intent that created this activity is read here.
        mInvitationPayload = getIntent().getStringExtra("payload");
        if(mInvitationPayload == null)
        {
            Logger.d(TAG,"payload is null. Returning");
        }
        else
        {
            Logger.d(TAG,"payload is " + mInvitationPayload);
            mShowInvitationFromNotification = true;
            com.solmera.picpal.solmeraCommon.HuddleJSONInfo.CommandType command = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getCommand(mInvitationPayload);
            // Any command other than HuddleCommandStart leaves the time, ID and message unchanged
            // and shows nothing.
            if(command ==  com.solmera.picpal.solmeraCommon.HuddleJSONInfo.CommandType.HuddleCommandStart)
            {
                mTimeDifference = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getRoomLockRemaingTime(mInvitationPayload);
                mReceivedHuddleID = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getPayloadHuddleID(mInvitationPayload);
                mNotificationMessage = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getNotificationMessage(mInvitationPayload);
                Logger.d(TAG,"Huddle start received from notification. Showing dialog");
                // Unlike the broadcast path, this shows the dialog without checking whether the
                // app is in the background.
                showInviteDialogue();

            }
        }
    }

    //region BroadCastReceiver Methods
    private android.content.BroadcastReceiver mMessageReceiver = new android.content.BroadcastReceiver()
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            Logger.d(TAG,"Broadcast message received");
            // The action string selects the branch. The filter limits it to the socket, huddle and
            // notification actions.
            java.lang.String subSequence = intent.getAction();

            if(subSequence != null && subSequence.equals("com.groupie.socket"))
            {
                java.lang.String message = intent.getStringExtra("message");
                if(message != null)
                {
                    Logger.d(TAG,"Received message is " + message.toString());
                    // The raw message is stored for every socket message, not only for start
                    // commands.
                    mInvitationPayload = message;
                    com.solmera.picpal.solmeraCommon.HuddleJSONInfo.CommandType command = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getCommand(message);

                    if(command ==  com.solmera.picpal.solmeraCommon.HuddleJSONInfo.CommandType.HuddleCommandStart)
                    {
                        mTimeDifference = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getRoomLockRemaingTime(message);
                        mReceivedHuddleID = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getPayloadHuddleID(message);
                        mNotificationMessage = com.solmera.picpal.solmeraUtils.solmeraHuddleUtils.getNotificationMessage(message);
                        // The fields are updated even when the app is in the background. In that
                        // case the dialog is skipped, but a later join or dismiss still uses the
                        // new ID.
                        if (!((PicpalApplication) getApplicationContext()).isAppInBackground())
                        {
                            Logger.d(TAG, "Huddle start received. Showing dialog");
                            showInviteDialogue();
                        }
                    }
                }
            }
            else if (subSequence.equals("com.solmera.groupie.huddle"))
            {
                Logger.d(TAG,"Broadcast received to add incompleted huddle");
                // This branch is reached only when the huddle action was added to the filter at
                // registration.
                if(mIsCollagePresent == true)
                {
                    Logger.w(TAG,"Collage already present. GalleryActivityFragment will handle. Returing");
                }
                else
                {
                    java.lang.String lHuddleID = intent.getStringExtra("HuddleID");
                    // A missing ReceivedDate extra defaults to 0.
                    long receivedDate = intent.getLongExtra("ReceivedDate",0);
                    java.lang.String lHuddleSubject = intent.getStringExtra("HuddleSubject");
                    if (lHuddleID == null)
                    {
                        Logger.e(TAG, "HuddleID is null. Returning");
                    }
                    else
                    {
                        // A solmeraPicpal item is filled from the extras. The subject is set only
                        // when that extra is present, and the status is set to "Downloading".
                        solmeraPicpal mediaItem = new solmeraPicpal();
                        mediaItem.setmID(lHuddleID);
                        if(lHuddleSubject != null)
                        {
                            Logger.d(TAG,"Subject is not null. Adding to mediaItem");
                            mediaItem.setmSubject(lHuddleSubject);
                        }
                        mediaItem.setmDateReceived(receivedDate);
                        mediaItem.setmStatus("Downloading");
                    }
                }
            }
            else if(subSequence.equals("com.groupie.notificatoin"))
            {
                Logger.d(TAG,"Broadcast to update Notification");
                // A missing NotificationCount extra defaults to 0.
                int lNotificationCount = intent.getIntExtra("NotificationCount",0);
            }
        }
    };

    //endregion

    Dialog  mInviteHuddleConfirmationDialog = null;



    SocketConnectionService.LocalBinder mSocketBinder;
    private android.content.ServiceConnection mConnection = new android.content.ServiceConnection()
    {
        public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service)
        {
            Logger.d(TAG,"Service connected");
            // The cast holds only because the service hands back its LocalBinder within the same
            // process.
            mSocketBinder = (SocketConnectionService.LocalBinder)service;
            mService = mSocketBinder.getService();
            // A reconnection stops the old timer first, so two timers never poll the service at
            // once.
            if (mSolmeraTimer != null) {
                mSolmeraTimer.stop();
            }
            // Each timer callback asks the bound service to refresh its notifications list.
            mSolmeraTimer = new com.solmera.picpal.solmeraUtils.solmeraTimer()
            {

                @Override
                public void onTimerCallback() {
                    Logger.d(TAG,"onTimerCallback() called");
                    mService.updateNotificationsList();
                }
                };
            // The timer is scheduled with 0 and 10000 and then started.
            mSolmeraTimer.scheduleAtFixedRate(0, 10000);
            mSolmeraTimer.start();
        }

        // Nothing is cleared on disconnect, so mService and the timer keep their references.
        public void onServiceDisconnected(android.content.ComponentName componentName)
        {

        }
    };

    com.solmera.picpal.solmeraUtils.solmeraTimer mSolmeraTimer;
    SocketConnectionService mService;

    public void bindSocketConnectionService()
    {
        android.content.Intent intent = new android.content.Intent(this, SocketConnectionService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running. The result arrives later
        // through mConnection.
        bindService(intent, mConnection, android.content.Context.BIND_AUTO_CREATE);
        // Later unbindService()
    }

    private void startContactListActivity()
    {
        android.content.Intent contactlistIntent = new android.content.Intent(this,FacebookContactsListActivity.class);
        startActivity(contactlistIntent);
    }


    //region DrawerLayout functions
    public void toggleDrawer()
    {
        if(mDrawerLayout.isDrawerVisible(mDrawerList))
        {
            Logger.d(TAG,"Drawerlayout is open. Closing");
            mDrawerLayout.closeDrawer(mDrawerList);
        }
        else
        {
            Logger.d(TAG,"Drawerlayout is close. Opening");
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }
    //endregion

    android.app.Dialog mInviteFriendsDialog = null;

    /**
     * Built like the invitation dialog: any open copy is cancelled, the layout is inflated and
     * shown full-screen, and all three share rows route to onClick.
     */
    private void showInviteFriendDialogue()
    {
        if(mInviteFriendsDialog != null && mInviteFriendsDialog.isShowing())
        {
            mInviteFriendsDialog.cancel();
        }

        mInviteFriendsDialog = new android.app.Dialog(this,R.style.DialogSlideUpAnimation);
        mInviteFriendsDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        mInviteFriendsDialog.setContentView(R.layout.invite_friends_dialog);
        android.widget.LinearLayout inviteWhatsappButton = (android.widget.LinearLayout)mInviteFriendsDialog.findViewById(R.id.invite_whatsapp_layout);
        android.widget.LinearLayout inviteMessageButton = (android.widget.LinearLayout)mInviteFriendsDialog.findViewById(R.id.invite_message_layout);
        android.widget.RelativeLayout inviteFacebookButton = (android.widget.RelativeLayout)mInviteFriendsDialog.findViewById(R.id.invite_facebook_layout);

        inviteMessageButton.setOnClickListener(this);
        inviteFacebookButton.setOnClickListener(this);
        inviteWhatsappButton.setOnClickListener(this);

        mInviteFriendsDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)); android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        mInviteFriendsDialog.show();
        android.view.Window window = mInviteFriendsDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    private void inviteWhatsApp()
    {
        // The package set on the intent limits the chooser to that one app. The shared text comes
        // from the invite_msg string.
        android.content.Intent waIntent = new android.content.Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        java.lang.String text = this.getString(R.string.invite_msg);

        waIntent.setPackage("com.whatsapp");

        if (waIntent != null)
        {
            waIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(android.content.Intent.createChooser(waIntent, "Share with"));
        }
        else
        {
            android.widget.Toast.makeText(this, R.string.whatsapp_not_installed,
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void inviteFacebook()
    {
        android.content.Intent faIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        faIntent.setType("text/plain");
        java.lang.String text = this.getString(R.string.invite_msg);
        faIntent.setPackage("com.facebook.katana");

        // The chooser opens only if the app check passes. Otherwise a not-installed toast is
        // shown.
        if (solmeraGenericUtils.isFabookappInstalled(this))
        {
            faIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(android.content.Intent.createChooser(faIntent, "Share with"));
        }
        else
        {
            android.widget.Toast.makeText(getApplicationContext(), R.string.facebook_not_installed,
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void inviteMessage()
    {
        // Opens an SMS compose view with the invite text in the sms_body extra.
        android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        java.lang.String text = this.getString(R.string.invite_msg);
        java.lang.String phoneNumber = null;
        sendIntent.setData(android.net.Uri.parse("sms:" + phoneNumber));
        sendIntent.putExtra("sms_body", text );
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }
}
