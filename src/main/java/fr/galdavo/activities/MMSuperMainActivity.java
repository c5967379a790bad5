/*
 * Hosts a stack of fragments in frame_container and mirrors it in historyFragments, whose last
 * entry is the fragment on screen and whose first is the root. Push methods hide the top fragment
 * and add the new one. replaceFragment and pushFragmentAndRemoveOther add on top and drop earlier
 * entries after a 700 ms Handler delay. back and backToFirst unwind the stack. Each of these
 * methods changes the FragmentManager and the list together. onCreate also configures the
 * ImageLoader singleton that MMActuAdapter draws with.
 */
package fr.galdavo.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fr.galdavo.R;

import java.util.ArrayList;

public class MMSuperMainActivity extends FragmentActivity {
	
	/**
	 * Navigation stack: index 0 is the root and the last index is the visible fragment. It starts
	 * empty, so setFragment or replaceFragment must add a first entry before pushFragment or
	 * pushModalFragment is called.
	 */
	public ArrayList<Fragment> historyFragments;	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
		// These are the defaults for ImageLoader display calls: memory and disk caching, with the
		// vide drawable shown while loading, for an empty URI and on failure. A call that passes
		// its own options uses those instead.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnLoading(R.drawable.vide)
		.showImageForEmptyUri(R.drawable.vide)
		.showImageOnFail(R.drawable.vide)
		.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
			getApplicationContext())
			.defaultDisplayImageOptions(defaultOptions)
			.build();

		// Initializes the process-wide ImageLoader singleton, which must happen before any
		// displayImage call such as the one in MMActuAdapter.
		ImageLoader.getInstance().init(config);
		
		historyFragments = new ArrayList<Fragment>();
	}
	    	    
	/**
	 * With delay true, the removal runs 1000 ms later through a Handler on the calling thread's
	 * looper. The fragment to remove is captured when this method is called.
	 */
	public void removeFragment(final Fragment fragment, boolean delay){
	
		if(delay)
		{
			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				 
				 @Override
				 public void run() {

					 removeFragment(fragment);
					 
				 }
			  }, 1000); 
		}
		else
		{
			removeFragment(fragment);
		}
	}
	
	
	/**
	 * Removes the fragment from both the FragmentManager and the history list. If the fragment is
	 * not in the list, ArrayList.remove just returns false and the list is unchanged.
	 */
	public void removeFragment(Fragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		ft.remove(fragment);
		historyFragments.remove(fragment);
			
		// A delayed removal can run after the state is saved, where commit would throw.
		ft.commitAllowingStateLoss();
		
	}
	
	
	/**
	 * The back key always unwinds without animation. With one entry or none, this finishes the
	 * activity.
	 */
	public void onBackPressed(){
		
		back(false);
	}
	

	/*
	* Push Fragment and hide the current Fragment
	*/	
	public void pushFragment(Fragment fragment, boolean animation){
			
		// The history must hold at least one fragment, because its last entry is hidden; on an
		// empty list get(-1) throws. The hidden fragment stays attached with its state, so back
		// can show it again.
		FragmentManager fragmentManager = getSupportFragmentManager();	
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
		}
		
		ft.hide(historyFragments.get(historyFragments.size()-1)); 
		ft.add(R.id.frame_container, fragment);  
		ft.commitAllowingStateLoss();  
		
		
		historyFragments.add(fragment);
		
		
	}
	
	
	
	/*
	* Push Modal Fragment with a vertical animation and hide the current Fragment
	*/
	public void pushModalFragment(Fragment fragment, boolean animation){
		
		FragmentManager fragmentManager = getSupportFragmentManager();	
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
		}
		
		ft.hide(historyFragments.get(historyFragments.size()-1));  
		ft.add(R.id.frame_container, fragment);  
		// Unlike pushFragment, plain commit throws IllegalStateException if called after the
		// activity state is saved.
		ft.commit();  
		
		historyFragments.add(fragment);
	}
	
	
	
	public void replaceFragment(Fragment fragment, boolean animation) {
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
		}
		// The previous top is neither hidden nor removed here, so the new fragment is drawn over
		// it until the delayed removal below.
		ft.add(R.id.frame_container, fragment);  
		ft.commit();  

		historyFragments.add(fragment);
		
		
		
		if(historyFragments != null)
		{
			if(historyFragments.size() > 1)
			{
				// The replaced fragment is taken when the runnable is posted, so another push within
				// 700 ms does not change it. After a back within 700 ms it is shown again and stays.
				final Fragment fragmentToRemove =  historyFragments.get(historyFragments.size()-2);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						
						if(fragmentToRemove != getCurrentFragment())
							removeFragment(fragmentToRemove);

						
						
					}
				}, 700);
			}			
		}
		
	}
	
	
	public void backToFirst(boolean animation)
	{
		// Runs only for an MMMainActivity instance whose history holds more than the root. For
		// example, [A,B,C] removes C then B in one transaction, shows A, and leaves the list as
		// [A].
		if(this instanceof MMMainActivity && historyFragments.size() > 1)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			if(animation){
				ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
			}
			
			// Clean stack
			for(int i=historyFragments.size()-1; i>0; i--)
			{
				ft.remove(historyFragments.get(i));
			}

			
			Fragment fragmentToShow =  historyFragments.get(0);			
			ft.show(fragmentToShow);
			historyFragments.clear();
			historyFragments.add(fragmentToShow);
			
			ft.commit();
			
			if(historyFragments.size() > 0)
			{
				historyFragments.get(historyFragments.size()-1).onResume();
			}
			
		}
		// When nothing was unwound, the top fragment's onResume is still called, once.
		else
		{
			backNavbar();
		}
	}
	
	/**
	 * Adds the fragment on top without hiding the current one, then after 700 ms keeps only the
	 * root and the newest entry.
	 */
	public void pushFragmentAndRemoveOther(Fragment fragment, boolean animation)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
		}
		ft.add(R.id.frame_container, fragment);  
		ft.commit();  
		
		historyFragments.add(fragment);
		
		Handler handler = new Handler();
		// The size is checked only when the runnable is posted.
		if(historyFragments.size() > 1)
		{
			handler.postDelayed(new Runnable() {
				public void run() {
					
					// The list is read when the runnable runs, not when it was posted. For
					// example, with history [A,B,C,D] at that moment, B and C are removed in
					// separate transactions and the list becomes [A,D]. Fragments pushed during
					// the delay count too.
					Fragment firstFragment = historyFragments.get(0);
					Fragment lastFragment = historyFragments.get(historyFragments.size()-1);
					for(int i=1; i<=historyFragments.size()-1; i++)
					{
						if(i != historyFragments.size()-1)
						{
							FragmentManager fragmentManager2 = getSupportFragmentManager();
							FragmentTransaction ft2 = fragmentManager2.beginTransaction();
							ft2.remove(historyFragments.get(i));
							ft2.commitAllowingStateLoss();
						}
						
						
					}
					
					historyFragments.clear();
					historyFragments.add(firstFragment);
					historyFragments.add(lastFragment);

					
				}
			}, 700);
		}
		
	}
	
	/*
	* Set the Root fragment without keep in mind the current fragment
	*/
	public void setFragment(Fragment fragment, boolean animation) {
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
		}
		
		// replace removes every fragment added to frame_container, including those still in the
		// old history, so the list is reset to just the new root.
		ft.replace(R.id.frame_container, fragment);
		ft.commitAllowingStateLoss();
		historyFragments.clear();
		historyFragments.add(fragment);
		
	}
	
	
	public void back(boolean animation) {
		
		FrameLayout placeholder = (FrameLayout)findViewById(R.id.frame_container);
		//If fragment(s) loaded
		if(historyFragments != null && historyFragments.size() > 1){
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			if(animation){
				ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
			}
			//Show the fragment (n-2). The last current is hide (n-1)
			ft.show(historyFragments.get(historyFragments.size()-2));  
			
			//Remove the last fragment
			ft.remove(historyFragments.get(historyFragments.size()-1));
			
			//Remove the fragment (n-1) into the history stack
			historyFragments.remove(historyFragments.size()-1);  
			ft.commit();  
			backNavbar();
			
		}
		//No fragment left (i.e., the last fragment would set the activity to be finished)
		else{
			finish();
		}
		
		
	}
	
	/**
	 * Calls onResume directly on the top fragment, because showing a hidden fragment does not
	 * trigger that callback. Does nothing on an empty list.
	 */
	public void backNavbar()
	{
		if(historyFragments.size() > 0)
		{
			historyFragments.get(historyFragments.size()-1).onResume();
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it bypass the FragmentManager.
	 */
	public ArrayList<Fragment> getHistoryFragments() {
		return historyFragments;
	}

	/**
	 * Replaces the stack outright; the FragmentManager is not updated to match.
	 */
	public void setHistoryFragments(ArrayList<Fragment> historyFragments) {
		this.historyFragments = historyFragments;
	}
	
	/**
	 * Returns null when the history is empty. The delayed identity check in replaceFragment relies
	 * on this.
	 */
	public Fragment getCurrentFragment()
	{
		if(historyFragments.size() > 0)
		{
			return historyFragments.get(historyFragments.size()-1);
		}
		else
		{
			return null;
		}
		
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}

}
