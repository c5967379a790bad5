/*
 * Checks news articles: the home article opens its detail, the list screen shows three articles
 * and its second row opens that article, and a reused row is cleared when bound to an article
 * missing fields. Texts are read from the current fragment's view, so every read follows a wait
 * for the right fragment.
 */
package fr.galdavo;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.galdavo.adapters.MMActuAdapter;
import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMDetailActuFragment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewsTest extends AppTestBase {

	private String text(int id) {
		return ((TextView) current().getView().findViewById(id)).getText().toString();
	}

	private boolean detailShown() {
		return current() instanceof MMDetailActuFragment && current().isResumed();
	}

	// Job 5: the home article and a tapped list row open the detail of that same article.
	@Test
	public void homeArticleAndListRowOpenTheirArticle() throws Exception {
		start();
		tap(activity.findViewById(R.id.actuLayout), this::detailShown);
		assertEquals("Retour des averses ce week-end", text(R.id.titreActuTextView));
		assertTrue(text(R.id.descActuTextView).startsWith("Une perturbation apporte des averses"));
		assertFalse(text(R.id.dateActuTextView).isEmpty());
		tap(current().getView().findViewById(R.id.backImageView), () -> current() instanceof MMAccueilFragment && current().isResumed());

		// Needs at least two drawn rows, since the second row is read and clicked.
		tap(activity.findViewById(R.id.proposerMenuLayout), () -> {
			ListView list = activity.findViewById(R.id.actuListView);
			return list != null && list.getAdapter() != null && list.getChildCount() > 1;
		});
		ListView list = activity.findViewById(R.id.actuListView);
		assertEquals(3, list.getAdapter().getCount());
		TextView rowTitle = list.getChildAt(1).findViewById(R.id.titreTextView);
		assertEquals("Les premières gelées arrivent", rowTitle.getText().toString());
		// Passes the adapter's own item id, so the click matches what a real tap reports.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		runUntil(this::detailShown);
		assertEquals("Les premières gelées arrivent", text(R.id.titreActuTextView));
		assertTrue(text(R.id.descActuTextView).startsWith("Des gelées blanches sont attendues"));

		// A recycled row given an article without date, title or header shows none of the old row's.
		MMActuAdapter adapter = new MMActuAdapter(activity, R.layout.row_actu, Arrays.asList(new JSONObject("{\"id_article\":9,\"tags\":\"Pluie\"}")));
		// The list's second row goes in as convertView, so the adapter rebinds a view that already
		// shows another article's texts.
		View row = adapter.getView(0, list.getChildAt(1), list);
		assertEquals("", ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.titreTextView)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.tagsTextView)).getText().toString());
	}
}
