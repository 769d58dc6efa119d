/*
 * Shows a ranked list of comics fetched as text from a ranking service, and uploads the user's
 * favorites under a derived, hashed-looking id. loadRanking downloads on a worker thread,
 * processList turns "id=heading" pairs separated by "&" into comicInfos, and generateList binds
 * them to the list on the UI thread and closes the wait dialog. shareFavs posts the id and the
 * favorite list, then calls loadRanking again after a successful upload. The inherited waitDialog
 * is shared by both flows and is dismissed on the UI thread.
 */
package com.belrizo.xkcd.comic;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.R;
import com.belrizo.xkcd.utils.DownloadHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RankingActivity extends ComicActivity {

    /**
     * Filled by processList on the worker thread, then read by generateList through runOnUiThread;
     * after processList it is never null.
     */
    ComicData[] comicInfos;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls onCreateBypass instead of the parent's onCreate, then sets this screen's own
        // layout and action bar.
        super.onCreateBypass(savedInstanceState);

        setContentView(R.layout.ranking);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        app = (ApplicationFrame) this.getApplicationContext();

        loadRanking();
    }

    private void loadRanking() {
        // Shown before the download starts and dismissed at the end of generateList.
        waitDialog = ProgressDialog.show(this, "", "Loading...", true);
        new Thread() {
            public void run() {
                String url = "http://xkcd-ranking.example/getRanking.php";
                String res = null;
                try {
                    res = DownloadHelper.downloadTextContent(url, app.getUserAgentString());
                } catch (IOException e) {
                    // On a failed download res stays null, so processList builds an empty array
                    // and the list's empty view is shown.
                    infoOnToast(e.getMessage(), true);
                }
                processList(res);
                RankingActivity.this.runOnUiThread(new Runnable() { // UI thread
                    @Override
                    public void run() {
                        generateList();
                    }
                });
            }
        }.start();
    }

    private void processList(String content) {
        if (content == null) {
            comicInfos = new ComicData[0];
        } else {
            // Example: "353=Some+Title&7=Other" gives ids 353 and 7 with headings URL-decoded to
            // "Some Title" and "Other". A part without exactly one "=" keeps id 0 and heading
            // "Error", and a non-numeric id keeps 0. Empty content still splits into one "" part,
            // giving a single "Error" row.
            String cparts[] = content.split("&");
            comicInfos = new ComicData[cparts.length];

            for (int i = 0; i < cparts.length; i++) {
                String[] idhd = cparts[i].split("=");

                int c_id = 0;
                String c_heading = "Error";

                if (idhd.length == 2) {
                    try { c_id = Integer.parseInt(idhd[0]); }
                    catch (NumberFormatException e) {}

                    try { c_heading = URLDecoder.decode(idhd[1],"UTF-8"); }
                    catch (UnsupportedEncodingException e) {}
                }
                comicInfos[i] = new ComicData(app,c_id,c_heading);
            }
        }
    }

    private void generateList() {
        ListView list = (ListView) findViewById(R.id.list);

        ComicListAdapter fileListAdapter = new ComicListAdapter(this,
                R.layout.list_item_ranking, comicInfos);

        list.setAdapter(fileListAdapter);
        list.setEmptyView(findViewById(R.id.list_empty_view));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // get comic-data from the view holder (tag)
                ComicData clickedComic = ((ComicListAdapter.ViewHolder)view.getTag()).comicData;

                // Rows with id 0, from parse failures, do nothing when clicked.
                if (clickedComic.id > 0) {
                    launchComicIntentFromList(clickedComic.id,view);
                }
            }
        });

        // Any exception from dismissing the wait dialog is ignored, so binding the list is not
        // undone by it.
        try { waitDialog.dismiss(); } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ranking, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Always allows the menu to open, without calling the parent.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            if (isTaskRoot()) ComicActivity.launchHome(this);
            else finish();
            break;
        case R.id.menu_info:
            menuInfo();
            break;
        case R.id.menu_share_favs:
            menuShareFavs();
            break;
        case R.id.menu_to_comics:
            ComicActivity.launchHome(this);
            break;
        default:
            res = super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    protected void menuShareFavs() {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle("Upload your Favs");
        confirm.setMessage("Press 'ok' to send your Favorites "
                + "to the Comic Ranking (it's anonymized)");
        confirm.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shareFavs();
            }
        });
        confirm.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        confirm.show();
    }

    protected void shareFavs() {
        waitDialog = ProgressDialog.show(this, "", "Processing...", true);
        new Thread() {
            public void run() {
                // Uses Settings.Secure.ANDROID_ID unless it is null, empty or equal to the listed
                // constant. In that case a random id stored under "android_id" is reused, or a new
                // one is made: a UUID without hyphens (32 hex characters) is cut to 16 and
                // prefixed with "r", 17 characters in all, and committed before use.
                String android_id =
                        Settings.Secure.getString(RankingActivity.this.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                if (android_id == null || android_id.length() == 0
                        || android_id.equals("9774d56d682e549c")) {

                    SharedPreferences mPre = PreferenceManager
                            .getDefaultSharedPreferences(RankingActivity.this
                                    .getBaseContext());

                    // use old random android_id (if created previously) or create a new one
                    android_id = mPre.getString("android_id", "");

                    if (android_id.length() == 0) {
                        android_id = UUID.randomUUID().toString();
                        android_id = android_id.replace("-", "");
                        android_id = "r" + android_id.substring(0, Math.min(android_id.length(), 16));

                        SharedPreferences.Editor editor = mPre.edit();
                        editor.putString("android_id", android_id);
                        editor.commit();
                    }

                }
                else {
                    // obscure the "unique" id a bit, so that the original android_id cannot be guessed
                    String strStart = "^(.{7})(.+)$";
                    String strTarget = "$2$1";
                    // Moves the first 7 characters to the end, then reverses the result:
                    // "abcdefghij" becomes "hijabcdefg" and then "gfedcbajih". An id of 7 or fewer
                    // characters does not match the pattern and is only reversed.
                    android_id = android_id.replaceFirst(strStart, strTarget);
                    android_id = new StringBuffer(android_id).reverse().toString();
                }

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        "http://xkcd-ranking.example/postFavorites.php");

                try {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                            2);
                    // Sent as form fields "hash" and "favs"; the favorites are the same string the
                    // export writes.
                    nameValuePairs.add(new BasicNameValuePair("hash", android_id));
                    nameValuePairs.add(new BasicNameValuePair("favs", app.userPref()
                            .getFavoriteList()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    httpclient.execute(httppost);

                    // The response is not inspected; any request that completes without throwing
                    // counts as a success.
                    infoOnToast("Data successfully uploaded", false);
                    RankingActivity.this.runOnUiThread(new Runnable() { // UI thread
                        @Override
                        public void run() {
                            waitDialog.dismiss();
                            // Reloading shows a new wait dialog, so the current one is dismissed
                            // first.
                            loadRanking();
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including one from building the request, shows an error toast
                    // and closes the wait dialog.
                    infoOnToast("Error: Failed uploading Data - " + e.getMessage(), true);
                    RankingActivity.this.runOnUiThread(new Runnable() { // UI thread
                        @Override
                        public void run() {
                            waitDialog.dismiss();
                        }
                    });
                } finally {
                    // Runs on both paths, so the client's connections are released after success
                    // or failure.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    @Override
    public boolean onSearchRequested() {
        // Returns true without starting a search, so the search key does nothing on this screen.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Delegates to onConfigurationChangedBypass rather than to the parent's
        // onConfigurationChanged.
        super.onConfigurationChangedBypass(newConfig);
    }

}
