/*
 * Checks the live tab against the stub server's observations: row order and texts, the detail a
 * row opens, the map markers grouped by town, and the photo grid. Each test first builds its
 * expected data with newest(), then opens the tab with openLive. Two helpers handle moving between
 * screens: open clicks a list row and waits for the detail fragment, and back returns and waits
 * for the list to show again. assertDetail then compares the detail screen with one observation.
 */
package fr.galdavo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.galdavo.adapters.MMLiveAdapter;
import fr.galdavo.fragments.MMLiveDetailFragment;
import fr.galdavo.fragments.MMLiveFragment;
import fr.galdavo.models.MMLive;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveTest extends AppTestBase {

	/**
	 * Searches only the current fragment's view, not the whole activity, and the return type is
	 * inferred at each call.
	 */
	private <T extends View> T view(int id) {
		return current().getView().findViewById(id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Expected order: date string descending, then id_observation descending on equal dates, since
	 * reversed() flips the whole combined comparator. Two observations sharing a date with ids 3
	 * and 5 come out 5 then 3.
	 */
	private static List<Map<String, Object>> newest() {
		return StubServer.observations().stream().sorted(Comparator.comparing((Map<String, Object> o) -> (String) o.get("date"))
				.thenComparing(o -> (Integer) o.get("id_observation")).reversed()).collect(Collectors.toList());
	}

	/**
	 * Waits for drawn rows in the live list and an adapter on the photo list, so later checks on
	 * either list don't run before loading.
	 */
	private void openLive() {
		start();
		tap(activity.findViewById(R.id.liveMenuLayout), () -> current() instanceof MMLiveFragment
				&& ((ListView) view(R.id.livesListView)).getChildCount() > 0 && ((ListView) view(R.id.photosListView)).getAdapter() != null);
	}

	/**
	 * The icon resource is found by name, "temps" plus the type (type 17 gives temps17), and
	 * compared with the resource the shown drawable was created from.
	 */
	private void assertDetail(Map<String, Object> obs) {
		assertEquals(obs.get("ville"), text(current().getView(), R.id.villeTextView));
		assertEquals(obs.get("message"), text(current().getView(), R.id.messageTextView));
		int icon = activity.getResources().getIdentifier("temps" + obs.get("type"), "drawable", activity.getPackageName());
		assertEquals(icon, shadowOf(((ImageView) view(R.id.tempsImageView)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * The position also serves as the item id.
	 */
	private void open(View row, int position, ListView list) {
		list.performItemClick(row, position, position);
		runUntil(() -> current() instanceof MMLiveDetailFragment && current().isResumed());
	}

	private void back() {
		activity.onBackPressed();
		runUntil(() -> current() instanceof MMLiveFragment && current().getView().isShown());
	}

	// Guards job 9: the live tab lists the server's observations, newest first, and a row opens its detail;
	// refreshes at once list them once; an unreadable date shows none.
	@Test
	public void liveTabListsObservationsAndRowOpensDetail() throws Exception {
		List<Map<String, Object>> obs = newest();
		openLive();
		ListView list = view(R.id.livesListView);
		assertEquals(obs.size(), list.getAdapter().getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(obs.get(i).get("ville"), text(list.getChildAt(i), R.id.villeTextView));
			assertEquals(obs.get(i).get("message"), text(list.getChildAt(i), R.id.messageTextView));
		}
		// Opens the second row, so a detail that always showed the first observation would fail.
		open(list.getChildAt(1), 1, list);
		assertDetail(obs.get(1));
		back();

		// Two refreshes at once: each observation is listed once
		((MMLiveFragment) current()).refresh();
		((MMLiveFragment) current()).refresh();
		// After both refreshes finish, the count still equals the server's, so no observation was
		// added twice.
		run(1500);
		assertEquals(obs.size(), list.getAdapter().getCount());

		// A date that can't be read shows none, also in a row that showed another one
		MMLive undated = new MMLive(new JSONObject().put("type", 2).put("date", "bientôt"), activity);
		// A separate adapter over one real item and one undated item lets a single row view be
		// bound to both in turn.
		MMLiveAdapter adapter = new MMLiveAdapter(activity, R.layout.row_live, Arrays.asList((MMLive) list.getAdapter().getItem(0), undated));
		View row = adapter.getView(0, null, list);
		assertTrue(text(row, R.id.dateTextView).length() > 0);
		// Passing the row back as convertView rebinds it, so the old date text must be cleared.
		adapter.getView(1, row, list);
		assertEquals("", text(row, R.id.dateTextView));
		MMLiveDetailFragment detail = new MMLiveDetailFragment();
		detail.live = undated;
		activity.pushFragment(detail, false);
		runUntil(detail::isResumed);
		assertEquals("", text(detail.getView(), R.id.dateTextView));
	}

	// Guards the map: one marker per town, a lone observation opens its detail, several open the town's list.
	@Test
	public void mapShowsOneMarkerPerTownOpeningDetailOrTownList() {
		List<Map<String, Object>> obs = newest();
		// Towns in first-seen order of the newest-first list, which is the marker order expected.
		List<Object> towns = obs.stream().map(o -> o.get("ville")).distinct().collect(Collectors.toList());
		Map<Object, List<Map<String, Object>>> byTown = obs.stream().collect(Collectors.groupingBy(o -> o.get("ville")));
		openLive();
		tap(view(R.id.carteOngletLayout), () -> view(R.id.mapViewLayout).isShown());
		// Markers are children of the map layout's first grandchild; each holds its icon at index
		// 0 and its town name at index 1.
		ViewGroup markers = (ViewGroup) ((ViewGroup) ((ViewGroup) view(R.id.mapViewLayout)).getChildAt(0)).getChildAt(0);
		assertEquals(towns.size(), markers.getChildCount());
		for (int i = 0; i < towns.size(); i++) {
			ViewGroup marker = (ViewGroup) markers.getChildAt(i);
			assertEquals(towns.get(i), ((TextView) marker.getChildAt(1)).getText().toString());
			Bitmap icon = ((BitmapDrawable) ((ImageView) marker.getChildAt(0)).getDrawable()).getBitmap();
			// The bitmap description names its source drawable, which must be the icon of the
			// town's newest observation. That is the first entry of the group, since groupingBy
			// keeps encounter order. The trailing space keeps temps2 from matching temps21.
			assertTrue(shadowOf(icon).getDescription().contains("drawable/temps" + byTown.get(towns.get(i)).get(0).get("type") + " "));
		}

		// The stub data must hold a town with exactly one observation, or get() throws.
		Object single = towns.stream().filter(t -> byTown.get(t).size() == 1).findFirst().get();
		tap(markers.getChildAt(towns.indexOf(single)), () -> current() instanceof MMLiveDetailFragment && current().isResumed());
		assertDetail(byTown.get(single).get(0));
		back();

		Object several = towns.stream().filter(t -> byTown.get(t).size() > 1).findFirst().get();
		List<Map<String, Object>> townObs = byTown.get(several);
		ListView details = view(R.id.detailsListView);
		tap(markers.getChildAt(towns.indexOf(several)), () -> details.isShown() && details.getChildCount() > 0);
		assertEquals(townObs.size(), details.getAdapter().getCount());
		for (int i = 0; i < townObs.size(); i++)
			assertEquals(townObs.get(i).get("message"), text(details.getAdapter().getView(i, null, details), R.id.messageTextView));
		int last = townObs.size() - 1;
		// Scrolls the last row into view, then finds its child by subtracting the first visible
		// position.
		details.setSelection(last);
		run(200);
		open(details.getChildAt(last - details.getFirstVisiblePosition()), last, details);
		assertDetail(townObs.get(last));
	}

	// Guards the photo grid: observations with a photo in rows of three, each image opening its own detail.
	@Test
	public void photoGridGroupsPhotosByThreeAndOpensDetail() {
		// Only observations whose photo flag is 1, kept newest first.
		List<Map<String, Object>> photos = newest().stream().filter(o -> o.get("photo").equals(1)).collect(Collectors.toList());
		openLive();
		ListView grid = view(R.id.photosListView);
		tap(view(R.id.photosLayout), () -> grid.isShown() && grid.getChildCount() > 0);
		// Rows of three, rounded up: 7 photos give (7+2)/3 = 3 rows.
		assertEquals((photos.size() + 2) / 3, grid.getAdapter().getCount());
		int[] slots = {R.id.image1View, R.id.image2View, R.id.image3View};
		View row = grid.getChildAt(0);
		for (int i = 0; i < 3; i++)
			assertEquals(i < photos.size(), row.findViewById(slots[i]).getVisibility() == View.VISIBLE);
		// Taps the last filled slot of the first row: with 2 photos that is slot 1, and with 5 it
		// is slot 2.
		int slot = Math.min(photos.size(), 3) - 1;
		tap(row.findViewById(slots[slot]), () -> current() instanceof MMLiveDetailFragment && current().isResumed());
		assertDetail(photos.get(slot));
	}
}
