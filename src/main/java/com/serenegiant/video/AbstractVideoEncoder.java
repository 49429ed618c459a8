/*
 * Base H.264 encoder that creates and configures its MediaCodec in prepare from the stored size,
 * the color format and VideoConfig.captureFps. All codec output goes through
 * MediaAVRecorder.drain, which adds a muxer track on first output and writes the samples. Callers
 * run prepare, then start. frameAvailableSoon drains while capturing, stop pushes end-of-stream
 * and drains up to it, and release frees the codec and sets it to null. Subclasses supply the
 * input path and signalEndOfInputStream.
 */
package com.serenegiant.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.serenegiant.media.Encoder;

import java.io.IOException;

/**
 * MediaCodecでH.264へエンコードしてMediaAVRecorderのmuxerへ書き込む映像エンコーダーの基底クラス
 */
public abstract class AbstractVideoEncoder implements Encoder {
	public static final String MIME_TYPE = "video/avc";
	/** カメラからエンコーダーへ渡す映像のフォーマット */
	public static final int CAPTURE_FORMAT_YUV420SP = 0;
	public static final int CAPTURE_FORMAT_SURFACE = 1;

	protected final MediaAVRecorder mRecorder;
	protected final int mWidth, mHeight;
	private final int mColorFormat;
	private final int mCaptureFormat;
	protected MediaCodec mCodec;
	/**
	 * This is -1 until drain adds this encoder's track; drain returns the index to keep here.
	 */
	private int mTrackIndex = -1;
	private volatile boolean mIsCapturing;

	protected AbstractVideoEncoder(final MediaAVRecorder recorder, final int width, final int height,
		final int colorFormat, final int captureFormat) {

		mRecorder = recorder;
		mWidth = width;
		mHeight = height;
		mColorFormat = colorFormat;
		mCaptureFormat = captureFormat;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getCaptureFormat() {
		return mCaptureFormat;
	}

	/**
	 * 映像入力用のSurface, Surface入力でなければnull
	 */
	public Surface getInputSurface() {
		return null;
	}

	@Override
	public String getOutputPath() {
		return mRecorder.getOutputPath();
	}

	@Override
	public void prepare() throws IOException {
		final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		// The rate is a quarter of pixels times fps. For example, 640x480 at 15 fps gives
		// 307200*15/4 = 1152000 bps, while 160x120 would give 72000 and is raised to the 100000
		// floor.
		format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(mWidth * mHeight * VideoConfig.captureFps / 4, 100000));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, VideoConfig.captureFps);
		// One key frame every second.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		onConfigured(mCodec);
	}

	/**
	 * configureの後, startの前に呼ばれる
	 */
	protected void onConfigured(final MediaCodec codec) {
	}

	@Override
	public synchronized void start() {
		mCodec.start();
		mIsCapturing = true;
	}

	/**
	 * 入力の終わりを伝えて残りを書き出し, エンコーダーを止める
	 */
	@Override
	public synchronized void stop() {
		if (mIsCapturing) {
			// Cleared first so that frameAvailableSoon and capture-gated input stop; the drain
			// below then waits for the end-of-stream buffer.
			mIsCapturing = false;
			signalEndOfInputStream();
			mTrackIndex = mRecorder.drain(mCodec, mTrackIndex, true);
			mCodec.stop();
		}
	}

	@Override
	public synchronized void release() {
		if (mCodec != null) {
			mCodec.release();
			mCodec = null;
		}
	}

	@Override
	public boolean isCapturing() {
		return mIsCapturing;
	}

	@Override
	@Deprecated
	public boolean isAudio() {
		return false;
	}

	/**
	 * エンコード済みのデータをmuxerへ書き出す
	 */
	@Override
	public synchronized void frameAvailableSoon() {
		if (mIsCapturing) {
			mTrackIndex = mRecorder.drain(mCodec, mTrackIndex, false);
		}
	}
}
