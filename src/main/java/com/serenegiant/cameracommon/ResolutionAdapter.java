/*
 * Feeds a wheel picker from its own list of camera sizes, labelling each item as width x height.
 */
package com.serenegiant.cameracommon;

import android.content.Context;

import com.serenegiant.usb.IUVCCamera;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * 解像度選択用WheelViewのアダプター, 各項目は"幅 x 高さ"
 */
public class ResolutionAdapter extends AbstractWheelTextAdapter {
	/**
	 * The adapter's own list, so later changes to the caller's list do not alter the wheel.
	 */
	private final List<IUVCCamera.Size> mResolutions = new ArrayList<IUVCCamera.Size>();

	public ResolutionAdapter(final Context context) {
		super(context);
	}

	public void setResolutions(final List<IUVCCamera.Size> resolutions) {
		mResolutions.clear();
		// A null argument leaves the wheel empty.
		if (resolutions != null) {
			mResolutions.addAll(resolutions);
		}
		// The wheel is told to redraw after every replacement, including an empty one.
		notifyDataChangedEvent();
	}

	/**
	 * @throws IllegalArgumentException 範囲外の時
	 */
	public IUVCCamera.Size getResolution(final int position) {
		if ((position < 0) || (position >= mResolutions.size())) {
			throw new IllegalArgumentException("position=" + position);
		}
		return mResolutions.get(position);
	}

	@Override
	public int getItemsCount() {
		return mResolutions.size();
	}

	@Override
	protected CharSequence getItemText(final int index) {
		// Example: a 640 by 480 size reads "640 x 480". Unlike getResolution, this method does no
		// range check.
		final IUVCCamera.Size size = mResolutions.get(index);
		return size.width + " x " + size.height;
	}
}
