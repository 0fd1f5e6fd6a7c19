/*
 * Sign-in screen: the username and password fields and three buttons are wired to listener objects
 * that each receive this activity. When AppState.loginChecked is false, a spinner blocks the
 * screen while CheckLoginTask runs. Device registration, sign-in and sign-up each run as an
 * AsyncTask on the shared thread pool and report to a callback object held in a field. When
 * launched with the "started_for_result" extra, leaving the screen sets a result code for the
 * caller.
 */
package com.welletor.panoraman.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

/**
 * Provides UI for the sign in page.
 */
public class AccountActivity extends android.support.v7.app.AppCompatActivity {
	
	EditText usernameField;
	EditText passwordField;
	
	Button loginButton;
	private Button forgotPasswordButton;
	private Button signupButton;

	ProgressDialog signInDialog;
	ProgressDialog loadingDialog;
	/**
	 * True when the launching intent carries the "started_for_result" extra, whatever its value;
	 * only then do back, up and child results set a result code.
	 */
	boolean startedForResult;
	boolean notificationsDisabled;

	/**
	 * Each callback is built once per instance with this activity; registration results go to
	 * SignInResultHandler and sign-up registration results to SignUpResultHandler.
	 */
	private TaskCallback registrationCallback = new SignInResultHandler(this);
	private SignInCallback signInCallback = new SignInCallbackHandler(this);
	private TaskCallback signUpCallback = new SignUpResultHandler(this);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity);
        
        if (getIntent() != null && getIntent().hasExtra("started_for_result")) {
        	startedForResult = true;
        }
        
        // Restores the flag written in onSaveInstanceState before it is used to pick the
        // orientation below.
        if (savedInstanceState != null) {
            AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
        }
        
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.login_info);
		
		usernameField = (EditText)findViewById(R.id.editTextUsername);
		passwordField = (EditText)findViewById(R.id.editTextPassword);

		loginButton = (Button)findViewById(R.id.buttonLogin);
		forgotPasswordButton = (Button)findViewById(R.id.buttonForgotPassword);
		signupButton = (Button)findViewById(R.id.buttonSignup);
		
		forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener(this));
		
		loginButton.setOnClickListener(new LoginClickListener(this));
		
		signupButton.setOnClickListener(new SignupClickListener(this));
		
        // Tablets follow the sensor within landscape; every other device is locked to portrait.
        if (AppState.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// show progress while the login is checked in the background
        if (!AppState.loginChecked) {
			if (signInDialog == null) { // just created
				signInDialog = new ProgressDialog(this);
				// Not cancelable, so the user cannot dismiss it while the check runs.
				signInDialog.setCancelable(false);
				signInDialog.setTitle(R.string.signing_in);
				signInDialog.setMessage(getResources().getString(R.string.authenticating));
				signInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}

			signInDialog.show();
			
			// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
			// queueing on the default serial executor; its result goes to a LoginTaskCallback
			// bound to this activity.
			new CheckLoginTask(this, new LoginTaskCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every return to the foreground, so a notification setting changed elsewhere is
        // picked up.
        loadPreferences();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics key is chosen by package name, with the first key used for any other
		// package.
		String apiKey = "YOUR_FLURRY_API_KEY_1";
		
		if (getPackageName().equals("com.welletor.panoramafa")) {
			apiKey = "YOUR_FLURRY_API_KEY_2";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			apiKey = "YOUR_FLURRY_API_KEY_3";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			apiKey = "YOUR_FLURRY_API_KEY_4";
		}
		
		FlurryAgent.onStartSession(this, apiKey);
		
		usernameField.requestFocus();
		// Focus is requested now and again by FocusUsernameRunnable, which runs on the UI thread
		// about 100 ms later.
		usernameField.postDelayed(new FocusUsernameRunnable(this), 100);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_tablet", AppState.isTablet);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only request code 1 is handled: RESULT_OK closes this screen; any other result closes it
    	// and forwards that code only when started for result, otherwise the screen stays open.
    	switch (requestCode) {
    	case 1:
    		if (resultCode == RESULT_OK) {
    			finish();
    		} else {
    			if (startedForResult) {
    				setResult(resultCode);
    				finish();
    			}
    		}
    		break;
    	}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		
		// Returns true only for the home (up) item; other items return false without calling
		// super.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (startedForResult) {
				setResult(RESULT_CANCELED);
			}
			this.finish();
			this.overridePendingTransition(R.anim.nothing, R.anim.slide_out);
			retValue = true;
			break;
			
		default:
			break;
		}
		
		return retValue;
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity, and the slide-out transition is then applied to that exit.
		super.onBackPressed();
		
		if (startedForResult) {
			setResult(RESULT_CANCELED);
		}
		
		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out);
	}

    /**
     * Both fields must be non-empty; text is not trimmed, so a single space counts as filled.
     */
    final boolean isFormFilled() {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		
		if (username != null && !username.isEmpty() &&
				password != null && !password.isEmpty()) {
			return true;
		}
		
    	return false;
    }
    
	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
    
	private void loadPreferences() {
		// Same preferences file and key as CheckForUpdatesReceiver reads; a missing key reads as
		// false.
		SharedPreferences settings = getSharedPreferences("DMDPref", MODE_PRIVATE);
		notificationsDisabled = settings.getBoolean("DisableNotification2", false);
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		// Returns true only when isGooglePlayServicesAvailable reports success (0). A
		// user-recoverable error shows the library's error dialog with request code 9000 and
		// returns false; any other error shows a toast and finishes the activity.
		boolean retValue = false;
		int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != 0) {
			if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 
						9000).show();
				
			} else {
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_SHORT).show();
				finish();
			}
	        
		} else {
			retValue = true;
		}
		
		return retValue;
	}
	
	/**
	 * Returns false only when Play Services is available and no registration ID is stored, after
	 * starting a registration task that reports to registrationCallback; the stored ID is also
	 * copied into AppState.registrationId.
	 */
	final boolean ensureDeviceRegistered() {
		boolean retValue = true;
		
		// ensure Google Play Services available
		if (checkPlayServices()) {
			AppState.registrationId = AppState.getRegistrationId(this);
			
			if (AppState.registrationId.isEmpty()) {
				startRegistrationTask();
				return false;
			}
		}
		
		return retValue;
	}

	/**
	 * If no registration ID is stored yet, registers the device using
	 * SignUpResultHandler.
	 */
	final boolean ensureSignedUp() {
		// Same check as ensureDeviceRegistered, but a missing ID starts the registration task with
		// signUpCallback instead.
		boolean retValue = true;
		
		// ensure Google Play Services available
		if (checkPlayServices()) {
			AppState.registrationId = AppState.getRegistrationId(this);
			
			if (AppState.registrationId.isEmpty()) {
				startSignUpTask();
				return false;
			}
		}
		
		return retValue;
	}

	/**
	 * Starts the device registration task.
	 */
	private void startRegistrationTask() {
		DeviceRegistrationTask registrationTask = 
				new DeviceRegistrationTask(this, registrationCallback);
		
		registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * Starts the sign in task.
	 */
	final void startSignInTask() {
		// A new task is built on each call because an AsyncTask instance can execute only once;
		// results arrive through signInCallback.
		SignInTask signInTask = new SignInTask(this, signInCallback);
		signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Starts the device registration task for signing up.
	 */
	private void startSignUpTask() {
		DeviceRegistrationTask registrationTask = 
				new DeviceRegistrationTask(this, signUpCallback);
		
		registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
}
