/*
 * Activity that shows its layout and finishes at once, closing as soon as it opens.
 */
package com.dordarel.dspmanagerfree;

import android.app.Activity;
import android.os.Bundle;

public class ExitMan extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit_man);
		finish();
	}

}
