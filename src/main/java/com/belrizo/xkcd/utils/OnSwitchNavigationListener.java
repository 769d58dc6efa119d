/*
 * Switches between the comic and what if? screens when an entry is picked in the action bar's
 * drop-down list. The first selection event after construction is swallowed, so the listener does
 * not react to the action bar's initial selection. Later picks start the other activity unless the
 * current activity is already the chosen one.
 */
package com.belrizo.xkcd.utils;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.belrizo.xkcd.R;
import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.whatif.WhatifActivity;

/** Action bar drop down listener for switching between the comic and what if? activities */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnSwitchNavigationListener implements ActionBar.OnNavigationListener {
	private final Activity activity;
	private boolean called = false;

	public OnSwitchNavigationListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// the first selection event is ignored
		if (!called) {
			called = true;
		}
		else {
			// Dispatches on itemId, not itemPosition; ids other than 0 and 1 do nothing.
			switch ((int) itemId) {
			case 0:
				// xkcd comics selected
				if (activity instanceof ComicActivity == false) {
					launchComicActivity();
				}
				break;
			case 1:
				// what if? articles selected
				if (activity instanceof WhatifActivity == false) {
					launchWhatifActivity();
				}
				break;
			}
		}

		// Returns true for every event, including ignored ones, so each is reported as handled.
		return true;
	}

	private void launchComicActivity() {
		Intent i = new Intent(activity, ComicActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
		// Called right after startActivity so the switch uses these animations instead of the
		// default transition.
		activity.overridePendingTransition(R.anim.activity_close_enter,
				R.anim.activity_close_exit);
	}

	private void launchWhatifActivity() {
		Intent i = new Intent(activity, WhatifActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.activity_close_enter,
				R.anim.activity_close_exit);
	}
}
