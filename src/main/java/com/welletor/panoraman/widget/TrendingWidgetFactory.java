/*
 * Supplies the widget's grid items. onCreate starts LoadPanosTask, which fetches JSON on a
 * background thread, then parses it on the main thread into items. For each parsed item it starts
 * an ImageDownloadTask. After parsing and after each bitmap arrives, the code asks the widget
 * manager to refresh, and the host then re-reads getCount and getViewAt. The items list and
 * context are shared by the tasks, and onDestroy nulls context, which the notification steps check
 * before running.
 */
package com.welletor.panoraman.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welletor.panoramaf.R;
import com.welletor.panoraman.AppConstants;
import com.welletor.panoraman.PanoramaInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The factory that will provide data for our collection widget
 */
public class TrendingWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private int appWidgetId;
	private Context context;
	/**
	 * Filled only by parsePanos, in the order of the JSON array, and read by getViewAt.
	 */
	private ArrayList<TrendingPano> items;
	/**
	 * The two %d slots receive the values 0 and 5 in onCreate.
	 */
	private String fetchUrlFormat = "https://www.panoramas.example/api/browse/trending/%d/%d";
  
	public TrendingWidgetFactory( Context context, int appWidgetId ) {
		this.appWidgetId = appWidgetId;
		this.context = context;
		items = new ArrayList<TrendingPano>();
	}
 
 
	@Override
	public int getCount() {
		return items.size();
	}
 
	@Override
	public long getItemId( int position ) {
		// The position doubles as the id, which hasStableIds reports as stable.
		return position;
	}
 
	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}
 
	@Override
	public RemoteViews getViewAt( int position ) {
		// Returns null for any position past the end, for example after onDestroy has cleared the
		// list.
		if( items == null || items.size() == 0 || items.size() <= position ) {
			return null;
		}
		
		TrendingPano item = items.get( position );
		final RemoteViews rViews = new RemoteViews( context.getPackageName(), R.layout.appwidget_trending_item );
		rViews.setTextViewText( R.id.textViewWidgetTrendingItem, item.getName() );

		Intent clickIntent = new Intent();
		// This fill-in intent is merged with the template PendingIntent set by the provider, so
		// the launched activity receives the public id as the URI's query and the WIDGET extra.
		clickIntent.setData( new Uri.Builder().encodedQuery( item.getPublicId() ).build() );
		clickIntent.putExtra( "WIDGET", true );
		rViews.setOnClickFillInIntent(R.id.imageViewWidgetTrendingItem, clickIntent );
		
		// A placeholder image is shown until this item's ImageDownloadTask stores a bitmap.
		if( item.getBitmap() == null ) {
			rViews.setImageViewResource( R.id.imageViewWidgetTrendingItem, R.drawable.empty_photo );
		} else {
			rViews.setImageViewBitmap( R.id.imageViewWidgetTrendingItem, item.getBitmap() );
		}
		
		return rViews;
	}
 
	@Override
	public int getViewTypeCount() {
		return( 1 );
	}
 
	@Override
	public boolean hasStableIds() {
		return true;
	}
 
	@Override
	public void onCreate() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
		LoadPanosTask loadPanosTask = new LoadPanosTask( appWidgetManager );
		// The thread pool runs the fetch in parallel with other tasks.
		loadPanosTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { String.format( Locale.US, fetchUrlFormat, 0, 5 ) } );
	}
 
	@Override
	public void onDataSetChanged() {
	}
 
	@Override
	public void onDestroy() {
		// Later task callbacks check context for null and skip their widget notifications.
		context = null;
		for( TrendingPano item: items ) {
			if( item.getBitmap() != null ) {
				item.getBitmap().recycle();
				item.setBitmap( null );
			}
		}
		items.clear();
	}
	
	private class TrendingPano extends PanoramaInfo {
		private Bitmap bitmap;
		
		public TrendingPano( JSONObject object ) {
			super( object );
		}
		
		public void setBitmap( Bitmap bitmap ) {
			this.bitmap = bitmap;
		}
		
		public Bitmap getBitmap() {
			return( bitmap );
		}
	}
	
	private class LoadPanosTask extends AsyncTask {
		private AppWidgetManager appWidgetManager;

		public LoadPanosTask( AppWidgetManager appWidgetManager ) {
			this.appWidgetManager = appWidgetManager;
		}

		@Override
		protected void onPreExecute() {
		}

		protected String fetchPanos( String... params ) {
			String url = params[0];
			InputStream is = null;
			try {
				CookieManager cm = new CookieManager( null, CookiePolicy.ACCEPT_ALL );

				URL urlToRequest = new URL( url );
				HttpsURLConnection urlConnection = ( HttpsURLConnection ) urlToRequest.openConnection();
				// A POST with a form content type is sent, and no request body is written.
				urlConnection.setRequestMethod( "POST" );
				urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

				SharedPreferences prefs = context.getSharedPreferences( AppConstants.PREFS_NAME, Context.MODE_PRIVATE );
				HashSet<String> cookiesSet = ( HashSet<String> ) prefs.getStringSet( "dmdcookies", null );
				// The stored cookie strings are joined with ";", and a missing set becomes an
				// empty header value.
				urlConnection.setRequestProperty( "Cookie", TextUtils.join( ";", cookiesSet == null ? new HashSet<String>() : cookiesSet ) );
				is = urlConnection.getInputStream();

			} catch ( UnsupportedEncodingException uee ) {
				Log.e( "UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage() );
				uee.printStackTrace();

			} catch ( IllegalStateException ise ) {
				Log.e( "IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage() );
				ise.printStackTrace();

			} catch ( IOException ioe ) {
				Log.e( "IOException", ioe.getMessage() == null ? "null" : ioe.getMessage() );
				ioe.printStackTrace();

			} catch ( Exception e ) {
				// Whichever exception is caught, is stays null and the method returns null.
				Log.e( "Exception", e.getMessage() == null ? "null" : e.getMessage() );
				e.printStackTrace();
			}

			if ( is != null ) {
				String result = null;
				try {
					// ISO-8859-1 maps each byte to one char, and each line is re-joined with "\n".
					BufferedReader reader = new BufferedReader( new InputStreamReader( is, "iso-8859-1" ), 8 );
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ( ( line = reader.readLine() ) != null ) {
						sb.append( line + "\n" );
					}
					is.close();
					result = sb.toString();

				} catch ( Exception e ) {
					Log.e( "StringBuilding", "Error converting result " + ( e.getMessage() == null ? "null" : e.getMessage() ) );
					return null;
				}
				return result;
			}
			return( null );
		}

		/**
		 * Runs on the main thread through onPostExecute, so items is only appended to here.
		 */
		protected void parsePanos( String json ) {
			boolean update = false;
			if( json != null ) {
				try {
					JSONObject jsonObj = new JSONObject( json );

					// A missing max_results throws before update is set, so no refresh is
					// requested.
					int maxResults = jsonObj.getInt( "max_results" );

					JSONArray panos = jsonObj.getJSONArray( "panos" );
					if( panos != null ) {
						// A refresh is requested even for an empty array when max_results is
						// positive.
						if ( panos.length() > 0 || maxResults > 0 ) {
							update = true;
							for ( int i = 0; i < panos.length(); i++ ) {
								JSONObject pano = panos.getJSONObject(i);
								TrendingPano trendingPano = new TrendingPano( pano );
								// Each item gets its own image task, and the serial executor
								// downloads the images one at a time.
								items.add( trendingPano );

								// Each finished image download refreshes the widget
								new ImageDownloadTask( appWidgetManager, trendingPano, i <= ( panos.length() - 1 ) ).executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, new String[] { trendingPano.getImageUrl( 870, 256 ) } );
							}

						}
					}

				} catch ( Exception e ) {
					// Items added before a parse error stay in the list.
					Log.e( "", "LoadPanosAsyncTask:" + e.getMessage() );
					e.printStackTrace();
				}

				// Refreshes every widget of this provider, not only this factory's appWidgetId.
				if( update && appWidgetManager != null && context != null ) {
					ComponentName provider = new ComponentName( context, TrendingAppWidgetProvider.class );
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds( provider );
					appWidgetManager.notifyAppWidgetViewDataChanged( appWidgetIds, R.id.gridViewWidgetTrending );
				}
			}
		}

		@Override
		protected Object doInBackground( Object[] params ) {
			return fetchPanos( ( String[] ) params );
		}

		@Override
		protected void onPostExecute( Object result ) {
			parsePanos( ( String ) result );
		}
	}
	
	private class ImageDownloadTask extends AsyncTask {
		private AppWidgetManager appWidgetManager;
		private TrendingPano item;
		private boolean notifyWidget;
		private String url;

		public ImageDownloadTask( AppWidgetManager appWidgetManager, TrendingPano item, boolean notifyWidget ) {
			this.appWidgetManager = appWidgetManager;
			this.item = item;
			this.notifyWidget = notifyWidget;
		}
	  
	  	protected Bitmap downloadBitmap( String... urls ) {
	  		url = urls[0];
	  		try {
	  			InputStream input = new URL( url ).openStream();
	  			// decodeStream returns null for undecodable data, so the placeholder stays.
	  			return( BitmapFactory.decodeStream( input ) );
			
	  		} catch ( Exception e ) {
	  			Log.e( "ImageDownload", "Download failed: " + e.getMessage() );
	  		}
	  		return( null );
	  	}
	  
	  	protected void applyBitmap( Bitmap bitmap ) {
	  		if( isCancelled() ) {
				bitmap = null; 
	  		}
	  		item.setBitmap( bitmap );
			// Each stored bitmap triggers a full grid refresh, so n items cause n refreshes.
			if( notifyWidget && appWidgetManager != null && context != null ) {
				ComponentName provider = new ComponentName( context, TrendingAppWidgetProvider.class );
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds( provider );
				appWidgetManager.notifyAppWidgetViewDataChanged( appWidgetIds, R.id.gridViewWidgetTrending );
		  	}
	  	}

	@Override
	protected Object doInBackground( Object[] params ) {
		// Runs off the main thread, and onPostExecute then applies the bitmap on the main thread.
		return( downloadBitmap( ( String[] ) params ) );
	}

	@Override
	protected void onPostExecute( Object result ) {
		applyBitmap( ( Bitmap ) result );
	}
  }
}
