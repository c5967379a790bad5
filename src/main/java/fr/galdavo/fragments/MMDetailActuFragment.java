/*
 * Shows one news article whose JSON object the caller assigns to the public actu field before
 * pushing the fragment. Once the view exists, initView fills the title, formatted date, body text
 * and image from the keys titre, date, texte and id_article, and wires a back button to the host.
 * Then a Firebase event is logged and a banner ad is requested. Each key is read in its own try
 * block, so one absent field leaves only its own view unfilled.
 */
package fr.galdavo.fragments;

import android.content.Context;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MMDetailActuFragment extends Fragment {

    /**
     * Must be set before the fragment reaches onActivityCreated, where initView reads it.
     */
    public JSONObject actu;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    private MMMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires an MMMainActivity host, whose analytics and back navigation this
        // fragment uses.
        activity = ((MMMainActivity)context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_actu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the analytics and ad setup; the view exists here because onCreateView has
        // returned.
        initView();

        Bundle params = new Bundle();
        // The screen is logged with item id and name both set to Détail actu.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Détail actu");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Détail actu");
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

        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation back is delegated to the host activity's back method.
                activity.back(true);
            }
        });

        TextView titreActuTextView = (TextView)getView().findViewById(R.id.titreActuTextView);

        try {
            // If titre is missing, the trace is printed and the title keeps its layout text.
            titreActuTextView.setText(actu.getString("titre"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView dateActuTextView = (TextView)getView().findViewById(R.id.dateActuTextView);
        // Parses yyyy-MM-dd; a malformed value or a missing key leaves formattedDate null, and the
        // date view then keeps its layout text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date formattedDate = null;
        try {
            formattedDate = dateFormat.parse(actu.getString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SimpleDateFormat shortdateFormat = new SimpleDateFormat("EEEE d MMMM");
        if (formattedDate != null) {
            // Capitalise the first letter of the day name
            String dateString = shortdateFormat.format(formattedDate).substring(0,1).toUpperCase() + shortdateFormat.format(formattedDate).substring(1, shortdateFormat.format(formattedDate).length());
            // In a locale whose day names are lower case, a day name such as lundi starts the text
            // as Lundi; the rest is kept as formatted.
            dateActuTextView.setText(dateString);
        }

        TextView descActuTextView = (TextView)getView().findViewById(R.id.descActuTextView);
        try {
            // If texte is missing, the trace is printed and the body keeps its layout text.
            descActuTextView.setText(actu.getString("texte"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView actuImageView = (ImageView)getView().findViewById(R.id.actuImageView);
        DisplayImageOptions options;
        // Same options as the list rows: memory caching, with the vide drawable while loading, for
        // an empty URI and on failure.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();
        try {
            // The URL is the article image path plus id_article and .png, followed by ?r= and the
            // current time in milliseconds. Because that value changes on each call, an image
            // cached under an earlier URL is not reused and the image is fetched anew.
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/images_articles/"+actu.getInt("id_article")+".png?r="+new Date().getTime(), actuImageView, options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
