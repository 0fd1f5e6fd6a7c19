/*
 * Shows a paged list of the users who follow the user named in the launching intent, and lets the
 * viewer follow, unfollow or upvote each one. onCreate wires up the list and the pull-to-refresh
 * layout, then starts LoadUsersTask after 300 ms; each load asks for the next page at an offset
 * equal to the current row count and appends the parsed UserProfile rows to adapter.users. The
 * shared loading flag and the disabled refresh layout stop a second load from starting while one
 * runs. Row button presses go through touchListener to buttonClickListener, which disables the
 * button and starts FollowToggleTask or VoteTask with the row position. Their response handlers
 * update the UserProfile in adapter.users and call notifyItemChanged, and the rebind re-enables
 * the button. All three tasks send the cookie set stored under "dmdcookies" in shared preferences.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import com.welletor.panoramaf.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.picasso.Picasso;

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

public class FollowerUsersActivity extends AppCompatActivity {
	private String username;
	private UserAdapter adapter;
	private RecyclerView recyclerView;
	private SwipyRefreshLayout refreshLayout;
	private boolean loading;

	/**
	 * doInBackground fills this with the username, the current row count and that count plus 10,
	 * so pages come in steps of ten: (0, 10), then (10, 20).
	 */
	private String fansUrlFormat = "https://www.panoshare.example/api/browse/user/%s/fans/%d/%d/";
	private String voteUrl = "https://www.panoshare.example/api/vote/";
	/**
	 * The arguments are the public id, the ppe id and a height; bindHolder always passes 128.
	 */
	private String avatarUrlFormat = "https://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	private String followUrl = "https://www.panoshare.example/api/edit/addfavuser/";
	private String unfollowUrl = "https://www.panoshare.example/api/edit/remfavuser/";

	private interface ItemClickListener {
		void onItemClick(View v, int position);
	}

	/**
	 * Receives the position captured when the row was bound and opens that user's profile, passing
	 * the "username" and "user_id" extras.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			Intent intent = new Intent(FollowerUsersActivity.this, ProfileBrowserActivity.class);
			intent.putExtra("username", adapter.users.get(position).getUsername());
			intent.putExtra("user_id", adapter.users.get(position).getPublicId());
			startActivity(intent);
		}
	};

	/**
	 * Returning true for ACTION_DOWN lets this listener receive the later events of the same
	 * gesture. The view dims on press, is restored on cancel or release, and only a release
	 * dispatches the action. The Integer cast relies on the position tag that bindHolder sets on
	 * both buttons.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					return true;

				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					return true;

				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					buttonClickListener.onButtonClick(v, v.getId(), (Integer) v.getTag());
					return true;

				default:
			}

			return false;
		}
	};

	private interface ItemButtonListener {
		void onButtonClick(View v, int id, int position);
	}

	/**
	 * Chooses the action by the view's id. The follow button sends the favorite flag as it was at
	 * the tap. The upvote button sends 1 when the current vote is 0 and 0 otherwise, so a second
	 * tap clears a vote: a current vote of 1 sends 0.
	 */
	private ItemButtonListener buttonClickListener = new ItemButtonListener() {
		@Override
		public void onButtonClick(View v, int id, int position) {
			Integer i = new Integer(position);

			switch (v.getId()) {
				case R.id.imageButtonUserGalleryItemFollow:
					// A disabled view gets no touch listener calls, so repeated taps are ignored
					// until the response handler rebinds the row.
					v.setEnabled(false);
					v.setAlpha(0.5f);
					new FollowToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i,
															 adapter.users.get(position).getPublicId(),
															 adapter.users.get(position).isFavorite());
					break;

				case R.id.imageButtonUserGalleryItemUpvote:
					v.setEnabled(false);
					v.setAlpha(0.5f);
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i,
													 adapter.users.get(position).getPublicId(),
													 new Boolean(true),
													 adapter.users.get(position).getCurrentVote() == 0 ? 1 : 0);
					break;

				default:
			}
		}
	};

	/**
	 * The listeners and tasks read and replace items in users by index, so positions index this
	 * list directly.
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
		private LayoutInflater inflater;
		private ArrayList<UserProfile> users;
		/**
		 * Holds the total from the last load that delivered rows or a positive max_results; it
		 * stays 0 before that.
		 */
		private int maxResults;

		public UserAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.users = new ArrayList<UserProfile>();
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

		public UserViewHolder inflateHolder(ViewGroup viewGroup, int type) {
			View view = inflater.inflate(R.layout.user_gallery_item, viewGroup, false);

			return new UserViewHolder(view);
		}

		@Override
		public void onBindViewHolder(UserViewHolder userViewHolder, int position) {
			bindHolder(userViewHolder, position);
		}

		public void bindHolder(UserViewHolder holder, final int position) {
			UserProfile user = users.get(position);

			String username = user.getUsername();
			// A positive fan count is appended in parentheses; a count of 3 gives "<username>
			// (3)", and 0 shows the bare name.
			String fancount = user.getFanCount() > 0 ? username + " (" + user.getFanCount() + ")" : username;
			holder.usernameView.setText(fancount);
			holder.bioView.setText(user.getBio());

			// Every bind resets enabled state and alpha, because holders are recycled and a rebind
			// is what restores a button disabled by a tap.
			holder.followButton.setEnabled(true);
			holder.followButton.setAlpha(1.f);
			holder.followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
			// touchListener reads this tag back as the row position.
			holder.followButton.setTag(new Integer(position));
			holder.followButton.setOnTouchListener(touchListener);

			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1.f);
			holder.upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
			holder.upvoteButton.setTag(new Integer(position));
			holder.upvoteButton.setOnTouchListener(touchListener);

			// A null or empty ppe id shows the default profile image. Otherwise Picasso loads the
			// avatar with that image as the placeholder.
			if ((user.getPpeId() == null) || user.getPpeId().isEmpty()) {
				holder.avatar.setImageResource(R.drawable.profile);
			}
			else {
				String avatarUrl = String.format(avatarUrlFormat, user.getPublicId(), user.getPpeId(), 128);

				Picasso.with(FollowerUsersActivity.this)
						.load(avatarUrl)
						.placeholder(R.drawable.profile)
						.into(holder.avatar);
			}

			// The name, bio and avatar all open the profile for the position fixed when this row
			// was bound.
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

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return inflateHolder(viewGroup, viewType);
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}
	}

	/**
	 * Caches the child views of one user_gallery_item row so that binding does not look them up
	 * again.
	 */
	private class UserViewHolder extends RecyclerView.ViewHolder {
		CircularImageView avatar;
		TextView usernameView;
		TextView bioView;
		ImageButton upvoteButton;
		ImageButton followButton;

		public UserViewHolder(View itemView) {
			super(itemView);

			this.avatar = (CircularImageView) itemView.findViewById(R.id.circularImageViewUserGalleryItem);
			this.usernameView = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemUsername);
			this.bioView = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemBio);
			this.upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemUpvote);
			this.followButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemFollow);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abstract_list_activity);

		// Without extras, username stays null and the title and request URL are built from null.
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			this.username = getIntent().getStringExtra("username");
		}

		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(username + "'s Followers");

		this.adapter = new UserAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// A TOP pull clears the rows so the next load starts again at offset 0. A bottom pull
		// keeps them and appends the following page. The layout stays disabled until onPostExecute
		// re-enables it.
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (!loading) {
					loading = true;
					refreshLayout.setEnabled(false);

					if (direction == SwipyRefreshLayoutDirection.TOP) {
						adapter.users.clear();
						adapter.notifyDataSetChanged();
					}

					new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		// The first load is started in code rather than by a pull, so the spinner is turned on by
		// hand. The loading check keeps it from overlapping a load the user has already started.
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!loading) {
					loading = true;
					refreshLayout.setRefreshing(true);
					refreshLayout.setEnabled(false);

					new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}, 300);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();

				return true;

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

	/**
	 * Loads the followers of the displayed user from the server.
	 */
	private class LoadUsersTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Locale.US keeps the numbers in ASCII digits under any device locale. With 20 rows
			// loaded the URL gets the offsets 20 and 30.
			final String url = String.format(Locale.US, fansUrlFormat, username, adapter.users.size(), adapter.users.size() + 10);
			String result = null;

			try {
				final SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				// The stored cookies are joined with ";" into one Cookie header; with none stored,
				// the header is empty.
				final String cookie = TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies);

				final URL loadURL = new URL(url);
				HttpsURLConnection conn = null;

				try {
					conn = (HttpsURLConnection) loadURL.openConnection();
					conn.setRequestProperty("Cookie", cookie);
				}
				catch(Exception ex) {
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				}

				final InputStream is = conn.getInputStream();

				final StringBuilder sb = new StringBuilder();
				String line = null;

				try {
					// The body is decoded as ISO-8859-1 and read line by line, with "\n" added
					// after each line.
					final BufferedReader rd = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);

					while ((line = rd.readLine()) != null) {
						sb.append(line + '\n');
					}

					is.close();
					result = sb.toString();
				}
				catch (Exception ex) {
					Log.e("StringBuilding", "Error converting result " + (ex.getMessage() == null ? "null" : ex.getMessage()));
				}
				finally {
					// Runs whether or not reading succeeded, so the connection is released either
					// way.
					conn.disconnect();
				}
			}
			catch (UnsupportedEncodingException ex) {
				// Every catch below leaves result null, and onPostExecute treats null as a failed
				// refresh.
				Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}
			catch  (IllegalStateException ex) {
				Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}
			catch (IOException ex) {
				Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}
			catch (Exception ex) {
				Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String response) {
			// On failure the toast is shown only while the activity is not finishing. The flag and
			// the layout are reset so the user can pull again.
			if (response == null) {
				if ((FollowerUsersActivity.this != null) && !FollowerUsersActivity.this.isFinishing()) {
					Toast.makeText(FollowerUsersActivity.this, "Could not refresh, check your internet connection",
								   Toast.LENGTH_SHORT).show();
				}

				loading = false;
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
			}
			else {
				// Taken before appending, this decides between a range insert and a full data
				// change.
				boolean colExists = adapter.users.size() > 0;
				int len = 0;

				try {
					JSONObject objData = new JSONObject(response);
					int maxResults = objData.getInt("max_results");
					JSONArray users = objData.getJSONArray("users");

					// Rows and maxResults change only when the array has items or the reported
					// total is positive. A JSON error is logged, and the code below still clears
					// loading and re-enables the layout.
					if ((users != null) && ((users.length() > 0) || (maxResults > 0))) {
						adapter.setMaxResults(maxResults);
						// On the first page len stays 0, because that case calls
						// notifyDataSetChanged instead of a range insert.
						len = colExists ? users.length() : 0;

						for (int i = 0; i < users.length(); ++i) {
							JSONObject obj = users.getJSONObject(i);
							String publicId = obj.getString("publicid");
							adapter.users.add(new UserProfile(obj));
						}
					}
				}
				catch (Exception ex) {
					Log.e("", "LoadPanosAsyncTask:" + ex.getMessage());
					ex.printStackTrace();
				}

				loading = false;

				if (colExists) {
					// Only the appended rows are passed here. For example, 20 existing rows plus
					// 10 new ones give size 30, so the call receives (20, 10).
					adapter.notifyItemRangeInserted(adapter.users.size() - len, len);
				}
				else {
					adapter.notifyDataSetChanged();
				}

				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);

				// Once every result reported by max_results is loaded, the pull direction switches
				// to TOP, so further pulls reload from the start instead of appending. Before any
				// successful load maxResults is 0, so this always holds then. While rows are left,
				// both directions pull.
				if (adapter.users.size() >= adapter.getMaxResults()) {
					refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
				} else {
					refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				}
			}
		}
	}

	/**
	 * params[0] must be the row position as an Integer, params[1] the user's public id and
	 * params[2] the user's favorite flag at the tap. The position is kept so the response
	 * handler can update the same row.
	 */
	private class FollowToggleTask extends AsyncTask {
		/**
		 * Set on the background thread in sendFollowRequest and read afterwards on the UI thread
		 * in handleFollowResponse.
		 */
		int position;

		protected String sendFollowRequest(Object... params) {
			position = (Integer) params[0];

			String publicId = (String) params[1];
			// The endpoint depends on the state at the tap: an already-favorite user is
			// unfollowed, any other user is followed.
			String url = (Boolean) params[2] ? unfollowUrl : followUrl;
			String result = null;

			try {
				// The body has one form field, the target user's public id.
				String data = "publicid=" + publicId;
				final URL loadURL = new URL(url);
				HttpsURLConnection conn = (HttpsURLConnection) loadURL.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-length", String.valueOf(data.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				final SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				// Sends the same stored session cookies as the list request.
				conn.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream outWriter = new DataOutputStream(conn.getOutputStream());
				outWriter.writeBytes(data);
				outWriter.close();

				// The response is read the same way as in LoadUsersTask. Any exception leaves
				// result null.
				InputStream is = conn.getInputStream();

				StringBuilder sb = new StringBuilder();
				String line = null;

				try {
					BufferedReader rd = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);

					while ((line = rd.readLine()) != null) {
						sb.append(line + "\n");
					}

					is.close();
					result = sb.toString();
				}
				catch (Exception ex) {
					Log.e("StringBuilding", "Error converting result " + (ex.getMessage() == null ? "null" : ex.getMessage()));
				}
			}
			catch (UnsupportedEncodingException ex) {
				Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}
			catch  (IllegalStateException ex) {
				Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}
			catch (IOException ex) {
				Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}
			catch (Exception ex) {
				Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				result = null;
			}

			return result;
		}

		/**
		 * On success the local favorite flag is flipped rather than reloaded. Other outcomes,
		 * including a null response, leave it unchanged with no message. notifyItemChanged always
		 * runs, so the button is re-enabled and its icon redrawn from the flag.
		 */
		protected void handleFollowResponse(String response) {
			if (response != null) {
				try {
					JSONObject obj = new JSONObject(response);

					// Checking has first avoids a JSONException when the key is absent; a missing
					// key counts as failure.
					if (obj.has("success") && obj.getBoolean("success")) {
						UserProfile user = adapter.users.get(position);

						if (user != null) {
							user.setFavorite(!user.isFavorite());
							adapter.users.set(position, user);
						}
					}
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			adapter.notifyItemChanged(position);
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected Object doInBackground(Object[] params) {
			return sendFollowRequest(params);
		}

		@Override
		protected void onPostExecute(Object response) {
			handleFollowResponse((String) response);
		}
	}

	/**
	 * The fields are filled from the params in sendVoteRequest on the background thread and read
	 * later in handleVoteResponse.
	 */
	private class VoteTask extends AsyncTask {
		Integer position;
		String publicId;
		Boolean forUser;
		Integer value;

		/**
		 * The expected params order is row position, the user's public id, the forUser flag, and
		 * the vote value.
		 */
		protected String sendVoteRequest(Object... params) {
			position = (Integer) params[0];
			publicId = (String) params[1];
			forUser = (Boolean) params[2];
			value = (Integer) params[3];
			String result = null;

			try {
				// For example, value 1 for a user gives "publicid=<id>&on=u&value=1"; a false
				// forUser would send "on=p".
				String data = "publicid=" + publicId + "&on=" + (forUser ? "u" : "p") + "&value=" + value.toString();
				final URL loadURL = new URL(voteUrl);
				HttpsURLConnection conn = (HttpsURLConnection) loadURL.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-length", String.valueOf(data.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				final SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				conn.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream outWriter = new DataOutputStream(conn.getOutputStream());
				outWriter.writeBytes(data);
				outWriter.close();

				InputStream is = conn.getInputStream();

				StringBuilder sb = new StringBuilder();
				String line = null;

				try {
					BufferedReader rd = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);

					while ((line = rd.readLine()) != null) {
						sb.append(line + "\n");
					}

					is.close();
					result = sb.toString();
				}
				catch (Exception ex) {
					Log.e("StringBuilding", "Error converting result " + (ex.getMessage() == null ? "null" : ex.getMessage()));
					// Here every failure returns null at once, and handleVoteResponse turns null
					// into the "Could not contact server" toast.
					return null;
				}
			}
			catch (UnsupportedEncodingException ex) {
				Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				return null;
			}
			catch  (IllegalStateException ex) {
				Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				return null;
			}
			catch (IOException ex) {
				Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				return null;
			}
			catch (Exception ex) {
				Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
				ex.printStackTrace();
				return null;
			}

			return result;
		}

		protected void handleVoteResponse(String response) {
			if (response != null) {
				try {
					JSONObject obj = new JSONObject(response);

					// Only "success": true stores the sent value as the current vote, so the next
					// bind shows upok when it is 1. A false or missing "success" shows "Vote
					// failed". A body that is not JSON only prints a stack trace.
					if (obj.has("success")) {
						if (obj.getBoolean("success")) {
							UserProfile user = adapter.users.get(position);

							if (user != null) {
								user.setCurrentVote(value);
								adapter.users.set(position, user);
							}
						}
						else {
							Toast.makeText(FollowerUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(FollowerUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				Toast.makeText(FollowerUsersActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			// Runs on every outcome, so the dimmed, disabled upvote button is restored by the
			// rebind.
			adapter.notifyItemChanged(position);
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected Object doInBackground(Object[] params) {
			return sendVoteRequest(params);
		}

		@Override
		protected void onPostExecute(Object response) {
			handleVoteResponse((String) response);
		}
	}
}
