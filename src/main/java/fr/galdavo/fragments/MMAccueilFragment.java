/*
 * Builds the home screen of a weather app for one of three cities: today's forecast card, up to
 * nine more day columns, sunrise and sunset, a vigilance banner, the first news article and a row
 * of photos. On creation it loads a banner ad, logs an analytics event, steps a visit counter that
 * sometimes shows an interstitial ad, and then calls loadInit. After a one-second delay, loadInit
 * either asks for a city or calls loadUI. loadUI starts four chained tasks: GetEphemeride,
 * GetPrev, GetVigilance and GetAccueil. Each task stores its result in a fragment field and starts
 * the next, and the last one calls loadUIAfterGetDatas to build the views from those fields.
 * onResume repeats the whole load when the saved refresh stamp is more than 240 seconds old.
 */
package fr.galdavo.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import fr.galdavo.models.MMPhoto;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAppPreferences;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.utils.MMUtils;
import fr.galdavo.webservices.MMWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMAccueilFragment extends Fragment {
    /**
     * Host activity, set in onAttach. The cast there means the fragment can only be attached to an
     * MMMainActivity. It supplies preferences, analytics, the shared loading overlay and
     * pushFragment for navigation.
     */
    private MMMainActivity activity;

    /**
     * The "vigilance" object from the last successful GetVigilance. While it is null,
     * refreshVigilance hides the banner.
     */
    private JSONObject vigilance;
    /**
     * The "forecast" array. Element 0 fills today's card and elements 1 to 9 fill the day columns.
     * The same index is passed to the detail screen as its day.
     */
    private JSONArray arrayOfPrevisions;
    /**
     * The whole result dictionary of the ephemeris service. Sunrise and sunset are read from its
     * nested "ephemeride" object.
     */
    private JSONObject ephemeride;
    /**
     * GetAccueil replaces this with a new list on every run, before any parsing. It is therefore
     * non-null by the time loadUIAfterGetDatas iterates it.
     */
    private ArrayList<MMPhoto> arrayOfPhotos;
    /**
     * Only element 0 is displayed, and it is read again when its block is tapped.
     */
    private JSONArray articles;

    /**
     * Set in onActivityCreated so that the first onResume after creation only records the refresh
     * stamp, because onActivityCreated has already started a load through loadInit.
     */
    private boolean isStart;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException is thrown here if the host is any other activity type.
        this.activity = (MMMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_accueil, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Pub
        mAdView = (AdView) this.getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the ad is closed.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }
        });

        // Firebase
        Bundle analyticsBundle = new Bundle();
        // Logs a SELECT_CONTENT event whose item id and name are both "Accueil" and whose content
        // type is "view". This happens each time the fragment's view is created.
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Accueil");
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Accueil");
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);


        this.isStart = true;

        // Ads
        MMAppPreferences preferences = new MMAppPreferences(this.activity);

        // Visit counter kept in preferences. Trace: the first visit stores "1", and the next three
        // visits store 2, 3 and 4. The visit that reads 4 loads an interstitial and resets the
        // counter to 1. So the interstitial comes on the fifth visit and then on every fourth
        // visit after it.
        String counter_inter_accueil = preferences.getVariable("cpt_inter_accueil");
        if (counter_inter_accueil == null) {
            preferences.saveVariable("cpt_inter_accueil", "1");
        } else {
            int number = Integer.parseInt(counter_inter_accueil);

            // Interstitial Ad
            if (number == 4) {
                mInterstitialAd = new InterstitialAd(this.activity);
                mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                AdRequest adInterRequest = new AdRequest.Builder().build();

                // The ad is shown from onAdLoaded, as soon as it finishes loading. If loading
                // fails nothing appears, yet the counter has still been reset.
                mInterstitialAd.loadAd(adInterRequest);
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the ad is closed.
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when the ad is displayed.
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        mInterstitialAd.show();
                    }
                });

                // On remet le compteur a 1
                number = 1;
            } else {
                // Any value other than 4 just advances. The stored string must parse as an int, or
                // parseInt throws here.
                number++;
            }
            // Reached only when a counter already existed. A first visit stores "1" in the null
            // branch instead.
            preferences.saveVariable("cpt_inter_accueil", "" + number);
        }

        // Load Init
        this.loadInit();
    }

    /**
     * Called from onActivityCreated and from onResume. Both branches post their work to a Handler
     * tied to the calling thread's looper, with a 1000 ms delay. The city chooser or the data load
     * therefore begins one second after this returns.
     */
    public void loadInit() {
        MMAppPreferences preferences = new MMAppPreferences(this.activity);

        // Ville / Prevision
        String select_ville = preferences.getVariable("select_ville");

        // A null value means no city has been chosen yet, so the chooser opens instead of the
        // load.
        if (select_ville == null) {
            // Demande de choix de la ville
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MMAccueilFragment.this.selectVille();
                }
            }, 1000);
        } else {
            // Chargement prevision
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MMAccueilFragment.this.loadUI();
                }
            }, 1000);
        }
    }

    /**
     * Also opened by the location icon on the rendered page. Choices 0, 1 and 2 are stored as the
     * strings "1", "2" and "3". loadUIAfterGetDatas parses them back to pick the title, so the
     * order of items here must match those numbers.
     */
    public void selectVille() {
        final MMAppPreferences preferences = new MMAppPreferences(this.activity);

        // On ouvre une boite d'alerte
        final CharSequence[] items = new CharSequence[]{getString(R.string.CHATEAU_GONTIER_SUR_MAYENNE),
                getString(R.string.LAVAL), getString(R.string.MAYENNE)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.getString(R.string.Merci_de_choisir_votre_ville));
        // Non-cancelable: back and outside taps do not close it, so the user must pick a city.
        builder.setCancelable(false);
        // -1 means no item starts checked. A single tap both saves the choice and closes the
        // dialog.
        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Save preference
                        if (item == 0) {
                            preferences.saveVariable("select_ville", "1");
                        } else if (item == 1) {
                            preferences.saveVariable("select_ville", "2");
                        } else if (item == 2) {
                            preferences.saveVariable("select_ville", "3");
                        }

                        // loadUI only shows the overlay and starts the first task, so it returns
                        // at once and the dialog closes right after.
                        MMAccueilFragment.this.loadUI();

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadUI() {
        // On charge nos webservices
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Only the first task is started here. Each task's onPostExecute starts the next one, so
        // the four requests run one after another, never in parallel.
        new GetEphemeride().startTask();
    }

    /**
     * Last step of the task chain. It returns early if the fragment's view no longer exists, for
     * example when the user left the screen while the requests were running.
     */
    public void loadUIAfterGetDatas() {
        if(getView()==null)
            return;

        MMAppPreferences preferences = new MMAppPreferences(this.activity);

        // Check Internet
        boolean internet = true;
        // Only the ephemeris and the forecast decide whether the page can render. Those two fields
        // are overwritten only on a successful fetch. So after an earlier success, a failed
        // refresh still renders the data already held instead of showing the alert. A forecast
        // with no day has no today's card to show either.
        if (this.ephemeride == null || this.arrayOfPrevisions == null || this.arrayOfPrevisions.length() == 0) {
            internet = false;
        }

        if (internet == false) {
            // Empty title, and an OK button whose handler does nothing, so the dialog simply
            // closes.
            new AlertDialog.Builder(this.activity).setTitle("").setMessage(getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_consulter_les_previsions)).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create().show();
        } else {
            // Load UI
            if(getView()==null)
                return;
            // The second getView check above guards against the view going away during the alert
            // branch test. From here on every findViewById assumes a live view.
            TextView titreTextView = (TextView) this.getView().findViewById(R.id.titreTextView);

            // Stored values 1, 2 and 3 map to the three city names. Any other number leaves the
            // title as the layout set it.
            if (Integer.parseInt(preferences.getVariable("select_ville")) == 1) {
                titreTextView.setText(getString(R.string.CHATEAU_GONTIER_SUR_MAYENNE));
            } else if (Integer.parseInt(preferences.getVariable("select_ville")) == 2) {
                titreTextView.setText(getString(R.string.LAVAL));
            } else if (Integer.parseInt(preferences.getVariable("select_ville")) == 3) {
                titreTextView.setText(getString(R.string.MAYENNE));
            }

            // Location Image
            ImageView locationImageView = (ImageView) this.getView().findViewById(R.id.locationImageView);

            // Tapping the location icon reopens the chooser, and a new choice restarts the whole
            // load.
            locationImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MMAccueilFragment.this.selectVille();
                }
            });

            LinearLayout previsionsLayout = (LinearLayout) getView().findViewById(R.id.previsionsLayout);
            // Cleared first so that a reload replaces the cards instead of appending a second set.
            previsionsLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(this.activity);

            // Aujourd'hui
            LinearLayout todayLayout = (LinearLayout) inflater.inflate(R.layout.view_today, null);

            // Jour
            TextView jourTextView = (TextView) todayLayout.findViewById(R.id.jourTextView);

            // The pattern "EEEE" gives the full day name in the default locale. The next line
            // upper-cases its first letter, e.g. "lundi" becomes "Lundi". Today's card uses the
            // device clock, not the datetime of forecast element 0.
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("EEEE");
            Date currentDate = new Date();
            String dayOfWeek = "" + currentDateFormat.format(currentDate);
            jourTextView.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1, dayOfWeek.length()));

            // Date
            TextView dateJourTextView = (TextView) todayLayout.findViewById(R.id.dateJourTextView);

            // Day/month/four-digit-year form, also taken from the device clock.
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String selectedDate = monthDateFormat.format(new Date());
            dateJourTextView.setText(selectedDate);

            // Sunrise, Sunset
            TextView sunriseTextView = (TextView) todayLayout.findViewById(R.id.sunriseTextView);
            TextView sunsetTextView = (TextView) todayLayout.findViewById(R.id.sunsetTextView);
            try {
                // Sunrise and sunset are read separately, so a missing key blanks only its own
                // field and the other can still show.
                sunriseTextView.setText(ephemeride.getJSONObject("ephemeride").getString("sunrise"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                sunsetTextView.setText(ephemeride.getJSONObject("ephemeride").getString("sunset"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject message = null;

            try {
                // Forecast element 0 is today. The check in the alert branch guarantees at least
                // one element exists here.
                message = (JSONObject) this.arrayOfPrevisions.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Temps
            ImageView tempsImageView = (ImageView) todayLayout.findViewById(R.id.tempsImageView);

            try {
                // MMUtils turns the integer weather code into both the icon resource and the
                // label.
                tempsImageView.setImageResource(MMUtils.getTempsImage
                        (message.getInt("weather")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView tempsTextView = (TextView) todayLayout.findViewById(R.id.tempsTextView);
            try {
                tempsTextView.setText(MMUtils.getTempsString(message.getInt("weather")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Temperatures
            TextView tminTextView = (TextView) todayLayout.findViewById(R.id.tminTextView);
            TextView tmaxTextView = (TextView) todayLayout.findViewById(R.id.tmaxTextView);

            try {
                // Temperatures are integers followed by a degree sign. The next four blocks colour
                // both the text and the pill background from the same value.
                tminTextView.setText("" + message.getInt("tmin") + "°");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                tmaxTextView.setText("" + message.getInt("tmax") + "°");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                tminTextView.setTextColor(MMUtils.getColorTextForTemp(message.getInt("tmin")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                tmaxTextView.setTextColor(MMUtils.getColorTextForTemp(message.getInt("tmax")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cast requires the tmin view's background in view_today to be a GradientDrawable.
            // setColor then recolours that drawable in place.
            GradientDrawable tminShape = (GradientDrawable) tminTextView.getBackground();

            try {
                tminShape.setColor(MMUtils.getColorForTemp(message.getInt("tmin")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            GradientDrawable tmaxShape = (GradientDrawable) tmaxTextView.getBackground();

            try {
                tmaxShape.setColor(MMUtils.getColorForTemp(message.getInt("tmax")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Pluie
            TextView pluieTextView = (TextView) todayLayout.findViewById(R.id.pluieTextView);
            try {
                // One decimal place in the default locale. Under a comma-decimal locale 1.27
                // becomes "1,3", and the replace turns it into "1.3mm".
                pluieTextView.setText((String.format("%.1f", message.getDouble("rr10")) + "mm").replace(",", "."));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Soleil
            TextView soleilTextView = (TextView) todayLayout.findViewById(R.id.soleilTextView);
            try {
                // sun_hours is read as an int and shown with " h". wind10m below is shown with "
                // km/h".
                soleilTextView.setText("" + message.getInt("sun_hours") + " h");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Vent
            TextView windTextView = (TextView) todayLayout.findViewById(R.id.windTextView);

            try {
                windTextView.setText("" + message.getInt("wind10m") + " km/h");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Today's card always opens the detail screen at day 0, which is the first forecast
            // element.
            final int iFinal = 0;
            todayLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MMDetailPrevFragment fragment = new MMDetailPrevFragment();
                    fragment.day = iFinal;

                    MMAccueilFragment.this.activity.pushFragment(fragment, true);
                }
            });

            previsionsLayout.addView(todayLayout);

            // The loop starts at 0 only to skip it, because element 0 already filled today's card.
            // Each later day adds a divider first and then its column.
            for (int i = 0; i < this.arrayOfPrevisions.length(); i++) {
                message = null;
                if (i != 0) {
                    try {
                        message = (JSONObject) this.arrayOfPrevisions.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A 1 dp wide white line, as tall as the row, separates consecutive columns.
                    View verticalLineView = new View(this.activity);
                    verticalLineView.setBackgroundColor(Color.WHITE);
                    verticalLineView.setLayoutParams(new LinearLayout.LayoutParams(MMUtils.getValueInDP(this.activity, 1), LinearLayout.LayoutParams.MATCH_PARENT));
                    previsionsLayout.addView(verticalLineView);

                    // JourLayout
                    RelativeLayout jourLayout = (RelativeLayout) inflater.inflate(R.layout.view_day, null);

                    // Date
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    try {
                        // yyyy-MM-dd is matched from the start of the string, and parse(String)
                        // ignores any trailing text, so a datetime carrying a time after the date
                        // still parses.
                        date = df.parse(message.getString("datetime"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Without a readable datetime, the day's name and date keep their layout text.
                    if (date != null) {
                        // Jour
                        TextView jourTextView2 = (TextView) jourLayout.findViewById(R.id.jourTextView);
                        SimpleDateFormat currentDateFormat2 = new SimpleDateFormat("EEEE");
                        String dayOfWeek2 = "" + currentDateFormat2.format(date);
                        // Short day name: an upper-cased first letter, the next two characters and
                        // a dot. For example "mardi" becomes "Mar.". This relies on day names
                        // being at least three characters long.
                        jourTextView2.setText(dayOfWeek2.substring(0, 1).toUpperCase() + dayOfWeek2.substring(1, 3) + ".");

                        // Date
                        TextView dateJourTextView2 = (TextView) jourLayout.findViewById(R.id.dateJourTextView);

                        SimpleDateFormat monthDateFormat2 = new SimpleDateFormat("dd/MM/yyyy");

                        String selectedDate2 = monthDateFormat2.format(date);
                        dateJourTextView2.setText(selectedDate2);
                    }

                    // Temps
                    ImageView tempsImageView2 = (ImageView) jourLayout.findViewById(R.id.tempsImageView);

                    try {
                        // Same field reading as today's card, so the two layouts need matching
                        // view ids.
                        tempsImageView2.setImageResource(MMUtils.getTempsImage(message.getInt("weather")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TextView tempsTextView2 = (TextView) jourLayout.findViewById(R.id.tempsTextView);
                    try {
                        tempsTextView2.setText(MMUtils.getTempsString(message.getInt("weather")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Temperatures
                    TextView tminTextView2 = (TextView) jourLayout.findViewById(R.id.tminTextView);
                    TextView tmaxTextView2 = (TextView) jourLayout.findViewById(R.id.tmaxTextView);
                    try {
                        tminTextView2.setText("" + message.getInt("tmin") + "°");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        tmaxTextView2.setText("" + message.getInt("tmax") + "°");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tminTextView2.setTextColor(MMUtils.getColorTextForTemp(message.getInt("tmin")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        tmaxTextView2.setTextColor(MMUtils.getColorTextForTemp(message.getInt("tmax")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // As on today's card, this cast requires view_day's tmin background to be a
                    // GradientDrawable.
                    GradientDrawable tminShape2 = (GradientDrawable) tminTextView2.getBackground();

                    try {
                        tminShape2.setColor(MMUtils.getColorForTemp(message.getInt("tmin")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GradientDrawable tmaxShape2 = (GradientDrawable) tmaxTextView2.getBackground();

                    try {
                        tmaxShape2.setColor(MMUtils.getColorForTemp(message.getInt("tmax")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Pluie
                    TextView pluieTextView2 = (TextView) jourLayout.findViewById(R.id.pluieTextView);
                    try {
                        pluieTextView2.setText((String.format("%.1f", message.getDouble("rr10")) + "mm").replace(",", "."));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Soleil
                    TextView soleilTextView2 = (TextView) jourLayout.findViewById(R.id.soleilTextView);
                    try {
                        soleilTextView2.setText("" + message.getInt("sun_hours") + " h");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Vent
                    TextView windTextView2 = (TextView) jourLayout.findViewById(R.id.windTextView);
                    try {
                        windTextView2.setText("" + message.getInt("wind10m") + " km/h");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // On ajoute le jourLayout
                    previsionsLayout.addView(jourLayout);

                    // Action
                    final int iFinal2 = i;
                    // Each listener captures its own copy of i, so each column opens the detail
                    // screen for the day it shows.
                    jourLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            MMDetailPrevFragment fragment = new MMDetailPrevFragment();
                            fragment.day = iFinal2;

                            MMAccueilFragment.this.activity.pushFragment(fragment, true);
                        }
                    });

                    // On s'arrete au dixieme jour
                    if (i == 9) {
                        // The break fires after index 9 has been added. That gives at most nine
                        // columns after today, ten days in all, however long the forecast array
                        // is.
                        break;
                    }
                }
            }

            // Actualites
            ImageView actuImageView = (ImageView) getView().findViewById(R.id.actuImageView);
            TextView actuTitreTextView = (TextView) getView().findViewById(R.id.actuTitreTextView);
            TextView actuEnteteTextView = (TextView) getView().findViewById(R.id.actuEnteteTextView);
            TextView actuTagsTextView = (TextView) getView().findViewById(R.id.actuTagsTextView);

            JSONObject article = null;

            // An empty array makes get(0) throw. The catch leaves article null, which hides the
            // block just like a missing list.
            try {
                if (articles != null)
                    article = (JSONObject) articles.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // One options object serves the article image and every photo. It caches in memory and
            // shows the "vide" drawable while loading, for an empty URI and on failure.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnLoading(R.drawable.vide)
                    .showImageForEmptyUri(R.drawable.vide)
                    .showImageOnFail(R.drawable.vide)
                    .build();
            // Without an article, the article block is not shown.
            if (article != null) {
                try {
                    // The URL ends with the article id plus the current time in milliseconds. It
                    // differs on every render, so the memory cache never holds a match and the
                    // image is fetched again.
                    ImageLoader.getInstance().displayImage("https://meteo-app.example/adminmeteo/images_articles/" + article.getInt("id_article") + ".png?r=" + new Date().getTime(), actuImageView, options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // All three fields share one try. If "titre" or "entete" is missing, the
                    // fields after it are not set.
                    actuTitreTextView.setText(article.getString("titre"));
                    actuEnteteTextView.setText(article.getString("entete"));
                    actuTagsTextView.setText(article.getString("tags"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LinearLayout actuLayout = (LinearLayout) getView().findViewById(R.id.actuLayout);

                actuLayout.setVisibility(View.VISIBLE);

                actuLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MMDetailActuFragment fragment = new MMDetailActuFragment();
                        try {
                            // Re-reads element 0 of the field when tapped. If a later fetch has
                            // replaced the array, the tap opens the current first article.
                            fragment.actu = (JSONObject) articles.get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MMAccueilFragment.this.activity.pushFragment(fragment, true);
                    }
                });
            }

            // Photos
            LinearLayout photosLayout = (LinearLayout) getView().findViewById(R.id.photosLayout);

            // The row is made visible even when the list is empty. It then shows no photos.
            photosLayout.setVisibility(View.VISIBLE);

            LinearLayout photosContentLayout = (LinearLayout) getView().findViewById(R.id.photosContentLayout);

            photosContentLayout.removeAllViews();

            // Each photo becomes a 100 dp square center-cropped image followed by a 1 dp divider,
            // so a divider also trails the last photo.
            for (final MMPhoto photo : this.arrayOfPhotos) {
                final ImageView photoImageView;

                photoImageView = new ImageView(this.activity);

                photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                photoImageView.setLayoutParams(new LinearLayout.LayoutParams(MMUtils.getValueInDP(this.activity, 100), MMUtils.getValueInDP(this.activity, 100)));

                // The image URL is the service's image base, then the photo id, then ".png".
                ImageLoader.getInstance().displayImage(MMWebServices.kImage + photo.getIdPhoto() + ".png", photoImageView, options);

                photosContentLayout.addView(photoImageView);

                // Ligne
                View verticalLineView = new View(this.activity);
                verticalLineView.setBackgroundColor(Color.WHITE);
                verticalLineView.setLayoutParams(new LinearLayout.LayoutParams(MMUtils.getValueInDP(this.activity, 1), LinearLayout.LayoutParams.MATCH_PARENT));

                photosContentLayout.addView(verticalLineView);

                // Action
                photoImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MMPhotoFragment fragment = new MMPhotoFragment();
                        fragment.photo = photo;
                        MMAccueilFragment.this.activity.pushFragment(fragment, true);
                    }
                });
            }

            // Vigilance
            this.refreshVigilance();
        }
    }

    /**
     * Called only from loadUIAfterGetDatas after its view check, so getView() is non-null here.
     * Colour codes 0 to 3 give a green, yellow, orange or red background. Yellow gets black text
     * and the others white. Any other code keeps the previous background and text colour.
     */
    public void refreshVigilance() {
        // Vigilance
        TextView vigilanceTextView = (TextView) this.getView().findViewById(R.id.vigilanceTextView);

        LinearLayout vigilanceLayout = (LinearLayout) this.getView().findViewById(R.id.vigilanceLayout);
        final int color_green = Color.rgb(53, 206, 93);
        final int color_yellow = Color.rgb(254, 252, 57);
        final int color_orange = Color.rgb(253, 188, 46);
        final int color_red = Color.rgb(250, 24, 29);

        try {
            // The null check runs first, so getInt is never called on a missing object. A missing
            // "is_vigi" key throws instead, and the catch leaves the banner as it was.
            if (this.vigilance == null || this.vigilance.getInt("is_vigi") == 0) {
                vigilanceLayout.setVisibility(View.GONE);
            } else {
                vigilanceLayout.setVisibility(View.VISIBLE);

                vigilanceTextView.setText(vigilance.getString("titre"));

                if (vigilance.getInt("couleur") == 0) {
                    vigilanceLayout.setBackgroundColor(color_green);
                    vigilanceTextView.setTextColor(Color.WHITE);
                } else if (vigilance.getInt("couleur") == 1) {
                    vigilanceLayout.setBackgroundColor(color_yellow);
                    vigilanceTextView.setTextColor(Color.BLACK);
                } else if (vigilance.getInt("couleur") == 2) {
                    vigilanceLayout.setBackgroundColor(color_orange);
                    vigilanceTextView.setTextColor(Color.WHITE);
                } else if (vigilance.getInt("couleur") == 3) {
                    vigilanceLayout.setBackgroundColor(color_red);
                    vigilanceTextView.setTextColor(Color.WHITE);
                }

                vigilanceLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MMVigilanceFragment fragment = new MMVigilanceFragment();
                        // The detail screen receives the same object that is displayed, not a
                        // fresh copy fetched on tap.
                        fragment.vigilance = vigilance;
                        MMAccueilFragment.this.activity.pushFragment(fragment, true);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second link of the chain. doInBackground stores the service result, and onPostExecute pulls
     * "forecast" out of it. GetVigilance is started whether or not the fetch succeeded.
     */
    public class GetPrev extends MMAsyncTask {
        public MMResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            this.resultFlux = MMWebServices.getPrevision(MMAccueilFragment.this.activity);

            return null;
        }

        protected void onPostExecute(Void result) {
            JSONArray array = null;

            if (this.resultFlux != null && this.resultFlux.getResultDict() != null) {
                try {
                    array = this.resultFlux.getResultDict().getJSONArray("forecast");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed or keyless fetch leaves the previous array in place, which the existing
            // render comment relies on.
            if (array != null) {
                MMAccueilFragment.this.arrayOfPrevisions = array;
            }

            // On rafraichit la vigilance
            new GetVigilance().startTask();
        }
    }

    /**
     * First link of the chain, started by loadUI. The whole result dictionary is kept only when
     * present, and GetPrev is started in every case.
     */
    public class GetEphemeride extends MMAsyncTask {
        public MMResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            this.resultFlux = MMWebServices.getEphemeride(MMAccueilFragment.this.activity);

            return null;
        }

        protected void onPostExecute(Void result) {
            if (this.resultFlux != null && this.resultFlux.getResultDict() != null) {
                MMAccueilFragment.this.ephemeride = this.resultFlux.getResultDict();
            }

            // Prevision
            new GetPrev().startTask();

        }
    }

    /**
     * Third link. It hides the activity's loading overlay before the photos and articles are
     * fetched, then starts GetAccueil.
     */
    public class GetVigilance extends MMAsyncTask {
        public MMResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            this.resultFlux = MMWebServices.getVigilance(MMAccueilFragment.this.activity);

            return null;
        }

        protected void onPostExecute(Void result) {
            if (this.resultFlux != null && this.resultFlux.getResultDict() != null) {
                try {
                    MMAccueilFragment.this.vigilance = this.resultFlux.getResultDict().getJSONObject("vigilance");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            MMAccueilFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            // On rafraichit les photos
            new GetAccueil().startTask();
        }
    }

    /**
     * Final link. It fills the photos list and the articles, hides the overlay once more, then
     * renders the page.
     */
    public class GetAccueil extends MMAsyncTask {
        public MMResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            this.resultFlux = MMWebServices.getAccueil(MMAccueilFragment.this.activity);

            return null;
        }

        protected void onPostExecute(Void result) {

            JSONArray photos = null;

            // Reset before parsing, so a failed fetch leaves an empty photo row instead of
            // repeating old photos.
            MMAccueilFragment.this.arrayOfPhotos = new ArrayList<>();

            // Photos come only from a result that reports isSuccess() and has a dictionary.
            if (this.resultFlux.isSuccess() && this.resultFlux.getResultDict() != null) {
                try {
                    photos = this.resultFlux.getResultDict().getJSONArray("photos");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The null test in the loop condition makes a missing "photos" key produce zero
                // iterations.
                for (int i = 0; photos != null && i < photos.length(); i++) {
                    JSONObject message = null;

                    try {
                        // An element whose get fails leaves message null and is skipped without
                        // logging.
                        message = (JSONObject) photos.get(i);
                    } catch (JSONException e) {

                    }

                    if (message != null) {
                        MMPhoto photo = new MMPhoto(message, MMAccueilFragment.this.activity);

                        MMAccueilFragment.this.arrayOfPhotos.add(photo);
                    }
                }
            }

            // Articles
            if (this.resultFlux != null && this.resultFlux.getResultDict() != null) {
                try {
                    MMAccueilFragment.this.articles = this.resultFlux.getResultDict().getJSONArray("articles");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            MMAccueilFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            // Called even when every fetch failed. loadUIAfterGetDatas then decides between the
            // alert and the rendered page.
            MMAccueilFragment.this.loadUIAfterGetDatas();
        }
    }

    /**
     * Three cases. The first resume after creation only records a stamp. Without a stamp it
     * reloads and records one. Otherwise it reloads only when the stamp is more than 240 seconds
     * old.
     */
    @Override
    public void onResume() {
        super.onResume();

        MMAppPreferences preferences = new MMAppPreferences(this.activity);

        if (this.isStart) {
            this.isStart = false;

            // On enregistre une date
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Local-time stamp in the same pattern that the else branch parses back.
            preferences.saveVariable("update_accueil", "" + dateFormat.format(new Date()));
        } else {
            if (preferences.getVariable("update_accueil") == null) {
                this.loadInit();

                // On enregistre une date
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                preferences.saveVariable("update_accueil", "" + dateFormat.format(new Date()));
            } else {
                String savedUpdateAccueil = preferences.getVariable("update_accueil");

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // A stamp that can't be read counts as an old one, so the page reloads.
                Date dateUpdateAccueil = new Date(0);
                try {
                    dateUpdateAccueil = sdf.parse(savedUpdateAccueil);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Date dateNow = new Date();

                // Milliseconds are divided down to whole seconds, matching the second precision of
                // the stamp.
                int dateNowInSeconds = (int) (dateNow.getTime() / 1000);
                int updateInSeconds = (int) (dateUpdateAccueil.getTime() / 1000);

                int diffInSeconds = dateNowInSeconds - updateInSeconds;

                // Strictly more than 240. Trace: a stamp at 1000 s and a resume at 1240 s give a
                // difference of 240, so no reload. At 1241 s the difference is 241, so the page
                // reloads.
                if (240 < diffInSeconds) {
                    // The stamp is renewed before loadInit, so another resume within 240 seconds
                    // does not start a second load.
                    preferences.saveVariable("update_accueil", sdf.format(new Date()));

                    this.loadInit();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
