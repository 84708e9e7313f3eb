package com.tellelix.ipin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void logoPlaysFramesThenRoutesByDonnotShow() {
		ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		ImageButton button = logo.findViewById(R.id.imageButton);
		assertNotNull(((BitmapDrawable) button.getBackground()).getBitmap());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(((BitmapDrawable) button.getBackground()).getBitmap());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());

		app.setPreferencesVariable("DonnotShow", "1");
		logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}
}
