/*
 * Turns touches into remote-control commands sent two ways: text packets over TCP to the address
 * stored as "server_ip", and byte writes to characteristics of app.switchService through
 * app.mBluetoothLeService. Swipes on the background go through GestureListener and become pageup
 * or pagedown. Pressing the background plays a looping sound at full music volume until the finger
 * lifts. Inside the sliding drawer, contentImageView works as a touchpad: movement becomes
 * relative mouse motion, short taps become left clicks, a second finger holds and releases the
 * button, and long presses become right clicks. The touchpad fields lastX, lastY, lastDownTime,
 * longPressTime and moveCount are shared between the content touch listener and
 * TouchpadGestureListener, and the touchpad's ACTION_UP resets them. The handlers rely on
 * activity, app and tcp, which onActivityCreated sets, and updateTimer runs once a second from
 * then until onDestroyView.
 */
package com.tellelix.ipin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tellelix.ipin.config.SysConfig;
import com.tellelix.ipin.util.ApplicationHelper;
import com.tellelix.ipin.util.Tcp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;

@SuppressLint("NewApi")
public class JoystickLockFragment extends Fragment {
	
	/**
	 * Created in onActivityCreated with timeOut and used for every text command this fragment
	 * sends.
	 */
	private Tcp tcp;
	/**
	 * Passed to the Tcp constructor and not read anywhere else here.
	 */
	private int timeOut = 5000;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * updateTimer and the arrow-hiding runnables run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by MusicIntentReceiver from the headset broadcast's "state" extra.
	 */
	private boolean isPluggedHeadset = false;
	private MusicIntentReceiver musicIntentReceiver;
	private Context context;
	private FragmentActivity activity;
	private View activityView;
	private ImageView ActiveImageView, circleImageView, topImageView,bottomImageView,leftImageView,rightImageView,contentImageView,triangleImageView;
	private ApplicationHelper app;
	private AnimationDrawable animationDrawable;
	/**
	 * Static, so every instance of this fragment shares one player. onDown creates it, and the
	 * background ACTION_UP, onSingleTapUp or onCompletion release it and set it back to null.
	 */
	public static MediaPlayer laserMediaPlayer = null;
	/**
	 * Music stream volume saved in onDown just before it is raised to the maximum.
	 */
	private int originalVolume;
	private boolean isRunTime = true;
	/**
	 * gestureDetector handles swipes and presses on the background; touchpadGestureDetector handles
	 * the touchpad area inside the drawer.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
	private final GestureDetector touchpadGestureDetector = new GestureDetector(new TouchpadGestureListener());
	
	private TextView timeTextView;
	private ImageView SlidingCloseBtn;
	private SlidingDrawer mDrawer;
	/**
	 * Kept in step by the drawer's open and close listeners. It blocks background gestures while
	 * true and lets the touchpad arm its timers.
	 */
	public boolean isSlidingDrawerOpen = false;
	/**
	 * The previous touchpad position. 0 means there is no earlier sample, so the first move after
	 * a reset gives a zero delta.
	 */
	public float lastX=0,lastY=0;
	/**
	 * lastDownTime times a tap and longPressTime arms a right click; both are set in
	 * TouchpadGestureListener.onDown, and 0 means not armed. durationTime holds the last computed
	 * interval.
	 */
	public long lastDownTime=0,durationTime=0,longPressTime=0;
	/**
	 * Counts touchpad move events since the last reset. Taps and right clicks count only while
	 * this stays under 6.
	 */
	public int moveCount=0;
	/**
	 * BLEPass counts moves since the last BLE mouse report. BLE_X and BLE_Y add up the scaled
	 * deltas until that report is written.
	 */
	public int BLEPass=0,BLE_X=0,BLE_Y=0;
	/**
	 * True between the second finger going down and lifting, so move reports carry button byte 1
	 * and act as a drag.
	 */
	public boolean isLongClick=false;
	/**
	 * Looked up from app.switchService on first use and then cached for later writes.
	 */
	BluetoothGattCharacteristic gattCharacteristic_Mouse, gattCharacteristic_Keyboard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is inflated only once and reused on later calls. onDestroyView detaches it from
		// its old parent so it can be attached again.
		if (activityView == null) {
			activityView = inflater.inflate(R.layout.fragment_joystick, container, false);
		}
			
		ActiveImageView = (ImageView)activityView.findViewById(R.id.ActiveImageView);

