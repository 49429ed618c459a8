/*
 * Runs a license check that is tied to a host's lifecycle. On start it creates a CheckTimer and
 * posts runCheck to a worker Handler. runCheck retries every 10 seconds while the key material
 * from the AA verifier's onInit callback is missing. It then either calls handleResult directly or
 * starts a LicenseChecker, whose callbacks also feed handleResult. handleResult records the
 * outcome and, for a true check result, picks a message by status and passes it to the CheckTimer.
 * Stop cancels the timer and pending checks, and destroy releases the handlers, the checker and
 * the verifier.
 */
package com.serenegiant.lv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import lib.common.license.checker.LicenseCheck;
import lib.common.license.checker.LicenseCheckCallback;
import lib.common.ui.MessageUtils;

import com.serenegiant.utils.AA;
import com.serenegiant.utils.ByteUtils;
import com.serenegiant.utils.HandlerFactory;

import java.lang.ref.WeakReference;

public class LVDelegater implements LifecycleObserver, LicenseDelegate {
	private static final String TAG = LVDelegater.class.getSimpleName();

	/**
	 * The delegate calls onCreated on ON_CREATE and onReady once onInit delivers a non-empty
	 * license key, and it relays onError and onVerified from the verifier.
	 */
	public interface LicenseListener {
		public void onCreated();
		public void onReady();
		public void onError(Object task, int errorStatus);
		public void onVerified(Object task, int status, int response);
	}

	/**
	 * Guards mCheckTimer, mWorkHandler and mChecker between the lifecycle calls and cleanup.
	 */
	private final Object mSync = new Object();
	/**
	 * Weak so the delegate does not keep the host alive; getActivity throws once the host or its
	 * Activity is gone.
	 */
	private final WeakReference<AdInfo> mHostRef;
	private final MessageUtils.Toaster mToaster;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final LicenseListener mListener;

	/**
	 * Handler that runs mCheckRunnable; it is null after release, and scheduleCheck recreates it
	 * when missing and not released.
	 */
	private Handler mWorkHandler;
	/**
	 * Volatile because runCheck reads it from the worker handler while release sets it from the
	 * lifecycle thread.
	 */
	private volatile boolean released = false;
	private CheckTimer mCheckTimer;
	/**
	 * Counts runCheck calls since the last reset; while the count is below 5, missing key data
	 * causes another attempt 10 s later.
	 */
	private int mRetryCount = 0;
	/**
	 * Last checkResult passed to handleResult; together with mCheckStarted it suppresses a repeat
	 * of the same result.
	 */
	private boolean mVerified = false;
	private LicenseChecker mChecker;
	/**
	 * Set when a LicenseChecker run starts, so that the next handleResult is processed even if its
	 * result equals mVerified.
	 */
	private boolean mCheckStarted;
	/**
	 * ライセンス検証器
	 * ホストがAA.AACを実装していればそのコールバックも登録する
	 */
	private final AA mVerifier;
	@Nullable
	private AA.AAC hostCallback;
	private final Runnable mCheckRunnable = new Runnable() {
		@Override
		public void run() {
			runCheck();
		}
	};


