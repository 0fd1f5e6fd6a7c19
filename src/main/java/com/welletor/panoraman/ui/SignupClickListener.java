/*
 * Handles the sign-up button: once the activity's form check passes, it disables the button and
 * posts the email, username and password to the site on the thread-pool executor. The background
 * step stores any Set-Cookie values in the app's preferences and returns the raw reply.
 * onPostExecute re-enables the button, reads the reply's account object into AppConstants and
 * finishes the activity with RESULT_OK. A refused reply shows error_info, and a failed request
 * shows the connection error.
 */
package com.welletor.panoraman.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welletor.panoraman.AppConstants;
import com.welletor.panoramaf.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Submit of the sign-up form. A valid form is sent to the site (auth.php, action=signup, shaped as
 * the sign-in request), which answers as for a sign-in: the session cookie is stored, the account
 * fills AppConstants and the form returns RESULT_OK to the sign-in screen. A refusal shows the
 * site's error_info, no answer shows the connection error.
 */
public class SignupClickListener implements View.OnClickListener {

	private final SignupActivity activity;

	public SignupClickListener(SignupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.validateForm()) {
			activity.signupButton.setEnabled(false);
			// The field texts are read here on the main thread, so the task never touches the
			// views while it runs in the background.
			new SignupTask(activity.emailField.getText().toString(), activity.usernameField.getText().toString(),
					activity.passwordField.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class SignupTask extends AsyncTask<Void, Void, String> {

		private final String email, username, password;

		SignupTask(String email, String username, String password) {
			this.email = email;
			this.username = username;
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... none) {
			try {
				// Each field is URL-encoded, the three are joined as a query, and the whole query
				// is encoded once more as the params value. A password such as a&b=c therefore
				// reaches the site as one field instead of splitting the outer form.
				String params = "action=signup&params=" + URLEncoder.encode("username=" + URLEncoder.encode(username, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8"), "UTF-8")
						+ "&rememberme=true";
				HttpsURLConnection connection = (HttpsURLConnection) new URL(
						"https://www.photosite.example/php/auth.php").openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.writeBytes(params);
				out.close();

				// Cookies are saved before the body is read, so they are kept even if reading or
				// parsing the body fails later.
				List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");
				if (cookiesHeader != null) {
					// The set drops repeated header values, and putStringSet replaces any set
					// stored earlier under the same key.
					Set<String> cookies = new HashSet<>(cookiesHeader);
					SharedPreferences.Editor editor = activity.getSharedPreferences(AppConstants.PREFS_NAME,
							SignupActivity.MODE_PRIVATE).edit();
					editor.putStringSet("dmdcookies", cookies);
					editor.commit();
				}

				// An HTTP error status makes getInputStream throw, so that case ends in the catch
				// and shows the same connection error as no answer at all.
				InputStream in = connection.getInputStream();
				// Lines are joined back together with a newline after each one; the JSON parser
				// ignores that whitespace.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					sb.append(line).append("\n");
				in.close();
				return sb.toString();
			} catch (Exception e) {
				Log.e("SignupTask", String.valueOf(e.getMessage()));
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The button is re-enabled before any check, in every outcome, so a failed attempt can
			// be retried.
			activity.signupButton.setEnabled(true);
			if (result == null) {
				Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				String accountJSON = json.optString("account");
				// optString gives an empty string when the key is missing and the text "null" when
				// the value is JSON null; both count as a refusal.
				if (accountJSON.isEmpty() || accountJSON.equals("null")) {
					Toast.makeText(activity, json.optString("error_info", activity.getString(R.string.error)),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The account's string form is parsed again as an object. A missing or mistyped
				// key throws into the generic error, and the fields assigned before that key keep
				// their new values.
				JSONObject account = new JSONObject(accountJSON);
				AppConstants.publicId = account.getString("publicid");
				AppConstants.userName = account.getString("username");
				AppConstants.ppeId = account.getString("ppeid");
				AppConstants.bio = account.getString("bio");
				AppConstants.numFavPanos = account.getInt("num_fav_panos");
				AppConstants.numFavUsers = account.getInt("num_fav_users");
				AppConstants.numPubPanos = account.getInt("num_pub_panos");
				AppConstants.numFans = account.getInt("num_fans");
				AppConstants.sumVotes = account.getInt("sum_votes");
				// Both flags are set only after every account field has been read, so a failed
				// read never leaves the app marked as signed in.
				AppConstants.isLoggedIn = true;
				AppConstants.accountChecked = true;
				activity.setResult(SignupActivity.RESULT_OK);
				activity.finish();
			} catch (Exception e) {
				Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
