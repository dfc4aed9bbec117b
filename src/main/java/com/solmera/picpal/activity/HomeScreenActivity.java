/*
 * Builds the feed's lists from the database once in onCreate, then binds SocketConnectionService.
 * Only once the binding succeeds does it add the feed fragment and start polling for
 * notifications. A new picpal moves through three steps: startPicpal opens the friend picker under
 * request 540, and startCameraForNewPicpal keeps the friends and a fresh ID. Then onActivityResult
 * catches the camera's created result before the base class and hands it to createPicpal, or keeps
 * it in iNewPicpalResult until the service is bound. The pending friends and ID are saved in the
 * instance state, so a result that arrives after the activity is recreated still matches. The
 * detail dialog and the collage viewer are tracked through fields, and those are cleared when they
 * close or are replaced.
 */
package com.solmera.picpal.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.solmera.picpal.R;
import com.solmera.picpal.fragment.FragmentHamburgerMenu;
import com.solmera.picpal.fragment.FragmentPicpalDetailView;
import com.solmera.picpal.fragment.GalleryActivityFragment;
import com.solmera.picpal.fragment.GalleryCollageViewActivityFragment;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.ContactsVerifierService;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. It hosts the picpal feed (GalleryActivityFragment, whose own action bar carries the
 * menu, bell, promo and friends icons), the hamburger drawer (FragmentHamburgerMenu), the floating
 * start button, the FragmentPicpalDetailView dialog and, opened from a feed row, the collage viewer
 * (GalleryCollageViewActivityFragment). It binds SocketConnectionService and holds
 * the lists the feed works on. A new picpal is made here: the friends come from
 * FacebookContactsListActivity, the selfie from CameraActivity (IntentCreated, request 523), and
 * the result starts the picpal through IndividualHuddleEngine and solmeraPicpalEngine.startPicpal.
 */
