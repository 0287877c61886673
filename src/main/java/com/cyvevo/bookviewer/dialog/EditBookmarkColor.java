/*
 * Shows the highlight color picker. setupBookmark sets edit_mode 4, marks the current highlight
 * color and, when a touch point is known, moves the dialog beside it. A click on any button passes
 * through onClick to endBookmarkEdit. Button i in COLOR_BUTTONS stands for
 * BookmarkColor.VALUES[i], with index 0 as the none button.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.widget.IconButton;

public class EditBookmarkColor extends BookmarkDialog implements View.OnClickListener {

    public EditBookmarkColor() {super(R.layout.edit_bookmark_color);}

    @Override public int getGravity() {
        ScrContext sctx = ScrContext.get();
        BookmarkEditInfo bei = sctx.getBookmarkExtra();
        // TOC edits center the dialog and stick mode keeps it top-center; otherwise a touch point
        // with both coordinates nonzero selects TOP|LEFT, which setupBookmark uses to place it by
        // hand.
        if (bei == null || bei.toc_mode) return Gravity.CENTER;
        if (bei.stick_mode) return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (sctx.x != 0 && sctx.y != 0)
            return Gravity.TOP | Gravity.LEFT;
        return Gravity.CENTER;
    }

    @Override public boolean isMovable() {return true;}

    private static int[] COLOR_BUTTONS = {R.id.btn_color_none, R.id.btn_color_blue,
            R.id.btn_color_red, R.id.btn_color_yellow, R.id.btn_color_green};
    /**
     * Each button is filled with its color, and the active one gets the selected overlay stacked
     * on top through a LayerDrawable.
     */
    private void setActiveColorButton(int res_id, BookmarkColor btn_color, boolean active) {
        IconButton btn = (IconButton)getContentView().findViewById(res_id);

        Drawable dr = new ColorDrawable(btn_color.background_color());
        if (active) dr = new LayerDrawable(new Drawable[] {dr,
                ract.getResources().getDrawable(R.drawable.background_color_selected)});
        btn.setBackgroundDrawable(dr);
        btn.setViewActivated(active);
    }

    @Override protected void setColor(BookmarkItem bm, BookmarkColor color) {
        super.setColor(bm, color);
        // The none button is active for both null and NONE. The loop starts at 1 because index 0
        // is that button.
        setActiveColorButton(R.id.btn_color_none, BookmarkColor.NONE,
                color == null || color == BookmarkColor.NONE);
        BookmarkColor[] colors = BookmarkColor.VALUES;
        for (int i = 1; i < colors.length;  ++i)
            setActiveColorButton(COLOR_BUTTONS[i], colors[i], color == colors[i]);
    }

    @Override protected void setupBookmark() {
        ScrContext sctx = ScrContext.get();
        bei.edit_mode = 4;
        if (bei.bookmark != null) bei.bookmark.updateSelections();
        setColor(null, bei.highlight_color);
        setOnClickListener(R.id.cmd_back);
        for (int i = 0; i < COLOR_BUTTONS.length; ++i) setOnClickListener(COLOR_BUTTONS[i]);
        setOnClickListener(R.id.cmd_cancel);
        updateButton(bei, R.id.cmd_back,      bei.stick_mode,    false);
        updateButton(bei, R.id.cmd_cancel,    !bei.stick_mode,   false);
        // With no bookmark yet, the none button is passed false flags.
        if (bei.bookmark == null) updateButton(bei, R.id.btn_color_none, false, false);
        if (sctx.ssel != null)
            sctx.showSelectionControls(true);
        ract.frame.requestRepaint(true);
        // Places the dialog 4 cells left of the touch point: 3 cells above it when the point is
        // lower than 5 cells, else 2 below. For example, with CELL_SIZE 40 and a touch at (400,
        // 300), 300 > 200 gives position (240, 180).
        if (getGravity() == (Gravity.TOP | Gravity.LEFT)) {
            int csz = getDlgMgr().CELL_SIZE;
            if (sctx.y > csz * 5)
                moveToPosition(sctx.x-csz * 4, sctx.y-csz * 3);
            else moveToPosition(sctx.x-csz * 4, sctx.y+csz * 2);
        }
    }

    @Override
    public void onClick(View v) {
        if (ract == null) {hide(); return;}
        ScrContext sctx = ScrContext.get();
        if (!sctx.isBookmarking()) {hide(); sctx.toIdle();  ract.frame.requestRepaint(false); return;}
        int id = v.getId();
        for (int i = 0; i < COLOR_BUTTONS.length; ++i) {
            if (id == COLOR_BUTTONS[i]) {
                bei.highlight_color = BookmarkColor.VALUES[i];
                // With no bookmark, one is created first, and the color is applied only if that
                // succeeds; either way the loop stops at the match.
                if (bei.bookmark == null && !createBookmark(false, BookmarkIcon.NONE, false))
                    ract.showText(ract.getString(R.string.msg_highlight_failed));
                else setColor(bei.bookmark, bei.highlight_color);
                break;
            }
        }
        // Every click, including back and cancel, ends the edit here.
        endBookmarkEdit();
    }

}
