/*
 * Lays out a configured list of child widgets inside one group, in the arrangement chosen for the
 * group: stacked (ICON), a horizontal or vertical strip (HORZ, VERT), rows (RECT) or a disk
 * (DISK). onCreate derives the group's candidate modes from the child count. onCreateView reads
 * the chosen mode and builds an empty container with minimum sizes in CELL_SIZE units, and
 * onViewCreated creates each child through the dialog manager and adds it. The mode field set in
 * onCreateView is shared state: allowedModes, and so getBestMode, depend on it and need the view
 * to exist first. Start, stop, update and edit-mode calls are forwarded to each child that
 * getWidgetOf finds for the configured list.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.CellLayout.Info;
import com.cyvevo.widget.CellLayout.Mode;
import com.cyvevo.widget.DiskLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GroupWidget extends BaseWidget implements GrpFragment {
        /**
         * Candidate modes offered for the group, built in onCreate. It is null before that and
         * empty if building fails. Selection by first allowed entry, as in getBestMode, makes the
         * order a priority.
         */
        private CellLayout.Info GROUP_MODES[];

        /**
         * Arrangement of this instance, set in onCreateView from getResId(this); null before that,
         * and allowedModes switches on it.
         */
        private Mode mode;

        /**
         * Picks the mode a child widget uses here. If the child's "layout-rect" names a mode that
         * this group allows and the child offers, that entry wins. Otherwise the first of the
         * child's modes that this group allows is returned, or null if none is allowed or w is
         * null. Example: in a group whose allowed set lacks HORZ, a child whose rect says HORZ
         * falls through to its first allowed entry.
         */
        protected CellLayout.Info getBestMode(ReaderWidget w) {
                if (w == null) return null;
                // The rect is read from the child's own config, not the group's.
                LayoutRect rc = w.getConfig().getRect("layout-rect", null);
                if (rc != null && rc.mode == Mode.DISK && allowedModes().contains(Mode.DISK))
                        for (CellLayout.Info ci: w.getModes())
                                if (ci.mode == Mode.DISK)
                                        return ci;
                if (rc != null && rc.mode == Mode.RECT && allowedModes().contains(Mode.RECT))
                        for (CellLayout.Info ci: w.getModes())
                                if (ci.mode == Mode.RECT)
                                        return ci;
                if (rc != null && rc.mode == Mode.HORZ && allowedModes().contains(Mode.HORZ))
                        for (CellLayout.Info ci: w.getModes())
                                if (ci.mode == Mode.HORZ)
                                        return ci;
                if (rc != null && rc.mode == Mode.VERT && allowedModes().contains(Mode.VERT))
                        for (CellLayout.Info ci: w.getModes())
                                if (ci.mode == Mode.VERT)
                                        return ci;
                if (rc != null && rc.mode == Mode.ICON && allowedModes().contains(Mode.ICON))
                        for (CellLayout.Info ci: w.getModes())
                                if (ci.mode == Mode.ICON)
                                        return ci;
                // Fallback: the child's own list order decides, so its first allowed mode wins.
                for (CellLayout.Info ci: w.getModes())
                        if (allowedModes().contains(ci.mode))
                                return ci;
                return null;
        }
        
        @Override
        public void onCreate(Bundle state) {
                super.onCreate(state);
                try {
                        // The number of configured children sets every candidate size below, at
                        // two cells per child along a strip.
                        List<? extends BaseConfig> widgets = getConfig().getList("widgets");
                        int count = widgets.size();
                        
                        ArrayList<Info> clis = new ArrayList<Info>();
                        // A single child may also show as a plain 2x2 icon. With one child the
                        // HORZ and VERT entries below are 2x2 as well, and no RECT or DISK entry
                        // is added.
                        if (count == 1) clis.add(new CellLayout.Info(Mode.ICON, 2, 2, 2, 2, false, Mode.ICON.ordinal()));
                        // Three children give HORZ 6x2 and VERT 2x6; zero children give a zero
                        // length. The last argument is the mode's ordinal, and onCreateView picks
                        // its mode by indexing Mode.VALUES with getResId(this).
                        clis.add(new CellLayout.Info(Mode.HORZ, count * 2, 2, count * 2, 2, true, Mode.HORZ.ordinal()));
                        clis.add(new CellLayout.Info(Mode.VERT, 2, count * 2, 2, count * 2, true, Mode.VERT.ordinal()));
                        // Counts from 3 to 6 take this branch and larger counts take the one
                        // below. For count 3: ms=1, ll=4, giving 2x8 cells. For count 7 the
                        // branch below gives ms=2, ll=4, giving 4x8 cells.
                        if (count > 2 && count <= 6) {
                                int ms = count / 2;
                                // ll rounds up for odd counts: count 5 gives ms=2, ll=3, so 4x6
                                // cells.
                                int ll = (count + 1) / ms;
                                clis.add(new CellLayout.Info(Mode.RECT, ms * 2, ll * 2, ms * 2, ll * 2, true, Mode.RECT.ordinal()));
                                }
                        else if (count > 6) {
                                int ms = count / 3;
                                // count 8 gives ms=2, ll=5, so 4x10 cells; count 9 gives ms=3,
                                // ll=3, so 6x6 cells.
                                int ll = (count + 2) / ms;
                                clis.add(new CellLayout.Info(Mode.RECT, ms * 2, ll * 2, ms * 2, ll * 2, true, Mode.RECT.ordinal()));
                                }
                        // The disk needs at least two children and keeps a fixed 6x6 size whatever
                        // the count.
                        if (count > 1) clis.add(new CellLayout.Info(Mode.DISK, 6, 6, 6, 6, false, Mode.DISK.ordinal()));
                        GROUP_MODES = clis.toArray(new CellLayout.Info[clis.size()]);
                        }
                catch (Exception ex) {
                        // Any failure while building, such as reading the list, leaves the group
                        // with an empty mode array instead of null.
                        ex.printStackTrace();
                        GROUP_MODES = new CellLayout.Info[0];
                        }
                }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                BaseConfig cfg = getConfig();
                int count = cfg.getList("widgets").size();
                // The fragment's resource id is used as an index into Mode.VALUES; an id outside
                // that range throws ArrayIndexOutOfBoundsException.
                mode = Mode.VALUES[getResId(this)];
                DialogManager dmgr = getDlgMgr();
                ViewGroup group = null;
                switch (mode) {
                        case ICON:
                                // A FrameLayout stacks all children over one 2x2-cell area.
                                FrameLayout fl = new FrameLayout(dmgr.ract);
                                fl.setMinimumWidth(dmgr.CELL_SIZE * 2);
                                fl.setMinimumHeight(dmgr.CELL_SIZE * 2);
                                group = fl;
                                break;
                        case HORZ:
                                LinearLayout ll = new LinearLayout(dmgr.ract);
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                // Minimum length is two cells per child: with CELL_SIZE 40 and 3
                                // children the strip is at least 240 by 80 pixels.
                                ll.setMinimumWidth(dmgr.CELL_SIZE * 2 * count);
                                ll.setMinimumHeight(dmgr.CELL_SIZE * 2);
                                group = ll;
                                break;
                        case VERT:
                                ll = new LinearLayout(dmgr.ract);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                ll.setMinimumWidth(dmgr.CELL_SIZE * 2);
                                ll.setMinimumHeight(dmgr.CELL_SIZE * 2 * count);
                                group = ll;
                                break;
                        case RECT:
                                ll = new LinearLayout(dmgr.ract);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                // The minimum size follows a row grid: three columns of 2-cell
                                // slots above six children, two columns from three to six. With
                                // two or fewer children no minimum is set.
                                if (count > 6) {
                                        ll.setMinimumWidth(dmgr.CELL_SIZE * 2 * 3);
                                        // Integer math divides last: CELL_SIZE 40 and 8 children
                                        // give 40*2*10/3 = 266 pixels, not a whole number of rows.
                                        ll.setMinimumHeight(dmgr.CELL_SIZE * 2 * (count + 2) / 3);
                                        }
                                else if (count > 2) {
                                        ll.setMinimumWidth(dmgr.CELL_SIZE * 2 * 2);
                                        // With 5 children and CELL_SIZE 40: 40*2*6/2 = 240 pixels,
                                        // three rows of 80.
                                        ll.setMinimumHeight(dmgr.CELL_SIZE * 2 * (count + 1) / 2);
                                        }
                                group = ll;
                                break;
                        case DISK:
                                DiskLayout dl = new DiskLayout(dmgr.ract);
                                dl.setMinimumWidth(dmgr.CELL_SIZE * 8);
                                dl.setMinimumHeight(dmgr.CELL_SIZE * 8);
                                dl.setSeparatorDrawable(dmgr.ract.getResources().getDrawable(R.drawable.disk_separator));
                                // This angle is replaced in onViewCreated when the group config
                                // has "start-angle".
                                dl.setStartAngle(cfg.getInt("layout-start-angle", 0));
                                group = dl;
                                break;
                        }
                
                // group stays null for any mode the switch does not handle.
                return group;
                }
        
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                // Each case casts view to the container type made in onCreateView for the same
                // mode, so the two switches must agree.
                List<? extends BaseConfig> widgets = getConfig().getList("widgets");
                switch (mode) {
                        case ICON:
                                for (BaseConfig wcfg: widgets) {
                                        // Children whose widget cannot be made are skipped; the
                                        // rest overlap in the frame.
                                        ReaderWidget w = getDlgMgr().makeWidget(this, wcfg);
                                        if (w != null) ((FrameLayout)view).addView(w.getContentView());
                                        }
                                break;
                        
                        case HORZ:
                        case VERT:
                                LinearLayout ll_view = (LinearLayout)view;
                                for (BaseConfig wcfg: widgets) {
                                        // Each child is sized by its best mode within this strip,
                                        // as done in addWidgetToLayout.
                                        addWidgetToLayout(ll_view, wcfg);
                                        }
                                break;
                        
                        case RECT:
                                ll_view = (LinearLayout)view;
                                // row is the index, within the vertical layout, of the line that
                                // currently collects ordinary widgets.
                                int row = 0;
                                for (int wi = 0; wi < widgets.size(); wi++) {
                                        BaseConfig wcfg = widgets.get(wi);
                                        // This widget is made only to ask its best mode;
                                        // addWidgetToLayout calls makeWidget again for the view it
                                        // adds.
                                        ReaderWidget w = getDlgMgr().makeWidget(this, wcfg);
                                        if (w != null) {
                                                Info mi = getBestMode(w);
                                                if (mi != null && mi.mode == Mode.HORZ && mi.is_expandable) {
                                                        addWidgetToLayout(ll_view, wcfg);
                                                        // Moving row past the new line makes the next
                                                        // ordinary widget start a fresh row.
                                                        row = ll_view.getChildCount();
                                                        }
                                                else {
                                                        LinearLayout lr;
                                                        // The row is created on first use; a new
                                                        // LinearLayout is horizontal by default, so its
                                                        // widgets sit side by side.
                                                        if (ll_view.getChildCount() <= row) {
                                                                lr = new LinearLayout(view.getContext()); 
                                                                ll_view.addView(lr, row);
                                                                }
                                                        else lr = (LinearLayout)ll_view.getChildAt(row);
                                                        addWidgetToLayout(lr, wcfg);
                                                        }
                                                }
                                        }
                                break;
                        
                        case DISK:
                                for (BaseConfig wcfg: widgets) {
                                        ReaderWidget w = getDlgMgr().makeWidget(this, wcfg);
                                        if (w != null) ((DiskLayout)view).addView(w.getContentView());
                                        }
                                // An optional back button is added after the children, centred
                                // with wrap-content size.
                                if (getConfig().has("button-back")) {
                                        BaseConfig wcfg = getConfig().getSubConfig("button-back");
                                        ReaderWidget w = getDlgMgr().makeWidget(this, wcfg);
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        lp.gravity = Gravity.CENTER;
                                        if (w != null) ((DiskLayout)view).addView(w.getContentView(), lp);
                                        }
                                if (getConfig().has("start-angle")) {
                                        ((DiskLayout)view).setStartAngle(getConfig().getInt("start-angle", 0));
                                        }
                                break;
                        }
                }
        
        /**
         * Creates one child and adds it to ll_view, sized by its best mode in this group. Sizes
         * are in CELL_SIZE units, and a positive w or h in the child's "layout-rect" replaces the
         * mode's value on that axis. If the widget cannot be made, nothing is added.
         */
        private void addWidgetToLayout(LinearLayout ll_view, BaseConfig wcfg) {
                DialogManager dmgr = getDlgMgr();
                LinearLayout.LayoutParams lp;
                ReaderWidget w = getDlgMgr().makeWidget(this, wcfg);
                if (w == null) return;
                Info mi = getBestMode(w);
                View view = w.getContentView();
                if (mi != null) {
                        LayoutRect rc = wcfg.getRect("layout-rect", null);
                        // A fixed-size mode, with minimum equal to best on both axes, gets exact
                        // pixels: CELL_SIZE 40 and best 2x2 give 80x80, and a rect with w=3 makes
                        // it 120x80.
                        if (mi.min_width == mi.best_width && mi.min_height == mi.best_height) {
                                int wd = dmgr.CELL_SIZE * mi.best_width;
                                int ht = dmgr.CELL_SIZE * mi.best_height;
                                if (rc != null && rc.w > 0) wd = rc.w * dmgr.CELL_SIZE;
                                if (rc != null && rc.h > 0) ht = rc.h * dmgr.CELL_SIZE;
                                lp = new LinearLayout.LayoutParams(wd, ht);
                                }
                        else {
                                // A flexible mode sets only minimums and wraps its content; a zero
                                // minimum leaves the view's own minimum as it is.
                                if (mi.min_width > 0) view.setMinimumWidth(dmgr.CELL_SIZE * mi.min_width);
                                if (mi.min_height > 0) view.setMinimumHeight(dmgr.CELL_SIZE * mi.min_height);
                                int wd = ViewGroup.LayoutParams.WRAP_CONTENT;
                                int ht = ViewGroup.LayoutParams.WRAP_CONTENT;
                                if (rc != null && rc.w > 0) wd = rc.w * dmgr.CELL_SIZE;
                                if (rc != null && rc.h > 0) ht = rc.h * dmgr.CELL_SIZE;
                                lp = new LinearLayout.LayoutParams(wd, ht);
                                }
                        // Weight 1 lets expandable children share leftover space along the
                        // layout's orientation; a rect with do_not_expand keeps its size.
                        if (mi.is_expandable && (rc == null || !rc.do_not_expand)) 
                                lp.weight = 1;
                        }
                else {
                        // No allowed mode: the child falls back to a fixed 2x2-cell slot.
                        lp = new LinearLayout.LayoutParams(dmgr.CELL_SIZE * 2, dmgr.CELL_SIZE * 2);
                        }
                // GONE removes the view from layout entirely. Visibility is set in both cases, so
                // any earlier value on the view is replaced.
                if (wcfg.getBoolean("tmp-hide", false)) view.setVisibility(View.GONE);
                else view.setVisibility(View.VISIBLE);
                ll_view.addView(view, lp);
                }
        
        @Override
        public void onStart() {
                // Children start before the group's own onStart; configs with no widget from
                // getWidgetOf are skipped.
                for (BaseConfig wcfg: getConfig().getList("widgets")) {
                        ReaderUiItem w = getDlgMgr().getWidgetOf(wcfg);
                        if (w != null) w.onStart();
                        }
                super.onStart();
                }
        
        @Override
        public void update() {
                // As in onStart, children refresh before the group does.
                for (BaseConfig wcfg: getConfig().getList("widgets")) {
                        ReaderUiItem w = getDlgMgr().getWidgetOf(wcfg);
                        if (w != null) w.update();
                        }
                super.update();
                }
        
        @Override
        public void onStop() {
                // Children stop before the group stops.
                for (BaseConfig wcfg: getConfig().getList("widgets")) {
                        ReaderUiItem w = getDlgMgr().getWidgetOf(wcfg);
                        if (w != null) w.onStop();
                        }
                super.onStop();
                }
        
        @Override
        public Set<Mode> allowedModes() {
                Set<Mode> aset;
                switch (mode) {
                        case HORZ: aset = ReaderDialog.ALLOWED_HORZ_MODES;
                                           break;
                        case VERT: aset = ReaderDialog.ALLOWED_VERT_MODES;
                                           break;
                        case RECT: aset = ReaderDialog.ALLOWED_RECT_MODES;
                                           break;
                        case DISK: 
                        default: aset = ReaderDialog.ALLOWED_ICON_MODES;
                                           break;
                        }
                return aset;
                }
        
        @Override
        public Info[] getModes() {
                // Returns the array built in onCreate, or null before it.
                return GROUP_MODES;
                }
        
        @Override
        public void setEditMode(boolean on) {
                // Forwards the flag to each child found; no super version is called.
                for (BaseConfig wcfg: getConfig().getList("widgets")) {
                        ReaderUiItem w = getDlgMgr().getWidgetOf(wcfg);
                        if (w != null) w.setEditMode(on);
                        }
                }
        
        }
