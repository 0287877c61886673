/*
 * Wraps a native book scanner held as an int handle. createScanner must run first to get the
 * handle, scan or scanFile then work through it, and releaseScanner frees it. The busy flag keeps
 * a second scan from starting while one runs, and stop ends native work and clears that flag.
 * Before a full scan, any books.db found in a .garrebex folder on a possible mount point is copied
 * into the current database file.
 */
package com.cyvevo.bookscanner.lib;

import com.cyvevo.books.GlobalUtils;

import java.io.File;

public class JniBookScanner {

    private static final String TAG = "JniBookScanner";

    private static native int newScanner0(int scanner_ptr, String[] whitelist, String[] blacklist,
            String[] resourceList, String pdb_hyphenation_path);

    private static native int delScanner0(int scanner_ptr);

    private native void stop0(int scanner_ptr);

    private native void scan0(int scanner_ptr, String fail_file_path, OnScanProgressCallback callback);

    private native void scanFile0(int scanner_ptr, String path);

    private native int copyOldDb0(String old_db_file, String new_db_file);

    /**
     * Zero means no native scanner exists. Both fields are volatile, so isBusy and stop called
     * from another thread read current values.
     */
    private volatile int book_scanner_ptr = 0;
    private volatile boolean busy;


    public JniBookScanner() {
        super();
    }

    public boolean createScanner(final String[] whiteList, final String[] blackList, String[] resourceList, String pdb_hyphenation_path)
            throws ScannerWasCreatedException {
        if (book_scanner_ptr != 0) {
            throw new ScannerWasCreatedException("pointer not 0 book_scanner_ptr=" + book_scanner_ptr);
        }
        // The handle passed in is always 0 here, and a 0 result is reported as failure.
        book_scanner_ptr = newScanner0(book_scanner_ptr, whiteList, blackList, resourceList, pdb_hyphenation_path);
        return book_scanner_ptr != 0;
    }

    public boolean releaseScanner() {
        boolean result = true;
        if (book_scanner_ptr != 0) {
            if (busy) {
                stop();
            }
            // delScanner0 returns the handle left after deleting, and release succeeds only when
            // that is 0. With no scanner at all, the method returns true.
            book_scanner_ptr = delScanner0(book_scanner_ptr);
            result = book_scanner_ptr == 0;
        }
        return result;
    }

    public boolean isBusy() {
        return busy;
    }

    public void scan(String fails_file_path, OnScanProgressCallback callback) {
        if (busy) {
            throw new IllegalStateException();
        }
        busy = true;

        // find old garrebex databases and copy them into the current database
        String[] possibleMountPoints = GlobalUtils.getPossibleMountPoints();
        for (String prefix : possibleMountPoints) {
            File mount = new File(prefix);
            File oldDB = new File(mount.getAbsolutePath() + "/.garrebex/books.db");
            if (oldDB.exists()) {
                copyOldDb0(oldDB.getAbsolutePath(), GlobalUtils.getDatabaseFile());
            }
        }

        // busy is cleared only after scan0 returns, so a scan or scanFile call made meanwhile
        // throws IllegalStateException.
        scan0(book_scanner_ptr, fails_file_path, callback);

        busy = false;
    }

    public void scanFile(String filename) {
        if (busy) {
            throw new IllegalStateException();
        }
        busy = true;

        scanFile0(book_scanner_ptr, filename);

        busy = false;
    }

    public void stop() {
        stop0(book_scanner_ptr);
        busy = false;
    }
}
