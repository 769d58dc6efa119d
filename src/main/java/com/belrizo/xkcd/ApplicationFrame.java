/*
 * Application subclass that holds process-wide state: onCreate reads the version info and screen
 * metrics, and the user agent builders later read them and cache their result. Storage paths are
 * resolved from the user's preferences, the external storage state and a lazily computed default
 * directory. The inner UserPreferences class reads SharedPreferences, keeps a snapshot of what it
 * read, and on save writes back only the keys that differ before reloading. Preferences must be
 * loaded, through userPref() or loadPreferences(), before getStorageLocation or savePreferences is
 * called, because both read userPref directly.
 */
package com.belrizo.xkcd;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.belrizo.xkcd.utils.AppCrashHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ApplicationFrame extends Application {

	public static final String PACKAGE_NAME = "com.belrizo.xkcd";

	/**
	 * Set in onCreate; masking leaves one of the Configuration.SCREENLAYOUT_SIZE_* values, or 0
	 * when the size is undefined.
	 */
	public int SCREEN_SIZE;
	public int SCREEN_DENSITY_DPI;
	public float SCREEN_DENSITY_FACTOR;
	/**
	 * These defaults remain if the package lookup in onCreate fails.
	 */
	public int APP_VERSION_CODE = 0;
	public String APP_VERSION_NAME = "?";

	private UserPreferences	userPref;

	/**
	 * Each of these three strings is built on first use and cached; null means it has not been
	 * computed yet.
	 */
	private String USER_AGENT_STRING = null;
	private String USER_AGENT_STRING_EXTERNAL = null;
	private String STORAGE_DIR_DEFAULT = null;
	private Toast	singleToast;

	@SuppressLint("ShowToast")
	@Override
	public void onCreate() {
		super.onCreate();

		// A failed lookup is ignored, so the version fields keep 0 and "?".
		try {
			PackageInfo pckg = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			APP_VERSION_CODE = pckg.versionCode;
			APP_VERSION_NAME = pckg.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		final Resources res = getResources();
		final Configuration conf = res.getConfiguration();
		SCREEN_SIZE = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		final DisplayMetrics dMetrics = res.getDisplayMetrics();
		SCREEN_DENSITY_DPI = dMetrics.densityDpi;
		SCREEN_DENSITY_FACTOR = dMetrics.density;

		// Created before it is installed, so it captures the previous default handler.
		Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler(this));
	}

	/**
	 * Loads lazily on first call; later calls return the same object until loadPreferences
	 * replaces it.
	 */
	public UserPreferences userPref() {
		if (userPref == null) loadPreferences();
		return userPref;
	}

	/**
	 * A single Toast is reused, so a new call replaces the text of the current one instead of
	 * creating another.
	 */
	public void showToast(String text) {
		if (singleToast == null)
			singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		singleToast.setText(text);
		singleToast.show();
	}

	/**
	 * Returns the path to the directory where images should be stored.<br>
	 * It can be the external storage if user set it and it's mounted; else, it will use the Cache Directory
	 * 
	 */
	public String getStorageLocation() {
		// Falls back to the cache directory when the user turned SD storage off or when external
		// storage is not mounted; otherwise it returns the saved or default location.
		String storageLocation = userPref.storageLocation;
		boolean storeToCache = !userPref.storeToSD;
		if (!storeToCache)
			storeToCache = !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (storeToCache)
			storageLocation = getCacheDir().toString();
		return storageLocation;
	}

	/**
	 * Returns the default storage directory
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public String getDefaultStorageLocation() {
		// Computed once; later calls return the cached path even if storage state changes.
		if (STORAGE_DIR_DEFAULT == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				File extDir = getExternalFilesDir(null);
				if (extDir != null) STORAGE_DIR_DEFAULT = extDir.getAbsolutePath();
			}
			// Used before FROYO or when getExternalFilesDir returns null, for example when
			// external storage is unavailable.
			if (STORAGE_DIR_DEFAULT == null) STORAGE_DIR_DEFAULT = Environment.getExternalStorageDirectory().toString() + "/Android/data/"
					+ PACKAGE_NAME + "/files";
		}
		return STORAGE_DIR_DEFAULT;
	}

	public XkcdDatabase DB() {
		return XkcdDatabase.getInstance(this);
	}

	/**
	 * Builds the user agent string (with info about device) for normal internal requests
	 * 
	 */
	public String getUserAgentString() {
		if (USER_AGENT_STRING == null) {
			final StringBuilder uasb = new StringBuilder(64);
			uasb.append("Android").append('/').append(Build.VERSION.RELEASE);
			String manufacturer = Build.MANUFACTURER.replace(' ', '_');
			// Guards charAt(0) below against an empty manufacturer string.
			if (!(manufacturer.length() > 0)) manufacturer = "?";
			// Capitalises only the first character and replaces spaces, so "foo bar" becomes
			// "Foo_bar", followed by the model after a slash.
			uasb.append(' ').append(Character.toUpperCase((manufacturer.charAt(0)))).append(manufacturer, 1, manufacturer.length()).append('/')
					.append(Build.MODEL.replace(' ', '_'));
			String screenSize;
			switch (SCREEN_SIZE) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					screenSize = "small";
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					screenSize = "normal";
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					screenSize = "large";
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					screenSize = "xlarge";
					break;
				default:
					screenSize = "unknown";
					break;
			}
			String screenDens;
			switch (SCREEN_DENSITY_DPI) {
				case DisplayMetrics.DENSITY_LOW:
					screenDens = "ldpi";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					screenDens = "mdpi";
					break;
				case DisplayMetrics.DENSITY_HIGH:
					screenDens = "hdpi";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					screenDens = "xhdpi";
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					screenDens = "xxhdpi";
					break;
				default:
					// Densities without a named bucket are written as the raw value, e.g. 400
					// gives "400dpi".
					screenDens = SCREEN_DENSITY_DPI + "dpi";
					break;
			}
			uasb.append(' ').append(screenSize).append('/').append(screenDens);
			// The result has the form "Android/<release> <Maker>/<model> <size>/<density>
			// <lang>/<country> xkcd/<versionCode>", with language and country lowercased.
			uasb.append(' ').append(Locale.getDefault().getLanguage().toLowerCase()).append('/').append(Locale.getDefault().getCountry().toLowerCase());
			uasb.append(" xkcd/").append(APP_VERSION_CODE);
			USER_AGENT_STRING = uasb.toString();
		}
		return USER_AGENT_STRING;
	}

	/**
	 * Returns a simpler user agent string for requests to external domains.
	 * 
	 */
	public String getUserAgentStringExternal() {
		if (USER_AGENT_STRING_EXTERNAL == null) {
			USER_AGENT_STRING_EXTERNAL = "xkcd_Browser/" + APP_VERSION_NAME + " Android/" + Build.VERSION.RELEASE;
		}
		return USER_AGENT_STRING_EXTERNAL;
	}

	/**
	 * Check if the app is installed on the external storage.
	 * 
	 */
	@SuppressLint({ "InlinedApi", "SdCardPath" })
	public boolean isInstalledOnSdCard() {
		// Starts as true, so a failed package lookup, or a files path that matches none of the
		// prefixes, reports external installation.
		boolean installed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			final PackageManager packageManager = getPackageManager();
			try {
				final PackageInfo pi = packageManager.getPackageInfo(PACKAGE_NAME, 0);
				final ApplicationInfo ai = pi.applicationInfo;
				installed = ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
			}
			catch (PackageManager.NameNotFoundException e) {
			}
		}
		else {
			// Best indicator for installed location is path in filesystem
			try {
				String filesDir = getFilesDir().getAbsolutePath();
				// Before FROYO the install location is inferred from the prefix of the private
				// files path.
				if (filesDir.startsWith("/data/")) {
					installed = false;
				}
				else if (filesDir.startsWith("/mnt/")) {
					installed = true;
				}
				else if (filesDir.startsWith("/sdcard/")) {
					installed = true;
				}
			}
			catch (Throwable e) {
			}
		}
		return installed;
	}

	/**
	 * Public fields are the working values that callers change; the underscore fields hold what
	 * was last read, and save() compares the two sets to decide what to write.
	 */
	public class UserPreferences {
		// --- General ---
		public boolean		storeToSD;
		public boolean		updaterComics;
		public boolean		updaterWhatif;
		public String		storageLocation;
		// --- Reader ---
		public String		theme, alignment, initialZoom;
		public boolean		hideZoomButtons, swipeNavigation;
		// --- List ---
		public boolean		offlineMode, rememberPosition;
		private String		favoriteListStr;
		public int	lastPosition, lastPositionWhatif;
		private int[]		favoriteList;

		// --- Loaded / in File
		private boolean		_storeToSD;
		private boolean		_hideZoomButtons;
		private boolean		_swipeNavigation;
		private boolean		_rememberPosition;
		private boolean		_offlineMode;
		private String		_theme, _alignment, _initialZoom, _storageLocation;
		private String		_favoriteListStr;
		private int	_lastPosition, _lastPositionWhatif;
		private boolean		_updaterComics, _updaterWhatif;

		@SuppressWarnings("deprecation")
		private void load() {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			storeToSD = sp.getBoolean("storeToSD", true);
			// The default theme depends on the API level: HONEYCOMB and later get "Holo".
			theme = sp.getString("theme", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "Holo" : "Violet");
			alignment = sp.getString("alignment", "center");
			hideZoomButtons = sp.getBoolean("hideZoomButtons", true);
			initialZoom = sp.getString("initialZoom", "adjsemi");
			rememberPosition = sp.getBoolean("rememberPosition", false);
			lastPosition = sp.getInt("lastPosition", 0);
			lastPositionWhatif = sp.getInt("lastPositionWhatif", 0);
			offlineMode = sp.getBoolean("offlineMode", false);
			favoriteListStr = sp.getString("favorites", "");
			favoriteList = strToArray(favoriteListStr);
			swipeNavigation = sp.getBoolean("swipeNavigation", true);
			updaterComics = sp.getBoolean("updaterComics", false);
			updaterWhatif = sp.getBoolean("updaterWhatif", false);
			storageLocation = sp.getString("storageLocation", "");
			// A blank saved location means the default directory, which also fills
			// STORAGE_DIR_DEFAULT as a side effect.
			if (storageLocation.trim().length() == 0)
				storageLocation = getDefaultStorageLocation();

			// Copies are taken after all reads, so the snapshot matches the working values exactly
			// after a load.
			_storeToSD = storeToSD;
			_theme = theme;
			_alignment = alignment;
			_hideZoomButtons = hideZoomButtons;
			_initialZoom = initialZoom;
			_favoriteListStr = favoriteListStr;
			_rememberPosition = rememberPosition;
			_lastPosition = lastPosition;
			_lastPositionWhatif = lastPositionWhatif;
			_offlineMode = offlineMode;
			_storageLocation = storageLocation;
			_swipeNavigation = swipeNavigation;
			_updaterComics = updaterComics;
			_updaterWhatif = updaterWhatif;
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private void save() {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor PrefsE = sp.edit();

			// Only keys whose values changed since the last load are put into the editor.
			if (_storeToSD != storeToSD) PrefsE.putBoolean("storeToSD", storeToSD);
			if (!_theme.equals(theme)) PrefsE.putString("theme", theme);
			if (!_alignment.equals(alignment)) PrefsE.putString("alignment", alignment);
			if (_hideZoomButtons != hideZoomButtons) PrefsE.putBoolean("hideZoomButtons", hideZoomButtons);
			if (_initialZoom != initialZoom) PrefsE.putString("initialZoom", initialZoom);
			if (!_favoriteListStr.equals(favoriteListStr)) PrefsE.putString("favorites", favoriteListStr);
			if (_rememberPosition != rememberPosition) PrefsE.putBoolean("rememberPosition", rememberPosition);
			if (_lastPosition != lastPosition) PrefsE.putInt("lastPosition", lastPosition);
			if (_lastPositionWhatif != lastPositionWhatif) PrefsE.putInt("lastPositionWhatif", lastPositionWhatif);
			if (_offlineMode != offlineMode) PrefsE.putBoolean("offlineMode", offlineMode);
			if (_swipeNavigation != swipeNavigation) PrefsE.putBoolean("swipeNavigation", swipeNavigation);
			if (_updaterComics != updaterComics) PrefsE.putBoolean("updaterComics", updaterComics);
			if (_updaterWhatif != updaterWhatif) PrefsE.putBoolean("updaterWhatif", updaterWhatif);
			if (!_storageLocation.equals(storageLocation))
				PrefsE.putString("storageLocation", storageLocation.equals(STORAGE_DIR_DEFAULT) ? "" : storageLocation);

			// apply() writes asynchronously on GINGERBREAD and later; commit() writes
			// synchronously on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				PrefsE.apply();
			else
				PrefsE.commit();
			// The saved values become the loaded ones, so a later change back is written too.
			load();
		}

		/**
		 * Linear scan of the in-memory list; it reflects changes that have not been saved yet.
		 */
		public boolean isFavorite(int comicID) {
			boolean found = false;
			for (int id : favoriteList)
				if (id == comicID) {
					found = true;
					break;
				}
			return found;
		}

		/**
		 * Change the favorite status of a comic
		 * 
		 * @return the new status; true = added; false = removed
		 */
		public boolean changeFavorite(int comicID) {
			int[] favoriteListNew;
			final int s = favoriteList.length;
			boolean isFavNew = false;
			if (isFavorite(comicID)) {
				favoriteListNew = new int[s -1];
				int newIndex = 0;
				for (int id : favoriteList)
					if (id != comicID)
						favoriteListNew[newIndex++] = id;
			} else {
				favoriteListNew = new int[s + 1];
				System.arraycopy(favoriteList, 0, favoriteListNew, 0, s);
				favoriteListNew[s] = comicID;
				isFavNew = true;
			}
			favoriteList = favoriteListNew;
			favoriteListStr = arrayToStr(favoriteList);
			return isFavNew;
		}

		/**
		 * Does nothing when the comic already has the requested status; otherwise it removes or
		 * appends the id like changeFavorite.
		 */
		public void setFavorite(int comicID, boolean isFav) {
			if (isFav != isFavorite(comicID)) {
				int[] favoriteListNew;
				final int s = favoriteList.length;
				if (!isFav) {
					favoriteListNew = new int[s -1];
					int newIndex = 0;
					for (int id : favoriteList)
						if (id != comicID)
							favoriteListNew[newIndex++] = id;
				} else {
					favoriteListNew = new int[s + 1];
					System.arraycopy(favoriteList, 0, favoriteListNew, 0, s);
					favoriteListNew[s] = comicID;
				}
				favoriteList = favoriteListNew;
				favoriteListStr = arrayToStr(favoriteList);
			}
		}

		public String getFavoriteList() {
			return favoriteListStr;
		}

		/**
		 * Parses a comma list and drops entries that are not positive integers: "3,abc,-2,7" gives
		 * [3,7], and "" gives an empty array because the single empty token fails to parse.
		 */
		public int[] strToArray(String favList) {
			final String[] ids = favList.split(",");
			final ArrayList<Integer> idl = new ArrayList<Integer>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				try {
					Integer v = Integer.valueOf(ids[i]);
					if (v > 0) idl.add(v);
				}
				catch (Exception e) {
				}
			}
			final int[] res = new int[idl.size()];
			for (int i = 0; i < res.length; i++)
				res[i] = idl.get(i);
			return res;
		}
		
		/**
		 * Inverse of strToArray: [3,7] gives "3,7" and an empty array gives "".
		 */
		public String arrayToStr(int[] favList) {
			if (favList.length != 0) {
				final StringBuilder sb = new StringBuilder(String.valueOf(favList[0]));
				for (int i = 1; i < favList.length; i++) {
					sb.append(',').append(favList[i]);
				}
				return sb.toString();
			} else {
				return "";
			}
		}
	}

	/**
	 * Replaces the current object, so any unsaved changes in the previous instance are discarded.
	 */
	public void loadPreferences() {
		userPref = new UserPreferences();
		userPref.load();
	}

	/**
	 * Requires preferences to have been loaded, since it calls save() on the existing userPref.
	 */
	public void savePreferences() {
		userPref.save();
	}

	/**
	 * Checks, if a data connection is available
	 * 
	 * @return true if device is connected to Internet
	 */
	public boolean hasInternet() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network, meaning no connection, yields false.
		return activeNetwork != null && activeNetwork.isConnected();
	}

}
