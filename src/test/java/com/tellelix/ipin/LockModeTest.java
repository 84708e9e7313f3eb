/*
 * Drives JoystickActivity, the lock screen, against a TestHost that every test sets as server_ip.
 * A hold plays a tone through JoystickLockFragment's static player at full music volume and
 * restores the volume on release, and swipes send page commands. The bottom button either opens
 * the drawer or leaves the screen. The screen also shows the shared countdown, dims itself and
 * opens its drawer when asked.
 */
package com.tellelix.ipin;

import static com.tellelix.ipin.MainScreenTest.event;
import static com.tellelix.ipin.MainScreenTest.idle;
import static com.tellelix.ipin.MainScreenTest.pad;
import static com.tellelix.ipin.MainScreenTest.swipe;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LockModeTest {
	private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost("127.0.0.2");
		app.setApplicationVariable("server_ip", "127.0.0.2");
		// Gives every media source a 1000 ms duration, so the shadow player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() throws Exception {
		// Closing the host here gives each test a fresh one.
		host.close();
	}

	private static JoystickActivity startLock() {
		JoystickActivity lock = Robolectric.buildActivity(JoystickActivity.class).setup().get();
		// Lets posts from startup run before the test touches the screen.
		idle(100);
		return lock;
	}

	@Test
	public void pressPlaysAndSwipesTurnPages() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Level 3 is what the release must restore after playing at the maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		JoystickActivity lock = startLock();
		View pad = pad(lock);
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 200));
		assertEquals(R.raw.joystick_music, shadowOf(JoystickLockFragment.laserMediaPlayer).getSourceResId());
		assertTrue(JoystickLockFragment.laserMediaPlayer.isPlaying());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(lock.getString(R.string.joysticklock_show_dialog_msg2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160, 200));
		// Release stops playback and clears the static player.
		assertNull(JoystickLockFragment.laserMediaPlayer);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// With this model string, a different tone resource is chosen.
		ShadowBuild.setModel("GT-I9500");
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 200));
		assertEquals(R.raw.music_s4, shadowOf(JoystickLockFragment.laserMediaPlayer).getSourceResId());
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160, 200));

		// Only swipes longer than 150 px count.
		swipe(pad, 300, 200, 180, 210);
		swipe(pad, 300, 200, 20, 210);
		assertEquals("pageup", host.next());
		// A 200 px downward swipe gives pagedown.
		swipe(pad, 150, 100, 160, 300);
		assertEquals("pagedown", host.next());
	}

	@Test
	public void bottomButtonOpensDrawerAndLeaves() throws Exception {
		JoystickActivity lock = startLock();
		View button = lock.findViewById(R.id.menuBottomImageButton);
		SlidingDrawer drawer = lock.findViewById(R.id.slidingdrawer);
		// Dragging the button upward opens the drawer once its animation runs in the following
		// second.
		button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 30));
		button.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 10));
		button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160, 10));
		idle(1000);
		assertTrue(drawer.isOpened());
		MainScreenTest.touchpad(drawer.getContent(), host);

		// Back is swallowed here, and the screen stays open.
		lock.onBackPressed();
		assertFalse(lock.isFinishing());
		button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 30));
		// A 2 px move still counts as a tap, which leaves the screen.
		button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 162, 32));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void showsCountdownDimsAndOpensDrawerOnRequest() {
		app.setApplicationVariable("showcountdowntime", "00:12:34");
		// Any start_time marks the countdown as running, so the shared showcountdowntime is
		// displayed.
		app.setApplicationVariable("start_time", "1");
		app.setPreferencesVariable("OpenLockSliding", "1");
		ActivityController<JoystickActivity> controller = Robolectric.buildActivity(JoystickActivity.class).setup();
		idle(100);
		JoystickActivity lock = controller.get();
		assertEquals("00:12:34", ((TextView) lock.findViewById(R.id.timeTextView)).getText().toString());
		// Brightness is set to 38 on the 0 to 255 scale, stored as a fraction.
		assertEquals(38 / 255.0f, lock.getWindow().getAttributes().screenBrightness, 0.0001f);
		assertTrue(((SlidingDrawer) lock.findViewById(R.id.slidingdrawer)).isOpened());
		// The request is consumed: opening the drawer resets the preference to "0".
		assertEquals("0", app.getPreferencesVariable("OpenLockSliding"));

		// Once the screen is gone, its timer no longer runs.
		controller.destroy();
		app.setPreferencesVariable("OpenLockSliding", "1");
		idle(2000);
		// Still "1": the destroyed screen's timer no longer consumes the request.
		assertEquals("1", app.getPreferencesVariable("OpenLockSliding"));
	}
}
