/*
 * Base type for each frame-processing stage backed by a native object. The static block loads the
 * native library before any subclass is used. mType records which kind of stage an instance is,
 * and mNativePtr holds the native handle that subclasses create and then zero on release. Stages
 * are chained through setPipeline and driven by start, stop and release.
 */
package com.serenegiant.usb;

/**
 * Pipelineの基底クラス
 */
public abstract class IPipeline {
	static {
		NativeLoader.load();
	}

	// Pipelineのタイプ
	public static final int PIPELINE_TYPE_SIMPLE_BUFFERED = 0;		// バッファに溜めるだけのPipeline
	public static final int PIPELINE_TYPE_UVC_CONTROL = 100;
	public static final int PIPELINE_TYPE_CALLBACK = 200;
	public static final int PIPELINE_TYPE_CALLBACK_NATIVE = 300;
	public static final int PIPELINE_TYPE_CONVERT = 400;			// 変換処理用
	public static final int PIPELINE_TYPE_PREVIEW = 500;			// プレビュー用
	public static final int PIPELINE_TYPE_DISTRIBUTE = 600;			// 分配用

	// Pipelineの状態
	public static final int STATE_UNINITIALIZED = 0;
	/**
	 * States are ordered numerically, so subclasses test liveness with comparisons such as
	 * getState() < STATE_INITIALIZED.
	 */
	public static final int STATE_RELEASING = 10;
	public static final int STATE_INITIALIZED = 20;
	public static final int STATE_STARTING = 30;
	public static final int STATE_RUNNING = 40;
	public static final int STATE_STOPPING = 50;
	public static final int STATE_STOPPED = 60;

	protected final int mType;
	protected long mNativePtr;

	/**
	 * コンストラクタ
	 * @param type
	 */
	public IPipeline(final int type) {
		mType = type;
	}

	/**
	 * 次のPipelineを設定
	 * @param next
	 */
	public abstract void setPipeline(final IPipeline next);
	/**
	 * 状態を取得
	 * @return
	 */
	public abstract int getState();
	/**
	 * 実行中かどうかを取得
	 * @return
	 */
	public boolean isRunning() {
		final int state = getState();
		return (state == STATE_STARTING) || (state == STATE_RUNNING);
	}
	/**
	 * データ転送を開始する
	 */
	public abstract void start();
	/**
	 * データ転送を終了する
	 */
	public abstract void stop();
	/**
	 * リソースを解放する
	 */
	public abstract void release();

}
