/*
 * Binds news rows, given as JSON objects, into row_actu, reusing inflated rows through a
 * ViewHolder stored as the view tag. Each bind reads the keys date, id_article, titre, entete and
 * tags. The date is reformatted for display, and the picture is requested through the ImageLoader
 * singleton that MMSuperMainActivity initializes. JSON and parse failures are logged with
 * printStackTrace, not thrown.
 */
package fr.galdavo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MMActuAdapter extends ArrayAdapter<JSONObject>{
    private Activity context;
    /**
     * This is the same list handed to super, so the rows getView reads are the ones the adapter
     * counts.
     */
    public List<JSONObject> items;
    private LayoutInflater mInflater;
	private DisplayImageOptions options;

	
	public MMActuAdapter(Activity _context, int _resource, List<JSONObject> _items) {
		super(_context, _resource, _items);
		context = _context;
		items = _items;
		mInflater = LayoutInflater.from(_context);
		// Memory cache only: the builder leaves disk caching off, unlike the activity-wide
		// defaults.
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
		
		// A null convertView means no recycled row, so the row is inflated and its child views are
		// looked up once. Otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_actu, parent, false);
			
			holder = new ViewHolder();
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
			holder.enteteTextView = (TextView) convertView.findViewById(R.id.enteteTextView);
			holder.tagsTextView = (TextView) convertView.findViewById(R.id.tagsTextView);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final JSONObject actu = items.get(position);
		
		//Date
		SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = parseFormat.parse(actu.getString("date"));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Day and month names follow the default locale. The first letter is upper-cased because
		// the pattern output can start in lower case. Without a readable date the row shows none.
		SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE d MMMM");
        String finalText = date == null ? "" : displayFormat.format(date).substring(0, 1).toUpperCase() + displayFormat.format(date).substring(1, displayFormat.format(date).length());
    	holder.dateTextView.setText(finalText);
    	
    	
    	//Image
        try {
			// The image name is id_article plus .png. The r query value is the current time, so
			// the URL differs on every bind and cannot match an earlier cached entry.
			ImageLoader.getInstance().displayImage("https://images.example/adminmeteo/images_articles/" + actu.getInt("id_article") + ".png?r=" + new Date().getTime(),holder.imageView,options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
               


        //TexteView
		// A missing key throws at that line and skips the remaining setText calls. Those fields
		// are cleared first, so they show nothing rather than text from the recycled row.
		holder.titreTextView.setText("");
		holder.enteteTextView.setText("");
		holder.tagsTextView.setText("");
       try {
			holder.titreTextView.setText(actu.getString("titre"));
			holder.enteteTextView.setText(actu.getString("entete"));
			holder.tagsTextView.setText(actu.getString("tags"));

       } catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds child views found once per inflated row and kept in its tag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder{
		TextView dateTextView;
		TextView titreTextView;
		TextView enteteTextView;
		TextView tagsTextView;
		ImageView imageView;
	}
	

}
