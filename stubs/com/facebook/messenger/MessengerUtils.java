/*
 * Stand-in for the Facebook Messenger SDK's MessengerUtils (the Messenger service is not rebuilt
 * here). shareToMessenger hands the media to the Messenger app (package com.facebook.orca) as an
 * ACTION_SEND started for a result, with the metadata in the "metadata" extra; Messenger's answer
 * comes back to the activity's onActivityResult under aRequestCode. The app calls it only when
 * Messenger is installed.
 */
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {

    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    private MessengerUtils() {
    }

    public static void shareToMessenger(Activity aActivity, int aRequestCode, ShareToMessengerParams aParams) {
        Intent lIntent = new Intent(Intent.ACTION_SEND);
        lIntent.setPackage(MESSENGER_PACKAGE);
        lIntent.setType(aParams.mimeType);
        lIntent.putExtra(Intent.EXTRA_STREAM, aParams.uri);
        lIntent.putExtra("metadata", aParams.metaData);
        lIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        aActivity.startActivityForResult(lIntent, aRequestCode);
    }
}
