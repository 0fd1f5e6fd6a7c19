/*
 * Shows search results by hosting a NearMeGalleryFragment2 in the profile browser layout and
 * passing it the query from the launching intent. The fragment is created on first launch, and
 * onStart runs the search on it each time the activity becomes visible; up in the toolbar closes
 * the activity.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.welletor.panoramaf.R;

public class SearchActivity extends android.support.v7.app.AppCompatActivity {
    private String query;
    private NearMeGalleryFragment2 searchFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_browser_activity);

        // setup the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar10);
        setSupportActionBar(toolbar);
        // get the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // query stays null when the intent carries no extra_query string, and that null is still
        // passed to search.
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().getString("extra_query") != null)
            query = getIntent().getExtras().getString("extra_query");

        Log.e("SearchActivity", "savedInstanceState: " + (savedInstanceState == null));
        if (savedInstanceState == null) {
            //load search fragment
            final android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Kept in a field so onStart can reach it; after recreation the field stays null, so
            // the restored fragment is not searched again.
            searchFragment = new NearMeGalleryFragment2();
            final android.os.Bundle bundle = new android.os.Bundle();

            // The arguments bundle is empty; the query reaches the fragment only through search.
            searchFragment.setArguments(bundle);
            // replace removes any fragment already in the container before adding this one.
            fragmentTransaction.replace(R.id.frameLayoutProfileBrowserContent, searchFragment);
            fragmentTransaction.commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean out;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                out = true;
                break;
            default:
                out = super.onOptionsItemSelected(menuItem);
        }

        return out;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tablet flag from AppConstants; nothing in this activity reads it back.
        outState.putBoolean("is_tablet", AppConstants.isTablet);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (getPackageName().equals("com.example.panoramaa") || getPackageName().equals("com.example.partnerapp")) {
        } else if (getPackageName().equals("com.example.panorama")) {
        } else {
        }
        // the fragment is only created here when there was no saved state
        if (searchFragment != null)
            searchFragment.search(query);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
