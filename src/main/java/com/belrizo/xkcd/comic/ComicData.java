/*
 * Holds one comic's metadata in public mutable fields, created empty from an id or fully from
 * parsed values. Equality and hash code depend on the id alone, while favorite status is not
 * stored but asked of the application's user preferences on every call. The nested comparator
 * orders comics by id or by name for sorting lists.
 */
package com.belrizo.xkcd.comic;

import com.belrizo.xkcd.ApplicationFrame;

import java.util.Comparator;

public class ComicData {
	
	public static final int BG_WHITE = 1;
	public static final int BG_BLACK = 0;
	public static final int BG_UNKNOWN = -1;

	//lowest id is 1!
	public int id;
	public String name;
	public String file; // the file name including the path
	public String hint;
	public String releaseDate;
	public String hyperlink;
	public int background;
	private ApplicationFrame app;

	/**
	 * Leaves name, hint, date and link null and background BG_UNKNOWN, so the object reports
	 * itself incomplete until it is filled.
	 */
	public ComicData(ApplicationFrame app, int id) {
		this(app, id, null, null, null, null, BG_UNKNOWN);
	}

	public ComicData(ApplicationFrame app, int id, String name) {
		this(app, id, name, null, null, null, BG_UNKNOWN);
	}

	public ComicData(ApplicationFrame app, int id, String name, String hint, String releaseDate,
			String hyperlink, int background) {
		this.app = app;
		this.id = id;
		this.name = name;
		this.hint = hint;
		this.releaseDate = releaseDate;
		this.hyperlink = hyperlink;
		this.background = background;
	}

	/**
	 * Only the name is checked for emptiness; an empty hint, date or link still counts as present.
	 * For example, new ComicData(app, 5) is incomplete because its name is null and its background
	 * is BG_UNKNOWN.
	 */
	public boolean isComplete() {
		return id > 0 && name != null && name.length() != 0 && hint != null && releaseDate != null
				&& hyperlink != null && background != BG_UNKNOWN;
	}

	public boolean isFavorite() {
		return app.userPref().isFavorite(id);
	}

	@Override
	public String toString() {
		return "id:" + id + ";name:" + name + ";hint:" + hint + ";releaseDate:" + releaseDate
				+ ";hyperlink:" + hyperlink + ";background:" + background + ";";
	}

	@Override
	public boolean equals(Object o) {
		// Two objects with the same id are equal even if every other field differs, which matches
		// hashCode returning the id.
		return o instanceof ComicData && ((ComicData) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Sorts null elements, and null names under SORT_BY_NAME, after non-null ones. Any sort_by
	 * other than the two constants makes every non-null pair compare as 0.
	 */
	public static class ComicDataComparator implements Comparator<ComicData> {

		public static final int SORT_BY_ID = 1;
		public static final int SORT_BY_NAME = 2;
		private int sort_by = SORT_BY_ID;

		public ComicDataComparator(int sort_by) {
			this.sort_by = sort_by;
		}

		@Override
		public int compare(ComicData first, ComicData second) {
			int result = 0;
			if (first != null && second != null) {
				if (sort_by == SORT_BY_ID) {
					if (first.id < second.id)
						result = -1;
					else if (first.id > second.id)
						result = 1;
				} else if (sort_by == SORT_BY_NAME) {
					// Names are compared ignoring case, so "abc" and "ABC" give 0. If only
					// first.name is null the result is 1, e.g. (null, "Abc") gives 1 and ("Abc",
					// null) gives -1.
					if (first.name != null && second.name != null)
						result = first.name.compareToIgnoreCase(second.name);
					else if (first.name == null) {
						if (second.name != null)
							result = 1;
					} else
						result = -1;
				}
			}
			// one or two elements null (if both are null, result is 0)
			else if (first == null) {
				if (second != null)
					result = 1;
			} else
				result = -1;
			return result;
		}
	}
}
