/*
 * Opens the data database and creates or upgrades its five tables by delegating to the matching
 * DataTables classes.
 */
package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "opds_data";

	private static final int DB_VERSION = 1;

	public DataDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created in a fixed order, Page first and Link last. onUpgrade visits them in
		// the same order.
		DataTables.Page.onCreate(db);
		DataTables.Feed.onCreate(db);
		DataTables.Entry.onCreate(db);
		DataTables.Category.onCreate(db);
		DataTables.Link.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DataTables.Page.onUpgrade(db, oldVersion, newVersion);
		DataTables.Feed.onUpgrade(db, oldVersion, newVersion);
		DataTables.Entry.onUpgrade(db, oldVersion, newVersion);
		DataTables.Category.onUpgrade(db, oldVersion, newVersion);
		DataTables.Link.onUpgrade(db, oldVersion, newVersion);
	}

}
