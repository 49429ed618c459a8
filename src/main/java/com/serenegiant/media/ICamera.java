/*
 * Describes a camera for preview use: callers set a SurfaceTexture and rotation, start and stop
 * preview, release it, and read its id, size and supported resolutions.
 */
package com.serenegiant.media;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

import java.io.IOException;
import java.util.List;

public interface ICamera {
	public void setPreviewTexture(SurfaceTexture texture) throws IOException;
	public void setRotation(int degrees);

	public void startPreview();
	public void stopPreview();

	public void release();
	public int getId();

	public int getWidth();
	public int getHeight();

	public List<Point> getSupportedResolutions();
}
