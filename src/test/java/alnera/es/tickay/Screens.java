package alnera.es.tickay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens as a person would, and reads what they show. */
final class Screens {

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen did not reach the expected state");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void loaded(final Activity a) {
		waitFor(() -> a.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Books the offer on the detail screen as a person does, and waits for BookingOK's answer. */
	static BookingOK book(OfferActivity offers) {
		click(offers, R.id.button3);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent booking = shadowOf(offers).getNextStartedActivity();
		BookingOK ok = Robolectric.buildActivity(BookingOK.class, booking).setup().get();
		loaded(ok);
		return ok;
	}

	/** Posts a form to the server as the app does, and returns the reply. */
	static String post(String url, String form) throws IOException {
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers a new user on the server, stores it as the app's user, and returns its nick. */
	static String newUser() throws IOException {
		String nick = "u" + System.nanoTime();
		assertEquals("OK", post("https://www.eventosapp.example/movil/registro/",
				"nick=" + nick + "&contrasena=clave&email=" + nick + "%40correo.example"));
		store("user", nick);
		store("pass", "clave");
		return nick;
	}

	static void store(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Usuario", Context.MODE_PRIVATE)
				.edit().putString(key, value).commit();
	}

	static String stored(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Usuario", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity a, int list, int pos) {
		shadowOf((ListView) a.findViewById(list)).performItemClick(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a) {
		StringBuilder out = new StringBuilder();
		text(a.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The visible texts of a view tree, one a line, a list's rows as its adapter builds them. */
	private static void text(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.append("- ");
				text(adapter.getView(i, null, (ViewGroup) v), out);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
