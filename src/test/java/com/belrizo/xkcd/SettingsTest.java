/*
 * Drives the comic and what-if preference screens and checks their side effects. Helpers fire a
 * preference's click listener directly and pick items in the latest alert, then idle the main
 * looper. Idling runs the posted work, so the next dialog is in place before the test continues.
 * The tests cover moving, copying and deleting stored files when the storage folder changes,
 * clearing data, and a favourites export followed by an import. They also cover the what-if
 * updater scheduling an alarm, and theme, alignment and swipe settings taking effect in a newly
 * opened reader.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ListAllActivity;
import com.belrizo.xkcd.comic.PreferencesActivity;
import com.belrizo.xkcd.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppHarness.Runner.class)
@SuppressWarnings("deprecation")
public class SettingsTest extends AppHarness {

	private PreferencesActivity settings() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	private static void tap(PreferencesActivity a, String key) {
		Preference p = a.findPreference(key);
		// Calls the listener directly instead of clicking a list row, so no preference view has to
		// be laid out.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(int item) {
		shadowOf(latestAlert()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseNamed(String name) {
		ListAdapter items = latestAlert().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (name.equals(items.getItem(i)))
				choose(i);
	}

	/** Picks the storage location (default, or the chooser's start folder) and what to do with the files. */
	private void changeStorage(boolean custom, int action, String expected) {
		PreferencesActivity a = settings();
		tap(a, "storageLocationChooser");
		// Item 0 picks the default location; item 1 opens the folder chooser, whose start folder
		// is accepted with the positive button.
		choose(custom ? 1 : 0);
		if (custom)
			click(AlertDialog.BUTTON_POSITIVE);
		choose(action);
		// Done once the new location is saved and no dialog is left open.
		waitFor("storage location " + expected, () -> expected.equals(app().userPref().storageLocation) && latestDialog() == null);
	}

	@Test
	public void storageLocationMoveCopyAndDelete() {
		openComic(2);
		String initial = app().getDefaultStorageLocation();
		String custom = Environment.getExternalStorageDirectory() + "/xkcd";
		// Action 0 moves: the image exists only in the new folder afterwards.
		changeStorage(true, 0, custom);
		assertTrue(new File(custom + "/xkcd_0/2.png").exists());
		assertFalse(new File(initial + "/xkcd_0/2.png").exists());
		// Action 1 copies: the image exists in both folders.
		changeStorage(false, 1, initial);
		assertTrue(new File(custom + "/xkcd_0/2.png").exists());
		assertTrue(new File(initial + "/xkcd_0/2.png").exists());
		// Action 2 switches without keeping the old files: the image is gone from the default
		// folder, and the choice is persisted.
		changeStorage(true, 2, custom);
		assertFalse(new File(initial + "/xkcd_0/2.png").exists());
		assertEquals(custom, prefs().getString("storageLocation", ""));
	}

	@Test
	public void clearStoredData() {
		openComic(2);
		PreferencesActivity a = settings();
		tap(a, "clearOfflineCache");
		click(AlertDialog.BUTTON_POSITIVE);
		// The toast marks the end of the clearing work; only then are the rows, the maximum id and
		// the image file checked.
		waitFor("cleared", () -> "Data removed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, app().DB().getAllComics().length);
		assertEquals(0, app().DB().getMaxComicID());
		assertFalse(new File(app().getStorageLocation() + "/xkcd_0/2.png").exists());
	}

	@Test
	public void exportThenImportFavorites() throws Exception {
		app().userPref().setFavorite(3, true);
		app().userPref().setFavorite(1, true);
		app().savePreferences();
		PreferencesActivity a = settings();
		tap(a, "exportFavs");
		// Item 0 of the favourites menu exports; item 1, used below, imports.
		choose(0);
		click(AlertDialog.BUTTON_POSITIVE); // this folder
		click(AlertDialog.BUTTON_POSITIVE); // suggested name
		File exported = new File(Environment.getExternalStorageDirectory(), "xkcd_favorites.xkcdb.csv");
		// Favourites are written in the order they were set, 3 then 1, not sorted.
		assertEquals("3,1", FileHelper.readFile(exported.getPath()));
		click(AlertDialog.BUTTON_NEGATIVE); // don't send it

		app().userPref().setFavorite(3, false);
		app().userPref().setFavorite(1, false);
		app().savePreferences();
		tap(a, "exportFavs");
		choose(1);
		// The export file is picked by name from the import list.
		chooseNamed(exported.getName());
		click(AlertDialog.BUTTON_POSITIVE);
		// The message counts the ids read from the file: 2 here.
		assertEquals("2 favorites imported", ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("3,1", prefs().getString("favorites", ""));
		// After confirming, the import starts the comic list screen.
		assertEquals(ListAllActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void updaterSwitchStartsTheAlarm() {
		// The what-if screen is assignable to the comic PreferencesActivity, so it can be held in
		// the same variable.
		PreferencesActivity a = Robolectric.buildActivity(com.belrizo.xkcd.whatif.PreferencesActivity.class).setup().get();
		((CheckBoxPreference) a.findPreference("updaterWhatif")).setChecked(true);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Checking the box alone, without any other action, schedules exactly one alarm.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void themeAlignmentAndSwipeTakeEffectInTheReader() {
		PreferencesActivity a = settings();
		((ListPreference) a.findPreference("theme")).setValue("Dark");
		((ListPreference) a.findPreference("alignment")).setValue("left");
		// The summary follows the value just set.
		assertEquals("Selected: Dark", a.findPreference("theme").getSummary().toString());
		((CheckBoxPreference) a.findPreference("swipeNavigation")).setChecked(false);
		ComicActivity reader = openComic(3);
		TextView heading = reader.findViewById(R.id.heading);
		// With the Dark theme the heading text is opaque white, 0xFFFFFFFF.
		assertEquals(0xFFFFFFFF, heading.getCurrentTextColor());
		// The mask keeps only the horizontal bits, so vertical gravity does not affect the
		// comparison.
		assertEquals(Gravity.LEFT, heading.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// With swipe navigation off, swipeEventHandling reports false.
		assertFalse(reader.swipeEventHandling(1));
	}
}
