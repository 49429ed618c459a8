/*
 * Runs a native parser over a region of bytes and returns its text output. The parser writes to a
 * file in the given directory, named from the current time in hex. The Java side reads that file
 * back into a String and marks it for deletion when the JVM exits. The three overloads differ only
 * in where the bytes come from: a UsbDeviceConnection's raw descriptors, an explicit offset and
 * length, or a buffer up to its limit. Every failure is logged and yields null rather than being
 * thrown.
 */
package com.serenegiant.usb.uvc;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * ネイティブ関係のstaticメソッドだけのクラス
 */
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	public static String testParse(
		@NonNull final UsbDeviceConnection connection,
		@NonNull final String dir) {
		
		final ByteBuffer buffer = ByteBuffer.wrap(connection.getRawDescriptors());
		// wrap makes the capacity equal the descriptor array length, so the whole array is parsed.
		return testParse(buffer, 0, buffer.capacity(), dir);
	}

	@Nullable
	public static String testParse(
		@NonNull final ByteBuffer buffer,
		final int offset, final int length,
		@NonNull final String dir) {
		
		String result = null;
		final File dst_dir = new File(dir);
		// The mkdirs result is ignored; canWrite alone decides whether to continue, so an existing
		// writable directory also works.
		dst_dir.mkdirs();
		if (dst_dir.canWrite()) {
			// The name is the millisecond clock in lowercase hex, zero-padded to at least eight
			// digits (255 ms gives 000000ff.txt). Two calls in the same millisecond therefore
			// share a name, and the second is refused by the exists check.
			final String num_str = String.format(Locale.US, "%08x.txt", System.currentTimeMillis());
			final File output_file = new File(dst_dir, num_str);
			if (!output_file.exists()) {
				try {
					// An IOException from native is only logged; the file is still read if it was
					// created.
					nativeTestParse(buffer, offset, length, output_file.getAbsolutePath());
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
				if (output_file.exists()) {
					try {
						final BufferedReader in = new BufferedReader(new FileReader(output_file));
						try {
							final StringBuilder sb = new StringBuilder(1024);
							final char[] tmp = new char[512];
							// Reads in 512-char chunks until read returns -1; a return of 0 also
							// ends the loop through the break.
							for (int len = 0; len >= 0; ) {
								len = in.read(tmp);
								if (len <= 0) {
									break;
								}
								sb.append(tmp, 0, len);
							}
							result = sb.toString();
						} finally {
							in.close();
						}
					} catch (final FileNotFoundException e) {
						Log.w(TAG, e);
					} catch (final IOException e) {
						Log.w(TAG, e);
					}
					// Deletion waits for JVM shutdown, so every parsed file stays on disk until
					// then.
					output_file.deleteOnExit();
				}
			} else {
				Log.w(TAG, "specific file is already exists:" + output_file);
			}
		} else {
			Log.w(TAG, "can not write to " + dir);
		}
		return result;
	}

	public static String testParse(
		@NonNull final ByteBuffer buffer,
		@NonNull final String dir) {

		// Uses limit rather than capacity and always starts at index 0, whatever the buffer's
		// position.
		return testParse(buffer, 0, buffer.limit(), dir);
	}

	static {
		// Loading the library in a static block binds nativeTestParse before any testParse call
		// runs.
		NativeLibraryLoader.load();
	}

//******************************************************************************
	private static native void nativeStaticInit();

	/**
	 * ByteBufferの内容をパースした結果を指定したファイルへ書き込む
	 * @param output_path 書き込み先ファイルフルパス
	 */
	private static native int nativeTestParse(
		@NonNull final ByteBuffer buffer,
		final int offset, final int size,
		@NonNull final String output_path) throws IOException;

}
