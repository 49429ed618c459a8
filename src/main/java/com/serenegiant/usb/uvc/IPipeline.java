package com.serenegiant.usb.uvc;

/**
 * native側のパイプラインを扱うための基底クラス
 */
public abstract class IPipeline {

	public static final int PIPELINE_TYPE_SIMPLE_BUFFERED = 0;
	public static final int PIPELINE_TYPE_UVC_CONTROL = 100;
	public static final int PIPELINE_TYPE_CALLBACK = 200;
	public static final int PIPELINE_TYPE_CALLBACK_NATIVE = 300;
	public static final int PIPELINE_TYPE_CONVERT = 400;
	public static final int PIPELINE_TYPE_PREVIEW = 500;
	public static final int PIPELINE_TYPE_DISTRIBUTE = 600;
	/**
	 * Type codes are spaced by 100 and stored in mType at construction.
	 */
	public static final int PIPELINE_TYPE_PTS = 700;

	static {
		NativeLibraryLoader.load();
	}

	public static final int STATE_UNINITIALIZED = 0;
	/**
	 * States are ordered so that a single comparison works: at or below RELEASING means released,
	 * at or above INITIALIZED means usable.
	 */
	public static final int STATE_RELEASING = 10;
	public static final int STATE_INITIALIZED = 20;
	public static final int STATE_STARTING = 30;
	public static final int STATE_RUNNING = 40;
	public static final int STATE_STOPPING = 50;
	public static final int STATE_STOPPED = 60;

	protected final int mType;
	protected long mNativePtr;

	public IPipeline(final int pipeline_type) {
		mType = pipeline_type;
	}

	/**
	 * return internal state of this Pipeline
	 * @return STATE_UNINITIALIZED: uninitialized/notready
	 * 			STATE_RELEASING: already started releasing resources
	 * 			STATE_INITIALIZED: initialized/ready/not started yet
	 * 			STATE_STARTING: now starting
	 * 			STATE_RUNNING: already started
	 * 			STATE_STOPPING: now stopping
	 * 			STATE_STOPPED: already stopped
	 */
	public abstract int getState();

	/**
	 * release all related resources
	 */
	public abstract void release();

	public boolean isReleased() {
		// True for both STATE_UNINITIALIZED and STATE_RELEASING.
		return getState() <= STATE_RELEASING;
	}

	/**
	 * whether this pipeline is starting or running
	 */
	public boolean isRunning() {
		final int state = getState();
		// STATE_STOPPING does not count as running.
		return (state == STATE_STARTING) || (state == STATE_RUNNING);
	}

	/**
	 * start session
	 */
	public abstract void start();

	/**
	 * stop session
	 */
	public abstract void stop();

	/**
	 * set next pipeline
	 */
	public abstract void setPipeline(IPipeline pipeline);
}
