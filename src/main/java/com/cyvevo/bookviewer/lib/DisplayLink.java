package com.cyvevo.bookviewer.lib;

/**
 * Display link, used for link action.
 */
public enum DisplayLink {
	INTERNAL,
	FOOTNOTE,
	WEBVIEW,
	EXTERNAL;
	
	public static final DisplayLink[] VALUES = values();
	
	/**
	 * Each constant reports its name and ordinal to native code when created, so the native side
	 * can check that its declaration order matches.
	 */
	private static native void checkDeclaration(String name, int ordinal);
	{
		checkDeclaration(name(), ordinal());
	}
}
