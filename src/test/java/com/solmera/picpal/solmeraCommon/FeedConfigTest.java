package com.solmera.picpal.solmeraCommon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solmera.picpal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedConfigTest {

	@Test
	public void aboutVersionDropsEveryDot() {
		Context lContext = RuntimeEnvironment.getApplication();
		String lVersion = lContext.getString(R.string.app_version);
		assertEquals(lVersion.replace(".", ""), FeedConfig.getAboutVersionNumber(lContext));
		assertEquals(false, FeedConfig.getAboutVersionNumber(lContext).contains("."));
	}
}
