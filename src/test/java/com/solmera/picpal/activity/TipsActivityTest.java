/*
 * Opens the help pages from the fourth entry of Home's menu as a signed-in user and checks the
 * page indicator. There must be four pages, with the first dot in the button colour. After moving
 * to the last page, the first dot must be white and the fourth coloured. Tapping the action bar's
 * menu item must finish the screen.
 */
package com.solmera.picpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.solmera.picpal.Harness;
import com.solmera.picpal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The help pages from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		iServer = Harness.startBackend();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void helpPagesFromTheMenu() throws Exception {
		Harness.signIn("ann@example.com", "Ann Lee");
		Harness.bindSocketService();
		Activity lHome = Harness.next(Robolectric.buildActivity(JoinActivity.class, new Intent(Intent.ACTION_MAIN)).create().get());
		Harness.settle(500);
		((ListView) Harness.view(lHome, "hamburger_menu_list")).performItemClick(null, 3, 3);
		Harness.settle(100);
		Activity lHelp = Harness.next(lHome);
		ViewPager lPages = (ViewPager) lHelp.findViewById(R.id.tips_view);
		assertEquals(4, lPages.getAdapter().getCount());
		// Dot colours are read from the colour last set on each dot's GradientDrawable, so only
		// setColor calls are seen.
		assertEquals(lHelp.getColor(R.color.picpal_button_color), dot(lHelp, R.id.tips_dot_one));
		// Index 3 is the last of the four pages.
		lPages.setCurrentItem(3);
		Harness.settle(100);
		assertEquals(Color.WHITE, dot(lHelp, R.id.tips_dot_one));
		assertEquals(lHelp.getColor(R.color.picpal_button_color), dot(lHelp, R.id.tips_dot_four));
		Harness.tap(lHelp, "actionbar_menu");
		assertTrue(lHelp.isFinishing());
	}

	/**
	 * Returns the colour last set on the view's background through the GradientDrawable shadow;
	 * the cast throws if the background is another kind of drawable.
	 */
	private static int dot(Activity aActivity, int aId) {
		return shadowOf((GradientDrawable) aActivity.findViewById(aId).getBackground()).getLastSetColor();
	}
}
