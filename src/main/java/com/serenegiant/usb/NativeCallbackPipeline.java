/*
 * Wraps a native callback stage whose handle is either created here or taken over from an existing
 * native object through assignNative. mIsAssigned records which case applies, so release destroys
 * only a native object this instance created. In both cases release zeroes the handle.
 */
package com.serenegiant.usb;

/**
 * ネイティブコールバック用のパイプライン
 */
public class NativeCallbackPipeline extends IPipeline {

	/**
	 * True when mNativePtr came from assignNative, in which case release must not destroy that
	 * object.
	 */
	private boolean mIsAssigned;

	/**
	 * コンストラクタ
	 */
	public NativeCallbackPipeline() {
		super(PIPELINE_TYPE_CALLBACK_NATIVE);
		mNativePtr = nativeCreate();
		mIsAssigned = false;
	}

	protected void assignNative(final long nativePtr) {
        // Releases whatever this instance currently holds before taking the new handle; a handle
        // from an earlier assignNative is only dropped, not destroyed.
        release();
        mNativePtr = nativePtr;
        mIsAssigned = nativePtr != 0;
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
		if (!mIsAssigned) {
			nativeDestroy(mNativePtr);
		}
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

	//*********************************************************************
	//*********************************************************************
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private static final native int nativeStart(final long id_native);
	private static final native int nativeStop(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);
}
