/*
 * Robolectric test of the camera selection dialog against simulated USB devices. It attaches two
 * devices, adds a parent fragment that supplies a registered USBMonitor and opens the dialog from
 * a background thread. It then picks the second device in the spinner, presses the positive button
 * and checks that ShadowSimUsbManager.pendingDevice() reports that device. tearDown resets the
 * simulated USB state after each test.
 */
package com.serenegiant.cameracommon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.widget.Spinner;

import com.serenegiant.host.ShadowSimUsbManager;
import com.serenegiant.host.SimulatedUsb;
import com.serenegiant.libandrousbex.R;
import com.serenegiant.usb.USBMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraDialogTest {
	/** a parent that hands its USBMonitor to the dialog */
	public static class ParentFragment extends Fragment implements CameraDialog.ICameraDialogListener, USBMonitor.OnDeviceConnectListener {
		USBMonitor mMonitor;

		/**
		 * Only getUSBMonitor returns anything here; the listener methods are empty.
		 */
		@Override public void onAttach(final UsbDevice device) { }
		@Override public void onDettach(final UsbDevice device) { }
		@Override public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) { }
		@Override public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) { }
		@Override public void onCancel() { }

		@Override
		public USBMonitor getUSBMonitor() {
			return mMonitor;
		}
	}

	@After
	public void tearDown() {
		SimulatedUsb.reset();
	}

	@Test
	public void listsAttachedCamerasAndRequestsPermissionOfTheChosenOne() throws Exception {
		SimulatedUsb.attach(0, false);
		final UsbDevice second = SimulatedUsb.attach(1, false);
		SimulatedUsb.answerPermission(null);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ParentFragment parent = new ParentFragment();
		parent.mMonitor = new USBMonitor(activity, parent);
		parent.mMonitor.register();
		activity.getFragmentManager().beginTransaction().add(parent, "parent").commitNow();

		// showDialog is called off the main thread and joined. idleMainLooper then runs any work
		// queued on the main looper before the fragment is looked up by tag.
		final Thread thread = new Thread(() -> CameraDialog.showDialog(parent));
		thread.start();
		thread.join();
		ShadowLooper.idleMainLooper();
		final CameraDialog dialog = (CameraDialog)activity.getFragmentManager().findFragmentByTag("CameraDialog");
		final Spinner spinner = (Spinner)dialog.getDialog().findViewById(R.id.spinner1);
		assertEquals(2, spinner.getAdapter().getCount());
		// The adapter's order is not assumed; whichever position holds the second device is
		// selected.
		spinner.setSelection(spinner.getAdapter().getItem(0).equals(second) ? 0 : 1);
		((AlertDialog)dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any main-looper work left after the click before checking the pending device.
		ShadowLooper.idleMainLooper();
		assertEquals(second, ShadowSimUsbManager.pendingDevice());
	}
}
