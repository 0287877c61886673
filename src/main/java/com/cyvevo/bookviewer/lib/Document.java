/*
 * Wraps a native document handle and caches what it reads through it: the pagination mode (read
 * once at construction), page count, table of contents, bookmarks with their preview images, and
 * author names. Bookmarks load lazily into a sorted set on first access, and their images sit in
 * an eight-entry LRU cache keyed by bookmark index. The add, remove and delete paths update that
 * cache and set the bookmarks_modified flag. Marking the document open builds the TOC, and
 * release() drops the bookmark caches and thumbnail before freeing the native handle.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.support.v4.util.LruCache;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Document extends NativeHandleWrapper
{
	private static final String TAG = "PBRD DOC";
	private boolean is_open;

	private Bitmap thumbnail;

	private int page_count;

	private final DisplayPagination pagination;

	public Document(int doc_ptr)
	{
		super(doc_ptr);
		// The native int indexes DisplayPagination.VALUES, so it must lie within that array.
		pagination = DisplayPagination.VALUES[getPagination0(getObjPtr())];
	}

	synchronized void clearBookmarks()
	{
		// trimToSize(-1) evicts every cached bitmap.
		bookmark_bitmaps.trimToSize(-1);
		if (thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
		if (allBookmarks != null && allBookmarks.size() > 0) {
			// Releases each bookmark through an array copy of the set, then drops the set so the
			// next getBookmarks() reloads from native code.
			for (BookmarkItem bm: allBookmarks.toArray(new BookmarkItem[allBookmarks.size()]))
				bm.release();
			allBookmarks = null;
		}
	}

	void setOpen(boolean on)
	{
		is_open = on;
		// Builds the TOC at once, since getTOC() does nothing while the document is closed.
		if (is_open)
			getTOC();
	}

	public boolean isOpen()
	{
		return is_open;
	}

	public DisplayPagination getPaginationMode()
	{
		return pagination;
	}

	@Override
	public void release()
	{
		clearBookmarks();
		super.release();
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		if (this.thumbnail != thumbnail)
			this.thumbnail = thumbnail;
	}

	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	public TOCItem getTOC()
	{
		// Built once and only while open; before the first open this returns null.
		if (tocRoot == null && is_open) {
			tocRoot = new TOCItem(this, getTOCRoot0(getObjPtr()));
			// A zero native pointer means there is no table of contents, so a two-entry one is
			// made from the begin location (page 1) and the end location (last page).
			if (tocRoot.ti_ptr == 0) {
				String txt_begin = GlobalUtils.getApplication().getString(R.string.txt_toc_doc_begin);
				String txt_end = GlobalUtils.getApplication().getString(R.string.txt_toc_doc_end);
				tocRoot.addChild(new TOCItem(this, txt_begin, getBeginLocation(), 1.0f));
				tocRoot.addChild(new TOCItem(this, txt_end, getEndLocation(), getPageCount()));
			}
			updateTOC();
		}
		return tocRoot;
	}

	private TOCItem tocRoot;

	synchronized void updateTOC()
	{
		if (tocRoot != null)
			tocRoot.update();
	}

	public synchronized List<BookmarkItem> getBookmarks()
	{
		if (allBookmarks == null) {
			// The TreeSet keeps bookmarks in BookmarkItem's natural order and drops ones that
			// compare equal.
			allBookmarks = new TreeSet<BookmarkItem>();
			int[] bm_ids = getBookmarks0(getObjPtr());
			if (bm_ids != null && bm_ids.length > 0)
				for (int id : bm_ids)
					allBookmarks.add(new BookmarkItem(id, this));
		}
		// Callers get a copy, so changing the list leaves the cached set alone.
		return new ArrayList<BookmarkItem>(allBookmarks);
	}

	public synchronized BookmarkItem getBookmark(int bm_idx)
	{
		if (allBookmarks == null)
			getBookmarks();
		for (BookmarkItem item: allBookmarks)
			if (item.index == bm_idx) {
				// Details load lazily the first time a bookmark is fetched by index; an index with
				// no bookmark returns null.
				if (!item.isLoaded()) {
					item.load();
				}
				return item;
			}
		return null;
	}

	Bitmap getBookmarkImage(BookmarkItem bm)
	{
		// On a cache miss the native image bytes are decoded; null bytes or an undecodable image
		// return null and cache nothing.
		Bitmap res = bookmark_bitmaps.get(bm.index);
		if (res == null) {
			byte[] byte_buf = getBookmarkImage0(getObjPtr(), bm.getObjPtr());
			if (byte_buf == null)
				return null;
			res = BitmapFactory.decodeByteArray(byte_buf, 0, byte_buf.length);
			if (res != null) {
				bookmark_bitmaps.put(bm.index, res);
			}
		}
		return res;
	}

	void setBookmarkImage(BookmarkItem bm, Bitmap bmap)
	{
		// A null bitmap clears the image both in the cache and natively.
		if (bmap == null) {
			bookmark_bitmaps.remove(bm.index);
			setBookmarkImage0(getObjPtr(), bm.getObjPtr(), null);
		}
		else {
			bookmark_bitmaps.put(bm.index, bmap);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Stored natively as JPEG at quality 100, while the cache keeps the given bitmap
			// itself.
			bmap.compress(Bitmap.CompressFormat.JPEG, 100, bout);
			byte[] buf = bout.toByteArray();
			setBookmarkImage0(getObjPtr(), bm.getObjPtr(), bout.toByteArray());
		}
	}

	synchronized void removeBookmarkItem(BookmarkItem item)
	{
		// Acts only once the bookmark set has been loaded.
		if (allBookmarks != null) {
			bookmark_bitmaps.remove(item.index);
			allBookmarks.remove(item);
			bookmarks_modified = true;
		}
	}

	public BookmarkItem newBookmark(String anchor, String sel_start, String sel_end)
	{
		// Loads the existing bookmarks first so the new one joins a complete set.
		if (allBookmarks == null)
			getBookmarks();
		int id = newBookmark0(getObjPtr(), anchor, sel_start, sel_end);
		// A native id of 0 means creation failed; nothing is cached.
		if (id == 0)
			return null;
		BookmarkItem bm = new BookmarkItem(id, this);
		synchronized (this) {
			allBookmarks.add(bm);
			bookmarks_modified = true;
		}
		return bm;
	}

	public void delBookmark(BookmarkItem bm)
	{
		bookmark_bitmaps.remove(bm.index);
		// Drops the cached image, deletes the native record and releases the item, then flags the
		// bookmarks as modified.
		delBookmark0(getObjPtr(), bm.getObjPtr());
		bm.release();
		bookmarks_modified = true;
	}

	private SortedSet<BookmarkItem> allBookmarks;
	/**
	 * Holds at most eight images, because LruCache counts entries when sizeOf is not overridden.
	 */
	private LruCache<Integer, Bitmap> bookmark_bitmaps = new LruCache<Integer, Bitmap>(8);
	public boolean bookmarks_modified;
	public boolean toc_modified;
	public boolean bookmarks_changed;

	public String getBeginLocation()
	{
		return getBeginLocation0(getObjPtr());
	}

	public String getEndLocation()
	{
		return getEndLocation0(getObjPtr());
	}

	public int getPageCount()
	{
		// Cached after the first positive answer; a zero or negative count is asked for again on
		// every call.
		if (page_count <= 0)
			page_count = getPageCount0(getObjPtr());
		return page_count;
	}

	public int getSectionCount()
	{
		return getSectionCount0(getObjPtr());
	}

	public void setPageCrop(int pageno, float left, float top, float right, float bottom)
	{
		setPageCrop0(getObjPtr(), pageno, left, top, right, bottom);
	}

	public boolean hasPageCrop(int pageno)
	{
		return hasPageCrop0(getObjPtr(), pageno);
	}

	public RectF getPageCrop(int pageno)
	{
		// four 16-bit fractions packed into one long: left, top, right, bottom
		long enc = getPageCrop0(getObjPtr(), pageno);
		RectF res = new RectF();
		// Shifting by 0, 16, 32 and 48 bits picks left, top, right and bottom; each field is
		// divided by 0xFFFF, so 0 gives 0.0, 0xFFFF gives 1.0 and 0x8000 about 0.5.
		res.left = (float) ((enc & 0xFFFF) * 1.0 / 0xFFFF);
		res.top = (float) (((enc >>> 16) & 0xFFFF) * 1.0 / 0xFFFF);
		res.right = (float) (((enc >>> 32) & 0xFFFF) * 1.0 / 0xFFFF);
		res.bottom = (float) (((enc >>> 48) & 0xFFFF) * 1.0 / 0xFFFF);
		return res;
	}

	public void delPageCrop(int pageno)
	{
		delPageCrop0(getObjPtr(), pageno);
	}

	private native int getPagination0(int objPtr);

	private native int getTOCRoot0(int objPtr);

	private native int[] getBookmarks0(int objPtr);

	private native byte[] getBookmarkImage0(int objPtr, int item_ptr);

	private native void setBookmarkImage0(int objPtr, int item_ptr, byte[] byte_buf);

	private native int newBookmark0(int objPtr, String anchor, String sel_start,
	        String sel_end);

	private native void delBookmark0(int objPtr, int bmPtr);

	private native String getBeginLocation0(int objPtr);

	private native String getEndLocation0(int objPtr);

	private native int getPageCount0(int objPtr);

	private native int getSectionCount0(int objPtr);

	private native void setPageCrop0(int objPtr, int pageno, float left, float top, float right,
	        float bottom);

	private native boolean hasPageCrop0(int objPtr, int pageno);

	private native long getPageCrop0(int objPtr, int pageno);

	private native void delPageCrop0(int objPtr, int pageno);

	private native int getPageOrigWidth0(int objPtr, int pageno);

	private native int getPageOrigHeight0(int objPtr, int pageno);

	private native int getPageOrigDPI0(int objPtr, int pageno);

	private native void exportBookmarks0(int objPtr, String path, String locale);

	private String[] authors;

	public String[] getAllAuthors()
	{
		// Parsed once from the doc.authors property; the empty array stored first stays cached
		// when the value is missing, not an object or array, or fails to parse part-way.
		if (authors != null) {
			return authors;
		}
		authors = new String[0];
		String text = ReaderContext.getJniWrapper().getPropertyValue("doc.authors");
		if (text == null || text.length() == 0) {
			return authors;
		}
		try {
			JSONTokener jtok = new JSONTokener(text);
			Object obj = jtok.nextValue();
			if (obj instanceof JSONObject) {
				// A single JSON object becomes a one-element array, and a JSON array maps each
				// element in order.
				authors = new String[] { getAuthor((JSONObject) obj) };
			} else if (obj instanceof JSONArray) {
				JSONArray jarr = (JSONArray) obj;
				String[] arr = new String[jarr.length()];
				for (int i = 0; i < arr.length; ++i) {
					arr[i] = getAuthor(jarr.getJSONObject(i));
				}
				authors = arr;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return authors;
	}

	private String getAuthor(JSONObject jobj)
	{
		// Prefers a non-empty name, then fst and lst joined by a space, then whichever of them
		// exists, else "": {"fst":"A","lst":"B"} gives "A B".
		String name = jobj.optString("name");
		if (name != null && name.length() > 0) {
			return name;
		}
		String fst = jobj.optString("fst", null);
		String lst = jobj.optString("lst", null);
		if (fst != null && lst != null) {
			return fst + " " + lst;
		} else if (fst != null) {
			return fst;
		} else if (lst != null) {
			return lst;
		}
		return "";
	}

	public String getAllAuthorsString(String separator)
	{
		String[] authors = getAllAuthors();
		if (authors == null || authors.length == 0) {
			return "";
		} else if (authors.length == 1) {
			return authors[0];
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < authors.length; ++i) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(authors[i]);
		}
		return sb.toString();
	}

	public void exportBookmarks(String path, String locale)
	{
		exportBookmarks0(getObjPtr(), path, locale);
	}
}
