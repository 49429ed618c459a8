/*
 * Runs an Android service that lazily creates one CameraServiceBinder, returns it to every binding
 * client, and adds it as a lifecycle observer in onCreate so the binder's lifecycle handlers drive
 * USB monitoring. Settings-changed and permission-changed broadcasts restart every camera through
 * the binder. An anonymous subclass of the binder fills its abstract hooks: it routes immediate
 * and delayed tasks to the service's event queue, reports the bound flag, forwards notifications,
 * and gives each camera server an AppMediaSettings. A lazily created AdSettings helper is kept
 * until onDestroy releases it.
 */
package com.serenegiant.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.serenegiant.lv.HelperProvider;
import com.serenegiant.media.MediaSettings;
import com.serenegiant.usbwebcamera.AppMediaSettings;
import com.serenegiant.usbwebcamera.MainActivity;
import com.serenegiant.usbwebcamera.R;
import com.serenegiant.utils.AdSettings;

/**
 * 各種カメラの生成/破棄のためのサービス
 */
public class CameraService extends BaseService implements HelperProvider {
	private static final String TAG = CameraService.class.getSimpleName();

	@Nullable
	private CameraServiceBinder binder;
	/**
	 * Set on bind and rebind, and cleared on unbind and destroy; the binder reads it through
	 * isBound to decide whether it must disconnect a camera itself.
	 */
	private boolean bound;
	@Nullable
	private AdSettings nativeHelper;

	@Override
	protected IntentFilter createIntentFilter() {
		// Each action listed here needs a matching case in onReceive, otherwise it is delivered
		// but ignored.
		final IntentFilter result = new IntentFilter("APP_ACTION_SETTINGS_CHANGED");
		result.addAction("APP_ACTION_PERMISSION_CHANGED");
		return result;
	}

	@Override
	protected void onReceive(final Context context, @Nullable final Intent intent) {
		// A null intent or null or empty action does nothing; the isEmpty check keeps a null
		// string out of the switch, which would throw NullPointerException.
		final String action = intent != null ? intent.getAction() : null;
		if (!TextUtils.isEmpty(action)) {
			switch (action) {
			case "APP_ACTION_SETTINGS_CHANGED":
			case "APP_ACTION_PERMISSION_CHANGED":
				// 設定またはパーミッションが変わったので再起動
				binder.restartCameras();
				break;
			}
		}
	}

	private Intent createActivityIntent() {
		return new Intent(this, MainActivity.class);
	}

	protected PendingIntent createPendingIntent() {
		return PendingIntent.getActivity(this, 0, createActivityIntent(), 0);
	}

	@Nullable
	@Override
	public AdSettings getHelper() {
		// Created on first request and cached, so every caller shares one instance until
		// onDestroy.
		if (nativeHelper == null) {
			nativeHelper = new AdSettings(this);
		}
		return nativeHelper;
	}

	@Override
	public void onRelease() {
		super.onRelease();
	}

	@Override
	public IBinder onBind(@NonNull final Intent intent) {
		super.onBind(intent);
		bound = true;
		// getBinder creates the binder on the first call, so every client gets the same instance.
		return getBinder();
	}

	@Override
	public void onRebind(final Intent intent) {
		super.onRebind(intent);
		bound = true;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		if (binder != null) {
			// The camera check runs while bound is still true, then the flag is cleared.
			binder.checkCameras();
		}
		bound = false;
		super.onUnbind(intent);
		// Returning true asks the system to call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showNotification(
			R.drawable.ic_notify_normal,
			getString(R.string.service_name),
			getString(R.string.service_start),
			createPendingIntent());
		// Registering here lets the binder receive the service's lifecycle events; its ON_CREATE
		// handler creates the USB monitor.
		getLifecycle().addObserver(getBinder());
	}

	@Override
	public void onStart(@NonNull final Intent intent, final int startId) {
		super.onStart(intent, startId);
		showNotification(
			R.drawable.ic_notify_normal,
			getString(R.string.service_name),
			getString(R.string.service_start),
			createPendingIntent());
		if (binder != null) {
			// Cancels any pending self-stop, then either registers the USB monitor or rescans
			// attached devices.
			binder.onStart();
		}
	}

	@Override
	public void onDestroy() {
		bound = false;
		// The binder reference is dropped before super.onDestroy, so a later getBinder call would
		// build a new one.
		binder = null;
		if (nativeHelper != null) {
			nativeHelper.release();
			nativeHelper = null;
		}
		super.onDestroy();
	}

	@NonNull
	@Override
	public Context requireContext() {
		return this;
	}

	@NonNull
	private CameraServiceBinder getBinder() {
		if (binder == null) {
			binder = new CameraServiceBinder(this, new CameraServer.BaseFactory() {
				@Override
				@NonNull
				public MediaSettings createMediaSettings() {
					return new AppMediaSettings(CameraService.this);
				}
			}) {
				@Override
				protected void showNotification(@DrawableRes final int icon, @NonNull final CharSequence message, @NonNull final CharSequence title, final PendingIntent pendingIntent) {
					CameraService.this.showNotification(icon, message, title, pendingIntent);
				}

				@Override
				protected void postRunnable(@Nullable final Runnable runnable) {
					// Immediate posts are queued without the destroyed check used by the delayed
					// variant below.
					CameraService.this.queueEvent(runnable, 0);
				}

				@Override
				protected void removeRunnable(@Nullable final Runnable runnable) {
					CameraService.this.removeEvent(runnable);
				}

				@Override
				protected void postRunnableDelayed(@Nullable final Runnable runnable, final long delayMs) {
					// After the service is destroyed, delayed tasks are dropped and only logged.
					if (!CameraService.this.isDestroyed()) {
						CameraService.this.queueEvent(runnable, delayMs);
					} else {
						Log.d(TAG, "queueEvent: already destroyed!");
					}
				}

				@Override
				protected boolean isBound() {
					return bound;
				}

				@Override
				protected void stopService() {
					// Opens MainActivity in a new task; FLAG_ACTIVITY_NEW_TASK is needed because
					// the start comes from a service context.
					startActivity(createActivityIntent()
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			};
		}
		return binder;
	}


}
