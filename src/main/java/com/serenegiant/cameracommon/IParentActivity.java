/*
 * Contract a camera fragment uses to reach its activity's settings, toolbar margin and screen
 * orientation controls.
 */
package com.serenegiant.cameracommon;

/**
 * カメラ画面のFragmentが親Activityへアクセスするためのインターフェース
 */
public interface IParentActivity {
	public ISettings getSettings();
	/** ツールバーの上に空けておく余白[ピクセル] */
	public int getToolbarMargin();
	public void fixedScreenOrientation(final boolean fixed);
	public void updateScreenRotation();
}
