/*
 * Shows a scrolling feed of panorama rows and follow rows that it loads from a web API, and pans
 * the panorama images as the device rotates, using the gyroscope. The first load starts from
 * setUserVisibleHint once the view exists, or from onCreateView when the fragment became visible
 * before its view was built. Later loads come from pull-to-refresh: a pull at the top replaces the
 * list and a pull at the bottom appends to it. LoadFeedTask fetches JSON on a background thread
 * with the saved cookies, and its UI-thread handler turns each entry into a FeedItem in the
 * adapter's list. Row buttons go through one shared touch listener to buttonClickListener. That
 * listener starts FavoriteTask or VoteTask, and each task changes the row's PanoramaInfo and tells
 * the adapter the row changed. The isRefreshing flag keeps a new load from starting while one is
 * still running.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields depend on this order of setup: onCreate fills sensorManager, sensor, dateFormat,
 * density and initialLoadPending, and onCreateView then builds the adapter and swipe layout that
 * every listener and task reads. setUserVisibleHint can arrive before or after the view exists,
 * and the two load flags handle both cases.
 */
public class NearMeGalleryFragment extends Fragment {

	private RecyclerView recyclerView;
	private FeedAdapter feedAdapter;
	private SwipyRefreshLayout swipeRefreshLayout;
	/**
	 * Set true before any LoadFeedTask starts, in the refresh listener, in both delayed starts and
	 * again in onPreExecute. It is cleared at the end of handleResponse. Every start path checks
	 * it first, so a pull or a delayed start does nothing while a load is running.
	 */
	private boolean isRefreshing;
	/**
	 * Display density from onCreate. dpToPx uses it to turn the title margins from dp into pixels.
	 */
	private float density;
	/**
	 * Built in onCreate with the default locale. It formats a panorama's creation time as
	 * hour:minute followed by day, short month and year.
	 */
	private SimpleDateFormat dateFormat;
    /**
     * LoadFeedTask GETs this URL unchanged on every load. Top and bottom pulls send the same
     * request and differ only in how the response is merged into the list.
     */
    private String feedUrl = "https://www.pano-host.example/api/browse/private_feed2/";
    /**
     * The three placeholders are filled with an owner's public id, that owner's ppeid and a size.
     * Panorama rows pass 256 and follow-row avatars pass 128.
     */
    private String imageUrlFormat = "https://static.pano-host.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    /**
     * buttonClickListener picks one of these two endpoints from the panorama's current isFavorite
     * value: an existing favorite goes to the remove URL, anything else to the add URL.
     */
    private String addFavoriteUrl = "https://www.pano-host.example/api/edit/addfav/";
    private String removeFavoriteUrl = "https://www.pano-host.example/api/edit/remfav/";
    /**
     * Set true in onCreate. It is cleared when the first load is scheduled, so only one initial
     * load is set up per fragment instance.
     */
    private boolean initialLoadPending;
	/**
	 * Built on the first tap by a user who is not signed in, and kept with signInDialog so later
	 * taps show the same dialog again.
	 */
	AlertDialog.Builder signInDialogBuilder;
	AlertDialog signInDialog;
	/**
	 * Set when setUserVisibleHint reports visible before getView() returns a view. onCreateView
	 * consumes it by scheduling the load there.
	 */
	private boolean deferredLoad;

