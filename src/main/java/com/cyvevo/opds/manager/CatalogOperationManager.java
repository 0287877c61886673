/*
 * Reads and writes the login and password columns of one catalog row, found by appending the
 * catalog id to the catalog table URI. After release the context is null, so every later call
 * throws NullPointerException.
 */
package com.cyvevo.opds.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvevo.opds.db.catalog.CatalogTable;

public class CatalogOperationManager implements ICatalogOperationManager {
	private static final String[] LOGIN_PROJECTION = new String[] { "login" }; 
	private static final String[] PASSWORD_PROJECTION = new String[] { "password" };

	private Context mContext;

	public CatalogOperationManager(Context context) {
		mContext = context;
	}

	public void release() {
		mContext = null;
	}

	@Override
	public String getLogin(long catalogId) {
		return query(LOGIN_PROJECTION, catalogId);
	}

	@Override
	public String getPassword(long catalogId) {
		return query(PASSWORD_PROJECTION, catalogId);
	}

	@Override
	public void updateLoginPassword(long catalogId, String login, String password) {
		Uri uri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
		ContentValues values = new ContentValues();
		values.put("login", login);
		values.put("password", password);
		mContext.getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Returns the first column of the first row, or null when the provider gives no cursor or no
	 * row; the finally block closes the cursor even on the early return.
	 */
	private String query(String[] projection, long catalogId) {
		String result = null;
		Uri uri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
		Cursor c = mContext.getContentResolver().query(uri, projection, null, null, null);
		if (null != c) {
			try {
				if (c.moveToFirst()) {
					return c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		return result;
	}
}
