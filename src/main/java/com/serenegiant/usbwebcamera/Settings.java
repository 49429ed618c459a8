/*
 * Keeps the app-wide and per-USB-device camera settings in a Fragment that survives rotation,
 * backed by the SharedPreferences named by AppConfig.getPrefName. Settings are read once on
 * attach, or again on reload, into instance fields and into static fields of CameraConfig and
 * VideoConfig. They are written back in onPause and by the explicit save calls. Per-device
 * settings live in mDevices, keyed by DeviceSetting.getDeviceName, and are stored as indexed keys
 * (DEVICE_KEY0, EXPOSUREMODE0, …) with DEVICENUM as the count, so load and save must keep the same
 * key names and index scheme.
 */
package com.serenegiant.usbwebcamera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.serenegiant.cameracommon.AppConfig;
import com.serenegiant.cameracommon.CameraConfig;
import com.serenegiant.cameracommon.DeviceSetting;
import com.serenegiant.cameracommon.ISettings;
import com.serenegiant.utils.BuildCheck;
import com.serenegiant.video.VideoConfig;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * アプリの設定を保持するためのFragment
 * Fragmentの形をとっているのは回転で破棄されないようするため
 */
public final class Settings extends Fragment implements ISettings {
	/**
	 * Stored under SETTING_VERSION on every load and save; load compares the previously stored
	 * value against 2 to decide whether to migrate useOldBackend.
	 */
	private static final int SETTING_VERSION = 2;

	/** このアプリを初めて使うかどうか */
	private boolean isFirstTime;
	/** ツールバーの開閉状態 */
	private boolean isToolsVisible;
	/** プレビューサイズ */
	private int previewQuality;

	/** 画像サイズを16の倍数に合わせるかどうか */
	private boolean captureAlign16;
	/** 前回使ったデバイスを常に使うかどうか */
	private boolean useAlways;
	/** 自動接続するデバイスのキー文字列 */
	private String useAlwaysKey;
	/** USB機器に接続した時に自動的にプレビューを开始するかどうか */
	private boolean autoStartOnConnect;
	/** 転送パケットサイズを縮小するかどうか */
	private boolean useSmallerPacket;
	/** 旧方式の転送方式を使うかどうか */
	private boolean useOldBackend;
	/**
	 * Version read from preferences before load overwrites it; 0 when the key has never been
	 * written.
	 */
	private int settingVersion;
	/** プレビュー停止時に終了するかどうか */
	private boolean terminateOnStopPreview;
	/** ちらつき低減のための電源周波数 */
	private int powerlineFrequency;
	/** スクリーンの明るさを変えるためのタイムアウト時間 */
	private int brightnessTimeout = -1;
	/** 画面回転指定 */
	private int screenRotation = 0;
	/** 音声モニターを使うかどうか */
	private boolean useAudioMonitor;
	/** 録音時に使う音声ソースの種類 */
	private int audioSource = 0;
	private int preferVideoMode;
	/**
	 * Written under OUTPUT_DESCRIPTOR by save and cleared by needOutputDescriptor after being read
	 * once.
	 */
	private boolean outputDescriptor;

	private boolean preferUseSD;
	/**
	 * Held in units of 1024, defaulting to 400, so getVideoBitrate reports 400 * 1024 = 409600.
	 */
	private int videoBitrate;

	/**
	 * USBデバイスごとのカメラ設定保持用のオブジェクトのHashMap<br>
	 * キーはDeviceSetting.getDeviceNameで取得する文字列
	 */
    public final ConcurrentHashMap<String, DeviceSetting> mDevices
    	= new ConcurrentHashMap<String, DeviceSetting>();
	/** 設定情報が読込済みかどうか */
	private boolean isLoaded;

	public Settings() {
        // Retaining the instance keeps the fields and mDevices across configuration changes, so
        // isLoaded stays true and onAttach does not re-read preferences.
        setRetainInstance(true);	// ★画面回転時も再生成しないようにする
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		load(activity);
	}

	@Override
	public void load(final Activity activity) {
		if (!isLoaded) {
			final SharedPreferences pref
				= activity.getSharedPreferences(AppConfig.getPrefName(activity), Context.MODE_PRIVATE);
			load(pref);
			// On first run, saving at once persists the defaults and sets FIRSTTIME to false, so
			// the next launch no longer reports a first run.
			if (isFirstTime) {
				save(pref);
			}
		}
	}

