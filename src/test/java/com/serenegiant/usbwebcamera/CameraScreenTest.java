/*
 * Runs MainActivity's camera screen end to end with simulated USB cameras and a ShadowUVCClient
 * that reports streaming state and the current preview settings. Camera work happens on another
 * thread, so settle interleaves 20 ms main-looper clock steps with 10 ms real sleeps, and await
 * polls a condition between such steps. A typical test attaches a camera and launches through
 * open, taps views with click or slide, then checks the camera's raw values, the saved
 * DeviceSetting, files under DCIM or window attributes. setUp clears FIRSTTIME so the first-run
 * path stays out; tearDown shuts the activity down, lets threads finish and resets the USB and
 * audio simulation.
 */
package com.serenegiant.usbwebcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.serenegiant.cameracommon.CameraDialog;
import com.serenegiant.cameracommon.DeviceSetting;
import com.serenegiant.host.ShadowUVCClient;
import com.serenegiant.host.SimulatedCamera;
import com.serenegiant.host.SimulatedUsb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * the camera screen's features, through MainActivity and the simulated camera
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() {
		// With FIRSTTIME false, launch skips the first-run defaults and notice dialog that
		// MainActivityTest checks.
		prefs().edit().putBoolean("FIRSTTIME", false).commit();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// The lifecycle is walked down so the camera closes before SimulatedUsb.reset; settle
			// then lets the camera thread finish.
			mController.pause().stop().destroy();
			settle(5);
		}
		SimulatedUsb.reset();
		// Drops the fake microphone source set by the audio test, so later tests do not read it.
		ShadowAudioRecord.clearSource();
	}

	private android.content.SharedPreferences prefs() {
		// The same preference file MainActivity reads and writes.
		return mContext.getSharedPreferences("UsbWebCamera", Context.MODE_PRIVATE);
	}

	private void launch() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// setup only brings the activity to resumed; camera opening then continues on the looper
		// and camera thread.
		settle(10);
	}

	/** runs the main looper (20 ms steps of the clock) while the camera thread works */
	private static void settle(final int steps) {
		// Each step advances 20 ms of clock and sleeps 10 ms, so settle(10) covers 200 ms of clock
		// and about 100 ms of wall time.
		for (int i = 0; i < steps; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			sleep(10);
		}
	}

	private static void await(final BooleanSupplier condition) {
		// Polls at most 300 steps (6 s of clock); the final assert fails the test if the condition
		// never held.
		for (int i = 0; (i < 300) && !condition.getAsBoolean(); i++) {
			settle(1);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException e) {
			// Rethrown unchecked so the helpers can run inside lambdas and tests without a throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	private <T extends View> T view(final int id) {
		return mActivity.findViewById(id);
	}

	private void click(final int id) {
		view(id).performClick();
		// Lets work posted by the click handler run before the caller asserts.
		settle(3);
	}

	private SimulatedCamera open(final int n) {
		final SimulatedCamera camera = SimulatedUsb.camera(n);
		SimulatedUsb.attach(camera, false);
		launch();
		await(() -> ShadowUVCClient.isStreaming(camera));
		// Streaming only means preview started; 30 more steps (600 ms of clock) allow later UI
		// changes to finish.
		settle(30);	// applySettings and the tools fade in
		return camera;
	}

	private void slide(final int progress) {
		final SeekBar seekBar = view(R.id.setting_seekbar);
		seekBar.setProgress(progress);
		// setProgress alone is not acted on; the screen applies the value when tracking stops, so
		// that callback is invoked as a finished drag would invoke it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		settle(3);
	}

	private DeviceSetting saved(final SimulatedCamera camera) {
		for (final UsbDevice device: SimulatedUsb.usbManagerDevices()) {
			// Matches on vendor id only, so the first attached device with that id is used; its
			// settings come from the SETTINGS fragment.
			if (device.getVendorId() == camera.vendorId) {
				return ((Settings)mActivity.getFragmentManager().findFragmentByTag("SETTINGS")).getSetting(device);
			}
		}
		throw new AssertionError("not attached");
	}

	private static File[] files(final File dir, final String ext) {
		final File[] files = dir.listFiles((d, name) -> name.endsWith(ext));
		// listFiles returns null if the folder is missing, so an empty array keeps the length
		// checks valid.
		return files != null ? files : new File[0];
	}

	@Test
	public void attachedCameraOpensWithPreviewToolsAndDescriptor() {
		final SimulatedCamera camera = open(0);
		assertTrue(((ToggleButton)view(R.id.power_button)).isChecked());
		assertEquals(View.VISIBLE, view(R.id.tools_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.record_button).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.zoom_button).getVisibility());
		// The default preview width is 640.
		assertEquals(640, ShadowUVCClient.current(camera).width);
		assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The descriptor file is written in the background, so its existence is awaited.
		await(() -> new File(mContext.getExternalFilesDir("Descriptors"), "descriptors1d6b_0100.txt").exists());
	}

	@Test
	public void noCameraShowsNotFound() {
		launch();
		// With no camera attached, the screen shows message_layout with the not_found text, and
		// power stays off.
		await(() -> view(R.id.message_layout).getVisibility() == View.VISIBLE);
		assertEquals(mActivity.getString(R.string.not_found), ((TextView)view(R.id.message1)).getText().toString());
		assertFalse(((ToggleButton)view(R.id.power_button)).isChecked());
	}

	@Test
	public void powerButtonClosesAndReopensTheCamera() {
		final SimulatedCamera camera = open(0);
		click(R.id.power_button);
		// Power off stops streaming and clears keep-screen-on, but the activity keeps running;
		// pressing again restarts the stream.
		await(() -> !ShadowUVCClient.isStreaming(camera));
		settle(5);
		assertFalse(((ToggleButton)view(R.id.power_button)).isChecked());
		assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(mActivity.isFinishing());
		click(R.id.power_button);
		await(() -> ShadowUVCClient.isStreaming(camera));
	}

	@Test
	public void terminateOnStopFinishesTheActivity() {
		// With TERMINATE_ON_STOP on, the same power press finishes the activity.
		prefs().edit().putBoolean("TERMINATE_ON_STOP", true).commit();
		open(0);
		click(R.id.power_button);
		await(() -> mActivity.isFinishing());
	}

	@Test
	public void twoCamerasShowTheChooserAndThePickedOneOpens() {
		SimulatedUsb.attach(0, false);
		final SimulatedCamera second = SimulatedUsb.camera(1);
		final UsbDevice device = SimulatedUsb.attach(second, false);
		launch();
		// Two cameras and no remembered choice bring up the CameraDialog chooser.
		await(() -> mActivity.getFragmentManager().findFragmentByTag("CameraDialog") != null);
		final AlertDialog dialog = (AlertDialog)((CameraDialog)mActivity.getFragmentManager().findFragmentByTag("CameraDialog")).getDialog();
		final Spinner spinner = dialog.findViewById(com.serenegiant.libandrousbex.R.id.spinner1);
		assertEquals(2, spinner.getAdapter().getCount());
		// Adapter order is not assumed: the second camera's index is chosen by comparing item 0
		// with it.
		spinner.setSelection(spinner.getAdapter().getItem(0).equals(device) ? 0 : 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ShadowUVCClient.isStreaming(second));
	}

	@Test
	public void useAlwaysOpensTheRememberedCameraWithoutChooser() {
		SimulatedUsb.attach(0, false);
		final SimulatedCamera second = SimulatedUsb.camera(1);
		final UsbDevice device = SimulatedUsb.attach(second, false);
		// USEALWAYS with a key from DeviceSetting.getDeviceName opens that camera directly, and no
		// chooser fragment is added.
		prefs().edit().putBoolean("USEALWAYS", true).putString("USEALWAYS_KEY", DeviceSetting.getDeviceName(device)).commit();
		launch();
		await(() -> ShadowUVCClient.isStreaming(second));
		assertNull(mActivity.getFragmentManager().findFragmentByTag("CameraDialog"));
	}

	@Test
	public void recordButtonInPhotoModeWritesPngUnderDcim() {
		open(0);
		final File dcim = mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		click(R.id.record_button);
		// The default photo mode writes one PNG per tap. Decoding is awaited too, since the file
		// can appear before it is complete; its width equals the 640 preview.
		await(() -> files(dcim, ".png").length == 1);
		final File png = files(dcim, ".png")[0];
		await(() -> BitmapFactory.decodeFile(png.getPath()) != null);
		assertEquals(640, BitmapFactory.decodeFile(png.getPath()).getWidth());
	}

	@Test
	public void recordButtonInVideoModeRecordsMovieWithTimer() {
		final SimulatedCamera camera = open(0);
		((ToggleButton)view(R.id.camera_mode)).setChecked(true);
		// Lets the mode change apply before recording starts.
		settle(3);
		click(R.id.record_button);
		// While recording, the timer shows and an encoder is attached to the current client.
		await(() -> view(R.id.recordingtime_textview).getVisibility() == View.VISIBLE);
		await(() -> ShadowUVCClient.current(camera).encoder != null);
		// Real time lets frames reach the encoder, so the movie file has content.
		sleep(500);	// frames reach the encoder
		click(R.id.record_button);
		final File dcim = mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		await(() -> view(R.id.recordingtime_textview).getVisibility() != View.VISIBLE);
		// The second tap detaches the encoder, hides the timer and leaves exactly one non-empty
		// mp4.
		assertNull(ShadowUVCClient.current(camera).encoder);
		assertEquals(1, files(dcim, ".mp4").length);
		assertTrue(files(dcim, ".mp4")[0].length() > 0);
	}

	@Test
	public void longPressRepeatsPicturesRepeatCountTimes() {
		// REPEAT_INTERVAL is stored as a string, as list preferences store values.
		prefs().edit().putInt("REPEAT_COUNT", 2).putString("REPEAT_INTERVAL", "10").commit();
		open(0);
		final File dcim = mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		// StatFs is given 1000000 total, free and available blocks for dcim, so a space query
		// there gets nonzero figures.
		ShadowStatFs.registerStats(dcim, 1000000, 1000000, 1000000);
		assertTrue(view(R.id.record_button).performLongClick());
		await(() -> files(dcim, ".png").length == 1);
		// Thirty one-second clock steps, each with a 20 ms real sleep so the camera thread can
		// save; the repeat must finish within this span.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			sleep(20);
		}
		settle(20);
		// Exactly two pictures: the repeat count is honoured and no third is taken.
		assertEquals(2, files(dcim, ".png").length);
	}

	@Test
	public void brightnessSliderSetsSavesAndIsAppliedOnTheNextStart() {
		final SimulatedCamera camera = open(0);
		// brightness_buuton is the view id as named; the tap opens the value slider.
		click(R.id.brightness_buuton);
		assertEquals(View.VISIBLE, view(R.id.value_layout).getVisibility());
		slide(75);
		// 75 percent stores raw 32 on the camera and is saved per device as 75.
		assertEquals(32, camera.get("Brightness"));
		assertEquals(75, saved(camera).brightness);
		// setting_button resets to raw 0; sliding to 75 again leaves the saved value at 75 for the
		// restart.
		click(R.id.setting_button);
		assertEquals(0, camera.get("Brightness"));
		slide(75);

		// a restart with the camera plugged in again: the saved value is applied
		mController.pause().stop().destroy();
		settle(5);
		// The reset drops attached devices, so open(0) plugs in a fresh camera whose brightness
		// can only come from the saved setting.
		SimulatedUsb.reset();
		final SimulatedCamera again = open(0);
		// Saved values are applied after streaming starts, so the raw 32 is awaited.
		await(() -> again.get("Brightness") == 32);
	}

	@Test
	public void manualWhiteBalanceSliderSetsTheCamera() {
		final SimulatedCamera camera = open(0);
		// Tapping white balance turns auto off and shows the slider.
		click(R.id.whiteblance_button);
		assertFalse(camera.autoWhiteBlance);
		assertEquals(View.VISIBLE, view(R.id.value_layout).getVisibility());
		slide(0);
		// 0 percent stores raw 2800; setting_button then sets raw 4600, and a second white-balance
		// tap turns auto back on.
		assertEquals(2800, camera.get("WhiteBlance"));
		assertEquals(0, saved(camera).whiteBlance);
		click(R.id.setting_button);
		assertEquals(4600, camera.get("WhiteBlance"));
		click(R.id.whiteblance_button);
		assertTrue(camera.autoWhiteBlance);
	}

	@Test
	public void mirrorAndFrameChoicesAreSaved() {
		final SimulatedCamera camera = open(0);
		click(R.id.mirror_button);
		assertEquals(View.VISIBLE, view(R.id.select_layout).getVisibility());
		// The third mirror choice saves mirror 2; one frame_button tap saves frameType 1.
		click(R.id.select3_button);
		assertEquals(2, saved(camera).mirror);
		click(R.id.frame_button);
		assertEquals(1, saved(camera).frameType);
	}

	@Test
	public void pickingAResolutionSetsThePreviewSize() {
		final SimulatedCamera camera = open(0);
		click(R.id.resolution_button);
		final kankan.wheel.widget.WheelView wheel = view(R.id.setting_wheelview);
		assertEquals(View.VISIBLE, wheel.getVisibility());
		View item = null;
		for (int i = 0; i < wheel.getChildCount(); i++) {
			// Searches the wheel's laid-out children for the "320 x 240" row; if several match,
			// the last one is kept.
			if ((wheel.getChildAt(i) instanceof TextView) && "320 x 240".contentEquals(((TextView)wheel.getChildAt(i)).getText())) {
				item = wheel.getChildAt(i);
			}
		}
		assertNotNull(item);
		item.performClick();
		settle(30);
		assertEquals(320, ShadowUVCClient.current(camera).width);
		// The camera view follows the new preview shape: 320 / 240 ≈ 1.333, allowing 0.02.
		assertEquals(320.0 / 240, view(R.id.camera_view).getWidth() / (double)view(R.id.camera_view).getHeight(), 0.02);
	}

	@Test
	public void screenDimsAfterTheBrightnessTimeout() {
		// With a timeout of "10", the window starts at default brightness (negative) and drops to
		// 0 after 11 s of clock; a tap on main_frame restores it.
		prefs().edit().putString("BRIGHTNESS_TIMEOUT", "10").commit();
		open(0);
		assertTrue(mActivity.getWindow().getAttributes().screenBrightness < 0);
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(0.0f, mActivity.getWindow().getAttributes().screenBrightness, 0.0f);
		click(R.id.main_frame);
		assertTrue(mActivity.getWindow().getAttributes().screenBrightness < 0);
	}

	@Test
	public void audioLevelMeterShowsWhileTheCameraIsOpen() {
		prefs().edit().putString("AUDIO_SOURCE", "1").commit();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(final short[] data, final int offset, final int size, final boolean blocking) {
				// Alternating +8000 and -8000 samples give the meter a steady nonzero level.
				for (int i = 0; i < size; i++) data[offset + i] = (short)((i & 1) == 0 ? 8000 : -8000);
				return size;
			}
		});
		open(0);
		await(() -> view(R.id.soundlevel_view).getVisibility() == View.VISIBLE);
		click(R.id.power_button);
		// Powering the camera off hides the meter again.
		await(() -> view(R.id.soundlevel_view).getVisibility() != View.VISIBLE);
	}
}
