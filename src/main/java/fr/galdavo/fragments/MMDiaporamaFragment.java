/*
 * Full-screen slider that pages through photo images by address and shows the current photo's date
 * and title. initViews builds one image address per photo and gives the list to
 * DOFullScreenImageAdapter on the ViewPager. It then opens the pager at currentIndex and fills the
 * two text views. The page listener refreshes those views and currentIndex for each newly selected
 * page. The activity's tab bar is hidden in onResume and shown again in onDestroy, so it stays
 * hidden while the slider lives.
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
import androidx.viewpager.widget.ViewPager;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.utils.DOFullScreenImageAdapter;
import fr.galdavo.webservices.MMWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Full-screen photo slider. arrayOfPhotos and currentIndex must be set before the view is created,
 * and currentIndex must be a position in the list because that item is read.
 */
public class MMDiaporamaFragment extends Fragment {
    /**
     * Set in onAttach. The close button and the tab bar toggling go through it.
     */
    private MMMainActivity activity;
    public ArrayList<MMPhoto> arrayOfPhotos;
    public int currentIndex;

    private TextView dateTextView;
    private TextView titrePhotoTextView;

    public MMDiaporamaFragment() {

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
                R.layout.fragment_diaporama, container, false);


        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

    }

    public void initViews()
    {
        ViewPager viewPager = (ViewPager)getView().findViewById(R.id.photosViewPager);

        ImageView closeImageView = (ImageView)getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(false);
            }
        });

        ArrayList<String> images = new ArrayList<String>();
        for(MMPhoto mmPhoto: arrayOfPhotos)
        {
            // Each address is MMWebServices.kImage followed by the photo id and .png, so id 42
            // gives kImage + "42.png". The list keeps the order of arrayOfPhotos, so page
            // positions match list indexes.
            images.add(MMWebServices.kImage+mmPhoto.getIdPhoto()+".png");
        }

        dateTextView = (TextView)getView().findViewById(R.id.dateTextView);
        titrePhotoTextView = (TextView)getView().findViewById(R.id.titrePhotoTextView);

        DOFullScreenImageAdapter adapter = new DOFullScreenImageAdapter(activity, images);
        viewPager.setAdapter(adapter);
        // setCurrentItem comes after setAdapter so the pager has pages to jump to. The listener is
        // added later, so this first jump does not reach onPageSelected, which is why the header
        // is filled by hand below.
        viewPager.setCurrentItem(currentIndex);

        MMPhoto mmPhotoSelected = arrayOfPhotos.get(currentIndex);


        Date dateJour = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        try {
            dateJour = dateFormat.parse(mmPhotoSelected.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Pattern gives weekday, day of month and month name in the device locale, then the first
        // letter is upper-cased. A date that fails to parse shows no text.
        SimpleDateFormat format = new SimpleDateFormat("EEEE d MMMM");
        String str = dateJour == null ? "" : format.format(dateJour);

        dateTextView.setText(str.isEmpty() ? str : str.substring(0, 1).toUpperCase() + str.substring(1, str.length()));

        titrePhotoTextView.setText(mmPhotoSelected.getTitre());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex in step with the visible page, then repeats the header update
                // from initViews for the new position.
                currentIndex = position;

                MMPhoto mmPhotoSelected = arrayOfPhotos.get(position);


                Date dateJour = null;
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd");
                try {
                    dateJour = dateFormat.parse(mmPhotoSelected.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat format = new SimpleDateFormat("EEEE d MMMM");
                String str = dateJour == null ? "" : format.format(dateJour);


                dateTextView.setText(str.isEmpty() ? str : str.substring(0, 1).toUpperCase() + str.substring(1, str.length()));
                titrePhotoTextView.setText(mmPhotoSelected.getTitre());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so coming back to this screen hides the tab bar again.
        activity.tabbarLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Shown again only when the fragment is destroyed, not when it is merely paused or
        // stopped.
        activity.tabbarLayout.setVisibility(View.VISIBLE);
    }
}
