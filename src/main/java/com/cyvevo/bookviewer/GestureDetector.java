/*
 * Turns Android touch events into callbacks on a GestureListener: taps, double taps, show-press,
 * long press, scrolls, flings, two-finger scaling and symbols drawn with the finger. Each call to
 * onTouchEvent first records every pointer's samples into a FingerTrackSet. Each finger has a
 * FingerTrack holding a ten-slot ring of recent points and a growable full path. The event then
 * drives a State machine through setState. Timed decisions and recognized symbols are posted to
 * GestureHandler on the main looper, and the timed ones recheck the state when they fire. Path
 * covariance gives each finger a direction and elongation, which decide whether two fingers scale
 * and whether a stroke is a plain straight swipe rather than a symbol.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cyvevo.books.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * Decodes touch events into relatively large amount of different gestures,
 * including detection of drawn symbols (see {@link GestureListener#onGesturePerformed(Gesture)}).
 */
final class GestureDetector {
   private static final String TAG = "gestures";

   /**
    * Minimum age in milliseconds of the first scaling finger's track before the orientation test
    * may commit to scaling: 200 when scaling is implicitly preferred (no preference and symbol
    * drawing off), 300 when it competes with symbol detection.
    */
   private static final int MIN_SCALE_AGE_NORMAL = 200;
   private static final int MIN_SCALE_AGE_COMPETITIVE = 300;

   /**
    * Used when SCALE is the preferred feature, so scaling commits sooner.
    */
   private static final int MIN_SCALE_AGE_PREFEARED = 100;
   /**
    * Size of each finger's ring of recent samples used for fling velocity; also the initial
    * capacity of the track array.
    */
   private static final int NUM_PAST = 10;
   /**
    * A new ring slot is taken only when a sample is more than this many milliseconds newer or more
    * than 3 px away from the newest slot.
    */
   private static final int MIN_AGE_MILLISECONDS = 5;
   /**
    * Velocity ignores ring samples older than this many milliseconds before the newest one.
    */
   private static final int MAX_AGE_MILLISECONDS = 200;
   /**
    * Initial capacity and growth step of each finger's full-path arrays.
    */
   private static final int NUM_TRACK = 100;

   /**
    * Message codes for GestureHandler; the first three are timers that state changes remove, while
    * MESSAGE_GESTURE carries a finished Gesture object.
    */
   private static final int MESSAGE_SHOW_PRESS = 1;
   private static final int MESSAGE_LONG_PRESS = 2;
   private static final int MESSAGE_DOUBLE_TAP = 3;
   private static final int MESSAGE_GESTURE    = 4;

   /**
    * Touch states; IDLE is between touches and CANCEL ignores input until the next ACTION_UP
    * returns to IDLE.
    */
   static enum State {
      STATE_IDLE,
      STATE_DOWN_SINGLE,
      STATE_DOWN_SHOWN,
      STATE_DOWN_UP_SINGLE,
      STATE_DOWN_MOVE_SINGLE,
      STATE_DOWN_MULTI,
      STATE_SCALING,
      STATE_GESTURING,
      STATE_CANCEL,
   }

   /**
    * Types of features that may be defined as 'preferred' to be performed regardless any conflicts. 
    */
   static enum Feature {
      /** Default value. */
      NONE,
      /** Indicates 'Hold and flash' feature. */
      LONG_PRESS,
      /** Indicates 'Tap on word' feature, which is used also as second click on double-click. */
      DOUBLE_TAP,
      /** Indicates text selection feature. */
      SELECT_TXT,
      /** Indicates 'Move the book page' feature. */
      SCROLL,
      /** Indicates 'Magnification of the book' feature. */
      SCALE,
      /** Indicates the feature of detecting a symbol drawn by the finger. */
      GESTURE,
   }

   /**
    * Used for the main looper and for converting stroke widths from millimetres to pixels.
    */
   private final Context context;
   private final Handler mHandler;
   private final GestureListener mListener;

   /**
    * Per-feature switches; all start enabled and are changed through setFeature.
    */
   private boolean msIsLongpressEnabled;
   private boolean msIsDoubleTapEnabled;
   private boolean msIsSelectTxtEnabled;
   private boolean msIsScrollingEnabled;
   private boolean msIsScalingEnabled;
   private boolean msIsGesturingEnabled;

   /**
    * A preferred feature relaxes its own thresholds: SCALE shortens the scale age and widens the
    * angle tolerance, GESTURE skips the straight-swipe rejection.
    */
   private Feature msPrefearedFeature = Feature.NONE;
   /**
    * When not NONE, only this feature is reported; it is reset to NONE on every transition to IDLE
    * or CANCEL, so it lasts for one touch sequence.
    */
   private Feature msForcedFeature = Feature.NONE;

   private State state;

   /**
    * Timeouts are the system values clamped into fixed ranges; distances are the system values
    * scaled to screen density.
    */
   private final int LONGPRESS_TIMEOUT;
   private final int TAP_TIMEOUT;
   private final int DOUBLE_TAP_TIMEOUT;
   public final int TOUCH_SLOP;
   private final int DOUBLE_TAP_SLOP;
   private final int MIN_FLING_VELOCITY;
   private final int MAX_FLING_VELOCITY;

   /**
    * Pointer ids of the two fingers used for scaling, or -1 when not chosen or lifted.
    */
   private int sclFingerId0 = -1;
   private int sclFingerId1 = -1;
   /**
    * True while a multi-finger touch may still turn into scaling.
    */
   private boolean sclDetecting;
   /**
    * True once onScaleBegin accepted; guarantees exactly one matching onScaleEnd via stopScaling.
    */
   private boolean sclScaleBegin;

   /**
    * Position at the previous single-finger move; NaN means there is no baseline yet, so the next
    * move adds no delta.
    */
   private float msLastMotionX;
   private float msLastMotionY;
   /**
    * Motion not yet reported as whole pixels; only the integer part is passed to scroll callbacks
    * and the fraction carries over.
    */
   private float msAccumulatedMotionY;
   private float msAccumulatedMotionX;
   /**
    * Time of the first tap's release, compared with the next down for double-tap detection.
    */
   private long msUpEventTime;
   /**
    * Time and position of the touch's first down; tap, press and scroll callbacks report this
    * origin.
    */
   private long msDnEventTime;
   private int msDnEventX;
   private int msDnEventY;

   /**
    * Per-pointer tracks of the current touch plus recently finished tracks for drawing.
    */
   private FingerTrackSet tracks = new FingerTrackSet();

