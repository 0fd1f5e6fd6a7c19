/*
 * Lists the panorama folders stored on the device in a swipe-to-refresh list and lets the user
 * view, edit, delete, export, share and upload each one. Loading runs through loadPanoramas, which
 * asks for storage permission on newer platforms and then starts ScanTask; the scan builds a
 * sorted list off the UI thread and onScanDone swaps it into the adapter, guarded by the loading
 * flag. Each row's share, edit and delete buttons report through touchListener to actionListener.
 * The share button stores the row index in the static selectedPosition before opening the context
 * menu, and the menu, the upload prompts and the export result all read that index later. A long
 * press starts a selection mode whose action bar deletes the chosen rows, and uploads run in
 * UploadTask, whose returned link is saved as url.txt inside the panorama folder. While resumed, a
 * gyroscope listener shifts the static offsets of PartialImageView.
 */
package com.welletor.panoraman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welletor.panoramaf.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LocalGalleryFragment
    extends Fragment
{
    /**
     * The gyroscope is looked up once in onCreate. sensorListener is registered for it in onResume
     * and removed in onPause, so offsets only change while the fragment is resumed.
     */
    private SensorManager sensorManager;
    private Sensor gyroscope;

    /**
     * Set to true in ScanTask.onPreExecute and back to false in onScanDone. The swipe handler and
     * the delayed load runnables check it before starting a scan.
     */
    private boolean loading;
    private PanoramaAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ActionMode actionMode;
    /**
     * Adapter positions of the rows picked in selection mode, kept boxed. bindHolder reads it to
     * draw a row as selected, and it is emptied whenever selection ends.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * True from the long press that opens the action mode until the last row is deselected, the
     * action mode is destroyed, or a bulk delete finishes.
     */
    private boolean selectionMode;
    private SimpleDateFormat dateFormat;
    private boolean useExternalSdCard;
    /**
     * onActivityResult switches on the literal values 14 and 15, so these constants have to keep
     * those values for edit and detail results to trigger a reload.
     */
    private final int requestEditCode = 14;
    private final int requestDetailCode = 15;
    /**
     * Records a visibility change that arrives before the view exists. onCreateView then starts
     * the first load itself and clears the flag.
     */
    private boolean refreshOnShow;
    /**
     * True from onCreate until onCreateView returns. While it is set, setUserVisibleHint only
     * records the visibility and does not touch refreshLayout, which may still be null.
     */
    private boolean pendingFirstLoad;
    /**
     * Example: the first instance created gets 1 here. On its first resume with pendingRefresh
     * set, 1 is not <= 0, so the flag stays and the countdown drops to 0. On the next such resume
     * it is 0, so the flag is cleared, the countdown goes to -1, and the list reloads both times.
     */
    private int refreshCountdown = 0;
    /**
     * Read from preferences on every onResume. The upload sends "pub" as 0 only when this is true
     * and the user is logged in; otherwise it sends 1.
     */
    private boolean uploadPrivate;
    private int uploadMode;
    /**
     * Creation index taken from sInstanceCounter; in this file it is only written to the log.
     */
    private int instanceId = 0;

    /**
     * Static and public, so other code can set it. The next onResume of any instance clears it and
     * opens the first panorama of the storage folder in the viewer.
     */
    public static boolean resumeRefresh = false;
    /**
     * Static: every instance that resumes while it is set reloads its list. Only an instance whose
     * refreshCountdown has already reached zero clears it.
     */
    public static boolean pendingRefresh = false;
    /**
     * Counts the instances created in this process. It provides instanceId and the starting value
     * of refreshCountdown.
     */
    private static int sInstanceCounter = 0;
    /**
     * Static index of the row whose share button was last released; -1 until the first press.
     * getUploadedUrl, onCreateContextMenu, onContextItemSelected, both upload prompts and the
     * export result in onActivityResult all look up the item at this index.
     */
    public static int selectedPosition = -1;
    /**
     * Numbers adapters for the log line in getItem.
     */
    private static int sAdapterCounter = 0;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        Log.e( "rmh", "local oncreate view" ) ;
        // Inflate the layout for this fragment
        View rootView = inflater.inflate( R.layout.local_gallery_fragment, container, false );

        // get references
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById( R.id.swipeRefreshLayoutLocalGallery );
        recyclerView = (RecyclerView) rootView.findViewById( R.id.recyclerViewLocalGallery );

        // create selection list
        selectedItems = new ArrayList<>();

        // set recycler view
        adapter = new PanoramaAdapter( getActivity() );
        // The screen width in pixels becomes each row's width. createHolder passes it to
        // setPanoSize, so on a 1080-pixel-wide screen every preview is 1080 by 432. It is set
        // before setAdapter, so the first holders already have it.
        adapter.setItemWidth( getActivity().getResources().getDisplayMetrics().widthPixels );
        recyclerView.setAdapter( adapter );
        // A vertical linear manager. The delete code casts back to LinearLayoutManager to find the
        // visible range, so that cast depends on this choice.
        recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

        // set refresh listener;
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // loading is true from onPreExecute until onScanDone, so two scans never overlap.
                // Swiping is disabled until onScanDone, or a refused storage permission,
                // re-enables it.
                if( !loading )
                {
                    refreshLayout.setEnabled( false );
                    loadPanoramas();
                }
            }
        } );

        // load panoramas
        if( refreshOnShow )
        {
            // show refresh progress
            refreshLayout.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // loading is checked again when the runnable runs 300 ms later, because a scan
                    // may have started in that time. If one has, this call neither shows the
                    // spinner nor starts a second scan.
                    if( !loading )
                    {
                        refreshLayout.setRefreshing( true );
                        refreshLayout.setEnabled( false );
                        loadPanoramas();
                    }
                }
            }, 300 );
        }

        // Both flags are cleared once the view exists, so later visibility changes load through
        // setUserVisibleHint directly.
        refreshOnShow = false;
        pendingFirstLoad = false;

        return rootView;
    }

    /**
     * Starts a scan, or asks for storage access first. On API 23 and up, both read and write
     * permissions have to be granted; otherwise a request with code 3 is sent and the method
     * returns, and onRequestPermissionsResult then either starts the scan or resets the spinner.
     * The scan runs on AsyncTask's thread pool, so it is not queued behind other AsyncTasks on the
     * default serial executor.
     */
    public void loadPanoramas()
    {
        if( Build.VERSION.SDK_INT >= 23 )
        {
            // for android 6.0+, we need to ask the user for the permission of external storage
            if( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager
                    .PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                    .PERMISSION_GRANTED )
            {
                // Code 3 has to match the case in onRequestPermissionsResult, which expects the
                // results in this same order, read first and write second.
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3 );
                return;
            }
        }
        // the we load panoramas
        new ScanTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("rmh", "akal: " + requestCode);
        // Request 16 (the account screen started from the upload paths) has no case here, so its
        // result is ignored.
        switch (requestCode) {
            // export requests
            case 17:
                // Result of the flat export started from the share menu. resultCode is not
                // checked: the toast always shows, and the image is shared only if getLinkForPath
                // finds a link.txt entry whose file exists.
                Log.e("rmh", "onActivityResult:" + selectedPosition);
                // we have exported the equi
                Toast.makeText(getActivity(), R.string.equi_exported_msg, Toast.LENGTH_SHORT).show();
                // selectedPosition still holds the index of the row whose share button opened the
                // export. The item is whatever row sits at that index in the current list.
                String fPath = getLinkForPath(adapter.getItem(selectedPosition).getPath());
                // share equi.jpg immediately(f)
                if (fPath != null)
                    shareImage(fPath);
                break;
            // details requests
            case 15:
                // edit requests
            case 14:
                // Request 15 falls through into 14, so detail and edit results are handled the
                // same way. RESULT_OK (-1) or the custom value 1 shows the spinner and rescans;
                // any other result leaves the list as it is.
                if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                    Log.e("rmh", "details refreshing");
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(false);
                    loadPanoramas();
                } else
                    break;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        Log.e( "rmh", "onRequestPermissionsResult local" ) ;
        switch( requestCode )
        {
            case 3:
                // Both entries have to be granted. The length check also covers the empty array
                // the platform returns when the permission dialog is interrupted.
                if( grantResults.length > 1
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED
                        && grantResults[ 1 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // The scan starts directly rather than through loadPanoramas, because the
                    // permissions have just been granted.
                    new ScanTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                }
                else
                {
                    showToast( "To view local gallery, we need access to the storage!" );
                    // No scan will run to call onScanDone, so the spinner is stopped and swiping
                    // is re-enabled here; otherwise the list would stay locked.
                    refreshLayout.setRefreshing( false );
                    refreshLayout.setEnabled( true );
                }
                break;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Log.e( "rmh", "local oncreate" ) ;
        // initiate sensor manager
        sensorManager = (SensorManager) getActivity().getSystemService( Context.SENSOR_SERVICE );
        // getDefaultSensor returns null on a device without a gyroscope.
        gyroscope = sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE );

        // Used by bindHolder for each row's date text: hours and minutes, then day, abbreviated
        // month name and four-digit year. The month name follows the device's default locale.
        dateFormat = new SimpleDateFormat( "HH:mm dd-MMM-yyyy" );

        // Stays true until onCreateView has run, so setUserVisibleHint does not post work to a
        // refreshLayout that does not exist yet.
        pendingFirstLoad = true;

        // check if store on external sd
        useExternalSdCard = getActivity().getSharedPreferences( "DMDPref", Context.MODE_PRIVATE ).getBoolean(
                "UseExternalSdCard", false );

        // number this instance
        instanceId = sInstanceCounter;
        // The id is read before the increment, so the first instance gets 0. The countdown below
        // is read after it, so that instance starts at 1, the second at 2, and so on.
        sInstanceCounter += 1;

        // number of resumes that keep the pending refresh flag
        refreshCountdown = sInstanceCounter;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Log.e("rmh", "onContextItemSelected:" + selectedPosition);
        // The item is fetched once from selectedPosition, before the switch, and every menu case
        // works on it.
        LocalPanorama fItem = adapter.getItem(selectedPosition);
        switch (item.getItemId()) {
            // Copy URL: if url.txt already holds a link it goes straight to the clipboard.
            // Otherwise a logged-in user uploads at once in mode 2, which copies the link after
            // success, and anyone else gets the anonymous-upload prompt.
            case R.id.context_menu_detail_local_copy_url:
                String uploadedUrl = getUploadedUrl();
                if (uploadedUrl != null) {
                    // uploaded already

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", uploadedUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                } else {
                    // not uploaded yet
                    if (AppConstants.isLoggedIn) {
                        new UploadTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fItem);
                    } else {
                        promptUpload(2);
                    }
                }
                break;
            case R.id.context_menu_detail_local_export:
                // Devices that support video export always open the photo/video export screen. The
                // rest first check link.txt, and the flat export screen opens only when no
                // exported file exists yet.
                if (DeviceCapabilities.supportsVideoExport()) {
                    Log.e("rmh", "path:" + fItem.getPath());
                    Intent intent = new Intent(getActivity(), ExportPhotoVideoActivity.class);
                    intent.putExtra("pano_path", fItem.getPath());
                    startActivity(intent);
                } else {
                    if (getLinkForPath(fItem.getPath()) != null) {
                        // show export exits message
                        Toast.makeText(getActivity(), getResources().getString(R.string.export_exists_msg), Toast.LENGTH_SHORT).show();
                        // This break leaves the whole switch, so the export screen is not started
                        // when an exported file already exists.
                        break;
                    }
                    Intent intent = new Intent(getActivity(), ExportActivity.class);
                    intent.putExtra("extra_path", fItem.getPath());
                    intent.putExtra("extra_name", fItem.getName());
                    startActivity(intent);
                }
                break;
            // Share link: the same choice as copy URL, but with mode 1, so after a successful
            // upload showResult opens the share chooser instead of the clipboard.
            case R.id.context_menu_detail_local_share:
                uploadedUrl = getUploadedUrl();
                if (uploadedUrl != null) {
                    // uploaded already
                    HashMap<String, String> note = new HashMap<String, String>();
                    note.put("target", "android");
                    note.put("is_uploaded", "true");
                    shareText(uploadedUrl);
                } else {
                    // not uploaded yet
                    if (AppConstants.isLoggedIn) {
                        HashMap<String, String> note = new HashMap<String, String>();
                        note.put("target", "android");
                        note.put("is_uploaded", "false");
                        new UploadTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fItem);
                    } else {
                        promptUpload(1);
                    }
                }
                break;
            // Share flat image: an existing export is shared at once. Otherwise the export screen
            // runs for request 17, and onActivityResult shares the file it produced.
            case R.id.context_menu_detail_local_share_flat:
                // share flat image
                String fPath = getLinkForPath(fItem.getPath());
                if (fPath != null) {
                    // share equi.jpg immediately(f)
                    shareImage(fPath);
                } else {
                    // Uses the same extras as the plain export path. The row index is not passed,
                    // because onActivityResult finds the row again through selectedPosition.
                    Intent intent = new Intent(getActivity(), ExportActivity.class);
                    intent.putExtra("extra_path", fItem.getPath());
                    intent.putExtra("extra_name", fItem.getName());
                    // so we will receive it in onActivityResult
                    startActivityForResult(intent, 17);
                }
                break;
            case R.id.context_menu_detail_local_upload:
                uploadedUrl = getUploadedUrl();
                // A logged-in user either gets the re-upload prompt (with the existing link for
                // copying) or a fresh upload in mode 2. Anyone else is sent to the account screen
                // with request 16, whose result onActivityResult does not act on.
                if (AppConstants.isLoggedIn) {
                    if (uploadedUrl != null) {
                        promptReupload(uploadedUrl, 2);
                    } else {
                        new UploadTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fItem);
                    }
                } else {
                    // login
                    HashMap<String, String> note = new HashMap<String, String>();
                    note.put("answer", "login");

                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.putExtra("started_for_result", true);
                    // so we will receive it in onActivityResult
                    startActivityForResult(intent, 16);
                }
                break;

        }

        // Returns true for every item id, so the event is consumed here even for items this switch
        // does not handle.
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Kept even while the view is missing, so that onCreateView can start the first load once
        // the fragment becomes visible.
        refreshOnShow = isVisibleToUser;
        // Loads on each change to visible once the view exists and the first onCreateView has
        // finished. Hiding the fragment does nothing beyond storing false.
        if( isVisibleToUser && getView() != null && !pendingFirstLoad )
        {
            // Cleared so that a later onCreateView does not start another load for the same
            // visibility change.
            refreshOnShow = false;
            // show refresh progress
            refreshLayout.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    if( !loading )
                    {
                        refreshLayout.setRefreshing( true );
                        refreshLayout.setEnabled( false );
                        loadPanoramas();
                    }
                }
            }, 300 );
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
        // menu.clear() before inflating means the items are never added twice, whatever the menu
        // already held.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menu.clear();
        menuInflater.inflate( R.menu.context_menu_detail_local, menu );
        // links can only be shared once the panorama has been uploaded
        if( getUploadedUrl() == null )
        {
            menu.removeItem( R.id.context_menu_detail_local_share );
            menu.removeItem( R.id.context_menu_detail_local_copy_url );
        }
    }

    /**
     * Builds the list of panorama folders off the UI thread. The adapter's list is only changed in
     * onScanDone, which runs on the UI thread.
     */
    private class ScanTask
        extends AsyncTask< Void, Integer, Void >
    {
        /**
         * Filled in scanPanoramas on the worker thread and read in onScanDone on the UI thread,
         * after doInBackground has returned.
         */
        private ArrayList< LocalPanorama > panoramas;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so loading is already true by the time
            // the scan thread starts.
            loading = true;
        }

        protected Void scanPanoramas( Void... params )
        {
            File fp;
            LocalPanorama pi;

            // setup the arraylist
            panoramas = new ArrayList< LocalPanorama >();

            // scan local folder first
            File iPanoDir = new File( Environment.getExternalStorageDirectory() + "/.DMD_Pano/" );
            // listFiles returns null when the folder is missing or cannot be read, so a device
            // with no panoramas yields no entries rather than an error.
            File[] af = iPanoDir.listFiles( new FileFilter()
            {
                @Override
                public boolean accept( File pathname )
                {
                    // folder, not hidden
                    return pathname.isDirectory() && !pathname.getName().startsWith( "." );
                }
            } );
            if( af != null )
                for( int j = 0; j < af.length; j++ )
                {
                    pi = new LocalPanorama( af[ j ].getName(), af[ j ].getPath() );
                    // loadInfo is called for every folder here, unlike the quick list built in
                    // onResume, which only uses the name and path.
                    pi.loadInfo();
                    panoramas.add( pi );
                }

            // check if the activity is still alive
            if( getActivity() == null )
            {
                // The fragment has been detached, and the package name needed for the second path
                // below cannot be read. Cancelling makes AsyncTask call onCancelled instead of
                // onPostExecute, so onScanDone does not run and the adapter keeps its old rows.
                cancel( true );
                return null;
            }

            // -->> external sd
            fp = new File( "/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/Panoramas/" );
            // This folder is scanned whatever the external-card preference says, and its entries
            // are merged into the same list before sorting.
            af = fp.listFiles( new FileFilter()
            {
                @Override
                public boolean accept( File pathname )
                {
                    // folder, not hidden
                    return pathname.isDirectory() && !pathname.getName().startsWith( "." );
                }
            } );
            if( af != null )
                for( int j = 0; j < af.length; j++ )
                {
                    pi = new LocalPanorama( af[ j ].getName(), af[ j ].getPath() );
                    pi.loadInfo();
                    panoramas.add( pi );
                }
            // <<-- external sd

            // sort panoramas
            Collections.sort( panoramas );

            // no result
            return null;
        }

        /**
         * Copies the result into the adapter's own list instead of replacing the list object,
         * because the adapter keeps its reference. It then redraws all rows, stops the spinner and
         * allows swiping again.
         */
        protected void onScanDone( Void result )
        {
            Log.e( "rmh", "post execute local " + panoramas.size() ) ;
            loading = false;
            adapter.panoramas.clear();
            adapter.panoramas.addAll( panoramas );
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing( false );
            refreshLayout.setEnabled( true );
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            return scanPanoramas( params );
        }

        @Override
        protected void onPostExecute( Void result )
        {
            onScanDone( result );
        }
    }

    private class DeleteTask
        extends AsyncTask< String, Integer, Void >
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            // A modal, non-cancelable spinner dialog stays up until every path has been processed
            // on the worker thread.
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setTitle( "Delete" );
            progressDialog.setMessage( "Deleting panoramas..." );
            progressDialog.setIndeterminate( true );
            progressDialog.setCancelable( false );
            progressDialog.show();
        }

        protected Void deleteFiles( String... params )
        {
            if( params != null )
                for( int i = 0; i < params.length; i += 1 )
                {
                    File fDir = new File( params[ i ] );
                    if( fDir == null || !fDir.exists() )
                        return null;
                    // Only the folder's direct entries are deleted, then the folder itself. The
                    // results of delete() are not checked.
                    File[] fArr = fDir.listFiles();
                    if( fArr != null )
                    {
                        for( int j = 0; j < fArr.length; j += 1 )
                            if( fArr[ j ] != null )
                                fArr[ j ].delete();
                    }
                    fDir.delete();
                }

            // no result
            return null;
        }

        protected void onDeleteDone( Void result )
        {
            // Runs on the UI thread after doInBackground returns, so the dialog closes only after
            // all deletions have been attempted.
            progressDialog.dismiss();
        }

        @Override
        protected Void doInBackground( String... params )
        {
            return deleteFiles( params );
        }

        @Override
        protected void onPostExecute( Void result )
        {
            onDeleteDone( result );
        }
    }

    private class PanoramaViewHolder
            extends RecyclerView.ViewHolder
    {
        TextView dateText, nameText;
        FrameLayout panoContainer;
        PartialImageView panoView;
        ImageButton shareButton;
        ImageButton editButton;
        ImageButton deleteButton;
        RelativeLayout rootLayout;
        LinearLayout buttonsLayout;

        public PanoramaViewHolder( View itemView )
        {
            super( itemView );

            // get references
            rootLayout = (RelativeLayout) itemView.findViewById( R.id.relativeLayoutRootLocalGalleryItem );
            panoContainer = (FrameLayout) itemView.findViewById( R.id.frameLayoutPanoLocalGalleryItem );
            panoView = (PartialImageView) itemView.findViewById( R.id.partialImageViewPanoLocalGalleryItem );
            buttonsLayout = (LinearLayout) itemView.findViewById( R.id.linearLayoutButtonsLocalGalleryItem );
            dateText = (TextView) itemView.findViewById( R.id.textViewDateLocalGalleryItem );
            nameText = (TextView) itemView.findViewById( R.id.textViewNameLocalGalleryItem );
            shareButton = (ImageButton) itemView.findViewById( R.id.imageButtonShareLocalGalleryItem );
            editButton = (ImageButton) itemView.findViewById( R.id.imageButtonEditLocalGalleryItem );
            deleteButton = (ImageButton) itemView.findViewById( R.id.imageButtonDeleteLocalGalleryItem );
        }

        public void setPanoSize( int containerWidth )
        {
            // The preview is 2.5 times as wide as it is high, for example 1000 wide gives 400
            // high. Math.round rounds half up, so 1001 / 2.5 = 400.4 gives 400.
            RelativeLayout.LayoutParams rLP = (RelativeLayout.LayoutParams) panoContainer.getLayoutParams();
            // width
            rLP.width = containerWidth;
            // height
            rLP.height = (int) Math.round( containerWidth / 2.5 );
            // set new layout
            panoContainer.setLayoutParams( rLP );
        }
    }

    private class PanoramaAdapter
        extends RecyclerView.Adapter<PanoramaViewHolder>
    {
        private int itemWidth;
        private LayoutInflater inflater;
        /**
         * Replaced wholesale by onScanDone and shortened by removeItem during deletes. Positions
         * in selectedItems and selectedPosition are indexes into this list.
         */
        private ArrayList< LocalPanorama > panoramas;
        private int instanceId = 0;

        public PanoramaAdapter( Context context )
        {
            inflater = LayoutInflater.from( context );
            panoramas = new ArrayList<>();
            instanceId = sAdapterCounter;
            sAdapterCounter += 1;
        }

        @Override
        public int getItemCount()
        {
            return panoramas.size();
        }

        /**
         * Each holder is sized once, when it is created, using itemWidth. A later call to
         * setItemWidth would affect only holders created after it.
         */
        public PanoramaViewHolder createHolder(ViewGroup parent, int viewType)
        {
            View iView = inflater.inflate( R.layout.local_gallery_item, parent, false );
            PanoramaViewHolder vh = new PanoramaViewHolder( iView );
            vh.setPanoSize( itemWidth );
            return vh;
        }

        @Override
        public void onBindViewHolder( PanoramaViewHolder holder, int position )
        {
            bindHolder( holder, position );
        }

        public void bindHolder( final PanoramaViewHolder holder, final int position )
        {
            LocalPanorama pi = panoramas.get( position );

            // The boxed Integer makes contains compare by value. A recycled holder is set both
            // ways, so it never keeps the selected state of the row it showed before.
            if( selectedItems != null && selectedItems.contains( new Integer( position ) ) )
            {
                holder.rootLayout.setSelected( true );
            }
            else
            {
                holder.rootLayout.setSelected( false );
            }

            // date
            holder.dateText.setText( dateFormat.format( pi.getDate() ) );

            // name
            holder.nameText.setText( pi.getTitle() );

            // preview image
            holder.panoView.setVisibility( View.VISIBLE );
            // The listeners capture the position at bind time. After a removal, the rows shift, so
            // the delete handlers call notifyItemRangeChanged to rebind visible rows with their
            // new positions.
            holder.panoView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    itemListener.onItemClick( v, position );
                }
            } );
            holder.panoView.setOnLongClickListener( new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick( View v )
                {
                    itemListener.onItemLongClick( v, position );
                    return true;
                }
            } );

            // touchListener reads this tag on ACTION_UP to learn which row the button belongs to.
            // The tag is refreshed on every bind, like the listeners.
            holder.shareButton.setTag( new Integer( position ) );
            holder.shareButton.setOnTouchListener(touchListener);

            holder.editButton.setTag( new Integer( position ) );
            holder.editButton.setOnTouchListener(touchListener);

            holder.deleteButton.setTag( new Integer( position ) );
            holder.deleteButton.setOnTouchListener(touchListener);

            // Picasso loads the preview file asynchronously into the recycled view.
            Picasso.with( LocalGalleryFragment.this.getActivity() ).load( new File( pi.getImagePath() ) ).into(holder.panoView);
        }

        @Override
        public PanoramaViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            return createHolder( parent, viewType );
        }

        public void setItemWidth( int width )
        {
            itemWidth = width;
        }

        public LocalPanorama getItem( int index )
        {
            Log.e( "rmh", "getPanoItem: " + instanceId + "##" + index ) ;
            return panoramas.get(index);
        }

        public LocalPanorama removeItem( int index )
        {
            return panoramas.remove( index );
        }
    }

    private interface ItemListener
    {
        void onItemClick( View v, int position );

        void onItemLongClick( View v, int position );
    }

    private class UploadTask
            extends AsyncTask< LocalPanorama, Integer, String>
    {
        /**
         * Set on the worker thread in uploadPanorama and read in showResult to find the folder
         * where url.txt is written.
         */
        LocalPanorama panorama;
        ProgressDialog progressDialog;
        /**
         * Both are taken from the server's JSON reply. errorCode is set only when status is
         * "error" and selects the failure toast.
         */
        String errorCode;
        String status;
        /**
         * 1 shares the link after a successful upload, 2 copies it to the clipboard, and any other
         * value only saves it.
         */
        int mode = 0;

        public UploadTask(int mode)
        {
            this.mode = mode;
        }

        // get a non-empty string
        private String valueOrDefault(String value, String defaultValue)
        {
            // Whitespace-only text counts as empty, so "   " becomes the default. A string built
            // from a null object reads "null" and is kept as it is.
            return value == null || value.isEmpty() || value.trim().isEmpty() ?
                    defaultValue : value;
        }

        private String errorMessage(String errorCode)
        {
            // A null or unknown code returns "", so the toast then shows only the connection
            // message followed by a space.
            if (errorCode != null)
            {
                if (errorCode.equals("NO_AUTH"))
                {
                    return "(error 1)";
                }
                else if (errorCode.equals("BAD_DATA"))
                {
                    return "(error 2)";
                }
                else if (errorCode.equals("NO_UPLOADS"))
                {
                    return "(error 3)";
                }
                else if (errorCode.equals("BAD_UPLOAD"))
                {
                    return "(error 4)";
                }
                else if (errorCode.equals("MISSING_UPLOAD"))
                {
                    return "(error 5)";
                }
                else if (errorCode.equals("INCOMPLETE_REQUEST"))
                {
                    return "(error 6)";
                }
                else if (errorCode.equals("BAD_ASP"))
                {
                    return "(error 7)";
                }
                else if (errorCode.equals("IMPOSSIBLE_VALUES"))
                {
                    return "(error 8)";
                }
                else if (errorCode.equals("BAD_REQUEST"))
                {
                    return "(error 9)";
                }
                else if (errorCode.equals("NO_PDIR"))
                {
                    return "(error 10)";
                }
                else
                {
                    return "";
                }
            }

            return "";
        }

        private String normalizeTags(String tags)
        {
            // Null and empty input are returned unchanged. Everything else is rebuilt from its
            // trimmed, comma-separated parts.
            if (tags == null || tags.isEmpty())
            {
                return tags;
            }

            String newTags = "";

            // Example: " a, ,b " is trimmed to "a, ,b" and split into "a", " ", "b". "a" is added
            // plus a comma, the blank part is skipped, and "b" is added as the last part, giving
            // "a,b".
            String[] parts = tags.trim().split(",");
            for (int i = 0; i < parts.length; i += 1)
            {
                String trimmed = parts[i].trim();
                if (trimmed.isEmpty())
                {
                    continue;
                }

                newTags += trimmed;

                // The comma is added based on the index, not on whether a later part is non-empty.
                if (i < parts.length - 1)
                {
                    newTags += ",";
                }
            }

            return newTags;
        }

        /**
         * Runs on the worker thread and returns the server's panorama id, or null on any failure.
         * Every exception, including JSON errors, is caught and logged, so the caller sees only
         * null.
         */
        protected String uploadPanorama( LocalPanorama... panoramas )
        {
            String epid;
            panorama = panoramas[ 0 ];
            try
            {
                MultipartUploader uploader = new MultipartUploader( getActivity(), "https://uploads.example/php/upload.php?android=1", "UTF-8" );
                Log.e( "rmh", "upload11" ) ;

                // The folder's data.txt is always the first file part. The same file is then read
                // to count the images.
                File fData = new File( panorama.getPath() + "/data.txt" );
                uploader.addFilePart( "data", fData);

                // get number of images
                int nImages = 0;
                try
                {
                    FileInputStream fIS = new FileInputStream( fData );
                    BufferedReader reader = new BufferedReader( new InputStreamReader( fIS ) );
                    String line = reader.readLine();
                    fIS.close();

                    // Takes the trailing digits of the first line when at least one non-digit
                    // comes before them. Example: "images 12" gives 12, while a bare "12" does not
                    // match and leaves the count at 0.
                    Pattern pattern = Pattern.compile( "[^0-9]+([0-9]+)$" );
                    final Matcher matcher = pattern.matcher( line );
                    if( matcher.find() )
                        nImages = Integer.parseInt( matcher.group( 1 ) );
                }
                catch( Exception e )
                {
                    // An empty file gives a null line, and the matcher throws; the catch leaves
                    // nImages at 0, so no image parts are attached.
                    Log.e( "", e.getMessage() != null ? e.getMessage() : "null" );
                }
                Log.e( "", "Number Images:" + nImages );

                // images
                for( int i = 0; i < nImages; i += 1 )
                {
                    // Builds the image file names from the index: 3 gives "0003+0.jpeg" and 12
                    // gives "0012+0.jpeg". Locale.US keeps the digits ASCII whatever the device
                    // locale is.
                    String fName = String.format( Locale.US, "00%02d+0.jpeg", i );
                    String fPath = panorama.getPath() + "/" + fName;
                    uploader.addFilePart( "uploaded_file[]", new File( fPath ) );
                }

                // meta data
                PackageInfo pInfo = null;
                try
                {
                    // If the package cannot be found, pInfo stays null and the app version falls
                    // back to "Pn-a".
                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                // Each field falls back to a default when the stored value is blank. The device
                // fields fall back to the values of the current device from Build.
                String pName = valueOrDefault(panorama.getTitle(), "Untitled");
                String pTags = valueOrDefault( AppConstants.joinTags( panorama.getTags() ), "" );
                pTags = normalizeTags(pTags);
                String pDescription = valueOrDefault( panorama.getDescription(), "" );
                String pLatitude = valueOrDefault( "" + panorama.getLatitude(), "0.0" );
                String pLongitude = valueOrDefault( "" + panorama.getLongitude(), "0.0" );
                String pAltitude = valueOrDefault( "" + panorama.getAltitude(), "0.0" );
                String pAzimuth = valueOrDefault( "" + panorama.getDirection(), "-1" );
                String pTime = valueOrDefault( "" + panorama.getCreationTime(), "0" );
                String pDeviceModel = valueOrDefault( panorama.getDeviceModel(), Build.MANUFACTURER );
                String pDeviceOsname = valueOrDefault( panorama.getDeviceOsName(), "Android" );
                String pDeviceOsversion = valueOrDefault( panorama.getDeviceOsVersion(), Build.VERSION.RELEASE + ", " + Build.DISPLAY );
                String pDeviceMachname = valueOrDefault( panorama.getDeviceMachineName(), Build.PRODUCT );
                String pDeviceHwmodel = valueOrDefault( panorama.getDeviceHwModel(), Build.MODEL );
                String pAppVersion = valueOrDefault( panorama.getAppVersion(), "P"+(pInfo!=null?pInfo.versionName:"n-a") );

                // encode device info
                String meta = "device_model="+pDeviceModel
                        +"&device_osname="+pDeviceOsname
                        +"&device_osversion="+pDeviceOsversion
                        +"&device_machname="+pDeviceMachname
                        +"&device_hwmodel="+pDeviceHwmodel
                        +"&app_version="+pAppVersion;

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                // Base64.DEFAULT inserts line breaks in long output and ends with a newline, and
                // the encoded text is sent unchanged.
                byte [] metaBytes = Base64.encode( meta.getBytes(), Base64.DEFAULT );
                meta = new String( metaBytes );

                // This form field is added only for anonymous uploads; a logged-in upload leaves
                // it out.
                if (!AppConstants.isLoggedIn)
                    uploader.addFormField("api_key", "YOUR_API_KEY");

                uploader.addFormField("pano", pName);
                uploader.addFormField("tags", pTags);
                uploader.addFormField("description", pDescription);

                // A private upload needs both the preference and a login. An anonymous upload is
                // always sent as public.
                if (uploadPrivate && AppConstants.isLoggedIn)
                {
                    uploader.addFormField("pub", Integer.toString(0));
                }
                else
                {
                    uploader.addFormField("pub", Integer.toString(1));
                }

                // location and meta data
                uploader.addFormField("lat", pLatitude);
                uploader.addFormField("lon", pLongitude);
                uploader.addFormField("altitude", pAltitude);
                uploader.addFormField("direction", pAzimuth);
                uploader.addFormField("ctime", pTime);
                uploader.addFormField("meta", meta);

                // execute
                progressDialog.setProgress( 50 );
                // finish() blocks until the server answers. The progress bar only jumps from 50 to
                // 100 around this call and shows no real transfer progress.
                String sR = uploader.finish();
                progressDialog.setProgress( 100 );

                // parse result
                if (sR != null)
                {
                    Log.e( "", "response: " + sR);
                    // An invalid reply makes the JSONObject constructor throw, and getString
                    // throws when a key is missing. Both end in the outer catch and return null.
                    JSONObject rep=new JSONObject(sR);
                    if(rep!=null)
                    {
                        status=rep.getString("status");
                        if(status!=null)
                        {
                            if(status.equals("ok"))
                            {
                                epid=rep.getString("epid");
                                return epid;
                            }
                            else if(status.equals("error"))
                            {
                                // The code is kept for showResult. The method still goes on to
                                // return null, which marks the upload as failed.
                                errorCode=rep.getString("error");
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("", e.getMessage() != null ? e.getMessage() : "null");
            }

            return null;
        }

        /**
         * A non-null epid means success. The link is then saved to url.txt and, depending on mode,
         * shared (1) or copied to the clipboard (2); any other mode only saves it. On failure, a
         * toast is shown only while getActivity() is usable, and the server error code adds its numbered
         * suffix.
         */
        protected void showResult( String epid )
        {
            // The dialog is dismissed first, whatever the outcome, before any share chooser or
            // toast appears.
            progressDialog.dismiss();

            if( epid != null )
            {
                HashMap<String, String> note = new HashMap<String, String>();
                note.put( "status", "success" );
                String welletorUrl = "http://links.example/" + epid;
                // add url.txt
                boolean requireFileSeparator = !panorama.getPath().endsWith("/");
                LinkedHashMap< String, String > fileToLinkMap = new LinkedHashMap< String, String >();
                fileToLinkMap.put( panorama.getPath() + (requireFileSeparator ? "/" : ""), welletorUrl );
                // url.txt is overwritten on each upload, so a re-upload replaces the stored link,
                // and the next context menu shows the share and copy items for it.
                saveLinkMap( fileToLinkMap, panorama.getPath() + "/url.txt" );

                switch (mode)
                {
                    case 1:
                        shareText( welletorUrl );
                        break;
                    case 2:
                        // The clipboard needs a live activity. Unlike the failure branch, this
                        // branch does not check getActivity() first.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText( "label", welletorUrl );
                        clipboard.setPrimaryClip( clip );
                        Toast.makeText( getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            else
            {
                HashMap<String, String> note = new HashMap<String, String>();
                // No toast is shown when the activity is gone or finishing, because Toast needs a
                // valid context.
                if( getActivity() == null || getActivity().isFinishing() )
                {
                    // activity is dead
                }
                else if( isCancelled() )
                {
                    note.put("status", "canceled");
                }
                else if (errorCode != null)
                {
                    note.put("status", errorCode);
                    Toast.makeText(getActivity(), getResources().getString(R.string.could_not_establish_a_connection) + " " + errorMessage(errorCode), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    note.put("status", status);
                    Toast.makeText( getActivity(), R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT ).show();
                }
            }
        }

        protected void updateProgress( Integer... values )
        {
            progressDialog.setProgress( values[ 0 ] );
        }

        @Override
        protected String doInBackground( LocalPanorama... panoramas )
        {
            return uploadPanorama( panoramas );
        }

        @Override
        protected void onPostExecute( String epid )
        {
            showResult( epid );
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            progressDialog.setMessage( getResources().getString( R.string.uploading_to_welletor ) );
            progressDialog.setCancelable( false );
            // The cancel button interrupts the worker thread. AsyncTask then calls onCancelled
            // instead of onPostExecute, so showResult does not run, and the dialog closes because
            // one of its buttons was pressed.
            progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    cancel( true );
                }
            } );
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate( Integer... values )
        {
            updateProgress( values );
        }
    }

    private ActionListener actionListener = new ActionListener()
    {
        @Override
        public void onButtonClick( View v, int viewId, final int position )
        {
            // The id comes from the button that touchListener received, and position comes from
            // that button's tag.
            switch( v.getId() )
            {
                case R.id.imageButtonDeleteLocalGalleryItem:
                    // Deletion happens only after the user confirms. The negative button has no
                    // listener and only closes the dialog.
                    android.support.v7.app.AlertDialog.Builder adBuilder = new android.support.v7.app.AlertDialog.Builder( getActivity() );
                    adBuilder.setTitle( R.string.delete_panorama );
                    adBuilder.setMessage( R.string.are_you_sure );
                    adBuilder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // The path is taken from the removed item. The row disappears at once
                            // while the folder is deleted in the background; if deletion fails,
                            // the next scan shows the folder again. Rows bound before the removal
                            // still hold their old position in their listeners and tags. The range
                            // below runs from firstVisible to lastVisible inclusive, e.g. 3..6 covers 4 rows.
                            String [] pathsToDelete = new String[]{ adapter.removeItem( position ).getPath() };
                            adapter.notifyItemRemoved( position );
                            int firstVisible = ( (LinearLayoutManager) recyclerView.getLayoutManager() ).findFirstVisibleItemPosition();
                            int lastVisible = ( (LinearLayoutManager) recyclerView.getLayoutManager() ).findLastVisibleItemPosition();
                            adapter.notifyItemRangeChanged( firstVisible, lastVisible - firstVisible + 1 );
                            new DeleteTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, pathsToDelete );
                        }
                    } );
                    adBuilder.setNegativeButton( R.string.no, null );
                    adBuilder.create().show();
                    break;
                case R.id.imageButtonEditLocalGalleryItem:
                    Intent intent = new Intent( getActivity(), EditInfoActivity.class );
                    intent.putExtra( "is_local", true );
                    // The editor gets the panorama object and is started for request 14, so a
                    // RESULT_OK or 1 from it triggers a rescan in onActivityResult.
                    intent.putExtra( "panorama_item", adapter.getItem( position ) );
                    startActivityForResult( intent, requestEditCode );
                    break;
                case R.id.imageButtonShareLocalGalleryItem:
                    Log.e( "rmh", "mOnClickListenerAction1:" + selectedPosition + " $$" + v.getTag() ) ;
                    // selectedPosition has to be set before showContextMenu, because
                    // onCreateContextMenu and onContextItemSelected find the row only through it.
                    selectedPosition = position;
                    // Registering just for this call and unregistering right after means the menu
                    // opens only from this explicit press. registerForContextMenu also installs a
                    // long-click handler, which unregistering removes.
                    registerForContextMenu( v );
                    v.showContextMenu();
                    unregisterForContextMenu( v );
                    Log.e( "rmh", "mOnClickListenerAction2:" + selectedPosition ) ;
                    break;
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch( final View view, MotionEvent motionEvent )
        {
            switch( motionEvent.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on ACTION_DOWN is what makes the button receive the ACTION_UP
                    // and ACTION_CANCEL that follow.
                    view.setAlpha( 0.5f );
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha( 1.0f );

                    // onTouch already runs on the UI thread, and Activity.runOnUiThread then runs
                    // the action immediately instead of queueing it.
                    getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            actionListener.onButtonClick( view, view.getId(), (Integer) view.getTag() );
                        }
                    } );
                    Log.e( "rmh", "mOnClickListenerAction2:" + selectedPosition ) ;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, for example when the list starts scrolling, only
                    // restores the alpha and fires no action.
                    view.setAlpha( 1.0f );
                    return true;
            }
            return false;
        }
    };

    private interface ActionListener
    {
        void onButtonClick( View v, int viewId, int position );
    }

    private ItemListener itemListener = new ItemListener()
    {
        @Override
        public void onItemClick( View v, int position )
        {
            // Boxing matters here: selectedItems.remove(iPosition) calls remove(Object) and drops
            // the value. With an int it would call remove(int) and drop whatever entry sits at
            // that index.
            Integer iPosition = new Integer( position );

            if( selectionMode )
            {
                if( selectedItems.contains( iPosition ) )
                {
                    selectedItems.remove( iPosition );
                    actionMode.setTitle( selectedItems.size() + " selected" );
                    // check if we don't have any selected items
                    if( selectedItems.size() == 0 )
                    {
                        // Removing the last selected row ends the action mode, so the selection
                        // bar disappears as soon as nothing is selected.
                        actionMode.finish();
                        selectionMode = false;
                    }
                }
                else
                {
                    selectedItems.add( iPosition );
                    actionMode.setTitle( selectedItems.size() + " selected" );
                }

                adapter.notifyItemChanged( iPosition );
            }
            else
            {
                // open viewer and display content
                Intent intent = new Intent( getActivity(), ImageDetailActivity.class );
                intent.putExtra( "is_local", true );
                intent.putExtra("is_linked", false);
                intent.putExtra( "panorama_item", adapter.getItem( position ) );
                intent.putExtra("show_user_picture", false);
                startActivity( intent );
            }
        }

        @Override
        public void onItemLongClick( View v, int position )
        {
            // A long press toggles the row exactly as a click does while selecting. Outside
            // selection it selects the row and opens the action mode.
            Integer iPosition = new Integer( position );
            if( selectionMode )
            {
                if( selectedItems.contains( iPosition ) )
                {
                    selectedItems.remove( iPosition );
                    actionMode.setTitle( selectedItems.size() + " selected" );
                    // check if we don't have any selected items
                    if( selectedItems.size() == 0 )
                    {
                        actionMode.finish();
                        selectionMode = false;
                    }
                }
                else
                {
                    selectedItems.add( iPosition );
                    actionMode.setTitle( selectedItems.size() + " selected" );
                }

                adapter.notifyItemChanged( iPosition );
            }
            else
            {
                // start selection
                selectedItems.add( iPosition );
                adapter.notifyItemChanged( iPosition );
                selectionMode = true;
                // actionModeCallback supplies the delete menu and, when the mode is destroyed,
                // clears the selection.
                actionMode = ( (AppCompatActivity) getActivity() ).startSupportActionMode( actionModeCallback );
                actionMode.setTitle( selectedItems.size() + " selected" );
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // upload settings
        loadUploadPrivacy();

        // register sensor listener
        sensorManager.registerListener( sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST );
        Log.e( "rmh", "nresume: " + resumeRefresh + "%" + pendingRefresh + " id:" + instanceId ) ;
        if( resumeRefresh )
        {
            resumeRefresh = false;
            // open the first local panorama in the viewer
            // check if store on external sd
            useExternalSdCard = getActivity().getSharedPreferences( "DMDPref", Context.MODE_PRIVATE ).getBoolean(
                    "UseExternalSdCard", false );

            // The card folder is used only when the preference is on and the card's mount point
            // exists; otherwise the internal folder is used.
            String sFolder = ( useExternalSdCard && hasExternalSdCard() ) ?
                    "/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/Panoramas/" :
                    Environment.getExternalStorageDirectory() + "/.DMD_Pano/";
            File fp = new File( sFolder );
            File[] af = fp.listFiles( new FileFilter()
            {
                @Override
                public boolean accept( File pathname )
                {
                    // folder, not hidden
                    return pathname.isDirectory() && !pathname.getName().startsWith( "." );
                }
            } );

            // If the folder is missing, listFiles returns null, and if it holds no panorama folder
            // the array is empty; either way the viewer is not opened. The entries are sorted the
            // same way as in the gallery, and the first one after sorting is shown.
            if( af != null && af.length > 0 )
            {
                ArrayList<LocalPanorama> panoramas = new ArrayList<LocalPanorama>();
                for( int j = 0; j < af.length; j++ )
                {
                    panoramas.add( new LocalPanorama( af[ j ].getName(), af[ j ].getPath() ) );
                }

                Collections.sort( panoramas );

                // This static flag on the viewer class is set before the viewer starts, so the
                // viewer can read it when it opens.
                ImageDetailActivity.viewerRestartPending = true;
                Intent intent = new Intent( getActivity(), ImageDetailActivity.class );
                intent.putExtra( "is_local", true );
                intent.putExtra( "is_linked", false );
                intent.putExtra( "show_user_picture", false );
                intent.putExtra( "panorama_item", panoramas.get( 0 ) );
                startActivity( intent );
            }
        }
        // Each resume while the flag is set forces a reload, whether or not a scan is already
        // running. The countdown decides which resume clears the shared flag.
        if( pendingRefresh )
        {
            if( refreshCountdown <= 0 )
            {
                pendingRefresh = false;
            }
            refreshCountdown -= 1;
            refreshLayout.setRefreshing( true );
            refreshLayout.setEnabled( false );
            loadPanoramas();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the sensor stops delivering events while
        // the fragment is paused.
        sensorManager.unregisterListener( sensorListener );
    }

    /**
     * Set by the first gyroscope event and never reset, so only the very first event after
     * creation is skipped.
     */
    private long sensorStartTime = 0;
    private SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged( SensorEvent event )
        {
            long curTime = System.currentTimeMillis();
            // the first event only records the start time
            if( sensorStartTime == 0 )
                sensorStartTime = curTime;
            else
            {
                // Gyroscope values are angular speeds in radians per second about the device's x
                // and y axes.
                float x = event.values[ 0 ];
                float y = event.values[ 1 ];
                // The axes are crossed: rotation about y moves the image horizontally and rotation
                // about x moves it vertically. For example, y = 1.75 subtracts 0.01 from offsetX on
                // one event. The shifts are static and accumulate at the fastest sensor rate.
                PartialImageView.offsetX += ( -y / 175 );
                PartialImageView.offsetY += ( -x / 150 );
            }
        }

        @Override
        public void onAccuracyChanged( Sensor sensor, int accuracy )
        {

        }
    };

    private boolean hasExternalSdCard()
    {
        File fp;
        // Only checks whether this fixed mount point exists; nothing is read from it.
        fp = new File( "/storage/extSdCard/" );
        if( fp.exists() )
            return true;
        return false;
    }

    /**
     * Requests a panorama to be uploaded.
     *
     * @param mode one of the values below:
     *             <ul>
     *             <li>0 = do not share</li>
     *             <li>1 = open share dialog</li>
     *             <li>2 = copy url to clipboard</li>
     *             </ul>
     */
    private void promptUpload( final int mode )
    {
        // Answers the anonymous-upload dialog: upload now, cancel, or go to the account screen.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                HashMap<String, String> note;
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // anonymous
                        note = new HashMap<String, String>();
                        note.put( "answer", "upload" );
                        dialog.dismiss();
                        // upload
                        uploadMode = mode;
                        // The item is looked up from selectedPosition when the button is pressed,
                        // not when the dialog was built.
                        UploadTask uTask = new UploadTask( mode );
                        Log.e( "rmh", "promptPanoramaUpload:" + selectedPosition ) ;
                        uTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, adapter.getItem( selectedPosition ) );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel
                        note = new HashMap<String, String>();
                        note.put("answer", "cancel");
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        note = new HashMap<String, String>();
                        note.put("answer", "login");
                        dialog.dismiss();
                        // sign in/sign up
                        Intent intent = new Intent( getActivity(), AccountActivity.class );
                        intent.putExtra( "started_for_result", true );
                        // so we will receive it in onActivityResult
                        startActivityForResult( intent, 16 );
                        break;
                }
            }
        };

        // The positive button uploads anonymously, the neutral button opens sign-in, and the
        // negative button cancels; all three go through the same listener.
        AlertDialog.Builder aDBuilder =
                new AlertDialog.Builder( getActivity() )
                        .setMessage( R.string.sharing_a_link_to_an_interactive_panorama_requires_uploading_it_to_welletor )
                        .setPositiveButton( R.string.anonymous_upload, clickListener )
                        .setNeutralButton( R.string.sign_in_sign_up, clickListener )
                        .setNegativeButton(R.string.cancel, clickListener);

        aDBuilder.show();
    }

    private void promptReupload( final String sURL, final int mode )
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // upload
                        uploadMode = mode;
                        // A re-upload uses the same mode as a first upload. On success, showResult
                        // overwrites url.txt with the new link.
                        UploadTask uTask = new UploadTask( mode );
                        Log.e( "rmh", "promptPanoramaReupload:" + selectedPosition ) ;
                        uTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, adapter.getItem( selectedPosition ) );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        // copy url
                        dialog.dismiss();
                        // The neutral button copies the link that was already stored, which the
                        // caller passed in, without uploading again.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText( "label", sURL );
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText( getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT ).show();
                        break;
                }
            }
        };

        new AlertDialog.Builder( getActivity() )
                .setMessage( R.string.this_panorama_is_already_uploaded )
                .setPositiveButton( R.string.re_upload, clickListener )
                .setNegativeButton( R.string.cancel, clickListener )
                .setNeutralButton( R.string.copy_url, clickListener ).show();
    }

    /**
     * Loads uploader's upload privacy prefernece
     *
     */
    private void loadUploadPrivacy()
    {
        // The preference is read again on every onResume(), so a change made elsewhere applies to the
        // next upload.
        SharedPreferences sPrefs = getActivity().getSharedPreferences( "DMDPref", Context.MODE_PRIVATE );
        uploadPrivate = sPrefs.getBoolean( "UploadedPanosPrivate", false );
    }

    private void showToast( String msg )
    {
        Toast.makeText( getActivity(), msg, Toast.LENGTH_SHORT ).show();
    }

    /**
     * Writes the map with Java serialization, replacing any existing file (append is false).
     * Errors are ignored, so a failed write just leaves no readable link.
     */
    private void saveLinkMap( LinkedHashMap< String, String > lMap, String sFile )
    {
        File fLink;
        FileOutputStream fOS;
        ObjectOutputStream oOS;
        try
        {
            fLink = new File( sFile );
            fOS = new FileOutputStream( fLink, false );
            oOS = new ObjectOutputStream( fOS );
            oOS.writeObject( lMap );
            oOS.flush();
            oOS.close();
            fOS.close();
        }
        catch( Exception e )
        {
        }
    }

    private String getUploadedUrl()
    {
        Log.e( "rmh", "getPanoramaLink:" + selectedPosition ) ;
        // The row again comes from the static selectedPosition, so this has to be called only
        // after a share button has set it.
        String sPath = adapter.getItem( selectedPosition ).getPath();
        // extract folder name
        File fLink = new File( sPath + "/url.txt" );
        if( !fLink.exists() )
        {
            // no Link has been saved yet
            return null;
        }
        FileInputStream fIS;
        ObjectInputStream oIS;
        Object oLink;
        LinkedHashMap< String, String > lMap = null;
        try
        {
            fIS = new FileInputStream( fLink );
            // Reading goes through openLinkMapStream, so only the two map classes can be resolved
            // from the file.
            oIS = openLinkMapStream( fIS );
            oLink = oIS.readObject();
            lMap = (LinkedHashMap< String, String>) oLink;
            oIS.close();
            fIS.close();
        }
        catch( Exception e )
        {
            // Any read failure, including a rejected class or a failed cast, counts as no link.
            return null;
        }
        // The lookup uses the same slash-terminated key that showResult writes. Example: path "p"
        // and path "p/" both look up "p/".
        return ( lMap == null ) ? null : lMap.get( ( sPath.endsWith( "/" ) ? sPath : sPath + "/" ) );
    }

    private String getLinkForPath( String sPath )
    {
        // extract folder name
        File fLink = new File( sPath + "/link.txt" );
        // link.txt is only read here, never written in this file. It maps a panorama folder to its
        // exported image.
        if( !fLink.exists() )
        {
            // no Link has been saved yet
            return null;
        }
        FileInputStream fIS;
        ObjectInputStream oIS;
        Object oLi;
        LinkedHashMap< String, String > lMap;
        try
        {
            fIS = new FileInputStream( fLink );
            oIS = openLinkMapStream( fIS );
            oLi = oIS.readObject();
            lMap = ( LinkedHashMap< String, String > ) oLi;
            oIS.close();
            fIS.close();
            if( lMap == null )
                return null;
        }
        catch( Exception e )
        {
            return null;
        }
        // The stored path is returned only if that file still exists, so a deleted export counts
        // as not exported and can be produced again.
        String sExPath = lMap.get( sPath + "/" );
        if( sExPath == null )
            return null;
        // check if it still exists
        if( !( new File( sExPath ) ).exists() )
            return null;
        return sExPath;
    }

    private static ObjectInputStream openLinkMapStream( InputStream in ) throws IOException
    {
        // link maps only ever hold a LinkedHashMap of strings
        return new ObjectInputStream( in )
        {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                // Any class other than the two map types ends the read with InvalidClassException.
                // Both readers catch it and return null.
                if( !name.equals( LinkedHashMap.class.getName() ) && !name.equals( HashMap.class.getName() ) )
                    throw new InvalidClassException( name, "Unexpected class in link map" );
                return super.resolveClass( desc );
            }
        };
    }

    private void shareImage( String sPath )
    {
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "image/jpeg" );
        if( Build.VERSION.SDK_INT >= 24 )
        {
            // The authority has to match a FileProvider declared by the app; otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile( getActivity(), getActivity().getApplicationContext().getPackageName()
                    + ".dmd.image.share.provider", new File( sPath ) );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            intent.putExtra( Intent.EXTRA_STREAM, uri );
        }
        else
        {
            intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( sPath ) ) );
        }
        startActivity( Intent.createChooser( intent, getResources().getString( R.string.share_image_msg ) ));
    }

    private void shareText( String sTxt )
    {
        // setup intent
        Intent intent = new Intent( Intent.ACTION_SEND );
        // The link is sent as plain text through a chooser, so the user picks the target app.
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, sTxt );
        // start activity
        startActivity( Intent.createChooser( intent, getResources().getString( R.string.share_url_msg ) ) );
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onDestroyActionMode( ActionMode mode )
        {
            // A bulk delete sets selectionMode to false before it calls finish, so this redraw
            // runs only when selection ends some other way, such as the back button.
            if( selectionMode )
            {
                // remove selection
                selectionMode = false;

                // The positions are copied before the list is emptied, so the rows can still be
                // redrawn as unselected afterwards.
                ArrayList<Integer> positions = (ArrayList<Integer>) selectedItems.clone();
                selectedItems.clear();

                for( Integer position : positions )
                {
                    adapter.notifyItemChanged( position );
                }
            }
        }

        @Override
        public boolean onCreateActionMode( ActionMode mode, Menu menu )
        {
            mode.getMenuInflater().inflate( R.menu.menu_content, menu );
            return true;
        }

        @Override
        public boolean onPrepareActionMode( ActionMode mode, Menu menu )
        {
            // Returning false tells the action mode that the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked( final ActionMode mode, MenuItem item )
        {
            switch( item.getItemId() )
            {
                case R.id.content_delete:
                    // build message
                    android.support.v7.app.AlertDialog.Builder aDBuilder =
                            new android.support.v7.app.AlertDialog.Builder( getActivity() )
                                    .setTitle( R.string.delete_panorama )
                                    .setMessage( R.string.are_you_sure )
                                    .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                            // delete selected items
                                            Collections.sort( selectedItems );

                                            LocalPanorama pi;
                                            String [] pathsToDelete = new String[ selectedItems.size() ];
                                            // selectedItems is sorted ascending, and rows are
                                            // removed from the largest index down, so each removal
                                            // leaves the smaller indexes still valid. Example: a
                                            // selection of 5, 2 and 8 sorts to 2, 5, 8; rows 8, 5
                                            // and 2 are removed in that order, and their paths
                                            // fill the array from index 0.
                                            for( int i = pathsToDelete.length - 1, j = 0; i >= 0; i -= 1, j += 1 )
                                            {
                                                int position = selectedItems.get( i );
                                                pi = adapter.removeItem( position );
                                                adapter.notifyItemRemoved( position );
                                                pathsToDelete[ j ] = pi.getPath();
                                            }

                                            // end cotextual action mode
                                            selectionMode = false;
                                            // The selection is cleared before mode.finish(), so
                                            // onDestroyActionMode finds selectionMode false and
                                            // does not redraw positions that no longer exist.
                                            selectedItems.clear();
                                            mode.finish();

                                            // redraw visible views
                                            int firstVisible = ( (LinearLayoutManager) recyclerView.getLayoutManager() ).findFirstVisibleItemPosition();
                                            int lastVisible = ( (LinearLayoutManager) recyclerView.getLayoutManager() ).findLastVisibleItemPosition();
                                            // The rows that remain were bound with their old
                                            // positions in their listeners and tags, so the
                                            // visible ones are rebound with the new positions.
                                            // Example: visible rows 3 to 6 give a count of 4.
                                            adapter.notifyItemRangeChanged( firstVisible, lastVisible - firstVisible + 1 );

                                            // delete from files
                                            new DeleteTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, pathsToDelete );
                                        }
                                    } )
                                    .setNegativeButton( R.string.no, null );
                    android.support.v7.app.AlertDialog aD = aDBuilder.create();
                    aD.show();
                    return true;
                default:
                    return false;
            }
        }
    };

}
