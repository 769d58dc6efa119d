/*
 * Shows the results of one search query as a list of comics. onCreate reads the query from the
 * "searchQuery" extra and, on a background thread, either searches the local database or downloads
 * an "id=title&id=title" response and parses it with processList into comicInfos. generateList
 * then filters that array on another thread into comicInfosFiltered. generateListContinue binds
 * the result to the ListView on the UI thread and dismisses waitDialog, which stays up from
 * onCreate until then.
 */
package com.belrizo.xkcd.comic;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * SearchActivity displays a list of results corresponding to a certain search query.
 */
public class SearchActivity extends ComicActivity {
	
	/**
	 * Raw results, written by the worker thread in onCreate; generateList must not run before it
	 * is set.
	 */
	ComicData[] comicInfos;
	/**
	 * Subset of comicInfos that is actually shown; rebuilt on every generateList call.
	 */
	ComicData[] comicInfosFiltered;
	
	String searchQueryString = "";
	/**
	 * Toggled from the menu; when true, only favorites pass the filter in generateList.
	 */
	boolean showFavsOnly = false;
	boolean sortAlpha = false;
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreateBypass(savedInstanceState);
		setContentView(R.layout.search);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// get APP
		app = (ApplicationFrame) getApplicationContext();
		
		// set progress dialog
		waitDialog = ProgressDialog.show(
				SearchActivity.this, 
				"", 
				"Loading...", 
				true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("searchQuery")) {
				try {
					searchQueryString = extras.getString("searchQuery");
				} catch (NumberFormatException e1) {}
			}
		}
		
		new Thread() {
			public void run() {
				// The database is used when offline mode is set, or when comics are stored on the
				// SD card and there is no connection; otherwise the query goes over the network.
				if (app.userPref().offlineMode || (app.userPref().storeToSD && !app.hasInternet())) { // offline mode
					comicInfos = app.DB().searchComics(searchQueryString);
				}
				else { // network mode
					String res = null;
					
					// Stays empty if encoding fails, so the request is sent with an empty query.
					String q = "";
					try {
						q = URLEncoder.encode(searchQueryString, "UTF-8");
					} catch (UnsupportedEncodingException e) { }
					String url = "http://comics-search.example/getSearch.php?q="+q;
					
					try {
						res = DownloadHelper.downloadTextContent(
								url,
								app.getUserAgentString());
						
					} catch (final IOException e) {
						// A failed download leaves res null, which processList turns into a single
						// error entry with id -1.
						infoOnToast(e.getMessage(), true);
					}
					processList(res);
				}
				
				runOnUiThread(new Runnable() { 
					public void run() {
						generateList(false);
					} 
				});
			}
		}.start();
	}
	
	
	/**
	 * Parses "id=title" pairs separated by '&'. For example, "12=Foo%20Bar&34=Baz" gives (12, "Foo
	 * Bar") and (34, "Baz"), with titles URL-decoded as UTF-8. A null content yields the id -1
	 * error entry.
	 */
	private void processList(final String content) {
		if (content == null) {
			comicInfos = new ComicData[1];
			comicInfos[0] = new ComicData(app, -1, "An Error occurred");
		}
		else {
			String[] cparts = content.split("&");
			comicInfos = new ComicData[cparts.length];
			for (int i=0; i<cparts.length; i++) {
				String[] idhd = cparts[i].split("=");
				int c_id = 0;
				String c_heading = "No Results";
				// A part without exactly one '=', or an empty response (split gives one empty
				// part), keeps id 0 and "No Results", so generateList drops it and the empty view
				// shows instead.
				if (idhd.length == 2) {
					try {
						c_id = Integer.parseInt(idhd[0]);
					} catch (NumberFormatException e) {}
					try {
						c_heading = URLDecoder.decode(idhd[1], "UTF-8");
					} catch (UnsupportedEncodingException e) {}
				}
				comicInfos[i] = new ComicData(app, c_id, c_heading);
			}
		}
	}
	
	
	/**
	 * Pass false to show the wait dialog; when it is already showing from onCreate, only its
	 * message changes.
	 */
	private void generateList(boolean noDialog) {
		if (!noDialog) {
			if (!waitDialog.isShowing()) 
				waitDialog = ProgressDialog.show(SearchActivity.this, "", "Processing...", true);
			else 
				waitDialog.setMessage("Processing...");
		}
		
		new Thread() {
			public void run() {
				
				// filter Comics
				ArrayList<ComicData> comicInfosFilteredList = new ArrayList<ComicData>();
				for (ComicData cd : comicInfos) {
					// Keeps positive ids and the -1 error entry. It drops id 0 (unparsed or "No
					// Results" parts) and anything below -1.
					if ((!showFavsOnly || cd.isFavorite()) &&
							cd.id != 0 && cd.id >= -1) {
						comicInfosFilteredList.add(cd);
					}
				}
				comicInfosFiltered =  comicInfosFilteredList.toArray(new ComicData[comicInfosFilteredList.size()]);
				
				// update view
				runOnUiThread(new Runnable() { 
					public void run() {
						generateListContinue();
					} 
				});
			}
		}.start();
	}
	
	
	/**
	 * Must run on the UI thread because it touches views. It replaces the adapter on every call,
	 * so toggling favorites rebuilds the whole list.
	 */
	private void generateListContinue() {
		ListView list = (ListView) findViewById(R.id.list);
		
		ComicListAdapter fileListAdapter = new ComicListAdapter(this,
				R.layout.list_item_default,
				comicInfosFiltered);
		
		list.setAdapter(fileListAdapter);
		list.setEmptyView(findViewById(R.id.list_empty_view));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ComicData clickedComic = ((ComicListAdapter.ViewHolder) view.getTag()).comicData;
				// Only real comics open; the -1 error row does nothing when tapped.
				if (clickedComic.id>0) {
					launchComicIntentFromList(clickedComic.id, view);
				}
			}
		});
		
		waitDialog.dismiss();
	}
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { /*** SDK API 11 or Higher ***/
			final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setQueryHint("Search Comics");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextSubmit(String query) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
					if (imm != null) imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) searchMenuItem.collapseActionView();
					
					// Each submitted search starts a new instance of this activity instead of
					// reloading this one.
					Intent i = new Intent(SearchActivity.this, SearchActivity.class);
					i.putExtra("searchQuery", query);
					startActivity(i);
					return true;
				}
				// Live typing is consumed and ignored; only a submitted query triggers a search.
				public boolean onQueryTextChange(String newText) {
					return true;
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
			if (isTaskRoot()) launchHome(this);
			else finish(); 
			break;
		case R.id.menu_to_comics:
			launchHome(this); 
			break;
			
		case R.id.menu_favs_only:
			// The item's icon and title switch to the opposite state, then the list is refiltered
			// from the stored comicInfos without searching again.
			showFavsOnly = !showFavsOnly;
			if (showFavsOnly) {
				item.setIcon(R.drawable.ic_menu_star);
				item.setTitle(R.string.menu_favs_all);
			}
			else {
				item.setIcon(R.drawable.ic_menu_star_y);
				item.setTitle(R.string.menu_favs_only);
			}
			
			generateList(false);
			break;
		case R.id.menu_search:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) menuSearch();
			break;
		case R.id.menu_settings:
			menuSettings();
			break;
		case R.id.menu_info :
			menuInfo();
			break;
		case R.id.menu_all :
			menuAll();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Returns true without calling super, so the framework search UI is not started from here.
	 */
	@Override
	public boolean onSearchRequested() {
		return true;
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChangedBypass(newConfig);
	}
}
