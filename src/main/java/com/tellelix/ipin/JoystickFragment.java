/*
 * Turns touches into remote-control commands, sending each one two ways. One copy goes as a text
 * TCP packet to the address stored under "server_ip". The other is written as bytes to GATT
 * characteristics of app.switchService through app.mBluetoothLeService. Whole-view gestures go
 * through GestureListener, which turns flings into page commands and plays a looping sound while
 * pressed. The content image works as a touchpad, and its listener shares public counters and
 * timestamps with TouchpadGestureListener. A self-reposting one-second timer sends a heartbeat,
 * counts ticks while "CheckConnect" is "1", and drives a countdown display with vibration alerts.
 * onActivityCreated must run before any handler, because it sets app, tcp and activity.
 */
package com.tellelix.ipin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tellelix.ipin.config.SysConfig;
import com.tellelix.ipin.ui.BottomFragmentTabHost;
import com.tellelix.ipin.util.ApplicationHelper;
import com.tellelix.ipin.util.Tcp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.UUID;

@SuppressLint("NewApi")
public class JoystickFragment extends Fragment {
	
	private Context context;
	private FragmentActivity activity;
	private ImageView circleImageView, topImageView, leftImageView, rightImageView, bottomImageView, triangleImageView;
	private ImageView contentImageView;
	private ApplicationHelper app;
	private View activityView;
	private Tcp tcp;
	private PopupWindow popupWindow;
	/**
	 * Passed to the Tcp constructor in onActivityCreated.
	 */
	private int timeOut = 5000;
	/**
	 * Runs updateTimer and the four arrow-hiding runnables on the looper of the thread that built
	 * the fragment.
	 */
	private Handler handler = new Handler();
	private BottomFragmentTabHost bottomFragmentTabHost;
	/**
	 * Written only by MusicIntentReceiver from headset-plug broadcasts.
	 */
	private boolean isPluggedHeadset = false;
	private TextView timeTextView;
	private MusicIntentReceiver musicIntentReceiver;
	private float disx, disy, initx , inity;
	private ImageView SlidingCloseBtn, SlidingBackgroup;
	private SlidingDrawer mDrawer;
	/**
	 * Static, so one player is shared by every instance of the fragment. onShowPress releases and
	 * recreates it on each press.
	 */
	public static MediaPlayer laserMediaPlayer = null;
	/**
	 * Music stream volume saved by onShowPress just before it raises the volume to the maximum.
	 */
	private int originalVolume;
	/**
	 * The countdown block in updateTimer runs only while this is true. Each tick resets it from
	 * the "is_alarm" preference when that preference exists.
	 */
	private boolean isRunTime = true;
	/**
	 * Fed only by the whole-view listener, and never while the drawer is open.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
	/**
	 * Fed only by events that the content listener does not handle itself, such as ACTION_DOWN.
	 */
	private final GestureDetector touchpadGestureDetector = new GestureDetector(new TouchpadGestureListener());
	/**
	 * Kept in step with the drawer by its open and close listeners. It decides whether the whole
	 * view reacts and whether touchpad presses are timed.
	 */
	public boolean isSlidingDrawerOpen = false;
	/**
	 * Previous touchpad point. A value of 0 means there is no previous point, so the first move of
	 * a gesture sends a zero delta and only records the position.
	 */
	public float lastX=0, lastY=0;
	/**
	 * lastDownTime is 0 for an untimed press. lastGetTime and diffGetTime limit the heartbeat to
	 * once per second. durationTime is shared by the tap check and the long-press check.
	 */
	public long lastDownTime=0, lastGetTime=0, diffGetTime=0, durationTime=0;
	public long longPressTime=0;
	/**
	 * Counts nonzero touchpad moves in the current gesture. It is reset by
	 * TouchpadGestureListener.onDown and by ACTION_UP.
	 */
	public int moveCount=0;
	/**
	 * BLEPass counts moves since the last mouse write, and BLE_X and BLE_Y hold the summed deltas
	 * over those moves.
	 */
	public int 			BLEPass=0;
	public int 			BLE_X = 0;
	public int 			BLE_Y = 0;
	/**
	 * True while a second finger is down. While it is set, move writes carry 1 in byte 0.
	 */
	public boolean isLongClick = false;
	/**
	 * Both characteristics are looked up lazily, the first time switchService is non-null, and are
	 * then kept.
	 */
	BluetoothGattCharacteristic gattCharacteristic_Mouse;
	BluetoothGattCharacteristic gattCharacteristic_Keyboard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and reused. onDestroyView detaches it from its old parent so
		// it can be returned here again.
		if (activityView == null)
			activityView = inflater.inflate(R.layout.fragment_joystick, container, false);
		
