/*
 * Tests the first screens in the order the app reaches them: LogoActivity's frame animation and
 * timed routing, AboutActivity's OK button with DonnotShow, and BlankActivity's warning sound and
 * dialogs. Main-looper time is advanced explicitly with idle and idleFor, so delayed posts and the
 * work behind dialog clicks run before the checks. Values one activity stores stay in the shared
 * ApplicationHelper, so later builds in the same test see them.
 */
package com.tellelix.ipin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.tellelix.ipin.ui.AnimationsContainer;
import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void logoPlaysFramesThenRoutesByDonnotShow() {
		ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		ImageButton button = logo.findViewById(R.id.imageButton);
		// Right after setup, the button's background is a BitmapDrawable holding a frame.
		assertNotNull(((BitmapDrawable) button.getBackground()).getBitmap());
		// After 200 ms of looper time, the animation has moved on and still shows a bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(((BitmapDrawable) button.getBackground()).getBitmap());
		// By 1.2 s in total, the logo has started its next screen; that start is checked below,
		// after the standalone sequence.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Stopped, a sequence shows no further frame.
		AnimationsContainer.FramesSequenceAnimation frames = AnimationsContainer.getInstance().createAnim(logo, button,
				new int[] {R.drawable.ipin_mo_01, R.drawable.ipin_mo_02, R.drawable.ipin_mo_03}, 8);
		// The sequence is started, run once through idle, and then stopped.
		frames.start();
		shadowOf(Looper.getMainLooper()).idle();
		frames.stop();
		// The background is captured after stop, so a further second of looper time must leave the
		// very same Drawable object.
		Drawable shown = button.getBackground();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(shown, button.getBackground());
		Intent next = shadowOf(logo).getNextStartedActivity();
		// With DonnotShow unset, the logo opens AboutActivity and finishes itself.
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());

		// With DonnotShow set to "1", a fresh logo goes straight to MainActivity.
		app.setPreferencesVariable("DonnotShow", "1");
		logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutOpensWarningOnceThenMain() {
		ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		((CheckBox) about.findViewById(R.id.DonnotShowcheckBox)).setChecked(true);
		// With the box ticked, OK stores DonnotShow and isFirst as "1" and opens BlankActivity
		// with start "1".
		about.findViewById(R.id.OKImageButton).performClick();
		assertEquals("1", app.getPreferencesVariable("DonnotShow"));
		assertEquals("1", app.getPreferencesVariable("isFirst"));
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(BlankActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("start"));
		assertTrue(about.isFinishing());

		// A second About, built once isFirst is stored, goes to MainActivity instead of
		// BlankActivity.
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.OKImageButton).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds BlankActivity with the given "start" extra and presses its OK button; the checks
	 * below find the sound and the first dialog after this press.
	 */
	private BlankActivity warning(String start) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class).putExtra("start", start);
		BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
		blank.findViewById(R.id.WarningOKButton).performClick();
		return blank;
	}

	@Test
	public void warningPlaysSoundAndAsks() {
		// Every data source reports a 1000 ms duration with no preparation delay, so the shadow
		// player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Music volume is set to 4 first, so the test can tell that the warning raises it to the
		// maximum and later puts back 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		BlankActivity blank = warning("1");
		// laserMediaPlayer is a static field, read after the click that started it.
		MediaPlayer player = BlankActivity.laserMediaPlayer;
		assertEquals(R.raw.joystick_music, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(blank.getString(R.string.blank_show_dialog_msg2), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the work posted by the Yes click before the stop, volume and navigation
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.isPlaying());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(MainActivity.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());
		assertTrue(blank.isFinishing());

		// No: the sound stops, the second dialog explains, and Skip goes on.
		blank = warning("1");
		View skip = blank.findViewById(R.id.SkipButton);
		// Skip stays hidden until the first dialog is answered No.
		assertEquals(View.GONE, skip.getVisibility());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BlankActivity.laserMediaPlayer.isPlaying());
		assertEquals(blank.getString(R.string.blank_show_dialog_msg3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());

		// From setup ("2"), Yes just closes.
		blank = warning("2");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A warning opened from setup ("2") starts nothing on Yes and only finishes.
		assertNull(shadowOf(blank).getNextStartedActivity());
		assertTrue(blank.isFinishing());
	}
}
