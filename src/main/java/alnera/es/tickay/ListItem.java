/*
 * Builds one offer row for a list. Each ListItem holds the row's texts and prices fixed at
 * construction. getView fills an inflated or recycled row from them and starts an asynchronous
 * image load from fotoUrl. getViewType ties the row to the LIST_ITEM constant of
 * HeaderAdapter.RowType.
 */
package alnera.es.tickay;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ListItem implements Item {
    private final String titulo;
    private final String descrip;
	private final int descuento;
	private final String precio;
	private final Drawable foto;
	private final String fotoUrl;
	private final int precioOriginal;
	
    public ListItem(String tit, String descrip, int d, String precio, Drawable image, int precioOriginal, String aFotoUrl) {
    	titulo = tit;
		this.descrip = descrip;
		descuento = d;
		this.precio = precio;
		this.foto = image;
		this.precioOriginal = precioOriginal;    
		fotoUrl = aFotoUrl;
	}

    /**
     * The enum ordinal is the number the adapter uses to tell row kinds apart.
     */
    public int getViewType() {
        return HeaderAdapter.RowType.LIST_ITEM.ordinal();
    }

    public View getView(LayoutInflater inflater, View convertView) {
    	
            View v;
            // A non-null convertView is reused as it is, so every field below is overwritten on
            // each call.
            if (convertView == null) {
                v = inflater.inflate(R.layout.lista, null);
            } else {
                v = convertView;
            }
        TextView titulo = (TextView) v.findViewById(R.id.textView3);
        TextView descripcion = (TextView) v.findViewById(R.id.textView5);
		TextView descuento = (TextView) v.findViewById(R.id.textView6);
		TextView precio = (TextView) v.findViewById(R.id.textView8);
		
		
		
		TextView precioOriginal = (TextView) v.findViewById(R.id.textView7);
		
		// An original price of 30 shows as "30€" struck through; the flag is OR'd in, keeping any
		// existing paint flags.
		precioOriginal.setText(this.precioOriginal + "€");
		precioOriginal.setPaintFlags(precioOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		descripcion.setTextSize(11);
		
		if (titulo != null) {
			titulo.setText(this.titulo);
        }
        if (descripcion != null) {
            descripcion.setText(this.descrip);
        }
		
        if (descuento != null) {
            // A discount of 25 shows as "25 %".
            descuento.setText(this.descuento + " %");
        }
        if (precio != null) {
            precio.setText(this.precio + " €");
        }

        ImageView imagenEvento = (ImageView) v.findViewById(R.id.imageView1);
        // The image is fetched by URL in the background and set on the view once loaded; the
        // callback does nothing further.
        UrlImageViewHelper.setUrlDrawable(imagenEvento, fotoUrl,new UrlImageViewCallback()  {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {

            }
        });
        
		return v;
    }
}
