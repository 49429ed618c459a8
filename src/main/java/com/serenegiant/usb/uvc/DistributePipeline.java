/*
 * Native-backed pipeline stage that passes the same frames to several downstream pipelines.
 * Targets are added with addPipeline, removed with removePipeline and counted with getCounts,
 * while setPipeline sets a single next stage; every call goes to native code through mNativePtr.
 * Adding and removing need state above STATE_RELEASING, but only adding throws when that fails.
 * release destroys the native object and zeroes the handle.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

/**
 * 複数のPipelineに同じ映像を分配するためのCustomPipeline実装
 */
public class DistributePipeline extends IPipeline {
	private static final String TAG = DistributePipeline.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public DistributePipeline() {
		super(PIPELINE_TYPE_DISTRIBUTE);
		mNativePtr = nativeCreate();
	}

	/**
	 * コンストラクタ
	 */
	public DistributePipeline(
		final int min_number_of_pipelines,
		final int max_number_of_frames,
		final int number_of_frame_buffers) {

		super(PIPELINE_TYPE_DISTRIBUTE);
		// The three sizing values go unchanged to native code; the no-argument constructor lets
		// native code choose its own.
		mNativePtr = nativeCreateEx(
			min_number_of_pipelines, max_number_of_frames, number_of_frame_buffers);
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	/**
	 * add custom pipeline
	 * @throws IllegalStateException
	 */
	public void addPipeline(final IPipeline pipeline) {
		// States are ordered integers, so above STATE_RELEASING (10) means STATE_INITIALIZED (20)
		// or any later state.
		if (getState() > STATE_RELEASING) {
			nativeAddPipeline(mNativePtr, pipeline);
		} else {
			throw new IllegalStateException("already released");
		}
	}

	/**
	 * remove custom pipeline
	 */
	public void removePipeline(final IPipeline pipeline) {
		// On a released pipeline removal does nothing instead of throwing, so teardown may call it
		// in any order.
		if (getState() > STATE_RELEASING) {
			nativeRemovePipeline(mNativePtr, pipeline);
		}
	}

	/**
	 * get number of pipelines
	 * @throws IllegalStateException
	 */
	public int getCounts() throws IllegalStateException {
		final int result = nativeGetCounts(mNativePtr);
		// A negative native value signals an error; zero is a valid count meaning no targets.
		if (result < 0) {
			throw new IllegalStateException();
		}
		return result;
	}

	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		if (getState() < STATE_INITIALIZED) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public void start() {
		// Start is strict and throws on any nonzero native result, while stop below only logs one,
		// so shutdown always proceeds.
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

	private final native long nativeCreate();
	private final native long nativeCreateEx(
		final int min_number_of_pipelines,
		final int max_number_of_frames,
		final int number_of_frame_buffers);
	private final native void nativeDestroy(final long id);
	private final native int nativeAddPipeline(final long id, final IPipeline pipeline);
	private final native int nativeRemovePipeline(final long id, final IPipeline pipeline);
	private final native int nativeSetPipeline(final long id, final IPipeline pipeline);
	private final native int nativeGetState(final long id);

	private static final native int nativeGetCounts(final long id);
	private static final native int nativeStart(final long id);
	private static final native int nativeStop(final long id);

}
