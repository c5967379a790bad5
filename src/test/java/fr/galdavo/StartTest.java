/*
 * Starts the app on its home screen and taps every bottom tab in turn, checking that the matching
 * fragment is resumed and that only the tapped tab wears the selected colour.
 */
package fr.galdavo;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMActuFragment;
import fr.galdavo.fragments.MMInfosFragment;
import fr.galdavo.fragments.MMLiveFragment;
import fr.galdavo.fragments.MMSuiviFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

	/**
	 * Assumes the tab background is a ColorDrawable; any other drawable throws ClassCastException.
	 */
	private int background(int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void startShowsHomeAndEachTabSetsItsScreen() {
		start();
		assertTrue(current() instanceof MMAccueilFragment);
		int selected = ContextCompat.getColor(activity, R.color.colorBleuFonce);
		// tabs and screens are parallel arrays; the order ends on the home tab, so the last tap
		// returns to the start screen.
		int[] tabs = {R.id.liveMenuLayout, R.id.rechercheMenuLayout, R.id.proposerMenuLayout, R.id.infosMenuLayout, R.id.accueilMenuLayout};
		Class<?>[] screens = {MMLiveFragment.class, MMSuiviFragment.class, MMActuFragment.class, MMInfosFragment.class, MMAccueilFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			final Class<?> screen = screens[i];
			tap(activity.findViewById(tabs[i]), () -> screen.isInstance(current()) && current().isResumed());
			// For each tab, selected colour and being the tapped tab must agree, so exactly one
			// tab is highlighted.
			for (int tab : tabs)
				assertEquals(tab == tabs[i], background(tab) == selected);
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbarLayout).getVisibility());
	}
}
