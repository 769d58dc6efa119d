/*
 * Tests the download-all flows for comics and what-if articles. A shared helper opens a screen,
 * confirms its prepare dialog, checks which service it started and runs that service's intent on
 * the test thread. It then returns the notification posted under a given id. Each test checks what
 * ended up stored afterwards. The storage test turns offline storage off first, to get the enable
 * prompt instead of the download.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belrizo.xkcd.comic.ComicDownloader;
import com.belrizo.xkcd.comic.DownloadAllActivity;
import com.belrizo.xkcd.comic.DownloadAllService;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.whatif.DownloadAllWhatifActivity;
import com.belrizo.xkcd.whatif.DownloadAllWhatifService;
import com.belrizo.xkcd.whatif.WhatifDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppHarness.Runner.class)
public class DownloadAllTest extends AppHarness {

	/** Opens the screen, confirms its prepare dialog and runs the service it starts, as the host would. */
	private static <S extends IntentService> Notification downloadAll(Class<? extends Activity> screen, Class<S> service, int finished) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		// The dialog is polled for with waitFor rather than checked once right after setup().
		waitFor("prepare dialog", () -> latestDialog() instanceof AlertDialog);
		assertTrue(((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString().startsWith("This will download ~"));
		click(AlertDialog.BUTTON_POSITIVE);
		// The shadow only records the start request; nothing runs until
		// buildIntentService(...).handleIntent() executes the intent synchronously below.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(service, started).handleIntent();
		// The screen is expected to start another activity once the service has finished.
		waitFor("back to the reader", () -> shadowOf(a).peekNextStartedActivity() != null);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Gives null when nothing was posted under that id; callers pass 44 for comics and 144 for
		// articles.
		return shadowOf(nm).getNotification(finished);
	}

	@Test
	public void downloadsEveryMissingComicAndImage() {
		openComic(1);
		Notification done = downloadAll(DownloadAllActivity.class, DownloadAllService.class, 44);
		assertEquals("xkcd Comics downloaded", done.tickerText.toString());
		// Ids 1 to 5 must all be downloaded, and comic 4 must have received its full record, name
		// included.
		for (int id = 1; id <= 5; id++)
			assertTrue("comic " + id, ComicDownloader.isDownloaded(app(), id));
		assertEquals("Sleep Schedule", app().DB().getComicData(4).name);
	}

	@Test
	public void asksToEnableStorageWhenItIsOff() {
		app().userPref().storeToSD = false;
		// Saved before the activity is built, so the screen sees storage switched off when it is
		// created.
		app().savePreferences();
		DownloadAllActivity a = Robolectric.buildActivity(DownloadAllActivity.class).setup().get();
		assertEquals("Offline Storage", shadowOf(latestAlert()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("storeToSD", false));
		// Confirming the prompt both stores the preference and starts DownloadAllActivity again.
		assertEquals(DownloadAllActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void downloadsEveryArticle() {
		Notification done = downloadAll(DownloadAllWhatifActivity.class, DownloadAllWhatifService.class, 144);
		assertNotNull(done);
		for (int id = 1; id <= 3; id++)
			assertTrue("article " + id, WhatifDownloader.isDownloaded(app(), id));
		// Article images are stored beside the article under whatif_0/<id>/.
		assertTrue(FileHelper.exists(app().getStorageLocation() + "/whatif_0/2/cloud.png"));
	}
}
