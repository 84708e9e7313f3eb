/*
 * Tests the util and config helpers: DatabaseHelper's static SQL calls, FileUtil's copies from raw
 * resources, DeviceUtil, Sys and SysConfig over Robolectric's storage and network shadows,
 * CustomSlidingDrawer's touch handling and motion, and the CommonUtilities broadcasts. The
 * database is reached only through DatabaseHelper's static methods, so each query uses the same
 * open database. The drawer's margin changes over time, so ConnectionTest's await polls until it
 * reaches the expected value.
 */
package com.tellelix.ipin;

import static com.tellelix.ipin.ConnectionTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tellelix.ipin.config.SysConfig;
import com.tellelix.ipin.ui.CustomSlidingDrawer;
import com.tellelix.ipin.util.ApplicationHelper;
import com.tellelix.ipin.util.DatabaseHelper;
import com.tellelix.ipin.util.DeviceUtil;
import com.tellelix.ipin.util.FileUtil;
import com.tellelix.ipin.util.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();

	/**
	 * Builds a one-entry map shaped like a result row, so it can be compared by equals.
	 */
	private static HashMap<String, Object> row(String key, Object value) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put(key, value);
		return row;
	}

	@Test
	public void databaseRowsAreKeyedBySelectList() {
		// Dropping first lets the test run even if a talk table already exists.
		DatabaseHelper.exec("drop table if exists talk");
		DatabaseHelper.exec("create table talk (id integer, title text)");
		DatabaseHelper.exec("insert into talk values (1, 'intro')");
		DatabaseHelper.exec("insert into talk values (2, 'demo')");
		HashMap<String, Object> begin = row("id", "begin"), end = row("id", "end");
		// The two query rows are placed between begin and end, so size is 4 with begin at 0 and
		// end at 3. Keys follow the select list after aliasing ("t.id" becomes "id", "title as
		// name" becomes "name"), and values come back as strings, so id 2 reads "2".
		List<HashMap<String, Object>> rows = DatabaseHelper.resultArrayList("select t.id, t.title as name from talk t order by id", begin, end);
		assertEquals(4, rows.size());
		assertSame(begin, rows.get(0));
		assertEquals("2", rows.get(2).get("id"));
		assertEquals("demo", rows.get(2).get("name"));
		assertSame(end, rows.get(3));
		// With no matching rows, the result is empty, and begin and end are not added either.
		assertTrue(DatabaseHelper.resultArrayList("select id from talk where id > 5", begin, end).isEmpty());

		ArrayList<HashMap<String, Object>> held = new ArrayList<HashMap<String, Object>>(rows);
		// The overload that takes a list replaces its contents: the four earlier rows are gone,
		// leaving only title "intro".
		DatabaseHelper.resultArrayList("select title from talk where id = 1", held);
		assertEquals(List.of(row("title", "intro")), held);

		// sqlite_master gives the table count, and queryTableInfo must return one map per table,
		// each with type and name.
		int tables = DatabaseHelper.resultArrayList("select name from sqlite_master where type = 'table'").size();
		ArrayList<HashMap<String, Object>> info = new DatabaseHelper().queryTableInfo();
		assertEquals(tables, info.size());
		assertEquals("table", info.get(0).get("type"));
		assertTrue(info.stream().anyMatch(table -> "talk".equals(table.get("name"))));

		// What the app does when it ends and starts again.
		app.onTerminate();
		// After onTerminate, init on the main database file reopens it, and the two talk rows are
		// still there, so they were written to that file.
		DatabaseHelper.init(SysConfig.mainDbFilePath());
		assertEquals(2, DatabaseHelper.resultArrayList("select id from talk").size());
	}

	@Test
	public void filesAreCopiedFromResources() throws Exception {
		FileUtil files = new FileUtil(app);
		File copy = new File(SysConfig.tempPath(), "copy");
		// Both resources are copied to the same path, and bytes are compared after each copy, so
		// the second comparison also checks that the file is overwritten, not appended to.
		for (int raw : new int[] {R.raw.ipin, R.raw.joystick_music}) {
			files.copyRawFile(raw, copy.getPath());
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			try (InputStream in = app.getResources().openRawResource(raw)) {
				in.transferTo(expected);
			}
			assertArrayEquals(expected.toByteArray(), Files.readAllBytes(copy.toPath()));
		}
		assertTrue(new File(SysConfig.mainDbFilePath()).exists());
		// For a missing asset, readAssetsFile returns null instead of throwing, even with an
		// Activity that was built but not set up.
		assertNull(new FileUtil(Robolectric.buildActivity(Activity.class).get()).readAssetsFile("missing.txt"));
	}

	@Test
	public void storageNetworkAndClock() {
		Sys sys = new Sys();
		// The stats are 2000000 blocks, 1000000 free and 500000 available, with the shadow's
		// 4096-byte blocks. Total is 2000000 × 4096 / 1048576 = 7812 MB. Free is 500000 × 4096 /
		// 1048576 = 1953, so it counts available blocks, and used is total minus free.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 2000000, 1000000, 500000);
		assertEquals(7812, DeviceUtil.getInternalStorageSpace());
		assertEquals(1953, DeviceUtil.getInternalFreeSpace());
		assertEquals(7812 - 1953, DeviceUtil.getInternalUsedSpace());

		// With no mounted external storage, there is no card and picPath falls under the data
		// directory.
		assertFalse(sys.isSdCardExist());
		assertEquals(Environment.getDataDirectory() + "/data/com.tellelix.ipin/pic/", SysConfig.picPath());
		assertEquals("", SysConfig.sdHomePath());
		// Once external storage is mounted, 1000 blocks × 4096 / 1048576 gives 3 MB of external
		// storage.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(sys.isSdCardExist());
		assertEquals(3, DeviceUtil.getExternalStorageSpace());
		assertEquals(Environment.getExternalStorageDirectory() + "/com.tellelix.ipin/audio/", SysConfig.audioPath());
		// A read-only mount counts as no card, and external used space reads 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(sys.isSdCardExist());
		assertEquals(0, DeviceUtil.getExternalUsedSpace());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the device counts as not connected.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(sys.isNetworkConnected(app));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(sys.isNetworkConnected(app));
		// The boolean before the state marks the network as available; with it false, the same
		// connected Wi-Fi counts as not connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
		assertFalse(sys.isNetworkConnected(app));

		// The date mark has the shape yyyy/MM/dd HH:mm:ss.
		assertTrue(sys.getDateTimeMark().matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}

	/**
	 * Feeds a synthetic event at x 50 straight to the drawer's onTouch, with the drawer passed as
	 * its own view.
	 */
	private static void touch(CustomSlidingDrawer drawer, int action, float y) {
		long now = SystemClock.uptimeMillis();
		drawer.onTouch(drawer, MotionEvent.obtain(now, now, action, 50, y, 0));
	}

	@Test
	public void slidingDrawerOpensClosesAndSnaps() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		View other = new View(activity);
		root.addView(other, new LinearLayout.LayoutParams(320, 100));
		CustomSlidingDrawer drawer = new CustomSlidingDrawer(activity, other, 320, 200, 200);
		root.addView(drawer);
		activity.setContentView(root);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawer.getLayoutParams();
		// The drawer starts closed, hidden by a bottom margin of -200, while the other view gets
		// weight 1 to fill the remaining space.
		assertEquals(-200, params.bottomMargin);
		assertEquals(1f, ((LinearLayout.LayoutParams) other.getLayoutParams()).weight, 0f);

		drawer.OpenSliding();
		await(() -> params.bottomMargin == 0);
		drawer.CloseSliding();
		await(() -> params.bottomMargin == -200);
		// A tap, down and up at the same y, on the closed drawer opens it.
		touch(drawer, MotionEvent.ACTION_DOWN, 100);
		touch(drawer, MotionEvent.ACTION_UP, 100);
		await(() -> params.bottomMargin == 0);

		// Dragged down until more than half is hidden, following the finger: released, it snaps closed.
		touch(drawer, MotionEvent.ACTION_DOWN, 100);
		// From the open margin of 0, the finger moves down by 75 px and then by 150 px in all, and
		// the margin follows to -150, hiding more than half of 200.
		touch(drawer, MotionEvent.ACTION_MOVE, 175);
		touch(drawer, MotionEvent.ACTION_MOVE, 250);
		assertEquals(-150, params.bottomMargin);
		touch(drawer, MotionEvent.ACTION_UP, 250);
		await(() -> params.bottomMargin == -200);
	}

	@Test
	public void broadcasts() {
		Bundle message = new Bundle();
		message.putString("message", "hello");
		// Broadcasts are recorded in order: displayMessage carries the bundle's "message" extra,
		// while BLEConnected sends its action with no extras.
		CommonUtilities.displayMessage(app, message);
		CommonUtilities.BLEConnected(app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, sent.get(0).getAction());
		assertEquals("hello", sent.get(0).getStringExtra("message"));
		assertEquals(CommonUtilities.BLE_CONNECT_ACTION, sent.get(1).getAction());
		assertNull(sent.get(1).getExtras());
	}
}
