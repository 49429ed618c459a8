package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	private static final String PACKAGE_NAME = "package:com.serenegiant.usbwebcamerapro";
	private static final String INSTALL_REFERER = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Package-replaced events count only when the data string names this package. Boot and the
		// install-referrer action need no package check. Every other intent is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
					&& PACKAGE_NAME.equals(intent.getDataString()))
				|| INSTALL_REFERER.equals(intent.getAction())) {
			final Intent service = new Intent(context, UsbMonitorService.class);
			// Only starts the service; nothing is passed to it.
			context.startService(service);
		}
	}
}
