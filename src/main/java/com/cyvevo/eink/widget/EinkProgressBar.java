/*
 * A white progress bar made of black blocks, with an optional solid or dotted border on each side.
 * setProgress stores a fraction in [0,1] and invalidates. onDraw clears to white, draws the
 * borders, then fills that fraction of the blocks that fit across the width, and finally whitens a
 * strip at the right edge.
 */
package com.cyvevo.eink.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvevo.bookstall.R;

public class EinkProgressBar extends View {

	/**
	 * Fraction of blocks to fill, kept in [0,1] by setProgress.
	 */
	private float mProgress = 0;
	private Paint mPaint;
	private Paint mWhitePaint;	
	
	/* dotted boolean */
	private boolean mDrawDottedLeft = false;
	private boolean mDrawDottedTop = false;
	private boolean mDrawDottedRight = false;
	private boolean mDrawDottedBottom = false;

	/* line boolean */
	private boolean mDrawLineLeft = false;
	private boolean mDrawLineTop = false;
	private boolean mDrawLineRight = false;
	private boolean mDrawLineBottom = false;
	
	public EinkProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Indices 0 to 3 are the dotted top, left, right and bottom sides, and 4 to 7 are the
			// solid ones in the same order.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EinkProgressBar, 0, 0);
			mDrawDottedLeft = a.getBoolean(1, false);
			mDrawDottedRight = a.getBoolean(2, false);
			mDrawDottedTop = a.getBoolean(0, false);
			mDrawDottedBottom = a.getBoolean(3, false);
			mDrawLineLeft = a.getBoolean(5, false);
			mDrawLineTop = a.getBoolean(4, false);
			mDrawLineRight = a.getBoolean(6, false);
			mDrawLineBottom = a.getBoolean(7, false);
			a.recycle();
		}
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL);
		
		mWhitePaint = new Paint();
		mWhitePaint.setColor(Color.WHITE);
		mWhitePaint.setStyle(Paint.Style.FILL);
	}

	public EinkProgressBar(Context context) {
		this(context, null);
	}
	
	/**
	 * @param progress must be [0,1]
	 */
	public void setProgress(float progress){
		// Values outside [0,1] throw rather than being clamped; a valid value triggers a redraw
		// through invalidate.
		if ((progress<0) || (progress>1)) {
			throw new RuntimeException("progress can be [0,1] only"); 
		}
		this.mProgress = progress;
		this.invalidate();
	}
	
	/**
	 * step = height + height/4
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		final float height = getHeight();
		final float width = getWidth();

		if ((height <0) || (width == 0)) {
			return;
		}
		// On each side a solid line wins over a dotted one when both flags are set.
		if(mDrawLineBottom){
			canvas.drawLine(0, height-1, width-1, height-1, mPaint);
		}else if(mDrawDottedBottom){
			for (int i = 0; i < width; i = i + 2) {
				canvas.drawPoint(i, height - 1, mPaint);
			}
		}
		if(mDrawLineRight){
			canvas.drawLine(width-1, 0, width-1, height-1, mPaint);
		}else if(mDrawDottedRight){
			for (int i = 0; i < height; i++) {
				if ((i & 1) == 0) {
					canvas.drawPoint(width - 1, i, mPaint);
				}
			}
		}
		if(mDrawLineTop){
			canvas.drawLine(0, 0, width-1, 0, mPaint);
		}else if(mDrawDottedTop){
			for (int i = 0; i < width; i++) {
				if ((i & 1) == 0) {
					canvas.drawPoint(i, 0, mPaint);
				}
			}
		}
		if(mDrawLineLeft){
			canvas.drawLine(0, 0, 0, height-1, mPaint);
		}else if(mDrawDottedLeft){
			for (int i = 0; i < height; i++) {
				if ((i & 1) == 0) {
					canvas.drawPoint(0, i, mPaint);
				}
			}
		}
		
		// Blocks are inset by 2 pixels at top, bottom and left unless the bar is 6 pixels tall or
		// less.
		float pad = height <= 6? 0 : 2;
		final float step = height + height/4;
		// The total is width/step, plus one when at least one whole pixel is left over: height 8
		// gives step 10, so width 95 yields 9 + 1 = 10 blocks, and progress 0.5 fills 5.
		final int progressTotalCount = (int) (width/step) + ((int)(width-step*(int)(width/step))>0?1:0);
		final int progressCount = (int)(progressTotalCount*mProgress);
		for (int i = 0; i < progressCount; i++) {
			// Block i spans x from i*step+pad to i*step+height, leaving a gap of height/4 plus pad
			// before the next block.
			canvas.drawRect(0+i*step+pad, pad, height+i*step, height-pad, mPaint);
		}
		/* blank out the right edge so a partial block does not touch the border */
		canvas.drawRect(width-1-pad, 2, width-1, height-2, mWhitePaint);
		
	}


}
