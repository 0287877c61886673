/*
 * Wraps a native screen manager handle and gives Java code its display parameters, its binary
 * layout table, and the positions and views used to draw a document. The constructor reads the
 * mode, scale and a layout buffer from native code. It checks the buffer's header against the
 * document's counts, then creates either one ScrollView for scroll mode or a cache of PageView
 * objects keyed by section and screen. Positions enter through setCurrentPos, requestScrPos and
 * updateScrPos, are normalized against the section sizes in the layout buffer, and are pushed back
 * to native code with setCurrentPos0. Images, selections and links are kept in collections guarded
 * by this object's lock and published as arrays by updateScrElements, which the unlocked getters
 * return. release tears these down in order and closes the native object.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages one set of document screens, based on specific set of display parameters.
 */
public final class ScrManager extends NativeHandleWrapper {

    /**
     * Bit flags exchanged with native code through getExitFlags0 and setExitFlags0. isExitingNow
     * tests only the EXIT_NOW bit, while isExitPending needs the value to equal EXIT_PENDING
     * exactly, so it is false when both bits are set.
     */
    final static private int EXIT_NOW = 2;
    final static private int EXIT_PENDING = 1;

    final static private String TAG = "PBRD SMGR";

    // offsets of static layout data fields - keep consistent
    final private static int STL_SCTRL_TYPE_OFFS = 0;
    /**
     * Byte offsets into static_layout_data, read with the buffer's absolute getters. Several
     * values appear under more than one name (16, 20, 24, 28 and 32 each do), so the same bytes
     * can be read under different names.
     */
    final private static int STL_PAGE_LEFT_OFFS = 0;
    final private static int STL_PAGE_TOP_OFFS = 4;
    final private static int STL_PAGE_RIGHT_OFFS = 8;
    final private static int STL_PAGE_BOTTOM_OFFS = 12;
    final private static int STL_PAGE_STATUS_OFFS = 34;
    final private static int STL_PAGE_DPI_OFFS = 32;
    final private static int STL_PAGE_ELEM_SIZE = 36;
    /**
     * Section offsets are relative to one section record: a status byte at 0, an int height at 4
     * and an int screen count at 8. Section n therefore starts at STL_SECTIONS_DATA_OFFS + n * 12.
     */
    final private static int STL_SECT_STATUS_OFFS = 0;
    final private static int STL_SECT_HEIGHT_OFFS = 4;
    final private static int STL_SECT_SCREENS_OFFS = 8;
    final private static int STL_SECT_ELEM_SIZE = 12;
    final private static int STL_TOTAL_SIZE_OFFS = 4;
    final private static int STL_NUM_PAGES_OFFS = 8;
    final private static int STL_NUM_SECTIONS_OFFS = 12;
    final private static int STL_PAGES_DATA_OFFS = 20;
    final private static int STL_CROP_WIDTH_OFFS = 16;
    final private static int STL_CROP_HEIGHT_OFFS = 20;
    final private static int STL_FONT_SIZE_OFFS = 20;
    final private static int STL_LAYOUT_INCR_OFFS = 16;
    final private static int STL_SCREEN_WIDTH_OFFS = 24;
    final private static int STL_SCREEN_HEIGHT_OFFS = 28;
    final private static int STL_INTER_SCRN_DIST_OFFS = 36;
    final private static int STL_ORIG_WIDTH_OFFS = 24;
    final private static int STL_ORIG_HEIGHT_OFFS = 28;
    final private static int STL_INTER_SECT_DIST_OFFS = 32;
    final private static int STL_TOTAL_HEIGHT_OFFS = 40;
    final private static int STL_TOTAL_SCREENS_OFFS = 48;
    final private static int STL_SECTIONS_DATA_OFFS = 52;

    public static final int MAX_DIST_VALUE = 0x7FFF8000;

    /**
     * View state for scroll mode: the section being shown, plus a translation and a scale composed
     * into view_matrix. The setters change only the fields, so updateMVMatrix must run afterwards
     * for getMVMatrix to reflect them.
     */
    public final class ScrollView {

        public boolean initialized;

        /**
         * Section whose coordinate space the translation is measured in; setCurrentPos and
         * updateScrPos keep it equal to the current position's section.
         */
        private int view_sectno;
        private float view_transl_x;
        private float view_transl_y;
        private float view_scale_factor = 1;

        private final Matrix view_matrix = new Matrix();

        ScrollView() {
        }

        public ScrManager smgr() {
            return ScrManager.this;
        }

        /**
         * Scale is applied first and the translation added after it, so offsets stay in screen
         * pixels. Scale 2 with translation (10, -300) maps point (5, 5) to (20, -290). At scale 1
         * the scale step is skipped.
         */
        public void updateMVMatrix() {
            if (view_scale_factor != 1) {
                view_matrix.setScale(view_scale_factor, view_scale_factor);
                view_matrix.postTranslate(view_transl_x, view_transl_y);
            } else {
                view_matrix.setTranslate(view_transl_x, view_transl_y);
            }
        }

        public Matrix getMVMatrix() {
            return view_matrix;
        }

        public int getSectNo() {
            return view_sectno;
        }

        public float getOffsX() {
            return view_transl_x;
        }

        public void setOffsX(float offs_x) {
            this.view_transl_x = offs_x;
        }

        public void addOffsX(float offs_x) {
            this.view_transl_x += offs_x;
        }

        public float getOffsY() {
            return view_transl_y;
        }

        public void setOffsY(float offs_y) {
            this.view_transl_y = offs_y;
        }

        public void addOffsY(float offs_y) {
            this.view_transl_y += offs_y;
        }

        public float getScale() {
            return view_scale_factor;
        }

        public void setScale(float scale_factor) {
            this.view_scale_factor = scale_factor;
        }
    }

    /**
     * Per-screen view state for page, screen and book modes: the screen's pixel size, fixed when
     * the view is built, plus its own pan and scale. Instances are cached in page_view_map by
     * makePageView, so panning done on one page is kept when that page is shown again.
     */
    public final class PageView {

        /**
         * Section number (0 in case of single-page mode) and page/screen number in section
         */
        public final int sectno;
        public final int screno;
        /**
         * Page/screen pixel width and height
         */
        public final int width;
        public final int height;

        public boolean initialized;

        private float view_transl_x;
        private float view_transl_y;
        private float view_scale_factor;

        private final Matrix view_matrix;

        /**
         * The size comes from the sheet of page screno in page mode, and from screen (sectno,
         * screno) otherwise. makePageView drops the view when either value is not positive.
         */
        PageView(int sectno, int screno) {
            this.sectno = sectno;
            this.screno = screno;

            view_scale_factor = 1;
            view_matrix = new Matrix();

            // Reads the outer manager's mode and size getters, so a PageView can only be built
            // once the constructor has set dmode.
            if (dmode == DisplayMode.PAGE) {
                width = getSheetWidth(screno);
                height = getSheetHeight(screno);
            } else {
                width = getScreenWidth(sectno, screno);
                height = getScreenHeight(sectno, screno);
            }
        }

        /**
         * Copies only the identity and size. The new view starts untransformed, with scale 1 and
         * zero translation, and is not added to page_view_map.
         */
        PageView(PageView other) {
            this.sectno = other.sectno;
            this.screno = other.screno;
            this.width = other.width;
            this.height = other.height;

            view_scale_factor = 1;
            view_matrix = new Matrix();
        }

        public ScrManager smgr() {
            return ScrManager.this;
        }

