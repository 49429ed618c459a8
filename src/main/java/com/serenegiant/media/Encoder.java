/*
 * Declares the operations of an encoder: preparing, starting, stopping and releasing it, feeding
 * it data with a presentation time in microseconds, and signalling the end of input.
 */
package com.serenegiant.media;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Encoder {
	public abstract String getOutputPath();
	public abstract void prepare() throws IOException;
	public abstract void start();
	public abstract void stop();
	public abstract void release();
	public abstract boolean isCapturing();
	@Deprecated
	public abstract boolean isAudio();
	public abstract void signalEndOfInputStream();
	public abstract void frameAvailableSoon();
	public abstract void encode(final ByteBuffer buffer, final int length, final long presentationTimeUs);

}
