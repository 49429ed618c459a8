/*
 * The host's part: starts the app under Robolectric (the app's host here) outside of 'mvn test':
 *   mvn -q test-compile exec:java
 * It attaches simulated UVC cameras (system property launch.cameras: 0, 1 or 2; 1 by default),
 * launches the manifest's launcher activity, prints what the screen shows (the views with their
 * ids and texts, and an open dialog's title, message and buttons), writes target/launch.png and
 * exits with 0 on success.
 */
package com.serenegiant.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public final class Launcher {
	public static void main(final String[] args) {
		final Result result = new JUnitCore().run(Run.class);
		for (final Failure f: result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Robolectric leaves non-daemon threads behind, so exit explicitly.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void launch() throws Exception {
			final Context app = RuntimeEnvironment.getApplication();
			final int cameras = Integer.getInteger("launch.cameras", 1);
			for (int i = 0; i < cameras; i++) {
				System.out.println("Attached " + SimulatedUsb.attach(i, false).getProductName());
			}
			final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			final Class<? extends Activity> cls
				= Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			final Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
			// let the camera thread open the camera and start the preview
			for (int i = 0; i < 40; i++) {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				Thread.sleep(25);
			}

			System.out.println("Launched " + cls.getName());
			final View decor = activity.getWindow().getDecorView();
			dump(decor.findViewById(android.R.id.content), "");
			final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
			if ((dialog != null) && dialog.isShowing()) {
				System.out.println("Dialog \"" + shadowTitle(dialog) + "\": \""
					+ ((TextView)dialog.findViewById(android.R.id.message)).getText() + "\"");
				for (final int which: new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
					final Button button = dialog.getButton(which);
					if ((button != null) && (button.getVisibility() == View.VISIBLE)) {
						System.out.println("  button \"" + button.getText() + "\"");
					}
				}
			}

			final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			if ((dialog != null) && dialog.isShowing()) {
				final View dv = dialog.getWindow().getDecorView();
				final Canvas canvas = new Canvas(bitmap);
				canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
				dv.draw(canvas);
			}
			final File png = new File(System.getProperty("launch.png", "target/launch.png")).getAbsoluteFile();
			png.getParentFile().mkdirs();
			try (final OutputStream os = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png);
		}

		private static CharSequence shadowTitle(final AlertDialog dialog) {
			return org.robolectric.Shadows.shadowOf(dialog).getTitle();
		}

		private static void dump(final View v, final String indent) {
			final StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
			if (v.getId() != View.NO_ID) {
				try {
					sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
				} catch (final Resources.NotFoundException e) {
					sb.append(" #0x").append(Integer.toHexString(v.getId()));
				}
			}
			if (v instanceof TextView) {
				sb.append(" \"").append(((TextView)v).getText()).append('"');
			}
			sb.append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)");
			sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
				.append(v.getWidth()).append('x').append(v.getHeight()).append(']');
			System.out.println(sb);
			if (v instanceof ViewGroup) {
				final ViewGroup g = (ViewGroup)v;
				for (int i = 0; i < g.getChildCount(); i++) {
					dump(g.getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
