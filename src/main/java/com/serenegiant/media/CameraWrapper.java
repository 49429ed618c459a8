/*
 * Opens an android.hardware.Camera by facing and wraps it behind ICamera. The static
 * createInstance picks a camera, falling back to the other facing, then sets focus, recording
 * hint, frame-rate range and preview size (through choosePreviewSize). It applies those settings
 * in one setParameters call before passing the open Camera to the private constructor. The
 * constructor records the supported preview sizes and the preview size the camera holds; later
 * calls pass preview, rotation and release straight to that Camera.
 */
package com.serenegiant.media;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings( "deprecation" )
class CameraWrapper
	implements ICamera {

	private static final boolean DEBUG = false;
	private static final String TAG = "CameraWrapper";

	/**
	 * Filled once in the constructor; getSupportedResolutions returns this same list, not a copy.
	 */
	private final List<Point> mSupportedResolutions = new ArrayList<Point>();

	private final int mId;
	/**
	 * Read back from the camera at construction only; nothing else updates them.
	 */
	private int mWidth, mHeight;
	private final Camera mCamera;

	@Override
	public void setPreviewTexture(final SurfaceTexture texture) throws IOException {
		mCamera.setPreviewTexture(texture);
	}

	@Override
	public void startPreview() {
		mCamera.startPreview();
	}

	@Override
	public void stopPreview() {
		mCamera.stopPreview();
	}

	@Override
	public void release() {
		// mCamera is final and never reopened, so the wrapper cannot be used again after this.
		mCamera.release();
	}

	/**
	 * Sets parms' preview size in order of preference: an exact width and height match, then a
	 * same-width size whose aspect ratio differs by at most 5% relative, then the driver's
	 * preferred video size, else the current default. Only parms changes; the caller must still
	 * apply it with setParameters.
	 */
	private static void choosePreviewSize(final Camera.Parameters parms, final int width, final int height) {
		final Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
		if (DEBUG) {
			if (ppsfv != null) {
				Log.d(TAG, "Camera preferred preview size for video is " + ppsfv.width + "x" + ppsfv.height);
			}

	        for (final Camera.Size size : parms.getSupportedPreviewSizes()) {
	            Log.d(TAG, "supported: " + size.width + "x" + size.height);
	        }
		}

		for (final Camera.Size size : parms.getSupportedPreviewSizes()) {
			if (size.width == width && size.height == height) {
				if (DEBUG) {
					Log.d(TAG, "Set preview size to " + width + "x" + height);
				}
				parms.setPreviewSize(width, height);
				return;
			}
		}

		// no exact match, look for a size with the same width and a near aspect ratio
		final double aspect = (double) width / height;
		double selectedDelta = Double.MAX_VALUE;
		Camera.Size selectedSize = null;
		// For a request of 1280x720 (aspect 1.778), a supported 1280x736 (1.739) gives r≈0.022 and
		// is accepted, while 1280x768 (1.667) gives r≈0.0625 and is rejected.
		for (final Camera.Size size : parms.getSupportedPreviewSizes()) {
			if (size.width == width) {
				final double a = (double) size.width / size.height;
				final double r = Math.abs(a - aspect) / aspect;
				if (r < selectedDelta) {
					selectedSize = size;
					selectedDelta = r;
				}
			}
		}
		if ((selectedSize == null) || (selectedDelta > 0.05)) {
			selectedDelta = Double.MAX_VALUE;
			selectedSize = null;
			for (final Camera.Size size : parms.getSupportedPreviewSizes()) {
				if (size.width == width) {
					final double a = (double) size.width / size.height;
					final double r = Math.abs(a - aspect) / aspect;
					if (r < selectedDelta) {
						selectedSize = size;
						selectedDelta = r;
					}
				}
			}
		}
		if ((selectedSize != null) && (selectedDelta <= 0.05)) {
			Log.w(TAG, String.format("Set preview size to (%dx%d) instead of (%d,%d)",
				selectedSize.width, selectedSize.height, width, height));
			parms.setPreviewSize(selectedSize.width, selectedSize.height);
			return;
		}

		Log.w(TAG, String.format("Unable to set preview size to %dx%d)", width, height));
		if (ppsfv != null) {
			parms.setPreviewSize(ppsfv.width, ppsfv.height);
		}
		// else use whatever the default size is
	}

    public static ICamera createInstance(final int width, final int height, final int facing) {
		int targetCameraType = facing;
		Camera camera = null;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        final int numCameras = Camera.getNumberOfCameras();
        int cameraId = -1;
        boolean done = false;
// At most two passes. The first pass looks for the requested facing; if nothing matches,
// targetCameraType switches to the other facing (0 becomes 1, anything else becomes 0), and a
// failed second pass sets done. k stays 0, so targetCameraType alone tells the passes apart. The
// first match is opened and ends the search.
LOOP:		for (int k = 0; !done; ) {
	        for (int i = 0; i < numCameras; i++) {
	            Camera.getCameraInfo(i, info);
	            if (info.facing == targetCameraType) {
	            	cameraId = i;
	        		camera = Camera.open(i);
	        		break LOOP;
	            }
	        }
	        if (k == 0) {
	            if (targetCameraType == facing) {
	            	targetCameraType = (facing == 0 ? 1 : 0);
	            } else {
	            	done = true;
	            }
	        }
	    }
		// Reached when no camera with either facing was found.
		if (camera == null) {
			throw new RuntimeException("Unable to open camera");
		}

		final Camera.Parameters parms = camera.getParameters();
		final List<String> focus_modes = parms.getSupportedFocusModes();
		// If neither mode is supported, the focus mode is left as it was.
		if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		parms.setRecordingHint(true);
		final List<int[]> range = parms.getSupportedPreviewFpsRange();
		int[] max = null;
        // Scans from the end of the list for the first range whose upper bound is at most 30 fps;
        // the values are fps×1000. For [15000,15000],[30000,30000],[60000,60000] it skips 60 and
        // picks 30000-30000. If none qualifies, the loop ends on the first entry. An empty list
        // leaves max null.
        for (int x = range.size() - 1; x >= 0; x--) {
            max = range.get(x);
            if (max[1] / 1000 <= 30) {
            	break;
            }
        }

        if (max != null) {
        	parms.setPreviewFpsRange(max[0], max[1]);
        }

        choosePreviewSize(parms, width, height);

		// Everything set above takes effect only here, so choosePreviewSize must run before this
		// call.
		camera.setParameters(parms);

		// Read from the local parms, so these show the requested values; they are used only for
		// DEBUG logging.
		final int[] fpsRange = new int[2];
		final Camera.Size mCameraPreviewSize = parms.getPreviewSize();
		parms.getPreviewFpsRange(fpsRange);
		if (DEBUG) {
			String previewFacts = mCameraPreviewSize.width + "x" + mCameraPreviewSize.height;
            if (fpsRange[0] == fpsRange[1]) {
                previewFacts += " @" + (fpsRange[0] / 1000.0) + "fps";
            } else {
            	previewFacts += " @[" + (fpsRange[0] / 1000.0) +
                    " - " + (fpsRange[1] / 1000.0) + "] fps";
            }

			final int previewFormat = parms.getPreviewFormat();

			Log.i(TAG, "Camera config: " + previewFacts + " format=" + previewFormat);
		}
		return new CameraWrapper(cameraId, camera);
	}

	private CameraWrapper(final int id, final Camera camera) {
		mId = id;
		mCamera = camera;

		final Camera.Parameters params = mCamera.getParameters();
        final List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        for (Camera.Size size: previewSizes) {
        	mSupportedResolutions.add(new Point(size.width, size.height));
		}
        // Reads the size back from the camera, so getWidth and getHeight report the size it holds
        // rather than the one requested.
        updateCurrentSize();
	}

	private void updateCurrentSize() {
		final Camera.Size size = mCamera.getParameters().getPreviewSize();
		mWidth = size.width;
		mHeight = size.height;
	}

	/**
	 * Combines the display rotation with the sensor mounting angle. The front camera's preview is
	 * mirrored, so its display angle is negated; its still images keep the sum. For example, front
	 * with orientation 270 and 90 degrees: (270+90)%360=0, then (360-0)%360=0. Back with
	 * orientation 90 and 0 degrees: (90-0+360)%360=90.
	 */
	@Override
	public void setRotation(final int _degrees) {
		final Camera.Parameters params = mCamera.getParameters();
	    final Camera.CameraInfo info = new Camera.CameraInfo();
	    android.hardware.Camera.getCameraInfo(mId, info);
	    final boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
	    int degrees = _degrees;
	    if (mirror) {
	    	degrees = (info.orientation + degrees) % 360;
	        degrees = (360 - degrees) % 360;
	    } else {
	    	degrees = (info.orientation - degrees + 360) % 360;
	    }

	    // The preview uses the mirrored angle; still images get the unmirrored one.
	    mCamera.setDisplayOrientation(degrees);
	    params.setRotation(mirror ? (360 - degrees) % 360 : degrees);
	    mCamera.setParameters(params);
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public List<Point> getSupportedResolutions() {
		return mSupportedResolutions;
	}
}
