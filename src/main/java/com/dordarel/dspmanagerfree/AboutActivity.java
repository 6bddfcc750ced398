/*
 * Shows the about screen by inflating its layout when the activity is created.
 */
package com.dordarel.dspmanagerfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's about text.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

}
