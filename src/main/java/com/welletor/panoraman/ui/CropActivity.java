/*
 * Prepares a full-screen crop screen for the image whose path arrives in the "image_path" extra.
 * onCreate reads the EXIF orientation, decodes a bitmap sampled to the display size, scales it to
 * fit the screen with its aspect ratio kept, and rotates it upright. It then sizes imageLayout to
 * that bitmap, so the CropOverlayView filling that layout shares the bitmap's pixel coordinates.
 * The overlay starts with a square as wide as the shorter side, centred horizontally at the top.
 * While busy is set, back and up navigation are blocked.
 */
package com.welletor.panoraman.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welletor.panoraman.util.BitmapUtils;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

public class CropActivity extends android.support.v7.app.AppCompatActivity {

	RelativeLayout rootLayout;
	private RelativeLayout imageLayout;
	RelativeLayout progressOverlay;
	private ImageView cropImageView;
	CropOverlayView cropView;
	private Button doneButton;
	private Button cancelButton;
	private ProgressBar progressBar;
	/**
	 * Display-sized, upright copy of the image that the crop rectangle is measured against; stays
	 * null when the file does not exist.
	 */
	Bitmap croppedBitmap;
	private String imagePath;
	private Display display;
	private DisplayMetrics displayMetrics;
	private double scaleRatio;
	
