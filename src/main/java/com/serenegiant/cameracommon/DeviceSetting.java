/*
 * Holds one camera's saved control values, keyed by a string built from vendor id, product id and
 * product name. Integer.MIN_VALUE marks a control that was never set. The constructor calls clear,
 * so a new instance starts unset apart from its key, and set copies every field from another
 * instance. The preview size is stored as a format type plus an index into that format's entry in
 * supportedSize, and getPreviewSize turns it back into a Size by parsing that string.
 */
package com.serenegiant.cameracommon;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.IUVCCamera;

import java.util.List;

/**
 * USBカメラ毎の設定値を保持するためのクラス
 * Integer.MIN_VALUEは未設定を表す
 */
public class DeviceSetting {
	public String deviceKey;
	public int exposureMode;
	public boolean autoFocus;
	public int focus;
	public boolean autoWhiteBlance;
	public int whiteBlance;
	public int brightness;
	public int contrast;
	public int sharpness;
	public int gain;
	public int gamma;
	public int saturation;
	public int hue;
	public int zoom;
	/** 0..3 = CameraViewInterface.MIRROR_XXX */
	public int mirror;
	/** 0..1 */
	public int frameType;
	public int videoSize;
	/** カメラが返す対応解像度の文字列 */
	public String supportedSize;
	public int lastVideoType;
	public int lastVideoSizeIndex;
	public int lastStillSizeIndex;

	public DeviceSetting(final String deviceKey) {
		this.deviceKey = deviceKey;
		clear();
	}

	/**
	 * 機器を抜き差ししても変わらないキー文字列を返す(/dev/bus/usb/...は変わるので使わない)
	 */
	public static String getDeviceName(final UsbDevice device) {
		// Example: vendor 0x1234, product 0x0abc and product name Cam give "1234:0abc:Cam". A null
		// device gives a null key.
		return device != null
			? String.format("%04x:%04x:%s", device.getVendorId(), device.getProductId(), device.getProductName())
			: null;
	}

	/**
	 * 全ての値をコピーする(deviceKeyも含む)
	 */
	public void set(final DeviceSetting src) {
		deviceKey = src.deviceKey;
		exposureMode = src.exposureMode;
		autoFocus = src.autoFocus;
		focus = src.focus;
		autoWhiteBlance = src.autoWhiteBlance;
		whiteBlance = src.whiteBlance;
		brightness = src.brightness;
		contrast = src.contrast;
		sharpness = src.sharpness;
		gain = src.gain;
		gamma = src.gamma;
		saturation = src.saturation;
		hue = src.hue;
		zoom = src.zoom;
		mirror = src.mirror;
		frameType = src.frameType;
		videoSize = src.videoSize;
		supportedSize = src.supportedSize;
		lastVideoType = src.lastVideoType;
		lastVideoSizeIndex = src.lastVideoSizeIndex;
		lastStillSizeIndex = src.lastStillSizeIndex;
	}

	/**
	 * 未設定状態に戻す(deviceKeyはそのまま)
	 */
	public void clear() {
		exposureMode = focus = whiteBlance = Integer.MIN_VALUE;
		brightness = contrast = sharpness = gain = gamma = saturation = hue = zoom = Integer.MIN_VALUE;
		// Auto focus and auto white balance default to on, while their manual values stay unset.
		autoFocus = autoWhiteBlance = true;
		mirror = frameType = 0;
		videoSize = 0;
		supportedSize = null;
		// -1 means no preview size is saved, which getPreviewSize reports as null.
		lastVideoType = lastVideoSizeIndex = lastStillSizeIndex = -1;
	}

	/**
	 * 保存しているプレビューサイズ(対応サイズ文字列の中のlastVideoType/lastVideoSizeIndexのサイズ)
	 * @return 保存していなければnull
	 */
	public IUVCCamera.Size getPreviewSize() {
		// Parses only the saved type. A null supportedSize yields an empty list, so the result is
		// then null.
		final List<IUVCCamera.Size> sizes = IUVCCamera.parseSupportedSize(supportedSize, new int[] {lastVideoType});
		// Example: type 1 with index 2, when three sizes of type 1 are listed, returns the third
		// one. Index 3, or a string listing fewer sizes, returns null.
		return (lastVideoSizeIndex >= 0) && (lastVideoSizeIndex < sizes.size()) ? sizes.get(lastVideoSizeIndex) : null;
	}

	public void setPreviewSize(final IUVCCamera.Size size) {
		// A null size leaves the saved type and index untouched.
		if (size != null) {
			lastVideoType = size.type;
			lastVideoSizeIndex = size.index;
		}
	}
}
