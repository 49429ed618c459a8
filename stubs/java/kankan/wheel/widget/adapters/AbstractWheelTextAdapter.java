/*
 * Stand-in for the kankan wheel widget, which no package registry serves: an adapter whose items
 * are lines of text given by getItemText.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected final Context context;
	private final DataSetObservable mObservable = new DataSetObservable();
	private int mTextSize = 24;

	protected AbstractWheelTextAdapter(final Context context) {
		this.context = context;
	}

	/** @param textSize in pixels */
	public void setTextSize(final int textSize) {
		mTextSize = textSize;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(final int index, final View convertView, final ViewGroup parent) {
		// Any index is passed to getItemText; the real adapter returns null outside 0 to count-1.
		final TextView view = convertView instanceof TextView ? (TextView)convertView : new TextView(context);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		view.setTextColor(0xff000000);
		view.setGravity(Gravity.CENTER);
		view.setText(getItemText(index));
		return view;
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	/** tells the wheels that show this adapter that the items changed */
	protected void notifyDataChangedEvent() {
		mObservable.notifyChanged();
	}
}
