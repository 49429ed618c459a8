/*
 * Wraps a native camera object reached through the long handle mNativePtr and exposes connection,
 * preview configuration, surfaces, still capture, callbacks and image controls to Java. The
 * constructor creates the native object and throws if the handle is zero, and open then connects
 * it. After that, preview size, surfaces and controls are all set through native calls that take
 * the handle. Scalar controls such as brightness, zoom or pan convert between a 0–100 percent
 * scale and the device's raw range using Min, Max and Def fields refreshed by the
 * nativeUpdate*Limit calls, and they read the value back after writing it. Most public methods are
 * synchronized on the instance, so calls from different threads run one at a time.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Surface;

import com.serenegiant.media.Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class UVCPipeline extends b {
	private static final String TAG = UVCPipeline.class.getSimpleName();

	static {
		// A static initializer runs once when the class is first used, so this call finishes
		// before the constructor or any native method of this class runs.
		j.a();
	}

    /**
     * Calls the superclass with the context and preview-mode array first. It then creates the
     * native object from the app's AssetManager and the external storage root path. A zero handle
     * means creation failed and the constructor throws UnsupportedOperationException, so every
     * constructed instance starts with a non-zero handle.
     */
    public UVCPipeline(Context context, int[] previewMode) {
    	super(context, previewMode);
        mNativePtr = nativeCreate(context.getAssets(), Environment.getExternalStorageDirectory().toString());
        if (mNativePtr == 0) {
        	throw new UnsupportedOperationException();
        } else {
			// The state is recorded only after a non-zero handle has been obtained.
			setState(16);
        }
    }

	/**
	 * Connects the created native object to a device using values taken from the control block
	 * plus the requested preview width, height and format. It throws UnsupportedOperationException
	 * on any failure, and on success it fills the supported-size cache. It is synchronized, so it
	 * cannot overlap other synchronized calls on this instance.
	 */
	public synchronized void open(final k.b usbControlBlock,
		final int previewWidth, final int previewHeight, final int previewMode) {

		int result = -1;
		try {
			// mCtrlBlock is assigned before the connect attempt, so it stays set even when the
			// connect fails; getDescriptor only checks it for null.
			mCtrlBlock = usbControlBlock.a();
			// The four mCtrlBlock values fill the native devname, fd, busnum and devaddr
			// parameters in that order, followed by the width, height and previewFormat arguments.
			result = nativeConnectEx(mNativePtr, mCtrlBlock.d(),
				mCtrlBlock.h(), mCtrlBlock.i(),
				mCtrlBlock.g(),
				previewWidth, previewHeight, previewMode);
		} catch (final Exception e) {
			// result stays -1 and the open fails below
		}
		// A non-zero native result and a swallowed exception end the same way; for example, an
		// exception leaves result at -1 and the message reads open failed:result=-1.
		if (result != 0) {
			throw new UnsupportedOperationException("open failed:result=" + result);
		} else {
			getSupportedSize();	// cache the supported sizes while connected
		}
	}

	/**
	 * Tries each usable preview mode until the native side accepts the requested size and
	 * frame-rate range, and remembers the accepted mode in mCurrentPreviewMode. It is not
	 * synchronized, unlike most methods here.
	 */
	@Override
	public void setPreviewSize(int requestWidth, int requestHeight,
		float requestMinFps, float requestMaxFps) {

		int result = -1;
		// Modes are tried in array order, and negative entries are skipped without a native call.
		final int len = mPreviewModes.length;
		for (int i = 0; i < len; i++) {
			if (mPreviewModes[i] >= 0) {
				// Every attempt sends a bandwidth factor of 0.0f, and the same value is stored in
				// mRequestBandWidthFactor on success.
				result = nativeSetPreviewSize(mNativePtr, mPreviewModes[i], requestWidth, requestHeight, requestMinFps, requestMaxFps, 0.0f);
				// The first mode that returns 0 becomes current and ends the search. For example,
				// with modes {-1, 3, 1}, -1 is skipped, 3 is tried, and 1 is tried only if 3
				// fails.
				if (result == 0) {
					mCurrentPreviewMode = mPreviewModes[i];
					break;
				}
			}
		}
		// result stays -1 when the array is empty or holds only negative entries, so that case
		// throws too. The current mode is set to -1 before the exception leaves.
		if (result != 0) {
			mCurrentPreviewMode = -1;
			throw new IllegalArgumentException("setPreviewSize:result=" + result);
		}
		// The request fields are written only after a success, so a failed call leaves the
		// previous request values in place.
		mRequestWidth = requestWidth;
		mRequestHeight = requestHeight;
		mRequestMinFps = requestMinFps;
		mRequestMaxFps = requestMaxFps;
		mRequestBandWidthFactor = 0.0f;
	}

    /**
     * Sets exactly one caller-chosen mode with the caller's bandwidth factor and does not fall
     * back to other modes. A non-zero native result clears the current mode to -1 and throws
     * IllegalArgumentException with the code.
     */
    public void setPreviewSize(final int previewMode,
    	final int requestWidth, final int requestHeight,
    	final float requestMinFps, final float requestMaxFps,
    	final float requestBandwidthFactor) {

		final int result = nativeSetPreviewSize(mNativePtr, previewMode, requestWidth, requestHeight, requestMinFps, requestMaxFps, requestBandwidthFactor);
		if (result != 0) {
			mCurrentPreviewMode = -1;
			throw new IllegalArgumentException("setPreviewSize:result=" + result);
		}
		// The mode and the request values are stored only after the native call returns 0.
		mCurrentPreviewMode = previewMode;
		mRequestWidth = requestWidth;
		mRequestHeight = requestHeight;
		mRequestMinFps = requestMinFps;
		mRequestMaxFps = requestMaxFps;
		mRequestBandWidthFactor = requestBandwidthFactor;
    }

	/**
	 * Caches the native supported-size string in mSupportedSize after the first successful read,
	 * so later calls make no native call; open fills this cache while connected.
	 */
	@Override
	public synchronized String getSupportedSize() {
		if (mSupportedSize != null) {
			return mSupportedSize;
		} else {
			// A null from the native side leaves the cache empty, so the next call asks the native
			// side again.
			String supportedSize = nativeGetSupportedSize(mNativePtr);
			mSupportedSize = supportedSize;
			return supportedSize;
		}
	}

	/**
	 * Unlike getSupportedSize, this asks the native side on every call and keeps nothing.
	 */
	@Override
	public synchronized String getCurrentStream() {
		return nativeGetCurrentStream(mNativePtr);
	}

	/**
	 * Returns 0 without a native call when the handle is zero, so callers can compare the state
	 * against thresholds without checking the handle first. It is not synchronized.
	 */
	public int getState() {
		return mNativePtr != 0 ? nativeGetState(mNativePtr) : 0;
	}

	/**
	 * With a zero handle it does nothing, and the native result is ignored, so a failed
	 * capture-surface setup is not reported.
	 */
	@Override
	public synchronized void setCaptureSurface(Surface capture_surface, int captureMode) {
		if (mNativePtr != 0) {
			nativeSetCaptureDisplay(mNativePtr, capture_surface, captureMode);
		}
	}

	/**
	 * Any non-zero native result becomes a RuntimeException, so a normal return always yields
	 * true. require_resize is passed to the native isSurfaceEncoder parameter.
	 */
	@Override
	public synchronized boolean setPreviewSurface(Surface preview_surface, boolean require_resize) {
		final int result = nativeSetPreviewDisplay(mNativePtr, preview_surface, require_resize);
		if (result != 0) {
			throw new RuntimeException("setPreviewSurface: Failed result="
				+ result);
		}
		return result == 0;
	}

	/**
	 * Requires getState() to be at least 20. Because getState() returns 0 without a native object,
	 * a zero handle always throws IllegalStateException here before any native call.
	 */
	public void setPipeline(final IPipeline pipeline) {
		if (getState() < 20)
			throw new IllegalStateException("already released");
		nativeSetPipeline(mNativePtr, pipeline);
	}

	/**
	 * Returns path when a native object exists and path is neither null nor empty, and null
	 * otherwise. The native result is not examined, so a returned path does not show that the
	 * capture succeeded.
	 */
	@Override
	public synchronized String takePicture(final String path, final int pathIndex, final int pathFormat) {
		String result = null;
		if ((mNativePtr != 0) && !TextUtils.isEmpty(path)) {
			nativeTakePicture(mNativePtr, path, pathIndex, pathFormat);
			result = path;
		}
		return result;
	}

	/**
	 * @return descriptor text, or null if it could not be read
	 */
	@Override
	public synchronized String getDescriptor() {
		// Both a native object and a control block are required; without either the method returns
		// null.
		if (mNativePtr != 0 && mCtrlBlock != null) {
			// Descriptor dumps go in a Descriptors folder under the app-specific external files
			// directory. mkdirs is called every time and its result ignored, and canWrite decides
			// whether to continue.
			final File dir = mContext.getExternalFilesDir("Descriptors");
			dir.mkdirs();
			if (dir.canWrite()) {
				// The file name holds three mCtrlBlock values as 4, 4 and 8 lowercase hex digits.
				// For example, 0x1, 0x2a and 0x10 give desc-0001_002a_00000010.txt.
				final File desc = new File(dir, String.format("desc-%04x_%04x_%08x.txt",
					mCtrlBlock.h(), mCtrlBlock.i(), mCtrlBlock.a(true)));
				// An existing file is reused as it is, so the native dump runs at most once per
				// file name; deleting the file makes the next call dump again.
				if (!desc.exists()) {
					nativeOutputDescriptor(mNativePtr, mCtrlBlock.h(), mCtrlBlock.i(),
						mCtrlBlock.g(), desc.getAbsolutePath());
				}
				// Checked again because the native call may not create the file; if it is still
				// missing, control falls through to return null.
				if (desc.exists()) {
					String result = null;
					try {
						final BufferedReader reader = new BufferedReader(new FileReader(desc));
						try {
							final StringBuilder sb = new StringBuilder(1024);
							int read = 0;
							final char[] buf = new char[512];
							// Reads 512-char chunks until read returns 0 or -1, and -1 marks end
							// of stream for Reader.read(char[]). Only the chars actually read are
							// appended.
							while ((read >= 0) && ((read = reader.read(buf)) > 0)) {
								sb.append(buf, 0, read);
							}
							// An empty file gives an empty string, not null.
							result = sb.toString();
						} finally {
							// Closing in finally releases the reader even when a read throws. That
							// exception is then swallowed and result stays null.
							reader.close();
						}
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
					// Returns the file text, or null when opening or reading it failed.
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * The callback is forwarded only when a native object exists; otherwise it is dropped
	 * silently. The native result is ignored, and the method is not synchronized.
	 */
	@Override
	public void setButtonCallback(final IButtonCallback callback) {
		if (mNativePtr != 0) {
			nativeSetButtonCallback(mNativePtr, callback);
		}
	}

	/**
	 * Same rule as the button callback: with a zero handle nothing is registered and nothing is
	 * reported.
	 */
	@Override
	public void setStatusCallback(final IStatusCallback callback) {
		if (mNativePtr != 0) {
			nativeSetStatusCallback(mNativePtr, callback);
		}
	}

	/**
	 * The encoder is passed to the native side only when the handle is non-zero, and the native
	 * result is not checked.
	 */
	@Override
	public synchronized void setEncoder(Encoder media_encoder) {
		if (mNativePtr != 0) {
			nativeSetEncoder(mNativePtr, media_encoder);
		}
	}

	/**
	 * Returns true when the native call returns a non-zero value, so a zero native result gives
	 * false here. The handle is not checked before the call.
	 */
	@Override
	public synchronized boolean setRotation(final float degree) {
		return nativeSetRotation(mNativePtr, degree) != 0;
	}

	/**
	 * call native methods
	 */
//********************************************************************************
	private static final native int nativeOutputDescriptor(final long id_camera,
		final int vendor_id, final int product_id, final int class_id,
		final String descriptor_path);

	//********************************************************************************
	// ネイティブクラスを生成
	//********************************************************************************
	private final native long nativeCreate(final AssetManager asset_manager, final String deviceName);
//********************************************************************************
    private final native int nativeConnectEx(final long id_camera,
			final String devname, final int fd,
			final int busnum, final int devaddr,
			final int width, final int height, final int previewFormat);
//********************************************************************************
	
	//********************************************************************************
	// カメラ制御関係
	//********************************************************************************
	private final static native int nativeSetPreviewSize(final long id_camera,
		final int previewMode, final int width, final int height,
		final float requestMinFps, final float requestMaxFps, final float requestBandwidthFactor);
	/**
	 * All these static natives reach the native object only through the id_camera handle that
	 * callers pass as mNativePtr. nativeCreate and nativeConnectEx are instance natives.
	 */
	private final static native String nativeGetCurrentStream(final long id_camera);
	private final static native String nativeGetSupportedSize(final long id_camera);
	private final static native int nativeSetCaptureDisplay(final long id_camera,
		final Surface surface, final int previewFormat);
	private final static native int nativeSetCaptureDir(final long id_camera, final String dir);
	/**
	 * 0 => success, otherwise fail
	 * @param id_camera
	 * @param surface for preview, Surface should be able to receive frames with raw frame format.
	 */
	private final static native int nativeSetPreviewDisplay(final long id_camera, final Surface surface, final boolean isSurfaceEncoder);
	private final static native int nativeSetEncoder(final long id_camera, final Encoder encoder);
	private final static native int nativeSetPipeline(final long id_camera, final IPipeline pipeline);
	private final static native int nativeSetRotation(final long id_camera, final float rotate_degree);
	private final static native int nativeSetStatusCallback(final long id_camera, final IStatusCallback callback);
	private final static native int nativeSetButtonCallback(final long id_camera, final IButtonCallback callback);
	private final static native int nativeTakePicture(final long id_camera, final String path_utf8, final int pathIndex, final int pathFormat);
	private static final native int nativeGetState(final long id_camera);

	// natives declared by the base class
	@Override
	protected final native int nativeConnect(final long id_camera, final String devname, final int fd, final int busnum, final int devaddr);
	@Override
	protected final native void nativeDestroy(final long id_camera);
	@Override
	protected final native int nativeDisConnect(final long id_camera);
	@Override
	protected final native int nativeGetAnalogVideoLockState(final long id_camera);
	@Override
	protected final native int nativeGetAnalogVideoStandard(final long id_camera);
	@Override
	protected final native int nativeGetAutoContrast(final long id_camera);
	@Override
	protected final native int nativeGetAutoFocus(final long id_camera);
	@Override
	protected final native int nativeGetAutoHue(final long id_camera);
	@Override
	protected final native int nativeGetAutoWhiteBlance(final long id_camera);
	@Override
	protected final native int nativeGetAutoWhiteBlanceCompo(final long id_camera);
	@Override
	protected final native int nativeGetBacklightComp(final long id_camera);
	@Override
	protected final native int nativeGetBrightness(final long id_camera);
	@Override
	protected final native int nativeGetContrast(final long id_camera);
	@Override
	protected final native long nativeGetCtrlSupports(final long id_camera);
	@Override
	protected final native int nativeGetDigitalMultiplier(final long id_camera);
	@Override
	protected final native int nativeGetDigitalMultiplierLimit(final long id_camera);
	@Override
	protected final native int nativeGetExposure(final long id_camera);
	@Override
	protected final native int nativeGetExposureMode(final long id_camera);
	@Override
	protected final native int nativeGetExposurePriority(final long id_camera);
	@Override
	protected final native int nativeGetExposureRel(final long id_camera);
	@Override
	protected final native int nativeGetFocus(final long id_camera);
	@Override
	protected final native int nativeGetFocusRel(final long id_camera);
	@Override
	protected final native int nativeGetGain(final long id_camera);
	@Override
	protected final native int nativeGetGamma(final long id_camera);
	@Override
	protected final native int nativeGetHue(final long id_camera);
	@Override
	protected final native int nativeGetIris(final long id_camera);
	@Override
	protected final native int nativeGetIrisRel(final long id_camera);
	@Override
	protected final native int nativeGetPan(final long id_camera);
	@Override
	protected final native int nativeGetPanRel(final long id_camera);
	@Override
	protected final native long nativeGetPanTilt(final long id_camera);
	@Override
	protected final native int nativeGetPowerlineFrequency(final long id_camera);
	@Override
	protected final native int nativeGetPrivacy(final long id_camera);
	@Override
	protected final native long nativeGetProcSupports(final long id_camera);
	@Override
	protected final native int nativeGetRoll(final long id_camera);
	@Override
	protected final native int nativeGetRollRel(final long id_camera);
	@Override
	protected final native int nativeGetSaturation(final long id_camera);
	@Override
	protected final native int nativeGetScanningMode(final long id_camera);
	@Override
	protected final native int nativeGetSharpness(final long id_camera);
	@Override
	protected final native int nativeGetTilt(final long id_camera);
	@Override
	protected final native int nativeGetTiltRel(final long id_camera);
	@Override
	protected final native int nativeGetWhiteBlance(final long id_camera);
	@Override
	protected final native int nativeGetWhiteBlanceCompo(final long id_camera);
	@Override
	protected final native int nativeGetZoom(final long id_camera);
	@Override
	protected final native int nativeGetZoomRel(final long id_camera);
	@Override
	protected final native int nativeSetAnalogVideoLockState(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetAnalogVideoStandard(final long id_camera, final int value);
	@Override
	protected final native int nativeSetAutoContrast(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetAutoFocus(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetAutoHue(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetAutoWhiteBlance(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetAutoWhiteBlanceCompo(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetBacklightComp(final long id_camera, final int value);
	@Override
	protected final native int nativeSetBrightness(final long id_camera, final int value);
	@Override
	protected final native int nativeSetContrast(final long id_camera, final int value);
	@Override
	protected final native int nativeSetDigitalMultiplier(final long id_camera, final int value);
	@Override
	protected final native int nativeSetDigitalMultiplierLimit(final long id_camera, final int value);
	@Override
	protected final native int nativeSetExposure(final long id_camera, final int value);
	@Override
	protected final native int nativeSetExposureMode(final long id_camera, final int value);
	@Override
	protected final native int nativeSetExposurePriority(final long id_camera, final int value);
	@Override
	protected final native int nativeSetExposureRel(final long id_camera, final int value);
	@Override
	protected final native int nativeSetFocus(final long id_camera, final int value);
	@Override
	protected final native int nativeSetFocusRel(final long id_camera, final int value);
	@Override
	protected final native int nativeSetGain(final long id_camera, final int value);
	@Override
	protected final native int nativeSetGamma(final long id_camera, final int value);
	@Override
	protected final native int nativeSetHue(final long id_camera, final int value);
	@Override
	protected final native int nativeSetIris(final long id_camera, final int value);
	@Override
	protected final native int nativeSetIrisRel(final long id_camera, final int value);
	@Override
	protected final native int nativeSetPan(final long id_camera, final int value);
	@Override
	protected final native int nativeSetPanRel(final long id_camera, final int direction, final int step);
	@Override
	protected final native int nativeSetPanTilt(final long id_camera, final int pan, final int tilt);
	@Override
	protected final native int nativeSetPowerlineFrequency(final long id_camera, final int value);
	@Override
	protected final native int nativeSetPrivacy(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetRoll(final long id_camera, final int value);
	@Override
	protected final native int nativeSetRollRel(final long id_camera, final int direction, final int step);
	@Override
	protected final native int nativeSetSaturation(final long id_camera, final int value);
	@Override
	protected final native int nativeSetScanningMode(final long id_camera, final boolean value);
	@Override
	protected final native int nativeSetSharpness(final long id_camera, final int value);
	@Override
	protected final native int nativeSetTilt(final long id_camera, final int value);
	@Override
	protected final native int nativeSetTiltRel(final long id_camera, final int direction, final int step);
	@Override
	protected final native int nativeSetWhiteBlance(final long id_camera, final int value);
	@Override
	protected final native int nativeSetWhiteBlanceCompo(final long id_camera, final int value);
	@Override
	protected final native int nativeSetZoom(final long id_camera, final int value);
	@Override
	protected final native int nativeSetZoomRel(final long id_camera, final int value);
	@Override
	protected final native int nativeStartPreview(final long id_camera, final boolean isPreviewOutputSurface);
	@Override
	protected final native int nativeStopPreview(final long id_camera);
	@Override
	protected final native int nativeUpdateAnalogVideoLockStateLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateAnalogVideoStandardLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateAutoContrastLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateAutoFocusLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateAutoHueLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateAutoWhiteBlanceCompoLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateAutoWhiteBlanceLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateBacklightCompLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateBrightnessLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateContrastLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateDigitalMultiplierLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateDigitalMultiplierLimitLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateExposureLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateExposureModeLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateExposurePriorityLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateExposureRelLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateFocusLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateFocusRelLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateGainLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateGammaLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateHueLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateIrisLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateIrisRelLimit(final long id_camera);
	@Override
	protected final native int nativeUpdatePanLimit(final long id_camera);
	@Override
	protected final native int nativeUpdatePanRelLimit(final long id_camera);
	@Override
	protected final native int nativeUpdatePanTiltLimit(final long id_camera);
	@Override
	protected final native int nativeUpdatePowerlineFrequencyLimit(final long id_camera);
	@Override
	protected final native int nativeUpdatePrivacyLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateRollLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateRollRelLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateSaturationLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateScanningModeLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateSharpnessLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateTiltLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateTiltRelLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateWhiteBlanceCompoLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateWhiteBlanceLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateZoomLimit(final long id_camera);
	@Override
	protected final native int nativeUpdateZoomRelLimit(final long id_camera);

	/**
	 * Refreshes the limits first and throws IllegalArgumentException with the code if that fails.
	 * The cached default is read only after a successful refresh, and any positive value counts as
	 * true.
	 */
	public synchronized boolean getAnalogVideoLockStateDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateAnalogVideoLockStateLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAnalogVideoLockStateDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Any positive native value means locked; zero or negative means unlocked. A zero handle
	 * throws IllegalStateException instead of making the native call.
	 */
	public synchronized boolean getAnalogVideoLockState() {
		if (mNativePtr != 0) {
			return nativeGetAnalogVideoLockState(mNativePtr) > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Resets in two steps: refresh the limits, then write the cached default only if the refresh
	 * returned 0. A failure in either step throws with that step's code. Success returns the state
	 * read back from the device, not the default that was written.
	 */
	public synchronized boolean resetAnalogVideoLockState() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAnalogVideoLockStateLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAnalogVideoLockState(mNativePtr, mAnalogVideoLockStateDef > 0);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAnalogVideoLockState();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the state read back after a successful write, not the argument, and throws
	 * IllegalArgumentException with the code on a non-zero result.
	 */
	public synchronized boolean setAnalogVideoLockState(final boolean locked) {
		if (mNativePtr != 0) {
			final int a_result = nativeSetAnalogVideoLockState(mNativePtr, locked);
			if (a_result == 0) return getAnalogVideoLockState();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the cached integer default unchanged after a successful limit refresh.
	 */
	public synchronized int getAnalogVideoStandardDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateAnalogVideoStandardLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAnalogVideoStandardDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw native value without any percent conversion.
	 */
	public synchronized int getAnalogVideoStandard() {
		if (mNativePtr != 0) {
			return nativeGetAnalogVideoStandard(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Same refresh-then-write order as the other resets: the default is sent only after the limit
	 * refresh returns 0, and the value read back afterwards is returned.
	 */
	public synchronized int resetAnalogVideoStandard() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAnalogVideoStandardLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAnalogVideoStandard(mNativePtr, mAnalogVideoStandardDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAnalogVideoStandard();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Rejects values outside the inclusive range from mAnalogVideoStandardMin to
	 * mAnalogVideoStandardMax before any native call, throwing IllegalArgumentException with no
	 * message. The bounds are used as currently cached and are not refreshed here; for example,
	 * Min 0 and Max 3 reject 4 but pass 3.
	 */
	public synchronized int setAnalogVideoStandard(final int standard) {
		if (mNativePtr != 0) {
			if ((standard < mAnalogVideoStandardMin) || (standard > mAnalogVideoStandardMax))
				throw new IllegalArgumentException();
			final int a_result = nativeSetAnalogVideoStandard(mNativePtr, standard);
			if (a_result == 0) return getAnalogVideoStandard();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * @return default auto-contrast setting
	 */
	public synchronized boolean getAutoContrastDef() {
		if (mNativePtr != 0) {
			// A failed refresh throws, and only a successful one lets the cached default be read,
			// with any positive value counting as true.
			final int result = nativeUpdateAutoContrastLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAutoContrastDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	// current auto-contrast state
	@Override
	public synchronized boolean getAutoContrast() {
		if (mNativePtr != 0)
			return(nativeGetAutoContrast(mNativePtr) > 0);
		else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the limits, writes the cached default as a boolean only if the refresh returned 0,
	 * and returns the read-back state. Either failure throws with its code.
	 */
	public synchronized boolean resetAutoContrast() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAutoContrastLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAutoContrast(mNativePtr, mAutoContrastDef > 0);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAutoContrast();
		} else throw new IllegalStateException("camera is not ready");
	}

	// enable or disable auto-contrast
	@Override
	public synchronized boolean setAutoContrast(final boolean autoContrast) {
		// A zero native result returns the state read back; any other result throws
		// IllegalArgumentException with that code.
		if (mNativePtr != 0) {
			final int a_result = nativeSetAutoContrast(mNativePtr, autoContrast);
			if (a_result == 0) return getAutoContrast();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	public synchronized boolean getAutoFocusDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateAutoFocusLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAutoFocusDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Unlike most boolean getters here, this reports true with no native call when the handle is
	 * zero instead of throwing; otherwise any positive native value means true.
	 */
	@Override
	public synchronized boolean getAutoFocus() {
		return (mNativePtr == 0) || (nativeGetAutoFocus(mNativePtr) > 0);
	}

	/**
	 * Refreshes the limits, then writes the default; note that getAutoFocus, used for the return
	 * value, never throws on a zero handle.
	 */
	public synchronized boolean resetAutoFocus() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAutoFocusLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAutoFocus(mNativePtr, (mAutoFocusDef > 0));
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAutoFocus();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Ignores the native result and never throws. It always returns getAutoFocus(), which is true
	 * when no native object exists, so a failed write shows up only as an unchanged read-back.
	 */
	@Override
	public synchronized boolean setAutoFocus(final boolean autoFocus) {
		if (mNativePtr != 0) {
			nativeSetAutoFocus(mNativePtr, autoFocus);
		}
		return getAutoFocus();
	}

	/**
	 * Throws when the limit refresh fails; otherwise a positive cached default means true.
	 */
	public synchronized boolean getAutoHueDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateAutoHueLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAutoHueDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Any positive native value means enabled; a zero handle throws IllegalStateException.
	 */
	@Override
	public synchronized boolean getAutoHue() {
		if (mNativePtr != 0) {
			return nativeGetAutoHue(mNativePtr) > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	public synchronized boolean resetAutoHue() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAutoHueLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAutoHue(mNativePtr, mAutoHueDef > 0);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAutoHue();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the read-back state on success and throws with the native code otherwise.
	 */
	@Override
	public synchronized boolean setAutoHue(final boolean autoHue) {
		if (mNativePtr != 0) {
			final int a_result = nativeSetAutoHue(mNativePtr, autoHue);
			if (a_result == 0) return getAutoHue();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Like getAutoFocus, this returns true without a native call when the handle is zero rather
	 * than throwing.
	 */
	@Override
	public synchronized boolean getAutoWhiteBlance() {
		return (mNativePtr == 0) || (nativeGetAutoWhiteBlance(mNativePtr) > 0);
	}

	/**
	 * Ignores the native result and never throws. A zero handle skips the write and returns true
	 * through getAutoWhiteBlance.
	 */
	@Override
	public synchronized boolean setAutoWhiteBlance(final boolean autoWhiteBlance) {
		if (mNativePtr != 0) {
			nativeSetAutoWhiteBlance(mNativePtr, autoWhiteBlance);
		}
		return getAutoWhiteBlance();
	}

	public synchronized boolean getAutoWhiteBlanceDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateAutoWhiteBlanceLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAutoWhiteBlanceDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Unlike getAutoWhiteBlance, a zero handle throws here instead of returning true.
	 */
	@Override
	public synchronized boolean getAutoWhiteBlanceCompo() {
		if (mNativePtr != 0) {
			return nativeGetAutoWhiteBlanceCompo(mNativePtr) > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	public synchronized boolean getAutoWhiteBlanceCompoDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateAutoWhiteBlanceCompoLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mAutoWhiteBlanceCompoDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the auto white-balance limits and writes the default only after a 0 result. The
	 * return value comes from getAutoWhiteBlance, which does not throw on a zero handle.
	 */
	public synchronized boolean resetAutoWhiteBlance() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAutoWhiteBlanceLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAutoWhiteBlance(mNativePtr, (mAutoWhiteBlanceDef > 0));
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAutoWhiteBlance();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Uses the compo-specific limit refresh and default, which are separate from the plain auto
	 * white-balance ones.
	 */
	public synchronized boolean resetAutoWhiteBlanceCompo() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateAutoWhiteBlanceCompoLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetAutoWhiteBlanceCompo(mNativePtr, (mAutoWhiteBlanceCompoDef > 0));
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getAutoWhiteBlanceCompo();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the read-back compo state on success; a non-zero native result throws
	 * IllegalArgumentException with the code.
	 */
	@Override
	public synchronized boolean setAutoWhiteBlanceCompo(final boolean autoWhiteBlanceCompo) {
		if (mNativePtr != 0) {
			final int a_result = nativeSetAutoWhiteBlanceCompo(mNativePtr, autoWhiteBlanceCompo);
			if (a_result == 0) return getAutoWhiteBlanceCompo();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw backlight value and converts it to percent through getBacklightComp(int).
	 */
	@Override
	public synchronized int getBacklightComp() {
		if (mNativePtr != 0) {
			return getBacklightComp(nativeGetBacklightComp(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the limits (result ignored) and maps raw onto 0–100 relative to Min; for example,
	 * Min 0, Max 255 and raw 127 give (int)(100*127/255) = 49, truncated toward zero. It returns 0
	 * when the range is zero or there is no native object, and raw values outside Min to Max give
	 * results below 0 or above 100.
	 */
	@Override
	public synchronized int getBacklightComp(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateBacklightCompLimit(mNativePtr);
			final float delta = Math.abs(mBacklightCompMax - mBacklightCompMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mBacklightCompMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Refresh-then-write reset: a failure in either step throws, and the percent read back is
	 * returned.
	 */
	@Override
	public synchronized int resetBacklightComp() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateBacklightCompLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetBacklightComp(mNativePtr, mBacklightCompDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getBacklightComp();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Maps percent to raw as (int)(delta * percent/100) + Min using the cached limits without
	 * refreshing them. For example, Min 0, Max 255 and 50 percent give 127, which reads back as 49
	 * because both directions truncate. Percent is not clamped. A zero range skips the write but
	 * still returns the current reading.
	 */
	@Override
	public synchronized int setBacklightComp(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mBacklightCompMax - mBacklightCompMin);
			if (delta > 0.0f) {
				final int backlight = (int)(delta * (percent / 100.0f)) + mBacklightCompMin;
				final int a_result = nativeSetBacklightComp(mNativePtr, backlight);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getBacklightComp();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw value and converts it through getBrightness(int), which yields 0 when the
	 * handle is zero.
	 */
	@Override
	public synchronized int getBrightness() {
		return getBrightness(nativeGetBrightness(mNativePtr));
	}

	/**
	 * With a negative minimum the offset matters: Min -64, Max 64 and raw -32 give
	 * 100*(-32+64)/128 = 25.
	 */
	@Override
	public synchronized int getBrightness(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateBrightnessLimit(mNativePtr);
			final float delta = Math.abs(mBrightnessMax - mBrightnessMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mBrightnessMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Writes the cached default without refreshing the limits or checking the native result, and
	 * never throws; it returns the percent read back.
	 */
	@Override
	public synchronized int resetBrightness() {
		if (mNativePtr != 0) {
			nativeSetBrightness(mNativePtr, mBrightnessDef);
		}
		return getBrightness();
	}

	/**
	 * Example with Min -64 and Max 64: 25 percent gives (int)(128*0.25) + -64 = -32. The native
	 * result is ignored, so a rejected write shows up only in the returned reading.
	 */
	@Override
	public synchronized int setBrightness(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mBrightnessMax - mBrightnessMin);
			if (delta > 0.0f) {
				nativeSetBrightness(mNativePtr, (int)(delta * (percent / 100.0f)) + mBrightnessMin);
			}
		}
		return getBrightness();
	}

	/**
	 * Reads the raw contrast and converts it with getContrast(int).
	 */
	@Override
	public synchronized int getContrast() {
		return getContrast(nativeGetContrast(mNativePtr));
	}

	/**
	 * Unlike the other converters here, this one does not refresh the limits itself, so it uses
	 * whatever Min and Max were last cached, for example by setContrast.
	 */
	@Override
	public synchronized int getContrast(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			final float delta = Math.abs(mContrastMax - mContrastMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mContrastMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Writes the cached default without a limit refresh and ignores the native result; the return
	 * value comes from getContrast().
	 */
	@Override
	public synchronized int resetContrast() {
		if (mNativePtr != 0) {
			nativeSetContrast(mNativePtr, mContrastDef);
		}
		return getContrast();
	}

	/**
	 * Refreshes the limits before computing the raw value (result ignored), so the write and the
	 * read-back conversion both use the Min and Max from this refresh.
	 */
	@Override
	public synchronized int setContrast(final int percent) {
		if (mNativePtr != 0) {
			nativeUpdateContrastLimit(mNativePtr);
			final float delta = Math.abs(mContrastMax - mContrastMin);
			if (delta > 0.0f) {
				nativeSetContrast(mNativePtr, (int)(delta * (percent / 100.0f)) + mContrastMin);
			}
		}
		return getContrast();
	}

	/**
	 * Reads the raw sharpness and converts it to percent with the overload that takes a raw value.
	 */
	@Override
	public synchronized int getSharpness() {
		return getSharpness(nativeGetSharpness(mNativePtr));
	}

	/**
	 * Truncates toward zero; for example, Min 0, Max 7 and raw 3 give (int)(300/7.0) = 42.
	 */
	@Override
	public synchronized int getSharpness(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateSharpnessLimit(mNativePtr);
			final float delta = Math.abs(mSharpnessMax - mSharpnessMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mSharpnessMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Writes the cached default without a refresh or result check and returns the percent read
	 * back.
	 */
	@Override
	public synchronized int resetSharpness() {
		if (mNativePtr != 0) {
			nativeSetSharpness(mNativePtr, mSharpnessDef);
		}
		return getSharpness();
	}

	/**
	 * With Min 0 and Max 7, 50 percent gives (int)(3.5) = 3, so small ranges lose precision in
	 * both directions. The write result is ignored.
	 */
	@Override
	public synchronized int setSharpness(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mSharpnessMax - mSharpnessMin);
			if (delta > 0.0f) {
				nativeSetSharpness(mNativePtr, (int)(delta * (percent / 100.0f)) + mSharpnessMin);
			}
		}
		return getSharpness();
	}

	/**
	 * Reads the raw gain and converts it with getGain(int).
	 */
	@Override
	public synchronized int getGain() {
		return getGain(nativeGetGain(mNativePtr));
	}

	/**
	 * Refreshes the gain limits (result ignored) and returns 0 for a zero range or a zero handle.
	 */
	@Override
	public synchronized int getGain(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateGainLimit(mNativePtr);
			final float delta = Math.abs(mGainMax - mGainMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mGainMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Writes the cached default gain without a refresh and never throws.
	 */
	@Override
	public synchronized int resetGain() {
		if (mNativePtr != 0) {
			nativeSetGain(mNativePtr, mGainDef);
		}
		return getGain();
	}

	/**
	 * Percent is not clamped: with Min 0 and Max 100, -10 percent sends raw -10 to the native
	 * side, and its result is ignored.
	 */
	@Override
	public synchronized int setGain(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mGainMax - mGainMin);
			if (delta > 0.0f) {
				nativeSetGain(mNativePtr, (int)(delta * (percent / 100.0f)) + mGainMin);
			}
		}
		return getGain();
	}

	/**
	 * Reads the raw gamma and converts it with getGamma(int).
	 */
	@Override
	public synchronized int getGamma() {
		return getGamma(nativeGetGamma(mNativePtr));
	}

	/**
	 * Maps raw to percent relative to the cached gamma range after a refresh whose result is
	 * ignored.
	 */
	@Override
	public synchronized int getGamma(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateGammaLimit(mNativePtr);
			final float delta = Math.abs(mGammaMax - mGammaMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mGammaMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Writes the cached default gamma; no limit refresh, no result check.
	 */
	@Override
	public synchronized int resetGamma() {
		if (mNativePtr != 0) {
			nativeSetGamma(mNativePtr, mGammaDef);
		}
		return getGamma();
	}

	/**
	 * 150 percent is not capped: with Min 100 and Max 300, it sends (int)(200*1.5) + 100 = 400.
	 */
	@Override
	public synchronized int setGamma(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mGammaMax - mGammaMin);
			if (delta > 0.0f) {
				nativeSetGamma(mNativePtr, (int)(delta * (percent / 100.0f)) + mGammaMin);
			}
		}
		return getGamma();
	}

	/**
	 * Writes the cached default saturation without a refresh and returns the read-back percent.
	 */
	@Override
	public synchronized int resetSaturation() {
		if (mNativePtr != 0) {
			nativeSetSaturation(mNativePtr, mSaturationDef);
		}
		return getSaturation();
	}

	/**
	 * Reads the raw saturation and converts it with getSaturation(int).
	 */
	@Override
	public synchronized int getSaturation() {
		return getSaturation(nativeGetSaturation(mNativePtr));
	}

	/**
	 * With Min 0 and Max 100 the mapping is the identity, so raw 64 gives 64.
	 */
	@Override
	public synchronized int getSaturation(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateSaturationLimit(mNativePtr);
			final float delta = Math.abs(mSaturationMax - mSaturationMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mSaturationMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Uses the cached limits without a refresh; a zero range skips the write and still returns the
	 * current reading.
	 */
	@Override
	public synchronized int setSaturation(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mSaturationMax - mSaturationMin);
			if (delta > 0.0f) {
				nativeSetSaturation(mNativePtr, (int)(delta * (percent / 100.0f)) + mSaturationMin);
			}
		}
		return getSaturation();
	}

	/**
	 * Writes the cached default hue; the native result is not checked.
	 */
	@Override
	public synchronized int resetHue() {
		if (mNativePtr != 0) {
			nativeSetHue(mNativePtr, mHueDef);
		}
		return getHue();
	}

	/**
	 * Reads the raw hue and converts it with getHue(int).
	 */
	@Override
	public synchronized int getHue() {
		return getHue(nativeGetHue(mNativePtr));
	}

	/**
	 * For a symmetric range such as Min -180 and Max 180, raw 0 gives 100*180/360 = 50.
	 */
	@Override
	public synchronized int getHue(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateHueLimit(mNativePtr);
			final float delta = Math.abs(mHueMax - mHueMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mHueMin) / delta);
			}
		}
		return result;
	}

	/**
	 * With Min -180 and Max 180, 50 percent gives (int)(360*0.5) + -180 = 0, the centre of the
	 * range.
	 */
	@Override
	public synchronized int setHue(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mHueMax - mHueMin);
			if (delta > 0.0f) {
				nativeSetHue(mNativePtr, (int)(delta * (percent / 100.0f)) + mHueMin);
			}
		}
		return getHue();
	}

	/**
	 * Writes the cached default white balance without a refresh or result check.
	 */
	@Override
	public synchronized int resetWhiteBlance() {
		if (mNativePtr != 0) {
			nativeSetWhiteBlance(mNativePtr, mWhiteBlanceDef);
		}
		return getWhiteBlance();
	}

	/**
	 * Reads the raw white balance and converts it with getWhiteBlance(int).
	 */
	@Override
	public synchronized int getWhiteBlance() {
		return getWhiteBlance(nativeGetWhiteBlance(mNativePtr));
	}

	/**
	 * For example, Min 2800, Max 6500 and raw 4650 give 100*1850/3700 = 50.
	 */
	@Override
	public synchronized int getWhiteBlance(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateWhiteBlanceLimit(mNativePtr);
			final float delta = Math.abs(mWhiteBlanceMax - mWhiteBlanceMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mWhiteBlanceMin) / delta);
			}
		}
		return result;
	}

	/**
	 * With Min 2800 and Max 6500, 50 percent gives (int)(3700*0.5) + 2800 = 4650; the write result
	 * is ignored.
	 */
	@Override
	public synchronized int setWhiteBlance(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mWhiteBlanceMax - mWhiteBlanceMin);
			if (delta > 0.0f) {
				nativeSetWhiteBlance(mNativePtr, (int)(delta * (percent / 100.0f)) + mWhiteBlanceMin);
			}
		}
		return getWhiteBlance();
	}

	/**
	 * Refreshes the compo limits, then writes the defaults packed with blue in the upper 16 bits
	 * and red in the lower. For example, blue 3 and red 5 give 3*65536 + 5 = 196613. Red is not
	 * masked to 16 bits here, unlike in setWhiteBlanceCompo.
	 */
	@Override
	public synchronized int resetWhiteBlanceCompo() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateWhiteBlanceCompoLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetWhiteBlanceCompo(mNativePtr, (mWhiteBlanceCompoBlueDef << 16) + mWhiteBlanceCompoRedDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getWhiteBlanceCompo();
		} else throw new IllegalStateException("camera is not ready");
	}

	// blue component in the upper 16 bits, red in the lower 16 bits
	@Override
	public synchronized int getWhiteBlanceCompo() {
		if (mNativePtr != 0) {
			// >>> 16 takes the upper half without sign extension and & 0xffff the lower half, so
			// raw 0x00030005 splits into blue 3 and red 5.
			final int value = nativeGetWhiteBlanceCompo(mNativePtr);
			return getWhiteBlanceCompo(value >>> 16, value & 0xffff);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Both ranges must be non-zero, or the result is 0. For example, with blue and red both
	 * ranging 0–255, blue 51 gives 20 and red 102 gives 40, packed as (20<<16) + 40 = 1310760.
	 */
	@Override
	public synchronized int getWhiteBlanceCompo(final int blue, final int red) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateWhiteBlanceCompoLimit(mNativePtr);
			final float delta_blue = Math.abs(mWhiteBlanceCompoBlueMax - mWhiteBlanceCompoBlueMin);
			final float delta_red = Math.abs(mWhiteBlanceCompoRedMax - mWhiteBlanceCompoRedMin);
			if ((delta_blue > 0.0f) && (delta_red > 0.0f)) {
				final int b = (int)(100.0f * (blue - mWhiteBlanceCompoBlueMin) / delta_blue);
				final int r = (int)(100.0f * (red - mWhiteBlanceCompoRedMin) / delta_red);
				result = (b << 16) + r;
			}
		}
		return result;
	}

	/**
	 * Takes both percents packed in one int, blue high and red low; 0x00140028 means blue 20 and
	 * red 40. Each is mapped to raw with the cached limits, and nothing is written when either
	 * range is zero.
	 */
	@Override
	public synchronized int setWhiteBlanceCompo(final int percent) {
		if (mNativePtr != 0) {
			final int blue_percent = percent >>> 16;
			final int red_percent = percent & 0xffff;
			final float delta_blue = Math.abs(mWhiteBlanceCompoBlueMax - mWhiteBlanceCompoBlueMin);
			final float delta_red = Math.abs(mWhiteBlanceCompoRedMax - mWhiteBlanceCompoRedMin);
			if ((delta_blue > 0.0f) && (delta_red > 0.0f)) {
				final int blue = (int)(blue_percent / 100.0f * delta_blue) + mWhiteBlanceCompoBlueMin;
				final int red = (int)(red_percent / 100.0f * delta_red) + mWhiteBlanceCompoRedMin;
				// Red is masked to 16 bits, so a negative red value cannot borrow into the blue
				// half; with ranges 0–255, 20 and 40 percent send (51<<16) + 102.
				final int a_result = nativeSetWhiteBlanceCompo(mNativePtr, (blue << 16) + (red & 0xffff));
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getWhiteBlanceCompo();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the cached default zoom without a refresh and never throws.
	 */
	@Override
	public synchronized int resetZoom() {
		if (mNativePtr != 0) {
			nativeSetZoom(mNativePtr, mZoomDef);
		}
		return getZoom();
	}

	/**
	 * Reads the raw zoom and converts it with getZoom(int).
	 */
	@Override
	public synchronized int getZoom() {
		return getZoom(nativeGetZoom(mNativePtr));
	}

	/**
	 * For example, Min 100, Max 500 and raw 200 give 100*100/400 = 25.
	 */
	@Override
	public synchronized int getZoom(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateZoomLimit(mNativePtr);
			final float delta = Math.abs(mZoomMax - mZoomMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mZoomMin) / delta);
			}
		}
		return result;
	}

	/**
	 * With Min 100 and Max 500, 25 percent gives (int)(400*0.25) + 100 = 200. The native result is
	 * ignored, unlike setPan, which throws.
	 */
	@Override
	public synchronized int setZoom(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mZoomMax - mZoomMin);
			if (delta > 0.0f) {
				final int zoom = (int)(delta * (percent / 100.0f)) + mZoomMin;
				nativeSetZoom(mNativePtr, zoom);
			}
		}
		return getZoom();
	}

	/**
	 * Returns the cached relative-zoom default after a successful refresh; a failed refresh throws
	 * with its code.
	 */
	public synchronized int getZoomRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateZoomRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mZoomRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the default exactly as cached, not in the encoded form setZoomRel builds, and returns
	 * the raw read-back.
	 */
	public synchronized int resetZoomRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateZoomRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetZoomRel(mNativePtr, mZoomRelDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getZoomRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw native value; relative zoom has no percent conversion.
	 */
	public synchronized int getZoomRel() {
		if (mNativePtr != 0) {
			return nativeGetZoomRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Only the sign of zoomRel is kept, as 0xff, 0x01 or 0, then shifted left by 8, or by 9 when
	 * digital is true. For example, -3 gives 0xff00, -3 with digital gives 0x1fe00, 2 gives 0x100,
	 * and 0 gives 0.
	 */
	@Override
	public synchronized int setZoomRel(final int zoomRel, final boolean digital) {
		if (mNativePtr != 0) {
			final int _zoom_rel = ((zoomRel < 0 ? 0xff : (zoomRel > 0 ? 0x01 : 0x00)) << (8 + (digital ? 1 : 0)));
			final int a_result = nativeSetZoomRel(mNativePtr, _zoom_rel);
			if (a_result == 0) return getZoomRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refresh-then-write reset of the pan default; either failure throws, and success returns the
	 * pan percent.
	 */
	@Override
	public synchronized int resetPan() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdatePanLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetPan(mNativePtr, mPanDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getPan();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw pan and converts it with getPan(int); a zero handle throws.
	 */
	@Override
	public synchronized int getPan() {
		if (mNativePtr != 0) {
			return getPan(nativeGetPan(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the pan limits (result ignored) and maps raw to percent, returning 0 for a zero
	 * range.
	 */
	@Override
	public synchronized int getPan(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdatePanLimit(mNativePtr);
			final float delta = Math.abs(mPanMax - mPanMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mPanMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Uses the cached pan limits without a refresh; unlike setZoom, a non-zero native result
	 * throws here.
	 */
	@Override
	public synchronized int setPan(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mPanMax - mPanMin);
			if (delta > 0.0f) {
				final int pan = (int)(delta * (percent / 100.0f)) + mPanMin;
				final int a_result = nativeSetPan(mNativePtr, pan);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getPan();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Throws when the relative-pan limit refresh fails and otherwise returns the cached default.
	 */
	public synchronized int getPanRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdatePanRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mPanRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Sends direction 0 with the low 16 bits of the cached default as the step; a default of
	 * 0x00010003 gives step 3.
	 */
	@Override
	public synchronized int resetPanRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdatePanRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetPanRel(mNativePtr, 0, mPanRelDef & 0xffff);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getPanRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw relative-pan value with no conversion.
	 */
	@Override
	public synchronized int getPanRel() {
		if (mNativePtr != 0) {
			return nativeGetPanRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Only the sign of panRel becomes the direction code, and panStep is passed on unchanged; for
	 * example, (-7, 2) sends direction 0xff with step 2.
	 */
	public synchronized int setPanRel(final int panRel, final int panStep) {
		if (mNativePtr != 0) {
			final int _pan_rel = panRel < 0 ? 0xff : (panRel > 0 ? 0x01 : 0x00);
			final int a_result = nativeSetPanRel(mNativePtr, _pan_rel, panStep);
			if (a_result == 0) return getPanRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the tilt limits and writes the cached tilt default only if the refresh returned 0;
	 * it returns the tilt percent read back.
	 */
	@Override
	public synchronized int resetTilt() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateTiltLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetTilt(mNativePtr, mTiltDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getTilt();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw tilt and converts it with getTilt(int); a zero handle throws.
	 */
	@Override
	public synchronized int getTilt() {
		if (mNativePtr != 0) {
			return getTilt(nativeGetTilt(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Maps raw tilt to percent relative to the refreshed tilt Min; for example, Min -90, Max 90
	 * and raw 45 give 75.
	 */
	@Override
	public synchronized int getTilt(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateTiltLimit(mNativePtr);
			final float delta = Math.abs(mTiltMax - mTiltMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mTiltMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Computes raw tilt from the cached limits and throws IllegalArgumentException when the native
	 * write fails.
	 */
	@Override
	public synchronized int setTilt(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mTiltMax - mTiltMin);
			if (delta > 0.0f) {
				final int tilt = (int)(delta * (percent / 100.0f)) + mTiltMin;
				final int a_result = nativeSetTilt(mNativePtr, tilt);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getTilt();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the cached relative-tilt default after a successful refresh.
	 */
	public synchronized int getTiltRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateTiltRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mTiltRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Like resetPanRel, this sends direction 0 and the low 16 bits of the cached default as the
	 * step.
	 */
	@Override
	public synchronized int resetTiltRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateTiltRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetTiltRel(mNativePtr, 0, mTiltRelDef & 0xffff);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getTiltRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw relative-tilt value.
	 */
	@Override
	public synchronized int getTiltRel() {
		if (mNativePtr != 0) {
			return nativeGetTiltRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * The direction code comes from the sign of tiltRel alone, so 5 and 1 both send 0x01; tiltStep
	 * is forwarded unchanged.
	 */
	public synchronized int setTiltRel(final int tiltRel, final int tiltStep) {
		if (mNativePtr != 0) {
			final int _tilt_rel = tiltRel < 0 ? 0xff : (tiltRel > 0 ? 0x01 : 0x00);
			final int a_result = nativeSetTiltRel(mNativePtr, _tilt_rel, tiltStep);
			if (a_result == 0) return getTiltRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the combined pan-tilt limits, then writes the pan and tilt defaults in one native
	 * call; it returns the packed percent pair.
	 */
	public synchronized int resetPanTilt() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdatePanTiltLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetPanTilt(mNativePtr, mPanDef, mTiltDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getPanTilt();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads pan and tilt with two separate native calls and packs their percents through
	 * getPanTilt(int, int).
	 */
	public synchronized int getPanTilt() {
		if (mNativePtr != 0) {
			return getPanTilt(nativeGetPan(mNativePtr), nativeGetTilt(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	// pan percent in the upper 16 bits, tilt percent in the lower 16 bits
	@Override
	public synchronized int getPanTilt(final int pan, final int tilt) {
		int result = 0;
		if (mNativePtr != 0) {
			// Both ranges must be non-zero, or the result is 0. For example, pan from -180 to 180
			// with raw 0 gives 50, and tilt from -90 to 90 with raw 45 gives 75, packed as
			// (50<<16) + 75 = 3276875.
			nativeUpdatePanTiltLimit(mNativePtr);
			final float delta_p = Math.abs(mPanMax - mPanMin);
			final float delta_t = Math.abs(mTiltMax - mTiltMin);
			if ((delta_p > 0.0f) && (delta_t > 0.0f)) {
				final int p = (int)(100.0f * (pan - mPanMin) / delta_p);
				final int t = (int)(100.0f * (tilt - mTiltMin) / delta_t);
				result = (p << 16) + t;
			}
		}
		return result;
	}

	/**
	 * Takes pan and tilt percents as two arguments, unlike setWhiteBlanceCompo's packed input, but
	 * returns them packed. Nothing is written when either cached range is zero.
	 */
	public synchronized int setPanTilt(final int panPer, final int tiltPer) {
		if (mNativePtr != 0) {
			final float delta_p = Math.abs(mPanMax - mPanMin);
			final float delta_t = Math.abs(mTiltMax - mTiltMin);
			if ((delta_p > 0.0f) && (delta_t > 0.0f)) {
				final int pan = (int)(delta_p * (panPer / 100.0f)) + mPanMin;
				final int tilt = (int)(delta_t * (tiltPer / 100.0f)) + mTiltMin;
				final int a_result = nativeSetPanTilt(mNativePtr, pan, tilt);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getPanTilt();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refresh-then-write reset of the roll default; success returns the roll percent read back.
	 */
	@Override
	public synchronized int resetRoll() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateRollLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetRoll(mNativePtr, mRollDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getRoll();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw roll and converts it with getRoll(int); a zero handle throws.
	 */
	@Override
	public synchronized int getRoll() {
		if (mNativePtr != 0) {
			return getRoll(nativeGetRoll(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the roll limits (result ignored) and returns 0 when the range is zero.
	 */
	@Override
	public synchronized int getRoll(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateRollLimit(mNativePtr);
			final float delta = Math.abs(mRollMax - mRollMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mRollMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Uses the cached roll limits and throws on a non-zero native result.
	 */
	@Override
	public synchronized int setRoll(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mRollMax - mRollMin);
			if (delta > 0.0f) {
				final int roll = (int)(delta * (percent / 100.0f)) + mRollMin;
				final int a_result = nativeSetRoll(mNativePtr, roll);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getRoll();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the cached relative-roll default once the refresh succeeds.
	 */
	public synchronized int getRollRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateRollRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mRollRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Sends direction 0 and the low 16 bits of the cached default as the step, as the pan and tilt
	 * relative resets do.
	 */
	@Override
	public synchronized int resetRollRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateRollRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetRollRel(mNativePtr, 0, mRollRelDef & 0xffff);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getRollRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw relative-roll value.
	 */
	@Override
	public synchronized int getRollRel() {
		if (mNativePtr != 0) {
			return nativeGetRollRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Direction comes from the sign only (0xff, 0x01 or 0), and rollStep is passed through
	 * unchanged.
	 */
	public synchronized int setRollRel(final int rollRel, final int rollStep) {
		if (mNativePtr != 0) {
			final int _roll_rel = rollRel < 0 ? 0xff : (rollRel > 0 ? 0x01 : 0x00);
			final int a_result = nativeSetRollRel(mNativePtr, _roll_rel, rollStep);
			if (a_result == 0) return getRollRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	// return support AUTO EXPOSURE MODE from native
	public synchronized int getExposureModeDef() {
		// A failed refresh throws with its code; otherwise the cached mode default is returned as
		// a raw value.
		if (mNativePtr != 0) {
			final int result = nativeUpdateExposureModeLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mExposureModeDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	// get current auto-exposure mode from native
	@Override
	public synchronized int getExposureMode() {
		// Returns the raw mode value, not a percent.
		if (mNativePtr != 0) {
			return nativeGetExposureMode(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the cached default mode only after the limit refresh returns 0, and returns the mode
	 * read back.
	 */
	@Override
	public synchronized int resetExposureMode() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateExposureModeLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetExposureMode(mNativePtr, mExposureModeDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getExposureMode();
		} else throw new IllegalStateException("camera is not ready");
	}

	// set auto-exposure mode to native; accepts the single-bit modes 1, 2, 4 and 8
	@Override
	public synchronized int setExposureMode(final int usbExposureMode) {
		if (mNativePtr != 0) {
			switch(usbExposureMode) {
			case 1:
			case 2:
			case 4:
			case 8:
				final int a_result = nativeSetExposureMode(mNativePtr, usbExposureMode);
				if (a_result == 0) return getExposureMode();
				else throw new IllegalArgumentException("err=" + a_result);
			// Any other value, including combinations such as 3, throws before a native call is
			// made.
			default:
				throw new IllegalArgumentException();
			}
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Throws when the refresh fails; any positive cached default counts as true.
	 */
	public synchronized boolean getScanningModeDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateScanningModeLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mScanningModeDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the limits, writes the default as a boolean, and returns the state read back.
	 */
	public synchronized boolean resetScanningMode() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateScanningModeLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetScanningMode(mNativePtr, mScanningModeDef > 0);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getScanningMode();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Any positive native value counts as true.
	 */
	public synchronized boolean getScanningMode() {
		if (mNativePtr != 0) {
			return nativeGetScanningMode(mNativePtr) > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the read-back state on success and throws with the native code on failure.
	 */
	public synchronized boolean setScanningMode(final boolean interlace) {
		if (mNativePtr != 0) {
			final int a_result = nativeSetScanningMode(mNativePtr, interlace);
			if (a_result == 0) return getScanningMode();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the cached relative-exposure default after a successful refresh.
	 */
	public synchronized int getExposureRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateExposureRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mExposureRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the default as cached, not sign-encoded like setExposureRel, and returns the raw
	 * read-back.
	 */
	@Override
	public synchronized int resetExposureRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateExposureRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetExposureRel(mNativePtr, mExposureRelDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getExposureRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw relative-exposure value without conversion.
	 */
	@Override
	public synchronized int getExposureRel() {
		if (mNativePtr != 0) {
			return nativeGetExposureRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Despite the parameter name, only the sign is kept: 40 sends 0x01, -40 sends 0xff, and 0
	 * sends 0.
	 */
	@Override
	public synchronized int setExposureRel(final int percent_rel) {
		if (mNativePtr != 0) {
			final int _exposure_rel = (percent_rel < 0 ? 0xff : (percent_rel > 0 ? 0x01 : 0x00));
			final int a_result = nativeSetExposureRel(mNativePtr, _exposure_rel);
			if (a_result == 0) return getExposureRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refresh-then-write reset of the absolute exposure; either failure throws with its code.
	 */
	@Override
	public synchronized int resetExposure() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateExposureLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetExposure(mNativePtr, mExposureDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getExposure();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw exposure and converts it with getExposure(int); a zero handle throws.
	 */
	@Override
	public synchronized int getExposure() {
		if (mNativePtr != 0) {
			return getExposure(nativeGetExposure(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * For example, Min 1, Max 10001 and raw 2501 give 100*2500/10000 = 25.
	 */
	@Override
	public synchronized int getExposure(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateExposureLimit(mNativePtr);
			final float delta = Math.abs(mExposureMax - mExposureMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mExposureMin) / delta);
			}
		}
		return result;
	}

	/**
	 * The argument is a percent: with Min 1 and Max 10001, 25 gives (int)(10000*0.25) + 1 = 2501,
	 * and a non-zero native result throws.
	 */
	@Override
	public synchronized int setExposure(final int exposure) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mExposureMax - mExposureMin);
			if (delta > 0.0f) {
				final int _exposure = (int)(delta * (exposure / 100.0f)) + mExposureMin;
				final int a_result = nativeSetExposure(mNativePtr, _exposure);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getExposure();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the priority limits, writes the cached default only on success, and returns the
	 * percent read back.
	 */
	@Override
	public synchronized int resetExposurePriority() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateExposurePriorityLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetExposurePriority(mNativePtr, mExposurePriorityDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getExposurePriority();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw priority and converts it with the overload below.
	 */
	public synchronized int getExposurePriority() {
		if (mNativePtr != 0) {
			return getExposurePriority(nativeGetExposurePriority(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * This converter is not synchronized; when reached through getExposurePriority() it already
	 * runs under the instance lock.
	 */
	@Override
	public int getExposurePriority(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateExposurePriorityLimit(mNativePtr);
			final float delta = Math.abs(mExposurePriorityMax - mExposurePriorityMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mExposurePriorityMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Maps percent onto the cached priority range and throws when the native write fails.
	 */
	@Override
	public synchronized int setExposurePriority(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mExposurePriorityMax - mExposurePriorityMin);
			if (delta > 0.0f) {
				final int _priority = (int)(delta * (percent / 100.0f)) + mExposurePriorityMin;
				final int a_result = nativeSetExposurePriority(mNativePtr, _priority);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getExposurePriority();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the cached default focus without a refresh or result check and never throws.
	 */
	@Override
	public synchronized int resetFocus() {
		if (mNativePtr != 0) {
			nativeSetFocus(mNativePtr, mFocusDef);
		}
		return getFocus();
	}

	/**
	 * Reads the raw focus and converts it through getFocus(int), which gives 0 when the handle is
	 * zero.
	 */
	@Override
	public synchronized int getFocus() {
		return getFocus(nativeGetFocus(mNativePtr));
	}

	/**
	 * Refreshes the focus limits (result ignored) and maps raw to percent relative to Min.
	 */
	@Override
	public synchronized int getFocus(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateFocusLimit(mNativePtr);
			final float delta = Math.abs(mFocusMax - mFocusMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mFocusMin) / delta);
			}
		}
		return result;
	}

	/**
	 * The argument is a percent of the cached focus range; the native result is ignored, so the
	 * return value is the only sign of whether the write took effect.
	 */
	@Override
	public synchronized int setFocus(final int focus) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mFocusMax - mFocusMin);
			if (delta > 0.0f) {
				final int _focus = (int)(delta * (focus / 100.0f)) + mFocusMin;
				nativeSetFocus(mNativePtr, _focus);
			}
		}
		return getFocus();
	}

	/**
	 * Returns the cached relative-focus default after a successful refresh.
	 */
	public synchronized int getFocusRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateFocusRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mFocusRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the default as cached and returns the raw read-back; either failure throws.
	 */
	@Override
	public synchronized int resetFocusRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateFocusRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetFocusRel(mNativePtr, mFocusRelDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getFocusRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw relative-focus value.
	 */
	@Override
	public synchronized int getFocusRel() {
		if (mNativePtr != 0) {
			return nativeGetFocusRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Only the sign of rel is sent, as 0xff, 0x01 or 0; the magnitude is dropped.
	 */
	@Override
	public synchronized int setFocusRel(final int rel) {
		if (mNativePtr != 0) {
			final int focus_rel = rel < 0 ? 0xff : (rel > 0 ? 0x01 : 0);
			final int a_result = nativeSetFocusRel(mNativePtr, focus_rel);
			if (a_result == 0) return getFocusRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw iris and converts it with getIris(int); a zero handle throws.
	 */
	@Override
	public synchronized int getIris() {
		if (mNativePtr != 0) {
			return getIris(nativeGetIris(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the iris limits (result ignored) and returns 0 for a zero range.
	 */
	@Override
	public synchronized int getIris(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateIrisLimit(mNativePtr);
			final float delta = Math.abs(mIrisMax - mIrisMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mIrisMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Refresh-then-write reset of the iris default; success returns the iris percent.
	 */
	@Override
	public synchronized int resetIris() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateIrisLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetIris(mNativePtr, mIrisDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getIris();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Uses the cached iris limits and throws on a non-zero native result.
	 */
	@Override
	public synchronized int setIris(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mIrisMax - mIrisMin);
			if (delta > 0.0f) {
				final int iris = (int)(delta * (percent / 100.0f)) + mIrisMin;
				final int a_result = nativeSetIris(mNativePtr, iris);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getIris();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the cached relative-iris default after a successful refresh.
	 */
	public synchronized int getIrisRelDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdateIrisRelLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mIrisRelDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Writes the default unchanged and returns the raw read-back.
	 */
	@Override
	public synchronized int resetIrisRel() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateIrisRelLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetIrisRel(mNativePtr, mIrisRelDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getIrisRel();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the raw relative-iris value.
	 */
	@Override
	public synchronized int getIrisRel() {
		if (mNativePtr != 0) {
			return nativeGetIrisRel(mNativePtr);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Encodes the sign of rel as 0xff, 0x01 or 0 before sending it; the magnitude is dropped.
	 */
	@Override
	public synchronized int setIrisRel(final int rel) {
		if (mNativePtr != 0) {
			final int iris_rel = rel < 0 ? 0xff : (rel > 0 ? 0x01 : 0x00);
			final int a_result = nativeSetIrisRel(mNativePtr, iris_rel);
			if (a_result == 0) return getIrisRel();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw multiplier and converts it with getDigitalMultiplier(int).
	 */
	public synchronized int getDigitalMultiplier() {
		if (mNativePtr != 0) {
			return getDigitalMultiplier(nativeGetDigitalMultiplier(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Uses the mMultiplierMin and mMultiplierMax pair, which is separate from the pair used by the
	 * multiplier-limit methods.
	 */
	@Override
	public synchronized int getDigitalMultiplier(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateDigitalMultiplierLimit(mNativePtr);
			final float delta = Math.abs(mMultiplierMax - mMultiplierMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mMultiplierMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Refreshes the multiplier limits, writes the cached default only after a 0 result, and
	 * returns the percent read back.
	 */
	public synchronized int resetDigitalMultiplier() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateDigitalMultiplierLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetDigitalMultiplier(mNativePtr, mMultiplierDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getDigitalMultiplier();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * For example, Min 16 and Max 64 at 50 percent give (int)(48*0.5) + 16 = 40; a native failure
	 * throws.
	 */
	public synchronized int setDigitalMultiplier(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mMultiplierMax - mMultiplierMin);
			if (delta > 0.0f) {
				final int multiplier = (int)(delta * (percent / 100.0f)) + mMultiplierMin;
				final int a_result = nativeSetDigitalMultiplier(mNativePtr, multiplier);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getDigitalMultiplier();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Reads the raw multiplier-limit setting and converts it with its own Min and Max pair.
	 */
	public synchronized int getDigitalMultiplierLimit() {
		if (mNativePtr != 0) {
			return getDigitalMultiplierLimit(nativeGetDigitalMultiplierLimit(mNativePtr));
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes through nativeUpdateDigitalMultiplierLimitLimit, whose range fields differ from
	 * those of the plain multiplier.
	 */
	@Override
	public synchronized int getDigitalMultiplierLimit(final int raw_value) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateDigitalMultiplierLimitLimit(mNativePtr);
			final float delta = Math.abs(mMultiplierLimitMax - mMultiplierLimitMin);
			if (delta > 0.0f) {
				result = (int)(100.0f * (raw_value - mMultiplierLimitMin) / delta);
			}
		}
		return result;
	}

	/**
	 * Refreshes the limit range first and writes mMultiplierLimitDef only if that returned 0.
	 */
	public synchronized int resetDigitalMultiplierLimit() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdateDigitalMultiplierLimitLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetDigitalMultiplierLimit(mNativePtr, mMultiplierLimitDef);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getDigitalMultiplierLimit();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Maps percent onto the cached multiplier-limit range and throws on a non-zero native result.
	 */
	public synchronized int setDigitalMultiplierLimit(final int percent) {
		if (mNativePtr != 0) {
			final float delta = Math.abs(mMultiplierLimitMax - mMultiplierLimitMin);
			if (delta > 0.0f) {
				final int limit = (int)(delta * (percent / 100.0f)) + mMultiplierLimitMin;
				final int a_result = nativeSetDigitalMultiplierLimit(mNativePtr, limit);
				if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			}
			return getDigitalMultiplierLimit();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Passes the frequency through unchanged, without percent mapping, and ignores the native
	 * result. It is not synchronized, and with a zero handle it only reads back.
	 */
	@Override
	public int setPowerlineFrequency(final int frequency) {
		if (mNativePtr != 0) {
			nativeSetPowerlineFrequency(mNativePtr, frequency);
		}
		return getPowerlineFrequency();
	}

	/**
	 * Throws when the limit refresh fails and otherwise returns the cached default.
	 */
	public int getPowerlineFrequencyDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdatePowerlineFrequencyLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mPowerlineFrequencyDef;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Sends -1 through setPowerlineFrequency instead of writing mPowerlineFrequencyDef as the
	 * other resets do.
	 */
	public int resetPowerlineFrequency() {
		return setPowerlineFrequency(-1);
	}

	/**
	 * Returns the raw native value without checking the handle; it is not synchronized.
	 */
	public int getPowerlineFrequency() {
		return nativeGetPowerlineFrequency(mNativePtr);
	}

	/**
	 * A failed refresh throws; any positive cached default counts as true.
	 */
	public synchronized boolean getPrivacyDef() {
		if (mNativePtr != 0) {
			final int result = nativeUpdatePrivacyLimit(mNativePtr);
			if (result != 0) throw new IllegalArgumentException("err=" + result);
			return mPrivacyDef > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Refreshes the privacy limits, writes the default as a boolean only on success, and returns
	 * the state read back.
	 */
	public synchronized boolean resetPrivacy() {
		if (mNativePtr != 0) {
			int a_result = nativeUpdatePrivacyLimit(mNativePtr);
			if (a_result == 0) {
				a_result = nativeSetPrivacy(mNativePtr, mPrivacyDef > 0);
			}
			if (a_result != 0) throw new IllegalArgumentException("err=" + a_result);
			return getPrivacy();
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Any positive native value counts as privacy enabled; a zero handle throws.
	 */
	public synchronized boolean getPrivacy() {
		if (mNativePtr != 0) {
			return nativeGetPrivacy(mNativePtr) > 0;
		} else throw new IllegalStateException("camera is not ready");
	}

	/**
	 * Returns the read-back privacy state on success and throws IllegalArgumentException with the
	 * native code otherwise.
	 */
	public synchronized boolean setPrivacy(final boolean privacy) {
		if (mNativePtr != 0) {
			final int a_result = nativeSetPrivacy(mNativePtr, privacy);
			if (a_result == 0) return getPrivacy();
			else throw new IllegalArgumentException("err=" + a_result);
		} else throw new IllegalStateException("camera is not ready");
	}
}
