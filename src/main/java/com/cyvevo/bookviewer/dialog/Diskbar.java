/*
 * Shows a centred bar whose widgets sit in a DiskLayout, built from the "widgets" list in its
 * config. onCreate fixes its placement and wrap-content size, onCreateView supplies the
 * DiskLayout, and onViewCreated fills it through loadLayout before calling update. Each child view
 * stays at the same index as its config entry, and removeWidget relies on this to drop the
 * matching view. Inserting and moving widgets do nothing here, and the layout-editing calls report
 * success without changing anything.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.DiskLayout;

import java.util.List;
import java.util.Set;

public class Diskbar extends BaseBar {
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		beginning = false;
		horizontal = false;
		shrinked = false;
		gravity = Gravity.CENTER;
		bar_width = ViewGroup.LayoutParams.WRAP_CONTENT;
		bar_height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle saved) {
		return setContentView(new DiskLayout(inflater.getContext()));
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		loadLayout();
		update();
	}

	@Override
	public void loadLayout() {
		// Rebuilds from scratch: all views are removed, then each widget's view is added at its
		// list index.
		DiskLayout dl = (DiskLayout) getContentView();
		dl.removeAllViews();
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		for (int idx = 0; idx < widgets.size(); idx++) {
			BaseConfig wcfg = widgets.get(idx);
			ReaderWidget widget = getDlgMgr().makeWidget(this, wcfg);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			View view = widget.getContentView();
			// Hidden widgets are still added, only as GONE, so view indices keep matching config
			// indices; for example, with three widgets where the second is hidden, the views sit
			// at 0, 1 and 2.
			if (wcfg.getBoolean("tmp-hide", false))
				view.setVisibility(View.GONE);
			else
				view.setVisibility(View.VISIBLE);
			dl.addView(view, idx, lp);
		}
		dl.requestLayout();
	}

	@Override
	public BaseConfig insertWidget(BaseConfig wcfg, int x, int y) {
		// Returns null, so callers see that no widget was inserted.
		return null;
	}

	@Override
	public BaseConfig removeWidget(BaseConfig wcfg) {
		if (wcfg == null)
			throw new NullPointerException();
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		// The index is taken before the config entry is removed, because the view at that same
		// index is removed next. A widget not in the list yields null and changes nothing.
		int idx = widgets.indexOf(wcfg);
		if (idx < 0)
			wcfg = null;
		else {
			getConfig().remove("widgets", wcfg);
			DiskLayout dl = (DiskLayout)getContentView();
			dl.removeViewAt(idx);
			dl.requestLayout();
		}
		return wcfg;
	}

	@Override
	public BaseConfig hideWidget(BaseConfig wcfg) {
		if (wcfg == null)
			throw new NullPointerException();
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		int cur_idx = widgets.indexOf(wcfg);
		if (cur_idx < 0)
			wcfg = null;
		else {
			// Uses the stored list entry that equals the argument, so the flag lands on the config
			// that loadLayout reads. If the widget has no view yet, the flag still takes effect at
			// the next loadLayout.
			wcfg = widgets.get(cur_idx);
			wcfg.putBoolean("tmp-hide", true);
			ReaderUiItem frag = getDlgMgr().getWidgetOf(wcfg);
			if (frag != null && frag.getContentView() != null) {
				frag.getContentView().setVisibility(View.GONE);
				getContentView().requestLayout();
			}
		}
		return wcfg;
	}

	@Override
	public BaseConfig moveWidget(BaseConfig wcfg, int x, int y) {
		// Position is ignored and the config is returned unchanged.
		return wcfg;
	}

	@Override
	public Set<CellLayout.Mode> allowedModes() {
		return ALLOWED_ICON_MODES;
	}

	@Override
	public int getAnimationStyle() {
		int style;
		// The animation follows the bar's location; for example, a bar at TOP slides top-to-down,
		// and other locations use the base style.
		switch (location) {
		case TOP:
			style = R.style.TopToDownAnimationStyle;
			break;
		case BOTTOM:
			style = R.style.DownToTopAnimationStyle;
			break;
		case LEFT:
			style = R.style.LeftToRightAnimationStyle;
			break;
		case RIGHT:
			style = R.style.RightToLeftAnimationStyle;
			break;
		default:
			style = super.getAnimationStyle();
			break;
		}
		return style;
	}

	@Override
	public boolean startEditLayout() {
		return true;
	}

	@Override
	public boolean stopEditLayout(boolean commit) {
		return true;
	}
}
