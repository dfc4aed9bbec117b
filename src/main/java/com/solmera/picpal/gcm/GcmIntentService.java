/*
 * Handles incoming push messages one intent at a time on the IntentService worker thread. Each
 * message is checked for type, dropped if its timestamp ID repeats, and then dispatched on its
 * "category" extra. A handler can update local contact and media records, save an in-app
 * notification entry through the engine, send broadcasts to the UI, and show a system or drop-down
 * notification. At creation the service binds to SocketConnectionService so that handlers can
 * refresh its notification list, and it unbinds on destroy. The finally block releases the
 * receiver's wake lock for every intent, including those that return early.
 */
package com.solmera.picpal.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraParams;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNotifyUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} holds a wake lock for this service while
 * the service does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService
{
    public static final String TAG = "GcmIntentService";

    /**
     * Values compared against the message's "category" extra in onHandleIntent. UNSHARE,
     * DELETE_FRIEND, DELETE_COMMENT, UNLIKE and SNOOZE have no branch there, so messages with
     * those categories pass through without any action beyond logging and the timestamp
     * bookkeeping.
     */
    public static final String CATEGORY_SHARE = "SHARE_CATEGORY", CATEGORY_INVITE = "INVITE_CATEGORY", CATEGORY_ACCEPT_INVITE = "INVITE_ACCEPT_CATEGORY",
            CATEGORY_NEW_USER = "NEW_USER_CATEGORY", CATEGORY_COMMENT = "COMMENT_CATEGORY", CATEGORY_UNSHARE = "UNSHARE_CATEGORY", CATEGORY_DELETE_FRIEND = "DELETE_FRIEND_CATEGORY",
            CATEGORY_PROMOTION = "PROMOTION_CATEGORY", CATEGORY_COMPLETE = "COMPLETION_CATEGORY", CATEGORY_DELETE_COMMENT = "UNCOMMENT_CATEGORY",
            CATEGORY_CUSTOM = "CUSTOM_CATEGORY", CATEGORY_LIKE = "LIKE_CATEGORY", CATEGORY_UNLIKE = "UNLIKE_CATEGORY", CATEGORY_JOIN = "JOIN_CATEGORY",
            CATEGORY_SNOOZE = "SNOOZE_CATEGORY", CATEGORY_POKE = "POKE_CATEGORY", CATEGORY_INTERMEDIATE = "INTERMEDIATE_CATEGORY",
            CATEGORY_THEME = "THEME_CATEGORY";

    /**
     * Extras key that holds the promotion identifier in promotion messages.
     */
    public static final String PROMOTION_ID = "promotion_id";

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Set only in onServiceConnected. Binding is asynchronous, so this can still be null while the
     * first intents are handled, and every use checks it first.
     */
    public SocketConnectionService mService;
    SocketConnectionService.LocalBinder mSocketBinder;

    /**
     * Fetched once in onCreate, but only the intermediate branch uses this cached engine; the
     * other branches call getInstance again.
     */
    private solmeraPicpalEngine iSolmeraPicpalEngine;
    private solmeraParams iSolmeraParams;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    /**
     * IntentService calls this once before the first onHandleIntent. The engine and params
     * singletons must be set here because the handlers use them without null checks.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(getBaseContext());
        // Binding starts here so the connection has time to complete before messages that call
        // mService.updateNotificationsList arrive.
        bindSocketConnectionService();
        iSolmeraParams = solmeraParams.getInstance();
    }

    /**
     * Runs after the intent queue has drained. It releases the binding made in onCreate, so each
     * created instance binds and unbinds exactly once.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unbindService(mConnection);
    }

    /**
     * Runs on the worker thread, serially for each queued intent. Most branches end by
     * broadcasting and/or notifying; any early return still reaches the finally block.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        PicpalApplication lPicpalApplication = (PicpalApplication) getApplicationContext();
        lPicpalApplication.isAppInBackground();

        if (!extras.isEmpty())
        { // has effect of unparcelling Bundle

            Logger.d(TAG, "extras from GCM is " + extras.toString());
            // Only regular messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                Logger.d(TAG, "Picpal GCM message received");
                Logger.d(TAG, "Picpal message is " + extras);

                // The "timestamp" extra works as a message identity for de-duplication. Messages
                // without it skip the check and are always processed.
                String lID = extras.getString("timestamp");
                if (lID != null && !lID.isEmpty() && (PicpalApplication) getApplicationContext() != null)
                {
                    Logger.d(TAG, "checking if Notification is already present with ID: " + lID);
                    // The first delivery of an ID records it and continues. A second delivery with
                    // the same ID is dropped and also removes the entry, so the map only keeps IDs
                    // that have been seen once.
                    if (PicpalApplication.isNotificationPresent(lID))
                    {
                        Logger.d(TAG, "Notification with ID already present. Not showing it again.");
                        PicpalApplication.removeNotificatiFromToHashMap(lID);
                        return;
                    } else
                    {
                        PicpalApplication.addNotificationToHashMap(lID);
                    }
                }

                String GCMCATEGORY = extras.getString("category");
                String GCMMESSAGE = extras.getString(HuddleJSONInfo.KEY_MESSAGE);
                // Messages without a category are logged and otherwise ignored.
                if (GCMCATEGORY != null)
                {
                    Logger.d(TAG, "Category is " + GCMCATEGORY);
                    if (GCMCATEGORY.equals(CATEGORY_SHARE))
                    {
                        Logger.d(TAG, "Category is Shared image");
                        solmeraBroadcastUtils.broadcastUpdateShare(this);
                        showAppropriateNotification(extras);
                    } else if (GCMCATEGORY.equals(CATEGORY_INVITE))
                    {
                        Logger.d(TAG, "Category is " + CATEGORY_INVITE);
                        String lInvitedUserID = extras.getString("newuserid");
                        String lInvitedUserDisplayName = extras.getString("newusername");
                        // The notification entry is saved before the duplicate-friend check below,
                        // so it is recorded even when the later check returns early.
                        if (iSolmeraParams.isFriendNotificationsEnabled())
                        {
                            solmeraPicpalEngine.getInstance(getBaseContext()).saveNotification(lInvitedUserID, "Friend", GCMMESSAGE);
                            if (mService != null)
                            {
                                mService.updateNotificationsList();
                            }
                        }

                        // A missing "newuserid" skips the contact update and notification but
                        // still falls through to broadcastUserUpdate.
                        if (lInvitedUserID != null)
                        {
                            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lInvitedUserID);
                            // A contact that is absent or in any status other than "pending" is
                            // added and set to pending, and the user is notified. An already
                            // pending contact returns here, so for a repeated invite neither the
                            // notification nor the user-update broadcast is sent.
                            if (lContact == null || !lContact.getUserStatus().equals("pending"))
                            {
                                solmeraFacebookContact.addNewFriend(lInvitedUserID, lInvitedUserDisplayName);
                                solmeraPicpalEngine.getInstance(getBaseContext()).changeUserStatus(lInvitedUserID, "pending");
                                solmeraBroadcastUtils.broadcastResetContactSyncTime(this);
                                showAppropriateNotification(extras);
                            } else
                            {
                                Logger.w(TAG, "lContact is present and status is both");
                                return;
                            }
                        }

                        solmeraBroadcastUtils.broadcastUserUpdate(this, extras);
                    } else if (GCMCATEGORY.equals(CATEGORY_ACCEPT_INVITE))
                    {
                        String lUserID = extras.getString("newuserid");

                        // When "newuserid" is missing, neither the notification entry nor the
                        // status change happens; only the user-update broadcast runs.
                        if (lUserID != null)
                        {
                            if (iSolmeraParams.isFriendNotificationsEnabled())
                            {
                                solmeraPicpalEngine.getInstance(getBaseContext()).saveNotification(lUserID, "Friend", GCMMESSAGE);
                                if (mService != null)
                                {
                                    mService.updateNotificationsList();
                                }
                            }

                            Logger.d(TAG, "Accepted user ID is " + lUserID);
                            solmeraFacebookContact lAcceptedFriend = solmeraFacebookContact.getFBContact(lUserID);
                            // Moves the contact to status "both" unless it is already there. An
                            // already mutual friend causes an early return that skips the
                            // user-update broadcast.
                            if (lAcceptedFriend == null || !lAcceptedFriend.getUserStatus().equals("both"))
                            {
                                solmeraPicpalEngine.getInstance(getBaseContext()).changeUserStatus(lUserID, "both");
                                solmeraBroadcastUtils.broadcastUpdateShare(getBaseContext());
                                solmeraBroadcastUtils.broadcastResetContactSyncTime(this);
                                showAppropriateNotification(extras);
                            } else
                            {
                                Logger.w(TAG, "User is already friend. Return");
                                return;
                            }
                        }

                        solmeraBroadcastUtils.broadcastUserUpdate(this, extras);
                    }

                    // This starts a second if-chain rather than continuing the first. Because
                    // every category string differs, at most one branch across both chains runs
                    // for a given message.
                    if (GCMCATEGORY.equals(CATEGORY_NEW_USER))
                    {
                        String lUserID = extras.getString("newuserid");
                        if (lUserID != null)
                        {
                            Logger.d(TAG, "Accepted user ID is " + lUserID);
                            solmeraFacebookContact lAcceptedFriend = solmeraFacebookContact.getFBContact(lUserID);
                            // A user already stored locally is treated as known, and the message
                            // is discarded. When "newuserid" is missing, the lookup is skipped and
                            // the broadcast and notification still go out.
                            if (lAcceptedFriend != null)
                            {
                                Logger.w(TAG, "User is present in database. Return");
                                return;
                            }
                        }
                        solmeraBroadcastUtils.broadcastUserUpdate(this, extras);
                        showAppropriateNotification(extras);
                    } else if (GCMCATEGORY.equals(CATEGORY_COMMENT))
                    {
                        Logger.d(TAG, "Comment category");
                        // The share refresh and notification are sent before validation, so they
                        // happen even when the share ID turns out to be null below.
                        solmeraBroadcastUtils.broadcastUpdateShare(this);
                        showAppropriateNotification(extras);
                        Logger.d(TAG, "New comment GCM.Getting shareID");
                        String lShareID = extras.getString("shareid"), lUserID = extras.getString("userid"), lUserName = extras.getString("username"), lUserComment = extras.getString("comment");
                        // lTimestamp stays 0 when the key is missing or its value is not a
                        // number. The lTimestamp > 0 test below then skips the database update for
                        // such messages.
                        long lTimestamp = 0;
                        try
                        {
                            // The extra is read as an Object and turned into text before parsing,
                            // so both numeric and string values are accepted; for example, a long
                            // 1500 or the string "1500" both give 1500.
                            lTimestamp = Long.parseLong(String.valueOf(extras.get(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP)));
                        } catch (NumberFormatException e)
                        {
                            Logger.e(TAG, "Timestamp is not a number");
                        }
                        if (lShareID == null)
                        {
                            Logger.e(TAG, "ShareID is null. Return");
                            return;
                        }
                        Logger.d(TAG, "lUserID: " + lUserID + " lUserName: " + lUserName + " lUserComment: " + lUserComment + " lTimestamp: " + lTimestamp);
                        // The stored latest comment is only updated when user ID, user name,
                        // comment text and a positive timestamp are all present, and when both the
                        // contact and the media item exist locally.
                        if (lUserID != null && !lUserID.isEmpty() && lUserName != null && !lUserName.isEmpty() && lUserComment != null && !lUserComment.isEmpty() && lTimestamp > 0)
                        {
                            Logger.d(TAG, "Updating latest comment in database");
                            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
                            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lShareID);
                            if (lContact != null && lPicpal != null)
                            {
                                try
                                {
                                    // The stored comment record is built from the locally stored
                                    // contact's profile fields plus the message timestamp, then
                                    // serialized to a string for updateComment. The refresh
                                    // broadcast tells the UI to reload this share from the
                                    // database.
                                    JSONObject lNewCommentObject = new JSONObject();
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_USERID, lUserID);
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_USERNAME, lContact.getUserName());
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME, lContact.getiDisplayName());
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID, lContact.getUserImageID());
                                    lNewCommentObject.put(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP, lTimestamp);
                                    Logger.d(TAG, "lNewCommentObject: " + lNewCommentObject.toString());
                                    lPicpal.updateComment(lNewCommentObject.toString());
                                    solmeraBroadcastUtils.broadcastRefresFromDatabase(getBaseContext(), lShareID);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (iSolmeraParams.isCommentNotificationsEnabled())
                        {
                            // Comment notifications are keyed by share, for example share "42"
                            // gives ID "42_Comment", so comments on the same share use the same
                            // ID.
                            solmeraPicpalEngine.getInstance(getBaseContext()).saveNotification(lShareID + "_" + "Comment", "Comment", GCMMESSAGE);
                            if (mService != null)
                            {
                                mService.updateNotificationsList();
                            }
                        }
                        Logger.d(TAG, "Broadcasting for ID " + lShareID);
                        // This broadcast runs whenever the share ID is present, whether or not the
                        // database update above succeeded.
                        solmeraBroadcastUtils.broadcastCommentMessage(getBaseContext(), lShareID);
                    } else if (GCMCATEGORY.equals(CATEGORY_LIKE))
                    {
                        Logger.d(TAG, "Like category");
                        String lShareID = extras.getString("shareid");
                        if (lShareID == null)
                        {
                            Logger.e(TAG, "ShareID is null. Return");
                            return;
                        }
                        if (iSolmeraParams.isLikeNotificationsEnabled())
                        {
                            // Like entries use the key form "<shareid>_Like", following the
                            // comment branch. This branch does not ask mService to refresh its
                            // list.
                            solmeraPicpalEngine.getInstance(getBaseContext()).saveNotification(lShareID + "_" + "Like", "Like", GCMMESSAGE);
                        }
                        solmeraBroadcastUtils.broadcastUpdateShare(this);
                        showAppropriateNotification(extras);
                    } else if (GCMCATEGORY.equals(CATEGORY_COMPLETE))
                    {
                        Logger.d(TAG, "CompletionInfo: Completion received from GCM. Extracting HuddleID");
                        String lHuddleID = extras.getString("huddleId");
                        if (lHuddleID == null)
                        {
                            Logger.e(TAG, "CompletionInfo: huddleID is null for completion");
                            return;
                        }

                        Logger.d(TAG, "CompletionInfo: checking and showing complete notification");

                        // A final copy is needed so the anonymous Runnable below can capture the
                        // ID.
                        final String lHuddleIDToUpdate = lHuddleID;

                        // The lookup and any status change are posted to the main thread, so they
                        // run after this method may already have returned and released the wake
                        // lock.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lHuddleIDToUpdate);
                                if (lPicpal == null)
                                {
                                    Logger.d(TAG, "CompletionInfo: lPicpal is null. Not showing notification");
                                    return;
                                } else
                                {
                                    String lStatus = lPicpal.getmStatus();
                                    boolean lIsMine = lPicpal.isiIsMine();
                                    Logger.d(TAG, "CompletionInfo: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " + lPicpal.isCompletionNotified() + " lIsMine: " + lIsMine);
                                    // Two cases match: a memories item whose status is "Done", or
                                    // a convo item owned by this user whose status is not yet
                                    // "ConvoDone". Only the convo case changes stored state.
                                    if ((lStatus != null && lPicpal.isOfTypeMemories() && lStatus.equals("Done")) ||
                                            (lStatus != null && lPicpal.isOfTypeConvo() && !lStatus.equals("ConvoDone") && lIsMine))
                                    {
                                        Logger.d(TAG, "Showing notification for completion in shared image");
                                        if (lPicpal.isOfTypeConvo())
                                        {
                                            // Setting "ConvoDone" and saving means a later
                                            // completion message for the same convo no longer
                                            // matches the condition above.
                                            lPicpal.setmStatus("ConvoDone");
                                            lPicpal.save();
                                            solmeraBroadcastUtils.broadcastRefresFromDatabase(GcmIntentService.this.getBaseContext(), lPicpal.getmID());
                                        }
                                    }
                                }
                            }
                        });
                    } else if (GCMCATEGORY.equals(CATEGORY_CUSTOM))
                    {
                        showAppropriateNotification(extras);
                    } else if (GCMCATEGORY.equals(CATEGORY_PROMOTION))
                    {
                        Logger.d(TAG, "Promotion Category");
                        // The system notification is shown before the ID and URL are checked, so
                        // it appears even when the branch returns early.
                        solmeraNotifyUtils.sendNotification(this, extras);
                        Logger.d(TAG, "New promotion GCM.Getting PROMOTION_ID");
                        String lPromotionID = extras.getString(PROMOTION_ID), lUrl = null;
                        // A present promotion ID is broadcast with a null URL. Without an ID, the
                        // "url" extra is required and is broadcast alongside the missing or empty
                        // ID.
                        if (lPromotionID == null || lPromotionID.isEmpty())
                        {
                            Logger.e(TAG, "PROMOTION_ID is null. checking for url");
                            lUrl = extras.getString("url");
                            if (lUrl == null || lUrl.isEmpty())
                            {
                                Logger.e(TAG, "lUrl is null. return");
                                return;
                            }
                        }
                        Logger.d(TAG, "Broadcasting for ID " + lPromotionID);
                        solmeraBroadcastUtils.broadcastPromotionMessage(getBaseContext(), lPromotionID, lUrl);
                    } else if (GCMCATEGORY.equals(CATEGORY_JOIN))
                    {
                        Logger.d(TAG, "Category is to join picpal");
                        // Reads from the intent directly, which returns the same value as the
                        // extras bundle used elsewhere.
                        String lPicpalID = intent.getStringExtra("huddleId");
                        if (lPicpalID == null)
                        {
                            Logger.e(TAG, "ID is null. Return");
                            return;
                        }
                        Logger.d(TAG, "Getting picpal from database for ID :" + lPicpalID);
                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
                        if (lPicpal == null)
                        {
                            Logger.e(TAG, "lPicpal is null");
                            return;
                        }
                        String lOwnerString = lPicpal.getiOwner();
                        Logger.d(TAG, "lOwnerString : " + lOwnerString);
                        String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
                        String lUserID = solmeraPicpalEngine.getInstance(getBaseContext()).getProfileUser().getmUserID();
                        Logger.d(TAG, "IsReminderShown: " + lPicpal.IsReminderShown() + " lOwnerID: " + lOwnerID + " lUserID: " + lUserID + " Status: " + lPicpal.getmStatus());
                        // A reminder is only considered when it has not yet been shown, the
                        // current user is not the owner, both IDs are known, and the item's status
                        // is "HuddleSnooze" or "Started".
                        if (!lPicpal.IsReminderShown() && lOwnerID != null && lUserID != null && !lUserID.equals(lOwnerID) && (lPicpal.getmStatus().equals("HuddleSnooze") || lPicpal.getmStatus().equals("Started")))
                        {
                            Logger.d(TAG, "Braodcasting picpal reminder ");
                            boolean isHuddleRunning = PicpalApplication.mIsHuddleRunning;
                            boolean isShowingInvitation = PicpalApplication.mIsDisplayingInvitation;
                            Logger.d(TAG, "Huddle running status is " + isHuddleRunning + ". Is showing invitation status is " + isShowingInvitation);
                            // If a huddle is already running or an invitation is on screen, the
                            // reminder is skipped entirely and IsReminderShown stays false, so a
                            // later join message can still trigger it.
                            if (!isHuddleRunning && !isShowingInvitation)
                            {
                                Logger.d(TAG, "There is no Huddl running. broadcasting invitation");
                                // Only the background path marks the reminder as shown and saves
                                // it. The foreground broadcast leaves the flag unset, so later
                                // join messages can broadcast it again.
                                if (((PicpalApplication) getApplicationContext()).isAppInBackground())
                                {
                                    Logger.d(TAG, "App is in background. Showing reminder notification");
                                    lPicpal.setIsReminderShown(true);
                                    lPicpal.save();
                                    solmeraNotifyUtils.showReminderMessage(getBaseContext(), lPicpal.getiNotificationMessage(), lPicpal.getmID(), lPicpal.getiRoomLockEpoc());
                                } else
                                {
                                    Logger.d(TAG, "App is not in background. broadcasting invitation");
                                    solmeraBroadcastUtils.broadcastReminder(getBaseContext(), lPicpalID, lPicpal.getiNotificationMessage(), lPicpal.getiRoomLockEpoc());
                                }
                            }
                        }
                    } else if (GCMCATEGORY.equals(CATEGORY_POKE))
                    {
                        Logger.d(TAG, "GCM received of poke. Parsing and generating a payload");
                        try
                        {
                            // Copies the six poke fields into a JSON payload for the UI. A key
                            // whose extra is missing or not a String gets a null value, and
                            // Android's JSONObject.put then leaves that key out.
                            JSONObject lPokeObject = new JSONObject();
                            lPokeObject.put("category", extras.getString("category"));
                            lPokeObject.put("userid", extras.getString("userid"));
                            lPokeObject.put("message", extras.getString("message"));
                            lPokeObject.put("username", extras.getString("username"));
                            lPokeObject.put("poked", extras.getString("poked"));
                            lPokeObject.put("count", extras.getString("count"));
                            Logger.d(TAG, "lPokeObject: " + lPokeObject.toString());
                            solmeraBroadcastUtils.broadcastPokeInfo(getBaseContext(), lPokeObject.toString());
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        Logger.d(TAG, "Showing notification for poke");
                        // Unlike showAppropriateNotification, this always posts a system
                        // notification regardless of whether the app is in the foreground.
                        solmeraNotifyUtils.sendNotification(this, extras);
                    } else if (GCMCATEGORY.equals(CATEGORY_INTERMEDIATE))
                    {
                        Logger.d(TAG, "GCM of intermediate notification");
                        String lPicpalID = intent.getStringExtra("huddleId");
                        String lUserID = intent.getStringExtra("sender");
                        Logger.d(TAG, "lPicpalID: " + lPicpalID + " lUserID: " + lUserID);
                        // The engine receives the huddle ID, which may be null if the extra is
                        // absent; the sender ID is only logged.
                        iSolmeraPicpalEngine.checkAndUpdatePicpal(lPicpalID);
                    } else if (GCMCATEGORY.equals(CATEGORY_THEME))
                    {
                        Logger.d(TAG, "GCM of CATEGORY_THEME");
                        solmeraNotifyUtils.sendNotification(this, extras);
                    }
                }
            }
        }
        } finally
        {
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Connection callbacks arrive on the main thread. They store the local binder and the service
     * instance that handlers use to refresh the notification list.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Logger.d(TAG, "Service connected");
            mSocketBinder = (SocketConnectionService.LocalBinder) service;
            mService = mSocketBinder.getService();
        }
    };

    /**
     * BIND_AUTO_CREATE starts SocketConnectionService if it is not already running. The result
     * arrives later through mConnection.
     */
    public void bindSocketConnectionService()
    {

        Logger.d(TAG, "bindSocketConnectionService called");
        Intent intent = new Intent(this, SocketConnectionService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }


    /**
     * Chooses how to present a message from the application's foreground state. In the background
     * the bundle becomes a system notification. In the foreground it is broadcast so the running
     * UI can show a drop-down notification instead.
     */
    private void showAppropriateNotification(Bundle aBundle)
    {
        if (aBundle == null)
        {
            Logger.e(TAG, "aBundle is null. Return");
            return;
        }
        PicpalApplication lPicpalApplication = (PicpalApplication) getApplicationContext();
        boolean lIsApplicationInBackground = lPicpalApplication.isAppInBackground();
        if (lIsApplicationInBackground)
        {
            Logger.d(TAG, "App is in background. Showing notification");
            solmeraNotifyUtils.sendNotification(this, aBundle);
        } else
        {
            Logger.d(TAG, "App is on foreground. Showing dropdown notification");
            solmeraBroadcastUtils.broadcastDropDownNotification(this, aBundle);
        }
    }
}
