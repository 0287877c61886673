package com.cyvevo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A version of LinearLayout that prevents parent Layout from scrolling and intercepting events
 * The Scrolling container does not seem to acknowledge android:descendantFocusability="blocksDescendants"
 **/
public class NonDraggableLinearLayout extends LinearLayout {

	public NonDraggableLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public NonDraggableLinearLayout(final Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		final int action = ev.getAction();
		// On each new gesture, ancestors are asked not to intercept the rest of it. Returning
		// false lets the children still receive every event.
		if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
}
