package com.serenegiant.usb.uvc;

import androidx.annotation.NonNull;

import com.serenegiant.camera.ICamera;
import com.serenegiant.camera.Size;

import java.util.List;

public interface IUVCCamera extends ICamera {

	/**
	 * set preview mode and size
	 *
	 * @param previewMode
	 * @param width
	 * @param height
	 * @param min_fps
	 * @param max_fps
	 * @param bandwidth
	 */
	void setVideoSize(PreviewMode previewMode, final int width, final int height, final float min_fps, final float max_fps, final float bandwidth);

	/**
	 * for uvc specific extensions
	 *
	 * @param requestType
	 * @param request
	 * @param value
	 * @param indexb
	 * @param bytes
	 * @param offset
	 * @param length
	 * @param timeout_ms
	 * @return
	 */
	int controlTransfer(int requestType, int request, int value, int indexb, byte[] bytes, int offset, int length, int timeout_ms);

	/**
	 * find video size for the specified preview mode and size
	 */
	Size findVideoSize(PreviewMode previewMode, int width, int height);

	/**
	 * 対応しているフレームサイズ一覧を取得する
	 */
	@NonNull
	List<Size> getSupportedSizeList(PreviewMode previewMode);

	/**
	 * get current camera descriptor string
	 */
	String getDescriptor();

	/**
	 * get current stream string
	 */
	String getCurrentStream();

//--------------------------------------------------------------------------------
	public static final int RAW_FRAME_UNKNOWN = 0x00000000;
	/**
	 * The format value is passed as frameFormat to frame callbacks and compared against the raw
	 * frame type chosen by the save pipelines.
	 */
	public static final int RAW_FRAME_UNCOMPRESSED_YUYV = 0x00010005;
	public static final int RAW_FRAME_UNCOMPRESSED_UYVY = 0x00020005;
	public static final int RAW_FRAME_UNCOMPRESSED_YCbCr = 0x000c0005;
	public static final int RAW_FRAME_UNCOMPRESSED_NV21 = 0x00050005;
	public static final int RAW_FRAME_UNCOMPRESSED_NV12 = 0x000b0005;
	public static final int RAW_FRAME_UNCOMPRESSED_M420 = 0x000a0005;
	public static final int RAW_FRAME_UNCOMPRESSED_YV12 = 0x00060005;
	public static final int RAW_FRAME_UNCOMPRESSED_RGB565 = 0x000d0005;
	public static final int RAW_FRAME_UNCOMPRESSED_RGBX = 0x00100005;
	public static final int RAW_FRAME_UNCOMPRESSED_RGBP = 0x00090005;
	public static final int RAW_FRAME_UNCOMPRESSED_RGB = 0x000e0005;
	public static final int RAW_FRAME_UNCOMPRESSED_BGR = 0x000f0005;
	public static final int RAW_FRAME_UNCOMPRESSED_Y16 = 0x00080005;
	public static final int RAW_FRAME_UNCOMPRESSED_GRAY8 = 0x00030005;
	public static final int RAW_FRAME_UNCOMPRESSED_I420 = 0x00070005;
	public static final int RAW_FRAME_UNCOMPRESSED_BY8 = 0x00040005;
	public static final int RAW_FRAME_DV = 0x00020011;
	/**
	 * MJPEG makes MP4FrameSavePipeline add csd-0 and csd-1 buffers to the track format.
	 */
	public static final int RAW_FRAME_MJPEG = 0x00000007;
	public static final int RAW_FRAME_MPEG2TS = 0x00010011;
	public static final int RAW_FRAME_H264 = 0x00000014;
	public static final int RAW_FRAME_FRAME_H264 = 0x00030011;
	public static final int RAW_FRAME_VP8 = 0x00000017;
	public static final int RAW_FRAME_FRAME_VP8 = 0x00040011;
	public static final int RAW_FRAME_STILL = 0x0000270F;

}
