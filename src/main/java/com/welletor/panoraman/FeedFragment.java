/*
 * Shows three swipeable feed tabs in a ViewPager driven by a SlidingTabLayout. onCreate builds the
 * pager adapter on the child fragment manager before onCreateView attaches it, and the adapter
 * creates each tab's fragment when the pager asks for it. Selecting the second tab while
 * AppConstants.isLoggedIn is false snaps back to the first tab, shows a toast and tries to open
 * the drawer. Two static flags steer the starting tab: AppConstants.showTrending opens the third
 * tab once, and reloadOnResume returns to the first tab on the next resume.
 */
package com.welletor.panoraman;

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
import android.widget.Toast;

import com.welletor.panoramaf.R;

public class FeedFragment extends Fragment {

	/**
	 * Set from outside and consumed in onResume, which clears it so the jump to the first tab
	 * happens once per setting.
	 */
	public static boolean						reloadOnResume = false;

	private int 								tabCount = 3;
	private ViewPager							viewPager;
	private SlidingTabLayout					tabs;
	private Fragment							fragments[] = new Fragment[3];
	private FeedPagerAdapter 					adapter;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("rmh","feed oncreate view");
		//Inflate the tabs layout and set the adapter
		View v = inflater.inflate(R.layout.sliding_tabs, container, false);		
		viewPager = (ViewPager) v.findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		// A limit of 2 keeps both neighbours of any tab alive, so with three tabs no tab's
		// fragment is destroyed while swiping.
		viewPager.setOffscreenPageLimit(2);
		//Assigning the Sliding Tab Layout the View Pager
		tabs = (SlidingTabLayout) v.findViewById(R.id.tabs);
		tabs.setNumberTabs(tabCount);
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int position) {
				// The catch covers a host activity that is not a MainActivity, in which case only
				// the toast is shown.
				if(position == 1 && !AppConstants.isLoggedIn){
					viewPager.setCurrentItem(0);
					Toast.makeText(getActivity(), "Please login to access your feed", Toast.LENGTH_SHORT).show();
					try{ ((MainActivity)getActivity()).openDrawer(); }
					catch(Exception e){}
				}
			}});
		
		// The flag is cleared after use so later view rebuilds start on the pager's default first
		// tab.
		if(AppConstants.showTrending){ 
			this.viewPager.setCurrentItem(2); 
			AppConstants.showTrending = false;
		}

		return v;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("rmh","feed on create");
		setHasOptionsMenu(true);
		adapter = new FeedPagerAdapter(getChildFragmentManager());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Removes every item already added to the menu, so this screen shows none of them.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.e("rmh", "feed onresume: " + reloadOnResume);
		if(reloadOnResume){ 
			reloadOnResume = false; 			
			this.viewPager.setCurrentItem(0, true);
		}
	}

// adapter	-----------------------------------------------------------------------------------------	
	private class FeedPagerAdapter extends android.support.v4.app.FragmentPagerAdapter{
		public FeedPagerAdapter(FragmentManager fm){ super(fm); }
		@Override
		public Fragment getItem(int position){
			Fragment f = null;
			switch(position){

			case 0:
				f = new NearmeGalleryFragment3();
				break;
			case 1:
				f = new NearMeGalleryFragment();
				break;
			case 2:
				f = new NearmeGalleryFragment();
				break;
			default:
				f = new UnderConstructionFragment();
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position){
			String title = "None";
			switch(position){
			case 0:
				title = FeedFragment.this.getString(R.string.public_feed);
				break;
			case 1:
				title = FeedFragment.this.getString(R.string.my_feed);
				break;
			case 2:
				title = FeedFragment.this.getString(R.string.trending);
				break;
			}
			return title;
		}

		@Override
		public int getCount(){
			// Must agree with the count given to SlidingTabLayout in onCreateView and with the
			// cases of getItem and getPageTitle.
			return tabCount;
		}
	}  
}
