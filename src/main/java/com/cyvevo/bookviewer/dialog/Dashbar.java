/*
 * Manages a grid of widget views for a reader dialog bar. onCreate picks the bar's edge,
 * orientation, cell grid and pixel size from config, either as an edge toolbar or as a dashbar
 * sized from an anchor bar found by fragment tag. onViewCreated builds a CellLayout with that grid
 * and fills it from the "widgets" config list. fixupLayout then settles positions and sizes. The
 * edit-mode methods insert, move, hide or remove widgets, using the temporary "tmp-moving",
 * "tmp-hide" and "save-layout" config keys until stopEditLayout writes each final rectangle back
 * to "layout-rect".
 */
package com.cyvevo.bookviewer.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.CellLayout;

import java.util.List;
import java.util.Set;

/**
 * {@code Dashbar} is widget manager, which positions widgets at dashbar.
 */
public class Dashbar extends BaseBar
{
	private int bar_rows;   // bar rows in cells
	private int bar_cols;   // bar columns in cells
	/**
	 * Set to -20 for toolbars and -10 for dashbars in onCreate, and returned by getZpriority.
	 */
	private int z_priority;
	/**
	 * Stays 0 when no case below sets it, and getAnimationStyle then falls back to the base style.
	 */
	private int animation;

	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		DialogManager dmgr = getDlgMgr();
		BaseConfig cfg = getConfig();
		// Orientation decides which edge bars shrink to their cut size unless "full-size" is set.
		landscape = this.ract.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
		// Default 6x6 grid; it is kept by the toolbar CENTER case and used as the "size" fallback
		// for anchored dashbars.
		bar_rows = 6;
		bar_cols = 6;
		boolean full_size = cfg.getBoolean("full-size", false);
		String type = cfg.getString("type", "dashbar");
		if (type.equalsIgnoreCase("toolbar")) { // 'toolbar' - toolbar style dashbar
			this.z_priority = -20;
			switch (location) { // 'toolbar' is forced to be attached to screen edge
				case TOP : // top position
					beginning = true;
					horizontal = true;
					// Horizontal toolbars shrink only in landscape. For example, landscape without
					// full-size gives HORZ_CUT_CELLS columns at HORZ_CUT_CELLS*CELL_SIZE pixels,
					// while portrait fills the width with MATCH_PARENT.
					shrinked   = full_size?false:landscape;
					gravity    = Gravity.TOP | (shrinked?Gravity.CENTER_HORIZONTAL:Gravity.FILL_HORIZONTAL);
					bar_cols   = (shrinked?dmgr.HORZ_CUT_CELLS:dmgr.HORZ_MAX_CELLS);
					// "size" is the bar thickness in cells, so the default 2 gives a height of
					// 2*CELL_SIZE.
					bar_rows   = cfg.getInt("size", 2);
					bar_width  = shrinked?dmgr.HORZ_CUT_CELLS*dmgr.CELL_SIZE:ViewGroup.LayoutParams.MATCH_PARENT;
					bar_height = bar_rows*dmgr.CELL_SIZE;
					animation  = R.style.TopToDownAnimationStyle;
					break;
				case BOTTOM : // bottom position
					beginning = false;
					horizontal = true;
					shrinked   = full_size?false:landscape;
					gravity    = Gravity.BOTTOM | (shrinked?Gravity.CENTER_HORIZONTAL:Gravity.FILL_HORIZONTAL);
					bar_cols   = (shrinked?dmgr.HORZ_CUT_CELLS:dmgr.HORZ_MAX_CELLS);
					bar_rows   = cfg.getInt("size", 2);
					bar_width  = shrinked?dmgr.HORZ_CUT_CELLS*dmgr.CELL_SIZE:ViewGroup.LayoutParams.MATCH_PARENT;
					bar_height = bar_rows*dmgr.CELL_SIZE;
					animation  = R.style.DownToTopAnimationStyle;
					break;
				case LEFT : // left position
					beginning = true;
					horizontal = false;
					// Vertical toolbars shrink in portrait, the opposite of the horizontal ones,
					// so the bar is cut along the screen's longer side.
					shrinked   = full_size?false:!landscape;
					gravity    = Gravity.LEFT|(shrinked?Gravity.CENTER_VERTICAL:Gravity.FILL_VERTICAL);
					bar_cols   = cfg.getInt("size", 2);
					bar_rows   = (shrinked?dmgr.VERT_CUT_CELLS:dmgr.VERT_MAX_CELLS);
					bar_width  = bar_cols*dmgr.CELL_SIZE;
					bar_height = shrinked?dmgr.VERT_CUT_CELLS*dmgr.CELL_SIZE:ViewGroup.LayoutParams.MATCH_PARENT;
					animation  = R.style.LeftToRightAnimationStyle;
					break;
				case RIGHT : // right position
					beginning = false;
					horizontal = false;
					shrinked   = full_size?false:!landscape;
					gravity    = Gravity.RIGHT|(shrinked?Gravity.CENTER_VERTICAL:Gravity.FILL_VERTICAL);
					bar_cols   = cfg.getInt("size", 2);
					bar_rows   = (shrinked?dmgr.VERT_CUT_CELLS:dmgr.VERT_MAX_CELLS);
					bar_width  = bar_cols*dmgr.CELL_SIZE;
					bar_height = shrinked?dmgr.VERT_CUT_CELLS*dmgr.CELL_SIZE:ViewGroup.LayoutParams.MATCH_PARENT;
					animation  = R.style.RightToLeftAnimationStyle;
					break;
				case CENTER : // center position
				default     : // default position
					beginning = false;
					horizontal = false;
					// The centered toolbar sets only its pixel size and no animation, so bar_rows
					// and bar_cols keep their 6x6 defaults.
					shrinked   = full_size?false:true;
					gravity    = Gravity.CENTER;
					bar_width  = (shrinked?dmgr.CENTER_CUT_CELLS:dmgr.CENTER_MAX_CELLS)*dmgr.CELL_SIZE;
					bar_height = (shrinked?dmgr.CENTER_CUT_CELLS:dmgr.CENTER_MAX_CELLS)*dmgr.CELL_SIZE;
					break;
			}
		} else { // 'dashbar' - usual dashbar style
			this.z_priority = -10;
			String anchor_dialog = cfg.getString("anchor-dialog", null);
			BaseBar anchor_bar = null;
			if (anchor_dialog!=null) {
				Fragment anchor_frag = getFragmentManager().findFragmentByTag(anchor_dialog);
				anchor_bar = (anchor_frag instanceof BaseBar?(BaseBar) anchor_frag:null);
			}
			// Without a resolvable anchor bar, or when the location is CENTER, the dashbar becomes
			// a centered square.
			centered = (anchor_bar==null || location==Location.CENTER);
			if (centered) {
				gravity    = Gravity.CENTER;
				horizontal = false;
				shrinked   = true;
				// Since shrinked was just set to true, the default size is always
				// CENTER_CUT_CELLS, and the column count copies the row count.
				bar_rows   = cfg.getInt("size", shrinked?dmgr.CENTER_CUT_CELLS:dmgr.CENTER_MAX_CELLS);
				bar_cols   = bar_rows;
				bar_width  = bar_cols*dmgr.CELL_SIZE;
				bar_height = bar_rows*dmgr.CELL_SIZE;
			} else {
				// An anchored dashbar takes its edge, orientation and shrink state from the
				// anchor, so both bars line up on the same side.
				gravity    = anchor_bar.gravity;
				beginning  = anchor_bar.beginning;
				horizontal = anchor_bar.horizontal;
				shrinked   = anchor_bar.shrinked;
				if (horizontal) {
					bar_rows    = cfg.getInt("size", bar_rows);
					// When shrunk, the column count is the anchor's pixel width in cells: an
					// anchor 8*CELL_SIZE wide gives 8 columns. An unshrunk anchor's width can be
					// MATCH_PARENT, so HORZ_MAX_CELLS is used instead.
					bar_cols    = (shrinked?anchor_bar.bar_width/dmgr.CELL_SIZE:dmgr.HORZ_MAX_CELLS);
					bar_width   = anchor_bar.bar_width;
					bar_height  = bar_rows*dmgr.CELL_SIZE;
					animation   = anchor_bar.beginning?R.style.TopToDownAnimationStyleDelayed
						:R.style.DownToTopAnimationStyleDelayed;
				} else {
					// Vertical anchored dashbars set no animation, so the base style applies.
					bar_rows    = (shrinked?anchor_bar.bar_height/dmgr.CELL_SIZE:dmgr.VERT_MAX_CELLS);
					bar_cols    = cfg.getInt("size", bar_cols);
					bar_width   = bar_cols*dmgr.CELL_SIZE;
					bar_height  = anchor_bar.bar_height;
				}
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
	{
		return setContentView(new CellLayout(inflater.getContext()));
	}

	@Override
	public void onViewCreated(View view, Bundle saved)
	{
		super.onViewCreated(view, saved);
		((CellLayout)getContentView()).init(getDlgMgr().CELL_SIZE, getDlgMgr().CELL_SIZE, bar_rows, bar_cols);
		loadLayout();
		update();
	}

	/**
	 * Update layout
	 */
	@Override
	public void loadLayout()
	{
		// Rebuilds every widget view from scratch in config-list order, then runs fixupLayout so
		// the saved rectangles are adjusted to fit the grid.
		CellLayout cl = (CellLayout) getContentView();

		cl.removeAllViews();
		for (BaseConfig wcfg : getConfig().getList("widgets")) {
			addViewForWidget(cl, wcfg);
		}
		fixupLayout(cl);
		cl.requestLayout();
	}

	@Override
	public void onStart()
	{
		// The anchor is looked up again by tag because the fragment may have been recreated since
		// onCreate.
		BaseBar anchor_bar = null;
		String anchor_dialog = getConfig().getString("anchor-dialog", null);
		if (anchor_dialog!=null) {
			Fragment anchor_frag = getFragmentManager().findFragmentByTag(anchor_dialog);
			anchor_bar = (anchor_frag instanceof BaseBar?(BaseBar) anchor_frag:null);
		}

		// The drop direction points away from the anchor's edge. For example, a top horizontal
		// anchor (beginning and horizontal) drops down. The anchor is set before super.onStart
		// runs.
		if (anchor_bar!=null) {
			if (anchor_bar.beginning && anchor_bar.horizontal)
				setAnchor(ReaderDialog.DropDirection.DROP_TO_DOWN, anchor_bar.getContentView().getRootView());
			if (!anchor_bar.beginning && anchor_bar.horizontal)
				setAnchor(ReaderDialog.DropDirection.DROP_TO_UP, anchor_bar.getContentView().getRootView());
			if (anchor_bar.beginning && !anchor_bar.horizontal)
				setAnchor(ReaderDialog.DropDirection.DROP_TO_RIGHT, anchor_bar.getContentView().getRootView());
			if (!anchor_bar.beginning && !anchor_bar.horizontal)
				setAnchor(ReaderDialog.DropDirection.DROP_TO_LEFT, anchor_bar.getContentView().getRootView());
		}
		super.onStart();
	}

	/**
	 * Create and add view for new widget in {@code wcfg}
	 * @param cl {@code CellLayout} instance to which view shold be added
	 * @param wcfg {@code ReaderUiItem} configuration
	 */
	private View addViewForWidget(CellLayout cl, BaseConfig wcfg)
	{
		// The widget is created or fetched through makeWidget and its best layout mode chosen
		// before its view is placed at the stored "layout-rect" cells.
		CellLayout.LayoutParams lp = cl.generateDefaultLayoutParams();
		lp.layout_info = getBestMode(getDlgMgr().makeWidget(this, wcfg));
		LayoutRect rect = wcfg.getRect("layout-rect", null);
		lp.do_not_expand = rect.do_not_expand;
		lp.is_background = rect.is_background;
		lp.setAnchor(rect.anchor_right, rect.anchor_bottom);
		lp.moveToXYWH(rect.x, rect.y, rect.w, rect.h);
		View view = getDlgMgr().getWidgetOf(wcfg).getContentView();
		view.setVisibility(View.VISIBLE);
		cl.addView(view, lp);
		return view;
	}

	/**
	 * Runs three passes in order, each repeated until a full sweep over all widgets changes
	 * nothing: restore saved geometry, grow each widget toward its best size, then expand
	 * expandable widgets along their mode axis. Restoring first means growth starts from the saved
	 * rectangles. Returns whether any pass changed anything.
	 */
	private boolean fixupLayout(CellLayout cl)
	{
		boolean result = false;
		boolean change = false;
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		do {
			change = false;
			for (final BaseConfig wcfg : widgets) {
				change |= restoreViewForWidget(cl, wcfg);
			}
			result |= change;
		} while (change);
		do {
			change = false;
			for (final BaseConfig wcfg : widgets) {
				change |= bestViewForWidget(cl, wcfg);
			}
			result |= change;
		} while (change);
		do {
			change = false;
			for (final BaseConfig wcfg : widgets) {
				change |= expandViewForWidget(cl, wcfg);
			}
			result |= change;
		} while (change);
		return result;
	}

	/**
	 * Moves and resizes the view back to the "save-layout" snapshot one axis at a time. A widget
	 * flagged "tmp-moving" is skipped so it keeps the position being dragged to.
	 */
	private boolean restoreViewForWidget(CellLayout cl, BaseConfig wcfg)
	{
		boolean change = false;
		if (wcfg.has("save-layout")) {
			if (wcfg.getBoolean("tmp-moving", false))
				return false;
			CellLayout.LayoutParams saved_lp = (CellLayout.LayoutParams) wcfg.getRawObject("save-layout");
			View view = getDlgMgr().getWidgetOf(wcfg).getContentView();
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams)view.getLayoutParams();
			if (lp.x!=saved_lp.x)
				change |= cl.moveLayoutRectHorz(lp, saved_lp.x);
			if (lp.y!=saved_lp.y)
				change |= cl.moveLayoutRectVert(lp, saved_lp.y);
			if (lp.w!=saved_lp.w)
				change |= cl.expandLayoutRectHorz(lp, saved_lp.w);
			if (lp.h!=saved_lp.h)
				change |= cl.expandLayoutRectVert(lp, saved_lp.h);
		}
		return change;
	}

	/**
	 * Grows by at most one cell per axis per call; fixupLayout keeps calling until the layout
	 * reports no change. For example, best_width 3 and w 1 takes two sweeps if the space is free.
	 */
	private boolean bestViewForWidget(CellLayout cl, BaseConfig wcfg)
	{
		boolean change = false;
		View view = getDlgMgr().getWidgetOf(wcfg).getContentView();
		CellLayout.LayoutParams lp = (CellLayout.LayoutParams)view.getLayoutParams();
		if (!lp.do_not_expand) {
			if (lp.layout_info.best_width>lp.w) {
				change |= cl.expandLayoutRectHorz(lp, lp.w+1);
			}
			if (lp.layout_info.best_height>lp.h) {
				change |= cl.expandLayoutRectVert(lp, lp.h+1);
			}
		}
		return change;
	}

	/**
	 * Grows only along the widget's mode axis. Growth stops when the CellLayout expand call
	 * returns false.
	 */
	private boolean expandViewForWidget(CellLayout cl, BaseConfig wcfg)
	{
		boolean change = false;
		View view = getDlgMgr().getWidgetOf(wcfg).getContentView();
		CellLayout.LayoutParams lp = (CellLayout.LayoutParams)view.getLayoutParams();
		if (!lp.do_not_expand && lp.layout_info.is_expandable) {
			if (lp.layout_info.mode==CellLayout.Mode.HORZ) {
				change |= cl.expandLayoutRectHorz(lp, lp.w+1);
			}
			if (lp.layout_info.mode==CellLayout.Mode.VERT) {
				change |= cl.expandLayoutRectVert(lp, lp.h+1);
			}
		}
		return change;
	}

	@Override
	public int getZpriority()
	{
		return this.z_priority;
	}

	@Override
	public int getAnimationStyle()
	{
		// A value of 0 means no animation was chosen in onCreate.
		return animation!=0?animation:super.getAnimationStyle();
	}

	@Override
	public Set<CellLayout.Mode> allowedModes()
	{
		return ALLOWED_RECT_MODES;
	}

	/**
	 * Switch edit mode; the cell layout draws itself only while editing.
	 */
	@Override
	public void setEditMode(boolean on)
	{
		super.setEditMode(on);
		// The insert marker is cleared with -1,-1 coordinates when leaving edit mode.
		if (!on) {
			((CellLayout)getContentView()).markInsertView(null, -1, -1);
			getContentView().setWillNotDraw(true);
		} else {
			getContentView().setWillNotDraw(false);
		}
	}

	/**
	 * Start editing layout.
	 * @return success flag
	 */
	@Override
	public boolean startEditLayout()
	{
		CellLayout cl = (CellLayout)getContentView();
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		for(final BaseConfig wcfg : widgets) {
			View view = getDlgMgr().getWidgetOf(wcfg).getContentView();
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams)view.getLayoutParams();
			CellLayout.LayoutParams saved_lp = cl.generateDefaultLayoutParams();
			saved_lp.copyFrom(lp);
		}
		return true;
	}

