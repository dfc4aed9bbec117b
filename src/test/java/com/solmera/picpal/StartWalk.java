package com.solmera.picpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.activity.JoinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): opens the launcher with the backend replacement on loopback (or
 * the one that -Dpicpal.server and -Dpicpal.socket name), then walks the steps given in -Dwalk
 * (separated by ';') or else read from the file -Dwalk.input names, one a line, printing each
 * screen's texts and controls and the toasts shown, and saving it as target/screens/N.png. Like
 * the phone, it opens the screens the app starts, runs the services it starts, and goes back from
 * a finished screen to the one below, handing that the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SelfieCamera.class)
public class StartWalk {

	/** The screens opened, the one on show last, each with the request that started it. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
	/** The gallery or camera request waiting for a pick: step, or null. */
	private ShadowActivity.IntentForResult picture;
	/** The app's services running, each made when first started (Robolectric records a bind as a start too); outside ones are not run. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int starts, toasts;

	@Test
	public void walk() throws Exception {
		if (System.getProperty("picpal.server") == null)
			Harness.startBackend();
		SelfieCamera.install();
		Intent lLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		screens.add(Robolectric.buildActivity(JoinActivity.class, lLaunch).setup());
		requests.add(null);
		Harness.settle(4000);
		follow();
		show(0);
		String lWalk = System.getProperty("walk", "");
		BufferedReader lSteps = new BufferedReader(lWalk.isBlank() ? new FileReader(System.getProperty("walk.input", "/dev/null")) : new StringReader(lWalk.replace(';', '\n')));
		int lStep = 0;
		for (String lCommand; !screens.isEmpty() && (lCommand = lSteps.readLine()) != null; ) {
			lCommand = lCommand.trim();
			if (lCommand.isEmpty())
				continue;
			System.out.println("== step " + (++lStep) + ": " + lCommand);
			String lArgument = lCommand.substring(lCommand.indexOf(':') + 1), lName = lArgument.split("=")[0];
			View lView = view(lName, false);
			if (lView == null && lCommand.startsWith("type:"))
				lView = view(lName, true);
			if ((lCommand.startsWith("tap:") || lCommand.startsWith("type:")) && lView == null)
				System.out.println("   no view #" + lName + " on show");
			else if (lCommand.startsWith("tap:"))
				tap(lView);
			else if (lCommand.startsWith("type:"))
				((TextView) lView).setText(lArgument.substring(lArgument.indexOf('=') + 1));
			else if (lCommand.equals("back") && dialog() != null)
				dialog().onBackPressed();
			else if (lCommand.equals("back"))
				top().onBackPressed();
			else if (lCommand.startsWith("pick:") && picture == null)
				System.out.println("   no gallery or camera asked for a picture");
			else if (lCommand.startsWith("pick:"))
				pick(new File(lArgument));
			Harness.settle(lCommand.startsWith("wait:") ? Long.parseLong(lArgument) : 2000);
			follow();
			show(lStep);
		}
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/**
	 * Does what the phone does after a step: runs each service the app started, opens each screen
	 * it started (the screen below paused and stopped), and closes each finished one, handing its
	 * result to the screen below, which comes back on show.
	 */
	private void follow() throws Exception {
		for (boolean lMoved = true; lMoved && !screens.isEmpty(); ) {
			lMoved = false;
			for (Intent lService; (lService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; lMoved = true) {
				if (lService.getComponent() == null)
					continue;
				String lName = lService.getComponent().getClassName();
				if (!services.containsKey(lName)) {
					services.put(lName, Robolectric.buildService(Class.forName(lName).asSubclass(Service.class), lService).create());
					shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(lService.getComponent(), services.get(lName).get().onBind(lService));
				}
				services.get(lName).withIntent(lService).startCommand(0, ++starts);
			}
			ShadowActivity.IntentForResult lStart = shadowOf(top()).getNextStartedActivityForResult();
			lMoved |= lStart != null;
			if (lStart != null && lStart.intent.getComponent() == null) {
				System.out.println("   opens outside the app: " + lStart.intent);
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(lStart.intent.getAction()) || Intent.ACTION_PICK.equals(lStart.intent.getAction()))
					picture = lStart;
			} else if (lStart != null) {
				if ((lStart.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
					screens.forEach(aScreen -> aScreen.get().finish());
				screens.get(screens.size() - 1).pause().stop();
				screens.add(Robolectric.buildActivity(Class.forName(lStart.intent.getComponent().getClassName()).asSubclass(Activity.class), lStart.intent).setup());
				requests.add(lStart);
			}
			for (int k = screens.size() - 1; k >= 0; k--) {
				if (screens.get(k).get().isFinishing()) {
					close(k);
					lMoved = true;
				}
			}
			if (lMoved)
				Harness.settle(2000);
		}
	}

	private void close(int aIndex) {
		ActivityController<? extends Activity> lClosed = screens.remove(aIndex);
		ShadowActivity.IntentForResult lRequest = requests.remove(aIndex);
		boolean lOnShow = aIndex == screens.size();
		if (lOnShow)
			lClosed.pause().stop();
		lClosed.destroy();
		if (aIndex == 0 || screens.get(aIndex - 1).get().isFinishing())
			return;
		if (lOnShow)
			screens.get(aIndex - 1).restart();
		if (lRequest.requestCode >= 0)
			shadowOf(screens.get(aIndex - 1).get()).receiveResult(lRequest.intent, shadowOf(lClosed.get()).getResultCode(), shadowOf(lClosed.get()).getResultIntent());
		if (lOnShow)
			screens.get(aIndex - 1).resume();
	}

	/** Answers the waiting gallery or camera request with this image file, as the phone's gallery or camera would. */
	private void pick(File aImage) throws Exception {
		Intent lResult = new Intent();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(picture.intent.getAction())) {
			Files.copy(aImage.toPath(), new File(picture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Harness.content("content://media/", new String[]{MediaStore.Images.Media.DATA}, new Object[]{aImage.getAbsolutePath()});
			lResult.setData(Uri.parse("content://media/external/images/media/1"));
		}
		shadowOf(top()).receiveResult(picture.intent, Activity.RESULT_OK, lResult);
		picture = null;
	}

	/** Taps as a finger does: the nearest tappable view around it, or else the row of a list that holds it. */
	private static void tap(View aView) {
		View lView = aView;
		while (!lView.isClickable() && lView.getParent() instanceof View && !(lView.getParent() instanceof AdapterView))
			lView = (View) lView.getParent();
		if (!lView.isClickable() && lView.getParent() instanceof AdapterView) {
			AdapterView<?> lList = (AdapterView<?>) lView.getParent();
			int lPosition = lList.getPositionForView(lView);
			lList.performItemClick(lView, lPosition, lList.getItemIdAtPosition(lPosition));
		} else
			lView.performClick();
	}

	/** The newest dialog on show over the screen on show, or null. */
	private Dialog dialog() {
		List<Dialog> lDialogs = ShadowDialog.getShownDialogs();
		for (int k = lDialogs.size() - 1; k >= 0; k--) {
			Context lContext = lDialogs.get(k).getContext();
			while (!(lContext instanceof Activity) && lContext instanceof ContextWrapper)
				lContext = ((ContextWrapper) lContext).getBaseContext();
			if (lDialogs.get(k).isShowing() && lContext == top())
				return lDialogs.get(k);
		}
		return null;
	}

	private View root() {
		return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/**
	 * The view named "id", or "id#n" for the n-th with that id, as printed; null when none is on
	 * show. With aHidden, hidden views count too: a text box that the app hides again at once
	 * because no keyboard comes up here (the selfie's caption) can still be typed in.
	 */
	private View view(String aName, boolean aHidden) {
		String[] lName = (aName + "#1").split("#");
		int lId = top().getResources().getIdentifier(lName[0], "id", top().getPackageName());
		List<View> lViews = new ArrayList<>();
		collect(root(), lId, lViews, aHidden);
		return lId != 0 && lName[1].matches("\\d+") && Integer.parseInt(lName[1]) <= lViews.size() ? lViews.get(Integer.parseInt(lName[1]) - 1) : null;
	}

	private static void collect(View aView, int aId, List<View> aViews, boolean aHidden) {
		if (aView.getVisibility() != View.VISIBLE && !aHidden)
			return;
		if (aView.getId() == aId)
			aViews.add(aView);
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++)
			collect(((ViewGroup) aView).getChildAt(i), aId, aViews, aHidden);
	}

	private void show(int aStep) throws Exception {
		List<Toast> lToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < lToasts.size(); toasts++)
			System.out.println("   toast: \"" + ReflectionHelpers.getField(shadowOf(lToasts.get(toasts)), "text") + "\"");
		if (screens.isEmpty()) {
			System.out.println("== the app closed");
			return;
		}
		View lRoot = root();
		System.out.println("== screen " + aStep + ": " + top().getClass().getSimpleName() + (dialog() != null ? " (dialog)" : ""));
		print(lRoot, "  ", new HashMap<>());
		File lFile = new File("target/screens/" + aStep + ".png");
		lFile.getParentFile().mkdirs();
		Bitmap lBitmap = Bitmap.createBitmap(Math.max(1, lRoot.getWidth()), Math.max(1, lRoot.getHeight()), Bitmap.Config.ARGB_8888);
		lRoot.draw(new Canvas(lBitmap));
		try (FileOutputStream lOut = new FileOutputStream(lFile)) {
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		System.out.println("   saved " + lFile.getPath());
	}

	/** Prints the visible views with an id or a text; the second and later views with an id get "#n". */
	private static void print(View aView, String aIndent, Map<Integer, Integer> aSeen) {
		if (aView.getVisibility() != View.VISIBLE)
			return;
		int lSeen = aSeen.merge(aView.getId(), 1, Integer::sum);
		String lId = aView.getId() > 0 && aView.getId() >>> 24 != 0 ? aView.getResources().getResourceName(aView.getId())
				.replace(aView.getContext().getPackageName() + ":id/", "").replace(":id/", ":") + (lSeen > 1 ? "#" + lSeen : "") : null;
		String lText = aView instanceof TextView ? ((TextView) aView).getText().toString() : "";
		if (aView instanceof EditText && lText.isEmpty() && ((EditText) aView).getHint() != null)
			lText = "(hint) " + ((EditText) aView).getHint();
		if (lId != null || !lText.isEmpty())
			System.out.println(aIndent + aView.getClass().getSimpleName() + (lId != null ? " #" + lId : "") + (lText.isEmpty() ? "" : " \"" + lText + "\"") + (aView.isClickable() ? " [tap]" : ""));
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				print(((ViewGroup) aView).getChildAt(i), aIndent + "  ", aSeen);
	}
}
