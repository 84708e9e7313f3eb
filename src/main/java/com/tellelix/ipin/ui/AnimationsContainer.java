/*
 * Plays a frame animation on an ImageButton by replacing its background bitmap on a Handler loop.
 * A single AnimationsContainer makes the FramesSequenceAnimation objects, which are inner classes
 * and so need that instance, and supplies decodeStream. decodeStream reads the image size first
 * and downsamples when it exceeds the screen. start posts a runnable that decodes the next frame
 * every 1000/fps ms and reposts itself. The sequence runs once: after the last frame it shows
 * frames[0] again and stops. stop sets the flag so the next run does not repost.
 */
package com.tellelix.ipin.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class AnimationsContainer {

 
  private static AnimationsContainer mInstance;
 
//prevent instantiation
  private AnimationsContainer() { }
 
//get single instance of this class
  public static AnimationsContainer getInstance() {
   
	// Created on the first call, and later calls return the same object.
	if (mInstance == null) {
		mInstance = new AnimationsContainer();
    }
	
	return mInstance;
  
  }
 
  public class FramesSequenceAnimation {
	  
	  private int[] frames; 
	  private int index;
	  private boolean isStop;
	  /**
	   * The soft reference lets the button be collected; once it is cleared, run does nothing and
	   * the loop ends without reposting.
	   */
	  private SoftReference<ImageButton> softReferenceImageButton;
	  private long  delayMillis;
	  /**
	   * Handler() binds to the looper of the thread that builds the animation, and every frame is
	   * decoded and set on that thread.
	   */
	  private Handler handler = new Handler();
	  private Context  context;
	 
	  public FramesSequenceAnimation(Context context, ImageButton imageButton, int[] frames, int fps) {
	  
		  this.frames = frames;
	  
		  // Starts at -1, so the first getNext returns frames[0], the same frame the constructor
		  // shows. After a completed run it is left at 0, so a later start begins at frames[1].
		  index = -1;
	  
		  isStop = false;
	    
		  this.context=context;
		
 		  this.softReferenceImageButton = new SoftReference<ImageButton>(imageButton);
 		  
		  // Integer division: 12 fps gives an 83 ms delay, and fps 0 throws ArithmeticException.
		  this.delayMillis = (1000L / fps); 
 		  
		  // The first frame is shown at once, so an empty frames array throws
		  // ArrayIndexOutOfBoundsException here.
		  imageButton.setBackgroundDrawable(new BitmapDrawable(context.getResources() ,decodeStream(context,frames[0],true)));
	   
	  }
	 
	  /**
	   * With 3 frames, successive calls return frames 0, 1 and 2, then wrap to frames[0] and set
	   * isStop, which ends the loop after that frame is drawn.
	   */
	  private int getNext() {
	 
		  index++;
	 
		  if (index >= frames.length){
			  index = 0;
			  isStop = true;
		  }else{
			  isStop = false;
		  }
	 
		  return frames[index];
	 
	 }
	 
	 public synchronized void start() {
	  
		 isStop = false;
		 Runnable runnable = new Runnable() {
	    
	   
	    @Override
	    public void run() {
	     
	     ImageButton imageButton = softReferenceImageButton.get();
	     
	     if (imageButton != null) {
	    	Log.d("debug ", Long.toString(delayMillis));
	      
	    	// Frames only advance while the button is visible and the sequence is not stopped.
	    	// While it is hidden, isStop is not updated, so the loop keeps reposting without
	    	// advancing.
	    	if(imageButton.isShown() && !isStop){
	    		int imageRes = getNext();
	    		imageButton.setBackgroundDrawable(
			    		new BitmapDrawable(context.getResources() ,
			    		decodeStream(context,imageRes,true)));	    		
	    	}
	      if (!isStop) { // condition for repeat animation
	      
	    	handler.postDelayed(this,delayMillis);
	      
	    	
	    	System.out.print("delayMillis = "+ delayMillis);
	    	
	      }
	     }
	    
	    }
	   
	   };
	  
	   
	   handler.post(runnable); 
	  }
	  
	 
	  public synchronized void stop(){
	   
		  isStop=true;
	  
	  }
	 
 }
 
 public FramesSequenceAnimation createAnim(Context context, ImageButton imageButton, int[] frames, int fps) {
   return new FramesSequenceAnimation(context, imageButton, frames, fps);
 }
 
 public Bitmap decodeStream(Context context,int i_resource,boolean autoScale) {
             BitmapFactory.Options opts = new BitmapFactory.Options();
             opts.inPurgeable=true;
             try 
             {
                     // Sets inNativeAlloc by reflection when the platform has that field; if not,
                     // NoSuchFieldException is printed and decoding goes on.
                     java.lang.reflect.Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
                     field.setBoolean(opts, true);
             } 
             catch (IllegalArgumentException e) 
             {
                     e.printStackTrace();
             }
             catch (IllegalAccessException e) 
             {
                     e.printStackTrace();
             } 
             catch (NoSuchFieldException e) 
             {
                     e.printStackTrace();
             }
             InputStream is = context.getResources().openRawResource(i_resource);
             if(autoScale){
                     // The bounds pass fills outWidth and outHeight without allocating pixels.
                     opts.inJustDecodeBounds = true;
                     BitmapFactory.decodeStream(is, null, opts);
                     WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                     Display display = wm.getDefaultDisplay();
                     float realWidth,realHeight;
                     // Display.getSize is used on API 13 and above, and the older getWidth and
                     // getHeight below that.
                     if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR1){
                    	 Point size = new Point();
                    	 display.getSize(size);
                    	 realWidth = size.x;
                    	 realHeight = size.y;
                     }else{
                    	 realWidth = display.getWidth();
                    	 realHeight = display.getHeight();
                     }
                     System.out.println("width="+opts.outWidth +"," + opts.outHeight);
                     System.out.println("width="+realWidth +"," + realHeight);
                     if(opts.outWidth>realWidth||opts.outHeight>realHeight){//scale

                             // widthRatio is computed from heights and heightRatio from widths,
                             // and the larger one becomes inSampleSize. For a 1000x3000 image on a
                             // 720x1280 screen, 3000/1280 rounds up to 3 and 1000/720 to 2, so
                             // every third pixel is kept.
                             int widthRatio = (int) Math.ceil(opts.outHeight/(float)realHeight);
                             int heightRatio = (int) Math.ceil(opts.outWidth/(float)realWidth);
                             if(widthRatio>1||heightRatio>1){
                                     if(widthRatio>heightRatio){
                                             opts.inSampleSize = widthRatio;
                                     }else{
                                             opts.inSampleSize = heightRatio;
                                     }
                             }
                             System.out.println("ratio = "+ heightRatio +","+ widthRatio);
                     }
                     System.gc();
                     // The bounds pass has read the stream, so the pixels are decoded from a new one.
                     try { is.close(); } catch (IOException e) { e.printStackTrace(); }
                     is = context.getResources().openRawResource(i_resource);
             }

             opts.inJustDecodeBounds = false;
             // RGB_565 stores 2 bytes per pixel with no alpha channel.
             opts.inPreferredConfig = Bitmap.Config.RGB_565;
             opts.inPurgeable=true;
             opts.inInputShareable=true;
             Bitmap bitmap = BitmapFactory.decodeStream(is,null,opts);
             try { is.close(); } catch (IOException e) { e.printStackTrace(); }
             return bitmap;
}

 
}
