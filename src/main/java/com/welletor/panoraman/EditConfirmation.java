/*
 * Asks the user to confirm an edit: Save finishes with RESULT_OK and Discard with
 * RESULT_FIRST_USER, so the caller's onActivityResult can tell them apart, while leaving any other
 * way returns the default RESULT_CANCELED.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welletor.panoramaf.R;

public class EditConfirmation extends  android.support.v7.app.AppCompatActivity  {
	private Button saveButton, discardButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_confirmation);
	    
	    saveButton = (Button) findViewById(R.id.buttonEditConfirmationSave);
	    discardButton = (Button) findViewById(R.id.buttonEditConfirmationDiscard);
	    
	    saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	    
	    discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
	}
}
