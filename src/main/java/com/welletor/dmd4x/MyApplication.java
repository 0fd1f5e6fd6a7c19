/*
 * Initializes Flurry analytics once per process with logging off, reporting under a key chosen by
 * matching the package name against three variants, otherwise a default key.
 */
package com.welletor.dmd4x;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		FlurryAgent.setLogEnabled(false);
		
		// each app variant reports under its own Flurry key
		String flurryKey = "FLURRY_KEY_DEFAULT";
		if(getPackageName().equals("com.example.panoramafa"))
			flurryKey = "FLURRY_KEY_PANORAMAFA";
		else if(getPackageName().equals("com.example.partner"))
			flurryKey = "FLURRY_KEY_PARTNER";
		else if(getPackageName().equals("com.example.panorama"))
			flurryKey = "FLURRY_KEY_PANORAMA";
		
		// Flurry is initialized only after the key is settled.
		FlurryAgent.init(this, flurryKey);
	}

}
