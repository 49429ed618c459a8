/*
 * Declares the app-wide settings store. It covers global options such as preview quality, audio,
 * screen rotation and auto start, plus per-device DeviceSetting records fetched by UsbDevice. load
 * takes the Activity to read from, and isLoaded and reload go with it. Separate save overloads
 * cover the global values and a single device record.
 */
package com.serenegiant.cameracommon;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

/**
 * アプリの設定値へアクセスするためのインターフェース
 */
public interface ISettings {
	public void load(final Activity activity);
	public boolean isFirstTime();
	public boolean isToolsVisible();
	public void setToolsVivisble(final boolean visible);
	public int getPreviewQuality();
	public int getPreferVideoMode();
	public boolean isCaptureAlign16();
	public String getUseAlways();
	public void setUseAlways(final UsbDevice device);
	public boolean useSmallerPacket();
	public boolean useOldBackend();
	public boolean getTerminateOnStopPreview();
	public boolean autoStartOnConnect();
	public int getPowerlineFrequency();
	public int getAudioSource();
	public int getAudioChannels();
	public int getBrightnessTimeout();
	public void setBrightnessTimeout(final int timeout);
	public int getScreenRotation();
	public void setScreenRotation(final int rotation);
	public boolean preferSD();
	public int getVideoBitrate();
	public boolean useAudioMonitor();
	public boolean needOutputDescriptor();
	public DeviceSetting getSetting(final UsbDevice device);
	public boolean isLoaded();
	public void reload();
	public void save();
	public void save(final DeviceSetting setting);
}
