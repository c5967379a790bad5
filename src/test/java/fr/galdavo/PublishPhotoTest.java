/*
 * Drives the photo-publishing form end to end: it opens the form from the feed tab, taps through
 * its validation dialogs, delivers gallery or camera results backed by an in-memory media
 * provider, then checks what the stub server received and what the feed shows. The Media provider
 * is registered under the MediaStore authority, so the app's media inserts and queries land in its
 * row list; the test writes a real JPEG at a row's DATA path before handing the result URI to the
 * activity. The helpers share the base class's activity, current fragment and dialog, and each
 * waits with tap or runUntil, so a step has settled before the next lookup. publishAndReturnToFeed
 * ends every successful upload by deleting the photo on the stub server.
 */
package fr.galdavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import fr.galdavo.fragments.MMPublierFragment;
import fr.galdavo.fragments.MMSuiviFragment;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.webservices.MMWebServices;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishPhotoTest extends AppTestBase {

	/**
	 * Keeps rows in a list in insertion order; insert returns the URI with an id equal to the new
	 * row count, so the first insert gets id 1 for list index 0. query maps the id back to that
	 * index and answers with one row holding only the first requested column. getType always says
	 * JPEG, and delete and update change nothing.
	 */
	public static class Media extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// An id that was never handed out by insert throws IndexOutOfBoundsException here
			// instead of returning an empty cursor.
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			MatrixCursor cursor = new MatrixCursor(columns);
			// A column missing from the row, or put as null, comes back as null; the
			// unreadable-photo test uses this for its no-path case.
			cursor.addRow(new Object[] {row.get(columns[0])});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Each tap waits until the expected fragment is resumed, so the returned form already has its
	 * view and its listeners attached.
	 */
	private MMPublierFragment openForm() {
		start();
		tap(activity.findViewById(R.id.rechercheMenuLayout), () -> current() instanceof MMSuiviFragment && current().isResumed());
		tap(activity.findViewById(R.id.plusObsLayout), () -> current() instanceof MMPublierFragment && current().isResumed());
		return (MMPublierFragment) current();
	}

	/**
	 * Searches only the current fragment's view, so it must be called after that fragment's view
	 * exists.
	 */
	private View view(int id) {
		return current().getView().findViewById(id);
	}

	/**
	 * Remembers the dialog showing before the tap, so the wait ends only when a different dialog
	 * is showing; a message of 0 skips the text check, as for the image-source list.
	 */
	private AlertDialog tapForDialog(View view, int message) {
		AlertDialog old = dialog();
		tap(view, () -> dialog() != old && dialog().isShowing());
		if (message != 0)
			assertEquals(activity.getString(message), shadowOf(dialog()).getMessage().toString());
		return dialog();
	}

	/**
	 * Opens the image-source list and clicks entry item; the tests use 0, 1 and 2. run(200) lets
	 * posted work finish, and the result is null when no activity was started for a result.
	 */
	private ShadowActivity.IntentForResult choose(int item) {
		tapForDialog(view(R.id.ajoutImageTextView), 0).getListView().performItemClick(null, item, item);
		run(200);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Writes a 64 by 48 JPEG at quality 90; it must exist before the result is delivered, because
	 * the form reads the image from this path.
	 */
	private static void writeJpeg(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private void fill(String description, String place) {
		((EditText) view(R.id.descriptionPhotoEditText)).setText(description);
		((EditText) view(R.id.villeEditText)).setText(place);
	}

	/**
	 * Clicks the given pseudo-dialog button, waits for exactly one more server photo and the
	 * Publier_ok dialog, dismisses it and waits for the feed list. The photo at index before must
	 * be the first feed item by id_photo; it is then deleted on the server, while the returned map
	 * still holds what was sent.
	 */
	private Map<String, Object> publishAndReturnToFeed(AlertDialog pending, int button, int before) {
		pending.getButton(button).performClick();
		// The upload and the confirmation dialog are separate events, so the wait needs both the
		// new server photo and a new showing dialog.
		runUntil(() -> StubServer.photos().size() == before + 1 && dialog() != pending && dialog().isShowing());
		assertEquals(activity.getString(R.string.Publier_ok), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> current() instanceof MMSuiviFragment && ((ListView) view(R.id.photosListView)).getAdapter() != null);
		Map<String, Object> photo = StubServer.photos().get(before);
		assertEquals(photo.get("id_photo"), ((MMPhoto) ((ListView) view(R.id.photosListView)).getAdapter().getItem(0)).getIdPhoto());
		assertNotNull(photo.get("_image"));
		MMWebServices.supprimerPhoto(activity, (Integer) photo.get("id_photo"));
		return photo;
	}

	// Job 8: the checks, a gallery pick, the pseudo dialog, the upload, then the feed with the new photo first.
	@Test
	public void galleryPhotoIsCheckedPublishedAndShownFirst() throws Exception {
		// Registering under MediaStore.AUTHORITY sends the app's media calls to this provider for
		// the rest of the test.
		Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Granted before the form opens, so choosing the gallery starts the picker straight away
		// instead of a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MMPublierFragment form = openForm();
		View valider = view(R.id.validerTextView);
		// The checks run in order: description first, then place (empty here), then photo; each
		// message appears only once the earlier field is filled.
		tapForDialog(valider, R.string.Merci_de_saisir_une_observation);
		fill("Brouillard matinal", "");
		tapForDialog(valider, R.string.Merci_de_saisir_la_ville_ou_le_lieu_de_votre_observation);
		fill("Brouillard matinal", "Ernée");
		tapForDialog(valider, R.string.La_photo_est_obligatoire);

		ShadowActivity.IntentForResult pick = choose(1);
		assertEquals(MMPublierFragment.SELECT_FILE, pick.requestCode);
		// The test then reads DATA from row 0 of the provider and writes the JPEG there, since the
		// result carries only this URI.
		Uri picked = MMPublierFragment.createNewUri(activity, Bitmap.CompressFormat.JPEG);
		String original = media.rows.get(0).getAsString(MediaStore.Images.Media.DATA);
		writeJpeg(original);
		// Kept so the file can be compared after the pick, proving the form left the source image
		// untouched.
		byte[] originalBytes = Files.readAllBytes(Paths.get(original));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		runUntil(() -> view(R.id.photoImageView).getVisibility() == View.VISIBLE);
		assertEquals(picked, form.mImageUri);
		assertArrayEquals("the picked photo was rewritten", originalBytes, Files.readAllBytes(Paths.get(original)));

		int before = StubServer.photos().size();
		// With description, place and photo set, validation shows the pseudo dialog, whose content
		// view is the EditText filled below.
		AlertDialog pseudo = tapForDialog(valider, R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_observation);
		((EditText) shadowOf(pseudo).getView()).setText("Léa");
		Map<String, Object> photo = publishAndReturnToFeed(pseudo, AlertDialog.BUTTON_POSITIVE, before);
		byte[] image = (byte[]) photo.get("_image");
		// The written JPEG is 64 pixels wide, but the server gets one 32 pixels wide, so the image
		// is scaled down before upload.
		assertEquals(32, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		assertEquals("Brouillard matinal", photo.get("titre"));
		assertEquals("Ernée", photo.get("lieu"));
		assertEquals("Léa", photo.get("pseudo"));
		assertEquals("test-device", photo.get("deviceuid"));
		// The pseudo typed in the dialog is also saved under pseudo_param for later publications.
		assertEquals("Léa", preferences().getVariable("pseudo_param"));
	}

	// Storage permission granted at the prompt resumes the chosen gallery pick; "Publier sans pseudo" sends no pseudo and saves none.
	@Test
	public void pickAfterPermissionPromptPublishedWithoutPseudo() throws Exception {
		Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		openForm();
		// Without the storage permission, choosing the gallery starts the system permission
		// request instead of the picker.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", choose(1).intent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Replays the permission answer with the request code the activity used, which resumes the
		// pending gallery choice.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run(200);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(pick);
		assertEquals(MMPublierFragment.SELECT_FILE, pick.requestCode);
		Uri picked = MMPublierFragment.createNewUri(activity, Bitmap.CompressFormat.JPEG);
		writeJpeg(media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		runUntil(() -> view(R.id.photoImageView).getVisibility() == View.VISIBLE);

		fill("Grêle", "Laval");
		int before = StubServer.photos().size();
		AlertDialog pseudo = tapForDialog(view(R.id.validerTextView), R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_observation);
		Map<String, Object> photo = publishAndReturnToFeed(pseudo, AlertDialog.BUTTON_NEGATIVE, before);
		// The negative button still publishes, sending an empty pseudo and leaving pseudo_param
		// unset.
		assertEquals("", photo.get("pseudo"));
		assertNull(preferences().getVariable("pseudo_param"));
	}

	// A cancelled camera or a pick that gives no photo (no file path, a missing file, a file that is no image) is reported and
	// leaves the form without a photo; a failed upload is reported, sends nothing and keeps the form.
	@Test
	public void unreadablePhotoOrFailedUploadIsReportedAndFormStays() throws Exception {
		Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		openForm();
		// Annuler asks for the permission too; granting it then opens nothing.
		choose(2);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run(200);
		// Nothing was started for a result, so Annuler left no pending action.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Granted from here on, so each later choice opens its activity directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		fill("Orage", "Laval");
		// A cancelled camera result must leave the form without a photo, which the next validation
		// confirms.
		shadowOf(activity).receiveResult(choose(0).intent, Activity.RESULT_CANCELED, new Intent());
		run(200);
		tapForDialog(view(R.id.validerTextView), R.string.La_photo_est_obligatoire);

		// The loop covers three bad DATA values: null, a file that does not exist, and a file
		// holding text.
		String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/";
		Files.write(Paths.get(dir + "texte.jpg"), "pas une image".getBytes());
		// Makes Robolectric's BitmapFactory fail on data that is not an image, so the text file
		// cannot decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		for (String path : new String[] {null, dir + "absente.jpg", dir + "texte.jpg"}) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, path);
			// The row is inserted before the pick, so the URI delivered below names this bad path.
			Uri picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			ShadowActivity.IntentForResult pick = choose(1);
			AlertDialog old = dialog();
			shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
			runUntil(() -> dialog() != old && dialog().isShowing());
			// The path is the assertion message, so a failure names the bad case.
			assertEquals(path, activity.getString(R.string.error_message), shadowOf(dialog()).getMessage().toString());
			// The add-image prompt is still visible, so no photo was attached.
			assertTrue(view(R.id.ajoutImageTextView).isShown());
			tapForDialog(view(R.id.validerTextView), R.string.La_photo_est_obligatoire);
		}

		ShadowActivity.IntentForResult pick = choose(1);
		Uri picked = MMPublierFragment.createNewUri(activity, Bitmap.CompressFormat.JPEG);
		// After the bad rows, the last row is the one whose path gets a valid JPEG.
		writeJpeg(media.rows.get(media.rows.size() - 1).getAsString(MediaStore.Images.Media.DATA));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		runUntil(() -> view(R.id.photoImageView).isShown());
		// With a saved pseudo, validation goes straight to the upload without showing the pseudo
		// dialog.
		preferences().saveVariable("pseudo_param", "Zoé");
		int before = StubServer.photos().size();
		String host = MMWebServices.kFluxHost;
		// The static host is replaced for the upload only and restored in finally, because other
		// tests read it.
		MMWebServices.kFluxHost = "https://127.0.0.1:1/adminmeteo/";
		try {
			tapForDialog(view(R.id.validerTextView), R.string.error_message);
		} finally {
			MMWebServices.kFluxHost = host;
		}
		assertTrue(current() instanceof MMPublierFragment);
		// The form stays open and the server count is unchanged after the failed upload.
		assertEquals(before, StubServer.photos().size());
	}
}