   /**
    * Requires a non-null listener; the handler is created before the check, so a null listener
    * still fails with NullPointerException.
    */
   public GestureDetector(Context a_context, GestureListener a_listener) {
      context = a_context;
      mHandler = new GestureHandler(a_context);
      mListener = a_listener;

      if (mListener == null) {
         throw new NullPointerException("OnGestureListener must not be null");
      }
      msIsLongpressEnabled = true;
      msIsDoubleTapEnabled = true;
      msIsSelectTxtEnabled = true;
      msIsScrollingEnabled = true;
      msIsScalingEnabled   = true;
      msIsGesturingEnabled = true;
      msPrefearedFeature   = Feature.NONE;
      msForcedFeature      = Feature.NONE;

      ViewConfiguration configuration = ViewConfiguration.get(a_context);
      // Example: a system tap timeout of 100 ms becomes 150, one of 180 ms stays 180.
      LONGPRESS_TIMEOUT = clampToRange(300, 1000, ViewConfiguration.getLongPressTimeout());
      TAP_TIMEOUT       = clampToRange(150,  250, ViewConfiguration.getTapTimeout());
      DOUBLE_TAP_TIMEOUT= clampToRange(250,  400, ViewConfiguration.getDoubleTapTimeout());

      TOUCH_SLOP  = configuration.getScaledTouchSlop();
      DOUBLE_TAP_SLOP = configuration.getScaledDoubleTapSlop();
      // The system minimum fling speed is doubled, so slower flings report zero velocity.
      MIN_FLING_VELOCITY = configuration.getScaledMinimumFlingVelocity()*2;
      MAX_FLING_VELOCITY = configuration.getScaledMaximumFlingVelocity();

      state = State.STATE_IDLE;
   }

