package com.belrizo.xkcd.whatif;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.dialogs.DownloadDialog;
import com.belrizo.xkcd.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen for downloading every what-if article. It checks storage, finds the latest ID,
 * estimates the size, then starts DownloadAllWhatifService and polls its static progress.
 */
public class DownloadAllWhatifActivity extends Activity {

	private ApplicationFrame app;
	private DownloadDialog initDialog;
	private int[] storedArticles;
	private int maxWhatifID = 0;
	private Thread updaterThread;


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable Action Bar Back button
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// retrieve the Application class
		app = (ApplicationFrame) getApplicationContext();

		// Offline Storage Feature is NOT enabled
		if (!app.userPref().storeToSD) {
			showEnableOfflineStorageDialog();
		}
		// Offline Storage Feature is enabled
		else {
			// A download already in progress is only re-attached to, so a second service run is
			// never queued from here.
			if (serviceIsRunning()) {
				showDownloadingDialog();
			} else {
				initDownload();
			}
		}
	}


	private void initDownload() {
		initDialog = new DownloadDialog(this, null);
		initDialog.setIndeterminate(true);
		initDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// check whether the storage directory is accessible
				if (!new File(app.userPref().storageLocation).canWrite())
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorDialog("Can not access storage directory.");
						}
					});
				else {
					// get the latest what-if ID
					try {
						// ID 0 is passed and the real latest ID is read back after the download.
						// On failure maxWhatifID keeps its previous value and the error dialog
						// ends the activity.
						WhatifDownloader whatifDownloader = new WhatifDownloader(app, 0);
						whatifDownloader.downloadArticle();
						maxWhatifID = whatifDownloader.getID();
					} catch (final IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								showErrorDialog(e.getMessage());
							}
						});
						return;
					}

					// get list of already stored articles
					storedArticles = getStoredArticles();

					// calculate size needed for download
					final int estimatedTransferSize = (maxWhatifID - storedArticles.length) * 100 * 1000; // +- 100 kB per what-if

					// after Init, check if there is something to download
					runOnUiThread(new Runnable() {
						public void run() {
							// Dismissed on the UI thread only after the worker is done, so the
							// indeterminate dialog covers the whole network check.
							initDialog.dismiss();
							if (estimatedTransferSize > 0)
								showPrepareDialog(estimatedTransferSize);
							else
								showNothingToDownloadDialog();
						}
					});
				}
			}
		}).start();
	}


	/**
	 * checks which articles are already downloaded and stored
	 * @return an int array with all stored what-if IDs
	 */
	private int[] getStoredArticles() {
		// The service expects these IDs ascending, distinct and no greater than maxWhatifID. The
		// order here follows getAllRegisteredWhatifs, and an ID counts only if its article.html
		// exists on storage.
		List<Integer> resultList = new ArrayList<Integer>();

		// get all registered what-ifs from database
		WhatifData[] storedData = app.DB().getAllRegisteredWhatifs();

		for (WhatifData whatif : storedData) {
			// build the path to article directory
			String articleFile = app.userPref().storageLocation + "/" +
					WhatifDownloader.getArticleDirectory(whatif.id) + "article.html";

			if (FileHelper.exists(articleFile)) {
				resultList.add(whatif.id);
			}
		}

		// Unboxed to int[] so it can travel as an Intent extra.
		int[] result = new int[resultList.size()];
		for (int i=0; i<result.length; i++) result[i] = resultList.get(i);
		return result;
	}


	private void showNothingToDownloadDialog() {
		AlertDialog nothingtodownload = new AlertDialog.Builder(this).create();
		nothingtodownload.setCancelable(false);
		nothingtodownload.setTitle("Download all Articles");
		nothingtodownload.setMessage("There is nothing to download!");
		nothingtodownload.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		nothingtodownload.show();
	}


	private void showEnableOfflineStorageDialog() {
		AlertDialog offlinestorage = new AlertDialog.Builder(this).create();
		offlinestorage.setCancelable(false);
		offlinestorage.setTitle("Offline Storage");
		offlinestorage.setMessage("You have to enable Offline Storage to use this feature.");
		offlinestorage.setButton(DialogInterface.BUTTON_POSITIVE, "Enable & Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// enable Offline Storage
				app.userPref().storeToSD = true;
				app.savePreferences();
				// goto DownloadAllWhatifActivity again
				dialog.dismiss();
				// Restarting runs onCreate again, this time taking the storeToSD branch.
				startActivity(new Intent(DownloadAllWhatifActivity.this, DownloadAllWhatifActivity.class));
				finish();
			}
		});
		offlinestorage.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel and finish this activity
				dialog.dismiss();
				finish();
			}
		});
		offlinestorage.show();
	}


	private void showErrorDialog(String msg) {
		initDialog.dismiss();
		AlertDialog error = new AlertDialog.Builder(this).create();
		error.setCancelable(false);
		error.setTitle("Error");
		error.setMessage(msg);
		error.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		error.show();
	}


	private void showPrepareDialog(final int downloadTotalSize) {
		AlertDialog startdownload = new AlertDialog.Builder(this).create();
		startdownload.setCancelable(false);
		startdownload.setTitle("Download all Comics");
		startdownload.setMessage("This will download ~" + bytesToStr(downloadTotalSize) + " of data.");
		startdownload.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownload();
			}
		});
		startdownload.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel and finish this activity
				dialog.dismiss();
				finish();
			}
		});
		startdownload.show();
	}


	private void startDownload() {
		// start the background Download Service
		serviceStart();
		// show downloading progressbar dialog
		showDownloadingDialog();
	}


	private void showDownloadingDialog() {
		final AlertDialog downloadingDialog = new AlertDialog.Builder(this).create();
		downloadingDialog.setCancelable(false);
		downloadingDialog.setTitle("Downloading...");
		downloadingDialog.setMessage("You can abort this action and continue later.");
		// construct a ProgressBar with padding
		final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// 16 density-independent units converted to pixels for this screen.
		int barPadding = (int) (16 * app.SCREEN_DENSITY_FACTOR);
		bar.setPadding(barPadding, barPadding/2, barPadding, barPadding/2);
		bar.setIndeterminate(false);
		bar.setMax(1000); // maximum = 1000 per mille = 100 percent
		bar.setProgress(0);
		downloadingDialog.setView(bar);
		downloadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abort", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Abort this activity and the background service as well
				dialog.dismiss();
				serviceAbort();
				infoOnToast("Stopping Download...", true);
				finish();
			}
		});
		downloadingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Hide Dialog", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Abort this activity but continue background service
				dialog.dismiss();
				updaterThread.interrupt(); // the download goes on unwatched
				finish();
			}
		});
		downloadingDialog.show();

		updaterThread = new Thread(new Runnable() {
			public void run() {
				// loop until background service finished
				while (!DownloadAllWhatifService.requestAbort || serviceIsRunning()) {
					// publish progress!
					runOnUiThread(new Runnable() {
						public void run() {
							bar.setProgress(DownloadAllWhatifService.getProgress());
							downloadingDialog.setMessage("You can abort this action and continue later.\n" +
									DownloadAllWhatifService.getProgressText());
						}
					});

					// we're going to sleep now ^^
					try {
						// Polls four times per second. The service only publishes through static
						// fields.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						// An interrupt from serviceAbort or "Hide Dialog" skips further polling
						// but runs the closing block below.
						break;
					}
				}

				// done!
				runOnUiThread(new Runnable() {
					public void run() {
						// Dismiss can fail if the activity window is already gone, for example
						// after "Hide Dialog". The failure is ignored.
						try {
							downloadingDialog.dismiss();
						} catch (Exception e) {}
						// just launch the whatifHome Activity, unless "Hide Dialog" left the
						// service running
						if (DownloadAllWhatifService.requestAbort)
							WhatifActivity.launchHome(DownloadAllWhatifActivity.this);
						finish();
					}
				});
			}
		});
		updaterThread.start();
	}


	private void serviceStart() {
		Intent serviceIntent = new Intent(this, DownloadAllWhatifService.class);
		// Extra keys must match those read in DownloadAllWhatifService.onHandleIntent.
		serviceIntent.putExtra("maxWhatifID", maxWhatifID);
		serviceIntent.putExtra("storedWhatifs", storedArticles);
		startService(serviceIntent);
	}

	private void serviceAbort() {
		// Workers check this flag between steps, so an article already in progress stops at its
		// next step rather than immediately.
		DownloadAllWhatifService.requestAbort = true;
		updaterThread.interrupt();
	}


	private boolean serviceIsRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String serviceClassName = DownloadAllWhatifService.class.getName();

		// Matched by class name, because ActivityManager offers no direct lookup for one service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Safe to call from any thread. The toast is always posted to the UI thread.
	 */
	public void infoOnToast(final String msg, final boolean long_duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DownloadAllWhatifActivity.this,
						msg, long_duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}


	/**
	 * pretty print bytes
	 */
	private String bytesToStr(long bytes) {
		// Decimal units, with one fraction digit below 10 of a unit. Examples: 50,000 gives "50
		// Kilobytes" and 2,000,000 gives "2.0 Megabytes".
		return bytes < 1000 ? bytes + " Bytes" :
			bytes < 10000 ? String.format("%.1f Kilobytes", bytes/1000f) :
				bytes < 1000000 ? String.format("%.0f Kilobytes", bytes/1000f) :
					bytes < 10000000 ? String.format("%.1f Megabytes", bytes/1000000f) :
						String.format("%.0f Megabytes", bytes/1000000f);
	}

}
