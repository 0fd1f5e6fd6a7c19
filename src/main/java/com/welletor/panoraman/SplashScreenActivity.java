/*
 * Shows a fullscreen splash screen and, after a 750 ms delay, opens either WebViewActivity or
 * MainActivity, then finishes itself. onCreate stores a static landscapeNatural flag in
 * AppConstants from the display metrics and rotation. It reads the launching intent's data URI,
 * and a non-empty query string selects the web view path. It also turns on the "EnableFrontCam"
 * preference once at least ten panorama folders exist on external storage.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.welletor.panoramaf.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileFilter;

public class SplashScreenActivity extends AppCompatActivity {

    private Handler handler;

    /**
     * Delay before whichever runnable onCreate posts is run; the splash stays visible for this
     * long.
     */
    private final int splashDelayMillis = 750;

    /**
     * Filled from the query part of the launching intent's data URI. It stays null when the intent
     * carries no data, which leads to MainActivity.
     */
    private String tagUid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting
        Fabric.with(this, new Crashlytics());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        // Get screen resolution
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        int screenWidthPx;
        int screenHeightPx;

        // At rotation 0 or 180 the two metrics are swapped before comparing. At 90 a 1080x1920
        // reading gives 1080/1920 < 1, so landscapeNatural is true; at 0 the same reading gives
        // 1920/1080, so it is false.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            screenWidthPx = displayMetrics.heightPixels;
            screenHeightPx = displayMetrics.widthPixels;
        } else {
            screenWidthPx = displayMetrics.widthPixels;
            screenHeightPx = displayMetrics.heightPixels;
        }

        // The result goes into a static field in AppConstants, so it stays set for the process and
        // other screens read it from there.
        if (((double) screenWidthPx / screenHeightPx) < 1.0f) {
            AppConstants.landscapeNatural = true;
        } else {
            AppConstants.landscapeNatural = false;
        }

        handler = new Handler();
        Uri uri;
        boolean fromWidget = false;
        if (getIntent() != null && getIntent().getData() != null) {
            uri = getIntent().getData();
            fromWidget = getIntent().getBooleanExtra("WIDGET", false);
            tagUid = uri.getQuery();
        }

        // A null tag (no data, or no query) and an empty query both take the MainActivity path.
        if (tagUid != null && !tagUid.isEmpty()) {
            handler.postDelayed(openWebViewRunnable, splashDelayMillis);
        } else {
            handler.postDelayed(openMainRunnable, splashDelayMillis);
        }

        // Enable the front camera once enough panoramas exist
        SharedPreferences settings = getSharedPreferences("DMDPref", Context.MODE_PRIVATE);

        // Only check while the setting is off
        if (!settings.getBoolean("EnableFrontCam", false)) {
            // listFiles returns null when this folder is missing or unreadable, which the check
            // below handles.
            File dirApp = new File(Environment.getExternalStorageDirectory() + "/.DMD_Pano/");
            File[] listFiles = dirApp.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only visible subdirectories count, so plain files and names starting with
                    // "." are ignored.
                    return pathname.isDirectory() && !pathname.getName().startsWith(".");
                }
            });

            // With nine folders the preference stays false and this scan runs again on the next
            // launch. Once it is set, the scan is skipped for good.
            if (listFiles != null && listFiles.length >= 10) {
                final SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("EnableFrontCam", true);
                // commit writes the preference synchronously, before onCreate returns.
                editor.commit();
            }
        }
    }

    private Runnable openMainRunnable = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
            startActivity(i);
            // Finishing the splash means Back from MainActivity does not return to it.
            finish();
        }
    };

    private Runnable openWebViewRunnable = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(SplashScreenActivity.this, WebViewActivity.class);
            // The raw query string goes under the "tag_uid" key for WebViewActivity to read.
            i.putExtra("tag_uid", tagUid);
            startActivity(i);

            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        String packageName = getPackageName();
        if (packageName.equals("com.welletor.panoramaa") || packageName.equals("com.welletor.bemobi")) {
        } else if (packageName.equals("com.welletor.panoraman")) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