	/**
	 * Full-resolution size of the image as shown upright, with width and height swapped for 90 and
	 * 270 degree rotations.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int rotation;
	private boolean busy = false;
	
	/**
	 * Built at field initialization with this activity, so touches on cropView reach this
	 * instance.
	 */
	private View.OnTouchListener touchListener = new CropTouchListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call comes first.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_crop);
		
		imagePath = getIntent().getExtras().getString("image_path");
		display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		rootLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayoutRoot);
		imageLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayoutImage);
		cropImageView = (ImageView) findViewById(R.id.cropImageView);
		doneButton = (Button) findViewById(R.id.cropButtonDone);
		cancelButton = (Button) findViewById(R.id.cropButtonCancel);
		progressOverlay = new RelativeLayout(this);
		progressOverlay.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Alpha 155 of 255 dims whatever lies behind the overlay.
		progressOverlay.setBackgroundColor(Color.argb(155, 0, 0, 0));
		progressBar = new ProgressBar(this, null);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressBarParams = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBar.setLayoutParams(progressBarParams);
		progressOverlay.addView(progressBar);
		cropView = new CropOverlayView(this, this);
		RelativeLayout.LayoutParams cropOverlayViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		cropOverlayViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cropOverlayViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cropView.setLayoutParams(cropOverlayViewParams);
		cropView.setOnTouchListener(touchListener);
		imageLayout.addView(cropView);
		
		
		doneButton.setOnClickListener(new DoneClickListener(this));
		cancelButton.setOnClickListener(new CancelClickListener(this));
		
		if ((new File(imagePath)).exists()) {
			
			try {
				ExifInterface exif = new ExifInterface(imagePath);
				// images without an orientation tag are treated as normal
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				
				// Other orientation values, such as the mirrored ones, fall to the default branch
				// and leave rotation at its initial 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
					
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					break;
					
				default:
					break;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding returns no bitmap but fills outWidth and outHeight, giving the
			// full size without loading any pixels.
			options.inJustDecodeBounds = true;
	    	
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
			
			// if rotated, device width is given as height and vice versa
			if (rotation == 90 || rotation == 270) {
				imageWidth = options.outHeight;
				imageHeight = options.outWidth;
				
				// For sideways images the display's height and width are passed swapped, so the
				// sampled size fits the screen once rotated.
				bitmap = BitmapUtils.decodeSampledBitmap(imagePath, 
						displayMetrics.heightPixels, displayMetrics.widthPixels);
	    		
			} else {
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
				
				bitmap = BitmapUtils.decodeSampledBitmap(imagePath, 
						displayMetrics.widthPixels, displayMetrics.heightPixels);
	    	}
	    	
			croppedBitmap = null;
			// Ratios are width over height; for sideways images the bitmap's ratio is inverted so
			// that it describes the upright image.
			double screenRatio = displayMetrics.widthPixels * 1.0 / (displayMetrics.heightPixels * 1.0);
			double imageRatio = bitmap.getWidth() * 1.0 / (bitmap.getHeight() * 1.0);
			
			if (rotation == 90 || rotation == 270) {
				imageRatio = bitmap.getHeight() * 1.0 / (bitmap.getWidth() * 1.0);
			}
			
			// On a 1080x1920 screen (ratio 0.5625), an unrotated 2000x1500 bitmap (ratio 1.333)
			// takes the second branch and scales to 1080x810. The same bitmap tagged 90 degrees
			// has ratio 0.75, so it is scaled to 1440x1080 and then rotated to 1080x1440. A ratio
			// below the screen's fills the height instead.
			if (imageRatio < screenRatio) {
				int width = (int)(imageRatio * displayMetrics.heightPixels);
				int height = displayMetrics.heightPixels;
				
				if (rotation != 90 && rotation != 270) {
					croppedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				} else {
					croppedBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				}
				
			} else if (imageRatio > screenRatio) {
				int width = displayMetrics.widthPixels;
				int height = (int)(displayMetrics.widthPixels / imageRatio);
				
				if (rotation != 90 && rotation != 270) {
					croppedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				} else {
					croppedBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				}
				
			} else {
				// Equal ratios scale to the full screen, swapped for sideways images before
				// rotation.
				if (rotation != 90 && rotation != 270) {
					croppedBitmap = Bitmap.createScaledBitmap(bitmap, 
							displayMetrics.widthPixels, displayMetrics.heightPixels, true);
					
				} else {
					croppedBitmap = Bitmap.createScaledBitmap(bitmap, 
							displayMetrics.heightPixels, displayMetrics.widthPixels, true);
				}
			}
			
			// Rotation runs after scaling, so only the display-sized copy is rotated.
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, 
						croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, false);
			}
		}
		
		cropView.setDragging(false);
		if (croppedBitmap != null) {
			// In the 1080x810 example the square is 810 wide, with left edge 540 - 405 = 135 and
			// top 0.
			int initialSquareSize = Math.min(croppedBitmap.getWidth(),
					croppedBitmap.getHeight());
			cropView.setCropWidth(initialSquareSize);
			cropView.setCropHeight(initialSquareSize);
			cropView.setCropLeft(croppedBitmap.getWidth() / 2 - initialSquareSize / 2);
			cropView.setCropTop(0);
		}
		
		cropImageView.setImageBitmap(croppedBitmap);
		cropImageView.setBackgroundColor(Color.RED);
		imageLayout.setBackgroundColor(Color.BLUE);
		
		if (croppedBitmap != null) {
			// Sizing imageLayout to the bitmap keeps the overlay, which matches its parent,
			// aligned pixel for pixel with the image.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					croppedBitmap.getWidth(), croppedBitmap.getHeight());
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			imageLayout.setLayoutParams(layoutParams);
			scaleRatio = (rotation * 1.0) / (croppedBitmap.getWidth() * 1.0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics key is chosen by package name, as on the sign-in screen, and a VIEW_CROP
		// event is then logged.
		String apiKey = "YOUR_FLURRY_API_KEY_1";
		
		if (getPackageName().equals("com.welletor.panoramafa")) {
			apiKey = "YOUR_FLURRY_API_KEY_2";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			apiKey = "YOUR_FLURRY_API_KEY_3";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			apiKey = "YOUR_FLURRY_API_KEY_4";
		}
		
		FlurryAgent.onStartSession(this, apiKey);
		FlurryAgent.logEvent("VIEW_CROP");
	}
	
	@Override
	public void onBackPressed() {
		// While busy, back does nothing.
		if (!busy) {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
			case android.R.id.home:
				if (!busy) {
					setResult(RESULT_CANCELED);
					this.finish();
				}
				break;
				
			default:
				break;
			}
		}
		
		// super is called even after up is handled, so its return value is what the menu system
		// receives.
		return super.onOptionsItemSelected(item);
	}
}
