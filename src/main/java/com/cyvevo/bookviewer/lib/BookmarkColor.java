package com.cyvevo.bookviewer.lib;

import java.util.Locale;

public enum BookmarkColor {
	NONE	(0x00FFFFFF, 0xFF000000),
	BLUE	(0xFFD2EBFF, 0xFF000000),
	RED		(0xFFFFDFDF, 0xFF000000),
	YELLOW	(0xFFFFF3B2, 0xFF000000),
	GREEN	(0xFFD8F4CF, 0xFF000000),
	;
	/**
	 * A cached copy of values(); it is a public array, so callers must not write to it.
	 */
	public static final BookmarkColor[] VALUES = values();
	/**
	 * The lowercase name is the form passed to native code and written into saved bookmark JSON.
	 */
	private final String jni_name = name().toLowerCase(Locale.ENGLISH).intern(); //lower case
	private final int bg_color;
	private final int fg_color;
	
	BookmarkColor(int bg, int fg) {
		bg_color = bg;
		fg_color = fg;
	}

	public String native_name() {
		return jni_name;
	}
	
	public int text_color() {
		return fg_color;
	}
	
	public int background_color() {
		return bg_color;
	}
	
	/**
	 * Returns BookmarkColor with matching name or null if not found.
	 * @param name Color name.
	 * @return BookmarkColor instance or null if no matching color found.
	 */
	public static BookmarkColor valueOfString(String name) {
		// Matching ignores case, and a null or unknown name gives null, not NONE, so callers must
		// handle null.
		if (name != null)
			for (BookmarkColor me : VALUES) {
				if (me.name().equalsIgnoreCase(name) || me.jni_name.equalsIgnoreCase(name))
					return me;
			}
		return null;
	}
}
