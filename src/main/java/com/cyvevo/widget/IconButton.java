/*
 * ImageView that is focusable and can be activated on any API level. On Honeycomb and later the
 * flag is the View's own activated state; earlier it lives in a field and is shown by merging
 * state_activated into the image state. DiskLayout reads it through isViewActivated.
 */
package com.cyvevo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.cyvevo.bookviewer.R;

public class IconButton extends ImageView {

	private static final int[] STATE_ACTIVATED = new int[] { R.attr.state_activated };
	private static final int[] STATE_NOT_ACTIVATED = new int[] { };

	private boolean activated;

	public IconButton(final Context context) {
		super(context);
	}

	public IconButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.attr.iconButtonStyle);
	}

	public IconButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setFocusable(true);

		final Drawable icon = getDrawable();
		// Brings a BitmapDrawable's gravity and the scale type into agreement: a centered bitmap
		// forces CENTER scaling, and CENTER scaling centers the bitmap; mutate keeps that change
		// off other users of the same drawable.
		if (icon instanceof BitmapDrawable) {
			final BitmapDrawable dr = (BitmapDrawable) icon;
			if (dr.getGravity() == Gravity.CENTER) {
				setScaleType(ScaleType.CENTER);
			} else if (getScaleType() == ScaleType.CENTER) {
				((BitmapDrawable)dr.mutate()).setGravity(Gravity.CENTER);
			}
		}
	}

	@SuppressLint("NewApi")
	public void setViewActivated(final boolean on) {
		setActivated(on);
	}

	@SuppressLint("NewApi")
	@Override
	public void setActivated(final boolean on) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activated = on;
			super.setActivated(on);
		} else if (activated != on) {
			activated = on;
			setImageState(on ? STATE_ACTIVATED : STATE_NOT_ACTIVATED, true);
			invalidate();
			refreshDrawableState();
		}
	}

	@SuppressLint("NewApi")
	public boolean isViewActivated() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.isActivated() : activated;
	}
}
