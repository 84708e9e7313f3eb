/*
 * Finds the dongle, connects to it and publishes its GATT service. Binding starts a scan filtered
 * on SWITCH_SERVICE_UUID. The first result stops the scan and opens a GATT connection, and a
 * connected state triggers service discovery. A successful discovery stores the service in
 * ApplicationHelper.switchService and calls CommonUtilities.BLEConnected. Until a connection has
 * been opened, writeCharacteristic returns false; onDestroy stops the scan and closes any
 * connection.
 */
package com.tellelix.ipin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.tellelix.ipin.util.ApplicationHelper;

import java.util.Collections;
import java.util.UUID;

/**
 * Link to the BLE dongle: when bound it scans for the dongle's service, connects to the first
 * device found and hands that service to the application, where the fragments write their mouse
 * (fff1) and keyboard (fff3) reports through writeCharacteristic.
 */
public class BluetoothLeService extends Service {

	/**
	 * Used twice: as the scan filter, so only devices advertising this service are reported, and
	 * to pick this service out of the discovered ones.
	 */
	static final UUID SWITCH_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	/**
	 * Stays null when the device has no Bluetooth adapter or no LE scanner, which is why onDestroy
	 * checks it.
	 */
	private BluetoothLeScanner scanner;
	/**
	 * Null until the first scan result arrives; this null check is also what lets onScanResult
	 * connect only once.
	 */
	private BluetoothGatt bluetoothGatt;

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// If either condition holds, no scan is started. The binder is still returned, so the bind
		// succeeds and later writes simply return false.
		if (scanner == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Without BLE the app goes on over TCP alone.
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
		} else {
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SWITCH_SERVICE_UUID)).build();
			scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
		}
		return binder;
	}

	@Override
	public void onDestroy() {
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		super.onDestroy();
	}

	/**
	 * Returns false while no connection has been opened, otherwise whatever the platform call
	 * reports; the characteristic's current value is what gets sent.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (bluetoothGatt == null) {
				// Stopping here keeps further results from arriving, and the null check above
				// covers any that were already queued.
				scanner.stopScan(this);
				// autoConnect false asks for a direct connection attempt to this device.
				bluetoothGatt = result.getDevice().connectGatt(BluetoothLeService.this, false, gattCallback);
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// getService only finds services after discovery, so nothing is published before
				// onServicesDiscovered runs.
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SWITCH_SERVICE_UUID);
			// A failed discovery, or a device without this service, leaves switchService unchanged
			// and sends no notice.
			if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
				((ApplicationHelper) getApplication()).switchService = service;
				CommonUtilities.BLEConnected(BluetoothLeService.this);
			}
		}
	};
}
