/*
 * Provides shared behaviour for widgets shown in reader dialogs. getResId picks a layout resource
 * from the mode set in the widget's or the dialog's config, constrained by the modes a subclass
 * offers through getModes and getAllowedModes. setBackground and setDescription apply the dialog
 * manager's background and description, and a view that ends up with a description forwards long
 * clicks to the reader dialog. onStart calls update, which by default only re-evaluates the
 * "cond-mode" and "cond-cover" visibility rules. enable, disable and activate keep the enabled and
 * activated state of child views consistent across IconButton, Seeker and plain views.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.cyvevo.bookviewer.CoverMonitor;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.IconButton;
import com.cyvevo.widget.Seeker;

import java.util.Set;

public abstract class BaseWidget extends ReaderWidget implements View.OnLongClickListener {

    private final static CellLayout.Info[] NO_MODES = new CellLayout.Info[0];

    /**
     * Finds a mode only when it is allowed. The first entry in array order with that mode wins.
     */
    private static CellLayout.Info getMode(final Set<CellLayout.Mode> allowed, final CellLayout.Mode mode, final CellLayout.Info[] modes) {
        if (allowed.contains(mode))
            for (final CellLayout.Info info : modes) {
                if (info.mode == mode)
                    return info;
            }
        return null;
    }

    /**
     * The mode comes, in order of precedence, from the widget's "layout-rect", its own
     * "layout-mode", or the parent dialog's "layout-mode". "auto" means no preference, and any
     * exception leaves no preference. If the preferred mode is allowed and offered, its resource
     * is used. Otherwise the first allowed entry in array order is used, then modes[0], and 0 when
     * there are no modes. For example, with modes [HORZ, ICON], only ICON allowed and a preference
     * of VERT, the result is ICON's resource.
     */
    protected static int getResId(final BaseWidget widget) {
        final BaseConfig cfg = widget.getConfig();
        final CellLayout.Info[] modes = widget.getModes();
        final Set<CellLayout.Mode> allowed = widget.getAllowedModes();
        CellLayout.Mode layout_mode = null;
        try {
            final LayoutRect lr = cfg.getRect("layout-rect", null);
            if (null != lr)
                layout_mode = lr.mode;
            else if (cfg.has("layout-mode")) {
                final String lm = cfg.getString("layout-mode", "auto");
                if (!("auto".equalsIgnoreCase(lm)))
                    layout_mode = CellLayout.Mode.valueOfString(lm);
            } else {
                final String lm = widget.getGuiParent().getConfig().getString("layout-mode", "auto");
                if (!("auto".equalsIgnoreCase(lm)))
                    layout_mode = CellLayout.Mode.valueOfString(lm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (layout_mode == CellLayout.Mode.DISK) {
            final CellLayout.Info mi = getMode(allowed, CellLayout.Mode.DISK, modes);
            if (null != mi)
                return mi.resource_id;
        }
        if (layout_mode == CellLayout.Mode.RECT) {
            final CellLayout.Info mi = getMode(allowed, CellLayout.Mode.RECT, modes);
            if (null != mi)
                return mi.resource_id;
        }
        if (layout_mode == CellLayout.Mode.HORZ) {
            final CellLayout.Info mi = getMode(allowed, CellLayout.Mode.HORZ, modes);
            if (null != mi)
                return mi.resource_id;
        }
        if (layout_mode == CellLayout.Mode.VERT) {
            final CellLayout.Info mi = getMode(allowed, CellLayout.Mode.VERT, modes);
            if (null != mi)
                return mi.resource_id;
        }
        if (layout_mode == CellLayout.Mode.ICON) {
            final CellLayout.Info mi = getMode(allowed, CellLayout.Mode.ICON, modes);
            if (null != mi)
                return mi.resource_id;
        }
        for (final CellLayout.Info info : modes) {
            final CellLayout.Info mi = getMode(allowed, info.mode, modes);
            if (null != mi)
                return mi.resource_id;
        }
        return modes.length > 0 ? modes[0].resource_id : 0;
    }

    @Override
    public void onStart() {
        update();
    }

    protected final void setBackground(final View view) {
        final BaseConfig dcfg = getGuiParent().getConfig();
        // The background is applied when the widget opts in with "background-override", or when
        // the dialog does not set "background-override". A "background" value of "keep" leaves the
        // view's current background. When the dialog overrides and the widget does not, the
        // background is cleared.
        if (getConfig().getBoolean("background-override", false) || !dcfg.getBoolean("background-override", false)) {
            if (!"keep".equals(getConfig().getString("background", "")))
                view.setBackgroundDrawable(getDlgMgr().getBackground(getConfig()));
        } else
            view.setBackgroundDrawable(null);
    }

    protected final void setDescription(final View view) {
        CharSequence descr = getDlgMgr().getDescriptionString(getConfig());
        // If the manager gives no description, the view's existing one is kept. With neither, no
        // long-click listener is installed.
        if (null == descr || descr.length() == 0) {
            descr = view.getContentDescription();
            if (null == descr || descr.length() == 0)
                return;
        } else {
            view.setContentDescription(descr);
        }
        view.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(final View v) {
        boolean result = false;
        // Returning false when there is no description or dialog leaves the long click unconsumed.
        if (null != v.getContentDescription()) {
            final ReaderDialog dlg = getReaderDialog();
            if (null != dlg)
                result = dlg.onLongClick(v);
        }
        return result;
    }

    /* default implementations */
    @Override
    public CellLayout.Info[] getModes() {
        return NO_MODES;
    }

    @Override
    public void update() {
        updateCondVisibility();
    }

    @Override
    public void setEditMode(final boolean on) {
        // do nothing
    }

    @SuppressLint("NewApi")
    protected void enable(final View view, final boolean active) {
        if (view != null) {
            // The view always becomes enabled, focusable and clickable. active only drives the
            // activated look. Plain views get setActivated only on API 11 and later, where it
            // exists.
            view.setEnabled(true);
            view.setFocusable(true);
            view.setClickable(true);
            if (view instanceof IconButton)
                ((IconButton)view).setViewActivated(active);
            else if (view instanceof Seeker)
                ((Seeker)view).setViewActivated(active);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setActivated(active);
        }
    }

    @SuppressLint("NewApi")
    protected void disable(final View view) {
        if (view != null) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
            if (view instanceof IconButton)
                ((IconButton)view).setViewActivated(false);
            else if (view instanceof Seeker)
                ((Seeker)view).setViewActivated(false);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setActivated(false);
        }
    }

    @SuppressLint("NewApi")
    protected void activate(final int btn_id, final boolean active) {
        // Only the activated look changes. An id that is not found in the content view is ignored.
        final View view = getContentView().findViewById(btn_id);
        if (view != null) {
            if (view instanceof IconButton)
                ((IconButton)view).setViewActivated(active);
            else if (view instanceof Seeker)
                ((Seeker)view).setViewActivated(active);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setActivated(active);
        }
    }

    protected void updateCondVisibility() {
        final View view = getContentView();
        if (view != null) {
            boolean gone = false;
            /* cond-mode lists the pagination modes (page, scrn, flow)
             * in which the view is shown */
            String cond = getConfig().getString("cond-mode", null);
            if (null != cond) {
                final Document doc = ReaderContext.getJniWrapper().getDocument();
                // For each pagination mode not named in cond-mode, the view hides when the
                // document is in that mode. For example, "page,flow" hides the view in SCREENED
                // mode. Without a document, any cond-mode that omits one of the three words hides
                // the view.
                if (!cond.contains("page"))
                    gone |= (doc == null || doc.getPaginationMode() == DisplayPagination.PAGINATED);
                if (!cond.contains("scrn"))
                    gone |= (doc == null || doc.getPaginationMode() == DisplayPagination.SCREENED);
                if (!cond.contains("flow"))
                    gone |= (doc == null || doc.getPaginationMode() == DisplayPagination.FLOW);
            }
            /* cond-cover="true" shows the view only while the cover is accessible */
            cond = getConfig().getString("cond-cover", null);
            if (null != cond)
                gone |= !(cond.equals("true") && CoverMonitor.isAccessible());
            // Visibility is written only when it changes. A view that is INVISIBLE rather than
            // GONE is not made visible here.
            if (!gone && view.getVisibility() == View.GONE)
                view.setVisibility(View.VISIBLE);
            else if (gone && view.getVisibility() != View.GONE)
                view.setVisibility(View.GONE);
        }
    }

}
