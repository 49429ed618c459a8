/*
 * Stand-in for the licence library (LVL), which no package registry serves. There is no licensing
 * server here: the server side of this stand-in always refuses (not licensed). The answer goes
 * through the Policy, as with the real library, and the callback runs on the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** response code of the licensing server: the application is not licensed */
	public static final int NOT_LICENSED = 0x0231;

	private final Context mContext;
	private final Policy mPolicy;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(final Context context, final Policy policy) {
		mContext = context.getApplicationContext();
		mPolicy = policy;
	}

	/**
	 * This never contacts a licensing service, unlike the real library.
	 */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final int response = NOT_LICENSED;	// the server always refuses
				mPolicy.processServerResponse(response, new ResponseData(response, mContext.getPackageName()));
				if (mPolicy.checkAllowed()) {
					callback.allow(response);
				} else {
					callback.dontAllow(response);
				}
			}
		});
	}

	/**
	 * cancels the checks that have not answered yet
	 */
	public synchronized void onDestroy() {
		// The real library also unbinds its service; this only drops unanswered checks.
		mHandler.removeCallbacksAndMessages(null);
	}
}
