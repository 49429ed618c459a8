/*
 * Feeds frames from Java into a native pipeline chain. queueFrame hands each buffer, with its
 * size, format, timestamp and flags, to the native source, and setPipeline connects the stage it
 * feeds. The static block loads the library and runs native static setup before any instance
 * exists. The native handle doubles as the running flag, and release, which finalize also calls,
 * destroys it.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * パイプラインへフレームを供給するクラス
 */
public class PipelineSource {
	private static final String TAG = PipelineSource.class.getSimpleName();

	static {
		NativeLoader.load();
		nativeStaticInit();
	}

	protected long mNativePtr;

	/**
	 * コンストラクタ
	 */
	public PipelineSource() {
		mNativePtr = nativeCreate();
	}

	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public boolean isRunning() {
		// True until release zeroes the handle; start and stop do not change it.
		return mNativePtr != 0;
	}

	/**
	 * フレームをパイプラインへ渡す
	 * @param frame
	 * @param width
	 * @param height
	 * @param result_format
	 * @param pts
	 * @param user_flags
	 */
	public void queueFrame(final ByteBuffer frame, final int width, final int height,
		final int result_format, final long pts, final int user_flags) {
		final int result = nativeQueueFrame(mNativePtr, frame, width, height, result_format, pts, user_flags);
		if (result != 0) {
			// The native error code is kept in the message, so a result of -1 gives "failed to
			// call nativeQueueFrame:err=-1".
			throw new IllegalStateException("failed to call nativeQueueFrame:err=" + result);
		}
	}

	/**
	 * 開放処理
	 */
	public void release() {
		stop();
		// This guard turns any release after the first, such as finalize after an explicit
		// release, into a no-op.
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}

	/**
	 * パイプラインを接続
	 * @param next
	 */
	public void setPipeline(final IPipeline next) {
		if (!isRunning()) throw new IllegalStateException("already released");
		nativeSetPipeline(mNativePtr, next);
	}

	/**
	 * キャプチャ開始
	 * ここでは何もしない
	 */
	public void start() {
	}

	/**
	 * キャプチャ終了
	 * ここでは何もしない
	 */
	public void stop() {
	}

	//--------------------------------------------------------------------------------
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);
	private static final native int nativeStaticInit();
	private static final native int nativeQueueFrame(final long id_native, final ByteBuffer buffer,
		final int width, final int height, final int pixel_format, final long pts, final int flags);
}