	/**
	 * Stop editting layout in this dialog.
	 * @param commit whether to save results.
	 * @return success flag
	 */
	@Override
	public boolean stopEditLayout(boolean commit)
	{
		// Temporary drag and hide flags are always dropped. Committing discards the "save-layout"
		// snapshots, while cancelling puts those snapshots back onto the views as their layout
		// params.
		CellLayout cl = (CellLayout)getContentView();
		cl.markInsertView(null, -1, -1);
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		for (final BaseConfig wcfg : widgets) {
			if (wcfg.has("tmp-moving"))
				wcfg.remove("tmp-moving");
			if (wcfg.has("tmp-hide"))
				wcfg.remove("tmp-hide");
		}
		if (commit) {
			for (final BaseConfig wcfg : widgets) {
				if (wcfg.has("save-layout"))
					wcfg.remove("save-layout");
			}
		} else {
			for (final BaseConfig wcfg : widgets) {
				if (wcfg.has("save-layout")) {
					CellLayout.LayoutParams saved_lp = (CellLayout.LayoutParams)wcfg.getRawObject("save-layout");
					wcfg.remove("save-layout");
					if (saved_lp!=null) {
						ReaderUiItem widget = getDlgMgr().getWidgetOf(wcfg);
						if (widget!=null) {
							View view = widget.getContentView();
							if (view!=null) {
								view.setLayoutParams(saved_lp);
							}
						}
					}
				}
			}
		}
		// Whichever branch ran, each widget's current cell rectangle is then written to
		// "layout-rect" so that loadLayout can rebuild the same arrangement.
		for (final BaseConfig wcfg : widgets) {
			ReaderUiItem widget = getDlgMgr().getWidgetOf(wcfg);
			if (widget!=null) {
				View view = widget.getContentView();
				if (view!=null) {
					CellLayout.LayoutParams lp = (CellLayout.LayoutParams)view.getLayoutParams();
					LayoutRect prt = wcfg.getRect("layout-rect", null);
					if (prt==null) {
						wcfg.putRect("layout-rect", new LayoutRect(lp.layout_info.mode, lp.x, lp.y, lp.w, lp.h, lp.anchor_right, lp.anchor_bottom, lp.do_not_expand, lp.is_background));
					} else {
						prt.mode = lp.layout_info.mode; prt.x = lp.x; prt.y = lp.y; prt.w = lp.w; prt.h = lp.h; prt.anchor_right = lp.anchor_right;
						prt.anchor_bottom = lp.anchor_bottom; prt.is_background = lp.is_background;
					}
				}
			}
		}
		cl.requestLayout();
		return true;
	}

