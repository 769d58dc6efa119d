/*
 * Checks work that runs away from any screen. A boot broadcast with both updaters on must schedule
 * one alarm and post a comic and a What if? notification built from the stub server's sample data,
 * and that alarm, fired again with both updaters off, must be cancelled. An uncaught exception on
 * a worker thread must leave a crash log in the storage location, which the next comic load
 * uploads to the stub server and then deletes.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrizo.xkcd.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

@RunWith(AppHarness.Runner.class)
public class BackgroundTest extends AppHarness {

	@Test
	public void bootSchedulesTheAlarmFindsNewContentAndTheAlarmIsCancelledWhenBothUpdatersAreOff() throws Exception {
		app().userPref().updaterComics = true;
		app().userPref().updaterWhatif = true;
		// Saved before the broadcast, so the receiver reads both switches as on.
		app().savePreferences();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The two notifications may arrive in either order, so both are polled together.
		waitFor("both notifications", () -> shadowOf(nm).getNotification(NewContentCheckerReceiver.NOTIFICATION_NEW_COMIC) != null
				&& shadowOf(nm).getNotification(NewContentCheckerReceiver.NOTIFICATION_NEW_WHATIF) != null);
		Notification comic = shadowOf(nm).getNotification(NewContentCheckerReceiver.NOTIFICATION_NEW_COMIC);
		// Comic 5 is the newest in the sample data.
		assertEquals("#5: Graph Theory", comic.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Notification whatif = shadowOf(nm).getNotification(NewContentCheckerReceiver.NOTIFICATION_NEW_WHATIF);
		assertEquals("What if it rained teapots for one afternoon?", whatif.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// One alarm serves both updaters.
		assertEquals(1, alarms.getScheduledAlarms().size());
		app().userPref().updaterComics = false;
		app().userPref().updaterWhatif = false;
		app().savePreferences();
		// Put back to the value setUpPhone gives it, so the alarm's broadcast finds the receiver
		// in the state the boot broadcast did.
		setStatic(NewContentCheckerReceiver.class, "lastBroadcastHandled", 0L);
		// Sending the PendingIntent runs the receiver directly; with both updaters off, the test
		// expects it to remove the alarm.
		alarms.getScheduledAlarms().get(0).operation.send();
		waitFor("alarm cancelled", () -> alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aCrashLeavesALogThatTheNextLoadUploads() throws Exception {
		app().userPref();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		});
		crashing.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so after join
		// the log is already written.
		crashing.join();
		File[] logs = new File(app().getStorageLocation()).listFiles((d, n) -> n.matches("crash\\.[0-9]+\\.log"));
		assertEquals(1, logs.length);
		String log = FileHelper.readFile(logs[0].getPath());
		// The thrown lambda lives in this class, so its stack trace names BackgroundTest.
		assertTrue(log.contains("java.lang.IllegalStateException") && log.contains("BackgroundTest"));

		openComic(0);
		// Opening a comic triggers the upload; the log file disappears once it has been sent.
		waitFor("uploaded", () -> !logs[0].exists());
		// The stub server writes each report it receives into crashreports under its state folder.
		File[] reports = new File(stubState, "crashreports").listFiles();
		assertTrue(FileHelper.readFile(reports[reports.length - 1].getPath()).contains("boom in a worker"));
		assertTrue(reports[reports.length - 1].getName().startsWith("https."));
	}
}
