/*
 * Shows three gallery tabs, titled from the local, camera_roll and near_me strings, in a ViewPager
 * with a SlidingTabLayout. onCreate creates the pager adapter on the child fragment manager,
 * onCreateView attaches it, and the adapter builds each tab's fragment when the pager first asks
 * for it. Activity results arriving here are handed on to every child fragment, and the static
 * reloadOnResume flag sends the pager back to the first tab on the next resume.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welletor.panoramaf.R;

import java.util.List;

public class GalleryFragment extends Fragment {

	public static boolean						reloadOnResume = false;

	private int 								tabCount = 3;
	private ViewPager							viewPager;
	private SlidingTabLayout					tabs;
	private Fragment							fragments[] = new Fragment[3];
	/**
	 * Null until onCreate; onCreateView relies on onCreate having run first, which the fragment
	 * lifecycle ensures.
	 */
	private GalleryPagerAdapter 				adapter = null;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("rmh","gallery oncreate view");

		//Inflate the tabs layout and set the adapter
		View v = inflater.inflate(R.layout.sliding_tabs, container, false);
		viewPager = (ViewPager) v.findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		// With three tabs, a limit of 2 keeps every tab's fragment alive while swiping.
		viewPager.setOffscreenPageLimit(2);

		// Assigning the Sliding Tab Layout the View Pager
		tabs = (SlidingTabLayout) v.findViewById(R.id.tabs);
		tabs.setNumberTabs(tabCount);
		tabs.setViewPager(viewPager);

		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data);

	    // forward the result to the child fragments
	    List<Fragment> fragments = getChildFragmentManager().getFragments();
	    // Each child receives every result, so a child has to check requestCode to pick out its
	    // own.
	    if(fragments != null){
	    	for(Fragment fragment : fragments){
	    		fragment.onActivityResult(requestCode, resultCode, data);
	    	}
	    }
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("rmh","gallery on create");
		setHasOptionsMenu(true);
		adapter = new GalleryPagerAdapter(getChildFragmentManager());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.e("rmh", "gallery onresume: " + reloadOnResume);
		// Cleared before switching so the jump to the first tab happens only once per time the
		// flag is set.
		if(reloadOnResume){ 
			reloadOnResume = false; 			
			this.viewPager.setCurrentItem(0, true);
		}
	}

// adapter	-----------------------------------------------------------------------------------------	
	private class GalleryPagerAdapter extends android.support.v4.app.FragmentPagerAdapter{
		public GalleryPagerAdapter(FragmentManager fm){ super(fm); }
		@Override
		public Fragment getItem(int position){
			
			Log.e("rmh","get item slider" + position);
			Fragment f = null;
			switch(position){
			case 0:
				f = new LocalGalleryFragment();
				break;								
			case 1:
				f = new DeviceGalleryFragment();	
				break;
			case 2:
				f = new NearmeGalleryFragment2();
				break;
			default:
				f = new UnderConstructionFragment();
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position){
			String title = "None";
			switch(position){
			case 0:
				title = GalleryFragment.this.getString(R.string.local);
				break;
			case 1:
				title = GalleryFragment.this.getString(R.string.camera_roll);
				break;
			case 2:
				title = GalleryFragment.this.getString(R.string.near_me);
				break;
			}
			return title;
		}


		@Override
		public int getCount(){
			// Returns the field set to 3, matching the three cases in getItem and getPageTitle and
			// the count given to the tab strip.
			return tabCount;
		}
	}  
}
