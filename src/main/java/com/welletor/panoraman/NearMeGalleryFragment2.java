/*
 * Lists panoramas from a paged explore endpoint, ten rows per request, and gives each row vote,
 * favorite, share and report actions. PanoListTask fetches JSON on a pool thread, and showPanos on
 * the main thread either replaces or extends the adapter's items list. The swipe listener and
 * reloadRunnable both start that task, and they share the loading flag and the current search
 * query. FavoriteTask and VoteTask post form bodies carrying the stored cookies, then update the
 * row at their saved position once the server reports success. While the fragment is resumed,
 * gyroscope events shift PartialImageView's static offsets.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.lang.reflect.Field;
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

/**
 * Gallery page that lists panoramas from the explore endpoint in windows of ten. It supports
 * search and per-row vote, favorite, share and report buttons, and feeds gyroscope readings into
 * PartialImageView's offsetX and offsetY.
 */
public class NearMeGalleryFragment2 extends Fragment
{

	/**
	 * Assigned in onCreateOptionsMenu, so it is null until the menu exists; search checks it
	 * before collapsing.
	 */
	private SearchView searchView;

	/**
	 * Created in onCreate, which runs on the main thread, so reloadRunnable posted here later runs
	 * on that thread, where it may touch views.
	 */
	private Handler handler;

	/**
	 * Null until search is called. Every page request puts it, URI-encoded, into the last path
	 * segment of EXPLORE_URL.
	 */
	private String query;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Without this the fragment's onCreateOptionsMenu is never called, and no search action
		// appears.
		setHasOptionsMenu( true );

