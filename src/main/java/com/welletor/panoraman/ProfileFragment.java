/*
 * Loads one user's profile and panoramas from the site, shows them and sends follow and vote
 * requests. onCreateView picks the user from the arguments or from AppConstants, wires the views,
 * shows what is already known through bindUser and starts LoadProfileTask. Both background tasks
 * call request, which attaches the stored session cookies and returns the body or null.
 * LoadProfileTask writes the shared user, maxResults and panos fields and then refreshes the
 * header and list. UserActionTask reloads the whole profile after a successful action, and the
 * scroll listener asks for further pages.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's profile: avatar, name, bio, the counts the site sends and the user's public panoramas.
 * Without arguments it shows the signed-in user (the drawer's Profile section); with
 * "current_username" and "current_user_id" it shows that user (ProfileBrowserActivity). The
 * counts open the followers, followed users and favourite panoramas; on one's own profile the
 * avatar picks and crops a new photo, on another user's profile the buttons follow and vote.
 */
public class ProfileFragment extends Fragment {

	/**
	 * onActivityResult tells the gallery pick apart from the crop that follows it.
	 */
	private static final int REQUEST_PICK_IMAGE = 3;
	private static final int REQUEST_CROP = 4;

	/**
	 * Filled with the username, the first index and the first index plus 10, so start 20 asks for
	 * entries 20 to 30.
	 */
	private String userPanosUrlFormat = "https://www.panoshare.example/api/browse/user/%s/%d/%d/";
	/**
	 * bindUser fills this with the public id, the photo id and a height of 256.
	 */
	private String avatarUrlFormat = "https://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	private String voteUrl = "https://www.panoshare.example/api/vote/";
	private String followUrl = "https://www.panoshare.example/api/edit/addfavuser/";
	private String unfollowUrl = "https://www.panoshare.example/api/edit/remfavuser/";

	private String username;
	private String userId;
	private boolean ownProfile;
	/**
	 * Null until a response carries a "user" object, and set back to null after a crop, so the
	 * vote and follow clicks do nothing until a load finishes.
	 */
	private UserProfile user;
	/**
	 * Set in load and cleared when LoadProfileTask finishes, so scrolling cannot start a second
	 * page request while one is running.
	 */
	private boolean loading;
	/**
	 * Stays 0 until the first response arrives, so the scroll listener asks for no further pages
	 * before then.
	 */
	private int maxResults;
	private ArrayList<PanoramaInfo> panos = new ArrayList<PanoramaInfo>();
	/**
	 * The full screen width; each panorama image is this wide and width / 2.5 tall, so 1080 pixels
	 * give 432.
	 */
	private int itemWidth;

