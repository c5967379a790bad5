/*
 * Robolectric tests of the home screen (MMAccueilFragment): the town dialog at first start and
 * from the location icon, and the ten forecast cards, alert banner, photos and article filled from
 * the StubServer. Others cover the reload on resume once the saved stamp is over 240 s old, and
 * the interstitial counter. Preferences such as select_ville and share_content are written before
 * launch to choose the starting state. One test builds a GetAccueil task by hand and calls its
 * onPostExecute by reflection to feed the home answers the server does not give.
 */
package fr.galdavo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMVigilanceFragment;
import fr.galdavo.models.MMResultFlux;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

	/**
	 * The pattern of the update_accueil stamp, which the tests parse and write to age it.
	 */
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

	/**
	 * The dialog lists three towns; the index is zero-based, so item 1 is the second town, saved
	 * as select_ville "2".
	 */
	private void chooseTown(int item, String title) {
		ListView towns = dialog().getListView();
		assertEquals(3, towns.getCount());
		shadowOf(towns).performItemClick(item);
		runUntil(() -> title.equals(text(R.id.titreTextView)) && cards().getChildCount() > 0);
	}

	// Guards the first-start town choice, the filled home (ephemeris, ten cards, alert, photos, article) and the town change.
	@Test
	public void firstStartAsksTownThenFillsHomeAndLocationChangesTown() {
		// Set so that only the town dialog shows at launch.
		preferences().saveVariable("share_content", "4");
		launch(() -> dialog() != null);
		chooseTown(1, activity.getString(R.string.LAVAL));
		assertEquals("2", preferences().getVariable("select_ville"));
		// Ten day cards with one child between each pair: 10 + 9 = 19.
		assertEquals(19, cards().getChildCount());
		View today = cards().getChildAt(0);
		assertEquals("8°", text(today, R.id.tminTextView));
		assertEquals("16°", text(today, R.id.tmaxTextView));
		assertTrue(text(today, R.id.sunriseTextView).matches("\\d\\d:\\d\\d"));
		// The last card, child 18, is today plus nine days.
		String lastDay = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 9 * 86400000L));
		assertEquals(lastDay, text(cards().getChildAt(18), R.id.dateJourTextView));
		assertEquals("Vigilance jaune vent violent", text(R.id.vigilanceTextView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vigilanceLayout).getVisibility());
		// Two children per photo, for at most ten photos.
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
		// Town "4" gets neither ephemeris nor forecast, so the home shows the connection alert and
		// no card.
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
		// 200 s old, under 240 s: resume must not reload, so the title stays Laval although
		// select_ville now says 3, and the stamp is unchanged.
		String recent = STAMP.format(new Date(System.currentTimeMillis() - 200000));
		preferences().saveVariable("update_accueil", recent);
		controller.pause().resume();
		run(3000);
		assertEquals(activity.getString(R.string.LAVAL), text(R.id.titreTextView));
		assertEquals(recent, preferences().getVariable("update_accueil"));

		// 260 s old, over 240 s: resume reloads with town 3, Mayenne, and writes a fresh stamp,
		// under a minute old.
		preferences().saveVariable("update_accueil", STAMP.format(new Date(System.currentTimeMillis() - 260000)));
		controller.pause().resume();
		runUntil(() -> activity.getString(R.string.MAYENNE).equals(text(R.id.titreTextView)));
		long age = System.currentTimeMillis() - STAMP.parse(preferences().getVariable("update_accueil")).getTime();
		assertTrue(age < 60000);

		// Each tap on the home menu adds one: 1 becomes 2; saved as 4, the next tap wraps it to 1.
		View home = activity.findViewById(R.id.accueilMenuLayout);
		tap(home, () -> current().isResumed() && cards().getChildCount() > 0);
		assertEquals("2", preferences().getVariable("cpt_inter_accueil"));
		preferences().saveVariable("cpt_inter_accueil", "4");
		tap(home, () -> current().isResumed() && cards().getChildCount() > 0);
		assertEquals("1", preferences().getVariable("cpt_inter_accueil"));
	}

	private void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	// Guards the home with a day lacking its datetime, no article, an answer without photos, an empty forecast, and an unreadable stamp.
	@Test
	public void homeShowsWhatItHasAndAlertsOnEmptyForecast() throws Exception {
		start();
		MMAccueilFragment home = (MMAccueilFragment) current();
		set(home, "arrayOfPrevisions", new JSONArray("[{\"tmin\":3,\"tmax\":9},{\"tmin\":4,\"tmax\":11}]"));
		// GetAccueil is an inner class, so it is made through home; its resultFlux is a successful
		// answer with an empty articles list and no photos, and its non-public onPostExecute is
		// called by reflection on the main thread.
		MMAccueilFragment.GetAccueil noPhotos = home.new GetAccueil();
		noPhotos.resultFlux = new MMResultFlux();
		noPhotos.resultFlux.setSuccess(true);
		noPhotos.resultFlux.setResultDict(new JSONObject("{\"articles\":[]}"));
		Method done = MMAccueilFragment.GetAccueil.class.getDeclaredMethod("onPostExecute", Void.class);
		done.setAccessible(true);
		done.invoke(noPhotos, (Object) null);
		// Two days give 3 children, two cards and one between; the second card shows tmax 11.
		assertEquals(3, cards().getChildCount());
		assertEquals("11°", text(cards().getChildAt(2), R.id.tmaxTextView));
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.photosContentLayout)).getChildCount());

		set(home, "arrayOfPrevisions", new JSONArray());
		home.loadUIAfterGetDatas();
		assertEquals(activity.getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_consulter_les_previsions),
				shadowOf(dialog()).getMessage().toString());

		// An unreadable stamp counts as old: resume reloads, writes a readable stamp and refills
		// the 19 children.
		preferences().saveVariable("update_accueil", "17 décembre");
		controller.pause().resume();
		runUntil(() -> !"17 décembre".equals(preferences().getVariable("update_accueil")) && cards().getChildCount() == 19);
	}

	// Guards the alert detail opened from the home banner, and its back button.
	@Test
	public void alertBannerOpensAlertDetail() {
		start();
		tap(activity.findViewById(R.id.vigilanceLayout), () -> current() instanceof MMVigilanceFragment && current().isResumed());
		View detail = current().getView();
		assertEquals("Vigilance jaune vent violent", text(detail, R.id.vigilanceTextView));
		assertTrue(text(detail, R.id.descVigiTextView).startsWith("Des rafales de 70 à 80 km/h"));
		// The yellow alert is drawn as this yellow background with black text.
		assertEquals(Color.rgb(254, 252, 57), ((ColorDrawable) detail.findViewById(R.id.vigilanceLayout).getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) detail.findViewById(R.id.vigilanceTextView)).getCurrentTextColor());
		tap(detail.findViewById(R.id.backImageView), () -> current() instanceof MMAccueilFragment);

		tap(activity.findViewById(R.id.vigilanceLayout), () -> current() instanceof MMVigilanceFragment && current().isResumed());
		// recreate builds a new activity, so the field is read again from the controller; the app
		// then comes back on the home, not on the alert detail.
		controller.recreate();
		activity = controller.get();
		runUntil(() -> current() instanceof MMAccueilFragment && current().isResumed());
	}
}