   // array copy utilities {
   private static float[] copyOf(float[] arr, int len) {
      // Result has length len; shorter input is zero-padded (null-padded for the track variant)
      // and longer input is truncated.
      float[] tmp = new float[len];
      System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length)); 
      return tmp;
   }
   private static int[] copyOf(int[] arr, int len) {
      int[] tmp = new int[len];
      System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length)); 
      return tmp;
   }
   private static FingerTrack[] copyOf(FingerTrack[] arr, int len) {
      FingerTrack[] tmp = new FingerTrack[len];
      System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length)); 
      return tmp;
   }
   // } array copy utilities

   private synchronized void setOrigDownEvent(MotionEvent ev) {
      // Null resets the stored down time and position to zero, as done on CANCEL.
      if (ev != null) {
         msDnEventTime = ev.getDownTime();
         msDnEventX = (int)ev.getX();
         msDnEventY = (int)ev.getY();
      } else {
         msDnEventTime = 0;
         msDnEventX = 0;
         msDnEventY = 0;
      }
   }

   /**
    * Each target state performs its own cleanup before assignment. IDLE always flushes tracks to
    * history and aborts scaling, but cancels timers and calls onTouchIdle only when leaving
    * another state, so repeated IDLE requests notify once.
    */
   private void setState(State st) {
      if (st == State.STATE_IDLE) {
         tracks.clear();
         stopScaling(true);
         if (state != State.STATE_IDLE) {
            mHandler.removeMessages(MESSAGE_SHOW_PRESS);
            mHandler.removeMessages(MESSAGE_LONG_PRESS);
            mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
            state = State.STATE_IDLE;
            msForcedFeature      = Feature.NONE;
            mListener.onTouchIdle(this);
         }
      } 
      else if (st == State.STATE_CANCEL) {
         // CANCEL resets everything the touch accumulated, including the motion baseline, so
         // nothing of the interrupted touch leaks into the next one.
         msForcedFeature = Feature.NONE;
         stopScaling(true);
         mHandler.removeMessages(MESSAGE_SHOW_PRESS);
         mHandler.removeMessages(MESSAGE_LONG_PRESS);
         mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
         tracks.clear();
         setOrigDownEvent(null);
         msLastMotionX = Float.NaN;
         msLastMotionY = Float.NaN;
         msAccumulatedMotionY = msAccumulatedMotionX = 0;
         state = State.STATE_CANCEL;
      }
      else if (st == State.STATE_DOWN_SINGLE) {
         stopScaling(true);
         state = State.STATE_DOWN_SINGLE;
      } 
      else if (st == State.STATE_DOWN_MULTI) {
         // Scaling detection starts only when a second finger joins a single-finger touch; other
         // states entering multi-touch cannot scale.
         sclDetecting = state == State.STATE_DOWN_SINGLE 
               || state == State.STATE_DOWN_SHOWN
               || state == State.STATE_DOWN_MOVE_SINGLE;
         state = State.STATE_DOWN_MULTI;
      } 
      else if (st == State.STATE_DOWN_UP_SINGLE) {
         // The completed first tap's track goes to history while the detector waits for a possible
         // second tap.
         tracks.clear();
         stopScaling(true);
         state = State.STATE_DOWN_UP_SINGLE;
      } 
      else if (st == State.STATE_DOWN_SHOWN) {
         // The long-press timer is kept, because long press fires only from DOWN_SHOWN.
         mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
         mHandler.removeMessages(MESSAGE_SHOW_PRESS);
         state = State.STATE_DOWN_SHOWN;
      } 
      else if (st == State.STATE_DOWN_MOVE_SINGLE) {
         // Once the finger moves, no tap, show-press or long press can be reported for this touch.
         mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
         mHandler.removeMessages(MESSAGE_SHOW_PRESS);
         mHandler.removeMessages(MESSAGE_LONG_PRESS);
         state = State.STATE_DOWN_MOVE_SINGLE;
      } 
      else if (st == State.STATE_SCALING) {
         // Detection is finished; MOVE handling keeps reporting onScale through the STATE_SCALING
         // check instead.
         sclDetecting = false;
         state = State.STATE_SCALING;
      } 
      else {
         Log.wtf(TAG, "unknown state: %s", st);
      }
   }

   private static int clampToRange(int min, int max, int val) {
      return val<min ?min :(val>max ?max :val);
   }

   /**
    * Enables the defined feature {@code f}.
    * @param on enabling or disabling.
    */
   public void setFeature(Feature f, boolean on) {
      // NONE has no switch and is ignored.
      switch (f) {
         case LONG_PRESS: msIsLongpressEnabled = on; break;
         case DOUBLE_TAP: msIsDoubleTapEnabled = on; break;
         case SELECT_TXT: msIsSelectTxtEnabled = on; break;
         case SCROLL: msIsScrollingEnabled = on; break;
         case SCALE : msIsScalingEnabled   = on; break;
         case GESTURE:msIsGesturingEnabled = on; break;
      }
   }
   /**
    * @return true if the defined feature {@code f} is enabled 
    */
   public boolean isFeatureEnabled(Feature f) {
      // NONE yields false.
      boolean result = false;
      switch (f) {
         case LONG_PRESS: result = msIsLongpressEnabled; break;
         case DOUBLE_TAP: result = msIsDoubleTapEnabled; break;
         case SELECT_TXT: result = msIsSelectTxtEnabled; break;
         case SCROLL: result = msIsScrollingEnabled; break;
         case SCALE : result = msIsScalingEnabled; break;
         case GESTURE:result = msIsGesturingEnabled; break;
      }
      return result;
   }

   /**
    * Enables the defined feature {@code f} and marks it as preferred.
    */
   public void setFeaturePrefeared(Feature f) {
      // Only one feature is preferred at a time; the new one replaces the previous preference.
      setFeature(f, true);
      msPrefearedFeature = f;
   }
   /**
    * @return the feature which is preferred
    */
   public Feature getFeaturePrefeared() { 
      return msPrefearedFeature;
   }
   /**
    * Defines the feature {@code f} to be forcibly enabled. 
    * @param f the specific gesture feature to be started only
    * @param cancel_current cancels the current touch processing 
    */
   public void setFeatureForced(Feature f, boolean cancel_current) {
      // With cancel_current, the touch goes through CANCEL then IDLE, clearing tracks, timers and
      // scaling and calling onTouchIdle. The forced feature is assigned afterwards because both
      // transitions reset it to NONE.
      if (f == null) f = Feature.NONE;
      if (cancel_current) {
         setState(State.STATE_CANCEL);
         setState(State.STATE_IDLE);
      }
      msForcedFeature = f;
   }
   /** 
    * @return the feature which is forcibly defined. 
    */
   public Feature getFeatureForced() {
      return msForcedFeature;
   }
   /**
    * Cancel tap or double tap and all ways to detect this event
    */
   public void cancelTap() {
      // While pressed, switching to the moving state cancels the tap, show-press and long-press
      // timers, so the release yields no tap. While waiting for a second tap, going idle removes
      // the pending single-tap message.
      if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN) {
         setState(State.STATE_DOWN_MOVE_SINGLE);
      } else if (state == State.STATE_DOWN_UP_SINGLE) {
         setState(State.STATE_IDLE);
      }
   }
   /**
    * Brings a difference of two angles from (-360, 360) into [-180, 180]; example: 350 becomes
    * -10, -200 becomes 160.
    */
   private int normalizeAngle(int angle) {
      return angle < -180 ? angle + 360 : (angle > 180 ? angle - 360 : angle);
   }

   /**
    * abort is passed to onScaleEnd, which is called only if onScaleBegin had accepted.
    */
   private void stopScaling(boolean abort) {
      sclDetecting = false;
      sclFingerId0 = -1;
      sclFingerId1 = -1;
      if (sclScaleBegin) {
         sclScaleBegin = false;
         mListener.onScaleEnd(this, abort);
      }
   }

   /**
    * Must be called only in DOWN_MULTI with detection active. First it picks a finger pair and
    * asks onScaleBegin, then it commits to STATE_SCALING when the two fingers move in roughly
    * opposite directions along one axis. A forced SCALE bypasses the enable switch and commits as
    * soon as onScaleBegin accepts.
    */
   private void tryStartScaling(MotionEvent ev) {
      if (state != State.STATE_DOWN_MULTI || !sclDetecting) {
         throw new IllegalStateException();
      }
      if (msForcedFeature != Feature.SCALE) {
         if (!msIsScalingEnabled) {
            return ; // scaling is disabled
         }
         if (msForcedFeature != Feature.NONE) {
            // another feature is forced
            stopScaling(true);
            return ;
         }
      }
      // backupCount of zero means no finger has been lifted during this touch; a lift ends
      // detection below.
      if (sclDetecting && ev.getPointerCount() >= 2) {
         if (tracks.backupCount == 0 && tracks.aliveCount >= 2) {
            FingerTrack tr0 = null, tr1 = null;
            // Previously chosen fingers whose tracks are gone lose their ids, forcing a new pair
            // search.
            if (sclFingerId0 >= 0) {
               tr0 = tracks.find(sclFingerId0);
               if (tr0 == null) sclFingerId0 = -1;
            }
            if (sclFingerId1 >= 0) {
               tr1 = tracks.find(sclFingerId1);
               if (tr1 == null) sclFingerId1 = -1;
            }
            if (!sclScaleBegin || tr0 == null || tr1 == null) {
               // две точки касания еще не зафиксированы
               for (int ti0 = 0; ti0 < tracks.aliveCount; ti0++) {
                  // Pairs are tried in track order and the first pair where one finger has passed
                  // the touch slop is offered to the listener.
                  for (int ti1 = ti0+1; ti1 < tracks.aliveCount; ti1++) {
                     tr0 = tracks.arr[ti0];
                     tr1 = tracks.arr[ti1];
                     // Fingers must start close to still: example with TOUCH_SLOP 16, a combined
                     // path over 128 px before any pair qualifies abandons scaling for the whole
                     // touch.
                     if (tr0.trackPathLength+tr1.trackPathLength > TOUCH_SLOP*8) {
                        // fingers was moved too mach before they have been united
                        // finger must be near from each other to start scaling
                        stopScaling(true);
                        return ;
                     }
                     if (tr0.trackPathLength >= TOUCH_SLOP || tr1.trackPathLength >= TOUCH_SLOP) {
                        // at least one finger has moved beyond the touch slop
                        boolean on = mListener.onScaleBegin(this, 
                              tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex],
                              tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
                        if (!on) {
                           stopScaling(true);
                           return ;
                        }
                        sclFingerId0 = tr0.id;
                        sclFingerId1 = tr1.id;
                        sclScaleBegin = true;
                        break;
                     }
                  }
               }
               // No finger has moved far enough yet; detection is retried on the next move.
               if (!sclScaleBegin || tr0 == null || tr1 == null) 
                  return ;   // сделали все что могли - ничего не можем больше сделать
            }
            // A forced SCALE commits without the age and angle tests.
            if (msForcedFeature == Feature.SCALE)
               setState(State.STATE_SCALING);

            // Scaling is implicitly preferred when nothing is preferred and symbol drawing cannot
            // compete.
            boolean isPrefeared = msPrefearedFeature == Feature.SCALE || 
                  (msPrefearedFeature == Feature.NONE 
                  && !msIsGesturingEnabled && msForcedFeature != Feature.GESTURE);
               
            // Age measured from the first finger's first sample.
            int elapsed_time = (int)(ev.getEventTime()-tr0.startTime);
            int min_scale_age = msPrefearedFeature == Feature.SCALE 
                  ?MIN_SCALE_AGE_PREFEARED
                  :(isPrefeared 
                     ?MIN_SCALE_AGE_NORMAL
                     :MIN_SCALE_AGE_COMPETITIVE);
            // Unless preferred, each finger's path must be elongated (eigenvalue ratio of at least
            // 5) before its direction is trusted.
            if (elapsed_time >= min_scale_age) {
               tr0.computeOrientation();
               if (isPrefeared || !(tr0.obbInertia < 5)) {
                  tr1.computeOrientation();
                  if (isPrefeared || !(tr1.obbInertia < 5)) {
                     // obbAlpha points along each finger's net motion, so opposite motion gives a
                     // difference near 180. Example: 10 and -175 give 185, normalized to -175,
                     // which is below -135 for the 45 degree tolerance and starts scaling;
                     // preferred scaling allows 60 degrees.
                     int alpha = normalizeAngle((int)tr0.obbAlpha - (int)tr1.obbAlpha);
                     int i = !isPrefeared ?45 :60;
                     if (alpha < i-180 || alpha > 180-i) {
                        setState(State.STATE_SCALING);
                     }
                  }   
               }   
            }   
         } 
         else if (msForcedFeature != Feature.SCALE) {
            // Fewer than two live fingers or a lifted finger ends detection unless scaling is
            // forced.
            stopScaling(true);
         }
      }
   }
   /**
    * Strictly inside a circle of TOUCH_SLOP radius around the finger's first sample.
    */
   private boolean insideScaleTouchSlop(float x, float y, FingerTrack ft) {
      float dx = x-ft.startX;
      float dy = y-ft.startY;
      float dist = dx*dx + dy*dy;
      return dist < TOUCH_SLOP*TOUCH_SLOP;
   }
   /**
    * For each pointer in event order it fetches or creates a track, adds the historical samples
    * with their own times and then the current sample as forced. While a track has only its first
    * point, samples inside the touch slop are dropped so small jitter does not begin the path.
    */
   private void addMovement(MotionEvent ev) {
      // A cancel moves all tracks to history instead of recording the event.
      if ((ev.getAction() & 0xFF) == MotionEvent.ACTION_CANCEL) {
         tracks.clear();
         return ;
      }
      final int historySize = ev.getHistorySize();
      int pointer_count = ev.getPointerCount();
      // start and finish bracket the pass; tracks of fingers absent from this event become backup
      // tracks.
      tracks.start();
      for (int p = 0; p < pointer_count; p++) {
         FingerTrack ft = tracks.next(ev.getPointerId(p));
         
         for (int h = 0; h < historySize; h++) {
            float x = ev.getHistoricalX(p, h);
            float y = ev.getHistoricalY(p, h);
            if (ft.trackSize == 1 && insideScaleTouchSlop(x, y, ft))
               continue;
            ft.addPoint(x, y, (ev.getHistoricalEventTime(h)), false);
         }
         float x = ev.getX(p);
         float y = ev.getY(p);
         if (ft.trackSize == 1 && insideScaleTouchSlop(x, y, ft))
            continue;
         ft.addPoint(x, y, ev.getEventTime(), true);
      } 
      tracks.finish();
   }

   private FingerTrack computeCurrentVelocity(int units) {
      // Only the first live track is used; callers check that exactly one finger took part.
      FingerTrack pointer = tracks.arr[0];
      int[] pastTime = pointer.pastTime;

      int oldestTouchIndex = pointer.pastIndex;
      int numTouches = 1;
      // Unused ring slots hold Integer.MIN_VALUE, so the backward walk stops at them as well as at
      // samples older than 200 ms.
      int minTime = pastTime[pointer.pastIndex] - MAX_AGE_MILLISECONDS;

      while (numTouches < NUM_PAST) {
         final int nextOldestTouchIndex = (oldestTouchIndex + NUM_PAST - 1) % NUM_PAST;
         final long nextOldestTime = pastTime[nextOldestTouchIndex];
         if (nextOldestTime < minTime) { // too old
            break;
         }
         oldestTouchIndex = nextOldestTouchIndex;
         numTouches += 1;
      }
      // With more than three samples the newest one is left out of the average.
      if (numTouches > 3) {
         numTouches -= 1;
      }

      float accumX = 0;
      float accumY = 0;
      float[] pastX = pointer.pastX;
      float[] pastY = pointer.pastY;
      final float oldestX = pastX[oldestTouchIndex];
      final float oldestY = pastY[oldestTouchIndex];
      final int oldestTime = pastTime[oldestTouchIndex];
      // Each later sample's velocity is taken relative to the oldest and folded into a running
      // average that halves the previous value. Example: samples at 0, 10, 20 ms with x 0, 10, 30
      // give 1000 and 1500 px/s with units 1000, averaging 1250.
      for (int i = 1; i < numTouches; i++) {
         final int touchIndex = (oldestTouchIndex + i) % NUM_PAST;
         final int duration = pastTime[touchIndex] - oldestTime;
         if (duration == 0) {
            continue;
         }
         float delta = pastX[touchIndex] - oldestX;
         float velocity = (delta / duration) * units; // pixels per second.
         // A zero accumulator takes the new value directly instead of averaging.
         accumX = accumX == 0 ?velocity :(accumX + velocity)*0.5f;
         delta = pastY[touchIndex] - oldestY;
         velocity = (delta / duration) * units; // pixels per second.
         accumY = accumY == 0 ?velocity :(accumY + velocity)*0.5f;
      }

      // Speeds above the maximum are clamped with sign kept; speeds below the doubled minimum
      // become zero, which suppresses the fling.
      if (Math.abs(accumX) > MAX_FLING_VELOCITY)
         accumX = MAX_FLING_VELOCITY * Math.signum(accumX);
      else if (Math.abs(accumX) < MIN_FLING_VELOCITY)
         accumX = 0;

      if (Math.abs(accumY) > MAX_FLING_VELOCITY)
         accumY = MAX_FLING_VELOCITY * Math.signum(accumY);
      else if (Math.abs(accumY) < MIN_FLING_VELOCITY)
         accumY = 0;

      pointer.xVelocity = accumX;
      pointer.yVelocity = accumY;

      return pointer;
   }

   private boolean tryDetectGesture(){
      // Allowed when GESTURE is forced, or when drawing is enabled and no other feature is forced.
      if (msForcedFeature != Feature.GESTURE 
            && (!msIsGesturingEnabled || msForcedFeature != Feature.NONE)) {
         return false; // gesture detection is not allowed now
      }

      // Both live and lifted fingers count, so a multi-finger symbol drawn with lifts is kept
      // whole.
      if (tracks.aliveCount + tracks.backupCount == 0)
         return false; // no tracks
      float maxPathLength = 0;
      RectF maxTrackRect = null;
      ArrayList<FingerTrack> lst = new ArrayList<FingerTrack>(tracks.aliveCount+tracks.backupCount);
      for (int i = 0; i < tracks.arr.length; i++) {
         FingerTrack tr = tracks.arr[i];
         if (tr != null) {
            lst.add(tr);
            maxPathLength = Math.max(maxPathLength, tr.trackPathLength);
            if (maxTrackRect == null 
                  || maxTrackRect.width()*maxTrackRect.height() 
                        > tr.trackRect.width()*tr.trackRect.height())
               maxTrackRect = tr.trackRect;
         }
      }
      // The longest stroke must reach twice the double-tap slop, so taps and small wiggles are not
      // symbols.
      if (maxPathLength < DOUBLE_TAP_SLOP*2)
         return false;
      // Strokes are ordered by when each finger touched down.
      Collections.sort(lst);
      float min_inertia = 1000;
      // Unless GESTURE is preferred or forced, the strokes are checked for being straight swipes.
      // Computation stops at the first non-monotonic stroke, since the rejection then cannot
      // apply.
      boolean check_inertia = msPrefearedFeature != Feature.GESTURE 
            && msForcedFeature != Feature.GESTURE;
      boolean is_monotonic = true;
      Gesture gesture = new Gesture();
      for (FingerTrack tr : lst) {
         if (check_inertia && is_monotonic) {
            tr.computeOrientation();
            min_inertia = Math.min(min_inertia, tr.obbInertia);
            if (!tr.obbMonotonic) is_monotonic = false;
         }
         ArrayList<GesturePoint> points = new ArrayList<GesturePoint>(tr.trackSize); 
         for (int i=0; i < tr.trackSize; i++) {
            // Path times are stored relative to the track start and are made absolute here.
            points.add(new GesturePoint(tr.trackX[i], 
                  tr.trackY[i], 
                  tr.trackTime[i] + tr.startTime));
         }
         GestureStroke stroke = new GestureStroke(points); 
         gesture.addStroke(stroke);
      }
      // All strokes monotonic with every elongation above 50 means straight swipes, which are left
      // for fling handling.
      if (check_inertia && is_monotonic && min_inertia > 50f) {
         return false;
      }
      // Delivered through the handler, so onGesturePerformed runs after onTouchEvent returns, on
      // the main looper.
      mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GESTURE, gesture));
      return true;
   }

   /**
    * Draws the live strokes, then the finished ones fading out over 750 ms. Returns true if
    * anything was drawn, so a caller can keep redrawing until history is empty.
    */
   public boolean drawGesture(DrawWrapper drawer) {
      boolean result = false;
      if (!msIsGesturingEnabled && msForcedFeature != Feature.GESTURE) { 
         return false;
      }

      // ARGB colours; widths are in millimetres and converted to pixels below, 0.5 mm normally and
      // 1.5 mm when drawing is forced.
      int color = 0xFFFFFF00;
      float width = 00.5f;
      if (msForcedFeature == Feature.GESTURE) {
         width = 01.5f;// FIXME define stroke width
         color = 0xFF00FF00;
      }
      width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 
            width, context.getResources().getDisplayMetrics());
      for (FingerTrack ft : tracks.arr) {
         if (ft !=null) {
            result = true;
            drawer.drawStroke(ft.trackSize, ft.trackX, ft.trackY, color, width);
         }
      }

      // For history tracks startTime holds the finish time written by clear, so age counts from
      // the finger's release.
      long tm = SystemClock.uptimeMillis();
      for (int i = 0; i < tracks.history.size(); i++) {
         FingerTrack ft = tracks.history.get(i);
         // Expired entries are removed in place and the index stepped back so the next entry is
         // not skipped.
         if (ft == null || ft.startTime + 750 < tm) {
            tracks.history.remove(i);
            i--;
            continue;
         }
         result = true;
         // Alpha falls linearly from 255 to 1; example: 375 ms after release gives (1-0.5)*255 =
         // 127.
         int alpha = (int)((1-(tm-ft.startTime)/750f)*0xFF);
         if (alpha > 0xFF) alpha = 0xFF;
         if (alpha < 1) alpha = 1;
         color = (color & 0xFFFFFF) | (alpha << 24);
         drawer.drawStroke(ft.trackSize, ft.trackX, ft.trackY, color, width);
      }

      return result;
   }

   /**
    * Extracts the index of the pointer that went down or up from the action bits.
    */
   @SuppressLint("InlinedApi")
   private int getActionIndex(MotionEvent ev) {
      return (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
   }

   /**
    * Returns true if any listener callback called during this event reported the event as handled.
    */
   public boolean onTouchEvent(MotionEvent ev) {
      final int action = ev.getAction();

      // Samples are recorded before the state logic, so decisions below see this event's points; a
      // cancelled touch records nothing.
      if (state != State.STATE_CANCEL)
         addMovement(ev);
      boolean handled = false;   
      switch (action & MotionEvent.ACTION_MASK) {
      // A new down cancels every pending timer; a pending first tap is resolved here rather than
      // by its message.
      case MotionEvent.ACTION_DOWN:
         mHandler.removeMessages(MESSAGE_SHOW_PRESS);
         mHandler.removeMessages(MESSAGE_LONG_PRESS);
         mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
         // A second down in time and near the first tap is a double tap; CANCEL then ignores the
         // rest of this touch until its release.
         if (msIsDoubleTapEnabled && state == State.STATE_DOWN_UP_SINGLE && isConsideredDoubleTap(ev)) {
            handled |= mListener.onDoubleTap(this, msDnEventX, msDnEventY);
            setState(State.STATE_CANCEL);
         } else if (state == State.STATE_DOWN_UP_SINGLE) {
            // Otherwise the pending tap is delivered as a single tap. Going idle clears the
            // tracks, including this down's sample just recorded, so it is recorded again.
            handled |= mListener.onSingleTap(this, msDnEventX, msDnEventY);
            setState(State.STATE_IDLE);
            addMovement(ev);
         }
         // Long press fires TAP_TIMEOUT + LONGPRESS_TIMEOUT after this down, but only counts if
         // show-press has moved the state to DOWN_SHOWN.
         if (msIsLongpressEnabled && state == State.STATE_IDLE) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_LONG_PRESS, TAP_TIMEOUT+LONGPRESS_TIMEOUT);
         }
         // A fresh touch starts only from IDLE; after a double tap the state is CANCEL and this
         // block is skipped.
         if (state == State.STATE_IDLE) {
            msLastMotionX = ev.getX();
            msLastMotionY = ev.getY();
            msAccumulatedMotionY = msAccumulatedMotionX = 0;
            setOrigDownEvent(ev);
            // Forced scrolling or selection begins scrolling at once with zero offset and skips
            // tap detection.
            if (msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
               handled = mListener.onScrollStart(this, msDnEventX, msDnEventY, 0, 0);
               setState(State.STATE_DOWN_MOVE_SINGLE);
            } else {
               setState(State.STATE_DOWN_SINGLE);
               // Show-press is scheduled relative to the down time, not to when this event is
               // processed.
               mHandler.sendEmptyMessageAtTime(MESSAGE_SHOW_PRESS, ev.getDownTime() + TAP_TIMEOUT);
            }
            handled |= mListener.onTouchDown(this, (int)msLastMotionX, (int)msLastMotionY);
         }
         break;
      case MotionEvent.ACTION_POINTER_DOWN: {
         // While scaling and back to two pointers, the returning finger takes a free id slot and
         // onScaleBegin is called again with both current positions.
         if (state == State.STATE_SCALING) {
            if (ev.getPointerCount() == 2) {
               int id = ev.getPointerId(getActionIndex(ev)); 
               if (sclFingerId0 < 0) {
                  sclFingerId0 = id;
               } else if (sclFingerId1 < 0)
                  sclFingerId1 = id;
               FingerTrack tr0 = null, tr1 = null;
               for (int i = 0; i < tracks.aliveCount; i++) {
                  FingerTrack ft = tracks.arr[i];
                  if (ft.id == sclFingerId0) tr0 = ft;
                  if (ft.id == sclFingerId1) tr1 = ft;
               }
               if (tr0 != null && tr1 != null)
                  mListener.onScaleBegin(this, 
                        tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex],
                        tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
            }
            break;
         }
         // Any single-finger state becomes multi-touch; setState decides whether scaling detection
         // starts.
         if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN
               || state == State.STATE_DOWN_MOVE_SINGLE) {
            setState(State.STATE_DOWN_MULTI);
         }
         if (state == State.STATE_DOWN_MULTI && sclDetecting) 
            tryStartScaling(ev);
         break;
      }
      case MotionEvent.ACTION_POINTER_UP: // & 0xFF00 extracts pointer index
         // While scaling, the lifting finger's id is cleared so onScale pauses until a finger
         // returns.
         if (state == State.STATE_SCALING) {
            int id = ev.getPointerId(getActionIndex(ev)); 
            if (sclFingerId0 == id)
               sclFingerId0 = -1;
            else if (sclFingerId1 == id)
               sclFingerId1 = -1;
         } 
         else if (state == State.STATE_DOWN_MULTI) {
            // During undecided multi-touch a lift ends scaling detection; the touch can then only
            // end as a symbol or nothing.
            stopScaling(true);
            msLastMotionX = Float.NaN;
            msLastMotionY = Float.NaN;
         }
         break;
      // The double-tap timer is kept, since it may have been started by an earlier release.
      case MotionEvent.ACTION_UP:
         mHandler.removeMessages(MESSAGE_SHOW_PRESS);
         mHandler.removeMessages(MESSAGE_LONG_PRESS);
         msLastMotionX = Float.NaN;
         msLastMotionY = Float.NaN;
         msAccumulatedMotionY = msAccumulatedMotionX = 0;
         if (state == State.STATE_DOWN_SHOWN) {
            mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
            // A shown press still counts as a tap if released before TAP_TIMEOUT plus two thirds
            // of LONGPRESS_TIMEOUT; example: 150 and 500 give 483 ms after the down.
            if (msDnEventTime + TAP_TIMEOUT + (2*LONGPRESS_TIMEOUT)/3 > ev.getEventTime()) {
               mListener.onSingleTap(this, msDnEventX, msDnEventY);
            }
            setState(State.STATE_IDLE);
            handled = true;
         } 
         else if (state == State.STATE_DOWN_SINGLE) {
            // A forced feature disables taps, so a quick release just ends the touch.
            if (msForcedFeature != Feature.NONE) {
               setState(State.STATE_IDLE);
               handled = true;
               break;
            }
            // With double tap enabled the tap is held back; MESSAGE_DOUBLE_TAP reports it as
            // single if no second down comes in time.
            if (msIsDoubleTapEnabled) {
               setState(State.STATE_DOWN_UP_SINGLE);
               msUpEventTime = ev.getEventTime();
               mHandler.sendEmptyMessageDelayed(MESSAGE_DOUBLE_TAP, DOUBLE_TAP_TIMEOUT);
            } else {
               handled = mListener.onSingleTap(this, msDnEventX, msDnEventY);
               setState(State.STATE_IDLE);
            }
         } 
         else if (state == State.STATE_DOWN_MOVE_SINGLE || state == State.STATE_DOWN_MULTI) {
            if (msForcedFeature == Feature.NONE) {
               // Symbol detection comes first. Only if no symbol was posted and exactly one finger
               // took part is a fling reported, and only if clamping left a non-zero component.
               if (!tryDetectGesture() && tracks.aliveCount == 1 && tracks.backupCount == 0) {
                  FingerTrack tr = computeCurrentVelocity(1000);
                  if (tr.xVelocity != 0 || tr.yVelocity != 0) 
                     handled = mListener.onFling(this, msDnEventX, msDnEventY, (int) ev.getX(), (int) ev.getY(), 
                           tr.xVelocity, tr.yVelocity);
               }
            } else if (msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
               handled = mListener.onScrollEnd(this, msDnEventX, msDnEventY, 
                     (int) ev.getX(), (int) ev.getY());
            } else {
               // For other forced features only a forced GESTURE can produce anything here.
               tryDetectGesture();
            }
            // Must follow detection: going idle empties the tracks and overwrites their startTime
            // with the finish time.
            setState(State.STATE_IDLE);
         } 
         else if (state == State.STATE_SCALING) {
            // A lift while scaling is a normal end, not an abort.
            stopScaling(false);
            setState(State.STATE_IDLE);
         } else {
            // Remaining states try a symbol and go idle; in CANCEL no tracks are recorded, so this
            // release only returns the detector to IDLE.
            tryDetectGesture();
            setState(State.STATE_IDLE);
         }
         break;
      // An ongoing scale ends normally, undecided detection is aborted, and CANCEL then waits for
      // the next ACTION_UP.
      case MotionEvent.ACTION_CANCEL:
         if (state == State.STATE_SCALING) stopScaling(false);
         else stopScaling(true);
         setState(State.STATE_CANCEL);
         break;
      case MotionEvent.ACTION_MOVE:
         if (state != State.STATE_CANCEL) {
            // Multi-touch keeps trying to start scaling on every move until it commits or gives
            // up.
            if (state == State.STATE_DOWN_MULTI && sclDetecting) 
               tryStartScaling(ev);
            // onScale is also reported while still detecting, once onScaleBegin has fixed both
            // finger ids.
            if (state == State.STATE_SCALING || sclDetecting) {
               // Positions come from each finger's newest ring slot, found by id among live
               // tracks.
               if (ev.getPointerCount() >= 2 && sclFingerId0 >= 0 && sclFingerId1 >= 0) {
                  FingerTrack tr0 = null, tr1 = null;
                  for (int i = 0; i < tracks.aliveCount; i++) {
                     FingerTrack ft = tracks.arr[i];
                     if (ft.id == sclFingerId0) tr0 = ft;
                     if (ft.id == sclFingerId1) tr1 = ft;
                  }
                  if (tr0 != null && tr1 != null)
                     mListener.onScale(this, 
                           tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex],
                           tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
               }
            } else if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN
                  || state == State.STATE_DOWN_MOVE_SINGLE) {
               // Deltas build up from the previous move; a NaN baseline only sets the baseline.
               if (!Float.isNaN(msLastMotionX) && !Float.isNaN(msLastMotionY)) {
                  msAccumulatedMotionX += ev.getX() - msLastMotionX;
                  msAccumulatedMotionY += ev.getY() - msLastMotionY;
               }
               msLastMotionX = ev.getX();
               msLastMotionY = ev.getY();
               int scrollX = (int)msAccumulatedMotionX;
               int scrollY = (int)msAccumulatedMotionY;
               if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN)  {
                  // The squared integer displacement is compared with the squared slop; example
                  // with slop 8: (6, 7) gives 85 > 64 and scrolling starts with that whole offset.
                  int distance = (scrollX * scrollX) + (scrollY * scrollY);
                  if (distance > TOUCH_SLOP*TOUCH_SLOP) {
                     if (msForcedFeature == Feature.NONE
                           || msForcedFeature == Feature.SCROLL
                           || msForcedFeature == Feature.SELECT_TXT) {
                        handled = mListener.onScrollStart(this, msDnEventX, msDnEventY, scrollX, scrollY);
                        handled |= mListener.onScroll(this, msDnEventX, msDnEventY, 
                              (int)msLastMotionX, (int)msLastMotionY, scrollX, scrollY);
                     }
                     // Only the reported whole pixels are removed, keeping the fraction. The state
                     // changes even when a forced feature suppresses the scroll callbacks, so no
                     // tap follows.
                     msAccumulatedMotionX -= scrollX;
                     msAccumulatedMotionY -= scrollY;
                     setState(State.STATE_DOWN_MOVE_SINGLE);
                  }
               } else if (state == State.STATE_DOWN_MOVE_SINGLE) {
                  // Each move reports the whole-pixel part since the last report; example:
                  // accumulated 2.7 reports 2 and keeps 0.7.
                  if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                     if (msForcedFeature == Feature.NONE 
                           || msForcedFeature == Feature.SCROLL
                           || msForcedFeature == Feature.SELECT_TXT) {
                        handled = mListener.onScroll(this, msDnEventX, msDnEventY, 
                              (int)msLastMotionX, (int)msLastMotionY, scrollX, scrollY);
                     }
                     msAccumulatedMotionX -= (float)scrollX;
                     msAccumulatedMotionY -= (float)scrollY;
                  }
               }
            }
         }
         break;
      }
      return handled;
   }

   private boolean isConsideredDoubleTap(MotionEvent secondDown) {
      // Strict time limit from the first release, then a squared-distance test against the first
      // down's position.
      if (secondDown.getEventTime() - msUpEventTime > DOUBLE_TAP_TIMEOUT)
         return false;
      int deltaX = msDnEventX - (int) secondDown.getX();
      int deltaY = msDnEventY - (int) secondDown.getY();
      return deltaX * deltaX + deltaY * deltaY < DOUBLE_TAP_SLOP * DOUBLE_TAP_SLOP;
   }

   /**
    * Runs on the main looper; each timer rechecks the state because the touch may have changed
    * since the message was posted.
    */
   @SuppressLint("HandlerLeak")
   private class GestureHandler extends Handler {
      GestureHandler(Context context) {
         super(context.getMainLooper());
      }

      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case MESSAGE_SHOW_PRESS: {
               // Show-press applies only if the finger is still down and has not moved.
               if (state == State.STATE_DOWN_SINGLE) {
                  mListener.onShowPress(GestureDetector.this, msDnEventX, msDnEventY);
                  setState(State.STATE_DOWN_SHOWN);
               }
               break;
            }
            case MESSAGE_LONG_PRESS: {
               // Long press needs a shown press; if the listener consumes it, CANCEL keeps the
               // release from producing a tap or scroll.
               if (state == State.STATE_DOWN_SHOWN 
                     && mListener.onLongPress(GestureDetector.this, msDnEventX, msDnEventY)) 
                  setState(State.STATE_CANCEL);
               break;
            }
            case MESSAGE_DOUBLE_TAP: {
               // No second down arrived within the double-tap timeout, so the held tap is single.
               if (state == State.STATE_DOWN_UP_SINGLE) {
                  mListener.onSingleTap(GestureDetector.this, msDnEventX, msDnEventY);
                  setState(State.STATE_IDLE);
               }
               break;
            }
            case MESSAGE_GESTURE: {
               mListener.onGesturePerformed((Gesture)msg.obj);
               break;
            }
         }
      }
   }

   /**
    * Layout of arr: tracks of fingers in the latest event occupy [0, aliveCount) in pointer order,
    * fingers lifted during this touch follow in the next backupCount slots, and the rest are null.
    */
   static final class FingerTrackSet {
      int aliveCount;
      int backupCount;
      /**
       * Cursor of the current addMovement pass; start sets it before the first slot.
       */
      int iter;
      FingerTrack[] arr = new FingerTrack[NUM_PAST];
      /**
       * Finished tracks kept only for fading drawing; drawGesture removes expired ones.
       */
      Vector<FingerTrack> history = new Vector<FingerTrack>(NUM_PAST);

      void start() {
         this.iter = -1;
      }

      /**
       * Searches live and lifted tracks alike.
       */
      FingerTrack find(int id) {
         for (FingerTrack tr : arr) {
            if (tr != null && tr.id == id)
               return tr;
         }
         return null;
      }
      /**
       * Returns the track for this pointer at the cursor slot, swapping it forward from later live
       * slots if needed. An unknown id gets a new track inserted there and the later tracks shift
       * right.
       */
      FingerTrack next(int id) {
         ++iter;
         for (int i = iter; i < aliveCount; i++) {
            FingerTrack tr = arr[i];
            if (tr.id == id) {
               if (i != iter) {
                  // move the found track to the current position
                  FingerTrack tmp = arr[iter];
                  arr[iter] = tr;
                  arr[i] = tmp;
               }
               return tr;
            }
         }
         FingerTrack tr = new FingerTrack(id);
         // Grows by four slots when full, so the shift below never drops a track.
         if (arr.length <= aliveCount + backupCount) {
            arr = GestureDetector.copyOf(arr, arr.length + 4);
         }
         for (int j = arr.length-1; j > iter; j--) // so descending
            arr[j] = arr[j-1];
         arr[iter] = tr;
         aliveCount++;
         return tr;
      }
      /**
       * iter becomes the number of pointers in the event; live tracks beyond it belong to lifted
       * fingers and become backup tracks by shrinking aliveCount.
       */
      void finish() {
         ++this.iter;
         if (aliveCount > iter) {
            backupCount += aliveCount - iter;
            aliveCount = iter;
         }
      }
      /**
       * Stamps the finish time into startTime for fading, then moves every track to history.
       */
      void clear() {
         for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
               arr[i].startTime = SystemClock.uptimeMillis(); // set finish time
               history.add(arr[i]);
               arr[i] = null;
            }
         }
         aliveCount = backupCount = 0;
      }
   }

   /**
    * A class contains various information about each finger (pointer)
    * movements collected by {@link GestureDetector}
    */ 
   @SuppressLint("FloatMath")
   public static final class FingerTrack implements Comparable<FingerTrack> {
      /**
       * Pointer id from the MotionEvent; ids may be reused by later fingers, which get new tracks.
       */
      final int id;
      /**
       * Ring of recent samples with pastIndex at the newest; times are milliseconds after
       * startTime.
       */
      final float[] pastX = new float[NUM_PAST];
      final float[] pastY = new float[NUM_PAST];
      final int[] pastTime = new int[NUM_PAST];
      /**
       * Zero means no sample yet, which addPoint uses to start the track; clear later overwrites
       * it with the finish time.
       */
      long startTime; // время касания экарана в милисекундах
      /**
       * First sample position, the centre of the slop circle in addMovement.
       */
      float startX, startY;
      /**
       * Slot of the newest ring sample.
       */
      int pastIndex;
      /**
       * Number of points in the full path arrays.
       */
      int trackSize;
      float[] trackX = new float[NUM_TRACK];
      float[] trackY = new float[NUM_TRACK];
      int[]   trackTime = new int[NUM_TRACK];
      /**
       * Fling velocity in units per second from computeCurrentVelocity.
       */
      float xVelocity;
      float yVelocity;

      /**
       * Bounding box of the full path.
       */
      RectF trackRect = new RectF();

      // oriented bounding box {
      float trackPathLength;
      /**
       * Results of computeOrientation: centroid and covariance of the path points.
       */
      float obbCenterX;
      float obbCenterY;
      float obbCoMat00;
      float obbCoMat01;
      float obbCoMat10;
      float obbCoMat11;
      /**
       * Principal-axis angle in degrees, pointing along the net direction of motion.
       */
      float obbAlpha;
      /**
       * Larger eigenvalue over smaller; high values mean a long thin path, and it is Infinity for
       * perfectly straight diagonal paths whose smaller eigenvalue is zero.
       */
      float obbInertia;
      /**
       * True when motion along the principal axis rarely reverses.
       */
      boolean obbMonotonic;
      // } oriented bounding box
      FingerTrack(int id) {
         // MIN_VALUE marks unused ring slots so the velocity walk stops at them.
         this.id = id;
         Arrays.fill(pastTime, Integer.MIN_VALUE);
      }
      /**
       * Orders by start time, oldest first.
       */
      @Override
      public int compareTo(FingerTrack tr) {
         return startTime > tr.startTime ? 1 : tr.startTime > startTime ?-1 :0;
      }

      /**
       * Returns true only for the first sample, which initializes start, ring and path. Later
       * samples either take a new ring slot or, when forced, overwrite the newest one. Example: a
       * historical sample 3 ms and 2 px after the newest is dropped, while the current sample
       * overwrites that slot and is still appended to the path.
       */
      boolean addPoint(float x, float y, long time, boolean force) {
         if (startTime == 0) {
            startTime = time;
            startX = x;
            startY = y;
            pastX[pastIndex]    = x;
            pastY[pastIndex]    = y;
            pastTime[pastIndex] = 0;
            trackX[trackSize]   = x;
            trackY[trackSize]   = y;
            trackTime[trackSize]= 0;
            trackRect.set(x, y, x, y);
            this.trackSize = 1; 
            return true;
         }
         // Relative time as int; tracks are expected to last far less than the int range.
         int t = (int)(time-startTime);
         if (t-pastTime[pastIndex] > MIN_AGE_MILLISECONDS
               || Math.abs(pastX[pastIndex]-x) > 3
               || Math.abs(pastY[pastIndex]-y) > 3) {
            pastIndex = (pastIndex + 1) % NUM_PAST;
         } else if (!force) {
            return false;
         }
         pastX[pastIndex]    = x;
         pastY[pastIndex]    = y;
         pastTime[pastIndex] = t;
         // The full path grows by NUM_TRACK points whenever it fills.
         if (trackX.length <= trackSize) {
            int len = trackX.length + NUM_TRACK;
            trackX = copyOf(trackX, len);
            trackY = copyOf(trackY, len);
            trackTime = copyOf(trackTime, len);
         }
         // Path length sums straight segments between consecutive path points.
         float dx = x-trackX[trackSize-1]; 
         float dy = y-trackY[trackSize-1];
         trackPathLength += FloatMath.sqrt(dx*dx+dy*dy);
         trackX[trackSize]   = x;
         trackY[trackSize]   = y;
         trackTime[trackSize]= t;
         trackRect.union(x, y);
         trackSize++;
         return false;
      }

      /**
       * Arithmetic mean of the path points.
       */
      private void computeCentroid() {
         obbCenterX = 0;
         obbCenterY = 0;
         for (int i = 0; i < trackSize; i++) {
            obbCenterX += trackX[i];
            obbCenterY += trackY[i];
         }
         obbCenterX /= trackSize;
         obbCenterY /= trackSize;
      }
      private void computeCoVariance() {
         // compute the covariance matrix
         computeCentroid();
         // Sample covariance divides by n-1; computeOrientation requires at least three points, so
         // the divisor is never zero.
         obbCoMat00 = obbCoMat01 = obbCoMat10 = obbCoMat11 = 0;
         for (int i = 0; i < trackSize; i++) {
            float x = trackX[i] - obbCenterX;
            float y = trackY[i] - obbCenterY;
            obbCoMat00 += x * x;
            obbCoMat01 += x * y;
            obbCoMat11 += y * y;
         }
         // The matrix is symmetric, so only one off-diagonal sum is computed and mirrored.
         obbCoMat00 /= trackSize-1;
         obbCoMat01 /= trackSize-1;
         obbCoMat10 = obbCoMat01;   // симметричная матрица
         obbCoMat11 /= trackSize-1;
      }
      void computeOrientation() {
         // Results default to angle 0, inertia 0 and not monotonic, which is what short paths and
         // paths with zero cross-covariance keep.
         obbAlpha = obbInertia = 0;
         obbMonotonic = false;
         if (trackSize < 3)
            return ;
         computeCoVariance();
         if (obbCoMat01 == 0 || obbCoMat10 == 0)
            return ;
         // при помощи:
         // 1. det(M - l*E) = 0, где det - определитель, M - матрица, l - "лямбда", E - единичная матрица
         // det(M - l*E) = (a-l)(d-l) - bc = l^2 - (a+d)l + (ad-bc) = 0
         float a = (obbCoMat00 + obbCoMat11)/2;
         // Eigenvalues solve l^2 - 2a*l + b = 0 with a the half trace and b the determinant,
         // giving a ± sqrt(a^2 - b). Example: variances 4 and 1 with covariance 1 give a = 2.5, b
         // = 3 and eigenvalues 4.303 and 0.697, so inertia is about 6.17.
         float b = (obbCoMat00*obbCoMat11 - obbCoMat01*obbCoMat10);
         float rightside = FloatMath.sqrt(a*a - b);
         float lambda1 = a + rightside;
         float lambda2 = a - rightside;
         // Equal eigenvalues mean no preferred axis, so the defaults remain.
         if (rightside == 0) // квадратный корень вычислился как 0
            return ;
         // 2. M*x = l*x, где l - "лямбда", x - собственный вектор
         // a11*x + a12*y = l*x  =>  при x = 1: y = (l-a11)/a12
         float vX0 = 1;
         // Eigenvector of the larger eigenvalue with x fixed at 1; in the example y = (4.303-4)/1
         // = 0.303, an angle of about 16.9 degrees.
         float vY0 = (Math.max(lambda1, lambda2) - obbCoMat00) / obbCoMat01;
         obbAlpha = (float)(180.f / Math.PI * Math.atan2(vY0, vX0));
         obbInertia = lambda1 / lambda2;  // lambda1 >= lambda2
         // Normalized so that the projections below are lengths along the axis.
         float nrm = vX0*vX0 + vY0*vY0; nrm = FloatMath.sqrt(nrm); vX0 /= nrm; vY0 /= nrm;
         float pos = 0, neg = 0;
         // Each step is projected on the axis and forward and backward lengths are summed
         // separately.
         for (int i=1; i<trackSize; i++) {
            float vX = trackX[i] - trackX[i-1];
            float vY = trackY[i] - trackY[i-1];
            if (vX != 0 || vY != 0) {
               float dotp = vX*vX0+vY*vY0;
               if (dotp > 0) pos += dotp;
               else if (dotp < 0) neg -= dotp;
            }
         }
         obbMonotonic = false;
         // Monotonic when the minority direction totals under a tenth of the majority; equal
         // totals stay non-monotonic.
         if (pos > neg) obbMonotonic = neg/pos < 1e-1f;
         else if (neg > pos) obbMonotonic = pos/neg < 1e-1f;
         // If motion mostly runs against the eigenvector, the angle is turned by 180 degrees so it
         // follows the finger.
         if (neg > pos) {
            if (obbAlpha > 0) obbAlpha -= 180;
            else obbAlpha += 180;
         }
      }
   }
}
