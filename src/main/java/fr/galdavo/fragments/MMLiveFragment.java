/*
 * Shows live observations under three tabs: a list, a hybrid map with one marker per town, and a
 * photo grid. initViews binds the views and tab listeners, then starts GetLive and GetPhotos.
 * GetLive builds its list on the worker thread and, in onPostExecute, publishes it to
 * arrayOfLives, binds the list and places the markers. Marker tags are indexes into arrayOfLives.
 * Tapping a marker opens a detail screen, or fills detailsListView from arrayOfLivesCartes when
 * other observations share that town. GetPhotos groups photo observations into rows of three for
 * the photo list.
 */
package fr.galdavo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.adapters.MMLiveAdapter;
import fr.galdavo.adapters.MMLivePhotoAdapter;
import fr.galdavo.models.MMLive;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.webservices.MMWebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMLiveFragment extends Fragment {
	private ListView livesListView;
	private MMMainActivity activity;
	/**
	 * arrayOfLives backs the main list and the marker tags; arrayOfLivesCartes holds the tapped
	 * town's observations, and detailsListView's click handler indexes into it, so it must be the
	 * same list given to that view's adapter.
	 */
	private ArrayList<MMLive> arrayOfLives, arrayOfLivesCartes;
	/**
	 * Each inner list is one row of the photo grid, holding at most three observations.
	 */
	private ArrayList<ArrayList<MMLive>> arrayOfPhotos;
	/**
	 * Stays null until the map callback in initViews runs; GetLive checks it before placing
	 * markers.
	 */
	private GoogleMap googleMap;
	private RelativeLayout mapViewLayout;
	private ProgressBar waitProgressBar;
	private TextView listeTextView, carteTextView, photosTextView;
	private ListView detailsListView;
	private ListView photosListView;
	private View listeLineView, carteLineView, photosLineView;
	private AdView mAdView;

	/* Fragment */

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is any other activity; this reference is
		// used for analytics, navigation, resources and the loading overlay.
		activity = (MMMainActivity) context;
	}

	/* Vues */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Analytics
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Live");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Live");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		// getView() is already set here, because onCreateView returned the inflated layout before
		// this callback.
		initViews();

		//pub
		mAdView = (AdView) getView().findViewById(R.id.adView);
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
		//pub
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The banner's resources go with the screen.
		mAdView.destroy();
	}

	/**
	 * Must run after the view exists, since every lookup goes through getView(); it also resets
	 * the three lists, so a second call discards loaded photos and starts both downloads again.
	 */
	public void initViews(){
		
		listeTextView = getView().findViewById(R.id.listeTextView);
		listeLineView = getView().findViewById(R.id.listeLineView);
		carteTextView = getView().findViewById(R.id.carteTextView);
		carteLineView = getView().findViewById(R.id.carteLineView);
		photosTextView = getView().findViewById(R.id.photosTextView);
		photosLineView = getView().findViewById(R.id.photosLineView);
		detailsListView = getView().findViewById(R.id.detailsListView);
		detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MMLiveDetailFragment fragment = new MMLiveDetailFragment();
				// Position indexes arrayOfLivesCartes, the list given to this view's adapter at
				// the marker tap, not arrayOfLives.
				fragment.live  = arrayOfLivesCartes.get(position);
				activity.pushFragment(fragment , true);
				// Hidden after opening the detail, so the town list is closed when the user comes
				// back.
				detailsListView.setVisibility(View.GONE);
			}
		});

		final LinearLayout listeOngletLayout = getView().findViewById(R.id.listeOngletLayout);
		final LinearLayout carteOngletLayout = getView().findViewById(R.id.carteOngletLayout);
		final LinearLayout photosLayout = getView().findViewById(R.id.photosLayout);
		final LinearLayout plusObsLayout = getView().findViewById(R.id.plusObsLayout);
		
		waitProgressBar = getView().findViewById(R.id.waitProgressBar);
		livesListView = getView().findViewById(R.id.livesListView);
		mapViewLayout = getView().findViewById(R.id.mapViewLayout);
		photosListView = getView().findViewById(R.id.photosListView);
		// The map is a child fragment declared in the layout, so it is found through the child
		// manager, not the activity's.
		SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);

		//listener bouton plus d'observations
		plusObsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MMPublierLiveFragment fragment = new MMPublierLiveFragment();
				activity.pushFragment(fragment , true);
			}
		});
		
		supportMapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				googleMap.getUiSettings().setRotateGesturesEnabled(false);

				// Fixed starting view at zoom 7; rotation is disabled just above.
				LatLng mayenne = new LatLng(48.0785146, -0.7669906);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mayenne, 7.0f));
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// The tag is the index set when the marker was added, so it points into
						// the arrayOfLives that was current at that time; every marker added in
						// GetLive gets one.
						final int position = (Integer) marker.getTag();

						// True as soon as some other observation, by id, has the same town name.
						// For example, ids 4 and 9 both in one town give true; a lone observation
						// gives false.
						boolean possedePlusieursObservations = false;
						for (MMLive live : arrayOfLives) {
							if(live.getIdObservation() != arrayOfLives.get(position).getIdObservation()){
								if(live.getVille().equals(arrayOfLives.get(position).getVille())){
									possedePlusieursObservations = true;
									break;
								}
							}
						}

						if(!possedePlusieursObservations){
							MMLiveDetailFragment fragment = new MMLiveDetailFragment();
							fragment.live  = arrayOfLives.get(position);
							activity.pushFragment(fragment , true);

						}else{
							// A new list on each tap; it includes the tapped observation itself,
							// so a town with two observations lists both.
							arrayOfLivesCartes = new ArrayList<MMLive>();

							for (MMLive live : arrayOfLives) {
								if(live.getVille().equals(arrayOfLives.get(position).getVille())){
									arrayOfLivesCartes.add(live);
								}
							}

							final MMLiveAdapter adapter = new MMLiveAdapter(activity, R.layout.row_live, arrayOfLivesCartes);
							detailsListView.setAdapter(adapter);
							detailsListView.setVisibility(View.VISIBLE);
						}
						// Returning true consumes the tap, so the map does not run its default
						// marker behaviour, such as the info window.
						return true;
					}
				});
			}
		});
		
		// Each tab handler sets its own underline and colours, greys the other two and swaps which
		// content views are visible; the list tab also closes the town list.
		listeOngletLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listeLineView.setVisibility(View.VISIBLE);
				carteLineView.setVisibility(View.GONE);
				photosLineView.setVisibility(View.GONE);
				listeTextView.setTextColor(getResources().getColor(R.color.colorPrincipalBleu));
				listeTextView.setBackgroundColor(Color.WHITE);
				carteTextView.setTextColor(Color.rgb(105,105,105));
				carteTextView.setBackgroundColor(Color.rgb(225,225,225));
				photosTextView.setTextColor(Color.rgb(105,105,105));
				photosTextView.setBackgroundColor(Color.rgb(225,225,225));
				mapViewLayout.setVisibility(View.GONE);
				livesListView.setVisibility(View.VISIBLE);
				plusObsLayout.setVisibility(View.VISIBLE);
				detailsListView.setVisibility(View.GONE);
				photosListView.setVisibility(View.GONE);
			}
		});
		
		carteOngletLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listeLineView.setVisibility(View.GONE);
				carteLineView.setVisibility(View.VISIBLE);
				photosLineView.setVisibility(View.GONE);
				carteTextView.setTextColor(getResources().getColor(R.color.colorPrincipalBleu));
				carteTextView.setBackgroundColor(Color.WHITE);
				listeTextView.setTextColor(Color.rgb(105,105,105));
				listeTextView.setBackgroundColor(Color.rgb(225,225,225));
				photosTextView.setTextColor(Color.rgb(105,105,105));
				photosTextView.setBackgroundColor(Color.rgb(225,225,225));
				mapViewLayout.setVisibility(View.VISIBLE);
				livesListView.setVisibility(View.GONE);
				plusObsLayout.setVisibility(View.GONE);
				photosListView.setVisibility(View.GONE);
			}
		});
		
		photosLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listeLineView.setVisibility(View.GONE);
				carteLineView.setVisibility(View.GONE);
				photosLineView.setVisibility(View.VISIBLE);
				photosTextView.setTextColor(getResources().getColor(R.color.colorPrincipalBleu));
				photosTextView.setBackgroundColor(Color.WHITE);
				listeTextView.setTextColor(Color.rgb(105,105,105));
				listeTextView.setBackgroundColor(Color.rgb(225,225,225));
				carteTextView.setTextColor(Color.rgb(105,105,105));
				carteTextView.setBackgroundColor(Color.rgb(225,225,225));
				mapViewLayout.setVisibility(View.GONE);
				livesListView.setVisibility(View.GONE);
				plusObsLayout.setVisibility(View.GONE);
				photosListView.setVisibility(View.VISIBLE);
			}
		});
		
		// The lists must exist before the tasks start: GetPhotos appends to arrayOfPhotos, and GetLive
		// replaces arrayOfLives when it ends.
		arrayOfLives = new ArrayList<MMLive>();
		arrayOfLivesCartes = new ArrayList<MMLive>();
		arrayOfPhotos = new ArrayList<ArrayList<MMLive>>();
		// The two tasks work independently: GetLive fills the list and map, GetPhotos the photo
		// grid.
		new GetLive().startTask();
		new GetPhotos().startTask();
	}
	
	/**
	 * Only the list and map are reloaded; the photo grid keeps its data. The shown list stays
	 * until the new one replaces it.
	 */
	public void refresh(){
		// A new task is needed because each task object is started once here; its onPostExecute
		// clears and redraws the markers, so repeated refreshes do not stack them.
		new GetLive().startTask();
	}
	
	/* Asynctask */

	@SuppressLint("StaticFieldLeak")
	public class GetLive extends MMAsyncTask{
		/**
		 * Set on the worker thread and read again in onPostExecute to decide whether to update the
		 * screen.
		 */
		public MMResultFlux resultFlux;
		// Filled on the worker thread, and handed to the screen only in onPostExecute.
		private ArrayList<MMLive> lives = new ArrayList<MMLive>();
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = MMWebServices.getLive(activity);
			// Only a successful response that carries a result object is parsed; otherwise lives
			// stays empty and the screen keeps its data.
			if (resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
				JSONArray array = null;
				try {
					array = resultFlux.getResultDict().getJSONArray("observations");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONObject obs;
				for (int i = 0, count = array.length(); i< count; i++){

					// Reset each pass, so an entry whose read throws JSONException is skipped and
					// does not repeat the previous observation.
					obs = null;
					try {
						obs = (JSONObject) array.get(i);
					} catch (JSONException e) {
					}
					if(obs != null){
						MMLive live = new MMLive(obs, activity);
						lives.add(live);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Both loading indicators are hidden whether or not the request succeeded.
			waitProgressBar.setVisibility(View.GONE);
			activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
			if (resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
					// The field is replaced rather than filled in place, so the click handler
					// below, which reads arrayOfLives at tap time, always sees the latest list.
					arrayOfLives = lives;

					// The adapter is only set when at least one observation came back.
					if(arrayOfLives.size() > 0){
						MMLiveAdapter adapter = new MMLiveAdapter(activity, R.layout.row_live, arrayOfLives);
						livesListView.setAdapter(adapter);
					}
					livesListView.setVisibility(View.VISIBLE);

					livesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {
							MMLiveDetailFragment fragment = new MMLiveDetailFragment();
							fragment.live  = arrayOfLives.get(position);
							activity.pushFragment(fragment , true);
						}
					});

					// The map may not be ready yet: the markers are then placed once it is.
					if (googleMap == null) {
						((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap map) {
								// Reruns this whole method once the map is ready: the list is
								// bound again, and if googleMap is still null the method waits for
								// the map once more.
								onPostExecute(result);
							}
						});
						return;
					}
					// Clearing first keeps markers from earlier loads from piling up on refresh.
					googleMap.clear();
					// Starts at -1 so that after the increment i equals the observation's index.
					// For towns A, A, B, markers get tags 0 and 2, and index 1 gets no marker.
					int i = -1;
					List<String> villesDejaMarquees = new ArrayList<String>();

					for (final MMLive live : arrayOfLives) {
						i++;
						// Only the first observation of each town name gets a marker; the others
						// are reached through the town list on tap.
						if(villesDejaMarquees.contains(live.getVille())){
							continue;
						}
						villesDejaMarquees.add(live.getVille());
						 googleMap.addMarker(new MarkerOptions()
								.position(new LatLng(live.getLatitude(), live.getLongitude()))
								.title(live.getVille())
								 .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("temps"+live.getType(),80, 80)))
						).setTag(i);
					}
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class GetPhotos extends MMAsyncTask{
		public MMResultFlux resultFlux;
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = MMWebServices.getLivePhotos(activity);
			if (resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
				JSONArray array = null;
				try {
					array = resultFlux.getResultDict().getJSONArray("observations");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject obs;
				// Rows are built on the worker thread and appended straight to the shared
				// arrayOfPhotos, which initViews creates before this task starts.
				ArrayList<MMLive> arrayOfSimpleLives = new ArrayList<>();
				int count = 0;
				for (int i = 0, count_flux = array.length(); i< count_flux; i++){
					obs = null;
					try {
						obs = (JSONObject) array.get(i);
					} catch (JSONException e) {
					}
					if(obs != null){
						MMLive live = new MMLive(obs, activity);

						arrayOfSimpleLives.add(live);
						count ++;

						// regroupement des photos par lignes de 3
						if(count == 3){
							arrayOfPhotos.add(arrayOfSimpleLives);
							arrayOfSimpleLives = new ArrayList<>();
							count = 0;
						}
					}
				}
				if(arrayOfSimpleLives.size() > 0){
					arrayOfPhotos.add(arrayOfSimpleLives);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Bound even when the request failed, in which case the grid is empty.
			MMLivePhotoAdapter adapter = new MMLivePhotoAdapter(activity, R.layout.row_live_photo, arrayOfPhotos);
			photosListView.setAdapter(adapter);
		}
	}

	/* Other */

	public Bitmap resizeMapIcons(String iconName,int width, int height){
		// The drawable is looked up by name at run time, so iconName must match a drawable
		// resource in the app's package.
		Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(),getResources().getIdentifier(iconName, "drawable", activity.getPackageName()));
		// The filter flag is false, so scaling uses nearest-neighbour sampling with no smoothing.
		return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
	}

}
