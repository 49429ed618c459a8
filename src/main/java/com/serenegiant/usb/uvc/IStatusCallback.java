package com.serenegiant.usb.uvc;

import java.nio.ByteBuffer;

/**
 * Callback for status notifications; data holds the payload for the given class, event and
 * selector.
 */
public interface IStatusCallback {
	/**
	 * called when the control status is received
	 * @param statusClass
	 * @param event
	 * @param selector
	 * @param statusAttribute
	 * @param data
	 */
	void onStatus(int statusClass, int event, int selector, int statusAttribute, ByteBuffer data);
}
