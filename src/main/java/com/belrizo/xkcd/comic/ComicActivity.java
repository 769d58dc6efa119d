/*
 * Displays one comic per activity instance. start sets up the theme layout and action bar on the
 * UI thread, then a worker thread reads preferences and intent extras and calls loadComicInfo.
 * loadComicInfo takes the comic data from the local DB or downloads it through ComicDownloader,
 * and checkImageFile then shows a stored image or downloads one. DB and network work runs off the
 * UI thread, and every view change is posted back with runOnUiThread, using isInUIThread to decide
 * whether to hop threads. Button and swipe navigation to another comic starts a fresh
 * ComicActivity through launchComicIntent, which passes the current ID as prevComicID so back
 * animations can choose a direction. The loadingProgress field records how far loading got, which
 * lets configuration changes and the hint decide what can be redrawn.
 */
package com.belrizo.xkcd.comic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.NewContentCheckerReceiver;
import com.belrizo.xkcd.R;
import com.belrizo.xkcd.dialogs.DownloadDialog;
import com.belrizo.xkcd.dialogs.FileChooserDialog;
import com.belrizo.xkcd.dialogs.HintDialog;
import com.belrizo.xkcd.dialogs.NavigationPanel;
import com.belrizo.xkcd.utils.AppCrashHandler;
import com.belrizo.xkcd.utils.DownloadHelper;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.utils.OnSwitchNavigationListener;
import com.belrizo.xkcd.utils.Singlex;
import com.belrizo.xkcd.utils.SwipeEventCallback;
import com.belrizo.xkcd.whatif.WhatifActivity;

import java.io.File;
import java.io.IOException;

/**
 * The activity to handle when a comic is displayed.
 * Comic navigation can be done with the button panel and with swiping on the screen.
 */
public class ComicActivity extends Activity implements SwipeEventCallback {
    
    /**
     * Intent extra key read in setupActivity. launchComicIntent and launchComicIntentFromList
     * write the same string as a literal, so the two must stay equal.
     */
    public static final String EXTRA_KEY_COMIC_ID = "comicID";
    /**
     * Read in setupActivity into prevComicID. launchComicIntent writes the same key as a literal
     * and fills it with the ID that was on screen.
     */
    public static final String EXTRA_KEY_PREV_COMIC_ID = "prevComicID";
    /**
     * When true on a redelivered intent, onNewIntent runs the whole start sequence again. Any
     * other redelivered intent is only stored with setIntent.
     */
    public static final String EXTRA_KEY_FROM_NOTIFICATION = "fromNotification";
    
    /**
     * Base directory for comic images. setupActivity sets it on a worker thread.
     * execStartupSinglexes joins it with the comic directory and the ID to build file paths.
     */
    private String STORAGE_DIR;
    
    protected ApplicationFrame app;
    
    /**
     * True when the user has not chosen SD storage. In that case onStop deletes the current image
     * file and the startup cleanup in execStartupSinglexes is skipped.
     */
    private boolean storeToCache;
    
    /**
     * Created in start before any loading begins. It is shown indeterminate while comic info loads
     * and with percentages during the image download. showComic or handleError dismisses it.
     */
    private DownloadDialog loadingDialog;
    protected ProgressDialog waitDialog;
    
    private ComicView comicview;
    private TextView heading;
    private HintDialog hintDialog;
    
    /**
     * Replaced on every loadComicInfo pass. downloadImage and downloadComicData rely on it having
     * been built for the current requested comic.
     */
    private ComicDownloader comicDownloader;
    /**
     * Holds one of the LoadingProgress constants. Callers compare it with >= and ==, so the
     * numeric order of those constants matters.
     */
    private int loadingProgress; //short cut for internal error handling
    
    /**
     * The comic on screen. On failures it may be a placeholder ComicData that carries little more
     * than an ID, which uiOrganize and handleError still read.
     */
    private ComicData currComic;
    /**
     * ID asked for by the intent or the remembered position. 0 means the newest comic, and offline
     * mode replaces 0 with maxComicID in loadComicInfo.
     */
    private int requestedComicID = 0;
    /**
     * Highest comic ID known to the DB. It is refreshed on each loadComicInfo pass and after
     * downloads, and it bounds the next, random and list navigation.
     */
    private int maxComicID = 0;
    
    /**
     * ID shown by the activity that launched this one. It steers the back animation and the
     * direction of the Skip Comics search.
     */
    private int prevComicID = 0;
    /**
     * Static link to the activity that requested the newest comic (ID 0). showComic finishes that
     * activity once this one shows a comic whose ID equals prevComicID.
     */
    private static ComicActivity previousActivity = null;
    
    /**
     * Written by uiIsWidemode and compared with in onConfigurationChanged, so the layout is
     * rebuilt only when the orientation really changes.
     */
    private int currOrientation;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is delegated to start, so onNewIntent can repeat it for notification intents.
        super.onCreate(savedInstanceState);
        