        public void updateMVMatrix() {
            if (view_scale_factor != 1) {
                view_matrix.setScale(view_scale_factor, view_scale_factor);
                view_matrix.postTranslate(view_transl_x, view_transl_y);
            } else {
                view_matrix.setTranslate(view_transl_x, view_transl_y);
            }
        }

        /**
         * Matches a background page to the primary one: it takes the same translation and a scale
         * that makes both appear equally wide. A primary 1000 wide at scale 1.5 with a background
         * 500 wide gives 1.5 * 1000 / 500 = 3, so both span 1500 pixels. Unlike the setters, this
         * also rebuilds the matrix.
         */
        public void updateAsBackground(PageView pv_primary) {
            view_transl_x = pv_primary.view_transl_x;
            view_transl_y = pv_primary.view_transl_y;
            view_scale_factor = pv_primary.view_scale_factor * pv_primary.width / width;
            if (view_scale_factor != 1) {
                view_matrix.setScale(view_scale_factor, view_scale_factor);
                view_matrix.postTranslate(view_transl_x, view_transl_y);
            } else {
                view_matrix.setTranslate(view_transl_x, view_transl_y);
            }
        }

        public Matrix getMVMatrix() {
            return view_matrix;
        }

        public float getOffsX() {
            return view_transl_x;
        }

        public void setOffsX(float offs_x) {
            this.view_transl_x = offs_x;
        }

        public void addOffsX(float offs_x) {
            this.view_transl_x += offs_x;
        }

        public float getOffsY() {
            return view_transl_y;
        }

        public void setOffsY(float offs_y) {
            this.view_transl_y = offs_y;
        }

        public void addOffsY(float offs_y) {
            this.view_transl_y += offs_y;
        }

        public float getScale() {
            return view_scale_factor;
        }

        public void setScale(float scale_factor) {
            this.view_scale_factor = scale_factor;
        }

        public int getPageWidth() {
            return width;
        }

        public int getPageHeight() {
            return height;
        }
    }

    public boolean drawn_as_multi_column;

    public final JniWrapper jdev;
    public final ScrView reader;
    public final DisplayMode dmode;
    public final DisplayScale dscale;
    public final DisplayRole drole;
    public final DisplayPagination pagination;
    public final int num_doc_pages;
    public final int num_doc_sections;

    /**
     * Read once from native code at construction.
     */
    public final boolean is_multi_column;

    /**
     * Exactly one of these is non-null: scroll mode uses the single ScrollView, and the other
     * modes use the PageView cache keyed by (section << 32) | screen.
     */
    private final ScrollView scroll_view_inst;
    private final HashMap<Long, PageView> page_view_map;

    /**
     * Takes over the native handle smgr_ptr. Mode and scale indices from native code select enum
     * constants. The layout header must agree with the document's page and section counts and with
     * the display mode: controller type 0 for PAGE, 1 for SCREEN and BOOK, 2 for SCROLL. Any
     * mismatch throws.
     */
    ScrManager(int smgr_ptr, JniWrapper jdev, DisplayRole drole, ScrView reader) {
        super(smgr_ptr);

        this.jdev = jdev;
        this.reader = reader;

        try {
            dmode = DisplayMode.VALUES[displayMode0(getObjPtr())];
            dscale = DisplayScale.VALUES[displayScale0(getObjPtr())];
            this.drole = drole;

            pagination = jdev.getDocument().getPaginationMode();
            num_doc_pages = jdev.getDocument().getPageCount();
            num_doc_sections = jdev.getDocument().getSectionCount();

            is_multi_column = isMultiColumn0(getObjPtr());

            ByteBuffer bb = getBookStaticLayout0(getObjPtr());
            // The buffer comes from native code, so its multi-byte fields must be read in the
            // platform's byte order before any header check runs.
            bb.order(ByteOrder.nativeOrder());
            static_layout_data = bb;

            if (static_layout_data.getInt(STL_TOTAL_SIZE_OFFS) != static_layout_data.capacity())
                throw new RuntimeException("Total size missmatch");
            if (static_layout_data.getInt(STL_NUM_PAGES_OFFS) != num_doc_pages)
                throw new RuntimeException("Total page count missmatch");
            if (static_layout_data.getInt(STL_NUM_SECTIONS_OFFS) != num_doc_sections)
                throw new RuntimeException("Total sections count missmatch");

            sctrl_type = static_layout_data.getInt(STL_SCTRL_TYPE_OFFS);
            if (dmode == DisplayMode.PAGE && sctrl_type != 0)
                throw new RuntimeException("Pagination mode missmatch");
            if ((dmode == DisplayMode.SCREEN || dmode == DisplayMode.BOOK) && sctrl_type != 1)
                throw new RuntimeException("Pagination mode missmatch");
            if (dmode == DisplayMode.SCROLL && sctrl_type != 2)
                throw new RuntimeException("Pagination mode missmatch");
        } catch (RuntimeException ex) {
            // On any failure the base-class release runs and the exception is rethrown, so the
            // caller never receives a half-built manager.
            super.release();
            throw ex;
        }

        // intitalize view(s)
        if (dmode == DisplayMode.SCROLL) {
            page_view_map = null;
            scroll_view_inst = new ScrollView();
        } else {
            page_view_map = new HashMap<Long, PageView>();
            scroll_view_inst = null;
        }

        // getViewRect hands out this same object, and getMaxScrollWidth and the scale-limit
        // methods read its size. Until it is filled, those methods work from a 0 by 0 view.
        view_rect = new Rect();
    }

    /**
     * Determines if any exit flag is set.
     */
    public boolean isExiting() {
        return getExitFlags0(getObjPtr()) != 0;
    }

    /**
     * Determines if immediate exit is requested.
     */
    public boolean isExitingNow() {
        return (getExitFlags0(getObjPtr()) & EXIT_NOW) == EXIT_NOW;
    }

    /**
     * Determines if only a pending exit is requested.
     */
    public boolean isExitPending() {
        return getExitFlags0(getObjPtr()) == EXIT_PENDING;
    }

    /**
     * Marks the rendering for pending exit.
     */
    public void setExitPending() {
        setExitFlags0(getObjPtr(), EXIT_PENDING);
    }

    /**
     * Marks the rendering for immediate exit.
     */
    public void setExitingNow() {
        setExitFlags0(getObjPtr(), EXIT_NOW);
    }

    public float getScalePage() {
        return scalePage0(getObjPtr());
    }

    public float getFontSize() {
        return fontSize0(getObjPtr());
    }

    /**
     * Current position of view
     */
    private ScrPos curr_pos;

    public ScrPos getCurrPos() {
        return curr_pos;
    }

    /**
     * Target position of view
     */
    private ScrPos trgt_pos;

    public ScrPos getTrgtPos() {
        // Falls back to the current position when no request is outstanding. setCurrentPos clears
        // trgt_pos once it receives that same instance.
        return (trgt_pos == null) ? curr_pos : trgt_pos;
    }

    public void onAllVisDrawn() {
    }

