/*
 * A single test gives the app a bound BLE service, resolves and starts the launcher, and then
 * follows the screens it opens. Over thirty steps of 100 ms it swaps to whatever activity the
 * current one started. start builds any activity from an intent's class name, and texts walks the
 * view tree for the report.
 */
package com.tellelix.ipin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start, as Android would run it (Robolectric stands in for the phone): resolves the
 * manifest's launcher, starts it, lets it run its first seconds, following the screens it opens,
 * then reports the screen showing in target/start.txt and target/start.png. Run by start.sh, not
 * by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The bound BLE service, which Android would hand to MainActivity.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));
		// Limiting the intent to the app's own package makes resolveActivity pick this manifest's
		// launcher.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
		// setClassName makes the intent explicit, and start needs that because it reads
		// getComponent.
		Activity showing = start(launcher.setClassName(app, resolved.activityInfo.name));
		// Thirty idles of 100 ms give three seconds of main-looper time, during which delayed
		// posts such as timed screen changes run. At most one started activity is followed per
		// step.
		for (int tenth = 0; tenth < 30; tenth++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(showing).getNextStartedActivity();
			if (next != null) {
				showing = start(next);
			}
		}
		StringWriter report = new StringWriter();
		PrintWriter out = new PrintWriter(report);
		out.println("Showing: " + showing.getClass().getName());
		// The decor view is the window's root, so both the text report and the bitmap cover the
		// whole screen.
		View root = showing.getWindow().getDecorView();
		texts(root, out);
		out.flush();
		System.out.print(report);
		Files.write(Paths.get("target/start.txt"), report.toString().getBytes(StandardCharsets.UTF_8));
		// The class's NATIVE graphics mode makes draw render real pixels into this bitmap, sized
		// to the laid-out decor view.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Passing the intent lets the activity read its extras, such as "start".
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void texts(View view, PrintWriter out) {
		// isShown is false if the view or any of its ancestors is not visible, so hidden subtrees
		// are skipped whole.
		if (!view.isShown()) {
			return;
		}
		// Empty TextViews are left out of the report.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
