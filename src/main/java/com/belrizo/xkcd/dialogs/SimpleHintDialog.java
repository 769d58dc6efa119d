/*
 * Shows a plain text hint in the shared hint dialog layout with the link frame and comic info
 * hidden; tapping the frame, tapping outside it or pressing back closes it.
 */
package com.belrizo.xkcd.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrizo.xkcd.R;
import com.belrizo.xkcd.utils.DownloadHelper;

public class SimpleHintDialog extends Dialog {

	public SimpleHintDialog(Context context, String hint) {
		super(context, R.style.hint_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.hintdialog);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		LinearLayout frame = (LinearLayout) findViewById(R.id.hintdialogframe);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView textview = (TextView) findViewById(R.id.hintdialogtext);

		// Text whose UTF-8 bytes were read as Latin-1 is repaired here before display; any other
		// text passes through unchanged.
		hint = DownloadHelper.fixDoubleUTF8(hint);
		textview.setText("   " + hint);

		findViewById(R.id.hintdialoglinkframe).setVisibility(View.GONE);
		findViewById(R.id.hintdialogcomicinfo).setVisibility(View.GONE);
	}
}
