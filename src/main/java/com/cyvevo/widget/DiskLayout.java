/*
 * Arranges a FrameLayout's children around a circle. onMeasure counts the visible children and
 * splits 360 degrees into an angle for each icon and for each Seeker. onLayout then walks the
 * children in order from start_angle + rotate_angle, placing each icon at the middle of its sector
 * and handing each Seeker its sector. onDraw repeats that same walk to paint pressed wedges,
 * activated border arcs and separator drawables. The angle and diameter fields are shared state,
 * so drawing relies on a measure and a layout pass having run first; centered children that are
 * not Seekers sit in the middle and take no sector.
 */
package com.cyvevo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cyvevo.bookviewer.R;

public class DiskLayout extends FrameLayout {

	/**
	 * Float pi for the degree-to-radian conversion when placing icons.
	 */
	private static final float PI = (float) Math.PI;

	private final RectF sector_oval = new RectF();
	private final RectF border_oval = new RectF();
	private final Paint sector_paint = new Paint();
	private final Paint border_paint = new Paint();

	/**
	 * Drawn twice per sector, at its start and mirrored at its end; whether it is set also decides
	 * if the layout merges its children's drawable states.
	 */
	private Drawable separator;
	private final int[] empty_state = new int[0];

	/**
	 * Larger of width and height from the last layout; it sizes the sector ovals, the icon radius
	 * and the separator length.
	 */
	private int measured_diameter;

	// In degrees, clockwise
	private float rotate_angle;
	private float start_angle;
	private int cell_count;
	private float step_angle;

	private int min_width, min_height;
	// Mesured action areas, angle sectors, in degrees
	private float measured_item_angle;
	private float measured_seeker_angle;


	/**
	 * Pixel size of 2 dp, used both as the border stroke width and to inset the border oval.
	 */
	private final float dp2pixels;

	public DiskLayout(final Context context) {
		this(context, null);
	}

