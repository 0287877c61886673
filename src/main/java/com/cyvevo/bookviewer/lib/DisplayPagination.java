package com.cyvevo.bookviewer.lib;

import java.util.Locale;

/**
 * Document pagination mode
 */
public enum DisplayPagination {
	/** Paginated pages. */
	PAGINATED,
	/** Endless pages. */
	SCREENED,
	/** No pages. */
	FLOW;
	
	public static final DisplayPagination[] VALUES = values();
	/**
	 * The lowercase name is used for the native side and for properties.
	 */
	private final String jni_name = name().toLowerCase(Locale.ENGLISH).intern(); //lower case

	public String native_name() {
		return jni_name;
	}
	
	/**
	 * Returns DisplayPagination with matching name or SCREENED if not found.
	 * @param name Mode name.
	 * @return DisplayPagination instance or SCREENED if no matching mode found.
	 */
	public static DisplayPagination valueOfString(String name) {
		if (name != null)
			for (DisplayPagination me : VALUES)
				if (me.name().equalsIgnoreCase(name) || me.jni_name.equalsIgnoreCase(name))
					return me;
		// The fallback is SCREENED, not the first constant, so a null or unknown name gives
		// endless pages.
		return SCREENED;
	}
}
