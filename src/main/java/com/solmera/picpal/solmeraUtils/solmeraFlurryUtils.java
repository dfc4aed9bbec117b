package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.solmera.picpal.solmeraCommon.solmeraConfig;

import java.util.HashMap;

/**
 * Contains utility functions for logging events using flurry
 */
public class solmeraFlurryUtils {

    /**
     * Configures the apps session to be tracked for a given api key as well as the context in
     * which the application is running
     * @param aContext context of the class
     * @param aApiKey key for which session is created
     */
    public static void InitFlurrySession(Context aContext, String aApiKey) {
        // Every wrapper rechecks the config on each call. When Flurry is disabled they do nothing,
        // and a change to the setting applies from the next call.
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.init(aContext, aApiKey);
    }

    /**
     * Enables log messages from flurry
     * @param aIsLogEnabled indicates if logging needs to be enabled
     */
    public static void enableLogs(boolean aIsLogEnabled) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.setLogEnabled(aIsLogEnabled);
    }

    /**
     * To enable logging events
     * @param aAreLogEventsEnabled indicates if events have to be logged
     */
    public static void enableLogEvents(boolean aAreLogEventsEnabled) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.setLogEvents(aAreLogEventsEnabled);
    }

    /**
     * start session of the app
     * @param aContext context in which the app is running
     */
    public static void startSession(Context aContext) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.onStartSession(aContext);
    }

    /**
     * End session of the app
     * @param aContext context in which the session is ending
     */
    public static void endSession(Context aContext) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.onEndSession(aContext);
    }

    /**
     * Logs an event
     * @param aEvent name of the event
     */
    public static void logEvent(String aEvent) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.logEvent(aEvent);
    }

    /**
     * Logs an event with some parameters
     * @param aEvent name of the event
     * @param aParams parameters that needs to be logged
     */
    public static void logEvent(String aEvent, HashMap aParams) {
        // The raw HashMap is passed unchecked. Flurry expects String keys and values.
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.logEvent(aEvent, aParams);
    }

    /**
     * Logs an event with some parameters
     * @param aEvent name of the event
     * @param aParams parameters that needs to be logged
     * @param aTimedFlag flag indicating if the event is timed
     *                   If true, the event is timed i.e;
     *                   a timer is started when logEvent method is called for this event and stopped
     *                   when endTimedEvent method is called for that
     *                   If false, it is ignored i.e; timing is not done.
     */
    public static void logEvent(String aEvent, HashMap aParams, boolean aTimedFlag) {
        // A timed event keeps running until endTimedEvent is called with the same event name.
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.logEvent(aEvent, aParams, aTimedFlag);
    }

    /**
     * Ends a timed event
     * @param aEvent name of event to be ended
     */
    public static void endTimedEvent(String aEvent) {
        // The name must match the one given to the timed logEvent.
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.endTimedEvent(aEvent);
    }

    /**
     * Sets a user ID to track a user
     * @param aUserID user ID to be set
     */
    public static void setUserID(String aUserID) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.setUserId(aUserID);
    }

    /**
     * Sets age of the user
     * @param aAge age of the user
     */
    public static void setUserAge(int aAge) {
        if(solmeraConfig.getInstance().isFlurryEnabled())
            FlurryAgent.setAge(aAge);
    }

    /**
     * Parameters to be sent in every event
     * @return an empty map of parameters
     */
    public static HashMap getCommonParams(){
        // A new empty map on each call, so entries a caller adds are never shared with other
        // events.
        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }

}
