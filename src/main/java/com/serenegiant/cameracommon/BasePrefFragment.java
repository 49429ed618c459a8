/*
 * Preference screen base that binds to the app-specific SharedPreferences file named by AppConfig,
 * inflates the subclass XML, shows each list's selected entry as its summary and sets ranges on
 * picker preferences. While resumed it listens for changes, refreshes the summaries and asks the
 * activity's "SETTINGS" fragment to reload. For the rotation, USEALWAYS and autostart keys it also
 * applies a side effect. The autostart flag is mirrored into the "UsbMonitorService" preferences
 * under a key that depends on the pro flag.
 */
package com.serenegiant.cameracommon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.serenegiant.libusbwebcamera.R;
import com.serenegiant.widget.ItemPickerPreference;

public abstract class BasePrefFragment extends PreferenceFragment {
	public static final String KEY_AUTOSTART_ON_CONNECT = "AUTOSTART_ON_CONNECT";
	public static final String KEY_AUTOSTART_ON_CONNECT_PRO = "AUTOSTART_ON_CONNECT_PRO";
	public static final String KEY_AUTOSTART_ON_CONNECT_STREAMER = "AUTOSTART_ON_CONNECT_STREAMER";

	public boolean isProVersion;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getActivity();
		isProVersion = AppConfig.isProVersion(context);
		// The name must be set before addPreferencesFromResource so the inflated preferences read
		// and write this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(AppConfig.getPrefName(context));	// プリファレンス名を設定
		addPreferencesFromResource(getPreferenceXml());
		// Run once here so the summaries show saved values before any change event arrives.
		updateSummary();
		// ItemPickerPreferenceの限界値などはここで設定
		ItemPickerPreference ppref;
		ppref = (ItemPickerPreference)findPreference("FPS_MAX");
		// A key missing from the subclass XML gives null, so each range is set only where its item
		// exists.
		if (ppref != null)
			ppref.setRange(1, 30);
		ppref = (ItemPickerPreference)findPreference("VIDEO_FPS");
		if (ppref != null)
			ppref.setRange(1, 25);
		ppref = (ItemPickerPreference)findPreference("REPEAT_COUNT");
		if (ppref != null)
			ppref.setRange(1, 100);
	}
	
	/**
	 * get preference xml resource id
	 */
	protected abstract int getPreferenceXml();

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		// The top padding grows by ad_height so the list starts below that strip.
		view.setBackgroundResource(R.color.ALICEBLUE);
		view.setPadding(view.getPaddingLeft(),
			view.getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.ad_height),
			view.getPaddingRight(),
			view.getPaddingBottom());
		return view;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		final SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		// Registered in onResume and removed in onPause, so only a resumed fragment reacts to
		// changes.
		pref.registerOnSharedPreferenceChangeListener(onPreferenceChangeListenter);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		final SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		pref.unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListenter);
		super.onPause();
	}
	private final SharedPreferences.OnSharedPreferenceChangeListener
	onPreferenceChangeListenter = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
			updateSummary();
			try {
				// getSettings returns null for a detached or finishing activity; the resulting
				// exception is swallowed like any failed reload.
				final ISettings settings = getSettings();
				settings.reload();
			} catch (final Exception e) {
			}
			if (key.equalsIgnoreCase("SCREEN_ROTATION")) {	// スクリーンの回転角の変更
				try {
					((IParentActivity)getActivity()).updateScreenRotation();
				} catch (final Exception e) {
				}
			} else if (key.equalsIgnoreCase("USEALWAYS")) {
				// 常に使用が選択された時の処理
				if (!sharedPreferences.getBoolean(key, false)) {
					// Writing null through the editor removes USEALWAYS_KEY, so turning USEALWAYS
					// off drops the saved choice.
					sharedPreferences.edit().putString("USEALWAYS_KEY", null).apply();
				}
			} else if (key.equalsIgnoreCase(KEY_AUTOSTART_ON_CONNECT)) {
				final SharedPreferences pre = getActivity().getSharedPreferences("UsbMonitorService", Context.MODE_PRIVATE);
				// Example: in the pro app, switching AUTOSTART_ON_CONNECT off writes false under
				// AUTOSTART_ON_CONNECT_PRO in "UsbMonitorService". The default is true if the key
				// is absent, and commit writes synchronously.
				pre.edit().putBoolean((isProVersion ? KEY_AUTOSTART_ON_CONNECT_PRO : KEY_AUTOSTART_ON_CONNECT),
					sharedPreferences.getBoolean(key, true)).commit();
			}
		}
	};
	
	/**
	 * Keys absent from the current XML are skipped; subclasses can override to cover more lists.
	 */
	protected void updateSummary() {
		ListPreference pf;
		pf = (ListPreference)findPreference("BRIGHTNESS_TIMEOUT");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("SCREEN_ROTATION");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("VIDEO_SIZE");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("MAX_DURATION");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("REPEAT_INTERVAL");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("AUDIO_SOURCE");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("PREVIEW_QUALITY");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("POWERLINE_FREQENCY");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
		pf = (ListPreference)findPreference("PREFER_VIDEO_MODE");
		if (pf != null) {
			pf.setSummary(pf.getEntry());
		}
	}

	/**
	 * get ISettings instance from attached activity
	 */
	protected ISettings getSettings() {
		ISettings result = null;
		final Activity activity = getActivity();
		if ((activity != null) && !activity.isFinishing()) {
			// Unlike BaseActivity.getSettings, this never creates the fragment; it is null when
			// the activity has not added one.
			result = (ISettings)getActivity().getFragmentManager().findFragmentByTag("SETTINGS");
		}
		return result;
	}
}
