/*
 * Lays out child views on a grid of fixed-size cells and finds free spots for views being dropped
 * onto it. Each child's LayoutParams holds a rectangle in cell units in two forms: l/t/r/b edges,
 * and x/y/w/h with x and y measured from whichever grid edges the view is anchored to. onMeasure
 * and onLayout turn those cells into pixels. makeInsertRect searches for a free spot at a dropped
 * point, using areCellsUsed to test candidates and tryInsertIntoCells to shrink expandable
 * neighbours. The search and the move/expand helpers share the one layout_params_backup scratch
 * object, so only one of them may run at a time.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CellLayout extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
	/**
	 * Pixel size of one cell; init replaces both defaults and every cell-to-pixel conversion below
	 * multiplies by them.
	 */
	private int			 	CELL_WIDTH		= 64;
	private int			 	CELL_HEIGHT		= 64;
	
	private	int				rows_count;
	private	int				cols_count;
	private final Paint 	paint			= new Paint();
	/**
	 * View whose anchor guides dispatchDraw paints; null means no guides.
	 */
	private	View			insert_view;
	/**
	 * Pixel position of the blue crosshair; dispatchDraw draws it only when both values are above
	 * zero, so -1 hides it.
	 */
	private	int				insert_x		= -1;
	private	int				insert_y		= -1;
	/**
	 * Client listener; the framework listener stays set to this object so onChildViewRemoved still
	 * runs here.
	 */
	private OnHierarchyChangeListener	hierarchyChangeListener;
	/**
	 * Shared by every LayoutParams built with the boolean constructor: icon mode, 2x2 minimum and
	 * best size, not expandable.
	 */
	private Info			layout_info_default = new Info(Mode.ICON, 2, 2, 2, 2, false, 0);
	/**
	 * Scratch copy that makeInsertRect and the move/expand helpers overwrite before each trial
	 * step, to undo that step if it collides.
	 */
	private LayoutParams	layout_params_backup = new LayoutParams(false, false); 

	public CellLayout(Context context) {
		super(context);
		// Goes to the superclass because this class overrides setOnHierarchyChangeListener to
		// store the caller's listener instead.
		super.setOnHierarchyChangeListener(this);
		
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(10);
        setWillNotDraw(true);
	}
	
	public void init(int cell_width, int cell_height, int rows, int cols) {
		CELL_WIDTH		= cell_width;
		CELL_HEIGHT		= cell_height;
		
		// Only stores the counts. Rectangles already placed keep their cell values, and x/y of
		// right- or bottom-anchored views are not recomputed.
		resizeGrid(rows, cols);
	}

	public final int getRowsCount() {
		return rows_count;
	}

	public final int getColsCount() {
		return cols_count;
	}

	public final int getCellWidth() {
		return CELL_WIDTH;
	}

	public final int getCellHeight() {
		return CELL_HEIGHT;
	}

    /**
     * The superclass listener remains this object; the given listener is called from the two
     * callbacks below.
     */
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        hierarchyChangeListener = listener;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (hierarchyChangeListener != null) {
            hierarchyChangeListener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (hierarchyChangeListener != null) {
            hierarchyChangeListener.onChildViewRemoved(parent, child);
        }
        
        // Stops dispatchDraw from drawing guides for a view that is no longer a child.
        if (insert_view == child) {
        	insert_view = null;
        }
    }
    
    private void resizeGrid(int rows, int cols) {
    	rows_count			= rows;
    	cols_count			= cols;
    }
    
	public void removeAllViews() {
       super.removeAllViews();
	}
	
	/**
	 * Draws after the children, so the guides appear on top of them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (insert_view != null) {
			paint.setColor(Color.YELLOW);
			paint.setStrokeWidth(10);
			LayoutParams lp = (LayoutParams) insert_view.getLayoutParams();
			// Each branch draws two yellow lines from the centre of the view's corner cell on its
			// anchored sides out to the two grid edges it is anchored to. Example: anchored right
			// and bottom with r=4, b=3 and 64 px cells, the lines start at (224, 160) and run down
			// to the grid bottom and right to the grid's right edge.
			if (lp.anchor_right && lp.anchor_bottom) {
				canvas.drawLine(CELL_WIDTH * (lp.r - 0.5f), CELL_HEIGHT * (lp.b - 0.5f), CELL_WIDTH * (lp.r - 0.5f), getRowsCount() * CELL_HEIGHT, paint);
				canvas.drawLine(CELL_WIDTH * (lp.r - 0.5f), CELL_HEIGHT * (lp.b - 0.5f), getColsCount() * CELL_WIDTH, CELL_HEIGHT * (lp.b - 0.5f), paint);
			} else if (lp.anchor_right && !lp.anchor_bottom) {
				canvas.drawLine(CELL_WIDTH * (lp.r - 0.5f), CELL_HEIGHT * (lp.t + 0.5f), CELL_WIDTH * (lp.r - 0.5f), 0, paint);
				canvas.drawLine(CELL_WIDTH * (lp.r - 0.5f), CELL_HEIGHT * (lp.t + 0.5f), getColsCount() * CELL_WIDTH, CELL_HEIGHT * (lp.t + 0.5f), paint);
			} else if (!lp.anchor_right && lp.anchor_bottom) {
				canvas.drawLine(CELL_WIDTH * (lp.l + 0.5f), CELL_HEIGHT * (lp.b - 0.5f), CELL_WIDTH * (lp.l + 0.5f), getRowsCount() * CELL_HEIGHT, paint);
				canvas.drawLine(CELL_WIDTH * (lp.l + 0.5f), CELL_HEIGHT * (lp.b - 0.5f), 0, CELL_HEIGHT * (lp.b - 0.5f), paint);
			} else {
				canvas.drawLine(CELL_WIDTH * (lp.l + 0.5f), CELL_HEIGHT * (lp.t + 0.5f), CELL_WIDTH * (lp.l + 0.5f), 0, paint);
				canvas.drawLine(CELL_WIDTH * (lp.l + 0.5f), CELL_HEIGHT * (lp.t + 0.5f), 0, CELL_HEIGHT * (lp.t + 0.5f), paint);
			}
		}
		
		// Blue crosshair across the whole view at the marked pixel point.
		if (insert_x > 0 && insert_y > 0) {
			paint.setColor(Color.BLUE);
			paint.setStrokeWidth(5);
			canvas.drawLine(insert_x, 0, insert_x, getHeight(), paint);
			canvas.drawLine(0, insert_y, getWidth(), insert_y, paint);
		}
	}

	/**
	 * Call with null and -1, -1 to clear both guides; invalidate triggers the redraw.
	 */
	public void markInsertView(View view, int x, int y) {
		insert_view = view;
		insert_x = x;
		insert_y = y;
		invalidate();
	}
	
	/**
	 * Both minimums equal the full grid in pixels, e.g. 5 rows of 64 px give 320.
	 */
	protected final int getSuggestedMinimumHeight() {
		return getRowsCount() * CELL_HEIGHT;
	}

	protected final int getSuggestedMinimumWidth() {
		return getColsCount() * CELL_WIDTH;
	}

	@Override
	public int getMinimumHeight() {
		return getRowsCount() * CELL_HEIGHT;
	}

	@Override
	public int getMinimumWidth() {
		return getColsCount() * CELL_WIDTH;
	}
	
    /**
     * Each child is measured exactly to its cell span, e.g. l=1, r=3 with 64 px cells gives a
     * width of 128. This view asks for the whole grid, cols*CELL_WIDTH by rows*CELL_HEIGHT, and
     * resolveSize fits that to the parent's spec.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	child.measure(
        			MeasureSpec.makeMeasureSpec((lp.r - lp.l) * CELL_WIDTH, MeasureSpec.EXACTLY), 
        			MeasureSpec.makeMeasureSpec((lp.b - lp.t) * CELL_HEIGHT, MeasureSpec.EXACTLY)
        	); 
        }

        setMeasuredDimension(resolveSize(getColsCount() * CELL_WIDTH, widthMeasureSpec), 
        					 resolveSize(getRowsCount() * CELL_HEIGHT, heightMeasureSpec));
    }
	
	/**
	 * GONE children are skipped. For the others, width and height are updated from w and h before
	 * each child is placed at its cell edges times the cell size.
	 */
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	if (child.getVisibility() != GONE) {
	        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
	        	lp.width	= lp.w * CELL_WIDTH;
	        	lp.height	= lp.h * CELL_HEIGHT;
	        	// Cell coordinates are relative to this view.
	        	child.layout(
	        			lp.l * CELL_WIDTH, 
	        			lp.t * CELL_HEIGHT, 
	        			lp.r * CELL_WIDTH,
	        			lp.b * CELL_HEIGHT
	        	); 
        	}
        }
	}
	
	/**
	 * Attributes are ignored: the params start as a 1x1 rectangle at the top-left cell, anchored
	 * left and top, with the shared default Info.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		LayoutParams lp = new LayoutParams(false, false);
		return lp;
	}

	@Override
	public LayoutParams generateDefaultLayoutParams() {
		LayoutParams lp = new LayoutParams(false, false);
		return lp;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
		
	// --- logic ---------------------------------------------------------------------------------------------------
	
	// --- makeInsertRect ----------------------------------------------------------------------------------------------
	
	public boolean makeInsertRect(int x, int y, LayoutParams for_lp) {
		// Returns true when a spot is found at the cell under pixel (x, y), with for_lp moved
		// there; returns false with for_lp unchanged otherwise. Example: x=150, y=70 with 64 px
		// cells gives col 2, row 1. If that is already the view's top-left cell, nothing changes.
		if (for_lp == null || for_lp.layout_info == null)
			return false;
		
		boolean	found = false;
		int 	col = x / getCellWidth();
		int		row = y / getCellHeight();
		
		if (for_lp.l == col && for_lp.t == row)
			return true;
		
		// The body runs once and always leaves by break; it only allows an early exit with the
		// restore.
		for (;;) {
			// keep the current placement to restore it on failure
			layout_params_backup.copyFrom(for_lp);
			
			int	min_cols 	= Math.max(1, for_lp.layout_info.min_width);
			int	min_rows	= Math.max(1, for_lp.layout_info.min_height);
					
			/* if the target cell is at the grid edge, move the anchors to that edge
			 * otherwise keep the anchors
			 */
			if (getColsCount() > 1) {
				// Near a grid edge the anchor flips to that edge, and setAnchor recomputes x/y for
				// the new anchors without moving l/t/r/b.
				if (for_lp.anchor_right && col == 0)
					for_lp.setAnchor(false, for_lp.anchor_bottom);
				if (!for_lp.anchor_right && col >= getColsCount() - 1)
					for_lp.setAnchor(true, for_lp.anchor_bottom);
			}
			
			if (getRowsCount() > 1) {
				if (for_lp.anchor_bottom && row == 0)
					for_lp.setAnchor(for_lp.anchor_right, false);
				if (!for_lp.anchor_bottom && row >= getRowsCount() - 1)
					for_lp.setAnchor(for_lp.anchor_right, true);
			}
				
			// When the view is bigger than its minimum, the search begins at the target cell with
			// the view's current size. It then lowers the anchored offsets x and y, which moves
			// the rectangle toward the anchored corner, up to width or height steps, and stops at
			// the first candidate whose cells are all free.
			if (min_cols < for_lp.w || min_rows < for_lp.h) { 
				// for_lp grid size is larger than the minimum size: try to keep the current size
        		int	width			= Math.max(for_lp.w, min_cols);
        		int height			= Math.max(for_lp.h, min_rows);
        		
        		for_lp.moveToLTRB(col, row, for_lp.w, for_lp.h);
        		int x1 = for_lp.x;
        		int y1 = for_lp.y;
        		for (int y0 = 0; !found && y0 <= height; y0++) {
        			// Skips negative offsets, because moveToXYWH would clamp them to 0 and retest
        			// a position already tried.
        			if (y1 - y0 < 0)
        				continue;
            		for (int x0 = 0; !found && x0 <= width; x0++) {
            			if (x1 - x0 < 0)
            				continue;
            			for_lp.moveToXYWH(x1 - x0, y1 - y0, width, height);
            			if (!areCellsUsed(for_lp))
							found = true;
            		}
        		}
			}
			
			if (!found) {
				// try the minimum size, stepping back from the target cell
				for_lp.moveToLTRB(col, row, min_cols, min_rows);
				int x1 = for_lp.x;
				int y1 = for_lp.y;
				
				for (int y0 = 0; !found && y0 <= min_rows; y0++) {
					if (y1 - y0 < 0)
						continue;
	        		for (int x0 = 0; !found && x0 <= min_cols; x0++) {
	        			if (x1 - x0 < 0)
	        				continue;
	        			for_lp.moveToXYWH(x1 - x0, y1 - y0, min_cols, min_rows);
	        			
	        			if (!areCellsUsed(for_lp))
	        				found = true;
	        		}
				}
			}
			
			if (!found) {
				// try to make room by shrinking expandable neighbours
				for_lp.moveToLTRB(col, row, min_cols, min_rows);
				if (tryInsertIntoCells(for_lp))
					found = true; 
			}
			
			// Also rejects a rectangle that ended up outside the grid. for_lp goes back to the
			// copy taken above.
			if (!found || for_lp.x < 0 || for_lp.y < 0 || for_lp.w < 0 || for_lp.h < 0 || 
				for_lp.x + for_lp.w > getColsCount() || for_lp.y + for_lp.h > getRowsCount())
			{
				for_lp.copyFrom(layout_params_backup);
				found = false;
				break;
			}
	
			// From here layout_params_backup is no longer needed, so the expand helpers may
			// overwrite it. The view grows toward its best size, then to the full grid in its
			// mode's direction if expandable; each growth stops at the first occupied cell.
			if (for_lp.layout_info.best_width > for_lp.w)
				expandLayoutRectHorz(for_lp, for_lp.layout_info.best_width);
			if (for_lp.layout_info.best_height > for_lp.h)
				expandLayoutRectVert(for_lp, for_lp.layout_info.best_height);
        			
        	// expand layout size according to layout info values
			if (for_lp.layout_info.is_expandable) {
       			if (for_lp.layout_info.mode == Mode.HORZ) {
       				expandLayoutRectHorz(for_lp, getColsCount());
       			}
       			if (for_lp.layout_info.mode == Mode.VERT) {
       				expandLayoutRectVert(for_lp, getRowsCount());
       			}
			}
			
			found = true;
			break;
		}
		
		return found;
	}	

	// checks whether for_lp fits, shrinking overlapping expandable views to make room
	boolean tryInsertIntoCells(LayoutParams for_lp) {
		// Succeeds only if for_lp lies inside the grid and every overlapping visible neighbour on
		// the same layer is shrunk clear of it. Neighbours may have been shrunk when it returns
		// true; an exception counts as failure.
		boolean	result = false;
		// Rectangles touching the last row or column are accepted, as areCellsUsed would accept
		// them.
		if (for_lp.x >= 0 && for_lp.y >= 0 && 
			for_lp.x + for_lp.w <= getColsCount() && for_lp.y + for_lp.h <= getRowsCount()) 
		{
			try {
				result 		= true;
				int  count = getChildCount();
				// Copies of each visible child's params, taken before any shrink; entries stay
				// null for GONE children and for children after a blocking one, which were not
				// touched.
				LayoutParams[] saved = new LayoutParams[count];
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if (child.getVisibility() != GONE) {	// ignore invisible views
						LayoutParams view_lp = (LayoutParams) child.getLayoutParams();
						saved[i] = new LayoutParams(view_lp);
						// A neighbour blocks the insert when it overlaps and cannot be shrunk: it
						// is fixed, not expandable, or its HORZ/VERT shrink finds no free span.
						// Neighbours already shrunk are restored when a later one blocks and
						// false is returned.
						if (for_lp != view_lp && for_lp.is_background == view_lp.is_background &&
							for_lp.intersects(view_lp) && (
							view_lp.do_not_expand || !view_lp.layout_info.is_expandable ||
							(view_lp.layout_info.mode != Mode.HORZ || !tryMoveHorz(view_lp, for_lp)) && 
							(view_lp.layout_info.mode != Mode.VERT || !tryMoveVert(view_lp, for_lp))
						)) {
							result 	= false;
							break;
						}
					}
				}
				if (!result) {
					for (int i = 0; i < count; i++) {
						if (saved[i] != null)
							((LayoutParams) getChildAt(i).getLayoutParams()).copyFrom(saved[i]);
					}
				}
				
			} catch (Exception e) {
				result	= false;
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Finds the widest span of the view's own columns, from its current width down to its
	 * min_width, that no longer overlaps for_lp, and moves the view there. Example: a view over
	 * columns 0..4 with min_width 1 and for_lp over columns 2..4 ends up on columns 0..2. Returns
	 * false and leaves the view as it was when no span of at least min_width avoids for_lp.
	 */
	private boolean tryMoveHorz(LayoutParams view_lp, LayoutParams for_lp) {
		Rect	result = new Rect();
		for (int w = view_lp.w; w >= view_lp.layout_info.min_width; w--) {
			for (int l = view_lp.l; l <= view_lp.r - w; l++) {
				if (!for_lp.intersects(l, view_lp.t, l + w, view_lp.b) && w > result.width()) {
					result.set(l, view_lp.t, l + w, view_lp.b);
				}
			}
		}
		
		boolean	found = result.width() > 0 && result.height() > 0;
		if (found) 
			view_lp.moveToLTRB(result.left, result.top, result.right, result.bottom);
		return found;
	}
	
	/**
	 * Vertical counterpart of tryMoveHorz: keeps the tallest span of the view's own rows that
	 * avoids for_lp, with the columns unchanged.
	 */
	private boolean tryMoveVert(LayoutParams view_lp, LayoutParams for_lp) {
		Rect	result = new Rect();
		for (int h = view_lp.h; h >= view_lp.layout_info.min_height; h--) {
			for (int t = view_lp.t; t <= view_lp.b - h; t++) {
				if (!for_lp.intersects(view_lp.l, t, view_lp.r, t + h) && h > result.height()) {
					result.set(view_lp.l, t, view_lp.r, t + h);
				}
			}
		}
		
		boolean	found = result.width() > 0 && result.height() > 0;
		if (found) 
			view_lp.moveToLTRB(result.left, result.top, result.right, result.bottom);
		return found;
	}
	
	
	/**
	 * Cells outside the grid count as used. Only visible children on the same background layer as
	 * for_lp count, and for_lp itself is skipped by identity, so a view never blocks its own move.
	 * An exception also counts as used.
	 */
	public boolean isCellUsed(int row, int col, LayoutParams for_lp) {
		if (row < 0 || col < 0 || row >= getRowsCount() || col >= getColsCount())
			return true;
		
		boolean	result	= false;
		try {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View	child	= getChildAt(i);				
				if (child.getVisibility() != GONE) {	// ignore invisible views
					LayoutParams lp = (LayoutParams) child.getLayoutParams();
					if (lp != for_lp && for_lp.is_background == lp.is_background) {
						if (col >= lp.l && col < lp.r && row >= lp.t && row < lp.b) {
							result = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			result = true;
			e.printStackTrace();
		}
		
		return result;
	}

	public boolean areCellsUsed(LayoutParams lparams) {
		// Scans every cell of the rectangle from bottom-right to top-left and stops at the first
		// used one, so any part of the rectangle outside the grid rejects it.
		for(int y = lparams.t + lparams.h - 1; y >= lparams.t; y--) {
			for(int x = lparams.l + lparams.w - 1; x >= lparams.l; x--) {
				if (isCellUsed(y, x, lparams))
					return true;
			}
		}
		return false;
	}
	
	// move the rectangle step by step towards x1 while the cells are free
	public boolean moveLayoutRectHorz(LayoutParams lp, int x1) {
		// Returns true if the rectangle moved at least one cell; it stays at the last free
		// position before a collision. Because x is measured from the anchored edge, for a
		// right-anchored view a larger x moves it left.
		boolean	expanded 	= false;
		while (lp.x != x1) {
			layout_params_backup.copyFrom(lp);

			if (lp.x < x1)
				lp.moveToXYWH(lp.x + 1, lp.y, lp.w, lp.h);
			else 
				lp.moveToXYWH(lp.x - 1, lp.y, lp.w, lp.h);
			if (areCellsUsed(lp)) {
				lp.copyFrom(layout_params_backup);
				break;
			}
			expanded = true;
		}
		
		return expanded;		
	}
	
	// grow the rectangle width up to max_width while the cells are free
	public boolean expandLayoutRectHorz(LayoutParams lp, int max_width) {
		// Width grows one cell at a time from the anchored side: a left-anchored view grows to the
		// right, a right-anchored one to the left, since its r stays at cols - x. Returns true if
		// it grew at least once.
		boolean	expanded	= false;
		while (lp.w < max_width) {
			layout_params_backup.copyFrom(lp);
			lp.moveToXYWH(lp.x, lp.y, lp.w + 1, lp.h);
			if (areCellsUsed(lp)) {
				lp.copyFrom(layout_params_backup);
				break;
			}
			expanded = true;
		}
		
		return expanded;
	}

	// move the rectangle step by step towards y1 while the cells are free
	public boolean moveLayoutRectVert(LayoutParams lp, int y1) {
		// Vertical counterpart of moveLayoutRectHorz; for a bottom-anchored view a larger y moves
		// it up.
		boolean	expanded	= false;
		while (lp.y != y1) {
			layout_params_backup.copyFrom(lp);

			if (lp.y < y1)
				lp.moveToXYWH(lp.x, lp.y + 1, lp.w, lp.h);
			else 
				lp.moveToXYWH(lp.x, lp.y - 1, lp.w, lp.h);
			
			if (areCellsUsed(lp)) {
				lp.copyFrom(layout_params_backup);
				break;
			}
			
			expanded = true;
		}
		
		return expanded;		
	}
	
	// grow the rectangle height up to max_height while the cells are free
	public boolean expandLayoutRectVert(LayoutParams lp, int max_height) {
		// Height grows one cell at a time away from the anchored edge. Returns true if it grew at
		// least once.
		boolean	expanded = false;
		while (lp.h < max_height) {
			layout_params_backup.copyFrom(lp);
			lp.moveToXYWH(lp.x, lp.y, lp.w, lp.h + 1);
			
			if (areCellsUsed(lp)) {
				lp.copyFrom(layout_params_backup);
				break;
			}
			expanded = true;
		}
		
		return expanded;		
	}
	
	/**
	 * Inner class because converting anchored offsets needs the enclosing layout's row and column
	 * counts, so each instance belongs to one CellLayout.
	 */
	public class LayoutParams extends ViewGroup.LayoutParams {
		public int x, y, l, t, r, b, w, h; // coords in cell units
		public boolean	anchor_right;
		public boolean	anchor_bottom;
		/**
		 * Such a view blocks others instead of being shrunk by tryInsertIntoCells.
		 */
		public boolean	do_not_expand;	// do not shrink this view to make room for others
		public boolean 	is_background;	// background views only collide with other background views
		/**
		 * Info fields are final, so copies may share one Info object.
		 */
		public Info		layout_info;

		public LayoutParams(LayoutParams source) {
			super(source.width, source.height);
			copyFrom(source);
		}
		
		public LayoutParams(boolean anchor_right, boolean anchor_bottom) {
			// The pixel size starts at 0 and onLayout sets it. With l/t/r/b all 0, moveToLTRB
			// makes the rectangle 1x1 at the top-left cell.
			super(0, 0);
			layout_info = layout_info_default;
			setAnchor(anchor_right, anchor_bottom);
		}
		
		/**
		 * Copies both coordinate forms and the anchors as they are, without recomputing either
		 * form from the other.
		 */
		public void copyFrom(LayoutParams source) {
			width			= source.width;
			height			= source.height;
			x				= source.x;
			y				= source.y;
			w				= source.w;
			h				= source.h;
			l				= source.l;
			t				= source.t;
			r				= source.r;
			b				= source.b;
			anchor_right 	= source.anchor_right;
			anchor_bottom	= source.anchor_bottom;
			do_not_expand	= source.do_not_expand;
			layout_info		= source.layout_info;
		}
		
		public void setAnchor(boolean anchor_right, boolean anchor_bottom) {
			this.anchor_right = anchor_right;
			this.anchor_bottom = anchor_bottom;
			// Recomputes x/y for the new anchors from the current edges, so the rectangle stays in
			// place on the grid.
			moveToLTRB(l, t, r, b);
		}
		
		// move and resize rectangle; x and y are measured from the anchored edges
		public void moveToXYWH(int x, int y, int w, int h) {
			// Offsets are clamped to at least 0 and sizes to at least 1. Example with 6 columns,
			// right-anchored, x=1, w=2: r = 6 - 1 = 5 and l = 3.
			this.x 		= Math.max(0, x);
			this.y 		= Math.max(0, y);
			this.w 		= Math.max(1, w);
			this.h 		= Math.max(1, h);
			if (anchor_right) {
				this.r = getColsCount() - this.x;
				this.l = this.r - this.w;
			} else {
				this.l = this.x;
				this.r = this.l + this.w;
			}
			if (anchor_bottom) {
				this.b		= getRowsCount() - this.y;
				this.t 		= this.b - this.h;
			} else {
				this.t 		= this.y;
				this.b 		= this.t + this.h;
			}
		}
		
		/**
		 * Edges are clamped so the rectangle is at least 1x1 and not left or above the grid; e.g.
		 * l=2, r=2 becomes r=3, w=1. The anchored offsets are then derived, e.g. r=5 in 6 columns,
		 * right-anchored, gives x=1.
		 */
		public void moveToLTRB(int l, int t, int r, int b) {
			this.l 		= Math.max(0, l);
			this.t 		= Math.max(0, t);
			this.r 		= Math.max(this.l + 1, r);
			this.b		= Math.max(this.t + 1, b);
			this.w 		= this.r - this.l;
			this.h 		= this.b - this.t;
			if (anchor_right)
				this.x = getColsCount() - this.r;
			else 
				this.x = this.l;
			if (anchor_bottom)
				this.y = getRowsCount() - this.b;
			else 
				this.y = this.t;
		}
		
		/**
		 * Treats edges as half-open, so rectangles that only share a border do not intersect:
		 * columns 0..2 and 2..4 do not overlap.
		 */
		public final boolean intersects(int l, int t, int r, int b) {
			return  this.l < r && l < this.r &&
					this.t < b && t < this.b;
		}
		
		public final boolean intersects(LayoutParams lp) {
			return intersects(lp.l, lp.t, lp.r, lp.b);
		}
	}
	
	// --- Layout Manager info -----------------------------------------------------------------------------------
	
	public static enum Mode {
    	/**
    	 * HORZ and VERT are the modes in which a view can be expanded across the grid or shrunk by
    	 * tryInsertIntoCells; the other modes only take part in placement.
    	 */
    	ICON, HORZ, VERT, RECT, DISK;
    	
    	/**
    	 * Cached so valueOfString does not build a new array on every call.
    	 */
    	public static final Mode[] VALUES = values();
    	
    	/**
    	 * Matches constant names ignoring case, e.g. "Horz" gives HORZ; null or an unknown name
    	 * gives ICON.
    	 */
    	public static Mode valueOfString(String s) {
    		if (s != null)
    		for (Mode mode : VALUES) {
    			if (mode.name().equalsIgnoreCase(s))
    				return mode; 
    		}
    		return ICON;
    	}
    }
	
	/**
	 * Immutable size hints for one kind of view: minimum and best size in cells, whether it may
	 * fill its mode's direction, and a resource id.
	 */
	public static class Info {
		public final Mode		mode;
		public final int		min_width;
		public final int		min_height;
		public final int		best_width;
		public final int		best_height;
		public final boolean	is_expandable;
		public final int		resource_id;
		
		public Info(Mode mode, int min_width, int min_height, int best_width, int best_height, boolean is_expandable, int resource_id) {
			this.mode			= mode;
			this.min_width		= min_width;
			this.min_height		= min_height;
			this.best_width		= best_width;
			this.best_height	= best_height;
			this.is_expandable	= is_expandable;
			this.resource_id	= resource_id;
		}
		
		/**
		 * For each of the five constants the result is the lower-case mode name, e.g. HORZ gives
		 * "horz"; no sizes are included.
		 */
		public String toString() {
			String mode;
			switch (this.mode) {
			case ICON:
				mode = "icon";
				break;
			case HORZ:
				mode = "horz";
				break;
			case VERT:
				mode = "vert";
				break;
			case RECT:
				mode = "rect";
				break;
			case DISK:
				mode = "disk";
				break;
			default:
				mode = "mode-" + this.mode;
				break;
			}
			return mode;
		}

	}
}