	/* The following are to support tilt functionality
	 */
	private SensorManager sensorManager;
	/**
	 * Default gyroscope from onCreate. The listener is registered in onResume and removed in
	 * onPause, so tilt panning only runs while the fragment is resumed.
	 */
	private Sensor sensor;
	/**
	 * Zero until the first sensor event. That event only records the time and does not move the
	 * image. The value is never reset, so only one event per fragment instance is skipped.
	 */
	private long sensorStartTime = 0;

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent se) {
			if (sensorStartTime == 0) {
				sensorStartTime = System.currentTimeMillis();
				return;
			}
			float actualX = se.values[0];
			float actualY = se.values[1];
			// Gyroscope values are angular rates, and the axes are swapped. Device Y rotation
			// moves the image horizontally and X moves it vertically, both inverted. For example,
			// values[1] = 1.75 shifts offsetX by -0.01 per event. The offsets are static, so
			// every PartialImageView shares them, and nothing here bounds them.
			PartialImageView.offsetX += (-actualY/175);
			PartialImageView.offsetY += (-actualX/150);
		}
	};

    /**
     * Opens ImageDetailActivity for the tapped row's panorama, marked as not local and with the
     * user picture shown. The position is the one captured when the row was bound.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Intent imageDetailIntent = new Intent(getActivity(), ImageDetailActivity.class);
            imageDetailIntent.putExtra("is_local", false);
            imageDetailIntent.putExtra("panorama_item", feedAdapter.items.get(position).getPanorama());
            imageDetailIntent.putExtra("show_user_picture", true);
            startActivity(imageDetailIntent);
        }
    };

    /**
     * The which values come from the bind code: 1 from a panorama row's profile image, 3 from a
     * follow row's first avatar and 2 from its second. Any other value still starts
     * ProfileBrowserActivity, but with no username or user_id extras.
     */
    private UserClickListener userClickListener = new UserClickListener() {
        @Override
        public void onUserClick(View v, int position, int which) {
            Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
            if (which == 1) {
                // Panorama owner
				intent.putExtra("username", feedAdapter.items.get(position).getPanorama().getOwnerUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getPanorama().getOwnerPublicId());
            } else if (which == 2) {
                // Target user, user who was followed
                intent.putExtra("username", feedAdapter.items.get(position).getTargetUser().getUsername());
                intent.putExtra("user_id", feedAdapter.items.get(position).getTargetUser().getPublicId());
            } else if (which == 3) {
                // Other user avatar, user who followed
                intent.putExtra("username", feedAdapter.items.get(position).findAction(FeedEntry.FeedType.fav_usr).getUser().getUsername());
                intent.putExtra("user_id", feedAdapter.items.get(position).findAction(FeedEntry.FeedType.fav_usr).getUser().getPublicId());
            }
            startActivity(intent);
        }
    };

	/**
	 * Gives pressed feedback by dimming the view and fires the row action itself on ACTION_UP. The
	 * row position is read from the Integer tag that onBindViewHolder set. Returning true for
	 * ACTION_DOWN is what makes the later UP and CANCEL events come back to this listener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					handled = true;
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					// No bounds check is made, so lifting the finger anywhere after a press on the
					// button runs the action. Only ACTION_CANCEL skips it.
					buttonClickListener.onButtonClick(v, v.getId(), (Integer) v.getTag());
					handled = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					handled = true;
					break;
			}
			return handled;
		}
	};
	/**
	 * Dispatches on the view's own id; position indexes feedAdapter.items. Favorite and upvote
	 * start a network task, while report and share start an activity right away.
	 */
	private ButtonClickListener buttonClickListener = new ButtonClickListener() {
		@Override
		public void onButtonClick(View v, int buttonId, int position) {
			switch (v.getId()) {
				case R.id.imageButtonFavoriteFeedItemPanorama:
					if (AppConstants.isLoggedIn) {
						// The button stays disabled and dimmed until the row is bound again.
						// onBindViewHolder re-enables it, which happens after the task calls
						// notifyItemChanged for this position.
						v.setEnabled(false);
						v.setAlpha(0.5f);
						// The argument order (position, URL, public id) must match the casts in
						// FavoriteTask.doInBackground. A current favorite sends the remove URL and
						// a non-favorite sends the add URL.
						new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							position,
							feedAdapter.items.get(position).getPanorama().isFavorite()? removeFavoriteUrl : addFavoriteUrl,
							feedAdapter.items.get(position).getPanorama().getPublicId());
					} else {
						// Sign in dialog
						if (signInDialogBuilder == null || signInDialog == null) {
							// Both buttons dismiss through the signInDialog field, which create()
							// has filled in before show() can be called.
							signInDialogBuilder = new AlertDialog.Builder(getActivity())
								.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int which) {
										signInDialog.dismiss();
									}
								})
								.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int which) {
										// start sign in for result
										Intent intent = new Intent(getActivity(), AccountActivity.class);
										intent.putExtra("started_for_result", true);
										// The sign-in screen is started for a result with request
										// code 23 and the started_for_result extra set to true.
										startActivityForResult(intent, 23);
										signInDialog.dismiss();
									}
								});

							signInDialog = signInDialogBuilder.create();
						}
						signInDialog.show();
						v.setAlpha(1.0f);
					}
					break;
				case R.id.imageButtonReportFeedItemPanorama:
					Intent intent = new Intent(getActivity(), ReportActivity.class);
					intent.putExtra("pano_id", feedAdapter.items.get(position).getPanorama().getPublicId());
					startActivity(intent);
					break;
				case R.id.imageButtonShareFeedItemPanorama:
					// shareLink puts this public id after a fixed base link.
					shareLink(feedAdapter.items.get(position).getPanorama().getPublicId());
					break;
				case R.id.imageButtonUpvoteFeedItemPanorama:
					v.setEnabled(false);
					v.setAlpha(0.5f);
					// The argument order (position, publicId, forUser, value) must match
					// VoteTask. The value toggles: a current vote of 0 sends 1, and anything else
					// sends 0.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							position,
							feedAdapter.items.get(position).getPanorama().getPublicId(),
							false,
							feedAdapter.items.get(position).getPanorama().getCurrentVote() == 0? 1 : 0);
					break;
			}
		}
	};

    /**
     * Holds the feed rows and binds them to two layouts, chosen by the item's action type. The
     * fragment and the three tasks read and change items directly. The changes are made from click
     * handlers and onPostExecute, so they happen on the UI thread.
     */
    private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<FeedItem> items;
        private LayoutInflater inflater;
		/**
		 * Total entry count reported by the server in max_results, starting at 0. handleResponse
		 * compares it with items.size() to decide whether pulls from the bottom stay allowed.
		 */
		private int maxResults;
		/**
		 * Set to the screen width in pixels before the adapter is attached. Frames and image
		 * requests use this width and a height of width / 2.5.
		 */
		private int panoWidth;

        /**
         * These values must match the literal cases 0 and 1 in onCreateViewHolder.
         */
        private final int viewTypePano = 0;
        private final int viewTypeUser = 1;

		public FeedAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<FeedItem>();
        }

		@Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            FeedItem feedItem = items.get(position);
            int viewType = getItemViewType(position);
            if (viewType == viewTypePano) {
                PanoViewHolder panoViewHolder = (PanoViewHolder) vh;
                String unformattedTitle = feedItem.getPanorama().getName();
                // A null or empty name is shown as "Untitled".
                if (unformattedTitle == null || unformattedTitle.equals("")) {
                    unformattedTitle = "Untitled";
                }
                // The creation time is treated as seconds and multiplied by 1000 to get the
                // milliseconds that format expects. For example, 90 becomes 90000, which is 90
                // seconds after the epoch.
                panoViewHolder.dateText.setText(dateFormat.format(feedItem.getPanorama().getCreationTime() * 1000));
                panoViewHolder.titleText.setText(unformattedTitle);
                panoViewHolder.panoView.setVisibility(View.VISIBLE);

				// Both branches set both layout rules because holders are recycled. Without that,
				// a title anchored for a row bound earlier could keep the wrong rule when the
				// holder is reused.
				if (AppConstants.isCurrentUser(feedItem.getPanorama().getOwnerUsername())) {
					// Aligned panorama
					panoViewHolder.profileImage.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoViewHolder.titleText.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					// Passing 0 as the anchor clears RIGHT_OF, so the title is only pinned to the
					// parent's left edge.
					layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
					layoutParams.leftMargin = dpToPx(14, density);
                    // Removes any profile listener left over from an earlier binding, so the
                    // hidden avatar opens nothing.
                    panoViewHolder.profileImage.setOnClickListener(null);
				} else {
					panoViewHolder.profileImage.setVisibility(View.VISIBLE);
					// Resets the avatar to the default image before the load, so a recycled holder
					// does not show the previous row's owner while the new image is fetched.
					panoViewHolder.profileImage.setImageResource(R.drawable.profile);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoViewHolder.titleText.getLayoutParams();
					layoutParams.addRule(RelativeLayout.RIGHT_OF, panoViewHolder.profileImage.getId());
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					layoutParams.leftMargin = dpToPx(4, density);
					panoViewHolder.titleText.setLayoutParams(layoutParams);

					Picasso.with(getActivity())
						.load(String.format(imageUrlFormat,
								feedItem.getPanorama().getOwnerPublicId(),
								feedItem.getPanorama().getOwnerPpeid(), 256))
						.placeholder(R.drawable.profile)
						.into(panoViewHolder.profileImage);

                    panoViewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // position is the value captured at bind time, and userClickListener
                            // reads the row at that index when tapped.
                            userClickListener.onUserClick(view, position, 1);
                        }
                    });
				}
				// Panorama rows only carry three action types (see getItemViewType), so the first
				// branch handles uploaded_favorited_panorama and names both the uploader and the
				// favoriter. Plain uploads name the owner only when it is not the current user;
				// plain favorites name the favoriter.
				String userString = "";
				if (feedItem.getActionType() != FeedItem.FeedActionType.uploaded_panorama &&
						feedItem.getActionType() != FeedItem.FeedActionType.favorited_panorama) {

					FeedEntry uploadedAction = feedItem.findAction(FeedEntry.FeedType.upl_pan);
					FeedEntry favoritedAction = feedItem.findAction(FeedEntry.FeedType.fav_pan);
					// Both actions are used without a null check, so an item of this type must
					// contain an upl_pan entry and a fav_pan entry.
					String owner = uploadedAction.getUser().getUsername();
					String favoriter = favoritedAction.getUser().getUsername();
					userString = getString(R.string.by_favorited_by, owner, favoriter);
				} else {
					if (feedItem.getActionType() == FeedItem.FeedActionType.uploaded_panorama) {
						String owner = feedItem.findAction(FeedEntry.FeedType.upl_pan).getUser().getUsername();
						if (!AppConstants.isCurrentUser(owner)) {
							userString = getString(R.string.uploaded_by, owner);
						}
					} else {
						String favoriter = feedItem.findAction(FeedEntry.FeedType.fav_pan).getUser().getUsername();
						userString = getString(R.string.favorited_by, favoriter);
					}
				}
				panoViewHolder.usernameText.setText(userString);

				// Requests an image the same size as the frame that sizePano set. With a width of
				// 1080 the request is 1080 by Math.round(432.0), which is 432.
				Picasso.with(getActivity())
					.load(feedItem.getPanorama().getImageUrl(panoWidth,
							Math.round(panoWidth / 2.5f)))
					.into(panoViewHolder.panoView);

				panoViewHolder.panoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						itemClickListener.onItemClick(view, position);
					}
				});

				// The buttons are re-enabled, brightened and given their icon from the model on
				// every bind. This undoes the disabled state that buttonClickListener set. The
				// filled upvote icon appears only for a current vote of exactly 1.
				panoViewHolder.upvoteButton.setEnabled(true);
				panoViewHolder.upvoteButton.setAlpha(1.0f);
				panoViewHolder.upvoteButton.setImageResource(feedItem.getPanorama().getCurrentVote() == 1 ?
						R.drawable.upok : R.drawable.up);
				panoViewHolder.favoriteButton.setEnabled(true);
				panoViewHolder.favoriteButton.setAlpha(1.0f);
				panoViewHolder.favoriteButton.setImageResource(feedItem.getPanorama().isFavorite() ?
						R.drawable.favok : R.drawable.fav);

				panoViewHolder.upvoteButton.setOnTouchListener(touchListener);
				// Each button's tag holds its row position, boxed as an Integer so that
				// touchListener can cast getTag() back.
				panoViewHolder.upvoteButton.setTag(new Integer(position));
				panoViewHolder.favoriteButton.setOnTouchListener(touchListener);
				panoViewHolder.favoriteButton.setTag(new Integer(position));
				panoViewHolder.shareButton.setOnTouchListener(touchListener);
				panoViewHolder.shareButton.setTag(new Integer(position));
				panoViewHolder.reportButton.setOnTouchListener(touchListener);
				panoViewHolder.reportButton.setTag(new Integer(position));
            } else if (viewType == viewTypeUser) {
                UserViewHolder userViewHolder = (UserViewHolder) vh;

				// A follow row shows the fav_usr action's user (the follower) as the first name
				// and avatar, and the item's target user as the second.
				FeedEntry followAction = feedItem.findAction(FeedEntry.FeedType.fav_usr);
                String usernameOne = followAction.getUser().getUsername();
				String ppeIdOne =followAction.getUser().getPpeId();
                String idOne = followAction.getUser().getPublicId();
                String usernameTwo = feedItem.getTargetUser().getUsername();
                String ppeIdTwo = feedItem.getTargetUser().getPpeId();
                String idTwo = feedItem.getTargetUser().getPublicId();

                // The avatar is reset on both paths because holders are recycled. A remote image
                // is requested only when the ppeid is present and not empty; otherwise the default
                // drawable stays.
                if (ppeIdOne != null && !ppeIdOne.isEmpty()) {
                    userViewHolder.avatarOne.setImageResource(R.drawable.profile);
                    Picasso.with(getActivity())
                            .load(String.format(imageUrlFormat, idOne, ppeIdOne, 128))
                            .placeholder(R.drawable.profile)
                            .into(userViewHolder.avatarOne);
                } else {
                    userViewHolder.avatarOne.setImageResource(R.drawable.profile);
                }

                if (ppeIdTwo != null && !ppeIdTwo.isEmpty()) {
                    userViewHolder.avatarTwo.setImageResource(R.drawable.profile);
                    Picasso.with(getActivity())
                            .load(String.format(imageUrlFormat, idTwo, ppeIdTwo, 128))
                            .placeholder(R.drawable.profile)
                            .into(userViewHolder.avatarTwo);
                } else {
                    userViewHolder.avatarTwo.setImageResource(R.drawable.profile);
                }

                userViewHolder.avatarOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userClickListener.onUserClick(view, position, 3);
                    }
                });

                userViewHolder.avatarTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userClickListener.onUserClick(view, position, 2);
                    }
                });

                // The word "followed" is joined onto the follower's name here instead of coming
                // from a string resource.
                userViewHolder.nameOne.setText(usernameOne + " followed");
                userViewHolder.nameTwo.setText(usernameTwo);
            }
        }

        @Override
        public int getItemViewType(int position) {
            FeedItem feedItem = items.get(position);
            if (feedItem.getActionType() != FeedItem.FeedActionType.favorited_panorama &&
                    feedItem.getActionType() != FeedItem.FeedActionType.uploaded_panorama &&
                    feedItem.getActionType() != FeedItem.FeedActionType.uploaded_favorited_panorama) {
                return viewTypeUser;
            } else {
                return viewTypePano;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 0:
                    PanoViewHolder panoViewHolder;
                    View panoView = inflater.inflate(R.layout.feed_gallery_pano_item, parent, false);
                    viewHolder = panoViewHolder = new PanoViewHolder(panoView);
					panoViewHolder.sizePano(panoWidth);
					
                    break;
                case 1:
                    View userView = inflater.inflate(R.layout.feed_gallery_user_item, parent, false);
                    viewHolder = new UserViewHolder(userView);

                    break;
            }
            return viewHolder;
        }

		public int getMaxResults() {
			return maxResults;
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}

		public void setPanoWidth(int width) {
			panoWidth = width;
		}
    }

	/**
	 * Sends the panorama's link as plain text through the system chooser. The link is a fixed base
	 * address with the public id added at the end.
	 */
	private void shareLink(String link) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://link.pano-host.example/" + link);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));
	}

	/**
	 * Looks up every row view once, when the holder is created, so binding only sets values.
	 */
	private class PanoViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        FrameLayout panoFrame;
        PartialImageView panoView;
        CircularImageView profileImage;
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
            // The panorama view is looked up inside the frame, the view whose size sizePano later
            // sets.
            panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem);
            profileImage = (CircularImageView) itemView.findViewById(R.id.circularImageViewFeedGalleryPanoItem);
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
		 * The height is kept at width / 2.5. For example, a width of 720 gives Math.round(288.0),
		 * which is 288 pixels.
		 */
		public void sizePano(int panoWidth) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
			layoutParams.width = panoWidth;
			layoutParams.height = Math.round(panoWidth / 2.5f);
			panoFrame.setLayoutParams(layoutParams);
		}
    }

    /**
     * Holds the two avatars and two names of a follow row.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        CircularImageView avatarOne;
        CircularImageView avatarTwo;
        TextView nameOne;
        TextView nameTwo;

        public UserViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
            avatarOne = (CircularImageView) itemView.findViewById(R.id.circularImageView1FeedGalleryUserItem);
            avatarTwo = (CircularImageView) itemView.findViewById(R.id.circularImageView2FeedGalleryUserItem);
            nameOne = (TextView) itemView.findViewById(R.id.textViewUsername1FeedGalleryUserItem);
            nameTwo = (TextView) itemView.findViewById(R.id.textViewUsername2FeedGalleryUserItem);
        }
    }

    private interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    private interface UserClickListener {
        void onUserClick(View v, int position, int which);
    }

	/**
	 * buttonId receives the view's id, and the dispatch switches on v.getId().
	 */
	private interface ButtonClickListener {
		void onButtonClick(View v, int buttonId, int position);
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. At density 2.625, 14 dp gives
	 * 36.75 + 0.5 = 37.25, which becomes 37, and 4 dp gives 10.5 + 0.5 = 11.0, which becomes 11.
	 */
	private int dpToPx(int dp, float density) {
		return (int) (dp * density + 0.5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		swipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNearmeGallery);
		feedAdapter = new FeedAdapter(getActivity());
		feedAdapter.setPanoWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(feedAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// A pull from the top replaces the list. A pull from the bottom leaves replaceExisting at
		// its default of false, so the new entries are appended. The layout is disabled during the
		// load so that more pulls are ignored; handleResponse enables it again.
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (!isRefreshing) {
					isRefreshing = true;
					swipeRefreshLayout.setEnabled(false);
					LoadFeedTask loadTask = new LoadFeedTask();
					if (direction == SwipyRefreshLayoutDirection.TOP) {
						loadTask.setReplaceExisting(true);
					}
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		// Consumes the deferred load and also clears initialLoadPending, so a later visible hint
		// cannot schedule a second initial load.
		if (deferredLoad) {
			deferredLoad = false;
			initialLoadPending = false;
			// After 300 ms the spinner is shown and the load starts. isRefreshing is checked again
			// inside the runnable because a pull may have started a load during the delay.
			swipeRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isRefreshing) {
						isRefreshing = true;
						swipeRefreshLayout.setRefreshing(true);
						swipeRefreshLayout.setEnabled(false);
						new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}, 300);
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		density = getActivity().getResources().getDisplayMetrics().density;
		// Consumed by the first visible call to setUserVisibleHint that finds a view, or by the
		// load deferred to onCreateView.
		initialLoadPending = true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			if (getView() != null) {
				if (initialLoadPending) {
					initialLoadPending = false;
					swipeRefreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isRefreshing) {
								isRefreshing = true;
								swipeRefreshLayout.setRefreshing(true);
								swipeRefreshLayout.setEnabled(false);
								new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}, 300);
				}
			} else {
				deferredLoad = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// SENSOR_DELAY_FASTEST asks for the highest event rate. Each event shifts the shared image
		// offsets.
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here stops the offsets from changing while the fragment is paused.
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Fetches the feed body as text with the stored cookies, returning null on any connection
	 * failure. replaceExisting is false unless the top-pull path sets it, so by default the
	 * results are appended.
	 */
	private class LoadFeedTask extends AsyncTask<Void, Void, String> {

		private boolean replaceExisting;

		@Override
		protected String doInBackground(Void[] voids) {
			String unparsedString = null;
			URL url;
			InputStream bis = null;
			HttpsURLConnection conn = null;
			try {
				// Cookies saved under "dmdcookies" are joined with ";" into one Cookie header. A
				// missing set is replaced by an empty one, so join never receives null.
				SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, 0);
				HashSet<String> cookies = (HashSet<String>) sp.getStringSet("dmdcookies", null);
				HashSet<String> c = (cookies != null) ? cookies : new HashSet<String>();
				String cookie = TextUtils.join(";", c);
				url = new URL(feedUrl);
				try {
					conn = (HttpsURLConnection) url.openConnection();
					conn.setRequestProperty("Cookie", cookie);
				} catch (Exception e) {
					Log.e("AMS", "Error !!!: "+ e.getMessage());
				}

				// Reading the input stream sends the GET request. HttpURLConnection throws an
				// IOException here for error status codes, and the catches below turn that into a
				// null result.
				bis = conn.getInputStream();
			}
			catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			try
			{
				// Each line is read and joined again with "\n", so a non-empty body always ends
				// with a newline.
				BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				bis.close();
				bis = null;
				unparsedString = sb.toString();
			}
			catch (Exception e)
			{
				// A read failure leaves unparsedString null, and handleResponse shows that the
				// same way as a connection failure.
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
			finally
			{
				// Released once its body has been read.
				conn.disconnect();
			}
			return unparsedString;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It sets the same flag that every caller
			// has already set.
			isRefreshing = true;
		}

		@Override
		protected void onPostExecute(String result) {
			handleResponse(result);
		}

		/**
		 * Returns early when the fragment has no activity, before touching any views. Otherwise it
		 * merges the parsed entries into the list, notifies the adapter, and re-opens
		 * pull-to-refresh for both success and failure.
		 */
		protected void handleResponse(String response) {
			if (getActivity() == null) {
				cancel(true);
				return;
			}
			int count = 0;
			if (response == null) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				}
			} else {
				// When replacing, the list is cleared first, so nonEmpty is false and
				// notifyDataSetChanged runs. When appending to 20 existing rows with 10 new
				// entries, count is 10 and notifyItemRangeInserted(20, 10) runs.
				boolean notify = !replaceExisting;
				if (replaceExisting) {
					feedAdapter.items.clear();
				}
				// Measured before parsing, so it reflects the rows that were there before this
				// response.
				boolean nonEmpty = feedAdapter.items.size() > 0;

				try {
					JSONObject object = new JSONObject(response);
					// A missing max_results or feed field throws into the catch below, which logs
					// the error. Entries already added before a parse error stay in the list.
					int maxResults = object.getInt("max_results");
					JSONArray array = object.getJSONArray("feed");

					// maxResults and the entries are only taken when the array has entries or the
					// server reports a positive total.
					if (array != null && ((array.length() > 0) || maxResults > 0)) {
						feedAdapter.setMaxResults(maxResults);
						if (!notify) {
							count = 0;
						} else {
							count = array.length();
						}
						for (int i = 0; i < array.length(); i++) {
							JSONObject current = array.getJSONObject(i);
							FeedItem feedItem = new FeedItem(current);
							feedAdapter.items.add(feedItem);
						}
					}
				} catch (Exception e) {
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}
				if (nonEmpty) {
					// New items were appended after the existing ones
					feedAdapter.notifyItemRangeInserted(feedAdapter.items.size() - count, count);
				} else {
					feedAdapter.notifyDataSetChanged();
				}
				// Feed is refreshed, reset the feed cursor
				AppConstants.feedCursor = 0;
				// This runs for bottom-pull appends as well as top refreshes. saveFeedCursor
				// receives the same zero through the activity.
				AppConstants.saveFeedCursor(getActivity(), 0);
			}
			// Reached for both a null and a parsed response, so the spinner stops and pulls are
			// allowed again either way.
			isRefreshing = false;
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);

			// All items are loaded, only allow refreshing from the top; while more remain, pulls
			// from both ends load
			if (feedAdapter.items.size() >= feedAdapter.getMaxResults()) {
				// Example: with 100 of 100 entries loaded only TOP is allowed, while with 40 of
				// 100 both ends are. Since maxResults starts at 0, a response that never set it
				// also leaves only TOP.
				swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			} else {
				swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			}
		}

		public void setReplaceExisting(boolean replaceExisting) {
			this.replaceExisting = replaceExisting;
		}
	}

	/**
	 * Takes (Integer position, String URL, String public id). It POSTs the public id as the form
	 * field publicid with the stored cookies. position is kept so handleResponse can update that
	 * row.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String> {
		int position;
		String publicId;

		@Override
		protected String doInBackground(Object[] objects) {
			String unparsedString = null;
			InputStream bis = null;
			position = (Integer) objects[0];
			String url = (String) objects[1];
			publicId = (String) objects[2];

			try
			{
				final String parameters = "publicid=" + publicId;
				URL requestUrl = new URL(url);
				HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();
				conn.setRequestMethod("POST");
				// writeBytes sends one byte per char, so the char count of parameters is also the
				// number of bytes in the body.
				conn.setRequestProperty("Content-length", String.valueOf(parameters.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, 0);
				HashSet<String> cookies = (HashSet<String>) sp.getStringSet("dmdcookies", null);
				HashSet<String> c = (cookies != null) ? cookies : new HashSet<String>();
				String cookie = TextUtils.join(";", c);
				conn.setRequestProperty("Cookie", cookie);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				// The body is written and the stream closed before getInputStream, which reads the
				// server's reply to this POST.
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(parameters);
				dos.close();
				bis = conn.getInputStream();
			}
			catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				bis.close();
				bis = null;
				unparsedString = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
			return unparsedString;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(String s) {
			handleResponse(s);
		}

		/**
		 * A null result shows an error toast chosen from the favorite state, which has not been
		 * toggled yet, so the toast names the action that was attempted. A success flag of true
		 * toggles the model and rebinds the row. A success flag of false changes nothing, and a
		 * response with no success field shows the error toast.
		 */
		protected void handleResponse(String response) {
			if (response == null) {
				// Connection error
				if (getActivity() != null && feedAdapter.items.get(position) != null) {
					if (feedAdapter.items.get(position).getPanorama().isFavorite()) {
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				try {
					JSONObject result = new JSONObject(response);
					if (result.has("success")) {
						boolean success = result.getBoolean("success");
						if (success) {
							// fav or unfav success, reflect it in the UI
							if (feedAdapter != null) {
								PanoramaInfo info = feedAdapter.items.get(position).getPanorama();
								if (info != null) {
									String toastMessage;
									// The value returned by toggleFavorite is used as the state
									// after the toggle: true leads to the added message and a
									// higher favoriteCount.
									if (info.toggleFavorite()) {
										toastMessage = info.getName() + " " +
												getResources().getString(R.string.has_been_added_to_your_favorites);
										if (AppConstants.isLoggedIn) {
											AppConstants.favoriteCount++;
										}
									} else {
										toastMessage = info.getName() + " " +
												getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppConstants.isLoggedIn) {
											AppConstants.favoriteCount--;
										}
									}
									if (getActivity() != null && !getActivity().isFinishing()) {
										Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
									}
									// Set after every successful toggle that had a PanoramaInfo to
									// change.
									AppConstants.favoritesChanged = true;
								}
								// Rebinding the row redraws the favorite icon and re-enables the
								// button that buttonClickListener disabled.
								feedAdapter.notifyItemChanged(position);
							}
						}
					} else {
						// Response lacks the success field, report error.
						if (feedAdapter.items.get(position) != null) {
							if (feedAdapter.items.get(position).getPanorama().isFavorite()) {
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				} catch (JSONException jex) {
					jex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts a vote. The arguments are position, public id, forUser and vote value. This fragment
	 * always passes forUser as false.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {
		/**
		 * Filled from the arguments in doInBackground and read again in handleResponse on the UI
		 * thread.
		 */
		Integer voteValue;
		String publicId;
		Integer position;
		Boolean forUser;

		@Override
		protected String doInBackground(Object[] objects) {
			String unparsedString = null;
			InputStream bis = null;

			position = (Integer) objects[0];
			publicId = (String) objects[1];
			forUser = (Boolean) objects[2];
			voteValue = (Integer) objects[3];

			try
			{
				// on is "u" for a vote on a user and "p" for one on a panorama, and value is the new
				// vote (0 or 1).
				final String parameters = "publicid=" + publicId + "&on=" + (forUser ?"u" :"p") + "&value=" + voteValue.toString();
				// Every vote goes to this one fixed endpoint.
				String postUrl = "https://www.pano-host.example/api/vote/";
				HttpsURLConnection conn = null;
				URL requestUrl = new URL(postUrl);
				conn = (HttpsURLConnection) requestUrl.openConnection();
				conn.setRequestMethod("POST");
				// As in FavoriteTask, writeBytes sends one byte per char, so parameters.length()
				// is the body's byte count.
				conn.setRequestProperty("Content-length", String.valueOf(parameters.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, 0);
				HashSet<String> cookies = (HashSet<String>) sp.getStringSet("dmdcookies", null);
				HashSet<String> c = (cookies != null) ? cookies : new HashSet<String>();
				String cookie = TextUtils.join(";", c);
				conn.setRequestProperty("Cookie", cookie);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(parameters);
				dos.close();
				bis = conn.getInputStream();
			}
			catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				bis.close();
				bis = null;
				unparsedString = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
			return unparsedString;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(String s) {
			handleResponse(s);
		}

		/**
		 * A null result shows a retry toast. A success flag of true stores the new vote and moves
		 * the sum by one: value 1 adds one (5 becomes 6) and any other value subtracts one. A
		 * response with no success field shows a failure toast.
		 */
		protected void handleResponse(String response) {

			if (response == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					JSONObject result = new JSONObject(response);
					if (result.has("success")) {
						boolean success = result.getBoolean("success");
						if (success) {
							// For a vote on a user, only the options menu is refreshed below; the row's
							// vote data is left alone.
							if (!forUser) {
								PanoramaInfo info = feedAdapter.items.get(position).getPanorama();
								if (info != null) {
									info.setCurrentVote(voteValue);
									if (voteValue == 1) {
										info.setSumVotes(info.getSumVotes() + 1);
									} else {
										info.setSumVotes(info.getSumVotes() - 1);
									}
								}
							}
						}
					} else {
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException jex) {
					jex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Update the menu item states
			if (forUser) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			} else {
				// Panorama rows are rebound whatever the outcome. This redraws the icon and
				// re-enables the upvote button that buttonClickListener disabled.
				feedAdapter.notifyItemChanged(position);
			}
		}
	}
}
