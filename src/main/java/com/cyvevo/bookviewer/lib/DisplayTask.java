/*
 * Background task kinds, each carrying mutable busy-level and progress counters.
 */
package com.cyvevo.bookviewer.lib;

public enum DisplayTask
{
	GENERIC,
	SEARCHING,
	SPEAKING,
	RENDERING
	;
	public int busy_level;
	public int progress;
	public static final DisplayTask[] VALUES = DisplayTask.values();
}
