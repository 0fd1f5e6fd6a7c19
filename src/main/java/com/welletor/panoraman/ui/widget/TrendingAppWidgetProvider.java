package com.welletor.panoraman.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.welletor.dmd4x.SplashScreenActivity;
import com.welletor.panoramaf.R;

/**
 * Implementation of App Widget functionality.
 */
public class TrendingAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Clicking an item of the grid opens the splash screen.
            final Intent onItemClick = new Intent(context, SplashScreenActivity.class);
            // Using the widget id as the request code keeps one pending intent per widget.
            // FLAG_UPDATE_CURRENT refreshes an existing one rather than keeping stale extras.
            final PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, id,
                    onItemClick, PendingIntent.FLAG_UPDATE_CURRENT);

            // Instantiate the RemoteViews object for the app widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_trending);
            rv.setPendingIntentTemplate(R.id.gridViewWidgetTrending, onClickPendingIntent);
            Intent intent = new Intent(context, TrendingWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Encoding the intent, extras included, into its data URI makes each widget's intent
            // distinct. Intent matching ignores extras, so without this every widget would share
            // one adapter and factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Bind the remote adapter to the view object in the layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rv.setRemoteAdapter(id, R.id.gridViewWidgetTrending, intent);
            } else {
                rv.setRemoteAdapter(R.id.gridViewWidgetTrending, intent);
            }

            appWidgetManager.updateAppWidget(id, rv);
        }
    }
}
