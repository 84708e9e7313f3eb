/*
 * Hosts the single tab with the menu bar as its indicator, and keeps BluetoothLeService bound for
 * the activity's lifetime. The ServiceConnection copies the service into ApplicationHelper when it
 * connects and clears it on disconnect, so fragments read it from the application rather than from
 * this activity. Three menu buttons open other screens, and the fourth stamps start_time.
 */
package com.tellelix.ipin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.tellelix.ipin.ui.BottomFragmentTabHost;
import com.tellelix.ipin.util.ApplicationHelper;

/**
 * Main screen: one tab hosting JoystickFragment, whose indicator is the menu bar. It binds
 * BluetoothLeService and keeps it in the application for the fragments' BLE writes.
 */
public class MainActivity extends FragmentActivity {

	private BottomFragmentTabHost bottomFragmentTabHost;
	private ApplicationHelper app;

	/**
	 * Runs on the main thread some time after bindService; until it does, app.mBluetoothLeService
	 * is not set by this activity, so BLE writes must cope with null.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			app.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			app.mBluetoothLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Assigned before bindService because both connection callbacks dereference app.
		app = (ApplicationHelper) getApplicationContext();
		bottomFragmentTabHost = (BottomFragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab: the tab's content factory uses the context, and selecting
		// the first tab needs the fragment manager.
		bottomFragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		bottomFragmentTabHost.addTab(bottomFragmentTabHost.newTabSpec("tab1").setIndicator(createIndicatorView()), JoystickFragment.class, null);
		// BIND_AUTO_CREATE creates the service if it is not running, and its onBind starts the BLE
		// scan.
		bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate; once no client is bound, the service is destroyed,
		// which stops its scan and closes its connection.
		unbindService(serviceConnection);
	}

	private View createIndicatorView() {
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.main_menu_1, null);
		tabIndicator.findViewById(R.id.menuImageButton).setOnClickListener(open(ConnectionActivity.class));
		tabIndicator.findViewById(R.id.imageButton1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// JoystickFragment's timer counts down from this moment.
				app.setApplicationVariable("start_time", String.valueOf(System.currentTimeMillis()));
			}
		});
		tabIndicator.findViewById(R.id.imageButton2).setOnClickListener(open(SetupActivity.class));
		tabIndicator.findViewById(R.id.imageButton3).setOnClickListener(open(HelpPicActivity.class));
		return tabIndicator;
	}

	/**
	 * Builds one listener per target screen, opened without a transition animation as LogoActivity
	 * also does.
	 */
	private View.OnClickListener open(final Class<?> activityClass) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, activityClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		};
	}
}
