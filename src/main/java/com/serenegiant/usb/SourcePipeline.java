/*
 * Wraps a native source pipeline through the handle `mNativePtr`, which the constructor creates
 * and `release` destroys and sets to zero. The static block loads the native library and runs
 * native static setup before any instance exists. `setPipeline` attaches an `IPipeline` only while
 * the handle is nonzero, and `queueFrame` passes frames with size, timestamp and mode to the
 * native side, turning a nonzero result into an exception.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public class SourcePipeline {
    private static final String TAG = SourcePipeline.class.getSimpleName();

    /**
     * Zero means released; `isRunning` and `release` both rely on this.
     */
    protected long mNativePtr;

    static {
        NativeLoader.load();
        nativeStaticInit();
    }

    public SourcePipeline() {
        mNativePtr = nativeCreate();
    }

    @Override
    public void finalize() throws Throwable {
        // `release` sets the handle to zero, so finalizing an object that was already released
        // does not destroy it twice.
        release();
        super.finalize();
    }

    public boolean isRunning() {
        return mNativePtr != 0;
    }

    public void setPipeline(final IPipeline pipeline) {
        if (isRunning()) {
            nativeSetPipeline(mNativePtr, pipeline);
        } else {
            throw new IllegalStateException("already released");
        }
    }
    public void queueFrame(final ByteBuffer frame, final int width, final int height, final long timestamp_ns, int frameMode) {
        final int result = nativeQueueFrame(mNativePtr, frame, width, height, timestamp_ns, frameMode);
        if (result != 0) {
            throw new IllegalStateException("failed to call nativeQueueFrame:err=" + result);
        }
    }

    public void release() {
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
            // Zeroing the handle makes later `release` calls do nothing and makes `isRunning`
            // report false.
            mNativePtr = 0;
        }
    }

    private final native long nativeCreate();
    private final native void nativeDestroy(final long id_native);
    private final native int nativeSetPipeline(final long id_native,final IPipeline pipeline);
    private static final native int nativeQueueFrame(final long id_native, final ByteBuffer frame, final int width, final int height, final long timestamp_ns, final int frameMode);
    private static final native int nativeStaticInit();
}
