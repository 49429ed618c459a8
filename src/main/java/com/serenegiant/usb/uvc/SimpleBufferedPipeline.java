/*
 * Wraps a native buffered pipeline stage that is created in the constructor and held in
 * mNativePtr. Every method forwards to a native call with that pointer. setPipeline first checks
 * that the native state has not fallen below STATE_INITIALIZED. start throws on a nonzero result,
 * stop only logs one, and release destroys the object and zeroes the pointer.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

@SuppressWarnings({"Convert2Diamond", "unused"})
public class SimpleBufferedPipeline extends IPipeline {
	private static final String TAG = SimpleBufferedPipeline.class.getSimpleName();


	public SimpleBufferedPipeline() {
		super(PIPELINE_TYPE_SIMPLE_BUFFERED);
		// The pipeline type constant goes to the base class before the native object exists.
		mNativePtr = nativeCreate();
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// A state below STATE_INITIALIZED is treated as released.
		if (getState() < STATE_INITIALIZED) {	// 除去済みの場合
			throw new IllegalStateException("already released");
		}

		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public void start() {
		// A nonzero native result is the only failure signal and is thrown.
		final int result = nativeStart(mNativePtr);
		if (result != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void stop() {
		// Stop failures are logged, not thrown, unlike start.
		final int result = nativeStop(mNativePtr);
		if (result != 0) {
			Log.w(TAG, "nativeStop returned " + result);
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
}
