/*
 * Shows a picker dialog listing the USB devices reported by the target fragment's USBMonitor, and
 * on OK asks that monitor for permission to open the chosen device. showDialog posts its work to
 * the main looper, so it may be called from any thread. It creates no dialog when the parent is
 * detached or a dialog with tag TAG is already present. The target fragment must implement
 * ICameraDialogListener, because getUSBMonitor casts it on every use. The neutral button is
 * rewired in onStart, so refreshing rebuilds the spinner's adapter without dismissing the dialog.
 */
package com.serenegiant.cameracommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.serenegiant.libandrousbex.R;
import com.serenegiant.usb.USBMonitor;

import java.util.List;

/**
 * 接続されている複数のUVCカメラから使うカメラを選択するためのダイアログ
 * 選択したカメラのパーミッションを親FragmentのUSBMonitorへ要求する
 */
public class CameraDialog extends DialogFragment {
	/**
	 * Doubles as the fragment tag, used both to detect an open dialog and to show a new one.
	 */
	private static final String TAG = "CameraDialog";

	public interface ICameraDialogListener {
		public USBMonitor getUSBMonitor();
	}

	/**
	 * ダイアログを表示する, UIスレッド以外から呼んでも良い
	 * @param parent ICameraDialogListenerを実装したFragment
	 */
	public static void showDialog(final Fragment parent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// isAdded is checked first so the fragment manager is read only while the parent
				// is attached. The tag lookup keeps a second call from stacking a second dialog.
				if (parent.isAdded() && (parent.getFragmentManager().findFragmentByTag(TAG) == null)) {
					final CameraDialog dialog = new CameraDialog();
					dialog.setTargetFragment(parent, 0);
					dialog.show(parent.getFragmentManager(), TAG);
				}
			}
		});
	}

	private Spinner mSpinner;
	private DeviceListAdapter mAdapter;

	private USBMonitor getUSBMonitor() {
		// The cast fails if the target fragment does not implement ICameraDialogListener.
		return ((ICameraDialogListener)getTargetFragment()).getUSBMonitor();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_camera, null);
		mSpinner = (Spinner)view.findViewById(R.id.spinner1);
		// Fills the spinner before the dialog is built, so the dialog opens with the current
		// device list.
		updateDevices();
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.select)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final Object item = mSpinner.getSelectedItem();
					// An empty device list leaves no selected item, so OK then requests nothing.
					if (item instanceof UsbDevice) {
						getUSBMonitor().requestPermission((UsbDevice)item);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setNeutralButton(R.string.refresh, null)
			.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 更新ボタンではダイアログを閉じない
		((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				updateDevices();
			}
		});
	}

	/**
	 * 接続されている機器の一覧を更新する
	 */
	public void updateDevices() {
		// mSpinner is null until onCreateDialog runs, so an earlier call is ignored.
		if (mSpinner != null) {
			// Each refresh builds a new adapter, and the previous selection is not carried over.
			mAdapter = new DeviceListAdapter(getUSBMonitor().getDeviceList());
			mSpinner.setAdapter(mAdapter);
		}
	}

	private final class DeviceListAdapter extends ArrayAdapter<UsbDevice> {
		public DeviceListAdapter(final List<UsbDevice> devices) {
			super(getActivity(), R.layout.listitem_device, R.id.name_text, devices);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			final UsbDevice device = getItem(position);
			((TextView)view.findViewById(R.id.name_text)).setText(String.format("%s (%04x:%04x)",
				device.getProductName(), device.getVendorId(), device.getProductId()));
			return view;
		}

		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			// Reuses getView so the dropdown rows carry the same label as the closed spinner.
			return getView(position, convertView, parent);
		}
	}
}
