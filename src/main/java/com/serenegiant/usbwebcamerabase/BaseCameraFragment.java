/*
 * Runs a live preview from a USB camera, and records video or time-lapse stills from it, using a
 * tab bar, a side menu and pop-up setting panels. After resume, startRunnable creates the
 * DeviceService. Its callbacks queue checkDeviceRunnable, then openCameraRunnable, which picks a
 * device through selectDefaultCamera, selectDevice and openDevice. Camera events come back through
 * cameraListener into overridable onCamera* hooks, and the preview TextureView's Surface is
 * registered with the camera under its hashCode as a key. The camera, cameraSettings, surfaceHash,
 * currentSetting, tracking and recording fields are shared by these paths, and much of the work is
 * deferred through queueEvent or runOnUiThread with fixed delays. Subclasses supply the
 * MediaConfig, the settings fragment and the DeviceService.
 */
package com.serenegiant.usbwebcamerabase;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.serenegiant.camera.CameraCallback;
import com.serenegiant.camera.ICamera;
import com.serenegiant.camera.Size;
import com.serenegiant.lv.HelperHost;
import com.serenegiant.lv.HelperProvider;
import com.serenegiant.media.MediaConfig;
import com.serenegiant.service.CameraClient;
import com.serenegiant.service.DeviceService;
import com.serenegiant.service.DeviceServiceCallback;
import com.serenegiant.usb.UsbDeviceHelper;
import com.serenegiant.usbwebcamerabase.databinding.FragmentCameraviewBinding;
import com.serenegiant.usbwebcamerabase.databinding.FrameSettingsBinding;
import com.serenegiant.usbwebcamerabase.databinding.MainFrameBinding;
import com.serenegiant.utils.AdSettings;
import com.serenegiant.utils.BrightnessHelper;
import com.serenegiant.utils.Clock;
import com.serenegiant.utils.UriHelper;
import com.serenegiant.utils.VersionCheck;
import com.serenegiant.widget.CameraViewListener;
import com.serenegiant.widget.FrameSelectorView;
import com.serenegiant.widget.ICameraView;
import com.serenegiant.widget.MaskImageView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelViewAdapter;
import lib.common.anim.ViewAnimationHelper;
import lib.common.dialog.ColorPickerDialog;
import lib.common.graphics.BitmapHelper;
import lib.common.ui.BaseFragment;
import lib.common.ui.FullScreenHost;
import lib.common.ui.Prefs;

