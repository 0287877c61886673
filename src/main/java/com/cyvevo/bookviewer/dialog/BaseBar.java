/*
 * Base for toolbar-style dialogs that host child widgets listed under "widgets" in their config.
 * Each lifecycle and edit-mode call is forwarded to every listed child the DialogManager has an
 * instance for, and the rest are skipped. onCreate resolves the bar's Location. ActionWidget reads
 * the placement fields gravity, horizontal and beginning to choose the drop direction and layout
 * mode of sub-dialogs. Gravity starts as CENTER, which those widgets treat as an unplaced bar.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.widget.CellLayout;

abstract class BaseBar extends ReaderDialog implements ReaderToolbar {
    public enum Location { AUTO, CENTER, TOP, BOTTOM, LEFT, RIGHT; 
        public static final Location[] VALUES = Location.values();
        /**
         * Case-insensitive lookup, so "Top" gives TOP. Null or an unknown name such as "middle"
         * yields AUTO.
         */
        public static Location valueOfString(String name) { 
            if (null != name) {
                for (Location direct : VALUES)
                    if (direct.name().equalsIgnoreCase(name))  
                        return direct; 
                return AUTO; 
            }
            return AUTO;
        }
    } 
    protected int gravity;
    protected Location location;
    protected int bar_height, bar_width;
    protected boolean landscape;
    /**
     * Orientation flag that ActionWidget combines with beginning to pick the drop direction, e.g.
     * horizontal with beginning gives DROP_TO_DOWN.
     */
    protected boolean horizontal;
    protected boolean beginning;
    protected boolean centered;
    protected boolean shrinked;
    
    BaseBar() {
        super(0);
    }
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Location loc = Location.valueOfString(getConfig().getString("location", "auto"));
        // With location auto and an anchor-dialog named, the bar takes that dialog's location if
        // it has one; otherwise it stays AUTO.
        if (Location.AUTO == loc && getConfig().has("anchor-dialog")) {
            BaseConfig acfg = getDlgMgr().getConfig(getConfig().getString("anchor-dialog", null));
            if (null != acfg && acfg.has("location"))
                loc = Location.valueOfString(acfg.getString("location", "auto"));
        }
        location = loc;
        // Starts centered; with CENTER gravity, ActionWidget drops sub-dialogs to the center and
        // applies no bar-based layout mode.
        gravity = Gravity.CENTER;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tap on the bar's own view closes all dialogs, except in edit mode.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getDlgMgr().isInEditMode())
                    getDlgMgr().closeAll();
            }
        });
    }
    
    @Override
    public void onDestroyView() {
        ((ViewGroup)getContentView()).removeAllViews();
        super.onDestroyView();
    }
    
    /**
     * Prefers the widget's layout-rect mode when this bar allows it and the widget offers it; only
     * one of the five checks can match, the one equal to lr.mode. Otherwise it returns the first
     * of the widget's modes that the bar allows. A null widget, or no allowed mode among those
     * offered, gives null. Example: a RECT layout-rect on a bar that allows only HORZ falls
     * through to the first HORZ entry of getModes().
     */
    protected CellLayout.Info getBestMode(ReaderWidget widget) {
        if (null != widget) {
            LayoutRect lr = widget.getConfig().getRect("layout-rect", null);
            if (null != lr && lr.mode == CellLayout.Mode.DISK && allowedModes().contains(CellLayout.Mode.DISK))
                for (CellLayout.Info info : widget.getModes())
                    if (info.mode == CellLayout.Mode.DISK)
                        return info;
            if (null != lr && lr.mode == CellLayout.Mode.RECT && allowedModes().contains(CellLayout.Mode.RECT))
                for (CellLayout.Info info : widget.getModes())
                    if (info.mode == CellLayout.Mode.RECT)
                        return info;
            if (null != lr && lr.mode == CellLayout.Mode.HORZ && allowedModes().contains(CellLayout.Mode.HORZ))
                for (CellLayout.Info info : widget.getModes())
                    if (info.mode == CellLayout.Mode.HORZ)
                        return info;
            if (null != lr && lr.mode == CellLayout.Mode.VERT && allowedModes().contains(CellLayout.Mode.VERT))
                for (CellLayout.Info info : widget.getModes())
                    if (info.mode == CellLayout.Mode.VERT)
                        return info;
            if (null != lr && lr.mode == CellLayout.Mode.ICON && allowedModes().contains(CellLayout.Mode.ICON))
                for (CellLayout.Info info : widget.getModes())
                    if (info.mode == CellLayout.Mode.ICON)
                        return info;
            for (CellLayout.Info info : widget.getModes())
                if (allowedModes().contains(info.mode))    
                    return info;
        }
        return null;
    }
    
    @Override
    public int getGravity() {
        // An anchored bar, with both anchor mode and anchor rect set, reports NO_GRAVITY;
        // otherwise it reports the stored gravity.
        return anchor_mode != null && anchor_rect != null? Gravity.NO_GRAVITY: gravity;
    }
    
    @Override
    public int getDesiredWidth() {
        return bar_width;
    }
    
    @Override
    public int getDesiredHeight() {
        return bar_height;
    }
    
    @Override
    public int getZpriority() {
        return -10;
    }
    
    @Override
    public void setEditMode(boolean on) {
        // Children without a widget instance are skipped, here and in the other forwarding
        // methods.
        for (BaseConfig wcfg: getConfig().getList("widgets")) {
            ReaderUiItem widget = getDlgMgr().getWidgetOf(wcfg);
            if (null != widget)
                widget.setEditMode(on);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        for (BaseConfig wcfg: getConfig().getList("widgets")) {
            ReaderUiItem widget = getDlgMgr().getWidgetOf(wcfg);
            if (null != widget)
                widget.onStart();
        }
    }
    
    @Override
    public void update() {
        for (BaseConfig wcfg: getConfig().getList("widgets")) {
            ReaderUiItem widget = getDlgMgr().getWidgetOf(wcfg);
            if (null != widget)
                widget.update();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        for (BaseConfig wcfg: getConfig().getList("widgets")) {
            ReaderUiItem widget = getDlgMgr().getWidgetOf(wcfg);
            if (null != widget)
                widget.onStop();
        }
        // Stopping the jump-back dialog triggers a one-time help display.
        if ("jump_back_dialog".equals(getConfig().getName())) {
            ract.showHelpOnce(2);
        }
    }

    @Override
    public BaseConfig getWidgetAt(final int x, final int y) {
        // Hit-tests in screen coordinates against each child's visible area. The first listed
        // widget whose rect contains the point wins, and children for which getGlobalVisibleRect
        // returns false never match.
        for (BaseConfig config: getConfig().getList("widgets")) {
            ReaderUiItem rw = getDlgMgr().getWidgetOf(config);
            if (null == rw)
                continue;
            View child = rw.getContentView();
            // Reuses the manager's shared Rect instead of a new one per child, so its contents are
            // overwritten on each iteration.
            Rect temp_rect = getDlgMgr().temp_rect;
            if (child.getGlobalVisibleRect(temp_rect) && temp_rect.contains(x, y))
                return config;
        }
        return null;
    }
    
    
}
