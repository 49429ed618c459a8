/*
 * Device stand-in: a simulated USB UVC camera. The native libraries behind UVCClient are not in
 * the repo; ShadowUVCClient serves UVCClient's native methods from this state. One instance is one
 * attached camera: its USB identity, supported sizes, support bitmasks, controls (min/max/def and
 * current value) and the test picture it makes, whose brightness and contrast follow the controls.
 */
package com.serenegiant.host;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SimulatedCamera {
	/** frame formats (preview modes) */
	public static final int FORMAT_YUYV = 0;
	public static final int FORMAT_MJPEG = 1;
	public static final int MIN_FPS = 5, MAX_FPS = 30;

	/** processing unit bmControls: brightness, contrast, hue, saturation, sharpness, gamma, white balance temperature, gain, white balance auto */
	public static final long PROC_SUPPORTS = 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x20 | 0x40 | 0x200 | 0x1000;
	/** camera terminal bmControls: focus absolute, focus auto */
	public static final long CTRL_SUPPORTS = 0x20 | 0x20000;

	public final int vendorId, productId;
	public final String productName, serial;
	/** supported sizes per format, largest first */
	public final Map<Integer, int[][]> sizes = new LinkedHashMap<>();
	/** control name -> {min, max, def, current} */
	public final Map<String, int[]> controls = new LinkedHashMap<>();
	public boolean autoFocus = true, autoWhiteBlance = true;
	public int powerlineFrequency = 0;

	public SimulatedCamera(final int vendorId, final int productId, final String productName) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.productName = productName;
		this.serial = String.format(Locale.US, "SIM%04X%04X", vendorId, productId);
		sizes.put(FORMAT_MJPEG, new int[][] {{1280, 720}, {640, 480}, {320, 240}});
		sizes.put(FORMAT_YUYV, new int[][] {{640, 480}, {320, 240}});
		control("Brightness", -64, 64, 0);
		control("Contrast", 0, 100, 50);
		control("Sharpness", 0, 7, 3);
		control("Gain", 0, 255, 32);
		control("Gamma", 72, 500, 100);
		control("Saturation", 0, 128, 64);
		control("Hue", -40, 40, 5);
		control("Zoom", 100, 500, 100);
		control("WhiteBlance", 2800, 6500, 4600);
		control("Focus", 0, 250, 60);
	}

	private void control(final String name, final int min, final int max, final int def) {
		controls.put(name, new int[] {min, max, def, def});
	}

	public int get(final String name) {
		return controls.get(name)[3];
	}

	public void set(final String name, final int value) {
		final int[] c = controls.get(name);
		c[3] = Math.max(c[0], Math.min(c[1], value));
	}

	public boolean supports(final int format, final int width, final int height) {
		final int[][] list = sizes.get(format);
		if (list != null) {
			for (final int[] size: list) {
				if ((size[0] == width) && (size[1] == height)) return true;
			}
		}
		return false;
	}

	/** the supported-size string that IUVCCamera parses */
	public String supportedSize() {
		final StringBuilder sb = new StringBuilder("{\"formats\":[");
		boolean first = true;
		for (final Map.Entry<Integer, int[][]> e: sizes.entrySet()) {
			if (!first) sb.append(',');
			first = false;
			sb.append("{\"type\":").append(e.getKey()).append(",\"size\":[");
			for (int i = 0; i < e.getValue().length; i++) {
				if (i > 0) sb.append(',');
				sb.append('"').append(e.getValue()[i][0]).append('x').append(e.getValue()[i][1]).append('"');
			}
			sb.append("]}");
		}
		return sb.append("]}").toString();
	}

	/** a text description of the device, as the descriptor dump writes it */
	public String descriptor() {
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.US, "idVendor=0x%04x idProduct=0x%04x\n", vendorId, productId));
		sb.append("iProduct=").append(productName).append("\niSerialNumber=").append(serial).append('\n');
		sb.append(String.format(Locale.US, "bmControls(camera terminal)=0x%x bmControls(processing unit)=0x%x\n", CTRL_SUPPORTS, PROC_SUPPORTS));
		sb.append("formats=").append(supportedSize()).append('\n');
		return sb.toString();
	}

	/**
	 * the test picture (grey ramp from left to right with colour bars below) after brightness
	 * and contrast: value = (base - 128) * contrast / contrastDef + 128 + brightness * 2
	 */
	public int[] frame(final int width, final int height) {
		final int[] pixels = new int[width * height];
		final int[] contrast = controls.get("Contrast");
		final float scale = contrast[3] / (float)contrast[2];
		final int offset = get("Brightness") * 2;
		final int[] bars = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int base = (y < height / 2) ? (x * 255 / Math.max(1, width - 1)) * 0x010101 : bars[x * bars.length / width];
				int argb = 0xff000000;
				for (int shift = 0; shift <= 16; shift += 8) {
					final int v = (int)((((base >> shift) & 0xff) - 128) * scale) + 128 + offset;
					argb |= Math.max(0, Math.min(255, v)) << shift;
				}
				pixels[y * width + x] = argb;
			}
		}
		return pixels;
	}

	public Bitmap bitmap(final int width, final int height) {
		return Bitmap.createBitmap(frame(width, height), width, height, Bitmap.Config.ARGB_8888);
	}

	/** the picture as YUV420 semi-planar (NV12), the buffer input format of the video encoder */
	public byte[] nv12(final int width, final int height) {
		final int[] argb = frame(width, height);
		final byte[] out = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int c = argb[y * width + x];
				final int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				out[y * width + x] = (byte)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (((x & 1) == 0) && ((y & 1) == 0)) {
					final int uv = width * height + (y / 2) * width + x;
					out[uv] = (byte)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					out[uv + 1] = (byte)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		return out;
	}
}
