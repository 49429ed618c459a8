/*
 * Provides the shared base for fragments that show a USB (UVC) camera preview, with a power
 * toggle, tool buttons for image controls, a resolution wheel, mirror and frame selectors, still
 * capture and movie recording. USB events from USBMonitor and UI actions become requests to
 * CameraHandler. CameraHandler runs opening, preview, capture and closing one at a time on its own
 * HandlerThread and calls back into the handle* methods. mCameraState, guarded by mCameraSync,
 * moves through NON, TRYOPEN, INITIALIZING, ACTIVE and PREVIEWING, and most camera calls check it
 * first. UI refreshes are coalesced through runOnUiThread. Control values are mirrored into
 * mSetting and saved through the ISettings object the parent supplies, while subclasses provide
 * the camera object, click handling, recorder hooks and repeat-capture logic.
 */
package com.serenegiant.cameracommon;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.serenegiant.camera.ICameraControl;
import com.serenegiant.libandrousbex.R;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IUVCCamera;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.utils.BuildCheck;
import com.serenegiant.utils.FileUtils;
import com.serenegiant.video.AbstractVideoEncoder;
import com.serenegiant.media.Encoder;
import com.serenegiant.video.Recorder;
import com.serenegiant.video.SurfaceEncoder;
import com.serenegiant.video.VideoEncoder;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.PreviewListener;
import com.serenegiant.widget.ProgressView;
import com.serenegiant.widget.SoundCheckCallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import org.json.JSONObject;

/**
 * Implements CameraDialog.ICameraDialogListener so a camera picker dialog can reach the shared
 * USBMonitor through getUSBMonitor; the abstract methods below are the subclass's hooks into
 * clicks, recording and repeat capture.
 */
public abstract class BaseFragment extends Fragment implements CameraDialog.ICameraDialogListener {
	private static final String TAG = "BaseFragment";

	/**
	 * Milliseconds a setting panel stays up after the last touch before mSettingRunnable fades it
	 * out; every seek, scroll and fade-in restarts this wait.
	 */
	protected static final int SETTINGS_HIDE_DELAY = 2500;
	private static final int KEEP_ALIVE_TIME = 10;
	private static final int CORE_POOL_SIZE = 0;
	private static final int MAX_POOL_SIZE = 8;
	/**
	 * Pool used for device-list queries and media scans off the UI thread. The queue is unbounded,
	 * so it never rejects a task and the pool never grows toward MAX_POOL_SIZE; with a core size
	 * of zero, queued tasks run on a single worker that exits after KEEP_ALIVE_TIME seconds idle.
	 */
	protected static final ThreadPoolExecutor EXECUTER
		= new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
			KEEP_ALIVE_TIME,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Error codes for showErrorMessage; any other code leaves both message strings null, which
	 * keeps the message layout hidden.
	 */
	protected static final int MESSAGE_NO_DEVICE = 0;
	protected static final int MESSAGE_FAILED_NEGOTIATION = 1;

	/**
	 * Camera lifecycle states, ordered so that the checks written as ">= CAMERA_ACTIVE" accept
	 * both the opened-idle state and the previewing state.
	 */
	protected static final int CAMERA_NON = 0;
	protected static final int CAMERA_TRYOPEN = 1;
	protected static final int CAMERA_INITIALIZING = 2;
	protected static final int CAMERA_ACTIVE = 3;
	protected static final int CAMERA_PREVIEWING = 4;

	/**
	 * Values held in mSettingMode to say which panel is open; CTRL_MIRROR drives the four select
	 * buttons instead of the seek bar, and -1 means no panel is open.
	 */
	protected static final int CTRL_BRIGHTNESS = 0;
	protected static final int CTRL_CONTRAST = 1;
	protected static final int CTRL_SHARPNESS = 2;
	protected static final int CTRL_GAIN = 3;
	protected static final int CTRL_GAMMA = 4;
	protected static final int CTRL_SATUR = 5;
	protected static final int CTRL_ZOOM = 6;
	protected static final int CTRL_WB = 7;
	protected static final int CTRL_FOCUS = 8;
	protected static final int CTRL_MIRROR = 99;

	/**
	 * CameraHandler message codes; where a boolean is needed it travels in arg1 as 1 or 0.
	 */
	private static final int MSG_TRYOPEN = 1;
	private static final int MSG_OPEN = 2;
	private static final int MSG_CLOSE = 3;
	private static final int MSG_START_PREVIEW = 4;
	private static final int MSG_STOP_PREVIEW = 5;
	private static final int MSG_START_CAPTURE = 6;
	private static final int MSG_STOP_CAPTURE = 7;
	private static final int MSG_CAPTURE_STILL = 8;
	private static final int MSG_DESCRIPTOR = 9;
	private static final int MSG_QUIT = 10;

	/**
	 * Resolved in onAttach from the Activity, the target fragment or the parent fragment; supplies
	 * ISettings and the toolbar margin.
	 */
	private IParentActivity mParent;

	protected CameraHandler mCameraHandler;
	protected ProgressDialog mProgressDialog;

	/**
	 * Bound to the looper of the thread that constructs the fragment; runOnUiThread posts through
	 * it and compares against mUIThreadID to decide whether it can run a task inline.
	 */
	private final Handler mUIHandler = new Handler();
	private final long mUIThreadID = Thread.currentThread().getId();

	protected USBMonitor mUSBMonitor;
	/**
	 * Guards mCameraState and the swapping of mUVCCamera between the UI thread, the camera thread
	 * and the USB callbacks.
	 */
	protected final Object mCameraSync = new Object();
	protected IUVCCamera mUVCCamera;
	protected CameraViewInterface mUVCCameraView;

	/**
	 * One of the CAMERA_* values, read and written only inside mCameraSync blocks.
	 */
	protected int mCameraState;
	/**
	 * Current device's control values; applySettings treats Integer.MIN_VALUE in a field as "no
	 * stored value" and skips it.
	 */
	private final DeviceSetting mSetting = new DeviceSetting(null);
	protected boolean mPreferSD;
	/**
	 * Set while a movie start has been asked for but the recorder has not yet reported onPrepared;
	 * it counts as capturing in isCapturing and in the record button image.
	 */
	protected boolean mRequestMovieCapture = false;
	protected boolean mCapturing = false;

	private ToggleButton mPowerButton;
	private ToggleButton mCameraMode;
	/**
	 * When false, the photo/movie toggle is ignored and isMovie always reports movie mode.
	 */
	protected boolean mUseCameraMode = true;
	private ImageView mCameraImage, mVideoImage;
	private ImageButton mRecordButton;
	private TextView mRecordingTimeView;
	private ImageButton mToolButton;
	private RelativeLayout mToolsLayout;
	private ImageButton mBrightnessButton;
	private ImageButton mContrastButton;
	private ImageButton mSharpnessButton;
	private ImageButton mGainButton;
	private ImageButton mGammaButton;
	private ImageButton mSaturationButton;
	private ImageButton mWhiteBlanceButton;
	private ImageButton mZoomButton;
	private ImageButton mFocusButton;
	private ImageButton mMirrorButton;
	private ImageButton mFrameButton;
	private ImageButton mPrefButton;
	private ImageButton mResolutionButton;
	private ImageView mFrameImage;
	private RelativeLayout mMessageLayout;
	private TextView mMessageTv1;
	private TextView mMessageTv2;

	private RelativeLayout mSettingValueLayout;
	private SeekBar mSettingSeekbar;
	private ImageButton mSettingButton;
	private RelativeLayout mSettingSelectLayout;
	private WheelView mSettingWheelView;
	/**
	 * Four choices for the mirror panel; slot i carries tag i, which selectValue passes on as
	 * mirror mode 0 to 3.
	 */
	private final ImageButton mSelectButton[] = new ImageButton[4];
	protected int mSettingMode;
	private ProgressView mSoundLevelView;

	/**
	 * Holds the shutter click loaded in onAttach; playSound plays mSoundId through it.
	 */
	private SoundPool mSoundPool;
	private int mSoundId;

	/**
	 * Scheduled by resetBrightness; when it fires it sets the window to the lowest brightness
	 * until the next click or power change calls resetBrightness again.
	 */
	protected final Runnable mBritnessTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			setBrightness(0.0f);
		}
	};

