/*
 * Asks the service on a background thread whether the public and private feeds have updates for a
 * given feed id, and stores the counts in AppConstants. execute takes the feed id as its only
 * argument. doInBackground keeps that id in feedId and sends a User-Agent naming the app edition,
 * version, locale and Android release, along with the saved cookies, then returns the raw response
 * or null. onPostExecute parses the counts, refreshes the feed notification and saves the id in
 * preferences.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FeedCheckTask extends AsyncTask<Integer, Void, String> {

	Context context;
	int feedId;

	public FeedCheckTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Integer... params) {
        // execute must be given a feed id, because only params[0] is read. Keeping it in the field
        // lets onPostExecute save the same id later.
        feedId = params[0];

		String ret = null;
		// With feed id 42, the request goes to .../check_feed2/42/.
		String _url = "https://www.panoservice.example/api/browse/check_feed2/" +
				feedId + "/";
		HttpsURLConnection urlConnection = null;

		PackageInfo pInfo = null;
		InputStream in;
		try {
	        try {
	            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        } catch (PackageManager.NameNotFoundException e) {
	        }

	        // The edition label comes from the package name and falls back to Pro for any package
	        // not listed.
	        String edition = "Pro";
	        if (pInfo.packageName.equals("com.welletor.panoramaa"))
	            edition = "Amazon";
	        else if (pInfo.packageName.equals("com.welletor.bemobi"))
	            edition = "Bemobi";
	        else if (pInfo.packageName.equals("com.welletor.panoraman"))
	            edition = "Free";
			// For the Free edition with locale en_US, this builds
			// DMD-PanoFree-<versionName>-en_US-android-<release>.
			String ua = "DMD-Pano" + edition + "-" + ((pInfo != null) ? pInfo.versionName : "n-a") + "-" +
					Locale.getDefault().toString() + "-" + "android-" +
					Build.VERSION.RELEASE;

			CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
			HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
			// The Cookie header holds the saved cookies joined with ";", or an empty string when
			// none are saved.
			String cookieStr = TextUtils.join(";", cookies != null ? cookies : new HashSet<String>());

			/* Is there any new notifications??? */
			try {
				URL url = new URL(_url);
				urlConnection = (HttpsURLConnection) url.openConnection();
	            urlConnection.setRequestProperty("User-Agent", ua);
				urlConnection.setRequestProperty("Cookie", cookieStr);
			}
			catch (Exception e) {
				Log.e("AMS", "Error !!!: " + e.getMessage());
			}

			in = urlConnection.getInputStream();
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
			e.printStackTrace();
			return null;
		}

		// Collect the result shit into one big ass fucking String and get the
		// fuck out of the Function, Bitch !!!
		try {
			// Lines are decoded as ISO-8859-1 and each gets a trailing "\n". A read error is
			// logged and the method returns null once the finally block has disconnected.
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null) {
				responseStrBuilder.append(inputStr + "\n");
			}
			in.close();
			return responseStrBuilder.toString();
		} catch (Exception e) {
			Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// parsed becomes true as soon as the text is valid JSON. If a feed key is missing and
			// an exception follows, the notification update and the saved id below still happen.
			boolean parsed = false;
			try {
				JSONObject jobj = new JSONObject(result);
				if (jobj != null) {
					parsed = true;
					JSONObject pubFeed = jobj.getJSONObject("public_feed");
					// A count is copied only when available_update is true; otherwise AppConstants
					// keeps its previous count. The same rule applies to the private feed.
					if (pubFeed.getBoolean("available_update"))
						AppConstants.publicFeedUpdates = pubFeed.getInt("number_of_updates");
					JSONObject prvFeed = jobj.getJSONObject("private_feed");
					if (prvFeed.getBoolean("available_update"))
						AppConstants.privateFeedUpdates = prvFeed.getInt("number_of_updates");
				}
			} catch (Exception e) {
				Log.e("", (e.getMessage() != null ? e.getMessage() : "null"));
				e.printStackTrace();
			}
			if (parsed) {
				// The notification reflects only the private feed count.
				AppConstants.updateFeedNotification(context, AppConstants.privateFeedUpdates);
				SharedPreferences prefs = context.getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor edt = prefs.edit();
					// Stored under "DMDPref", not AppConstants.PREFS_NAME, as the last feed id
					// checked.
					edt.putInt("LastCheckedPublicFeedID", feedId);
					edt.apply();
				}
			}
		}
		// The Context is released whether or not a response arrived; a null result changes nothing
		// else.
		context = null;
	}

}
