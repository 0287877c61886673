package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.R;

import java.util.Locale;

public enum BookmarkIcon {
	/**
	 * NONE has resource id 0, meaning it has no drawable.
	 */
	NONE(0),
	REMARK(R.drawable.icon_misc_remark),
	SCREENSHOT(R.drawable.icon_misc_screenshot),
	;
	/**
	 * A cached copy of values(); callers must not modify the array.
	 */
	public static final BookmarkIcon[] VALUES = values();
	private final String jni_name = name().toLowerCase(Locale.ENGLISH).intern(); //lower case
	private final int res_icon_id;
	
	BookmarkIcon(int res_icon_id) {
		this.res_icon_id = res_icon_id;
	}

	public String native_name() {
		return jni_name;
	}
	
	public int icon_id() {
		return res_icon_id;
	}

	/**
	 * Returns BookmarkIcon with matching name or NONE if not found.
	 * @param name Icon name.
	 * @return BookmarkIcon instance or NONE if no matching icon found.
	 */
	public static BookmarkIcon valueOfString(String name) {
		if (name != null)
			for (BookmarkIcon me : VALUES)
				if (me.name().equalsIgnoreCase(name) || me.jni_name.equalsIgnoreCase(name))
					return me;
		// Unlike BookmarkColor, an unknown or null name falls back to NONE here.
		return NONE;
	}
}
