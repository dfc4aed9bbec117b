/*
 * Builds and posts status-bar notifications from four entry points: a push data Bundle, a socket
 * payload string, a message with a category, and a room-lock reminder. Each one builds an Intent
 * for an activity and wraps it in a PendingIntent with request code 0. It reads the user's sound
 * preference and builds a NotificationCompat with the app name as title and the message as big
 * text. It then picks a raw sound by category and posts under the shared NOTIFICATION_ID, so any
 * new notification replaces the one showing. Only the socket path schedules an automatic cancel,
 * through cancelNotification.
 */
package com.solmera.picpal.solmeraUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.activity.IndividualPromoActivity;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;

public class solmeraNotifyUtils {
    /**
     * Every notify and cancel call in this class uses this id, so at most one of these
     * notifications is visible at a time, and a delayed cancel removes whichever one holds the id
     * when it fires.
     */
    public static final int NOTIFICATION_ID = 2;

    private static final String TAG = "NotificationUtils";

    /**
     * Posts a notification from push data, but only when the bundle has a non-empty message and a
     * "category" value; the category decides the target activity, the extras and the sound.
     */
    public static void sendNotification(Context aContext,Bundle aData)
    {
        Logger.d(TAG, "Sending huddle notification");

        NotificationManager mNotificationManager = (NotificationManager)aContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        String receivedMessage = aData.getString(HuddleJSONInfo.KEY_MESSAGE);
        String GCMCATEGORY;

        PendingIntent lContentIntent;

        // With no text there is nothing to show, so nothing is built or posted.
        if(null == receivedMessage || receivedMessage.isEmpty())
        {
            Logger.d(TAG,"received message is either empty or null. Return");
            return;
        }

        Logger.d(TAG,"Sending huddle notification" + receivedMessage);

        GCMCATEGORY = aData.getString("category");
        // A bundle without a category falls through to the end of the method and posts nothing.
        if(GCMCATEGORY != null) {
            Logger.d(TAG, "GCMCATEGORY: " + GCMCATEGORY);
            Intent GCMNotificationIntent;

            if (GCMCATEGORY.equals("PROMOTION_CATEGORY")) {
                String lPromotionID = aData.getString("promotion_id");
                Logger.d(TAG, "lPromotionID: " + lPromotionID);

                String lUrl = null;
                // A promotion needs either a promotion id or a url. Example: promotion_id "" and
                // url "x" give extras promotion_id "" and Url "x". A non-empty promotion_id skips
                // the url lookup, so Url is put as null.
                if (lPromotionID == null || lPromotionID.isEmpty()) {
                    Logger.e(TAG, "PROMOTION_ID is null. checking for url");
                    lUrl = aData.getString("url");

                    if (lUrl == null || lUrl.isEmpty()) {
                        Logger.e(TAG, "lUrl is null. return");
                        return;
                    }
                }

                GCMNotificationIntent = new Intent(aContext, IndividualPromoActivity.class);
                GCMNotificationIntent.putExtra("promotion_id", lPromotionID);
                GCMNotificationIntent.putExtra("Url", lUrl);
            } else {
                aData.getString(HuddleJSONInfo.KEY_HUDDLE_ID);
                aData.getString(HuddleJSONInfo.KEY_FACEBOOK_GCM_USERID);
                GCMNotificationIntent = new Intent(aContext, HomeScreenActivity.class);
                // SINGLE_TOP lets an instance of HomeScreenActivity already on top of its task
                // receive the intent instead of a new instance being created.
                GCMNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GCMNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Only these three categories forward the whole bundle under "CustomData"; any
                // other category opens the home screen with no extras.
                if (GCMCATEGORY.equals("CUSTOM_CATEGORY") ||
                        GCMCATEGORY.equals("INVITE_CATEGORY") ||
                        GCMCATEGORY.equals("THEME_CATEGORY")) {
                    Logger.d(TAG, "Custom category. Putting aData as extra");
                    GCMNotificationIntent.putExtra("CustomData", aData);
                }
            }

            String packageName = aContext.getPackageName();

            // FLAG_UPDATE_CURRENT with request code 0 reuses any existing PendingIntent whose
            // Intent matches (extras are not compared) and replaces its extras, so tapping an
            // older notification delivers the newest extras.
            lContentIntent = PendingIntent.getActivity(aContext, 0, GCMNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri lSound;
            boolean isNotificationSoundEnabled = true;

            // The file name comes from a string resource; the "isNotificationEnabled" key defaults
            // to true when it was never written, so sound is on by default.
            SharedPreferences preferences = aContext.getSharedPreferences(aContext.getString(R.string.preference_notification_sound), Context.MODE_PRIVATE);
            isNotificationSoundEnabled = preferences.getBoolean("isNotificationEnabled", true);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(aContext);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // Lollipop (API 21) and later get a dedicated small icon; older versions fall back to
            // the launcher icon.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.lollipop_notification);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
            }

            mBuilder.setContentTitle(aContext.getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(receivedMessage))
                    .setContentText(receivedMessage)
                    .setContentIntent(lContentIntent)
                    .setAutoCancel(true);

            // The first group plays picpal_complete_sound only while the app is in the background,
            // and SNOOZE or JOIN always play invite_notification. Any other category gets no
            // custom sound. Example: LIKE_CATEGORY while the app is in the foreground posts
            // silently.
            if (isNotificationSoundEnabled) {
                if (GCMCATEGORY.equals("INVITE_CATEGORY") ||
                        GCMCATEGORY.equals("INVITE_ACCEPT_CATEGORY") ||
                        GCMCATEGORY.equals("SHARE_CATEGORY") ||
                        GCMCATEGORY.equals("PROMOTION_CATEGORY") ||
                        GCMCATEGORY.equals("LIKE_CATEGORY") ||
                        GCMCATEGORY.equals("COMMENT_CATEGORY") ||
                        GCMCATEGORY.equals("COMPLETION_CATEGORY")) {
                    // The cast requires the application class to be PicpalApplication; any other
                    // class throws ClassCastException.
                    PicpalApplication app = (PicpalApplication) aContext.getApplicationContext();

                    if (app.isAppInBackground()) {
                        lSound = Uri.parse("android.resource://" + packageName + "/" + R.raw.picpal_complete_sound);
                        mBuilder.setSound(lSound);
                    }
                } else if (GCMCATEGORY.equals("SNOOZE_CATEGORY") ||
                        GCMCATEGORY.equals("JOIN_CATEGORY")) {
                    lSound = Uri.parse("android.resource://" + packageName + "/" + R.raw.invite_notification);
                    mBuilder.setSound(lSound);
                }
            }

            // Requests the highest priority the pre-channel notification API offers.
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification notif = mBuilder.build();

            // Vibration is OR-ed into the built notification's defaults only when the user turned
            // sound off, so the user still gets a physical alert without a sound.
            if (!isNotificationSoundEnabled) {
                Logger.d(TAG, "Notification sound is enabled");
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }

            mNotificationManager.notify(NOTIFICATION_ID,notif);
        }
    }
    /**
     * Posts a room-invite notification from a raw socket payload, using solmeraHuddleUtils to pull
     * the display message and the remaining lock time out of it.
     */
    public static void sendNotification(Context aContext,String Payload)
    {
        if(Payload == null)
        {
            Logger.e(TAG,"Payload is null. Cannot send notification");
            return;
        }

        Logger.d(TAG,"Sending huddle notification");

        NotificationManager mNotificationManager = (NotificationManager)aContext.
            getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent lContentIntent;

        // This value is read before the message check but is used only after posting;
        // cancelNotification treats it as seconds.
        int roomLockTime = solmeraHuddleUtils.getRoomLockRemaingTime(Payload);

        Intent SocketNotificationIntent = new Intent(aContext,HomeScreenActivity.class);
        // HomeScreenActivity receives the huddle type, the intent type and the raw payload, and
        // parses the payload again itself.
        SocketNotificationIntent.putExtra("type", IndividualHuddleEngine.HuddleType.HuddleTypeMemories);
        SocketNotificationIntent.putExtra("IntentType",IndividualHuddleEngine.IntentType.IntentSocketInvited);

        Logger.d(TAG, "sendNotification: Payload: " + Payload);
        SocketNotificationIntent.putExtra("payload", Payload);

        String messageData = solmeraHuddleUtils.getNotificationMessage(Payload);

        // A payload without a usable message posts nothing and schedules no cancel.
        if(messageData == null || messageData.isEmpty())
        {
            Logger.d(TAG,"messageData is either null or empty. Return");
            return;
        }

        lContentIntent = PendingIntent.getActivity(aContext,0,SocketNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        boolean isNotificationSoundEnabled = true;

        SharedPreferences preferences = aContext.getSharedPreferences(aContext.getString(R.string.preference_notification_sound),Context.MODE_PRIVATE);
        isNotificationSoundEnabled = preferences.getBoolean("isNotificationEnabled",true);

        String packageName = aContext.getPackageName();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(aContext);
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.lollipop_notification);
        }
        else
        {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        mBuilder.setContentTitle(aContext.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageData))
                .setContentText(messageData)
                .setContentIntent(lContentIntent)
                .setAutoCancel(true);

