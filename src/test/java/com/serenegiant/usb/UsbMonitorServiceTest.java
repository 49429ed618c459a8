/*
 * Checks the auto-start chain. BootReceiver should start UsbMonitorService on boot but not when
 * another package is replaced. The running service should open MainActivity only for an attached
 * camera, and only while AUTOSTART_ON_CONNECT is true in the service's own UsbMonitorService
 * preference file. Each test reads Robolectric's record of started services and activities;
 * tearDown resets SimulatedUsb.
 */
package com.serenegiant.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.serenegiant.host.SimulatedUsb;
import com.serenegiant.usbwebcamera.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbMonitorServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		SimulatedUsb.reset();
	}

	@Test
	public void bootStartsTheServiceAndOtherPackagesDoNot() {
		// The URI names a different package, so no service may start.
		new BootReceiver().onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		assertNull(shadowOf(mApp).getNextStartedService());
		new BootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(UsbMonitorService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void attachedCameraOpensTheAppOnlyWhenAutostartIsOn() {
		// create then startCommand, so the service is running and listening before any device is
		// attached.
		Robolectric.buildService(UsbMonitorService.class).create().startCommand(0, 1);
		mApp.getSharedPreferences("UsbMonitorService", Context.MODE_PRIVATE).edit().putBoolean("AUTOSTART_ON_CONNECT", false).commit();
		// With the flag false, attaching a camera starts no activity.
		SimulatedUsb.attach(0, false);
		assertNull(shadowOf(mApp).getNextStartedActivity());
		mApp.getSharedPreferences("UsbMonitorService", Context.MODE_PRIVATE).edit().putBoolean("AUTOSTART_ON_CONNECT", true).commit();
		// With the flag on, a non-camera device still starts nothing; only camera 1 below opens
		// MainActivity.
		SimulatedUsb.attachOther(0x0781, 0x5567);
		assertNull(shadowOf(mApp).getNextStartedActivity());
		SimulatedUsb.attach(1, false);
		assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}
}
