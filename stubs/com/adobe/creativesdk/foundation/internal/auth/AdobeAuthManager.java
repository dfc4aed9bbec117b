/*
 * Stand-in for the Adobe Creative SDK's AdobeAuthManager. Adobe's sign-in service is not rebuilt
 * here: this plain stand-in keeps the application context and the client credentials it is given
 * and signs in nowhere.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class AdobeAuthManager {

    private static AdobeAuthManager sInstance;

    private Context iContext;
    private String iClientId;
    private String iClientSecret;
    private String iRedirectUri;

    private AdobeAuthManager() {
    }

    public static synchronized AdobeAuthManager sharedAuthManager() {
        if (sInstance == null) {
            sInstance = new AdobeAuthManager();
        }
        return sInstance;
    }

    public void initWithApplicationContext(Context aContext) {
        iContext = aContext.getApplicationContext();
    }

    /** Nothing here is encrypted, so none of the declared failures happens. */
    public void setAuthenticationParameters(String aClientId, String aClientSecret, String aRedirectUri)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        iClientId = aClientId;
        iClientSecret = aClientSecret;
        iRedirectUri = aRedirectUri;
    }
}
