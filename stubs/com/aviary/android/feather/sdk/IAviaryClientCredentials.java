/*
 * Stand-in for the Aviary photo-editor SDK's IAviaryClientCredentials (the editor is not rebuilt
 * here): the client credentials the application supplies.
 */
package com.aviary.android.feather.sdk;

public interface IAviaryClientCredentials {

    String getClientID();

    String getClientSecret();

    String getBillingKey();
}
