/*
 * Defines the SQLite schema for OPDS catalog data. Five nested classes each hold a table name, its
 * column-name constants, a content URI built from the shared authority, and the create statement
 * that its onCreate runs. Rows refer to one another through the underscore-prefixed id columns
 * (catalog, page, feed, entry), which are plain integers that default to -1. Callers use these
 * same constants for queries and inserts, so changing a constant's string changes the column name
 * the code expects, and tables already created keep the old name.
 */
package com.cyvevo.opds.db.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.LinkType;

public class DataTables {
	public static final String AUTHORITY = "com.cyvevo.opds.provider.opds_data";
	/**
	 * Holds the content URIs of all five tables, in the order Link, Category, Entry, Feed, Page.
	 * Each is built as the content scheme, then AUTHORITY, a slash and the table's TABLE_NAME.
	 */
	public static final Uri[] CONTENT_URIS = {
		Link.CONTENT_URI, Category.CONTENT_URI, Entry.CONTENT_URI, Feed.CONTENT_URI,
		Page.CONTENT_URI
	};
	
	public static final class Page {
		public static final String TABLE_NAME = "Page";
		
		/**
		 * The column is named _id, the name Android cursor adapters expect, and is created as an
		 * autoincrement primary key.
		 */
		public static final String ID = "_id";
		public static final String URL = "url";
		public static final String NEXT = "next";
		
		/**
		 * These owner ids have no foreign-key constraint. When an insert gives no value they hold
		 * -1, which no autoincrement _id can equal.
		 */
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _PAGE_ID = "_pageId";
		public static final String STATE = "state";
		
		/**
		 * These are the values for the STATE column. A page inserted without a state starts at
		 * STATE_IDLE, because the column defaults to 0.
		 */
		public static final int STATE_IDLE = 0;
		public static final int STATE_PREPARED = 1;
		public static final int STATE_STARTED = 2;
		public static final int STATE_COMPLETED = 3;
		public static final int STATE_FAILED = 4;
		public static final int STATE_UNAUTORIZED = 5;
		
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		private static final String CREATE_TABLE = "create table " + TABLE_NAME
				+ " (" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + URL
				+ " TEXT, " + NEXT + " INTEGER DEFAULT 0, " + _CATALOG_ID
				+ " INTEGER DEFAULT -1, " + _PAGE_ID
				+ " INTEGER DEFAULT -1, " + STATE
				+ " INTEGER DEFAULT 0);";

		/**
		 * Runs the create statement. The SQL has no IF NOT EXISTS clause, so calling this when the
		 * table already exists makes execSQL throw an SQLException.
		 */
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
	public static final class Entry {
		public static final String TABLE_NAME = "Entry";
		
		public static final String ID = "_id";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		public static final String CONTENT = "content";
		public static final String CONTENT_TAG_CONTAINS = "contentTagContains";
		public static final String THUMBNAIL = "thumbnail";
		public static final String IMAGE = "image";
		public static final String HOST = "host";
		public static final String LANGUAGE = "language";
		public static final String RIGHTS = "rights";
		public static final String CONTRIBUTOR = "contributor";		
		public static final String PUBLISHED = "publicshed";
		public static final String ISSUED = "issued";
		public static final String KIND = "kind";
		public static final String AUTHORS = "authors";
		public static final String INFO_FORMATS = "infoFormats";
		public static final String MIME_TYPE_FORMATS = "mimeTypeFormats";
		public static final String ISBNS = "isbns";
		public static final String EXTENTS = "extents";
		public static final String CATEGORIES = "categories";
		public static final String PRICE = "price";
		
