/*
 * Records uncaught exceptions to crash.log in the app's private files directory. It then passes
 * each one to the default handler that was installed before, so the platform's normal crash
 * handling still runs.
 */
package com.serenegiant.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 捕捉されなかった例外のスタックトレースをアプリのファイル領域(crash.log)へ書き出してから
 * 元のハンドラへ渡す
 */
public final class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final String LOG_NAME = "crash.log";

	/**
	 * Registering twice chains two instances, so every crash is then logged twice.
	 */
	public static void registerCrashHandler(final Context context) {
		Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(context.getApplicationContext(),
			Thread.getDefaultUncaughtExceptionHandler()));
	}

	private final File mLogFile;
	private final Thread.UncaughtExceptionHandler mHandler;

	private CrashExceptionHandler(final Context context, final Thread.UncaughtExceptionHandler handler) {
		mLogFile = new File(context.getFilesDir(), LOG_NAME);
		mHandler = handler;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable throwable) {
		// Append mode keeps earlier crash entries. A write failure is swallowed so that the
		// chained handler below still runs.
		try (final PrintWriter writer = new PrintWriter(new FileWriter(mLogFile, true))) {
			writer.println("thread: " + thread.getName() + ", time: " + System.currentTimeMillis());
			throwable.printStackTrace(writer);
		} catch (final Exception e) {
			// ignore
		}
		if (mHandler != null) {
			mHandler.uncaughtException(thread, throwable);
		}
	}
}
