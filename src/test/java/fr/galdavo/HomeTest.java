package fr.galdavo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMVigilanceFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

	private static final SimpleDateFormat STAMP = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ViewGroup cards() {
		return activity.findViewById(R.id.previsionsLayout);
	}

	private void chooseTown(int item, String title) {
		ListView towns = dialog().getListView();
		assertEquals(3, towns.getCount());
		shadowOf(towns).performItemClick(item);
		runUntil(() -> title.equals(text(R.id.titreTextView)) && cards().getChildCount() > 0);
	}

	// Guards the first-start town choice, the filled home (ephemeris, ten cards, alert, photos, article) and the town change.
	@Test
	public void firstStartAsksTownThenFillsHomeAndLocationChangesTown() {
		preferences().saveVariable("share_content", "4");
		launch(() -> dialog() != null);
		chooseTown(1, activity.getString(R.string.LAVAL));
		assertEquals("2", preferences().getVariable("select_ville"));
		assertEquals(19, cards().getChildCount());
		View today = cards().getChildAt(0);
		assertEquals("8°", text(today, R.id.tminTextView));
		assertEquals("16°", text(today, R.id.tmaxTextView));
		assertTrue(text(today, R.id.sunriseTextView).matches("\\d\\d:\\d\\d"));
		String lastDay = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 9 * 86400000L));
		assertEquals(lastDay, text(cards().getChildAt(18), R.id.dateJourTextView));
		assertEquals("Vigilance jaune vent violent", text(R.id.vigilanceTextView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vigilanceLayout).getVisibility());
		assertEquals(2 * Math.min(10, StubServer.photos().size()), ((ViewGroup) activity.findViewById(R.id.photosContentLayout)).getChildCount());
		assertEquals("Retour des averses ce week-end", text(R.id.actuTitreTextView));

		tap(activity.findViewById(R.id.locationImageView), () -> dialog().isShowing());
		chooseTown(2, activity.getString(R.string.MAYENNE));
		assertEquals("3", preferences().getVariable("select_ville"));
		assertEquals("7°", text(cards().getChildAt(0), R.id.tminTextView));
	}

	// Guards the connection alert when ephemeris and forecast are missing.
	@Test
	public void townWithoutForecastShowsConnectionAlert() {
		preferences().saveVariable("select_ville", "4");
		preferences().saveVariable("share_content", "4");
		launch(() -> dialog() != null);
		assertEquals(activity.getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_consulter_les_previsions),
				shadowOf(dialog()).getMessage().toString());
		assertEquals(0, cards().getChildCount());
	}

	// Guards the 240 s reload rule on resume and the interstitial counter cycle.
	@Test
	public void resumeReloadsAfter240sAndInterstitialCounterCycles() throws Exception {
		start();
		assertEquals("1", preferences().getVariable("cpt_inter_accueil"));
		preferences().saveVariable("select_ville", "3");
		String recent = STAMP.format(new Date(System.currentTimeMillis() - 200000));
		preferences().saveVariable("update_accueil", recent);
		controller.pause().resume();
		run(3000);
		assertEquals(activity.getString(R.string.LAVAL), text(R.id.titreTextView));
		assertEquals(recent, preferences().getVariable("update_accueil"));

		preferences().saveVariable("update_accueil", STAMP.format(new Date(System.currentTimeMillis() - 260000)));
		controller.pause().resume();
		runUntil(() -> activity.getString(R.string.MAYENNE).equals(text(R.id.titreTextView)));
		long age = System.currentTimeMillis() - STAMP.parse(preferences().getVariable("update_accueil")).getTime();
		assertTrue(age < 60000);

		View home = activity.findViewById(R.id.accueilMenuLayout);
		tap(home, () -> current().isResumed() && cards().getChildCount() > 0);
		assertEquals("2", preferences().getVariable("cpt_inter_accueil"));
		preferences().saveVariable("cpt_inter_accueil", "4");
		tap(home, () -> current().isResumed() && cards().getChildCount() > 0);
		assertEquals("1", preferences().getVariable("cpt_inter_accueil"));
	}

	// Guards the alert detail opened from the home banner, and its back button.
	@Test
	public void alertBannerOpensAlertDetail() {
		start();
		tap(activity.findViewById(R.id.vigilanceLayout), () -> current() instanceof MMVigilanceFragment && current().isResumed());
		View detail = current().getView();
		assertEquals("Vigilance jaune vent violent", text(detail, R.id.vigilanceTextView));
		assertTrue(text(detail, R.id.descVigiTextView).startsWith("Des rafales de 70 à 80 km/h"));
		assertEquals(Color.rgb(254, 252, 57), ((ColorDrawable) detail.findViewById(R.id.vigilanceLayout).getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) detail.findViewById(R.id.vigilanceTextView)).getCurrentTextColor());
		tap(detail.findViewById(R.id.backImageView), () -> current() instanceof MMAccueilFragment);
	}
}
