/*
 * Static information screen. When its view is ready, it logs an analytics view event and wires
 * three taps. One tap opens a chooser of mail apps for the contact address, and the other two open
 * store pages through ACTION_VIEW.
 */
package fr.galdavo.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;

import org.json.JSONObject;

public class MMInfosFragment extends Fragment {

    /**
     * Set in onAttach. The host must be an MMMainActivity, as the cast requires, because its
     * analytics instance and startActivity are used below.
     */
    private MMMainActivity activity;
    public JSONObject vigilance;

    public MMInfosFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MMMainActivity)context;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_infos, container, false);


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logged each time the view is created, with Infos as both item id and item name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Infos");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Infos");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        TextView contactTextView = getView().findViewById(R.id.contactTextView);
        contactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses ACTION_SEND with the e-mail type and only a recipient, with no subject or
                // body. The chooser lists the mail apps.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});

                // The chooser's title comes from the Contact string resource.
                activity.startActivity(Intent.createChooser(email, getString(R.string.Contact)));
            }
        });

        LinearLayout bonsPlansLayout = getView().findViewById(R.id.bonsPlansLayout);
        LinearLayout mayPhotosLayout = getView().findViewById(R.id.mayPhotosLayout);

        bonsPlansLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each of the two layouts hands a fixed store page address to ACTION_VIEW, and the
                // system picks the app that opens it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fr.mayenne.bonsplans&gl=FR")));

            }
        });

        mayPhotosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fr.mayennephotos&gl=FR")));

            }
        });
    }



}
