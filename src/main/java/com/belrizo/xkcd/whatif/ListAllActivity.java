/*
 * Shows every stored article in a list. onCreate reads the optional "prevWhatifID" extra and loads
 * all articles from the database on a background thread, then hands off to generateList on the UI
 * thread. generateList filters and sorts on another background thread and returns to
 * generateListContinue, which binds the adapter, scrolls to the previous article and dismisses the
 * progress dialog. The fields whatifs, whatifsFiltered, whatifIndexScrollTo and sortAlpha are
 * shared between these threads, and the sort toggle in the menu reruns generateList on the already
 * loaded array.
 */
package com.belrizo.xkcd.whatif;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListAllActivity extends Activity {
	
	private ApplicationFrame app;
	
	protected ProgressDialog waitDialog;
	/**
	 * Position in whatifsFiltered to select once the list is built, or -1 to leave the list at its
	 * top.
	 */
	int whatifIndexScrollTo;
	boolean sortAlpha = false;
	
	WhatifData[] whatifs;
	WhatifData[] whatifsFiltered;
	
	/**
	 * ID of the article the user came from, taken from the "prevWhatifID" extra; it stays 0 when
	 * absent, which matches no row because filtering drops id 0.
	 */
	int whatifIDfrom = 0;


	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		app = (ApplicationFrame) getApplicationContext();

		// Shown before the worker starts; generateList reuses it while it is still showing, and
		// generateListContinue dismisses it.
		waitDialog = ProgressDialog.show(this, "", "Loading...", true);
		new Thread(){
			@Override
			public void run(){
				
				Bundle extras = getIntent().getExtras();
				if(extras != null){
					if(extras.containsKey("prevWhatifID"))
						whatifIDfrom = extras.getInt("prevWhatifID");
				}
				
				whatifs = app.DB().getAllWhatifs();
				// An empty array keeps the loop in generateList from failing when the database
				// returns null.
				if(whatifs == null)
					whatifs = new WhatifData[0];
				
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						generateList();
					}
				});

			}
		}.start();
	}
	
	
	private void generateList(){
		
		// Skips the work if the activity was closed while the database load was running.
		if(isFinishing())
			return;
		
		// When the sort toggle calls this later, the first dialog has already been dismissed, so a
		// new one is shown.
		if(!waitDialog.isShowing())
			waitDialog = ProgressDialog.show(this,"", "Processing...", true);
		else
			waitDialog.setMessage("Processing...");
		
		new Thread(){
			@Override
			public void run(){
				
				List<WhatifData> whatifsFilteredList = new ArrayList<WhatifData>();
				for(WhatifData wd : whatifs){
					// Keeps non-null entries whose id is -1 or positive and drops 0 and anything
					// below -1, so ids {5, 0, -1, -3} keep 5 and -1.
					if(wd != null && wd.id != 0 && wd.id >= -1)
						whatifsFilteredList.add(wd);
				}

				whatifsFiltered = whatifsFilteredList.toArray(new WhatifData[whatifsFilteredList.size()]);

				if(!sortAlpha){
					Arrays.sort(whatifsFiltered,
		                    new WhatifData.WhatifDataComparator(
		                        WhatifData.WhatifDataComparator.SORT_BY_ID
	                        )
                        );
				} else {
					Arrays.sort(whatifsFiltered,
		                    new WhatifData.WhatifDataComparator(
                                    WhatifData.WhatifDataComparator.SORT_BY_NAME
                            )
                        );
				}

				whatifIndexScrollTo = -1; // fall back to top entry
				// Finds the first row holding whatifIDfrom, so after re-sorting by name the same
				// article is selected at its new position.
				for (int i=0; i<whatifsFiltered.length; i++) {
					if(whatifsFiltered[i].id == whatifIDfrom){
						whatifIndexScrollTo = i;
						break;
					}
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						generateListContinue();
					}
				});

			}
		}.start();
		
	}
	

	private void generateListContinue() {

		ListView list = (ListView) findViewById(R.id.list);
		// A new adapter is built on every call, so a changed sort order shows up.
		WhatifListAdapter fileListAdapter = new WhatifListAdapter(this, R.layout.list_item_default, whatifsFiltered);
		list.setAdapter(fileListAdapter);
		list.setEmptyView(findViewById(R.id.list_empty_view));

		// OnClick
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
			        final AdapterView<?> adapter,
			        final View view,
			        final int position,
			        final long id)
            {
				// Need to get the real article out of the view holder
				final WhatifData clickedArticle = ((WhatifListAdapter.ViewHolder)view.getTag()).whatifData;
				
				// Only positive ids open an article; a -1 entry kept by the filter is listed but
				// does nothing when tapped.
				if(clickedArticle.id > 0){
					launchWhatifIntentFromList(clickedArticle.id, view);
				}
			}
		});

		// Scroll to correct comic
		if (whatifIndexScrollTo >= 0) {
			list.setSelection(whatifIndexScrollTo);
		}

		try {
			waitDialog.dismiss();
		} catch (Exception e) {
			/* just in case */
		}

	}

	
	// Create Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_whatif, menu);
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
				// From the task root, up navigation opens the article home instead of finishing
				// the only activity in the task.
				if(isTaskRoot()){
					WhatifActivity.launchHome(this);
				} else {
					finish();
				}
				break;
			case R.id.menu_whatif:
				WhatifActivity.launchHome(this);
				break;
			case R.id.menu_sort_alpha: {
				sortAlpha = !sortAlpha; // toggle sorting
				// The title names the order that the next tap will switch to.
				item.setTitle(sortAlpha ? R.string.menu_sort_number : R.string.menu_sort_alpha);
				generateList();
				break;
			}
			case R.id.menu_settings: {
				menuSettings();
				break;
			}
			case R.id.menu_info: {
				menuInfo();
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}


	protected void menuInfo() {
		// Launch Help/Feedback/Credits activity
		Intent i = new Intent(this, InfoHelpActivity.class);
		startActivity(i);
	}
	

	protected void menuSettings() {
		Intent i = new Intent(this, PreferencesActivity.class);
		startActivity(i);
	}
	
	
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	protected void launchWhatifIntentFromList(int newWhatifID, View view) {
		Intent i = new Intent(this, WhatifActivity.class);
		i.putExtra("whatifID", newWhatifID);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// On Jelly Bean and later the article opens with a scale-up animation that starts from
			// the tapped row's bounds.
			ActivityOptions o = ActivityOptions.makeScaleUpAnimation(view, 0,0, view.getWidth(), view.getHeight());
			startActivity(i, o.toBundle());
		} else {
			startActivity(i);
		}
	}
	

}
