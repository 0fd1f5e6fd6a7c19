/*
 * Shows a photo whose file path comes in the launching intent, lets the user frame a square over
 * it, and uploads that square, finishing with RESULT_OK when the server reply reports success.
 * onCreate reads the EXIF orientation, decodes a downsampled copy, fits it to the screen and
 * rotates it upright into scaledBitmap, sizes the image layout to match, and seeds the CropView's
 * square. Touches on the CropView go through touchListener into its handle logic, which keeps the
 * square inside the view and no smaller than a minimum side. SaveCropTask copies the square on the
 * UI thread, cuts and uploads it in the background, and its result handler copies profile figures
 * into AppConstants fields. While it runs, the saving flag blocks back, home and a second save.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.welletor.panoramaf.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CropActivity extends AppCompatActivity
{
	/**
	 * The upright, screen-fitted bitmap that is both displayed and cut by the save task; it stays
	 * null when the file does not exist, and the done button then does nothing.
	 */
	private Bitmap scaledBitmap;
	private RelativeLayout rootLayout;
	private RelativeLayout imageLayout;
	private ImageView imageView;
	private CropView cropView;
	private Button doneButton;
	private Button cancelButton;

	private ProgressBar progressBar;
	private RelativeLayout loadingOverlay;

	/**
	 * Upright pixel size of the file as stored, with width and height swapped for the 90 and 270
	 * degree orientations.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;

	private String imagePath;

	private Display display;
	private DisplayMetrics displayMetrics;

	/**
	 * Clockwise degrees taken from the EXIF orientation tag; it stays 0 unless the tag holds one
	 * of the four rotation values.
	 */
	private int rotation;

	/**
	 * True from the save task's onPreExecute until a failed reply is handled; while it is set,
	 * back, home and done are ignored.
	 */
	private boolean saving = false;

	private double scale;

	/**
	 * Worked example: a 4000x3000 image against 1080x1920 gives a height ratio of round(1.5625)=2
	 * and a width ratio of round(3.70)=4, so 2 is chosen; 12,000,000 pixels divided by 4 gives
	 * 3,000,000, which is under the cap of 4,147,200, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;  

		// Raw height and width of image  
		final int height = options.outHeight;  
		final int width = options.outWidth;  

		// An image within the request on both axes keeps a sample size of 1, which means full
		// resolution.
		if (height > reqHeight || width > reqWidth) {  
			// Calculate ratios of height and width to requested height and width  
			int heightRatio = Math.round((float) height / (float) reqHeight);  
			int widthRatio = Math.round((float) width / (float) reqWidth);  

			// Choose the smallest ratio as inSampleSize value, this will guarantee  
			// a final image with both dimensions larger than or equal to the  
			// requested height and width.  
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// This offers some additional logic in case the image has a strange  
			// aspect ratio. For example, a panorama may have a much larger  
			// width than height. In these cases the total pixels might still  
			// end up being too large to fit into memory, so check and resize  
			// them again.
			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down further  
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;  

			// Each step raises the sample size by one, and the decoded pixel count falls by the
			// square of that size.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;  
			}
		}
		return inSampleSize;  
	}  

	/**
	 * Decodes in two passes: the first reads only the bounds that calculateInSampleSize needs, and
	 * the second decodes pixels at that sample size. Like BitmapFactory, it returns null when the
	 * file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions  
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeFile(imagePath, options);  

		// Calculate inSampleSize  
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);  

		// Decode bitmap with inSampleSize set  
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);  
	}  

	/**
	 * Back is ignored entirely while a save is in progress.
	 */
	@Override
	public void onBackPressed()
	{
		if (!saving)
		{
			super.onBackPressed();
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar12);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("Crop Profile Photo");

		// The caller must pass the file path under the image_path extra, because getExtras() is
		// dereferenced directly.
		imagePath = getIntent().getExtras().getString("image_path");

		display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		rootLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayoutRoot);
		imageLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayoutImage);
		imageView = (ImageView) findViewById(R.id.cropImageView);
		doneButton = (Button) findViewById(R.id.cropButtonDone);
		cancelButton = (Button) findViewById(R.id.cropButtonCancel);

		// Translucent full-screen overlay with a centred spinner; it is attached to rootLayout
		// only while a save runs.
		loadingOverlay = new RelativeLayout(this);
		loadingOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadingOverlay.setBackgroundColor(Color.argb(155, 0, 0, 0));

		progressBar = new ProgressBar(CropActivity.this, null);

		progressBar.setIndeterminate(true);

		LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBar.setLayoutParams(progressBarLayoutParams);
		loadingOverlay.addView(progressBar);

		cropView = new CropView(CropActivity.this);

		LayoutParams borderLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		borderLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		borderLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cropView.setLayoutParams(borderLayoutParams);
		// Every touch on the crop view goes through touchListener, which forwards each pointer to
		// CropView's handlers.
		cropView.setOnTouchListener(touchListener);

		imageLayout.addView(cropView);

		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// saving is set in onPreExecute, which runs synchronously on this thread at
				// execute time, so a quick second click sees it and starts no second task.
				if (!saving && scaledBitmap != null)
					new SaveCropTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike back and home, cancel finishes whether or not a save is running.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Nothing is decoded when the file is missing, so scaledBitmap keeps its null default.
		if (new File(imagePath).exists()) {

			try {
				ExifInterface exif = new ExifInterface(imagePath);

				String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

				// Images without an orientation tag keep the default rotation
				if (orient != null)
				switch ((new Integer(orient)).intValue())
				{
				// Other tag values, such as mirrored orientations, match no case and leave
				// rotation unchanged.
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			/** get raw dimensions */
			BitmapFactory.Options dims = new BitmapFactory.Options();
			dims.inJustDecodeBounds = true;
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(imagePath, dims);

			Bitmap original;

			// At 90 and 270 degrees the stored image lies sideways, so its stored width is sampled
			// against the screen height.
			if (rotation == 90 || rotation == 270) {
				imageWidth = dims.outHeight;
				imageHeight = dims.outWidth;

				original = decodeSampledBitmap(imagePath, displayMetrics.heightPixels, displayMetrics.widthPixels);

			} else {
				imageWidth = dims.outWidth;
				imageHeight = dims.outHeight;

				original = decodeSampledBitmap(imagePath, displayMetrics.widthPixels, displayMetrics.heightPixels);
			}

			scaledBitmap = null;

			// Fits the image inside the screen and keeps its aspect ratio: an image relatively
			// narrower than the screen is fitted to the screen height, a wider one to the screen
			// width. Example on a 1080x1920 screen (ratio 0.5625) with an unrotated 2000x1500
			// decode: the ratio 1.333 is larger, so the target is 1080 wide and
			// (int)(1080/1.333)=810 high.
			double screenRatio = displayMetrics.widthPixels / (displayMetrics.heightPixels * 1.0);
			double imageRatio = original.getWidth() / (original.getHeight() * 1.0);

			// imageRatio describes the upright image, so for a sideways decode it is inverted.
			if (rotation == 90 || rotation == 270) {
				imageRatio = original.getHeight() / (original.getWidth() * 1.0);
			}

			if (imageRatio < screenRatio) {
				int width = (int) (imageRatio * displayMetrics.heightPixels);
				int height = displayMetrics.heightPixels;
				// The bitmap is still sideways here, so the target size is passed swapped, and the
				// rotation below turns it into the upright size. With a 2000x1500 decode at 90
				// degrees the ratio is 0.75, the upright target is 1080x1440, and the sideways
				// bitmap is scaled to 1440x1080.
				if (rotation == 90 || rotation == 270) {
					scaledBitmap = Bitmap.createScaledBitmap(original, height, width, true);
				} else {
					scaledBitmap = Bitmap.createScaledBitmap(original, width, height, true);
				}
			} else if (imageRatio > screenRatio) {
				int width = displayMetrics.widthPixels;
				int height = (int) (displayMetrics.widthPixels / imageRatio);
				if (rotation == 90 || rotation == 270) {
					scaledBitmap = Bitmap.createScaledBitmap(original, height, width, true);
				} else {
					scaledBitmap = Bitmap.createScaledBitmap(original, width, height, true);
				}
			} else {
				if (rotation == 90 || rotation == 270) {
					scaledBitmap = Bitmap.createScaledBitmap(original, displayMetrics.heightPixels, displayMetrics.widthPixels, true);
				} else {
					scaledBitmap = Bitmap.createScaledBitmap(original, displayMetrics.widthPixels, displayMetrics.heightPixels, true);
				}
			}

			// Rotating by the EXIF angle makes the pixels upright, so the displayed and cropped
			// bitmap needs no further orientation handling.
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
						matrix, false);
			}
		}

		// Seeds a square as large as the bitmap's shorter side, centred horizontally at the top.
		// Example: a 1080x810 bitmap gets a side of 810 and a left of 540-405=135. The flag lets
		// the first onDraw adjust this.
		cropView.requestInit(false);
		if (scaledBitmap != null) {
			int min = Math.min(scaledBitmap.getWidth(), scaledBitmap.getHeight());
			cropView.setCropWidth(min);
			cropView.setCropHeight(min);
			cropView.setCropLeft(scaledBitmap.getWidth() / 2 - min / 2);
			cropView.setCropTop(0);
		}

		imageView.setImageBitmap(scaledBitmap);

		if (scaledBitmap != null) {
			// The image layout is sized to the bitmap, and the crop view fills it. View pixels
			// therefore match scaledBitmap pixels one to one, which the save task relies on when
			// it cuts the bitmap.
			RelativeLayout.LayoutParams paramsImageLayout = new RelativeLayout.LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
			paramsImageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			paramsImageLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			imageLayout.setLayoutParams(paramsImageLayout);
			scale = rotation * 1.0 / (scaledBitmap.getWidth() * 1.0);
		}
	}

	/**
	 * Home finishes with RESULT_CANCELED unless a save is running, and the item is always passed
	 * on to super as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item != null)
			switch (item.getItemId()) {
			case android.R.id.home:
				if (!saving) {
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
			default:
				break;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (getPackageName().equals("com.example.panoramaa") || getPackageName().equals("com.example.partner")
				|| !getPackageName().equals("com.example.panorama")) {
		}
	}

	/**
	 * Runs one save in three stages: setup on the UI thread, crop and upload in the background,
	 * then handling of the server reply back on the UI thread.
	 */
	private class SaveCropTask extends AsyncTask<Void, Void, String>
	{

		private int cropX;
		private int cropY;
		private int cropSize;

		/**
		 * Copies the square before the background work starts, so dragging it during the upload
		 * does not change what is cut. Only the width is read because every resize keeps width and
		 * height equal.
		 */
		@Override
		protected void onPreExecute()
		{
			// addView would throw if the overlay already had a parent.
			if (loadingOverlay.getParent() == null)
				rootLayout.addView(loadingOverlay);
			saving = true;
			cropX = cropView.getCropLeft();
			cropY = cropView.getCropTop();
			cropSize = cropView.getCropWidth();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return cropAndUpload(params);
		}

		@Override
		protected void onPostExecute(String result)
		{
			handleResult(result);
		}

		/**
		 * Cuts the square from scaledBitmap, whose pixels match the crop view's one to one,
		 * shrinks it to 1024x1024 when it is larger, writes it as a quality-95 JPEG to a fixed
		 * cache file, and posts it as a multipart form. Returns the reply body, or null when any
		 * upload step throws.
		 */
		protected String cropAndUpload(Void... params)
		{
			Bitmap cropped = Bitmap.createBitmap(scaledBitmap, cropX, cropY, cropSize, cropSize);
			String ret = null;

			if (cropSize > 1024) {
				cropped = Bitmap.createScaledBitmap(cropped, 1024, 1024, true);
			}

			// The file is replaced on each save, so only the latest crop is kept there.
			File tmpFile = new File(getExternalCacheDir().getPath() + "/pro.jpg");
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			// Failures to create or write the file are swallowed, and the upload is still
			// attempted with whatever the file then holds.
			try {
				tmpFile.createNewFile();
			} catch (IOException e) {
			}

			FileOutputStream tmpFileOut = null;
			try {
				tmpFileOut = new FileOutputStream(tmpFile);
				cropped.compress(Bitmap.CompressFormat.JPEG, 95, tmpFileOut);
			} catch (FileNotFoundException e) {
			} finally {
				try {
					if (tmpFileOut != null) {
						tmpFileOut.close();
					}
				} catch (IOException e) {
				}
			}

			MultipartUploader multipartUploader = null;

			try {
				multipartUploader = new MultipartUploader(CropActivity.this, "https://www.panorama.example/php/auth.php", "UTF-8");

			} catch (Exception e) {
			}

			// Any exception in these calls is logged and leaves ret null, which handleResult
			// treats as failure.
			try {
				multipartUploader.addFormField("action", "update_user_info");
				multipartUploader.addFormField("params", "");
				multipartUploader.addFilePart("profilepic", tmpFile);
				ret = multipartUploader.finish();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			}

			return ret;
		}

		/**
		 * Finishes with RESULT_OK only when the reply parses and has success true. A null,
		 * malformed or unsuccessful reply leaves the screen open without the loading overlay.
		 */
		protected void handleResult(String result) {
			boolean success = false;
			if (result != null)
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing success key or a false value leaves success false. A missing
					// account object makes getJSONObject throw JSONException, which also leaves it
					// false.
					if (jsonObject.has("success") && jsonObject.getBoolean("success") == true) {
						// On success, the account's profile figures are copied into the static
						// AppConstants fields.
						UserProfile userProfile = new UserProfile(jsonObject.getJSONObject("account"));
						AppConstants.ppeId = userProfile.getPpeId();
						AppConstants.bio = userProfile.getBio();
						AppConstants.numFans = userProfile.getFanCount();
						AppConstants.sumVotes = userProfile.getSumVotes();
						AppConstants.numFavPanos = userProfile.getFavoritePanoCount();
						AppConstants.numPubPanos = userProfile.getPublicPanoCount();
						AppConstants.numPubPanos = userProfile.getPublicPanoCount();
						success = true;
					}
				} catch (JSONException e) {
				}
			if (success) {
				setResult(RESULT_OK);
				finish();
			} else {
				// Removing the overlay and clearing saving lets the user adjust the square and
				// press done again.
				rootLayout.removeView(loadingOverlay);
				saving = false;
			}
		}

	}

	/**
	 * Routes pointer index 0 to the primary handlers and pointer index 1 to the second-pointer
	 * handlers. Returning true for every event keeps the view receiving the rest of each gesture.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				cropView.touchDown(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// A move event reports every pointer at once, so the second pointer is applied
				// first and the primary one after it.
				if (event.getPointerCount() > 1) {
					cropView.secondTouchMove(event.getX(1), event.getY(1));
				}
				cropView.touchMove(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				cropView.touchUp();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				cropView.secondTouchDown(event.getX(1), event.getY(1));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				cropView.secondTouchUp();
				break;

			}
			return true;
		}
	};

	/**
	 * Draws the shaded surround, the square's border and its four corner circles, and turns up to
	 * two pointers into moves or resizes of the square. The square is held in view pixels by
	 * cropLeft, cropTop, cropWidth and cropHeight, and every resize applies one delta to width and
	 * height alike, so the shape stays square.
	 */
	class CropView extends View
	{
		private Paint paint;

		private int lineWidth;
		private int circleRadius;
		private int minBorderLength;

		/**
		 * Hit distance around the square and its corners, set to 1.5 times the circle radius.
		 */
		private int touchSlop;

		/**
		 * Current and last-applied position of each pointer; a move applies only the difference
		 * since the last applied position.
		 */
		private float touchX;
		private float touchY;
		private float secondTouchX;
		private float secondTouchY;
		private float lastTouchX;
		private float lastTouchY;
		private float lastSecondTouchX;
		private float lastSecondTouchY;

		/**
		 * Set by init and requestInit; the next onDraw clears it and recomputes the square from
		 * the canvas size.
		 */
		private boolean needsInit;
		/**
		 * True only while the matching pointer went down within touchSlop of the square; drags are
		 * ignored otherwise.
		 */
		private boolean touching;
		private boolean touchingSecond;

		/**
		 * Corner positions refreshed on each draw; touchDownAt tests against them, so they reflect
		 * the square as it was last drawn.
		 */
		private PointF topLeftPoint;
		private PointF bottomLeftPoint;
		private PointF bottomRightPoint;
		private PointF topRightPoint;

		private int cropLeft;
		private int cropTop;
		private int cropWidth;
		private int cropHeight;

		/**
		 * Handle codes are only compared for equality. The first pointer may take any of them, the
		 * second only the four corners.
		 */
		private final int HANDLE_NONE = 0;
		private final int HANDLE_MOVE = 1;
		private final int HANDLE_TOP_LEFT = 2;
		private final int HANDLE_BOTTOM_LEFT = 8;
		private final int HANDLE_TOP_RIGHT = 32;
		private final int HANDLE_BOTTOM_RIGHT = 256;

		private int activeHandle;
		private int activeSecondHandle;

		private final int shadowColor = Color.argb(100, 0, 0, 0);
		private final int borderColor = Color.argb(100, 255, 255, 255);
		private final int highlightColor = Color.argb(100, 0, 255, 0);

		public CropView(Context context)
		{
			super(context);

			init(context);
		}

		/* (non-Javadoc)
		 * @see android.view.View#onDraw(android.graphics.Canvas)
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{

			// On the first draw the square is centred in the canvas using the side it already had,
			// and then the side is reset to the canvas's shorter side. Example: with a 1080x810
			// canvas and a seeded side of 810, left becomes 135, top 0, and the side stays 810.
			if (needsInit) {
				needsInit = false;
				cropLeft = canvas.getWidth() / 2 - cropWidth / 2;
				cropTop = canvas.getHeight() / 2 - cropHeight / 2;
				cropWidth = Math.min(canvas.getWidth(), canvas.getHeight());
				cropHeight = Math.min(canvas.getWidth(), canvas.getHeight());
			}

			topLeftPoint.set(cropLeft, cropTop);
			bottomLeftPoint.set(cropLeft, cropTop + cropHeight);
			topRightPoint.set(cropLeft + cropWidth, cropTop);
			bottomRightPoint.set(cropLeft + cropWidth, cropTop + cropHeight);

			// Four shadow bands above, below, left and right of the square darken everything
			// outside it; the side bands are inset vertically by lineWidth.
			paint.setColor(shadowColor);
			paint.setStrokeWidth(lineWidth);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			canvas.drawRect(0, 0, canvas.getWidth(), cropTop, paint);
			canvas.drawRect(0, cropTop + cropHeight, canvas.getWidth(), canvas.getHeight(), paint);
			canvas.drawRect(0, cropTop + lineWidth, cropLeft, cropTop + cropHeight - lineWidth, paint);
			canvas.drawRect(cropLeft + cropWidth, cropTop + lineWidth, canvas.getWidth(), cropTop + cropHeight - lineWidth, paint);

			// The border turns the highlight colour while the square is being dragged, and each
			// corner turns it while either pointer holds that corner.
			if (activeHandle == HANDLE_MOVE) {
				paint.setColor(highlightColor);
			} else {
				paint.setColor(borderColor);
			}
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight, paint);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			paint.setColor(borderColor);
			if (activeHandle == HANDLE_TOP_LEFT || activeSecondHandle == HANDLE_TOP_LEFT) {
				paint.setColor(highlightColor);
			}
			canvas.drawCircle(topLeftPoint.x, topLeftPoint.y, circleRadius, paint);
			paint.setColor(borderColor);
			if (activeHandle == HANDLE_BOTTOM_LEFT || activeSecondHandle == HANDLE_BOTTOM_LEFT) {
				paint.setColor(highlightColor);
			}
			canvas.drawCircle(bottomLeftPoint.x, bottomLeftPoint.y, circleRadius, paint);
			paint.setColor(borderColor);
			if (activeHandle == HANDLE_TOP_RIGHT || activeSecondHandle == HANDLE_TOP_RIGHT) {
				paint.setColor(highlightColor);
			}
			canvas.drawCircle(topRightPoint.x, topRightPoint.y, circleRadius, paint);
			paint.setColor(borderColor);
			if (activeHandle == HANDLE_BOTTOM_RIGHT || activeSecondHandle == HANDLE_BOTTOM_RIGHT) {
				paint.setColor(highlightColor);
			}
			canvas.drawCircle(bottomRightPoint.x, bottomRightPoint.y, circleRadius, paint);
		}

		private void init(Context context)
		{
			paint = new Paint();
			needsInit = true;

			topLeftPoint = new PointF();
			bottomLeftPoint = new PointF();
			bottomRightPoint = new PointF();
			topRightPoint = new PointF();

			lineWidth = context.getResources().getDimensionPixelSize(R.dimen.cropLineWidth);
			circleRadius = context.getResources().getDimensionPixelSize(R.dimen.cropCirleRadius);
			// Example: a 20-pixel radius gives a 30-pixel slop.
			touchSlop = (int) (circleRadius * 1.5);
			minBorderLength = context.getResources().getDimensionPixelSize(R.dimen.cropMinBorderLength);
		}

		/**
		 * A square hit box, not a circle: both axis distances must be within slop, so with a slop
		 * of 30 a touch 30 pixels off on each axis still counts.
		 */
		private boolean isWithin(PointF point, float x, float y, int slop)
		{
			return Math.abs(point.x - x) <= slop && Math.abs(point.y - y) <= slop;
		}

		/**
		 * Applies one move of the given pointer to its handle. Deltas are rounded to whole pixels.
		 * The top-left and bottom-right corners use the mean of the x and y deltas, and the other
		 * two corners use one axis. Each resize clamps its delta so the square stays inside the
		 * view and no side falls below minBorderLength.
		 */
		private void dragHandle(float x, float y, boolean second)
		{
			if (!second && touching || second && touchingSecond) {
				float lastX = second ? lastSecondTouchX : lastTouchX;
				float lastY = second ? lastSecondTouchY : lastTouchY;
				int handle = second ? activeSecondHandle : activeHandle;

				if (second) {
					secondTouchX = x;
					secondTouchY = y;
				} else {
					touchX = x;
					touchY = y;
				}

				float deltaX = Math.round(x - lastX);
				float deltaY = Math.round(y - lastY);
				// Example: a move of 10 right and 4 down gives a delta of 7.
				float delta = (deltaX + deltaY) / 2;

				switch (handle) {
				case HANDLE_MOVE:
					// A move shifts the square without resizing it; the clamps keep it inside the
					// view, checking the left and top edges before the right and bottom.
					cropLeft += deltaX;
					cropTop += deltaY;

					if (cropLeft < 0) {
						cropLeft = 0;
					}
					if (cropTop < 0) {
						cropTop = 0;
					}

					if (cropLeft > getWidth() - cropWidth) {
						cropLeft = getWidth() - cropWidth;
					}
					if (cropTop > getHeight() - cropHeight) {
						cropTop = getHeight() - cropHeight;
					}

					break;
				// Dragging top-left inward (a positive delta) shrinks the square toward its fixed
				// bottom-right corner. Example: with left 10, top 50, side 300 and a delta of -30,
				// newLeft is -20, so the delta is held at -10 and the result is left 0, top 40,
				// side 310.
				case HANDLE_TOP_LEFT:
					int leftDelta = (int) delta;
					int newLeft = cropLeft + leftDelta;
					int newWidth = cropWidth - leftDelta;
					int newTop = cropTop + leftDelta;
					int newHeight = cropHeight - leftDelta;

					// Every limit is checked against values computed from the unclamped delta, and
					// the delta is held at each limit it passes, so an overshoot that breaks two
					// limits (the width and height of the square always together) is not corrected
					// twice.
					if (newLeft < 0) {
						leftDelta = Math.max(leftDelta, -cropLeft);
					}
					if (newWidth < minBorderLength) {
						leftDelta = Math.min(leftDelta, cropWidth - minBorderLength);
					}
					if (newTop < 0) {
						leftDelta = Math.max(leftDelta, -cropTop);
					}
					if (newHeight < minBorderLength) {
						leftDelta = Math.min(leftDelta, cropHeight - minBorderLength);
					}

					cropLeft += leftDelta;
					cropWidth -= leftDelta;
					cropTop += leftDelta;
					cropHeight -= leftDelta;

					break;
				// Bottom-left follows only the x movement: moving left grows the square downward
				// and leftward while the top and right edges stay put. Example: with top 100, side
				// 300, view height 420 and deltaX -40, the bottom would reach 440, so the delta is
				// held at 100+300-420 = -20.
				case HANDLE_BOTTOM_LEFT:
					leftDelta = (int) deltaX;
					newLeft = cropLeft + leftDelta;
					newWidth = cropWidth - leftDelta;
					newHeight = cropHeight - leftDelta;

					if (newLeft < 0) {
						leftDelta = Math.max(leftDelta, -cropLeft);
					}
					if (newWidth < minBorderLength) {
						leftDelta = Math.min(leftDelta, cropWidth - minBorderLength);
					}
					if (cropTop + newHeight > getHeight()) {
						leftDelta = Math.max(leftDelta, cropTop + cropHeight - getHeight());
					}
					if (newHeight < minBorderLength) {
						leftDelta = Math.min(leftDelta, cropHeight - minBorderLength);
					}

					cropLeft += leftDelta;
					cropWidth -= leftDelta;
					cropHeight -= leftDelta;

					break;
				// Top-right follows only the y movement: moving up grows the square upward and
				// rightward while the left and bottom edges stay put. Example: with left 700, side
				// 300, view width 1080 and deltaY -100, the right edge would reach 1100, so the
				// delta is held at -80.
				case HANDLE_TOP_RIGHT:
					int topDelta = (int) deltaY;
					newWidth = cropWidth - topDelta;
					newTop = cropTop + topDelta;
					newHeight = cropHeight - topDelta;

					if (cropLeft + newWidth > getWidth()) {
						topDelta = Math.max(topDelta, cropLeft + cropWidth - getWidth());
					}
					if (newWidth < minBorderLength) {
						topDelta = Math.min(topDelta, cropWidth - minBorderLength);
					}
					if (newTop < 0) {
						topDelta = Math.max(topDelta, -cropTop);
					}
					if (newHeight < minBorderLength) {
						topDelta = Math.min(topDelta, cropHeight - minBorderLength);
					}

					cropWidth -= topDelta;
					cropTop += topDelta;
					cropHeight -= topDelta;

					break;
				// Bottom-right grows with a positive delta and keeps the top-left corner fixed.
				// Growth is capped by the room left to the right and below, and shrinking is
				// capped by minBorderLength.
				case HANDLE_BOTTOM_RIGHT:
					int rightDelta = (int) delta;
					newWidth = cropWidth + rightDelta;
					newHeight = cropHeight + rightDelta;

					if (cropLeft + newWidth > getWidth()) {
						rightDelta = Math.min(rightDelta, getWidth() - cropLeft - cropWidth);
					}
					if (newWidth < minBorderLength) {
						rightDelta = Math.max(rightDelta, minBorderLength - cropWidth);
					}
					if (cropTop + newHeight > getHeight()) {
						rightDelta = Math.min(rightDelta, getHeight() - cropTop - cropHeight);
					}
					if (newHeight < minBorderLength) {
						rightDelta = Math.max(rightDelta, minBorderLength - cropHeight);
					}

					cropWidth += rightDelta;
					cropHeight += rightDelta;

					break;
				}

				// Recording the applied position makes the next move relative to this one.
				if (second) {
					lastSecondTouchX = secondTouchX;
					lastSecondTouchY = secondTouchY;
				} else {
					lastTouchX = touchX;
					lastTouchY = touchY;

				}

				invalidate();
			}
		}

		/**
		 * Only marks the square for recomputation on the next draw.
		 */
		public void requestInit(boolean keepValues)
		{
			needsInit = true;
		}

		public void touchDown(float x, float y)
		{
			touchDownAt(x, y, false);
		}

		public void touchMove(float x, float y)
		{
			dragHandle(x, y, false);
		}

		/**
		 * Lifting the primary pointer ends its drag; the second pointer's state is kept.
		 */
		public void touchUp()
		{
			touching = false;
			activeHandle = HANDLE_NONE;
			invalidate();
		}

		public void secondTouchDown(float x, float y)
		{
			touchDownAt(x, y, true);
		}

		public void secondTouchMove(float x, float y)
		{
			dragHandle(x, y, true);
		}

		public void secondTouchUp()
		{
			touchingSecond = false;
			activeSecondHandle = HANDLE_NONE;
			invalidate();
		}

		/**
		 * Records the pointer position and, when it lands within touchSlop of the square, marks
		 * that pointer as touching and picks its handle. A touch deep inside the square, or one
		 * near an edge but not near a corner, gives the first pointer HANDLE_MOVE. In those cases
		 * the second pointer gets no new handle.
		 */
		private void touchDownAt(float x, float y, boolean second)
		{
			if (!second) {
				touchX = x;
				touchY = y;
			} else {
				secondTouchX = x;
				secondTouchY = y;
			}

			if (x >= cropLeft - touchSlop && x <= cropLeft + cropWidth + touchSlop && y >= cropTop - touchSlop
					&& y <= cropTop + cropHeight + touchSlop) {
				if (!second) {
					touching = true;
				} else {
					touchingSecond = true;
				}

				if (Math.abs(x - cropLeft) > touchSlop && Math.abs(y - cropTop) > touchSlop
						&& Math.abs(x - (cropLeft + cropWidth)) > touchSlop && Math.abs(y - (cropTop + cropHeight)) > touchSlop) {
					if (!second) {
						activeHandle = HANDLE_MOVE;
					}
				} else {
					// Corners are tried in this order, so when the side is under twice touchSlop
					// and a touch is near several corners, the first match wins. Example: with
					// side 40 and slop 30, a touch at the centre is 20 from every corner on each
					// axis and picks top-left.
					if (isWithin(topLeftPoint, x, y, touchSlop)) {
						if (!second) {
							activeHandle = HANDLE_TOP_LEFT;
						} else {
							activeSecondHandle = HANDLE_TOP_LEFT;
						}
					} else if (isWithin(bottomLeftPoint, x, y, touchSlop)) {
						if (!second) {
							activeHandle = HANDLE_BOTTOM_LEFT;
						} else {
							activeSecondHandle = HANDLE_BOTTOM_LEFT;
						}
					} else if (isWithin(topRightPoint, x, y, touchSlop)) {
						if (!second) {
							activeHandle = HANDLE_TOP_RIGHT;
						} else {
							activeSecondHandle = HANDLE_TOP_RIGHT;
						}
					} else if (isWithin(bottomRightPoint, x, y, touchSlop)) {
						if (!second) {
							activeHandle = HANDLE_BOTTOM_RIGHT;
						} else {
							activeSecondHandle = HANDLE_BOTTOM_RIGHT;
						}
					} else {
						if (!second) {
							activeHandle = HANDLE_MOVE;
						}
					}
				}

				// Sets the starting point for the first move delta, but only on a hit, so a miss
				// leaves the old value.
				if (!second) {
					lastTouchX = touchX;
					lastTouchY = touchY;
				} else {
					lastSecondTouchX = secondTouchX;
					lastSecondTouchY = secondTouchY;
				}
			}

			invalidate();
		}

		public int getCropLeft()
		{
			return cropLeft;
		}

		/**
		 * These setters neither clamp nor redraw, and onCreate calls them before the first draw.
		 */
		public void setCropLeft(int cropLeft)
		{
			this.cropLeft = cropLeft;
		}

		public int getCropTop()
		{
			return cropTop;
		}

		public void setCropTop(int cropTop)
		{
			this.cropTop = cropTop;
		}

		public int getCropWidth()
		{
			return cropWidth;
		}

		public void setCropWidth(int cropWidth)
		{
			this.cropWidth = cropWidth;
		}

		public void setCropHeight(int cropHeight)
		{
			this.cropHeight = cropHeight;
		}

	}
}
