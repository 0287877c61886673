/*
 * Lets the user edit reader tap areas on a 12 by 12 cell grid and bind commands to them. A touch
 * maps the pointer to a cell and selects the area that covers it. A quick tap, or holding still
 * for a second, opens the context menu, and its items go through onMenuCommand to add or delete
 * areas or assign commands. Dragging while an area is selected moves the border under the finger,
 * either growing into free cells or trimming a border strip. The selection is kept in
 * SettingsActivity and read back through getSelectedArea, and onDraw paints the areas, the
 * selection, its active borders and the grid.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collection;

@SuppressLint("ViewConstructor")
public class AreasView extends View implements MenuItem.OnMenuItemClickListener {
    /** Number of grid cells per side */
    private static final int READER_SIZE = 12;

    /**
     * This is a reference to collection of areas to show and edit, or null to show nothing
     */
    Collection<ReaderAreas.Area> areas;
    /**
     * These fields hold state of configuring mode
     */
    private float config_x;
    /**
     * config_x and config_y are the pixel anchor of the current gesture, and config_col and
     * config_row are the grid cell under that anchor.
     */
    private float config_y;
    private int config_col;
    private int config_row;
    private boolean config_area_is_dirty;

    /**
     * True once the pending tap or long press may no longer open the menu, for example after the
     * menu has been shown or the pointer has moved more than 10 pixels.
     */
    private boolean long_click_canceled;

    private final Path path_boundary = new Path();
    /**
     * Scales region paths from cell units to pixels; onDraw sets it from the view size.
     */
    private final Matrix matrix_scale = new Matrix();
    private final Paint paint_fill = new Paint();
    private final Paint paint_stroke = new Paint();

    @SuppressLint("NewApi")
    public AreasView(SettingsActivity context) {
        super(context);
        // Long presses are detected by hand in onTouchEvent with a one second postDelayed timer,
        // not by the framework.
        setLongClickable(false);

        if (Build.VERSION.SDK_INT>=11)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public SettingsActivity getSettingsActivity() {
        // The cast holds because the only constructor takes a SettingsActivity.
        return (SettingsActivity) getContext();
    }

    public ReaderAreas.Area getSelectedArea() {
        return getSettingsActivity().getSelectedArea();
    }

    public void setPlain(ReaderAreas.Plain plain) {
        // The view keeps the plan's own collection reference, so adding and removing areas here
        // changes the plan directly.
        if (plain == null)
            areas = null;
        else
            areas = plain.areas;
        // The old selection belongs to the previous plan, so it is dropped.
        getSettingsActivity().setSelectedArea(null);
        postInvalidate();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onMenuCommand(item.getItemId());
    }

    public boolean canAddNew() {
        // A new area may be added only when nothing is selected and the anchored cell is not
        // covered by any existing area.
        if (getSelectedArea() != null || areas == null)
            return false;
        for (ReaderAreas.Area a : areas)
            if (a.region.contains(config_col, config_row))
                return false;
        return true;
    }

    public boolean canDelete() {
        return getSelectedArea() != null;
    }

    public boolean onMenuCommand(final int itemId) {
        // Captures itemId and the area, then writes the chosen command name into the field that
        // matches the menu item; a null command clears that binding.
        class Assigner implements ReaderActivity.OnCommandAssign {
            public final ReaderAreas.Area ca;

            public Assigner(ReaderAreas.Area a) {
                ca = a;
            }

            @Override
            public void onAssign(Cmd cmd) {
                String val = cmd == null ? null : cmd.name();
                if (itemId == R.id.cmd_area_set_tap)
                    ca.tap = val;
                else if (itemId == R.id.cmd_area_set_ltr)
                    ca.ltr = val;
                else if (itemId == R.id.cmd_area_set_rtl)
                    ca.rtl = val;
                else if (itemId == R.id.cmd_area_set_ttb)
                    ca.ttb = val;
                else if (itemId == R.id.cmd_area_set_btt)
                    ca.btt = val;
                else if (itemId == R.id.cmd_area_set_dbl)
                    ca.dbl = val;
            }
        }
        boolean result = true;
        final ReaderAreas.Area ca = getSelectedArea();
        // The selection is cleared first, and each branch below sets it again only when it should
        // survive the command.
        getSettingsActivity().setSelectedArea(null);

        if (itemId == R.id.cmd_area_done) {
            // only drops the selection
        } else if (itemId == R.id.cmd_area_add) {
            // The new area starts as the single cell under the anchor and becomes the selection,
            // so it can be dragged out right away.
            if (areas != null && ca == null) {
                ReaderAreas.Area a = new ReaderAreas.Area();
                a.addRect(new Rect(config_col, config_row, config_col + 1, config_row + 1));
                areas.add(a);
                getSettingsActivity().setSelectedArea(a);
                invalidate();
            } else
                result = false;
        } else if (itemId == R.id.cmd_area_del) {
            if (areas != null && ca != null) {
                areas.remove(ca);
                invalidate();
            } else
                result = false;
        } else if (itemId == R.id.cmd_area_set_cmd) {
            // Keeps the area selected and returns false, so the menu item is not treated as fully
            // handled.
            getSettingsActivity().setSelectedArea(ca);
            invalidate();
            result = false;
        } else {
            if (ca != null) {
                // The picker opens on the area's current binding for the chosen gesture, and the
                // Assigner writes the user's choice back later.
                String init = null;
                if (itemId == R.id.cmd_area_set_tap)
                    init = ca.tap;
                else if (itemId == R.id.cmd_area_set_ltr)
                    init = ca.ltr;
                else if (itemId == R.id.cmd_area_set_rtl)
                    init = ca.rtl;
                else if (itemId == R.id.cmd_area_set_ttb)
                    init = ca.ttb;
                else if (itemId == R.id.cmd_area_set_btt)
                    init = ca.btt;
                else if (itemId == R.id.cmd_area_set_dbl)
                    init = ca.dbl;

                ReaderActivity.runCommandAssigner(
                    getContext(), init, new Assigner(ca)
                );
            }
            invalidate();
            result = false;
        }

        return result;
    }

    boolean configuringAnArea() {
        return areas != null && getSelectedArea() != null;
    }

    /**
     * Returns true if the cell does not overlap with some other reader area. The current
     * configured area, if there is any, is ignored. This function is used only during configuration of areas
     *
     * @param col col-in cells
     * @param row row-in cells
     * @return The result
     */
    boolean isCellFree(int col, int row) {
        ReaderAreas.Area ca = getSelectedArea();
        // Scans every area, so areas must be non-null here; the selected area itself never counts
        // as occupying a cell.
        for (ReaderAreas.Area a : areas) {
            if (a != ca && a.region.contains(col, row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the given direction from given position is a border of the configuring area and the configuring area
     * is actually inside the region at specified place.
     *
     * @param col Initial position
     * @param row Initial position
     * @param dx  Horizontal direction
     * @param dy  Vertical direction
     * @return The result
     */
    private boolean isConfigBorder(int col, int row, int dx, int dy) {
        ReaderAreas.Area ca = getSelectedArea();
        // Example: the area covers columns 2 to 4; for cell (2,r) with dx=-1, column 2 is inside
        // and column 1 is outside, so this is a left border.
        return ca != null && ca.region.contains(col, row) && !ca.region.contains(col + dx, row + dy);
    }

    /**
     * Returns the rectangle in cells that follow same vertical border as the cell
     * under user pointer while configuring area. The direction MUST be -1 or 1
     *
     * @param dir Direction: +1  to right, -1 to left
     * @return Returned rectangle is one cell wide (right == left+1), or null if there is no such border
     */
    private Rect getConfigRectVert(int dir) {
        if (!isConfigBorder(config_col, config_row, dir, 0))
            return null;
        // Starts from the anchored cell and grows the strip down, then up, for as long as the same
        // side remains a border. Example: an area over columns 2 to 4 and rows 1 to 3, anchored at
        // (2,2) with dir -1, gives Rect(2,1,3,4).
        Rect rect = new Rect(config_col, config_row, config_col + 1, config_row + 1);
        for (int y = config_row + 1; y < READER_SIZE
                && isConfigBorder(config_col, y, dir, 0); y++)
            rect.bottom = y + 1;
        for (int y = config_row - 1; y >= 0
                && isConfigBorder(config_col, y, dir, 0); y--)
            rect.top = y;
        return rect;
    }

    /**
     * Returns rectangle in cells that follow same horizontal border as the cell under user pointer while configuring
     * area. The direction MUST be -1 or 1
     *
     * @param dir Direction: +1 to bottom, -1 to top
     * @return Returned rectangle is one cell high (bottom == top+1), or null if there is no such border
     */
    private Rect getConfigRectHorz(int dir) {
        if (!isConfigBorder(config_col, config_row, 0, dir))
            return null;
        Rect rect = new Rect(config_col, config_row, config_col + 1, config_row + 1);
        for (int x = config_col + 1; x < READER_SIZE
                && isConfigBorder(x, config_row, 0, dir); x++)
            rect.right = x + 1;
        for (int x = config_col - 1; x >= 0
                && isConfigBorder(x, config_row, 0, dir); x--)
            rect.left = x;
        return rect;
    }

    private Rect getConfigRectLeft() {
        return getConfigRectVert(-1);
    }

    private Rect getConfigRectRight() {
        return getConfigRectVert(+1);
    }

    private Rect getConfigRectTop() {
        return getConfigRectHorz(-1);
    }

    private Rect getConfigRectBottom() {
        return getConfigRectHorz(+1);
    }

    private void setConfigPos(MotionEvent event) {
        config_x = event.getX();
        config_y = event.getY();
        // Maps pixels to cells by proportion; for a 600 pixel wide view, x=130 gives 130*12/600 =
        // 2.6, so column 2.
        config_col = (int) (config_x * READER_SIZE / getWidth());
        config_row = (int) (config_y * READER_SIZE / getHeight());

        ReaderAreas.Area ca = null;
        // The first area in iteration order that covers the cell becomes the selection, or nothing
        // if no area covers it.
        if (areas != null)
            for (ReaderAreas.Area a : areas)
                if (a.region.contains(config_col, config_row)) {
                    ca = a;
                    break;
                }

        getSettingsActivity().setSelectedArea(ca);
        // Each new anchor starts a clean drag.
        config_area_is_dirty = false;
    }

    private void tryExpandHorizontal(Region region, Rect edge, int d) {
        // Walks one column at a time from the anchor toward the target offset d, and stops at the
        // first column whose anchor-row cell belongs to another area.
        int step = d > 0 ? 1 : -1;
        int x = 0;
        while (x != d) {
            x += step;
            if (!isCellFree(config_col + x, config_row))
                break;

            int y;
            // Fills the new column from the anchor row down to the bottom of the border strip,
            // then upward to its top, and stops each direction at the first occupied cell, so the
            // growth copies the shape of the dragged border.
            for (y = config_row; y < edge.bottom; y++)
                if (isCellFree(config_col + x, y))
                    region.op(config_col + x, y, config_col + x + 1, y + 1, Region.Op.UNION);
                else
                    break;
            for (y = config_row - 1; y >= edge.top; y--)
                if (isCellFree(config_col + x, y))
                    region.op(config_col + x, y, config_col + x + 1, y + 1, Region.Op.UNION);
                else
                    break;
        }
    }

    private void tryExpandVertical(Region region, Rect edge, int d) {
        // This is the row-wise twin of tryExpandHorizontal: it walks rows toward d and spans the
        // left and right bounds of the top or bottom border strip.
        int step = d > 0 ? 1 : -1;
        int y = 0;
        while (y != d) {
            y += step;
            if (!isCellFree(config_col, config_row + y))
                break;
            int x;
            for (x = config_col; x < edge.right; x++)
                if (isCellFree(x, config_row + y))
                    region.op(x, config_row + y, x + 1, config_row + y + 1, Region.Op.UNION);
                else
                    break;
            for (x = config_col - 1; x >= edge.left; x--)
                if (isCellFree(x, config_row + y))
                    region.op(x, config_row + y, x + 1, config_row + y + 1, Region.Op.UNION);
                else
                    break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The pointer cell is computed for every event, but only ACTION_MOVE uses it.
        int col = (int) (READER_SIZE * event.getX() / getWidth());
        int row = (int) (READER_SIZE * event.getY() / getHeight());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setConfigPos(event);
            long_click_canceled = false;
            // If the finger is still down and the gesture has not been cancelled after one second,
            // the menu opens; the flag is then set so that the later ACTION_UP does not open it
            // again.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!long_click_canceled)
                        showContextMenu();
                    long_click_canceled = true;
                }
            }, 1000);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap released before the timer and without real movement opens the menu at once.
            if (!long_click_canceled) {
                long_click_canceled = true;
                showContextMenu();
            } else if (getSelectedArea() != null) {
                if (config_area_is_dirty) {
                    getSettingsActivity().setSelectedArea(null);
                    config_area_is_dirty = false;
                }
            }
            long_click_canceled = true;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            long_click_canceled = true;
            // A cancelled gesture drops the selection.
            getSettingsActivity().setSelectedArea(null);
            config_area_is_dirty = false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getSelectedArea() != null) {
            if (!long_click_canceled) {
                float dx = Math.abs(event.getX() - config_x);
                float dy = Math.abs(event.getY() - config_y);
                // Movement of up to 10 pixels still counts as a tap or press, and returns early
                // without redrawing; more than that turns the gesture into a drag.
                if (dx > 10 || dy > 10) {
                    long_click_canceled = true;
                } else {
                    return true;
                }
            }

            // An offset is zeroed when the pointer lies outside the grid on that axis, so a drag
            // never reaches cells beyond 0 to 11.
            int dcol = col >= 0 && col < READER_SIZE ? col - config_col : 0;
            int drow = row >= 0 && row < READER_SIZE ? row - config_row : 0;

            if (getSelectedArea() != null && (dcol != 0 || drow != 0)) {
                // Edits go to a copy, so the real area changes only when the result is accepted
                // below.
                Region region = new Region(getSelectedArea().region);

                Rect rleft = getConfigRectLeft();
                Rect rright = getConfigRectRight();
                // When both borders exist, the area is one column wide at the anchor, and dragging
                // either way grows it. When only one border exists, dragging outward grows it and
                // dragging inward removes that border strip.
                if (rleft != null && rright != null) {
                    if (dcol < 0) {
                        tryExpandHorizontal(region, rleft, dcol);
                    }
                    if (dcol > 0) {
                        tryExpandHorizontal(region, rright, dcol);
                    }
                } else if (rleft != null) {
                    if (dcol < 0) {
                        tryExpandHorizontal(region, rleft, dcol);
                    }
                    if (dcol > 0) {
                        region.op(rleft, Region.Op.DIFFERENCE);
                    }
                } else if (rright != null) {
                    if (dcol > 0) {
                        tryExpandHorizontal(region, rright, dcol);
                    }
                    if (dcol < 0) {
                        region.op(rright, Region.Op.DIFFERENCE);
                    }
                }

                Rect rtop = getConfigRectTop();
                Rect rbot = getConfigRectBottom();
                // The same rule applies vertically, using the top and bottom border strips and the
                // row offset.
                if (rtop != null && rbot != null) {
                    if (drow < 0) {
                        tryExpandVertical(region, rtop, drow);
                    }
                    if (drow > 0) {
                        tryExpandVertical(region, rbot, drow);
                    }
                } else if (rtop != null) {
                    if (drow < 0) {
                        tryExpandVertical(region, rtop, drow);
                    }
                    if (drow > 0) {
                        region.op(rtop, Region.Op.DIFFERENCE);
                    }
                } else if (rbot != null) {
                    if (drow > 0) {
                        tryExpandVertical(region, rbot, drow);
                    }
                    if (drow < 0) {
                        region.op(rbot, Region.Op.DIFFERENCE);
                    }
                }

                // apply only a non-empty, actually changed region
                if (!region.isEmpty() && !getSelectedArea().region.equals(region)) {
                    getSelectedArea().region.set(region);
                    config_area_is_dirty = true;

                    // Re-anchors at the current pointer, so the next move is measured from here;
                    // this also reselects whatever area now covers the pointer cell.
                    setConfigPos(event);
                }
            }
        }

        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Cell size in pixels, so cell coordinates multiplied by cw and ch give screen positions.
        float cw = w / (float) READER_SIZE;
        float ch = h / (float) READER_SIZE;
        matrix_scale.setScale(cw, ch);

        canvas.drawRGB(100, 100, 100);

        // The paints are reset on every frame because the fill color is changed to magenta and
        // cyan further down.
        paint_fill.setStyle(Paint.Style.FILL);
        paint_fill.setColor(0xFFFFFFFF);
        paint_stroke.setStyle(Paint.Style.STROKE);
        paint_stroke.setStrokeWidth(5);
        paint_stroke.setColor(0xFF000000);
        ReaderAreas.Area config_area = getSelectedArea();
        if (areas != null) {
            for (ReaderAreas.Area a : areas)
                if (a != config_area) {
                    path_boundary.reset();
                    a.region.getBoundaryPath(path_boundary);
                    // Region paths are in cell units, and the matrix scales them to pixels.
                    path_boundary.transform(matrix_scale);
                    canvas.drawPath(path_boundary, paint_fill);
                    canvas.drawPath(path_boundary, paint_stroke);
                }
        }
        if (config_area != null) {
            paint_fill.setColor(0xFFFF00FF); // magenta for selected area
            path_boundary.reset();
            config_area.region.getBoundaryPath(path_boundary);
            path_boundary.transform(matrix_scale);
            canvas.drawPath(path_boundary, paint_fill);

            paint_fill.setColor(0xFF00FFFF); // cyan for the borders under the pointer
            Rect r = getConfigRectLeft();
            // Each active border strip is drawn as a single cell thick band along that side.
            if (r != null)
                canvas.drawRect(r.left * cw, r.top * ch, (r.left + 1) * cw, r.bottom * ch, paint_fill);
            r = getConfigRectRight();
            if (r != null)
                canvas.drawRect((r.right - 1) * cw, r.top * ch, r.right * cw, r.bottom * ch, paint_fill);
            r = getConfigRectTop();
            if (r != null)
                canvas.drawRect(r.left * cw, r.top * ch, r.right * cw, (r.top + 1) * ch, paint_fill);
            r = getConfigRectBottom();
            if (r != null)
                canvas.drawRect(r.left * cw, (r.bottom - 1) * ch, r.right * cw, r.bottom * ch, paint_fill);

            // path_boundary still holds the selected area's outline, so the stroke goes on top of
            // the cyan strips.
            canvas.drawPath(path_boundary, paint_stroke);
        } else if (canAddNew()) {
            // With nothing selected, the free anchored cell is outlined to show where an add would
            // place a new area.
            canvas.drawRect(config_col * cw, config_row * ch, (config_col + 1) * cw, (config_row + 1) * ch, paint_stroke);
        }

        // A stroke width of 0 draws hairline grid lines.
        paint_stroke.setStrokeWidth(0);
        for (float x = cw; x < w; x += cw) {
            canvas.drawLine(x, 0, x, h, paint_stroke);
        }
        for (float y = ch; y < h; y += ch) {
            canvas.drawLine(0, y, w, y, paint_stroke);
        }
    }
}
