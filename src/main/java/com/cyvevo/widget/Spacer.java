/*
 * ImageView sized by its drawable's intrinsic size plus padding, at least its suggested minimum.
 * It skips drawing entirely while willNotDraw is set, so it can hold space invisibly.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class Spacer extends ImageView {

	public Spacer(final Context context) {
		this(context, null);
	}

	public Spacer(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Spacer(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(final Canvas canvas) {
		if (!willNotDraw()) {
			super.draw(canvas);
		}
	}

	/**
	 * Unlike View.getDefaultSize, AT_MOST returns the smaller of the wanted size and the limit:
	 * wanted 48 with AT_MOST 100 gives 48, EXACTLY 100 gives 100, and UNSPECIFIED gives 48.
	 */
	private static int getDefaultSize2(final int size, final int measureSpec) {
		int result = size;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.EXACTLY: {
				result = specSize;
				break;
			}
			case MeasureSpec.AT_MOST: {
				result = Math.min(size, specSize);
				break;
			}
			case MeasureSpec.UNSPECIFIED: {
				result = size;
			}
		}
		return result;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int min_w = 0;
		int min_h = 0;
		final Drawable dr = getDrawable();
		if (dr != null) {
			min_w = dr.getIntrinsicWidth();
			min_h = dr.getIntrinsicHeight();
		}
		// Padding is added even without a drawable, so an empty spacer measures to its padding or
		// its minimum, whichever is larger.
		min_w += getPaddingLeft() + getPaddingRight();
		min_h += getPaddingTop() + getPaddingBottom();

		min_w = Math.max(min_w, getSuggestedMinimumWidth());
		min_h = Math.max(min_h, getSuggestedMinimumHeight());

		setMeasuredDimension(getDefaultSize2(min_w, widthMeasureSpec), getDefaultSize2(min_h, heightMeasureSpec));
	}
}
