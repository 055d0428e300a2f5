/*
 * Builds the header row that names a category in the all-categories list, reusing a recycled
 * header view when one is given.
 */
package alnera.es.tickay;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Category header row in the all-categories list.
 */
public class HeaderItem implements Item {
	private final String name;

	public HeaderItem(String name) {
		this.name = name;
	}

	public int getViewType() {
		// The ordinal, 1, must stay below HeaderAdapter.getViewTypeCount, or the list's recycling
		// breaks.
		return HeaderAdapter.RowType.HEADER_ITEM.ordinal();
	}

	public View getView(LayoutInflater inflater, View convertView) {
		View v;
		if (convertView == null) {
			v = inflater.inflate(R.layout.header, null);
		} else {
			v = convertView;
		}
		TextView text = (TextView) v.findViewById(R.id.separator);
		text.setText(name);
		return v;
	}
}
