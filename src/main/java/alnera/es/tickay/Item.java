/*
 * Contract for list rows: a view-type number plus a row View.
 */
package alnera.es.tickay;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
