/*
 * Wraps a native book database reached through an int handle, where 0 means no database is open.
 * Each public method except closeAll first takes a single busy flag through checkBusyDb, which
 * either fails at once or waits for the flag. It then calls the native side and clears the flag in
 * a finally block with noBusy. Queries that need a selection rebuild it in native state from a
 * SortFilterState before they read ids or a count.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.util.List;

public class JniDbServer {
	/**
	 * Native database handle; 0 means closed, and every query passes it to the native methods
	 * unchanged.
	 */
	private int db_server_ptr = 0;
	/**
	 * Set by checkBusyDb and cleared by noBusy, always while holding mBusySync, so only one public
	 * operation holds it at a time.
	 */
	private boolean mBusy = false;
	private Object mBusySync = new Object();

	/**
	 * Closes without taking the busy flag and holds only the instance lock, which every
	 * synchronized native method also uses, so it cannot run while one of them is running.
	 */
	public synchronized void closeAll() {
		if (db_server_ptr != 0) {
			closeDb0(db_server_ptr);
			db_server_ptr = 0;
		}
	}

	public boolean isDbOPen() {
		return db_server_ptr != 0;
	}

	public boolean isDbBusy() {
		return mBusy;
	}

	public boolean openDb(String dbPath) throws DbWasOpenedException,
			DbBusyExeption {
		boolean res = false;
		// Taken before the try, so if it throws DbBusyExeption the finally block does not clear a
		// flag that another caller holds.
		checkBusyDb(false);
		try {
			if (db_server_ptr != 0)
				throw new DbWasOpenedException("Database was opened");
			// A zero result from the native open leaves the handle closed and makes the method
			// return false.
			db_server_ptr = openDb0(dbPath);
			res = db_server_ptr != 0;
		} finally {
			noBusy();
		}
		return res;
	}

	public void closeDb() throws DbBusyExeption {
		checkBusyDb(false);
		try {
			synchronized (this) {
				if (db_server_ptr != 0) {
					closeDb0(db_server_ptr);
					db_server_ptr = 0;
				}
			}
		} finally {
			noBusy();
		}
	}

	/**
	 * Rebuilds the native selection on every call, then reads up to lenght ids starting at offset;
	 * returns null if the selection could not be started.
	 */
	public long[] getBooks(int offset, int lenght,
			SortFilterState sortSetting, boolean check) throws DbBusyExeption {
		checkBusyDb(check);
		try {
			if (!prepareNewSelection(sortSetting)) {
				return null;
			}
			return getBookIdsForSelectionState0(db_server_ptr, offset, lenght);
		} finally {
			noBusy();
		}
	}

	public BookT[] getBooks(long[] ids, boolean check) throws DbBusyExeption {
		checkBusyDb(check);
		try {
			return getBooks0(db_server_ptr, ids);
		} finally {
			noBusy();
		}
	}

	/**
	 * Returns -1 when the selection could not be started; otherwise returns the native count for
	 * the selection just built.
	 */
	public int getCountBooks(SortFilterState sortSetting, boolean check)
			throws DbBusyExeption {
		checkBusyDb(check);
		try {
			if (!prepareNewSelection(sortSetting)) {
				return -1;
			}
			return getBooksCount0(db_server_ptr);
		} finally {
			noBusy();
		}
	}

	public boolean fileWasDeleted(String file_path, boolean check)
			throws DbBusyExeption {
		checkBusyDb(check);
		try {
			return fileWasDeleted0(db_server_ptr, file_path);
		} finally {
			noBusy();
		}
	}

	public void setTag(long book_id, int tag_id, String val, boolean check)
			throws DbBusyExeption {
		checkBusyDb(check);
		try {
			setTag0(db_server_ptr, book_id, tag_id, val);
		} finally {
			noBusy();
		}
	}

	public String[] getAttrsList(int attr_id, boolean check)
			throws DbBusyExeption {
		checkBusyDb(check);
		noBusy();
		return null;
	}

	/**
	 * With check false, a set flag makes this throw at once; with check true, the thread waits
	 * until noBusy notifies it and then checks again in a loop. An interrupt is printed and the
	 * wait goes on. Once the flag is free it is set here, so every caller must pair this with
	 * noBusy.
	 */
	private void checkBusyDb(boolean check) throws DbBusyExeption {
		synchronized (mBusySync) {
			while (mBusy) {
				if (!check) {
					// Wakes the waiting threads before throwing; they check mBusy again and,
					// because it is still set, go back to waiting.
					mBusySync.notifyAll();
					throw new DbBusyExeption();
				} else
					try {
						mBusySync.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			mBusy = true;
		}
	}

	private void noBusy() {
		synchronized (mBusySync) {
			mBusy = false;
			mBusySync.notifyAll();
		}
	}

	/**
	 * Order matters: starting the selection comes first, then filters, sorts and the search
	 * criteria are added. Enum values are passed as ordinals, so the native side depends on the
	 * declaration order of the filter and sort enums. The add calls' results are not checked, so
	 * only a failed start returns false.
	 */
	private boolean prepareNewSelection(SortFilterState sortSetting) {
		if (startSelectionState0(db_server_ptr)) {
			final List<FilterSetting> filters = sortSetting.getFilterSettings();
			final List<SortingSetting> sorts = sortSetting.getSortingSettings();

			for (FilterSetting fs : filters)
				addFilter0(db_server_ptr, fs.getFilterType().ordinal(), fs
						.getFilterOp().ordinal(), fs.getValue());
			for (SortingSetting ss : sorts)
				addSorting0(db_server_ptr, ss.getSortType().ordinal(), ss
						.getSortDirection().ordinal());
			
			final String criteria = sortSetting.getSearchCriteria();
			setSearchCreteria0(db_server_ptr, criteria);
			return true;
		}
		return false;
	}

	// Native methods
	private synchronized native int openDb0(String dbPath);

	/**
	 * Like every native method here, this is synchronized on the instance, which is the same lock
	 * that closeAll and the close block in closeDb hold.
	 */
	private synchronized native void closeDb0(int dbPtr);

	private synchronized native boolean startSelectionState0(int dbPtr);

	private synchronized native boolean addFilter0(int dbPtr, int type_filter,
			int oper_sign, String param);

	private synchronized native boolean addSorting0(int dbPtr, int sorting_type,
			int direction);

	private synchronized native boolean setSearchCreteria0(int dbPtr, String param);

	private synchronized native long[] getBookIdsForSelectionState0(int dbPtr,
			int ofset, int lenght);

	private synchronized native BookT[] getBooks0(int dbPtr, long[] ids);

	private synchronized native int getBooksCount0(int dbPtr);

	private synchronized native boolean fileWasDeleted0(int dbPtr, String path);

	private synchronized native void cleanSelectionState0(int dbPtr);

	private synchronized native boolean setTag0(int dbPtr, long bookId,
			int tagNameCode, String mTagVal);

	private synchronized native String[] getAttrsList0(int dbPtr, int attrId);
}
