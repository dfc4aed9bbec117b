/*
 * Stand-in for the Facebook SDK's ShareDialog. The Facebook share service is not rebuilt here and
 * no Facebook app is on this device, so show answers every share with an error: a FacebookException
 * saying so. As with the real screen, the answer comes back as an activity result (request code
 * 64207, the one the app's onActivityResult names) posted to the activity, on the main thread; the
 * registered FacebookCallback hears it once the activity forwards the result to its
 * CallbackManager. A host that answers request 64207 itself with RESULT_OK and a "facebook.post_id"
 * extra reaches onSuccess with that post id; RESULT_CANCELED without an error reaches onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

    private static final int REQUEST_CODE = 64207;

    private static final String EXTRA_POST_ID = "facebook.post_id";
    private static final String EXTRA_ERROR = "facebook.error";

    private final Activity iActivity;

    public ShareDialog(Activity aActivity) {
        iActivity = aActivity;
    }

    public void registerCallback(CallbackManager aCallbackManager, final FacebookCallback<Sharer.Result> aCallback) {
        aCallbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int aResultCode, Intent aData) {
                if (aResultCode == Activity.RESULT_OK && aData != null && aData.hasExtra(EXTRA_POST_ID)) {
                    aCallback.onSuccess(new Sharer.Result(aData.getStringExtra(EXTRA_POST_ID)));
                } else if (aData != null && aData.hasExtra(EXTRA_ERROR)) {
                    aCallback.onError(new FacebookException(aData.getStringExtra(EXTRA_ERROR)));
                } else {
                    aCallback.onCancel();
                }
            }
        });
    }

    public void show(ShareContent aContent) {
        Intent lData = new Intent().putExtra(EXTRA_ERROR, "No Facebook app on this device to share through");
        CallbackManager.deliverResult(iActivity, REQUEST_CODE, Activity.RESULT_CANCELED, lData);
    }
}
