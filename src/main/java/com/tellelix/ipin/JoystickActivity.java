/*
 * Hosts the joystick lock screen full screen, with the screen kept on, in a bottom tab host whose
 * one tab holds JoystickLockFragment. The tab's indicator button doubles as a gesture pad: an
 * upward drag in its middle band opens the fragment's sliding panel, and a tap in that band
 * finishes the activity. The back key is ignored. onStart sets the application variable isJoystick
 * to "1" each time the activity becomes visible.
 */
package com.tellelix.ipin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;

import com.tellelix.ipin.ui.BottomFragmentTabHost;
import com.tellelix.ipin.util.ApplicationHelper;

/**
 * JoystickActivity: 搖桿模式主界面，包含一個tab
 */
public class JoystickActivity extends FragmentActivity {

	private BottomFragmentTabHost bottomFragmentTabHost;
	/**
	 * Keeps this activity reachable from the anonymous touch listener for the fragment lookup.
	 */
	private FragmentActivity activity;
	private ApplicationHelper appHelper;
	private SlidingDrawer mDrawer;
	private float ActionDownY , ActionDownX , ActionMoveY ,ActionMoveX , ActionUpY ,ActionUpX=0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag come before setContentView, since a feature
		// cannot be requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//確認螢幕不會休眠
		activity = this;
		appHelper = (ApplicationHelper) this.getApplicationContext();
		bottomFragmentTabHost = (BottomFragmentTabHost) findViewById(android.R.id.tabhost);
		bottomFragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);	
		bottomFragmentTabHost.addTab(bottomFragmentTabHost.newTabSpec("tab1").setIndicator(createIndicatorView(R.layout.main_menu_bottom_button)),JoystickLockFragment.class, null);
		
		// Restores a tab chosen elsewhere through the shared maintab_tag variable; with no value
		// the first tab stays current.
		if(appHelper.getApplicationVariable("maintab_tag") != null){
			String mainTabTag = (String) appHelper.getApplicationVariable("maintab_tag");
			bottomFragmentTabHost.setCurrentTabByTag(mainTabTag);
		}

	}

	private View createIndicatorView(int rid) {
		View tabIndicator = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(rid, null);
		ImageButton imageButton = (ImageButton) tabIndicator.findViewById(R.id.menuBottomImageButton);
		imageButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//掌握按下的位置
					ActionDownX = event.getX();
					ActionDownY = event.getY();
					
					break;
				
				case MotionEvent.ACTION_MOVE:
					ActionMoveY = event.getY();
					//抓取螢幕像素，用來計算拖曳範圍
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// An upward drag of more than 10 px from the press opens the panel, but only
					// while x lies between 135 and screen width minus 135. On a 1080 px screen
					// that band runs from 135 to 945, exclusive. The check can fire on every move
					// event of one drag.
					if(ActionDownY - ActionMoveY > 10 && event.getX()>135 && event.getX()<(dm.widthPixels - 135))
					{
						// The cast relies on the only tab added in onCreate holding a
						// JoystickLockFragment.
						JoystickLockFragment LockFragment = (JoystickLockFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
						LockFragment.OpenSliding();
	
					}
					break;
					
				case MotionEvent.ACTION_UP:
					//掌握放開的位置
					ActionUpX = event.getX();
					ActionUpY = event.getY();
					DisplayMetrics dm1 = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm1);
					// A release within 10 px of the press on both axes counts as a tap, and inside
					// the same middle band it closes the activity.
					if(Math.abs(ActionDownX - ActionUpX)< 10 && Math.abs(ActionDownY - ActionUpY)< 10
							&& event.getX()>135 && event.getX()<(dm1.widthPixels - 135)
							)
					{
						finish();
					}
					break;
				}
				return false;
			}
		});
		return tabIndicator;
	}

	@Override
	protected void onStart() {
		super.onStart();
		appHelper.setApplicationVariable("isJoystick" , "1");
	}
	@Override
    public void onBackPressed() 
	{
       
    }
	
	

}
