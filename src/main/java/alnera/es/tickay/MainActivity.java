/*
 * Hosts the app's four tabs and unlocks the last two once a user is stored. onCreate decides
 * acceso from the stored "user" value, starts the compruebaLogin poller and builds the tabs.
 * llenaTabs adds the tabs, greys out and disables tabs 2 and 3 when there is no access, and then
 * has funcionaTabs recolour the tabs on every change. The poller runs in the background, writes
 * acceso and restarts the activity when a login appears. onDestroy cancels it.
 */
package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

public class MainActivity extends TabActivity {
	/**
	 * Written by the poller thread and read by the UI thread when tabs are built and changed.
	 */
	boolean acceso;
	TabHost tab;
	private boolean usaThreadPool = false;
	// The login poller, cancelled when this activity is destroyed.
	private AsyncTask<String, Float, Integer> comprueba;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// On API 11 and above, the thread policy is replaced by one that permits everything, and
		// the poller runs on the thread-pool executor.
		if (Build.VERSION.SDK_INT > 10){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			usaThreadPool = true;
		}
		
		// Both an empty value and the missing-key marker mean no user is logged in.
		if (getStringPreferences("user").equalsIgnoreCase("") || getStringPreferences("user").equalsIgnoreCase("noexistefichero")){
			acceso = false;
		}
		else{
			acceso = true;
		}
		if (usaThreadPool){
			comprueba = new compruebaLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
		}
		else{
			comprueba = new compruebaLogin().execute(new String[]{""});
		}
		llenaTabs();
		
	}

	public void llenaTabs(){
		
		
		tab = getTabHost();
		// The tabs are added in a fixed order, and the code below refers to them by index: 0
		// offers, 1 account, 2 bookings, 3 send.
		tab.addTab(tab.newTabSpec("tab1").setIndicator(null, getResources().getDrawable(R.drawable.home)).setContent(new Intent(this, OfferActivity.class)));
		tab.addTab(tab.newTabSpec("tab2").setIndicator(null, getResources().getDrawable(R.drawable.person)).setContent(new Intent(this, AccountActivity.class)));
		tab.addTab(tab.newTabSpec("tab3").setIndicator(null, getResources().getDrawable(R.drawable.copa)).setContent(new Intent(this, BookingActivity.class)));
		tab.addTab(tab.newTabSpec("tab4").setIndicator(null, getResources().getDrawable(R.drawable.camara)).setContent(new Intent(this, SendActivity.class)));
		
		for ( int t = 0 ; t < tab.getTabWidget().getChildCount() ; t++){

			tab.getTabWidget().getChildAt(t).setBackgroundColor(Color.rgb(93, 112, 116));
		}
		// Without access, the bookings and send tabs cannot be selected and show grey icons.
		if (!acceso) {
			tab.getTabWidget().getChildAt(3).setEnabled(false); 
			tab.getTabWidget().getChildAt(2).setEnabled(false); 
			((ImageView)tab.getTabWidget().getChildAt(2).findViewById(android.R.id.icon)).setImageResource(R.drawable.copagris); 
			((ImageView)tab.getTabWidget().getChildAt(3).findViewById(android.R.id.icon)).setImageResource(R.drawable.camaragris);
		}
		else{
			((ImageView)tab.getTabWidget().getChildAt(2).findViewById(android.R.id.icon)).setImageResource(R.drawable.copa); 
			((ImageView)tab.getTabWidget().getChildAt(3).findViewById(android.R.id.icon)).setImageResource(R.drawable.camara);
		}
		// Tab 0 is the one shown first, so it starts with the highlight colour rgb(153, 0, 47);
		// the others use rgb(93, 112, 116).
		tab.getTabWidget().getChildAt(0).setBackgroundColor(Color.rgb(153, 0, 47));
		
		RelativeLayout titulo = (RelativeLayout) findViewById(R.id.titulo);
		titulo.setBackgroundColor(Color.rgb(153, 0, 47));
		RelativeLayout titulo1 = (RelativeLayout) findViewById(R.id.titulob);
		titulo1.setBackgroundColor(Color.rgb(153, 0, 47));

		funcionaTabs();

	}

	/**
	 * Moves the highlight colour to the newly selected tab and resets the others.
	 */
	public void funcionaTabs(){

		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {

					if (tabId == "tab1"){
						tab.getTabWidget().getChildAt(0).setBackgroundColor(Color.rgb(153, 0, 47));
						tab.getTabWidget().getChildAt(1).setBackgroundColor(Color.rgb(93, 112, 116));
						// Tabs 2 and 3 are recoloured only with access, so when disabled they keep
						// the plain colour.
						if (acceso){
							tab.getTabWidget().getChildAt(2).setBackgroundColor(Color.rgb(93, 112, 116));
							tab.getTabWidget().getChildAt(3).setBackgroundColor(Color.rgb(93, 112, 116));
						}
						
					}

					else if (tabId == "tab2"){
						tab.getTabWidget().getChildAt(0).setBackgroundColor(Color.rgb(93, 112, 116));
						tab.getTabWidget().getChildAt(1).setBackgroundColor(Color.rgb(153, 0, 47));
						if (acceso){
							tab.getTabWidget().getChildAt(2).setBackgroundColor(Color.rgb(93, 112, 116));
							tab.getTabWidget().getChildAt(3).setBackgroundColor(Color.rgb(93, 112, 116));
						}
					}
					else if (tabId == "tab3"){
						tab.getTabWidget().getChildAt(0).setBackgroundColor(Color.rgb(93, 112, 116));
						tab.getTabWidget().getChildAt(1).setBackgroundColor(Color.rgb(93, 112, 116));
						if (acceso){
							tab.getTabWidget().getChildAt(2).setBackgroundColor(Color.rgb(153, 0, 47));
							tab.getTabWidget().getChildAt(3).setBackgroundColor(Color.rgb(93, 112, 116));
						}
					}
					else if (tabId == "tab4"){
						tab.getTabWidget().getChildAt(0).setBackgroundColor(Color.rgb(93, 112, 116));
						tab.getTabWidget().getChildAt(1).setBackgroundColor(Color.rgb(93, 112, 116));
						if (acceso){
							tab.getTabWidget().getChildAt(2).setBackgroundColor(Color.rgb(93, 112, 116));
							tab.getTabWidget().getChildAt(3).setBackgroundColor(Color.rgb(153, 0, 47));
						}
					}
				}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing true interrupts the poller's sleep, so it stops promptly.
		comprueba.cancel(true);
	}

	/**
	 * Same lookup as elsewhere: the "Usuario" preferences, with "noexistefichero" for a missing
	 * key.
	 */
	private String getStringPreferences(String nombre) {
		SharedPreferences prefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
		return prefs.getString(nombre, "noexistefichero");
	}
	/**
	 * Started once per onCreate; it keeps running while nobody is logged in, until it is cancelled.
	 */
	private class compruebaLogin extends AsyncTask<String, Float, Integer> {

		@Override
		protected Integer doInBackground(String... params){
			esperaLogin();		
			return null;
		}
		// Polls the stored user until someone is logged in; restarts the activity when access is newly granted
		private void esperaLogin() {
			boolean sigue = true;
			while (sigue && !isCancelled()){
				try {
					// Checks every 1.5 s. The loop ends once a user is stored or the task is cancelled.
					Thread.sleep(1500);
					// A user counts as stored when the value is neither empty nor the missing-key
					// marker.
					if (!getStringPreferences("user").equalsIgnoreCase("") && !getStringPreferences("user").equalsIgnoreCase("noexistefichero")) {
						// Restarts only on a change from no access to access, so llenaTabs runs
						// again with tabs 2 and 3 enabled; if access was already true, polling
						// just stops.
						if (!acceso){
							acceso = true;
							finish();
							startActivity(getIntent());
						}
						sigue = false;
					}
					else{
						// Keeps acceso false while no one is stored, so a later login triggers the
						// restart.
						acceso = false;	
					}
				} catch (Exception e) {
					// After cancel(true) the sleep throws; the nested call sees isCancelled and
					// returns at once, and break ends this loop. Any other exception resumes
					// polling in the nested call.
					esperaLogin();
					break;
				}
			}
			
		}
	}
}