        // On this path the invite sound plays whenever sound is enabled; there is no category or
        // background check.
        if(isNotificationSoundEnabled == true)
        {
            String resourceName = "android.resource://"+packageName+"/"+R.raw.invite_notification;
            Uri path = Uri.parse(resourceName);
            mBuilder.setSound(path);
        }

        mBuilder.setPriority(Notification.PRIORITY_MAX);

        Notification notif = mBuilder.build();

        if(!isNotificationSoundEnabled)
        {
            Logger.d(TAG,"Notification sound is enabled");
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }

        mNotificationManager.notify(NOTIFICATION_ID,notif);

        Logger.d(TAG,"Time remain to close notification is "+roomLockTime);
        // Posting comes first so that the delayed cancel has a notification to remove; a lock time
        // of zero or less leaves it showing.
        cancelNotification(roomLockTime,mNotificationManager);
    }

    /**
     * Posts a message with a category and an optional bundle; a null aData just omits the
     * "CustomData" extra. The sound rules match the Bundle path, except that COMPLETION_CATEGORY
     * is absent from the first group here and so plays no sound.
     */
    public static void showNotificationMessage(Context aContext, String aMessage, String aCategory,
                                               Bundle aData) {
        Logger.d(TAG,"showNotificationMessage called");
        // An empty category passes this check and later gets no custom sound; a null category
        // returns early.
        if (aMessage == null || aCategory == null || aMessage.isEmpty()) {
            Logger.e(TAG, "Payload is null. Cannot send notification");
            return;
        }

        Logger.d(TAG, "Sending huddle notification");

        NotificationManager mNotificationManager = (NotificationManager) aContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent lContentIntent;

        Intent SocketNotificationIntent = new Intent(aContext, HomeScreenActivity.class);
        if (aData != null) {
            SocketNotificationIntent.putExtra("CustomData", aData);
        }

        lContentIntent = PendingIntent.getActivity(aContext, 0, SocketNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri lSound;
        boolean isNotificationSoundEnabled = true;

        SharedPreferences preferences = aContext.getSharedPreferences(aContext.getString(R.string.preference_notification_sound), Context.MODE_PRIVATE);
        isNotificationSoundEnabled = preferences.getBoolean("isNotificationEnabled", true);

        String packageName = aContext.getPackageName();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(aContext);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.lollipop_notification);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        mBuilder.setContentTitle(aContext.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(aMessage))
                .setContentText(aMessage)
                .setContentIntent(lContentIntent)
                .setAutoCancel(true);

        if (isNotificationSoundEnabled == true) {
            if (aCategory.equals("INVITE_CATEGORY") ||
                    aCategory.equals("INVITE_ACCEPT_CATEGORY") ||
                    aCategory.equals("SHARE_CATEGORY") ||
                    aCategory.equals("PROMOTION_CATEGORY") ||
                    aCategory.equals("LIKE_CATEGORY") ||
                    aCategory.equals("COMMENT_CATEGORY") ){
                PicpalApplication app = (PicpalApplication)aContext.getApplicationContext();

                if(app.isAppInBackground()) {
                    lSound = Uri.parse("android.resource://" + packageName + "/" + R.raw.picpal_complete_sound);
                    mBuilder.setSound(lSound);
                }
            }
            else if(aCategory.equals("SNOOZE_CATEGORY") ||
                    aCategory.equals("JOIN_CATEGORY")) {
                lSound = Uri.parse("android.resource://" + packageName + "/" + R.raw.invite_notification);
                mBuilder.setSound(lSound);
            }
        }

        mBuilder.setPriority(Notification.PRIORITY_MAX);

        Notification notif = mBuilder.build();

        if (!isNotificationSoundEnabled) {
            Logger.d(TAG, "Notification sound is enabled");
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }

        mNotificationManager.notify(NOTIFICATION_ID, notif);

    }

    /**
     * Posts a room-lock reminder whose intent carries the huddle id, the message and the lock
     * value, the last as a long extra named "RoomLockEpoc".
     */
    public static void showReminderMessage(Context aContext, String aMessage, String aHuddleID, long aRoomLockPeriod) {
        Logger.d(TAG,"showNotificationMessage called");
        if (aMessage == null || aHuddleID == null || aMessage.isEmpty()) {
            Logger.e(TAG, "Payload is null. Cannot send notification");
            return;
        }

        Logger.d(TAG, "Sending huddle notification");

        NotificationManager mNotificationManager = (NotificationManager) aContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent lContentIntent;

        Intent lReminderNotificationIntent = new Intent(aContext, HomeScreenActivity.class);
        lReminderNotificationIntent.putExtra("HuddleID", aHuddleID);
        lReminderNotificationIntent.putExtra("Message", aMessage);
        lReminderNotificationIntent.putExtra("RoomLockEpoc", aRoomLockPeriod);

        lContentIntent = PendingIntent.getActivity(aContext, 0, lReminderNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri lSound;
        boolean isNotificationSoundEnabled = true;

        SharedPreferences preferences = aContext.getSharedPreferences(aContext.getString(R.string.preference_notification_sound), Context.MODE_PRIVATE);
        isNotificationSoundEnabled = preferences.getBoolean("isNotificationEnabled", true);

        String packageName = aContext.getPackageName();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(aContext);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.lollipop_notification);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        mBuilder.setContentTitle(aContext.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(aMessage))
                .setContentText(aMessage)
                .setContentIntent(lContentIntent)
                .setAutoCancel(true);

        // Reminders use one fixed sound for every huddle; there is no category or background
        // check.
        if (isNotificationSoundEnabled == true) {
            lSound = Uri.parse("android.resource://" + packageName + "/" + R.raw.room_lock_reminder);

            mBuilder.setSound(lSound);
        }

        mBuilder.setPriority(Notification.PRIORITY_MAX);

        Notification notif = mBuilder.build();

        if (!isNotificationSoundEnabled) {
            Logger.d(TAG, "Notification sound is enabled");
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // No cancel is scheduled here, so the reminder stays until it is tapped (auto-cancel),
        // replaced by another notification with the same id, or cleared.
        mNotificationManager.notify(NOTIFICATION_ID, notif);

    }

    /**
     * Converts seconds to milliseconds and posts a delayed cancel on a Handler bound to the
     * calling thread's Looper; the caller must run on a thread that has one, or the Handler
     * constructor throws. Example: 30 becomes 30000 ms. The int product holds values up to
     * 2,147,483 seconds.
     */
    private static  void cancelNotification(int remainedTime,final NotificationManager notificationManager)
    {
        if(remainedTime <= 0) return;

        remainedTime *= 1000;
        Logger.d(TAG,"will cancel huddle notification in "+remainedTime+" milliseconds");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This removes whatever notification holds the shared id when it fires, which may
                // be a newer one posted after this timer was set.
                notificationManager.cancel(NOTIFICATION_ID);
            }
        },remainedTime);
    }

    public static void clearAllNotifications(Context aContext)
    {
        Logger.d(TAG,"clearAllNotifications called");
        NotificationManager nMgr = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one under
        // NOTIFICATION_ID.
        nMgr.cancelAll();
    }

}
