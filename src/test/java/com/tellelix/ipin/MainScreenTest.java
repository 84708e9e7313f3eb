/*
 * Holds shared helpers and tests for MainActivity's JoystickFragment. startMain wires
 * BluetoothLeService as Android would, and idle advances Robolectric's main-looper clock. event,
 * swipe, secondFinger, openDrawer and touchpad build the touch sequences that other test classes
 * reuse. The tests check page swipes sent to a TestHost, the tone played while the pad is held,
 * the touchpad commands and the menu bar buttons; each test gets a fresh TestHost, closed
 * afterwards.
 */
package com.tellelix.ipin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private TestHost host;
	private ApplicationHelper app;

	@Before
	public void setUp() throws Exception {
		host = new TestHost("127.0.0.2");
		app = (ApplicationHelper) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** Starts MainActivity as Android would, with BluetoothLeService bound. */
	static MainActivity startMain() {
		Application application = RuntimeEnvironment.getApplication();
		// Calling onBind directly runs the service's scan setup and yields the binder that
		// MainActivity's bindService then receives.
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothLeService.class), service.onBind(new Intent()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending posts, including onServiceConnected, so app.mBluetoothLeService is set on
		// return.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static void idle(long millis) {
		// Advances the fake clock and runs every post due by then; for example, a post delayed by
		// 1000 ms fires during idle(1000).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with metaState 0.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** A swipe from (x1,y1) to (x2,y2) over 100 ms. */
	static void swipe(View view, float x1, float y1, float x2, float y2) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x1, y1));
		for (int i = 1; i <= 4; i++) {
			// Steps are 25 ms apart: three moves and then the up at the end point, over 100 ms in
			// all.
			idle(25);
			// Each step is a further quarter of the way; for example, x from 200 to 20 gives 155,
			// 110, 65 and 20.
			view.dispatchTouchEvent(event(i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4));
		}
	}

	static View pad(android.app.Activity activity) {
		// The pad is the parent of the circle image view.
		return (View) activity.findViewById(R.id.circleImageView).getParent();
	}

	@Test
	public void swipesTurnPages() throws Exception {
		app.setApplicationVariable("server_ip", "127.0.0.2");
		MainActivity main = startMain();
		View pad = pad(main);
		// 180 px to the left gives pageup and also opens the lock screen.
		swipe(pad, 200, 200, 20, 210);
		assertEquals("pageup", host.next());
		assertEquals(JoystickActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		swipe(pad, 20, 200, 200, 210);
		assertEquals("pagedown", host.next());
		swipe(pad, 150, 300, 160, 100);
		assertEquals("pageup", host.next());
		swipe(pad, 150, 100, 160, 300);
		assertEquals("pagedown", host.next());

		// With both preferences set to "0" the directions swap: a left swipe now gives pagedown
		// and a downward one gives pageup.
		app.setPreferencesVariable("NextPageRight", "0");
		app.setPreferencesVariable("NextPageDown", "0");
		swipe(pad, 200, 200, 20, 210);
		assertEquals("pagedown", host.next());
		swipe(pad, 150, 100, 160, 300);
		assertEquals("pageup", host.next());

		// Too short to count: nothing goes out before the next real swipe.
		swipe(pad, 150, 150, 190, 150);
		swipe(pad, 20, 200, 200, 210);
		assertEquals("pageup", host.next());
	}

	@Test
	public void holdPlaysTheToneAtFullVolume() {
		// A 1000 ms duration lets the shadow player prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		View pad = pad(startMain());
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 200));
		idle(200);
		MediaPlayer player = JoystickFragment.laserMediaPlayer;
		assertTrue(player.isPlaying());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160, 200));
		assertFalse(player.isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The next hold plays on a new player; the old one is released.
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 200));
		idle(200);
		assertNotSame(player, JoystickFragment.laserMediaPlayer);
		// END is the shadow state after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** A second finger at (x,y) besides the first at (100,300). */
	static MotionEvent secondFinger(int action, float x, float y) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Ids 0 and 1 keep the two pointers apart.
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 100;
		coords[0].y = 300;
		coords[1].x = x;
		coords[1].y = y;
		long now = SystemClock.uptimeMillis();
		// Two pointers, with metaState, buttonState, device, edge flags, source and flags all 0
		// and a precision of 1 on both axes.
		return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Opens the drawer with a tap on its handle and returns the touchpad. */
	static View openDrawer(android.app.Activity activity) {
		SlidingDrawer drawer = activity.findViewById(R.id.slidingdrawer);
		View handle = drawer.getHandle();
		// The centre of the handle, in the drawer's own coordinates, where the drawer's touch
		// handling looks for it.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = handle.getTop() + handle.getHeight() / 2f;
		drawer.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		drawer.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
		// One second covers the opening animation.
		idle(1000);
		assertTrue(drawer.isOpened());
		return drawer.getContent();
	}

	/** Moves, a quick tap, a long press and a second finger on the touchpad, as seen by the host. */
	static void touchpad(View pad, TestHost host) throws Exception {
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300));
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 309));
		// Each command goes on its own thread and connection: read each before the next is sent.
		assertEquals("10,6", host.next());
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 106, 305));
		assertEquals("-4,-3", host.next());
		idle(200);
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 106, 305));

		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		// 50 ms down is a quick tap, which sends leftmouse.
		idle(50);
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 300));
		assertEquals("leftmouse", host.next());

		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		// 700 ms held sends rightmouse instead.
		idle(700);
		pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 300));
		assertEquals("rightmouse", host.next());

		pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		// Putting down a second finger sends longclick, and lifting it sends cancelclick.
		pad.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_2_DOWN, 200, 300));
		assertEquals("longclick", host.next());
		pad.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_2_UP, 200, 300));
		assertEquals("cancelclick", host.next());
	}

	@Test
	public void touchpadMovesAndClicks() throws Exception {
		// server_ip points the commands at this test's host.
		app.setApplicationVariable("server_ip", "127.0.0.2");
		touchpad(openDrawer(startMain()), host);
	}

	@Test
	public void menuBarButtons() {
		MainActivity main = startMain();
		main.findViewById(R.id.menuImageButton).performClick();
		assertEquals(ConnectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.imageButton2).performClick();
		assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.imageButton3).performClick();
		assertEquals(HelpPicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.imageButton1).performClick();
		// The clock does not move without idle, so the stamp equals the current shadow time.
		assertEquals(String.valueOf(ShadowSystem.currentTimeMillis()), app.getApplicationVariable("start_time"));
	}
}
