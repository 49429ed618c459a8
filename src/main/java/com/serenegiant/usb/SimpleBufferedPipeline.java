/*
 * Wraps a native stage that, per its type, only buffers frames. The constructor creates the native
 * object, and getState reads its state while the handle is nonzero. setPipeline links the next
 * stage until release destroys the object and zeroes the handle. start and stop report nonzero
 * native results as IllegalStateException.
 */
package com.serenegiant.usb;

/**
 * バッファに溜めるだけのPipeline
 */
public class SimpleBufferedPipeline extends IPipeline {

	/**
	 * コンストラクタ
	 */
	public SimpleBufferedPipeline() {
		super(PIPELINE_TYPE_SIMPLE_BUFFERED);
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
		// After this, getState reports STATE_UNINITIALIZED.
		mNativePtr = 0;
	}

	@Override
	public void setPipeline(final IPipeline next) {
		// Rejects a released or releasing stage before making the native call.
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

	//*********************************************************************
	//*********************************************************************
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private static final native int nativeStart(final long id_native);
	private static final native int nativeStop(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);
}
