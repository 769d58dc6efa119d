/*
 * Covers the comic screens around the reader: the full list, search, ranking, explanations, both
 * info screens, incoming links and favorites import, all against the stub server's five sample
 * comics. List screens are opened through open, which waits until the list has an adapter and no
 * dialog is showing, and listed turns the adapter into "id name" lines for exact comparison.
 * Offline behaviour is reached by saving offlineMode in the preferences instead of using the menu.
 * Screens that forward elsewhere are checked through their next started intent.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.internal.view.menu.MenuBuilder;
import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.comic.ExplainActivity;
import com.belrizo.xkcd.comic.ImportFavsActivity;
import com.belrizo.xkcd.comic.InfoHelpActivity;
import com.belrizo.xkcd.comic.ListAllActivity;
import com.belrizo.xkcd.comic.RankingActivity;
import com.belrizo.xkcd.comic.SearchActivity;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.whatif.WhatifActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(AppHarness.Runner.class)
public class ComicScreensTest extends AppHarness {

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		ListView list = a.findViewById(R.id.list);
		// A dialog still showing means the screen is still loading.
		waitFor(cls.getSimpleName() + " list", () -> list.getAdapter() != null && latestDialog() == null);
		return a;
	}

	/** The listed comics as "id name" lines. */
	private static String listed(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.list)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(((ComicData) adapter.getItem(i)).id).append(' ').append(((ComicData) adapter.getItem(i)).name).append('\n');
		return sb.toString();
	}

	private static String search(String query) {
		return listed(open(SearchActivity.class, new Intent(app(), SearchActivity.class).putExtra("searchQuery", query)));
	}

	private static void setOffline() {
		app().userPref().offlineMode = true;
		app().savePreferences();
	}

	/**
	 * The five sample comics in id order.
	 */
	private static final String ALL = "1 Paper Boats\n2 Orbit\n3 Lemon Physics\n4 Sleep Schedule\n5 Graph Theory\n";

	@Test
	public void listOnlineThenOfflineWithFavoritesSortAndTap() {
		assertEquals(ALL, listed(open(ListAllActivity.class, new Intent(app(), ListAllActivity.class))));
		setOffline();
		app().userPref().setFavorite(2, true);
		app().userPref().setFavorite(4, true);
		ListAllActivity a = open(ListAllActivity.class, new Intent(app(), ListAllActivity.class));
		// Offline, the list still holds all five.
		assertEquals(ALL, listed(a));
		shadowOf(a).clickMenuItem(R.id.menu_favs_only);
		waitFor("favorites", () -> listed(a).equals("2 Orbit\n4 Sleep Schedule\n"));
		shadowOf(a).clickMenuItem(R.id.menu_favs_only);
		shadowOf(a).clickMenuItem(R.id.menu_sort_alpha);
		// Sorted by name: Graph Theory, Lemon Physics, Orbit, and so on.
		waitFor("sorted", () -> listed(a).startsWith("5 Graph Theory\n3 Lemon Physics\n2 Orbit\n"));
		// Position 2 in the sorted list is Orbit, id 2.
		shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(2);
		assertEquals(2, nextStarted(a).getIntExtra("comicID", 0));
	}

	@Test
	public void searchOnlineOfflineAndAnEmptyQueryAsksAgain() {
		// Mixed case still matches, and only Orbit holds both words.
		assertEquals("2 Orbit\n", search("the GROUND"));
		// A number finds that comic by id.
		assertEquals("4 Sleep Schedule\n", search("4"));
		// Reading comic 3 first makes it one of the stored comics that the offline search can
		// find.
		ComicActivity reader = openComic(3);
		setOffline();
		assertEquals("3 Lemon Physics\n", search("sweet error"));
		assertEquals("", search("nothing like this"));

		reader.onKeyLongPress(KeyEvent.KEYCODE_SEARCH, null);
		AlertDialog asked = latestAlert();
		// Confirming with an empty field shows a toast and opens a new dialog instead of
		// searching.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Empty Search Query", ShadowToast.getTextOfLatestToast());
		assertNotSame(asked, latestAlert());

		// A menu built by hand gives access to the SearchView outside the activity's own menu.
		Menu menu = new MenuBuilder(reader);
		reader.onCreateOptionsMenu(menu);
		SearchView bar = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// true submits the query, which starts SearchActivity with it.
		bar.setQuery("orbit", true);
		Intent started = nextStarted(reader);
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("orbit", started.getStringExtra("searchQuery"));
	}

	@Test
	public void rankingReflectsTheFavoritesJustShared() {
		app().userPref().setFavorite(3, true);
		app().userPref().setFavorite(1, true);
		RankingActivity a = open(RankingActivity.class, new Intent(app(), RankingActivity.class));
		shadowOf(a).clickMenuItem(R.id.menu_share_favs);
		click(AlertDialog.BUTTON_POSITIVE);
		// After the favorites are shared, the ranking lists exactly comics 1 and 3, in id order.
		waitFor("ranking", () -> listed(a).equals("1 Paper Boats\n3 Lemon Physics\n"));
	}

	@Test
	public void explanationIsCleanedLinksStayAndAMissingOneSaysSo() {
		ExplainActivity a = Robolectric.buildActivity(ExplainActivity.class,
				new Intent(app(), ExplainActivity.class).putExtra("comicID", 3)).setup().get();
		// The WebView is the only child of the content view.
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertFalse(page.contains("<script"));
		assertFalse(page.contains("<link"));
		assertTrue(page.contains("table{border-collapse:collapse}"));
		// Script and link tags are removed, a table style is added, and links to other
		// explanations are rewritten to the explainlink scheme with the comic id.
		assertTrue(page.contains("href=\"explainlink:2\""));
		// The client handles the rewritten link itself and opens the explanation of comic 2.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "explainlink:2"));
		Intent other = shadowOf(a).getNextStartedActivity();
		assertEquals(ExplainActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(2, other.getIntExtra("comicID", 0));

		ExplainActivity missing = Robolectric.buildActivity(ExplainActivity.class,
				new Intent(app(), ExplainActivity.class).putExtra("comicID", 4)).setup().get();
		WebView none = (WebView) ((ViewGroup) missing.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("message", () -> shadowOf(none).getLastLoadDataWithBaseURL() != null);
		assertEquals("explainxkcd.com does not have an explanation for this comic...",
				shadowOf(none).getLastLoadDataWithBaseURL().data);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void infoScreenShowsTheStoragePath() {
		// The comic and What if? info screens are separate classes, and both must show the storage
		// path.
		for (Class<? extends PreferenceActivity> info : java.util.Arrays.asList(InfoHelpActivity.class,
				com.belrizo.xkcd.whatif.InfoHelpActivity.class)) {
			PreferenceActivity a = Robolectric.buildActivity(info).setup().get();
			assertEquals(app().userPref().storageLocation, a.findPreference("txt_storageloc").getSummary().toString());
		}
	}

	@Test
	public void eachLinkKindOpensItsScreen() {
		// Each row holds a link, the screen it must end on, and the extra that carries the id.
		String[][] links = { { "https://xkcd.com/3/", ComicActivity.class.getName(), "comicID" },
				{ "https://what-if.xkcd.com/2/", WhatifActivity.class.getName(), "whatifID" },
				{ "http://www.explainxkcd.com/wiki/index.php/3:_Lemon_Physics_2", ExplainActivity.class.getName(), "comicID" } };
		for (String[] link : links) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).addCategory(Intent.CATEGORY_BROWSABLE);
			// The manifest must route all three kinds of link to OverUrlActivity, which starts the
			// real screen and finishes.
			view.setComponent(app().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
			assertEquals(OverUrlActivity.class.getName(), view.getComponent().getClassName());
			OverUrlActivity over = Robolectric.buildActivity(OverUrlActivity.class, view).setup().get();
			Intent target = shadowOf(over).getNextStartedActivity();
			assertEquals(link[1], target.getComponent().getClassName());
			assertTrue(over.isFinishing());
			// The What if? link carries 2; the others carry 3, and the explanation link takes 3
			// from the start of its page name.
			assertEquals(link[0].contains("what-if") ? 2 : 3, target.getIntExtra(link[2], 0));
		}
	}

	@Test
	public void importsFavoritesFromAFileAnotherAppOpens() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "mine.xkcdb.csv");
		// A file with "2,5" holds two favorites.
		FileHelper.writeFile("2,5", file.getPath());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/csv");
		view.setComponent(app().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
		ImportFavsActivity a = Robolectric.buildActivity(ImportFavsActivity.class, view).setup().get();
		assertEquals("2 favorites imported", ((android.widget.TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2,5", prefs().getString("favorites", ""));
		// Confirming saves the favorites and opens the list with only favorites shown.
		assertTrue(nextStarted(a).getBooleanExtra(ListAllActivity.EXTRA_KEY_FAVS_ONLY, false));

		// a file manager hands on a content URI
		Uri content = Uri.parse("content://files.example/document/theirs.xkcdb.csv");
		// The import reads a content URI through the ContentResolver, so the stream is registered
		// for that URI; "3" is one favorite.
		shadowOf(app().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("3".getBytes()));
		view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "text/csv");
		view.setComponent(app().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
		Robolectric.buildActivity(ImportFavsActivity.class, view).setup();
		assertEquals("1 favorites imported", ((android.widget.TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
	}
}
