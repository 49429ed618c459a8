/*
 * Stand-in for the kankan wheel widget, which no package registry serves: a tap on a wheel item.
 */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
