/*
 * Shows a pull-to-refresh list of panoramas taken near the device, with upvote, favorite, share
 * and report buttons on each row. A first visible showing or a pull from the top runs
 * refreshNearby, which checks location permission. startLocationUpdates then gets a single fix
 * from the network or GPS provider, with a 10 second timeout, and locationListener starts
 * NearbyLoadTask. That task parses the server's JSON into the adapter's item list; a pull from the
 * bottom fetches the next page from the current list size. Row buttons go through
 * buttonTouchListener to buttonClickListener, which starts VoteTask or FavoriteTask
 * (cookie-carrying POSTs), and their responses update the item and redraw its row. The shared
 * loading flag keeps pulls and delayed starts from launching a second load, and gyroscope readings
 * nudge static offsets in PartialImageView while the fragment is resumed.
 */
package com.welletor.panoraman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearmeGalleryFragment2 extends Fragment
{
    /**
     * A pull from the top rebuilds the list from a new location fix, and a pull from the bottom
     * appends the next page. NearbyLoadTask sets which directions are allowed after each load.
     */
    private SwipyRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private NearmeAdapter adapter;
    /**
     * Set before a location lookup or nearby fetch begins and cleared by the load, timeout and
     * failure paths. The refresh listener and the delayed auto-refresh runnables do nothing while
     * it is true.
     */
    private boolean loading;
    /**
     * Screen density taken in onCreate and passed to dpToPx for the title margins in bindItem.
     */
    private float density;
    /**
     * Main-thread handler that posts locationTimeout; locationListener removes the callback once a
     * fix arrives.
     */
    private Handler handler;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Coordinates of the last fix, written by locationListener and read on a background thread by
     * NearbyLoadTask. A bottom pull reuses them without a new fix.
     */
    private double longitude, latitude;

    /**
     * Filled with latitude and longitude to four decimals, then start and end offsets. With 20
     * rows loaded at latitude 48.85661 the path holds 48.8566 and ends in /20/30/. Locale.US keeps
     * the decimal separator a dot.
     */
    private String nearbyUrl = "https://www.panoshare.example/api/browse/nearby/%.4f/%.4f/%d/%d/";
    /**
     * Filled with the owner's public id, ppeid and a pixel height; bindItem asks for 64 px profile
     * pictures.
     */
    private String thumbnailUrl = "https://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    /**
     * buttonClickListener sends a favorite request to this URL when the item is not yet a
     * favorite, and to removeFavoriteUrl when it is.
     */
    private String addFavoriteUrl = "https://www.panoshare.example/api/edit/addfav/";
    private String removeFavoriteUrl = "https://www.panoshare.example/api/edit/remfav/";
    /**
     * Built in onCreate with the device's default locale, so month names follow the device
     * language.
     */
    private SimpleDateFormat dateFormat;

    /**
     * True until the first visible showing with a view triggers the automatic refresh, so that
     * happens once per instance.
     */
    private boolean firstLoad;
    /**
     * Set when the fragment becomes visible before its view exists; onCreateView consumes it and
     * schedules the refresh then.
     */
    private boolean pendingRefresh;

    /**
     * Sign-in prompt built on first need and reused; its button listeners dismiss it through the
     * dialog field.
     */
    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;

    /**
     * Profile from the "user" key of the latest nearby response, or null when that key is absent.
     * A user-targeted VoteTask updates its vote.
     */
    private UserProfile user;
    /**
     * Gyroscope listener is registered in onResume and unregistered in onPause.
     */
    private SensorManager sensorManager;
    private Sensor gyroscope;

    /**
     * Position is the adapter index captured when the row was bound.
     */
    private interface ItemClickListener
    {
        void onItemClick(View v, int position);
    }

    private interface ButtonClickListener
    {
        void onButtonClick(View v, int id, int position);
    }

    /**
     * Holds the view lookups of one row, so binding a recycled row needs no repeated findViewById
     * calls.
     */
    private class NearmeViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout rootLayout;
        FrameLayout panoFrame;
        PartialImageView panoImage;
        CircularImageView profileImage;
        LinearLayout buttonsLayout;
        TextView usernameText, dateText, nameText;
        ImageButton upvoteButton, favoriteButton, shareButton, reportButton;

        public NearmeViewHolder(View itemView)
        {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
            panoFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
            panoImage = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
            profileImage = (CircularImageView) itemView.findViewById(R.id.circularImageViewNearmeGalleryItem);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
            usernameText = (TextView) itemView.findViewById(R.id.textViewUsernameNearmeGalleryItem);
            dateText = (TextView) itemView.findViewById(R.id.textViewDateNearmeGalleryItem);
            nameText = (TextView) itemView.findViewById(R.id.textViewNameNearmeGallery);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
            shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareNearmeGalleryItem);
            reportButton = (ImageButton) itemView.findViewById(R.id.imageButtonReportNearmeGalleryItem);
        }

        /**
         * Keeps a 2.5 to 1 frame: a 1080 px wide screen gives a 432 px tall panorama. bindItem
         * requests images at the same size.
         */
        public void setPanoSize(int width)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            params.width = width;
            params.height = Math.round(width / 2.5f);
            panoFrame.setLayoutParams(params);
        }
    }

    /**
     * Its items list is read and changed directly by the fragment and by the tasks, which then
     * call the matching notify method themselves.
     */
    private class NearmeAdapter extends RecyclerView.Adapter<NearmeViewHolder>
    {
        private ArrayList<PanoramaInfo> items;
        private LayoutInflater inflater;
        private int itemWidth;
        /**
         * Total count reported by the last nearby response; NearbyLoadTask compares it with
         * items.size() to decide whether bottom pulls stay on.
         */
        private int maxResults;

        public NearmeAdapter(Context context)
        {
            // Takes the activity context from onCreateView; items starts empty and is filled only
            // by NearbyLoadTask.
            inflater = LayoutInflater.from(context);
            items = new ArrayList<PanoramaInfo>();
        }

        /**
         * Rows are recycled, so every visibility, rule, listener and enabled state is set on each
         * call. Creation time is in seconds and is multiplied by 1000 for the formatter. Listeners
         * capture position, so they act on whatever item sits at that index when tapped.
         */
        public void bindItem(NearmeViewHolder holder, final int position)
        {
            final PanoramaInfo item = items.get(position);

            holder.rootLayout.setSelected(false);
            String title = item.getName();
            // An absent or empty name is shown as "Untitled".
            if (title == null || title.equals("")) title = "Untitled";

            // set date
            holder.dateText.setText(dateFormat.format(item.getCreationTime() * 1000));

            // Without an owner the avatar and username are hidden and the avatar's click listener
            // is cleared, so a recycled row cannot open the previous owner's profile. The title
            // moves to the left edge with a 14 dp margin.
            if (AppConstants.isNullOrEmpty(item.getOwnerUsername()))
            {
                holder.profileImage.setVisibility(View.INVISIBLE);
                holder.profileImage.setOnClickListener(null);

                holder.usernameText.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Passing 0 as the anchor removes the RIGHT_OF rule that an earlier bind with an
                // owner may have left.
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.leftMargin = dpToPx(14, density);

                holder.nameText.setLayoutParams(params);
            }
            else
            {
                // The reverse of the branch above: avatar and "by" label shown, and the title
                // placed right of the avatar with a 4 dp margin.
                holder.profileImage.setVisibility(View.VISIBLE);

                holder.usernameText.setVisibility(View.VISIBLE);
                holder.usernameText.setText("by " + item.getOwnerUsername());

                // set default profile picture
                holder.profileImage.setImageResource(R.drawable.profile);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, holder.profileImage.getId());
                // Clears the ALIGN_PARENT_LEFT rule that an ownerless bind may have set; both
                // rules together would conflict.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.leftMargin = dpToPx(4, density);
                holder.nameText.setLayoutParams(params);

                // load profile picture
                Picasso.with(getActivity())
                        .load(String.format(thumbnailUrl, item.getOwnerPublicId(), item.getOwnerPpeid(), 64))
                        .placeholder(R.drawable.profile)
                        .into(holder.profileImage);

                // Forwards the captured position to profileClickListener, which reads the owner
                // from that index.
                holder.profileImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        profileClickListener.onItemClick(v, position);
                    }
                });
            }

            holder.nameText.setText(title);

            // when clicked on item
            holder.panoImage.setVisibility(View.VISIBLE);
            // A tap on the picture opens the detail screen; the view argument is passed as null
            // because itemClickListener uses only the position.
            holder.panoImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    itemClickListener.onItemClick(null, position);
                }
            });

            // A tap disables and dims these buttons until the task's response redraws the row, so
            // each bind restores them.
            holder.upvoteButton.setEnabled(true);
            holder.upvoteButton.setAlpha(1f);
            // The filled icon marks an existing upvote (current vote 1); the favorite icon follows
            // the same pattern.
            holder.upvoteButton.setImageResource(item.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);

            holder.favoriteButton.setEnabled(true);
            holder.favoriteButton.setAlpha(1f);
            holder.favoriteButton.setImageResource(item.isFavorite() ? R.drawable.favok : R.drawable.fav);

            // All four buttons share one touch listener, and the Integer tag carries the row
            // position that buttonClickListener needs. Tags are reset on every bind because the
            // row index changes when the view is recycled.
            holder.upvoteButton.setOnTouchListener(buttonTouchListener);
            holder.upvoteButton.setTag(new Integer(position));
            holder.favoriteButton.setOnTouchListener(buttonTouchListener);
            holder.favoriteButton.setTag(new Integer(position));
            holder.shareButton.setOnTouchListener(buttonTouchListener);
            holder.shareButton.setTag(new Integer(position));
            holder.reportButton.setOnTouchListener(buttonTouchListener);
            holder.reportButton.setTag(new Integer(position));

            // load and show panorama
            Picasso.with(getActivity())
                    .load(item.getImageUrl(itemWidth, Math.round(itemWidth / 2.5f)))
                    .into(holder.panoImage);
        }

        @Override
        public NearmeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
            NearmeViewHolder holder =  new NearmeViewHolder(view);
            // Sized once at creation, since itemWidth is the fixed screen width for the life of
            // the adapter.
            holder.setPanoSize(itemWidth);
            return holder;
        }

        @Override
        public void onBindViewHolder(NearmeViewHolder holder, int position)
        {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }


        /**
         * Stored only when a response actually carries panoramas or a positive total.
         */
        public void setMaxResults(int maxResults)
        {
            this.maxResults = maxResults;
        }

        public int getMaxResults()
        {
            return maxResults;
        }


        /**
         * Must be set before the first onCreateViewHolder call, as onCreateView does, or frames
         * get zero width.
         */
        public void setItemWidth(int itemWidth)
        {
            this.itemWidth = itemWidth;
        }
    }


    /**
     * Fetches one page of nearby panoramas on a pool thread and returns the raw body, or null on
     * any connection or read failure. Offsets come from the current list size: an empty list asks
     * for 0 to 10, a list of 10 asks for 10 to 20. onPostExecute runs on the main thread and is
     * the only place that adds items.
     */
    private class NearbyLoadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            InputStream inputStream = null;
            String url = String.format(Locale.US, nearbyUrl, latitude, longitude, adapter.items.size(), adapter.items.size() + 10);
            String result = null;

            try
            {
                // Session cookies are kept as a string set under "dmdcookies" and joined with ";"
                // into one Cookie header; an absent set gives an empty header.
                SharedPreferences p = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) p.getStringSet("dmdcookies", null);
                String cookiesString = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
                URL fetchURL = new URL(url);

                HttpsURLConnection con = null;
                try
                {
                    con = (HttpsURLConnection) fetchURL.openConnection();
                    con.setRequestProperty("Cookie", cookiesString);
                }
                catch (Exception ex)
                {
                    Log.e("NearmeLoad", "Error !!!: " + ex.getMessage());
                }
                finally
                {
                    con.disconnect();
                }

                inputStream = con.getInputStream();
            }
            catch (IllegalStateException ex)
            {
                Log.e("IllegalStateException", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (IOException ex)
            {
                Log.e("IOException", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (Exception ex)
            {
                Log.e("Exception", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }

            try
            {
                // The body is decoded as ISO-8859-1 and each line is rejoined with "\n". If
                // reading throws, result stays null and onPostExecute takes the failure branch.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(line + "\n");
                }

                inputStream.close();
                result = stringBuilder.toString();
            }
            catch (Exception ex)
            {
                Log.e("StringBuilding", "Error converting result " + (ex.getMessage()==null?"null":ex.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPreExecute()
        {
            // Callers already set loading; setting it here also covers any start that skipped
            // them.
            loading = true;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Null covers both network and read failures. The toast is skipped when the activity
            // is gone, and the refresh control is re-enabled so the user can pull again.
            if (result == null)
            {
                if (!(getActivity() == null || getActivity().isFinishing()))
                    Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                loading = false;
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
            }
            else
            {
                // Decided before any items are added: a top pull has already cleared the list, so
                // an empty list means a fresh load and a non-empty one means a bottom-pull page.
                boolean appending = adapter.items.size() > 0;
                int insCount = 0;
                try
                {
                    JSONObject json = new JSONObject(result);
                    // getInt and getJSONArray throw when a key is missing; the catch below leaves
                    // the list as it was, and the refresh UI is still reset afterwards.
                    int maxResults = json.getInt("max_results");
                    JSONArray panos = json.getJSONArray("panos");

                    // check if there is a user
                    if (json.has("user"))
                        user = new UserProfile(json.getJSONObject("user"));
                    else
                        user = null;

                    // Items are taken only when the array has entries or the server reports a
                    // positive total, so an empty reply with total 0 leaves maxResults unchanged.
                    if (panos != null && (panos.length() > 0 || maxResults > 0))
                    {
                        adapter.setMaxResults(maxResults);
                        // For an append, insCount is the number of new rows: with 10 rows held and
                        // 10 received, notifyItemRangeInserted gets start 10 and count 10. A fresh
                        // load uses notifyDataSetChanged instead, so 0 is enough.
                        insCount = appending ? panos.length() : 0;
                        for (int i = 0; i < panos.length(); ++i)
                        {
                            JSONObject pano = panos.getJSONObject(i);
                            String publicid = pano.getString("publicid");
                            adapter.items.add(new PanoramaInfo(pano));
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A parse error is only logged; the UI reset below still runs.
                    Log.e("", "LoadPanosAsyncTask:" + ex.getMessage());
                    ex.printStackTrace();
                }

                loading = false;

                if (appending)
                    adapter.notifyItemRangeInserted(adapter.items.size() - insCount, insCount);
                else
                    adapter.notifyDataSetChanged();

                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);

                // Compares against the total from the last response, so with max_results 0 this
                // holds even for an empty list. While rows are left, both directions pull.
                if (adapter.items.size() >= adapter.getMaxResults())
                    swipeRefresh.setDirection(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP);
                else
                    swipeRefresh.setDirection(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.BOTH);
            }
        }
    }


    /**
     * Params in order are row position, endpoint URL and panorama public id. The body is posted on
     * a pool thread with the session cookies, and the reply is handled on the main thread.
     */
    private class FavoriteTask extends AsyncTask<Object, Object, String>
    {
        int position;
        String publicId;

        @Override
        protected String doInBackground(Object[] params)
        {
            return sendFavoriteRequest(params);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(String s)
        {
            handleFavoriteResponse(s);
        }

        /**
         * Keeps position and publicId in fields so handleFavoriteResponse, which runs later on the
         * main thread, can check that the row still holds this panorama.
         */
        protected String sendFavoriteRequest(Object... params)
        {
            String response = null;
            position = (int) params[0];
            String url = (String) params[1];
            publicId = (String) params[2];

            InputStream inputStream = null;

            try
            {
                // The form body carries a single field, the panorama's public id.
                String query = "publicid=" + publicId;
                URL fetchURL = new URL(url);

                HttpsURLConnection con = (HttpsURLConnection) fetchURL.openConnection();

                con.setRequestMethod("POST");
                // writeBytes sends one byte per character, so the header matches the body length
                // when the id is plain ASCII.
                con.setRequestProperty("Content-length", String.valueOf(query.length()));
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences p = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) p.getStringSet("dmdcookies", null);
                String cookiesString = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);

                con.setRequestProperty("Cookie", cookiesString);
                // Output must be enabled before getOutputStream, which also turns the request into
                // a body-carrying POST.
                con.setDoOutput(true);
                con.setDoInput(true);

                DataOutputStream output = new DataOutputStream(con.getOutputStream());
                output.writeBytes(query);
                output.close();

                // getInputStream sends the request and waits for the reply; any failure up to here
                // logs the error and returns null.
                inputStream = con.getInputStream();
            }
            catch (UnsupportedEncodingException ex)
            {
                Log.e("UnsupportedEncoding", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (IllegalStateException ex)
            {
                Log.e("IllegalStateException", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (IOException ex)
            {
                Log.e("IOException", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (Exception ex)
            {
                Log.e("Exception", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }

            try
            {
                // Same line-by-line decoding as NearbyLoadTask; response stays null if reading
                // throws.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(line + "\n");
                }

                inputStream.close();
                response = stringBuilder.toString();
            }
            catch (Exception ex)
            {
                Log.e("StringBuilding", "Error converting result " + (ex.getMessage()==null?"null":ex.getMessage()));
            }

            return response;
        }

        /**
         * position is the index at click time. It is used only while that row still holds publicId.
         */
        protected void handleFavoriteResponse(String response)
        {
            // A null response means the request or the read failed, and it goes to the error toast
            // in the last branch.
            if (response != null)
            {
                try
                {
                    JSONObject json = new JSONObject(response);
                    // A reply without a "success" key counts as a failure. The toast wording comes
                    // from the item's unchanged state: an item that is still a favorite means
                    // removal failed.
                    if (json.has("success"))
                    {
                        // With success false nothing is shown, but the row is still redrawn below,
                        // which re-enables the button.
                        if (json.getBoolean("success") && adapter != null)
                        {
                            PanoramaInfo item = adapter.items.get(position);
                            // A pull from the top may have replaced the list since the tap, so the
                            // row must still hold the panorama that was sent.
                            if (item != null && item.getPublicId().equals(publicId))
                            {
                                String message;
                                // A true return is taken to mean the item is now a favorite, which
                                // selects the "added" message and raises the count.
                                if (item.toggleFavorite())
                                {
                                    message = item.getName() + " "
                                            + getResources().getString(R.string.has_been_added_to_your_favorites);
                                    // The shared favorite count is kept only for a signed-in user.
                                    if (AppConstants.isLoggedIn) AppConstants.favoriteCount++;
                                }
                                else
                                {
                                    message = item.getName() + " "
                                            + getResources().getString(R.string.has_been_removed_from_your_favorites);
                                    if (AppConstants.isLoggedIn) AppConstants.favoriteCount--;
                                }

                                if (!(getActivity() == null || getActivity().isFinishing()))
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                                // Records in the shared AppConstants state that favorites changed,
                                // for code that reads that flag.
                                AppConstants.favoritesChanged = true;
                            }
                            // Redraws the row even when the id no longer matches, because
                            // rebinding is what re-enables the dimmed button.
                            adapter.notifyItemChanged(position);
                        }
                    }
                    else
                    {
                        // Checks the bounds and the id before reading the row, since a top pull
                        // may have cleared or replaced the list while the request ran.
                        if (position < adapter.items.size() && adapter.items.get(position).getPublicId().equals(publicId))
                            if (adapter.items.get(position).isFavorite())
                                Toast.makeText(
                                        getActivity(),
                                        getString(
                                                R.string.error_removing_from_your_favorites,
                                                adapter.items.get(position).getName()),
                                        Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(
                                        getActivity(),
                                        getString(
                                                R.string.error_adding_to_your_favorites,
                                                adapter.items.get(position).getName()),
                                        Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Same guarded error toast as above, for a null response.
                if (position < adapter.items.size() && adapter.items.get(position).getPublicId().equals(publicId))
                    if (adapter.items.get(position).isFavorite())
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.error_removing_from_your_favorites,
                                        adapter.items.get(position).getName()),
                                Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.error_adding_to_your_favorites,
                                        adapter.items.get(position).getName()),
                                Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Passes the item as Serializable, so PanoramaInfo must implement it.
     */
    private ItemClickListener itemClickListener = new ItemClickListener()
    {
        @Override
        public void onItemClick(View v, int position)
        {
            // Opens the detail screen for the tapped item with is_local false and
            // show_user_picture true.
            Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
            intent.putExtra("is_local", false);
            intent.putExtra("panorama_item", adapter.items.get(position));
            intent.putExtra("show_user_picture", true);
            startActivity(intent);
        }
    };

    /**
     * Opens the owner's profile using the username and public id of the item at the tapped
     * position.
     */
    private ItemClickListener profileClickListener = new ItemClickListener()
    {
        @Override
        public void onItemClick(View v, int position)
        {
            Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
            intent.putExtra("username", adapter.items.get(position).getOwnerUsername());
            intent.putExtra("user_id", adapter.items.get(position).getOwnerPublicId());
            startActivity(intent);
        }
    };

    /**
     * Dims a button to half opacity while pressed and restores it on release or cancel. Returning
     * true for the down event is what brings the later up and cancel events to this listener. An
     * up event fires the click wherever the finger is lifted.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    return true;

                case MotionEvent.ACTION_UP:
                    v.setAlpha(1f);
                    // The tag is the Integer position set in bindItem.
                    buttonClickListener.onButtonClick(v, v.getId(), (Integer) v.getTag());
                    return true;

                default:
                    return false;
            }
        }
    };

    /**
     * Dispatches on the view's id; only the four row button ids are handled, and any other id does
     * nothing.
     */
    private ButtonClickListener buttonClickListener = new ButtonClickListener()
    {
        @Override
        public void onButtonClick(View v, int id, int position)
        {
            switch (v.getId())
            {
                // The button stays disabled and dimmed until VoteTask redraws the row. The value
                // toggles the vote: current 0 sends 1, and any other current value sends 0, so a
                // voted item sends 0 to withdraw.
                case R.id.imageButtonUpvoteNearmeGalleryItem:
                    v.setEnabled(false);
                    v.setAlpha(0.5f);
                    new VoteTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            position,
                            adapter.items.get(position).getPublicId(),
                            Boolean.FALSE,
                            adapter.items.get(position).getCurrentVote() == 0 ? 1 : 0);
                    break;

                case R.id.imageButtonFavoriteNearmeGalleryItem:
                    // Favorites need a signed-in user; otherwise the sign-in prompt is shown and
                    // the button stays enabled.
                    if (AppConstants.isLoggedIn)
                    {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);

                        // The endpoint follows the item's current state, so a favorite item goes
                        // to the remove URL.
                        new FavoriteTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                position,
                                adapter.items.get(position).isFavorite() ? removeFavoriteUrl : addFavoriteUrl,
                                adapter.items.get(position).getPublicId());
                    }
                    else
                    {
                        // Built once and reused. Both button handlers dismiss through the dialog
                        // field, which is assigned right after the builder.
                        if (dialogBuilder == null || dialog == null)
                        {
                            dialogBuilder = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which)
                                        {
                                            // Opens the account screen for a result;
                                            // started_for_result is passed to that screen as an
                                            // extra.
                                            Intent i = new Intent(getActivity(), AccountActivity.class);
                                            i.putExtra("started_for_result", true);
                                            // sign-in request code
                                            startActivityForResult(i, 25);
                                            dialog.dismiss();
                                        }
                                    });

                            dialog = dialogBuilder.create();
                        }
                        dialog.show();
                        // The button was never disabled on this path, so only its opacity is
                        // reset.
                        v.setAlpha(1f);
                    }
                    break;

                case R.id.imageButtonShareNearmeGalleryItem:
                    // Shares a short link for the item's public id.
                    shareUrl(adapter.items.get(position).getPublicId());
                    break;

                case R.id.imageButtonReportNearmeGalleryItem:
                // Opens the report screen with the panorama's public id.
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("pano_id", adapter.items.get(position).getPublicId());
                startActivity(intent);
                break;
            }
        }
    };

    /**
     * Params in order are position, public id, forUser flag and value. forUser true votes on the
     * user (on=u) and updates user. False votes on the panorama and updates the item's vote and
     * its sum.
     */
    private class VoteTask extends AsyncTask<Object, Object, String>
    {
        /**
         * Written by sendVote on the pool thread and read by handleVoteResponse on the main
         * thread, which runs after doInBackground returns.
         */
        Integer position, value;
        String publicId;
        Boolean forUser;

        @Override
        protected String doInBackground(Object[] params)
        {
            return sendVote(params);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(String s)
        {
            handleVoteResponse(s);
        }


        protected String sendVote(Object... params)
        {
            String response = null;
            position = (Integer) params[0];
            publicId = (String) params[1];
            forUser = (Boolean) params[2];
            value = (Integer) params[3];

            InputStream inputStream = null;

            try
            {
                // For a panorama upvote this builds, for example, publicid=abc&on=p&value=1.
                String query =
                        "publicid=" + publicId +
                                "&" + (forUser ? "on=u" : "on=p") +
                                "&value=" + value.toString();

                URL fetchURL = new URL("https://www.panoshare.example/api/vote/");

                HttpsURLConnection con = (HttpsURLConnection) fetchURL.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-length", String.valueOf(query.length()));
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Same cookie header as the other requests, so the vote is tied to the stored
                // session.
                SharedPreferences p = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) p.getStringSet("dmdcookies", null);
                String cookiesString = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);

                con.setRequestProperty("Cookie", cookiesString);
                con.setDoOutput(true);
                con.setDoInput(true);

                DataOutputStream output = new DataOutputStream(con.getOutputStream());
                output.writeBytes(query);
                output.close();

                inputStream = con.getInputStream();
            }
            catch (UnsupportedEncodingException ex)
            {
                Log.e("UnsupportedEncoding", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (IllegalStateException ex)
            {
                Log.e("IllegalStateException", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (IOException ex)
            {
                Log.e("IOException", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }
            catch (Exception ex)
            {
                Log.e("Exception", ex.getMessage()==null?"null":ex.getMessage());
                ex.printStackTrace();
                return null;
            }

            try
            {
                // Same line-by-line decoding as the other tasks; response stays null if reading
                // throws.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(line + "\n");
                }

                inputStream.close();
                response = stringBuilder.toString();
            }
            catch (Exception ex)
            {
                Log.e("StringBuilding", "Error converting result " + (ex.getMessage()==null?"null":ex.getMessage()));
            }

            return response;
        }

        /**
         * Applies a successful vote locally and then always redraws, so the disabled upvote button
         * comes back even on failure.
         */
        protected void handleVoteResponse(String response)
        {
            if (response != null)
            {
                try
                {
                    JSONObject json = new JSONObject(response);
                    if (json.has("success"))
                    {
                        if (json.getBoolean("success"))
                        {
                            if (forUser)
                            {
                                // A user vote is stored only when a profile came with the last
                                // nearby response.
                                if (user != null)
                                    user.setCurrentVote(value);
                            }
                            else
                            {
                                PanoramaInfo pi = adapter.items.get(position);
                                if (pi != null)
                                {
                                    pi.setCurrentVote(value);
                                    // Value 1 adds one to the sum and 0 takes one away: a sum of 5
                                    // becomes 6 on upvote and returns to 5 on withdrawal.
                                    if (value == 1)
                                        pi.setSumVotes(pi.getSumVotes() + 1);
                                    else
                                        pi.setSumVotes(pi.getSumVotes() - 1);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Only a reply with no "success" key shows this toast; success false
                        // changes nothing.
                        Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
            }

            // A user vote refreshes the options menu; a panorama vote rebinds its row, which
            // re-enables the upvote button.
            if (forUser)
            {
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }
            else
            {
                adapter.notifyItemChanged(position);
            }

        }
    }
	
	
	/**
	 * Without either permission on API 23 and later it returns at once, since refreshNearby asks
	 * for permission first. The network provider is preferred; GPS is used only when network is
	 * off. Updates are requested at 500 ms and 10 m, with locationTimeout posted for 10 seconds.
	 * With neither provider on, the refresh UI is reset.
	 */
	private void startLocationUpdates()
	{
		if (Build.VERSION.SDK_INT >= 23 &&
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
		}
		
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			loading = true;
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 10, locationListener);
			handler.postDelayed(locationTimeout, 10000);
		}
		else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			loading = true;
			if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
			{
				// A cached GPS fix goes straight through the listener, so no updates are requested
				// and no timeout is posted.
				locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
			else
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationListener);
				handler.postDelayed(locationTimeout, 10000);
			}
		}
		else
		{
			loading = false;
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);
		}
	}
	
    /**
     * Runs 10 seconds after an update request unless the listener removed it first. It stops
     * updates when permission is still held, resets the refresh UI and tells the user. It does
     * nothing once the fragment has no activity.
     */
    private Runnable locationTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            if (getActivity() != null)
            {
				if (Build.VERSION.SDK_INT < 23 ||
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					locationManager.removeUpdates(locationListener);
				}
                loading = false;
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                Toast.makeText(getActivity(), R.string.could_not_get_your_location, Toast.LENGTH_SHORT).show();
            }
        }
    };
	
    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 gives 36.75 + 0.5 = 37.25, truncated to
     * 37.
     */
    private int dpToPx(int dp, float density)
    {
        return (int) (dp * density + 0.5);
    }

    /**
     * Starts a location-based reload. On API 23 and later without either permission it requests
     * both under code 1, and onRequestPermissionsResult continues from there; otherwise it goes
     * straight to startLocationUpdates.
     */
    private void refreshNearby()
    {
		if (Build.VERSION.SDK_INT >= 23 &&
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		} else {
			startLocationUpdates();
		}
    }

    /**
     * Sends the link as plain text through a chooser titled with share_url_msg.
     */
    private void shareUrl(String panoId)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://short.panoshare.example/" + panoId);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_url_msg)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
        swipeRefresh = (SwipyRefreshLayout) root.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewNearmeGallery);

        adapter = new NearmeAdapter(getActivity());
        // Rows span the full screen width in pixels, and the adapter's frame and image sizes
        // follow from it.
        adapter.setItemWidth(getActivity().getResources().getDisplayMetrics().widthPixels);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection direction)
            {
                // Pulls made while a load runs are ignored, so only one lookup and fetch chain is
                // active.
                if (!loading)
                {
                    // A top pull clears the list first so the new page is treated as a fresh load,
                    // then gets a new fix. A bottom pull skips location and appends from the
                    // current count using the stored coordinates.
                    if (direction == com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP)
                    {
                        loading = true;
                        adapter.items.clear();
                        adapter.notifyDataSetChanged();
                        swipeRefresh.setEnabled(false);
                        refreshNearby();
                    }
                    else
                    {
                        loading = true;
                        swipeRefresh.setEnabled(false);
                        new NearbyLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // The fragment became visible before this view existed, so the automatic first refresh
        // runs here after 300 ms, under the same loading guard.
        if (pendingRefresh)
        {
            pendingRefresh = false;
            swipeRefresh.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!loading)
                    {
                        loading = true;
                        swipeRefresh.setRefreshing(true);
                        swipeRefresh.setEnabled(false);
                        refreshNearby();
                    }
                }
            }, 300);
        }

        return root;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only request code 1, from refreshNearby or locationListener, is handled.
		Log.e("NearmePerm","onRequestPermissionsResult near");
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startLocationUpdates();
				}
				else
				{
					// On denial the user is told why, and the refresh control is re-enabled so a
					// later pull can ask again.
					Toast.makeText(getActivity(), "To view nearby taken panoramas, we need access to the location!", Toast.LENGTH_SHORT).show();
					loading = false;
					swipeRefresh.setRefreshing(false);
					swipeRefresh.setEnabled(true);
				}
				break;
			}
			default:
			break;
		}
	}

    /**
     * Sets up everything the view and tasks rely on before onCreateView runs: sensor, date format,
     * density, handler, location manager and listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
        firstLoad = true;
        density = getResources().getDisplayMetrics().density;
        handler = new Handler();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Takes one fix per refresh: the first location cancels the timeout, stores the
        // coordinates and removes itself before starting the fetch.
        locationListener = new LocationListener()
        {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onLocationChanged(Location location) {

				// Checks again because permission may have been revoked since updates began; if
				// both are missing it asks again.
				if (Build.VERSION.SDK_INT >= 23 &&
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
				}
				else {
                    handler.removeCallbacks(locationTimeout);
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    locationManager.removeUpdates(locationListener);

                    // The fetch needs the view's list and refresh control; with no view the
                    // refresh control is only reset.
                    if (getView() != null) {
                        new NearbyLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                            swipeRefresh.setEnabled(true);
                        }
                    }
                }
            }
        };
    }

    /**
     * Called as the fragment's visibility changes; the first visible showing triggers an automatic
     * refresh after 300 ms. If the view is not built yet, pendingRefresh defers that to
     * onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            if (getView() != null)
            {
                // firstLoad limits this automatic refresh to once per fragment instance; later
                // refreshes come from pulls.
                if (firstLoad)
                {
                    firstLoad = false;
                    swipeRefresh.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!loading)
                            {
                                loading = true;
                                swipeRefresh.setRefreshing(true);
                                swipeRefresh.setEnabled(false);
                                refreshNearby();
                            }
                        }
                    }, 300);
                }
            }
            else
            {
                pendingRefresh = true;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fastest delivery rate, so the panorama offsets follow device motion closely while the
        // fragment is resumed.
        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Zero until the first gyroscope event, which only records the time; it is never reset, so
     * only that first event is skipped.
     */
    private long firstSensorTime = 0;
    private SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (firstSensorTime == 0)
            {
                firstSensorTime = System.currentTimeMillis();
            }
            else
            {
                // Gyroscope x and y are rotation rates about those axes. Rotation about y moves
                // the horizontal offset and rotation about x the vertical one, both inverted and
                // scaled: y = 0.35 lowers offsetX by 0.002. The offsets are static, so every
                // PartialImageView shares them.
                float x = event.values[0];
                float y = event.values[1];

                PartialImageView.offsetX += -y / 175f;
                PartialImageView.offsetY += -x / 150f;
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {};
    };
}
