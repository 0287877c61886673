/*
 * Error sources whose names and ordinals are passed to native code as each constant is built.
 */
package com.cyvevo.bookviewer.lib;

public enum ErrSource
{
	UNKNOWN,
    OUT_OF_MEMORY,
    CPP_EXCEPTION,
    CPP_CATCH_ANY,
    DOCUMENT_ACTOR,
    ADOBE_RMSDK,
    ADOBE_RMSDK_DRM,
    DJVU_LIBRARY,
    XML_PARSER,
    NOTES_EXPORT,
	;

	private ErrSource()
	{
		checkDeclaration(name(), ordinal());
	}

	public static final ErrSource[] VALUES = ErrSource.values();

	public static ErrSource valueOf(int src)
	{
		// Maps an ordinal back to a constant; anything below 0 or from 10 up gives null.
		if (src < 0 || src >= VALUES.length) return null;
		return VALUES[src];
	}

	private static native void checkDeclaration(String name, int ordinal);
}
