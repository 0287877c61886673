package com.cyvevo.bookviewer.lib;

/**
 * Abstract interface for class which contains any set of coordinates.
 */
public interface ScrCoords {
    /**
     * Section number, then the screen in it, then the offset.
     */
    public abstract int getSectNo();
    public abstract int getScreNo();
    public abstract int getXoffs();
    public abstract int getYoffs();
}
