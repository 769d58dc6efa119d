/*
 * Shows the info and help preference screen loaded from the info_help XML. Its email and website
 * entries start external intents, and the storage entry shows the user's storage location as its
 * summary. The Up button and a menu item both lead back to the comics screen.
 */
package com.belrizo.xkcd.comic;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.R;

/**
 * InfoHelpActivity.class shows information to the user, and help content.
 * 
 */
public class InfoHelpActivity extends PreferenceActivity {

	private ApplicationFrame app;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.info_help);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// get app object
		app = (ApplicationFrame) getApplicationContext();

		// Each key must match an entry in the info_help XML.
		Preference btn_mail = findPreference("btn_email");
		btn_mail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only a recipient and a plain-text type are set; the chooser lets the user pick
				// which app sends it.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				i.setType("text/plain");
				startActivity(Intent.createChooser(i, "Send a mail..."));

				return true;
			}
		});
		Preference btn_website = findPreference("btn_website");
		btn_website.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://xkcd.com/"));
				startActivity(i);

				return true;
			}
		});

		Preference storageLocPref = findPreference("txt_storageloc");
		// The summary is set once here, so a later change to the storage setting shows only after
		// the activity is recreated.
		storageLocPref.setSummary(app.userPref().storageLocation);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.info_comic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// When this is the task root, finishing would leave no app screen behind, so the
			// comics screen is launched instead.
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
		// MENU END
		default:
			// Menu ids not handled here go to the superclass.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
