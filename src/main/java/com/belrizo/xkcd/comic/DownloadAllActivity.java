/*
 * Lets the user start a bulk download of all comics. It first makes sure offline storage is
 * enabled. A background thread then sends the IDs of the image files already on disk to the
 * server, which answers with a byte total, and the activity adds an estimate for missing comic
 * entries before asking the user to confirm. On confirmation it starts DownloadAllService with
 * sorted ID arrays and polls the service's static progress every 250 ms to drive a progress
 * dialog. The service's static requestAbort flag is the shared state that both stops the download
 * and ends that polling.
 */
package com.belrizo.xkcd.comic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.dialogs.DownloadDialog;
import com.belrizo.xkcd.utils.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadAllActivity extends Activity {
	
	/**
	 * Application object cast from getApplicationContext(); it gives access to preferences, the
	 * database and the screen density factor.
	 */
	private ApplicationFrame app;
	/**
	 * Created by showDownloadingDialog on the UI thread right after the dialog is shown, so it is
	 * set before any Abort or Hide click is handled.
	 */
	private Thread updaterThread;
	/**
	 * Created only in initDownload; showErrorDialog dismisses it, so that method relies on
	 * initDownload having run first.
	 */
	private DownloadDialog initDialog;
	/**
	 * Written by the size-query thread and read in the UI callback that thread posts at its end; a
	 * negative value there leads to the "Unknown Error" dialog.
	 */
	private int transThreadResultInt;
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			getActionBar().setDisplayHomeAsUpEnabled(true); // enable Back behavior for ActionBar in ApiLevel 13+
		
		app = (ApplicationFrame) getApplicationContext(); //get Application
		
		// Without offline storage there is no directory for the images, so the user must enable it
		// first; that dialog restarts this activity afterwards.
		if (!app.userPref().storeToSD) { //has the user enabled storageToSD?
			/*
			 * No - show dialog
			 */
			showEnableOfflineStorageDialog();
		} else {
			// When the service is already running, the size query is skipped and only the progress
			// dialog is attached to the running download.
			if (serviceIsRunning())
				showDownloadingDialog();
			else
				initDownload();
		}
	}


	/********************************************/
	
	/*
	 * performs/initializes the Download
	 */
	private void initDownload() {
		
		//init and show Progress Dialog
		initDialog = new DownloadDialog(this, null);
		initDialog.setIndeterminate(true);
		initDialog.show();
		
		// The directory scan and the network request run off the UI thread, and every UI change
		// from this thread is posted through runOnUiThread.
		new Thread (new Runnable() {
			@Override
			public void run() {
				
				// ask the server how much needs to be downloaded
				transThreadResultInt = -1;
				
				//create http post connection
				String url = "http://comics.example/getDownloadAllTotalsize.php";
				
				//get all stored images from device
				String storedImages = getStoredComicImagesAsStringCompressed();
				// A null result means the storage directory could not be listed, which is distinct
				// from an empty string for no stored images.
				if (storedImages == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorDialog("Can not access storage directory.");
						}
					});
					return; //stop now
				}
					
				//built list of parameters (names and values)
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				// The server receives the image IDs as a compressed range list such as
				// "1,3,5-7,9".
				nameValuePairs.add(new BasicNameValuePair("stored_image_ids", storedImages));
				
				String res;
				//execute http request
				try {
					res = DownloadHelper.uploadTextData(url, nameValuePairs,
							app.getUserAgentString());
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(e.getMessage());
						} });
					e.printStackTrace();
					return;
				}
				
				//parse int (server result)
				try {
					// The response must be a plain decimal integer giving the remaining byte
					// count; any other text ends in the "Invalid server response" dialog.
					transThreadResultInt = Integer.parseInt(res); // = data size
				} catch (NumberFormatException e) {
					Log.e("initDownload()", "Cannot parse 'res': " +  res, e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorDialog("Invalid server response");
						} });
					return;
				}
				
				// Every ID up to the highest one in the database without a complete entry counts
				// as missing. For example, highest ID 2000 with 1900 complete entries adds 100 ×
				// 180 = 18000 bytes. Any exception here only skips the estimate and keeps the
				// server figure.
				try {
					/*
					 * estimate the size of the comic data not stored yet
					 * and ADD this value to transThreadResultInt
					 */
					int diff = app.DB().getMaxComicID() - getStoredComicsWithDataAsArray().length;
					// More complete entries than the highest ID would give a negative count, so it
					// is clamped to zero.
					diff = (diff < 0) ? 0 : diff;
					diff = diff * 180; // estimated bytes per missing comic data entry
					transThreadResultInt = transThreadResultInt + diff;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initDialog.dismiss();
						// A positive total asks for confirmation, and zero means everything is
						// already stored.
						if (transThreadResultInt > 0) {
							showPrepareDialog(transThreadResultInt);
						} else if (transThreadResultInt == 0) {
							showNothingToDownloadDialog();
						} else {
							showErrorDialog("Unknown Error");
						}
							} });
			} }).start();
	}
	
	
	private void showNothingToDownloadDialog() {
		AlertDialog nothingtodownload = new AlertDialog.Builder(this).create();
		nothingtodownload.setCancelable(false);
		nothingtodownload.setTitle("Download all Comics");
		nothingtodownload.setMessage("There is nothing to download!");
		nothingtodownload.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				} } );
		nothingtodownload.show();
	}
	
	
	private void showEnableOfflineStorageDialog() {
		final AlertDialog offlinestorage = new AlertDialog.Builder(this).create();
		offlinestorage.setCancelable(false);
		offlinestorage.setTitle("Offline Storage");
		offlinestorage.setMessage("You have to enable Offline Storage to use this feature.");
		offlinestorage.setButton(DialogInterface.BUTTON_POSITIVE, "Enable & Continue",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/*
					 * Quit in any case
					 */
					app.userPref().storeToSD = true;
					// The preference is saved and this activity is restarted, so onCreate runs
					// again and now takes the storeToSD branch.
					app.savePreferences();
					dialog.dismiss();
					startActivity(new Intent(DownloadAllActivity.this, DownloadAllActivity.class));
					finish();
				} } );
		offlinestorage.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					} } );
		offlinestorage.show();
	}
	
	
	private void showErrorDialog(String msg) {
		initDialog.dismiss();
		AlertDialog error = new AlertDialog.Builder(this).create();
		error.setCancelable(false);
		error.setTitle("Error");
		error.setMessage(msg);
		error.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) {
					d.dismiss();
					finish();
				} } );
		error.show();
	}
	
	
	private void showPrepareDialog(final int downloadTotalSize) {
		AlertDialog startdownload = new AlertDialog.Builder(this).create();
		startdownload.setCancelable(false);
		startdownload.setTitle("Download all Comics");
		// For example, a total of 18000 is shown as "~18 Kilobytes".
		startdownload.setMessage("This will download ~" + bytesToStr(downloadTotalSize) + " of data.");
		startdownload.setButton(AlertDialog.BUTTON_POSITIVE, "Continue",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {
					d.dismiss();
					startDownload();
				} } );
		startdownload.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						d.dismiss();
						finish();
					} } );
		startdownload.show();
	}
	
	
	
	private void startDownload() {
		
		// The service is started before the dialog whose polling loop watches it.
		serviceStart();
		
		showDownloadingDialog();
	}
	
	
	private void showDownloadingDialog() {
		final AlertDialog downloadingDialog = new AlertDialog.Builder(this).create();
		downloadingDialog.setCancelable(false);
		downloadingDialog.setTitle("Downloading...");
		downloadingDialog.setMessage("You can abort this action and continue later.");
		final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// 16 dp is converted to pixels with the density factor, and the vertical padding is half
		// of that.
		int barPadding = (int) (16 * app.SCREEN_DENSITY_FACTOR); //16dp gap around
		bar.setPadding(barPadding, barPadding / 2, barPadding, barPadding / 2);
		bar.setIndeterminate(false);
		// The service reports progress in thousandths, so the bar's maximum of 1000 matches it
		// directly.
		bar.setMax(1000);
		bar.setProgress(0);
		downloadingDialog.setView(bar);
		downloadingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Abort",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) {
					d.dismiss();
					// Setting the shared flag makes the worker threads stop at their next check,
					// and the polling thread is interrupted so the activity can close at once.
					serviceAbort();
					infoOnToast("Stopping Download...", true);
					finish();
			} } );
		downloadingDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Hide Dialog",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) {
					d.dismiss();
					updaterThread.interrupt(); // the download goes on unwatched
					finish();
			} } );
		downloadingDialog.show();
		
		//init ProgressBar thread
		updaterThread = new Thread (new Runnable() {
			@Override
			public void run() {
				// Polling continues while no abort is requested or while the service is still
				// alive, so after an abort the dialog keeps refreshing until the service stops.
				// Each pass posts one UI update and sleeps 250 ms, and an interrupt from Abort or
				// Hide breaks out of the loop.
				while (!DownloadAllService.requestAbort || serviceIsRunning()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bar.setProgress(DownloadAllService.getProgress());
							downloadingDialog.setMessage("You can abort this action and continue later." + "\n" + DownloadAllService.getProgressText());
					} } );
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						break;
					}
				}
				// Runs however the loop ended. The service sets requestAbort on error and on
				// completion as well as on user abort, so each of those cases ends on the home
				// comic screen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Dismissing is wrapped so that any exception from it cannot prevent
							// finish() from running.
							downloadingDialog.dismiss();
						} catch (Exception e) {}
						// after "Hide Dialog" the service still runs, and nothing is opened
						if (DownloadAllService.requestAbort)
							ComicActivity.launchHome(DownloadAllActivity.this);
						finish();
			} } );
		} } ); //init updaterThread
		updaterThread.start();
	}
	
	
	/**
	 * starts the Service, which downloads all comics
	 */
	private void serviceStart() {
		Intent serviceIntent = new Intent( DownloadAllActivity.this, DownloadAllService.class);
		// Both arrays are sorted ascending, which the service's intersection walk requires.
		serviceIntent.putExtra("storedComicsData", getStoredComicsWithDataAsArray()); // already stored full comic infos
		serviceIntent.putExtra("storedComicsImage", getStoredComicImagesAsArray()); // already stored comic images
		startService(serviceIntent);
	}
	
	
	private void serviceAbort() {
		DownloadAllService.requestAbort = true;
		// The interrupt ends the polling loop's sleep immediately instead of waiting for the
		// service to stop.
		updaterThread.interrupt();
	}
	
	/**
	 * @return true when service is running
	 */
	private boolean serviceIsRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    String serviceClassName = DownloadAllService.class.getName();
	    // Integer.MAX_VALUE puts no limit on the returned list, and services are matched by their
	    // fully qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClassName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	
	/*
	 * returns an sorted ASC int list of
	 * all already stored comic data
	 */
	private int[] getStoredComicsWithDataAsArray() {
		// Only entries whose isComplete() is true are counted; a null database result and null
		// entries both simply contribute nothing.
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		ComicData[] comicInfos = app.DB().getAllFullComics();
		if (comicInfos == null)
			comicInfos = new ComicData[0];
		
		for (ComicData comicInfo : comicInfos) {
			if (comicInfo != null)
				if (comicInfo.isComplete())
					list.add(comicInfo.id);
		}
		
		int[] listAry = new int[list.size()];
		for (int i=0; i<listAry.length; i++) {
			listAry[i] = list.get(i);
		}
		// The array is sorted so the service can intersect it with the sorted image-ID array.
		Arrays.sort(listAry);
		return listAry;
	}
	
	
	/**
	 * @return comic image IDs as ArrayList<Int>, or null if the storage directory can't be read
	 */
	private ArrayList<Integer> getStoredComicImages() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		// The storage location is expected to hold folders whose names start with "xkcd_", each
		// containing files named "<id>.<extension>".
		File rootDir = new File(app.userPref().storageLocation);
		//get all xkcd_X directories and all images inside
		
		File[] imageFolders = rootDir.listFiles();
		// listFiles returns null when the directory cannot be read, and that null is passed on to
		// the callers.
		if (imageFolders == null)
			result = null;
		else {
			for (File imageFolder : imageFolders) {
				if (imageFolder.isDirectory() && imageFolder.getName().startsWith("xkcd_")) {
					// get image files
					File[] images = imageFolder.listFiles();
					for (File image : images) {
						String name = image.getName();
						//[232.png] -> [232]
						int dotIndex = name.lastIndexOf(".");
						// For example, "232.png" yields 232. Names without a dot, or whose part
						// before the last dot is not all digits, are ignored.
						if (dotIndex > -1) {
							String nameID = name.substring(0, dotIndex); // not the dot itself!
							//parse comic id
							if (nameID.matches("[0-9]+")) {
								//get the comic ID
								Integer comicID = Integer.valueOf(nameID);
								result.add(comicID);
	} } } } } }
		return result;
	}
	
	
	/**
	 * @return comic image IDs as int array
	 */
	private int[] getStoredComicImagesAsArray() {
		/*
		 * returns an sorted ASC int expression of
		 * all already stored comic ids
		 */
		ArrayList<Integer> list = getStoredComicImages();
		
		if (list != null){
			int[] listAry = new int[list.size()];
			for (int i = 0; i < listAry.length; i++) {
				listAry[i] = list.get(i);
			}
			// Sorting is required because the range compression assumes ascending order.
			Arrays.sort(listAry);
			return listAry;
		} else
			return null;
	}
	
	
	/**
	 * @return the stored comic image IDs compressed into ranges,
	 *         e.g. "1,3,5-7,9", or null if the storage directory can't be read
	 */
	private String getStoredComicImagesAsStringCompressed() {
		String res;
		int[] ary = getStoredComicImagesAsArray();
		if (ary == null) {
			res = null;
		} else {
			// An empty array yields an empty string rather than null, so the caller still sends
			// the request with an empty list.
			if (ary.length > 0) { // cannot process zero length array
				res = new StringBuilder().append(ary[0]).toString(); // begin string
				int len = ary.length;
				for (int i = 1; i < len; i++) {
					// A gap starts a new item after ",". Inside a run of consecutive IDs the
					// middle values are skipped, and the run's last value is appended after "-".
					// For example, [1,3,5,6,7,9] gives "1,3,5-7,9" and [4,5] gives "4-5". Equal
					// neighbours reach the logging branch and add nothing.
					if (ary[i - 1] < ary[i] - 1) {
						res += "," + ary[i]; // new range
					} else if (ary[i - 1] == ary[i] - 1 &&
							i < len - 1) { // check only if we can check [i+1]
						if (ary[i] == ary[i + 1] - 1) {
							// omiting ary[i]
							//ranges
						} else {
							res += "-" + ary[i]; // [30-40]
						}
					} else if (ary[i - 1] == ary[i] - 1) {
						res += "-" + ary[i]; // [30-40]
					} else {
						//SHOULD NOT HAPPEN
						Log.e("getStoredComicImagesAsStringCompressed()", "SHOULD NOT HAPPEN");
					} }
			} else
				res = "";
		}
		return res;
	}
	
	
	/********************************************/
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Safe to call from any thread because the toast is posted to the UI thread.
	 */
	public void infoOnToast(final String msg, final boolean long_duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DownloadAllActivity.this, msg,
						(long_duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
			} } );
	}
	
	
	/**
	 * Uses decimal units (1000, not 1024), with one decimal below 10 units and none above. For
	 * example, 1234 gives "1.2 Kilobytes", 250000 gives "250 Kilobytes" and 18000000 gives "18
	 * Megabytes".
	 */
	private String bytesToStr(long bytes) {
		if (bytes < 1000L) {
			return bytes + " Bytes";
		} else if (bytes < 10000L) {
			return String.format("%.1f Kilobytes", bytes / 1000F);
		} else if (bytes < 1000000L) {
			return String.format("%.0f Kilobytes", bytes / 1000F);
		} else if (bytes < 10000000L) {
			return String.format("%.1f Megabytes", bytes / 1000000F);
		} else {
			return String.format("%.0f Megabytes", bytes / 1000000F);
	} }
}
