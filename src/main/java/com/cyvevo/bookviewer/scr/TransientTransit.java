/*
 * Keeps the previous view state ticking and drawing, with exit marked pending on the manager,
 * until no image of the manager has surface data. It then clears the wrapped state and releases
 * the manager.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrImage;

/** The ViewState object to prevent the collapse during exiting pending stage. */
public class TransientTransit extends AbstractViewState {

    final ViewSlot trn = ViewSlot.create(null);

    public TransientTransit(ViewSlot trn) {
        super(trn.get());
        // Exchanging with the empty slot takes the state out of the caller's slot without stopping
        // it.
        this.trn.swap(trn);
        smgr.setExitPending();
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public void nextTransit(long atime, int draw_flags) {
        draw_flags |= 3;
        super.nextTransit(atime, draw_flags);
        boolean hasImages = false;
        for (ScrImage si : smgr.getAllScrImages()) {
            if (si.getSurfaceData() != null) {
                hasImages = true;
                break;
            }
        }
        // The transit also ends if the wrapped state has gone.
        if (!hasImages || trn.get() == null)
            stopTransit();
        else
            trn.get().nextTransit(atime, draw_flags);
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        draw_flags |= 3;
        trn.get().drawTransit(drawer, draw_flags);
    }

    @Override
    public void stopTransit() {
        trn.clear();
        smgr.release();
        super.stopTransit();
    }
}
