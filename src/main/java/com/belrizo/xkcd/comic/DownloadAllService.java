/*
 * Downloads the comic entries and images that are not yet stored. onHandleIntent intersects the
 * two sorted ID arrays sent by DownloadAllActivity into a compressed range string, posts it to the
 * server, and gets back one '&'-separated line per comic to fetch. Up to six worker threads claim
 * lines through a shared atomic index. Each stores the comic entry in the database, downloads the
 * image unless a file for it exists, and updates the static progress fields under a class lock.
 * The static requestAbort flag is the single stop signal: the service also sets it on error and on
 * completion so the activity's polling can end.
 */
package com.belrizo.xkcd.comic;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.utils.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadAllService extends IntentService {
	
	/**
	 * Any thread can modify this variable freely to
	 * stop this service by request.
	 */
	public static volatile boolean requestAbort = false;
	
	private static final int NOTIFICATION_DOWNLOADALL = 43;
	private static final int NOTIFICATION_DOWNLOAD_FINISHED = 44;
	/**
	 * Measured in thousandths; progress / 10 gives the percentage shown in the notification.
	 */
	private static int progress = 0; //max 1000!
	/**
	 * Read by the activity's polling loop; holds the processed count, the total and the name of
	 * the latest comic.
	 */
	private static String progressText = "0 of 0";
	
	private Notification dlNotific;
	private NotificationManager notiMngr;
	private ApplicationFrame app;
	
	
	public DownloadAllService() {
		super("xkcd Download All Service");
		DownloadAllService.requestAbort = false;
		progress = 0;
	}
	
	
	@Override
	protected void onHandleIntent(Intent receivedIntent) {
		app = (ApplicationFrame) getApplicationContext();
		// Reset for each intent so that a flag left from an earlier run does not stop this run
		// immediately.
		DownloadAllService.requestAbort = false;
		progress = 0;
		
		/*
		 * init Notification
		 */
		notiMngr = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		dlNotific = new Notification(android.R.drawable.stat_sys_download, "Downloading xkcd Comics", System.currentTimeMillis());
		dlNotific.flags |= Notification.FLAG_ONGOING_EVENT;
		
		Intent intent = new Intent(DownloadAllService.this, DownloadAllActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the ongoing notification opens DownloadAllActivity, which finds the service
		// running and shows the progress dialog.
		final PendingIntent contentIntent = PendingIntent.getActivity(app, 0, intent, 0);
		
		dlNotific.setLatestEventInfo(this, "Downloading xkcd Comics", "Preparing...", contentIntent);
		notiMngr.notify(NOTIFICATION_DOWNLOADALL, dlNotific);
		// notification end
		
		int[] storedComicsData = receivedIntent.getIntArrayExtra("storedComicsData");
		int[] storedComicsImage = receivedIntent.getIntArrayExtra("storedComicsImage");
		// Only comics whose complete entry and image are both already stored are reported as done;
		// the intersection walk needs both arrays sorted ascending.
		String storedComicsIntersection = getIntersectionAsStringCompressed(storedComicsData, storedComicsImage);
			
		//create http post request
		String url = "http://comics.example/getDownloadAllData.php";
				
		//built list of parameters (names and values)
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("stored_data_ids", storedComicsIntersection));
		
		final String result;
		//execute http request
		try {
			result = DownloadHelper.uploadTextData(url, nameValuePairs, null);
		} catch (IOException e) {
			handleError(e.getMessage());
			return;
		}
		//check result
		if (result == null || result.length() <= 0) {
			handleError("Empty server response");
			return;
		}
		
		final String[] rawComicInfos = result.split("\n");
		final AtomicInteger comicIndex = new AtomicInteger(0);
		final AtomicInteger comicsProcessed = new AtomicInteger(0);
		final AtomicReference<String> errorMsg = new AtomicReference<String>();
		
		/*
		 * Init Thread Pool
		 */
		final int NUM_THREADS = 6;
		// The pool never has more threads than lines; for example, 3 lines give 3 threads.
		Thread[] threadPool = new Thread[Math.min(NUM_THREADS, rawComicInfos.length)];
		
		/*
		 * Download images with Thread Pool
		 */
		for (int t = 0; t < threadPool.length; t++) {
			threadPool[t] = new Thread(new Runnable() {
			  @Override
			  public void run() {
				  while (true) {
					  // getAndIncrement hands each line index to exactly one thread. A thread
					  // exits once the index runs past the end or an abort is flagged.
					  int currIndex = comicIndex.getAndIncrement();
					  if (currIndex >= rawComicInfos.length || DownloadAllService.requestAbort) break;
					  String[] parts = rawComicInfos[currIndex].split("&");
					  int currComicId = -1;
					  String currComicName = null;
					  
					  /*
					   * Decode comic data
					   */
					  try {
						  // expecting 7 '&'-separated, URL-encoded fields; the last one is the image URL
						  if (parts.length != 7) throw new Exception("Invalid input length");
						  // parts[0] and parts[4] are parsed as integers, and parts[1], [2], [3]
						  // and [5] are URL-decoded, with [5] trimmed. Any parse or store failure
						  // flags an abort for all workers and keeps the message for the error
						  // notification.
						  currComicId = Integer.parseInt(parts[0]);
						  currComicName = URLDecoder.decode(parts[1], "UTF-8");
						  ComicData comicData = new ComicData(app,
								  currComicId,
								  currComicName,
								  URLDecoder.decode(parts[2], "UTF-8"),
								  URLDecoder.decode(parts[3], "UTF-8"),
								  URLDecoder.decode(parts[5], "UTF-8").trim(),
								  Integer.parseInt(parts[4]));
						  app.DB().storeComicData(comicData);
					  } catch (Exception e) {
						  Log.e("DownloadAllService", "Decoding Error [1]", e);
						  DownloadAllService.requestAbort = true;
						  errorMsg.set(e.getMessage());
						  return;
					  }
					  
					  // This re-check lets a stop requested while the entry was being decoded skip
					  // the image download.
					  if (DownloadAllService.requestAbort) break;
					  
					  /*
					   * Download image
					   */
					  try {
						  String imgURL = URLDecoder.decode(parts[6], "UTF-8").trim();
						  String comicDir = app.userPref().storageLocation + "/" + ComicDownloader.getComicDirectory(currComicId);
						  String destFile = comicDir + currComicId ;

						  //if not already stored?
						  // check first if file name starting with "XX." exists
						  String fileNamePrefix = currComicId+".";
						  // Any file in the comic's directory whose name starts with "<id>."
						  // counts as stored, whatever its extension. A null listing, such as for
						  // a missing directory, means not stored.
						  File[] fileList = new File(comicDir).listFiles();
						  boolean isAlreadyStored = false;
						  if (fileList != null) {
							  for (File file : fileList) {
								  if (file.getName().startsWith(fileNamePrefix)) {
									  isAlreadyStored = true;
									  break;
						  } } }
						  
						  if (! isAlreadyStored)
							  try {
								  // download image
								  DownloadHelper.downloadFileDynamic(imgURL, destFile, true, true, app.getUserAgentStringExternal(), null);
							  } catch (IOException e) {
								  // The first IOException is retried once unless an abort was
								  // flagged; a second failure goes to the outer catch.
								  if (DownloadAllService.requestAbort)
									  return;
								  else
									  // one more try
									  DownloadHelper.downloadFileDynamic(imgURL, destFile, true, true, app.getUserAgentStringExternal(), null);
						  }
					  } catch (IOException e) {
						  // Reached when the retry also fails or the image URL cannot be decoded;
						  // all workers are stopped and the message is kept for the error
						  // notification.
						  e.printStackTrace();
						  DownloadAllService.requestAbort = true;
						  errorMsg.set(e.getMessage());
						  return;
					  }
					  
					  if (DownloadAllService.requestAbort)
						  return;
					  
					  // notify, one thread at a time
					  synchronized (DownloadAllService.class) {
						  // The lock keeps the counter, text and notification consistent across
						  // workers. For example, 3 of 8 processed gives 3 * 1000 / 8 = 375, shown
						  // as "37%, 3 of 8, ...".
						  progress = comicsProcessed.incrementAndGet() * 1000 / rawComicInfos.length;
						  progressText = comicsProcessed.get() + " of " + rawComicInfos.length + ", \"" + currComicName + "\"";
						  dlNotific.setLatestEventInfo(DownloadAllService.this, "Downloading xkcd Comics", (progress / 10) + "%, " + progressText, contentIntent);
						  notiMngr.notify(NOTIFICATION_DOWNLOADALL, dlNotific);
					  }
			  } }
			});
			threadPool[t].start();
		}
		
		//join all threads
		for (int t = 0; t < threadPool.length; t++)
			try {
				// All workers are joined before the outcome is decided; an interrupt here skips
				// waiting for that thread.
				threadPool[t].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		// An abort with no stored message is a user abort and only removes the progress
		// notification; an abort with a message posts the error notification.
		if (requestAbort) {
			if (errorMsg.get() == null)
				notiMngr.cancel(NOTIFICATION_DOWNLOADALL);
			else handleError(errorMsg.get());
		} else {
			// finished
			notiMngr.cancel(NOTIFICATION_DOWNLOADALL);
			dlNotific = new Notification(android.R.drawable.stat_sys_download_done, "xkcd Comics downloaded", System.currentTimeMillis());
			dlNotific.flags |= Notification.FLAG_AUTO_CANCEL;
			
			Intent newIntent = new Intent (this, ComicActivity.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PendingIntent newContentIntent = PendingIntent.getActivity(app, 0, newIntent, 0);
			
			dlNotific.setLatestEventInfo(this, "xkcd Comics downloading finished", "100%, " + rawComicInfos.length + " of " + rawComicInfos.length, newContentIntent);
			notiMngr.notify(NOTIFICATION_DOWNLOAD_FINISHED, dlNotific);
			// Setting the flag after success lets the activity's polling loop stop, after which
			// the activity opens the home comic screen.
			requestAbort = true;
		}
		stopSelf(); //stop Service
	}
	
	
	
	/**
	 * Handle a download error
	 */
	private void handleError(String msg) {
		// The flag ends the run for the workers and the activity. The ongoing notification is
		// replaced by a dismissable warning that opens ComicActivity.
		DownloadAllService.requestAbort = true;
		notiMngr.cancel(NOTIFICATION_DOWNLOADALL);
		dlNotific = new Notification(android.R.drawable.stat_sys_warning, "Error while downloading", System.currentTimeMillis());
		dlNotific.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent newIntent = new Intent (this, ComicActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent newContentIntent = PendingIntent.getActivity(app, 0, newIntent, 0);
		
		dlNotific.setLatestEventInfo(
			DownloadAllService.this,
			"xkcd Comics downloading finished",
			msg,
			newContentIntent);
		
		notiMngr.notify(NOTIFICATION_DOWNLOAD_FINISHED, dlNotific);
		stopSelf(); //stop Service
	}
	
	
	public static int getProgress() {
		return progress;
	}
	
	public static String getProgressText() {
		return progressText;
	} 
	
	
	/*
	 * returns the ids contained in both arrays, compressed into ranges
	 * PRE: both arrays must be sorted (ascending)
	 */
	private String getIntersectionAsStringCompressed(int[] aryA, int[] aryB) {
		// The intersection holds at most as many IDs as the shorter array, so the longer array's
		// length is always enough.
		int[] aryI = new int[Math.max(aryA.length, aryB.length)];
		int iA = 0;
		int iB = 0;
		int iI = 0;
		// Merge walk: equal values are recorded and both indexes advance; otherwise the index at
		// the smaller value advances. For example, [1,2,4,5] and [2,3,4,5] give [2,4,5],
		// compressed to "2,4-5".
		while (iA < aryA.length && iB < aryB.length) {
			if (aryA[iA] == aryB[iB]) {
				aryI[iI] = aryA[iA];
				iA++;
				iB++;
				iI++;
			} else if (aryA[iA] < aryB[iB]) {
				iA++;
			} else iB++; // aryB[iB] < aryA[iA]
		}
		
		if (iI == 0) {
			return ""; // For the server: nothing in common
		} else { // compress here
			String res = new StringBuilder().append(aryI[0]).toString(); // begin string
			// Same range compression as in DownloadAllActivity, applied only to the first iI
			// entries that were filled.
			for (int i = 1; i < iI; i++) {
				if (aryI[i - 1] < aryI[i] - 1) {
					res += "," + aryI[i]; // new range
				} else if (aryI[i - 1] == aryI[i] - 1 &&
						i < iI - 1) { // check only if we can check [i+1]
					if (aryI[i] == aryI[i + 1] - 1) {
						// omiting aryI[i]
						//ranges
					} else {
						res += "-" + aryI[i]; // [30-40]
					}
				} else if (aryI[i - 1] == aryI[i] - 1) {
					res += "-" + aryI[i]; // [30-40]
				} else {
					//SHOULD NOT HAPPEN
					Log.e("getIntersectionAsStringCompressed()", "SHOULD NOT HAPPEN");
				} }
			return res;
} } }
