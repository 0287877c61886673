/*
 * Provides a layout cell that takes up room and, when its config's "visible" flag is set, shows a
 * background and an icon. onCreateView reads the flag once and stores it, and setEditMode then
 * lets a hidden spacer draw only while edit mode is on.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.Spacer;

public class SpaceWidget extends BaseWidget {
	
	/**
	 * Four entries that differ only in mode, and all of them use the space_widget layout.
	 */
	private static final CellLayout.Info[] SPACE_MODES = new CellLayout.Info[] {
		new CellLayout.Info(CellLayout.Mode.RECT, 0, 0, 1, 1, true, R.layout.space_widget),
		new CellLayout.Info(CellLayout.Mode.HORZ, 0, 0, 1, 1, true, R.layout.space_widget),
		new CellLayout.Info(CellLayout.Mode.VERT, 0, 0, 1, 1, true, R.layout.space_widget),
		new CellLayout.Info(CellLayout.Mode.ICON, 0, 0, 1, 1, true, R.layout.space_widget),
	};
	
	private boolean visible;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Spacer res = (Spacer) inflater.inflate(R.layout.space_widget, container, false);
		visible = getConfig().getBoolean("visible", false);
		if (visible) {
			setBackground(res);
			Drawable img = getDlgMgr().getIcon(getConfig());
			if (img instanceof BitmapDrawable) {
				BitmapDrawable b = (BitmapDrawable) img;
				// A centered bitmap makes the view center it; if the view already centers, the
				// bitmap is mutated before it takes center gravity, so other users of its shared
				// state keep their own.
				if (b.getGravity() == Gravity.CENTER) res.setScaleType(ImageView.ScaleType.CENTER);
				else if (res.getScaleType() == ImageView.ScaleType.CENTER) ((BitmapDrawable)b.mutate()).setGravity(Gravity.CENTER);
			}
			res.setImageDrawable(img);
		}
		// A hidden spacer skips drawing.
		res.setWillNotDraw(!visible);
		return res;
	}

	@Override
	public CellLayout.Info[] getModes() {
		return SPACE_MODES;
	}

	@Override
	public void setEditMode(boolean editMode) {
		if (!visible) getContentView().setWillNotDraw(!editMode);
	}
}
