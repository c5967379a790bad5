/*
 * Tests a photo's detail screen against the stub server: likes, comments, deletion, reporting, the
 * slideshow, failed requests and unreadable dates. openPhoto goes through the feed to the photo
 * and waits until the comment list holds one row per server comment after the header row. Checks
 * then read the server records again through serverPhoto and serverComments. Failures are caused
 * by pointing MMWebServices.kFluxHost at a local port-1 address, always restored in finally.
 */
package fr.galdavo;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.galdavo.adapters.MMCommentsAdapter;
import fr.galdavo.fragments.MMDiaporamaFragment;
import fr.galdavo.fragments.MMPhotoFragment;
import fr.galdavo.fragments.MMSuiviFragment;
import fr.galdavo.models.MMCommentaire;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.utils.DOFullScreenImageAdapter;
import fr.galdavo.webservices.MMWebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoTest extends AppTestBase {

	/**
	 * Reads the server's record fresh on each call, so likes and deletions show at once; returns
	 * null once the photo is gone.
	 */
	private static Map<String, Object> serverPhoto(int id) {
		return StubServer.photos().stream().filter(p -> p.get("id_photo").equals(id)).findFirst().orElse(null);
	}

	/**
	 * One photo's comments in server order, which the screen follows: server comment i is list row
	 * i+1.
	 */
	private static List<Map<String, Object>> serverComments(int photo) {
		return StubServer.comments().stream().filter(c -> c.get("id_photo").equals(photo)).collect(Collectors.toList());
	}

	/**
	 * Publishes a new photo through the web service and returns the id the server gave it. The
	 * width lets the slideshow check identify the bitmap it shows.
	 */
	private static int publishOwnPhoto(int width) throws Exception {
		MMPhoto photo = new MMPhoto();
		photo.setTitre("Ma photo");
		photo.setLieu("Laval");
		photo.setPseudo("");
		photo.setImageBitmap(Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888));
		return MMWebServices.publierPhoto(RuntimeEnvironment.getApplication(), photo).getResultDict().getInt("id_photo");
	}

	private ListView list(int id) {
		return current().getView().findViewById(id);
	}

	private int rows() {
		ListView list = list(R.id.photoListView);
		// Comment count without the header row, or -1 while no adapter is set, so a wait for zero
		// comments can't pass before loading.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1;
	}

	/**
	 * Finds the photo's position in the feed adapter, so the photo must be in the feed. Scrolling
	 * first makes its row a drawn child before the click.
	 */
	private void openPhoto(int id) {
		start();
		tap(activity.findViewById(R.id.rechercheMenuLayout), () -> current() instanceof MMSuiviFragment && list(R.id.photosListView).getChildCount() > 0);
		ListView feed = list(R.id.photosListView);
		int pos = 0;
		while (((MMPhoto) feed.getAdapter().getItem(pos)).getIdPhoto() != id)
			pos++;
		feed.setSelection(pos);
		run(300);
		feed.performItemClick(feed.getChildAt(pos - feed.getFirstVisiblePosition()), pos, 0);
		runUntil(() -> current() instanceof MMPhotoFragment && rows() == serverComments(id).size());
	}

	/**
	 * Scrolls the index into view and returns its drawn child: index 0 is the photo header and
	 * index i the i-th comment.
	 */
	private View row(int index) {
		ListView list = list(R.id.photoListView);
		list.setSelection(index);
		run(300);
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Keeps the dialog shown before, so the wait ends only on a new one, then checks the new
	 * dialog's message.
	 */
	private AlertDialog tapForDialog(View view, int message) {
		AlertDialog old = dialog();
		tap(view, () -> dialog() != old && dialog().isShowing());
		assertEquals(activity.getString(message), shadowOf(dialog()).getMessage().toString());
		return dialog();
	}

	private void send(String message) {
		((EditText) current().getView().findViewById(R.id.messageEditText)).setText(message);
	}

	// Job 7: like then unlike, comments listed, a comment posted through the pseudo dialog, deleted, and another reported.
	@Test
	public void likeCommentDeleteAndReport() {
		openPhoto(13);
		int likes = (Integer) serverPhoto(13).get("nb_jaime");
		View header = row(0);
		// The like is saved under the photo_aime_13 preference, and the wait ends once it appears.
		tap(header.findViewById(R.id.jaimeLayout), () -> preferences().getVariable("photo_aime_13") != null);
		assertEquals(likes + 1, serverPhoto(13).get("nb_jaime"));
		assertEquals(String.valueOf(likes + 1), text(header, R.id.likeTextView));
		assertEquals(activity.getString(R.string.JAIME_DEJA), text(header, R.id.jaimeTextView));
		header.findViewById(R.id.jaimeLayout).performClick();
		// A second click sends the unlike, and the loading overlay shows while it runs.
		assertEquals(View.VISIBLE, activity.mainLoadingLayout.getVisibility());
		runUntil(() -> preferences().getVariable("photo_aime_13") == null);
		assertEquals(likes, serverPhoto(13).get("nb_jaime"));
		assertEquals(String.valueOf(likes), text(header, R.id.likeTextView));

		List<Map<String, Object>> before = serverComments(13);
		assertEquals(before.get(0).get("texte"), text(row(1), R.id.contentTextView));
		// The existing comment offers no delete button, while the comment posted below does.
		assertEquals(View.GONE, row(1).findViewById(R.id.supprimerImageView).getVisibility());
		send("Belle lumière");
		AlertDialog pseudo = tapForDialog(current().getView().findViewById(R.id.sendImageView), R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_commentaire);
		((EditText) shadowOf(pseudo).getView()).setText("léa");
		pseudo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The new comment is last: row size+1 on screen and index size in serverComments.
		runUntil(() -> rows() == before.size() + 1);
		Map<String, Object> mine = serverComments(13).get(before.size());
		assertEquals("Belle lumière", mine.get("texte"));
		assertEquals("léa", mine.get("pseudo"));
		assertEquals("test-device", mine.get("deviceuid"));
		assertEquals("léa", preferences().getVariable("pseudo_param"));
		// The name is shown capitalised, although the server holds it as typed.
		assertEquals("Léa", text(row(before.size() + 1), R.id.nameTextView));

		tapForDialog(row(before.size() + 1).findViewById(R.id.supprimerImageView), R.string.Supprimer_mon_commentaire)
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> rows() == before.size());
		assertEquals(before.size(), serverComments(13).size());

		// The stub counts reports in each comment's _signalements field.
		int reports = (Integer) before.get(0).get("_signalements");
		tapForDialog(row(1).findViewById(R.id.signalerImageView), R.string.Signaler_ce_commentaire)
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> (Integer) serverComments(13).get(0).get("_signalements") == reports + 1);

		// Back while a like is sent: the like is still kept
		row(0).findViewById(R.id.jaimeLayout).performClick();
		// Leaving right after the click: the wait needs both the feed on top and the like saved.
		activity.onBackPressed();
		runUntil(() -> current() instanceof MMSuiviFragment && preferences().getVariable("photo_aime_13") != null);
		assertEquals(likes + 1, serverPhoto(13).get("nb_jaime"));
	}

	// Own photo: no like button, the slideshow shows one page with its image, and deleting removes it from server and feed.
	@Test
	public void ownPhotoSlideshowAndDelete() throws Exception {
		int id = publishOwnPhoto(30);
		openPhoto(id);
		// Own photos show no like button.
		assertEquals(View.GONE, row(0).findViewById(R.id.jaimeLayout).getVisibility());
		tap(row(0).findViewById(R.id.photoImageView), () -> current() instanceof MMDiaporamaFragment && current().isResumed());
		ViewPager pager = current().getView().findViewById(R.id.photosViewPager);
		assertTrue(pager.getAdapter() instanceof DOFullScreenImageAdapter);
		assertEquals(1, pager.getAdapter().getCount());
		ImageView page = (ImageView) pager.getChildAt(0);
		// The page image may be set later, so the test waits for a bitmap before measuring its
		// width.
		runUntil(() -> page.getDrawable() instanceof BitmapDrawable);
		assertEquals(30, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
		assertEquals("Ma photo", text(current().getView(), R.id.titrePhotoTextView));
		tap(current().getView().findViewById(R.id.closeImageView), () -> current() instanceof MMPhotoFragment);

		tapForDialog(row(0).findViewById(R.id.supprimerImageView), R.string.Supprimer_ma_photo)
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> current() instanceof MMSuiviFragment && list(R.id.photosListView).getAdapter() != null);
		assertNull(serverPhoto(id));
		// A newly published photo would head the feed, so another id there shows it was removed.
		assertTrue(((MMPhoto) list(R.id.photosListView).getAdapter().getItem(0)).getIdPhoto() != id);
	}

	// Comment rules: empty text refused, "Publier sans pseudo" posts anonymously and saves nothing, a saved pseudo skips the dialog.
	@Test
	public void commentRules() throws Exception {
		int id = publishOwnPhoto(10);
		openPhoto(id);
		View sendView = current().getView().findViewById(R.id.sendImageView);
		// Sending an empty field shows comment_empty; after the wait, the server still has no
		// comment.
		tapForDialog(sendView, R.string.comment_empty);
		run(500);
		assertEquals(0, serverComments(id).size());

		send("Sans nom");
		tapForDialog(sendView, R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_commentaire)
				.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// This new photo has no other comments, so one row marks the post done.
		runUntil(() -> rows() == 1);
		assertEquals("", serverComments(id).get(0).get("pseudo"));
		assertEquals(activity.getString(R.string.Anonyme), text(row(1), R.id.nameTextView));
		assertNull(preferences().getVariable("pseudo_param"));

		preferences().saveVariable("pseudo_param", "Zoé");
		AlertDialog last = dialog();
		send("Avec nom");
		tap(sendView, () -> rows() == 2);
		// The same dialog object means no pseudo prompt opened, so the saved pseudo was used.
		assertSame(last, dialog());
		assertEquals("Zoé", serverComments(id).get(1).get("pseudo"));

		// Back while the comment posts: the comments reload ends after the screen is gone
		send("En partant");
		sendView.performClick();
		activity.onBackPressed();
		runUntil(() -> current() instanceof MMSuiviFragment && serverComments(id).size() == 3);
		// Lets the reload after the post finish with the screen gone, then deletes the photo so
		// later feeds don't list it.
		run(1000);
		MMWebServices.supprimerPhoto(activity, id);
	}

	// Requests that fail change nothing and say so: like (network down), comment (its text comes back), deletion refused.
	@Test
	public void failedRequestsChangeNothing() throws Exception {
		// Published before the host is changed, for the deletion check at the end.
		int id = publishOwnPhoto(10);
		openPhoto(11);
		int likes = (Integer) serverPhoto(11).get("nb_jaime");
		View header = row(0);
		String host = MMWebServices.kFluxHost;
		MMWebServices.kFluxHost = "https://127.0.0.1:1/adminmeteo/";
		try {
			// With the host unreachable, the like ends in the error dialog; with a pseudo saved,
			// send goes straight to the request and fails the same way.
			tapForDialog(header.findViewById(R.id.jaimeLayout), R.string.error_message);
			preferences().saveVariable("pseudo_param", "Zoé");
			send("Pas envoyé");
			tapForDialog(current().getView().findViewById(R.id.sendImageView), R.string.error_message);
		} finally {
			MMWebServices.kFluxHost = host;
		}
		assertNull(preferences().getVariable("photo_aime_11"));
		assertEquals(activity.getString(R.string.JAIME), text(header, R.id.jaimeTextView));
		assertEquals(String.valueOf(likes), text(header, R.id.likeTextView));
		assertEquals("Pas envoyé", text(current().getView(), R.id.messageEditText));

		openPhoto(id);
		// Removing the photo on the server first makes the screen's own deletion request fail, so
		// the error must show and the detail stay open.
		MMWebServices.supprimerPhoto(activity, id);
		AlertDialog confirm = tapForDialog(row(0).findViewById(R.id.supprimerImageView), R.string.Supprimer_ma_photo);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> dialog() != confirm && dialog().isShowing());
		assertEquals(activity.getString(R.string.error_message), shadowOf(dialog()).getMessage().toString());
		assertTrue(current() instanceof MMPhotoFragment);
	}

	/**
	 * Builds a photo from JSON with only id, title and date.
	 */
	private MMPhoto photo(int id, String titre, String date) throws Exception {
		return new MMPhoto(new JSONObject().put("id_photo", id).put("titre", titre).put("date", date), activity);
	}

	// A date that can't be read shows none (detail, slideshow, recycled comment row); a slideshow opened on its
	// second photo shows that photo's title and date, and follows the pages.
	@Test
	public void unreadableDatesAndSlideshowOnLaterPhoto() throws Exception {
		start();
		MMPhotoFragment detail = new MMPhotoFragment();
		detail.photo = photo(13, "Sans date", "bientôt");
		activity.pushFragment(detail, false);
		// Pushed with its model directly; the wait ends once photo 13's comments are listed.
		runUntil(() -> current() == detail && rows() == serverComments(13).size());
		assertEquals("", text(row(0), R.id.dateTextView));

		MMCommentsAdapter comments = new MMCommentsAdapter(activity, R.layout.row_comments, Arrays.asList(
				new MMCommentaire(new JSONObject().put("date", "2024-01-01 09:30:00"), activity),
				new MMCommentaire(new JSONObject().put("date", "bientôt"), activity)));
		// A readable date fills the row first; rebinding the same view with the unreadable date
		// must empty it.
		View comment = comments.getView(0, null, list(R.id.photoListView));
		assertFalse(text(comment, R.id.dateTextView).isEmpty());
		comments.getView(1, comment, list(R.id.photoListView));
		assertEquals("", text(comment, R.id.dateTextView));

		MMDiaporamaFragment slides = new MMDiaporamaFragment();
		slides.arrayOfPhotos = new ArrayList<>(Arrays.asList(photo(1, "Premier", "2024-01-01"), detail.photo));
		// Opens on index 1, the photo whose date can't be read.
		slides.currentIndex = 1;
		activity.pushFragment(slides, false);
		runUntil(() -> current() == slides && slides.isResumed());
		assertEquals("Sans date", text(slides.getView(), R.id.titrePhotoTextView));
		assertEquals("", text(slides.getView(), R.id.dateTextView));
		ViewPager pager = slides.getView().findViewById(R.id.photosViewPager);
		// Paging to 0 and back to 1 checks that the title and date follow the page shown.
		pager.setCurrentItem(0);
		run(300);
		assertEquals("Premier", text(slides.getView(), R.id.titrePhotoTextView));
		assertFalse(text(slides.getView(), R.id.dateTextView).isEmpty());
		pager.setCurrentItem(1);
		run(300);
		assertEquals("", text(slides.getView(), R.id.dateTextView));
	}
}
