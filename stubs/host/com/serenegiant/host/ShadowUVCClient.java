/*
 * Device stand-in: serves UVCClient's native methods (the camera libraries are not in the repo)
 * from the simulated cameras that SimulatedUsb attaches. Registered in robolectric.properties.
 * It keeps real state per native handle: the connected camera, the preview size, format and
 * running state, the display and encoder; a running preview with an encoder set gets the camera's
 * frames through Encoder.encode at the preview frame rate.
 */
package com.serenegiant.host;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.Surface;

import com.serenegiant.media.Encoder;
import com.serenegiant.usb.IUVCCamera;
import com.serenegiant.usb.UVCClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(UVCClient.class)
public class ShadowUVCClient {
	public static final class Session {
		public volatile SimulatedCamera camera;
		public volatile int format = -1, width, height, fps;
		public volatile boolean running;
		public volatile Surface previewSurface, captureSurface;
		public volatile Encoder encoder;
		public volatile float rotation;
		private Thread feeder;
	}

	private static final AtomicLong sNextHandle = new AtomicLong(0x1000);
	private static final Map<Long, Session> sSessions = new ConcurrentHashMap<>();

	@RealObject
	private UVCClient realObject;

	/** the state behind a native handle, or null */
	public static Session session(final long handle) {
		return sSessions.get(handle);
	}

	/** whether a preview of this camera is running */
	public static boolean isStreaming(final SimulatedCamera camera) {
		return current(camera) != null;
	}

	/** the session with a running preview of this camera, or null */
	public static Session current(final SimulatedCamera camera) {
		for (final Session s: sSessions.values()) {
			if ((s.camera == camera) && s.running) return s;
		}
		return null;
	}

	private static SimulatedCamera camera(final long handle) {
		final Session s = sSessions.get(handle);
		return s != null ? s.camera : null;
	}

	@Implementation
	protected long nativeCreate(final AssetManager assetManager, final String storage) {
		final long handle = sNextHandle.incrementAndGet();
		sSessions.put(handle, new Session());
		return handle;
	}

	@Implementation
	protected int nativeConnect(final long id, final String deviceName, final int vendorId, final int productId, final int fd) {
		final Session s = sSessions.get(id);
		final SimulatedCamera camera = SimulatedUsb.find(vendorId, productId);
		if ((s == null) || (camera == null)) return -1;
		s.camera = camera;
		return 0;
	}

	@Implementation
	protected int nativeDisConnect(final long id) {
		final Session s = sSessions.get(id);
		if (s == null) return -1;
		nativeStopPreview(id);
		s.camera = null;
		return 0;
	}

	@Implementation
	protected void nativeDestroy(final long id) {
		nativeDisConnect(id);
		sSessions.remove(id);
	}

	@Implementation
	protected static int nativeSetPreviewSize(final long id, final int previewMode, final int width, final int height, final int minFps, final int maxFps) {
		final Session s = sSessions.get(id);
		if ((s == null) || (s.camera == null) || !s.camera.supports(previewMode, width, height)
			|| (maxFps < SimulatedCamera.MIN_FPS) || (minFps > SimulatedCamera.MAX_FPS) || (minFps > maxFps)) {
			return -1;
		}
		s.format = previewMode;
		s.width = width;
		s.height = height;
		s.fps = Math.min(maxFps, SimulatedCamera.MAX_FPS);
		return 0;
	}

	@Implementation
	protected static int nativeStartPreview(final long id, final boolean smallerPacketSize) {
		final Session s = sSessions.get(id);
		if ((s == null) || (s.camera == null) || (s.format < 0)) return -1;
		synchronized (s) {
			if (!s.running) {
				s.running = true;
				s.feeder = new Thread(() -> feed(s), "SimulatedCameraFrames");
				s.feeder.start();
			}
		}
		return 0;
	}

	private static void feed(final Session s) {
		long pts = 0;
		while (s.running) {
			try {
				Thread.sleep(1000 / Math.max(1, s.fps));
			} catch (final InterruptedException e) {
				break;
			}
			final Encoder encoder = s.encoder;
			final SimulatedCamera camera = s.camera;
			if ((encoder != null) && (camera != null) && s.running) {
				final byte[] frame = camera.nv12(s.width, s.height);
				encoder.frameAvailableSoon();
				encoder.encode(ByteBuffer.wrap(frame), frame.length, pts);
				pts += 1000000L / Math.max(1, s.fps);
			}
		}
	}

