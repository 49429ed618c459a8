/*
 * Stand-in for the kankan wheel widget, which no package registry serves. A vertical list of the
 * adapter's items around the current one (setVisibleItems of them, wrapping round when cyclic).
 * Dragging moves the current item and reports the start and end of scrolling; a tap on an item
 * reports its index.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
	private WheelViewAdapter mAdapter;
	private int mVisibleItems = 5;
	private boolean mCyclic;
	private int mCurrentItem;
	private float mLastY;
	private boolean mScrolling;

	public WheelView(final Context context) {
		this(context, null);
	}

	public WheelView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addClickingListener(final OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public void addScrollingListener(final OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void setViewAdapter(final WheelViewAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		rebuild();
	}

	public void setVisibleItems(final int count) {
		mVisibleItems = count;
		rebuild();
	}

	public void setCyclic(final boolean cyclic) {
		mCyclic = cyclic;
		rebuild();
	}

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};

	private void rebuild() {
		removeAllViews();
		final int n = mAdapter != null ? mAdapter.getItemsCount() : 0;
		if (n == 0) return;
		mCurrentItem = Math.max(0, Math.min(n - 1, mCurrentItem));
		for (int i = -mVisibleItems / 2; i <= mVisibleItems / 2; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = ((index % n) + n) % n;
			}
			final boolean exists = (index >= 0) && (index < n) && (mCyclic || (n > 1) || (i == 0));
			final View item = exists ? mAdapter.getItem(index, null, this) : new View(getContext());
			if (exists) {
				final int clicked = index;
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						for (final OnWheelClickedListener listener: mClickingListeners) {
							listener.onItemClicked(WheelView.this, clicked);
						}
					}
				});
			}
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = event.getY();
			mScrolling = false;
		}
		return (event.getActionMasked() == MotionEvent.ACTION_MOVE) && (Math.abs(event.getY() - mLastY) > itemHeight() / 2f);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The current item jumps by whole item heights as the finger passes them, with no
			// fling or animated settling, unlike the library's wheel, which scrolls smoothly and
			// keeps turning after a fling.
			final int steps = (int)((mLastY - event.getY()) / itemHeight());
			if (steps != 0) {
				if (!mScrolling) {
					mScrolling = true;
					for (final OnWheelScrollListener listener: mScrollingListeners) {
						listener.onScrollingStarted(this);
					}
				}
				mLastY -= steps * itemHeight();
				mCurrentItem += steps;
				final int n = mAdapter != null ? mAdapter.getItemsCount() : 0;
				if (mCyclic && (n > 0)) {
					mCurrentItem = ((mCurrentItem % n) + n) % n;
				}
				rebuild();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				mScrolling = false;
				for (final OnWheelScrollListener listener: mScrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private float itemHeight() {
		return Math.max(1, getHeight() / (float)Math.max(1, mVisibleItems));
	}
}
