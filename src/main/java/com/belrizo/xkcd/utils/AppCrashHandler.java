/*
 * Records uncaught exceptions as JSON crash logs in the app's storage directory and uploads them
 * on a later run. uncaughtException builds the log from the thread, the exception, app version and
 * device data and a flattened stack trace, writes it to a crash.<id>.log file, then passes the
 * exception on to the handler that was the default when this object was constructed.
 * checkForCrashLogs scans the same directory, posts each matching file through postData and
 * deletes it only after the upload returns.
 */
package com.belrizo.xkcd.utils;

import android.os.Build;
import android.os.TransactionTooLargeException;
import android.util.Log;

import com.belrizo.xkcd.ApplicationFrame;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final ApplicationFrame app;
	private static final String ERROR_LOG_TARGET_URL = "https://crashreports.example/postError.php";

	public AppCrashHandler(ApplicationFrame app) {
		this.app = app;
		// Captured at construction so that, after logging, the crash still reaches the previous
		// handler; it is null if none was set.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			// create log object
			JSONObject log = new JSONObject();
			log.put("thread", thread.getName());
			log.put("exceptionClass", e.getClass().getName());
			log.put("exceptionMsg", e.getMessage());
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Formatting in GMT makes timestamps from devices in different time zones directly
			// comparable.
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			String timestamp = dateFormatGmt.format(new Date());
			log.put("time", timestamp);
			log.put("appVersionCode", app.APP_VERSION_CODE);
			log.put("appVersionName", app.APP_VERSION_NAME);
			log.put("device", Build.MODEL);
			log.put("osVersion", Build.VERSION.RELEASE);
			log.put("sdkVersion", Build.VERSION.SDK_INT);

			JSONArray stacktrace = new JSONArray();

			StackTraceElement[] stackTraceElems = e.getStackTrace();
			if (stackTraceElems != null) {
				for (StackTraceElement ste : stackTraceElems) {
					stacktrace.put(ste.toString());
				}
			}

			Throwable cause = e.getCause();
			int recursion = 4;
			// At most four causes are followed, because the count is checked before it is
			// decremented: 4, 3, 2 and 1 pass and 0 stops. Each cause adds a "--" separator and
			// its class name, but not its message.
			while (cause != null && recursion-- > 0) {
				stacktrace.put("--");
				stacktrace.put("Caused by: " + cause.getClass().getName());
				stackTraceElems = cause.getStackTrace();
				if (stackTraceElems != null) {
					for (StackTraceElement ste : stackTraceElems) {
						stacktrace.put(ste.toString());
					}
				}
				cause = cause.getCause();
			}

			log.put("stackTrace", stacktrace);
			String logData = log.toString();

			Log.i("Crash Handler", "Stored crash log to file");

			// store crash log to file
			long id = 10000 + System.currentTimeMillis() % 90000;
			String logfile = app.getStorageLocation() + "/crash." + id + ".log";
			FileHelper.writeFile(logData, logfile);

		} catch (Exception reportFailure) {
			Log.w("Crash Handler",
					"Failed to report crash logs [" + e.getClass().getName()
							+ ": " + e.getMessage() + "]");
		}

		// handle the exception by the default exception handler
		if (defaultUEH != null) {
			defaultUEH.uncaughtException(thread, e);
		}
	}

	/**
	 * Sends the raw JSON as a single form field named "log" without a user agent; an IOException
	 * propagates to checkForCrashLogs, which prints it and keeps the file.
	 */
	private static void postData(String logData) throws IOException {
		List<NameValuePair> data = new ArrayList<NameValuePair>(1);
		data.add(new BasicNameValuePair("log", logData));
		DownloadHelper.uploadTextData(ERROR_LOG_TARGET_URL, data, null);
	}

	/** try to report crash logs */
	public static void checkForCrashLogs(ApplicationFrame app) {
		String logpath = app.getStorageLocation() + "/";
		File logdir = new File(logpath);
		String[] logfiles = logdir.list();
		if (logfiles == null)
			return;

		for (String filename : logfiles) {
			// Only names of the form crash.<digits>.log, as written by uncaughtException, are
			// picked up; all other files are ignored.
			if (filename.matches("crash\\.[0-9]+\\.log")) {
				try {
					String filepath = logpath + "/" + filename;
					String logData = FileHelper.readFile(filepath);
					postData(logData);
					// The file is deleted only when postData returns without throwing, so a failed
					// upload leaves it in place for the next check.
					FileHelper.delete(filepath);
					Log.i("Crash Handler", "Incident was reported delayed");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Hack to catch TransactionTooLargeException to prevent app from crashing
	 * */
	public static void catchTransactionTooLargeException(RuntimeException e) {
		// The exception is only printed when running on API 15 or later and its direct cause is a
		// TransactionTooLargeException; every other case rethrows it unchanged to the caller.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
				&& e.getCause() instanceof TransactionTooLargeException) {
			e.printStackTrace();
		} else {
			throw e;
		}
	}
}
