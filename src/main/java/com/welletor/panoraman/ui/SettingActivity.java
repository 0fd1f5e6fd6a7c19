package com.welletor.panoraman.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Settings screen. onResume copies the "DMDPref" shared preferences into the switches, and onPause
 * writes the switch states back, so the stored values and the screen stay in step.
 */
public class SettingActivity extends android.support.v7.app.q {

	// Package-private fields
	boolean cardBoard;
	String soundRingtone;
	boolean continuousShooting;
	com.welletor.panoraman.util.callback.ActivityResultHandler activityResultHandler;
	
	boolean unusedFlag;

	// Private fields
	private boolean copyToGallery;
	private boolean copyOriginalImages;
	private boolean uploadedPrivate;
	private boolean useExternalSdCard;
	
	private boolean disableNotification;
	private boolean disableVibration;
	private boolean disableSound;
	
	// Package-private UI Components
	Switch uploadedPrivateSwitch;
	Switch copyOriginalSwitch;
	Switch cardboardSwitch;
	Switch bubblePodSwitch;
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
	private boolean ringtoneChangePending;
	private final int activityResultRequestCode = 100;
	private final int ringtoneChangeRequestCode = 101;
	private final int ringtonePickRequestCode = 102;
	
	// Package-private Listeners
	com.welletor.panoraman.util.callback.SettingsListener settingsListener = new SettingActivitySettingsListener(this);
	
	com.welletor.panoraman.util.callback.ResultListener resultListener = new SettingActivityResultListener(this);

	CompoundButton.OnCheckedChangeListener uploadedPrivateListener = new UploadedPrivateCheckedListener(this);

	CompoundButton.OnCheckedChangeListener accountListener = new AccountCheckedListener(this);

	// Private Listeners
	private CompoundButton.OnCheckedChangeListener externalSdListener = new ExternalSdCardCheckedListener(this);

	/**
	 * The notification switch gates vibration, sound and the ringtone button. Turning it off
	 * forces all three off and disabled. Turning it on restores them from the last loaded disable
	 * flags. onResume repeats this logic, so keep the two copies in step.
	 */
	private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (notificationSwitch.isChecked()) {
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
	};

	SettingsCallback settingsCallback = new SettingsCallbackImpl(this);
	SettingsHandler settingsHandler = new SettingsHandlerImpl(this);
	SettingsObserver settingsObserver = new SettingsObserverImpl(this);
	SettingsWatcher settingsWatcher = new SettingsWatcherImpl(this);
	
	// Overrides
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		android.support.v7.app.ActionBar actionbar = getSupportActionBar();
		actionbar.c(false);
		actionbar.d(true);
		actionbar.b(true);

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
		rateButton.setText(
				getString(R.string.settings_feedback_rate, getString(R.string.full_app_name)));
		
		
		/* -------- SET UP LISTENERS --------*/
		cardboardImageView.setOnClickListener(new SettingsClickListenerA(this));
		bubblePodImageView.setOnClickListener(new SettingsClickListenerB(this));
		cardboardTextView.setOnClickListener(new SettingsClickListenerC(this));
		bubblePodTextView.setOnClickListener(new SettingsClickListenerD(this)); 
		
		clearCacheButton.setOnClickListener(new ClearCacheClickListener(this));
		calibrateGyroButton.setOnClickListener(new CalibrateGyroClickListener(this));
		importAllSettingsButton.setOnClickListener(new ImportAllSettingsClickListener(this));
		soundSwitch.setOnCheckedChangeListener(new SoundCheckedListener(this));
		soundRingtoneButton.setOnClickListener(new SoundRingtoneClickListener(this));
		faqButton.setOnClickListener(new FAQClickListener(this));
		contactUsButton.setOnClickListener(new ContactUsClickListener(this));
		rateButton.setOnClickListener(new RateClickListener(this));
		
		// put app build version
		versionTextView = (TextView) findViewById(R.id.textViewVersion);
		this.showVersion();
		
		/* -------- OTHER SETTINGS --------*/
		