	@Override
	public BaseConfig insertWidget(BaseConfig wcfg, int x, int y)
	{
		BaseConfig ret_wcfg = null;
		CellLayout cl = (CellLayout)getContentView();
		// The insert marker is placed at x,y before the null check, so the marker is updated even
		// when the call then throws.
		cl.markInsertView(null, x, y);
		if (wcfg==null)
			throw new NullPointerException();
		CellLayout.LayoutParams lp = cl.generateDefaultLayoutParams();
		lp.layout_info = getBestMode(getDlgMgr().makeWidget(this, wcfg));
		// A null layout_info from getBestMode leaves the widget out and returns null.
		if (lp.layout_info!=null) {
			LayoutRect lr = wcfg.getRect("layout-rect", null);
			lp.anchor_right = lr==null?false:lr.anchor_right;
			lp.anchor_bottom = lr==null?false:lr.anchor_bottom;
			lp.do_not_expand = lr==null?false:lr.do_not_expand;
			lp.is_background = lr==null?false:lr.is_background;
			// The layout is settled before asking for room at x,y and settled again afterwards,
			// whether or not the insert succeeds.
			fixupLayout(cl);
			if (cl.makeInsertRect(x, y, lp)) {
				// Removing and then appending moves the config to the end of the list, so
				// reinserting an existing widget does not duplicate it.
				getConfig().remove("widgets", wcfg);
				wcfg.putRect("layout-rect", new LayoutRect(lp.layout_info.mode, lp.x, lp.y, lp.w, lp.h, lp.anchor_right, lp.anchor_bottom, lp.do_not_expand, lp.is_background));
				getConfig().append("widgets", wcfg);
				View view = addViewForWidget(cl, wcfg);
				cl.markInsertView(view, x, y);
				fixupLayout(cl);
				getContentView().requestLayout();
				ret_wcfg = wcfg;
			} else {
				fixupLayout(cl);
			}
		}
		return ret_wcfg;
	}