	@Override
    public void onPause() {
		final Activity activity = getActivity();
		final SharedPreferences pref
			= activity.getSharedPreferences(AppConfig.getPrefName(activity), Context.MODE_PRIVATE);
		save(pref);
    	super.onPause();
	}

	@Override
	public boolean isFirstTime() {
		return isFirstTime;
	}

	@Override
	public boolean isToolsVisible() {
		return isToolsVisible;
	}

	@Override
	public int getPreviewQuality() {
		return previewQuality;
	}

	@Override
	public int getPreferVideoMode() {
		return preferVideoMode;
	}

	@Override
	public boolean isCaptureAlign16() {
		return captureAlign16;
	}

	@Override
	public String getUseAlways() {
		// Returns the remembered device key only while the always-use option is on; otherwise
		// null, even if a key is stored.
		return useAlways ? useAlwaysKey : null;
	}

	@Override
	public void setUseAlways(final UsbDevice device) {
		// When the always-use option is off, the call is ignored and the previous key stays.
		if (useAlways) {
			useAlwaysKey = DeviceSetting.getDeviceName(device);
		}
	}

	@Override
	public boolean useSmallerPacket() {
		return useSmallerPacket;
	}

	@Override
	public boolean useOldBackend() {
		return useOldBackend;
	}

	@Override
	public boolean getTerminateOnStopPreview() {
		return terminateOnStopPreview;
	}

	@Override
	public boolean autoStartOnConnect() {
		return autoStartOnConnect;
	}

	@Override
	public int getPowerlineFrequency() {
		return powerlineFrequency;
	}

	@Override
	public int getAudioSource() {
		return audioSource;
	}

	@Override
	public int getAudioChannels() {
		// Recording is always mono.
		return 1;
	}

	@Override
	public void setToolsVivisble(final boolean visible) {
		isToolsVisible = visible;
	}

	@Override
	public int getBrightnessTimeout() {
		return brightnessTimeout;
	}

	@Override
	public void setBrightnessTimeout(final int timeout) {
		brightnessTimeout = timeout;
	}

	@Override
	public int getScreenRotation() {
		return screenRotation;
	}

	@Override
	public void setScreenRotation(final int rotation) {
		screenRotation = rotation;
	}

	@Override
	public boolean preferSD() {
		return preferUseSD;
	}

	@Override
	public int getVideoBitrate() {
		// Converts the stored value to the unit used by callers, e.g. 400 becomes 409600.
		return videoBitrate * 1024;
	}

	@Override
	public boolean useAudioMonitor() {
		return useAudioMonitor;
	}

	/** 値を返すと同時にフラグをクリアする */
	@Override
	public boolean needOutputDescriptor() {
		final boolean result = outputDescriptor;
		// One-shot flag: a second call returns false until the flag is set again.
		outputDescriptor = false;
		return result;
	}

	@Override
	public synchronized DeviceSetting getSetting(final UsbDevice device) {
		// Creates and registers an empty DeviceSetting the first time a device is seen, so that
		// device is written by the next save; synchronized so concurrent callers get the same
		// instance.
		final String key = DeviceSetting.getDeviceName(device);
		DeviceSetting result = mDevices.get(key);
		if (result == null) {
			result = new DeviceSetting(key);
	    	mDevices.put(key, result);
		}
		return result;
	}

	@Override
    public synchronized boolean isLoaded() {
    	return isLoaded;
    }

	@Override
    public synchronized void reload() {
    	// Unlike load(Activity), this reads unconditionally, replacing fields and mDevices with
    	// the stored values and discarding unsaved in-memory changes; it does nothing while
    	// detached.
    	final Activity activity = getActivity();
		if (activity != null) {
			final SharedPreferences pref
				= activity.getSharedPreferences(AppConfig.getPrefName(activity), Context.MODE_PRIVATE);
			load(pref);
		}
    }

