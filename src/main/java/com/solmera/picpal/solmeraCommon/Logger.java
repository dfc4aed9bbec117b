/*
 * Sends messages to android.util.Log at five levels, each only while solmeraConfig reports logging
 * enabled.
 */
package com.solmera.picpal.solmeraCommon;

import android.util.Log;

/**
 * Application wide logger. Messages go to android.util.Log only while logging is enabled in
 * solmeraConfig.
 */
public class Logger {

	public static void d(String aTag, String aMessage) {
		// The flag is read on every call; when off, the caller has still built the message string.
		if (solmeraConfig.getInstance().isLogEnabled())
			Log.d(aTag, aMessage);
	}

	public static void e(String aTag, String aMessage) {
		if (solmeraConfig.getInstance().isLogEnabled())
			Log.e(aTag, aMessage);
	}

	public static void i(String aTag, String aMessage) {
		if (solmeraConfig.getInstance().isLogEnabled())
			Log.i(aTag, aMessage);
	}

	public static void v(String aTag, String aMessage) {
		if (solmeraConfig.getInstance().isLogEnabled())
			Log.v(aTag, aMessage);
	}

	public static void w(String aTag, String aMessage) {
		if (solmeraConfig.getInstance().isLogEnabled())
			Log.w(aTag, aMessage);
	}
}
