/*
 * Checks MainActivity's four tabs. Without a stored user the last two are disabled and show grey
 * icons; with one, all are enabled and the selected tab is painted. Once destroyed, the activity
 * no longer reacts to a login.
 */
package alnera.es.tickay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static int background(TabWidget tabs, int i) {
		// Assumes each tab's background is a plain ColorDrawable; any other kind throws
		// ClassCastException.
		return ((ColorDrawable) tabs.getChildAt(i).getBackground()).getColor();
	}

	private static int icon(TabWidget tabs, int i) {
		// Compares the resource id the icon drawable was created from, since the drawables cannot
		// be compared by content.
		return shadowOf(((ImageView) tabs.getChildAt(i).findViewById(android.R.id.icon)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void withNoUserTabsThreeAndFourAreGreyAndDisabled() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(4, tabs.getChildCount());
		assertTrue(tabs.getChildAt(0).isEnabled());
		assertTrue(tabs.getChildAt(1).isEnabled());
		assertFalse(tabs.getChildAt(2).isEnabled());
		assertFalse(tabs.getChildAt(3).isEnabled());
		assertEquals(R.drawable.copagris, icon(tabs, 2));
		assertEquals(R.drawable.camaragris, icon(tabs, 3));
		assertEquals(OfferActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void withAUserAllTabsWorkAndTheSelectedOneIsPainted() {
		// The user is written before MainActivity is built, so the tabs are set up as logged in
		// from the start.
		RuntimeEnvironment.getApplication().getSharedPreferences("Usuario", Context.MODE_PRIVATE)
				.edit().putString("user", "ana").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < 4; i++) {
			assertTrue(tabs.getChildAt(i).isEnabled());
		}
		assertEquals(R.drawable.copa, icon(tabs, 2));
		assertEquals(R.drawable.camara, icon(tabs, 3));
		main.getTabHost().setCurrentTab(3);
		assertEquals(SendActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
		for (int i = 0; i < 4; i++) {
			// The selected tab 3 takes the red colour, and every other tab keeps the second
			// colour.
			assertEquals(i == 3 ? Color.rgb(153, 0, 47) : Color.rgb(93, 112, 116), background(tabs, i));
		}
	}

	@Test
	public void aClosedMainNoLongerWatchesForALogin() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.destroy();
		Screens.store("user", "ana");
		// Three seconds give a watcher still running after destroy time to react, and no relaunch
		// may be recorded.
		Thread.sleep(3000);
		assertNull(shadowOf((Activity) main.get()).getNextStartedActivity());
	}
}
