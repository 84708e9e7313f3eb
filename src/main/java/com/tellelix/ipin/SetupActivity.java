/*
 * A settings screen where the user sets two times of day and an alarm flag, and opens other
 * screens. Values are kept as strings through ApplicationHelper preferences: "total_time" as
 * "HH:mm", "remind_time" as "HH:mm:00" and "is_alarm" as "1" or "0". The click handlers seed a
 * 24-hour TimePickerDialog from the stored value, or from 00:00 when none is stored. The two
 * listener fields write the chosen time back. onStart copies the stored values onto the buttons
 * and the toggle each time the screen becomes visible.
 */
package com.tellelix.ipin;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tellelix.ipin.util.ApplicationHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class SetupActivity extends Activity {
	static final int TIME_DIALOG_ID = 0;
	private Button totalTimeButton;
	private Button remindTimeButton;
	Calendar dateAndTime= Calendar.getInstance();
	private ApplicationHelper app;	
	private Activity activity;
	private ImageButton imageButton1;
	private ImageButton imageButton2;
	private ImageButton imageButton3;
	private ImageButton imageButton4;
	private ToggleButton alarmToggleButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// Kept so the anonymous click listener below can finish this screen.
		activity = this;
		totalTimeButton = (Button) findViewById(R.id.totalTimeButton);
		remindTimeButton = (Button) findViewById(R.id.remindTimeButton);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
		imageButton4 = (ImageButton) findViewById(R.id.imageButton4);
		// The cast requires the application object to be an ApplicationHelper, or a
		// ClassCastException is thrown.
		app = (ApplicationHelper) getApplicationContext();
		
		
		
		totalTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int tmpHour = 0,tmpMinute = 0;
				// Only the first two ":"-separated parts are read, so "07:30" seeds the picker at
				// 7 and 30.
				if(app.getPreferencesVariable("total_time") !=null){
					String [] timeAry =app.getPreferencesVariable("total_time").split(":");
					tmpHour = Integer.parseInt(timeAry[0]);
					tmpMinute = Integer.parseInt(timeAry[1]);
				}
				// The final true selects 24-hour mode, and the chosen time is delivered to
				// totalTimeSetListener.
				new TimePickerDialog(SetupActivity.this,
		                totalTimeSetListener,
		                tmpHour,
		                tmpMinute,
		                true).show();
			}
		});
		imageButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		imageButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
		        b.putString("start", "2");
				
				Intent intent0 = new Intent(SetupActivity.this, BlankActivity.class);
				intent0.putExtras(b);
				// NO_ANIMATION makes the switch to the next screen happen without a transition
				// animation.
				intent0.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				SetupActivity.this.startActivity(intent0);
			}
		});
		imageButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetupActivity.this, GestureSettingStep1Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				SetupActivity.this.startActivity(intent);
			}
		});
		imageButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetupActivity.this, TestActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				SetupActivity.this.startActivity(intent);
			}
		});
		
		remindTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int tmpHour = 0,tmpMinute = 0;
				// The stored value carries a seconds part, as in "08:15:00", but only hour and
				// minute are used, giving 8 and 15.
				if(app.getPreferencesVariable("remind_time") !=null){
					String [] timeAry =app.getPreferencesVariable("remind_time").split(":");
					tmpHour = Integer.parseInt(timeAry[0]);
					tmpMinute = Integer.parseInt(timeAry[1]);
				}
				new TimePickerDialog(SetupActivity.this,
		                remindTimeSetListener,
		                tmpHour,
		                tmpMinute,
		                true).show();
			}
		});
		
		alarmToggleButton = (ToggleButton) findViewById(R.id.alarmToggleButton);
		alarmToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is saved on every click as the string "1" or "0", which onStart
				// compares against "1".
				if(alarmToggleButton.isChecked()){
					app.setPreferencesVariable("is_alarm","1");
				}else{
					app.setPreferencesVariable("is_alarm","0");
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With no stored flag the toggle keeps the checked state it already has.
		if(app.getPreferencesVariable("is_alarm") !=null){
			if(app.getPreferencesVariable("is_alarm").equals("1")){
				alarmToggleButton.setChecked(true);
			}else{
				alarmToggleButton.setChecked(false);
			}
		}
		
		if(app.getPreferencesVariable("total_time") !=null){
			
			totalTimeButton.setText(app.getPreferencesVariable("total_time"));
		}
		
		if(app.getPreferencesVariable("remind_time") !=null){
			// Rebuilding from the first two parts drops the stored seconds, so "08:15:00" is shown
			// as "08:15".
			String [] timeAry =app.getPreferencesVariable("remind_time").split(":");
			int hour =Integer.parseInt(timeAry[0]);
			int minute = Integer.parseInt(timeAry[1]);
			String TimeStr = timeAry[0]+":"+timeAry[1];
			remindTimeButton.setText(TimeStr);
		}
		
		
	}
		
	TimePickerDialog.OnTimeSetListener totalTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {
        	// The "00" pattern pads to two digits, so 7 hours and 5 minutes become "07:05".
        	NumberFormat formatter = new DecimalFormat("00");
        	totalTimeButton.setText(formatter.format(hours)+":"+formatter.format(minutes));
        	app.setPreferencesVariable("total_time", formatter.format(hours)+":"+formatter.format(minutes));
        	// Reads back the value just stored and adds seconds, so "07:05" becomes "07:05:00" in
        	// the application variable.
        	app.setApplicationVariable("reset_time",app.getPreferencesVariable("total_time")+":00"); 
        }
    };
    
    TimePickerDialog.OnTimeSetListener remindTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {
        	NumberFormat formatter = new DecimalFormat("00");
        	remindTimeButton.setText(formatter.format(hours)+":"+formatter.format(minutes));
        	// Seconds are appended only for this key, so the button shows "08:15" while "08:15:00"
        	// is stored.
        	app.setPreferencesVariable("remind_time", formatter.format(hours)+":"+formatter.format(minutes)+":00");
           }
    };
    
}
