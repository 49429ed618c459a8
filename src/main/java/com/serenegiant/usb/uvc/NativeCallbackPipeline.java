/*
 * Wraps a native callback pipeline object whose pointer lives in mNativePtr. The object is either
 * created in the constructor or adopted through assignNative. mIsAssigned records which case
 * applies, and release destroys the native object only when this instance created it. Every other
 * method forwards to a native call with the pointer: start throws on a nonzero result, while stop
 * only logs one.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

@SuppressWarnings({"Convert2Diamond", "unused"})
public class NativeCallbackPipeline extends IPipeline {
	private static final String TAG = NativeCallbackPipeline.class.getSimpleName();

	// True when mNativePtr was handed in through assignNative rather than created here, so release
	// must leave that native object alive.
	private boolean mIsAssigned;

	public NativeCallbackPipeline() {
		super(PIPELINE_TYPE_CALLBACK_NATIVE);
		mNativePtr = nativeCreate();
		mIsAssigned = false;
	}

	// Calls release first, so an object this instance created is destroyed before the new pointer
	// replaces it; passing 0 leaves mIsAssigned false.
	protected void assignNative(final long native_ptr) {
		release();
		mNativePtr = native_ptr;
		mIsAssigned = (mNativePtr != 0);
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// A state below STATE_INITIALIZED is treated as released, so wiring a released pipeline
		// fails fast.
		if (getState() < STATE_INITIALIZED) {	// 除去済みの場合
			throw new IllegalStateException("already released");
		}

		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public void start() {
		// A nonzero native result is the only failure signal and is turned into an exception.
		final int result = nativeStart(mNativePtr);
		if (result != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void stop() {
		// Unlike start, a nonzero result here is logged rather than thrown.
		final int result = nativeStop(mNativePtr);
		if (result != 0) {
			Log.w(TAG, "nativeStop returned " + result);
		}
	}

	@Override
	public void release() {
		// 外部から割り当てられたネイティブオブジェクトは破棄しない
		if (!mIsAssigned)
			nativeDestroy(mNativePtr);
		// Both fields are reset whichever branch ran, so the instance ends unowned with a zero
		// pointer.
		mNativePtr = 0;
		mIsAssigned = false;
	}

//********************************************************************************
//********************************************************************************
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline pipeline);
	private static final native int nativeStart(long id_native);
	private static final native int nativeStop(long id_native);
}
