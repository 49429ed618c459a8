/*
 * Wraps a native stage that converts frames to the pixel format chosen at construction, one of the
 * PIXEL_FORMAT_ constants. The constructor creates the native object and keeps its handle in
 * mNativePtr, and every other method passes that handle to its native counterpart. release
 * destroys the native object and zeroes the handle. After that, getState reports
 * STATE_UNINITIALIZED and setPipeline throws. start and stop turn any nonzero native result into
 * an IllegalStateException.
 */
package com.serenegiant.usb;

/**
 * 画像フォーマットを変換するPipeline
 */
public class ConvertPipeline extends IPipeline {
	/** 変換後のフォーマット = 無変換      */
	public static final int PIXEL_FORMAT_RAW = 0;
	/** 変換後のフォーマット = YUV      */
	public static final int PIXEL_FORMAT_YUV = 1;
	/** 変換後のフォーマット = RGB565      */
	public static final int PIXEL_FORMAT_RGB565 = 2;
	/** 変換後のフォーマット = RGBX      */
	public static final int PIXEL_FORMAT_RGBX = 3;
	/** 変換後のフォーマット = YUV20SP      */
	public static final int PIXEL_FORMAT_YUV20SP = 4;
	/** 変換後のフォーマット = NV21      */
	public static final int PIXEL_FORMAT_NV21 = 5;

	/**
	 * コンストラクタ
	 * @param convert_pixel_format 変換後のフォーマット, PIXEL_FORMAT_XXX
	 */
	public ConvertPipeline(final int convert_pixel_format) {
		super(PIPELINE_TYPE_CONVERT);
		mNativePtr = nativeCreate(convert_pixel_format);
	}

	/**
	 * 状態を取得
	 * @return
	 */
	@Override
	public int getState() {
		// A zeroed handle is reported as STATE_UNINITIALIZED without calling into native code.
		return mNativePtr != 0 ? nativeGetState(mNativePtr) : STATE_UNINITIALIZED;
	}

	/**
	 * リソースを解放
	 */
	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		// The zeroed handle is what getState, and through it setPipeline, use to recognise a
		// released stage.
		mNativePtr = 0;
	}

	@Override
	public void setPipeline(final IPipeline next) {
		if (getState() < STATE_INITIALIZED) throw new IllegalStateException("already released");
		nativeSetPipeline(mNativePtr, next);
	}

	/**
	 * 転送を開始
	 */
	@Override
	public void start() {
		final int err = nativeStart(mNativePtr);
		if (err != 0) {
			throw new IllegalStateException();
		}
	}

	/**
	 * 転送を停止
	 */
	@Override
	public void stop() {
		final int err = nativeStop(mNativePtr);
		if (err != 0) {
			throw new IllegalStateException();
		}
	}

	//********************************************************************************
	//********************************************************************************
	private final native long nativeCreate(final int convert_pixel_format);
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private static final native int nativeStart(final long id_native);
	private static final native int nativeStop(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);

}
