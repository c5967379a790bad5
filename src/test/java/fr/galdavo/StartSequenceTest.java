/*
 * Checks what each successive launch of the main activity shows, relaunching in one test so a
 * later launch sees what earlier ones left behind. relaunch destroys the previous activity and
 * waits for the forecast layout to fill; confirm taps the dialog's positive button and returns the
 * activity it started. The first test walks no dialog, share, rating, banner, then nothing; the
 * second covers sharing without the package and GetJeu on resume.
 */
package fr.galdavo;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import stubserver.StubServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartSequenceTest extends AppTestBase {

	/**
	 * The previous activity is fully destroyed before the new launch, and the wait for
	 * previsionsLayout children means start-up dialogs are already in place.
	 */
	private void relaunch() {
		if (controller != null)
			controller.pause().stop().destroy();
		launch(() -> ((ViewGroup) activity.findViewById(R.id.previsionsLayout)).getChildCount() > 0);
	}

	private Intent confirm() {
		// The wait only peeks; getNextStartedActivity then consumes the intent so a later confirm
		// sees only its own.
		tap(dialog().getButton(BUTTON_POSITIVE), () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	// Guards the launch sequence: nothing, Facebook share reported to the server, rating opening the store, banner, then nothing.
	@Test
	public void launchesStepThroughFacebookShareRatingAndBanner() {
		// Installed only before the second launch, so the first launch runs with the package
		// absent and shows no dialog.
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		preferences().saveVariable("select_ville", "2");

		relaunch();
		assertNull(dialog());

		shadowOf(activity.getPackageManager()).installPackage(facebook);
		relaunch();
		assertEquals(activity.getString(R.string.text_share), shadowOf(dialog()).getMessage().toString());
		int shares = StubServer.shares();
		Intent share = confirm();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.facebook.katana", share.getPackage());
		// The share report reaches the stub server asynchronously, so the count is polled instead
		// of read once.
		runUntil(() -> StubServer.shares() == shares + 1);

		relaunch();
		assertEquals(activity.getString(R.string.text_rating), shadowOf(dialog()).getMessage().toString());
		Intent store = confirm();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("details?id=" + activity.getPackageName()));

		// Later launches must not open a new dialog, so dialog() is compared with this instance.
		Dialog rating = dialog();
		relaunch();
		View banner = activity.findViewById(R.id.facebookLayout);
		assertSame(rating, dialog());
		// Tapping the banner hides it, and the next launch keeps it GONE.
		tap(banner, () -> banner.getVisibility() == View.GONE);

		relaunch();
		assertSame(rating, dialog());
		assertEquals(View.GONE, activity.findViewById(R.id.facebookLayout).getVisibility());
	}

	// Guards the share path without Facebook (chooser, no report) and GetJeu refetched on each resume.
	@Test
	public void shareWithoutFacebookOpensChooserWithoutReportAndJeuFollowsEachResume() {
		preferences().saveVariable("select_ville", "2");
		// With share_content set, the first launch already shows a dialog whose confirmation opens
		// a share chooser.
		preferences().saveVariable("share_content", "1");
		// The stub server answers GetJeu from this system property, and activity.jeu follows its
		// answer.
		System.setProperty("stubserver.jeu", "1");
		relaunch();
		runUntil(() -> activity.jeu == 1);
		int shares = StubServer.shares();
		Intent chooser = confirm();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://meteo-app.example/download.html"));
		// One second gives any share report time to arrive before the count is checked unchanged.
		run(1000);
		assertEquals(shares, StubServer.shares());

		System.setProperty("stubserver.jeu", "0");
		// A pause and resume alone, without relaunching, must fetch GetJeu again.
		controller.pause().resume();
		runUntil(() -> activity.jeu == 0);
	}
}
