/*
 * Exposes a recorder's video encoder and output path, and defines its lifecycle callbacks.
 * MediaAVRecorder posts onPrepared and then onStarted once start succeeds.
 */
package com.serenegiant.video;

import com.serenegiant.media.Encoder;

/**
 * 動画の録画を行うクラスのインターフェース
 */
public interface Recorder {
	/**
	 * 録画状態が変わった時のコールバック, UIスレッドで呼ばれる
	 */
	public interface RecorderCallback {
		/** エンコーダーの準備ができた, ここで映像の入力先をエンコーダーへ繋ぐ */
		public void onPrepared(Recorder recorder);
		public void onStarted(Recorder recorder);
		public void onStopped(Recorder recorder);
		public void onError(Exception e);
	}

	public Encoder getVideoEncoder();
	public String getOutputPath();
}
