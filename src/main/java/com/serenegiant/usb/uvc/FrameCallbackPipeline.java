/*
 * Native-backed pipeline stage that hands each frame to a Java IFrameCallback in a requested pixel
 * format. Its constructors pick one of three native variants: a default, one with a queue
 * capacity, or one with frame and buffer counts. mSync guards the native handle during
 * construction, callback changes, start, stop and release, and subclasses lock it around their own
 * frame handling; getState and setPipeline do not take it. setFrameCallback needs state above
 * STATE_RELEASING.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.serenegiant.camera.IFrameCallback;

/**
 * UVC機器からの映像を受け取るCustomPipeline実装
 */
public class FrameCallbackPipeline extends IPipeline {
	private static final String TAG = FrameCallbackPipeline.class.getSimpleName();

	/**
	 * Protected so subclasses can hold the same lock while writing frames and changing the
	 * callback, which keeps that work from overlapping release.
	 */
	protected final Object mSync = new Object();
	/**
	 * コンストラクタ
	 */
	public FrameCallbackPipeline() {
		super(PIPELINE_TYPE_CALLBACK);

		synchronized (mSync) {
			mNativePtr = nativeCreateDefault();
		}
	}

	/**
	 * コンストラクタ
	 */
	public FrameCallbackPipeline(final int sanitary_queue_capacity) {
		super(PIPELINE_TYPE_CALLBACK);
		synchronized (mSync) {
			// The capacity value is passed to native code unchecked.
			mNativePtr = nativeCreateSanitary(sanitary_queue_capacity);
		}
	}

	/**
	 * コンストラクタ
	 */
	public FrameCallbackPipeline(
		@IntRange(from=1) final int max_number_of_frames,
		final int number_of_frame_buffers) {

		super(PIPELINE_TYPE_CALLBACK);

		synchronized (mSync) {
			// max_number_of_frames is annotated to start at 1; both counts go to native code
			// unchanged.
			mNativePtr = nativeCreate(
				max_number_of_frames, number_of_frame_buffers);
		}
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	/**
	 * set callback listener
	 * @throws IllegalStateException
	 */
	public void setFrameCallback(@Nullable final IFrameCallback callback, final int pixel_format) {
		synchronized (mSync) {
			// The state check and the native call sit under one lock, so release cannot zero the
			// handle between them.
			if (getState() > STATE_RELEASING) {
				// The callback may be null; subclasses pass null to detach it on stop.
				nativeSetFrameCallback(mNativePtr, callback, pixel_format);
			} else {
				throw new IllegalStateException("already released");
			}
		}
	}

	@Override
	public void release() {
		synchronized (mSync) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// Unlike the other lifecycle calls, this runs without mSync.
		if (getState() < STATE_INITIALIZED) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public void start() {
		synchronized (mSync) {
			// Any nonzero native result is an error here, while stop only logs one.
			if (nativeStart(mNativePtr) != 0) {
				throw new IllegalStateException();
			}
		}
	}

	@Override
	public void stop() {
		synchronized (mSync) {
			final int result = nativeStop(mNativePtr);
			if (result != 0) {
				Log.w(TAG, "nativeStop returned " + result);
			}
		}
	}

	private final native long nativeCreateDefault();
	private final native long nativeCreateSanitary(final int sanitary_queue_capacity);
	private final native long nativeCreate(
		final int max_number_of_frames,
		final int number_of_frame_buffers);
	private final native void nativeDestroy(final long id);
	private static final native int nativeSetFrameCallback(final long id, final IFrameCallback callback,
		final int pixel_format);
	private final native int nativeSetPipeline(final long id, final IPipeline pipeline);
	private final native int nativeGetState(final long id);

	private static final native int nativeStart(final long id);
	private static final native int nativeStop(final long id);


}
