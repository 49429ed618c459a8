/*
 * Device stand-in: attaches and detaches simulated UVC cameras (USB video class) through
 * Robolectric's UsbManager and answers the app's permission requests as the user would.
 */
package com.serenegiant.host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class SimulatedUsb {
	private static final Map<String, SimulatedCamera> sCameras = new ConcurrentHashMap<>();
	private static final Map<String, UsbDevice> sDevices = new ConcurrentHashMap<>();
	/** how the user answers a permission request: true = grant, false = refuse, null = no answer yet */
	static volatile Boolean sPermissionAnswer = Boolean.TRUE;

	private SimulatedUsb() {
	}

	/** the n-th simulated camera model (distinct vendor/product ids and names) */
	public static SimulatedCamera camera(final int n) {
		return new SimulatedCamera(0x1d6b + n, 0x0100 + n, "Simulated UVC Camera " + (n + 1));
	}

	/** attaches camera n and broadcasts USB_DEVICE_ATTACHED */
	public static UsbDevice attach(final int n, final boolean hasPermission) {
		return attach(camera(n), hasPermission);
	}

	public static UsbDevice attach(final SimulatedCamera camera, final boolean hasPermission) {
		final UsbInterface video = new UsbInterface(0, 0, "Video Control", 14, 1, 0);
		video.setEndpoints(new Parcelable[0]);
		final UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
		config.setInterfaces(new Parcelable[] {video});
		final String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", 2 + sDevices.size());
		final UsbDevice device = usbDevice(name, camera.vendorId, camera.productId, 239, 2, 1, camera.productName, camera.serial,
			new UsbConfiguration[] {config});
		sCameras.put(key(camera.vendorId, camera.productId), camera);
		return plug(device, hasPermission);
	}

	/** attaches a USB device that is no camera (mass storage) */
	public static UsbDevice attachOther(final int vendorId, final int productId) {
		final UsbInterface storage = new UsbInterface(0, 0, "Storage", 8, 6, 80);
		storage.setEndpoints(new Parcelable[0]);
		final UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
		config.setInterfaces(new Parcelable[] {storage});
		return plug(usbDevice("/dev/bus/usb/002/001", vendorId, productId, 0, 0, 0, "Storage", "ST1", new UsbConfiguration[] {config}), false);
	}

	private static UsbDevice usbDevice(final String name, final int vid, final int pid, final int cls, final int sub, final int proto,
		final String product, final String serial, final UsbConfiguration[] configs) {

		return new UsbDevice.Builder(name, vid, pid, cls, sub, proto, "Simulated", product, "1.0", configs, serial,
			false, false, false, false, true)
			.build(new IUsbSerialReader.Stub() {
				@Override
				public String getSerial(final String packageName) {
					return serial;
				}
			});
	}

	private static UsbDevice plug(final UsbDevice device, final boolean hasPermission) {
		sDevices.put(device.getDeviceName(), device);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
		return device;
	}

	/** detaches the device and broadcasts USB_DEVICE_DETACHED */
	public static void detach(final UsbDevice device) {
		sDevices.remove(device.getDeviceName());
		shadowOf(usbManager()).removeUsbDevice(device);
		sCameras.remove(key(device.getVendorId(), device.getProductId()));
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
	}

	/** sets how the user answers the next permission requests (null: they stay pending) */
	public static void answerPermission(final Boolean granted) {
		sPermissionAnswer = granted;
	}

	/** the attached devices */
	public static java.util.Collection<UsbDevice> usbManagerDevices() {
		return usbManager().getDeviceList().values();
	}

	/** the attached camera with these ids, or null */
	public static SimulatedCamera find(final int vendorId, final int productId) {
		return sCameras.get(key(vendorId, productId));
	}

	/** detaches everything and resets the answer (between tests) */
	public static void reset() {
		for (final UsbDevice device: sDevices.values()) {
			shadowOf(usbManager()).removeUsbDevice(device);
		}
		sDevices.clear();
		sCameras.clear();
		sPermissionAnswer = Boolean.TRUE;
		ShadowSimUsbManager.sPending.clear();
	}

	private static String key(final int vendorId, final int productId) {
		return vendorId + ":" + productId;
	}

	static UsbManager usbManager() {
		return (UsbManager)RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private static void broadcast(final String action, final UsbDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}
}
