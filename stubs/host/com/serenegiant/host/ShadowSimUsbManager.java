/*
 * Device stand-in: the part of the USB host service that asks the user for a device permission.
 * Robolectric's UsbManager shadow has no requestPermission; this one answers as SimulatedUsb says
 * (grant: the permission is recorded and the app's PendingIntent is sent with
 * EXTRA_PERMISSION_GRANTED true; refuse: sent with false; no answer: kept pending).
 */
package com.serenegiant.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

@Implements(UsbManager.class)
public class ShadowSimUsbManager extends ShadowUsbManager {
	/** the permission requests that have not been answered */
	static final List<Object[]> sPending = new ArrayList<>();

	@Implementation
	protected void requestPermission(final UsbDevice device, final PendingIntent pi) {
		final Boolean answer = SimulatedUsb.sPermissionAnswer;
		if (answer == null) {
			sPending.add(new Object[] {device, pi});
		} else {
			answer(device, pi, answer);
		}
	}

	/** the device whose permission request waits for an answer, or null */
	public static UsbDevice pendingDevice() {
		return sPending.isEmpty() ? null : (UsbDevice)sPending.get(0)[0];
	}

	/** answers the oldest pending request */
	public static void answerPending(final boolean granted) {
		final Object[] request = sPending.remove(0);
		answer((UsbDevice)request[0], (PendingIntent)request[1], granted);
	}

	private static void answer(final UsbDevice device, final PendingIntent pi, final boolean granted) {
		if (granted) {
			((ShadowSimUsbManager)org.robolectric.shadow.api.Shadow.extract(SimulatedUsb.usbManager())).grantPermission(device);
		}
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		} catch (final PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
