package alnera.es.tickay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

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
