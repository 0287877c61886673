/*
 * Wraps a native bookmark handle and mirrors its data as Java fields. The native object stores the
 * data as a JSON string: the constructor reads it through load, and save writes it back, emitting
 * only non-default values. Setters set is_dirty only when a value really changes. Deleted and
 * temporary changes also flag the document's bookmarks as modified and refresh the native
 * selections. The page number comes from the "page" query parameter of a URI, which is zero-based
 * and stored as one-based.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class BookmarkItem extends NativeHandleWrapper implements Comparable<BookmarkItem> {
	private static final String BOOKMARK_IMAGE  = "image";
	private static final String BOOKMARK_ANCHOR = "anchor";
	private static final String BOOKMARK_ICON   = "icon";
	private static final String BOOKMARK_COLOR  = "color";
	private static final String BOOKMARK_SEL_BGN= "bgn";
	private static final String BOOKMARK_SEL_END= "end";
	private static final String BOOKMARK_PAGENO = "pageno";
	private static final String BOOKMARK_NOTE   = "note";
	private static final String BOOKMARK_TEXT   = "text";
	private static final String BOOKMARK_TIME   = "time";
	private static final String BOOKMARK_DELETED= "deleted";
	private static final String BOOKMARK_TEMP   = "temporary";
	/**
	 * Set by setters on real changes; none of the methods here clear it.
	 */
	boolean is_dirty;
	private float pageno;
	private String sel_bgn,sel_end,anchor,note,text;
	private BookmarkColor color = BookmarkColor.NONE;
	private BookmarkIcon icon = BookmarkIcon.NONE;
	private boolean image,deleted,temporary,loaded;
	private long time;
	public final Document doc;
	public final int index;
	
	BookmarkItem(int bm_ptr, Document doc) {
		super(bm_ptr);
		this.doc = doc;
		// The native index is read once and drives both ordering and the selection key.
		this.index = getIndex0(getObjPtr());
		// Fills the fields from the native JSON; a missing or unparsable string leaves the
		// defaults set at the top of load.
		load();
	}

	public int getSelectionKey() {
		// Packs the selection type ordinal above bit 24 and the index below it; with ordinal 2 and
		// index 5 the key would be 0x02000005.
		return SelectionType.BOOKMARK.ordinal() << 24 | index; 
	}
	@Override
	public int compareTo(BookmarkItem another) {
		// Orders bookmarks by their native index; index 3 sorts before 7 because 3 - 7 is
		// negative.
		return this.index - another.index;
	}
	@Override
	public void release() {
		// Unregisters from the document before the base class releases the native handle.
		doc.removeBookmarkItem(this);
		super.release();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		// Setting the same value changes nothing, so no dirty flag is set and no selection refresh
		// runs.
		if (this.deleted != deleted) {
			this.deleted = deleted;
			is_dirty = true;
			doc.bookmarks_modified = true;
			updateSelections();
		}
	}
	public boolean isTemporary() {
		return temporary;
	}
	public void setTemporary(boolean temporary) {
		if (this.temporary != temporary) {
			this.temporary = temporary;
			is_dirty = true;
			doc.bookmarks_modified = true;
			updateSelections();
		}
	}
	
	/** Returns starting URI of bookmark */
	public String getUri() {
		// Precedence is anchor, then selection start, then selection end, and empty strings count
		// as missing; null means none of the three is set.
		return (anchor != null && anchor.length() > 0) ? anchor
				: (sel_bgn != null && sel_bgn.length() > 0) ? sel_bgn
					: (sel_end != null && sel_end.length() > 0) ? sel_end	: null;
	}
	public float getPageNo() {
		return pageno;
	}
	
	/**
	 * An unparsable page value is ignored and pageno keeps its previous value.
	 */
	private void setPagenoFromUri(String uri_str) {
		if (uri_str != null) {
			Uri uri = Uri.parse(uri_str);
			String pg = uri.getQueryParameter("page");
			if (pg != null && pg.length() != 0) {
				try {
					// The URI page is zero-based; "?page=4" gives pageno 5.0.
					pageno = Float.parseFloat(pg)+1.0f;
				} catch (Exception e) { /* Nothing */ }
			}
		}
	}

	public void setSelectionStart(String uri) {
		sel_bgn = uri;
		is_dirty = true;
		// The start URI sets the page only when no anchor exists or no page has been set yet,
		// meaning pageno is below 1.
		if (anchor == null || pageno < 1.0f)
			setPagenoFromUri(uri);
	}

	public void setSelectionEnd(String uri) {
		sel_end = uri;
		is_dirty = true;
		// The end URI is the last resort: it sets the page only when neither an anchor nor a start
		// exists, or when no page is set yet.
		if ((anchor == null && sel_bgn == null) || pageno < 1.0f)
			setPagenoFromUri(uri);
	}
	public void setAnchorUri(String uri) {
		anchor = uri;
		is_dirty = true;
		// Unlike the selection setters, the anchor replaces pageno whenever its URI carries a
		// page.
		if (uri != null) {
			Uri uri_obj = Uri.parse(uri);
			String pg = uri_obj.getQueryParameter("page");
			if (pg != null && pg.length() != 0) {
				try {
					pageno = Float.parseFloat(pg)+1.0f;
				} catch (Exception e) { /* Nothing */ }
			}
		}
	}
	
	public BookmarkColor getColor() {
		return color;
	}
	public void setColor(BookmarkColor color) {
		// Null is mapped to NONE, so the field is never null.
		if (color == null)
			color = BookmarkColor.NONE;
		if (this.color != color) {
			this.color = color;
			is_dirty = true;
		}
	}
	public BookmarkIcon getIcon() {
		return icon;
	}
	public void setIcon(BookmarkIcon icon) {
		if (icon == null)
			icon = BookmarkIcon.NONE;
		if (this.icon != icon) {
			this.icon = icon;
			is_dirty = true;
		}
	}
	public boolean hasNote() {
		return note != null && note.length() > 0;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		// The check covers null on either side, so setting an equal or identical string does not
		// mark the bookmark dirty.
		if (!(this.note == note || (note != null && note.equals(this.note)))) {
			this.note = note;
			is_dirty = true;
		}
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		if (this.time != time) {
			this.time = time;
			is_dirty = true;
		}
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		if (!(this.text == text || (text != null && text.equals(this.text)))) {
			this.text = text;
			is_dirty = true;
		}
	}
	public boolean hasImage() {
		return image;
	}
	public Bitmap getImage() {
		// The bitmap is kept by the document; the flag avoids a lookup when none was stored.
		return !image ? null : doc.getBookmarkImage(this);
	}
	public void setImage(Bitmap bitmap) {
		// The flag reaches the JSON only on the next save.
		image = bitmap != null;
		doc.setBookmarkImage(this, bitmap);
	}
	public void save() {
		try {
			// Default values are left out, so load's defaults rebuild them and an unchanged
			// bookmark yields minimal JSON.
			JSONObject jobj = new JSONObject();
			if (sel_bgn != null)
				jobj.put(BOOKMARK_SEL_BGN, sel_bgn);
			if (sel_end != null)
				jobj.put(BOOKMARK_SEL_END, sel_end);
			if (anchor != null)
				jobj.put(BOOKMARK_ANCHOR, anchor);
			if (note != null)
				jobj.put(BOOKMARK_NOTE, note);
			if (text != null)
				jobj.put(BOOKMARK_TEXT, text);
			if (icon != null && icon != BookmarkIcon.NONE)
				jobj.put(BOOKMARK_ICON, icon.native_name());
			if (color != null && color != BookmarkColor.NONE)
				jobj.put(BOOKMARK_COLOR, color.native_name());
			if (pageno > 0)
				jobj.put(BOOKMARK_PAGENO, pageno);
			if (time != 0)
				jobj.put(BOOKMARK_TIME, time);
			if (image)
				jobj.put(BOOKMARK_IMAGE, true);
			if (deleted)
				jobj.put(BOOKMARK_DELETED, true);
			if (temporary)
				jobj.put(BOOKMARK_TEMP, true);
			String jstr = jobj.toString();
			// The write goes through the native layer with both the document and bookmark handles.
			setJsonValue0(doc.getObjPtr(), getObjPtr(), jstr);
		} catch (JSONException e) {
			// On a JSON error nothing is written and the native data keeps its previous content.
			e.printStackTrace();
		}
	}
	public void load() {
		// Resets every field first so keys missing from the JSON end up at defaults rather than
		// stale values; loaded becomes true only after a successful parse.
		pageno = 0;
		sel_bgn = sel_end = anchor = note = text = null;
		icon  = BookmarkIcon.NONE;
		image = false;
		color = BookmarkColor.NONE;
		time  = 0;
		deleted = temporary = false;
		String jstr = getJsonValue0(getObjPtr());
		if (jstr != null && jstr.length() != 0) {
			try {
				JSONObject jobj = new JSONObject(jstr);
				double d = jobj.optDouble(BOOKMARK_PAGENO, 0);
				// A NaN value is turned into 0 so the pageno > 0 check in save and the page checks
				// work on a plain number.
				pageno = Float.isNaN((float) d) ? 0 : (float) d;  
				sel_bgn= jobj.optString(BOOKMARK_SEL_BGN, null);
				sel_end= jobj.optString(BOOKMARK_SEL_END, null);
				anchor = jobj.optString(BOOKMARK_ANCHOR, null);
				// When a URI carries a page, it overrides the stored pageno: the anchor takes
				// priority, then the selection start, and the end is never consulted here.
				if (anchor != null)
					setPagenoFromUri(anchor);
				else if (sel_bgn != null)
					setPagenoFromUri(sel_bgn);
				note = jobj.optString(BOOKMARK_NOTE, null);
				text = jobj.optString(BOOKMARK_TEXT, null);
				icon = BookmarkIcon.valueOfString(jobj.optString(BOOKMARK_ICON, null));
				// valueOfString returns null for an unknown name, which is mapped to NONE just
				// below; the icon lookup already falls back to NONE.
				color= BookmarkColor.valueOfString(jobj.optString(BOOKMARK_COLOR, null));
				if (color == null)
					color = BookmarkColor.NONE;
				time = jobj.optLong(BOOKMARK_TIME, 0);
				image= jobj.optBoolean(BOOKMARK_IMAGE, false);
				deleted = jobj.optBoolean(BOOKMARK_DELETED, false);
				temporary = jobj.optBoolean(BOOKMARK_TEMP, false);
				loaded = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	public void updateSelections() {
		updateSelections0(getObjPtr());
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Bookmark[");
		sb.append("idx:").append(index);
		sb.append(",uri:").append(getUri());
		// time is passed to Date as milliseconds since the epoch.
		if (pageno != 0 && !Float.isNaN(pageno))
			sb.append(",pageno:").append(pageno);  
		if (icon != null && icon != BookmarkIcon.NONE)
			sb.append(",icon:").append(icon.native_name());
		if (color != null && color != BookmarkColor.NONE)
			sb.append(",color:").append(color.native_name());
		if (note != null && note.length() != 0)
			sb.append(",note:").append(note);
		if (time != 0)
			sb.append(",time:").append(new Date(time));
		if (image)
			sb.append(",image");
		if (deleted)
			sb.append(",deleted");
		if (temporary)
			sb.append(",temporary");
		sb.append("]");
		return sb.toString();
	}
	private static native void setJsonValue0(int docPtr, int objPtr, String jstr);
	private static native void updateSelections0(int bmPtr);
	private static native String getJsonValue0(int bmPtr);
	private native static int getIndex0(int bmPtr);
}
