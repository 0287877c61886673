/*
 * Lists page-scaling modes, each with a native name; valueOfString maps a string back to a mode,
 * and null or unmatched input gives DEFAULT.
 */
package com.cyvevo.bookviewer.lib;

import java.util.Locale;

public enum DisplayScale
{
	DEFAULT,
	FIT_PAGE("page"),
	FIT_WIDTH("width"),
	FIT_HEIGHT("height"),
	ORIGINAL("original")
	;

	private DisplayScale()
	{
		jni_name = name().toLowerCase(Locale.ENGLISH).intern();
	}

	/**
	 * Sets the native name explicitly, so FIT_WIDTH is known natively as "width".
	 */
	private DisplayScale(String jni_name)
	{
		this.jni_name = jni_name;
	}

	public String native_name()
	{
		return jni_name;
	}

	public static final DisplayScale[] VALUES = DisplayScale.values();

	public static DisplayScale valueOfString(String name)
	{
		if (name != null) {
			for (DisplayScale obj : VALUES) {
				if (obj.name().equalsIgnoreCase(name) || obj.jni_name.equalsIgnoreCase(name)) {
					return obj;
				}
			}
		}
		return DEFAULT;
	}

	private final String jni_name;
}
