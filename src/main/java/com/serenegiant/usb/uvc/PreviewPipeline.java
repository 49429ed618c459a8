/*
 * Drives the preview stage of a native pipeline created with the app's AssetManager. Surface,
 * video size, frame rate, capture surface, encoder and still-capture requests all go to native
 * calls keyed by mNativePtr. A VideoDecoder built for the current preview Surface receives each
 * frame passed to onFrame, and mDecoderSync guards that decoder. start builds the decoder when a
 * surface is set and then starts native; stop halts the decoder, stops native and frees the
 * decoder while keeping the surface. getPreviewMode maps raw frame format constants to a
 * PreviewMode, the type setVideoSize takes.
 */
package com.serenegiant.usb.uvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.camera.EncoderSink;
import com.serenegiant.camera.CaptureSink;
import com.serenegiant.media.Encoder;
import com.serenegiant.media.VideoDecoder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@SuppressWarnings({"Convert2Diamond", "unused", "UnusedReturnValue"})
public class PreviewPipeline extends IPipeline implements EncoderSink, CaptureSink {
	private static final boolean DEBUG = false;	// FIXME set false on release
	private static final String TAG = PreviewPipeline.class.getSimpleName();

	protected final AssetManager mAssetManager;
	// Held weakly so the pipeline does not keep the Context alive; getContext returns null once it
	// has been collected.
	private final WeakReference<Context> mWeakContext;

	// Lock for mDecoder, taken by onFrame, setPreviewSurface, createDecoder, stopDecoder and
	// releaseDecoder.
	private final Object mDecoderSync = new Object();
	private VideoDecoder mDecoder;
	private Surface mSurface;

	// Passed as the third argument of nativeSetPreviewSurface, whose parameter is named
	// src_video_formats.
	private static final int OFFSET = 0;

	public PreviewPipeline(final Context context) {
		super(PIPELINE_TYPE_PREVIEW);
		mAssetManager = context.getAssets();
		mWeakContext = new WeakReference<Context>(context);
		mNativePtr = nativeCreate(mAssetManager);
	}

	protected Context getContext() {
		return mWeakContext.get();
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}
	
	public void setPreviewSurface(@Nullable final SurfaceTexture storage) {
		// Wraps the texture in a new Surface on each call, so calling twice with the same texture
		// still counts as a surface change and rebuilds the decoder.
		setPreviewSurface(storage != null ? new Surface(storage) : null);
	}

	public void setPreviewSurface(@Nullable final SurfaceHolder holder) {
		setPreviewSurface(holder != null ? holder.getSurface() : null);
	}

	/**
	 * set preview Surface
	 */
	@Override
	public void setPreviewSurface(@Nullable final Surface surface) {
		synchronized (mDecoderSync) {
			// A different surface, null included, tears down the old decoder; with the same
			// surface the old decoder stays and createDecoder skips it because mDecoder is still
			// set.
			if (surface != mSurface) {
				releaseDecoder();
			}
			mSurface = surface;
			if (mSurface != null) {
				createDecoder(mSurface);
			}
		}
		// The native side learns of the surface only after the decoder step, and outside the
		// decoder lock.
		nativeSetPreviewSurface(mNativePtr, surface, OFFSET);
	}

	public void setVideoSize(
		final PreviewMode input_mode, final int width, final int height) {

		nativeSetVideoSize(mNativePtr, input_mode.getValue(), width, height);
	}

	public void setMaxFps(final int max_fps) {
		// These setters skip the native call once release has zeroed the pointer.
		if (mNativePtr != 0) {
			nativeSetMaxFps(mNativePtr, max_fps);
		}
	}

	public void setCaptureSurface(final Surface capture_surface, final int texId) {
		if (mNativePtr != 0) {
			nativeSetCaptureDisplay(mNativePtr, capture_surface, texId);
		}
	}

	@Override
	public void setEncoder(final Encoder encoder) {
		if (mNativePtr != 0) {
			nativeSetEncoder(mNativePtr, encoder);
		}
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// A state below STATE_INITIALIZED is treated as released.
		if (getState() < STATE_INITIALIZED) {	// 除去済みの場合
			throw new IllegalStateException("already released");
		}

		nativeSetPipeline(mNativePtr, pipeline);
	}

	@Override
	public synchronized void start() {
		// createDecoder does nothing when a decoder already exists, so start after
		// setPreviewSurface does not build a second one.
		if (mSurface != null) {
			createDecoder(mSurface);
		}
		final int result = nativeStart(mNativePtr);
		// The nonzero native result becomes the exception message.
		if (result != 0) {
			throw new IllegalStateException(Integer.toString(result));
		}
	}

