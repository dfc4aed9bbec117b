package com.solmera.picpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

/**
 * Test helper: runs the backend replacement on loopback with the app pointed at it, lets the main
 * looper and the network settle, and follows the activities the app starts.
 */
public class Harness {

	public static BackendServer startBackend() throws Exception {
		BackendServer lServer = BackendServer.start(0);
		System.setProperty("picpal.server", "127.0.0.1:" + lServer.httpPort());
		System.setProperty("picpal.socket", "127.0.0.1:" + lServer.socketPort());
		return lServer;
	}

	/** Runs the main looper for about aMillis of real and virtual time, so replies get handled. */
	public static void settle(long aMillis) {
		for (long lSpent = 0; lSpent < aMillis; lSpent += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The activity aFrom started last, created and resumed, or null when it started none. */
	public static Activity next(Activity aFrom) throws ClassNotFoundException {
		Intent lIntent = shadowOf(aFrom).getNextStartedActivity();
		if (lIntent == null || lIntent.getComponent() == null)
			return null;
		Class<? extends Activity> lClass = Class.forName(lIntent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(lClass, lIntent).setup().get();
	}

	public static View view(Activity aActivity, String aIdName) {
		int lId = aActivity.getResources().getIdentifier(aIdName, "id", aActivity.getPackageName());
		Dialog lDialog = ShadowDialog.getLatestDialog();
		View lView = lDialog != null && lDialog.isShowing() ? lDialog.findViewById(lId) : null;
		return lView != null ? lView : aActivity.findViewById(lId);
	}

	public static void type(Activity aActivity, String aIdName, String aText) {
		((TextView) view(aActivity, aIdName)).setText(aText);
	}

	public static void tap(Activity aActivity, String aIdName) {
		view(aActivity, aIdName).performClick();
	}
}
