/*
 * For each widget id, builds a grid layout whose items come from TrendingWidgetService, and whose
 * item clicks open SplashScreenActivity.
 */
package com.welletor.panoraman.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.welletor.panoramaf.R;
import com.welletor.panoraman.SplashScreenActivity;

public class TrendingAppWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		for ( int appWidgetId : appWidgetIds ) {
			Intent clickIntent = new Intent( context, SplashScreenActivity.class );
			// Using the widget id as the request code gives each widget its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes an existing one in place.
			PendingIntent clickPI = PendingIntent.getActivity( context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			// Get the layout for the App Widget
			RemoteViews rViews = new RemoteViews( context.getPackageName(), R.layout.appwidget_trending );

			// Set up the collection
			rViews.setPendingIntentTemplate( R.id.gridViewWidgetTrending, clickPI );
			
			Intent serviceIntent = new Intent( context, TrendingWidgetService.class );
			serviceIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
			// Intent equality ignores extras, so storing the intent's own URI as data keeps the
			// service intents of different widget ids distinct.
			serviceIntent.setData( Uri.parse( serviceIntent.toUri( Intent.URI_INTENT_SCHEME ) ) );
			// Older API levels need the overload that also takes the widget id.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				rViews.setRemoteAdapter( appWidgetId, R.id.gridViewWidgetTrending, serviceIntent );
			} else {
				rViews.setRemoteAdapter( R.id.gridViewWidgetTrending, serviceIntent );
			}

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget( appWidgetId, rViews );
		}
	}
}
