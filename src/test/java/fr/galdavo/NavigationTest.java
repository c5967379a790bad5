/*
 * Exercises the activity's fragment history: push and back, modal push, replace,
 * push-and-remove-others, setFragment and backToFirst. assertHistory compares the history list
 * with the expected fragments and checks that the last one is added and not hidden. Replace keeps
 * the old fragment on screen for a time before removing it, so the tests wait fixed times after
 * each call.
 */
package fr.galdavo;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMDetailPrevFragment;
import fr.galdavo.fragments.MMInfosFragment;
import fr.galdavo.fragments.MMVigilanceFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTestBase {

	/**
	 * Counts onResume calls after the parent's, so a test can reset the count and see how many
	 * resumes one action causes.
	 */
	public static class CountingFragment extends MMInfosFragment {
		int resumes;

		@Override
		public void onResume() {
			super.onResume();
			resumes++;
		}
	}

	private void assertHistory(Fragment... fragments) {
		assertEquals(Arrays.asList(fragments), activity.getHistoryFragments());
		Fragment top = fragments[fragments.length - 1];
		assertTrue(top.isAdded() && !top.isHidden());
	}

	// Guards push, back button, device back and finishing on the last fragment.
	@Test
	public void pushThenBackButtonAndDeviceBackThenFinish() {
		start();
		Fragment home = current();
		// Also waits for the loading overlay to be gone before the history is read.
		tap(((ViewGroup) activity.findViewById(R.id.previsionsLayout)).getChildAt(0),
				() -> current() instanceof MMDetailPrevFragment && current().isResumed() && activity.mainLoadingLayout.getVisibility() == ViewGroup.GONE);
		Fragment detail = current();
		assertHistory(home, detail);
		assertTrue(home.isHidden());
		tap(detail.getView().findViewById(R.id.backImageView), () -> !detail.isAdded());
		assertHistory(home);

		tap(activity.findViewById(R.id.vigilanceLayout), () -> current() instanceof MMVigilanceFragment && current().isResumed());
		Fragment alert = current();
		activity.onBackPressed();
		run(500);
		assertFalse(alert.isAdded());
		assertHistory(home);
		assertFalse(activity.isFinishing());
		// With only home left, the second back finishes the activity instead of popping.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// Guards modal push, replace, push-and-remove-others and back to first on the history and the shown fragment.
	@Test
	public void modalReplaceRemoveOthersAndBackToFirst() {
		start();
		Fragment home = current();
		Fragment modal = new MMInfosFragment(), replacing = new MMInfosFragment(), last = new MMInfosFragment(), top = new MMInfosFragment();
		activity.pushModalFragment(modal, true);
		run(100);
		assertHistory(home, modal);
		assertTrue(home.isHidden());

		activity.replaceFragment(replacing, true);
		run(100);
		// Just after replace, the modal still shows; it is removed only after the longer wait
		// below, leaving the replacement in its place.
		assertTrue(modal.isAdded() && !modal.isHidden());
		run(700);
		assertFalse(modal.isAdded());
		assertHistory(home, replacing);

		activity.pushFragment(last, false);
		// Both calls run before any wait, so removing the others must also drop the fragment
		// pushed just before.
		activity.pushFragmentAndRemoveOther(top, false);
		run(800);
		assertFalse(replacing.isAdded() || last.isAdded());
		assertHistory(home, top);

		activity.backToFirst(true);
		run(100);
		assertFalse(top.isAdded());
		assertHistory(home);
	}

	// Guards replace against a push or a back within its 700 ms, a removal after the state is saved, and one resume on back to first.
	@Test
	public void replaceKeepsTheRightFragmentsAndBackToFirstResumesRootOnce() {
		start();
		Fragment home = current();
		Fragment modal = new MMInfosFragment(), replacing = new MMInfosFragment(), pushed = new MMInfosFragment();
		activity.pushModalFragment(modal, false);
		run(100);
		activity.replaceFragment(replacing, false);
		// A push right after replace must neither stop the modal's removal nor drop the
		// replacement from the history.
		activity.pushFragment(pushed, false);
		run(800);
		assertFalse(modal.isAdded());
		assertTrue(replacing.isAdded());
		assertHistory(home, replacing, pushed);

		Fragment root = new MMInfosFragment();
		activity.setFragment(root, false);
		run(100);
		activity.replaceFragment(new MMInfosFragment(), false);
		// Runs queued main-thread tasks, so back is pressed while the replace is still pending.
		ShadowLooper.idleMainLooper();
		activity.onBackPressed();
		run(800);
		assertHistory(root);

		Fragment replacingRoot = new MMInfosFragment();
		activity.replaceFragment(replacingRoot, false);
		ShadowLooper.idleMainLooper();
		// Stopping the activity saves its state, and the delayed removal then runs after that; the
		// history must still reduce to the replacement.
		controller.pause().stop();
		run(800);
		controller.start().resume();
		run(100);
		assertHistory(replacingRoot);

		CountingFragment counted = new CountingFragment();
		activity.setFragment(counted, false);
		run(100);
		activity.pushFragment(new MMInfosFragment(), false);
		run(100);
		// Reset after the push, so only resumes caused by backToFirst are counted.
		counted.resumes = 0;
		activity.backToFirst(false);
		run(100);
		assertEquals(1, counted.resumes);
	}
}
