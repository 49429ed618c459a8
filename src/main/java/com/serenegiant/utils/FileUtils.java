/*
 * Chooses an app-specific external directory for captures and builds a date-named path there that
 * does not exist yet. getCaptureFile returns null whenever getCaptureDir does.
 */
package com.serenegiant.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 撮影したファイルの保存先を決めるためのヘルパー
 */
public final class FileUtils {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

	/**
	 * 保存先ディレクトリ, preferSDならSDカード(無ければ内部共有ストレージ)
	 * @param type Environment.DIRECTORY_XXX
	 * @return 外部ストレージが使えなければnull
	 */
	public static File getCaptureDir(final Context context, final String type, final boolean preferSD) {
		final File[] dirs = context.getExternalFilesDirs(type);
		// Entry 0 is primary storage. Later entries are secondary volumes and are null when
		// unavailable, so the SD choice falls back to entry 0.
		final File dir = (preferSD && (dirs.length > 1) && (dirs[1] != null)) ? dirs[1] : dirs[0];
		if ((dir != null) && (dir.isDirectory() || dir.mkdirs())) {
			return dir;
		}
		return null;
	}

	/**
	 * 日時をファイル名にした, まだ存在しない保存用ファイル
	 * @param ext 拡張子(".png"など)
	 * @return 保存できなければnull
	 */
	public static synchronized File getCaptureFile(final Context context, final String type, final String ext, final boolean preferSD) {
		final File dir = getCaptureDir(context, type, preferSD);
		if (dir == null) {
			return null;
		}
		final String name = DATE_FORMAT.format(new Date());
		File file = new File(dir, name + ext);
		// Adds a counter until the name is unused: name.mp4, then name_1.mp4, then name_2.mp4.
		// Only the path is built; no file is created here.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ext);
		}
		return file;
	}
}
