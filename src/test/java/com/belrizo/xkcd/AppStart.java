/*
 * Starts one reader the way a launcher does and records what it shows under Robolectric with
 * native graphics. The activity is chosen from the launcher activities that the package manager
 * resolves for the package, picked by the suffix of its class name, and then built and set up. The
 * test polls the main looper until the screen has loaded, prints the heading, the visible
 * navigation buttons, any alert and the last toast, and draws the decor view into a PNG.
 */
package com.belrizo.xkcd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start (README): launches the launcher activity named by -Dreader (comic, the default, or
 * whatif) through the manifest's launcher intent, waits while it loads, prints what the screen
 * shows and saves a screenshot under target/.
 */
@RunWith(AppHarness.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

	@Test
	public void start() throws Exception {
		// Any value other than "whatif", unset included, selects the comic reader.
		String reader = "whatif".equals(System.getProperty("reader")) ? ".whatif.WhatifActivity" : ".comic.ComicActivity";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(ApplicationFrame.PACKAGE_NAME);
		Intent intent = null;
		// The loop keeps the last match; if the manifest declares no launcher activity with this
		// suffix, intent stays null and the next line fails.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
			if (info.activityInfo.name.endsWith(reader))
				intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Loading the class by name lets the same code start either reader.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		TextView heading = activity.findViewById(R.id.heading);
		// Ready when the heading holds more than one character or an alert dialog is showing;
		// waitFor gives up after 30 seconds.
		waitFor("the screen to load", () -> heading.getText().length() > 1 || latestDialog() instanceof AlertDialog);

		System.out.println("== " + activity.getClass().getSimpleName());
		System.out.println("heading: " + heading.getText());
		for (int id : new int[] { R.id.btn_navi_frst, R.id.btn_navi_prev, R.id.btn_navi_id_v, R.id.btn_navi_mark,
				R.id.btn_navi_rand, R.id.btn_navi_hint, R.id.btn_navi_next, R.id.btn_navi_last }) {
			Button b = activity.findViewById(id);
			if (b.getVisibility() == View.VISIBLE)
				System.out.println("button \"" + b.getText() + "\" " + (b.isEnabled() ? "enabled" : "disabled"));
		}
		if (latestDialog() instanceof AlertDialog) {
			// An alert may lack a message view; an empty text is printed then.
			TextView message = latestAlert().findViewById(android.R.id.message);
			System.out.println("dialog: " + shadowOf(latestAlert()).getTitle() + " / " + (message != null ? message.getText() : ""));
		}
		System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());

		View screen = activity.getWindow().getDecorView();
		// Sized to the laid-out decor view; NATIVE graphics mode makes draw produce real pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// A relative path: the target folder must exist under the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}
}
