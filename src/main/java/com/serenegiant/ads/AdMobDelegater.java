/*
 * Shows a banner ad and an interstitial ad inside a host screen, and falls back to an inflated
 * local layout when no banner ID is found or a banner fails to load. All work runs as Runnables
 * posted through the host. loadRunnable finds the ad_parent container and loads a banner,
 * updateVisibilityRunnable shows or hides whichever view exists, and failed loads retry after 1 or
 * 5 seconds. The width and height fields follow the current ad view, and subclasses learn of
 * changes through onSizeChanged. Lifecycle callbacks pause and resume the banner and release the
 * views on destroy or when the host is finishing.
 */
package com.serenegiant.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.serenegiant.lv.AdInfo;
import com.serenegiant.usbwebcamerabase.AdHost;
import com.serenegiant.utils.AdSettings;

import java.util.Random;

/**
 * AdMob用のヘルパークラス
 */
@SuppressLint("MissingPermission")
public abstract class AdMobDelegater implements LifecycleObserver {
	private static final String TAG = AdMobDelegater.class.getSimpleName();

	@NonNull
	private final AdHost host;
	@Nullable
	private final String bannerUnitId;
	@Nullable
	private final String interstitialUnitId;

	/**
	 * Banners and custom views are only created while this is true; start() and setEnabled change
	 * it.
	 */
	private boolean enabled = false;
	private boolean nonPersonalized = false;

	/**
	 * True until the first shouldShowInterstitial call of this instance, and set again by
	 * onDestroy.
	 */
	private boolean firstRun = true;
	/**
	 * Keeps loadInterstitial to one request at a time: it is cleared when a request is sent and
	 * set again when the ad opens or closes.
	 */
	private boolean interstitialReady;
	/**
	 * After show(), the next showInterstitial call only clears this flag, so that call neither
	 * shows an ad nor advances the counter.
	 */
	private boolean interstitialShowing;
	private int width, height;
	@Nullable
	private AdView adView = null;
	@Nullable
	private View customAdView = null;
	@Nullable
	private FrameLayout adParent;
	@Nullable
	private InterstitialAd interstitialAd;

	public AdMobDelegater(
		@NonNull final AdHost host,
		@Nullable final String banner_unit_id,
		@Nullable final String interstitial_unit_id) {

		this.host = host;
		this.bannerUnitId = banner_unit_id;
		this.interstitialUnitId = interstitial_unit_id;
	}

	/**
	 * Calls onSizeChanged and returns true only for a non-null view whose size differs. For
	 * example, stored 0x0 and a view laid out at 320x50 stores 320x50 and returns true.
	 */
	private boolean updateSizeIfChanged(@Nullable final View view) {
		if ((view != null)
		&& ((width != view.getWidth()) || (height != view.getHeight()))) {
			width = view.getWidth();
			height = view.getHeight();

			onSizeChanged();

			return true;
		} else
			return false;
	}

	/**
	 * 呼び出し回数をカウントしてプリファレンスに保存する
	 */
	private synchronized int incrTimes() {
		final SharedPreferences prefs = getPrefs();
		// The default is -1, so the first increment ever stores 0.
		int _times = prefs.getInt("QWERTY", -1);
		_times++;
		prefs.edit().putInt("QWERTY", _times).apply();
		return _times;
	}

	/**
	 * 初回は表示済みフラグをリセットしてfalse
	 * 以降は指定回数ごとにtrue
	 */
	private final synchronized boolean shouldShowInterstitial() {
		if (firstRun) {
			// 初回起動時は広告を表示しない
			getPrefs().edit().remove("POUYT").apply();
			firstRun = false;
			return false;
		}
		final int times = incrTimes();
		int isShown = getPrefs().getInt("POUYT", 0);
		// adInterval is 9 to 14. With 10, counts 0, 10, 20… match, but POUYT becomes 1 on the
		// first match and is cleared only on the next first run, so at most one interstitial is
		// shown per run.
		if (((times % adInterval) == 0) && (isShown == 0)) {
			getPrefs().edit().putInt("POUYT", 1).apply();
			return true;
		}
		return false;
	}

