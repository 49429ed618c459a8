/*
 * The callback for CameraViewInterface.startSoundCheck, which has start and stop hooks and reports
 * an int level.
 */
package com.serenegiant.widget;

public interface SoundCheckCallback {
	public void onStart();
	public void onStop();
	public void onCheck(final int level);
}
