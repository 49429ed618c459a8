/*
 * Checks the preferences screen that opens over the camera screen. setUp launches MainActivity
 * without first-run, taps pref_button and takes the PrefFragment from the container. Tests change
 * preferences through the Preference objects, then check the stored values, the SETTINGS fragment,
 * the requested orientation, list colors and camera streaming. settle steps the looper in 20 ms
 * clock steps with 10 ms real sleeps; tearDown shuts the activity and resets SimulatedUsb.
 */
package com.serenegiant.usbwebcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.serenegiant.host.ShadowUVCClient;
import com.serenegiant.host.SimulatedCamera;
import com.serenegiant.host.SimulatedUsb;
import com.serenegiant.video.VideoConfig;
import com.serenegiant.widget.ItemPickerPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * the preferences screen, opened with the camera screen's pref button
 */
@RunWith(RobolectricTestRunner.class)
public class PrefScreenTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private PrefFragment mPref;

	@Before
	public void setUp() {
		prefs().edit().putBoolean("FIRSTTIME", false).commit();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		settle(5);
		mActivity.findViewById(R.id.pref_button).performClick();
		// Lets the fragment transaction commit before the container is read.
		settle(5);
		mPref = (PrefFragment)mActivity.getFragmentManager().findFragmentById(R.id.container);
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
		settle(5);
		SimulatedUsb.reset();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("UsbWebCamera", Context.MODE_PRIVATE);
	}

	private Settings settings() {
		return (Settings)mActivity.getFragmentManager().findFragmentByTag("SETTINGS");
	}

	private static void settle(final int steps) {
		for (int i = 0; i < steps; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void opensOverTheCameraAndBackReturnsToIt() {
		final SimulatedCamera camera = SimulatedUsb.camera(0);
		SimulatedUsb.attach(camera, false);
		settle(5);
		// A camera attached while the preference screen is shown does not start streaming.
		assertFalse(ShadowUVCClient.isStreaming(camera));
		// back: the platform's onBackPressed pops the fragment back stack first (Robolectric's
		// shadow of it only finishes the activity)
		assertTrue(mActivity.getFragmentManager().popBackStackImmediate());
		// Popping the back stack puts the camera fragment back in the container, which then opens
		// the camera; streaming is polled for up to 300 steps.
		settle(5);
		final Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.container);
		assertTrue(fragment instanceof UVCCameraFragment);
		for (int i = 0; (i < 300) && !ShadowUVCClient.isStreaming(camera); i++) settle(1);
		assertTrue(ShadowUVCClient.isStreaming(camera));
	}

	private static double luminance(final int color) {
		// Weighted luma from 0 to 1, with red, green and blue weighted 0.299, 0.587 and 0.114.
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
	}

	@Test
	public void titlesAreDarkOnTheLightList() {
		final int background = ((ColorDrawable)mPref.getView().getBackground()).getColor();
		final ListView list = mPref.getView().findViewById(android.R.id.list);
		final TextView title = list.getAdapter().getView(1, null, list).findViewById(android.R.id.title);
		// The title must be darker than the background by more than half of the luma range.
		assertTrue(luminance(background) - luminance(title.getCurrentTextColor()) > 0.5);
	}

	@Test
	public void listChangeShowsItsEntryAndReloadsSettings() {
		final ListPreference timeout = (ListPreference)mPref.findPreference("BRIGHTNESS_TIMEOUT");
		timeout.setValue("30");
		// setValue triggers the change listener: the summary shows the entry text and Settings
		// reloads a 30 s timeout.
		assertEquals(mContext.getString(R.string.time_30s), timeout.getSummary().toString());
		assertEquals(30, settings().getBrightnessTimeout());
	}

	@Test
	public void screenRotationIsAppliedAtOnce() {
		((ListPreference)mPref.findPreference("SCREEN_ROTATION")).setValue("1");
		// Value "1" requests sensor portrait and "2" sensor landscape, applied without restarting
		// the activity.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mActivity.getRequestedOrientation());
		((ListPreference)mPref.findPreference("SCREEN_ROTATION")).setValue("2");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mActivity.getRequestedOrientation());
	}

	@Test
	public void pickerStoresAnIntWithinItsRange() {
		final ItemPickerPreference fps = (ItemPickerPreference)mPref.findPreference("VIDEO_FPS");
		final View view = fps.getView(null, (ListView)mPref.getView().findViewById(android.R.id.list));
		view.findViewById(R.id.increment).performClick();
		// One increment stores 16 and updates VideoConfig at once.
		assertEquals(16, prefs().getInt("VIDEO_FPS", 0));
		assertEquals(16, VideoConfig.captureFps);
		for (int i = 0; i < 20; i++) {
			fps.getView(null, null).findViewById(R.id.increment).performClick();
		}
		// Twenty more increments stop at 25, the top of the range; this time the value only
		// reaches VideoConfig after reload.
		assertEquals(25, prefs().getInt("VIDEO_FPS", 0));
		settings().reload();
		assertEquals(25, VideoConfig.captureFps);
	}

	@Test
	public void turningUseAlwaysOffClearsTheKey() {
		final CheckBoxPreference useAlways = (CheckBoxPreference)mPref.findPreference("USEALWAYS");
		useAlways.setChecked(true);
		prefs().edit().putString("USEALWAYS_KEY", "1d6b:0100:cam").commit();
		// Unchecking USEALWAYS removes the remembered device key.
		useAlways.setChecked(false);
		assertNull(prefs().getString("USEALWAYS_KEY", null));
	}

	@Test
	public void autostartIsCopiedForTheMonitorService() {
		((CheckBoxPreference)mPref.findPreference("AUTOSTART_ON_CONNECT")).setChecked(false);
		// Each change is copied into the UsbMonitorService preference file, in both directions.
		assertFalse(mContext.getSharedPreferences("UsbMonitorService", Context.MODE_PRIVATE).getBoolean("AUTOSTART_ON_CONNECT", true));
		((CheckBoxPreference)mPref.findPreference("AUTOSTART_ON_CONNECT")).setChecked(true);
		assertTrue(mContext.getSharedPreferences("UsbMonitorService", Context.MODE_PRIVATE).getBoolean("AUTOSTART_ON_CONNECT", false));
	}
}
