package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.solmera.picpal.solmeraCommon.Logger;

/**
 * Holds the app's one Volley RequestQueue, built on the application context so that no activity
 * is kept alive by it.
 */
public class solmeraVolleySingleton {

	private static final String TAG = "solmeraVolleySingleton";
	private static solmeraVolleySingleton iInstance = null;
	private RequestQueue iRequestQueue;

	private solmeraVolleySingleton(Context aContext) {
		Logger.d(TAG, "Creating the request queue");
		iRequestQueue = Volley.newRequestQueue(aContext.getApplicationContext());
	}

	public static synchronized solmeraVolleySingleton getInstance(Context aContext) {
		if (iInstance == null) {
			iInstance = new solmeraVolleySingleton(aContext);
		}
		return iInstance;
	}

	public RequestQueue getRequestQueue() {
		return iRequestQueue;
	}
}
