/*
 * Checks the intents started by the information screen, reached from the home menu: the contact
 * entry and two store entries. Each check reads the next intent queued on the shadow activity, so
 * intents queued earlier must be cleared first.
 */
package fr.galdavo;

import android.content.Intent;

import fr.galdavo.fragments.MMInfosFragment;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InfosTest extends AppTestBase {

	/**
	 * Taps the view under an always-true condition and returns the next queued started intent.
	 * Because the queue is cleared after reaching the screen, each call returns the intent from
	 * its own tap.
	 */
	private Intent tapAndStarted(int id) {
		tap(activity.findViewById(id), () -> true);
		return shadowOf(activity).getNextStartedActivity();
	}

	// Job 11: contact opens a send chooser to the address; each store link opens its own page.
	@Test
	public void contactOpensMailChooserAndStoreLinksOpenTheirPages() {
		start();
		tap(activity.findViewById(R.id.infosMenuLayout), () -> current() instanceof MMInfosFragment && current().isResumed());
		// Drops intents started while reaching the screen, so the first read returns the contact
		// intent.
		shadowOf(activity).clearNextStartedActivities();

		Intent chooser = tapAndStarted(R.id.contactTextView);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in its EXTRA_INTENT extra; the checks below
		// read that inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"contact@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent bonsPlans = tapAndStarted(R.id.bonsPlansLayout);
		assertEquals(Intent.ACTION_VIEW, bonsPlans.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=fr.mayenne.bonsplans&gl=FR", bonsPlans.getDataString());

		Intent photos = tapAndStarted(R.id.mayPhotosLayout);
		assertEquals(Intent.ACTION_VIEW, photos.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=fr.mayennephotos&gl=FR", photos.getDataString());
	}
}
