/*
 * Video encoder whose input is a Surface created by the codec instead of copied buffers, so the
 * frame source draws straight into the encoder.
 */
package com.serenegiant.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * カメラが入力用Surfaceへ描画した映像をエンコードする映像エンコーダー
 * 描画側はフレーム毎にframeAvailableSoonを呼ぶ
 */
public class SurfaceEncoder extends AbstractVideoEncoder {
	private Surface mInputSurface;

	public SurfaceEncoder(final MediaAVRecorder recorder, final int width, final int height) {
		super(recorder, width, height,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, CAPTURE_FORMAT_SURFACE);
	}

	@Override
	protected void onConfigured(final MediaCodec codec) {
		// createInputSurface must be called after configure and before start, which is why it
		// lives in the onConfigured hook.
		mInputSurface = codec.createInputSurface();
	}

	@Override
	public Surface getInputSurface() {
		return mInputSurface;
	}

	@Override
	public synchronized void signalEndOfInputStream() {
		mCodec.signalEndOfInputStream();
	}

	/**
	 * Surface入力なので使わない
	 */
	@Override
	public void encode(final ByteBuffer buffer, final int length, final long presentationTimeUs) {
	}

	@Override
	public synchronized void release() {
		// The Surface is released before the codec that produced it.
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		super.release();
	}
}
