/*
 * Shows the activity_helppic layout and nothing else.
 */
package com.tellelix.ipin;

import android.app.Activity;
import android.os.Bundle;

public class HelpPicActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helppic);				
		
	}
}
