/*
 * Robolectric tests of the photo feed (MMSuiviFragment), opened from the home's search menu. The
 * feed is driven by scrolling its ListView to the end, which loads the next page, and by pulling
 * the SwipeRefreshLayout, which starts over. Shown rows are checked against the StubServer's
 * photos sorted newest first, ten per page. Tests that add or delete server photos remove them
 * again or reset the StubServer, so later tests see the same feed.
 */
package fr.galdavo;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.galdavo.adapters.MMPhotoAdapter;
import fr.galdavo.fragments.MMPhotoFragment;
import fr.galdavo.fragments.MMSuiviFragment;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.webservices.MMWebServices;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class FeedTest extends AppTestBase {

	private ListView list() {
		return current().getView().findViewById(R.id.photosListView);
	}

	private int count() {
		return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
	}

	private List<Integer> shownIds() {
		// Ids come from the adapter's items in row order, not from drawn views, so rows off screen
		// count too.
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < count(); i++)
			ids.add(((MMPhoto) list().getAdapter().getItem(i)).getIdPhoto());
		return ids;
	}

	private static List<Integer> serverIds() {
		// Newest first: date descending, then id descending for equal dates, since reversed()
		// flips the whole comparator. The "yyyy-MM-dd" dates compare as strings in time order.
		return StubServer.photos().stream()
				.sorted(Comparator.comparing((Map<String, Object> m) -> (String) m.get("date")).thenComparing(m -> (Integer) m.get("id_photo")).reversed())
				.map(m -> (Integer) m.get("id_photo")).collect(Collectors.toList());
	}

	private void openFeed() {
		start();
		tap(activity.findViewById(R.id.rechercheMenuLayout), () -> current() instanceof MMSuiviFragment && count() > 0);
	}

	private void scrollToEnd() {
		// Selecting the last row scrolls the list to its bottom, where the feed asks for its next
		// page; run(300) lets the layout and the request start.
		list().setSelection(count() - 1);
		run(300);
	}

	private void pull() throws Exception {
		SwipeRefreshLayout swipe = current().getView().findViewById(R.id.swipeContainer);
		// SwipeRefreshLayout calls its listener only from a drag gesture, so the private mListener
		// is read by reflection and called directly, after setRefreshing(true) as the gesture
		// would set it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		runUntil(() -> !swipe.isRefreshing());
	}

	// Job 6: first page, next page at the bottom, and a tapped row opens that photo.
	@Test
	public void feedPagesAndOpensTappedPhoto() {
		openFeed();
		List<Integer> all = serverIds();
		assertTrue(all.size() > 10);
		assertEquals(all.subList(0, 10), shownIds());
		scrollToEnd();
		// Second page: 20 rows, or every server photo when there are fewer, e.g. 14 photos give
		// 14.
		runUntil(() -> count() == Math.min(20, all.size()));
		assertEquals(all.subList(0, count()), shownIds());

		// Back to the top so that child view 1 is the row at position 1.
		list().setSelection(0);
		run(300);
		MMPhoto second = (MMPhoto) list().getAdapter().getItem(1);
		list().performItemClick(list().getChildAt(1), 1, list().getAdapter().getItemId(1));
		runUntil(() -> current() instanceof MMPhotoFragment && current().isResumed());
		assertEquals(second.getTitre(), ((TextView) current().getView().findViewById(R.id.titreTextView)).getText().toString());
		assertEquals(second.getIdPhoto(), ((MMPhotoFragment) current()).photo.getIdPhoto());
	}

	// Paging end: an empty page stops the bottom requests; a pull restarts from the newest first page and paging again.
	@Test
	public void emptyPageStopsPagingAndPullStartsOver() throws Exception {
		openFeed();
		// Scrolls page after page until a bottom scroll adds no row, waiting each time for the
		// loading layer to hide.
		while (true) {
			int before = count();
			scrollToEnd();
			runUntil(() -> activity.mainLoadingLayout.getVisibility() != View.VISIBLE);
			if (count() == before)
				break;
		}
		assertEquals(serverIds(), shownIds());
		// Past the last page, another bottom scroll must start no request: the loading layer stays
		// hidden.
		scrollToEnd();
		run(500);
		assertNotEquals(View.VISIBLE, activity.mainLoadingLayout.getVisibility());

		MMPhoto photo = new MMPhoto();
		photo.setTitre("Nouvelle du fil");
		photo.setLieu("Laval");
		photo.setPseudo("");
		photo.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Published through the web service, so the feed only learns of it by the pull, where it
		// is expected first as the newest.
		int id = MMWebServices.publierPhoto(activity, photo).getResultDict().getInt("id_photo");
		pull();
		assertEquals(serverIds().subList(0, 10), shownIds());
		assertEquals(id, (int) shownIds().get(0));
		scrollToEnd();
		// Paging works again after the pull had reached the end before.
		runUntil(() -> count() > 10);
		MMWebServices.supprimerPhoto(activity, id);
	}

	// A pull while the next page loads drops that older page and paging goes on; a pull to an empty feed clears
	// the old rows; a row whose date can't be read shows none.
	@Test
	public void pullDuringNextPageAndToEmptyFeed() throws Exception {
		openFeed();
		String host = MMWebServices.kFluxHost;
		// Port 1 on the local machine refuses the connection, so the next-page request fails.
		MMWebServices.kFluxHost = "https://127.0.0.1:1/adminmeteo/";
		try {
			// Laid out at the bottom at once, so the next page starts (and fails) before the pull
			ListView list = list();
			list.setSelection(count() - 1);
			// Measuring and laying out by hand applies the selection now rather than on a later
			// looper pass, so the request starts while the host is wrong; the sleep lets the
			// worker thread fail before the host is restored.
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			assertEquals(View.VISIBLE, activity.mainLoadingLayout.getVisibility());
			Thread.sleep(500);
		} finally {
			MMWebServices.kFluxHost = host;
		}
		// The pull runs with the right host; the failed older page must not be added to the new
		// first page.
		pull();
		assertEquals(serverIds().subList(0, 10), shownIds());
		scrollToEnd();
		runUntil(() -> count() > 10);

		// Two rows, a real photo and one with an unreadable date, drawn into the same recycled row
		// view: the second call must clear the date text the first one set.
		MMPhotoAdapter adapter = new MMPhotoAdapter(activity, R.layout.row_photo, Arrays.asList((MMPhoto) list().getAdapter().getItem(0),
				new MMPhoto(new JSONObject().put("date", "bientôt"), activity)));
		View row = adapter.getView(0, null, list());
		assertNotEquals("", ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());
		adapter.getView(1, row, list());
		assertEquals("", ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());

		try {
			// Deleting every server photo and pulling gives an empty feed, whose count must drop
			// to 0; the reset in finally brings the photos back even when an assert fails.
			for (int id : serverIds())
				MMWebServices.supprimerPhoto(activity, id);
			pull();
			assertEquals(0, count());
		} finally {
			StubServer.reset();
		}
	}
}
