/*
 * Runs a licence check with a strict policy. startLicenceCheck creates one LVLChecker on first use
 * and starts a check. The callbacks pass the allowed or not-allowed result to processLicensed
 * together with the checker.
 */
package com.serenegiant.usbwebcamera;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.PolicyStrict;
import com.serenegiant.cameracommon.BaseApplication;
import com.serenegiant.cameracommon.ILVLChecker;

/**
 * アプリケーションクラス, ライセンスチェックを実行する
 */
public class UsbWebCameraApplication extends BaseApplication {

	@Override
	protected void startLicenceCheck() {
		mIsStartCheck = true;
		// Reuses the checker across repeated calls, so there is only one instance for destroy to
		// release.
		if (mLvlChecker == null) {
			mLvlChecker = new LVLChecker();
		}
		((LVLChecker)mLvlChecker).checkAccess();
	}

	/**
	 * LVLのLicenseCheckerをPolicyStrictで使うためのラッパー
	 */
	private final class LVLChecker implements ILVLChecker, LicenseCheckerCallback {
		private final LicenseChecker mChecker
			= new LicenseChecker(UsbWebCameraApplication.this, new PolicyStrict());

		private void checkAccess() {
			mChecker.checkAccess(this);
		}

		@Override
		public void allow(final int reason) {
			processLicensed(0, mChecker, true);
		}

		@Override
		public void dontAllow(final int reason) {
			processLicensed(0, mChecker, false);
		}

		@Override
		public void destroy() {
			// Lets the LicenseChecker release its resources.
			mChecker.onDestroy();
		}
	}
}
