/*
 * Runs a sound test. Tapping the warning OK button plays a looping clip at the maximum
 * music-stream volume and asks in a dialog whether it was heard. Either answer stops the clip and
 * restores the saved volume. "Yes" leaves the screen. "No" shows a follow-up dialog and, when the
 * launch extra "start" is "1", reveals the skip button. That same extra decides whether leaving
 * opens MainActivity or just closes this screen. Each tap also registers a headset-plug receiver
 * that updates isPluggedHeadset, and the last one is unregistered in onDestroy.
 */
package com.tellelix.ipin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

public class BlankActivity extends Activity {
	private ImageButton imageButton1;
	private ImageButton SkipimageButton;
	private Activity activity;
	private String Start;
	private boolean isPluggedHeadset = false;
	private MusicIntentReceiver musicIntentReceiver;
	/**
	 * Static, so one player is shared by all instances; each tap releases the previous player
	 * before creating a new one.
	 */
	public static MediaPlayer laserMediaPlayer = null; //目前控制器音效
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blank);
		activity = this;
		// The launching intent must carry extras with a "start" string, because both exit paths
		// compare it with "1"; AboutActivity passes "1".
		Start = getIntent().getExtras().getString("start");
		SkipimageButton = (ImageButton) findViewById(R.id.SkipButton);
		// Hidden at first; it is shown only after the user answers "no" in the sound dialog while
		// start is "1".
		SkipimageButton.setVisibility(View.GONE);
		SkipimageButton.setOnClickListener(new View.OnClickListener() { 
    		@Override 
    		public void onClick(View v) { 
    			// With start "1" the flow continues to MainActivity; any other value just closes
    			// this screen and returns to the previous one.
    			if (Start.equals("1")){
    				Intent intent = new Intent(BlankActivity.this,MainActivity.class);
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        			startActivity(intent);
    			}
    			finish(); 
    		} 
    	});
		imageButton1 = (ImageButton) findViewById(R.id.WarningOKButton);
		imageButton1.setOnClickListener(new View.OnClickListener() { 
    		@Override 
    		public void onClick(View v) { 	
    			if (musicIntentReceiver != null)
    				activity.unregisterReceiver(musicIntentReceiver);
    			musicIntentReceiver = new MusicIntentReceiver();
    			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    			// A new receiver replaces the previous one on each tap. ACTION_HEADSET_PLUG is a
    			// sticky broadcast, so the current state arrives right away.
    			activity.registerReceiver(musicIntentReceiver, filter);
    			final AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    			// Saved before the music stream is forced to its maximum, so stopping the clip
    			// can restore it.
    			final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    			// Set volumn to maximumn
    			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    			// Play joystick_music
    			if (laserMediaPlayer != null)
    				laserMediaPlayer.release();
    			laserMediaPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.joystick_music);
    			laserMediaPlayer.setLooping(true);
    			laserMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    				@Override
    				public void onCompletion(MediaPlayer mp) {                    
    					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    				}
    			});
    			// MediaPlayer.create returns null when the player can't be created, so this check
    			// keeps start from running on a failed create; a freshly created player is not yet
    			// playing.
    			if (laserMediaPlayer != null && !laserMediaPlayer.isPlaying()) {
    				laserMediaPlayer.start();//播放音檔
    			}
    			
    			// Not cancellable, so the dialog closes only through one of its two buttons, and
    			// each of them stops the clip and restores the volume.
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)  
    						.setTitle(R.string.blank_show_dialog_title2)
    						.setMessage(R.string.blank_show_dialog_msg2)
    						.setCancelable(false)
    						.setPositiveButton(getString(R.string.dialog_sel_yes), new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int id) {
    								// The clip is rewound before stopping, and the volume is put
    								// back to the value saved before it was raised, only while the
    								// clip is still playing.
    								if(laserMediaPlayer != null && laserMediaPlayer.isPlaying()){  // 停止播放刪除controller音效
    									   laserMediaPlayer.seekTo(0);
    									   laserMediaPlayer.stop();
    									   mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    								}
    								if (Start.equals("1")){
    									Intent intent = new Intent(BlankActivity.this,MainActivity.class);
    									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    									startActivity(intent);
    								}
    								finish();
    							}
    						}).setNegativeButton(getString(R.string.dialog_sel_no), new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int id) {
    								if(laserMediaPlayer != null && laserMediaPlayer.isPlaying()){  // 停止播放刪除controller音效
    									   laserMediaPlayer.seekTo(0);
    									   laserMediaPlayer.stop();
    									   mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    								}
    								// The follow-up dialog's OK button has no listener and only
    								// dismisses it; the user stays on this screen and can tap the
    								// warning button again to repeat the test.
    								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)  
				    						.setTitle(R.string.blank_show_dialog_title3)
				    						.setMessage(R.string.blank_show_dialog_msg3)
				    						.setCancelable(false)
				    						.setPositiveButton("OK",null);
				    				alertDialog.show();
    								if (Start.equals("1")){
    									SkipimageButton.setVisibility(View.VISIBLE);
    								}
    							}
    						});
    			alertDialog.show();
    		} 
    	});   
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_blank, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the most recent receiver is still registered here, because every earlier one was
		// unregistered at the start of the next tap.
		if (musicIntentReceiver != null)
			unregisterReceiver(musicIntentReceiver);
	}
	private class MusicIntentReceiver extends android.content.BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if ( intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
    			// The broadcast's "state" extra is 0 for unplugged and 1 for plugged; any other
    			// value, including the -1 used when the extra is missing, is treated as unplugged.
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
}
