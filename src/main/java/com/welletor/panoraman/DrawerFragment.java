/*
 * Hosts the app's navigation drawer: a RecyclerView whose row 0 is an account header and whose
 * rows 1 to 5 each swap a screen into the activity's content frame. Taps reach the list through
 * RecyclerTouchListener and are routed to selectItem, which replaces the fragment and sets the
 * toolbar title from the same items list, so list positions and the switch cases there must stay
 * in step. selectedItem and previousItem are shared by the tap handler, back handling, drawer
 * callbacks and onResume, and the adapter reads selectedItem to highlight a row. setupDrawer must
 * run before any tap or activity result, because those paths use drawerLayout and fab.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

public class DrawerFragment extends Fragment {

    /**
     * Rebinds rows in place; the header is refreshed through notifyItemChanged(0) whenever login
     * state or the avatar changes.
     */
    private DrawerAdapter adapter;
    /**
     * Position in this list is the navigation index: 0 is the header placeholder with an empty
     * title, then Feed, Gallery, Profile, Search and Settings at 1 to 5.
     */
    private ArrayList<DrawerItem> items;
    private RecyclerView drawerList;
    /**
     * selectedItem starts at 1 to match the Feed screen that onCreateView opens; previousItem
     * keeps the old index so its row can be redrawn without highlight.
     */
    private int selectedItem = 1, previousItem;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private BackPressHandler backHandler;
    /**
     * True while the background login runs; the header shows a spinner instead of the sign-in
     * prompt.
     */
    private boolean authenticating;
    /** The header row is refreshed once after the avatar arrives; a cached avatar would re-bind it endlessly. */
    private boolean avatarRefreshed;
    private FloatingActionButton fab;
    /**
     * Created in onCreateView on the UI thread, so posted runnables run on the main looper.
     */
    private Handler handler;

    private String avatarUrlFormat = "https://static.panorama.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";

    /**
     * One-shot requests held in static fields; each is cleared here before it is acted on, so one
     * request switches screens once.
     */
    public static boolean openGalleryOnResume = false;
    public static boolean resetToFeedOnDrawerOpen = false;
    public static boolean openProfileOnDrawerOpen = false;

    /**
     * Holds one instance per screen, created in onCreate, in the order Feed, Gallery, Profile,
     * Search, Settings, then the placeholder screen.
     */
    public Fragment[] fragments = new Fragment[6];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.drawer_fragment, container, false);

        drawerList = (RecyclerView) rootView.findViewById(R.id.drawerRecyclerView);

        handler = new Handler();

        items = new ArrayList<>();

        items.add(new DrawerItem(0, ""));
        items.add(new DrawerItem(R.drawable.feed, "Feed"));
        items.add(new DrawerItem(android.R.drawable.ic_menu_gallery, "Gallery"));
        items.add(new DrawerItem(R.drawable.profile, "Profile"));
        items.add(new DrawerItem(android.R.drawable.ic_menu_search, "Search"));
        items.add(new DrawerItem(android.R.drawable.ic_menu_preferences, "Settings"));

        adapter = new DrawerAdapter(getActivity());

        drawerList.setAdapter(adapter);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Tapping the header opens the login screen only when logged out; when logged in it does
        // nothing. Profile (row 3) also needs a login, so a logged-out tap there opens login with
        // the same request code 5, and onActivityResult then opens Profile. Any other tap on a row
        // not yet selected redraws the old and new rows so the highlight moves, swaps the screen
        // and closes the drawer.
        drawerList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerList, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (position == 0) {
                    if (!AppConstants.isLoggedIn) {
                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        intent.putExtra("started_for_result", true);
                        startActivityForResult(intent, 5);
                    }
                } else if (position == 3 && !AppConstants.isLoggedIn) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.putExtra("started_for_result", true);
                    startActivityForResult(intent, 5);
                } else if (position != selectedItem) {
                    previousItem = selectedItem;
                    selectedItem = position;
                    if (previousItem != selectedItem)
                        adapter.notifyItemChanged(previousItem);

                    adapter.notifyItemChanged(selectedItem);

                    selectItem(position);

                    drawerLayout.closeDrawers();
                }
            }
        }));

        // Opens Feed on each view creation, matching the initial selectedItem of 1.
        selectItem(1);

        // When no session exists, a background login starts. The header rebind requested just
        // before the flag is set happens on a later layout pass, so it already sees authenticating
        // as true and shows the spinner; the callback clears the flag and rebinds the header
        // again.
        if (!AppConstants.isLoggedIn) {
            AuthTask authTask = new AuthTask(getActivity(), new AuthListener() {
                @Override
                public void onAuthResult(boolean result) {
                    authenticating = false;
                    if (adapter != null) {
                        adapter.notifyItemChanged(0);
                    }
                }
            });
            adapter.notifyItemChanged(0);
            authenticating = true;
            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return rootView;
    }

    /**
     * Wires the drawer to the toolbar toggle and returns the handler the activity should consult
     * on back press.
     */
    public DrawerFragment.BackPressHandler setupDrawer(DrawerLayout drawerLayout, Toolbar toolbar, FloatingActionButton fab) {

        this.drawerLayout = drawerLayout;
        this.fab = fab;

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* Activity      */
                this.drawerLayout,          /* Drawer Layout    */
                toolbar,
                R.string.drawer_open,       /* "open drawer" description */
                R.string.drawer_close) {    /* "close drawer" description */

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();   // calls onPrepareOptionsMenu()
                // While the drawer is open the floating button ignores taps, and onDrawerClosed
                // makes it clickable again.
                DrawerFragment.this.fab.setClickable(false);

                // notifyDataSetChanged redraws every row, so the highlight follows selectedItem no
                // matter which row held it before.
                if (resetToFeedOnDrawerOpen) {
                    resetToFeedOnDrawerOpen = false;

                    previousItem = selectedItem;
                    selectedItem = 1;
                    adapter.notifyDataSetChanged();
                    selectItem(selectedItem);
                }

                if (openProfileOnDrawerOpen) {
                    openProfileOnDrawerOpen = false;

                    previousItem = selectedItem;
                    selectedItem = 3;
                    adapter.notifyDataSetChanged();
                    selectItem(3);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The button fades as the drawer opens: offset 0 keeps alpha 1.0, 0.5 gives 0.7,
                // and a fully open drawer gives 0.4.
                DrawerFragment.this.fab.setAlpha(1.0f - (0.6f * slideOffset));
                // Near the closed edge the header is rebound, so it shows the current login state
                // as the drawer starts to open.
                if (slideOffset < 0.2f) {
                    adapter.notifyItemChanged(0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();   // calls onPrepareOptionsMenu()
                DrawerFragment.this.fab.setClickable(true);
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);

        // syncState is posted so it runs after the layout has restored the drawer's open or closed
        // state, keeping the toggle icon consistent with it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Back from any screen other than Feed returns to Feed and reports the press as handled;
        // on Feed it returns false so the activity applies its default back behaviour.
        backHandler = new DrawerFragment.BackPressHandler() {

            @Override
            public boolean onBackPressed() {
                boolean handled = false;

                if (selectedItem > 1) {
                    previousItem = selectedItem;
                    selectedItem = 1;
                    if (previousItem != selectedItem)
                        adapter.notifyItemChanged(previousItem);

                    adapter.notifyItemChanged(selectedItem);

                    selectItem(selectedItem);
                    handled = true;
                }

                return handled;
            }

        };

        return backHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        switch (requestCode) {
            // A successful login from request 5 selects Profile and closes the drawer; a cancelled
            // one changes nothing, since the shared check below also fails.
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    previousItem = selectedItem;
                    selectedItem = 3;
                    if (previousItem != selectedItem)
                        adapter.notifyItemChanged(previousItem);

                    adapter.notifyItemChanged(selectedItem);

                    selectItem(selectedItem);
                    drawerLayout.closeDrawers();
                }
                // falls through to refresh the drawer header
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    adapter.notifyItemChanged(0);
                }
            break;
        }
    }

    /**
     * pos must be an index into items (0 to 5), since the title is read from items after the
     * commit. Each call builds a new fragment instance and replaces the content frame without a
     * back-stack entry, so system back never restores the previous screen; positions outside 1 to
     * 5 get the placeholder screen.
     */
    private void selectItem(int pos) {
        Log.e("rmh", "drawerselectitem: " + pos);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment f;

        String frTag;

        switch (pos) {
            case 1:
                f = new FeedFragment();
                frTag = "FRAGMENT_FEED";
                break;
            case 2:
                f = new GalleryFragment();
                frTag = "FRAGMENT_GALLERY";
                break;
            case 3:
                f = new ProfileFragment();
                frTag = "FRAGMENT_PROFILE";
                break;
            case 4:
                f = new PanoramaTabsFragment();
                frTag = "FRAGMENT_SEARCH";
                break;
            case 5:
                f = new SettingsFragment();
                frTag = "FRAGMENT_SETTING";
                break;
            default:
                f = new UnderConstructionFragment();
                frTag = "FRAGMENT_CONSTRUCTION";
        }

        ft.disallowAddToBackStack();
        ft.replace(R.id.content_frame, f, frTag);
        ft.commit();

        if (((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(items.get(pos).title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("rmh", "drawer frag oncreate");
        super.onCreate(savedInstanceState);

        fragments[0] = new FeedFragment();
        fragments[1] = new GalleryFragment();
        fragments[2] = new ProfileFragment();
        fragments[3] = new PanoramaTabsFragment();
        fragments[4] = new SettingsFragment();
        fragments[5] = new UnderConstructionFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consumes the gallery request when the fragment comes back to the foreground and selects
        // row 2.
        if (openGalleryOnResume) {
            openGalleryOnResume = false;
            previousItem = selectedItem;
            selectedItem = 2;
            adapter.notifyDataSetChanged();
            selectItem(selectedItem);
        }
    }

    /**
     * One drawer row: a drawable resource id and the title shown in the row and the toolbar.
     */
    private class DrawerItem {

        int iconRes;
        String title;

        public DrawerItem(int iconRes, String title) {
            this.iconRes = iconRes;
            this.title = title;
        }
    }

    /**
     * Binds the header (view type 0) from AppConstants login state and the other rows from items,
     * highlighting selectedItem.
     */
    private class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        public DrawerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                TopViewHolder tHolder = (TopViewHolder) holder;
                // Logged in: shows the avatar and name and hides the spinner. Logged out: shows a
                // spinner while authenticating, otherwise the sign-in image and text.
                if (AppConstants.isLoggedIn) {
                    tHolder.profileImage.setVisibility(View.VISIBLE);
                    tHolder.loadingIndicator.setVisibility(View.GONE);
                    tHolder.nameText.setText(AppConstants.userName);

                    // The format is filled with AppConstants.publicId, AppConstants.ppeId and a height
                    // of 128.
                    com.squareup.picasso.Picasso.with(getActivity())
                            .load(String.format(avatarUrlFormat, AppConstants.publicId, AppConstants.ppeId, 128))
                            .placeholder(R.drawable.profile)
                            .into(tHolder.profileImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (adapter != null && !avatarRefreshed) {
                                        avatarRefreshed = true;
                                        // Picasso can call onSuccess from inside into() when the
                                        // image is already in its memory cache, which would be
                                        // during this bind; posting moves the rebind out of the
                                        // current bind and layout pass.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemChanged(0);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError() {

                                }
                            });

                    tHolder.profileImage.invalidate();
                } else {
                    if (authenticating) {
                        tHolder.nameText.setText(R.string.authenticating);
                        tHolder.profileImage.setVisibility(View.GONE);
                        tHolder.loadingIndicator.setVisibility(View.VISIBLE);
                    } else {
                        tHolder.nameText.setText(R.string.sign_in);
                        tHolder.profileImage.setImageResource(R.drawable.sign_in);
                        tHolder.profileImage.setVisibility(View.VISIBLE);
                        tHolder.loadingIndicator.setVisibility(View.GONE);
                    }
                }
            } else {
                DrawerItem dItem = items.get(position);

                ((ItemViewHolder) holder).icon.setImageResource(dItem.iconRes);
                ((ItemViewHolder) holder).label.setText(dItem.title);

                // Both states are set because holders are recycled; without the false branch a
                // reused row could keep an earlier highlight.
                if (position == selectedItem) {
                    ((ItemViewHolder) holder).rowContainer.setSelected(true);
                } else {
                    ((ItemViewHolder) holder).rowContainer.setSelected(false);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 uses the header layout; all other positions share the row layout.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View row;

            if (viewType == 0) {
                row = inflater.inflate(R.layout.drawer_top_item, parent, false);
                holder = new TopViewHolder(row);
            } else {
                row = inflater.inflate(R.layout.drawer_row_item, parent, false);
                holder = new ItemViewHolder(row);
            }

            return holder;
        }
    }

    /**
     * Caches the row's container, icon and label views so binding does no view lookups.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rowContainer;
        ImageView icon;
        TextView label;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rowContainer = (RelativeLayout) itemView.findViewById(R.id.drawer_row_relativelayout);
            icon = (ImageView) itemView.findViewById(R.id.drawer_row_imageview);
            label = (TextView) itemView.findViewById(R.id.drawer_row_textview);
        }
    }

    /**
     * Caches the header's avatar, name and spinner; the spinner and the avatar swap visibility
     * depending on login state.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {

        CircularImageView profileImage;
        TextView nameText;
        ProgressBar loadingIndicator;

        public TopViewHolder(View itemView) {
            super(itemView);
            profileImage = (CircularImageView) itemView.findViewById(R.id.drawer_top_profile);
            nameText = (TextView) itemView.findViewById(R.id.drawer_top_name);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.drawer_top_loading);
        }
    }

    /**
     * Turns raw touches on the list into item taps: every event goes through the gesture detector,
     * and a tap reports the child under the finger with its adapter position.
     */
    private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private OnItemClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent report true on the up event
                    // of a single tap, which is what triggers the click in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (child != null && RecyclerTouchListener.this.listener != null) {
                        // long presses are not handled
                    }
                }
            });

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

            View child = view.findChildViewUnder(e.getX(), e.getY());

            // The tap is only reported when a row lies under the touch point and a listener is
            // set.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, view.getChildAdapterPosition(child));
            }

            // Never intercepts, so the RecyclerView keeps handling scrolling and the rows keep
            // their own touch handling.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {
        }
    }

    /**
     * Receives the tapped row's view and its adapter position, which is also its index in items.
     */
    private static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Returns true when the back press was consumed by switching screens.
     */
    public interface BackPressHandler {
        public boolean onBackPressed();
    }
}
