/*
 * Main screen. On first creation it adds the camera fragment to the container. It then registers
 * with the application, loads the settings and applies the screen rotation.
 */
package com.serenegiant.usbwebcamera;

import android.os.Bundle;

import com.cyretix.Fuck;
import com.serenegiant.cameracommon.BaseActivity;
import com.serenegiant.cameracommon.BaseApplication;
import com.serenegiant.cameracommon.ISettings;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Skipped when restoring, since the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new UVCCameraFragment()).commit();
		}
		((BaseApplication)getApplication()).activityCreated(this);
		// 設定用Fragmentを追加して読み込みを済ませてから画面回転を設定する
		getSettings();
		// Runs queued fragment transactions synchronously, including the camera fragment add,
		// before the rotation is applied.
		getFragmentManager().executePendingTransactions();
		updateScreenRotation();
		Fuck.ModInfo(this);
	}

	@Override
	protected void onDestroy() {
		((BaseApplication)getApplication()).activityDestroyed(this);
		super.onDestroy();
	}

	@Override
	protected ISettings createSettings() {
		return new Settings();
	}

	/**
	 * 広告表示領域の高さ(広告がなければ0)
	 */
	@Override
	public int getToolbarMargin() {
		// getHeight is 0 before layout, so this is meaningful only after the view has been
		// measured.
		return findViewById(R.id.ad_parent).getHeight();
	}
}
