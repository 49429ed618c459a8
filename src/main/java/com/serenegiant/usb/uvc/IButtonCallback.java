package com.serenegiant.usb.uvc;

/**
 * Callback interface for button events captured from the device.
 */
public interface IButtonCallback {
	/**
	 * called when a button event is captured
	 * @param button
	 * @param state
	 */
	public void onButton(final int button, final int state);
}
