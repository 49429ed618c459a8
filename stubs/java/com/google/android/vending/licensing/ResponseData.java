/*
 * Stand-in for the licence library (LVL), which no package registry serves: the data that comes
 * with a licensing server response.
 */
package com.google.android.vending.licensing;

/**
 * The real class also carries nonce, versionCode, userId and timestamp.
 */
public class ResponseData {
	public final int responseCode;
	public final String packageName;

	public ResponseData(final int responseCode, final String packageName) {
		this.responseCode = responseCode;
		this.packageName = packageName;
	}
}
