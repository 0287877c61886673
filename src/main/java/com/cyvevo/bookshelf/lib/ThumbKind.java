/*
 * Describes a thumbnail size together with its memory and directory cache limits: three presets,
 * with create() for any other combination. Equality compares every field, which lets
 * JniBookThumbnail use a kind as a map key.
 */
package com.cyvevo.bookshelf.lib;

public final class ThumbKind {
	public static final ThumbKind THUMB_LIST_ITEM = new ThumbKind(50, 60, 100, 0, 20, 0);
	public static final ThumbKind THUMB_GRID_ITEM = new ThumbKind(150, 180, 80, 0, 20, 0);
	public static final ThumbKind THUMB_INFO_ITEM = new ThumbKind(150, 180, 10, 0, 10, 0);

	public final int width;
	public final int height;
	// memory cache
	public final int memoryMaxObjects;
	public final int memoryMaxSize;
	// directory cache
	public final int dirMaxObjects;
	public final int dirMaxSize;
	// cache loaded max objects
	public final int cacheLoadedMaxObjects;

	private int mHashCode = 0;

	private ThumbKind(int width, int height, int memoryMaxObjects, int memoryMaxSize, int dirMaxObjects, int dirMaxSize) {
		this.width = width;
		this.height = height;
		this.memoryMaxObjects = memoryMaxObjects;
		this.memoryMaxSize = memoryMaxSize;
		this.dirMaxObjects = dirMaxObjects;
		this.dirMaxSize = dirMaxSize;
		// The sum of both object limits; for THUMB_LIST_ITEM that is 100 + 20 = 120.
		this.cacheLoadedMaxObjects = this.memoryMaxObjects + this.dirMaxObjects;
	}

	public static ThumbKind create(int width, int height, int memoryMaxObjects, int memoryMaxSize, int dirMaxObjects,
			int dirMaxSize) {
		return new ThumbKind(width, height, memoryMaxObjects, memoryMaxSize, dirMaxObjects, dirMaxSize);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ThumbKind))
			return false;
		ThumbKind another = (ThumbKind) o;
		return width == another.width && height == another.height && memoryMaxObjects == another.memoryMaxObjects
				&& memoryMaxSize == another.memoryMaxSize && dirMaxObjects == another.dirMaxObjects
				&& dirMaxSize == another.dirMaxSize && cacheLoadedMaxObjects == another.cacheLoadedMaxObjects;
	}

	@Override
	public int hashCode() {
		// The hash is computed once and then cached, with 0 meaning not yet computed;
		// THUMB_LIST_ITEM gives (50+60+100+0+20+0+120)*31 = 10850.
		if (mHashCode == 0)
			mHashCode = (width + height + memoryMaxObjects + memoryMaxSize + dirMaxObjects + dirMaxSize + cacheLoadedMaxObjects) * 31;
		return mHashCode;
	}

	@Override
	public String toString() {
		// Only the size is printed, so kinds that differ only in cache limits print the same text.
		return width + "x" + height;
	}
}
