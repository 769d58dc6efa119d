package com.belrizo.xkcd.whatif;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrizo.xkcd.R;

/**
 * Renders WhatifData rows in the layout chosen at construction. LIST_ITEM_RANKING also carries a
 * position view.
 */
public class WhatifListAdapter extends ArrayAdapter<WhatifData>{
	
	
    /**
     * View Holder Pattern for faster List Performance.
     */
	protected static class ViewHolder {
		// TextViews
        protected TextView articleNameView;
		protected TextView articleIdView;
		protected TextView articleStarView;
		protected TextView articlePositionView;
        // Article data
        protected WhatifData whatifData;
	}
	
	// Layouts
	public static final int LIST_ITEM_DEFAULT = R.layout.list_item_default;
	public static final int LIST_ITEM_RANKING = R.layout.list_item_ranking;
	private final int listItemLayout;
	
	private Activity activity;
	private WhatifData[] whatifs;
	
	
	public WhatifListAdapter(
			Activity activity,
			int listItemLayout,
            WhatifData[] whatifs)
    {
		super(activity, listItemLayout, whatifs);
		this.listItemLayout = listItemLayout;
		this.activity = activity;
		// getView indexes this array directly, not getItem, so it must be the same array given to
		// super.
		this.whatifs = whatifs;
	}

	@Override
	public View getView(final int position, final View viewToRecycle, final ViewGroup parent) {

		View listItemView;
		
		if (viewToRecycle == null) {
            // View not recycled, call upon the inflater
			LayoutInflater inflater = activity.getLayoutInflater();
			// Inflated without a parent.
			listItemView = inflater.inflate(listItemLayout, null);

            // Now create a new ViewHolder for the row
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.articleIdView = (TextView) listItemView
					.findViewById(R.id.item_comic_id);
			viewHolder.articleNameView = (TextView) listItemView
					.findViewById(R.id.item_comic_name);
			viewHolder.articleStarView = (TextView) listItemView
					.findViewById(R.id.item_comic_star);

			// The position view exists only in the ranking layout. Elsewhere it stays null.
			if (listItemLayout == LIST_ITEM_RANKING) {
				viewHolder.articlePositionView = (TextView) listItemView
						.findViewById(R.id.item_comic_pos);
			}
			
			// Finally attach the ViewHolder instance to the view
			listItemView.setTag(viewHolder);
		} else {
			// View recycled, no need of a ViewHolder
			listItemView = viewToRecycle;
		}

		// Get the holder from the view
		ViewHolder holder = (ViewHolder) listItemView.getTag();
		
		// Set the data
		WhatifData cd = whatifs[position];

		// The row keeps its item so the click handler can read it from the view tag rather than
		// from the position.
		holder.whatifData = cd;
		// Non-positive ids, such as the -1 entries, show no number.
		holder.articleIdView.setText(cd.id>0 ? String.valueOf(cd.id) : "");
		holder.articleNameView.setText(cd.name);
		// Cleared on every bind because recycled rows keep their old text.
		holder.articleStarView.setText(""); // articles have no star
		// layout with ranking position
		if (listItemLayout == LIST_ITEM_RANKING)
			holder.articlePositionView.setText((position+1) + ".");
		
		return listItemView;
	}
	
	
}
