/*
 * Settings screen that supplies its preference XML to the shared base fragment.
 */
package com.serenegiant.usbwebcamera;

import com.serenegiant.cameracommon.BasePrefFragment;

/**
 * 設定画面
 */
public class PrefFragment extends BasePrefFragment {

	@Override
	protected int getPreferenceXml() {
		return R.xml.preferences;
	}
}
