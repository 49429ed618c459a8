/*
 * Declares the contract for a camera preview view, covering pause and resume, aspect ratio and
 * preview mode, surface access, touch handling, brightness, mirroring, and control of capture and
 * sound checks. Each listener or callback setter has a matching getter.
 */
package com.serenegiant.widget;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Surface;

import com.serenegiant.video.Recorder;

public interface CameraViewInterface {
	/**
	 * Mirror mode values for setMirrorMode. MIRROR_BOTH (3) is numerically MIRROR_HORIZONTAL |
	 * MIRROR_VERTICAL (1 | 2).
	 */
	public static final int MIRROR_NORMAL = 0;
	public static final int MIRROR_HORIZONTAL = 1;
	public static final int MIRROR_VERTICAL = 2;
	public static final int MIRROR_BOTH = 3;

	public void onPause();
	public void onResume();
	public void setAspectRatio(final double ratio);
	public int[] getPreviewMode(final int previewQuality, final int preferVideoMode);
	public void setPreviewListener(PreviewListener listener);
	public PreviewListener getPreviewListener();
	public void setRecorderCallback(Recorder.RecorderCallback callback);
	public Recorder.RecorderCallback getRecorderCallback();
	public boolean hasSurface();
	public void getDrawingRect(Rect rect);
	public boolean getGlobalVisibleRect(Rect rect, Point offset);
	public void reset();
	public Surface getSurface();
	public void setHandleTouchEvent(boolean handle);
	public void setBrightness(int brightness);
	public void setMirrorMode(int mirror);
	/**
	 * Capture is paired with stopCapture, and isCapturing reports whether it is running.
	 */
	public void startCapture(final int width, final int height, final int audioSource, final int audioChannels, final boolean align16, final boolean preferSD);
	public void stopCapture();
	public boolean isCapturing();
	/**
	 * Notifications come through the given SoundCheckCallback, which has onStart, onStop and an
	 * int level in onCheck. stopSoundCheck is the matching call.
	 */
	public void startSoundCheck(final int audioSource, final int audioChannels, final SoundCheckCallback callback);
	public void stopSoundCheck();
}
