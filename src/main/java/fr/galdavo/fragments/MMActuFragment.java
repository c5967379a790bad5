/*
 * Shows the news list screen: it fetches articles in the background, logs a screen view to
 * Firebase Analytics and loads a banner ad. onAttach stores the host as MMMainActivity, and
 * onActivityCreated calls initView once the view exists. initView shows the activity's loading
 * layout and starts GetActus. When the task finishes it hides that layout, copies each JSON object
 * of the "articles" array into arrayOfActus and wraps them in an MMActuAdapter. A tap on a row
 * opens MMDetailActuFragment for the item at that position.
 */
package fr.galdavo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.adapters.MMActuAdapter;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.webservices.MMWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMActuFragment extends Fragment {

    /**
     * Host activity, set in onAttach; used for analytics, the shared loading layout and fragment
     * navigation.
     */
    private MMMainActivity activity;

    private AdView mAdView;

    private ListView actuListView;
    /**
     * Rows shown by the list, in adapter order, so a click position indexes this list directly.
     */
    private ArrayList<JSONObject> arrayOfActus;
    /**
     * Set only when a response holds an "articles" array; it stays null until then.
     */
    private JSONArray articles;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires this fragment to be hosted by MMMainActivity; any other host throws
        // ClassCastException here.
        activity = ((MMMainActivity)context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView calls getView(), which returns the inflated layout from this callback on
        // because onCreateView has already returned.
        initView();

        // The screen is recorded as a select-content event whose item id and name are both
        // Actualites.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Actualites");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Actualites");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // Gets the ad view defined in the fragment layout
        mAdView = (AdView) getView().findViewById(R.id.adView);

        // Request an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner's resources go with the screen.
        mAdView.destroy();
    }

    public void initView() {

        actuListView = (ListView)getView().findViewById(R.id.actuListView);
        actuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MMDetailActuFragment detailActuFragment = new MMDetailActuFragment();
                // The position matches because the adapter is built from arrayOfActus itself.
                detailActuFragment.actu = arrayOfActus.get(position);
                activity.pushFragment(detailActuFragment, true);
            }
        });

        // Shown before the task starts and hidden again in onPostExecute, whether the fetch
        // succeeded or not.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetActus getActus = new GetActus();
        getActus.startTask();
    }

    /**
     * The network call runs in doInBackground, and every view update is left to onPostExecute.
     */
    public class GetActus extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // The result is kept in a field because doInBackground returns nothing to
            // onPostExecute.
            resultFlux = MMWebServices.getArticles(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Both the result and its dictionary are checked, so a failed fetch simply skips the
            // parsing.
            if (resultFlux != null && resultFlux.getResultDict() != null) {

                try {
                    articles = resultFlux.getResultDict().getJSONArray("articles");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The loading layout is hidden before articles is checked, so it goes away even when
            // nothing was loaded.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (articles != null) {

                // A new list is built on each load, so reloading does not stack duplicate rows.
                arrayOfActus = new ArrayList<JSONObject>();

                for (int i = 0; i < articles.length(); i++) {

                    JSONObject actu = null;

                    try {
                        actu = (JSONObject) articles.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // actu stays null when reading the entry failed; such entries are left out, so
                    // the list can be shorter than the array.
                    if (actu != null) {
                        arrayOfActus.add(actu);
                    }
                }

                // row_actu is the layout id handed to the adapter's superclass.
                MMActuAdapter adapter = new MMActuAdapter(activity, R.layout.row_actu, arrayOfActus);
                actuListView.setAdapter(adapter);
            }
        }
    }
}
