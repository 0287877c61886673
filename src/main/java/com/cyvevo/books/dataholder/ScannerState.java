/*
 * Lists scanner states; isWork returns true for SENDED_START_SCAN and the three WORK_ states only.
 */
package com.cyvevo.books.dataholder;

public enum ScannerState {
	NO_INIT, 
	NO_WORK, 
	INITIALIZED_BINDER, 
	SENDED_START_SCAN, 
	WORK_FS_SCAN, 
	WORK_BOOKS_SCAN, 
	WORK_FILE_SCAN;
	public static boolean isWork(ScannerState state){
		return state == ScannerState.WORK_BOOKS_SCAN
				|| state == ScannerState.WORK_FS_SCAN
				|| state == ScannerState.WORK_FILE_SCAN
				|| state == ScannerState.SENDED_START_SCAN;
				
	}
}
