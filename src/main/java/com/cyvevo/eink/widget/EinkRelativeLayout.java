/*
 * A RelativeLayout that can draw a dotted black line, with points two pixels apart, along any of
 * its four edges. The sides come from XML attributes or from drawDotted, and onDraw reads the four
 * flags on every pass.
 */
package com.cyvevo.eink.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cyvevo.bookstall.R;

public class EinkRelativeLayout extends RelativeLayout {

	private Paint mPaint;

	private boolean mDrawDottedLeft= false;
	private boolean mDrawDottedTop= false;
	private boolean mDrawDottedRight= false;
	private boolean mDrawDottedBottom= false;

	public EinkRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Indices are 0 top, 1 left, 2 right, 3 bottom; unset attributes leave a side plain.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EinkRelativeLayout, 0, 0);
			mDrawDottedLeft = a.getBoolean(1, false);
			mDrawDottedRight = a.getBoolean(2, false);
			mDrawDottedTop = a.getBoolean(0, false);
			mDrawDottedBottom = a.getBoolean(3, false);
			a.recycle();
		}
		initPaint();
		// A ViewGroup skips onDraw by default; without this call the dots would never appear.
		setWillNotDraw(false);
	}

	public EinkRelativeLayout(Context context) {
		this(context, null);
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);

	}
	/**
	 * Only stores the flags; the change shows at the next redraw.
	 */
	public void drawDotted(boolean drawDottedLeft,boolean drawDottedTop,boolean drawDottedRight,boolean drawDottedBottom){
		mDrawDottedLeft = drawDottedLeft;
		mDrawDottedTop = drawDottedTop;
		mDrawDottedRight = drawDottedRight;
		mDrawDottedBottom = drawDottedBottom;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Dots are drawn after the layout's own drawing.
		super.onDraw(canvas);
		final int height = getHeight();
		final int width = getWidth();
		// Children are drawn after onDraw, so a child that reaches the edge pixels covers these
		// dots.
		if(mDrawDottedBottom){
			for (int i = 0; i < width; i = i + 2) {
				canvas.drawPoint(i, height - 1, mPaint);
			}
		}
		if(mDrawDottedRight){
			for (int i = 0; i < height; i++) {
				if ((i & 1) == 0) {
					canvas.drawPoint(width - 1, i, mPaint);
				}
			}
		}
		if(mDrawDottedTop){
			for (int i = 0; i < width; i++) {
				if ((i & 1) == 0) {
					canvas.drawPoint(i, 0, mPaint);
				}
			}
		}
		if(mDrawDottedLeft){
			for (int i = 0; i < height; i++) {
				if ((i & 1) == 0) {
					canvas.drawPoint(0, i, mPaint);
				}
			}
		}
	}

}