	public DiskLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DiskLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		dp2pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.getResources().getDisplayMetrics());

		border_paint.setStyle(Paint.Style.STROKE);
		border_paint.setStrokeWidth(dp2pixels);
		border_paint.setAntiAlias(true);

		setAlwaysDrawnWithCacheEnabled(false);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiskLayout, defStyle, 0);

		start_angle = a.getFloat(2, 0f);

		cell_count = a.getInt(4, 0);
		step_angle = a.getFloat(3, 0f);

		// Keeps the fixed cells within one turn and gives a positive step when only a count is
		// set: 5 cells of 90 degrees make 450 > 360, so the step becomes 360 / 5 = 72. The
		// division is on ints, so 7 cells give 51, not 51.43; cell_count is never zero here
		// because either branch requires it.
		if (cell_count * step_angle > 360f || (cell_count > 0 && step_angle <= 0f)) {
			step_angle = 360 / cell_count;
		}

		setMinimumWidth(a.getDimensionPixelSize(0, 200));
		setMinimumHeight(a.getDimensionPixelSize(1, 200));

		setSeparatorDrawable(a.getDrawable(5));
		a.recycle();

		// FrameLayout otherwise skips onDraw without a background, so the sectors would never
		// paint.
		setWillNotDraw(false);
	}

	public Drawable getSeparatorDrawable() {
		return separator;
	}

	public void setSeparatorDrawable(final Drawable drawable) {
		// The replaced drawable stops invalidating this view, and the new one gets this view as
		// callback so its own invalidations redraw the layout.
		if (separator != null && drawable != separator) {
			separator.setCallback(null);
		}
		if (drawable != null) {
			drawable.setCallback(this);
		}
		separator = drawable;
		// With a separator, this layout's drawable state follows its children's, and
		// childDrawableStateChanged then redraws the separators in the new state.
		setAddStatesFromChildren(drawable != null);
		postInvalidate();
	}

	public void setStartAngle(final int angle) {
		start_angle = angle;
		postInvalidate();
	}

	@Override
	public void setMinimumWidth(final int minWidth) {
		min_width = minWidth;
		super.setMinimumWidth(minWidth);
	}

	@Override
	public void setMinimumHeight(final int minHeight) {
		min_height = minHeight;
		super.setMinimumHeight(minHeight);
	}

	@Override
	public void childDrawableStateChanged(final View child) {
		super.childDrawableStateChanged(child);
		postInvalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// super measures the children, whose sizes onLayout uses; this layout's own size is then
		// replaced by the minimum size resolved against the specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int cmn_cnt = 0;
		int tgl_cnt = 0;
		for (int i = 0, count = getChildCount(); i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// Seekers count toward seeker sectors whatever their gravity; centered other
				// children are left uncounted because they get no sector.
				if (lp.gravity == Gravity.CENTER) {
					if (child instanceof Seeker) {
						tgl_cnt++;
					}
				} else {
					if (child instanceof Seeker) {
						tgl_cnt++;
					} else {
						cmn_cnt++;
					}
				}
			}
		}

		// Example: a step of 60 with 3 icons and 2 Seekers gives each Seeker (360 - 180) / 2 = 90
		// degrees.
		if (step_angle > 0f) {
			// Icons take the configured step, seekers share the rest of the circle
			measured_item_angle = step_angle;
			if (tgl_cnt == 0) {
				measured_seeker_angle = 0f;
			} else {
				measured_seeker_angle = (360f - cmn_cnt * measured_item_angle) / tgl_cnt;
			}
		} else if (cell_count > 0 && (cmn_cnt + tgl_cnt <= cell_count)) {
			measured_item_angle = 360 / cell_count;
			if (tgl_cnt == 0) {
				measured_seeker_angle = 0f;
			} else {
				measured_seeker_angle = (360f - cmn_cnt * measured_item_angle) / tgl_cnt;
			}
		} else if (cmn_cnt + tgl_cnt > 0) {
			// Without a step or a fitting cell count, an icon takes one cell and a Seeker two: 4
			// icons and 1 Seeker make 6 cells of 60 degrees, and the Seeker gets 120, filling 360.
			final int cells = cmn_cnt + tgl_cnt * 2;
			measured_item_angle = 360 / cells;
			measured_seeker_angle = measured_item_angle * 2;
		}

		setMeasuredDimension(resolveSize(min_width, widthMeasureSpec), resolveSize(min_height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

		final float center_x = 0.5f * (right - left);
		final float center_y = 0.5f * (bottom - top);

		measured_diameter = Math.max(right - left, bottom - top);
		sector_oval.set(0f, 0f, measured_diameter, measured_diameter);

		border_oval.set(sector_oval);
		// Insetting by half the stroke width keeps the 2 dp border inside the oval instead of
		// clipped at its edge.
		border_oval.inset(dp2pixels / 2, dp2pixels / 2);

		// The angle advances in child order; onDraw walks the same order so its highlights line up
		// with these sectors.
		float angle = start_angle + rotate_angle;

		for (int i = 0, count = getChildCount(); i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			if (child instanceof Seeker) {
				if (measured_seeker_angle <= 0f) {
					continue;
				}
				final Seeker seeker = (Seeker) child;
				// A Seeker spans the whole view and is told which sector of it to use.
				seeker.layout(0, 0, right - left, bottom - top);
				seeker.setAngleSector(measured_seeker_angle);
				// Padding defaults to a quarter of an icon sector only when the Seeker has none:
				// 60-degree icons give 15.
				if (seeker.getAnglePadding() == 0f) {
					seeker.setAnglePadding(measured_item_angle / 4f);
				}
				seeker.setAngleStart(angle);
				angle += measured_seeker_angle;
				continue;
			}

			final LayoutParams lp = (LayoutParams) child.getLayoutParams();

			final int child_w = child.getMeasuredWidth();
			final int child_h = child.getMeasuredHeight();
			if (lp.gravity == Gravity.CENTER) {
				final int l = (int) (center_x - 0.5f * child_w);
				final int t = (int) (center_y - 0.5f * child_h);
				child.layout(l, t, l + child_w, t + child_h);
			} else {
				// The icon's center lies diameter / 3 (int division) from the view center along
				// its sector's midpoint; y grows downward, so angles run clockwise. Diameter 300,
				// sectors of 60, angle 0: midpoint 30 degrees, offset (86.6, 50).
				final float child_x = measured_diameter / 3 * FloatMath.cos((measured_item_angle / 2 + angle) * PI / 180);
				final float child_y = measured_diameter / 3 * FloatMath.sin((measured_item_angle / 2 + angle) * PI / 180);
				final int l = (int) (center_x + child_x - 0.5f * child_w);
				final int t = (int) (center_y + child_y - 0.5f * child_h);
				child.layout(l, t, l + child_w, t + child_h);
				angle += measured_item_angle;
			}
		}

	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (separator != null) {
			// The separator runs from the center outward for half the diameter, its height on the
			// +y side before rotation.
			separator.setBounds(0, 0, measured_diameter / 2, separator.getIntrinsicHeight());
		}
		canvas.save();

		float angle = start_angle + rotate_angle;

		for (int i = 0, count = getChildCount(); i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (!(child instanceof Seeker) && lp.gravity == Gravity.CENTER) {
				continue;
			}

			float action_area_angle = measured_item_angle;
			if (child instanceof Seeker) {
				action_area_angle = measured_seeker_angle;
			}
			// Zero-width sectors draw nothing and leave the angle unchanged.
			if (action_area_angle <= 0f) {
				continue;
			}

			// A pressed IconButton gets a filled wedge reaching the center.
			if (child.isPressed() && child instanceof IconButton) {
				sector_paint.setColor(0x88000000);
				canvas.drawArc(sector_oval, angle, action_area_angle, true, sector_paint);
			}

			if (isChildActivated(child)) {
				border_paint.setColor(0x88000000);
				canvas.drawArc(border_oval, angle, action_area_angle, false, border_paint);
			}

			if (separator != null) {
				if (child instanceof IconButton) {
					// The separator takes the IconButton's drawable state, so a state list can
					// mark that sector's edges.
					separator.setState(child.getDrawableState());
				} else {
					separator.setState(empty_state);
				}

				// Draw sector divider on its start
				canvas.save();
				canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
				canvas.rotate(angle);
				separator.draw(canvas);
				canvas.restore();

				// ... and on its end
				canvas.save();
				canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
				// Vertical mirrorring
				canvas.scale(1f, -1f);
				canvas.rotate(-(angle + action_area_angle));
				separator.draw(canvas);
				canvas.restore();
			}

			angle += action_area_angle;
		}
		canvas.restore();
	}

	@SuppressLint("NewApi")
	private boolean isChildActivated(final View child) {
		// Other children count as activated only on Honeycomb and later, where View.isActivated
		// exists; before that they are never highlighted.
		return child instanceof IconButton
			? ((IconButton)child).isViewActivated()
			: child instanceof Seeker ? ((Seeker)child).isViewActivated() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && child.isActivated();
	}
}
