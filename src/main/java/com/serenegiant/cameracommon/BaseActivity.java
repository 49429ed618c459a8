/*
 * Base for full-screen activities. onCreate drops the title bar, and every onResume and every
 * regained window focus reapplies a hidden system UI. On KitKat and later, when immersive mode was
 * requested, that means sticky immersive flags; otherwise it means the plain fullscreen window
 * flag. The class also attaches a settings fragment under the tag "SETTINGS" on demand, and it
 * sets the requested orientation from that fragment's rotation value or locks it when fixed.
 */
package com.serenegiant.cameracommon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.serenegiant.utils.BuildCheck;

public abstract class BaseActivity extends Activity implements IParentActivity {

	private boolean mUseImmersiveMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, so subclasses have to call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		hideSystemUi();
	}

	/**
	 * change current activity to immersive mode(requires API >= 19)
	 */
	public void setUseImmersiveMode(final boolean use_it) {
		// Only stored here; it takes effect at the next onResume or focus gain.
		mUseImmersiveMode = use_it;
	}
	
	/** 
	 * use immersive mode if available and requested, otherwise make the window fullscreen
	 */
	private void hideSystemUi() {
		if (!BuildCheck.isKitKat() || !mUseImmersiveMode) {			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
			return;
		}
		if (mUseImmersiveMode) {
			setKitKatWindowFlags();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on each focus gain as well as on resume, so the flags are set again after
		// another window has held focus.
		if (BuildCheck.isKitKat() && (hasFocus) && mUseImmersiveMode) {
			setKitKatWindowFlags();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setKitKatWindowFlags() {
		final int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			|  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			|  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			|  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			|  View.SYSTEM_UI_FLAG_FULLSCREEN
			|  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);	
	}

	private boolean screenOrientationFixed;

	@Override
	public void fixedScreenOrientation(final boolean fixed) {
		screenOrientationFixed = fixed;
	}

	@SuppressLint("InlinedApi")
	@Override
	public final void updateScreenRotation() {
		// The locked orientation constant needs API 18, so on older versions a fixed request falls
		// through to the saved rotation.
		if (screenOrientationFixed && BuildCheck.isJellyBeanMR2()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			final int rotation = getSettings().getScreenRotation();
			// Example: setting 1 gives sensor portrait, 2 gives sensor landscape, and 0 or any
			// other value leaves the orientation unspecified.
			switch (rotation) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			}
		}
	}

	@Override
	public ISettings getSettings() {
		ISettings result = null;
		// Returns null while finishing. Otherwise it reuses the fragment tagged "SETTINGS" or
		// creates and adds one under that tag.
		if (!isFinishing()) {
			FragmentManager mgr = getFragmentManager();
			result = (ISettings)mgr.findFragmentByTag("SETTINGS");
			if (result == null) {
				result = createSettings();
				mgr.beginTransaction().add((Fragment)result, "SETTINGS").commit();
			}
		}
		return result;
	}
	
	/**
	 * create specific ISettings fragment instance
	 */
	protected abstract ISettings createSettings();
}
