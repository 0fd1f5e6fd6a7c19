/*
 * Shows a transparent, non-dismissable "Preparing..." screen that runs a ViewerController inside a
 * 1×1 pixel view. The viewer is given the image, asset and cache paths and reports through
 * ExportViewerListener. Before creating it, onCreate copies six bundled viewer assets into
 * "viewer_assets" under the external cache, or a fixed fallback folder, skipping any already
 * present. It also empties and recreates the data directory and makes sure the cache directory
 * exists. All three working paths come from intent extras, and pause and resume are forwarded to
 * the viewer.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.welletor.viewer.ViewerController;
import com.welletor.viewer.ViewerListener;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GenerateLinkedActivity extends android.support.v7.app.AppCompatActivity
{

	private String			imagePath;
	String						dataPath;
	private String			cachePath;
	private LinearLayout	exportLayout;
	ViewerController		viewerWidget;

	/**
	 * Created at field initialisation with this activity, so the listener can reach the activity's
	 * fields.
	 */
	private ViewerListener	viewerListener	= new ExportViewerListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// With a transparent background, no finish on an outside touch and a no-op back button,
		// the user cannot leave this screen.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		this.setFinishOnTouchOutside(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.export);

		// read the panorama, data and cache paths
		imagePath = getIntent().getExtras().getString("extra_image_path");
		// dataPath is emptied below, so it must point to a directory meant only for this generated
		// output.
		dataPath = getIntent().getExtras().getString("extra_data_path");
		cachePath = getIntent().getExtras().getString("extra_cache_path");

		exportLayout = (LinearLayout) this.findViewById(R.id.linearLayoutExport);
		TextView exportLayoutText = (TextView) this.findViewById(R.id.textViewExportLayout);
		exportLayoutText.setText("Preparing...");

		// generate viewer
		String baseDir = getExternalCacheDir() != null ? this.getExternalCacheDir().getPath() : "/sdcard/.temp";
		// With no external cache, the folder falls under the fixed "/sdcard/.temp" path instead.
		String assetsPath = baseDir + "/" + "viewer_assets";

		// copy asset files to assetsPath if not exist
		File assetDir = new File(assetsPath);
		if (!assetDir.exists())
			assetDir.mkdirs();

		AssetManager mngr = getAssets();
		// Each asset is copied only when its file is missing, so later runs reuse earlier copies;
		// a failed open or copy is swallowed and the file stays absent.
		if (!new File(assetsPath + "/" + "numbers_dg.jpg").exists())
		{
			try
			{
				writeStreamToFile(assetsPath + "/" + "numbers_dg.jpg", mngr.open("numbers_dg.jpg"));
			} catch (Exception e)
			{
				/* file resource not found */
			}
		}

		if (!new File(assetsPath + "/" + "numbers_lg.jpg").exists())
		{
			try
			{
				writeStreamToFile(assetsPath + "/" + "numbers_lg.jpg", mngr.open("numbers_lg.jpg"));
			} catch (Exception e)
			{
				/* file resource not found */
			}
		}

		if (!new File(assetsPath + "/" + "gyrooff.jpg").exists())
		{
			try
			{
				writeStreamToFile(assetsPath + "/" + "gyrooff.jpg", mngr.open("gyrooff.jpg"));
			} catch (Exception e)
			{
				/* file resource not found */
			}
		}

		if (!new File(assetsPath + "/" + "gyroon.jpg").exists())
		{
			try
			{
				writeStreamToFile(assetsPath + "/" + "gyroon.jpg", mngr.open("gyroon.jpg"));
			} catch (Exception e)
			{
				/* file resource not found */
			}
		}

		if (!new File(assetsPath + "/" + "cb.raw").exists())
		{
			try
			{
				AppState.copyStreamToFile(assetsPath + "/" + "cb.raw", mngr.open("cb.raw"));
			} catch (Exception e)
			{
				/* file resource not found */
			}
		}

		if (!new File(assetsPath + "/" + "compass-dg.raw").exists())
		{
			try
			{
				AppState.copyStreamToFile(assetsPath + "/" + "compass-dg.raw",
						mngr.open("compass-dg.raw"));
			} catch (Exception e)
			{
				/* file resource not found */
			}
		}

		// clean data directory
		File dirToDelete = new File(dataPath);
		if (dirToDelete.exists())
		{
			try
			{
				// Errors while deleting are ignored; mkdirs below then recreates the directory,
				// normally empty, for each run.
				deleteRecursive(dirToDelete);
			} catch (Exception e)
			{
			}
		}
		dirToDelete.mkdirs();
		dirToDelete = new File(cachePath);
		if (!dirToDelete.exists())
			dirToDelete.mkdirs();
		viewerWidget = new ViewerController();
		View viewerView = viewerWidget.createView(this, viewerListener, imagePath, assetsPath, cachePath, false);
		// The 1×1 size keeps the viewer attached and running while staying practically invisible
		// behind the status text.
		viewerView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
		exportLayout.addView(viewerView);

		if (savedInstanceState != null)
		{
			// On recreation, the static AppState.isTablet is overwritten with the value from the
			// saved state.
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
		}

		// Tablets are held in sensor-driven landscape and other devices in portrait.
		if (AppState.isTablet)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The analytics key is chosen by package name, with the first key as the fallback for any
		// other package.
		String flurryKey = "YOUR_FLURRY_API_KEY_1";
		if (getPackageName().equals("com.welletor.panoramafa"))
			flurryKey = "YOUR_FLURRY_API_KEY_2";
		else if (getPackageName().equals("com.welletor.bemobi"))
			flurryKey = "YOUR_FLURRY_API_KEY_3";
		else if (getPackageName().equals("com.welletor.panorama"))
			flurryKey = "YOUR_FLURRY_API_KEY_4";
		FlurryAgent.onStartSession(this, flurryKey);
	}

	@Override
	public void onBackPressed()
	{
		// back is disabled on this screen
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The viewer is created in onCreate, so it exists by the time pause and resume arrive.
		viewerWidget.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		viewerWidget.resume();
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory;
	 * a null argument does nothing.
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory != null)
		{
			if (fileOrDirectory.isDirectory())
			{
				for (File child : fileOrDirectory.listFiles())
				{
					deleteRecursive(child);
				}
			}

			fileOrDirectory.delete();
		}
	}

	// this will write stream content to a file and returns the file. NULL if any error was raised.
	private File writeStreamToFile(String path, InputStream is)
	{
		try
		{
			File retVal = new File(path);
			OutputStream fos = new FileOutputStream(retVal);
			// Copies in 1 KB chunks until read returns 0 or -1 at end of stream.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0)
				fos.write(buffer, 0, len);
			fos.close();
			is.close();
			return retVal;
		} catch (IOException e)
		{
			return null;
		}
	}
}
