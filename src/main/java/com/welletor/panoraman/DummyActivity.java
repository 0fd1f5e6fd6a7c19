/*
 * Signs the user in through a Google API client with the Plus API and shows the profile: display
 * name, account email, about and tagline text, and a profile image. The client is built in
 * onCreate, connected in onStart and on each button press, and disconnected in onStop, and the
 * connection callbacks show or hide the profile views and toggle the sign-in button. A failed
 * connection starts a resolution screen with request code 6 only when sign-in was requested, and
 * onActivityResult reconnects afterwards; the two flags keep a single resolution running at a
 * time. Once connected, two AsyncTasks run on the thread pool: one downloads the profile image,
 * the other derives a username from the email, queries the server and shows its JSON verdict in
 * detailText.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyActivity extends android.support.v7.app.AppCompatActivity implements
		com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = DummyActivity.class.toString();

	Button signInButton;
	ImageView profileImage;
	TextView statusText;
	/* Is a resolution in progress? Did the user ask to sign in? */
	boolean resolvingError = false, signInRequested = false;

	TextView detailText, taglineText;

	/* Client used for the Plus sign-in */
	com.google.android.gms.common.api.GoogleApiClient apiClient;

	@Override
	public void onConnected(Bundle hint) {
		/* Reset the intent to sign in so it does not occur again */
		signInRequested = false;
		/* Show the profile views */
		profileImage.setVisibility(View.VISIBLE);
		detailText.setVisibility(View.VISIBLE);
		taglineText.setVisibility(View.VISIBLE);

		signInButton.setEnabled(false);

		// A null person skips the name, text and image block, leaving those views visible with
		// whatever text they held.
		if (com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
			com.google.android.gms.plus.model.people.Person currentUser = com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(apiClient);
			String name = currentUser.getDisplayName();
			String imageUrlStr = currentUser.getImage().getUrl();
			detailText.setText(name);
			String about = "About Me:" + currentUser.getAboutMe();
			about += "\nTagline:" + currentUser.getTagline();
			taglineText.setText(about);

			// Forces the image size parameter to 150: ".../photo.jpg?sz=50" splits into
			// ".../photo.jpg?" and "50" and becomes ".../photo.jpg?sz=150", and anything after the
			// old value is dropped; a URL without the parameter gets "?sz=150" appended.
			if (imageUrlStr.contains("?sz=")) {
				String[] arr = imageUrlStr.split("sz=");
				imageUrlStr = arr[0] + "sz=" + "150";
			} else {
				imageUrlStr += "?sz=150";
			}

			new ImageDownloader().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, imageUrlStr);
		}

		if (com.google.android.gms.plus.Plus.AccountApi.getAccountName(apiClient) != null) {
			String email = com.google.android.gms.plus.Plus.AccountApi.getAccountName(apiClient);

			// Appends to the current text, so it follows the display name when one was set above.
			detailText.setText(detailText.getText() + "\n" + email);

			// Takes the part before "@" and pads it with "1" to at least four characters, then
			// turns dots into underscores: "jo@mail" gives "jo11", and "ab.c@mail" gives "ab_c".
			String username = email.split("@")[0];
			if (username.length() < 4) {
				int diff = 4 - username.length();
				for (int i = 0; i < diff; i++) {
					username += "1";
				}
			}

			if (username.contains(".")) {
				username = username.replace('.', '_');
			}
			// Both values go to the task so the result can be shown together with the username and
			// email.
			new UsernameChecker().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, username, email);
		}

		statusText.setText("Signed in");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		/* Only resolve when the user asked to sign in and no resolution is running */
		if (!resolvingError && signInRequested) {
			if (result.hasResolution()) {
				try {
					/* There is an appropriate resolution intent. Fire it! */
					result.startResolutionForResult(this, 6);
					resolvingError = true;
				} catch (IntentSender.SendIntentException e) {
					/*
					 * The resolution intent could not be sent; try to connect
					 * again
					 */
					Log.e(TAG,"Could not resolve ConnectionResult.", e);
					resolvingError = false;
					apiClient.connect();
				}
			} else {
				statusText.setText("Error:" + result.getErrorCode());
			}
		} else {
			/* Not signing in: show the signed out state */
			statusText.setText("Signed out");
		}

		// Every path through this method ends with the profile hidden and the button usable again.
		profileImage.setVisibility(View.INVISIBLE);
		detailText.setVisibility(View.INVISIBLE);
		taglineText.setVisibility(View.INVISIBLE);

		signInButton.setEnabled(true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		statusText.setText("Connection suspended:" + cause);
		profileImage.setVisibility(View.INVISIBLE);
		detailText.setVisibility(View.INVISIBLE);
		taglineText.setVisibility(View.INVISIBLE);

		signInButton.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Only the resolution started in onConnectionFailed uses this code.
		if (requestCode == 6) {
			/*
			 * The resolution activity has returned; reconnect to the
			 * service.
			 */
			if (responseCode != RESULT_OK) {
				/* The request was failed; reset our 'signInRequested' flag */
				signInRequested = false;
			}
			// Cleared before reconnecting so a new failure can start another resolution.
			resolvingError = false;
			apiClient.connect();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy_activity);

		profileImage = (ImageView) findViewById(R.id.imageViewProfile);

		signInButton = (Button) findViewById(R.id.sign_in_button);
		statusText = (TextView) findViewById(R.id.textView1);
		detailText = (TextView) findViewById(R.id.textView2);
		taglineText = (TextView) findViewById(R.id.textView3);

		// The click only sets the flag and connects; a resolution screen appears only if
		// onConnectionFailed then sees signInRequested still true.
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/* Signal that the sign-in is requested */
				signInRequested = true;
				/* Connect; a failure now starts the resolution */
				apiClient.connect();
				statusText.setText("Signing In");
			}
		});

		// build the client with the Plus API and its scopes
		apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(com.google.android.gms.plus.Plus.API)
				.addScope(new Scope("profile"))
				.addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Called in onStart to pair with disconnect() in onStop.
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with connect() in onStart so the client is not kept connected while the activity
		// is stopped.
		apiClient.disconnect();
	}

	/**
	 * Fetches the image off the UI thread and hands it to showProfileImage on the UI thread; a
	 * null bitmap leaves the current image in place.
	 */
	private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... param) {
			return downloadBitmap(param[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showProfileImage(result);
		}

		/**
		 * Returns a decoded bitmap only for an HTTP 200 response; any exception is logged and ends
		 * in null.
		 */
		private Bitmap downloadBitmap(String url) {
			try {
				// download the file
				CookieManager manager = new CookieManager(null,
						CookiePolicy.ACCEPT_ALL);
				// Sends the cookies stored under "dmdcookies" as a single header, joined with ";",
				// and only to the site's own hosts: a profile image on another host gets none.
				// For {"a=1","b=2"} the header is "a=1;b=2", in the set's iteration order. A
				// missing set gives an empty header.
				SharedPreferences settings = getSharedPreferences(
						AppConstants.PREFS_NAME, 0);
				Set<String> cookies = settings
						.getStringSet("dmdcookies", null);
				String CookieValue = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);

				URL uri = new URL(url);
				HttpsURLConnection urlConnection = null;

				try {

					urlConnection = (HttpsURLConnection) uri.openConnection();
					if (uri.getHost().endsWith(".example"))
						urlConnection.setRequestProperty("Cookie", CookieValue);

				} catch (Exception ex) {
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				} finally {
					urlConnection.disconnect();
				}
				InputStream responseStream = null;

				// Any status other than 200 falls through to the null return.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Read response
					try {
						responseStream = urlConnection.getInputStream();
						return BitmapFactory
								.decodeStream(responseStream);
					} finally {
						// Closed in finally so the stream is released even when decoding throws.
						if (responseStream != null)
							responseStream.close();
					}
				}

			} catch (Exception e) {
				Log.e("ImageDownloader",
						"Something went wrong while retrieving bitmap from "
								+ url + e.toString());
			}

			return null;
		}

		protected void showProfileImage(Bitmap bitmap) {
			if (bitmap != null) {
				profileImage.setImageBitmap(bitmap);
			}
		}
	}


	/**
	 * Asks the server whether the derived username is usable and shows the answer; username and
	 * email are kept as fields so onPostExecute can show them.
	 */
	private class UsernameChecker extends AsyncTask<String, Void, String> {

		private String username;
		private String email;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... param) {

			this.username = param[0];
			this.email = param[1];

			// checkUsername builds its URL from the username field set just above, so these
			// assignments must come first.
			return checkUsername(param[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			showUsernameResult(result);
		}

		protected String checkUsername(String... params) {

			InputStream stream;

			try {
				// The params value is the percent-encoded form of "username=<name>&suggestions=3".
				String url = "https://www.panorama-app.example/php/auth.php?action=check_username&params=username%3D" + username + "%26suggestions%3D3";

				Log.e(TAG, url);

				CookieManager manager = new CookieManager(null,
						CookiePolicy.ACCEPT_ALL);
				SharedPreferences settings = getSharedPreferences(
						AppConstants.PREFS_NAME, 0);
				Set<String> cookies = settings
						.getStringSet("dmdcookies", null);
				String CookieValue = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);

				URL uri = new URL(url);
				HttpsURLConnection urlConnection = null;

				try {

					urlConnection = (HttpsURLConnection) uri.openConnection();
					// Unlike downloadBitmap, the cookie header is set here without a host check.
					urlConnection.setRequestProperty("Cookie", CookieValue);

				} catch (Exception ex) {
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				} finally {
					urlConnection.disconnect();
				}

				// The stream is read in the second try block; each failure up to here returns
				// null, which showUsernameResult turns into the connection_error toast.
				stream = urlConnection.getInputStream();

			} catch (UnsupportedEncodingException e) {
				String message = e.getMessage();
				Log.e("UnsupportedEncoding",
						message == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				String message = e.getMessage();
				Log.e("IllegalStateException",
						message == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				String message = e.getMessage();
				Log.e("IOException", message == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				String message = e.getMessage();
				Log.e("Exception", message == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			// read the whole response into a string
			try {
				// Reads ISO-8859-1 text with an 8-character buffer; every line gets "\n" appended,
				// so the result ends in a newline even when the body does not.
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				stream.close();
				return sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding",
						"Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
				return null;
			}
		}

		/**
		 * Expects JSON with "error" equal to 0:
		 * {"error":0,"valid":false,"suggestions":["ab1","ab2"]} shows the username, the email,
		 * "Invalid, Suggestions:", then ab1 and ab2 on their own lines. A missing or nonzero error
		 * shows the "error" toast, and a parse failure is only logged.
		 */
		private void showUsernameResult(String result) {
			Log.e(TAG, result == null ? "null" : result);
			if (result == null) {
				Toast.makeText(DummyActivity.this, "connection_error", Toast.LENGTH_SHORT).show();

			} else try {

				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("error") && jsonObject.getInt("error") == 0) {

					if (jsonObject.has("valid") && jsonObject.getBoolean("valid")) {

						detailText.setText(username + "\n" + email + "\nValid");

					} else {
						String message = username + "\n" + email + "\nInvalid, Suggestions:";
						// Without a "suggestions" key the message ends at "Suggestions:".
						if (jsonObject.has("suggestions")) {
							JSONArray names = jsonObject.getJSONArray("suggestions");
							for (int i = 0; i < names.length(); i++) {
								message += "\n" + names.get(i).toString();
							}
						}

						detailText.setText(message);
					}
				} else {
					Toast.makeText(DummyActivity.this,"error", Toast.LENGTH_SHORT).show();
				}


			} catch (Exception ex) {
				Log.e("", "Error:" + ex.getMessage());
				return;
			}
		}
	}

}