//================================================================================
	public static int getMinimumScreenBrightnessSetting(Context context) {
		// Reads the platform's minimum brightness setting through framework resource names. If the
		// first name is absent it tries the dim level, and if neither resolves or reading fails it
		// returns 0.
		final Resources system = Resources.getSystem();
		int res_id = system.getIdentifier("config_screenBrightnessSettingMinimum",
			"integer", "android");
		if (res_id == 0) {
			res_id = system.getIdentifier("config_screenBrightnessDim",
				"integer", "android");
		}
		if (res_id != 0) {
			try {
				return system.getInteger(res_id);
			} catch (final Resources.NotFoundException e) {
				// ignore
			}
		}
		return 0;
	}

	/**
	 * Same lookup for the maximum brightness setting, falling back to 255 when the framework
	 * resource is missing or unreadable.
	 */
	public static int getMaximumScreenBrightnessSetting(Context context) {
		final Resources system = Resources.getSystem();
		final int res_id = system.getIdentifier("config_screenBrightnessSettingMaximum",
			"integer", "android");
		if (res_id != 0) {
			try {
				return system.getInteger(res_id);
			} catch (final Resources.NotFoundException e) {
				// ignore
			}
		}
		return 255;
	}

	public BaseFragment() {
		// Retaining the instance keeps the camera thread, USBMonitor and sound pool across
		// Activity recreation, which is why onAttach creates them only when the fields are still
		// null.
		setRetainInstance(true);
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mParent = null;
		// Each candidate is tried by casting, and a failed cast is swallowed so the next source
		// can be tried; only when all fail does attach abort with a RuntimeException.
		try {	// 親ActivityがIParentActivityを実装していなければ例外になるのでtry-catchで囲む
			mParent = (IParentActivity)activity;
		} catch (final Exception e1) {
			// ignore
		}
		// 親Activityが#IParentActivityを実装していない時はターゲットFragmentから取得してみる
		if (mParent == null) {
			try {
				mParent = (IParentActivity)getTargetFragment();
			} catch (final Exception e) {
				// ignore
			}
		}
		// API>=17なら#getParentFragmentからも取得してみる
		if ((mParent == null) && BuildCheck.isJellyBeanMr1()) {
			try {
				mParent = (IParentActivity)getParentFragment();
			} catch (final Exception e) {
				// ignore
			}
		}
		if (mParent == null) {
			throw new RuntimeException("parent Activity/Fragment should implenet IParentActivity interface");
		}

		// Camera work runs on a dedicated HandlerThread; CameraHandler quits its looper on
		// MSG_QUIT, sent from terminate in onDestroy.
		if (mCameraHandler == null) {
			final HandlerThread thread = new HandlerThread("CameraThread");
			thread.start();
			mCameraHandler = new CameraHandler(this, thread.getLooper());
		}
		if (mUSBMonitor == null) {
			// Uses the application context so the monitor does not hold the Activity; only the
			// first filter from the device_filter XML is applied.
			mUSBMonitor = new USBMonitor(activity.getApplicationContext(), mOnDeviceConnectListener);
			final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(getActivity(), R.xml.device_filter);
			mUSBMonitor.setDeviceFilter(filter.get(0));
		}

		int streamType;
		try {
			// Reads a hidden AudioSystem constant by reflection so the shutter sound uses that
			// stream; any lookup failure falls back to STREAM_SYSTEM.
			final Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
			final Integer value = (Integer)audioSystemClass.getDeclaredField("STREAM_SYSTEM_ENFORCED").get(null);
			streamType = value.intValue();
		} catch (final Exception e) {
			streamType = AudioManager.STREAM_SYSTEM;
		}
		// onAttach runs again on a retained instance after recreation, so an older pool is
		// released before a new one is built.
		if (mSoundPool != null) {
			try {
				mSoundPool.release();
			} catch (final Exception e) {
			}
			mSoundPool = null;
		}
		// Up to two simultaneous streams; load returns the sound id that playSound later uses.
		mSoundPool = new SoundPool(2, streamType, 0);
		mSoundId = mSoundPool.load(getActivity(), R.raw.camera_click, 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any leftover error text; -1 matches no error code, and show is false anyway.
		showErrorMessage(false, -1);

		// Cleared here and set in onPause; mUpdateItemsTask does nothing while it is true.
		isDestroyed = false;
		hideSetting(false);

		// load current state
		try {
			// If the parent cannot provide settings or preferSD fails, captures fall back to
			// internal storage.
			final ISettings settings = getSettings();
			mPreferSD = settings.preferSD();
		} catch (final Exception e) {
			mPreferSD = false;
		}
		// Registering the monitor is what lets tryOpenUVCCamera proceed, since it checks
		// isRegistered first.
		mUSBMonitor.register();
		if (mUVCCameraView != null)
			mUVCCameraView.onResume();

		// The power button always starts off on resume; the camera is reopened later by device
		// attach, a preview surface, or the user.
		setPowerButton(false);
		adjustToolsMargin();
		updateItems();
		// Posted through the UI handler with no delay, so the device-list query starts on the
		// executor right away.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateConnectedCameras();
			}
		}, 0);
	}

	@Override
	public void onPause() {
		// Marks the fragment as paused before tearing down so a queued mUpdateItemsTask returns
		// early.
		isDestroyed = true;
		mPowerButton.setOnCheckedChangeListener(null);
		if (mUVCCameraView != null)
			mUVCCameraView.onPause();
		hideSetting(false);
		// Closes the camera synchronously on this thread rather than through CameraHandler, so the
		// device is released before the monitor is unregistered.
		close(false);
		mUSBMonitor.unregister();
		// save current state
		final ISettings settings = getSettings();
		// Persists the current settings state through the parent each time the fragment pauses.
		if (settings != null) {
			settings.save();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}
		if (mCameraHandler != null) {
			// terminate queues a close followed by MSG_QUIT, so the camera thread finishes its
			// cleanup before its looper stops.
			mCameraHandler.terminate();
			mCameraHandler = null;
		}
		mParent = null;
		super.onDestroy();
	}

	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

