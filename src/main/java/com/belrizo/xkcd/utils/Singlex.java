/*
 * Runs a subclass's run() the first time an instance is built for a given name, then stores the
 * current time in shared preferences under that name. Later instances skip run() and can report
 * how many seconds have passed since it ran.
 */
package com.belrizo.xkcd.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Executes run() only once, remembering the execution time in shared preferences */
public abstract class Singlex {

	private static final String PREF_NAME = "SinglexMemory";
	private long timeWhenCalled = 0;
	private boolean wasCalledThisTime;

	public Singlex(Context context, String toldname) {

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
		timeWhenCalled = prefs.getLong(toldname, 0);

		if (this.timeWhenCalled != 0) {
			wasCalledThisTime = false;
		}
		else {
			// run() is invoked from this constructor, so fields initialized in a subclass's own
			// constructor are not yet set when it runs.
			run();
			timeWhenCalled = System.currentTimeMillis();
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putLong(toldname, timeWhenCalled);
			prefsEdit.commit();
			wasCalledThisTime = true;
		}
	}

	public final boolean wasExecutedThisTime() {
		return wasCalledThisTime;
	}

	public final int timeSinceExecuted() {
		// Result is whole seconds since the stored time, truncated to int.
		return (int) ((System.currentTimeMillis() - timeWhenCalled) / 1000);
	}

	protected abstract void run();
}
