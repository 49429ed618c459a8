/*
 * Listens for USB attach broadcasts. When auto start is enabled and the device matches the first
 * filter in the device_filter resource, it launches this package's launch activity in a new task.
 * The auto-start flag is read from private preferences on each broadcast, under one of two keys
 * chosen by AppConfig.isProVersion, and a missing key counts as enabled. START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.serenegiant.usb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.serenegiant.cameracommon.AppConfig;
import com.serenegiant.libandrousbex.R;

/**
 * UVC機器の接続を監視して, 自動起動が有効ならアプリを起動するためのService
 * 自動起動の設定は設定画面が"UsbMonitorService"のプリファレンスへ書き込む
 */
public class UsbMonitorService extends Service {
	private static final String PREF_NAME = "UsbMonitorService";
	private static final String KEY_AUTOSTART_ON_CONNECT = "AUTOSTART_ON_CONNECT";
	private static final String KEY_AUTOSTART_ON_CONNECT_PRO = "AUTOSTART_ON_CONNECT_PRO";

	private DeviceFilter mDeviceFilter;

	@Override
	public void onCreate() {
		super.onCreate();
		// Only the first usb-device element is used, and a resource without one throws here.
		mDeviceFilter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter).get(0);
		registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_EXPORTED);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
			final boolean autoStart = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(
				AppConfig.isProVersion(context) ? KEY_AUTOSTART_ON_CONNECT_PRO : KEY_AUTOSTART_ON_CONNECT, true);
			if ((device != null) && autoStart && mDeviceFilter.matches(device)) {
				final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
				// Required because the activity is started from a Service context, which has no
				// task of its own.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launch);
			}
		}
	};
}