	/**
	 * Filled in by verifierListener.onInit; runCheck waits for licenseKey and keyBytes, and
	 * onAllow converts keyBytes for the verifier.
	 */
	private byte[] keyBytes = null;
	private String licenseKey = null;
	private String signature = null;
	private String nonce = null;
	private String token = null;
	private final AA.AAC verifierListener
			= new AA.AAC() {
		@Override
		public void onError(Object task, int errorStatus) {
			try {
				mListener.onError(task, errorStatus);
			} catch (final Exception e) {
				// ignore
			}
		}

		@Override
		public void onVerified(Object task, int status, int response) {
			try {
				final String action = "com.serenegiant";
				// Only a String task equal to the action string triggers handleResult, with
				// checkResult true exactly when status is 1; any other task is only forwarded.
				final String myAction = (task instanceof String) ? (String)task : null;
				if (action.equals(myAction)) {
					handleResult(status, null,
						status == 1);
				}
			} catch (final Exception e) {
				// ignore
			}
			try {
				mListener.onVerified(task, status, response);
			} catch (final Exception e) {
				// ignore
			}
		}

		@Override
		public void onInit(Object keyBytes, Object licenseKey,
			Object signature, Object nonce, Object token) {

			// Each value is cast in its own try, so a wrong type leaves only that field unchanged
			// while the others are still stored.
			try {
				LVDelegater.this.keyBytes = (byte[])keyBytes;
			} catch (final Exception e) {
				// ignore
			}
			try {
				LVDelegater.this.licenseKey = (String)licenseKey;
			} catch (final Exception e) {
				// ignore
			}
			try {
				LVDelegater.this.signature = (String)signature;
			} catch (final Exception e) {
				// ignore
			}
			try {
				LVDelegater.this.nonce = (String)nonce;
			} catch (final Exception e) {
				// ignore
			}
			try {
				LVDelegater.this.token = (String)token;
			} catch (final Exception e) {
				// ignore
			}
			// A null or empty license key is reported through handleResult with status -1 and
			// checkResult false, instead of onReady.
			if (!TextUtils.isEmpty(LVDelegater.this.licenseKey)) {
				mListener.onReady();
			} else {
				handleResult(-1, null, false);
			}
		}
	};

	public LVDelegater(@NonNull final AdInfo host, @NonNull final LicenseListener listener) {
		mHostRef = new WeakReference<AdInfo>(host);
		mListener = listener;
		// The worker handler exists from construction; release empties it and quits its Looper.
		mWorkHandler = HandlerFactory.createHandler(TAG);
		final Context context = host.requireContext().getApplicationContext();
		mVerifier = new AA(context, verifierListener);
		// A host that also implements AA.AAC is registered as a second verifier callback and is
		// unregistered in release.
		if (host instanceof AA.AAC) {
			hostCallback = (AA.AAC)host;
			mVerifier.addCallback(hostCallback);
		} else {
			hostCallback = null;
		}
		mToaster = new MessageUtils.Toaster(context);
	}

	private ApplicationInfo getAppInfo() {
		return getActivity().getApplicationInfo();
	}

