/*
 * Calls MMWebServices directly against the stub server and checks each MMResultFlux for status,
 * success flag and parsed JSON. A 404 on GET reports failure with no dictionary, while a 404 on a
 * POST with a JSON error body reports success and keeps that body. An unreachable host fails both
 * kinds, and a published JPEG must reach the server byte for byte.
 */
package fr.galdavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import fr.galdavo.models.MMPhoto;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.webservices.MMWebServices;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WebServicesTest extends AppTestBase {

	/**
	 * The Robolectric application serves as context for every call in this class.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	// A GET error status gives no result; a refused POST keeps its status and JSON error body.
	@Test
	public void errorAnswersAreRecordedWithTheirStatus() throws Exception {
		preferences().saveVariable("select_ville", "1");
		MMResultFlux day = MMWebServices.getPrevisionDetailForDay(context, 0, 1);
		assertTrue(day.isSuccess());
		assertEquals(200, day.getStatus());
		// Day index 99 has no answer on the stub server, which replies 404.
		MMResultFlux missing = MMWebServices.getPrevisionDetailForDay(context, 99, 1);
		assertEquals(404, missing.getStatus());
		assertFalse(missing.isSuccess());
		assertNull(missing.getResultDict());

		// No comment with id 999999 exists, so the server refuses with a JSON error body.
		MMResultFlux refused = MMWebServices.supprimerCommentaire(context, 999999);
		assertEquals(404, refused.getStatus());
		assertTrue(refused.isSuccess());
		assertEquals("error", refused.getResultDict().getString("status"));
	}

	// With no server answering, GET and POST both end unsuccessful with no result.
	@Test
	public void unreachableHostFailsGetAndPost() {
		String host = MMWebServices.kFluxHost;
		// The static host points at a local port with no server and is restored in finally,
		// because other tests read it.
		MMWebServices.kFluxHost = "https://127.0.0.1:1/adminmeteo/";
		try {
			MMResultFlux get = MMWebServices.getVilles(context);
			assertFalse(get.isSuccess());
			assertNull(get.getResultDict());
			MMResultFlux post = MMWebServices.addEmailJeu(context, "a@b.fr");
			assertFalse(post.isSuccess());
			assertNull(post.getResultDict());
		} finally {
			MMWebServices.kFluxHost = host;
		}
	}

	// The uploaded image reaches the server byte for byte, '+' of its Base64 included.
	@Test
	public void publishedImageArrivesWhole() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// Ensures the encoded image really contains '+', since a '+' left unescaped in a form body
		// is read as a space; without one this test could not catch that.
		assertTrue(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT).contains("+"));

		MMPhoto photo = new MMPhoto();
		photo.setTitre("Ciel");
		photo.setLieu("Laval");
		photo.setPseudo("Test");
		photo.setImageBitmap(bitmap);
		assertTrue(MMWebServices.publierPhoto(context, photo).isSuccess());
		List<Map<String, Object>> photos = StubServer.photos();
		// The server's copy must equal a quality-100 JPEG of the same bitmap, so the upload sends
		// those bytes unchanged through Base64 and the post encoding.
		assertArrayEquals(jpeg.toByteArray(), (byte[]) photos.get(photos.size() - 1).get("_image"));
	}
}
