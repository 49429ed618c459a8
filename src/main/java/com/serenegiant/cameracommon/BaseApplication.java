/*
 * Application base that installs a crash handler and runs a license check on a Handler. The first
 * activityCreated creates the Handler and posts an immediate check. That check re-posts itself
 * every INTERVALS and pushes back a watchdog runnable that finishes the main activity when it
 * fires. Subclasses implement startLicenceCheck and report results through processLicensed. An
 * unlicensed result shows toasts and schedules the main activity to finish. When the last counted
 * activity is destroyed while finishing, doTerminate destroys the checker and removes the pending
 * callbacks.
 */
package com.serenegiant.cameracommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.serenegiant.libandrousbex.R;
import com.serenegiant.utils.CrashExceptionHandler;

import java.lang.ref.WeakReference;

public abstract class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashExceptionHandler.registerCrashHandler(this);
	}
	
	/**
	 * check whether this application is debuggable
	 */
	public final boolean isDebugable() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	/**
	 * check already connected to network
	 */
	public final boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null);
	}
	
	public final synchronized boolean isLicensed() {
		return mIsLicensed;
	}
	
	public ISettings getSettings() {
		// The weak reference lets a destroyed activity be collected. The result is null when the
		// activity is gone, finishing, or has no "SETTINGS" fragment.
		final Activity activity = (mMainActivity != null) ? mMainActivity.get() : null;
		return ((activity != null) && !activity.isFinishing())
			? (ISettings)activity.getFragmentManager().findFragmentByTag("SETTINGS") : null;
	}
	
	public void activityCreated(final Activity activity) {
		// Only the first live activity is tracked as the main one; later activities are only
		// counted until the reference clears.
		if ((mMainActivity == null) || (mMainActivity.get() == null)) {
			mMainActivity = new WeakReference<Activity>(activity);
		}
		
		// The Handler binds to the calling thread's Looper. Its absence marks a new session, so
		// the first check is posted with no delay.
		if (mHandler == null) {
			mHandler = new Handler();
			setNextLicenceCheck(0);
		}
		mActivityNum++;
	}
	
	public void activityDestroyed(final Activity activity) {
		if ((mMainActivity != null) && (mMainActivity.get() == activity)) {
			mMainActivity = null;
		}
		// Clamped at zero so that extra destroy calls cannot leave the count negative.
		mActivityNum--;
		if (mActivityNum <= 0) {
			mActivityNum = 0;
			mMainActivity = null;
			// Terminates only when the last activity is really finishing (or null), so a destroy
			// caused by a configuration change keeps the scheduling alive.
			if ((activity == null) || activity.isFinishing()) {
				doTerminate();
			}
		}
	}

	/**
	 * After mHandler is nulled, processLicensed and setNextLicenceCheck post nothing until
	 * activityCreated builds a new Handler.
	 */
	private final synchronized void doTerminate() {
		if (mLvlChecker != null) {
			mLvlChecker.destroy();
			mLvlChecker = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mWatchDogRunnable);
			if (mTerminateRunnable != null) {
				mHandler.removeCallbacks(mTerminateRunnable);
				mTerminateRunnable = null;
			}
			if (mRequestLicenseRunnable != null) {
				mHandler.removeCallbacks(mRequestLicenseRunnable);
			}
			mHandler.removeCallbacks(mProcessLicensedRunnable);
			mHandler = null;
		}
		mRequestLicenseRunnable = null;
	}
	
	protected final synchronized void processLicensed(final int application_id, final Object checker, final boolean isLicensed) {
		// Acts on the first result after mIsStartCheck is set, or when the status flips. Example:
		// licensed then licensed again is ignored, while licensed then unlicensed schedules
		// termination.
		if (mIsStartCheck || (mIsLicensed != isLicensed)) {
			mIsStartCheck = false;
			mIsLicensed = isLicensed;
			if (mHandler != null) {
				mHandler.removeCallbacks(mWatchDogRunnable);
				// A non-null mTerminateRunnable means a finish is already pending, so only one is
				// scheduled until TerminateRunnable runs and clears the field.
				if (!mIsLicensed && (mTerminateRunnable == null)) {
					mHandler.post(mProcessLicensedRunnable);
					mTerminateRunnable = new TerminateRunnable();
					// 1000 * 60 * 3 = 180000 ms, so the finish comes 3 minutes later, before the
					// 210000 ms watchdog.
					mHandler.postDelayed(mTerminateRunnable, 1000 * 60 * 3);
					mHandler.postDelayed(mWatchDogRunnable, WATCHDOG_TIMEOUTS);
				}
			}
		}
	}
	
	private final Runnable mProcessLicensedRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mWatchDogRunnable);
			if (!mIsLicensed) {
				// The termination toast is delayed 500 ms so it shows after the failure toast
				// posted on the next line.
				mHandler.postDelayed(mTerminateMsgRunnable, 500L);
				mHandler.post(mFailedMsgRunnable);
				mHandler.postDelayed(mWatchDogRunnable, WATCHDOG_TIMEOUTS);	// wait 3.5 minute and put a watch dog
			}
		}
	};
	
	private final Runnable mFailedMsgRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.license_check_failed, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * 210000 ms = 3.5 minutes.
	 */
	private static final int WATCHDOG_TIMEOUTS = 210000;
	private final TerminateRunnable mWatchDogRunnable = new TerminateRunnable();
	private TerminateRunnable mTerminateRunnable = null;
	private final Runnable mTerminateMsgRunnable = new Runnable() {
		@Override
		public final void run() {
			Toast.makeText(getApplicationContext(), R.string.license_check_terminate, Toast.LENGTH_SHORT).show();
		}
	};
	
	private final class TerminateRunnable implements Runnable {
		public TerminateRunnable() {
			super();
		}

		@Override
		public final void run() {
			// Clearing the field lets processLicensed schedule another finish if a later
			// unlicensed result arrives.
			mTerminateRunnable = null;
			// end main activity
			final Activity activity = mMainActivity != null ? mMainActivity.get() : null;
			if (activity != null) {
				try {
					activity.finish();
				} catch (Exception e) {
				}
			}
		}

	};
	
	private Runnable mRequestLicenseRunnable;
	/**
	 * The request runnable is created once and reused, so removeCallbacks can cancel an earlier
	 * pending copy before a new one is posted; each call also reschedules the watchdog.
	 */
	private final void setNextLicenceCheck(final int delay) {
		if (mHandler != null) {
			if (mRequestLicenseRunnable != null) {
				mHandler.removeCallbacks(mRequestLicenseRunnable);
			} else {
				mRequestLicenseRunnable = new Runnable() {
					@Override
					public void run() {
						startLicenceCheck();
						setNextLicenceCheck(INTERVALS);
					}
				};
			}
			mHandler.removeCallbacks(mWatchDogRunnable);
			// Any positive delay schedules the check INTERVALS later, whatever its value. Example:
			// after each check runs, the next one comes at 600000 ms and the watchdog at 810000
			// ms.
			if (delay > 0) {
				mHandler.postDelayed(mRequestLicenseRunnable, INTERVALS);
				mHandler.postDelayed(mWatchDogRunnable, INTERVALS + WATCHDOG_TIMEOUTS);
			} else {
				mHandler.post(mRequestLicenseRunnable);
				mHandler.postDelayed(mWatchDogRunnable, WATCHDOG_TIMEOUTS);
			}
		}
	}

	protected ILVLChecker mLvlChecker;
// ライセンス関係
	private WeakReference<Activity> mMainActivity = null;
	private int mActivityNum = 0;
	protected boolean mIsStartCheck;
	protected boolean mIsLicensed = false;	// ライセンスされているかどうかの状態
	private  Handler mHandler;				// ライセンスチェックのタイミングを制御するためのハンドラ
	/**
	 * 1000 * 60 * 10 = 600000 ms, i.e. 10 minutes.
	 */
	protected static final int INTERVALS = 1000 * 60 * 10;			// ライセンスチェック間隔
	
	protected abstract void startLicenceCheck();
}
