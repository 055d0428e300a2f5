/*
 * Feeds a mixed list of Item rows to a list view. Each Item reports its own row type and builds
 * its own view from the one inflater created here.
 */
package alnera.es.tickay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List of header and offer rows; each Item builds its own row, one view type per RowType.
 */
public class HeaderAdapter extends ArrayAdapter<Item> {
	private LayoutInflater mInflater;

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}

	public HeaderAdapter(Context context, List<Item> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// The list view keeps one recycling pool per type, so this count must cover every value
		// getItemViewType can return: 2 here, for ordinals 0 and 1.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list hands back only a convertView of the same type as the position, so an Item can
		// assume a recycled row uses its own layout.
		return getItem(position).getView(mInflater, convertView);
	}
}
