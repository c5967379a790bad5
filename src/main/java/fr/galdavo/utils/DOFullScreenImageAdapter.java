/*
 * Feeds a ViewPager one page per URL, in list order. instantiateItem builds an ImageView, asks the
 * shared ImageLoader to show that URL in it, adds it to the container and returns the view itself
 * as the page's key. isViewFromObject and destroyItem rely on that key being the page's view.
 */
package fr.galdavo.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Slideshow pages: one full-screen image per URL, in the list's order.
 */
public class DOFullScreenImageAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<String> imagePaths;

	public DOFullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
		this.activity = activity;
		// The list is held, not copied: a change to it needs notifyDataSetChanged before the pager
		// sees the new count.
		this.imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// ViewPager gives a page without its own layout params the whole page.
		ImageView imageView = new ImageView(activity);
		// FIT_CENTER keeps the whole image visible, scaled to the page without cropping.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(imagePaths.get(position), imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
