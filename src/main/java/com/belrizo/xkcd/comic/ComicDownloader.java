/*
 * Fetches one comic's metadata and image and saves them for offline use. downloadData should run
 * before downloadImage, because it resolves the real id, fills comicData, writes it and the newest
 * id to the database, and may set the direct image link. For id 0 and a country that isAmerican
 * accepts, it first asks xkcd for the newest number and returns early if the database already
 * holds a complete record; imageUrl then stays null, so the image comes from the mirror. Static
 * helpers locate saved images in per-hundred directories and report whether a comic is fully
 * downloaded.
 */
package com.belrizo.xkcd.comic;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.utils.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicDownloader {

	public static final String XKCD_BASE_URL = "https://xkcd.com/";
	private static final String IMAGE_BASE_URL = "https://comicmirror.example/getImage.php?id=";
	private static final String DATA_BASE_URL_JSON = "https://comicmirror.example/getComicJson.php?id=";
	private static final String DATA_BASE_URL_LATEST_US = "https://xkcd.com/info.0.json";
	
   /**
    * Computed on first use from the default locale and reused for the rest of the process; null
    * means not yet computed.
    */
   private static Boolean isAmerican;
	
	private ApplicationFrame app;
	private int id = -1;
	private ComicData comicData;
	private String imageUrl;

	public ComicDownloader(ApplicationFrame app, int id) {
		this.app = app;
		this.id = id;
		this.comicData = new ComicData(app, id);
	}

	public ComicDownloader(ApplicationFrame app, ComicData comicData) {
		this.app = app;
		this.id = comicData.id;
		this.comicData = comicData;
	}

	public void downloadData() throws IOException {
		// try to get newest comic data from XKCD
		if(id == 0 && isAmerican()) {
			// The "num" field of the latest-comic JSON is the newest id. That record is reused
			// only if the database already has it complete. JSON or network failures are printed
			// and then fall through to the mirror request below.
			try {
				String url = DATA_BASE_URL_LATEST_US;
				String rawComicData = DownloadHelper.downloadTextContent(url, app.getUserAgentStringExternal());
				int maxID = new JSONObject(rawComicData).getInt("num");
				ComicData cd = app.DB().getComicData(maxID);
				if(cd != null && cd.isComplete()) {
					comicData = cd;
					id = comicData.id;
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// download comic data (and image link) from the mirror
		String url = DATA_BASE_URL_JSON + id;
		// The mirror's "id" replaces the requested one, so a request for 0 ends with the actual
		// comic number. A missing key or bad JSON becomes an IOException below, after which
		// nothing is stored.
		String rawComicData = DownloadHelper.downloadTextContent(url, app.getUserAgentString());
		JSONObject comicJson;
		try {
			comicJson = new JSONObject(rawComicData);
			id = comicJson.getInt("id");
			comicData = new ComicData(app, id, comicJson.getString("name"),
					comicJson.getString("hint"), comicJson.getString("date"),
					comicJson.getString("link"), comicJson.getInt("bg"));
			app.DB().storeComicData(comicData);
			imageUrl = comicJson.getString("img");
			int maxComicID = comicJson.getInt("maxid");
			// The newest id from the same response is saved, so every successful mirror call also
			// refreshes the known maximum.
			app.DB().setMaxComicID(maxComicID);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public void downloadImage(final ProgressCallback progressCallback) throws IOException {
		// fall back to the mirror image unless a direct link is known and usable
		if(imageUrl == null || !isAmerican())
			imageUrl = IMAGE_BASE_URL + id;
		// The path carries no extension; the helper's returned path, which is assigned to
		// comicData.file, is the one that names the saved image.
		String destFile = getComicDirectory() + id; // fileExtension will be added later
		// The wrapper lets callers pass a null progressCallback; progress updates are then
		// dropped.
		DownloadHelper.ProgressCallback updateListener = new DownloadHelper.ProgressCallback() {
			@Override
			public void onProgressUpdate(int percent) {
				if (progressCallback != null)
					progressCallback.onProgressUpdate(percent);
			}
		};
		comicData.file = DownloadHelper.downloadFileDynamic(imageUrl, destFile, true, true, 
				app.getUserAgentString(), updateListener);
	}

	/** 
	 * The ComicData object, containing metadata to the comic. Its metadata might not be filled yet!
	 */
	public ComicData getComicData() {
		return comicData;
	}

	private String getComicDirectory() throws IOException {
		return app.getStorageLocation() + "/" + getComicDirectory(id);
	}

	/**
	 * Integer division groups a hundred ids per folder, e.g. id 1234 gives "xkcd_12/", shared by
	 * ids 1200 to 1299.
	 */
	public static String getComicDirectory(int id) {
		return "xkcd_" + id / 100 + "/";
	}

	/**
	 * Extensions are tried in this order and the first existing non-empty file wins; zero-length
	 * files count as absent, so null means no usable image.
	 */
	public static String getExistingFileName(ApplicationFrame app, int id) {
		final String fileExtension[] = { ".png", ".jpeg", ".jpg", ".gif" };
		for (int i = 0; i < fileExtension.length; i++) {
			String comicFileName = app.getStorageLocation() + "/" + getComicDirectory(id) + id
					+ fileExtension[i];
			File comicFile = new File(comicFileName);
			if (comicFile.exists() && comicFile.length() > 0)
				return comicFileName;
		}
		return null;
	}

	public static boolean isDownloaded(ApplicationFrame app, int id) {
		ComicData cd = app.DB().getComicData(id);
		// Needs both a complete database record and an image file on disk; either one alone counts
		// as not downloaded.
		return cd != null && cd.isComplete() && getExistingFileName(app, id) != null;
	}

	private static boolean isAmerican() {
		if (isAmerican != null)
			return isAmerican;
		// get the country code
		String cc = Locale.getDefault().getCountry().toLowerCase();
		// An empty or one-letter country code cannot be packed below, so it is treated as false.
		if (cc.length() < 2) {
			isAmerican = false;
			return false;
		}
		// pack the two letters into one number
		int countryID = (cc.charAt(0) << 8) + cc.charAt(1);
		switch (countryID) {
		case 'a' << 8 | 'r': // AR
		case 'a' << 8 | 'u': // AU
		case 'b' << 8 | 'o': // BO
		case 'b' << 8 | 'r': // BR
		case 'c' << 8 | 'a': // CA
		case 'c' << 8 | 'l': // CL
		case 'c' << 8 | 'o': // CO
		case 'j' << 8 | 'p': // JP
		case 'm' << 8 | 'x': // MX
		case 'n' << 8 | 'z': // NZ
		case 'p' << 8 | 'e': // PE
		case 'p' << 8 | 'y': // PY
		case 'u' << 8 | 's': // US
		case 'v' << 8 | 'e': // VE
			isAmerican = true;
			break;
		default:
			isAmerican = false;
		}
		return isAmerican;
	}

	public interface ProgressCallback {

		public void onProgressUpdate(int percent);
	}
}
