/*
 * Not a check: starts MainActivity, waits for its first tab to load, and prints that tab's class
 * name and visible text for a person to read.
 */
package alnera.es.tickay;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher icon would and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		Screens.loaded(tab);
		System.out.println("\n" + tab.getClass().getSimpleName() + ":\n" + Screens.text(tab));
	}
}
