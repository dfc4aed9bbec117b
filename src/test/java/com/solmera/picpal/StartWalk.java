package com.solmera.picpal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solmera.picpal.activity.JoinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens the launcher with the backend replacement on loopback,
 * then walks the steps given in -Dwalk ("tap:id", "type:id=text", "wait:ms", separated by ';'),
 * printing each screen's texts and controls and saving it as target/screens/N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWalk {

	@Test
	public void walk() throws Exception {
		Harness.startBackend();
		Intent lLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity lActivity = Robolectric.buildActivity(JoinActivity.class, lLaunch).setup().get();
		Harness.settle(4000);
		show(lActivity, 0);
		String lWalk = System.getProperty("walk", "");
		int lStep = 0;
		for (String lCommand : lWalk.split(";")) {
			lCommand = lCommand.trim();
			if (lCommand.isEmpty())
				continue;
			System.out.println("== step " + (++lStep) + ": " + lCommand);
			String lArgument = lCommand.substring(lCommand.indexOf(':') + 1);
			if (lCommand.startsWith("tap:"))
				Harness.tap(lActivity, lArgument);
			else if (lCommand.startsWith("type:"))
				Harness.type(lActivity, lArgument.substring(0, lArgument.indexOf('=')), lArgument.substring(lArgument.indexOf('=') + 1));
			Harness.settle(lCommand.startsWith("wait:") ? Long.parseLong(lArgument) : 2000);
			Activity lNext = Harness.next(lActivity);
			if (lNext != null) {
				lActivity = lNext;
				Harness.settle(2000);
			}
			show(lActivity, lStep);
		}
	}

	private static void show(Activity aActivity, int aStep) throws Exception {
		Dialog lDialog = ShadowDialog.getLatestDialog();
		View lRoot = lDialog != null && lDialog.isShowing() ? lDialog.getWindow().getDecorView() : aActivity.getWindow().getDecorView();
		System.out.println("== screen " + aStep + ": " + aActivity.getClass().getSimpleName() + (lRoot != aActivity.getWindow().getDecorView() ? " (dialog)" : ""));
		print(lRoot, "  ");
		File lFile = new File("target/screens/" + aStep + ".png");
		lFile.getParentFile().mkdirs();
		Bitmap lBitmap = Bitmap.createBitmap(Math.max(1, lRoot.getWidth()), Math.max(1, lRoot.getHeight()), Bitmap.Config.ARGB_8888);
		lRoot.draw(new Canvas(lBitmap));
		try (FileOutputStream lOut = new FileOutputStream(lFile)) {
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		System.out.println("   saved " + lFile.getPath());
	}

	private static void print(View aView, String aIndent) {
		if (aView.getVisibility() != View.VISIBLE)
			return;
		String lId = aView.getId() > 0 && aView.getId() >>> 24 == 0x7f ? aView.getResources().getResourceEntryName(aView.getId()) : null;
		String lText = aView instanceof TextView ? ((TextView) aView).getText().toString() : "";
		if (aView instanceof EditText && lText.isEmpty() && ((EditText) aView).getHint() != null)
			lText = "(hint) " + ((EditText) aView).getHint();
		if (lId != null || !lText.isEmpty())
			System.out.println(aIndent + aView.getClass().getSimpleName() + (lId != null ? " #" + lId : "") + (lText.isEmpty() ? "" : " \"" + lText + "\"") + (aView.isClickable() ? " [tap]" : ""));
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				print(((ViewGroup) aView).getChildAt(i), aIndent + "  ");
	}
}
