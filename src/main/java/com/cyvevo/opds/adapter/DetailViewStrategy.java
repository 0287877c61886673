/*
 * Builds and fills the detailed row layouts for book and feed entries. newBookView and newFeedView
 * inflate a layout, look up its child views once and store them in a ViewHolder tag. The matching
 * bind method reads that tag and copies cursor columns into the views. The adapter's host flag
 * decides whether a host line is filled, and its image loader flag decides whether a thumbnail URI
 * is passed on.
 */
package com.cyvevo.opds.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvevo.opds.R;

public class DetailViewStrategy extends BaseEntryViewStrategy {

	/**
	 * The ViewHolder caches child lookups so binding a recycled row skips findViewById. The host
	 * field stays null unless the adapter was in host mode when the row was created.
	 */
	private class ViewHolder {
		ImageView thumbnail;
		TextView subtitle;
		TextView title;
		TextView categories;
		TextView format;
		TextView price;
		TextView host;
	}

	public DetailViewStrategy(EntryCursorAdapter adapter) {
		super(adapter);
	}

	@Override
	protected View newBookView(Context context, Cursor cursor) {
		ViewHolder holder = new ViewHolder();
		View bookView = LayoutInflater.from(context).inflate(R.layout.opds_detail_book_item, null);
		holder.thumbnail = (ImageView) bookView.findViewById(R.id.opds_thumbnail);
		holder.title = (TextView) bookView.findViewById(R.id.opds_title);
		holder.subtitle = (TextView) bookView.findViewById(R.id.opds_subtitle);
		holder.categories = (TextView) bookView.findViewById(R.id.opds_category);
		holder.format = (TextView) bookView.findViewById(R.id.opds_format);
		holder.price = (TextView) bookView.findViewById(R.id.opds_price);
		// The host view is looked up and made visible only in host mode. bindBookView checks the
		// same flag before writing to it.
		if (adapter.withHost()) {
			holder.host = (TextView) bookView.findViewById(R.id.opds_host);
			holder.host.setVisibility(View.VISIBLE);
		}
		bookView.setTag(holder);
		return bookView;
	}

	@Override
	protected View newFeedView(Context context, Cursor cursor) {
		ViewHolder holder = new ViewHolder();
		View feedView = LayoutInflater.from(context).inflate(R.layout.opds_detail_feed_item, null);
		holder.thumbnail = (ImageView) feedView.findViewById(R.id.opds_thumbnail);
		holder.title = (TextView) feedView.findViewById(R.id.opds_title);
		holder.subtitle = (TextView) feedView.findViewById(R.id.opds_subtitle);
		if (adapter.withHost()) {
			holder.host = (TextView) feedView.findViewById(R.id.opds_host);
			holder.host.setVisibility(View.VISIBLE);
		}
		feedView.setTag(holder);
		return feedView;
	}

	@Override
	protected void bindBookView(View view, Context context, Cursor cursor) {
		// The tag must be the ViewHolder set in newBookView, so the view has to come from this
		// strategy's create method.
		ViewHolder holder = (ViewHolder) view.getTag();
		setTextWithTags(holder.title, cursor, EntryCursorAdapter.TITLE_INDEX, EntryCursorAdapter.TITLE_TAG_CONTAINS_INDEX);
		holder.subtitle.setText(cursor.getString(EntryCursorAdapter.AUTHORS_INDEX));
		holder.categories.setText(cursor.getString(EntryCursorAdapter.CATEGORIES_INDEX));
		holder.format.setText(cursor.getString(EntryCursorAdapter.MIMETYPE_FORMATS_INDEX));
		holder.price.setText(cursor.getString(EntryCursorAdapter.PRICE_INDEX));
		if (adapter.withHost()) {
			holder.host.setText(cursor.getString(EntryCursorAdapter.HOST_INDEX));
		}

		// When image loading is off the URI is replaced by null, so no remote image is fetched.
		// Book rows use the loader's default display options.
		String imageUri = cursor.getString(EntryCursorAdapter.THUMBNAIL_INDEX);
		if (!adapter.isImageLoaderEnabled()) {
			imageUri = null;
		}
		ImageLoader.getInstance().displayImage(imageUri, holder.thumbnail);
	}

	@Override
	protected void bindFeedView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		setTextWithTags(holder.title, cursor, EntryCursorAdapter.TITLE_INDEX, EntryCursorAdapter.TITLE_TAG_CONTAINS_INDEX);
		// Feed rows take their subtitle from the content column with its tag flag. Book rows take
		// it from the plain authors column instead.
		setTextWithTags(holder.subtitle, cursor, EntryCursorAdapter.CONTENT_INDEX, EntryCursorAdapter.CONTENT_TAG_CONTAINS_INDEX);
		if (adapter.withHost()) {
			holder.host.setText(cursor.getString(EntryCursorAdapter.HOST_INDEX));
		}

		String imageUri = cursor.getString(EntryCursorAdapter.THUMBNAIL_INDEX);
		if (!adapter.isImageLoaderEnabled()) {
			imageUri = null;
		}
		// With a null URI, the feed options show the opds_ic_folder empty-URI image in place of a
		// thumbnail.
		ImageLoader.getInstance().displayImage(imageUri, holder.thumbnail, feedDisplayImageOptions);
	}

}
