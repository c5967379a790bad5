/*
 * Shows a list where each row holds up to three observation photos, each list item being a group
 * of MMLive entries. getView reuses the row view and its ViewHolder when Android passes a recycled
 * convertView. It then branches on the group size: for 1, 2 or 3 entries it loads each entry's
 * image into the matching slot through the shared ImageLoader singleton, hides the unused slots
 * and attaches one click listener per shown slot. A click builds an MMLiveDetailFragment, hands it
 * the tapped entry and pushes it on the hosting MMMainActivity, so the adapter must be created
 * with that activity.
 */
package fr.galdavo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.fragments.MMLiveDetailFragment;
import fr.galdavo.models.MMLive;

import java.util.ArrayList;
import java.util.List;

public class MMLivePhotoAdapter extends ArrayAdapter<ArrayList<MMLive>> {

    /**
     * Caches the three slot views of one inflated row, so a recycled row skips findViewById; it is
     * stored as the row's tag.
     */
    static class ViewHolder {
        ImageView image1View;
        ImageView image2View;
        ImageView image3View;
    }

    /**
     * The same list passed to the superclass and read directly in getView; only groups of 1, 2 or
     * 3 entries are drawn.
     */
    public List<ArrayList<MMLive>> items;
    private Activity context;
    private LayoutInflater mInflater;
    /**
     * Shared by every image load: images are kept in memory, and the vide drawable is shown while
     * loading, for an empty URI and on failure.
     */
    private DisplayImageOptions options;

    public MMLivePhotoAdapter(Activity context, int textViewResourceId, List<ArrayList<MMLive>> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.mInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder built; otherwise the holder saved with setTag is read back.
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // and leaves attaching it to the ListView.
            convertView = this.mInflater.inflate(R.layout.row_live_photo, parent, false);
            holder = new ViewHolder();
            holder.image1View = (ImageView) convertView.findViewById(R.id.image1View);
            holder.image2View = (ImageView) convertView.findViewById(R.id.image2View);
            holder.image3View = (ImageView) convertView.findViewById(R.id.image3View);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ArrayList<MMLive> liveArray = this.items.get(position);

        // The group size decides how many slots are filled. For a group of 2, slots 1 and 2 are
        // loaded and visible and slot 3 is INVISIBLE, which still reserves its space in the row.
        if (liveArray.size() == 1) {

            final MMLive live1 = liveArray.get(0);
            // The URL is the fixed photo path plus the observation id and .png; the loader shows
            // the placeholder until the download ends.
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/photos_obs/" + live1.getIdObservation() + ".png", holder.image1View, options);
            holder.image1View.setVisibility(View.VISIBLE);
            holder.image2View.setVisibility(View.INVISIBLE);
            holder.image3View.setVisibility(View.INVISIBLE);
            // live1 is final so the anonymous listener can capture it; setting a listener replaces
            // the one a recycled row carried for its former group.
            holder.image1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MMLiveDetailFragment liveDetailFragment = new MMLiveDetailFragment();
                    // The fragment receives the entry through its public field before it is
                    // pushed; the context cast requires the adapter to have been built with an
                    // MMMainActivity.
                    liveDetailFragment.live = live1;
                    ((MMMainActivity)context).pushFragment(liveDetailFragment, true);
                }
            });
        }
        else if (liveArray.size() == 2) {

            final MMLive live1 = liveArray.get(0);
            final MMLive live2 = liveArray.get(1);
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/photos_obs/" + live1.getIdObservation() + ".png", holder.image1View, options);
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/photos_obs/" + live2.getIdObservation() + ".png", holder.image2View, options);
            holder.image1View.setVisibility(View.VISIBLE);
            holder.image2View.setVisibility(View.VISIBLE);
            holder.image3View.setVisibility(View.INVISIBLE);
            // Each listener captures its own entry, so tapping slot 1 opens live1 and slot 2 opens
            // live2 even after the row is recycled and rebound.
            holder.image1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MMLiveDetailFragment liveDetailFragment = new MMLiveDetailFragment();
                    liveDetailFragment.live = live1;
                    ((MMMainActivity)context).pushFragment(liveDetailFragment, true);
                }
            });
            holder.image2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MMLiveDetailFragment liveDetailFragment = new MMLiveDetailFragment();
                    liveDetailFragment.live = live2;
                    ((MMMainActivity)context).pushFragment(liveDetailFragment, true);
                }
            });
        }
        else if (liveArray.size() == 3) {

            // In a full row all three slots show photos, and each gets a listener bound to its own
            // entry.
            final MMLive live1 = liveArray.get(0);
            final MMLive live2 = liveArray.get(1);
            final MMLive live3 = liveArray.get(2);
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/photos_obs/" + live1.getIdObservation() + ".png", holder.image1View, options);
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/photos_obs/" + live2.getIdObservation() + ".png", holder.image2View, options);
            ImageLoader.getInstance().displayImage("https://app-server.example/adminmeteo/photos_obs/" + live3.getIdObservation() + ".png", holder.image3View, options);
            holder.image1View.setVisibility(View.VISIBLE);
            holder.image2View.setVisibility(View.VISIBLE);
            holder.image3View.setVisibility(View.VISIBLE);
            holder.image1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MMLiveDetailFragment liveDetailFragment = new MMLiveDetailFragment();
                    liveDetailFragment.live = live1;
                    ((MMMainActivity)context).pushFragment(liveDetailFragment, true);
                }
            });
            holder.image2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MMLiveDetailFragment liveDetailFragment = new MMLiveDetailFragment();
                    liveDetailFragment.live = live2;
                    ((MMMainActivity)context).pushFragment(liveDetailFragment, true);
                }
            });
            holder.image3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MMLiveDetailFragment liveDetailFragment = new MMLiveDetailFragment();
                    liveDetailFragment.live = live3;
                    ((MMMainActivity)context).pushFragment(liveDetailFragment, true);
                }
            });
        }

        // The same row view is returned whether it was freshly inflated or recycled.
        return convertView;
    }
}
