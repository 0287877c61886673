/*
 * Shows a single icon button with one icon layout mode. The view is inflated from the normal
 * button layout, given its background, description and click listener, and the icon is looked up
 * through the dialog manager from this widget's config.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.res.TypedArray;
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
import com.cyvevo.widget.IconButton;

public class ButtonWidget extends ActionWidget {

	private static final CellLayout.Info[] BUTTON_MODES = {
		new CellLayout.Info(CellLayout.Mode.ICON, 2, 2, 2, 2, false, 0)
	};

	@Override
	public CellLayout.Info[] getModes() {
		return BUTTON_MODES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View view = inflater.inflate(R.layout.button_widget_normal, container, false);
		setBackground(view);
		setDescription(view);
		IconButton btn = ((IconButton)view);
		btn.setOnClickListener(this);
		Drawable icon = getDlgMgr().getIcon(getConfig());
		// A centered bitmap makes the button center it without scaling. If the button already
		// centers but the bitmap does not, a mutated copy is centered instead, so the shared
		// drawable state stays unchanged for other users.
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable dr = (BitmapDrawable)icon;
			if (dr.getGravity() == Gravity.CENTER) {
				btn.setScaleType(ImageView.ScaleType.CENTER);
			} else if (btn.getScaleType() == ImageView.ScaleType.CENTER) {
				dr = (BitmapDrawable)dr.mutate();
				dr.setGravity(Gravity.CENTER);
			}
		}
		btn.setImageDrawable(icon);
		return view;
	}

	/**
	 * Reads the resource id for attr_id from the activity's PBReader styled attributes, with 0
	 * when it is not set. The TypedArray is recycled before the id is applied as the button image.
	 */
	protected void setImageByStyleAttr(int attr_id) {
		TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.PBReader);
		int res_id = ta.getResourceId(attr_id, 0);
		ta.recycle();
		((IconButton)getContentView()).setImageResource(res_id);
	}

}
