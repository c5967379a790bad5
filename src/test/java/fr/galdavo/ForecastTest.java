/*
 * Robolectric tests of the forecast detail screen (MMDetailPrevFragment), opened by tapping a day
 * card on the home with Laval chosen. They check the morning, afternoon and evening columns filled
 * from the StubServer's answers, the umbrella contest that takes one valid e-mail, and that a day
 * without data or a detail left before its requests end gives empty fields and no crash. Each step
 * waits on the screen's state through runUntil rather than on a fixed time.
 */
package fr.galdavo;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMDetailPrevFragment;
import fr.galdavo.utils.MMUtils;
import fr.galdavo.webservices.MMWebServices;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ForecastTest extends AppTestBase {

	private String text(int id) {
		return ((TextView) current().getView().findViewById(id)).getText().toString();
	}

	private View openDay(int day) {
		// Cards sit at even indexes of previsionsLayout with one other child between each pair, so
		// day 1 is child 2.
		View card = ((ViewGroup) activity.findViewById(R.id.previsionsLayout)).getChildAt(2 * day);
		// The evening wind text and the hidden loading layer show the period requests have
		// answered.
		tap(card, () -> current() instanceof MMDetailPrevFragment && current().isResumed() && !text(R.id.soirWindTextView).isEmpty()
				&& activity.mainLoadingLayout.getVisibility() == View.GONE);
		return current().getView().findViewById(R.id.umbrellaImageView);
	}

	private void back() {
		tap(current().getView().findViewById(R.id.backImageView), () -> current() instanceof MMAccueilFragment);
	}

	private String enterEmail(View umbrella, String email) {
		// The umbrella opens a dialog whose view is an EditText for the e-mail.
		tap(umbrella, () -> dialog() != null && shadowOf(dialog()).getView() instanceof EditText);
		((EditText) shadowOf(dialog()).getView()).setText(email);
		AlertDialog entry = dialog();
		// A new dialog replaces the entry one; its message is the answer shown to the user.
		tap(entry.getButton(BUTTON_POSITIVE), () -> dialog() != entry);
		return shadowOf(dialog()).getMessage().toString();
	}

	// Guards the forecast detail: the three period requests fill the morning, afternoon and evening columns.
	@Test
	public void dayCardOpensMorningAfternoonEvening() {
		start();
		View umbrella = openDay(1);
		assertEquals(activity.getString(R.string.LAVAL), text(R.id.titreTextView));
		// Day 1 is tomorrow: now plus 86 400 000 ms, one day.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L)), text(R.id.dateJourTextView));
		assertEquals(MMUtils.getTempsString(11), text(R.id.matinTempsTextView));
		assertEquals("10°", text(R.id.matinTemperatureTextView));
		assertEquals("16 km/h", text(R.id.matinWindTextView));
		assertEquals(MMUtils.getTempsString(10), text(R.id.apresMidiTempsTextView));
		assertEquals("14°", text(R.id.apresMidiTemperatureTextView));
		assertEquals(MMUtils.getTempsString(3), text(R.id.soirTempsTextView));
		assertEquals("12°", text(R.id.soirTemperatureTextView));
		assertEquals("Pluie : 5%", text(R.id.soirPluie2TextView));
		assertEquals(View.GONE, umbrella.getVisibility());
	}

	// Guards the contest: umbrella on day 1 only, bad e-mail refused, good one sent once and not asked again.
	@Test
	public void contestUmbrellaOnDayOneTakesOneValidEmail() {
		// Sets stubserver.jeu to 1, which the test then waits to see as activity.jeu; device()
		// clears the property before each test.
		System.setProperty("stubserver.jeu", "1");
		start();
		runUntil(() -> activity.jeu == 1);
		assertEquals(View.GONE, openDay(2).getVisibility());
		back();
		View umbrella = openDay(1);
		int before = StubServer.emails().size();
		// A malformed address is refused before any send: the server's e-mail count stays the
		// same.
		assertEquals("Votre email est invalide", enterEmail(umbrella, "pas-un-email"));
		assertEquals(before, StubServer.emails().size());

		String host = MMWebServices.kFluxHost;
		MMWebServices.kFluxHost = "https://127.0.0.1:1/adminmeteo/";
		try {
			// A failed send shows the error message, saves nothing under "jeu" and leaves the
			// umbrella, so the user can try again.
			assertEquals(activity.getString(R.string.error_message), enterEmail(umbrella, "perdu@example.org"));
		} finally {
			MMWebServices.kFluxHost = host;
		}
		assertNull(preferences().getVariable("jeu"));
		assertEquals(View.VISIBLE, umbrella.getVisibility());

		// nanoTime makes the address unique, so the last e-mail the server received is this one.
		String email = "t1-" + System.nanoTime() + "@example.org";
		assertEquals("Merci pour votre participation !", enterEmail(umbrella, email));
		assertEquals(email, StubServer.emails().get(StubServer.emails().size() - 1));
		// Closing the thanks returns to the home; reopened, day 1 no longer shows the umbrella.
		tap(dialog().getButton(BUTTON_POSITIVE), () -> current() instanceof MMAccueilFragment);
		assertEquals(View.GONE, openDay(1).getVisibility());
	}

	// Guards a day with no forecast blocks, and leaving the detail while its requests run.
	@Test
	public void detailWithoutDataOrLeftEarlyDoesNotCrash() {
		start();
		MMDetailPrevFragment missing = new MMDetailPrevFragment();
		// Day 99 has no forecast blocks: the columns stay empty.
		missing.day = 99;
		activity.pushFragment(missing, false);
		runUntil(() -> missing.isResumed() && activity.mainLoadingLayout.getVisibility() == View.GONE);
		assertEquals("", text(R.id.matinTemperatureTextView));
		assertEquals("", text(R.id.soirWindTextView));
		activity.back(false);

		MMDetailPrevFragment left = new MMDetailPrevFragment();
		left.day = 1;
		activity.pushFragment(left, false);
		// idleMainLooper lets the detail start its requests, then it is popped at once, so they
		// answer after it has lost its view.
		ShadowLooper.idleMainLooper();
		activity.back(false);
		runUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
		// A null view shows the late answers did not bring the detail back.
		assertNull(left.getView());
	}
}
