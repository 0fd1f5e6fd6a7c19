/*
 * Lets the user choose a frame size for embedding a panorama and then fetches the embed code for
 * the panorama id passed in the intent. The size is either one of four preset widths or a custom
 * width and height, combined with a wide (1.8) or normal (1.3) width-to-height ratio. The click
 * listeners and text watchers set the shared fields sizePreset, aspectMode, widthEdited and
 * heightEdited and then call refreshSizeHints, which shows the derived size as hints in the two
 * fields. The Get Code button starts EmbedCodeTask. Its onPreExecute turns the fields or their
 * hints into a width and height, doInBackground requests the code over HTTPS with cookies stored
 * in shared preferences, and onPostExecute shows the code and copies it to the clipboard.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEmbedCodeActivity extends AppCompatActivity {

    /**
     * Read from the "pano_id" intent extra and placed as-is into the request path. If the extra is
     * absent, string concatenation puts the text "null" into the path.
     */
    private String panoId;

    /**
     * The four numbered values map to fixed widths in refreshSizeHints. With _CUSTOM the sizes
     * come from the text the user types into the two fields instead.
     */
    enum PresetSize {
        _425, _480, _640, _960, _CUSTOM
    }

    /**
     * Wide means a width-to-height ratio of 1.8 and Normal a ratio of 1.3. refreshSizeHints and
     * EmbedCodeTask.onPreExecute each repeat this mapping, so a change has to be made in both
     * places.
     */
    enum AspectMode {
        Wide, Normal
    }

    private PresetSize sizePreset;
    private AspectMode aspectMode;
    /**
     * True only while the field holds text typed with focus on it. The preset handlers reset both
     * flags. They decide whether refreshSizeHints takes the width from the typed text or from the
     * hint, and whether it may overwrite the height hint.
     */
    private boolean widthEdited, heightEdited;

    private Button button425, button480, button640, button960, buttonCustom;
    private Button buttonWide, buttonNormal;
    private EditText widthInput, heightInput;
    private TextView resultText;
    private Button buttonGetCode;

    /**
     * Original button backgrounds, captured in onCreate before any button is highlighted. A button
     * is marked selected by replacing its background with a solid color and unmarked by putting
     * back its saved drawable.
     */
    private Drawable bg425;
    private Drawable bg480;
    private Drawable bgPreset640;
    private Drawable bgPreset960;
    private Drawable bgCustom;
    private Drawable bgWide;
    private Drawable bgNormal;

    /**
     * Any view attached to the window works here, because only its window token is used to close
     * the soft keyboard.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Recomputes the grey hints from the current preset, aspect and edit flags; the height is
     * always width / ratio, rounded. For example, preset 640 with Wide gives round(640 / 1.8) =
     * round(355.6) = 356, and with Normal it gives round(492.3) = 492.
     */
    private void refreshSizeHints() {

        // width-to-height ratio of the embedded frame
        double ratio = 1.3;
        if (aspectMode == AspectMode.Wide) {
            ratio = 1.8;
        }

        int w, h;
        // In custom mode the width hint is never changed, and the height hint is left alone once
        // the user has typed a height, so their value stands.
        if (sizePreset == PresetSize._CUSTOM) {
            if (!heightEdited) {
                if (widthEdited) {
                    // A typed width takes priority over the hint. If the user has not typed one,
                    // the hint last set by a preset is used, so switching to custom starts from
                    // that preset's size.
                    if (widthInput.getText() != null && !widthInput.getText().toString().isEmpty()) {
                        w = Integer.parseInt(widthInput.getText().toString());
                    } else {
                        w = 0;
                    }
                } else {
                    if (widthInput.getHint() != null && !widthInput.getHint().toString().isEmpty()) {
                        w = Integer.parseInt(widthInput.getHint().toString());
                    } else {
                        w = 0;
                    }
                }
                // Dividing the int by a double gives a fractional result that Math.round then
                // rounds. A typed width of 500 gives round(277.8) = 278 with Wide and round(384.6)
                // = 385 with Normal.
                h = (int) Math.round(w / ratio);

                heightInput.setHint(h + "");
            }
        } else {
            //a preset is selected!
            w = 0;
            if (sizePreset == PresetSize._425) {
                w = 425;
            }

            if (sizePreset == PresetSize._480) {
                w = 480;
            }

            if (sizePreset == PresetSize._640) {
                w = 640;
            }

            if (sizePreset == PresetSize._960) {
                w = 960;
            }

            h = (int) Math.round(w / ratio);

            widthInput.setHint(w + "");
            heightInput.setHint(h + "");

            widthInput.setText("");
            heightInput.setText("");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embed_code);

        panoId = getIntent().getStringExtra("pano_id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar5);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        button425 = (Button) findViewById(R.id.buttonEmbedCode425);
        button480 = (Button) findViewById(R.id.buttonEmbedCode480);
        button640 = (Button) findViewById(R.id.buttonEmbedCode640);
        button960 = (Button) findViewById(R.id.buttonEmbedCode960);
        buttonCustom = (Button) findViewById(R.id.buttonEmbedCodeCustomSize);
        widthInput = (EditText) findViewById(R.id.editTextEmbedCodeWidth);
        heightInput = (EditText) findViewById(R.id.editTextEmbedCodeHeight);
        buttonWide = (Button) findViewById(R.id.buttonEmbedCodeWide);
        buttonNormal = (Button) findViewById(R.id.buttonEmbedCodeNormal);
        buttonGetCode = (Button) findViewById(R.id.buttonEmbedCodeGetCode);
        resultText = (TextView) findViewById(R.id.textViewEmbedCodeResult);

        // Each preset handler follows the same steps. It highlights its own button and restores
        // the other size buttons' saved backgrounds. It stops the fields from taking focus on
        // touch, moves focus away, hides the keyboard, selects its preset and clears both edit
        // flags, and only then calls refreshSizeHints, which reads those values.
        button425.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                button425.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                // View.setBackground is only available from API 16, so older devices take the
                // setBackgroundDrawable branch. The helper's check picks between the two.
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button480.setBackground(bg480);
                    button640.setBackground(bgPreset640);
                    button960.setBackground(bgPreset960);
                    buttonCustom.setBackground(bgCustom);
                } else {
                    button480.setBackgroundDrawable(bg480);
                    button640.setBackgroundDrawable(bgPreset640);
                    button960.setBackgroundDrawable(bgPreset960);
                    buttonCustom.setBackgroundDrawable(bgCustom);
                }

                // With focus-in-touch-mode off, a tap on a field no longer focuses it directly.
                // The field's own click listener must switch to custom mode first.
                widthInput.setFocusableInTouchMode(false);
                heightInput.setFocusableInTouchMode(false);

                button425.requestFocus();

                widthInput.clearFocus();
                heightInput.clearFocus();

                hideKeyboard(button425);
                sizePreset = PresetSize._425;
                // Clearing the flags makes a later switch to custom start from this preset's hints
                // rather than from old typed text.
                widthEdited = heightEdited = false;
                refreshSizeHints();
            }
        });

        button480.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button425.setBackground(bg425);
                } else {
                    button425.setBackgroundDrawable(bg425);
                }

                button480.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button640.setBackground(bgPreset640);
                } else {
                    button640.setBackgroundDrawable(bgPreset640);
                }
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button960.setBackground(bgPreset960);
                } else {
                    button960.setBackgroundDrawable(bgPreset960);
                }
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    buttonCustom.setBackground(bgCustom);
                } else {
                    buttonCustom.setBackgroundDrawable(bgCustom);
                }

                widthInput.setFocusableInTouchMode(false);
                heightInput.setFocusableInTouchMode(false);

                button480.requestFocus();

                widthInput.clearFocus();
                heightInput.clearFocus();

                hideKeyboard(button480);
                sizePreset = PresetSize._480;
                widthEdited = heightEdited = false;
                refreshSizeHints();
            }
        });

        button640.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button425.setBackground(bg425);
                } else {
                    button425.setBackgroundDrawable(bg425);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button480.setBackground(bg480);
                } else {
                    button480.setBackgroundDrawable(bg480);
                }

                button640.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button960.setBackground(bgPreset960);
                } else {
                    button960.setBackgroundDrawable(bgPreset960);
                }
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    buttonCustom.setBackground(bgCustom);
                } else {
                    buttonCustom.setBackgroundDrawable(bgCustom);
                }

                widthInput.setFocusableInTouchMode(false);
                heightInput.setFocusableInTouchMode(false);

                button640.requestFocus();

                widthInput.clearFocus();
                heightInput.clearFocus();

                hideKeyboard(button640);
                sizePreset = PresetSize._640;
                widthEdited = heightEdited = false;
                refreshSizeHints();
            }
        });

        button960.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button425.setBackground(bg425);
                } else {
                    button425.setBackgroundDrawable(bg425);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button480.setBackground(bg480);
                } else {
                    button480.setBackgroundDrawable(bg480);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button640.setBackground(bgPreset640);
                } else {
                    button640.setBackgroundDrawable(bgPreset640);
                }

                button960.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    buttonCustom.setBackground(bgCustom);
                } else {
                    buttonCustom.setBackgroundDrawable(bgCustom);
                }

                widthInput.setFocusableInTouchMode(false);
                heightInput.setFocusableInTouchMode(false);

                button960.requestFocus();

                widthInput.clearFocus();
                heightInput.clearFocus();

                hideKeyboard(button960);
                sizePreset = PresetSize._960;
                widthEdited = heightEdited = false;
                refreshSizeHints();
            }
        });

        // Custom mode makes both fields focusable and focuses the width field. It does not reset
        // the edit flags or call refreshSizeHints, so the hints of the last preset stay visible
        // until the user types.
        buttonCustom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button425.setBackground(bg425);
                } else {
                    button425.setBackgroundDrawable(bg425);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button480.setBackground(bg480);
                } else {
                    button480.setBackgroundDrawable(bg480);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button640.setBackground(bgPreset640);
                } else {
                    button640.setBackgroundDrawable(bgPreset640);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button960.setBackground(bgPreset960);
                } else {
                    button960.setBackgroundDrawable(bgPreset960);
                }

                buttonCustom.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                widthInput.setFocusableInTouchMode(true);
                heightInput.setFocusableInTouchMode(true);

                sizePreset = PresetSize._CUSTOM;

                widthInput.requestFocus();
                // The keyboard is requested 200 ms later through the view's message queue, after
                // the focus request above.
                widthInput.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(widthInput, 0);

                    }
                }, 200);

            }
        });

        // Only the aspect changes here. refreshSizeHints then updates both hints in preset mode,
        // or just the height hint in custom mode while no height has been typed.
        buttonWide.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonWide.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    buttonNormal.setBackground(bgNormal);
                } else {
                    buttonNormal.setBackgroundDrawable(bgNormal);
                }
                aspectMode = AspectMode.Wide;
                refreshSizeHints();
            }
        });

        buttonNormal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    buttonWide.setBackground(bgWide);
                } else {
                    buttonWide.setBackgroundDrawable(bgWide);
                }
                buttonNormal.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                aspectMode = AspectMode.Normal;
                refreshSizeHints();
            }
        });

        // Only reacts while the width field is focused, so the programmatic clears in
        // refreshSizeHints do not mark it as edited. Typing "8", "80", "800" with Wide updates the
        // height hint to 4, 44 and 444 on the fly. Emptying the field sets the flag back to false,
        // and the width falls back to its hint.
        widthInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (widthInput.isFocused()) {
                    if (s == null || s.length() == 0) {
                        widthEdited = false;
                    } else {
                        widthEdited = true;
                    }
                    refreshSizeHints();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A tap on the width field does the same as the Custom button: it restores the preset
        // button backgrounds, highlights Custom, enables focus and shows the keyboard after 200
        // ms.
        widthInput.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button425.setBackground(bg425);
                } else {
                    button425.setBackgroundDrawable(bg425);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button480.setBackground(bg480);
                } else {
                    button480.setBackgroundDrawable(bg480);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button640.setBackground(bgPreset640);
                } else {
                    button640.setBackgroundDrawable(bgPreset640);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button960.setBackground(bgPreset960);
                } else {
                    button960.setBackgroundDrawable(bgPreset960);
                }

                buttonCustom.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                widthInput.setFocusableInTouchMode(true);
                heightInput.setFocusableInTouchMode(true);

                sizePreset = PresetSize._CUSTOM;
                widthInput.requestFocus();

                widthInput.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(widthInput, 0);
                    }
                }, 200);
            }
        });

        // Once the height has text, heightEdited stops refreshSizeHints from overwriting the
        // height hint. Emptying it lets the hint follow the width again. No width is derived from
        // a height here; that only happens in onPreExecute.
        heightInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (heightInput.isFocused()) {
                    if (s == null || s.length() == 0) {
                        heightEdited = false;
                    } else {
                        heightEdited = true;
                    }
                    refreshSizeHints();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same as the width field's click handler, but focuses the height field and shows the
        // keyboard for it.
        heightInput.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button425.setBackground(bg425);
                } else {
                    button425.setBackgroundDrawable(bg425);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button480.setBackground(bg480);
                } else {
                    button480.setBackgroundDrawable(bg480);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button640.setBackground(bgPreset640);
                } else {
                    button640.setBackgroundDrawable(bgPreset640);
                }

                if (DeviceCapabilities.isJellyBeanOrLater()) {
                    button960.setBackground(bgPreset960);
                } else {
                    button960.setBackgroundDrawable(bgPreset960);
                }

                buttonCustom.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                widthInput.setFocusableInTouchMode(true);
                heightInput.setFocusableInTouchMode(true);

                sizePreset = PresetSize._CUSTOM;
                heightInput.requestFocus();

                heightInput.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(heightInput, 0);
                    }
                }, 200);

            }
        });

        buttonGetCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap creates a new task, so its width and height start at 0, which
                // onPreExecute relies on. The task runs on the shared thread pool executor rather
                // than the default serial one.
                new EmbedCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                hideKeyboard(buttonGetCode);

            }
        });

        // These reads must come before the highlight calls below; otherwise the saved drawable
        // would be the highlight color and deselecting could not restore the look.
        bg425 = button425.getBackground();
        bg480 = button480.getBackground();
        bgPreset640 = button640.getBackground();
        bgPreset960 = button960.getBackground();
        bgCustom = buttonCustom.getBackground();
        bgWide = buttonWide.getBackground();
        bgNormal = buttonNormal.getBackground();

        // The starting selection, 425 and Wide, is highlighted to match the state set below.
        // refreshSizeHints then shows hints of 425 and round(425 / 1.8) = 236.
        button425.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
        buttonWide.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

        button425.requestFocus();

        sizePreset = PresetSize._425;
        aspectMode = AspectMode.Wide;
        refreshSizeHints();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    protected void onStart() {
        super.onStart();

        String packName = getPackageName();

        if (packName.equals("com.welletor.panoramaa")) {
        } else if (packName.equals("com.welletor.bemobi")) {
        } else if (packName.equals("com.welletor.panoraman")) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * AsyncTask runs onPreExecute on the UI thread first, where it reads the fields into width and
     * height. doInBackground then uses them to request the code off the UI thread, and
     * onPostExecute shows the result back on the UI thread.
     */
    private class EmbedCodeTask extends AsyncTask<Void, Integer, String> {

        int width, height;
        /**
         * Nothing in this class assigns it again, so the last path segment of every request is 0.
         */
        int extraValue = 0;

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {
            // The request path ends with the panorama id, width, height and extraValue, each
            // followed by a slash, for example .../640/356/0/ for preset 640 with Wide.
            String url = "https://www.panorama-share.example/api/details/embed_code/" + panoId + "/" + width + "/" + height + "/"
                    + extraValue + "/";
            InputStream istream = null;

            // Any exception while reading the cookies or opening the stream is logged and the
            // method returns null. onPostExecute then only dismisses the progress dialog and shows
            // nothing.
            try {
                SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_NAME,
                        MODE_PRIVATE);
                // The stored cookie strings under the "dmdcookies" key are joined with ";" into a
                // single Cookie header. With nothing stored, the header value is empty. A HashSet
                // has no defined iteration order, so the order of the cookies may vary.
                HashSet<String> cookiesSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                if (cookiesSet == null)
                    cookiesSet = new HashSet<>();
                String listedCookies = TextUtils.join(";", cookiesSet);

                URL connectURL = new URL(url);
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) connectURL.openConnection();
                    conn.setRequestProperty("Cookie", listedCookies);
                } catch (Exception ex) {
                    Log.e("AMS", "Error !!!: " + ex.getMessage());
                } finally {
                    conn.disconnect();
                }
                istream = conn.getInputStream();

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

            String results = null;
            BufferedReader reader;
            StringBuilder sb;

            try {
                // The body is decoded as ISO-8859-1, which maps every byte to one char, and read
                // line by line with "\n" appended after each line. If reading fails, the error is
                // logged and null is returned.
                reader = new BufferedReader(new InputStreamReader(istream, "iso-8859-1"), 8);
                sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                istream.close();
                results = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding",
                        "Error converting result " + (e.getMessage() == null ? "null" : e
                                .getMessage()));
            }

            return results;
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(GetEmbedCodeActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            double ratio = 1.3;
            if (aspectMode == AspectMode.Wide) {
                ratio = 1.8;
            }

            String widthStr = widthInput.getText().toString();
            String heightStr = heightInput.getText().toString();
            // A preset clears both fields and shows its size as the hints, so empty fields take
            // the hints.
            if (widthStr.isEmpty() && heightStr.isEmpty()) {
                widthStr = widthInput.getHint().toString();
                heightStr = heightInput.getHint().toString();
            }

            if (!widthStr.isEmpty()) {
                width = Integer.parseInt(widthStr);
            }

            if (!heightStr.isEmpty()) {
                height = Integer.parseInt(heightStr);
            }

            // An empty field stays 0 and is derived from the other one through the ratio. For
            // example, with Wide and only a height of 300, the width is round(300 * 1.8) = 540.
            // With both sizes 0 the width falls back to 425, giving round(425 / 1.8) = 236.
            if (width == 0 && height == 0) {
                width = 425;
                height = (int) Math.round(width / ratio);
            } else if (width == 0) {//only height is given
                width = (int) Math.round(height * ratio);
            } else if (height == 0) {//only width is given
                height = (int) Math.round(width / ratio);
            }
        }

        @Override
        protected void onPostExecute(String results) {
            progressDialog.dismiss();
            if (results != null) {
                try {
                    JSONObject jObject = new JSONObject(results);
                    if (jObject.has("embed_code")) {
                        String embedCode = jObject.getString("embed_code");
                        if (embedCode != null && !embedCode.isEmpty()) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                                    CLIPBOARD_SERVICE);
                            // The code is copied to the primary clip as plain text under the label
                            // "label" and also written into the result view, so the user can paste
                            // it or read it.
                            ClipData clip = ClipData
                                    .newPlainText("label",
                                            embedCode);
                            clipboard.setPrimaryClip(clip);
                            resultText.setText(embedCode);
                            Toast
                                    .makeText(GetEmbedCodeActivity.this,
                                            R.string.the_embed_code_is_copied_to_your_clipboard,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
