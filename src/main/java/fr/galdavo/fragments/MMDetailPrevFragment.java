/*
 * Shows one day's detailed forecast in three columns (matin, apresMidi, soir) for the city picked
 * in preferences, with an ad banner and a contest entry. initView sets the title and starts
 * GetDatas1. Each GetDatasN stores its forecast block in dataN and then starts the next, so the
 * three requests run one after another. GetDatas3 finally calls loadUI and hides the activity's
 * loading layout. The day field is read by every request and by loadUI, so it must be set before
 * the view is created. The umbrella icon opens an email dialog whose AddEmail request, once
 * accepted, records the entry in preferences and leaves the screen.
 */
package fr.galdavo.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAppPreferences;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.utils.MMUtils;
import fr.galdavo.webservices.MMWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MMDetailPrevFragment extends Fragment {

    /**
     * Set in onAttach. The host must be an MMMainActivity, as the cast there requires, because its
     * mFirebaseAnalytics, mainLoadingLayout, jeu and back() are used throughout this class.
     */
    private MMMainActivity activity;
    private AdView mAdView;
    /**
     * Passed unchanged to each of the three getPrevisionDetailForDay calls, and only day 1 can
     * show the umbrella in loadUI.
     */
    public int day;
    // Empty until a request brings its block, so a failed one leaves its column as laid out.
    private JSONObject data1 = new JSONObject();
    /**
     * data1 fills the matin views, data2 the apresMidi views and data3 the soir views. loadUI
     * reads each of them with the keys weather, temp2m, rr10, probarain and wind10m, and takes the
     * date from data1 only.
     */
    private JSONObject data2 = new JSONObject();
    private JSONObject data3 = new JSONObject();

    public MMDetailPrevFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MMMainActivity)context;

    }


    /**
     * Only inflates the layout. Views are looked up later, in onActivityCreated, initView and
     * loadUI, once getView() returns this root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_detail_prev, container, false);


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView needs getView(), which exists by now. It starts the request chain before the
        // banner is set up.
        initView();

        // Records an analytics select_content event for this screen each time its view is created,
        // with the same label as item id and name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Détail prévision");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Détail prévision");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        // Requests a default ad with no extra options for the banner in this layout. onDestroy
        // releases it.
        mAdView = getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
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
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner's resources go with the screen.
        mAdView.destroy();
    }


    public void initView()
    {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        // The select_ville preference is parsed again for each comparison. The values 1, 2 and 3
        // each pick a title string, and any other number leaves the title as laid out.
        MMAppPreferences prefsManager = new MMAppPreferences(activity);
        if(Integer.parseInt(prefsManager.getVariable("select_ville")) == 1)
        {
            titreTextView.setText(getString(R.string.CHATEAU_GONTIER_SUR_MAYENNE));
        }
        else if(Integer.parseInt(prefsManager.getVariable("select_ville")) == 2)
        {
            titreTextView.setText(getString(R.string.LAVAL));
        }
        else if(Integer.parseInt(prefsManager.getVariable("select_ville")) == 3)
        {
            titreTextView.setText(getString(R.string.MAYENNE));
        }

        // The loading layout is shown right after the chain starts and stays visible until
        // GetDatas3 has called loadUI.
        new GetDatas1().startTask();
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

    }

    public void loadUI()
    {
        // The screen may have been left while the requests ran.
        if(getView()==null)
            return;

        // Only the first ten characters of data1's datetime are parsed as yyyy-MM-dd, so any time
        // part after them is ignored. If data1 is still empty or the text does not parse, dateJour
        // stays null.
        Date dateJour = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        try {
            dateJour = dateFormat.parse(data1.getString("datetime").substring(0,10));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            System.out.println("LOGDEBUG data1" + data1.getString("datetime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MMAppPreferences prefsManager = new MMAppPreferences(activity);

        ImageView umbrellaImageView = getView().findViewById(R.id.umbrellaImageView);

        // The umbrella appears only when three things hold: the activity's jeu flag is 1, no jeu
        // entry has been saved in preferences (AddEmail saves one), and this is day 1. In every
        // other case it is removed from the layout with GONE.
        if(activity.jeu == 1 && prefsManager.getVariable("jeu") == null && day == 1)
        {
            umbrellaImageView.setVisibility(View.VISIBLE);
            umbrellaImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The field asks for an email keyboard. The positive button reads the same
                    // EditText.
                    final EditText edittext = new EditText(activity);
                    edittext.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String email = edittext.getText().toString();

                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // The keyboard is hidden first, whatever the outcome of the
                                    // check below.
                                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                                    // An empty or malformed address only shows an error. Because
                                    // an AlertDialog button dismisses its dialog, the entry dialog
                                    // is already closed and the user taps the umbrella again to
                                    // retry. Only an address matching the pattern starts AddEmail.
                                    if (email.length() == 0 || !android.util.Patterns.EMAIL_ADDRESS.matcher(edittext.getText()).matches()) {
                                        new AlertDialog.Builder(activity)
                                                .setMessage("Votre email est invalide")
                                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int id) {

                                                    }
                                                })
                                                .show();
                                    }
                                    else
                                    {
                                        // The address is handed to a new AddEmail task, whose
                                        // result decides whether the umbrella stays available.
                                        AddEmail addEmail = new AddEmail();
                                        addEmail.email = email;
                                        addEmail.startTask();
                                    }

                                }
                            })
                            .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setTitle("Bravo, vous avez trouvé l'icône ☂️ !")
                            .setMessage("Pour participer au jeu, merci d'entrer votre email (il sera utilisé pour vous contacter seulement si vous gagnez, il sera supprimé à la fin du jeu).")
                            .create();
                    // setView is applied to the built dialog before show, so the field appears
                    // inside it under the title and message.
                    dialog.setView(edittext);
                    dialog.show();
                }
            });
        }
        else
        {
            umbrellaImageView.setVisibility(View.GONE);
        }

        // Without a readable datetime, the day's name and date stay as laid out.
        if(dateJour != null)
        {
            TextView jourTextView = getView().findViewById(R.id.jourTextView);

            // The weekday name comes from the device locale. Its first letter is upper-cased, so
            // lundi becomes Lundi.
            String dayOfWeek = ""+new SimpleDateFormat("EEEE").format(dateJour);
            jourTextView.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1, dayOfWeek.length()));


            TextView dateJourTextView = getView().findViewById(R.id.dateJourTextView);
            dateJourTextView.setText(""+new SimpleDateFormat("dd/MM/yyyy").format(dateJour));
        }



        // Each value below is read in its own try. A missing key leaves only that view as laid
        // out, and the remaining views are still filled.
        ImageView matinTempsImageView = getView().findViewById(R.id.matinTempsImageView);
        try {
            // getTempsImage and getTempsString both take the same weather code, one returning a
            // drawable and the other a label.
            matinTempsImageView.setImageResource(MMUtils.getTempsImage(data1.getInt("weather")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView matinTempsTextView = getView().findViewById(R.id.matinTempsTextView);
        try {
            matinTempsTextView.setText(MMUtils.getTempsString(data1.getInt("weather")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The text is the integer temp2m plus a degree sign, so 12 gives 12°. Its text colour and
        // background colour are both derived from that same value.
        TextView matinTemperatureTextView = getView().findViewById(R.id.matinTemperatureTextView);
        try {
            matinTemperatureTextView.setText(data1.getInt("temp2m")+"°");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            matinTemperatureTextView.setTextColor(MMUtils.getColorTextForTemp(data1.getInt("temp2m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cast requires the layout to give this view a GradientDrawable background. setColor
        // recolours that drawable.
        GradientDrawable matinTemperatureTextViewDraw = (GradientDrawable) matinTemperatureTextView.getBackground();
        try {
            matinTemperatureTextViewDraw.setColor(MMUtils.getColorForTemp(data1.getInt("temp2m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView matinPluieTextView = getView().findViewById(R.id.matinPluieTextView);
        try {
            // rr10 is rounded to one decimal in the default locale and any comma is turned into a
            // point. For example, 0.46 gives 0.5mm, and a comma locale's 0,5 also ends as 0.5mm.
            matinPluieTextView.setText((String.format("%.1f", data1.getDouble("rr10"))+"mm").replace(",","."));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView matinPluie2TextView = getView().findViewById(R.id.matinPluie2TextView);
        try {
            matinPluie2TextView.setText("Pluie : "+data1.getInt("probarain")+"%");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView matinWindTextView = getView().findViewById(R.id.matinWindTextView);
        try {
            matinWindTextView.setText(data1.getInt("wind10m")+" km/h");
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // The apresMidi column repeats the same reads and formats on data2.
        ImageView apresMidiTempsImageView = getView().findViewById(R.id.apresMidiTempsImageView);
        try {
            apresMidiTempsImageView.setImageResource(MMUtils.getTempsImage(data2.getInt("weather")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView apresMidiTempsTextView = getView().findViewById(R.id.apresMidiTempsTextView);
        try {
            apresMidiTempsTextView.setText(MMUtils.getTempsString(data2.getInt("weather")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView apresMidiTemperatureTextView = getView().findViewById(R.id.apresMidiTemperatureTextView);
        try {
            apresMidiTemperatureTextView.setText(data2.getInt("temp2m")+"°");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            apresMidiTemperatureTextView.setTextColor(MMUtils.getColorTextForTemp(data2.getInt("temp2m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GradientDrawable apresMidiTemperatureTextViewDraw = (GradientDrawable) apresMidiTemperatureTextView.getBackground();
        try {
            apresMidiTemperatureTextViewDraw.setColor(MMUtils.getColorForTemp(data2.getInt("temp2m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView apresMidiPluieTextView = getView().findViewById(R.id.apresMidiPluieTextView);
        try {
            apresMidiPluieTextView.setText((String.format("%.1f",data2.getDouble("rr10"))+"mm").replace(",","."));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView apresMidiPluie2TextView = getView().findViewById(R.id.apresMidiPluie2TextView);
        try {
            apresMidiPluie2TextView.setText("Pluie : "+data2.getInt("probarain")+"%");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView apresMidiWindTextView = getView().findViewById(R.id.apresMidiWindTextView);
        try {
            apresMidiWindTextView.setText(data2.getInt("wind10m")+" km/h");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The soir column repeats the same reads and formats on data3.
        ImageView soirTempsImageView = getView().findViewById(R.id.soirTempsImageView);
        try {
            soirTempsImageView.setImageResource(MMUtils.getTempsImage(data3.getInt("weather")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView soirTempsTextView = getView().findViewById(R.id.soirTempsTextView);
        try {
            soirTempsTextView.setText(MMUtils.getTempsString(data3.getInt("weather")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView soirTemperatureTextView = getView().findViewById(R.id.soirTemperatureTextView);
        try {
            soirTemperatureTextView.setText(data3.getInt("temp2m")+"°");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            soirTemperatureTextView.setTextColor(MMUtils.getColorTextForTemp(data3.getInt("temp2m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GradientDrawable soirTemperatureTextViewDraw = (GradientDrawable) soirTemperatureTextView.getBackground();
        try {
            soirTemperatureTextViewDraw.setColor(MMUtils.getColorForTemp(data3.getInt("temp2m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView soirPluieTextView = getView().findViewById(R.id.soirPluieTextView);
        try {
            soirPluieTextView.setText((String.format("%.1f",data3.getDouble("rr10"))+"mm").replace(",","."));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView soirPluie2TextView = getView().findViewById(R.id.soirPluie2TextView);
        try {
            soirPluie2TextView.setText("Pluie : "+data3.getInt("probarain")+"%");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView soirWindTextView = getView().findViewById(R.id.soirWindTextView);
        try {
            soirWindTextView.setText(data3.getInt("wind10m")+" km/h");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * First request of the chain. Its onPostExecute starts GetDatas2 whether or not a block was
     * received, so one failed request does not stop the later ones.
     */
    public class GetDatas1 extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // The third argument 1 selects the block that goes into data1. The result waits in
            // resultFlux for onPostExecute.
            resultFlux = MMWebServices.getPrevisionDetailForDay(activity,day,1);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // data1 is replaced only when the result and its dictionary exist. A missing forecast
            // key throws inside the try and leaves the previous value.
            if(resultFlux != null)
            {
                if(resultFlux.getResultDict() != null)
                {
                    try {
                        data1 = resultFlux.getResultDict().getJSONObject("forecast");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            new GetDatas2().startTask();
        }

    }

    /**
     * Second request, handled like GetDatas1: it fills data2 and then starts GetDatas3.
     */
    public class GetDatas2 extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.getPrevisionDetailForDay(activity,day,2);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if(resultFlux != null)
            {
                if(resultFlux.getResultDict() != null)
                {
                    try {
                        data2 = resultFlux.getResultDict().getJSONObject("forecast");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            new GetDatas3().startTask();
        }

    }

    /**
     * Last request. It fills data3, then draws everything with loadUI and hides the loading layout
     * that initView showed.
     */
    public class GetDatas3 extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.getPrevisionDetailForDay(activity,day,3);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if(resultFlux != null)
            {
                if(resultFlux.getResultDict() != null)
                {
                    try {
                        data3 = resultFlux.getResultDict().getJSONObject("forecast");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // loadUI returns early when the view is gone, and the loading layout is hidden on the
            // next line in both cases.
            loadUI();
            activity.mainLoadingLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Submits the contest email.
     */
    public class AddEmail extends MMAsyncTask {
        /**
         * Must be set before startTask, since doInBackground sends it. loadUI sets it only after
         * the address passes the pattern check.
         */
        public String email;
        public MMResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... params) {
            // onPostExecute checks the result with isAccepted.
            resultFlux = MMWebServices.addEmailJeu(activity, email);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // A failed or refused request keeps the umbrella, so the user can try again.
            if(!resultFlux.isAccepted())
            {
                new AlertDialog.Builder(activity).setMessage(R.string.error_message).setPositiveButton(R.string.OK, null).show();
                return;
            }

            MMAppPreferences prefsManager = new MMAppPreferences(activity);
            // Saved once the request went through, so the umbrella stays hidden from then on for
            // this device.
            prefsManager.saveVariable("jeu", "ok");

            // Tapping OK leaves this screen through activity.back(true), so the umbrella is not
            // seen again here.
            new AlertDialog.Builder(activity)
                    .setMessage("Merci pour votre participation !")
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {
                            activity.back(true);
                        }
                    })
                    .show();
        }
    }



}
