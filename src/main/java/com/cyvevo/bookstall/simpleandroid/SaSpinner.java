/*
 * A Spinner that, when its width is bounded by AT_MOST, shrinks to fit the currently selected item
 * plus a fixed offset instead of keeping the width the base class measures.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import com.cyvevo.bookstall.R;

public class SaSpinner extends Spinner {

	private int mOffset;

	public SaSpinner(Context context) {
		super(context);
		init(context);
	}

	public SaSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SaSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SaSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
		init(context);
	}

	private void init(Context context) {
		mOffset = context.getResources().getDimensionPixelSize(R.dimen.sa_spinner_offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int mode = MeasureSpec.getMode(widthMeasureSpec);
		// EXACTLY and UNSPECIFIED widths keep the base measurement; under AT_MOST the fitted width
		// is still capped by the spec size.
		if (mode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(Math.min(getMeasureWidth(), MeasureSpec.getSize(widthMeasureSpec)),
					getMeasuredHeight());
		}
	}

	int getMeasureWidth() {
		int width;
		// Falls back to the base class's measured width when there is no adapter, nothing is
		// selected (position below 0), or the adapter returns no view.
		if (getAdapter() == null) {
			width = getMeasuredWidth();
		} else {
			int position = getSelectedItemPosition();
			if (position < 0) {
				width = getMeasuredWidth();
			} else {
				int widthMesureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				View viewForMeasure = null;
				// Passing null as the recycled view makes the adapter build a fresh view, which is
				// measured with UNSPECIFIED specs so it reports its natural width.
				viewForMeasure = getAdapter().getView(position, viewForMeasure, SaSpinner.this);
				if (viewForMeasure == null) {
					width = getMeasuredWidth();
				} else {
					viewForMeasure.measure(widthMesureSpec, heightMeasureSpec);
					width = viewForMeasure.getMeasuredWidth() + mOffset;
				}
			}
		}
		return width;
	}
}
