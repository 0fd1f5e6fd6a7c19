/*
 * An Android screen that shows one stored panorama in an embedded viewer and offers sharing,
 * upload, JPEG export and discard from its menu. onCreate reads the data folder and panorama name
 * from the launch intent or the saved state, merges device details into the folder's other.txt,
 * and copies viewer image assets into the external cache. It then builds the viewer view with a
 * callback object. Later lifecycle methods pause and resume that viewer and drive an orientation
 * listener. Small per-folder files (url.txt, link.txt, other.txt) hold serialized LinkedHashMaps
 * that are read through a class-restricted object stream and written back by saveMap.
 */
package com.welletor.dmd4x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welletor.exif.NativeExif;
import com.welletor.panoramaf.R;
import com.welletor.panoraman.ui.PanoramaLocation;
import com.welletor.panoraman.util.helper.ActivityResultHelper;
import com.welletor.panoraman.util.helper.Base64Encoder;
import com.welletor.panoraman.util.helper.OperationFinishedListener;
import com.welletor.panoraman.util.helper.ResultReadyListener;
import com.welletor.viewer.PanoramaViewer;
import com.welletor.viewer.ViewerListener2;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class ViewerActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Bundle and intent-extra keys, shared by onCreate and onSaveInstanceState so that a recreated
	 * activity reopens the same panorama.
	 */
	private static final String DATA_FOLDER_PATH = "PanoramaDataFolderPath";
	private static final String PANORAMA_NAME = "PanoramaName";
	/**
	 * openMapStream accepts only classes named here, so each map file may hold only hash maps and
	 * boxed primitive or String values; any other class in the stream makes readObject throw.
	 */
	private static final Set<String> MAP_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.LinkedHashMap", "java.util.HashMap", "java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Double",
			"java.lang.Float", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean",
			"java.lang.Character"));

	private RelativeLayout rootLayout;
	View viewerView;
	String panoramaName;

	String exportFilePath;
	String dataFolderPath;
	/**
	 * Set when an export starts; while it is true, onBackPressed ignores the back key.
	 */
	boolean exporting;
	Handler handler;

	boolean uploadPrivate;
	boolean copyToGallery;
	private boolean useExternalSdCard;
	boolean cardBoard;

	private AlertDialog.Builder alertBuilder;
	private DialogInterface.OnClickListener dialogClickListener;

	String deviceInfo;

	boolean viewerReady;

	com.google.android.gms.ads.b_2 interstitialAd;

	/**
	 * Latches the first back press so that panoramaViewer.exit is called at most once.
	 */
	boolean backPressed;

	private OrientationEventListener orientationListener;

	android.support.v7.app.ActionBar actionBar;

	PanoramaViewer panoramaViewer;

	private Display display;
	DisplayMetrics displayMetrics;

	PopupWindow loadingPopup;

	boolean flagL;
	boolean flagN;

	ActivityResultHelper viewerController;

	/**
	 * Field initializers run in textual order during construction, before onCreate, so these
	 * listeners and viewerCallback at the end of the class already exist when createView receives
	 * the callback.
	 */
	OperationFinishedListener operationFinishedListener = new OperationFinishedHandler(this);
	ResultReadyListener resultReadyListener = new ResultReadyHandler(this);

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		actionBar = getSupportActionBar();
		actionBar.setIcon(android.R.drawable.ic_menu_camera);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// A recreated activity takes its values from the saved Bundle. Otherwise the launching
		// intent must carry both extras, because getExtras is dereferenced without a check.
		if (savedInstanceState != null) {
			dataFolderPath = savedInstanceState.getString(ViewerActivity.DATA_FOLDER_PATH);
			panoramaName = savedInstanceState.getString(ViewerActivity.PANORAMA_NAME);
		} else {
			dataFolderPath = getIntent().getExtras().getString(ViewerActivity.DATA_FOLDER_PATH);
			panoramaName = getIntent().getExtras().getString(ViewerActivity.PANORAMA_NAME);
		}

		// If the package lookup fails, pInfo stays null and the version is reported as "n-a"
		// below.
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Builds a query-string style text, for example
		// "device_model=X&device_osname=Android&...&app_version=P1.2", where "P" is the edition
		// prefix placed before the version name.
		final StringBuilder deviceString = new StringBuilder();
		deviceString.append("device_model=").append(Build.MANUFACTURER).append("&");
		deviceString.append("device_osname=").append("Android").append("&");
		deviceString.append("device_osversion=").append(Build.VERSION.RELEASE).append(", ").append(Build.DISPLAY).append("&");
		deviceString.append("device_machname=").append(Build.PRODUCT).append("&");
		deviceString.append("device_hwmodel=").append(Build.MODEL).append("&");

		String edition = "P";
		deviceString.append("app_version=").append(edition).append(pInfo != null ? pInfo.versionName : "n-a");
		deviceInfo = deviceString.toString();
		// loadMap reads from dataFolderPath, so this must follow the assignment above. The device
		// keys overwrite earlier values, while any other keys already in other.txt are kept, and
		// the merged map is written back.
		LinkedHashMap otherMap = loadMap("other.txt");
		if (otherMap == null) {
			otherMap = new LinkedHashMap();
		}
		otherMap.put("device_model", Build.MANUFACTURER);
		otherMap.put("device_osname", "Android");
		otherMap.put("device_osversion", Build.VERSION.RELEASE + ", " + Build.DISPLAY);
		otherMap.put("device_machname", Build.PRODUCT);
		otherMap.put("device_hwmodel", Build.MODEL);
		otherMap.put("app_version", edition + (pInfo != null ? pInfo.versionName : "n-a"));
		saveMap(otherMap, "other.txt");

		handler = new Handler();

		display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(lp);

		// Viewer assets are copied from the APK into the external cache once. Each file is skipped
		// when it already exists, and a failed copy is ignored, so a partial copy is retried on
		// the next launch.
		final String sensorFilesFolder = getExternalCacheDir().getPath() + "/" + "viewer_assets";
		// check assets folder
		File assetsFolder = null;
		assetsFolder = new File(sensorFilesFolder);
		if (!assetsFolder.exists()) {
			assetsFolder.mkdirs();
		}

		AssetManager assetManager = getAssets();
		File assetFile = null;
		assetFile = new File(sensorFilesFolder + "/" + "numbers_dg.jpg");
		if (!assetFile.exists()) {
			try {
				AppState.copyAsset(sensorFilesFolder + "/" + "numbers_dg.jpg",assetManager.open("numbers_dg.jpg"));
			} catch (Exception e) {
			}
		}

		assetFile = new File(sensorFilesFolder + "/" + "numbers_lg.jpg");
		if (!assetFile.exists()) {
			try {
				AppState.copyAsset(sensorFilesFolder + "/" + "numbers_lg.jpg",assetManager.open("numbers_lg.jpg"));
			} catch (Exception e) {
			}
		}

		assetFile = new File(sensorFilesFolder + "/gyrooff.jpg");
		if (!assetFile.exists()) {
			try {
				AppState.copyAsset(sensorFilesFolder + "/gyrooff.jpg",assetManager.open("gyrooff.jpg"));
			} catch (Exception e) {
			}
		}

		assetFile = new File(sensorFilesFolder + "/gyroon.jpg");
		if (!assetFile.exists()) {
			try {
				AppState.copyAsset(sensorFilesFolder + "/gyroon.jpg",assetManager.open("gyroon.jpg"));
			} catch (Exception e) {
			}
		}

		assetFile = new File(sensorFilesFolder + "/" + "cb.raw");
		if (!assetFile.exists()) {
			try {
				AppState.copyAsset(sensorFilesFolder + "/" + "cb.raw",assetManager.open("cb.raw"));
			} catch (Exception e) {
			}
		}
		assetFile = new File(sensorFilesFolder + "/" + "compass-dg.raw");
		if (!assetFile.exists()) {
			try {
				AppState.copyAsset(sensorFilesFolder + "/" + "compass-dg.raw",assetManager.open("compass-dg.raw"));
			} catch (Exception e) {
			}
		}

		File dataFolder = new File(dataFolderPath);
		panoramaViewer = new PanoramaViewer();
		// The viewer receives the parent of the data folder plus the panorama name, along with the
		// current display rotation for its initial orientation.
		viewerView = panoramaViewer.createView(this, viewerCallback, sensorFilesFolder,dataFolder.getParentFile().getPath(), panoramaName,getWindowManager().getDefaultDisplay().getRotation());

		rootLayout.addView(viewerView);

		// Created disabled; onResume enables it and onPause disables it, so sensor updates reach
		// the viewer only while the screen is in the foreground.
		orientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int rotation) {
				panoramaViewer.setOrientation(rotation);
			}
		};
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View loadingView = layoutInflater.inflate(R.layout.export_loading,null, false);
		// The loading popup covers the full display size measured above and is shown only while an
		// export runs.
		loadingPopup = new PopupWindow(loadingView, displayMetrics.widthPixels,displayMetrics.heightPixels);

		setContentView(rootLayout);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the sign-in button in showShareDialog; after a successful
		// sign-in the upload starts at once. Code 10001 is forwarded to viewerController.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				UploadTask upload = new UploadTask(ViewerActivity.this);
				upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { dataFolderPath });
			}
			break;
		case 10001:
			viewerController.handleActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ViewerActivity.DATA_FOLDER_PATH, dataFolderPath);
		outState.putString(ViewerActivity.PANORAMA_NAME, panoramaName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (orientationListener != null)
			orientationListener.disable();
		// The hint timer is cancelled so it cannot fire while the viewer is paused. The loading
		// indicator is posted so it shows on return until the viewer reports it is ready.
		panoramaViewer.pause();
		handler.removeCallbacks(hideHintRunnable);
		handler.post(showLoadingRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (orientationListener != null)
			orientationListener.enable();
		panoramaViewer.resume();
		// Restarts the hint timer, so the hint hides 3000 ms after each resume. Preferences are
		// reloaded on every resume to pick up changes made on other screens.
		handler.removeCallbacks(hideHintRunnable);
		handler.postDelayed(hideHintRunnable, 3000);

		loadPreferences();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Chooses the analytics key from the running package name, falling back to the default key
		// for any other package. The session opened here is closed in onStop.
		String flurryKey = "YOUR_FLURRY_API_KEY_DEFAULT";
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "YOUR_FLURRY_API_KEY_2";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "YOUR_FLURRY_API_KEY_3";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "YOUR_FLURRY_API_KEY_4";
		}

		FlurryAgent.onStartSession(this, flurryKey);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// The menu is cleared first so that a repeated call does not add the viewer items twice.
		menu.clear();
		inflater.inflate(R.menu.viewer, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// super is never called, so the activity does not finish here; leaving is handed to
		// panoramaViewer.exit. The press is ignored while an export runs or after the first press.
		if (!exporting && !backPressed) {
			if (!backPressed) {
				backPressed = true;
				panoramaViewer.exit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null)
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_viewer_take_another:
				onBackPressed();
				break;
			case R.id.menu_viewer_share:
				// Sharing has three outcomes. A URL already stored for this folder is shared
				// directly, a signed-in user uploads without a prompt, and anyone else gets the
				// upload or sign-in dialog.
				String link = getShareUrl();
				if (link != null) {

					FlurryAgent.logEvent("SHOOTER_SHARE_PANORAMA");
					shareLink(link);

				} else if (AppState.signedIn) {
					UploadTask upload = new UploadTask(ViewerActivity.this);
					upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { dataFolderPath });

				} else {
					showShareDialog(dataFolderPath);
				}
				break;
			case R.id.menu_viewer_export:

				// A new export is started only when link.txt maps this folder to a JPEG that still
				// exists on disk; otherwise the user is told one already exists.
				String jpegLink = getExistingLink();
				if (jpegLink != null) {
					showToast(getResources().getString(R.string.export_exists_msg));
				} else {
					// draw a panorama to disk
					File catPanoDir = new File(Environment.getExternalStorageDirectory()+ "/Panoramas/");
					if (!catPanoDir.exists()) {
						catPanoDir.mkdir();
					}
					exportFilePath = catPanoDir.getPath() + "/" + panoramaName+ ".jpg";

					panoramaViewer.exportPanorama(exportFilePath, AppState.getExportOptions(),
							0, 0);

					exporting = true;
					// The popup is posted to the viewer view, so it is shown on the UI thread
					// after pending layout, anchored to rootLayout.
					viewerView.post(new Runnable() {
						@Override
						public void run() {
							loadingPopup.showAtLocation(rootLayout,Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						}
					});
				}
				break;
			case R.id.menu_viewer_discard:
				confirmDiscard();
				break;
			}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	private void loadPreferences() {
		// Each setting defaults to false when absent from the "DMDPref" store.
		SharedPreferences sp = this.getSharedPreferences("DMDPref",MODE_PRIVATE);
		uploadPrivate = sp.getBoolean("UploadedPanosPrivate", false);
		copyToGallery = sp.getBoolean("CopyToGallery", false);
		useExternalSdCard = sp.getBoolean("UseExternalSdCard",false);
		cardBoard = sp.getBoolean("CardBoard", false);

	}

	private void writeGpsAndMetadata(PanoramaLocation p, String exportfile,JSONObject otherJson) {
		if (p != null) {
			try {

				double longitude = p.getLongitude();
				double latitude = p.getLatitude();
				double altitude = p.getAltitude();

				// A coordinate of exactly 0.0 gets "S" or "W", because only values above zero
				// switch the reference. For example, latitude -33.9 gives "S" with magnitude 33.9
				// and longitude 151.2 gives "E".
				String latitudeRef = "S";
				if (latitude > 0.0) {
					latitudeRef = "N";
				}

				String longitudeRef = "W";
				if (longitude > 0.0) {
					longitudeRef = "E";
				}

				longitude = Math.abs(longitude);

				String latitudeString = AppState.formatGpsCoordinate(Math.abs(latitude));
				String longitudeString = AppState.formatGpsCoordinate(longitude);

				ExifInterface exif = new ExifInterface(exportfile);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeString);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeString);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);

				// Altitude is written as a whole number of its magnitude, with reference "1" below
				// zero. For example, -12.7 gives "12" with reference "1", and 0 gives "0" with
				// reference "0".
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,String.valueOf((int) Math.abs(altitude)));

				if (altitude < 0)
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
				else
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
				exif.saveAttributes();

			} catch (IOException e) {

			}
		}

		if (p != null) {
			try {
				double compass = p.getDirection();
				// The metadata JSON is Base64-encoded and wrapped as {"data_base64": ...} before
				// being stored as the user comment. When the wrapped text exceeds 1024 characters,
				// the native buffer is raised to its length first.
				String comment = otherJson.toString();
				{
					JSONObject dataJson = new JSONObject();
					dataJson.put("data_base64",Base64Encoder.encode(comment.getBytes()));
					comment = dataJson.toString();
				}
				// The native calls form a sequence: allocInit on the file, the writes, saveJPEG,
				// then dealloc. An exception at any step is logged and the rest of the sequence is
				// skipped.
				NativeExif.allocInit(exportfile);
				if (comment.length() > 1024) {
					NativeExif.setMaxBufferSize(comment.length());
				}
				NativeExif.writeGPSImageDirection((float) compass);
				NativeExif.writeGPSImageDirectionRef('M');
				NativeExif.writeUserComment(comment);
				NativeExif.saveJPEG(exportfile);
				NativeExif.dealloc();
			} catch (Exception e) {
				Log.e("", "Error:" + e.getMessage());
			}
		}
	}

	private void showShareDialog(final String folderPath) {

		// Positive starts an anonymous upload of the given folder, neutral opens sign-in with
		// request code 1 (handled in onActivityResult), and cancel falls through to the no-op
		// default.
		OnClickListener answerListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					UploadTask upload = new UploadTask(ViewerActivity.this);
					upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { folderPath });
				}
					break;
				case DialogInterface.BUTTON_NEUTRAL: {
					Intent activityIntent = new Intent(ViewerActivity.this,
							SignInActivity.class);
					startActivityForResult(activityIntent, 1);
				}
					break;

				default:
					break;
				}
			}
		};
		String message = getResources()
				.getString(
						R.string.sharing_a_link_to_an_interactive_panorama_requires_uploading_it_to_welletor);
		new AlertDialog.Builder(ViewerActivity.this)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.anonymous_upload),
						answerListener)
				.setNeutralButton(
						getResources().getString(R.string.sign_in_sign_up),
						answerListener)
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						answerListener).show();
	}

	/**
	 * Returns null when url.txt is missing, unreadable or holds no entry for this folder.
	 */
	final String getShareUrl() {
		String link = null;
		File urlFile = new File(dataFolderPath + "/" + "url.txt");

		if (!urlFile.exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		LinkedHashMap<String, String> urls = null;
		try {
			fis = new FileInputStream(urlFile);
			ois = openMapStream(fis);
			urls = (LinkedHashMap<String, String>) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			return null;
		}

		// Keys in url.txt end with a slash, so one is added when absent; both "/a/pano" and
		// "/a/pano/" look up "/a/pano/".
		boolean addSlash = !dataFolderPath.endsWith("/");
		if (urls == null) {
			return null;
		} else {
			link = urls.get(dataFolderPath + (addSlash ? "/" : ""));
		}

		return link;
	}

	/**
	 * Unlike getShareUrl, the key here is dataFolderPath exactly as given. The result is also null
	 * when the recorded JPEG no longer exists.
	 */
	final String getExistingLink() {
		String jpegLink = null;
		File jpgLinkFile = new File(dataFolderPath + "/"
				+ "link.txt");
		if (!jpgLinkFile.exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		LinkedHashMap<String, String> paths = null;
		try {
			fis = new FileInputStream(jpgLinkFile);
			ois = openMapStream(fis);
			paths = (LinkedHashMap<String, String>) ois.readObject();
			ois.close();
			fis.close();
			if (paths == null) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		jpegLink = paths.get(dataFolderPath);
		if (jpegLink == null) {
			return null;
		} else {
			File linkImageFile = new File(jpegLink);
			if (!linkImageFile.exists()) {
				return null;
			}
		}
		return jpegLink;
	}

	final void shareLink(String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(intent,
				getString(R.string.share_url_msg)));
	}

	private void confirmDiscard() {
		// The same listener handles both buttons; cancel and discard are told apart inside
		// DiscardDialogListener.
		dialogClickListener = new DiscardDialogListener(this);

		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getString(R.string.are_you_sure))
				.setPositiveButton(getString(R.string.discard_and_delete),
						dialogClickListener)
				.setNegativeButton(getString(R.string.cancel),
						dialogClickListener).show();
	}

	/**
	 * Same read as loadMap, but for any folder passed in. It returns null when other.txt is absent
	 * or cannot be read.
	 */
	final LinkedHashMap loadOtherData(String folderPath) {
		LinkedHashMap otherMap = null;
		File file = new File(folderPath + "/other.txt");
		if (!file.exists()) {
			return otherMap;
		}
		FileInputStream fis = null;
		ObjectInputStream os = null;
		try {
			fis = new FileInputStream(file);
			os = openMapStream(fis);
			otherMap = (LinkedHashMap) os.readObject();
			os.close();
			fis.close();
		} catch (Exception e) {
		}
		return otherMap;
	}

	/**
	 * Held in a field so that onPause and onResume can remove the same instance before
	 * rescheduling it.
	 */
	Runnable hideHintRunnable = new Runnable() {
		@Override
		public void run() {
			panoramaViewer.hideHint();
		}
	};

	Runnable showLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			panoramaViewer.showLoading();
		}
	};

	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			panoramaViewer.refresh();
		}
	};

	final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads a serialized map from the current data folder. It returns null for a missing file, and
	 * also for any read or class-check error, because that error is swallowed.
	 */
	private LinkedHashMap loadMap(String fName) {
		LinkedHashMap map = null;
		File file = new File(dataFolderPath + "/" + fName);
		if (!file.exists()) {
			return map;
		}

		FileInputStream fis = null;
		ObjectInputStream os = null;
		try {
			fis = new FileInputStream(file);
			os = openMapStream(fis);
			map = (LinkedHashMap) os.readObject();
			os.close();
			fis.close();
		} catch (Exception e) {
		}
		return map;
	}

	/**
	 * resolveClass runs for every class descriptor in the stream. Any class outside MAP_CLASSES
	 * ends the read with InvalidClassException, which the callers turn into a null result.
	 */
	private static ObjectInputStream openMapStream(FileInputStream fis) throws IOException {
		return new ObjectInputStream(fis) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!MAP_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName());
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Overwrites the whole file rather than appending; a write error is swallowed, leaving the
	 * caller with no signal.
	 */
	private void saveMap(LinkedHashMap map, String fName) {

		File mapFile = new File(dataFolderPath + "/" + fName);
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			fos = new FileOutputStream(mapFile, false);
			os = new ObjectOutputStream(fos);
			os.writeObject(map);
			os.flush();
			os.close();
			fos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Initialized at construction, so it is ready before onCreate passes it to createView.
	 */
	private ViewerListener2 viewerCallback = new ViewerCallback(this);
}
