/*
 * Base for a UVC camera backend. Subclasses implement opening, preview, capture and the get, set
 * and reset methods for each control, while this class keeps the shared state and the size
 * bookkeeping. parseSupportedSize turns the supported-size JSON from getSupportedSize into Size
 * values tagged with format type and index. getSupportedSizeList, getCurrentPreviewSize and the
 * setPreviewSize overloads taking an int or a Size all go through it. mCurrentPreviewMode indexes
 * mPreviewModes, and the request fields hold the last requested width, height and frame rates.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * UVCカメラの抽象クラス
 * 各コントロールの最小値・最大値・デフォルト値のフィールドはネイティブ側が名前で書き込むので名前・型を変えないこと
 */
public abstract class IUVCCamera {
	/**
	 * 映像サイズ
	 * type: 映像フォーマット(プレビューモード), index: そのフォーマットの対応サイズ一覧内の位置
	 */
	public static class Size {
		/**
		 * type is a format value, and index is the size's position within that format's list.
		 * index is -1 when getCurrentPreviewSize builds a Size that is not in the list.
		 */
		public final int type;
		public final int index;
		public final int width;
		public final int height;

		public Size(final int type, final int index, final int width, final int height) {
			this.type = type;
			this.index = index;
			this.width = width;
			this.height = height;
		}
	}

	protected final Context mContext;
	/**
	 * Format types the camera may use, in the order that mCurrentPreviewMode indexes them.
	 */
	protected final int[] mPreviewModes;
	/**
	 * Native handle. Zero means the camera is not open, which isActive checks.
	 */
	protected long mNativePtr;
	protected USBMonitor.UsbControlBlock mCtrlBlock;
	/**
	 * -1 until a preview mode is chosen. getCurrentPreviewSize returns null while it is negative.
	 */
	protected int mCurrentPreviewMode = -1;
	protected String mSupportedSize;
	/**
	 * Bit masks read by checkSupportFlag: mControlSupports holds the camera terminal bits and
	 * mProcSupports the processing unit bits.
	 */
	protected long mControlSupports;
	protected long mProcSupports;
	/**
	 * Last requested preview parameters. setPreviewSize(Size) reuses the fps pair, and
	 * getAspectRatio uses the width and height.
	 */
	protected int mRequestWidth, mRequestHeight, mRequestMinFps, mResuestMaxFps;
	protected int mBrightnessMin, mBrightnessMax, mBrightnessDef;
	protected int mContrastMin, mContrastMax, mContrastDef;
	protected int mSharpnessMin, mSharpnessMax, mSharpnessDef;
	protected int mGainMin, mGainMax, mGainDef;
	protected int mGammaMin, mGammaMax, mGammaDef;
	protected int mSaturationMin, mSaturationMax, mSaturationDef;
	protected int mHueMin, mHueMax, mHueDef;
	protected int mZoomMin, mZoomMax, mZoomDef;
	protected int mWhiteBlanceMin, mWhiteBlanceMax, mWhiteBlanceDef;
	protected int mFocusMin, mFocusMax, mFocusDef;

	public IUVCCamera(final Context context, final int[] preview_modes) {
		mContext = context;
		mPreviewModes = preview_modes;
	}

	public abstract void open(final USBMonitor.UsbControlBlock ctrlBlock);
	public abstract void close();
	public abstract void destroy();
	public abstract String getDescriptor();
	public abstract String getSupportedSize();
	/**
	 * @throws IllegalArgumentException どのプレビューモードでも設定できなかった時
	 */
	public abstract void setPreviewSize(final int width, final int height, final int min_fps, final int max_fps);
	public abstract boolean setPreviewSurface(final Surface surface, final boolean low_reso);
	public abstract boolean setRotation(final float degree);
	public abstract void startPreview(final boolean smaller_packet_size);
	public abstract void stopPreview();
	public abstract String takePicture(final String output_path, int width, int height);
	public abstract void setCaptureSurface(final Surface surface, int captureFormat);
	public abstract void setEncoder(final com.serenegiant.media.Encoder encoder);
	public abstract void setAutoFocus(final boolean autoFocus);
	public abstract boolean getAutoFocus();
	public abstract void setFocus(final int focus);
	public abstract int getFocus(final int focus_abs);
	public abstract int getFocus();
	public abstract void resetFocus();
	public abstract void setAutoWhiteBlance(final boolean autoWhiteBlance);
	public abstract boolean getAutoWhiteBlance();
	public abstract void setWhiteBlance(final int whiteBlance);
	public abstract int getWhiteBlance(final int whiteBlance_abs);
	public abstract int getWhiteBlance();
	public abstract void resetWhiteBlance();
	public abstract void setBrightness(final int brightness);
	public abstract int getBrightness(final int brightness_abs);
	public abstract int getBrightness();
	public abstract void resetBrightness();
	public abstract void setContrast(final int contrast);
	public abstract int getContrast(final int contrast_abs);
	public abstract int getContrast();
	public abstract void resetContrast();
	public abstract void setSharpness(final int sharpness);
	public abstract int getSharpness(final int sharpness_abs);
	public abstract int getSharpness();
	public abstract void resetSharpness();
	public abstract void setGain(final int gain);
	public abstract int getGain(final int gain_abs);
	public abstract int getGain();
	public abstract void resetGain();
	public abstract void setGamma(final int gamma);
	public abstract int getGamma(final int gamma_abs);
	public abstract int getGamma();
	public abstract void resetGamma();
	public abstract void setSaturation(final int saturation);
	public abstract int getSaturation(final int saturation_abs);
	public abstract int getSaturation();
	public abstract void resetSaturation();
	public abstract void setHue(final int hue);
	public abstract int getHue(final int hue_abs);
	public abstract int getHue();
	public abstract void resetHue();
	public abstract void setZoom(final int zoom);
	public abstract int getZoom(final int zoom_abs);
	public abstract int getZoom();
	public abstract void resetZoom();
	public abstract void setPowerlineFrequency(final int frequency);
	public abstract int getPowerlineFrequency();
	public abstract void updateCameraParams();

