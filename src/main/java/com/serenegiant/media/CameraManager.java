/*
 * Runs camera capture and GL rendering on one background thread that owns the EGL context, and
 * reaches it only through a queue of integer requests that public methods append. When a start
 * request is handled, the render thread asks to open a camera. If a USB device is listed, it
 * requests permission for the first one and blocks on mUsbSync until the USB callback builds a UVC
 * camera through the subclass's careateCamera. Otherwise it falls back to CameraWrapper. Each
 * camera frame queues a draw, which filters the frame into an offscreen texture, optionally hands
 * its RGBA pixels to a callback, and shows it on the preview surface.
 */
package com.serenegiant.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.opengl.GLES20;
import android.util.Log;

import com.serenegiant.glutils.EglCore;
import com.serenegiant.glutils.Filters;
import com.serenegiant.glutils.FullFrameRect;
import com.serenegiant.glutils.OffScreenSurface;
import com.serenegiant.glutils.Texture2dProgram;
import com.serenegiant.glutils.TextureOffscreen;
import com.serenegiant.glutils.WindowSurface;
import com.serenegiant.usb.USBMonitor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Subclasses only supply careateCamera; queueing, GL work and the open-camera handshake all live
 * here.
 */
public abstract class CameraManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "CameraManager";
    private ICameraCallback mCameraCallback;
    private CameraTask mCameraTask;
    /**
     * Runs on the USB monitor's thread, not the render thread; restarts are only queued as
     * requests, while camera creation happens here directly under mUsbSync.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            // Restarts when no camera is open or when the open camera's getId() is non-negative.
            if (CameraManager.this.mCameraTask.mCamera == null || CameraManager.this.mCameraTask.mCamera.getId() >= 0) {
                CameraManager.this.tryRestart();
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            // Pending draws are dropped and any waiter in internal_open_camera is woken so it
            // stops waiting for a device that has gone.
            CameraManager.this.mCameraTask.clearRequestDraw();
            synchronized (CameraManager.this.mUsbSync) {
                CameraManager.this.mUsbSync.notifyAll();
            }
            CameraManager.this.tryRestart();
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            synchronized (CameraManager.this.mUsbSync) {
                // The flag is true only while internal_open_camera holds its wait, so a connect at
                // any other time creates no camera. The assignment is made under mUsbSync, which
                // the waiting render thread re-acquires before it reads mCamera.
                if (CameraManager.this.requestOpenUVCCam) {
                    try {
                        CameraManager.this.mCameraTask.mCamera = CameraManager.this.careateCamera(CameraManager.this.mWeakContext.get(), ctrlBlock, CameraManager.this.mCameraTask.mWidth, CameraManager.this.mCameraTask.mHeight);
                    } catch (IllegalArgumentException e) {
                        // mCamera stays null, so the waiter falls back to the built-in camera
                        // after notifyAll.
                        Log.w(CameraManager.TAG, "failed to open UVC camera", e);
                    }
                }
                CameraManager.this.mUsbSync.notifyAll();
            }
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            // Queues a stop request; the camera is released later on the render thread.
            CameraManager.this.stop();
        }

        @Override
        public void onCancel() {
            // Wakes the waiter at once when permission is refused, instead of leaving it for the
            // full timeout.
            synchronized (CameraManager.this.mUsbSync) {
                CameraManager.this.mUsbSync.notifyAll();
            }
        }
    };
    /**
     * Written and read on both the render thread and the USB thread, hence volatile.
     */
    private volatile boolean requestOpenUVCCam;
    private final USBMonitor mUSBMonitor;
    private final Object mUsbSync = new Object();
    private final WeakReference<Context> mWeakContext;

    public interface ICameraCallback {
        void onFrame(ByteBuffer byteBuffer);
    }

    protected abstract ICamera careateCamera(Context context, USBMonitor.UsbControlBlock usbControlBlock, int width, int height);

    /**
     * The render thread is started before mUSBMonitor is assigned, which is why handleTryOpen
     * checks it for null.
     */
    public CameraManager(Context app_context, int width, int height, int face) {
        this.mWeakContext = new WeakReference<>(app_context);
        init(width, height, face);
        this.mUSBMonitor = new USBMonitor(app_context, this.mOnDeviceConnectListener);
        this.mUSBMonitor.register();
    }

    /**
     * Only a real change queues work; setSize repeats the same check against the render thread's
     * current size.
     */
    public void resize(int width, int height) {
        if (this.mCameraTask.mWidth != width || this.mCameraTask.mHeight != height) {
            this.mCameraTask.setSize(width, height);
        }
    }

    public void setPreviewDisplay(SurfaceTexture surface) {
        this.mCameraTask.setPreviewSurface(surface);
    }

    public void applyFilter(int filter) {
        this.mCameraTask.setFilter(filter);
    }

    public void setRotation(int degrees) {
        this.mCameraTask.setRotation(degrees);
    }

    public void start() {
        this.mCameraTask.start();
    }

    public void stop() {
        this.mCameraTask.stop();
    }

    /**
     * Release is put at the front of the queue, while unregistering happens at once on the
     * caller's thread.
     */
    public void release() {
        this.mCameraTask.release();
        this.mUSBMonitor.unregister();
    }

    /**
     * Reflects the size the render thread last applied, which after a start may be the camera's
     * actual size rather than the one asked for.
     */
    public int getWidth() {
        return this.mCameraTask.mWidth;
    }

    public int getHeight() {
        return this.mCameraTask.mHeight;
    }

    /**
     * The callback is stored here but is read by the render thread only when
     * REQUEST_UPDATE_CALLBACK is handled, so frames drawn before that still use the old callback.
     */
    public void setCameraCallback(ICameraCallback callback) {
        this.mCameraCallback = callback;
        this.mCameraTask.setCallback();
    }

    public ICameraCallback getCameraCallback() {
        return this.mCameraCallback;
    }

    /**
     * The thread starts running immediately; run builds the EGL context before it takes its first
     * request.
     */
    private void init(int width, int height, int face) {
        this.mCameraTask = new CameraTask(width, height, face);
        new Thread(this.mCameraTask, "CameraTask").start();
    }

    /**
     * Called on the render thread from handleStart, so mCameraTask.mCamera is null on entry. The
     * flag is set while holding mUsbSync, so onConnect cannot run its body until wait releases the
     * monitor. The 5 second wait ends on a notifyAll from connect, cancel or detach, or on
     * timeout. The flag is then cleared, and the UVC camera is returned if one was built.
     * Interruption, no device, or a failed open all lead to the fallback.
     */
    protected ICamera internal_open_camera(int width, int height, int face) {
        synchronized (this.mUsbSync) {
            this.requestOpenUVCCam = true;
            if (handleTryOpen()) {
                try {
                    // wait up to 5 seconds for the UVC camera to be opened in onConnect
                    this.mUsbSync.wait(5000L);
                    this.requestOpenUVCCam = false;
                    if (this.mCameraTask.mCamera != null) {
                        return this.mCameraTask.mCamera;
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        // fall back to the built-in camera
        return CameraWrapper.createInstance(width, height, face);
    }

    /**
     * Returns true only when a permission request was sent, meaning a USB callback may follow and
     * a wait is worthwhile. Only the first listed device is tried.
     */
    private final boolean handleTryOpen() {
        if (this.mUSBMonitor == null || !this.mUSBMonitor.isRegistered()) {
            return false;
        }
        List<UsbDevice> devices = this.mUSBMonitor.getDeviceList();
        int n = devices != null ? devices.size() : 0;
        if (n <= 0) {
            return false;
        }
        this.mUSBMonitor.requestPermission(devices.get(0));
        return true;
    }

    /**
     * The stop and start requests keep their order in the queue, and draws queued for the old
     * camera are discarded in between.
     */
    private void tryRestart() {
        stop();
        this.mCameraTask.clearRequestDraw();
        start();
    }

    /**
     * Owns the EGL context and every GL object. All GL work runs on this single thread, and
     * callers talk to it only through mRequestQueue.
     */
    private final class CameraTask implements Runnable {
        /**
         * Request codes carried by mRequestQueue; the numeric values only need to be distinct.
         */
        private static final int REQUEST_DRAW = 4;
        private static final int REQUEST_NON = 0;
        private static final int REQUEST_RELEASE = 9;
        private static final int REQUEST_SET_PREVIEW = 1;
        private static final int REQUEST_START = 2;
        private static final int REQUEST_STOP = 3;
        private static final int REQUEST_UPDATE_CALLBACK = 8;
        private static final int REQUEST_UPDATE_DEGREE = 7;
        private static final int REQUEST_UPDATE_FILTER = 5;
        private static final int REQUEST_UPDATE_SIZE = 6;
        private static final String TAG_CAMERA_TASK = "CameraTask";
        private ICameraCallback mCallback;
        private ICamera mCamera;
        private final int mCameraFace;
        /**
         * Guards mPreviewSurface, which the caller thread sets and the render thread reads while
         * drawing.
         */
        private final Object mCameraSync = new Object();
        private int mDegrees;
        private EglCore mEglCore;
        private int mFilter;
        private int mFrameNum;
        private int mHeight;
        private OffScreenSurface mMasterOffscreen;
        private FullFrameRect mPreviewDrawer;
        private int mPreviewHeight;
        private SurfaceTexture mPreviewSurface;
        private WindowSurface mPreviewSurfaceWindow;
        private int mPreviewWidth;
        private final LinkedBlockingDeque<Integer> mRequestQueue;
        /**
         * The mRequest fields carry values from caller threads to the render thread, which applies
         * them when it handles the matching request.
         */
        private int mRequestDegrees;
        private int mRequestHeight;
        private int mRequestWidth;
        private FullFrameRect mSourceDrawer;
        private SurfaceTexture mSourceTexture;
        /**
         * Receives the SurfaceTexture's 4x4 transform for each frame; 16 floats.
         */
        private final float[] mTexMatrix;
        private int mTexId;
        private int mWidth;
        private TextureOffscreen mWorkOffscreen;
        private ByteBuffer pixelBuffer;
        private volatile boolean mIsRunning = true;
        private long drawingTime = 0;
        private final SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                CameraTask.this.requestDraw();
            }
        };

        public CameraTask(int width, int height, int camera_face) {
            this.mRequestQueue = new LinkedBlockingDeque<>();
            this.mFilter = 0;
            this.mTexMatrix = new float[16];
            this.mWidth = width;
            this.mRequestWidth = width;
            this.mHeight = height;
            this.mRequestHeight = height;
            this.mCameraFace = camera_face;
        }

        /**
         * Handling reads mPreviewSurface under the lock at that time, so rapid changes each apply
         * the latest surface.
         */
        public void setPreviewSurface(SurfaceTexture surface) {
            if (this.mPreviewSurface != surface) {
                synchronized (this.mCameraSync) {
                    this.mPreviewSurface = surface;
                }
                this.mRequestQueue.offer(REQUEST_SET_PREVIEW);
            }
        }

        public void start() {
            this.mRequestQueue.offer(REQUEST_START);
        }

        public void stop() {
            this.mRequestQueue.offer(REQUEST_STOP);
        }

        public void requestDraw() {
            this.mRequestQueue.offer(REQUEST_DRAW);
        }

        /**
         * The Integer argument calls remove(Object), which removes one occurrence per call; the
         * loop repeats until none are left.
         */
        public void clearRequestDraw() {
            while (this.mRequestQueue.remove(REQUEST_DRAW)) {
            }
        }

        /**
         * Queues a draw as well, so the new filter shows by re-rendering the last latched frame
         * without waiting for the camera.
         */
        public void setFilter(int new_filter) {
            if (this.mFilter != new_filter) {
                this.mFilter = new_filter;
                this.mRequestQueue.offer(REQUEST_UPDATE_FILTER);
                requestDraw();
            }
        }

        public void setSize(int width, int height) {
            if (this.mWidth != width || this.mHeight != height) {
                this.mRequestWidth = width;
                this.mRequestHeight = height;
                this.mRequestQueue.offer(REQUEST_UPDATE_SIZE);
                requestDraw();
            }
        }

        /**
         * mDegrees is updated at once on the caller thread, so asking again for the same angle
         * queues nothing.
         */
        public void setRotation(int degrees) {
            if (this.mDegrees != degrees) {
                this.mRequestDegrees = degrees;
                this.mDegrees = degrees;
                this.mRequestQueue.offer(REQUEST_UPDATE_DEGREE);
            }
        }

        public void setCallback() {
            this.mRequestQueue.offer(REQUEST_UPDATE_CALLBACK);
        }

        public void release() {
            // The release request goes first; handling it clears the flag, so the loop exits after
            // the teardown.
            this.mRequestQueue.offerFirst(REQUEST_RELEASE);
        }

        /**
         * Requests are handled strictly one at a time in queue order, so every GL call below runs
         * on this thread.
         */
        @Override
        public void run() {
            initEGLContext();
            synchronized (this.mCameraSync) {
                // Signals threads waiting on mCameraSync that GL setup is done.
                this.mCameraSync.notifyAll();
            }
            // Local copy so that a filter request whose value already matches the applied one does
            // no GL work.
            int filter_old = this.mFilter;
            while (true) {
                if (this.mIsRunning) {
                    try {
                        switch (this.mRequestQueue.take()) {
                            case REQUEST_SET_PREVIEW:
                                synchronized (this.mCameraSync) {
                                    handleSetPreview(this.mPreviewSurface);
                                }
                                break;
                            case REQUEST_START:
                                handleStart();
                                break;
                            case REQUEST_STOP:
                                handleStop();
                                break;
                            case REQUEST_DRAW:
                                handleDraw();
                                break;
                            case REQUEST_UPDATE_FILTER:
                                if (filter_old != this.mFilter) {
                                    filter_old = this.mFilter;
                                    Filters.updateFilter(this.mSourceDrawer, this.mFilter);
                                }
                                break;
                            case REQUEST_UPDATE_SIZE:
                                handleResize(this.mRequestWidth, this.mRequestHeight);
                                break;
                            case REQUEST_UPDATE_DEGREE:
                                handleRotate(this.mRequestDegrees);
                                break;
                            case REQUEST_UPDATE_CALLBACK:
                                this.mCallback = CameraManager.this.mCameraCallback;
                                break;
                            case REQUEST_RELEASE:
                                handleRelease();
                                this.mIsRunning = false;
                                break;
                        }
                    } catch (InterruptedException e) {
                        // Interruption ends the loop with the same EGL teardown as a release.
                        releaseEGLContext();
                        return;
                    }
                } else {
                    // Reached on the loop pass after REQUEST_RELEASE clears mIsRunning.
                    releaseEGLContext();
                    return;
                }
            }
        }

        private void initEGLContext() {
            if (this.mEglCore != null) {
                this.mEglCore.release();
            }
            this.mEglCore = new EglCore(null, 1);
            // A 1x1 offscreen surface gives the context a current surface without any window, so
            // GL objects can be created before a preview exists.
            this.mMasterOffscreen = new OffScreenSurface(this.mEglCore, 1, 1);
            this.mMasterOffscreen.makeCurrent();
            this.mPreviewDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            this.mPreviewDrawer.adjustForVerticalVideo(FullFrameRect.SCREEN_ROTATION.UPSIDEDOWN_LANDSCAPE, true);
            // The source drawer uses the external-texture program because a SurfaceTexture fills
            // an external OES texture. The preview drawer samples the ordinary 2D texture of the
            // work offscreen.
            this.mSourceDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            this.mSourceDrawer.adjustForVerticalVideo(FullFrameRect.SCREEN_ROTATION.UPSIDEDOWN_LANDSCAPE, true);
            this.mPreviewDrawer.flip(false);
            this.mTexId = this.mSourceDrawer.createTextureObject();
            this.mSourceTexture = new SurfaceTexture(this.mTexId);
            this.mSourceTexture.setOnFrameAvailableListener(this.mOnFrameAvailableListener);
            // Must come after both drawers exist, because handleResize sets the texture size on
            // their programs.
            handleResize(this.mWidth, this.mHeight);
        }

        /**
         * Surfaces and GL objects are freed before the EglCore they depend on. Each field is
         * nulled so a second call does nothing.
         */
        private void releaseEGLContext() {
            if (this.mPreviewSurfaceWindow != null) {
                this.mPreviewSurfaceWindow.release();
                this.mPreviewSurfaceWindow = null;
            }
            if (this.mSourceTexture != null) {
                this.mSourceTexture.release();
                this.mSourceTexture = null;
            }
            if (this.mWorkOffscreen != null) {
                this.mWorkOffscreen.release();
                this.mWorkOffscreen = null;
            }
            if (this.mPreviewDrawer != null) {
                this.mPreviewDrawer.release();
                this.mPreviewDrawer = null;
            }
            if (this.mSourceDrawer != null) {
                this.mSourceDrawer.release();
                this.mSourceDrawer = null;
            }
            if (this.mMasterOffscreen != null) {
                this.mMasterOffscreen.release();
                this.mMasterOffscreen = null;
            }
            if (this.mEglCore != null) {
                this.mEglCore.release();
                this.mEglCore = null;
            }
        }

        private void handleSetPreview(SurfaceTexture surface) {
            // The old window surface is always released first; a null surface simply detaches the
            // preview.
            if (this.mPreviewSurfaceWindow != null) {
                this.mPreviewSurfaceWindow.release();
                this.mPreviewSurfaceWindow = null;
            }
            if (surface != null) {
                this.mMasterOffscreen.makeCurrent();
                this.mPreviewSurfaceWindow = new WindowSurface(this.mEglCore, surface);
                // Cached so each draw can set the viewport to the window's own size.
                this.mPreviewWidth = this.mPreviewSurfaceWindow.getWidth();
                this.mPreviewHeight = this.mPreviewSurfaceWindow.getHeight();
            }
        }

        /**
         * Rebuilds the work offscreen and the readback buffer for the new size; for example
         * 640x480 gives 640*480*4 = 1,228,800 bytes, four per RGBA pixel.
         */
        private void handleResize(int width, int height) {
            this.mMasterOffscreen.makeCurrent();
            this.mWidth = width;
            this.mHeight = height;
            if (this.mWorkOffscreen != null) {
                this.mWorkOffscreen.release();
            }
            this.mWorkOffscreen = new TextureOffscreen(width, height, true);
            this.pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
            this.mSourceDrawer.getProgram().setTexSize(width, height);
            this.mPreviewDrawer.getProgram().setTexSize(width, height);
        }

        private void handleRotate(int degrees) {
            if (this.mCamera != null) {
                this.mCamera.setRotation(degrees);
            }
        }

        private void handleStart() {
            if (this.mCamera == null) {
                this.mFrameNum = 0;
                int face;
                synchronized (this.mCameraSync) {
                    face = this.mCameraFace;
                }
                this.mCamera = CameraManager.this.internal_open_camera(this.mWidth, this.mHeight, face);
                try {
                    // The camera may not deliver the size that was asked for, so the work buffer
                    // is rebuilt to match what it reports.
                    int w = this.mCamera.getWidth();
                    int h = this.mCamera.getHeight();
                    if (w != this.mWidth || h != this.mHeight) {
                        handleResize(w, h);
                    }
                    // After this, each camera frame fires the source texture's listener, which
                    // queues REQUEST_DRAW.
                    this.mCamera.setPreviewTexture(this.mSourceTexture);
                    this.mCamera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releasing and clearing mCamera lets a later start request try again.
                    this.mCamera.release();
                    this.mCamera = null;
                }
            }
        }

        private void handleStop() {
            if (this.mCamera != null) {
                // Preview is stopped before the camera is released.
                this.mCamera.stopPreview();
                this.mCamera.release();
                this.mCamera = null;
            }
        }

        /**
         * Clearing pending draws first folds a backlog into one draw, since updateTexImage latches
         * only the newest frame; three queued draws render once. The master surface is made
         * current because updateTexImage needs this thread's context current. The frame is drawn
         * through the filter program into the bound work offscreen.
         */
        private void handleDraw() {
            clearRequestDraw();
            this.mFrameNum++;
            this.mMasterOffscreen.makeCurrent();
            this.mSourceTexture.updateTexImage();
            this.mSourceTexture.getTransformMatrix(this.mTexMatrix);
            this.mWorkOffscreen.bind();
            this.mSourceDrawer.drawFrame(this.mTexId, this.mTexMatrix);
            if (this.mCallback != null) {
                this.pixelBuffer.clear();
                // Reads the filtered frame from the work buffer while it is still bound; RGBA
                // unsigned bytes fit the 4 bytes per pixel allocated in handleResize.
                GLES20.glReadPixels(0, 0, this.mWorkOffscreen.getWidth(), this.mWorkOffscreen.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
                try {
                    // The same buffer is refilled on every draw, so data needed after onFrame
                    // returns must be copied. Exceptions are logged so a faulty callback cannot
                    // end the render loop.
                    this.mCallback.onFrame(this.pixelBuffer);
                } catch (Exception e) {
                    Log.e(TAG_CAMERA_TASK, "Exception occurred in ICameraCallback#onFrame", e);
                }
            }
            this.mWorkOffscreen.unbind();
            // Held so the preview surface cannot be swapped out while the frame is drawn to it.
            synchronized (this.mCameraSync) {
                if (this.mPreviewSurface != null && this.mPreviewSurfaceWindow != null) {
                    this.mPreviewSurfaceWindow.makeCurrent();
                    GLES20.glViewport(0, 0, this.mPreviewWidth, this.mPreviewHeight);
                    this.mPreviewDrawer.drawFrame(this.mWorkOffscreen.getTexture(), this.mWorkOffscreen.getTexMatrix());
                    this.mPreviewSurfaceWindow.swapBuffers();
                }
            }
            // Clears whichever surface is current after the swap, then flushes the queued GL
            // commands.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glFlush();
        }

        /**
         * Only the camera is stopped here; run releases the EGL objects after it clears
         * mIsRunning.
         */
        private void handleRelease() {
            handleStop();
        }
    }
}
