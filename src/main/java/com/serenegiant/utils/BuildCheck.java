package com.serenegiant.utils;

import android.os.Build;

/**
 * 実行中のAndroidのAPIレベルを確認するためのヘルパー
 */
public final class BuildCheck {
	/** API >= 17 */
	public static boolean isJellyBeanMr1() {
		return Build.VERSION.SDK_INT >= 17;
	}

	/** API >= 18 */
	public static boolean isJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= 18;
	}

	/** API >= 18 */
	public static boolean isAndroid4_3() {
		return Build.VERSION.SDK_INT >= 18;
	}

	/** API >= 19 */
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/** API >= 21 */
	public static boolean isAndroid5() {
		return Build.VERSION.SDK_INT >= 21;
	}
}
