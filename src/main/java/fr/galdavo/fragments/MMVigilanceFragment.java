/*
 * Displays one alert held as a JSON object: a colored banner with its title, a description text
 * and a remotely loaded image. The caller sets the public vigilance field before the fragment is
 * shown; onSaveInstanceState writes it out as a JSON string, and onActivityCreated parses it back
 * after a recreation before initView reads the "couleur", "titre" and "texte" keys. Opening the
 * screen also logs an analytics select-content event.
 */
package fr.galdavo.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MMVigilanceFragment extends Fragment {

    private MMMainActivity activity;

    /**
     * Must be non-null before the views are built, since initView and onSaveInstanceState both
     * dereference it.
     */
    public JSONObject vigilance;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MMMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vigilance, container, false);

        return rootView;
    }

    @Override
    public void
    onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // After a recreation of the screen, the alert comes back from the saved state.
        if (savedInstanceState != null) {
            try {
                // A saved string that fails to parse only prints the stack trace and leaves
                // vigilance as it was.
                this.vigilance = new JSONObject(savedInstanceState.getString("vigilance"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.initView();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Vigilance");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Vigilance");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as text because a Bundle cannot hold a JSONObject directly; onActivityCreated
        // reads it back under the same key.
        outState.putString("vigilance", this.vigilance.toString());
    }

    public void initView() {
        // Back
        ImageView backImageView = this.getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        RelativeLayout vigilanceLayout = this.getView().findViewById(R.id.vigilanceLayout);
        TextView vigilanceTextView = this.getView().findViewById(R.id.vigilanceTextView);

        int green = Color.rgb(53, 206, 93);
        int jaune = Color.rgb(254, 252, 57);
        int orange = Color.rgb(253, 188, 46);
        int rouge = Color.rgb(250, 24, 29);

        try {
            // couleur 0 to 3 maps to green, yellow, orange and red backgrounds, with black text
            // only on yellow; any other number keeps the layout's own colors, and a missing or
            // non-integer key throws into the catch with the same result.
            if(this.vigilance.getInt("couleur") == 0){
                vigilanceLayout.setBackgroundColor(green);
                vigilanceTextView.setTextColor(Color.WHITE);
            } else if(this.vigilance.getInt("couleur") == 1){
                vigilanceLayout.setBackgroundColor(jaune);
                vigilanceTextView.setTextColor(Color.BLACK);
            } else if(this.vigilance.getInt("couleur") == 2){
                vigilanceLayout.setBackgroundColor(orange);
                vigilanceTextView.setTextColor(Color.WHITE);
            } else if(this.vigilance.getInt("couleur") == 3){
                vigilanceLayout.setBackgroundColor(rouge);
                vigilanceTextView.setTextColor(Color.WHITE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Title and description are read in separate try blocks, so a missing key leaves only that
        // one view unchanged and the rest of the screen is still filled.
        try {
            vigilanceTextView.setText(this.vigilance.getString("titre"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView descVigiTextView = this.getView().findViewById(R.id.descVigiTextView);
        try {
            descVigiTextView.setText(this.vigilance.getString("texte"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView vigiImageView = this.getView().findViewById(R.id.vigiImageView);
        // The same placeholder drawable is used while loading, for an empty URI and on failure, so
        // the view shows it in each of those cases.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading
                (R.drawable.vide).showImageForEmptyUri(R.drawable.vide).showImageOnFail(R.drawable.vide).build();
        // Appending the current time in milliseconds as a query parameter gives each visit a new
        // URL, so an image cached in memory under an earlier URL is not reused and the latest
        // image is fetched.
        String imageUrl = "https://www.images-host.example/adminmeteo/vigi/vigi.png?c=" + (new Date()).getTime();
        ImageLoader.getInstance().displayImage(imageUrl, vigiImageView, options);
    }
}
