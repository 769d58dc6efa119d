package com.belrizo.xkcd.comic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.R;
import com.belrizo.xkcd.utils.DownloadHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ListAllActivity.class is the Activity where all comics are listed.
 * 
 */
public class ListAllActivity extends ComicActivity {

	public static final String EXTRA_KEY_FAVS_ONLY = "favsOnly";

	boolean showFavsOnly = false;
	boolean sortAlpha = false;

	ComicData[] comicInfos;
	ComicData[] comicInfosFiltered;
	int comicIDfrom = 0;
	int comicIndexScrollTo;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateBypass(savedInstanceState);

		setContentView(R.layout.list);

		// Enable the Back Button in Action Bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// get app object
		app = (ApplicationFrame) getApplicationContext();

		// ...and show a loading dialog until the list is generated
		waitDialog = ProgressDialog.show(this, "", "Loading...", true);

		// check whether we open this Activity for displaying favorites only
		Bundle extras = getIntent().getExtras();

		// The list is loaded off the UI thread. comicInfos and the flags set here are read by
		// generateList only after it is posted back to the UI thread.
		new Thread() {
			@Override
			public void run() {

				if (extras != null) {
					if (extras.containsKey("prevComicID")) {
						comicIDfrom = extras.getInt("prevComicID");
					}
					if (extras.containsKey(EXTRA_KEY_FAVS_ONLY)) { // sep intent. for favs only
						showFavsOnly = extras.getBoolean(EXTRA_KEY_FAVS_ONLY);
					}
				}
				// Only stored comics are listed when offline mode is set, or when storing to SD
				// without an internet connection.
				if (app.userPref().offlineMode || (app.userPref().storeToSD && !app.hasInternet())) {
					// --- OFFLINE MODE ---
					// display list of stored comics only
					comicInfos = app.DB().getAllComics();
					// A null from the database becomes an empty array, so generateList can always
					// iterate.
					if (comicInfos == null) {
						comicInfos = new ComicData[0];
					}
					infoOnToast("Offline Mode", true);
				} else {
					// --- ONLINE MODE ---
					// download list from the list server
					String url = "http://list.example/getList.php";
					try { // download
						String res = DownloadHelper.downloadTextContent(url, app.getUserAgentString());
						processList(res);
					} catch (IOException e) {
						infoOnToast(e.getMessage(), true);
						// A failed download leaves an empty list, and the empty view is shown.
						comicInfos = new ComicData[0]; // error
					}
				}

				// generate the ListView
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						generateList();
					}
				});
			}
		}.start();

	} // END onCreate

	private void processList(String content) {
		if (content != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					waitDialog.setMessage("Updating Database");
				}
			});

			// Expected format is "id=urlencoded heading" pairs joined by '&', e.g.
			// "1=Barrel&2=Petit%20Trees". A malformed pair gives id 0 and a null heading, and
			// generateList drops it.
			String cparts[] = content.split("&");
			int maxID = 0; // find the highest comic number in the list
			comicInfos = new ComicData[cparts.length];
			// also store the downloaded comic info locally
			int[] registered = app.DB().getAllRegisteredComics();
			int nofReg = registered.length;
			// The walk assumes the registered IDs and the list entries both ascend. A list entry
			// is stored unless registered holds its id.
			int regidx = 0; // current index in 'registered', skips the registered entries < c_id
			for (int i = 0; i < cparts.length; i++) {
				String[] idhd = cparts[i].split("=");
				int c_id = 0;
				String c_heading = null;
				if (idhd.length == 2) {
					try {
						c_id = Integer.parseInt(idhd[0]);
						c_heading = URLDecoder.decode(idhd[1], "UTF-8");
					} catch (Exception e) {
					}
				}
				// Malformed entries count as 0 here, so they never raise the maximum.
				maxID = Math.max(maxID, c_id);
				comicInfos[i] = new ComicData(app, c_id, c_heading);

				// look if this comic is not stored in database
				while (regidx < nofReg && registered[regidx] < c_id) {
					regidx++; // next index in 'registered'
				}
				if (regidx >= nofReg || registered[regidx] != c_id) {
					// comicID not registered
					app.DB().storeComicData(comicInfos[i]);
				}
			}
			// store the highest comic id number in database --> highest registered comic number
			app.DB().setMaxComicID(maxID);

		} else {
			// error
			comicInfos = new ComicData[0];
		}
	}

	private void generateList() {
		// A finishing activity gets no dialog or rebuild.
		if (!isFinishing()) { // if not quitting the Activity
			// A previous generateListContinue already dismissed the dialog when the list is
			// rebuilt from the menu, so a new one is shown.
			if (!waitDialog.isShowing()) { // show dialog
				waitDialog = ProgressDialog.show(this, "", "Processing...", true);
			} else { // dialog already shown, so change the message
				waitDialog.setMessage("Processing...");
			}

			new Thread() {
				@Override
				public void run() {

					// Filter the Comic Infos depending on preferences
					ArrayList<ComicData> comicInfosFilteredList = new ArrayList<ComicData>();
					for (ComicData cd : comicInfos) {
						// This drops nulls, non-favorites when in favorites mode, and id 0 (parse
						// failures). It keeps the -1 header rows and positive IDs, and drops any
						// other negative ID.
						if (cd != null && (!showFavsOnly || cd.isFavorite()) && (cd.id != 0 && cd.id >= -1)) {
							comicInfosFilteredList.add(cd);
						}
					}
					comicInfosFiltered = comicInfosFilteredList.toArray(new ComicData[comicInfosFilteredList.size()]);

					// Sort the comicInfos
					if (!sortAlpha) {
						// sort by number
						Arrays.sort(comicInfosFiltered, new ComicData.ComicDataComparator(ComicData.ComicDataComparator.SORT_BY_ID));
					} else {
						// sort alphabetically
						Arrays.sort(comicInfosFiltered, new ComicData.ComicDataComparator(ComicData.ComicDataComparator.SORT_BY_NAME));
					}

					// Select which comic to scroll to
					comicIndexScrollTo = -1;
					for (int i = 0; i < comicInfosFiltered.length; i++) {
						if (comicInfosFiltered[i].id == comicIDfrom) {
							comicIndexScrollTo = i;
							break;
						}
					}

					// Generate the ListView on the UI Thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							generateListContinue();
						}
					});
				}
			}.start();
		}
	}

	private void generateListContinue() {

		ListView list = (ListView) findViewById(R.id.list);
		ComicListAdapter fileListAdapter = new ComicListAdapter(this, R.layout.list_item_default, comicInfosFiltered);
		list.setAdapter(fileListAdapter);

		list.setEmptyView(findViewById(R.id.list_empty_view));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ComicListAdapter.ViewHolder holder = (ComicListAdapter.ViewHolder) view.getTag();
				ComicData clickedComic = holder.comicData;
				// Header rows carry id -1 and open nothing.
				if (clickedComic.id > 0) { // maybe the header is clicked ( -1 )
					launchComicIntentFromList(clickedComic.id, view);
				}
			}
		});

		// go to the currently opened comic
		if (comicIndexScrollTo >= 0) {
			list.setSelection(comicIndexScrollTo);
		}

		// At the end: dismiss the Loading Dialog
		try {
			waitDialog.dismiss();
		} catch (Exception e) {
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_comic, menu);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Search
			final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setQueryHint("Search Comics");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						searchMenuItem.collapseActionView();
					}
					Intent i = new Intent(ListAllActivity.this, SearchActivity.class);
					i.putExtra("searchQuery", query);
					startActivity(i);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
		}

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isTaskRoot()) {
				ComicActivity.launchHome(this);
			} else {
				finish();
			}
			break;
		// MENU
		case R.id.menu_to_comics:
			ComicActivity.launchHome(this);
			break;
		case R.id.menu_favs_only:
			// The icon and title show what the next tap will do. The list is rebuilt from the
			// already loaded comicInfos without downloading again.
			showFavsOnly = !showFavsOnly;
			if (showFavsOnly) {
				item.setIcon(R.drawable.ic_menu_star);
				item.setTitle(R.string.menu_favs_all);
			} else {
				item.setIcon(R.drawable.ic_menu_star_y);
				item.setTitle(R.string.menu_favs_only);
			}
			generateList();
			break;
		case R.id.menu_sort_alpha:
			sortAlpha = !sortAlpha;
			item.setTitle(sortAlpha ? R.string.menu_sort_number : R.string.menu_sort_alpha);
			generateList();
			break;
		case R.id.menu_search:
			// From Honeycomb on, search runs through the action bar SearchView, so selecting this
			// item does nothing here.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				menuSearch();
			}
			break;
		case R.id.menu_settings:
			menuSettings();
			break;
		case R.id.menu_info:
			menuInfo();
			break;
		// MENU END
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Consume the search button; searching is done via the menu
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChangedBypass(newConfig);
	}

}
