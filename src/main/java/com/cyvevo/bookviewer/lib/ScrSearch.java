/*
 * Drives a native text search: the constructor creates the native search from the manager handle
 * and records the query, options and the location it started from. Callers start, pause and resume
 * it, and release stops the native search before freeing the handle. Matches come back as
 * selection ids, which are mapped to the manager's ScrSelection objects. showCurrentSelection
 * borders the match at curr_selection_idx, scrolls to it if needed and asks the reader to redraw.
 */
package com.cyvevo.bookviewer.lib;

public final class ScrSearch extends NativeHandleWrapper {
    public static final ScrSearch[] EMPTY_ARRAY = new ScrSearch[] {};
    
    public final String initial_location; // for searching from current location
    public final String text;
    public final int level;
    public final boolean full_word;
    
    public final ScrManager smgr;
    
    /** current selected match */
    public int curr_selection_idx;
    public int curr_limit;
    
    public ScrSearch(ScrManager smgr, String text_to_search, int search_direction, final boolean word_only) {
        super(newScrSearch0(smgr.getObjPtr(), text_to_search, search_direction, word_only));
        this.smgr = smgr;
        this.text = text_to_search;
        // The search direction passed to the native constructor is kept in level.
        this.level = search_direction;
        this.full_word = word_only;
        // -1 means no match is chosen yet; showCurrentSelection then clears every border.
        curr_selection_idx = -1;
        curr_limit = 100;
        // Captured at construction, so it is the location the search started from.
        initial_location = smgr.getCurrentLocation(false);
    }
    
    @Override
    public void release() {
        // The native search is stopped before its handle is freed.
        searchStop0(getObjPtr());
        super.release();
    }
    
    public boolean searchStart() {
        return searchStart0(getObjPtr());
    }
    
    public void searchPause() {
        searchPause0(getObjPtr());
    }
    
    public void searchResume() {
        searchResume0(getObjPtr());
    }
    
    public int getSelectionsCount() {
        return getSelectionsCount0(getObjPtr());
    }
    
    public ScrSelection[] getSelections() {
        ScrSelection[] selections = null;
        int[] sel_ids = getSelections0(getObjPtr());
        // A null id array gives null, an empty one gives the shared empty array, and otherwise
        // each entry is whatever the manager returns for that id.
        if(sel_ids == null){
            selections = null;
        }
        else if(sel_ids.length == 0){
            selections = ScrSelection.EMPTY_ARRAY;
        }
        else{
            selections = new ScrSelection[sel_ids.length]; 
            for(int i = 0; i < sel_ids.length; i++){
                selections[i] = smgr.getScrSelection(sel_ids[i]);
            }
        }
        return selections;
    }

    /**
     * Found part of book has its own border.
     * Set current browser selection.
     * 
     * Could change browser document alignment.
     */
    public void showCurrentSelection() {
        int[] sel_ids = getSelections0(getObjPtr());
        if (sel_ids != null && sel_ids.length != 0) {
            for (int i = 0; i < sel_ids.length; i++) {
                ScrSelection sel = smgr.getScrSelection(sel_ids[i]);
                if (sel == null)
                    continue;
                // curr_selection_idx is a position in the native id list, not a selection key;
                // every other match loses its border.
                if (i != curr_selection_idx) {
                    sel.border = false;
                    continue;
                }
                sel.border = true;
                // Scrolls only when the chosen match is not fully on screen, which can change the
                // document position.
                if (!sel.is_fully_visible) {
                    smgr.scrollToUri(sel.getStartUri(), false);
                }
            }
            // One redraw after all borders are set, and only when there were any matches.
            smgr.reader.requestRender();
        }
    }

    public void updateSelections() {
        updateSelections0(getObjPtr());
    }

    private static native int newScrSearch0(int smgr_ptr, String text_to_search, int search_direction, boolean word_only);
    private static native boolean searchStart0(int obj_ptr);
    private static native void searchPause0(int obj_ptr);
    private static native void searchResume0(int obj_ptr);
    private static native void searchStop0(int obj_ptr);
    private static native void updateSelections0(int obj_ptr);
    private static native int[] getSelections0(int obj_ptr);
    private static native int getSelectionsCount0(int obj_ptr);
}
