package com.tellelix.ipin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;

import com.tellelix.ipin.ui.AnimationsContainer;
import com.tellelix.ipin.util.ApplicationHelper;

/**
 * Launcher: plays the logo frames once, then opens AboutActivity, or MainActivity when the user
 * ticked "DonnotShow" on the about screen.
 */
public class LogoActivity extends Activity {
	private static final int[] FRAMES = {R.drawable.ipin_mo_00, R.drawable.ipin_mo_01,
			R.drawable.ipin_mo_02, R.drawable.ipin_mo_03};
	private static final int FPS = 8;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);
		ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton);
		AnimationsContainer.getInstance().createAnim(this, imageButton, FRAMES, FPS).start();
		// The sequence shows each frame once and ends back on the first.
		handler.postDelayed(new Runnable() {
			public void run() {
				ApplicationHelper app = (ApplicationHelper) getApplicationContext();
				Class<?> next = "1".equals(app.getPreferencesVariable("DonnotShow")) ? MainActivity.class : AboutActivity.class;
				Intent intent = new Intent(LogoActivity.this, next);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}, (FRAMES.length + 1) * 1000L / FPS);
	}
}
