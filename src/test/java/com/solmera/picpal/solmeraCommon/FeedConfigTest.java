/*
 * Checks that the about-screen version is the version name with every dot removed, so 1.0.0
 * becomes 100.
 */
package com.solmera.picpal.solmeraCommon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedConfigTest {

	@Test
	public void aboutVersionDropsEveryDot() {
		Context lContext = RuntimeEnvironment.getApplication();
		assertEquals("1.0.0", FeedConfig.getVersionNumber(lContext));
		assertEquals("100", FeedConfig.getAboutVersionNumber(lContext));
	}
}
