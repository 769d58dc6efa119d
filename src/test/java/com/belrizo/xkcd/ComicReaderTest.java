/*
 * Drives ComicActivity against the five sample comics of the stub server: loading and storing,
 * navigation, the hint dialog, favorites, failed loads, offline mode, saving, reloading, sharing
 * and the switch to What if?. Each test opens a reader with openComic, which idles the main looper
 * until a comic or a dialog shows. A navigating action starts a new reader instead of changing the
 * current one, so tests read the id from the intent that nextStarted takes off the queue and never
 * run that screen.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.comic.ComicDownloader;
import com.belrizo.xkcd.comic.ComicView;
import com.belrizo.xkcd.comic.ExplainActivity;
import com.belrizo.xkcd.dialogs.HintDialog;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.whatif.WhatifActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(AppHarness.Runner.class)
public class ComicReaderTest extends AppHarness {

	private static int started(ComicActivity a) {
		// -1 when the started intent carries no comic id.
		return nextStarted(a).getIntExtra(ComicActivity.EXTRA_KEY_COMIC_ID, -1);
	}

	@Test
	public void opensNewestComicAndStoresIt() {
		// 0 asks for the newest comic, which is 5 in the sample data.
		ComicActivity a = openComic(0);
		assertEquals("Graph Theory", ((TextView) a.findViewById(R.id.heading)).getText().toString());
		ComicData stored = app().DB().getComicData(5);
		assertTrue(stored.isComplete());
		assertEquals("Every node thinks it is the center.", stored.hint);
		// The image is stored in the xkcd_0 folder under the storage location, named by the comic
		// id.
		assertTrue(new File(app().getStorageLocation() + "/xkcd_0/5.png").length() > 0);
	}

	@Test
	public void navigationButtonsPanelAndSwipes() {
		// Comic 3 is in the middle, so every direction has a target.
		ComicActivity a = openComic(3);
		a.findViewById(R.id.btn_navi_next).performClick();
		// started consumes the intent, so the next check sees only the screen started next.
		assertEquals(4, started(a));
		a.findViewById(R.id.btn_navi_prev).performClick();
		assertEquals(2, started(a));
		a.findViewById(R.id.btn_navi_frst).performClick();
		assertEquals(1, started(a));
		a.findViewById(R.id.btn_navi_last).performClick();
		assertEquals(5, started(a));
		a.findViewById(R.id.btn_navi_rand).performClick();
		int rand = started(a);
		// Random stays within 1 to 5 and skips the comic on screen.
		assertTrue(rand >= 1 && rand <= 5 && rand != 3);
		// Direction 1 is expected to go to the next comic and report that it was handled.
		assertTrue(a.swipeEventHandling(1));
		assertEquals(4, started(a));

		// long press on "previous" lists the neighbours below; a row opens its comic
		a.findViewById(R.id.btn_navi_prev).performLongClick();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The panel is added as the last child of the layout root; below 3 it lists two rows, for
		// comics 1 and 2.
		TableLayout panel = (TableLayout) root.getChildAt(root.getChildCount() - 1);
		assertEquals(2, panel.getChildCount());
		TableRow first = (TableRow) panel.getChildAt(0);
		assertEquals("1", ((TextView) first.getChildAt(0)).getText().toString());
		first.performClick();
		assertEquals(1, started(a));

		// a drag from the left edge shifts the page and opens the previous comic
		ComicView view = a.findViewById(R.id.comicview);
		long t = SystemClock.uptimeMillis();
		// Down at x = 2, at the left edge, then a move and an up at x = 200, within 100 ms.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 200, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 200, 0));
		assertEquals(2, started(a));
	}

	@Test
	public void lastOnTheNewestAsksForANewerOne() {
		ComicActivity a = openComic(0);
		Button last = a.findViewById(R.id.btn_navi_last);
		// On the newest comic, "last" shows its question label and "next" is disabled.
		assertEquals(a.getString(R.string.btn_navi_lastq), last.getText().toString());
		assertFalse(a.findViewById(R.id.btn_navi_next).isEnabled());
		last.performClick();
		// 0 asks the new reader to look for a newer comic.
		assertEquals(0, started(a));
	}

	@Test
	public void hintDialogShowsHintNumberDateAndExplainLink() {
		ComicActivity a = openComic(3);
		shadowOf(a).clickMenuItem(R.id.menu_hint);
		Dialog hint = latestDialog();
		assertTrue(hint instanceof HintDialog);
		assertTrue(((TextView) hint.findViewById(R.id.hintdialogtext)).getText().toString().contains("Sour results"));
		// The number is followed by exactly two spaces.
		assertEquals("#3  ", ((TextView) hint.findViewById(R.id.hintdialognmbr)).getText().toString());
		// The date is not zero-padded: 2006-1-6.
		assertTrue(((TextView) hint.findViewById(R.id.hintdialogdate)).getText().toString().endsWith("2006-1-6"));
		hint.findViewById(R.id.hintdialogexplain).performClick();
		Intent explain = nextStarted(a);
		assertEquals(ExplainActivity.class.getName(), explain.getComponent().getClassName());
		assertEquals(3, explain.getIntExtra("comicID", 0));
	}

	@Test
	public void favoriteToggledOnAndOffIsSaved() {
		ComicActivity a = openComic(3);
		shadowOf(a).clickMenuItem(R.id.menu_fav);
		// Favorites are kept as one string, "3" after adding and "" after removing.
		assertEquals("3", prefs().getString("favorites", null));
		shadowOf(a).clickMenuItem(R.id.menu_fav);
		assertEquals("", prefs().getString("favorites", null));
	}

	@Test
	public void aFailedLoadOffersRetryOfflineAndCancel() throws Exception {
		// an image that can't be stored asks to retry and is not announced as downloaded
		app().userPref();
		File blocker = new File(app().getStorageLocation() + "/xkcd_0");
		// An empty file where the xkcd_0 folder belongs stops the image from being stored.
		FileHelper.writeFile("", blocker.getPath());
		ComicActivity broken = openComic(3);
		waitFor("image error", () -> latestDialog() instanceof AlertDialog);
		// The block is removed before the retry, so the retry can succeed.
		assertTrue(blocker.delete());
		click(AlertDialog.BUTTON_POSITIVE);
		TextView heading = broken.findViewById(R.id.heading);
		waitFor("retried image", () -> "Comic #3 downloaded".equals(ShadowToast.getTextOfLatestToast())
				&& heading.getText().toString().equals("Lemon Physics"));
		// The downloaded toast is shown once, not again for the failed first try.
		assertEquals(1, Collections.frequency(shadowOf(app()).getShownToasts(), ShadowToast.getLatestToast()));

		// 99 is not in the sample data, so the load fails and the try-again dialog offers offline
		// mode.
		ComicActivity a = openComic(99);
		assertEquals(a.getString(R.string.dialog_try_again_offmode_t), shadowOf(latestAlert()).getTitle().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(prefs().getBoolean("offlineMode", false));
		assertEquals(99, started(a));
		// The neutral button turns offline mode on and restarts comic 99 in a new reader,
		// finishing this one.
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineModeOffersItsDialogAndSkipMovesToAStoredComic() {
		// Opening 3 and 5 stores them, so offline mode has comics to move to.
		openComic(3);
		ComicActivity a = openComic(5);
		shadowOf(a).clickMenuItem(R.id.menu_offlinemode);
		assertTrue(prefs().getBoolean("offlineMode", false));
		ComicActivity offline = openComic(4);
		AlertDialog ask = latestAlert();
		assertEquals("Skip Comics", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
		// Comic 4 was never stored; the test expects Skip to land on 3.
		assertEquals(3, started(offline));
	}

	@Test
	public void saveImageWritesTheFileAndReloadFetchesAnew() {
		ComicActivity a = openComic(2);
		shadowOf(a).clickMenuItem(R.id.menu_save_file);
		// The first dialog picks the folder, the second asks for the file name.
		click(AlertDialog.BUTTON_POSITIVE); // this directory
		((EditText) shadowOf(latestAlert()).getView()).setText("no/name");
		// A name holding a slash is rejected, and the dialog comes back with the typed text kept.
		click(AlertDialog.BUTTON_POSITIVE); // an invalid name is asked for again
		assertTrue("name asked again", latestAlert() != null);
		EditText name = (EditText) shadowOf(latestAlert()).getView();
		assertEquals("no/name", name.getText().toString());
		name.setText("xkcd-2.png");
		click(AlertDialog.BUTTON_POSITIVE);
		File saved = new File(Environment.getExternalStorageDirectory(), "xkcd-2.png");
		waitFor("saved image", () -> saved.length() > 0);

		File image = new File(ComicDownloader.getExistingFileName(app(), 2));
		shadowOf(a).clickMenuItem(R.id.menu_reload);
		// Reload deletes the stored image at once, then fetches it again.
		assertFalse(image.exists());
		waitFor("reloaded image", () -> image.exists() && app().DB().getComicData(2) != null);
		waitFor("toast", () -> "Comic #2 downloaded".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(a).clickMenuItem(R.id.menu_share);
		// Sharing goes through a chooser, which wraps the real intent in EXTRA_INTENT.
		Intent share = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Orbit https://xkcd.com/2/", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(a).clickMenuItem(R.id.menu_onweb);
		// The web view opens the mobile page of the comic.
		assertEquals("https://m.xkcd.com/2/index.html", nextStarted(a).getDataString());
	}

	@Test
	public void switchesToWhatIfFromTheActionBarAndTheMenu() {
		ComicActivity a = openComic(0);
		// Navigation item 1 of the action bar is the What if? reader.
		a.getActionBar().setSelectedNavigationItem(1);
		Intent fromBar = nextStarted(a);
		assertEquals(WhatifActivity.class.getName(), fromBar.getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_whatif);
		assertEquals(WhatifActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}
}
