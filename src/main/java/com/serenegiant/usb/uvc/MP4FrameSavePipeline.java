/*
 * Stores frames of one raw format as samples of a single track through a Muxer from
 * VideoMuxer.Factory, targeting a DocumentFile or a filesystem path. start registers an internal
 * callback for mRawFrameType and starts the parent; frames of other formats are ignored. Under
 * mSync, the first matching frame builds a MediaFormat from its width and height, adds the track
 * and starts the muxer, and later frames are written as samples flagged as key frames. stop halts
 * the parent and stops the muxer if it started; release also releases the muxer before the native
 * object.
 */
package com.serenegiant.usb.uvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.media.Muxer;
import com.serenegiant.media.VideoConfig;
import com.serenegiant.media.VideoMuxer;
import com.serenegiant.utils.BuildCheck;
import com.serenegiant.utils.HexUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 生フレームデータをMP4ファイルに保存するためのpipeline実装
 */
@SuppressLint("NewApi")
public class MP4FrameSavePipeline extends FrameCallbackPipeline {
	private static final String TAG = MP4FrameSavePipeline.class.getSimpleName();

	/**
	 * Default mime used by the shorter constructors.
	 */
	public static final String MIME_VIDEO_RAW = "video/raw";
	public static final String MIME_AUDIO_RAW = "audio/raw";
	@SuppressLint("InlinedApi")
	private static final int BUFFER_FLAG_KEY_FRAME;

	static {
		BuildCheck.checkApiLevel();
		// Read into a constant after BuildCheck.checkApiLevel runs in the same static block.
		BUFFER_FLAG_KEY_FRAME = MediaCodec.BUFFER_FLAG_KEY_FRAME;
	}

	private final Muxer.MuxerFactory mMuxerFactory = new VideoMuxer.Factory();
	private Muxer mMuxer;
	/**
	 * One BufferInfo is reused for every sample; it is only filled under mSync.
	 */
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private final String mMime;
	private final int mTargetFps;
	/** 書き出したい映像(および音声)フォーマット */
	private final int mRawFrameType;
	/**
	 * Set once, when the first matching frame adds the track.
	 */
	private int mTrackIndex;

	public MP4FrameSavePipeline(@NonNull final Context context,
		@NonNull final DocumentFile file, final int raw_frame_type,
		final int target_fps) throws IOException {

		this(context, MIME_VIDEO_RAW, file, raw_frame_type, target_fps, null);
	}

	public MP4FrameSavePipeline(@NonNull final Context context,
		final String mime, @NonNull final DocumentFile file,
		final int raw_frame_type, final int target_fps,
		@Nullable VideoConfig config) throws IOException {

		super();
		// A null config is replaced with a default VideoConfig, whose muxer settings are then
		// used.
		if (config == null) {
			config = new VideoConfig();
		}
		synchronized (mSync) {
			mMime = mime;
			mRawFrameType = raw_frame_type;
			mTargetFps = target_fps;
			mMuxer = mMuxerFactory.create(
				context, config.getMuxerConfig(), file);
		}
	}

	public MP4FrameSavePipeline(@NonNull final String path,
		final int raw_frame_type, final int target_fps) throws IOException {

		this(MIME_VIDEO_RAW, path, raw_frame_type, target_fps, null);
	}

	public MP4FrameSavePipeline(final String mime, @NonNull final String path,
		final int raw_frame_type, final int target_fps,
		@Nullable VideoConfig config) throws IOException {

		super();
		final File f = new File(path);
		// Parent directories are created before the muxer opens the path.
		f.getParentFile().mkdirs();
		if (config == null) {
			config = new VideoConfig();
		}
		synchronized (mSync) {
			mMime = mime;
			mRawFrameType = raw_frame_type;
			mTargetFps = target_fps;
			mMuxer = mMuxerFactory.create(
				config.getMuxerConfig(), path);
		}
	}

	@Override
	public void setFrameCallback(@Nullable final IFrameCallback callback, final int pixel_format) {
		// Always throws, because an outside callback would replace the one that feeds the muxer.
		throw new RuntimeException("FrameSavePipeline#setFrameCallback can not call");
	}

	private final IFrameCallback mFrameCallback = new IFrameCallback() {
		@Override
		public void onFrame(final ByteBuffer frame,
			final int width, final int height,
			final long presentationTimeUs,
			final int frameFormat,
			final int flags) {

			// Frames of other formats are dropped before taking the lock.
			if (mRawFrameType == frameFormat) {
				synchronized (mSync) {
					MP4FrameSavePipeline.this.onFrame(
						frame, width, height, presentationTimeUs, frameFormat, flags);
				}
			}
		}
	};

	@Override
	public synchronized void start() {
		synchronized (mSync) {
			// The callback is registered before native start so the first frame can set up the
			// track.
			super.setFrameCallback(mFrameCallback, mRawFrameType);
			super.start();
		}
	}

	@Override
	public synchronized void stop() {
		// Frame delivery ends before the muxer stops; the isStarted check keeps a stop with no
		// frames from stopping a muxer that never started.
		super.stop();
		synchronized (mSync) {
			if ((mMuxer != null) && mMuxer.isStarted()) {
				mMuxer.stop();
			}
		}
	}

	protected void onFrame(
		final ByteBuffer frame,
		final int width, final int height,
		final long presentationTimeUs,
		final int frameFormat,
		final int flags) {

		if (mMuxer != null) {
			// The track is set up lazily because width and height are known only once a frame
			// arrives.
			if (!mMuxer.isStarted()) {
				try {
					// 最初の1回だけmuxerに映像トラックを追加
					final MediaFormat format
						= createFormat(width, height);
					mTrackIndex = mMuxer.addTrack(format);
					mMuxer.start();
				} catch (final Exception e) {
					Log.w(TAG, e);
					// This frame is dropped; the muxer is still not started, so the next matching
					// frame tries again.
					return;
				}
			}
			if (mMuxer.isStarted() && (mTrackIndex >= 0)) {
				// Writes bytes from offset 0 up to the frame's limit; the key frame flag is ORed
				// into the given flags, so flags of 0 become BUFFER_FLAG_KEY_FRAME.
				mBufferInfo.set(0, frame.limit(),
					presentationTimeUs,
					BUFFER_FLAG_KEY_FRAME | flags);
				mMuxer.writeSampleData(mTrackIndex, frame, mBufferInfo);
			}
		}
	}

	@Override
	public void release() {
		synchronized (mSync) {
			if (mMuxer != null) {
				try {
					// A muxer failure is logged so the native object below is still released.
					mMuxer.release();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				mMuxer = null;
			}
			// The native release runs under the same lock as frame writes, so it cannot overlap
			// one.
			super.release();
		}
	}

	private MediaFormat createFormat(final int width, final int height) {
		// Builds the track format from the configured mime, a YUV420 planar color format, the
		// target frame rate and a key frame interval of 1.
		final MediaFormat format = MediaFormat.createVideoFormat(
			mMime, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, mTargetFps);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		// For MJPEG only, the same fixed byte sequence is set as both csd-0 and csd-1.
		if (mRawFrameType == IUVCCamera.RAW_FRAME_MJPEG) {
			format.setByteBuffer("csd-0", HexUtils.hexStringToByteBuffer("038080801B000100048080800D6C11000000000A1CB4000A1CB4068080800102"));
			format.setByteBuffer("csd-1", HexUtils.hexStringToByteBuffer("038080801B000100048080800D6C11000000000A1CB4000A1CB4068080800102"));
		}
		return format;
	}

}