		circleImageView = (ImageView)activityView.findViewById(R.id.circleImageView);
		
		topImageView = (ImageView)activityView.findViewById(R.id.topImageView);
		leftImageView = (ImageView)activityView.findViewById(R.id.leftImageView);
		rightImageView = (ImageView)activityView.findViewById(R.id.rightImageView);
		bottomImageView = (ImageView)activityView.findViewById(R.id.bottomImageView);
		
		triangleImageView = (ImageView)activityView.findViewById(R.id.triangleImageView);
		contentImageView = (ImageView)activityView.findViewById(R.id.content);
		timeTextView = (TextView)activityView.findViewById(R.id.timeTextView);
		
		// The return value is ignored; activityView is what this method returns.
		super.onCreateView(inflater, container, savedInstanceState);
		// Starting from now makes the first heartbeat wait more than a second.
		lastGetTime = System.currentTimeMillis();
		
		// While the drawer is open this returns false for every event. Only up, down and move
		// reach gestureDetector, so other actions such as cancel never do.
		activityView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean ret = false;
				if(isSlidingDrawerOpen==false){
					switch(event.getAction()){
					case MotionEvent.ACTION_UP:	
						circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle));
						triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle));
						
						// Rewinding before stop leaves the player at the start. The music volume
						// goes back to what it was before the press.
						if(laserMediaPlayer != null && laserMediaPlayer.isPlaying()){
							laserMediaPlayer.seekTo(0);
							laserMediaPlayer.stop();
							((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
						}
						// The player is stopped and the volume restored before the detector sees
						// the up, so onSingleTapUp finds the player already stopped.
						ret = gestureDetector.onTouchEvent(event);
						break;
					case MotionEvent.ACTION_DOWN:
						ret = gestureDetector.onTouchEvent(event);
						break;
					case MotionEvent.ACTION_MOVE:
						ret = gestureDetector.onTouchEvent(event);
						break;
					}
				}		
				
				return ret;
			}});
	
		
		// Touchpad handler. Moves and ups are consumed here and never passed to
		// touchpadGestureDetector, so its long-press timer is not cancelled by them. Clearing
		// longPressTime, on up or after six moves, is what keeps onLongPress from clicking.
		contentImageView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
							
				if(event.getAction() == MotionEvent.ACTION_MOVE){
			          
		            float oldX = event.getX();
		            float oldY = event.getY();
		            // Only points at least 150 px down the content view move the pointer. Moves
		            // above that close the drawer instead.
		            if(oldY >= 150)
		            {
		            	float sendX, sendY;
	
		            	// Example: X goes from 200 to 205, so sendX is 5. Y goes from 300 to 309,
		            	// so 9 / 1.5 = 6.0 and the Y delta is 6.
		            	if(lastX == 0)
		            		sendX = 0;
		            	else
		            		sendX = oldX-lastX;
		            	lastX = oldX;
		            	
		            	if(lastY == 0)
		            		sendY = 0;
		            	else
		            		sendY = oldY-lastY;
		            	lastY = oldY;
		            	
		            	if(sendX !=0 || sendY != 0){
		            		// After more than six moves the press timestamps are cleared, so
		            		// neither the tap check on ACTION_UP nor onLongPress in
		            		// TouchpadGestureListener fires for this gesture.
		            		if(moveCount > 6){
		            			lastDownTime = 0;
		            			longPressTime = 0;
		            		}
		            		int Send_X, Send_Y;
	
		            		Send_X = Math.round(sendX);
		            		// Vertical motion is scaled down by 1.5 before sending.
		            		// Math.round(double) yields a long, hence the cast.
		            		Send_Y = (int) Math.round(sendY/1.5);
		            		byte[] value = new byte[3];
		            		value[0] = 0;
		            		value[1] = 5;
		            		
            				// The sums grow even when switchService is null. Casting to byte keeps
            				// only the low 8 bits, so a sum of 130 arrives as -126.
            				BLE_X += Send_X;
            				BLE_Y += Send_Y;
  
		            		if (app.switchService != null) {
		            			if(gattCharacteristic_Mouse==null)
		            				gattCharacteristic_Mouse = app.switchService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
		            			
		    					BLEPass++;
		    					// Only every second nonzero move event reaches the characteristic,
		    					// carrying the motion summed in BLE_X and BLE_Y since the last
		    					// write. The counter and the sums restart after each write.
		    					if(BLEPass >= 2){

			            			if(isLongClick)
			            				value[0] = 0x01;			    						
			            			value[1] = (byte)BLE_X;
			            			value[2] = (byte)BLE_Y;
		    						gattCharacteristic_Mouse.setValue(value);
		    						gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		    						app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
		    						
		    						BLEPass = 0;
		    						BLE_X = 0;
		    						BLE_Y = 0;
		    					}
		            		}	            		
		            		
		            		try {	            			
		            			// The text packet carries this event's own delta, such as "5,6",
		            			// not the BLE sums.
		            			if(app.getApplicationVariable("server_ip") != null)
		            				tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), String.valueOf(Math.round(sendX))+","+String.valueOf(Math.round(sendY/1.5)));
		            			
		            			// Counted only if the send did not throw, but it is also counted
		            			// when no server address is set.
		            			moveCount++;
							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
		            	}		            	
		            }
		            else
		            {
		            	// Above the 150 px line, a move closes the drawer if it is open.
		            	CloseSliding();
		            }		
		            
		            return true;
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					System.out.println("ACTION_UP ="+moveCount+","+lastDownTime+","+System.currentTimeMillis());
					// Worked case: a press timed at 60 ms with 2 moves sends "leftmouse", while
					// 150 ms or 7 moves sends nothing.
					if(lastDownTime>0){
						durationTime = System.currentTimeMillis() - lastDownTime;
						// A tap sends "leftmouse" only if there were fewer than 6 moves and the
						// press lasted 10–100 ms. lastDownTime is set only by
						// TouchpadGestureListener.onDown, so it stays 0 unless the drawer was open
						// and a server address was known.
						if(moveCount<6 && durationTime > 10 && durationTime < 100){
							try {
								if (app.getApplicationVariable("server_ip") != null) {					
									tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "leftmouse");
								}					
							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}						
					
	
					byte[] value = new byte[3];
					// Byte 0 is written as 1 and then 0 about 50 ms later. The sleep runs on the
					// thread delivering the touch event, so touch handling pauses for that time.
					// Only a tap clicks: fewer than 6 moves and, when the press was timed, the
					// same 10–100 ms as above.
					value[0] = 1;
	
    				// With lastDownTime at 0 the press was not timed, so any release after fewer
    				// than 6 moves clicks, whatever its length.
    				if (app.switchService != null && moveCount<6 && (lastDownTime==0 || (durationTime > 10 && durationTime < 100))) {
    					if(gattCharacteristic_Mouse==null)
    						gattCharacteristic_Mouse = app.switchService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
    					
		    			gattCharacteristic_Mouse.setValue(value);
						gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
						
		    			// The same array, now all zero, is the release report.
		    			value[0] = 0;
						try{
							Thread.sleep(50);
						}catch(InterruptedException e){ }
						gattCharacteristic_Mouse.setValue(value);
						gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
					}
	
					//clear
		            lastX=lastY=0;
		            lastDownTime = 0;
		            moveCount = 0;
		            longPressTime = 0;
		            return true;
				}	
				else if(event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)   
				{
					// getAction() includes the pointer index, so this branch matches only a second
					// finger at pointer index 1.
					try {
						if (app.getApplicationVariable("server_ip") != null) {					
							tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "longclick");
						}					
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// From here until the second finger lifts, move writes carry 1 in byte 0,
					// which makes the motion a drag with the button held.
					isLongClick = true;
					
					// The button byte is written with zero motion.
					byte[] value = new byte[3];
					value[0] = 1;
					
    				if (app.switchService != null) {
    					if(gattCharacteristic_Mouse==null)
    						gattCharacteristic_Mouse = app.switchService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
    					
		    			gattCharacteristic_Mouse.setValue(value);
						gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_2_UP)   
				{
					try {
						if (app.getApplicationVariable("server_ip") != null) {					
							tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "cancelclick");
						}					
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Move writes go back to 0 in byte 0.
					isLongClick = false;

					// An all-zero report ends the hold started by the second finger.
					byte[] value = new byte[3];
					
    				if (app.switchService != null) {
    					if(gattCharacteristic_Mouse==null)
    						gattCharacteristic_Mouse = app.switchService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
    					
		    			gattCharacteristic_Mouse.setValue(value);
						gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
					}
				}	
		        else
					return touchpadGestureDetector.onTouchEvent(event);
				
				return true;
			}
		});
	
		SlidingCloseBtn = (ImageView)activityView.findViewById(R.id.down2uphandle);
		mDrawer = (SlidingDrawer)activityView.findViewById(R.id.slidingdrawer);
		
		 // The flag changes only when the open or close animation finishes.
		 mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
	            public void onDrawerOpened() {
					isSlidingDrawerOpen = true; 
	            }
	        });
	        
        mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
				isSlidingDrawerOpen = false;
            }
        });
		
		// The tab host comes from the hosting activity. updateTimer swaps its first tab's icon
		// when the connection is dropped.
		bottomFragmentTabHost = (BottomFragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
		return activityView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// All handlers and the timer use activity, app and tcp, which stay null until this method
		// runs.
		activity = getActivity();
		context = activity.getBaseContext();
		app = (ApplicationHelper)activity.getApplicationContext();		
		tcp = new Tcp(timeOut, app);
		musicIntentReceiver = new MusicIntentReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);  			
		// The receiver is unregistered in onDestroyView, giving one registration per view
		// lifetime.
		activity.registerReceiver(musicIntentReceiver, filter);
		// The first tick runs after 10 ms and then reposts itself every second.
		handler.postDelayed(updateTimer, 10);   
		
		
		// Restarts the count of heartbeats sent without a reset.
		app.setApplicationVariable("IsConCount", "0");
	}

	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, returning the same view from onCreateView would attach a child that
        // already has a parent.
        ViewGroup parentViewGroup = (ViewGroup) activityView.getParent();
        if (parentViewGroup != null) {
        	parentViewGroup.removeView(activityView);
        }
        activity.unregisterReceiver(musicIntentReceiver);
        // onActivityCreated posts the timer again when the view comes back.
        handler.removeCallbacks(updateTimer);
	}	
	
	/**
	 * Both methods animate only when the flag shows the drawer in the other state.
	 */
	public void OpenSliding() {
		if (!isSlidingDrawerOpen) {
			mDrawer.animateOpen();
		}
	}
	
	public void CloseSliding() {
		if (isSlidingDrawerOpen) {
			mDrawer.animateClose();
		}
	}
	
	
	/**
	 * Each tick does up to four things: applies a pending reset, sends a heartbeat, counts ticks
	 * toward disconnect, and updates the countdown and its alerts.
	 */
	private Runnable updateTimer = new Runnable() {
        
		public void run() { 			
			// "reset_time" is consumed once. With total_time "01:30" the display becomes
			// "01:30:00".
			if(app.getApplicationVariable("reset_time") != null){
				
				if(app.getPreferencesVariable("total_time") != null){
					timeTextView.setText(app.getPreferencesVariable("total_time") + ":00");
				}				
				
				if (app.getPreferencesVariable("total_time") == null) {
					app.setApplicationVariable("showcountdowntime", "00:00:00");
				} else {
					app.setApplicationVariable("showcountdowntime", app.getPreferencesVariable("total_time") + ":00");
				}
				app.removeApplicationVariable("reset_time");				    			
			}
			
			if(app.getPreferencesVariable("is_alarm") != null){
				if(app.getPreferencesVariable("is_alarm").equals("1")) 
					isRunTime = true;	          	    				
				else 
					isRunTime = false;
			}
			
			// The heartbeat goes out at most once per second, and only when a server address is
			// known.
			diffGetTime = System.currentTimeMillis() - lastGetTime;
			if(diffGetTime > 1000){
				lastGetTime = System.currentTimeMillis();
			
				try {
					if(app.getApplicationVariable("server_ip") != null)
						tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "IsCon");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Each counted tick adds one to "IsConCount", which onActivityCreated set to "0".
				// The counted value is stored as an Integer and read back through toString.
				if(app.getApplicationVariable("CheckConnect")!=null && app.getApplicationVariable("CheckConnect").equals("1") &&app.getApplicationVariable("IsConCount") != null){
					int ConCount = Integer.parseInt(app.getApplicationVariable("IsConCount").toString());
					ConCount++;
					System.out.println("IsConCount="+ConCount);
					app.setApplicationVariable("IsConCount", ConCount);
					// On the ninth counted tick the count goes from 8 to 9 and passes this test.
					// The icon is swapped, "exit" is sent, the address is dropped, and
					// CheckConnect is set to "0" so counting stops.
					if(ConCount>8){
						ImageView iv = (ImageView) ((bottomFragmentTabHost.getTabWidget().getChildAt(0)).findViewById(R.id.menuImageButton)); 
	    				iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.b02));
	    				
						try {
							if (app.getApplicationVariable("server_ip") != null) {
								tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "exit");								
							}
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if (app.getApplicationVariable("server_ip") != null){
							// With no address, every TCP send is skipped, and touchpad presses are
							// no longer timed in onDown.
							app.removeApplicationVariable("server_ip");
						}
						app.setApplicationVariable("CheckConnect", "0");						
	    				
	    				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity).setTitle(R.string.joystick_show_dialog_title3).setMessage(R.string.joystick_show_dialog_msg3).setCancelable(false).setPositiveButton("ok", null);
	    				alertDialog.show();
						
					}
				}
			}	
			
			System.out.println("total_time="+app.getPreferencesVariable("total_time"));
			// total_time must be at least two colon-separated integers, hours then minutes.
			if(app.getPreferencesVariable("total_time") != null && isRunTime==true){    							
				int hours=0, minutes=0, seconds=0;
				NumberFormat formatter = new DecimalFormat("00");
				String totalTimeStr = app.getPreferencesVariable("total_time");
				String[] totalTimeAry = totalTimeStr.split(":");
				hours = Integer.parseInt(totalTimeAry[0]);
				minutes = Integer.parseInt(totalTimeAry[1]);   
				// Example: "1:30" gives 1×3,600,000 + 30×60,000 = 5,400,000 ms.
				Long limitTime = (long)hours*1000*60*60+(long)minutes*1000*60;
				if(app.getApplicationVariable("start_time")!=null){
					// start_time is read as epoch milliseconds in string form.
					Long spentTime = System.currentTimeMillis() - Long.parseLong(app.getApplicationVariable("start_time").toString());
					Long freeTime = limitTime - spentTime;
					if(freeTime>0){
						// Example: freeTime 3,725,000 ms gives 1 h, 2 min and 5 s, shown as
						// "01:02:05".
						hours = (int)(freeTime / 1000 / 60 / 60);
						minutes = (int)(freeTime / 1000 / 60) % 60;
						seconds = (int)(freeTime / 1000 % 60);
					}else{
						// When time runs out, the pattern alternates 100 ms off and 500 ms on, six
						// times, without repeating. Removing start_time keeps later ticks from
						// recomputing, and hours and minutes still hold the total, so the display
						// shows the full time with zero seconds.
						Vibrator vibrator = (Vibrator)activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);  						
						vibrator.vibrate(new long[]{100,500,100,500,100,500,100,500,100,500,100,500}, -1); 
						app.removeApplicationVariable("start_time");
						// Clearing is_vibrator lets the reminder vibrate again in the next
						// countdown.
						app.removeApplicationVariable("is_vibrator");
					}
					
					timeTextView.setText(formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));
					app.setApplicationVariable("showcountdowntime", formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));
				}				
			
				// Without start_time this is simply total_time with ":00" seconds.
				String matchTime = formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds);				
				
				// The reminder needs the countdown string to equal remind_time exactly, for
				// example "00:05:00". "00:00:00" never triggers it.
				if(app.getPreferencesVariable("remind_time") != null && !(app.getPreferencesVariable("remind_time").equals("00:00:00")) && matchTime.equals(app.getPreferencesVariable("remind_time"))){										
					// is_vibrator is set after vibrating, so the reminder fires once per
					// countdown.
					if(app.getPreferencesVariable("is_alarm") != null && app.getApplicationVariable("is_vibrator") == null){
						if(app.getPreferencesVariable("is_alarm").equals("1")){
							Vibrator vibrator = (Vibrator)activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);  
							vibrator.vibrate(new long[]{100,500,100,500,100,500}, -1);  
							app.setApplicationVariable("is_vibrator", "1");							
						}
					}		    					
				}
			}
			
			// Reposting keeps the timer alive until onDestroyView removes it.
			handler.postDelayed(this, 1000);		
		}	
	};	
	
	
	/**
	 * Each of these four runnables hides one arrow 600 ms after a fling shows it.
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
	
	
	/**
	 * A "state" extra of 1 means plugged. Any other value, including a missing one (-1), means
	 * unplugged.
	 */
	private class MusicIntentReceiver extends BroadcastReceiver {  
    
		@Override  
        public void onReceive(Context context, Intent intent) {  
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {   
                int state = intent.getIntExtra("state", -1);   
                switch (state) {   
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
  
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Both default to true. A fling overwrites them from the preferences when those exist, and
		 * otherwise the last value is kept.
		 */
		private boolean NextPageRight = true;
		private boolean NextPageDown = true;

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("debug", "onFling");
			
			if(app.getPreferencesVariable("NextPageRight") != null){
				if(app.getPreferencesVariable("NextPageRight").equals("1")){
					NextPageRight = true;
				}
				else{
					NextPageRight = false;
				}
			}
			if(app.getPreferencesVariable("NextPageDown") != null){
				if(app.getPreferencesVariable("NextPageDown").equals("1")){
					NextPageDown = true;
				}
				else{
					NextPageDown = false;
				}
			}
			
			circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle));
			Log.d("debug", "onFling rrrr");
			final int verticalMinDistance = 60;
			String cmd = "";
			Log.d("debug", e1.getX()+","+e2.getX()+","+e1.getY()+","+e2.getY()+","+velocityX+","+velocityY);
			// Directions are tested left, right, up, down, and the first match wins. Each needs
			// more than 60 px of travel, with speed on that axis beating the other. Example: x
			// goes 300 to 200 with vx -1500 and vy 200, so it is a left fling and gives "pageup"
			// when NextPageRight is set.
			if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > Math.abs(velocityY)) {
				Log.d("debug","left");
				if(NextPageRight){
					cmd = "pageup";
				}
				else{
					cmd = "pagedown";
				}

				leftImageView.setVisibility(View.VISIBLE);
				handler.postDelayed(hideLeftRunnable, 600);
			}
			else if(e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > Math.abs(velocityY)){
				Log.d("debug", "right");
				rightImageView.setVisibility(View.VISIBLE);
				
				if(NextPageRight){
					cmd = "pagedown";
				}
				else{
					cmd = "pageup";
				}
				handler.postDelayed(hideRightRunnable, 600);
			}
			else if(e1.getY() - e2.getY() > verticalMinDistance && Math.abs(velocityY) > Math.abs(velocityX)){
				Log.d("debug", "up");
				topImageView.setVisibility(View.VISIBLE);
				if(NextPageDown){
					cmd = "pageup";
				}
				else{
					cmd = "pagedown";
				}				
				handler.postDelayed(hideTopRunnable, 600);
			}
			else if(e2.getY() - e1.getY() > verticalMinDistance && Math.abs(velocityY) > Math.abs(velocityX)){
				Log.d("debug", "down");
				bottomImageView.setVisibility(View.VISIBLE);
				if(NextPageDown){
					cmd = "pagedown";
				}
				else{
					cmd = "pageup";
				}
				handler.postDelayed(hideBottomRunnable, 600);
			}
			
			// TCP
			try {			
				// A fling that matches no direction leaves cmd empty and sends nothing.
				if(!cmd.equals("")){
					if(app.getApplicationVariable("server_ip") != null) {
						tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), cmd);
						System.out.println("send var = "+app.getApplicationVariable("server_ip").toString()+","+cmd);
					}
					
					// "pageup" writes {0, 75} and any other command writes {0, 78}. After 50 ms an
					// all-zero pair follows. The write type set before the first write stays on
					// the object for the second.
					if(cmd.equals("pageup")){    									
		            	byte[] value = new byte[2];	
		            	value[0] = 0;
		            	value[1] = 75;
		            	
	    				if (app.switchService != null) {
	    					if(gattCharacteristic_Keyboard==null)
	    						gattCharacteristic_Keyboard = app.switchService.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
	    					
	    					gattCharacteristic_Keyboard.setValue(value);
			    			gattCharacteristic_Keyboard.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			    			app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Keyboard);//write to BLE characteristic   
							try{
								Thread.sleep(50);
							}catch(InterruptedException e){ }
							
			    			value[0] = 0;
			    			value[1] = 0;
			    			gattCharacteristic_Keyboard.setValue(value);
			    			app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Keyboard);//write to BLE characteristic   								
						}
					}else{
		            	byte[] value = new byte[2];	
		            	value[0] = 0;
		            	value[1] = 78;
		            	
		    			if (app.switchService != null) {
		    				if(gattCharacteristic_Keyboard==null)
		    					gattCharacteristic_Keyboard = app.switchService.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
		    				
		    				gattCharacteristic_Keyboard.setValue(value);
	    					gattCharacteristic_Keyboard.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	    					app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Keyboard);//write to BLE characteristic   
							try{
								Thread.sleep(50);
							}catch(InterruptedException e){ }
							
							value[0] = 0;
			    			value[1] = 0;
			    			gattCharacteristic_Keyboard.setValue(value);
			    			app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Keyboard);//write to BLE characteristic  	
						}
					}
				}	    							
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
			
			// Returning false marks the fling as not consumed.
			return false;
		}
		
        
		/**
		 * Every down on the whole view, with the drawer closed, hides the arrows and starts
		 * JoystickActivity without animation.
		 */
		@Override
        public boolean onDown(MotionEvent e) {
			Log.d("debug", "onDown");				
			topImageView.setVisibility(View.INVISIBLE);
			bottomImageView.setVisibility(View.INVISIBLE);
			leftImageView.setVisibility(View.INVISIBLE);
			rightImageView.setVisibility(View.INVISIBLE);			
			Intent intent = new Intent(activity, JoystickActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
            return true;
		}
        
        
        /**
         * The highlight appears only when a server address is known.
         */
        @Override
        public void onLongPress(MotionEvent e) {
        	Log.d("debug", "onDown");
        	if (app.getApplicationVariable("server_ip") != null) {
				topImageView.setVisibility(View.INVISIBLE);
				bottomImageView.setVisibility(View.INVISIBLE);
				leftImageView.setVisibility(View.INVISIBLE);
				rightImageView.setVisibility(View.INVISIBLE);
				
				circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle_light));
				triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle_light));
        	}
		}
		
		
        /**
         * Warns when no wired headset is detected, then plays the sound anyway.
         */
        @Override
        public void onShowPress(MotionEvent e) {
        	Log.d("debug", "onShowPress");        	  						
			topImageView.setVisibility(View.INVISIBLE);
			bottomImageView.setVisibility(View.INVISIBLE);
			leftImageView.setVisibility(View.INVISIBLE);
			rightImageView.setVisibility(View.INVISIBLE);	
			
			circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle_light));
			triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle_light));
    			
    		try {    			
				final AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);								
				if(!mAudioManager.isWiredHeadsetOn()){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.blank_show_dialog_title1).setMessage(R.string.blank_show_dialog_msg1).setCancelable(false).setPositiveButton("OK", null);
	                alertDialog.show();
				}
				
				// Music volume is raised to maximum. The original level is restored when the press
				// ends, or from the completion callback.
				originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);					
				if (laserMediaPlayer != null)
					laserMediaPlayer.release();
				// A fresh player is made on every press, after the previous one is released, so
				// only one plays at a time.
				laserMediaPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.joystick_music);
				laserMediaPlayer.setLooping(true);
				
				laserMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                public void onCompletion(MediaPlayer mp) {
	                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	                }
	            });
				if(laserMediaPlayer != null && !laserMediaPlayer.isPlaying()){    								
					laserMediaPlayer.start();
				}
			} catch (IllegalStateException e1) {					
				e1.printStackTrace();
			}  		
		}	
        
        
        /**
         * This stops the player only, and does not rewind it or restore the volume.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	Log.d("debug", "onSingleTapUp");
        	circleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.joystick_circle));	      
			triangleImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle));
			
			Log.d("debug", "onSingleTapUp");
			
			if(laserMediaPlayer != null && laserMediaPlayer.isPlaying()){
				laserMediaPlayer.stop(); 			        	
			}
			
            return true;
		}
        
	}
	
    
	/**
	 * Records press timing for the touchpad listener and sends a right click on a long hold.
	 */
	private class TouchpadGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		
		@Override
        public boolean onDown(MotionEvent e) {
			System.out.println("onDown");
			// A press is timed only when the drawer is open and a server address is known.
			// Otherwise lastDownTime stays 0 and the release is treated as an untimed tap.
			if(isSlidingDrawerOpen==true){
				if (app.getApplicationVariable("server_ip") != null) {
					lastDownTime = System.currentTimeMillis();
	        		longPressTime = System.currentTimeMillis(); 
	        		moveCount = 0;	        			
				}
			}	
			
			
            return true;
		}
        
        
        @Override
        public void onLongPress(MotionEvent e) {
        	System.out.println("onLongPress");
        	durationTime = System.currentTimeMillis() - longPressTime;
        	// A right click needs the press held for at least 500 ms since onDown (the detector's
        	// long-press delay), fewer than 6 moves, and a timestamp not cleared by movement.
        	if(longPressTime>0 && moveCount<6 && durationTime >= 500){
        		try {
						if (app.getApplicationVariable("server_ip") != null) {					
							tcp.sendTcpPacket(app.getApplicationVariable("server_ip").toString(), SysConfig.port(), "rightmouse");
						}					
				} catch (UnknownHostException ee) {
						ee.printStackTrace();
				} catch (IOException ee) {
						ee.printStackTrace();
				}
        		
				// Writes 2 in the button byte, then an all-zero release 50 ms later, the same way
				// as the left-click path.
				byte[] value = new byte[3];
				value[0] = 2;
    				
				if (app.switchService != null) {
					if(gattCharacteristic_Mouse==null)
						gattCharacteristic_Mouse = app.switchService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
		    			gattCharacteristic_Mouse.setValue(value);
						gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
		    			
		    			value[0] = 0;
				    	try{
				    		Thread.sleep(50);
				    	}catch(InterruptedException e1){ }
				    	gattCharacteristic_Mouse.setValue(value);
				    	gattCharacteristic_Mouse.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				    	app.mBluetoothLeService.writeCharacteristic(gattCharacteristic_Mouse);//write to BLE characteristic
				}
				longPressTime = System.currentTimeMillis();
        	}   
		}		        
	}
	
}
