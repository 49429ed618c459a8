/*
 * Carries a texture's id, target and format as three ints through a Parcel, so a texture handle
 * can be passed to another process. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.serenegiant.glutils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 別プロセスにテクスチャを受け渡すためにParcelableにするためのテクスチャラッパークラス
 */
public class TextureWrapper implements Parcelable {
	public final int textureId;
	public final int textureTarget;
	public final int textureFormat;

	/**
	 * Reads the ints in the same order writeToParcel writes them: id, then target, then format.
	 */
	protected TextureWrapper(@NonNull final Parcel in) {
		textureId = in.readInt();
		textureTarget = in.readInt();
		textureFormat = in.readInt();
	}

	public static final Creator<TextureWrapper> CREATOR = new Creator<TextureWrapper>() {
		@Override
		public TextureWrapper createFromParcel(Parcel in) {
			return new TextureWrapper(in);
		}

		@Override
		public TextureWrapper[] newArray(int size) {
			return new TextureWrapper[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(textureId);
		dest.writeInt(textureTarget);
		dest.writeInt(textureFormat);
	}

}
