package com.welletor.panoraman.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * The service that supplies the factory for the collection in our widget
 */
public class TrendingWidgetService extends RemoteViewsService {
  
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // Defaults to 0 when the extra is absent.
    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    // The factory holds the application context rather than this service.
    return( new TrendingWidgetFactory( getApplicationContext(), appWidgetId ) );
  }
}
