package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BookingOK extends Activity{
	/**
	 * Created on the main thread when the activity is built, so runnables posted to it run on the
	 * UI thread.
	 */
	final Handler myHandler = new Handler();
	/**
	 * Starts empty; if the request fails before a reply is read, it stays empty and AlgoMal shows
	 * its last-resort message.
	 */
	String respStr = "";
	/**
	 * True only when the API level is above 10; it selects executeOnExecutor over execute.
	 */
	private boolean usaThreadPool = false;



	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_reservaok);
		// On API 11 and above, the thread policy is replaced by one that permits everything, so
		// StrictMode no longer flags disk or network work on the main thread.
		if (Build.VERSION.SDK_INT > 10){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			usaThreadPool = true;
		}
		RelativeLayout titulo = (RelativeLayout) findViewById(R.id.titulo);
		titulo.setBackgroundColor(Color.rgb(153, 0, 47));
		if (usaThreadPool){
			// executeOnExecutor only exists from API 11, which is why usaThreadPool and the NewApi
			// suppression guard this call.
			new realizaReserva().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
		}
		else{
			new realizaReserva().execute(new String[]{""});
		}
	}

	/**
	 * Success screen: hides the spinner and shows the tick, the confirmation text and the event's
	 * title, description and price, all read from preferences.
	 */
	final Runnable todoBien = new Runnable() {
		public void run() {

			
			TextView arriba = (TextView) findViewById(R.id.textView2);
			arriba.setText(getResources().getString(R.string.reserva_ok));
			
			
			ImageView tick = (ImageView) findViewById(R.id.imageView1);
			tick.setVisibility(View.VISIBLE);
			
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
			pb.setVisibility(View.INVISIBLE);
			
			
			TextView tittle = (TextView) findViewById(R.id.textView3);
			tittle.setText(getStringPreferences("tittle"));
			tittle.setVisibility(View.VISIBLE);
			
			TextView des = (TextView) findViewById(R.id.textView4);
			des.setText(getStringPreferences("desc"));
			des.setVisibility(View.VISIBLE);
			
			TextView price = (TextView) findViewById(R.id.textView7);
			// A stored price of "15" is shown as "15 €".
			price.setText(getStringPreferences("price") + " €");
			price.setVisibility(View.VISIBLE);
		    
			// Both date fields end up invisible, although the start date is still formatted and
			// set.
			TextView endDate = (TextView) findViewById(R.id.textView12);
			endDate.setVisibility(View.INVISIBLE);
			// The stored value is read as seconds since the epoch, and multiplying by 1000 gives
			// the milliseconds Date needs; 86400 becomes 86400000 ms, shown as 02/01/1970.
			// Requires a decimal number string under "date".
			Date d = new Date(Long.parseLong(getStringPreferences("date")) * 1000);
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
			// Formatting in GMT keeps the shown day from shifting with the device's time zone.
			f.setTimeZone(TimeZone.getTimeZone("GMT"));

			TextView date = (TextView) findViewById(R.id.textView13);
			date.setText(f.format(d));
			date.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Failure screen: hides the spinner, shows the same image as the success case and picks a
	 * message from respStr.
	 */
	final Runnable AlgoMal = new Runnable() {
		public void run() {

			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
			pb.setVisibility(View.INVISIBLE);
			
			ImageView tick = (ImageView) findViewById(R.id.imageView1);
			tick.setVisibility(View.VISIBLE);
			
			TextView arriba = (TextView) findViewById(R.id.textView2);
			arriba.setText(getResources().getString(R.string.reserva_er));
			
			TextView des = (TextView) findViewById(R.id.textView4);

			Log.i("error", "Respuesta: '"+respStr+"'");
			// Codes are matched case-sensitively. ERROR1 and ERROR2 share one message, and any
			// other reply, including the empty one left by a failed request, gets error_reserva5.
			if (respStr.equals("ERROR1")){
				Log.i("error", "ERROR1");
				des.setText(getResources().getString(R.string.error_reserva12));
			}
			else if (respStr.equals("ERROR2")){
				Log.i("error", "ERROR2");
				des.setText(getResources().getString(R.string.error_reserva12));
			}
			
			else if (respStr.equals("ERROR3")){
				Log.i("error", "ERROR3");
				des.setText(getResources().getString(R.string.error_reserva3));
			}
			
			else if (respStr.equals("ERROR4")){
				Log.i("error", "ERROR4");
				des.setText(getResources().getString(R.string.error_reserva4));
			}
			
			else{
				Log.i("error", "Otro error desconocido!!");
				des.setText(getResources().getString(R.string.error_reserva5));
			}
			des.setVisibility(View.VISIBLE);
			
			// The date field is emptied and the price field hidden, so no booking details from the
			// success layout are shown.
			TextView date = (TextView) findViewById(R.id.textView13);
			date.setText("");
			date.setVisibility(View.VISIBLE);
			TextView euro = (TextView) findViewById(R.id.textView7);
			euro.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Reads a key from the "Usuario" preferences; a missing key returns the marker
	 * "noexistefichero" rather than null.
	 */
	private String getStringPreferences(String nombre) {
		SharedPreferences prefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		return prefs.getString(nombre, "noexistefichero");
	}

	/**
	 * commit writes synchronously and blocks the calling thread; here it is called from
	 * onPostExecute on the UI thread.
	 */
	private void insertStringPreferences(String nombre, String tx) {
		SharedPreferences prefs = getSharedPreferences("Usuario",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(nombre, tx);
		editor.commit();
	}

	private void toast(String tx){
		Toast.makeText(this, tx, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Runs the booking request off the UI thread; its Integer result is always null, and the
	 * outcome travels in respStr instead.
	 */
	private class realizaReserva extends AsyncTask<String, Float, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("login",getStringPreferences("user")));
				nameValuePairs.add(new BasicNameValuePair("pass", getStringPreferences("pass")));
				// If the launching intent has no extras this throws, and the catch below leaves
				// respStr unchanged.
				nameValuePairs.add(new BasicNameValuePair("idevento", getIntent().getExtras().getString("id")));
				HttpParams httpParams = new BasicHttpParams();
				// Allows 7 s to connect and 10 s of silence while reading.
				int timeoutConnection = 7000;
				HttpConnectionParams.setConnectionTimeout(httpParams,	timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost("https://www.eventapp.example/movil/reservar/");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse resp = httpclient.execute(httppost);
				respStr = EntityUtils.toString(resp.getEntity());
				// Releases the client's connections once the body has been read; it is skipped
				// when an earlier step throws.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Every failure is only logged, so the UI still takes the error path.
				Log.i("ERROR fotos", e.toString());
			}
			return null;
		}

		protected void onPostExecute(Integer result) {
			Log.i("error", "Respuesta del intento de reserva: "+respStr);
			// The reply is compared ignoring case, so "OK" and "ok" both count as success.
			if (respStr.equalsIgnoreCase("ok")) {
				// Records the outcome of this attempt in preferences.
				insertStringPreferences("reserva_nueva", "yes");
				// The post queues the runnable, so it runs after onPostExecute returns.
				myHandler.post(todoBien);
			}
			else{
				insertStringPreferences("reserva_nueva", "no");
				myHandler.post(AlgoMal);
			}
			
			
			
			
			// The button closes the screen only after the reply has arrived; before that it has no
			// listener.
			Button ok = (Button) findViewById(R.id.button1);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
}
