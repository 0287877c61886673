/*
 * Declares page-scoped data access: a query, inserting feeds, entries and URL rows, updating a
 * URL's state, and deleting a page's data, each tagged with a page id. EMPTY_SELECTION_ARGS is a
 * shared zero-length argument array.
 */
package com.cyvevo.opds.manager;

import android.database.Cursor;
import android.net.Uri;

import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;

public interface IDataOperationManager {
    public static final String[] EMPTY_SELECTION_ARGS = new String[0];

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int pageId);

    public int insertFeed(Feed feed, int pageId);
    public void insertEntry(Entry entry, int pageId);
    public void insertUrlsToPage(String[] urls, long[] catalogIds, boolean isMain, int pageId, boolean state);
    public void updateStateToPage(String url, int pageId, int state);

    public void deleteDataByPageId(int pageId);
}
