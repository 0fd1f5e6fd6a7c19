/*
 * Points the incoming intent at GcmIntentService in this package and starts it with
 * startWakefulService, so the message extras reach the service unchanged while a wake lock keeps
 * the device awake.
 */
package com.welletor.panoraman;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages of the site and hands each to GcmIntentService, holding a wake lock
 * until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
