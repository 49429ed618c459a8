/*
 * Wraps a native UVC camera object, reached through the long handle mNativePtr, and exposes it as
 * an IUVCCamera. The handle is created in the constructor, bound to a USB device by open, detached
 * by close and freed by destroy, which sets it to 0; most methods then do nothing or return a
 * default. Image controls such as brightness, focus and zoom take and return a 0 to 100
 * percentage. That percentage is mapped onto min, max and default fields inherited from
 * IUVCCamera, which are read right after the matching nativeUpdate*Limit call. updateCameraParams
 * caches the control and processing support masks and refreshes every limit once per connection.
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

@SuppressWarnings({"unused", "JniMissingFunction", "ConstantConditions", "UnusedReturnValue"})
public class UVCClient extends IUVCCamera {
	// Marks that the native libraries below have been loaded; it starts false, so the first class
	// initialization always loads them.
	private static boolean isLoaded;
	static {
		if (!isLoaded) {
			// The libraries load in the listed order, all before any native method of this class
			// can run.
			System.loadLibrary("c++_shared");
			System.loadLibrary("jpeg-turbo1400");
			System.loadLibrary("png16");
			System.loadLibrary("common");
			System.loadLibrary("mediaencoder");
			System.loadLibrary("androusb");
			isLoaded = true;
		}
	}

	private static final String TAG = "UVCClient";

	public UVCClient(final Context context, final int[] preview_modes) {
		super(context, preview_modes);
		// The native object exists from construction on, before any device is opened. It receives
		// the app's AssetManager and the external storage root path.
		mNativePtr = nativeCreate(context.getAssets(), Environment.getExternalStorageDirectory().toString());
	}

	@Override
	public synchronized void open(final USBMonitor.UsbControlBlock ctrlBlock) {
		mCtrlBlock = ctrlBlock;
		// Hands the native side the device name, vendor and product ids and the file descriptor
		// already held by the control block.
		nativeConnect(mNativePtr, ctrlBlock.getDeviceName(), mCtrlBlock.getVenderId(), mCtrlBlock.getProductId(), mCtrlBlock.getFileDescriptor());
		// The size list is fetched only on the first open. Later opens reuse it, since close does
		// not clear mSupportedSize.
		if ((mNativePtr != 0) && (mSupportedSize == null)) {
			mSupportedSize = nativeGetSupportedSize(mNativePtr);
		}
	}

	/**
	 * close and release UVC camera
	 */
	@Override
	public synchronized void close() {
		// Preview stops first, then the native side disconnects, then the control block is closed
		// and dropped.
		stopPreview();
		if (mNativePtr != 0) {
			nativeDisConnect(mNativePtr);
		}
		if (mCtrlBlock != null) {
			mCtrlBlock.close();
			mCtrlBlock = null;
		}
		// Zeroing the support masks makes the next updateCameraParams query them again for
		// whichever device is opened next. The value -1 lies outside the indices setPreviewSize
		// stores, so it marks that no preview mode is selected.
		mProcSupports = 0;
		mControlSupports = 0;
		mCurrentPreviewMode = -1;
	}

	/**
	 * release all related resources
	 */
	@Override
	public synchronized void destroy() {
		close();
		// After this the handle is 0, so every method that checks it becomes a no-op. Nothing here
		// creates a new native object, so destroy is the last call on an instance.
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}

	/**
	 * get uvc camera device descriptor as String
	 * @return
	 */
	@Override
	public synchronized String getDescriptor() {
		String result = null;
		if ((mNativePtr != 0) && (mCtrlBlock != null)) {
			// Descriptors are kept one file per device in an app-specific external directory;
			// vendor 0x1234 and product 0xabcd give descriptors1234_abcd.txt, since %04x writes
			// zero-padded lowercase hex.
			final File dir = mContext.getExternalFilesDir("Descriptors");
			dir.mkdirs();
			// If the directory can't be written, null is returned without asking the native side
			// for anything.
			if (dir.canWrite()) {
				final File filepath = new File(dir, String.format("descriptors%04x_%04x.txt", mCtrlBlock.getVenderId(), mCtrlBlock.getProductId()));
				// The descriptor is written only when no file exists yet for this vendor/product
				// pair. An existing file is read as it is.
				try {
					if (!filepath.exists()) {
						nativeOutputDescriptor(mNativePtr, mCtrlBlock.getVenderId(), mCtrlBlock.getProductId(), mCtrlBlock.getFileDescriptor(), filepath.getAbsolutePath());
					}
					// read from file
					BufferedReader in = new BufferedReader(new FileReader(filepath));
					StringBuilder sb = new StringBuilder(1024);
					try {
						int n = 0;
						final char[] buf = new char[512];
						// Reads 512-char chunks until read returns -1 or 0, appending only the
						// chars actually read in each pass.
						while (n >= 0) {
							n = in.read(buf);
							if (n <= 0) {
								break;
							}
							sb.append(buf, 0, n);
						}
						result = sb.toString();
					} finally {
						in.close();
					}
				} catch (final FileNotFoundException e) {
				} catch (final IOException e) {
				}
			}
		}
		// null means there is no native object or control block, the directory is unwritable, or
		// reading failed, since both exception types are caught with no action.
		return result;
	}

	/**
	 * get supported preview/still capturing size as string
	 * @return
	 */
	@Override
	public synchronized String getSupportedSize() {
		// Lazily cached: once a non-null native answer is stored, it is returned from then on
		// without another native call.
		return mSupportedSize != null ? mSupportedSize
			: (mSupportedSize = nativeGetSupportedSize(mNativePtr));
	}

	@Override
	public void setPreviewSize(final int width, final int height, final int min_fps, final int max_fps) {
		// Tries each entry of mPreviewModes in array order and stops at the first one the native
		// side accepts by returning 0; mCurrentPreviewMode keeps that index. With modes {A, B},
		// where A fails and B succeeds, the index is 1. An empty array or no accepted mode throws,
		// and the request width, height and fps fields then keep their old values.
		int result = -1;
		final int n = mPreviewModes.length;
		for (int i = 0; (i < n) && (result != 0); i++) {
			result = nativeSetPreviewSize(mNativePtr, mPreviewModes[i],
				width, height, min_fps, max_fps);
			if (result == 0) {
				mCurrentPreviewMode = i;
			}
		}
		if (result != 0) {
			throw new IllegalArgumentException();
		}
		mRequestWidth = width;
		mRequestHeight = height;
		mRequestMinFps = min_fps;
		mResuestMaxFps = max_fps;
	}

	/**
	 * set preview display surface
	 * @param surface surface to render the preview on
	 * @param low_reso passed through to the native layer
	 * @return true; a native failure throws RuntimeException instead
	 */
	@Override
	public synchronized boolean setPreviewSurface(final Surface surface, final boolean low_reso) {
		final int result = nativeSetPreviewDisplay(mNativePtr, surface, low_reso);
		if (result != 0) {
			throw new RuntimeException("setPreviewSurface: Failed result=" + result);
		}
		// Any non-zero result has already thrown above, so this always returns true.
		return result == 0;
	}

	@Override
	public synchronized boolean setRotation(final float degree) {
		final int result = nativeSetRotation(mNativePtr, degree);
		return result != 0;
	}

	@Override
	public synchronized void startPreview(final boolean smaller_packet_size) {
		// Does nothing without a native object. A native failure becomes a RuntimeException
		// carrying the result code.
		if (mNativePtr != 0) {
			final int result = nativeStartPreview(mNativePtr, smaller_packet_size);
			if (result != 0) {
				throw new RuntimeException("startPreview: Failed result=" + result);
			}
		}
	}

	@Override
	public synchronized void stopPreview() {
		if (mNativePtr != 0) {
			nativeStopPreview(mNativePtr);
		}
	}

	@Override
	public synchronized String takePicture(final String output_path, int width, int height) {
		String result = null;
		// The path is returned once the native call is made, whatever that call returns. null
		// means no call was made, because there is no native object or the path is null or empty.
		if ((mNativePtr != 0) && !TextUtils.isEmpty(output_path)) {
			nativeTakePicture(mNativePtr, output_path, width, height);
			result = output_path;
		}
		return result;
	}

	@Override
	public synchronized void setCaptureSurface(final Surface surface, int captureFormat) {
		if (mNativePtr != 0) {
			// The surface and format reach the native side unchanged. Without a native object the
			// call is dropped without any error.
			nativeSetCaptureDisplay(mNativePtr, surface, captureFormat);
		}
	}

	@Override
	public synchronized void setEncoder(final com.serenegiant.media.Encoder encoder) {
		if (mNativePtr != 0) {
			nativeSetEncoder(mNativePtr, encoder);
		}
	}

	@Override
	public synchronized void setAutoFocus(final boolean autoFocus) {
		if (mNativePtr != 0) {
			nativeSetAutoFocus(mNativePtr, autoFocus);
		}
	}

	@Override
	public synchronized boolean getAutoFocus() {
		// Reports true when there is no native object; otherwise any positive native value counts
		// as on.
		boolean result = true;
		if (mNativePtr != 0) {
			result = nativeGetAutoFocus(mNativePtr) > 0;
		}
		return result;
	}

	@Override
	public synchronized void setFocus(final int focus) {
		if (mNativePtr != 0) {
			// Maps a percentage onto the device range as (int)(percent / 100 * |max - min|) + min.
			// With min 0 and max 255, an input of 50 gives (int)127.5 + 0 = 127. A zero range
			// skips the native call.
			final float range = Math.abs(mFocusMax - mFocusMin);
			if (range > 0.0f) {
				final int _focus = (int)(focus / 100.0f * range) + mFocusMin;
				nativeSetFocus(mNativePtr, _focus);
			}
		}
	}

	@Override
	public synchronized int getFocus(final int focus_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			// Refreshes the limits, then maps an absolute value back to a percentage as (abs -
			// min) * 100 / range, truncated. With min 0 and max 255, 127 gives 49.8, which becomes
			// 49, so a set then get round trip can come back one lower. A zero range or no native
			// object gives 0.
			nativeUpdateFocusLimit(mNativePtr);
			final float range = Math.abs(mFocusMax - mFocusMin);
			if (range > 0.0f) {
				result = (int)((focus_abs - mFocusMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getFocus() {
		// Reads the current absolute focus from the native side and converts it through
		// getFocus(int).
		return getFocus(nativeGetFocus(mNativePtr));
	}

	@Override
	public synchronized void resetFocus() {
		if (mNativePtr != 0) {
			// Writes the stored default as an absolute device value, bypassing the percentage
			// mapping.
			nativeSetFocus(mNativePtr, mFocusDef);
		}
	}

	@Override
	public synchronized void setAutoWhiteBlance(final boolean autoWhiteBlance) {
		if (mNativePtr != 0) {
			nativeSetAutoWhiteBlance(mNativePtr, autoWhiteBlance);
		}
	}

	@Override
	public synchronized boolean getAutoWhiteBlance() {
		// As with auto focus, true is reported when there is no native object.
		boolean result = true;
		if (mNativePtr != 0) {
			result = nativeGetAutoWhiteBlance(mNativePtr) > 0;
		}
		return result;
	}

	@Override
	public synchronized void setWhiteBlance(final int whiteBlance) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mWhiteBlanceMax - mWhiteBlanceMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the white balance limits.
				final int _whiteBlance = (int)(whiteBlance / 100.0f * range) + mWhiteBlanceMin;
				nativeSetWhiteBlance(mNativePtr, _whiteBlance);
			}
		}
	}

	@Override
	public synchronized int getWhiteBlance(final int whiteBlance_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateWhiteBlanceLimit(mNativePtr);
			final float range = Math.abs(mWhiteBlanceMax - mWhiteBlanceMin);
			if (range > 0.0f) {
				result = (int)((whiteBlance_abs - mWhiteBlanceMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getWhiteBlance() {
		// Reads the absolute white balance natively, then converts it to a percentage with freshly
		// updated limits.
		return getWhiteBlance(nativeGetWhiteBlance(mNativePtr));
	}

	@Override
	public synchronized void resetWhiteBlance() {
		if (mNativePtr != 0) {
			nativeSetWhiteBlance(mNativePtr, mWhiteBlanceDef);
		}
	}

	@Override
	public synchronized void setBrightness(final int brightness) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mBrightnessMax - mBrightnessMin);
			if (range > 0.0f) {
				// The mapping also handles negative minimums: with min -64 and max 64 the range is
				// 128, so 25 gives (int)32.0 + (-64) = -32.
				final int _brightness = (int)(brightness / 100.0f * range) + mBrightnessMin;
				nativeSetBrightness(mNativePtr, _brightness);
			}
		}
	}

	@Override
	public synchronized int getBrightness(final int brightness_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateBrightnessLimit(mNativePtr);
			final float range = Math.abs(mBrightnessMax - mBrightnessMin);
			if (range > 0.0f) {
				// Inverse of setBrightness: with min -64 and max 64, an absolute value of -32
				// gives (32 * 100) / 128 = 25.
				result = (int)((brightness_abs - mBrightnessMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getBrightness() {
		return getBrightness(nativeGetBrightness(mNativePtr));
	}

	@Override
	public synchronized void resetBrightness() {
		if (mNativePtr != 0) {
			nativeSetBrightness(mNativePtr, mBrightnessDef);
		}
	}

	@Override
	public synchronized void setContrast(final int contrast) {
		if (mNativePtr != 0) {
			// Unlike the other setters, this one refreshes the contrast limits before mapping the
			// percentage.
			nativeUpdateContrastLimit(mNativePtr);
			final float range = Math.abs(mContrastMax - mContrastMin);
			if (range > 0.0f) {
				final int _contrast = (int)(contrast / 100.0f * range) + mContrastMin;
				nativeSetContrast(mNativePtr, _contrast);
			}
		}
	}

	@Override
	public synchronized int getContrast(final int contrast_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			// Uses the contrast limits as they are stored, with no refresh here, so its result
			// depends on an earlier setContrast or updateCameraParams call having set them.
			final float range = Math.abs(mContrastMax - mContrastMin);
			if (range > 0.0f) {
				result = (int)((contrast_abs - mContrastMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getContrast() {
		return getContrast(nativeGetContrast(mNativePtr));
	}

	@Override
	public synchronized void resetContrast() {
		if (mNativePtr != 0) {
			nativeSetContrast(mNativePtr, mContrastDef);
		}
	}

	@Override
	public synchronized void setSharpness(final int sharpness) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mSharpnessMax - mSharpnessMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the sharpness limits; a zero range
				// leaves the device unchanged.
				final int _sharpness = (int)(sharpness / 100.0f * range) + mSharpnessMin;
				nativeSetSharpness(mNativePtr, _sharpness);
			}
		}
	}

	@Override
	public synchronized int getSharpness(final int sharpness_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateSharpnessLimit(mNativePtr);
			final float range = Math.abs(mSharpnessMax - mSharpnessMin);
			if (range > 0.0f) {
				result = (int)((sharpness_abs - mSharpnessMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getSharpness() {
		return getSharpness(nativeGetSharpness(mNativePtr));
	}

	@Override
	public synchronized void resetSharpness() {
		if (mNativePtr != 0) {
			nativeSetSharpness(mNativePtr, mSharpnessDef);
		}
	}

	@Override
	public synchronized void setGain(final int gain) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mGainMax - mGainMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the gain limits.
				final int _gain = (int)(gain / 100.0f * range) + mGainMin;
				nativeSetGain(mNativePtr, _gain);
			}
		}
	}

	@Override
	public synchronized int getGain(final int gain_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateGainLimit(mNativePtr);
			final float range = Math.abs(mGainMax - mGainMin);
			if (range > 0.0f) {
				// Truncation toward zero applies, so any absolute value below the next whole
				// percent reports the lower one.
				result = (int)((gain_abs - mGainMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getGain() {
		return getGain(nativeGetGain(mNativePtr));
	}

	@Override
	public synchronized void resetGain() {
		if (mNativePtr != 0) {
			nativeSetGain(mNativePtr, mGainDef);
		}
	}

	@Override
	public synchronized void setGamma(final int gamma) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mGammaMax - mGammaMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the gamma limits.
				final int _gamma = (int)(gamma / 100.0f * range) + mGammaMin;
				nativeSetGamma(mNativePtr, _gamma);
			}
		}
	}

	@Override
	public synchronized int getGamma(final int gamma_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateGammaLimit(mNativePtr);
			final float range = Math.abs(mGammaMax - mGammaMin);
			if (range > 0.0f) {
				result = (int)((gamma_abs - mGammaMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getGamma() {
		return getGamma(nativeGetGamma(mNativePtr));
	}

	@Override
	public synchronized void resetGamma() {
		if (mNativePtr != 0) {
			nativeSetGamma(mNativePtr, mGammaDef);
		}
	}

	@Override
	public synchronized void setSaturation(final int saturation) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mSaturationMax - mSaturationMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the saturation limits.
				final int _saturation = (int)(saturation / 100.0f * range) + mSaturationMin;
				nativeSetSaturation(mNativePtr, _saturation);
			}
		}
	}

	@Override
	public synchronized int getSaturation(final int saturation_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateSaturationLimit(mNativePtr);
			final float range = Math.abs(mSaturationMax - mSaturationMin);
			if (range > 0.0f) {
				result = (int)((saturation_abs - mSaturationMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getSaturation() {
		return getSaturation(nativeGetSaturation(mNativePtr));
	}

	@Override
	public synchronized void resetSaturation() {
		if (mNativePtr != 0) {
			nativeSetSaturation(mNativePtr, mSaturationDef);
		}
	}

	@Override
	public synchronized void setHue(final int hue) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mHueMax - mHueMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the hue limits.
				final int _hue = (int)(hue / 100.0f * range) + mHueMin;
				nativeSetHue(mNativePtr, _hue);
			}
		}
	}

	@Override
	public synchronized int getHue(final int hue_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateHueLimit(mNativePtr);
			final float range = Math.abs(mHueMax - mHueMin);
			if (range > 0.0f) {
				result = (int)((hue_abs - mHueMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getHue() {
		return getHue(nativeGetHue(mNativePtr));
	}

	@Override
	public synchronized void resetHue() {
		if (mNativePtr != 0) {
			nativeSetHue(mNativePtr, mHueDef);
		}
	}

	@Override
	public void setPowerlineFrequency(final int frequency) {
		if (mNativePtr != 0) {
			// The frequency value goes to the native side as it is, with no percentage mapping.
			nativeSetPowerlineFrequency(mNativePtr, frequency);
		}
	}

	@Override
	public int getPowerlineFrequency() {
		return nativeGetPowerlineFrequency(mNativePtr);
	}

	@Override
	public synchronized void setZoom(final int zoom) {
		if (mNativePtr != 0) {
			final float range = Math.abs(mZoomMax - mZoomMin);
			if (range > 0.0f) {
				// Same percentage mapping as setFocus, using the zoom limits; 0 maps to the
				// minimum zoom and 100 to min plus the full range.
				final int _zoom = (int)(zoom / 100.0f * range) + mZoomMin;
				nativeSetZoom(mNativePtr, _zoom);
			}
		}
	}

	@Override
	public synchronized int getZoom(final int zoom_abs) {
		int result = 0;
		if (mNativePtr != 0) {
			nativeUpdateZoomLimit(mNativePtr);
			final float range = Math.abs(mZoomMax - mZoomMin);
			if (range > 0.0f) {
				result = (int)((zoom_abs - mZoomMin) * 100.0f / range);
			}
		}
		return result;
	}

	@Override
	public synchronized int getZoom() {
		return getZoom(nativeGetZoom(mNativePtr));
	}

	@Override
	public synchronized void resetZoom() {
		if (mNativePtr != 0) {
			// Writes the stored zoom default directly as an absolute value.
			nativeSetZoom(mNativePtr, mZoomDef);
		}
	}

	@Override
	public synchronized void updateCameraParams() {
		if (mNativePtr != 0) {
			// Each mask is queried only while it is still 0. The limit refreshes run only in the
			// call where both masks become non-zero, and after that further calls do nothing until
			// close zeroes them. If one query returns 0, the next call retries just that one.
			if ((mControlSupports == 0) || (mProcSupports == 0)) {
				if (mControlSupports == 0) {
					mControlSupports = nativeGetCtrlSupports(mNativePtr);
				}
				if (mProcSupports == 0) {
					mProcSupports = nativeGetProcSupports(mNativePtr);
				}
				if ((mControlSupports != 0) && (mProcSupports != 0)) {
					nativeUpdateBrightnessLimit(mNativePtr);
					nativeUpdateContrastLimit(mNativePtr);
					nativeUpdateSharpnessLimit(mNativePtr);
					nativeUpdateGainLimit(mNativePtr);
					nativeUpdateGammaLimit(mNativePtr);
					nativeUpdateSaturationLimit(mNativePtr);
					nativeUpdateHueLimit(mNativePtr);
					nativeUpdateZoomLimit(mNativePtr);
					nativeUpdateWhiteBlanceLimit(mNativePtr);
					nativeUpdateFocusLimit(mNativePtr);
				}
			}
		} else {
			// Without a native object both masks are reset, so a later call with a live handle
			// queries them again.
			mControlSupports = mProcSupports = 0;
		}
	}

	// The long first argument is the handle returned by nativeCreate. The lifecycle and
	// nativeUpdate*Limit methods are instance methods, so the native side receives this object;
	// the static getters and setters receive only the handle.
	private final native long nativeCreate(final AssetManager assetManager, final String storage);
	private final native int nativeConnect(long id_camera, final String device_name, final int venderId, final int productId, final int fileDescriptor);
	private final native int nativeDisConnect(long id_camera);
	private final native void nativeDestroy(long id_camera);
	private static final native int nativeSetPreviewSize(long id_camera, final int previewMode, final int width, final int height, final int min_fps, final int max_fps);
	private static final native int nativeStartPreview(long id_camera, final boolean smaller_packet_size);
	private static final native int nativeStopPreview(long id_camera);
	private static final native int nativeSetCaptureDisplay(long id_camera, final Surface surface, final int captureFormat);
	private static final native int nativeSetPreviewDisplay(long id_camera, final Surface surface, boolean low_reso);
	private static final native int nativeSetRotation(long previewRef, final float rotate);
	private static final native int nativeSetEncoder(long id_camera, final Encoder encoder);
	private static final native String nativeGetSupportedSize(long id_camera);
	private static final native String nativeGetCurrentStream(long id_camera);	// not used on java layer
	private static final native long nativeGetCtrlSupports(long id_camera);
	private static final native long nativeGetProcSupports(long id_camera);

	private static final native int nativeSetAutoFocus(long id_camera, final boolean autofocus);
	private static final native int nativeGetAutoFocus(long id_camera);
	private static final native int nativeSetFocus(long id_camera, final int focus);
	private static final native int nativeGetFocus(long id_camera);
	private final native int nativeUpdateFocusLimit(long id_camera);

	private static final native int nativeSetAutoWhiteBlance(long id_camera, final boolean autoWhiteBlance);
	private static final native int nativeGetAutoWhiteBlance(long id_camera);
	private static final native int nativeSetWhiteBlance(long id_camera, final int whiteBlance);
	private static final native int nativeGetWhiteBlance(long id_camera);
	private final native int nativeUpdateWhiteBlanceLimit(long id_camera);

	private static final native int nativeSetSharpness(long id_camera, final int sharpness);
	private static final native int nativeGetSharpness(long id_camera);
	private final native int nativeUpdateSharpnessLimit(long id_camera);

	private static final native int nativeSetGamma(long id_camera, final int gamma);
	private static final native int nativeGetGamma(long id_camera);
	private final native int nativeUpdateGammaLimit(long id_camera);

	private static final native int nativeSetContrast(long id_camera, final int contrast);
	private static final native int nativeGetContrast(long id_camera);
	private final native int nativeUpdateContrastLimit(long id_camera);

	private static final native int nativeSetBrightness(long id_camera, final int brightness);
	private static final native int nativeGetBrightness(long id_camera);
	private final native int nativeUpdateBrightnessLimit(long id_camera);

	private static final native int nativeSetSaturation(long id_camera, final int saturation);
	private static final native int nativeGetSaturation(long id_camera);
	private final native int nativeUpdateSaturationLimit(long id_camera);

	private static final native int nativeSetHue(long id_camera, final int hue);
	private static final native int nativeGetHue(long id_camera);
	private final native int nativeUpdateHueLimit(long id_camera);

	private static final native int nativeSetExposureMode(long id_camera, final int exposureMode);
	private static final native int nativeGetExposureMode(long id_camera);

	private static final native int nativeSetPowerlineFrequency(long id_camera, final int frequency);
	private static final native int nativeGetPowerlineFrequency(long id_camera);

	private static final native int nativeSetZoom(long id_camera, final int zoom);
	private static final native int nativeGetZoom(long id_camera);
	private final native int nativeUpdateZoomLimit(long id_camera);

	private static final native int nativeSetGain(long id_camera, final int gain);
	private static final native int nativeGetGain(long id_camera);
	private final native int nativeUpdateGainLimit(long id_camera);

	private static final native int nativeSetCaptureDir(long id_camera, final String path);
	private static final native int nativeTakePicture(long id_camera, final String filepath, int width, int height);

	// Called by getDescriptor with the device ids, its file descriptor and the target path the
	// descriptor text is written to.
	private static final native int nativeOutputDescriptor(long id_camera, final int venderId, final int productId, final int fileDescriptorHandle, final String path);
}