	public synchronized boolean isActive() {
		// Both the native handle and the control block must be present.
		return (mNativePtr != 0) && (mCtrlBlock != null);
	}

	public synchronized boolean isEqual(final UsbDevice device) {
		// Compares with UsbDevice.equals, and is false for every device while no control block is
		// held.
		return (mCtrlBlock != null) && mCtrlBlock.getDevice().equals(device);
	}

	/**
	 * @param flag bit31が立っていればプロセッシングユニット(mProcSupports)の,
	 * 	そうでなければカメラターミナル(mControlSupports)のbmControlsのビットを指定する
	 * 	(intの定数を渡すと上位32ビットが符号拡張されるのでbit31より上は無視する)
	 */
	public synchronized boolean checkSupportFlag(final long flag) {
		// Example: 0x80000004L tests bit 2 of mProcSupports, while 0x4L tests bit 2 of
		// mControlSupports. A mask with several bits is true only if all of them are set.
		if ((flag & 0x80000000L) != 0) {
			final long mask = flag & 0x7fffffffL;
			return (mProcSupports & mask) == mask;
		} else {
			return (mControlSupports & flag) == flag;
		}
	}

	/**
	 * 現在のプレビューサイズ, プレビューサイズが決まっていなければnull
	 */
	public synchronized Size getCurrentPreviewSize() {
		if (mCurrentPreviewMode < 0) {
			return null;
		}
		// Maps the mode index to its format type, so the index must lie within mPreviewModes.
		final int type = mPreviewModes[mCurrentPreviewMode];
		for (final Size size: parseSupportedSize(getSupportedSize(), new int[] {type})) {
			// The first listed size of that type whose width and height equal the request is
			// returned.
			if ((size.width == mRequestWidth) && (size.height == mRequestHeight)) {
				return size;
			}
		}
		// When the requested size is not listed, a Size with index -1 still reports the request.
		return new Size(type, -1, mRequestWidth, mRequestHeight);
	}

	/**
	 * 使用できるプレビューモードの対応サイズ一覧
	 */
	public List<Size> getSupportedSizeList() {
		// Keeps only the types in mPreviewModes. A null mPreviewModes keeps every type, because
		// contains treats null as all.
		return parseSupportedSize(getSupportedSize(), mPreviewModes);
	}

	/**
	 * 対応サイズ文字列を解析する
	 * {"formats":[{"type":フォーマット,"size":["幅x高さ",...]},...]}
	 * @param types 含めるフォーマット, nullなら全て
	 */
	public static List<Size> parseSupportedSize(final String supportedSize, final int[] types) {
		final List<Size> result = new ArrayList<Size>();
		// Null input returns an empty list, never null.
		if (supportedSize == null) {
			return result;
		}
		try {
			final JSONArray formats = new JSONObject(supportedSize).getJSONArray("formats");
			for (int i = 0; i < formats.length(); i++) {
				final JSONObject format = formats.getJSONObject(i);
				final int type = format.getInt("type");
				// Each size's index counts within its own format, so the same index recurs across
				// types.
				if (!contains(types, type)) continue;
				final JSONArray sizes = format.getJSONArray("size");
				for (int j = 0; j < sizes.length(); j++) {
					// Example: "1280x720" splits into width 1280 and height 720. An entry without
					// x throws into the catch below.
					final String[] wh = sizes.getString(j).split("x");
					result.add(new Size(type, j, Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
				}
			}
		} catch (final Exception e) {
			// 解析できたところまでを返す
		}
		return result;
	}

	private static boolean contains(final int[] types, final int type) {
		if (types == null) {
			return true;
		}
		for (final int t: types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	public synchronized double getAspectRatio() {
		// Before any request both fields are 0, so this returns NaN.
		return mRequestWidth / (double)mRequestHeight;
	}

	/**
	 * 指定したサイズを直前に要求したフレームレートで設定する
	 * @throws IllegalArgumentException 設定できなかった時
	 */
	public void setPreviewSize(final Size size) {
		// Min and max fps come from the request fields, not from the Size.
		setPreviewSize(size.width, size.height, mRequestMinFps, mResuestMaxFps);
	}

	/**
	 * 対応サイズ一覧のindex番目のサイズを設定する
	 */
	public void setPreviewSize(final int index) {
		// The list is parsed afresh on each call. The index counts across all listed types in
		// order, not per format like Size.index.
		final List<Size> sizes = getSupportedSizeList();
		// A negative index passes this test and makes get throw. An index at or past the list size
		// does nothing.
		if (index < sizes.size()) {
			setPreviewSize(sizes.get(index));
		}
	}

	/** デフォルト値[%] */
	public int getBrightnessDef() {
		// Passes the raw default through the getter overload that takes an absolute value, as each
		// of the default accessors below does.
		return getBrightness(mBrightnessDef);
	}

	public int getContrastDef() {
		return getContrast(mContrastDef);
	}

	public int getSharpnessDef() {
		return getSharpness(mSharpnessDef);
	}

	public int getGainDef() {
		return getGain(mGainDef);
	}

	public int getGammaDef() {
		return getGamma(mGammaDef);
	}

	public int getSaturationDef() {
		return getSaturation(mSaturationDef);
	}

	public int getZoomDef() {
		return getZoom(mZoomDef);
	}
}