	@Implementation
	protected static int nativeStopPreview(final long id) {
		final Session s = sSessions.get(id);
		if (s == null) return -1;
		final Thread feeder;
		synchronized (s) {
			s.running = false;
			feeder = s.feeder;
			s.feeder = null;
		}
		if ((feeder != null) && (feeder != Thread.currentThread())) {
			try {
				feeder.join();
			} catch (final InterruptedException e) {
				// ignore
			}
		}
		return 0;
	}

	@Implementation
	protected static int nativeSetCaptureDisplay(final long id, final Surface surface, final int captureFormat) {
		final Session s = sSessions.get(id);
		if (s == null) return -1;
		s.captureSurface = surface;
		return 0;
	}

	@Implementation
	protected static int nativeSetPreviewDisplay(final long id, final Surface surface, final boolean lowReso) {
		final Session s = sSessions.get(id);
		if (s == null) return -1;
		s.previewSurface = surface;
		return 0;
	}

	@Implementation
	protected static int nativeSetRotation(final long id, final float rotate) {
		final Session s = sSessions.get(id);
		if (s == null) return -1;
		s.rotation = rotate;
		return 0;
	}

	@Implementation
	protected static int nativeSetEncoder(final long id, final Encoder encoder) {
		final Session s = sSessions.get(id);
		if (s == null) return -1;
		s.encoder = encoder;
		return 0;
	}

	@Implementation
	protected static String nativeGetSupportedSize(final long id) {
		final SimulatedCamera camera = camera(id);
		return camera != null ? camera.supportedSize() : null;
	}

	@Implementation
	protected static long nativeGetCtrlSupports(final long id) {
		return camera(id) != null ? SimulatedCamera.CTRL_SUPPORTS : 0;
	}

	@Implementation
	protected static long nativeGetProcSupports(final long id) {
		return camera(id) != null ? SimulatedCamera.PROC_SUPPORTS : 0;
	}

	private static int get(final long id, final String name) {
		final SimulatedCamera camera = camera(id);
		return camera != null ? camera.get(name) : 0;
	}

	private static int set(final long id, final String name, final int value) {
		final SimulatedCamera camera = camera(id);
		if (camera == null) return -1;
		camera.set(name, value);
		return 0;
	}

