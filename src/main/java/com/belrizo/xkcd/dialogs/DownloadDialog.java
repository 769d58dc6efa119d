/*
 * A non-cancelable dialog with a progress bar that runs from 0 to 100. It can also switch to
 * indeterminate mode. setIndeterminateAndShow shows the dialog if needed and passes any
 * RuntimeException from show to AppCrashHandler.
 */
package com.belrizo.xkcd.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.belrizo.xkcd.R;
import com.belrizo.xkcd.utils.AppCrashHandler;

public class DownloadDialog extends Dialog {

	private ProgressBar bar;
	
	/** Custom Download Progess Dialog
	 * 
	 * @param context
	 * @param labeltext
	 */
	public DownloadDialog(final Context context,final String labeltext) {
		super(context,R.style.download_dialog);
		this.setCancelable(false);
		this.setContentView(R.layout.downloaddialog);
		
		bar=(ProgressBar) findViewById(R.id.downloaddialogBar);
		bar.setMax(100);
	}
	
	public void setProgress(int perc) {
		// Clamps out-of-range input: 150 becomes 100 and -5 becomes 0.
		if (perc < 0) perc = 0;
		else if (perc > 100) perc = 100;
		bar.setProgress(perc);
	}
	
	public void setIndeterminate(boolean indeterminate) {
		bar.setIndeterminate(indeterminate);
	}
	
	public void setIndeterminateAndShow(boolean indeterminate) {
		if (!this.isShowing()) {
			try {
				this.show();
			} catch (RuntimeException e) {
				AppCrashHandler.catchTransactionTooLargeException(e);
			}
		}
		// The mode is set even if show threw.
		bar.setIndeterminate(indeterminate);
	}
	
}
