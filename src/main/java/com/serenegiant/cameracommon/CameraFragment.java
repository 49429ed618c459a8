/*
 * Camera view fragment that inflates the camera layout and drives still or movie capture from the
 * record button, including a repeat mode. A long press on the record button vibrates and calls
 * doRecord with repeat enabled. doRecord toggles capture under mCameraSync. checkRepeat counts
 * each capture and starts the next one after VideoConfig.repeatInterval until the repeat limit or
 * free space ends it. clearRepeat resets the repeat state and stops movie capture, and onPause
 * calls it.
 */
package com.serenegiant.cameracommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.serenegiant.libandrousbex.R;
import com.serenegiant.video.MediaAVRecorder;
import com.serenegiant.video.Recorder;
import com.serenegiant.video.VideoConfig;

public abstract class CameraFragment extends BaseFragment {
	private static final String TAG = "CameraFragment";

	private boolean mRepeatMode = false;
	private int mRepeatCounts;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_cameraview, container, false);
		initView(rootView);
		return rootView;
	}

	@Override
	public void onPause() {
		clearRepeat();
		super.onPause();
	}

	@Override
	protected boolean onLongClick(final View view) {
		boolean result = true;
		if (view.getId() == R.id.record_button) {
	        ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
			doRecord(true);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void onClick(final View view) {
	}
	
	@Override
	protected void onRecorderPrepared(final Recorder recorder) {
	}

	@Override
	protected void onRecorderStarted(final Recorder recorder) {
	}

	@Override
	protected void onRecorderStopped(final Recorder recorder) {
	}

	@Override
	protected void onRecorderError(final Exception e) {
	}

	@Override
	protected void onUpdateItems(final boolean isActive, final boolean recording) {
	}

	@Override
	protected final void doRecord(final boolean startRepeat_if_not_recording) {
		synchronized(mCameraSync) {
			// CAMERA_PREVIEWING is the only state that starts or stops capture; in any other state
			// the call only refreshes the items.
			if (mCameraState == CAMERA_PREVIEWING) {			// カメラオープン済み&プレビュー中
				// The order matters: a running capture is stopped first, then a pending repeat is
				// cancelled, and only an idle camera starts a new capture. So the next press
				// always stops rather than restarts.
				if (isCapturing()) {
					mCapturing = false;
					mRequestMovieCapture = false;
					mCameraHandler.stopMovieCapture();
				} else if (mRepeatMode) {
					clearRepeat();
				} else {								// 録画していないときちょっとだけ録画
					// Example: a long press passes true, so repeating starts; false takes a single
					// capture.
					mRepeatMode = startRepeat_if_not_recording;
					if (isMovie()) {
						mRequestMovieCapture = true;
						mCameraHandler.startMovieCapture(0);
					} else {
						mCameraHandler.captureStill(0);
					}
				}
			}
		}
		// Called after the lock is released, for every state, including when nothing changed.
		updateItems();
	}

	@Override
	protected final void clearRepeat() {
		synchronized(mCameraSync) {
			mRepeatMode = false;
			mRequestMovieCapture = false;
			mRepeatCounts = 0;
			// The handler can be null when no camera handler exists yet or it has been released.
			if (mCameraHandler != null) {
				mCameraHandler.stopMovieCapture();
			}
		}
	}

	@Override
	protected boolean inRepeatMode() {
		// The free-space check runs on every call and shows a toast on the UI thread when it
		// fails, whether or not repeat mode is on.
		boolean free_space_limit = MediaAVRecorder.checkFreeSpace(getActivity(), mPreferSD);
		if (!free_space_limit) {
			final Activity activity = getActivity();
			if ((activity != null) && !activity.isFinishing())
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.freespace_limit, Toast.LENGTH_SHORT).show();
					}
				}, 0);
		}
		// A negative maxRepeats means unlimited. Example: with maxRepeats 3, counts 1 and 2 pass
		// and count 3 stops, so three captures are taken in total.
		return mRepeatMode
			&& (VideoConfig.maxRepeats < 0 || mRepeatCounts < VideoConfig.maxRepeats)
			&& free_space_limit;
	}

	@Override
	protected final void checkRepeat(final boolean isMovie) {
		final Activity activity = getActivity();
		if ((activity != null) && !activity.isFinishing()) {
			if (mRepeatMode) {
				// Incremented before the test, so the count equals the captures already finished.
				mRepeatCounts++;
				if (inRepeatMode()) {
					if (isMovie) {
						mCameraHandler.startMovieCapture(VideoConfig.repeatInterval);
					} else {	
						mCameraHandler.captureStill(VideoConfig.repeatInterval);
					}
					return;
				}
				// 繰り返し終了
				clearRepeat();
			}
			updateItems();
		} else {
			// With a detached or finishing activity, repeat is cancelled and no new capture
			// starts.
			clearRepeat();
		}
	}

}
