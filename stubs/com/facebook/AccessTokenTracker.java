/*
 * Stand-in for the Facebook SDK's AccessTokenTracker (the sign-in service is not rebuilt here).
 * A tracker that has been started hears each change of AccessToken's current token, on the main
 * thread, until it is stopped.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> sTracking = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!sTracking.contains(this)) {
            sTracking.add(this);
        }
    }

    public void stopTracking() {
        sTracking.remove(this);
    }

    public boolean isTracking() {
        return sTracking.contains(this);
    }

    static void notifyTrackers(final AccessToken aOld, final AccessToken aCurrent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccessTokenTracker lTracker : sTracking) {
                    lTracker.onCurrentAccessTokenChanged(aOld, aCurrent);
                }
            }
        });
    }
}
