package fr.galdavo.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.models.MMLive;
import fr.galdavo.utils.MMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Detail screen for one observation. The caller must set `live` before the view is created,
 * because initView reads it without checking.
 */
public class MMLiveDetailFragment extends Fragment {

	public MMLive live;
	private MMMainActivity activity;
	private AdView mAdView;

	/* Fragment */

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be MMMainActivity, or this cast throws ClassCastException. The activity is
		// used for analytics, navigation and resources.
		activity = (MMMainActivity) context;
	}

	/* Vues */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail_live, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs here rather than in onCreateView because initView looks up widgets through
		// getView().
		initView();
		
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "D\u00e9tail live");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "D\u00e9tail live");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		//pub
		mAdView = getView().findViewById(R.id.adView);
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
	
	/* Init view */
	
	public void initView(){
		ImageView backImageView = getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		ImageView tempsImageView = getView().findViewById(R.id.tempsImageView);
		TextView dateTextView = getView().findViewById(R.id.dateTextView);
		TextView villeTextView = getView().findViewById(R.id.villeTextView);
		TextView messageTextView = getView().findViewById(R.id.messageTextView);

		// The drawable name is built from the type, so type 3 gives "temps3". Every type value
		// needs a matching drawable, since getIdentifier returns 0 when none exists and
		// getDrawable(0) throws.
		int imageResource = activity.getResources().getIdentifier("temps"+ live.getType(), "drawable", activity.getPackageName());
		Drawable drawable = activity.getResources().getDrawable(imageResource);
		tempsImageView.setImageDrawable(drawable);

		// format de la date
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			// The stored date must match "yyyy-MM-dd HH:mm:ss".
			date = simpleDateFormat.parse(live.getDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Today shows the label plus the time, so 14:05:00 gives "14h05". Other days also show
		// weekday, day and abbreviated month, in the device's default locale. A date that fails to
		// parse shows no text.
		if(date == null){
			dateTextView.setText("");
		}else if(MMUtils.isSameDay(date, new Date())){
			// si c'est aujourd'hui : heure seule
			SimpleDateFormat displayFormat= new SimpleDateFormat("HH'h'mm");
			dateTextView.setText(getString(R.string.Aujourdhui_a) + " " + displayFormat.format(date));

		}else{
			SimpleDateFormat displayFormat= new SimpleDateFormat("EEEE dd MMM '\u00e0' HH'h'mm");
			dateTextView.setText(displayFormat.format(date));
		}

		villeTextView.setText(live.getVille());
		messageTextView.setText(live.getMessage());

		//chargement image
		ImageView liveImageView = getView().findViewById(R.id.liveImageView);
		// The same placeholder covers loading, an empty URI and a failed download.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.vide)
				.showImageForEmptyUri(R.drawable.vide)
				.showImageOnFail(R.drawable.vide)
				.build();

		// The "?r=" timestamp makes each URL unique, so the memory cache never reuses an earlier
		// copy and the photo is fetched again on each display.
		String imageUrl = "https://app-host.example/adminmeteo/photos_obs/" + live.getIdObservation()+ ".png" + "?r=" + new Date().getTime();
		ImageLoader.getInstance().displayImage(imageUrl, liveImageView, options);
	}
}
