/*
 * Adds camera lifecycle and video format handling to the control methods of ICameraControl. These
 * cover the device key, connection, initialization and streaming state, and choosing a preview
 * size and frame rate range from the supported sizes. They also cover re-reading control
 * parameters, starting and stopping the image stream, and release.
 */
package com.serenegiant.camera;

import androidx.annotation.NonNull;

import java.util.List;

public interface ICamera extends ICameraControl {
// getter/setter
	public int getDeviceKey();
	public String getDeviceKeyName();
	/**
	 * カメラ接続中かどうか
	 * @return
	 */
	public boolean isConnected();
	/**
	 * 初期化済みかどうか
	 * @return
	 */
	public boolean isInitialized();
	public boolean isStreaming();
	/**
	 * カメラプレビューのサイズをセット
	 * @param width
	 * @param height
	 */
	public void setVideoSize(final int width, final int height, final float min_fps, final float max_fps);
	/**
	 * Takes the same size and frame rate range as the four-argument form, plus a bandwidth_factor.
	 * The Size overloads take width and height as one object.
	 */
	public void setVideoSize(final int width, final int height, final float min_fps, final float max_fps, final float bandwidth_factor);
	public void setVideoSize(final Size size);
	public void setVideoSize(final Size size, final float bandwidth_factor);
	/**
	 * Reports the size in effect, which getAspectRatio returns as width divided by height.
	 */
	public Size getCurrentVideoSize();
	@NonNull
	public List<Size> getSupportedSizeList();
	@NonNull
	public List<Size> getSupportedSizeListAll();
	@NonNull
	public String getSupportedSizeString();
	@NonNull
	public String getSupportedSizeStringAll();

	/**
	 * プレビュー画像のアスペクト比
	 * @return アスペクト比 width / height
	 */
	public double getAspectRatio();

// camera control
	/**
	 * カメラパラメータと現在の値を再取得する
	 */
	public void updateCameraParams();

	/**
	 * カーメラからのイメージ取得開始
	 * @return
	 */
	public boolean startStream();

	/**
	 * カーメラからのイメージ取得停止
	 * @return
	 */
	public boolean stopStream();

	/**
	 * 破棄する
	 */
	public void release();

}
