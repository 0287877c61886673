/*
 * Error severities whose names and ordinals are passed to native code as each constant is built;
 * valueOf(int) returns null outside 0 to 2.
 */
package com.cyvevo.bookviewer.lib;

public enum ErrLevel
{
	INFO,
	WARNING,
	ERROR,
	;

	private ErrLevel()
	{
		checkDeclaration(name(), ordinal());
	}

	public static final ErrLevel[] VALUES = ErrLevel.values();

	public static ErrLevel valueOf(int lvl)
	{
		if (lvl < 0 || lvl >= VALUES.length) {
			return null;
		}
		return VALUES[lvl];
	}

    private static native void checkDeclaration(String name, int ordinal);
}
