/*
 * Runs an export in two steps. First, the button reads the chosen width from the spinner label,
 * and startExport sets up the target path and an off-screen viewer. Then the viewer calls back:
 * onViewerReady asks it to save, and onImageSaved checks the file, records the link and ends the
 * screen. exportPath and exportWidth are shared between startExport and those callbacks, so they
 * are set before the viewer is created.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.camera.FileScanner;
import com.welletor.camera.PanoramaViewer;
import com.welletor.camera.PanoramaViewerListener;
import com.welletor.panoramaf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Exports a local panorama ("extra_path", "extra_name") as one flat JPEG of the width the user
 * picks: the viewer saves it into Pictures/Panoramas, the panorama's link.txt maps the folder
 * (with a trailing "/") to the file, the media scanner is told, and the result is RESULT_OK, or
 * RESULT_CANCELED when no image was written.
 */
public class ExportActivity extends AppCompatActivity {

	private String panoramaPath;
	private String panoramaName;
	private String exportPath;
	private int exportWidth;
	private PanoramaViewer viewer;
	private Spinner sizeSpinner;
	private Button exportButton;
	private TextView statusText;

	private PanoramaViewerListener viewerListener = new PanoramaViewerListener() {
		@Override
		public void onViewerReady() {
			viewer.saveImage(exportPath, exportWidth, 0, 0);
		}

		@Override
		public void onImageSaved() {
			// Success is judged only by whether the file exists afterwards.
			if (new File(exportPath).exists()) {
				LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
				linkMap.put(panoramaPath + "/", exportPath);
				try {
					// Written with Java serialization, so link.txt holds a serialized
					// LinkedHashMap rather than text; a write failure is ignored and the export
					// still counts.
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(panoramaPath + "/link.txt"));
					out.writeObject(linkMap);
					out.close();
				} catch (Exception e) {
				}
				new FileScanner(ExportActivity.this, exportPath);
				// The toast shows only when the screen was not started for a result.
				if (getCallingActivity() == null)
					Toast.makeText(ExportActivity.this, R.string.equi_exported_msg, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
			} else
				setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_photo);

		panoramaPath = getIntent().getStringExtra("extra_path");
		panoramaName = getIntent().getStringExtra("extra_name");
		// Strips one trailing slash so the folder name and link.txt paths come out right:
		// "/s/.DMD_Pano/p1/" becomes "/s/.DMD_Pano/p1", with parent "/s/.DMD_Pano" and name "p1".
		if (panoramaPath.endsWith("/"))
			panoramaPath = panoramaPath.substring(0, panoramaPath.length() - 1);

		statusText = (TextView) findViewById(R.id.textViewExportPhoto);
		sizeSpinner = (Spinner) findViewById(R.id.spinnerExportPhotoSize);
		exportButton = (Button) findViewById(R.id.buttonExportPhoto);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.export_photo_width_array, R.layout.simple_spinner_item2);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		sizeSpinner.setAdapter(adapter);

		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps only the digits of the label, e.g. "4096 px" gives 4096.
				startExport(Integer.parseInt(sizeSpinner.getSelectedItem().toString().replaceAll("[^0-9]", "")));
			}
		});
	}

	/** Opens the panorama in a 1x1 viewer, which saves the image once it is ready. */
	private void startExport(int width) {
		File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Panoramas");
		exportDir.mkdirs();
		exportWidth = width;
		// Name and width form the file name: "p1" at 4096 gives Pictures/Panoramas/p1_4096.jpg.
		exportPath = exportDir.getPath() + "/" + panoramaName + "_" + width + ".jpg";

		// The controls stay disabled until finish(), so a second tap cannot start a second viewer.
		exportButton.setEnabled(false);
		sizeSpinner.setEnabled(false);
		statusText.setText(R.string.text_saving);

		String assetsDir = getExternalCacheDir().getPath() + "/viewer_assets";
		// Copied before the viewer is created because the viewer is given assetsDir to read them
		// from.
		AppConstants.copyViewerAssets(this, assetsDir);
		File panoramaDir = new File(panoramaPath);
		viewer = new PanoramaViewer();
		viewer.setLandscapeNatural(AppConstants.landscapeNatural);
		View viewerView = viewer.createLocalView(this, viewerListener, assetsDir, panoramaDir.getParent(),
				panoramaDir.getName(), 0);
		// 1×1 puts the viewer in the view tree while taking almost no space on screen.
		viewerView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
		((LinearLayout) findViewById(R.id.linearLayoutExportPhoto)).addView(viewerView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Before the first export there is no viewer to forward to.
		if (viewer != null)
			viewer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (viewer != null)
			viewer.resume();
	}
}
