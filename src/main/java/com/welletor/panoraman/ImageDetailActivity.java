/*
 * Shows one panorama in a GL viewer above an info panel, and handles sharing, uploading, voting,
 * favouriting and visibility changes for it. The panorama comes from one of three sources: a local
 * capture folder, a linked image file, or an online listing. The flags isLocal and isLinked
 * (neither set means online) choose which of the three panorama fields is filled and which viewer
 * onResume builds, and almost every method branches on them in that order. Network work runs in
 * AsyncTask subclasses whose onPostExecute updates the views and models. Uploads save the returned
 * short link in a serialized map in url.txt, and orientation changes switch between a compact
 * portrait layout and a fullscreen landscape one.
 */
package com.welletor.panoraman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.camera.FileScanner;
import com.welletor.camera.ImportViewer;
import com.welletor.camera.ImportViewerListener;
import com.welletor.camera.PanoramaViewer;
import com.welletor.camera.PanoramaViewerListener;
import com.welletor.exif.NativeExif;
import com.welletor.panoraman.error.Base64Decoder;
import com.welletor.panoraman.error.BillingClient;
import com.welletor.panoraman.error.BillingResult;
import com.welletor.panoraman.error.ProductDetails;
import com.welletor.panoramaf.R;
import com.welletor.panoraman.ui.LocationEditActivity;
import com.squareup.picasso.Picasso;
import com.nativesystem.DMDXMP;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here. onCreate binds views, picks the panorama source and fills the
 * static info. onStart loads the preview image and the location and, for online items, starts the
 * voter and favouriter lookups. onResume builds a new viewer every time and applies the layout for
 * the current rotation. Viewer callbacks then remove the preview and finish any pending save or
 * export.
 */
public class ImageDetailActivity extends AppCompatActivity {

	/**
	 * Static so that another screen can set it before this one opens. When true, onCreate removes
	 * the preview image at once and onViewerReady has the viewer re-render the local preview, then
	 * clears the flag, so it affects only the next viewer start.
	 */
	public static boolean viewerRestartPending = false;

	private FrameLayout viewerContainer;
	private ImageView detailImage;
	private PanoramaViewer panoramaViewer;
	private ImportViewer importViewer;
	private View viewerView;
	/**
	 * Both folders sit under the app's external cache directory. onCreate refills the assets
	 * folder through copyViewerAssets, and the cache folder gets one subfolder per online public
	 * id in onResume.
	 */
	private String viewerAssetsDir, viewerCacheDir;
	private LinearLayout buttonsLayout;
	private ImageView upvoteButton, favoriteButton, shareButton, publicButton, editButton, reportButton;
	private Button fovButton;
	private SeekBar fovSeekBar;
	private ScrollView contentScroll;
	private CircularImageView ownerPhoto;
	private TextView panoramaNameText, ownerNameText, creationTimeText, viewsText, locationText, upvotesText,
			favoritesText, tagsText, descriptionText, tagsTitleText, descriptionTitleText;
	private ImageView ownerIcon, viewsIcon, locationIcon, upvotesIcon, favoritesIcon;
	/**
	 * True from the moment onViewerReady asks the viewer to re-render the preview until
	 * onImageSaved handles that save; it tells onImageSaved which of its two possible saves has
	 * just finished.
	 */
	private boolean pendingImageLoad;
	private ProgressDialog progressDialog;
	/**
	 * Scratch folder for the frames ImportViewer exports before a linked upload. Every export path
	 * deletes it and creates it again, so only the current export's frames and data.txt are in it.
	 */
	private String tempDir;
	/**
	 * Carries the chosen request type from the menu or dialog to the UploadLinkedTask started in
	 * onExportFinished after the frame export: 1 opens the share chooser and 2 copies the link to
	 * the clipboard.
	 */
	private int pendingAction;
	private float density;
	/**
	 * Display width in the device's rotation-0 or rotation-180 orientation; when the screen is
	 * turned sideways, the height is taken instead.
	 */
	private int screenWidthPixels;
	/**
	 * The first four flags are read from preferences in loadPreferences on every resume.
	 * pendingExport marks the viewer's next saved image as the gallery copy, and inLandscape
	 * records which layout was applied last, so a landscape request is ignored while already in
	 * landscape.
	 */
	private boolean uploadedPrivate, cardboardMode, copyToGallery, useExternalSdCard, pendingExport, inLandscape;
	/**
	 * Billing client; purchaseListener ignores results while this is null.
	 */
	private BillingClient mHelper;
	private ProgressDialog galleryProgressDialog;
	/**
	 * Target file of the gallery copy. It is set just before saveImage and read again when that
	 * save reports back, both for link.txt and by writeMetadata, which writes the XMP header into
	 * this file.
	 */
	private String exportPath;

	/**
	 * Only one of the three panorama fields is used, chosen by isLocal and isLinked. allowEdit
	 * shows the edit and visibility buttons on an online panorama instead of report, and
	 * showUserPicture shows the owner's round photo.
	 */
	public PanoramaInfo onlinePanorama;
	public LocalPanorama localPanorama;
	public LinkedPanoramaItem linkedPanorama;
	public boolean isLocal, isLinked, allowEdit, showUserPicture;

	/**
	 * Built on the first signed-out favourite tap and reused afterwards; its button handlers
	 * dismiss the stored dialog rather than the one passed in.
	 */
	AlertDialog.Builder signInDialogBuilder;
	AlertDialog signInDialog;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it (delayed orientation
	 * resets, removing the preview image) run on the UI thread.
	 */
	private Handler handler;

	/**
	 * Mirrors FLAG_KEEP_SCREEN_ON, which is set only by the landscape layout;
	 * updateControlsForRotation enables the FOV button only while this is true.
	 */
	private boolean keepScreenOn = false;
	/**
	 * Both flags are set from the ImportViewer type in updateControlsForRotation. A cylinder sets
	 * cylinderMode, so the FOV button toggles the slider; a sphere sets sphereToggleAllowed, so
	 * the button switches between sphere and cylinder.
	 */
	private boolean sphereToggleAllowed = false;
	private boolean cylinderMode = false;
	private boolean adFreePurchased = false;

	/**
	 * Set after a successful edit so that leaving through the home button reports RESULT_OK to the
	 * caller.
	 */
	private boolean infoChanged = false;
	/**
	 * True when the linked directory already holds data.txt. In that case
	 * updateControlsForRotation copies the viewer's own type and FOV into the item instead of
	 * pushing the item's values into the viewer.
	 */
	private boolean importHasData = false;
	private boolean landscapeUnused = false;
	/**
	 * True only while landscape was forced by a viewer request rather than by turning the device.
	 * While it is set, back returns to portrait instead of leaving the screen.
	 */
	private boolean mIsManualLandscape = false;
	/**
	 * Last line counts seen by the three global layout listeners. Starting at -1 makes sure the
	 * first layout pass applies its rules.
	 */
	private int locationLineCount = -1, upvotesLineCount = -1, favoritesLineCount = -1;

	BillingClient.BillingCallback billingSetupListener = new BillingClient.BillingCallback() {
	};

