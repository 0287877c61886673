package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.cyvevo.opds.manager.IDataOperationManager;

/**
 * A CursorLoader that queries through IDataOperationManager, so the query runs on its worker
 * scoped to one page. The cursor is watched, and a change reloads it.
 */
public class DataCursorLoader extends AsyncTaskLoader<Cursor> {

	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	private final Uri mUri;
	private final String[] mProjection;
	private final String mSelection;
	private final String[] mSelectionArgs;
	private final String mSortOrder;
	private final IDataOperationManager mOperations;
	private final int mPageId;
	private Cursor mCursor;

	public DataCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, IDataOperationManager operations, int pageId) {
		super(context);
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
		mOperations = operations;
		mPageId = pageId;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = mOperations.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder, mPageId);
		if (cursor != null) {
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (old != null && old != cursor && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