	private final boolean isDebuggable() {
		return (getAppInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@NonNull
	private final Activity getActivity() {
		final AdInfo host = mHostRef.get();
		final Activity activity = host != null ? host.getActivity() : null;
		if (activity == null)
			throw new IllegalStateException("already released?");
		return activity;
	}

	@WorkerThread
	private final void runCheck() {
		if (released) return;
		mRetryCount++;
		// On the first call mRetryCount becomes 1; with no license key yet, the check is posted
		// again after 10000 ms. From the fifth call on, it proceeds even without key data.
		if (((mRetryCount < 5)) && (TextUtils.isEmpty(licenseKey) || (keyBytes == null))) {
			// ライセンスキーがまだ未設定
			// 数秒後にリトライ
			scheduleCheck(10000);
		} else {
			// ライセンスキーが設定済みまたはリトライ上限に到達
			boolean result;
			try {
				// cd must return exactly 1; any exception counts as a false result.
				result = mVerifier.cd("ea5be6b61ab954ddfa251d64697b1fb0660bedb2") == 1;
			} catch (final Exception e) {
				result = false;
			}
			// The result also needs a non-empty license key and a non-debuggable build, so a
			// debuggable app always takes the LicenseChecker path.
			result = result
				&& !TextUtils.isEmpty(licenseKey)
				&& !isDebuggable();
			// A false result resets the retry count and marks a check as started. It then creates
			// the LicenseChecker, whose constructor starts it, or restarts the existing one; a
			// failure there is reported as status -1.
			if (!result) {
				mRetryCount = 0;
				mCheckStarted = true;
				try {
					if (mChecker == null)
						mChecker = new LicenseChecker(getActivity(), mVerifier.a(),
							new CheckCallback(), licenseKey, keyBytes);
					else
						mChecker.start();
				} catch (final Exception e) {
					handleResult(-1, null, false);
				}
			} else {
				// Status 0 falls to the default branch in handleResult.
				handleResult(0, null, result);
			}
		}
	}

	/**
	 * Drops every queued runnable on the worker handler and resets the retry count, so the next
	 * scheduled check counts from zero.
	 */
	private void cancelPendingChecks() {
		synchronized (mSync) {
			if (mWorkHandler != null) {
				mWorkHandler.removeCallbacksAndMessages(null);
			}
		}
		mRetryCount = 0;
	}

	@Nullable
	public AA getVerifier() {
		// Returns the verifier only while iv() is true, otherwise null.
		return mVerifier.iv() ? mVerifier : null;
	}

	/**
	 * Replaces any pending check with one after delayMs, or one posted at once if delayMs is zero
	 * or less. It also schedules the CheckTimer for the interval plus 30 s beyond that delay. With
	 * delayMs 1000 and the 180000 ms interval, the timer is scheduled at 211000 ms. Exceptions are
	 * swallowed.
	 */
	public final void scheduleCheck(final int delayMs) {
		if (!released && (mWorkHandler == null)) {
			mWorkHandler = HandlerFactory.createHandler("");
		}
		if (mWorkHandler != null) {
			try {
				mWorkHandler.removeCallbacksAndMessages(null);
				// A non-positive shared interval is reset to 180000 ms before use.
				if (CheckTimer.intervalMillis <= 0) {
					CheckTimer.intervalMillis = 180000L;
				}
				if (delayMs > 0) {
					mWorkHandler.postDelayed(mCheckRunnable, delayMs);
					mCheckTimer.schedule(delayMs + CheckTimer.intervalMillis + 30000L);
				} else {
					mWorkHandler.post(mCheckRunnable);
					mCheckTimer.schedule(CheckTimer.intervalMillis + 30000L);
				}
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	public synchronized void showMessage(@StringRes final int errorCode, final long interval_msec) {
		// Intervals under one minute become 180000 ms; minutes is the whole-minute count, so
		// 180000 ms gives 3.
		final long intervalMillis = interval_msec < 60000 ? 180000L : interval_msec;
		final int minutes = (int) ((intervalMillis / 1000) / 60);
		String message;
		try {
			message = getActivity().getString(errorCode, minutes);
		} catch (final Exception e) {
			message = getActivity().getString(R.string.license_check_terminate, minutes);
		}
		synchronized (mSync) {
			if (mCheckTimer != null) {
				mCheckTimer.update(message, intervalMillis);
			}
		}
	}

	public synchronized void handleResult(final int status,
		 final Object task, final boolean checkResult) {

		// Returns early when no check run is pending and the result matches the last one, so the
		// same outcome is not acted on twice.
		if (!mCheckStarted && (mVerified == checkResult)) return;	// 既に通知済みならスキップ
		mCheckStarted = false;
		mVerified = checkResult;
		// Clears earlier timer schedules before a new message may be set.
		if (mCheckTimer != null) {
			// これまでのタイマー予約をリセットする
			mCheckTimer.reset();
		}
		if (checkResult) {
			// A shared interval above one minute is pinned to 180000 ms; a shorter one is kept.
			if (CheckTimer.intervalMillis > 60000) {
				CheckTimer.intervalMillis = 180000L;
			}
			int message_id;
			long interval_msec;
			// Only a true checkResult reaches this switch; a false one just records state and
			// resets the timer. Statuses 4 and 11 return without calling showMessage, and 11 first
			// shows a 2500 ms toast.
			switch (status) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				message_id = R.string.falsification_detected_terminate;
				interval_msec = CheckTimer.intervalMillis;
				break;
			case 3:
				message_id = R.string.not_market_managed_terminate;
				interval_msec = CheckTimer.intervalMillis;
				break;
			case 4:
				// ignore
				return;
			case 11:
				// 非対応バージョンが検出された場合
				mToaster.show(getActivity().getString(R.string.license_old_version), 2500);
				return;
			case -1:
			default:
				message_id = R.string.license_check_terminate;
				interval_msec = CheckTimer.intervalMillis;
				break;
			}
			showMessage(message_id, interval_msec);
		}
	}

	/*package*/String getSignature() {
		return signature;
	}

	/*package*/String getNonce() {
		return nonce;
	}

	/*package*/String getToken() {
		return token;
	}

	/*package*/void release() {
		// Runs only once; later calls do nothing.
		if (!released) {
			released = true;
			// Under mSync it cancels the timer, stops the checker, empties both handlers and quits
			// the worker Looper, so no further runCheck can run.
			synchronized (mSync) {
				if (mCheckTimer != null) {
					mCheckTimer.cancel();
					mCheckTimer = null;
				}
				if (mChecker != null) {
					mChecker.stop();
					mChecker = null;
				}
				mMainHandler.removeCallbacksAndMessages(null);
				if (mWorkHandler != null) {
					mWorkHandler.removeCallbacksAndMessages(null);
					try {
						mWorkHandler.getLooper().quit();
					} catch (final Exception e) {
						Log.w(TAG, e);
					}
					mWorkHandler = null;
				}
			}
			if (hostCallback != null) {
				mVerifier.removeCallback(hostCallback);
				hostCallback = null;
			}
			// Detaches both callbacks before releasing the verifier.
			mVerifier.removeCallback(verifierListener);
			mVerifier.release();
		}

	}

	@OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
	void onCreate() {
		// Resets the retry count for a new lifecycle and then notifies the listener.
		mRetryCount = 0;
		mListener.onCreated();
	}

	@OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
	void onDestroy() {
		release();
	}


	@OnLifecycleEvent(value = Lifecycle.Event.ON_START)
	void onStart() {
		// Creates a new CheckTimer on each start; the first check runs 1 s later.
		mCheckTimer = new CheckTimer(getActivity());
		scheduleCheck(1000);
	}

	@OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
	void onStop() {
		// Cancels the timer under mSync, then clears queued checks; onStart rebuilds both.
		synchronized (mSync) {
			if (mCheckTimer != null) {
				mCheckTimer.cancel();
				mCheckTimer = null;
			}
		}
		cancelPendingChecks();
	}

	private final class CheckCallback implements LicenseCheckCallback {
		@Override
		public final void onApplicationError(final LicenseCheck task, final int status) {
			// Before handleResult, the shared interval is set to intervalSeconds converted to
			// milliseconds; onDontAllow does the same.
			CheckTimer.intervalMillis = CheckTimer.intervalSeconds * 1000L;
			handleResult(status, task, false);
			notifyFailure(task, status);
		}

		@Override
		public final void onAllow(final LicenseCheck task, final int code, final int reason) {
			// Asks the verifier to validate with an expiry 14 days from now, the key bytes
			// converted to a string and back to bytes, and the license key. The returned boolean
			// becomes checkResult, and reason is passed as the status.
			String signature = "com.serenegiant";
			// 14日=1209600000msec
			final long validPeriodMs = 1209600000L;
			boolean result = mVerifier.v(signature, System.currentTimeMillis() + validPeriodMs,
				ByteUtils.bytesToString(keyBytes).getBytes(), licenseKey);
			LVDelegater.this.handleResult(reason, task, result);
		}

		@Override
		public final void onDontAllow(final LicenseCheck task, final int code, final int status,
			final int retryCount) {

			CheckTimer.intervalMillis = CheckTimer.intervalSeconds * 1000L;
			// The retry count reported by the checker is passed as the status.
			handleResult(retryCount, task, false);
		}

		private final void notifyFailure(final LicenseCheck task, final int errorStatus) {
		}
	}

	/**
	 * Wraps one LicenseCheck built from the key data; the constructor runs the first check, start
	 * reruns it with the same callback, and stop cancels it.
	 */
	private static class LicenseChecker {
		private final LicenseCheckCallback listener;
		private final LicenseCheck worker;

		public LicenseChecker(final Context context,
			final String aPackageName, final LicenseCheckCallback listener,
			final String licenseKey, final byte[] keyBytes) {

			this.listener = listener;

			worker = new LicenseCheck(
				context, keyBytes,
				aPackageName, licenseKey,
				100);
			start();
		}

		public void stop() {
			if (worker != null) {
				worker.cancel();
			}
		}

		public void start() {
			worker.check(listener);
		}
	}

}
