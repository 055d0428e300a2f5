/*
 * Books offers through the offers tab as a new user, then checks the bookings tab and the Ticket
 * built from it. It covers the list and its refresh, the three validity wordings, the detail
 * screens and map extras, the give-up after a booking that cannot be read, the end of the
 * new-booking poller and the logout on refused credentials. main and offers are shared by the
 * helpers, so madrid must run before book or bookings.
 */
package alnera.es.tickay;

import static alnera.es.tickay.Screens.click;
import static alnera.es.tickay.Screens.loaded;
import static alnera.es.tickay.Screens.shown;
import static alnera.es.tickay.Screens.tap;
import static alnera.es.tickay.Screens.text;
import static alnera.es.tickay.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The bookings tab and Ticket, for a user who booked offers through the offers tab. */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest {
	private MainActivity main;
	private OfferActivity offers;

	/** Opens Madrid's categories in the offers tab of a new user. */
	private void madrid() throws Exception {
		Screens.newUser();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The offers tab is the current tab when MainActivity starts.
		offers = (OfferActivity) main.getLocalActivityManager().getCurrentActivity();
		loaded(offers);
		// Position 0 of the cities list is Madrid, and a second wait covers the categories fetch.
		tap(offers, R.id.listView1, 0);
		loaded(offers);
	}

	private void book(int category, int offer) {
		tap(offers, android.R.id.list, category);
		tap(offers, android.R.id.list, offer);
		assertEquals(offers.getString(R.string.reserva_ok), shown(Screens.book(offers), R.id.textView2));
		// Two backs return from the offer detail to the category list, so the next book call can
		// tap a category again.
		click(offers, R.id.button1);
		click(offers, R.id.button1);
	}

	private Activity bookings() {
		main.getTabHost().setCurrentTab(2);
		Activity bookings = main.getLocalActivityManager().getCurrentActivity();
		loaded(bookings);
		return bookings;
	}

	@Test
	public void myBookingsListsTheUsersBookingsAndRefreshes() throws Exception {
		madrid();
		book(0, 0);
		Activity bookings = bookings();
		// The header row comes first, then one line per shown field of the only booking.
		assertEquals("Actualizar\n- Noche de jazz\nJazz en directo en la sala Uno\n25 %\n15 €\n20€\n", text(bookings));
		main.getTabHost().setCurrentTab(0);
		book(1, 0);
		main.getTabHost().setCurrentTab(2);
		// After switching back to the tab, the refresh button fetches the list again, and the
		// newer booking comes last.
		click(bookings, R.id.button1);
		loaded(bookings);
		assertTrue(text(bookings).endsWith("- Comedia clásica\nTeatro de los Siglos de Oro\n30 %\n14 €\n20€\n"));
	}

	@Test
	public void theDetailAndTheTicketShowEachValidityType() throws Exception {
		madrid();
		book(0, 0);
		book(0, 1);
		book(1, 0);
		Activity bookings = bookings();
		// One row per booking in list order: title, validity wording, date as the detail shows it,
		// date as the ticket shows it (a range without spaces round the dash), and price.
		String[][] expected = {
				{ "Noche de jazz", "Válido hasta el", "01/01/2031", "01/01/2031", "15 €" },
				{ "Rock en el parque", "Válido el", "02/01/2031", "02/01/2031", "10 €" },
				{ "Comedia clásica", "Válido del", "15/01/2026 - 03/01/2031", "15/01/2026-03/01/2031", "14 €" } };
		for (int i = 0; i < 3; i++) {
			tap(bookings, android.R.id.list, i);
			assertEquals(expected[i][0], shown(bookings, R.id.textView3));
			assertEquals(expected[i][1] + " " + expected[i][2], shown(bookings, R.id.textView8) + " "
					+ shown(bookings, R.id.textView9));
			click(bookings, R.id.button5);
			Intent ticketIntent = shadowOf(bookings).getNextStartedActivity();
			Activity ticket = Robolectric.buildActivity(Ticket.class, ticketIntent).setup().get();
			assertEquals(expected[i][0] + " " + expected[i][4], shown(ticket, R.id.textView3) + " "
					+ shown(ticket, R.id.textView7));
			assertEquals(expected[i][1] + " " + expected[i][3], shown(ticket, R.id.textView12) + " "
					+ shown(ticket, R.id.textView13));
			// The ticket code is TK followed by five digits; its value is not checked.
			assertTrue(shown(ticket, R.id.textView10).matches("TK\\d{5}"));
			// Back to the list before tapping the next booking.
			click(bookings, R.id.button1);
		}
	}

	@Test
	public void theDetailsScreensAndLocationComeFromTheBooking() throws Exception {
		madrid();
		book(0, 0);
		Activity bookings = bookings();
		tap(bookings, android.R.id.list, 0);
		assertEquals("Mis reservas\nJazz en directo en la sala Uno\n20€\n25%\n15€", shown(bookings, R.id.textView2)
				+ "\n" + shown(bookings, R.id.textView5) + "\n" + shown(bookings, R.id.textView13) + "\n"
				+ shown(bookings, R.id.textView15) + "\n" + shown(bookings, R.id.textView11));
		// Each button opens a text screen for conditions, place information and description, and
		// button1 returns to the detail.
		int[] buttons = { R.id.button3, R.id.infolocal, R.id.button2 };
		String[] texts = { "Entrada válida para una persona.", "Sala con aforo para 200 personas.",
				"Cuarteto de jazz con invitados cada viernes." };
		for (int i = 0; i < 3; i++) {
			click(bookings, buttons[i]);
			assertEquals(texts[i], shown(bookings, R.id.textView3));
			click(bookings, R.id.button1);
			assertEquals("Noche de jazz", shown(bookings, R.id.textView3));
		}
		click(bookings, R.id.button4);
		Intent place = shadowOf(bookings).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), place.getComponent().getClassName());
		// The map activity receives the coordinates and the place name as string extras.
		assertEquals("40.4168 -3.7038 Noche de jazz", place.getStringExtra("lat") + " " + place.getStringExtra("lon")
				+ " " + place.getStringExtra("sitio"));
	}

	@Test
	public void anUnreadableBookingIsAskedForAFewTimesThenTheSpinnerStops() throws Exception {
		String nick = Screens.newUser();
		// Books event 106 directly through the server, outside the offers tab, so the bookings
		// list receives that entry.
		assertEquals("ok", Screens.post("https://www.eventapp.example/movil/reservar/",
				"login=" + nick + "&pass=clave&idevento=106"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity bookings = bookings();
		// After its retries, the screen stops and shows the general error toast.
		assertEquals(bookings.getString(R.string.Reg_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNewBookingPollerStopsWhenTheScreenIsClosed() throws Exception {
		Screens.newUser();
		// Threads alive before the screen starts are set aside, so a poller left by an earlier
		// test is not picked up.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<BookingActivity> bookings = Robolectric.buildActivity(BookingActivity.class).setup();
		Thread poller = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof BookingActivity.vigilaReservaNueva && !before.contains(t)).findFirst().get();
		bookings.destroy();
		// Waits at most 20 seconds; a poller still alive after that fails the test.
		poller.join(20000);
		assertFalse(poller.isAlive());
	}

	@Test
	public void refusedCredentialsLogTheUserOut() throws Exception {
		Screens.newUser();
		// A wrong stored password makes the server refuse the bookings request.
		Screens.store("pass", "otra");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Activity bookings = bookings();
		waitFor(bookings::isFinishing);
		assertEquals(bookings.getString(R.string.error_do2), ShadowToast.getTextOfLatestToast());
		assertEquals("", Screens.stored("user"));
		// Unlike logout, which removes pass, this path leaves pass as an empty string.
		assertEquals("", Screens.stored("pass"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(bookings).getNextStartedActivity().getComponent().getClassName());
	}
}