	/**
	 * Values under these keys are stored as strings, so they are parsed here; a missing key yields
	 * the default, and any failure (unparsable text, or a value not stored as a String) also falls
	 * back to the default, e.g. "abc" gives defaultValue.
	 */
	private int getInteger(final SharedPreferences pref, final String key, final int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(pref.getString(key, Integer.toString(defaultValue)));
		} catch (final Exception e) {}
		return result;
	}

    /**
     * Same string-parsing fallback as getInteger, for long values.
     */
    private long getLong(final SharedPreferences pref, final String key, final long defaultValue) {
    	long result = defaultValue;
    	try {
			result = Long.parseLong(pref.getString(key, Long.toString(defaultValue)));
		} catch (final Exception e) {}
    	return result;
    }

    /**
     * Passed to VideoConfig.setVideoConfig; it returns false for every frame size mode.
     */
    private final VideoConfig.IVideoConfigValidator
	mValidator = new VideoConfig.IVideoConfigValidator() {
		@Override
		public boolean validate(final int frame_size_mode) {
			return false;
		}
	};

	private synchronized void load(final SharedPreferences pref) {
    	// Stays false until every field and device entry has been read, so an exception midway
    	// leaves isLoaded false.
    	isLoaded = false;
		isFirstTime = pref.getBoolean("FIRSTTIME", true);
		settingVersion = pref.getInt("SETTING_VERSION", 0);
		// The stored version is read before this overwrite, so the migration check below still
		// sees the old value on this load.
		pref.edit().putInt("SETTING_VERSION", SETTING_VERSION).commit();
		isToolsVisible = pref.getBoolean("TOOLSVISIBLE", true);
		// The default comes from the legacy LOW_RESOLUTION flag (true gives 1, false gives 2) and
		// is used only when PREVIEW_QUALITY is absent or unparsable.
		previewQuality = getInteger(pref, "PREVIEW_QUALITY", pref.getBoolean("LOW_RESOLUTION", false) ? 1 : 2);
		captureAlign16 = pref.getBoolean("CAPTURE_ALIGN16", false);
		useAlways = pref.getBoolean("USEALWAYS", false);
		// The key is read only when the option is on, matching getUseAlways.
		useAlwaysKey = useAlways ? pref.getString("USEALWAYS_KEY", null) : null;
		useSmallerPacket = pref.getBoolean("SMALLPACKET", false);
		useOldBackend = pref.getBoolean("USE_OLD_BACKEND", true);
		// Settings older than version 2 ignore the stored flag and choose the backend from the
		// running Android version.
		if (settingVersion < 2) {
			// 旧バージョンの設定の場合はAndroid5未満の時だけ旧方式を使う
			useOldBackend = !BuildCheck.isAndroid5();
		}
		// Publishes the flag through the static CameraConfig field so code without this object
		// sees the same choice.
		CameraConfig.useOldBackend = useOldBackend();
		terminateOnStopPreview = pref.getBoolean("TERMINATE_ON_STOP", false);
		autoStartOnConnect = pref.getBoolean("AUTOSTART_ON_CONNECT", true);
		powerlineFrequency = getInteger(pref, "POWERLINE_FREQENCY", -1);
		audioSource = getInteger(pref, "AUDIO_SOURCE", 0);
		useAudioMonitor = pref.getBoolean("USE_AUDIO_MONITOR", true);
		preferVideoMode = getInteger(pref, "PREFER_VIDEO_MODE", 0);
		// Normalizes the audio source: MIC is kept, other values below 100 become -1, and values
		// of 100 or more pass through. For example, the default 0 becomes -1, 1 (MIC) stays 1, and
		// 150 stays 150.
		switch (audioSource) {
		case MediaRecorder.AudioSource.MIC:
			break;
		default:
			if (audioSource < 100) {
				audioSource = -1;
			}
		}
		brightnessTimeout = getInteger(pref, "BRIGHTNESS_TIMEOUT", -1);
		screenRotation = getInteger(pref, "SCREEN_ROTATION", 0);
		// Number of indexed device entries to read; indices 0 to num-1 are used.
		final int num = pref.getInt("DEVICENUM", 0);
		// Also serves as the fallback videoSize for each device that has no stored value of its
		// own.
		final int frame_size_mode = getInteger(pref, "VIDEO_SIZE", 0);
		VideoConfig.setVideoConfig(frame_size_mode, mValidator);
		CameraConfig.maxFps = pref.getInt("FPS_MAX", 30);
		VideoConfig.captureFps = pref.getInt("VIDEO_FPS", 15);
		// Stored in seconds and held in milliseconds: the default 30 becomes 30000.
		VideoConfig.maxDuration = getLong(pref, "MAX_DURATION", 30) * 1000;
		// Multiplying by 1000L makes the product a long, so a large stored interval cannot
		// overflow int; 60 becomes 60000.
		VideoConfig.repeatInterval = getInteger(pref, "REPEAT_INTERVAL", 60) * 1000L;
		VideoConfig.maxRepeats = pref.getInt("REPEAT_COUNT", 3);
		preferUseSD = pref.getBoolean("PREFER_USE_SD", false);
		videoBitrate = pref.getInt("VIDEO_BITRATE", 400);

		// デバイス情報の取得
    	mDevices.clear();
    	String key;
		for (int i = 0; i < num; i++) {
			key = pref.getString("DEVICE_KEY" + i, null);
			// Empty or missing keys are skipped; if a key appears twice, only the first entry is
			// kept.
			if (TextUtils.isEmpty(key)) continue;
			DeviceSetting setting = mDevices.get(key);
			if (setting == null) {
				setting = new DeviceSetting(key);

				// Integer.MIN_VALUE is the default for every numeric camera control here, marking
				// it as never stored.
				setting.exposureMode = pref.getInt("EXPOSUREMODE" + i, Integer.MIN_VALUE);
				setting.autoFocus = pref.getBoolean("AUTOFOCUS" + i, true);
				setting.focus = pref.getInt("FOCUS" + i, Integer.MIN_VALUE);
				setting.autoWhiteBlance = pref.getBoolean("AUTOWB" + i, true);
				setting.whiteBlance = pref.getInt("WB" + i, Integer.MIN_VALUE);
				setting.brightness = pref.getInt("BRIGHTNESS" + i, Integer.MIN_VALUE);
				setting.contrast = pref.getInt("CONTRAST" + i, Integer.MIN_VALUE);
				setting.sharpness = pref.getInt("SHARPNESS" + i, Integer.MIN_VALUE);
				setting.gain = pref.getInt("GAIN" + i, Integer.MIN_VALUE);
				setting.gamma = pref.getInt("GAMMA" + i, Integer.MIN_VALUE);
				setting.saturation = pref.getInt("SATURATION" + i, Integer.MIN_VALUE);
				setting.hue = pref.getInt("HUE" + i, Integer.MIN_VALUE);
				setting.zoom = pref.getInt("ZOOM" + i, Integer.MIN_VALUE);
				// The modulo keeps stored non-negative values in 0 to 3, e.g. 5 becomes 1.
				setting.mirror = pref.getInt("MIRROR" + i, 0) % 4;
				// Falls back to a device-independent FRAME_TYPE key before 0; the modulo keeps
				// non-negative values in 0 to 1.
				setting.frameType = pref.getInt("FRAME_TYPE" + i, pref.getInt("FRAME_TYPE", 0)) % 2;
				setting.videoSize = pref.getInt("VIDEO_SIZE" + i, frame_size_mode);
				setting.supportedSize = pref.getString("SUPPORTED_SIZE" + i, null);
				setting.lastVideoType = pref.getInt("VIDEO_TYPE" + i, -1);
				setting.lastVideoSizeIndex = pref.getInt("VIDEO_SIZE_INDEX" + i, -1);
				setting.lastStillSizeIndex = pref.getInt("STILL_SIZE_INDEX" + i, -1);

		    	mDevices.put(key, setting);
			}
		}
		isLoaded = true;
    }

	@Override
    public void save() {
    	final Activity activity = getActivity();
		if (activity != null) {
			final SharedPreferences pref
				= activity.getSharedPreferences(AppConfig.getPrefName(activity), Context.MODE_PRIVATE);
			save(pref);
		}
    }

	@Override
    public void save(final DeviceSetting new_setting) {
    	// Copies into the existing entry only; a setting whose key is not already in mDevices is
    	// not added. General settings are saved even when new_setting is null.
    	if ((new_setting != null) && !TextUtils.isEmpty(new_setting.deviceKey)) {
			final DeviceSetting setting = mDevices.get(new_setting.deviceKey);
			if (setting != null) {
				setting.set(new_setting);
			}
    	}
    	final Activity activity = getActivity();
		if (activity != null) {
			final SharedPreferences pref
				= activity.getSharedPreferences(AppConfig.getPrefName(activity), Context.MODE_PRIVATE);
			save(pref);
		}
    }

    /**
     * Mirrors the keys read by load; values that load parses with getInteger or getLong are
     * written as strings so the parsing succeeds.
     */
    private void save(final SharedPreferences pref) {
    	final SharedPreferences.Editor editor = pref.edit();
    	// 一般設定
		editor.putBoolean("TOOLSVISIBLE", isToolsVisible);
		editor.putString("PREVIEW_QUALITY", Integer.toString(previewQuality));
		editor.putBoolean("CAPTURE_ALIGN16", captureAlign16);
		editor.putBoolean("USEALWAYS", useAlways);
		editor.putString("USEALWAYS_KEY", useAlwaysKey);
		editor.putBoolean("SMALLPACKET", useSmallerPacket);
		editor.putBoolean("USE_OLD_BACKEND", useOldBackend);
		editor.putBoolean("TERMINATE_ON_STOP", terminateOnStopPreview);
		editor.putBoolean("AUTOSTART_ON_CONNECT", autoStartOnConnect);
		editor.putString("POWERLINE_FREQENCY", Integer.toString(powerlineFrequency));
		editor.putString("AUDIO_SOURCE", Integer.toString(audioSource));
		editor.putString("PREFER_VIDEO_MODE", Integer.toString(preferVideoMode));
		editor.putString("BRIGHTNESS_TIMEOUT", Integer.toString(brightnessTimeout));
		editor.putString("SCREEN_ROTATION", Integer.toString(screenRotation));
		// FPS/画像サイズ関係
		editor.putString("VIDEO_SIZE", Integer.toString(VideoConfig.getCurrentConfigIndex()));
		editor.putInt("FPS_MAX", CameraConfig.maxFps);
		editor.putInt("VIDEO_FPS", VideoConfig.captureFps);
		// Converts milliseconds back to seconds, e.g. 30000 is stored as "30".
		editor.putString("MAX_DURATION", Long.toString(VideoConfig.maxDuration / 1000));
		editor.putString("REPEAT_INTERVAL", Long.toString(VideoConfig.repeatInterval / 1000));
		editor.putInt("REPEAT_COUNT", VideoConfig.maxRepeats);
		editor.putBoolean("OUTPUT_DESCRIPTOR", outputDescriptor);
		editor.putBoolean("PREFER_USE_SD", preferUseSD);
		// 個別デバイス情報
		final Set<String> keys = ((AbstractMap<String, DeviceSetting>) mDevices).keySet();
    	final int num = keys != null ? keys.size() : 0;
    	if ((keys != null) && (num > 0)) {
    		// The index advances only for entries actually written, keeping the DEVICE_KEY indices
    		// contiguous from 0.
    		int i = 0;
    		editor.putInt("DEVICENUM", num);
    		DeviceSetting setting;
    		for (final String key: keys) {
    			setting = mDevices.get(key);
    			if (setting != null) {
    				editor.putString("DEVICE_KEY" + i, key)
		    			.putInt("EXPOSUREMODE" + i, setting.exposureMode)
		    			.putBoolean("AUTOFOCUS" + i, setting.autoFocus)
		    			.putInt("FOCUS" + i, setting.focus)
		    			.putBoolean("AUTOWB" + i, setting.autoWhiteBlance)
    					.putInt("WB" + i, setting.whiteBlance)
		    			.putInt("BRIGHTNESS" + i, setting.brightness)
		    			.putInt("CONTRAST" + i, setting.contrast)
		    			.putInt("SHARPNESS" + i, setting.sharpness)
		    			.putInt("GAIN" + i, setting.gain)
		    			.putInt("GAMMA" + i, setting.gamma)
		    			.putInt("SATURATION" + i, setting.saturation)
		    			.putInt("HUE" + i, setting.hue)
		    			.putInt("ZOOM" + i, setting.zoom)
		    			.putInt("MIRROR" + i, setting.mirror)
		    			.putInt("FRAME_TYPE" + i, setting.frameType)
		    			.putInt("VIDEO_SIZE" + i, setting.videoSize)
		    			.putString("SUPPORTED_SIZE" + i, TextUtils.isEmpty(setting.supportedSize) ? "" : setting.supportedSize)
		    			.putInt("VIDEO_TYPE" + i, setting.lastVideoType)
		    			.putInt("VIDEO_SIZE_INDEX" + i, setting.lastVideoSizeIndex)
		    			.putInt("STILL_SIZE_INDEX" + i, setting.lastStillSizeIndex)
    				.apply();
    				i++;
    			}
    		}
    	} else {
			// With no devices the count is 0, so load reads no device entries even if older
			// indexed keys remain stored.
			editor.putInt("DEVICENUM", 0);
    	}
		// Any save ends first-run status.
		editor.putBoolean("FIRSTTIME", false);	// 初回起動フラグをfalseにする
		editor.putInt("SETTING_VERSION", SETTING_VERSION);
		editor.apply();
    }

}
