/*
 * Keeps one CameraServer per USB device in a SparseArray keyed by UsbUtils.getDeviceKey, and every
 * access holds that array's monitor, which is also notified when the set changes. UsbDeviceMonitor
 * events feed it: attach requests permission, connected creates and registers a server on the
 * posted queue, and detach releases and removes it. Camera callbacks and unbinding lead to
 * checkCameras, which prunes disconnected servers and, once none remain, schedules the service to
 * stop after 3000 ms. The owning service's lifecycle events create, register, unregister and
 * release the monitor, and onStart or onDestroy cancel the pending stop. The subclass supplies
 * task posting, bound state, notifications and the stop action.
 */
package com.serenegiant.service;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.serenegiant.camera.CameraCallback;
import com.serenegiant.camera.ICamera;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.UsbDeviceMonitor;
import com.serenegiant.usb.UsbUtils;
import com.serenegiant.usb.uvc.NativeLibraryLoader;
import com.serenegiant.usbwebcamera.R;
import com.serenegiant.utils.AdSettings;
import com.serenegiant.utils.BuildCheck;
import com.serenegiant.utils.PermissionCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 各カメラを生成/管理するためのBinder
 */
public abstract class CameraServiceBinder extends Binder
	implements ICameraService, LifecycleObserver {
	private static final String TAG = CameraServiceBinder.class.getSimpleName();

	@NonNull
	private final CameraService service;
	/**
	 * Volatile because it is read from device callbacks and checkCameras; once onDestroy sets it,
	 * those return early, so no camera is created and no stop is scheduled.
	 */
	private volatile boolean released;

	protected abstract void postRunnable(@Nullable final Runnable runnable);
	protected abstract void removeRunnable(@Nullable final Runnable runnable);
	protected abstract void postRunnableDelayed(@Nullable final Runnable runnable, final long delayMs);
	protected abstract boolean isBound();
	protected abstract void stopService();

	@NonNull
	private final CameraServer.Factory cameraFactory;
	@NonNull
	private final Set<CameraServiceListener> listeners = new CopyOnWriteArraySet<>();
	CameraServiceBinder(@NonNull final CameraService service, @NonNull final CameraServer.Factory cameraFactory) {
		this.service = service;
		this.cameraFactory = cameraFactory;
		// Native libraries are loaded here, before the monitor can create any CameraServer.
		NativeLibraryLoader.load();
		AdSettings.loadNative();
	}

//--------------------------------------------------------------------------------

	@NonNull
	private final Runnable stopServiceRunnable = new Runnable() {
		@Override
		public void run() {
			// サービスをstopする
			service.onRelease();
			// onRelease runs before stopSelf, so the service's release work finishes before the
			// stop request.
			service.stopSelf();
		}
	};

	@NonNull
	private final UsbDeviceMonitor.OnDeviceConnectListener deviceListener
		= new UsbDeviceMonitor.OnDeviceConnectListener() {
		@Override
		public void onDetach(@NonNull final UsbDevice device) {
			if (released) return;
			// デバイスが取り外された時の処理
			removeDevice(device);
		}
		@Override
		public void onOpen(@NonNull final UsbDevice device, @NonNull final UsbDeviceMonitor.ControlBlock controlBlock) {
		}
		@Override
		public void onCancel(@NonNull final UsbDevice device) {
		}
		@Override
		public void onConnected(@NonNull final UsbDevice device) {
			if (released) return;
			// デバイスへの接続が確立した時の処理
			postRunnableDelayed(new Runnable() {
				@Override
				public void run() {
					// Uses the same key arguments as every other lookup, so connect and
					// removeDevice find this entry.
					final int deviceKey = UsbUtils.getDeviceKey(device, true);
					synchronized (cameras) {
						CameraServer camera = cameras.get(deviceKey);
						// A repeated connected event for the same key reuses the existing server
						// instead of creating a second one.
						if (camera == null) {
							camera = cameraFactory.createServer(service, device);
							camera.registerCallback(cameraCallback);
							cameras.append(deviceKey, camera);
						}
						// notify requires holding the lock and wakes one thread waiting on
						// cameras.
						cameras.notify();
					}
					notifyListeners();
				}
			}, 0);
		}
		@Override
		public void onDisconnect(final UsbDevice device) {
			// デバイスとの接続を解除した時の処理
			synchronized (cameras) {
				cameras.notifyAll();
			}
		}
		@Override
		public void onAttach(@NonNull final UsbDevice device) {
			if (released) return;
			// デバイスが見つかったときの処理
			if (BuildCheck.isPermissionRequired() && !PermissionCheck.hasPermissions(service)) {
				stopService();
				return;
			}
			requestDevicePermission(device);
		}
	};

	@NonNull
	private CameraCallback cameraCallback = new CameraCallback() {
		@Override
		public void onOpened(final ICamera camera) {
			onCameraOpened(camera);
		}

		@Override
		public void onClosed(final ICamera camera) {
			onCameraClosed(camera);
		}

		@Override
		public void onDisconnected(final ICamera camera) {
			onCameraDisconnected(camera);
		}

		@Override
		public void onReleased(final ICamera camera) {
			onCameraReleased(camera);
		}

		@Override
		public void onPaused(final ICamera camera) {
			onCameraPaused(camera);
		}

		@Override
		public void onStarted(final ICamera camera, final long camera_time) {
			onCameraStarted(camera, camera_time);
		}

		@Override
		public void onStopped(final ICamera camera, final long camera_time) {
			onCameraStopped(camera, camera_time);
		}

		@Override
		public void onRecordStart(final ICamera camera) {
			onCameraRecordStart(camera);
		}

		@Override
		public void onError(final ICamera camera, final Exception e) {
			onCameraException(camera, e);
		}

		@Override
		public void onFileSaved(final ICamera camera, final DocumentFile file) {
			onCameraFileSaved(camera, file);
		}

		@Override
		public void onStatus(final ICamera camera, final int stableCount) {
			onCameraStatus(camera, stableCount);
		}
	};

	protected void onCameraOpened(final ICamera camera) {
		// Every open, start or stop posts the same runnable instance, so removeRunnable can cancel
		// it as one task.
		postRunnable(checkCamerasRunnable);
	}

	protected void onCameraClosed(final ICamera camera) {
	}

	protected void onCameraDisconnected(final ICamera camera) {
		if (camera instanceof CameraServer) {
			disconnectCamera((CameraServer)camera);
		}
	}

	protected void onCameraReleased(final ICamera camera) {
		if (camera instanceof CameraServer) {
			disconnectCamera((CameraServer)camera);
		}
	}

	protected void onCameraPaused(final ICamera camera) {
	}

	protected void onCameraStarted(final ICamera camera, final long time) {
		postRunnable(checkCamerasRunnable);
	}

	protected void onCameraStopped(final ICamera camera, final long time) {
		postRunnable(checkCamerasRunnable);
	}

	protected void onCameraRecordStart(final ICamera camera) {
	}

	protected void onCameraException(final ICamera camera, final Exception e) {
		Log.w(TAG, e);
	}

	protected void onCameraFileSaved(final ICamera camera, final DocumentFile file) {
	}

	protected void onCameraStatus(final ICamera camera, final int stableCount) {
	}

	@Override
	public void addListener(@NonNull final CameraServiceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull final CameraServiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	@NonNull
	public List<UsbDevice> getConnectedDevices() {
		final List<UsbDevice> result = new ArrayList<>();
		synchronized (cameras) {
			// Walks backwards, so devices come out in descending key order; only USB servers are
			// included.
			for (int i = cameras.size() - 1; i >= 0; i--) {
				final CameraServer camera = cameras.valueAt(i);
				if (camera instanceof UsbCameraServer) {
					result.add(camera.getDevice());
				}
			}
		}
		return result;
	}

	@Override
	public int getCameraCount() {
		int result = 0;
		synchronized (cameras) {
			result = cameras.size();
		}
		return result;
	}

	@Nullable
	@Override
	public CameraServer connect(@NonNull final UsbDevice device,
		@NonNull final CameraCallback callback) {
		
		final int deviceKey = UsbUtils.getDeviceKey(device, true);
		final CameraServer server;
		synchronized (cameras) {
			server = cameras.get(deviceKey);
		}
		// instanceof is false for null, so an unknown key or a non-USB server is logged and
		// returned unchanged, possibly as null.
		if (server instanceof UsbCameraServer) {
			// カメラオープン要求
			server.registerCallback(callback);
			((UsbCameraServer)server).connect(usbMonitor);
			showNotification(
				R.drawable.ic_notification,
				service.getString(R.string.service_name),
				service.getString(R.string.service_connect),
				service.createPendingIntent());
		} else {
			Log.w(TAG, "connect: Failed to get CameraServer, server=" + server);
		}
		return server;
	}

	protected abstract void showNotification(@DrawableRes final int icon, @NonNull final CharSequence message, @NonNull final CharSequence title, final PendingIntent pendingIntent);

	/**
	 * パーミッションを持っていなければ要求を出す
	 * @param device
	 */
	private boolean requestDevicePermission(@NonNull final UsbDevice device) {
		boolean result = false;
		final int deviceKey = UsbUtils.getDeviceKey(device, true);
		final CameraServer server;
		synchronized (cameras) {
			server = cameras.get(deviceKey);
		}
		// Permission is requested only when no server exists for the key; the method returns the
		// negation of requestPermission's result, and false when a server already exists.
		if (server == null) {
			// 既にデバイス接続が確立されていなければパーミッションを要求する。
			result = !usbMonitor.requestPermission(device);
			if (!result) {
				Log.w(TAG, "failed to request permission, Android system will has something issue on USB Host function");
			}
		}
		return result;
	}
	
	private void disconnectCamera(final CameraServer camera) {
		// A check is posted at once; when no client is bound the binder disconnects the camera
		// itself and checks again after 1000 ms so pruning sees it disconnected.
		postRunnable(checkCamerasRunnable);
		if (!isBound()) {
			camera.disconnect();
			postRunnableDelayed(checkCamerasRunnable, 1000L);
		}
	}

	void restartCameras() {
		synchronized (cameras) {
			// An exception from one camera's restart is swallowed so the remaining cameras are
			// still restarted.
			for (int i = 0, n = cameras.size(); i < n; i++) {
				final CameraServer camera = cameras.valueAt(i);
				if (camera != null) {
					try {
						camera.restart();
					} catch (final Exception e) {
						//
					}
				}
			}
		}
	}

	private void notifyListeners() {
		// Each call posts its own task 100 ms later, so several quick changes produce several
		// onChanged calls.
		postRunnableDelayed(new Runnable() {
			@Override
			public void run() {
				for (final CameraServiceListener listener :listeners) {
					listener.onChanged();
				}
			}
		}, 100L);
	}


	private final Runnable checkCamerasRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Exceptions are logged rather than propagated out of the queued task.
				checkCameras();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	};

	void checkCameras() {
		if (!released) {
			// False means no cameras remain, so a stop is queued 3000 ms later; onStart or
			// onDestroy cancels it by removing stopServiceRunnable.
			if (!pruneDisconnectedCameras()) {
				postRunnableDelayed(stopServiceRunnable, 3000L);
			}
		}
	}

	private boolean pruneDisconnectedCameras() {
		boolean result;
		synchronized (cameras) {
			final int n0 = cameras.size();
			// Backwards iteration keeps removeAt from shifting entries not yet visited; for
			// example, one server whose isConnected is false gives n0 = 1 and n = 0, so waiters
			// are woken and false is returned.
			for (int i = n0 - 1; i >= 0; i--) {
				final CameraServer camera = cameras.valueAt(i);
				if ((camera == null) || !camera.isConnected()) {
					if (camera != null) {
						releaseCamera(camera);
					}
					cameras.removeAt(i);
				}
			}
			final int n = cameras.size();
			if ((n0 != n) || (n == 0)) {
				cameras.notifyAll();
			}
			result = n > 0;
		}
		return result;
	}

	private void removeDevice(@NonNull final UsbDevice device) {
		final int deviceKey = UsbUtils.getDeviceKey(device, true);
		synchronized (cameras) {
			final CameraServer camera = cameras.get(deviceKey);
			if (camera != null) {
				releaseCamera(camera);
			}
			// Removing a missing key has no effect; waiters, listeners and the camera check run
			// either way.
			cameras.remove(deviceKey);
			cameras.notifyAll();
		}
		notifyListeners();
		checkCameras();
	}

	private void releaseCamera(@NonNull final CameraServer camera) {
		camera.getDeviceKey();
		// The callback is detached before release, so events the server raises from here on no
		// longer reach cameraCallback.
		camera.unregisterCallback(cameraCallback);
		camera.release();
	}

//--------------------------------------------------------------------------------
	private final SparseArray<CameraServer> cameras = new SparseArray<CameraServer>();

	@Nullable
	private UsbDeviceMonitor usbMonitor;

	void initUsbMonitor() {
		if (usbMonitor == null) {
			usbMonitor = new UsbDeviceMonitor(service.getApplication(), deviceListener);
			// Devices matching these exclusion filters are set on the monitor before it is
			// registered.
			final List<DeviceFilter> device_filters = DeviceFilter.getDeviceFilters(service, R.xml.device_filter_exclude);
			usbMonitor.setDeviceFilters(device_filters);
		}
	}
	
	void releaseUsbMonitor() {
		if (usbMonitor != null) {
			// Unregistered before release so the monitor stops delivering events first.
			stopMonitor();
			usbMonitor.release();
			usbMonitor = null;
		}
	}

	void startMonitor() {
		if (usbMonitor != null) {
			usbMonitor.register();
		}
	}

	void stopMonitor() {
		if (usbMonitor != null) {
			try {
				// A failure to unregister is ignored so release can continue.
				usbMonitor.unregister();
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	void releaseAllCameras() {
		synchronized (cameras) {
			for (int i = cameras.size() - 1; i >= 0; i--) {
				final CameraServer camera = cameras.valueAt(i);
				if (camera != null) {
					releaseCamera(camera);
				}
			}
			// Cleared after each server is released; the following checkCameras then finds none
			// and schedules a stop unless already released.
			cameras.clear();
		}
		checkCameras();
	}

	void checkAttachedDevices() {
		postRunnableDelayed(new Runnable() {
			@Override
			public void run() {
				// Stops at the first device for which requestDevicePermission returns true.
				for (final UsbDevice device: usbMonitor.getDeviceList()) {
					if (requestDevicePermission(device)) {
						break;
					}
				}
			}
		}, 0);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	void onCreate() {
		initUsbMonitor();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	void onDestroy() {
		// Set first so device callbacks arriving during teardown return early, and the pending
		// stop is cancelled before cameras and the monitor are released.
		released = true;
		removeRunnable(stopServiceRunnable);
		releaseAllCameras();
		releaseUsbMonitor();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	void onStart() {
		removeRunnable(stopServiceRunnable);
		// If the monitor is already registered, only the attached devices are rescanned; otherwise
		// it is registered.
		if ((usbMonitor == null) || usbMonitor.isRegistered()) {
			checkAttachedDevices();
		} else {
			startMonitor();
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	void onStop() {
		// Only unregisters the monitor; existing camera servers stay in the array.
		stopMonitor();
	}

}
