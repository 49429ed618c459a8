/*
 * Wraps a native pipeline object created in the constructor and held in mNativePtr. Every method
 * forwards to a native call with that pointer. start and setEnable throw on a nonzero result,
 * while stop only logs one. setPipeline refuses to link once the native state is below
 * STATE_INITIALIZED. release destroys the native object and zeroes the pointer.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

/**
 * PTSの計算を行うパイプライン
 */
@SuppressWarnings({"Convert2Diamond", "unused"})
public class PtsCalcPipeline extends IPipeline {
	private static final boolean DEBUG = false;	// FIXME set false on release
	private static final String TAG = PtsCalcPipeline.class.getSimpleName();


	public PtsCalcPipeline() {
		// Passes the literal 600 as the pipeline type, where the other pipelines pass a named
		// constant.
		super(600);
		mNativePtr = nativeCreate();
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// A state below STATE_INITIALIZED is treated as released, so wiring fails fast.
		if (getState() < STATE_INITIALIZED) {	// 除去済みの場合
			throw new IllegalStateException("already released");
		}

		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public void start() {
		// Any nonzero result counts as failure and is thrown without a message.
		final int result = nativeStart(mNativePtr);
		if (result != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void stop() {
		// A failed stop is only logged, so the caller can go on to release.
		final int result = nativeStop(mNativePtr);
		if (result != 0) {
			Log.w(TAG, "nativeStop returned " + result);
		}
	}

	public void setEnable(final boolean enable) {
		// Passes the flag straight to the native object; a nonzero result throws, as in start.
		final int result = nativeSetEnable(mNativePtr, enable);
		if (result != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		// Zeroing after destroy means later native calls on this instance receive 0.
		mNativePtr = 0;
	}

//********************************************************************************
//********************************************************************************
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline pipeline);
	private static final native int nativeStart(long id_native);
	private static final native int nativeStop(long id_native);
	private static final native int nativeSetEnable(final long id_native, final boolean enable);
}