    /**
     * Tears down in a fixed order. It detaches from the foreground view, raises EXIT_NOW in native
     * code, unregisters from the JniWrapper and flushes pending element changes. It then releases
     * the owned images, selections and links and the background manager, and finally closes the
     * native object and the base handle.
     */
    @Override
    public void release() {
        if (reader.getForeground() != null) {
            reader.getForeground().setBackground(null);
        }

        setExitFlags0(getObjPtr(), EXIT_NOW);

        jdev.removeScrManager(this);

        // Publishes pending additions and removals first, so the arrays walked below hold every
        // image and selection still registered.
        updateScrElements();

        allScrImageMap.clear();
        if (allScrImageArr != null && allScrImageArr.length > 0) {
            ScrImage[] all = allScrImageArr;
            // The field points at the empty array before entries are released, so getAllScrImages
            // stops handing out images that are being freed. Each image's texture is released
            // through the reader before the image itself.
            allScrImageArr = ScrImage.EMPTY_ARRAY;
            for (ScrImage si : all)
                if (si != null) {
                    reader.releaseTexture(si);
                    si.release();
                }
        }

        allSelectionMap.clear();
        if (allSelectionArr != null && allSelectionArr.length > 0) {
            ScrSelection[] all = allSelectionArr;
            allSelectionArr = ScrSelection.EMPTY_ARRAY;
            for (ScrSelection ss : all)
                if (ss != null) ss.release();
        }

        allScrLinkSet.clear();
        allScrLinkArr = ScrLink.EMPTY_ARRAY;

        // A background view's manager is released here too, and the reader's background reference
        // is cleared.
        if (reader.getBackground() != null) {
            reader.getBackground().smgr.release();
            reader.setBackground(null);
        }

        int smgr_ptr = getObjPtr();
        // A zero pointer means there is no native object to close.
        if (smgr_ptr != 0) closeScrManager0(smgr_ptr);

        super.release();
    }

    public void selectText(ScrSelection ssel) {
        if (ssel != null) selectText0(getObjPtr(), ssel.getObjPtr());
    }

    public void selectShot(ScrSelection ssel) {
        if (ssel != null) selectShot0(getObjPtr(), ssel.getObjPtr());
    }

    public String getCurrentLocation(boolean specific) {
        return getCurrentLocation0(getObjPtr(), specific);
    }

    /**
     * Only the primary display saves its settings; other roles return false without writing. The
     * location is taken in its non-specific form.
     */
    public boolean saveIntoDocProps() {

        if (drole != DisplayRole.PRIMARY) return false;

        DisplayParams dps = new DisplayParams();
        dps.displayRole = drole;
        dps.displayMode = dmode;
        dps.displayScale = dscale;
        dps.scalePage = getScalePage();
        dps.font_size = getFontSize();

        dps.init_location = getCurrentLocation(false);

        dps.saveIntoDocProps(jdev);

        return true;
    }

    /**
     * Looks up a cached view by a flat screen number, only when pagination is PAGINATED and the
     * number is below the page count. Page mode uses the number itself as key. Otherwise it is
     * split into section screno / 4 and screen screno % 4, so 9 becomes section 2, screen 1, key
     * (2 << 32) | 1. Scroll mode returns null.
     */
    public PageView getPageView(int screno) {
        PageView pv = null;
        if (page_view_map != null
                && screno >= 0 && screno < num_doc_pages
                && pagination == DisplayPagination.PAGINATED) {
            long pv_key = dmode == DisplayMode.PAGE ? screno
                    : ((long)(screno / 4) << 32) | (screno % 4);
            pv = page_view_map.get(pv_key);
        }
        return pv;
    }

    public PageView getPageView(ScrPos spos) {
        PageView pv;
        if (spos != null && page_view_map != null) {
            // Same key layout as makePageView, with the section in the high 32 bits and the screen
            // in the low ones. This lookup never creates a view.
            long pv_key = ((long)spos.getSectNo() << 32) | spos.getScreNo();
            pv = page_view_map.get(pv_key);
        } else {
            pv = null;
        }
        return pv;
    }

    /**
     * Returns the cached view for a resolved position, or builds one. A view whose width or height
     * is not positive comes back as null and is not cached, so a later call builds it again.
     * Unresolved positions and scroll mode also give null.
     */
    public synchronized PageView makePageView(ScrPos spos) {
        if (spos == null || !spos.isResolved() || page_view_map == null) return null;

        long pv_key = ((long)spos.getSectNo() << 32) | spos.getScreNo();
        PageView pv = page_view_map.get(pv_key);

        if (pv == null) {
            pv = new PageView(spos.getSectNo(), spos.getScreNo());
            if (pv.width > 0 && pv.height > 0) {
                page_view_map.put(pv_key, pv);
            } else {
                pv = null;
            }
        }

        return pv;
    }

    /**
     * The copy is independent: it is not stored in page_view_map and starts with an identity
     * transform.
     */
    public synchronized PageView copyPageView(PageView other) {
        if (other == null) return null;
        return new PageView(other);
    }

    public ScrollView getScrollView() {
        return scroll_view_inst;
    }

    public Rect getViewRect() {
        return view_rect;
    }

    // =========== images, links, selections etc. accessors

    // external (owned) collection of all images inside managed document screens
    private final SparseArray<ScrImage> allScrImageMap = new SparseArray<ScrImage>();
    /**
     * Images are registered in allScrImageMap keyed by native pointer and published in this sorted
     * array by updateScrElements. oldScrImageArr is a spare array of the current length, reused on
     * the next rebuild when the count is unchanged.
     */
    private ScrImage[] allScrImageArr = ScrImage.EMPTY_ARRAY;
    private ScrImage[] oldScrImageArr = ScrImage.EMPTY_ARRAY;

    // external (owned) collection of all selections inside managed document screens
    private final Map<Integer, ScrSelection> allSelectionMap = new TreeMap<Integer, ScrSelection>();
    /**
     * A TreeMap keyed by ssel.key, so the published array is in key order.
     */
    private ScrSelection[] allSelectionArr = ScrSelection.EMPTY_ARRAY;

    /**
     * Links from every screen added through addScrLinks; the set drops duplicates by ScrLink
     * equality.
     */
    private final Set<ScrLink> allScrLinkSet = new HashSet<ScrLink>();
    private ScrLink[] allScrLinkArr = ScrLink.EMPTY_ARRAY;

    /**
     * Each mutator sets this under the lock and updateScrElements clears it. The array getters
     * return the last published arrays without locking.
     */
    private boolean modified;
    /**
     * Source of request ids for makeScrPos. It is incremented under the lock, so ids from one
     * manager grow with each call.
     */
    private int req_id_counter;

    // update all internal list with arrays of screen elements
    public synchronized void updateScrElements() {
        // Rebuilds the three published arrays only when a mutator has run since the last call. Any
        // exception is logged and modified is still cleared, so a failed rebuild is not retried
        // until another change arrives.
        if (modified) {

            try {
                int allScrImageSize = allScrImageMap.size();
                if (allScrImageSize == 0) {
                    allScrImageArr = ScrImage.EMPTY_ARRAY;
                    oldScrImageArr = ScrImage.EMPTY_ARRAY;
                } else if (allScrImageArr.length == allScrImageSize) {
                    // With an unchanged count, the values are copied into the spare array and
                    // sorted by ScrImage's natural order, and that array becomes the published
                    // one.
                    for (int i = 0; i < allScrImageSize; i++) oldScrImageArr[i] = allScrImageMap.valueAt(i);
                    Arrays.sort(oldScrImageArr);
                    ScrImage[] tmp = allScrImageArr;
                    allScrImageArr = oldScrImageArr;
                    oldScrImageArr = tmp;
                    oldScrImageArr = new ScrImage[allScrImageSize];
                } else {
                    oldScrImageArr = new ScrImage[allScrImageSize];
                    for (int i = 0; i < allScrImageSize; i++) oldScrImageArr[i] = allScrImageMap.valueAt(i);
                    Arrays.sort(oldScrImageArr);
                    allScrImageArr = oldScrImageArr;
                    oldScrImageArr = new ScrImage[allScrImageSize];
                }

                if (allSelectionMap.size() == 0) {
                    allSelectionArr = ScrSelection.EMPTY_ARRAY;
                } else if (allSelectionArr.length == allSelectionMap.size()) {
                    // When the sizes match, toArray fills the existing array instead of allocating
                    // a new one.
                    allSelectionArr = allSelectionMap.values().toArray(allSelectionArr);
                } else {
                    allSelectionArr = allSelectionMap.values().toArray(new ScrSelection[allSelectionMap.size()]);
                }

                if (allScrLinkSet.size() == 0) {
                    allScrLinkArr = ScrLink.EMPTY_ARRAY;
                } else if (allScrLinkArr.length == allScrLinkSet.size()) {
                    allScrLinkArr = allScrLinkSet.toArray(allScrLinkArr);
                } else {
                    allScrLinkArr = allScrLinkSet.toArray(new ScrLink[allScrLinkSet.size()]);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex, "Error during updateScrElements()");
            }

            modified = false;
        }
    }