		/**
		 * These are the values for the KIND column. The column defaults to -1, so an entry
		 * inserted without a kind reads back as KIND_NONE.
		 */
		public static final int KIND_NONE = -1;
		public static final int KIND_FEED = 0;
		public static final int KIND_BOOK = 1;
		
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _FEED_ID = "_feedId";
		public static final String _PAGE_ID = "_pageId";
		
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		/**
		 * Multi-valued fields such as authors, formats, ISBNs, extents and categories each occupy
		 * a single TEXT cell rather than a separate table.
		 */
		private static final String CREATE_TABLE = "create table " + 
				TABLE_NAME + " (" +
				ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TITLE + " TEXT, " +
				TITLE_TAG_CONTAINS + " INTEGER DEFAULT 0, " +
				CONTENT + " TEXT, " +
				CONTENT_TAG_CONTAINS + " INTEGER DEFAULT 0, " +
				THUMBNAIL + " TEXT, " +
				IMAGE + " TEXT, " +
				HOST + " TEXT, " +
				LANGUAGE + " TEXT, " +
				RIGHTS + " TEXT, " +
				CONTRIBUTOR + " TEXT, " +
				PUBLISHED + " TEXT, " +
				ISSUED + " TEXT, " +
				KIND + " INTEGER DEFAULT -1, " +
				AUTHORS + " TEXT, " +
				INFO_FORMATS + " TEXT, " +
				MIME_TYPE_FORMATS + " TEXT, " +
				ISBNS + " TEXT, " +
				EXTENTS + " TEXT, " +
				CATEGORIES + " TEXT, " +
				PRICE + " TEXT, " +
				_CATALOG_ID + " INTEGER DEFAULT -1, " + 
				_FEED_ID + " INTEGER DEFAULT -1, " +
				_PAGE_ID + " INTEGER DEFAULT -1);";

		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
	public static final class Category {
		public static final String TABLE_NAME = "Category";
		
		public static final String ID = "_id";
		public static final String LABEL = "label";
		public static final String TERM = "term";
		
		/**
		 * A category row can point at an entry, at a page, or at both; any id left unset stays -1.
		 */
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";
		
		
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		private static final String CREATE_TABLE = "create table " + TABLE_NAME
				+ " (" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + LABEL + " TEXT, "
				+ TERM + " TEXT, " + _ENTRY_ID
				+ " INTEGER DEFAULT -1, " + _PAGE_ID
				+ " INTEGER DEFAULT -1);";

		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
	public static final class Feed {
		public static final String TABLE_NAME = "Feed";
		
		public static final String ID = "_id";
		public static final String URL = "url";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		
		public static final String _PAGE_ID = "_pageId";
		
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		private static final String CREATE_TABLE = "create table " + TABLE_NAME
				+ " (" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + URL + " TEXT, "
				+ TITLE + " TEXT, " + TITLE_TAG_CONTAINS
				+ " INTEGER DEFAULT 0, " + _PAGE_ID
				+ " INTEGER DEFAULT -1);";

		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
	public static final class Link {
		public static final String TABLE_NAME = "Link";
		
		public static final String ID = "_id";
		public static final String HREF = "href";
		public static final String HREF_TYPE = "hrefType";
		public static final String LINK_TYPE = "linkType";
		public static final String DATA_TYPE = "dataType";
		public static final String TITLE = "title";
		public static final String FACET_GROUP = "facetGroup";
		public static final String PRICES = "prices";
		
		/**
		 * A link can hang off a feed, an entry or a page; the id columns a row does not use stay
		 * -1.
		 */
		public static final String _FEED_ID = "_feedId";
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";
		
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		/**
		 * The enum defaults are written as ordinals when the table is created. Reordering the
		 * HrefType or LinkType constants would therefore change what the integers already stored
		 * mean.
		 */
		private static final String CREATE_TABLE = "create table " + TABLE_NAME
				+ " (" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + HREF + " TEXT, "
				+ HREF_TYPE + " INTEGER DEFAULT " 
				+ HrefType.EMPTY.ordinal() + ", " 
				+ LINK_TYPE + " INTEGER DEFAULT " 
				+ LinkType.UNKNOWN.ordinal() + ", " + DATA_TYPE 
				+ " TEXT, " + TITLE + " TEXT, " + FACET_GROUP 
				+ " TEXT, " + PRICES + " TEXT, " + _FEED_ID
				+ " INTEGER DEFAULT -1, " + _ENTRY_ID
				+ " INTEGER DEFAULT -1, " + _PAGE_ID
				+ " INTEGER DEFAULT -1);";

		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
}
