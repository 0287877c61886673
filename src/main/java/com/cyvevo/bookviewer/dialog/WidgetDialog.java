/*
 * Hosts one reader widget inside a dialog and lets it be placed and edited like other widgets.
 * When the view is created, the dialog manager builds the widget from the dialog config's "widget"
 * sub-config, and the widget's view is added to a bare FrameLayout. The lifecycle and update calls
 * look the widget up again through the same sub-config and forward to it, doing nothing when none
 * exists.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvevo.widget.CellLayout;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Allows to place widgets on dialog
 */
public class WidgetDialog extends ReaderDialog {
	private static final Set<CellLayout.Mode> ALLOWED_MODES = Collections.unmodifiableSet(EnumSet.allOf(CellLayout.Mode.class));

	public WidgetDialog() {
		super(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return setContentView(new FrameLayout(inflater.getContext()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// makeWidget may return null, in which case the frame stays empty and the forwarding
		// methods below find no widget.
		ReaderWidget widget = getDlgMgr().makeWidget(WidgetDialog.this, getConfig().getSubConfig("widget"));
		if (widget != null)
			((FrameLayout) getContentView()).addView(widget.getContentView());
		// Runs once after the widget view is attached so its first content is filled in before the
		// dialog shows.
		update();
	}
	@Override
	public void onDestroyView() {
		((FrameLayout) getContentView()).removeAllViews();
		// The frame is emptied first so the widget's view is detached before the base class tears
		// the dialog view down.
		super.onDestroyView();
	}
	
	/**
	 * Nothing is cached: each call resolves the widget from the current "widget" sub-config, and
	 * callers must handle a null result.
	 */
	private ReaderUiItem getWidget() {
		return getDlgMgr().getWidgetOf(getConfig().getSubConfig("widget"));
	}

	// -------------------- allow to place/edit widgets ---------------------------
	@Override
	public Set<CellLayout.Mode> allowedModes() {
		return ALLOWED_MODES;
	}
	@Override
	public BaseConfig getWidgetAt(int x, int y) {
		View v = getContentView();
		// Inclusive bounds in the parent's coordinates; with left 10 and right 110, x=110 hits and
		// x=111 misses.
		if (x >= v.getLeft() && x <= v.getRight() && y >= v.getTop() && y <= v.getBottom())
			return getConfig().getSubConfig("widget");
		return null;
	}
	
	/**
	 * Centers the dialog unless it is anchored.
	 */
	@Override
	public int getGravity() {
		// Both anchor fields must be set for the dialog to stop centering.
		return anchor_mode != null && anchor_rect  != null ? Gravity.NO_GRAVITY : Gravity.CENTER;
	}

	@Override
	public void onStart() {
		super.onStart();
		ReaderUiItem widget = getWidget();
		if (widget != null)
			widget.onStart();
	}
	@Override
	public void update() {
		ReaderUiItem widget = getWidget();
		if (widget != null)
			widget.update();
	}
	@Override
	public void onStop() {
		super.onStop();
		ReaderUiItem widget = getWidget();
		if (widget != null)
			widget.onStop();
	}
	@Override
	public void setEditMode(boolean on) {
		ReaderUiItem widget = getWidget();
		if (widget != null)
			widget.setEditMode(on);
	}

}
