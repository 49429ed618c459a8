package com.serenegiant.camera;

import java.nio.ByteBuffer;

/**
 * Receives each decoded frame with its size, timestamp, pixel format and flags.
 */
public interface IFrameCallback {
	/**
	 * フレームデータコールバック
	 * @param frame
	 * @param width
	 * @param height
	 * @param pts
	 * @param format 画素フォーマット
	 * @param flags
	 */
	void onFrame(ByteBuffer frame, int width, int height, long pts, int format, int flags);
}
