/*
 * Holds what the list row strategies called by EntryCursorAdapter share: feed image options, the
 * owning adapter, and a cursor-to-TextView helper. Subclasses create and bind rows for the two
 * entry kinds.
 */
package com.cyvevo.opds.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvevo.opds.R;
import com.cyvevo.opds.util.Util;

abstract class BaseEntryViewStrategy {

	/**
	 * Feed thumbnails show the opds_ic_folder drawable while loading and when the URI is null or
	 * empty. They are cached in memory only, and a recycled view's old image is cleared first.
	 */
	protected static final DisplayImageOptions feedDisplayImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.opds_ic_folder).showImageForEmptyUri(R.drawable.opds_ic_folder)
		.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(false).decodingOptions(new BitmapFactory.Options())
		.build();

	protected EntryCursorAdapter adapter;

	public BaseEntryViewStrategy(EntryCursorAdapter adapter) {
		this.adapter = adapter;
	}

	protected abstract View newBookView(Context context, Cursor cursor);

	protected abstract View newFeedView(Context context, Cursor cursor);

	protected abstract void bindBookView(View view, Context context, Cursor cursor);

	protected abstract void bindFeedView(View view, Context context, Cursor cursor);

	/**
	 * A null or empty string is set unchanged; otherwise the tag flag is true only when the int
	 * column is above 0, so 0 and negative values count as false.
	 */
	protected void setTextWithTags(TextView textView, Cursor cursor, int textIndex, int textWithTagIndex) {
		String text = cursor.getString(textIndex);
		if (!TextUtils.isEmpty(text)) {
			textView.setText(Util.formatTextWithTags(text, cursor.getInt(textWithTagIndex) > 0));
		} else {
			textView.setText(text);
		}
	}

}
