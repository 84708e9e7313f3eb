/*
 * Checks JoystickFragment's countdown through MainActivity with Robolectric's clock, and the
 * heartbeat the main screen keeps with a TestHost. The timer reads total_time, remind_time and
 * is_alarm from preferences and start_time and reset_time from application variables. It mirrors
 * its display into showcountdowntime.
 */
package com.tellelix.ipin;

import static com.tellelix.ipin.MainScreenTest.idle;
import static com.tellelix.ipin.MainScreenTest.startMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
	private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();

	@Test
	public void countdownRemindsAndEnds() {
		// "00:02" is shown as "00:02:00", so this is two minutes: 120 s of countdown, with a
		// reminder when 60 s remain.
		app.setPreferencesVariable("total_time", "00:02");
		app.setPreferencesVariable("remind_time", "00:01:00");
		app.setPreferencesVariable("is_alarm", "1");
		MainActivity main = startMain();
		TextView time = main.findViewById(R.id.timeTextView);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Stamps start_time, so the countdown runs from this click.
		main.findViewById(R.id.imageButton1).performClick();
		idle(1000);
		assertEquals("00:01:59", time.getText().toString());
		assertEquals("00:01:59", app.getApplicationVariable("showcountdowntime"));
		idle(1000);
		assertEquals("00:01:58", time.getText().toString());
		assertNull(shadowOf(vibrator).getPattern());
		// After 1 s + 1 s + 58 s = 60 s the display reaches remind_time, and a three-pulse
		// vibration pattern plays.
		idle(58000);
		assertEquals("00:01:00", time.getText().toString());
		assertArrayEquals(new long[] {100, 500, 100, 500, 100, 500}, shadowOf(vibrator).getPattern());
		// 60 s more ends the two minutes: a twelve-entry pattern plays, start_time is cleared and
		// the display shows the full total again.
		idle(60000);
		assertEquals(12, shadowOf(vibrator).getPattern().length);
		assertNull(app.getApplicationVariable("start_time"));
		assertEquals("00:02:00", time.getText().toString());

		// Paused: the display stays where it is.
		app.setPreferencesVariable("is_alarm", "0");
		main.findViewById(R.id.imageButton1).performClick();
		idle(3000);
		assertEquals("00:02:00", time.getText().toString());

		// SetupActivity's reset_time shows the new total.
		app.setPreferencesVariable("total_time", "01:30");
		// With total_time "01:30" this means one hour thirty; the timer shows it and removes the
		// variable within the next second.
		app.setApplicationVariable("reset_time", "01:30:00");
		idle(1000);
		assertEquals("01:30:00", time.getText().toString());
		assertNull(app.getApplicationVariable("reset_time"));

		// Once the fragment is gone, its timer no longer runs.
		FragmentManager fragments = main.getSupportFragmentManager();
		fragments.beginTransaction().remove(fragments.findFragmentByTag("tab1")).commit();
		fragments.executePendingTransactions();
		app.setApplicationVariable("reset_time", "01:30:00");
		idle(2000);
		// Still set, because nothing consumed it: the removed fragment's ticks have stopped.
		assertEquals("01:30:00", app.getApplicationVariable("reset_time"));
	}

	/** Steps the clock a second at a time, giving the host's replies real time to arrive. */
	private static List<String> run(TestHost host, int seconds, String until) throws Exception {
		List<String> lines = new ArrayList<String>();
		// With until null the loop always runs the full count; otherwise it stops once that line
		// has been drained.
		for (int i = 0; i < seconds && !lines.contains(until); i++) {
			idle(1000);
			// Real time for the host's replies over the sockets, which the looper clock does not
			// cover.
			Thread.sleep(150);
			host.lines.drainTo(lines);
		}
		return lines;
	}

	@Test
	public void heartbeatLossDropsTheLink() throws Exception {
		try (TestHost host = new TestHost("127.0.0.2")) {
			app.setApplicationVariable("server_ip", "127.0.0.2");
			app.setApplicationVariable("CheckConnect", "1");
			MainActivity main = startMain();
			List<String> lines = run(host, 20, null);
			// While the link is up, twenty simulated seconds yield at least nine lines, the first
			// an IsCon heartbeat.
			assertTrue(lines.size() >= 9);
			assertEquals("IsCon", lines.get(0));
			assertEquals("1", app.getApplicationVariable("CheckConnect"));

			host.answering = false;
			// With replies stopped, exactly ten lines reach the host, the tenth being exit, and
			// the link is then dropped.
			lines = run(host, 40, "exit");
			assertEquals(10, lines.size());
			assertEquals("exit", lines.get(9));
			assertNull(app.getApplicationVariable("server_ip"));
			assertEquals("0", app.getApplicationVariable("CheckConnect"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.joystick_show_dialog_msg3), shadowOf(dialog).getMessage());
			// The menu icon switches to b02 once the link is lost.
			ImageView menu = main.findViewById(R.id.menuImageButton);
			assertEquals(R.drawable.b02, shadowOf(menu.getDrawable()).getCreatedFromResId());
		}
	}
}
