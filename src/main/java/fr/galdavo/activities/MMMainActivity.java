/*
 * Runs the app's main screen: a five-tab bar that swaps a new fragment into the content area, plus
 * startup work and a prompt sequence that advances once per onCreate. onCreate starts the ad,
 * analytics and push services, shows the home fragment, wires the tabs through initViews, then
 * advances a stored counter that picks a share dialog, a rating dialog or a page banner. A tab
 * tap, goToSuivi or goToLive tints the chosen icon white on a dark background, resets the other
 * four, and installs a fresh fragment. Each onResume refetches a remote flag into jeu through
 * GetJeu. Permission and activity results go to the publishing fragments held in the public
 * fields.
 */
package fr.galdavo.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import fr.galdavo.R;
import fr.galdavo.fragments.MMAccueilFragment;
import fr.galdavo.fragments.MMActuFragment;
import fr.galdavo.fragments.MMInfosFragment;
import fr.galdavo.fragments.MMLiveFragment;
import fr.galdavo.fragments.MMPublierFragment;
import fr.galdavo.fragments.MMPublierLiveFragment;
import fr.galdavo.fragments.MMSuiviFragment;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAppPreferences;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.utils.MMUtils;
import fr.galdavo.webservices.MMWebServices;

import org.json.JSONException;

/**
 * Most screen plumbing, including setFragment, comes from MMSuperMainActivity. This class adds the
 * tab bar, the startup prompts and result forwarding. Tab views are looked up again in each method
 * that needs them, because only mainLoadingLayout and tabbarLayout are kept as fields.
 */
public class MMMainActivity extends MMSuperMainActivity {

    /**
     * Assigned in onCreate before the startup event is logged, so it is null only until onCreate
     * has run.
     */
    public FirebaseAnalytics mFirebaseAnalytics;
    public static boolean ISDEBUG = false;
    /**
     * Both layouts are found in initViews, so they stay null until onCreate has called it.
     */
    public RelativeLayout mainLoadingLayout;
    public LinearLayout tabbarLayout;
    /**
     * Holds the integer read from the "is_on" key by GetJeu. It starts at 0 and keeps its previous
     * value when a fetch fails or the key cannot be read as an int.
     */
    public int jeu;

    /**
     * These references are set by code outside this class. The two result callbacks below forward
     * to them only while they are non-null.
     */
    public MMPublierFragment publierFragment;
    public MMPublierLiveFragment publierLiveFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first so the activity is set up before the content view and
        // fragments are attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The completion callback is empty, so nothing in this activity waits for ad
        // initialization to finish before going on.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Builds a SELECT_CONTENT event with a fixed item id, item name and content type of
        // "view". It is logged on every onCreate, which includes an activity re-created after a
        // configuration change, not just a cold start.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Démarrage application");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Démarrage application");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Installs a VM policy with no checks enabled. It replaces any VM policy set earlier in
        // the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The home fragment is shown first, which matches the initial tinting in initViews: the
        // home icon is white and the other four are black.
        MMAccueilFragment fragment = new MMAccueilFragment();
        this.setFragment(fragment, false);
        this.initViews();

        // Tags the push-notification user with the id from MMUtils.deviceuid. The tag is sent
        // again on every onCreate.
        OneSignal.sendTag("deviceuid", MMUtils.deviceuid(this));

        // Reads the stored "share_content" step. At most one branch below runs per onCreate. Any
        // value other than null, "1", "2" or "3", such as "4", matches no branch, so nothing
        // further is shown.
        MMAppPreferences appPreferences = new MMAppPreferences(this);

