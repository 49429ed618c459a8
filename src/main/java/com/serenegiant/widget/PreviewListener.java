/*
 * A single-method listener that receives a Surface and is registered through
 * CameraViewInterface.setPreviewListener.
 */
package com.serenegiant.widget;

import android.view.Surface;

public interface PreviewListener {
	public void onPreviewSourceChanged(final Surface source);
}
