/*
 * Shows a user's favourite panoramas in a scrolling list, loaded from a web API ten at a time, and
 * lets the user upvote, favourite, share or report each row. A pull gesture, or a load started
 * shortly after creation, runs LoadPanosTask. That task parses the response into PanoramaInfo
 * objects and appends them to PanoAdapter's items list. The shared loading flag keeps a second
 * load from starting while one is running. Row buttons report touches through touchListener to
 * itemActionListener, which starts VoteTask or FavoriteToggleTask with the row position; those
 * tasks post form data with the stored cookies and then update the same item and redraw its row.
 * While the screen is resumed, gyroscope readings shift the static pan offsets of
 * PartialImageView.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteGalleryActivity extends AppCompatActivity {

	/**
	 * Takes the user name, then the start and end index of the page. LoadPanosTask fills both
	 * indices from the current item count, so 20 loaded items give 20 and 30.
	 */
	private String listUrlFormat = "https://www.panoshare.example/api/browse/user/%s/favorite_panoramas/%d/%d/";
	/**
	 * Takes the owner's public id, the owner's ppeid and a pixel height. onBindViewHolder passes
	 * 256 when loading avatars.
	 */
	private String imageUrlFormat = "https://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	
	/**
	 * The row's current favourite state decides which of these two endpoints FavoriteToggleTask
	 * posts to: a favourite row goes to the remove endpoint, any other row to the add endpoint.
	 */
	private String addFavoriteUrl = "https://www.panoshare.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panoshare.example/api/edit/remfav/";

	/**
	 * Set from the start of a LoadPanosTask until its onPostExecute finishes. Both the refresh
	 * listener and the delayed first load check it, so a pull made during a load is ignored.
	 */
	private boolean loading;
	/**
	 * Display density used by scalePixels to turn dp margins into pixels.
	 */
	private float density;
	/**
	 * Built without an explicit locale, so the month abbreviation follows the device's default
	 * locale.
	 */
	private SimpleDateFormat dateFormat;

	private SwipyRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private PanoAdapter adapter;
	private String username;
	/**
	 * Profile taken from the optional "user" field of the latest page response, and null when that
	 * field is absent. VoteTask updates its vote when a vote targets a user.
	 */
	private UserProfile uploader;
	
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	

	/**
	 * Passes the tapped row's PanoramaInfo to the detail screen, together with flags marking the
	 * item as remote and asking for the user picture to be shown.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener() {
		
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(FavoriteGalleryActivity.this, ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", adapter.items.get(position));
			intent.putExtra("show_user_picture", true);
			startActivity(intent);
		}
	};
	
	/**
	 * Shared by all four row buttons. A press dims the button to half opacity, a release restores
	 * it and fires the action, and a cancel only restores it. Returning true on ACTION_DOWN keeps
	 * the later UP and CANCEL events coming to this listener. The row position comes from the
	 * Integer tag set in onBindViewHolder, so a recycled button reports the row it is currently
	 * bound to.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(.5f);
					return true;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1f);
					itemActionListener.onItemAction(v, v.getId(), (Integer)v.getTag());
					return true;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1f);
					return true;
				default:
					return false;
			}
		}
	};

	/**
	 * Upvote and favourite disable and dim the button. It stays that way until the task calls
	 * notifyItemChanged and onBindViewHolder re-enables it.
	 */
	private ItemActionListener itemActionListener = new ItemActionListener() {
		
		@Override
		public void onItemAction(View v, int id, int position) {
			switch(v.getId()){
				case R.id.imageButtonUpvoteNearmeGalleryItem: 
					v.setEnabled(false);
					v.setAlpha(.5f);
					// The argument order must match the casts in VoteTask.doInBackground: Integer
					// position, String public id, Boolean false (a panorama vote, not a user vote)
					// and Integer value. The value toggles: a current vote of 0 sends 1, and any
					// other current vote sends 0.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							position,
							adapter.items.get(position).getPublicId(),
							false,
							adapter.items.get(position).getCurrentVote() == 0 ? 1 : 0);
					break;
				case R.id.imageButtonFavoriteNearmeGalleryItem:
					v.setEnabled(false);
					v.setAlpha(.5f);
					// The argument order must match FavoriteToggleTask.doInBackground: position,
					// endpoint URL, public id.
					new FavoriteToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							position,
							adapter.items.get(position).isFavorite() ? removeFavoriteUrl : addFavoriteUrl,
							adapter.items.get(position).getPublicId());
					break;
				case R.id.imageButtonShareNearmeGalleryItem:
					shareItem(adapter.items.get(position).getPublicId());
					break;
				case R.id.imageButtonReportNearmeGalleryItem:
					Intent intent = new Intent(FavoriteGalleryActivity.this, ReportActivity.class);
					intent.putExtra("pano_id", adapter.items.get(position).getPublicId());
					startActivity(intent);
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.abstract_list_activity);

		// username stays null when the activity starts without extras. It feeds both the toolbar
		// title and the list URL.
		if(getIntent() != null && getIntent().getExtras() != null){
			username = getIntent().getStringExtra("username");
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Despite the field name, this is the gyroscope. Its angular rates, not an orientation,
		// drive the panning in sensorListener.
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		density = getResources().getDisplayMetrics().density;

		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string._favorites, username));

		adapter = new PanoAdapter(this);
		// Rows span the full screen width in pixels, and the panorama height is derived from this
		// width.
		adapter.setItemWidth(getResources().getDisplayMetrics().widthPixels);
		
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		//Apply to swipe layout
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// A pull from the top clears the list, so the next request starts again at index
				// 0. A pull from the bottom keeps the items, so the next page is appended. The
				// layout stays disabled until onPostExecute re-enables it.
				if(!loading){
					loading = true;
					refreshLayout.setEnabled(false);
					if(direction == SwipyRefreshLayoutDirection.TOP){
						adapter.items.clear();
						adapter.notifyDataSetChanged();
					}
					new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		//Start loading panos
		refreshLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!loading){
					loading = true;
					refreshLayout.setRefreshing(true);
					refreshLayout.setEnabled(false);
					new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}, 300);
	}

	/**
	 * Rounds dp to the nearest pixel: 14 dp at density 2.625 is 36.75, plus 0.5 gives 37.25, which
	 * truncates to 37.
	 */
	private int scalePixels(int dp, float density){
		return (int)((dp * density) + 0.5);
	}
	
	/**
	 * The timestamp is in seconds, so it is scaled to milliseconds in long arithmetic. The text
	 * comes from dateFormat in the default time zone; the Calendar's locale does not affect it.
	 */
	private String formatTimestamp(long timestamp){
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(timestamp * 1000);
		return dateFormat.format(calendar.getTime()).toString();
	}
	
	/**
	 * Sends a plain-text short link built from the public id through the system chooser, so the
	 * user picks the target app.
	 */
	private void shareItem(String publicId){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://short.panoshare.example/" + publicId);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			// The toolbar's up arrow simply closes this screen.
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
		
		// Unregistering here means gyroscope events stop arriving, and stop shifting the shared
		// offsets, while the screen is not in the foreground.
		sensorManager.unregisterListener(sensorListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The fastest rate means offsets change per event. Pan speed therefore depends on how
		// often the device delivers events, not on elapsed time.
		sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	
	/**
	 * Zero until the first sensor event. That event only records the time, and the field is never
	 * updated again, so it acts purely as a first-event flag.
	 */
	private long lastSensorTime = 0;
	
	/**
	 * Each event after the first lowers PartialImageView's class-wide offsets by scaled angular
	 * rates. The y-axis rate is divided by 175 for the horizontal offset and the x-axis rate by
	 * 150 for the vertical one, so a y rate of 0.35 rad/s lowers offsetX by 0.002 per event. The
	 * offsets are static, so all visible panoramas pan together.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(lastSensorTime == 0){
				lastSensorTime = System.currentTimeMillis();
			}
			else{
				float x = event.values[0];
				float y = event.values[1];
				PartialImageView.offsetX -= y / 175f;
				PartialImageView.offsetY -= x / 150f;
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	
	/**
	 * items holds the rows in list order. The tasks index it by adapter position, and
	 * LoadPanosTask appends to it directly. maxResults is the total count the server last
	 * reported.
	 */
	private class PanoAdapter extends RecyclerView.Adapter {

		private LayoutInflater inflater;
		private ArrayList<PanoramaInfo> items;
		private int maxResults;
		private int itemWidth;

		public PanoAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<PanoramaInfo>();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
		
		/**
		 * The pano frame is sized once, when the holder is created; rebinding a recycled holder
		 * does not resize it.
		 */
		public PanoViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = inflater.inflate(R.layout.nearme_gallery_item, viewGroup, false);
			PanoViewHolder holder = new PanoViewHolder(view);
			holder.resizePano(itemWidth);
			return holder;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
			PanoViewHolder holder = (PanoViewHolder)vh;

			PanoramaInfo item = items.get(position);
			
			holder.root.setSelected(false);

			// A null or empty name is shown as "Untitled".
			String name = item.getName();
			if(name == null || name.equals("")){
				name = "Untitled";
			}

			holder.dateText.setText(formatTimestamp(item.getCreationTime()));
			// Recycled holders keep their layout params, so each branch clears the rule set by the
			// other: a rule value of 0 removes it. Without an owner name, the avatar and user name
			// are hidden but keep their space, and the title moves to the parent's left edge with
			// a 14 dp margin.
			if(AppConstants.isNullOrEmpty(item.getOwnerUsername())){
				holder.avatar.setVisibility(View.INVISIBLE);
				holder.usernameText.setVisibility(View.INVISIBLE);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.RIGHT_OF, 0);
				params.leftMargin = scalePixels(14, density);
				holder.nameText.setLayoutParams(params);
			}
			else{
				holder.avatar.setVisibility(View.VISIBLE);
				holder.usernameText.setVisibility(View.VISIBLE);
				holder.usernameText.setText("by "+item.getOwnerUsername());
				holder.avatar.setImageResource(R.drawable.profile);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
				params.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.leftMargin = scalePixels(4, density);
				holder.nameText.setLayoutParams(params);
				
				// Loads the owner's avatar at height 256. The profile drawable is shown as a
				// placeholder until the image arrives.
				com.squareup.picasso.Picasso.with(FavoriteGalleryActivity.this)
						.load(String.format(imageUrlFormat, item.getOwnerPublicId(), item.getOwnerPpeid(), 256))
						.placeholder(R.drawable.profile)
						.into(holder.avatar);
			}
			holder.nameText.setText(name);

			holder.panoView.setVisibility(View.VISIBLE);
			holder.panoView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(null, position);
				}
			});
			
			// Re-enabling and restoring opacity on every bind undoes the dimming done in
			// itemActionListener once a task calls notifyItemChanged. The icons show the voted
			// state (vote 1) and the favourite state.
			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1f);
			holder.upvoteButton.setImageResource(item.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);

			holder.favoriteButton.setEnabled(true);
			holder.favoriteButton.setAlpha(1f);
			holder.favoriteButton.setImageResource(item.isFavorite() ? R.drawable.favok : R.drawable.fav);
			
			holder.upvoteButton.setOnTouchListener(touchListener);
			// touchListener reads these tags to learn which row a button belongs to.
			holder.upvoteButton.setTag(new Integer(position));
			
			holder.favoriteButton.setOnTouchListener(touchListener);
			holder.favoriteButton.setTag(new Integer(position));
			
			holder.shareButton.setOnTouchListener(touchListener);
			holder.shareButton.setTag(new Integer(position));

			holder.reportButton.setOnTouchListener(touchListener);
			holder.reportButton.setTag(new Integer(position));

			// Requests the image at the row width and width / 2.5 rounded, so 1080 px asks for
			// 1080 by 432, the same height resizePano gives the frame.
			com.squareup.picasso.Picasso.with(FavoriteGalleryActivity.this).load(item.getImageUrl(itemWidth, (int)Math.round(itemWidth / 2.5))).into(holder.panoView);
		}

		public int getMaxResults() {
			return maxResults;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return inflateViewHolder(viewGroup, viewType);
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}

		public void setItemWidth(int itemWidth) {
			this.itemWidth = itemWidth;
		}
	}
	
	/**
	 * Looks up the row's child views once, so binding does not repeat the findViewById calls.
	 */
	private class PanoViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout root;
		FrameLayout panoFrame;
		com.welletor.panoraman.PartialImageView panoView;
		LinearLayout buttonsLayout;
		CircularImageView avatar;
		TextView usernameText;
		TextView dateText;
		TextView nameText;
		
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;
		
		public PanoViewHolder(View view) {
			super(view);

			root = (RelativeLayout)view.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
			panoFrame = (FrameLayout)view.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
			panoView = (PartialImageView)panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
			avatar = (CircularImageView)view.findViewById(R.id.circularImageViewNearmeGalleryItem);
			buttonsLayout = (LinearLayout)view.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
			usernameText = (TextView)view.findViewById(R.id.textViewUsernameNearmeGalleryItem);
			dateText = (TextView)view.findViewById(R.id.textViewDateNearmeGalleryItem);
			nameText = (TextView)view.findViewById(R.id.textViewNameNearmeGallery);
			upvoteButton = (ImageButton)view.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
			favoriteButton = (ImageButton)view.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
			shareButton = (ImageButton)view.findViewById(R.id.imageButtonShareNearmeGalleryItem);
			reportButton = (ImageButton)view.findViewById(R.id.imageButtonReportNearmeGalleryItem);
		}
		
		/**
		 * The frame height is the width divided by 2.5, rounded: a width of 720 gives 288.
		 */
		public void resizePano(int width){
			RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams)panoFrame.getLayoutParams();
			frameParams.width = width;
			frameParams.height = Math.round(width / 2.5f);
			panoFrame.setLayoutParams(frameParams);
		}
	}
	
	private interface ItemClickListener{
		public void onItemClick(View v, int position);
	}
	
	private interface ItemActionListener{
		public void onItemAction(View v, int id, int position);
	}
	
	
	/**
	 * Fetches one page of favourites as raw text on a pool thread, then parses it and updates the
	 * list on the main thread. A null result stands for any network or read failure.
	 */
	private class LoadPanosTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			loading = true;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// The page bounds come from the current count: an empty list requests 0 to 10, and 10
			// loaded items request 10 to 20. Locale.US keeps the digits ASCII.
			String urlString = String.format(Locale.US, listUrlFormat, username, adapter.items.size(), adapter.items.size() + 10);
			InputStream inputStream = null;
			HttpsURLConnection urlConnection = null;
			String result = null;
			try {
				SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_NAME, 0);
				// The stored cookie strings are joined with ";" into a single Cookie header; a
				// missing set gives an empty header value.
				Set<String> cookies = prefs.getStringSet("dmdcookies", null);
				if(cookies == null) cookies = new HashSet<String>();
				String cookiestr = TextUtils.join(";",  cookies);
				URL url = new URL(urlString);
		        try{
		            urlConnection = (HttpsURLConnection) url.openConnection();
		            urlConnection.setRequestProperty("Cookie", cookiestr);
		        } 
		        catch(Exception e){
		            Log.e("AMS",   "Error !!!: " + e.getMessage());
		        } 
		        finally {
		            urlConnection.disconnect();
		        }
				//getting the connection response
				inputStream = urlConnection.getInputStream();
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
			//converting the inputstream to string
			try {
				// The body is decoded as ISO-8859-1 and rebuilt line by line, with each line
				// ending in "\n". If reading fails, result stays null and onPostExecute treats it
				// as a connection error.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) 
					sb.append(line + "\n");
				inputStream.close();
				result = sb.toString();
			} 
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// On failure the list is left as it was, and the layout is re-enabled so the user can
			// pull again. The toast is skipped when the activity is finishing.
			if(result == null){//error result
				if(FavoriteGalleryActivity.this != null && !FavoriteGalleryActivity.this.isFinishing())
					Toast.makeText(FavoriteGalleryActivity.this, "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				loading = false;
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
			}
			else{
				// Captured before any items are added. A first page, or a page after a top refresh
				// cleared the list, redraws everything; otherwise only the new range is announced.
				boolean appending = adapter.items.size() > 0;

				int addedCount = 0;
				try {
					JSONObject json = new JSONObject(result);
					// getInt and getJSONArray throw when a field is missing. The catch below then
					// skips adding items, and the flags and layout are still reset.
					int max_results = json.getInt("max_results");
					JSONArray jsonArray = json.getJSONArray("panos");

					if(json.has("user")){
						uploader = new UserProfile(json.getJSONObject("user"));
					}
					else{
						uploader = null;
					}
					
					// A page is accepted when it holds panoramas or the server reports a nonzero
					// total. An empty page with a total of 0 leaves maxResults at its previous
					// value.
					if(jsonArray != null && (jsonArray.length() > 0 || max_results > 0)){
						adapter.setMaxResults(max_results);

						// Only needed when appending. With 10 items already loaded and 10
						// received, the insert notice covers positions 10 to 19.
						addedCount = appending ? jsonArray.length() : 0;

						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject panoJson = jsonArray.getJSONObject(i);
							// Throws JSONException when "publicid" is missing, which ends the loop
							// through the catch. Panoramas added before that entry stay in the
							// list.
							panoJson.getString("publicid");
							adapter.items.add(new PanoramaInfo(panoJson));
						}
					}
				} 
				catch (Exception e) {
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}
				

				loading = false;
				
				if(appending){
					// The insertion start is the new size minus the added count: 20 items after
					// adding 10 start the range at 10.
					adapter.notifyItemRangeInserted(adapter.items.size() - addedCount, addedCount);
				}
				else{
					adapter.notifyDataSetChanged();
				}
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
				

				// Once the loaded count reaches the server's max_results, pulling can only refresh
				// from the top. With no results, 0 >= 0 also switches to TOP. While items are left,
				// both directions pull.
				if(adapter.items.size() >= adapter.getMaxResults()){
					refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
				}
				else{
					refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				}
			}
		}
	}
	
	
	/**
	 * Posts a vote and, on success, updates the local vote state. Its fields are filled from
	 * params in doInBackground and read back in onPostExecute.
	 */
	private class VoteTask extends AsyncTask<Object,Void,String> {
		
		Integer position;
		String publicId;
		Boolean forUser;
		Integer value;
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(Object... params) {
			position = (Integer) params[0];
			publicId = (String) params[1];
			forUser = (Boolean) params[2];
			value = (Integer) params[3];
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			String result = null;
			try {
				// The form body carries publicid, on ("u" for a user vote, "p" for a panorama
				// vote) and value.
				String postParams = "publicid="+publicId + "&on=" + (forUser ? "u" : "p") + "&" + "value=" + value.toString();
				URL url = new URL("https://www.panoshare.example/api/vote/");

		        urlConnection = (HttpsURLConnection) url.openConnection();
		        urlConnection.setRequestMethod("POST");
				
				// writeBytes writes one byte per character, so the header's character count equals
				// the number of bytes sent.
				urlConnection.setRequestProperty("Content-length", String.valueOf(postParams.length()));
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppConstants.PREFS_NAME, 0).getStringSet("dmdcookies", null);
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies));
				

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
				output.writeBytes(postParams);
				output.close();
				
				//getting the connection response
				inputStream = urlConnection.getInputStream();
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
			//converting the inputstream to string
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				inputStream.close();
				result = sb.toString();
			} 
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return result;
		} //end of doInBackground
		
		@Override
		protected void onPostExecute (String result) {
			// A missing "success" field shows a failure toast. success false changes nothing, and
			// success true applies the vote locally.
			if (result==null) {
				//error result
				Toast.makeText(FavoriteGalleryActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
							if (json.getBoolean("success")) {
								if (forUser) {
									if (uploader != null)
										uploader.setCurrentVote(value);
								} else {
									// The sum moves by one in the direction of the new vote: a sum
									// of 5 becomes 6 when the vote goes to 1, and returns to 5
									// when it goes back to 0.
									PanoramaInfo pano = adapter.items.get(position);
									if (pano != null) {
										pano.setCurrentVote(value);
										if (value == 1) {
											pano.setSumVotes(pano.getSumVotes()+1);
										} else {
											pano.setSumVotes(pano.getSumVotes()-1);
										}
										adapter.items.set(position, pano);
									}
								}
							}
					} else {
						Toast.makeText(FavoriteGalleryActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (Exception e) { 
					e.printStackTrace(); 
				}
			}
			
			// Runs in every outcome, so the disabled upvote button is rebound and re-enabled even
			// after a failed vote. A user vote refreshes the options menu instead of a row.
			if (forUser) { if (FavoriteGalleryActivity.this != null) FavoriteGalleryActivity.this.invalidateOptionsMenu(); }
			else {
				adapter.notifyItemChanged(position);
			}
		}
	}
	
	
	/**
	 * Adds or removes a favourite depending on the endpoint it was given. It reports the result by
	 * toast and updates the row only if that row still holds the same panorama.
	 */
	private class FavoriteToggleTask extends AsyncTask<Object,Void,String> {
		
		int position;
		String publicId;
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(Object... params) {
			position = (Integer) params[0];
			String url = (String)params[1];
			publicId = (String)params[2];
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			String result = null;
			try {
				// The body holds only the public id; the endpoint URL alone decides between adding
				// and removing.
				String postParams = "publicid=" + publicId;
				URL urlObject = new URL(url);

		        urlConnection = (HttpsURLConnection) urlObject.openConnection();
		        urlConnection.setRequestMethod("POST");
				
				urlConnection.setRequestProperty("Content-length", String.valueOf(postParams.length()));
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppConstants.PREFS_NAME, 0).getStringSet("dmdcookies", null);
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies));
				

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
				output.writeBytes(postParams);
				output.close();
				
				//getting the connection response
				inputStream = urlConnection.getInputStream();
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
			//converting the inputstream to string
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				inputStream.close();
				result = sb.toString();
			} 
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return result;
		} //end doInBackground
		
		@Override
		protected void onPostExecute(String result) {
			
			// Before reporting a failure, checks that the position is still in range and still
			// holds the panorama that was sent. The message follows the current state: a row that
			// is still a favourite means the removal failed.
			if (result==null) {
				//error result
				if (position < adapter.items.size() && adapter.items.get(position).getPublicId().equals(publicId))
				{
					if (adapter.items.get(position).isFavorite()){
						Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
							if (json.getBoolean("success")) {
								if (adapter != null)
								{
									// If the list has shrunk below position, get throws. The
									// generic catch then skips the update, and the rebind below
									// still runs.
									PanoramaInfo my_pano = adapter.items.get(position);
									// A pull from the top may have replaced the list since the tap, so
									// the row must still hold the panorama that was sent.
									if (my_pano != null && my_pano.getPublicId().equals(publicId))
									{
										// toggleFavorite returns the new state, which picks the
										// toast text. The global favourite count changes only
										// while AppConstants.isLoggedIn is true. favoritesChanged
										// is set on every successful toggle.
										boolean fav = my_pano.toggleFavorite();
										adapter.items.set(position, my_pano);
										String toastMessage = "";
										
										if (fav)
										{
											toastMessage = my_pano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
											if (AppConstants.isLoggedIn == true) AppConstants.favoriteCount++;
										}
										else
										{
											toastMessage = my_pano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
											if (AppConstants.isLoggedIn == true) AppConstants.favoriteCount--;
										}
										
										if (FavoriteGalleryActivity.this != null && !FavoriteGalleryActivity.this.isFinishing())
											Toast.makeText(FavoriteGalleryActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
										AppConstants.favoritesChanged = true;
									}
								}
							}
					} else {
						// A response without "success" is reported like a network failure, under
						// the same check that the row still holds the sent panorama.
						if (position < adapter.items.size() && adapter.items.get(position).getPublicId().equals(publicId))
						{
							if (adapter.items.get(position).isFavorite()){
								Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (Exception e) { 
					e.printStackTrace(); 
				}
			}
			
			// Rebinding the row restores the favourite button's enabled state and opacity after
			// every outcome, and shows the new icon after a successful toggle.
			if (adapter != null)
				adapter.notifyItemChanged(position);
		}
	}
}
