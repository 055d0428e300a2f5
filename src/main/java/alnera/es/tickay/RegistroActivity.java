/*
 * Registers a new user account: the register button checks that nick, password and email are
 * filled in, that the email holds "." and "@" and that the conditions box is ticked. It then
 * starts a nuevoUser task that posts the three values as a UTF-8 form, and shows a progress
 * dialog. The task keeps the raw reply body in respStr. onPostExecute, on the main thread, closes
 * the dialog and turns that body into a message, cleared fields, a retry or the end of the screen.
 * On "OK" the nick is added to the "hist_users" list in the "Usuario" preferences, and fondo,
 * fallos and progressDialog are shared between the click handler and the tasks.
 */
package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RegistroActivity extends Activity {
	EditText edNick,edContra,edMail;
	String nik;
	CheckBox condi;
	Drawable fondo;
	/**
	 * Made anew on each register click that passes the checks; every nuevoUser.onPostExecute
	 * dismisses it, retries included.
	 */
	ProgressDialog progressDialog;
	private boolean usaThreadPool = false;
	// Failed posts in a row; each click on the register button starts the count again.
	private int fallos = 0;

	Button btn;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_registro);

			// From API 11 on, this allows any work on the main thread and sets usaThreadPool. usaThreadPool
			// picks executeOnExecutor, which needs API 11, over plain execute.
			if (Build.VERSION.SDK_INT > 10) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				usaThreadPool = true;
			}
			
			RelativeLayout titulo = (RelativeLayout)findViewById(R.id.tituloRegistro);
			// The same rgb(153, 0, 47) later marks empty or malformed fields.
			titulo.setBackgroundColor(Color.rgb(153, 0, 47));
			
	        TextView leg = (TextView)findViewById(R.id.textView4);
	        TextView cond = (TextView)findViewById(R.id.textView5);
	        
	        // Both links hand a web address to whatever app handles ACTION_VIEW; startActivity
	        // throws ActivityNotFoundException if none does.
	        leg.setOnClickListener(new OnClickListener() 
	        {
	              public void onClick(View v) 
	              { 
	            	  Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://www.eventosapp.example/es/privacidad.html"));
						startActivity(i);	
	              }
	       });
	        
	        cond.setOnClickListener(new OnClickListener() 
	        {
	              public void onClick(View v) 
	              { 
	            	  Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://www.eventosapp.example/es/condiciones-legales.html"));
						startActivity(i);		
	              }
	       });
			
		Button atras = (Button)findViewById(R.id.button1);
		
		// Closes the screen without sending anything.
		atras.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  RegistroActivity.this.finish();
		  } // FIN ONCLICK
		}); 
	
		edNick = (EditText) findViewById(R.id.editText3);
		edContra = (EditText) findViewById(R.id.editText4);
		edMail = (EditText) findViewById(R.id.editText5);
		condi = (CheckBox) findViewById(R.id.checkBox1);
		// Taken before any field is recoloured, so it is the layout's own background; this one
		// Drawable is put back on all three fields.
		fondo = edNick.getBackground();
		
		btn = (Button) findViewById(R.id.button5);
		
		btn.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				nik = edNick.getText().toString();
				String contra = edContra.getText().toString();
				String mail = edMail.getText().toString();
				// A field counts as empty only when it has no characters at all; a field of spaces
				// passes.
				if (nik.equalsIgnoreCase("") || contra.equalsIgnoreCase("") || mail.equalsIgnoreCase(""))
				{
					boolean fallo = false;
					if (nik.equalsIgnoreCase(""))
					{
						// Empty fields turn red, while filled ones get fondo back so a mark left
						// by an earlier click is removed.
						edNick.setBackgroundColor(Color.rgb(153, 0, 47));
						fallo = true;
					}
					else
						edNick.setBackgroundDrawable(fondo);
					 if (contra.equalsIgnoreCase(""))
					 {
						edContra.setBackgroundColor(Color.rgb(153, 0, 47));
						fallo = true;
					 }
					else
						edContra.setBackgroundDrawable(fondo);
					if (mail.equalsIgnoreCase(""))
					{
						edMail.setBackgroundColor(Color.rgb(153, 0, 47));
						fallo = true;
					}
					else
						edMail.setBackgroundDrawable(fondo);
					
					if (fallo)
						toast(RegistroActivity.this.getResources()
								.getString(R.string.algo_mal));
					
				}
				else {
					// All marks are cleared before the format checks, so only the email can turn
					// red again below.
					edNick.setBackgroundDrawable(fondo);
					edContra.setBackgroundDrawable(fondo);
					edMail.setBackgroundDrawable(fondo);
					// Only the presence of both characters is checked, in any order: "a.b@c"
					// passes, "a@b" fails.
					if (mail.contains(".") && mail.contains("@")) {
						if (!condi.isChecked()) {
						toast(RegistroActivity.this.getResources()
								.getString(R.string.condiciones_mal));} else {
						try {
							// Registro de usuario
							fallos = 0;
							// The task gets the values in the order nick, password, email, which
							// doInBackground reads by index.
							if (usaThreadPool) 
								new nuevoUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										edNick.getText().toString(), edContra.getText()
												.toString(), edMail.getText().toString());
							else
								new nuevoUser().execute(edNick.getText().toString(), edContra
										.getText().toString(), edMail.getText().toString());
							// Spinner
							progressDialog = new ProgressDialog(
									RegistroActivity.this);
							// The dialog is made after the task starts, but onPostExecute is
							// delivered on the main thread only after this handler returns, so
							// progressDialog is already set when it is dismissed.
							progressDialog.setTitle("Registrando");
							progressDialog.show();

							// Retardo
							Thread background = new Thread() {
								public void run() {
									try {
										sleep(2 * 1000);

									} catch (Exception e) {

									}
								}
							};
							// Inicio de thread
							background.start();
						} catch (Exception e) {
							// Anything thrown while starting the task or showing the dialog is
							// only logged.
							Log.i("INEXPLICABLE", e.toString());
						}
					} }else
					{
						toast(RegistroActivity.this.getResources()
								.getString(R.string.correo_mal));
						// On a bad format only the email field is marked, and the conditions box
						// is not looked at.
						edMail.setBackgroundColor(Color.rgb(153, 0, 47));
					}
				}
			}
		});
	} // fin oncreate
	
	/**
	 * commit() writes the value before returning, here on the main thread; its boolean result is
	 * not used.
	 */
	private void insertStringPreferences(String nombre, String tx) {
		SharedPreferences prefs = getSharedPreferences("Usuario",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(nombre, tx);
		editor.commit();
	}
	
	private void toast(String tx) {
		Toast.makeText(RegistroActivity.this, tx, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns "noexistefichero" when the key has never been stored; the "OK" branch treats that
	 * value like an empty list.
	 */
	private String getStringPreferences(String nombre) {
		SharedPreferences prefs = getSharedPreferences("Usuario",
				Context.MODE_PRIVATE);
		return prefs.getString(nombre, "noexistefichero");
	}
	
	/**
	 * Each instance sends one request, and retries create new instances; user, pass and email are
	 * kept so onPostExecute can resend the same values.
	 */
	private class nuevoUser extends AsyncTask<String, Float, Integer> {
		String user = "";
		String pass = "";
		String email = "";
		String respStr = "";

		/**
		 * Runs on a worker thread and always returns 1; onPostExecute decides from respStr, not
		 * from the result.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				user = params[0];
				pass = params[1];
				email = params[2];
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("nick", user));
				nameValuePairs.add(new BasicNameValuePair("contrasena", pass));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"https://www.eventosapp.example/movil/registro/");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				HttpResponse resp = httpclient.execute(httppost);
				// The HTTP status is not read; the whole body, as a string, decides the outcome.
				respStr = EntityUtils.toString(resp.getEntity());
				Log.i("respStr", respStr);

			} catch (Exception e) {
				Log.i("ERROR Registro", e.toString());
				// onPostExecute tries again; this keeps the tries a second apart.
				SystemClock.sleep(1000);
			}
			return 1;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Integer result) {
			// Runs for every reply, so a retry goes on without the dialog on screen.
			progressDialog.dismiss();

			// An empty reply, which includes a failed request, starts a new task with the same
			// values, at most three times in a row; after that the user is told. Replies are matched
			// case-insensitively, and any code not listed is ignored.
			if (respStr.equalsIgnoreCase("")) {
				// With fallos at 0, 1 and 2 a new task starts and fallos grows by one; the fourth
				// empty reply in a row finds 3 and shows Reg_error instead.
				if (fallos++ >= 3)
					toast(RegistroActivity.this.getResources().getString(R.string.Reg_error));
				else if (usaThreadPool) //Si es superior a 2.3 tiene su manera de cargar
							// todo a la vez.
					new nuevoUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							user, pass, email);
				else
					new nuevoUser().execute(user, pass, email);
			} else if (respStr.equalsIgnoreCase("ERROR1")) {
				// Every error code below clears the password; ERROR2 and ERROR3 also clear the
				// email, and ERROR4 and ERROR5 the nick.
				toast(RegistroActivity.this.getResources().getString(R.string.Reg_vacio));
				edContra.setText("");
			} else if (respStr.equalsIgnoreCase("ERROR2")) {
				toast(RegistroActivity.this.getResources().getString(R.string.Reg_email));
				edContra.setText("");
				edMail.setText("");
			} else if (respStr.equalsIgnoreCase("ERROR3")) {
				toast(RegistroActivity.this.getResources().getString(R.string.Reg_email2));
				edContra.setText("");
				edMail.setText("");
			} else if (respStr.equalsIgnoreCase("ERROR4")) {
				toast(RegistroActivity.this.getResources().getString(R.string.Reg_nick));
				edNick.setText("");
				edContra.setText("");
			} else if (respStr.equalsIgnoreCase("ERROR5")) {
				toast(RegistroActivity.this.getResources().getString(R.string.Reg_nick2));
				edNick.setText("");
				edContra.setText("");
			} else if (respStr.equalsIgnoreCase("OK")) {
				// Known nicks are joined with ",,". For example, "ana" followed by "luis" gives
				// "ana,,luis", while the sentinel or a value of 2 chars or fewer is replaced by
				// the nick. A nick already stored is not appended again.
				String hist = getStringPreferences("hist_users");
				// The match is case-sensitive, so "Ana" after "ana" is stored as a second entry.
				if (!Arrays.asList(hist.split(",,")).contains(user)) {
					if (hist.length() > 2
							&& !hist.equalsIgnoreCase("noexistefichero"))
						hist = hist + ",," + user;
					else
						hist = user;
					insertStringPreferences("hist_users", hist);
				}
				
				 // The keyboard is hidden through the register button's window before the screen
				 // closes.
				 InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				
				 inputManager.hideSoftInputFromWindow(btn.getWindowToken(),
				                                InputMethodManager.HIDE_NOT_ALWAYS);

				toast(RegistroActivity.this.getResources().getString(R.string.Reg_ok));
				RegistroActivity.this.finish();
			} else if (respStr.equalsIgnoreCase("ERRORNOIDENT")) {
				// ERRORNOIDENT shows the same Reg_error message as exhausted retries, then closes
				// the screen.
				toast(RegistroActivity.this.getResources().getString(R.string.Reg_error));
				RegistroActivity.this.finish();
			}
		}

	}

}
