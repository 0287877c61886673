/*
 * Intercepts the finger lift on a TextView that uses this movement method. The touch point is
 * turned into a character offset, and the first URLSpan covering that offset goes to the listener.
 * Touches off a link, and every other action, are handled by LinkMovementMethod.
 */
package com.cyvevo.opds.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that hands the URL of a tapped link to its listener instead of opening it.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

	public interface OnCustomLinkMovementMethodListener {
		void onCustomLinkClicked(TextView textView, String link);
	}

	private final OnCustomLinkMovementMethodListener mListener;

	public CustomLinkMovementMethod(OnCustomLinkMovementMethodListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Turns view coordinates into layout coordinates by subtracting padding and adding
			// scroll. For example, a tap at x=50 with left padding 10 and no scroll is layout
			// x=40.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			// When spans overlap, only the first is reported. Returning true keeps the base class
			// from also acting on the link.
			if (links.length != 0) {
				mListener.onCustomLinkClicked(widget, links[0].getURL());
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
