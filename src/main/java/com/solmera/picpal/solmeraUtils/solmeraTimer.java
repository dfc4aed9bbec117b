/*
 * Wraps java.util.Timer so a subclass only supplies onTimerCallback. scheduleAtOnce or
 * scheduleAtFixedRate records the delay, period and mode without starting anything; start then
 * cancels any earlier timer and schedules a fresh task, and stop cancels it. The callback runs on
 * the Timer's background thread.
 */
package com.solmera.picpal.solmeraUtils;

import com.solmera.picpal.solmeraCommon.Logger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class solmeraTimer{

    Timer iTimer;
    TimerTask iTimerTask;
    long iDelay = 0;
    long iPeriod = 0;
    boolean iIsPeriodic = false;

    private static final String TAG = "mynbeeTimer";

    public solmeraTimer(){

    }

    public void scheduleAtOnce(long aInitialDelay){

        Logger.d(TAG, "scheduleAtOnce is called for aInitialDelay " + aInitialDelay);

        iDelay = aInitialDelay;
        iIsPeriodic = false;
        iTimer = null;
        iTimerTask = null;
    }


    /**
     * Times are in milliseconds; with delay 0 and period 1000 the callback aims for 0, 1000 and
     * 2000 ms, and fixed-rate runs that fall behind catch up.
     */
    public void scheduleAtFixedRate(long aInitalDelay, long aPeriod){

        Logger.d(TAG, "scheduleAtFixedRate is called");

        iDelay = aInitalDelay;
        iPeriod = aPeriod;
        iIsPeriodic = true;
        iTimer = null;
        iTimerTask = null;
    }

    public void start(){

        Logger.d(TAG, "start is called");

        // A cancelled Timer or TimerTask cannot be scheduled again, so start cancels the old pair
        // and builds new ones each time.
        stop();

        iTimerTask = new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "onTimerCallback");
                onTimerCallback();
            }
        };

        iTimer = new Timer();

        if (iIsPeriodic) {
            Logger.d(TAG, "schedulingatFixed rate");
            iTimer.scheduleAtFixedRate(iTimerTask, iDelay, iPeriod);
        } else {
            Logger.d(TAG, "schedule is called for iDelay " + iDelay);
            iTimer.schedule(iTimerTask, iDelay);
        }

    }

    public void stop(){

        Logger.d(TAG, "stop is called");

        if(iTimerTask != null){
            iTimerTask.cancel();
            iTimerTask = null;
        }

        if(iTimer != null){
            iTimer.cancel();
            iTimer.purge();
            iTimer = null;
        }


    }

    public abstract void onTimerCallback();
}
