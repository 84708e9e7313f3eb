/*
 * Shows the about screen and, when OK is tapped, decides where the app goes next. If the "don't
 * show" box is ticked, "DonnotShow" is set to "1". If no "isFirst" value is stored yet, the value
 * is set and BlankActivity opens with the extra start="1". Otherwise MainActivity opens. The
 * activity finishes itself in both cases.
 */
package com.tellelix.ipin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.tellelix.ipin.util.ApplicationHelper;

public class AboutActivity extends Activity {
	private ApplicationHelper app;
	private Activity activity;
	private ImageButton imageButton1;
	private CheckBox DonnotShowCheck;
	/**
	 * Starts true and is cleared in the click handler once a stored "isFirst" value is found, so
	 * only a run without that value takes the BlankActivity route.
	 */
	private boolean isFirst = true;

	SharedPreferences sharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		activity = this;
		app = (ApplicationHelper) getApplicationContext();
		
		imageButton1 = (ImageButton) findViewById(R.id.OKImageButton);
		DonnotShowCheck = (CheckBox) findViewById(R.id.DonnotShowcheckBox);
		
		imageButton1.setOnClickListener(new View.OnClickListener() { 
    		@Override 
    		public void onClick(View v) { 
    			Bundle bundle;
    			if (DonnotShowCheck.isChecked()){
    				app.setPreferencesVariable("DonnotShow", "1");
    			}
    			if (app.getPreferencesVariable("isFirst") != null){
    				isFirst = false;
    			}
    			// The marker is written before leaving, so every later tap, in this run or a later
    			// one, finds it and opens MainActivity instead.
    			if (isFirst){
    				app.setPreferencesVariable("isFirst", "1");
        			Intent intent = new Intent(AboutActivity.this,BlankActivity.class);
        			bundle = new Bundle();
    				bundle.putString("start", "1");
    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				intent.putExtras(bundle);
    				startActivity(intent);
    			} else {
    				Intent intent = new Intent(AboutActivity.this,MainActivity.class);
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        			startActivity(intent);
    			}
    			finish(); 
    		} 
    	});
	}
}