	/**
	 * バナー広告を破棄する
	 */
	private final void destroyBanner() {
		if (adView != null) {
			adView.pause();
			try {
				// The WebView is looked up before the banner is removed, because the search walks
				// adParent's children.
				final WebView webView = findWebView(adParent);
				adParent.removeView(adView);
				if (webView != null) {
					webView.stopLoading();
					webView.setWebChromeClient(null);
					webView.setWebViewClient(null);
					webView.destroy();
				}
				adView.setAdListener(null);
				adView.destroy();
			} catch (final Exception e) {
				// ignore
			}
			adView = null;
			System.gc();
		}
		final View ad_view  = customAdView;
		// With the banner gone, the height falls back to the custom view's height, or 0 if there
		// is none.
		height = ad_view != null ? ad_view.getHeight() : 0;
	}

	private final void release() {
		// The posted load runs later and returns at once if the host is finishing.
		post(loadRunnable);
		destroyBanner();
		removeCustomAdView();
		adParent = null;
		interstitialAd = null;
		interstitialReady = true;
	}

	/**
	 * 自前の広告表示を取り除く
	 */
	private final void removeCustomAdView() {
		final View custom_ad_view = customAdView;
		if (custom_ad_view != null) {
			custom_ad_view.removeOnLayoutChangeListener(layoutChangeListener);
			// adParent must still be set here; release calls this before clearing it.
			adParent.removeView(customAdView);
			customAdView = null;
		}
		final AdView ad_view = adView;
		height = ad_view != null ? ad_view.getHeight() : 0;
	}

	/**
	 * ホストから広告設定を取得
	 */
	@Nullable
	private AdSettings getAdSettings() {
		return host.getAdSettings();
	}

	@Nullable
	private AdInfo getAdInfo() {
		return host.getAdInfo();
	}

	private SharedPreferences getPrefs() {
		return host.getPreferences(Context.MODE_PRIVATE);
	}

	private boolean isHostFinishing() {
		return host.isFinishing();
	}

	/**
	 * WebViewを探す
	 */
	@Nullable
	private WebView findWebView(@NonNull final ViewGroup parent) {
		// Searches depth-first and returns the first WebView in child order, including nested
		// ones.
		final int n = parent.getChildCount();
		WebView result = null;
		for (int i = 0; i < n; i++) {
			final View view = parent.getChildAt(i);
			if (view instanceof WebView) {
				result = (WebView)view;
				break;
			} else if (view instanceof ViewGroup) {
				result = findWebView((ViewGroup)view);
				if (result != null) break;
			}
		}
		return result;
	}

	/**
	 * ホスト経由でタスクを実行
	 */
	private void post(@NonNull final Runnable task) {
		host.postTask(task);
	}

	/**
	 * ホスト経由でタスクを遅延実行
	 */
	private void postDelayed(@NonNull final Runnable task, final long delayMS) {
		host.postTaskDelayed(task, delayMS);
	}

	/**
	 * サイズ変更時の処理
	 */
	protected abstract void onSizeChanged();

