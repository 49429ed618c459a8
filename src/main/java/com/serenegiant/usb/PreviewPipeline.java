/*
 * Hands a display Surface to the native preview stage and also decodes H.264 frames given to
 * onFrame with a MediaCodec that renders into that Surface. The decoder is created lazily on the
 * first suitable frame, fed by onFrame and drained by a separate thread running mDecoderTask.
 * mDecoderSync guards the decoder, its buffers and mSurface, and both threads wait and notify on
 * it. Changing the Surface, stop and release all tear the decoder down, so it is rebuilt for the
 * next frame.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * プレビュー用Pipeline
 */
public class PreviewPipeline extends IPipeline {
	private static final String TAG = PreviewPipeline.class.getSimpleName();

	private static final long TIMEOUT_USEC = 10000;	// 10msec

	private final Object mDecoderSync = new Object();
	private final WeakReference<Context> mWeakContext;
	private final AssetManager mAssetManager;
	private MediaCodec decoder;
	private ByteBuffer[] mVideoInputBuffers;
	private ByteBuffer[] mVideoOutputBuffers;
	private MediaCodec.BufferInfo mVideoBufferInfo;
	private Surface mSurface;
	/**
	 * stopDecoder clears this from other threads while the decode loop reads it, hence volatile;
	 * it is set true only when a decode thread is started.
	 */
	private volatile boolean mIsRunning;

	/**
	 * コンストラクタ
	 */
	public PreviewPipeline(final Context context) {
		super(PIPELINE_TYPE_PREVIEW);
		mAssetManager = context.getAssets();
		mWeakContext = new WeakReference<>(context);
		mNativePtr = nativeCreate(mAssetManager);
	}

	protected Context getContext() {
		return mWeakContext.get();
	}

	/**
	 * 状態を取得
	 * @return
	 */
	@Override
	public int getState() {
		return (mNativePtr != 0) ? nativeGetState(mNativePtr) : STATE_UNINITIALIZED;
	}

