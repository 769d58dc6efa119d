package com.belrizo.xkcd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.os.Environment;
import android.os.Looper;

import com.belrizo.xkcd.comic.ComicActivity;

import org.junit.Before;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone around the app: mounted storage, a network, and the stand-in server of stubs/
 * serving its sample data. Waits for the app's own threads by idling the main looper.
 */
public abstract class AppHarness {

	/**
	 * Robolectric, with org.apache.http taken whole from httpclient: the sandbox would otherwise
	 * prefer android-all's partial copy, whose SSLSocketFactory can't open the client's https.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	public static final String STUBS = System.getProperty("stubs.dir", "stubs");
	public static File stubState;
	private static Process stub;

	@Before
	public void setUpPhone() throws Exception {
		startStub();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app's statics outlive a test's application; a phone starts each process afresh.
		setStatic(XkcdDatabase.class, "instance", null);
		setStatic(NewContentCheckerReceiver.class, "lastBroadcastHandled", 0L);
		setStatic(NewContentCheckerReceiver.class, "lastComicDownloaded", 0L);
		setStatic(NewContentCheckerReceiver.class, "lastWhatifDownloaded", 0L);
	}

	public static ApplicationFrame app() {
		return (ApplicationFrame) RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Starts the comic reader on a comic (0: the newest) and waits until it shows one or asks. */
	public static ComicActivity openComic(int id) {
		Intent intent = new Intent(app(), ComicActivity.class);
		if (id > 0)
			intent.putExtra(ComicActivity.EXTRA_KEY_COMIC_ID, id);
		ComicActivity a = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
		TextView heading = a.findViewById(R.id.heading);
		waitFor("comic " + id, () -> heading.getText().length() > 1 || latestDialog() instanceof AlertDialog);
		return a;
	}

	/** Waits for the next screen that the activity starts (worker threads post the start). */
	public static Intent nextStarted(Activity a) {
		waitFor("a started activity", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps a button of the alert dialog on screen; its handler runs on the main looper. */
	public static void click(int which) {
		latestAlert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog latestAlert() {
		return (AlertDialog) latestDialog();
	}

	public static synchronized void startStub() throws Exception {
		if (stub != null)
			return;
		stubState = Files.createTempDirectory("stub-state").toFile();
		stub = new ProcessBuilder("java", STUBS + "/StubServer.java", STUBS + "/sample",
				STUBS + "/../target/stub-key.jks", stubState.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line = out.readLine();
		if (!"stub server ready".equals(line))
			throw new IllegalStateException("stub server: " + line);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
	}

	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Idles the main looper until the condition holds, as the screen would update meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static Dialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}
}
