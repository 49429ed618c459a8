/*
 * Checks MainActivity's startup behaviour: the SETTINGS fragment and first-run defaults in the
 * UsbWebCamera preference file, the default crash handler, a VIDEO_SIZE value read into
 * VideoConfig and written back, the first-launch notice, and the license-failure timer. launch
 * builds the activity to resumed and idles the looper once. The last test compares every field of
 * the libraries' hand-written R classes with the id the app resolves for the same name.
 */
package com.serenegiant.usbwebcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.serenegiant.utils.CrashExceptionHandler;
import com.serenegiant.video.VideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity launch() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted during startup before the caller asserts.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void startLoadsSettingsAndWritesFirstRunDefaults() throws Exception {
		final MainActivity activity = launch();
		final Settings settings = (Settings)activity.getFragmentManager().findFragmentByTag("SETTINGS");
		assertNotNull(settings);
		assertTrue(settings.isLoaded());
		assertTrue(settings.isFirstTime());
		assertTrue(settings.isToolsVisible());
		final SharedPreferences pref = activity.getSharedPreferences("UsbWebCamera", Context.MODE_PRIVATE);
		assertFalse(pref.getBoolean("FIRSTTIME", true));
		// A first run writes version 2, a brightness timeout of "-1" and a repeat count of 3, and
		// clears FIRSTTIME.
		assertEquals(2, pref.getInt("SETTING_VERSION", 0));
		assertEquals("-1", pref.getString("BRIGHTNESS_TIMEOUT", null));
		assertEquals(3, pref.getInt("REPEAT_COUNT", 0));

		// the crash handler is registered
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashExceptionHandler);
	}

	@Test
	public void videoSizePreferenceIsAppliedAndSavedBack() {
		RuntimeEnvironment.getApplication().getSharedPreferences("UsbWebCamera", Context.MODE_PRIVATE)
			.edit().putBoolean("FIRSTTIME", false).putString("VIDEO_SIZE", "3").commit();
		final MainActivity activity = launch();
		assertEquals(3, VideoConfig.getCurrentConfigIndex());
		((Settings)activity.getFragmentManager().findFragmentByTag("SETTINGS")).save();
		assertEquals("3", activity.getSharedPreferences("UsbWebCamera", Context.MODE_PRIVATE).getString("VIDEO_SIZE", null));
	}

	@Test
	public void modNoticeShowsOnFirstLaunchOnly() {
		launch();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("FOR MODSITE.EXAMPLE", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		ShadowAlertDialog.reset();
		// The second launch sees the FIRSTTIME false written by the first, so no dialog appears.
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unlicensedFinishesMainActivityAfterThreeMinutes() {
		final MainActivity activity = launch();
		assertEquals(activity.getString(R.string.license_check_failed), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.license_check_terminate)));
		// A failure toast shows at once and a terminate warning after 1 s. After 1 + 178 = 179 s
		// the activity is still running; after 181 s it is finishing.
		ShadowLooper.idleMainLooper(Duration.ofMinutes(3).minusSeconds(2).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}

	/**
	 * every resource that a hand-written R class names and the app defines has the R class's number
	 */
	@Test
	public void resourceNumbersMatchHandWrittenRClasses() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		int matched = 0;
		for (final String lib: new String[] {"libandrousb", "libandrousbbase", "libandrousbex", "libusbuvc", "libusbwebcamera", "libvideo"}) {
			for (final Class<?> type: Class.forName("com.serenegiant." + lib + ".R").getClasses()) {
				// styleable is skipped because getIdentifier looks resources up by type name, and
				// styleable fields have no such type.
				if (type.getSimpleName().equals("styleable")) continue;
				for (final Field field: type.getFields()) {
					final int id = context.getResources().getIdentifier(field.getName(), type.getSimpleName(), context.getPackageName());
					// getIdentifier returns 0 for names the app does not define, so those fields
					// are skipped.
					if (id != 0) {
						assertEquals(lib + " " + type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
						matched++;
					}
				}
			}
		}
		// Fails if no field matched, so a run where every lookup returned 0 cannot pass.
		assertTrue(matched > 0);
	}
}
