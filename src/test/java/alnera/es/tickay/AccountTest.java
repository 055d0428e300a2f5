/*
 * Drives the account tab inside MainActivity, the login watcher that relaunches MainActivity, and
 * the RegistroActivity form opened from the account tab. It checks field marking, toasts and the
 * values stored after each step. Helpers build the screens, type into fields and test a field's
 * red background. Each Robolectric test starts from fresh preferences, which store seeds where a
 * test needs an earlier user or history.
 */
package alnera.es.tickay;

import static alnera.es.tickay.Screens.click;
import static alnera.es.tickay.Screens.shown;
import static alnera.es.tickay.Screens.store;
import static alnera.es.tickay.Screens.stored;
import static alnera.es.tickay.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account tab, MainActivity's login poller and RegistroActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The background colour a field gets when its check fails. Any other drawable or colour counts
	 * as not marked.
	 */
	private static final int RED = Color.rgb(153, 0, 47);

	private static Activity accountTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 1 is the account screen. The tab's activity lives in MainActivity's
		// LocalActivityManager, so it is fetched from there rather than built on its own.
		main.getTabHost().setCurrentTab(1);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static boolean red(Activity a, int id) {
		Drawable d = a.findViewById(id).getBackground();
		return d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == RED;
	}

	private static void toastSays(final String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginMarksEmptyFieldsRefusesAWrongPasswordAndStoresTheUser() {
		final Activity account = accountTab();
		click(account, R.id.button1);
		// With both fields empty, both are marked and the empty-fields toast shows at once, with
		// no server round trip.
		assertTrue(red(account, R.id.editText1) && red(account, R.id.editText2));
		assertEquals(account.getString(R.string.campos_vacios), ShadowToast.getTextOfLatestToast());
		type(account, R.id.editText1, "ana");
		click(account, R.id.button1);
		// Marking is recomputed on every click: once the user name is filled, only the password
		// stays red.
		assertTrue(!red(account, R.id.editText1) && red(account, R.id.editText2));

		type(account, R.id.editText2, "mala");
		click(account, R.id.button1);
		// The server's answer arrives after the click, so the test waits for the toast instead of
		// reading it once.
		toastSays(account.getString(R.string.login_error));
		// A refused login clears both fields and gives the button its login text back.
		assertEquals("", shown(account, R.id.editText1) + shown(account, R.id.editText2));
		assertEquals(account.getString(R.string.btnAccount1), shown(account, R.id.button1));

		store("hist_users", "luis");
		type(account, R.id.editText1, "ana");
		type(account, R.id.editText2, "secreto");
		click(account, R.id.button1);
		toastSays(account.getString(R.string.conectado));
		assertEquals("ana", shown(account, R.id.textView4));
		// A successful login stores user and password and appends the new name after the earlier
		// history, separated by a double comma.
		assertEquals("ana secreto luis,,ana", stored("user") + " " + stored("pass") + " " + stored("hist_users"));
	}

	@Test
	public void theUsersWhoLoggedInBeforeAreSuggested() {
		store("hist_users", "luis,,ana");
		Activity account = accountTab();
		ListAdapter suggestions = ((AutoCompleteTextView) account.findViewById(R.id.editText1)).getAdapter();
		// The stored history, split at the double comma, gives two suggestions in stored order.
		assertEquals(2, suggestions.getCount());
		assertEquals("ana", ((TextView) suggestions.getView(1, null, null).findViewById(R.id.textView1)).getText());
	}

	@Test
	public void logoutBlanksTheUserDropsThePasswordAndGoesBackToMain() {
		store("user", "ana");
		store("pass", "secreto");
		Activity account = accountTab();
		// With a user already stored, the same button logs out.
		click(account, R.id.button1);
		assertEquals("", stored("user"));
		// Logout leaves user as an empty string but removes pass altogether, so the two are
		// checked differently.
		assertNull(stored("pass"));
		assertEquals(account.getString(R.string.desconectado), ShadowToast.getTextOfLatestToast());
		assertTrue(account.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainNoticesALoginAndRelaunchesWithAllTabs() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		store("user", "ana");
		// The user is stored only after MainActivity is up, so only its running login watcher can
		// notice it and finish the activity.
		waitFor(main::isFinishing);
		Intent again = shadowOf((Activity) main).getNextStartedActivity();
		// Robolectric records started intents without launching them, so the relaunched activity
		// is built from the captured intent.
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, again).setup().get();
		assertTrue(relaunched.getTabHost().getTabWidget().getChildAt(2).isEnabled());
		assertTrue(relaunched.getTabHost().getTabWidget().getChildAt(3).isEnabled());
	}

	private static Activity registration() {
		Activity account = accountTab();
		// button5 on the account tab opens the registration form, and the captured intent is
		// turned into the activity by hand.
		click(account, R.id.button5);
		Intent form = shadowOf(account).getNextStartedActivity();
		return Robolectric.buildActivity(RegistroActivity.class, form).setup().get();
	}

	private static void fill(Activity form, String nick, String pass, String mail) {
		type(form, R.id.editText3, nick);
		type(form, R.id.editText4, pass);
		type(form, R.id.editText5, mail);
	}

	@Test
	public void registrationChecksTheFormBeforePosting() {
		Activity form = registration();
		click(form, R.id.button5);
		// Checks run in a fixed order, each with its own toast: empty fields first, then the mail
		// format, then the conditions box.
		assertTrue(red(form, R.id.editText3) && red(form, R.id.editText4) && red(form, R.id.editText5));
		assertEquals(form.getString(R.string.algo_mal), ShadowToast.getTextOfLatestToast());
		fill(form, "eva", "clave", "eva.correo");
		click(form, R.id.button5);
		// A mail without an at sign leaves the other fields unmarked but marks the mail field.
		assertTrue(!red(form, R.id.editText3) && red(form, R.id.editText5));
		assertEquals(form.getString(R.string.correo_mal), ShadowToast.getTextOfLatestToast());
		type(form, R.id.editText5, "eva@correo.example");
		click(form, R.id.button5);
		assertEquals(form.getString(R.string.condiciones_mal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aValidFormRegistersTheNick() {
		final Activity form = registration();
		// nanoTime makes the nick new on every run, so the server cannot refuse it as already
		// taken.
		String nick = "eva" + System.nanoTime();
		fill(form, nick, "clave", nick + "@correo.example");
		((CheckBox) form.findViewById(R.id.checkBox1)).setChecked(true);
		click(form, R.id.button5);
		waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.Reg_ok), ShadowToast.getTextOfLatestToast());
		// The history starts empty, so after registering it holds only the new nick.
		assertEquals(nick, stored("hist_users"));
	}

	@Test
	public void eachRefusalShowsItsTextAndClearsItsFields() {
		Activity form = registration();
		((CheckBox) form.findViewById(R.id.checkBox1)).setChecked(true);
		// Each row holds the nick, password and mail typed, then the name of the expected toast
		// string, then the nick, password and mail the form shows after the refusal. For example,
		// the mail refusals keep the nick but clear password and mail, while the nick refusals
		// clear nick and password but keep the mail. The password is cleared in every case.
		String[][] cases = {
				{ " ", "clave", "pepe@correo.example", "Reg_vacio", " ", "", "pepe@correo.example" },
				{ "pepe", "clave", "pepe.correo@es", "Reg_email", "pepe", "", "" },
				{ "pepe", "clave", "ana@correo.example", "Reg_email2", "pepe", "", "" },
				{ "pe pe", "clave", "pepe@correo.example", "Reg_nick", "", "", "pepe@correo.example" },
				{ "ana", "clave", "pepe@correo.example", "Reg_nick2", "", "", "pepe@correo.example" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2]);
			click(form, R.id.button5);
			// The string is looked up by name at run time, so the table can hold resource names.
			String text = form.getString(form.getResources().getIdentifier(c[3], "string", form.getPackageName()));
			toastSays(text);
			// The resource name serves as the failure message, naming the row that broke.
			assertEquals(c[3], c[4] + "|" + c[5] + "|" + c[6],
					shown(form, R.id.editText3) + "|" + shown(form, R.id.editText4) + "|" + shown(form, R.id.editText5));
			// Clearing the toast stops the next row's wait from matching a toast left over from
			// this one.
			ShadowToast.reset();
		}
	}

	@Test
	public void theLegalLinksOpenTheirPages() {
		Activity form = registration();
		click(form, R.id.textView4);
		Intent privacy = shadowOf(form).getNextStartedActivity();
		click(form, R.id.textView5);
		Intent terms = shadowOf(form).getNextStartedActivity();
		// Both labels open their pages with a view intent; only the privacy intent's action is
		// checked.
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("https://www.eventosapp.example/es/privacidad.html", privacy.getDataString());
		assertEquals("https://www.eventosapp.example/es/condiciones-legales.html", terms.getDataString());
	}
}
