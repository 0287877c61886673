/*
 * Feeds entry rows from a cursor into a list, choosing a book or feed layout per row from the kind
 * column and handing creation and binding to a pluggable view strategy. It also holds two display
 * settings the strategies read. One is the host flag. The other is an image-loading flag derived
 * from a permission string and the active network type, recomputed whenever either changes.
 */
package com.cyvevo.opds.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.opds.util.Util;

public final class EntryCursorAdapter extends CursorAdapter {

	/**
	 * The column order must match the *_INDEX constants below, because every read is positional.
	 * For example, getInt(1) reads "kind".
	 */
	public static final String[] PROJECTION = new String[] {
		"_id", "kind", "title", "titleTagContains", "content", "contentTagContains",
		"host", "authors", "categories", "mimeTypeFormats", "price", "thumbnail",
		"_catalogId"
	};

	public static final int KIND_FEED = 0;
	public static final int KIND_BOOK = 1;

	private static final int KIND_COUNT = 2;

	public static final int ID_INDEX = 0;
	public static final int KIND_INDEX = 1;
	public static final int TITLE_INDEX = 2;
	public static final int TITLE_TAG_CONTAINS_INDEX = 3;
	public static final int CONTENT_INDEX = 4;
	public static final int CONTENT_TAG_CONTAINS_INDEX = 5;
	public static final int HOST_INDEX = 6;
	public static final int AUTHORS_INDEX = 7;
	public static final int CATEGORIES_INDEX = 8;
	public static final int MIMETYPE_FORMATS_INDEX = 9;
	public static final int PRICE_INDEX = 10;
	public static final int THUMBNAIL_INDEX = 11;
	public static final int CATALOG_INDEX = 12;

	/**
	 * For pageId 5 this returns "_pageId = 5 AND kind != -1". The id is concatenated into the
	 * text, not bound as an argument.
	 */
	public static final String getSelection(int pageId) {
		return "_pageId = " + pageId + " AND kind != -1";
	}

	private BaseEntryViewStrategy mEntryViewStrategy;
	private String mImageLoaderPermission;
	/**
	 * Recomputed by checkActiveNetwork each time the permission or network type actually changes.
	 */
	boolean mImageLoaderEnabled; //package local

	private int mActiveNetworkType = -1;

	private boolean mWithHost;

	public EntryCursorAdapter(Context context, String imageLoaderPermission, int activeNetworkType, boolean withHost) {
		super(context, null, 0);
		mImageLoaderPermission = imageLoaderPermission;
		mActiveNetworkType = activeNetworkType;
		// It runs after the super constructor, so mContext is already set when the network is
		// checked.
		checkActiveNetwork();
		mWithHost = withHost;
	}

	public void setImageLoaderPermission(String imageLoaderPermission) {
		// A null argument throws NullPointerException here. An unchanged value skips the
		// recomputation.
		if (!imageLoaderPermission.equals(mImageLoaderPermission)) {
			mImageLoaderPermission = imageLoaderPermission;
			checkActiveNetwork();
		}
	}

	public void setActiveNetworkType(int activeNetworkType) {
		if (mActiveNetworkType != activeNetworkType) {
			mActiveNetworkType = activeNetworkType;
			checkActiveNetwork();
		}
	}

	/**
	 * "none" disables loading and "all" enables it. Any other value, null included, enables it
	 * only when the active network type equals TYPE_WIFI.
	 */
	private void checkActiveNetwork() {
		if ("none".equals(mImageLoaderPermission)) {
			mImageLoaderEnabled = false;
		} else if ("all".equals(mImageLoaderPermission)) {
			mImageLoaderEnabled = true;
		} else {
			mImageLoaderEnabled = ConnectivityManager.TYPE_WIFI == Util.getActiveNetworkType(mContext);
		}
	}

	public boolean isImageLoaderEnabled() {
		return mImageLoaderEnabled;
	}

	public void setWithHost(boolean withHost) {
		mWithHost = withHost;
	}

	public boolean withHost() {
		return mWithHost;
	}

	public void setEntryViewStrategy(BaseEntryViewStrategy entryViewStrategy) {
		// A null strategy or the current one is ignored. The list is redrawn only when a cursor is
		// attached.
		if (entryViewStrategy != null && mEntryViewStrategy != entryViewStrategy) {
			mEntryViewStrategy = entryViewStrategy;
			if (getCursor() != null) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		// newView and bindView call the strategy without a null check, so one must be set before
		// rows are shown.
		switch (getItemViewType(cursor)) {
		case KIND_FEED:
			view = mEntryViewStrategy.newFeedView(context, cursor);
			break;
		case KIND_BOOK:
			view = mEntryViewStrategy.newBookView(context, cursor);
			break;
		default:
			throw new IllegalStateException();
		}
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		switch (getItemViewType(cursor)) {
		case KIND_FEED:
			mEntryViewStrategy.bindFeedView(view, context, cursor);
			break;
		case KIND_BOOK:
			mEntryViewStrategy.bindBookView(view, context, cursor);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public int getViewTypeCount() {
		return KIND_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the adapter's cursor to position and returns it, so later
		// reads see that row.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	public int getItemViewType(Cursor cursor) {
		// Only kind 0 is a feed. Any other value, for example 1 or 7, is rendered as a book.
		return cursor.getInt(KIND_INDEX) == KIND_FEED ? KIND_FEED : KIND_BOOK;
	}

	public long getItemCatalogId(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getLong(CATALOG_INDEX);
	}

}