	private CircularImageView avatar;
	private TextView usernameText, bioText, fansText, followingText, favoritesText, panoramasText, votesText;
	private ImageButton upvoteButton, followButton;
	private PanoAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_fragment, container, false);

		// Arguments mean a chosen user, and only isCurrentUser decides whether that user is the
		// signed-in one.
		if (getArguments() != null) {
			username = getArguments().getString("current_username");
			userId = getArguments().getString("current_user_id");
			ownProfile = AppConstants.isCurrentUser(username);
		} else {
			username = AppConstants.userName;
			userId = AppConstants.publicId;
			ownProfile = true;
		}

		avatar = (CircularImageView) view.findViewById(R.id.profileImageViewAvatar);
		usernameText = (TextView) view.findViewById(R.id.profileTextViewUsername);
		bioText = (TextView) view.findViewById(R.id.profileTextViewBio);
		fansText = (TextView) view.findViewById(R.id.profileTextViewFans);
		followingText = (TextView) view.findViewById(R.id.profileTextViewFollowing);
		favoritesText = (TextView) view.findViewById(R.id.profileTextViewFavorites);
		panoramasText = (TextView) view.findViewById(R.id.profileTextViewPanoramas);
		votesText = (TextView) view.findViewById(R.id.profileTextViewVotes);
		upvoteButton = (ImageButton) view.findViewById(R.id.profileImageButtonUpvote);
		followButton = (ImageButton) view.findViewById(R.id.profileImageButtonFollow);

		fansText.setOnClickListener(openList(FollowerUsersActivity.class));
		followingText.setOnClickListener(openList(FollowingUsersActivity.class));
		favoritesText.setOnClickListener(openList(FavoriteGalleryActivity.class));

		// Nobody follows or votes for themselves, so only the avatar is clickable here.
		if (ownProfile) {
			upvoteButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
				}
			});
		} else {
			upvoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The vote value and the follow state both come from the loaded user.
					if (user == null)
						return;
					// Stays disabled until the request finishes, when bindUser enables both
					// buttons again on success or on failure.
					v.setEnabled(false);
					// The vote toggles: a current vote of 0 sends 1, and any other value sends 0.
					new UserActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, voteUrl,
							"publicid=" + getUserId() + "&on=u&value=" + (user.getCurrentVote() == 0 ? 1 : 0));
				}
			});
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (user == null)
						return;
					v.setEnabled(false);
					// A followed user gets the unfollow request and any other user the follow
					// request.
					new UserActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							user.isFavorite() ? unfollowUrl : followUrl, "publicid=" + getUserId());
				}
			});
		}

		itemWidth = getResources().getDisplayMetrics().widthPixels;
		adapter = new PanoAdapter();
		final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.profileRecyclerViewPanoramas);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// The next page is asked for when the list's end comes into view.
				if (!loading && panos.size() < maxResults && !rv.canScrollVertically(1))
					load(false);
			}
		});

		// The stored values appear at once, and load(true) then replaces them with the server's
		// data.
		bindUser();
		load(true);

		return view;
	}

	/**
	 * Each list screen gets the profile's username under "username".
	 */
	private View.OnClickListener openList(final Class<?> activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), activity);
				intent.putExtra("username", username);
				startActivity(intent);
			}
		};
	}

	/**
	 * The public id from the server takes precedence, and the id from the arguments or
	 * AppConstants is used only before it arrives.
	 */
	private String getUserId() {
		return (user != null && user.getPublicId() != null) ? user.getPublicId() : userId;
	}

	/** Shows the loaded user, or the signed-in user's stored values on one's own profile. */
	private void bindUser() {
		// For another user nothing is known before the first load, so ppeId is null and the
		// default avatar shows.
		String ppeId = user != null ? user.getPpeId() : (ownProfile ? AppConstants.ppeId : null);
		usernameText.setText(username);
		// For another user before any load, the bio and count views keep the text from the layout.
		if (user != null) {
			bioText.setText(user.getBio());
			setCounts(user.getFanCount(), user.getFavoriteUserCount(), user.getFavoritePanoCount(),
					user.getPublicPanoCount(), user.getSumVotes());
			upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
			followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
		} else if (ownProfile) {
			bioText.setText(AppConstants.bio);
			setCounts(AppConstants.numFans, AppConstants.numFavUsers, AppConstants.numFavPanos,
					AppConstants.numPubPanos, AppConstants.sumVotes);
		}
		upvoteButton.setEnabled(true);
		followButton.setEnabled(true);

		// Without a photo id there is nothing to request, so the bundled picture is set directly.
		if (AppConstants.isNullOrEmpty(ppeId)) {
			avatar.setImageResource(R.drawable.profile);
		} else {
			Picasso.with(getActivity())
					.load(String.format(avatarUrlFormat, getUserId(), ppeId, 256))
					.placeholder(R.drawable.profile)
					.into(avatar);
		}
	}

	private void setCounts(int fans, int following, int favorites, int panoramas, int votes) {
		// Each format string takes one integer, for example the fan count.
		fansText.setText(getString(R.string.profile_fans, fans));
		followingText.setText(getString(R.string.profile_following, following));
		favoritesText.setText(getString(R.string.profile_favorites, favorites));
		panoramasText.setText(getString(R.string.profile_panoramas, panoramas));
		votesText.setText(getString(R.string.profile_votes, votes));
	}

	/** Loads the user and the first page of panoramas (reload), or the next page. */
	private void load(boolean reload) {
		loading = true;
		// A reload starts at 0; a next page starts at the current list size, so 10 loaded items
		// ask for entries 10 to 20.
		new LoadProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reload ? 0 : panos.size());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or crop, or a detached fragment, leaves the profile as it is.
		if (resultCode != Activity.RESULT_OK || getActivity() == null)
			return;

		if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
			// CropActivity reads a file, so the picked image is copied into the cache first.
			File picked = new File(getActivity().getExternalCacheDir(), "picked.jpg");
			try {
				// If the copy fails the error is logged and the crop screen is not opened.
				AppConstants.copyAssetToFile(picked.getPath(),
						getActivity().getContentResolver().openInputStream(data.getData()));
			} catch (Exception e) {
				Log.e("ProfileFragment", "Could not read the picked image: " + e.getMessage());
				return;
			}
			Intent intent = new Intent(getActivity(), CropActivity.class);
			intent.putExtra("image_path", picked.getPath());
			startActivityForResult(intent, REQUEST_CROP);
		} else if (requestCode == REQUEST_CROP) {
			// CropActivity stored the new photo's id in AppConstants.ppeId.
			user = null;
			bindUser();
			load(true);
		}
	}

	/** Sends a request with the session cookies: a GET, or a form POST when postData is given. */
	private String request(String url, String postData) {
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			// Any exception in this method, including one thrown here, is logged and turned into
			// null, which both tasks treat as a connection failure.
			SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
			// The cookies stored under "dmdcookies" are sent joined by ";"; with none stored the
			// header is empty.
			HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
			conn.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
			// A null postData leaves the default GET, and anything else is written as a form body.
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				out.writeBytes(postData);
				out.close();
			}

			InputStream is = conn.getInputStream();
			// The body is decoded as ISO-8859-1 and each line gets a "\n" appended, so the result
			// always ends with a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");
			is.close();
			return sb.toString();
		} catch (Exception e) {
			Log.e("ProfileFragment", "Request failed: " + e.getMessage());
			return null;
		}
	}

	private class LoadProfileTask extends AsyncTask<Integer, Void, String> {
		/**
		 * Kept so onPostExecute knows whether this was the first page.
		 */
		private int start;

		@Override
		protected String doInBackground(Integer... params) {
			start = params[0];
			// Locale.US keeps the numbers in ASCII digits whatever the device locale is.
			return request(String.format(Locale.US, userPanosUrlFormat, username, start, start + 10), null);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before any early return, so a failed or dropped load does not block later
			// page loads.
			loading = false;
			// A detached fragment has no activity for Toast or getString, so the result is
			// dropped.
			if (!isAdded())
				return;
			if (result == null) {
				Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// A response without "user" keeps the profile loaded earlier.
				if (json.has("user"))
					user = new UserProfile(json.getJSONObject("user"));
				maxResults = json.getInt("max_results");
				JSONArray array = json.getJSONArray("panos");
				// Only the first page replaces the list, and later pages are appended.
				if (start == 0)
					panos.clear();
				for (int i = 0; i < array.length(); i++)
					panos.add(new PanoramaInfo(array.getJSONObject(i)));
			} catch (Exception e) {
				Log.e("ProfileFragment", "LoadProfileTask: " + e.getMessage());
			}
			bindUser();
			adapter.notifyDataSetChanged();
		}
	}

	/** A follow or vote request; on success the profile is loaded again to show the new counts. */
	private class UserActionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return request(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isAdded())
				return;
			boolean success = false;
			try {
				// Only a JSON body whose "success" is true counts, and a body that cannot be
				// parsed counts as failure.
				success = result != null && new JSONObject(result).optBoolean("success");
			} catch (Exception e) {
			}
			if (success) {
				// The reload brings the new counts and icons, and its bindUser enables the buttons
				// again.
				load(true);
			} else {
				// A null result means request threw, and any other text means the server refused.
				Toast.makeText(getActivity(), result == null ? "Could not contact server, please try again"
						: "Request failed, please try again", Toast.LENGTH_SHORT).show();
				// Resets both icons from the unchanged user and enables the buttons again.
				bindUser();
			}
		}
	}

	private class PanoViewHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView name;

		public PanoViewHolder(View view) {
			super(view);
			image = (ImageView) view.findViewById(R.id.profilePanoItemImage);
			name = (TextView) view.findViewById(R.id.profilePanoItemName);
			// The height is fixed here, before layout, to the same width / 2.5 used for the image
			// request.
			image.getLayoutParams().height = Math.round(itemWidth / 2.5f);
		}
	}

	private class PanoAdapter extends RecyclerView.Adapter<PanoViewHolder> {
		@Override
		public int getItemCount() {
			return panos.size();
		}

		@Override
		public PanoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PanoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_pano_item, parent, false));
		}

		@Override
		public void onBindViewHolder(PanoViewHolder holder, final int position) {
			final PanoramaInfo pano = panos.get(position);
			// An empty or null name is shown as "Untitled".
			holder.name.setText(AppConstants.isNullOrEmpty(pano.getName()) ? "Untitled" : pano.getName());
			Picasso.with(getActivity())
					.load(pano.getImageUrl(itemWidth, Math.round(itemWidth / 2.5f)))
					.placeholder(R.drawable.empty_photo)
					.into(holder.image);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
					intent.putExtra("is_local", false);
					intent.putExtra("panorama_item", pano);
					intent.putExtra("show_user_picture", true);
					// Only the owner's profile lets the detail screen offer editing.
					intent.putExtra("allow_edit", ownProfile);
					startActivity(intent);
				}
			});
		}
	}
}
