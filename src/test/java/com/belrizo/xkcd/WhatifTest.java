/*
 * Tests the what-if reader and list. The openArticle helper starts the reader, with or without an
 * article id, and waits until a heading is shown. The tests check what gets saved for an article:
 * injected styles and scripts, local images and a shared MathJax copy. They also check that
 * footnote and hover links open dialogs, and cover navigation, reload, the menu actions and
 * offline mode. A final test sorts the article list and opens an entry.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.comic.ComicView;
import com.belrizo.xkcd.dialogs.ReferenceDialog;
import com.belrizo.xkcd.dialogs.SimpleHintDialog;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.whatif.ListAllActivity;
import com.belrizo.xkcd.whatif.WhatifActivity;
import com.belrizo.xkcd.whatif.WhatifData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppHarness.Runner.class)
public class WhatifTest extends AppHarness {

	private static WhatifActivity openArticle(int id) {
		Intent intent = new Intent(app(), WhatifActivity.class);
		// An id of 0 leaves the extra out, which opens the newest article.
		if (id > 0)
			intent.putExtra(WhatifActivity.EXTRA_KEY_REQEST_WHATIF_ID, id);
		WhatifActivity a = Robolectric.buildActivity(WhatifActivity.class, intent).setup().get();
		TextView heading = a.findViewById(R.id.heading);
		// Waits until the heading holds more than one character, meaning the article has been
		// loaded.
		waitFor("article " + id, () -> heading.getText().length() > 1);
		return a;
	}

	@Test
	public void newestArticleIsSavedWithItsInjectedPartsAndShown() throws Exception {
		// With no id, article 3, "Falling Teapots", is opened as the newest.
		WhatifActivity a = openArticle(0);
		assertEquals("Falling Teapots", ((TextView) a.findViewById(R.id.heading)).getText().toString());
		String dir = app().getStorageLocation() + "/whatif_0/3/";
		String html = FileHelper.readFile(dir + "article.html");
		assertTrue(html.contains("<style type=\"text/css\">"));
		assertTrue(html.contains("MathJax.Hub.Config"));
		// The script path goes two levels up from whatif_0/3/ to the single mathjax folder at the
		// storage root.
		assertTrue(html.contains("src=\"../../mathjax/MathJax.js\""));
		assertTrue(html.contains("id=\"js_ref\""));
		// Image sources are rewritten to the local file name in the article folder.
		assertTrue(html.contains("src=\"teapot.png\""));
		// The site's header and site.js are stripped from the saved copy.
		assertFalse(html.contains("<header") || html.contains("site.js"));
		assertTrue(new File(dir + "graph.png").length() > 0);
		assertTrue(FileHelper.exists(app().getStorageLocation() + "/mathjax/MathJax.js"));
		ComicView view = a.findViewById(R.id.comicview);
		// The view loads the saved file, not the web page.
		assertEquals("file://" + dir + "article.html", shadowOf(view).getLastLoadedUrl());
		assertEquals("Article #3 downloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void footnotesAndImageTitlesOpenTheirDialogs() {
		WhatifActivity a = openArticle(2);
		ComicView view = a.findViewById(R.id.comicview);
		// The footnote travels URL-encoded after "whatifref:"; true means the view does not load
		// that URL. The dialog then shows "Footnote one" with the <i> markup gone.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "whatifref:Footnote%20%3Ci%3Eone%3C%2Fi%3E"));
		Dialog ref = latestDialog();
		assertTrue(ref instanceof ReferenceDialog);
		assertEquals("Footnote one", ((TextView) ref.findViewById(R.id.hintdialogtext)).getText().toString());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "whatifhvr:Heavier%20than%20it%20looks");
		Dialog title = latestDialog();
		assertTrue(title instanceof SimpleHintDialog);
		// The hover title is shown with three leading spaces.
		assertEquals("   Heavier than it looks", ((TextView) title.findViewById(R.id.hintdialogtext)).getText().toString());
	}

	@Test
	public void navigationReloadAndSwitchToComics() {
		// Article 3 is opened first, and next from 2 then requests 3 while prev requests 1.
		openArticle(0);
		WhatifActivity a = openArticle(2);
		a.findViewById(R.id.btn_navi_next).performClick();
		assertEquals(3, nextStarted(a).getIntExtra(WhatifActivity.EXTRA_KEY_REQEST_WHATIF_ID, 0));
		a.findViewById(R.id.btn_navi_prev).performClick();
		assertEquals(1, nextStarted(a).getIntExtra(WhatifActivity.EXTRA_KEY_REQEST_WHATIF_ID, 0));

		File article = new File(app().getStorageLocation() + "/whatif_0/2/article.html");
		// A comic record with the same id, 2, is stored to check that reloading an article leaves
		// comic data alone.
		app().DB().storeComicData(new ComicData(app(), 2, "Orbit"));
		shadowOf(a).clickMenuItem(R.id.menu_reload);
		// Reload deletes the saved page at once; the new download is then waited for.
		assertFalse(article.exists());
		waitFor("reloaded", () -> article.exists() && app().DB().getWhatifData(2) != null);
		assertEquals("Orbit", app().DB().getComicData(2).name);

		shadowOf(a).clickMenuItem(R.id.menu_to_comics);
		assertEquals(ComicActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_share);
		Intent share = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
		// Share text is the title, a space and the article's web address.
		assertEquals("Cloud Weight https://what-if.xkcd.com/2/", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(a).clickMenuItem(R.id.menu_whatif_onweb);
		// The web action opens index.html under the article's folder on the site.
		assertEquals("https://what-if.xkcd.com/2/index.html", nextStarted(a).getDataString());

		shadowOf(a).clickMenuItem(R.id.menu_offlinemode);
		assertTrue(prefs().getBoolean("offlineMode", false));
		Robolectric.buildActivity(WhatifActivity.class, new Intent(app(), WhatifActivity.class)
				.putExtra(WhatifActivity.EXTRA_KEY_REQEST_WHATIF_ID, 1)).setup();
		waitFor("offline dialog", () -> latestDialog() instanceof AlertDialog);
		// Article 1 was never saved in this test, so with offline mode on, opening it offers "Skip
		// Article" instead of loading it.
		assertEquals("Skip Article", latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void articleListSortsAndOpens() {
		openArticle(3);
		openArticle(1);
		ListAllActivity a = Robolectric.buildActivity(ListAllActivity.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		waitFor("list", () -> list.getAdapter() != null && latestDialog() == null);
		// By default articles are listed by ascending id; the alphabetical sort puts "Falling
		// Teapots" before "Jar of Sand".
		assertEquals("1 Jar of Sand,3 Falling Teapots,", names(list.getAdapter()));
		shadowOf(a).clickMenuItem(R.id.menu_sort_alpha);
		waitFor("sorted", () -> names(list.getAdapter()).equals("3 Falling Teapots,1 Jar of Sand,"));
		shadowOf(list).performItemClick(1);
		// After the sort, row 1 is article 1, so the started intent carries whatifID 1.
		assertEquals(1, nextStarted(a).getIntExtra("whatifID", 0));
	}

	/**
	 * Builds "id name," for every row, trailing comma included, for example "1 Jar of Sand,".
	 */
	private static String names(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(((WhatifData) adapter.getItem(i)).id).append(' ').append(((WhatifData) adapter.getItem(i)).name).append(',');
		return sb.toString();
	}
}
