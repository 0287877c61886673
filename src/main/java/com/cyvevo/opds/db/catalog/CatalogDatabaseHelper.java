/*
 * Opens the single-table catalog database and hands table creation and upgrades to CatalogTable.
 */
package com.cyvevo.opds.db.catalog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CatalogDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "opds_catalog";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DB_VERSION = 1;

	public CatalogDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CatalogTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CatalogTable.onUpgrade(db, oldVersion, newVersion);
	}

}
