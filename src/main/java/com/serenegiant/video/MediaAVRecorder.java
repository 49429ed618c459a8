/*
 * Records H.264 video from a VideoEncoder into one MPEG-4 file through MediaMuxer, plus AAC audio
 * captured on its own thread when an audio source is given. Both encoders pass their output to
 * drain, which adds each track with addTrack on first output. The muxer starts once the expected
 * one or two tracks exist, and writeSampleData drops samples until then. The muxer, track count
 * and started flag are touched only under this object's lock.
 */
package com.serenegiant.video;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.serenegiant.media.Encoder;
import com.serenegiant.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 映像(VideoEncoder)と, 音声ソースが指定されていれば音声(AAC)をMediaMuxerでMPEG4ファイルへ録画する
 * VideoConfig.maxDurationが経過すると自動的に停止する
 * コールバックはUIスレッドで呼ぶ
 */
public class MediaAVRecorder implements Recorder {
	/** これ以上の空き容量が無ければ撮影しない[バイト] */
	public static final long MIN_FREE_BYTES = 20L * 1024 * 1024;
	/** 音声のサンプリング周波数 */
	public static final int SAMPLE_RATE = 44100;

	/**
	 * 保存先に十分な空き容量があるかどうか
	 */
	public static boolean checkFreeSpace(final Context context, final boolean preferSD) {
		final File dir = FileUtils.getCaptureDir(context, Environment.DIRECTORY_DCIM, preferSD);
		// The 20 * 1024 * 1024 = 20971520 bytes are checked on the same DCIM volume that
		// recordings use.
		return (dir != null) && (new StatFs(dir.getPath()).getAvailableBytes() >= MIN_FREE_BYTES);
	}

