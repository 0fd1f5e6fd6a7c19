/*
 * Shows the users who upvoted a given user's content, lets the viewer upvote or follow each of
 * them, and opens a profile when a row is tapped. onCreate reads the target user from the intent,
 * wires the pull-to-refresh layout to LoadUsersTask and starts a first load 300 ms later.
 * LoadUsersTask fetches a JSON array by GET and adds the voters it keeps to adapter.items, which
 * every task and the refresh listener share. Row buttons go through touchListener to
 * buttonClickListener, which starts VoteTask or FollowTask. Those tasks POST a form body with
 * cookies from shared preferences, update the UserProfile at the row's position on success, and
 * rebind that row.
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

/**
 * Holds the shared state for the screen: the adapter's item list, the loading flag and the target
 * user read in onCreate. Network work runs in AsyncTask subclasses on the thread pool, and their
 * results are applied on the main thread in onPostExecute.
 */
public class UpvoteUsersActivity extends AppCompatActivity {
    private SwipyRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private UserAdapter adapter;

    /**
     * Prevents overlapping LoadUsersTask runs. Callers set it before starting a task, and
     * handleUsersResponse clears it once a response has been parsed or the load has failed.
     */
    private boolean loading;
    /**
     * Both stay null when the intent has no extras; the title then reads "null's Upvoters" and the
     * load query carries "publicid=null".
     */
    private String username, userPublicId;
    /**
     * Format template whose single %s takes the whole query string. For example,
     * "publicid=abc&on=u" yields ".../api/vote?publicid=abc&on=u".
     */
    private String voteUrl = "https://www.panoapp.example/api/vote?%s";
    private String voteEndpoint = "https://www.panoapp.example/api/vote/";
    /**
     * Placeholders in order are the user's public id, the ppe id and a height; bindItem passes 128
     * as the height.
     */
    private String imageUrlFormat = "https://static.panoapp.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    private String followUrl = "https://www.panoapp.example/api/edit/addfavuser/";
    private String unfollowUrl = "https://www.panoapp.example/api/edit/remfavuser/";
    /**
     * Opens ProfileBrowserActivity for the row at the given position, passing the profile's
     * username and public id as the extras "username" and "user_id". The position is the one
     * captured when the row was bound.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Intent intent = new Intent(UpvoteUsersActivity.this, ProfileBrowserActivity.class);
            intent.putExtra("username", adapter.items.get(position).getUsername());
            intent.putExtra("user_id", adapter.items.get(position).getPublicId());

            UpvoteUsersActivity.this.startActivity(intent);
        }
    };

    /**
     * Acts as the press handler for both row buttons. Returning true on ACTION_DOWN is needed so
     * the view goes on to receive UP or CANCEL. Only ACTION_UP fires the action, so a gesture
     * cancelled by the list taking over the touch just restores the alpha. Other actions such as
     * MOVE return false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setAlpha(0.5f);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    v.setAlpha(1f);
                    // The view's tag is the row position stored by bindItem; the cast unboxes that
                    // Integer.
                    buttonClickListener.onItemButtonClick(v, v.getId(), (int)v.getTag());
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    v.setAlpha(1f);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Dispatches on the view's own id rather than the id argument. Disabling and dimming the
     * button blocks repeat taps until the task's notifyItemChanged rebinds the row, which
     * re-enables it in bindItem.
     */
    private OnItemButtonClickListener buttonClickListener = new OnItemButtonClickListener() {
        @Override
        public void onItemButtonClick(final View button, int id, int position) {
            switch (button.getId())
            {
                case R.id.imageButtonUserGalleryItemUpvote:
                {
                    button.setEnabled(false);
                    button.setAlpha(0.5f);
                    // Params must be in the order VoteTask reads them: position, public id, forUser
                    // flag, value. The value toggles: a current vote of 0 sends 1, and any other
                    // value sends 0 (current 1 sends 0).
                    new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), true, adapter.items.get(position).getCurrentVote() == 0 ? 1 : 0);
                    break;
                }
                case R.id.imageButtonUserGalleryItemFollow:
                {
                    button.setEnabled(false);
                    button.setAlpha(0.5f);
                    // The position, public id and favourite state are passed. FollowTask chooses
                    // between the follow and unfollow endpoints by that state.
                    new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), adapter.items.get(position).isFavorite());
                    break;
                }
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.abstract_list_activity);

        // Extras are read only when a bundle is present; otherwise username and userPublicId stay
        // null.
        if (getIntent()!= null && getIntent().getExtras() != null){
            username = getIntent().getStringExtra("username");
            userPublicId = getIntent().getStringExtra("user_public_id");
        }
		
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);
		
        Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(username + "'s Upvoters");

        adapter = new UserAdapter(this);
        recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(UpvoteUsersActivity.this));
		
		// A pull from the top clears the list and reloads from the start. A pull from the other
		// edge keeps the current items, so handleUsersResponse treats the result as an append. The
		// loading guard stops a second task, and the layout stays disabled until
		// handleUsersResponse enables it again.
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection direction) {
                if (!loading) {
                    loading = true;
                    refreshLayout.setEnabled(false);
                    if (direction == com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP) {
                        adapter.items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    new LoadUsersTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // The first load is posted on the refresh layout 300 ms after creation.
        // setRefreshing(true) shows the spinner because no pull gesture started this load. If a
        // pull has already begun loading by then, the guard skips this run.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    loading = true;
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(false);
                    new LoadUsersTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, 300);
	}

    /**
     * The home (up) arrow finishes this activity instead of navigating to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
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
     * Caches the row views of user_gallery_item, so each inflated row is searched only once.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public UserViewHolder(View v) {
            super(v);

            avatar = (CircularImageView) v.findViewById(R.id.circularImageViewUserGalleryItem);
            usernameView = (TextView) v.findViewById(R.id.textViewUserGalleryItemUsername);
            bioView = (TextView) v.findViewById(R.id.textViewUserGalleryItemBio);
            upvoteButton = (ImageButton) v.findViewById(R.id.imageButtonUserGalleryItemUpvote);
            followButton = (ImageButton) v.findViewById(R.id.imageButtonUserGalleryItemFollow);
        }

        CircularImageView avatar;
        TextView usernameView;
        TextView bioView;
        ImageButton upvoteButton;
        ImageButton followButton;
    }

    /**
     * The items list is the single source for the rows. The refresh listener and the tasks change
     * it directly and then call the matching notify method.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
        private LayoutInflater inflater;
        private ArrayList<UserProfile> items;
        private int totalCount;

        public UserAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot set to false because the RecyclerView attaches the row
            // itself.
            View v = inflater.inflate(R.layout.user_gallery_item, parent, false);
            UserViewHolder vh = new UserViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            bindItem(holder, position);
        }


        /**
         * Holders are recycled, so every state a task may have changed (enabled, alpha, icon, tag
         * and listeners) is set again here. For example, a user "ana" with 3 public panoramas
         * shows "ana (3)", and with 0 shows just "ana". The follow icon is favok for a favourite
         * and fav otherwise; the upvote icon is upok only when the current vote is exactly 1.
         */
        public void bindItem(UserViewHolder holder, final int position) {
            UserProfile profile = items.get(position);
            String username = profile.getUsername();
            if (profile.getPublicPanoCount() > 0)
                username = username + " (" + profile.getPublicPanoCount() + ")";
            holder.usernameView.setText(username);
            holder.bioView.setText(profile.getBio());

            holder.followButton.setEnabled(true);
            holder.followButton.setAlpha(1f);
            holder.followButton.setImageResource(profile.isFavorite() ? R.drawable.favok : R.drawable.fav);
            // The tag carries the position to touchListener, which reads it back with an int cast.
            holder.followButton.setTag(new Integer(position));
            holder.followButton.setOnTouchListener(touchListener);

            holder.upvoteButton.setEnabled(true);
            holder.upvoteButton.setAlpha(1f);
            holder.upvoteButton.setImageResource(profile.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
            holder.upvoteButton.setTag(new Integer(position));
            holder.upvoteButton.setOnTouchListener(touchListener);

            // The avatar is fetched through Picasso, with the profile drawable as placeholder,
            // only when a non-empty ppe id exists; otherwise the drawable is set directly.
            if (profile.getPpeId() != null && !profile.getPpeId().isEmpty()) {
                com.squareup.picasso.Picasso.with(UpvoteUsersActivity.this).load(String.format(imageUrlFormat, profile.getPublicId(), profile.getPpeId(), 128)).placeholder(R.drawable.profile).into(holder.avatar);

            } else {
                holder.avatar.setImageResource(R.drawable.profile);
            }

            // The name, bio and avatar views all open the same profile through itemClickListener,
            // using the position captured for this bind.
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

        @Override
        public int getItemCount() {
            return items.size();
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * The fields are filled from the params in doInBackground and read again in onPostExecute;
     * AsyncTask makes writes in doInBackground visible to onPostExecute.
     */
    private class VoteTask extends AsyncTask<Object, String, String> {
        Boolean forUser;
        Integer value;
        String publicId;
        Integer position;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {
            return sendVoteRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleVoteResponse(result);
        }

        /**
         * Builds a form body such as "publicid=abc&on=u&value=1", where "on" is "u" for a vote on a user (forUser)
         * and "p" otherwise.
         */
        protected String sendVoteRequest(Object... params) {
            // Callers must pass Integer, String, Boolean and Integer in this order. A mismatch
            // throws ClassCastException here, before the try block.
            position = (Integer) params[0];
            publicId = (String) params[1];
            forUser = (Boolean) params[2];
            value = (Integer) params[3];
            String result = null;
            String urlParameters = "publicid=" + publicId + "&on=" + (forUser ? "u" : "p") + "&value=" + value.toString();
            InputStream in;
            try {
                HttpsURLConnection urlCon = null;
                URL urlObj = new URL(voteEndpoint);
                urlCon = (HttpsURLConnection) urlObj.openConnection();
                urlCon.setRequestMethod("POST");  //Post Request
                // DataOutputStream.writeBytes writes one byte per char, so the string length
                // equals the number of bytes sent.
                urlCon.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
                urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences pref = UpvoteUsersActivity.this.getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
                // Cookies come from the "dmdcookies" string set; a missing set becomes empty and
                // produces an empty Cookie header. For example, {"a=1","b=2"} joins to "a=1;b=2",
                // in the set's iteration order.
                HashSet<String> cookies = (HashSet<String>) pref.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();

                urlCon.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                urlCon.setDoOutput(true);
                urlCon.setDoInput(true);
                // Writing the body before getInputStream sends the request; getInputStream then
                // reads the response. A non-success status makes getInputStream throw IOException,
                // which returns null below.
                DataOutputStream output = new DataOutputStream(urlCon.getOutputStream());
                output.writeBytes(urlParameters);
                output.close();
                in = urlCon.getInputStream();
            } catch (UnsupportedEncodingException e) {
                // Each catch logs and returns null, which handleVoteResponse reports as a server
                // that could not be reached.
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
                // The body is read line by line as ISO-8859-1, and each line gets "\n" appended;
                // the trailing newline does not affect JSON parsing. If reading fails, result
                // stays null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }
            return result;
        }

        /**
         * On success the sent value becomes the profile's current vote. For example, a row at 0
         * sends 1, and success sets it to 1 so the rebind shows upok. An explicit false or a
         * missing "success" key shows a toast, while a parse error is only printed. Every path
         * ends with notifyItemChanged, so the row is rebound and its button re-enabled even after
         * a failure.
         */
        protected void handleVoteResponse(String response) {
            if (response != null) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("success")) {
                        if (result.getBoolean("success")) {
                            // If a top pull has cleared the list meanwhile, get throws
                            // IndexOutOfBoundsException, which the generic catch below takes.
                            UserProfile profile = adapter.items.get(position);
                            if (profile != null) {
                                profile.setCurrentVote(value);
                                // profile is the same object already held in the list, so set
                                // leaves the list as it was; the change made above is what the
                                // rebind shows.
                                adapter.items.set(position, profile);
                            }
                        } else {
                            Toast.makeText(UpvoteUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UpvoteUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(UpvoteUsersActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
            }

            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Toggles following for one row. The endpoint is chosen from the favourite state passed at
     * the tap: unfollowUrl when already a favourite, followUrl otherwise. Failures show no
     * message.
     */
    private class FollowTask extends AsyncTask<Object, String, String> {
        /**
         * Filled in doInBackground and read in onPostExecute to find the row to update and rebind.
         */
        int position;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {
            return sendFollowRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleFollowResponse(result);
        }

        protected String sendFollowRequest(Object... params) {
            position = (Integer) params[0];
            String userId = (String) params[1];
            // params[2] is the favourite state at tap time: true selects unfollowUrl and false
            // selects followUrl.
            String url = (Boolean) params[2] ? unfollowUrl : followUrl;

            String result = null;
            // The body carries only the target's public id; the endpoint alone decides between
            // follow and unfollow.
            String urlParameters = "publicid=" + userId;
            InputStream in;
            try {
                HttpsURLConnection urlCon = null;
                URL urlObj = new URL(url);
                urlCon = (HttpsURLConnection) urlObj.openConnection();
                urlCon.setRequestMethod("POST");  //Post Request
                urlCon.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
                urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences pref = UpvoteUsersActivity.this.getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) pref.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();

                urlCon.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                urlCon.setDoOutput(true);
                urlCon.setDoInput(true);
                DataOutputStream output = new DataOutputStream(urlCon.getOutputStream());
                output.writeBytes(urlParameters);
                output.close();
                in = urlCon.getInputStream();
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
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }
            return result;
        }

        /**
         * A null response, a false or missing "success" and a parse error all leave the flag
         * unchanged. The row is rebound in every case, which re-enables its follow button.
         */
        protected void handleFollowResponse(String response) {
            if (response != null) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("success")) {
                        if (result.getBoolean("success")) {
                            UserProfile profile = adapter.items.get(position);
                            if (profile != null) {
                                // Flips the stored flag instead of setting it from the response.
                                // This matches the request only if the flag has not changed since
                                // the tap passed it.
                                profile.setFavorite(!profile.isFavorite());
                                adapter.items.set(position, profile);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            adapter.notifyItemChanged(position);
        }
    }

    private interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private interface OnItemButtonClickListener {
        /**
         * position is the adapter index read from the button's tag.
         */
        void onItemButtonClick(View v, int id, int position);
    }

    /**
     * Fetches the full voter list for userPublicId and fills the adapter through
     * handleUsersResponse.
     */
    private class LoadUsersTask extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            // Callers have already set the flag before starting the task; setting it here keeps it
            // true for the whole run.
            loading = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchUsers(params);
        }

        protected String fetchUsers(Void... params) {
            // For userPublicId "abc" this gives ".../api/vote?publicid=abc&on=u". The request is a
            // GET because no method is set.
            String urlString =  String.format(Locale.US, voteUrl, "publicid=" + userPublicId + "&on=u");

            String text = null;
            BufferedReader reader = null;

            InputStream in;
            HttpsURLConnection urlCon = null;
            try {
                SharedPreferences pref = UpvoteUsersActivity.this.getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) pref.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();

                URL url = new URL(urlString);
                // If opening the connection fails, the error is logged and urlCon stays null. The
                // following getInputStream then throws NullPointerException, which the final catch
                // turns into a null result.
                try {
                    urlCon = (HttpsURLConnection) url.openConnection();
                    urlCon.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                }

                // Get the server response
                in = urlCon.getInputStream();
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
                reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();
                text = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            } finally {
                if (urlCon != null) {
                    urlCon.disconnect();
                }
            }
            return text;
        }

        /**
         * A null response shows a toast, only while the activity is not finishing, and lets the
         * user pull again. Otherwise the response must be a JSON array. Each entry is wrapped in
         * ActivityItem and kept only when its value is 1 and its type is Voter.
         */
        protected void handleUsersResponse(String response) {
            if (response == null) {
                if (UpvoteUsersActivity.this != null && !UpvoteUsersActivity.this.isFinishing()) {
                    Toast.makeText(UpvoteUsersActivity.this, "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                }
                loading = false;
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }
            else {
                // The list is non-empty only on a pull from the lower edge. The first load and top
                // pulls start from an empty list and take the notifyDataSetChanged branch.
                boolean appending = adapter.items.size() > 0;
                int newItemsCount = 0;
                try {
                    // A response that is not a JSON array throws here. The exception is logged,
                    // the list is left as it was, and the flag and layout are still reset below.
                    JSONArray jsonItems = new JSONArray(response);
                    if (jsonItems != null && jsonItems.length() > 0) {
                        if (appending)
                            newItemsCount = jsonItems.length();
                        for (int i = 0; i < jsonItems.length(); i++) {
                            JSONObject jsonItem = jsonItems.getJSONObject(i);

                            ActivityItem activityItem = new ActivityItem(jsonItem);
                            if (activityItem.getValue() == 1 && activityItem.getType() == ActivityItem.TargetType.Voter) {
                                UserProfile item = activityItem.getVoter();
                                adapter.items.add(item);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("", "LoadPanosAsyncTask:" + ex.getMessage());
                    ex.printStackTrace();
                }

                // The flag is cleared before the layout is enabled again, so the next pull can
                // start a new task.
                loading = false;
                if (appending) {
                    int insertedItemsStart = adapter.items.size() - newItemsCount - 1;
                    adapter.notifyItemRangeInserted(insertedItemsStart, newItemsCount);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Stops the spinner and allows pulling again, whether or not the parse succeeded.
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                if (adapter.items.size() >= adapter.getTotalCount())
                    refreshLayout.setDirection(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleUsersResponse(result);
        }
    }
}
