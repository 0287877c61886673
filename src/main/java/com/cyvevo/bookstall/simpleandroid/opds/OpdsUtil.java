/*
 * Stores, edits and removes OPDS catalog entries through the content provider at CONTENT_URI, and
 * builds search URLs and service requests for them. Inserting rejects an empty URL or one already
 * stored. Updating clears a row's search templates and icon when its URL changes. Deleting removes
 * several rows with one OR-joined id filter. tryLoadIconAndSearches sends the catalog id and URL
 * to a service in the same package to fetch the feed. The projection arrays and their *_INDEX
 * constants must keep the same column order.
 */
package com.cyvevo.bookstall.simpleandroid.opds;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class OpdsUtil {
	static final String OPEN_SEARCH = "openSearch";
	static final String TERM_SEARCH = "termSearch";
	static final String ID = "_id";
	static final String URL = "url";
	static final String TITLE = "title";
	static final String PASSWORD = "password";
	static final String LOGIN = "login";
	static final String ICON = "icon";
	static final String DATE = "date";
	static final Uri CONTENT_URI = Uri.parse("content://com.cyvevo.opds.provider.opds_catalog/opds_catalog");
	/**
	 * TITLE is third here, so TITLE_DATA_INDEX is 2; reordering this array requires renumbering
	 * the *_DATA_INDEX constants.
	 */
	static final String[] PROJECTION_DATA = {ID, URL, TITLE, ICON, OPEN_SEARCH, TERM_SEARCH};
	/**
	 * Positions here are the *_SEARCH_INDEX values, so OPEN_SEARCH_SEARCH_INDEX is 1.
	 */
	static final String[] PROJECTION_SEARCH = {ID, OPEN_SEARCH, TERM_SEARCH};
	static final int ID_DATA_INDEX = 0;
	static final int URL_DATA_INDEX = 1;
	static final int TITLE_DATA_INDEX = 2;
	static final int ICON_DATA_INDEX = 3;
	static final int OPEN_SEARCH_DATA_INDEX = 4;
	static final int TERM_SEARCH_DATA_INDEX = 5;
	static final int ID_SEARCH_INDEX = 0;
	static final int OPEN_SEARCH_SEARCH_INDEX = 1;
	static final int TERM_SEARCH_SEARCH_INDEX = 2;
	/**
	 * Action and extras of the request built by tryLoadIconAndSearches, which sets all three
	 * extras.
	 */
	static final String CATALOG_FEED_SERVICE_ACTION = "com.cyvevo.opds.intent.action.CATALOG_FEED_SERVICE";
	static final String CATALOG_FEED_SERVICE_EXTRA_CATALOG_ID = "extra.catalogId";
	static final String CATALOG_FEED_SERVICE_EXTRA_URL = "extra.url"; 
	static final String CATALOG_FEED_SERVICE_EXTRA_FORCE_LOAD = "extra.forceLoad"; 

	static final String EXTRA_CATALOG_IDS = "extra.catalog.ids";
	static final String EXTRA_URLS = "extra.urls";
	static final String EXTRA_OPEN_SEARCH = "extra.openSearch";
	static final String EXTRA_TERM_SEARCH = "extra.termSearch";
	static final String EXTRA_SEARCH_QUERY = "extra.search.query";
	
	
	
	/**
	 * Placeholder in a search template that getSearchRequestUrl replaces with the encoded query.
	 */
	private static final String SEARCH_TERMS = "{searchTerms}"; 
	
	private static final String UTF8 = "utf8";

	private static final String _EQUALS_ = " = ";
	private static final String _OR_ = " OR ";

	
	
	/**
	 * Returns -1 for an empty URL or for a URL that already has a row; otherwise returns the id
	 * parsed from the URI the provider returns for the new row.
	 */
	public static long insertOpdsDirectory(Context context, String curl, String title) {
		long catalogId;
		if (TextUtils.isEmpty(curl)) {
			catalogId = -1;
		} else {
			ContentResolver cr = context.getContentResolver();
			// The URL is passed as a bound selection argument rather than concatenated into the
			// filter.
			Cursor cursor = cr.query(
					CONTENT_URI,
					new String[] {URL},
					URL + _EQUALS_ + "?", new String[] {curl}, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						// The finally block still closes the cursor on this early return.
						return -1;
					}
				} finally {
					cursor.close();
				}
			}
			ContentValues cv = new ContentValues();
			cv.put(URL, curl);
			// An empty title falls back to the URL, so the row always has text to display.
			cv.put(TITLE, TextUtils.isEmpty(title) ? curl : title);
			
			catalogId = ContentUris.parseId(
					cr.insert(
					CONTENT_URI,
					cv));
		}
		return catalogId;
	}
	
	/**
	 * Returns true only when the provider reports exactly one changed row; an empty URL or a null
	 * cursor returns false with no update.
	 */
	public static boolean updateOpdsDirectoryUrlTitle(Context context, long catalogId, String curl, String title) {
		boolean updated = false;
		if (!TextUtils.isEmpty(curl)) {
			ContentResolver cr = context.getContentResolver();
			Uri catalogUri = ContentUris.withAppendedId(CONTENT_URI, catalogId);
			String oldUrl = null;
			Cursor cursor = cr.query(
					catalogUri,
					new String[] {URL},
					null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// If no row matches, oldUrl stays null, and the comparison below treats
						// the URL as changed.
						oldUrl = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
				ContentValues cv = new ContentValues();
				// The stored templates and icon came from the old URL's feed, so they are cleared
				// when the URL differs.
				if (!curl.equals(oldUrl)) {
					cv.put(OPEN_SEARCH, (String)null);
					cv.put(TERM_SEARCH, (String)null);
					cv.put(ICON, (byte[])null);
				}
				cv.put(URL, curl);
				// The title is stored as given, with no fallback to the URL as insertOpdsDirectory
				// uses.
				cv.put(TITLE, title);
				updated = 1 == cr.update(
						catalogUri,
						cv,
						null, null);
			}
		}
		return updated;
	}
	
	public static boolean deleteOpdsDirectories(Context context, Set<Long> catalogIds) {
		boolean deleted = false;
		if (catalogIds != null && !catalogIds.isEmpty()) {
			StringBuilder deleteWhere = new StringBuilder();
			for (long catalogId : catalogIds) {
				if (deleteWhere.length() > 0) {
					deleteWhere.append(_OR_);
				}
				// For ids {3, 7} the filter becomes "_id = 3 OR _id = 7"; ids are numbers, so they
				// are appended directly.
				deleteWhere.append(ID).append(_EQUALS_).append(catalogId);
			}
			if (deleteWhere.length() > 0) {
				// True when at least one row was removed.
				deleted = context.getContentResolver().delete(
						CONTENT_URI,
						deleteWhere.toString(),
						null) > 0;
			}
		}
		return deleted;
	}
	
	public static void tryLoadIconAndSearches(Context context, long catalogId, String curl) {
		Intent srvIntent = new Intent(CATALOG_FEED_SERVICE_ACTION);    			
		srvIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limiting the intent to this app's package makes only its own service receive the
		// request.
		srvIntent.setPackage(context.getPackageName());
		srvIntent.putExtra(CATALOG_FEED_SERVICE_EXTRA_CATALOG_ID, catalogId);
		srvIntent.putExtra(CATALOG_FEED_SERVICE_EXTRA_URL, curl); 
		srvIntent.putExtra(CATALOG_FEED_SERVICE_EXTRA_FORCE_LOAD, true); 
		try {
			context.startService(srvIntent);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null if either argument is null. Example: template "search?q={searchTerms}" with
	 * query "war and peace" gives "search?q=war+and+peace". Every occurrence of the placeholder is
	 * replaced.
	 */
	static String getSearchRequestUrl(String searchTemplate, String searchQuery) {
    	String searchUrl = null;
		if (searchTemplate != null && searchQuery != null) {
			try {
				searchUrl = searchTemplate.replace(SEARCH_TERMS, URLEncoder.encode(
						searchQuery, UTF8));
			} catch (UnsupportedEncodingException e) {
				// If the charset is rejected, the query is inserted without encoding.
				searchUrl = searchTemplate.replace(SEARCH_TERMS, searchQuery);
			}
		}
		return searchUrl;
    }
}
