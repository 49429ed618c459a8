/*
 * Wraps a native stage that distributes frames to the pipelines registered with addPipeline, while
 * setPipeline links a next stage. The native object is created either with defaults or with the
 * given max, capacity and delay_ms values, and its handle lives in mNativePtr until release
 * destroys it and zeroes the handle. Adding after release throws, while removing after release is
 * ignored. start and stop report native failures as exceptions.
 */
package com.serenegiant.usb;

/**
 * 追加したPipelineへ分配するPipeline
 */
public class DistributePipeline extends IPipeline {
	public DistributePipeline() {
		super(PIPELINE_TYPE_DISTRIBUTE);
		mNativePtr = nativeCreate();
	}

	/**
	 * コンストラクタ
	 * @param max
	 * @param capacity
	 * @param delay_ms
	 */
	public DistributePipeline(int max, int capacity, int delay_ms) {
		super(PIPELINE_TYPE_DISTRIBUTE);
		// All three values go straight to native code; this class does not check their ranges.
		mNativePtr = nativeCreateEx(max, capacity, delay_ms);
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
	 * 分配対象のPipelineを追加
	 * @param pipeline
	 */
	public void addPipeline(final IPipeline pipeline) {
		// With the listed state constants, this rejects STATE_UNINITIALIZED (a released stage) and
		// STATE_RELEASING.
		if (getState() <= STATE_RELEASING)
			throw new IllegalStateException("already released");
		nativeAddPipeline(mNativePtr, pipeline);
	}

	/**
	 * 分配対象のPipelineを除去
	 * @param pipeline
	 */
	public void removePipeline(final IPipeline pipeline) {
		// Unlike addPipeline, removing from a released stage does nothing instead of throwing, so
		// teardown code may call it after release.
		if (getState() > STATE_RELEASING)
			nativeRemovePipeline(mNativePtr, pipeline);
	}

	@Override
	public void setPipeline(final IPipeline next) {
		if (getState() < STATE_INITIALIZED) throw new IllegalStateException("already released");
		nativeSetPipeline(mNativePtr, next);
	}

	@Override
	public void start() {
		final int err = nativeStart(mNativePtr);
		// Any nonzero native result becomes an IllegalStateException that does not carry the error
		// code.
		if (err != 0)
			throw new IllegalStateException();
	}

	@Override
	public void stop() {
		final int err = nativeStop(mNativePtr);
		if (err != 0)
			throw new IllegalStateException();
	}

	//*********************************************************************
	//*********************************************************************
	private final native long nativeCreate();
	private final native long nativeCreateEx(final int max, final int capacity, final int delay_ms);
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private static final native int nativeStart(final long id_native);
	private static final native int nativeStop(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);
	private final native int nativeAddPipeline(final long id_native, final IPipeline pipeline);
	private final native int nativeRemovePipeline(final long id_native, final IPipeline pipeline);
	
}
