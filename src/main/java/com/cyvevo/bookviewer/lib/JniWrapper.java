/*
 * Bridges the Android UI and a native reader library that is loaded when the class initializes. It
 * keeps the native library handle, the open Document and a list of screen views, each with its
 * ScrManager. The private callback and notify methods find a ScrManager by its native pointer
 * through that list. They pass UI work through a Handler built on the constructing thread's
 * Looper. Methods that touch the view list or the document share this object's monitor.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("HandlerLeak")
public final class JniWrapper {
    private static final String TAG = "PBRD JNI";
    /**
     * Message codes for the handler; each one has one case in handleMessage.
     */
    private static final int MSG_PROCESS = 1;
    private static final int MSG_TOC_UPDATE = 2;
    private static final int MSG_SEL_UPDATE = 3;
    private static final int MSG_ALL_VIS_DRAWN = 4;
    private static final int MSG_NOTIFY_ERROR = 5;
    /**
     * When set, this listener receives state changes and errors on the calling thread, before
     * ReaderContext is notified.
     */
    public static TestsListener testsListener;
    /**
     * Native library handle from initReaderLib0. It is the first argument of every native call and
     * is set to 0 by closeReaderLib.
     */
    private volatile int rlib_ptr;
    /**
     * The open document, or null when there is none. openDocument replaces it and closeDocument
     * releases it.
     */
    private Document the_doc;
    private int color_depth;
    private boolean is_opengl;
    /**
     * Built with no Looper argument, so handleMessage runs on the Looper of the thread that
     * constructed this wrapper.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PROCESS:
                // Posted by processMsgCallback, so process0 runs on the handler's thread rather
                // than the caller's.
                process0(rlib_ptr);
                break;

            case MSG_TOC_UPDATE:
                if (the_doc != null)
                    the_doc.updateTOC();
                // Reached 50 ms after the last SC_TOC_CHANGED, because notifyStateChange debounces
                // repeated notices.
                ReaderContext.notifyStateChange(StateChange.SC_TOC_CHANGED);
                break;

            case MSG_SEL_UPDATE:
                ScrSelection ss = (ScrSelection) msg.obj;
                if (ss != null) {
                    ss.update();
                    // The reader's dialogs are refreshed only when this selection is the one the
                    // screen context currently holds; page listeners are notified for any non-null
                    // selection.
                    if (ScrContext.get().ssel == ss)
                        ss.smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
                    ReaderContext.notifyPageChange();
                }
                break;

            case MSG_ALL_VIS_DRAWN:
                ScrManager smgr = (ScrManager) msg.obj;
                if (smgr != null)
                    smgr.onAllVisDrawn();
                break;

            case MSG_NOTIFY_ERROR:
                // arg1 and arg2 carry the raw level and source ints that notifyError put into the
                // message.
                ReaderContext.notifyError(ErrLevel.valueOf(msg.arg1), ErrSource.valueOf(msg.arg2), (String) msg.obj);
                break;
            }
        }
    };

    /**
     * Views ordered with every PRIMARY-role view first and the others after, guarded by this
     * object's monitor.
     */
    private final ArrayList<ScrView> allScrViewList = new ArrayList<>();
    /**
     * Reused by getAllScrViews as long as the list size does not change.
     */
    private ScrView[] allScrViewArr = new ScrView[0];

    public static JniWrapper makeReaderLib() {
        // Reuses the wrapper held by ReaderContext once JNI is initialized; otherwise it builds a
        // new one, which this method does not register anywhere.
        return !ReaderContext.isJniInitialized() ? new JniWrapper() : ReaderContext.getJniWrapper();
    }

    private JniWrapper() {
        DisplayMetrics dm = GlobalUtils.getApplication().getResources().getDisplayMetrics();
        // Geometric mean of the two axis densities, for example xdpi 300 and ydpi 200 give
        // sqrt(60000) ≈ 244.9, rounded to 245.
        int dpi = (int) Math.round(Math.sqrt(dm.xdpi * dm.ydpi));

        // Resource search order: the user directory if non-null, a fixed system directory only if
        // it exists, then the external and the built-in resource directories.
        ArrayList<String> resList = new ArrayList<>();
        String dir = GlobalUtils.getUserResourcesDir();
        if (dir != null)
            resList.add(dir);
        dir = "/.secure/resources/adobe/resources";
        if (new File(dir).exists())
            resList.add(dir);
        resList.add(GlobalUtils.getExternalResourcesDir());
        resList.add(GlobalUtils.getResourcesDir());
        String[] resDirs = resList.toArray(new String[resList.size()]);
        // rlib_ptr is still 0 here in a new instance, so the native side receives no prior handle.
        rlib_ptr = initReaderLib0(rlib_ptr, dpi, GlobalUtils.getProfileDir(), resDirs);
    }

    public Document getDocument() {
        return the_doc;
    }

    public void initScreens(int tile_size, int color_depth, boolean is_opengl) {
        Log.i(TAG, "JniWrapper init screens, display color depth: " + color_depth + "; opengl: " + is_opengl);
        // Cached before the native call so that getDisplayFormat and isDisplayOpenGL report what
        // was requested.
        this.color_depth = color_depth;
        this.is_opengl = is_opengl;
        initScreens0(rlib_ptr, tile_size, color_depth, is_opengl);
    }

    public int getDisplayFormat() {
        return color_depth;
    }

    public boolean isDisplayOpenGL() {
        return is_opengl;
    }

    /**
     * Returns the shared cached array, which the next call overwrites in place; a new array is
     * allocated only when the view count has changed.
     */
    public synchronized ScrView[] getAllScrViews() {
        if (allScrViewArr.length != allScrViewList.size())
            allScrViewArr = new ScrView[allScrViewList.size()];
        allScrViewList.toArray(allScrViewArr);
        return allScrViewArr;
    }

    synchronized ScrManager provideScrMgr(ScrView sview, DisplayParams dp) {
        // Enum settings go to native code as ordinals, and the role becomes two flags: primary and
        // crop editor.
        int smgr_ptr = openScrManager0(rlib_ptr, dp.displayMode.ordinal(), dp.displayScale.ordinal(), dp.scalePage, dp.font_size, dp.screen_width,
                dp.screen_height, dp.column_width, dp.init_location, dp.displayRole == DisplayRole.PRIMARY,
                dp.displayRole == DisplayRole.CROP_EDITOR);
        // A zero native pointer yields null, and the view is then not added to the list.
        ScrManager sm = smgr_ptr == 0 ? null : new ScrManager(smgr_ptr, this, dp.displayRole, sview);
        if (sm != null) {
            if (sm.drole == DisplayRole.PRIMARY) {
                // Inserts a new PRIMARY view after the last of the leading PRIMARY views. For
                // example, roles [PRIMARY, CROP_EDITOR] stop the scan at index 1, which gives
                // [PRIMARY, PRIMARY, CROP_EDITOR].
                int ins = 0;
                while (ins < allScrViewList.size()) {
                    DisplayRole drole = allScrViewList.get(ins).smgr.drole;
                    if (drole != DisplayRole.PRIMARY)
                        break;
                    ++ins;
                }
                allScrViewList.add(ins, sview);
            } else
                allScrViewList.add(sview);
        }
        return sm;
    }

    /**
     * Linear scan that compares native pointers; returns null when no view's manager matches.
     */
    private synchronized ScrManager findScrManager(int smgr_ptr) {
        for (int i = 0; i < allScrViewList.size(); i++) {
            ScrView sv = allScrViewList.get(i);
            if (sv.smgr.getObjPtr() == smgr_ptr)
                return sv.smgr;
        }
        return null;
    }

    public synchronized void resetScreen() {
        // Releases the managers from last to first, skipping null entries, and only then clears
        // the list and resets the native side.
        for (int i = allScrViewList.size() - 1; i >= 0; --i) {
            ScrView sv = allScrViewList.get(i);
            if (sv != null)
                sv.smgr.release();
        }
        allScrViewList.clear();
        reset0(rlib_ptr);
    }

    synchronized void removeScrManager(ScrManager smgr) {
        // Precondition: the manager must be non-null and already exiting, otherwise
        // IllegalArgumentException.
        if (smgr == null || !smgr.isExitingNow())
            throw new IllegalArgumentException();
        // Removes only the last matching view and then tells the reader activity that a manager
        // was removed.
        for (int i = allScrViewList.size() - 1; i >= 0; --i) {
            ScrView sv = allScrViewList.get(i);
            if (sv != null && sv.smgr == smgr) {
                allScrViewList.remove(i);
                if (smgr.reader != null && smgr.reader.getMessageHandler() != null)
                    smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_SMGR_REMOVED);
                break;
            }
        }
    }

    synchronized void clearScrManagers() {
        // Drops null entries and releases exiting managers, but leaves the views of those managers
        // in the list.
        for (int i = allScrViewList.size() - 1; i >= 0; --i) {
            ScrView sv = allScrViewList.get(i);
            if (sv == null)
                allScrViewList.remove(i);
            else if (sv.smgr.isExitingNow())
                sv.smgr.release();
        }
    }

    private void addScrImageCallback(int smgr_ptr, int simg_ptr) {
        ScrManager smgr = findScrManager(smgr_ptr);
        // Like the other callbacks, this logs a warning and drops the event when the manager is
        // missing or already exiting.
        if (smgr == null || smgr.isExitingNow())
            Log.w(TAG, "addScrImageCallback with no screen manager");
        else {
            ScrImage simg = new ScrImage(simg_ptr, smgr);
            smgr.addScrImage(simg);
            ReaderContext.notifyPageChange();
        }
    }

    private void addSelectionCallback(int smgr_ptr, int ssel_ptr) {
        ScrManager smgr = findScrManager(smgr_ptr);
        if (smgr == null || smgr.isExitingNow())
            Log.w(TAG, "addSelectionCallback with no screen manager");
        else {
            ScrSelection ssel = new ScrSelection(ssel_ptr, smgr);
            smgr.addSelection(ssel);
            // When the screen context is editing the bookmark with this index on this same
            // manager, the new selection object replaces the one it held.
            if (ssel.type == SelectionType.BOOKMARK) {
                ScrContext sctx = ScrContext.get();
                if (sctx.smgr == smgr && sctx.isBookmarking()) {
                    BookmarkEditInfo bei = sctx.getBookmarkExtra();
                    if (bei != null && bei.bookmark != null && bei.bookmark.index == ssel.getIndex())
                        sctx.setSelection(ssel); // update selection object
                }
            }
            ReaderContext.notifyPageChange();
        }
    }

    private void addScrLinksCallback(int smgr_ptr, int section, int screen) {
        ScrManager smgr = findScrManager(smgr_ptr);
        if (smgr == null || smgr.isExitingNow())
            Log.w(TAG, "addScrLinkCallback with no screen manager");
        else
            smgr.addScrLinks(section, screen);
    }

    private void requestScrPosCallback(int smgr_ptr, int req_id, float page, int sect, int scrn, int x, int y) {
        ScrManager smgr = findScrManager(smgr_ptr);
        if (smgr == null || smgr.isExitingNow())
            Log.w(TAG, "requestScrPosCallback with no screen manager");
        else {
            ScrPos spos = new ScrPos(smgr, req_id, page, sect, scrn, x, y);
            final ScrContext sctx = ScrContext.get();
            // Records the progress page only once, while it is still unset (≤ 0); the +1 turns the
            // page number into a 1-based value, so page 0 is stored as 1.
            if (sctx.request_progress_pageno <= 0)
                sctx.request_progress_pageno = spos.getPageNo() + 1;
            // Only requests with a negative id are passed to the reader.
            if (spos.r_id < 0)
                smgr.reader.onRequestScrPos(spos);
        }
    }

    private void processMsgCallback() {
        handler.sendEmptyMessage(MSG_PROCESS);
    }

    private void notifyStateChange(int sc_ordinal, int native_ptr) {
        // The ordinal indexes StateChange.VALUES directly, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        final StateChange sc = StateChange.VALUES[sc_ordinal];
        synchronized (this) {
            switch (sc) {
            case SC_EXT_LIB_START:
            case SC_EXT_LIB_STOP:
            case SC_DOCUMENT_CLOSED:
            case SC_READER_LIB_STOP:
                if (the_doc != null)
                    the_doc.setOpen(false);
                break;

            case SC_DOCUMENT_LOADED:
                if (the_doc != null)
                    the_doc.setOpen(true);
                break;

            case SC_TOC_CHANGED:
                // Removing any pending update before posting a new one collapses a burst of TOC
                // changes into one update. The early return skips the listeners here, since the
                // handler later notifies ReaderContext itself.
                handler.removeMessages(MSG_TOC_UPDATE);
                handler.sendEmptyMessageDelayed(MSG_TOC_UPDATE, 50);
                return;

            case SC_SCTRL_ALL_VIS_DRAWN:
                ScrManager smgr = findScrManager(native_ptr);
                if (smgr == null || smgr.isExitingNow())
                    Log.w(TAG, "notifyStateChange for SC_SCTRL_ALL_VIS_DRAWN with no screen manager");
                else
                    handler.sendMessage(handler.obtainMessage(MSG_ALL_VIS_DRAWN, smgr));
                return;

            default:
            }
        }
        // Runs outside the monitor, after the document's open flag has been updated.
        if (testsListener != null)
            testsListener.notifyStateChange(sc);
        ReaderContext.notifyStateChange(sc);
    }

    private void notifyObjectChange(int native_type, int native_ptr, int native_parent) {
        final NativeObjectType tp = NativeObjectType.VALUES[native_type];
        switch (tp) {
        case UI_OBJ_SELECTION:
            ScrManager smgr = findScrManager(native_parent);
            if (smgr == null || smgr.isExitingNow()) {
                Log.w(TAG, "notifyObjectChange for UI_OBJ_SELECTION with no screen manager");
                return;
            }
            // ss may be null; the MSG_SEL_UPDATE case then does nothing.
            ScrSelection ss = smgr.getSelection(native_ptr);
            handler.sendMessage(handler.obtainMessage(MSG_SEL_UPDATE, ss));
            break;

        default:
            break;
        }
    }

    private void setBusyStatusCallback(int task, int status) {
        DisplayTask dt = DisplayTask.VALUES[task];
        // A status of 0 also resets the task's progress. busyStatusChanged fires even when the
        // level did not change.
        if (dt.busy_level != status) {
            dt.busy_level = status;
            if (status == 0)
                dt.progress = 0;
        }
        ReaderContext.busyStatusChanged();
    }

    private void notifyError(int level, int source, String message) {
        final ErrLevel lvl = ErrLevel.valueOf(level);
        final ErrSource src = ErrSource.valueOf(source);
        // Logging and the test listener run on the calling thread; ReaderContext gets the error
        // later through the handler.
        Log.w(TAG, "notifyError: lvl " + lvl + " src " + src + " msg: " + message);
        if (testsListener != null)
            testsListener.notifyError(lvl, src, message);
        Message hmsg = handler.obtainMessage(MSG_NOTIFY_ERROR, level, source, message);
        handler.sendMessage(hmsg);
    }

    public String[] lastBooks() {
        return lastBooks0(rlib_ptr);
    }

    public synchronized boolean openDocument(String path) {
        // A document that is still alive natively is kept, and true is returned without opening
        // path, even if path is different. A stale one is released before the new open.
        if (the_doc != null) {
            if (the_doc.isNativeAlive()) {
                return true;
            }
            the_doc.release();
            the_doc = null;
        }
        int doc_ptr = openDocument0(rlib_ptr, path, GlobalUtils.getDbSocketFilePath());
        // A zero pointer from native code means the open failed; the_doc is then left null.
        if (doc_ptr == 0)
            return false;
        the_doc = new Document(doc_ptr);
        return true;
    }

    public synchronized boolean closeDocument() {
        if (the_doc != null)
            the_doc.clearBookmarks();
        boolean res = closeDocument0(rlib_ptr);
        if (the_doc != null) {
            the_doc.release();
            the_doc = null;
        }
        return res;
    }

    public void closeReaderLib() {
        // The document is closed before the library. rlib_ptr is then zeroed, so later calls pass
        // 0 to native code.
        if (the_doc != null)
            closeDocument();
        closeReaderLib0(rlib_ptr);
        rlib_ptr = 0;
    }

    public void forceFontForLang(String font, String lang) {
        forceFontForLang0(rlib_ptr, font, lang);
    }

    public void restyle(ScrManager smgr) {
        // A null manager is passed as pointer 0; restyle, reformat and refresh all follow this
        // rule.
        restyle0(rlib_ptr, smgr != null ? smgr.getObjPtr() : 0);
    }

    public void reformat(ScrManager smgr) {
        reformat0(rlib_ptr, smgr != null ? smgr.getObjPtr() : 0);
    }

    public void refresh(ScrManager smgr) {
        refresh0(rlib_ptr, smgr != null ? smgr.getObjPtr() : 0);
    }

    public int pollBusyProgress() {
        return pollBusyProgress0(rlib_ptr);
    }

    public boolean setOpaque(Canvas canvas, boolean opaque) {
        return true;
    }

    public boolean setOpaque(Bitmap bitmap, boolean opaque) {
        return true;
    }

    public List<String> listSubProperties(String qname, boolean all) {
        // Never returns null; a null array from native code gives an empty list.
        String[] props = listSubProperties0(rlib_ptr, qname, all);
        ArrayList<String> lst = new ArrayList<>();
        if (props != null)
            lst.addAll(Arrays.asList(props));
        return lst;
    }

    public void setPropertyValue(String qname, String value, boolean save) {
        setPropertyValue0(rlib_ptr, qname, value);
        // Save picks its settings role from the name prefix, for example "prf.font" saves SET_PRF.
        // Any other prefix sets the value but saves nothing.
        if (save) {
            if (qname.startsWith("app"))
                saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
            else if (qname.startsWith("prf"))
                saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
            else if (qname.startsWith("lib"))
                saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
            else if (qname.startsWith("doc"))
                saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
        }
    }

    public void resetPropertyValue(String qname) {
        resetPropertyValue0(rlib_ptr, qname);
    }

    public ReaderProperty getProperty(String qname) {
        int flags = getPropertyType0(rlib_ptr, qname);
        // Type flags of 0 make this return null; otherwise it reads the value with a second native
        // call.
        return flags == 0 ? null : new ReaderProperty(qname, flags, getPropertyValue0(rlib_ptr, qname));
    }

    public String getPropertyValue(String qname) {
        return getPropertyValue0(rlib_ptr, qname);
    }

    public float getPropertyFloat(String qname, float dflt) {
        String str = getPropertyValue0(rlib_ptr, qname);
        // Null, empty or unparsable text returns dflt, for example "1.5" gives 1.5f and "abc"
        // gives dflt.
        if (str != null && str.length() != 0)
            try {
                dflt = Float.parseFloat(str);
            } catch (Exception e) {
            }
        return dflt;
    }

    public boolean getPropertyBool(String qname, boolean dflt) {
        String str = getPropertyValue0(rlib_ptr, qname);
        if (str != null && str.length() != 0)
            try {
                // parseBoolean never throws, so any non-empty text other than "true" (in any case)
                // yields false rather than dflt, for example "yes" gives false.
                dflt = Boolean.parseBoolean(str);
            } catch (Exception e) {
            }
        return dflt;
    }

    public List<ReaderProperty> getSubProperties(String qname, boolean all) {
        ArrayList<ReaderProperty> plst = new ArrayList<>();
        String[] props = listSubProperties0(rlib_ptr, qname, all);
        if (props != null) {
            plst.ensureCapacity(props.length);
            // Names for which getProperty returns null are skipped, so the result can be shorter
            // than the name list.
            for (String nm : props) {
                ReaderProperty p = getProperty(nm);
                if (p != null)
                    plst.add(p);
            }
        }
        return plst;
    }

    public String describeProperty(String qname) {
        return describeProperty0(rlib_ptr, qname);
    }

    public void saveSettings(String prefix) {
        // "all" saves the four roles in the order APP, PRF, LIB, DOC; an unknown prefix saves
        // nothing.
        if ("all".equals(prefix)) {
            saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
            saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
            saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
            saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
        } else if ("app".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
        else if ("prf".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
        else if ("lib".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
        else if ("doc".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
    }

    static {
        // Loaded during class initialization, before any native method here can run.
        System.loadLibrary("pbbookviewer_jni");
    }

    private native int initReaderLib0(int lib_ptr, int dpi, String profile_dir, String[] res_dirs);
    private native void closeReaderLib0(int lib_ptr);
    private native void initScreens0(int lib_ptr, int tile_size, int color_depth, boolean is_opengl);
    private native int openScrManager0(int lib_ptr, int display_mode, int display_scale, float scale_page, float font_size, int screen_width,
            int screen_height, int column_width, String init_location, boolean is_primary, boolean is_crop_editor);
    private native void reset0(int lib_ptr);
    private native String[] lastBooks0(int lib_ptr);
    private native int openDocument0(int lib_ptr, String path, String db_socket_path);
    private native boolean closeDocument0(int lib_ptr);
    private native void forceFontForLang0(int lib_ptr, String font, String lang);
    private native int getPropertyType0(int lib_ptr, String qname);
    private native void setPropertyValue0(int lib_ptr, String qname, String value);
    private native void resetPropertyValue0(int lib_ptr, String qname);
    private native String getPropertyValue0(int lib_ptr, String qname);
    private native String[] listSubProperties0(int lib_ptr, String qname, boolean all);
    private native String describeProperty0(int lib_ptr, String qname);
    private native void saveSettings0(int lib_ptr, int role);
    private native void restyle0(int lib_ptr, int smgr_ptr);
    private native void reformat0(int lib_ptr, int smgr_ptr);
    private native void refresh0(int lib_ptr, int smgr_ptr);
    private native int pollBusyProgress0(int lib_ptr);
    private native void process0(int lib_ptr);
}
