package fr.galdavo;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.utils.MMAppPreferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, against the stand-in server, and drives it as a user
 * would. The main looper is paused: {@link #run} lets posted work, delayed posts and the
 * background tasks' results through.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<MMMainActivity> controller;
	protected MMMainActivity activity;

	@Before
	public void device() {
		StubServer.ensureRunning();
		System.clearProperty("stubserver.jeu");
		// The device's id, which a real device always has
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
	}

	protected static MMAppPreferences preferences() {
		return new MMAppPreferences(RuntimeEnvironment.getApplication());
	}

	/** Launches MMMainActivity with Laval chosen and the launch prompts behind, and lets the home load. */
	protected MMMainActivity start() {
		preferences().saveVariable("select_ville", "2");
		preferences().saveVariable("share_content", "4");
		return launch(() -> ((ViewGroup) activity.findViewById(R.id.previsionsLayout)).getChildCount() > 0);
	}

	/** Launches MMMainActivity with the preferences as they are, and runs until done holds. */
	protected MMMainActivity launch(BooleanSupplier done) {
		controller = Robolectric.buildActivity(MMMainActivity.class).setup();
		activity = controller.get();
		runUntil(done);
		return activity;
	}

	/** Lets the app run for the given time of its clock (each step also gives the network a moment). */
	protected void run(long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run until done holds; fails after 20 s. */
	protected void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			run(100);
			if (done.getAsBoolean())
				break;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		run(200);
	}

	/** Taps a view, then lets the app run until done holds. */
	protected void tap(View view, BooleanSupplier done) {
		assertTrue("tap on a view that is not shown", view.isShown());
		view.performClick();
		runUntil(done);
	}

	protected Fragment current() {
		return activity.getCurrentFragment();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
