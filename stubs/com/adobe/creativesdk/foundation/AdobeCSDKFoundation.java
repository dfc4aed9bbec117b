/*
 * Stand-in for the Adobe Creative SDK's AdobeCSDKFoundation. The Adobe service behind the photo
 * editor is not rebuilt here: this plain stand-in accepts the start-up call.
 */
package com.adobe.creativesdk.foundation;

import android.content.Context;

public final class AdobeCSDKFoundation {

    private AdobeCSDKFoundation() {
    }

    public static void initializeCSDKFoundation(Context aContext) {
    }
}
