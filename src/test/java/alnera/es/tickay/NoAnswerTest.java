/*
 * Runs the offers, account, registration and bookings screens while every HTTPS connection fails,
 * and checks that each ends with a toast instead of hanging. The offers tab ends with an empty
 * list and the no-connection notice; the others end with the general error toast, with the login
 * button restored. Only the failure path is covered.
 */
package alnera.es.tickay;

import static alnera.es.tickay.Screens.click;
import static alnera.es.tickay.Screens.loaded;
import static alnera.es.tickay.Screens.shown;
import static alnera.es.tickay.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** With no answer from the server (no certificate is trusted), each screen says so. */
@RunWith(RobolectricTestRunner.class)
public class NoAnswerTest {

	@Before
	public void trustNothing() throws Exception {
		SSLContext trustsNothing = SSLContext.getInstance("TLS");
		// An empty trust manager array leaves no certificate accepted, so every HTTPS handshake
		// through this context fails.
		trustsNothing.init(null, new TrustManager[0], null);
		// Installed as the default, so connections the screens open later use it without any
		// change to the activity code.
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
	}

	private static Activity tab(int index) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(index);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private static void toastSays(final String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theOffersTabTellsThereIsNoConnection() {
		Activity offers = tab(0);
		loaded(offers);
		// The cities list stays empty after loading finishes.
		assertEquals(0, ((ListView) offers.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals("Parece que no dispone de conexión a internet, por favor vuelva a intentarlo más tarde...",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoginWithNoAnswerGivesTheButtonBack() {
		Activity account = tab(1);
		((TextView) account.findViewById(R.id.editText1)).setText("ana");
		((TextView) account.findViewById(R.id.editText2)).setText("secreto");
		click(account, R.id.button1);
		toastSays(account.getString(R.string.Reg_error));
		// The button returns to its login text so the user can try again.
		assertEquals(account.getString(R.string.btnAccount1), shown(account, R.id.button1));
	}

	@Test
	public void aRegistrationWithNoAnswerGivesUpAndSaysSo() {
		Activity account = tab(1);
		click(account, R.id.button5);
		Activity form = Robolectric.buildActivity(RegistroActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		((TextView) form.findViewById(R.id.editText3)).setText("eva");
		((TextView) form.findViewById(R.id.editText4)).setText("clave");
		((TextView) form.findViewById(R.id.editText5)).setText("eva@correo.example");
		((CheckBox) form.findViewById(R.id.checkBox1)).setChecked(true);
		click(form, R.id.button5);
		toastSays(form.getString(R.string.Reg_error));
	}

	@Test
	public void theBookingsTabGivesUpAndSaysSo() {
		// A stored user enables the bookings tab, so it can be opened at all.
		Screens.store("user", "ana");
		Screens.store("pass", "secreto");
		Activity bookings = tab(2);
		loaded(bookings);
		assertEquals(bookings.getString(R.string.Reg_error), ShadowToast.getTextOfLatestToast());
	}
}
