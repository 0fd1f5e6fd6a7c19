/*
 * Lets the user export a stored panorama either as a panning MP4 video or, through ExportActivity,
 * as a photo. onCreate takes the panorama folder path from saved state or the launching intent and
 * loads its info. It then copies viewer assets to the external cache and builds a PanoToVideo
 * exporter, whose supported resolutions trim the resolution list. The two mode buttons set
 * videoMode, which decides what the export button does. Video export maps spinner positions to
 * exporter settings, picks an unused file name in the public Movies directory and starts creation;
 * the listener then dismisses the progress dialog and opens the finished file. Photo export opens
 * ExportActivity only when getLinkedPath finds no existing linked path.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welletor.camera.FileScanner;
import com.welletor.camera.PanoToVideo;
import com.welletor.panoramaf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ExportPhotoVideoActivity extends AppCompatActivity {

    /**
     * Directory under the external cache that holds the viewer assets copied in onCreate; the
     * exporter receives it through setAssetsDir.
     */
    private String assetsPath;
    /**
     * True selects video export, which is the default, and false selects photo export; the two
     * mode buttons set it and the export button reads it.
     */
    private boolean videoMode;

    /**
     * Info loaded for panoFile; its name forms the output file name, and its image path feeds both
     * Picasso and the exporter.
     */
    private LocalPanorama panoInfo;

    /**
     * Backgrounds captured before either button is highlighted, so the button that loses selection
     * can get its original look back.
     */
    private Drawable videoModeBackground;
    private Drawable photoModeBackground;

    private Button videoModeButton;
    private Button photoModeButton;
    private Button exportButton;

    private Spinner resolutionSpinner;
    private Spinner directionSpinner;
    private Spinner speedSpinner;

    private LinearLayout videoSettingsLayout;

    private ImageView panoImage;

    private MyViewProgress progressView;

    /**
     * Panorama folder: getLinkedPath appends "/link.txt" to its path. Its path is saved in
     * onSaveInstanceState so a recreated activity reopens the same panorama.
     */
    private File panoFile;

    /**
     * Created near the end of onCreate; each video export click configures it from the spinners
     * before starting creation.
     */
    private PanoToVideo videoExporter;

    /**
     * Pan speeds chosen by speedSpinner positions 0, 1 and 2. The spinner opens on position 1, so
     * the default speed is 27.5. PanoToVideo pans more slowly for larger values.
     */
    private final float speedFast = 10.0f;
    private final float speedMedium = 27.5f;
    private final float speedSlow = 45.0f;

    /**
     * Callbacks from PanoToVideo that drive the progress view, the progress dialog and the result
     * messages.
     */
    private PanoToVideo.PanoToVideoListener videoExporterListener = new PanoToVideo.PanoToVideoListener() {
        @Override
        public void onFinished(String path)
        {
            if (progressView != null)
            {
                progressView.setProgress(0);
                progressView.invalidate();
            }
            if (progressDialog != null)
                progressDialog.dismiss();

            // scan file
           new FileScanner(ExportPhotoVideoActivity.this, path);

            // show message
            Toast.makeText(ExportPhotoVideoActivity.this, "Video creation succeeded", Toast.LENGTH_SHORT).show();

            // The file URI goes into an ACTION_VIEW intent typed video/mp4, so a video player can
            // open the new file; setDataAndType sets the data and the MIME type together.
            Uri videoUri = Uri.fromFile(new File(path));
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,videoUri);
            intent.setDataAndType( videoUri ,"video/mp4" );
            startActivity(intent);
        }

        @Override
        public void onCancelled()
        {
            Toast.makeText(ExportPhotoVideoActivity.this, "Video creation cancelled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String error)
        {
            // Dismisses the dialog shown when creation started, then appends the exporter's error
            // text to the message.
            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(ExportPhotoVideoActivity.this, "Error creating video: " + error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProgress(float progress)
        {
            // Forwards the exporter's progress value unchanged and redraws the view.
            if (progressView != null)
            {
                progressView.setProgress(progress);
                progressView.invalidate();
            }
        }
    };

    /**
     * Uses the same "pano_path" key as the launching intent, so onCreate reads either source the
     * same way.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putString("pano_path", panoFile.getPath());
        super.onSaveInstanceState(outState);
    }

    /**
     * Indeterminate dialog, shown right after video creation starts and dismissed in onFinished or
     * onError.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_photo_video);

        // Saved state takes precedence; the intent extra is read only on the first creation.
        if (savedInstanceState != null) {

            String panoFilePath = savedInstanceState.getString("pano_path");
            panoFile = new File(panoFilePath);
        }else {
            final String panoFilePath = getIntent().getStringExtra("pano_path");
            panoFile = new File(panoFilePath);
        }

        // The info is built from the folder's name and path, and loadInfo runs before getImagePath
        // and getName are used below.
        panoInfo = new LocalPanorama(panoFile.getName(), panoFile.getPath());

        panoInfo.loadInfo();

        File assetDir = getExternalCacheDir();
        assetsPath = assetDir.getPath() + "/viewer_assets";
        AppConstants.copyViewerAssets(this, assetsPath);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating video");
        progressDialog.setIndeterminate(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar11);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Export Video / Photo");

        panoImage = (ImageView) findViewById(R.id.imageViewExportPano);
        progressView = (MyViewProgress) findViewById(R.id.myViewProgressExport);
        videoModeButton = (Button) findViewById(R.id.buttonExportVideoMode);
        photoModeButton = (Button) findViewById(R.id.buttonExportPhotoMode);

        videoModeBackground = videoModeButton.getBackground();
        photoModeBackground = photoModeButton.getBackground();

        videoSettingsLayout = (LinearLayout) findViewById(R.id.linearLayoutExportVideoSettings);

        resolutionSpinner = (Spinner) findViewById(R.id.spinnerExportVideoResolution);
        directionSpinner = (Spinner) findViewById(R.id.spinnerExportVideoDirection);
        speedSpinner = (Spinner) findViewById(R.id.spinnerExportVideoSpeed);

        exportButton = (Button) findViewById(R.id.buttonExport);

        // Highlights the video button to match videoMode being true at start.
        videoModeButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));


        videoMode = true;


        Picasso.with(ExportPhotoVideoActivity.this).load(new File(panoInfo.getImagePath())).into(panoImage);


        videoModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                videoMode = true;
                videoModeButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                // View.setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (DeviceCapabilities.isJellyBeanOrLater())
                    photoModeButton.setBackground(photoModeBackground);
                else
                    photoModeButton.setBackgroundDrawable(photoModeBackground);
                videoSettingsLayout.setVisibility(View.VISIBLE);
                exportButton.setText("Export Video");
            }
        });

        photoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoMode = false;
                photoModeButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if (DeviceCapabilities.isJellyBeanOrLater())
                    videoModeButton.setBackground(videoModeBackground);
                else
                    videoModeButton.setBackgroundDrawable(videoModeBackground);
                // GONE hides the video settings and also frees their space in the layout.
                videoSettingsLayout.setVisibility(View.GONE);
                exportButton.setText("Export Photo");
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v)
            {
                if (videoMode)
                {
                // Positions index the trimmed resolution list; when 1080p was removed, only
                // positions 0 and 1 exist. A position that matches no case leaves the exporter's
                // resolution as it was.
                switch (resolutionSpinner.getSelectedItemPosition())
                {
                    case 0:
                        videoExporter.setResolution(PanoToVideo.Resolution.PanoToVideoResolution640x480);
                        break;
                    case 1:
                        videoExporter.setResolution(PanoToVideo.Resolution.PanoToVideoResolution1280x720);
                        break;
                    case 2:
                        videoExporter.setResolution(PanoToVideo.Resolution.PanoToVideoResolution1920x1080);
                        break;
                }

                switch (directionSpinner.getSelectedItemPosition())
                {
                    case 0:
                        videoExporter.setPanDirection(PanoToVideo.PanDirection.PanoToVideoPanDirectionLeftToRight);
                        break;
                    case 1:
                        videoExporter.setPanDirection(PanoToVideo.PanDirection.PanoToVideoPanDirectionRightToLeft);
                        break;
                }

                // Positions 0, 1 and 2 map to 10, 27.5 and 45; the default position 1 gives 27.5.
                switch (speedSpinner.getSelectedItemPosition())
                {
                    case 0:
                        videoExporter.setRotationSpeed(speedFast);
                        break;
                    case 1:
                        videoExporter.setRotationSpeed(speedMedium);
                        break;
                    case 2:
                        videoExporter.setRotationSpeed(speedSlow);
                        break;
                }

                // The public Movies directory is created if missing; if mkdirs fails, only the
                // toast is shown and no export starts.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                File dir = new File(path);
                if (!dir.exists() && !dir.mkdirs())
                {
                    Toast.makeText(ExportPhotoVideoActivity.this, "Sorry, There was a problem in saving the video in your device!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String outPath = path + "/" + panoInfo.getName() + ".mp4";
                    File outFile = new File(outPath);
                    // Finds an unused name: if Name.mp4 exists it tries Name-1.mp4, then
                    // Name-2.mp4, raising count after each try until a name is free.
                    int count = 1;
                    while (outFile.exists())
                    {
                        outPath = path + "/" + panoInfo.getName() + "-" + count + ".mp4";
                        outFile = new File(outPath);
                        count++;
                    }

                    // The output path must be set before startVideoCreation; the dialog is shown
                    // after the start call.
                    videoExporter.setOutputPath(outPath);
                    videoExporter.startVideoCreation();
                    progressDialog.show();

                }
                }
                else
                {
                    // A non-null result means the panorama already has an existing linked target,
                    // so only a message is shown; otherwise ExportActivity receives the folder
                    // path and name.
                    if (getLinkedPath(panoFile.getPath()) != null){
                        Toast.makeText(ExportPhotoVideoActivity.this,getResources().getString(R.string.export_exists_msg),Toast.LENGTH_SHORT).show();
                    }else {
                        Intent i = new Intent(ExportPhotoVideoActivity.this, ExportActivity.class);
                        i.putExtra("extra_path", panoFile.getPath());
                        i.putExtra("extra_name", panoFile.getName());
                        ExportPhotoVideoActivity.this.startActivity(i);
                    }
                }
            }
        });


        // Built from the panorama image path, with the listener field that is initialised before
        // onCreate runs.
        videoExporter = new PanoToVideo(this, panoInfo.getImagePath(), videoExporterListener);

        videoExporter.setAssetsDir(assetsPath);


        boolean fullHd = videoExporter.isResolutionSupported(PanoToVideo.Resolution.PanoToVideoResolution1920x1080);
        boolean hd = videoExporter.isResolutionSupported(PanoToVideo.Resolution.PanoToVideoResolution1280x720);

        // Each unsupported check removes the current last entry. For example, with 1080p
        // unsupported and 720p supported, a three-entry array keeps its first two entries,
        // matching switch cases 0 and 1.
        String[] resolutions = getResources().getStringArray(R.array.export_resolutions_array);
        final List<String> res = new ArrayList<String>();
        for (int i=0; i < resolutions.length; i++) res.add(resolutions[i]);
        if (!fullHd) res.remove(res.size()-1);
        if (!hd) res.remove(res.size()-1);

        String[] finalResolutions = new String[res.size()];
        for (int i=0; i < res.size(); i++) finalResolutions[i] = res.get(i);


        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item2,
                finalResolutions);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        resolutionSpinner.setAdapter(spinnerAdapter);
        // Preselects the last entry, which is the highest resolution left in the trimmed list.
        resolutionSpinner.setSelection(spinnerAdapter.getCount()-1);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.export_direction_array, R.layout.simple_spinner_item2);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        directionSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this,
                R.array.export_speed_array, R.layout.simple_spinner_item2);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        speedSpinner.setAdapter(adapter);
        // Position 1 is the medium speed, 27.5.
        speedSpinner.setSelection(1);
    }

    /**
     * Reads link.txt in the panorama folder as a serialized map keyed by folder path plus "/".
     * Returns the mapped path only when that file exists. It returns null when link.txt is missing
     * or unreadable, the map is null, the key is absent or the target does not exist.
     */
    private String getLinkedPath(String path) {
        String linkedPath = null;
        final String fileName = "link.txt";
        final File file = new File(path + "/" + fileName);

        if (!file.exists()) {
            return null;
        } else {
            final LinkedHashMap<String, String> linkedGalleries;
            try {
                final FileInputStream fis = new FileInputStream(file);
                // resolveClass accepts only LinkedHashMap, HashMap and String class names; any
                // other name throws InvalidClassException, which the catch below turns into null.
                final ObjectInputStream ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        final String name = desc.getName();
                        if (!name.equals(LinkedHashMap.class.getName())
                                && !name.equals(HashMap.class.getName())
                                && !name.equals(String.class.getName())) {
                            throw new InvalidClassException(name, "Unexpected class in link file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                linkedGalleries = (LinkedHashMap<String, String>) ois.readObject();
                ois.close();
                fis.close();

                if (linkedGalleries == null) return null;
            } catch (Exception e) {
                // unreadable link file: treat as not linked
                return null;
            }

            // The lookup key carries a trailing slash, so a map keyed by the bare folder path
            // finds nothing here.
            linkedPath = linkedGalleries.get(path + "/");
            if (linkedPath == null) return null;
            if (!(new File(linkedPath)).exists()) return null;

            return linkedPath;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up button closes the screen, using finishAfterTransition on Lollipop or later, where
        // that method exists, and plain finish before that.
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (DeviceCapabilities.hasLollipop())
                    finishAfterTransition();
                else
                    finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (getPackageName().equals("com.example.panoramaa") || getPackageName().equals("com.example.bemobi")
                || !getPackageName().equals("com.example.panoraman")) {
        }
    }

}
