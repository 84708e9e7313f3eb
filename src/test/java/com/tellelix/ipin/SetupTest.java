/*
 * Robolectric tests that drive the setup, gesture and plain screens through their widgets and
 * check what lands in the variables held by ApplicationHelper. pick and opened are shared helpers:
 * pick confirms a time in a TimePickerDialog, and opened reads the class of the next started
 * activity. Within the first test, a second SetupActivity reads back what the first one stored, so
 * its steps must keep their order.
 */
package com.tellelix.ipin;

import static com.tellelix.ipin.MainScreenTest.swipe;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * Robolectric's application, cast to ApplicationHelper; the tests seed and read stored
	 * variables through it.
	 */
	private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();

	/**
	 * The click must come first, because it is what shows the dialog that getLatestDialog returns.
	 * Pressing the positive button runs the dialog's set listener, so the activity sees the time
	 * as if a user had picked it.
	 */
	private static TimePickerDialog pick(Activity setup, int button, int hour, int minute) {
		setup.findViewById(button).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Takes the next queued started intent off the queue, so two calls in a row check two
	 * different starts. It throws a NullPointerException if nothing was started.
	 */
	private static String opened(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void setupStoresTimesAndAlarm() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Picking 1 hour 30 minutes shows "01:30" on the button and in total_time, while
		// reset_time gets seconds added, giving "01:30:00".
		pick(setup, R.id.totalTimeButton, 1, 30);
		assertEquals("01:30", ((Button) setup.findViewById(R.id.totalTimeButton)).getText().toString());
		assertEquals("01:30", app.getPreferencesVariable("total_time"));
		assertEquals("01:30:00", app.getApplicationVariable("reset_time"));
		// Unlike total_time, remind_time is stored with seconds ("00:10:00"), while the button
		// shows only "00:10".
		pick(setup, R.id.remindTimeButton, 0, 10);
		assertEquals("00:10", ((Button) setup.findViewById(R.id.remindTimeButton)).getText().toString());
		assertEquals("00:10:00", app.getPreferencesVariable("remind_time"));
		ToggleButton alarm = setup.findViewById(R.id.alarmToggleButton);
		alarm.performClick();
		// Each check compares is_alarm with the toggle's own state after the click, so it holds
		// whatever state the toggle started in.
		assertEquals(alarm.isChecked() ? "1" : "0", app.getPreferencesVariable("is_alarm"));
		alarm.performClick();
		assertEquals(alarm.isChecked() ? "1" : "0", app.getPreferencesVariable("is_alarm"));

		// Seeding is_alarm as "1" and building a fresh activity checks that the toggle and the
		// times are restored from stored values.
		app.setPreferencesVariable("is_alarm", "1");
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertTrue(((ToggleButton) setup.findViewById(R.id.alarmToggleButton)).isChecked());
		assertEquals("00:10", ((Button) setup.findViewById(R.id.remindTimeButton)).getText().toString());
		setup.findViewById(R.id.totalTimeButton).performClick();
		// Reopening the total-time picker shows it preset to the 1:30 picked earlier.
		assertEquals(1, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
		assertEquals(30, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getMinute());

		setup.findViewById(R.id.imageButton2).performClick();
		// The intent is read directly instead of through opened so that its "start" extra can be
		// checked too: "2" marks a start from setup.
		Intent warning = shadowOf(setup).getNextStartedActivity();
		assertEquals(BlankActivity.class.getName(), warning.getComponent().getClassName());
		assertEquals("2", warning.getStringExtra("start"));
		setup.findViewById(R.id.imageButton3).performClick();
		assertEquals(GestureSettingStep1Activity.class.getName(), opened(setup));
		setup.findViewById(R.id.imageButton4).performClick();
		assertEquals(TestActivity.class.getName(), opened(setup));
		// This button is pressed last, because it finishes the activity.
		setup.findViewById(R.id.imageButton1).performClick();
		assertTrue(setup.isFinishing());
	}

	private static String label(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void swipeSetsPageDirections() {
		// Once setup() returns, the image's drawable is an AnimationDrawable with four frames,
		// already running.
		GestureSettingStep1Activity gesture = Robolectric.buildActivity(GestureSettingStep1Activity.class).setup().get();
		AnimationDrawable frames = (AnimationDrawable) ((ImageView) gesture.findViewById(R.id.imageView1)).getDrawable();
		assertEquals(4, frames.getNumberOfFrames());
		assertTrue(frames.isRunning());
		String up = gesture.getString(R.string.gesture_activity_pageup);
		String down = gesture.getString(R.string.gesture_activity_pagedown);
		assertEquals(up, label(gesture, R.id.gesture_textview_left));

		View overlay = gesture.findViewById(R.id.gestures);
		// swipe is MainScreenTest's helper. A move from x 200 to x 20 at the same y stores
		// NextPageRight as "0" and swaps the left and right labels.
		swipe(overlay, 200, 200, 20, 200);
		assertEquals("0", app.getPreferencesVariable("NextPageRight"));
		assertEquals(down, label(gesture, R.id.gesture_textview_left));
		assertEquals(up, label(gesture, R.id.gesture_textview_right));
		// An upward move from y 300 to y 100 stores NextPageDown as "0" and gives the down label
		// page-up.
		swipe(overlay, 150, 300, 150, 100);
		assertEquals("0", app.getPreferencesVariable("NextPageDown"));
		assertEquals(up, label(gesture, R.id.gesture_textview_down));
		// Under 25 px: nothing changes.
		swipe(overlay, 150, 150, 170, 150);
		// NextPageRight still holds the "0" from the first swipe.
		assertEquals("0", app.getPreferencesVariable("NextPageRight"));

		// A fresh activity builds its labels from the stored values, so both left and up now read
		// page-down.
		gesture = Robolectric.buildActivity(GestureSettingStep1Activity.class).setup().get();
		assertEquals(down, label(gesture, R.id.gesture_textview_left));
		assertEquals(down, label(gesture, R.id.gesture_textview_up));
	}

	@Test
	public void plainScreensShowTheirLayouts() {
		HelpPicActivity help = Robolectric.buildActivity(HelpPicActivity.class).setup().get();
		// HelpPicActivity's content view is a single ImageView whose drawable was created from
		// helppic.
		assertEquals(R.drawable.helppic, shadowOf(((ImageView) shadowOf(help).getContentView()).getDrawable()).getCreatedFromResId());
		MouseBoardActivity board = Robolectric.buildActivity(MouseBoardActivity.class).setup().get();
		assertEquals(R.drawable.mouse_bg, shadowOf(((ImageView) shadowOf(board).getContentView()).getDrawable()).getCreatedFromResId());
		// RoboMenu is a standalone menu, so onCreateOptionsMenu can be called directly and its
		// inflated items looked up.
		Menu menu = new RoboMenu(board);
		assertTrue(board.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_settings));
		// MouseBoardActivity's window has the keep-screen-on flag set.
		assertNotEquals(0, board.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals(test.getString(R.string.hello_world), ((TextView) shadowOf(test).getContentView()).getText().toString());
	}
}