	@Override
	public BaseConfig removeWidget(BaseConfig wcfg)
	{
		BaseConfig ret_wcfg = null;
		CellLayout cl = (CellLayout)getContentView();
		cl.markInsertView(null, -1, -1);
		if (wcfg!=null) {
			List<? extends BaseConfig> widgets = getConfig().getList("widgets");
			// Only a widget present in this bar's list is removed; otherwise null is returned and
			// nothing changes.
			int idx = widgets.indexOf(wcfg);
			if (idx>=0) {
				getConfig().remove("widgets", wcfg);
				ReaderUiItem frag = getDlgMgr().getWidgetOf(wcfg);
				if(frag!=null && frag.getContentView()!=null)
					cl.removeView(frag.getContentView());
				fixupLayout(cl);
				cl.requestLayout();
				ret_wcfg = wcfg;
			}
		}
		return ret_wcfg;
	}

	@Override
	public BaseConfig hideWidget(BaseConfig wcfg)
	{
		if (wcfg==null)
			throw new NullPointerException();
		BaseConfig ret_wcfg = null;
		List<? extends BaseConfig> widgets = getConfig().getList("widgets");
		int cur_idx = widgets.indexOf(wcfg);
		if (cur_idx>=0) {
			CellLayout cl = (CellLayout)getContentView();
			ret_wcfg = widgets.get(cur_idx);
			// The "tmp-hide" flag stays until moveWidget places the widget or stopEditLayout
			// clears it. The view is set to GONE so fixupLayout can reflow the other widgets.
			ret_wcfg.putBoolean("tmp-hide", true);
			ReaderUiItem frag = getDlgMgr().getWidgetOf(ret_wcfg);
			if(frag!=null && frag.getContentView()!=null) {
				View view = frag.getContentView();
				view.setVisibility(View.GONE);
				fixupLayout(cl);
				getContentView().requestLayout();
			}
		}
		return ret_wcfg;
	}

