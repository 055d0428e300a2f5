package alnera.es.tickay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** With no answer from the server (no certificate is trusted), the offers tab says so. */
@RunWith(RobolectricTestRunner.class)
public class NoAnswerTest {

	@Test
	public void theOffersTabTellsThereIsNoConnection() throws Exception {
		SSLContext trustsNothing = SSLContext.getInstance("TLS");
		trustsNothing.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity offers = main.getLocalActivityManager().getCurrentActivity();
		Screens.loaded(offers);
		assertEquals(0, ((ListView) offers.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals("Parece que no dispone de conexión a internet, por favor vuelva a intentarlo más tarde...",
				ShadowToast.getTextOfLatestToast());
	}
}
