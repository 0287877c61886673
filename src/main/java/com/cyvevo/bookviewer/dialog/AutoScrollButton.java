/*
 * Toggle button that switches the primary reader between auto-scrolling and plain scroll display
 * mode, and disables itself outside scroll mode.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.View;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayMode;

public class AutoScrollButton extends ButtonWidget {
    
    @Override
    protected void applay() {
        DialogManager dmgr = getDlgMgr();
        ReaderView rw = dmgr.frame.getPrimaryReader();
        // With no primary reader there is nothing to toggle, so only the enclosing dialog is
        // closed.
        if (null == rw) {
            dmgr.closeDialog(getReaderDialog());
        } else {
            if (rw.isAutoScrolling())
                dmgr.ract.onAction(rw, Cmd.DmodeScroll);
            else
                dmgr.ract.onAction(rw, Cmd.DmodeScrollAuto);
            // Refreshes the enabled state right after the mode change.
            update();
        }
    }
    
    @Override
    public void update() {
        super.update();
        if (getContentView().getVisibility() != View.GONE) {
            ReaderView rw = getDlgMgr().frame.getPrimaryReader();
            if (null != rw) {
                // Enabled only in SCROLL display mode, passing whether auto-scroll is running; a
                // GONE button or a missing reader leaves the state untouched.
                if (rw.smgr.dmode == DisplayMode.SCROLL)
                    enable(getContentView(), rw.isAutoScrolling());
                else
                    disable(getContentView());
            }
        }
    }
}
