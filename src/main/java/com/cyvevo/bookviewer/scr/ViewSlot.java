/*
 * Holds at most one view state and keeps a two-way link, so each state's slot field points at the
 * slot holding it. create and swap(ReaderViewState) reject a state that is already in a slot.
 * Anything moved into the shared trash slot is stopped rather than kept, so swapping a slot with
 * null or trash ends its content and empties it.
 */
package com.cyvevo.bookviewer.scr;

/**
 Class for holding ReaderViewState objects
 */
public class ViewSlot {
    private ViewSlot() {
    }

    private ViewSlot(AbstractViewState rvs) {
        this.rvs = rvs;
    }

    public static ViewSlot create(ReaderViewState rvs) {
        ViewSlot slot = new ViewSlot();
        if (rvs != null) {
            if (rvs.getSlot() != null)
                throw new IllegalStateException();
            // The state must be an AbstractViewState.
            slot.rvs = (AbstractViewState) rvs;
            slot.rvs.slot = slot;
        }
        return slot;
    }

    private AbstractViewState rvs;

    static final ViewSlot trash = new ViewSlot();

    /** Returns stored ViewState */
    public final ReaderViewState get() {
        return rvs;
    }

    /** Puts new state and stops old state */
    public final void swap(ReaderViewState othr) {
        if (othr != null && othr.getSlot() != null)
            throw new IllegalStateException();

        // The old state is unlinked before stopTransit, so during its stop getSlot() returns null.
        AbstractViewState ovs = rvs;
        rvs = null;
        AbstractViewState nvs = (AbstractViewState) othr;
        if (ovs != null) {
            ovs.slot = null;
            ovs.stopTransit();
        }
        if (nvs != null) {
            if (this == trash) {
                nvs.slot = null;
                nvs.stopTransit();
            } else {
                rvs = nvs;
                rvs.slot = this;
            }
        }
    }

    /** Stop transit in slot */
    public final void clear() {
        // trash is a ViewSlot, so this calls the slot-exchange overload, which stops the current
        // state and leaves the slot empty.
        swap(trash);
    }

    /** Exchanges ViewSlot data  */
    public final void swap(ViewSlot othr) {
        if (othr == this)
            return;
        if (othr == null)
            othr = trash;

        // first step: unlink both ViewStates
        AbstractViewState ovs = rvs;
        rvs = null;
        AbstractViewState nvs = othr.rvs;
        othr.rvs = null;

        // second step: update links
        if (ovs != null) {
            // Content moved into trash is stopped, so trash never keeps a state.
            if (othr == trash) {
                ovs.slot = null;
                ovs.stopTransit();
            } else {
                othr.rvs = ovs;
                ovs.slot = othr;
            }
        }
        if (nvs != null) {
            if (this == trash) {
                nvs.slot = null;
                nvs.stopTransit();
            } else {
                rvs = nvs;
                rvs.slot = this;
            }
        }
    }
}
