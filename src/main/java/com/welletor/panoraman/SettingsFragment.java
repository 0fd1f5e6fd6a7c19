/*
 * Edits the app's stored options and the account state through one screen of switches and buttons.
 * The preference fields are filled by loadPreferences and written by savePreferences, and onResume
 * sets the switches from them with their change listeners detached, so restoring starts no sign-in
 * and no sign-out. The account switch signs in through AccountActivity or signs out at once, and
 * the private-upload switch needs an account. The notification switch gates the vibration and
 * sound switches and the ringtone picker. Results from the sign-in screens and the ringtone picker
 * return through onActivityResult under codes 100 to 102, and an analytics session spans onStart
 * to onStop.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoraman.ui.ImportAllActivity;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * Settings screen. onResume copies the "DMDPref" shared preferences into the switches, and onPause
 * writes the switch states back, so the stored values and the screen stay in step.
 */
public class SettingsFragment extends Fragment {

	// Package-private fields
	boolean cardBoard;
	/**
	 * A ringtone URI as text, saved under "SoundRingtone"; null until one is picked, and reloaded
	 * each time the picker opens.
	 */
	String soundRingtone;
	/**
	 * Mirrors the BubblePod switch and is stored under "ContinuousShooting".
	 */
	boolean continuousShooting;
	/**
	 * Request 100 is the sign-in screen opened by the account switch; the switch then shows
	 * whether it succeeded.
	 */
	ActivityResultHandler activityResultHandler = new ActivityResultHandler() {
		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			// If accountListener is attached when a failed result unchecks the switch, its
			// sign-out branch runs.
			accountSwitch.setChecked(resultCode == Activity.RESULT_OK && AppConstants.isLoggedIn);
			// Returning true makes onActivityResult stop at its break for request 100.
			return true;
		}
	};
	
	boolean unusedFlag;

	// Private fields
	private boolean copyToGallery;
	private boolean copyOriginalImages;
	private boolean uploadedPrivate;
	private boolean useExternalSdCard;
	
	/**
	 * These keep the last loaded or saved values, not the live switches, and notificationListener
	 * reads them when notifications are turned back on.
	 */
	private boolean disableNotification;
	private boolean disableVibration;
	private boolean disableSound;
	
	// Package-private UI Components
	Switch uploadedPrivateSwitch;
	Switch copyOriginalSwitch;
	Switch cardboardSwitch;
	Switch bubblePodSwitch;
	/**
	 * Set from AppConstants.isLoggedIn on every resume, and later calls read it to decide whether
	 * private uploads are locked.
	 */
	Switch accountSwitch;
	Button clearCacheButton;
	Button importAllSettingsButton;
	Button calibrateGyroButton;
	Button soundRingtoneButton;
	Switch notificationSwitch;
	Switch vibrationSwitch;
	Switch soundSwitch;

	// Private UI Components
	private Switch copyToCameraSwitch;
	private Switch useExternalSdCardSwitch;
	private TextView cardboardTextView;
	private TextView bubblePodTextView;
	private TextView versionTextView;
	private ImageView cardboardImageView;
	private ImageView bubblePodImageView;
	private LinearLayout cardboardLayout;
	private LinearLayout bubblePodLayout;
	private Button faqButton;
	private Button contactUsButton;
	private Button rateButton;

	/**
	 * Set only when request 101 returns RESULT_OK. onResume reads it once and then clears it, so
	 * it affects a single resume.
	 */
	private boolean privateUploadSignInPending;
	/**
	 * Constant values, which the case labels in onActivityResult need; each must differ from the
	 * others.
	 */
	private final int accountSignInRequestCode = 100;
	private final int privateUploadSignInRequestCode = 101;
	private final int ringtonePickRequestCode = 102;
	
	/**
	 * Returning true means the result was handled and no more handling follows.
	 */
	interface ActivityResultHandler {
		boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	}

	// Package-private Listeners
	/**
	 * Attached only while logged out: private uploads need an account, so the switch is set back
	 * and the sign-in screen opens. A successful sign-in (request 101) turns them on in onResume.
	 */
	CompoundButton.OnCheckedChangeListener uploadedPrivateListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Unchecking calls this listener again with false, which does nothing, so there is
				// no loop.
				buttonView.setChecked(false);
				Intent intent = new Intent(getActivity(), AccountActivity.class);
				intent.putExtra("started_for_result", true);
				startActivityForResult(intent, privateUploadSignInRequestCode);
			}
		}
	};

	/**
	 * On opens the sign-in screen (request 100). Off signs out: the session cookies and the
	 * user's profile are forgotten, and private uploads go off.
	 */
	CompoundButton.OnCheckedChangeListener accountListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				Intent intent = new Intent(getActivity(), AccountActivity.class);
				intent.putExtra("started_for_result", true);
				startActivityForResult(intent, accountSignInRequestCode);
			} else {
				// commit writes the removal before the next line runs, so a request started later
				// sends no cookies.
				getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().remove("dmdcookies").commit();
				AppConstants.isLoggedIn = false;
				AppConstants.userName = "";
				AppConstants.publicId = "";
				AppConstants.ppeId = "";
				// Unchecked before the listener is attached, so this reset opens no sign-in
				// screen.
				uploadedPrivateSwitch.setChecked(false);
				uploadedPrivateSwitch.setAlpha(0.5f);
				uploadedPrivateSwitch.setOnCheckedChangeListener(uploadedPrivateListener);
			}
		}
	};

	// Private Listeners
	/**
	 * The local gallery reloads from the newly chosen storage.
	 */
	private CompoundButton.OnCheckedChangeListener externalSdListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			useExternalSdCard = isChecked;
			// The switch state is saved again in onPause, but the gallery flag is set only here.
			LocalGalleryFragment.pendingRefresh = true;
		}
	};

	/**
	 * The notification switch gates vibration, sound and the ringtone button. Turning it off
	 * forces all three off and disabled. Turning it on restores them from the last loaded disable
	 * flags. onResume repeats this logic, so keep the two copies in step.
	 */
	private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reads the switch itself, which holds the same value as isChecked.
			if (notificationSwitch.isChecked()) {
				vibrationSwitch.setChecked(!disableVibration);
				vibrationSwitch.setEnabled(true);

				soundSwitch.setChecked(!disableSound);
				soundSwitch.setEnabled(true);

				// The ringtone button follows the loaded sound flag, not the sound switch set just
				// above.
				soundRingtoneButton.setEnabled(!disableSound);

			} else {
				vibrationSwitch.setChecked(false);
				vibrationSwitch.setEnabled(false);

				soundSwitch.setChecked(false);
				soundSwitch.setEnabled(false);

				soundRingtoneButton.setEnabled(false);

			}
		}
	};

	/**
	 * Tapping a Cardboard or BubblePod picture or label toggles its switch.
	 */
	private View.OnClickListener cardboardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The field is flipped first and then the switch; onPause reads the switch again
			// anyway.
			cardBoard = !cardboardSwitch.isChecked();
			cardboardSwitch.setChecked(cardBoard);
		}
	};

	private View.OnClickListener bubblePodClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			continuousShooting = !bubblePodSwitch.isChecked();
			bubblePodSwitch.setChecked(continuousShooting);
		}
	};

	private View root;

	/**
	 * Works only after onCreateView has set root, and finds views inside this fragment's layout.
	 */
	private View findViewById(int id) {
		return root.findViewById(id);
	}

	// Overrides
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.settings_activity, container, false);

		/* -------- GET UI ELEMENTS --------*/
		// switches
		copyToCameraSwitch = (Switch)findViewById(R.id.switchCopyToCamera);
		uploadedPrivateSwitch = (Switch)findViewById(R.id.switchUploadedPrivate);
		copyOriginalSwitch = (Switch)findViewById(R.id.switchCopyOriginal);
		useExternalSdCardSwitch = (Switch)findViewById(R.id.switchUseExternalSDCard);
		cardboardSwitch = (Switch)findViewById(R.id.switchCardboard);
		bubblePodSwitch = (Switch)findViewById(R.id.switchBubblePod);
		accountSwitch = (Switch)findViewById(R.id.switchAccount);
		notificationSwitch = (Switch) findViewById(R.id.switchNotification);
		vibrationSwitch = (Switch) findViewById(R.id.switchVibration);
		soundSwitch = (Switch) findViewById(R.id.switchSound);

		// buttons
		clearCacheButton = (Button)findViewById(R.id.buttonClearApplicationCache);
		calibrateGyroButton = (Button)findViewById(R.id.buttonCalibrateGyro);
		importAllSettingsButton = (Button)findViewById(R.id.buttonImportAllSettings);
		soundRingtoneButton = (Button) findViewById(R.id.buttonSoundRingtone);


		// layouts
		cardboardLayout = (LinearLayout)findViewById(R.id.linearLayoutCardboard);
		bubblePodLayout = (LinearLayout)findViewById(R.id.linearLayoutBubblePod);
		
		// other UI components
		cardboardTextView = (TextView)findViewById(R.id.textViewCardboard);
		bubblePodTextView = (TextView)findViewById(R.id.textViewBubblePod);
		cardboardImageView = (ImageView)findViewById(R.id.imageViewCardboard);
		bubblePodImageView = (ImageView)findViewById(R.id.imageViewBubblePod);
		faqButton = (Button) findViewById(R.id.buttonFAQ);
		contactUsButton = (Button) findViewById(R.id.buttonContactus);
		rateButton = (Button) findViewById(R.id.buttonRate);
		// The rate label is built from a format string with the full app name filled in.
		rateButton.setText(
				getString(R.string.settings_feedback_rate, getString(R.string.full_app_name)));
		
		
		/* -------- SET UP LISTENERS --------*/
		cardboardImageView.setOnClickListener(cardboardClickListener);
		bubblePodImageView.setOnClickListener(bubblePodClickListener);
		cardboardTextView.setOnClickListener(cardboardClickListener);
		bubblePodTextView.setOnClickListener(bubblePodClickListener);
		
		clearCacheButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runtime.exec starts the delete and does not wait for it, so the toast may appear
				// before the files are gone.
				deleteDirectory(getActivity().getCacheDir().getPath());
				// The external cache folder is null when that storage is not available, and it is
				// then skipped.
				if (getActivity().getExternalCacheDir() != null)
					deleteDirectory(getActivity().getExternalCacheDir().getPath());
				Toast.makeText(getActivity(), "Cache cleared", Toast.LENGTH_SHORT).show();
			}
		});
		calibrateGyroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), GyroscopeCalibrationActivity.class));
			}
		});
		importAllSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The import screen opens only when at least one panorama file exists.
				if (hasPanoramaFiles())
					startActivity(new Intent(getActivity(), ImportAllActivity.class));
				else
					Toast.makeText(getActivity(), "No panoramas to import", Toast.LENGTH_SHORT).show();
			}
		});
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Also fires when onResume sets the sound switch, so the button follows it there
				// too.
				soundRingtoneButton.setEnabled(isChecked);
			}
		});
		soundRingtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens with the stored choice, or the default sound, selected.
				loadRingtone();
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// With nothing saved, the picker marks the default notification sound.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundRingtone != null ? Uri.parse(soundRingtone)
						: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				startActivityForResult(intent, ringtonePickRequestCode);
			}
		});
		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photosite.example/faq/")));
			}
		});
		contactUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A mailto URI with ACTION_SENDTO offers only email apps.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@photosite.example")));
			}
		});
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the store listing for this app's own package.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
			}
		});
		findViewById(R.id.buttonNotificationSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
			}
		});
		
		// put app build version
		versionTextView = (TextView) findViewById(R.id.textViewVersion);
		this.showVersion();
		
		/* -------- OTHER SETTINGS --------*/
		
		// Tablet state and orientation
		if (savedInstanceState != null) {
			// Restores the value written in onSaveInstanceState, which overrides AppConstants
			// after a recreate.
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
		}

		if (AppConstants.isTablet) {
			// Tablets are locked to landscape with sensor turning, phones to portrait.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case accountSignInRequestCode:
			// Only a result the handler reports as handled breaks here. A null handler or a false
			// return falls through into default.
			if (activityResultHandler != null && activityResultHandler.handleActivityResult(requestCode, resultCode, data))
			break;
		default:	
			super.onActivityResult(requestCode, resultCode, data);
			break;
		// Case order does not change matching, so default still gets only codes other than 100,
		// 101 and 102, plus request 100 when the handler does not claim it.
		case privateUploadSignInRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				// onResume reads this flag once to switch private uploads on.
				privateUploadSignInPending = true;
			}
			break;
		case ringtonePickRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				// data is read only on RESULT_OK. A picked URI of null leaves the stored ringtone
				// unchanged.
				Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtoneUri != null) {
					this.soundRingtone = ringtoneUri.toString();
					this.saveRingtone();
				}
			}
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView when the fragment is recreated.
		outState.putBoolean("is_tablet", AppConstants.isTablet);
	}
	
	/**
	 * Every switch is read back into its field and committed, so leaving the screen persists what
	 * was shown. The three disable flags are stored inverted: a checked switch is saved as
	 * disable=false.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The switches are read rather than the fields, because not every switch updates its field
		// when it changes.
		copyToGallery = copyToCameraSwitch.isChecked();
		copyOriginalImages = copyOriginalSwitch.isChecked();
		uploadedPrivate = uploadedPrivateSwitch.isChecked();
		useExternalSdCard = useExternalSdCardSwitch.isChecked();
		cardBoard = cardboardSwitch.isChecked();
		continuousShooting = bubblePodSwitch.isChecked();
		disableNotification = !notificationSwitch.isChecked();
		disableVibration = !vibrationSwitch.isChecked();
		disableSound = !soundSwitch.isChecked();

		savePreferences();

		// Logged on every pause while the option is on, not only when it changes.
		if(copyOriginalImages)
			FlurryAgent.logEvent("EXPORT_ORI");
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// with no listeners
		accountSwitch.setOnCheckedChangeListener(null);
		// Without this, restoring the switches would fire listeners, for example an unchecked
		// account switch would sign out or a checked private-upload switch would open sign-in.
		useExternalSdCardSwitch.setOnCheckedChangeListener(null);
		uploadedPrivateSwitch.setOnCheckedChangeListener(null);
		notificationSwitch.setOnCheckedChangeListener(null);
		
		if(AppConstants.isLoggedIn){
			accountSwitch.setChecked(true);
		} else {
			accountSwitch.setChecked(false);
			uploadedPrivateSwitch.setChecked(false);
		}
		
		// Attached only after the state is set, so only a user's tap reaches it.
		accountSwitch.setOnCheckedChangeListener(accountListener);

		// The external card option is shown only when /storage/extSdCard exists and a probe file
		// can be created in this package's folder there.
		if(this.hasExternalSdCard() && this.canWriteExternalSdCard()) 
			useExternalSdCardSwitch.setVisibility(View.VISIBLE);
		else
			useExternalSdCardSwitch.setVisibility(View.GONE);
		
		// Must run before the setChecked calls below. It overwrites the fields written in onPause
		// with the stored values.
		loadPreferences();

		if(privateUploadSignInPending){
			uploadedPrivate = true;
			// The sign-in succeeded, so private uploads are turned on once, and onPause will save
			// them.
			privateUploadSignInPending =false;
		}
		
		// set up the initial state of switches and button
		showVersion();
		copyOriginalSwitch.setChecked(copyOriginalImages);
		useExternalSdCardSwitch.setChecked(useExternalSdCard);
		// Attached only after the stored value is applied, so restoring does not trigger it.
		useExternalSdCardSwitch.setOnCheckedChangeListener(externalSdListener);
		
		// Tablets hide these options, but their values are still restored and saved.
		if(AppConstants.isTablet){
			cardboardLayout.setVisibility(View.GONE);
			bubblePodLayout.setVisibility(View.GONE);
		}
		cardboardSwitch.setChecked(cardBoard);
		bubblePodSwitch.setChecked(continuousShooting);

		copyToCameraSwitch.setChecked(copyToGallery);
		// No listener is attached at this point, so this opens no sign-in screen.
		uploadedPrivateSwitch.setChecked(uploadedPrivate);
		// The private-upload listener is attached only when logged out, and the switch is then
		// dimmed to half alpha. When logged in, the switch has no listener.
		if(accountSwitch.isChecked()){
			uploadedPrivateSwitch.setAlpha(1.0f);
			uploadedPrivateSwitch.setOnCheckedChangeListener(null);
		}else{
			uploadedPrivateSwitch.setAlpha(0.5f);
			uploadedPrivateSwitch.setOnCheckedChangeListener(uploadedPrivateListener);
		}

		// The switch is set before its listener is attached, so the dependent switches are set
		// explicitly just below.
		notificationSwitch.setChecked(!disableNotification);
		notificationSwitch.setOnCheckedChangeListener(notificationListener);

		if (notificationSwitch.isChecked()) {
			// soundSwitch's own listener has already set the ringtone button from the switch, and
			// the next lines set it again from the flag.
			vibrationSwitch.setChecked(!disableVibration);
			vibrationSwitch.setEnabled(true);

			soundSwitch.setChecked(!disableSound);
			soundSwitch.setEnabled(true);

			soundRingtoneButton.setEnabled(!disableSound);

		} else {
			vibrationSwitch.setChecked(false);
			vibrationSwitch.setEnabled(false);

			soundSwitch.setChecked(false);
			soundSwitch.setEnabled(false);

			soundRingtoneButton.setEnabled(false);

		}

		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session key depends on the package name. Any package not listed uses the
		// first value.
		String flurryKey = "YOUR_FLURRY_API_KEY";				
		if(getActivity().getPackageName().equals("com.example.panoramafa")){
			flurryKey = "YOUR_FLURRY_API_KEY_FA";
		}
		else if(getActivity().getPackageName().equals("com.example.partner")){
			flurryKey = "YOUR_FLURRY_API_KEY_PARTNER";			
		}		
		else if(getActivity().getPackageName().equals("com.example.panorama")){
			flurryKey = "YOUR_FLURRY_API_KEY_PANORAMA";			
		}
		// The session ends in onStop, and the event below is logged inside it.
		FlurryAgent.onStartSession(getActivity(), flurryKey);
		
		FlurryAgent.logEvent("VIEW_SETTINGS");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	// Methods
	private void showVersion(){
		try {
		PackageInfo pi = getActivity().getPackageManager().getPackageInfo (getActivity().getPackageName(), 0);
		// For example versionName 2.1 and versionCode 34 give the app name followed by "2.1 (34)".
		String str = getResources().getString(R.string.full_app_name) + " " + pi.versionName + " (" + pi.versionCode + ")";
		versionTextView.setText(str);
		// Locale.toString gives values like "ar_EG", which get the right-to-left mark. A bare "ar"
		// locale has no underscore and does not match.
		if (Locale.getDefault().toString().startsWith("ar_")) {
			// prefix with a right-to-left mark for Arabic locales
			str = "\u200F" +getResources().getString(R.string.full_app_name) + " " + pi.versionName + " (" + pi.versionCode + ")";
			versionTextView.setText(str);
		}
		} catch (PackageManager.NameNotFoundException e) {
			// When the exception carries no message, the text "null" is logged instead.
			Log.e("", e.getMessage() == null ? "null" : e.getMessage());
		}
	}
		
	private void deleteDirectory(String path){
		File dir = new File(path);
	 	if(dir.exists()) {
	 		String delete = "rm -r " + path;
	 		Runtime runtime = Runtime.getRuntime(); 
	 		// The result is ignored and an IOException is swallowed, so the caller gets no sign of
	 		// failure.
	 		try { runtime.exec(delete);} catch (IOException e) {}
	 	}
	}
	
	/**
	 * The JPEG images in the Panoramas folder, which ImportAllActivity offers to import.
	 */
	private FileFilter panoramaFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			// The check ignores case, so "PANO.JPG" counts but ".jpeg" files do not.
			return file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".jpg");
		}
	};

	/**
	 * True only when the Panoramas folder on primary external storage exists and the filter
	 * accepts at least one entry.
	 */
	final boolean hasPanoramaFiles(){
		// The folder is the Panoramas folder at the root of primary external storage.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "Panoramas");
		if(mediaStorageDir.exists() && mediaStorageDir.listFiles(panoramaFileFilter).length > 0){
			return true;
		}else{
			return false;
		}
	}

	private boolean hasExternalSdCard() {
		// Only this fixed mount path is checked, so a card mounted anywhere else is not found.
		File test = new File("/storage/extSdCard/");
		return test.exists();
	}

	/**
	 * Only an IOException counts as failure. If test.txt already exists, createNewFile returns
	 * false but canWrite stays true. The probe file is deleted either way.
	 */
	private boolean canWriteExternalSdCard() {
		// The probe goes in this package's own folder on the card, not at the card's root.
		File test = new File("/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/test.txt");
		boolean canWrite = true;
		try {
			test.createNewFile();
		} catch (IOException e) {
			canWrite = false;
		}
		if(test.exists()) test.delete();
		return canWrite;
	}

	/**
	 * Every key defaults to false. On a fresh install, notification, vibration and sound are
	 * therefore on, and all other options are off. Keys must match savePreferences exactly.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		copyToGallery = prefs.getBoolean("CopyToGallery", false);
		copyOriginalImages = prefs.getBoolean("CopyOriginalImages", false);
		uploadedPrivate = prefs.getBoolean("UploadedPanosPrivate", false);
		useExternalSdCard = prefs.getBoolean("UseExternalSdCard", false);
		cardBoard = prefs.getBoolean("CardBoard", false);
		// The "2" in these keys is part of the key and must match savePreferences.
		disableNotification = prefs.getBoolean("DisableNotification2", false);
		disableVibration = prefs.getBoolean("DisableVibration2", false);
		disableSound = prefs.getBoolean("DisableSound", false);
		continuousShooting = prefs.getBoolean("ContinuousShooting", false);
	}

	private void savePreferences() {
		// Writes the fields as they are, so callers must refresh them from the switches first, as
		// onPause does.
		SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("CopyToGallery", copyToGallery);
		editor.putBoolean("CopyOriginalImages", copyOriginalImages);
		editor.putBoolean("UploadedPanosPrivate", uploadedPrivate);
		editor.putBoolean("UseExternalSdCard", useExternalSdCard);
		editor.putBoolean("CardBoard", cardBoard);
		editor.putBoolean("DisableNotification2", disableNotification);
		editor.putBoolean("DisableVibration2", disableVibration);
		editor.putBoolean("DisableSound", disableSound);
		editor.putBoolean("ContinuousShooting", continuousShooting);
		// commit writes synchronously on the calling thread; its result is ignored.
		editor.commit();
	}

	/**
	 * Package-private; the ringtone button calls it so the picker starts from the saved choice.
	 */
	final void loadRingtone() {
		SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		// Null when no ringtone has been saved yet.
		soundRingtone = prefs.getString("SoundRingtone", null);
	}

	private void saveRingtone() {
		SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The only caller sets soundRingtone from a picked URI that is not null, so a value is
		// always written.
		editor.putString("SoundRingtone", soundRingtone);
		editor.commit();
	}

}
