package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * フレームコールバック用インターフェース
 */
public interface IFrameCallback {
	/**
	 * フレームを受け取った時の処理
	 * @param frame フレームデータ, 呼び出し中だけ参照すること
	 * @param width 画像の幅[ピクセル]
	 * @param height	画像の高さ[ピクセル]
	 * @param timestamp	タイムスタンプ
	 * @param source_pixel_format 元の画像のフォーマット
	 */
	public void onFrame(final ByteBuffer frame, final int width, final int height,
		final long timestamp, final int source_pixel_format);
}
