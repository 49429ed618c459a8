/*
 * Preference whose integer is edited through a text field and increment/decrement buttons bound in
 * onBindView. Every change goes through setValue, which clamps to [mMin, mMax], persists the int
 * and calls notifyChanged so the row is rebound with the new text.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.serenegiant.libandrousbex.R;

/**
 * 整数値を増減ボタンと入力欄で選択して保存するPreference(値はintで保存する)
 * 範囲はXMLのminItemValue/maxItemValueかsetRangeで指定する
 */
public class ItemPickerPreference extends Preference {
	private int mMin = 0, mMax = 100;
	private int mValue;

	public ItemPickerPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemPicker);
		mMin = a.getInt(R.styleable.ItemPicker_minItemValue, mMin);
		mMax = a.getInt(R.styleable.ItemPicker_maxItemValue, mMax);
		a.recycle();
		setWidgetLayoutResource(R.layout.item_picker);
	}

	public void setRange(final int min, final int max) {
		mMin = min;
		mMax = max;
		// Re-clamps the current value, so narrowing the range to 10..20 moves a stored 5 up to 10.
		setValue(mValue);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
		// Restoring falls back to the current mValue when nothing is persisted yet.
		setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer)defaultValue);
	}

	/**
	 * 範囲内に丸めて保存する
	 */
	private void setValue(final int value) {
		// For the default range 0..100, 150 becomes 100 and -5 becomes 0.
		mValue = Math.max(mMin, Math.min(mMax, value));
		persistInt(mValue);
		notifyChanged();
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		final EditText input = (EditText)view.findViewById(R.id.input);
		input.setText(Integer.toString(mValue));
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final android.view.KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						setValue(Integer.parseInt(v.getText().toString().trim()));
					} catch (final NumberFormatException e) {
						// Non-numeric text is replaced with the current value, and nothing is
						// saved.
						v.setText(Integer.toString(mValue));
					}
				}
				// Returning false leaves the editor action to the default handling as well.
				return false;
			}
		});
		view.findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// At mMin the clamp keeps the value unchanged, so repeated presses stop at the
				// bound; increment does the same at mMax.
				setValue(mValue - 1);
			}
		});
		view.findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setValue(mValue + 1);
			}
		});
	}
}
