/*
 * Schedules a repeating broadcast to CheckForUpdatesReceiver when it receives a broadcast, using
 * elapsed time since boot.
 */
package com.welletor.panoraman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welletor.panoraman.ui.CheckForUpdatesReceiver;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, CheckForUpdatesReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a repeated broadcast replaces the alarm instead of adding one. ELAPSED_REALTIME does not
        // wake a sleeping device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // hourly update check
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                3600000L, 3600000L, pendingIntent);
    }
}
