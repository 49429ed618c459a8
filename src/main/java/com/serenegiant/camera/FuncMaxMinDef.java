/*
 * Holds an integer range (min, max, default) with a current value and an enabled flag, plus an
 * optional second range that is used only when hasSecond is true. The percent methods map a value
 * onto its range as 0 to 100. Each *2 percent method falls back to the first range when there is
 * no second one. Instances cross process boundaries as a Parcel: writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.serenegiant.camera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class FuncMaxMinDef implements Parcelable {
	public final int min, max, def;

	/**
	 * Fixed by the constructor used: the three- and four-argument forms set it false, the six- and
	 * eight-argument forms set it true.
	 */
	public final boolean hasSecond;
	public boolean enabled = true;
	public int current, current2;
	public final int min2, max2, def2;
	
	public static int asPercent(final FuncMaxMinDef obj, final int value) {
		int result = 0;
		// Dividing by the absolute span keeps the divisor positive even when max is below min. A
		// zero span returns 0 instead of dividing by zero. Example: min=-10, max=10, value=5 gives
		// (5+10)*100/20 = 75. The result is not clamped, so values outside the range give a result
		// below 0 or above 100.
		final float abs = Math.abs(obj.max - obj.min);
		if (abs > 0)
			result = (int)((value - obj.min) * 100.0f / abs);
		return result;
	}

	public static int asPercent2(final FuncMaxMinDef obj, final int value) {
		// Without a second range, value is measured against min and max instead of min2 and max2.
		if (!obj.hasSecond) return asPercent(obj, value);
		int result = 0;
		final float abs = Math.abs(obj.max2 - obj.min2);
		if (abs > 0)
			result = (int)((value - obj.min2) * 100.0f / abs);
		return result;
	}

	public int currentPercent() {
		return asPercent(this, current);
	}

	public int currentPercent2() {
		if (!hasSecond) return currentPercent();
		return asPercent2(this, current2);
	}

	public int defPercent() {
		return asPercent(this, def);
	}

	public int defPercent2() {
		if (!hasSecond) return defPercent();
		return asPercent2(this, def2);
	}

	public FuncMaxMinDef(final int min, final int max, final int def) {
		this.min = min;
		this.max = max;
		this.def = def;
		// current is not set here, so it keeps the int default of 0. The second-range fields are
		// zeroed, and hasSecond is false.
		this.min2 = this.max2 = this.def2 = this.current2 = 0;
		this.hasSecond = false;
	}

	public FuncMaxMinDef(final int min, final int max, final int def, final int current) {
		this.min = min;
		this.max = max;
		this.def = def;
		this.current = current;
		this.min2 = this.max2 = this.def2 = this.current2 = 0;
		this.hasSecond = false;
	}

	public FuncMaxMinDef(final int min1, final int max1, final int def1, final int min2, final int max2, final int def2) {
		this.min = min1;
		this.max = max1;
		this.def = def1;
		this.min2 = min2;
		this.max2 = max2;
		this.def2 = def2;
		this.current = this.current2 = 0;
		this.hasSecond = true;
	}

	public FuncMaxMinDef(final int min1, final int max1, final int def1, final int current1, final int min2, final int max2, final int def2, final int current2) {
		this.min = min1;
		this.max = max1;
		this.def = def1;
		this.current = current1;
		this.min2 = min2;
		this.max2 = max2;
		this.def2 = def2;
		this.current2 = current2;
		this.hasSecond = true;
	}

	public FuncMaxMinDef(Parcel in) {
		// Reads ten ints in exactly the order writeToParcel writes them. Booleans arrive as 0 or
		// non-zero.
		hasSecond = in.readInt() != 0;
		min = in.readInt();
		max = in.readInt();
		def = in.readInt();
		min2 = in.readInt();
		max2 = in.readInt();
		def2 = in.readInt();
		enabled = in.readInt() != 0;
		current = in.readInt();
		current2 = in.readInt();
	}

	public static final Creator<FuncMaxMinDef> CREATOR = new Creator<FuncMaxMinDef>() {
		@Override
		public FuncMaxMinDef createFromParcel(Parcel in) {
			return new FuncMaxMinDef(in);
		}

		@Override
		public FuncMaxMinDef[] newArray(int size) {
			return new FuncMaxMinDef[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		if (!hasSecond) {
			return String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,cur=%d)", min, max, def, current);
		} else {
			return String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,cur=%d)(min=%d,max=%d,def=%d,cur=%d)",
				min, max, def, current, min2, max2, def2, current2);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the wire format read back by the Parcel constructor. Changing one
		// side alone shifts every later field.
		dest.writeInt(hasSecond ? 1 : 0);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeInt(def);
		dest.writeInt(min2);
		dest.writeInt(max2);
		dest.writeInt(def2);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(current);
		dest.writeInt(current2);
	}
}
