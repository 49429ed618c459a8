/*
 * Watches USB attach, detach and permission broadcasts and reports them to one listener, with
 * device lists narrowed by an optional DeviceFilter. register installs the receiver and creates
 * the permission PendingIntent, and a non-null intent is what marks the monitor as registered.
 * requestPermission needs that state, or it cancels. Once permission exists, processConnect opens
 * the device and wraps the connection in a UsbControlBlock, which stays in mCtrlBlocks until
 * closed. The posted callbacks run on the main looper, while onReceive calls the listener
 * directly.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * USB機器の接続・切断・パーミッションを監視してリスナーへ通知するためのクラス
 */
public final class USBMonitor {
	/**
	 * Action of the permission broadcast. The receiver filter and the PendingIntent must use the
	 * same string.
	 */
	private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		public void onAttach(UsbDevice device);
		public void onDettach(UsbDevice device);
		public void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
		public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
		public void onCancel();
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Open control blocks, guarded by the list's own monitor rather than by the USBMonitor
	 * instance.
	 */
	private final List<UsbControlBlock> mCtrlBlocks = new ArrayList<UsbControlBlock>();
	/**
	 * volatile, so a filter set from another thread is seen by getDeviceList and the receiver. A
	 * null filter passes every device.
	 */
	private volatile DeviceFilter mDeviceFilter;
	private PendingIntent mPermissionIntent;

	public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
		// Keeps the application context, so the monitor does not hold on to an Activity.
		mContext = context.getApplicationContext();
		mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		mListener = listener;
	}

	public void setDeviceFilter(final DeviceFilter filter) {
		mDeviceFilter = filter;
	}

	/**
	 * 接続・切断・パーミッションの通知を受け取り始める, 既に接続されている機器はonAttachで通知する
	 */
	public synchronized void register() {
		// The null check turns repeated register calls into no-ops.
		if (mPermissionIntent == null) {
			mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
				new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
			final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
			// Posting lets register return before onAttach runs for devices that are already
			// connected.
			for (final UsbDevice device: getDeviceList()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onAttach(device);
					}
				});
			}
		}
	}

	public synchronized void unregister() {
		if (mPermissionIntent != null) {
			// Open control blocks are left open here; destroy closes them.
			mContext.unregisterReceiver(mUsbReceiver);
			mPermissionIntent = null;
		}
	}

	public synchronized boolean isRegistered() {
		return mPermissionIntent != null;
	}

	public void destroy() {
		unregister();
		synchronized (mCtrlBlocks) {
			// Iterates a copy, because close removes each block from mCtrlBlocks.
			for (final UsbControlBlock ctrlBlock: mCtrlBlocks.toArray(new UsbControlBlock[0])) {
				ctrlBlock.close();
			}
		}
	}

	/**
	 * 接続されている機器のうちDeviceFilterに合うものの一覧
	 */
	public List<UsbDevice> getDeviceList() {
		final List<UsbDevice> result = new ArrayList<UsbDevice>();
		final DeviceFilter filter = mDeviceFilter;
		// Queries UsbManager on every call, so the list reflects the devices attached right now.
		for (final UsbDevice device: mUsbManager.getDeviceList().values()) {
			if ((filter == null) || filter.matches(device)) {
				result.add(device);
			}
		}
		return result;
	}

	public boolean hasPermission(final UsbDevice device) {
		return (device != null) && mUsbManager.hasPermission(device);
	}

	/**
	 * パーミッションが無ければ要求する, パーミッションがあれば機器を開いてonConnectを呼ぶ
	 */
	public synchronized void requestPermission(final UsbDevice device) {
		// An unregistered monitor or a null device produces onCancel instead of a request.
		if ((device == null) || (mPermissionIntent == null)) {
			mHandler.post(mCancelTask);
		} else if (mUsbManager.hasPermission(device)) {
			// Permission is already granted, so the device is opened at once without waiting for a
			// broadcast.
			processConnect(device);
		} else {
			// The answer arrives as ACTION_USB_PERMISSION at mUsbReceiver.
			mUsbManager.requestPermission(device, mPermissionIntent);
		}
	}

	private void processConnect(final UsbDevice device) {
		final UsbDeviceConnection connection = mUsbManager.openDevice(device);
		// A null connection is reported as a cancel, and no control block is created.
		if (connection == null) {
			mHandler.post(mCancelTask);
			return;
		}
		final UsbControlBlock ctrlBlock = new UsbControlBlock(device, connection);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// createNew is always true here, because each call builds a new block.
				mListener.onConnect(device, ctrlBlock, true);
			}
		});
	}

	private final Runnable mCancelTask = new Runnable() {
		@Override
		public void run() {
			mListener.onCancel();
		}
	};

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
			// Permission results are handled before the null-device check, so a denial or a
			// missing device still produces onCancel.
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && (device != null)) {
					processConnect(device);
				} else {
					mListener.onCancel();
				}
			} else if (device == null) {
				return;
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if ((mDeviceFilter == null) || mDeviceFilter.matches(device)) {
					mListener.onAttach(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Every open block for the device is reported, so a device opened twice gives two
				// onDisconnect calls. The blocks themselves are not closed here.
				synchronized (mCtrlBlocks) {
					for (final UsbControlBlock ctrlBlock: mCtrlBlocks.toArray(new UsbControlBlock[0])) {
						if (ctrlBlock.getDevice().equals(device)) {
							mListener.onDisconnect(device, ctrlBlock);
						}
					}
				}
				// onDisconnect comes before onDettach. onDettach is filtered like onAttach, while
				// onDisconnect is not.
				if ((mDeviceFilter == null) || mDeviceFilter.matches(device)) {
					mListener.onDettach(device);
				}
			}
		}
	};

	/**
	 * 開いたUSB機器とそのコネクションを保持する
	 */
	public final class UsbControlBlock {
		private final UsbDevice mDevice;
		private UsbDeviceConnection mConnection;

		private UsbControlBlock(final UsbDevice device, final UsbDeviceConnection connection) {
			mDevice = device;
			mConnection = connection;
			// Registers itself so that destroy and the detach handling can find it.
			synchronized (mCtrlBlocks) {
				mCtrlBlocks.add(this);
			}
		}

		public UsbDevice getDevice() {
			return mDevice;
		}

		public String getDeviceName() {
			return mDevice.getDeviceName();
		}

		public int getVenderId() {
			return mDevice.getVendorId();
		}

		public int getProductId() {
			return mDevice.getProductId();
		}

		public synchronized int getFileDescriptor() {
			// Returns -1 after close.
			return mConnection != null ? mConnection.getFileDescriptor() : -1;
		}

		public synchronized void close() {
			// A second close finds mConnection null and only repeats the removal.
			if (mConnection != null) {
				mConnection.close();
				mConnection = null;
			}
			synchronized (mCtrlBlocks) {
				mCtrlBlocks.remove(this);
			}
		}
	}
}
