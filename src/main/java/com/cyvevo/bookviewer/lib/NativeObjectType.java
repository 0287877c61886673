package com.cyvevo.bookviewer.lib;

public enum NativeObjectType {
    // NOTE: never remove entries from this enum, to not violate indexes!
    UI_OBJ_GENERIC,
    UI_OBJ_DOCUMENT,
    UI_OBJ_BOOKMARK,
    UI_OBJ_TOC_ITEM,
    UI_OBJ_SCR_CTRL,
    UI_OBJ_IMAGE,
    UI_OBJ_SEARCH,
    UI_OBJ_SELECTION,
    ;
    public static final NativeObjectType[] VALUES = NativeObjectType.values();
    private static native void checkDeclaration(String name, int ordinal);

    /**
     * Each constant reports its name and ordinal to native code at class load, so the two enum
     * declarations can be checked against each other.
     */
    private NativeObjectType() {
        checkDeclaration(name(), ordinal());
    }
}
