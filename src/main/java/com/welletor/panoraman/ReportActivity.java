package com.welletor.panoraman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welletor.panoramaf.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends android.support.v7.app.AppCompatActivity {

    private Button abuseButton;
    private Button copyrightButton;
    private String panoId;
    private EditText messageField;
    private boolean abuseSelected;
    private Drawable defaultBackground;
    /**
     * Set only by a successful reply; once true the form is read-only and the submit menu is not
     * inflated.
     */
    private boolean isPosted;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.report_activity);

        abuseButton = (Button) findViewById(R.id.buttonReportActivityAbusiveContent);
        copyrightButton = (Button) findViewById(R.id.buttonReportActivityCopyright);
        messageField = (EditText) findViewById(R.id.editTextReportActivityMessage);

        abuseSelected = true;
        abuseButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
        defaultBackground = copyrightButton.getBackground();
        abuseButton.setOnClickListener(abuseClickListener);
        copyrightButton.setOnClickListener(copyrightClickListener);

        // setup the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar8);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state takes precedence over the intent, restoring the typed message and whether
        // the report was already sent.
        if (bundle != null) {
            panoId = bundle.getString("pano_id");
            messageField.setText(bundle.getString("message"));
            isPosted = bundle.getBoolean("is_posted");
        } else
            panoId = getIntent().getStringExtra("pano_id");

        // A sent report stays frozen after recreation: the field is disabled and both toggle
        // listeners are detached.
        if (isPosted) {
            messageField.setEnabled(false);
            abuseButton.setOnClickListener(null);
            copyrightButton.setOnClickListener(null);
        } else {
            messageField.setEnabled(true);
            messageField.requestFocus();
            // The keyboard request is posted to run 200 ms later instead of at once, after the
            // field has taken focus.
            messageField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(messageField, 0);
                }
            }, 200);
            abuseButton.setOnClickListener(abuseClickListener);
            copyrightButton.setOnClickListener(copyrightClickListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The submit item exists only before posting; handleResponse calls invalidateOptionsMenu
        // so this runs again and leaves it out.
        if (!isPosted)
            getMenuInflater().inflate(R.menu.menu_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Starts true so the submit case, which never assigns out, also reports the item as
        // handled.
        boolean out = true;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                out = true;
                break;

            case R.id.menuReportSubmit:
                // An empty field shows a dialog instead of sending anything.
                if (hasMessage())
                    submitReport();
                else
                    showDetailsRequired();
                break;
            default:
                out = super.onOptionsItemSelected(menuItem);
        }

        return out;
    }

    private void submitReport() {
        // Hides the keyboard after the same 200 ms delay used to show it, while the task starts at
        // once on AsyncTask's parallel thread pool.
        messageField.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(messageField.getWindowToken(), 0);
            }
        }, 200);
        new SubmitReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean hasMessage() {
        // Concatenating with an empty string turns the Editable into a String; only zero length
        // fails, so whitespace alone counts as a message.
        return !("" + messageField.getText()).isEmpty();
    }

    /**
     * Display message "Please provide a message explaining why you reported this panorama."
     */
    private void showDetailsRequired() {
        new AlertDialog.Builder(this)//
                .setMessage(R.string.please_provide_a_message_explaining_why_you_reported_this_panorama)//
                .setTitle(R.string.details_required)
                .setPositiveButton(R.string.ok, null)//
                .show();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pano_id", panoId);
        // Stored as a String so onCreate can put the text back into the field.
        outState.putString("message", "" + messageField.getText());
        outState.putBoolean("is_posted", isPosted);

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (getPackageName().equals("com.example.panoramaa") || getPackageName().equals("com.example.partnerapp")) {
        } else if (getPackageName().equals("com.example.panoraman")) {
            // don't do anything
        } else {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Selecting a button paints it blue and restores the other's saved background, using
     * setBackground on Jelly Bean or later and setBackgroundDrawable before that.
     */
    private View.OnClickListener abuseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            abuseSelected = true;
            abuseButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
            if (DeviceCapabilities.isJellyBeanOrLater())
                copyrightButton.setBackground(defaultBackground);
            else
                copyrightButton.setBackgroundDrawable(defaultBackground);
        }
    };

    private View.OnClickListener copyrightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            abuseSelected = false;
            if (DeviceCapabilities.isJellyBeanOrLater())
                abuseButton.setBackground(defaultBackground);
            else
                abuseButton.setBackgroundDrawable(defaultBackground);
            copyrightButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
        }
    };

    /**
     * One report submission: onPreExecute shows a spinner that cannot be dismissed and captures
     * the form values, doInBackground sends them, and onPostExecute passes the body, or null on
     * failure, to handleResponse.
     */
    private class SubmitReportTask extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;
        String reason;
        String details;

        @Override
        protected String doInBackground(final Void... params) {
            return sendReport(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ReportActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Copied here on the UI thread because doInBackground runs on a worker thread and does
            // not read the views.
            this.reason = abuseSelected ? "abuse" : "copyright";
            this.details = "" + messageField.getText();
        }

        protected String sendReport(final Void... params) {
            String result = null;
            final String url = "https://www.panorama-service.example/api/edit/report/" + reason + "/";
            InputStream dataReply;
            try {
                // Only details is URL-encoded as UTF-8; panoId is placed in the form body
                // unchanged.
                final String urlParameters = "publicid=" + panoId + "&details=" + URLEncoder.encode(details, "UTF-8");

                final URL myUrl = new URL(url);
                final HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
                connection.setRequestMethod("POST");
                // writeBytes sends one byte per char, so the string length equals the number of
                // body bytes written.
                connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Cookies come from the string set stored under dmdcookies in the app's
                // preferences; when none is stored, an empty set produces an empty Cookie header.
                HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                        .getStringSet("dmdcookies", null);
                if (cookies == null)
                    cookies = new HashSet<String>();
                connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                connection.setDoOutput(true);
                connection.setDoInput(true);
                final DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.writeBytes(urlParameters);
                output.close();
                // Reading the input stream completes the request; any exception up to here,
                // including the IOException an error status raises, makes the method return null.
                dataReply = connection.getInputStream();

            } catch (final UnsupportedEncodingException ex) {
                Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
                return null;
            } catch (final IllegalStateException ex) {
                Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
                return null;
            } catch (final IOException ex) {
                Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
                return null;
            } catch (final Exception ex) {
                Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
                return null;
            }

            try {
                // Reads the body as ISO-8859-1 line by line, appending a newline after each line;
                // if reading fails, result stays null.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(
                        dataReply, "iso-8859-1"), 8);
                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                dataReply.close();
                result = sb.toString();
            } catch (final Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
            }
            return result;
        }

        protected void handleResponse(final String response) {
            // The spinner is closed on every outcome before the reply is inspected.
            progressDialog.dismiss();
            if (response != null) {
                try {
                    final JSONObject object = new JSONObject(response);
                    if (object.has("success")) {
                        // A true success locks the form as onCreate does for a restored posted
                        // report and shows a confirmation; a false success shows nothing, and a
                        // reply without the key shows the failure toast.
                        if (object.getBoolean("success")) {
                            isPosted = true;
                            invalidateOptionsMenu();
                            messageField.setEnabled(false);
                            abuseButton.setOnClickListener(null);
                            copyrightButton.setOnClickListener(null);
                            new AlertDialog.Builder(ReportActivity.this)//
                                    .setMessage(R.string.panorama_successfully_reported)//
                                    .setTitle("")//
                                    .setPositiveButton(R.string.ok, null)//
                                    .show();
                        }
                    } else
                        Toast.makeText(ReportActivity.this, R.string.could_not_report_the_panorama, Toast.LENGTH_SHORT)
                                .show();
                } catch (final JSONException e) {
                    // A reply that is not valid JSON is only logged, with nothing shown to the
                    // user.
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(ReportActivity.this, R.string.could_not_report_the_panorama, Toast.LENGTH_SHORT)
                        .show();
        }
    }
}
