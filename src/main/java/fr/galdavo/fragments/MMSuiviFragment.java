/*
 * Shows a paged, pull-to-refresh list of photos fetched from the web service, and logs an
 * analytics event and loads a banner ad when the screen is set up. initViews wires the click,
 * swipe and scroll listeners, then load starts a GetPhotos task for page 0. Reaching the bottom of
 * the list advances offset by 10 and page by 1 and starts another task. Each GetPhotos parses the
 * response off the main thread, and onPostExecute either replaces or extends arrayOfPhotos
 * depending on whether offset is zero, then rebuilds or refreshes the adapter. The isLoadMore and
 * stopLoadBottom flags are shared by the scroll listener and the task, and keep bottom loads from
 * overlapping or running past the end of the feed.
 */
package fr.galdavo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.adapters.MMPhotoAdapter;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.webservices.MMWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSuiviFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so this fragment only works inside an
     * MMMainActivity; its analytics, loading overlay and fragment navigation are used throughout.
     */
    private MMMainActivity activity;

    private ListView photosListView;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar waitProgressBar;

    /**
     * offset counts items already requested, in steps of 10, and page counts pages from 0; both go
     * back to 0 on a fresh load, and offset == 0 is what tells onPostExecute to replace the list
     * rather than append to it.
     */
    private int offset;
    private int page;
    private ArrayList<MMPhoto> arrayOfPhotos;
    private MMPhotoAdapter adapter;

    /**
     * isLoadMore is true while a bottom-of-list load is in flight, so repeated onScroll callbacks
     * start only one task; stopLoadBottom blocks further bottom loads after an empty page, an
     * empty list or a failed request, until handleRefresh or load clears it.
     */
    private boolean isLoadMore;
    private boolean stopLoadBottom;

    private AdView mAdView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MMMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_suivi, container, false);

        return rootView;
    }

    @Override
    public void
    onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initViews reads its views through getView(), so it must run after onCreateView has
        // returned the inflated layout, which is the case by the time onActivityCreated is called.
        this.initViews();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Suivi");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Suivi");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        this.mAdView = getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.mAdView.loadAd(adRequest);
        this.mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }

    public void initViews() {
        LinearLayout plusObsLayout = this.getView().findViewById(R.id.plusObsLayout);

        plusObsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MMPublierFragment publierFragment = new MMPublierFragment();
                activity.pushFragment(publierFragment, true);
            }
        });

        this.waitProgressBar = this.getView().findViewById(R.id.waitProgressBar);
        this.photosListView = this.getView().findViewById(R.id.photosListView);

        // SwipeContainer
        this.swipeContainer = getView().findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handleRefresh();
            }
        });
        // Configure the refreshing colors
        this.swipeContainer.setColorSchemeResources(R.color.colorAccent,
                R.color.colorLight,
                R.color.colorAccent,
                R.color.colorLight);
        // Charge la page suivante quand on arrive en bas de la liste
        this.photosListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(stopLoadBottom == true) return;
                // A next page is requested only when the adapter's last item is the last visible
                // row and that row's bottom edge lies within the ListView's height; with 20 items
                // loaded, position 19 must be visible and fully on screen.
                if(photosListView.getAdapter()!=null && photosListView.getLastVisiblePosition() == photosListView.getAdapter().getCount()-1 && photosListView.getChildAt(photosListView.getChildCount()-1).getBottom() <= photosListView.getHeight()) {
                    if(isLoadMore == false) {
                        isLoadMore = true;
                        // The activity's loading overlay stays visible for the duration of the
                        // bottom load, and onPostExecute hides it again.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        offset = offset + 10;
                        page = page + 1;
                        new GetPhotos().startTask();
                    }
                }
            }
        });
        this.photosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position indexes arrayOfPhotos directly, which matches the rows
                // because the adapter is built from that same list.
                MMPhoto photo = arrayOfPhotos.get(position);
                MMPhotoFragment photoFragment = new MMPhotoFragment();
                photoFragment.photo = photo;
                activity.pushFragment(photoFragment, true);
            }
        });

        // The first fetch starts only once every listener is in place.
        this.load();
    }

    /**
     * Reloads from page 0, so the pages appended by scrolling are replaced by a fresh first page.
     */
    public void repostOk() {
        this.load();
    }

    public void deletePostOk() {
        this.load();
    }

    /**
     * handleRefresh and load do the same reset: both set offset and page to 0 and re-enable bottom
     * loading before starting a task, so a pull-to-refresh also replaces the whole list in
     * onPostExecute.
     */
    public void handleRefresh() {
        this.offset = 0;
        this.page = 0;
        this.stopLoadBottom = false;
        new GetPhotos().startTask();
    }

    public void load() {
        this.offset = 0;
        this.page = 0;
        this.stopLoadBottom = false;
        new GetPhotos().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner's resources go with the screen.
        this.mAdView.destroy();
    }

    public class GetPhotos extends MMAsyncTask {
        /**
         * resultFlux and arrayOfPphotosInit are written in doInBackground and read in
         * onPostExecute; the list is created empty even when the request fails.
         */
        public MMResultFlux resultFlux;
        public ArrayList<MMPhoto> arrayOfPphotosInit;
        // The page this task was started for: once a later load has changed page, its result is
        // dropped.
        private final int taskPage = page;

        @Override
        protected Void doInBackground(Void... params) {
            // page is read when the background work runs, not when the task object was built.
            this.resultFlux = MMWebServices.getPhotosForPage(activity, page);
            this.arrayOfPphotosInit = new ArrayList<>();
            // Photos are parsed only from a successful result with a non-null dictionary; a
            // missing "photos" key leaves jsonArray null, so the loop body never runs and the page
            // counts as empty.
            if(this.resultFlux.isSuccess() == true && this.resultFlux.getResultDict()!=null) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = this.resultFlux.getResultDict().getJSONArray("photos");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On remplit le tableau de MMPhoto
                for(int i = 0 ; jsonArray != null && i < jsonArray.length() ; i++) {
                    JSONObject object = null;
                    try {
                        // An element that cannot be read as a JSON object is skipped instead of
                        // aborting the whole page.
                        object = (JSONObject) jsonArray.get(i);
                    } catch (JSONException e) {
                    }
                    if(object != null) {
                        MMPhoto photo = new MMPhoto(object, activity);
                        this.arrayOfPphotosInit.add(photo);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(taskPage != page) return;
            // These resets run for every result that passes the page check, success or not, so the
            // spinner, pull-to-refresh indicator and overlay are cleared and a new bottom load can
            // start.
            waitProgressBar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            isLoadMore = false;
            if(resultFlux.isSuccess() == true && resultFlux.getResultDict()!=null) {
                // On remplit le tableau general
                if(offset == 0) {
                    // offset 0 means a fresh load, so the new page replaces the list; otherwise,
                    // at offset 10 for instance, the second page's items are appended after the
                    // first ten.
                    arrayOfPhotos = arrayOfPphotosInit;
                } else {
                    arrayOfPhotos.addAll(arrayOfPphotosInit);
                }
                // An empty page is taken as the end of the feed, so scrolling to the bottom stops
                // asking for more.
                if(arrayOfPphotosInit == null || arrayOfPphotosInit.size() == 0) {
                    stopLoadBottom = true;
                }
                if(arrayOfPhotos != null && arrayOfPhotos.size() != 0) {
                    photosListView.setVisibility(View.VISIBLE);
                    // When appending, the existing adapter is pointed at the grown list and
                    // notified; a fresh load, or any load while no adapter exists yet, installs a
                    // new adapter instead.
                    if(adapter != null && offset != 0) {
                        adapter.items = arrayOfPhotos;
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new MMPhotoAdapter(activity, R.layout.row_photo, arrayOfPhotos);
                        photosListView.setAdapter(adapter);
                    }
                } else {
                    // When the whole list is empty, its old rows are taken away and the ListView's
                    // visibility is left unchanged.
                    photosListView.setAdapter(null);
                    stopLoadBottom = true;
                }
            } else {
                // En cas d'erreur, l'utilisateur peut toujours recharger avec le swipe
                stopLoadBottom = true;
            }
        }
    }
}
