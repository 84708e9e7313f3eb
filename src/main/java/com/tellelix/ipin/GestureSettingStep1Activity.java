/*
 * Lets the user pick, by flinging on a gesture overlay, which of four direction labels read page
 * up and which read page down. Two flags hold the choice: NextPageRight for the horizontal axis
 * and NextPageDown for the vertical axis. onCreate loads them from application preferences,
 * onFling changes them, and both are saved back as "1" or "0" after each fling. onTouch feeds
 * overlay touches to a GestureDetector, which calls onFling. A looping four-frame animation plays
 * in the image view as a hint.
 */
package com.tellelix.ipin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelix.ipin.util.ApplicationHelper;

public class GestureSettingStep1Activity extends Activity implements View.OnTouchListener,GestureDetector.OnGestureListener {
            
	SharedPreferences sharedPreferences;
    private TextView gesture_textview_up;
    private TextView gesture_textview_left;
    private TextView gesture_textview_down;
    private TextView gesture_textview_right;
	private ApplicationHelper app;
	private ImageView imageDesktop = null;
    private ImageView image = null;
    private AnimationDrawable animationDrawable = null;
	private String SetGestureStr;
	GestureDetector det;
    GestureOverlayView gov; 
    /**
     * True makes the right label read page down and the left one page up; false swaps them. It
     * stays true when no preference is stored.
     */
    public boolean NextPageRight = true;
    /**
     * True makes the down label read page down and the up label page up; false swaps them. It
     * stays true when no preference is stored.
     */
    public boolean NextPageDown = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesturesettingstep1);
        image = (ImageView) findViewById(R.id.imageView1);
        app = (ApplicationHelper) getApplicationContext();

        animationDrawable = new AnimationDrawable();
        // Adds drawables run00 to run03 by resource name at 300 ms each, so one loop lasts 1.2 s.
        // A missing name gives id 0, and getDrawable then throws Resources.NotFoundException.
        for (int i = 0; i < 4; i++)
        {
            int id = getResources().getIdentifier("run0" + i, "drawable", "com.tellelix.ipin");
            System.out.println("ID:" + id);
            animationDrawable.addFrame(getResources().getDrawable(id), 300);
        }
        animationDrawable.setOneShot(false);
       
       
        // Only onTouch below feeds this detector, and it reports gestures back to this activity's
        // listener methods, onFling in particular.
        det = new GestureDetector(this);
        gov = (GestureOverlayView)findViewById(R.id.gestures);
        gov.setOnTouchListener(this);
        
        gesture_textview_up = (TextView)findViewById(R.id.gesture_textview_up);
        gesture_textview_left = (TextView)findViewById(R.id.gesture_textview_left);
        gesture_textview_down = (TextView)findViewById(R.id.gesture_textview_down);
        gesture_textview_right = (TextView)findViewById(R.id.gesture_textview_right);
        
        image.setImageDrawable(animationDrawable);
        animationDrawable.start();
     
        // A stored value of exactly "1" sets the flag and any other stored string clears it. A
        // missing key keeps the default of true, and the same rule applies to NextPageDown.
        if(app.getPreferencesVariable("NextPageRight")!= null){
        	
        		if(app.getPreferencesVariable("NextPageRight").equals("1"))  
        			NextPageRight = true;
        		else
        			NextPageRight = false;
        }
        		
		if(app.getPreferencesVariable("NextPageDown")!= null){
			if( app.getPreferencesVariable("NextPageDown").equals("1"))  
				NextPageDown = true;
			else  
				NextPageDown = false;
		}

 			
 			
	   		// Each flag sets the labels of one axis, with page up in light blue and page down in
	   		// yellow. For example, NextPageDown false with NextPageRight true makes up and right
	   		// read page down, and left and down read page up. This block must match the one in
	   		// onFling so the screen shows the same mapping before and after a fling.
	   		if(NextPageDown&& NextPageRight){
	   			gesture_textview_up.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_up.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_left.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_left.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_down.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_down.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_right.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_right.setTextColor(Color.rgb(255, 255, 00));
	   			
	   		}else if(!NextPageDown&& NextPageRight){
	   			gesture_textview_up.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_up.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_left.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_left.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_down.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_down.setTextColor(Color.rgb(119, 187,255));
	   			gesture_textview_right.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_right.setTextColor(Color.rgb(255, 255, 00));
	   			
	   		}else if(NextPageDown&&!NextPageRight){
	   			gesture_textview_up.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_up.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_left.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_left.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_down.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_down.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_right.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_right.setTextColor(Color.rgb(119, 187, 255));
	   			
	   		}else{
	   			gesture_textview_up.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_up.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_left.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_left.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_down.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_down.setTextColor(Color.rgb(119, 187,255));
	   			gesture_textview_right.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_right.setTextColor(Color.rgb(119, 187,255));
	   			
	   		}
 			

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the overlay still handle the touch itself; the detector only
		// observes it.
		det.onTouchEvent(event);
        return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// e1 is the press and e2 the last move. Horizontal movement is tested first, so a diagonal
		// fling with more than 25 px across changes only NextPageRight. Start x 300 and end x 200
		// gives 100 > 25, a leftward fling, which clears the flag. A fling within ±25 px on both
		// axes changes neither flag but still relabels and resaves.
		if (e1.getX() - e2.getX() > 25) {
			NextPageRight = false;
		
			} else if (e1.getX() - e2.getX() < -25) {
				NextPageRight = true;
				
			} else if (e1.getY() - e2.getY()> 25) {
				NextPageDown = false;
				
			} else if (e1.getY() - e2.getY() < -25) {
				NextPageDown = true;
				
			} 
			// This block redraws the same label mapping as onCreate from the updated flags.
			if(NextPageDown&& NextPageRight){
	   			gesture_textview_up.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_up.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_left.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_left.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_down.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_down.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_right.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_right.setTextColor(Color.rgb(255, 255, 00));
	   			
	   		}else if(!NextPageDown&& NextPageRight){
	   			gesture_textview_up.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_up.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_left.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_left.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_down.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_down.setTextColor(Color.rgb(119, 187,255));
	   			gesture_textview_right.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_right.setTextColor(Color.rgb(255, 255, 00));
	   			
	   		}else if(NextPageDown&&!NextPageRight){
	   			gesture_textview_up.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_up.setTextColor(Color.rgb(119, 187, 255));
	   			gesture_textview_left.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_left.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_down.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_down.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_right.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_right.setTextColor(Color.rgb(119, 187, 255));
	   			
	   		}else{
	   			gesture_textview_up.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_up.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_left.setText(R.string.gesture_activity_pagedown);
	   			gesture_textview_left.setTextColor(Color.rgb(255, 255, 00));
	   			gesture_textview_down.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_down.setTextColor(Color.rgb(119, 187,255));
	   			gesture_textview_right.setText(R.string.gesture_activity_pageup);
	   			gesture_textview_right.setTextColor(Color.rgb(119, 187,255));
	   			
	   		}
			// Both flags are written after every fling, in the "1"/"0" form that onCreate parses,
			// so the mapping survives a restart of the activity.
			if(NextPageDown ){
				app.setPreferencesVariable("NextPageDown", "1");
			}
			else {
				app.setPreferencesVariable("NextPageDown", "0");
			}
			if(NextPageRight )
				app.setPreferencesVariable("NextPageRight", "1");
			else 
				app.setPreferencesVariable("NextPageRight", "0");
			
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
