/*
 * Feeds frames by copying them into codec input buffers.
 */
package com.serenegiant.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * カメラ(ネイティブ側)からencodeでYUV420SemiPlanarのフレームを受け取ってエンコードする映像エンコーダー
 */
public class VideoEncoder extends AbstractVideoEncoder {

	public VideoEncoder(final MediaAVRecorder recorder, final int width, final int height) {
		super(recorder, width, height,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CAPTURE_FORMAT_YUV420SP);
	}

	@Override
	public synchronized void signalEndOfInputStream() {
		final int index = mCodec.dequeueInputBuffer(10000);
		if (index >= 0) {
			// Queues an empty buffer with the end-of-stream flag; if no input buffer frees within
			// 10000 µs, nothing is queued.
			mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
	}

	@Override
	public synchronized void encode(final ByteBuffer buffer, final int length, final long presentationTimeUs) {
		if (!isCapturing()) return;
		final int index = mCodec.dequeueInputBuffer(10000);
		if (index >= 0) {
			final ByteBuffer input = mCodec.getInputBuffer(index);
			input.clear();
			final int n = Math.min(length, input.remaining());
			// Caps the copy at the input capacity. The caller's buffer is left with its limit at
			// position + n and its position advanced by n. A 640x480 frame is 640*480*3/2 = 460800
			// bytes.
			buffer.limit(buffer.position() + n);
			input.put(buffer);
			mCodec.queueInputBuffer(index, 0, n, presentationTimeUs, 0);
		}
		frameAvailableSoon();
	}
}
