/*
 * Stand-in for Google Play services' GoogleApiClient (Play services are not rebuilt here). The app
 * only holds one and disconnects it; nothing here makes one.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract void disconnect();
}
