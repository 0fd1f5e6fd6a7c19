/*
 * Runs an ImportViewer off-screen to load an image and export its data, then finishes with a
 * result code. onCreate reads the image, data and cache paths from the intent extras. It copies
 * the viewer's asset files into a cache folder when they are not already there, empties and
 * recreates the data folder, and attaches the viewer's view at 1x1. From there the listener drives
 * the flow: a finished load either exports to the data folder or closes the viewer, and a close
 * finishes the activity. Pause and resume are forwarded to the viewer, and the back key is ignored
 * while it works.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletor.camera.ImportViewer;
import com.welletor.camera.ImportViewerListener;
import com.welletor.panoramaf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GenerateLinkedActivity extends AppCompatActivity {
	private ImportViewer viewer;
	private String imagePath;
	private String dataPath;
	private String cachePath;
	private LinearLayout exportLayout;

	/**
	 * Copies the stream to path and closes both streams when the copy succeeds. It returns null
	 * on IOException.
	 */
	private File copyAssetToFile(String path, InputStream in) {

		File resultFile = null;
		try {
			resultFile = new File(path);
			OutputStream out = new FileOutputStream(resultFile);
			// read returns -1 at end of stream, which ends the loop. Each chunk writes only the
			// len bytes actually read from the 1 KB buffer.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			resultFile = null;
		}

		return resultFile;
	}

	/**
	 * Children are deleted before their parent, because File.delete does not remove a directory
	 * that still has entries.
	 */
	private void deleteRecursively(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				for (File c : f.listFiles()) {
					deleteRecursively(c);
				}
			}
		}
		if (f != null) {
			f.delete();
		}
	}

	private ImportViewerListener viewerListener=new ImportViewerListener()
	{
		@Override
		public void onStarted()
		{
		}

		@Override
		public void onStopped()
		{
		}
		
		@Override
		public void onCloseRequested()
		{
			// Only asks the viewer to close. finish happens later, in onClosed.
			viewer.close();
		}

		@Override
		public void onClosed()
		{
			// runOnUiThread keeps finish on the UI thread, whichever thread the viewer calls back
			// from. The result set before the close stays.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			});
		}

		@Override
		public void onCommand(char cmd)
		{
		}

		@Override
		public void onLoadFinished(boolean done)
		{
			// On a successful load, mode 's' closes with result 1 and any other mode exports to
			// dataPath and closes with RESULT_OK. On a failed load, it closes with RESULT_CANCELED.
			if (done)
			{
				if (viewer.getMode()=='s'){
					setResult(1, new Intent());
					viewer.close();
				}
				else
				{
					setResult(RESULT_OK);
					// RESULT_OK is set before the export starts, so it is the result if the
					// activity finishes after the export.
					viewer.export(dataPath);
				}
			}
			else 
			{
				setResult(RESULT_CANCELED);
				viewer.close();
			}
		}

		@Override
		public void onSaveFinished(boolean done)
		{
		}
	};

	/**
	 * Left empty so back cannot interrupt a load or export. The activity ends through the viewer's
	 * close callback.
	 */
	@Override
	public void onBackPressed()
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A transparent window, and touches outside that don't finish it, leave only the small
		// "Preparing..." layout visible and in control.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setFinishOnTouchOutside(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);

		Intent in = getIntent();
		// The caller must supply extras with all three paths. dataPath and cachePath are used
		// below as file paths.
		imagePath = in.getExtras().getString("extra_image_path");
		dataPath = in.getExtras().getString("extra_data_path");
		cachePath = in.getExtras().getString("extra_cache_path");

		
		exportLayout = (LinearLayout) findViewById(R.id.linearLayoutExport);
		((TextView)findViewById(R.id.textViewExportLayout)).setText("Preparing...");
		
		// When there is no external cache directory, assets go under a hidden .temp folder in
		// external storage instead.
		String defaultCache = Environment.getExternalStorageDirectory() + "/.temp";
		if (getExternalCacheDir() != null) {
			defaultCache = getExternalCacheDir().getPath();
		}

		String assetPath = defaultCache + "/viewer_assets";
		File f = new File(assetPath);
		Log.e("rmh", "d: " + assetPath);
		if (!f.exists()) {
			f.mkdirs();
		}

		AssetManager assetManager = getAssets();

		// Each asset is copied only if absent, so later launches reuse the cached files. An asset
		// that fails to open is skipped silently, leaving the file absent.
		File file = new File(assetPath + "/numbers_dg.jpg");
		if (!file.exists()) {
			try {
				copyAssetToFile(assetPath + "/numbers_dg.jpg", assetManager.open("numbers_dg.jpg"));
			} catch (Exception e) {
			}
		}

		file = new File(assetPath + "/numbers_lg.jpg");
		if (!file.exists()) {
			try {
				copyAssetToFile(assetPath + "/numbers_lg.jpg", assetManager.open("numbers_lg.jpg"));
			} catch (Exception e) {
			}
		}

		file = new File(assetPath + "/gyrooff.jpg");
		if (!file.exists()) {
			try {
				copyAssetToFile(assetPath + "/gyrooff.jpg", assetManager.open("gyrooff.jpg"));
			} catch (Exception e) {
			}
		}

		file = new File(assetPath + "/gyroon.jpg");
		if (!file.exists()) {
			try {
				copyAssetToFile(assetPath + "/gyroon.jpg", assetManager.open("gyroon.jpg"));
			} catch (Exception e) {
			}
		}

		file = new File(assetPath + "/cb.raw");
		if (!file.exists()) {
			try {
				AppConstants.copyAssetToFile(assetPath + "/cb.raw", assetManager.open("cb.raw"));
			} catch (Exception e) {
			}
		}

		file = new File(assetPath + "/compass-dg.raw");
		if (!file.exists()) {
			try {
				AppConstants.copyAssetToFile(assetPath + "/compass-dg.raw", assetManager.open("compass-dg.raw"));
			} catch (Exception e) {
			}
		}

		// The data folder is deleted and recreated on each launch, so the export always starts in
		// an empty folder.
		file = new File(dataPath);
		if (file.exists()) {
			try {
				deleteRecursively(file);
			} catch (Exception ex) {
			}
		}

		file.mkdirs();
		Log.e("rmh", "e: " + dataPath);

		// The cache folder, unlike the data folder, is kept between runs and only created when
		// missing.
		file = new File(cachePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		Log.e("rmh", "f: " + cachePath);

		viewer = new ImportViewer();
		View v = viewer.createView(this, viewerListener, imagePath, assetPath, cachePath, false);

		// the viewer only works in the background, so its view is kept at 1x1
		v.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
		exportLayout.addView(v);
		if (savedInstanceState != null) {
			// Restores the static tablet flag from saved state, because a recreated process starts
			// with the static at its default value.
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
		}
		// Tablets are held in sensor landscape and phones in portrait.
		if (AppConstants.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded so the viewer's own view follows the activity's
		// lifecycle.
		viewer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewer.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so onCreate can restore it after the activity is recreated.
		outState.putBoolean("is_tablet", AppConstants.isTablet);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getPackageName().equals("com.welletor.panoramaa")) {
		} else if (getPackageName().equals("com.welletor.bemobi")) {
		} else if (getPackageName().equals("com.welletor.panoraman")) {
		}
	}

}
