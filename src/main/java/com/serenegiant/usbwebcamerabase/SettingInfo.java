/*
 * Keeps a static registry of side-menu setting entries, keyed by integer function ID, where each
 * entry pairs its ID with a string resource and an icon resource. collectSettings builds the list
 * shown for a camera. The first fixed entry comes first if the filter accepts it. When a camera is
 * given, four more fixed entries follow, then each registry entry whose ID the camera accepts
 * through checkSupportFlag and the filter passes. The registry hands out shared instances, so
 * setSelected and setChecked change the entry for every holder. Instances are Parcelable: the
 * children come first, then the ID, the two resources and four flags, in the order the Parcel
 * constructor reads them back.
 */
package com.serenegiant.usbwebcamerabase;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.serenegiant.camera.ICamera;
import com.serenegiant.camera.ICameraControl;
import com.serenegiant.widget.ListItemInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingInfo implements ListItemInfo, Parcelable {

	/**
	 * Filled once when the class loads. SparseArray keeps its keys sorted, so the valueAt loop in
	 * collectSettings visits entries by ascending ID.
	 */
	private static final SparseArray<SettingInfo> infos = new SparseArray<>();
	static {
		infos.put(1107296257,
			new SettingInfo(1107296257, StringIds.CAMERA_SETTING_SETTINGS, DrawableIds.ic_menu_settings));
		infos.put(1073741828,
			new SettingInfo(1073741828, StringIds.CAMERA_SETTING_MIRROR, DrawableIds.ic_mirror_normal));
		infos.put(1073741832,
			new SettingInfo(1073741832, StringIds.CAMERA_SETTING_FRAME, DrawableIds.ic_frame_cross));
		infos.put(1107296258,
			new SettingInfo(1107296258, StringIds.CAMERA_SETTING_RESOLUTIONS, DrawableIds.ic_resolution));
		infos.put(1107296260,
			new SettingInfo(1107296260, StringIds.CAMERA_SETTING_FRAME_RATE, DrawableIds.ic_resolution));
		// 露出関係
		infos.put(ICameraControl.CTRL_AE_MODE, new SettingInfo(ICameraControl.CTRL_AE_MODE, StringIds.UVC_FUNC_CTRL_AE, DrawableIds.ic_exposure_aemode));
		infos.put(ICameraControl.CTRL_AE_PRIORITY, new SettingInfo(ICameraControl.CTRL_AE_PRIORITY, StringIds.UVC_FUNC_CTRL_AE_PRIORITY, DrawableIds.ic_exposure_aepriority));
		infos.put(ICameraControl.CTRL_AE_ABS, new SettingInfo(ICameraControl.CTRL_AE_ABS, StringIds.UVC_FUNC_CTRL_AE_ABS, DrawableIds.ic_exposure));
		// フォーカス関係
		infos.put(ICameraControl.CTRL_FOCUS_ABS, new SettingInfo(ICameraControl.CTRL_FOCUS_ABS, StringIds.UVC_FUNC_CTRL_FOCUS_ABS, DrawableIds.ic_focus_manual));
		infos.put(ICameraControl.CTRL_FOCUS_REL, new SettingInfo(ICameraControl.CTRL_FOCUS_REL, StringIds.UVC_FUNC_CTRL_FOCUS_REL, DrawableIds.ic_focus_manual));
		// ズーム関係
		infos.put(ICameraControl.CTRL_ZOOM_ABS, new SettingInfo(ICameraControl.CTRL_ZOOM_ABS, StringIds.UVC_FUNC_CTRL_ZOOM_ABS, DrawableIds.ic_zoom));
		// パン/チルト, ロール関係
		infos.put(ICameraControl.CTRL_PAN_ABS, new SettingInfo(ICameraControl.CTRL_PAN_ABS, StringIds.UVC_FUNC_CTRL_PAN_ABS, DrawableIds.ic_pan));
		infos.put(ICameraControl.CTRL_TILT_ABS, new SettingInfo(ICameraControl.CTRL_TILT_ABS, StringIds.UVC_FUNC_CTRL_TILT_ABS, DrawableIds.ic_tilt));
		infos.put(ICameraControl.CTRL_ROLL_ABS, new SettingInfo(ICameraControl.CTRL_ROLL_ABS, StringIds.UVC_FUNC_CTRL_ROLL_ABS, DrawableIds.ic_roll));
		// 明るさ
		infos.put(ICameraControl.PU_BRIGHTNESS, new SettingInfo(ICameraControl.PU_BRIGHTNESS, StringIds.UVC_FUNC_PU_BRIGHTNESS, DrawableIds.ic_brightness));
		infos.put(ICameraControl.PU_CONTRAST, new SettingInfo(ICameraControl.PU_CONTRAST, StringIds.UVC_FUNC_PU_CONTRAST, DrawableIds.ic_contrast));
		infos.put(ICameraControl.PU_HUE, new SettingInfo(ICameraControl.PU_HUE, StringIds.UVC_FUNC_PU_HUE, DrawableIds.ic_hue));
		infos.put(ICameraControl.PU_SATURATION, new SettingInfo(ICameraControl.PU_SATURATION, StringIds.UVC_FUNC_PU_SATURATION, DrawableIds.ic_saturation));
		infos.put(ICameraControl.PU_SHARPNESS, new SettingInfo(ICameraControl.PU_SHARPNESS, StringIds.UVC_FUNC_PU_SHARPNESS, DrawableIds.ic_sharpness));
		infos.put(ICameraControl.PU_GAMMA, new SettingInfo(ICameraControl.PU_GAMMA, StringIds.UVC_FUNC_PU_GAMMA, DrawableIds.ic_gamma));
		// ホワイトバランス
		infos.put(ICameraControl.PU_WB_TEMP, new SettingInfo(ICameraControl.PU_WB_TEMP, StringIds.UVC_FUNC_PU_WB_TEMP, DrawableIds.ic_whiteblance));
		infos.put(ICameraControl.PU_WB_COMPO, new SettingInfo(ICameraControl.PU_WB_COMPO, StringIds.UVC_FUNC_PU_WB_COMPO, DrawableIds.ic_whiteblance));
		// ゲイン
		infos.put(ICameraControl.PU_GAIN, new SettingInfo(ICameraControl.PU_GAIN, StringIds.UVC_FUNC_PU_GAIN, DrawableIds.ic_gain));
	}

	/**
	 * Returns the shared registry instance, or null for an ID that was never registered.
	 */
	public static SettingInfo getInfo(final int func) {
		return infos.get(func);
	}

	/**
	 * Adds the entry only when it is registered and the matcher accepts it, and sets the selected
	 * flag only in that case. Returns the registry entry even when it was not added, and null for
	 * an unregistered ID.
	 */
	private static SettingInfo addIfMatch(
		@NonNull final List<SettingInfo> list,
		final int func, final boolean selected,
		final SettingFilter matcher) {

		final SettingInfo info = infos.get(func);
		if ((info != null) && matcher.test(info)) {
			list.add(info);
			info.setSelected(selected);
		}
		return info;
	}

	/**
	 * With a null camera the result holds at most the first fixed entry. The matcher is called for
	 * every registered candidate, so it must be non-null whenever a candidate exists.
	 */
	@NonNull
	public static List<SettingInfo> collectSettings(
		@Nullable final ICamera camera,
        final SettingFilter matcher) {

		final List<SettingInfo> list = new ArrayList<SettingInfo>();
		addIfMatch(list, 1107296257, true, matcher);
		if (camera != null) {
			addIfMatch(list, 1073741828, false, matcher);
			addIfMatch(list, 1073741832, true, matcher);
			addIfMatch(list, 1107296258, true, matcher);
			addIfMatch(list, 1107296260, true, matcher);
			// Entries added in this loop do not have setSelected called here, so they keep
			// whatever selected value the shared instance already holds.
			for (int i = 0, n = infos.size(); i < n; i++) {
				final SettingInfo info = infos.valueAt(i);
				// Support is decided per entry by checkSupportFlag with that entry's ID. For
				// example, a camera that only reports the brightness ID, with an accept-all
				// filter, adds just that entry in this loop.
				if (camera.checkSupportFlag(info.func) && matcher.test(info)) {
					list.add(info);
				}
			}
		}
		return list;
	}

	public String getName(Context context) {
		return context.getString(nameRes);
	}

	/**
	 * Returns a copy, so the caller can change the list without changing this entry's children.
	 */
	public synchronized List<SettingInfo> getChildren() {
		return new ArrayList<>(children);
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}

	public synchronized boolean hasChildren() {
		return children.size() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 機能ID
	 */
    public final int func;
	/**
	 * 名前のリソースID
	 */
	public final int nameRes;
	/**
	 * アイコン用のresource ID
	 */
	public final int iconRes;
	/**
	 * 選択可能か
	 */
	private boolean enabled;
	/**
	 * 選択されているか
	 */
	private boolean selected;
	/**
	 * 予約されているか(未使用)
	 */
	private boolean reserved;
	/**
	 * 切り替え可能な場合のチェック状態
	 */
	private boolean checked;

	private final List<SettingInfo> children;

	/**
	 * A new entry starts enabled and unselected with no children. The reserved and checked flags
	 * keep their default of false.
	 */
	public SettingInfo(final int func, @StringRes final int nameRes, @DrawableRes final int iconRes) {
		children = new ArrayList<>();
		this.func = func;
		this.nameRes = nameRes;
		this.iconRes = iconRes;
		this.enabled = true;
		this.selected = false;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Reordering either method
	 * shifts every following value.
	 */
	protected SettingInfo(Parcel in) {
		children = in.createTypedArrayList(CREATOR);
		func = in.readInt();
		nameRes = in.readInt();
		iconRes = in.readInt();
		selected = in.readInt() != 0;
		enabled = in.readInt() != 0;
		reserved = in.readInt() != 0;
		checked = in.readInt() != 0;
	}

	@NonNull
	@Override
	public String toString() {
		// %08x prints func as eight hex digits. For example, 255 prints as 000000ff.
		return String.format("SettingInfo(func=%08x)", func);
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeList(children);
		dest.writeInt(func);
		dest.writeInt(nameRes);
		dest.writeInt(iconRes);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(reserved ? 1 : 0);
		dest.writeInt(checked ? 1 : 0);
	}

	public static final Creator<SettingInfo> CREATOR = new Creator<SettingInfo>() {
		@Override
		public SettingInfo createFromParcel(Parcel in) {
			return new SettingInfo(in);
		}

		@Override
		public SettingInfo[] newArray(int size) {
			return new SettingInfo[size];
		}
	};

	/**
	 * Predicate used by collectSettings and addIfMatch. Returning false leaves the entry out of
	 * the list.
	 */
	public interface SettingFilter {
		public boolean test(final SettingInfo info);
	}
}