	/**
	 * 16ビットPCMで読み込むAudioRecordを生成する
	 * @param channels 1ならモノラル, それ以外はステレオ
	 */
	public static AudioRecord createAudioRecord(final int source, final int channels) {
		final int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		// getMinBufferSize returns a negative error code for unsupported settings, so the
		// 4096-byte floor also covers that case.
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT), 4096);
		return new AudioRecord(source, SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final RecorderCallback mCallback;
	private final String mOutputPath;
	private final MediaMuxer mMuxer;
	private final VideoEncoder mVideoEncoder;
	private final AudioEncoder mAudioEncoder;
	private int mTrackNum;
	private boolean mMuxerStarted;
	private volatile boolean mIsCapturing;

	/**
	 * @param audioSource MediaRecorder.AudioSource.XXX, 負なら音声無し
	 */
	public MediaAVRecorder(final RecorderCallback callback, final String outputPath,
		final int width, final int height, final int audioSource, final int audioChannels) throws IOException {

		mCallback = callback;
		mOutputPath = outputPath;
		mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		mVideoEncoder = new VideoEncoder(this, width, height);
		mAudioEncoder = audioSource >= 0 ? new AudioEncoder(audioSource, audioChannels) : null;
	}

	@Override
	public Encoder getVideoEncoder() {
		return mVideoEncoder;
	}

	@Override
	public String getOutputPath() {
		return mOutputPath;
	}

	public boolean isCapturing() {
		return mIsCapturing;
	}

	/**
	 * エンコーダーを準備して録画を開始する, 失敗すればRecorderCallback#onErrorを呼ぶ
	 */
	public synchronized void start() {
		try {
			mVideoEncoder.prepare();
			if (mAudioEncoder != null) {
				mAudioEncoder.prepare();
			}
			mVideoEncoder.start();
			if (mAudioEncoder != null) {
				mAudioEncoder.start();
			}
		} catch (final Exception e) {
			// Each release tolerates a missing codec, so a failure part way through prepare is
			// cleaned up here. mIsCapturing stays false, so a later stop does nothing.
			mVideoEncoder.release();
			if (mAudioEncoder != null) {
				mAudioEncoder.release();
			}
			mMuxer.release();
			post(() -> mCallback.onError(e));
			return;
		}
		mIsCapturing = true;
		post(() -> mCallback.onPrepared(this));
		post(() -> mCallback.onStarted(this));
		if (VideoConfig.maxDuration > 0) {
			// With the default 30 * 1000 ms, recording stops itself after 30 seconds unless stop
			// is called first.
			mUIHandler.postDelayed(mStopTask, VideoConfig.maxDuration);
		}
	}

	/**
	 * 録画を終了してファイルを閉じる, 録画中でなければ何もしない
	 */
	public void stop() {
		// The check and clear under the lock let only one caller past, so repeated or concurrent
		// stops return early.
		synchronized (this) {
			if (!mIsCapturing) return;
			mIsCapturing = false;
		}
		mUIHandler.removeCallbacks(mStopTask);
		if (mAudioEncoder != null) {
			// Audio goes first: its stop joins the audio thread, which queues end-of-stream and
			// drains it before the muxer is stopped below.
			mAudioEncoder.stop();
		}
		mVideoEncoder.stop();
		synchronized (this) {
			// MediaMuxer.stop is only valid after start, and start happens only once all expected
			// tracks were added.
			if (mMuxerStarted) {
				mMuxer.stop();
				mMuxerStarted = false;
			}
			mMuxer.release();
		}
		mVideoEncoder.release();
		if (mAudioEncoder != null) {
			mAudioEncoder.release();
		}
		post(() -> mCallback.onStopped(this));
	}

	private final Runnable mStopTask = new Runnable() {
		@Override
		public void run() {
			// stop blocks while joining the audio thread and draining, so it runs on a new thread
			// instead of the main looper.
			new Thread(MediaAVRecorder.this::stop, "MediaAVRecorder#stop").start();
		}
	};

	private void post(final Runnable task) {
		if (mCallback != null) {
			mUIHandler.post(task);
		}
	}

	/**
	 * エンコード済みのデータを全てmuxerへ書き出す
	 * @param trackIndex エンコーダーのトラック番号, 未登録なら-1
	 * @param endOfStream trueなら終端まで待つ
	 * @return トラック番号
	 */
	int drain(final MediaCodec codec, int trackIndex, final boolean endOfStream) {
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// With endOfStream, each dequeue waits up to 10000 µs and up to 20 empty results are
		// tolerated, about 200 ms of empty waiting. Without it the wait is 0 and the first empty
		// result ends the loop.
		for (int retry = 0; retry < 20; ) {
			final int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) break;
				retry++;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The track is added on the format-change notice when that comes first; the same
				// check below covers a buffer arriving before any notice.
				if (trackIndex < 0) {
					trackIndex = addTrack(codec.getOutputFormat());
				}
			} else if (index >= 0) {
				if (trackIndex < 0) {
					trackIndex = addTrack(codec.getOutputFormat());
				}
				final ByteBuffer data = codec.getOutputBuffer(index);
				// Codec-config buffers are skipped because the output format passed to addTrack
				// already carries that data to the muxer.
				if ((info.size > 0) && ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)) {
					writeSampleData(trackIndex, data, info);
				}
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
			}
		}
		return trackIndex;
	}

	private synchronized int addTrack(final MediaFormat format) {
		final int track = mMuxer.addTrack(format);
		mTrackNum++;
		// Two tracks are expected with audio, otherwise one. With audio, the first addTrack leaves
		// the muxer stopped and the second starts it.
		if (mTrackNum == (mAudioEncoder != null ? 2 : 1)) {
			mMuxer.start();
			mMuxerStarted = true;
		}
		return track;
	}

	/**
	 * 全トラックが揃うまでのデータは書き出さない
	 */
	private synchronized void writeSampleData(final int trackIndex, final ByteBuffer data, final MediaCodec.BufferInfo info) {
		if (mMuxerStarted) {
			data.position(info.offset);
			data.limit(info.offset + info.size);
			mMuxer.writeSampleData(trackIndex, data, info);
		}
	}

	/**
	 * AudioRecordから読み込んだ音声をAACへエンコードする
	 */
	private final class AudioEncoder implements Runnable {
		private final int mSource, mChannels;
		private MediaCodec mCodec;
		private AudioRecord mAudioRecord;
		private Thread mThread;
		private volatile boolean mRunning;
		private int mTrackIndex = -1;

		private AudioEncoder(final int source, final int channels) {
			mSource = source;
			mChannels = channels;
		}

		/**
		 * Sets AAC-LC at 64000 bps with SAMPLE_RATE and the channel count passed in. The
		 * AudioRecord is created here, so its failure also goes through start's error path.
		 */
		private void prepare() throws IOException {
			final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, mChannels);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
			mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mAudioRecord = createAudioRecord(mSource, mChannels);
		}

		private void start() {
			mCodec.start();
			mAudioRecord.startRecording();
			mRunning = true;
			mThread = new Thread(this, "AudioEncoder");
			mThread.start();
		}

		@Override
		public void run() {
			// 2048 bytes are 1024 16-bit samples, about 23 ms of mono at 44100 Hz.
			final byte[] buf = new byte[2048];
			final long startNs = System.nanoTime();
			while (mRunning) {
				final int n = mAudioRecord.read(buf, 0, buf.length);
				if (n > 0) {
					queue(buf, n, (System.nanoTime() - startNs) / 1000, 0);
					mTrackIndex = drain(mCodec, mTrackIndex, false);
				}
			}
			// After the flag drops, an empty end-of-stream buffer is queued and drained with
			// waiting, so the last AAC frames reach the muxer.
			queue(buf, 0, (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			mTrackIndex = drain(mCodec, mTrackIndex, true);
		}

		private void queue(final byte[] buf, final int length, final long ptsUs, final int flags) {
			// Waits up to 10000 µs for an input buffer; if none frees, this chunk is not queued.
			final int index = mCodec.dequeueInputBuffer(10000);
			if (index >= 0) {
				final ByteBuffer input = mCodec.getInputBuffer(index);
				input.clear();
				final int len = Math.min(length, input.remaining());
				input.put(buf, 0, len);
				mCodec.queueInputBuffer(index, 0, len, ptsUs, flags);
			}
		}

		private void stop() {
			mRunning = false;
			try {
				// Joining first keeps the thread from using the AudioRecord or codec after they
				// are stopped below.
				mThread.join();
			} catch (final InterruptedException e) {
				// ignore
			}
			mAudioRecord.stop();
			mCodec.stop();
		}

		private void release() {
			if (mAudioRecord != null) {
				mAudioRecord.release();
			}
			if (mCodec != null) {
				mCodec.release();
			}
		}
	}
}
