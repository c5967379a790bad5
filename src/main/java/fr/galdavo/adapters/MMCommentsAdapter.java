/*
 * Binds comment rows into row_comments, reusing rows through a ViewHolder kept in the view tag.
 * Each row shows the author name, a reformatted date and the text. The delete icon appears only on
 * comments whose device id matches this device. Delete and report taps are forwarded to
 * commentairesFragment.
 */
package fr.galdavo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.galdavo.R;
import fr.galdavo.fragments.MMPhotoFragment;
import fr.galdavo.models.MMCommentaire;
import fr.galdavo.utils.MMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MMCommentsAdapter extends ArrayAdapter<MMCommentaire>{
    private Activity context;
    public List<MMCommentaire> items;
	private LayoutInflater mInflater;
	
	/**
	 * Receives delete and report taps. The listeners read it at click time, so it may be assigned
	 * after construction but must be set before any row is tapped.
	 */
	public MMPhotoFragment commentairesFragment;
	
	public MMCommentsAdapter(Activity _context, int _resource, List<MMCommentaire> _items) {
		super(_context, _resource, _items);
		context = _context;
		items = _items;
		mInflater = LayoutInflater.from(_context);
		
	}
	
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_comments, parent, false);
			
			holder = new ViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
			holder.supprimerImageView = (ImageView) convertView.findViewById(R.id.supprimerImageView);
			holder.signalerImageView = (ImageView) convertView.findViewById(R.id.signalerImageView);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		final MMCommentaire commentaire = items.get(position);
		
		//Name
		if(commentaire.getPseudo().length() ==  0){
			holder.nameTextView.setText(context.getString(R.string.Anonyme));
		}
		else{
			holder.nameTextView.setText(commentaire.getPseudo().substring(0, 1).toUpperCase() + commentaire.getPseudo().substring(1, commentaire.getPseudo().length()));
		}

		//Date
		SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = parseFormat.parse(commentaire.getDate());
		} catch (ParseException e) {
		}
		if(date != null){
			SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE d MMMM '\u00e0' HH'h'mm");
			// Day and month names follow the default locale, and the time reads like 14h05. The
			// first letter is upper-cased because the pattern output can start in lower case.
			String finalText = displayFormat.format(date).substring(0, 1).toUpperCase() + displayFormat.format(date).substring(1, displayFormat.format(date).length());
	    	holder.dateTextView.setText(finalText);
		}
		else{
			holder.dateTextView.setText("");
		}
		
		//Content
		holder.contentTextView.setText(commentaire.getTexte());
		
		//supprimerImageView
		if(commentaire.getDeviceuid().equals(MMUtils.deviceuid(context)))
		{
			holder.supprimerImageView.setVisibility(View.VISIBLE);
		}
		else{
			holder.supprimerImageView.setVisibility(View.GONE);
		}
		// Listeners are reassigned on every bind so they capture this row's comment, not the one
		// the recycled view last showed.
		holder.supprimerImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentairesFragment.supprimerAction(commentaire);
			}
		});
		
		//signalerImageView
		holder.signalerImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentairesFragment.signalerAction(commentaire);
				
			}
		});
		
		
		return convertView;
	}

	static class ViewHolder{
		TextView nameTextView;
		TextView dateTextView;
		TextView contentTextView;
		ImageView supprimerImageView;
		ImageView signalerImageView;

	}
	
	/**
	 * Always returns false, so a list using this adapter never switches to its empty view, even
	 * with no comments.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}


}
