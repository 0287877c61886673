/*
 * Draws a filled pie wedge whose sweep follows the drawable's level. onLevelChange maps a level
 * from 0 to 10000 onto an angle between the start and end degrees, and draw fills the wedge from
 * the start angle to that angle inside the bounds. The settings live in SectorState, which is
 * handed out as the ConstantState. Drawables made from a state copy its angles but share its
 * Paint.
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
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SectorDrawable extends Drawable {

   private SectorState mState;
   private RectF frect;
   /**
    * Matches the top of Drawable's level range, so level 10000 means the full sweep.
    */
   private static final float MAX_LEVEL = 10000;

   private SectorDrawable(SectorState rotateState) {
      frect = new RectF();
      // Each drawable gets its own state copy, but the copy shares the source's Paint, so a color
      // filter set on one affects all drawables made from the same state.
      mState = new SectorState(rotateState);
      return;
   }

   public SectorDrawable(Context context) {
      this((SectorState)null);
      return;
   }

   @Override
   public void draw(Canvas canvas) {
      int saveCount = canvas.save();

      Rect bounds = getBounds();
      SectorState st = mState;

      // The float rectangle is reused on each draw instead of being allocated again.
      frect.set(bounds);
      // A zero or negative sweep draws nothing; at level 0 the current angle equals the start
      // angle.
      if (st.mCurrentDegrees > st.mFromDegrees) {
         // useCenter true closes the arc through the center, which makes a pie slice rather than a
         // ring segment.
         canvas.drawArc(frect, st.mFromDegrees, st.mCurrentDegrees - st.mFromDegrees, true, st.mPaint);
      }

      canvas.restoreToCount(saveCount);
      return;
   }

   @Override
   public int getChangingConfigurations() {
      return super.getChangingConfigurations() | mState.mChangingConfigurations;
   }

   @Override
   public void setAlpha(int alpha) {
      mState.mAlpha = alpha;
      invalidateSelf();
      return;
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
      mState.mPaint.setColorFilter(cf);
      invalidateSelf();
      return;
   }

   @Override
   public int getOpacity() {
      Paint p = mState.mPaint;
      // Opacity is judged from the paint alone: alpha 0 is transparent and 255 is opaque, but any
      // transfer mode or any other alpha counts as translucent.
      if (p.getXfermode() == null) {
         final int alpha = p.getAlpha();
         if (alpha == 0) {
            return PixelFormat.TRANSPARENT;
         }
         if (alpha == 255) {
            return PixelFormat.OPAQUE;
         }
      }
      return PixelFormat.TRANSLUCENT;
   }

   @Override
   public boolean getPadding(Rect padding) {
      return false;
   }

   @Override
   public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
      return;
   }

   public boolean isStateful() {
      return false;
   }

   @Override
   protected boolean onStateChange(int[] state) {
      return false;
   }

   @Override
   protected boolean onLevelChange(int level) {
      onBoundsChange(getBounds());
      // MAX_LEVEL is a float, so the ratio is not truncated; level 2500 with the default angles
      // gives 0 + 360 × 0.25 = 90 degrees.
      mState.mCurrentDegrees = mState.mFromDegrees + (mState.mToDegrees - mState.mFromDegrees) * (level / MAX_LEVEL);
      invalidateSelf();
      return true;
   }

   @Override
   protected void onBoundsChange(Rect bounds) {
      invalidateSelf();
      return;
   }

   @Override
   public int getIntrinsicWidth() {
      return 0;
   }

   @Override
   public int getIntrinsicHeight() {
      return 0;
   }

   @Override
   public Drawable.ConstantState getConstantState() {
      // The configuration mask is refreshed before the shared state is handed out, so copies
      // report the same changing configurations.
      mState.mChangingConfigurations = getChangingConfigurations();
      return mState;
   }


   final static class SectorState extends Drawable.ConstantState {

      Paint mPaint;

      int mChangingConfigurations;
      int mAlpha = 255;
      boolean mPivotXRel = true;
      float mPivotX = 0.5f;
      boolean mPivotYRel = true;
      float mPivotY = 0.5f;
      float mFromDegrees = 0.0f;
      float mCurrentDegrees;
      float mToDegrees = 360.0f;

      public SectorState(SectorState source) {
         if (source != null) {
            mPaint = source.mPaint;
            mAlpha = source.mAlpha;
            mPivotXRel = source.mPivotXRel;
            mPivotX = source.mPivotX;
            mPivotYRel = source.mPivotYRel;
            mPivotY = source.mPivotY;
            // A new drawable starts with its current angle at the start angle, so it draws nothing
            // until its level is set.
            mFromDegrees = mCurrentDegrees = source.mFromDegrees;
            mToDegrees = source.mToDegrees;
         }
         else {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         }
         return;
      }

      @Override
      public Drawable newDrawable() {
         return new SectorDrawable(this);
      }

      @Override
      public Drawable newDrawable(Resources res) {
         return new SectorDrawable(this);
      }

      @Override
      public int getChangingConfigurations() {
         return mChangingConfigurations;
      }
   }
}
