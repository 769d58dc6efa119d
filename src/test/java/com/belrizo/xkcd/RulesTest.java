/*
 * Checks rules that hold below the screens. Maximum ids never drop below stored records, and
 * truncating resets them. Comic search matches every word or an exact id. Only complete records
 * count as full. The online list keeps full records. Favourite strings drop bad entries.
 * FileHelper copies, merges and deletes by depth. Most tests call the database or helpers
 * directly; one builds ListAllActivity and waits for its list to be stored.
 */
package com.belrizo.xkcd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.comic.ListAllActivity;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.whatif.WhatifData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppHarness.Runner.class)
public class RulesTest extends AppHarness {

	/**
	 * Joins the ids in array order with single spaces, for example "5 9", and gives "" for an
	 * empty array.
	 */
	private static String ids(ComicData[] comics) {
		StringBuilder sb = new StringBuilder();
		for (ComicData c : comics)
			sb.append(c.id).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void newestIdsNeverFallBelowTheStoredOnes() {
		XkcdDatabase db = app().DB();
		assertEquals(0, db.getMaxComicID());
		// Storing comic 12 after the maximum was set to 10 raises it to 12. Setting 5 afterwards
		// leaves 12, because the result never falls below the highest stored id.
		db.setMaxComicID(10);
		db.storeComicData(new ComicData(app(), 12, "Twelve"));
		assertEquals(12, db.getMaxComicID());
		db.setMaxComicID(5);
		assertEquals(12, db.getMaxComicID());
		db.storeWhatifData(new WhatifData(7, "Seven"));
		assertEquals(7, db.getMaxWhatifID());
		// Truncating clears both maxima and the stored articles.
		db.truncate();
		assertEquals(0, db.getMaxComicID());
		assertEquals(0, db.getMaxWhatifID());
		assertNull(db.getWhatifData(7));
	}

	@Test
	public void searchFullRecordsAndOrder() {
		XkcdDatabase db = app().DB();
		db.storeComicData(new ComicData(app(), 9, "Red Spiders", "They are everywhere", "2006-1-1", "", 1));
		db.storeComicData(new ComicData(app(), 3, "Blue Sky"));
		// Comic 5 counts as full even though its last argument is 0, so being full does not depend
		// on that value.
		db.storeComicData(new ComicData(app(), 5, "Green Grass", "spiders hide in it", "2006-1-2", "", 0));
		assertArrayEquals(new int[] { 3, 5, 9 }, db.getAllRegisteredComics());
		assertEquals("5 9", ids(db.getAllFullComics()));
		// Matching ignores case, and every word must appear in the name or hint: "spiders
		// everywhere" finds only 9.
		assertEquals("5 9", ids(db.searchComics("SPIDERS")));
		assertEquals("9", ids(db.searchComics("spiders everywhere")));
		// A query that is a number, after trimming, matches the comic with that id; 4 is not
		// stored, so it finds nothing.
		assertEquals("3", ids(db.searchComics(" 3 ")));
		assertEquals("", ids(db.searchComics("4")));
		db.storeComicData(new ComicData(app(), 3, "Blue Sky", "now complete", "2006-1-3", "", 1));
		assertEquals("3 5 9", ids(db.getAllFullComics()));
	}

	@Test
	public void onlineListKeepsFullRecordsAndStoresTheRest() {
		openComic(2);
		Robolectric.buildActivity(ListAllActivity.class, new Intent(app(), ListAllActivity.class)).setup();
		// Waits until all five listed comics are stored and the loading dialog has gone.
		waitFor("list stored", () -> app().DB().getAllComics().length == 5 && latestDialog() == null);
		// Comic 2 was fully opened earlier; storing the list must not replace it with a bare
		// entry.
		assertTrue(app().DB().getComicData(2).isComplete());
		assertEquals("Sleep Schedule", app().DB().getComicData(4).name);
		assertEquals(5, app().DB().getMaxComicID());
	}

	@Test
	public void favoriteListsDropInvalidEntries() {
		// Non-numeric, negative and empty entries are dropped: "12,abc,-3,,45" gives [12, 45].
		assertArrayEquals(new int[] { 12, 45 }, app().userPref().strToArray("12,abc,-3,,45"));
		assertEquals("12,45", app().userPref().arrayToStr(new int[] { 12, 45 }));
	}

	@Test
	public void fileOperations() throws Exception {
		File root = Files.createTempDirectory("files").toFile();
		String a = root + "/a";
		// Missing parent folders x/y/z are created by the write.
		FileHelper.writeFile("deep", a + "/x/y/z/file.txt");
		FileHelper.writeFile("top", a + "/top.txt");
		assertEquals("deep", FileHelper.readFile(a + "/x/y/z/file.txt"));

		// Copies the whole tree; a missing source makes copy return false.
		assertTrue(FileHelper.copy(a, root + "/b"));
		assertEquals("deep", FileHelper.readFile(root + "/b/x/y/z/file.txt"));
		assertFalse(FileHelper.copy(root + "/missing.png", root + "/c.png"));

		FileHelper.writeFile("other", root + "/c/keep.txt");
		// Renaming onto an existing folder merges: files from both a and c remain in c.
		FileHelper.rename(a, root + "/c");
		assertFalse(FileHelper.exists(a));
		assertEquals("top", FileHelper.readFile(root + "/c/top.txt"));
		assertEquals("other", FileHelper.readFile(root + "/c/keep.txt"));

		FileHelper.delete(new File(root + "/b"), 2);
		assertTrue(FileHelper.exists(root + "/b/x/y/z/file.txt"));
		assertFalse(FileHelper.exists(root + "/b/top.txt"));
		FileHelper.delete(new File(root + "/b"), 4);
		assertTrue(FileHelper.exists(root + "/b"));
		assertEquals(0, new File(root + "/b").list().length);
		// The String overload also removes the root folder itself and returns true.
		assertTrue(FileHelper.delete(root.getPath()));
		assertFalse(root.exists());
	}
}
