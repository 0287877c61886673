package com.cyvevo.bookscanner.lib;

/**
 * Progress events raised by the native scanner during scan0, on the thread that called scan.
 */
public interface OnScanProgressCallback {
    /**
     * @param inode_count
     *            How many files get from fs_scanner at every time.
     */
    void fsFoundFiles(int inode_count);

    void onFoundNewBooks(int files_count);

    /**
     * Wait fs_scanner before start import db.
     */
    void fsScannerStart();

    /**
     * Notify that fs_scanner finished.
     */
    void fsScannerEnd();

    /**
     * Called once, with the totals the scan will go through.
     */
    void onStartedScan(int total_files_to_process, int total_dirs_to_process);

    void onStartedScanDir(String directory_name);

    void onStartedScanFile(String file_name);

    void onScanFinished();
}
