/*
 * Shows a cancelable dialog that renders an HTML string with tappable links, reusing the shared
 * hint dialog layout and hiding its link frame and comic info sections so only the text remains.
 */
package com.belrizo.xkcd.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.belrizo.xkcd.R;

public class ReferenceDialog extends Dialog {

	public ReferenceDialog(Context context, String references) {
		super(context, R.style.hint_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		setContentView(R.layout.hintdialog);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView textview = (TextView) findViewById(R.id.hintdialogtext);
		textview.setText(Html.fromHtml(references));
		// Without LinkMovementMethod the anchors from Html.fromHtml would be drawn as links but
		// would not respond to taps.
		textview.setMovementMethod(LinkMovementMethod.getInstance());
		textview.setLinkTextColor(context.getResources().getColor(
				R.color.link_blue));
		
		findViewById(R.id.hintdialoglinkframe).setVisibility(View.GONE);
		findViewById(R.id.hintdialogcomicinfo).setVisibility(View.GONE);
	}
}
