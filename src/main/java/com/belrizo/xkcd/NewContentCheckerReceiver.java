/*
 * Checks for a new xkcd comic and a new What if? article and posts a notification for each one
 * found. onReceive drops a broadcast when there is no internet or when one was handled in the last
 * half hour. Connectivity and boot broadcasts check at once. Any other broadcast checks only at
 * set UTC weekday/hour slots, then cancels the alarm if both updaters are off. Each check runs on
 * its own thread and compares the newest downloaded ID with the database maximum. On success it
 * records the time in a static field, which suppresses that kind of check for the next 11 hours.
 */
package com.belrizo.xkcd;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.comic.ComicDownloader;
import com.belrizo.xkcd.utils.FileHelper;
import com.belrizo.xkcd.whatif.WhatifActivity;
import com.belrizo.xkcd.whatif.WhatifData;
import com.belrizo.xkcd.whatif.WhatifDownloader;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewContentCheckerReceiver extends BroadcastReceiver {

    /**
     * Minimum gap between two handled broadcasts, enforced in onReceive through
     * lastBroadcastHandled.
     */
    private static final long MIN_CHECK_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;
    /**
     * After a new item is found, further checks of that kind are skipped for 11 hours, so the
     * extra polling slots on release days do not download again.
     */
    private static final long MIN_WAIT_AFTER_SUCCESS = AlarmManager.INTERVAL_HOUR*11;

    /**
     * Fixed notification IDs, so a newer notification of the same kind replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_NEW_COMIC = 265;
    public static final int NOTIFICATION_NEW_WHATIF = 266;

    /**
     * Static, so the value is shared by every receiver instance in the process and starts again at
     * 0 when the process is recreated; it is only updated when a broadcast passes both checks in
     * onReceive.
     */
    private static long lastBroadcastHandled = 0;
    /**
     * Volatile because the worker threads in checkForNewComic/checkForNewWhatif write these
     * fields, while updatedComicRecently/updatedWhatifRecently read them on the thread that
     * receives the next broadcast.
     */
    private static volatile long lastComicDownloaded = 0;
    private static volatile long lastWhatifDownloaded = 0;

    /**
     * Set on every onReceive; the worker threads and both notification methods use it, so it must
     * be assigned before any check starts.
     */
    public ApplicationFrame app;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NewContentCheckerReceiver", "-----");
        Log.d("NewContentCheckerReceiver", "onReceive() called");
        Log.d("NewContentCheckerReceiver", "Action: " + intent.getAction());

        app = (ApplicationFrame) context.getApplicationContext();

        if (!app.hasInternet()) {
            Log.d("NewContentCheckerReceiver", "onReceive() cancelled, missing internet connection");
        } else if (lastBroadcastHandled > System.currentTimeMillis()-MIN_CHECK_INTERVAL) {
            Log.d("NewContentCheckerReceiver", "onReceive() cancelled, duplicate call");
        }
        else {
            // Stored before dispatching, so a broadcast arriving while the worker threads are
            // still running is dropped as a duplicate.
            lastBroadcastHandled = System.currentTimeMillis();

            String action = intent.getAction();
            // Connectivity and boot broadcasts have no schedule slot, so they check immediately,
            // still subject to each updater preference and the 11-hour suppression.
            if (    ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Broadcasts carrying isFailover=true count toward the debounce time above but
                // start no check.
                if (intent.getBooleanExtra("isFailover", false)) {
                    Log.d("NewContentCheckerReceiver", "onReceive() cancelled, just a failover");
                } else {
                    if (app.userPref().updaterComics)
                        checkForNewComic();
                    if (app.userPref().updaterWhatif)
                        checkForNewWhatif();
                }
            } else {
                // The schedule is defined in UTC, so the device time zone does not shift the
                // slots.
                GregorianCalendar cal = new GregorianCalendar(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
                int utcHour = cal.get(Calendar.HOUR_OF_DAY);
                // Calendar.DAY_OF_WEEK counts Sunday as 1, so 2, 4 and 6 below are Monday,
                // Wednesday and Friday, and 3 is Tuesday.
                int utcWeekday = cal.get(Calendar.DAY_OF_WEEK);
                checkIfNecessaryToCheckForNewComic(utcWeekday, utcHour);
                checkIfNecessaryToCheckForNewWhatif(utcWeekday, utcHour);
                // Runs on every scheduled broadcast, so switching off both updaters stops the
                // alarm the next time it fires.
                checkForCancellingAlarmManager();
            }
        }
    }

    /**
     * Whether a new comic has been downloaded recently
     */
    private boolean updatedComicRecently() {
        // Example: a comic found at 08:00 blocks checks until 19:00; a check at 19:05 runs again.
        return lastComicDownloaded > System.currentTimeMillis()-MIN_WAIT_AFTER_SUCCESS;
    }
    private void checkIfNecessaryToCheckForNewComic(int utcWeekday, int utcHour) {
        if (app.userPref().updaterComics) {
            if (utcWeekday == 2 || utcWeekday == 4 || utcWeekday == 6) { // monday, wednesday or friday
                switch (utcHour) {
                    // On Monday, Wednesday and Friday the check runs in the hours 4 to 7, 9, 13
                    // and 19, and on other days only in 7 and 19; a slot is hit only if the
                    // broadcast arrives during that UTC hour.
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 13:
                    case 19:
                        checkForNewComic();
                        break;
                }
            }
            else { // every other day just check 7 and 19
                switch (utcHour) {
                    case 7:
                    case 19:
                        checkForNewComic();
                        break;
                }
            }
        }
    }
    private void checkForNewComic() {
        // The suppression test runs on the calling thread, before a worker thread is created.
        if (!updatedComicRecently()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("NewContentCheckerReceiver", "checkForNewComic() called");
                    try {
                        // Read before downloading, so the comparison below is against the highest
                        // ID already stored.
                        int currMaxID = app.DB().getMaxComicID();
                        ComicDownloader comicDownloader = new ComicDownloader(app, 0);
                        // Blocking network work is the reason this runs on a separate thread
                        // rather than in onReceive.
                        comicDownloader.downloadData(); // ** blocking call **
                        ComicData cd = comicDownloader.getComicData();

                        // Only a strictly higher ID counts as new; a null result or an already
                        // known ID posts nothing and leaves the suppression time unchanged, so the
                        // next slot retries.
                        if (cd != null && cd.id > currMaxID) {
                            // Recorded before the optional image download and the notification, so
                            // a failure in either still suppresses checks for 11 hours.
                            lastComicDownloaded = System.currentTimeMillis();

                            // if settings say so, download the image to SD card
                            if (app.userPref().storeToSD) {
                                try {
                                    // A failed image download is ignored; the notification is
                                    // still posted, just without the big picture if no file
                                    // exists.
                                    comicDownloader.downloadImage(null);
                                } catch (IOException e) {
                                }
                            }

                            postNewComicNotification(cd);
                        }
                    } catch (IOException e) {
                        // A network failure leaves lastComicDownloaded untouched, so the next
                        // scheduled hour tries again.
                        e.printStackTrace();
                    }
                    Log.d("NewContentCheckerReceiver", "checkForNewComic() finished");
                }
            }).start();
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void postNewComicNotification(ComicData cd) {
        NotificationManager notifManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // create intents
        Intent i = new Intent(app, ComicActivity.class);
        i.putExtra("comicID", cd.id);
        // Both extras are read by ComicActivity; CLEAR_TASK is added only where the platform
        // supports it.
        i.putExtra("fromNotification", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The comic ID is the request code, giving each comic its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same code, so its extras are
        // current.
        PendingIntent pi = PendingIntent.getActivity(app, cd.id, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // build notification
        String ticker = "New xkcd Comic";
        String title = "New xkcd Comic online";
        String text = "#"+cd.id+": "+cd.name;
        // From Lollipop on no large icon is set and the accent color below is used instead.
        Bitmap bitmap = VERSION.SDK_INT>=VERSION_CODES.LOLLIPOP ? null : BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_actionbar);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(app);
        notifBuilder.setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.stat_notif_comic)
                .setLargeIcon(bitmap)
                .setColor(app.getResources().getColor(R.color.notif_xkcd))
                .setWhen(System.currentTimeMillis())
                .setLights(0xffffff, 666, 2333)
                .setAutoCancel(true);

        // designing the big notification view for API 16
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            // With no file from this download, an already stored image is looked up; if none
            // exists a plain notification is posted and the method returns early.
            if (cd.file == null) {
                cd.file = ComicDownloader.getExistingFileName(app, cd.id);
                if (cd.file == null) {
                    Notification notif = notifBuilder.build();
                    notifManager.notify(NOTIFICATION_NEW_COMIC, notif);
                    return;
                }
            }
            // A null result, such as for an unreadable file, skips the big picture and posts the
            // plain notification below.
            Bitmap originalBitmap = BitmapFactory.decodeFile(cd.file);

            if (originalBitmap != null) {
                int imageWidth = originalBitmap.getWidth();
                int imageHeight = originalBitmap.getHeight();
                float sideFactor = 1.75f;
                // The preview has at most a 1.75:1 width to height ratio. Example: 740x400 gives
                // cropWidth min(740, 700)=700 and cropHeight min(400, 400)=400; a tall 400x1000
                // image gives 400 by (int)228.57=228.
                int cropWidth = (int) Math.min(imageWidth, imageHeight * sideFactor);
                int cropHeight = (int) Math.min(cropWidth / sideFactor, imageHeight);

                // RGB_565 has no alpha channel, which is enough here because the image is drawn
                // opaque and then covered by the wash below.
                Bitmap preview = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);

                Canvas c = new Canvas(preview);
                Paint paint = new Paint();

                // create a desaturated image
                ColorMatrix desat = new ColorMatrix();
                // 0.25 keeps a quarter of the original saturation, so the preview looks muted.
                desat.setSaturation(0.25f);
                paint.setColorFilter(new ColorMatrixColorFilter(desat));

                Matrix matrix = new Matrix();

                // The identity matrix draws the image unscaled at the origin, so the preview shows
                // the top-left crop region and the rest is clipped.
                c.drawBitmap(originalBitmap, matrix, paint);
                // A translucent white layer (alpha 0x40) over the desaturated image lightens it
                // further.
                c.drawColor(0x40FFFFFF);

                NotificationCompat.BigPictureStyle notifStyle = new NotificationCompat.BigPictureStyle()
                    .setSummaryText(text)
                    .bigPicture(preview);

                notifBuilder.setStyle(notifStyle);
            }
        }

        Notification notif = notifBuilder.build();
        notifManager.notify(NOTIFICATION_NEW_COMIC, notif);
    }

    /**
     * Whether a new whatif has been downloaded recently
     */
    private boolean updatedWhatifRecently() {
        return lastWhatifDownloaded > System.currentTimeMillis()-MIN_WAIT_AFTER_SUCCESS;
    }
    private void checkIfNecessaryToCheckForNewWhatif(int utcWeekday, int utcHour) {
        if (app.userPref().updaterWhatif) {
            // Tuesday is checked every two hours from 6 to 18 UTC; every other day only at 6 and
            // 18.
            if (utcWeekday == 3) { // tuesday: check every 2 hours
                switch (utcHour) {
                    case 6: // every 2 hours between 6 and 18
                    case 8:
                    case 10:
                    case 12:
                    case 14:
                    case 16:
                    case 18:
                        checkForNewWhatif();
                        break;
                }
            } else { // every other day just check 6 and 18
                switch (utcHour) {
                    case 6:
                    case 18:
                        checkForNewWhatif();
                        break;
                }
            }
        }
    }
    private void checkForNewWhatif() {
        if (!updatedWhatifRecently()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("NewContentCheckerReceiver", "checkForNewWhatif() called");
                    try {
                        // Read before downloading, as in checkForNewComic, so only an ID above the
                        // stored maximum counts as new.
                        int currMaxID = app.DB().getMaxWhatifID();

                        WhatifDownloader whatifDownloader = new WhatifDownloader(app, 0);
                        whatifDownloader.downloadArticle();
                        WhatifData wd = whatifDownloader.getWhatifData();

                        // Only a strictly higher ID marks a new article and starts the 11-hour
                        // suppression.
                        if (wd.id > currMaxID) {
                            lastWhatifDownloaded = System.currentTimeMillis();

                            // if settings say so, download the images and the article to SD card
                            if (app.userPref().storeToSD) {
                                try {
                                    // Both calls share one try block, so if the image download
                                    // throws, the article file is not saved, and the big text view
                                    // below then has no file to read.
                                    whatifDownloader.downloadImages(null);
                                    whatifDownloader.saveArticleFile();
                                } catch (IOException e) {
                                }
                            }

                            postNewWhatifNotification(wd);
                        }
                    } catch (IOException e) {
                        // A failed download leaves lastWhatifDownloaded untouched, so the next
                        // scheduled slot retries.
                        e.printStackTrace();
                    }
                    Log.d("NewContentCheckerReceiver", "checkForNewWhatif() finished");
                }
            }).start();
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void postNewWhatifNotification(WhatifData wd) {
        NotificationManager notifManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // create intents
        Intent i = new Intent(app, WhatifActivity.class);
        i.putExtra("whatifID", wd.id);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Article ID as request code, with FLAG_CANCEL_CURRENT, mirrors the comic notification so
        // each article gets its own current PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(app, wd.id, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // build notification
        String ticker = "New What if? Article";
        String title = "New What if? Article online";
        String text = "#"+wd.id+": "+wd.name;
        Bitmap largeIcon = VERSION.SDK_INT>=VERSION_CODES.LOLLIPOP ? null : BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_actionbar_whatif);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(app);
        notifBuilder.setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.stat_notif_whatif)
                .setLargeIcon(largeIcon)
                .setColor(app.getResources().getColor(R.color.notif_whatif))
                .setWhen(System.currentTimeMillis())
                .setLights(0xffffff, 666, 2333)
                .setAutoCancel(true);

        // for API 16 designing the big notification view
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            // The expanded text comes only from an article file already in storage; without it the
            // notification stays plain.
            String articleFile = app.getStorageLocation()+"/"+WhatifDownloader.getArticleDirectory(wd.id)+"article.html";
            if (FileHelper.exists(articleFile)) {
                try {
                    String htmlContent = FileHelper.readFile(articleFile);
                    // Takes the content of the first p element whose attributes include
                    // id="question"; DOTALL lets the lazy group span line breaks.
                    Pattern patternQuestion = Pattern.compile("<p[^>]+id=\"question\"[^>]*>(.*?)</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    Matcher matchQuestion = patternQuestion.matcher(htmlContent);
                    // No match, or an IOException while reading, leaves the notification without
                    // the big text style.
                    if (matchQuestion.find()) {
                        String question = matchQuestion.group(1);
                        // Inner tags are stripped first, and Html.fromHtml then decodes entities
                        // such as &amp;.
                        question = question.replaceAll("<[^>]+>", "");
                        question = Html.fromHtml(question).toString().trim();

                        NotificationCompat.BigTextStyle notifStyle = new NotificationCompat.BigTextStyle()
                            .bigText(question)
                            .setSummaryText(text);

                        notifBuilder.setStyle(notifStyle);
                    }
                } catch (IOException e) {
                }
            }
        }

        Notification notif = notifBuilder.build();
        notifManager.notify(NOTIFICATION_NEW_WHATIF, notif);
    }


    /**
     * Checks if it is unnecessary for any further AlarmManager calls
     */
    private void checkForCancellingAlarmManager() {
        // The alarm is cancelled only when both updaters are off; if either is on it keeps firing.
        if (!app.userPref().updaterComics && !app.userPref().updaterWhatif) {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(app, NewContentCheckerReceiver.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // To cancel the alarm, this PendingIntent must match the one that scheduled it: same
            // receiver class, request code 0 and an equal Intent.
            PendingIntent pi = PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pi);
        }
    }
}
