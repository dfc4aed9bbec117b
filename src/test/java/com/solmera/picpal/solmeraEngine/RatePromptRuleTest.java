package com.solmera.picpal.solmeraEngine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solmera.picpal.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rule the rate prompt rests on: the prompt comes with the 3rd and the 20th picpal done, and never once declined. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptRuleTest {

	@Test
	public void promptOnTheThirdAndTwentiethOnlyAndNeverOnceAnswered() throws Exception {
		Harness.resetStatics();
		Application lApp = RuntimeEnvironment.getApplication();
		final List<Integer> lPrompts = new ArrayList<>();
		final int[] lDone = {0};
		LocalBroadcastManager.getInstance(lApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				lPrompts.add(lDone[0]);
			}
		}, new IntentFilter("RateApp"));
		solmeraPicpalEngine lEngine = solmeraPicpalEngine.getInstance(lApp);
		for (lDone[0] = 1; lDone[0] <= 21; lDone[0]++) {
			lEngine.checkAndShowAppRatingDialog();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of(3, 20), lPrompts);

		// "Rate It Now" and "No, Thanks" store this; the count coming round again shows nothing.
		lApp.getSharedPreferences("UserProfile", 0).edit().putBoolean("ShouldShowRateDialog", false).putInt("DonePicpalCount", 2).commit();
		lEngine.checkAndShowAppRatingDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(3, 20), lPrompts);
	}
}
