/*
 * Shows an event's location on a map, or offers a web search when no position is given. onCreate
 * reads the "lat" and "lon" string extras. If either is empty it opens the noPosicion dialog.
 * Otherwise it parses them, places a red marker titled with the "sitio" extra and animates the
 * camera onto it. The header text and back button are set up in both cases.
 */
package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("NewApi")
public class LocationActivity extends FragmentActivity{
	
	/**
	 * Coordinates arrive as strings and are parsed only when both are non-empty.
	 */
	private String lon, lat;
	private GoogleMap mapa;
	private LatLng pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detalle_ubicacion);
		
		RelativeLayout titulo = (RelativeLayout) findViewById(R.id.titulo);
		titulo.setBackgroundColor(Color.rgb(153, 0, 47));
		
		lat = getIntent().getExtras().getString("lat");
		lon = getIntent().getExtras().getString("lon");
		
		// An empty coordinate means there is no position, so a dialog is shown in place of the
		// map.
		if (lat.equalsIgnoreCase("") || lon.equalsIgnoreCase("")){
			noPosicion();
		}
		else{
			try{
				// Non-numeric coordinates make parseDouble throw, which lands in the catch below.
				pos = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
				SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				mapa = mf.getMap();
				mapa.setMyLocationEnabled(false);
				mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mapa.addMarker(new MarkerOptions().title(getIntent().getExtras().getString("sitio")).snippet("EventApp").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(pos));
				   
				// Zoom 15, north-up bearing and a 40-degree tilt, centred on the marker.
				CameraPosition camPos = new CameraPosition.Builder().target(pos).zoom(15).bearing(0).tilt(40).build();
				CameraUpdate camUpd =  CameraUpdateFactory.newCameraPosition(camPos);
				
				mapa.animateCamera(camUpd);
			}
			catch (Exception e){
				// Any failure while parsing or setting up the map shows only this toast; the
				// screen stays open.
				Toast.makeText(this, getResources().getString(R.string.Reg_error), Toast.LENGTH_SHORT).show();
			}
		}
		
		// Runs whether or not the map was shown.
		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.detalle_mapa));
		
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * Asks whether to search the web for the place name. The dialog cannot be dismissed by back or
	 * an outside tap, so one of its two buttons must be chosen.
	 */
	public void noPosicion(){
	      
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
	        
			dialogo1.setTitle(getResources().getString(R.string.noLocation));
			dialogo1.setMessage(getResources().getString(R.string.noLocation2));
			dialogo1.setCancelable(false);
			dialogo1.setPositiveButton(getResources().getString(R.string.noLocationYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
			          // Starts a web search for the "sitio" extra; this activity is not finished,
			          // so going back returns to it.
			          Intent intent = new Intent("android.intent.action.WEB_SEARCH"); 
			          intent.putExtra("query", getIntent().getExtras().getString("sitio"));  
			          startActivity(intent);
			          
					}
			});
			
			
			dialogo1.setNegativeButton(getResources().getString(R.string.noLocationNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
			          // Declining closes the location screen.
			          finish();
					}
			});
			
			dialogo1.show();
		}
}
