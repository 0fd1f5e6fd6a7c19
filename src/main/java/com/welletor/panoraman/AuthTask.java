/*
 * Checks on a background thread whether the saved session cookies still belong to a signed-in
 * account, then copies that account's profile into static fields of AppConstants. doInBackground
 * sends the cookies saved under "dmdcookies" to the authentication endpoint and returns the raw
 * response text or null. onPostExecute, on the main thread, parses that text, updates AppConstants
 * and makes one call to the AuthListener, if one was given. The Context is released at the end of
 * onPostExecute.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask extends AsyncTask<Void, Void, String> {

	AuthListener listener;
	Context context;
	public AuthTask(Context context, AuthListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		String ret = null;
		HttpsURLConnection urlConnection = null;
		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
		// Joins the saved cookies with ";" into one header value, so {"a=1","b=2"} gives "a=1;b=2"
		// in set iteration order; with no cookies saved, the header is an empty string.
		String cookieStr = TextUtils.join(";", cookies != null ? cookies : new HashSet<String>());

		String _url = "https://www.panoservice.example/php/auth.php?action=authenticate&params=";
		// If building the URL or opening the connection fails, the error is only logged and
		// urlConnection stays null, so getInputStream below throws and the last catch returns
		// null.
		try {
			URL url = new URL(_url);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Cookie", cookieStr);
		}
		catch (Exception e) {
			Log.e("AMS", "Error !!!: " + e.getMessage());
		}

		InputStream in;
		try {
			in = urlConnection.getInputStream();
		} catch (UnsupportedEncodingException e) {
			String message = (e.toString() != null) ? e.toString() : "null";
			Log.e("UnsupportedEncoding", message );
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			String message = (e.toString() != null) ? e.toString() : "null";
			Log.e("IllegalStateException", message );
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			String message = (e.toString() != null) ? e.toString() : "null";
			Log.e("IOException", message );
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			String message = (e.toString() != null) ? e.toString() : "null";
			Log.e("Exception", message );
			e.printStackTrace();
			return null;
		}

		// Collect the result shit into one big ass fucking String and get the
		// fuck out of the Function, Bitch !!!
		try {
			// Decodes the body as ISO-8859-1 and gives each line a trailing "\n"; a read error is
			// logged and falls through to return null after the finally block disconnects.
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null) {
				responseStrBuilder.append(inputStr + "\n");
			}
			in.close();
			return responseStrBuilder.toString();
		} catch (Exception e) {
			String message = (e.toString() != null) ? e.toString() : "null";
			Log.e("StringBuilding", message );
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			try {
				JSONObject jobj = new JSONObject(result);
				// The presence of "account" alone marks the check as done. Its value may still be
				// empty or the text null, which falls through to the false callback below and
				// leaves the stored profile as it was.
				if (jobj.has("account")) {
					AppConstants.accountChecked = true;
					// getString returns the nested account object as JSON text, which is parsed
					// again. An account sent as JSON null reads as the string "null".
					String account = jobj.getString("account");
					if (account != null && !account.isEmpty() && !"null".equals(account)) {
						JSONObject accObj = new JSONObject(account);
						if (accObj.has("publicid") && accObj.has("username")) {
							String publicId = accObj.getString("publicid");
							String userName = accObj.getString("username");
							// Unlike publicid and username, these keys are not checked with has(),
							// so a missing one throws JSONException, which is logged, and the
							// listener gets false.
							String ppeId = accObj.getString("ppeid");
							String bio = accObj.getString("bio");
							int numFavPanos = accObj.getInt("num_fav_panos");
							int numFavUsers = accObj.getInt("num_fav_users");
							int numPubPanos = accObj.getInt("num_pub_panos");
							int numFans = accObj.getInt("num_fans");
							int sumVotes = accObj.getInt("sum_votes");
							if (publicId != null && !publicId.isEmpty() && userName != null && !userName.isEmpty()) {
								AppConstants.isLoggedIn = true;
								AppConstants.publicId = publicId;
								AppConstants.userName = userName;
								AppConstants.ppeId = ppeId;
								AppConstants.bio = bio;
								AppConstants.numFavPanos = numFavPanos;
								AppConstants.numFavUsers = numFavUsers;
								AppConstants.numPubPanos = numPubPanos;
								AppConstants.numFans = numFans;
								AppConstants.sumVotes = sumVotes;
								if (listener != null)
									listener.onAuthResult(true);
								context = null;
								// Returning here skips the false callback at the end, so the
								// listener hears true only on this path.
								return;
							}
						}
					}
				} else {
					// A response without "account" clears the profile but leaves accountChecked
					// unchanged.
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
				String message = (e.toString() != null) ? e.toString() : "null";
				Log.e("JSONException", message );
				e.printStackTrace();
			} catch (Exception e) {
				String message = (e.toString() != null) ? e.toString() : "null";
				Log.e("Exception", message );
				e.printStackTrace();
			}
		} else {
			// With no response at all, accountChecked is reset too, unlike the missing-account
			// case above.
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
		}
		// Reached on every path except a successful login, including caught JSON errors.
		if (listener != null)
			listener.onAuthResult(false);
		context = null;
	}

}
