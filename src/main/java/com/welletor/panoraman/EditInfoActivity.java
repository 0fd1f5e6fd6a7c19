/*
 * Lets the user edit a panorama's name, description, tags and location, plus its public flag for
 * an online item, and delete the panorama. onCreate takes the item from saved state or from the
 * launching intent, uses is_local to decide whether it is a LocalPanorama or a PanoramaInfo, and
 * fills the inputs. hasChanges compares the inputs and location fields with the item and sets
 * per-field flags, which saveChanges and UpdateOnlineTask rely on, so it must run before any save.
 * Local items are saved and deleted on the device. Online items are updated or deleted through
 * HTTPS form POSTs that carry stored cookies, and AsyncTasks report results back on the UI thread.
 * Request codes 7, 8 and 9 track the location editor, account screen and edit confirmation.
 */
package com.welletor.panoraman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;
import com.welletor.panoraman.ui.LocationEditActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends android.support.v7.app.AppCompatActivity {

	
	private TextView publicLabel;
	private EditText nameInput;
	private EditText descriptionInput;
	private EditText tagsInput;
	private Switch publicSwitch;
	private Button locationButton;
	private Button deleteButton;
	/**
	 * Decides which of onlinePanorama and localPanorama is used; the other stays null for the
	 * whole life of the activity.
	 */
	private boolean isLocal;
	/**
	 * Becomes true only after a successful save, so the back and up paths return the edited item
	 * instead of RESULT_CANCELED.
	 */
	private boolean hasSaved;
	
	private PanoramaInfo onlinePanorama;
	private LocalPanorama localPanorama;
	
	/**
	 * Working values copied from the inputs by saveChanges and read later by UpdateOnlineTask on
	 * its worker thread.
	 */
	private String panoramaName;
	private String panoramaDescription;
	private String tags;
	private boolean isPublic;
	/**
	 * Latitude, longitude and altitude hold the live location edit; only the location editor
	 * result on request 7 changes them after onCreate.
	 */
	private double latitude;
	private double longitude;
	private double altitude;
	
	/**
	 * Per-field change flags set by hasChanges; UpdateOnlineTask sends only the fields whose flag
	 * is true.
	 */
	private boolean nameChanged;
	private boolean descriptionChanged;
	private boolean tagsChanged;
	private boolean publicChanged;
	private boolean latitudeChanged;
	private boolean longitudeChanged;
	private boolean altitudeChanged;
	
	
	
	/**
	 * Trims each comma-separated tag and drops empty ones; null or empty input is returned
	 * unchanged. Example: " a , b ,,c " splits into "a ", " b ", "" and "c", giving "a,b,c".
	 */
	private String normalizeTags(String tagsString){
		if (tagsString==null || tagsString.isEmpty()) return tagsString;
		String[] tags = tagsString.trim().split(",");
		String normTags="";
		for (int i=0; tags!=null && i<tags.length; i++){
			String tag = tags[i].trim();
			if (tag.isEmpty()) continue;
			normTags+=tag;
			// The separator is added whenever the index is not the last one, so a kept tag is
			// followed by a comma even when the next entry is skipped.
			if (i<tags.length-1){
				normTags+=",";
			}
		}
		return normTags;
	}
	
	
	/**
	 * The confirmation screen's answer comes back in onActivityResult under request code 9.
	 */
	private void openEditConfirmation(){
		Intent i = new Intent(this, EditConfirmation.class);
		startActivityForResult(i, 9);
	}
	
	/**
	 * Only sets the result and does not finish; callers finish afterwards.
	 */
	private void returnResult(){
		Intent result = new Intent();
		result.putExtra("is_local", isLocal);
		if (isLocal){
			result.putExtra("panorama_item", localPanorama);
		}else{
			result.putExtra("panorama_item", onlinePanorama);
		}
		setResult(RESULT_OK, result);
	}
	
	/**
	 * Besides answering the question, this refreshes every change flag. saveChanges does not
	 * recompute the flags, so it depends on this having run first.
	 */
	private boolean hasChanges(){
		String name = nameInput.getText()+"";
		String description = descriptionInput.getText()+"";
		String tags = tagsInput.getText()+"";
		boolean isPublic = publicSwitch.isChecked();
		
		String originalName = isLocal?localPanorama.getTitle():onlinePanorama.getName();
		String originalDescription = isLocal?localPanorama.getDescription():onlinePanorama.getDescription();
		// Local tags are joined into one string so they can be compared with the raw text field;
		// differences in whitespace alone count as a change.
		String originalTags = isLocal?AppConstants.joinTags(localPanorama.getTags()):onlinePanorama.getTagsString();
		boolean originalPublic = isLocal?false:onlinePanorama.isPublic();
		double originalLatitude = isLocal?localPanorama.getLatitude():onlinePanorama.getLatitude();
		double originalLongitude = isLocal?localPanorama.getLongitude():onlinePanorama.getLongitude();
		double originalAltitude = isLocal?localPanorama.getAltitude():onlinePanorama.getAltitude();
		// Local items have no public flag, so both sides are forced to false and publicChanged
		// stays false.
		if (isLocal) isPublic = false;
		
		nameChanged = !name.equals(originalName);
		descriptionChanged = !description.equals(originalDescription);
		tagsChanged = !tags.equals(originalTags);
		publicChanged = isPublic!=originalPublic;
		// Location is compared from the activity fields, not from any input, because it is edited
		// on a separate screen.
		latitudeChanged = latitude!=originalLatitude;
		longitudeChanged = longitude!=originalLongitude;
		altitudeChanged = altitude!=originalAltitude;
		
		return nameChanged || descriptionChanged || tagsChanged || publicChanged || latitudeChanged || longitudeChanged || altitudeChanged;
	}
	
	/**
	 * For a local item the save is synchronous and the activity finishes here. For an online item
	 * it either starts UpdateOnlineTask or, when the user is not signed in, opens the account screen and
	 * repeats on request 8.
	 */
	private void saveChanges(){
		// Values go into fields rather than locals because UpdateOnlineTask and onUpdateResult
		// read them after this method returns.
		panoramaName = AppConstants.textOrDefault(nameInput.getText().toString(), "Untitled");
		panoramaDescription = AppConstants.textOrDefault(descriptionInput.getText().toString(), "");
		tags = AppConstants.textOrDefault(tagsInput.getText().toString(), "");
		tags = normalizeTags(tags);
		isPublic = publicSwitch.isChecked();
		
		if (isLocal){
			localPanorama.setTitle(panoramaName);
			localPanorama.setDescription(panoramaDescription);
			localPanorama.setTags(tags);
			localPanorama.setLatitude(latitude);
			localPanorama.setLongitude(longitude);
			localPanorama.setAltitude(altitude);
			localPanorama.save();
			hasSaved = true;
			returnResult();
			Toast.makeText(this, R.string.panorama_was_successfully_updated, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			if (AppConstants.isLoggedIn){
				new UpdateOnlineTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId());
			}else{
				Intent i = new Intent(EditInfoActivity.this, AccountActivity.class);
				i.putExtra("started_for_result", true);
				startActivityForResult(i, 8);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Request codes: 7 is the location editor, 8 the account screen opened by a save while
	  // signed out, and 9 the edit confirmation.
	  switch(requestCode) {
	  case 7 : {
	    if (resultCode == RESULT_OK) {
	      // Missing extras default to 0.0, but this only runs when the location editor returns
	      // RESULT_OK.
	      latitude = data.getDoubleExtra("extra_latitude", 0.0);
	      longitude = data.getDoubleExtra("extra_longitude", 0.0);
	      altitude = data.getDoubleExtra("extra_altitude", 0.0);
	    }
	    break; 
	  }
	  case 8 : {
		  if (resultCode == RESULT_OK){
			  // A save that was blocked on sign-in is retried with the flags from the earlier
			  // hasChanges call.
			  saveChanges();
		  }
		  break;
	  }
	  case 9 : {
		  if (resultCode == RESULT_OK){
			  saveChanges();
		  }else if(resultCode == 1){
			  setResult(RESULT_CANCELED);
			  finish();
		  }
		  break;
		}
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Unsaved edits divert back to the confirmation screen, and the activity stays open until
		// that answer arrives.
		if (hasChanges()){
			openEditConfirmation();
		}else{
			if (hasSaved) returnResult(); else setResult(RESULT_CANCELED); 
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_info);
		// Saved state takes priority over the intent so that a recreated activity gets back the
		// item it was already editing.
		if (savedInstanceState!=null){
			// The tablet flag is static app state, restored here because the orientation choice at
			// the end of onCreate reads it.
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
			isLocal = savedInstanceState.getBoolean("is_local");
			if (isLocal){
				localPanorama = (LocalPanorama) savedInstanceState.getSerializable("panorama_item");
			}else{
				onlinePanorama = (PanoramaInfo) savedInstanceState.getSerializable("panorama_item");
			}
		}else{
			isLocal = getIntent().getBooleanExtra("is_local", false);
			if (isLocal){
				localPanorama = (LocalPanorama) getIntent().getSerializableExtra("panorama_item");
			}else{
				onlinePanorama = (PanoramaInfo) getIntent().getSerializableExtra("panorama_item");
			}
		}
		
		publicLabel = (TextView) findViewById(R.id.textViewEditInfoPublic);
		nameInput = (EditText) findViewById(R.id.editTextEditInfoName);
		descriptionInput = (EditText) findViewById(R.id.editTextEditInfoDescription);
		tagsInput = (EditText) findViewById(R.id.editTextEditInfoTags);
		publicSwitch = (Switch) findViewById(R.id.switchEditInfoPublic);
		locationButton = (Button) findViewById(R.id.buttonEditInfoEditLocation);
		deleteButton = (Button) findViewById(R.id.buttonEditInfoDeletePanorama);
		
		
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Local deletion only asks for confirmation; online deletion also needs a
				// signed-in user.
				if (isLocal){
					//start confirmation pop-up
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	// The folder path is passed as the only task parameter, and
					        	// DeleteLocalTask reads params[0].
					        	new DeleteLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPanorama.getPath());
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
					        }
					    }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
					builder.setMessage(R.string.are_you_sure)
					    .setPositiveButton(R.string.delete_panorama, dialogClickListener)
					    .setNegativeButton(R.string.cancel, dialogClickListener).show();
				}else{
					if (AppConstants.isLoggedIn){
						//start confirmation pop-up
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						        	new DeleteOnlineTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId());
						            break;
						        case DialogInterface.BUTTON_NEGATIVE:
						            break;
						        }
						    }
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
						builder.setMessage(R.string.warning_this_action_cannot_be_undone)
						    .setPositiveButton(R.string.delete_panorama, dialogClickListener)
						    .setNegativeButton(R.string.cancel, dialogClickListener).show();
					}else{
						Intent i = new Intent(EditInfoActivity.this, AccountActivity.class);
						i.putExtra("started_for_result", true);
						// The account screen is started without a request code, so the delete is
						// not retried after sign-in; the user has to press delete again.
						startActivity(i);
					}
				}
				
			}
		});
		
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current coordinates are passed so the editor starts from them; its answer
				// returns on request 7.
				Intent intent = new Intent(EditInfoActivity.this, LocationEditActivity.class);
				intent.putExtra("allow_edit", true);
				intent.putExtra("extra_latitude", latitude);
				intent.putExtra("extra_longitude", longitude);
				intent.putExtra("extra_altitude", altitude);
				startActivityForResult(intent, 7);
			}
		});
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar4);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// hasSaved is reset on every creation and is not part of the saved instance state.
		hasSaved = false;
		// Local items have no public flag, so its label and switch are hidden and isPublic keeps
		// its default false.
		if (isLocal){
			publicLabel.setVisibility(View.GONE);
			publicSwitch.setVisibility(View.GONE);
			panoramaName = localPanorama.getTitle();
			panoramaDescription = localPanorama.getDescription();
			tags = AppConstants.joinTags(localPanorama.getTags());
			latitude = localPanorama.getLatitude();
			longitude = localPanorama.getLongitude();
			altitude = localPanorama.getAltitude();
		}else{
			publicLabel.setVisibility(View.VISIBLE);
			publicSwitch.setVisibility(View.VISIBLE);
			deleteButton.setText(R.string.delete_online_panorama);
			panoramaName = onlinePanorama.getName();
			panoramaDescription = onlinePanorama.getDescription();
			tags = onlinePanorama.getTagsString();
			isPublic = onlinePanorama.isPublic();
			latitude = onlinePanorama.getLatitude();
			longitude = onlinePanorama.getLongitude();
			altitude = onlinePanorama.getAltitude();
		}
		
		nameInput.setText(panoramaName);
		descriptionInput.setText(panoramaDescription);
		tagsInput.setText(tags);
		// Filling the inputs from the same item that hasChanges compares against means an
		// untouched form reports no changes.
		publicSwitch.setChecked(isPublic);
		
		// Tablets are locked to landscape, following the sensor, and other devices to portrait.
		if (AppConstants.isTablet){
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			// The up button follows the same rules as onBackPressed but calls finish directly.
			case android.R.id.home:
				if (hasChanges()){
					openEditConfirmation();
				}else{
					if (hasSaved) returnResult(); else setResult(RESULT_CANCELED); 
					finish();
				}
				break;
			case R.id.edit_info_menu_save:
				// hasChanges runs first both to skip an empty save and to set the flags that
				// saveChanges and UpdateOnlineTask use.
				if (hasChanges()){
					saveChanges();
				}else{
					Toast.makeText(this, R.string.nothing_has_changed, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the item and the two flags are stored. The location fields are reread from the item
		// in onCreate after recreation.
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppConstants.isTablet);
		outState.putBoolean("is_local", isLocal);
		if (isLocal){
			outState.putSerializable("panorama_item", localPanorama);
		}else{
			outState.putSerializable("panorama_item", onlinePanorama);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		String pkgName = getPackageName();
		if (pkgName.equals("com.welletor.panoramaa") || pkgName.equals("com.welletor.bemobi")
				|| !pkgName.equals("com.welletor.panoraman")){
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Deletes a local panorama folder off the UI thread, then finishes the activity.
	 */
	private class DeleteLocalTask extends AsyncTask<String, Void, Void>{
		
		/**
		 * Removes the folder's direct children first because File.delete does not remove a
		 * non-empty directory; nothing is done when the path is null or missing.
		 */
		protected Void deleteLocalFiles(String... params){
			if (params!=null && params[0]!=null){
				File f = new File(params[0]);
				if (f!=null && f.exists()){
					File[] files = f.listFiles();
					if (files!=null){
						for (int j=0; j<files.length; j++){
							if (files[j]!=null) files[j].delete();
						}
					}
					f.delete();
				}
			}
			return null;
		}
		
		protected void onLocalDeleted(Void v){
			// Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0); both delete paths
			// set it before finishing.
			setResult(1);
			finish();
		}
		
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Void doInBackground(String... params) {
			return deleteLocalFiles(params);
		}
		@Override
		protected void onPostExecute(Void v) {
			onLocalDeleted(v);
		}
	}
	
	/**
	 * Deletes an online panorama with a POST, then removes the local url.txt that points to it.
	 */
	private class DeleteOnlineTask extends AsyncTask<String, Void, String>{
		ProgressDialog progressDialog;
		/**
		 * Set from the task parameter in postDelete and later matched against url.txt contents by
		 * the two file searches.
		 */
		String publicId;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(EditInfoActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("");
			// The spinner cannot be dismissed by the user, so the screen stays blocked until
			// onDeleteResult dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
		/**
		 * Runs on the worker thread. It returns the response body, or null on any failure, which
		 * onDeleteResult shows as a toast.
		 */
		protected String postDelete(String... params){
			publicId = params[0];
			InputStream is;
			try {
			    
				String queryString = "publicid="+publicId;
				
				URL url = new URL("https://www.api-host.example/api/edit/delete/");
				HttpsURLConnection urlConnection = (HttpsURLConnection)  url.openConnection();
				urlConnection.setRequestMethod("POST");
				// writeBytes writes one byte per char, so the string length equals the number of
				// body bytes sent.
				urlConnection.setRequestProperty("Content-length", String.valueOf(queryString.length()));
		        urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				
				SharedPreferences settings = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				// Cookies kept in shared preferences are joined with ";" into one Cookie header;
				// with none stored the header is empty.
				HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
				if (cookies==null) cookies = new HashSet<String>();
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
				dos.writeBytes(queryString);
				dos.close();
				is = urlConnection.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} 
			try {
		        // The body is decoded as ISO-8859-1 and read line by line; each line gets a "\n"
		        // appended, so the result ends with a newline.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		        is.close();
		        return sb.toString();
		    } catch (Exception e) {
		    	Log.e("StringBuilding", "Error converting result "+(e.getMessage()==null?"null":e.getMessage()));
		    	return null;
		    }
		}
		
		/**
		 * Runs on the UI thread. The dialog is dismissed before parsing so it closes on every
		 * outcome, including a parse exception.
		 */
		protected void onDeleteResult(String result){
			progressDialog.dismiss();
			if (result!=null){
			    try {
			    	JSONObject json = new JSONObject(result);
			    	// A reply without a "success" key, like a null result, shows the
			    	// could-not-delete toast.
			    	if (json!=null && json.has("success")){
			    		boolean success = json.getBoolean("success");
			    		if (success){
			    			AppConstants.hasRemoteChanges = true;
			    			setResult(1);
			    			// The linked folder is searched first; the top-level folders are
			    			// searched only when no linked url.txt matched.
			    			if (!deleteLinkedUrlFile()){
			    				deleteUrlFileInFolders();
			    			}
				    		EditInfoActivity.this.finish();
			    		}
			    	}else{
			    		Toast.makeText(EditInfoActivity.this, R.string.could_not_delete_panorama, Toast.LENGTH_SHORT).show();
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}else{
				Toast.makeText(EditInfoActivity.this, R.string.could_not_delete_panorama, Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Looks in each subfolder of the hidden linked folder on external storage for a url.txt
		 * whose first map value ends with publicId. It deletes the first match and returns true.
		 * Example: a first value ending in "abc" matches public id "abc".
		 */
		private boolean deleteLinkedUrlFile(){
			File f = new File(Environment.getExternalStorageDirectory().getPath()+"/.DMD_Pano/.linked/");
			if (f.exists()){
				File[] files = f.listFiles(new FileFilter() {
			        @Override
			        public boolean accept(File pathname) {
			            return pathname.isDirectory();
			        }
			    });
				if (files!=null){
					for (File file : files){
						LinkedHashMap<String,String> map = readUrlMap(file.getPath()+"/url.txt");
						if (map!=null && map.size()>0){
							List<String> values = new ArrayList<String>(map.values());
							if (values.size()>0){
								String value = values.get(0);
								if (value!=null && value.endsWith(publicId)){
									//file exists, delete it
									File fileToDelete = new File(file.getPath()+"/url.txt");
									fileToDelete.delete();
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * Returns null when the file is missing or cannot be read.
		 */
		private LinkedHashMap<String,String> readUrlMap(String path){
			LinkedHashMap<String,String> map = null;
			File file = new File(path);
			if (file==null || !file.exists()) return map;
			
			try {
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Deserialisation accepts only these class names. Any other class in the
						// stream throws InvalidClassException, which the catch below turns into
						// null.
						String name = desc.getName();
						if (!name.equals(LinkedHashMap.class.getName())
								&& !name.equals(HashMap.class.getName())
								&& !name.equals(String.class.getName())) {
							throw new InvalidClassException(name, "Unexpected class in url map");
						}
						return super.resolveClass(desc);
					}
				};
				// A stream whose root object is a plain HashMap fails this cast, and the catch
				// also returns null for it.
				map = (LinkedHashMap<String,String>) ois.readObject();
				ois.close();
				fis.close();
			} catch (Exception e) {
				map = null;
				//could not read so ignore it
			}
			return map;
		}
		
		/**
		 * Same search as deleteLinkedUrlFile, but over the non-hidden folders directly under the
		 * main folder; it also stops at the first match.
		 */
		private boolean deleteUrlFileInFolders(){
			File f = new File(Environment.getExternalStorageDirectory().getPath()+"/.DMD_Pano/");
			if (f.exists()){
				File[] folders = f.listFiles(new FileFilter() {
			        @Override
			        public boolean accept(File pathname) {
			            return (pathname.isDirectory() && !pathname.getName().startsWith("."));
			        }
			    });
				if (folders!=null){
					for (File file : folders){
						LinkedHashMap<String,String> map = readUrlMap(file.getPath()+"/url.txt");
						if (map!=null && map.size()>0){
							List<String> values = new ArrayList<String>(map.values());
							if (values.size()>0){
								String value = values.get(0);
								if (value!=null && value.endsWith(publicId)){
									//file exists, delete it
									File fileToDelete = new File(file.getPath()+"/url.txt");
									fileToDelete.delete();
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
		
		@Override
		protected String doInBackground(String... params) {
			return postDelete(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDeleteResult(result);
		}
		
	}
	
	/**
	 * Sends only the changed fields of an online panorama and, once the server confirms, copies
	 * all the edited values into onlinePanorama.
	 */
	private class UpdateOnlineTask extends AsyncTask<String, Void, String>{
		ProgressDialog progressDialog;
		String publicId;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(EditInfoActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
		protected String postUpdate(String... params){
			publicId = params[0];
			InputStream is;
			try {
			    
				// Each optional pair is added only when its flag from hasChanges is set. Example:
				// if only the name "My Pano" and latitude 47.5 changed, the body is
				// "publicid=ID&name=My+Pano&latitude=47.5".
				String queryString = "publicid="+publicId;
				if (nameChanged) queryString+="&name="+URLEncoder.encode(panoramaName, "UTF-8");
				if (descriptionChanged) queryString+="&description="+URLEncoder.encode(panoramaDescription, "UTF-8");
				if (tagsChanged) queryString+="&tags="+URLEncoder.encode(tags, "UTF-8");
				// The public flag is sent as "1" or "0", and the coordinates as Java's default
				// double text.
				if (publicChanged) queryString+="&public="+(isPublic?"1":"0");
				if (latitudeChanged) queryString+="&latitude="+latitude;
				if (longitudeChanged) queryString+="&longitude="+longitude;
				if (altitudeChanged) queryString+="&altitude="+altitude;
				
				URL url = new URL("https://www.api-host.example/api/edit/update/");
				HttpsURLConnection urlConnection = (HttpsURLConnection)  url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-length", String.valueOf(queryString.length()));
		        urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				
				SharedPreferences settings = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
				if (cookies==null) cookies = new HashSet<String>();
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				
				
				DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
				dos.writeBytes(queryString);
				dos.close();
				
				is = urlConnection.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
				return null;
			} 
			try {
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		        is.close();
		        return sb.toString();
		    } catch (Exception e) {
		    	Log.e("StringBuilding", "Error converting result "+(e.getMessage()==null?"null":e.getMessage()));
		    	return null;
		    }
		}
		
		/**
		 * Runs on the UI thread. On success it marks remote changes, updates the item, returns it
		 * via returnResult and finishes.
		 */
		protected void onUpdateResult(String result){
			progressDialog.dismiss();
			if (result!=null){
			    try {
			    	JSONObject json = new JSONObject(result);
			    	if (json!=null && json.has("success")){
			    		boolean success = json.getBoolean("success");
			    		if (success){
			    			hasSaved = true;
			    			AppConstants.hasRemoteChanges = true;
			    			onlinePanorama.setName(panoramaName);
							onlinePanorama.setDescription(panoramaDescription);
							// Tags are split from the normalised string because PanoramaInfo keeps
							// them as separate values.
							onlinePanorama.setTags(AppConstants.splitTags(tags));
							onlinePanorama.setPublic(isPublic);
							onlinePanorama.setLatitude(latitude);
							onlinePanorama.setLongitude(longitude);
							onlinePanorama.setAltitude(altitude);
							returnResult();
				    		EditInfoActivity.this.finish();
				    		Toast.makeText(EditInfoActivity.this, R.string.panorama_was_successfully_updated, Toast.LENGTH_SHORT).show();
			    		}
			    	}else{
			    		Toast.makeText(EditInfoActivity.this, R.string.could_not_update_panorama, Toast.LENGTH_SHORT).show();
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}else{
				Toast.makeText(EditInfoActivity.this, R.string.could_not_update_panorama, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			return postUpdate(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onUpdateResult(result);
		}
		
	}

}
