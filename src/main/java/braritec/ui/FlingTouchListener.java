package braritec.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Generic listener for fling touch on the parent view
 * 
 */
public class FlingTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	/**
	 * Custom gesture detector
	 * 
	 */
	private final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean onDown(final MotionEvent e) {
			// Returning true on down is required, otherwise GestureDetector drops the gesture and
			// onFling never fires.
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean onFling(	final MotionEvent e1,
								final MotionEvent e2,
								final float xVelocity,
								final float yVelocity) {
			final float xDiff = e2.getX() - e1.getX();
			final float yDiff = e2.getY() - e1.getY();

			// Horizontal swipes only: more than 100 px along x, more than along y, and faster than
			// 100 px/s.
			if ((Math.abs(xDiff) > Math.abs(yDiff))
					&& (Math.abs(xDiff) > 100.0F)
					&& (Math.abs(xVelocity) > 100.0F)) {
				if (xDiff > 0.0F) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            context associated
	 */
	public FlingTouchListener(final Context context) {
		gestureDetector = new GestureDetector(context,
				new FlingGestureListener());
	}

	/**
	 * Called when a swipe to left is detected.
	 */
	public void onSwipeLeft() {
		// Subclasses must override both swipe methods, because a swipe on this base class throws.
		throw new NullPointerException();
	}

	/**
	 * Called when a swipe to right is detected.
	 */
	public void onSwipeRight() {
		throw new NullPointerException();
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// The result is true for every down, so the view keeps receiving the gesture.
		return gestureDetector.onTouchEvent(event);
	}
}
