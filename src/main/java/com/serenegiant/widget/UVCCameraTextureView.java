/*
 * TextureView that hands its preview Surface to a PreviewListener, sizes itself to a requested
 * aspect ratio and applies brightness and mirroring in software. It also runs a MediaAVRecorder
 * and a SoundCheck thread. The view's lock guards mPreviewSurface, mRecorder and mSoundCheck,
 * while blocking stops are called outside it. mRecorder is set in startCapture and cleared only
 * when RecorderCallbackWrapper receives onStopped or onError, so isCapturing stays true until
 * then.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.serenegiant.utils.FileUtils;
import com.serenegiant.video.MediaAVRecorder;
import com.serenegiant.video.Recorder;

import java.io.File;

/**
 * UVCカメラのプレビュー表示用View, 録画と音声レベルのモニターも行う
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface, TextureView.SurfaceTextureListener {
	/** UVCClientへ渡すプレビューモード(映像フォーマット) */
	public static final int FRAME_FORMAT_YUYV = 0;
	public static final int FRAME_FORMAT_MJPEG = 1;

	/**
	 * A negative value means no aspect is enforced. setAspectRatio rejects negatives, and 0 also
	 * leaves onMeasure unchanged.
	 */
	private double mRequestedAspect = -1.0;
	private Surface mPreviewSurface;
	private PreviewListener mPreviewListener;
	private Recorder.RecorderCallback mRecorderCallback;
	/**
	 * Holds the last mirror bits, which are reapplied when the surface size changes.
	 */
	private int mMirror;
	private MediaAVRecorder mRecorder;
	private SoundCheck mSoundCheck;

	public UVCCameraTextureView(final Context context) {
		this(context, null);
	}

	public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
		stopCapture();
		stopSoundCheck();
	}

	@Override
	public void setAspectRatio(final double aspectRatio) {
		if (aspectRatio < 0) {
			throw new IllegalArgumentException();
		}
		if (mRequestedAspect != aspectRatio) {
			mRequestedAspect = aspectRatio;
			// requestLayout is posted so that this can be called from any thread.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * 幅と高さを縦横比に合わせて縮める
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRequestedAspect > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if ((width > 0) && (height > 0)) {
				// For example, with aspect 4/3, 1000x600 becomes 800x600 since 1000 > 800, and
				// 600x1000 becomes 600x450.
				if (width > height * mRequestedAspect) {
					width = (int)(height * mRequestedAspect);
				} else {
					height = (int)(width / mRequestedAspect);
				}
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * UVCClientが順に試すプレビューモード
	 * @param previewQuality 使わない(低解像度はsetPreviewSurfaceで指定する)
	 * @param preferVideoMode 0: MJPEGを優先, 1: YUVを優先
	 */
	@Override
	public int[] getPreviewMode(final int previewQuality, final int preferVideoMode) {
		return preferVideoMode == 1
			? new int[] {FRAME_FORMAT_YUYV, FRAME_FORMAT_MJPEG}
			: new int[] {FRAME_FORMAT_MJPEG, FRAME_FORMAT_YUYV};
	}

	@Override
	public void setPreviewListener(final PreviewListener listener) {
		mPreviewListener = listener;
	}

	@Override
	public PreviewListener getPreviewListener() {
		return mPreviewListener;
	}

	@Override
	public void setRecorderCallback(final Recorder.RecorderCallback callback) {
		mRecorderCallback = callback;
	}

	@Override
	public Recorder.RecorderCallback getRecorderCallback() {
		return mRecorderCallback;
	}

	@Override
	public synchronized boolean hasSurface() {
		return mPreviewSurface != null;
	}

	@Override
	public void reset() {
		// 50 gives a zero brightness offset, undoing setBrightness.
		setBrightness(50);
		setMirrorMode(MIRROR_NORMAL);
	}

	@Override
	public synchronized Surface getSurface() {
		return mPreviewSurface;
	}

	/**
	 * このViewはタッチ操作を処理しないので何もしない
	 */
	@Override
	public void setHandleTouchEvent(final boolean handle) {
	}

	/**
	 * 映像の明るさをソフトウエアで変える(カメラに明るさ調整機能が無い時用)
	 * @param brightness 0..100, 50で変化無し
	 */
	@Override
	public void setBrightness(final int brightness) {
		// The offset runs from -255 to 255 and is added to each color channel: 0 gives -255, 75
		// gives 127.5 and 100 gives 255.
		final float offset = (brightness - 50) * 255 / 50f;
		final Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
			1, 0, 0, 0, offset,
			0, 1, 0, 0, offset,
			0, 0, 1, 0, offset,
			0, 0, 0, 1, 0,
		})));
		setLayerPaint(paint);
	}

	/**
	 * @param mirror MIRROR_XXX, 1ビット目が左右反転, 2ビット目が上下反転
	 */
	@Override
	public void setMirrorMode(final int mirror) {
		mMirror = mirror;
		final Matrix matrix = new Matrix();
		// Scales by -1 about the view's center, so the current width and height must already be
		// known; onSurfaceTextureSizeChanged reapplies it.
		matrix.setScale((mirror & MIRROR_HORIZONTAL) != 0 ? -1 : 1, (mirror & MIRROR_VERTICAL) != 0 ? -1 : 1,
			getWidth() / 2f, getHeight() / 2f);
		setTransform(matrix);
	}

	/**
	 * 録画を開始する, 結果はRecorderCallbackへ通知する
	 * @param audioSource 負なら音声無し
	 * @param align16 幅と高さを16の倍数へ切り捨てる
	 * @param preferSD SDカードへ保存する
	 */
	@Override
	public synchronized void startCapture(int width, int height, final int audioSource, final int audioChannels,
		final boolean align16, final boolean preferSD) {

		// If a recording is already in progress, this call does nothing.
		if (mRecorder != null) return;
		if (align16) {
			// Clearing the low four bits rounds down to a multiple of 16: 1282 becomes 1280 and
			// 1080 becomes 1072.
			width &= ~15;
			height &= ~15;
		}
		try {
			final File file = FileUtils.getCaptureFile(getContext(), Environment.DIRECTORY_DCIM, ".mp4", preferSD);
			if (file == null) {
				throw new IllegalStateException("storage is not available");
			}
			mRecorder = new MediaAVRecorder(new RecorderCallbackWrapper(), file.getPath(), width, height, audioSource, audioChannels);
		} catch (final Exception e) {
			if (mRecorderCallback != null) {
				// Errors raised here are reported directly on the calling thread, not posted like
				// the recorder's own callbacks.
				mRecorderCallback.onError(e);
			}
			return;
		}
		// A failing start posts onError through the wrapper, which clears mRecorder again.
		mRecorder.start();
	}

	@Override
	public void stopCapture() {
		final MediaAVRecorder recorder;
		synchronized (this) {
			// Only the reference is read under the lock; stop blocks, and mRecorder is cleared
			// later by the wrapper's onStopped.
			recorder = mRecorder;
		}
		if (recorder != null) {
			recorder.stop();
		}
	}

	@Override
	public synchronized boolean isCapturing() {
		return mRecorder != null;
	}

	/**
	 * 録画が終わればmRecorderを破棄してから呼び出し元のコールバックへ渡す
	 */
	private final class RecorderCallbackWrapper implements Recorder.RecorderCallback {
		@Override
		public void onPrepared(final Recorder recorder) {
			if (mRecorderCallback != null) mRecorderCallback.onPrepared(recorder);
		}

		@Override
		public void onStarted(final Recorder recorder) {
			if (mRecorderCallback != null) mRecorderCallback.onStarted(recorder);
		}

		@Override
		public void onStopped(final Recorder recorder) {
			synchronized (UVCCameraTextureView.this) {
				// The identity check means a newer recording started meanwhile is not forgotten.
				if (mRecorder == recorder) mRecorder = null;
			}
			if (mRecorderCallback != null) mRecorderCallback.onStopped(recorder);
		}

		@Override
		public void onError(final Exception e) {
			synchronized (UVCCameraTextureView.this) {
				mRecorder = null;
			}
			if (mRecorderCallback != null) mRecorderCallback.onError(e);
		}
	}

	/**
	 * 音声の入力レベル(0..100)をcallbackへ通知し始める
	 */
	@Override
	public synchronized void startSoundCheck(final int audioSource, final int audioChannels, final SoundCheckCallback callback) {
		// If a check is already running, this call does nothing and the running check keeps its
		// original callback.
		if (mSoundCheck == null) {
			mSoundCheck = new SoundCheck(audioSource, audioChannels, callback);
			mSoundCheck.start();
		}
	}

	@Override
	public void stopSoundCheck() {
		final SoundCheck soundCheck;
		synchronized (this) {
			soundCheck = mSoundCheck;
			// Cleared under the lock but joined outside it, since finish waits for the thread's
			// current read to end.
			mSoundCheck = null;
		}
		if (soundCheck != null) {
			soundCheck.finish();
		}
	}

	/**
	 * AudioRecordから読み込んだ16ビットPCMの実効値を最大振幅に対する百分率で通知するスレッド
	 */
	private static final class SoundCheck extends Thread {
		private final int mSource, mChannels;
		private final SoundCheckCallback mCallback;
		private volatile boolean mRunning = true;

		private SoundCheck(final int source, final int channels, final SoundCheckCallback callback) {
			super("SoundCheck");
			mSource = source;
			mChannels = channels;
			mCallback = callback;
		}

		@Override
		public void run() {
			final AudioRecord audioRecord;
			try {
				audioRecord = MediaAVRecorder.createAudioRecord(mSource, mChannels);
				audioRecord.startRecording();
			} catch (final Exception e) {
				// If the recorder cannot be created or started, the thread ends without calling
				// onStart or onStop.
				return;
			}
			// All SoundCheckCallback methods run on this thread, not the UI thread.
			mCallback.onStart();
			try {
				final short[] buf = new short[MediaAVRecorder.SAMPLE_RATE / 10 * mChannels];	// 100ミリ秒分
				while (mRunning) {
					final int n = audioRecord.read(buf, 0, buf.length);
					if (n > 0) {
						double sum = 0;
						for (int i = 0; i < n; i++) {
							sum += buf[i] * (double)buf[i];
						}
						// Takes the root-mean-square of the samples, scaled to full scale 32768.
						// Samples all at ±3277 give about 10, and samples all at ±32767 give 100.
						mCallback.onCheck((int)Math.round(Math.sqrt(sum / n) * 100 / 32768));
					}
				}
			} finally {
				// finally stops and releases the recorder and reports onStop even if the loop
				// throws.
				audioRecord.stop();
				audioRecord.release();
				mCallback.onStop();
			}
		}

		private void finish() {
			// The flag is checked between reads, so finish waits for about one buffer read.
			mRunning = false;
			try {
				join();
			} catch (final InterruptedException e) {
				// ignore
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
		synchronized (this) {
			mPreviewSurface = new Surface(surface);
		}
		if (mPreviewListener != null) {
			mPreviewListener.onPreviewSourceChanged(mPreviewSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
		// The mirror matrix depends on the size, so it is rebuilt for the new dimensions.
		setMirrorMode(mMirror);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
		synchronized (this) {
			if (mPreviewSurface != null) {
				mPreviewSurface.release();
				mPreviewSurface = null;
			}
		}
		if (mPreviewListener != null) {
			mPreviewListener.onPreviewSourceChanged(null);
		}
		// Returning true lets the TextureView release the SurfaceTexture itself, after the
		// listener was told the source is gone.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
	}
}
