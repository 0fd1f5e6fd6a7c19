/*
 * Lets the user choose an iframe-style embed size for the panorama whose id arrives as "pano_id".
 * The size is one of four preset widths or a custom one, with a wide or normal aspect, and the
 * width and height fields show hints to match. Each control gets its own listener object built
 * with this activity. For that reason the selection state and views are package-private fields and
 * updateSizeHints is package-visible. onCreate starts with the 425-wide preset highlighted and
 * shows its hints.
 */
package com.welletor.panoraman.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

public class GetEmbedCodeActivity extends android.support.v7.app.AppCompatActivity
{
	String		panoId;
	/**
	 * When true, custom mode leaves the height hint as it is.
	 */
	boolean		hintsLocked;
	EmbedSize	sizeOption;
	EmbedAspect	aspectMode;
	/**
	 * In custom mode, selects whether the width comes from the typed text (true) or from the width
	 * hint (false).
	 */
	boolean		widthFromText;

	Button		button425;
	Button		button480;
	Button		button640;
	Button		button960;
	Button		buttonCustomSize;
	EditText	widthEditText;
	EditText	heightEditText;
	Button		buttonWide;
	Button		buttonNormal;
	Button		getCodeButton;
	TextView	resultText;

	Drawable	background425;
	Drawable	background480;
	Drawable	background640;
	Drawable	background960;
	Drawable	backgroundCustomSize;
	Drawable	backgroundWide;
	Drawable	backgroundNormal;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.embed_code);

		// read the pano id from intent
		panoId = this.getIntent().getStringExtra("pano_id");

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		button425 = (Button) this.findViewById(R.id.buttonEmbedCode425);
		button480 = (Button) this.findViewById(R.id.buttonEmbedCode480);
		button640 = (Button) this.findViewById(R.id.buttonEmbedCode640);
		button960 = (Button) this.findViewById(R.id.buttonEmbedCode960);
		buttonCustomSize = (Button) this.findViewById(R.id.buttonEmbedCodeCustomSize);
		widthEditText = (EditText) this.findViewById(R.id.editTextEmbedCodeWidth);
		heightEditText = (EditText) this.findViewById(R.id.editTextEmbedCodeHeight);
		buttonWide = (Button) this.findViewById(R.id.buttonEmbedCodeWide);
		buttonNormal = (Button) this.findViewById(R.id.buttonEmbedCodeNormal);
		getCodeButton = (Button) this.findViewById(R.id.buttonEmbedCodeGetCode);
		resultText = (TextView) this.findViewById(R.id.textViewEmbedCodeResult);

		button425.setOnClickListener(new Size425ClickListener(this));
		button480.setOnClickListener(new Size480ClickListener(this));
		button640.setOnClickListener(new Size640ClickListener(this));
		button960.setOnClickListener(new Size960ClickListener(this));
		buttonCustomSize.setOnClickListener(new CustomSizeClickListener(this));
		buttonWide.setOnClickListener(new WideClickListener(this));
		buttonNormal.setOnClickListener(new NormalClickListener(this));
		widthEditText.addTextChangedListener(new WidthTextWatcher(this));
		widthEditText.setOnClickListener(new WidthClickListener(this));
		heightEditText.addTextChangedListener(new HeightTextWatcher(this));
		heightEditText.setOnClickListener(new HeightClickListener(this));
		getCodeButton.setOnClickListener(new GetCodeClickListener(this));

		// The original backgrounds are captured before two buttons are recolored below.
		background425 = button425.getBackground();
		background480 = button480.getBackground();
		background640 = button640.getBackground();
		background960 = button960.getBackground();
		backgroundCustomSize = buttonCustomSize.getBackground();

		backgroundWide = buttonWide.getBackground();
		backgroundNormal = buttonNormal.getBackground();

		// Highlights the 425 and Wide buttons to match the initial sizeOption and aspectMode set
		// just after.
		button425.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
		buttonWide.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

		button425.requestFocus();
		sizeOption = EmbedSize._425;
		aspectMode = EmbedAspect.Wide;
		// Initial hints: width 425, height round(425 / 1.8) = 236.
		updateSizeHints();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Same package-based choice of analytics key, with the first key as the fallback.
		String flurryKey = "YOUR_FLURRY_API_KEY_1";
		if (this.getPackageName().equals("com.welletor.panoramafa"))
			flurryKey = "YOUR_FLURRY_API_KEY_2";
		else if (this.getPackageName().equals("com.welletor.bemobi"))
			flurryKey = "YOUR_FLURRY_API_KEY_3";
		else if (this.getPackageName().equals("com.welletor.panorama"))
			flurryKey = "YOUR_FLURRY_API_KEY_4";
		FlurryAgent.onStartSession(this, flurryKey);

		// Logged on each start, so returning to this screen counts again.
		FlurryAgent.logEvent("VIEW_EMBEDCODE");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Ends the session that onStart opened.
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up arrow just finishes, returning to whatever screen opened this one.
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	final void updateSizeHints()
	{
		// Width-to-height ratio: 1.8 for Wide and 1.3 for Normal.
		double ratio = aspectMode == EmbedAspect.Wide ? 1.8 : 1.3;

		if (sizeOption != EmbedSize._CUSTOM)
		{

			// Stays 0 for any enum value not listed, giving hints of 0.
			int	size		= 0;

			switch (sizeOption)
			{
				case	_425 : size = 425;
									break;
				case	_480 : size = 480;
									break;
				case	_640 : size = 640;
									break;
				case	_960 : ; size = 960;
									break;
				default :
							break;
			}
			// Math.round gives a long, narrowed to int. For example, 640 Normal gives round(492.3)
			// = 492 and 960 Wide gives round(533.3) = 533.
			int heightHint = (int) Math.round(size / ratio);

			widthEditText.setHint(String.valueOf(size));
			heightEditText.setHint(String.valueOf(heightHint));

			// Clearing both fields makes the new hints visible in place of earlier typed values.
			widthEditText.setText("");
			heightEditText.setText("");
		} else
			// is custom
			if (!hintsLocked)
			{
				int	size = 0;
				if (widthFromText)
				{
					// A null or empty width gives size 0, and so a height hint of 0.
					if ((widthEditText.getText() == null) || widthEditText.getText().toString().isEmpty())
						size = 0;
					else
						size = Integer.parseInt(widthEditText.getText().toString());
				} else
				{
					if ((widthEditText.getHint() == null) || widthEditText.getHint().toString().isEmpty())
						size = 0;
					else
						size = Integer.parseInt(widthEditText.getHint().toString());
				}

				// For example, a typed width of 1000 gives 556 in Wide (1000 / 1.8) and 769 in
				// Normal (1000 / 1.3).
				int heightHint = (int) Math.round(size / ratio);

				// In custom mode only the height hint changes; neither field's text is touched.
				heightEditText.setHint(String.valueOf(heightHint));
			}
	}
}
