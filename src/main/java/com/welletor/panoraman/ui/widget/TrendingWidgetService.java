/*
 * Serves the widget grid's remote adapter by creating a views factory for the widget id carried in
 * the binding intent.
 */
package com.welletor.panoraman.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class TrendingWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without the extra, id becomes INVALID_APPWIDGET_ID.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new TrendingWidgetViewsFactory(this.getApplicationContext(), id);
    }
}
