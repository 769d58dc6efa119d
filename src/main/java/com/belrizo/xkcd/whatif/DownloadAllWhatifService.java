/*
 * Downloads every what-if article from 1 up to the given maximum ID that is not in the given
 * stored list, on up to four worker threads, and reports progress through static fields that other
 * code polls plus an ongoing notification. onHandleIntent reads the intent extras, builds the list
 * of missing IDs, lets the workers pull indexes from a shared counter, joins them, then posts
 * either a finished notification or an error notification. The static requestAbort flag is shared:
 * setting it stops the workers, and it is also set true after a normal finish to signal
 * completion.
 */
package com.belrizo.xkcd.whatif;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.belrizo.xkcd.ApplicationFrame;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadAllWhatifService extends IntentService {

	private static final int NOTIFICATION_DOWNLOADALL_WHATIF = 143;
	private static final int NOTIFICATION_DOWNLOAD_WHATIF_FINISHED = 144;

	private ApplicationFrame app;
	private NotificationManager notiMngr;
	private Notification dlNotific;

	/**
	 * Volatile so a write from any thread is seen by the workers' checks between download steps;
	 * reset in the constructor and at the start of each intent.
	 */
	public static volatile boolean requestAbort = false;
	/**
	 * Progress in per mille, 0 to 1000, written only inside the synchronized block below.
	 */
	private static int progress = 0;
	private static String progressText = "0 of 0";

	public DownloadAllWhatifService() {
		super("what-if Download All Service");
		requestAbort = false;
		progress = 0;
	}

	@Override
	protected void onHandleIntent(Intent receivedIntent) {

		app = (ApplicationFrame) getApplicationContext();
		requestAbort = false;
		progress = 0;

		// to update the notification while downloading
		notiMngr = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		dlNotific = new Notification(android.R.drawable.stat_sys_download,
				"Downloading what-if? Articles", System.currentTimeMillis());
		dlNotific.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(this, DownloadAllWhatifActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent contentIntent = PendingIntent.getActivity(app, 0, intent, 0);
		dlNotific.setLatestEventInfo(this, "Downloading what-if? Articles", "Preparing...", contentIntent);
		notiMngr.notify(NOTIFICATION_DOWNLOADALL_WHATIF, dlNotific);

		// get data provided by the Intent
		int maxWhatifID = receivedIntent.getIntExtra("maxWhatifID", 0);
		// Clamping to at least 1 means the loop always checks ID 1 and the array size is computed
		// from a positive maximum.
		if (maxWhatifID <= 0) maxWhatifID = 1;

		int[] storedWhatifs = receivedIntent.getIntArrayExtra("storedWhatifs");
		if (storedWhatifs == null) storedWhatifs = new int[0];

		// calculate what IDs to download
		final int[] missingWhatifs = new int[maxWhatifID - storedWhatifs.length];

		// Merge walk that relies on storedWhatifs being ascending with each ID in 1..maxWhatifID
		// once, so exactly maxWhatifID - length slots get filled; for example max 5 and stored
		// {2,4} give missing {1,3,5}.
		for (int id=1, i=0, s=0; id <= maxWhatifID; id++) {
			if (s < storedWhatifs.length && storedWhatifs[s] == id)
				s++; // this article is already stored, proceed to the next
			else // this article is missing, store id
				missingWhatifs[i++] = id;
		}

		// getAndIncrement hands each worker a distinct slot, so no article is fetched by two
		// threads.
		final AtomicInteger whatifIndex = new AtomicInteger(0);
		final AtomicInteger whatifsProcessed = new AtomicInteger(0);
		final AtomicReference<String> errorMsg = new AtomicReference<String>();

		// With nothing missing the pool is empty, both thread loops are skipped and the success
		// branch runs.
		Thread[] threadPool = new Thread[Math.min(4, missingWhatifs.length)];
		for (int t = 0; t < threadPool.length; t++) {
			threadPool[t] = new Thread(new Runnable() {
				public void run() {
					while (true) {
						int currIndex = whatifIndex.getAndIncrement();
						// The abort flag is checked before every new article as well as between
						// the steps of one article.
						if (currIndex >= missingWhatifs.length || requestAbort) return;

						try {
							// download article HTML now
							int whatifID = missingWhatifs[currIndex];
							WhatifDownloader whatifDownloader = new WhatifDownloader(app, whatifID);
							whatifDownloader.downloadArticle();
							if (requestAbort) return;

							// download images
							whatifDownloader.downloadImages(null);
							if (requestAbort) return;

							// save all downloaded information to storage
							whatifDownloader.saveArticleFile();
							if (requestAbort) return;

							// update download progressbar and notification, one thread at a time
							synchronized (DownloadAllWhatifService.class) {
								// Example: 3 of 8 articles done gives 3 * 1000 / 8 = 375, shown in
								// the notification as 37%.
								progress = whatifsProcessed.incrementAndGet() * 1000 / missingWhatifs.length;
								// Counts the articles finished.
								progressText = whatifsProcessed.get() + " of " + missingWhatifs.length
										+ ", \"" + whatifDownloader.getTitle() + "\"";

								// update notification
								dlNotific.setLatestEventInfo(DownloadAllWhatifService.this,
										"Downloading what-if? Articles", progress/10 + "%, " + progressText, contentIntent);
								notiMngr.notify(NOTIFICATION_DOWNLOADALL_WHATIF, dlNotific);
							}

						} catch (IOException e) {
							e.printStackTrace();
							// Setting the flag makes the other workers stop at their next check; a
							// later failure overwrites errorMsg, so only one message is kept.
							requestAbort = true;
							errorMsg.set(e.getMessage());
							return;
						}
					}
				}
			});
			threadPool[t].start();
		}

		for (int t = 0; t < threadPool.length; t++) {
			try {
				// Waits for every worker before the outcome is judged, so requestAbort and
				// errorMsg hold their final values.
				threadPool[t].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// check if we really successfully finished, or if there was an error
		if (requestAbort) {
			// A null message means the abort came from outside the workers, so the ongoing
			// notification is removed without a report.
			if (errorMsg.get() == null) { // user aborted
				notiMngr.cancel(NOTIFICATION_DOWNLOADALL_WHATIF);
			} else { // error occurred
				handleError(errorMsg.get());
			}
		} else { // successfully finished!
			// notify user with new notification
			notiMngr.cancel(NOTIFICATION_DOWNLOADALL_WHATIF);
			dlNotific = new Notification(android.R.drawable.stat_sys_download_done,
					"what-if? Articles downloaded", System.currentTimeMillis());
			dlNotific.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent newIntent = new Intent(this, WhatifActivity.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PendingIntent newContentIntent = PendingIntent.getActivity(app, 0, newIntent, 0);
			dlNotific.setLatestEventInfo(this, "what-if? Articles downloading finished",
					"100%, " + missingWhatifs.length + " of " + missingWhatifs.length, newContentIntent);
			notiMngr.notify(NOTIFICATION_DOWNLOAD_WHATIF_FINISHED, dlNotific);
			// signal that the download is done (no error)
			requestAbort = true;
		}
		stopSelf();
	}


	/**
	 * Replaces the ongoing notification with a warning under the finished ID that opens
	 * WhatifActivity when tapped.
	 */
	private void handleError(String msg) {
		requestAbort = true;
		notiMngr.cancel(NOTIFICATION_DOWNLOADALL_WHATIF);
		dlNotific = new Notification(android.R.drawable.stat_sys_warning,
				"Error while downloading", System.currentTimeMillis());
		dlNotific.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent newIntent = new Intent(this, WhatifActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent newContentIntent = PendingIntent.getActivity(app, 0, newIntent, 0);
		dlNotific.setLatestEventInfo(this, "what-if? Articles downloading finished", msg, newContentIntent);
		notiMngr.notify(NOTIFICATION_DOWNLOAD_WHATIF_FINISHED, dlNotific);
		// error display/handling is done ;)
		stopSelf();
	}


	/**
	 * Read by polling code to drive a progress bar whose maximum is 1000.
	 */
	public static int getProgress() {
		return progress;
	}


	public static String getProgressText() {
		return progressText;
	}
}
