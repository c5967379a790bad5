/*
 * Binds live weather reports into row_live, reusing rows through a ViewHolder kept in the view
 * tag. Each row shows an icon chosen by the report type, a time label relative to today, the town
 * and the message.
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

import fr.galdavo.R;
import fr.galdavo.models.MMLive;
import fr.galdavo.utils.MMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MMLiveAdapter extends ArrayAdapter<MMLive>{
    private Activity context;
    public List<MMLive> items;
    private LayoutInflater mInflater;
	private DisplayImageOptions options;


	
	public MMLiveAdapter(Activity _context, int _resource, List<MMLive> _items) {
		super(_context, _resource, _items);
		context = _context;
		items = _items;
		mInflater = LayoutInflater.from(_context);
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
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_live, parent, false);
			
			holder = new ViewHolder();
			holder.tempsImageView = (ImageView) convertView.findViewById(R.id.tempsImageView);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.villeTextView = (TextView) convertView.findViewById(R.id.villeTextView);
			holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		MMLive live = items.get(position);
		
		//Temps icon
		holder.tempsImageView.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("temps"+live.getType(), "drawable", context.getPackageName())));

		//Date
		SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = parseFormat.parse(live.getDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Only the current day gets the Aujourdhui_a label. Every other date, whatever its age,
		// gets Hier_a. A date that fails to parse shows no text.
		if(date == null)
		{
			holder.dateTextView.setText("");
		}
		else if(MMUtils.isSameDay(date,new Date()))
		{
			// Shows hours, the letter h and minutes, so 09:30 becomes 09h30, after the label
			// string and a space.
			SimpleDateFormat displayFormat = new SimpleDateFormat("HH'h'mm");
	    	holder.dateTextView.setText(context.getString(R.string.Aujourdhui_a) + " " + displayFormat.format(date));

		}
		else
		{
			SimpleDateFormat displayFormat = new SimpleDateFormat("HH'h'mm");
	    	holder.dateTextView.setText(context.getString(R.string.Hier_a) + " " + displayFormat.format(date));
		}
		

    	
    	//Ville
    	holder.villeTextView.setText(live.getVille());

    	//Message
    	holder.messageTextView.setText(live.getMessage());

        
		return convertView;
	}

	static class ViewHolder{
		ImageView tempsImageView;
		TextView dateTextView;
		TextView villeTextView;
		TextView messageTextView;

	}
	

}