//================================================================================
	protected void initView(final View rootView) {
		// Clicks on the root view go through mOnClickListener like the buttons, so a background
		// tap hides the setting panels.
		rootView.setOnClickListener(mOnClickListener);
		// The camera view must implement CameraViewInterface and also be a View; it receives
		// preview and recorder callbacks from this fragment.
		mUVCCameraView = (CameraViewInterface)rootView.findViewById(R.id.camera_view);
		((View)mUVCCameraView).setOnClickListener(mOnClickListener);
		((View)mUVCCameraView).setOnLongClickListener(mOnLongClickListener);
		mUVCCameraView.setPreviewListener(mPreviewListener);
		mUVCCameraView.setRecorderCallback(mRecorderCallback);

		mFrameImage = (ImageView)rootView.findViewById(R.id.frame_image);
		// Forced so the frame overlay matches mSetting without hiding panels or saving.
		setFrameType(mSetting.frameType, true);

		mPowerButton = (ToggleButton)rootView.findViewById(R.id.power_button);
		// ツールバーの写真/動画切替ボタン
		mCameraMode = (ToggleButton)rootView.findViewById(R.id.camera_mode);
		// The photo/movie toggle is optional in the layout; the camera and video icons are looked
		// up only when it exists, and later code checks mCameraMode for null.
		if (mCameraMode != null) {
			mCameraMode.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mCameraImage = (ImageView)rootView.findViewById(R.id.camera_image);
			mCameraImage.setOnClickListener(mOnClickListener);
			mVideoImage = (ImageView)rootView.findViewById(R.id.video_image);
			mVideoImage.setOnClickListener(mOnClickListener);
		}
		mRecordButton = (ImageButton)rootView.findViewById(R.id.record_button);
		mRecordButton.setOnClickListener(mOnClickListener);
		mRecordButton.setOnLongClickListener(mOnLongClickListener);
		mRecordingTimeView = (TextView)rootView.findViewById(R.id.recordingtime_textview);
		mRecordingTimeView.setVisibility(View.INVISIBLE);
		mToolButton = (ImageButton)rootView.findViewById(R.id.tool_button);
		mToolButton.setOnClickListener(mOnClickListener);
		mToolsLayout = (RelativeLayout)rootView.findViewById(R.id.tools_layout);
		mToolsLayout.setVisibility(View.INVISIBLE);
		mBrightnessButton = (ImageButton)rootView.findViewById(R.id.brightness_buuton);
		mBrightnessButton.setOnClickListener(mOnClickListener);
		mBrightnessButton.setColorFilter(0x7ff0f000);
		mContrastButton = (ImageButton)rootView.findViewById(R.id.contrast_buuton);
		mContrastButton.setOnClickListener(mOnClickListener);
		mContrastButton.setColorFilter(0x7ff0f000);
		mSharpnessButton = (ImageButton)rootView.findViewById(R.id.sharpness_buuton);
		mSharpnessButton.setOnClickListener(mOnClickListener);
		mSharpnessButton.setColorFilter(0x7ff0f000);
		mGainButton = (ImageButton)rootView.findViewById(R.id.gain_button);
		mGainButton.setOnClickListener(mOnClickListener);
		mGainButton.setColorFilter(0x7ff0f000);
		mGammaButton = (ImageButton)rootView.findViewById(R.id.gamma_button);
		mGammaButton.setOnClickListener(mOnClickListener);
		mGammaButton.setColorFilter(0x3ff0f000);
		mSaturationButton = (ImageButton)rootView.findViewById(R.id.saturation_button);
		mSaturationButton.setOnClickListener(mOnClickListener);
		mSaturationButton.setColorFilter(0x3ff0f000);
		mWhiteBlanceButton = (ImageButton)rootView.findViewById(R.id.whiteblance_button);
		mWhiteBlanceButton.setOnClickListener(mOnClickListener);
		mWhiteBlanceButton.setColorFilter(0x7ff0f000);
		mFocusButton = (ImageButton)rootView.findViewById(R.id.focus_button);
		mFocusButton.setOnClickListener(mOnClickListener);
		mFocusButton.setColorFilter(0x3ff0f000);
		mZoomButton = (ImageButton)rootView.findViewById(R.id.zoom_button);
		mZoomButton.setOnClickListener(mOnClickListener);
		mZoomButton.setColorFilter(0x3ff0f000);
		mMirrorButton = (ImageButton)rootView.findViewById(R.id.mirror_button);
		mMirrorButton.setOnClickListener(mOnClickListener);
		mFrameButton = (ImageButton)rootView.findViewById(R.id.frame_button);
		mFrameButton.setOnClickListener(mOnClickListener);
		mFrameButton.setBackgroundResource(R.drawable.frame_cross);
		mPrefButton = (ImageButton)rootView.findViewById(R.id.pref_button);
		mPrefButton.setOnClickListener(mOnClickListener);
		mResolutionButton = (ImageButton)rootView.findViewById(R.id.resolution_button);
		mResolutionButton.setOnClickListener(mOnClickListener);
		mMessageLayout = (RelativeLayout)rootView.findViewById(R.id.message_layout);
		mMessageTv1 = (TextView)rootView.findViewById(R.id.message1);
		mMessageTv2 = (TextView)rootView.findViewById(R.id.message2);

		// Setting for common seekbar
		mSettingValueLayout = (RelativeLayout)rootView.findViewById(R.id.value_layout);
		mSettingSeekbar = (SeekBar)rootView.findViewById(R.id.setting_seekbar);
		mSettingSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mSettingButton = (ImageButton)rootView.findViewById(R.id.setting_button);
		mSettingButton.setOnClickListener(mOnClickListener);

		// Setting for resolution selecting
		mSettingWheelView = (WheelView)rootView.findViewById(R.id.setting_wheelview);
		// Clicking a wheel item picks a resolution; scrolling keeps the wheel from auto-hiding.
		mSettingWheelView.addClickingListener(mOnWheelClickedListener);
		mSettingWheelView.addScrollingListener(mOnWheelScrollListener);
		mSettingWheelView.setBackgroundColor(getResources().getColor(R.color.ALICEBLUE));
		mResolutionAdapter = new ResolutionAdapter(getActivity());
		mResolutionAdapter.setTextSize(getResources().getDimensionPixelSize(R.dimen.wheel_text_sz));
		mSettingWheelView.setViewAdapter(mResolutionAdapter);
		mSettingWheelView.setVisibleItems(5);
		// Cyclic with five rows; the adapter is filled from the camera's supported sizes by
		// updateResolution.
		mSettingWheelView.setCyclic(true);

		// setting for mirror selecting
		mSettingSelectLayout = (RelativeLayout)rootView.findViewById(R.id.select_layout);
		mSelectButton[0] = (ImageButton)rootView.findViewById(R.id.select1_button);
		mSelectButton[0].setOnClickListener(mOnClickListener);
		// Tags are read back in the click listener to get the selected index.
		mSelectButton[0].setTag(Integer.valueOf(0));
		mSelectButton[1] = (ImageButton)rootView.findViewById(R.id.select2_button);
		mSelectButton[1].setOnClickListener(mOnClickListener);
		mSelectButton[1].setTag(Integer.valueOf(1));
		mSelectButton[2] = (ImageButton)rootView.findViewById(R.id.select3_button);
		mSelectButton[2].setOnClickListener(mOnClickListener);
		mSelectButton[2].setTag(Integer.valueOf(2));
		mSelectButton[3] = (ImageButton)rootView.findViewById(R.id.select4_button);
		mSelectButton[3].setOnClickListener(mOnClickListener);
		mSelectButton[3].setTag(Integer.valueOf(3));

		mSoundLevelView = (ProgressView)rootView.findViewById(R.id.soundlevel_view);
		// Hidden until mSoundCheckCallback reports that the audio monitor has started.
		mSoundLevelView.setColor(0x3fff0000);
		mSoundLevelView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removes any pending copy of the same task first, so repeated calls coalesce into one run.
	 * With delay > 0 it always posts; with 0 it runs inline on the UI thread and posts otherwise.
	 * Example: three updateItems calls 40 ms apart leave one mUpdateItemsTask, run 100 ms after
	 * the last call.
	 */
	protected final void runOnUiThread(final Runnable task, final long delay) {
		if (task == null) return;
		mUIHandler.removeCallbacks(task);
		if (delay > 0) {
			mUIHandler.postDelayed(task, delay);
		} else if (mUIThreadID == Thread.currentThread().getId()) {
			task.run();
		} else {
			mUIHandler.post(task);
		}
	}

	protected final void removeFromUiThread(final Runnable task) {
		if (task == null) return;
		mUIHandler.removeCallbacks(task);
	}

	/**
	 * Prefers the parent's settings; if there is no parent it looks up a fragment tagged
	 * "SETTINGS", and returns null when the Activity is gone or finishing.
	 */
	protected ISettings getSettings() {
		ISettings settings = null;
		if (mParent != null) {
			settings = mParent.getSettings();
		} else {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
	    		settings = (ISettings)getActivity().getFragmentManager().findFragmentByTag("SETTINGS");
			}
		}
		return settings;
	}

	protected int getToolbarMargin() {
		return mParent != null ? mParent.getToolbarMargin() : 0;
	}

	/**
	 * ヘルパーファンクション(画面の明るさを直接設定
	 * @param brightness 0.0-1.0
	 */
	protected final void setBrightness(final float brightness) {
		// Does nothing once the Activity is gone or finishing; the value is applied to both screen
		// and button backlight.
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			final Window win = getActivity().getWindow();
			final WindowManager.LayoutParams lp = win.getAttributes();
			lp.screenBrightness = brightness;
			lp.buttonBrightness = brightness;
			win.setAttributes(lp);
		}
	}

	/** 画面の明るさをOSの設定値に戻し、タイムアウト値が正なら一定時間後に0にする */
	protected final void resetBrightness() {
		mUIHandler.removeCallbacks(mBritnessTimeoutRunnable);
		// -1 tells the window to follow the system brightness again; the dim timer is then
		// restarted if a timeout is set.
		setBrightness(-1.0f);
		final ISettings settings = getSettings();
		if (settings != null) {
			final int timeout = settings.getBrightnessTimeout();
			if (timeout > 0) {
				// The timeout is in seconds: a setting of 30 schedules the dim runnable 30000 ms
				// later.
				runOnUiThread(mBritnessTimeoutRunnable, timeout * 1000);
			}
		}
	}

	private ResolutionAdapter mResolutionAdapter;
	private boolean mIsScrolling;
	/**
	 * The inProcess flag stops re-entry while a toggle is handled, since closing or opening can
	 * change the button state again. For power, an open camera is always closed first, and a new
	 * open is tried only when the button is now checked.
	 */
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		private boolean inProcess;

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (!inProcess) {
				inProcess = true;
				try {
					final int id = buttonView.getId();
					if (id == R.id.power_button) {
						if (isActive()) {
							mCameraHandler.close(true);
						}
						if (isChecked) {
							tryOpenUVCCamera(true, 0L);
						}
					} else if (id == R.id.camera_mode) {
						clearRepeat();
					}
				} finally {
					inProcess = false;
				}
				// Runs after the finally block, but only for the outer, non-reentrant call.
				updateItems();
			}
		}
	};

	/**
	 * Always runs its body on the UI thread; show=false, or an unknown code, sets both texts to
	 * null and hides the layout.
	 */
	protected void showErrorMessage(final boolean show, final int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Activity activity = getActivity();
				String msg1 = null, msg2 = null;
				if (show) {
					switch (errorCode) {
					case MESSAGE_NO_DEVICE:
						msg1 = activity.getString(R.string.not_found);
						msg2 = activity.getString(R.string.not_found_conf);
						break;
					case MESSAGE_FAILED_NEGOTIATION:
						msg1 = activity.getString(R.string.not_negotiation);
						msg2 = activity.getString(R.string.not_negotiation_conf);
						break;
					}
				}
				mMessageTv1.setText(msg1);
				mMessageTv2.setText(msg2);
				mMessageLayout.setVisibility(((show && !TextUtils.isEmpty(msg1)))
					? View.VISIBLE : View.INVISIBLE);
			}
		}, 0);
	}

	/**
	 * Delayed 100 ms and coalesced. It pushes stored values to the camera only when the camera
	 * reports active and the state is at least CAMERA_ACTIVE.
	 */
	protected void applySettings() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Activity activity = getActivity();
				if ((activity == null) || activity.isFinishing()) return;

				boolean isActive;
				if (mUVCCamera != null)
					isActive = mUVCCamera.isActive();
				else
					isActive = false;
				synchronized (mCameraSync) {
					isActive &= (mCameraState >= CAMERA_ACTIVE);
					if (!isActive) return;
				}
				mUVCCamera.setAutoFocus(mSetting.autoFocus);
				// A stored manual focus is applied only when auto focus is off, since the auto
				// setting was just written; white balance follows the same rule below.
				if (!mSetting.autoFocus && (mSetting.focus != Integer.MIN_VALUE)) {
					mUVCCamera.setFocus(mSetting.focus);
				}
				mUVCCamera.setAutoWhiteBlance(mSetting.autoWhiteBlance);
				if (!mSetting.autoWhiteBlance && (mSetting.whiteBlance != Integer.MIN_VALUE)) {
					mUVCCamera.setWhiteBlance(mSetting.whiteBlance);
				}
				if (mSetting.brightness != Integer.MIN_VALUE) {
					mUVCCamera.setBrightness(mSetting.brightness);
				}
				if (mSetting.contrast != Integer.MIN_VALUE) {
					mUVCCamera.setContrast(mSetting.contrast);
				}
				if (mSetting.sharpness != Integer.MIN_VALUE) {
					mUVCCamera.setSharpness(mSetting.sharpness);
				}
				if (mSetting.saturation != Integer.MIN_VALUE) {
					mUVCCamera.setSaturation(mSetting.saturation);
				}
				if (mSetting.gain != Integer.MIN_VALUE) {
					mUVCCamera.setGain(mSetting.gain);
				}
				if (mSetting.gamma != Integer.MIN_VALUE) {
					mUVCCamera.setGamma(mSetting.gamma);
				}
				if (mSetting.hue != Integer.MIN_VALUE) {
					mUVCCamera.setHue(mSetting.hue);
				}
				if (mSetting.mirror != Integer.MIN_VALUE) {
					// Mirror and frame are forced so the saved values are restored without saving
					// again.
					setMirrorMode(mSetting.mirror, true);
				}
				setFrameType(mSetting.frameType, true);
				// Power-line frequency always comes from the app settings rather than from
				// mSetting.
				mUVCCamera.setPowerlineFrequency(getSettings().getPowerlineFrequency());
			}
		}, 100);
	}

	protected final void showProgressDialog(final int message_id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Activity activity = getActivity();
				// Uses the current Activity; the dialog cannot be cancelled by the user and stays
				// until hideProgressDialog dismisses it.
				mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(activity.getString(message_id));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}, 0);
	}

	protected final void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}, 0);
	}

	/**
	 * Only dismisses the progress dialog on the UI thread; the file argument is not read here.
	 */
	protected final void sendEmail(final File filepath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}, 0);
	}

	protected abstract boolean onLongClick(View view);

	protected abstract void doRecord(boolean is_long_press);
	/**
	 * 各種クリックリスナー
	 */
	private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View view) {
			return BaseFragment.this.onLongClick(view);
		}
	};

	protected abstract void onClick(View view);

	/**
	 * Each click first restarts the brightness timer. Built-in buttons are handled next, then the
	 * subclass's onClick sees the same view, and updateItems refreshes the button states last.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			resetBrightness();
			final int id = view.getId();
			if ((id == R.id.main_frame) || (id == R.id.camera_view)) {
				// 背景かカメラ表示がクリックされた時は設定用のUIを隠す
				hideSetting(false);
			} else if (id == R.id.record_button) {
				hideSetting(false);
				doRecord(false);
			} else if (id == R.id.tool_button) {
				toggleTools();
			} else if (id == R.id.pref_button) {
				// Replaces the container with the subclass's preference fragment and adds the
				// change to the back stack, so Back returns here.
				final Fragment fragment = getPrefFragment();
				getFragmentManager().beginTransaction()
					.addToBackStack(null)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.replace(R.id.container, fragment)
					.commit();
			} else if (id == R.id.resolution_button) {
				showResolution();
			} else if (id == R.id.brightness_buuton) {
				showSettings(CTRL_BRIGHTNESS);
			} else if (id == R.id.contrast_buuton) {
				showSettings(CTRL_CONTRAST);
			} else if (id == R.id.sharpness_buuton) {
				showSettings(CTRL_SHARPNESS);
			} else if (id == R.id.gain_button) {
				showSettings(CTRL_GAIN);
			} else if (id == R.id.gamma_button) {
				showSettings(CTRL_GAMMA);
			} else if (id == R.id.saturation_button) {
				showSettings(CTRL_SATUR);
			} else if (id == R.id.zoom_button) {
				showSettings(CTRL_ZOOM);
			} else if (id == R.id.whiteblance_button) {
				showSettings(CTRL_WB);
			} else if (id == R.id.focus_button) {
				showSettings(CTRL_FOCUS);
			} else if (id == R.id.mirror_button) {
				showSettings(CTRL_MIRROR);
			} else if (id == R.id.frame_button) {
				// Cycles the frame type between its two values: 0 becomes 1 and 1 becomes 0.
				setFrameType((mSetting.frameType + 1) % 2, false);
				hideSetting(false);
			} else if ((id == R.id.camera_image) || (id == R.id.video_image)) {
				// Setting the toggle fires mOnCheckedChangeListener, which clears repeat capture;
				// the video icon selects movie mode and the camera icon selects photo mode.
				if (mUseCameraMode && (mCameraMode != null)) {
					mCameraMode.setChecked(view.getId() == R.id.video_image);
				}
			} else if (id == R.id.setting_button) {
				resetValue();
			} else if ((id == R.id.select1_button) || (id == R.id.select2_button)
				|| (id == R.id.select3_button) || (id == R.id.select4_button)) {
				// 選択ボタンのTagに選択番号を入れてある
				try {
					// A view without an Integer tag throws, and the exception is ignored, so such
					// a click selects nothing.
					selectValue(((Integer)view.getTag()).intValue());
				} catch (final Exception e) {
					// ignore
				}
			}

			BaseFragment.this.onClick(view);

			updateItems();
		}
	};

	protected abstract Fragment getPrefFragment();
	protected abstract void onUpdateItems(boolean isActive, boolean toolEnable);

	/**
	 * Auto-hides the panels with a fade; while the resolution wheel is scrolling it skips the
	 * hide, and scroll-finish schedules it again.
	 */
	private final Runnable mSettingRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "mSettingRunnable$run");
			if (!mIsScrolling) {	// スクロール中は隠さない
				hideSetting(true);
			}
		}
	};

	private boolean isDestroyed;
	/**
	 * Rebuilds button visibility from camera state. The camera counts as active only if the state
	 * is at least CAMERA_ACTIVE and the camera object exists and reports active.
	 */
	private final Runnable mUpdateItemsTask = new Runnable() {
		@Override
		public void run() {
			final Activity activity = getActivity();
			if (isDestroyed || (activity == null) || activity.isFinishing()) return;

			boolean isActive;
			synchronized (mCameraSync) {
				isActive = (mCameraState >= CAMERA_ACTIVE);
			}
			isActive = isActive && (mUVCCamera != null) && mUVCCamera.isActive();
			// Tool buttons show only when the user has tools turned on and the camera is active.
			final boolean toolEnable = (getSettings().isToolsVisible() && isActive);
			final int visible = toolEnable ? View.VISIBLE : View.INVISIBLE;

			adjustToolsMargin();
			mToolButton.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
			mToolsLayout.setVisibility(visible);

			mResolutionButton.setVisibility(!mCapturing && isActive ? View.VISIBLE : View.INVISIBLE);
			// Each control button appears only if the camera reports that control; zoom is always
			// kept hidden here.
			if (toolEnable) {
				// カメラがサポートしているコントロールのボタンのみ表示する
				mBrightnessButton.setVisibility(toolEnable && checkSupportFlag(ICameraControl.PU_BRIGHTNESS) ? visible : View.INVISIBLE);
				mContrastButton.setVisibility(toolEnable && checkSupportFlag(ICameraControl.PU_CONTRAST) ? visible : View.INVISIBLE);
				mSharpnessButton.setVisibility(toolEnable && checkSupportFlag(ICameraControl.PU_SHARPNESS) ? visible : View.INVISIBLE);
				mGainButton.setVisibility(toolEnable && checkSupportFlag(ICameraControl.PU_GAIN) ? visible : View.INVISIBLE);
				mGammaButton.setVisibility(toolEnable && checkSupportFlag(ICameraControl.PU_GAMMA) ? visible : View.INVISIBLE);
				mSaturationButton.setVisibility(toolEnable && checkSupportFlag(ICameraControl.PU_SATURATION) ? visible : View.INVISIBLE);
				mZoomButton.setVisibility(View.INVISIBLE);
				// Non-short-circuit "|" makes white balance visible if either the auto or the
				// manual control is supported; focus follows the same rule.
				mWhiteBlanceButton.setVisibility(
						(toolEnable && checkSupportFlag(ICameraControl.PU_WB_TEMP_AUTO))
					|  	(toolEnable && checkSupportFlag(ICameraControl.PU_WB_TEMP)) ? visible : View.INVISIBLE);
				mFocusButton.setVisibility(
						(toolEnable && checkSupportFlag(ICameraControl.CTRL_FOCUS_AUTO))
					|	(toolEnable && checkSupportFlag(ICameraControl.CTRL_FOCUS_ABS)) ? visible : View.INVISIBLE);
				mMirrorButton.setVisibility(visible);
				mFrameButton.setVisibility(visible);
			}
			//
			mRecordButton.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
			if (mUseCameraMode && (mCameraMode != null)) {
				mCameraMode.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
				mCameraImage.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
				mVideoImage.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
			}
			if (isActive) {
				// The tint shows whether auto mode is on; showSettings uses the same pair of tints
				// when it toggles it.
				mFocusButton.setColorFilter(mSetting.autoFocus ? 0x7f00f000 : 0x7fffffff);
				mWhiteBlanceButton.setColorFilter(!mSetting.autoWhiteBlance ? 0x7fffffff : 0x7f00f000);
				// Repeat mode wins. In movie mode the icon shows recording while a capture is
				// requested or running, and photo mode gets the plain shutter.
				mRecordButton.setImageResource(
					inRepeatMode() ? R.drawable.btn_repeat_shutter_recording
					: (!mUseCameraMode || (mCameraMode == null) || mCameraMode.isChecked())
						? (mRequestMovieCapture || mUVCCameraView.isCapturing()
							? R.drawable.btn_shutter_video_recording
							: R.drawable.btn_new_shutter_video)
						: R.drawable.btn_new_shutter);
				// #isCapturingの時にはツールバーの写真/動画切替ボタンを無効にする
				if (mCameraMode != null) {
					// The photo/movie switch is disabled during any capture, so the mode cannot
					// change mid-recording.
					mCameraMode.setEnabled(!isCapturing());
				}
			}
			// Lets the subclass update its own views with the same two flags.
			onUpdateItems(isActive, toolEnable);
		}
	};

	protected abstract boolean inRepeatMode();

	protected void playSound() {
		// Plays at 20% volume on both channels, priority 0, no loop, normal rate.
		mSoundPool.play(mSoundId, 0.2f, 0.2f, 0, 0, 1.0f);
	}

	/**
	 * OnDeviceConnectListener of USBMonitor
	 */
	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		/**
		 * called when device attached
		 * @param device
		 */
		@Override
		public void onAttach(final UsbDevice device) {
			// If a camera picker dialog is showing, it only refreshes its list; otherwise a newly
			// attached device triggers an open, with a permission request, only when no camera is
			// in use.
			synchronized (mCameraSync) {
				if (!updateCameraDialog()) {
					if (mCameraState == CAMERA_NON) {
						tryOpenUVCCamera(true, 0L);
					}
				}
			}
		}

		/**
		 * called when device detach(after onDisconnect)
		 * @param device
		 */
		@Override
		public void onDettach(final UsbDevice device) {
			// Recomputes the "no device" message, the buttons and any open picker after removal.
			updateConnectedCameras();	// error message
			updateItems();
			updateCameraDialog();
		}

		/**
		 * called after device opened
		 * @param device
		 * @param ctrlBlock
		 * @param createNew
		 */
		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			final Activity activity = getActivity();
			if (activity == null) return;

			final ISettings settings = getSettings();
			if (settings == null) return;
			boolean setNegotiation = false;
			// Only a connect that arrives during CAMERA_TRYOPEN is used; switching to INITIALIZING
			// inside the lock makes a second connect for the same attempt a no-op.
			synchronized (mCameraSync) {
				if (mCameraState == CAMERA_TRYOPEN) {
					setNegotiation = true;
					mCameraState = CAMERA_INITIALIZING;
				}
			}
			if (setNegotiation) {
				// The preview mode is taken from the view using the quality and video-mode
				// preferences, then handed to the subclass to build the camera.
				final int[] previewMode = mUVCCameraView.getPreviewMode(settings.getPreviewQuality(), settings.getPreferVideoMode());
				mUVCCamera = createCamera(previewMode, settings.useOldBackend());
				// Both requests go to the camera thread in order, so the descriptor is read after
				// handleOpen has run.
				mCameraHandler.open(ctrlBlock);
				mCameraHandler.outputDescriptor();
			}
		}

		/**
		 * called when device is disconnected
		 * @param ctrlBlock
		 */
		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			synchronized (mCameraSync) {
				// Closes only when a camera is in use and the disconnected device is the one it
				// was opened on.
				if ((mCameraState != CAMERA_NON) && mUVCCamera.isEqual(device)) {
					mCameraHandler.close(true);
				}
			}
		}

	    /**
	     * called when permission request canceled
	     */
	    @Override
	    public void onCancel() {
	    	// With an Activity the permission refusal ends it; without one the state is reset so a
	    	// later open can start over.
	    	final Activity activity = getActivity();
	    	if (activity != null) {
	    		activity.finish();
	    	} else {
	    		synchronized (mCameraSync) {
	    			mCameraState = CAMERA_NON;
	    		}
	    		setPowerButton(false);
	    		updateConnectedCameras();
	    		updateItems();
	    	}
	    }
	};

	/**
	 * 解像度を選択した時のリスナー
	 */
	private final OnWheelClickedListener mOnWheelClickedListener = new OnWheelClickedListener() {
		@Override
		public void onItemClicked(final WheelView wheel, final int itemIndex) {
			selectResolution(itemIndex);
		}
	};

	private final OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(final WheelView wheel) {
			// Start and finish both restart the hide timer; mIsScrolling keeps mSettingRunnable
			// from hiding the wheel mid-scroll.
			mIsScrolling = true;
			runOnUiThread(mSettingRunnable, SETTINGS_HIDE_DELAY);
		}

		@Override
		public void onScrollingFinished(final WheelView wheel) {
			mIsScrolling = false;
			runOnUiThread(mSettingRunnable, SETTINGS_HIDE_DELAY);
		}
	};

	/**
	 * 共通のSeekBarを操作した時のリスナー
	 */
	private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			// Values are applied only when the finger lifts; onProgressChanged merely postpones
			// hiding.
			runOnUiThread(mSettingRunnable, SETTINGS_HIDE_DELAY);
			boolean isActive;
			synchronized (mCameraSync) {
				isActive = (mCameraState >= CAMERA_ACTIVE);
			}
			if (isActive) {
				switch (mSettingMode) {
				case CTRL_BRIGHTNESS:
					// Without a camera brightness control, the view's own brightness is adjusted
					// instead, and the value is still stored.
					if (checkSupportFlag(ICameraControl.PU_BRIGHTNESS))
						mUVCCamera.setBrightness(seekBar.getProgress());
					else
						mUVCCameraView.setBrightness(seekBar.getProgress());
					mSetting.brightness = seekBar.getProgress();
					break;
				case CTRL_CONTRAST:
					mUVCCamera.setContrast(seekBar.getProgress());
					mSetting.contrast = seekBar.getProgress();
					break;
				case CTRL_SHARPNESS:
					mUVCCamera.setSharpness(seekBar.getProgress());
					mSetting.sharpness = seekBar.getProgress();
					break;
				case CTRL_GAIN:
					mUVCCamera.setGain(seekBar.getProgress());
					mSetting.gain = seekBar.getProgress();
					break;
				case CTRL_GAMMA:
					mUVCCamera.setGamma(seekBar.getProgress());
					mSetting.gamma = seekBar.getProgress();
					break;
				case CTRL_SATUR:
					mUVCCamera.setSaturation(seekBar.getProgress());
					mSetting.saturation = seekBar.getProgress();
					break;
				case CTRL_ZOOM:
					mUVCCamera.setZoom(seekBar.getProgress());
					mSetting.zoom = seekBar.getProgress();
					break;
				case CTRL_WB:
					mUVCCamera.setWhiteBlance(seekBar.getProgress());
					mSetting.whiteBlance = seekBar.getProgress();
					break;
				case CTRL_FOCUS:
					mUVCCamera.setFocus(seekBar.getProgress());
					mSetting.focus = seekBar.getProgress();
					break;
				}
				// 設定値の保存
				final ISettings settings = getSettings();
				if (settings != null) {
					settings.save(mSetting);
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags push back the auto-hide; progress set by code does not.
			if (fromUser) {
				runOnUiThread(mSettingRunnable, SETTINGS_HIDE_DELAY);
			}
		}
	};

	protected void updateItems() {
		// 100 ms delay so bursts of state changes produce one refresh.
		runOnUiThread(mUpdateItemsTask, 100);
	}

	/**
	 * Tears down on the calling thread: stops capture and the sound check, then resets the state
	 * and destroys the camera under the lock. Clears the stored values, switches power off, and
	 * with terminate set may finish the Activity when the settings ask for it.
	 */
	protected void close(final boolean terminate) {
		stopCapture();
		mUVCCameraView.stopSoundCheck();
		synchronized (mCameraSync) {
			mCameraState = CAMERA_NON;
			if (mUVCCamera != null) {
				mUVCCamera.destroy();
				mUVCCamera = null;
			}
		}
		mSetting.clear();
		setPowerButton(false);
		updateItems();
		if (terminate) {
			final Activity activity = getActivity();
			if ((activity != null) && !activity.isFinishing()) {
				if (getSettings().getTerminateOnStopPreview()) {
					activity.finish();
				}
			}
		}
	}

	private void tryOpenUVCCamera(final boolean requestPermission, final long duration) {
		// Only tries between onResume and onPause, while the monitor is registered.
		if (mUSBMonitor.isRegistered()) {
			mCameraHandler.tryOpen(requestPermission, duration);
		}
	}

	protected abstract IUVCCamera createCamera(int[] previewMode, boolean useOldBackend);

	/**
	 * If the remembered device name matches one of the connected devices, permission is requested
	 * for that device and the picker is skipped. Otherwise mSetting is cleared and false makes the
	 * caller show the dialog.
	 */
	private boolean checkUseAlways(final List<UsbDevice> devices) {
		final int n = devices.size();
		final ISettings settings = getSettings();
		final String useAlwaysKey = settings.getUseAlways();
		if (!TextUtils.isEmpty(useAlwaysKey)) {
			for (int i = 0; i < n; i++) {
				String key = DeviceSetting.getDeviceName(devices.get(i));
				if (useAlwaysKey.equals(key)) {
					mUSBMonitor.requestPermission(devices.get(i));
					return true;
				}
	        }
		}
		mSetting.clear();
		return false;
	}

	/**
	 * Copies the camera's current auto focus and auto white balance flags into mSetting so the
	 * button tints and toggles start from the real state.
	 */
	private void updateStatus() {
		synchronized (mCameraSync) {
			if ((mCameraState >= CAMERA_ACTIVE) && (mUVCCamera != null)) {
				mSetting.autoFocus = mUVCCamera.getAutoFocus();
				mSetting.autoWhiteBlance = mUVCCamera.getAutoWhiteBlance();
		}}
	}

	/**
	 * False whenever the camera is not at least CAMERA_ACTIVE, so callers need not check the state
	 * first.
	 */
	private boolean checkSupportFlag(final long flag) {
		boolean result = false;
		synchronized (mCameraSync) {
			result = (mCameraState >= CAMERA_ACTIVE) ? mUVCCamera.checkSupportFlag(flag) : false;
		}
		return result;
	}

	/**
	 * Returns true only when a CameraDialog is showing under the "CameraDialog" tag, after asking
	 * it to reload its device list.
	 */
	private boolean updateCameraDialog() {
		final Fragment fragment = getFragmentManager().findFragmentByTag("CameraDialog");
		if (fragment instanceof CameraDialog) {
			((CameraDialog)fragment).updateDevices();
			return true;
		} else {
			return false;
		}
	}

	private void updateConnectedCameras() {
		EXECUTER.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on EXECUTER; an empty list shows the no-device message, and a non-empty
				// list hides it.
				final List<UsbDevice> devices = mUSBMonitor.getDeviceList();
				showErrorMessage((devices.size() == 0), MESSAGE_NO_DEVICE);		// no device
			}
		});
	}

	/**
	 * 各設定項目のUIを表示する
	 */
	private final void showSettings(final int mode) {
		// Any open panel is closed first, so only one panel is visible at a time.
		hideSetting(false);
		boolean isActive;
		synchronized (mCameraSync) {
			isActive = (mCameraState >= CAMERA_ACTIVE);
		}
		// With no active camera nothing is shown, but mSettingMode still takes the new mode.
		if (isActive) {
			switch (mode) {
			case CTRL_BRIGHTNESS:
				mSettingButton.setImageResource(R.drawable.ic_sun);
				// The seek bar starts from the camera's current value.
				mSettingSeekbar.setProgress(mUVCCamera.getBrightness());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_CONTRAST:
				mSettingButton.setImageResource(R.drawable.ic_contrast);
				mSettingSeekbar.setProgress(mUVCCamera.getContrast());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_SHARPNESS:
				mSettingButton.setImageResource(R.drawable.ic_sharpness);
				mSettingSeekbar.setProgress(mUVCCamera.getSharpness());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_GAIN:
				mSettingButton.setImageResource(R.drawable.ic_gain);
				mSettingSeekbar.setProgress(mUVCCamera.getGain());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_GAMMA:
				mSettingButton.setImageResource(R.drawable.ic_gamma);
				mSettingSeekbar.setProgress(mUVCCamera.getGamma());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_SATUR:
				mSettingButton.setImageResource(R.drawable.ic_saturation);
				mSettingSeekbar.setProgress(mUVCCamera.getSaturation());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_ZOOM:
				mSettingButton.setImageResource(R.drawable.ic_zoom);
				mSettingSeekbar.setProgress(mUVCCamera.getZoom());
				fadeIn(mSettingValueLayout, 0);
				break;
			case CTRL_WB:
				// Each press flips auto white balance. Turning it on hides the panels and leaves
				// mSettingMode at -1; turning it off shows the slider only if manual temperature
				// is supported.
				mSetting.autoWhiteBlance = !mSetting.autoWhiteBlance;
				mWhiteBlanceButton.setColorFilter(mSetting.autoWhiteBlance ? 0x7f00f000 : 0x7fffffff);
				mUVCCamera.setAutoWhiteBlance(mSetting.autoWhiteBlance);
				if (mSetting.autoWhiteBlance) {
					hideSetting(false);
					return;
				} else
					if (checkSupportFlag(ICameraControl.PU_WB_TEMP)) {
						mSettingButton.setImageResource(R.drawable.ic_whiteblance);
						mSettingSeekbar.setProgress(mUVCCamera.getWhiteBlance());
						fadeIn(mSettingValueLayout, 0);
					}
				break;
			case CTRL_FOCUS:
				// Focus works like white balance: each press toggles auto, and the manual slider
				// appears only when absolute focus is supported.
				mSetting.autoFocus = !mSetting.autoFocus;
				mFocusButton.setColorFilter(mSetting.autoFocus ? 0x7f00f000 : 0x7fffffff);
				mUVCCamera.setAutoFocus(mSetting.autoFocus);
				if (mSetting.autoFocus) {
					hideSetting(false);
					return;
				} else
					if (checkSupportFlag(ICameraControl.CTRL_FOCUS_ABS)) {
						mSettingButton.setImageResource(R.drawable.ic_focus_manual);
						mSettingSeekbar.setProgress(mUVCCamera.getFocus());
						fadeIn(mSettingValueLayout, 0);
					}
				break;
			case CTRL_MIRROR:
				mSelectButton[0].setImageResource(R.drawable.ic_mirror_normal);
				mSelectButton[1].setImageResource(R.drawable.ic_mirror_horizontal);
				mSelectButton[2].setImageResource(R.drawable.ic_mirror_vertical);
				mSelectButton[3].setImageResource(R.drawable.ic_mirror_both);
				for (int i = 0; i < mSelectButton.length; i++) {
					mSelectButton[i].setColorFilter(0x7fffffff);
				}
				// Highlights the button whose index equals the stored mirror mode.
				mSelectButton[mSetting.mirror].setColorFilter(0x7ff0f000);
				fadeIn(mSettingSelectLayout, 0);
				break;
			default:
				// Unknown modes return early, so mSettingMode keeps the -1 set by hideSetting.
				return;
			}
		}
		mSettingMode = mode;
	}

	/**
	 * 値(輝度やコントラストなど)をリセットする
	 */
	private final void resetValue() {
		boolean isActive;
		synchronized (mCameraSync) {
			isActive = (mCameraState >= CAMERA_ACTIVE);
		}
		// Resets the control on the camera, moves the seek bar to the default, and stores the
		// value read back from the camera before saving.
		if (isActive) {
			switch (mSettingMode) {
			case CTRL_BRIGHTNESS:
				mUVCCamera.resetBrightness();
				mSettingSeekbar.setProgress(mUVCCamera.getBrightnessDef());
				mSetting.brightness = mUVCCamera.getBrightness();
				break;
			case CTRL_CONTRAST:
				mUVCCamera.resetContrast();
				mSettingSeekbar.setProgress(mUVCCamera.getContrastDef());
				mSetting.contrast = mUVCCamera.getContrast();
				break;
			case CTRL_SHARPNESS:
				mUVCCamera.resetSharpness();
				mSettingSeekbar.setProgress(mUVCCamera.getSharpnessDef());
				mSetting.sharpness = mUVCCamera.getSharpness();
				break;
			case CTRL_GAIN:
				mUVCCamera.resetGain();
				mSettingSeekbar.setProgress(mUVCCamera.getGainDef());
				mSetting.gain = mUVCCamera.getGain();
				break;
			case CTRL_GAMMA:
				mUVCCamera.resetGamma();
				mSettingSeekbar.setProgress(mUVCCamera.getGammaDef());
				mSetting.gamma = mUVCCamera.getGamma();
				break;
			case CTRL_SATUR:
				mUVCCamera.resetSaturation();
				mSettingSeekbar.setProgress(mUVCCamera.getSaturationDef());
				mSetting.saturation = mUVCCamera.getSaturation();
				break;
			case CTRL_ZOOM:
				mUVCCamera.resetZoom();
				mSettingSeekbar.setProgress(mUVCCamera.getZoomDef());
				mSetting.zoom = mUVCCamera.getZoom();
				break;
			case CTRL_WB:
				mUVCCamera.resetWhiteBlance();
				mSetting.whiteBlance = mUVCCamera.getWhiteBlance();
				mSettingSeekbar.setProgress(mSetting.whiteBlance);
				break;
			case CTRL_FOCUS:
				mUVCCamera.resetFocus();
				mSetting.focus = mUVCCamera.getFocus();
				mSettingSeekbar.setProgress(mSetting.focus);
				break;
			}
			// 設定値の保存
			final ISettings settings = getSettings();
			if (settings != null) {
				settings.save(mSetting);
			}
		}
	}

	/**
	 * Only the mirror panel uses the select buttons; in any other mode a selection is ignored.
	 */
	private final void selectValue(final int ix) {
		switch (mSettingMode) {
			case CTRL_MIRROR:
				// ミラー設定の選択
				setMirrorMode(ix, false);
				break;
	}	}

	/**
	 * The mode is taken modulo 4: 0 normal, 1 horizontal, 2 vertical, 3 both, so 5 becomes 1.
	 * Forced calls restore a loaded value and skip saving. A negative input gives a negative
	 * remainder, which falls to default and returns before the view is changed.
	 */
	private final void setMirrorMode(final int mirror, final boolean force) {
		hideSetting(false);
		if (force || (mSetting.mirror != mirror % 4)) {
			// ミラー設定の選択
			mSetting.mirror = mirror % 4;
			switch (mSetting.mirror) {
			case 0:
				mMirrorButton.setImageResource(R.drawable.ic_mirror_normal);
				break;
			case 1:
				mMirrorButton.setImageResource(R.drawable.ic_mirror_horizontal);
				break;
			case 2:
				mMirrorButton.setImageResource(R.drawable.ic_mirror_vertical);
				break;
			case 3:
				mMirrorButton.setImageResource(R.drawable.ic_mirror_both);
				break;
			default:
				return;
			}
			// The view receives the caller's value, not the remainder stored in mSetting.
			mUVCCameraView.setMirrorMode(mirror);
			// 設定値の保存
			if (!force) {
				final ISettings settings = getSettings();
				if (settings != null) {
					settings.save(mSetting);
				}}
		}
	}

	/**
	 * The frame type is taken modulo 2, with 0 the plain frame and 1 the crosshair. Forced calls
	 * come from setup and restore and neither hide panels nor save.
	 */
	private final void setFrameType(final int frame_type, final boolean force) {
		if (!force) hideSetting(false);
		if (force || (mSetting.frameType != frame_type % 2)) {
			// フレーム設定の選択
			mSetting.frameType = frame_type % 2;
			switch (mSetting.frameType) {
			case 0:
				mFrameImage.setBackgroundResource(R.drawable.frame);
				break;
			case 1:
				mFrameImage.setBackgroundResource(R.drawable.frame_cross);
				break;
			default:
				mFrameImage.setBackgroundResource(R.drawable.frame);
				break;
			}
			// 設定値の保存
			if (!force) {
				final ISettings settings = getSettings();
				if (settings != null) {
					settings.save(mSetting);
			}	}
	}	}

	/**
	 * 各種設定項目のUI表示を消す
	 */
	private final void hideSetting(final boolean fadeOut) {
		// Cancels any pending auto-hide before hiding by either path.
		removeFromUiThread(mSettingRunnable);
		if (fadeOut) {
			// The fade path resets mSettingMode only when the fade-out ends, in mAnimatorListener;
			// the immediate path resets it here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "hideSetting:fadeOut");
					fadeOut(mSettingValueLayout, 0);
					fadeOut(mSettingSelectLayout, 0);
					fadeOut(mSettingWheelView, 0);
				}
			}, 0);
		} else {
			mSettingValueLayout.setVisibility(View.GONE);
			mSettingSelectLayout.setVisibility(View.GONE);
			mSettingWheelView.setVisibility(View.GONE);
			mSettingMode = -1;
		}
	}

	/**
	 * ツールバーのマージンに合わせてツールレイアウトの上マージンを調整
	 */
	private final void adjustToolsMargin() {
		// Skipped until initView has found the camera view; the layout is changed only when the
		// margin differs.
		if (mUVCCameraView != null) {
			final int topMargin = getToolbarMargin();
			final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mToolsLayout.getLayoutParams();
			// 同じ時は何もしない
			if (mlp.topMargin != topMargin) {
				// 異なる時はレイアウトパラメータを変更
				mlp.topMargin = topMargin;
				mToolsLayout.setLayoutParams(mlp);
				mToolsLayout.invalidate();
	}	}	}

	/**
	 * ツールバーの表示/非表示を切り替える
	 */
	private final void toggleTools() {
		final ISettings settings = getSettings();
		// Flips the stored visibility flag; getSettings must return non-null here.
		setToolsVisibility(!settings.isToolsVisible());
	}

	/**
	 * ツールバーの表示・非表示を設定
	 * フェードイン・フェードアウト付きなのでUIスレッド上から呼ぶこと
	 * @param visible */
	private final void setToolsVisibility(final boolean visible) {
		final ISettings settings = getSettings();
		if (settings != null) {
			// Showing saves the flag right away and refreshes items before fading in; hiding saves
			// the flag only when the fade-out ends in mAnimatorListener.
			if (visible) {
				// 非表示->表示
				if (mToolsLayout.getVisibility() != View.VISIBLE) {
					adjustToolsMargin();
					settings.setToolsVivisble(visible);
					updateItems();
					fadeIn(mToolsLayout, 0);
				}
			} else {
				fadeOut(mToolsLayout, 0);
}	}	}

    /** フェードイン/フェードアウトアニメーション用リスナー */
    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
    	@Override
		public void onAnimationStart(Animator animation) {
		}

    	@Override
		public void onAnimationEnd(Animator animation) {
			// fadeIn and fadeOut tag the target with 1 or 0, and that tag tells a finished fade-in
			// from a finished fade-out; a missing tag counts as fade-out.
			if (animation instanceof ObjectAnimator) {
				final Activity activity = getActivity();
				if ((activity == null) || activity.isFinishing()) return;
				boolean fadeIn = false;
				final ObjectAnimator objAnimator = (ObjectAnimator)animation;
				final View target = (View)objAnimator.getTarget();
				try {
					Integer tag = (Integer)target.getTag();
					fadeIn = tag.intValue() != 0;
				} catch (final Exception e) {
					// ignore
				}
				final int id = target.getId();
				// For the tools bar, the end of the fade stores whether tools are visible, then
				// refreshes the buttons.
				if (id == R.id.tools_layout) {	// #setToolsVisibility/#fadeOutから呼ばれる
					final ISettings settings = getSettings();
					settings.setToolsVivisble(fadeIn);
					// アイテムの有効/無効状態を更新
					updateItems();
				} else if ((id == R.id.value_layout)
					|| (id == R.id.select_layout) || (id == R.id.setting_wheelview)) {
					// A finished fade-in starts the auto-hide timer; a finished fade-out makes all
					// panels GONE and clears the mode.
					if (fadeIn) {
						runOnUiThread(mSettingRunnable, SETTINGS_HIDE_DELAY);
					} else {
						mSettingValueLayout.setVisibility(View.GONE);
						mSettingSelectLayout.setVisibility(View.GONE);
						mSettingWheelView.setVisibility(View.GONE);
						mSettingMode = -1;
		}	}	}	}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
    };

	/**
	 * フェードインアニメーション付きでViewを表示する
	 * @param target
	 * @param startDelay
	 */
	@SuppressLint("NewApi")
	private final void fadeIn(final View target, final long startDelay) {
		// The view is set visible and fully opaque, then animated from alpha 0 to 1 over 500 ms.
		removeFromUiThread(mSettingRunnable);	// 表示/非表示アニメーション直後にタイマー処理が走らないようにする
		target.setVisibility(View.VISIBLE);
		target.setTag(Integer.valueOf(1));
		target.setAlpha(1.0f);
		final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", 0.0f, 1.0f);
		animator.addListener(mAnimatorListener);
		if (BuildCheck.isJellyBeanMR2()) {
			// Auto-cancel stops any running ObjectAnimator on the same target and property, so a
			// fade-in interrupts a fade-out still in progress.
			animator.setAutoCancel(true);
		}
		animator.setDuration(500);
		animator.setStartDelay(startDelay);
		animator.start();
	}

	/**
	 * フェードアウトアニメーション付きでViewを非表示にする
	 * UI表示が残っている時だけフェードアウト処理を行う(表示が消えている時は何もしない)
	 * @param target
	 * @param startDelay
	 */
	@SuppressLint("NewApi")
	private final void fadeOut(final View target, final long startDelay) {
		// Only visible views fade; the tag 0 tells mAnimatorListener this was a fade-out.
		if (target.getVisibility() == View.VISIBLE) {
			target.setTag(Integer.valueOf(0));
			final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", 1.0f, 0.0f);
			animator.addListener(mAnimatorListener);
			if (BuildCheck.isAndroid4_3()) {
				animator.setAutoCancel(true);
			}
			animator.setDuration(500);
			animator.setStartDelay(startDelay);
			animator.start();
	}	}

	protected boolean isCapturing() {
		// True while a movie is requested, the recording timer is on, or the view reports a
		// capture.
		return mRequestMovieCapture || mCapturing || mUVCCameraView.isCapturing();
	}

	/**
	 * 写真モードか動画撮影モードかを取得
	 * @return true: 動画撮影モード
	 */
	protected boolean isMovie() {
		// Movie mode is the default whenever the photo/movie toggle is unused or absent.
		return (!mUseCameraMode || (mCameraMode == null)) || mCameraMode.isChecked();
	}

	/**
	 * 電源ボタンの状態を設定し、それに合わせて画面の設定を変更する
	 */
	private final void setPowerButton(final boolean checked) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is detached while the state is set in code, so setChecked does not
				// start an open or close, and the finally block always reattaches it.
				mPowerButton.setOnCheckedChangeListener(null);
				try {
					mPowerButton.setChecked(checked);
					final Activity activity = getActivity();
					if ((activity == null) || activity.isFinishing()) return;
					final Window window = activity.getWindow();
					// Powered on keeps the screen awake, restores the tools if they were visible,
					// and restarts the dim timer. Powered off releases the screen, stops the
					// timer, follows the system brightness and clears repeat capture.
					if (checked) {
						window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						final ISettings settings = getSettings();
						if (settings.isToolsVisible()) {
							setToolsVisibility(true);
						}
						resetBrightness();
					} else {
						window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						removeFromUiThread(mBritnessTimeoutRunnable);
						setBrightness(-1.0f);
						clearRepeat();
					}
				} finally {
					mPowerButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
				}
			}
		}, 0);
	}

	/**
	 * MediaRecorderの状態が変わった時のコールバックリスナー
	 */
	private final Recorder.RecorderCallback mRecorderCallback = new Recorder.RecorderCallback() {
		@Override
		public void onPrepared(final Recorder recorder) {
			// Routes camera frames into the new encoder while the camera is active: a
			// SurfaceEncoder gets its input surface and format, and a VideoEncoder is fed
			// directly.
			final Encoder encoder = recorder.getVideoEncoder();
			if (encoder instanceof AbstractVideoEncoder) {
				final AbstractVideoEncoder video_encoder = (AbstractVideoEncoder)encoder;
				synchronized (mCameraSync) {
					if (mCameraState >= CAMERA_ACTIVE) {
						if (encoder instanceof SurfaceEncoder) {
							mUVCCamera.setCaptureSurface(video_encoder.getInputSurface(), video_encoder.getCaptureFormat());
						} else if (encoder instanceof VideoEncoder) {
							mUVCCamera.setEncoder(encoder);
					}	}
					// キャプチャ開始要求をクリア
					mRequestMovieCapture = false;
				}
				// Shows a notice when either side is at least 1000 pixels, e.g. 1280x720 triggers
				// it, while 960x720 does not.
				final boolean over_size = (video_encoder.getWidth() >= 1000) || (video_encoder.getHeight() >= 1000);
				if (over_size && (mCameraState >= CAMERA_ACTIVE)) {
					// 録画サイズが大きい時はメッセージを表示
					final Activity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, R.string.movie_limit, Toast.LENGTH_SHORT).show();
			}	}	}
			onRecorderPrepared(recorder);
			updateItems();
		}

		@Override
		public void onStarted(final Recorder recorder) {
			showRecordingTime(true);
			onRecorderStarted(recorder);
		}

		@Override
		public void onStopped(final Recorder recorder) {
			// Detaches the surface and encoder from the camera and queues a capture stop, then
			// turns the recording timer off.
			synchronized (mCameraSync) {
				if (mCameraState >= CAMERA_ACTIVE) {
					mUVCCamera.setCaptureSurface(null, 0);
					mUVCCamera.setEncoder(null);
					mCameraHandler.stopMovieCapture();
				}
				showRecordingTime(false);
			}
			final String path = recorder.getOutputPath();
			// A non-empty output path is handed to the media scanner; any failure there is
			// ignored, and repeat handling still runs.
			if (!TextUtils.isEmpty(path)) {
				// 他のアプリがファイルにアクセス出来るようにMediaScannerに追加要求
				try {
					final Activity activity = getActivity();
					final Context context = activity != null ? activity.getApplicationContext() : null;
					if (context != null) {
						MediaScannerConnection.scanFile(context,
							new String[] {path}, null, null);
					}
				} catch (final Exception e) {
					// ignore
			}	}
			checkRepeat(true);
			onRecorderStopped(recorder);
		}

		@Override
		public void onError(final Exception e) {
			// Logs, shows a toast on the UI thread, queues a capture stop, clears the request and
			// timer, then tells the subclass.
			Log.w(TAG, "RecorderCallback#onError", e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), R.string.video_recording_failed, Toast.LENGTH_SHORT).show();
				}
			}, 0);
			mCameraHandler.stopMovieCapture();
			mRequestMovieCapture = false;
			showRecordingTime(false);
			onRecorderError(e);
			updateItems();
		}
	};

	/**
	 * プレビュー表示用のSurfaceが変化した時のリスナー
	 */
	private final PreviewListener mPreviewListener = new PreviewListener() {
		@Override
		public void onPreviewSourceChanged(final Surface surface) {
			synchronized (mCameraSync) {
				// A new surface while idle opens the camera without asking for permission. If the
				// camera is active, the preview is restarted on the camera thread, stop before
				// start, so it draws to the current surface.
				if ((surface != null) && (mCameraState == CAMERA_NON)) {
					tryOpenUVCCamera(false, 0L);
				} else if (mCameraState >= CAMERA_ACTIVE) {
					mCameraHandler.stopPreview();
					mCameraHandler.startPreview();
				}
			}
		}
	};

	protected abstract void checkRepeat(boolean is_movie);

	protected abstract void onRecorderPrepared(Recorder recorder);
	protected abstract void onRecorderStarted(Recorder recorder);
	protected abstract void onRecorderStopped(Recorder recorder);
	protected abstract void onRecorderError(Exception e);

	protected abstract void clearRepeat();

	/**
	 * Runs on the camera thread and proceeds only from CAMERA_NON. One device asks for permission
	 * when requested or already granted. Several devices use the remembered one or show the
	 * picker, staying in TRYOPEN. Otherwise the state returns to NON: zero devices shows the
	 * no-device message, and one device without permission hides it.
	 */
	protected void handleTryOpen(final boolean requestPermission) {
		mCameraHandler.removeMessages(MSG_TRYOPEN);
		synchronized (mCameraSync) {
			if (mCameraState != CAMERA_NON) return;
			mCameraState = CAMERA_TRYOPEN;

			final List<UsbDevice> devices = mUSBMonitor.getDeviceList();
			final int n = devices.size();
			if ((n == 1) && (requestPermission || mUSBMonitor.hasPermission(devices.get(0)))) {
				mUSBMonitor.requestPermission(devices.get(0));
			} else {
				if (n > 1) {
					// ２つ以上UVCカメラ(UVC機器)が接続されているときはカメラ選択ダイアログを表示
					if (!checkUseAlways(devices)) {
						CameraDialog.showDialog(this);
					}
				} else {
					// no camera found
					mCameraState = CAMERA_NON;
					showErrorMessage((n == 0), MESSAGE_NO_DEVICE);
				}
	}	}	}

	protected void selectPreviewSize() throws IllegalArgumentException {
		// Falls back to 640x480 when no size is stored; an IllegalArgumentException from the
		// camera reaches the caller, and handleOpen treats it as a failed open.
		int width = 640, height = 480;
		final IUVCCamera.Size sz = mSetting.getPreviewSize();
		if (sz != null) {
			width = sz.width;
			height = sz.height;
		}
		mUVCCamera.setPreviewSize(width, height, CameraConfig.minFps, CameraConfig.maxFps);
	}

	/**
	 * Runs on the camera thread and needs CAMERA_INITIALIZING with a camera already created by
	 * onConnect.
	 */
	protected void handleOpen(final USBMonitor.UsbControlBlock ctrlBlock) {
		synchronized (mCameraSync) {
			if ((mCameraState != CAMERA_INITIALIZING) || (mUVCCamera == null)) return;
		}
		try {
			mUVCCamera.open(ctrlBlock);
			final UsbDevice device = ctrlBlock.getDevice();
			final ISettings settings = getSettings();
			final int audio_source = settings.getAudioSource();
			final int audio_channels = settings.getAudioChannels();
			if ((audio_source >= 0) && settings.useAudioMonitor()) {
				mUVCCameraView.startSoundCheck(audio_source, audio_channels, mSoundCheckCallback);
			}
			// Remembers this device for checkUseAlways, then loads its stored values into
			// mSetting.
			settings.setUseAlways(device);
			mSetting.set(settings.getSetting(device));
			// save supported preview sizes
			mSetting.supportedSize = mUVCCamera.getSupportedSize();

			selectPreviewSize();
			setPowerButton(true);
			// 各種パラメータの読み込み
			mUVCCamera.updateCameraParams();
			synchronized (mCameraSync) {
				// ACTIVE is set only after the camera is opened, sized and its parameters read, so
				// active-state checks never see a half-set-up camera.
				mCameraState = CAMERA_ACTIVE;
			}
			updateStatus();
			updateResolution();
			updateItems();
			applySettings();
			// Queued with arg1 0, so the preview starts once without the extra stop/start cycle.
			mCameraHandler.sendMessageDelayed(
				mCameraHandler.obtainMessage(MSG_START_PREVIEW, 0, 0), 0);
		} catch (final Exception e) {
			// Any failure in the open sequence stops the sound check, drops queued preview
			// messages, destroys the camera, returns to NON and shows the negotiation error.
			mUVCCameraView.stopSoundCheck();
			mCameraHandler.removeMessages(MSG_START_PREVIEW);
			mCameraHandler.removeMessages(MSG_STOP_PREVIEW);
			if (mUVCCamera != null)
				mUVCCamera.destroy();
			mUVCCamera = null;
			synchronized (mCameraSync) {
				mCameraState = CAMERA_NON;
			}
			setPowerButton(false);
			showErrorMessage(true, MESSAGE_FAILED_NEGOTIATION);
		}
	}

	protected void handleStartPreview(final boolean update) {
		final ISettings settings = getSettings();
		try {
			synchronized (mCameraSync) {
				// Starts the preview only from ACTIVE, on the view's current surface; the quality
				// value -1 is passed to the camera as a boolean flag.
				if (mCameraState == CAMERA_ACTIVE) {
					mUVCCamera.setPreviewSurface(
						mUVCCameraView.getSurface(), getSettings().getPreviewQuality() == -1);
					mUVCCamera.startPreview(settings.useSmallerPacket());
					mCameraState = CAMERA_PREVIEWING;
			}	}

			// With update set, a stop with arg1 1 is queued, and handleStopPreview then queues a
			// start again, so the preview is restarted once.
			if (update) {
				mCameraHandler.sendMessageDelayed(
					mCameraHandler.obtainMessage(MSG_STOP_PREVIEW, 1, 0), 0);
			}
		} catch (final Exception e) {
			mUVCCameraView.stopSoundCheck();
			if (mUVCCamera != null)
				mUVCCamera.destroy();
			mUVCCamera = null;
			synchronized (mCameraSync) {
				mCameraState = CAMERA_NON;
			}
			setPowerButton(false);
			showErrorMessage(true, MESSAGE_FAILED_NEGOTIATION);
	}	}

	protected void handleStopPreview(final boolean update) {
		synchronized (mCameraSync) {
			// Stops only a running preview and returns the state to ACTIVE; update queues a new
			// start afterwards.
			if (mCameraState == CAMERA_PREVIEWING) {
				mUVCCamera.stopPreview();
				mCameraState = CAMERA_ACTIVE;
			}
		}
		if (update) {
			mCameraHandler.sendMessageDelayed(
				mCameraHandler.obtainMessage(MSG_START_PREVIEW, 0, 0), 0);
		}
	}

	/**
	 * 録音用AudioMonitorからのコールバックリスナー
	 */
	private final SoundCheckCallback mSoundCheckCallback = new SoundCheckCallback() {
		@Override
		public void onStart() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSoundLevelView != null) {
						mSoundLevelView.setVisibility(View.VISIBLE);
			}	}	}, 0);
		}

		@Override
		public void onStop() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSoundLevelView != null) {
						mSoundLevelView.setVisibility(View.INVISIBLE);
			}	}	}, 0);
		}

		@Override
		public void onCheck(final int value) {
			// Each level report goes straight to the progress view.
			if (mSoundLevelView != null) {
				mSoundLevelView.setProgress(value);
		}	}
	};

	protected void handleClose(final boolean finishing) {
		close(finishing);
	}

	protected void outputDescriptor() {
		final JSONObject obj = new JSONObject();
		// Reads the camera descriptor under the lock; any exception is logged and does not stop
		// the camera thread.
		synchronized (mCameraSync) {
			try {
				mUVCCamera.getDescriptor();
			} catch (final Exception e) {
				Log.e(TAG, "#getDescriptor:", e);
			}
		}
	}

	protected boolean isActive() {
		synchronized (mCameraSync) {
			// True only with a camera object and a state of ACTIVE or PREVIEWING.
			return (mCameraState >= CAMERA_ACTIVE) && (mUVCCamera != null);
		}
	}

	private final void showRecordingTime(final boolean enable) {
		// Resets the start time and kicks the timer task, which shows or hides the elapsed-time
		// label.
		mCapturing = enable;
		mCaptureStartTimeNs = System.nanoTime();
		runOnUiThread(mUpdateRecordingTimeTask, 0);
		updateItems();
	}

	private long mCaptureStartTimeNs;
	private final Runnable mUpdateRecordingTimeTask = new Runnable() {
		@Override
		public void run() {
			mRecordingTimeView.setVisibility(mCapturing ? View.VISIBLE : View.INVISIBLE);
			if (mCapturing) {
				// Whole seconds since the start, shown as m:ss: 125 s becomes "2:05".
				final int durationInSeconds = (int)((System.nanoTime() - mCaptureStartTimeNs) / 1000000000L);
				try {
					mRecordingTimeView.setText(String.format("%d:%02d", durationInSeconds / 60, durationInSeconds % 60));
				} catch (final Exception e) {
					Log.w(TAG, "mUpdateRecordingTimeTask:", e);
				}
				// Reposts itself every 500 ms while capturing; runOnUiThread removes the earlier
				// post first, so only one copy is pending.
				runOnUiThread(this, 500);
			}
		}
	};

	protected void handleStartMovieCapture() {
		// Records at the current preview size with the audio and alignment settings, on SD storage
		// if preferred.
		if (!mUVCCameraView.isCapturing()) {
			final ISettings settings = getSettings();
			final IUVCCamera.Size size = mUVCCamera.getCurrentPreviewSize();
			mUVCCameraView.startCapture(size.width, size.height,
				settings.getAudioSource(), settings.getAudioChannels(),
				settings.isCaptureAlign16(),
				mPreferSD);
		}
	}

	protected void handleStopMovieCapture() {
		mUVCCameraView.stopCapture();
	}

	protected void handleCaptureStillImage() {
		synchronized (mCameraSync) {
			// Does nothing unless the camera is open; otherwise it plays the shutter sound and
			// writes a PNG under DCIM.
			if (mCameraState < CAMERA_ACTIVE) return;
		}
		playSound();
		final File file = FileUtils.getCaptureFile(getActivity(), Environment.DIRECTORY_DCIM, ".png", mPreferSD);
		if (file != null) {
			final IUVCCamera.Size size = mUVCCamera.getCurrentPreviewSize();
			final String output_path = mUVCCamera.takePicture(file.toString(), size.width, size.height);
			if (!TextUtils.isEmpty(output_path)) {
				// 他のアプリがファイルにアクセス出来るようにMediaScannerに追加要求
				EXECUTER.execute(new Runnable() {
					@Override
					public void run() {
						final Activity activity = getActivity();
						final Context context = activity != null ? activity.getApplicationContext() : null;
						if (context != null) {
							MediaScannerConnection.scanFile(context,
								new String[] {output_path}, null, null);
							checkRepeat(false);
				}	}	});
			}
		}
	}

	private void selectResolution(final int position) {
		if (mUVCCamera != null) {
			// Hides the wheel first; a size the camera rejects falls back to setPreviewSize(0),
			// and any other error is only logged.
			mSettingWheelView.setVisibility(View.GONE);
			try {
				try {
					final IUVCCamera.Size sz = mResolutionAdapter.getResolution(position);
					mUVCCamera.setPreviewSize(sz);
				} catch (final IllegalArgumentException e) {
					// 対応していない解像度を選択した時
					mUVCCamera.setPreviewSize(0);
				}
				updateResolution();
			} catch (final Exception e) {
				Log.e(TAG, "selectResolution", e);
			}
		}
	}

	private final void showResolution() {
		// The wheel opens only when not recording and at least one resolution is listed.
		if (!mCapturing && (mResolutionAdapter.getItemsCount() > 0)) {
			fadeIn(mSettingWheelView,  0);
	}	}

	protected void stopCapture() {
		// Clears both flags at once and queues a capture stop when the camera thread exists.
		mCapturing = false;
		mRequestMovieCapture = false;
		if (mCameraHandler != null) {
			mCameraHandler.stopMovieCapture();
	}	}

	private final void updateResolution() {
		// Delayed 300 ms, then updates the view's aspect ratio, stores and saves the current size,
		// and refills the wheel with supported sizes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUVCCamera != null) {
					mUVCCameraView.setAspectRatio(mUVCCamera.getAspectRatio());
					mSetting.setPreviewSize(mUVCCamera.getCurrentPreviewSize());
					final ISettings settings = getSettings();
					if (settings != null) {
						settings.save(mSetting);
					}
					mResolutionAdapter.setResolutions(mUVCCamera.getSupportedSizeList());
				}
			}
		}, 300);
	}

	/**
	 * library内部でのみ使うメッセージ処理用ハンドラ
	 */
	protected static final class CameraHandler extends Handler {
		private final BaseFragment mParent;
		private CameraHandler(final BaseFragment parent, final Looper looper) {
			super(looper);
			mParent = parent;
		}

		public void terminate() {
			// The close messages are queued before MSG_QUIT, so they run before the looper quits.
			close(false);
			sendEmptyMessage(MSG_QUIT);
		}

		public void tryOpen(final boolean requestPermission, final long delay) {
			sendMessageDelayed(obtainMessage(MSG_TRYOPEN, requestPermission ? 1 : 0, 0), delay);
		}

		/**
		 * Drops any queued try-open, open or close so that only this open runs next.
		 */
		public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
			removeMessages(MSG_TRYOPEN);
			removeMessages(MSG_OPEN);
			removeMessages(MSG_CLOSE);
			sendMessageDelayed(obtainMessage(MSG_OPEN, 0, 0, ctrlBlock), 0);
		}

		/**
		 * Purges pending work, then queues capture stop, preview stop and close in that order;
		 * arg1 is 1 when finishing, which lets close end the Activity.
		 */
		public void close(final boolean finishing) {
			removeMessages(MSG_TRYOPEN);
			removeMessages(MSG_OPEN);
			removeMessages(MSG_START_CAPTURE);
			removeMessages(MSG_STOP_CAPTURE);
			removeMessages(MSG_CAPTURE_STILL);
			removeMessages(MSG_START_PREVIEW);
			removeMessages(MSG_STOP_PREVIEW);
			sendMessage(obtainMessage(MSG_STOP_CAPTURE));
			sendEmptyMessage(MSG_STOP_PREVIEW);
			sendMessage(obtainMessage(MSG_CLOSE, !finishing ? 0 : 1, 0));
		}

		public void startPreview() {
			// Replaces any queued start with a single start whose arg1 is 0.
			removeMessages(MSG_START_PREVIEW);
			sendEmptyMessageDelayed(MSG_START_PREVIEW, 0);
		}

		public void stopPreview() {
			removeMessages(MSG_STOP_PREVIEW);
			sendEmptyMessage(MSG_STOP_PREVIEW);
		}

		public void outputDescriptor() {
			sendEmptyMessage(MSG_DESCRIPTOR);
		}

		public void startMovieCapture(final long delay) {
			// Only one start is ever queued; a positive delay schedules it, zero sends it at once.
			removeMessages(MSG_START_CAPTURE);
			if (delay > 0) {
				sendMessageDelayed(obtainMessage(MSG_START_CAPTURE), delay);
			} else {
				sendMessage(obtainMessage(MSG_START_CAPTURE));
			}
		}

		public void stopMovieCapture() {
			// Cancels a queued start so a pending stop cannot be followed by a late start.
			removeMessages(MSG_START_CAPTURE);
			sendMessage(obtainMessage(MSG_STOP_CAPTURE));
		}

		public void captureStill(final long delay) {
			// Coalesces still-capture requests the same way as movie starts.
			removeMessages(MSG_CAPTURE_STILL);
			if (delay > 0L) {
				sendMessageDelayed(obtainMessage(MSG_CAPTURE_STILL), delay);
			} else {
				sendMessage(obtainMessage(MSG_CAPTURE_STILL));
		}	}

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// arg1 is decoded back to a boolean for each handler that takes one.
			case MSG_TRYOPEN:
				mParent.handleTryOpen(msg.arg1 != 0);
				break;
			case MSG_OPEN:
				mParent.handleOpen((USBMonitor.UsbControlBlock)msg.obj);
				break;
			case MSG_CLOSE:
				mParent.handleClose(msg.arg1 != 0);
				break;
			case MSG_START_PREVIEW:
				mParent.handleStartPreview(msg.arg1 != 0);
				break;
			case MSG_STOP_PREVIEW:
				mParent.handleStopPreview(msg.arg1 != 0);
				break;
			case MSG_DESCRIPTOR:
				mParent.outputDescriptor();
				break;
			case MSG_START_CAPTURE:
				mParent.handleStartMovieCapture();
				break;
			case MSG_STOP_CAPTURE:
				mParent.handleStopMovieCapture();
				break;
			case MSG_CAPTURE_STILL:
				mParent.handleCaptureStillImage();
				break;
			case MSG_QUIT:
				// Ends the camera thread's looper, so no later message is handled.
				Looper.myLooper().quit();
				break;
}	}	}

}