	/**
	 * リソースを解放
	 */
	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
		releaseDecoder();
	}

	@Override
	public void setPipeline(final IPipeline next) {
		if (getState() < STATE_INITIALIZED) throw new IllegalStateException("already released");
		nativeSetPipeline(mNativePtr, next);
	}

	public void setPreviewDisplay(final SurfaceTexture preview, final boolean require_resize) {
		// A new Surface object is made on every call, so a non-null preview always differs from
		// mSurface and always discards the current decoder.
		final Surface surface = preview != null ? new Surface(preview) : null;
		synchronized (mDecoderSync) {
			if (surface != mSurface) {
				// 描画先Surfaceが変わる時はデコーダを破棄する
				releaseDecoder();
			}
			mSurface = surface;
		}
		// A null surface also stops Java-side decoding, because onFrame only creates or feeds a
		// decoder while mSurface is set.
		nativeSetPreviewDisplay(mNativePtr, surface, require_resize);
	}

	public void setPreviewDisplay(final Surface surface, final boolean require_resize) {
		synchronized (mDecoderSync) {
			if (surface != mSurface) {
				// 描画先Surfaceが変わる時はデコーダを破棄する
				releaseDecoder();
			}
			mSurface = surface;
		}
		nativeSetPreviewDisplay(mNativePtr, surface, require_resize);
	}

	public void setPreviewDisplay(final SurfaceHolder holder, final boolean require_resize) {
		final Surface surface = holder != null ? holder.getSurface() : null;
		synchronized (mDecoderSync) {
			if (surface != mSurface) {
				// 描画先Surfaceが変わる時はデコーダを破棄する
				releaseDecoder();
			}
			mSurface = surface;
		}
		nativeSetPreviewDisplay(mNativePtr, surface, require_resize);
	}

	/**
	 * プレビューサイズ(ピクセルフォーマット)を設定
	 * @param width
	 * @param height
	 * @param pixel_format
	 */
	public void setPreviewSize(final int width, final int height, final int pixel_format) {
		nativeSetPreviewSize(mNativePtr, width, height, pixel_format);
	}

	/**
	 * 転送を開始
	 */
	@Override
	public synchronized void start() {
		final int err = nativeStart(mNativePtr);
		if (err != 0) {
			throw new IllegalStateException(Integer.toString(err));
		}
	}

	/**
	 * 転送を停止
	 */
	@Override
	public synchronized void stop() {
		// The decode thread is told to stop before the native stop. The decoder is released even
		// when the native stop fails, because the exception is thrown only afterwards.
		stopDecoder();
		final int err = nativeStop(mNativePtr);
		releaseDecoder();
		if (err != 0) {
			throw new IllegalStateException();
		}
	}

	/**
	 * 受け取ったフレームをデコーダへ渡す
	 * 必要ならここでデコーダを生成してデコードスレッドを開始する
	 */
	protected synchronized void onFrame(final ByteBuffer frame, final int width,
		final int height, final long pts, final int source_pixel_format) {
		// Capacity, not the remaining byte count, is taken as the frame length, so the whole
		// buffer is queued whatever its position and limit.
		final int frame_bytes = frame.capacity();
		synchronized (mDecoderSync) {
			// A decoder is created only when a Surface is set and none exists yet. A frame in any
			// format other than 20 leaves outputFormat null, so nothing is created and the next
			// frame tries again.
			if ((decoder == null) && (mSurface != null)) {
				MediaFormat outputFormat = null;
				String mime = null;
				try {
					// 20: H.264
					if (source_pixel_format == 20) {
						mime = "video/avc";
						outputFormat = createOutputFormat(mime, frame, width, height);
					}
					if (outputFormat != null) {
						decoder = MediaCodec.createDecoderByType(mime);
						decoder.configure(outputFormat, mSurface, null, 0);
						decoder.start();
						mVideoBufferInfo = new MediaCodec.BufferInfo();
						mVideoInputBuffers = decoder.getInputBuffers();
						mVideoOutputBuffers = decoder.getOutputBuffers();
						mIsRunning = true;
						// One decode thread is started per decoder created, and it leaves its loop
						// once mIsRunning turns false.
						new Thread(mDecoderTask, TAG).start();
					}
				} catch (final Exception e) {
					decoder = null;
				}
			}
			if ((decoder != null) && (mSurface != null)) {
				try {
					// Waits up to 10 ms for a free input buffer; a negative result means none was
					// free, and the frame is dropped.
					final int result = decoder.dequeueInputBuffer(TIMEOUT_USEC);
					if (result >= 0) { // 入力バッファを取得できた時
						final ByteBuffer buf = mVideoInputBuffers[result];
						buf.clear();
						// Resets the position to 0 and the limit to capacity so that put copies
						// the whole frame. A frame larger than the input buffer throws, and the
						// error is only logged.
						frame.clear();
						buf.put(frame);
						decoder.queueInputBuffer(result, 0, frame_bytes, pts, 0);
						mDecoderSync.notifyAll();
					}
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
	}

	/**
	 * デコードと描画をするスレッドのための実行オブジェクト
	 */
	private final Runnable mDecoderTask = new Runnable() {
		@Override
		public void run() {
			for (; mIsRunning; ) {
				try {
					if (!mIsRunning)
						break;
					synchronized (mDecoderSync) {
						if (decoder == null) {
							try {
								// With no decoder yet, the thread sleeps until onFrame queues
								// input or stopDecoder notifies, then rechecks mIsRunning.
								mDecoderSync.wait();
							} catch (final InterruptedException e) {
								break;
							}
							continue;
						}
						int result = decoder.dequeueOutputBuffer(mVideoBufferInfo, TIMEOUT_USEC);
						// No output was ready within 10 ms, so the thread waits for the next
						// queued input or a stop request instead of polling.
						if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
							try {
								mDecoderSync.wait();
							} catch (final InterruptedException e) {
								break;
							}
						} else if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							mVideoOutputBuffers = decoder.getOutputBuffers();
						} else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							decoder.getOutputFormat();
						} else if (result < 0) {
							throw new RuntimeException("unexpected result from "
								+ "video decoder.dequeueOutputBuffer: " + result);
						} else {
							decoder.releaseOutputBuffer(result, true);
							if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
								mIsRunning = false;
								break;
							}
						}
					}	// synchronized (mDecoderSync)
				} catch (final Exception e) {
					// Errors are logged and do not end the thread, which stops only on a false
					// mIsRunning, an interrupt or end of stream.
					Log.w(TAG, e);
				}
			}	// for (;mIsRunning;)
		}
	};

	private void stopDecoder() {
		// The flag is cleared before notifying, so a woken decode thread sees it and leaves its
		// loop.
		mIsRunning = false;
		synchronized (mDecoderSync) {
			mDecoderSync.notifyAll();
		}
	}

	private void releaseDecoder() {
		stopDecoder();
		// Holding mDecoderSync means the decode thread cannot be using the decoder while it is
		// released.
		synchronized (mDecoderSync) {
			if (decoder != null) {
				try {
					decoder.release();
				} catch (final Exception e) {
				}
				decoder = null;
			}
			mVideoBufferInfo = null;
			mVideoInputBuffers = null;
			mVideoOutputBuffers = null;
		}
	}

	private MediaFormat createOutputFormat(final String mime, final ByteBuffer frame, final int width, final int height) {
		MediaFormat result = null;
		// A null frame, or one of 4 bytes or fewer, yields null, and onFrame then creates no
		// decoder.
		int frame_bytes = frame != null ? frame.capacity() : 0;
		if (frame_bytes > 4) {
			try {
				final byte[] bytes = new byte[frame_bytes];
				frame.clear();
				frame.get(bytes,0, frame_bytes);
				frame.clear();
				// csd-0 spans the first to second NAL start (or the end when there is only one
				// start), csd-1 the second to third start or the end. Example: starts 0, 20, 28 in
				// 100 bytes give csd-0 bytes 0-19 and csd-1 bytes 20-27.
				int pos0 = com.serenegiant.utils.NalUtils.findNalStart(bytes, 0);
				int pos1 = com.serenegiant.utils.NalUtils.findNalStart(bytes, pos0 + 1);
				int pos2 = com.serenegiant.utils.NalUtils.findNalStart(bytes, pos1 + 1);
				// A negative pos0 means no start was found, so there is no codec-specific data and
				// no format is returned.
				if (pos0 < 0) return null;
				result = MediaFormat.createVideoFormat(mime, width, height);
				final int end0 = pos1 >= 0 ? pos1 : frame_bytes;
				ByteBuffer csd = ByteBuffer.allocateDirect(end0 - pos0).order(ByteOrder.nativeOrder());
				csd.put(bytes, pos0, end0 - pos0);
				csd.flip();
				result.setByteBuffer("csd-0", csd);
				// csd-1 is set only when a second start follows the first; with a single start,
				// csd-0 alone runs to the end of the frame.
				if (pos1 > pos0) {
					int len = pos2 >= 0 ? pos2 - pos1 : frame_bytes - pos1;
					csd = ByteBuffer.allocateDirect(len).order(ByteOrder.nativeOrder());
					csd.put(bytes, pos1, len);
					csd.flip();
					result.setByteBuffer("csd-1", csd);
				}
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
		return result;
	}

	//********************************************************************************
	//********************************************************************************
	private final native long nativeCreate(final AssetManager asset_manager);
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private static final native int nativeStart(final long id_native);
	private static final native int nativeStop(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline next);
	private final native static int nativeSetPreviewSize(final long id_native, final int width, final int height, final int pixel_format);
	private final native static int nativeSetPreviewDisplay(final long id_native, final Surface surface, final boolean reqest_relesize);
}
