/*
 * Shows one what-if article in a WebView and handles moving between articles. onCreate builds the
 * layout and action bar, then starts a worker thread. That thread picks the requested ID from
 * intent extras or the remembered position, runs the startup clean-ups and calls loadWhatif.
 * loadWhatif uses a complete database record whose article file exists, or downloads the article
 * through WhatifDownloader while a progress dialog shows, or, in offline mode, asks to go online.
 * uiOrganize, showContent and the dialogs re-post themselves to the UI thread because worker
 * threads call them. Moving to another article starts a fresh instance through launchWhatifIntent,
 * passing the requested and previous IDs as extras.
 */
package com.belrizo.xkcd.whatif;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.R;
import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ComicView;
import com.belrizo.xkcd.dialogs.DownloadDialog;
import com.belrizo.xkcd.dialogs.ReferenceDialog;
import com.belrizo.xkcd.dialogs.SimpleHintDialog;
import com.belrizo.xkcd.utils.AppCrashHandler;
import com.belrizo.xkcd.utils.AssetCopier;
import com.belrizo.xkcd.utils.DownloadHelper;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.utils.OnSwitchNavigationListener;
import com.belrizo.xkcd.utils.Singlex;
import com.belrizo.xkcd.utils.SwipeEventCallback;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SwipeEventCallback so the ComicView registered in uiSetup can report horizontal
 * swipes to swipeEventHandling.
 */
public class WhatifActivity extends Activity implements SwipeEventCallback {

    
    /*
     *  ===  K O N S T A N T E N  ==================================================================
     */
    
    public static final String EXTRA_KEY_REQEST_WHATIF_ID = "whatifID";
    /**
     * Extra holding the ID of the article the user came from; it drives the transition animations
     * and lets showContent close a launching instance that showed the same article.
     */
    public static final String EXTRA_KEY_PREV_WHATIF_ID = "prevWhatifID";
    /**
     * Ends in a slash because menuShare and menuOnWeb append the article ID and a path straight
     * after it.
     */
    private static final String whatifBaseUrl = "https://what-if.xkcd.com/";
    

    /*
     *  ===  V A R I A B L E N  ====================================================================
     */
    
    private static WhatifActivity previousActivity = null;
    
    /**
     * Application object that supplies user preferences, the database, the storage location and
     * toasts for every step below.
     */
    private ApplicationFrame app;
    /**
     * Replaced by a new downloader on each download attempt in downloadWhatifArticle.
     */
    private WhatifDownloader whatifDownloader;
    /**
     * Stays null until loadWhatif or a download assigns it, so the menu, back, swipe and position
     * code all check for null first.
     */
    private WhatifData currWhatif;
    /**
     * 0 means the newest article: searchForNewest launches ID 0, and downloadWhatifArticle then
     * takes the real ID from the downloaded data.
     */
    private int requestedWhatifID = 0;
    /**
     * Highest ID known to the database, read in loadWhatif; it is 0 until then, which keeps the
     * next button disabled.
     */
    private int maxWhatifID = 0;
    /**
     * -1 when no previous article was passed in the extras.
     */
    private int prevWhatifID = -1;
    
    /**
     * Set on the worker thread in setupActivity; the clean-ups, the MathJax check and all article
     * paths are built under this root.
     */
    private String STORAGE_DIR = "";
    /**
     * File names are appended to it directly, as in "article.html", so it serves as a path prefix
     * for the current article.
     */
    private String STORAGE_SUB_DIR = "";
    
    /**
     * Shows the article name, or "#id" or an ellipsis after a failure.
     */
    private TextView heading;
    private ComicView whatifview;
    /**
     * Created in onCreate but only shown by loadWhatif, so every dismiss site has to cope with a
     * dialog that is not showing.
     */
    private DownloadDialog loadingDialog;
    /**
     * Maps an image file name to its title text; a background task fills it while long-clicks on
     * the UI thread read it, which is why the map is synchronized.
     */
    private final Map<String, String> imageTitleTexts = Collections.synchronizedMap(new HashMap<String, String>(10));
    

    /*
     *  === M E T H O D E N ===================================================================
     */

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework call comes first so the window exists before setContentView inflates into
        // it.
        super.onCreate(savedInstanceState);

        // The cast depends on the manifest naming ApplicationFrame as the application class.
        app = ((ApplicationFrame) getApplicationContext());
        // Created here on the UI thread because dialogs need a looper thread; the worker threads
        // only show or update it through runOnUiThread.
        loadingDialog = new DownloadDialog(this, "Loading...");
        loadingDialog.setIndeterminate(true);

        // The layout has to be inflated before uiSetup, since uiSetup looks its views up by ID.
        setContentView();
        uiSetup();

