/*
 * Lists the roles a display can take, each with a draw order (-1 for UNKNOWN and THUMBNAIL) and a
 * lower-case name for native code; valueOfString maps a string back to a role, falling back to
 * UNKNOWN.
 */
package com.cyvevo.bookviewer.lib;

import java.util.Locale;

public enum DisplayRole
{
	UNKNOWN(-1),
	PRIMARY(2),
	FOOTNOTE(8),
	PICTURE(9),
	CROP_EDITOR(10),
	THUMBNAIL(-1)
	;
	public static final DisplayRole[] VALUES = DisplayRole.values();
	private final String jni_name = name().toLowerCase(Locale.ENGLISH).intern();

	private DisplayRole(int draw_order)
	{
		this.draw_order = draw_order;
	}

	public String native_name()
	{
		return jni_name;
	}

	public int drawOrder()
	{
		return draw_order;
	}

	public boolean mayMove()
	{
		// True only for PRIMARY, FOOTNOTE, PICTURE and CROP_EDITOR, the constants declared between
		// UNKNOWN and THUMBNAIL.
		return this.ordinal() > UNKNOWN.ordinal() && this.ordinal() < THUMBNAIL.ordinal();
	}

	public static DisplayRole valueOfString(String name)
	{
		if (name != null) {
			for (DisplayRole obj : VALUES) {
				if (obj.name().equalsIgnoreCase(name) || obj.jni_name.equalsIgnoreCase(name)) {
					return obj;
				}
			}
		}
		return UNKNOWN;
	}

	private final int draw_order;

}
