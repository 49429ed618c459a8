/*
 * Stand-in for the licence library (LVL), which no package registry serves: the result callback of
 * LicenseChecker.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	/**
	 * The real callback also has applicationError.
	 */
	public void allow(int reason);
	public void dontAllow(int reason);
}
