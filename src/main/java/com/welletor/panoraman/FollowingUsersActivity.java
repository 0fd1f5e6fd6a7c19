/*
 * Shows a pull-to-refresh list of the users that one user follows, and lets the viewer upvote or
 * follow each listed user. A delayed first refresh and later swipes start LoadFollowingTask, which
 * fetches JSON using the stored cookies and fills the adapter's users list; the loading flag keeps
 * a second load from starting while one is in flight. Row buttons pass through touchListener to
 * actionListener, which starts VoteTask or FollowTask with the row position. Each of those tasks
 * posts form data, updates the profile at that index on success and redraws that row. Tapping a
 * row's name, bio or avatar opens ProfileBrowserActivity for that user.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingUsersActivity extends android.support.v7.app.AppCompatActivity {

	private SwipyRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private UserAdapter adapter;
	/**
	 * Stays null when the intent has no extras; the title concatenation and String.format then
	 * insert the text "null".
	 */
	private String username;
	/**
	 * The single %s is filled with username in LoadFollowingTask, formatted with Locale.US.
	 */
	private String favoriteUsersUrl = "https://www.panoviewer.example/api/browse/user/%s/favorite_users/";
	private String voteUrl = "https://www.panoviewer.example/api/vote/";
	/**
	 * Placeholders in order are the public id, the ppe id and an integer height; onBindViewHolder
	 * passes 128 as the height.
	 */
	private String imageUrl = "https://static.panoviewer.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * FollowTask posts here when the profile is not yet a favorite, and to removeFavoriteUrl when
	 * it already is.
	 */
	private String addFavoriteUrl = "https://www.panoviewer.example/api/edit/addfavuser/";
	private String removeFavoriteUrl = "https://www.panoviewer.example/api/edit/remfavuser/";
	/**
	 * Set before any load starts and cleared in LoadFollowingTask.onPostExecute. Every read and
	 * write happens on the main thread (the refresh listener, the posted Runnable and the
	 * AsyncTask pre/post callbacks), so the flag needs no locking.
	 */
	private boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abstract_list_activity);

		if (getIntent() != null && getIntent().getExtras() != null) {
			username = getIntent().getStringExtra("username");
		}

		swipeRefresh = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(username + "'s Followed Users");

		// The adapter must exist before the listeners below run, because they all index into
		// adapter.users.
		adapter = new UserAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		swipeRefresh
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh(SwipyRefreshLayoutDirection direction) {
						if (loading == false) {
							loading = true;
							// Swiping stays disabled until onPostExecute re-enables it, whichever
							// way the load ends.
							swipeRefresh.setEnabled(false);
							// A TOP swipe empties the list, so the response replaces the content
							// and onPostExecute takes its full-redraw branch. Any other direction
							// keeps the existing entries, and the response is appended after them.
							if (direction == SwipyRefreshLayoutDirection.TOP) {
								adapter.users.clear();
							}

							new LoadFollowingTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				});

		// start swipe refresh
		swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 300 ms after creation. setRefreshing(true) shows the spinner by hand
				// because no swipe gesture started this first load, and the same loading guard
				// applies.
				if (loading == false) {
					loading = true;
					swipeRefresh.setRefreshing(true);
					swipeRefresh.setEnabled(false);
					new LoadFollowingTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}, 300);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button finishes this screen instead of navigating to a declared parent.
		case android.R.id.home: { // User pressed the up button
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private interface ItemClickListener {
		void onItemClick(View item, int position);
	}

	/**
	 * Reads username and public id from adapter.users at the position captured when the row was
	 * bound, and passes them as the "username" and "user_id" extras.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View item, int position) {
			Intent intent = new Intent(FollowingUsersActivity.this,
					ProfileBrowserActivity.class);
			intent.putExtra(
					"username",
					adapter.users.get(position)
							.getUsername());
			intent.putExtra(
					"user_id",
					adapter.users.get(position)
							.getPublicId());
			startActivity(intent);
		}
	};

	private interface ItemActionListener {
		void onButtonClick(View button, int id, int position);
	}

	/**
	 * Dims the button while it is pressed and restores it on release or cancel. Only ACTION_UP
	 * forwards the tap, even if the finger has moved off the button by then. Returning true
	 * consumes the whole gesture, so the ImageButton's own click handling never runs.
	 * actionListener is read only when an event arrives, and by then every field initializer has
	 * run.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_UP:
				v.setAlpha(1.0f);
				// The tag must be the Integer position set in onBindViewHolder; the unboxing cast
				// fails for any other tag.
				actionListener.onButtonClick(v, v.getId(),
						(Integer) v.getTag());
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0f);
				return true;
			}
			return false;
		}
	};

	/**
	 * Each branch disables and dims the tapped button so it cannot start a second request. The
	 * button comes back when the task's notifyItemChanged rebinds the row.
	 */
	private ItemActionListener actionListener = new ItemActionListener() {
		@Override
		public void onButtonClick(View button, int id, int position) {
			switch (button.getId()) {
			case R.id.imageButtonUserGalleryItemFollow:
				button.setEnabled(false);
				button.setAlpha(0.5f);
				new FollowTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, position);
				break;
			case R.id.imageButtonUserGalleryItemUpvote:
				button.setEnabled(false);
				button.setAlpha(0.5f);
				// Arguments follow VoteTask's documented order: position, public id, true for a
				// user vote, and the new value. The vote toggles: a current vote of 0 sends 1, and
				// any other value sends 0, so a stored 1 sends 0.
				new VoteTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.users
								.get(position).getPublicId(), true,
						adapter.users
								.get(position).getCurrentVote() == 0 ? 1 : 0);
				break;
			}
		}
	};

	// load list task
	private class LoadFollowingTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Sets the flag again so that any caller that skipped the guard still blocks
			// overlapping loads.
			loading = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = String.format(Locale.US, favoriteUsersUrl,
					username);
			InputStream inputStream = null;
			String result = null;
			try {
				// All stored cookies under "dmdcookies" are joined with ";" into one Cookie
				// header, so a set of {"a=1","b=2"} gives "a=1;b=2" in HashSet iteration order. A
				// missing set gives an empty header.
				HashSet<String> cookiesIn = (HashSet<String>) getSharedPreferences(
						AppConstants.PREFS_NAME,
						Context.MODE_PRIVATE).getStringSet(
						"dmdcookies", null);
				String cookieList = TextUtils.join(";",
						cookiesIn == null ? new HashSet<String>()
								: cookiesIn);
				URL requestUrl = new URL(url);
				HttpsURLConnection conn = null;
				try {
					conn = (HttpsURLConnection) requestUrl.openConnection();
					conn.setRequestProperty("Cookie", cookieList);
				} catch (Exception e) {
					Log.e("AMS", "Error !!!: " + e.getMessage());
				} finally {
					conn.disconnect();
				}
				inputStream = conn.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			try {
				// Reads the whole body decoded as ISO-8859-1, with "\n" after every line. If
				// reading fails, result stays null and is handled like a network failure.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				inputStream.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// The toast is shown only while the activity is not finishing. The loading flag and
			// swipe state are reset in either case, so the user can retry.
			if (result == null) {
				if (FollowingUsersActivity.this != null
						&& !FollowingUsersActivity.this
								.isFinishing()) {
					Toast.makeText(FollowingUsersActivity.this,
							"Could not refresh, check your internet connection",
							Toast.LENGTH_SHORT).show();
				}
				loading = false;
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(true);
			} else {
				// A non-empty list at this point means a non-TOP swipe, so the response is treated
				// as an append.
				int startPosition = adapter.users.size();
				int itemsAdded = 0;

				boolean isAppendToListAction = startPosition > 0;

				try {
					JSONObject root = new JSONObject(result);
					// Both "max_results" and "users" are required; a missing key throws into the
					// catch below, which leaves the list as it was while the state resets further
					// down still run.
					final int maxResults = root.getInt("max_results");
					JSONArray usersArray = root.getJSONArray("users");

					// The do/while(false) wrapper only lets break skip the parsing when the array
					// is empty and max_results is not positive.
					do {
						if (usersArray == null || (usersArray.length() <= 0 && maxResults <= 0)) {
							break;
						}

						// maxResults is replaced on each successful parse and is read by the
						// end-of-list check below.
						adapter.setMaxResults(maxResults);

						if (isAppendToListAction) {
							// Counted only for appends; a fresh load keeps 0 and relies on
							// notifyDataSetChanged.
							itemsAdded = usersArray.length();
						}

						for (int i = 0; i < usersArray.length(); ++i) {
							JSONObject child = usersArray.getJSONObject(i);
							String id = child.getString("publicid");
							// If one entry fails to parse, the entries before it stay added and
							// the loop stops.
							adapter.users.add(new UserProfile(child));
						}

					} while (false);

				} catch (Exception e) {
					Log.e("",
							"LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}

				loading = false;

				// An append notifies only a range, while a fresh load redraws every row.
				if (isAppendToListAction) {
					adapter.notifyItemRangeInserted(adapter.users.size()
							- itemsAdded - 1, itemsAdded);
				} else {
					adapter.notifyDataSetChanged();
				}

				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(true);
				// Once the list holds at least max_results entries, only a TOP swipe (a full
				// reload) is allowed. For example, with max_results 20 and 20 loaded, the
				// direction becomes TOP.
				if (adapter.users.size() >= adapter.getMaxResults()) {
					swipeRefresh
							.setDirection(SwipyRefreshLayoutDirection.TOP);
				}
			}
		}
	}

	/**
	 * Params, in order: Integer position, String public id, Boolean forUser, Integer vote value.
	 */
	private class VoteTask extends
			AsyncTask<Object, Object, String> {

		/**
		 * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes
		 * the background writes visible to the main-thread callback.
		 */
		Integer position;
		String publicId;
		Boolean forUser;
		Integer value;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			// The casts depend on the documented parameter order, and a mismatch throws
			// ClassCastException here, outside the try.
			position = (Integer) params[0];
			publicId = (String) params[1];
			forUser = (Boolean) params[2];
			value = (Integer) params[3];
			InputStream inputStream = null;
			String result = null;
			try {
				// Form body such as "publicid=abc&on=u&value=1"; "u" is sent when forUser is true,
				// otherwise "p".
				String postData = "publicid=" + publicId + "&on="
						+ (forUser ? "u" : "p") + "&value=" + value.toString();
				URL requestUrl = new URL(voteUrl);
				HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl
						.openConnection();
				urlConnection.setRequestMethod("POST");
				// writeBytes sends only the low byte of each char, so the byte count sent equals
				// postData.length().
				urlConnection.setRequestProperty("Content-length", String.valueOf(postData.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				HashSet<String> cookiesIn = (HashSet<String>) getSharedPreferences(
						AppConstants.PREFS_NAME,
						Context.MODE_PRIVATE).getStringSet(
						"dmdcookies", null);
				String cookieList = TextUtils.join(";", cookiesIn == null ? new HashSet<String>() : cookiesIn);
				urlConnection.setRequestProperty("Cookie", cookieList);
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(postData);
				wr.close();

				// Asking for the response after the output stream is closed completes the POST and
				// blocks until the server replies.
				inputStream = urlConnection.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				inputStream.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding",
						"Error converting result "
								+ (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The stored vote changes only when "success" is true. A missing or false flag shows a
			// toast, and unparseable JSON is only logged. adapter.notifyItemChanged(position) runs on
			// every outcome.
			if (result != null) {
				try {
					JSONObject root = new JSONObject(result);

					if (root.has("success")) {
						if (root.getBoolean("success")) {
							// Only the vote at the index captured when the button was tapped
							// changes, and set stores the same object back at that index.
							UserProfile profile = adapter.users.get(position);
							if (profile != null) {
								profile.setCurrentVote(value);
								adapter.users.set(position, profile);
							}
						} else {
							Toast.makeText(FollowingUsersActivity.this,
									"Vote failed, please try again",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FollowingUsersActivity.this,
								"Vote failed, please try again",
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(FollowingUsersActivity.this,
						"Could not contact server, please try again",
						Toast.LENGTH_SHORT).show();
			}

			// Rebinding the row runs even after a failure, because it is what re-enables and
			// un-dims the upvote button.
			adapter.notifyItemChanged(position);
		}
	}

	private class FollowTask extends
			AsyncTask<Object, Object, String> {

		Integer position;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			// Reads the profile before the request so that the current favorite flag picks the
			// endpoint.
			position = (Integer) params[0];
			UserProfile profile = adapter.users.get(position);
			String publicId = profile.getPublicId();
			// For example, a profile already marked favorite posts to removeFavoriteUrl, and its
			// flag flips to false on success.
			String url = profile.isFavorite() ? removeFavoriteUrl : addFavoriteUrl;

			String postData = "publicid=" + publicId;
			InputStream inputStream = null;
			String result = null;
			try {
				URL requestUrl = new URL(url);
				HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl
						.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-length", String.valueOf(postData.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				HashSet<String> cookiesIn = (HashSet<String>) getSharedPreferences(
						AppConstants.PREFS_NAME,
						Context.MODE_PRIVATE).getStringSet(
						"dmdcookies", null);
				String cookieList = TextUtils.join(";", cookiesIn == null ? new HashSet<String>() : cookiesIn);
				urlConnection.setRequestProperty("Cookie", cookieList);
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(postData);
				wr.close();

				inputStream = urlConnection.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				inputStream.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding",
						"Error converting result "
								+ (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject root = new JSONObject(result);

					// Unlike VoteTask, a missing or false "success" and a null result show no
					// toast here; the row is simply redrawn with its old state.
					if (root.has("success") && root.getBoolean("success")) {
						UserProfile profile = adapter.users.get(position);
						if (profile != null) {
							profile.setFavorite(!profile.isFavorite());
							adapter.users.set(position, profile);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The redraw re-enables the follow button whatever the outcome.
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Caches the row's child views once per inflated row so binding does no view lookups.
	 */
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

	private class UserAdapter extends
			RecyclerView.Adapter<UserViewHolder> {

		private LayoutInflater inflater;
		/**
		 * Shared by the load and action tasks and by the click listeners, which all address
		 * entries by adapter position.
		 */
		private ArrayList<UserProfile> users;
		/**
		 * Set from the last parsed "max_results" and 0 before any load succeeds.
		 */
		private int maxResults;

		public UserAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			users = new ArrayList<>();
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(
					R.layout.user_gallery_item,
					parent, false);
			UserViewHolder holder = new UserViewHolder(
					view);
			return holder;
		}

		@Override
		public void onBindViewHolder(UserViewHolder holder,
				final int position) {

			final UserProfile profile = users.get(position);

			String user = profile.getUsername();
			// The public count is appended only when it is positive, so a count of 3 shows as
			// "name (3)".
			if (profile.getPublicPanoCount() > 0) {
				user += " (" + profile.getPublicPanoCount() + ")";
			}
			holder.usernameView.setText(user);
			holder.bioView.setText(profile.getBio());

			// Enabled and alpha are reset on every bind, because recycled rows may still carry the
			// dimmed state set by actionListener.
			holder.followButton.setEnabled(true);
			holder.followButton.setAlpha(1.0f);
			holder.followButton
					.setImageResource(profile.isFavorite() ? R.drawable.favok
							: R.drawable.fav);
			// The tag carries the position that touchListener forwards to actionListener.
			holder.followButton.setTag(new Integer(position));
			holder.followButton.setOnTouchListener(touchListener);

			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1.0f);
			holder.upvoteButton
					.setImageResource(profile.getCurrentVote() == 1 ? R.drawable.upok
							: R.drawable.up);
			holder.upvoteButton.setTag(new Integer(position));
			holder.upvoteButton.setOnTouchListener(touchListener);

			// The avatar is fetched only when a ppe id is present, and the profile drawable shows
			// while it loads; otherwise the drawable is set directly, so a recycled row never
			// keeps an old image.
			if (profile.getPpeId() != null && !profile.getPpeId().isEmpty()) {
				Picasso.with(FollowingUsersActivity.this)
						.load(String.format(
								imageUrl,
								profile.getPublicId(),
								profile.getPpeId(), 128))
						.placeholder(R.drawable.profile)
						.into(holder.avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.profile);
			}

			// The listeners capture the position of this bind, and each rebind replaces them with
			// ones that hold the new position.
			holder.usernameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});
			holder.bioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});
		}

		public int getMaxResults() {
			return maxResults;
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}
	}

}
