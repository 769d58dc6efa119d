/*
 * Overlays a tappable list of comic entries on the activity's root layout. addEntry appends table
 * rows holding a number and a title. show inserts a dimmed full-size background and the panel into
 * the root layout, fading both in. dismiss removes both. The active flag keeps show and dismiss
 * from adding or removing the views twice. Tapping the background or a row dismisses the panel,
 * and a row tap also launches that comic.
 */
package com.belrizo.xkcd.dialogs;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belrizo.xkcd.R;
import com.belrizo.xkcd.comic.ComicActivity;

/**
* A navigation panel listing comic entries on top of the activity.
*/
public class NavigationPanel {

	public static final int ALIGN_LEFT = RelativeLayout.ALIGN_PARENT_LEFT;
	public static final int ALIGN_RIGHT = RelativeLayout.ALIGN_PARENT_RIGHT;
	
	private ComicActivity activity;
	private ViewGroup panel;
	private TableLayout panelTable;
	private ViewGroup parentView;
	private View background;
	
	/**
	 * Screen density, used to turn the dp sizes below into pixels.
	 */
	private float DP = 1f;
	
	private boolean active = false;
	private static final long FADE_IN_TIME = 300;
	
	public NavigationPanel(ComicActivity activity) {
		this.DP = activity.getResources().getDisplayMetrics().density;
		
		this.activity = activity;
		// First child of the content frame, i.e. the activity's root layout. The RelativeLayout
		// alignment rules in show only take effect if it is a RelativeLayout.
		this.parentView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Inflated without attaching, so the panel enters the hierarchy only in show. The layout's
		// root must be a TableLayout for the cast below.
		this.panel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.navigation_panel, parentView, false);
		this.panelTable = (TableLayout) panel;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void addEntry(int number, String title) {
		// create row
		TableRow row = new TableRow(activity);
		row.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT) );
		// The tag carries the comic number to the click listener.
		row.setTag(number);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				activity.launchComicIntent((Integer)v.getTag());
			}
		});
		int padd_tb = (int) (4*DP);
		int padd_lr = (int) (7*DP);
		// With density 2.0 this gives 8px vertical padding, 14px horizontal padding and 34px text.
		// The size is applied in raw pixels because it is already scaled.
		int text_size = (int) (17*DP);
		// add number
		TextView numberV = new TextView(activity);
		numberV.setText(""+number);
		numberV.setTextColor(Color.WHITE);
		numberV.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
		numberV.setPadding(padd_lr, padd_tb, (int) (10*DP), padd_tb);
		numberV.setGravity(Gravity.RIGHT);
		row.addView(numberV);
		// add title
		TextView titleV = new TextView(activity);
		titleV.setText(title);
		titleV.setTextColor(Color.WHITE);
		titleV.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
		titleV.setPadding(0, padd_tb, padd_lr, padd_tb);
		titleV.setGravity(Gravity.LEFT);
		row.addView(titleV);
		// set bg drawable
		row.setBackgroundResource(R.drawable.navipanel_row_selector_bg);
		
		panelTable.addView(row);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void show(int align) {
		// Guards against adding the panel a second time, which would fail because it already has a
		// parent.
		if (!active) {
			/* add background, to handle tap-outside events */
			background = new View(activity);
			background.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			RelativeLayout.LayoutParams bgparams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			bgparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// ARGB value: semi-transparent black dims the screen behind the panel.
			background.setBackgroundColor(0x77000000);
			// Added before the panel, so the panel draws above it and taps outside the panel reach
			// this view.
			parentView.addView(background, bgparams);
			/* fade-In bg */
			Animation fadeinAniB = new AlphaAnimation(0,1);
			fadeinAniB.setDuration(199);
			background.startAnimation(fadeinAniB);
			
			
			/* add navigation panel */
			// set layout params
			RelativeLayout.LayoutParams panparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			panparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// align is expected to be ALIGN_LEFT or ALIGN_RIGHT.
			panparams.addRule(align);
			panparams.setMargins(0, 0, 0, (int) (35*DP)); // 35dp bottom margin
			// add
			parentView.addView(panel, panparams);
			
			/* animate: fade-In nav panel */
			Animation fadeinAniP = new AlphaAnimation(0,1);
			fadeinAniP.setDuration(FADE_IN_TIME);
			panel.startAnimation(fadeinAniP);
			
			active = true;
		}
	}

	/**
	 * Removes only the rows; the panel keeps its shown or hidden state.
	 */
	public void clear() {
		panelTable.removeAllViews();
	}

	public void dismiss() {
		if (active) {
			active = false;
			// Rows stay in panelTable, so a later show displays the same entries unless clear was
			// called.
			parentView.removeView(panel);
			parentView.removeView(background);
		}
	}

	public boolean isActive() {
		return active;
	}

}
