/*
 * Wraps a native selection such as a bookmark, search hit or TTS range. Its key packs the
 * selection type in the top 8 bits and an index in the low 24. update pulls coordinates from
 * native code and, for bookmarks, anchor, color, icon and deleted flag from the document's
 * bookmark at that index. setStartPos and setEndPos push screen positions to native code as mode 0
 * and 1. Release removes the selection from its manager before freeing the handle.
 */
package com.cyvevo.bookviewer.lib;

public final class ScrSelection extends NativeHandleWrapper {
	public static final ScrSelection[] EMPTY_ARRAY = new ScrSelection[] {};
	private static final int[] EMPTY_COORDS = new int[] {};
	
	public static boolean intersects(ScrSelection s0, ScrSelection s1) {
		if (s0 != null && s1 != null)
			return intersects0(s0.getObjPtr(), s1.getObjPtr());
		return false;
	}
	
	public final ScrManager smgr;
	public final int key;
	public final SelectionType type;
	public BookmarkColor color;
	public BookmarkIcon icon;
	public boolean is_deleted;
	public int[] anchor;
	public int[] coords;
    public float[] srects;
	public boolean is_fully_visible;
	public boolean tmp_not_drawn;
	public boolean border;

	ScrSelection(ScrManager smgr) {
		super(newScrSelection0(smgr.getObjPtr()));
		this.smgr = smgr;
		this.key = getKey0(getObjPtr());
		// For key 0x02000005 the type is VALUES[2], SEARCH, and getIndex returns 5.
		this.type = SelectionType.VALUES[key >>> 24];
		color = BookmarkColor.NONE;
		icon = BookmarkIcon.NONE;
		// A new selection has no coordinates until native code fills them and update is called.
		anchor = coords = EMPTY_COORDS;
	}
	ScrSelection(int ssel_ptr, ScrManager smgr) {
		super(ssel_ptr);
		this.smgr = smgr;
		this.key = getKey0(getObjPtr());
		this.type = SelectionType.VALUES[key >>> 24];
		// Wrapping an existing handle loads its coordinates and bookmark data at once.
		update();
	}
	public int getIndex() {
		return key & 0x00FFFFFF;
	}

	@Override
	public void release() {
		smgr.removeSelection(this);
		super.release();
	}

	public String getAnchorUri() {
		return getAnchorUri0(getObjPtr());
	}
	public String getStartUri() {
		return getStartUri0(getObjPtr());
	}
	public float getStartPage() {
		return getStartPage0(getObjPtr());
	}
	public String getStopUri() {
		return getStopUri0(getObjPtr());
	}
	public float getStopPage() {
		return getStopPage0(getObjPtr());
	}
	public String getText() {
		return getText0(getObjPtr());
	}

	public void setStartPos(ScrCoords sp) {
        // A null position sends section and screen -1 with zero offsets.
        if (sp != null)
            setScrPos0(getObjPtr(), 0, sp.getSectNo(), sp.getScreNo(), sp.getXoffs(), sp.getYoffs());
        else
            setScrPos0(getObjPtr(), 0, -1, -1, 0, 0);
	}
	public void setEndPos(ScrCoords sp) {
        if (sp != null)
            setScrPos0(getObjPtr(), 1, sp.getSectNo(), sp.getScreNo(), sp.getXoffs(), sp.getYoffs());
        else
            setScrPos0(getObjPtr(), 1, -1, -1, 0, 0);
	}

	public void update() {
		// A dead native handle makes the selection release itself, which also removes it from the
		// manager.
		if (!isNativeAlive()) {
			release();
			return;
		}
		int[] arr = getCoords0(getObjPtr());
		// Null or empty coordinates become the shared empty array so callers can always read its
		// length.
		coords = arr == null || arr.length == 0 ? EMPTY_COORDS : arr;
		if (type == SelectionType.BOOKMARK) {
			BookmarkItem bookmark = smgr.jdev.getDocument().getBookmark(getIndex());
			// If the document has no bookmark at this index, anchor, color, icon and deleted flag
			// keep their earlier values.
			if (bookmark == null)
				return;
			if (!bookmark.isLoaded())
				bookmark.load();
			arr = getAnchor0(getObjPtr());
			anchor = arr == null || arr.length == 0 ? EMPTY_COORDS : arr;
			color = bookmark.getColor();
			is_deleted = bookmark.isDeleted();
			icon = bookmark.getIcon();
		}
	}

	@Override
	public String toString() {
		return "[sel " + key + "]";
	}
	
	private static native int getKey0(int obj_ptr);
	private static native String getText0(int obj_ptr);
	private static native String getStartUri0(int obj_ptr);
	private static native String getAnchorUri0(int obj_ptr);
	private static native boolean intersects0(int a_ssel_ptr, int b_ssel_ptr);
	private static native int newScrSelection0(int smgr_ptr);
	private static native void setScrPos0(int obj_ptr, int mode, int sect, int scrn, int xoffs, int yoffs);
	private static native int[] getCoords0(int obj_ptr);
	private static native int[] getAnchor0(int obj_ptr);
    private static native float getStartPage0(int obj_ptr);
    private static native String getStopUri0(int obj_ptr);
    private static native float getStopPage0(int obj_ptr);
}
