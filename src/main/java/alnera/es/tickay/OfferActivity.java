/*
 * Runs a chain of screens inside one activity by swapping its content view: a city list, the
 * categories of one city, the offers of one category or of all of them, an offer's detail page
 * with a countdown, and pages for its conditions, description and venue information. Two
 * AsyncTasks fetch the cities and one city's categories as JSON. Their results go into shared
 * fields (ciudades, listCateg, respJSON, ciudadTMP), and the later screens read those fields, so a
 * category load must finish before sitios or detalle can index listCateg. Back buttons call the
 * previous screen's method with carga false, which redraws it from cached data without a request.
 * A Timer ticks the countdown each second, and a Handler carries each update to the UI thread.
 */
package alnera.es.tickay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class OfferActivity extends Activity
{

	TextView hora;
	/**
	 * dias, horas, min and seg hold the countdown shown in hora. detalle sets them from the clock,
	 * and myRunnable carries the borrows from one unit to the next.
	 */
	int dias, horas, min, seg, falta;
	SimpleAdapter adapter;
	boolean adelante = true;
	/**
	 * At most one countdown timer is kept here; detalle cancels the previous one before it
	 * schedules a new one.
	 */
	Timer timer;
	/**
	 * The offer shown on the detail screen. recoge_categorias also uses this field as scratch
	 * while it builds each offer.
	 */
	private Holder item;
	Buttons_Adapter adapterCat;
	/**
	 * The index in listCateg of the chosen category, or 9999 when every category is listed. The
	 * detail screen's back button passes it to sitios again.
	 */
	private int global_position;
	private String fecha_fin;
	private boolean usaThreadPool = false;
	/**
	 * The category array from the last successful category request. onPostExecute parses it, and
	 * imagen and descargaFoto read it while fetching photos.
	 */
	JSONArray respJSON;
	/**
	 * City names, fetched once; recogeCiudades skips the request whenever this list is not empty.
	 */
	ArrayList<String> ciudades = new ArrayList<String>();
	private Categoria categoria;
	private int width_pantalla;
	/**
	 * The categories that have offers, with their offers, for the city in ciudadTMP.
	 */
	private ArrayList<Categoria> listCateg = new ArrayList<Categoria>();
	/**
	 * The latest category task. The back button on the category screen cancels it.
	 */
	private AsyncTask actualAT;
	private int contador = -1;
	private int contador2 = -1;
	private HeaderAdapter adapter2;
	private List<Item> elements;
	private ListView list;
	/**
	 * These handlers are created with the activity on the main thread, so runnables posted to them
	 * run there. myHandler carries countdown updates and img carries imagen passes.
	 */
	final Handler myHandler = new Handler();
	final Handler img = new Handler();
	boolean sigue = true;
	/**
	 * The city whose categories are in listCateg. It starts empty, so the first city picked always
	 * triggers a fetch.
	 */
	String ciudadTMP = "";
	boolean cargada = false;
	private int numControl = 0;
	private int numControl2 = 0;
	/**
	 * Tells detalle whether pos is a position in the flat all-categories list (true) or an index
	 * within one category's offers (false).
	 */
	private boolean cargaTodas = false;
	// Failed category requests in a row; show_category starts the count again.
	private int fallos = 0;
	
	/**
	 * Decode options for downloaded photos. With inSampleSize 2, a 800x600 image decodes to
	 * 400x300, a quarter of the pixels.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options();

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before any setContentView, and ciudades calls
		// setContentView right after this.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Above API 10, StrictMode permits every operation on this thread. usaThreadPool records that
		// executeOnExecutor exists, so tasks run on the shared thread pool instead of the serial
		// executor.
		if (android.os.Build.VERSION.SDK_INT > 10)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			usaThreadPool = true;
		}
		Runtime.getRuntime().gc();
		opts.inSampleSize = 2;
	    opts.inScaled = true;
	    opts.inDither = false;
	    opts.inPurgeable = true;
	    opts.inInputShareable = true;
	    // A 64 KiB scratch buffer that the decoder reuses instead of allocating its own for each
	    // photo.
	    opts.inTempStorage = new byte[65536];
		Display display = getWindowManager().getDefaultDisplay();
		// The screen width in pixels; descargaFoto scales every photo to this width.
		width_pantalla = display.getWidth();
		elements = new ArrayList<Item>();
		// adapter2 is built once over elements. sitios(9999) refills elements in place, so the
		// same adapter shows the new rows.
		adapter2 = new HeaderAdapter(OfferActivity.this, elements);
		ciudades(true);
	}

	// SELECCION DE CIUDAD
	public void ciudades(boolean carga)
	{
		setContentView(R.layout.activity_offer);
		Button refresh = (Button) findViewById(R.id.button1);
		refresh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ciudades(true);
			}
		});
		if (carga)
		{
			if (usaThreadPool)
			{			
				new recogeCiudades()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else
			{
				new recogeCiudades().execute("");
			}
		} else
		{
			ListView lista = (ListView) findViewById(R.id.listView1);
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
			pb.setVisibility(View.INVISIBLE);
			lista.setAdapter(new ArrayAdapter<String>(OfferActivity.this,
					android.R.layout.simple_list_item_1, ciudades));
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3)
				{
					// Picking the city already held in ciudadTMP passes false, so show_category
					// redraws from listCateg without a request.
					if (ciudadTMP.equalsIgnoreCase(ciudades.get(pos)))
					{
						show_category(ciudades.get(pos), false);
					} else
					{
						show_category(ciudades.get(pos), true);
					}
				}
			});
		}
	}

	// SELECCION DE CATEGORIA
	public void show_category(String ciudad, boolean carga)
	{
		setContentView(R.layout.activity_category);
		if (carga)
		{
			// Each new load starts with the full number of retries.
			fallos = 0;
			Runtime.getRuntime().gc();
			if (usaThreadPool)
			{			
				actualAT = new recoge_categorias()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ciudad);
			} else
			{
				actualAT = new recoge_categorias().execute(ciudad);
			}
		} else
		{
			list = (ListView) findViewById(android.R.id.list);
			clearListCache();	
			adapterCat = new Buttons_Adapter(OfferActivity.this, R.layout.lista,
					listCateg);
			list.setAdapter(adapterCat);
			Button btn_all_categories = (Button) findViewById(R.id.button2);
			// With no categories, the button says so and gets no click listener, so it opens
			// nothing.
			if (listCateg.size() <= 0)
			{
				btn_all_categories.setText(getString(R.string.no_offers));
			} else
			{
				btn_all_categories.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// 9999 is the marker that sitios reads as all categories.
						sitios(9999);
					}
				});
			}
			btn_all_categories.setVisibility(View.VISIBLE);
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
			pb.setVisibility(View.INVISIBLE);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3)
				{
					sitios(pos);
				}
			});
		}
		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(ciudad);
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancelling lets a failing recoge_categorias stop its retry chain, and removing
				// imagen stops further photo passes before the city list is drawn from cache.
				actualAT.cancel(true);
				img.removeCallbacks(imagen);
				ciudades(false);
			}
		});
	}

	// SELECCION DE SITIO DENTRO DE UNA CATEGORIA
	@SuppressWarnings({ "unchecked"})
	public void sitios(int pos)
	{
		findViewById(android.R.id.content).destroyDrawingCache();
		findViewById(android.R.id.content).setDrawingCacheEnabled(false);
		findViewById(android.R.id.content).setWillNotCacheDrawing(false);
		Runtime.getRuntime().gc();
		setContentView(R.layout.activity_offer2);
		list = (ListView) findViewById(android.R.id.list);
		clearListCache();
		global_position = pos;
		// Example: with A having no offers and B having b1 and b2, elements becomes [B header, b1,
		// b2] and B.pos is 0. A gets no header and its pos is left as it was.
		if (pos == 9999)
		{
			elements.clear();
			for (int i = 0; i < listCateg.size(); i++)
			{
				if (listCateg.get(i).ofertas.size() > 0)
				{
					elements.add(new HeaderItem(listCateg.get(i).Nombre));
					// Records the header's position so the click handler below can tell header
					// rows from offer rows.
					listCateg.get(i).pos = elements.size() - 1;
				}
				for (int j = 0; j < listCateg.get(i).ofertas.size(); j++)
				{
					elements.add(new ListItem(listCateg.get(i).ofertas.get(j)
							.getTitulo(),
							listCateg.get(i).ofertas.get(j).getDescripcion(),
							listCateg.get(i).ofertas.get(j).getDescuento(),
							listCateg.get(i).ofertas.get(j).getPrecio(),
							listCateg.get(i).ofertas.get(j).getFoto(),
							listCateg.get(i).ofertas.get(j).getPrecioOriginal(),
							listCateg.get(i).ofertas.get(j).getFotoUrl()));
				}
			}
			list.setAdapter(adapter2);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3)
				{
					// A click on any header position sets this to false, so headers open nothing.
					// In the example above, a click at 0 is ignored and a click at 2 opens b2.
					boolean adelante = true;
					for (int i = 0; i < listCateg.size(); i++)
					{
						for (int j = 0; j < listCateg.get(i).ofertas.size(); j++)
						{
							if (listCateg.get(i).pos == pos)
								adelante = false;
						}
					}
					if (adelante)
					{
						cargaTodas = true;
						detalle(ciudadTMP, pos);
					}
				}
			});
		} else
		{
			adapter = new SimpleAdapter(OfferActivity.this, R.layout.lista,
					listCateg.get(global_position).ofertas);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3)
				{
					// Here pos indexes the category's own offers, which is how detalle reads it
					// when cargaTodas is false.
					cargaTodas = false;
					detalle(ciudadTMP, pos);
				}
			});
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setVisibility(View.INVISIBLE);
		TextView titulo = (TextView) findViewById(R.id.textView2);
		titulo.setText(ciudadTMP);
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Back redraws the categories from the cache, without a request.
				show_category(ciudadTMP, false);
			}
		});
	}

	// PANTALLA INFO DE UN EVENTO
	public void detalle(final String ciudad, final int pos)
	{
		setContentView(R.layout.activity_detalle);
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Back rebuilds the offer list from global_position, including the all-categories
				// list when it holds 9999.
				sitios(global_position);
			}
		});
		if (!cargaTodas)
		{
			item = listCateg.get(global_position).ofertas.get(pos);
		} else
		{
			// Walks the same flat layout that sitios(9999) builds: one slot per category with offers
			// and one per offer, starting at -1 so the first slot is 0. With A(a1, a2) and B(b1),
			// pos 4 resolves to b1.
			int cont = -1;
			for (int i = 0; i < listCateg.size(); i++)
			{
				if (listCateg.get(i).ofertas.size() > 0)
					cont++;
				for (int j = 0; j < listCateg.get(i).ofertas.size(); j++)
				{
					cont++;
					if (cont == pos)
						item = listCateg.get(i).ofertas.get(j);
				}
			}
		}
		TextView city = (TextView) findViewById(R.id.textView2);
		city.setText(ciudad);
		TextView titulo = (TextView) findViewById(R.id.textView3);
		TextView desc = (TextView) findViewById(R.id.textView5);
		titulo.setText(item.getTitulo());
		desc.setText(item.getDescripcion());
		ImageView imagenEvento = (ImageView)findViewById(R.id.imageView1);
		// UrlImageViewHelper loads the photo from its URL into the view; the callback does nothing
		// more.
		UrlImageViewHelper.setUrlDrawable(imagenEvento,item.getFotoUrl(), new UrlImageViewCallback() {
		    @Override
		    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
		        //nothing
		    }
		});
		// Each sub-page gets the same ciudad and pos, so its back button can rebuild this screen
		// through detalle, which restarts the countdown from the clock.
		Button infoLocal = (Button) findViewById(R.id.infolocal);
		infoLocal.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				muestraInfoLocal(item, ciudad, pos);
			}
		});
		Button descripcion = (Button) findViewById(R.id.button5);
		descripcion.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				muestraDescripcion(item, ciudad, pos);
			}
		});
		Button condi = (Button) findViewById(R.id.button2);
		condi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				muestraCondiciones(item, ciudad, pos);
			}
		});
		Button ubica = (Button) findViewById(R.id.button4);
		ubica.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				muestraUbicacion(item, ciudad, pos);
			}
		});
		Button reservar = (Button) findViewById(R.id.button3);
		reservar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Reserva(item, ciudad, pos);
			}
		});
		descripcion.setBackgroundColor(Color.rgb(153, 0, 47));
		descripcion.setTextColor(Color.WHITE);
		condi.setBackgroundColor(Color.rgb(153, 0, 47));
		condi.setTextColor(Color.WHITE);
		ubica.setBackgroundColor(Color.rgb(153, 0, 47));
		ubica.setTextColor(Color.WHITE);
		infoLocal.setBackgroundColor(Color.rgb(153, 0, 47));
		infoLocal.setTextColor(Color.WHITE);
		reservar.setBackgroundColor(Color.rgb(153, 0, 47));
		reservar.setTextColor(Color.WHITE);
		reservar.setTextSize(30);
		hora = (TextView) findViewById(R.id.textView9);
		hora.setTextColor(Color.rgb(153, 0, 47));
		TextView antes = (TextView) findViewById(R.id.textView13);
		antes.setText(item.getPrecioOriginal() + "€");
		antes.setPaintFlags(antes.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		TextView descuento = (TextView) findViewById(R.id.textView15);
		descuento.setText(item.getDescuento() + "%");
		TextView precio = (TextView) findViewById(R.id.textView11);
		precio.setText(item.getPrecio() + "€");
		// getFechaUnix is in seconds. The cast to long comes before the multiplication by 1000, so
		// a value such as 1,700,000,000 does not overflow int.
		Date d = new Date((long) item.getFechaUnix() * 1000);
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		// The end day is read in GMT.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		fecha_fin = f.format(d);
		// The first two characters of dd/MM/yyyy are the day of the month, so "07/03/…" gives 7.
		int fin = Integer.parseInt(fecha_fin.substring(0, 2));
		Date dt = new Date();
		// An end day lower than today's is taken to fall in the next month: the days left in this
		// month plus the end day. Example: on March 28 with fin 2, dias = (31 - 28) + 2 = 5.
		// February is counted as 28 days.
		if (fin < dt.getDate())
		{
			switch (dt.getMonth() + 1)
			{
			case 1:
				dias = (31 - dt.getDate()) + fin;
				break;
			case 2:
				dias = (28 - dt.getDate()) + fin;
				break;
			case 3:
				dias = (31 - dt.getDate()) + fin;
				break;
			case 4:
				dias = (30 - dt.getDate()) + fin;
				break;
			case 5:
				dias = (31 - dt.getDate()) + fin;
				break;
			case 6:
				dias = (30 - dt.getDate()) + fin;
				break;
			case 7:
				dias = (31 - dt.getDate()) + fin;
				break;
			case 8:
				dias = (31 - dt.getDate()) + fin;
				break;
			case 9:
				dias = (30 - dt.getDate()) + fin;
				break;
			case 10:
				dias = (31 - dt.getDate()) + fin;
				break;
			case 11:
				dias = (30 - dt.getDate()) + fin;
				break;
			case 12:
				dias = (31 - dt.getDate()) + fin;
				break;
			default:
				dias = fin - dt.getDate();
				break;
			}
		} else
		{
			// Same month or later day: the plain difference, so today 10 and fin 15 give 5.
			dias = fin - dt.getDate();
		}
		// The hours, minutes and seconds count down to 23:59:59 of the current day. At 14:20:05
		// they are 9h 39m 54s.
		horas = 23 - dt.getHours();
		min = 59 - dt.getMinutes();
		seg = 59 - dt.getSeconds();
		hora.setText(dias + "d " + horas + "h " + min + "m " + seg + "s");
		// The old timer, if any, is cancelled here so two timers do not both decrement seg.
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		// The first tick runs one second after scheduling and then once every second, on the
		// Timer's own thread.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				UpdateGUI(); // llama a la funcion que modifica la interfaz
								// grafica
			}
		}, 1000, 1000); // tarea, tiempo que tarda en 1a ejecución, tiempo
						// entre ejecuciones (milisegundos)
	}

	// FUNCIONES
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The timer is cancelled if there is one. Both handlers are cleared so no posted work runs
		// after destroy.
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		myHandler.removeCallbacks(myRunnable);
		img.removeCallbacks(imagen);
		Runtime.getRuntime().gc();
	}

	/**
	 * Runs on the Timer thread. It only decrements seg there and posts myRunnable, so the borrows
	 * and setText happen on the UI thread.
	 */
	private void UpdateGUI()
	{
		seg--;
		myHandler.post(myRunnable);
	}

	/**
	 * Carries borrows from seg up to dias. Example: 2d 0h 0m 0s ticks to seg -1, which becomes 1d
	 * 23h 59m 59s as each unit borrows from the next.
	 */
	final Runnable myRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				if (seg <= -1)
				{
					min--;
					seg = 59;
				}
				if (min <= -1)
				{
					horas--;
					min = 59;
				}
				if (horas <= -1)
				{
					dias--;
					horas = 23;
				}
				hora.setText(dias + "d " + horas + "h " + min + "m " + seg
						+ "s");
				// The timer stops once every unit has reached zero or below.
				if (dias <= 0 && horas <= 0 && min <= 0 && seg <= 0)
				{
					timer.cancel();
				}
			} catch (Exception e)
			{
			}
		}
	};

	@SuppressLint("NewApi")
	public void muestraCondiciones(final Holder i, final String ciudad, final int pos)
	{
		setContentView(R.layout.activity_detalle_condiciones);
		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.detalle_cond));
		TextView txt = (TextView) findViewById(R.id.textView3);
		txt.setText(i.getCondiciones());
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				detalle(ciudad, pos);
			}
		});
	}

	/**
	 * Shows the offer's venue information. Back returns to the detail screen through detalle.
	 */
	public void muestraInfoLocal(final Holder i, final String ciudad, final int pos)
	{
		setContentView(R.layout.activity_detalle_infolocal);
		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.informacionLocal));
		TextView txt = (TextView) findViewById(R.id.textView3);
		txt.setText(i.getInfoLocal());
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				detalle(ciudad, pos);
			}
		});
	}

	@SuppressLint("NewApi")
	public void muestraDescripcion(final Holder i, final String ciudad, final int pos)
	{
		setContentView(R.layout.activity_detalle_descripcion);
		TextView txt = (TextView) findViewById(R.id.textView3);
		txt.setText(i.getDescripcion2());
		TextView tit = (TextView) findViewById(R.id.textView2);
		tit.setText(getResources().getString(R.string.detalle_desc));
		Button atras = (Button) findViewById(R.id.button1);
		atras.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				detalle(ciudad, pos);
			}
		});
	}

	/**
	 * Opens LocationActivity with the latitude and longitude strings from the JSON and the offer's
	 * title.
	 */
	public void muestraUbicacion(Holder i, String ciudad, int pos)
	{
		Intent a = new Intent(OfferActivity.this, LocationActivity.class);
		a.putExtra("lat", i.getLat());
		a.putExtra("lon", i.getLon());
		a.putExtra("sitio", i.getTitulo());
		startActivity(a);
	}

	/**
	 * Asks the user to confirm a booking. The dialog cannot be dismissed by touching outside it,
	 * so the user must pick one of its two buttons.
	 */
	public void Reserva(final Holder i, final String ciudad, final int pos)
	{
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(OfferActivity.this);
		dialogo1.setTitle(i.getTitulo());
		dialogo1.setMessage(getResources().getString(R.string.reserva_msg));
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton(getResources().getString(R.string.reserva_titulo),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogo1, int id)
					{
						try
						{
							// getStringPreferences returns noexistefichero when no user key is
							// stored, so the booking goes ahead only if a non-empty user is saved.
							if (!getStringPreferences("user").equalsIgnoreCase("") && !getStringPreferences("user").equalsIgnoreCase("noexistefichero"))
							{
								Intent a = new Intent(OfferActivity.this,
										BookingOK.class);
								a.putExtra("id", i.getId() + "");
								startActivity(a);
								// startActivity only queues the launch, and the new activity
								// starts after this handler returns, so these synchronous commits
								// complete before it runs.
								insertStringPreferences("tittle", i.getTitulo()+ "");
								insertStringPreferences("desc", i.getDescripcion() + "");
								insertStringPreferences("price", i.getPrecio() + "");
								insertStringPreferences("code", i.getCodigo() + "");
								insertStringPreferences("date", i.getFechaUnix() + "");
							} else
							{
								toast(getString(R.string.no_reserva));
							}
						} catch (Exception e)
						{
							Log.i("Error paso", e.toString());
						}
					}
				});
		dialogo1.setNegativeButton(getResources().getString(R.string.reserva_leer),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogo1, int id)
					{
						muestraDescripcion(i, ciudad, pos);
					}
				});
		dialogo1.show();
	}

	// METODOS CONEXION
	private class recogeCiudades extends AsyncTask<String, Float, Integer>
	{
		/**
		 * True when this run fetched the list, so every pick loads categories. False when the list
		 * was cached, so picks compare the city with ciudadTMP.
		 */
		boolean carga = true;

		protected Integer doInBackground(String... params)
		{
			if (ciudades.size() != 0)
			{
				carga = false;
			} else
			{
				ciudades.clear();
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet peticion = new HttpGet(
						"https://www.offers.example/movil/ciudades/");
				peticion.setHeader("content-type", "application/json");
				try
				{
					HttpResponse resp = httpClient.execute(peticion);
					String respStr = EntityUtils.toString(resp.getEntity());
					JSONArray respJSON = new JSONArray(respStr);
					for (int i = 0; i < respJSON.length(); i++)
					{
						// Each element's title is one city name. An exception partway through
						// keeps the cities added so far.
						ciudades.add(respJSON.getJSONObject(i)
								.getString("title"));
					}
				} catch (Exception e)
				{
					Log.i("ERROR ciudades", e.toString());
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread. An empty list means the request failed or returned nothing, and
		 * the user is told.
		 */
		protected void onPostExecute(Integer result)
		{
			ListView lista = (ListView) findViewById(R.id.listView1);
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
			pb.setVisibility(View.INVISIBLE);
			lista.setAdapter(new ArrayAdapter<String>(OfferActivity.this,
					android.R.layout.simple_list_item_1, ciudades));
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3)
				{
					if (carga)
					{
						show_category(ciudades.get(pos), true);
					} else
					{
						if (ciudadTMP.equalsIgnoreCase(ciudades.get(pos)))
						{
							show_category(ciudades.get(pos), false);
						} else
						{
							show_category(ciudades.get(pos), true);
						}
					}
				}
			});
			if (ciudades.size() == 0)
			{
				toast("Parece que no dispone de conexión a internet, por favor vuelva a intentarlo más tarde...");
			}
		}
	}

	private class recoge_categorias extends
			AsyncTask<String, Float, Integer>
	{
		// The city asked for; it becomes ciudadTMP once onPostExecute puts its categories in
		// listCateg.
		String ciudad = "";

		@SuppressLint("DefaultLocale")
		protected Integer doInBackground(String... params)
		{
			// The city whose categories are loaded returns 1 without a request, and onPostExecute
			// reuses listCateg. Any other city returns 0 and rebuilds it, or 2 if its request fails.
			if (params[0].equalsIgnoreCase(ciudadTMP))
			{
				return 1;
			} else
			{
				ciudad = params[0];
				HttpClient httpClient = new DefaultHttpClient();
				// The city is URL-encoded as one path segment, so a space becomes %20.
				HttpGet peticion = new HttpGet(
						"https://www.offers.example/movil/ciudadcategoria/"
								+ Uri.encode(params[0]) + "/");
				peticion.setHeader("content-type", "application/json");
				try
				{
					HttpResponse resp = httpClient.execute(peticion);
					String respStr = EntityUtils.toString(resp.getEntity());
					// Written on the background thread. AsyncTask runs onPostExecute only after
					// doInBackground returns, so the parse there sees this value.
					respJSON = new JSONArray(respStr);
				} catch (Exception e)
				{
					Log.i("ERROR Ofertas", e.toString());
					// The request is tried again a second later, at most three times in a row,
					// unless the back button cancelled it.
					SystemClock.sleep(1000);
					// Trace: failures with fallos at 0, 1 and 2 each start a retry. The fourth
					// failure sees 3, starts none and leaves fallos at 4, which onPostExecute
					// reads as the last one.
					if (fallos++ < 3 && !isCancelled())
					{
						if (usaThreadPool)
						{
							actualAT = new recoge_categorias()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											ciudad);
						} else
						{
							actualAT = new recoge_categorias().execute(ciudad);
						}
					}
					return 2;
				}
				return 0;
			}
		}

		protected void onPostExecute(Integer result)
		{
			// A failed request leaves the screen to its retry; after the last one the spinner stops
			// and the user is told.
			if (result == 2)
			{
				if (fallos > 3)
				{
					findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
					toast("Parece que no dispone de conexión a internet, por favor vuelva a intentarlo más tarde...");
				}
				return;
			}
			try
			{
				// 0 rebuilds listCateg from respJSON; 1 keeps the cached categories.
				if (result != 1)
				{
					numControl = 0;
					for (int i = 0; i < listCateg.size(); i++)
					{
						for (int j = 0; j < listCateg.get(i).ofertas.size(); j++)
						{
							listCateg.get(i).ofertas.get(j).fotoTMP = null;
						}
					}
					listCateg.clear();
					// ciudadTMP is set before parsing, so even a parse cut short counts as this
					// city's load.
					ciudadTMP = ciudad;

					for (int i = 0; i < respJSON.length(); i++)
					{
						// Categories whose numeventos is 0 are left out of listCateg.
						if (respJSON.getJSONObject(i).getInt("numeventos") > 0)
						{
							categoria = new Categoria();
							categoria.id = respJSON.getJSONObject(i).getInt(
									"id");
							categoria.Nombre = respJSON.getJSONObject(i)
									.getString("nombre");
							for (int j = 0; j < respJSON.getJSONObject(i)
									.getJSONArray("ofertas").length(); j++)
							{
								JSONObject ofer = respJSON.getJSONObject(i)
										.getJSONArray("ofertas").getJSONObject(
												j);
								item = new Holder();
								String tmp = ofer.getString("sinopsis");
								// Every double space is removed outright, so "a  b" becomes "ab".
								if (tmp.contains("  "))
									tmp = tmp.replace("  ", "");
								item.setTitulo(tmp);
								item.setDescripcion(ofer.getString("title"));
								item.setDescripcion2(ofer
										.getString("descripcion"));
								item.setCondiciones(ofer
										.getString("condiciones"));
								// Drops the last character before parsing, so "30%" gives 30.
								item.setDescuento(Integer.parseInt(ofer
										.getString("descuento").substring(
												0,
												ofer.getString("descuento")
														.length() - 1)));
								item.setPrecio(ofer.getString("precio"));
								// Placeholder image until a descargaFoto thread replaces it with the
								// downloaded one.
								item.setFoto(getResources().getDrawable(
										R.drawable.eventos));
								item.setPrecioOriginal(ofer
										.getInt("precioOriginal"));
								item.setId(ofer.getInt("idevento"));
								item.setFechaUnix(ofer.getInt("ffin"));
								item.setLat(ofer.getString("latitud"));
								item.setLon(ofer.getString("longitud"));
								item.setFotoUrl(ofer.getString("image"));
								item.setInfoLocal(ofer.getString("destacamos"));
								categoria.ofertas.add(item);
							}
							listCateg.add(categoria);
						}
					}			
				} else
				{
					// Same city: the cached categories stay, and the offer adapter is told to
					// refresh.
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e)
			{
				// A malformed offer ends the parse; the categories built so far are still shown.
				Log.e("RecogeOfertas", e.toString());
			}
			try
			{
				// Resets imagen's position to the first category.
				numControl2 = 0;
				list = (ListView) findViewById(android.R.id.list);
				clearListCache();
				// The same wiring as show_category's cached branch, so a fresh load and a redraw
				// end in the same screen.
				adapterCat = new Buttons_Adapter(OfferActivity.this, R.layout.botonera,
						listCateg);
				list.setAdapter(adapterCat);
				Button btn_all_categories = (Button) findViewById(R.id.button2);
				if (listCateg.size() <= 0)
				{
					btn_all_categories.setText(getString(R.string.no_offers));
				} else
				{
					btn_all_categories.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							sitios(9999);
						}
					});
				}
				btn_all_categories.setVisibility(View.VISIBLE);
				ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
				pb.setVisibility(View.INVISIBLE);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3)
					{
						sitios(pos);
					}
				});
			} catch (Exception e)
			{
				Log.e("RecogeOfertas", e.toString());
			}
		}
	}

	// VARIOS
	@Override
	protected void onPause()
	{
		super.onPause();
		numControl = 9999;
	}

	/**
	 * Reads from the app-private "Usuario" preferences file. A missing key yields noexistefichero,
	 * which is why callers check for it as well as for an empty string.
	 */
	private String getStringPreferences(String nombre)
	{
		SharedPreferences prefs = getSharedPreferences("Usuario", MODE_PRIVATE);
		return prefs.getString(nombre, "noexistefichero");
	}
	
	private void insertStringPreferences(String nombre, String tx)
	{
		SharedPreferences prefs = getSharedPreferences("Usuario", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(nombre, tx); // value to store
		// commit writes synchronously before this method returns.
		editor.commit();
	}

	private void toast(String tx)
	{
		Toast.makeText(OfferActivity.this, tx, Toast.LENGTH_SHORT).show();	
	}

	/**
	 * list must already be set, and each caller assigns it first. Clearing the adapter detaches
	 * the old rows before a new adapter is attached.
	 */
	public void clearListCache() {
		list.destroyDrawingCache();
		list.setAdapter(null);
    }
	
	/**
	 * Handles one respJSON category per pass, starting a descargaFoto thread for each of its offers,
	 * then reposts itself until numControl2 reaches the end. The while loop skips categories
	 * without offers.
	 */
	Runnable imagen = new Runnable()
	{
		@SuppressWarnings("null")
		public void run()
		{
			// Once every category has been handled, the pass ends and the counters are reset
			// instead of reposting.
			if (numControl2 < respJSON.length())
			{
				try
				{
					while (respJSON.getJSONObject(numControl2).getJSONArray("ofertas").length() <= 0)
					{
						numControl2++;
					}
					if (respJSON.getJSONObject(numControl2).getJSONArray("ofertas").length() > 0)
					{
						// contador2 moves once per category and once per offer, the same count
						// that the flat list uses; a category with two offers moves it by 3.
						contador2++;
					    for (int i = 0; i < respJSON.getJSONObject(numControl2).getJSONArray("ofertas").length(); i++)
						{
					    	contador2++;
					    	// One thread per offer. These threads run at the same time and each
					    	// writes its own offer in listCateg.
					    	descargaFoto p1 = new descargaFoto(numControl2,i);
							p1.start();
						}
						numControl2++;
						// Posting the next category instead of looping returns control to the UI
						// thread between categories.
						img.post(imagen);
					} else
					{
						numControl2++;
						img.post(imagen);
					}
				} catch (Exception e)
				{
					Log.i("Error_cargaFoto2", e.toString());
					img.post(imagen);
				}
			} else
			{
				numControl = 0;
				contador = -1;
			}
			// Refreshed on every pass, so rows pick up photos that have finished downloading.
			adapter2.notifyDataSetChanged();
		}
	};
	
	/**
	 * Downloads the photo of offer i in category num, decodes it with opts, scales it to the
	 * screen width and stores it on that offer. Any failure leaves the placeholder set during the
	 * parse.
	 */
	class descargaFoto extends Thread
	{
		int num = 0;
		int i = 0;
		
		public descargaFoto(int num, int i)
		{
			this.num = num;
			this.i = i;
		}
		public void run() {
		try
			{
				JSONObject ofer = respJSON.getJSONObject(num).getJSONArray("ofertas").getJSONObject(i);
				listCateg.get(num).ofertas.get(i).fotoTMP = null;

					URL imageUrl = new URL(ofer.getString("image"));
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.connect();
					Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream(), null, opts);
					
			        // The height is scaled to keep the aspect ratio, multiplying before dividing:
			        // a 400x300 decode on a 1080 screen gives 300 * 1080 / 400 = 810.
			        Drawable tempo = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap ,width_pantalla,bitmap.getHeight() * width_pantalla/ bitmap.getWidth(), true));
					listCateg.get(num).ofertas.get(i).setFoto(tempo);
					listCateg.get(num).ofertas.get(i).getFoto().invalidateSelf();
					bitmap.recycle();
			} catch (Exception e)
			{
			}
        }
	}
}
