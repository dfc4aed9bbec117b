/*
 * Stand-in for the Facebook SDK's CallbackManager (the sign-in service is not rebuilt here). The
 * stand-in login and share dialog register a handler for their request code here; a result
 * reaches it when the host activity forwards its onActivityResult to onActivityResult, as the app
 * does. deliverResult hands such a result to the host activity or fragment on the main thread, in
 * place of the Facebook screen that would have returned it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallbackManager {

    /** What a registered request code does with its result. */
    public interface ResultHandler {
        void onResult(int aResultCode, Intent aData);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> iHandlers = new ConcurrentHashMap<>();

    private CallbackManager() {
    }

    /** A later handler for the same request code replaces the earlier one. */
    public void register(int aRequestCode, ResultHandler aHandler) {
        iHandlers.put(aRequestCode, aHandler);
    }

    /** Returns false for a request code nothing registered here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler lHandler = iHandlers.get(requestCode);
        if (lHandler == null) {
            return false;
        }
        lHandler.onResult(resultCode, data);
        return true;
    }

    /**
     * Posts the result to aHost's onActivityResult on the main thread: aHost is an Activity or a
     * support Fragment. A destroyed activity or a detached fragment gets nothing.
     */
    public static void deliverResult(final Object aHost, final int aRequestCode, final int aResultCode, final Intent aData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (aHost instanceof Fragment) {
                    Fragment lFragment = (Fragment) aHost;
                    if (lFragment.isAdded()) {
                        lFragment.onActivityResult(aRequestCode, aResultCode, aData);
                    }
                    return;
                }
                Activity lActivity = (Activity) aHost;
                if (lActivity.isDestroyed()) {
                    return;
                }
                try {
                    // Activity.onActivityResult is protected; the call runs the host's override.
                    Method lMethod = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    lMethod.setAccessible(true);
                    lMethod.invoke(lActivity, aRequestCode, aResultCode, aData);
                } catch (InvocationTargetException e) {
                    Throwable lCause = e.getCause();
                    if (lCause instanceof RuntimeException) {
                        throw (RuntimeException) lCause;
                    }
                    if (lCause instanceof Error) {
                        throw (Error) lCause;
                    }
                    throw new IllegalStateException(lCause);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
