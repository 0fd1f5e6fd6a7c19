/*
 * Shows the edit confirmation layout and attaches save and discard click listeners, each
 * constructed with this activity.
 */
package com.welletor.panoraman.ui;

import android.os.Bundle;
import android.widget.Button;

import com.welletor.panoramaf.R;

public class EditConfirmation extends android.support.v7.app.AppCompatActivity {

	private Button saveButton;
	private Button discardButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_confirmation);
		
		saveButton = (Button) findViewById(R.id.buttonEditConfirmationSave);
		discardButton = (Button) findViewById(R.id.buttonEditConfirmationDiscard);
		
		// Click behavior lives in these listener objects, which keep a reference to this activity.
		saveButton.setOnClickListener(new SaveClickListener(this));
		discardButton.setOnClickListener(new DiscardClickListener(this));
	}
}
