/*
 * Checks USBMonitor against the simulated USB host. The listener built in setUp turns each
 * callback into one text line in mEvents and keeps the last control block it was given. Each test
 * then compares that log and the monitor's own answers with the devices it attached. setUp applies
 * the first filter from the device_filter resource, so devices added with attachOther stay out of
 * both the device list and the log. tearDown destroys the monitor and resets SimulatedUsb, so no
 * device or permission answer carries over into the next test.
 */
package com.serenegiant.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.serenegiant.host.SimulatedUsb;
import com.serenegiant.libandrousbex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBMonitorTest {
	/**
	 * Callbacks append here in the order they fire, so a test can assert the whole sequence rather
	 * than just membership.
	 */
	private final List<String> mEvents = new ArrayList<>();
	private USBMonitor.UsbControlBlock mCtrlBlock;
	private USBMonitor mMonitor;

	@Before
	public void setUp() {
		mMonitor = new USBMonitor(RuntimeEnvironment.getApplication(), new USBMonitor.OnDeviceConnectListener() {
			@Override public void onAttach(final UsbDevice device) { mEvents.add("attach " + device.getProductName()); }
			@Override public void onDettach(final UsbDevice device) { mEvents.add("detach " + device.getProductName()); }
			@Override public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
				mEvents.add("connect " + device.getProductName());
				// Kept so the permission test can compare the block's ids and device with the
				// attached camera.
				mCtrlBlock = ctrlBlock;
			}
			@Override public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) { mEvents.add("disconnect"); }
			@Override public void onCancel() { mEvents.add("cancel"); }
		});
		// Only the first filter is applied; the tests rely on it matching cameras from
		// SimulatedUsb.attach and not the 0x0781 devices.
		mMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(RuntimeEnvironment.getApplication(), R.xml.device_filter).get(0));
	}

	@After
	public void tearDown() {
		mMonitor.destroy();
		SimulatedUsb.reset();
	}

	@Test
	public void listsAndReportsOnlyFilteredDevices() {
		SimulatedUsb.attachOther(0x0781, 0x5567);
		final UsbDevice camera = SimulatedUsb.attach(0, false);
		mMonitor.register();
		// The attach report for a device already present is posted to the main looper, so the
		// looper must idle before the log holds the "attach" line.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(camera), mMonitor.getDeviceList());
		assertEquals(List.of("attach Simulated UVC Camera 1"), mEvents);
		// A second non-matching device arrives after register. The assertion below runs without
		// idling, so the test expects the detach callback to arrive directly and the filtered
		// device to leave no entry.
		SimulatedUsb.attachOther(0x0781, 0x5568);
		SimulatedUsb.detach(camera);
		assertEquals(List.of("attach Simulated UVC Camera 1", "detach Simulated UVC Camera 1"), mEvents);
		assertTrue(mMonitor.getDeviceList().isEmpty());
	}

	@Test
	public void grantedPermissionConnectsWithTheDevicesIds() {
		final UsbDevice camera = SimulatedUsb.attach(1, false);
		mMonitor.register();
		// The permission answer is delivered through the main looper; idling runs onConnect, which
		// fills mCtrlBlock before the asserts read it.
		mMonitor.requestPermission(camera);
		ShadowLooper.idleMainLooper();
		assertTrue(mEvents.contains("connect Simulated UVC Camera 2"));
		assertNotNull(mCtrlBlock);
		// getVenderId is the control block's accessor as spelled; it must equal the device's
		// vendor id.
		assertEquals(camera.getVendorId(), mCtrlBlock.getVenderId());
		assertEquals(camera.getProductId(), mCtrlBlock.getProductId());
		assertEquals(camera, mCtrlBlock.getDevice());
		assertTrue(mMonitor.hasPermission(camera));
	}

	@Test
	public void refusedPermissionCancels() {
		final UsbDevice camera = SimulatedUsb.attach(0, false);
		// Makes the simulated host refuse the next permission request, so the flow ends in
		// onCancel instead of onConnect.
		SimulatedUsb.answerPermission(false);
		mMonitor.register();
		mMonitor.requestPermission(camera);
		ShadowLooper.idleMainLooper();
		// Checks the last entry, because the log may already hold earlier lines such as an attach.
		assertEquals("cancel", mEvents.get(mEvents.size() - 1));
		assertTrue(!mEvents.contains("connect Simulated UVC Camera 1"));
	}
}
