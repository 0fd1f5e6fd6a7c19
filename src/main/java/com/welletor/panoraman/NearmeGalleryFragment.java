/*
 * Shows a scrolling list of trending panoramas fetched page by page from a web API, with buttons
 * to upvote, favorite, share and report each one, and pans the panorama images with the gyroscope.
 * Loading starts 300 ms after the fragment becomes visible with a view, or on a swipe: a pull from
 * the top reloads the first ten items and a pull from the bottom appends the next page. The
 * refreshing flag is shared by the swipe listener, the delayed runnables and LoadPanosTask, and it
 * keeps a second load from starting while one is pending. GalleryAdapter owns the item list that
 * all three AsyncTasks read and change. The vote and favorite tasks check that the row still holds
 * the same public id before changing it.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearmeGalleryFragment extends Fragment
{
	/**
	 * Created in onCreateView. The listeners and tasks use its items list directly, so they assume
	 * the view has already been created.
	 */
	private GalleryAdapter adapter;
	
	/**
	 * Replaced on each successful load by the response's "user" object, or set to null when that
	 * key is absent. VoteTask changes its vote when forUser is true.
	 */
	private UserProfile userProfile;
	/**
	 * Set in onCreate and cleared the first time the fragment is visible while its view exists, so
	 * this path starts the automatic load once per fragment instance.
	 */
	private boolean pendingInitialLoad;
	/**
	 * Set when visibility arrives before the view exists. onCreateView then clears it and starts
	 * the load itself.
	 */
	private boolean pendingLoadOnVisible;
    /**
     * The two %d slots take a start index and that index plus ten. With 20 items loaded the path
     * ends in /20/30, and a top refresh always asks for /0/10.
     */
    private String trendingUrl = "https://www.panorama-site.example/api/browse/trending/%d/%d";
	/**
	 * Filled in bindItem with the owner's public id, the owner's ppeid and a height of 256 to
	 * fetch the profile picture.
	 */
	private String imageUrl = "https://static.panorama-site.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * FavoriteTask posts to this URL or to the remove URL below, chosen in buttonListener by the
	 * item's current favorite flag.
	 */
	private String addFavoriteUrl = "https://www.panorama-site.example/api/edit/addfav/";
    private String removeFavoriteUrl = "https://www.panorama-site.example/api/edit/remfav/";
    private SwipyRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * True while a LoadPanosTask is pending or running. Callers set it before creating the task,
     * onPreExecute sets it again, and only onPostExecute clears it.
     */
    private boolean refreshing;
    /**
     * Screen density cached in onCreate for dpToPx.
     */
    private float density;
    /**
     * Built in onCreate without an explicit locale, so month abbreviations follow the device's
     * default locale. Only formatDate uses it.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Opens the detail screen for a tapped row. The position indexes adapter.items, so it must be
     * the position the row was bound with.
     */
    private ItemClickListener itemClickListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			
			intent.putExtra("is_local", false);
			// The item goes in as a Serializable extra, so PanoramaInfo must stay Serializable.
			intent.putExtra("panorama_item", adapter.items.get(position));
			intent.putExtra("show_user_picture", true);
			
			startActivity(intent);
		}
	};
	/**
	 * Opens the owner's profile and passes both the username and the owner's public id taken from
	 * the row at the given position.
	 */
	private ItemClickListener profileClickListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			
			intent.putExtra("username", adapter.items.get(position).getOwnerUsername());
			intent.putExtra("user_id", adapter.items.get(position).getOwnerPublicId());
			
			startActivity(intent);
		}
	};
	/**
	 * Gives the four row buttons a pressed look and a click. DOWN dims the view to half alpha,
	 * while UP and CANCEL restore it. Returning true for DOWN is what lets the view receive the
	 * later UP, and only UP calls buttonListener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			boolean handled = false;
			
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				handled = true;
				
				break;
				
			case MotionEvent.ACTION_UP:
				view.setAlpha(1f);
				// The position comes from the tag that bindItem sets. Unboxing the tag means a
				// button without an Integer tag would throw here.
				buttonListener.onButtonClick(view, view.getId(), (Integer) view.getTag());
				handled = true;
				
				break;
				
			case MotionEvent.ACTION_CANCEL:
				view.setAlpha(1f);
				handled = true;
				
				break;
			}
			
			return handled;
		}
	};
	/**
	 * Dispatches on the view's id, which is the same value touchListener passes as buttonId.
	 * Upvote and favorite disable and dim their button until the task's notifyItemChanged rebinds
	 * the row; bindItem then re-enables it.
	 */
	private ItemButtonListener buttonListener = new ItemButtonListener()
	{
		@Override
		public void onButtonClick(View clickedView, int buttonId, int position)
		{
			switch (clickedView.getId())
			{
			case R.id.imageButtonUpvoteNearmeGalleryItem:
				clickedView.setEnabled(false);
				clickedView.setAlpha(0.5f);
				// The value toggles: 1 when the item has no vote (0) and 0 otherwise. forUser is
				// false, so the result applies to the list item. The argument order must match
				// what VoteTask.doInBackground reads.
				new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), false, adapter.items.get(position).getCurrentVote() == 0 ? 1 : 0);
				
				break;
				
			case R.id.imageButtonFavoriteNearmeGalleryItem:
				clickedView.setEnabled(false);
				clickedView.setAlpha(0.5f);
				// A favorited item posts to the remove URL and any other item posts to the add
				// URL. The order of the arguments (position, URL, public id) must match
				// FavoriteTask.doInBackground.
				new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).isFavorite() ? removeFavoriteUrl : addFavoriteUrl, adapter.items.get(position).getPublicId());
				
				break;
				
			case R.id.imageButtonShareNearmeGalleryItem:
				shareUrl(adapter.items.get(position).getPublicId());
				
				break;
				
			case R.id.imageButtonReportNearmeGalleryItem:
				Intent intent = new Intent(getActivity(), ReportActivity.class);
				
				intent.putExtra("pano_id", adapter.items.get(position).getPublicId());
				startActivity(intent);
				
				break;
			}
		}
	};
	private SensorManager sensorManager;
	private Sensor gyroscope;
	private long lastSensorTime = 0;
	/**
	 * Gyroscope readings are angular speeds, and each event adds a scaled step to the static
	 * offsets of PartialImageView. Every panorama view therefore pans together. Axis 1 drives
	 * horizontal movement and axis 0 drives vertical movement, both with the sign inverted.
	 */
	private SensorEventListener sensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// The first event only marks the start; later ones pan the panoramas
			if (lastSensorTime == 0)
			{
				lastSensorTime = System.currentTimeMillis();
			}
			else
			{
				// Example: a reading of 1.75 on axis 1 moves offsetX by -0.01, and 1.5 on axis 0
				// moves offsetY by -0.01.
				PartialImageView.offsetX += -event.values[1] / 175f;
				PartialImageView.offsetY += -event.values[0] / 150f;
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. At density 2.75, 14 dp gives
	 * 38.5 + 0.5 = 39 px.
	 */
	private int dpToPx(int dp, float density)
	{
		return (int) (dp * density + 0.5);
	}
	
	/**
	 * Takes a time in seconds. Because time is a long, 1000 * time is computed as a long, so large
	 * values do not overflow int. The output format comes from dateFormat, not from the Calendar's
	 * locale.
	 */
	private String formatDate(long time)
	{
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(1000 * time);
		
		return dateFormat.format(calendar.getTime()).toString();
	}
	
	/**
	 * Sends a plain-text link built from the panorama's public id through the system chooser,
	 * titled with share_url_msg.
	 */
	private void shareUrl(String serverId)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://pano-link.example/" + serverId);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));
	}
	
	private interface ItemClickListener
	{
		void onItemClick(View view, int position);
	}
	
	private interface ItemButtonListener
	{
		void onButtonClick(View clickedView, int buttonId, int position);
	}
	
	/**
	 * Each call makes a new adapter with an empty list, sized so that every row image spans the
	 * full display width. The swipe listener runs one load at a time, and a visibility change that
	 * came before this call is handled at the end.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		
		swipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNearmeGallery);
		adapter = new GalleryAdapter(getActivity());
		adapter.setItemWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection direction)
			{
				// A load is already running. The layout is also disabled until onPostExecute
				// enables it again.
				if (refreshing) return;
				
				refreshing = true;
				swipeRefreshLayout.setEnabled(false);
				
				LoadPanosTask task = new LoadPanosTask();
				
				// A top pull reloads from index 0 and clears the list when the result arrives. A
				// bottom pull appends, starting at the current item count.
				if (direction == com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP)
				{
					task.setClearOnLoad(true);
				}
				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		if (pendingLoadOnVisible)
		{
			pendingLoadOnVisible = false;
			
			// Runs after 300 ms and checks refreshing again, because a swipe may have started a
			// load during the delay. setRefreshing(true) shows the spinner, since no gesture
			// started this load.
			swipeRefreshLayout.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (refreshing) return;
					
					refreshing = true;
					swipeRefreshLayout.setRefreshing(true);
					swipeRefreshLayout.setEnabled(false);
					new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}, 300);
		}
		
		return view;
	}
	
	/**
	 * Needs an attached activity for the sensor service and the display metrics. getDefaultSensor
	 * returns null on a device without a gyroscope.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		density = getActivity().getResources().getDisplayMetrics().density;
		pendingInitialLoad = true;
	}
	
	/**
	 * The first load starts from here when the fragment becomes visible. If the view already
	 * exists, the load is posted once through pendingInitialLoad. If not, pendingLoadOnVisible
	 * hands the load to onCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser)
		{
			if (getView() != null)
			{
				if (pendingInitialLoad)
				{
					pendingInitialLoad = false;
					
					// Same delayed start as in onCreateView, including the check of refreshing
					// when it runs.
					swipeRefreshLayout.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (refreshing) return;
							
							refreshing = true;
							swipeRefreshLayout.setRefreshing(true);
							swipeRefreshLayout.setEnabled(false);
							new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}, 300);
				}
			}
			else
			{
				// No view yet; load once the view is created
				pendingLoadOnVisible = true;
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Uses the fastest rate because each event adds a fixed step. This registration must stay
		// paired with the unregister in onPause(), or the listener keeps running while the fragment is
		// off screen.
		sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops the gyroscope updates registered in onResume.
		sensorManager.unregisterListener(sensorListener);
	}
	
	/**
	 * Fetches one page of trending panoramas in the background and parses it on the main thread
	 * into adapter.items. It then updates the swipe state, so the next load can start.
	 */
	private class LoadPanosTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Set before execution for a top refresh. It makes the request start at 0 and clears the
		 * list before the new items are added.
		 */
		boolean clearOnLoad;
		
		public void setClearOnLoad(boolean clear)
		{
			this.clearOnLoad = clear;
		}
		
		@Override
		protected void onPreExecute()
		{
			refreshing = true;
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			// adapter.items.size() is read here on the background thread. With 20 items the range
			// is 20 to 30.
			String strUrl = String.format(Locale.US, trendingUrl, adapter.items.size(), adapter.items.size() + 10);
			
			if (clearOnLoad)
			{
				strUrl = String.format(Locale.US, trendingUrl, 0, 10);
			}
			
			InputStream is = null;
			String result = null;
			
			try
			{
				// Cookies are stored as a string set under "dmdcookies" and joined with ";" into
				// one Cookie header. A missing set gives an empty header value.
				HashSet<String> storedCookies = (HashSet<String>) getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
				String cookies = TextUtils.join(";", storedCookies == null ? new HashSet<String>() : storedCookies);
				URL url = new URL(strUrl);
				HttpsURLConnection httpConn = null;
		        try
		        {
		        	httpConn = (HttpsURLConnection) url.openConnection();
		        	httpConn.setRequestProperty("Cookie", cookies);
				}
		        catch (Exception e)
		        {
		        	Log.e("AMS", "Error !!!: " + e.getMessage());
				}
		        finally
		        {
		        	httpConn.disconnect();
				}
		        is = httpConn.getInputStream();
			}
	        catch (UnsupportedEncodingException e)
			{
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (IllegalStateException e)
			{
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (IOException e)
			{
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
	        
	        // Read response to string
	        try
			{
				// Decodes the body as ISO-8859-1 line by line and adds a newline after each line.
				// If reading fails, result stays null, and onPostExecute treats that as a failed
				// load.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				is.close();
				
				result = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
	        
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Shows the toast only while the activity is still alive. The refreshing state is
			// still reset below.
			if (result == null)
			{
				if (getActivity() != null && !getActivity().isFinishing())
				{
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// itemsBefore is computed after this clear, so a top refresh always ends in
				// notifyDataSetChanged.
				if (clearOnLoad)
				{
					adapter.items.clear();
				}
				
				int newItemsCount = 0;
				boolean itemsBefore = adapter.items.size() > 0;
				
				try
				{
					// Parse result to json format
					JSONObject jResult = new JSONObject(result);
					
					// max_results is the server's total. It is stored in the adapter and compared
					// with the list size to choose the swipe direction.
					int totalCount = jResult.getInt("max_results");
					JSONArray jArray = jResult.getJSONArray("panos");
					
					if (jResult.has("user"))
					{
						userProfile = new UserProfile(jResult.getJSONObject("user"));
					}
					else
					{
						userProfile = null;
					}
					
					// Items are added when the page has entries or the total is positive. A
					// missing "panos" or "max_results" key throws and is only logged.
					if (jArray != null && (jArray.length() > 0 || totalCount > 0))
					{
						adapter.setTotalCount(totalCount);
						
						// Parse items
						if (itemsBefore) newItemsCount = jArray.length();
						
						for (int i = 0; i < jArray.length(); i++)
						{
							JSONObject jData = jArray.getJSONObject(i);
							String serverId = jData.getString("publicid");
							
							adapter.items.add(new PanoramaInfo(jData));
						}
					}
				}
				catch (Exception e)
				{
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}
				
				// Appended rows are announced as a range at the end of the list. For example, 10
				// existing rows plus 10 new ones give notifyItemRangeInserted(10, 10).
				if (itemsBefore)
				{
					adapter.notifyItemRangeInserted(adapter.items.size() - newItemsCount, newItemsCount);
				}
				else
				{
					adapter.notifyDataSetChanged();
				}
			}
			
			// Clearing refreshing and enabling the layout again allow the next swipe to start a
			// load.
			refreshing = false;
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);
			
			// Once everything the server reports has been loaded, only pulling down remains. This
			// also happens after a failed first load, because both counts are still 0. While rows
			// are left, both directions pull.
			if (adapter.items.size() >= adapter.getTotalCount())
			{
				swipeRefreshLayout.setDirection(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP);
			}
			else
			{
				swipeRefreshLayout.setDirection(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.BOTH);
			}
		}
	}
	
	/**
	 * Posts one vote as a form and applies the server's answer either to the list item at position
	 * or to userProfile. The fields are written in doInBackground and read in onPostExecute.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String>
	{
		Integer position;
		String publicId;
		Boolean forUser;
		Integer value;
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected String doInBackground(Object... params)
		{
			// The order must match the executeOnExecutor call: position, public id, forUser flag,
			// value.
			position = (Integer) params[0];
			publicId = (String) params[1];
			forUser = (Boolean) params[2];
			value = (Integer) params[3];
			
			HttpsURLConnection httpConn = null;
			InputStream is = null;
			String result = null;
			
			try
			{
				// Sends on=u when forUser is true and on=p otherwise.
				String urlParameters = "publicid=" + publicId + "&on=" + (forUser ? "u" : "p") + "&value=" + value.toString();
				URL url = new URL("https://www.panorama-site.example/api/vote/");
		        
		        httpConn = (HttpsURLConnection) url.openConnection();
		        httpConn.setRequestMethod("POST");
		        httpConn.setRequestProperty( "Content-length", String.valueOf(urlParameters.length()));
		        httpConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
		        // Sends the same stored cookies as LoadPanosTask.
		        HashSet<String> storedCookies = (HashSet<String>) getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
		        String cookies = TextUtils.join(";", storedCookies == null ? new HashSet<String>() : storedCookies);
		        httpConn.setRequestProperty("Cookie", cookies);
		        httpConn.setDoOutput(true);
		        httpConn.setDoInput(true);
		        
		        DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
		        out.writeBytes(urlParameters);
		        out.close();
		        
		        is = httpConn.getInputStream();
			}
	        catch (UnsupportedEncodingException e)
			{
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (IllegalStateException e)
			{
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (IOException e)
			{
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			
			// Read response to string
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				is.close();
				
				result = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Parse result
			if (result != null)
			{
				try
				{
					// Only a true "success" changes state. A "success" that is present but false
					// changes nothing and shows no message; only a response without the key shows
					// the failure toast.
					JSONObject jResult = new JSONObject(result);
					
					if (jResult.has("success"))
					{
						if (jResult.getBoolean("success"))
						{
							if (forUser)
							{
								// With forUser true, only the profile's vote changes. The list item
								// is left alone, and the options menu is refreshed below.
								if (userProfile != null) userProfile.setCurrentVote(value);
							}
							else
							{
								// If the list has shrunk since the tap, get throws and the general
								// catch below absorbs it. The id check stops a vote from landing
								// on a different panorama that now holds this row.
								PanoramaInfo pano = adapter.items.get(position);
								
								if (pano != null && pano.getPublicId().equals(publicId))
								{
									pano.setCurrentVote(value);
									// A value of 1 adds one vote and a value of 0 removes one. A
									// panorama at 5 votes that is un-voted drops to 4.
									if (value == 1)
									{
										pano.setSumVotes(pano.getSumVotes() + 1);
									}
									else
									{
										pano.setSumVotes(pano.getSumVotes() - 1);
									}
									adapter.items.set(position, pano);
								}
							}
						}
					}
					else
					{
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
			
			// Runs after any outcome. Rebinding the row re-enables the upvote button that
			// buttonListener disabled.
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
	 * Posts the public id to the add or remove URL chosen in buttonListener, then toggles the
	 * item's favorite state on success. The fields keep position and id for the row check in
	 * onPostExecute.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String>
	{
		int position;
		String publicId;
		
		public FavoriteTask()
		{
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected String doInBackground(Object... params)
		{
			position = (Integer) params[0];
			String strUrl = (String) params[1];
			publicId = (String) params[2];
			
			HttpsURLConnection httpConn = null;
			InputStream is = null;
			String result = null;
			
			try
			{
				String urlParameters = "publicid=" + publicId;
				URL url = new URL(strUrl);
		        
		        httpConn = (HttpsURLConnection) url.openConnection();
		        httpConn.setRequestMethod("POST");
		        httpConn.setRequestProperty( "Content-length", String.valueOf(urlParameters.length()));
		        httpConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
		        HashSet<String> storedCookies = (HashSet<String>) getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
		        String cookies = TextUtils.join(";", storedCookies == null ? new HashSet<String>() : storedCookies);
		        httpConn.setRequestProperty("Cookie", cookies);
		        httpConn.setDoOutput(true);
		        httpConn.setDoInput(true);
		        
		        DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
		        out.writeBytes(urlParameters);
		        out.close();
		        
		        is = httpConn.getInputStream();
			}
	        catch (UnsupportedEncodingException e)
			{
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (IllegalStateException e)
			{
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (IOException e)
			{
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				
				e.printStackTrace();
				return null;
			}
			
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				is.close();
				
				result = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Parse result
			String toastMessage = null;
			
			if (result != null)
			{
				try
				{
					JSONObject jResult = new JSONObject(result);
					
					if (jResult.has("success"))
					{
						if (jResult.getBoolean("success"))
						{
							// Set favorite status of panorama of this position
							if (adapter != null)
							{
								PanoramaInfo pano = adapter.items.get(position);
								
								// A top refresh may have replaced the list since the tap, so the row
								// must still hold the panorama that was sent.
								if (pano != null && pano.getPublicId().equals(publicId))
								{
									// toggleFavorite returns the new state, and that state picks
									// the message and the direction of the favorite count. The
									// count changes only while logged in. favoritesChanged is set
									// on every confirmed toggle.
									boolean isFavorite = pano.toggleFavorite();
									adapter.items.set(position, pano);
									
									if (isFavorite)
									{
										toastMessage = pano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										if (AppConstants.isLoggedIn) AppConstants.favoriteCount++;
									}
									else
									{
										toastMessage = pano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppConstants.isLoggedIn) AppConstants.favoriteCount--;
									}
									
									if (getActivity() != null && !getActivity().isFinishing()) Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
									AppConstants.favoritesChanged = true;
								}
							}
						}
					}
					else
					{
						// Without a "success" key, the error toast shows only when the row still
						// holds the same panorama. The size check keeps get from throwing.
						if (position < adapter.items.size() && adapter.items.get(position).getPublicId().equals(publicId))
						{
							if (adapter.items.get(position).isFavorite())
							{
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, new Object[] { adapter.items.get(position).getName() }), Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, new Object[] { adapter.items.get(position).getName() }), Toast.LENGTH_SHORT).show();
							}
						}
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
				// A null result gets the same row check and the same error toast as a response
				// without a "success" key.
				if (position < adapter.items.size() && adapter.items.get(position).getPublicId().equals(publicId))
				{
					if (adapter.items.get(position).isFavorite())
					{
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, new Object[] { adapter.items.get(position).getName() }), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, new Object[] { adapter.items.get(position).getName() }), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			// Rebinding the row resets the favorite icon and re-enables the button that
			// buttonListener disabled.
			if (adapter != null) adapter.notifyItemChanged(position);
		}
	}
	
    /**
     * Holds the panorama list, the server's total count and the row width. The adapter is untyped,
     * so onBindViewHolder casts the holder to GalleryViewHolder.
     */
    private class GalleryAdapter extends RecyclerView.Adapter
	{
		private ArrayList<PanoramaInfo> items;
		private LayoutInflater inflater;
		private int itemWidth;
        private int totalCount;
        
        public int getTotalCount()
		{
			return totalCount;
		}
		
		public void setTotalCount(int count)
		{
			this.totalCount = count;
		}
		
		public void setItemWidth(int width)
		{
			this.itemWidth = width;
		}
		
		public GalleryAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
			items = new ArrayList<PanoramaInfo>();
		}
		
		/**
		 * Holders are recycled, so every bind resets visibility, layout rules, listeners, tags,
		 * the enabled state and alpha. The current user's rows hide the avatar and username and
		 * pin the title to the left edge at 14 dp. Other rows place the title right of the avatar
		 * at 4 dp.
		 */
		public void bindItem(GalleryViewHolder holder, final int position)
		{
			PanoramaInfo item = items.get(position);
			holder.rootLayout.setSelected(false);
			
			String itemName = item.getName();
			// A null or empty name is shown as "Untitled".
			if (itemName == null || itemName.equals("")) itemName = "Untitled";
			
			holder.dateView.setText(formatDate(item.getCreationTime()));
			
			if (AppConstants.isCurrentUser(item.getOwnerUsername()))
			{
				holder.profileImage.setVisibility(View.INVISIBLE);
				holder.profileImage.setOnClickListener(null);
				holder.usernameView.setVisibility(View.INVISIBLE);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// An anchor of 0 removes the RIGHT_OF rule left over from a previous bind of this
				// holder for another user.
				lp.addRule(RelativeLayout.RIGHT_OF, 0);
				lp.leftMargin = dpToPx(14, density);
				holder.nameView.setLayoutParams(lp);
			}
			else
			{
				holder.profileImage.setVisibility(View.VISIBLE);
				holder.usernameView.setVisibility(View.VISIBLE);
				holder.usernameView.setText("by " + item.getOwnerUsername());
				
				// The default image is set first and also used as Picasso's placeholder while the
				// owner's picture loads.
				holder.profileImage.setImageResource(R.drawable.profile);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
				lp.addRule(RelativeLayout.RIGHT_OF, holder.profileImage.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lp.leftMargin = dpToPx(4, density);
				holder.nameView.setLayoutParams(lp);
				
				Picasso.with(getActivity()).load(String.format(imageUrl, item.getOwnerPublicId(), item.getOwnerPpeid(), 256)).placeholder(R.drawable.profile).into(holder.profileImage);
				holder.profileImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						profileClickListener.onItemClick(view, position);
					}
				});
			}
			
			holder.nameView.setText(itemName);
			
			holder.panoView.setVisibility(View.VISIBLE);
			holder.panoView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The view argument is passed as null, and itemClickListener only uses the
					// position.
					itemClickListener.onItemClick(null, position);
				}
			});
			
			// Upvote button
			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1f);
			holder.upvoteButton.setImageResource(item.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
			// Favorite button
			holder.favoriteButton.setEnabled(true);
			holder.favoriteButton.setAlpha(1f);
			holder.favoriteButton.setImageResource(item.isFavorite() ? R.drawable.favok : R.drawable.fav);
			
			holder.upvoteButton.setOnTouchListener(touchListener);
			// Each button's tag holds the bound position for touchListener, which unboxes it as an
			// Integer.
			holder.upvoteButton.setTag(new Integer(position));
			holder.favoriteButton.setOnTouchListener(touchListener);
			holder.favoriteButton.setTag(new Integer(position));
			holder.shareButton.setOnTouchListener(touchListener);
			holder.shareButton.setTag(new Integer(position));
			holder.reportButton.setOnTouchListener(touchListener);
			holder.reportButton.setTag(new Integer(position));
			
			// Requests an image of the row width at a 2.5:1 ratio. A 1080 px width asks for 1080
			// by 432. Math.round on a double returns a long, hence the int cast.
			Picasso.with(getActivity()).load(item.getImageUrl(itemWidth, (int) Math.round(itemWidth / 2.5))).into(holder.panoView);
		}
		
		/**
		 * All rows share one width, so the frame is sized once when each holder is created rather
		 * than on every bind.
		 */
		public GalleryViewHolder createGalleryViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
			GalleryViewHolder holder = new GalleryViewHolder(itemView);
			
			holder.setPanoWidth(itemWidth);
			
			return holder;
		}
		
		@Override
		public int getItemCount()
		{
			return items.size();
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createGalleryViewHolder(parent, viewType);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			bindItem((GalleryViewHolder) holder, position);
		}
	}
	
	/**
	 * Looks up the row's views once when the holder is created. The panorama view is found inside
	 * its frame.
	 */
	private class GalleryViewHolder extends RecyclerView.ViewHolder
	{
		RelativeLayout rootLayout;
		FrameLayout panoFrame;
		PartialImageView panoView;
		CircularImageView profileImage;
		LinearLayout buttonsLayout;
		TextView usernameView;
		TextView dateView;
		TextView nameView;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;
	
		public GalleryViewHolder(View view)
		{
			super(view);
			
			rootLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
			panoFrame = (FrameLayout) view.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
			panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
			profileImage = (CircularImageView) view.findViewById(R.id.circularImageViewNearmeGalleryItem);
			buttonsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
			usernameView = (TextView) view.findViewById(R.id.textViewUsernameNearmeGalleryItem);
			dateView = (TextView) view.findViewById(R.id.textViewDateNearmeGalleryItem);
			nameView = (TextView) view.findViewById(R.id.textViewNameNearmeGallery);
			upvoteButton = (ImageButton) view.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
			favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
			shareButton = (ImageButton) view.findViewById(R.id.imageButtonShareNearmeGalleryItem);
			reportButton = (ImageButton) view.findViewById(R.id.imageButtonReportNearmeGalleryItem);
		}
		
		/**
		 * Height is the width divided by 2.5, rounded, so 1080 gives 432. This matches the image
		 * size bindItem requests, so the image fills the frame.
		 */
		public void setPanoWidth(int width)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
			params.width = width;
			params.height = Math.round(width / 2.5f);
			panoFrame.setLayoutParams(params);
		}
	}
}
