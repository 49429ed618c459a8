/*
 * Wraps a native stage that delivers frames to a Java IFrameCallback in a requested pixel format.
 * The native object is created in the constructor and addressed through mNativePtr. release
 * destroys it and zeroes the handle, which getState then reports as STATE_UNINITIALIZED.
 * setFrameCallback and setPipeline throw once the stage is released, and start and stop report
 * native failures as IllegalStateException.
 */
package com.serenegiant.usb;

/**
 * IFrameCallbackを呼び出すパイプライン
 */
public class FrameCallbackPipeline extends IPipeline {
	private static final String TAG = PreviewPipeline.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public FrameCallbackPipeline() {
		super(PIPELINE_TYPE_CALLBACK);
		mNativePtr = nativeCreate();
	}

	/**
	 * 状態を取得
	 * @return
	 */
	@Override
	public int getState() {
		return mNativePtr != 0 ? nativeGetState(mNativePtr) : STATE_UNINITIALIZED;
	}

	/**
	 * リソースを解放
	 */
	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
	}

	/**
	 * IFrameCallbackを設定
	 * @param callback IFrameCallback#onFrameを呼び出すコールバッククラス
	 * @param pixelFormat 画像フォーマット, PIXEL_FORMAT_XXX
	 */
	public void setFrameCallback(final IFrameCallback callback, final int pixelFormat) {
		// Checked before the native call, so a released stage fails in Java instead of having a
		// zero handle passed into native code.
		if (getState() <= STATE_RELEASING) throw new IllegalStateException("already released");
		nativeSetFrameCallback(mNativePtr, callback, pixelFormat);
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
		// Any nonzero native result becomes an IllegalStateException that does not carry the error
		// code.
		int err = nativeStart(mNativePtr);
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

	//*********************************************************************
	//*********************************************************************
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private static final native int nativeStart(final long id_native);
	private static final native int nativeStop(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);
	private static final native int nativeSetFrameCallback(final long id_native,
		final IFrameCallback callback, final int pixel_format);
}