	@Override
	public synchronized void stop() {
		// The order is: stop the decoder, stop native, then release the decoder. The result is
		// checked only after that, so a failed native stop still frees the decoder and only logs.
		stopDecoder();
		final int result = nativeStop(mNativePtr);
		releaseDecoder();
		if (result != 0) {
			Log.w(TAG, "nativeStop returned " + result);
		}
	}

	@Override
	public void release() {
		// No stop is done first. After the native object is destroyed the decoder is released and
		// the surface dropped, so a later start has no surface to build a decoder for.
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
		releaseDecoder();
		mSurface = null;
	}

	public boolean isPreviewing() {
		// True only when every bit of 0x28 is set in the native state; any other bits are ignored.
		return (getState() & 0x28) == 0x28;
	}

	// Holds both the instance lock and mDecoderSync; a frame that arrives while no decoder exists
	// is dropped.
	synchronized protected void onFrame(final ByteBuffer buffer,
		final int source_pix_format,
		final int pix_format,
		final long presentationTimeMs,
		final int width, final int height) {

		synchronized (mDecoderSync) {
			if (mDecoder != null) {
				mDecoder.decode(buffer, source_pix_format, pix_format, presentationTimeMs, width, height);
			}
		}
	}

	private void createDecoder(final Surface surface) {
		synchronized (mDecoderSync) {
			if (mDecoder == null) {
				mDecoder = VideoDecoder.create(surface);
			}
		}
	}

	@Override
	public void takePicture(
		@Nullable final String output_path,
		final int width, final int height,
		@IntRange(from = 1, to = 99) final int quality,
		@Nullable final IFrameCallback callback) {

		// TextUtils.isEmpty treats null and an empty path alike, so a request needs a non-empty
		// path or a callback, or it throws.
		if (TextUtils.isEmpty(output_path) && (callback == null)) {
			throw new IllegalArgumentException("at least one of output path and callback should be specified.");
		}
		if (mNativePtr != 0) {
			nativeTakePicture(mNativePtr, output_path, width, height, quality, callback);
		}
	}

	// Keeps mSurface, so start recreates a decoder for the surface that is still set.
	private void releaseDecoder() {
		stopDecoder();
		synchronized (mDecoderSync) {
			if (mDecoder != null) {
				mDecoder.release();
			}
			mDecoder = null;
		}
	}

	private void stopDecoder() {
		synchronized (mDecoderSync) {
			if (mDecoder != null) {
				mDecoder.stop();
			}
			// notifyAll wakes any thread waiting on mDecoderSync, even when no decoder exists.
			mDecoderSync.notifyAll();
		}
	}

//********************************************************************************
//********************************************************************************
	private final native long nativeCreate(final AssetManager asset_manager);
	private final native void nativeDestroy(final long id_native);
	private final native int nativeGetState(final long id_native);
	private final native int nativeSetPipeline(final long id_native, final IPipeline pipeline);
	private static final native int nativeSetVideoSize(long id_native,
		final int input_mode, final int width, final int height);
	protected final native int nativeSetMaxFps(long id_native,
												   final int max_fps);
	private static final native int nativeSetPreviewSurface(final long id_native,
		final Surface surface, final int src_video_formats);
	private static final native int nativeSetCaptureDisplay(long id_native,
		final Surface display, final int texId);
	private static final native int nativeSetEncoder(final long id_native, final Encoder muxer);
	private static final native int nativeStart(long id_native);
	private static final native int nativeStop(long id_native);
	private static final native int nativeTakePicture(final long id_native,
													@Nullable final String output_path,
													final int width, final int height,
													final int quality,
													@Nullable final IFrameCallback frame_callback);

//********************************************************************************
	@SuppressLint("SwitchIntDef")
	public static PreviewMode getPreviewMode(final int value) {
		// The framed and unframed H.264 constants share one mode, as do the two VP8 constants; any
		// unlisted value yields PREVIEW_MODE_UNSPECIFIED.
		switch (value) {
			case IUVCCamera.RAW_FRAME_UNCOMPRESSED_YUYV:
				return PreviewMode.PREVIEW_YUYV_GPU_RGBA;
			case IUVCCamera.RAW_FRAME_MJPEG:
				return PreviewMode.PREVIEW_MJPEG_GPU;
			case IUVCCamera.RAW_FRAME_H264:
			case IUVCCamera.RAW_FRAME_FRAME_H264:
				return PreviewMode.PREVIEW_H264_MEDIACODEC;
			case IUVCCamera.RAW_FRAME_VP8:
			case IUVCCamera.RAW_FRAME_FRAME_VP8:
				return PreviewMode.PREVIEW_VP8_MEDIACODEC;
		}
		return PreviewMode.PREVIEW_MODE_UNSPECIFIED;
	}
}
