/*
 * Turns the touch events of a view into horizontal swipe callbacks. onTouch hands each event to a
 * GestureDetector, whose onFling checks the distance and speed of the fling. A passing fling calls
 * onSwipeRight or onSwipeLeft, both empty until a subclass overrides them.
 */
package opg360.de.kickquiz.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that tells of a horizontal fling: override onSwipeLeft() and onSwipeRight().
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// a fling is reported only if its start was taken
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The detector can report a fling without its down event, and then no start point
				// is known.
				if (e1 == null) {
					return false;
				}
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				// The fling counts only if it moves more across than up or down, and both its
				// horizontal distance and its speed pass 100. For example, 150 px across and 40 px
				// down at 300 px/s calls onSwipeRight.
				if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE
						&& Math.abs(velocityX) > SWIPE_VELOCITY) {
					if (distanceX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Because onDown returns true, the detector claims the whole gesture from its first touch.
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}
}
