/*
 * Writes raw frame bytes into one file, opened either through the ContentResolver from a
 * DocumentFile or from a filesystem path whose parent directories are created first. start
 * registers an internal callback for mRawFrameType with the parent and starts it; frames of that
 * format are copied under mSync into the buffered stream in 4096-byte chunks. stop halts the
 * parent, detaches the callback, then flushes and closes the stream and sets it to null, so any
 * frame that still arrives is ignored. The public setFrameCallback throws; subclasses use
 * internalSetFrameCallback.
 */
package com.serenegiant.usb.uvc;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.serenegiant.camera.IFrameCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 生フレームデータをバイナリーファイルへ保存するためのpipeline実装
 */
public class FrameSavePipeline extends FrameCallbackPipeline {
	private static final String TAG = FrameSavePipeline.class.getSimpleName();

	/** 生フレーム時の1回の書き出しバイト数 */
	private static final int BUF_SZ = 4096;

	/**
	 * One chunk buffer is reused for every write; frame handling is serialized by mSync, so it is
	 * never filled by two frames at once.
	 */
	private final byte[] mBuffer = new byte[BUF_SZ];
	private OutputStream output;
	/** 書き出したい映像フォーマット */
	private final int mRawFrameType;

	public FrameSavePipeline(@NonNull final Context context, @NonNull final DocumentFile file,
		final int raw_frame_type) throws FileNotFoundException {

		super();
		synchronized (mSync) {
			// The stream is opened in "rw" mode and wrapped in a buffer, so data reaches the file
			// on flush or close in stop.
			output = new BufferedOutputStream(context.getContentResolver().openOutputStream(file.getUri(), "rw"));
			mRawFrameType = raw_frame_type;
		}
	}

	public FrameSavePipeline(@NonNull final Context context, @NonNull final DocumentFile file,
		final int raw_frame_type, final int buffer_size) throws FileNotFoundException {

		// buffer_size is passed on as the queue capacity of the parent's second constructor.
		super(buffer_size);
		synchronized (mSync) {
			output = new BufferedOutputStream(context.getContentResolver().openOutputStream(file.getUri(), "rw"));
			mRawFrameType = raw_frame_type;
		}
	}

	public FrameSavePipeline(@NonNull final String path, final int raw_frame_type) throws FileNotFoundException {
		super();

		final File f = new File(path);
		// Creates missing parent directories first so that FileOutputStream can open a file in a
		// nested path.
		f.getParentFile().mkdirs();
		synchronized (mSync) {
			output = new BufferedOutputStream(new FileOutputStream(f));
			mRawFrameType = raw_frame_type;
		}
	}

	public FrameSavePipeline(@NonNull final String path, final int raw_frame_type, final int buffer_size) throws FileNotFoundException {
		super(buffer_size);

		final File f = new File(path);
		f.getParentFile().mkdirs();
		synchronized (mSync) {
			output = new BufferedOutputStream(new FileOutputStream(f));
			mRawFrameType = raw_frame_type;
		}
	}

	@Override
	public void setFrameCallback(@Nullable final IFrameCallback callback, final int pixel_format) {
		// Always throws, because an outside callback would replace the one that writes frames.
		throw new RuntimeException("FrameSavePipeline#setFrameCallback can not call");
	}

	protected void internalSetFrameCallback(@Nullable final IFrameCallback callback, final int pixel_format) {
		super.setFrameCallback(callback, pixel_format);
	}

	private final IFrameCallback mFrameCallback = new IFrameCallback() {
		@Override
		public void onFrame(final ByteBuffer frame,
			final int width, final int height,
			final long presentationTimeUs,
			final int frameFormat,
			final int flags) {

			// Frames of other formats are skipped before taking the lock, so they never wait on a
			// write in progress.
			if (mRawFrameType == frameFormat) {
				synchronized (mSync) {
					FrameSavePipeline.this.onFrame(
						frame, width, height, presentationTimeUs, frameFormat, flags);
				}
			}
		}
	};

	@Override
	public synchronized void start() {
		synchronized (mSync) {
			// The callback is registered before native start so the first matching frame already
			// reaches the file.
			super.setFrameCallback(mFrameCallback, mRawFrameType);
			super.start();
		}
	}

	@Override
	public synchronized void stop() {
		// The parent stops first, so frame delivery ends before the stream is closed under the
		// lock.
		super.stop();
		synchronized (mSync) {
			super.setFrameCallback(null, mRawFrameType);
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
				output = null;
			}
		}
	}

	protected void onFrame(
		final ByteBuffer frame,
		final int width, final int height,
		final long presentationTimeUs,
		final int frameFormat,
		final int flags) {

		// After stop, output is null and frames are dropped silently.
		if (output != null) {
			((Buffer) frame).clear();
			final int sz = frame.capacity();
			for (int i = 0; i < sz; ) {
				// For a capacity of 10000: chunks of 4096 at i=0 and i=4096, then at i=8192
				// did=12288 is at least 10000, so len is 10000-8192=1808, giving 10000 bytes in
				// all.
				final int did = i + BUF_SZ;
				int len = BUF_SZ;
				if (did >= sz) len = sz - i;
				frame.get(mBuffer, 0, len);
				i = did;
				try {
					output.write(mBuffer, 0, len);
				} catch (IOException e) {
					Log.w(TAG, e);
					// On a write error the rest of this frame is abandoned; the next frame still
					// tries to write.
					break;
				}
			}
		}
	}
}
