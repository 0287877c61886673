/*
 * Draws a seek control as a ring-shaped band with rounded ends, a shaded fill over the part past
 * the current position, and a thumb image at that position. setAngles places the band around the
 * circle, the drawable level (0 to 10000) picks the position along it, and the bounds set its
 * size. The setters and callbacks only clear is_valid. draw calls buildPaths, which recomputes
 * both paths, the gradient shader and the thumb bounds when that flag is false, then clips, fills,
 * strokes and draws the thumb in that order.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.Seeker;

public class SeekerDiskDrawable extends Drawable implements Seeker.SeekerSectorDrawable {
	
	/**
	 * buildPaths scales OUTER_SIZE and INNER_SIZE by half the shorter bounds side over TOTAL_SIZE,
	 * so a 304-pixel square gives radii of 105 and 98 pixels.
	 */
	private static final float TOTAL_SIZE = 152;
	private static final float OUTER_SIZE = 105;
	private static final float INNER_SIZE = 98;
	private static final float MATH_PI = 3.1415926535897932384626433832795028841971694f;
	
	private static final int BRODER_COLOR = 0xAAB1A8A7;
	private static final int[] BG_COLORS = new int[] { 0x80000000, 0x45000000, 0xA0000000 };
	/**
	 * Stops are fractions of the outer radius: 0.93333334 is 98/105, the inner edge, and 0.9666667
	 * is the midline, so the three colors span just the band's width.
	 */
	private static final float[] BG_COLOR_POSITIONS = new float[] { 0.93333334f, 0.9666667f, 1 };
	/**
	 * Degrees that each rounded end cap reaches past its arc end.
	 */
	private static final float ROUND_ANGLE = 5;
	
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable mThumb;
	private final RectF mOuterBounds = new RectF();
	private final RectF mInnerBounds = new RectF();
	
	private final Path mBorderPath = new Path();
	private final Path mBgPath = new Path();
	private boolean is_valid;
	
	private float angleTotal = 360, anglePadding = 5, angleCenter = 270;
	
	public SeekerDiskDrawable(Context context) {
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(BRODER_COLOR);
		
		
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(BRODER_COLOR);
		
		Resources res = context.getResources();
		mThumb = res.getDrawable(R.drawable.seeker_disk_thumb);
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
		buildPaths();
		
		canvas.save();
		// Clipping to the outline keeps the fill, which overshoots the band end by ROUND_ANGLE,
		// inside the rounded cap.
		canvas.clipPath(mBorderPath);
		canvas.drawPath(mBgPath, mBgPaint);
		canvas.restore();
		
		// The border is stroked after the fill so the outline stays on top, and the thumb goes
		// last.
		canvas.drawPath(mBorderPath, mBorderPaint);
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
	
	private void buildPaths() {
		if (!is_valid) {
			float level = getLevel()/10000f;
			// Defaults at level 5000: start = 270 - 180 + 5 = 95, sweep = 350, sweepa = sweepb =
			// 175, so the fill begins and the thumb sits at 270 degrees.
			float start = angleCenter - angleTotal/2 + anglePadding;
			float sweep = angleTotal - 2 * anglePadding;
			float sweepa = sweep * level;
			float sweepb = sweep - sweepa;
			
			Rect rect = getBounds();
			int w = rect.width();
			int h = rect.height();
			float cx = rect.exactCenterX();
			float cy = rect.exactCenterY();
			
			float outer = 0.5f * Math.min(w, h);
			float outer_size = OUTER_SIZE * outer / TOTAL_SIZE;
			float inner_size = INNER_SIZE * outer / TOTAL_SIZE;
			mOuterBounds.set(cx - outer_size, cy - outer_size, cx + outer_size, cy + outer_size);
			mInnerBounds.set(cx - inner_size, cy - inner_size, cx + inner_size, cy + inner_size);
			mBorderPath.reset();
			// The outline runs along the outer arc forward, curves as a cap to the inner arc's
			// end, follows the inner arc backward, curves back to the outer start, then closes.
			mBorderPath.arcTo(mOuterBounds, start, sweep, false);
			// The cap's control point lies on the midline radius ROUND_ANGLE degrees past the end,
			// and degrees are turned into radians for FloatMath.
			float outerX = cx + 0.5f * (outer_size+inner_size) * FloatMath.cos(MATH_PI*(start+sweep+ROUND_ANGLE)/180);
			float outerY = cy + 0.5f * (outer_size+inner_size) * FloatMath.sin(MATH_PI*(start+sweep+ROUND_ANGLE)/180);
			float innerX = cx + inner_size * FloatMath.cos(MATH_PI*(start+sweep)/180);
			float innerY = cy + inner_size * FloatMath.sin(MATH_PI*(start+sweep)/180);
			mBorderPath.quadTo(outerX, outerY, innerX, innerY);
			mBorderPath.arcTo(mInnerBounds, start+sweep, -sweep, false);
			outerX = cx + 0.5f * (inner_size+outer_size) * FloatMath.cos(MATH_PI*(start-ROUND_ANGLE)/180);
			outerY = cy + 0.5f * (inner_size+outer_size) * FloatMath.sin(MATH_PI*(start-ROUND_ANGLE)/180);
			innerX = cx + outer_size * FloatMath.cos(MATH_PI*start/180);
			innerY = cy + outer_size * FloatMath.sin(MATH_PI*start/180);
			mBorderPath.quadTo(outerX, outerY, innerX, innerY);
			mBorderPath.close();
			
			mBgPath.reset();
			mBgPath.setFillType(Path.FillType.EVEN_ODD);
			// The fill runs from the current position through the band end plus ROUND_ANGLE, so it
			// reaches into the end cap.
			mBgPath.arcTo(mOuterBounds, start+sweepa, sweepb+ROUND_ANGLE, false);
			mBgPath.arcTo(mInnerBounds, start+sweepa+sweepb+ROUND_ANGLE, -sweepb-ROUND_ANGLE, false);
			mBgPath.close();
			
			mBgPaint.setShader(new RadialGradient(cx, cy, outer_size, BG_COLORS, BG_COLOR_POSITIONS, Shader.TileMode.REPEAT));
			
			if (mThumb != null) {
				// Centers the thumb at its intrinsic size on the midline at the current position,
				// with coordinates truncated to int.
				float tsx = mThumb.getIntrinsicWidth() * 0.5f;
				float tsy = mThumb.getIntrinsicHeight() * 0.5f;
				outerX = cx + 0.5f * (inner_size+outer_size) * FloatMath.cos(MATH_PI*(start+sweepa)/180);
				outerY = cy + 0.5f * (inner_size+outer_size) * FloatMath.sin(MATH_PI*(start+sweepa)/180);
				mThumb.setBounds((int)(outerX-tsx), (int)(outerY-tsy), (int)(outerX+tsx), (int)(outerY+tsy));
			}
		}
	}
}