	@Override
	public BaseConfig moveWidget(BaseConfig wcfg, int x, int y)
	{
		BaseConfig ret_wcfg = null;
		CellLayout cl = (CellLayout)getContentView();
		cl.markInsertView(null, x, y);
		if (wcfg!=null) {
			ReaderWidget widget = getDlgMgr().makeWidget(this, wcfg);
			if (widget!=null) {
				View view = widget.getContentView();
				if (view!=null) {
					CellLayout.LayoutParams lp = (CellLayout.LayoutParams)view.getLayoutParams();
					if (lp!=null) {
						if (lp.layout_info!=null) {
							cl.markInsertView(view, x, y);
							// Setting "tmp-moving" makes restoreViewForWidget skip this widget, so
							// fixupLayout does not pull it back to its saved rectangle while it is
							// being placed.
							wcfg.putBoolean("tmp-moving", true);
							fixupLayout(cl);
							if (cl.makeInsertRect(x, y, lp)) {
								LayoutRect lr = wcfg.getRect("layout-rect", null);
								if (lr==null) {
									lr = new LayoutRect(lp.layout_info.mode, lp.x, lp.y, lp.w, lp.h, lp.anchor_right, lp.anchor_bottom, lp.do_not_expand, lp.is_background);
									wcfg.putRect("layout-rect", lr);
								} else {
									lr.mode = lp.layout_info.mode; lr.x = lp.x; lr.y = lp.y; lr.w = lp.w; lr.h = lp.h; lr.anchor_right = lp.anchor_right;
									lr.anchor_bottom = lp.anchor_bottom; lr.is_background = lp.is_background;
								}
								// A successful move also brings back a widget hidden by
								// hideWidget.
								view.setVisibility(View.VISIBLE);
								wcfg.remove("tmp-hide");
								fixupLayout(cl);
								cl.requestLayout();
								ret_wcfg = wcfg;
							} else {
								fixupLayout(cl);
							}
						}
					}
				}
			}
		}
		return ret_wcfg;
	}
}
