/*
 * Stand-in for Google Play services' GoogleCloudMessaging. The push service is not rebuilt here:
 * register answers with a registration id made on this device (a random UUID, the same for the
 * whole process), and messages arrive only as broadcasts that someone sends to the app's receiver.
 * getMessageType reads the broadcast's "message_type" extra; a broadcast without one is a plain
 * message (MESSAGE_TYPE_MESSAGE).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;
    private static String sRegistrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** Fails only when no sender id is given. */
    public String register(String... aSenderIds) throws IOException {
        if (aSenderIds == null || aSenderIds.length == 0) {
            throw new IOException("No sender id");
        }
        synchronized (GoogleCloudMessaging.class) {
            if (sRegistrationId == null) {
                sRegistrationId = "standin-" + UUID.randomUUID();
            }
            return sRegistrationId;
        }
    }

    public String getMessageType(Intent aIntent) {
        if (aIntent == null) {
            return null;
        }
        String lType = aIntent.getStringExtra("message_type");
        return lType != null ? lType : MESSAGE_TYPE_MESSAGE;
    }
}
