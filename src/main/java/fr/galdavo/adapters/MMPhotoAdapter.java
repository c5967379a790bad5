/*
 * Binds a list of MMPhoto items to rows showing the photo, its title, a formatted date and a like
 * count. getView recycles rows through a ViewHolder stored in the row tag and loads the image
 * through the shared ImageLoader. It sets every shown field on each call, so a recycled row shows
 * none of its previous item's values.
 */
package fr.galdavo.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.webservices.MMWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MMPhotoAdapter extends ArrayAdapter<MMPhoto> {

    /**
     * Holds the five views of one row so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView photoImageView;
        TextView dateTextView;
        TextView titreTextView;
        ImageView likeImageView;
        TextView likeTextView;
    }

    public List<MMPhoto> items;
    private Activity context;
    private LayoutInflater mInflater;
    private DisplayImageOptions options;

    public MMPhotoAdapter(Activity context, int textViewResourceId, List<MMPhoto> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.mInflater = LayoutInflater.from(context);
        // Images are cached in memory, and the vide drawable stands in while loading, for an empty
        // URI and on failure.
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
        // Without a recycled view a row is inflated and its holder attached as the tag; a recycled
        // row gives back the holder it already carries.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.row_photo, parent, false);
            holder = new ViewHolder();
            holder.photoImageView = (ImageView) convertView.findViewById(R.id.photoImageView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
            holder.likeImageView = (ImageView) convertView.findViewById(R.id.likeImageView);
            holder.likeTextView = (TextView) convertView.findViewById(R.id.likeTextView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        MMPhoto photo = this.items.get(position);

        // The URL is the MMWebServices.kImage prefix with the photo id and .png appended directly,
        // so id 42 gives kImage followed by 42.png.
        ImageLoader.getInstance().displayImage(MMWebServices.kImage+photo.getIdPhoto()+".png", holder.photoImageView, options);

        holder.titreTextView.setText(photo.getTitre());

        // The server date is read as "yyyy-MM-dd" and shown as day name, day number and month name
        // in the default locale. If parsing fails, the stack trace is printed and the date text is
        // cleared, so a recycled row does not keep another photo's date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date formattedDate = null;
        try {
            formattedDate = dateFormat.parse(photo.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // EEEE gives the full day name and MMMM the full month name, with d the day of the month
        // without a leading zero.
        SimpleDateFormat shortdateFormat = new SimpleDateFormat("EEEE d MMMM");
        if (formattedDate != null) {
            holder.dateTextView.setText(shortdateFormat.format(formattedDate));
        }
        else {
            holder.dateTextView.setText("");
        }

        // A positive count shows the number and tints the like icon with colorAccent. Zero or less
        // hides the count with GONE, which also frees its space, and tints the icon white.
        if (photo.getNbJaime() > 0) {
            holder.likeTextView.setVisibility(View.VISIBLE);
            // Appending an empty string turns the count into text; a bare int passed to setText is
            // read as a resource id.
            holder.likeTextView.setText(photo.getNbJaime()+"");
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            holder.likeImageView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
        else {
            holder.likeTextView.setVisibility(View.GONE);
            holder.likeImageView.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
        }

        return convertView;
    }
}
