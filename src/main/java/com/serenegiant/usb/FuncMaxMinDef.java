/*
 * Holds one control's range (min, max, default) and current value, with an optional second
 * extended set of the same four values and an enabled flag, and carries them across a Parcel. The
 * constructor used decides `extended`: the eight-value form sets it true, the four-value form sets
 * it false and zeroes the extended values. The Parcel constructor reads values in exactly the
 * order `writeToParcel` writes them, so `CREATOR` rebuilds an equal object from a parcel.
 */
package com.serenegiant.usb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class FuncMaxMinDef implements Parcelable {
	public final int min, max, def;
	public final int extMin, extMax, extDef;
	public final boolean extended;
	public int cur, extCur;
	public boolean enabled = true;

	public FuncMaxMinDef(final int min, final int max, final int def, final int cur,
		final int extMin, final int extMax, final int extDef, final int extCur) {

		this.min = min;
		this.max = max;
		this.def = def;
		this.cur = cur;
		this.extMin = extMin;
		this.extMax = extMax;
		this.extDef = extDef;
		this.extCur = extCur;
		extended = true;
	}

	public FuncMaxMinDef(final int min, final int max, final int def, final int cur) {
		this.min = min;
		this.max = max;
		this.def = def;
		this.cur = cur;
		// Extended values are zeroed so they are defined even when unused; `toString` leaves them
		// out whenever `extended` is false.
		this.extCur = extDef = extMax = extMin = 0;
		extended = false;
	}

	public FuncMaxMinDef(final Parcel src) {
		// The read order must match `writeToParcel` value for value: `enabled` sits between
		// `extDef` and `cur`, so moving it on either side alone would shift every later value.
		extended = src.readInt() != 0;
		min = src.readInt();
		max = src.readInt();
		def = src.readInt();
		extMin = src.readInt();
		extMax = src.readInt();
		extDef = src.readInt();
		enabled = src.readInt() != 0;
		cur = src.readInt();
		extCur = src.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Extended objects print two bracketed groups, such as
		// `FuncMaxMinDef(min=0,max=10,def=5,cur=3)(min=0,max=0,def=0,cur=0)`; plain objects print
		// only the first.
		return extended
			? String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,cur=%d)(min=%d,max=%d,def=%d,cur=%d)", min, max, def, cur, extMin, extMax, extDef, extCur)
			: String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,cur=%d)", min, max, def, cur);
	}

	@Override
	public void writeToParcel(final Parcel dst, final int flags) {
		dst.writeInt(extended ? 1 : 0);
		dst.writeInt(min);
		dst.writeInt(max);
		dst.writeInt(def);
		dst.writeInt(extMin);
		dst.writeInt(extMax);
		dst.writeInt(extDef);
		dst.writeInt(enabled ? 1 : 0);
		dst.writeInt(cur);
		dst.writeInt(extCur);
	}

	public static final Parcelable.Creator<FuncMaxMinDef> CREATOR = new Parcelable.Creator<FuncMaxMinDef>() {
		@Override
		public FuncMaxMinDef createFromParcel(final Parcel source) {
			return new FuncMaxMinDef(source);
		}

		@Override
		public FuncMaxMinDef[] newArray(final int size) {
			return new FuncMaxMinDef[size];
		}
	};
}