	private Runnable emptyRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Only a successful purchase of the ad-free product sets adFreePurchased; failures and other
	 * products leave it unchanged.
	 */
	BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, ProductDetails purchase) {
			if (mHelper != null && !result.isFailure() && purchase.getSku().equals("iap_ad_free2")) {
				adFreePurchased = true;
			}
		}
	};

	/**
	 * Reads the system auto-rotate setting. A value of 1 means on, and any error while reading
	 * counts as off, so no delayed hand-back is scheduled.
	 */
	private boolean isAutoRotateEnabled() {
		try {
			return Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		} catch (Exception ie) {
			return false;
		}
	}

	/**
	 * Back first undoes a forced landscape: it locks portrait, restores the portrait layout and,
	 * if auto-rotate is on, hands orientation back to the sensor 2500 ms later. Only a back press
	 * outside forced landscape waits for the GL viewer to stop and leaves.
	 */
	@Override
	public void onBackPressed() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.e("pano", "mIsManualLandscape: " + mIsManualLandscape);
		if (mIsManualLandscape) {
			mIsManualLandscape = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			applyPortraitLayout();
			if (ImageDetailActivity.this.isAutoRotateEnabled()) {
				handler.postDelayed(new Runnable() {
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}
				}, 2500);
			}
		} else {
			stopViewer();
			super.onBackPressed();
		}
	}

	/**
	 * Waits on whichever viewer is active; isLinked picks the ImportViewer, otherwise the
	 * PanoramaViewer. It is called before leaving so the GL work is finished first.
	 */
	public void stopViewer() {
		if (!isLinked) {
			Log.e("pano", "waitGL1");
			panoramaViewer.waitGL();
		} else {
			Log.e("pano", "waitGL2");
			importViewer.waitGL();
		}
	}

	/**
	 * Request 11 comes from the edit screen opened by editTouchListener. On OK the returned item
	 * replaces whichever panorama field is active, and the title, info views and location are
	 * refreshed; result code 1 is passed on to the caller and closes this screen. Request 12 comes
	 * from ExportActivity for a flat share and shares the file that export recorded, if any.
	 * Request 10 (account screen) only reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 11:
			if (resultCode == RESULT_OK) {
				infoChanged = true;
				if (isLocal)
					localPanorama = (LocalPanorama) data.getSerializableExtra("panorama_item");
				else if (isLinked)
					linkedPanorama = (LinkedPanoramaItem) data.getSerializableExtra("panorama_item");
				else
					onlinePanorama = (PanoramaInfo) data.getSerializableExtra("panorama_item");
				updateActionBarTitle();
				updateInfoViews();
				loadLocation();
			} else if (resultCode == 1) {
				setResult(1);
				finish();
			}
			break;
		case 12: {
			String url = loadSavedLink(localPanorama.getDirectory());
			if (url != null)
				shareImageFile(url);
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The timestamp is in seconds, not milliseconds, so it is scaled by 1000 before being
	 * formatted as abbreviated month, day and year.
	 */
	private String formatTimestamp(long timestamp) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(timestamp * 1000);
		String date = DateFormat.format("MMM dd, yyyy", cal).toString();
		return date;
	}

	private String formatDate(Date date) {
		return DateFormat.format("MMM dd, yyyy", date).toString();
	}

	/**
	 * Embeds the panorama's details into an exported JPEG in three passes. NativeExif writes the
	 * Base64-wrapped JSON as the EXIF user comment together with the compass direction. An XMP
	 * header with image size and horizontal FOV is added when data.txt gives a positive fovx.
	 * Finally ExifInterface writes the GPS tags and the orientation value read from the file. Each
	 * pass catches its own errors, so a failure in one still lets the later ones run.
	 */
	private void writeMetadata(LocalPanorama pano, String filepath, JSONObject dmdpart) {
		String jsonString = "";
		if (pano != null) {
			try {
				double direction = pano.getDirection();
				jsonString = dmdpart.toString();

				JSONObject jsonWrap = new JSONObject();
				// Wrapping the JSON in Base64 inside a one-key object keeps the comment plain
				// ASCII, whatever characters the title or description contain.
				jsonWrap.put("data_base64", Base64Decoder.encode(jsonString.getBytes()));
				jsonString = jsonWrap.toString();

				NativeExif.allocInit(filepath);
				// The EXIF buffer must be large enough for the user comment
				if (jsonString.length() > 1024) {
					NativeExif.setMaxBufferSize(jsonString.length());
				}

				NativeExif.writeGPSImageDirection((float) direction);
				// 'M' is the EXIF reference for a direction measured from magnetic north.
				NativeExif.writeGPSImageDirectionRef('M');
				NativeExif.writeUserComment(jsonString);
				NativeExif.saveJPEG(filepath);
				NativeExif.dealloc();
			} catch (Exception ne) {
				Log.e("", "Error:" + ne.getMessage());
			}
		}

		// The default "6" (the EXIF code for a 90° clockwise rotation) survives only when
		// ExifInterface cannot open the file; a readable file without the tag yields null here
		// instead.
		String orientation = "6";
		try {
			ExifInterface exif = new ExifInterface(filepath);
			orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			Log.e("pano", "Ori:" + orientation);
		} catch (Exception e) {
		}
		String type = null;
		int fovx = 0;

		InputStream fis = null;
		try {
			fis = new FileInputStream(pano.getDirectory() + "/" + "data.txt");
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);

			String data = "";

			// data.txt holds tab-separated key/value lines, and only lines that split into exactly
			// two fields count. For example, "fovx\t120" sets fovx to 120, while a line with an
			// extra tab is skipped, and a missing file leaves fovx at 0.
			do {
				data = bufferedReader.readLine();
				if (data != null) {
					String[] dataArray = data.split("\t");

					if (dataArray != null && dataArray.length == 2) {
						if (dataArray[0].equals("fovx"))
							fovx = Integer.parseInt(dataArray[1]);
						if (dataArray[0].equals("type"))
							type = dataArray[1];
					}
				}
			} while (data != null);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
		// no pixels, so the size of the export is known without loading it.
		if (fovx > 0) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			Bitmap b = BitmapFactory.decodeFile(exportPath, opt);
			if (b == null) {
				Log.e("pano", "errorro");
			} else
				b.recycle();
			int outWidth = opt.outWidth;
			int outHeight = opt.outHeight;

			try {
				// Height is passed before width, and the same wrapped JSON that went into the EXIF
				// comment is placed in the XMP header.
				DMDXMP.writeXMPHeader(exportPath, outHeight, outWidth, true,
						fovx, jsonString);
			} catch (Exception e) {
				Log.e("pano", "XMP err: " + e.getMessage());
			}
		}

		try {

			ExifInterface exif = new ExifInterface(filepath);

			if (pano != null) {

				// Signs become reference letters and the values are stored as absolutes. For
				// example, latitude -33.9 becomes "S" with 33.9 and longitude 151.2 becomes "E"
				// with 151.2; exactly 0 counts as "W" or "S".
				double longitude = pano.getLongitude();
				double latitude = pano.getLatitude();
				double altitude = pano.getAltitude();

				String longitudeRef;
				String latitudeRef;
				if (longitude > 0) {
					longitudeRef = "E";
				} else {
					longitudeRef = "W";
				}

				if (latitude > 0)
					latitudeRef = "N";
				else
					latitudeRef = "S";

				longitude = Math.abs(longitude);
				latitude = Math.abs(latitude);
				String gpsLatitude = AppConstants.toGpsString(latitude);
				String gpsLongitude = AppConstants.toGpsString(longitude);

				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gpsLatitude);

				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);

				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gpsLongitude);

				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);

				// Altitude is truncated to whole metres and its sign moves to the ref tag: -12.7
				// is written as "12" with ref "1", the EXIF code for below sea level, and 250.4 as
				// "250" with ref "0".
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
						String.valueOf((int) Math.abs(altitude)));

				if (altitude < 0)
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
				else
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
			}

			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		} catch (IOException ie) {
		}
	}

	/**
	 * Depth-first: children go before their parent, because File.delete removes only empty
	 * directories. A plain file is simply deleted, and null does nothing.
	 */
	private void deleteRecursively(File dir) {
		if (dir != null && dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File child : children)
				deleteRecursively(child);
		}

		if (dir != null)
			dir.delete();
	}

	/**
	 * Decodes the whole JPEG into memory, rotates it 90° clockwise, and overwrites the same file
	 * at JPEG quality 90. The source bitmap is recycled once the rotated copy exists, so only one
	 * extra full-size bitmap is held at a time.
	 */
	private void rotateImageFile(String fname) {
		FileOutputStream out = null;
		try {
			Bitmap b = null;
			try {
				Bitmap bmpOld = BitmapFactory.decodeFile(fname);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				b = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
				bmpOld.recycle();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				out = new FileOutputStream(fname, false);
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Uploads a local capture folder as a multipart form: data.txt, the numbered source frames it
	 * counts, and the metadata fields. A successful reply carries an id that becomes the short
	 * link saved in the folder's url.txt. The request type then decides between the share chooser
	 * (1) and a clipboard copy (2).
	 */
	private class UploadLocalTask extends AsyncTask<LocalPanorama, Integer, String> {

		int mRequestType = 0;
		LocalPanorama panorama;
		String error, status;
		ProgressDialog progressDialog;

		public UploadLocalTask(int requestType) {
			mRequestType = requestType;
		}

		/**
		 * Blank means null, empty or whitespace only: "  " yields def, while " a " is returned
		 * untouched with its spaces.
		 */
		private String checkValue(String text, String def) {
			if (text == null || text.isEmpty() || text.trim().isEmpty())
				return def;
			else
				return text;
		}

		/**
		 * Maps the server's error codes to short numbered suffixes for the toast. Unknown codes
		 * and null give an empty string, so only the generic message shows.
		 */
		private String getErrorMessage(String error) {
			if (error != null) {
				if (error.equals("NO_AUTH"))
					return "(error 1)";
				if (error.equals("BAD_DATA"))
					return "(error 2)";
				if (error.equals("NO_UPLOADS"))
					return "(error 3)";
				if (error.equals("BAD_UPLOAD"))
					return "(error 4)";
				if (error.equals("MISSING_UPLOAD"))
					return "(error 5)";
				if (error.equals("INCOMPLETE_REQUEST"))
					return "(error 6)";
				if (error.equals("BAD_ASP"))
					return "(error 7)";
				if (error.equals("IMPOSSIBLE_VALUES"))
					return "(error 8)";
				if (error.equals("BAD_REQUEST"))
					return "(error 9)";
				if (error.equals("NO_PDIR"))
					return "(error 10)";
			}
			return "";
		}

		/**
		 * Trims each comma-separated tag and drops empty ones: "a, ,b" becomes "a,b". Null or
		 * empty input is returned unchanged.
		 */
		private String prepareTags(String tags) {
			String temp = tags;
			if (tags != null && !tags.isEmpty()) {
				tags = tags.trim();
				String[] parts = tags.split(",");
				temp = "";
				for (int i = 0; i < parts.length; i++) {
					String tag = parts[i].trim();
					if (!tag.isEmpty()) {
						temp += tag;
						if (i < parts.length - 1)
							temp += ",";
					}
				}
			}
			return temp;
		}

		@Override
		protected String doInBackground(LocalPanorama... params) {
			panorama = params[0];
			MultipartUploader multipart;
			try {
				multipart = new MultipartUploader(ImageDetailActivity.this,
						"https://www.panohost.example/php/upload.php?android=1", "UTF-8");
			} catch (Exception e) {
				multipart = null;
			}
			try {
				Log.e("pano", "upload6");
				File keyFile = new File(panorama.getDirectory() + "/" + "data.txt");
				multipart.addFilePart("data", keyFile);

				int numberImages;
				try {
					InputStream instream = new FileInputStream(keyFile);
					InputStreamReader dataReader = new InputStreamReader(instream);
					BufferedReader dataFile = new BufferedReader(dataReader);
					String keyLine = dataFile.readLine();
					instream.close();
					// The frame count is the trailing digits of data.txt's first line, which must
					// also contain a non-digit before them: "images\t12" gives 12. A line that is
					// all digits, has no trailing digits, or cannot be read gives 0 frames.
					Pattern regex = Pattern.compile("[^0-9]+([0-9]+)$");
					Matcher matcher = regex.matcher(keyLine);
					numberImages = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
				} catch (Exception e) {
					Log.e("", e.getMessage() != null ? e.getMessage() : "null");
					numberImages = 0;
				}

				Log.e("", "Number Images:" + numberImages);

				for (int i = 0; i < numberImages; i++) {
					// Frame names are zero-padded to four digits: index 3 becomes 0003+0.jpeg and
					// index 12 becomes 0012+0.jpeg.
					String photoFilename = String.format(Locale.US, "00%02d+0.jpeg", i);
					photoFilename = panorama.getDirectory() + "/" + photoFilename;
					File imageFile = new File(photoFilename);
					multipart.addFilePart("uploaded_file[]", imageFile);
				}

				PackageInfo pInfo;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					pInfo = null;
				}

				// Numbers concatenated onto "" are never blank, so checkValue passes them through
				// unchanged. Only the text fields can fall back to a default; for example, a blank
				// title is sent as Untitled.
				String pano = checkValue(panorama.getTitle(), "Untitled");
				String tags = prepareTags(checkValue(AppConstants.joinTags(panorama.getTags()), ""));
				String description = checkValue(panorama.getDescription(), "");
				String latitude = checkValue("" + panorama.getLatitude(), "0.0");
				String longitude = checkValue("" + panorama.getLongitude(), "0.0");
				String altitude = checkValue("" + panorama.getAltitude(), "0.0");
				String direction = checkValue("" + panorama.getDirection(), "-1");
				String ctime = checkValue("" + panorama.getCreationTime(), "0");

				// Device fields prefer what was recorded with the capture and fall back to this
				// device's Build values and the installed app version, or "n-a" if the package
				// lookup fails.
				String model_manufacturer = checkValue(panorama.getDeviceModel(), Build.MANUFACTURER);
				String model_osname = checkValue(panorama.getDeviceOsName(), "Android");
				String model_osversion = checkValue(panorama.getDeviceOsVersion(),
						Build.VERSION.RELEASE + ", " + Build.DISPLAY);
				String model_machine_name = checkValue(panorama.getDeviceMachineName(), Build.PRODUCT);
				String model_hardware_name = checkValue(panorama.getDeviceHwModel(), Build.MODEL);
				String model_app_version = checkValue(panorama.getAppVersion(),
						"P" + (pInfo != null ? pInfo.versionName : "n-a"));

				// The device fields are joined like a query string and Base64-encoded into the
				// single meta field. Base64.DEFAULT breaks its output into lines of 76 characters.
				String platform_device = "device_model=" + model_manufacturer
						+ "&device_osname=" + model_osname
						+ "&device_osversion=" + model_osversion
						+ "&device_machname=" + model_machine_name
						+ "&device_hwmodel=" + model_hardware_name
						+ "&app_version=" + model_app_version;

				byte[] encodedBytes = Base64.encode(platform_device.getBytes(), Base64.DEFAULT);

				platform_device = new String(encodedBytes);

				// The key field is added only for anonymous uploads.
				if (!AppConstants.isLoggedIn)
					multipart.addFormField("api_key", "API_KEY_PLACEHOLDER");
				multipart.addFormField("pano", pano);
				multipart.addFormField("tags", tags);
				multipart.addFormField("description", description);

				// A panorama goes up private only when the preference asks for it and the user is
				// signed in; every anonymous upload is public.
				if (uploadedPrivate && AppConstants.isLoggedIn) {
					multipart.addFormField("pub", Integer.toString(0));
				} else {
					multipart.addFormField("pub", Integer.toString(1));
				}

				multipart.addFormField("lat", latitude);
				multipart.addFormField("lon", longitude);
				multipart.addFormField("altitude", altitude);
				multipart.addFormField("direction", direction);
				multipart.addFormField("ctime", ctime);
				multipart.addFormField("meta", platform_device);

				// Progress jumps from 50 to 100 around finish(), which sends the whole request and
				// waits for the reply, so nothing finer is reported.
				progressDialog.setProgress(50);
				String uploadresult = multipart.finish();
				progressDialog.setProgress(100);

				if (uploadresult != null) {
					Log.e("", "response: " + uploadresult);
					// The reply is parsed as JSON with a status field. A missing status or epid
					// throws JSONException, which the outer catch turns into null.
					JSONObject jResult = new JSONObject(uploadresult);
					if (jResult != null) {
						status = jResult.getString("status");
						if (status != null) {
							if (status.equals("ok")) {
								return jResult.getString("epid");
							}
							if (status.equals("error")) {
								error = jResult.getString("error");
							}
						}
					}
				}
				return null;
			} catch (Exception ge) {
				Log.e("", ge.getMessage() == null ? "null" : ge.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("status", "success");

				String url = "http://short.panohost.example/" + result;

				// The map key must end in exactly one slash to match loadLocalUrl: "/x/pano"
				// becomes "/x/pano/", while a directory already ending in "/" is kept as it is.
				boolean needSlash = false;
				if (!panorama.getDirectory().endsWith("/"))
					needSlash = true;

				LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
				linkMap.put(panorama.getDirectory() + (needSlash ? "/" : ""), url);
				saveLinkMap(linkMap, panorama.getDirectory() + "/url.txt");

				switch (mRequestType) {
				case 1:
					shareUrl(url);
					break;
				case 2: {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", url);
					clipboard.setPrimaryClip(clip);

					Toast.makeText(ImageDetailActivity.this,
							R.string.the_url_is_copied_to_your_clipboard,
							Toast.LENGTH_SHORT).show();
					break;
				}
				}
			} else {
				HashMap<String, String> data = new HashMap<String, String>();
				if (this == null || isFinishing())
					return;

				if (isCancelled()) {
					data.put("status", "canceled");
				} else if (error != null) {
					data.put("status", error);
					Toast.makeText(ImageDetailActivity.this,
							getResources().getString(R.string.could_not_establish_a_connection) + " " + getErrorMessage(error),
							Toast.LENGTH_SHORT).show();
				} else {
					data.put("status", status);
					Toast.makeText(ImageDetailActivity.this,
							R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ImageDetailActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(
					R.string.uploading_to_welletor));
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cancel(true);
						}
					});
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

	}

	/**
	 * Same upload as UploadLocalTask for a linked image, taking the item and a Boolean. With true,
	 * the image file itself goes up with the linked directory's data.txt. With false, the frames
	 * ImportViewer exported to the scratch folder go up with that folder's data.txt. The link is
	 * saved under the image file path in the linked directory's url.txt.
	 */
	private class UploadLinkedTask extends AsyncTask<Object, Integer, String> {

		int mRequestType = 0;
		LinkedPanoramaItem panorama;
		String error, status;
		ProgressDialog progressDialog;
		String tempDir;
		String pano;
		String dir;
		Boolean hasData;

		public UploadLinkedTask(int requestType) {
			mRequestType = requestType;
		}

		private String checkValue(String text, String def) {
			if (text == null || text.isEmpty() || text.trim().isEmpty())
				return def;
			else
				return text;
		}

		private String getErrorMessage(String error) {
			if (error != null) {
				if (error.equals("NO_AUTH"))
					return "(error 1)";
				if (error.equals("BAD_DATA"))
					return "(error 2)";
				if (error.equals("NO_UPLOADS"))
					return "(error 3)";
				if (error.equals("BAD_UPLOAD"))
					return "(error 4)";
				if (error.equals("MISSING_UPLOAD"))
					return "(error 5)";
				if (error.equals("INCOMPLETE_REQUEST"))
					return "(error 6)";
				if (error.equals("BAD_ASP"))
					return "(error 7)";
				if (error.equals("IMPOSSIBLE_VALUES"))
					return "(error 8)";
				if (error.equals("BAD_REQUEST"))
					return "(error 9)";
				if (error.equals("NO_PDIR"))
					return "(error 10)";
			}
			return "";
		}

		private String prepareTags(String tags) {
			String temp = tags;
			if (tags != null && !tags.isEmpty()) {
				tags = tags.trim();
				String[] parts = tags.split(",");
				temp = "";
				for (int i = 0; i < parts.length; i++) {
					String tag = parts[i].trim();
					if (!tag.isEmpty()) {
						temp += tag;
						if (i < parts.length - 1)
							temp += ",";
					}
				}
			}
			return temp;
		}

		@Override
		protected String doInBackground(Object... params) {
			panorama = (LinkedPanoramaItem) params[0];
			tempDir = Environment.getExternalStorageDirectory().getPath()
					+ "/Panoramas/.temp/";

			// pano holds the image file path, which also serves as the link map key; dir is the
			// linked directory holding data.txt.
			pano = panorama.getFilePath();
			dir = panorama.getLinkedDirectory();
			hasData = (Boolean) params[1];

			MultipartUploader multipart;
			try {
				multipart = new MultipartUploader(ImageDetailActivity.this,
						"https://www.panohost.example/php/upload.php?android=1", "UTF-8");
			} catch (Exception e) {
				multipart = null;
			}
			try {
				File keyFile = null;
				// importListener passes true for sphere panoramas, so only those send the single
				// image; other types send the exported frames.
				if (hasData) {
					Log.e("pano", "upload4");
					keyFile = new File(dir + "/" + "data.txt");
					multipart.addFilePart("data", keyFile);
					File image = new File(pano);
					multipart.addFilePart("uploaded_file[]", image);
				} else {
					Log.e("pano", "upload5");
					keyFile = new File(tempDir + "/" + "data.txt");
					multipart.addFilePart("data", keyFile);

					int numberImages = 0;
					try {
						InputStream instream = new FileInputStream(keyFile);
						InputStreamReader dataReader = new InputStreamReader(
								instream);
						BufferedReader dataFile = new BufferedReader(dataReader);
						String keyLine = dataFile.readLine();

						instream.close();

						Pattern regex = Pattern.compile("[^0-9]+([0-9]+)$");
						Matcher matcher = regex.matcher(keyLine);
						if (matcher.find()) {
							numberImages = Integer.parseInt(matcher.group(1));
						}

					} catch (Exception e) {
						Log.e("",
								e.getMessage() != null ? e.getMessage()
										: "null");
					}

					for (int i = 0; i < numberImages; i++) {
						String photoFilename = tempDir + "/" + String.format(Locale.US,
								"00%02d+0.jpeg", i);
						File imageFile = new File(photoFilename);
						multipart.addFilePart("uploaded_file[]", imageFile);
					}
				}

				PackageInfo pInfo;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					pInfo = null;
				}

				String title = checkValue(panorama.getItemName(), "Untitled");
				String tags = prepareTags(checkValue(AppConstants.joinTags(panorama.getTags()), ""));
				String description = checkValue(panorama.getDescription(), "");
				String latitude = checkValue("" + panorama.getLatitude(), "0.0");
				String longitude = checkValue("" + panorama.getLongitude(), "0.0");
				String altitude = checkValue("" + panorama.getAltitude(), "0.0");
				String direction = checkValue("" + panorama.getDirection(), "-1");
				// Date.getTime gives milliseconds since the epoch, so the ctime here is in
				// milliseconds.
				String ctime = checkValue("" + panorama.getDate().getTime(), "0");

				String model_manufacturer = checkValue(panorama.getDeviceModel(), Build.MANUFACTURER);
				String model_osname = checkValue(panorama.getDeviceOsName(), "Android");
				String model_osversion = checkValue(panorama.getDeviceOsVersion(),
						Build.VERSION.RELEASE + ", " + Build.DISPLAY);
				String model_machine_name = checkValue(panorama.getDeviceMachName(), Build.PRODUCT);
				String model_hardware_name = checkValue(panorama.getDeviceHwModel(), Build.MODEL);
				String model_app_version = checkValue(panorama.getAppVersion(),
						"P" + (pInfo != null ? pInfo.versionName : "n-a"));

				String platform_device = "device_model=" + model_manufacturer
						+ "&device_osname=" + model_osname
						+ "&device_osversion=" + model_osversion
						+ "&device_machname=" + model_machine_name
						+ "&device_hwmodel=" + model_hardware_name
						+ "&app_version=" + model_app_version;

				byte[] encodedBytes = Base64.encode(platform_device.getBytes(), Base64.DEFAULT);

				platform_device = new String(encodedBytes);

				if (!AppConstants.isLoggedIn)
					multipart.addFormField("api_key", "API_KEY_PLACEHOLDER");
				multipart.addFormField("pano", title);
				multipart.addFormField("tags", tags);
				multipart.addFormField("description", description);

				if (uploadedPrivate && AppConstants.isLoggedIn) {
					multipart.addFormField("pub", Integer.toString(0));
				} else {
					multipart.addFormField("pub", Integer.toString(1));
				}

				multipart.addFormField("lat", latitude);
				multipart.addFormField("lon", longitude);
				multipart.addFormField("altitude", altitude);
				multipart.addFormField("direction", direction);
				multipart.addFormField("ctime", ctime);
				multipart.addFormField("meta", platform_device);

				progressDialog.setProgress(50);
				String uploadresult = multipart.finish();
				progressDialog.setProgress(100);

				if (uploadresult != null) {
					Log.e("", "response2: " + uploadresult);
					JSONObject jResult = new JSONObject(uploadresult);
					if (jResult != null) {
						status = jResult.getString("status");
						if (status != null) {
							if (status.equals("ok")) {
								return jResult.getString("epid");
							}
							if (status.equals("error")) {
								error = jResult.getString("error");
							}
						}
					}
				}
				return null;
			} catch (Exception ge) {
				Log.e("", ge.getMessage() == null ? "null" : ge.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("status", "success");

				String url = "http://short.panohost.example/" + result;

				LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
				linkMap.put(pano, url);
				// The linked directory may not exist yet, so it is created before url.txt is
				// written into it.
				File dirFile = new File(panorama.getLinkedDirectory());
				if (!dirFile.exists())
					dirFile.mkdirs();

				Log.e("pano", "k: " + panorama.getLinkedDirectory());
				saveLinkMap(linkMap, panorama.getLinkedDirectory() + "/url.txt");

				switch (mRequestType) {
				case 1:
					shareUrl(url);
					break;
				case 2: {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", url);
					clipboard.setPrimaryClip(clip);

					Toast.makeText(ImageDetailActivity.this,
							R.string.the_url_is_copied_to_your_clipboard,
							Toast.LENGTH_SHORT).show();
					break;
				}
				}
			} else {
				HashMap<String, String> data = new HashMap<String, String>();
				if (this == null || isFinishing())
					return;

				if (isCancelled()) {
					data.put("status", "canceled");
				} else if (error != null) {
					data.put("status", error);
					Toast.makeText(ImageDetailActivity.this,
							getResources().getString(R.string.could_not_establish_a_connection) + " " + getErrorMessage(error),
							Toast.LENGTH_SHORT).show();
				} else {
					data.put("status", status);
					Toast.makeText(ImageDetailActivity.this,
							R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ImageDetailActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(
					R.string.uploading_to_welletor));
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cancel(true);
						}
					});
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

	}

	/**
	 * Overwrites filename with the Java serialization of the map. Write errors are dropped
	 * silently, in which case later lookups simply find no link.
	 */
	private void saveLinkMap(LinkedHashMap<String, String> linkMap, String filename) {
		File dest = new File(filename);
		try {
			FileOutputStream writer = new FileOutputStream(dest, false);
			ObjectOutputStream oos = new ObjectOutputStream(writer);
			oos.writeObject(linkMap);
			oos.flush();

			oos.close();
			writer.close();
		} catch (Exception ioe) {
		}
	}

	/**
	 * Reads link maps against an allow-list: only LinkedHashMap, HashMap and String may appear.
	 * Any other class, and any proxy class, is rejected with InvalidClassException before it is
	 * loaded, and the callers' catch turns that into a null link.
	 */
	private static ObjectInputStream openLinkMapStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(LinkedHashMap.class.getName()) && !name.equals(HashMap.class.getName())
						&& !name.equals(String.class.getName()))
					throw new InvalidClassException(name, "Unexpected class in link map");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in link map");
			}
		};
	}

	/**
	 * Reads link.txt, written after the gallery export, for the exported flat image stored under
	 * the directory plus "/". The path is returned only if that file still exists, so a deleted
	 * export counts as missing; no file, an unreadable map or a missing entry also give null.
	 */
	@SuppressWarnings("unchecked")
	private String loadSavedLink(String dir) {
		String link = null;
		File source = new File(dir + "/link.txt");
		if (source.exists()) {
			try {
				FileInputStream fi = new FileInputStream(source);
				ObjectInputStream oi = openLinkMapStream(fi);
				LinkedHashMap<String, String> linkMap = (LinkedHashMap<String, String>) oi.readObject();
				oi.close();
				fi.close();

				if (linkMap == null)
					return null;

				link = linkMap.get(dir + "/");
				if (link != null) {
					File file = new File(link);
					if (!file.exists())
						link = null;
				}

			} catch (Exception e) {
				return null;
			}
		}

		return link;
	}

	/**
	 * Reads the short link UploadLocalTask saved in url.txt, with the key brought to a single
	 * trailing slash exactly as the saver does. Null means not uploaded yet, or the file could not
	 * be read.
	 */
	private String loadLocalUrl() {
		String link = null;
		File source = new File(localPanorama.getDirectory() + "/url.txt");
		if (source.exists()) {
			try {
				FileInputStream fi = new FileInputStream(source);
				ObjectInputStream oi = openLinkMapStream(fi);
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, String> linkMap = (LinkedHashMap<String, String>) oi.readObject();
				oi.close();
				fi.close();
				if (linkMap == null)
					return null;
				String key = localPanorama.getDirectory();
				if (!key.endsWith("/"))
					key += "/";
				link = linkMap.get(key);
			} catch (Exception e) {
				return null;
			}
		}
		return link;
	}

	/**
	 * Linked links are stored under the image file path rather than a directory, matching
	 * UploadLinkedTask.onPostExecute.
	 */
	private String loadLinkedUrl() {
		String link = null;
		File source = new File(linkedPanorama.getLinkedDirectory() + "/url.txt");
		if (source.exists()) {
			try {
				FileInputStream fi = new FileInputStream(source);
				ObjectInputStream oi = openLinkMapStream(fi);
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, String> linkMap = (LinkedHashMap<String, String>) oi.readObject();
				oi.close();
				fi.close();
				if (linkMap == null)
					return null;
				link = linkMap.get(linkedPanorama.getFilePath());
			} catch (Exception e) {
				return null;
			}
		}
		return link;
	}

	private void shareUrl(String url) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

		startActivity(Intent.createChooser(sharingIntent,
				getResources().getString(R.string.share_url_msg)));
	}

	/**
	 * Called instead of a restart only for configuration changes the activity declares it handles.
	 * The layout follows the new orientation while the viewer objects are kept, and any
	 * orientation other than portrait gets the landscape layout.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyPortraitLayout();
		} else {
			applyLandscapeLayout();
		}
	}

	/**
	 * Neutral copies the existing link. Positive uploads again: a local folder directly, and a
	 * linked image by exporting frames first, after which importListener.onExportFinished starts
	 * the upload with the stored pendingAction.
	 */
	private void showAlreadyUploadedDialog(final String url, final int requestType) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					dialog.dismiss();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", url);
					clipboard.setPrimaryClip(clip);

					Toast.makeText(ImageDetailActivity.this,
							R.string.the_url_is_copied_to_your_clipboard,
							Toast.LENGTH_SHORT).show();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					pendingAction = requestType;
					if (isLocal) {
						new UploadLocalTask(requestType).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, localPanorama);
					} else if (isLinked) {
						// The scratch folder is wiped and recreated, so the frame count and frames
						// read by UploadLinkedTask come only from this export.
						tempDir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";

						File tempDirFile = new File(tempDir);
						if (tempDirFile.exists())
							deleteRecursively(tempDirFile);
						tempDirFile.mkdirs();
						Log.e("pano", "n: " + tempDir);

						// The saving dialog is created once and reused; onExportFinished dismisses
						// it.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(ImageDetailActivity.this);
							progressDialog.setMessage(getString(R.string.text_saving));
							progressDialog.setCancelable(false);
						}

						progressDialog.show();
						importViewer.exportFrames(tempDir);
					}
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.this_panorama_is_already_uploaded)
				.setPositiveButton(R.string.re_upload, dialogClickListener)
				.setNeutralButton(R.string.copy_url, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener)
				.show();
	}

	/**
	 * Offered to signed-out users. Positive starts an anonymous upload the same way as a
	 * re-upload, and neutral opens the account screen with request code 10, which onActivityResult
	 * leaves to super.
	 */
	private void showUploadDialog(final int requestType) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> data = new HashMap<String, String>();
				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					data.put("answer", "login");
					dialog.dismiss();
					Intent accountIntent = new Intent(ImageDetailActivity.this,
							AccountActivity.class);
					accountIntent.putExtra("started_for_result", true);
					startActivityForResult(accountIntent, 10);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					data.put("answer", "cancel");
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					data.put("answer", "upload");
					dialog.dismiss();
					pendingAction = requestType;
					if (isLocal) {
						new UploadLocalTask(requestType).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, localPanorama);
					} else if (isLinked) {
						tempDir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";

						File tempDirFile = new File(tempDir);
						if (tempDirFile.exists())
							deleteRecursively(tempDirFile);
						tempDirFile.mkdirs();
						Log.e("pano", "n: " + tempDir);

						if (progressDialog == null) {
							progressDialog = new ProgressDialog(ImageDetailActivity.this);
							progressDialog.setMessage(getString(R.string.text_saving));
							progressDialog.setCancelable(false);
						}

						progressDialog.show();
						importViewer.exportFrames(tempDir);
					}
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				R.string.sharing_a_link_to_an_interactive_panorama_requires_uploading_it_to_welletor)
				.setPositiveButton(R.string.anonymous_upload, dialogClickListener)
				.setNeutralButton(R.string.sign_in_sign_up, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener)
				.show();
	}

	private void shareImageFile(String filePath) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");

		if (Build.VERSION.SDK_INT >= 24) {
			File media = new File(filePath);
			Uri file = FileProvider.getUriForFile(ImageDetailActivity.this,
					getApplicationContext().getPackageName() + ".dmd.image.share.provider", media);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, file);

		} else
			sharingIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(filePath)));
		startActivity(Intent.createChooser(sharingIntent,
				getResources().getString(R.string.share_image_msg)));
	}

	/**
	 * Posts the public id to the add-favourite or remove-favourite endpoint the caller chose,
	 * along with the stored session cookies, and returns the raw reply text or null on any
	 * failure. The local favourite state flips only after the server reports success, and the
	 * button icon follows it.
	 */
	private class FavoriteTask extends AsyncTask<String, Void, String> {
		String publicId;

		@Override
		protected String doInBackground(String... params) {
			String endpointUrl = params[0];
			publicId = params[1];
			InputStream is;
			try {

				String queryString = "publicid=" + publicId;

				URL url = new URL(endpointUrl);
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-length",
						String.valueOf(queryString.length()));
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// Cookies saved under dmdcookies in the app preferences are joined with ";" into
				// one Cookie header; when none are stored the header is empty.
				SharedPreferences prefs = getSharedPreferences(
						AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet(
						"dmdcookies", null);

				String cookiesValue = TextUtils.join(";", cookies != null ? cookies
						: new HashSet<String>());
				con.setRequestProperty("Cookie", cookiesValue);

				con.setDoOutput(true);
				con.setDoInput(true);

				final DataOutputStream output = new DataOutputStream(
						con.getOutputStream());
				output.writeBytes(queryString);
				output.close();

				is = con.getInputStream();
			} catch (UnsupportedEncodingException uae) {
				Log.e("UnsupportedEncoding",
						uae.getMessage() == null ? "null" : uae.getMessage());
				uae.printStackTrace();
				return null;
			} catch (IllegalStateException ie) {
				Log.e("IllegalStateException",
						ie.getMessage() == null ? "null" : ie.getMessage());
				ie.printStackTrace();
				return null;
			} catch (IOException ioe) {
				Log.e("IOException",
						ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			// Reads the reply body line by line as ISO-8859-1, adding a newline after each line,
			// so an empty body gives "" rather than null.
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}

				is.close();
				return sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
			}
			return null;
		}

		/**
		 * Errors are worded from the state before the toggle: if the panorama is still a
		 * favourite, the failure was a removal. A reply without a success field counts as a
		 * failure, while success false shows nothing.
		 */
		@Override
		protected void onPostExecute(String result) {
			favoriteButton.setEnabled(true);
			favoriteButton.setAlpha(1f);

			if (result == null) {
				if (onlinePanorama != null)
					if (onlinePanorama.isFavorite()) {
						Toast.makeText(ImageDetailActivity.this, getString(
										R.string.error_removing_from_your_favorites,
										onlinePanorama.getName()),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ImageDetailActivity.this, getString(
										R.string.error_adding_to_your_favorites,
										onlinePanorama.getName()),
								Toast.LENGTH_SHORT).show();
					}
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						if (json.getBoolean("success") && onlinePanorama != null) {
							String message;
							// A true result from toggleFavorite is treated as now being a
							// favourite and picks the added message and filled icon.
							if (onlinePanorama.toggleFavorite()) {
								message = onlinePanorama.getName() + " " + getResources().getString(
										R.string.has_been_added_to_your_favorites);
								favoriteButton.setImageResource(R.drawable.favok);
							} else {
								message = onlinePanorama.getName() + " " + getResources().getString(
										R.string.has_been_removed_from_your_favorites);
								favoriteButton.setImageResource(R.drawable.fav);
							}
							if (this != null && !isFinishing()) {
								Toast.makeText(ImageDetailActivity.this,
										message,
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						if (onlinePanorama != null)
							if (onlinePanorama.isFavorite()) {
								Toast.makeText(ImageDetailActivity.this, getString(
												R.string.error_removing_from_your_favorites,
												onlinePanorama.getName()),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ImageDetailActivity.this,
										getString(
												R.string.error_adding_to_your_favorites,
												onlinePanorama.getName()),
										Toast.LENGTH_SHORT).show();
							}
					}
				} catch (JSONException jse) {
					jse.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Disabled until the server answers
			favoriteButton.setEnabled(false);
		}
	}

	/**
	 * Sends a vote of 1 or 0 for the panorama. On success the stored vote and the vote sum move
	 * together: 1 adds one and any other value subtracts one, so a sum of 7 becomes 8 on an upvote
	 * and back to 7 when it is withdrawn.
	 */
	private class UpvoteTask extends AsyncTask<Object, Void, String> {
		String publicId;
		Integer voteValue;

		@Override
		protected String doInBackground(Object... params) {
			publicId = (String) params[0];
			voteValue = (Integer) params[1];
			InputStream is;
			try {

				// upvoteTouchListener sends 1 when the current vote is 0 and 0 otherwise, so each
				// tap toggles the vote.
				String queryString = "publicid=" + publicId + "&on=p&value="
						+ voteValue.toString();

				URL url = new URL("https://www.panohost.example/api/vote/");
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-length",
						String.valueOf(queryString.length()));
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				SharedPreferences prefs = getSharedPreferences(
						AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet(
						"dmdcookies", null);

				String cookiesValue = TextUtils.join(";", cookies != null ? cookies
						: new HashSet<String>());
				con.setRequestProperty("Cookie", cookiesValue);

				con.setDoOutput(true);
				con.setDoInput(true);

				final DataOutputStream output = new DataOutputStream(
						con.getOutputStream());
				output.writeBytes(queryString);
				output.close();

				is = con.getInputStream();
			} catch (UnsupportedEncodingException uae) {
				Log.e("UnsupportedEncoding",
						uae.getMessage() == null ? "null" : uae.getMessage());
				uae.printStackTrace();
				return null;
			} catch (IllegalStateException ie) {
				Log.e("IllegalStateException",
						ie.getMessage() == null ? "null" : ie.getMessage());
				ie.printStackTrace();
				return null;
			} catch (IOException ioe) {
				Log.e("IOException",
						ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}

				is.close();
				return sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			upvoteButton.setEnabled(true);
			upvoteButton.setAlpha(1f);

			if (result == null) {
				Toast.makeText(ImageDetailActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						if (json.getBoolean("success")) {
							Toast.makeText(ImageDetailActivity.this,
									"Vote successful",
									Toast.LENGTH_SHORT).show();
							onlinePanorama.setCurrentVote(voteValue);
							if (voteValue == 1) {
								onlinePanorama
										.setSumVotes(onlinePanorama.getSumVotes() + 1);
								upvoteButton.setImageResource(R.drawable.upok);
							} else {
								onlinePanorama
										.setSumVotes(onlinePanorama.getSumVotes() - 1);
								upvoteButton.setImageResource(R.drawable.up);
							}
						}
					} else {
						Toast.makeText(ImageDetailActivity.this,
								"Vote failed, please try again",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException jse) {
					jse.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Disabled until the server answers
			upvoteButton.setEnabled(false);
			upvoteButton.setAlpha(0.5f);
		}
	}

	/**
	 * Posts the new public flag, "1" for public and "0" for private. Only a success reply updates
	 * the model and swaps the lock icon.
	 */
	private class PublicToggleTask extends AsyncTask<String, Void, String> {
		String publicId;
		String publicValue;

		@Override
		protected String doInBackground(String... params) {
			publicId = params[0];
			publicValue = params[1];
			InputStream is;
			try {

				String queryString = "publicid=" + publicId + "&public="
						+ publicValue;

				URL url = new URL("https://www.panohost.example/api/edit/update/");
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-length",
						String.valueOf(queryString.length()));
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				SharedPreferences prefs = getSharedPreferences(
						AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet(
						"dmdcookies", null);

				String cookiesValue = TextUtils.join(";", cookies != null ? cookies
						: new HashSet<String>());
				con.setRequestProperty("Cookie", cookiesValue);

				con.setDoOutput(true);
				con.setDoInput(true);

				final DataOutputStream output = new DataOutputStream(
						con.getOutputStream());
				output.writeBytes(queryString);
				output.close();

				is = con.getInputStream();
			} catch (UnsupportedEncodingException uae) {
				Log.e("UnsupportedEncoding",
						uae.getMessage() == null ? "null" : uae.getMessage());
				uae.printStackTrace();
				return null;
			} catch (IllegalStateException ie) {
				Log.e("IllegalStateException",
						ie.getMessage() == null ? "null" : ie.getMessage());
				ie.printStackTrace();
				return null;
			} catch (IOException ioe) {
				Log.e("IOException",
						ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}

				is.close();
				return sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			publicButton.setEnabled(true);
			publicButton.setAlpha(1f);

			if (result == null) {
				Toast.makeText(ImageDetailActivity.this, R.string.could_not_update_panorama,
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						if (json.getBoolean("success")) {
							onlinePanorama.setPublic(publicValue.equals("1"));

							Toast.makeText(ImageDetailActivity.this,
									R.string.panorama_was_successfully_updated,
									Toast.LENGTH_SHORT).show();
							if (onlinePanorama.isPublic())
								publicButton.setImageResource(R.drawable.unlocked);
							else
								publicButton.setImageResource(R.drawable.locked);
						}
					} else {
						Toast.makeText(ImageDetailActivity.this, R.string.could_not_update_panorama,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException jse) {
					jse.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Disabled until the server answers
			publicButton.setEnabled(false);
		}
	}

	/**
	 * Makes the viewer fullscreen: keeps the screen on, hides the action bar and status bar,
	 * stretches the container, and hides the buttons and info panel. It then puts whichever viewer
	 * exists into non-compact landscape mode with Cardboard mode from preferences. The FOV button
	 * is shown only for linked images.
	 */
	private void applyLandscapeLayout() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		keepScreenOn = true;
		Log.e("pano", "updateUILandscape");
		getSupportActionBar().hide();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout.LayoutParams viewerContainerParams = (RelativeLayout.LayoutParams) viewerContainer
				.getLayoutParams();
		viewerContainerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		viewerContainerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		viewerContainer.setLayoutParams(viewerContainerParams);
		if (showUserPicture)
			ownerPhoto.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		contentScroll.setVisibility(View.GONE);
		if (isLinked) {
			if (importViewer != null) {
				importViewer.setCompactMode(false);
				importViewer.setDisplayRotation(getWindowManager().getDefaultDisplay()
						.getRotation());
				importViewer.setLandscapeMode(true);
				importViewer.setCardboardMode(cardboardMode);
				fovButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (panoramaViewer != null) {
				panoramaViewer.setCompactMode(false);
				panoramaViewer.setLandscapeMode(true);
				panoramaViewer.setDisplayRotation(getWindowManager().getDefaultDisplay()
						.getRotation());
				panoramaViewer.setCardboardMode(cardboardMode);
			}
		}

		inLandscape = true;
	}

	/**
	 * Compact portrait layout. The container spans the screen width minus the left margin on both
	 * sides, and its height is that width over 2.5, so 1080 px with a 16 px margin gives 1048 by
	 * 419. Cardboard mode is always off in portrait, and the FOV controls are hidden.
	 */
	private void applyPortraitLayout() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		keepScreenOn = false;

		Log.e("pano", "updateUIPortrait");

		getSupportActionBar().show();

		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout.LayoutParams viewerContainerParams = (RelativeLayout.LayoutParams) viewerContainer
				.getLayoutParams();
		viewerContainerParams.width = getResources().getDisplayMetrics().widthPixels
				- viewerContainerParams.leftMargin * 2;
		viewerContainerParams.height = (int) Math
				.round(viewerContainerParams.width / 2.5);
		viewerContainer.setLayoutParams(viewerContainerParams);
		if (showUserPicture)
			ownerPhoto.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		contentScroll.setVisibility(View.VISIBLE);
		if (isLinked) {
			if (importViewer != null) {
				importViewer.setCompactMode(true);
				importViewer.setDisplayRotation(getWindowManager().getDefaultDisplay()
						.getRotation());
				importViewer.setLandscapeMode(false);
				importViewer.setInteractive(true);
				importViewer.setCardboardMode(false);
				fovButton.setVisibility(View.INVISIBLE);
				fovSeekBar.setVisibility(View.GONE);
			}
		} else {
			if (panoramaViewer != null) {
				panoramaViewer.setCompactMode(true);
				panoramaViewer.setLandscapeMode(false);
				panoramaViewer.setInteractive(true);
				panoramaViewer.setDisplayRotation(getWindowManager().getDefaultDisplay()
						.getRotation());
				panoramaViewer.setCardboardMode(false);
			}
		}

		inLandscape = false;
	}

	/**
	 * Runs on every resume, so changes made in settings apply when returning to this screen.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences("DMDPref",
				Context.MODE_PRIVATE);
		uploadedPrivate = prefs.getBoolean("UploadedPanosPrivate", false);
		cardboardMode = prefs.getBoolean("CardBoard", false);
		copyToGallery = prefs.getBoolean("CopyToGallery", false);
		useExternalSdCard = prefs.getBoolean("UseExternalSdCard", false);
	}

	/**
	 * A linked image without a name shows its file name, so /sdcard/pano.jpg shows pano.jpg. An
	 * empty title hides the title instead of showing a blank one.
	 */
	private void updateActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			String title = null;

			if (isLocal) {
				title = localPanorama.getTitle();
			} else if (isLinked) {
				title = linkedPanorama.getItemName();
				if (title == null || title.isEmpty())
					title = new File(linkedPanorama.getFilePath()).getName();
			} else {
				title = onlinePanorama.getName();
			}

			if (title != null && !title.isEmpty()) {
				actionBar.setTitle(title);
				actionBar.setDisplayShowTitleEnabled(true);
			} else {
				actionBar.setDisplayShowTitleEnabled(false);
			}
		}
	}

	/**
	 * Refreshes the name, the lock icon (online only), the tag links and the description from
	 * whichever panorama is active. Called from onCreate and again after an edit.
	 */
	private void updateInfoViews() {

		String name = null;

		if (isLocal) {
			name = localPanorama.getTitle();
		} else if (isLinked) {
			name = linkedPanorama.getItemName();
			if (name == null || name.isEmpty())
				name = new File(linkedPanorama.getFilePath()).getName();
		} else {
			name = onlinePanorama.getName();
		}

		panoramaNameText.setText(name);

		if (!isLocal && !isLinked)
			publicButton
					.setImageResource(onlinePanorama.isPublic() ? R.drawable.unlocked
							: R.drawable.locked);

		List<String> panoTags = null;
		if (isLocal)
			panoTags = localPanorama.getTags();
		else if (isLinked)
			panoTags = linkedPanorama.getTags();
		else
			panoTags = onlinePanorama.getTags();

		if (panoTags != null && panoTags.size() > 0) {

			// Tags are joined with ", " and each gets its own clickable span that opens a search
			// for it. The offset advances by the tag length plus 2 for the separator, so for [sea,
			// sky] the text is "sea, sky" with spans at 0–3 and 5–8.
			String temp = "";

			for (int i = 0; i < panoTags.size(); i++) {
				if (i > 0)
					temp += ", ";
				temp += panoTags.get(i);
			}

			temp = temp.trim();
			String[] tagArray = temp.split(", ");

			SpannableString ss = new SpannableString(temp);
			int offset = 0;
			for (int i = 0; i < tagArray.length; i++) {
				final String tag = tagArray[i];
				int length = tag.length();
				ss.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(ImageDetailActivity.this,
								SearchActivity.class);
						intent.putExtra("extra_query", tag);
						startActivity(intent);
					}
				}, offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				offset += tag.length() + 2;
			}

			tagsText.setText(ss);
			tagsText.setTextColor(tagsText.getLinkTextColors());
			tagsText.setMovementMethod(LinkMovementMethod.getInstance());

			tagsTitleText.setVisibility(View.VISIBLE);
			tagsText.setVisibility(View.VISIBLE);
		} else {
			tagsTitleText.setVisibility(View.GONE);
			tagsText.setVisibility(View.GONE);
		}

		String description = null;

		if (isLocal)
			description = localPanorama.getDescription();
		else if (isLinked)
			description = linkedPanorama.getDescription();
		else
			description = onlinePanorama.getDescription();

		if (description != null && !description.isEmpty()) {
			descriptionText.setText(description);
			descriptionTitleText.setVisibility(View.VISIBLE);
			descriptionText.setVisibility(View.VISIBLE);
		} else {
			descriptionTitleText.setVisibility(View.GONE);
			descriptionText.setVisibility(View.GONE);
		}
	}

	private ImportViewerListener importListener = new ImportViewerListener() {

		@Override
		public void onExportFinished() {
			progressDialog.dismiss();
			UploadLinkedTask upTask = new UploadLinkedTask(
					pendingAction);
			upTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkedPanorama,
					linkedPanorama.getPanoramaType().equals("sph"));
		}

		@Override
		public void onRequestLandscape() {
			if (!inLandscape) {
				mIsManualLandscape = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				applyLandscapeLayout();
				if (ImageDetailActivity.this.isAutoRotateEnabled()) {
					handler.postDelayed(new Runnable() {
						public void run() {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}, 2500);
				}
			}
		}

		@Override
		public void onViewerClosed() {
			importViewer = null;
			if (detailImage.getParent() == null) {
				viewerContainer.addView(detailImage);
				detailImage.setAlpha(1f);
			}
			if (viewerView.getParent() != null)
				viewerContainer.removeView(viewerView);
		}

		@Override
		public void onRenderStarted() {
		}

		@Override
		public void onTypeChanged(char type) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("pano", "onTypeChanged entry");

					if (importViewer.getType() == 'c') {
						Log.e("pano", "kousa2");
						if (importViewer.getType() == 'c') {
							if (cylinderMode) {
								fovButton.setText(String.valueOf(Math.round(importViewer.getFov())) + "\u00b0");
								Log.e("pano", "onTypeChanged: kousa2 " + importViewer.getFov());
								fovSeekBar.setProgress(Math.round(importViewer.getFov()));
							} else {
								fovButton.setText("Cyl");
								fovSeekBar.setVisibility(View.GONE);
							}

						} else {
							fovButton.setText("Sph");
							fovSeekBar.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		@Override
		public void onCanMovePanoChanged(boolean canMovePano) {
		}

		@Override
		public void onViewerReady(boolean ready) {
			updateControlsForRotation();
		}

	};

	/**
	 * Window features must be requested before content is set, so content transitions are enabled
	 * before super.onCreate. State comes from the saved bundle on recreation and from the intent
	 * otherwise, with the intent defaulting to a local panorama. Views, layout listeners, buttons
	 * and static info are set up here; the viewer itself is built in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT >= 21)
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_activity);

		handler = new Handler();

		setSupportActionBar((Toolbar) findViewById(R.id.app_bar3));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Saved-state keys differ by kind (pano_item, pano_item2, pano_item3), matching
		// onSaveInstanceState, and a local item reloads its info from disk after being restored.
		if (savedInstanceState != null) {
			isLocal = savedInstanceState.getBoolean("local");
			isLinked = savedInstanceState.getBoolean("linked");
			allowEdit = savedInstanceState.getBoolean("allow_edit");
			showUserPicture = savedInstanceState.getBoolean("show_user_picture");
			if (isLocal) {
				localPanorama = (LocalPanorama) savedInstanceState.getSerializable("pano_item2");
				if (localPanorama != null)
					localPanorama.loadInfo();
			} else if (isLinked) {
				linkedPanorama = (LinkedPanoramaItem) savedInstanceState.getSerializable("pano_item3");
			} else {
				onlinePanorama = (PanoramaInfo) savedInstanceState.getSerializable("pano_item");
			}

		} else {
			isLocal = getIntent().getBooleanExtra("is_local", true);
			isLinked = getIntent().getBooleanExtra("is_linked", false);
			allowEdit = getIntent().getBooleanExtra("allow_edit", false);
			showUserPicture = getIntent().getBooleanExtra("show_user_picture", false);
			if (isLocal) {
				localPanorama = (LocalPanorama) getIntent().getSerializableExtra("panorama_item");
				if (localPanorama != null)
					localPanorama.loadInfo();
			} else if (isLinked) {
				linkedPanorama = (LinkedPanoramaItem) getIntent().getSerializableExtra("panorama_item");
			} else {
				onlinePanorama = (PanoramaInfo) getIntent().getSerializableExtra("panorama_item");
			}

		}
		updateActionBarTitle();

		viewerAssetsDir = getExternalCacheDir().getPath() + "/viewer_assets";
		viewerCacheDir = getExternalCacheDir().getPath() + "/viewer_cache";

		AppConstants.copyViewerAssets(ImageDetailActivity.this, viewerAssetsDir);
		viewerContainer = (FrameLayout) findViewById(R.id.frameLayoutDetail);
		detailImage = (ImageView) findViewById(R.id.imageViewDetail);
		detailImage.setOnClickListener(emptyClickListener);
		buttonsLayout = (LinearLayout) findViewById(R.id.linearLayoutDetailFragmentButtons);
		publicButton = (ImageView) findViewById(R.id.imageViewDetailFragmentPublic);
		upvoteButton = (ImageView) findViewById(R.id.imageViewDetailFragmentUpvote);
		favoriteButton = (ImageView) findViewById(R.id.imageViewDetailFragmentFavorite);
		shareButton = (ImageView) findViewById(R.id.imageViewDetailFragmentShare);
		editButton = (ImageView) findViewById(R.id.imageViewDetailFragmentEdit);
		reportButton = (ImageView) findViewById(R.id.imageViewDetailFragmentReport);
		contentScroll = (ScrollView) findViewById(R.id.scrollViewDetailFragmentContent);
		ownerPhoto = (CircularImageView) findViewById(R.id.imageViewDetailFragmentOwnerPhoto);
		panoramaNameText = (TextView) findViewById(R.id.textViewDetailFragmentPanoramaName);
		ownerIcon = (ImageView) findViewById(R.id.imageViewOwnerUsername);
		ownerNameText = (TextView) findViewById(R.id.textViewOwnerUsername);
		creationTimeText = (TextView) findViewById(R.id.textViewCreationTime);
		viewsIcon = (ImageView) findViewById(R.id.imageViewViews);
		viewsText = (TextView) findViewById(R.id.textViewViews);
		locationIcon = (ImageView) findViewById(R.id.imageViewLocation);
		locationText = (TextView) findViewById(R.id.textViewLocation);
		locationIcon.setVisibility(View.GONE);
		locationText.setVisibility(View.GONE);
		// Multi-line texts are laid out below their icon instead of beside it
		locationText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Setting the params asks for another layout pass, so they are set only when the
				// line count changed.
				if (locationText.getLineCount() == locationLineCount)
					return;
				locationLineCount = locationText.getLineCount();
				RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) locationText.getLayoutParams();
				RelativeLayout.LayoutParams iconParams = null;
				// upvotesIcon is bound only after this listener is registered, so it is checked
				// for null when the listener fires.
				if (upvotesIcon != null)
					iconParams = (RelativeLayout.LayoutParams) upvotesIcon.getLayoutParams();
				// With more than one line, the text drops its bottom alignment to the icon and the
				// next icon row moves below the text. With one line, the text is centred against
				// its own icon and the next row goes below that icon.
				if (locationText.getLineCount() > 1) {
					textViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					if (iconParams != null)
						iconParams.addRule(RelativeLayout.BELOW, locationText.getId());
				} else {
					textViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, locationIcon.getId());
					textViewParams.addRule(RelativeLayout.ALIGN_TOP, locationIcon.getId());
					if (iconParams != null)
						iconParams.addRule(RelativeLayout.BELOW, locationIcon.getId());
				}
				locationText.setLayoutParams(textViewParams);
				locationText.setGravity(Gravity.CENTER_VERTICAL);
				if (upvotesIcon != null)
					upvotesIcon.setLayoutParams(iconParams);
			}
		});
		upvotesIcon = (ImageView) findViewById(R.id.imageViewUpvotes);
		upvotesText = (TextView) findViewById(R.id.textViewUpvotes);
		upvotesIcon.setVisibility(View.GONE);
		upvotesText.setVisibility(View.GONE);
		// Same reflow as the location line, for the upvoters line and the favourites row below it.
		upvotesText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (upvotesText.getLineCount() == upvotesLineCount)
					return;
				upvotesLineCount = upvotesText.getLineCount();
				RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) upvotesText.getLayoutParams();
				RelativeLayout.LayoutParams iconParams = null;
				if (favoritesIcon != null)
					iconParams = (RelativeLayout.LayoutParams) favoritesIcon.getLayoutParams();
				if (upvotesText.getLineCount() > 1) {
					textViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					if (iconParams != null)
						iconParams.addRule(RelativeLayout.BELOW, upvotesText.getId());
				} else {
					textViewParams.addRule(RelativeLayout.ALIGN_BOTTOM,
							upvotesIcon.getId());
					textViewParams.addRule(RelativeLayout.ALIGN_TOP,
							upvotesIcon.getId());
					if (iconParams != null)
						iconParams.addRule(RelativeLayout.BELOW,
								upvotesIcon.getId());
				}
				upvotesText.setLayoutParams(textViewParams);
				upvotesText.setGravity(Gravity.CENTER_VERTICAL);
				if (favoritesIcon != null)
					favoritesIcon.setLayoutParams(iconParams);
			}
		});
		favoritesIcon = (ImageView) findViewById(R.id.imageViewFavorites);
		favoritesText = (TextView) findViewById(R.id.textViewFavorites);
		favoritesIcon.setVisibility(View.GONE);
		favoritesText.setVisibility(View.GONE);
		// Same reflow again for the favouriters line, which moves the tags title below whichever
		// is taller.
		favoritesText.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (favoritesText.getLineCount() == favoritesLineCount)
							return;
						favoritesLineCount = favoritesText.getLineCount();
						RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) favoritesText
								.getLayoutParams();
						RelativeLayout.LayoutParams iconParams = null;
						if (tagsTitleText != null)
							iconParams = (RelativeLayout.LayoutParams) tagsTitleText
									.getLayoutParams();
						if (favoritesText.getLineCount() > 1) {
							textViewParams.addRule(
									RelativeLayout.ALIGN_BOTTOM, 0);
							if (iconParams != null)
								iconParams.addRule(RelativeLayout.BELOW,
										favoritesText.getId());
						} else {
							textViewParams.addRule(
									RelativeLayout.ALIGN_BOTTOM,
									favoritesIcon.getId());
							textViewParams.addRule(RelativeLayout.ALIGN_TOP,
									favoritesIcon.getId());
							if (iconParams != null)
								iconParams.addRule(RelativeLayout.BELOW,
										favoritesIcon.getId());
						}
						favoritesText.setLayoutParams(textViewParams);
						favoritesText.setGravity(Gravity.CENTER_VERTICAL);
						if (tagsTitleText != null)
							tagsTitleText.setLayoutParams(iconParams);
					}
				});
		tagsTitleText = (TextView) findViewById(R.id.textViewTagsTitle);
		tagsText = (TextView) findViewById(R.id.textViewTags);
		descriptionTitleText = (TextView) findViewById(R.id.textViewDescriptionTitle);
		descriptionText = (TextView) findViewById(R.id.textViewDescription);
		if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0
				|| getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180)
			screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
		else
			screenWidthPixels = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		// While a viewer restart is pending, the preview image is removed at once; otherwise it
		// stays slightly see-through until the viewer replaces it.
		if (viewerRestartPending) {
			if (detailImage.getParent() != null)
				viewerContainer.removeView(detailImage);
		} else
			detailImage.setAlpha(0.9f);

		publicButton.setOnTouchListener(publicTouchListener);
		upvoteButton.setOnTouchListener(upvoteTouchListener);
		favoriteButton.setOnTouchListener(favoriteTouchListener);
		shareButton.setOnTouchListener(shareTouchListener);
		editButton.setOnTouchListener(editTouchListener);

		// A long press unregisters the share context menu; shareTouchListener registers it again
		// before each tap shows it.
		shareButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				unregisterForContextMenu(shareButton);
				return false;
			}
		});

		// Voting and favourites are only for online panoramas. Local captures get editing, and
		// linked images get neither edit nor report. An online panorama the user may edit gets
		// edit and the visibility toggle in place of report.
		if (isLocal) {
			upvoteButton.setVisibility(View.GONE);
			favoriteButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			reportButton.setVisibility(View.GONE);
		} else if (isLinked) {
			upvoteButton.setVisibility(View.GONE);
			favoriteButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			reportButton.setVisibility(View.GONE);
		} else {
			upvoteButton.setVisibility(View.VISIBLE);
			favoriteButton.setVisibility(View.VISIBLE);
			if (onlinePanorama.getCurrentVote() == 1)
				upvoteButton.setImageResource(R.drawable.upok);
			if (onlinePanorama.isFavorite())
				favoriteButton.setImageResource(R.drawable.favok);
			else
				favoriteButton.setImageResource(R.drawable.fav);

			if (allowEdit) {
				reportButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				publicButton.setImageResource(onlinePanorama.isPublic() ? R.drawable.unlocked : R.drawable.locked);
				publicButton.setVisibility(View.VISIBLE);
			} else {
				reportButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				publicButton.setVisibility(View.GONE);
			}
		}

		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageDetailActivity.this,
						ReportActivity.class);
				intent.putExtra("pano_id", onlinePanorama.getPublicId());
				startActivity(intent);
			}
		});

		if (isLocal) {
			panoramaNameText.setText(localPanorama.getTitle());
			ownerNameText.setVisibility(View.GONE);
			creationTimeText.setText(formatTimestamp(localPanorama.getTimestamp()));
		} else if (isLinked) {
			String s = linkedPanorama.getItemName();
			if (s != null && !s.isEmpty())
				panoramaNameText.setText(s);
			else
				panoramaNameText.setText(new File(linkedPanorama.getFilePath()).getName());
			ownerNameText.setVisibility(View.GONE);
			creationTimeText.setText(formatDate(linkedPanorama.getDate()));
		} else {
			panoramaNameText.setText(onlinePanorama.getName());
			if (onlinePanorama.getOwnerUsername() == null
					|| AppConstants.isNullOrEmpty(onlinePanorama.getOwnerUsername())) {
				ownerPhoto.setVisibility(View.GONE);
				ownerNameText.setVisibility(View.GONE);
			} else {
				ownerNameText.setVisibility(View.VISIBLE);
				if (showUserPicture) {
					ownerPhoto.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams ownerIconParams = (RelativeLayout.LayoutParams) ownerIcon.getLayoutParams();
					ownerIconParams.addRule(RelativeLayout.BELOW, ownerPhoto.getId());
					ownerIcon.setLayoutParams(ownerIconParams);
					RelativeLayout.LayoutParams panoramaNameParams = (RelativeLayout.LayoutParams) panoramaNameText.getLayoutParams();
					panoramaNameParams.topMargin = 0;
					panoramaNameText.setLayoutParams(panoramaNameParams);
					// 32 dp converted to pixels with rounding, so density 3 gives 96 px; the
					// requested height is capped at 1024.
					int scaledPixels = (int) (32 * density + 0.5f);
					// A photo is requested only when the owner has a profile picture id; otherwise
					// no request is made.
					if (onlinePanorama.getOwnerPpeid() != null && !onlinePanorama.getOwnerPpeid().isEmpty()) {
						String url = String.format("http://static.panohost.example/php/getimage.php?euid=%s&ppeid=%s&h=%d",
								onlinePanorama.getOwnerPublicId(), onlinePanorama.getOwnerPpeid(), Math.min(scaledPixels, 1024));
						Picasso.with(ImageDetailActivity.this).load(url)
								.placeholder(R.drawable.profile).into(ownerPhoto);
					}
					ownerPhoto.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									ImageDetailActivity.this,
									ProfileBrowserActivity.class);
							intent.putExtra("username", onlinePanorama.getOwnerUsername());
							intent.putExtra("user_id", onlinePanorama.getOwnerPublicId());
							startActivity(intent);
						}
					});
				} else {
					ownerPhoto.setVisibility(View.GONE);
				}
				// The whole username is one clickable span that opens the owner's profile, the
				// same action as tapping the photo.
				SpannableString content = new SpannableString(
						onlinePanorama.getOwnerUsername());
				content.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(ImageDetailActivity.this,
								ProfileBrowserActivity.class);
						intent.putExtra("username", onlinePanorama.getOwnerUsername());
						intent.putExtra("user_id", onlinePanorama.getOwnerPublicId());
						startActivity(intent);
					}
				}, 0, onlinePanorama.getOwnerUsername().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ownerNameText.setText(content);
				ownerNameText.setMovementMethod(LinkMovementMethod
						.getInstance());
				ownerNameText.setTag(new UserProfile(onlinePanorama.getOwnerPublicId(),
						onlinePanorama.getOwnerUsername(), onlinePanorama.isFavorite()));
			}
			creationTimeText.setText(formatTimestamp(onlinePanorama.getCreationTime()));
		}

		// View counts exist only for online panoramas.
		if (isLocal || isLinked) {
			viewsIcon.setVisibility(View.GONE);
			viewsText.setVisibility(View.GONE);
		} else {
			viewsIcon.setVisibility(View.VISIBLE);
			viewsText.setVisibility(View.VISIBLE);
			viewsText.setText("" + onlinePanorama.getViews());
		}

		updateInfoViews();
	}

	/**
	 * Only the active panorama is saved, under the key onCreate expects for its kind.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("local", isLocal);
		outState.putBoolean("linked", isLinked);
		outState.putBoolean("allow_edit", allowEdit);
		outState.putBoolean("show_user_picture", showUserPicture);
		if (isLocal)
			outState.putSerializable("pano_item2", localPanorama);
		else if (isLinked)
			outState.putSerializable("pano_item3", linkedPanorama);
		else
			outState.putSerializable("pano_item", onlinePanorama);
	}

	/**
	 * The menu is built fresh each time it opens. For local and linked images, the share-link and
	 * copy-link items are removed while url.txt holds no link, so they appear only after an
	 * upload.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		if (isLocal) {
			inflater.inflate(R.menu.context_menu_detail_local, menu);
			String link = loadLocalUrl();
			if (link == null) {
				menu.removeItem(R.id.context_menu_detail_local_share);
				menu.removeItem(R.id.context_menu_detail_local_copy_url);
			}
		} else if (isLinked) {
			inflater.inflate(R.menu.context_menu_detail_linked, menu);
			String link = loadLinkedUrl();
			if (link == null) {
				menu.removeItem(R.id.context_menu_detail_linked_share);
				menu.removeItem(R.id.context_menu_detail_linked_copy_url);
			}
		} else {
			inflater.inflate(R.menu.context_menu_detail_online, menu);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("pano", "detail destroy");
	}

	/**
	 * Each link action reuses a saved link when there is one. Otherwise a signed-in user uploads
	 * at once and a signed-out one is asked first. Linked images always go through a frame export
	 * before uploading, while local folders upload directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.context_menu_detail_linked_copy_url: {
			String url = loadLinkedUrl();
			if (url != null) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("label", url));
				Toast.makeText(this, R.string.the_url_is_copied_to_your_clipboard,
						Toast.LENGTH_SHORT).show();
			} else if (AppConstants.isLoggedIn) {
				// pendingAction 2 makes the upload that follows the export end in a clipboard
				// copy.
				tempDir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";
				pendingAction = 2;

				File tempDirFile = new File(tempDir);
				if (tempDirFile.exists())
					deleteRecursively(tempDirFile);
				tempDirFile.mkdirs();
				Log.e("pano", "i: " + tempDir);

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.text_saving));
					progressDialog.setCancelable(false);
				}

				progressDialog.show();
				importViewer.exportFrames(tempDir);
			} else {
				showUploadDialog(2);
			}
			return true;
		}
		case R.id.context_menu_detail_linked_share: {
			String url = loadLinkedUrl();
			if (url != null) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("target", "android");
				data.put("is_uploaded", "true");
				shareUrl(url);
			} else if (AppConstants.isLoggedIn) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("target", "android");
				data.put("is_uploaded", "false");

				tempDir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";

				File tempDirFile = new File(tempDir);
				if (tempDirFile.exists())
					deleteRecursively(tempDirFile);
				tempDirFile.mkdirs();
				Log.e("pano", "j: " + tempDir);

				// pendingAction 1 makes the upload that follows the export end in the share
				// chooser.
				pendingAction = 1;

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.text_saving));
					progressDialog.setCancelable(false);
				}

				progressDialog.show();
				importViewer.exportFrames(tempDir);
			} else {
				showUploadDialog(1);
			}
			return true;
		}
		// The linked image file itself is shared; the toast reuses the export message.
		case R.id.context_menu_detail_linked_share_flat:
			Toast.makeText(this, R.string.equi_exported_msg, Toast.LENGTH_SHORT).show();
			if (linkedPanorama != null)
				shareImageFile(linkedPanorama.getFilePath());
			return true;
		// Signed-out users go straight to the account screen. Signed-in users get the re-upload
		// dialog if a link exists, or an export and upload ending in a clipboard copy if not.
		case R.id.context_menu_detail_linked_upload: {
			String url = loadLinkedUrl();
			if (AppConstants.isLoggedIn) {
				if (url != null) {
					showAlreadyUploadedDialog(url, 2);
				} else {
					tempDir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";

					File tempDirFile = new File(tempDir);
					if (tempDirFile.exists())
						deleteRecursively(tempDirFile);
					tempDirFile.mkdirs();
					Log.e("pano", "h: " + tempDir);

					pendingAction = 2;

					if (progressDialog == null) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.text_saving));
						progressDialog.setCancelable(false);
					}

					progressDialog.show();
					importViewer.exportFrames(tempDir);
				}
			} else {
				new HashMap<String, String>().put("answer", "login");
				Intent accountIntent = new Intent(this, AccountActivity.class);
				accountIntent.putExtra("started_for_result", true);
				startActivityForResult(accountIntent, 10);
			}
			return true;
		}
		case R.id.context_menu_detail_local_copy_url: {
			String url = loadLocalUrl();
			if (url != null) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("label", url));
				Toast.makeText(this, R.string.the_url_is_copied_to_your_clipboard,
						Toast.LENGTH_SHORT).show();
			} else if (AppConstants.isLoggedIn) {
				new UploadLocalTask(2).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, localPanorama);
			} else {
				showUploadDialog(2);
			}
			return true;
		}
		// Where video export is supported, the photo and video export screen opens. Otherwise an
		// existing flat export is reported rather than redone, and only a missing one opens
		// ExportActivity.
		case R.id.context_menu_detail_local_export:
			if (DeviceCapabilities.supportsVideoExport()) {
				Intent intent = new Intent(this, ExportPhotoVideoActivity.class);
				intent.putExtra("pano_path", localPanorama.getDirectory());
				startActivity(intent);
			} else if (loadSavedLink(localPanorama.getDirectory()) != null) {
				Toast.makeText(this,
						getResources().getString(R.string.export_exists_msg),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, ExportActivity.class);
				intent.putExtra("extra_path", localPanorama.getDirectory());
				intent.putExtra("extra_name", localPanorama.getName());
				startActivity(intent);
			}
			return true;
		case R.id.context_menu_detail_local_share: {
			String url = loadLocalUrl();
			if (url != null) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("target", "android");
				data.put("is_uploaded", "true");
				shareUrl(url);
			} else if (AppConstants.isLoggedIn) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("target", "android");
				data.put("is_uploaded", "false");
				new UploadLocalTask(1).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, localPanorama);
			} else
				showUploadDialog(1);
			return true;
		}
		// Shares an earlier flat export if link.txt still points to an existing file. Otherwise
		// ExportActivity runs with request 12, and onActivityResult shares whatever it recorded.
		case R.id.context_menu_detail_local_share_flat: {
			String url = loadSavedLink(localPanorama.getDirectory());
			if (url != null) {
				shareImageFile(url);
			} else {
				Intent intent = new Intent(this, ExportActivity.class);
				intent.putExtra("extra_path", localPanorama.getDirectory());
				intent.putExtra("extra_name", localPanorama.getName());
				startActivityForResult(intent, 12);
			}
			return true;
		}
		case R.id.context_menu_detail_local_upload: {
			String url = loadLocalUrl();
			if (AppConstants.isLoggedIn) {
				if (url != null) {
					showAlreadyUploadedDialog(url, 2);
				} else
					new UploadLocalTask(2).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, localPanorama);
			} else {
				new HashMap<String, String>().put("answer", "login");
				Intent accountIntent = new Intent(this, AccountActivity.class);
				accountIntent.putExtra("started_for_result", true);
				startActivityForResult(accountIntent, 10);
			}
			return true;
		}
		// An online panorama already has a public id, so its short link is built without any
		// upload.
		case R.id.context_menu_detail_online_copy_url: {
			String url = "http://short.panohost.example/" + onlinePanorama.getPublicId();
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("label", url));
			Toast.makeText(this, R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
			return true;
		}
		case R.id.context_menu_detail_online_embed_code: {
			Intent intent = new Intent(this, GetEmbedCodeActivity.class);
			intent.putExtra("pano_id", onlinePanorama.getPublicId());
			startActivity(intent);
			return true;
		}
		case R.id.context_menu_detail_online_share: {
			new HashMap<String, String>().put("target", "android");
			String url = "http://short.panohost.example/" + onlinePanorama.getPublicId();
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(sharingIntent,
					getString(R.string.share_url_msg)));
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Up stops the GL viewer first, reports RESULT_OK if the info was edited, and on Lollipop and
	 * later leaves with the transition animation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			stopViewer();
			if (infoChanged)
				setResult(RESULT_OK);

			if (DeviceCapabilities.hasLollipop())
				finishAfterTransition();
			else
				finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called once a viewer is ready or has saved an image. It removes the preview image 10 ms
	 * later, decides whether the current rotation is portrait for this device's natural
	 * orientation, and pushes the compact, landscape and Cardboard settings to the viewer. For
	 * linked images it also reconciles type and FOV between the item and the viewer.
	 */
	private void updateControlsForRotation() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (detailImage.getParent() != null) {
					viewerContainer.removeView(detailImage);
				}
			}
		}, 10);
		// Which rotations count as portrait depends on the device's natural orientation
		boolean portrait;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// On a landscape-natural device, rotation 90 or 270 counts as portrait; on any other
		// device, rotation 0 or 180 does.
		if (AppConstants.landscapeNatural)
			portrait = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
		else
			portrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);

		rotation = getWindowManager().getDefaultDisplay().getRotation();

		if (isLinked) {
			// Without data.txt, the item's stored FOV (-1 means none) and type are pushed into the
			// viewer, so a stored "cyl" at 90 sets the viewer to 'c' at 90° and labels the button
			// 90°. With data.txt, the viewer's values are copied into the item. cylinderMode and
			// sphereToggleAllowed change only in that second case.
			if (linkedPanorama.getFieldOfViewX() != -1 && !importHasData) {
				Log.e("pano", "dmdimport set2");
				importViewer.setFov((float) linkedPanorama.getFieldOfViewX());
			} else {
				linkedPanorama.setFieldOfViewX(Math.round(importViewer.getFov()));
			}
			if (!linkedPanorama.getPanoramaType().equals("") && !importHasData) {
				importViewer.setType(linkedPanorama.getPanoramaType().charAt(0));
				fovButton.setText(linkedPanorama.getPanoramaType().charAt(0) == 's' ? "Sph" : String.valueOf(Math.round(importViewer.getFov())) + "\u00b0");
			} else {
				// The item stores "cyl" or "sph" and the viewer the single letter 'c' or 's';
				// charAt(0) maps the item's value back.
				linkedPanorama.setPanoramaType(importViewer.getType() == 'c' ? "cyl" : "sph");
				fovButton.setText(importViewer.getType() == 's' ? "Sph" : String.valueOf(Math.round(importViewer.getFov())) + "\u00b0");
				if (importViewer.getType() == 'c') {
					cylinderMode = true;
					sphereToggleAllowed = false;
				} else {
					cylinderMode = false;
					sphereToggleAllowed = true;
				}
			}

			importViewer.setCompactMode(portrait);
			importViewer.setDisplayRotation(rotation);
			importViewer.setInteractive(true);
			importViewer.setLandscapeMode(!portrait);
			// Cardboard mode needs both the preference and a landscape rotation.
			importViewer.setCardboardMode(cardboardMode && !portrait);
			Log.e("pano", "TYPE: " + importViewer.getType() + " ** " + importViewer.getFov());

			// The FOV button is enabled only while keepScreenOn is true, that is after the
			// landscape layout has run.
			if (keepScreenOn)
				fovButton.setEnabled(true);
		} else {
			panoramaViewer.setInteractive(true);
			panoramaViewer.setLandscapeMode(!portrait);
			panoramaViewer.setCardboardMode(cardboardMode && !portrait);
			panoramaViewer.setCompactMode(portrait);
			panoramaViewer.setDisplayRotation(rotation);
		}
	}

	private PanoramaViewerListener viewerListener = new PanoramaViewerListener() {

		@Override
		public void onRequestLandscape() {
			if (!inLandscape) {
				mIsManualLandscape = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				applyLandscapeLayout();
				if (ImageDetailActivity.this.isAutoRotateEnabled()) {
					handler.postDelayed(new Runnable() {
						public void run() {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}, 2500);
				}
			}
		}

		@Override
		public void onProgress(int i) {
		}

		@Override
		public void onTouchStateChanged(boolean touched) {
		}

		@Override
		public void onViewerClosed() {
			panoramaViewer = null;
			if (detailImage.getParent() == null) {
				viewerContainer.addView(detailImage);
				detailImage.setAlpha(1f);
			}
			if (viewerView.getParent() != null)
				viewerContainer.removeView(viewerView);
		}

		@Override
		public void onImageSaved() {
			if (pendingImageLoad) {
				pendingImageLoad = false;
				// Sets LocalGalleryFragment's pendingRefresh flag so it can reload its list.
				LocalGalleryFragment.pendingRefresh = true;
				Picasso.with(ImageDetailActivity.this)
						.load(new File(localPanorama.getImagePath()))
						.into(detailImage);

				rotateImageFile(localPanorama.getImagePath());
				updateControlsForRotation();
				if (copyToGallery) {
					pendingExport = true;
					File exportDir = new File(
							Environment.getExternalStorageDirectory() + "/Panoramas/");
					if (!exportDir.exists())
						exportDir.mkdir();
					Log.e("pano",
							"o: "
									+ Environment.getExternalStorageDirectory()
									+ "/Panoramas/");
					// The export is named after the panorama, so a name "beach" gives
					// Panoramas/beach.jpg on external storage; the pendingExport branch picks up
					// the result when this save reports back.
					exportPath = exportDir.getPath() + "/" + localPanorama.getName() + ".jpg";
					panoramaViewer.saveImage(exportPath, AppConstants.getExportWidth(), 0, 0);
					if (galleryProgressDialog == null) {
						galleryProgressDialog = new ProgressDialog(ImageDetailActivity.this);
						galleryProgressDialog.setCancelable(false);
						galleryProgressDialog.setIndeterminate(true);
						galleryProgressDialog.setMessage(getString(R.string.text_saving));
					}
					galleryProgressDialog.show();
				}
			} else if (pendingExport) {
				pendingExport = false;
				JSONObject datatxt = new JSONObject();
				InputStream fis = null;

				String type = null;
				int fovx = 0;

				try {
					Log.e("pano", "upload9");

					fis = new FileInputStream(localPanorama.getDirectory() + "/"
							+ "data.txt");
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);

					String data = "";

					do {
						data = bufferedReader.readLine();
						if (data != null) {
							String[] dataArray = data.split("\t");

							if (dataArray != null && dataArray.length == 2) {
								if (dataArray[0].equals("fovx")) {
									fovx = Integer.parseInt(dataArray[1]);
									Log.e("pano", "settedddd: " + fovx);
								}
								if (dataArray[0].equals("type"))
									type = dataArray[1];
							}
						}
					} while (data != null);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}

				// link.txt maps the folder plus "/" to the exported file, the key loadSavedLink
				// looks up before sharing or exporting again.
				LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
				linkMap.put(localPanorama.getDirectory() + "/",
						exportPath);
				saveLinkMap(linkMap, localPanorama.getDirectory() + "/link.txt");

				File container = new File(localPanorama.getDirectory());
				// The details are taken from a LocalPanorama freshly loaded for the same folder.
				LocalPanorama inLocalPano = new LocalPanorama(container.getName(), localPanorama.getDirectory());
				inLocalPano.loadInfo();

				JSONObject dmdpart = new JSONObject();

				// Each field goes in its own try, so one rejected value leaves the others in
				// place. JSONObject.put throws for non-finite doubles such as NaN.
				try {
					dmdpart.put("tags", AppConstants.joinTags(inLocalPano.getTags()));
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("altitude", inLocalPano.getAltitude());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("description", inLocalPano.getDescription());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("direction", inLocalPano.getDirection());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("longitude", inLocalPano.getLongitude());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("latitude", inLocalPano.getLatitude());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("name", inLocalPano.getTitle());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("creation_time", inLocalPano.getCreationTime());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("device_model", inLocalPano.getDeviceModel());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("device_osname", inLocalPano.getDeviceOsName());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("device_osversion", inLocalPano.getDeviceOsVersion());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("device_machname", inLocalPano.getDeviceMachineName());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("device_hwmodel", inLocalPano.getDeviceHwModel());
				} catch (JSONException jse) {
				}

				try {
					dmdpart.put("app_version", inLocalPano.getAppVersion());
				} catch (JSONException jse) {
				}

				// If the panorama was uploaded, its public id is the last path segment of its
				// short link, so a link ending /abc123 gives abc123.
				String url = loadLocalUrl();
				if (url != null) {
					try {
						dmdpart.put("is_uploaded", true);
					} catch (JSONException jse) {
					}

					String parts[] = url.split("/");
					try {
						dmdpart.put("web_public_id", parts[parts.length - 1]);
					} catch (JSONException jse) {
					}
				} else {
					try {
						dmdpart.put("is_uploaded", false);
					} catch (JSONException jse) {
					}
				}

				// The hints from data.txt go in only when both a positive FOV and a type were
				// found; otherwise dmd_datatxt stays an empty object.
				if (fovx > 0 && type != null) {
					Log.e("pano", "fov Setted:" + fovx);
					try {
						datatxt.put("fovx", fovx);
					} catch (JSONException jse) {
					}
					try {
						datatxt.put("type", type);
					} catch (JSONException jse) {
					}
				}

				// The final shape is {"dmd_details": {...}, "dmd_datatxt": {...}}, which
				// writeMetadata Base64-wraps.
				JSONObject jsonObj = new JSONObject();

				try {
					jsonObj.put("dmd_details", dmdpart);
				} catch (JSONException jse) {
				}

				try {
					jsonObj.put("dmd_datatxt", datatxt);
				} catch (JSONException jse) {
				}

				writeMetadata(inLocalPano, exportPath, jsonObj);
				new FileScanner(ImageDetailActivity.this, exportPath);
				if (galleryProgressDialog != null)
					galleryProgressDialog.dismiss();
				Toast.makeText(ImageDetailActivity.this,
						getString(R.string.equi_exported_msg), Toast.LENGTH_SHORT)
						.show();
			} else
				updateControlsForRotation();
		}

		@Override
		public void onViewerReady() {
			if (viewerRestartPending) {
				pendingImageLoad = true;
				viewerRestartPending = false;
				int width;
				if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0)
					width = getResources().getDisplayMetrics().widthPixels;
				else
					width = getResources().getDisplayMetrics().heightPixels;
				int height = (int) (width / 2.5);
				panoramaViewer.saveImage(localPanorama.getImagePath(), height,
						width, 0);
			} else
				updateControlsForRotation();
		}
	};

	/**
	 * Turns coordinates into a place name: the first address's lines joined by spaces, then the
	 * sub-admin area and the country, separated by commas. If nothing is found or the lookup
	 * fails, the coordinates are shown to three decimals, such as "48.858, 2.294". The result
	 * becomes a link to a read-only location screen.
	 */
	private class GeocodeTask extends AsyncTask<Double, Void, String> {

		Geocoder geocoder;
		Context context;

		GeocodeTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Double... coordinates) {
			try {
				List<Address> reverseGeocodedAddresses = geocoder
						.getFromLocation(coordinates[0], coordinates[1], 1);
				if (reverseGeocodedAddresses.size() > 0) {
					String addressText = "";
					for (int i = 0; i <= reverseGeocodedAddresses.get(0)
							.getMaxAddressLineIndex(); i++) {
						if (i > 0)
							addressText += " ";
						addressText += reverseGeocodedAddresses.get(0)
								.getAddressLine(i);
					}
					if (reverseGeocodedAddresses.get(0).getSubAdminArea() != null) {
						if (!addressText.trim().isEmpty())
							addressText += ", ";
						addressText += reverseGeocodedAddresses.get(0)
								.getSubAdminArea();
					}
					if (reverseGeocodedAddresses.get(0).getCountryName() != null) {
						if (!addressText.trim().isEmpty())
							addressText += ", ";
						addressText += reverseGeocodedAddresses.get(0)
								.getCountryName();
					}
					return addressText;
				}
			} catch (IOException ioe) {
				Log.e("GetLocationName",
						ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
			} catch (Exception e) {
				Log.e("GetLocationName",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			}
			return String.format(Locale.US, "%.3f, %.3f", coordinates[0],
					coordinates[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			locationIcon.setVisibility(View.VISIBLE);
			SpannableString content = new SpannableString(result);
			content.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(ImageDetailActivity.this, LocationEditActivity.class);
					double latitude, longitude, altitude;
					if (isLocal) {
						latitude = localPanorama.getLatitude();
						longitude = localPanorama.getLongitude();
						altitude = localPanorama.getAltitude();
					} else if (isLinked) {
						latitude = linkedPanorama.getLatitude();
						longitude = linkedPanorama.getLongitude();
						altitude = linkedPanorama.getAltitude();
					} else {
						latitude = onlinePanorama.getLatitude();
						longitude = onlinePanorama.getLongitude();
						altitude = onlinePanorama.getAltitude();
					}
					intent.putExtra("allow_edit", false);
					intent.putExtra("extra_latitude", latitude);
					intent.putExtra("extra_longitude", longitude);
					intent.putExtra("extra_altitude", altitude);
					startActivity(intent);
				}
			}, 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			locationText.setText(content);
			locationText.setMovementMethod(LinkMovementMethod.getInstance());
			locationText.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			// The Geocoder is created on the UI thread before the lookup runs in the background.
			geocoder = new Geocoder(context, Locale.getDefault());
		}

	}

	/**
	 * A latitude or longitude of exactly 0 counts as unknown and hides the location row. Called
	 * from onStart and again after an edit.
	 */
	private void loadLocation() {
		double latitude = 0, longitude = 0, altitude = 0;
		if (isLocal) {
			latitude = localPanorama.getLatitude();
			longitude = localPanorama.getLongitude();
			altitude = localPanorama.getAltitude();
		} else if (isLinked) {
			latitude = linkedPanorama.getLatitude();
			longitude = linkedPanorama.getLongitude();
			altitude = linkedPanorama.getAltitude();
		} else {
			latitude = onlinePanorama.getLatitude();
			longitude = onlinePanorama.getLongitude();
			altitude = onlinePanorama.getAltitude();
		}

		if (latitude != 0.0 && longitude != 0.0) {
			GeocodeTask gct = new GeocodeTask(ImageDetailActivity.this);
			gct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					latitude, longitude);
		} else {
			locationIcon.setVisibility(View.GONE);
			locationText.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the users who favourited the panorama and lists up to five of them as profile links,
	 * followed by a "more...(n)" entry.
	 */
	private class FavoritersTask extends AsyncTask<String, Void, String> {

		String publicId;
		String more = "more...(%d)";
		int maxCount = 5;

		@Override
		protected String doInBackground(String... params) {
			publicId = params[0];

			String requestUrl = "https://www.panohost.example/api/details/users_who_favorited/" + publicId;
			HttpsURLConnection connection = null;
			InputStream iStream = null;
			try {
				SharedPreferences prefs = getSharedPreferences(
						AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet(
						"dmdcookies", null);

				String cookiesValue = TextUtils.join(";",
						cookies != null ? cookies : new HashSet<String>());

				URL url = new URL(requestUrl);
				connection = null;
				try {
					connection = (HttpsURLConnection) url.openConnection();
					connection.setRequestProperty("Cookie", cookiesValue);
				} catch (Exception e) {
					Log.e("fav", "Error !!!: " + e.getMessage());
				} finally {
					connection.disconnect();
				}
				iStream = connection.getInputStream();

			} catch (UnsupportedEncodingException uae) {
				Log.e("UnsupportedEncoding",
						uae.getMessage() == null ? "null" : uae.getMessage());
				uae.printStackTrace();
				return null;
			} catch (IllegalStateException ie) {
				Log.e("IllegalStateException",
						ie.getMessage() == null ? "null" : ie.getMessage());
				ie.printStackTrace();
				return null;
			} catch (IOException ioe) {
				Log.e("IOException",
						ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			String webPage = null;

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						iStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}

				iStream.close();
				webPage = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return webPage;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					JSONArray json = new JSONArray(result);
					if (json.length() > 0) {
						if (this == null || isFinishing()) {
							return;
						}
						String temp = "";

						String[] publicIds = new String[json.length()];

						for (int i = 0; i < json.length(); i++) {
							final JSONObject tempObject = json.getJSONObject(i);
							if (tempObject.has("username")) {
								if (i > 0)
									temp += ", ";
								if (i >= maxCount) {
									// With 8 entries the suffix reads more...(3); it is appended
									// after the fifth name and the loop stops.
									more = String.format(more, json.length() - maxCount);
									temp += more;
									break;
								}
								temp += tempObject.getString("username");
							}
							if (tempObject.has("publicid"))
								publicIds[i] = tempObject.getString("publicid");
						}
						temp = temp.trim();
						String[] favoritersArray = temp.split(", ");
						SpannableString ss = new SpannableString(temp);
						int offset = 0;
						// Names are joined with ", ", and each span starts at an offset that
						// advances by the name length plus 2. The "more" entry gets a span with no
						// action, so it looks like the other links but does nothing.
						for (int i = 0; i < favoritersArray.length; i++) {
							final String username = favoritersArray[i];
							final String userId = publicIds[i];
							if (i == maxCount) {
								int length = more.length();
								ss.setSpan(new ClickableSpan() {
									@Override
									public void onClick(View widget) {
									}
								}, offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							}
							int length = username.length();
							ss.setSpan(new ClickableSpan() {
								@Override
								public void onClick(View widget) {
									Intent intent = new Intent(
											ImageDetailActivity.this,
											ProfileBrowserActivity.class);
									intent.putExtra("username", username);
									intent.putExtra("user_id", userId);
									startActivity(intent);
								}
							}, offset, offset + length,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							offset += username.length() + 2;
						}

						favoritesIcon.setVisibility(View.VISIBLE);
						favoritesText.setVisibility(View.VISIBLE);
						favoritesText.setText(ss);
						favoritesText
								.setTextColor(favoritesText.getLinkTextColors());
						favoritesText.setMovementMethod(LinkMovementMethod
								.getInstance());

						// A list that wraps onto several lines is aligned to the bottom of its
						// row.
						if (favoritesText.getLineCount() > 1)
							favoritesText.setGravity(Gravity.BOTTOM);
					}
				}
			} catch (JSONException jse) {
				jse.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * GETs the panorama's vote list with the session cookies and lists up to five upvoters as
	 * profile links, followed by a "more...(n)" entry when there are more.
	 */
	private class VotersTask extends AsyncTask<String, Void, String> {

		String publicId;
		String more = "more...(%d)";
		int maxCount = 5;

		@Override
		protected String doInBackground(String... params) {
			publicId = params[0];

			HttpsURLConnection connection = null;
			InputStream iStream = null;
			try {
				String queryString = "publicid=" + publicId + "&on=p";

				String requestURL = "https://www.panohost.example/api/vote?" + queryString;
				URL url = new URL(requestURL);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection
						.setRequestProperty("Content-length",
								String.valueOf(queryString.length()));
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				SharedPreferences prefs = getSharedPreferences(
						AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet(
						"dmdcookies", null);

				String cookiesValue = TextUtils.join(";",
						cookies != null ? cookies : new HashSet<String>());
				connection.setRequestProperty("Cookie", cookiesValue);

				iStream = connection.getInputStream();

			} catch (UnsupportedEncodingException uae) {
				Log.e("UnsupportedEncoding",
						uae.getMessage() == null ? "null" : uae.getMessage());
				uae.printStackTrace();
				return null;
			} catch (IllegalStateException ie) {
				Log.e("IllegalStateException",
						ie.getMessage() == null ? "null" : ie.getMessage());
				ie.printStackTrace();
				return null;
			} catch (IOException ioe) {
				Log.e("IOException",
						ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			String webPage = null;

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						iStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}

				iStream.close();
				webPage = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return webPage;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					JSONArray json = new JSONArray(result);
					if (json.length() > 0) {
						if (this == null || isFinishing()) {
							return;
						}
						String temp = "";

						String[] publicIds = new String[json.length()];
						// Only upvotes are listed, so names and ids are counted apart from the
						// entries the server sends.
						int listed = 0;

						for (int i = 0; i < json.length(); i++) {
							final ActivityItem voteItem = new ActivityItem(json.getJSONObject(i));

							// Only votes of value 1 on the panorama, cast by a voter, are listed.
							if (voteItem.getValue() == 1 && voteItem.getType() == ActivityItem.TargetType.Voter) {
								if (listed > 0)
									temp += ", ";
								if (listed >= maxCount) {
									more = String.format(more, json.length() - maxCount);
									temp += more;
									break;
								}
								publicIds[listed++] = voteItem.getVoter().getPublicId();
								temp += voteItem.getVoter().getUsername();
							}
						}
						temp = temp.trim();
						String[] votersArray = temp.split(", ");
						SpannableString ss = new SpannableString(temp);
						int offset = 0;
						for (int i = 0; i < votersArray.length; i++) {
							final String username = votersArray[i];
							final String userId = publicIds[i];
							if (i == maxCount) {
								int length = more.length();
								ss.setSpan(new ClickableSpan() {
									@Override
									public void onClick(View widget) {
									}
								}, offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							}
							int length = username.length();
							ss.setSpan(new ClickableSpan() {
								@Override
								public void onClick(View widget) {
									Intent intent = new Intent(
											ImageDetailActivity.this,
											ProfileBrowserActivity.class);
									intent.putExtra("username", username);
									intent.putExtra("user_id", userId);
									startActivity(intent);
								}
							}, offset, offset + length,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							offset += username.length() + 2;
						}

						upvotesIcon.setVisibility(View.VISIBLE);
						upvotesText.setVisibility(View.VISIBLE);
						upvotesText.setText(ss);
						upvotesText.setTextColor(upvotesText.getLinkTextColors());
						upvotesText.setMovementMethod(LinkMovementMethod
								.getInstance());

						if (upvotesText.getLineCount() > 1)
							upvotesText.setGravity(Gravity.BOTTOM);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadPreferences();

		if (isLocal) {
			panoramaViewer = new PanoramaViewer();
			panoramaViewer.setLandscapeNatural(AppConstants.landscapeNatural);
			File pFile = new File(localPanorama.getDirectory());
			viewerView = panoramaViewer.createLocalView(this, viewerListener,
					viewerAssetsDir, pFile.getParentFile().getPath(), localPanorama.getName(), 0);
		} else if (isLinked) {
			importViewer = new ImportViewer();
			importViewer.setLandscapeNatural(AppConstants.landscapeNatural);
			File file = new File(linkedPanorama.getLinkedDirectory());
			if (!file.exists())
				file.mkdirs();
			Log.e("pano", "l: " + linkedPanorama.getLinkedDirectory() + " |||| " + linkedPanorama.getFilePath());
			Log.e("pano", "upload8");
			// Decides in updateControlsForRotation whether the item or the viewer supplies type
			// and FOV.
			importHasData = new File(linkedPanorama.getLinkedDirectory() + "/data.txt").exists();
			viewerView = importViewer.createView(this,
					importListener, linkedPanorama.getFilePath(), viewerAssetsDir,
					linkedPanorama.getLinkedDirectory(), false);
			RelativeLayout relativeLayout = new RelativeLayout(ImageDetailActivity.this);
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.setLayoutParams(rlParams);
			Button button = new Button(ImageDetailActivity.this);
			button.setId(R.id.btn_fov);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			button.setVisibility(View.GONE);
			button.setLayoutParams(params);
			fovButton = button;
			((RelativeLayout) viewerView).addView(button);

			SeekBar bar = new SeekBar(ImageDetailActivity.this);
			RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			seekBarParams.addRule(RelativeLayout.LEFT_OF, fovButton.getId());
			// The slider sits to the left of the FOV button, with a 60 px right margin.
			seekBarParams.setMargins(0, 0, 60, 0);
			bar.setVisibility(View.GONE);
			bar.setLayoutParams(seekBarParams);
			// The range is 0–360 degrees, and 0 is bumped to 1 in the listener, so the smallest
			// FOV reached is 1°.
			bar.setMax(360);
			fovSeekBar = bar;
			((RelativeLayout) viewerView).addView(bar);
			fovSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								final int progress, boolean fromUser) {

							Log.e("pano", "dmdimport set1");
							// Every change goes to the item and to the viewer at once, so dragging
							// updates the view live and the value is kept with the item.
							linkedPanorama.setFieldOfViewX(progress);

							importViewer.setFov((float) progress);
							if (fovButton != null) {
								fovButton.setText(String.valueOf(progress) + "\u00b0");
							}

							Log.e("pano", "progress: " + progress);
							if (progress == 0)
								fovSeekBar.setProgress(1);
						}
					});
			// For a sphere-capable image, the button flips the viewer between sphere and cylinder.
			// For a cylinder, it shows or hides the FOV slider.
			fovButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sphereToggleAllowed) {
						if (importViewer.getType() == 's') {
							importViewer.setType('c');
							fovButton.setText("Cyl");
						} else if (importViewer.getType() == 'c') {
							importViewer.setType('s');
							fovButton.setText("Sph");
						}
					} else if (cylinderMode) {
						toggleFovSeekBar();
					}
				}
			});
		} else {
			panoramaViewer = new PanoramaViewer();
			panoramaViewer.setLandscapeNatural(AppConstants.landscapeNatural);
			String cacheDir = viewerCacheDir + "/"
					+ onlinePanorama.getPublicId() + "/";
			File cacheDirFile = new File(cacheDir);
			if (!cacheDirFile.exists())
				cacheDirFile.mkdirs();
			Log.e("pano", "m: " + cacheDir);
			viewerView = panoramaViewer.createOnlineView(this, viewerListener,
					viewerAssetsDir, viewerCacheDir,
					onlinePanorama.getPublicId(), 0, 0);
		}

		if (viewerView.getParent() == null)
			viewerContainer.addView(viewerView);

		// The portrait or landscape layout is chosen from the rotation relative to the device's
		// natural orientation, using the same rule as updateControlsForRotation.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		if (AppConstants.landscapeNatural) {
			if (rotation == Surface.ROTATION_90
					|| rotation == Surface.ROTATION_270) {
				applyPortraitLayout();
			} else {
				applyLandscapeLayout();
			}
		} else if (rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) {
			applyPortraitLayout();
		} else {
			applyLandscapeLayout();
		}

		if (isLinked)
			importViewer.resume();
		else
			panoramaViewer.resume();
	}

	/**
	 * Opening the slider first moves it to the viewer's FOV rounded to whole degrees, so 87.6
	 * becomes 88; the change listener then also sets the viewer to that value.
	 */
	public void toggleFovSeekBar() {
		if (fovSeekBar.getVisibility() == View.GONE || fovSeekBar.getVisibility() == View.INVISIBLE) {
			fovSeekBar.setProgress(Math.round(importViewer.getFov()));
			fovSeekBar.setVisibility(View.VISIBLE);
		} else if (fovSeekBar.getVisibility() == View.VISIBLE) {
			fovSeekBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.e("pano", "mIsLinked: " + isLinked + " mDMDImport: " + importViewer);
		if (isLinked) {
			if (importViewer != null) {
				importViewer.pause();
			}
		} else if (panoramaViewer != null) {
			panoramaViewer.pause();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		loadLocation();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width;
		int height;
		String link;
		if (isLocal) {
			width = metrics.widthPixels;
			height = (int) Math.round(metrics.widthPixels / 2.5);
			link = localPanorama.getImagePath();
		} else if (isLinked) {
			width = metrics.widthPixels;
			height = (int) Math.round(metrics.widthPixels / 2.5);
			link = linkedPanorama.getFilePath();
		} else {
			height = (int) Math.pow(2, AppConstants.log2((int) Math.round(metrics.widthPixels / 2.5)));
			height = Math.min(height, 512);
			width = (int) Math.round(height * 2.5);
			link = onlinePanorama.getImageUrlTemplate();
			VotersTask vt = new VotersTask();
			vt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId());

			FavoritersTask ft = new FavoritersTask();
			ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId());
		}

		if (ImageDetailActivity.class.isInstance(ImageDetailActivity.this)) {
			if (!isLocal && !isLinked)
				Picasso.with(this)
						.load(String.format(link, width, height))
						.into(detailImage);
			else
				Picasso.with(this).load(new File(link)).resize(width, height).into(detailImage);
		}
	}

	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Each button touch handler dims the button to half opacity on press, restores it on cancel,
	 * and acts on release. Here the release sends the opposite of the current public flag, and
	 * PublicToggleTask restores the opacity when done.
	 */
	private View.OnTouchListener publicTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_UP:
				new PublicToggleTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId(), onlinePanorama.isPublic() ? "0" : "1");
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				return true;
			}
			return false;
		}
	};

	private View.OnTouchListener upvoteTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_UP:
				new UpvoteTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId(),
								onlinePanorama.getCurrentVote() == 0 ? new Integer(
										1) : new Integer(0));
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				return true;
			}
			return false;
		}
	};

	private View.OnTouchListener favoriteTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_UP:
				// Signed-in users toggle through the add or remove endpoint that matches the
				// current state. Signed-out users see the sign-in dialog, whose sign-in button
				// opens the account screen with request code 10.
				if (AppConstants.isLoggedIn) {
					String favoriteUrl = onlinePanorama.isFavorite() ? "https://www.panohost.example/api/edit/remfav/"
							: "https://www.panohost.example/api/edit/addfav/";
					new FavoriteTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { favoriteUrl, onlinePanorama.getPublicId() });
				} else {
					if (signInDialogBuilder == null || signInDialog == null) {
						signInDialogBuilder = new AlertDialog.Builder(
								ImageDetailActivity.this).setMessage(
								R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												signInDialog.dismiss();
											}
										})
								.setPositiveButton(
										R.string.sign_in,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent accountIntent = new Intent(
														ImageDetailActivity.this,
														AccountActivity.class);
												accountIntent.putExtra("started_for_result", true);
												startActivityForResult(
														accountIntent,
														10);
												signInDialog.dismiss();
											}
										});
						signInDialog = signInDialogBuilder.create();
					}

					signInDialog.show();
					v.setAlpha(1f);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				return true;
			}
			return false;
		}
	};

	private View.OnTouchListener shareTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			// On release, the context menu is registered and shown from this button; a long press
			// unregisters it again.
			case MotionEvent.ACTION_UP:
				v.setAlpha(1f);
				registerForContextMenu(shareButton);
				v.showContextMenu();
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				return true;
			}
			return false;
		}
	};

	private View.OnTouchListener editTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			// Opens the edit screen with request code 11. A linked item is never sent, because the
			// edit button is hidden for linked images.
			case MotionEvent.ACTION_UP:
				v.setAlpha(1f);
				Intent editIntent = new Intent(ImageDetailActivity.this,
						EditInfoActivity.class);
				if (isLocal) {
					editIntent.putExtra("is_local", true);
					editIntent.putExtra("panorama_item", localPanorama);
				} else {
					editIntent.putExtra("is_local", false);
					editIntent.putExtra("panorama_item", onlinePanorama);
				}
				startActivityForResult(editIntent, 11);
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				return true;
			}
			return false;
		}
	};
}