        this.start();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setupActivity reads getIntent(). Without replacing the intent here, a restart would
        // reuse the old extras and load the previous comic.
        setIntent(intent);
        // Only intents flagged as coming from the notification trigger a full reload. Other
        // redelivered intents leave the shown comic untouched.
        if (intent.getBooleanExtra(EXTRA_KEY_FROM_NOTIFICATION, false)) {
            this.start();
        }
    }
    
    
    /**
     * Builds the dialog, layout and action bar on the UI thread, then hands preference reading, DB
     * access and loading to a worker thread so the UI is not blocked.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void start() {
        this.app = (ApplicationFrame) getApplicationContext();
        
        loadingDialog = new DownloadDialog(this, "Loading...");
        loadingDialog.setIndeterminate(true);
        
        // Must run before uiSetup, because uiSetup looks up views that exist only after the layout
        // is inflated.
        setContentView();
        
        uiSetup();
        
        // setup actionbar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionbar = getActionBar(); 
            actionbar.setDisplayShowTitleEnabled(false);
            // List navigation holds the section switcher. OnSwitchNavigationListener handles the
            // choice, and onStart resets the selection to the first entry.
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(this,
                    R.array.actionbar_switch, android.R.layout.simple_dropdown_item_1line);
            list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            actionbar.setListNavigationCallbacks(list, new OnSwitchNavigationListener(this));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionbar.setDisplayShowHomeEnabled(true);
                actionbar.setIcon(R.drawable.ic_actionbar);
            }
        }
        
        // Runs setupActivity on a worker thread. loadComicInfo then sees it is off the UI thread
        // and does its DB and network work directly, without spawning another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setupActivity();
                // remove the pending new comic notification
                NotificationManager notificationManager = 
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the new-comic notification, since opening this activity covers it.
                notificationManager.cancel(NewContentCheckerReceiver.NOTIFICATION_NEW_COMIC);
            }
        }).start();
    }
    
    
    /**
     * Chooses the comic to show. An explicit ID extra wins, then a remembered position above 0,
     * otherwise requestedComicID stays 0, meaning newest. Example: with no extras,
     * rememberPosition on and lastPosition 512, requestedComicID becomes 512.
     */
    private void setupActivity() {
        STORAGE_DIR = app.getStorageLocation();
        storeToCache = !app.userPref().storeToSD;
        
        // get some info from prev activity
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_KEY_COMIC_ID))
            requestedComicID = extras.getInt(EXTRA_KEY_COMIC_ID);
        else if (app.userPref().rememberPosition && app.userPref().lastPosition > 0)
            requestedComicID = app.userPref().lastPosition;
        // Debug output of the remember flag and the stored position.
        Log.d("lastPosition", Boolean.toString(app.userPref().rememberPosition) + " " + app.userPref().lastPosition);
        if (extras != null && extras.containsKey(EXTRA_KEY_PREV_COMIC_ID))
            prevComicID = extras.getInt(EXTRA_KEY_PREV_COMIC_ID);
        
        // Must run after requestedComicID is settled, because the cleanup is keyed on that ID.
        execStartupSinglexes();
        
        // start search for requested ID and display it
        loadingProgress = LoadingProgress.INIT;
        // Starts the load chain. This runs on the worker thread started in start, so loadComicInfo
        // does its work in place.
        loadComicInfo();
    }
    
    /**
     * Cleanup of prev versions of images and small fixes
     */
    private void execStartupSinglexes() {
        // Cleanup applies only online and only when images live in persistent storage. Cached
        // files are removed on onStop anyway.
        if (!app.userPref().offlineMode && !storeToCache) {
            // For this fixed set of IDs, an anonymous Singlex is built with a key made of a fixed
            // prefix plus the ID. Its run body deletes that comic's stored image files so they get
            // downloaded again.
            switch (requestedComicID) {
            case 1080:
            case 1079: case 1000: case 273:
            case 1071: case 832:
            case 256: case 930:
            case 802:
            case 1127:
            case 1040: case 657:
                new Singlex(this, "7vk81e6spi05ngsbtw8smx13g_" + requestedComicID) {
                    @Override
                    protected void run() {
                        // Example path: STORAGE_DIR + "/" + the comic directory + "1080", then
                        // each extension is appended in turn, including the partial ".tmp" file.
                        String pathWithoutExt = STORAGE_DIR + "/" + ComicDownloader.getComicDirectory(requestedComicID) + requestedComicID;
                        String[] exts = { ".jpg", ".jpeg", ".png", ".gif", ".tmp"};
                        for (String ext : exts) {
                            File img = new File(pathWithoutExt + ext);
                            if (img.exists())
                                img.delete();
                        }
                    }
                };
                break;
            }
        }
    }
    
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onStart() {
        // Only an exact ComicActivity runs this block; subclasses skip it.
        super.onStart();
        
        if (this.getClass() == ComicActivity.class) {
            // Resets the action bar list to its first entry, so returning from another section
            // shows the comic entry as selected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
                getActionBar().setSelectedNavigationItem(0);
            
            // Saves the position again when the activity becomes visible, so the remembered comic
            // follows whichever activity the user is looking at.
            if (currComic != null)
                saveLastPosition();
            
            // Resumes the comic view that onStop paused.
            if (comicview != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                comicview.onResume();
        }
    }
    
    
    /**
     * Maps the theme preference string to a layout. Any value other than Holo, Dark or Light falls
     * back to the violet layout. This no-argument overload then calls the framework's int version.
     */
    public void setContentView() {
        int layoutResID;
        if (app.userPref().theme.equals("Holo"))
            layoutResID = R.layout.main_holo;
        else if (app.userPref().theme.equals("Dark"))
            layoutResID = R.layout.main_dark;
        else if (app.userPref().theme.equals("Light"))
            layoutResID = R.layout.main_light;
        else
            layoutResID = R.layout.main_violet;
        setContentView(layoutResID);
    }
    
    
    /**
     * Entry point for loading. If called on the UI thread, it restarts itself on a new worker
     * thread, because it queries the DB and may download.
     */
    private void loadComicInfo() {
        if (isInUIThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadComicInfo();
                }
            }).start();
        } else {
            // show dialog 
            // Note: without handler this dialog is not visible
            runOnUiThread(new Runnable() {
                // Posted to the UI thread because this branch runs on a worker. The indeterminate
                // dialog covers the info lookup.
                public void run() {
                    loadingDialog.setIndeterminateAndShow(true);
                }});
            
            // Refreshed on every load, so buttons and bounds checks reflect comics added by
            // downloads since the last pass.
            maxComicID = app.DB().getMaxComicID();
            
            // update offlinemode requestedComicID if user blindly pressed latest/newest
            if (app.userPref().offlineMode && requestedComicID == 0)
                requestedComicID = maxComicID;
            
            // When the DB holds a complete entry, no network is needed. The existing downloader is
            // replaced with one built from the stored data, and the image check follows.
            ComicData storedData = app.DB().getComicData(requestedComicID);
            if (storedData != null && storedData.isComplete()) {
                // info avail >> set ComicData and check for image file
                comicDownloader = new ComicDownloader(app, storedData);
                currComic = comicDownloader.getComicData();
                // Marks info as loaded before uiOrganize, so a rotation can redraw the buttons
                // even if the image fails later.
                loadingProgress = LoadingProgress.LOADED_INFO;
                uiOrganize();
                checkImageFile();
            } else {
                // no info avail >> create ComicDownloader
                comicDownloader = new ComicDownloader(app, requestedComicID);
                // Offline with no stored data: a bare placeholder with only the ID is created, and
                // the online dialog offers Skip Comics to jump to a downloaded neighbour.
                if (app.userPref().offlineMode) {
                    currComic = new ComicData(app,requestedComicID);
                    requestOnlineMode(true, false);
                } else 
                    downloadComicData();
            }
        }
    }
    

    /**
     * Runs on the worker thread from loadComicInfo. On success it refreshes maxComicID, marks info
     * as loaded, updates the buttons and continues with the image. After that it checks for crash
     * logs: every time when storeToSD is set, otherwise on roughly one call in five.
     */
    private void downloadComicData() {
        // get info from internet 
        try {
            // Blocking network call. An IOException skips the rest of the success path and goes to
            // the catch block below.
            comicDownloader.downloadData();
            currComic = comicDownloader.getComicData();
            
            // on success show loading progress
            // TODO make sure maxComicID correct on app restart
            maxComicID = app.DB().getMaxComicID();
            loadingProgress = LoadingProgress.LOADED_INFO;
            uiOrganize();
            checkImageFile();
            
            // check for crash logs
            if (app.userPref().storeToSD || (Math.random() < 0.2))
                AppCrashHandler.checkForCrashLogs(app);
            
        } catch (IOException ioe) {
            // else quit with error
            ioe.printStackTrace();
            // Raises maxComicID to the requested ID so uiOrganize keeps next navigation consistent
            // with the placeholder. Example: DB max 2000 and requested 2010 give max 2010 and
            // placeholder 2010. Requested 0 gives placeholder 2000.
            maxComicID = Math.max(app.DB().getMaxComicID(), requestedComicID);
            int comicId = requestedComicID > 0 ? requestedComicID : maxComicID;
            // Placeholder with an ellipsis name, so uiOrganize and handleError have a comic to
            // read while the error dialog is open.
            currComic = new ComicData(app, comicId, getString(R.string.chr_ellipsis), "", "", "", 1);
            // Both calls post to the UI thread from this worker, so the error dialog is queued
            // before the buttons are rebuilt.
            handleError(ErrorCode.FAIL_INFO);
            uiOrganize();
        }
    }
    
    
    /**
     * Looks up the heading and comic view, wires the swipe callbacks and shows the top buttons
     * only in wide mode. onConfigurationChanged calls it again after rotation.
     */
    private void uiSetup() {
        heading = (TextView) findViewById(R.id.heading);
        // The center setting centres the heading; every other alignment value leaves it
        // left-aligned.
        heading.setGravity("center".equals(app.userPref().alignment) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT );
        
        comicview = (ComicView) findViewById(R.id.comicview);
        comicview.setSwipeCallback(this);
        comicview.setSwipeShiftListener(swipeShiftListener);
        
        Button button_navi_id_v = (Button) findViewById(R.id.btn_navi_id_v);
        Button button_navi_mark = (Button) findViewById(R.id.btn_navi_mark);
        Button button_navi_hint = (Button) findViewById(R.id.btn_navi_hint);
        // uiIsWidemode also records currOrientation as a side effect.
        int i = uiIsWidemode() ? View.VISIBLE : View.GONE;
        button_navi_id_v.setVisibility(i);
        button_navi_mark.setVisibility(i);
        button_navi_hint.setVisibility(i);
    }
    
    
    /**
     * Rebuilds the enabled state and click listeners of all navigation buttons from currComic and
     * maxComicID. It hops to the UI thread when called from a worker and reads currComic, so it
     * must run only after currComic is set.
     */
    @SuppressLint("InlinedApi")
    private void uiOrganize() {
        if (!isInUIThread())
            runOnUiThread(new Runnable() {
                public void run() {
                    uiOrganize();
                }});
        else {
            Button button_navi_frst = (Button) findViewById(R.id.btn_navi_frst);
            Button button_navi_prev = (Button) findViewById(R.id.btn_navi_prev);
            Button button_navi_rand = (Button) findViewById(R.id.btn_navi_rand);
            Button button_navi_next = (Button) findViewById(R.id.btn_navi_next);
            Button button_navi_last = (Button) findViewById(R.id.btn_navi_last);
            Button button_navi_id_v = (Button) findViewById(R.id.btn_navi_id_v);
            Button button_navi_mark = (Button) findViewById(R.id.btn_navi_mark);
            Button button_navi_hint = (Button) findViewById(R.id.btn_navi_hint);

            // prev comic navigation buttons
            if(currComic.id > 1) {
                // First and previous are available only above comic 1. At comic 1 both are
                // disabled and lose focusability.
                button_navi_frst.setEnabled(true);
                button_navi_frst.setFocusable(true);
                button_navi_frst.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Jumps to comic 1.
                        launchComicIntent(1);
                    }});
                
                button_navi_prev.setEnabled(true);
                button_navi_prev.setFocusable(true);
                button_navi_prev.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        launchComicIntent(currComic.id - 1);
                    }});
                // A long press opens a panel listing up to seven earlier comics instead of
                // stepping one back.
                button_navi_prev.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showComicListNav(currComic.id-1, ComicNaviagtion.LIST_PREV);
                        return true;
                    }});
            } else {
                button_navi_frst.setEnabled(false);
                button_navi_frst.setFocusable(false);
                button_navi_prev.setEnabled(false);
                button_navi_prev.setFocusable(false);
            }

            // random comic nav button
            if(maxComicID > 2) {
                // Random needs more than two comics; with fewer, randomComic would mostly land on
                // the current one.
                button_navi_rand.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        randomComic();
                    }});
                button_navi_rand.setEnabled(true);
            } else
                button_navi_rand.setEnabled(false);

            // next comic navigation buttons
            if(currComic.id < maxComicID) {
                // Next is available only below maxComicID. At the newest comic the last button
                // changes role.
                button_navi_next.setEnabled(true);
                button_navi_next.setFocusable(true);
                button_navi_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchComicIntent(currComic.id + 1);
                    }});
                button_navi_next.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showComicListNav(currComic.id+1, ComicNaviagtion.LIST_NEXT);
                        return true;
                    }});
                
                button_navi_last.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the DB maximum again at click time, because a background download
                        // may have added newer comics since uiOrganize ran.
                        int newestID = app.DB().getMaxComicID(); // in case the DB has newer comics meanwhile
                        launchComicIntent(newestID);
                    }});
            } else {
                // At the newest known comic, next is disabled and the last button asks for a newer
                // comic through searchForNewest. Its label switches to the question variant.
                button_navi_next.setEnabled(false);
                button_navi_next.setFocusable(false);
                button_navi_last.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchForNewest();
                    }});
                button_navi_last.setText(R.string.btn_navi_lastq);
            }
            
            // top (wide mode) nav buttons
            if (uiIsWidemode()) {
                // The "#" prefix is kept on large screens and for IDs below 1000. Example: on a
                // normal phone, 999 shows "#999" but 1234 shows "1234".
                boolean largeScreen = (app.SCREEN_SIZE==Configuration.SCREENLAYOUT_SIZE_LARGE) || (app.SCREEN_SIZE==Configuration.SCREENLAYOUT_SIZE_XLARGE);
                button_navi_id_v.setText(((currComic.id<1000) || largeScreen ? "#":"") + currComic.id);
                button_navi_id_v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuAll();
                    }});
                
                // Gold text marks a favorite. addToFavorite sets the colour back to white on
                // removal.
                if (currComic.isFavorite())
                    button_navi_mark.setTextColor(0xFFFFCC00);
                button_navi_mark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(currComic.id);
                    }});
                
                button_navi_hint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHint();
                    }});
            }
        }
    }
    
    
    /**
     * Wide mode means an extra-large screen or landscape orientation. It also stores the current
     * orientation for onConfigurationChanged.
     */
    @SuppressLint("InlinedApi")
    private boolean uiIsWidemode() {
        boolean wideSize = app.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        currOrientation = getResources().getConfiguration().orientation;
        boolean landscape = (currOrientation == Configuration.ORIENTATION_LANDSCAPE);
        return (wideSize || landscape);
    }
    
    
    /**
     * launch latest Comic (in Offline Mode skip to newest DB entry)
     */
    private void searchForNewest() {
        // Offline, the online-mode dialog appears without Skip, and choosing Online re-enters this
        // method. Online, ID 0 is launched, which loadComicInfo treats as newest and which makes
        // launchComicIntent remember this activity.
        if (app.userPref().offlineMode) {
            requestOnlineMode(false, true); // handling in requestOnlineMode
        } else
            launchComicIntent(0);
    }
    
    
    /**
     * launch random Comic by ComicID from DB
     */
    private void randomComic() {
        // Draws an ID in 1..maxComicID and redraws while it equals the current ID, for at most
        // nine draws. Example: with max 2000 and Math.random() 0.5, (int)(1000 + 1) gives 1001.
        int rand;
        int max = 8;
        do {
            rand = (int) (Math.random() * maxComicID + 1);
            max--;
        } while (max >= 0 && rand == currComic.id);
        launchComicIntent(rand);
    }
    
    
    // 
    // show/hide window for quickjump and longclick
    // 
    
    private static final class ComicNaviagtion {
        /**
         * Direction codes for showComicListNav. PREV lists comics below the current one and
         * anchors the panel on the left; NEXT lists comics above it on the right.
         */
        final static int LIST_PREV = -1;
        final static int LIST_NEXT = +1;
    }
    
    /**
     * The quick-jump panel currently open, if any. onBackPressed dismisses it before normal back
     * handling.
     */
    private NavigationPanel naviPanel;
    
    /**
     * Replaces any open panel with a new one listing up to seven neighbours of the current comic.
     * Comics missing from the DB get a dash label.
     */
    public void showComicListNav(int anchorComicID, int direction) {
        if (naviPanel != null && naviPanel.isActive()) {
            naviPanel.dismiss();
        }
        
        int align = direction == ComicNaviagtion.LIST_PREV ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
        naviPanel = new NavigationPanel(this);
        
        if (direction == ComicNaviagtion.LIST_PREV) {
            // Example: at comic 20, entries 13..19 are listed. At comic 5, the start is clamped to
            // 1, giving 1..4.
            int start = currComic.id - 7 > 0 ? currComic.id - 7 : 1;
            for(int i = start; i < currComic.id; ++i){
                ComicData data = app.DB().getComicData(i);
                String s = data!=null ? data.name : getString(R.string.chr_ndash);
                naviPanel.addEntry(i, s);
            }
        } else {
            // Stops at maxComicID. Example: at 1998 with max 2000, only 1999 and 2000 are listed.
            for(int i = (currComic.id + 1); i <= maxComicID && i <= (currComic.id + 7); ++i){
                ComicData data = app.DB().getComicData(i);
                String s = data!=null ? data.name : getString(R.string.chr_ndash);
                naviPanel.addEntry(i, s);
            }
        }
        naviPanel.show(align);
    }
    
    
    /**
     * Check if file exists and show or download comic image
     */
    private void checkImageFile() {
        // An out-of-range ID cannot have an image, so the info-error dialog is shown. Example: an
        // empty DB gives max 0 and every ID fails here.
        if (currComic == null || currComic.id <= 0 || currComic.id > maxComicID)
            handleError(ErrorCode.FAIL_INFO);
        else { 
            
            // search filename
            currComic.file = ComicDownloader.getExistingFileName(app, currComic.id);
            
            // if file exists show comic (or at least try - showComic has error handling) 
            if (currComic.file != null) {
                // The file path was found on this worker thread, but showComic touches views, so
                // it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showComic();
                    }});
            }
            // else start downloading image
            else {
                // No local file, so downloadImage takes over, including offline handling.
                downloadImage();
            }
        }
    }
    
    
    /**
     * Starts download-thread and shows progress dialog
     */
    private void downloadImage() {
        // Offline, the online-mode dialog with Skip appears instead of a download. On the UI
        // thread, the method restarts itself on a worker because the download blocks.
        if (app.userPref().offlineMode) 
            requestOnlineMode(true, false);
        else if (isInUIThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadImage();
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Skips showing the dialog if the activity is already closing, since showing a
                    // dialog on a finishing activity can fail.
                    if (!isFinishing())
                        loadingDialog.setIndeterminateAndShow(false);
                }});
            try {
                // Blocking download. Each progress callback arrives off the UI thread and is
                // posted to update the dialog.
                comicDownloader.downloadImage(new ComicDownloader.ProgressCallback() {
                    @Override
                    public void onProgressUpdate(final int percent) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadingDialog.setProgress(percent);
                            }
                        });
                    }
                });
            } catch (IOException ioe) {
                // On failure the user gets a toast plus the retry dialog. The return keeps
                // showComic from running without an image.
                infoOnToast("Error: "+ ioe.getMessage(), true);
                handleError(ErrorCode.FAIL_IMAGE);
                ioe.printStackTrace();
                return;
            }
            
            runOnUiThread(new Runnable() {
                public void run() {
                    // The toast text carries a %d placeholder that is replaced with the comic ID.
                    app.showToast(getString(R.string.toast_img_downloaded).replace("%d",""+currComic.id));
                    showComic();
                }});
        }
    }
    
    
    /**
     * Loads the comic image into ComicView and dismisses the loading dialog
     */
    private void showComic() {
        // Publishes the heading and image and dismisses the loading dialog. It hops to the UI
        // thread when needed and routes a missing file to the aborted state.
        if (!isInUIThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showComic();
                }});
        } else {
            // Set before drawing, so showHint and onConfigurationChanged treat the image as shown.
            loadingProgress = LoadingProgress.LOADED_IMAGE;
            
            loadingDialog.setProgress(100);
            
            // The stored name is passed through the double-UTF-8 repair before it is displayed.
            String heading_text = DownloadHelper.fixDoubleUTF8(currComic.name);
            heading.setText(heading_text);
            
            // An image is drawn only for a non-empty file path. ID 404 is always sent to the
            // aborted branch, even with a file.
            if (currComic.file != null && currComic.file.length() != 0 && currComic.id != 404) {
                
                // Zoom and display parameters are applied before loadImage, so the image opens
                // with the preferred zoom and button settings.
                comicview.getSettings().setLoadWithOverviewMode(true);
                comicview.setInitialZoom(currComic.file, app.userPref().initialZoom);
                comicview.setDefaultParams(app.userPref().hideZoomButtons);
                comicview.loadImage(currComic.file, app.userPref().alignment);
                
                // close loading dialog
                try { loadingDialog.dismiss(); } catch (Exception e) {}
                
                // finish previous activity on creating a back stack (on comicID=0)
                if (previousActivity != null && currComic.id == prevComicID) {
                    // The finished activity's prevComicID is taken over, so back navigation skips
                    // it. Example: from 2000 the newest (0) is requested; it loads as 2000, equals
                    // prevComicID, and the old 2000 activity is closed.
                    prevComicID = previousActivity.prevComicID;
                    previousActivity.finish();
                    previousActivity = null;
                }
                
                // save position if wished
                saveLastPosition();
            } else {
                handleError(ErrorCode.ABORTED);
            }
        }
    }
    
    
    /**
     * Shows the dialog or error state for a code. It always runs on the UI thread and does nothing
     * once the activity is finishing, since dialogs need a live window.
     */
    private void handleError(final int code) {
        if (!isInUIThread()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleError(code);
                }});
        } else {
            if (!isFinishing()) {
                
                // close loading dialog
                if (loadingDialog != null && loadingDialog.isShowing())
                    try { loadingDialog.dismiss();
                    } catch (Exception e) {}
                
                // Info failure: Retry reloads the info, Offline Mode switches modes and reopens
                // the requested comic, and Cancel falls back to the newest downloaded comic or
                // aborts.
                if (code == ErrorCode.FAIL_INFO) {
                    // showing error dialog
                    AlertDialog tryagain = new AlertDialog.Builder(this).create();
                    tryagain.setCancelable(false);
                    tryagain.setTitle(R.string.dialog_try_again_offmode_t);
                    tryagain.setMessage(getString(R.string.dialog_try_again_offmode));
                    tryagain.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry starts the whole info load again, including the DB lookup.
                            loadComicInfo();
                        }});
                    tryagain.setButton(AlertDialog.BUTTON_NEUTRAL, "Offline Mode", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Offline mode is saved before relaunching, so the new activity starts
                            // in offline mode. This activity is then finished.
                            app.userPref().offlineMode = true;
                            app.savePreferences();
                            currComic = new ComicData(app,prevComicID);
                            launchComicIntent(requestedComicID);
                            finish();
                        }});
                    tryagain.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel on a newest request (0) falls back to maxComicID when that
                            // image is already stored. Otherwise the error image is shown.
                            if (requestedComicID == 0 && maxComicID > 0
                                    && ComicDownloader.isDownloaded(app, maxComicID)) {
                                requestedComicID = maxComicID;
                                loadComicInfo();
                            } else
                                handleError(ErrorCode.ABORTED);
                        }});
                    tryagain.show();
                }
                
                else if (code == ErrorCode.FAIL_IMAGE) {
                    // showing error dialog
                    AlertDialog tryagain = new AlertDialog.Builder(this).create();
                    // Image failure: Retry repeats only the image download, because the comic info
                    // is already loaded.
                    tryagain.setCancelable(false);
                    tryagain.setTitle(R.string.dialog_try_again_offmode_t);
                    tryagain.setMessage(getString(R.string.dialog_try_again_offmode));
                    tryagain.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloadImage();
                        }});
                    tryagain.setButton(AlertDialog.BUTTON_NEUTRAL, "Offline Mode", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            app.userPref().offlineMode = true;
                            app.savePreferences();
                            // After switching to offline mode, IS_OFFLINE shows the error image
                            // through the last branch.
                            handleError(ErrorCode.IS_OFFLINE);
                        }});
                    tryagain.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleError(ErrorCode.ABORTED);
                        }});
                    tryagain.show();
                }
                
                else if (code == ErrorCode.ABORTED || code == ErrorCode.IS_OFFLINE) {
                    // The heading shows "#" plus the ID when one is known, otherwise an ellipsis.
                    // The ABORTED state lets onConfigurationChanged rebuild this error view.
                    String s = currComic!=null && currComic.id>=1 ? "#"+currComic.id : getString(R.string.chr_ellipsis);
                    heading.setText(s);
                    comicview.showErrorImage();
                    loadingProgress = LoadingProgress.ABORTED;
                }
            }
        }
    }
    
    
    /**
     * Asks the user to go online. withSkip adds a button that jumps to a downloaded neighbour.
     * toLoadNewest makes Online retry the newest-comic search and makes Cancel do nothing.
     */
    private void requestOnlineMode(final boolean withSkip, final boolean toLoadNewest) {
        if (!isInUIThread()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    requestOnlineMode(withSkip, toLoadNewest);
                }});
        } else {
            if (!isFinishing()) {
                // showing error dialog
                AlertDialog reqonlinemode = new AlertDialog.Builder(this).create();
                reqonlinemode.setCancelable(false);
                reqonlinemode.setTitle(R.string.dialog_offline_mode_t);
                reqonlinemode.setMessage(getString(R.string.dialog_offline_mode));
                reqonlinemode.setButton(AlertDialog.BUTTON_POSITIVE, "Online Mode", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The preference is saved before loading again, so loadComicInfo and
                        // downloadImage see online mode.
                        app.userPref().offlineMode = false;
                        app.savePreferences();
                        if (toLoadNewest)
                            searchForNewest();
                        else
                            loadComicInfo();
                    }});
                if (withSkip)
                    reqonlinemode.setButton(AlertDialog.BUTTON_NEUTRAL, "Skip Comics", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            
                            // The search checks stored files, so it runs on a worker thread.
                            // launchComicIntent posts the result back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // search for next available comic by ID in local DB
                                    final int skipTargetIdOriginal = (prevComicID != 0 && prevComicID < requestedComicID ) 
                                            ? requestedComicID+1 
                                            : (requestedComicID == 1) ? 1 : requestedComicID-1;
                                    // The walk goes upward when the user came from a lower ID,
                                    // otherwise downward, stepping while the candidate lies in
                                    // 2..maxComicID-1 and is not downloaded. Example: prev 10,
                                    // requested 11, start 12; if 12 and 13 are missing and 14 is
                                    // stored, 14 is chosen.
                                    int skipTargetID = skipTargetIdOriginal;
                                    
                                    while (2 <= skipTargetID && skipTargetID < maxComicID && !ComicDownloader.isDownloaded(app, skipTargetID)) {
                                        if (prevComicID != 0 && prevComicID < requestedComicID) skipTargetID++;
                                        else skipTargetID--;
                                    }
                                    // if reach 1st comic or last comic from DB, take comic next to requested comic
                                    if (skipTargetID <= 1 || maxComicID <= skipTargetID)
                                        skipTargetID = skipTargetIdOriginal;
                                    launchComicIntent(skipTargetID);
                                }
                            }).start();
                        }});
                reqonlinemode.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // For an ordinary load, Cancel rebuilds the buttons and shows the offline
                        // error image. For a newest request the current comic stays as it is.
                        if (!toLoadNewest) {
                            uiOrganize();
                            handleError(ErrorCode.IS_OFFLINE);
                        }
                    }});
                reqonlinemode.show();
            }
        }
    }
    
    
    // 
    // helper
    // 
    
    /**
     * Saves the current ComicID to SharedPrefs if user wishes to remember last comic
     */
    private void saveLastPosition() {
        // The shown comic's ID is preferred, with the requested ID as fallback. Values of 0 or
        // below are never stored, so "newest" is not remembered as a position.
        if (app.userPref().rememberPosition) {
            int id = currComic != null ? currComic.id : requestedComicID;
            if (id > 0) {
                app.userPref().lastPosition = id;
                app.savePreferences();
            }
        }
    }
    
    
    /**
     * Adds the comic to favorite via UserPreferences changeFavorite 
     * and updates button text color in action bar
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addToFavorite(int id) {
        // changeFavorite's result is used as the new state: true for added, false for removed. It
        // drives both the toast and the button colour.
        boolean isFavoriteNew = app.userPref().changeFavorite(id);
        app.savePreferences();
        if (isFavoriteNew)
            infoOnToast("Comic #"+ id +" added to Favorites", false);
        else
            infoOnToast("Comic #"+ id +" removed from Favorites", false);
        
        if (currComic != null && currComic.id == id) {
            // it's the shown comic >> change button color
            Button button_navi_mark = (Button)findViewById(R.id.btn_navi_mark);
            if (button_navi_mark != null)
                button_navi_mark.setTextColor(isFavoriteNew ? 0xFFFFCC00 : Color.WHITE);
            
            // Rebuilding the options menu lets onCreateOptionsMenu pick the star icon that matches
            // the new state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                invalidateOptionsMenu();
        }
    }
    
    
    
    // 
    // hint
    // 
    
    @Override
    public boolean onSearchRequested() {
        // Intercept the request to search and show hint
        showHint();
        // Returning false stops the system search UI; the search key toggles the hint instead.
        return false;
    }
    
    
    public void showHint() {
        // The hint is offered only after the image is shown, for a positive ID with non-empty hint
        // text. A second call while it is showing closes it.
        if (loadingProgress >= LoadingProgress.LOADED_IMAGE
                && currComic != null && currComic.hint != null && currComic.hint.length() != 0
                && currComic.id > 0) {
            if (hintDialog != null && hintDialog.isShowing())
                hintDialog.dismiss();
            else if (!isFinishing()) {
                hintDialog = new HintDialog(this, currComic);
                hintDialog.show();
            }
        }
    }
    
    
    
    // 
    // menu
    // 
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and marks the favorite star and the offline check from the current
        // state. On Honeycomb and later it also wires the action-bar search field.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_comic, menu);
        
        if (currComic != null && currComic.isFavorite()) {
            MenuItem menuMark = menu.findItem(R.id.menu_fav);
            menuMark.setIcon(R.drawable.ic_menu_star_y);
            menuMark.setTitle(R.string.menu_favy);
        }
        
        MenuItem menuOffmode = menu.findItem(R.id.menu_offlinemode);
        menuOffmode.setChecked(app.userPref().offlineMode);
        
        // create SearchView with QueryTextListener to launch search
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setQueryHint("Search Comics");
            // Submitting hides the keyboard, collapses the field on API 14+ and opens
            // SearchActivity with the query under the key "searchQuery".
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // hide keyboard on pressing Enter
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    
                    // collapse searchview if API v14+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        searchMenuItem.collapseActionView();
                    
                    // launch searchactivity
                    Intent i = new Intent(ComicActivity.this, SearchActivity.class);
                    i.putExtra("searchQuery", query);
                    startActivity(i);
                    return true;
                }
                // Typing alone does nothing; the search runs only on submit.
                @Override
                public boolean onQueryTextChange(String newText) { return false; }
            });
        }
        
        return true;
    }
    
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            MenuItem menuMark = menu.findItem(R.id.menu_fav);
            if (menuMark != null) {
                if (currComic != null && currComic.isFavorite()) {
                    menuMark.setIcon(R.drawable.ic_menu_star_y);
                    menuMark.setTitle(R.string.menu_favy);
                } else {
                    menuMark.setIcon(R.drawable.ic_menu_star);
                    menuMark.setTitle(R.string.menu_fav);
                }
                
                MenuItem menuOffmode = menu.findItem(R.id.menu_offlinemode);
                menuOffmode.setChecked(app.userPref().offlineMode);
            }
        }
        
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only unknown items fall through to the framework result.
        boolean handled = true;
        switch (item.getItemId()) {
            // actionbar button
            case android.R.id.home:
                // The action bar home button opens the highest ID the DB knows.
                launchComicIntent(maxComicID);
                break;
            case R.id.menu_whatif:
                menuWhatif();
                break;
            
            case R.id.menu_search:
                // On Honeycomb and later the SearchView in the action bar handles search, so this
                // item acts only on older versions.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    menuSearch();
                break;
            
            case R.id.menu_settings:
                menuSettings();
                break;
            case R.id.menu_info:
                menuInfo();
                break;
            
            case R.id.menu_hint:
                showHint();
                break;
            case R.id.menu_all:
                menuAll();
                break;
            case R.id.menu_fav:
                if (currComic != null)
                    addToFavorite(currComic.id);
                break;
            case R.id.menu_download_all:
                menuDownloadAll();
                break;
            case R.id.menu_offlinemode:
                menuOfflineMode(item);
                break;
            
            case R.id.menu_reload:
                menuReload();
                break;
            case R.id.menu_save_file:
                menuSaveFile();
                break;
            case R.id.menu_ranking:
                menuRanking();
                break;
            case R.id.menu_share:
                menuShare();
                break;
            case R.id.menu_onweb:
                menuOnWeb();
                break;
            case R.id.menu_exit:
                // Exit sends the task to the background instead of finishing activities.
                moveTaskToBack(true);
                break;
            
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    
    /**
     * Opens SearchActivity with initial Search Query
     */
    protected void menuSearch() {
        // Dialog version of search for devices without the action-bar search field. An empty query
        // shows a toast and reopens the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setTitle("Enter Keyword or Comic ID");

        final EditText input = new EditText(this);
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String searchQuery = input.getText().toString().trim();
                
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                
                if (searchQuery.length() > 0) {
                    Intent i = new Intent(ComicActivity.this, SearchActivity.class);
                    i.putExtra("searchQuery", searchQuery);
                    startActivity(i);
                } else {
                    // reopen
                    infoOnToast("Empty Search Query", false);
                    menuSearch();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing to do here
            }
        });
        
        alert.show();
        
        // AlertDialog shows keyboard only with delay?
        // run in 1 ms in UI Thread as Handler to not is cancelled by keyboard
        View decor = findViewById(android.R.id.content);
        // Posting the keyboard request with a 1 ms delay lets it run after the dialog has
        // appeared.
        decor.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 1);
    }

    
    /**
     * Opens ListAllActivity showing a collection of all comic IDs
     */
    protected void menuAll() {
        // The current ID is passed on when it is positive.
        Intent i = new Intent(this, ListAllActivity.class);
        if (currComic != null && currComic.id > 0)
            i.putExtra("prevComicID", currComic.id);
        startActivity(i);
    }
    
    
    /**
     * Opens RankingActivity with your top comics
     */
    protected void menuRanking() {
        Intent i = new Intent(this, RankingActivity.class);
        startActivity(i);
    }
    
    
    /**
     * Opens WhatifActivity
     */
    private void menuWhatif() {
        Intent i = new Intent(this, WhatifActivity.class);
        // Opens the What-if section in a new task with the close animation.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    
    /**
     * Starts Dialog to Download multiple comics to SD card
     */
    protected void menuDownloadAll() {
        // Opens the bulk download screen.
        Intent i = new Intent(this, DownloadAllActivity.class);
        startActivity(i);
    }

    
    /**
     * Toggles offline mode and checks corresponding CheckMenuItem 
     */
    protected void menuOfflineMode(MenuItem item) {
        // Flips and saves the preference, then mirrors it in the check box. Loading code reads the
        // flag on its next use.
        app.userPref().offlineMode = !app.userPref().offlineMode;
        app.savePreferences();
        item.setChecked(app.userPref().offlineMode);
    }
    
    
    /**
     * Opens InfoHelpActivity
     */
    protected void menuInfo() {
        // Opens the info and help screen.
        Intent i = new Intent(this, InfoHelpActivity.class);
        startActivity(i);
    }
    
    
    /**
     * Opens PreferencesActivity
     */
    protected void menuSettings() {
        // Opens the settings screen.
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }
    

    /**
     * Starts ShareDialog for sharing comic info as plain text
     */
    @SuppressWarnings("deprecation")
    private void menuShare() {
        // Plain-text share with the comic name and a web address built from the ID. Without a
        // positive ID a general site text is sent.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subj));
        if (currComic != null && currComic.id > 0)
            i.putExtra(Intent.EXTRA_TEXT, currComic.name + " https://xkcd.com/" + currComic.id + "/");
        else
            i.putExtra(Intent.EXTRA_TEXT, "xkcd Webcomic https://xkcd.com/");
        startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
    }
    
    
    /**
     * Opens a Browser to display the comic on xkcd.com
     */
    private void menuOnWeb() {
        // A positive ID opens that comic's mobile page; otherwise the mobile home page opens.
        String target = "https://m.xkcd.com/" + ((currComic != null && currComic.id > 0) ? currComic.id+"/index.html" : "");
        Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(target));
        startActivity(i);
    }
    

    /**
     * Opens FileChooser dialog to save current comic image to external storage
     */
    private void menuSaveFile() {
        // The suggested name is "xkcd-" plus the last path segment of the image file. Example:
        // "/a/b/123.png" suggests "xkcd-123.png".
        if (currComic != null && currComic.file != null) {
            String path = Environment.getExternalStorageDirectory().toString();
            String suggestedFileName = "xkcd-"+ currComic.file.substring(currComic.file.lastIndexOf('/') + 1);
            FileChooserDialog dialog = new FileChooserDialog(this, path, suggestedFileName);
            dialog.setOnFileChosenListener(new FileChooserDialog.OnFileChosenListener(){
                @Override
                public void onFileChosen(final String filename) {
                    // The comic is checked again because it may have changed while the chooser was
                    // open. The copy runs on a worker, and toasts post themselves to the UI
                    // thread.
                    if (currComic != null && currComic.file != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    copyComicFile(currComic.file, filename);
                                    infoOnToast(getString(R.string.toast_file_saved), true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    infoOnToast(getString(R.string.toast_file_save_error), true);
                                    infoOnToast(e.getMessage(), true);
                                }
                            }
                        }).start();
                    }
                }
            });
            dialog.show();
        }
    }


    /**
     * Reloads comic from internet by deleting the image file 
     * and comic data from database.
     */
    private void menuReload() {
        // Deleting both the file and the DB entry forces the next load to fetch info and image
        // again. Offline, the online dialog without Skip appears instead.
        if (currComic != null) {
            // delete image file and db entry
            if (currComic.file != null) {
                File fileToDelete = new File(currComic.file);
                if(fileToDelete.exists())
                    fileToDelete.delete();
            }
            app.DB().deleteComicData(currComic.id);
            if (app.userPref().offlineMode) 
                requestOnlineMode(false, false);
            else {
                // trigger reload
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadComicInfo();
                    }
                }).start();
            }
        }
    }
    
    
    /**
     * Copies the comic image to the chosen destination
     * @param src path of the comic image
     * @param dest destination path
     * @throws IOException if copying failed
     */
    private void copyComicFile(String src, String dest) throws IOException {
        // FileHelper.copy reports failure as false; it is turned into an IOException so the caller
        // shows the error toasts.
        if (!FileHelper.copy(src, dest))
            throw new IOException("Failed to copy file");
    }
    
    
    /**
     * On back pressed it overrides the standard navigation by using custom animations.
     * Dependent on the previous comic id it is swooping from left or right end.
     * If it's the first comic it simply goes back in the activity stack.
     */
    @Override
    public void onBackPressed(){
        // An open quick-jump panel is closed first and consumes the back press.
        if (naviPanel != null && naviPanel.isActive())
            naviPanel.dismiss();
        else {
            super.onBackPressed();
            
            // style back navigation animations dependent on back navi IDs
            if (currComic != null) {
                // Example: coming from 10 to 11 gives prevComicID 10 < 11, so the previous-comic
                // animation plays on back. Without a prevComicID, a non-root activity uses the
                // close animation.
                if (prevComicID > currComic.id)
                    overridePendingTransition(R.anim.next_in, R.anim.next_out);
                else if (prevComicID > 0)
                    overridePendingTransition(R.anim.prev_in, R.anim.prev_out);
                else if (!isTaskRoot())
                    overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        }
    }

    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // hardware search button: search comic
        if (keyCode == KeyEvent.KEYCODE_SEARCH){
            // A long press of the hardware search key opens the keyword dialog, while a short
            // press shows the hint through onSearchRequested.
            menuSearch();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    
    /**
     * Used for building an back intent stack to get an backit animation on onBackPressed.
     * Starts ComicActivity with @ComicID to comicID and comicID to prevComicID
     * @param newComicID comic to show, 0 for the newest one
     */
    public void launchComicIntent(final int newComicID) {
        // Posted to the UI thread, so workers such as the Skip Comics search can call it. Each
        // call stacks a new activity instead of reusing this one.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(ComicActivity.this, ComicActivity.class);
                i.putExtra("comicID", newComicID);
                i.putExtra("prevComicID", (currComic != null ? currComic.id : requestedComicID)); // save back pressed navi ID
                // Only a newest request (0) remembers this activity, so showComic can close it
                // when the newest turns out to be the same comic.
                previousActivity = newComicID == 0 ? ComicActivity.this : null;
                // Example: at comic 50, going to 51 or to 0 (when 50 was requested explicitly)
                // plays the next animation, and going to 49 plays the previous one.
                startActivity(i);
                // style nextcomic and prev comicID animations
                if (newComicID > currComic.id || (newComicID == 0 && requestedComicID != 0))
                    overridePendingTransition(R.anim.next_in, R.anim.next_out);
                else if (newComicID < currComic.id && newComicID > 0)
                    overridePendingTransition(R.anim.prev_in, R.anim.prev_out);
            }
        });
    }
    
    /**
     * Launch the ComicActivity with the newest comic from the DB.
     * @param activity
     */
    public static void launchHome(Activity activity) {
        // Opens the highest ID in the DB without a prevComicID, so back uses the default or close
        // animation.
        ApplicationFrame app = (ApplicationFrame) activity.getApplicationContext();
        int newComicID = app.DB().getMaxComicID();
        Intent i = new Intent(activity, ComicActivity.class);
        i.putExtra(EXTRA_KEY_COMIC_ID, newComicID);
        activity.startActivity(i);
    }
    
    /**
     * Starts ComicActivity with @ComicID to comicID. 
     * Uses scale up animation of View if SDK >= 16. 
     * Otherwise simply launch new ComicActivity
     * @param newComicID
     * @param view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void launchComicIntentFromList(int newComicID, View view) {
        // On API 16+ the new activity scales up from the clicked view's bounds. Older versions
        // start it plainly.
        Intent i = new Intent(ComicActivity.this, ComicActivity.class);
        i.putExtra("comicID", newComicID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            startActivity(i, options.toBundle());
        } else
            startActivity(i);
    }
        

    
    // 
    // navigation
    // 
    
    private static final class ErrorCode {
        /** The ComicDownlaoder found an invalid/corrupted Link on the metadata file.
         * Offline mode known offline mode detection has failed to know the link is invalid due cleared cache. */
        public static final int FAIL_INFO = 1;
        /** The ComicDownloader can't establish a connection to download the FileImage. */
        public static final int FAIL_IMAGE = 2;
        /** User has canceled the error dialog. Reached if the fail dialog is cancelled or offline mode aborted. */
        public static final int ABORTED = 3;
        /** User decides to turn offline mode permanently. Enquire the offline mode. */
        public static final int IS_OFFLINE = 4;
    }
    
    /**
     * Ordered loading stages. ABORTED is negative so that >= checks against LOADED_INFO or
     * LOADED_IMAGE exclude it.
     */
    private static final class LoadingProgress {
        /** nothing at all loaded. */
        static final int INIT = 0;
        /** comic available in DB. But maybe no image file because in offline mode or while connection error. */
        static final int LOADED_INFO = 1;
        /** Heading and Image published. */
        static final int LOADED_IMAGE = 2;
        static final int ABORTED = -1;
    }
    
    
    /**
     * Drag feedback for swipes that start at a screen edge. The content view follows the finger
     * with easing, rotation, shrink and fade, and on release a long enough drag navigates.
     */
    @SuppressLint("NewApi")
    ComicView.SwipeShiftListener swipeShiftListener = new ComicView.SwipeShiftListener() {
        // Marks a drag from the left edge. side uses 1 for the right edge and 0 for no drag.
        private static final int PREV = -1;
        
        private View view;
        private int side=0;
        private boolean wouldSwipe = false;
        
        @SuppressLint("NewApi")
        @Override
        public boolean onHorizontalShiftStart(float startX) {
            // A drag starts only within the outer tenth of the screen width. Example: at width
            // 1080, start X must be below 108 or above 972.
            boolean shiftStarted = false;
            view = findViewById(android.R.id.content);
            
            if (app.userPref().swipeNavigation) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                if (startX < screenWidth/10) {
                    side = PREV;
                    shiftStarted = true;
                } else if (startX > screenWidth*9/10) {
                    side = 1;
                    shiftStarted = true;
                }
            }
            
            return shiftStarted;
        }
        
        @SuppressLint("NewApi")
        @Override
        public void onHorizontalShift(float deltaX, int lastDirection) {
            // A drag toward its own edge (left edge moving left, right edge moving right) is
            // treated as no movement.
            if ((side < 0 && deltaX < 0) || (side > 0 && deltaX > 0))
                deltaX = 0;
            
            // check if swipe detected dependent on distance to start X
            float distance = deltaX / app.SCREEN_DENSITY_FACTOR;
            float disAbs = Math.abs(distance);
            int dir = deltaX > 0 ? 1 : -1;
            // The offset eases toward 100 dp as min(d, 100 - 100*0.99^d). Example: d = 10 gives
            // 9.56, and d = 50 gives 39.5.
            final float maxDisXdp = 100;
            // alternatively use formula (1-x^2/(1+x^2))*maxDisXdp
            float animX = (float) Math.min(disAbs, maxDisXdp - maxDisXdp * Math.pow(0.99, disAbs));
            animX *= dir;
            
            // The offset is converted back from dp to pixels. Rotation grows by one degree per 20
            // dp of offset.
            view.setX(animX * app.SCREEN_DENSITY_FACTOR);
            view.setRotationY(animX/20);
            final float maxScaleXY = 1;
            final float minScaleXY = 0.95f; // must be less than 1
            // Scale falls from 1 toward 0.95 as 0.95 + 0.05*0.94^d, and alpha is its cube.
            // Example: d = 50 gives about 0.952.
            float scaleXY = (float) Math.min(maxScaleXY, minScaleXY + (maxScaleXY-minScaleXY) * Math.pow(0.94, Math.abs(disAbs)));
            view.setScaleX(scaleXY);
            view.setScaleY(scaleXY);
            view.setAlpha(scaleXY*scaleXY*scaleXY);
            
            // A release navigates only if the latest direction matches the drag and the drag
            // exceeds a third of 100 dp.
            wouldSwipe = lastDirection == dir && (disAbs > maxDisXdp/3);
        }
        
        @SuppressLint("NewApi")
        @Override
        public void onHorizontalShiftEnd() {
            // The view is restored first, so it never stays shifted, whatever the outcome.
            view.setRotationY(0);
            view.setX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setAlpha(1);
            
            // No comic, or a previous swipe on comic 1, cancels navigation.
            if (currComic == null) 
                wouldSwipe = false;
            else if ((currComic.id <= 1 && side == PREV))
                wouldSwipe = false;

            // A right-edge swipe at the newest known comic looks for newer comics instead of
            // stepping past maxComicID.
            if (wouldSwipe) {
                if (side == PREV)
                    launchComicIntent(currComic.id - 1);
                else if (currComic.id >= maxComicID)
                    searchForNewest();
                else
                    launchComicIntent(currComic.id+1);
            }
        }
        
    };
    
    
    /**
     * Handles the requested swipe event. Interface in SwipeEventCallback<br>
     * -1 stands for left to right swipe (previous comic)<br>
     * 1 stands for right to left swipe (next comic)<br>
     * 0 stands for top to bottom swipe (random comic)<br>
     * 2 stands for bottom to top swipe (comic hint)
     */
    @Override
    public boolean swipeEventHandling(int event) {
        // Returns false when no comic is shown, swipe navigation is off, a previous swipe happens
        // on comic 1, or the code is unknown. Random and hint swipes work even with swipe
        // navigation off.
        boolean handled = false;
        if (currComic != null) {
            if (event == -1 && app.userPref().swipeNavigation) {
                if (currComic.id > 1) {
                    launchComicIntent(currComic.id-1);
                } else
                    return handled;
            } else if (event == 1 && app.userPref().swipeNavigation) {
                if (currComic.id >= maxComicID)
                    searchForNewest();
                else
                    launchComicIntent(currComic.id+1);
            } else if (event == 0)
                randomComic();
            else if (event == 2)
                showHint();
            else
                return handled;
            
            handled = true;
        }
        return handled;
    }
    
    
    // 
    // Helper
    //
    
    /**
     * Shows Information to user with Toast-Notification in UI Thread. Can be called by multiple threads.
     * @param msg -> String which is too be shown in Toast box
     * @param long_duration -> Should Toast Message be displayed long(true) or short(false) 
     */
    public void infoOnToast(final String msg, final boolean long_duration) {
        // Posting to the UI thread lets worker threads, such as the file copy, show toasts.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ComicActivity.this, msg, long_duration?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    
    /**
     * Compares the current thread with the main looper's thread. The load methods use it to decide
     * between running directly and re-posting.
     */
    public static boolean isInUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change rebuilds the layout-dependent parts. The redraw depends
        // on loadingProgress: buttons once info is loaded, the image once shown, and the error
        // view when aborted.
        if (newConfig.orientation != currOrientation) {
            currOrientation = newConfig.orientation;
            uiSetup();
            if (loadingProgress >= LoadingProgress.LOADED_INFO)
                uiOrganize();
            if (loadingProgress >= LoadingProgress.LOADED_IMAGE)
                showComic();
            else if (loadingProgress == LoadingProgress.ABORTED) {
                uiOrganize();
                handleError(ErrorCode.ABORTED);
            }
        }
    }
    
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onStop() {
        // Cached images are removed when the activity is no longer visible, so cache mode keeps no
        // file for this activity.
        super.onStop();
        // delete discardable cache file
        if (storeToCache && currComic != null && currComic.file != null) {
            // delete file stored at temp directory
            File fileToDelete = new File(currComic.file);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
        }
        // Pauses the comic view; onStart resumes it.
        if (comicview != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            comicview.onPause();
    }
    
    
    @Override
    protected void onDestroy() {
        // Destroys the comic view and drops the reference so the later null checks skip it.
        super.onDestroy();
        if (comicview != null) {
            comicview.destroy();
            comicview = null;
        }
    }
    
    
    /**
     * Calls Activity.onCreate directly, skipping this class's setup.
     */
    public void onCreateBypass(Bundle savedInstanceState) {
        // Runs only Activity.onCreate, so a caller can skip start and its loading thread.
        super.onCreate(savedInstanceState);
    }
    
    
    /**
     * Calls Activity.onConfigurationChanged directly, skipping this class's handling.
     */
    public void onConfigurationChangedBypass(Configuration newConfig) {
        // Runs only the framework handler, skipping the rebuild in onConfigurationChanged.
        super.onConfigurationChanged(newConfig);
    }
    
}
