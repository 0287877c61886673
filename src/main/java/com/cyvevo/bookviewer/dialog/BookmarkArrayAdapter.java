/*
 * Lists a document's bookmarks as rows of a list view. The constructor fills the adapter from the
 * document held by the reader activity's frame, and reload() can refill it later. Each row view is
 * inflated once and then reused, and getView() sets its icon, background color, image and four
 * text fields on every call, hiding any field whose value is absent.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;

import java.text.SimpleDateFormat;
import java.util.Date;

class BookmarkArrayAdapter extends ArrayAdapter<BookmarkItem> {

	public BookmarkArrayAdapter(ReaderActivity ract) {
		super(ract, R.layout.bookmark_item_row);
		Document doc = ract.frame.jdev.getDocument();
		reload(doc);
	}

	/**
	 * Clears the list, loads each bookmark of the document and keeps only those that are neither
	 * deleted nor temporary. It then clears the document's bookmarks_modified flag before asking
	 * the list to redraw.
	 */
	void reload(Document doc) {
		clear();
		for (BookmarkItem bm: doc.getBookmarks()) {
			bm.load();
			if (!bm.isDeleted() && !bm.isTemporary())
				add(bm);
		}
		doc.bookmarks_modified = false;
		notifyDataSetChanged();
	}

	/**
	 * Gives each newly inflated row its own opaque white ColorDrawable, so getView() later
	 * recolors that row's background rather than the layout's own background.
	 */
	private Drawable makeDrawable() {
		return new ColorDrawable(0xFFFFFFFF);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkItem bm = getItem(position);
		String  bm_note  = bm.getNote();
		BookmarkColor bm_color = bm.getColor();
		BookmarkIcon bm_icon   = bm.getIcon();
		String  bm_text  = bm.getText();
		float   bm_pageno = bm.getPageNo();
		long bm_time = bm.getTime();
		Bitmap  bm_image = bm.getImage();
		
		// A recycled row keeps whatever the previous bookmark set on it, so every field below is
		// written on each call, including clearing the icon and hiding empty texts.
		View row = convertView;
		if (row == null) {
			Activity ract = (Activity) getContext();
			LayoutInflater infl = ract.getLayoutInflater();
			row = infl.inflate(R.layout.bookmark_item_row, parent, false);
			row.setBackgroundDrawable(makeDrawable());
		}
		if (bm_icon != null && bm_icon != BookmarkIcon.NONE)
			((ImageView)row.findViewById(R.id.bookmark_icon)).setImageResource(bm_icon.icon_id());
		else
			((ImageView)row.findViewById(R.id.bookmark_icon)).setImageDrawable(null);

		// Color 0 is fully transparent, so a bookmark whose color is null or NONE gets no tint. A
		// shape or gradient background is recolored in place; any other background is replaced by
		// a plain color.
		int bg_color = 0;
		if (bm_color != null && bm_color != BookmarkColor.NONE)
			bg_color = bm_color.background_color();
		Drawable background = row.getBackground();
		if (background instanceof ShapeDrawable)
			((ShapeDrawable) background).getPaint().setColor(bg_color);
		else if (background instanceof GradientDrawable)
			((GradientDrawable) background).setColor(bg_color);
		else
			row.setBackgroundColor(bg_color);

		setImageAndVisibility(row, R.id.bookmark_image, bm_image);
		// A null color gives black note text, otherwise the color's own text color.
		// setTextAndVisibility applies a color only when its alpha byte is nonzero, so passing 0
		// for the other fields keeps their layout colors.
		int fg_color = bm_color == null ? 0xFF000000 : bm_color.text_color();
		setTextAndVisibility(row, R.id.bookmark_note,  0, bm_note);
		setTextAndVisibility(row, R.id.bookmark_text, fg_color, bm_text);
		// A time of 0 counts as no time and hides the field; otherwise it is shown as a short date
		// and time in the default locale.
		setTextAndVisibility(row, R.id.bookmark_time, 0,
				bm_time == 0 ? null : SimpleDateFormat.getDateTimeInstance(
						SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(bm_time)));
		// Page numbers below 1 are hidden, and the cast truncates, so page 3.7 is shown as "3".
		setTextAndVisibility(row, R.id.bookmark_pageno, 0, bm_pageno >= 1 ? Integer.toString((int) bm_pageno) : null);
		return row;
	}

	/**
	 * Does nothing when the row has no view with this id. The color is applied only if its top
	 * byte is nonzero, e.g. 0xFF000000 sets black while 0 keeps the current color. Null or empty
	 * text clears and hides the view; otherwise each U+2029 paragraph separator becomes a newline.
	 */
	private void setTextAndVisibility(View row, int res_id, int color, String text) {
		TextView tv = (TextView) row.findViewById(res_id);
		if (tv != null) {
			if ((color & 0xFF000000) != 0)
				tv.setTextColor(color);
			if (text == null || text.length() == 0) {
				tv.setText("");
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(text.replace('\u2029', '\n'));
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null bitmap clears the image view and hides it, so the row collapses; a bitmap shows it.
	 */
	private void setImageAndVisibility(View row, int res_id, Bitmap bitmap) {
		ImageView iv = (ImageView) row.findViewById(res_id);
		if (iv != null) {
			iv.setImageBitmap(bitmap);
			iv.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
		}
	}
}
