/*
 * Binds an array of comics to list rows that show the id, the name and a star for favorites. Rows
 * are recycled through a view holder stored as the view tag. The ranking layout also shows the
 * 1-based list position.
 */
package com.belrizo.xkcd.comic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrizo.xkcd.R;

public class ComicListAdapter extends ArrayAdapter<ComicData> {

	public static final int LIST_ITEM_COMIC = R.layout.list_item_default;
	public static final int LIST_ITEM_RANKING = R.layout.list_item_ranking;
	private final int listItemLayout;
	private Activity activity;
	/**
	 * getView reads comics from this array by position.
	 */
	private ComicData[] comicInfos;
	private String chr_star;

	public ComicListAdapter(Activity activity, int listItemLayoutResid, ComicData[] comics) {
		super(activity, listItemLayoutResid, comics);
		listItemLayout = listItemLayoutResid ;
		this.activity = activity;
		this.comicInfos = comics;
		chr_star = activity.getString(R.string.chr_star);
	}

	@Override
	public View getView(int position, View reuse_view, ViewGroup parent) {
		View item;

		// A layout is inflated only when no recycled view is passed; the holder is saved in the
		// tag so later calls skip findViewById.
		if (reuse_view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			item = inflater.inflate(listItemLayout, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.comicIdView = (TextView) item.findViewById(R.id.item_comic_id);
			viewHolder.comicNameView = (TextView) item.findViewById(R.id.item_comic_name);
			viewHolder.comicStarView = (TextView) item.findViewById(R.id.item_comic_star);
			// The position view is looked up only for the ranking layout, so in the default layout
			// it stays null and is touched only under the same check.
			if(listItemLayout == LIST_ITEM_RANKING)
				viewHolder.comicPositionView = (TextView) item.findViewById(R.id.item_comic_pos);
			item.setTag(viewHolder);
		} else {
			item = reuse_view;
		}

		// Every bound field is overwritten on each call, so a recycled row keeps no old text: the
		// star becomes "" for non-favorites, and a ranking row at position 0 reads "1.".
		ViewHolder holder = (ViewHolder) item.getTag();
		ComicData comic = comicInfos[position];
		holder.comicData = comic;

		// lowest id is 1, 0 is used for the latest comic
		holder.comicIdView.setText(comic.id > 0 ? String.valueOf(comic.id) : "");
		holder.comicNameView.setText(comic.name);
		// Favorite status is read from the preferences each time a row is bound.
		holder.comicStarView.setText(comic.isFavorite() ? chr_star : "");
		// layout with ranking position
		if(listItemLayout == LIST_ITEM_RANKING)
			holder.comicPositionView.setText((position+1) + ".");

		return item;
	}

	/**
	 * Caches one row's views and the comic it last showed.
	 */
	protected static class ViewHolder {
		protected ComicData comicData;
		protected TextView comicIdView;
		protected TextView comicNameView;
		protected TextView comicPositionView;
		protected TextView comicStarView;
	}
}