		circleImageView = (ImageView)activityView.findViewById(R.id.circleImageView);
		topImageView = (ImageView)activityView.findViewById(R.id.topImageView);
		leftImageView = (ImageView)activityView.findViewById(R.id.leftImageView);
		rightImageView = (ImageView)activityView.findViewById(R.id.rightImageView);
		bottomImageView = (ImageView)activityView.findViewById(R.id.bottomImageView);
		triangleImageView = (ImageView)activityView.findViewById(R.id.triangleImageView);
		contentImageView = (ImageView)activityView.findViewById(R.id.content);
		timeTextView = (TextView)activityView.findViewById(R.id.timeTextView);
		// The return value of the superclass call is ignored; activityView is the view returned.
		super.onCreateView(inflater, container, savedInstanceState);

		// Background touches reach gestureDetector only for DOWN, MOVE and UP. Other actions
		// return false.
		activityView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				 // While the drawer is open, background touches return false and never reach
				 // gestureDetector, so swipes there send no page commands.
				 if( !isSlidingDrawerOpen){
				   switch (event.getAction()) {
                   case MotionEvent.ACTION_DOWN: {
                           result = gestureDetector.onTouchEvent(event);
                           break;
                   }
                   case MotionEvent.ACTION_MOVE: {
                           result = gestureDetector.onTouchEvent(event);
                           break;
                   }
                    
                   case MotionEvent.ACTION_UP:{
                   	   
                	   Log.d("debug","onUP");
                   	   // Restores the unlit drawables that onDown swapped in.
                   	   circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle));
                   	   triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle));

                	   // The static player is released and nulled so onDown can create a fresh
                	   // one. Only one instance exists at a time. The music volume goes back to
                	   // what it was before the press.
                	   if(laserMediaPlayer != null && laserMediaPlayer.isPlaying())
                  		{
                	   		laserMediaPlayer.seekTo(0);
                	   		laserMediaPlayer.stop();
                  			laserMediaPlayer.release();
                  			laserMediaPlayer = null;
                  			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                  		}  
                      	// UP still goes to the detector, so onFling and onSingleTapUp can run
                      	// after the sound has stopped.
                      	result = gestureDetector.onTouchEvent(event);
                       break;
                   }
                   default:
                           break;
				   }
				 }
				return result;
			}
		});
	    contentImageView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				   // getAction() is compared whole, so a second finger matches only through the
				   // ACTION_POINTER_2_* constants, which are the pointer actions with pointer
				   // index 1.
				   if(event.getAction()==MotionEvent.ACTION_MOVE){

					   float upX = event.getX();
					   float upY = event.getY();
					   float moveX,moveY;			  
					   // Dragging into the top 150 pixels of the touchpad closes the drawer, and
					   // the move is not reported.
					   if(upY<150){
						   CloseSliding();
						   return true;
					   }
					   // Example: with lastX=100 and upX=112, moveX is 12. A real coordinate of
					   // exactly 0 also reads as no earlier sample.
					   if(lastX==0)
						   moveX=0;
					   else
						   moveX=upX-lastX;
					   lastX=upX;
					   if(lastY==0)
						   moveY=0;
					   else
						   moveY=upY-lastY;
					   lastY=upY;
					   if(moveX!=0 || moveY !=0){
						   // After more than 6 moves both timestamps are cleared. The later
						   // ACTION_UP then skips the click path, and the long-press check fails
						   // because longPressTime is 0.
						   if(moveCount>6){
							   lastDownTime=0;
	  						   longPressTime=0;
						   }   
						   // Y is scaled down by 1.5 before it is sent. For example, moveY=9 gives
						   // 6, and the same scaling goes into the TCP text.
						   int Send_X = Math.round(moveX);
						   int Send_Y = (int) Math.round(moveY/1.5);
						   // Report layout is [button, dx, dy]. Byte 0 stays 0 (no button) unless
						   // isLongClick sets it to 1.
						   byte[] value1 = new byte[3];
						   value1[1] = 5;
						   BLE_X +=  Send_X;
						   BLE_Y +=  Send_Y;
						   
						   if (app.switchService != null) {
									  if (gattCharacteristic_Mouse == null) {
											gattCharacteristic_Mouse = app.switchService
													.getCharacteristic(UUID
															.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
										}
									  		// The BLE write happens only on every second move
									  		// event that has a nonzero delta. The bytes written
									  		// are BLE_X and BLE_Y, the motion summed since the
									  		// last write, and the counter and sums then return
									  		// to 0.
									  		BLEPass++;
								  		   if(BLEPass>=2){
									  		   if(isLongClick)
									  			   value1[0] = 1; 
									  		   // The byte cast keeps the low 8 bits, so a sum
									  		   // outside -128..127 wraps. For example, BLE_X=130 is
									  		   // sent as -126. Moves of +12 then +5 send 17 on the
									  		   // second event.
									  		   value1[1] = (byte) (BLE_X); 
									  		   value1[2] = (byte) (BLE_Y);
											   gattCharacteristic_Mouse.setValue(value1);
											   gattCharacteristic_Mouse
														.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
											   app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);
		                                         
											   BLEPass=0; 
											   BLE_X=0; 
											   BLE_Y=0;
								  		   }
								  
							   }
						  
						   try {
							   // The TCP text "dx,dy" goes out on every move with a nonzero delta,
							   // unlike the BLE report. moveCount grows even when no server_ip is
							   // set, but not when the send throws.
							   if(app.getApplicationVariable("server_ip")!=null)
								   tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(),String.valueOf(Math.round(moveX))+","+Math.round(moveY/1.5));
							   moveCount++;
						   } catch (UnknownHostException e) {
								e.printStackTrace();
						   } catch (IOException e) {
								e.printStackTrace();
						   }
						  
					   }
					   
				   }else if(event.getAction()==MotionEvent.ACTION_UP){
					   
					   System.out.println("ACTION_UP ="+moveCount+","+lastDownTime+","+System.currentTimeMillis());
					   //判斷click
					   if(lastDownTime>0){
						   durationTime=System.currentTimeMillis()-lastDownTime;
						   // Example: down at t and up at t+60 ms with 2 moves sends a left click.
						   // Up at t+150 ms, or at t+5 ms, sends nothing.
						   if(moveCount<6 && durationTime>10 && durationTime<100){
							   try {
								   if(app.getApplicationVariable("server_ip")!=null)
									   tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(),"leftmouse");
								   
							   } catch (UnknownHostException e) {
									e.printStackTrace();
							   } catch (IOException e) {
									e.printStackTrace();
							   }
						   
					        // The tap also sends a BLE press/release pair. The 50 ms sleep keeps
					        // press and release as separate writes and holds the touch thread for
					        // that time.
					        byte[] value1 = new byte[3];
						    // Byte 0 = 1 presses the button with zero motion, and byte 0 = 0 after
						    // the sleep releases it.
						    value1[0] = 1;
							if (app.switchService != null) {
								if (gattCharacteristic_Mouse == null) {
									gattCharacteristic_Mouse = app.switchService
										.getCharacteristic(UUID
												.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
							}
							gattCharacteristic_Mouse.setValue(value1);
							gattCharacteristic_Mouse
									.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							app.mBluetoothLeService
									.writeCharacteristic(gattCharacteristic_Mouse);
							  try {
								  	Thread.sleep(50);
								  	
							    } catch (InterruptedException e) {

							    }
							  value1[0] = 0;
								gattCharacteristic_Mouse.setValue(value1);
								gattCharacteristic_Mouse
										.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								app.mBluetoothLeService
										.writeCharacteristic(gattCharacteristic_Mouse);
							}
						   }
					   }
					   // Resets every touchpad field, so the next gesture starts with a zero delta
					   // and an unarmed timer.
					   lastX=0;
					   lastY=0;
					   lastDownTime=0;
					   moveCount=0;
					   longPressTime=0;

				   }
				   else if(event.getAction()==MotionEvent.ACTION_POINTER_2_DOWN){
					   try {	   
						   if(app.getApplicationVariable("server_ip")!=null)
							   tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(),"longclick");
					   } catch (UnknownHostException e) {
							e.printStackTrace();
					   } catch (IOException e) {
							e.printStackTrace();
					   }
					   // The button stays pressed until ACTION_POINTER_2_UP, and moves in the
					   // meantime carry byte 0 = 1 as a drag.
					   isLongClick=true;
					   byte[] value1 = new byte[3];
					    value1[0] = 1;
						if (app.switchService != null) {
							if (gattCharacteristic_Mouse == null) {
								gattCharacteristic_Mouse = app.switchService
									.getCharacteristic(UUID
											.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
						}
						gattCharacteristic_Mouse.setValue(value1);
						gattCharacteristic_Mouse
								.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService
								.writeCharacteristic(gattCharacteristic_Mouse);
						}
				   }
				   else if(event.getAction()==MotionEvent.ACTION_POINTER_2_UP){
			        try {
			        	if(app.getApplicationVariable("server_ip")!=null)
			        		tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(),"cancelclick");
			        } catch (UnknownHostException e) {
			        		e.printStackTrace();
			        } catch (IOException e) {
			        		e.printStackTrace();
			        }
			        isLongClick=false;
					   // An all-zero report releases the button with no motion.
					   byte[] value1 = new byte[3];
						if (app.switchService != null) {
							if (gattCharacteristic_Mouse == null) {
								gattCharacteristic_Mouse = app.switchService
									.getCharacteristic(UUID
											.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
						}
						gattCharacteristic_Mouse.setValue(value1);
						gattCharacteristic_Mouse
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService
							.writeCharacteristic(gattCharacteristic_Mouse);
						}
				   }else{
					   // ACTION_DOWN and any unmatched action reach touchpadGestureDetector only.
					   // MOVE and UP are handled above and never passed on, so the moveCount and
					   // longPressTime checks in TouchpadGestureListener do the gating.
					   return touchpadGestureDetector.onTouchEvent(event);
				   }
				   // Every touchpad action handled above is consumed.
				   return true;	   
			}	   });

		SlidingCloseBtn = (ImageView) activityView.findViewById(R.id.down2uphandle);
		mDrawer=(SlidingDrawer)activityView.findViewById(R.id.slidingdrawer);
		// These listeners are the only places that change isSlidingDrawerOpen, and they run after
		// the drawer has finished opening or closing.
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {     
			 public void onDrawerOpened() {    
			 isSlidingDrawerOpen=true;
			}
		});     		
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {  
			  public void onDrawerClosed() {
				  isSlidingDrawerOpen=false;
			}
		});
		return activityView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// activity, app and tcp are all null until this runs. The cast works only if the
		// application object is an ApplicationHelper.
		activity = getActivity();
		context = activity.getBaseContext();
		app = ((ApplicationHelper) activity.getApplicationContext());
		tcp = new Tcp(timeOut, app);
		musicIntentReceiver = new MusicIntentReceiver();
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
		// right after it registers.
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		activity.registerReceiver(musicIntentReceiver, filter);
		
		// The first tick comes after 10 ms, and after that updateTimer posts itself again every
		// second.
		handler.postDelayed(updateTimer, 10L);
		
		// When "start_time" is set, window brightness is lowered to 38/255, about 0.15 of full.
		if( app.getApplicationVariable("start_time") != null) {
			WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();
			layoutpars.screenBrightness = 38/255.0f;
			activity.getWindow().setAttributes(layoutpars);
		}
	}
	
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();

        // activityView is reused by onCreateView, so it must leave its old parent first, or
        // attaching it again would fail.
        ViewGroup parentViewGroup = (ViewGroup) activityView.getParent();
        if (parentViewGroup != null) {
        	parentViewGroup.removeView(activityView);
        }
        // These pair with registerReceiver and the timer's first post in onActivityCreated.
        activity.unregisterReceiver(musicIntentReceiver);
        handler.removeCallbacks(updateTimer);
       
    }

	/**
	 * Shows the "showcountdowntime" value, or an empty string when it is missing. When the
	 * "OpenLockSliding" preference is "1", it opens the drawer once and writes "0" so later ticks
	 * do not open it again.
	 */
	private Runnable updateTimer = new Runnable() {
		public void run() {
			if( app.getApplicationVariable("showcountdowntime") != null) {
				timeTextView.setText(app.getApplicationVariable("showcountdowntime").toString());
			} else {
				timeTextView.setText("");
			}
			
			if( app.getPreferencesVariable("OpenLockSliding") != null && app.getPreferencesVariable("OpenLockSliding").equals("1")) {
				mDrawer.open();
				app.setPreferencesVariable("OpenLockSliding", "0");
			}
			
			handler.postDelayed(this, 1000L);
		}
	};
	
	/**
	 * Both direction flags start true and are refreshed from preferences on every fling. A missing
	 * preference keeps the value from the previous fling.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener  {
		private boolean NextPageRight = true;
		private boolean NextPageDown = true;
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.d("debug","onFling");
				if(app.getPreferencesVariable("NextPageRight") != null) {
					if(app.getPreferencesVariable("NextPageRight").equals("1"))
						NextPageRight = true;
					else
						NextPageRight = false;
				}
				if(app.getPreferencesVariable("NextPageDown") != null) {
					if(app.getPreferencesVariable("NextPageDown").equals("1"))
						NextPageDown = true;
					else
						NextPageDown = false;
				}
				
        	   circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle));
				Log.d("debug","onFling rrrr");
				// A swipe counts only when it moves more than 150 pixels along the axis with the
				// larger velocity, and horizontal swipes are checked first. Example: x from 400 to
				// 200 with velocityX -1200 and velocityY 300 is a left swipe, giving pageup when
				// NextPageRight is true.
				final int SWIPE_MIN_DISTANCE = 150;
				String cmd="";
				
				Log.d("debug",""+e1.getX()+","+e2.getX()+","+e1.getY()+","+e2.getY()+","+velocityX+","+velocityY);
					  
					if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Math.abs(velocityY) ) { 
						Log.d("debug","left");
						if(NextPageRight) {
							cmd="pageup";
						} else {
							cmd="pagedown";
						}
						// Each direction's arrow shows for 600 ms, then its hide runnable makes it
						// invisible again.
						leftImageView.setVisibility(View.VISIBLE);
						handler.postDelayed(hideLeftRunnable, 600L);
					}else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Math.abs(velocityY) ) {
						Log.d("debug","right");
						rightImageView.setVisibility(View.VISIBLE);
						if(NextPageRight) {
							cmd="pagedown";
						} else {
							cmd="pageup";
						}
						handler.postDelayed(hideRightRunnable, 600L);
					} else if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Math.abs(velocityX) ) {
						Log.d("debug","up");
						topImageView.setVisibility(View.VISIBLE);
						if(NextPageDown) {
							cmd="pageup";
						} else {
							cmd="pagedown";
						}
						handler.postDelayed(hideTopRunnable, 600L);
					} else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Math.abs(velocityX) ) {
						Log.d("debug","down");
						bottomImageView.setVisibility(View.VISIBLE);
						if(NextPageDown) {
							cmd="pagedown";
						} else {
							cmd="pageup";
						}
						handler.postDelayed(hideBottomRunnable, 600L);
					}

		        // A fling that matches no direction leaves cmd empty, so no TCP packet and no BLE
		        // key report is sent.
		        try {
		        	if(app.getApplicationVariable("server_ip")!=null)
		        		if(!cmd.equals("")){
		        			if(app.getApplicationVariable("server_ip")!=null)
		        				tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), cmd);
		        			System.out.println("send var = "+app.getApplicationVariable("server_ip").toString()+","+ cmd);
		        		}
		        } catch (UnknownHostException e) {
		        		e.printStackTrace();
		        } catch (IOException e) {
		        		e.printStackTrace();
		        }
		        if(cmd.equals("pageup")) {
		        	// Two-byte keyboard report: byte 1 holds the key code and byte 0 stays 0. It
		        	// is written once as a press, then with byte 1 cleared as a release 50 ms
		        	// later, and the sleep blocks the calling thread for that time.
		        	byte[] value1 = new byte[2];
					value1[0] = 0;
					value1[1] = 0x4B; // pageup
					if (app.switchService != null) {
					if (gattCharacteristic_Keyboard == null) {
						gattCharacteristic_Keyboard = app.switchService
								.getCharacteristic(UUID
										.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
					}
					gattCharacteristic_Keyboard.setValue(value1);
					gattCharacteristic_Keyboard
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					app.mBluetoothLeService
							.writeCharacteristic(gattCharacteristic_Keyboard);
					  try {
						  	Thread.sleep(50);
						  	
					    } catch (InterruptedException e) {

					    }
						// The write type set above is still on the cached characteristic, so the
						// release write does not set it again.
						value1[1] = 0x00; // key release
						gattCharacteristic_Keyboard.setValue(value1);
						app.mBluetoothLeService
								.writeCharacteristic(gattCharacteristic_Keyboard);
					 }
		        } else if(cmd.equals("pagedown")) {
		        	byte[] value1 = new byte[2];
					value1[0] = 0;
					value1[1] = 0x4E; // pagedown
					if (app.switchService != null) {
					if (gattCharacteristic_Keyboard == null) {
						gattCharacteristic_Keyboard = app.switchService
								.getCharacteristic(UUID
										.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
					}
					gattCharacteristic_Keyboard.setValue(value1);
					gattCharacteristic_Keyboard
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					app.mBluetoothLeService
							.writeCharacteristic(gattCharacteristic_Keyboard);
					  try {
						  	Thread.sleep(50);
					    } catch (InterruptedException e) {

					    }
						value1[1] = 0x00; // key release
						gattCharacteristic_Keyboard.setValue(value1);
						app.mBluetoothLeService
								.writeCharacteristic(gattCharacteristic_Keyboard);
					 }
		        }
			// Returning false does not stop the background touch listener, which ignores the
			// detector's result only for its own return value.
			return false;
		}

        /**
         * Runs on every background press: it hides the arrows, lights the joystick and starts the
         * sound, and returns true so the detector goes on to report flings and taps.
         */
        public boolean onDown(MotionEvent e) {
                Log.d("debug","onDown");
                topImageView.setVisibility(View.INVISIBLE);
                bottomImageView.setVisibility(View.INVISIBLE);
                leftImageView.setVisibility(View.INVISIBLE);
                rightImageView.setVisibility(View.INVISIBLE);
                circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle_light));
                triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle_light));		
        		
				try
				{
					AudioManager mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
					// The warning dialog appears on every press made without a wired headset, and
					// the sound still plays afterwards.
					if(mAudioManager.isWiredHeadsetOn() == false)
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.joysticklock_show_dialog_title2)
							.setMessage(R.string.joysticklock_show_dialog_msg2)
							.setCancelable(false)
							.setPositiveButton("OK", null);
							alertDialog.show();
					}
				
					
					originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	                // The music stream is raised to maximum. originalVolume is restored when the
	                // press ends, or in onCompletion.
	                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
					
                    // Any player left from an earlier press is released first, so only one player
                    // exists.
                    if (laserMediaPlayer != null) {
                    	laserMediaPlayer.release();
                    	laserMediaPlayer = null;
                    }
                    // Devices whose model name starts with "GT-I95" get a different sound
                    // resource.
                    if(Build.MODEL.startsWith("GT-I95")) {
                    	laserMediaPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.music_s4);
                    } else {
                    	laserMediaPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.joystick_music);
                    }
                    if (laserMediaPlayer.isPlaying()) {
                    	laserMediaPlayer.stop();
					}
                    // While looping, playback never completes by itself, so the release usually
                    // comes from the background ACTION_UP.
                    laserMediaPlayer.setLooping(true);
                    laserMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                            		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                            		if (laserMediaPlayer != null) {
                            			laserMediaPlayer.release();
                            			laserMediaPlayer = null;
                            		}
                            }
                    });
                    laserMediaPlayer.start();
                    
                } catch (IllegalStateException e1) {
                  e1.printStackTrace();
                }		
                
                return true;
        }
        
        /**
         * Shows the same lit state as onDown but plays no sound and sends no command.
         */
        public void onLongPress(MotionEvent e) {
                Log.d("debug","onDown");
                topImageView.setVisibility(View.INVISIBLE);
                bottomImageView.setVisibility(View.INVISIBLE);
                leftImageView.setVisibility(View.INVISIBLE);
                rightImageView.setVisibility(View.INVISIBLE);
                circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle_light));
                triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle_light));
        
                
        }
        
        public void onShowPress(MotionEvent e) {
            Log.d("debug","onShowPress");
        }
        
        
        /**
         * Within the background listener, ACTION_UP releases the player and restores the volume
         * before this runs. So the player is normally already null here.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("debug","onSingleTapUp");
            circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle));
            triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle));
            
            Log.d("debug","onSingleTapUp");
            if(laserMediaPlayer != null && laserMediaPlayer.isPlaying())
        	{
        		laserMediaPlayer.stop();
        		laserMediaPlayer.release();
        		laserMediaPlayer = null;
        	}  
                return true;
        }

	}

	/**
	 * Gets only ACTION_DOWN and unmatched actions from the touchpad listener. Because MOVE and UP
	 * never reach it, its long-press timer is not cancelled and fires after every down.
	 */
	private class TouchpadGestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onDown( MotionEvent e) {		
		  System.out.println("onDown");
		  // Timers are armed only while the drawer is open and "server_ip" is set. Otherwise they
		  // stay 0, and neither TCP nor BLE clicks are sent.
		  if(isSlidingDrawerOpen){
			  if( app.getApplicationVariable("server_ip")!=null){
					lastDownTime=System.currentTimeMillis(); 
					longPressTime=System.currentTimeMillis(); 
					moveCount=0;
		  	  }
			 }
				
			 return true ;
		}
		public void onLongPress(MotionEvent e) {
            System.out.println("onLongPress");
            durationTime=System.currentTimeMillis()-longPressTime;
        	// A right click needs an armed timer, fewer than 6 moves and at least 500 ms (the
        	// detector's long-press delay) since arming.
        	if(longPressTime>0 && moveCount<6 && durationTime>=500){
	        	try {
						if( app.getApplicationVariable("server_ip")!=null)
							tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "rightmouse");
						
					} catch (UnknownHostException ee) {
						ee.printStackTrace();
					} catch (IOException ee) {
						ee.printStackTrace();
					}
	        	
	        	// Byte 0 = 2 with zero motion presses the second button. Byte 0 = 0 after 50 ms
	        	// releases it.
	        	byte[] value1 = new byte[3];
	            value1[0] = 2;
	            value1[1] = 0;
	            value1[2] = 0;
				if (app.switchService != null) {
					if (gattCharacteristic_Mouse == null) {
						gattCharacteristic_Mouse = app.switchService
									.getCharacteristic(UUID
											.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
					}
					gattCharacteristic_Mouse.setValue(value1);
					gattCharacteristic_Mouse
						.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					app.mBluetoothLeService
							.writeCharacteristic(gattCharacteristic_Mouse);
					  try {
						  Thread.sleep(50);
					    } catch (InterruptedException eee) {

					    }
					value1[0] = 0x00;
					gattCharacteristic_Mouse.setValue(value1);
					gattCharacteristic_Mouse
						.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					app.mBluetoothLeService
							.writeCharacteristic(gattCharacteristic_Mouse);
				}
	        	// Resets the timer to now, so another right click needs a further 500 ms without a
	        	// new down.
	        	longPressTime=System.currentTimeMillis();
        	}
        }	
		 
	}
	
	/**
	 * Posted with a 600 ms delay by onFling to hide the arrow it showed. onDown also hides all the
	 * arrows at once.
	 */
	private Runnable hideTopRunnable = new Runnable() {
		public void run() {
			topImageView.setVisibility(View.INVISIBLE);
		}
	};	
	private Runnable hideBottomRunnable = new Runnable() {
		public void run() {
			bottomImageView.setVisibility(View.INVISIBLE);
		}
	};
	private Runnable hideLeftRunnable = new Runnable() {
		public void run() {	
			leftImageView.setVisibility(View.INVISIBLE);
		}
	};
	private Runnable hideRightRunnable = new Runnable() {
		public void run() {			
			rightImageView.setVisibility(View.INVISIBLE);
		}
	};
	
	// headphone plug detect
	private class MusicIntentReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context ctx, Intent intent)  {
			// The filter registered in onActivityCreated lets through only this action.
			if (intent.getAction().equals(
					Intent.ACTION_HEADSET_PLUG))  {
				// "state" is 0 when unplugged and 1 when plugged. A missing extra gives -1, which
				// takes the default branch and counts as unplugged.
				int state = intent.getIntExtra("state", -1);
				switch (state)  {
					case 0:
						isPluggedHeadset = false;
						Log.d("debug", "Headset is unplugged");
						break;
					case 1:
						isPluggedHeadset = true;
						Log.d("debug", "Headset is plugged");
						break;
					default:
						isPluggedHeadset = false;
						Log.d("debug", "I have no idea what the headset state is");
				}
			}
		}
	}
	/**
	 * Animates the drawer only when it is closed. isSlidingDrawerOpen changes only when the open
	 * listener fires after the animation.
	 */
	public void OpenSliding(){
	  if(isSlidingDrawerOpen==false)
	    mDrawer.animateOpen(); 
	}
	/**
	 * Called from the touchpad when a drag reaches its top area, and does nothing when the drawer
	 * is already closed.
	 */
	public void CloseSliding(){
	  if(isSlidingDrawerOpen==true)
	    mDrawer.animateClose(); 
	}
}
