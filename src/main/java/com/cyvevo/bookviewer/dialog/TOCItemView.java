/*
 * A custom View that draws one table-of-contents row. The row has a background that alternates by
 * depth, one stripe per ancestor level, a mark for the current entry, and a leaf, expanded or
 * collapsed icon. It also shows the title shortened with an ellipsis to fit, an optional dot
 * leader and a right-aligned page number. setTOCItem copies an entry into fields and draw()
 * renders from them. getTextLeft gives the horizontal layout used both for drawing and for the
 * dialog's touch test.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.lib.TOCItem;

public final class TOCItemView extends View {
	/**
	 * This value and DEPTH_INCR are replaced in the constructor by -2dp and 6dp converted to
	 * pixels.
	 */
	private int ARROW_OFFSET = 15;
	private int DEPTH_INCR = 15;
	private static final int DELIMITER_UP = 0xFFD6D2C9;
	private static final int DELIMITER_DN = 0xFFFFFAEC;
	private static final int CURR_COLOR = 0x88000000;
	/**
	 * Pixel height of each of the two separator lines drawn at the top of the row.
	 */
	private int DELIMITER_SZ = 2;
	private static final int BG_COLOR_EVN = 0xFFEAE6DC;
	private static final int BG_COLOR_ODD = 0xFFDED8CA;

	private int textSize;
    private int textColor;
    private int textColorHint;
    private int textColorLink;
    
    private String text, pageno;
    private boolean is_leaf, is_open; 
    private int toc_depth, textYoffs;
    private boolean is_curr;

    private Drawable iconLeaf;
    private Drawable iconExpanded;
    private Drawable iconCollapsed;

    private TextPaint paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint paintPgNo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Drawn in full and clipped to the gap between the title and the page number.
     */
    private static String MANY_DOTS = "..........................................................................................................................................................................";

    public TOCItemView(Context context) {
        this(context, null);
    }
    
    public TOCItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TOCItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(false);
        setFocusable(false);
        		
        final TypedArray typed = context.obtainStyledAttributes(
            attrs, R.styleable.TOCItemView, defStyle, 0);        
        text  			= typed.getString(R.styleable.TOCItemView_label);
        textSize        = typed.getDimensionPixelSize(R.styleable.TOCItemView_textSize, 20);
        textColor 		= typed.getColor(R.styleable.TOCItemView_labelColor, 		0xFF888888);
        textColorHint  	= typed.getColor(R.styleable.TOCItemView_labelColorHint, 	0xFF888888);
        textColorLink   = typed.getColor(R.styleable.TOCItemView_labelColorLink, 	0xFF888888);
        typed.recycle();
        
        iconLeaf       = getIcon(R.styleable.PBReader_pbr_toc_leaf_icon);
        iconExpanded   = getIcon(R.styleable.PBReader_pbr_toc_expanded_icon);
        iconCollapsed  = getIcon(R.styleable.PBReader_pbr_toc_collapsed_icon);
        
        paintText.setColor(textColor);
        paintText.setTypeface(Typeface.SANS_SERIF);
        paintText.setTextSize(textSize);
        // Half of -(ascent + descent); adding it to the vertical centre places the baseline so the
        // glyphs sit centred.
        textYoffs      = -(int)(paintText.descent() + paintText.ascent())/2;

        paintPgNo.setColor(textColorLink);
        paintPgNo.setTextSize(textSize);
        paintPgNo.setTypeface(Typeface.SANS_SERIF);
        paintPgNo.setTextAlign(Paint.Align.RIGHT);
        DEPTH_INCR =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getContext().getResources().getDisplayMetrics());
        ARROW_OFFSET = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2f, getContext().getResources().getDisplayMetrics());
    }
    
    /**
     * A null entry gives a blank leaf at depth 0 with an empty page number. A page number below 1
     * shows "?", otherwise it is truncated, so 12.7 shows "12". toc_depth is the item depth minus
     * one, so a depth-1 entry draws no ancestor stripes.
     */
    public void setTOCItem(TOCItem ti, boolean ti_curr) {
    	if (ti == null) {
    		is_leaf = true;
    		is_curr = is_open = false;
    		toc_depth = 0;
    		text = "";
    		pageno = "";
    	} else {
    		text = ti.getText(); 
    		is_leaf = ti.isLeaf();
    		is_open = ti.show_open;
    		is_curr = ti_curr; 
    		if (ti.getPageNo() >= 1.f)
    			pageno = Integer.toString((int)ti.getPageNo());
    		else
    			pageno = "?";
			toc_depth = ti.getDepth()-1;
    	}
    }
    
	/**
	 * Reads a drawable reference from the PBReader theme attributes; it returns null when the
	 * attribute is unset or the lookup throws, and drawIcon then draws nothing.
	 */
	public Drawable getIcon(int attr_id) {
        try {
    		TypedArray typed = getContext().obtainStyledAttributes(R.styleable.PBReader);
            int res_id = typed.getResourceId(attr_id, 0);
            typed.recycle();
            if (res_id != 0) {
                return getContext().getResources().getDrawable(res_id);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    	return null;
    }
	/**
	 * Centres the icon in a square as tall as the row, shifted right by the depth offset without
	 * padding.
	 */
	private void drawIcon(Drawable icon, Canvas canvas) {
    	if (icon == null) return;
    	int sz = getHeight();
        final int iw = Math.max(icon.getIntrinsicWidth(), icon.getMinimumWidth());
        final int ih = Math.max(icon.getIntrinsicHeight(), icon.getMinimumHeight());
    	final int l = (sz-iw)/2+getTextLeft(toc_depth, false);
    	final int t = (sz-ih)/2;
    	icon.setBounds(l, t, l+iw, t+ih);
    	icon.draw(canvas);
	}
	/**
	 * Without padding, this is the icon square's offset, ARROW_OFFSET + DEPTH_INCR*depth. With
	 * padding, it adds the left padding and one row height and subtracts one DEPTH_INCR. At
	 * density 1, with depth 2, padding 4 and height 40: -2+12 = 10, then 4+40+10-6 = 48.
	 */
	public int getTextLeft(int depth, boolean with_padding) {
		int dist = ARROW_OFFSET + DEPTH_INCR * depth;
		if (with_padding)
			dist = getPaddingLeft() + getHeight() + dist - DEPTH_INCR;
		return dist;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (pageno == null) pageno = "";
		// paintText is borrowed for the background fills; its colour is set back to textColor
		// before the title is drawn.
		paintText.setColor((toc_depth & 1) == 0 ? BG_COLOR_EVN : BG_COLOR_ODD);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paintText);
		paintText.setColor(DELIMITER_UP);
		canvas.drawRect(0, 0, getWidth(), DELIMITER_SZ, paintText);
		paintText.setColor(DELIMITER_DN);
		canvas.drawRect(0, DELIMITER_SZ, getWidth(), DELIMITER_SZ*2, paintText);
		for (int d=0; d<toc_depth; ++d) {
			paintText.setColor((d & 1) == 0 ? BG_COLOR_EVN : BG_COLOR_ODD);
			canvas.drawRect(DEPTH_INCR*d, 0, DEPTH_INCR*(d+1), getHeight(), paintText);
		}
		// The current entry is marked by a translucent block in the column of its own depth, below
		// the separators.
		if (is_curr) {
			paintText.setColor(CURR_COLOR);
			canvas.drawRect(DEPTH_INCR * toc_depth, DELIMITER_SZ*2, 
				DEPTH_INCR*(toc_depth+1), getHeight(), paintText);
		}
        if(is_leaf) {
        	drawIcon(iconLeaf, canvas);
        } else {
        	drawIcon(is_open ? iconExpanded : iconCollapsed, canvas);
        }
		final int left = getTextLeft(toc_depth, true);
		final int right   = getWidth() - getPaddingRight();
		final int bottom = textYoffs + (getHeight() -getPaddingBottom()+getPaddingTop())/2;
		final int pg_no_sz = (int)Math.ceil(paintPgNo.measureText(pageno));
		// The title is shortened to fit between the text start and the page number's measured
		// width.
		final String txt = (String) TextUtils.ellipsize(text, paintText, right-left-pg_no_sz, TextUtils.TruncateAt.END);
		final int text_sz = (int)Math.ceil(paintText.measureText(txt));
		
		paintText.setColor(textColor);
		canvas.drawText(txt, left, bottom, paintText);

		// dot leader between the title and the page number, only when the title was not ellipsized
		if (text == txt && pg_no_sz > 0) {
			// A 10-pixel gap is kept on each side, and the leader is skipped unless more than 10
			// pixels remain.
			int startX = left + text_sz + 10;
			int stopX = right - pg_no_sz - 10;
			if (stopX - startX > 10) {
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(startX, 0, stopX, getHeight());
				paintText.setColor((toc_depth & 1) == 0 ? textColorHint : textColor);
				canvas.drawText(MANY_DOTS, startX, bottom, paintText);
				canvas.restore();
			}
		}
		// paintPgNo is right-aligned, so the number ends at the right padding edge; the width is 0
		// only when pageno is empty.
		if (pg_no_sz > 0)
			canvas.drawText(pageno, right, bottom, paintPgNo);
	}
}