		// Tablet state and orientation
		if (savedInstanceState != null) {
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
		}

		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case activityResultRequestCode:
			// Only a result the handler reports as handled breaks here. A null handler or a false
			// return falls through into default.
			if (activityResultHandler != null && activityResultHandler.handleActivityResult(requestCode, resultCode, data))
			break;
		default:	
			super.onActivityResult(requestCode, resultCode, data);
			break;
		case ringtoneChangeRequestCode:
			if (resultCode == RESULT_OK) {
				ringtoneChangePending = true;
			}
			break;
		case ringtonePickRequestCode:
			if (resultCode == RESULT_OK) {
				// data is read only on RESULT_OK. A picked URI of null leaves the stored ringtone
				// unchanged.
				Uri ringtoneUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtoneUri != null) {
					this.soundRingtone = ringtoneUri.toString();
					this.saveRingtone();
				}
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppState.isTablet);
	}
	
	/**
	 * Every switch is read back into its field and committed, so leaving the screen persists what
	 * was shown. The three disable flags are stored inverted: a checked switch is saved as
	 * disable=false.
	 */
	@Override
	protected void onPause() {
		super.onPause();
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

		if(copyOriginalImages)
			FlurryAgent.logEvent("EXPORT_ORI");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// with no listeners
		accountSwitch.setOnCheckedChangeListener(null);
		useExternalSdCardSwitch.setOnCheckedChangeListener(null);
		uploadedPrivateSwitch.setOnCheckedChangeListener(null);
		notificationSwitch.setOnCheckedChangeListener(null);
		
		if(AppState.isLoggedIn){
			accountSwitch.setChecked(true);
		} else {
			accountSwitch.setChecked(false);
			uploadedPrivateSwitch.setChecked(false);
		}
		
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

		if(ringtoneChangePending){
			uploadedPrivate = true;
			ringtoneChangePending =false;
		}
		
		// set up the initial state of switches and button
		showVersion();
		copyOriginalSwitch.setChecked(copyOriginalImages);
		useExternalSdCardSwitch.setChecked(useExternalSdCard);
		// Attached only after the stored value is applied, so restoring does not trigger it.
		useExternalSdCardSwitch.setOnCheckedChangeListener(externalSdListener);
		
		if(AppState.isTablet){
			cardboardLayout.setVisibility(View.GONE);
			bubblePodLayout.setVisibility(View.GONE);
		}
		cardboardSwitch.setChecked(cardBoard);
		bubblePodSwitch.setChecked(continuousShooting);

		copyToCameraSwitch.setChecked(copyToGallery);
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
	protected void onStart() {
		super.onStart();
		// The analytics session key depends on the package name. Any package not listed uses the
		// first value.
		String dmdFileName = "YOUR_FLURRY_API_KEY";				
		if(getPackageName().equals("com.example.panoramafa")){
			dmdFileName = "YOUR_FLURRY_API_KEY_FA";
		}
		else if(getPackageName().equals("com.example.partner")){
			dmdFileName = "YOUR_FLURRY_API_KEY_PARTNER";			
		}		
		else if(getPackageName().equals("com.example.panorama")){
			dmdFileName = "YOUR_FLURRY_API_KEY_PANORAMA";			
		}
		FlurryAgent.onStartSession(this, dmdFileName);
		
		FlurryAgent.logEvent("VIEW_SETTINGS");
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
	
	// Methods
	private void showVersion(){
		try {
		PackageInfo pi = getPackageManager().getPackageInfo (getPackageName(), 0);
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
		File temp = new File(path);
	 	if(temp.exists()) {
	 		String delete = "rm -r " + path;
	 		Runtime runtime = Runtime.getRuntime(); 
	 		try { runtime.exec(delete);} catch (IOException e) {}
	 	}
	}
	
	/**
	 * True only when the Panoramas folder on primary external storage exists and the filter
	 * accepts at least one entry.
	 */
	final boolean hasPanoramaFiles(){
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "Panoramas");
		if(mediaStorageDir.exists() && mediaStorageDir.listFiles(new PanoramaFileFilter(this)).length > 0){
			return true;
		}else{
			return false;
		}
	}

	private boolean hasExternalSdCard() {
		File test = new File("/storage/extSdCard/");
		return test.exists();
	}

	/**
	 * Only an IOException counts as failure. If test.txt already exists, createNewFile returns
	 * false but canWrite stays true. The probe file is deleted either way.
	 */
	private boolean canWriteExternalSdCard() {
		File test = new File("/storage/extSdCard/Android/data/" + getPackageName() + "/test.txt");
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
		SharedPreferences prefs = this.getSharedPreferences("DMDPref", MODE_PRIVATE);
		copyToGallery = prefs.getBoolean("CopyToGallery", false);
		copyOriginalImages = prefs.getBoolean("CopyOriginalImages", false);
		uploadedPrivate = prefs.getBoolean("UploadedPanosPrivate", false);
		useExternalSdCard = prefs.getBoolean("UseExternalSdCard", false);
		cardBoard = prefs.getBoolean("CardBoard", false);
		disableNotification = prefs.getBoolean("DisableNotification2", false);
		disableVibration = prefs.getBoolean("DisableVibration2", false);
		disableSound = prefs.getBoolean("DisableSound", false);
		continuousShooting = prefs.getBoolean("ContinuousShooting", false);
	}

	private void savePreferences() {
		SharedPreferences prefs = this.getSharedPreferences("DMDPref", MODE_PRIVATE);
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

	final void loadRingtone() {
		SharedPreferences prefs = this.getSharedPreferences("DMDPref", MODE_PRIVATE);
		// Null when no ringtone has been saved yet.
		soundRingtone = prefs.getString("SoundRingtone", null);
	}

	private void saveRingtone() {
		SharedPreferences prefs = this.getSharedPreferences("DMDPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SoundRingtone", soundRingtone);
		editor.commit();
	}

}
