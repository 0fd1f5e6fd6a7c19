/*
 * Collects email, username, password and confirmation for sign-up, validating each field as the
 * user types and showing any message as that field's error. Each validator returns null for valid
 * input or a localized message otherwise, and validateForm reruns all four in one pass and reports
 * whether every one passed. onStart opens an analytics session and raises the keyboard on the
 * email field, and onStop ends the session. A tablet flag picks landscape or portrait and is
 * carried across recreation in the saved state.
 */
package com.welletor.panoraman.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.welletor.panoraman.AppConstants;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

public class SignupActivity extends android.support.v7.app.AppCompatActivity {

	EditText emailField;
	EditText usernameField;
	EditText passwordField;
	EditText confirmPasswordField;
	Button signupButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singup_activity);

		if (savedInstanceState != null) {
			// AppConstants.isTablet is static, so it is read back from the value written in
			// onSaveInstanceState before the orientation choice at the end of onCreate uses it.
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
		}
		
		android.support.v7.app.ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(R.string.sign_up);
		
		emailField = (EditText) findViewById(R.id.signup_editTextEmail);
		usernameField = (EditText) findViewById(R.id.signup_editTextUsername);
		passwordField = (EditText) findViewById(R.id.signup_editTextPassword);
		confirmPasswordField = (EditText) findViewById(R.id.signup_editTextPassword2);
		signupButton = (Button) findViewById(R.id.signup_buttonSignup);
		
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				emailField.setError(validateEmail(emailField.getText().toString()));
			}
		});
		usernameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				usernameField.setError(validateUsername(usernameField.getText().toString()));
			}
		});
		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				passwordField.setError(validatePassword(passwordField.getText().toString()));
				// The match depends on both fields, so editing the password also refreshes the
				// confirmation's error; "secret1" against a confirmation of "secret" shows a
				// mismatch until the two agree.
				confirmPasswordField.setError(validatePasswordMatch(confirmPasswordField.getText().toString(), passwordField.getText().toString()));
			}
		});
		confirmPasswordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				confirmPasswordField.setError(validatePasswordMatch(confirmPasswordField.getText().toString(), passwordField.getText().toString()));
			}
		});
		
		signupButton.setOnClickListener(new SignupClickListener(this));

		if (AppConstants.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics key is chosen by the installed package name and keeps this first value
		// when none of the three names match.
		String flurryKey = "YOUR_FLURRY_API_KEY";				
		if(getPackageName().equals("com.example.panoramafa")){
			flurryKey = "YOUR_FLURRY_API_KEY_FA";
		}
		else if(getPackageName().equals("com.example.partner")){
			flurryKey = "YOUR_FLURRY_API_KEY_PARTNER";			
		}
		else if(getPackageName().equals("com.example.panorama")){
			flurryKey = "YOUR_FLURRY_API_KEY_PANORAMA";			
		}
		FlurryAgent.onStartSession(this, flurryKey);
		
		emailField.requestFocus();
		
		// Showing the keyboard is posted 100 ms later on the email field's queue instead of being
		// called directly after the focus request above.
		emailField.postDelayed(new Runnable() {

			@Override
			public void run() {
				  InputMethodManager mgr = (InputMethodManager) 
						  SignupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		          	  mgr.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
				
			}
		}, 100);
		      	
	}

	@Override
	protected void onStop() {
		super.onStop();	
		// Ends the analytics session opened in onStart, so every start is paired with an end.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppConstants.isTablet);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home closes this screen; any other item returns false so default handling still
			// runs.
			finish();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Every check runs and sets its field's error even after an earlier one fails, so all invalid
	 * fields are marked at once; the result is true only when all four messages are null.
	 */
	final boolean validateForm() {
		boolean passAllInputValidation = true;
		String val = validateEmail(emailField.getText().toString());
		emailField.setError(val);
		if (val != null) passAllInputValidation = false;
		
		val = validateUsername(usernameField.getText().toString());
		usernameField.setError(val);
		if (val != null) passAllInputValidation = false;
		
		val = validatePassword(passwordField.getText().toString());
		passwordField.setError(val);
		if (val != null) passAllInputValidation = false;
		
		val = validatePasswordMatch(confirmPasswordField.getText().toString(), passwordField.getText().toString());
		confirmPasswordField.setError(val);
		if (val != null) passAllInputValidation = false;
		
		return passAllInputValidation;
	}

	private String validateEmail(String email) {		
        String errorMessage = getResources().getString(R.string.please_enter_a_valid_email_address);
        // matches() requires the whole string to fit the pattern, and null or empty input keeps
        // the message.
        if (email != null && !email.isEmpty() 
				&& Patterns.EMAIL_ADDRESS.matcher(email).matches()) {    		
			errorMessage = null;				
        }
        return errorMessage;
	}

	final String validateUsername(String username) {
        String errorMessage = getResources().getString(R.string.invalid_username_username_must_be_4_to_32_characters_long);
        boolean validUsername = true;
        
        // Length must be 4 to 32; the loop then rejects a leading digit, any space character, and
        // anything other than ASCII letters, digits and the four characters - _ ' . For example
        // "ab_c" passes, "abc" fails on length and "4abc" fails on its first character. The same
        // message is returned whichever rule fails.
        if (username == null || username.isEmpty() || username.length() < 4 || username.length() > 32)
            validUsername = false;
        else
            for(int i = 0; i < username.length(); i++) {
                char c = username.charAt(i);
                if((i == 0 && Character.isDigit(c)) || Character.isSpaceChar(c) || (!Character.isDigit(c)
                        && "abcdefghijklmnopqrstuvwxyz".indexOf(c) < 0
                        && "abcdefghijklmnopqrstuvwxyz".toUpperCase().indexOf(c) < 0
                        && "-_'.".indexOf(c) < 0)) {
                    validUsername = false;
                    break;
                }
            }

        if (username != null && !username.isEmpty() 
				&& validUsername) {    		
			errorMessage = null;				
        }
        
        return errorMessage;
	}

	final String validatePassword(String password) {
        String errorMessage = getResources().getString(R.string.your_password_is_too_short);
        
        // Any six or more characters pass; "12345" fails and "123456" passes.
        if (password != null && !password.isEmpty() 
				&& password.length() >= 6) {    		
			errorMessage = null;				
        }
        
        return errorMessage;
	}

	private String validatePasswordMatch(String password,
			String password2) {
        String errorMessage =getResources().getString(R.string.your_passwords_do_not_match) ;
        
		// Plain equality, so case and spaces count; two empty fields match here, leaving an empty
		// password to validatePassword.
		if (password.equals(password2)) {    		
			errorMessage = null;				
        }
        
        return errorMessage;
	}

}
