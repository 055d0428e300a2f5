package alnera.es.tickay;

import static alnera.es.tickay.Screens.click;
import static alnera.es.tickay.Screens.shown;
import static alnera.es.tickay.Screens.tap;
import static alnera.es.tickay.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The photo tab. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	private static SendActivity photoTab() {
		Screens.store("user", "ana");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(3);
		return (SendActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static int image(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void comingSoonIsInTheLocalesLanguage() {
		assertEquals(R.drawable.soonen, image(photoTab()));
		RuntimeEnvironment.setQualifiers("es");
		assertEquals(R.drawable.soones, image(photoTab()));
	}

	@Test
	public void aPhotoFromTheCameraCanBeUploaded() throws Exception {
		SendActivity send = photoTab();
		send.ciudades();
		assertTrue(text(send).contains("- -  Alicante\n- -  Barcelona\n"));
		tap(send, R.id.listView1, 4);
		assertEquals("Madrid", shown(send, R.id.textView2));
		assertTrue(text(send).contains("- SALA UNO\n") && text(send).contains("- SALA DOS\n"));
		tap(send, android.R.id.list, 0);
		assertEquals("SALA UNO", shown(send, R.id.textView2));

		click(send, R.id.button2);
		ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK + " 2", pick.intent.getAction() + " " + pick.requestCode);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		click(send, R.id.button5);
		ShadowActivity.IntentForResult camera = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 1", camera.intent.getAction() + " " + camera.requestCode);
		assertEquals(View.GONE, send.findViewById(R.id.button4).getVisibility());

		File saved = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		saved.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB), "png", saved);
		shadowOf(send).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Bitmap fromFile = ((BitmapDrawable) ((ImageView) send.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		assertEquals("5x2", fromFile.getWidth() + "x" + fromFile.getHeight());
		assertEquals(View.VISIBLE, send.findViewById(R.id.button4).getVisibility());

		Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		shadowOf(send).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) ((ImageView) send.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		click(send, R.id.button4);
		assertEquals("Subiendo", ShadowToast.getTextOfLatestToast());

		click(send, R.id.button1);
		assertEquals("Madrid", shown(send, R.id.textView2));
		click(send, R.id.button1);
		assertTrue(text(send).contains("- -  Madrid\n"));
	}
}
