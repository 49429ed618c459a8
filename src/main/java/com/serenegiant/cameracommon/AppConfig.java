/*
 * Maps the running package name to its index in a fixed list of three known packages and caches
 * that index in a static field on first use. The pro flag and the SharedPreferences file name are
 * both derived from that index. Every accessor calls init first, so callers need no setup step.
 */
package com.serenegiant.cameracommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppConfig {
	public static final String PREF_NAME = "UsbWebCamera";
	public static final String PREF_NAME_PRO = "UsbWebCameraPro";
	public static final String PREF_NAME_STREAMER = "UVCStreamer";

	private static final String PACKAGES[] = {
		"com.serenegiant.usbwebcamera",
		"com.serenegiant.usbwebcamerapro",
		"com.serenegiant.uvcstreamer",
	};
	private static final String PREFS[] = {
		PREF_NAME,
		PREF_NAME_PRO,
		PREF_NAME_STREAMER,
	};

	/**
	 * Stays -1 until init finds a match. An unknown package or a failed lookup leaves it at -1, so
	 * init tries the lookup again on each later call.
	 */
	private static int appType = -1;

	public static final boolean isProVersion(final Context context) {
		init(context);
		return appType == 1;
	}

	static int getAppType(final Context context) {
		init(context);
		return appType;
	}

	private static void init(final Context context) {
		if (appType < 0) {
			PackageInfo pi = null;
			try {
				pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (pi != null) {
				int index = -1;
				for (final String pack: PACKAGES) {
					index++;
					if (pack.equals(pi.packageName)) {
						appType = index;
						break;
					}
				}
			}
		}
	}

	/**
	 * get preference name for SharedPreferences to store setting values
	 */
	public static final String getPrefName(final Context context) {
		init(context);
		// Example: the pro package gives index 1, so the name is "UsbWebCameraPro"; a package that
		// matches nothing falls back to "UVC".
		return (appType >= 0) && (appType < PREFS.length) ? PREFS[appType] : "UVC";
	}

	/**
	 * get saved screen rotation setting
	 * @param context
	 */
	public int getScreenRotation(final Context context) {
		int result = 0;
		SharedPreferences pref
			= context.getSharedPreferences(getPrefName(context),
				Context.MODE_PRIVATE);
		if (pref != null)
			try {
				// The rotation is saved as a string, so a non-numeric value throws here and the
				// catch falls back to 0.
				result = Integer.parseInt(pref.getString(
						"SCREEN_ROTATION", Integer.toString(0)) );
			} catch (final Exception e) {
				result = 0;
			}
		return result;
	}
}
