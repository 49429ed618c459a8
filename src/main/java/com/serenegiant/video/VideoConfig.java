/*
 * Holds mutable static settings read at recording time, such as captureFps for the encoder's
 * bitrate and frame rate and maxDuration for MediaAVRecorder's auto-stop. It also holds the
 * currently selected size mode.
 */
package com.serenegiant.video;

/**
 * 動画撮影・連続撮影の設定値
 */
public class VideoConfig {
	/**
	 * 動画サイズのモードを拒否するかどうかを呼び出し元が判定するためのインターフェース
	 */
	public interface IVideoConfigValidator {
		/**
		 * @return trueならそのモードを拒否する, falseなら拒否しない
		 */
		public boolean validate(final int frame_size_mode);
	}

	/** 動画撮影時のフレームレート */
	public static int captureFps = 15;
	/** 最大撮影時間[ミリ秒] */
	public static long maxDuration = 30 * 1000L;
	/** 連続撮影時の撮影間隔[ミリ秒] */
	public static long repeatInterval = 60 * 1000L;
	/** 連続撮影の回数, 負なら無制限 */
	public static int maxRepeats = 3;

	private static int sCurrentConfigIndex = 0;

	/**
	 * 動画サイズのモード(VIDEO_SIZEの値)を選択する
	 * @param frame_size_mode
	 * @param validator nullなら常に受け付ける
	 */
	public static synchronized void setVideoConfig(final int frame_size_mode, final IVideoConfigValidator validator) {
		// The validator returns true to reject, so the mode is stored when there is no validator
		// or when it returns false.
		if ((validator == null) || !validator.validate(frame_size_mode)) {
			sCurrentConfigIndex = frame_size_mode;
		}
	}

	public static synchronized int getCurrentConfigIndex() {
		return sCurrentConfigIndex;
	}
}
