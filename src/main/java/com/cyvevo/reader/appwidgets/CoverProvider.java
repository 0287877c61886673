/*
 * Builds and resolves content URIs for cover images. getUriForBookCover puts the size string and
 * the file's bare name into the path. openFile checks those two segments and opens the matching
 * file from the private folder read-only, so another process can read it through the descriptor.
 * Inserts, deletes and updates throw.
 */
package com.cyvevo.reader.appwidgets;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cyvevo.books.dataholder.CoverSizes;

/**
 * Serves the widget covers (PNG files in the app's "appwidgets_thumbs" folder) read-only to the
 * launcher. URI: content://AUTHORITY/&lt;w-h&gt;/&lt;file name&gt;.
 */
public class CoverProvider extends ContentProvider {
	public static final String AUTHORITY = "ch.garrebex.reader.appwidgets.covers";

	/**
	 * Only the file name of coverPath is kept, so openFile finds the file only if it lies in the
	 * covers folder.
	 */
	public static Uri getUriForBookCover(CoverSizes coverSizes, String coverPath) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY)
				.appendPath(coverSizes.toPartUriString())
				.appendPath(new File(coverPath).getName()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// A mode other than "r", a path without exactly two segments, or a first segment that
		// CoverSizes.fromString rejects gives FileNotFoundException. ParcelFileDescriptor.open
		// throws the same for a missing file.
		if (!"r".equals(mode) || uri.getPathSegments().size() != 2
				|| CoverSizes.fromString(uri.getPathSegments().get(0)) == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// Only the name is taken from the URI, so nothing outside the covers folder is served.
		File dir = getContext().getDir("appwidgets_thumbs", Context.MODE_PRIVATE);
		File file = new File(dir, new File(uri.getLastPathSegment()).getName());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is reported as PNG, without looking at the file.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
