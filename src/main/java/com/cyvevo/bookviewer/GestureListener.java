/*
 * Callback contract for touch input: taps, presses, scroll start, scroll and scroll end, flings,
 * pinch scaling, and idle. Each callback receives the GestureDetector reporting it, with positions
 * in integer pixels. The contract also asks the listener for its width and height, and receives
 * finished android.gesture shapes through onGesturePerformed.
 */
package com.cyvevo.bookviewer;

import android.gesture.Gesture;

public interface GestureListener {

	void onShowPress(GestureDetector gestureDetector, int x, int y);
	boolean onSingleTap(GestureDetector gestureDetector, int x, int y);
	boolean onDoubleTap(GestureDetector gestureDetector, int x, int y);
	boolean onScrollEnd(GestureDetector gestureDetector, int x0, int y0, int x, int y);
	boolean onScrollStart(GestureDetector gestureDetector, int x1, int y1, int x, int y);
	boolean onScroll(GestureDetector gestureDetector, int x1, int y1, int x2, int y2,
			int dx, int dy);
	boolean onFling(GestureDetector gestureDetector, int x1, int y1, int x2, int y2,
			float velocityX, float velocityY);
	boolean onLongPress(GestureDetector gestureDetector, int x, int y);
	boolean onTouchDown(GestureDetector gestureDetector, int x, int y);
	void onTouchIdle(GestureDetector gestureDetector);
	/**
	 * Spans are passed as previous and current pairs along x and y.
	 */
	boolean onScaleBegin(GestureDetector gestureDetector, float pre_span_x,
			float pre_span_y, float cur_span_x, float cur_span_y);
	boolean onScale(GestureDetector gestureDetector, float pre_span_x,
			float pre_span_y, float cur_span_x, float cur_span_y);
	/**
	 * canceled tells whether the scale ended by cancellation rather than normally.
	 */
	void onScaleEnd(GestureDetector gestureDetector, boolean canceled);

	int getWidth();
	int getHeight();

	/**
	 * The user has performed a gesture
	 */
	void onGesturePerformed(Gesture gesture);

}
