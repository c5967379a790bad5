package fr.galdavo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: creates the real MMMainActivity on Robolectric, with the stand-in server running,
 * lets its loading end, writes the window to target/screen.png and prints the fragment shown.
 * Run by `mvn test-compile exec:exec` (its name keeps it out of `mvn test`); with -Dville=1, 2 or 3
 * it picks that town in the first start's town dialog, as a user would, and lets the home load.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	public static void main(String[] args) {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		System.exit(junit.run(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void startTheApp() throws Exception {
		launch(() -> dialog() != null && dialog().isShowing());
		int ville = Integer.getInteger("ville", 0);
		if (ville > 0) {
			shadowOf(dialog().getListView()).performItemClick(ville - 1);
			runUntil(() -> ((ViewGroup) activity.findViewById(R.id.previsionsLayout)).getChildCount() > 0);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Shown: " + current().getClass().getSimpleName() + ", screen: " + file.getAbsolutePath());
	}
}
