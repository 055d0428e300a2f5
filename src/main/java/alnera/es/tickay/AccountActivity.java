/*
 * Shows either a login form or a logged-in view, picked by whether the private "Usuario"
 * preferences hold a user name. On the form, the button checks that both fields are filled, then
 * compruebaUser starts compruebaLogin, which posts the credentials off the UI thread.
 * onPostExecute reads the reply text and, on "ok", stores user, pass and the ",,"-separated login
 * history before switching to the logged-in layout. The logout button clears the stored
 * credentials and returns to MainActivity. Every read and write goes through the three preference
 * helpers, which share one file.
 */
package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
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

public class AccountActivity extends Activity {
	private String user;
	private String pass;
	private Button entrar;
	private EditText pwd;
	private AutoCompleteTextView us;
	/**
	 * Names from earlier successful logins, split from hist_users on ",,", used as suggestions for
	 * the user field.
	 */
	private String[] autoComplete;
	/**
	 * Original background of the user field, kept so a field marked red can be restored to its
	 * normal look.
	 */
	private Drawable bg;
	// true when the login task can run on the thread pool executor
	private boolean usaThreadPool = false;

	@Override  
	@SuppressLint("NewApi") 
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);   

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Above API 10 the thread policy is relaxed and the flag lets compruebaUser start the task
		// with executeOnExecutor.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			usaThreadPool = true;
		}

		// An empty user means logged out, because logout writes "" instead of removing the key;
		// the sentinel means no user was ever stored.
		if(getStringPreferences("user").equalsIgnoreCase("") || getStringPreferences("user").equalsIgnoreCase("noexistefichero"))
			noLogeado();
		else
			logeado();
	}


	private void noLogeado(){
		setContentView(R.layout.activity_account);

		// A stored hist_users of "ana,,luis" gives the suggestions ["ana", "luis"].
		if(getStringPreferences("hist_users").equalsIgnoreCase("noexistefichero"))
			autoComplete=new String[0];
		else
			autoComplete = getStringPreferences("hist_users").split(",,");

		us = (AutoCompleteTextView) findViewById(R.id.editText1);
		pwd = (EditText) findViewById(R.id.editText2);

		us.setAdapter(new ArrayAdapter<String>(this, R.layout.autocomplete,R.id.textView1, autoComplete));

		bg = us.getBackground();

		entrar = (Button) findViewById(R.id.button1);
		entrar.setOnClickListener( new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				user = us.getText().toString();
				pass = pwd.getText().toString();
				// Only truly empty text is rejected; a field holding just spaces passes and is
				// sent.
				if(!user.equalsIgnoreCase("") && !pass.equalsIgnoreCase("")){
					compruebaUser(user,pass);
					us.setBackgroundDrawable(bg);
					pwd.setBackgroundDrawable(bg);
				}else{
					toast(getResources().getString(R.string.campos_vacios));
					// Each empty field is painted this color and cleared, while a filled one gets
					// bg back, so the user sees which field is missing.
					int color = Color.rgb(153, 0, 47);
					if(user.equalsIgnoreCase("")){
						us.setBackgroundColor(color);
						us.setText("");
					}else{
						us.setBackgroundDrawable(bg);
					}
					if(pass.equalsIgnoreCase("")){
						pwd.setBackgroundColor(color);
						pwd.setText("");
					}else{
						pwd.setBackgroundDrawable(bg);
					}
				}
				// The keyboard is hidden after every click, whether or not the fields were valid.
				InputMethodManager inputManager = (InputMethodManager)    		
						getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(entrar.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		Button registro = (Button) findViewById(R.id.button5);
		registro.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AccountActivity.this, RegistroActivity.class);
				startActivity(intent);
			}
		});
	}   

	private void logeado(){
		setContentView(R.layout.activity_logeado);
		TextView usuario = (TextView) findViewById(R.id.textView4);
		int color = Color.rgb(153, 0, 47);
		usuario.setTextColor(color);
		usuario.setText(getStringPreferences("user"));


		Button des = (Button) findViewById(R.id.button1);
		des.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Writing "" rather than removing the key is what onCreate later reads as logged
				// out.
				insertStringPreferences("user","");
				removeStringPreferences("pass");
				toast(getResources().getString(R.string.desconectado));
				// Finishing first keeps this screen off the back stack once MainActivity opens.
				finish();
				Intent intent = new Intent(AccountActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}   

	// returns "noexistefichero" when the key is not stored
	private String getStringPreferences(String nombre){
		SharedPreferences prefs = 
				getSharedPreferences("Usuario", Context.MODE_PRIVATE);

		return prefs.getString(nombre, "noexistefichero");
	}

	private void removeStringPreferences(String nombre){
		SharedPreferences prefs = 
				getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		// commit writes synchronously, so a read right after sees the change.
		prefs.edit().remove(nombre).commit();
	}

	private void insertStringPreferences(String nombre, String tx){
		SharedPreferences prefs = 
				getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(nombre, tx);
		editor.commit();
	}

	@SuppressLint("NewApi")
	private void compruebaUser(String user, String pass){
		// The button shows progress text; only the failure paths in onPostExecute restore it.
		entrar.setText(getResources().getString(R.string.login_comp));
		toast(getResources().getString(R.string.login_comp));
		if(usaThreadPool){
			new compruebaLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user, pass);
		}else{
			new compruebaLogin().execute(user, pass);
		}
	}

	/**
	 * Takes user and pass as parameters and always returns null; the outcome travels in respStr
	 * instead.
	 */
	private class compruebaLogin extends AsyncTask<String, Float, Integer> {
		private String respStr = "";
		/**
		 * The task keeps its own copies so onPostExecute stores exactly the credentials that were
		 * sent.
		 */
		private String user = "";
		private String pass = "";

		@Override
		protected Integer doInBackground(String... params) {
			user = params[0];
			pass = params[1];

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("login", user));
				nameValuePairs.add(new BasicNameValuePair("pass",pass));

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://www.app-host.example/movil/login/");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				HttpResponse resp = httpclient.execute(httppost);
				// The whole body is read as text; if anything throws, respStr keeps its initial ""
				// and only a log entry is written.
				respStr = EntityUtils.toString(resp.getEntity());

			} catch (Exception e) {
				Log.i("ERROR ciudades", e.toString()); 
			}

			return null;
		} 

		protected void onPostExecute(Integer result) {
			// respStr still holding its initial "" marks a failed request.
			if(respStr!=""){
				if(respStr.equalsIgnoreCase("ok")){
					toast(getResources().getString(R.string.conectado));
					insertStringPreferences("user",user);
					insertStringPreferences("pass",pass);
					String hist = getStringPreferences("hist_users");
					// The check splits the saved history; when the key is absent, the list holds
					// only the sentinel, so the user is added.
					if(!Arrays.asList(hist.split(",,")).contains(user)){
						// Either the history is extended, as "ana" plus user "luis" becomes
						// "ana,,luis", or, when no history exists, the user alone becomes it.
						if(hist.length()>2 && !hist.equalsIgnoreCase("noexistefichero")){
							hist+=",,"+user;
						}else
							hist=user;
						insertStringPreferences("hist_users", hist);
					}
					// After this the content view is replaced, so us, pwd and entrar refer to
					// views no longer shown.
					logeado();
				}else if(respStr.equalsIgnoreCase("Error: Datos incorrectos")){
					us.setText("");
					pwd.setText("");
					entrar.setText(getResources().getString(R.string.btnAccount1));
					toastL(getResources().getString(R.string.login_error));

				}else{
					us.setText("");
					pwd.setText("");
					entrar.setText(getResources().getString(R.string.btnAccount1));
					toastL(respStr);
				}
			}else{
				// The request failed: the button is given back so the user can try again.
				entrar.setText(getResources().getString(R.string.btnAccount1));
				toastL(getResources().getString(R.string.Reg_error));
			}
		}
	}

	private void toast(String tx){
		Toast.makeText(this, tx, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Used for errors, which stay on screen longer than the short progress toasts.
	 */
	private void toastL(String tx){
		Toast.makeText(this, tx, Toast.LENGTH_LONG).show();
	}
}
