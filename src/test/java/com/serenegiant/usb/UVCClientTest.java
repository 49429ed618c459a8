/*
 * Drives UVCClient against simulated camera 0 after a real USBMonitor permission flow. setUp must
 * attach, register, request permission and idle the looper before open, because mCtrlBlock only
 * arrives in onConnect. It then calls updateCameraParams, which fills the size list and support
 * flags that the tests read. Tests compare the client's percent values with the raw values the
 * simulated camera reports through get(name). tearDown destroys the client before the monitor and
 * resets SimulatedUsb.
 */
package com.serenegiant.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;

import com.serenegiant.camera.ICameraControl;
import com.serenegiant.host.SimulatedCamera;
import com.serenegiant.host.SimulatedUsb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UVCClientTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private SimulatedCamera mCamera;
	private UVCClient mClient;
	private USBMonitor mMonitor;
	private USBMonitor.UsbControlBlock mCtrlBlock;

	@Before
	public void setUp() {
		mCamera = SimulatedUsb.camera(0);
		final UsbDevice device = SimulatedUsb.attach(mCamera, true);
		mMonitor = new USBMonitor(mContext, new USBMonitor.OnDeviceConnectListener() {
			@Override public void onAttach(final UsbDevice device) { }
			@Override public void onDettach(final UsbDevice device) { }
			@Override public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) { mCtrlBlock = ctrlBlock; }
			@Override public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) { }
			@Override public void onCancel() { }
		});
		mMonitor.register();
		mMonitor.requestPermission(device);
		ShadowLooper.idleMainLooper();
		// The format order is the order setPreviewSize tries modes: 640x480 resolves to YUYV,
		// while 1280x720 only fits MJPEG.
		mClient = new UVCClient(mContext, new int[] {SimulatedCamera.FORMAT_YUYV, SimulatedCamera.FORMAT_MJPEG});
		mClient.open(mCtrlBlock);
		// Must follow open; the supported sizes and control flags checked in the tests come from
		// these params.
		mClient.updateCameraParams();
	}

	@After
	public void tearDown() {
		mClient.destroy();
		mMonitor.destroy();
		SimulatedUsb.reset();
	}

	@Test
	public void opensAndListsSupportedSizes() {
		assertTrue(mClient.isActive());
		final List<IUVCCamera.Size> sizes = mClient.getSupportedSizeList();
		// Five sizes are listed, with 1280x720 first.
		assertEquals(5, sizes.size());
		assertEquals(1280, sizes.get(0).width);
		assertEquals(720, sizes.get(0).height);
		assertTrue(mClient.checkSupportFlag(ICameraControl.PU_BRIGHTNESS));
		assertTrue(mClient.checkSupportFlag(ICameraControl.CTRL_FOCUS_AUTO));
		assertFalse(mClient.checkSupportFlag(ICameraControl.PU_POWER_LF));
		// The client is destroyed here and again in tearDown; after the first call isActive must
		// be false.
		mClient.destroy();
		assertFalse(mClient.isActive());
	}

	@Test
	public void setPreviewSizeTriesModesInOrderAndThrowsWhenNoneFits() {
		mClient.setPreviewSize(640, 480, 1, 30);
		assertEquals(SimulatedCamera.FORMAT_YUYV, mClient.getCurrentPreviewSize().type);
		mClient.setPreviewSize(1280, 720, 1, 30);
		assertEquals(SimulatedCamera.FORMAT_MJPEG, mClient.getCurrentPreviewSize().type);
		// The aspect ratio is width over height of the current size: 1280 / 720 ≈ 1.7778.
		assertEquals(1280 / 720.0, mClient.getAspectRatio(), 1e-9);
		try {
			// 1920x1080 fits neither format, so IllegalArgumentException is thrown, and the size
			// stays at 1280 as checked after.
			mClient.setPreviewSize(1920, 1080, 1, 30);
			fail();
		} catch (final IllegalArgumentException e) {
			// expected
		}
		assertEquals(1280, mClient.getCurrentPreviewSize().width);
		// The one-argument form called with 0 is expected to leave the 1280 size in place as well.
		mClient.setPreviewSize(0);
		assertEquals(1280, mClient.getCurrentPreviewSize().width);
	}

	@Test
	public void controlsRoundTripInPercentAndResetToDefaults() {
		// Setting 75 percent stores raw 32 on the camera and reads back as 75. Reset stores raw 0,
		// which reads back as 50, the reported default.
		mClient.setBrightness(75);
		assertEquals(32, mCamera.get("Brightness"));
		assertEquals(75, mClient.getBrightness());
		mClient.resetBrightness();
		assertEquals(0, mCamera.get("Brightness"));
		assertEquals(mClient.getBrightnessDef(), mClient.getBrightness());
		assertEquals(50, mClient.getBrightnessDef());

		// Hue at 100 percent stores raw 40, and reset stores raw 5, so each control keeps its own
		// raw default.
		mClient.setHue(100);
		assertEquals(40, mCamera.get("Hue"));
		mClient.resetHue();
		assertEquals(5, mCamera.get("Hue"));

		// Auto white balance is switched off first; then 0 percent stores raw 2800.
		mClient.setAutoWhiteBlance(false);
		assertFalse(mClient.getAutoWhiteBlance());
		mClient.setWhiteBlance(0);
		assertEquals(2800, mCamera.get("WhiteBlance"));
	}

	@Test
	public void takePictureWritesPngFollowingBrightness() throws Exception {
		mClient.setPreviewSize(320, 240, 1, 30);
		// A null surface is accepted and returns true, so preview and capture run with no display.
		assertTrue(mClient.setPreviewSurface(null, false));
		mClient.startPreview(false);
		final File dark = new File(mContext.getCacheDir(), "dark.png");
		final File bright = new File(mContext.getCacheDir(), "bright.png");
		mClient.setBrightness(10);
		// takePicture returns the path it wrote to.
		assertEquals(dark.getPath(), mClient.takePicture(dark.getPath(), 320, 240));
		mClient.setBrightness(90);
		mClient.takePicture(bright.getPath(), 320, 240);
		final Bitmap a = BitmapFactory.decodeFile(dark.getPath());
		final Bitmap b = BitmapFactory.decodeFile(bright.getPath());
		assertEquals(320, a.getWidth());
		assertEquals(240, a.getHeight());
		// Compares the low byte (blue) of pixel (160,60). The brighter capture must exceed the
		// darker one by more than 50 levels, which shows the control reaches frame data.
		assertTrue((b.getPixel(160, 60) & 0xff) > (a.getPixel(160, 60) & 0xff) + 50);
	}

	@Test
	public void descriptorIsWrittenOncePerDevice() {
		// The first call also writes a file named from the vendor and product ids under
		// Descriptors; the second call must return the same text.
		final String text = mClient.getDescriptor();
		assertNotNull(text);
		assertTrue(text.contains("idVendor=0x1d6b"));
		final File file = new File(mContext.getExternalFilesDir("Descriptors"), "descriptors1d6b_0100.txt");
		assertTrue(file.length() > 0);
		assertEquals(text, mClient.getDescriptor());
	}
}
