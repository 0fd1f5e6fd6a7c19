/*
 * Offers to import the JPEG panoramas in the Panoramas folder that are not imported yet, one after
 * another, each saved by the viewer into its own folder under .DMD_Pano. Yes collects the files
 * and posts cleanupTask, which loads the next file into a fresh viewer view. The viewer listener
 * saves a loaded image, writes empty marker files, closes the viewer and posts cleanupTask again.
 * The task and the listener alternate until pendingCount reaches zero or a cancel or back press is
 * seen. No writes the markers without importing, Remind just closes, and Cancel stops after the
 * current image.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welletor.panoraman.AppConstants;
import com.welletor.panoramaf.R;
import com.welletor.viewer.ViewerController;
import com.welletor.viewer.ViewerListener;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportAllActivity extends AppCompatActivity {
    /**
     * True from the Yes click until cleanupTask finishes the screen; Cancel closes at once only
     * while it is false.
     */
    boolean importing;
    int importedCount;
    /**
     * fileCount is the number of files found; pendingCount counts those not yet started, so
     * fileCount - pendingCount is the index of the next file.
     */
    int fileCount;
    File[] files;
    int pendingCount;
    boolean backPressed;
    boolean finished;
    /**
     * cancelled and backPressed are read only by cleanupTask, between images, so an image already
     * loading still finishes.
     */
    boolean cancelled;
    Handler uiHandler;
    Runnable cleanupTask;
    /**
     * Name without extension, full path and output folder of the image being imported, set by
     * cleanupTask and read by the viewer listener.
     */
    String currentName;
    String currentPath;
    String currentFolder;
    SimpleDateFormat dateFormat;
    String panoDir;
    String panoramasDir;
    private String podcastDirPanorama;
    private String podcastDirPanoramaf;
    /**
     * Marker folders of the two app variants; an empty file named after an image in either one
     * marks it as imported.
     */
    private String importedDirPanorama;
    private String importedDirPanoramaf;
    
    ViewerController viewer;
    View viewerView;
    TextView statsText;
    Button yesButton;
    Button noButton;
    Button cancelButton;
    Button remindButton;
    private RelativeLayout rootLayout;
    FrameLayout frameLayout;
    private Display display;
    private DisplayMetrics metrics;
    int screenWidth;
    private int screenHeight;

    ViewerListener viewerListener = new ImportAllViewerListener(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NOT_TOUCH_MODAL lets touches outside this window reach windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE, which onTouchEvent ignores.
        getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        
        if (savedInstanceState != null) {
        	AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
        }

        display = getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (display.getRotation() != Surface.ROTATION_0 && display.getRotation() != Surface.ROTATION_180) {
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        // Tablets are held in landscape following the sensor and phones in portrait; isTablet
        // comes from saved state when the activity is recreated.
        if (AppConstants.isTablet)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.import_all_activity);

        uiHandler = new Handler();
        // One task instance is reused for every step of the import.
        cleanupTask = new ImportAllCleanupTask(this);

        viewer = new ViewerController();

        rootLayout = (RelativeLayout)findViewById(R.id.relativeLayoutImportAllRoot);
        statsText = (TextView)findViewById(R.id.textViewImportAllStats);
        yesButton = (Button)findViewById(R.id.buttonImportAllYes);
        noButton = (Button)findViewById(R.id.buttonImportAllNo);
        remindButton = (Button)findViewById(R.id.buttonImportAllRemind);
        cancelButton = (Button)findViewById(R.id.buttonImportAllCancel);
        frameLayout = (FrameLayout)findViewById(R.id.frameLayoutImportAll);
        
        yesButton.setOnClickListener(new ImportAllYesClickListener(this));
        noButton.setOnClickListener(new ImportAllNoClickListener(this));
        cancelButton.setOnClickListener(new ImportAllCancelClickListener(this));
        remindButton.setOnClickListener(new ImportAllRemindClickListener(this));
        
		dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
		// panoDir ends with a slash, so panoDir + name is an image's save folder and also one of
		// the places isAlreadyImported looks.
		panoDir = Environment.getExternalStorageDirectory().getPath() + "/.DMD_Pano/";
		panoramasDir = Environment.getExternalStorageDirectory() + "/Panoramas/";
		// The two Podcasts folders are where readScoreFile looks for an image's score file, this
		// one first.
		podcastDirPanorama = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panorama/files/Podcasts/";
		podcastDirPanoramaf = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panoramaf/files/Podcasts/";
		importedDirPanorama = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panorama/files/Imported/";
		importedDirPanoramaf = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panoramaf/files/Imported/";
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the display on while the screen is visible, since importing many images can take
        // long; onPause clears it.
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
       
    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onBackPressed() {
    	// Does not call super, so back never closes the screen directly; cleanupTask sees the flag
    	// before starting the next image and finishes then.
    	backPressed = true;
    }

    @Override
	protected void onStart() {
		super.onStart();

		String key = "FLURRY_API_KEY_DEFAULT";
		
		if (getPackageName().equals("com.welletor.panoramafa"))
			key = "FLURRY_API_KEY_2";
		else if (getPackageName().equals("com.welletor.bemobi"))
			key = "FLURRY_API_KEY_3";
		else if (getPackageName().equals("com.welletor.panorama"))
			key = "FLURRY_API_KEY_4";
		
		FlurryAgent.onStartSession(this, key);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

   private double getAspectRatio(String path) {
    	
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        try {
        	ExifInterface exif = new ExifInterface(path);
          	// Only a 90 degree EXIF rotation swaps the sides: a 4000x2000 image gives 2.0, or 0.5
          	// when tagged ROTATE_90; unreadable EXIF falls back to the unrotated ratio.
          	if (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_ROTATE_90)
        		return (double)options.outHeight / options.outWidth;
        } catch (IOException e) {}
    	return (double)options.outWidth / options.outHeight;
    }
    
    /**
     * Makes both marker folders if needed and an empty marker in each; an existing marker is left
     * as is, a failed create is ignored, and one marker is enough for isAlreadyImported.
     */
    final void createImportFiles(String fileName) {
    	File dirPanorama = new File(importedDirPanorama);
    	File dirPanoramaf = new File(importedDirPanoramaf);
    	
    	if (!dirPanorama.exists()) dirPanorama.mkdirs();
    	if (!dirPanoramaf.exists()) dirPanoramaf.mkdirs();
    	
    	try {
    		new File(importedDirPanorama + fileName).createNewFile();
    	} catch (IOException e) {}

    	try {
    		new File(importedDirPanoramaf + fileName).createNewFile();
    	} catch (IOException e) {}
    	
    }

    final boolean isAlreadyImported(String fileName) {

    	// A marker in either Imported folder, or a save folder of that name under .DMD_Pano,
    	// counts as imported.
    	return (new File(importedDirPanorama + fileName).exists() || new File(importedDirPanoramaf + fileName).exists()) || new File(panoDir + fileName).exists();
    }
    
    /**
     * Returns -1 when no score file exists in either Podcasts folder or the first line is missing,
     * lacks a second field or does not parse; e.g. a first line "a\t4.5" yields 4.5.
     */
    final float readScoreFile(String fileName) {
    	float score = -1;
    	String dir = podcastDirPanorama;
    	
    	boolean scoreFileExists = new File(dir + fileName).exists();
    	// The assignment inside the condition switches dir to the second Podcasts folder only when
    	// the file is missing from the first, and returns -1 when it is missing from both.
    	if (!scoreFileExists && (scoreFileExists = new File((dir = podcastDirPanoramaf) + fileName).exists()) == false)
    		return score;
    	
        FileInputStream inputStream = null;
        BufferedReader reader;
        
        try {
			inputStream = new FileInputStream(dir + fileName);
	        reader = new BufferedReader(new InputStreamReader(inputStream));
	        String line = reader.readLine();
	        if (line != null) {
		        // the score is the second tab-separated value of the first line
		        String[] splits = line.split("\\t");
		        score = Float.parseFloat(splits[1]);
	        } else {
	        	reader.close();
		        inputStream.close();
	        }
        } catch (Exception e) {
        } finally {
        	// closing the stream releases the file also when a line was read or parsing failed
        	try {
        		if (inputStream != null) inputStream.close();
        	} catch (IOException e) {}
        }
        
        return score;
    }
    
    // names of 13 characters are parsed as timestamps, anything else falls back to the file's modification date
    private Date parseFileDate(String path, String name) {

		Date date;
		try {
			if (name.length() != 13) throw new Exception();
			// The pattern yyMMdd_HHmmss is exactly 13 characters, the form of the folder names
			// created when saving; a parse failure also falls back to the modification date.
			date = dateFormat.parse(name);
		} catch (Exception e) {
			File file = new File(path);
			date = new Date(file.lastModified());
		}
		return date;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("is_tablet", AppConstants.isTablet);
    }
    
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Outside touches, reported because of WATCH_OUTSIDE_TOUCH, are not consumed and skip the
    	// default handling.
    	if (MotionEvent.ACTION_OUTSIDE == event.getAction())
    		return false;
    	return super.onTouchEvent(event);
    }

    /**
     * Starts the next import, or closes the screen once every file is done or the import was
     * cancelled. Each image is loaded into the viewer and saved as .DMD_Pano/<name>/.
     */
    static class ImportAllCleanupTask implements Runnable {
        private final ImportAllActivity activity;

        ImportAllCleanupTask(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The previous image's view is removed first, so the frame holds at most one viewer
            // view.
            if (activity.viewerView != null) {
                activity.frameLayout.removeView(activity.viewerView);
                activity.viewerView = null;
            }
            // Checked before taking a file, so a cancel or back press takes effect once the
            // current image is saved or fails; with no files at all, the first run finishes at
            // once.
            if (activity.cancelled || activity.backPressed || activity.pendingCount == 0) {
                activity.importing = false;
                activity.finished = true;
                activity.finish();
                return;
            }
            // With fileCount 3 and pendingCount 3 this takes files[0] and shows Importing 1 of 3;
            // the last run takes files[2] and pendingCount drops to 0.
            File file = activity.files[activity.fileCount - activity.pendingCount];
            activity.pendingCount--;
            // Drops the four-character extension that findImportFiles guarantees, so pano.jpg
            // gives pano.
            activity.currentName = file.getName().substring(0, file.getName().length() - 4);
            activity.currentPath = file.getPath();
            activity.currentFolder = activity.panoDir + activity.currentName;
            activity.statsText.setText("Importing " + (activity.fileCount - activity.pendingCount) + " of " + activity.fileCount);
            // Each image gets a new view whose load and save results come back through
            // ImportAllViewerListener.
            activity.viewerView = activity.viewer.createView(activity, activity.viewerListener, activity.currentPath, null,
                    activity.currentFolder, false);
            activity.frameLayout.addView(activity.viewerView);
        }
    }

    /** Saves each loaded image, marks it imported and goes on with the next one. */
    static class ImportAllViewerListener implements ViewerListener {
        private final ImportAllActivity activity;

        ImportAllViewerListener(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadFinished(boolean done) {
            // A failed load skips saving and marking and moves on to the next file.
            if (done)
                activity.viewer.saveImage(activity.currentFolder);
            else
                activity.uiHandler.post(activity.cleanupTask);
        }

        @Override
        public void onSaveFinished(boolean done) {
            // Only a successful save writes markers and counts; either way the viewer is closed
            // before the next file starts.
            if (done) {
                activity.createImportFiles(activity.currentName);
                activity.importedCount++;
            }
            activity.viewer.close();
            activity.uiHandler.post(activity.cleanupTask);
        }
    }

    /** The JPEG images in the Panoramas folder that are not imported yet. */
    final File[] findImportFiles() {
        // Folders and non-JPEG files are skipped, and the extension test ignores case.
        File[] found = new File(panoramasDir).listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return file.isFile() && name.toLowerCase().endsWith(".jpg") && !isAlreadyImported(name.substring(0, name.length() - 4));
            }
        });
        // listFiles gives null when the folder is missing or unreadable, which becomes an empty
        // array so callers need no null check.
        return found != null ? found : new File[0];
    }

    /** Imports every image not imported yet. */
    static class ImportAllYesClickListener implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllYesClickListener(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The list is rebuilt at click time, so images imported or marked since the screen
            // opened are not offered.
            activity.files = activity.findImportFiles();
            activity.fileCount = activity.pendingCount = activity.files.length;
            activity.importedCount = 0;
            activity.importing = true;
            // Disabling the choices keeps a second import from starting; Cancel stays usable to
            // stop after the current image.
            activity.yesButton.setEnabled(false);
            activity.noButton.setEnabled(false);
            activity.remindButton.setEnabled(false);
            activity.uiHandler.post(activity.cleanupTask);
        }
    }

    /** Marks the images as imported without importing them, so they are not offered again. */
    static class ImportAllNoClickListener implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllNoClickListener(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Each marker name is the file name without its four-character extension, the same
            // name isAlreadyImported checks.
            for (File file : activity.findImportFiles())
                activity.createImportFiles(file.getName().substring(0, file.getName().length() - 4));
            activity.finish();
        }
    }

    /** Leaves the images to be offered again next time. */
    static class ImportAllRemindClickListener implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllRemindClickListener(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /** Stops after the image being imported, or closes the prompt. */
    static class ImportAllCancelClickListener implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllCancelClickListener(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.cancelled = true;
            // While importing, finishing waits for cleanupTask to see the flag after the current
            // image; otherwise the screen closes now.
            if (!activity.importing)
                activity.finish();
        }
    }
}
