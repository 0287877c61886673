/*
 * Shows the bookmark icon picker, with edit_mode 5 set during setup. Button i in ICON_BUTTONS
 * stands for BookmarkIcon.VALUES[i], with index 0 as the none button. Icon clicks apply at once
 * but leave the dialog open; only ok or cancel ends the edit.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.Gravity;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.widget.IconButton;

public class EditBookmarkIcon extends BookmarkDialog implements View.OnClickListener {

    public EditBookmarkIcon() {super(R.layout.edit_bookmark_icon);}

    @Override public int getGravity() {
        BookmarkEditInfo bei = ScrContext.get().getBookmarkExtra();
        // A missing edit info counts as non-TOC, so the dialog sits top-center.
        return bei != null && bei.toc_mode ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    @Override public boolean isMovable() {return true;}

    private static int[] ICON_BUTTONS = {
            R.id.btn_icon_none,
            R.id.btn_icon_anchor,  R.id.btn_icon_flag,    R.id.btn_icon_smile,   R.id.btn_icon_frown,   R.id.btn_icon_hand,
            R.id.btn_icon_star,    R.id.btn_icon_warning, R.id.btn_icon_club,    R.id.btn_icon_diamond, R.id.btn_icon_heart,
            R.id.btn_icon_spade,   R.id.btn_icon_flower,  R.id.btn_icon_hammer,  R.id.btn_icon_note,    R.id.btn_icon_sharp,
            R.id.btn_icon_recycle, R.id.btn_icon_scales,  R.id.btn_icon_sun,     R.id.btn_icon_swords,  R.id.btn_icon_voltage
    };
    /**
     * The none button is active for null or NONE, and the loop from index 1 marks only the button
     * matching the icon.
     */
    @Override protected void setIcon(BookmarkItem bm, BookmarkIcon icon) {
        super.setIcon(bm, icon);
        ((IconButton)getContentView().findViewById(R.id.btn_icon_none)).setViewActivated(
                icon == null || icon == BookmarkIcon.NONE);
        BookmarkIcon[] icons = BookmarkIcon.VALUES;
        for (int i = 1; i < icons.length; ++i)
            ((IconButton)getContentView().findViewById(ICON_BUTTONS[i])).setViewActivated(icon == icons[i]);
    }

    @Override protected void setupBookmark() {
        ScrContext sctx = ScrContext.get();
        bei.edit_mode = 5;
        if (bei.bookmark != null) bei.bookmark.updateSelections();
        // With no bookmark the none button starts active.
        if (bei.bookmark != null) setIcon(null, bei.bookmark.getIcon());
        else setIcon(null, BookmarkIcon.NONE);
        for (int i = 0; i < ICON_BUTTONS.length; ++i) setOnClickListener(ICON_BUTTONS[i]);
        setOnClickListener(R.id.cmd_ok);
        setOnClickListener(R.id.cmd_cancel);
        if (sctx.ssel != null)
            sctx.showSelectionControls(true);
        ract.frame.requestRepaint(true);
    }

    @Override
    public void onClick(View v) {
        ScrContext sctx = ScrContext.get();
        if (!sctx.isBookmarking()) {hide(); sctx.toIdle();  ract.frame.requestRepaint(false); return;}
        int id = v.getId();
        for (int i = 0; i < ICON_BUTTONS.length; ++i) {
            if (id == ICON_BUTTONS[i]) {
                BookmarkIcon icon = BookmarkIcon.VALUES[i];
                // With no bookmark, one is created with the chosen icon; if that fails, only the
                // failure message is shown and no icon is set.
                if (bei.bookmark == null && !createBookmark(false, icon, true))
                    ract.showText(ract.getString(R.string.msg_bookmark_failed));
                else setIcon(bei.bookmark, icon);
            }
        }
        // Ok and cancel both end the edit the same way, and the page is repainted to drop the
        // editing state.
        if (id == R.id.cmd_ok || id == R.id.cmd_cancel) {
            endBookmarkEdit();
            ract.frame.requestRepaint(false);
        }
    }

}
