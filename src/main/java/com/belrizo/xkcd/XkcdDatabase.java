/*
 * Keeps comics, What if? articles and the highest id seen of each in one SQLite database, behind a
 * single helper that getInstance creates lazily. Comic and article rows are upserted by id and
 * read back through queryComics and queryWhatifs, which order every result by id. The maxids table
 * holds at most one row per key; getMaxID combines that row with the highest id stored, and
 * setMaxID only ever raises it. truncate empties all three tables but keeps them.
 */
package com.belrizo.xkcd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.whatif.WhatifData;


/**
 * The app's store of comics and What if? articles, with the highest ids known. One instance per
 * process; SQLiteDatabase serialises the calls of worker threads and the UI thread.
 */
public class XkcdDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "xkcd.db";
	private static final int DB_VERSION = 1;
	/**
	 * The order of these columns is the order queryComics reads by index (0 id through 5 bg), so
	 * changing one means changing the other.
	 */
	private static final String COMIC_COLUMNS = "id, name, hint, date, link, bg";
	/**
	 * Keys of the two rows that maxids may hold.
	 */
	private static final String KEY_MAX_COMIC = "maxComicID";
	private static final String KEY_MAX_WHATIF = "maxWhatifID";

	/**
	 * Lives for the whole process; after the first call, getInstance ignores the app it is given.
	 */
	private static XkcdDatabase instance;
	private final ApplicationFrame app;

	private XkcdDatabase(ApplicationFrame app) {
		super(app, DB_NAME, null, DB_VERSION);
		this.app = app;
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot create two helpers.
	 */
	public static synchronized XkcdDatabase getInstance(ApplicationFrame app) {
		if (instance == null)
			instance = new XkcdDatabase(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An INTEGER PRIMARY KEY id makes each id unique, which the CONFLICT_REPLACE inserts rely
		// on to overwrite a record.
		db.execSQL("CREATE TABLE comics (id INTEGER PRIMARY KEY, name TEXT, hint TEXT, date TEXT, link TEXT, bg INTEGER)");
		db.execSQL("CREATE TABLE whatifs (id INTEGER PRIMARY KEY, name TEXT)");
		// key is the primary key, so each of the two keys has at most one row.
		db.execSQL("CREATE TABLE maxids (key TEXT PRIMARY KEY, id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// --- comics ---

	public void storeComicData(ComicData cd) {
		ContentValues values = new ContentValues();
		values.put("id", cd.id);
		values.put("name", cd.name);
		values.put("hint", cd.hint);
		values.put("date", cd.releaseDate);
		values.put("link", cd.hyperlink);
		values.put("bg", cd.background);
		// If the id is already stored, the old row is replaced whole, so a later store of a
		// partial record overwrites a complete one.
		getWritableDatabase().insertWithOnConflict("comics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ComicData getComicData(int id) {
		ComicData[] found = queryComics("WHERE id = ?", String.valueOf(id));
		// null when the id is not stored.
		return found.length > 0 ? found[0] : null;
	}

	public void deleteComicData(int id) {
		getWritableDatabase().delete("comics", "id = ?", new String[] { String.valueOf(id) });
	}

	public ComicData[] getAllComics() {
		return queryComics("");
	}

	/**
	 * Only the records that ComicData.isComplete accepts.
	 */
	public ComicData[] getAllFullComics() {
		// A NULL name fails name <> '' as well, because a comparison with NULL is never true;
		// BG_UNKNOWN is bound as an argument.
		return queryComics("WHERE id > 0 AND name <> '' AND hint IS NOT NULL AND date IS NOT NULL"
				+ " AND link IS NOT NULL AND bg <> ?", String.valueOf(ComicData.BG_UNKNOWN));
	}

	/**
	 * @return the stored ids in ascending order
	 */
	public int[] getAllRegisteredComics() {
		Cursor c = getReadableDatabase().rawQuery("SELECT id FROM comics ORDER BY id", null);
		try {
			int[] ids = new int[c.getCount()];
			// The cursor starts before the first row, so the first moveToNext lands on row 0.
			for (int i = 0; c.moveToNext(); i++)
				ids[i] = c.getInt(0);
			return ids;
		} finally {
			c.close();
		}
	}

	/**
	 * A number finds that comic; otherwise comics whose name or hint hold every word, case
	 * ignored.
	 */
	public ComicData[] searchComics(String query) {
		query = query.trim();
		// After trim, "  42 " becomes "42" and looks up comic 42 alone; "-3" or "4a" are not all
		// digits, so they go to the word search.
		if (query.matches("\\d+")) {
			ComicData cd = getComicData(Integer.parseInt(query));
			return cd != null ? new ComicData[] { cd } : new ComicData[0];
		}
		// An empty or all-blank query returns nothing rather than every comic.
		if (query.length() == 0)
			return new ComicData[0];
		String[] words = query.split("\\s+");
		// "WHERE 1" lets every word append the same AND clause.
		StringBuilder where = new StringBuilder("WHERE 1");
		String[] args = new String[words.length * 2];
		for (int i = 0; i < words.length; i++) {
			where.append(" AND (name LIKE ? OR hint LIKE ?)");
			// Each word fills both placeholders of its clause: "the GROUND" gives %the%, %the%,
			// %GROUND%, %GROUND%. SQLite's LIKE ignores ASCII case, which gives the
			// case-insensitive match.
			args[2 * i] = args[2 * i + 1] = "%" + words[i] + "%";
		}
		return queryComics(where.toString(), args);
	}

	private ComicData[] queryComics(String where, String... args) {
		// where is pasted into the SQL, so callers pass only fixed clauses and put values in args.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + COMIC_COLUMNS + " FROM comics " + where + " ORDER BY id", args);
		try {
			ComicData[] comics = new ComicData[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				comics[i] = new ComicData(app, c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getInt(5));
			return comics;
		} finally {
			c.close();
		}
	}

	// --- what if? ---

	public void storeWhatifData(WhatifData wd) {
		ContentValues values = new ContentValues();
		values.put("id", wd.id);
		values.put("name", wd.name);
		getWritableDatabase().insertWithOnConflict("whatifs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public WhatifData getWhatifData(int id) {
		WhatifData[] found = queryWhatifs("WHERE id = ?", String.valueOf(id));
		return found.length > 0 ? found[0] : null;
	}

	public void deleteWhatifData(int id) {
		getWritableDatabase().delete("whatifs", "id = ?", new String[] { String.valueOf(id) });
	}

	public WhatifData[] getAllWhatifs() {
		return queryWhatifs("");
	}

	/**
	 * @return the stored articles in ascending order of id
	 */
	public WhatifData[] getAllRegisteredWhatifs() {
		return queryWhatifs("");
	}

	private WhatifData[] queryWhatifs(String where, String... args) {
		Cursor c = getReadableDatabase().rawQuery("SELECT id, name FROM whatifs " + where + " ORDER BY id", args);
		try {
			WhatifData[] whatifs = new WhatifData[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				whatifs[i] = new WhatifData(c.getInt(0), c.getString(1));
			return whatifs;
		} finally {
			c.close();
		}
	}

	// --- newest ids ---

	public int getMaxComicID() {
		return getMaxID(KEY_MAX_COMIC, "comics");
	}

	public void setMaxComicID(int id) {
		setMaxID(KEY_MAX_COMIC, "comics", id);
	}

	public int getMaxWhatifID() {
		return getMaxID(KEY_MAX_WHATIF, "whatifs");
	}

	public void setMaxWhatifID(int id) {
		setMaxID(KEY_MAX_WHATIF, "whatifs", id);
	}

	/**
	 * The highest id known: the one set, but never below the highest id stored; 0 on an empty
	 * store.
	 */
	private int getMaxID(String key, String table) {
		// A scalar MAX over two values; each IFNULL turns a missing maxids row or an empty table
		// into 0. For example, 7 set and comics up to 5 gives 7; nothing set and comics up to 12
		// gives 12.
		Cursor c = getReadableDatabase().rawQuery("SELECT MAX(IFNULL((SELECT id FROM maxids WHERE key = ?), 0),"
				+ " IFNULL((SELECT MAX(id) FROM " + table + "), 0))", new String[] { key });
		try {
			// A scalar SELECT yields one row; 0 is only a fallback.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Synchronized so that the compare and the write of one call can't interleave with another
	 * setMaxID. With a current max of 5, setting 4 does nothing and setting 6 writes 6.
	 */
	private synchronized void setMaxID(String key, String table, int id) {
		if (id > getMaxID(key, table)) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("id", id);
			getWritableDatabase().insertWithOnConflict("maxids", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Empties the whole store.
	 */
	public void truncate() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("comics", null, null);
		db.delete("whatifs", null, null);
		db.delete("maxids", null, null);
	}
}
