/*
 * Stand-in for the Facebook SDK's ProfileTracker (the sign-in service is not rebuilt here). A
 * tracker that has been started hears each change of Profile's current profile, on the main
 * thread, until it is stopped.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {

    private static final List<ProfileTracker> sTracking = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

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

    static void notifyTrackers(final Profile aOld, final Profile aCurrent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ProfileTracker lTracker : sTracking) {
                    lTracker.onCurrentProfileChanged(aOld, aCurrent);
                }
            }
        });
    }
}
