/*
 * Runs the settings screen: it inflates the preference layout and wires click handlers for
 * clearing the offline cache, choosing the storage directory, and exporting or importing
 * favorites. Between onResume and onPause it listens for shared-preference changes. Each change
 * first reloads the app's preference object, then refreshes list summaries, enables or disables
 * the storage options, or starts the update alarm. Moving storage and clearing the cache run on
 * background threads and hand the dialog and summary updates back with runOnUiThread.
 * importFavsFromFile is static and takes the application and a Context, so it uses no state of
 * this activity.
 */
package com.belrizo.xkcd.comic;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.AutostartReceiver;
import com.belrizo.xkcd.R;
import com.belrizo.xkcd.dialogs.DownloadDialog;
import com.belrizo.xkcd.dialogs.FileChooserDialog;
import com.belrizo.xkcd.utils.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Registers itself as the shared-preference listener in onResume, so onSharedPreferenceChanged is
 * called only while the screen is in the foreground.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate from getApplicationContext; every handler reads and saves settings through
     * its userPref(), loadPreferences and savePreferences, so it must be set before any click or
     * change callback runs.
     */
    private ApplicationFrame app;

    /**
     * Forms the default export name, giving "xkcd_favorites.xkcdb.csv" in the file chooser.
     */
    private static final String EXPORT_FILE_EXTENSION = ".xkcdb.csv";

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before the findPreference calls below, which otherwise
        // return null and fail when listeners are attached.
        addPreferencesFromResource(R.xml.preferences);
        // The action bar exists only from Honeycomb on; the Up arrow it enables is handled as
        // android.R.id.home in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        app = (ApplicationFrame) this.getApplicationContext();

        // Each button preference below returns true from its click handler, which marks the click
        // as handled.
        Preference btn_clear = findPreference("clearOfflineCache");
        btn_clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                clearStorage();
                return true;
            }
        });

        Preference btn_storageLoc = findPreference("storageLocationChooser");
        btn_storageLoc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                changeStorageLocation();
                return true;
            }
        });

        Preference btn_exportfavs = findPreference("exportFavs");
        btn_exportfavs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exportImportFavs();
                return true;
            }
        });

        Preference pref_updaterWarning = findPreference("updaterWarning");
        // The warning preference is either kept and recoloured orange through an HTML font tag, or
        // removed from the "notification" category, so it shows only for an install on the SD
        // card.
        if (app.isInstalledOnSdCard()) {
            // if app is installed on sd-card, "Automatic Updater" won't work as normal
            pref_updaterWarning.setSummary(Html.fromHtml("<font color=\"#ff8800\">" +
                pref_updaterWarning.getSummary() + "</font>"));
            pref_updaterWarning.setTitle(Html.fromHtml("<font color=\"#ff8800\">" +
                pref_updaterWarning.getTitle() + "</font>"));
        }
        else {
            // hide the "automatic updater warning"
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("notification");
            mCategory.removePreference(pref_updaterWarning);
        }

        // disable offline-storage settings if "Store comics on offline storage" is off
        updateOfflineStoragePrefsEnabled(app.userPref().storeToSD);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are rebuilt each time the screen becomes visible, so they show the stored
        // values even though no change callback has fired yet.
        updateListPreferenceSummary("initialZoom");
        updateListPreferenceSummary("alignment");
        updateListPreferenceSummary("theme");
        updateStorageLocationSummary();
        // Registered here and unregistered in onPause, so each registration is matched by one
        // unregistration.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Reloads the app's preference object before any branch runs, so app.userPref() already
        // holds the new value; this happens for every key, including keys not handled below.
        app.loadPreferences();
        // Only these three keys are list preferences whose summary shows the selected entry.
        if (key.equals("initialZoom") || key.equals("alignment") || key.equals("theme")) {
            updateListPreferenceSummary(key);
        } else if (key.equals("storeToSD")) {
            // if is checked -> enable offline storage settings
            updateOfflineStoragePrefsEnabled(prefs.getBoolean("storeToSD", true));
        } else if (key.equals("updaterComics")) {
            // Both updater switches share one handler; switching either one off does nothing here.
            updateUpdateChecker(prefs.getBoolean("updaterComics", false));
        } else if (key.equals("updaterWhatif")) {
            updateUpdateChecker(prefs.getBoolean("updaterWhatif", false));
        }
    }

    /**
     * Only starts the alarm; a false value leaves any alarm that is already scheduled untouched.
     */
    private void updateUpdateChecker(boolean enabled) {
        if (enabled) AutostartReceiver.startAlarmManager(this);
    }

    /**
     * Item index 0 ("Default") resets to the default directory; any other index opens the
     * directory chooser.
     */
    private void changeStorageLocation() {

        String items[] = { "Default", "Custom" };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Offline Storage Directory")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) updateStorageLocation(false);
                        else updateStorageLocation(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setCancelable(true).create();
        dialog.show();
    }

    private void updateStorageLocationSummary() {
        Preference storageLocPref = findPreference("storageLocationChooser");
        // Shows "Default" when the current location equals the default one, otherwise the path. A
        // path longer than 60 characters is cut to an ellipsis plus its last 59 characters: a
        // 75-character path keeps substring(16), 60 characters in all.
        if (app.getDefaultStorageLocation().equals(app.userPref().storageLocation)) {
            storageLocPref.setSummary("Default");
        } else {
            String path = app.userPref().storageLocation;
            if (path.length() > 60) // abbreviate the string if it's too long
                path = "\u2026" + path.substring(path.length() - 59);
            storageLocPref.setSummary(path);
        }
    }

    /**
     * For the default choice it acts only when the current location differs from the default. For
     * a custom choice the chooser opens at the external storage root (or "/" if it is not mounted)
     * while the default is in use, and otherwise at the current custom location.
     */
    private void updateStorageLocation(boolean custom) {

        if (!custom) {
            if (!app.userPref().storageLocation.equals(app.getDefaultStorageLocation())) {
                handleStorageLocationChange(app.getDefaultStorageLocation());
            }
        } else {
            String stdPath = null;
            if (app.getDefaultStorageLocation().equals(app.userPref().storageLocation)) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    stdPath = Environment.getExternalStorageDirectory().toString();
                else
                    stdPath = "/";
            } else {
                stdPath = app.userPref().storageLocation;
            }

            FileChooserDialog chooserDialog = new FileChooserDialog(this, stdPath);
            chooserDialog.setOnFileChosenListener(new FileChooserDialog.OnFileChosenListener() {
                @Override
                public void onFileChosen(String filename) {
                    // check if filename is writable
                    File file = new File(filename);
                    // The chosen directory must be both readable and writable. An "xkcd" folder is
                    // appended with exactly one slash: "/mnt/sdcard" and "/mnt/sdcard/" both
                    // become "/mnt/sdcard/xkcd". If the current location already starts with that
                    // path, only a "Directory not changed" toast appears.
                    if (file.canWrite() && file.canRead()) {
                        String s = filename + (filename.endsWith("/") ? "xkcd" : "/xkcd");
                        if (app.userPref().storageLocation.startsWith(s)) {
                            Toast.makeText(PreferencesActivity.this, "Directory not changed",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            handleStorageLocationChange(s);
                        }
                    } else {
                        new AlertDialog.Builder(PreferencesActivity.this)
                                .setTitle("Error")
                                .setMessage("Directory is not readable/writable")
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            });
            chooserDialog.show();
        }
    }

    /**
     * Asks what to do with the files at the old location, then switches to targetDirectory. Index
     * 0 renames the old directory, 1 copies it, 2 deletes it and 3 does nothing. In every case the
     * new location is saved afterwards. The work runs on a new thread behind an indeterminate wait
     * dialog.
     */
    private void handleStorageLocationChange(final String targetDirectory) {
        String items[] = { "Move all Files (recommended)", "Copy all Files", "Delete all Files",
                "Do nothing" };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("What to do with existing Comic files?")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // The choice dialog is closed before the wait dialog is shown, so only the
                        // wait dialog stays on screen during the file work.
                        dialog.dismiss();
                        final DownloadDialog waitingDialog = new DownloadDialog(
                                PreferencesActivity.this, null);
                        waitingDialog.setIndeterminateAndShow(true);
                        new Thread(new Runnable() {
                            public void run() {

                                // which is final so the worker Runnable can capture it; index 3
                                // matches no case and leaves the files alone.
                                switch (which) {
                                case 0: // move
                                    FileHelper.rename(app.userPref().storageLocation, targetDirectory);
                                    break;
                                case 1: // copy
                                    FileHelper.copy(app.userPref().storageLocation, targetDirectory);
                                    break;
                                case 2:
                                    FileHelper.delete(app.userPref().storageLocation);
                                    break;
                                }

                                // The location is changed only after the file operation, because
                                // the operation reads the old directory from this same field.
                                app.userPref().storageLocation = targetDirectory;
                                app.savePreferences();

                                // dismiss the "please wait" dialog and update the summary,
                                // this needs to be done from the UI-thread.
                                PreferencesActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The summary is refreshed after the new location has been
                                        // saved, so it shows the target directory.
                                        updateStorageLocationSummary();
                                        waitingDialog.dismiss();
                                    }
                                });
                            }
                        }).start();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }

    /**
     * lets the user choose if he wants to export or import xkcd favorites
     */
    private void exportImportFavs() {

        String items[] = { "Export", "Import" };

        // Item index 0 exports; any other index imports.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Favorites")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) exportFavs();
                        else importFavs();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setCancelable(true).create();
        dialog.show();
    }

    /**
     * The chooser opens at the external storage root, or "/" when it is not mounted, with a
     * default file name. The favorite list string is written to the chosen path. A
     * FileNotFoundException leads to an error dialog, and the share prompt is not shown.
     */
    private void exportFavs() {
        String stdPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().toString() : "/";
        final FileChooserDialog chooserDialog =
                new FileChooserDialog(this, stdPath, "xkcd_favorites" + EXPORT_FILE_EXTENSION);
        chooserDialog.setOnFileChosenListener(new FileChooserDialog.OnFileChosenListener() {
            @Override
            public void onFileChosen(final String filename) {
                try {
                    FileHelper.writeFile(app.userPref().getFavoriteList(), filename);
                    Toast.makeText(PreferencesActivity.this, "File saved", Toast.LENGTH_SHORT).show();
                    // ask if the file should be sent to another device
                    new AlertDialog.Builder(PreferencesActivity.this)
                            .setTitle("File exported")
                            .setMessage("Do you want to send the exported file to another device?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Shares the saved file as a text/plain attachment through the
                                    // system chooser.
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                            "xkcd favorites");
                                    Uri uri = Uri.parse("file://" + filename);
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(Intent.createChooser(intent, "Send..."));
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(PreferencesActivity.this)
                            .setTitle("Error")
                            .setMessage("Could not save file:\n" + e.getMessage())
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
        chooserDialog.show();
    }

    /**
     * Uses the shared static import. Its completion Runnable opens ListAllActivity with the
     * "favsOnly" extra set, and it runs only after a successful import is confirmed.
     */
    private void importFavs() {
        String stdPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().toString() : "/";
        final FileChooserDialog chooserDialog =
                new FileChooserDialog(this, stdPath, "xkcd_favorites.txt.xkcdb");
        chooserDialog.setOnFileChosenListener(new FileChooserDialog.OnFileChosenListener() {
            @Override
            public void onFileChosen(String filename) {
                importFavsFromFile(app, PreferencesActivity.this, filename, new Runnable() {
                    public void run() {
                        // telling ListAllActivity to switch to favorites
                        Intent i = new Intent(PreferencesActivity.this, ListAllActivity.class);
                        i.putExtra("favsOnly", true);
                        startActivity(i);
                    }
                });
            }
        });
        chooserDialog.show();
    }

    /**
     * Reads the whole file, parses it with strToArray and marks every positive id as a favorite;
     * zero or negative ids are skipped. The count includes each positive id returned, so an id
     * that appears twice is counted twice. Preferences are saved once after the loop. An
     * IOException from reading shows an error dialog; nothing is marked and finishedRunnable never
     * runs.
     */
    public static void importFavsFromFile(ApplicationFrame app, Context activity,
            String filename, final Runnable finishedRunnable) {
        try {
            String favs = FileHelper.readFile(filename);
            int totalFavs = 0;

            for (int favID : app.userPref().strToArray(favs)) {
                if (favID > 0) {
                    app.userPref().setFavorite(favID, true);
                    totalFavs++;
                }
            }

            app.savePreferences();

            // Not cancelable, so finishedRunnable can run only through the Ok button; a null
            // runnable is allowed.
            new AlertDialog.Builder(activity)
                    .setTitle("Success")
                    .setCancelable(false)
                    .setMessage(Integer.toString(totalFavs) + " favorites imported")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (finishedRunnable != null) finishedRunnable.run();
                        }
                    }).create().show();

        } catch (IOException e) {
            e.printStackTrace();
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("Could not read file:\n" + e.getMessage())
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Updates summary-text of ListPreference to show the current selection.
     */
    private void updateListPreferenceSummary(String preferenceKey) {
        // Any preference that is not a ListPreference, including a missing key that returns null,
        // is left unchanged.
        Preference pref = findPreference(preferenceKey);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // '%' are not allowed in summary-text set by ListPreference.setSummary()
            // "%%" encodes a single "%"
            String summary =
                    getString(R.string.pref_selected) + ": "
                            + listPref.getEntry().toString().replace("%", "%%");
            listPref.setSummary(summary);
        }
    }

    /**
     * enables/disabled offline storage settings
     */
    private void updateOfflineStoragePrefsEnabled(boolean enabled) {
        // The three storage options are toggled together; onCreate calls this with the stored
        // "storeToSD" value and the change listener calls it when that value changes.
        findPreference("storageLocationChooser").setEnabled(enabled);
        findPreference("offlineMode").setEnabled(enabled);
        findPreference("clearOfflineCache").setEnabled(enabled);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_comic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // Up and "to comics" behave the same way: when this activity is the task root there is
        // nothing to go back to, so the home comic screen is launched; otherwise the activity just
        // finishes.
        switch (item.getItemId()) {
        case android.R.id.home:
        case R.id.menu_to_comics:
            if (isTaskRoot()) ComicActivity.launchHome(this);
            else finish();
            break;
        default:
            res = super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    /**
     * Asks for confirmation. "yes" starts a thread that deletes the storage directory (skipped
     * when its location is null), truncates the database whatever happened to the files, and then
     * shows a toast on the UI thread. "no" only closes the dialog.
     */
    private void clearStorage() {

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Delete Data");
        dialog.setMessage("Do you want to remove all stored Comic files?");

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread() {
                            public void run() {
                                if (app.userPref().storageLocation != null) {
                                    FileHelper.delete(
                                            new File(app.userPref().storageLocation),
                                            4);
                                }
                                app.DB().truncate();
                                runOnUiThread(new Runnable() { // UI-thread
                                    @Override
                                    public void run() {
                                        // The toast uses the application context, which stays
                                        // valid even if this activity has finished while the
                                        // thread ran.
                                        Toast.makeText(app, "Data removed", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }.start();
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "no",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }
}
