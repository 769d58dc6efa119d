package com.belrizo.xkcd.whatif;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.belrizo.xkcd.R;

/**
 * What-if variant of the comic help screen, with its own menu and home navigation.
 */
public class InfoHelpActivity extends com.belrizo.xkcd.comic.InfoHelpActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.info_whatif, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// if this is the root activity, go to whatifActivity
			// if this activity was launched by WhatifActivity, just finish() to go back to WhatifActivity
			if (isTaskRoot()) WhatifActivity.launchHome(this);
			else finish();
			return true;
		// Always opens the what-if home, even when this activity is not the task root.
		case R.id.menu_whatif:
			WhatifActivity.launchHome(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
