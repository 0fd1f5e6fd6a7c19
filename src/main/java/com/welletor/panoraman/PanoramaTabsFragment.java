/*
 * Hosts a two-page ViewPager, a nearby panorama gallery and a user search, under a
 * SlidingTabLayout. onCreate builds the adapter with the child fragment manager. onCreateView then
 * inflates the layout, gives the pager that adapter and binds the tab strip to it. tabCount sets
 * both the adapter's page count and the number of tabs.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welletor.panoramaf.R;

public class PanoramaTabsFragment extends Fragment {
    private ViewPager pager;
    private TabsAdapter adapter;
    private SlidingTabLayout tabs;
    /**
     * Positions at or above this count are never requested, so the default branches in getItem and
     * getPageTitle run only if it is raised past 2.
     */
    private int tabCount = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View tabsView = inflater.inflate(R.layout.sliding_tabs, container, false);
        pager = (ViewPager) tabsView.findViewById(R.id.pager);
        // adapter is created in onCreate(Bundle); if that has not run yet, the pager receives null.
        pager.setAdapter(adapter);
        // A limit of 2 with only two pages keeps both page fragments alive while either is shown.
        pager.setOffscreenPageLimit(2);
        tabs = (SlidingTabLayout) tabsView.findViewById(R.id.tabs);
        tabs.setNumberTabs(tabCount);
        tabs.setViewPager(pager);
        return tabsView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager because the pages are nested in this fragment.
        // FragmentPagerAdapter keeps the pages it has made and calls getItem only for a position
        // not yet created.
        adapter = new TabsAdapter(getChildFragmentManager());

    }

    private class TabsAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0: // Nearby gallery
                    fragment = new NearmeGalleryFragment2();
                    break;
                case 1: // User search
                    fragment = new UserSearchFragment();
                    break;
                default:
                    fragment = new UnderConstructionFragment();
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String label = "None";
            switch (position) {
                case 0:
                    label = getString(R.string.panoramas);
                    break;
                case 1:
                    label = getString(R.string.users);
                    break;
            }
            return label;
        }
    }

}
