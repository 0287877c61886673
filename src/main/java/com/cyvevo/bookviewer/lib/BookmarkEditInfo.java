/*
 * Bundles the state of one bookmark edit: its target, mode flags and highlight color.
 */
package com.cyvevo.bookviewer.lib;

public class BookmarkEditInfo {
	public boolean stick_mode;
	public boolean toc_mode;
	public BookmarkItem bookmark;
	public int edit_mode;
	public BookmarkColor highlight_color = BookmarkColor.NONE;
}
