/*
 * Shows the user's bookings, fetched from a web service, and lets the user open each one. onCreate
 * starts a background poller and calls sitios(), which either redraws the list from the cached
 * items or starts a sacaReservas task. That task posts the stored login and pass, parses the JSON
 * array reply into Holder objects and binds them to the list. Tapping a row calls detalle(), whose
 * buttons swap in text screens that lead back to it, or start LocationActivity or Ticket with that
 * booking's data. The entra flag, the "reserva_nueva" preference and the fallos counter decide
 * when the list is fetched again.
 */
package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookingActivity extends Activity {
	/**
	 * Parsed bookings, shared by the list adapter and every detail screen, which look entries up
	 * by list position. onPostExecute clears and refills it on each successful parse.
	 */
	private ArrayList<Holder> items = new ArrayList<Holder>();
	private Holder item;
	private ListView list;
	private SimpleAdapter adapter;
	/**
	 * Set to true at the end of every sacaReservas background run, even a failed one. While true,
	 * sitios() redraws from items without fetching; the refresh button and the poller reset it to
	 * false.
	 */
	private boolean entra = false;
	/**
	 * True only when onCreate found SDK_INT above 10. Tasks are then started with
	 * executeOnExecutor on the thread pool rather than with execute().
	 */
	private boolean usaThreadPool = false;
	/**
	 * Failed fetches in a row. A failed fetch is tried again at most three times; then the spinner
	 * stops and the user is told. A fetch that sitios() starts counts from zero again.
	 */
	private int fallos = 0;
	/**
	 * The "reserva_nueva" poller, stopped when this activity is destroyed.
	 */
	private vigilaReservaNueva thread;
	
	
	/**
	 * The order matters: the poller is started before the first sitios() call, so a "yes" written
	 * at any time afterwards causes a refetch.
	 */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On these versions the thread policy is replaced by one that permits everything, and
		// executeOnExecutor is available.
		if(android.os.Build.VERSION.SDK_INT > 10) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            usaThreadPool = true;
          }
		
		thread = new vigilaReservaNueva();
		thread.start();
		
		sitios();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The poller's loop tests isInterrupted() on every pass, so this ends it.
		thread.interrupt();
	}

	/**
	 * Builds the list screen again from scratch, since every other screen replaces the content
	 * view. The spinner is shown first and hidden by whichever path fills the list.
	 */
	@SuppressLint("NewApi")
	public void sitios() {
		setContentView(R.layout.activity_booking2);
		
		ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
		pb.setVisibility(View.VISIBLE);

		// mostramos en la lista
		list = (ListView) findViewById(android.R.id.list);
		
		// Cached path: a fetch has already run and no new booking is flagged, so the current items
		// are rebound without a request. On first entry entra is false, so the fetch branch always
		// runs once.
		if(entra && !getStringPreferences("reserva_nueva").equalsIgnoreCase("yes")){		
			pb.setVisibility(View.INVISIBLE);
			
		  	adapter = new SimpleAdapter(this,R.layout.lista, items);
		  	list.setAdapter(adapter);

		  	list.setOnItemClickListener(new OnItemClickListener() {
		  		public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {				
		  			detalle(pos);
		  		}
		  	});
		}else{
			// A user-started fetch gets a fresh budget of three retries.
			fallos = 0;
			if(usaThreadPool)
				new sacaReservas().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[] {getStringPreferences("user"),getStringPreferences("pass")});
			else
				new sacaReservas().execute(new String[] {getStringPreferences("user"),getStringPreferences("pass")});
		
			// Clears the flag right after the task starts, so the poller does not trigger a second
			// fetch for the same change.
			insertStringPreferences("reserva_nueva", "no");
		}
		
		// Refresh forces the fetch branch by clearing entra before rebuilding the screen.
		Button refresh = (Button) findViewById(R.id.button1);
		refresh.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				entra=false;
				sitios();
			}
		});
		
	}

	/**
	 * Replaces the content view with the booking at pos and wires its buttons. pos indexes items,
	 * so items must not be cleared before a click. Back calls sitios(), which normally reuses the
	 * cached list.
	 */
	public void detalle(final int pos) {
		setContentView(R.layout.activity_detalle2);

		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				sitios();
			}
		});
		 
		//colocamos relleno
		TextView city = (TextView) findViewById(R.id.textView2);
		city.setText(getResources().getString(R.string.of4));

		TextView titulo = (TextView) findViewById(R.id.textView3);
		TextView desc = (TextView) findViewById(R.id.textView5);
		
		// The same rgb(153, 0, 47) colour is applied to the title, the buttons and the date text.
		titulo.setTextColor(Color.rgb(153, 0, 47));						
		titulo.setText(items.get(pos).getTitulo());			
		
		desc.setText(items.get(pos).getDescripcion());
		
		ImageView img = (ImageView)findViewById(R.id.imageView1);
		UrlImageViewHelper.setUrlDrawable(img, items.get(pos).getFotoUrl(), R.drawable.eventos);
		
		Button descripcion = (Button) findViewById(R.id.button2);
		descripcion.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				muestraDescripcion(items.get(pos),pos);
			}
		});

		Button infoLocal = (Button) findViewById(R.id.infolocal);
		infoLocal.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				muestraInfoLocal(items.get(pos),pos);
			}
		});

		Button condi = (Button) findViewById(R.id.button3);
		condi.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				muestraCondiciones(items.get(pos),pos);
			}
		});

		Button ubica = (Button) findViewById(R.id.button4);
		ubica.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				muestraUbicacion(items.get(pos),pos);
			}
		});

		Button reservar = (Button) findViewById(R.id.button5);
		reservar.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				Reserva(items.get(pos),pos);
			}
		});
		
		descripcion.setBackgroundColor(Color.rgb(153, 0, 47));
		descripcion.setTextColor(Color.WHITE);
		
		infoLocal.setBackgroundColor(Color.rgb(153, 0, 47));
		infoLocal.setTextColor(Color.WHITE);
		
		condi.setBackgroundColor(Color.rgb(153, 0, 47));
		condi.setTextColor(Color.WHITE);
		
		ubica.setBackgroundColor(Color.rgb(153, 0, 47));
		ubica.setTextColor(Color.WHITE);
		
		reservar.setBackgroundColor(Color.rgb(153, 0, 47));
		reservar.setTextColor(Color.WHITE);
		
		TextView hora = (TextView) findViewById(R.id.textView9);
		TextView mensajeValidez = (TextView) findViewById(R.id.textView8);	
		hora.setTextColor(Color.rgb(153, 0, 47));
		
		// tipoReserva picks the validity wording. A value of 1 shows "valid until" the expiry, 2
		// shows "valid on" the expiry, and any other value shows the range "start - expiry".
		if(items.get(pos).getTipoReserva() == 1){
			mensajeValidez.setText(R.string.validoHasta);
			hora.setText(items.get(pos).getVencimiento());
		}else if(items.get(pos).getTipoReserva() == 2){
			mensajeValidez.setText(R.string.validoEl);
			hora.setText(items.get(pos).getVencimiento());
		}else{
			mensajeValidez.setText(R.string.validoDesdeHasta);
			hora.setText(items.get(pos).getFechaInicio()+" - "+items.get(pos).getVencimiento());
		}
		
		TextView antes = (TextView) findViewById(R.id.textView13);		
		antes.setText(items.get(pos).getPrecioOriginal()+"€");
		// ORs in the strike-through flag so that the other paint flags of the original price are
		// kept.
		antes.setPaintFlags(antes.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
		
		TextView descuento = (TextView) findViewById(R.id.textView15);		
		descuento.setText(items.get(pos).getDescuento()+"%");
		
		TextView precio = (TextView) findViewById(R.id.textView11);		
		precio.setText(items.get(pos).getPrecio()+"€");
	}
	
	/**
	 * Text screen showing the booking's conditions. Back returns to detalle(pos) for the same
	 * booking.
	 */
	public void muestraCondiciones(Holder i, final int pos) {		
		setContentView(R.layout.activity_detalle_condiciones);

		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.detalle_cond));

		TextView txt = (TextView) findViewById(R.id.textView3);
		txt.setText(items.get(pos).getCondiciones());
		
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				detalle(pos);
			}
		});
	}

	/**
	 * Text screen showing the booking's venue info, the "destacamos" field of the reply. Back
	 * returns to detalle(pos).
	 */
	public void muestraInfoLocal(Holder i, final int pos) {		
		setContentView(R.layout.activity_detalle_infolocal);
		
		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.informacionLocal));

		TextView txt = (TextView) findViewById(R.id.textView3);
		txt.setText(items.get(pos).getInfoLocal());
		
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				detalle(pos);
			}
		});
	}
	
	/**
	 * Text screen showing the long description, the "descripcion" field of the reply. Back returns
	 * to detalle(pos).
	 */
	public void muestraDescripcion(Holder i, final int pos) {
		setContentView(R.layout.activity_detalle_descripcion);
		
		TextView txt = (TextView) findViewById(R.id.textView3);
		txt.setText(items.get(pos).getDescripcion2());

		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.detalle_desc));

		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				detalle(pos);
			}
		});
	}
		
	/**
	 * Hands the coordinates, which are kept as strings as received, and the title to
	 * LocationActivity.
	 */
	public void muestraUbicacion(Holder i, int pos) {		
		Intent intent = new Intent(BookingActivity.this, LocationActivity.class);
		intent.putExtra("lat", items.get(pos).getLat());
		intent.putExtra("lon", items.get(pos).getLon());
		intent.putExtra("sitio", items.get(pos).getTitulo());
		
		startActivity(intent);		
	}

	/**
	 * Passes the booking to Ticket under the extra keys that Ticket reads, with the expiry sent as
	 * "fechaFin".
	 */
	public void Reserva(Holder i, int pos) {
		Intent intent = new Intent(BookingActivity.this, Ticket.class);
		intent.putExtra("tittle", i.getTitulo());
		intent.putExtra("desc", i.getDescripcion());
		intent.putExtra("price", i.getPrecio());
		intent.putExtra("code", i.getCodigo());
		intent.putExtra("tiporeserva", i.getTipoReserva());
		intent.putExtra("fechaInicio", i.getFechaInicio());
		intent.putExtra("fechaFin", i.getVencimiento());
		
		startActivity(intent);		
	}

	/**
	 * Reads a string from the private "Usuario" preferences file. A missing key returns
	 * "noexistefichero", which is never "yes", so an unset reserva_nueva counts as no new booking.
	 */
	private String getStringPreferences(String nombre) {
		SharedPreferences prefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		return prefs.getString(nombre, "noexistefichero");
	}
	
	/**
	 * Downloads and decodes an image synchronously on the calling thread. Any exception, including
	 * a bad URL or a failed connection, yields the bundled eventos drawable instead.
	 */
	private Drawable cargaImagen(String url){
		Drawable image;
		try {
			URL imageUrl = new URL(url);
			URLConnection con = imageUrl.openConnection();
			con.connect();
			InputStream is = con.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 100000);
			BitmapFactory.Options bmOptions=new BitmapFactory.Options();
			bmOptions.inDither=false;
			// inPurgeable and inInputShareable let the system drop the decoded pixels under memory
			// pressure and decode them again later from the kept input.
			bmOptions.inPurgeable=true;                     
			bmOptions.inInputShareable=true;                 
			bmOptions.inTempStorage=new byte[32 * 1024];
			Bitmap bm = BitmapFactory.decodeStream(bis, null, bmOptions);

			bis.close();
			is.close();

			image = new BitmapDrawable(getResources(),bm);
		} catch (Exception e) {
			image = getResources().getDrawable(R.drawable.eventos);
		}
		return image;
	}
	
	/**
	 * commit() writes the value synchronously, so the poller's next read of "reserva_nueva" sees
	 * it.
	 */
	private void insertStringPreferences(String nombre,String tx) {
		SharedPreferences prefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(nombre, tx);
		editor.commit();
	}

    
    /**
     * Polls the "reserva_nueva" preference without pause until it is interrupted. When it reads
     * "yes", it has the list fetched again on the UI thread, the only one that may touch the views,
     * and resets the flag to "no".
     */
    class vigilaReservaNueva extends Thread{
		public void run(){
			while(!isInterrupted()){
				if(getStringPreferences("reserva_nueva").equalsIgnoreCase("yes")){
					// Cleared before posting to the UI thread, so the posted sitios() takes the
					// fetch branch.
					entra = false;
					runOnUiThread(new Runnable() {
						public void run() {
							sitios();
						}
					});
					insertStringPreferences("reserva_nueva", "no");
				}
			}
		}
	}
    
    /**
     * Fetches the bookings for the given login and pass. The network work runs in doInBackground;
     * parsing and every view update run in onPostExecute on the UI thread.
     */
    @SuppressLint("NewApi")
	private class sacaReservas extends AsyncTask<String, Float, Integer> {
		private String respStr = "";
		private String user = "";
		private String pass = "";
		
		@Override
		protected Integer doInBackground(String... params) {
			// Kept in fields so that reintenta() can start a new task with the same credentials.
			user = params[0];
			pass = params[1];
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("login", user));
				nameValuePairs.add(new BasicNameValuePair("pass", pass));
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://www.booking-service.example/movil/reservas/");
			    // The credentials are sent as a UTF-8 form body with the fields "login" and
			    // "pass".
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
									
				HttpResponse resp = httpclient.execute(httppost);
				// If the request throws, respStr stays "" and onPostExecute only acts once the retries run out.
				respStr = EntityUtils.toString(resp.getEntity());
				httpclient.getConnectionManager().shutdown();
			}
			catch(Exception e) 
			{
				Log.i("ERROR PRIMERO",e.toString());
				// On a request failure, the retry starts a second later.
				SystemClock.sleep(1000);
				reintenta();
			}
			
			// Marks that a fetch has run, whatever the outcome, so a later sitios() call reuses
			// items.
			entra = true;
			return null;
		}

		// A new task starts with the same credentials, at most three times in a row.
		private void reintenta() {
			// The post-increment compares before it counts. When fallos is 0, 1 or 2, a task
			// starts and fallos becomes 1, 2 or 3. At 3 no task starts and fallos becomes 4, which
			// is the value the check at the end of onPostExecute waits for.
			if(fallos++ < 3){
				if(usaThreadPool)
					new sacaReservas().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {user,pass});
				else
					new sacaReservas().execute(new String[] {user,pass});
			}
		}
		
		protected void onPostExecute(Integer result) {
			// An empty reply means the request threw, and the retry task started in doInBackground,
			// if any, fills the list instead.
			if(!respStr.equals("")){
				// The service answers "error1" or "error2" instead of JSON when it rejects the
				// request; either reply takes the logout branch below.
				if(!respStr.equalsIgnoreCase("error1") && !respStr.equalsIgnoreCase("error2")){
					try{
						JSONArray respJSON = new JSONArray(respStr); 				
						// Clearing before the loop means the list shows only this reply's
						// bookings, never ones appended to an older fetch.
						items.clear();
	
						Log.i("prueba",respJSON.length()+"");
						for(int index = 0; index < respJSON.length(); index++) {
							JSONObject ofer = respJSON.getJSONObject(index);

							String fecha = ofer.getString("fechavencimiento");
							item = new Holder();										
							item.setTitulo(ofer.getString("sinopsis"));
							item.setDescripcion(ofer.getString("title"));
							item.setDescripcion2(ofer.getString("descripcion"));
							item.setCondiciones(ofer.getString("condiciones"));
							// The discount arrives as a string whose last character is dropped
							// before parsing, so a value such as "40%" gives 40. A reply with an
							// empty or non-numeric discount throws and leads to a retry.
							item.setDescuento(Integer.parseInt(ofer.getString("descuento").substring(0, ofer.getString("descuento").length()-1)));
							item.setPrecio(ofer.getString("precio"));
							item.setFotoUrl(ofer.getString("image"));
							// Read as an int, unlike precio, which is kept as the string received.
							item.setPrecioOriginal(ofer.getInt("precioOriginal"));
							item.setCodigo(ofer.getString("codigo"));
							item.setVencimiento(fecha);
							item.setFechaInicio(ofer.getString("fechainicio"));
							item.setTipoReserva(ofer.getInt("tipovencimiento"));
							item.setLat(ofer.getString("latitud"));
							item.setLon(ofer.getString("longitud"));
							item.setInfoLocal(ofer.getString("destacamos"));											
	
						  	items.add(item);
						}
						
						ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
						pb.setVisibility(View.INVISIBLE);
						
						// mostramos en la lista
						list = (ListView) findViewById(android.R.id.list);
					  	// The list is bound only once the whole array has been parsed; an
					  	// exception in the loop skips this and goes to the catch.
					  	adapter = new SimpleAdapter(BookingActivity.this,R.layout.lista, items);
					  	list.setAdapter(adapter);

					  	list.setOnItemClickListener(new OnItemClickListener() {
					  		public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {				
					  			detalle(pos);
					  		}
					  	});
					}catch (Exception e){
						Log.i("ERROR AL SACAR RESERVAS",e.toString());
						// A bad JSON reply uses the same retry budget as a request failure.
						reintenta();
					}
				}else{
					Log.i("error","error al coger mis reservas");
					
					ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
					pb.setVisibility(View.INVISIBLE);
							
					Toast.makeText(BookingActivity.this, getString(R.string.error_do2), Toast.LENGTH_LONG).show();
					
					// Clears the stored credentials so that the next start does not reuse them,
					// then closes this screen and opens MainActivity.
					insertStringPreferences("user","");
					insertStringPreferences("pass","");
					
					finish();
					Intent intent = new Intent(BookingActivity.this, MainActivity.class);				    
					startActivity(intent);
				}
			}
			// Once the retries run out, the list screen's spinner stops and the user is told; refresh
			// starts over.
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
			// findViewById returns null when the current content view has no progressBar1. fallos
			// exceeds 3 only after reintenta() has refused a fourth task, so this runs once per
			// exhausted fetch.
			if(fallos > 3 && pb != null){
				pb.setVisibility(View.INVISIBLE);
				Toast.makeText(BookingActivity.this, getString(R.string.Reg_error), Toast.LENGTH_LONG).show();
			}
		}
	}

}
