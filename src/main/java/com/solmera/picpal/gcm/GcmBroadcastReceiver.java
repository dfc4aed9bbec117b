package com.solmera.picpal.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solmera.picpal.solmeraCommon.Logger;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static String TAG = "GcmBraodcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG,"onReceived called");
        SharedPreferences sp = context.getSharedPreferences("UserProfile",
                Context.MODE_PRIVATE);
        // The flag is stored as a string, so only the exact value "true" counts.
        String registered = sp.getString("Registered","false");


        // Until registration is marked, messages are dropped without starting the service or
        // setting a result code.
        if(!registered.equals("true")){
            return;
        }
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.

        if(intent !=null){
            Logger.d(TAG, "New GCM received with data " + intent.getExtras());
        }
        // setComponent returns the same intent, now aimed at GcmIntentService. The service must
        // call completeWakefulIntent to release the wake lock taken here.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
