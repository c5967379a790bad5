/*
 * Shows a list of JSON objects as rows that display only the value of each object's "nom" key,
 * reusing row views through a ViewHolder kept in the view tag.
 */
package fr.galdavo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import fr.galdavo.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MMVillesAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Holds the single text view of a row so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView villeTextView;
    }

    /**
     * The same list passed to the superclass; getView indexes it by position.
     */
    public List<JSONObject> items;
    private Activity context;
    private LayoutInflater mInflater;
    private DisplayImageOptions options;

    public MMVillesAdapter(Activity context, int textViewResourceId, List<JSONObject> objects) {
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
        // A null convertView means a fresh row must be inflated and tagged with a new holder;
        // otherwise the existing holder is reused.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.row_ville, parent, false);
            holder = new ViewHolder();
            holder.villeTextView = (TextView) convertView.findViewById(R.id.villeTextView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject ville = this.items.get(position);

        // getString throws JSONException when "nom" is absent; the trace is printed and the text
        // view's content is left unchanged.
        try {
            holder.villeTextView.setText(ville.getString("nom"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
