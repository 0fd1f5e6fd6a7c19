/*
 * Sends this device's registration id and its manufacturer and model name to the server in a
 * form-encoded POST, then reports the JSON reply to a listener. doInBackground runs
 * requestNotificationId, which attaches cookies saved in shared preferences and returns the raw
 * reply text or null. onPostExecute passes that text to handleResponse on the main thread. The id
 * comes from AppConstants.registrationId, which GcmRegistrationTask fills, so registration must
 * finish before this task runs.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNotificationIdTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private SetNotificationIdTask.ResultListener listener;
    /**
     * Filled only from a failed reply, and kept at 0 and empty when the reply omits "error" or
     * "error_info".
     */
    private int errorCode = 0;
    private String errorInfo = "";

    public SetNotificationIdTask(Context context, SetNotificationIdTask.ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected String requestNotificationId(Void... none) {
        SharedPreferences pref;
        DataOutputStream os = null;
        InputStream is = null;
        String result = null;
        String device_name = Build.MANUFACTURER + " " + Build.MODEL;

        try {
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            // Only device_name is URL-encoded, so its space becomes '+'. The registration id is
            // inserted as is, and a null id becomes the text "null".
            String urlParameters = "action=set_notification_id&type=and&params=&id=" + AppConstants.registrationId + "&device_name=" + URLEncoder.encode(device_name, "UTF-8");
            URL url = new URL("https://www.panoview.example/php/auth.php");
            HttpsURLConnection connection = (HttpsURLConnection) url
                    .openConnection();
            connection.setRequestMethod("POST");
            // The character count equals the byte count sent, because writeBytes writes one byte
            // per char.
            connection.setRequestProperty("Content-length",
                    String.valueOf(urlParameters.length()));
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            pref = context.getSharedPreferences(
                    AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            // Cookies saved under "dmdcookies" are joined with ';' into one Cookie header; when
            // none are saved the header is empty.
            HashSet<String> cookies = (HashSet<String>) pref.getStringSet(
                    "dmdcookies", null);
            if (cookies == null) {
                cookies = new HashSet<String>();
            }
            connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The body must be written and closed before getInputStream, which waits for the
            // reply; any exception up to that point makes the method return null.
            os = new DataOutputStream(connection.getOutputStream());

            os.writeBytes(urlParameters);
            os.close();
            is = connection.getInputStream();


        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
            e.printStackTrace();
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
            Log.e("Result", result);

        } catch (Exception e) {
            Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            result = null;
            // A read failure still closes the stream and returns null, which handleResponse
            // reports as failure.
            try { is.close(); } catch (IOException closeFailure) { }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }

    /**
     * A reply with "success":true gives onResult(true, 0, null). A reply such as
     * {"success":false,"error":3} gives onResult(false, 3, ""). A null response, unparseable text,
     * a non-boolean success or JSON without "success" all end in onResult(false, 0, null).
     */
    protected void handleResponse(String response) {
        this.context = null;
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("success")) {
                    if (json.getBoolean("success")) {
                        if (listener != null) {
                            listener.onResult(true, 0, null);
                        }
                    } else {
                        if (json.has("error")) {
                            errorCode = json.getInt("error");
                        }
                        if (json.has("error_info")) {
                            errorInfo = json.getString("error_info");
                        }
                        if (listener != null) {
                            listener.onResult(false, errorCode, errorInfo);
                        }
                    }
                    // Returning here keeps the listener to one call; otherwise the fallback below
                    // would also fire.
                    return;
                }
            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
            }

        }
        if (listener != null) {
            listener.onResult(false, 0, null);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return requestNotificationId(params);
    }

    public static interface ResultListener {
        public void onResult(boolean success, int errorCode, String errorInfo);
    }
}
