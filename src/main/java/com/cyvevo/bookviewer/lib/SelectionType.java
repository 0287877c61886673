/*
 * Selection kinds whose ordinals index VALUES; each constant passes its name and ordinal to native
 * checkDeclaration when the enum loads.
 */
package com.cyvevo.bookviewer.lib;

/**
 * Selection type changes Book Browser interaction behavior 
 */
public enum SelectionType {
    BOOKMARK,
    TTS,
    SEARCH,
    GENERIC,
    NONE;

    public static final SelectionType[] VALUES = values();
    
    SelectionType() {
        checkDeclaration(name(), ordinal());
    }
    private static native void checkDeclaration(String declaredName, int declaredOrdinal);
}
