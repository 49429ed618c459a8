/*
 * Stand-in for the licence library (LVL), which no package registry serves: the policy base class
 * that the first commit's PolicyStrict extends.
 */
package com.google.android.vending.licensing;

/**
 * The real Policy is an interface whose check is allowAccess.
 */
public abstract class Policy {
	/**
	 * receives the response code of the licensing server
	 */
	public abstract void processServerResponse(int response, ResponseData rawData);

	/**
	 * @return true if the application may be used
	 */
	public abstract boolean checkAllowed();
}
