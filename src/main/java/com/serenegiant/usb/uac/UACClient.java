/*
 * Wraps a native USB audio capture object behind the AudioClient lifecycle. The constructor
 * creates the native instance and keeps its handle in mNativePtr, open hands it the file
 * descriptor of a cloned UsbConnection, and start/stop run native capture around the base class's
 * own start and stop. release disconnects, destroys the native instance and zeroes the handle,
 * after which start and stop make no native calls because both test mNativePtr first.
 */
package com.serenegiant.usb.uac;

import android.content.Context;

import com.serenegiant.media.AudioClient;
import com.serenegiant.usb.connection.UsbConnection;
import com.serenegiant.usb.uvc.NativeLibraryLoader;

/**
 * UACクライアント
 */
public class UACClient extends AudioClient {

	static {
		// Runs once at class initialization so the native methods below are bound before any
		// instance calls them.
		NativeLibraryLoader.load();
	}

	public UACClient(final Context context) {
		mContext = context;
		mNativePtr = nativeCreate();
		// A zero handle means native creation failed; throwing here means no instance ever exists
		// with an unusable handle.
		if (mNativePtr == 0) {
			throw new UnsupportedOperationException();
		}
	}

	public synchronized void open(final UsbConnection connection) {
		int _result = -1;
		try {
			// The clone is kept in the field so disconnect can close it later.
			this.connection = connection.clone();
			_result = nativeConnect(mNativePtr, this.connection.getFileDescriptor());
		} catch (final Exception e) {
			// 失敗時は_resultが-1のままなので下で例外を投げる
		}
		// Any nonzero result counts as failure, not only -1; a native return of -3, for example,
		// gives the message "open failed:result=-3".
		if (_result != 0) {
			throw new UnsupportedOperationException("open failed:result=" + _result);
		}
	}

	@Override
	public int getSamplesPerFrame() {
		return 100;
	}

	@Override
	public int getChannels() {
		return channelCount;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public boolean isStarted() {
		// Reports started only when both the base client and the native side agree; any nonzero
		// native value means started.
		return super.isStarted()
			&& ((nativeIsStarted(mNativePtr) != 0));
	}

//--------------------------------------------------------------------------------
	@Override
	public synchronized void release() {
		// Disconnect comes before destroy because it still passes mNativePtr to native code.
		disconnect();
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
		// The base class is released last, after all native resources are gone.
		super.release();
	}

	@Override
	public synchronized void start() {
		if (mNativePtr != 0) {
			super.start();
			// The buffer is set up after the base start and before native capture begins, using a
			// fixed size of 2048.
			setupBuffer(2048);
			final int result = nativeStart(mNativePtr);
			// Both 0 and -6 are accepted; any other code undoes the base start with super.stop
			// before throwing, so base and native state stay consistent.
			if ((result != 0) && (result != -6)) {
				super.stop();
				throw new RuntimeException("start: Failed result=" + result);
			}
		}
	}

	@Override
	public synchronized void stop() {
		if (mNativePtr != 0) {
			nativeStop(mNativePtr);
		}
		super.stop();
	}

	public synchronized void disconnect() {
		if (mNativePtr != 0) {
			nativeDisconnect(mNativePtr);
		}
		// Setting the field to null makes a second disconnect a no-op for the connection.
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

    protected final Context mContext;
    /**
     * Preset values returned by getChannels and getSampleRate.
     */
    protected int channelCount = 2;
    protected int sampleRate = 32000;
	protected long mNativePtr;
	protected int mNativeValue;
	protected UsbConnection connection;

//--------------------------------------------------------------------------------
// 以下native関係
	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_uac);
	private final native int nativeConnect(final long id_uac, final int fd);
	private final native int nativeDisconnect(final long id_uac);
	private static final native String nativeGetCurrentStream(final long id_uac);
	private static final native int nativeIsStarted(final long id_uac);
	private static final native int nativeOutputDescriptor(final long id_uac, final int card, final int device, final int fs, final String pcm_name);
	private static final native int nativeStart(final long id_uac);
	private static final native int nativeStop(final long id_uac);

}