    public JniWrapper getJniWrapper() {
        return jdev;
    }

    /**
     * Keyed by native pointer, so adding the same image twice keeps one entry. Null, or an image
     * owned by another manager, is rejected with IllegalArgumentException.
     */
    synchronized void addScrImage(ScrImage simg) {
        if (simg != null && simg.smgr == this) {
            allScrImageMap.put(simg.getObjPtr(), simg);
            modified = true;
        } else {
            throw new IllegalArgumentException();
        }
    }

    synchronized void removeScrImage(ScrImage simg) {
        if (simg != null && simg.smgr == this) {
            allScrImageMap.remove(simg.getObjPtr());
            modified = true;
        } else {
            throw new IllegalArgumentException();
        }
    }

    synchronized void addSelection(ScrSelection ssel) {
        if (ssel != null && ssel.smgr == this) {
            // Replacing a different selection under the same key releases the old one. Re-adding
            // the same instance changes nothing and leaves modified untouched.
            ScrSelection old = allSelectionMap.put(ssel.key, ssel);
            if (old != ssel) {
                if (old != null) old.release();
                modified = true;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Linear search by native pointer. The match is refreshed with update() before it is returned,
     * and null means nothing matched.
     */
    synchronized ScrSelection getSelection(int ssel_ptr) {
        for (ScrSelection ssel : allSelectionMap.values())
            if (ssel.getObjPtr() == ssel_ptr) {
                ssel.update();
                return ssel;
            }
        return null;
    }

    synchronized void removeSelection(ScrSelection ssel) {
        if (ssel == null || ssel.smgr != this)
            throw new IllegalArgumentException();

        // Only the instance actually stored under the key is released, while modified is set even
        // when nothing was removed.
        ScrSelection old = allSelectionMap.remove(ssel.key);
        if (old == ssel) old.release();
        modified = true;
    }

    void addScrLinks(int secno, int scrno) {
        // The links are fetched from native code outside the lock, and only the set insertion is
        // synchronized. A null or empty result leaves modified unchanged.
        ScrLink[] lar = getLinks0(getObjPtr(), secno, scrno);
        if (lar == null || lar.length == 0) return;

        synchronized(this) {
            for (ScrLink l : lar)
                allScrLinkSet.add(l);
            modified = true;
        }
    }

    /**
     * Public methods for work with processed screen data
     */

    public ScrImage[] getAllScrImages() {
        return allScrImageArr;
    }

    public ScrSelection[] getAllSelections() {
        return allSelectionArr;
    }

    public synchronized ScrSelection getScrSelection(int idx) {
        // Looks up by selection key, not by position in getAllSelections().
        return allSelectionMap.get(idx);
    }

    public ScrLink[] getAllScrLinks() {
        return allScrLinkArr;
    }

    /**
     * Screen manager accessors
     */

    public void setCurrentPos(boolean record, boolean init) {
        // Pushes curr_pos to native code, or all zeros when there is none. In scroll mode, with
        // record set and a role that may move, the position is first synced from the scroll view.
        // It takes the section, screen 0 and the truncated offsets, with modified set only when a
        // field changes. A translation of (-12.7, -340.2) stores x -12 and y -340.
        ScrPos vs = curr_pos;
        if (vs == null) {
            setCurrentPos0(getObjPtr(), 0, 0, 0, 0, 0, 0);
            return;
        }

        if (record && dmode == DisplayMode.SCROLL && drole.mayMove()) {
            if (vs.sect != scroll_view_inst.view_sectno) {
                vs.sect = scroll_view_inst.view_sectno;
                vs.modified = true;
            }
            if (vs.scrn != 0) { vs.scrn = 0; vs.modified = true; }
            if (vs.x != (int)scroll_view_inst.view_transl_x) {
                vs.x = (int)scroll_view_inst.view_transl_x;
                vs.modified = true;
            }
            if (vs.y != (int)scroll_view_inst.view_transl_y) {
                vs.y = (int)scroll_view_inst.view_transl_y;
                vs.modified = true;
            }
        }

        setCurrentPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
    }

    /**
     * Pans by (dx, dy). In page mode the current page's view moves and background views follow; in
     * scroll mode the shared ScrollView moves. The position takes the new truncated offsets only
     * when drole.mayMove(), but native code is updated either way.
     */
    public void scrollCurrentPos(float dx, float dy) {
        ScrPos vs = curr_pos;
        if (vs != null) {
            if (dmode == DisplayMode.PAGE) {
                PageView pv = getPageView(vs);
                if (pv != null) {
                    pv.addOffsX(dx);
                    pv.addOffsY(dy);
                    pv.updateMVMatrix();
                    if (drole.mayMove()) {
                        vs.x = (int)pv.view_transl_x;
                        vs.y = (int)pv.view_transl_y;
                    }
                    syncBackgroundPageView();
                }
            }
            if (dmode == DisplayMode.SCROLL) {
                scroll_view_inst.addOffsX(dx);
                scroll_view_inst.addOffsY(dy);
                scroll_view_inst.updateMVMatrix();
                if (drole.mayMove()) {
                    vs.sect = scroll_view_inst.view_sectno;
                    vs.scrn = 0;
                    vs.x = (int)scroll_view_inst.view_transl_x;
                    vs.y = (int)scroll_view_inst.view_transl_y;
                    vs.modified = true;
                }
            }

            setCurrentPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
        }
    }

    /**
     * Walks the chain of background views. Each background's current page takes the foreground
     * page's translation and width-matched scale, then that background syncs its own background.
     * The walk stops at a reader with no background.
     */
    private void syncBackgroundPageView() {
        ScrView bg = reader.getBackground();
        if (bg != null) {
            PageView fg_pv = getPageView(curr_pos);
            PageView bg_pv = bg.smgr.getPageView(bg.smgr.getCurrPos());
            if (fg_pv != null && bg_pv != null) {
                bg_pv.updateAsBackground(fg_pv);
            }
            bg.smgr.syncBackgroundPageView();
        }
    }

    /**
     * Makes vs current and drops the pending target if vs is that target. Scroll mode moves the
     * scroll view to the position. Page mode uses the page's cached view: with init the view takes
     * the position's offsets, otherwise the position takes the view's, so a page shown again keeps
     * its earlier pan. Null sends an all-zero position to native code.
     */
    public void setCurrentPos(ScrPos vs, boolean init) {
        curr_pos = vs;
        if (vs == trgt_pos) trgt_pos = null;

        if (vs != null) {
            if (dmode == DisplayMode.SCROLL) {
                scroll_view_inst.view_sectno = vs.getSectNo();
                scroll_view_inst.view_transl_x = vs.getXoffs();
                scroll_view_inst.view_transl_y = vs.getYoffs();
                scroll_view_inst.updateMVMatrix();
            } else if (dmode == DisplayMode.PAGE) {
                PageView pv = makePageView(vs);
                if (pv != null) {
                    if (init) {
                        pv.view_transl_x = vs.getXoffs();
                        pv.view_transl_y = vs.getYoffs();
                        pv.updateMVMatrix();
                    } else {
                        vs.moveTo((int) pv.view_transl_x, (int) pv.view_transl_y);
                        vs.modified = true;
                    }
                    syncBackgroundPageView();
                    pv.initialized = false;
                }
            }

            setCurrentPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
        } else {
            setCurrentPos0(getObjPtr(), 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Records the target, then asks native code to move there. A null target only clears the
     * pending request.
     */
    public void requestScrPos(ScrPos vs) {
        Log.i(TAG, "requestScrPos(%x: %s)", getObjPtr(), vs);
        trgt_pos = vs;
        if (vs != null) {
            requestScrPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
        }
    }

    /**
     * With push, a non-empty current location is saved for back navigation before the jump.
     * ScrContext's request_progress_pageno is reset to 0 and the native result is returned.
     */
    public boolean scrollToUri(String uri, boolean push) {
        if (push) {
            String curr = getCurrentLocation(false);
            if (curr != null && curr.length() > 0)
                ReaderContext.pushNavBackUri(curr);
        }
        ScrContext.get().request_progress_pageno = 0;
        return scrollToUri0(getObjPtr(), uri);
    }

    /**
     * Calculating the readable positions.
     */
    public void updateScrPos(ScrPos sp) {
        // Resolved positions that are not modified are left alone. The current position is
        // normalized without clamping, and any other position fully: it is clamped to the
        // document's ends, and screen and book modes also zero its offsets.
        if (sp == null || sp.isResolved() && !sp.modified)
            return;

        if (dmode == DisplayMode.PAGE) {
            normalizePagePos(sp, sp != curr_pos);
        } else if (dmode == DisplayMode.SCREEN || dmode == DisplayMode.BOOK) {
            if (sp == curr_pos)
                normalizeScreenPos(sp, false);
            else
                normalizeScreenPos(sp, true);
        } else if (dmode == DisplayMode.SCROLL) {
            if (sp == curr_pos) {
                // A current position in a different section than the view first resets the view to
                // that section and y offset.
                if (scroll_view_inst.view_sectno != sp.sect) {
                    scroll_view_inst.view_sectno = sp.sect;
                    scroll_view_inst.view_transl_y = sp.y;
                    scroll_view_inst.updateMVMatrix();
                }
                // When normalization changes the section, the view shifts by the same amount as
                // sp.y. For example, y -1200 in a section 1000 high with a 20-pixel gap becomes y
                // -180 in the next section, so the view's y also grows by 1020.
                int old_y = sp.y;
                normalizeScrollPos(sp, false);
                if (scroll_view_inst.view_sectno != sp.sect) {
                    scroll_view_inst.view_sectno = sp.sect;
                    scroll_view_inst.view_transl_y += (sp.y - old_y);
                    scroll_view_inst.updateMVMatrix();
                }
            } else {
                normalizeScrollPos(sp, true);
            }
        }
    }

    /**
     * Create requested position.
     */
    public synchronized ScrPos makeScrPos(ScrPos base, int act) {

        // Relative requests exist only for the paged modes; scroll mode throws
        // IllegalStateException.
        if (dmode != DisplayMode.PAGE && dmode != DisplayMode.SCREEN && dmode != DisplayMode.BOOK)
            throw new IllegalStateException();

        return new ScrPos(base, ++req_id_counter, act);
    }

    /**
     * Create requested position.
     */
    public synchronized ScrPos makeScrPos(int sect, int scrn) {

        // The page stays NaN until normalization resolves it, and both offsets start at 0.
        ScrPos rpos = new ScrPos(this, ++req_id_counter, Float.NaN, sect, scrn, 0, 0);

        return rpos;
    }

    /**
     * In page mode every page is a screen of section 0, so the screen number equals the page
     * number. A position in range only syncs page to scrn and returns true. Out-of-range positions
     * change, and return true, only when full; otherwise they stay untouched and false is
     * returned. With 10 pages, scrn 12 becomes 9, a section above 0 jumps to page 9 and a negative
     * section to page 0.
     */
    private boolean normalizePagePos(ScrPos spos, boolean full) {

        if (dmode != DisplayMode.PAGE)
            throw new IllegalStateException();

        boolean res = false;

        if (spos != null) {

            if (spos.sect != 0) {
                if (full) {
                    if (spos.sect < 0) {
                        spos.sect = 0;
                        spos.scrn = 0;
                        spos.page = 0;
                    } else {
                        spos.sect = 0;
                        spos.scrn = num_doc_pages - 1;
                        spos.page = spos.scrn;
                    }
                    res = true;
                }
            } else if (spos.scrn < 0) {
                if (full) {
                    spos.scrn = 0;
                    spos.page = 0;
                    res = true;
                }
            } else if (spos.scrn >= num_doc_pages) {
                if (full) {
                    spos.scrn = num_doc_pages - 1;
                    spos.page = spos.scrn;
                    res = true;
                }
            } else {
                if (spos.page != spos.scrn) spos.page = spos.scrn;
                res = true;
            }

        }

        return res;
    }

    /**
     * Moves an overflowing screen index across section boundaries using each section's screen
     * count. Scrn 7 in a section of 5 screens becomes scrn 2 of the next section; scrn -1 becomes
     * the last screen of the previous one. Each step needs the layout of the section whose count
     * it uses, or false is returned with the position partly moved. With full, offsets are zeroed
     * and the first and last sections clamp.
     */
    private boolean normalizeScreenPos(ScrPos spos, boolean full) {
        boolean res = false;

        if (dmode != DisplayMode.SCREEN && dmode != DisplayMode.BOOK)
            throw new IllegalStateException();
        if (spos == null || spos.sect < 0 || spos.sect >= num_doc_sections)
            return res;

        if (full) {
            spos.y = 0;
            spos.x = 0;
        }

        while (true){
            if (spos.scrn < 0) {
                if (spos.sect == 0) {
                    if (full) {
                        spos.scrn = 0;
                    }
                    break;
                }

                if (!isSectionLayoutDone(spos.sect - 1)) return res;
                spos.sect--;
                spos.scrn += getSectionScreens(spos.sect);

            } else if (spos.scrn < getSectionScreens(spos.sect)) {
                break;
            } else {
                if (!isSectionLayoutDone(spos.sect))
                    return res;
                if (spos.sect == num_doc_sections - 1) {
                    if (full) {
                        spos.scrn = getSectionScreens(spos.sect) - 1;
                    }
                    break;
                }
                spos.scrn -= getSectionScreens(spos.sect);
                spos.sect++;
            }
        }

        // A NaN or negative page leaves the position modified and the result false.
        float page_val = spos.resolvePage();
        if (!Float.isNaN(page_val) && page_val >= 0) {
            spos.page = page_val;
            spos.modified = false;
            res = true;
        }

        return res;
    }

    /**
     * y counts downward as negative values from the section's top, with inter_sect pixels between
     * sections. A y more than one gap above the top moves to the previous section: y 50 with gap
     * 20 and a previous section 1000 high becomes y -970. A y below -height moves to the next
     * section by adding height plus gap. With full, the ends clamp to y 0 and y -height, and scrn
     * becomes 0.
     */
    private boolean normalizeScrollPos(ScrPos spos, boolean full) {
        boolean res = false;

        if (dmode != DisplayMode.SCROLL)
            throw new IllegalStateException();
        if (spos == null || spos.sect < 0 || spos.sect >= num_doc_sections)
            return res;

        if (full) {
            spos.scrn = 0;
        }

        int inter_sect = static_layout_data.getInt(STL_INTER_SECT_DIST_OFFS);
        while (true) {

            // spos.y is always *below* zero in sections' coordinates (so we have to add to move)
            if (spos.y > inter_sect){

                if (spos.sect == 0) {
                    if (full) {
                        spos.y = 0;
                    }
                    break;
                }

                // An unfinished section ends the walk here, but page resolution below still runs;
                // normalizeScreenPos returns early in the same case.
                if (!isSectionLayoutDone(spos.sect - 1)) break;
                spos.sect--;
                spos.y -= (getSectionHeight(spos.sect) + inter_sect);

            } else {
                int sect_height = getSectionHeight(spos.sect);
                if (spos.y < -sect_height && isSectionLayoutDone(spos.sect)) {

                    if (spos.sect == (num_doc_sections - 1)) {
                        if (full) {
                            spos.y = -sect_height;
                        }
                        break;
                    }

                    spos.y += (inter_sect + sect_height);
                    spos.sect++;
                } else {
                    break;
                }
            }
        }

        float page_val = spos.resolvePage();
        if (!Float.isNaN(page_val) && page_val >= 0) {
            spos.page = page_val;
            spos.modified = false;
            res = true;
        }

        return res;
    }

    /**
     * Global book static layout data
     */

    private final static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
    /**
     * Layout table returned by native code. The section getters read it on every call rather than
     * copying values out.
     */
    private final ByteBuffer static_layout_data;
    /**
     * Controller type from the buffer header: 0 in page mode, 1 in screen and book modes, 2 in
     * scroll mode, as the constructor checks. With type 0 the section getters report zero heights
     * and screens and no finished layout.
     */
    private final int sctrl_type;

    /**
     * In page mode, the width of the current page's sheet; otherwise the width of the current
     * screen. With no current position, page 0 or section 0 screen 0 is used.
     */
    public int getSheetWidth() {
        int w;
        if (dmode == DisplayMode.PAGE) {
            int srcno = curr_pos != null ? curr_pos.getPageNo() : 0;
            w = getSheetWidth0(getObjPtr(), srcno);
        } else {
            int sctno = curr_pos == null ? 0 : curr_pos.getSectNo();
            int scrno = curr_pos == null ? 0 : curr_pos.getScreNo();
            w = getScreenWidth0(getObjPtr(), sctno, scrno);
        }
        return w;
    }

    public int getSheetWidth(int srcno) {
        return getSheetWidth0(getObjPtr(), srcno);
    }

    public int getSheetHeight() {
        int h;
        if (dmode == DisplayMode.PAGE) {
            int srcno = curr_pos != null ? curr_pos.getPageNo() : 0;
            h = getSheetHeight0(getObjPtr(), srcno);
        } else {
            int sctno = curr_pos == null ? 0 : curr_pos.getSectNo();
            int scrno = curr_pos == null ? 0 : curr_pos.getScreNo();
            h = getScreenHeight0(getObjPtr(), sctno, scrno);
        }
        return h;
    }

    public int getSheetHeight(int srcno) {
        return getSheetHeight0(getObjPtr(), srcno);
    }

    public int getScreenWidth(int sctno, int scrno) {
        return getScreenWidth0(getObjPtr(), sctno, scrno);
    }

    public int getScreenHeight(int sctno, int scrno) {
        return getScreenHeight0(getObjPtr(), sctno, scrno);
    }

    /**
     * True when there are no sections. Otherwise it reads the last section's status byte, where 0
     * gives false.
     */
    public boolean isLastSectionLayoutDone() {
        boolean res = true;
        if (sctrl_type == 0)
            res = false;
        else {
            int scno = num_doc_sections - 1;
            if (scno >= 0 && static_layout_data.get(STL_SECTIONS_DATA_OFFS + scno * STL_SECT_ELEM_SIZE + STL_SECT_STATUS_OFFS) == 0)
                res = false;
        }
        return res;
    }

    /**
     * Out-of-range section numbers report true. Only controller type 0, or a zero status byte for
     * a section in range, reports false.
     */
    public boolean isSectionLayoutDone(int sctno) {
        boolean res = true;
        if (sctrl_type == 0)
            res = false;
        else if (sctno >= 0 && sctno < num_doc_sections && static_layout_data.get(STL_SECTIONS_DATA_OFFS + sctno * STL_SECT_ELEM_SIZE + STL_SECT_STATUS_OFFS) == 0)
            res = false;
        return res;
    }

    /**
     * Stored as a long in the header; controller type 0 reports 0.
     */
    public long getTotalHeight() {
        return sctrl_type == 0 ? 0 : static_layout_data.getLong(STL_TOTAL_HEIGHT_OFFS);
    }

    /**
     * Throws IllegalArgumentException for an out-of-range section, except under controller type 0,
     * where any number gives 0.
     */
    public int getSectionHeight(int sctno) {
        int res = 0;
        if (sctrl_type == 0)
            res = 0;
        else {
            if (sctno < 0 || sctno >= num_doc_sections)
                throw new IllegalArgumentException();
            res = static_layout_data.getInt(STL_SECTIONS_DATA_OFFS + sctno * STL_SECT_ELEM_SIZE + STL_SECT_HEIGHT_OFFS);
        }
        return res;
    }

    public int getSectionScreens(int sctno) {
        int res = 0;
        if (sctrl_type == 0)
            res = 0;
        else {
            if (sctno < 0 || sctno >= num_doc_sections)
                throw new IllegalArgumentException();
            res = static_layout_data.getInt(STL_SECTIONS_DATA_OFFS + sctno * STL_SECT_ELEM_SIZE + STL_SECT_SCREENS_OFFS);
        }
        return res;
    }

    /**
     * Calculates the distance between two sections.
     */
    public long getSectionsOffs(int sb, int so) {
        long sect_dist = 0;

        if (sb == so) return 0;

        if (sb < 0 || sb > num_doc_sections)
            throw new IllegalArgumentException();
        if (so < 0 || so > num_doc_sections)
            throw new IllegalArgumentException();

        int inter_dist = static_layout_data.getInt(STL_INTER_SECT_DIST_OFFS);

        // Records sit STL_SECT_ELEM_SIZE bytes apart, so so_offs is derived from sb_offs. An
        // offset at num_doc_sections points just past the last record and is never read without
        // first stepping back one record.
        int sb_offs = STL_SECTIONS_DATA_OFFS + sb * STL_SECT_ELEM_SIZE + STL_SECT_HEIGHT_OFFS;
        int so_offs = sb_offs + (so - sb) * STL_SECT_ELEM_SIZE;

        if (sb < so) {
            // calculate the distance of sections of [sb : so) with len so-sb
            if (so == num_doc_sections) { // special case - the distance to last
                sect_dist = static_layout_data.getInt(so_offs -= STL_SECT_ELEM_SIZE);
            }
            for (int sect_offs = sb_offs; sect_offs < so_offs; sect_offs += STL_SECT_ELEM_SIZE) {
                int sect_hgt = static_layout_data.getInt(sect_offs);
                sect_dist += sect_hgt + inter_dist;
            }
            sect_dist = - sect_dist;
        } else {
            // calculate the distance of sections of [so : sb) and negate it.
            // see the comment on position logic inside ScrManager.normalizeScrollPos() method.
            if (sb == num_doc_sections) { // sb is out of range
                sect_dist = - inter_dist;
            }
            for (int sect_offs = sb_offs - STL_SECT_ELEM_SIZE; sect_offs >= so_offs; sect_offs -= STL_SECT_ELEM_SIZE) {
                int sect_hgt = static_layout_data.getInt(sect_offs);
                sect_dist += sect_hgt + inter_dist;
            }
        }

        return sect_dist;
    }

    public float getPageScaleFactor(int pageno) {
        return getPageScaleFactor0(getObjPtr(), pageno);
    }

    public float getOrigScaleFactor(int pageno) {
        return getOrigScaleFactor0(getObjPtr(), pageno);
    }

    /**
     * Make a background selection that will be filled by view/dview
     */
    synchronized public ScrSelection makeScrSelection(ScrCoords st) {
        // Reuses the single generic selection stored under key GENERIC.ordinal() << 24, creating
        // and registering it on first use, and collapses it to the point st. Null input returns
        // null and changes nothing.
        ScrSelection ssel = null;

        if (st == null) return ssel;
        int key = SelectionType.GENERIC.ordinal() << 24;
        ssel = allSelectionMap.get(key);

        if (ssel == null) {
            ssel = new ScrSelection(this);
            allSelectionMap.put(ssel.key, ssel);
        }

        ssel.setStartPos(st);
        ssel.setEndPos(st);

        modified = true;
        return ssel;
    }


    private RectF temp_rect;

    /**
     * The current page's rectangle in view coordinates: its translation plus its unscaled pixel
     * size, or empty when no page view exists. The same RectF is returned by every call, so a kept
     * result is overwritten by the next call.
     */
    public RectF calcCropPageRect() {
        if (temp_rect == null)
            temp_rect = new RectF();
        PageView pv = getPageView(getCurrPos());
        if (pv != null)
            temp_rect.set(pv.view_transl_x, pv.view_transl_y, pv.view_transl_x + pv.width, pv.view_transl_y + pv.height);
        else
            temp_rect.set(0, 0, 0, 0);
        return temp_rect;
    }

    /**
     * Maps a view point to a section, a screen and an offset within that screen. It uses the first
     * published image whose flags have bit value 8 set and whose surface holds the point. The
     * offset is the image's ix and iy plus the point's distance from the surface's left and top:
     * surface left 100, ix 0 and point x 130 give x 30. A null entry ends the scan, and no match
     * gives null.
     */
    public synchronized ScrCoords convertPageCoords(int scx, int scy) {
        final Coords res = null;
        ScrImage[] all = getAllScrImages();
        if (all == null)
            return res;
        for (ScrImage dsi : all) {
            if (dsi == null)
                break;
            if ((dsi.flags & 8) == 0 || !dsi.surfaceContains(scx, scy))
                continue;
            int ssx = dsi.ix + scx - (int) dsi.sl;
            int ssy = dsi.iy + scy - (int) dsi.st;
            return new Coords(dsi.secno, dsi.scrno, ssx, ssy);
        }

        return res;
    }

    /**
     * Plain holder for the result of convertPageCoords.
     */
    final class Coords implements ScrCoords {

        public int sectno;
        public int screno;
        public int x_offs;
        public int y_offs;

        public Coords(int sectno, int screno, int xoffs, int yoffs) {
            this.sectno = sectno;
            this.screno = screno;
            this.x_offs = xoffs;
            this.y_offs = yoffs;
        }

        @Override
        public int getSectNo() {
            return sectno;
        }

        @Override
        public int getScreNo() {
            return screno;
        }

        @Override
        public int getXoffs() {
            return x_offs;
        }

        @Override
        public int getYoffs() {
            return y_offs;
        }
    }

    /**
     * Finds the link under the point, or else the nearest one within maxdist pixels. In scroll
     * mode with screened or paginated layout, the y offset is first made relative to its own
     * screen by subtracting the screens above it and the gaps between them.
     */
    public ScrLink takeLinkAt(int scx, int scy, int maxdist) {
        ScrCoords crd = convertPageCoords(scx, scy);
        if (crd == null) {
            return null;
        }
        int xoffs = crd.getXoffs();
        int yoffs = crd.getYoffs();
        int sectno = crd.getSectNo();
        int screno = crd.getScreNo();

        if (dmode == DisplayMode.SCROLL && pagination != DisplayPagination.FLOW) {
            if (pagination == DisplayPagination.SCREENED) {
                // Screen height 800, gap 16 and screno 2 subtract 2 * 800 + 1 * 16 = 1616.
                int scrh = static_layout_data.getInt(STL_SCREEN_HEIGHT_OFFS);
                int inci = static_layout_data.getInt(STL_INTER_SCRN_DIST_OFFS);
                yoffs -= screno * scrh;
                if (screno > 0) yoffs -= (screno - 1) * inci;
            } else if (pagination == DisplayPagination.PAGINATED) {

                // Uses each screen's own height: with screno 2, the heights of screens 0 and 1 and
                // one gap are subtracted.
                int incs = static_layout_data.getInt(STL_INTER_SCRN_DIST_OFFS);

                // calc scrolled in section
                for (int i = 0; i < screno; i++) {
                    yoffs -= getScreenHeight(sectno, i);
                    if (i < (screno - 1)) yoffs -= incs;
                }
            }
        }

        ScrLink down = null;
        // Each rectangle takes 6 ints, starting with section and screen, and distTo receives its
        // index i / 6. An exact hit ends the scan of that link's rectangles; otherwise the
        // smallest distance not above maxdist wins.
        int dist = Integer.MAX_VALUE;
        Log.i(TAG, "selectLinkAt(" + crd + ")");
        for (ScrLink lnk : getAllScrLinks()) {
            if (lnk == null || lnk.uri == null || lnk.uri.length() == 0) continue;
            // each link rectangle takes 6 coords: section, screen, then the rest
            for (int i = 0; i < lnk.coords.length; i += 6) {
                if (sectno == lnk.coords[i + 0]
                        && screno == lnk.coords[i + 1]) {
                    int d = lnk.distTo(i / 6, xoffs, yoffs);
                    if (d == 0) {
                        down = lnk;
                        dist = 0;
                        break;
                    } else if (d < dist && d <= maxdist) {
                        lnk.distTo(i / 6, xoffs, yoffs);
                        down = lnk;
                        dist = d;
                    }
                }
            }
        }

        if (down != null) {
            Log.i(TAG, "found link (dist " + dist + "px): " + down);
            if (dist <= maxdist) return down;
        }

        return null;
    }

    /**
     * Returns the bookmark of the first bookmark-type selection with a rectangle containing the
     * point, edges included; each rectangle is 4 floats: left, top, right, bottom. When the
     * document has no bookmark for that selection's index, the search moves on to the next
     * selection.
     */
    public BookmarkItem takeBookmarkAt(int x, int y) {
        for (ScrSelection sel : getAllSelections()) {
            if (sel != null && sel.type == SelectionType.BOOKMARK && sel.srects != null && sel.srects.length != 0) {
                float[] rects = sel.srects;
                for (int i = 0; i < rects.length; i += 4) {
                    float left = rects[i + 0];
                    float top = rects[i + 1];
                    float right = rects[i + 2];
                    float bottom = rects[i + 3];
                    if (x < left || x > right || y < top || y > bottom) continue;
                    BookmarkItem bmi = jdev.getDocument().getBookmark(sel.getIndex());
                    if (bmi != null) return bmi;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Outside scroll mode this is the view width. In scroll mode it starts at half the view width
     * and takes the widest screen, from the first screen of the current section downward. It stops
     * once the summed heights, starting from the view's y offset, pass the view height.
     */
    public int getMaxScrollWidth() {
        int m;
        if (scroll_view_inst == null) {
            m = view_rect.width();
        } else {
            m = view_rect.width() / 2;
            int h = (int)scroll_view_inst.getOffsY();

            for (int sct = curr_pos.getSectNo(); sct < num_doc_sections; sct++) {
                for (int scn = 0; scn < getSectionScreens(sct); scn++) {
                    h += getScreenHeight(sct, scn);
                    m = Math.max(m, getScreenWidth(sct, scn));
                    if (h > view_rect.height()) {
                        return m;
                    }
                }
            }
        }
        return m;
    }

    /**
     * Lower zoom limit, absolute or relative to the current scale. Paginated scroll mode takes the
     * min_page preference, lowered to fit the widest visible screen unless scaling is FIT_WIDTH,
     * and lowered to the current page scale. Other paginated modes combine the preference times
     * the page's original scale with the scales that fit the sheet into the view less 20-pixel
     * margins per side. Without pagination the font size is limited instead.
     */
    public float getMinScaleFactor(boolean absolute) {
        float s = 1;
        if (pagination == DisplayPagination.PAGINATED) {
            if (dmode == DisplayMode.SCROLL) {
                s = jdev.getPropertyFloat("prf.gui.scale.min_page", 1);
                if (dscale != DisplayScale.FIT_WIDTH) {
                    if (curr_pos == null) return s;
                    float sw = view_rect.width();
                    s = Math.min(s, getScalePage() * sw / getMaxScrollWidth());
                }
                s = Math.min(s, getScalePage());
                if (!absolute) s /= getScalePage();
            } else {
                if (curr_pos == null) return s;
                int srcno = curr_pos.getPageNo();
                float osc = getPageScaleFactor(srcno);
                // Dividing the sheet size by the page scale gives its size at scale 1. A sheet
                // 1200 wide at scale 1.5 is 800 wide, and a view 840 wide leaves 800 after
                // margins, so the fit scale is 1.
                float osw = getSheetWidth() / osc;
                float osh = getSheetHeight() / osc;
                float psw = view_rect.width() - 20 - 20;
                float psh = view_rect.height() - 20 - 20;
                float orig_scale_factor = this.getOrigScaleFactor(srcno);
                if (Float.isNaN(orig_scale_factor) || orig_scale_factor <= 0) orig_scale_factor = 1;
                s = orig_scale_factor * jdev.getPropertyFloat("prf.gui.scale.min_page", 1);
                s = Math.min(s, psw / osw);
                s = Math.min(s, psh / osh);
                s = Math.min(s, osc);
                if (!absolute) s /= osc;
            }
        } else {
            if (curr_pos == null) return s;
            try {
                // A missing min field gives 6. A JSON error is logged and leaves s at 1 before the
                // current font size caps it.
                s = (float) (new JSONObject(jdev.describeProperty("prf.font_size")).optDouble("min", 6));
            } catch (JSONException e) {
                Log.e(TAG, e, "Error taking description for prop 'prf.font_size'");
            }
            s = Math.min(s, getFontSize());
            if (!absolute) s /= getFontSize();
        }
        // Rounded to steps of 1/1024, so 0.3333 becomes 341 / 1024, about 0.33301.
        return Math.round(s * 1024) / 1024f;
    }

    /**
     * Upper zoom limit, mirroring getMinScaleFactor with the max_page preference (default 2) and
     * maxima instead of minima. The fit scales here have no margins, and the font size maximum
     * defaults to 48.
     */
    public float getMaxScaleFactor(boolean absolute) {
        float s = 1;
        if (pagination == DisplayPagination.PAGINATED) {
            if (dmode == DisplayMode.SCROLL) {
                s = jdev.getPropertyFloat("prf.gui.scale.max_page", 2);
                if (dscale != DisplayScale.FIT_WIDTH) {
                    if (curr_pos == null) return s;
                    float sw = view_rect.width();
                    s = Math.max(s, getScalePage() * sw / getMaxScrollWidth());
                }
                s = Math.max(s, getScalePage());
                if (!absolute) s /= getScalePage();
            } else {
                if (curr_pos == null) return s;
                int srcno = curr_pos.getPageNo();
                float osc = getPageScaleFactor(srcno);
                float osw = getSheetWidth() / osc;
                float osh = getSheetHeight() / osc;
                float psw = view_rect.width();
                float psh = view_rect.height();
                float orig_scale_factor = this.getOrigScaleFactor(srcno);
                if (Float.isNaN(orig_scale_factor) || orig_scale_factor <= 0) orig_scale_factor = 1;
                s = orig_scale_factor * jdev.getPropertyFloat("prf.gui.scale.max_page", 2);
                s = Math.max(s, psw / osw);
                s = Math.max(s, psh / osh);
                s = Math.max(s, osc);
                if (!absolute) s /= osc;
            }
        } else {
            if (curr_pos == null) return s;
            try {
                s = (float) (new JSONObject(jdev.describeProperty("prf.font_size")).optDouble("max", 48));
            } catch (JSONException e) {
                Log.e(TAG, e, "Error taking description for prop 'prf.font_size'");
            }
            s = Math.max(s, getFontSize());
            if (!absolute) s /= getFontSize();
        }
        return Math.round(s * 1024) / 1024f;
    }

    private final Rect view_rect;

    /**
     * Native entry points; at each call site here they receive the handle from getObjPtr() as
     * their first argument.
     */
    private native boolean closeScrManager0(int scr_mgr_ptr);
    private native int displayMode0(int scr_mgr_ptr);
    private native int displayScale0(int scr_mgr_ptr);
    private native int getPagination0(int scr_mgr_ptr);
    private native int getScreenWidth0(int scr_mgr_ptr, int secno, int scrno);
    private native int getScreenHeight0(int scr_mgr_ptr, int secno, int scrno);
    private native int getSectionHeight0(int book_ptr, int secno);
    private native int getSheetWidth0(int scr_mgr_ptr, int pageno);
    private native int getSheetHeight0(int scr_mgr_ptr, int pageno);
    private native float getPageScaleFactor0(int scr_mgr_ptr, int pageno);
    private native float getOrigScaleFactor0(int scr_mgr_ptr, int pageno);
    private native float scalePage0(int scr_mgr_ptr);
    private native float fontSize0(int scr_mgr_ptr);
    private native ByteBuffer getBookStaticLayout0(int scr_mgr_ptr);
    private native void selectText0(int scr_mgr_ptr, int selection_ptr);
    private native void selectShot0(int scr_mgr_ptr, int selection_ptr);
    private native void setCurrentPos0(int scr_mgr_ptr, int r_id, float page, int sect, int scrn, int x, int y);
    private native int getSectionOffs0(int book_ptr, int secno_beg, int secno_end);
    private native ScrLink[] getLinks0(int scrmgr_ptr, int secno, int scrno);
    private native void requestScrPos0(int scrmgr_ptr, int r_id, float page, int sect, int scrn, int x, int y);
    private native boolean scrollToUri0(int scr_mgr_ptr, String link_uri);
    private native String getCurrentLocation0(int scr_mgr_ptr, boolean force_specific);
    private native int getExitFlags0(int scr_mgr_ptr);
    private native void setExitFlags0(int scr_mgr_ptr, int exit_flags);
    private native boolean isMultiColumn0(int scr_mgr_ptr);

}//end of class ScrManager
