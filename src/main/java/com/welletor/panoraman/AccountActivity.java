/*
 * Signs a user in and records the account in the shared static fields of AppConstants, which other
 * screens read. On creation, if no account check has run yet, an AuthTask runs behind a spinner
 * and then makes sure a device registration id exists. The login button shows a second spinner,
 * makes sure a registration id exists (registering first when none is stored), then runs
 * LoginTask. LoginTask posts the credentials, saves the returned cookies and copies the account
 * JSON into AppConstants. When the intent carries "started_for_result", outcomes are passed back
 * through setResult before the screen finishes.
 */
package com.welletor.panoraman;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welletor.panoramaf.R;
import com.welletor.panoraman.ui.SignupActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends android.support.v7.app.AppCompatActivity {

	private EditText usernameField;
	private EditText passwordField;
	private Button loginButton;
	private ProgressDialog loginDialog;
	private Button forgotPasswordButton;
	private Button signupButton;
	/**
	 * Set only in onCreate; when true, every path that finishes the screen reports a result code
	 * to the caller.
	 */
	private boolean startedForResult;
	private ProgressDialog loadingDialog;
	/**
	 * Reloaded on every onResume; when true, the path after AuthTask skips device registration.
	 */
	private boolean notificationsDisabled;
	// after registration, sends the new id to the server
	private GcmRegistrationTask.RegistrationListener registrationCallback = new GcmRegistrationTask.RegistrationListener() {
		@Override
		public void onRegistrationResult(boolean result) {
			if (result) {
				Log.e("", "registered");
				// Only a successful registration goes on to the upload; the screen is finished for
				// a waiting caller from uploadCallback, not from here.
				uploadNotificationId();
			}
		}
	};
	// called once the notification id upload is done
	private SetNotificationIdTask.ResultListener uploadCallback = new SetNotificationIdTask.ResultListener() {
		@Override
		public void onResult(boolean success, int errorCode, String errorInfo) {
			if (success) {
				Log.e("", "id sent to server");
				// The id is persisted only after the server accepted it.
				AppConstants.storeRegistrationId(AccountActivity.this, AppConstants.registrationId);
			}
			if (loadingDialog != null)
				loadingDialog.dismiss();
			// Only a logged-in user with a waiting caller closes the screen; otherwise it stays
			// open for manual login.
			if(AppConstants.isLoggedIn && startedForResult) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};
	
	/**
	 * Login starts once registration has ended, so the request can carry the new id; after a
	 * failed registration it goes on without one, as it does without Play services.
	 */
	private GcmRegistrationTask.RegistrationListener loginRegistrationCallback = new GcmRegistrationTask.RegistrationListener() {
		@Override
		public void onRegistrationResult(boolean result) {
			new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	private void hideKeyboard(View view) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view
				.getWindowToken(), 0);
	}

	private boolean hasCredentials() {
		String uName = usernameField.getText().toString();
		String pass = passwordField.getText().toString();
		// Both fields must be non-empty; whitespace counts as filled, so a username of " " passes.
		return ((uName != null && !uName.isEmpty()) && (pass != null && !pass.isEmpty()));
	}

	private void loadNotificationPref() {
		SharedPreferences settings = getSharedPreferences("DMDPref", 0);
		// Mode 0 is a private file; with the key missing, notifications count as enabled.
		notificationsDisabled = settings.getBoolean("DisableNotification2", false);
	}

	/**
	 * Returns true only when the services are available. A recoverable error shows the platform
	 * dialog (request code 9000), any other error shows a toast and finishes the screen, and both
	 * return false, which callers treat as "skip registration".
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_SHORT).show();
				finish();
			}
			return false;
		}
		return true;
	}

	// returns false only while a registration is still pending
	private boolean checkRegistration() {
		if (checkPlayServices()) {
			// Loads the stored id into the shared AppConstants.registrationId, which LoginTask
			// later reads; without Play services this is skipped and the method returns true.
			AppConstants.registrationId = AppConstants.getRegistrationId(this);
			if (AppConstants.registrationId.isEmpty()) {
				registerDevice();
				return false;
			}
		}
		return true;
	}

	/**
	 * Same check as checkRegistration, but a pending registration continues through
	 * loginRegistrationCallback, which starts LoginTask itself. The caller must start LoginTask
	 * only on true, or login would run twice.
	 */
	private boolean checkRegistrationForLogin() {
		if (checkPlayServices()) {
			AppConstants.registrationId = AppConstants.getRegistrationId(this);
			if (AppConstants.registrationId.isEmpty()) {
				registerDeviceForLogin();
				return false;
			}
		}
		return true;
	}

	
	private void registerDevice() {
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them on the serial default.
		new GcmRegistrationTask(this, registrationCallback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void uploadNotificationId() {
		new SetNotificationIdTask(this, uploadCallback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void registerDeviceForLogin() {
		new GcmRegistrationTask(this, loginRegistrationCallback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the signup screen started below. On RESULT_OK this screen closes too
		// and passes it on; any other result is passed on only when a caller waits for one.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				this.finish();
			} else if (startedForResult) {
				setResult(resultCode);
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (startedForResult) {
			setResult(RESULT_CANCELED);
		} 
		// The same exit animation as the Up button in onOptionsItemSelected.
		overridePendingTransition(R.anim.nothing, R.anim.slide_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);

		// Only the presence of the extra matters; its value is never read.
		if (getIntent() != null && getIntent().hasExtra("started_for_result"))
			startedForResult = true;
		if (savedInstanceState != null) {
			// Restores the static flag saved in onSaveInstanceState, since static fields are lost
			// when the process is recreated.
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
		}
		usernameField = (EditText) findViewById(R.id.editTextUsername);
		passwordField = (EditText) findViewById(R.id.editTextPassword);
		loginButton = (Button) findViewById(R.id.buttonLogin);
		forgotPasswordButton = (Button) findViewById(R.id.buttonForgotPassword);
		signupButton = (Button) findViewById(R.id.buttonSignup);

		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.photosite.example/resetpassword/"); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Opens the password reset page outside the app.
				startActivity(intent);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With either field empty the click does nothing and shows no message.
				if (hasCredentials()) {
					loginDialog = new ProgressDialog(AccountActivity.this);
					loginDialog.setCancelable(false);
					loginDialog.setTitle(R.string.signing_in);
					loginDialog.setMessage(getResources().getString(R.string.authenticating));
					loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loginDialog.show();
					// On false a registration is pending and LoginTask starts from its callback;
					// either way loginDialog stays up until handleLoginResponse dismisses it.
					if(checkRegistrationForLogin()){
						new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		});

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		// The automatic check runs only while accountChecked is false; handleLoginResponse sets it
		// on any response that has an "account" key and clears it on a failed request.
		if (!AppConstants.accountChecked) {
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(this);
				loadingDialog.setCancelable(false);
				loadingDialog.setTitle(R.string.signing_in);
				loadingDialog.setMessage(getResources().getString(R.string.authenticating));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			loadingDialog.show();
			new AuthTask(this, new AuthListener() {

				@Override
				public void onAuthResult(boolean result) {
					if (loadingDialog != null)
						loadingDialog.dismiss();
					if (!notificationsDisabled) {
						if (checkRegistration()) {
							Log.e("", "cgm good");
							if(AppConstants.isLoggedIn && startedForResult) {
								setResult(RESULT_OK);
								finish();
							}
						}
					} else {
						if(AppConstants.isLoggedIn && startedForResult) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button follows the back path, but finishes explicitly.
			if (startedForResult) {
				setResult(RESULT_CANCELED);
			}
			this.finish();
			overridePendingTransition(R.anim.nothing, R.anim.slide_out);
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on each resume so a change made on another screen applies when the user returns.
		loadNotificationPref();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate.
		outState.putBoolean("is_tablet", AppConstants.isTablet);
	}

	@Override
	protected void onStart() {
		super.onStart();		
		
		if (getPackageName().equals("com.welletor.panoramaa")) {
		} else if (getPackageName().equals("com.welletor.bemobi")) {
		} else if (getPackageName().equals("com.welletor.panoraman")) {
		}
		usernameField.requestFocus();
		// simulated tap so the soft keyboard opens on the username field
		usernameField.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A down and an up event at the view's corner (0,0) form a tap; the 100 ms delay
				// lets the field take focus first.
				usernameField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				usernameField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Credentials are read on the main thread in onPreExecute, the request runs in doInBackground,
	 * and the response is applied on the main thread in onPostExecute.
	 */
	public class LoginTask extends AsyncTask<Void, String, String> {
		
		private String username;
		private String password;

		@SuppressLint("CommitPrefEdits")
		protected String doLogin(Void... p) {
			CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			String inputStreamString = null;
			HttpsURLConnection urlConnection = null;
			try {
				// Username and password are encoded each, then together as one params value, so
				// '&', '=', '+' or '%' inside them reach the server as typed. For example, "a" and
				// "b&c" give "username=a&password=b%26c", sent as "username%3Da%26password%3Db%2526c".
				String params = "action=login&params=" + URLEncoder
						.encode("username=" + URLEncoder.encode(this.username, "UTF-8") + "&password="
								+ URLEncoder.encode(this.password, "UTF-8"), "UTF-8")
						+ "&rememberme=true";
				// The notification id and device name are attached only when an id exists, so the
				// server can tie this device to the account.
				if (AppConstants.registrationId != null && !AppConstants.registrationId.isEmpty())
					params += "&notif_type=and&notif_id=" + AppConstants.registrationId + "&notif_device_name="
							+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
				@SuppressWarnings("deprecation")
				URL url = new URL(new String("https" + "://www.photosite.example/php/auth.php"));
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				// One char of params is one byte here, because writeBytes writes only the low byte
				// of each char.
				urlConnection.setRequestProperty("Content-length", String.valueOf(params.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream outputStreamWriter = new DataOutputStream(urlConnection
						.getOutputStream());
				outputStreamWriter.writeBytes(params);
				outputStreamWriter.close();
				
				// Each raw Set-Cookie string is saved under "dmdcookies". The set is written even
				// when the response sends no cookies, so a login without cookies replaces earlier
				// ones with an empty set.
				final List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");
				Set<String> setCookies = new HashSet<>();
				if (cookiesHeader != null) {
				    setCookies.addAll(cookiesHeader);
				    for (String cookie : cookiesHeader) {
				        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
				    }
				}
				SharedPreferences.Editor editor = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit();
				editor.putStringSet("dmdcookies", setCookies);
				// commit() writes synchronously, which is acceptable here because this runs off
				// the main thread.
				editor.commit();
				
				InputStream in = urlConnection.getInputStream();
				try {
					// The body is decoded as ISO-8859-1 with an 8-char buffer, and every line gets
					// a "\n", so "{...}" becomes "{...}\n"; JSONObject accepts the trailing
					// whitespace.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					in.close();
					inputStreamString = sb.toString();
				} catch (Exception e) {
					Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null"
							: e.getMessage()));
				}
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
			return inputStreamString;
		}

		/**
		 * There are four outcomes. Null clears the account state and asks the user to retry. An
		 * account object with publicid and username fills AppConstants and finishes. An empty or
		 * null account shows the wrong-credentials toast. A response with no "account" key clears
		 * the state silently.
		 */
		protected void handleLoginResponse(String result) {

			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.dismiss();
			}

			if (result != null) {
				try {
					JSONObject jObj = new JSONObject(result);
					if (jObj.has("account")) {
						AppConstants.accountChecked = true;
						// getString turns a JSON null into the text "null", hence the check below;
						// an object value comes back as JSON text and is parsed again.
						String accountJSON = jObj.getString("account");
						if (accountJSON != null && !accountJSON.isEmpty()
								&& !accountJSON.equals("null")) {
							JSONObject accountObj = new JSONObject(accountJSON);
							// Without publicid or username nothing happens and the screen stays. A
							// missing ppeid, bio or counter throws JSONException before any
							// AppConstants field is assigned, so a partial account leaves the
							// state unchanged.
							if (accountObj.has("publicid") && accountObj.has("username")) {
								String publicId = accountObj.getString("publicid");
								String userName = accountObj.getString("username");
								String ppePublicId = accountObj.getString("ppeid");
								String bio = accountObj.getString("bio");
								int numFavPhotos = accountObj.getInt("num_fav_panos");
								int numFavUsers = accountObj.getInt("num_fav_users");
								int numPublicPhotos = accountObj.getInt("num_pub_panos");
								int numFans = accountObj.getInt("num_fans");
								int numVoteSum = accountObj.getInt("sum_votes");

								AppConstants.isLoggedIn = true;
								AppConstants.publicId = publicId;
								AppConstants.userName = userName;
								AppConstants.ppeId = ppePublicId;
								AppConstants.bio = bio;
								AppConstants.numFavPanos = numFavPhotos;
								AppConstants.numFavUsers = numFavUsers;
								AppConstants.numPubPanos = numPublicPhotos;
								AppConstants.numFans = numFans;
								AppConstants.sumVotes = numVoteSum;
								if (startedForResult)
									setResult(RESULT_OK);
								// All five flags are raised together on every successful login.
								AppConstants.reloadNeeded = true;
								AppConstants.refreshNeeded = true;
								AppConstants.updateNeeded = true;
								AppConstants.syncNeeded = true;
								AppConstants.redrawNeeded = true;
								
								hideKeyboard(loginButton);
								
								if (AppConstants.registrationId != null && !AppConstants.registrationId.isEmpty()) {
									AppConstants.storeRegistrationId(AccountActivity.this, AppConstants.registrationId);
								}
								AccountActivity.this.finish();
							}
						} else {
							// The isFinishing guard avoids showing a toast from a screen that is
							// closing.
							if (!isFinishing())
								Toast.makeText(AccountActivity.this, R.string.wrong_username_or_password, Toast.LENGTH_SHORT).show();
						}
					} else {
						// accountChecked is left as set above, so the automatic check is not
						// repeated.
						AppConstants.isLoggedIn = false;
						AppConstants.publicId = null;
						AppConstants.userName = null;
						AppConstants.ppeId = null;
						AppConstants.bio = null;
						AppConstants.numFavPanos = 0;
						AppConstants.numFavUsers = 0;
						AppConstants.numPubPanos = 0;
						AppConstants.numFans = 0;
						AppConstants.sumVotes = 0;
					}

				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage() == null ? "null" : e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
					e.printStackTrace();
				}
			} else {
				// Clearing accountChecked makes the next onCreate run AuthTask again.
				AppConstants.accountChecked = false;
				AppConstants.isLoggedIn = false;
				AppConstants.publicId = null;
				AppConstants.userName = null;
				AppConstants.ppeId = null;
				AppConstants.bio = null;
				AppConstants.numFavPanos = 0;
				AppConstants.numFavUsers = 0;
				AppConstants.numPubPanos = 0;
				AppConstants.numFans = 0;
				AppConstants.sumVotes = 0;
				if (!isFinishing())
					Toast.makeText(AccountActivity.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return doLogin(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleLoginResponse(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			onLoginProgress(values);
		}

		protected void onLoginProgress(String... values) {

		}

		@Override
		protected void onPreExecute() {
			// Views must be read on the main thread, so the text is copied here before
			// doInBackground runs.
			this.username = usernameField.getText().toString();
			this.password = passwordField.getText().toString();
		}
	}
}
