/*
 * Hosts a ProfileFragment for the user named in the launching intent, showing the username as the
 * toolbar title with an up button that closes the activity.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welletor.panoramaf.R;

public class ProfileBrowserActivity extends android.support.v7.app.AppCompatActivity {
    private String username;
    private String userId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_browser_activity);

        // Either extra may be absent, leaving its field null, and the values are handed to the
        // fragment unchecked.
        if (getIntent() != null) {
            username = getIntent().getStringExtra("username");
            userId = getIntent().getStringExtra("user_id");
        }

        // setup the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar10);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(username);

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            final android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final ProfileFragment profile = new ProfileFragment();
            final android.os.Bundle bundle = new android.os.Bundle();
            bundle.putString("current_username", username);
            bundle.putString("current_user_id", userId);
            profile.setArguments(bundle);
            fragmentTransaction.add(R.id.frameLayoutProfileBrowserContent, profile);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Finishes instead of navigating to a parent activity, then still lets the
                // superclass see the item.
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
