/*
 * Searches users by text through a paged HTTPS JSON endpoint and lists them in a RecyclerView with
 * upvote and favorite buttons. A submitted query goes to requestSearch, which clears the rows,
 * stores the query and posts searchRunnable; that runnable starts UserSearchTask for rows 0 to 15,
 * and handleUsers appends the parsed users and sets which swipe directions stay active. Swipes
 * fetch the next page or reload from the top, and the shared loading flag keeps two searches from
 * running at once. Button taps go from touchListener to actionListener, which starts VoteTask or
 * FavoriteToggleTask; each sends a form POST with cookies from shared preferences, then updates
 * the tapped row's UserProfile and rebinds it. onCreate must create the handler and onCreateView
 * must create the adapter and refresh layout before any search runs.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchFragment extends Fragment {
	/**
	 * Format arguments are the URI-encoded query, the first row and the end of the range; with
	 * query "abc" and start 0 the path ends in /abc/0/15.
	 */
	private static String searchUrl = "https://www.panoshare.example/api/browse/user_search/%s/%d/%d";
	private RecyclerView recyclerView;
	private UserAdapter adapter;
	private android.support.v7.app.ActionBar actionBar;
	/**
	 * Set true when a search starts and false when handleUsers finishes; the swipe listener
	 * ignores pulls while it is true.
	 */
	private boolean loading;
	private SwipyRefreshLayout refreshLayout;
	/**
	 * onBindViewHolder fills this with height 128.
	 */
	private String photoUrlFormat = "https://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d"; // user public id, profile photo id, height
	private SearchView searchView;
	private Handler handler;
	/**
	 * Last submitted search text; it feeds searchRunnable, the swipe pages, the action bar title
	 * and the search field when it reopens.
	 */
	private String query;
	private String voteUrl = "https://www.panoshare.example/api/vote/";
	private String addFavoriteUrl = "https://www.panoshare.example/api/edit/addfavuser/";
	private String removeFavoriteUrl = "https://www.panoshare.example/api/edit/remfavuser/";
	/**
	 * The index is the adapter position captured at bind time; it reads that row's username and
	 * public id and opens the profile browser with them.
	 */
	private OnUserClickListener userClickListener = new OnUserClickListener() {

		@Override
		public void onUserClick(View aV_, int aIntIndex_) {
			Intent lIntUserPano = new Intent(getActivity(), ProfileBrowserActivity.class);
			lIntUserPano.putExtra("username", adapter.users.get(aIntIndex_).getUsername());
			lIntUserPano.putExtra("user_id", adapter.users.get(aIntIndex_).getPublicId());

			startActivity(lIntUserPano);
		}
	};
	/**
	 * The switch uses the view's own id, not the id argument. Upvote has no login check, while
	 * favorite needs one. The tapped button stays disabled and half transparent until the task's
	 * result handler calls notifyItemChanged, which rebinds the row.
	 */
	private OnUserActionListener actionListener = new OnUserActionListener() {

		@Override
		public void onUserAction(View v, int id, int index) {
			switch (v.getId()) {
				case R.id.imageButtonUserGalleryItemUpvote:
					v.setEnabled(false);
					v.setAlpha(0.5f);
					// The argument order must match the casts in sendVoteRequest: position, public
					// id, forUser flag, new vote value. The value toggles: 1 when the user has no
					// current vote, 0 otherwise.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index, adapter.users.get(index).getPublicId(), true, adapter.users.get(index).getCurrentVote() == 0 ? 1 : 0);
					break;
				case R.id.imageButtonUserGalleryItemFollow:
					if (AppConstants.isLoggedIn) {
						v.setEnabled(false);
						v.setAlpha(0.5f);
						new FavoriteToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index, adapter.users.get(index).getPublicId(), adapter.users.get(index).isFavorite());
					} else {
						Toast.makeText(getActivity(), R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites, Toast.LENGTH_SHORT).show();
					}
					break;
			}

		}
	};
	/**
	 * Returning true on ACTION_DOWN is needed to receive the rest of the gesture. Only ACTION_UP
	 * fires the action; ACTION_CANCEL just restores full opacity, so a cancelled gesture does
	 * nothing.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					return true;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1f);
					// The tag holds the row position stored by onBindViewHolder; a view without an
					// Integer tag would fail this cast.
					actionListener.onUserAction(v, v.getId(), (Integer) v.getTag());
					return true;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1f);
					return true;
			}
			return false;
		}
	};

	/**
	 * Runs on the main thread through handler, after requestSearch has returned. It hides the
	 * keyboard, marks loading, blocks swipes and empties the list before fetching.
	 */
	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

			loading = true;
			refreshLayout.setRefreshing(true);
			refreshLayout.setEnabled(false);
			adapter.users.clear();
			adapter.notifyDataSetChanged();
			// The list was just cleared, so getItemCount is 0 and the range is 0 to 15.
			new UserSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, searchUrl, Uri.encode(query), adapter.getItemCount(), adapter.getItemCount() + 15));
		}
	};

	/**
	 * Zero until the first sensor event; that event only records the time, and every later event
	 * moves the offsets.
	 */
	private long lastSensorTime = 0;
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (lastSensorTime == 0)
				lastSensorTime = System.currentTimeMillis();
			else {
				// Each event shifts the shared static offsets; a values[1] of 3.5 lowers offsetX
				// by 0.02, and a values[0] of 1.5 lowers offsetY by 0.01.
				PartialImageView.offsetX -= (event.values[1] / 175);
				PartialImageView.offsetY -= (event.values[0] / 150);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View lv = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);

		// The refresh layout and recycler view must exist before searchRunnable or a swipe runs,
		// since both use them directly.
		refreshLayout = (SwipyRefreshLayout) lv.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) lv.findViewById(R.id.recyclerViewNearmeGallery);
		actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();

		adapter = new UserAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection aSwipyRefreshLayoutDirection_) {
				// A pull while a search is running is ignored, and the layout stays disabled until
				// handleUsers enables it again.
				if (!loading) {
					loading = true;
					refreshLayout.setEnabled(false);
					UserSearchTask ltaskSearch = new UserSearchTask();

					if (aSwipyRefreshLayoutDirection_ == SwipyRefreshLayoutDirection.TOP)
						ltaskSearch.setReplaceExisting(true);
					int lStart = aSwipyRefreshLayoutDirection_ == SwipyRefreshLayoutDirection.TOP ? 0 : adapter.getItemCount();

					// The range runs from the current row count to 15 past it; with 30 rows loaded
					// the URL ends in /30/45. A top swipe asks from row 0 again; its old rows are
					// dropped only when the response is handled, so they stay visible while the
					// request runs.
					ltaskSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, searchUrl, Uri.encode(query), lStart, lStart + 15));
				}
			}
		});

		return lv;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setHasOptionsMenu makes the host call onCreateOptionsMenu. The Handler is made here on
		// the main thread because requestSearch posts to it.
		setHasOptionsMenu(true);
		handler = new Handler();
	}

	@Override
	public void onCreateOptionsMenu(Menu aMenu_, MenuInflater inflater) {
		// The menu is cleared first, so after inflation it holds only the search menu's items.
		aMenu_.clear();
		inflater.inflate(R.menu.menu_search, aMenu_);

		super.onCreateOptionsMenu(aMenu_, inflater);

		MenuItem searchItem = aMenu_.findItem(R.id.search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setQueryHint(getString(R.string.username_email_or_keyword));

		ImageView closeButton = null;

		// Reads SearchView's private close button through reflection; if the lookup fails,
		// closeButton stays null and SearchView keeps its own close behavior.
		try {
			Field searchField = SearchView.class.getDeclaredField("mCloseButton");
			searchField.setAccessible(true);

			closeButton = (ImageView) searchField.get(searchView);

		} catch (Exception e) {
			Log.e("", "Error finding close button", e);
		}

		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {

				// Clears the text without submitting and collapses the view, so no search starts.
				public void onClick(View v) {
					// Clear the text from EditText view
					searchView.setQuery("", false);

					// Close the action view
					searchView.onActionViewCollapsed();
				}
			});
		}

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus the current text is set again without submitting it.
				if (hasFocus) {
					String lQueryText = searchView.getQuery().toString();
					searchView.setQuery(lQueryText, false);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// Returning false leaves text changes to SearchView; searches start only on submit.
			@Override
			public boolean onQueryTextChange(String aQueryText_) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String aQueryText_) {
				// Returning true marks the submit as handled, so SearchView does nothing more with
				// it.
				requestSearch(aQueryText_);
				return true;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!searchView.hasFocus())
					searchView.requestFocusFromTouch();
				// Opening the search view puts the last submitted query back into the field.
				searchView.setQuery(query, false);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// invalidateOptionsMenu rebuilds the menu, which runs onCreateOptionsMenu again
				// and assigns a new searchView.
				UserSearchFragment.this.getActivity().invalidateOptionsMenu();
				// hide the keyboard when the search view closes
				if (searchView != null && UserSearchFragment.this.getActivity() != null) {

					InputMethodManager lInputMethodManager = (InputMethodManager) UserSearchFragment.this.getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					lInputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

				}

				// Returning true tells SearchView the close was handled here.
				return true;
			}
		});
	}

	/**
	 * Public entry point for a new search; it needs onCreate and onCreateView to have run. The
	 * rows empty at once, and the request starts on the handler's next turn through
	 * searchRunnable.
	 */
	public void requestSearch(String aQueryText_) {
		Log.e("", "requestSearch " + aQueryText_);
		adapter.users.clear();
		adapter.notifyDataSetChanged();

		query = aQueryText_;

		handler.post(searchRunnable);

		if (searchView != null)
			searchView.onActionViewCollapsed();

		if (actionBar != null)
			actionBar.setTitle(query);
	}

	@Override
	public void setUserVisibleHint(boolean aIsVisibleToUser_) {
		super.setUserVisibleHint(aIsVisibleToUser_);
		if (aIsVisibleToUser_ && actionBar != null) {
			actionBar.setTitle(query);
		}
	}

	private interface OnUserClickListener {
		void onUserClick(View aV_, int aIntIndex_);
	}

	private interface OnUserActionListener {
		void onUserAction(View v, int id, int index);
	}

	private class UserViewHolder extends RecyclerView.ViewHolder {
		CircularImageView avatar;
		TextView usernameView;
		TextView bioView;
		ImageButton upvoteButton;
		ImageButton followButton;

		public UserViewHolder(View itemView) {
			super(itemView);

			avatar = (CircularImageView) itemView.findViewById(R.id.circularImageViewUserGalleryItem);
			usernameView = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemUsername);
			bioView = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemBio);
			upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemUpvote);
			followButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemFollow);
		}
	}

	/**
	 * The fragment and all three tasks read and change users directly on the main thread;
	 * maxResults holds the server's total for the current query.
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
		private LayoutInflater inflater;
		private ArrayList<UserProfile> users;
		private int maxResults;

		public UserAdapter(Context aContext_) {
			inflater = LayoutInflater.from(aContext_);
			users = new ArrayList<UserProfile>();
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.user_gallery_item, parent, false);
			UserViewHolder holder = new UserViewHolder(itemView);

			return holder;
		}

		@Override
		public void onBindViewHolder(UserViewHolder holder, final int position) {
			UserProfile user = users.get(position);

			String lStrUsername = user.getUsername();
			// A user named pano with 12 public panoramas shows as "pano (12)"; with a count of 0
			// only the name shows.
			if (user.getPublicPanoCount() > 0) {
				lStrUsername = lStrUsername + " (" + user.getPublicPanoCount() + ")";
			}
			holder.usernameView.setText(lStrUsername);
			holder.bioView.setText(user.getBio());

			if (AppConstants.isLoggedIn) {
				// Buttons appear only for other users; the viewer's own row hides them, and
				// because holders are reused the visibility is set in both branches.
				if (!AppConstants.publicId.equals(user.getPublicId()) ) {
					// logged in and not the owner of this profile
					holder.followButton.setEnabled(true);
					holder.followButton.setAlpha(1.0f);
					holder.followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
					// The tag carries the position for touchListener, which passes it to
					// actionListener.
					holder.followButton.setTag(new Integer(position));
					holder.followButton.setOnTouchListener(touchListener);

					holder.upvoteButton.setEnabled(true);
					holder.upvoteButton.setAlpha(1.0f);
					// The filled upvote icon shows only when the current vote is exactly 1.
					holder.upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
					holder.upvoteButton.setTag(new Integer(position));
					holder.upvoteButton.setOnTouchListener(touchListener);

					holder.followButton.setVisibility(View.VISIBLE);
					holder.upvoteButton.setVisibility(View.VISIBLE);
				} else {
					// user is owner of the profile.
					holder.followButton.setVisibility(View.GONE);
					holder.upvoteButton.setVisibility(View.GONE);
				}
			} else {
				// user is not logged in
				holder.followButton.setEnabled(true);
				holder.followButton.setAlpha(1.0f);
				holder.followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
				holder.followButton.setTag(new Integer(position));
				holder.followButton.setOnTouchListener(touchListener);

				holder.upvoteButton.setEnabled(true);
				holder.upvoteButton.setAlpha(1.0f);
				holder.upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
				holder.upvoteButton.setTag(new Integer(position));
				holder.upvoteButton.setOnTouchListener(touchListener);
			}

			// Load the profile photo if the user has one
			if (user.getPpeId() != null && !user.getPpeId().isEmpty()) {
				// Uses the public id, the profile photo id and height 128; the default image shows
				// until the download arrives.
				Picasso.with(getActivity()).load(String.format(photoUrlFormat, user.getPublicId(), user.getPpeId(), 128)).placeholder(R.drawable.profile).into(holder.avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.profile);
			}

			holder.usernameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the final value from this bind, so a click reports the row as it
					// was bound.
					userClickListener.onUserClick(v, position);
				}
			});

			holder.bioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userClickListener.onUserClick(v, position);
				}
			});

			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userClickListener.onUserClick(v, position);
				}
			});
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

		public int getMaxResults() {
			return maxResults;
		}

		public void setMaxResults(int aMaxResults_) {
			maxResults = aMaxResults_;
		}

	}

	/**
	 * Takes one URL string and returns the raw response body, or null when the request or reading
	 * fails.
	 */
	private class UserSearchTask extends AsyncTask<String, Integer, String> {
		boolean replaceExisting;

		@Override
		protected String doInBackground(String... params) {
			return fetchUsers(params);
		}

		@Override
		protected void onPreExecute() {
			// Sets loading again on the main thread right before the background fetch starts.
			loading = true;
		}

		@Override
		protected void onPostExecute(String result) {
			handleUsers(result);
		}

		/**
		 * Sends a GET with the stored cookies and reads the body as ISO-8859-1 text. If the
		 * connection fails, lStream stays null, the reading step throws and is caught, and the
		 * method returns null.
		 */
		private String fetchUsers(String[] aUrls_) {
			String lJson = null;

			String lUrl = aUrls_[0];

			InputStream lStream = null;
			HttpsURLConnection lObjURLConnection = null;

			try {

				SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> lCookiesSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);

				// Stored cookies are joined with ";"; the values a=1 and b=2 give "a=1;b=2", and
				// with no stored set the header is an empty string.
				String lStrCookieString = TextUtils.join(";", lCookiesSet != null ? lCookiesSet : new HashSet<String>());

				URL url = new URL(lUrl);
				try {
					lObjURLConnection = (HttpsURLConnection) url.openConnection();
					lObjURLConnection.setRequestProperty("Cookie", lStrCookieString);
				} catch (Exception e) {
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}

				// If openConnection threw above, the connection is null here, and the exception
				// this throws is caught below, leaving lStream null.
				lStream = lObjURLConnection.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			}

			try {
				// A null lStream makes this throw, which the catch turns into a null result.
				BufferedReader reader = new BufferedReader(new InputStreamReader(lStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Each line gets a "\n", so the original line endings are replaced but the
					// JSON content is kept.
					sb.append(line + "\n");
				}
				lStream.close();
				lJson = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result ");
			} finally {
				// The connection is closed in finally, whether or not reading succeeded.
				if (lObjURLConnection != null)
					lObjURLConnection.disconnect();
			}

			return lJson;
		}

		/**
		 * Runs on the main thread. A null result leaves the rows as they are and only ends the
		 * loading state, unless the activity is gone or finishing.
		 */
		protected void handleUsers(String aResult_) {
			if (aResult_ == null) {
				if (getActivity() == null || getActivity().isFinishing())
					return;
				loading = false;
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
			} else {
				boolean lHasItems = false;

				// Clearing before the count makes a top swipe look like an empty list, so it gets
				// a full refresh below.
				if (replaceExisting)
					adapter.users.clear();

				if (adapter.users.size() > 0) {
					lHasItems = true;
				}

				// The old row count marks where new rows begin; with 15 old rows and 15 added,
				// notifyItemRangeInserted gets 15 and 15.
				int lOldItems = adapter.users.size();

				try {
					JSONObject json = new JSONObject(aResult_);
					// If max_results or users is missing, getInt or getJSONArray throws, the catch
					// logs it, and no rows are added.
					int lMaxResult = json.getInt("max_results");
					JSONArray jsonUsers = json.getJSONArray("users");

					adapter.setMaxResults(lMaxResult);

					if (jsonUsers != null && (jsonUsers.length() > 0 || lMaxResult > 0)) {

						UserProfile lUser;
						for (int i = 0; i < jsonUsers.length(); i++) {
							JSONObject jsonUser = jsonUsers.getJSONObject(i);
							lUser = new UserProfile(jsonUser);

							// Users that AppConstants reports as hidden are skipped, so they do
							// not count toward getItemCount or the next page's start.
							if (!AppConstants.isUserHidden(lUser.getUsername())) {
								adapter.users.add(lUser);
							}
						}

					}
				} catch (Exception e) {
					Log.e("", e.getMessage() == null ? "null" : e.getMessage());
					e.printStackTrace();
				}

				loading = false;

				// An empty list before this response gets notifyDataSetChanged; otherwise only the
				// new range is announced.
				if (lHasItems) {

					adapter.notifyItemRangeInserted(lOldItems, adapter.users.size() - lOldItems);
				} else {
					adapter.notifyDataSetChanged();
				}

				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);

				// Once loaded rows reach max_results, only the top direction stays; e.g. with
				// max_results 40 and 40 rows, bottom pulls stop loading more. While rows are left,
				// both directions pull.
				if (adapter.users.size() >= adapter.getMaxResults()) {
					refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
				} else {
					refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				}
			}
		}

		public void setReplaceExisting(boolean aReplaceExisting_) {
			replaceExisting = aReplaceExisting_;
		}

	}

	/**
	 * The background method stores the parameters in these fields, and handleVoteResult reads them
	 * in onPostExecute after the request.
	 */
	private class VoteTask extends AsyncTask<Object, String, String> {
		Integer votePosition;
		String userId;
		Boolean forUser;
		Integer voteValue;

		@Override
		protected String doInBackground(Object... params) {
			return sendVoteRequest(params);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			handleVoteResult(result);
		}

		/**
		 * Expects, in order, position, public id, the forUser flag and the vote value, as
		 * actionListener passes them. Any failure before reading returns null.
		 */
		private String sendVoteRequest(Object[] aparams) {
			String lJson = null;

			votePosition = (Integer) aparams[0];
			userId = (String) aparams[1];
			forUser = (Boolean) aparams[2];
			voteValue = (Integer) aparams[3];

			InputStream lStream = null;

			try {
				// The body carries the public id, "u" when forUser is true (else "p"), and the
				// value, e.g. publicid=ID&on=u&value=1.
				String lStrPostData = "publicid=" + userId + "&on=" + (forUser ? "u" : "p") + "&value=" + voteValue.toString();

				URL lUrlTemp = new URL(voteUrl);
				HttpsURLConnection lCon = (HttpsURLConnection) lUrlTemp.openConnection();

				lCon.setRequestMethod("POST");
				// The length uses the character count, which equals the bytes sent because
				// writeBytes writes one byte per character.
				lCon.setRequestProperty("Content-length", String.valueOf(lStrPostData.length()));
				lCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> lCookiesSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);

				String lStrCookieString = TextUtils.join(";", lCookiesSet != null ? lCookiesSet : new HashSet<String>());
				lCon.setRequestProperty("Cookie", lStrCookieString);

				lCon.setDoOutput(true);
				lCon.setDoInput(true);
				DataOutputStream lDatOS = new DataOutputStream(lCon.getOutputStream());
				lDatOS.writeBytes(lStrPostData);
				lDatOS.close();

				lStream = lCon.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(lStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				lStream.close();
				lJson = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
				lJson = null;
			}

			return lJson;
		}

		/**
		 * success true stores the sent vote on the row; success false, a missing success field or
		 * a null result shows a toast. In every case the row is rebound, which restores the
		 * disabled button.
		 */
		protected void handleVoteResult(String result) {
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						boolean success = json.getBoolean("success");
						if (success) {
							// If the list shrank since the tap, get throws and the generic catch
							// logs it, leaving the list unchanged.
							UserProfile p = adapter.users.get(votePosition);
							if (p != null) {
								p.setCurrentVote(voteValue);
								adapter.users.set(votePosition, p);
							}
						} else {
							Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			// The rebind uses votePosition, the row tapped before the request started.
			adapter.notifyItemChanged(votePosition);
		}
	}

	/**
	 * position is set in the background method and read in handleFavoriteResult after the request.
	 */
	private class FavoriteToggleTask extends AsyncTask<Object, String, String> {
		int position;

		@Override
		protected String doInBackground(Object... params) {
			return sendFavoriteRequest(params);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			handleFavoriteResult(result);
		}

		private String sendFavoriteRequest(Object[] aParams_) {
			String lJson = null;

			position = (Integer) aParams_[0];
			String lStrPublicId = (String) aParams_[1];
			// The endpoint follows the favorite flag at the tap: a favorite is removed, anything
			// else is added.
			String lStrLink = (Boolean) aParams_[2] ? removeFavoriteUrl : addFavoriteUrl;

			InputStream lStream = null;

			try {
				// Only the public id is sent; the chosen endpoint decides whether the favorite is
				// added or removed.
				String lStrPostData = "publicid=" + lStrPublicId;

				URL lUrlTemp = new URL(lStrLink);
				HttpsURLConnection lCon = (HttpsURLConnection) lUrlTemp.openConnection();

				lCon.setRequestMethod("POST");
				lCon.setRequestProperty("Content-length", String.valueOf(lStrPostData.length()));
				lCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> lCookiesSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);

				String lStrCookieString = TextUtils.join(";", lCookiesSet != null ? lCookiesSet : new HashSet<String>());
				lCon.setRequestProperty("Cookie", lStrCookieString);

				lCon.setDoOutput(true);
				lCon.setDoInput(true);
				DataOutputStream lDatOS = new DataOutputStream(lCon.getOutputStream());
				lDatOS.writeBytes(lStrPostData);
				lDatOS.close();

				lStream = lCon.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(lStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				lStream.close();
				lJson = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
				lJson = null;
			}

			return lJson;
		}

		/**
		 * On success the local favorite flag is flipped, not read from the server. On failure or a
		 * null result no message appears, but the row is still rebound so the button works again.
		 */
		protected void handleFavoriteResult(String result) {
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						boolean success = json.getBoolean("success");
						if (success) {
							UserProfile p = adapter.users.get(position);
							if (p != null) {
								// Flipping works because the endpoint was chosen from this same
								// flag; a favorite row that was removed becomes false.
								boolean isFavorite = p.isFavorite();
								p.setFavorite(!isFavorite);
								adapter.users.set(position, p);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				catch (Exception e) {
					e.printStackTrace();
				}

			}

			adapter.notifyItemChanged(position);
		}
	}

}
