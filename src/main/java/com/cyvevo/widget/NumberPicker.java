/*
 * Wraps the platform picker's two listeners. The constructor installs its own platform listeners
 * once, and the public setters only swap the target fields, so a listener can be replaced or
 * cleared with null. setValue compares the value before and after to report changes made from
 * code. setScrollState drops repeated states so that each change is reported once.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker with listeners that name this class, a value listener that also
 * reports whether the user made the change (values set from code report fromUser false), and
 * doStop() to end a scroll in progress.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal, boolean fromUser);
	}

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = android.widget.NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
		int SCROLL_STATE_TOUCH_SCROLL = android.widget.NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		int SCROLL_STATE_FLING = android.widget.NumberPicker.OnScrollListener.SCROLL_STATE_FLING;

		void onScrollStateChange(NumberPicker picker, int scrollState);
	}

	private OnValueChangeListener value_listener;
	private OnScrollListener scroll_listener;
	/**
	 * The last state passed on. It starts idle, so an idle report before any scroll is dropped.
	 */
	private int scroll_state = OnScrollListener.SCROLL_STATE_IDLE;

	public NumberPicker(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The platform reports only the user's changes and scroll states; both are passed on.
		super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				if (value_listener != null)
					value_listener.onValueChange(NumberPicker.this, oldVal, newVal, true);
			}
		});
		super.setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
			public void onScrollStateChange(android.widget.NumberPicker view, int state) {
				setScrollState(state);
			}
		});
	}

	/**
	 * This is an overload, not an override. Passing a platform listener reaches the platform
	 * setter instead and replaces the forwarding listener installed in the constructor.
	 */
	public void setOnValueChangedListener(OnValueChangeListener listener) {
		value_listener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scroll_listener = listener;
	}

	@Override
	public void setValue(int value) {
		int old = getValue();
		super.setValue(value);
		// Compared with getValue after the call rather than with value, because the platform may
		// adjust it. An unchanged value reports nothing.
		if (value_listener != null && old != getValue())
			value_listener.onValueChange(this, old, getValue(), false);
	}

	/**
	 * Ends a touch scroll or fling: the listener hears that scrolling stopped on the current value,
	 * and a later stop reported by the wheel is not passed on a second time.
	 */
	public void doStop() {
		setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
	}

	private void setScrollState(int state) {
		// Repeated states are dropped; this is how doStop keeps the wheel's own later idle report
		// from reaching the listener.
		if (state == scroll_state)
			return;
		scroll_state = state;
		if (scroll_listener != null)
			scroll_listener.onScrollStateChange(this, state);
	}
}