public class HomeScreenActivity extends GroupieBaseFragmentActivity implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    private static final String TAG = "HomeScreenActivity";
    /**
     * Result codes of the friend picker and the notification list. They differ from
     * Constants.JOIN_PICPAL_REQUEST_CODE, which the camera uses for both created and joined
     * picpals.
     */
    private static final int SELECT_FRIENDS_REQUEST_CODE = 540;
    private static final int NOTIFICATION_REQUEST_CODE = 541;

    /**
     * Read only to build the Flurry event names in onCreate, onDestroy, logEvent and
     * logAndProfileEditActivity.
     */
    HomeScreenActivity myThis;

    /**
     * Invitation application ("Facebook" or "WhatsApp") chosen on the feed's invite card.
     */
    public static String iInvitationType = null;

    /**
     * True while one of the hosted fragments is resumed.
     */
    public boolean mIsFragmentShowing = false;

    /**
     * Null until onServiceConnected assigns it. createPicpal, updateNotificationCount and
     * onActivityResult check for null, because they can run before the binding completes.
     */
    public SocketConnectionService mService;

    // The feed takes these objects themselves, so it and this activity share them.
    public ArrayList<solmeraPicpal> mCollageImagesList = new ArrayList<solmeraPicpal>();
    public List<solmeraPicpal> iCompletedPicpalsList = new ArrayList<solmeraPicpal>();
    /**
     * Filled by loadPicpalsFromDatabase and then copied, in this order, after the start card into
     * mCollageImagesList.
     */
    public List<solmeraPicpal> iPendingPicpalList = new ArrayList<solmeraPicpal>();
    public HashMap<String, solmeraPicpal> iCollageImagesMap = new HashMap<String, solmeraPicpal>();
    public ArrayList<String> mSharedImagesList = new ArrayList<String>();

    public RelativeLayout mStartHuddleContainer;
    public ImageView mStartHuddlButton;
    public solmeraFacebookUtils iFacebookUtil;

    private DrawerLayout mDrawerLayout;
    private View mDrawerContainer;
    /**
     * On a fresh start this stays null until the service connects. After a recreation it is taken
     * back from the fragment manager. Every use outside onServiceConnected checks it for null.
     */
    private GalleryActivityFragment mGalleryFragment;
    private FragmentPicpalDetailView iPicpalDetailView;
    /**
     * Built in onServiceConnected and stopped in onDestroy.
     */
    private solmeraTimer mSolmeraTimer;
    /**
     * Built by logAndShowTellAFriendDialog. The invite rows handled in onClick exist only inside
     * this dialog, so it is set whenever those rows can be clicked.
     */
    private Dialog mInviteFriendsDialog = null;

    /**
     * The friends chosen for the picpal being created, and its ID, kept until the camera returns.
     */
    private ArrayList<String> iNewPicpalUserIDs;
    /**
     * createPicpal accepts a camera result only when its picpal ID equals this field, so a result
     * for an earlier, replaced attempt is rejected.
     */
    private String iNewPicpalID;
    /**
     * A new picpal's camera result that came before the service was bound (after a recreation).
     */
    private Intent iNewPicpalResult;

    /**
     * The feed adapter and the observer that refreshes the collage viewer on screen.
     */
    private Adapter iCollageFeed;
    private DataSetObserver iCollageFeedObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThis = this;
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");
        setContentView(R.layout.activity_home_screen);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.home_drawer_layout);
        mDrawerContainer = findViewById(R.id.home_drawer_container);
        mStartHuddleContainer = (RelativeLayout) findViewById(R.id.start_huddle_container);
        mStartHuddlButton = (ImageView) findViewById(R.id.start_huddle_button);
        mStartHuddlButton.setOnClickListener(this);

        iFacebookUtil = new solmeraFacebookUtils();
        iFacebookUtil.initFacebookSDK(getApplicationContext());

        // On a fresh start the drawer fragment is added. After a recreation the fragment manager
        // restores its fragments itself, so adding them again would stack duplicates. The restored
        // feed is looked up instead, so onServiceConnected does not add a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_drawer_container, new FragmentHamburgerMenu()).commit();
        } else {
            mGalleryFragment = (GalleryActivityFragment) getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
            // Both values are null when no picpal was being created at the time the state was
            // saved.
            iNewPicpalUserIDs = savedInstanceState.getStringArrayList("NewPicpalUserIDs");
            iNewPicpalID = savedInstanceState.getString("NewPicpalID");
        }

        // Runs before binding, so the lists are filled by the time the feed is created in
        // onServiceConnected.
        loadPicpalsFromDatabase();

        // The services run while the main screen is in use, as on the onboarding screens.
        if (solmeraNetworkUtils.checkInternetConnection(this)) {
            // The services are only started while online. The bindService call below still creates
            // SocketConnectionService when it is offline.
            startService(new Intent(this, SocketConnectionService.class));
            String lRegisterMean = getSharedPreferences("UserProfile", MODE_PRIVATE).getString("RegisterMean", null);
            // Only the exact value "Mobile" starts the contacts verifier. A missing preference or
            // any other value starts the Facebook contact service.
            if (lRegisterMean != null && lRegisterMean.equals("Mobile")) {
                startService(new Intent(this, ContactsVerifierService.class));
            } else {
                startService(new Intent(this, FacebookContactService.class));
            }
        }
        // The feed is added once the service is bound, because it reads mService when it is created.
        bindService(new Intent(this, SocketConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);

        // Unregistered in onDestroy. A promotion broadcast can therefore turn the promo icon on
        // between the checks made in onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPromotionReceiver,
                new IntentFilter(solmeraBroadcastUtils.BROADCAST_PROMOTION));

        // Handles extras on the launching intent. onNewIntent covers intents delivered later to
        // this same instance.
        checkForNotificationExtras(getIntent());
    }

    /**
     * The feed as the adapter keeps it: the start card while it is not hidden, the picpals waiting
     * for this user's answer, then the others, newest first. The feed adds its own leading card.
     */
    private void loadPicpalsFromDatabase() {
        // The lists are only appended to, never cleared, so this runs once per instance; a second
        // call would duplicate every entry. The start card comes first unless the
        // "shouldShowStartPicpalCard" preference has been set to false.
        if (getSharedPreferences("HuddleConfig", MODE_PRIVATE).getBoolean("shouldShowStartPicpalCard", true)) {
            solmeraPicpal lStartCard = new solmeraPicpal();
            lStartCard.setmID(solmeraPicpal.HUDDLE_START_PICPAL_CARD);
            lStartCard.setImageWidth(640);
            lStartCard.setImageHeight(480);
            mCollageImagesList.add(lStartCard);
        }
        // The pending query can return null, which is checked. The wall picpals are added as
        // returned.
        List<solmeraPicpal> lPendingPicpals = solmeraPicpal.getAllUserPendingPicpals(iSolmeraPicpalEngine.getProfileUser().getmUserID());
        if (lPendingPicpals != null) {
            iPendingPicpalList.addAll(lPendingPicpals);
        }
        iCompletedPicpalsList.addAll(solmeraPicpal.getWallPicpals());
        // As in getMediaList, dismissed picpals are left out: they stay only until their leave
        // reaches the server.
        iPendingPicpalList.removeIf(aPicpal -> solmeraPicpal.HUDDLE_STATUS_DISMISSED.equals(aPicpal.getmStatus()));
        iCompletedPicpalsList.removeIf(aPicpal -> solmeraPicpal.HUDDLE_STATUS_DISMISSED.equals(aPicpal.getmStatus()));
        mCollageImagesList.addAll(iPendingPicpalList);
        mCollageImagesList.addAll(iCompletedPicpalsList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The promotion check runs on every resume. An error leaves the promo icon as it was.
        // Success is posted to the main thread because it changes the feed's views.
        iSolmeraPicpalEngine.checkForPromotion(new solmeraPicpalEngineCallbacks.OnPromotionListListener() {
            @Override
            public void onPromotionsLoadComplete(String aError, final boolean aIsAvailable) {
                if (aError == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The feed may not exist yet on a fresh start before the service
                            // connects, and then the result is dropped.
                            if (mGalleryFragment != null) {
                                mGalleryFragment.changePromoStatus(aIsAvailable);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
        // The timer is stopped before unbinding, so its callback stops calling mService once the
        // binding ends.
        if (mSolmeraTimer != null) {
            mSolmeraTimer.stop();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPromotionReceiver);
        // Detaching the collage observer keeps the feed adapter from calling back into a viewer of
        // a destroyed activity.
        unregisterCollageFeedObserver();
        // Pairs with the bindService call that onCreate always makes.
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForNotificationExtras(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a camera result delivered to a recreated instance can still pass the ID
        // check in createPicpal.
        outState.putStringArrayList("NewPicpalUserIDs", iNewPicpalUserIDs);
        outState.putString("NewPicpalID", iNewPicpalID);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Logger.d(TAG, "Service connected");
            // The binder is cast to the service's LocalBinder, which works only because the
            // service runs in this same process.
            mService = ((SocketConnectionService.LocalBinder) iBinder).getService();
            // Null only on a fresh start. After a recreation the restored feed is kept, so a
            // second one is not added.
            if (mGalleryFragment == null) {
                mGalleryFragment = new GalleryActivityFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.home_fragment_container, mGalleryFragment).commitAllowingStateLoss();
            }
            // The list update broadcasts the count that the feed's bell shows.
            mSolmeraTimer = new solmeraTimer() {
                @Override
                public void onTimerCallback() {
                    // Runs on the timer's schedule, so the bell count stays fresh without user
                    // action while the service is bound.
                    mService.updateNotificationsList();
                }
            };
            mSolmeraTimer.scheduleAtFixedRate(0, 10000);
            mSolmeraTimer.start();
            // A created picpal's camera result that arrived before binding is finished here. It is
            // cleared so that a later reconnection does not create the picpal twice.
            if (iNewPicpalResult != null) {
                createPicpal(iNewPicpalResult);
                iNewPicpalResult = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private BroadcastReceiver mPromotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Promotion broadcast received");
            // A broadcast that arrives before the feed exists is not applied. The next check in
            // onResume sets the icon instead.
            if (mGalleryFragment != null) {
                mGalleryFragment.changePromoStatus(true);
            }
        }
    };

    /**
     * Notifications open this screen with "CustomData" (a GCM or socket bundle) or with a reminder's
     * "HuddleID", "Message" and "RoomLockEpoc". The "payload" extra is handled by the base class.
     * Each extra is removed once read.
     */
    private void checkForNotificationExtras(Intent aIntent) {
        if (aIntent == null) {
            return;
        }
        Bundle lCustomData = aIntent.getBundleExtra("CustomData");
        // Removed right away, so a later call with the same intent object does not show the
        // invitation again.
        aIntent.removeExtra("CustomData");
        // The constant is compared first, so a bundle without a "category" is simply ignored. Only
        // invitations are acted on here.
        if (lCustomData != null && "INVITE_CATEGORY".equals(lCustomData.getString("category"))) {
            pendingInvitation(lCustomData.getString("newusername"), lCustomData.getString("newuserid"));
        }
        String lHuddleID = aIntent.getStringExtra("HuddleID");
        if (lHuddleID != null) {
            // The base class's receiver shows the join dialog for the reminder.
            solmeraBroadcastUtils.broadcastReminder(this, lHuddleID, aIntent.getStringExtra("Message"),
                    aIntent.getLongExtra("RoomLockEpoc", 0));
            aIntent.removeExtra("HuddleID");
        }
    }

    @Override
    public void scrollToPicpal(final String aPicpalID) {
        // The scroll is requested by broadcast rather than through mGalleryFragment, so it works
        // even while that field is null.
        solmeraBroadcastUtils.broadcastScrollToPicpal(this, aPicpalID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_huddle_button:
                logEvent(":startbutton(not card) pressed");
                startPicpal();
                break;
            case R.id.invite_facebook_layout:
                // Each invite row closes the dialog before its share flow starts.
                mInviteFriendsDialog.dismiss();
                inviteFacebookWithLink();
                break;
            case R.id.invite_whatsapp_layout:
                mInviteFriendsDialog.dismiss();
                inviteWhatsAppWithLink();
                break;
            case R.id.invite_message_layout:
                mInviteFriendsDialog.dismiss();
                inviteMessage();
                break;
        }
    }

    //region New picpal

    /**
     * Lets the user choose the friends for a new picpal. The camera follows in onActivityResult.
     */
    public void startPicpal() {
        Logger.d(TAG, "startPicpal()++");
        // The result comes back under SELECT_FRIENDS_REQUEST_CODE, and onActivityResult then opens
        // the camera.
        startActivityForResult(new Intent(this, FacebookContactsListActivity.class), SELECT_FRIENDS_REQUEST_CODE);
    }

    /**
     * The camera needs a picpal ID to save the selfie under, so the ID of the new picpal is made
     * here, the same way IndividualHuddleEngine makes one.
     */
    private void startCameraForNewPicpal(ArrayList<String> aUserIDs) {
        // A null or empty list, such as one missing from the result, ends the flow without opening
        // the camera.
        if (aUserIDs == null || aUserIDs.isEmpty()) {
            Logger.e(TAG, "No friends chosen. Return");
            return;
        }
        // Overwrites any unfinished earlier attempt. A late result for the old ID then fails the
        // check in createPicpal.
        iNewPicpalUserIDs = aUserIDs;
        // A random UUID has 36 characters, 4 of them hyphens. Removing the hyphens leaves 32 hex
        // digits, for example 3f2a9c1e0b7d4e6f8a1b2c3d4e5f6a7b.
        iNewPicpalID = UUID.randomUUID().toString().replace("-", "");
        Intent lCreatePicpalIntent = new Intent(this, CameraActivity.class);
        lCreatePicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentCreated);
        lCreatePicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, iNewPicpalID);
        // The result returns under request 523. onActivityResult tells it apart from a join by the
        // IntentCreated type in the returned data.
        startCameraActivity(lCreatePicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
    }

    /**
     * The created counterpart of the base class's extractDataAndSend: the selfie and its text go
     * to a new engine for the chosen friends, which sends starthuddle and keeps the picpal as
     * "Pending" until the server answers. The image and text follow once the owner has joined.
     */
    private void createPicpal(Intent aData) {
        String lMediaPath = aData.getStringExtra(CameraActivity.SELFIE_IMAGE_PATH);
        String lPicpalID = aData.getStringExtra(CameraActivity.SELFIE_PICPAL_ID);
        String lTextInfoString = aData.getStringExtra(CameraActivity.SELFIE_TEXT_INFO);
        String lPreviewTextInfoString = aData.getStringExtra(CameraActivity.SELFIE_PREVIEW_TEXT_INFO);
        String lSubject = aData.getStringExtra(CameraActivity.PICPAL_SUBJECT);
        // A missing retake count becomes 0. A missing subject stays null and is passed to the
        // engine as null.
        int lCount = aData.getIntExtra(CameraActivity.SELFIE_RETAKE_COUNT, 0);

        // The ID must be the one made in startCameraForNewPicpal, every camera extra except the
        // subject must be present, and the engine needs a bound service. On any failure the
        // pending friends and ID are kept.
        if (lPicpalID == null || !lPicpalID.equals(iNewPicpalID) || lMediaPath == null || lTextInfoString == null
                || lPreviewTextInfoString == null || iNewPicpalUserIDs == null || mService == null) {
            Toast.makeText(this, "Error in capturing picpal collage data. Please retry", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject lTextInfo;
        JSONObject lPreviewTextInfo;
        // Owner and members (owner first) in the server's member form, as the engine keeps them
        // once the server has answered.
        JSONObject lOwnerObject = new JSONObject();
        JSONArray lMembersArray = new JSONArray();
        try {
            // A malformed text info string ends here, through the catch block, before any engine
            // is made.
            lTextInfo = new JSONObject(lTextInfoString);
            lPreviewTextInfo = new JSONObject(lPreviewTextInfoString);
            lOwnerObject.put(HuddleJSONInfo.KEY_MOBILE, iSolmeraPicpalEngine.getProfileUser().getmUserID());
            lOwnerObject.put(HuddleJSONInfo.KEY_NAME, iSolmeraPicpalEngine.getProfileUser().getName());
            lMembersArray.put(lOwnerObject);
            for (String lUserID : iNewPicpalUserIDs) {
                solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
                JSONObject lMemberObject = new JSONObject();
                lMemberObject.put(HuddleJSONInfo.KEY_MOBILE, lUserID);
                // A friend not found among the stored Facebook contacts gets an empty name. For
                // two friends the array holds three objects, the owner first.
                lMemberObject.put(HuddleJSONInfo.KEY_NAME, lContact != null ? lContact.getiDisplayName() : "");
                lMembersArray.put(lMemberObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
            return;
        }
        logEvent(":PicpalCreated");

        IndividualHuddleEngine lEngine = new IndividualHuddleEngine(this, iNewPicpalUserIDs, mService,
                IndividualHuddleEngine.HuddleType.PicpalTypeConvo, lSubject);
        // The ID made before the camera opened is reused, so the picpal matches the ID the camera
        // was given.
        lEngine.setmCreatedHuddleUUID(lPicpalID);
        lEngine.setiOwnersJSONString(lOwnerObject.toString());
        lEngine.setiInviteesJSONString(lMembersArray.toString());
        lEngine.setTextInfo(lTextInfo);
        lEngine.setPreviewTextInfo(lPreviewTextInfo);
        lEngine.setRetakeCount(lCount);
        // The selfie becomes this user's participant image of the new picpal.
        lEngine.copyFileDataToTempFile(lMediaPath);
        // The camera's file is deleted only after the engine has copied it, so the copy must come
        // first.
        new File(lMediaPath).delete();
        // Cleared so that a repeated result can no longer match.
        iNewPicpalUserIDs = null;
        iNewPicpalID = null;

        iSolmeraPicpalEngine.startPicpal(lEngine, new solmeraPicpalEngineCallbacks.OnPicpalStartListener() {
            @Override
            public void onPicpalStarted(String aPicpalID, boolean aStatus) {
                // On failure the user sees an error, and there is no scroll to a picpal that did
                // not start.
                if (aStatus) {
                    logEvent(":PicpalStarted");
                    scrollToPicpal(aPicpalID);
                } else {
                    Toast.makeText(HomeScreenActivity.this, R.string.error_while_processing, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles request 523 for joined picpals only; a created one has no stored
        // picpal yet.
        if (requestCode == Constants.JOIN_PICPAL_REQUEST_CODE && resultCode == RESULT_OK && data != null
                && data.getSerializableExtra(CameraActivity.INTENT_TYPE) == IndividualHuddleEngine.IntentType.IntentCreated) {
            // With no service yet, for example in a recreated instance whose binding is still
            // pending, the result waits for onServiceConnected. Returning here also keeps the base
            // class from treating it as a join.
            if (mService == null) {
                iNewPicpalResult = data;
                return;
            }
            createPicpal(data);
            return;
        }
        // Every other result goes to the base class and then to the Facebook helper, which needs
        // the results of its own share flow.
        super.onActivityResult(requestCode, resultCode, data);
        iFacebookUtil.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data end here for both request codes below.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case SELECT_FRIENDS_REQUEST_CODE:
                // A missing list arrives as null, which startCameraForNewPicpal rejects.
                startCameraForNewPicpal(data.getStringArrayListExtra(FacebookContactsListActivity.SELECTED_USER_IDS));
                break;
            case NOTIFICATION_REQUEST_CODE: {
                String lCategory = data.getStringExtra("Category");
                String lPicpalID = data.getStringExtra("PicpalID");
                // Only the category "Picpal" opens the camera. Any other category, or none,
                // scrolls the feed to the picpal.
                if ("Picpal".equals(lCategory)) {
                    joinPicpal(lPicpalID);
                } else {
                    scrollToPicpal(lPicpalID);
                }
            }
            break;
        }
    }

    /**
     * Opens the camera for a picpal the user joins from the notification list, as the feed does.
     */
    private void joinPicpal(String aPicpalID) {
        // The picpal must be stored locally. Only then are its owner and users passed to
        // assignUsersList, and the check below also needs a non-empty iUsersListJSONString.
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal != null) {
            assignUsersList(lPicpal.getiOwner(), lPicpal.getiUsersList());
        }
        if (lPicpal == null || iUsersListJSONString == null || iUsersListJSONString.isEmpty()) {
            Toast.makeText(this, R.string.gallery_failed_to_start_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent lReceivedPicpalIntent = new Intent(this, CameraActivity.class);
        // Marked as a socket invitation, so onActivityResult passes the camera result to the base
        // class and not to createPicpal.
        lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
        lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, aPicpalID);
        lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, iUsersListJSONString);
        startCameraActivity(lReceivedPicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
    }
    //endregion

    //region Detail view
    public void showPicpalDetailView(String aPicpalID) {
        // Only one detail dialog is kept; any earlier one is dismissed first.
        removePicpalDetailView();
        iPicpalDetailView = FragmentPicpalDetailView.getInstance(aPicpalID);
        iPicpalDetailView.show(getSupportFragmentManager(), "PicpalDetailView");
    }

    public void removePicpalDetailView() {
        if (iPicpalDetailView != null) {
            // Dismissing this way does not throw if the state has already been saved.
            iPicpalDetailView.dismissAllowingStateLoss();
            iPicpalDetailView = null;
        }
    }

    public boolean isShowingDetailView(String aPicpalID) {
        // isAdded turns false once the dialog is gone, so a stale reference answers false.
        return iPicpalDetailView != null && iPicpalDetailView.isAdded() && iPicpalDetailView.doesPicpalIDMatches(aPicpalID);
    }

    /**
     * aShouldShowDialogue is handed on with a new image; aShouldUpdateDetail rereads the picpal and
     * its like and comment counts.
     */
    public void updatePicpalDetailView(boolean aShouldShowDialogue, boolean aShouldUpdateImage, boolean aShouldUpdateDetail) {
        // Does nothing unless a detail dialog is attached. aShouldShowDialogue only matters
        // together with aShouldUpdateImage.
        if (iPicpalDetailView == null || !iPicpalDetailView.isAdded()) {
            return;
        }
        if (aShouldUpdateImage) {
            iPicpalDetailView.updateNewImage(aShouldShowDialogue);
        }
        if (aShouldUpdateDetail) {
            iPicpalDetailView.updatePicpalDetail();
            iPicpalDetailView.updateLikeAndComment();
        }
    }

    /**
     * FragmentPicpalDetailView tells its host when it is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The reference is cleared, so removePicpalDetailView does not dismiss the dialog a second
        // time.
        iPicpalDetailView = null;
    }
    //endregion

    //region Collage viewer
    /**
     * Pages through mCollageImagesList from the feed's item at aPosition, in place of the feed;
     * back returns to the feed. The feed's adapter aFeed goes on changing that list meanwhile, and
     * each change it announces refreshes the viewer's pages too.
     */
    public void showCollageView(int aPosition, Adapter aFeed) {
        Bundle lArguments = new Bundle();
        // The viewer reads its starting page from the "ImagePosition" argument.
        lArguments.putInt("ImagePosition", aPosition);
        final GalleryCollageViewActivityFragment lCollageView = new GalleryCollageViewActivityFragment();
        lCollageView.setArguments(lArguments);
        // Any earlier viewer's observer is detached first, so only the newest viewer is refreshed
        // by the feed.
        unregisterCollageFeedObserver();
        iCollageFeedObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // getView is null before the viewer's view exists and after back has removed it,
                // so the observer does nothing until it is replaced or detached.
                if (lCollageView.getView() != null) {
                    lCollageView.showNewCollage();
                }
            }
        };
        iCollageFeed = aFeed;
        aFeed.registerDataSetObserver(iCollageFeedObserver);
        // Adding the change to the back stack lets back put the feed fragment back in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment_container, lCollageView)
                .addToBackStack(null).commit();
    }

    private void unregisterCollageFeedObserver() {
        // Can be called at any time. Both fields end up null either way.
        if (iCollageFeed != null && iCollageFeedObserver != null) {
            iCollageFeed.unregisterDataSetObserver(iCollageFeedObserver);
        }
        iCollageFeed = null;
        iCollageFeedObserver = null;
    }
    //endregion

    //region Drawer, action bar and start button
    public void toggleDrawer() {
        // isDrawerVisible is true even for a partly open drawer, so a drawer that is mid-slide
        // gets closed.
        if (mDrawerLayout.isDrawerVisible(mDrawerContainer)) {
            mDrawerLayout.closeDrawer(mDrawerContainer);
        } else {
            mDrawerLayout.openDrawer(mDrawerContainer);
        }
    }

    public void toggleHamburgerMenu() {
        logEvent(":Actionbar menu icon clicked");
        toggleDrawer();
    }

    public void closeHamburgerMenu() {
        mDrawerLayout.closeDrawer(mDrawerContainer);
    }

    public boolean isHamburgerMenuOpened() {
        // Unlike toggleDrawer's check, this is true only when the drawer is fully open.
        return mDrawerLayout.isDrawerOpen(mDrawerContainer);
    }

    public void enableHanburgerMenu() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void disableHamburgerMenu() {
        // Closes the drawer and stops the swipe gesture from opening it until enableHanburgerMenu.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Acts on the action bar of the fragment on screen.
     */
    public void changeMenu(int aImageResource) {
        // Searches the whole view hierarchy, so it changes the first action bar view with this ID
        // it finds. It does nothing when no such view is on screen.
        ImageView lMenu = (ImageView) findViewById(R.id.actionbar_menu);
        if (lMenu != null) {
            lMenu.setImageResource(aImageResource);
        }
    }

    public void changeActionbarTitle(int aTitleResource) {
        TextView lTitle = (TextView) findViewById(R.id.actionbar_title);
        if (lTitle != null) {
            lTitle.setText(aTitleResource);
        }
    }

    public void enableReminderBell() {
        if (mGalleryFragment != null && mGalleryFragment.mReminderBell != null) {
            mGalleryFragment.mReminderBell.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The service broadcasts the count, which the feed's bell shows.
     */
    public void updateNotificationCount() {
        // Does nothing before the service is bound.
        if (mService != null) {
            mService.updateNotificationsList();
        }
    }

    public void ShowStartHuddleLayout() {
        // Only a GONE container is shown. One left INVISIBLE by other code stays hidden.
        if (mStartHuddleContainer != null && mStartHuddleContainer.getVisibility() == View.GONE) {
            mStartHuddleContainer.setVisibility(View.VISIBLE);
        }
    }

    public void HideStartHuddleLayout() {
        if (mStartHuddleContainer != null) {
            mStartHuddleContainer.setVisibility(View.GONE);
        }
    }

    public void showStartView(RelativeLayout aStartView) {
        if (aStartView != null) {
            aStartView.setVisibility(View.VISIBLE);
        }
    }

    public void hideStartView(RelativeLayout aStartView) {
        if (aStartView != null) {
            // INVISIBLE hides the view but keeps its space in the layout, unlike the GONE used for
            // the start button container.
            aStartView.setVisibility(View.INVISIBLE);
        }
    }

    public void restartActivity() {
        // Clears the task and starts a new instance of this screen, which means this instance and
        // its bound service connection go away.
        startActivity(new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
    //endregion

    //region Navigation
    /** Logs a user action to Flurry and to Adjust. */
    private void logEvent(String aEvent) {
        // The Flurry name carries the class name, while the Adjust token is looked up from the
        // bare event suffix.
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + aEvent);
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(aEvent), null);
    }

    public void setOnReminderBellClick() {
        logEvent(":Actionbar bell clicked");
        // The chosen notification comes back under NOTIFICATION_REQUEST_CODE and is handled in
        // onActivityResult.
        startActivityForResult(new Intent(this, NotificationActivity.class), NOTIFICATION_REQUEST_CODE);
    }

    public void logAndStartPromoActivity() {
        logEvent(":Actionbar promo icon clicked");
        startActivity(new Intent(this, PromotionActivity.class));
    }

    public void logAndStartMyFriendsActivity() {
        logEvent(":Friends manager button clicked");
        startActivity(new Intent(this, MyFriendsActivity.class));
    }

    public void logAndStartSearchFriendsActivity() {
        logEvent(":Hamburger My Friends chosen");
        startActivity(new Intent(this, SearchFriendActivity.class));
    }

    public void logAndStartSettingActivity() {
        logEvent(":Hamburger Settings chosen");
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void logAndStartTipsActivity() {
        logEvent(":Hamburger Help chosen");
        startActivity(new Intent(this, TipsActivity.class));
    }

    public void logAndStartFeedbackActivity() {
        logEvent(":Hamburger Feedback chosen");
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void logAndProfileEditActivity() {
        // This event goes to Flurry only, not through logEvent.
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Hamburger Profile chosen");
        startActivity(new Intent(this, ProfileEditActivity.class));
    }
    //endregion

    //region Invitations
    public void logAndShowTellAFriendDialog() {
        logEvent(":Hamburger Tell a Friend chosen");

        // An open dialog is cancelled first, and a new one is built on every call.
        if (mInviteFriendsDialog != null && mInviteFriendsDialog.isShowing()) {
            mInviteFriendsDialog.cancel();
        }
        mInviteFriendsDialog = new Dialog(this, R.style.DialogSlideUpAnimation);
        mInviteFriendsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mInviteFriendsDialog.setContentView(R.layout.invite_friends_dialog);
        ((LinearLayout) mInviteFriendsDialog.findViewById(R.id.invite_whatsapp_layout)).setOnClickListener(this);
        ((LinearLayout) mInviteFriendsDialog.findViewById(R.id.invite_message_layout)).setOnClickListener(this);
        ((RelativeLayout) mInviteFriendsDialog.findViewById(R.id.invite_facebook_layout)).setOnClickListener(this);
        // A transparent window background lets only the layout's own drawing show.
        mInviteFriendsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mInviteFriendsDialog.show();
        // The size is set after show(). The current attributes are copied first, so only the width
        // and height change, and the dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mInviteFriendsDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        mInviteFriendsDialog.getWindow().setAttributes(lp);
    }

    public void startFriendInvitationActivity(String aInvitationApplication) {
        // A null application name opens nothing.
        if (aInvitationApplication == null) {
            Logger.e(TAG, "aInivitationApplication is null. Return");
            return;
        }
        Intent lFriendInvitationIntent = new Intent(this, FriendInvitationActivity.class);
        lFriendInvitationIntent.putExtra("InvitationApplication", aInvitationApplication);
        startActivity(lFriendInvitationIntent);
    }

    public void inviteFacebookWithLink() {
        logEvent(":Tell a friend though facebook pressed");

        solmeraGenericUtils.generateInviteMessage(this, true, "facebook", new solmeraPicpalEngineCallbacks.OnFriendInviteMessageListener() {
            @Override
            public void onFriendInviteComplete(final String error, final String url) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a short link, the message carries the long one.
                        if (error != null)
                            Logger.w(TAG, "invite link: " + error);
                        // The link content takes the app name as its title and the returned URL as
                        // its description. Its content URL is a string resource followed by this
                        // user's ID.
                        ShareLinkContent lLinkContent = new ShareLinkContent.Builder()
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setImageUrl(Uri.parse(getResources().getString(R.string.image_link)))
                                .setContentDescription(url)
                                .setContentUrl(Uri.parse(getResources().getString(R.string.invitation_friend_invite_message_one)
                                        + iSolmeraPicpalEngine.getProfileUser().getmUserID()))
                                .build();
                        iFacebookUtil.shareLink(HomeScreenActivity.this, lLinkContent, new solmeraFacebookUtils.shareLinkListener() {
                            @Override
                            public void onLinkSharedComplete(String aError, String aPostId) {
                                // The result of the Facebook share is reported as a short toast.
                                Toast.makeText(HomeScreenActivity.this, aError == null ? R.string.post_complete : R.string.post_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    public void inviteWhatsAppWithLink() {
        logEvent(":Tell a friend though whatsapp pressed");
        // Nothing is generated when the WhatsApp package is not installed.
        if (!solmeraGenericUtils.appInstalledOrNot(this, "com.whatsapp")) {
            Toast.makeText(this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        solmeraGenericUtils.generateInviteMessage(this, true, "whatsapp", new solmeraPicpalEngineCallbacks.OnFriendInviteMessageListener() {
            @Override
            public void onFriendInviteComplete(final String error, final String url) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a short link, the message carries the long one.
                        if (error != null)
                            Logger.w(TAG, "invite link: " + error);
                        Intent lWhatsAppIntent = new Intent(Intent.ACTION_SEND);
                        lWhatsAppIntent.setType("text/plain");
                        // setPackage limits the share to WhatsApp, even though it is sent through
                        // a chooser.
                        lWhatsAppIntent.setPackage("com.whatsapp");
                        lWhatsAppIntent.putExtra(Intent.EXTRA_TEXT, url);
                        startActivity(Intent.createChooser(lWhatsAppIntent, "Share with"));
                    }
                });
            }
        });
    }

    public void inviteMessage() {
        logEvent(":Tell a friend though SMS pressed");
        solmeraGenericUtils.generateInviteMessage(this, true, "sms", new solmeraPicpalEngineCallbacks.OnFriendInviteMessageListener() {
            @Override
            public void onFriendInviteComplete(final String error, final String url) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a short link, the message carries the long one.
                        if (error != null)
                            Logger.w(TAG, "invite link: " + error);
                        Intent lSendIntent = new Intent(Intent.ACTION_SENDTO);
                        // An "sms:" URI with no number lets the user pick the recipient. The
                        // "sms_body" extra fills in the text.
                        lSendIntent.setData(Uri.parse("sms:"));
                        lSendIntent.putExtra("sms_body", url);
                        startActivity(lSendIntent);
                    }
                });
            }
        });
    }
    //endregion
}
