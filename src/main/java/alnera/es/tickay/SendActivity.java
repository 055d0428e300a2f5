/*
 * Walks the user through four layouts inside one activity, each shown by calling setContentView
 * again: an image chosen by the device language, a list of cities, a fixed list of two venues for
 * the chosen city, and a photo step. In the photo step a picture is taken with the camera or
 * picked from the gallery. Each step's back button rebuilds the previous step with the same
 * argument, so the city and venue title travel as method parameters rather than fields.
 * onActivityResult puts the returned picture into the photo layout and reveals the upload button,
 * while name carries the camera's output path between the request and its result.
 */
package alnera.es.tickay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SendActivity extends Activity {

	private ListView list;
	/**
	 * Holder rows for the venue list; sitios refills it and the list's click handler reads rows
	 * from it by position.
	 */
	private ArrayList<Holder> items;
	 private Holder item;
	 /**
	  * City labels, each prefixed with "-  "; ciudades() refills it each time it runs.
	  */
	 ArrayList<String> ciudades = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 items = new ArrayList<Holder>();
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_next);
		
		setImage();


	} // fin onCreate

	public void setImage() {
		ImageView img = (ImageView) findViewById(R.id.imageView1);
		Resources res = getResources(); // Resource object to get
												// Drawables
		Configuration conf = res.getConfiguration();
		// A Spanish locale shows soones; any other language, or an exception while reading the
		// locale, shows soonen.
		try {
			if (conf.locale.getLanguage().equalsIgnoreCase("es"))
				img.setImageResource(R.drawable.soones);
			else
				img.setImageResource(R.drawable.soonen);
		} catch (Exception e) {
			img.setImageResource(R.drawable.soonen);
		}

	}
	
	public void ciudades()
	{
		
		// Cleared first because the venue step's back button calls this again, which would
		// otherwise add each city twice.
		ciudades.clear();
		ciudades.add("-  Alicante");
		ciudades.add("-  Barcelona");
		ciudades.add("-  Bilbao");
		ciudades.add("-  Gran Canaria");
		ciudades.add("-  Madrid");
		ciudades.add("-  Sevilla");
		ciudades.add("-  Valencia");
		ciudades.add("-  Zaragoza");
		
		// setContentView replaces the whole view tree, so every step looks up its views again
		// after switching layout.
		setContentView(R.layout.activity_offer);
		ListView lista = (ListView)findViewById(R.id.listView1);
		
		 ArrayAdapter<String> adaptador =
			        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			        		ciudades);
			    
			    lista.setAdapter(adaptador);
		
		  lista.setOnItemClickListener(new OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> arg0, View arg1,
			        int pos, long arg3) {
			      
			   
			    	
			    	// substring(3) strips the dash and two spaces: "-  Madrid" becomes "Madrid".
			    	sitios(ciudades.get(pos).substring(3));
			    
			    }
			  });
	}
	
	public void sitios(final String ciudad)
	{
		
		setContentView(R.layout.activity_offer2);
		
		items.clear();
		// A new Holder per row, so the two rows hold separate values.
		item = new Holder();
		
    	item.setTitulo("SALA UNO");
    	item.setDescripcion("TODOS LOS SABADOS: ENTRADA GRATUITA HASTA LAS 2:30 am MOSTRANDO TU RESERVA EVENTOSAPP");
    	item.setDescuento(100);
    	item.setPrecio("0");
    	items.add(item);
    	
    	
    	item = new Holder();
    	item.setTitulo("SALA DOS");
    	item.setDescripcion("DE JUEVES A SABADOS TU ENTRADA GRATIS HASTA LAS 3:30 CON TU MOVIL");
    	item.setDescuento(100);
    	item.setPrecio("0");
    	items.add(item);
    	
    	list = (ListView) findViewById(android.R.id.list);
		// Each visit binds a new adapter to the refilled items list.
		list.setAdapter(new SimpleAdapter(this, R.layout.lista, items));
		
		
		TextView titulo = (TextView)findViewById(R.id.textView2);
		titulo.setText(ciudad);
		
		Button atras = (Button)findViewById(R.id.button1);
		
		atras.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  ciudades();
		  } // FIN ONCLICK
		}); 
		
		 list.setOnItemClickListener(new OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> arg0, View arg1,
			        int pos, long arg3) {
			      
			    	// pos indexes items, which the adapter shows in the same order.
			    	fin(items.get(pos).getTitulo(),ciudad);
			    
			    }
			  });
	}
	
	public void fin(final String tit, final String ciudad)
	{
		
		setContentView(R.layout.activity_send3);
		
		Button camara = (Button)findViewById(R.id.button5);
		Button galeria = (Button)findViewById(R.id.button2);
		
		camara.setBackgroundColor(Color.rgb(153, 0, 47));
		camara.setTextColor(Color.WHITE);
		
		camara.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  // The path is kept in name so onActivityResult can read the photo the camera
				  // writes there.
				  name = Environment.getExternalStorageDirectory()
						
				  +	 "/tempo.jpg";
				  Uri output = Uri.fromFile(new File(name));
				  
				  Intent intent = new Intent(
						  MediaStore.ACTION_IMAGE_CAPTURE);
				   intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
					// Request code 1 marks the camera and 2 the gallery; onActivityResult branches
					// on these.
					startActivityForResult(intent, 1);
					
					
			  } // FIN ONCLICK
			}); 
		
		galeria.setBackgroundColor(Color.rgb(153, 0, 47));
		galeria.setTextColor(Color.WHITE);
		
		
		
		
		
		galeria.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				 
				  Intent intent = new Intent(Intent.ACTION_PICK,
			                	MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			        startActivityForResult(intent, 2);
			  } // FIN ONCLICK
			}); 
		
		
		TextView titulo = (TextView)findViewById(R.id.textView2);
		titulo.setText(tit);
		
		Button atras = (Button)findViewById(R.id.button1);
		
		atras.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Back rebuilds the venue list for the same city.
			  sitios(ciudad);
		  } // FIN ONCLICK
		}); 
		
	}
	
	/**
	 * For the camera, a bitmap in the "data" extra is shown; without one, the photo that the camera
	 * saved to name is read, once it reports RESULT_OK. If there is neither, nothing changes and the
	 * upload button stays hidden.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (data != null) {
                if (data.hasExtra("data")) {
                    ImageView iv = (ImageView) findViewById(R.id.imageView1);
                    iv.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
                    
                    activaSubir();
                    return;
                }
            }
            Bitmap foto = resultCode == RESULT_OK ? BitmapFactory.decodeFile(name) : null;
            if (foto != null) {
                ImageView iv = (ImageView) findViewById(R.id.imageView1);
                iv.setImageBitmap(foto);
                activaSubir();
            }
        } 
        else if (requestCode == 2) {
            // resultCode is not read for the gallery; a non-null intent alone leads to decoding.
            if (data != null) {
                // Leer la URI de la imagen seleccionada
                Uri selectedImage = data.getData();

                // Leer el Bitmap de la imagen seleccionada
                try {
                    InputStream is = getContentResolver().openInputStream(
                            selectedImage);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // decodeStream returns null for data it can't decode; the view then shows
                    // nothing, and the upload button is still shown.
                    Bitmap bitmap = BitmapFactory.decodeStream(bis);
                    // Closing the BufferedInputStream also closes the stream it wraps.
                    bis.close();
                    ImageView iv = (ImageView) findViewById(R.id.imageView1);
                    iv.setImageBitmap(bitmap);
                    
                    activaSubir();
                } catch (IOException e) {
                }
            }
        }
	}
	
	public void activaSubir()
	{
		// Looked up in the layout now on screen; fin() is the step that shows activity_send3.
		Button sub = (Button)findViewById(R.id.button4);
		// The upload button only shows a toast.
		sub.setVisibility(View.VISIBLE);
		sub.setBackgroundColor(Color.rgb(153, 0, 47));
		sub.setTextColor(Color.WHITE);
		
		sub.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  Toast.makeText(SendActivity.this, "Subiendo", Toast.LENGTH_SHORT).show();
				  
			  } // FIN ONCLICK
			}); 
		
		
	}
	
	 /**
	  * Empty until the camera button sets it; read by the camera branch of onActivityResult.
	  */
	 String name="";
}
