package com.cyvevo.bookviewer.lib;

import java.util.Locale;

/**
 * Document displaying mode
 */
public enum DisplayMode {
	DEFAULT, PAGE, SCREEN, BOOK, SCROLL;
	
	public static final DisplayMode[] VALUES = values();
	/**
	 * The lowercase name is the form stored in the "doc.render.mode" and "prf.gui.render_mode"
	 * properties.
	 */
	private final String jni_name = name().toLowerCase(Locale.ENGLISH).intern(); //lower case

	public String native_name() {
		return jni_name;
	}
	
	/**
	 * Returns DisplayMode with matching name or DEFAULT if not found.
	 * @param name Mode name.
	 * @return DisplayMode instance or DEFAULT if no matching mode found.
	 */
	public static DisplayMode valueOfString(String name) {
		if (name != null)
			for (DisplayMode me : VALUES)
				if (me.name().equalsIgnoreCase(name) || me.jni_name.equalsIgnoreCase(name))
					return me;
		// Null or unknown names fall back to DEFAULT.
		return DEFAULT;
	}
}