	/** writes min/max/def of a control into the IUVCCamera fields, as the native side does */
	private int updateLimit(final long id, final String name) {
		final SimulatedCamera camera = camera(id);
		if (camera == null) return -1;
		final int[] c = camera.controls.get(name);
		try {
			for (final String[] f: new String[][] {{"Min", "0"}, {"Max", "1"}, {"Def", "2"}}) {
				final Field field = IUVCCamera.class.getDeclaredField("m" + name + f[0]);
				field.setAccessible(true);
				field.setInt(realObject, c[Integer.parseInt(f[1])]);
			}
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return 0;
	}

	@Implementation
	protected static int nativeSetAutoFocus(final long id, final boolean autofocus) {
		final SimulatedCamera camera = camera(id);
		if (camera == null) return -1;
		camera.autoFocus = autofocus;
		return 0;
	}

	@Implementation
	protected static int nativeGetAutoFocus(final long id) {
		final SimulatedCamera camera = camera(id);
		return camera == null ? -1 : camera.autoFocus ? 1 : 0;
	}

	@Implementation
	protected static int nativeSetFocus(final long id, final int value) { return set(id, "Focus", value); }
	@Implementation
	protected static int nativeGetFocus(final long id) { return get(id, "Focus"); }
	@Implementation
	protected int nativeUpdateFocusLimit(final long id) { return updateLimit(id, "Focus"); }

	@Implementation
	protected static int nativeSetAutoWhiteBlance(final long id, final boolean auto) {
		final SimulatedCamera camera = camera(id);
		if (camera == null) return -1;
		camera.autoWhiteBlance = auto;
		return 0;
	}

	@Implementation
	protected static int nativeGetAutoWhiteBlance(final long id) {
		final SimulatedCamera camera = camera(id);
		return camera == null ? -1 : camera.autoWhiteBlance ? 1 : 0;
	}

	@Implementation
	protected static int nativeSetWhiteBlance(final long id, final int value) { return set(id, "WhiteBlance", value); }
	@Implementation
	protected static int nativeGetWhiteBlance(final long id) { return get(id, "WhiteBlance"); }
	@Implementation
	protected int nativeUpdateWhiteBlanceLimit(final long id) { return updateLimit(id, "WhiteBlance"); }

	@Implementation
	protected static int nativeSetSharpness(final long id, final int value) { return set(id, "Sharpness", value); }
	@Implementation
	protected static int nativeGetSharpness(final long id) { return get(id, "Sharpness"); }
	@Implementation
	protected int nativeUpdateSharpnessLimit(final long id) { return updateLimit(id, "Sharpness"); }

	@Implementation
	protected static int nativeSetGamma(final long id, final int value) { return set(id, "Gamma", value); }
	@Implementation
	protected static int nativeGetGamma(final long id) { return get(id, "Gamma"); }
	@Implementation
	protected int nativeUpdateGammaLimit(final long id) { return updateLimit(id, "Gamma"); }

	@Implementation
	protected static int nativeSetContrast(final long id, final int value) { return set(id, "Contrast", value); }
	@Implementation
	protected static int nativeGetContrast(final long id) { return get(id, "Contrast"); }
	@Implementation
	protected int nativeUpdateContrastLimit(final long id) { return updateLimit(id, "Contrast"); }

	@Implementation
	protected static int nativeSetBrightness(final long id, final int value) { return set(id, "Brightness", value); }
	@Implementation
	protected static int nativeGetBrightness(final long id) { return get(id, "Brightness"); }
	@Implementation
	protected int nativeUpdateBrightnessLimit(final long id) { return updateLimit(id, "Brightness"); }

	@Implementation
	protected static int nativeSetSaturation(final long id, final int value) { return set(id, "Saturation", value); }
	@Implementation
	protected static int nativeGetSaturation(final long id) { return get(id, "Saturation"); }
	@Implementation
	protected int nativeUpdateSaturationLimit(final long id) { return updateLimit(id, "Saturation"); }

	@Implementation
	protected static int nativeSetHue(final long id, final int value) { return set(id, "Hue", value); }
	@Implementation
	protected static int nativeGetHue(final long id) { return get(id, "Hue"); }
	@Implementation
	protected int nativeUpdateHueLimit(final long id) { return updateLimit(id, "Hue"); }

	@Implementation
	protected static int nativeSetZoom(final long id, final int value) { return set(id, "Zoom", value); }
	@Implementation
	protected static int nativeGetZoom(final long id) { return get(id, "Zoom"); }
	@Implementation
	protected int nativeUpdateZoomLimit(final long id) { return updateLimit(id, "Zoom"); }

	@Implementation
	protected static int nativeSetGain(final long id, final int value) { return set(id, "Gain", value); }
	@Implementation
	protected static int nativeGetGain(final long id) { return get(id, "Gain"); }
	@Implementation
	protected int nativeUpdateGainLimit(final long id) { return updateLimit(id, "Gain"); }

	@Implementation
	protected static int nativeSetPowerlineFrequency(final long id, final int frequency) {
		final SimulatedCamera camera = camera(id);
		if (camera == null) return -1;
		camera.powerlineFrequency = frequency;
		return 0;
	}

	@Implementation
	protected static int nativeGetPowerlineFrequency(final long id) {
		final SimulatedCamera camera = camera(id);
		return camera != null ? camera.powerlineFrequency : -1;
	}

	/** writes the current frame of a running preview as a PNG */
	@Implementation
	protected static int nativeTakePicture(final long id, final String path, final int width, final int height) {
		final Session s = sSessions.get(id);
		if ((s == null) || (s.camera == null) || !s.running) return -1;
		final Bitmap bitmap = s.camera.bitmap(width, height);
		try (final OutputStream os = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (final Exception e) {
			return -1;
		}
		return 0;
	}

	@Implementation
	protected static int nativeOutputDescriptor(final long id, final int vendorId, final int productId, final int fd, final String path) {
		final SimulatedCamera camera = camera(id);
		if (camera == null) return -1;
		try (final Writer writer = new FileWriter(path)) {
			writer.write(camera.descriptor());
		} catch (final Exception e) {
			return -1;
		}
		return 0;
	}
}
