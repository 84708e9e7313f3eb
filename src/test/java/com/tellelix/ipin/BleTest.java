/*
 * Drives BluetoothLeService against Robolectric's BLE shadows. connect() fakes a dongle
 * advertising the service and lets MainActivity bind and connect. It then replaces the GATT
 * callback, so every write lands in writes as the characteristic's short id followed by its bytes.
 * The tests check the connection path and the exact mouse and keyboard reports produced by swipes
 * and touchpad gestures on the main and lock screens.
 */
package com.tellelix.ipin;

import static com.tellelix.ipin.MainScreenTest.event;
import static com.tellelix.ipin.MainScreenTest.idle;
import static com.tellelix.ipin.MainScreenTest.openDrawer;
import static com.tellelix.ipin.MainScreenTest.pad;
import static com.tellelix.ipin.MainScreenTest.startMain;
import static com.tellelix.ipin.MainScreenTest.swipe;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.tellelix.ipin.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Robolectric stands in for the phone's Bluetooth and the dongle. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
	private final BluetoothGattService dongleService = new BluetoothGattService(
			UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	/**
	 * Each entry is four characters of the UUID string plus Arrays.toString of the value; for
	 * example, "0000fff1-…" with {1, 0, 0} becomes "fff1[1, 0, 0]".
	 */
	private final List<String> writes = new ArrayList<String>();

	/** Starts the main screen with BLE on the phone and a dongle advertising fff0 in range. */
	private MainActivity connect() {
		for (String id : new String[] {"fff1", "fff3"}) {
			dongleService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"),
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		// Without this feature the service shows its toast and never scans, as the first half of
		// connectsToTheDongle checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice dongle = adapter.getRemoteDevice("00:11:22:33:44:55");
		byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF};
		// Queued before startMain, so the scan that the service starts on bind reports this
		// result.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(dongle, ScanRecord.parseFromBytes(advertisement), -50, 0));
		MainActivity main = startMain();
		// Only the service's connectGatt call creates this GATT object, so finding it shows the
		// scan result was handled.
		BluetoothGatt gatt = shadowOf(dongle).getBluetoothGatts().get(0);
		// Must be added before the connection change, because that change triggers
		// discoverServices.
		shadowOf(gatt).addDiscoverableService(dongleService);
		shadowOf(dongle).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Lets the posted discovery callback run, so switchService is set before connect returns.
		idle(100);
		// From here the dongle's side records each report written to it.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// substring(4, 8) keeps the four characters after the leading "0000", such as fff1
				// or fff3.
				writes.add(c.getUuid().toString().substring(4, 8) + Arrays.toString(c.getValue()));
			}
		});
		return main;
	}

	@Test
	public void connectsToTheDongle() {
		// BLE is off here, so binding shows the not-supported toast and no service is stored.
		startMain();
		assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(app.switchService);

		connect();
		assertSame(dongleService, app.switchService);
		assertNotNull(app.mBluetoothLeService);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The latest broadcast must be the connect notice sent through
		// CommonUtilities.BLEConnected.
		assertEquals(CommonUtilities.BLE_CONNECT_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void writesKeyboardAndMouseReports() {
		// A PC host is set for the first part; the last block removes it to check a tap without
		// one.
		app.setApplicationVariable("server_ip", "127.0.0.2");
		MainActivity main = connect();
		swipe(pad(main), 150, 100, 160, 300);
		// The downward swipe sends one report on fff3 followed by an all-zero one.
		assertEquals(Arrays.asList("fff3[0, 78]", "fff3[0, 0]"), writes);

		View touchpad = openDrawer(main);
		touchpadReports(touchpad);
		// The same gestures on the lock screen's drawer touchpad must give the same reports.
		touchpadReports(openDrawer(Robolectric.buildActivity(JoystickActivity.class).setup().get()));

		// With no PC host the press is not timed, and a tap on the main touchpad still clicks.
		app.removeApplicationVariable("server_ip");
		writes.clear();
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 300));
		assertEquals(Arrays.asList("fff1[1, 0, 0]", "fff1[0, 0, 0]"), writes);
	}

	/** A drag, a tap and a long press on the touchpad, as the dongle sees them. */
	private void touchpadReports(View touchpad) {
		writes.clear();
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300));
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 103, 303));
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 309));
		idle(200);
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 110, 309));
		// Every second move carries the motion of both, and the drag ends with no click.
		assertEquals(Arrays.asList("fff1[0, 10, 6]"), writes);

		writes.clear();
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		// Held for 50 ms, the touch is a tap: a press report with first byte 1, then all zeros.
		idle(50);
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 300));
		assertEquals(Arrays.asList("fff1[1, 0, 0]", "fff1[0, 0, 0]"), writes);

		writes.clear();
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		// Held for 700 ms, the press report carries first byte 2 instead, again followed by an
		// all-zero report.
		idle(700);
		touchpad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 300));
		assertEquals(Arrays.asList("fff1[2, 0, 0]", "fff1[0, 0, 0]"), writes);
	}
}
