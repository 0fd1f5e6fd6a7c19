/*
 * Shows and edits two groups of notification settings: local push options (notify, vibrate, sound,
 * ringtone) kept in the "DMDPref" shared preferences, and account options held by a server
 * (newsletter, two kinds of e-mail alert, and the account's other push devices). The local flags
 * are read into fields and pushed onto the switches in onResume, then read back from the switches
 * and saved in onPause; the ringtone is saved as soon as the picker returns. Server options are
 * fetched by LoadPreferencesTask from onCreate when push is enabled. After that, each switch
 * change starts an AsyncTask that posts one form request with the stored session cookies and
 * updates the matching field only when the reply reports success. The newsletter and e-mail tasks
 * then reset their switches from those fields with the listeners detached, so these programmatic
 * updates never start another request.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingsActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Request code given to startActivityForResult when opening the ringtone picker;
     * onActivityResult only handles results carrying this code.
     */
    private final int RINGTONE_REQUEST_CODE = 19;
    private Switch newsletterSwitch;
    private Switch emailFollowSwitch;
    private Switch emailFavoriteSwitch;
    private Switch notificationSwitch;
    private Switch vibrationSwitch;
    private Switch soundSwitch;
    private Button ringtoneButton;
    private TextView devicesLabel;
    private ListView devicesList;
    private LinearLayout devicesLayout;

    /**
     * Local flags are stored inverted: true means the feature is off. A missing key reads as
     * false, so on a fresh install notification, vibration and sound all start switched on.
     */
    private boolean disableNotification;
    private boolean disableVibration;
    private boolean disableSound;
    /**
     * URI string of the chosen notification sound, or null when none was ever picked; in that case
     * the picker starts on the system default notification sound.
     */
    private String soundRingtone;

    /**
     * Last values confirmed by the server. A task flips one of these only when its reply reports
     * success, and the switch is then reset from the field, so after any failure the switch snaps
     * back to this value.
     */
    private boolean newsletterEnabled;
    private boolean emailFollowEnabled;
    private boolean emailFavoriteEnabled;
    /**
     * Push devices of the account other than this installation, rebuilt on each load that has a
     * "devices" key. It stays null until then; DeviceAdapter reads it directly and the update and
     * remove tasks edit it in place.
     */
    private ArrayList<PushDevice> devices;

    /**
     * Single adapter bound to devicesList in onCreate; the tasks call notifyDataSetChanged on it
     * after changing devices.
     */
    private DeviceAdapter deviceAdapter;

    // Sets the list's height to the sum of its rows and dividers.
    private void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter != null) {
            int listWidth = listView.getWidth();
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.UNSPECIFIED);
            View tempView = null;
            int totalHeight = 0;

            for (int i = 0; i < adapter.getCount(); i++) {
                // Passing the previous row back as convertView lets DeviceAdapter rebind one view
                // for every position instead of inflating a row per item.
                tempView = adapter.getView(i, tempView, listView);
                if (i == 0) {
                    tempView.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // The height spec is UNSPECIFIED, so each row reports its natural height and
                // nothing caps it to the list's current size.
                tempView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                totalHeight += tempView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            // Dividers sit only between rows, so n rows add n-1 divider heights: three rows of 60
            // px with 2 px dividers give 180 + 2 × 2 = 184 px.
            lp.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(lp);
            // requestLayout makes the parent lay the list out again at the new fixed height, so
            // every row is visible without the list scrolling.
            listView.requestLayout();
        }
    }
    /**
     * Missing keys fall back to false, which means the feature is enabled.
     */
    private void loadPreferences() {
        // Mode 0 is MODE_PRIVATE. Every local preference in this class uses this file, separate
        // from the AppConstants.PREFS_NAME file that holds the cookies.
        SharedPreferences settings = getSharedPreferences("DMDPref", 0);
        disableNotification = settings.getBoolean("DisableNotification2", false);
        disableVibration = settings.getBoolean("DisableVibration2", false);
        disableSound = settings.getBoolean("DisableSound", false);
    }
    /**
     * commit writes synchronously, so the flags are on disk before onPause returns.
     */
    private void savePreferences() {
        SharedPreferences settings = getSharedPreferences("DMDPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DisableNotification2", disableNotification);
        editor.putBoolean("DisableVibration2", disableVibration);
        editor.putBoolean("DisableSound", disableSound);
        editor.commit();
    }
    /**
     * Re-read just before the picker opens, so the picker marks the tone saved most recently.
     */
    private void loadRingtone() {
        SharedPreferences settings = getSharedPreferences("DMDPref", 0);
        soundRingtone = settings.getString("SoundRingtone", null);
    }
    /**
     * Called right after a pick, independently of savePreferences, so the ringtone survives even
     * if the user leaves without touching any switch.
     */
    private void saveRingtone() {
        SharedPreferences settings = getSharedPreferences("DMDPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SoundRingtone", soundRingtone);
        editor.commit();
    }

    /**
     * The master switch drives the sub-options. Turning it on enables and checks vibration and
     * sound, and turning it off disables and unchecks them and the ringtone button. onResume
     * detaches this listener while restoring the master switch, so stored sub-values are not
     * overwritten by these defaults.
     */
    private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Registration starts only when push is available, the switch was just turned on, and
            // no registration id is held yet. Its result comes back through deviceCheckListener.
            if (AppConstants.pushEnabled && isChecked) {
                if (AppConstants.registrationId == null || AppConstants.registrationId.isEmpty())
                    new GcmRegistrationTask(NotificationSettingsActivity.this, deviceCheckListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (isChecked) {
                vibrationSwitch.setEnabled(true);
                vibrationSwitch.setChecked(true);
                soundSwitch.setEnabled(true);
                soundSwitch.setChecked(true);
                ringtoneButton.setEnabled(true);
            }
            else {
                vibrationSwitch.setEnabled(false);
                vibrationSwitch.setChecked(false);
                soundSwitch.setEnabled(false);
                soundSwitch.setChecked(false);
                ringtoneButton.setEnabled(false);
            }
        }
    };
    /**
     * When the registration task reports a new id, that id is sent to the server; registerListener
     * handles the reply. If the id is not new, nothing else happens.
     */
    private GcmRegistrationTask.RegistrationListener deviceCheckListener = new GcmRegistrationTask.RegistrationListener() {
        @Override
        public void onRegistrationResult(boolean newId) {
            if (newId)
                new SetNotificationIdTask(NotificationSettingsActivity.this, registerListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };
    /**
     * The registration id is stored locally only after the server accepts it. The result code and
     * error message are not used.
     */
    private SetNotificationIdTask.ResultListener registerListener = new SetNotificationIdTask.ResultListener() {
        @Override
        public void onResult(boolean result, int resultCode, String errorMessage) {
            if (result)
                AppConstants.storeRegistrationId(NotificationSettingsActivity.this, AppConstants.registrationId);
        }
    };

    /**
     * Sends the switch's new state. SetNewsletterTask flips newsletterEnabled when the server
     * confirms the change.
     */
    private CompoundButton.OnCheckedChangeListener newsletterListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            new SetNewsletterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean(isChecked));
        }
    };
    /**
     * Type 1 selects the "user_favorite_mypano" permission in SetFavoritePrefTask. The second
     * argument is 1 for checked and 0 for unchecked.
     */
    private CompoundButton.OnCheckedChangeListener favoriteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            new SetFavoritePrefTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(1), new Integer(isChecked ? 1 : 0));
        }
    };
    /**
     * Type 2 selects the "user_favorite_myprofile" permission, with the same 1/0 value encoding as
     * favoriteListener.
     */
    private CompoundButton.OnCheckedChangeListener followListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            new SetFavoritePrefTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(2), new Integer(isChecked ? 1 : 0));
        }
    };

    /**
     * Fetches all server-side preferences with one GET. doInBackground returns the raw body, or
     * null on any connection failure; onPostExecute parses it on the UI thread and fills the
     * e-mail switches and the device list.
     */
    private class LoadPreferencesTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        @Override
        protected String doInBackground(Void... params) {
            java.io.InputStream is = null;
            HttpsURLConnection con = null;

            String response = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, 0);
                // Session cookies are stored under "dmdcookies" and sent as one Cookie header
                // joined with ";". A missing set is treated as an empty one.
                HashSet<String> cookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (cookies == null) cookies = new HashSet<>();
                String cookieString = TextUtils.join(";", cookies);

                URL url = new URL("https://www.panorama-service.example/php/auth.php?action=notification_preferences&params=");

                try {
                    con = (HttpsURLConnection) url.openConnection();
                    con.setRequestProperty("Cookie", cookieString);
                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                }
                is = con.getInputStream();

            } catch (final UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            }

            try {
                // The body is read line by line as ISO-8859-1, and a newline is appended after
                // each line. A read error is logged and leaves response null.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                    result.append(line + "\n");
                is.close();
                response = result.toString();
            } catch (final Exception e) {

                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            } finally {
                // disconnect runs in finally, so the connection is released whether or not reading
                // succeeded.
                if (con != null) con.disconnect();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before any branch, so it closes on every outcome, including
            // a parse failure.
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(NotificationSettingsActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                // A reply with error equal to 1 only shows a toast. Fields, switches and the
                // device list are left as they were.
                if (object.has("error") && object.getInt("error") == 1) {
                    Toast.makeText(NotificationSettingsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The e-mail switches are enabled here, once the server has answered without
                    // an error flag.
                    newsletterSwitch.setEnabled(true);
                    emailFavoriteSwitch.setEnabled(true);
                    emailFollowSwitch.setEnabled(true);
                    // Keys missing from the reply leave the matching field at its current value,
                    // which is false on the first load.
                    if (object.has("account")) {
                        UserProfile userProfile = new UserProfile(object.getJSONObject("account"));
                        newsletterEnabled = userProfile.isReceiveNewsletter();
                    }
                    if (object.has("perms")) {
                        // Each mail flag is read only when both the permission object and its
                        // "mail" key exist; otherwise the flag keeps its current value.
                        if (object.getJSONObject("perms").has("user_favorite_mypano") &&
                                object.getJSONObject("perms").getJSONObject("user_favorite_mypano").has("mail"))
                            emailFavoriteEnabled = object.getJSONObject("perms").getJSONObject("user_favorite_mypano").getBoolean("mail");
                        if (object.getJSONObject("perms").has("user_favorite_myprofile") &&
                                object.getJSONObject("perms").getJSONObject("user_favorite_myprofile").has("mail"))
                            emailFollowEnabled = object.getJSONObject("perms").getJSONObject("user_favorite_myprofile").getBoolean("mail");
                    }

                    // Listeners are detached while the loaded values are applied, because
                    // setChecked fires them and would post the same values back to the server.
                    newsletterSwitch.setOnCheckedChangeListener(null);
                    emailFavoriteSwitch.setOnCheckedChangeListener(null);
                    emailFollowSwitch.setOnCheckedChangeListener(null);

                    newsletterSwitch.setChecked(newsletterEnabled);
                    emailFavoriteSwitch.setChecked(emailFavoriteEnabled);
                    emailFollowSwitch.setChecked(emailFollowEnabled);

                    newsletterSwitch.setOnCheckedChangeListener(newsletterListener);
                    emailFavoriteSwitch.setOnCheckedChangeListener(favoriteListener);
                    emailFollowSwitch.setOnCheckedChangeListener(followListener);

                    if (object.has("devices")) {
                        // The list is rebuilt from scratch on each load that carries "devices", so
                        // stale entries do not survive a reload.
                        devices = new ArrayList<>();
                        if (object.getJSONObject("devices").has("and")) {
                            JSONArray list = object.getJSONObject("devices").getJSONArray("and");
                            for (int i = 0; i < list.length(); i++) {
                                PushDevice device = new PushDevice(list.getJSONObject(i));
                                // This installation's own entry is skipped by matching the current
                                // registration id. Entries without an id are always kept.
                                if (device.deviceId == null || !device.deviceId.equals(AppConstants.registrationId))
                                    devices.add(device);
                            }
                        }
                        if (object.getJSONObject("devices").has("ios")) {
                            JSONArray list = object.getJSONObject("devices").getJSONArray("ios");
                            for (int i = 0; i < list.length(); i++) {
                                PushDevice device = new PushDevice(list.getJSONObject(i));
                                if (device.deviceId == null || !device.deviceId.equals(AppConstants.registrationId))
                                    devices.add(device);
                            }
                        }
                    }
                    // The devices label and section are shown only when at least one other device
                    // remains; an empty or never-loaded list hides both.
                    if (devices != null && devices.size() > 0) {
                        devicesLabel.setVisibility(View.VISIBLE);
                        devicesLayout.setVisibility(View.VISIBLE);
                        deviceAdapter.notifyDataSetChanged();
                        // The height is recomputed after notifyDataSetChanged, so the measurement
                        // includes the new rows.
                        setListViewHeight(devicesList);
                    }
                    else {
                        devicesLabel.setVisibility(View.GONE);
                        devicesLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // A malformed reply is logged. Changes applied before the exception stay in place.
                Log.e("", "Error:" + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable spinner covers the screen until the reply arrives, which blocks
            // other changes in the meantime.
            progressDialog = new ProgressDialog(NotificationSettingsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }
    /**
     * Posts the newsletter choice passed in params[0]. onPostExecute flips newsletterEnabled only
     * on a success reply and then resets the switch from that field.
     */
    private class SetNewsletterTask extends AsyncTask<Boolean, Void, String> {
        private ProgressDialog progressDialog;
        @Override
        protected String doInBackground(Boolean... params) {
            java.io.InputStream is = null;

            String response = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // A checked switch sends "pref=1" and an unchecked one sends "pref=0".
                String data = "action=set_newsletter_pref&params=&pref=" + (params[0] ? "1" : "0");

                HttpsURLConnection con;
                URL url = new URL("https://www.panorama-service.example/php/auth.php");

                con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-length", String.valueOf(data.length()));
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, 0);
                HashSet<String> cookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();
                String cookieString = TextUtils.join(";", cookies);
                // Sends the same stored session cookies as the load request, joined into one
                // header.
                con.setRequestProperty("Cookie", cookieString);

                // Output must be enabled before getOutputStream is called, or the form body cannot
                // be written.
                con.setDoOutput(true);
                con.setDoInput(true);

                // writeBytes writes the low byte of each char, which matches the plain ASCII form
                // data built above.
                DataOutputStream stream = new DataOutputStream(con.getOutputStream());
                stream.writeBytes(data);
                stream.close();

                con.getInputStream();
                is = con.getInputStream();

            } catch (final UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            }

            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                    result.append(line + "\n");
                is.close();
                response = result.toString();
            } catch (final Exception e) {

                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The switch is re-enabled first, so it becomes usable again on every path, including
            // a connection failure.
            newsletterSwitch.setEnabled(true);

            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(NotificationSettingsActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("success") && object.getBoolean("success")) {

                        // Flipping works because the request was sent to the opposite of the
                        // confirmed value: with newsletterEnabled false, the user checked the
                        // switch, the server accepted, and the field becomes true.
                        newsletterEnabled = !newsletterEnabled;
                    }
                    else {
                        Toast.makeText(NotificationSettingsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }

            // Resetting from newsletterEnabled keeps the new position after success and restores
            // the old one after a failure or an unreadable reply. The listener is detached so this
            // reset does not send another request.
            newsletterSwitch.setOnCheckedChangeListener(null);
            newsletterSwitch.setChecked(newsletterEnabled);
            newsletterSwitch.setOnCheckedChangeListener(newsletterListener);
        }

        @Override
        protected void onPreExecute() {
            // Disabling the switch while a request is pending stops a second toggle from racing
            // the first.
            newsletterSwitch.setEnabled(false);
            progressDialog = new ProgressDialog(NotificationSettingsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }
    /**
     * params[0] picks the permission (1 for favorites, 2 for follows) and params[1] carries the
     * 1/0 value. The outcome is applied in onPostExecute by flipping the matching field.
     */
    private class SetFavoritePrefTask extends AsyncTask<Integer, Void, String> {
        private ProgressDialog progressDialog;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes background writes
         * visible to onPostExecute, so the type reaches the UI thread intact.
         */
        private int prefType;
        @Override
        protected String doInBackground(Integer... params) {
            java.io.InputStream is = null;

            String response = null;
            Log.e("", "params[0]:"+params[0]+"  params[1]:"+params[1]);
            prefType = params[0];

            try {
                String pref = "";
                // Any type other than 1 or 2 leaves pref empty.
                switch (prefType) {
                    case 1:
                        pref = "user_favorite_mypano";
                        break;
                    case 2:
                        pref = "user_favorite_myprofile";
                        break;
                }

                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // For example, type 2 with value 1 sends
                // "action=set_notification_pref&params=&perm=user_favorite_myprofile&medium=mail&value=1".
                String data = "action=set_notification_pref&params=&perm=" + pref + "&medium=mail" + "&value=" + params[1].toString();

                HttpsURLConnection con;
                URL url = new URL("https://www.panorama-service.example/php/auth.php");

                con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-length", String.valueOf(data.length()));
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, 0);
                HashSet<String> cookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();
                String cookieString = TextUtils.join(";", cookies);
                con.setRequestProperty("Cookie", cookieString);

                con.setDoOutput(true);
                con.setDoInput(true);

                DataOutputStream stream = new DataOutputStream(con.getOutputStream());
                stream.writeBytes(data);
                stream.close();

                is = con.getInputStream();

            } catch (final UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            }

            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                    result.append(line + "\n");
                is.close();
                response = result.toString();
            } catch (final Exception e) {

                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Both switches are re-enabled because onPreExecute disabled both, whichever one
            // triggered the request.
            emailFavoriteSwitch.setEnabled(true);
            emailFollowSwitch.setEnabled(true);

            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(NotificationSettingsActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("success") && object.getBoolean("success")) {
                        // Only the field matching prefType flips; the other keeps its confirmed
                        // value.
                        switch (prefType) {
                            case 1:
                                emailFavoriteEnabled = !emailFavoriteEnabled;
                                break;
                            case 2:
                                emailFollowEnabled = !emailFollowEnabled;
                                break;
                        }
                    }
                    else {
                        Toast.makeText(NotificationSettingsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }

            // Both switches are reset from their fields with listeners detached. The untouched
            // switch shows its value unchanged, and the changed one snaps back if the server
            // refused.
            emailFavoriteSwitch.setOnCheckedChangeListener(null);
            emailFollowSwitch.setOnCheckedChangeListener(null);
            emailFavoriteSwitch.setChecked(emailFavoriteEnabled);
            emailFollowSwitch.setChecked(emailFollowEnabled);
            emailFavoriteSwitch.setOnCheckedChangeListener(favoriteListener);
            emailFollowSwitch.setOnCheckedChangeListener(followListener);
        }

        @Override
        protected void onPreExecute() {
            // Both e-mail switches are locked, so the user can have only one e-mail preference
            // request pending at a time.
            emailFavoriteSwitch.setEnabled(false);
            emailFollowSwitch.setEnabled(false);
            progressDialog = new ProgressDialog(NotificationSettingsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }
    /**
     * The row's PushDevice is carried in the view tag set by getView. The new state sent is the
     * inverse of item.enabled rather than isChecked; the two agree when getView last bound the
     * switch from item.enabled.
     */
    private CompoundButton.OnCheckedChangeListener deviceSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PushDevice item = (PushDevice) buttonView.getTag();
            UpdateDeviceTask task = new UpdateDeviceTask();
            // With this flag set, onPostExecute writes the confirmed state back into the matching
            // device and redraws the list.
            task.setEnabled(true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.deviceId, item.type, item.enabled ? "0" : "1");
        }
    };

    /**
     * Sends the tagged device's id and type for removal. The row disappears only after
     * RemoveDeviceTask receives a success reply.
     */
    private View.OnClickListener deviceDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PushDevice item = (PushDevice) v.getTag();
            RemoveDeviceTask task = new RemoveDeviceTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.deviceId, item.type);
        }
    };

    /**
     * Posts a new enabled state for one device (params: id, type, and "1" or "0"). On success,
     * onPostExecute copies that state into the matching entry of devices.
     */
    private class UpdateDeviceTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private String deviceId;
        private String deviceType;
        private String enableValue;
        /**
         * Controls whether a success reply updates the local device list; set through setEnabled
         * before the task executes.
         */
        private boolean enabled;

        @Override
        protected String doInBackground(String... params) {

            deviceId = params[0];
            deviceType = params[1];
            enableValue = params[2];
            java.io.InputStream is = null;

            String response = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // enableValue is "1" to turn a device on and "0" to turn it off; the id and type
                // come from the device's own fields.
                String data = "action=update_notification_id&params=&type=" + deviceType + "&id=" + deviceId + "&enable=" + enableValue;

                HttpsURLConnection con;
                URL url = new URL("https://www.panorama-service.example/php/auth.php");

                con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-length", String.valueOf(data.length()));
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, 0);
                HashSet<String> cookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();
                String cookieString = TextUtils.join(";", cookies);
                con.setRequestProperty("Cookie", cookieString);

                con.setDoOutput(true);
                con.setDoInput(true);

                DataOutputStream stream = new DataOutputStream(con.getOutputStream());
                stream.writeBytes(data);
                stream.close();

                is = con.getInputStream();

            } catch (final UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            }

            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                    result.append(line + "\n");
                is.close();
                response = result.toString();
            } catch (final Exception e) {

                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(NotificationSettingsActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                if (object.has("success") && object.getBoolean("success")) {
                    // Only the first device with a matching id is updated. notifyDataSetChanged
                    // rebinds its switch from the new flag, and the return skips the rest of the
                    // loop.
                    if (enabled && devices != null) {
                        for (int i = 0; i < devices.size(); i++) {
                            PushDevice device = devices.get(i);
                            if (device.deviceId.equals(deviceId)) {
                                // Stores the state that was requested, not one read from the
                                // reply; the reply only needs to report success.
                                device.enabled = enableValue.equals("1");
                                if (deviceAdapter != null)
                                    deviceAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
                else {
                    Toast.makeText(NotificationSettingsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("", "Error:" + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(NotificationSettingsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }
    }
    /**
     * Posts a removal for one device (params: id and type). On success, onPostExecute drops the
     * matching entry from devices and shrinks the list.
     */
    private class RemoveDeviceTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private String deviceId;
        private String deviceType;

        @Override
        protected String doInBackground(String... params) {

            deviceId = params[0];
            deviceType = params[1];
            java.io.InputStream is = null;

            String response = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // The body carries only the device type and id; the session cookie below supplies
                // the account.
                String data = "action=rem_notification_id&params=&type=" + deviceType + "&id=" + deviceId;

                HttpsURLConnection con;
                URL url = new URL("https://www.panorama-service.example/php/auth.php");

                con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-length", String.valueOf(data.length()));
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, 0);
                HashSet<String> cookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<>();
                String cookieString = TextUtils.join(";", cookies);
                con.setRequestProperty("Cookie", cookieString);

                con.setDoOutput(true);
                con.setDoInput(true);

                DataOutputStream stream = new DataOutputStream(con.getOutputStream());
                stream.writeBytes(data);
                stream.close();

                is = con.getInputStream();

            } catch (final UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            } catch (final Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return response;
            }

            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                    result.append(line + "\n");
                is.close();
                response = result.toString();
            } catch (final Exception e) {

                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(NotificationSettingsActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject object = new JSONObject(result);
                if (object.has("success") && object.getBoolean("success")) {
                    if (devices != null) {
                        for (int i = 0; i < devices.size(); i++) {
                            PushDevice device = devices.get(i);
                            // Removal is by index, so the loop breaks at once, before the shifted
                            // indexes could be used.
                            if (device.deviceId.equals(deviceId)) {
                                devices.remove(i);
                                if (deviceAdapter != null)
                                    deviceAdapter.notifyDataSetChanged();
                                // The list has a fixed height from setListViewHeight, so it must
                                // be re-measured after a row is gone or a blank row would remain.
                                if (devicesList != null)
                                    setListViewHeight(devicesList);
                                break;
                            }
                        }
                    }

                }
                else {
                    Toast.makeText(NotificationSettingsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("", "Error:" + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(NotificationSettingsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // A cancelled picker returns another result code and leaves the saved ringtone
                // unchanged.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The picker hides the silent and default entries, so a null URI is simply
                    // skipped and the previous ringtone kept.
                    if (uri != null) {
                        soundRingtone = uri.toString();
                        saveRingtone();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_notification_activity);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.app_bar9);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        newsletterSwitch = (Switch) findViewById(R.id.switchNewsletter);
        emailFollowSwitch = (Switch) findViewById(R.id.switchEmailFollow);
        emailFavoriteSwitch = (Switch) findViewById(R.id.switchEmailFavorite);
        notificationSwitch = (Switch) findViewById(R.id.switchNotification);
        vibrationSwitch = (Switch) findViewById(R.id.switchVibration);
        soundSwitch = (Switch) findViewById(R.id.switchSound);
        ringtoneButton = (Button) findViewById(R.id.buttonSoundRingtone);
        devicesLabel = (TextView) findViewById(R.id.textViewNotificationDevices);
        devicesLayout = (LinearLayout) findViewById(R.id.linearLayoutNotificationDevices);
        devicesList = (ListView) findViewById(R.id.listViewNotificationDevices);
        // The adapter reads the devices field directly; while that field is null it reports zero
        // rows.
        deviceAdapter = new DeviceAdapter();
        devicesList.setAdapter(deviceAdapter);
        // The ringtone button follows the sound switch on every change, including programmatic
        // ones from onResume and notificationListener.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ringtoneButton.setEnabled(isChecked);
            }
        });
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved ringtone is reloaded before the intent is built, so the picker opens
                // on the tone stored most recently.
                loadRingtone();
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
                // With no saved tone, the picker preselects the system default notification sound.
                if (soundRingtone != null)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(soundRingtone));
                else
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                startActivityForResult(intent, RINGTONE_REQUEST_CODE);
            }
        });

        // Server settings are fetched only when push is enabled; otherwise the e-mail switches and
        // the device section are not filled in from the server here.
        if (AppConstants.pushEnabled)
            new LoadPreferencesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to the previous one.
            case android.R.id.home: {

                finish();

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the tablet flag from AppConstants into the instance state.
        outState.putBoolean("is_tablet", AppConstants.isTablet);

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (getPackageName().equals("com.example.panoramaa") || getPackageName().equals("com.example.partner")
                || !getPackageName().equals("com.example.panoraman")) {
        }

    }

    /**
     * Every time the screen leaves the foreground, including when the ringtone picker opens, the
     * current switch positions are saved as the local flags.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Switch states are inverted into the disable flags, so a checked switch is stored as
        // false.
        disableNotification = !notificationSwitch.isChecked();
        disableVibration = !vibrationSwitch.isChecked();
        disableSound = !soundSwitch.isChecked();
        savePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is detached so restoring the saved state neither starts a registration nor
        // forces the sub-switches to their defaults.
        notificationSwitch.setOnCheckedChangeListener(null);
        loadPreferences();
        notificationSwitch.setChecked(!disableNotification);
        notificationSwitch.setOnCheckedChangeListener(notificationListener);

        // Saved sub-values are applied only while notifications are on. Otherwise the sub-switches
        // are shown off and disabled, and the next onPause saves them as disabled.
        if (notificationSwitch.isChecked()) {
            vibrationSwitch.setChecked(!disableVibration);
            vibrationSwitch.setEnabled(true);
            soundSwitch.setChecked(!disableSound);
            soundSwitch.setEnabled(true);
            // Set explicitly as well as through the sound switch listener, so the button matches
            // the restored sound flag.
            ringtoneButton.setEnabled(!disableSound);
        }
        else {
            vibrationSwitch.setChecked(false);
            vibrationSwitch.setEnabled(false);
            soundSwitch.setChecked(false);
            soundSwitch.setEnabled(false);
            ringtoneButton.setEnabled(false);
        }
    }
    /**
     * Binds each entry of devices to a row with an enable switch and a delete button. Both widgets
     * carry the PushDevice in their tag for the shared listeners.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices == null ? null : devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the row id; ids are not stable across reloads or removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Switch checkBox;
            ImageButton button;
            LinearLayout layout;
            // A recycled row is reused as it is; only its child lookups are repeated.
            if (convertView != null) {
                layout = (LinearLayout) convertView;
                checkBox = (Switch) layout.findViewById(R.id.switchDeviceItemEnabled);
                button = (ImageButton) layout.findViewById(R.id.imageButtonDeviceItemDelete);
            }
            else {
                layout = (LinearLayout) LayoutInflater.from(NotificationSettingsActivity.this).inflate(
                        R.layout.settings_device_list_item, parent, false);
                checkBox = (Switch) layout.findViewById(R.id.switchDeviceItemEnabled);
                button = (ImageButton) layout.findViewById(R.id.imageButtonDeviceItemDelete);
            }
            PushDevice item = devices.get(position);
            // The listener is detached before setChecked, so binding a row, or rebinding it after
            // notifyDataSetChanged, never sends an update.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setText(item.name);
            checkBox.setChecked(item.enabled);
            // The tag is replaced on every bind, so a recycled row always hands its listeners the
            // item it currently shows.
            checkBox.setTag(item);
            checkBox.setOnCheckedChangeListener(deviceSwitchListener);
            button.setTag(item);
            button.setOnClickListener(deviceDeleteListener);
            return layout;
        }
    }

    /**
     * One push device from a "devices" entry of the load reply. Fields keep Java defaults (null,
     * 0, false) for keys the reply leaves out.
     */
    class PushDevice {
        String name;
        String type;
        String deviceId;
        int id;
        boolean enabled;

        /**
         * Keys are read in order. An exception is logged and leaves every later field at its
         * default; for example, a non-numeric "acn_enabled" leaves enabled false. "acn_enabled" is
         * read as a string and counts as enabled only when it parses to 1.
         */
        public PushDevice(JSONObject jsonObject) {
            try {
                if (jsonObject.has("acn_dev_name"))
                    name = jsonObject.getString("acn_dev_name");
                if (jsonObject.has("acn_dev_type"))
                    type = jsonObject.getString("acn_dev_type");
                if (jsonObject.has("acn_dev_id"))
                    deviceId = jsonObject.getString("acn_dev_id");
                if (jsonObject.has("acn_id"))
                    id = jsonObject.getInt("acn_id");
                if (jsonObject.has("acn_enabled"))
                    enabled = (Integer.parseInt(jsonObject.getString("acn_enabled"))) == 1;
            }
            catch (Exception e) {
                Log.e("PushDevice", "Error:" + e.getMessage());
            }
        }

        @Override
        public boolean equals(Object o) {
            // Two devices are equal when their acn_id values match, regardless of name, type or
            // state.
            return (o instanceof PushDevice && this.id == ((PushDevice) o).id);
        }
    }



}
