/*
 * Native-backed pipeline stage that converts frames into a pixel format chosen once at
 * construction from the PIXEL_FORMAT constants. Every method forwards to native code through
 * mNativePtr: setPipeline links the next stage, start throws on any nonzero native result while
 * stop only logs one, and release destroys the native object and zeroes the handle.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

/**
 * UVC機器からの映像を指定したピクセルフォーマットへ変換するためのCustomPipeline実装
 */
public class ConvertPipeline extends IPipeline {
	private static final String TAG = ConvertPipeline.class.getSimpleName();

	/** 変換なし */
	public static final int PIXEL_FORMAT_RAW = 0;
	public static final int PIXEL_FORMAT_YUV = 1;
	public static final int PIXEL_FORMAT_RGB565 = 2;
	public static final int PIXEL_FORMAT_RGBX = 3;
	public static final int PIXEL_FORMAT_YUV20SP = 4;
	public static final int PIXEL_FORMAT_NV21 = 5;

	/**
	 * コンストラクタ
	 * @param pixel_format PIXEL_FORMAT_XXX
	 */
	public ConvertPipeline(final int pixel_format) {
		super(PIPELINE_TYPE_CONVERT);
		// The format value is passed straight to native code; no range check happens here.
		mNativePtr = nativeCreate(pixel_format);
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// STATE_UNINITIALIZED (0) and STATE_RELEASING (10) both fall below STATE_INITIALIZED (20),
		// so linking fails before initialization and after release begins.
		if (getState() < STATE_INITIALIZED) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public void start() {
		if (nativeStart(mNativePtr) != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void stop() {
		final int result = nativeStop(mNativePtr);
		if (result != 0) {
			Log.w(TAG, "nativeStop returned " + result);
		}
	}

	private final native long nativeCreate(final int pixel_format);
	private final native void nativeDestroy(final long id);

	private final native int nativeSetPipeline(final long id, final IPipeline pipeline);
	private final native int nativeGetState(final long id);

	private static final native int nativeStart(final long id);
	private static final native int nativeStop(final long id);

}
