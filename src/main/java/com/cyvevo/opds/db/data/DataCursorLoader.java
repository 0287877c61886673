/*
 * Loads its cursor in the background by passing the loader's own query parameters, plus the page
 * id, to the operation manager instead of to a content resolver. The ForceLoadContentObserver
 * attached to the result makes the loader load again when the cursor reports a change.
 */
package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.cyvevo.opds.manager.IDataOperationManager;

/**
 * A CursorLoader that queries through IDataOperationManager, so the query runs on its worker
 * scoped to one page. The cursor is watched, and a change reloads it.
 */
public class DataCursorLoader extends CursorLoader {

	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	private final IDataOperationManager mOperations;
	private final int mPageId;

	public DataCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, IDataOperationManager operations, int pageId) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		mOperations = operations;
		mPageId = pageId;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = mOperations.query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder(), mPageId);
		// A null result is returned unchanged and gets no observer.
		if (cursor != null) {
			// Reading the count fills the cursor window here on the background thread, not later
			// on the main thread at first access.
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
		}
		return cursor;
	}
}