/**
 * Abstract base for the camera screen. Subclasses must implement createAdapter,
 * createSettingsFragment and createDeviceService. It implements HelperProvider only to pass on the
 * host activity's AdSettings, and ColorPickerDialog.Listener to preview and commit the scale color
 * chosen in the picker.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseCameraFragment extends BaseFragment
	implements HelperProvider, ColorPickerDialog.Listener {

	private static final String LOG_TAG = BaseCameraFragment.class.getSimpleName();

	/**
	 * Settings of the camera currently held. It is set when a camera opens and cleared to null by
	 * releaseCamera, onCameraClosed and internalRelease. Readers such as updateUi pass it to
	 * CameraSettings static getters. Setters such as setColor, setScaleWidth and setScaleType
	 * write its fields directly, so they need an open camera.
	 */
	@Nullable
	protected CameraSettings cameraSettings;
	/**
	 * Created in onAttach and dropped in onDetach, so every use first checks it for null.
	 */
	private SideMenuDelegater sideMenu;

	/**
	 * True while the user is dragging the seek bar or scrolling the wheel. While it is set,
	 * hideControlsRunnable and hideFrameRunnable leave the controls on screen.
	 */
	protected boolean tracking;
	/**
	 * Mirrors the last showError call. While it is true, the controls are neither auto-hidden nor
	 * scheduled to hide.
	 */
	private boolean errorShown;

	/**
	 * The one overlay update still waiting to run. updateOverlay cancels it before posting a new
	 * one, so only the latest state is applied.
	 */
	private Runnable pendingUpdate;

	/**
	 * Id of the setting whose panel is open, or -1 when none is. The seek bar, the wheel, the
	 * reset button and the selector buttons all act on this id.
	 */
	private int currentSetting;
	/**
	 * Set when the settings fragment replaces this one and cleared on the next resume. While set,
	 * releasing the camera does not finish the activity and closing panels does not hide the
	 * system UI.
	 */
	private boolean inSubScreen;

	/**
	 * The opened camera client. It is assigned by openDevice or onCameraOpened and cleared by
	 * releaseCamera and releaseCameraView.
	 */
	protected CameraClient camera;
	private DeviceService deviceService;
	/**
	 * Position in the service's device list of the device last opened, or -1 when none is.
	 * switchCamera uses it to pick the next device.
	 */
	private int deviceIndex = -1;

	private FragmentCameraviewBinding viewBinding;
	private MainFrameBinding mainBinding;
	FrameSettingsBinding settingsBinding;
	SettingListAdapter settingAdapter;
	FpsAdapter itemAdapter;
	/**
	 * Top padding of the root view as inflated. It is captured in initViews and reapplied whenever
	 * the system UI changes, so the padding does not build up.
	 */
	private int topPadding;
	/**
	 * The four selector buttons. They stay null until initSettingsView fills them, so
	 * setButtonImages can only run after the settings view exists.
	 */
	private final ImageButton[] frameButtons = { null, null, null, null };
	/**
	 * Capture start in milliseconds, on the same scale as Clock.nanoTime() / 1000000.
	 * timerRunnable subtracts it from the current time.
	 */
	private long startTime;
	/**
	 * Set as soon as a recording or time-lapse start is requested, and cleared by the camera
	 * callbacks. It makes isRecording and isCapturing report true during the gap before the camera
	 * confirms.
	 */
	private boolean recording = false;
	private boolean showTimer = false;
	/**
	 * onCreateView always overwrites this value with the saved or argument flag.
	 */
	private boolean optionsVisible = true;

	final CameraEvents.Listener cameraEventListener = new CameraEvents.Listener() {
	};

	protected SurfaceTexture getSurfaceTexture() {
		return viewBinding.cameraView.getSurfaceTexture();
	}

	/**
	 * A Surface's hashCode is used as the key for camera.addSurface and removeSurface. 0 means no
	 * surface is registered, which is what hasSurface tests.
	 */
	private int surfaceHash;    // 今のSurface
	/**
	 * Written by the TextureView callbacks and read when surfaceCheck polls, hence volatile.
	 */
	private volatile boolean surfaceReady;
	private final TextureView.SurfaceTextureListener surfaceListener
		= new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureAvailable(@Nullable final SurfaceTexture surface, final int width, final int height) {
			// The texture only counts as ready if it is non-null and has a positive width and
			// height. A 0×0 texture leaves the flag false, so surfaceCheck keeps polling.
			surfaceReady = (surface != null && width > 0 && height > 0);
			onSurfaceAvailable(surface, width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
			// A size change goes through onValueChanged, which queues one status refresh right
			// away and a second one about 500 ms later.
			onSurfaceChanged(width, height);
			onValueChanged(width, height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
			surfaceReady = false;
			// Returning false means the TextureView does not release the SurfaceTexture on its
			// own. Only the ready flag is cleared here, and the camera keeps its registered
			// surface until stopSurface runs.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
		}
	};

	private CameraViewListener cameraViewListener = new CameraViewListener() {
		@Override
		public void onViewUpdated(final ICameraView view) {
		}

		@Override
		public boolean onTouchEvent(final ICameraView view, final MotionEvent event) {
			// Only a touch-down restarts the control hide timer and the brightness timer. The
			// event is then reported as not consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				resetHideTimer();
			}
			return false;
		}
	};

	/**
	 * Wraps the new texture in a Surface and registers it with the camera, unless a surface with
	 * the same hash is already registered. If no camera is connected yet, it asks for the camera
	 * to be opened again 100 ms later, but only while the fragment is neither released nor paused.
	 */
	protected void onSurfaceAvailable(@Nullable final SurfaceTexture surface, final int width, final int height) {
		if (isCameraConnected() && (surface != null)) {
			final Surface s = new Surface(surface);
			final int hash = s.hashCode();
			if (hash != surfaceHash) {
				// stopSurface resets surfaceHash to 0 and cancels surface polling. That is why the
				// new hash is stored only after it runs.
				stopSurface();
				surfaceHash = hash;
				camera.addSurface(surfaceHash, s, false);
			}
		} else if (!isReleased() && !isPaused()) {
			// とりあえず100ミリ秒後にもう一度チェック
			postOpenCamera(100);
		}
	}

	/**
	 * Hook for subclasses. A size change also reaches onValueChanged, separately.
	 */
	protected void onSurfaceChanged(final int width, final int height) {
		// do nothing
	}

	protected boolean isSurfaceAvailable() {
		return surfaceReady;
	}

	@Override
	protected IntentFilter createIntentFilter() {
		IntentFilter filter = super.createIntentFilter();
		// Adds the shutter action to the local broadcasts this fragment listens for.
		// onReceiveLocalBroadcast handles it.
		filter.addAction("CameraCommon_LocalBroadCastOnShutterButtonClicked");
		return filter;
	}

	@Override
	protected void onReceiveLocalBroadcast(Context context, @NonNull Intent msg) {
		super.onReceiveLocalBroadcast(context, msg);
		// A shutter broadcast acts like reselecting the current tab: it starts the live view, or
		// toggles video or time-lapse capture, depending on the selected position.
		if ("CameraCommon_LocalBroadCastOnShutterButtonClicked".equals(msg.getAction())) {
			onModeChanged(getSelectedTab());
		}
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {

		// Saved state takes priority over the fragment arguments. If there is neither, or the key
		// is missing, the options start hidden.
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		optionsVisible = (args != null) && args.getBoolean("ARGS_KEY_OP_VISIBLE", false);
		// Inflated with the camera theme applied to the inflater, so the layout's themed
		// attributes resolve against R.style.AppTheme_Camera.
		viewBinding = DataBindingUtil.inflate(
			BaseFragment.getThemedInflater(requireActivity(), inflater, R.style.AppTheme_Camera),
			R.layout.fragment_cameraview, container, false);
		mainBinding = viewBinding.mainLayout;
		// initViews reads both bindings, so it must run after they are assigned.
		initViews();

		return viewBinding.getRoot();
	}

	/**
	 * onCreateViewで生成したviewをフィールドへ保持したものを破棄する
	 */
	@Override
	public void onDestroyView() {
		// All three bindings are null from here until the next onCreateView. settingsBinding will
		// be inflated again lazily by initSettingsView.
		viewBinding = null;
		mainBinding = null;
		settingsBinding = null;
		super.onDestroyView();
	}

	@Override
	protected void onSystemUiChanged() {
		super.onSystemUiChanged();
		// Reapplies the top padding captured at inflation, so it is not added twice after a system
		// UI change.
		updatePadding(viewBinding.getRoot(),
			topPadding, false);
	}

	@Override
	protected void internalOnResume() {
		// Resets the screen to its idle state before the camera is reconnected. It clears the
		// sub-screen flag, hides the system UI, shows the detecting message (except in
		// picture-in-picture), closes the panels, resets the menu and stops the FPS text. Then it
		// resumes the camera view and starts the audio monitor if enabled. The service is created
		// or rechecked only 300 ms later, through startRunnable.
		super.internalOnResume();

		inSubScreen = false;

		setSystemUiVisible(false);

		showError(!isInPipMode(),
			R.string.error_detecting, R.string.error_detecting_conf);

		// 設定ウインドウを閉じる
		hideSettings(false);

		updateMenuItems(false, false);
		mainBinding.timerText.setVisibility(showTimer ? View.VISIBLE : View.INVISIBLE);

		updatePadding(viewBinding.getRoot(), topPadding, false);

		stopFpsDisplay();

		viewBinding.cameraView.onResume();

		checkAudioMonitor();

		// The DeviceService is created or checked after this delay, not during resume itself.
		runOnUiThread(startRunnable, 300);
	}

	@Override
	protected void internalRelease() {
		// Releases the preview link and the device service on final release, then drops the camera
		// settings.
		releaseCameraView();

		if (deviceService != null) {
			deviceService.release();
			deviceService = null;
		}
		cameraSettings = null;
		super.internalRelease();
	}

	@Override
	protected void internalOnPause() {
		// Panels are closed before the camera view is released. releaseCameraView disconnects the
		// camera only when no capture is running, but drops the reference either way.
		hideSettings(false);

		releaseCameraView();

		stopBackgroundTasks();
		releaseBackgroundTasks();

		setSystemUiVisible(true);

		super.internalOnPause();
	}

	/**
	 * 現在の状態を反映させる
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(statusRunnable, 0);
		}
	};

	/**
	 * 現在の状態を反映させる
	 */
	private final Runnable statusRunnable = new Runnable() {
		@UiThread
		@Override
		public void run() {
			try {
				// Skipped once the fragment is stopped or released, since updateControls touches
				// the bindings.
				if (isStopped() || isReleased()) return;

				// Streaming decides whether the tabs are shown at all. Capturing decides whether
				// the tabs are locked and touch transforms are disabled.
				updateControls(isStreaming(), isCapturing());
			} catch (final Exception e) {
				Log.w(LOG_TAG, e);
			}
		}
	};

	/**
	 * The MediaConfig built here is passed to the SettingListAdapter created in initSettingsView.
	 */
	protected abstract MediaConfig createAdapter();

	/**
	 * Opens the device at devIndex modulo the list size. For example, devIndex 3 with two devices
	 * gives index 1. deviceIndex is stored before the open is tried. A failed open or an empty
	 * list shows the not-found message. When the service is not ready, no error is shown. In every
	 * case except a successful open, deviceIndex ends up as -1.
	 */
	private void selectDevice(final int devIndex) {
		if (isServiceReady()) {
			final List<UsbDevice> devices =
				deviceService != null ? deviceService.getDeviceList() : null;
			final int n = devices != null ? devices.size() : 0;
			if ((n > 0)
				&& openDevice(devices.get(deviceIndex = devIndex % n))) {
				return;
			}

			showError(true,
				R.string.error_not_found, R.string.error_not_found_conf);
		}
		deviceIndex = -1;
	}

	/**
	 * デバイスを選択する
	 * 保存したカメラ名と合致するものがあればそれを選択
	 */
	private void selectDefaultCamera() {
		if (isServiceReady()) {
			final List<UsbDevice> devices =
				deviceService != null ? deviceService.getDeviceList() : null;
			final int n = devices != null ? devices.size() : 0;
			int devIndex = deviceIndex;
			// A value of -1, or an index left over after devices were unplugged, is replaced by 0.
			if ((devIndex < 0) || (devIndex >= n)) {
				devIndex = 0;
			}
			if (Prefs.getBoolean(requireContext(), "USEALWAYS", false)) {
				final String lastCamera = Prefs.getString(requireContext(), "LAST_CAMERA", Prefs.DEFAULT_NAME);
				if (!TextUtils.isEmpty(lastCamera)) {
					for (int i = 0; i < n; i++) {
						final UsbDevice device = devices.get(i);
						final String camName = UsbDeviceHelper.getDeviceName(requireContext(), device);
						if (lastCamera.equals(camName)) {
							devIndex = i;
							break;
						}
					}
				}
			}
			selectDevice(devIndex);
		} else {
			showError(true,
				R.string.error_detecting, R.string.error_detecting_conf);
		}
	}

	/**
	 * Cancels any pending open and device check first, so a queued runnable cannot open a second
	 * camera behind this one. An IOException from CameraFactory.open returns false without saving
	 * the device as the last camera used.
	 */
	private boolean openDevice(@NonNull final UsbDevice device) {
		removeEvent(openCameraRunnable);
		removeEvent(checkDeviceRunnable);

		try {
			camera = CameraFactory.open(device, cameraListener);

			// 最後に使ったカメラとして保存
			Prefs.saveLastCamera(requireContext(), device);
		} catch (IOException e) {
			Log.w(LOG_TAG, e);
			return false;
		}

		if (camera != null) {
			// Reached only after a successful open, so the settings come from the camera just
			// opened.
			cameraSettings = camera.getSettings();
		}

		return camera != null;
	}

	/**
	 * デバイスの有無をチェックするRunnable
	 */
	private final Runnable checkDeviceRunnable = new Runnable() {
		@Override
		public void run() {
			if (isReleased()
				|| !isServiceReady()) {

				return;
			}
			if (!hasDevice()) {
				if (isCameraConnected() && camera.isDetached()) {
					releaseCamera(true);
					// Queued again because releaseCamera cleared camera. The second pass then
					// falls through to show the message.
					queueEvent(this, 0);
					return;
				}

				final int detectString;
				final int detectConf;
				if (isServiceReady()) {
					detectString = R.string.error_not_found;
					detectConf = R.string.error_not_found_conf;
				} else {
					detectString = R.string.error_detecting;
					detectConf = R.string.error_detecting_conf;
				}
				showError(true,
					detectString, detectConf);
			} else if (!isReleased()) {
				// Delay 0, so openCameraRunnable runs as the next queued event.
				postOpenCamera(0);
			}
		}
	};

	/**
	 * カメラを開くRunnableをキューイング
	 * @param delay_ms
	 */
	private void postOpenCamera(final long delay_ms) {
		queueEvent(openCameraRunnable, delay_ms);
	}

	/** カメラのコールバックリスナー */
	private final CameraCallback cameraListener
		= new CameraCallback() {

		@Override
		public void onDisconnected(final ICamera camera) {
			onCameraDisconnected(camera);
		}

		@Override
		public void onProgress(final ICamera camera, final int progress) {
			onCameraProgress(camera, progress);
		}

		@Override
		public void onRecording(final ICamera camera, final long elapsedTime) {
			onCameraRecording(camera, elapsedTime);
		}

		@Override
		public void onCaptureSaved(final ICamera camera, final DocumentFile file) {
			// Qualified with the outer class, because an unqualified call would resolve to this
			// callback's own onCaptureSaved and recurse.
			BaseCameraFragment.this.onCaptureSaved(camera, file);
		}

		@Override
		public void onError(final ICamera camera, final Exception e) {
			onCameraError(camera, e);
		}

		@Override
		public void onFailed(final ICamera camera) {
			onCameraFailed(camera);
		}

		@Override
		public void onStarted(final ICamera camera, final long startTime) {
			onCameraStarted(camera, startTime);
		}

		@Override
		public void onProcessFinished(final ICamera camera) {
			onCameraProcessFinished(camera);
		}

		@Override
		public void onOpened(final ICamera camera) {
			onCameraOpened(camera);
		}

		@Override
		public void onClosed(final ICamera camera) {
			onCameraClosed(camera);
		}

		@Override
		public void onProcessStarted(final ICamera camera) {
			onCameraProcessStarted(camera);
		}
	};

	/**
	 * カメラを開くRunnable
	 */
	private final Runnable openCameraRunnable = new Runnable() {
		@Override
		public void run() {
			if (isReleased() || isPaused()
				|| !isServiceReady()) {

				return;
			}
			if (isCameraConnected() && !camera.isDetached()) {
				releaseCamera(false);
				queueEvent(this, 0);
				return;
			}

			// releaseCamera calls stopSurface, which sets surfaceHash to 0. So after a release on
			// the previous pass, this check passes and a device is chosen.
			if (!hasSurface()) {
				selectDefaultCamera();
			}
			runOnUiThreadNow(new Runnable() {
				@Override
				public void run() {
					updateMenuItems(isCameraConnected(), hasDevice());
				}
			});
		}
	};

	/**
	 * Passes true, so closing may finish the activity when the TERMINATE_ON_STOP preference is set
	 * and the settings fragment is not showing.
	 */
	protected void closeCamera() {
		releaseCamera(true);
	}

	/**
	 * カメラを破棄する
	 */
	private void releaseCamera(final boolean can_terminate) {
		if (camera != null) {
			if (camera.isConnected()) {
				stopSurface();
				camera.disconnect();
			}
			camera.unregisterCallback(cameraListener);
			camera = null;
			cameraSettings = null;
			deviceIndex = -1;
		}

		if (sideMenu != null) {
			sideMenu.reset();
		}

		// The activity is finished only when the caller allows it, the fragment is neither in the
		// settings sub-screen nor released, and TERMINATE_ON_STOP is true.
		if (can_terminate && !isInSubScreen()) {
			final Activity activity = getActivity();
			if ((!isReleased()) && Prefs.getBoolean(requireContext(), "TERMINATE_ON_STOP", false)) {
				activity.finish();
			}
		}
	}

	/**
	 * Detaches the preview and the callbacks. The camera is disconnected only when nothing is
	 * being captured. While capturing, the reference is dropped without calling disconnect.
	 */
	private void releaseCameraView() {
		stopSurface();
		if (camera != null) {
			camera.unregisterCallback(cameraListener);
			if (!isCapturing()) {
				releaseCamera(true);
			}
			camera = null;
		}
	}

	/**
	 * カメラが切断された時
	 * @param camera
	 */
	protected void onCameraDisconnected(final ICamera camera) {
		recording = false;
		setFullScreen(false);
		startTimer(false, 0);
		resetHideTimer();
	}

	/**
	 * カメラを開かれた時
	 * @param camera
	 */
	protected void onCameraOpened(final ICamera camera) {
		removeEvent(openCameraRunnable);
		this.camera = null;
		if (camera instanceof CameraClient) {
			this.camera = (CameraClient)camera;
			cameraSettings = this.camera.getSettings();
			if (this.camera.isConnected()) {
				// Surfaceの再生成チェックのタイマー処理開始
				scheduleSurfaceCheck();
			}
			loadCameraSettings(this.camera);
			// For example, a camera that is already recording selects tab 1, a time-lapse selects
			// tab 2, and anything else selects the live-view tab 0.
			selectTab(this.camera.isRecording() ? 1
				: (this.camera.isTimeLapse() ? 2 : 0));

			scheduleMenuRefresh();

			updateOptionsVisibility(!isInPipMode(), true);
			updateOverlay(true, hasDevice());
			this.camera.updateCameraParams();
		}

		postRefresh();
	}

	/**
	 * Commits the picked color to the settings and saves them through setColor(..., true). Then it
	 * closes the panels and marks the color in the frame selector.
	 */
	@Override
	public void onColorSelected(final ColorPickerDialog dialog,
			 final int which) {
		setColor(which, true);
		hideSettings(false);
		settingsBinding.frameSelectorView.setSelectedColor(which);
	}

	/**
	 * Cancelling restores the stored scale color, since onColorChanged only previews colors on the
	 * frame view.
	 */
	@Override
	public void onCancel(final ColorPickerDialog dialog) {
		viewBinding.frameView.setScaleColor(CameraSettings.getScaleColor(cameraSettings));
	}

	/**
	 * フレーム用の色を変えた場合
	 * @param dialog
	 * @param color
	 */
	@Override
	public void onColorChanged(final ColorPickerDialog dialog, final int color) {
		viewBinding.frameView.setScaleColor(color);
	}

	/**
	 * Returns the host's AdSettings when the activity implements HelperHost, otherwise null.
	 */
	@Override
	@Nullable
	public AdSettings getAdSettings() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof HelperHost) {
			return ((HelperHost)activity).getAdSettings();
		}
		return null;
	}

	/**
	 * カメラを閉じる時
	 * @param camera
	 */
	protected void onCameraClosed(final ICamera camera) {
		stopSurface();

		cameraSettings = null;

		// オーバーレイを表示
		updateOverlay(false, hasDevice());

		postRefresh();
	}

	/** tabが選択された時 */
	protected void onTabOpened(final TabLayout.Tab tab) {
		resetHideTimer();

		hideSettings(false);
		setOverlayVisible(false);
	}

	/** tabが再選択された時 */
	protected void onTabPicked(final TabLayout.Tab tab) {
		onModeChanged(tab.getPosition());
	}

	/**
	 * Position 0 starts the live view once permissions are granted. Position 1 toggles video
	 * recording, and position 2 toggles time-lapse capture. Any other position only resets the
	 * timers and closes panels.
	 */
	protected void onModeChanged(final int position) {
		resetHideTimer();

		hideSettings(false);
		setOverlayVisible(false);

		switch (position) {
		case 0:	// ライブビュー
			if (checkPermissions()) {
				startCamera();
			}
			break;
		case 1:	// 動画撮影 開始・停止
			toggleCapture(true);
			break;
		case 2:	// 静止画(タイムラプス)撮影 開始・停止
			toggleCapture(false);
			break;
		}
	}

	/**
	 * Posted 100 ms after a camera opens, by scheduleMenuRefresh. It rebuilds the settings UI from
	 * cameraSettings and hides the system UI again.
	 */
	private final Runnable initUiRunnable = new Runnable() {
		@Override
		public void run() {
			updateUi();
			setSystemUiVisible(false);
		}
	};

	@UiThread
	private void setTabVisible(final boolean isVisible) {
		mainBinding.tabLayout.setVisibility(
			isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Locks the tab bar while a capture runs, and sets the checked state of the selected tab's
	 * custom view to match, when that view is Checkable.
	 */
	private void setLockState(final boolean onLock) {
		mainBinding.tabLayout.setLock(onLock);
		final TabLayout.Tab tab = mainBinding.tabLayout.getSelectedTab();
		if (tab != null
			&& (tab.getCustomView() instanceof Checkable)) {

			((Checkable)tab.getCustomView()).setChecked(onLock);
		}
	}

	/**
	 * Changes the selected tab without running tabListener, so a state-driven selection does not
	 * close panels. The listener is re-added in finally, even if selectTab throws. Nothing happens
	 * if the tab is already selected.
	 */
	private void selectTab(final int position) {
		runOnUiThreadNow(new Runnable() {
			@Override
			public void run() {
				if (mainBinding.tabLayout.getSelectedTabPosition() != position) {
					mainBinding.tabLayout.removeOnTabSelectedListener(tabListener);
					try {
						mainBinding.tabLayout.selectTab(mainBinding.tabLayout.getTabAt(position));
					} finally {
						mainBinding.tabLayout.addOnTabSelectedListener(tabListener);
					}
				}
			}
		});
	}

	/**
	 * Applies the visibility only on a change or when forced. setControlsVisible also re-arms the
	 * auto-hide timer, so a forced call with the same value still restarts it.
	 */
	protected final void updateOptionsVisibility(final boolean show_icons, final boolean force) {
		if (force || (isOptionsVisible() != show_icons)) {
			optionsVisible = show_icons;
			setControlsVisible(show_icons);
		}
	}

	/**
	 * The start call is queued, and any exception it throws is logged rather than passed on.
	 */
	protected void startCamera() {
		setOverlayVisible(false);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					// カメラを開始
					camera.start(0L);
				} catch (final Exception e) {
					Log.w(LOG_TAG, e);
				}
			}
		}, 0);
	}

	/**
	 * A running recording or time-lapse is stopped first. Otherwise a new capture starts if
	 * permissions allow. For video with an AUDIO_SOURCE preference above 0, the audio monitor must
	 * start first, or nothing is recorded. Without permissions, both capture types are stopped. A
	 * status refresh is queued in every case.
	 */
	protected void toggleCapture(final boolean isLive) {
		if ((camera != null) && camera.isConnected()) {
			// While the pending-start flag is set, isRecording and isTimeLapsing both report true,
			// so this first branch is the one taken.
			if (isRecording()) {
				stopRecording();
			} else if (isTimeLapsing()) {
				stopTimeLapse();
			} else {
				if (checkPermissions()) {
					// 録音が有効になっていたら先に録音が開始できることを確認する
					if (isLive && (Prefs.getInt(requireContext(),
						"AUDIO_SOURCE", -1) > 0)
						&& !startAudioMonitor()) {
						// 録音出来なければ録画しない
						return;
					}
					if (isLive) {
						startRecording();
					} else {
						startTimeLapse();
					}
				} else {
					stopRecording();
					stopTimeLapse();
				}
			}
		}

		postRefresh();
	}

	/**
	 * False whenever the camera is not streaming. Otherwise the pending flag or the camera's own
	 * state makes it true.
	 */
	protected boolean isRecording() {
		return isStreaming() && (recording || camera.isRecording());
	}

	protected boolean isTimeLapsing() {
		return isStreaming() && (recording || camera.isTimeLapse());
	}

	/**
	 * True when streaming and either a start is pending or the camera reports recording or
	 * time-lapse. This decides whether the tabs lock and the camera is kept on pause.
	 */
	protected boolean isCapturing() {
		return isStreaming() && (recording || camera.isRecording() || camera.isTimeLapse());
	}

	/** 動画撮影の開始処理 */
	protected void startRecording() {
		if (camera == null) {
			throw new IllegalStateException("mCamera is null");
		}
		recording = true;
		camera.startRecording();
		refreshSideMenu();
		postRefresh();
	}

	/** 静止画(タイムラプス)撮影の開始処理 */
	protected void startTimeLapse() {
		if (camera == null) {
			throw new IllegalStateException("mCamera is null");
		}
		recording = true;
		final Context context = requireContext();
		camera.startTimeLapse(StorageHelper.getOutputDirectory(
			requireContext(), Environment.DIRECTORY_DCIM),
			Prefs.getLong(context, "TIMELAPSE_INTERVALS", 3L)
				* 1000L,
			Prefs.getInt(context, "TIMELAPSE_MAX_COUNTS", 10));
		refreshSideMenu();
		postRefresh();
	}

	/** 動画撮影の終了処理 */
	protected void stopRecording() {
		showTimer = false;
		recording = false;
		if (camera != null) {
			camera.stopRecording();
		}
		refreshSideMenu();
		postRefresh();
	}

	/** 静止画(タイムラプス)撮影の停止処理 */
	protected void stopTimeLapse() {
		showTimer = false;
		recording = false;
		if (camera != null) {
			camera.stopTimeLapse();
		}
		refreshSideMenu();
		postRefresh();
	}

	/** カメラを切り替える */
	protected void switchCamera() {
		final int n = getDeviceCount();
		if (n > 1) {
			final int deviceIndex = this.deviceIndex;
			final int nextIdx = (deviceIndex + 1) % n;
			if ((nextIdx != deviceIndex)) {
				releaseCamera(false);
				selectDevice(nextIdx);
			}
		}
	}

	/**
	 * Scheduled 5000 ms after the controls are shown when HIDE_ICONS_ALL is set. It fades out the
	 * main layout and closes the panels, unless an error is showing or the user is dragging a
	 * control.
	 */
	private final Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			if (!errorShown && !tracking) {
				hideView(mainBinding.getRoot(), 0);
				hideSettings(false);
				updateMenuItems(false, false);
			}
		}
	};

	/**
	 * Cancels any pending dimming, resets the brightness through brightnessTimeoutRunnable, and
	 * reapplies the current options visibility so the auto-hide countdown starts again.
	 */
	protected final void resetHideTimer() {
		removeFromUiThread(brightnessRunnable);
		runOnUiThread(brightnessTimeoutRunnable, 0);
		// Fragment/UIの表示/非表示を切り替える
		updateOptionsVisibility(isOptionsVisible(), false);
	}

	/**
	 * Resets the brightness with -1.0f. Then, if BRIGHTNESS_TIMEOUT is positive, it schedules the
	 * dimming after that many seconds; for example, 30 schedules it at 30000 ms.
	 */
	private final Runnable brightnessTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			BrightnessHelper.setBrightness(requireActivity(), -1.0f);
			final int timeout_sec = Prefs.getInt(requireContext(), "BRIGHTNESS_TIMEOUT", -1);
			if (timeout_sec > 0) {
				runOnUiThread(brightnessRunnable, timeout_sec * 1000);
			}
		}
	};

	/**
	 * The brightness is the BRIGHTNESS_OFFSET preference divided by 256. The default of 1 gives
	 * about 0.0039, and 128 gives 0.5.
	 */
	protected final Runnable brightnessRunnable = new Runnable() {
		@Override
		public void run() {
			final float brightness = Prefs.getInt(requireContext(),
				"BRIGHTNESS_OFFSET", 1) / 256.0f;
			BrightnessHelper.setBrightness(requireActivity(), brightness);
		}
	};

	/**
	 * Cancels a pending hide and clears the tracking and error flags, so later auto-hides are not
	 * blocked. It also makes the main layout visible and fully opaque again after a fade-out.
	 */
	protected void restoreControls() {
		removeFromUiThread(hideControlsRunnable);
		runOnUiThreadNow(new Runnable() {
			@Override
			public void run() {
				tracking = false;
				errorShown = false;
				mainBinding.setVisibility(View.VISIBLE);
				mainBinding.setAlpha(1.0f);
			}
		});
	}

	/**
	 * Stops the once-per-second FPS update and removes the text from the layout.
	 */
	protected void stopFpsDisplay() {
		removeFromUiThread(fpsRunnable);
		mainBinding.fpsText.setVisibility(View.GONE);
	}

	/**
	 * Queues one refresh right away, which runs after 300 ms, and another through
	 * postRefreshDelayed, which runs about 800 ms from now.
	 */
	protected void onValueChanged(final int width, final int height) {
		postRefreshDelayed();
		postRefresh();
	}

	/**
	 * The side menu delegate passes drawer, toolbar, menu-item and setting events back to this
	 * fragment's overridable methods. It is tied to the fragment's lifecycle as an observer and
	 * removed again in onDetach.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		sideMenu = new SideMenuDelegater(this) {
			@Nullable
			@Override
			protected List<SettingInfo> loadSettings(@NonNull final SettingAdapter adapter) {
				return BaseCameraFragment.this.loadSettings(adapter);
			}

			@Override
			protected void onDrawerClosed2(final View drawerView) {
				// On close, the fragment's hook runs before the delegate's own handling. On open,
				// it runs after.
				BaseCameraFragment.this.onSideMenuClosed(drawerView);
				super.onDrawerClosed2(drawerView);
			}

			@Override
			protected void setupMenu(@NonNull final Toolbar toolbar) {
				BaseCameraFragment.this.initToolbar(toolbar);
			}

			@Override
			protected boolean onMenuItemSelected(@NonNull final MenuItem item) {
				return BaseCameraFragment.this.handleMenuItem(item);
			}

			@Override
			protected MenuHelper createSettingHandlers() {
				return BaseCameraFragment.this.createMenuHelper();
			}

			@Override
			protected void onDrawerOpened2(final View drawerView) {
				super.onDrawerOpened2(drawerView);
				BaseCameraFragment.this.onSideMenuOpened(drawerView);
			}

			@Override
			protected boolean onSettingSelected(final SettingInfo info) {
				return BaseCameraFragment.this.applySetting(info);
			}

		};
		getLifecycle().addObserver(sideMenu);
	}

	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (sideMenu != null) {
			sideMenu.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onDetach() {
		if (sideMenu != null) {
			getLifecycle().removeObserver(sideMenu);
			sideMenu = null;
		}
		super.onDetach();
	}

	/**
	 * オプションメニューが選択された時のイベント
	 * @param item
	 * @return trueなら選択時イベント消費
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		// The side menu gets the first chance to handle the item. The superclass sees the item
		// only if the side menu did not handle it.
		boolean handled = sideMenu != null ? sideMenu.onOptionsItemSelected(item) : false;
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * In picture-in-picture mode the options and side menu are closed, and the menu is disabled.
	 * When the mode changes, the overlay and menu state are rebuilt from the current connection.
	 */
	@Override
	public void onPictureInPictureModeChanged(final boolean inPictureInPictureMode) {
		super.onPictureInPictureModeChanged(inPictureInPictureMode);
		updateOptionsVisibility(!inPictureInPictureMode, false);
		if (inPictureInPictureMode) {
			closeSideMenu();
			updateSideMenuState(false, false);
		}
		postRefresh();
		hideSettings(false);
		updateOverlay(isCameraConnected(), hasDevice());
	}

	/**
	 * サイドメニューの表示状態を返す
	 * @return
	 */
	protected boolean isSideMenuShown() {
		return sideMenu != null ? sideMenu.isShown() : false;
	}

	/**
	 * 対応する映像サイズをセットする
	 * @param sizes
	 */
	public final void setSupportedSizes(@Nullable final List<Size> sizes) {
		try {
			if (settingAdapter != null) {
				settingAdapter.setSizes(sizes);
			}
		} catch (final Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * 対応するFpsをセットする
	 * @param fpsList
	 */
	public final void setFpsList(@Nullable final float[] fpsList) {
		try {
			if (itemAdapter != null) {
				itemAdapter.setFps(fpsList);
			}
		} catch (final Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Subclasses can override this to supply their own setting handlers for the side menu.
	 */
	protected MenuHelper createMenuHelper() {
		return new MenuHelper(this) {
		};
	}

	/**
	 * メニューリソースをToolbarに適用する
	 * @param toolbar
	 */
	protected void initToolbar(@NonNull final Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.camera);
	}

	/**
	 * メニューの表示をセットする
	 * @param isChecked
	 * @param isEnabled
	 */
	@SuppressLint("NewApi")
	@UiThread
	protected void updateMenuItems(final boolean isChecked, final boolean isEnabled) {
		final boolean visible = (isEnabled)
			&& !isInPipMode();
		// 電源アイコンの状態変更
		final MenuItem power_switch = getMenuItem(R.id.item_power);
		if (power_switch != null) {
			power_switch.setChecked(isChecked);
			final Drawable d = VersionCheck.supportsDrawableTheme()
				? getResources().getDrawable(R.drawable.ic_power, null)
				: getResources().getDrawable(R.drawable.ic_power);
			d.setState(new int[] {
				(isEnabled ? android.R.attr.state_enabled : android.R.attr.state_empty),
				(isChecked ? android.R.attr.state_checked : android.R.attr.state_empty)
			});
			power_switch.setIcon(d.getCurrent());
			power_switch.setEnabled(isEnabled);
			power_switch.setVisible(visible);
		}
		final MenuItem switch_camera = getMenuItem(R.id.item_switch);
		if (switch_camera != null) {
			switch_camera.setEnabled(isEnabled);
			switch_camera.setVisible((!isChecked || !visible) ? false : canSwitchCamera());
		}
	}

	protected boolean isOptionsVisible() {
		return optionsVisible;
	}

	protected void onSideMenuClosed(final View drawerView) {
	}

	/**
	 * MenuItemを取得する
	 * @param id_item
	 * @return
	 */
	@Nullable
	protected MenuItem getMenuItem(final int id_item) {
		return sideMenu != null ? sideMenu.getMenuItem(id_item) : null;
	}

	/**
	 * Menuをクリックした時のイベント
	 * @param item
	 * @return
	 */
	protected boolean handleMenuItem(final MenuItem item) {
		final int item_id = item.getItemId();
		if (item_id == R.id.item_power) {
			toggleControls(!item.isChecked());
		} else if (item_id == R.id.item_switch) {
			// カメラを切り替える
			switchCamera();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Replaces any pending overlay update with one that runs 1 ms later on the UI thread. When
	 * connected, it keeps the screen on and restarts the timers. When disconnected, it clears
	 * keep-screen-on, cancels dimming, resets the brightness, restores the controls and closes and
	 * refreshes the side menu.
	 */
	protected void updateOverlay(final boolean isConnected, final boolean isExists) {
		removeFromUiThread(pendingUpdate);
		pendingUpdate = new Runnable() {
			@Override
			public void run() {
				pendingUpdate = null;
				final Activity activity = getActivity();
				if (isReleased()) {
					return;
				}
				updateMenuItems(isConnected, isExists && !isInPipMode());

				// スクリーンをON状態を維持するかどうか
				final Window window = activity.getWindow();
				if (isConnected) {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					resetHideTimer();
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					removeFromUiThread(brightnessRunnable);
					BrightnessHelper.setBrightness(requireActivity(), -1.0f);
					// コントロール表示を初期状態へ戻す
					if (isOptionsVisible()) {
						restoreControls();
					}
					closeSideMenu();

					refreshSideMenu();
				}
			}
		};
		runOnUiThread(pendingUpdate, 1);

		postRefresh();
	}

	/**
	 * コントロールの表示/非表示を切り替える
	 * @param visible false:コントロールを非表示にする, true:コントロールを表示にする
	 */
	protected void setControlsVisible(final boolean visible) {
		if (isInSubScreen()) {
			hideErrorMessage();
		}
		removeFromUiThread(hideControlsRunnable);

		runOnUiThreadNow(new Runnable() {
			@Override
			public void run() {
				mainBinding.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				mainBinding.setAlpha(1.0f);
				if (!visible) {
					// 設定ウインドウを閉じる
					hideSettings(false);
				}

				if (settingsBinding != null) {
					settingsBinding.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					settingsBinding.setAlpha(1.0f);
				}
			}
		});

		// 一定時間後にコントロールを非表示にする
		if (visible
			&& !errorShown && !tracking
			&& Prefs.getBoolean(
				requireContext(), "HIDE_ICONS_ALL", false)) {

			runOnUiThread(hideControlsRunnable, 5000);
		}
	}

	/**
	 * サムネイルの表示/非表示
	 * @param show
	 */
	private void setOverlayVisible(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show && useViewAnimation()) {
					showViewAnimated(mainBinding.thumbnailView);
				} else {
					mainBinding.thumbnailView
					.setVisibility(
						show ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}, 0);
	}

	/**
	 * Acts only while the selector panel belongs to this one setting id. The button's tag is then
	 * used as the mirror mode and the panels close.
	 */
	private final void applySelection(final int button_id) {
		if (currentSetting == 0x40000004) {
			setMirrorMode(button_id);
			hideSettings(false);
		}
	}

	/**
	 * Requires initSettingsView first, because the buttons are null until then. selectionId must
	 * be 0 to 3. Every button gets the same dim filter, then the selected one gets a different
	 * tint, and the selector frame is shown with its 3 s auto-hide.
	 */
	void setButtonImages(@DrawableRes final int button_id01,
		@DrawableRes final int button_id02,
		@DrawableRes final int button_id03,
		@DrawableRes final int button_id04,
		final int selectionId) {

		frameButtons[0].setImageResource(button_id01);
		frameButtons[1].setImageResource(button_id02);
		frameButtons[2].setImageResource(button_id03);
		frameButtons[3].setImageResource(button_id04);
		for (int i = frameButtons.length - 1; i >= 0; i--) {
			frameButtons[i].setColorFilter(0x7fffffff);
		}
		frameButtons[selectionId].setColorFilter(0x7ff0f000);
		showView(settingsBinding.selectorFrame.getRoot());
	}

	/**
	 * 各種ボタンクリック時のイベント
	 * ついでにタイマーリセット
	 */
	protected void onButtonClick(final View v) {
		resetHideTimer();
		final int id = v.getId();
		if ((id == R.id.main_frame) || (id == R.id.camera_view)) {
			hideSettings(false);
		} else if (id == R.id.setting_button) {
			flashView(v);
			resetSetting(currentSetting);
		} else if ((id == R.id.select1_button)
			|| (id == R.id.select2_button)
			|| (id == R.id.select3_button)
			|| (id == R.id.select4_button)) {
			flashView(v);
			try {
				applySelection(
					((Integer)v.getTag()).intValue());
			} catch (final Exception e) {
				// ignore
			}
		}
		postRefresh();
	}

	/**
	 * ボタンが長押しされた時のイベント
	 */
	protected boolean onLongPressView(final View v) {
		return false;
	}

	/**
	 * サイドメニューが開かれた時
	 */
	protected void onSideMenuOpened(final View v) {
		updateOptionsVisibility(true, false);
	}

	/**
	 * タイマーを開始/終了
	 * @param showTimer タイマーを表示するかどうか
	 * @param startTime スタートした時間(ミリ秒)
	 */
	protected final void startTimer(final boolean showTimer, final long startTime) {
		this.showTimer = showTimer;
		this.startTime = startTime;
		runOnUiThread(timerRunnable, 0L);

		postRefresh();
		refreshSideMenu();
	}

	/** タイマーの稼働 */
	private final Runnable timerRunnable = new Runnable() {
		@UiThread
		@Override
		public void run() {
			mainBinding.timerText
			.setVisibility(showTimer ? View.VISIBLE : View.INVISIBLE);
			if (showTimer) {
				final int elapsed_sec
					= (int) ((Clock.nanoTime() / 1000000L
					- startTime) / 1000L);
				try {
					mainBinding.timerText
					.setText(String.format(
						Locale.US,
						"%d:%02d",
						elapsed_sec / 60, (elapsed_sec % 60)));
				} catch (final Exception e) {
					Log.w(LOG_TAG, e);
				}
				runOnUiThread(this, 500);
			}
		}
	};

	/** エラーメッセージを非表示にする */
	private void hideErrorMessage() {
		runOnUiThreadNow(new Runnable() {
			@Override
			public void run() {
				viewBinding.messageLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Hidden with a 100 ms delay, and removed from the layout (GONE) rather than made invisible.
	 */
	void hideWheelFrame() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				settingsBinding.wheelFrame.setVisibility(View.GONE);
			}
		}, 100);
	}

	/**
	 * ビューの初期化
	 */
	@SuppressLint("NewApi")
	protected final void initViews() {
		topPadding = viewBinding.getRoot().getPaddingTop();
		viewBinding.setOnClickListener(clickListener);
		viewBinding.setOnLongClickListener(longClickListener);
		mainBinding.setOnClickListener(clickListener);
		mainBinding.setOnLongClickListener(longClickListener);
		mainBinding.setVisibility(View.INVISIBLE);
		viewBinding.cameraView.addSurfaceTextureListener(surfaceListener);
		viewBinding.cameraView.setCameraViewListener(cameraViewListener);
		viewBinding.cameraView.setEnableHandleTouchEvent(
			!isCapturing() ? Prefs.getTouchMode(requireContext()) : 0);
		setTabVisible(false);
		mainBinding.tabLayout.addOnTabSelectedListener(tabListener);
		mainBinding.tabLayout.setSelectedTabIndicator(null);
		mainBinding.timerText.setVisibility(View.INVISIBLE);
		viewBinding.messageLayout.setVisibility(View.INVISIBLE);
		mainBinding.progressView.setColor(0x3fff0000);
		mainBinding.progressView.setVisibility(View.INVISIBLE);
		final MaskImageView thumbnail = mainBinding.thumbnailView;
		final Drawable mask;
		if (VersionCheck.supportsDrawableTheme()) {
			mask = getResources().getDrawable(R.drawable.mask_circle, null);
		} else {
			mask = getResources().getDrawable(R.drawable.mask_circle);
		}
		thumbnail.setMaskDrawable(mask);
		mainBinding.thumbnailView.setVisibility(View.INVISIBLE);
		mainBinding.fpsText.setVisibility(View.GONE);
		setFrameColor(Prefs.getInt(requireContext(), "COLOR_OUTER_FRAME", Color.BLACK));
		applyFrameType(CameraSettings.getFrameType(cameraSettings), false);
	}

	/**
	 * カメラ設定を取得した時
	 */
	protected final void updateCameraView() {
		if (camera != null) {
			final int scaleMode = Prefs.getInt(requireContext(), "SCALE_TYPE", 2);
			final double aspect = camera.getAspectRatio();
			final Size size = camera.getCurrentVideoSize();
			final List<Size> sizes = isCameraConnected() ? camera.getSupportedSizeList() : null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						viewBinding.cameraView.setScaleMode(scaleMode);
						viewBinding.cameraView.setAspectRatio(aspect);
						cameraSettings.setVideoSize(size);
						setSupportedSizes(sizes);
						setFpsList(size != null ? size.fps : null);
						refreshSideMenu();
						updateSideMenuState(!isInPipMode(),
							!isInPipMode() && isSideMenuShown());
					} catch (final Exception e) {
						Log.w(LOG_TAG, e);
					}
				}
			}, 200);
		}
	}

	/**
	 * カメラの設定を読み込む
	 */
	protected void loadCameraSettings(final ICamera camera) {
		if (TextUtils.isEmpty(CameraSettings.getDeviceKey(cameraSettings))) {
			final String deviceKey = camera.getDeviceKeyName();
			if (!TextUtils.isEmpty(deviceKey)) {
				if (cameraSettings != null) {
					cameraSettings.update(CameraSettings.load(getActivity(), deviceKey));
					cameraSettings.setSupportedSizeString(camera.getSupportedSizeString());
				}
			}
		}
	}

	@UiThread
	protected void updateUi() {
		if (isReleased()
			|| (camera == null) || (cameraSettings == null)) {
			return;
		}
		try {
			initSettingsView();
			updateCameraView();
			showError(false,
				0, 0);
			applyFrameType(CameraSettings.getFrameType(cameraSettings), false);
			applyScaleType(CameraSettings.getScaleType(cameraSettings), false);
			setScaleWidth(CameraSettings.getScaleWidth(cameraSettings), false);
			setColor(CameraSettings.getScaleColor(cameraSettings), false);
			settingsBinding.frameSelectorView.setSelectedColor(CameraSettings.getScaleColor(cameraSettings));
		} catch (final Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * SideMenuをリフレッシュする
	 */
	protected void refreshSideMenu() {
		if (!isReleased() && (sideMenu != null)) {
			sideMenu.refresh();
		}
	}

	/**
	 * Stores the options flag, then copies the arguments into the outgoing state and that state
	 * back into the arguments. That way onCreateView reads the same flag whether it restores from
	 * saved state or from the arguments.
	 */
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		final Bundle args = getArguments();
		outState.putBoolean("ARGS_KEY_OP_VISIBLE", isOptionsVisible());
		if (args != null) {
			outState.putAll(args);
			args.putAll(outState);
		}
	}

	/**
	 * サービスの初期化
	 */
	private final Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			initService();
		}
	};

	/**
	 * Ignored once the fragment is released or before the service exists. Otherwise
	 * checkDeviceRunnable is queued after delay_ms.
	 */
	protected void postDeviceCheck(final long delay_ms) {
		if (!isReleased()
			&& (deviceService != null)) {

			queueEvent(checkDeviceRunnable, delay_ms);
		}
	}

	/**
	 * Refreshes are queued with a 300 ms delay, then run on the UI thread through refreshRunnable
	 * and statusRunnable.
	 */
	protected final void postRefresh() {
		queueEvent(refreshRunnable, 300);
	}

	/**
	 * デバイスが接続されているかどうか
	 * @return
	 */
	protected boolean hasDevice() {
		return getDeviceCount() > 0;
	}

	protected boolean isServiceReady() {
		return (deviceService != null) && deviceService.isReady();
	}

	/**
	 * Rewrites the FPS text once a second, right-aligned in five characters with one decimal
	 * place; for example, 29.97 shows as " 30.0". It runs until stopFpsDisplay removes it.
	 */
	private final Runnable fpsRunnable = new Runnable() {
		@Override
		public void run() {
			// FPS表示更新
			mainBinding.fpsText
			.setText(String.format(Locale.US,
				"%5.1f", viewBinding.cameraView.getFpsCounter().getFps()));
			runOnUiThread(this, 1000);
		}
	};

	/**
	 * カメラを開いて無い時に開く
	 */
	protected void selectCameraIfReady() {
		if (isServiceReady() && hasDevice()
			&& !isCameraConnected()) {

			selectDefaultCamera();
		}
	}

	/**
	 * 有効なカメラが接続されているかどうか
	 */
	protected boolean isCameraConnected() {
		return (camera != null) && camera.isConnected();
	}

	/**
	 * Requires at least two devices and an active stream.
	 */
	protected boolean canSwitchCamera() {
		return (getDeviceCount() > 1) && isStreaming();
	}

	protected void closeSideMenu() {
		if (sideMenu != null) sideMenu.close();
	}

	/** コントロールの表示切替とカメラの開閉 */
	protected void toggleControls(final boolean isShown) {
		final boolean gotDevices = hasDevice();
		updateOverlay(isShown && gotDevices, gotDevices);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isShown && isCameraConnected()) {
					// 非表示にされた時でカメラを開いている時はカメラを閉じる
					closeCamera();
				}
				if (isShown && gotDevices) {
					selectCameraIfReady();
				}
			}
		}, 1);
	}

	protected abstract SettingsFragment createSettingsFragment();

	/** 設定画面へ切り替える */
	protected void showSettingsFragment() {
		inSubScreen = true;
		hideErrorMessage();
		closeCamera();
		final SettingsFragment fragment = createSettingsFragment();
		getFragmentManager().beginTransaction().addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.replace(R.id.container, fragment).commit();
	}

	/**
	 * 設定用ビューのセットアップ
	 */
	@UiThread
	private void initSettingsView() {
		if (settingsBinding == null) {
			settingsBinding = DataBindingUtil.inflate(
				BaseFragment.getThemedInflater(requireActivity(),
					LayoutInflater.from(requireContext()), R.style.AppTheme_Camera),
				R.layout.frame_settings, mainBinding.settingsContainer, true);
			settingsBinding.setOnClickListener(clickListener);
			settingsBinding.setOnLongClickListener(longClickListener);

			settingsBinding.frameSelectorView.setVisibility(View.INVISIBLE);
			settingsBinding.frameSelectorView.setCallback(frameSelectorListener);
			settingsBinding.seekbarFrame.setVisibility(View.INVISIBLE);
			settingsBinding.seekbarFrame.setOnSeekBarChangeListener(
				seekBarListener);
			settingsBinding.seekbarFrame.setOnClickListener(clickListener);
			settingsBinding.wheelFrame.setVisibility(View.INVISIBLE);

			settingsBinding.wheelFrame.wheelView.addClickingListener(wheelClickListener);
			settingsBinding.wheelFrame.wheelView.addScrollingListener(wheelScrollListener);

			settingAdapter = new SettingListAdapter(getActivity(),
				R.layout.list_item_wheel, R.id.title,
				createAdapter());
			itemAdapter = new FpsAdapter(getActivity(),
				R.layout.list_item_wheel, R.id.title);

			setWheelAdapter(settingAdapter, 0);
			settingsBinding.optionFrame.setVisibility(View.INVISIBLE);
			settingsBinding.selectorFrame
			.setVisibility(View.INVISIBLE);
			settingsBinding.selectorFrame
			.setOnClickListener(clickListener);
			frameButtons[0] = settingsBinding.selectorFrame.select1Button;
			frameButtons[1] = settingsBinding.selectorFrame.select2Button;
			frameButtons[2] = settingsBinding.selectorFrame.select3Button;
			frameButtons[3] = settingsBinding.selectorFrame.select4Button;
			settingsBinding.setVisibility(
				isOptionsVisible() ? View.VISIBLE : View.INVISIBLE);
			settingsBinding.setAlpha(1.0f);
		}
	}

	protected abstract DeviceService createDeviceService(
		final DeviceServiceCallback callback);

	/**
	 * DeviceServiceを生成する、生成済みならデバイスをチェックする
	 */
	@UiThread
	protected void initService() {
		if (deviceService == null) {
			deviceService = createDeviceService(networkServiceCallback);
		} else {
			postDeviceCheck(100);
		}
	}

	/**
	 * Starts polling the preview surface. The first check runs after 100 ms.
	 */
	protected void scheduleSurfaceCheck() {
		runOnUiThread(surfaceCheck, 100);
	}

	/**
	 * Cancels surface polling, removes the registered surface from the camera and sets the key to
	 * 0, which makes hasSurface false.
	 */
	protected void stopSurface() {
		removeFromUiThread(surfaceCheck);
		if (camera != null) {
			if (surfaceHash != 0) {
				camera.removeSurface(surfaceHash);
			}
		}
		surfaceHash = 0;
	}

	/**
	 * プレビュー用Surfaceの状態を定期的にチェックして
	 * 変わっていればカメラへ渡し直す
	 */
	private final Runnable surfaceCheck = new Runnable() {
		@Override
		public void run() {
			removeFromUiThread(this);
			if (isSurfaceAvailable()) {
				final SurfaceTexture st = getSurfaceTexture();
				final Surface s = new Surface(st);
				final int hash = s.hashCode();
				if (hash != surfaceHash) {
					stopSurface();
					surfaceHash = hash;
					if (hash != 0) {
						try {
							camera.addSurface(hash, s, false);
						} catch (final Exception e) {
							// ignore
						}
						return;
					}
				} else if (hash != 0) {
					return;
				}
			}
			runOnUiThread(this, 500);
		}
	};

	/** タブとタッチ操作の状態を更新する */
	@UiThread
	protected void updateControls(final boolean acceptOptionsPanel,
		final boolean acceptFlashState) {
		if (!acceptOptionsPanel) {
			setTabVisible(false);
		} else {
			setLockState(acceptFlashState);
			final boolean live_view = !isInPipMode();
			setTabVisible(live_view);
			final boolean is_recoding = isInPipMode() || isCapturing();
			viewBinding.cameraView
				.setEnableHandleTouchEvent(is_recoding ? 0
					: Prefs.getTouchMode(requireContext()));
			if (is_recoding) {
				viewBinding.cameraView.resetTransform();
			}
		}
	}

	/**
	 * Returns 0 before the service exists, so hasDevice and canSwitchCamera stay false.
	 */
	protected int getDeviceCount() {
		return deviceService != null ? deviceService.getDeviceCount() : 0;
	}

	/**
	 * Selecting a tab only closes panels, while reselecting it runs the tab's action. selectTab
	 * removes this listener while it changes the tab.
	 */
	private final TabLayout.OnTabSelectedListener tabListener
		= new TabLayout.OnTabSelectedListener() {

		@Override
		public void onTabSelected(final TabLayout.Tab tab) {
			onTabOpened(tab);
		}

		@Override
		public void onTabUnselected(final TabLayout.Tab tab) {
			// nop
		}

		@Override
		public void onTabReselected(final TabLayout.Tab tab) {
			onTabPicked(tab);
		}
	};

	/**
	 * Kept separate from setFrameIndex so that subclasses can override how a frame type is
	 * applied.
	 */
	protected void applyFrameType(final int frameType, final boolean update_ui) {
		setFrameIndex(frameType, update_ui);
	}

	protected void applyScaleType(final int scaleType, final boolean update_ui) {
		setScaleType(scaleType, update_ui);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			onButtonClick(v);
		}
	};

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			return onLongPressView(v);
		}
	};

	/**
	 * User drags change the setting only while streaming. Starting a drag cancels the panel
	 * auto-hide and sets tracking. Releasing schedules the auto-hide for 3 s later, applies the
	 * final value once more and refreshes the side menu.
	 */
	private final SeekBar.OnSeekBarChangeListener seekBarListener
		= new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress,
									  final boolean fromUser) {

			if (fromUser && isStreaming()) {
				updateSetting(currentSetting, seekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			removeFromUiThread(hideFrameRunnable);
			tracking = true;
			updateOptionsVisibility(true, false);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			runOnUiThread(hideFrameRunnable, 3000);
			tracking = false;
			updateOptionsVisibility(true, false);

			if (isStreaming()) {
				updateSetting(currentSetting, seekBar.getProgress());
				refreshSideMenu();
			}
		}
	};

	/**
	 * A tap on a wheel item applies that value to the open setting and closes the panels.
	 */
	private final OnWheelClickedListener wheelClickListener
		= new OnWheelClickedListener() {

		@Override
		public void onItemClicked(final WheelView wheel, final int value) {
			updateSetting(currentSetting, value);
			hideSettings(false);
		}
	};

	/**
	 * Scrolling holds the panel open through tracking. When scrolling ends, the 3 s auto-hide is
	 * scheduled again.
	 */
	private final OnWheelScrollListener wheelScrollListener
		= new OnWheelScrollListener() {

		@Override
		public void onScrollingFinished(final WheelView wheel) {
			tracking = false;
			runOnUiThread(hideFrameRunnable, 3000);
			updateOptionsVisibility(true, false);
		}

		@Override
		public void onScrollingStarted(final WheelView wheel) {
			tracking = true;
			removeFromUiThread(hideFrameRunnable);
			updateOptionsVisibility(true, false);
		}
	};

	/**
	 * A single shared loader that decodes the saved capture at the thumbnail view's size. It reads
	 * through the content resolver when content URIs are in use, and through a file path
	 * otherwise. The bitmap is shown on the UI thread along with the thumbnail overlay. Decode
	 * errors are logged.
	 */
	private final class ThumbnailLoader implements Runnable {

		private DocumentFile file;

		@Override
		public void run() {
			try {
				Bitmap bitmap;
				// loadThumbnail takes this same lock, so the file cannot change during a decode.
				synchronized (this) {
					if (VersionCheck.useContentUri()) {
						bitmap = BitmapHelper.decodeBitmap(requireContext().getContentResolver(), file.getUri(),
							mainBinding.thumbnailView.getWidth(), mainBinding.thumbnailView.getHeight());
					} else {
						bitmap = BitmapHelper.decodeBitmapFile(UriHelper.getPath(requireContext(), file.getUri()),
							mainBinding.thumbnailView.getWidth(), mainBinding.thumbnailView.getHeight());
					}
				}
				if (bitmap != null) {
					final Bitmap result = bitmap;
					runOnUiThreadNow(new Runnable() {
						@Override
						public void run() {
							mainBinding.thumbnailView.setImageBitmap(result);
							setOverlayVisible(true);
						}
					});
				}
			} catch (final Exception e) {
				Log.w(LOG_TAG, e);
			}
		}
	}

	/**
	 * Any pending load is removed before the new file is set and queued. When captures are saved
	 * quickly, only the latest one is decoded, after 300 ms with content URIs or 500 ms otherwise.
	 */
	protected void loadThumbnail(@NonNull final DocumentFile file) {
		synchronized (thumbnailLoader) {
			removeEvent(thumbnailLoader);
			thumbnailLoader.file = file;
			queueEvent(thumbnailLoader, VersionCheck.useContentUri() ? 300L : 500L);
		}
	}

	private final ThumbnailLoader thumbnailLoader = new ThumbnailLoader();

	/**
	 * Feeds the camera's progress value to the progress view.
	 */
	protected void onCameraProgress(final ICamera camera, final int progress) {
		mainBinding.progressView.setProgress(progress);
	}

	/**
	 * The camera now reports the recording itself, so the pending flag is cleared and full screen
	 * is turned on.
	 */
	protected void onCameraRecording(final ICamera camera, final long timeCount) {
		recording = false;
		setFullScreen(true);
		// timeCount is the elapsed time (ms), so the timer starts that long before now.
		startTimer(true, Clock.nanoTime() / 1000000L - timeCount);
	}

	/**
	 * 処理開始時にプログレス表示する
	 * @param camera
	 */
	protected void onCameraProcessStarted(final ICamera camera) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainBinding.progressView.setVisibility(View.VISIBLE);
			}
		}, 1);
	}

	/**
	 * 処理終了時にプログレスを非表示にする
	 * @param camera
	 */
	protected void onCameraProcessFinished(final ICamera camera) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainBinding.progressView.setVisibility(View.INVISIBLE);
			}
		}, 1);
	}

	/**
	 * 撮影開始時
	 * @param camera
	 * @param startTime
	 */
	protected void onCameraStarted(final ICamera camera, final long startTime) {
		recording = false;
		setFullScreen(true);
		startTimer(true, startTime);
	}

	/**
	 * Same reset as a disconnect: no pending capture, no full screen, no timer, and the timers
	 * restarted.
	 */
	protected void onCameraFailed(final ICamera camera) {
		recording = false;
		setFullScreen(false);
		startTimer(false, 0);
		resetHideTimer();
	}

	/**
	 * Does nothing if the host activity does not implement FullScreenHost.
	 */
	protected final void setFullScreen(final boolean on) {
		final FragmentActivity activity = getActivity();
		if (activity instanceof FullScreenHost) {
			((FullScreenHost)activity).setFullScreen(on);
		}
	}

	/**
	 * (タイムラプス撮影時に)1枚保存時
	 * @param file
	 */
	protected void onCaptureSaved(final ICamera camera, final DocumentFile file) {
		recording = false;
		if (file != null) {
			loadThumbnail(file);
		}
		postRefresh();
	}

	/**
	 * The camera may be null when the error comes from the device service. Both capture types are
	 * stopped, so the pending flag and the timer flag end up cleared.
	 */
	protected void onCameraError(final ICamera camera, final Throwable e) {
		Log.w(LOG_TAG, e);
		stopRecording();
		stopTimeLapse();
	}

	/**
	 * False when no camera is held.
	 */
	protected final boolean checkSupportFlag(final long flag) {
		return (camera != null) && camera.checkSupportFlag(flag);
	}

	/**
	 * 出力倍率をセット
	 * @param newScale
	 */
	protected final void setScaleWidth(final float newScale, final boolean updateSettings) {
		cameraSettings.scaleWidth = newScale;
		viewBinding.frameView.setScaleWidth(newScale);
		if (updateSettings) {
			onSettingApplied(currentSetting);
		}
	}

	protected final void setFrameColor(final int color) {
		viewBinding.frameView.setFrameColor(color);
	}

	/**
	 * スケールの色をセットする
	 * @param color
	 */
	protected final void setColor(final int color, final boolean updateSettings) {
		cameraSettings.scaleColor = color;
		viewBinding.frameView.setScaleColor(color);
		if (updateSettings) {
			onSettingApplied(currentSetting);
		}
	}

	/**
	 * フレームの種類をセットする
	 * @param index
	 */
	protected final void setFrameIndex(final int index, final boolean updateSettings) {
		final int i = index % 8;
		if (cameraSettings != null)
			cameraSettings.frameType = i;
		viewBinding.frameView.setFrameType(i);
		if (updateSettings) {
			onSettingApplied(0x40000008);
		}
	}

	/**
	 * スケールの種類をセットする
	 * @param mode
	 */
	protected final void setScaleType(final int mode, final boolean updateSettings) {
		final int mode_comp = mode % 3;
		cameraSettings.scaleType = mode_comp;
		viewBinding.frameView.setScaleType(mode_comp);
		if (updateSettings) {
			onSettingApplied(0x40000008);
		}
	}

	@SuppressLint("NewApi")
	protected final void showViewAnimated(final View view) {
		if (view != null) {
			if (useViewAnimation()) {
				ViewAnimationHelper.zoomIn(view, 200L, 0L, animatorListener);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.setVisibility(View.VISIBLE);
						} catch (final Exception e) {
							Log.w(LOG_TAG, e);
						}
					}
				}, 100);
			}
		}
	}

	@SuppressLint("NewApi")
	protected final void showView(final View view) {
		removeFromUiThread(hideFrameRunnable);
		if (view != null) {
			if (useViewAnimation()) {
				ViewAnimationHelper.fadeIn(view, -1L, 0L, animatorListener);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.setVisibility(View.VISIBLE);
							final int id = view.getId();
							if ((id == R.id.seekbar_frame)
								|| (id == R.id.selector_frame) || (id == R.id.wheel_frame)
								|| (id == R.id.frame_selector_view)) {
								runOnUiThread(hideFrameRunnable, 3000);
							}
						} catch (final Exception e) {
							Log.w(LOG_TAG, e);
						}
					}
				}, 100);
			}
		}
	}

	@SuppressLint("NewApi")
	protected final void hideView(final View view, final long delay) {
		if (view != null) {
			if (useViewAnimation()) {
				ViewAnimationHelper.fadeOut(view, -1L, delay, animatorListener);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.setVisibility(View.INVISIBLE);
						} catch (final Exception e) {
							Log.w(LOG_TAG, e);
						}
					}
				}, 100);
			}
		}
	}

	/**
	 * Needs both platform support and the ENABLE_VIEW_ANIMATION preference, which is off by
	 * default.
	 */
	private boolean useViewAnimation() {
		return VersionCheck.supportsViewAnimation()
			&& Prefs.getBoolean(requireContext(),
			"ENABLE_VIEW_ANIMATION", false);
	}

	/**
	 * Handles the end of animations started by the show and hide helpers. When a setting panel
	 * finishes showing (status 1), its 3 s auto-hide is scheduled. When one finishes hiding
	 * (status 0), all panels are removed from the layout and currentSetting is cleared. Status 2
	 * fades the view out after 5000 ms on the live tab, or 500 ms otherwise. Status 3 sets the
	 * view to GONE.
	 */
	private final ViewAnimationHelper.AnimationListener animatorListener = new ViewAnimationHelper.AnimationListener() {
		@Override
		public void onAnimationStart(@NonNull final Animator animator, @NonNull final View target, final int type) {
		}

		@Override
		public void onAnimationCancel(@NonNull final Animator animator, @NonNull final View target, final int type) {
		}

		@Override
		public void onAnimationEnd(@NonNull Animator animator, @NonNull final View view, final int status) {
			final int id = view.getId();
			switch (status) {
			case 0:
			case 1:
				final boolean isShow = (status == 1);
				if ((id == R.id.seekbar_frame)
					|| (id == R.id.selector_frame) || (id == R.id.wheel_frame)
					|| (id == R.id.frame_selector_view)) {
					if (isShow) {
						runOnUiThread(hideFrameRunnable, 3000);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									settingsBinding.seekbarFrame
									.setVisibility(View.GONE);
									settingsBinding.selectorFrame
									.setVisibility(View.GONE);
									settingsBinding.wheelFrame
									.setVisibility(View.GONE);
									settingsBinding.frameSelectorView
									.setVisibility(View.GONE);
									// The system UI is hidden again only on the camera screen, not
									// while the settings fragment is showing.
									if (!isInSubScreen()) {
										setSystemUiVisible(false);
									}
								} catch (final Exception e) {
									Log.w(LOG_TAG, e);
								}
							}
						}, 100);
						currentSetting = -1;
					}
				}
				break;
			case 2:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideView(view, getSelectedTab() == 0 ? 5000 : 500);
					}
				}, 100);
				break;
			case 3:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(View.GONE);
					}
				}, 100);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Closes the panels with animation, unless a drag or scroll is still going on.
	 */
	protected final Runnable hideFrameRunnable = new Runnable() {
		@Override
		public void run() {
			if (!tracking) {
				hideSettings(true);
			}
		}
	};

	@UiThread
	protected final void setMirrorMode(final int mode) {
		final int current = CameraSettings.getMirror(cameraSettings);
		final int new_mode = mode % 4;
		if (current != new_mode) {//設定が変更された場合のみ更新する
			cameraSettings.mirror = new_mode;
			if (camera != null) {
				camera.setMirror(mode);
			}
			onSettingApplied(currentSetting);
		}
	}

	/**
	 * 設定表示を閉じる
	 * @param animated true:アニメーションして非表示, false:すぐに非表示
	 */
	protected final void hideSettings(final boolean animated) {
		removeFromUiThread(hideFrameRunnable);
		if (settingsBinding == null) {
			return;
		}
		runOnUiThreadNow(animated ? new Runnable() {
			@Override
			public void run() {
				hideView(settingsBinding.seekbarFrame.getRoot(), 0);
				hideView(settingsBinding.selectorFrame.getRoot(), 0);
				hideView(settingsBinding.wheelFrame.getRoot(), 0);
				hideView(settingsBinding.frameSelectorView, 0);
			}
		} : new Runnable() {
			@Override
			public void run() {
				try {
					settingsBinding.seekbarFrame.setVisibility(View.GONE);
					settingsBinding.selectorFrame.setVisibility(View.GONE);
					settingsBinding.wheelFrame.setVisibility(View.GONE);
					settingsBinding.frameSelectorView.setVisibility(View.GONE);
					if (!isInSubScreen()) {
						setSystemUiVisible(false);
					}
				} catch (final Exception e) {
					Log.w(LOG_TAG, e);
				}
			}
		});
		tracking = false;
		currentSetting = -1;
	}

	/** 設定画面を表示中かどうか */
	protected boolean isInSubScreen() {
		return inSubScreen;
	}

	/**
	 * Saves the entire settings object, whatever the id, and refreshes the side menu. Subclasses
	 * can override it to act on the id.
	 */
	protected void onSettingApplied(final int which) {
		CameraSettings.save(
			getActivity(), cameraSettings);
		refreshSideMenu();
	}

	/**
	 * 設定項目が選択された時
	 * @param info
	 */
	protected boolean applySetting(final SettingInfo info) {
		final SettingController h = getSettingController(info.id);
		if (h != null) {
			initSettingsView();
			hideSettings(false);
			if ((info.id == 0x42000001)
				|| isStreaming()) {
				try {
					tracking = false;
					h.show(info);
					currentSetting = info.id;
					updateOptionsVisibility(true, false);
					setSystemUiVisible(false);
					// 3秒後にSettingを非表示にする
					runOnUiThread(hideFrameRunnable, 3000);
					return true;
				} catch (final Exception e) {
					Log.w(LOG_TAG, e);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Sends the value through the setting's controller and saves the result. A controller
	 * exception is shown as a 2500 ms toast. The return is 0 if there is no controller or the call
	 * fails.
	 */
	protected int updateSetting(final int settingId, final int value) {
		final SettingInfo info = SettingInfo.of(settingId);
		final SettingController controller = getSettingController(settingId);
		int result = 0;
		if (controller != null) {
			try {
				result = controller.setValue(info, value);
				onSettingApplied(settingId);
			} catch (final Exception e) {
				showToast(e.getMessage(), 2500L);
			}
		}
		return result;
	}

	/**
	 * Resets the setting only while streaming, then saves. Errors are logged, and 0 is returned
	 * when nothing was reset.
	 */
	protected int resetSetting(final int settingId) {
		final SettingInfo info = SettingInfo.of(settingId);
		final boolean streaming = isStreaming();
		int result = 0;
		if (streaming) {
			final SettingController controller = getSettingController(settingId);
			if (controller != null) {
				try {
					result = controller.resetValue(info);
					onSettingApplied(settingId);
				} catch (final Exception e) {
					Log.w(LOG_TAG, e);
				}
			}
		}
		return result;
	}

	/**
	 * Tints an ImageView for 200 ms as tap feedback. Views of other types are left alone.
	 */
	protected void flashView(final View view) {
		if (view instanceof ImageView) {
			((ImageView)view).setColorFilter(0x7fff0000);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ImageView)view).setColorFilter(0);
				}
			}, 200);
		}
	}

	/**
	 * 有効なカメラからの映像取得中かどうか
	 * @return true: 有効なカメラからの映像を取得中
	 */
	protected boolean isStreaming() {
		return (camera != null) && camera.isStreaming();
	}

	/**
	 * 映像キャプチャ用のSurfaceを保持しているかどうか
	 * @return true: Surfaceを保持している
	 */
	protected boolean hasSurface() {
		return surfaceHash != 0;
	}

	/** エラーメッセージを表示する */
	protected final void showError(final boolean show,
		final int messageResId, final int subMessageResId) {

		errorShown = show;
		runOnUiThreadNow(new Runnable() {
			@Override
			public void run() {
				String error = null;
				String detected = null;
				if (show) {
					if (messageResId != 0) {
						try {
							error = getString(messageResId);
						} catch (final Exception e) {
							error = null;
						}
					}
					if (subMessageResId != 0) {
						try {
							detected = getString(subMessageResId);
						} catch (final Exception e) {
							// ignore
						}
					}
					updateOptionsVisibility(false, false);
				}
				viewBinding.messageLayout.messageText.setText(error);
				viewBinding.messageLayout.subMessageText.setText(detected);
				viewBinding.messageLayout.setVisibility(show
					&& !TextUtils.isEmpty(error)
						? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/**
	 * Runs initUiRunnable after 100 ms, once the opened camera's settings are in place.
	 */
	protected void scheduleMenuRefresh() {
		runOnUiThread(initUiRunnable, 100);
	}

	/** 少し遅れて状態を反映させる */
	protected final void postRefreshDelayed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				postRefresh();
			}
		}, 500);
	}

	/** 録音モニターを開始する */
	protected void checkAudioMonitor() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Context context = requireContext();
				if (Prefs.getBoolean(context, "USE_AUDIO_MONITOR", true)
					&& (Prefs.getInt(context, "AUDIO_SOURCE", -1) >= 0)) {
					startAudioMonitor();
				}
			}
		}, 10);
	}

	/**
	 * Null before onAttach or after onDetach, and when the menu has no controller for the id.
	 */
	public SettingController getSettingController(final int menu_id) {
		return sideMenu != null ? sideMenu.getSettingController(menu_id) : null;
	}

	/**
	 * 設定メニュー表示用
	 * @param adapter
	 * @return
	 */
	@WorkerThread
	protected List<SettingInfo> loadSettings(@NonNull final SettingAdapter adapter) {
		return adapter.load(camera, new Object[0]);
	}

	/**
	 * Sets up the wheel on the UI thread right away: five visible items, cyclic scrolling,
	 * starting at index.
	 */
	void setWheelAdapter(@NonNull final WheelViewAdapter adapter,
											final int index) {
		runOnUiThreadNow(new Runnable() {
			@Override
			public void run() {
				settingsBinding.wheelFrame.wheelView
				.setVisibleItems(5);
				settingsBinding.wheelFrame.wheelView
				.setViewAdapter(adapter);
				settingsBinding.wheelFrame.wheelView
				.setCurrentItem(index);
				settingsBinding.wheelFrame.wheelView
				.setCyclic(true);
			}
		});
	}

	/**
	 * FrameSelectorViewのコールバックリスナー
	 */
	private final FrameSelectorView.Callback frameSelectorListener
		= new FrameSelectorView.Callback() {

		@Override
		public void onScaleTypeSelected(final FrameSelectorView v,
				final int type) {

			applyScaleType(type, true);
			hideSettings(false);
		}

		@Override
		public void onColorSelected(final FrameSelectorView v,
				final int position, final int color) {//フレームカラーが選択された時

			if (position >= 0) {
				setColor(color, true);
				hideSettings(false);
				settingsBinding.frameSelectorView
				.setSelectedColor(color);
			} else {
				ColorPickerDialog.show(BaseCameraFragment.this,
					R.string.color_picker_default_title,
					CameraSettings.getScaleColor(cameraSettings));
			}
		}

		@Override
		public void onScaleWidthChanging(final FrameSelectorView v,
				final float scale) {

			viewBinding.frameView.setScaleWidth(scale);
			runOnUiThread(hideFrameRunnable, 3000);
		}

		@Override
		public void onFrameTypeSelected(final FrameSelectorView v, final int type) {

			applyFrameType(type, true);
			hideSettings(false);
		}

		@Override
		public void onScaleWidthChanged(final FrameSelectorView v, final float scale) {

			setScaleWidth(scale, true);
			hideSettings(false);
		}
	};

	/**
	 * デバイスサービスのコールバックリスナー
	 */
	protected final DeviceServiceCallback networkServiceCallback
		= new DeviceServiceCallback() {

		@Override
		public void onPrepared() {
		}

		/**
		 * デバイスの台数が変わった時
		 */
		@Override
		public void onDeviceChanged() {
			postDeviceCheck(2000);
		}

		@Override
		public void onDeviceAttached() {
			postDeviceCheck(0);
		}

		/**
		 * エラーが発生した時
		 * @param e
		 */
		@Override
		public void onError(@NonNull final Throwable e) {
			onCameraError(null, e);
		}
	};

	/**
	 * Position of the selected tab: 0 for live view, 1 for video and 2 for time-lapse, as handled
	 * in onModeChanged.
	 */
	protected int getSelectedTab() {
		return mainBinding.tabLayout.getSelectedTabPosition();
	}

	/**
	 * サイドメニューの状態を更新する
	 * @param enabled
	 * @param menu_items_visible
	 */
	protected void updateSideMenuState(final boolean enabled, final boolean menu_items_visible) {
		if (sideMenu != null) {
			sideMenu.updateState(enabled, menu_items_visible);
		}
	}
}
