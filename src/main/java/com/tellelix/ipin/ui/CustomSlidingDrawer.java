/*
 * A vertical panel that slides at the bottom of a LinearLayout by moving its bottomMargin between
 * -mBottomMargin (pushed out by the slide distance) and 0 (fully shown). Touch events given to
 * onTouch go to a GestureDetector. A tap toggles the panel, a scroll drags the margin, and
 * releasing a drag past the halfway point closes it. Open, close and tap each run an AsyncMove,
 * which publishes steps from a background thread and applies them on the UI thread. Content goes
 * into an inner container through fillPanelContainer.
 */
package com.tellelix.ipin.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CustomSlidingDrawer extends LinearLayout implements GestureDetector.OnGestureListener,
View.OnTouchListener {
	private static final String TAG = "CustomSlidingDrawer";
	private int mBottomMargin;
	private int moveDistance;
	private boolean mIsScrolling;
	private float mScrollY;
	private GestureDetector mGestureDetector;
	private LinearLayout container ;
	private Button btnHandler;

	/**
	 * otherView must already hold LinearLayout.LayoutParams. Its weight of 1 makes it take the
	 * space the panel leaves. The panel starts with margin -y, pushed out by y pixels.
	 */
	public CustomSlidingDrawer(Context context,View otherView,int drawerWidth,int drawerHeight, int y ) {
		super(context);
		mBottomMargin = 0;
		mIsScrolling = false;		
		moveDistance = y;
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(false);
		
		//調整內部原始物件權重
		LayoutParams otherLP = (LayoutParams) otherView.getLayoutParams();		
		otherLP.weight = 1;
		otherView.setLayoutParams(otherLP);

		LayoutParams lp = new LayoutParams(drawerWidth,drawerHeight);
		lp.bottomMargin = - moveDistance;
		// For a positive y this stores y itself, the margin range that the scroll and step clamps
		// use.
		mBottomMargin = Math.abs(lp.bottomMargin);		
    	setLayoutParams(lp);
    	setOrientation(LinearLayout.VERTICAL);
    	container  = new LinearLayout(context);
    	container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	addView(container);
	}

	public void fillPanelContainer(View v){
		container.addView(v);
	}


	/**
	 * Opens only from a negative margin. The step equals mBottomMargin, so the ceiling rule in
	 * AsyncMove gives one step, which the clamp caps at 0.
	 */
	public void OpenSliding() {
	    mScrollY = 0;
	    mIsScrolling = false;
		LayoutParams lp = (LayoutParams) getLayoutParams();
		if(lp.bottomMargin < 0 ){
	    	new AsyncMove().execute(moveDistance);
		}
	}
	
	public void CloseSliding() {
	    mScrollY = 0;
	    mIsScrolling = false;
		LayoutParams lp = (LayoutParams) getLayoutParams();
		// A margin of 0 counts as open, and closing takes one step of -moveDistance that is capped
		// at -mBottomMargin.
		if(lp.bottomMargin >=  0 ){
	    	new AsyncMove().execute(-moveDistance);
		}
		
	}
	

	@Override
	public boolean onDown(MotionEvent e) {
		mScrollY = 0;
        mIsScrolling = false;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Toggles the panel: any negative margin opens it, and 0 closes it.
		LayoutParams lp = (LayoutParams) getLayoutParams();
		if(lp.bottomMargin < 0 ){
			new AsyncMove().execute(moveDistance);
		}else if(lp.bottomMargin >=  0 ){
			new AsyncMove().execute(-moveDistance);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		mIsScrolling = true;
		mScrollY += distanceY;
		LayoutParams lp = (LayoutParams) getLayoutParams();
		// distanceY is positive when the finger moves up. mScrollY is the total since onDown and
		// picks the direction; each event adds its own distanceY. Both branches clamp the margin
		// to [-mBottomMargin, 0].
		if (lp.bottomMargin < -1 && mScrollY > 0) {
			lp.bottomMargin = Math.min(lp.bottomMargin + (int) distanceY, 0);
			setLayoutParams(lp);
		} else if (lp.bottomMargin > -mBottomMargin && mScrollY < 0) {
			lp.bottomMargin = Math.max(lp.bottomMargin + (int) distanceY, -mBottomMargin);
			setLayoutParams(lp);
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {    
		// Only a release that follows a drag is checked. With mBottomMargin 300, a margin below
		// -150 closes the panel, and otherwise it stays where it was dragged.
		if (event.getAction() == MotionEvent.ACTION_UP && mIsScrolling) {
			LayoutParams lp = (LayoutParams) getLayoutParams();
			if (lp.bottomMargin < -mBottomMargin / 2) {
				new AsyncMove().execute(-moveDistance);
			}
		}
		
		return mGestureDetector.onTouchEvent(event);
		
    }
	
	
	
	/**
	 * doInBackground only counts steps; onProgressUpdate runs on the UI thread, where the layout
	 * params may be changed.
	 */
	class AsyncMove extends AsyncTask<Integer, Integer, Void> {
	    @Override
	    protected Void doInBackground(Integer... params) {
	    	Log.e(TAG,"AsyncMove doInBackground");
	    	int times;
	        // times is ceil(mBottomMargin / |step|). 200/200 gives 1 and 250/100 gives 3. A step
	        // of 0 throws ArithmeticException.
	        if (mBottomMargin % Math.abs(params[0]) == 0) {
	            times = mBottomMargin / Math.abs(params[0]);
	        } else {
	            times = mBottomMargin / Math.abs(params[0]) + 1;
	        }
	        for (int i = 0; i < times; i++) {
	            // Each call republishes the same step value with no pause between calls.
	            publishProgress(params);
	        }
	        return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	
	    	Log.e(TAG,"AsyncMove onProgressUpdate");
	        LayoutParams lp = (LayoutParams) getLayoutParams();
	        // Each step is clamped so the margin never leaves [-mBottomMargin, 0].
	        if (values[0] < 0) {
	            lp.bottomMargin = Math.max(lp.bottomMargin + values[0], -mBottomMargin);
	        } else {
	            lp.bottomMargin = Math.min(lp.bottomMargin + values[0], 0);
	        }
	        setLayoutParams(lp);
	    }
	}	
}
