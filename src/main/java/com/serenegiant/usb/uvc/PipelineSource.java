/*
 * Feeds frames from Java into a native source object that is created in the constructor and held
 * in mNativePtr. setPipeline links that source to a downstream IPipeline. queueFrame hands it a
 * buffer region together with its type, timestamp and size, and throws on any nonzero result. A
 * zero pointer marks the instance as released; release and finalize both destroy the native object
 * once and then zero it. The synchronized methods share the instance lock, so release cannot
 * interleave with setPipeline or queueFrame.
 */
package com.serenegiant.usb.uvc;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class PipelineSource implements PipelineControl {
	private static final String TAG = PipelineSource.class.getSimpleName();

	static {
		// The native library has to be loaded before any constructor reaches nativeCreate, hence
		// the class initializer.
		NativeLibraryLoader.load();
	}

	protected long mNativePtr;

	public PipelineSource() {
		mNativePtr = nativeCreate();
	}

	@Override
	public void finalize() throws Throwable {
		try {
			// The zero check inside release makes a second call do nothing native, so finalizing
			// an already released instance is harmless.
			release();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Reports only whether the native object still exists; the empty start and stop do not affect
	 * it.
	 */
	public synchronized boolean isRunning() {
		return mNativePtr != 0;
	}

	/** release native resources */
	public synchronized void release() {
		stop();
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}

	@Override
	public synchronized void setPipeline(final IPipeline pipeline) {
		if (!isRunning()) {	// 除去済みのとき
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}

	/**
	 * start and stop have empty bodies here; running state depends on the native pointer alone.
	 */
	public void start() {
	}

	public void stop() {
	}

	/**
	 * queue frame data into the native pipeline
	 */
	public synchronized void queueFrame(final ByteBuffer data, final int offset, final int length,
		final int frame_type, final long timestamp, final int width, final int height) {

		// offset and length select the region of data to queue; frame_type, timestamp, width and
		// height are passed along unchanged.
		final int result = nativeQueueFrame(mNativePtr, data, offset, length, frame_type, timestamp, width, height);
		if (result != 0) {
			throw new IllegalStateException("failed to call nativeQueueFrame:err=" + result);
		}
	}


//********************************************************************************
//********************************************************************************
	private final native long nativeCreate();
	private final native void nativeDestroy(long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline pipeline);
	private static final native int nativeQueueFrame(long id_native,
		final ByteBuffer data, final int offset, final int length, final int frame_type,
		final long timestamp, final int width, final int height);

}
