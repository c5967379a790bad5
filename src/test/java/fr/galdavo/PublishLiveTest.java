/*
 * Tests the form that publishes a live observation: town search, weather icon, an optional camera
 * or gallery photo, the pseudo dialog and the upload, then the live tab. Each test opens the form
 * with openForm and fills it in. It then checks both the screen and the stub server's
 * observations, whose last entry is taken as the new one. finishOnLive waits for the success
 * dialog, confirms it and waits for the live list. Native graphics mode lets the JPEG files
 * written with ImageIO be decoded as real bitmaps.
 */
package fr.galdavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.galdavo.fragments.MMLiveFragment;
import fr.galdavo.fragments.MMPublierLiveFragment;
import fr.galdavo.webservices.MMWebServices;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishLiveTest extends AppTestBase {

	private <T extends View> T view(int id) {
		return current().getView().findViewById(id);
	}

	/**
	 * The tests treat the last stored observation as the one just published.
	 */
	private static Map<String, Object> last() {
		List<Map<String, Object>> obs = StubServer.observations();
		return obs.get(obs.size() - 1);
	}

	private void openForm() {
		tap(activity.findViewById(R.id.liveMenuLayout), () -> current() instanceof MMLiveFragment && current().isResumed());
		tap(view(R.id.plusObsLayout), () -> current() instanceof MMPublierLiveFragment && current().isResumed());
		run(1500);
	}

	/**
	 * Typing starts a search, and the wait ends when the close-search button shows and results are
	 * drawn. Both "evron" and "ÉVRON" must yield the single result Évron, which picking copies
	 * into the field.
	 */
	private void chooseTown(String typed) {
		EditText ville = view(R.id.villeEditText);
		ListView results = view(R.id.searchListView);
		ville.setText(typed);
		runUntil(() -> view(R.id.closeSearchImageView).isShown() && results.getChildCount() > 0);
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Évron", ((TextView) results.getChildAt(0)).getText().toString());
		results.performItemClick(results.getChildAt(0), 0, 0);
		run(200);
		assertEquals("Évron", ville.getText().toString());
	}

	/**
	 * Clicks validate and returns the dialog current after a short wait: either a check's message
	 * or the pseudo prompt.
	 */
	private AlertDialog validate() {
		view(R.id.validerTextView).performClick();
		run(200);
		return dialog();
	}

	/**
	 * count is the expected server total, such as before + 1 after one publish.
	 */
	private void finishOnLive(int count) {
		runUntil(() -> StubServer.observations().size() == count && dialog().isShowing()
				&& activity.getString(R.string.Publier_ok).equals(shadowOf(dialog()).getMessage().toString()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> current() instanceof MMLiveFragment && ((ListView) view(R.id.livesListView)).getChildCount() > 0);
	}

	// Guards job 10: town search, icon, photo, pseudo dialog, upload, then the live tab shows the new observation.
	@Test
	public void publishesObservationWithPhotoAndPseudoThenLiveShowsIt() throws Exception {
		int before = StubServer.observations().size();
		// nanoTime makes the message unique, so the new row can't be confused with an older one.
		String message = "Grêle fine " + System.nanoTime();
		start();
		openForm();
		chooseTown("evron");
		view(R.id.temps17ImageView).performClick();
		((EditText) view(R.id.descriptionPhotoEditText)).setText(message);

		// With the permission already held, the camera choice starts the capture at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		view(R.id.ajoutImageTextView).performClick();
		run(200);
		// Item 0 of the chooser is the camera, as the next check confirms.
		dialog().getListView().performItemClick(null, 0, 0);
		run(200);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real 1600×1200 JPEG at the path given in EXTRA_OUTPUT, where the capture would
		// write, before returning RESULT_OK.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		// The preview replaces the add-photo text once the image is read.
		runUntil(() -> view(R.id.photoImageView).isShown() && !view(R.id.ajoutImageTextView).isShown());

		AlertDialog pseudo = validate();
		((EditText) shadowOf(pseudo).getView()).setText("Marc");
		pseudo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishOnLive(before + 1);

		Map<String, Object> obs = last();
		assertEquals("Évron", obs.get("ville"));
		assertEquals(message, obs.get("message"));
		assertEquals("Marc", obs.get("pseudo"));
		assertEquals(17, obs.get("type"));
		// The coordinates come with the picked town and are compared within 1e-9.
		assertEquals(48.1564, (Double) obs.get("latitude"), 1e-9);
		assertEquals(-0.4053, (Double) obs.get("longitude"), 1e-9);
		assertEquals(1, obs.get("photo"));
		assertNotNull(obs.get("_image"));
		assertEquals("Marc", preferences().getVariable("pseudo_param"));
		View first = ((ListView) view(R.id.livesListView)).getChildAt(0);
		assertEquals(message, ((TextView) first.findViewById(R.id.messageTextView)).getText().toString());
		assertEquals("Évron", ((TextView) first.findViewById(R.id.villeTextView)).getText().toString());
	}

	// Guards the photo permission: once the user grants it, the chosen camera opens.
	@Test
	public void grantingStoragePermissionOpensTheChosenCamera() {
		start();
		openForm();
		view(R.id.ajoutImageTextView).performClick();
		run(200);
		dialog().getListView().performItemClick(null, 0, 0);
		run(200);
		// Without the permission, the camera choice first requests it.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Reading the next started-for-result entry consumes it, and that entry must carry the
		// permission request's code; the read after the grant then sees only what started later.
		assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The answer is delivered by hand after granting, as the user's reply would be.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		run(200);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no camera after the grant", camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
	}

	// Guards the checks: no town picked from the list, then no icon, each shows its message and sends nothing.
	@Test
	public void missingTownOrIconShowsItsMessageAndSendsNothing() {
		int before = StubServer.observations().size();
		start();
		openForm();
		String town = activity.getString(R.string.Merci_de_saisir_la_ville);
		// Validating an empty form asks for the town.
		assertEquals(town, shadowOf(validate()).getMessage().toString());
		((EditText) view(R.id.villeEditText)).setText("Laval");
		run(500);
		// Typed text that wasn't picked from the results still counts as no town.
		assertEquals(town, shadowOf(validate()).getMessage().toString());
		chooseTown("ÉVRON");
		assertEquals(activity.getString(R.string.Merci_de_selectionner_l_image_correspondant_a_votre_observation),
				shadowOf(validate()).getMessage().toString());
		view(R.id.temps2ImageView).performClick();
		((EditText) view(R.id.villeEditText)).setText("Laval");
		run(500);
		// Retyping after a pick drops the chosen town, even with an icon chosen.
		assertEquals(town, shadowOf(validate()).getMessage().toString());
		run(1000);
		// None of the failed checks sent anything.
		assertEquals(before, StubServer.observations().size());
	}

	// Guards the pseudo branches: empty pseudo sends nothing, "without pseudo" sends anonymously, a saved pseudo skips the dialog.
	@Test
	public void pseudoDialogBranchesAndSavedPseudo() {
		int before = StubServer.observations().size();
		start();
		openForm();
		chooseTown("evron");
		view(R.id.temps2ImageView).performClick();
		AlertDialog pseudo = validate();
		// Confirming an empty pseudo sends nothing, and the next validate opens the prompt again.
		pseudo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(1000);
		assertEquals(before, StubServer.observations().size());
		pseudo = validate();
		pseudo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finishOnLive(before + 1);
		assertEquals("", last().get("pseudo"));
		// With no description, the fixed text is sent as the message, and with no photo the photo
		// flag is 0.
		assertEquals("Observation non détaillée", last().get("message"));
		assertEquals(2, last().get("type"));
		assertEquals(0, last().get("photo"));
		assertNull(preferences().getVariable("pseudo_param"));

		preferences().saveVariable("pseudo_param", "Zoé");
		openForm();
		chooseTown("evron");
		view(R.id.temps29ImageView).performClick();
		// With a pseudo saved, validate sends straight away without a prompt.
		view(R.id.validerTextView).performClick();
		finishOnLive(before + 2);
		assertEquals("Zoé", last().get("pseudo"));
		assertEquals(29, last().get("type"));
	}

	/**
	 * Picks a chooser item by position (0 camera, 1 gallery, 2 cancel, as the tests use them).
	 * Returns the next activity started for a result, or null if none started.
	 */
	private ShadowActivity.IntentForResult choosePhoto(int item) {
		view(R.id.ajoutImageTextView).performClick();
		run(200);
		dialog().getListView().performItemClick(null, item, item);
		run(200);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Waits for a dialog other than old, then checks its message.
	 */
	private void runUntilMessage(AlertDialog old, int message) {
		runUntil(() -> dialog() != old && dialog().isShowing());
		assertEquals(activity.getString(message), shadowOf(dialog()).getMessage().toString());
	}

	// Annuler then a granted permission opens nothing; a camera file that is missing or no image is reported and leaves no
	// photo; a gallery photo is left as it is; a failed upload is reported and keeps the form, and sending again works.
	@Test
	public void failedPhotoOrUploadIsReportedAndFormStays() throws Exception {
		int before = StubServer.observations().size();
		// Registers PublishPhotoTest.Media under the MediaStore authority; the gallery step reads
		// the file path from its first row.
		PublishPhotoTest.Media media = Robolectric.setupContentProvider(PublishPhotoTest.Media.class, MediaStore.AUTHORITY);
		preferences().saveVariable("pseudo_param", "Zoé");
		start();
		openForm();
		choosePhoto(2);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run(200);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// From here the permission is held, so the camera choice starts without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

		// false leaves the output path unwritten, and true fills it with text bytes. Either way
		// the error shows and the add-photo text comes back.
		for (boolean written : new boolean[] {false, true}) {
			ShadowActivity.IntentForResult camera = choosePhoto(0);
			if (written)
				Files.write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "pas une image".getBytes());
			AlertDialog old = dialog();
			shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
			runUntilMessage(old, R.string.error_message);
			assertTrue(view(R.id.ajoutImageTextView).isShown());
		}

		ShadowActivity.IntentForResult pick = choosePhoto(1);
		// Creates a media entry through the form's own helper; the JPEG written to that entry's
		// file path is what the pick returns.
		Uri picked = MMPublierLiveFragment.createNewUri(activity, Bitmap.CompressFormat.JPEG);
		File original = new File(media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", original);
		// Bytes read before the pick must match those read after it, so choosing from the gallery
		// leaves the file as it was.
		byte[] originalBytes = Files.readAllBytes(original.toPath());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		runUntil(() -> view(R.id.photoImageView).isShown() && !view(R.id.ajoutImageTextView).isShown());
		assertArrayEquals("the picked photo was rewritten", originalBytes, Files.readAllBytes(original.toPath()));

		chooseTown("evron");
		view(R.id.temps4ImageView).performClick();
		String host = MMWebServices.kFluxHost;
		// The host is unreachable for the first send only and is restored in finally, so the retry
		// reaches the stub.
		MMWebServices.kFluxHost = "https://127.0.0.1:1/adminmeteo/";
		try {
			AlertDialog old = dialog();
			view(R.id.validerTextView).performClick();
			runUntilMessage(old, R.string.error_message);
		} finally {
			MMWebServices.kFluxHost = host;
		}
		assertTrue(current() instanceof MMPublierLiveFragment);
		assertEquals(before, StubServer.observations().size());
		// Sending the same form again succeeds, with the photo still attached.
		view(R.id.validerTextView).performClick();
		finishOnLive(before + 1);
		assertEquals(4, last().get("type"));
		assertEquals(1, last().get("photo"));
	}
}