        // Successive launches step through a one-time sequence: share prompt, rating prompt, then the Facebook banner.
        if (appPreferences.getVariable("share_content") == null) {

            // On the first launch the step is only recorded and no prompt appears, so the share
            // dialog first shows on the second onCreate.
            appPreferences.saveVariable("share_content", "1");

        } else if (appPreferences.getVariable("share_content").equals("1")) {

            // The next step is saved before the dialog is built. Cancelling, or the process ending
            // while the dialog is open, therefore never brings this prompt back. Because
            // setCancelable(false) is used, only the two buttons can close it.
            appPreferences.saveVariable("share_content", "2");
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setCancelable(false)
                    .setMessage(getString(R.string.text_share))
                    .setPositiveButton(getString(R.string.Je_partage),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // When the named package is installed, the SDK share dialog is
                                    // used. Otherwise the same text goes through the system
                                    // chooser.
                                    if (MMUtils.isAppInstalled(MMMainActivity.this, "com.facebook.katana")) {

                                        // Notifies the backend through MMWebServices.partage, and
                                        // only on this branch. The plain-text chooser path below
                                        // makes no such call. The task is started before the share
                                        // dialog opens and does not wait for it.
                                        new MMMainActivity.Partage().startTask();

                                        // The quote and content URL are passed as separate fields,
                                        // while the fallback below joins the same message and link
                                        // into one text string.
                                        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                                .setQuote("Merci de partager et d'installer cette nouvelle application Mayennaise : la météo en Mayenne !")
                                                .setContentUrl(Uri.parse("http://meteo-app.example/download.html"))
                                                .build();
                                        ShareDialog.show(MMMainActivity.this, shareLinkContent);

                                    } else {

                                        // A plain-text ACTION_SEND wrapped in createChooser always
                                        // shows the picker titled "Partage", even when only one
                                        // app can handle it.
                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, "Merci de partager et d'installer cette nouvelle application Mayennaise : la météo en Mayenne ! http://meteo-app.example/download.html");
                                        startActivity(Intent.createChooser(intent, "Partage"));

                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.Annuler),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).create().show();
        } else if (appPreferences.getVariable("share_content").equals("2")) {

            // The third onCreate after install records step "3" and offers the rating dialog. As
            // with the share step, the counter moves on whether or not the user accepts.
            appPreferences.saveVariable("share_content", "3");
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setCancelable(false)
                    .setMessage(getString(R.string.text_rating))
                    .setPositiveButton(getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = "";
                                    // Checks whether the store app package exists. If it does, the
                                    // store-app URI prefix is used. If the lookup throws
                                    // NameNotFoundException, the web prefix is used instead.
                                    // Either prefix then gets this app's package name appended.
                                    // For example, if the package name were "a.b", the result
                                    // would be the chosen prefix followed by "a.b".
                                    try {
                                        getPackageManager()
                                                .getPackageInfo("com.android.vending", 0);
                                        url = "market://details?id=";
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                        url = "https://play.google.com/store/apps/details?id=";
                                    }
                                    // Opens the URL built above with ACTION_VIEW, using the
                                    // store-app or web prefix depending on which branch ran.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url + getPackageName())));
                                }
                            })
                    .setNegativeButton(getString(R.string.Annuler),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).create().show();

        } else if (appPreferences.getVariable("share_content").equals("3")) {

            // This is the last step. After it the stored value is "4", so later launches skip
            // every branch.
            appPreferences.saveVariable("share_content", "4");
            // The banner views come from the same activity_main layout and are only made visible
            // here. On other launches they keep the visibility set in the layout.
            final RelativeLayout facebookLayout = (RelativeLayout) findViewById(R.id.facebookLayout);
            final ImageView facebookImageView = (ImageView) findViewById(R.id.facebookImageView);
            facebookLayout.setVisibility(View.VISIBLE);

            // Tapping the banner area hides it for the rest of this activity instance. Nothing is
            // saved, but the counter has already moved past this step, so the banner is not shown
            // again.
            facebookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    facebookLayout.setVisibility(View.GONE);
                }
            });

            // Tries the app-scheme page URI first. If no activity can handle it, the
            // ActivityNotFoundException branch opens the web page instead.
            facebookImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
                    }
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
                        startActivity(intent2);
                    }
                }
            });
        }
    }

    /**
     * Must run after setContentView, since every lookup here reads views from activity_main. It
     * caches the loading and tab-bar layouts in fields, sets the starting icon tints, and attaches
     * one click listener per tab. Each listener applies the same highlight pattern and then
     * installs its own fragment.
     */
    private void initViews() {

        mainLoadingLayout = (RelativeLayout) findViewById(R.id.mainLoadingLayout);
        tabbarLayout = (LinearLayout) findViewById(R.id.tabbarLayout);

        // These locals are declared final so the anonymous listeners below can capture them. They
        // are not stored as fields, which is why goToSuivi and goToLive look them up again.
        final RelativeLayout accueilMenuLayout = (RelativeLayout) findViewById(R.id.accueilMenuLayout);
        final RelativeLayout liveMenuLayout = (RelativeLayout) findViewById(R.id.liveMenuLayout);
        final RelativeLayout rechercheMenuLayout = (RelativeLayout) findViewById(R.id.rechercheMenuLayout);
        final RelativeLayout proposerMenuLayout = (RelativeLayout) findViewById(R.id.proposerMenuLayout);
        final RelativeLayout infosMenuLayout = (RelativeLayout) findViewById(R.id.infosMenuLayout);

        // Each icon ends up with an SRC_IN colour filter, which paints its visible pixels in one
        // solid colour: white for the selected tab, black for the others.
        final ImageView accueilMenuImageView = (ImageView) findViewById(R.id.accueilMenuImageView);
        accueilMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        accueilMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        final ImageView liveMenuImageView = (ImageView) findViewById(R.id.liveMenuImageView);
        liveMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        liveMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView rechercheMenuImageView = (ImageView) findViewById(R.id.rechercheMenuImageView);
        rechercheMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        rechercheMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView proposerMenuImageView = (ImageView) findViewById(R.id.proposerMenuImageView);
        proposerMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        proposerMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView infosMenuImageView = (ImageView) findViewById(R.id.infosMenuImageView);
        infosMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        infosMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);

        // Home tab. The selected tab gets a white icon on a colorBleuFonce background, and the
        // other four get black icons on white. Each tap builds a new MMAccueilFragment, including
        // a tap on the tab that is already shown.
        accueilMenuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All five icons and all five backgrounds are set on every tap. Because nothing
                // depends on which tab was selected before, switching between any two tabs leaves
                // exactly one highlighted.
                accueilMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                rechercheMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                proposerMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                infosMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                liveMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));
                rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));

                // The second argument is false in every setFragment call in this class.
                MMAccueilFragment fragment = new MMAccueilFragment();
                MMMainActivity.this.setFragment(fragment, false);
            }
        });

        // The live tab shows MMLiveFragment. goToLive reproduces this same state.
        liveMenuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                accueilMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                liveMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                rechercheMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                proposerMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                infosMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));

                MMLiveFragment fragment = new MMLiveFragment();
                MMMainActivity.this.setFragment(fragment, false);
            }
        });

        // The tab whose ids are named recherche opens MMSuiviFragment, and goToSuivi reproduces
        // this exact state.
        rechercheMenuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                accueilMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                rechercheMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                proposerMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                infosMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                liveMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));
                proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));

                MMSuiviFragment fragment = new MMSuiviFragment();
                MMMainActivity.this.setFragment(fragment, false);
            }
        });

        // The tab whose ids are named proposer opens MMActuFragment. No code path in this class
        // selects it except a tap.
        proposerMenuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                accueilMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                rechercheMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                proposerMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                infosMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                liveMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));
                infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));

                MMActuFragment fragment = new MMActuFragment();
                MMMainActivity.this.setFragment(fragment, false);
            }
        });

        // The info tab sets its highlight the same way and installs a fresh MMInfosFragment.
        infosMenuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                accueilMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                rechercheMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                proposerMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                infosMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                liveMenuImageView.setColorFilter(ContextCompat.getColor(MMMainActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
                accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
                infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));
                liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));

                MMInfosFragment fragment = new MMInfosFragment();
                MMMainActivity.this.setFragment(fragment, false);
            }
        });
    }

    /**
     * Switches to the tab that shows MMSuiviFragment without a tap, leaving the same tints,
     * backgrounds and fragment as tapping rechercheMenuLayout. It reads the views from the layout
     * each time, so it depends on setContentView having run, which onCreate does first.
     */
    public void goToSuivi() {

        // Fresh lookups are needed because initViews kept these views only as local variables.
        final RelativeLayout accueilMenuLayout = (RelativeLayout) findViewById(R.id.accueilMenuLayout);
        final RelativeLayout liveMenuLayout = (RelativeLayout) findViewById(R.id.liveMenuLayout);
        final RelativeLayout rechercheMenuLayout = (RelativeLayout) findViewById(R.id.rechercheMenuLayout);
        final RelativeLayout proposerMenuLayout = (RelativeLayout) findViewById(R.id.proposerMenuLayout);
        final RelativeLayout infosMenuLayout = (RelativeLayout) findViewById(R.id.infosMenuLayout);

        final ImageView accueilMenuImageView = (ImageView) findViewById(R.id.accueilMenuImageView);
        accueilMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        accueilMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        final ImageView liveMenuImageView = (ImageView) findViewById(R.id.liveMenuImageView);
        liveMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        liveMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView rechercheMenuImageView = (ImageView) findViewById(R.id.rechercheMenuImageView);
        rechercheMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        rechercheMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView proposerMenuImageView = (ImageView) findViewById(R.id.proposerMenuImageView);
        proposerMenuImageView.setColorFilter(
                Color.WHITE, PorterDuff.Mode.MULTIPLY);
        proposerMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView infosMenuImageView = (ImageView) findViewById(R.id.infosMenuImageView);
        infosMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        infosMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);

        // This block overwrites the home-screen tints applied just above, so the end state is: the
        // recherche icon white, the other four black, and only rechercheMenuLayout on
        // colorBleuFonce.
        accueilMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        rechercheMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        proposerMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        infosMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        liveMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));
        proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));

        // Like a tap, this creates a new fragment instance every call, even when MMSuiviFragment
        // is already showing.
        MMSuiviFragment fragment = new MMSuiviFragment();
        MMMainActivity.this.setFragment(fragment, false);
    }

    /**
     * Selects the live tab without a tap. The final tints, backgrounds and fragment match a tap on
     * liveMenuLayout.
     */
    public void goToLive() {

        final RelativeLayout accueilMenuLayout = (RelativeLayout) findViewById(R.id.accueilMenuLayout);
        final RelativeLayout liveMenuLayout = (RelativeLayout) findViewById(R.id.liveMenuLayout);
        final RelativeLayout rechercheMenuLayout = (RelativeLayout) findViewById(R.id.rechercheMenuLayout);
        final RelativeLayout proposerMenuLayout = (RelativeLayout) findViewById(R.id.proposerMenuLayout);
        final RelativeLayout infosMenuLayout = (RelativeLayout) findViewById(R.id.infosMenuLayout);

        final ImageView accueilMenuImageView = (ImageView) findViewById(R.id.accueilMenuImageView);
        accueilMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        accueilMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        final ImageView liveMenuImageView = (ImageView) findViewById(R.id.liveMenuImageView);
        liveMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        liveMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView rechercheMenuImageView = (ImageView) findViewById(R.id.rechercheMenuImageView);
        rechercheMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        rechercheMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView proposerMenuImageView = (ImageView) findViewById(R.id.proposerMenuImageView);
        proposerMenuImageView.setColorFilter(
                Color.WHITE, PorterDuff.Mode.MULTIPLY);
        proposerMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        final ImageView infosMenuImageView = (ImageView) findViewById(R.id.infosMenuImageView);
        infosMenuImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        infosMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);

        // The live icon becomes white and its layout turns colorBleuFonce. The other four tabs are
        // reset to black icons on white.
        accueilMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        liveMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        rechercheMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        proposerMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        infosMenuImageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        accueilMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        rechercheMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        proposerMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        infosMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        liveMenuLayout.setBackgroundColor(getResources().getColor(R.color.colorBleuFonce));

        MMLiveFragment fragment = new MMLiveFragment();
        MMMainActivity.this.setFragment(fragment, false);
    }

    /**
     * onResume runs after onCreate and again each time the activity returns to the foreground, so
     * jeu is refetched on every return rather than just once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts a new GetJeu instance.
        new MMMainActivity.GetJeu().startTask();
    }

    /**
     * Fetches the remote flag and copies its integer into the activity's jeu field. As an inner
     * class it can write that field directly.
     */
    public class GetJeu extends MMAsyncTask {

        /**
         * This is the hand-off between the two steps: doInBackground stores the web-service result
         * here, and onPostExecute reads it.
         */
        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Only stores the result. Parsing is left to onPostExecute.
            resultFlux = MMWebServices.getJeu(MMMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A null result or a result with no dictionary leaves jeu unchanged.
            if ((resultFlux != null) && (resultFlux.getResultDict() != null)) {

                try {
                    // For example, a dictionary {"is_on": 1} sets jeu to 1. If the key is missing
                    // or its value cannot be read as an int, getInt throws JSONException, which is
                    // logged, and jeu keeps its previous value.
                    jeu = resultFlux.getResultDict().getInt("is_on");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Forwards the permission result unchanged to each non-null publishing fragment. It may reach
     * both of them, one or none. Unlike onActivityResult, it does not clear the references, so one
     * assignment can receive several permission results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The two checks are independent, so when both fields are set, both fragments receive the
        // same requestCode and grantResults.
        if (publierFragment != null) {

            publierFragment.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        if (publierLiveFragment != null) {

            publierLiveFragment.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * Hands each activity result to the publishing fragments that are currently referenced.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The superclass handles the result first, and only then is it forwarded to the fields.
        super.onActivityResult(requestCode, resultCode, data);

        if (publierFragment != null) {

            publierFragment.onActivityResult(requestCode, resultCode, data);
            // Clearing the field after forwarding means each assignment receives at most one
            // activity result. A later result reaches this fragment only if the field is set
            // again.
            publierFragment = null;
        }

        if (publierLiveFragment != null) {

            publierLiveFragment.onActivityResult(requestCode, resultCode, data);
            publierLiveFragment = null;
        }
    }

    /**
     * Sends the share notification to the backend. The task is started only from the share
     * dialog's installed-package branch in onCreate.
     */
    public class Partage extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // The result is stored but nothing reads it, so the request's outcome has no visible
            // effect in this class.
            resultFlux = MMWebServices.partage(MMMainActivity.this);
            return null;
        }

        /**
         * Left empty, so nothing changes on screen when the share request completes, whether it
         * succeeded or not.
         */
        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
