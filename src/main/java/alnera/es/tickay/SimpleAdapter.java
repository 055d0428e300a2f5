/*
 * Binds Holder rows to R.layout.lista, reusing convertView when given and inflating the layout
 * otherwise. It fills in title, description, discount with " %", price with " €" and the original
 * price struck through. The row image is loaded from its URL with R.drawable.eventos as
 * placeholder. items is the same list passed to super, so a position indexes both.
 */
package alnera.es.tickay;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

public class SimpleAdapter extends ArrayAdapter {

	private ArrayList items;

	public SimpleAdapter(Context context, int textViewResourceId,
			ArrayList items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the new view comes back later through convertView.
			v = vi.inflate(R.layout.lista, null);
		}

		// The list must hold only Holder objects, or this cast throws.
		Holder it = (Holder) items.get(position);
		if (it != null) {
			TextView titulo = (TextView) v.findViewById(R.id.textView3);
			TextView descripcion = (TextView) v.findViewById(R.id.textView5);
			TextView descuento = (TextView) v.findViewById(R.id.textView6);
			TextView precio = (TextView) v.findViewById(R.id.textView8);
			TextView precioOriginal = (TextView) v.findViewById(R.id.textView7);

			descripcion.setTextSize(11);

			if (titulo != null) {
				titulo.setText(it.getTitulo());
			}

			if (descripcion != null) {
				descripcion.setText(it.getDescripcion());
			}

			if (descuento != null) {
				descuento.setText(it.getDescuento() + " %");
			}

			if (precio != null) {
				precio.setText(it.getPrecio() + " €");
			}
			precioOriginal.setText(it.getPrecioOriginal() + "€");
			// OR keeps the view's other paint flags and adds the strike-through, which stays set
			// when the view is reused.
			precioOriginal.setPaintFlags(precioOriginal.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			// Cargar imagen EVENTO desde URL
			ImageView imagenEvento = (ImageView) v.findViewById(R.id.imageView1);
			// R.drawable.eventos is shown until the image from getFotoUrl() loads.
			UrlImageViewHelper.setUrlDrawable(imagenEvento, it.getFotoUrl(),
					R.drawable.eventos);

		} // fin it!=null
		return v;
	}
}
