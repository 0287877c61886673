/*
 * Implements a seek control that turns touch, D-pad and programmatic input into a float progress
 * value kept within a min/max range. It shows that value by setting the level of a progress
 * drawable and by placing a thumb drawable. The mode bit set read at construction fixes the
 * geometry. Horizontal and vertical bars map a touch position directly, round mode maps the touch
 * angle around the centre, and the unbound bit switches to relative dragging scaled by
 * scale_progress. Every change goes through setProgress, which clamps the value and then refreshes
 * the drawable and the listener. The refresh runs at once on the constructing thread; from any
 * other thread it goes through a bounded queue drained on the UI thread. The button bit adds
 * checked/click behaviour for taps inside the central circle.
 */
package com.cyvevo.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyvevo.bookviewer.R;

import java.lang.reflect.Constructor;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class Seeker extends View {

    /**
     * Mode flags combine bitwise. MODE_ROUND is MODE_VERT | MODE_HORZ (1 | 2 = 3), so (mode & 3)
     * == MODE_HORZ selects a pure horizontal bar and excludes round mode, while (mode & MODE_HORZ)
     * != 0 also holds for round mode.
     */
    public static final int MODE_VERT = 1;
    public static final int MODE_HORZ = 2;
    public static final int MODE_ROUND = 3;
    public static final int MODE_UNBOUND = 4;
    public static final int MODE_BUTTON = 8;


    /**
     * Fixed at construction from the styled attributes; touch, layout, draw and click handling all
     * branch on these bits.
     */
    private final int mode;
    /**
     * Touch slop in pixels for this display; a drag that did not start on the down event starts
     * only after the finger moves farther than this.
     */
    private final int SCALED_TOUCH_SLOP;

    private Drawable progress_drawable;
    private Drawable thumb_drawable;
    private float progress;
    /**
     * Multiplier for relative drags in unbound modes: the progress change per full turn in round
     * mode, or per pixel moved in unbound horizontal and vertical modes.
     */
    private float scale_progress;
    private float min_progress;
    private float max_progress;
    /**
     * Step for the left and right D-pad keys; initSeeker sets it to a tenth of the default range
     * 0..1, and setMin and setMax leave it unchanged.
     */
    private float key_progress_incr;

    /**
     * Last down point in view pixels; the round and unbound tracking code overwrites it with each
     * processed point, so the next move yields a delta.
     */
    private float touchDownX, touchDownY;
    private boolean activated;
    private boolean is_dragging;
    private boolean is_checked;
    /**
     * Set while the listener's onCheckedChanged runs, so a nested setChecked from inside the
     * listener does not call it again.
     */
    private boolean is_broadcasting;

    /**
     * Angles in degrees, used by the bounded round mode and handed to a SeekerSectorDrawable.
     */
    private float angle_start;
    private float angle_sector;
    private float angle_padding;

    private static final float PI = (float) Math.PI;
    /**
     * Highest Drawable level; doRefreshProgress scales progress into 0..MAX_LEVEL before calling
     * setLevel.
     */
    private static final int MAX_LEVEL = 10000;
    private OnWheelChangeListener wheel_change_listener;

    private RefreshProgressRunnable mRefreshProgressRunnable;
    /**
     * Progress updates made off the constructing thread wait here. Capacity is 12, and when it is
     * full the oldest entry is dropped so the newest value is kept.
     */
    private final Queue<RefreshData> refreshData = new ArrayBlockingQueue<RefreshData>(12);
    /**
     * True while a RefreshProgressRunnable is posted but has not yet run, so several off-thread
     * updates share one post.
     */
    private boolean is_refresh_posted;

    private boolean is_attached_to_window;
    private boolean is_drawing;
    private final Rect thumbBoundsRect = new Rect();
    /**
     * Id of the thread that constructed the view; refreshProgress compares against it to choose
     * between an immediate refresh and a queued one.
     */
    private long mUiThreadId = Thread.currentThread().getId();

    public Seeker(Context context) {
        this(context, null);
    }

    public Seeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Seeker(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * initSeeker runs first because its defaults serve as the fallback value for each attribute
     * read. Min and max are applied before progress so setProgress clamps against the configured
     * range. The angles come after the drawables so a SeekerSectorDrawable receives them. Only the
     * styled-attribute lookup gets defStyleRes; the View superclass gets the three-argument form.
     */
    public Seeker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
        initSeeker();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Seeker, defStyle, defStyleRes);
        // Index 9 of the Seeker styleable holds the mode bits; when it is absent the seeker is a
        // plain horizontal bar.
        mode = a.getInt(9, MODE_HORZ);

        setProgressDrawable(takeDrawable(a, 10));
        setThumbDrawable(takeDrawable(a, 11));

        setMin(a.getFloat(2, min_progress));
        setMax(a.getFloat(3, max_progress));
        setProgress(a.getFloat(5, progress));
        // Assigned directly because nothing else depends on the scale when it changes.
        scale_progress = a.getFloat(4, scale_progress);

        setAngleStart(a.getFloat(6, angle_start));
        setAngleSector(a.getFloat(7, angle_sector));
        setAnglePadding(a.getFloat(8, angle_padding));
		
        a.recycle();

        SCALED_TOUCH_SLOP = ViewConfiguration.get(context).getScaledTouchSlop();

        // Button modes must be clickable, or checkClickEvent never calls performClick.
        if ((mode & MODE_BUTTON) != 0)
            setClickable(true);
    }




    /**
     * A string value of the form "class:Name" builds a Drawable by reflection from
     * com.cyvevo.bookviewer.dialog.Name. That class needs a constructor taking a single Context.
     * Any other value is resolved as a drawable resource. Any failure is printed and yields null,
     * so the seeker is then drawn without that drawable.
     */
    private Drawable takeDrawable(TypedArray a, int attr_id) {
        Drawable drawable = null;

        // Class.forName, getDeclaredConstructor and newInstance all throw checked exceptions, and
        // a missing resource throws too; the single catch below turns any of them into a null
        // result.
        try {
            TypedValue tval = a.peekValue(attr_id);
            if (tval == null) {
                drawable = null;

            } else if (tval.type == TypedValue.TYPE_STRING && tval.string.toString().startsWith("class:")) {
                Class<?> cls = Class.forName("com.cyvevo.bookviewer.dialog." + tval.string.toString().substring(6));
                Constructor<?> ctor = cls.getDeclaredConstructor(Context.class);
                drawable = (Drawable) ctor.newInstance(getContext());

            } else {
                // A resource value with no id yields 0 here, and getDrawable(0) then throws, which
                // the catch turns into null.
                int res_id = a.getResourceId(attr_id, 0);
                drawable = getContext().getResources().getDrawable(res_id);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return drawable;
    }



    /**
     * Defaults: range 0..1 with progress 0, scale 1, key step (1 - 0) / 10 = 0.1, and a full 360
     * degree sector starting at 0 with no padding.
     */
    private void initSeeker() {
        progress = min_progress = 0;
        max_progress = 1;
        scale_progress = 1;
        key_progress_incr = (max_progress - min_progress) / 10;
        angle_start = 0;
        angle_sector = 360;
        angle_padding = 0;
    }



    public void setOnWheelChangeListener(OnWheelChangeListener l) {
        wheel_change_listener = l;
    }


    public Drawable getProgressDrawable() {
        return progress_drawable;
    }


    /**
     * Replacing an existing drawable detaches the old one's callback so it stops invalidating this
     * view. It then sets the new drawable's bounds, state and level at once, because no size
     * change may follow. A first drawable, as during construction, skips that work, and
     * onSizeChanged sets its bounds later. The refresh passes callBackToApp false, so the listener
     * is not told.
     */
    public void setProgressDrawable(Drawable d) {
        boolean needUpdate = false;

        if (progress_drawable != null && d != progress_drawable) {
            progress_drawable.setCallback(null);
            needUpdate = true;
        }

        if (d != null) {
            d.setCallback(this);
        }

        progress_drawable = d;
        postInvalidate();

        if (needUpdate) {
            updateDrawableBounds(getWidth(), getHeight());
            updateDrawableState();
            doRefreshProgress(android.R.id.progress, progress, false, false);
        }
    }


    /**
     * Follows the same pattern as setProgressDrawable: the callback moves to the new thumb, and
     * bounds and drawable state are refreshed only when an existing thumb is replaced.
     */
    public void setThumbDrawable(Drawable thumb) {
        boolean needUpdate = false;

        if (thumb_drawable != null && thumb != thumb_drawable) {
            thumb_drawable.setCallback(null);
            needUpdate = true;
        }

        if (thumb != null) {
            thumb.setCallback(this);

            // A replacement thumb of a different intrinsic size needs a new layout pass. A thumb
            // of the same size keeps the current layout.
            if (needUpdate && (thumb.getIntrinsicWidth() != thumb_drawable.getIntrinsicWidth() ||
                               thumb.getIntrinsicHeight() != thumb_drawable.getIntrinsicHeight())) {
                requestLayout();
            }
        }

        thumb_drawable = thumb;

        if (needUpdate)
            updateDrawableBounds(getWidth(), getHeight());


        invalidate();

        if (needUpdate && thumb != null && thumb.isStateful()) {
            int[] state = getDrawableState();
            thumb.setState(state);
        }


    }


    public Drawable getThumbDrawable() { return thumb_drawable; }





    @SuppressLint("NewApi")
    public void setViewActivated(boolean on) {
        setActivated(on);
    }

    @Override   //LEVEL 11
    @SuppressLint("NewApi")
    public void setActivated(boolean on) {
        if (Build.VERSION.SDK_INT >= 11) {
            activated = on;
            super.setActivated(on);

        } else if (activated != on) {
            activated = on;
            invalidate();
            refreshDrawableState();
        }
    }

    @SuppressLint("NewApi")
    public boolean isViewActivated() {
        return Build.VERSION.SDK_INT >= 11 ? super.isActivated() : activated;
    }


    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming both drawables lets their invalidation and scheduling callbacks reach this
        // view.
        return who == progress_drawable || who == thumb_drawable ||
               super.verifyDrawable(who);
    }

    @Override   //LEVEL 11
    @TargetApi(11)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (progress_drawable != null)
            progress_drawable.jumpToCurrentState();
        if (thumb_drawable != null)
            thumb_drawable.jumpToCurrentState();
    }

    /**
     * Sets the level on the layer with the given id inside a LayerDrawable, or on the whole
     * drawable when there is no such layer. It always invalidates. The listener is told only when
     * callBackToApp is set and the id is the main progress id.
     */
    private synchronized void doRefreshProgress(int id, float progress, boolean fromUser, boolean callBackToApp) {
        Drawable d = progress_drawable;

        if (d != null) {
            int level = 0;
            Drawable progressDrawable = null;

            if (d instanceof LayerDrawable)
                progressDrawable = ((LayerDrawable) d).findDrawableByLayerId(id);

            // In unbound mode only the fractional part counts: 2.75 gives level 7500, and -0.25
            // (floor -1) also gives 7500.
            if ((mode & MODE_UNBOUND) != 0) {
                level = (int) (MAX_LEVEL * (progress - FloatMath.floor(progress)));

            } else {
                // Bounded mapping, clamped to 0..10000: with range 0..1, progress 0.25 gives level
                // 2500.
                level = (int) ((progress - getMin()) / (getMax() - getMin()) * MAX_LEVEL);

                if (level < 0) level = 0;
                if (level > MAX_LEVEL) level = MAX_LEVEL;
            }

            // fall back to the whole drawable when there is no matching layer
            if (progressDrawable == null)
                progressDrawable = d;

            progressDrawable.setLevel(level);
        }

        invalidate();

        if (callBackToApp && id == android.R.id.progress)
            onProgressRefresh(progress, fromUser);
    }


    /**
     * Forwards to the listener, if one is set.
     */
    void onProgressRefresh(float progress, boolean fromUser) {
        if (wheel_change_listener != null)
            wheel_change_listener.onProgressChanged(this, progress, fromUser);
    }



    /**
     * On the constructing thread the refresh runs at once, with the listener called. From another
     * thread the update is queued as RefreshData. A runnable is posted only when the view is
     * attached and none is pending; while detached, onAttachedToWindow drains the queue instead.
     */
    private synchronized void refreshProgress(int id, float progress, boolean fromUser) {

        if (mUiThreadId == Thread.currentThread().getId()) {
            doRefreshProgress(id, progress, fromUser, true);

        } else {
            if (mRefreshProgressRunnable == null)
                mRefreshProgressRunnable = new RefreshProgressRunnable();

            RefreshData rd = new RefreshData(id, progress, fromUser);

            // When the queue is full, each failed offer removes the oldest entry and retries; a
            // null poll means the queue emptied meanwhile and ends the loop.
            while (!refreshData.offer(rd))
                if (refreshData.poll() == null)
                    break;

            if (is_attached_to_window && !is_refresh_posted) {
                post(mRefreshProgressRunnable);
                is_refresh_posted = true;
            }
        }
    }


    public synchronized void setProgress(float progress) { setProgress(progress, false); }


    /**
     * Clamps to [min, max] and refreshes only when the clamped value differs, so repeated values
     * notify the listener once. Example with range 0..1: setProgress(1.4) stores 1, and a later
     * setProgress(2) changes nothing.
     */
    synchronized void setProgress(float progress, boolean fromUser) {

        if (progress < min_progress)
            progress = min_progress;

        if (progress > max_progress)
            progress = max_progress;

        if (progress != this.progress) {
            this.progress = progress;
            refreshProgress(android.R.id.progress, progress, fromUser);
        }
    }


    public synchronized float getProgress() { return progress; }


    /**
     * Stores the magnitude, so -0.2 and 0.2 give the same step.
     */
    public void setKeyProgressIncrement(float increment) {
        key_progress_incr = increment < 0 ? -increment : increment;
    }


    public float getKeyProgressIncrement() { return key_progress_incr; }


    public synchronized float getMax() { return max_progress; }


    /**
     * Lowers progress to the new max if needed and refreshes even when progress is unchanged. This
     * keeps the drawable level in step with the new range; the listener gets the current value
     * with fromUser false.
     */
    public synchronized void setMax(float max) {
        if (max != max_progress) {
            max_progress = max;
            postInvalidate();

            if (progress > max)
                progress = max;

            refreshProgress(android.R.id.progress, progress, false);
        }
    }


    public synchronized float getMin() { return min_progress; }


    /**
     * Mirror of setMax: raises progress to the new min if needed, then refreshes with fromUser
     * false.
     */
    public synchronized void setMin(float min) {
        if (min != min_progress) {
            min_progress = min;
            postInvalidate();

            if (progress < min)
                progress = min;

            refreshProgress(android.R.id.progress, progress, false);
        }
    }

    public synchronized float getAngleStart() { return angle_start; }

    /**
     * A SeekerSectorDrawable receives the sector, the padding and the centre angle start + sector
     * / 2; for example, start 0 with sector 270 gives centre 135.
     */
    public synchronized void setAngleStart(float angle) {
        if (angle != angle_start) {
            angle_start = angle;

            if (progress_drawable instanceof SeekerSectorDrawable) {
                ((SeekerSectorDrawable) progress_drawable).setAngles(angle_sector, angle_padding, angle_start + angle_sector / 2);
            }
            postInvalidate();
        }
    }

    public synchronized float getAngleSector() { return angle_sector; }

    /**
     * Pushes the same three values as setAngleStart, so the drawable's centre angle follows the
     * new sector size.
     */
    public synchronized void setAngleSector(float angle) {
        if (angle != angle_sector) {
            angle_sector = angle;

            if (progress_drawable instanceof SeekerSectorDrawable) {
                ((SeekerSectorDrawable) progress_drawable).setAngles(angle_sector, angle_padding, angle_start + angle_sector / 2);
            }
            postInvalidate();
        }
    }

    public synchronized float getAnglePadding() { return angle_padding; }

    /**
     * Padding narrows both ends of the touch-mapped arc in round mode, and the value is also
     * passed to a SeekerSectorDrawable.
     */
    public synchronized void setAnglePadding(float angle) {
        if (angle != angle_padding) {
            angle_padding = angle;

            if (progress_drawable instanceof SeekerSectorDrawable) {
                ((SeekerSectorDrawable) progress_drawable).setAngles(angle_sector, angle_padding, angle_start + angle_sector / 2);
            }
            postInvalidate();
        }
    }


    /**
     * Goes through setProgress, so the result is clamped and reported with fromUser false.
     */
    public final synchronized void incrementProgressBy(float diff) {
        setProgress(progress + diff);
    }



    public void toggle() {
        setChecked(!is_checked);
    }

    @Override
    public boolean performClick () {
        // Toggles before super.performClick, so an OnClickListener already sees the new checked
        // state.
        toggle();
        return super.performClick();
    }


    public boolean isChecked() {
        return is_checked;
    }


    /**
     * Does nothing when the state is unchanged. If the listener calls setChecked from
     * onCheckedChanged, that inner call updates the state, but the listener is not called a second
     * time.
     */
    public void setChecked(boolean checked) {
        if (is_checked != checked) {
            is_checked = checked;
            refreshDrawableState();
            if (!is_broadcasting && wheel_change_listener != null) {
                is_broadcasting = true;
                wheel_change_listener.onCheckedChanged(this, is_checked);
                is_broadcasting = false;
            }
        }
    }


    @Override
    public void invalidateDrawable(Drawable dr) {
        if (!is_drawing) {
            if (verifyDrawable(dr)) {
                final Rect dirty = dr.getBounds();
                final int scrollX = getScrollX() + getPaddingLeft();
                final int scrollY = getScrollY() + getPaddingTop();

                invalidate(dirty.left + scrollX, dirty.top + scrollY,
                        dirty.right + scrollX, dirty.bottom + scrollY);

            } else {
                super.invalidateDrawable(dr);
            }
        }
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateDrawableBounds(w, h);
    }


    /**
     * A dimension whose mode bit is set fills the content area; otherwise it takes the drawable's
     * own size, centred in the full view. Example, horizontal mode: a 300x60 view with padding 10
     * and a drawable 20 high gives width 280, height 20 and y offset (60 - 20) / 2 = 20. Round
     * mode sets both bits and fills both. The thumb is centred on its origin so onDraw can
     * translate straight to the thumb's centre point.
     */
    private void updateDrawableBounds(int w, int h) {
        int dx = 0, dy = 0, dw = w - getPaddingRight() - getPaddingLeft(), dh = h - getPaddingBottom() - getPaddingTop();
        Drawable d = progress_drawable;

        if (d != null) {
            if ((mode & MODE_HORZ) == 0) {
                dw = Math.max(d.getMinimumWidth(), d.getIntrinsicWidth());
                dx = (w - dw) / 2;
            }

            if ((mode & MODE_VERT) == 0) {
                dh = Math.max(d.getMinimumHeight(), d.getIntrinsicHeight());
                dy = (h - dh) / 2;
            }

            d.setBounds(dx, dy, dx + dw, dy + dh);
        }

        if (thumb_drawable != null) {
            thumb_drawable.setBounds(-thumb_drawable.getIntrinsicWidth() / 2, -thumb_drawable.getIntrinsicHeight() / 2,
                    thumb_drawable.getIntrinsicWidth() / 2, thumb_drawable.getIntrinsicHeight() / 2);
        }
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (progress_drawable != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            progress_drawable.draw(canvas);
            canvas.restore();


            // thumbBoundsRect is reused each frame. getPadding first fills it with the drawable's
            // insets, and the next lines turn those insets into the track rectangle inside the
            // drawable bounds.
            progress_drawable.getPadding(thumbBoundsRect);
            Rect r = progress_drawable.getBounds();
            thumbBoundsRect.left = r.left + thumbBoundsRect.left;
            thumbBoundsRect.top = r.top + thumbBoundsRect.top;
            thumbBoundsRect.right = r.right - thumbBoundsRect.right;
            thumbBoundsRect.bottom = r.bottom - thumbBoundsRect.bottom;

        } else {
            // Without a progress drawable, the track is the whole content area.
            thumbBoundsRect.set(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                                      getHeight() - getPaddingTop() - getPaddingBottom());
        }


        if (thumb_drawable != null) {
            canvas.save();

            // Horizontal: the thumb centre moves left to right, so a track 180 wide at half the
            // range puts it 90 px from the track's left edge. Vertical measures up from the
            // bottom, so larger progress draws higher. Round modes set both bits and match neither
            // branch.
            if ((mode & 3) == MODE_HORZ) {
                float x = thumbBoundsRect.width() * (progress - getMin()) / (getMax() - getMin());
                canvas.translate(getPaddingLeft() + thumbBoundsRect.left + x, getPaddingTop() + thumbBoundsRect.centerY());

            } else if ((mode & 3) == MODE_VERT) {
                float y = thumbBoundsRect.height() * (progress - getMin()) / (getMax() - getMin());
                canvas.translate(getPaddingLeft() + thumbBoundsRect.centerX(), getPaddingTop() + thumbBoundsRect.bottom - y);
            }

            thumb_drawable.draw(canvas);
            canvas.restore();
        }

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = progress_drawable;
        int dw = 0;
        int dh = 0;


        if (d != null) {
            dw = Math.max(d.getMinimumWidth(), d.getIntrinsicWidth());
            dh = Math.max(d.getMinimumHeight(), d.getIntrinsicHeight());
        }

        updateDrawableState();
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateDrawableState();
    }


    private void updateDrawableState() {
        int[] state = getDrawableState();

        if (progress_drawable != null && progress_drawable.isStateful()) {
            progress_drawable.setState(state);
        }

        if (thumb_drawable != null && thumb_drawable.isStateful()) {
            thumb_drawable.setState(state);
        }
    }


    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Only progress is saved. On restore, setProgress clamps it to whatever range is current
        // then.
        ss.progress = getProgress();

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setProgress(ss.progress);
    }


    @Override
    protected void onAttachedToWindow() {
        // Updates queued while detached are applied here in arrival order, with listener
        // callbacks, before the attached flag lets refreshProgress post again.
        super.onAttachedToWindow();

        if (refreshData != null) {
            for (;;) {
                RefreshData rd = refreshData.poll();

                if (rd == null)
                    break;

                doRefreshProgress(rd.id, rd.progress, rd.fromUser, true);
            }
        }
        is_attached_to_window = true;
    }



    @Override
    protected void onDetachedFromWindow() {
        // Dropping a pending runnable clears is_refresh_posted, so the next off-thread update can
        // post once more; queued entries stay for the next attach.
        if (mRefreshProgressRunnable != null) {
            removeCallbacks(mRefreshProgressRunnable);
            is_refresh_posted = false;
        }

        if (mRefreshProgressRunnable != null && is_refresh_posted) {
            removeCallbacks(mRefreshProgressRunnable);
        }

        super.onDetachedFromWindow();
        is_attached_to_window = false;
    }




    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled seeker returns false, so it receives no later events of the gesture.
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);

                touchDownX = event.getX();
                touchDownY = event.getY();

                // Round mode refuses a down outside the whole circle. Round buttons accept a down
                // in the central circle, which may become a click on up, and otherwise wait for
                // movement past the slop. Plain round seekers start dragging only from the ring
                // outside the central circle.
                if ((mode & MODE_ROUND) == MODE_ROUND) {
                    if (!isWithingWholeCircle(touchDownX, touchDownY))
                        return false;

                    if ((mode & MODE_BUTTON) != 0) {
                        if (isWithingCentralCircle(touchDownX, touchDownY)) {
                            return true;
                        }

                    } else {
                        if (!isWithingCentralCircle(touchDownX, touchDownY)) {
                            onStartTrackingTouch();

                            if (is_dragging && (mode & MODE_UNBOUND) == 0)
                                trackTouchEvent(event);

                            attemptClaimDrag();
                        } else {
                            return false;
                        }
                    }

                }  else if ((mode & MODE_BUTTON) == 0) {
                    // Bars without the button bit start dragging on the down event itself; bar
                    // buttons wait for movement past the slop.
                    onStartTrackingTouch();

                    // Bounded modes jump progress to the touch point at once. Unbound modes work
                    // from the difference to the previous point, which is zero on the down event.
                    if (is_dragging && (mode & MODE_UNBOUND) == 0)
                        trackTouchEvent(event);

                    attemptClaimDrag();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (is_dragging) {
                    trackTouchEvent(event);

                } else {
                    final float dx = event.getX() - touchDownX;
                    final float dy = event.getY() - touchDownY;

                    // Compares squared distances: a slop of 8 px means the move must exceed 64.
                    if ((dx * dx + dy * dy) > (SCALED_TOUCH_SLOP * SCALED_TOUCH_SLOP)) {
                        setPressed(true);
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        attemptClaimDrag();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                setPressed(false);
                // The up point is applied once more before the drag stops; without an active drag,
                // the gesture is checked as a tap for button modes.
                if (is_dragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                } else
                    checkClickEvent(event.getX(), event.getY());

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);

                // Cancel ends a drag without applying the last point.
                if (is_dragging)
                    onStopTrackingTouch();

                invalidate();
                break;
        }

        // Returning true keeps the rest of the gesture coming here, except where a down was
        // refused above.
        return true;
    }


    /**
     * Measures from the content centre, with y pointing up. The squared limit dw * dh / 16 uses
     * integer arithmetic, so in a 200 by 200 content area, points closer than 50 px to the centre
     * count.
     */
    private boolean isWithingCentralCircle(float x, float y) {
        final int dw = getWidth()  - getPaddingLeft () - getPaddingRight ();
        final int dh = getHeight() - getPaddingTop () - getPaddingBottom();

        final float jx = x - getPaddingLeft () - 0.5f * dw;
        final float jy = getHeight() - y - getPaddingBottom() - 0.5f * dh;
        final float jr = jx * jx + jy * jy;
        final float rr = dw * dh / 16;

        return jr < rr;
    }


    /**
     * Same centre and coordinates with the squared limit dw * dh, so a 200 by 200 content area
     * accepts points closer than 200 px to the centre.
     */
    private boolean isWithingWholeCircle(float x, float y) {
        final int dw = getWidth()  - getPaddingLeft () - getPaddingRight ();
        final int dh = getHeight() - getPaddingTop () - getPaddingBottom();

        final float jx = x - getPaddingLeft () - 0.5f * dw;
        final float jy = getHeight() - y - getPaddingBottom() - 0.5f * dh;
        final float jr = jx * jx + jy * jy;
        final float rr = dw * dh;

        return jr < rr;
    }



    /**
     * A tap clicks only when both the down point and the up point lie in the central circle. The
     * low four mode bits must also be one of the listed combinations, 11, 10, 9 or 15, so
     * MODE_UNBOUND | MODE_HORZ | MODE_BUTTON (14) never clicks here.
     */
    private void checkClickEvent(float x, float y) {
        if (isClickable() && isWithingCentralCircle(touchDownX, touchDownY) && isWithingCentralCircle(x, y)) {
            final int m = mode & 0xF;

            if (m == (MODE_ROUND | MODE_BUTTON) ||
                m == (MODE_HORZ  | MODE_BUTTON) ||
                m == (MODE_VERT  | MODE_BUTTON) ||
                m == (MODE_UNBOUND | MODE_ROUND | MODE_HORZ | MODE_VERT | MODE_BUTTON)) {

                performClick();
            }
        }
    }


    /**
     * Turns one touch point into progress and applies it with fromUser true. The masks let at most
     * one branch match any mode value: 2 is horizontal, 1 vertical, 3 and 7 round, 6 unbound
     * horizontal, 5 unbound vertical, and 4 none. An empty content area returns at once, before
     * any division by dw or dh.
     */
    private void trackTouchEvent(MotionEvent event) {
        float progress = 0;
        final int dw = getWidth()  - getPaddingLeft () - getPaddingRight ();
        final int dh = getHeight() - getPaddingTop () - getPaddingBottom();

        if (dw <= 0 || dh <= 0)
            return;

        if ((mode & (MODE_UNBOUND | MODE_HORZ | MODE_VERT)) == MODE_HORZ) {
            float x = event.getX() - getPaddingLeft();

            // Content width 200 and x 50 with range 0..1 gives 0.25; points past either edge clamp
            // to min or max.
            if (x < 0)
                progress = min_progress;
            else if (x > dw)
                progress = max_progress;
            else
                progress = min_progress + (max_progress - min_progress) * x / dw;

            setProgress(progress, true);
        }


        if ((mode & (MODE_UNBOUND | MODE_HORZ | MODE_VERT)) == MODE_VERT) {
            // y is measured up from the bottom padding edge, so dragging upward raises progress.
            float y = getHeight() - event.getY() - getPaddingBottom();

            if (y < 0)
                progress = min_progress;
            else if (y > dh)
                progress = max_progress;
            else
                progress = min_progress + (max_progress - min_progress) * y / dh;

            setProgress(progress, true);
        }


        if ((mode & MODE_ROUND) == MODE_ROUND) {
            float x0, y0, x1, y1, a1, a0, da, incr;
            float abeg, aend;

            // Both the previous and the current point become centre-relative with y up, and the
            // current point then becomes the previous one for the next move.
            x0 = touchDownX - getPaddingLeft () - 0.5f * dw;
            y0 = getHeight() - touchDownY - getPaddingBottom() - 0.5f * dh;
            x1 = event.getX() - getPaddingLeft () - 0.5f * dw;
            y1 = getHeight() - event.getY() - getPaddingBottom() - 0.5f * dh;
            touchDownX = event.getX();
            touchDownY = event.getY();

            // the 'dead zone' of the control circle:
            if (x0 * x0 + y0 * y0 < dw * dh / 16 ||
                x1 * x1 + y1 * y1 < dw * dh / 16)
                return;


            a0 = (float) Math.atan2(y0, x0);
            a1 = (float) Math.atan2(y1, x1);

            if ((mode & MODE_UNBOUND) == 0) {
                if (a1 > (PI * 2))
                    a1 -= PI * 2;

                if (a1 < -(PI * 2))
                    a1 += PI * 2;

                // atan2 counts counterclockwise from the right, so negating makes degrees grow
                // clockwise. A point straight below the centre gives -PI/2, so a1 = 90.
                a1 = - a1 * 180 / PI;  //RADIANS TO DEGREES

                abeg = angle_start + angle_padding;
                aend = angle_start + angle_sector - angle_padding;

                // a1 is wrapped into the 360 degree window centred on the sector's middle, then
                // mapped linearly between the padded ends. With the defaults (start 0, sector 360,
                // padding 0), the window is 0..360, and the 90 degree point gives 0.25.
                if (aend > abeg) {
                    while (  a1 < angle_start + (angle_sector / 2) - 180 )
                        a1 += 360;
                    while (  a1 > angle_start + (angle_sector / 2) + 180 )
                        a1 -= 360;


                    if (a1 >= aend)
                        progress = max_progress;
                    else if (a1 <= abeg)
                        progress = min_progress;
                    else
                        progress = min_progress + (max_progress - min_progress) * (a1 - abeg) / (aend - abeg);
                }

            } else {
                // The difference is wrapped into -PI..PI so crossing the left axis does not read
                // as a near-full turn; da is positive for clockwise motion. A quarter turn
                // clockwise with scale_progress 1 adds 0.25, still clamped by setProgress.
                if ((a0 - a1) > PI) a0 -= (PI * 2);
                if ((a0 - a1) < -PI ) a0 += (PI * 2);

                da = a0 - a1;
                incr = da / (PI * 2);

                progress = this.progress + scale_progress * incr;
            }


            setProgress(progress, true);
        }


        if ((mode & (MODE_UNBOUND | MODE_HORZ | MODE_VERT)) == (MODE_UNBOUND | MODE_HORZ)) {
            final float x0, x1, incr;

            x0 = touchDownX - getPaddingLeft () - 0.5f * dw;
            x1 = event.getX() - getPaddingLeft () - 0.5f * dw;
            touchDownX = event.getX();
            touchDownY = event.getY();

            // Progress changes by scale_progress per pixel, so 10 px to the right with a scale of
            // 0.01 adds 0.1.
            incr = x1 - x0;
            progress = this.progress + scale_progress * incr;

            setProgress(progress, true);
        }


        if ((mode & (MODE_UNBOUND | MODE_HORZ | MODE_VERT)) == (MODE_UNBOUND | MODE_VERT)) {
            final float y0, y1, incr;

            y0 = getHeight() - touchDownY - getPaddingBottom() - 0.5f * dh;
            y1 = getHeight() - event.getY() - getPaddingBottom() - 0.5f * dh;
            touchDownX = event.getX();
            touchDownY = event.getY();

            // Upward movement is positive because y points up.
            incr = y1 - y0;
            progress = this.progress + scale_progress * incr;

            setProgress(progress, true);
        }
    }


    /**
     * Stops ancestors from intercepting the rest of the gesture once a drag has begun.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }


    /**
     * Setting is_dragging routes later moves, and the final up point, to trackTouchEvent.
     */
    void onStartTrackingTouch() {
        is_dragging = true;
        if (wheel_change_listener != null)
            wheel_change_listener.onStartTrackingTouch(this);
    }


    /**
     * Clearing is_dragging makes the next gesture start fresh from its down event.
     */
    void onStopTrackingTouch() {
        is_dragging = false;
        if (wheel_change_listener != null)
            wheel_change_listener.onStopTrackingTouch(this);
    }


    /**
     * Called after each D-pad step; empty here.
     */
    void onKeyChange() { }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right move by key_progress_incr with fromUser true. At the matching end of the
        // range, the key goes to the superclass instead.
        if (isEnabled()) {
            float progress = getProgress();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (progress <= getMin()) break;
                    setProgress(progress - key_progress_incr, true);
                    onKeyChange();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (progress >= getMax()) break;
                    setProgress(progress + key_progress_incr, true);
                    onKeyChange();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Holds the superclass state plus the progress float; reading from a Parcel must follow the
     * same order that writeToParcel writes.
     */
    static class SavedState extends BaseSavedState {
        float progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            progress = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(progress);
        }



        /**
         * Parcelable requires this creator to rebuild SavedState and arrays of it from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }




    /**
     * One progress update captured off the constructing thread, replayed later by
     * doRefreshProgress.
     */
    private static class RefreshData {
        RefreshData(int id, float progress, boolean fromUser) {
            this.id = id;
            this.progress = progress;
            this.fromUser = fromUser;
        }

        public int id;
        public float progress;
        public boolean fromUser;
    }




    /**
     * Runs on the UI thread after post and drains every queued update in order; clearing
     * is_refresh_posted afterwards lets the next off-thread update post again.
     */
    private class RefreshProgressRunnable implements Runnable {
        public void run() {

            for (;;) {
                final RefreshData rd = refreshData.poll();

                if (rd == null)
                    break;

                doRefreshProgress(rd.id, rd.progress, rd.fromUser, true);
            }
            is_refresh_posted = false;
        }
    }




    /**
     * Receives progress changes, drag start and stop, and checked changes. Progress callbacks
     * arrive on the thread that constructed the seeker.
     */
    public interface OnWheelChangeListener {
        /**
         * Notification that the progress level has changed.
         *
         * @param seeker The Seeker whose progress has changed
         * @param progress The current progress level.
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onProgressChanged(View seeker, float progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture.
         * @param seeker The Seeker in which the touch gesture began
         */
        void onStartTrackingTouch(View seeker);

        /**
         * Notification that the user has finished a touch gesture.
         * @param seeker The Seeker in which the touch gesture began
         */
        void onStopTrackingTouch(View seeker);


        /**
         * Called from setChecked after the state changes, but not for nested changes made while
         * this call is running.
         */
        void onCheckedChanged(View seeker, boolean is_checked);
    }


    /**
     * Implemented by a progress drawable that needs the angle settings; each angle setter pushes
     * the sector, the padding and the centre angle to it.
     */
    public interface SeekerSectorDrawable {
        void setAngles(float angle_sector, float angle_padding, float angle_center);
    }


}
