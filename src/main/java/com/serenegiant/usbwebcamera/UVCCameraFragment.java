/*
 * Camera screen that supplies a UVCClient backend and the settings fragment to the shared
 * CameraFragment.
 */
package com.serenegiant.usbwebcamera;

import android.app.Fragment;

import com.serenegiant.cameracommon.CameraFragment;
import com.serenegiant.usb.IUVCCamera;
import com.serenegiant.usb.UVCClient;

/**
 * カメラ画面
 */
public class UVCCameraFragment extends CameraFragment {

	@Override
	protected IUVCCamera createCamera(final int[] previewMode, final boolean useOldBackend) {
		return new UVCClient(getActivity(), previewMode);
	}

	@Override
	protected Fragment getPrefFragment() {
		return new PrefFragment();
	}
}