        // List navigation in the action bar exists only from Honeycomb on; older devices get no
        // switcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionbar = getActionBar();
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            // The drop-down entries come from a string array, and OnSwitchNavigationListener
            // reacts when another entry is picked.
            ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
                    this, R.array.actionbar_switch,
                    android.R.layout.simple_dropdown_item_1line);
            list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            actionbar.setListNavigationCallbacks(list, new OnSwitchNavigationListener(this));

            // From Lollipop on the home icon is hidden by default, so it is enabled explicitly
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionbar.setDisplayShowHomeEnabled(true);
                actionbar.setIcon(R.drawable.ic_actionbar_whatif);
            }
        }

        // setupActivity reads the database and may copy or delete files, so it runs off the UI
        // thread and posts its view changes back.
        new Thread(new Runnable() {
            public void run() {
                setupActivity();
            }
        }).start();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onStart() {
        // Position 1 in the navigation list is the what-if entry, and it is re-selected so the
        // spinner stays correct when the user returns here.
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setSelectedNavigationItem(1);
        }
        // Records this article as the last position when the activity comes back to the front;
        // before the first load there is nothing to save.
        if (currWhatif != null) {
            saveLastPosition();
        }
    }

    /** 
     * wählt Layout je nach Sytling aus. Kann mit theme-Attribute geändert werden
     */
    public void setContentView() {
        // Compares the theme preference with three names; any other value falls back to the violet
        // layout.
        final int layoutResID;
        if (app.userPref().theme.equals("Holo")) {
            layoutResID = R.layout.main_holo;
        } else if (app.userPref().theme.equals("Dark")) {
            layoutResID = R.layout.main_dark;
        } else if (app.userPref().theme.equals("Light")) {
            layoutResID = R.layout.main_light;
        } else {
            layoutResID = R.layout.main_violet;
        }
        // Calls the framework overload that takes a resource ID, not this no-argument method.
        setContentView(layoutResID);
    }

    /** 
     * Finds the views, sets up swipe handling and hides the navigation buttons not used here.
     */
    private void uiSetup() {
        heading = (TextView)findViewById(R.id.heading);
        // "center".equals is null-safe, so a missing alignment preference gives left alignment.
        heading.setGravity("center".equals(app.userPref().alignment) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);

        whatifview = (ComicView) findViewById(R.id.comicview);
        whatifview.setSwipeCallback(this);
        // Registering the WebView lets it take part in long-press context-menu handling alongside
        // onImageLongClick.
        registerForContextMenu(whatifview);

        Button button_navi_mark = (Button) findViewById(R.id.btn_navi_mark);
        Button button_navi_hint = (Button) findViewById(R.id.btn_navi_hint);
        Button button_navi_rand = (Button) findViewById(R.id.btn_navi_rand);
        // These buttons are hidden outright rather than disabled, because this screen never gives
        // them a meaning.
        button_navi_mark.setVisibility(View.GONE);
        button_navi_hint.setVisibility(View.GONE);
        button_navi_rand.setVisibility(View.GONE);
    }

    private void setupActivity() {
        // Read here on the worker thread; the clean-ups and loadWhatif below rely on it already
        // being set.
        STORAGE_DIR = app.getStorageLocation();
        
        Bundle extras = getIntent().getExtras();
        // An explicit ID in the extras wins; otherwise the remembered position is used if
        // remembering is on and it is positive; otherwise the ID stays 0, meaning newest.
        if (extras != null && extras.containsKey(EXTRA_KEY_REQEST_WHATIF_ID)) {
            requestedWhatifID = extras.getInt(EXTRA_KEY_REQEST_WHATIF_ID);
        } else if (app.userPref().rememberPosition && app.userPref().lastPositionWhatif > 0) {
            requestedWhatifID = app.userPref().lastPositionWhatif;
        }
        // Without this extra prevWhatifID keeps -1.
        if (extras != null && extras.containsKey(EXTRA_KEY_PREV_WHATIF_ID)) {
            prevWhatifID = extras.getInt(EXTRA_KEY_PREV_WHATIF_ID);
        }
        
        // The clean-ups run before loadWhatif so that any files they delete are found missing and
        // restored during the same load.
        execStartupSinglexes();
        loadWhatif();
    }
    
    private void execStartupSinglexes() {
        /*
         *  ===  One-time clean-up ======================================================
         */
        if (!app.userPref().offlineMode && app.userPref().storeToSD &&
                51 <= requestedWhatifID && requestedWhatifID <= 58) {
            // The key includes the requested ID, so each article from 51 to 58 gets its own
            // Singlex key. The block applies only when online and storing to SD.
            new Singlex(this, "uv481e6skixtn2sbtq87m013f_" + requestedWhatifID) {
                @Override protected void run() {
                    // Builds the same path that checkWhatifFiles tests, so removing the file makes
                    // loadWhatif download the article again.
                    String articleFile = STORAGE_DIR + "/" 
                            + WhatifDownloader.getArticleDirectory(requestedWhatifID) + "article.html";
                    File article = new File(articleFile);
                    if (article.exists()) {
                        article.delete();
                    }
                }
            };
        }
        /*
         *  ===  One-time clean-up 2 ====================================================
         */
        new Singlex(this, "mathjaxdelete_s3tq8bm043t") {
            // Removes the whole MathJax folder; checkMathJax, called next in loadWhatif, then
            // finds MathJax.js missing and copies the bundled assets back.
            @Override protected void run() {
                FileHelper.delete(STORAGE_DIR + "/mathjax/");
            }
        };
    }

    
    /**
     * When called on the UI thread, as from the Retry button or the online-mode dialog, it
     * restarts itself on a new thread. Database and network work therefore never block the UI.
     */
    private void loadWhatif() {
        if (ComicActivity.isInUIThread()) {
            new Thread(new Runnable() {
                public void run() {
                    loadWhatif();
                }
            }).start();
        } else {
            // The dialog can only be shown from the UI thread, so the worker posts the call and
            // goes on without waiting.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadingDialog.setIndeterminateAndShow(true);
                }
            });
            checkMathJax();
            // Refreshed on every load so the navigation buttons reflect articles stored since the
            // last load.
            maxWhatifID = app.DB().getMaxWhatifID();
            
            // Offline with no ID means newest, so the highest stored ID is shown instead of
            // downloading.
            if (app.userPref().offlineMode && requestedWhatifID == 0) {
                requestedWhatifID = maxWhatifID;
            }
            
            // Computed from the requested ID; when the ID is 0, downloadWhatifArticle recomputes
            // it with the real ID.
            STORAGE_SUB_DIR = STORAGE_DIR + "/" + WhatifDownloader.getArticleDirectory(requestedWhatifID);
            WhatifData storedData = app.DB().getWhatifData(requestedWhatifID);
            // A complete database record is trusted for the buttons, but the article file is still
            // checked separately because it can be deleted while the record stays.
            if (storedData != null && storedData.isComplete()) {
                currWhatif = storedData;
                uiOrganize();
                checkWhatifFiles(requestedWhatifID);
            } else if (app.userPref().offlineMode) {
                // A placeholder with only the ID lets uiOrganize and the dialog callbacks read
                // currWhatif.id.
                currWhatif = new WhatifData(requestedWhatifID);
                requestOnlineMode(true, false);
            } else {
                downloadWhatifArticle();
            }
            // Runs after the branch so that a resolved newest request is stored under its real ID.
            saveLastPosition();
        }
    }
    
    private void checkWhatifFiles(int articleID) {
        // Passing true to toastArticleLoaded shows nothing, since only fresh downloads are
        // announced.
        if (FileHelper.exists(STORAGE_SUB_DIR + "article.html")) {
            toastArticleLoaded(true);
            showContent();
        } else {
            downloadWhatifArticle();
        }
    }

    private void checkMathJax() {
        File file = new File(STORAGE_DIR + "/mathjax/MathJax.js");
        if (!file.exists()) {
            // Copies the bundled mathjax asset folder under STORAGE_DIR whenever MathJax.js is
            // absent, for example after the clean-up above.
            new AssetCopier(this).copyAssets("mathjax", STORAGE_DIR + "/");
        }
    }
    
    private void downloadWhatifArticle() {
        // Built with the requested ID, which may be 0 for newest.
        whatifDownloader = new WhatifDownloader(app, requestedWhatifID);
        try {
            // Any IOException here or in the image or save steps skips the rest and lands in the
            // catch block's retry dialog.
            whatifDownloader.downloadArticle();
            // Taken from the downloader because it carries the real ID even when 0 was requested.
            currWhatif = whatifDownloader.getWhatifData();
            STORAGE_SUB_DIR = STORAGE_DIR + "/" + WhatifDownloader.getArticleDirectory(currWhatif.id);

            String articleFile = STORAGE_SUB_DIR + "article.html";
            // When the newest was requested and that article is already on disk, the image
            // download and save are skipped.
            if (requestedWhatifID == 0 && FileHelper.exists(articleFile)) {
                toastArticleLoaded(true);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Switches the dialog from a spinner to a bar; starting at 2 shows
                        // movement before the first image reports progress.
                        loadingDialog.setIndeterminate(false);
                        loadingDialog.setProgress(2);
                    }
                });
                // downloadImages runs on this worker thread, so each progress value is posted to
                // the UI thread before it touches the dialog.
                whatifDownloader.downloadImages(new WhatifDownloader.ProgressCallback() {
                    public void onProgressUpdate(final int percent) {
                        WhatifActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                loadingDialog.setProgress(percent);
                            }
                        });
                    }
                });
                // The article file is written only after the image downloads have returned.
                whatifDownloader.saveArticleFile();
                toastArticleLoaded(false);
            }
            // Both calls post themselves to the UI thread, and uiOrganize is posted first so the
            // buttons are set up before the content loads.
            uiOrganize();
            showContent();
            
            // Crash logs are checked on every download when storing to SD, otherwise on about one
            // in five downloads, since Math.random() is below 0.2 in roughly 20% of calls.
            if (app.userPref().storeToSD || Math.random() < 0.2) {
                AppCrashHandler.checkForCrashLogs(app);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The placeholder keeps the requested ID and an ellipsis as its name, so uiOrganize
            // can run and the header has text.
            currWhatif = new WhatifData(requestedWhatifID, getString(R.string.chr_ellipsis));
            uiOrganize();
            handleError(ErrorCode.FAIL_INFO);
        }

    }
    
    @SuppressLint("InlinedApi")
    private void uiOrganize() {
        // View changes must happen on the UI thread, so calls from worker threads are re-posted
        // and run later.
        if (!ComicActivity.isInUIThread()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    uiOrganize();
                }
            });
        } else {
            // setup buttons
            Button button_navi_frst = (Button) findViewById(R.id.btn_navi_frst);
            Button button_navi_prev = (Button) findViewById(R.id.btn_navi_prev);
            Button button_navi_next = (Button) findViewById(R.id.btn_navi_next);
            Button button_navi_last = (Button) findViewById(R.id.btn_navi_last);
            Button button_navi_id_v = (Button) findViewById(R.id.btn_navi_id_v);
            
            // First and previous exist only above article 1. Listeners read currWhatif.id when
            // clicked, not when attached.
            if (currWhatif.id > 1) {
                button_navi_frst.setEnabled(true);
                button_navi_frst.setFocusable(true);
                button_navi_frst.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        launchWhatifIntent(1);
                    }
                });
                button_navi_prev.setEnabled(true);
                button_navi_prev.setFocusable(true);
                button_navi_prev.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        launchWhatifIntent(currWhatif.id-1);
                    }
                });
            } else {
                button_navi_frst.setEnabled(false);
                button_navi_frst.setFocusable(false);
                button_navi_prev.setEnabled(false);
                button_navi_prev.setFocusable(false);
            }

            // Last jumps to the database maximum read at click time, so articles stored meanwhile
            // are included.
            if (currWhatif.id < maxWhatifID) {
                button_navi_next.setEnabled(true);
                button_navi_next.setFocusable(true);
                button_navi_next.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        launchWhatifIntent(currWhatif.id+1);
                    }
                });
                button_navi_last.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        launchWhatifIntent(app.DB().getMaxWhatifID());
                    }
                });
            } else {
                button_navi_next.setEnabled(false);
                button_navi_next.setFocusable(false);
                // On the newest known article, the last button looks for a newer one instead, and
                // its label changes to match.
                button_navi_last.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        searchForNewest();
                    }
                });
                button_navi_last.setText(R.string.btn_navi_lastq);
            }
            
            // IDs of 1000 and more drop the "#" on screens that are not large: 999 gives "#999"
            // everywhere, and 1000 gives "1000" on a phone but "#1000" on a tablet.
            boolean largeScreen = app.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || app.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            button_navi_id_v.setText((currWhatif.id >= 1000 && !largeScreen ? "" : "#") + currWhatif.id);
            // Tapping the ID label opens the full article list, the same as the menu entry.
            button_navi_id_v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    menuAll();
                }
            });
        }
    }

    private void toastArticleLoaded(boolean fromMemory) {
        if (!fromMemory) {
            // "%d" is replaced as plain text, so ID 42 puts "42" into the downloaded message.
            final String text = getString(R.string.toast_whatif_downloaded).replace("%d", "" + currWhatif.id);
            runOnUiThread(new Runnable() {
                public void run() {
                    app.showToast(text);
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showContent() {
        // Called from worker threads after downloads, so it re-posts itself to the UI thread like
        // uiOrganize.
        if (!ComicActivity.isInUIThread()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showContent();
                }
            });
        } else {
            heading.setText(DownloadHelper.fixDoubleUTF8(currWhatif.name));
            whatifview.getSettings().setBuiltInZoomControls(false);
            // Scripts have to run inside the stored article page, so JavaScript is turned on
            // before loading it.
            whatifview.getSettings().setJavaScriptEnabled(true);
            
            // Every link the page follows passes through this client; returning true keeps the
            // WebView itself from navigating.
            whatifview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i("shouldOverrideUrlLoading()", "url: " + url);
                    boolean result = true;
                    // A null URL returns false, leaving the WebView to handle it.
                    if (url == null) {
                        result = false;
                    } else if (url.startsWith("whatifref:")) {
                        String data;
                        try {
                            // Drops "whatifref" plus its colon, 10 characters, then URL-decodes
                            // the rest: "whatifref:Foo%20bar" shows "Foo bar" in a reference
                            // dialog.
                            data = URLDecoder.decode(url.substring("whatifref".length() + 1), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            data = "Failed loading reference";
                            e.printStackTrace();
                        }
                        new ReferenceDialog(WhatifActivity.this, data).show();

                    } else if (url.startsWith("whatifhvr:")) {
                        String data;
                        try {
                            // Same decoding for the "whatifhvr:" scheme, with the text shown in a
                            // simple hint dialog.
                            data = URLDecoder.decode(url.substring("whatifhvr".length() + 1), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            data = "Failed loading data";
                            e.printStackTrace();
                        }
                        new SimpleHintDialog(WhatifActivity.this, data).show();

                    } else {
                        // Any other link is handed to another app; when no app can open it, the
                        // error is only logged and the article stays.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Log.w("URI", url);
                        }
                    }
                    return result; 
                }   
            });

            // Built from currWhatif.id, so it points at the real article even when 0 was
            // requested.
            final String articleFile = STORAGE_DIR + "/" + WhatifDownloader.getArticleDirectory(currWhatif.id) + "article.html";
            whatifview.loadUrl("file://" + articleFile);
            // Long-presses show the title text of an image, taken from the map filled by
            // loadImageHoverTexts.
            whatifview.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    Log.d("whatifview.OnLongClickListener", "event");
                    return onImageLongClick(v);
                }
            });
            
            try {
                // Exceptions are swallowed because the dialog may not be attached or showing at
                // this point.
                loadingDialog.dismiss();
            } catch (Exception e) {}
            
            // previousActivity is set only when the newest is requested. If the newest turns out
            // to be the article the launcher already showed, the launcher is finished and its own
            // previous ID taken over. Viewing 100 that came from 99, asking for newest returns
            // 100, so the old instance closes and back leads to 99.
            if (previousActivity != null && currWhatif.id == prevWhatifID) {
                prevWhatifID = previousActivity.prevWhatifID;
                previousActivity.finish();
                previousActivity = null;
            }
            
            // Parsing starts after the page load has begun, so a long-press that comes very early
            // may still find no title.
            loadImageHoverTexts(articleFile);
        }
    }
    
    
    private void loadImageHoverTexts(final String articleFile) {
        // The article file is read in the background so parsing never holds up the UI thread.
        new AsyncTask<Void, Void, Void> () {
            @Override protected Void doInBackground(Void... nul) {
                try {
                    String html = FileHelper.readFile(articleFile);
                    
                    // Attributes can come in either order, so one pattern covers title before src
                    // and the other src before title. Values may not contain quotes or '>'.
                    Pattern pattern1 = Pattern.compile("<img[^>]+title=\"([^\">]+)\"[^>]+src=\"([^\">]+)\"", Pattern.CASE_INSENSITIVE);
                    Matcher matcher1 = pattern1.matcher(html);
                    Pattern pattern2 = Pattern.compile("<img[^>]+src=\"([^\">]+)\"[^>]+title=\"([^\">]+)\"", Pattern.CASE_INSENSITIVE);
                    Matcher matcher2 = pattern2.matcher(html);
                    

                    String imageName;
                    String imageTitle;
                    // matcher1 is drained first, then matcher2; each find() continues after its
                    // previous match, and the loop ends when both find nothing.
                    while (true) {
                        if (matcher1.find()) {
                            imageName = matcher1.group(2);
                            imageTitle = matcher1.group(1);
                        } else if (matcher2.find()) {
                            imageName = matcher2.group(1);
                            imageTitle = matcher2.group(2);
                        } else {
                            break;
                        }
                        // The key is only the file name, so "img/a/fig1.png" becomes "fig1.png",
                        // the same way onImageLongClick trims the WebView's image URL.
                        imageName = imageName.substring(imageName.lastIndexOf('/') + 1);
                        // Titles are stored as raw attribute text, so entities such as &quot; are
                        // turned into plain text before display.
                        imageTitle = Html.fromHtml(imageTitle).toString();
                        // A repeated file name keeps the last title found.
                        imageTitleTexts.put(imageName, imageTitle);
                    }
                } catch (IOException e) {
                    // If the file cannot be read, the map is left unchanged and long-presses show
                    // an ellipsis.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
    
    
    private void searchForNewest() {
        // Offline, this asks to go online with the newest as the target and no skip button;
        // online, it launches ID 0, which downloads the newest.
        if (app.userPref().offlineMode) {
            requestOnlineMode(false, true);
        } else {
            launchWhatifIntent(0);
        }
    }
    
    
    private void saveLastPosition() {
        if (app.userPref().rememberPosition) {
            // Prefers the loaded ID; an unresolved newest request (0) or the -1 placeholder is
            // never saved, because of the check below.
            int id = currWhatif != null ? currWhatif.id : requestedWhatifID;
            if (id > 0) {
                app.userPref().lastPositionWhatif = id;
                app.savePreferences();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (currWhatif != null) {
            // The animation reflects direction: coming back to 10 from 11 plays the forward pair,
            // from 9 the backward pair, and with no previous ID (-1 or 0) plain close animations
            // are used unless this is the task root.
            if (prevWhatifID > currWhatif.id) {
                overridePendingTransition(R.anim.next_in, R.anim.next_out);
            } else if (prevWhatifID > 0) {
                overridePendingTransition(R.anim.prev_in, R.anim.prev_out);
            } else if (!isTaskRoot()) {
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        }
    }
    
    
    private boolean onImageLongClick(View v) {
        Log.d("onImageLongClick", "called");
        // Only image hits are handled. The hit's extra is the image URL, trimmed to its file name
        // to match the map keys.
        if (v instanceof WebView) {
            HitTestResult result = ((WebView) v).getHitTestResult();
            if (result.getType() == HitTestResult.IMAGE_TYPE) {
                Log.d("onImageLongClick", "image hit");
                String imageURL = result.getExtra();
                if (imageURL != null) {
                    String imageName = imageURL.substring(imageURL.lastIndexOf('/') + 1);
                    String titleText = imageTitleTexts.get(imageName);
                    // Images without a stored title show an ellipsis.
                    titleText = titleText == null ? getString(R.string.chr_ellipsis) : titleText;
                    new SimpleHintDialog(this, titleText).show();
                    // Returning true consumes the long-press so no other handling follows.
                    return true;
                }
            }
        }
        // False leaves the long-press to the rest of the view's handling.
        return false;
    }



    /**
     * Posts to the UI thread so worker threads, such as the skip search, can call it.
     */
    protected void launchWhatifIntent(final int newWhatifID) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(WhatifActivity.this, WhatifActivity.class);
                i.putExtra(EXTRA_KEY_REQEST_WHATIF_ID, newWhatifID);
                // The new instance gets this one's loaded ID as its previous ID, or the requested
                // ID if nothing has loaded yet.
                i.putExtra(EXTRA_KEY_PREV_WHATIF_ID, currWhatif != null ? currWhatif.id : requestedWhatifID);
                // This instance is remembered only when asking for the newest, so the new one can
                // close it in showContent if both show the same article.
                previousActivity = newWhatifID == 0 ? WhatifActivity.this : null;

                startActivity(i);
                // The forward animation plays for a higher ID or for the newest requested from a
                // specific article: from 5, going to 6 or to 0 slides forward and going to 4
                // slides back. Going from a request of 0 to 0 plays neither.
                if (newWhatifID > currWhatif.id
                        || (newWhatifID == 0 && requestedWhatifID != 0)) {
                    overridePendingTransition(R.anim.next_in, R.anim.next_out);
                } else if (newWhatifID < currWhatif.id && newWhatifID > 0) {
                    overridePendingTransition(R.anim.prev_in, R.anim.prev_out);
                }
            }
        });
    }        


    /**
     * Posts the toast so it can be called from any thread.
     */
    public void infoOnToast(final String msg, final boolean long_duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(WhatifActivity.this, msg, long_duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }   
        });
    }

    
    private void handleError(final int code) {
        // Download failures are reported from the worker thread, so the dialog work is re-posted
        // to the UI thread.
        if (!ComicActivity.isInUIThread()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleError(code);
                }
            });
        } else {
            // No dialog or page is shown once the activity is finishing.
            if (!isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {}
                }
                if (code == ErrorCode.FAIL_INFO) {
                    final AlertDialog tryagain = new AlertDialog.Builder(this).create();
                    tryagain.setCancelable(false);
                    tryagain.setTitle(R.string.dialog_try_again_whatif_t);
                    tryagain.setMessage(getString(R.string.dialog_try_again_whatif));
                    // The dialog cannot be cancelled, so every exit goes through one of these
                    // three buttons.
                    tryagain.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Runs on the UI thread, so loadWhatif moves itself to a new thread.
                            loadWhatif();
                        }
                    });
                    tryagain.setButton(DialogInterface.BUTTON_NEUTRAL, "Offline Mode", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            app.userPref().offlineMode = true;
                            app.savePreferences();
                            // The placeholder carries the previous ID so launchWhatifIntent picks
                            // the right animation: coming from 9 and retrying 10 offline slides
                            // forward.
                            currWhatif = new WhatifData(prevWhatifID);
                            // Restarts on the same request, now taking the offline branch of
                            // loadWhatif, and closes this instance.
                            launchWhatifIntent(requestedWhatifID);
                            finish();
                        }
                    });
                    tryagain.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // When the newest was requested and the highest database ID is already
                            // downloaded, that article loads instead of failing.
                            if (requestedWhatifID == 0 && maxWhatifID > 0 
                                    && WhatifDownloader.isDownloaded(app, maxWhatifID)) {
                                requestedWhatifID = maxWhatifID;
                                loadWhatif();
                            } else {
                                handleError(ErrorCode.ABORTED);
                            }
                        }
                    });
                    tryagain.show();
                    
                } else if (code == ErrorCode.ABORTED || code == ErrorCode.IS_OFFLINE) {
                    // Without a usable ID the header shows an ellipsis; otherwise it shows "#id"
                    // above a fixed failure page.
                    final String s = currWhatif == null || currWhatif.id < 1 ? getString(R.string.chr_ellipsis) : "#" + currWhatif.id;
                    heading.setText(s);
                    whatifview.loadData("<html><body>What if <i>something failed</i>?</body></html>", "text/html", "UTF-8");
                }
            }   
        }
    }
    
    /**
     * withSkip adds a button to jump to a nearby stored article; toLoadNewest decides what the
     * online and cancel buttons do.
     */
    private void requestOnlineMode(final boolean withSkip, final boolean toLoadNewest) {
        if (!ComicActivity.isInUIThread()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    requestOnlineMode(withSkip, toLoadNewest);
                }
            });
        } else {
            if (!isFinishing()) {
                final AlertDialog reqonlinemode = new AlertDialog.Builder(this).create();
                reqonlinemode.setCancelable(false);
                reqonlinemode.setTitle(R.string.dialog_offline_mode_t);
                reqonlinemode.setMessage(getString(R.string.dialog_offline_mode));
                reqonlinemode.setButton(DialogInterface.BUTTON_POSITIVE, "Online Mode", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        app.userPref().offlineMode = false;
                        app.savePreferences();
                        // Once online, searchForNewest launches ID 0 instead of opening this
                        // dialog again.
                        if (toLoadNewest) {
                            searchForNewest();
                        } else {
                            loadWhatif();
                        }
                    }
                });
                if (withSkip) {
                    reqonlinemode.setButton(DialogInterface.BUTTON_NEUTRAL, "Skip Article", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // The neighbour search runs off the UI thread, and launchWhatifIntent
                            // posts back to it.
                            new Thread(new Runnable() {
                                public void run() {
                                    int skipTargetIdOriginal;
                                    // The search goes forward when the user came from a lower ID;
                                    // a previous ID of -1 also counts as lower. Otherwise it goes
                                    // backward, and article 1 skips to itself.
                                    if (prevWhatifID != 0 && prevWhatifID < requestedWhatifID)
                                        skipTargetIdOriginal = requestedWhatifID + 1;
                                    else if (requestedWhatifID == 1)
                                        skipTargetIdOriginal = 1;
                                    else
                                        skipTargetIdOriginal = requestedWhatifID - 1;
                                    int skipTargetID = skipTargetIdOriginal;
                                    // Walks while strictly between 1 and the maximum and not yet
                                    // downloaded. With request 20, previous 19 and maximum 30, it
                                    // stops at 23 if 21 and 22 are missing.
                                    while (1 < skipTargetID && skipTargetID < maxWhatifID 
                                            && !WhatifDownloader.isDownloaded(app, skipTargetID)) {
                                        if (prevWhatifID != 0 && prevWhatifID < requestedWhatifID)
                                            skipTargetID++;
                                        else
                                            skipTargetID--;
                                    }
                                    // Inside the bounds a downloaded article was found; at a
                                    // bound, the search fell through to 1 or the maximum, and the
                                    // plain neighbour, 21 in that example, is launched instead.
                                    if (1 < skipTargetID && skipTargetID < maxWhatifID) {
                                        launchWhatifIntent(skipTargetID);
                                    } else {
                                        launchWhatifIntent(skipTargetIdOriginal);
                                    }
                                }   
                            }).start();
                        }
                    });
                }
                // When looking for the newest, cancelling just keeps the current article;
                // otherwise the placeholder gets its buttons and the offline failure page.
                reqonlinemode.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!toLoadNewest) {
                            uiOrganize();
                            handleError(ErrorCode.IS_OFFLINE);
                        }
                    }
                });
                reqonlinemode.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_whatif, menu);
        return true;
    }
    

    @Override
    public boolean onMenuOpened (int featureId, Menu menu) {
        // The check mark is refreshed each time the menu opens because the offline preference can
        // change elsewhere, such as through the Offline Mode button.
        if (menu != null) {
            MenuItem menuOffmode = menu.findItem(R.id.menu_offlinemode);
            menuOffmode.setChecked(app.userPref().offlineMode);
        }
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handled items return true; anything else goes to the framework.
        switch (item.getItemId()) {
            case R.id.menu_to_comics : 
                menuToComics();
                break;
            case R.id.menu_settings : 
                menuSettings();
                break;
            case R.id.menu_info :
                menuInfo();
                break;
            case R.id.menu_all :
                menuAll();
                break;
            case R.id.menu_download_all :
                menuDownloadAll();
                break;
            case R.id.menu_offlinemode :
                menuOfflineMode(item);
                break;
            case R.id.menu_reload :
                menuReload();
                break;
            case R.id.menu_share :
                menuShare();
                break;
            case R.id.menu_whatif_onweb :
                menuOnWeb();
                break;
            default :
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    private void menuToComics() {
        Intent i = new Intent(this, ComicActivity.class);
        // Starts the comic screen with the new-task flag and plays the close animation, since this
        // leaves the what-if section.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }    

    protected void menuAll() { 
        Intent i = new Intent(this, ListAllActivity.class);
        // The list receives the current ID under the previous-ID key when one is known.
        if (currWhatif != null && currWhatif.id > 0) {
            i.putExtra(EXTRA_KEY_PREV_WHATIF_ID, currWhatif.id);
        }
        startActivity(i);
    }   

    protected void menuDownloadAll() { 
        Intent i = new Intent(this, DownloadAllWhatifActivity.class);
        startActivity(i);
    }   
    
    protected void menuOfflineMode(MenuItem item) {
        // Toggles and saves the preference, then mirrors it in the check mark; an article already
        // shown stays as it is.
        app.userPref().offlineMode = !app.userPref().offlineMode;
        app.savePreferences();
        item.setChecked(app.userPref().offlineMode);
    }
    
    private void menuReload() {
        Log.d("menuReload()", "currWhatif is " + (currWhatif == null ? "null" : "ok"));
        if (currWhatif != null) {
            
            // Deleting the article folder and its database record forces loadWhatif to download
            // everything again.
            boolean exists = FileHelper.exists(STORAGE_SUB_DIR);
            Log.d("menuReload()", STORAGE_SUB_DIR + " does " + (exists ? "" : "not ") + "exist");
            if (exists) {
                boolean deleted = FileHelper.delete(STORAGE_SUB_DIR);
                Log.d("menuReload()", "Deleting " + STORAGE_SUB_DIR + " " + (deleted ? "succeeded" : "failed"));
            }

            app.DB().deleteWhatifData(currWhatif.id);
            // Offline, loadWhatif would find no record, so the user is asked to go online first.
            if (app.userPref().offlineMode) {
                requestOnlineMode(false, false);
            } else {
                // loadWhatif would move itself off the UI thread anyway; starting a thread here
                // has the same effect.
                new Thread(new Runnable() {
                    public void run() {
                        loadWhatif();
                    }
                }).start();
            }
        }
    }
    
    protected void menuInfo() { 
        Intent i = new Intent(this, InfoHelpActivity.class);
        startActivity(i);
    }

    protected void menuSettings() { 
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }

    private void menuShare() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subj));
        if (currWhatif != null && currWhatif.id > 0) {
            // For article 42 the shared text is its name followed by the base URL with "42/"
            // added.
            i.putExtra(Intent.EXTRA_TEXT, currWhatif.name + " " + whatifBaseUrl + currWhatif.id + "/");
        } else {
            i.putExtra(Intent.EXTRA_TEXT, "xkcd what if? " + whatifBaseUrl);
        }
        startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
    }

    private void menuOnWeb() {
        // Article 42 opens the base URL plus "42/index.html"; without an ID the site's start page
        // opens.
        String target = whatifBaseUrl + ((currWhatif != null && currWhatif.id > 0) ? currWhatif.id + "/index.html" : "");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        startActivity(i);
    }

    /**
     * Static so other activities can open the highest article stored in the database without an
     * instance of this one.
     */
    public static void launchHome(Activity activity) {
        int newWhatifID = ((ApplicationFrame) activity.getApplicationContext()).DB().getMaxWhatifID();
        
        Intent i = new Intent(activity, WhatifActivity.class);
        i.putExtra(EXTRA_KEY_REQEST_WHATIF_ID, newWhatifID);
        activity.startActivity(i);
    }


    @Override
    public boolean swipeEventHandling(int event) {
        // Returns whether the swipe was used: -1 at article 1 returns false, and 1 past the known
        // maximum searches for a newer article.
        boolean success = false;
        if (currWhatif != null) {
            // -1: swipe towards the previous article, 1: swipe towards the next one
            if (event == -1 && app.userPref().swipeNavigation) {
                if (currWhatif.id <= 1) {
                    return false;
                } else {
                    launchWhatifIntent(currWhatif.id - 1);
                    success = true;
                }
            } else if (event == 1 && app.userPref().swipeNavigation) {
                if (currWhatif.id >= maxWhatifID) {
                    searchForNewest();
                } else {
                    launchWhatifIntent(currWhatif.id + 1);
                }
                success = true;
            }
        }
        return success;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and the field cleared so the released view is not used again.
        if (whatifview != null) {
            whatifview.destroy();
            whatifview = null;
        }
    }

    /**
     * Plain int codes compared with == in handleError; values not listed in its branches show
     * nothing.
     */
    private static final class ErrorCode {
        public static final int FAIL_INFO = 1, ABORTED = 3, IS_OFFLINE = 4;
    }
}
