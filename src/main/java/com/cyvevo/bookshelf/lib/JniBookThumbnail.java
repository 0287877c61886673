/*
 * Wraps a native thumbnail generator and keeps one wrapper per ThumbKind in a static map, so each
 * thumbnail size shares one native object. The constructor creates an int native handle, and every
 * later native call receives that handle. getThumbnail decodes the JPEG bytes the native side
 * returns into a Bitmap, while the cache setters pass memory and directory limits, taken either
 * from the kind or given explicitly. destroyAll frees every handle and empties the map, so a later
 * getBookThumbnail call builds a fresh wrapper. Link errors from the native calls are logged
 * rather than rethrown.
 */
package com.cyvevo.bookshelf.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;

import java.util.HashMap;

public class JniBookThumbnail {

	public static final boolean DBG = false;
	private static final String TAG = "JniBookThumbnail::";
	// ------------------------------------------------------------------------
	// static
	// ------------------------------------------------------------------------
	private static final HashMap<ThumbKind, JniBookThumbnail> jniWrappers = new HashMap<ThumbKind, JniBookThumbnail>();

	/**
	 * The handle field is still 0 when it is passed in here; if the native library cannot be
	 * linked, the error is logged and the handle stays 0.
	 */
	private JniBookThumbnail(ThumbKind thumbKind) {
		mThumbKind = thumbKind;
		try {
			book_thumbnail_ptr = newThumbnail0(book_thumbnail_ptr, thumbKind.width, thumbKind.height, new String[] { GlobalUtils.getResourcesDir() });
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "JniBookThumbnail - exception", e);
		}
	}

	/**
	 * Creates a wrapper on first request and reuses it after that; lookup goes through
	 * ThumbKind.equals and hashCode, so two kinds with equal fields share one wrapper.
	 */
	public static JniBookThumbnail getBookThumbnail(ThumbKind thumbKind) {
		JniBookThumbnail jbt = jniWrappers.get(thumbKind);
		if (jbt == null)
			jniWrappers.put(thumbKind, jbt = new JniBookThumbnail(thumbKind));
		return jbt;
	}

	// ------------------------------------------------------------------------
	// member
	// ------------------------------------------------------------------------
	private ThumbKind mThumbKind;

	public ThumbKind getThumbKind() {
		return mThumbKind;
	}

	/**
	 * Native handle, where 0 means not yet created or already released by destroy.
	 */
	private int book_thumbnail_ptr;

	/**
	 *  Create default background
	 *  
	 *  @param color    backcolor
	 *  @param text     Text to draw on
	 */
	public static Bitmap getDefColorBitmap(int color, String text) {
		// The bitmap is always 250x250 whatever the ThumbKind, with the text in 20px white on a
		// baseline at y=30 from x=0, and no wrapping.
		Bitmap b = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(color);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(20);
		c.drawText(text, 0, 30, p);
		return b;
	}

	/**
	 * Calls on one wrapper run one at a time under its monitor; a null byte array, undecodable
	 * bytes or a caught Exception all give null.
	 */
	public synchronized Bitmap getThumbnail(String bookPath) {
		Bitmap bitmap = null;
		try {
			byte[] jpeg = getThumbnail0(book_thumbnail_ptr, bookPath);
			if (jpeg != null)
				bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		} catch (Exception e) {
			Log.e(TAG, "getThumnail - exception", e);
		}
		return bitmap;
	}

	public void flash() {
		try {
			flash0(book_thumbnail_ptr);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "flash - exception", e);
		}
	}

	public void setMemoryCache(int maxObj, int maxSize) {
		try {
			setMemoryCache0(book_thumbnail_ptr, maxObj, maxSize);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "setMemoryCache - exception", e);
		}
	}

	/**
	 * Takes the limits from the kind, so THUMB_GRID_ITEM passes 80 objects and size 0.
	 */
	public void setMemoryCache() {
		setMemoryCache(mThumbKind.memoryMaxObjects, mThumbKind.memoryMaxSize);
	}

	public void setDirectoryCache(String dir, int maxObj, int maxSize) {
		try {
			setDirectoryCache0(book_thumbnail_ptr, dir, maxObj, maxSize);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "setDirectoryCache - exception", e);
		}
	}

	/**
	 * Takes the limits from the kind, so THUMB_LIST_ITEM passes 20 objects and size 0.
	 */
	public void setDirectoryCache(String dir) {
		setDirectoryCache(dir, mThumbKind.dirMaxObjects, mThumbKind.dirMaxSize);
	}

	public static void destroyAll() {
		for (JniBookThumbnail jbt : jniWrappers.values())
			jbt.destroy();
		jniWrappers.clear();
	}

	/**
	 * Zeroing the field marks the handle as released.
	 */
	private void destroy() {
		deleteThumbnail0(book_thumbnail_ptr);
		book_thumbnail_ptr = 0;
	}

	private native int newThumbnail0(int ptr, int width, int height, String[] resourcesDirs);

	private native void deleteThumbnail0(int ptr);

	private native byte[] getThumbnail0(int ptr, String path);

	private native void flash0(int ptr);

	private native void setMemoryCache0(int thumbnail_ptr, int size, int memory);

	private native void setDirectoryCache0(int thumbnail_ptr, String directory, int size, int memory);
}
