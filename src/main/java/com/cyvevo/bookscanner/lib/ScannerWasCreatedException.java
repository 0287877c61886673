/*
 * Checked exception that createScanner throws when a native scanner already exists.
 */
package com.cyvevo.bookscanner.lib;

public class ScannerWasCreatedException extends Exception{

    public ScannerWasCreatedException(String detailMessage) {
        super(detailMessage);
    }
}
