/*
 * Shows a scrollable feed of panorama and follow events from the server, loaded over HTTPS with
 * stored session cookies, and lets the user vote, favorite, share, report, open panoramas and open
 * profiles. LoadFeedTask fetches the JSON feed and fills FeedAdapter's item list. Every click
 * listener and background task then reads that list by adapter position. The isLoading flag and
 * the swipe layout's enabled state keep a single load running, and the layout's direction decides
 * whether a pull reloads from the top or appends. Vote and favorite requests run as AsyncTasks
 * that disable the tapped button and then rebind the row through notifyItemChanged, after changing
 * the panorama locally on success.
 */
package com.welletor.panoraman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welletor.panoramaf.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public feed of uploaded and favorited panoramas and followed users, loaded from the server.
 */

public class NearmeGalleryFragment3 extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Created anew in each onCreateView. Its items list is read by binding, by the click listeners
     * and by all three tasks, always on the main thread and always by adapter position.
     */
    private FeedAdapter adapter;

    /**
     * Fetched with a plain GET. The same address serves both a top reload and a bottom append,
     * since fetchFeed adds no paging parameter.
     */
    private String feedUrl = "https://www.panoramas.example/api/browse/feed2/";
    /**
     * Filled by String.format with a public id, a ppeid and a height in pixels. Panorama rows load
     * avatars at 256 and follow rows at 128.
     */
    private String imageUrlFormat = "https://static.panoramas.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    /**
     * Both favorite endpoints take the same publicid form body and are posted by
     * FavoriteToggleTask with the session cookies.
     */
    private String addFavoriteUrl = "https://www.panoramas.example/api/edit/addfav/";
    private String removeFavoriteUrl = "https://www.panoramas.example/api/edit/remfav/";

    /**
     * Built in onCreate and used only on the main thread by onBindViewHolder. The pattern gives
     * hour, minute, day, short month name and year in the default locale.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Built lazily on the first signed-out favorite tap and reused afterwards. Both dialog buttons
     * dismiss it through signInDialog.
     */
    AlertDialog.Builder signInDialogBuilder;
    AlertDialog signInDialog;
    private SwipyRefreshLayout refreshLayout;
    /**
     * Guards against overlapping feed loads. Each start path checks and sets it,
     * LoadFeedTask.onPreExecute sets it again, and only handleFeedResult clears it.
     */
    private boolean isLoading;
    /**
     * Display density, cached in onCreate for dpToPx when title margins are set during binding.
     */
    private float density;
    /**
     * It starts true in onCreate and is cleared the first time the fragment becomes visible with
     * its view in place.
     */
    private boolean isInitialLoadPending;
    /**
     * Set when the fragment is shown before its view exists. onCreateView consumes it and starts
     * the delayed load.
     */
    private boolean isRefreshPending;

    private SensorManager sensorManager;
    /**
     * getDefaultSensor yields null on a device without a gyroscope.
     */
    private Sensor gyroscope;


    /**
     * Zero until the first sensor event. That event only records the time, and every later event
     * moves the offsets, so the first reading is dropped. The field is never reset, so pausing and
     * resuming does not drop another reading.
     */
    private long lastSensorTime = 0;

    // shifts the visible part of the panoramas as the device rotates
    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
            if (lastSensorTime == 0)
            {
                lastSensorTime = System.currentTimeMillis();
            }
            else {
                // Gyroscope values are angular speeds around the device axes. Rotation about x
                // moves the image vertically and rotation about y moves it horizontally, both with
                // the sign flipped.
                float x = event.values[0];
                float y = event.values[1];
                x = -1 * x;
                y = -1 * y;
                // Each event adds the speed divided by a fixed factor, so the shift follows the
                // event rate rather than elapsed time. A y speed of 0.35 adds -0.35 / 175 = -0.002
                // to offsetX per event. The fields are reached through the class, so one offset is
                // shared by all PartialImageView instances.
                PartialImageView.offsetX = PartialImageView.offsetX + y / 175;
                PartialImageView.offsetY = PartialImageView.offsetY + x / 150;
            }
        }
    };


    /**
     * Runs before any view exists, so it only caches the sensor, date format and density, and arms
     * the first visible load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("feed", "public oncreate");
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");

        density = getActivity().getResources().getDisplayMetrics().density;
        isInitialLoadPending = true;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 14 dp at density
     * 1.5 gives 21 + 0.5 = 21.5, truncated to 21, and 4 dp at density 2.625 gives 10.5 + 0.5 = 11.
     */
    private int dpToPx(int dp, float density) {
        return (int) (dp * density + 0.5);
    }

    /**
     * Starts the first load only when the fragment is both visible and has a view. This hint can
     * arrive before onCreateView, in which case the load is deferred through isRefreshPending. A
     * hint that the fragment is hidden does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null) {
                if (isInitialLoadPending) {
                    isInitialLoadPending = false;
                    // isLoading is checked inside the runnable, not before posting, because a
                    // swipe may start a load during the 300 ms wait.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isLoading) {
                                isLoading = true;
                                refreshLayout.setRefreshing(true);
                                // Disabling the layout blocks swipe gestures until
                                // handleFeedResult enables it again.
                                refreshLayout.setEnabled(false);
                                new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }, 300);
                }
            } else {
                // The view is not there yet, so onCreateView starts the load instead.
                // isInitialLoadPending stays true on this path.
                isRefreshPending = true;
            }
        }
    }


    /**
     * Builds the list and the swipe layout each time the view is created. The adapter is new each
     * time, so rows from an earlier view are gone and a load is needed to fill the list again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("feed", "public oncreate view");
        View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);

        refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNearmeGallery);

        adapter = new FeedAdapter(getActivity());
        // The screen width in pixels becomes the panorama width. It is set before any holder
        // exists because onCreateViewHolder sizes the frame from it.
        adapter.setThumbWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull from the top sets reload, so handleFeedResult clears the list before
                // adding the response. A pull from the bottom keeps the rows and appends. A pull
                // made while a load is running is dropped.
                if (!isLoading) {
                    isLoading = true;
                    refreshLayout.setEnabled(false);
                    LoadFeedTask loadTask = new LoadFeedTask();
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        loadTask.setReload(true);
                    }
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Picks up a show request that arrived before the view existed. The Handler posts to the
        // main thread after 300 ms, and the load starts only if none is already running.
        if (isRefreshPending) {
            isRefreshPending = false;

            Log.e("feed", "before postDelayed");
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.e("feed", "after postDelayed");

                    if (!isLoading) {
                        isLoading = true;
                        refreshLayout.setRefreshing(true);
                        refreshLayout.setEnabled(false);
                        Log.e("feed", "call load on createview");
                        new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, 300);


        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // FASTEST delivers events as often as the hardware allows, and each event adds to the
        // offsets, so the drift speed follows that rate. The registration here is paired with the
        // removal in onPause().
        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Unregistering stops the shared offsets from moving while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e("feed", "public feed pause");

        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Holds the parsed feed and draws each item as either a panorama row or a follow row. Items
     * are added or cleared only by handleFeedResult. totalCount holds the server's max_results and
     * thumbWidth the row width in pixels.
     */
    private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Both type values are case labels in onCreateViewHolder, so they must stay final with
         * constant initializers and must differ.
         */
        private final int itemTypePano = 0;
        private final int itemTypeUser = 1;
        private LayoutInflater inflater;
        private ArrayList<FeedItem> items;
        /**
         * Set from max_results only when a response holds items or a positive total. Otherwise the
         * previous value stays.
         */
        private int totalCount;
        private int thumbWidth;

        public FeedAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Rebinds every view of a recycled holder, setting and clearing state in both branches so
         * nothing from an earlier row remains. The bind-time position is captured in click
         * listeners and button tags, so they act on the item at that position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final FeedItem item = items.get(position);
            int viewType = getItemViewType(position);
            if (viewType == itemTypePano) {
                final PanoViewHolder panoHolder = (PanoViewHolder) holder;
                String panoTitle = item.getPanorama().getName();

                // A null or empty name is shown as Untitled.
                if (panoTitle == null || panoTitle.equals("")) {
                    panoTitle = "Untitled";
                }
                // Creation time is multiplied by 1000 because DateFormat.format treats a Number as
                // milliseconds since the epoch, so the stored value is taken as seconds.
                panoHolder.dateText.setText(dateFormat.format(item.getPanorama().getCreationTime() * 1000));
                panoHolder.titleText.setText(panoTitle);

                panoHolder.panoImage.setVisibility(View.VISIBLE);

                // Without an owner, the avatar is hidden and the title moves to the parent's left
                // edge. addRule with 0 removes the opposite rule; both branches must do this
                // because recycled rows keep their earlier layout params.
                if (AppConstants.isNullOrEmpty(item.getPanorama().getOwnerUsername())) {
                    panoHolder.avatar.setVisibility(View.INVISIBLE);
                    panoHolder.avatar.setOnClickListener(null);
                    RelativeLayout.LayoutParams tvLayoutParams = (RelativeLayout.LayoutParams) panoHolder.titleText.getLayoutParams();
                    tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    tvLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    tvLayoutParams.leftMargin = dpToPx(14, density);
                    panoHolder.titleText.setLayoutParams(tvLayoutParams);
                } else {
                    panoHolder.avatar.setVisibility(View.VISIBLE);
                    panoHolder.avatar.setImageResource(R.drawable.profile);
                    RelativeLayout.LayoutParams tvLayoutParams = (RelativeLayout.LayoutParams) panoHolder.titleText.getLayoutParams();
                    tvLayoutParams.addRule(RelativeLayout.RIGHT_OF, panoHolder.avatar.getId());
                    tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    tvLayoutParams.leftMargin = dpToPx(4, density);
                    panoHolder.titleText.setLayoutParams(tvLayoutParams);

                    // The owner's avatar loads at height 256 with the profile drawable as
                    // placeholder. The listener passes type 1, so the profile screen opens for the
                    // panorama's owner.
                    Picasso.with(getActivity())
                            .load(String.format(imageUrlFormat, item.getPanorama().getOwnerPublicId(), item.getPanorama().getOwnerPpeid(), 256))
                            .placeholder(R.drawable.profile)
                            .into(panoHolder.avatar);
                    panoHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            profileClickListener.onProfileClick(v, position, 1);
                        }
                    });
                }

                String username = "";
                // Only the three panorama types reach here, so this branch is
                // uploaded_favorited_panorama. It needs both the upload entry and the favorite
                // entry to name the uploader and the favoriter.
                if (item.getActionType() != FeedItem.FeedActionType.uploaded_panorama && item.getActionType() != FeedItem.FeedActionType.favorited_panorama) {
                    FeedEntry uploadEntry = item.findAction(FeedEntry.FeedType.upl_pan);
                    FeedEntry favoriteEntry = item.findAction(FeedEntry.FeedType.fav_pan);

                    String uploader = uploadEntry.getUser().getUsername();
                    String favoriter = favoriteEntry.getUser().getUsername();
                    username = NearmeGalleryFragment3.this.getString(R.string.by_favorited_by, new Object[]{uploader, favoriter});
                } else if (item.getActionType() == FeedItem.FeedActionType.uploaded_panorama) {
                    FeedEntry uploadEntry = item.findAction(FeedEntry.FeedType.upl_pan);

                    String uploader = uploadEntry.getUser().getUsername();
                    // An empty uploader leaves the empty string, which still overwrites any text
                    // left from a recycled row.
                    if (!AppConstants.isNullOrEmpty(uploader)) {
                        username = NearmeGalleryFragment3.this.getString(R.string.uploaded_by, new Object[]{uploader});
                    }
                } else {
                    FeedEntry favoriteEntry = item.findAction(FeedEntry.FeedType.fav_pan);
                    String favoriter = favoriteEntry.getUser().getUsername();
                    username = NearmeGalleryFragment3.this.getString(R.string.favorited_by, new Object[]{favoriter});
                }
                panoHolder.usernameText.setText(username);

                // Requests the image at the row size, with the height set to width / 2.5 rounded,
                // so a 1080 px wide screen asks for 1080 by 432.
                Picasso.with(getActivity())
                        .load(item.getPanorama().getImageUrl(thumbWidth, (int) Math.round(thumbWidth / 2.5)))
                        .into(panoHolder.panoImage);

                panoHolder.panoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, position);
                    }
                });

                // A button disabled while its request ran is enabled and made opaque again here.
                // notifyItemChanged after a vote or favorite therefore restores the button along
                // with its new icon.
                panoHolder.upvoteButton.setEnabled(true);
                panoHolder.upvoteButton.setAlpha(1f);
                panoHolder.upvoteButton.setImageResource(item.getPanorama().getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
                panoHolder.favoriteButton.setEnabled(true);
                panoHolder.favoriteButton.setAlpha(1f);
                panoHolder.favoriteButton.setImageResource(item.getPanorama().isFavorite() ? R.drawable.favok : R.drawable.fav);

                // Each button stores the bind-time position as its tag. touchListener reads the
                // tag back to tell buttonClickListener which item was tapped.
                panoHolder.upvoteButton.setOnTouchListener(touchListener);
                panoHolder.upvoteButton.setTag(new Integer(position));
                panoHolder.favoriteButton.setOnTouchListener(touchListener);
                panoHolder.favoriteButton.setTag(new Integer(position));
                panoHolder.shareButton.setOnTouchListener(touchListener);
                panoHolder.shareButton.setTag(new Integer(position));
                panoHolder.reportButton.setOnTouchListener(touchListener);
                panoHolder.reportButton.setTag(new Integer(position));
            } else if (viewType == itemTypeUser) {
                UserViewHolder userHolder = (UserViewHolder) holder;
                // A follow row takes the follower from its fav_usr entry and the followed user
                // from the item's target user.
                FeedEntry favoriteUserEntry = item.findAction(FeedEntry.FeedType.fav_usr);

                String userUsername = favoriteUserEntry.getUser().getUsername();
                String userPpeid = favoriteUserEntry.getUser().getPpeId();
                String userPublicId = favoriteUserEntry.getUser().getPublicId();

                String followedUsername = item.getTargetUser().getUsername();
                String followedPpeid = item.getTargetUser().getPpeId();
                String followedPublicId = item.getTargetUser().getPublicId();

                // A missing ppeid shows only the placeholder. Otherwise the placeholder is set
                // first, so a recycled avatar does not show the previous user while Picasso loads
                // the 128 px image.
                if (userPpeid != null && !userPpeid.isEmpty()) {
                    userHolder.userAvatar.setImageResource(R.drawable.profile);
                    Picasso.with(getActivity())
                            .load(String.format(imageUrlFormat, userPublicId, userPpeid, 128))
                            .placeholder(R.drawable.profile)
                            .into(userHolder.userAvatar);
                } else {
                    userHolder.userAvatar.setImageResource(R.drawable.profile);
                }

                if (followedPpeid != null && !followedPpeid.isEmpty()) {
                    userHolder.followedAvatar.setImageResource(R.drawable.profile);
                    Picasso.with(getActivity())
                            .load(String.format(imageUrlFormat, followedPublicId, followedPpeid, 128))
                            .placeholder(R.drawable.profile)
                            .into(userHolder.followedAvatar);
                } else {
                    userHolder.followedAvatar.setImageResource(R.drawable.profile);
                }

                // Type 3 opens the follower's profile and type 2 opens the followed user's
                // profile, matching the branches in profileClickListener.
                userHolder.userAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        profileClickListener.onProfileClick(v, position, 3);
                    }
                });
                userHolder.followedAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        profileClickListener.onProfileClick(v, position, 2);
                    }
                });
                userHolder.userNameText.setText(userUsername + " followed");
                userHolder.followedNameText.setText(followedUsername);
            }
        }

        public int getTotalCount() {
            return totalCount;
        }

        @Override
        public int getItemViewType(int position) {
            FeedItem item = items.get(position);

            // Every action type other than these three is drawn as a follow row, so onCreateViewHolder
            // always gets one of the two types.
            if (item.getActionType() == FeedItem.FeedActionType.favorited_panorama
                    || item.getActionType() == FeedItem.FeedActionType.uploaded_panorama
                    || item.getActionType() == FeedItem.FeedActionType.uploaded_favorited_panorama) {
                return itemTypePano;
            } else {
                return itemTypeUser;
            }
        }

        /**
         * Inflates the layout for the type chosen by getItemViewType. A panorama frame is sized
         * from thumbWidth once, at creation, so a later setThumbWidth does not resize existing
         * holders.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case itemTypePano:
                    View panoView = inflater.inflate(R.layout.feed_gallery_pano_item, parent, false);
                    holder = new PanoViewHolder(panoView);
                    ((PanoViewHolder) holder).setPanoSize(thumbWidth);
                    break;
                case itemTypeUser:
                    View userView = inflater.inflate(R.layout.feed_gallery_user_item, parent, false);
                    holder = new UserViewHolder(userView);
                    break;
            }
            return holder;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setThumbWidth(int width) {
            thumbWidth = width;
        }
    }

    /**
     * Opens the detail screen for the panorama at the tapped position, marked as remote and with
     * the user picture shown. putExtra takes the PanoramaInfo object itself, so that type must be
     * parcelable or serializable.
     */
    private OnFeedItemClickListener itemClickListener = new OnFeedItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // start activity to view the panorama
            Intent panoviewIntent = new Intent(getActivity(), ImageDetailActivity.class);
            panoviewIntent.putExtra("is_local", false);
            panoviewIntent.putExtra("panorama_item", adapter.items.get(position).getPanorama());
            panoviewIntent.putExtra("show_user_picture", true);
            startActivity(panoviewIntent);
        }
    };

    /**
     * Maps the profile type to the user it names: 1 is the panorama owner, 2 is the item's target
     * user, and 3 is the user of the item's fav_usr entry. Any other type starts the profile
     * screen with no extras.
     */
    private OnProfileClickListener profileClickListener = new OnProfileClickListener() {
        @Override
        public void onProfileClick(View v, int position, int profileType) {
            // start activity to view the profile
            Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);

            if (profileType == 1) {
                intent.putExtra("username", adapter.items.get(position).getPanorama().getOwnerUsername());
                intent.putExtra("user_id", adapter.items.get(position).getPanorama().getOwnerPublicId());
            } else if (profileType == 2) {
                intent.putExtra("username", adapter.items.get(position).getTargetUser().getUsername());
                intent.putExtra("user_id", adapter.items.get(position).getTargetUser().getPublicId());
            } else if (profileType == 3) {

                intent.putExtra("username", adapter.items.get(position).findAction(FeedEntry.FeedType.fav_usr).getUser().getUsername());
                intent.putExtra("user_id", adapter.items.get(position).findAction(FeedEntry.FeedType.fav_usr).getUser().getPublicId());

            }
            startActivity(intent);
        }
    };

    /**
     * Handles the row buttons through touches rather than click listeners. DOWN dims the button to
     * half opacity and returns true so the rest of the gesture comes here, CANCEL restores it, and
     * UP restores it and dispatches the tap. Other actions, such as MOVE, return false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View buttonView, MotionEvent motionEvent) {
            boolean result = false;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    buttonView.setAlpha(.5f);
                    result = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    buttonView.setAlpha(1f);
                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                    buttonView.setAlpha(1f);
                    // The tag must be the Integer set in onBindViewHolder. The cast unboxes it to
                    // the position.
                    buttonClickListener.onButtonClick(buttonView, buttonView.getId(), (Integer) buttonView.getTag());
                    result = true;
                    break;
            }

            return result;
        }
    };

    /**
     * Runs on UP for the four panorama row buttons and chooses the action by view id. The position
     * indexes adapter.items.
     */
    private OnFeedButtonClickListener buttonClickListener = new OnFeedButtonClickListener() {
        @Override
        public void onButtonClick(View buttonView, int buttonId, int position) {
            switch (buttonView.getId()) {
                case R.id.imageButtonUpvoteFeedItemPanorama:
                    // A View calls its OnTouchListener only while enabled, so disabling it here
                    // blocks repeat taps until the row is rebound.
                    buttonView.setEnabled(false);
                    buttonView.setAlpha(0.5f);
                    // The parameters are position, public id, forUser flag and new vote. A current
                    // vote of 0 becomes 1 and any other value becomes 0, so repeated taps
                    // alternate. The flag false sends on=p and makes handleVoteResult update the
                    // item locally.
                    new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            position,
                            adapter.items.get(position).getPanorama().getPublicId(),
                            false,
                            adapter.items.get(position).getPanorama().getCurrentVote() == 0 ? 1 : 0);

                    break;
                case R.id.imageButtonFavoriteFeedItemPanorama:
                    // Signed-in users send the toggle. The URL comes from the current state: a
                    // favorited panorama posts to the remove endpoint, and any other panorama
                    // posts to the add endpoint.
                    if (AppConstants.isLoggedIn) {
                        buttonView.setEnabled(false);
                        buttonView.setAlpha(.5f);

                        new NearmeGalleryFragment3.FavoriteToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                position,
                                adapter.items.get(position).getPanorama().isFavorite() ? removeFavoriteUrl : addFavoriteUrl,
                                adapter.items.get(position).getPanorama().getPublicId()
                        );
                    } else {
                        // The dialog is built once and kept. Later signed-out taps only show it
                        // again.
                        if (signInDialogBuilder == null || signInDialog == null) {
                            signInDialogBuilder = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
                                    .setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    signInDialog.dismiss();
                                                }
                                            })
                                    .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent signInIntent = new Intent(getActivity(), AccountActivity.class);
                                            signInIntent.putExtra("started_for_result", true);

                                            startActivityForResult(signInIntent, 24);
                                            signInDialog.dismiss();
                                        }
                                    });

                            signInDialog = signInDialogBuilder.create();
                        }
                        signInDialog.show();

                        buttonView.setAlpha(1f);
                    }
                    break;
                // Report and share need no login and no request of their own, and both pass only
                // the panorama's public id.
                case R.id.imageButtonReportFeedItemPanorama:
                    Intent intent = new Intent(getActivity(), ReportActivity.class);
                    intent.putExtra("pano_id", adapter.items.get(position).getPanorama().getPublicId());
                    startActivity(intent);
                    break;
                case R.id.imageButtonShareFeedItemPanorama:
                    shareUrl(adapter.items.get(position).getPanorama().getPublicId());
                    break;
                default:

                    break;
            }
        }
    };

    private interface OnFeedItemClickListener {
        void onItemClick(View view, int position);
    }

    private interface OnProfileClickListener {
        void onProfileClick(View view, int position, int profileType);
    }

    private interface OnFeedButtonClickListener {
        void onButtonClick(View view, int buttonId, int position);
    }

    /**
     * Builds a plain-text share link from the public id and lets the user pick the target app
     * through the system chooser.
     */
    private void shareUrl(String share) {
        String shareBody = "http://share.example/" + share;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_url_msg)));
    }

    /**
     * Posts an add or remove favorite request off the main thread and applies the result on the
     * main thread. Parameters are, in order, the adapter position (Integer), the endpoint URL and
     * the panorama public id. position and publicId are kept in fields so handleFavoriteResult can
     * check that the row still holds that panorama.
     */
    private class FavoriteToggleTask extends AsyncTask {
        int position;
        String publicId;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendFavoriteRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFavoriteResult((String) result);
        }

        /**
         * Returns the response body, or null when connecting, sending or reading throws.
         * handleFavoriteResult reports null as an error toast.
         */
        protected String sendFavoriteRequest(Object[] params) {
            position = (Integer) params[0];

            String urlInput = (String) params[1];
            publicId = (String) params[2];

            String contentAsString = null;

            InputStream is = null;
            try {
                // The body is publicid=<id>, form encoded without escaping. Its char count goes
                // into Content-length, which matches the bytes sent because writeBytes writes one
                // byte per char.
                String data = "publicid=" + publicId;

                URL url = new URL(urlInput);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-length", String.valueOf(data.length()));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Session cookies stored under dmdcookies are sent joined by semicolons. With none
                // stored, the Cookie header is empty.
                SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, 0);
                Set<String> cookies = prefs.getStringSet("dmdcookies", null);

                if (cookies == null) {
                    cookies = new HashSet<String>();
                }

                String strCookies = TextUtils.join(";", cookies);

                conn.setRequestProperty("Cookie", strCookies);

                conn.setDoOutput(true);
                conn.setDoInput(true);

                DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
                stream.writeBytes(data);
                stream.close();
                is = conn.getInputStream();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            }

            try {
                // The body is decoded as ISO-8859-1 and read line by line, with each line ended
                // again by a newline before the text is returned.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                contentAsString = sb.toString();

                return contentAsString;
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }
            return null;
        }

        /**
         * There are three outcomes. success true toggles the panorama and rebinds the row; a body
         * without success, or no body at all, shows an error toast; success false, or a body that
         * is not JSON, changes nothing.
         */
        protected void handleFavoriteResult(String result) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            if (adapter != null) {
                                PanoramaInfo pano = adapter.items.get(position).getPanorama();
                                // A reload may have replaced the list since the tap, so the row
                                // must still hold the panorama that was sent.
                                if (pano != null && pano.getPublicId().equals(publicId)) {
                                    String msg;
                                    // toggleFavorite's return is taken as the new state. true
                                    // shows the added message and raises the shared favorite
                                    // count, and false shows the removed message and lowers it;
                                    // either count change happens only when logged in.
                                    if (pano.toggleFavorite()) {
                                        msg = pano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
                                        if (AppConstants.isLoggedIn) {
                                            AppConstants.favoriteCount++;
                                        }
                                    } else {
                                        msg = pano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
                                        if (AppConstants.isLoggedIn) {
                                            AppConstants.favoriteCount--;
                                        }
                                    }

                                    // The toast is skipped when the fragment is detached or its
                                    // activity is finishing.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }

                                    AppConstants.favoritesChanged = true;
                                }

                                // Rebinding redraws the favorite icon and re-enables the button
                                // disabled at the tap.
                                adapter.notifyItemChanged(position);
                            }
                        }
                    } else {
                        // the server did not accept the request
                        if (position < adapter.items.size() && adapter.items.get(position).getPanorama() != null && adapter.items.get(position).getPanorama().getPublicId().equals(publicId)) {
                            // isFavorite is unchanged after a failure, so true means the removal
                            // failed and false means the addition failed.
                            if (adapter.items.get(position).getPanorama().isFavorite()) {
                                Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, new Object[]{adapter.items.get(position).getPanorama().getName()}), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, new Object[]{adapter.items.get(position).getPanorama().getName()}), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The bounds and public id checks keep the toast from naming a different panorama
                // after the list was reloaded.
                if (position < adapter.items.size() && adapter.items.get(position).getPanorama() != null && adapter.items.get(position).getPanorama().getPublicId().equals(publicId)) {
                    if (adapter.items.get(position).getPanorama().isFavorite()) {
                        Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, new Object[]{adapter.items.get(position).getPanorama().getName()}), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, new Object[]{adapter.items.get(position).getPanorama().getName()}), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Posts a vote and, for a panorama, applies it locally. Parameters are the position (Integer),
     * the public id, forUser (Boolean) and the new vote (Integer), kept in fields for
     * handleVoteResult. This file always passes forUser false.
     */
    private class VoteTask extends AsyncTask {
        Integer position;
        String publicId;
        Boolean forUser;
        Integer voteValue;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendVoteRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleVoteResult((String) result);
        }

        protected String sendVoteRequest(Object[] params) {
            position = (Integer) params[0];

            publicId = (String) params[1];
            forUser = (Boolean) params[2];
            voteValue = (Integer) params[3];

            String contentAsString = null;

            InputStream is = null;
            try {
                // For a panorama upvote the body reads publicid=<id>&on=p&value=1. forUser true
                // sends on=u instead.
                String data = "publicid=" + publicId + "&on=" + (forUser ? "u" : "p") + "&value=" + voteValue.toString();

                URL url = new URL("https://www.panoramas.example/api/vote/");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-length", String.valueOf(data.length()));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, 0);
                Set<String> cookies = prefs.getStringSet("dmdcookies", null);

                if (cookies == null) {
                    cookies = new HashSet<String>();
                }

                String strCookies = TextUtils.join(";", cookies);

                conn.setRequestProperty("Cookie", strCookies);

                conn.setDoOutput(true);
                conn.setDoInput(true);

                DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
                stream.writeBytes(data);
                stream.close();
                is = conn.getInputStream();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                contentAsString = sb.toString();

                return contentAsString;
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }
            return null;
        }

        /**
         * On success for a panorama, the new vote replaces the current one and the sum moves by
         * one: a sum of 10 becomes 11 for value 1, and going back with value 0 returns it to 10.
         * success false changes nothing. A body without success, or no body at all, shows a toast.
         */
        protected void handleVoteResult(String result) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {
                        boolean success = jsonObject.getBoolean("success");
                        if (success && !forUser) {
                            // apply the new vote locally
                            PanoramaInfo pano = adapter.items.get(position).getPanorama();
                            if (pano != null) {
                                pano.setCurrentVote(voteValue);
                                if (voteValue == 1) {
                                    pano.setSumVotes(pano.getSumVotes() + 1);
                                } else {
                                    pano.setSumVotes(pano.getSumVotes() - 1);
                                }
                            }
                        }
                    } else {
                        // vote failed
                        Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // vote failed
                Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
            }

            // Whatever the outcome, a panorama vote rebinds its row, which re-enables the button.
            // A user vote refreshes the options menu instead.
            if (forUser) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Looks up the two avatars and two names of a follow row once per inflated view.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        CircularImageView userAvatar;
        CircularImageView followedAvatar;
        TextView userNameText;
        TextView followedNameText;

        public UserViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
            userAvatar = (CircularImageView) itemView.findViewById(R.id.circularImageView1FeedGalleryUserItem);
            followedAvatar = (CircularImageView) itemView.findViewById(R.id.circularImageView2FeedGalleryUserItem);
            userNameText = (TextView) itemView.findViewById(R.id.textViewUsername1FeedGalleryUserItem);
            followedNameText = (TextView) itemView.findViewById(R.id.textViewUsername2FeedGalleryUserItem);
        }
    }

    /**
     * Caches the views of a panorama row once per inflated view. The panorama image is looked up
     * inside its frame.
     */
    private class PanoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        FrameLayout panoFrame;
        PartialImageView panoImage;
        CircularImageView avatar;
        LinearLayout buttonsLayout;
        TextView usernameText;
        TextView dateText;
        TextView titleText;
        ImageButton upvoteButton;
        ImageButton favoriteButton;
        ImageButton shareButton;
        ImageButton reportButton;

        public PanoViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
            panoFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoFeedGalleryPanoItem);
            panoImage = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem);
            avatar = (CircularImageView) itemView.findViewById(R.id.circularImageViewFeedGalleryPanoItem);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsFeedGalleryPanoItem);
            usernameText = (TextView) itemView.findViewById(R.id.textViewUsernameFeedGalleryPanoItem);
            dateText = (TextView) itemView.findViewById(R.id.textViewDateFeedGalleryPanoItem);
            titleText = (TextView) itemView.findViewById(R.id.textViewNameFeedGalleryPano);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteFeedItemPanorama);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteFeedItemPanorama);
            shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareFeedItemPanorama);
            reportButton = (ImageButton) itemView.findViewById(R.id.imageButtonReportFeedItemPanorama);
        }

        /**
         * Gives the frame a fixed 2.5:1 shape from the width, so a 1080 px width makes it 432 px
         * high, the same size the image request uses.
         */
        public void setPanoSize(int width) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = Math.round(width / 2.5f);

            panoFrame.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fetches the feed off the main thread and merges it into the adapter on the main thread.
     * reload chooses between clearing the list and appending to it.
     */
    private class LoadFeedTask extends AsyncTask<Void, Void, String> {
        boolean reload;

        public void setReload(boolean reload) {
            this.reload = reload;
        }

        @Override
        protected void onPreExecute() {
            // With no activity, the task is cancelled before its background work starts, so no
            // request is made and handleFeedResult does not run.
            if (getActivity() == null) {
                this.cancel(true);
            } else {
                Log.e("feed", "onPreExecute publicfeed" + getActivity());
                isLoading = true;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchFeed(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            handleFeedResult(result);
        }

        /**
         * Sends a GET with the stored session cookies. It returns the body read as ISO-8859-1
         * lines, or null when any step throws.
         */
        protected String fetchFeed(Void[] params) {
            String address = feedUrl;

            InputStream is = null;
            try {
                URL url = null;

                SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, 0);
                Set<String> cookies = prefs.getStringSet("dmdcookies", null);

                if (cookies == null) {
                    cookies = new HashSet<String>();
                }

                String strCookies = TextUtils.join(";", cookies);

                url = new URL(address);
                HttpsURLConnection con = null;

                try {
                    con = (HttpsURLConnection) url.openConnection();

                    con.setRequestProperty("Cookie", strCookies);
                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                } finally {
                    con.disconnect();
                }

                is = con.getInputStream();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {

                    sb.append(line + "\n");
                }
                is.close();
                String contentAsString = sb.toString();

                return contentAsString;
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                return null;
            }
        }

        /**
         * Runs on the main thread for both outcomes. It always ends by clearing isLoading,
         * stopping the spinner and re-enabling the layout, so the user can pull again even after a
         * failed load.
         */
        protected void handleFeedResult(String result) {
            if (result == null) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A top pull empties the list first, so the response replaces the feed instead of
                // following it.
                if (reload) {
                    adapter.items.clear();
                }

                // startPos only marks whether rows were already present: 1 means an append, and 0
                // means an empty or cleared list, which then takes the full refresh below.
                int startPos = adapter.items.size() > 0 ? 1 : 0;
                int newCount = 0;

                try {
                    JSONObject jObject = new JSONObject(result);
                    int totalCount = jObject.getInt("max_results");
                    JSONArray jArray = jObject.getJSONArray("feed");
                    // An empty feed with max_results 0 leaves both the total and the list as they
                    // were.
                    if (jArray != null && (jArray.length() > 0 || totalCount > 0)) {
                        adapter.setTotalCount(totalCount);
                        // newCount is used only for the append notification. With 20 rows present
                        // and 10 received, it is 10, and the range insert starts at 30 - 10 = 20.
                        newCount = startPos == 0 ? 0 : jArray.length();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject itemJson = jArray.getJSONObject(i);
                            FeedItem item = new FeedItem(itemJson);
                            adapter.items.add(item);

                            // The id of the first item in each response is stored as
                            // LastPublicFeedID in DMDPref. commit writes it synchronously on the
                            // main thread.
                            if (i == 0 && getActivity() != null) {
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DMDPref", 0);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("LastPublicFeedID", item.getItemId());
                                    editor.commit();
                                }
                            }
                        }
                        AppConstants.feedCursor = 0;
                    }
                } catch (Exception e) {
                    // A parse failure keeps any items added before it and still reaches the
                    // notification below.
                    Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
                    e.printStackTrace();
                }

                if (startPos > 0) {
                    adapter.notifyItemRangeInserted(adapter.items.size() - newCount, newCount);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // The shared feedCursor is set to 0 after every non-null response, even when
                // parsing failed.
                AppConstants.feedCursor = 0;
            }

            isLoading = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
            // Once the list holds at least max_results items, only the top direction is left. The
            // total starts at 0, so a failed first load also switches to TOP. While items are
            // left, both directions pull.
            if (adapter.items.size() >= adapter.getTotalCount()) {
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            } else {
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
            }
        }
    }
}
