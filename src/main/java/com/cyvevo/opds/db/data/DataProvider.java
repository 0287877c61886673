/*
 * Exposes the Page, Feed, Entry, Category and Link tables of the data database through content
 * URIs. Each URI is matched to a code: codes below 100 address one row by id, and those from 100
 * up address a whole table. getNormalTableName maps both codes of a pair to one table. Writes
 * begin and commit their own immediate transaction and notify observers only when flagged.
 * applyBatch instead wraps every operation in one outer transaction. All methods share the mDb
 * field.
 */
package com.cyvevo.opds.db.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {

	/**
	 * No match returns -1, which is below 100. An unmatched URI therefore takes the item path and
	 * then fails in getNormalTableName with IllegalArgumentException.
	 */
	static final UriMatcher sUriMatcher = new UriMatcher(-1);
	/**
	 * Item codes are all below 100 and directory codes are 100 or above. Every method tells the
	 * two apart by that split.
	 */
	private static final int URI_GROUP_DIR = 100;
	private static final int URI_GROUP_ITEM = 50;
	private static final int URI_FEED_DIR = 101;
	private static final int URI_FEED_ITEM = 51;
	private static final int URI_ENTRY_DIR = 102;
	private static final int URI_ENTRY_ITEM = 52;
	private static final int URI_CATEGORY_DIR = 104;
	private static final int URI_CATEGORY_ITEM = 54;
	private static final int URI_LINK_DIR = 106;
	private static final int URI_LINK_ITEM = 56;

	private static final String _AND_ = " AND ";
	private static final String _EQUALS_ = " = ";

	public static final String TRANSACTION = "transaction";

	private static final String BEGIN_IMMEDIATE_TRANSACTION = "begin immediate transaction";
	private static final String COMMIT_IMMEDIATE_TRANSACTION = "commit transaction";
	private static final String ROLLBACK_TRANSACTION = "rollback transaction";
	private static final String PRAGMA_SYNCHRONOUS_OFF = "PRAGMA synchronous=OFF";

	static {
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Page", URI_GROUP_DIR);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Page/#", URI_GROUP_ITEM);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Feed", URI_FEED_DIR);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Feed/#", URI_FEED_ITEM);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Entry", URI_ENTRY_DIR);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Entry/#", URI_ENTRY_ITEM);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Category", URI_CATEGORY_DIR);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Category/#", URI_CATEGORY_ITEM);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Link", URI_LINK_DIR);
		sUriMatcher.addURI("com.cyvevo.opds.provider.opds_data", "Link/#", URI_LINK_ITEM);
	}

	private DataDatabaseHelper mDatabaseHelper;
	/**
	 * Reassigned on every call and shared by all methods, including the rollback paths.
	 */
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new DataDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] whereArgs, String sortOrder) {
		String id;
		StringBuilder where = new StringBuilder();
		int matchValue = sUriMatcher.match(uri);
		// Item URIs put the id before any caller selection, for example "_id = 5 AND (kind != -1)".
		if (matchValue < 100) {
			id = uri.getLastPathSegment();
			where.append("_id").append(_EQUALS_).append(id);
			if (!TextUtils.isEmpty(selection)) {
				where.append(_AND_);
				where.append('(').append(selection).append(')');
			}
		} else {
			if (!TextUtils.isEmpty(selection)) {
				where.append(selection);
			}
		}
		// Reads also open the writable database and turn off locking and synchronous disk writes,
		// just as the flagged writes do.
		mDb = mDatabaseHelper.getWritableDatabase();
		mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		// The whereArgs are not passed to the query, so a selection must carry its values as
		// literals.
		Cursor c = mDb.query(getNormalTableName(matchValue), projection, where.length() > 0 ? where.toString() : null, null, null, null, sortOrder);
		// non-null args only flag that the cursor should watch the uri
		if (whereArgs != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int matchValue = sUriMatcher.match(uri);
		// Item URIs are refused, and so are unmatched ones, since -1 is also below 100.
		if (matchValue < 100) {
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		mDb = mDatabaseHelper.getWritableDatabase();

		// The flag key is removed before the insert so it is not written as a column.
		boolean transaction = values.containsKey(TRANSACTION);
		if (transaction) {
			values.remove(TRANSACTION);
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}

		// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in "/-1", for
		// example "Entry/-1".
		long id = mDb.insert(getNormalTableName(matchValue), null, values);

		// Observers are notified only in transaction mode. Unflagged inserts change the table
		// silently.
		if (transaction) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] whereArgs) {

		StringBuilder where = new StringBuilder();

		String id;
		int matchValue = sUriMatcher.match(uri);
		if (matchValue < 100) {
			id = uri.getLastPathSegment();
			where.append("_id").append(_EQUALS_).append(id);
			if (!TextUtils.isEmpty(selection)) {
				where.append(_AND_);
				where.append('(').append(selection).append(')');
			}
		} else {
			if (!TextUtils.isEmpty(selection)) {
				where.append(selection);
			}
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		// Non-null whereArgs also flag that the change is wrapped in its own transaction and
		// observers are notified.
		if (whereArgs != null) {
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}

		int count;
		try {
			// Here whereArgs are bound, so "?" placeholders in the caller's selection are filled.
			// An item id is inserted as a literal.
			count = mDb.update(getNormalTableName(matchValue), values, where.length() > 0 ? where.toString() : null, whereArgs);
		} catch (RuntimeException e) {
			// Rolled back only when this call began the transaction, then the exception is
			// rethrown.
			if (whereArgs != null) {
				mDb.execSQL(ROLLBACK_TRANSACTION);
			}
			throw e;
		}

		if (whereArgs != null) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] whereArgs) {

		StringBuilder where = new StringBuilder();

		String id;
		int matchValue = sUriMatcher.match(uri);
		if (matchValue < 100) {
			id = uri.getLastPathSegment();
			where.append("_id").append(_EQUALS_).append(id);
			if (!TextUtils.isEmpty(selection)) {
				where.append(_AND_);
				where.append('(').append(selection).append(')');
			}
		} else {
			if (!TextUtils.isEmpty(selection)) {
				where.append(selection);
			}
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		if (whereArgs != null) {
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}

		int count;
		try {
			// Unlike update, the whereArgs are not bound here; they serve only as the transaction
			// flag.
			count = mDb.delete(getNormalTableName(matchValue), where.length() > 0 ? where.toString() : null, null);
		} catch (RuntimeException e) {
			if (whereArgs != null) {
				mDb.execSQL(ROLLBACK_TRANSACTION);
			}
			throw e;
		}

		if (whereArgs != null) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

		// Runs the whole batch in one immediate transaction. Single operations inside it must not
		// pass their own flag, or they would start a nested BEGIN. A failing operation throws
		// before the COMMIT and the transaction is rolled back.
		mDb = mDatabaseHelper.getWritableDatabase();
		mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);

		final ContentProviderResult[] result;
		boolean committed = false;
		try {
			// super.applyBatch runs each operation through this provider's insert, update and
			// delete methods.
			result = super.applyBatch(operations);

			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			committed = true;
		} finally {
			if (!committed) {
				mDb.execSQL(ROLLBACK_TRANSACTION);
			}
		}

		return result;
	}

	/**
	 * Both codes of a pair map to the same table, for example 102 and 52 both give "Entry".
	 */
	private String getNormalTableName(int matchValue) {
		String table;
		switch (matchValue) {
		case URI_GROUP_DIR:
		case URI_GROUP_ITEM:
			table = "Page";
			break;
		case URI_FEED_DIR:
		case URI_FEED_ITEM:
			table = "Feed";
			break;
		case URI_ENTRY_DIR:
		case URI_ENTRY_ITEM:
			table = "Entry";
			break;
		case URI_CATEGORY_DIR:
		case URI_CATEGORY_ITEM:
			table = "Category";
			break;
		case URI_LINK_DIR:
		case URI_LINK_ITEM:
			table = "Link";
			break;
		default:
			throw new IllegalArgumentException("Wrong match: " + matchValue);
		}
		return table;
	}

}
