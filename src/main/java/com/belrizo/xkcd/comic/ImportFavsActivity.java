package com.belrizo.xkcd.comic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.utils.FileHelper;

import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * ImportFavsActivity imports favorites from a file opened by another app.
 * 
 */
public class ImportFavsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// filepath comes from the external app's request
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only a VIEW intent carries a file to import. Any other action closes the activity at
		// once.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri intenturi = intent.getData();
			// A file URI's path is passed on as a file path. A content URI has no such path: its
			// text is copied to a file first, and if it can't be read the import reports the path.
			String filepath = intenturi.getPath();
			if (ContentResolver.SCHEME_CONTENT.equals(intenturi.getScheme())) {
				try {
					Scanner text = new Scanner(getContentResolver().openInputStream(intenturi), "UTF-8").useDelimiter("\\A");
					String copy = getCacheDir() + "/imported.xkcdb";
					FileHelper.writeFile(text.hasNext() ? text.next() : "", copy);
					text.close();
					filepath = copy;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			PreferencesActivity.importFavsFromFile((ApplicationFrame) getApplicationContext(), this, filepath,
					new Runnable() {
						@Override
						public void run() {
							// on import finished
							Intent i = new Intent(ImportFavsActivity.this, ListAllActivity.class);
							// Once the import finishes, the list opens with only favorites shown.
							i.putExtra(ListAllActivity.EXTRA_KEY_FAVS_ONLY, true);
							startActivity(i);
						}
					});

		} else {
			Toast.makeText(this, "Invalid Action", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
