package alnera.es.tickay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Reservation detail screen, filled entirely from the launching intent's extras.
 */
public class Ticket extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detalle_reserva);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.titulo);
		layout.setBackgroundColor(Color.rgb(153, 0, 47));

		Button atras = (Button)findViewById(R.id.button1);
		atras.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Ticket.this.finish();
            }
		});


		// The extras must be present, or getExtras() is null and this throws. The key "tittle"
		// must match the sender's spelling exactly, and price is read as the String it sends.
		String tit = getIntent().getExtras().getString("tittle");
		String des= getIntent().getExtras().getString("desc");
		String price =getIntent().getExtras().getString("price");
		String code =getIntent().getExtras().getString("code");
        int tipoReserva = getIntent().getExtras().getInt("tiporeserva");
        String fechaInicio = getIntent().getExtras().getString("fechaInicio");
        String fechaVencimiento = getIntent().getExtras().getString("fechaFin");


		TextView titulo = (TextView)findViewById(R.id.textView3);
		TextView descuento = (TextView)findViewById(R.id.textView4);
		TextView precio = (TextView)findViewById(R.id.textView7);
		TextView codigo = (TextView)findViewById(R.id.textView10);
		TextView fecha = (TextView)findViewById(R.id.textView13);
		TextView tipoValidez = (TextView)findViewById(R.id.textView12);

        // tipoReserva 1 shows "valid until" and 2 "valid on", each with the end date. Other
        // values show a range built as fechaInicio + "-" + fechaFin, so "A" and "B" give "A-B".
        if(tipoReserva == 1) {
            tipoValidez.setText(R.string.validoHasta);
            fecha.setText(fechaVencimiento);
        } else if(tipoReserva == 2) {
            tipoValidez.setText(R.string.validoEl);
            fecha.setText(fechaVencimiento);
        } else {
            tipoValidez.setText(R.string.validoDesdeHasta);
            fecha.setText(fechaInicio+"-"+fechaVencimiento);
        }

		titulo.setText(tit);
		descuento.setText(des);
		// A price of "5" displays as "5 €".
		precio.setText(price+" €");
		codigo.setText(code);


	}

	private String getStringPreferences(String nombre) {
		SharedPreferences prefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		return prefs.getString(nombre, "noexistefichero");
	}
}
