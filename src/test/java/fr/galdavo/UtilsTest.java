/*
 * Table-driven checks of MMUtils' helpers: weather code to icon and label, temperature to
 * background and text colours, accent folding and post-body encoding, EXIF rotation, and same-day
 * comparison. Each table row holds the input followed by the expected outputs, and the input goes
 * into the assertion message so a failing row names itself. The tests need no activity, only the
 * app resources for drawable ids.
 */
package fr.galdavo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import fr.galdavo.utils.MMUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {

	// Weather code ranges and their edges pick the right icon and label, unknown codes the fallback.
	@Test
	public void weatherCodeGivesImageAndLabel() {
		// Rows are {code, drawable} and sit on both sides of range edges, such as 7 and 8 or 108
		// and 109; 500 falls outside every range and gets the fallback temps4.
		int[][] images = {{0, R.drawable.temps4}, {7, R.drawable.temps25}, {8, R.drawable.temps4}, {39, R.drawable.temps4},
				{40, R.drawable.temps20}, {49, R.drawable.temps20}, {63, R.drawable.temps10}, {64, R.drawable.temps9},
				{78, R.drawable.temps8}, {108, R.drawable.temps2}, {109, R.drawable.temps4}, {138, R.drawable.temps27},
				{142, R.drawable.temps3}, {232, R.drawable.temps21}, {235, R.drawable.temps11}, {500, R.drawable.temps4}};
		for (int[] c : images)
			assertEquals("code " + c[0], c[1], MMUtils.getTempsImage(c[0]));
		assertEquals("Soleil", MMUtils.getTempsString(0));
		assertEquals("Averses de pluie", MMUtils.getTempsString(44));
		assertEquals("Averses de grêle", MMUtils.getTempsString(235));
		// Code 8 has an icon but no label, so it gives an empty string.
		assertEquals("", MMUtils.getTempsString(8));
	}

	// Temperature background and text colours switch at their boundary values.
	@Test
	public void temperatureColoursChangeAtTheirBoundaries() {
		// Rows are {temperature, red, green, blue}; neighbours such as -6 and -5, 8 and 9, or 40
		// and 41 fall on either side of a band edge and differ.
		int[][] colours = {{-11, 5, 0, 255}, {-10, 5, 0, 255}, {-9, 0, 84, 255}, {-6, 0, 84, 255}, {-5, 0, 100, 255},
				{0, 0, 180, 255}, {3, 0, 196, 255}, {4, 0, 212, 255}, {8, 0, 228, 255}, {9, 0, 255, 244},
				{40, 255, 50, 0}, {41, 255, 0, 0}};
		for (int[] c : colours)
			assertEquals("temp " + c[0], Color.rgb(c[1], c[2], c[3]), MMUtils.getColorForTemp(c[0]));
		// Text turns from white to black between 0 and 1.
		assertEquals(Color.WHITE, MMUtils.getColorTextForTemp(-20));
		assertEquals(Color.WHITE, MMUtils.getColorTextForTemp(0));
		assertEquals(Color.BLACK, MMUtils.getColorTextForTemp(1));
		assertEquals(Color.BLACK, MMUtils.getColorTextForTemp(35));
	}

	// Accent folding for town search, and post-body encoding of only + and &.
	@Test
	public void textRulesForSearchAndPostBodies() {
		// Letters with accents lose them and keep their case, while the ligature œ is kept as it
		// is; null gives an empty string.
		assertEquals("Chateau-Gontier Evron CAO naive", MMUtils.removeAccents("Château-Gontier Évron ÇÃÖ naïve"));
		assertEquals("cœur", MMUtils.removeAccents("cœur"));
		assertEquals("", MMUtils.removeAccents(null));
		// Only + and & become %2B and %26; =, %, spaces and accented letters pass through
		// unchanged.
		assertEquals("a%2Bb%26c=d%e é", MMUtils.encodePostData("a+b&c=d%e é"));
	}

	// EXIF orientation: quarter turns swap width and height, normal/unknown return the input untouched.
	@Test
	public void rotateBitmapFollowsExifOrientation() {
		Bitmap normal = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		// These two orientations return the very same instance, not a copy.
		assertSame(normal, MMUtils.rotateBitmap(normal, ExifInterface.ORIENTATION_NORMAL));
		assertSame(normal, MMUtils.rotateBitmap(normal, ExifInterface.ORIENTATION_UNDEFINED));
		// Rows are {orientation, width, height} for a 4 by 2 input: quarter turns and transpose
		// swap to 2 by 4, and 180 degrees keeps 4 by 2.
		int[][] sizes = {{ExifInterface.ORIENTATION_ROTATE_90, 2, 4}, {ExifInterface.ORIENTATION_ROTATE_270, 2, 4},
				{ExifInterface.ORIENTATION_TRANSPOSE, 2, 4}, {ExifInterface.ORIENTATION_ROTATE_180, 4, 2}};
		for (int[] c : sizes) {
			Bitmap in = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
			Bitmap out = MMUtils.rotateBitmap(in, c[0]);
			assertEquals("orientation " + c[0], c[1], out.getWidth());
			assertEquals("orientation " + c[0], c[2], out.getHeight());
			// The input is recycled after rotation, so a caller must use only the returned bitmap.
			assertTrue(in.isRecycled());
		}
	}

	// isSameDay ignores the time but not day, month or year.
	@Test
	public void sameDayComparesDateNotTime() {
		Calendar cal = Calendar.getInstance();
		// cal.set leaves seconds and milliseconds at their current value, which the day comparison
		// ignores.
		cal.set(2024, Calendar.MARCH, 5, 0, 1);
		Date morning = cal.getTime();
		cal.set(2024, Calendar.MARCH, 5, 23, 59);
		assertTrue(MMUtils.isSameDay(morning, cal.getTime()));
		// Each following date changes only one of day, month or year from the first date.
		cal.set(2024, Calendar.MARCH, 6, 0, 0);
		assertFalse(MMUtils.isSameDay(morning, cal.getTime()));
		cal.set(2024, Calendar.APRIL, 5, 0, 1);
		assertFalse(MMUtils.isSameDay(morning, cal.getTime()));
		cal.set(2023, Calendar.MARCH, 5, 0, 1);
		assertFalse(MMUtils.isSameDay(morning, cal.getTime()));
	}
}
