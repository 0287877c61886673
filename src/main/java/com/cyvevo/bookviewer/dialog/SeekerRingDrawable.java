/*
 * Draws a seek control as a thin circular arc with a darker progress arc, a thumb image at the
 * current position, and two marker images at the arc's ends. setAngles and the drawable level (0
 * to 10000) give the arc's start, sweep and progress. draw calls updateBounds, which recomputes
 * these values, the arc rectangle and the three images' bounds when is_valid is false. The child
 * images receive this drawable's state through onStateChange, and the thumb's state decides
 * whether the progress arc shows.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.TypedValue;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.Seeker;

public class SeekerRingDrawable extends Drawable implements Seeker.SeekerSectorDrawable {
	
	/**
	 * A 220-pixel square gives an arc radius of 90 pixels and a marker radius of 60 pixels.
	 */
	private static final float TOTAL_SIZE = 110;
	private static final float OUTER_SIZE = 90;
	private static final float INNER_SIZE = 60;
	private static final float MATH_PI = 3.1415926535897932384626433832795028841971694f;
	
	private static final int INACTIVE_COLOR = 0xFFA4A19A;
	private static final int PROGRESS_COLOR = 0xFF676566;
	
	/**
	 * One paint serves both arcs, and draw sets its color before each arc.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable mThumb, mDrawPos, mDrawNeg;
	private final RectF mBounds = new RectF();
	
	private boolean is_valid;
	/**
	 * mStateful holds isStateful's answer, and mHaveStateful records that it was already computed.
	 */
	private boolean mStateful, mHaveStateful;
	private float angleFrom, angleSweep, angleProgress, angleTotal = 360, anglePadding = 5, angleCenter = 270;
	
	public SeekerRingDrawable(Context context) {
		mPaint.setStyle(Paint.Style.STROKE);
		// The stroke width is 2 dp converted to pixels for the display's density.
		mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));
		Resources res = context.getResources();
		mDrawNeg = res.getDrawable(R.drawable.seeker_ring_neg);
		mDrawPos = res.getDrawable(R.drawable.seeker_ring_pos);
		mThumb = res.getDrawable(R.drawable.seeker_ring_thumb);
		// Gives the child images the initial state before any change arrives.
		onStateChange(getState());
	}
	
	@Override
	public void setAngles(float totalAngle, float paddingAngle, float centerAngle) {
		if (totalAngle < 15) totalAngle = 15;
		if (totalAngle > 360) totalAngle = 360;
		if (paddingAngle < 0) paddingAngle = 0;
		if (paddingAngle * 3 > totalAngle) paddingAngle = totalAngle / 3;
		angleTotal = totalAngle;
		anglePadding = paddingAngle;
		angleCenter = centerAngle;
		is_valid = false;
	}

	@Override
	public void draw(Canvas canvas) {
		updateBounds();
		
		if (mDrawNeg != null) mDrawNeg.draw(canvas);
		if (mDrawPos != null) mDrawPos.draw(canvas);
		
		mPaint.setColor(INACTIVE_COLOR);
		// Draws the full arc in the inactive color, then the progress arc over it from the same
		// start.
		canvas.drawArc(mBounds, angleFrom, angleSweep, false, mPaint);
		
		boolean have_progress = getLevel() > 0;
		if (have_progress) {
			have_progress = true;
			// When the thumb is stateful, progress shows only while the thumb's state holds
			// focused, selected, active or one of the activated attributes; a missing or
			// non-stateful thumb shows progress whenever the level is above zero.
			if (mThumb != null && mThumb.isStateful()) {
				have_progress = false;
				for (int i : mThumb.getState()) {
					if (i == android.R.attr.state_focused || i == android.R.attr.state_selected || i == android.R.attr.state_active
							|| i == android.R.attr.state_activated || i == R.attr.state_activated) {
						have_progress = true;
						break;
					}
				}
			}
			
			if (have_progress) {
				mPaint.setColor(PROGRESS_COLOR);
				canvas.drawArc(mBounds, angleFrom, angleProgress, false, mPaint);
			}
		}
		
		if (mThumb != null) mThumb.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	protected boolean onLevelChange(int level) {
		is_valid = false;
		return true;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		is_valid = false;
	}
	
	@Override
	public boolean isStateful() {
		if (!mHaveStateful) {
			mStateful = (mThumb != null && mThumb.isStateful())
					|| (mDrawNeg != null && mDrawNeg.isStateful())
					|| (mDrawPos != null && mDrawPos.isStateful());
			mHaveStateful = true;
		}
		return mStateful;
	}
	
	@Override
	protected boolean onStateChange(int[] state) {
		boolean r = false;
		if (mThumb != null && mThumb.setState(state)) r = true;
		if (mDrawNeg != null && mDrawNeg.setState(state)) r = true;
		if (mDrawPos != null && mDrawPos.setState(state)) r = true;
		return r;
	}
	
	private void updateBounds() {
		if (!is_valid) {
			float level = getLevel()/10000f;
			angleFrom = angleCenter - angleTotal/2 + anglePadding;
			angleSweep = angleTotal - 2 * anglePadding;
			// Defaults at level 2500 give angleFrom 95, angleSweep 350 and angleProgress 87.5, so
			// the thumb sits at 182.5 degrees.
			angleProgress = angleSweep * level;
			
			Rect rect = getBounds();
			int w = rect.width();
			int h = rect.height();
			float cx = rect.exactCenterX();
			float cy = rect.exactCenterY();
			
			float outer = 0.5f * Math.min(w, h);
			float outer_size = OUTER_SIZE * outer / TOTAL_SIZE;
			float inner_size = INNER_SIZE * outer / TOTAL_SIZE;
			mBounds.set(cx - outer_size, cy - outer_size, cx + outer_size, cy + outer_size);
			// The thumb goes on the arc radius at the progress angle, and the markers go on the
			// inner radius at the start and the end.
			setBounds(mThumb, angleFrom+angleProgress, cx, cy, outer_size);
			setBounds(mDrawNeg, angleFrom, cx, cy, inner_size);
			setBounds(mDrawPos, angleFrom+angleSweep, cx, cy, inner_size);
		}
	}
	
	/**
	 * Centers dr at its intrinsic size on the point dist away from (cx, cy) at angle degrees,
	 * truncated to int; a 20x20 image at angle 0 with center (110, 110) and dist 90 gets bounds
	 * (190, 100, 210, 120).
	 */
	private void setBounds(Drawable dr, float angle, float cx, float cy, float dist) {
		if (dr != null) {
			float tsx = dr.getIntrinsicWidth() * 0.5f;
			float tsy = dr.getIntrinsicHeight() * 0.5f;
			float outerX = cx + dist * FloatMath.cos(MATH_PI*angle/180);
			float outerY = cy + dist * FloatMath.sin(MATH_PI*angle/180);
			dr.setBounds((int)(outerX-tsx), (int)(outerY-tsy), (int)(outerX+tsx), (int)(outerY+tsy));
		}
	}
}
