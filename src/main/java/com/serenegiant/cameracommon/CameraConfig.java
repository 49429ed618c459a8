package com.serenegiant.cameracommon;

/**
 * camera backend selection and frame rate limits
 */
public class CameraConfig {
	/**
	 * Shared static state; changes affect every camera user in the process.
	 */
	public static boolean useOldBackend = true;
	public static final int FPS_MAX = 30;
	public static final int FPS_MIN = 1;

	public static int maxFps = FPS_MAX;
	public static int minFps = FPS_MIN;
}
