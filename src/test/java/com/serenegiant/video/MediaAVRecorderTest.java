/*
 * Robolectric tests for MediaAVRecorder and for the capture and sound-check paths of
 * UVCCameraTextureView. They share one recorder callback. It writes each event name into mEvents,
 * so a test can assert the exact order of events. It also keeps the recorder from the last
 * onPrepared in mPrepared, so a test can inspect a recorder that the view built itself. After
 * starting or stopping, the tests run ShadowLooper.idleMainLooper so that work queued on the main
 * looper runs before they check anything. Some results come from other threads, so those tests
 * poll with short sleeps. Two tests change static state: one changes VideoConfig.maxDuration and
 * sets it back, and the fake microphone source is cleared after every test.
 */
package com.serenegiant.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.serenegiant.utils.FileUtils;
import com.serenegiant.widget.SoundCheckCallback;
import com.serenegiant.widget.UVCCameraTextureView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaAVRecorderTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<String> mEvents = new ArrayList<>();
	/**
	 * Written on every onPrepared, so it holds the recorder from the most recent prepare.
	 */
	private Recorder mPrepared;

	private final Recorder.RecorderCallback mCallback = new Recorder.RecorderCallback() {
		@Override public void onPrepared(final Recorder recorder) { mEvents.add("prepared"); mPrepared = recorder; }
		@Override public void onStarted(final Recorder recorder) { mEvents.add("started"); }
		@Override public void onStopped(final Recorder recorder) { mEvents.add("stopped"); }
		@Override public void onError(final Exception e) { mEvents.add("error"); }
	};

	@After
	public void tearDown() {
		// The audio source is static in the shadow, so without this the alternating fake samples
		// would reach later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingFedWithFramesWritesMovieAndReportsInOrder() throws Exception {
		final File file = new File(mContext.getCacheDir(), "movie.mp4");
		final MediaAVRecorder recorder = new MediaAVRecorder(mCallback, file.getPath(), 320, 240, -1, 1);
		// The event list checked below holds a single "stopped", which shows that this early stop
		// neither reports nor blocks the later start.
		recorder.stop();	// not started yet: nothing happens
		recorder.start();
		ShadowLooper.idleMainLooper();
		// One YUV420 frame is a full-size luma plane plus chroma at a quarter of its size: 320*240
		// = 76800, times 3/2 = 115200 bytes.
		final byte[] frame = new byte[320 * 240 * 3 / 2];
		for (int i = 0; i < 30; i++) {
			// Presentation times go up by 66666 per frame, so the 30th frame is stamped 29 * 66666
			// = 1933314.
			recorder.getVideoEncoder().encode(ByteBuffer.wrap(frame), frame.length, i * 66666L);
		}
		recorder.stop();
		// A repeated stop must be harmless: the exact-list assertion would fail on a second
		// "stopped".
		recorder.stop();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("prepared", "started", "stopped"), mEvents);
		assertEquals(file.getPath(), recorder.getOutputPath());
		assertTrue(file.length() > 0);
	}

	@Test
	public void viewRoundsToMultiplesOf16AndRecordsUnderDcim() {
		final UVCCameraTextureView view = new UVCCameraTextureView(mContext);
		view.setRecorderCallback(mCallback);
		// 650 and 490 are expected to come out as 640 (40 × 16) and 480 (30 × 16) in the encoder
		// the view creates.
		view.startCapture(650, 490, -1, 1, true, false);
		ShadowLooper.idleMainLooper();
		assertTrue(view.isCapturing());
		// The recorder was built inside the view, so it is reached through the callback, and the
		// cast gives access to the encoder's width and height.
		final AbstractVideoEncoder encoder = (AbstractVideoEncoder)mPrepared.getVideoEncoder();
		assertEquals(640, encoder.getWidth());
		assertEquals(480, encoder.getHeight());
		assertTrue(mPrepared.getOutputPath().startsWith(FileUtils.getCaptureDir(mContext, Environment.DIRECTORY_DCIM, false).getPath()));
		view.stopCapture();
		ShadowLooper.idleMainLooper();
		assertFalse(view.isCapturing());
		// Only the last event is checked, because the earlier ones are prepared and started from
		// startCapture.
		assertEquals("stopped", mEvents.get(mEvents.size() - 1));
	}

	@Test
	public void maxDurationStopsTheRecording() throws Exception {
		// Static setting, read by the recorder, so it is set before the recorder is constructed.
		VideoConfig.maxDuration = 5000;
		final MediaAVRecorder recorder = new MediaAVRecorder(mCallback, new File(mContext.getCacheDir(), "m.mp4").getPath(), 320, 240, -1, 1);
		recorder.start();
		// This moves the main looper's clock forward by five seconds, matching the 5000 set above,
		// so any task due within that time runs now.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		// The stop can finish off the main thread, so this polls for up to 100 × 20 ms = 2 s
		// before asserting.
		for (int i = 0; (i < 100) && recorder.isCapturing(); i++) Thread.sleep(20);
		assertFalse(recorder.isCapturing());
		// Put back so that later tests in the same JVM don't inherit the five-second limit.
		VideoConfig.maxDuration = 30000;
	}

	@Test
	public void checkFreeSpaceFailsWhenStorageIsFull() {
		final File dir = FileUtils.getCaptureDir(mContext, Environment.DIRECTORY_DCIM, false);
		// registerStats takes the total, free and available block counts: 100000 blocks with none
		// free means full storage, and the second call makes every block free.
		ShadowStatFs.registerStats(dir, 100000, 0, 0);
		assertFalse(MediaAVRecorder.checkFreeSpace(mContext, false));
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		assertTrue(MediaAVRecorder.checkFreeSpace(mContext, false));
	}

	@Test
	public void soundCheckReportsTheLevelItReadsAndStops() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(final short[] data, final int offset, final int size, final boolean blocking) {
				// Every sample is ±16384, half of the 32768 full scale of 16-bit audio; the test
				// expects the level to be reported as 50.
				for (int i = 0; i < size; i++) data[offset + i] = (short)((i & 1) == 0 ? 16384 : -16384);
				// Returning size reports a full read on every call, so the reader never runs
				// short.
				return size;
			}
		});
		// Callbacks arrive on the sound-check thread while the test thread reads the list, so
		// every access locks it.
		final List<Integer> levels = new ArrayList<>();
		final UVCCameraTextureView view = new UVCCameraTextureView(mContext);
		view.startSoundCheck(1, 1, new SoundCheckCallback() {
			// -1 and -2 mark start and stop, so they can't be confused with a real level, which is
			// never negative here.
			@Override public void onStart() { synchronized (levels) { levels.add(-1); } }
			@Override public void onStop() { synchronized (levels) { levels.add(-2); } }
			@Override public void onCheck(final int level) { synchronized (levels) { levels.add(level); } }
		});
		// Waits up to 100 × 10 ms = 1 s for the start marker and at least two further entries.
		for (int i = 0; (i < 100) && (levels.size() < 3); i++) Thread.sleep(10);
		view.stopSoundCheck();
		synchronized (levels) {
			assertEquals(-1, (int)levels.get(0));
			assertEquals(50, (int)levels.get(1));
			// There is no wait after stopSoundCheck, so this assertion requires onStop to have
			// been delivered before that call returns.
			assertEquals(-2, (int)levels.get(levels.size() - 1));
		}
	}
}
