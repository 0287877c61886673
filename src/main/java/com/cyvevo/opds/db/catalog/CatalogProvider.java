/*
 * Maps the two URI shapes onto one SQLite table. getSelection and getSelectionArgs rewrite the
 * caller's where clause: an item URI adds an id condition whose argument goes first, matching the
 * order of the placeholders. The database helper is created once in onCreate and opened for
 * reading or writing on each call. Queries watch the table URI, and every write notifies it.
 */
package com.cyvevo.opds.db.catalog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves the opds_catalog table: content://com.cyvevo.opds.provider.opds_catalog/opds_catalog[/#].
 * Every change notifies the table URI, so cursors on any row reload.
 */
public class CatalogProvider extends ContentProvider {

	private static final int URI_DIR = 1;
	private static final int URI_ITEM = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(CatalogTable.AUTHORITY, CatalogTable.TABLE_NAME, URI_DIR);
		sUriMatcher.addURI(CatalogTable.AUTHORITY, CatalogTable.TABLE_NAME + "/#", URI_ITEM);
	}

	/**
	 * Created in onCreate, which runs before any query or write.
	 */
	private CatalogDatabaseHelper mDatabaseHelper;

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new CatalogDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mDatabaseHelper.getReadableDatabase().query(CatalogTable.TABLE_NAME, projection,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		// The table URI is used even for an item query, so that cursor also hears changes made
		// through other row URIs.
		c.setNotificationUri(getContext().getContentResolver(), CatalogTable.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// An item URI is refused because the database assigns the row id.
		if (sUriMatcher.match(uri) != URI_DIR) {
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		// SQLiteDatabase returns -1 when the insert fails, and the returned URI then ends in -1.
		long id = mDatabaseHelper.getWritableDatabase().insert(CatalogTable.TABLE_NAME, null, values);
		getContext().getContentResolver().notifyChange(CatalogTable.CONTENT_URI, null);
		return ContentUris.withAppendedId(CatalogTable.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDatabaseHelper.getWritableDatabase().update(CatalogTable.TABLE_NAME, values,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CatalogTable.CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDatabaseHelper.getWritableDatabase().delete(CatalogTable.TABLE_NAME,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CatalogTable.CONTENT_URI, null);
		return count;
	}

	/**
	 * The row id of an item URI is bound first, before the caller's arguments.
	 */
	private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != URI_ITEM) {
			return selectionArgs;
		}
		// Null caller arguments count as none. For example, opds_catalog/7 with args {"x"} gives
		// {"7", "x"}, which fills "ID = ? AND (…)" in order.
		int count = selectionArgs != null ? selectionArgs.length : 0;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	/**
	 * An item URI narrows the caller's selection to its row id.
	 */
	private static String getSelection(Uri uri, String selection) {
		switch (sUriMatcher.match(uri)) {
		case URI_DIR:
			return selection;
		case URI_ITEM:
			String byId = CatalogTable.ID + " = ?";
			// The caller's clause is wrapped in parentheses so its OR cannot widen the match
			// beyond the row. For example, "a=? OR b=?" becomes "ID = ? AND (a=? OR b=?)".
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		default:
			// Query, update and delete all pass through here, so an unmatched URI throws for each
			// of them.
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
	}
}
