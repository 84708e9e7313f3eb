package com.tellelix.ipin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Test screen opened from SetupActivity; it only shows its layout.
 */
public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
	}
}
