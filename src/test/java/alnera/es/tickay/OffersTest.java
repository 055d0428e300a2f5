/*
 * Walks the offers tab from cities to categories to offers and one offer's detail, then checks the
 * countdown, the map screen with and without coordinates, and booking through BookingOK. cities,
 * city and detail build on one another, each returning the same OfferActivity once its fetch has
 * loaded. The positions tapped follow the server's list order, in which Madrid comes first and its
 * first category holds the jazz offer.
 */
package alnera.es.tickay;

import static alnera.es.tickay.Screens.answer;
import static alnera.es.tickay.Screens.book;
import static alnera.es.tickay.Screens.click;
import static alnera.es.tickay.Screens.loaded;
import static alnera.es.tickay.Screens.shown;
import static alnera.es.tickay.Screens.tap;
import static alnera.es.tickay.Screens.text;
import static alnera.es.tickay.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The offers tab, LocationActivity and BookingOK, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	private static OfferActivity cities() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		OfferActivity offers = (OfferActivity) main.getLocalActivityManager().getCurrentActivity();
		loaded(offers);
		return offers;
	}

	private static OfferActivity city(int pos) {
		OfferActivity offers = cities();
		// listView1 holds the cities; once a city is chosen, its categories and offers use
		// android.R.id.list.
		tap(offers, R.id.listView1, pos);
		loaded(offers);
		return offers;
	}

	/** The detail of Madrid's first offer, "Noche de jazz". */
	private static OfferActivity detail() {
		OfferActivity offers = city(0);
		tap(offers, android.R.id.list, 0);
		// Category 0 is opened first, then that category's offer 0.
		tap(offers, android.R.id.list, 0);
		return offers;
	}

	@Test
	public void listsTheServersCitiesAndRefreshes() {
		OfferActivity offers = cities();
		assertEquals("Actualizar\n- Madrid\n- Sevilla\n- Zaragoza\n- Gran Canaria\n", text(offers));
		// Refreshing fetches again and lists the same cities in the same order.
		click(offers, R.id.button1);
		loaded(offers);
		assertEquals("Actualizar\n- Madrid\n- Sevilla\n- Zaragoza\n- Gran Canaria\n", text(offers));
	}

	@Test
	public void aCityListsItsCategoriesOrSaysItHasNoOffers() {
		OfferActivity offers = city(0);
		assertEquals("Atrás\nMadrid\nTodas las categorías\n- Conciertos\n- Teatro\n", text(offers));
		// button1 goes back from a city to the cities list.
		click(offers, R.id.button1);
		assertTrue(text(offers).contains("- Zaragoza"));
		tap(offers, R.id.listView1, 2);
		loaded(offers);
		// A city with no offers shows a notice instead of categories.
		assertEquals("Atrás\nZaragoza\nNo hay ofertas en esta ciudad\n", text(offers));
	}

	@Test
	public void aCityNameWithASpaceLoadsTheCategoriesBeforeAnUnreadableOffer() {
		// Position 3 is the city with a space in its name; its categories still appear even though
		// one of its offers cannot be read.
		assertEquals("Atrás\nGran Canaria\nTodas las categorías\n- Playas\n", text(city(3)));
	}

	@Test
	public void aCityLeftBeforeItsCategoriesCameIsFetchedAgain() throws Exception {
		OfferActivity offers = city(0);
		click(offers, R.id.button1);
		tap(offers, R.id.listView1, 1);
		// Waits at most 500 × 20 ms = 10 s until the main looper has queued work, then goes back
		// before that work runs. Tapping the city again must fetch anew and show its categories.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		click(offers, R.id.button1);
		tap(offers, R.id.listView1, 1);
		loaded(offers);
		assertEquals("Atrás\nSevilla\nTodas las categorías\n- Flamenco\n", text(offers));
	}

	@Test
	public void aCategoryListsItsOffers() {
		OfferActivity offers = city(0);
		tap(offers, android.R.id.list, 0);
		assertEquals("Atrás\nMadrid\n- Noche de jazz\nJazz en directo en la sala Uno\n25 %\n15 €\n20€\n"
				+ "- Rock en el parque\nFestival de rock al aire libre\n50 %\n10 €\n20€\n", text(offers));
		ListView list = (ListView) offers.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		TextView before = (TextView) row.findViewById(R.id.textView7);
		// The original price is struck through.
		assertTrue((before.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		final ImageView image = (ImageView) row.findViewById(R.id.imageView1);
		// The row starts with no image or the R.drawable.eventos placeholder, and the wait ends
		// once the downloaded image replaces it.
		waitFor(() -> image.getDrawable() != null
				&& shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.eventos);
	}

	@Test
	public void allCategoriesListsEveryOfferUnderItsHeaderAndOpensTheTappedOne() {
		OfferActivity offers = city(0);
		click(offers, R.id.button2);
		assertEquals("Atrás\nMadrid\n- Conciertos\n- Noche de jazz\nJazz en directo en la sala Uno\n25 %\n15 €\n20€\n"
				+ "- Rock en el parque\nFestival de rock al aire libre\n50 %\n10 €\n20€\n"
				+ "- Teatro\n- Comedia clásica\nTeatro de los Siglos de Oro\n30 %\n14 €\n20€\n", text(offers));
		// Positions count the headers: 0 and 3 are headers, while 1, 2 and 4 are offers. Tapping
		// header 3 leaves the list in place.
		tap(offers, android.R.id.list, 3);
		assertNotNull(offers.findViewById(android.R.id.list));
		tap(offers, android.R.id.list, 4);
		assertEquals("Comedia clásica", shown(offers, R.id.textView3));
		click(offers, R.id.button1);
		tap(offers, android.R.id.list, 2);
		assertEquals("Rock en el parque", shown(offers, R.id.textView3));
	}

	@Test
	public void theDetailShowsTheOfferItsTextsAndACountdownThatTicks() {
		final OfferActivity offers = detail();
		assertEquals("Noche de jazz", shown(offers, R.id.textView3));
		assertEquals("Jazz en directo en la sala Uno", shown(offers, R.id.textView5));
		assertEquals("20€", shown(offers, R.id.textView13));
		assertEquals("25%", shown(offers, R.id.textView15));
		assertEquals("15€", shown(offers, R.id.textView11));
		final String first = shown(offers, R.id.textView9);
		// The countdown reads days, hours, minutes and seconds; waiting for a different text shows
		// that it ticks.
		assertTrue(first, first.matches("\\d+d \\d+h \\d+m \\d+s"));
		waitFor(() -> !shown(offers, R.id.textView9).equals(first));
		// Each pair is the button that opens a text screen and the title string it shows; texts
		// holds the body expected at the same index.
		int[][] screens = { { R.id.button2, R.string.detalle_cond }, { R.id.infolocal, R.string.informacionLocal },
				{ R.id.button5, R.string.detalle_desc } };
		String[] texts = { "Entrada válida para una persona.", "Sala con aforo para 200 personas.",
				"Cuarteto de jazz con invitados cada viernes." };
		for (int i = 0; i < 3; i++) {
			click(offers, screens[i][0]);
			assertEquals(offers.getString(screens[i][1]) + "\n" + texts[i], shown(offers, R.id.textView2) + "\n"
					+ shown(offers, R.id.textView3));
			click(offers, R.id.button1);
			assertEquals("Noche de jazz", shown(offers, R.id.textView3));
		}
	}

	@Test
	public void theCountdownBorrowsFromTheUnitAboveAndStopsAtZero() throws Exception {
		final OfferActivity offers = detail();
		offers.dias = 1;
		offers.horas = 0;
		offers.min = 0;
		offers.seg = -1;
		// One second below one whole day: running the tick once gives 0d 23h 59m 59s, with each
		// unit borrowing one from the unit above.
		offers.myRunnable.run();
		assertEquals("0d 23h 59m 59s", shown(offers, R.id.textView9));
		offers.dias = 0;
		offers.horas = 0;
		offers.seg = 1;
		offers.min = 0;
		waitFor(() -> shown(offers, R.id.textView9).equals("0d 0h 0m 0s"));
		// After reaching zero, 1.5 s passes, more than one tick, and the display must still read
		// zero, so the countdown never goes below it.
		Thread.sleep(1500);
		waitFor(() -> true);
		assertEquals("0d 0h 0m 0s", shown(offers, R.id.textView9));
	}

	@Test
	public void theLocationShowsAMarkerOrOffersAWebSearch() {
		OfferActivity offers = detail();
		click(offers, R.id.button4);
		Intent place = shadowOf(offers).getNextStartedActivity();
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class, place).setup().get();
		String shownMap = text(map);
		// With coordinates, the map shows its camera and a marker at the offer's position.
		assertTrue(shownMap, shownMap.contains("Cámara: (40.4168, -3.7038) zoom 15.0"));
		assertTrue(shownMap, shownMap.contains("Marcador: Noche de jazz (EventApp) en (40.4168, -3.7038)"));

		click(offers, R.id.button1);
		click(offers, R.id.button1);
		// Back twice to the categories, then the first offer of the second category, which has no
		// position.
		tap(offers, android.R.id.list, 1);
		tap(offers, android.R.id.list, 0);
		click(offers, R.id.button4);
		place = shadowOf(offers).getNextStartedActivity();
		map = Robolectric.buildActivity(LocationActivity.class, place).setup().get();
		// Without coordinates, a dialog offers a web search for the title; the negative button
		// closes the map instead.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent search = shadowOf(map).getNextStartedActivity();
		assertEquals("android.intent.action.WEB_SEARCH", search.getAction());
		assertEquals("Comedia clásica", search.getStringExtra("query"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(map.isFinishing());
	}

	@Test
	public void bookingNeedsAUserThenBooksOnceAndMapsEachRefusal() throws Exception {
		OfferActivity offers = detail();
		click(offers, R.id.button3);
		// With no user, confirming the booking only shows the no-booking toast.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(offers.getString(R.string.no_reserva), ShadowToast.getTextOfLatestToast());

		Screens.newUser();
		BookingOK ok = book(offers);
		assertEquals("Reserva realizada\nNoche de jazz\nJazz en directo en la sala Uno\n15 €\n", shown(ok, R.id.textView2)
				+ "\n" + shown(ok, R.id.textView3) + "\n" + shown(ok, R.id.textView4) + "\n" + shown(ok, R.id.textView7) + "\n");
		// A successful booking sets reserva_nueva to yes.
		assertEquals("yes", Screens.stored("reserva_nueva"));
		click(ok, R.id.button1);
		assertTrue(ok.isFinishing());

		ok = book(offers);
		// Booking the same offer again is refused with its own error text.
		assertEquals(ok.getString(R.string.reserva_er), shown(ok, R.id.textView2));
		assertEquals(ok.getString(R.string.error_reserva3), shown(ok, R.id.textView4));
		Screens.store("pass", "otra");
		ok = book(offers);
		assertEquals(ok.getString(R.string.error_reserva12), shown(ok, R.id.textView4));
		// A refusal for wrong credentials sets the flag back to no.
		assertEquals("no", Screens.stored("reserva_nueva"));
	}
}