	private final Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Adds no views to a screen that is closing.
			if (isHostFinishing()) return;
			String banner_id = bannerUnitId;
			final AdInfo adInfo = getAdInfo();
			// The AdInfo banner ID takes priority; a missing AdInfo or an empty ID falls back to
			// the constructor's ID.
			if (adInfo != null) {
				banner_id = adInfo.getBannerUnitId();
			}
			if (TextUtils.isEmpty(banner_id)) {
				banner_id = bannerUnitId;
			}
			adParent = host.findViewById(R.id.ad_parent);
			// When enabled but there is no container or no ID, the custom ad is shown and the load
			// retries in 1s; when disabled nothing is scheduled, so the retries stop.
			if (isEnabled()) {
				if (adParent != null) {
					if (!TextUtils.isEmpty(banner_id)) {
						loadBanner(banner_id);
						return;
					} else {
						getAdSettings();
					}
				}
				showCustomAd();
				// 1秒後にリトライ
				postDelayed(loadRunnable, 1000);
			}
		}
	};

	private final Runnable updateVisibilityRunnable = new Runnable() {
		@Override
		public void run() {
			if (isEnabled()) {
				if (adView == null) {
					String banner_id = bannerUnitId;
					final AdInfo adInfo = getAdInfo();
					if (adInfo != null) {
						banner_id = adInfo.getBannerUnitId();
					}
					if (TextUtils.isEmpty(banner_id)) {
						banner_id = bannerUnitId;
					}
					loadBanner(banner_id);
				} else {
					adView.setVisibility(View.VISIBLE);
					updateSizeIfChanged(adView);
				}
				// When enabled, both the banner and the custom view are made visible if they
				// exist; when disabled, only the banner is hidden if there is one, and otherwise
				// the custom view is.
				if (customAdView == null) return;
				customAdView.setVisibility(View.VISIBLE);
				updateSizeIfChanged(customAdView);
			} else {
				if (adView != null) {
					adView.setVisibility(View.GONE);
					updateSizeIfChanged(adView);
				} else {
					if (customAdView == null) return;
					customAdView.setVisibility(View.GONE);
					updateSizeIfChanged(customAdView);
				}
			}
		}
	};

	@NonNull
	private final View.OnLayoutChangeListener layoutChangeListener
		= new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(
			final View view, final int left, final int top, final int right, final int bottom,
			final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

			// Reloads only on a real size change with a nonzero height. For example, the custom
			// layout's first layout at 50px tall posts loadRunnable to try the real banner again.
			if (updateSizeIfChanged(view)
			    && (height > 0)) {
				post(loadRunnable);
			}
		}
	};

	/**
	 * インタースティシャル広告のロード要求
	 */
	private final void loadInterstitial() {
		// A request is sent only if an ad object exists and no earlier request is still pending.
		if ((interstitialAd != null) && interstitialReady) {
			interstitialReady = false;
			final AdRequest.Builder request = new AdRequest.Builder();
			applyRequestExtras(request);
			interstitialAd.loadAd(request.build());
		}
	}

	@CallSuper
	protected void applyRequestExtras(@NonNull final AdRequest.Builder request) {
		// The "npa" extra with "1" asks the AdMob adapter for non-personalized ads; applying it to
		// every request keeps banners and interstitials consistent.
		if (nonPersonalized) {
			Bundle extra = new Bundle();
			extra.putString("npa", "1"); // NPA(non-personalized ads)
			request.addNetworkExtrasBundle(AdMobAdapter.class, extra);
		}
	}

	/**
	 * バナー広告を非同期でロード要求
	 */
	protected final void loadBanner(final String banner_id) {
		// Allows at most one banner: nothing happens while adView is set.
		if (isEnabled()
			&& !TextUtils.isEmpty(banner_id)
			&& (adView == null)) {
			// 本来のバナー広告を作成
			AdView bannerAd;
			// Zeroed so that the new banner's first layout counts as a size change.
			height = width = 0;
			bannerAd = new AdView(host);
			bannerAd.setAdUnitId(banner_id);
			bannerAd.setAdSize(AdSize.BANNER);
			bannerAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// 広告受信
				}

				@Override
				public void onAdFailedToLoad(final int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// showCustomAd destroys this banner before inflating the local layout; the
					// banner load is retried after 5s.
					showCustomAd();
					postDelayed(loadRunnable, 5000);	// リトライ
				}
			});

			// Assigned before addView and loadAd, so if either throws, the catch's showCustomAd
			// can destroy it.
			adView = bannerAd;
			try {
				adParent.addView(adView,
					new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_HORIZONTAL));
				final AdRequest.Builder request = new AdRequest.Builder();
				applyRequestExtras(request);
				final AdRequest adRequest = request.build();
				bannerAd.loadAd(adRequest);
			} catch (final Exception e) {
				showCustomAd();
				if (!isHostFinishing()) {
					postDelayed(loadRunnable, 5000);	// リトライ
				}
			}
		}
	}

	public final void setEnabled(final boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			// With no container found yet, a full load is posted; otherwise only visibility is
			// updated.
			postDelayed(adParent == null ? loadRunnable : updateVisibilityRunnable, 0);
		}
	}

	public final void setNonPersonalized(final boolean enabled) {
		nonPersonalized = enabled;
	}

	public final int getBannerWidth() {
		if (isEnabled()) {
			if (adView != null) {
				width = adView.getWidth();
			}
			else if (customAdView == null)
				width = 0;
			else
				width = customAdView.getWidth();
			// A view not yet laid out reports 0, so the standard banner width in pixels is
			// returned instead; disabled always gives 0.
			if (width == 0)
				width = AdSize.BANNER.getWidthInPixels(host);
		} else {
			width = 0;
		}
		return width;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	protected void onAdClicked() {
		// do nothing
	}

	protected void createInterstitial() {
		String interstitialId = interstitialUnitId;
		AdInfo adInfo = getAdInfo();
		if (adInfo != null) {
			final String banner_id = adInfo.getBannerUnitId();
			final String info_id = adInfo.getInterstitialUnitId();
			// The AdInfo interstitial ID takes priority; otherwise the constructor's ID is used.
			if (!TextUtils.isEmpty(info_id)) {
				interstitialId = info_id;
			} else if (!TextUtils.isEmpty(banner_id)) {
				final String[] ids = banner_id.split("/");
				if (ids != null && ids.length > 0) {
					if (!TextUtils.isEmpty(interstitialUnitId)
						&& interstitialUnitId.startsWith(ids[0])) {
						interstitialId = interstitialUnitId;
					} else {
						interstitialId = interstitialUnitId;
					}
				}
			}
		}
		// An empty ID schedules another try in 1s through interstitialRetryRunnable.
		if (TextUtils.isEmpty(interstitialId)) {
			// IDが決まっていない時は1秒後に再挑戦
			postDelayed(interstitialRetryRunnable, 1000);
			return;
		}
		try {
			// Set before creation so that the loadInterstitial call at the end sends the first
			// request.
			interstitialReady = true;
			interstitialAd = new InterstitialAd(host);
			interstitialAd.setAdUnitId(interstitialId);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
				}

				@Override
				public void onAdClosed() {
					// Once the ad closes, the next one is requested at once.
					interstitialReady = true;
					loadInterstitial();
					super.onAdClosed();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
					interstitialReady = true;
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		loadInterstitial();
	}

	@SuppressLint("InflateParams")
	protected final void showCustomAd() {
		// The banner is dropped first; the inflation is posted, and its layout listener may bring
		// a real banner back once the layout has a height.
		destroyBanner();
		if (isEnabled()
			&& (customAdView == null)) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					height = width = 0;
					adParent = host.findViewById(R.id.ad_parent);
					// Without a container yet, nothing is inflated; a later loadRunnable or
					// showCustomAd tries again.
					if (adParent == null) return;
					customAdView = host.getLayoutInflater().inflate(
						R.layout.ads_myad, adParent, false);
					customAdView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							onAdClicked();
						}
					});
					customAdView.addOnLayoutChangeListener(layoutChangeListener);
					adParent.addView(customAdView,
						new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_HORIZONTAL));
				}
			}, 0);
		}
	}

	private final Runnable interstitialRetryRunnable = new Runnable() {
		@Override
		public void run() {
			createInterstitial();
		}
	};

	public final void start() {
		// This sets the field directly, so the visibility update that setEnabled() would post is
		// posted here.
		enabled = true;
		// Same choice as setEnabled: full load without a container, visibility update with one.
		if (adParent == null) {
			postDelayed(loadRunnable, 0);
		} else {
			postDelayed(updateVisibilityRunnable, 0);
		}
	}

	public final void showInterstitial() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!interstitialShowing
					&& shouldShowInterstitial()) {
					// If a show is due but no ad is loaded, creation is retried in 1s; the count
					// was still consumed by shouldShowInterstitial.
					if ((interstitialAd != null)
						&& (interstitialAd.isLoaded())) {
						interstitialAd.show();
						interstitialShowing = true;
					} else {
						postDelayed(interstitialRetryRunnable, 1000);
					}
				} else {
					interstitialShowing = false;
				}
			}
		}, 0);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	void onDestroy() {
		release();
		// Resetting firstRun makes the next first showInterstitial check skip again and clear
		// POUYT.
		firstRun = true;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// A finishing host is released on pause, as onDestroy may come too late for the views.
		if (isHostFinishing()) {
			release();
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void onResume() {
		if (isEnabled()) {
			if (adView != null) {
				adView.resume();
			} else {
				start();
			}
		}
		// Each resume schedules interstitial creation 3s later, whether or not ads are enabled.
		postDelayed(interstitialRetryRunnable, 3000);
	}

	//--------------------------------------------------------------------------------
	private static final int adInterval;
	static {
		// 広告インターバルをランダムに
		final Random rand = new Random();
		// nextInt(6) gives 0 to 5, so the interval is 9 to 14, chosen once when the class loads.
		adInterval = rand.nextInt(6) + 9;
	}
}
