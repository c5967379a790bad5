package fr.galdavo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import fr.galdavo.activities.MMMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: creates the real MMMainActivity on Robolectric, with the stand-in server running,
 * lets its loading end, writes the window to target/screen.png and prints the fragment shown.
 * Run by `mvn test-compile exec:exec` (its name keeps it out of `mvn test`); with -Dville=1, 2 or 3
 * it picks that town in the first start's town dialog, as a user would, and lets the home load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		System.exit(junit.run(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		StubServer.ensureRunning();
		// The device's id, which a real device always has
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "appstart");
		MMMainActivity activity = Robolectric.buildActivity(MMMainActivity.class).setup().get();
		idle();
		int ville = Integer.getInteger("ville", 0);
		if (ville > 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(ville - 1);
			idle();
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Shown: " + activity.getCurrentFragment().getClass().getSimpleName() + ", screen: " + file.getAbsolutePath());
	}

	/** Five seconds of the app's clock, with time for the network. */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
