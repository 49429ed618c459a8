/*
 * Static helpers that compare the running API level with fixed thresholds. Each returns true on
 * its level and on any later one.
 */
package com.serenegiant.utils;

import android.os.Build;

/**
 * 実行中のAndroidのAPIレベルを確認するためのヘルパー
 */
public final class BuildCheck {
	/** API >= 17 */
	public static boolean isJellyBeanMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/** API >= 18 */
	public static boolean isJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** API >= 18 */
	public static boolean isAndroid4_3() {
		// Same check as isJellyBeanMR2, under another name.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** API >= 19 */
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** API >= 21 */
	public static boolean isAndroid5() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
