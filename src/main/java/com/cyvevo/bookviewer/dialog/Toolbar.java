/*
 * Lays out configured reader widgets in a single LinearLayout bar along one screen edge and keeps
 * that row in step with the "widgets" config list. onCreate turns the bar's location and the
 * screen orientation into its direction, gravity and size. onCreateView inflates a layout chosen
 * from the "location" setting. loadLayout then rebuilds the row, with child i standing for list
 * entry i. insertWidget, removeWidget and hideWidget edit the list and the matching child view
 * together, so that index match is kept after each edit.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.CellLayout;

import java.util.List;
import java.util.Set;

public class Toolbar extends BaseBar {

    private LinearLayout ll_toolbar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DialogManager dmgr = getDlgMgr();
        BaseConfig cfg = getConfig();

        // Horizontal bars are shortened in landscape and vertical bars in portrait, unless
        // "full-size" is set. For example, TOP in landscape gets HORZ_CUT_CELLS*CELL_SIZE width
        // and is centered, while in portrait it spans the parent width.
        landscape = ract.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean full_size = cfg.getBoolean("full-size", false);

        switch (location) {
        case TOP:
            beginning = true;
            horizontal = true;
            shrinked = full_size?false:landscape;
            gravity = (shrinked ? Gravity.CENTER_HORIZONTAL : (Gravity.LEFT | Gravity.RIGHT)) | Gravity.TOP;
            bar_width = shrinked ? dmgr.HORZ_CUT_CELLS * dmgr.CELL_SIZE : ViewGroup.LayoutParams.MATCH_PARENT;
            bar_height = ViewGroup.LayoutParams.WRAP_CONTENT;
            break;
        case BOTTOM:
            beginning = false;
            horizontal = true;
            shrinked = full_size?false:landscape;
            gravity = (shrinked ? Gravity.CENTER_HORIZONTAL: (Gravity.LEFT | Gravity.RIGHT)) | Gravity.BOTTOM;
            bar_width = shrinked ? dmgr.HORZ_CUT_CELLS * dmgr.CELL_SIZE : ViewGroup.LayoutParams.MATCH_PARENT;
            bar_height = ViewGroup.LayoutParams.WRAP_CONTENT;
            break;
        case LEFT:
            beginning = true;
            horizontal = false;
            shrinked = full_size?false:(!landscape);
            gravity = (shrinked ? Gravity.CENTER_VERTICAL : (Gravity.TOP | Gravity.BOTTOM)) | Gravity.LEFT;
            bar_width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bar_height = shrinked ? dmgr.VERT_CUT_CELLS * dmgr.CELL_SIZE : ViewGroup.LayoutParams.MATCH_PARENT;
            break;
        case RIGHT:
            beginning = false;
            horizontal = false;
            shrinked = full_size?false:(!landscape);
            gravity = (shrinked ? Gravity.CENTER_VERTICAL : (Gravity.TOP | Gravity.BOTTOM)) | Gravity.RIGHT;
            bar_width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bar_height = shrinked ? dmgr.VERT_CUT_CELLS * dmgr.CELL_SIZE : ViewGroup.LayoutParams.MATCH_PARENT;
            break;
        // Any other location gives a centered square bar CENTER_CUT_CELLS cells on each side.
        default:
            beginning = false;
            horizontal = false;
            shrinked = true;
            gravity = Gravity.CENTER;
            bar_width = dmgr.CENTER_CUT_CELLS * dmgr.CELL_SIZE;
            bar_height = dmgr.CENTER_CUT_CELLS * dmgr.CELL_SIZE;
            break;
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int res_id;
        // The layout resource comes from the config string, not from the location field set in
        // onCreate; AUTO, CENTER and any unmatched value all use the top-bar layout.
        final Location location = Location.valueOfString(getConfig().getString("location", ""));
        switch (location) {
            case TOP: case AUTO: case CENTER:
                res_id = R.layout.toolbar_top;
                break;
            case BOTTOM:
                res_id = R.layout.toolbar_bottom;
                break;
            case LEFT:
                res_id = R.layout.toolbar_left;
                break;
            case RIGHT:
                res_id = R.layout.toolbar_right;
                break;
            default:
                res_id = R.layout.toolbar_top;
                        break;
        }

        ViewGroup v = (ViewGroup) inflater.inflate(res_id, container, false);

        ll_toolbar = (LinearLayout)v.findViewById(R.id.ll_toolbar);

        return setContentView(v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadLayout(); 
        update();
    }
    
    @Override
    public void onDestroyView() {
        // Detaches the widget views first, so when the bar's view is torn down they no longer have
        // it as their parent.
        ll_toolbar.removeAllViews();
        super.onDestroyView();
    }


    /**
     * Clears the row and adds one view per config entry, at the entry's own index.
     */
    @Override
    public void loadLayout() {
        DialogManager dmgr = getDlgMgr();
        ll_toolbar.removeAllViews();

        List<? extends BaseConfig> widgets = getConfig().getList("widgets");

        for (int idx=0; idx < widgets.size(); idx++) {
            BaseConfig wcfg = widgets.get(idx);
            ReaderWidget widget = getDlgMgr().makeWidget(this, wcfg);
            CellLayout.Info mi = getBestMode(widget);
            final View v = widget.getContentView();
            
            final LinearLayout.LayoutParams lp;
            if (mi != null) {
                LayoutRect lr = wcfg.getRect("layout-rect", null);
                // A mode whose minimum equals its best size gets an exact size in cells. For
                // example, a best size of 2x2 with CELL_SIZE 48 gives 96x96, and a layout-rect w
                // of 3 widens it to 144. A positive layout-rect width or height replaces the
                // matching size.
                if( mi.min_width == mi.best_width
                 && mi.min_height == mi.best_height) {
                    int width = mi.best_width * dmgr.CELL_SIZE;
                    int height = mi.best_height * dmgr.CELL_SIZE;
                    if (lr != null && lr.w > 0)
                        width = lr.w * dmgr.CELL_SIZE;
                    if (lr != null && lr.h > 0)
                        height = lr.h * dmgr.CELL_SIZE;
                    lp = new LinearLayout.LayoutParams(width, height);
                } else {
                    // use any option
                    //TODO: correct params to layout
                    if (mi.min_width > 0)
                        v.setMinimumWidth(mi.min_width * dmgr.CELL_SIZE);
                    if (mi.min_height > 0)
                        v.setMinimumHeight(mi.min_height * dmgr.CELL_SIZE);
                    int width=ViewGroup.LayoutParams.WRAP_CONTENT;
                    int height=ViewGroup.LayoutParams.WRAP_CONTENT;
                    if (lr != null && lr.w > 0)
                        width = lr.w * dmgr.CELL_SIZE;
                    if (lr != null && lr.h > 0)
                        height = lr.h * dmgr.CELL_SIZE;
                    lp = new LinearLayout.LayoutParams(width, height);
                }
                // Weight 1 lets expandable widgets share the bar's leftover length, unless the
                // layout-rect opts out with do_not_expand.
                if (mi.is_expandable && (lr == null || !lr.do_not_expand))
                    lp.weight = 1f;
            } else
                lp = new LinearLayout.LayoutParams(2 * dmgr.CELL_SIZE, 2 * dmgr.CELL_SIZE);
                
            // Visibility is set both ways, so clearing "tmp-hide" and reloading shows a view that
            // was GONE.
            if (wcfg.getBoolean("tmp-hide", false))
                v.setVisibility(View.GONE);
            else
                v.setVisibility(View.VISIBLE);

            ll_toolbar.addView(v, idx, lp);
        }

        ll_toolbar.requestLayout();
    }

    
    /**
     * Places wcfg at idx in both the config list and the row. If it is already at idx nothing
     * changes. If it sits earlier, removing it shifts later items down, so the target drops by
     * one: moving from 1 to 4 ends at 3.
     */
    private BaseConfig insertWidget(BaseConfig wcfg, int idx, ViewGroup.LayoutParams lp) {
        BaseConfig cfg = getConfig();
        int cur_idx = cfg.getList("widgets").indexOf(wcfg);
        if (cur_idx >= 0) {
            if (cur_idx == idx)
                return wcfg;
            ll_toolbar.removeViewAt(cur_idx);
            if (cur_idx < idx)
                idx--;
        }
        
        cfg.remove("widgets", wcfg);
        cfg.insert("widgets", idx, wcfg);
        ReaderWidget widget = getDlgMgr().makeWidget(this, wcfg);

        ll_toolbar.addView(widget.getContentView(), idx, lp);
        ll_toolbar.requestLayout();
        return wcfg;
    }
    @Override
    public BaseConfig insertWidget(BaseConfig wcfg, int x, int y) {
        if (wcfg == null)
            throw new NullPointerException();

        final DialogManager dmgr = getDlgMgr();

        // New views get the mode's minimum size in cells, plus weight if expandable. With no mode
        // they get a single cell.
        CellLayout.Info mi = getBestMode(dmgr.makeWidget(this, wcfg));
        final LinearLayout.LayoutParams lp;
        if (mi != null) {
            lp = new LinearLayout.LayoutParams(mi.min_width*dmgr.CELL_SIZE,
                                               mi.min_height*dmgr.CELL_SIZE);
            if (mi.is_expandable)
                lp.weight = 1f;
        }
        else
            lp = new LinearLayout.LayoutParams(dmgr.CELL_SIZE, dmgr.CELL_SIZE);

        List<? extends BaseConfig> widgets = getConfig().getList("widgets");
        int wlen = widgets.size();
        // The insert index is the first child whose center along the bar's axis lies past the drop
        // point, so the widget goes before it. For example, a child spanning x 100 to 200 has
        // center 150, so x=120 inserts before it. Past every center, the widget is appended at the
        // end.
        for (int idx=0; idx < wlen; idx++) {
            BaseConfig wc = widgets.get(idx);
            ReaderWidget rw = dmgr.makeWidget(this, wc);
            View v = rw.getContentView();
            if (horizontal) {
                if ((v.getLeft()+v.getRight())/2 > x)
                    return insertWidget(wcfg, idx, lp);
            }
            else
            {
                if ((v.getTop()+v.getBottom())/2 > y)
                    return insertWidget(wcfg, idx, lp);
            }
        }
        return insertWidget(wcfg, wlen, lp);
    }

    
    @Override
    public BaseConfig moveWidget(BaseConfig w, int x, int y) {
        
        return w;
    }


    /**
     * Returns null when wcfg is not in the list. Otherwise the config entry and the child at the
     * same index are removed together.
     */
    @Override
    public BaseConfig removeWidget(BaseConfig wcfg) {
        BaseConfig cfg = getConfig();
        if (wcfg == null)
            throw new NullPointerException();
        List<? extends BaseConfig> widgets = cfg.getList("widgets");
        int idx = widgets.indexOf(wcfg);
        if (idx < 0)
            wcfg = null;
        else {
            cfg.remove("widgets", wcfg);
            ll_toolbar.removeViewAt(idx);
            getContentView().requestLayout();
        }
        return wcfg;
    }

    @Override
    public BaseConfig hideWidget(BaseConfig wcfg) {
        BaseConfig cfg = getConfig();
        if (wcfg == null)
            throw new NullPointerException();
        List<? extends BaseConfig> widgets = cfg.getList("widgets");
        int cur_idx = widgets.indexOf(wcfg);
        if (cur_idx < 0)
            wcfg = null;
        else
        {
            // The "tmp-hide" flag is stored on the list's own entry so the next loadLayout keeps
            // the widget hidden. The view is also hidden now, if the dialog manager has one for
            // it.
            wcfg = widgets.get(cur_idx);
            wcfg.putBoolean("tmp-hide", true);
            ReaderUiItem frag = getDlgMgr().getWidgetOf(wcfg);
            if (frag!=null && frag.getContentView() != null) {
                frag.getContentView().setVisibility(View.GONE);
                getContentView().requestLayout();
            }
        }
        return wcfg;
    }


    @Override
    public Set<CellLayout.Mode> allowedModes() {
        // Horizontal bars offer horizontal cell modes and vertical bars vertical ones.
        return horizontal?ALLOWED_HORZ_MODES:ALLOWED_VERT_MODES;
    }

    @Override
    public boolean startEditLayout() {
        return true;
    }

    @Override
    public boolean stopEditLayout(boolean isCommit) {
        return true;
    }

    /**
     * Each edge bar slides in from its own edge; other locations use the superclass style.
     */
    @Override
    public int getAnimationStyle() {
        final int style;
        switch (location) {
            case TOP:
                style=R.style.TopToDownAnimationStyle;
                break;
            case BOTTOM:
                style=R.style.DownToTopAnimationStyle;
                break;
            case LEFT:
                style=R.style.LeftToRightAnimationStyle;
                break;
            case RIGHT:
                style=R.style.RightToLeftAnimationStyle;
                break;
            default:
                style= super.getAnimationStyle();
                break;
        }
        return style;
    }

}
