/*
 * Turns a list of Categoria objects into rows for a list view. getView reuses a recycled row when
 * the list passes one and otherwise inflates R.layout.botonera, then writes the category's Nombre
 * into its textView1.
 */
package alnera.es.tickay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One R.layout.botonera row per category, showing its name; the list itself takes the clicks.
 */
public class Buttons_Adapter extends ArrayAdapter<Categoria> {

	private ArrayList<Categoria> items;

	public Buttons_Adapter(Context context, int textViewResourceId,
			ArrayList<Categoria> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A null convertView means the list has no recycled row to give, so a fresh one is
		// inflated. A reused row still holds an earlier category's text until the following lines
		// overwrite it.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.botonera, null);
		}
		TextView nombre = (TextView) v.findViewById(R.id.textView1);
		nombre.setText(items.get(position).Nombre);
		return v;
	}
}
