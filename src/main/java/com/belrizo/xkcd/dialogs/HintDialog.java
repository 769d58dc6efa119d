package com.belrizo.xkcd.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrizo.xkcd.R;
import com.belrizo.xkcd.comic.ComicData;
import com.belrizo.xkcd.comic.ExplainActivity;
import com.belrizo.xkcd.utils.AppCrashHandler;
import com.belrizo.xkcd.utils.DownloadHelper;

/**
 * Shows the comic's hint, number, release date, an explain link and an optional extra link.
 * Tapping the frame dismisses it.
 */
public class HintDialog extends Dialog {
	
	private Context ctx;
	private ComicData comic;

	
	/** HintDiaog shows a TextBox containing information of the current comic
	 *  and a link to an Explainxkcd.com page.
	 *  The HintDiaog is shown when tapping the hint button or long-pressing the 
	 *  hint icon.
	 *  
	 * @param ctx
	 * @param comic
	 */
	public HintDialog(final Context ctx, final ComicData comic) {
		super(ctx,R.style.hint_dialog);
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.hintdialog);
		// A transparent window background leaves only the layout's own frame visible.
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		this.ctx = ctx;
		this.comic = comic;

		// set onClick: dismiss the dialog
		LinearLayout frame = (LinearLayout) findViewById(R.id.hintdialogframe);
		frame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// set text
		setText();
		
		// set number
		setNumber();
		
		// set date of release
		setDate();
		
		// set links
		setLinks();
	}
	
	
	/** set text to mouse over
	 */
	private void setText() {
		TextView hint = (TextView) findViewById(R.id.hintdialogtext);
		// The hint is passed through DownloadHelper.fixDoubleUTF8 before display, and the leading
		// spaces indent the first line.
		hint.setText("   " + DownloadHelper.fixDoubleUTF8(comic.hint));
	}
	
	/** set number
	 */
	private void setNumber() {
		// set number
		TextView nmbr = (TextView) findViewById(R.id.hintdialognmbr);
		nmbr.setText("#"+comic.id+"  ");
	}
	
	private void setDate() {
		TextView date = (TextView) findViewById(R.id.hintdialogdate);
		date.setText(ctx.getString(R.string.tooltip_released)+" "+comic.releaseDate);
	}
	
	/** set links: Explain and Additional
	 */
	private void setLinks() {
		//Explain
		TextView linkExplain = (TextView) findViewById(R.id.hintdialogexplain);
		linkExplain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ctx, ExplainActivity.class);
				i.putExtra("comicID", comic.id);
				ctx.startActivity(i);
			}
		});
				
		//Additional Hyperlink
		TextView link = (TextView) findViewById(R.id.hintdialoglink);
		// The extra link is offered only for a non-null hyperlink of at least 10 characters.
		// Otherwise it is GONE and takes no space.
		if (comic.hyperlink != null && comic.hyperlink.length() >= 10) {
			link.setText("Additional Link");
			link.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(comic.hyperlink));
					ctx.startActivity(i);
				}
			});
		} else {
			link.setVisibility(View.GONE);
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// setup links
		final LinearLayout linkframe = (LinearLayout) findViewById(R.id.hintdialoglinkframe);
		// The link frame is hidden again on every start, then fades in after 333 ms.
		linkframe.setVisibility(View.INVISIBLE);
		final Animation fadeInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade_in_linear);
		linkframe.postDelayed(new Runnable() {
			public void run() {
				linkframe.setVisibility(View.VISIBLE);
				linkframe.startAnimation(fadeInAnimation);
			}
		}, 333);
	}
	
	@Override
	public void show() {
		// An exception from show is passed to AppCrashHandler.
		try {
			super.show();
		} catch (RuntimeException e) {
			AppCrashHandler.catchTransactionTooLargeException(e);
		}
	}
}