		sensorManager = (SensorManager) getActivity().getSystemService( Context.SENSOR_SERVICE );
		// Registered in onResume and unregistered in onPause, so readings arrive only while the
		// fragment is resumed.
		sensor = sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE );

		// The pattern is hours and minutes, then day, abbreviated month and four-digit year. The
		// single-argument constructor uses the default locale, so month names follow the device.
		dateFormat = new SimpleDateFormat( "HH:mm dd-MMM-yyyy" );

		handler = new Handler();
	}

	/**
	 * Takes seconds since the epoch, not milliseconds, and returns text in dateFormat's pattern.
	 */
	private String formatDate( long timestamp )
	{
		// format date
		Calendar cal = Calendar.getInstance( Locale.ENGLISH );
		// Converts seconds to milliseconds, for example 1500 seconds becomes 1,500,000 ms.
		cal.setTimeInMillis( timestamp * 1000 ); // we get seconds here
		// Only the instant goes on to dateFormat, so the output follows dateFormat's own locale
		// and time zone rather than the Calendar's.
		return dateFormat.format( cal.getTime() ).toString();
	}

	/**
	 * Sends the share address plus the panorama's public id as plain text, through a chooser so
	 * the user picks the receiving app.
	 */
	private void shareLink( String id )
	{
		Intent sendIntent = new Intent();

		sendIntent.setAction( Intent.ACTION_SEND );

		sendIntent.setType( "text/plain" );

		sendIntent.putExtra( Intent.EXTRA_TEXT, "http://share.panoweb.example/" + id );

		startActivity( Intent.createChooser( sendIntent, getString( R.string.share_url_msg ) ) );
	}

	/**
	 * A top swipe reloads from the first row, and a bottom swipe fetches the next page; showPanos
	 * chooses which directions are allowed after each load.
	 */
	private SwipyRefreshLayout refreshLayout;
	private RecyclerView recyclerView;

	/**
	 * Its items list is also read and changed directly, by position, by the three AsyncTasks and
	 * the click listeners.
	 */
	private PanoAdapter adapter;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate( R.layout.nearme_gallery_fragment, container, false );

		refreshLayout = (SwipyRefreshLayout) view.findViewById( R.id.swipeRefreshLayoutNearmeGallery );
		recyclerView = (RecyclerView) view.findViewById( R.id.recyclerViewNearmeGallery );

		// actionBar stays null until this runs, which is why search and setUserVisibleHint
		// check it.
		actionBar = ( (AppCompatActivity) getActivity() ).getSupportActionBar();

		// list stuff
		adapter = new PanoAdapter( getActivity() );
		// The screen width in pixels fixes every row's frame size and the size of each requested
		// image.
		adapter.setWidth( getActivity().getResources().getDisplayMetrics().widthPixels );
		recyclerView.setAdapter( adapter );
		recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

		refreshLayout.setOnRefreshListener( new SwipyRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh( SwipyRefreshLayoutDirection direction )
			{
				// Ignores swipes while any list load is running, so two page requests never extend
				// the list at once from this listener.
				if ( !loading ) {
					loading = true;
					// Kept disabled until showPanos re-enables it after the response.
					refreshLayout.setEnabled( false );

					PanoListTask task = new PanoListTask();

					if ( direction == SwipyRefreshLayoutDirection.TOP ) task.setClearExisting( true );
					int start = direction == SwipyRefreshLayoutDirection.TOP ? 0 : adapter.getItemCount();

					// Requests the next window of ten after the items already loaded: with 20
					// items the path ends in /20/30/ followed by the encoded query. A TOP swipe
					// asks from the first row again and marks the task to drop the current list
					// once its response arrives.
					task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { String.format( Locale.US, EXPLORE_URL, start, start + 10, Uri.encode( query ) ) } );
				}
			}
		} );

		return view;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		// Clears items already added to this menu so the search item is not inflated twice.
		menu.clear();

		inflater.inflate( R.menu.menu_search, menu );

		super.onCreateOptionsMenu( menu, inflater );

		MenuItem searchItem = menu.findItem( R.id.search );

		searchView = (SearchView) MenuItemCompat.getActionView( searchItem );

		searchView.setQueryHint( getString( R.string.username_email_or_keyword ) );

		// --- close button
		ImageView closeButton = null;
		try {
			// Reads SearchView's private close-button field by reflection. If the field is not
			// found, the exception is only logged and the default close behaviour stays.
			Field searchField = SearchView.class.getDeclaredField( "mCloseButton" );
			searchField.setAccessible( true );
			closeButton = (ImageView) searchField.get( searchView );
		} catch ( Exception e ) {

			Log.e( "", "Error finding close button", e );
		}

		if ( closeButton != null ) {
			closeButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// Empties the text without submitting it, then collapses the view to its icon.
					searchView.setQuery( "", false );
					searchView.onActionViewCollapsed();
				}
			} );
		} // if

		searchView.setOnQueryTextFocusChangeListener( new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange( View v, boolean hasFocus )
			{

				// Writes the current text back without submitting it; the false argument keeps
				// this from firing onQueryTextSubmit.
				if ( hasFocus ) {
					String query = searchView.getQuery().toString();
					searchView.setQuery( query, false );
				}
			}
		} );

		// -- listener
		searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextSubmit( String query )
			{
				// Returning true marks the submit as handled, so SearchView does not run its own
				// default search action.
				search( query );
				return true;
			}

			@Override

			public boolean onQueryTextChange( String query )
			{
				// Typing alone never searches; only submit calls search.
				return false;
			}
		} );

		searchView.setOnSearchClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				if ( !searchView.hasFocus() ) searchView.requestFocusFromTouch();
				// Puts the last submitted query back into the expanded field, without submitting
				// it.
				searchView.setQuery( query, false );

			}
		} );

		searchView.setOnCloseListener( new SearchView.OnCloseListener()
		{

			@Override
			public boolean onClose()
			{
				// Rebuilds the options menu, which runs onCreateOptionsMenu again and creates a
				// new SearchView.
				getActivity().invalidateOptionsMenu();

				// Hides the keyboard only while the fragment is still attached, since getActivity
				// is null after detaching.
				if ( searchView != null && NearMeGalleryFragment2.this.getActivity() != null ) ( (InputMethodManager) NearMeGalleryFragment2.this.getActivity().getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( searchView.getWindowToken(), 0 );

				return true;
			}
		} );

	}

	/**
	 * Stores the query before posting, because reloadRunnable reads this.query when it runs, not
	 * when it is posted.
	 */
	public void search( String query )
	{
		this.query = query;
		handler.post( reloadRunnable );

		// Collapses the search field so the title set below is visible.
		if ( searchView != null ) searchView.onActionViewCollapsed();

		// Shows the submitted query as the page title.
		if ( actionBar != null ) actionBar.setTitle( query );
	}

	/**
	 * Set by the swipe listener, reloadRunnable and onPreExecute, and cleared only in showPanos,
	 * which runs after every list response, successful or not.
	 */
	private boolean loading;

	@Override
	public void setUserVisibleHint( boolean isVisibleToUser )
	{
		super.setUserVisibleHint( isVisibleToUser );

		// Restores the query as the title when this page becomes the visible one, since another
		// page may have changed the title.
		if ( isVisibleToUser ) if ( actionBar != null ) actionBar.setTitle( query );
	}

	/**
	 * Gets the touched button, its view id and the row position read from the button's tag.
	 */
	private interface ItemButtonListener
	{
		void onItemButtonClick( View view, int id, int position );
	}

	/**
	 * Used for the panorama image and the owner avatar; the panorama click passes a null view, so
	 * implementations rely only on position.
	 */
	private interface ItemClickListener
	{
		void onItemClick( View view, int position );
	}

	/**
	 * Looks up every row view once, so binding does not search the layout again.
	 */
	private class PanoViewHolder extends RecyclerView.ViewHolder
	{
		RelativeLayout root;
		FrameLayout panoFrame;
		PartialImageView panoView;
		CircularImageView avatar;
		LinearLayout buttonsLayout;
		TextView usernameText;
		TextView dateText;
		TextView nameText;

		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;

		public PanoViewHolder( View view )
		{
			super( view );

			root = (RelativeLayout) view.findViewById( R.id.relativeLayoutRootNearmeGalleryItem );
			panoFrame = (FrameLayout) view.findViewById( R.id.frameLayoutPanoNearmeGalleryItem );
			panoView = (PartialImageView) panoFrame.findViewById( R.id.partialImageViewPanoNearmeGalleryItem );
			avatar = (CircularImageView) view.findViewById( R.id.circularImageViewNearmeGalleryItem );
			buttonsLayout = (LinearLayout) view.findViewById( R.id.linearLayoutButtonsNearmeGalleryItem );
			usernameText = (TextView) view.findViewById( R.id.textViewUsernameNearmeGalleryItem );
			dateText = (TextView) view.findViewById( R.id.textViewDateNearmeGalleryItem );
			nameText = (TextView) view.findViewById( R.id.textViewNameNearmeGallery );

			upvoteButton = (ImageButton) view.findViewById( R.id.imageButtonUpvoteNearmeGalleryItem );
			favoriteButton = (ImageButton) view.findViewById( R.id.imageButtonFavoriteNearmeGalleryItem );
			shareButton = (ImageButton) view.findViewById( R.id.imageButtonShareNearmeGalleryItem );
			reportButton = (ImageButton) view.findViewById( R.id.imageButtonReportNearmeGalleryItem );
		}

		/**
		 * Keeps a 2.5:1 frame, for example width 1080 gives height round(432.0) = 432.
		 */
		public void setPanoWidth( int width )
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();

			params.width = width;
			params.height = Math.round( width / 2.5F );

			panoFrame.setLayoutParams( params );
		}
	}

	/**
	 * Rows are recycled, so bindItem sets every view state again on each bind.
	 */
	private class PanoAdapter extends RecyclerView.Adapter< PanoViewHolder >
	{
		@Override
		public int getItemCount()
		{
			return items.size();
		}

		/**
		 * Holds max_results from the last response that had it; it stays 0 until then.
		 */
		public int getTotal()
		{
			return total;
		}

		public void setTotal( int total )
		{
			this.total = total;
		}

		private LayoutInflater inflater;
		private ArrayList< PanoramaInfo > items;

		public PanoAdapter( Context context )
		{
			inflater = LayoutInflater.from( context );
			items = new ArrayList< PanoramaInfo >();
		}

		/**
		 * Sizes the frame once when the holder is created, since width does not change after
		 * onCreateView.
		 */
		public PanoViewHolder createHolder( ViewGroup parent, int viewType )
		{
			// inflate
			View view = inflater.inflate( R.layout.nearme_gallery_item, parent, false );

			PanoViewHolder holder = new PanoViewHolder( view );

			holder.setPanoWidth( width );

			return holder;

		}

		/**
		 * position is captured final in the listeners below, and all actions look the row up by it
		 * in items when they fire.
		 */
		public void bindItem( final PanoViewHolder holder, final int position )
		{
			// get item
			final PanoramaInfo pano = items.get( position );

			// Clears any selected state left from the row this holder showed before.
			holder.root.setSelected( false );

			String name = pano.getName();

			// Falls back to a fixed label for rows with a null or empty name.
			if ( name == null || name.equals( "" ) ) name = "Untitled";

			holder.dateText.setText( formatDate( pano.getCreationTime() ) );

			// --- no user name -> hide owner views
			if ( AppConstants.isNullOrEmpty( pano.getOwnerUsername() ) ) {
				// set invisible
				holder.avatar.setVisibility( View.INVISIBLE );
				holder.usernameText.setVisibility( View.INVISIBLE );
				holder.avatar.setOnClickListener( null );
			} else {

				// set visible
				holder.avatar.setVisibility( View.VISIBLE );
				holder.usernameText.setVisibility( View.VISIBLE );

				// The profile drawable is set first so a recycled avatar never shows the previous
				// owner while Picasso loads.
				holder.usernameText.setText( pano.getOwnerUsername() );
				holder.avatar.setImageResource( R.drawable.profile );

				// Fills the three placeholders in order: owner public id, owner ppeid and a height
				// of 256.
				String avatarUrl = String.format( imageUrlFormat, pano.getOwnerPublicId(), pano.getOwnerPpeid(), 256 );
				Picasso.with( getActivity() ).load( avatarUrl ).placeholder( R.drawable.profile ).into( holder.avatar );

				holder.avatar.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( View view )
					{
						// Opens the owner's profile for the row that was bound at this position.
						profileClickListener.onItemClick( view, position );
					}
				} );

				// --- reset stuff
				holder.favoriteButton.setEnabled( true );
				holder.favoriteButton.setAlpha( 1f );
				holder.favoriteButton.setImageResource( pano.isFavorite() ? R.drawable.favok : R.drawable.fav );
				// The tag carries the row position; buttonTouchListener casts it back to Integer
				// on ACTION_UP.
				holder.favoriteButton.setTag( position );
				holder.favoriteButton.setOnTouchListener( buttonTouchListener );

				holder.upvoteButton.setEnabled( true );
				holder.upvoteButton.setAlpha( 1f );
				// Shows the voted image only when the current vote is exactly 1.
				holder.upvoteButton.setImageResource( pano.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up );
				holder.upvoteButton.setTag( position );
				holder.upvoteButton.setOnTouchListener( buttonTouchListener );

				holder.shareButton.setTag( position );
				holder.shareButton.setOnTouchListener( buttonTouchListener );

				holder.reportButton.setTag( position );
				holder.reportButton.setOnTouchListener( buttonTouchListener );
			}

			// set name
			holder.nameText.setText( name );

			// Forces the panorama visible in case a recycled holder had it hidden.
			holder.panoView.setVisibility( View.VISIBLE );

			holder.panoView.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public
				void onClick( View view )
				{
					// The view argument is not needed; the detail listener works from position
					// only.
					panoClickListener.onItemClick( null, position );
				}
			} );

			// Asks for an image the size of the frame; for width 1080 that is 1080 by 432.
			String url = pano.getImageUrl( width, (int) Math.round( width / 2.5 ) );
			Picasso.with( getActivity() ).load( url ).into( holder.panoView );
		}

		@Override
		public PanoViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			return createHolder( parent, viewType );
		}

		@Override
		public void onBindViewHolder( PanoViewHolder holder, int position )
		{
			bindItem( holder, position );

		}

		public void setWidth( int width )
		{
			this.width = width;
		}

		private int width;
		private int total;
	}

	/**
	 * Acts on raw touches instead of clicks, dimming the button while it is pressed.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			boolean res = false;

			switch ( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					// color imageview
					v.setAlpha( 0.5f );
					// Returning true for ACTION_DOWN is what makes this view receive the later
					// ACTION_UP or ACTION_CANCEL.
					res = true;
					break;

				case MotionEvent.ACTION_UP:
					v.setAlpha( 1f );
					// Runs on any ACTION_UP after a press, wherever the finger lifted; a cancel
					// only restores the alpha.
					buttonClickListener.onItemButtonClick( v, v.getId(), (Integer) v.getTag() );
					res = true;
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setAlpha( 1f );
					res = true;
					break;
			}

			return res;
		}
	};

	/**
	 * Dispatches on the button's view id, using position to find the row's PanoramaInfo.
	 */
	private ItemButtonListener buttonClickListener = new ItemButtonListener()
	{

		@Override
		public void onItemButtonClick( View view, int id, int position )
		{
			Intent intent;

			switch ( view.getId() ) {

				case R.id.imageButtonUpvoteNearmeGalleryItem:
					// disable button until we hear back from the server
					view.setEnabled( false );
					// The button stays disabled until handleVoteResponse rebinds the row. The
					// request sends value 1 when the current vote is 0 and 0 otherwise, with
					// forUser false so the row is updated.
					view.setAlpha( 0.5f );

					// send a toggle vote request to server
					new VoteTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get( position ).getPublicId(), Boolean.FALSE, adapter.items.get( position ).getCurrentVote() == 0 ? 1 : 0 );
					break;

				case R.id.imageButtonFavoriteNearmeGalleryItem:
					// Favorites need a session, presumably carried by the stored cookies;
					// otherwise a sign-in prompt is shown instead of a request.
					if ( AppConstants.isLoggedIn ) {

						// disable button until we hear back from the server
						view.setEnabled( false );
						// Re-enabled when handleFavoriteResponse rebinds the row. The endpoint is
						// the remove one when the row is already a favorite, otherwise the add
						// one.
						view.setAlpha( 0.5f );

						// send a toggle favorite request to server
						new FavoriteTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get( position ).isFavorite() ? removeFavoriteUrl : addFavoriteUrl, ( adapter.items.get( position ).getPublicId() ) );
					} else // request user for login
					{
						// ask user if they desire to login/register

						if ( favoriteDialogBuilder == null || favoriteDialog == null ) {
							// Built on first use, then the same dialog is shown on every later
							// tap.
							favoriteDialogBuilder = new AlertDialog.Builder( getActivity() ).setMessage( R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick( DialogInterface dialog, int id )
								{
									favoriteDialog.dismiss();
								}
							} ).setPositiveButton( R.string.sign_in, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick( DialogInterface dialog, int id )
								{
									// start account activity
									Intent intent = new Intent( getActivity(), AccountActivity.class );
									intent.putExtra( "started_for_result", true );
									// Opens the account screen for a result with request code 1,
									// passing a flag that it was started that way.
									startActivityForResult( intent, 1 );

									favoriteDialog.dismiss();
								}
							} );

							favoriteDialog = favoriteDialogBuilder.create();
						}

						favoriteDialog.show();

						// No request is sent here, so the dimmed button is restored at once.
						view.setAlpha( 1f );
					}
					break;

				case R.id.imageButtonShareNearmeGalleryItem:
					// Shares by public id, not by position, so the link stays tied to the
					// panorama.
					shareLink( adapter.items.get( position ).getPublicId() );
					break;

				case R.id.imageButtonReportNearmeGalleryItem:
					// send report intent
					intent = new Intent( getActivity(), ReportActivity.class );
					intent.putExtra( "pano_id", adapter.items.get( position ).getPublicId() );
					// The report case has no break, so it falls into default, which does nothing
					// more.
					startActivity( intent );

				default:
					break;
			}
		}
	};

	private ItemClickListener panoClickListener = new ItemClickListener()
	{

		@Override
		public void onItemClick( View view, int position )
		{
			// Opens the detail screen for a remote item, with the owner picture shown.
			Intent intent = new Intent( getActivity(), ImageDetailActivity.class );
			intent.putExtra( "is_local", false );
			// The item goes in as a Serializable extra, so PanoramaInfo must stay Serializable.
			intent.putExtra( "panorama_item", adapter.items.get( position ) );
			intent.putExtra( "show_user_picture", true );

			startActivity( intent );
		}
	}

	;

	private ItemClickListener profileClickListener = new ItemClickListener()
	{

		@Override
		public void onItemClick( View view, int position )
		{
			// Passes both the username and the owner public id to the profile screen.
			Intent intent = new Intent( getActivity(), ProfileBrowserActivity.class );
			intent.putExtra( "username", adapter.items.get( position ).getOwnerUsername() );
			intent.putExtra( "user_id", adapter.items.get( position ).getOwnerPublicId() );

			startActivity( intent );
		}
	};

	private SimpleDateFormat dateFormat;

	private SensorManager sensorManager;

	private Sensor sensor;

	/**
	 * FavoriteTask receives one of these two as its endpoint, chosen by the row's current favorite
	 * state.
	 */
	private String addFavoriteUrl = "https://www.panoweb.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panoweb.example/api/edit/remfav/";

	/**
	 * The builder and dialog are kept so the sign-in prompt is created once and reused.
	 */
	AlertDialog.Builder favoriteDialogBuilder;
	AlertDialog favoriteDialog;

	/**
	 * Three placeholders: owner public id, owner ppeid and height.
	 */
	private String imageUrlFormat = "https://static.panoweb.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";



	/**
	 * Set in onCreateView and null before it, which is why search and setUserVisibleHint check it.
	 */
	private ActionBar actionBar;

	/**
	 * Always reloads from the first row with clearing on, whatever the list already holds.
	 */
	private Runnable reloadRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// dismiss soft keyboard
			( (InputMethodManager) NearMeGalleryFragment2.this.getActivity().getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( NearMeGalleryFragment2.this.getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY );


			// Sets loading without checking it first, so a search replaces the list even while a
			// swipe load is running.
			loading = true;
			// Shows the spinner itself, since no swipe started this load.
			refreshLayout.setRefreshing( true );
			refreshLayout.setEnabled(false);

			PanoListTask task = new PanoListTask();
			task.setClearExisting( true );
			// Requests rows 0 to 10 for the current query, the same first window a top swipe asks
			// for.
			task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR , new String[] { String.format( Locale.US, EXPLORE_URL, 0, 10, Uri.encode( query ) ) } );
		}
	};

	/**
	 * Three placeholders: start index, end index and the encoded query, for example 10, 20 and the
	 * query.
	 */
	private static String EXPLORE_URL = "https://www.panoweb.example/api/browse/explore/date/%d/%d/%s";

	/**
	 * Zero means no gyroscope event has arrived yet.
	 */
	private long lastSensorTime = 0 ;

	@Override
	public void onResume()
	{
		super.onResume();

		// Fastest delivery, so the panoramas follow rotation closely; onPause removes the
		// listener.
		sensorManager.registerListener( sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST );
	}

	@Override
	public void onPause()
	{
		super.onPause();

		sensorManager.unregisterListener( sensorListener );
	}

	// --- sensors
	private SensorEventListener sensorListener = new SensorEventListener()
	{

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{}

		@Override
		public void onSensorChanged( SensorEvent event )
		{
			// The first event only records a time. After that, each event adds the negated
			// rotation rates, divided by 175 and 150, to the static offsetX and offsetY shared by every
			// PartialImageView. lastSensorTime is never cleared, so only the first event this
			// fragment receives is skipped.
			if ( lastSensorTime == 0 ) lastSensorTime = System.currentTimeMillis();
			else {
				PartialImageView.offsetX += -event.values[1] / 175;
				// For example, a rate of 0.35 on axis 0 lowers offsetY by 0.35 / 150, about
				// 0.0023.
				PartialImageView.offsetY += -event.values[0] / 150;
			}
		}
	};

    /**
     * Raw AsyncTask whose parameters must be (Integer position, String endpoint, String public
     * id), in that order.
     */
    private class FavoriteTask extends AsyncTask {

        /**
         * Written on the worker thread in sendFavoriteRequest and read later in
         * handleFavoriteResponse, which AsyncTask runs after doInBackground has returned.
         */
        int position;
        String publicId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {
            return sendFavoriteRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFavoriteResponse((String) result);
        }

        protected String sendFavoriteRequest(Object... params) {

            // Unboxes the Integer placed first in the execute arguments.
            position = (int) params[0];
            String endPoint = (String) params[1];
            publicId = (String) params[2];

            String theString = "";
            InputStream in;

            try {
                // Form body such as publicid=abc; the id is not URL-encoded.
                String content = "publicid=" + publicId;

                URL url = new URL(endPoint);

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // The length in chars matches the bytes sent, because writeBytes writes one byte
                // per char.
                urlConnection.setRequestProperty("Content-length", String.valueOf(content.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences preferences = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                // Cookies saved under this key are sent on every request. An empty set joins to an
                // empty header, and two cookies a=1 and b=2 join to a=1;b=2, in the set's order.
                Set<String> cookies = preferences.getStringSet("dmdcookies", null);
                if (cookies == null) cookies = new HashSet<String>();
                String concatenatedCookies = TextUtils.join(";", cookies);
                urlConnection.setRequestProperty("Cookie", concatenatedCookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                // writeBytes drops the high byte of each char, so only single-byte characters
                // arrive intact.
                DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                output.writeBytes(content);
                output.close();

                in = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException uee) {
                // Every failure before the response stream is open returns null, which
                // handleFavoriteResponse treats as a connection failure.
                Log.e("UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage());
                uee.printStackTrace();
                return null;
            } catch (IllegalStateException ise) {
                Log.e("IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage());
                ise.printStackTrace();
                return null;
            } catch (IOException ie) {
                Log.e("IOException", ie.getMessage() == null ? "null" : ie.getMessage());
                ie.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }

            try {
                // Decodes the reply as ISO-8859-1 with an 8-char buffer, and appends a newline to
                // each line read.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();

                theString = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                theString = null;
            }

            return theString;
        }

        /**
         * Runs on the main thread and always rebinds the row at the end, which re-enables the
         * button disabled on tap.
         */
        protected void handleFavoriteResponse(String response) {
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);

                    // A success key that is false changes nothing and shows no message; the error
                    // toast shows only when the key is missing.
                    if (json.has("success")) {
                        if (json.getBoolean("success")) {

                            if (adapter == null) {
                            } else {
                                PanoramaInfo pano = adapter.items.get(position);


                                if (pano != null) {

                                    // Returns the new state, which picks the toast text and the
                                    // direction of the favorite count change.
                                    boolean isFavorite = pano.toggleFavorite();

                                    // Stores the same object back at its position.
                                    adapter.items.set(position, pano);

                                    String text;
                                    if (isFavorite) {
                                        text = pano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
                                        // The shared count moves only while signed in, so it stays
                                        // in step with the server's list.
                                        if (AppConstants.isLoggedIn) AppConstants.favoriteCount++;
                                    } else {
                                        text = pano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
                                        if (AppConstants.isLoggedIn) AppConstants.favoriteCount--;
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                                    }

                                    // Flags that the favorites list has changed, for other screens
                                    // that read it.
                                    AppConstants.favoritesChanged = true;
                                }
                            }

                        }
                    } else {
                        // The state was not toggled, so a favorite row here means removing failed,
                        // and a non-favorite row means adding failed.
                        if (adapter.items.get(position) != null) {
                            if (adapter.items.get(position).isFavorite()) {
                                String message = getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName());
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                String message = getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName());
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Null means the request or the read failed. The message again follows the
                // unchanged favorite state, and is skipped once the fragment is detached.
                if (getActivity() != null && adapter.items.get(position) != null) {
                    if (adapter.items.get(position).isFavorite()) {
                        String message = getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName());
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        String message = getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName());
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (adapter != null) {
                // Rebinding redraws the favorite image and re-enables the button.
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Sends a vote request off the main thread. On success with forUser false, it updates the row's
     * vote and sum.
     */
    private class VoteTask extends AsyncTask {

        /**
         * Copied from the execute arguments on the worker thread; handleVoteResponse uses forUser,
         * position and value afterwards.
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
            return sendVoteRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleVoteResponse((String) result);
        }

        /**
         * Params must be (Integer position, String public id, Boolean forUser, Integer value). For
         * example, id "abc", forUser false and value 1 give the body "publicid=abc&on=p&value=1".
         */
        protected String sendVoteRequest(Object... params) {

            position = (Integer) params[0];
            publicId = (String) params[1];
            forUser = (Boolean) params[2];
            value = (Integer) params[3];

            String theString = "";
            InputStream in;

            try {
                String content = "publicid=" + publicId + "&on=" + (forUser ? "u" : "p") + "&value=" + value.toString();

                URL url = new URL("https://www.panoweb.example/api/vote/");

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(content.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences preferences = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                Set<String> cookies = preferences.getStringSet("dmdcookies", null);
                if (cookies == null) cookies = new HashSet<String>();
                String concatenatedCookies = TextUtils.join(";", cookies);
                urlConnection.setRequestProperty("Cookie", concatenatedCookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                output.writeBytes(content);
                output.close();

                in = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException uee) {
                Log.e("UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage());
                uee.printStackTrace();
                return null;
            } catch (IllegalStateException ise) {
                Log.e("IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage());
                ise.printStackTrace();
                return null;
            } catch (IOException ie) {
                Log.e("IOException", ie.getMessage() == null ? "null" : ie.getMessage());
                ie.printStackTrace();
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

                theString = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                theString = null;
            }

            return theString;
        }

        /**
         * Runs on the main thread. A missing success key and a null response each show a toast,
         * while a false success is silent.
         */
        protected void handleVoteResponse(String response) {

            if (response != null) try {
                JSONObject json = new JSONObject(response);

                if (json.has("success")) {
                    if (json.getBoolean("success")) {

                        // A user vote only logs here; the menu is refreshed below.
                        if (forUser) {
                            Log.e("VoteLog", "roger");
                        } else {
                            PanoramaInfo pano = adapter.items.get(position);
                            if (pano != null) {
                                pano.setCurrentVote(value);

                                // Value 1 adds one and any other value subtracts one, so a sum of
                                // 7 becomes 8 after voting and 7 again after undoing.
                                if (value == 1) {
                                    pano.setSumVotes(pano.getSumVotes() + 1);
                                } else {
                                    pano.setSumVotes(pano.getSumVotes() - 1);
                                }

                                adapter.items.set(position, pano);
                            }
                        }
                    }

                } else {
                    Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            else if (getActivity() != null)
                Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();

            // A user vote refreshes the menu; a panorama vote rebinds the row, which redraws the
            // vote image and re-enables the button.
            if (forUser) {
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Loads one page of the explore list and merges it into the adapter; clearExisting decides
     * whether that page replaces the list or extends it.
     */
    private class PanoListTask extends AsyncTask
    {

        @Override
         protected void onPreExecute()
        {
            // Set again on the main thread just before the work starts; both callers have set it
            // already.
            loading = true;
        }

        @Override
        protected Object doInBackground(Object... urls)
        {
            return loadPanos( (String[]) urls );
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showPanos( (String) result );
        }

        public void setClearExisting( boolean clearExisting )
        {
            this.clearExisting = clearExisting;
        }

        /**
         * Sends a GET, the connection's default method, with the stored cookies, and returns the
         * body text or null.
         */
        protected String loadPanos( String... urls )
        {
            String theString = null;
            String url = urls[0];
            InputStream in;
            HttpsURLConnection urlConnection = null;

            try {
                SharedPreferences preferences = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                Set<String> cookies = preferences.getStringSet("dmdcookies", null);
                if (cookies == null) cookies = new HashSet<String>();
                String concatenatedCookies = TextUtils.join(";", cookies);

                URL requestUrl = new URL(url);
                try {
                    urlConnection = (HttpsURLConnection) requestUrl.openConnection();
                    urlConnection.setRequestProperty("Cookie", concatenatedCookies);
                } catch (Exception e) {
                    // If opening fails, urlConnection stays null; getInputStream below then
                    // throws, and the outer Exception handler returns null.
                    Log.e("NetLog", "Error !!!: " + e.getMessage());
                }

                in = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException uee) {
                Log.e("UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage());
                uee.printStackTrace();
                return null;
            } catch (IllegalStateException ise) {
                Log.e("IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage());
                ise.printStackTrace();
                return null;
            } catch (IOException ie) {
                Log.e("IOException", ie.getMessage() == null ? "null" : ie.getMessage());
                ie.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }

            try {
                // Reads the body the same way as the favorite and vote tasks: ISO-8859-1, an
                // 8-char buffer and a newline after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();

                theString = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                theString = null;
            } finally {
                // released once its body has been read
                urlConnection.disconnect();
            }

            return theString;

        }

        /**
         * Runs on the main thread. It applies the JSON page, clears loading, updates the spinner
         * and chooses which swipe directions stay allowed.
         */
        protected void showPanos( String result )
        {
            // Captured before any clearing, so it decides between a range insert and a full
            // refresh further down.
            boolean hasPanos = adapter.items.size() > 0;
            int retrievedPanoCount = 0;
            if (result == null) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
            } else {
                // Clears only once a response has arrived, so a failed reload leaves the old rows
                // in place.
                if (clearExisting) {
                    adapter.items.clear();
                    adapter.notifyDataSetChanged();
                }

                try {
                    JSONObject jsonData = new JSONObject(result);

                    // The total changes only when the response carries max_results; otherwise the
                    // previous value stays.
                    if (jsonData.has("max_results"))
                        adapter.setTotal( jsonData.getInt("max_results") );

                    // A missing panos key throws into the catch below, leaving the list cleared if
                    // clearing was requested.
                    JSONArray jsonArray = jsonData.getJSONArray( "panos" );

                    // Stays 0 when the list was empty before, since that case uses
                    // notifyDataSetChanged instead of a range.
                    retrievedPanoCount = hasPanos ? jsonArray.length() : 0;

                    if (jsonArray != null && jsonArray.length() > 0) {
                        PanoramaInfo panoInfo;
                        JSONObject jsonObj;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObj = jsonArray.getJSONObject(i);
                            panoInfo = new PanoramaInfo(jsonObj);
                            adapter.items.add(panoInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cleared on every outcome, so a failed load never blocks later swipes.
            loading = false;

            // With 10 items already shown and 10 received, the call gets 20 - 10 = 10 and 10.
            if ( hasPanos )
                adapter.notifyItemRangeInserted( adapter.items.size() - retrievedPanoCount, retrievedPanoCount );
            else
                adapter.notifyDataSetChanged();

            refreshLayout.setRefreshing( false );
            // With max_results 25, twenty loaded rows keep the bottom swipe and twenty-five leave
            // only the top one. While the total is still 0, any list size counts as complete.
            refreshLayout.setEnabled( true );

            // only allow refreshing from the top once all results are loaded
            if ( adapter.items.size() >= adapter.getTotal() ) refreshLayout.setDirection( SwipyRefreshLayoutDirection.TOP );
            else refreshLayout.setDirection( SwipyRefreshLayoutDirection.BOTH );

        }

        /**
         * False unless the caller sets it, so a bottom swipe appends the new page after the
         * existing rows.
         */
        boolean clearExisting;
    }
}
